/*
 * Looks up a bar code that arrives in the launching intent's extras under barCode. senderScan
 * fills an HYScanCacheBean. If that bean then holds a non-blank targetUrl, this screen finishes
 * and opens WebViewActivity at that address. A blank URL or a failed request instead shows the
 * sorry text and a scan-again button. Scan-again finishes this screen and starts ScanActivity.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.wireless.sender.HYHomeSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYScanCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ScanResultActivity extends BaseActivity {

    @ViewInject(R.id.ab_title)
    private ActionBar actionBar;

    @ViewInject(R.id.tv_empty_sorry)
    private TextView tvEmptySorry;

    @ViewInject(R.id.btn_scan_again)
    private Button btnScanAgain;

    private Context mContext;

    private HYScanCacheBean cacheBean;

    private String barCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scann_result);

        mContext = this;
        ViewUtils.inject(this);

        // 初始化actionbar
        setActionbar();

        // 初始化缓存数据
        cacheBean = new HYScanCacheBean();

        // 加载数据
        loadDrugInfor();

    }

    private void setActionbar() {

        actionBar.setTitle(getResources().getString(R.string.zxing_scan_result));
        actionBar.setConfirmVisible(View.GONE);
    }

    private void loadDrugInfor() {

        Bundle bundle = getIntent().getExtras();
        // Without extras, no request is made and the views stay as the layout defines them.
        if (bundle != null) {
            barCode = bundle.getString("barCode");
            LogUtils.e("barCode:" + barCode);
            HYSenderResultModel resultModel = HYHomeSender.senderScan(cacheBean, barCode);
            // isShowError is off; the failure callback writes errorInfo into tvEmptySorry itself.
            resultModel.isShowLoaddingAnyway = true;
            resultModel.isShowError = false;
            HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
    
                @Override
                public void success(HYResponseModel responseModel) {
                    
                    // A successful reply with a blank targetUrl counts as no result for this code.
                    if (cacheBean != null && StringUtils.isNotBlank(cacheBean.targetUrl)) {
                        
                        // 跳转到扫描结果对应的页面
                        ScanResultActivity.this.finish();
                        // finish only marks this screen to close, so the web page still opens and
                        // back navigation skips the result screen.
                        H5Request h5ProfileRequest = new H5Request();
                        h5ProfileRequest.setUrl(cacheBean.targetUrl);
                        h5ProfileRequest.setIsBackable(true);
                        h5ProfileRequest.setIsShowActionBar(false);
                        Intent intent = new Intent(mContext, WebViewActivity.class);
                        Bundle bundleProfile = new Bundle();
                        bundleProfile.putSerializable("h5Request", h5ProfileRequest);
                        intent.putExtras(bundleProfile);
                        startActivity(intent);
                    } else {
                        
                        // Shows the layout's default sorry text together with the retry button.
                        tvEmptySorry.setVisibility(View.VISIBLE);
                        btnScanAgain.setVisibility(View.VISIBLE);
                    }
                }
    
                @Override
                public void failure(HYResponseModel responseModel) {
                    
                    // Replaces the default sorry text with the server's error message.
                    tvEmptySorry.setText(responseModel.errorInfo);
                    tvEmptySorry.setVisibility(View.VISIBLE);
                    btnScanAgain.setVisibility(View.VISIBLE);
                }
            }, this);
        }
    
    }


    @OnClick({
            R.id.ib_back, R.id.btn_scan_again
    })
    public void clickView(View v) {
        switch (v.getId()) {

            case R.id.ib_back:

                finish();

                break;

            case R.id.btn_scan_again:

                // This screen finishes before the scanner opens, so the next scan does not stack a
                // second result screen behind it.
                finish();

                Intent intent = new Intent(mContext, ScanActivity.class);
                startActivity(intent);

                break;

            default:
                break;
        }
    }
}
