/*
 * Shows one question, with its image grid and summary above a pull-to-refresh list of answers.
 * onCreate reads the question passed in the intent, builds the header and list, then starts a
 * background thread that reads stored answers from the database. That thread posts LOAD_BD or
 * ERROR to a main-thread handler, and both cases start a pull refresh. The refresh asks the server
 * for the question, filling a shared cache bean that the success callback copies onto the screen.
 * The answer list and the two image-path lists are shared with their adapters, so they are always
 * cleared and refilled rather than replaced.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.QuestionDetailGvAdapter;
import com.j1.healthcare.patient.adapter.QuestionDetailLvAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.MediaPlayerUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYQuestion;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYQuesDetailCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题详情页面
 *
 */
public class QuestionDetailActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

    /**
     * These are set by ViewUtils.inject twice: against the content view in onCreate, and against
     * the inflated list header in initQuesDetailLayout.
     */
    @ViewInject(R.id.ab_title) private ActionBar titleBar;
    @ViewInject(R.id.lv_answer) private PullUpDownListView listQuesLv;
    @ViewInject(R.id.ll_ask_layout) private LinearLayout askBtLayou;
    @ViewInject(R.id.rl_list_empty) private RelativeLayout emptyView;
    @ViewInject(R.id.tv_ques_detail) private TextView quesDetail;
    @ViewInject(R.id.tv_ques_time) private TextView quesTime;
    @ViewInject(R.id.tv_ques_deparment) private TextView quesDepartment;
    @ViewInject(R.id.tv_answer_num) private TextView answerNum;
    @ViewInject(R.id.gv_ques_img) private NoScrollGridView imgQuesGv;
    @ViewInject(R.id.pb_pushing) private ProgressBar pushingBar;
    @ViewInject(R.id.rl_answer_summary) private RelativeLayout answerSummary;

    /**
     * NUMCOLUMNS is the image grid's column count. The other three are the message codes
     * updateHandler switches on.
     */
    private final int NUMCOLUMNS = 4;
    private final int UPDATE = 1;
    private final int ERROR = 2;
    private final int LOAD_BD = 3;

    private String action = "";
    private Context mContext;
    private String questionId;
    private String sex;
    private String imgUrl;
    private String diseaseDetail;
    /**
     * This starts as the question from the intent extras and is replaced by the server's copy
     * after each successful load. The list adapter is given each new value.
     */
    private HYQuestion.SingleQuestion preQuestion;
    /**
     * Both lists are held by detailImgAdapter, so they are changed in place and the adapter is
     * notified.
     */
    private List<String> imgPaths;
    private List<String> imgBigPaths;
    private View listHeadView;
    private QuestionDetailLvAdapter detailAdapter;
    private QuestionDetailGvAdapter detailImgAdapter;
    private List<HYQuestion.SingleAnswer> answerList; //直接用来显示的数据
    private List<HYQuestion.SingleAnswer> answerContainer; //本地读取用的临时数据容器
    /**
     * HYQuestionSender.senderQuesDetail fills this bean. The success callback then reads its
     * singleQuestion and answerList.
     */
    private HYQuesDetailCacheBean cacheBean;

    private SQLOperateImpl sqlOperation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        sqlOperation = new SQLOperateImpl(mContext);
        cacheBean = new HYQuesDetailCacheBean();
        imgPaths = new ArrayList<String>();
        imgBigPaths = new ArrayList<String>();
        answerList = new ArrayList<HYQuestion.SingleAnswer>();
        answerContainer = new ArrayList<HYQuestion.SingleAnswer>();
        // The list starts from whatever a freshly built cache bean holds in its answerList.
        answerList.clear();
        answerList.addAll(cacheBean.answerList);
        action = getIntent().getAction();

        setContentView(R.layout.activity_question_detail);
        ViewUtils.inject(this);
        initTitleLayout();

        // Extras carry a serialized SingleQuestion under "singlequestion" and an id under
        // "questionId". When the question is present, getQuestionDetailData overwrites questionId
        // with the question's own id.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            preQuestion = (HYQuestion.SingleQuestion)bundle.getSerializable("singlequestion");
            questionId = bundle.getString("questionId");
            getQuestionDetailData(preQuestion);
            LogUtils.d("questionId = " + questionId
                    + ", diseaseDetail = " + diseaseDetail
                    + ", imgUrl = " + imgUrl);
        }

        // The order matters. The adapters need preQuestion and the image lists from the extras.
        // setQuestionDetail only writes once answerSummary has been made visible. The database
        // thread's handler calls detailAdapter, so it starts last.
        initQuesDetailLayout();
        setQuestionDetail();
        loadAnswerFromDb();
    }

    private void initTitleLayout() {
        titleBar.setTitle(R.string.question_detail);
        titleBar.setConfirmVisible(View.GONE);
        titleBar.setOnClickListener(clickListener);
    }

    private void initQuesDetailLayout() {
        // The header is inflated with no parent and injected on its own. It is then added as the
        // list's header view below.
        listHeadView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.quesdetail_head_view, null);
        ViewUtils.inject(this, listHeadView);
        detailImgAdapter = new QuestionDetailGvAdapter(this, imgPaths, imgBigPaths);
        imgQuesGv .setAdapter(detailImgAdapter);
        imgQuesGv .setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.dimen_6px));
        imgQuesGv .setNumColumns(NUMCOLUMNS);
        imgQuesGv .setColumnWidth(this);
        answerSummary.setVisibility(View.VISIBLE);
        pushingBar.setVisibility(View.GONE);

        listQuesLv.addHeaderView(listHeadView);
        // Pull-up loading stays off and pull-down refresh is the only route to the server.
        listQuesLv.setPullLoadEnable(false);
        listQuesLv.setPullRefreshEnable(true);
        listQuesLv.setListViewListener(this);
        detailAdapter = new QuestionDetailLvAdapter(this, answerList, preQuestion);
        listQuesLv.setAdapter(detailAdapter);
        askBtLayou.setOnClickListener(clickListener);
    }

    /**
     * If there are no answers, the empty placeholder shows, and the question text is written with
     * sex and age appended. For example, detail "cough", sex "F" and age 30 give "cough(F,30)".
     * Joining the Html.fromHtml result to a String keeps only its text, not its styling.
     */
    private void setEmptyView() {
        if(answerList != null && answerList.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            if(preQuestion != null) {
                sex = preQuestion.getSex();
                quesDetail.setText(Html.fromHtml(diseaseDetail)
                        + "(" + sex + "," + preQuestion.getAge()  + ")");
                if(imgPaths != null && imgPaths.size() > 0) {
                    imgQuesGv.setVisibility(View.VISIBLE);
                } else {
                    imgQuesGv.setVisibility(View.GONE);
                }
                listQuesLv.setPullLoadEnable(false);
            }
        }
    }

    private void setQuestionDetail() {
        // This writes only when the summary is visible and a question is known. The date is
        // skipped when the question has none.
        if(answerSummary.getVisibility() == View.VISIBLE && preQuestion != null) {
            if(preQuestion.getCreateDate() != null) {
                quesTime.setText(DateFormatUtils.formatDate(preQuestion.getCreateDate()));
            }
            quesDepartment.setText(preQuestion.getDepartment());
            // The answer_num resource is used as a format string and filled with the question's
            // answer count.
            answerNum.setText(String.format(getString(R.string.answer_num), preQuestion.getAnswerCount()));
        }
    }

    /**
     * The cached server answers replace the shown ones only when there is at least one. An empty
     * response leaves the database answers on screen.
     */
    private void refreshQuestionDetail() {
        if(cacheBean.answerList != null && cacheBean.answerList.size() > 0) {
            answerList.clear();
            answerList.addAll(cacheBean.answerList);
        }
        setEmptyView();
        if(detailAdapter != null) {
            detailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This copies text, sex and image URL out of the question. Image lists change only for a
     * non-blank URL, otherwise the previous images stay.
     */
    private void getQuestionDetailData(HYQuestion.SingleQuestion sQuestion) {
        if(sQuestion != null) {
            questionId = sQuestion.getId();
            diseaseDetail = sQuestion.getQuestionInfo();
            sex = sQuestion.getSex();
            imgUrl = sQuestion.getQuestionImg();
            if(StringUtils.isNotBlank(imgUrl)) {
                // One URL string yields two lists: 140 by 140 entries for the grid and a 0, 0
                // variant kept as the large paths. Both fill the lists the grid's adapter holds.
                imgPaths.clear();
                imgPaths.addAll(ImgHttpUtils.getImgListFromServerUrl(imgUrl, 140, 140));
                imgBigPaths.clear();
                imgBigPaths.addAll(ImgHttpUtils.getImgListFromServerUrl(imgUrl, 0, 0));
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_back:
                    finish();
                    break;
                case R.id.ll_ask_layout:
                    // A logged-out user gets a toast and the login screen, and this page stays
                    // open. A logged-in user goes to the quick-question screen and this page
                    // closes.
                    if(!HYUserSessionCacheBean.shareInstance().isLogin()) {
                        Toast.makeText(mContext, R.string.no_login, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, QuickQuestionActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onLoadMore() {
        // Pull-up loading is switched off in initQuesDetailLayout and setEmptyView. If it were
        // triggered, it would reload the same question rather than fetch a further page.
        loadQuesDetailFromServer(questionId);
        onLoad();
    }

    @Override
    public void onRefresh() {
        // The old cached answers are cleared first, so refreshQuestionDetail only sees answers
        // from this response.
        cacheBean.answerList.clear();
        loadQuesDetailFromServer(questionId);
        // onLoad runs straight after the request is handed off, not from the callback, so the
        // refresh indicator is stopped without waiting for the reply.
        onLoad();
    }

    private void onLoad() {
        listQuesLv.stopRefresh();
        listQuesLv.stopLoadMore();
        listQuesLv.setRefreshTime("刚刚");
    }

    @OnItemClick(R.id.lv_answer)
    private void onItemClick(AdapterView<?> parent, final View view, int position, long id){
    }

    private void loadQuesDetailFromServer(final String questionId) {
        HYSenderResultModel sendResultModel = HYQuestionSender.senderQuesDetail(cacheBean, questionId);
        // With errors not shown, the failure callback below only logs the error info.
        sendResultModel.isShowError = false;
        HYSenderManager.senderService(sendResultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.d("Load question detail success!");
                // The steps run in order: take the server question, hand it to the answer adapter,
                // refill the fields and image lists, notify the grid, redraw the summary, and then
                // replace the answers.
                preQuestion = cacheBean.singleQuestion;
                detailAdapter.setQuestionDetail(preQuestion);
                getQuestionDetailData(cacheBean.singleQuestion);
                detailImgAdapter.notifyDataSetChanged();
                setQuestionDetail();
                refreshQuestionDetail();
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("Load question detail is failed , the error info = " + responseModel.errorInfo);
            }
        }, mContext);
    }
/*---------------------------------------------- 以下为查询数据库的线程操作 -------------------------------------------*/
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // LOAD_BD and ERROR come from LoadThread. Handling them here keeps the list and
            // adapter changes on the main thread.
            switch(msg.what) {
                case UPDATE:
                    refreshQuestionDetail();
                    break;
                case LOAD_BD:
                    // The answers the thread collected become the shown list, replacing the
                    // initial cache-bean contents.
                    answerList.clear();
                    answerList.addAll(answerContainer);
                    setEmptyView();
                    detailAdapter.notifyDataSetChanged();
                    // the server's answers follow the cached ones, so a late cache never covers them
                    listQuesLv.startPullRefresh();
                    break;
                case ERROR:
                    // When stored answers fail to parse, nothing from the database is shown and
                    // only the server refresh runs.
                    listQuesLv.startPullRefresh();
                    break;
            }
        }
    };

    private void loadAnswerFromDb() {
        LoadThread loadThread = new LoadThread();
        loadThread.start();
    }

    private class LoadThread extends Thread{
        @Override
        public void run() {
            // This runs off the main thread. It fills answerContainer, which the handler copies
            // only after receiving the message sent below.
            answerContainer.clear();
            // The query takes one argument, the question id as text. If questionId is null,
            // String.valueOf gives "null".
            String args[] = new String[]{String.valueOf(questionId)};
            Cursor cursor = sqlOperation.select(SQLOperateImpl.SELECT_QUESTION_DETAIL_SQL, args);
            //cursor遍历
            while (cursor != null && cursor.moveToNext()) {
                //定位行索引     获取列索引
                byte[] answerProto = cursor.getBlob(cursor.getColumnIndexOrThrow("question_answer"));
                HYQuestion.SingleAnswer singleAnswer = null;
                try {
                    // Each row's question_answer column holds a serialized SingleAnswer. The first
                    // blob that fails to parse ends the loop, closes the cursor and posts ERROR,
                    // so answers parsed before it are not shown.
                    singleAnswer = HYQuestion.SingleAnswer.parseFrom(answerProto);
                    answerContainer.add(singleAnswer);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    if (cursor != null) {
                        cursor.close();
                    }
                    Message msg = new Message();
                    msg.what = ERROR;
                    updateHandler.sendMessage(msg);
                    return;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // LOAD_BD is posted only after every row has parsed and the cursor is closed.
            Message msg = new Message();
            msg.what = LOAD_BD;
            updateHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any playback through MediaPlayerUtils is stopped whenever this screen pauses.
        MediaPlayerUtils.stopPlayer();
    }
}
