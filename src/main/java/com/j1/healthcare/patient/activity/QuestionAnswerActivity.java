/*
 * Shows the user's question-and-answer list under a header row for a known doctor, filled first
 * from rows cached in a local database and then from the server. onCreate binds the views, then a
 * background LoadThread decodes protobuf question and doctor blobs into questionContainer and
 * knowDoctor and posts LOAD_DB to updateHandler. The handler fills the adapter's list on the main
 * thread and starts a pull refresh. onRefresh and onLoadMore send the keyword query, and on
 * success refreshQuestions copies cacheBean into questionList. Tapping the doctor row checks login
 * and runs a chat verification before the chat screen opens; tapping a question opens its detail
 * screen.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.QuesAnswerAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.MediaPlayerUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;
import com.j1.wireless.sender.HYChatSender;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYAllQuesCacheBean;
import com.j1.wireless.viewcache.HYGetOrderIdCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

/**
 * Implementing the list's listener makes a pull-down call onRefresh and a pull-up call onLoadMore.
 */
public class QuestionAnswerActivity extends BaseActivity implements PullUpDownListView.IListViewListener {

	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	//-------问答列表-----------
	private ArrayList<HYQuestion.SingleQuestion> questionList;
	/**
	 * The adapter is built on questionList itself, so that list is changed in place with clear and
	 * addAll and then notifyDataSetChanged, never replaced.
	 */
	private QuesAnswerAdapter quesAdapter;
	@ViewInject(R.id.lv_question)
	private PullUpDownListView questionLv;
	private View listHeadView;
	/**
	 * LoadThread fills this off the main thread; it reaches questionList only inside the LOAD_DB
	 * branch of updateHandler.
	 */
	private ArrayList<HYQuestion.SingleQuestion> questionContainer;

	private Context mContext;
	
	//--------所认识的医生--------
	@ViewInject(R.id.rl_know)
	private RelativeLayout knowDoctorRl;
	@ViewInject(R.id.iv_doctor_img)
	private ImageView knowDoctorImg;
	@ViewInject(R.id.tv_price)
	private TextView priceTv;
	/**
	 * Written by the database load and by refreshQuestions; the doctor row's click handler reads
	 * this field rather than cacheBean.
	 */
	private HYDoctor.Doctor knowDoctor;
	
	/**
	 * Request and result holder for the all-questions query: onRefresh empties it before each
	 * request, and refreshQuestions reads from it after success.
	 */
	private HYAllQuesCacheBean cacheBean;
	
	@ViewInject(R.id.et_search)
	private EditText searchEt;
	private String conditionKeywords;
	
	private final int UPDATE = 1;
	private final int LOAD_DB = 2;
	private boolean titleNeedBack = false;
	
	private BitmapUtils bitmapUtils;
	private SQLOperateImpl sqlOperation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		sqlOperation = new SQLOperateImpl(mContext);
		cacheBean = new HYAllQuesCacheBean();
		questionList = new ArrayList<HYQuestion.SingleQuestion>();
		questionContainer = new ArrayList<HYQuestion.SingleQuestion>();
		
		setContentView(R.layout.activity_question_answer);
		ViewUtils.inject(this);
		
		// Either flag turns the back button on; for example needback false with showBackButton
		// true still gives titleNeedBack true.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			conditionKeywords = extras.getString("keywords");
			titleNeedBack = extras.getBoolean("needback");
			if(extras.getBoolean("showBackButton")){
				titleNeedBack = true;
			}
		}
		
		// Runs after ViewUtils.inject so that titleBar is already bound.
		initActionbar();
		initQuestionLayout();
		// Must come after initQuestionLayout, because setKnowDoctorInfo may use bitmapUtils, which
		// is created there.
		setKnowDoctorInfo(cacheBean.myDoctor);
		loadQuestionFromDb();
		
		//隐藏软键盘，并随软键盘调整布局大小
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        | 	WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	/**
	 * 初始化Actionbar显示的信息
	 */
	private void initActionbar(){
		titleBar.setTitle(R.string.ques_ask);
		titleBar.setConfirmText(R.string.ask);
		
		titleBar.setBackVisible(titleNeedBack ? View.VISIBLE : View.GONE);
		titleBar.setOnClickListener(clickListener);
	}
	
	/**
	 * 初始化问答的布局，主要有一个问答列表显示自己全部的问题
	 */
	private void initQuestionLayout(){
		initBitmapUtils();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listHeadView = inflater.inflate(R.layout.quesansw_head_view, null);
		// Binds the annotated fields against views inside the header, which the activity layout
		// alone does not hold.
		ViewUtils.inject(this,listHeadView);
		questionLv.addHeaderView(listHeadView);
		// Pull-up loading stays off until refreshQuestions turns it on after a successful server
		// load.
		questionLv.setPullLoadEnable(false);
		questionLv.setPullRefreshEnable(true);
		questionLv.setListViewListener(this);
		quesAdapter = new QuesAnswerAdapter(mContext,questionList);
		questionLv.setAdapter(quesAdapter);
	}
	
	/**
	 * 设置所认识的医生信息
	 * @param doctor
	 */
	private void setKnowDoctorInfo(HYDoctor.Doctor doctor){
		knowDoctorRl.setVisibility(getKnowDocVisible(doctor));
		knowDoctorRl.setOnClickListener(clickListener);
		// Visible only for a non-null doctor with a positive id, so getDoctorPrice below never
		// receives null.
		if(knowDoctorRl.getVisibility() == View.VISIBLE ){
			float price = Float.valueOf(getDoctorPrice(doctor));
			// The price string is parsed back to a float, so "0.0" takes the free text while
			// "12.5" is formatted into free_price.
			if(price == 0){
				priceTv.setText(getString(R.string.free));
			}else{
				priceTv.setText(String.format(getString(R.string.free_price), price));
				if(doctor != null){
					if(doctor.getImageUrl() == null){
						knowDoctorImg.setImageResource(R.drawable.doctor_default);
					}else { 
						String imageUrl = "";
						imageUrl += ImgHttpUtils.setImageSize(doctor.getImageUrl(), 100, 100);
						
						bitmapUtils.display(knowDoctorImg, imageUrl,
								BitmapHelper.setBitmapDisplayConfig(
								mContext.getResources().getDrawable(R.drawable.doctor_default), 
								mContext.getResources().getDrawable(R.drawable.doctor_default)));
					}
				}
			}
		}
		
	}
	
	//更新布局显示的问题
	private void refreshQuestions(){
		
		// Replaces the shown questions with the server result rather than appending to them.
		questionList.clear();
		questionList.addAll(cacheBean.questionList);
		knowDoctor = cacheBean.myDoctor;

		questionLv.setPullLoadEnable(true);
		quesAdapter.notifyDataSetChanged();
		setKnowDoctorInfo(cacheBean.myDoctor);
	}
	
	/**
	 * 加载更多的问题，数据来源与网络
	 */
	@Override
	public void onLoadMore() {
		LogUtils.v("onLoadMore");
		loadQuestionFromServer();
		// The request runs asynchronously, so the list's refresh and load-more indicators stop as
		// soon as it is sent, before any result arrives.
		onLoad();
	}

	/**
	 * 数据的刷新，数据来源于网络
	 */
	@Override
	public void onRefresh() {
		LogUtils.v("onRefresh");
		// Clearing the cached result first keeps the server's answer from being added to the
		// earlier one.
		cacheBean.questionList.clear();
		cacheBean.myDoctor = null;
		loadQuestionFromServer();
		onLoad();
	}

	private void onLoad() {
		questionLv.stopRefresh();
		questionLv.stopLoadMore();
		questionLv.setRefreshTime("刚刚");
	}
	
	@OnItemClick(R.id.lv_question)
	private void onItemClick(AdapterView<?> parent, View view,int postion, long id){
		// Position 0 is the header view, which was added without data, so it yields null here and
		// no detail screen opens.
		HYQuestion.SingleQuestion question = (HYQuestion.SingleQuestion) parent.getItemAtPosition(postion);
		if(question != null){
			Intent intent = new Intent(mContext, QuestionDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("questionId", question.getId());
			bundle.putSerializable("singlequestion", question);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * 获得保存是被赋予默认医生的按钮是否显示
	 * @param doc 医生
	 * @return 可见性（0：显示 / 8：隐藏）
	 */
	private int getKnowDocVisible(HYDoctor.Doctor doc){
		boolean isVis = false;
		// A doctor with id 0 or a null doctor gives GONE; id 5 gives VISIBLE.
		if(doc != null && doc.getId() > 0){
			isVis = true;
		}
		return isVis ? View.VISIBLE : View.GONE;
	}

	/**
	 * 获得医生图文咨询的价格
	 * @param doc 医生
	 * @return 价格的字符串形式，如"0.0"表示免费咨询
	 */
	private String getDoctorPrice(HYDoctor.Doctor doc){
		// Callers reach this only with a doctor that passed getKnowDocVisible.
		float price = doc.getConsultPrice();
		return String.valueOf(price);
	}
	
	/**
	 * 按查询关键字从服务器加载全部问题
	 */
	private void loadQuestionFromServer(){
		
		// The keyword from the launching intent may be null when no extras were given.
		HYSenderResultModel resultModel = HYQuestionSender.senderAllQues(cacheBean,conditionKeywords);
		resultModel.isShowLoaddingAnyway = true;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				LogUtils.v("Load all question success !");
				refreshQuestions();
			}
			
			@Override
			public void failure(HYResponseModel responseModel) {
				LogUtils.e("Load all question fail,fail info = " + responseModel.errorInfo);
				// On failure pull-up loading is switched off again, while the list keeps whatever
				// it showed before.
				questionLv.setPullLoadEnable(false);
			}
		},mContext);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back://返回
				finish();
				break;
			case R.id.bt_ab_confirm://确定
				//提问
				Intent intent = new Intent(mContext,QuickQuestionActivity.class);
				startActivity(intent);;
				break;
			case R.id.rl_know:
				// Checks and chats with knowDoctor, which refreshQuestions or the database load
				// set, as they show the row from it.
				if(getKnowDocVisible(knowDoctor) == View.VISIBLE){
					
					// The session's user id is needed for chat verification, so an anonymous user
					// is sent to log in instead.
					if(!HYUserSessionCacheBean.shareInstance().isLogin()){
						Toast.makeText(mContext, R.string.no_login, Toast.LENGTH_LONG).show();
						Intent loginIntent = new Intent(mContext, LoginActivity.class);
						startActivity(loginIntent);
					}else{
						sendChatVerify(knowDoctor);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
    //启动聊天界面前需要对双方状态进行做校验
    private void sendChatVerify(final com.j1.pb.model.HYDoctor.Doctor doctor){
    	// The doctor's icon and name go into the order holder before the request, and the response
    	// fills in orderId.
    	final HYGetOrderIdCacheBean orderCacheBean = new HYGetOrderIdCacheBean();
    	orderCacheBean.icon = doctor.getImageUrl();
    	orderCacheBean.title = doctor.getRealname();
    	
		HYSenderResultModel resultModel = HYChatSender.chatVerify(orderCacheBean, 
				HYUserSessionCacheBean.shareInstance().user.getId(), doctor.getId());
		resultModel.isShowLoadding = true;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				LogUtils.v("Chat verify success !");
				Intent intent = new Intent(mContext,ChattingActivity.class);
				Bundle bundle = new Bundle();
				// orderId is read only in the success callback, after the verification response
				// has filled orderCacheBean.
				bundle.putInt("orderid", orderCacheBean.orderId);
				bundle.putSerializable("doctor", doctor);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
			@Override
			public void failure(HYResponseModel responseModel) {
				Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_LONG).show();
			}
		},mContext);
    }
    
    /**
     * Built during construction on the main thread, so messages from LoadThread are handled there,
     * where touching the list views is allowed.
     */
    private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch(m.what){
			case UPDATE:
				refreshQuestions();
					break;
			case LOAD_DB:
				questionList.clear();
				questionList.addAll(questionContainer);
				quesAdapter.notifyDataSetChanged();
				setKnowDoctorInfo(knowDoctor);
				// the server's questions follow the cached ones, so a late cache never covers them
				questionLv.startPullRefresh();
				break;
			}
		}
	};
	
	private class LoadThread extends Thread{
		@Override
		public void run() {			
			Cursor mCursor;
			
			// Emptied first so that a repeated load does not duplicate rows.
			questionContainer.clear();
			mCursor = sqlOperation.select(SQLOperateImpl.SELECT_QUESTION_SQL, null);
			while(mCursor!=null && mCursor.moveToNext()){
				byte[] blob_question = mCursor.getBlob(mCursor.getColumnIndexOrThrow("question"));
				byte[] blob_doctor = mCursor.getBlob(mCursor.getColumnIndexOrThrow("knowdoctor"));
				try {
					HYQuestion.SingleQuestion question = HYQuestion.SingleQuestion.parseFrom(blob_question);
					questionContainer.add(question);
					// Each row may carry a doctor blob; the last non-null one read is the doctor
					// left in knowDoctor.
					if(blob_doctor != null)
						knowDoctor = HYDoctor.Doctor.parseFrom(blob_doctor);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					if(mCursor!=null)
					mCursor.close();
					// the closed cursor ends the reading; the questions read so far are shown
					break;
				}
			}
			if(mCursor != null)
			mCursor.close();
			
			// Sent even when no rows or no cursor were returned, so the handler still starts the
			// pull refresh.
			Message m = new Message();
			m.what = LOAD_DB;
			updateHandler.sendMessage(m);
			LogUtils.d("Load data from db finish !");
		}
	}
	
    private void loadQuestionFromDb(){
    	LoadThread thread = new LoadThread();
    	thread.start();
    }
	
    /**
     * 初始化BitmapUtils
     */
	private void initBitmapUtils() {
		bitmapUtils = BitmapHelper.getBitmapUtils(getApplicationContext());
		// RGB_565 uses two bytes per pixel instead of four, halving decoded image memory at the
		// cost of transparency.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		// Images are capped at the screen size scaled down by 3, e.g. a 1080x1920 screen gives
		// 360x640.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any audio still playing once the screen leaves the foreground.
		MediaPlayerUtils.stopPlayer();
	}
	
}
