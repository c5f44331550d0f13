/*
 * Displays one image in full screen with pinch zoom and pan. The path from the "imgPath" extra is
 * loaded by xUtils BitmapUtils into ivBigPicure, a PhotoViewAttacher on the same view adds the
 * zoom, and a loading dialog covers the load until it completes or fails.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.view.MyLoadingDialog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class BigPictureActivity extends BaseActivity {

    @ViewInject(R.id.iv_big_picure)
    private ImageView     ivBigPicure;

    private BitmapUtils   bitmapUtils;

    private Bundle        bundle;

    /**
     * The image location from the "imgPath" extra, passed to BitmapUtils.display.
     */
    private String        imagaPaths;

    private Context       mContext;

    private PhotoViewAttacher mAttacher;
    private MyLoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_picture);

        mContext = this;
        ViewUtils.inject(this); // 注入view和事件
        getValue();

    }

    /**
     * Loads the picture only when the starting intent carries extras.
     */
    public void getValue() {
        bundle = getIntent().getExtras();
        if (bundle != null && !"".equals(bundle)) {
            imagaPaths = bundle.getString("imgPath");
            showPicture();
        }

    }

    private void showPicture() {
        // The attacher is set up on the image view before the load starts, and the CENTER scale
        // type applies to the image it receives.
        mAttacher = new PhotoViewAttacher(ivBigPicure);
        mAttacher.setScaleType(ImageView.ScaleType.CENTER);

        bitmapUtils = new BitmapUtils(this);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565); // 设置解析的格式
        // Caps the decoded bitmap at the screen size passed through scaleDown(3), which limits
        // memory for large images.
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(this).scaleDown(3));
        bitmapUtils.display(ivBigPicure, imagaPaths, new DefaultBitmapLoadCallBack<ImageView>() {
            @Override
            public void onLoadStarted(ImageView container, String uri, BitmapDisplayConfig config) {
                super.onLoadStarted(container, uri, config);
                // The dialog is created here, so the completed and failed callbacks depend on this
                // one having run first before they dismiss it.
                loadingDialog = new MyLoadingDialog(mContext);
                loadingDialog.showDialog();
            }

            @Override
            public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                super.onLoadCompleted(container, uri, bitmap, config, from);
                loadingDialog.dismiss();
            }

            @Override
            public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
                super.onLoadFailed(container, uri, drawable);
                loadingDialog.dismiss();
                // A failed load shows the fail_picture drawable in place of the image.
                container.setImageResource(R.drawable.fail_picture);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the attacher only exists when a picture was shown
        if (mAttacher != null) {
            mAttacher.cleanup();
        }
    }
}
