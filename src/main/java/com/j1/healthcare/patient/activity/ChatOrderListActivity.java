/*
 * Lists the signed-in user's consultation orders in a pull-to-refresh list. onCreate builds the
 * adapter over listConsultOrder and starts a pull refresh, which reaches onRefresh through the
 * IListViewListener callback. onRefresh clears the order list in the shared session bean and
 * requests orders again, and the success callback copies the session bean's myConsultOrderList
 * into listConsultOrder. An inflated empty-state view is added as a non-selectable header when no
 * orders are available and removed once some are.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.ChatOrderAdapter;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYTrade;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYTradeSender;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

public class ChatOrderListActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

    private Context mContext;

    @ViewInject(R.id.lv_doctor)
    private PullUpDownListView listView;

    private List<HYTrade.ConsultOrder> listConsultOrder;
    private ChatOrderAdapter   chatOrderAdapter;
    private View emptyView;
    
    @ViewInject(R.id.ab_title)
    private ActionBar          titleBar;

    /**
     * Set on the title bar. Only the back button is handled, and it closes the screen.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.ib_back:
                finish();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_order_list);
        ViewUtils.inject(this);

        mContext = this;
        // Runs before the list setup, so emptyView is already inflated when the first callback may
        // need it.
        setValue();
        listConsultOrder = new ArrayList<HYTrade.ConsultOrder>();
        chatOrderAdapter = new ChatOrderAdapter(this, listConsultOrder);
        listView.setAdapter(chatOrderAdapter);
        // Load-more starts disabled and is turned on only by the order request callbacks.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setListViewListener(this);
        // Triggers onRefresh, so this is where the first order request is sent.
        listView.startPullRefresh();
    }

    private void setValue() {
        titleBar.setTitle("咨询订单");
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setOnClickListener(clickListener);
        
        emptyView = LayoutInflater.from(mContext).inflate(R.layout.chat_order_empty_view, null);
    }

    @OnItemClick(R.id.lv_doctor)
    private void listItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * Resets the pull header and load-more footer and sets the refresh-time label to the text for
     * "just now".
     */
    private void onLoad() {

        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // Clears the shared cache before the request, so orders from an earlier response do not
        // remain in the list that success reads.
        HYUserSessionCacheBean.shareInstance().myConsultOrderList.clear();
        loadChatOrder();
        onLoad();
    }

    @Override
    public void onLoadMore() {
        // Sends the same request as a refresh but without clearing the cache first.
        loadChatOrder();
        onLoad();

    }

    private void loadChatOrder() {
        // Sends a request only for a session user with a positive id. Otherwise it shows an error
        // toast and leaves the list as it is.
        if (HYUserSessionCacheBean.shareInstance().user != null && HYUserSessionCacheBean.shareInstance().user.getId()>0) {
            HYSenderResultModel resultModel = HYTradeSender.sendMyConsultOrder(HYUserSessionCacheBean.shareInstance(), HYUserSessionCacheBean.shareInstance().user.getId());
            HYSenderManager.senderService(resultModel, new HYViewSenderCallback(){

                @Override
                public void success(HYResponseModel responseModel) {
                    // With at least one order, the empty view is removed and the displayed list is
                    // replaced with the cached orders.
                    if (HYUserSessionCacheBean.shareInstance().myConsultOrderList != null && HYUserSessionCacheBean.shareInstance().myConsultOrderList.size() > 0) {
                        listView.removeHeaderView(emptyView);
                        listView.setPullLoadEnable(true);
                        listConsultOrder.clear();
                        listConsultOrder.addAll(HYUserSessionCacheBean.shareInstance().myConsultOrderList);
                        chatOrderAdapter.notifyDataSetChanged();
                      } else if (listView.getHeaderViewsCount() < 2) {
                          listView.addHeaderView(emptyView, null, false);
                          listView.setPullLoadEnable(false);
                      }
                    // Runs after both branches, so load-more is enabled after any successful
                    // response, including an empty one.
                    listView.setPullLoadEnable(true);
                }

                @Override
                public void failure(HYResponseModel responseModel) {
                    // On failure, orders already on screen stay visible without the empty view.
                    // The empty view appears only when nothing has been loaded.
                    listView.setPullLoadEnable(false);
                    if (listConsultOrder.size() > 0) {
                        listView.removeHeaderView(emptyView);
                    }
                    else if (listView.getHeaderViewsCount() < 2) {
                        listView.addHeaderView(emptyView, null, false);
                    }
                    
                }
            }, this);
        }else{
            Toast.makeText(mContext, "用户信息出现错误！", Toast.LENGTH_LONG).show();
        }
        
    }
}
