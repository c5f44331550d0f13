/*
 * Shows the current user's reminder messages, which are stored in the local database. onCreate
 * prepares the empty-state view and the list footer, then starts a LoadThread. That thread reads
 * rows of two message types for the user, parses each stored blob as a HomeSession, and collects
 * the results in the shared HYUserSessionCacheBean myNoteList. It then posts UPDATE to
 * updateHandler, which on the main thread copies myNoteList into noteData, shows or hides the
 * empty header, and refreshes the adapter. myNoteList carries the results from the background
 * thread to the UI thread.
 */
package com.j1.healthcare.patient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.ReminderManagerAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.model.Reminder;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.pb.model.HYHome.HomeSession;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

public class ReminderManangerActivity extends BaseActivity {

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;

    @ViewInject(R.id.lv_message_list)
    private ListView reminderLv;

    private Context mContext;

    private ReminderManagerAdapter reminderAdapter;

    private SQLOperateImpl sqlOperate;

    private ArrayList<HomeSession> noteData;

    private View footView;

    private final int UPDATE = 1;

    private final int ERROR = 2;

    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = ReminderManangerActivity.this;

        // The helper is created before loadNoteListFromDb, because the worker thread queries
        // through it.
        sqlOperate = new SQLOperateImpl(mContext);

        setContentView(R.layout.activity_reminder_manager);
        ViewUtils.inject(this);

        setTitleLayout();

        initLayout();

        loadNoteListFromDb();
    }

    private void setTitleLayout() {

        titleBar.setTitle(R.string.reminder_mana);

        // Inflated now but attached only as a list header when no reminders load.
        emptyView = LayoutInflater.from(mContext).inflate(R.layout.empty_data_view, null);
        final TextView tvEmpty = (TextView) emptyView.findViewById(R.id.tv_empty);

        tvEmpty.setText("您没有消息提醒");

    }

    @OnClick({
        R.id.ib_back
    })
    private void onClick(View v) {

        switch (v.getId()) {

            case R.id.ib_back:

                finish();

                break;

            default:
                break;
        }
    }

    private void initLayout() {
        // The footer is added before setAdapter, an order that older Android versions require for
        // addFooterView.
        footView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.extra_foot_view, null);

        noteData = new ArrayList<HomeSession>();

        // The adapter keeps this same list, so later updates change it in place instead of
        // replacing it.
        reminderAdapter = new ReminderManagerAdapter(mContext, noteData);

        // 设置列表的尾部视图和适配器
        reminderLv.addFooterView(footView);
        reminderLv.setFocusableInTouchMode(false);
        reminderLv.setAdapter(reminderAdapter);
    }

    private void loadNoteListFromDb() {
        // Database reads and parsing run off the main thread, and results return through
        // updateHandler.
        LoadThread thread = new LoadThread();
        thread.start();
    }

    private class LoadThread extends Thread {


        public void run() {

            // Cleared first so that a repeated load does not duplicate entries.
            HYUserSessionCacheBean.shareInstance().myNoteList.clear();
            // 提醒类型的消息
            addNoteHomesession(String.valueOf(4));
            // 服务费申请: the adapter's "go" button opens their chat
            addNoteHomesession(String.valueOf(5));
            // The thread does not touch views; it only signals the handler, which runs on the main
            // thread.
            Message msg = new Message();
            msg.what = UPDATE;
            updateHandler.sendMessage(msg);
        }

    };


    private void addNoteHomesession(String messageType) {
        // When no user is signed in, the query uses -1 as the user id.
        int userId = -1;
        if (HYUserSessionCacheBean.shareInstance().user != null)
            userId = HYUserSessionCacheBean.shareInstance().user.getId();
        // The selection arguments are passed in the order message type, then user id.
        Cursor cursor = sqlOperate.select(SQLOperateImpl.SELECT_HOME_WITH_TYPE_USER_SQL, new String[] {
            messageType, String.valueOf(userId)
        });
        while (cursor != null && cursor.moveToNext()) {
            // getColumnIndexOrThrow throws if the result has no homesession column.
            byte[] sessionByte = cursor.getBlob(cursor.getColumnIndexOrThrow("homesession"));
            try {
                HomeSession session = HomeSession.parseFrom(sessionByte);
                HYUserSessionCacheBean.shareInstance().myNoteList.add(session);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                return;
            }

        }
        // This close runs after every row has been read.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UPDATE:

                    // Clear plus addAll keeps the list object the adapter holds.
                    noteData.clear();
                    noteData.addAll(HYUserSessionCacheBean.shareInstance().myNoteList);

                    // With results, the empty header is removed. With none, it is added only if no
                    // header is present, so repeated empty loads add it just once.
                    if (noteData != null && noteData.size() > 0) {
                        reminderLv.removeHeaderView(emptyView);
                    } else {
                        if (reminderLv.getHeaderViewsCount() < 1) {
                            // The null data and false arguments make the empty header
                            // non-selectable.
                            reminderLv.addHeaderView(emptyView, null, false);
                        }
                    }

                    reminderAdapter.notifyDataSetChanged();

                    break;

                default:
                    break;
            }
        }
    };

    /*
     * (非 Javadoc)
     * <p>Title:getReminderData</p>
     * <p>Description:获取提醒内容 </p>
     * 
     * @return 提醒内容
     */
    private ArrayList<Reminder> getReminderData() {

        // Builds four fixed sample reminders with image styles 1 to 4, each with its own title
        // resource and message text.
        ArrayList<Reminder> data = new ArrayList<Reminder>();

        Reminder reminder = new Reminder();
        reminder.setImageStyle(1);
        reminder.setMessageTitle(getString(R.string.online_title));
        reminder.setMessageInfo("与王医生连线成功，请及时进行聊天");
        reminder.setTime("2014-07-23 16:20:20");
        data.add(reminder);

        Reminder reminder1 = new Reminder();
        reminder1.setImageStyle(2);
        reminder1.setMessageTitle(getString(R.string.need_pay_title));
        reminder1.setMessageInfo("你有未付费的咨询费");
        reminder1.setTime("2014-07-23 16:20:20");
        data.add(reminder1);

        Reminder reminder2 = new Reminder();
        reminder2.setImageStyle(3);
        reminder2.setMessageTitle(getString(R.string.soon_time_out_title));
        reminder2.setMessageInfo("你有一张抵用券快过期了，请抓紧时间使用");
        reminder2.setTime("2014-07-23 16:20:20");
        data.add(reminder2);

        Reminder reminder3 = new Reminder();
        reminder3.setImageStyle(4);
        reminder3.setMessageTitle(getString(R.string.time_out_title));
        reminder3.setMessageInfo("你有一张抵用券已经过期");
        reminder3.setTime("2014-07-23 16:20:20");
        data.add(reminder3);

        return data;

    }

}
