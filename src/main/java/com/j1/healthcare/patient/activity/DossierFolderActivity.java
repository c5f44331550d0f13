/*
 * Shows the user's medical-record list. On create, a background task reads the records stored as
 * protobuf blobs in the local database, and a pull refresh then asks the server for the record
 * history. illList is the one list shared by the adapter, the server callbacks and both delete
 * paths, so every change to it is followed by notifyDataSetChanged. Long-pressing a record asks
 * for confirmation, then deletes it either only locally or through the server and then locally.
 * Two broadcasts re-run the refresh; the receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package com.j1.healthcare.patient.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.DossierFolderAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYDossier;
import com.j1.wireless.sender.HYDossierSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYIllHistoryCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class DossierFolderActivity extends BaseActivity implements PullUpDownListView.IListViewListener {
    //-------------------------------从控件集合---------------------------------
    @ViewInject(R.id.lv_dossier_folder) private PullUpDownListView listView;
    @ViewInject(R.id.ab_title) private ActionBar titleBar;
    @ViewInject(R.id.rl_dossier_folder) private RelativeLayout rlDossierFolder;
    private View listHeadView;
    /**
     * Local database helper, used both to read the cached records and to delete a record's row by
     * id.
     */
    private SQLOperateImpl operateImpl;

    //-------------------------------属性集合---------------------------------
    private List<HYDossier.SingleIll> illList;
    /**
     * Built around illList itself, so code that updates the list must clear and refill that same
     * object, not replace it.
     */
    private DossierFolderAdapter adapter;
    private Context mContext;
    private Intent intent;
    /**
     * Passed to HYDossierSender with each history request; the success callback reads the returned
     * records from its illList, which onCreate and onRefresh clear before use.
     */
    private HYIllHistoryCacheBean illHisCacheBean;

    //-------------------------------监听事件集合---------------------------------
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back closes this screen; the confirm button, titled 新建 in setValue, opens
            // AddDossierFolderActivity.
            switch (v.getId()) {
                case R.id.ib_back:
                    finish();
                    break;
                case R.id.bt_ab_confirm:
                    /**
                     * 跳转到新建病例页面
                     */
                    intent = new Intent(mContext, AddDossierFolderActivity.class);
                    startActivity(intent);
                    break;
             }
          }
     };

    /**
     * listView条目点击监听
     */
    private AdapterView.OnItemClickListener mFolderListViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The first record sits at list position 2, so position 3 maps to illList index 1, for
            // example; positions before the records and past the end of illList are ignored.
            int realPostion = position - 2;
            if(illList == null || realPostion < 0 || realPostion > illList.size() - 1) return;
            // The record is read from the parent at the unshifted position; its id, illness name
            // and the whole object are passed to DossierDetailActivity.
            HYDossier.SingleIll ill = (HYDossier.SingleIll)parent.getItemAtPosition(position);
            intent = new Intent(mContext, DossierDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("id", ill.getId());
            bundle.putString("illness", ill.getIllness());
            bundle.putSerializable("singleIll", ill);
            intent.putExtras(bundle);
            startActivity(intent);
         }
     };

    private AdapterView.OnItemLongClickListener mFolderListViewLongListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // Uses the same index mapping as a tap; returning true on every path consumes the long
            // press, so no tap is delivered for it.
            final int realPostion = position - 2;
            if(illList == null || realPostion < 0 || realPostion > illList.size() - 1) return true;
            // The button labelled 确定 is set as the negative button and carries the delete; 取消 only
            // closes the dialog.
            new AlertDialog.Builder(mContext).setMessage("确定要删除此病例吗？").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A record whose id equals Constants.CASE_ID is only removed from the local
                    // database and the list. Any other id goes to the server, and the list changes
                    // only once the server confirms.
                    if (Constants.CASE_ID == illList.get(realPostion).getId()) {
                        operateImpl.delete(SQLOperateImpl.DELETE_DOSSIER_WHERE_ID_SQL, new Object[]{illList.get(realPostion).getId()});
                        illList.remove(realPostion);
                        adapter.notifyDataSetChanged();
                    }else {
                        removeIllFromServer(illList.get(realPostion).getId());
                    }
                }

            }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
            return true;
        }
    };

    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions lead to the same full reload from the server.
            String action = intent.getAction();
             if (action.equals("action.add.dossier.folder")) {
                LogUtils.d("receive broadcast!");
                onRefresh();
            } else if (action.equals("action.recovery")) {
                LogUtils.d("receive broadcast!");
                onRefresh();
            }
        }
    };


    //-------------------------------生命周期方法集合---------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dossier_folder);
        ViewUtils.inject(this);

        // Must run first: it creates illHisCacheBean, illList, the adapter and the database helper
        // that the next calls use.
        setValue();
        illHisCacheBean.illList.clear();
        // Reads the cached records off the main thread; LoadLocalDossierTask then fills the list.
        loadLocalDossier();
        addDossierFolderSuccessReceiver();
    }

    /**
     * @Description：赋值
     */
    private void setValue() {
        mContext = this;
        illList = new ArrayList<HYDossier.SingleIll>();
        titleBar.setTitle("病历夹");
        titleBar.setConfirmText("新建");
        titleBar.setOnClickListener(clickListener);
        illHisCacheBean = new HYIllHistoryCacheBean();

        operateImpl = new SQLOperateImpl(mContext);
        adapter = new DossierFolderAdapter(mContext, illList);
        // The head view is added to the list before the adapter is set, so record rows come after
        // it in list positions.
        listHeadView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.casesofclip_first_item, null);
        ViewUtils.inject(this, listHeadView);
        listView.addHeaderView(listHeadView);
        // Load-more starts enabled; each successful server reply then turns it on or off by the
        // record count.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setListViewListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(mFolderListViewListener);
        listView.setOnItemLongClickListener(mFolderListViewLongListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * @Description：注册添加病历夹成功广播
     */
    private void addDossierFolderSuccessReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.add.dossier.folder");
        intentFilter.addAction("action.recovery");
        registerReceiver(mRefreshBroadcastReceiver, intentFilter);
    }

    /**
     * @Description：从网络获得病历夹
     */
    private void getIllHistoryFromServer(int userId){
        HYSenderResultModel senderResultModel = HYDossierSender.senderIllHistory(illHisCacheBean, userId);
        HYSenderManager.senderService(senderResultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("Load all singleill success!");
                LogUtils.d("cacheBean.illList size = "+ illHisCacheBean.illList.size());
                // A reply with no records leaves the current list, such as the locally cached one,
                // in place instead of emptying it.
                if(illHisCacheBean.illList != null
                        && illHisCacheBean.illList.size() > 0){
                    illList.clear();
                    illList.addAll(illHisCacheBean.illList);
                }

                // 判断没有病例记录时显示提示界面
                if ((null == illList) || (0 == illList.size())) {
                    listView.setVisibility(View.GONE);
                    rlDossierFolder.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    rlDossierFolder.setVisibility(View.GONE);
                }
                // Load-more stays on only when at least a full page is listed. For example, with a
                // page size of 10, a list of 7 records turns it off.
                if(illList.size() >= Constants.PAGE_SIZE){
                    listView.setPullLoadEnable(true);
                }else{
                    listView.setPullLoadEnable(false);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                // On failure the list keeps what it showed before; only load-more is turned off.
                listView.setPullLoadEnable(false);
                LogUtils.d("Load ill history is failed ,error info = "+responseModel.errorInfo);
            }
        },mContext);
    }

    /**
     * @Description：删除病历
     */
    private void removeIllFromServer(final int caseId){
        // The success callback removes the record by its id, since the list may have been
        // reloaded or changed while the request was pending.
        HYSenderResultModel senderResultModel = HYDossierSender.senderRemoveIllHis(null, caseId);
        HYSenderManager.senderService(senderResultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                // The local row is deleted only after the server confirms, so a failed request
                // leaves both the database and the list unchanged.
                operateImpl.delete(SQLOperateImpl.DELETE_DOSSIER_WHERE_ID_SQL, new Object[]{caseId});
                // Walking backwards lets remove(i) run without skipping the element that shifts
                // into slot i.
                for (int i = illList.size() - 1; i >= 0; i--) {
                    if (illList.get(i).getId() == caseId) {
                        illList.remove(i);
                    }
                }
                if(illList.size() == 0 ){
                    listView.setVisibility(View.GONE);
                    rlDossierFolder.setVisibility(View.VISIBLE);
                }else{
                    listView.setVisibility(View.VISIBLE);
                    rlDossierFolder.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Remove Ill failed , fail info = "+responseModel.errorInfo);
            }
        },mContext);
    }

    /**
     * Stops both pull indicators and stamps the refresh time as 刚刚 ("just now").
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }
    @Override
    public void onRefresh() {
        // Clears the cache bean so that the reply fills an empty list.
        illHisCacheBean.illList.clear();
        if(HYUserSessionCacheBean.shareInstance().isLogin()){
            getIllHistoryFromServer(HYUserSessionCacheBean.shareInstance().user.getId());
        }else{
            // When no user is logged in, no request is sent; only a log line is written.
            LogUtils.d("重新登录");
        }
        // Runs right after the request is handed to HYSenderManager, not from its callbacks.
        onLoad();
    }


    @Override
    public void onLoadMore() {
        // Sends the same history request as onRefresh but does not clear illHisCacheBean.illList
        // first; a successful reply with records still replaces illList as a whole.
        if(HYUserSessionCacheBean.shareInstance().isLogin()){
            getIllHistoryFromServer(HYUserSessionCacheBean.shareInstance().user.getId());
        }else{
            LogUtils.d("重新登录");
        }
        onLoad();
    }

    /**
     * 从本地获取病例
     */
    private void loadLocalDossier(){
        LoadLocalDossierTask dossierTask = new LoadLocalDossierTask();
        dossierTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        unregisterReceiver(mRefreshBroadcastReceiver);
    }

    /**
    * @Description：从本地数据库获取病历
    */
   private class LoadLocalDossierTask extends AsyncTask<Void, Integer, List<HYDossier.SingleIll>> {
       public LoadLocalDossierTask() {
       }
       @Override
       protected List<HYDossier.SingleIll> doInBackground(Void... params) {
           List<HYDossier.SingleIll> ills = new ArrayList<HYDossier.SingleIll>();
           // Walks every stored row and parses each row's dossier blob into a SingleIll.
           Cursor c = operateImpl.select(SQLOperateImpl.SELECT_DOSSIER_SQL, null);
           while(c != null && c.moveToNext()){
               byte[] illByte = c.getBlob(c.getColumnIndexOrThrow("dossier"));
               try {
                   HYDossier.SingleIll ill = HYDossier.SingleIll.parseFrom(illByte);
                   ills.add(ill);
               } catch (InvalidProtocolBufferException e) {
                   e.printStackTrace();
                   // 解析失败时停止读取，返回已读取的病历
                   if(c !=null){
                       c.close();
                   }
                   return ills;
               }
           }
           if(c !=null){
               c.close();
           }

           return ills;
       }

       @Override
       protected void onPostExecute(List<HYDossier.SingleIll> result) {
           // Runs on the main thread. It replaces the contents of illList rather than the
           // reference, because the adapter holds that same list.
           illList.clear();
           illList.addAll(result);
           adapter.notifyDataSetChanged();
           // the server's records follow the cached ones, so a late cache never covers them
           listView.startPullRefresh();
       }
   }
}
