/*
 * Shows one question's detail as a list with one row per doctor answer, where row 0 also carries
 * the patient's question text, sex, age and attached images. The constructor stores the answers
 * and question, sets up the shared image loader, then calls setQuestionDetail. That method caches
 * the question fields, builds the thumbnail and large image URL lists, and creates the grid
 * adapter that getView hands to the row-0 image grid. getView inflates the same layout for every
 * row and switches sections on or off by position and by each answer's content type.
 * setQuestionDetail can be called again later to swap the question, but it does not refresh the
 * list itself.
 */
package com.j1.healthcare.patient.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.MediaPlayerUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class QuestionDetailLvAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private Activity activity;

	private List<HYQuestion.SingleAnswer> answerList;

	private QuestionDetailGvAdapter detailImgAdapter;

	/**
	 * Question rendered in the header row; while it is null, getView returns rows with no fields
	 * filled in.
	 */
	private HYQuestion.SingleQuestion preQuestion;

	private BitmapUtils bitmapUtils;

	private String imgUrl, diseaseDetail, sex, age;

	/**
	 * Two URL lists built from the same image string in the same order: 140x140 versions for the
	 * grid cells and 0x0 versions passed alongside them.
	 */
	private List<String> imgPaths, imgBigPaths;

	/**
	 * Column count given to the image grid in the header row.
	 */
	private final int NUMCOLUMNS = 4;// 列数

	/**
	 * Codes returned by getItemViewType for the first row, the last row and every row in between.
	 */
	private final int HEAD_VIEW = 1;// 咨询内容
	private final int ANSWER_VIEW = 2;//回答列表
	private final int REST_VIEW = 3;// 剩余天数
	
	/**
	 * 初始化数据
	 */
	public QuestionDetailLvAdapter(Activity activity,List<HYQuestion.SingleAnswer> singleAnswers, HYQuestion.SingleQuestion singleQuestion) {
		this.preQuestion = singleQuestion;
		this.answerList = singleAnswers;
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initBitmapUtils();
		setQuestionDetail(preQuestion);
	}

	/**
	 * Keeps decoded images small: RGB_565 takes 2 bytes per pixel, and decode size is capped at
	 * the screen size scaled down by 3.
	 */
	private void initBitmapUtils() {
		bitmapUtils = BitmapHelper.getBitmapUtils(AppContextObject.shareInstance().appContext);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(activity).scaleDown(3));
	}

	public void setQuestionDetail(HYQuestion.SingleQuestion detail) {
		// A null detail is ignored, so the previous question's state stays in place.
		if (detail != null) {
			this.preQuestion = detail;
			// Lists are reset before the blank check so a question without images gets empty lists
			// instead of the previous question's paths.
			this.imgPaths = new ArrayList<String>();
			this.imgBigPaths = new ArrayList<String>();
			diseaseDetail = preQuestion.getQuestionInfo();
			sex = preQuestion.getSex();
			age = preQuestion.getAge();
			imgUrl = preQuestion.getQuestionImg();
			if(StringUtils.isNotBlank(imgUrl)){
				imgPaths = ImgHttpUtils.getImgListFromServerUrl(imgUrl, 140, 140);
				imgBigPaths = ImgHttpUtils.getImgListFromServerUrl(imgUrl, 0, 0);
			}
			detailImgAdapter = new QuestionDetailGvAdapter(activity, imgPaths, imgBigPaths);
		}
	}

	@Override
	public int getCount() {
		// One row per answer; the question gets no row of its own and is drawn inside row 0.
		return answerList == null ? 0 : answerList.size();
	}

	@Override
	public Object getItem(int position) {
		return answerList == null ? null : answerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: with 3 answers, positions 0, 1 and 2 give 1, 2 and 3; with a single answer,
		// position 0 gets HEAD_VIEW because the first test wins.
		return position == 0 ? HEAD_VIEW : (position == answerList.size() - 1) ? REST_VIEW : ANSWER_VIEW;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DetailHolder holder;
		// A new row is inflated and its holder injected and tagged; a recycled row reuses its
		// tagged holder. Because rows are reused, each section below is explicitly set visible or
		// gone.
		if (convertView == null) {
			holder = new DetailHolder();
			convertView = inflater.inflate(R.layout.questiondetail_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);

		} else {
			holder = (DetailHolder) convertView.getTag();
		}

		if (preQuestion != null) {
			final HYQuestion.SingleAnswer answer = answerList.get(position);
			if(position == 0){
				holder.quesDetailLayout.setVisibility(View.VISIBLE);
				// Concatenating the Spanned result with a String turns it into plain text, so HTML
				// styling is dropped and only the text is followed by "(sex,age)".
				holder.quesDetail.setText(Html.fromHtml(diseaseDetail)+ "(" + sex + "," + age + ")");
				holder.imgQuesGv.setAdapter(detailImgAdapter);
				holder.imgQuesGv.setHorizontalSpacing(activity.getResources().getDimensionPixelSize(R.dimen.dimen_6px));
				holder.imgQuesGv.setNumColumns(NUMCOLUMNS);
				holder.imgQuesGv.setColumnWidth(activity);
				// The grid is hidden when the question has no image paths.
				if (imgPaths != null && imgPaths.size() > 0) {
					holder.imgQuesGv.setVisibility(View.VISIBLE);
				} else {
					holder.imgQuesGv.setVisibility(View.GONE);
				}
			}else{
				holder.quesDetailLayout.setVisibility(View.GONE);
			}
			
			// Privacy info is checked on every row, not only on the header row.
			if (StringUtils.isNotEmpty(preQuestion.getPrivacyInfo().trim())) {
				holder.listPrivacy.setVisibility(View.VISIBLE);
				holder.listPrivacy.setText(preQuestion.getPrivacyInfo());
			} else {
				holder.listPrivacy.setVisibility(View.GONE);
			}
			HYDoctor.Doctor doctor = answer.getDoctor();
			if (doctor != null) {
				String imageUrl = doctor.getImageUrl();
				// The default head drawable is used only when the URL is empty and the id is 0 or
				// less; otherwise the remote image loads with doctor_default given for both
				// display drawables.
				if(StringUtils.isEmpty(imageUrl) && doctor.getId() <= 0){
					holder.docImage.setImageResource(R.drawable.patient_head_male_0_20);				
				} else {
					imageUrl = "" + ImgHttpUtils.setImageSize(doctor.getImageUrl(), 100, 100);
					bitmapUtils.display(holder.docImage, ImgHttpUtils.setImageSize(imageUrl, 100, 100), 
							BitmapHelper.setBitmapDisplayConfig(activity.getResources().getDrawable(R.drawable.doctor_default),activity.getResources().getDrawable(R.drawable.doctor_default)));
				}

				holder.docName.setText(doctor.getRealname());
				holder.docRank.setText(doctor.getLevel());
			}
			
			String answerTime = answer.getCreateDate();
			// The creation date is formatted and inserted into the answer_time_style string.
			holder.docAnswTime.setText(String.format(activity.getString(R.string.answer_time_style), DateFormatUtils.formatDate(answerTime)));
			
			// Content type 0 is a text answer and 2 is an audio answer whose content is passed to
			// the player. Any other value leaves the layout and visibilities as the recycled row
			// last had them.
			int style = answer.getContentType().getNumber();
			String msgValue = answer.getContent();
			switch (style) {
			case 0:
				// Text answers sit below the avatar; the audio block is hidden and the content is
				// shown as HTML.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.BELOW, R.id.iv_doc_img);					
				holder.docAnswLayout.setLayoutParams(lp);
				holder.doctorRecordLayout.setVisibility(View.GONE);
				holder.docAnswDetail.setVisibility(View.VISIBLE);
				holder.docAnswDetail.setText(Html.fromHtml(msgValue));	
				
				break;
			case 2:
				// Audio answers are also left-aligned with the doctor info block and show the
				// record button instead of text.
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				lp1.addRule(RelativeLayout.BELOW, R.id.iv_doc_img);
				lp1.addRule(RelativeLayout.ALIGN_LEFT, R.id.rl_doc_info);
				holder.docAnswLayout.setLayoutParams(lp1);
				holder.doctorRecordLayout.setVisibility(View.VISIBLE);
				holder.docAnswDetail.setVisibility(View.GONE);
				// The listener is replaced on every bind and captures the final answer, so a
				// recycled button plays this row's content.
				holder.docRecordBt.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {	
						MediaPlayerUtils.playAudio(answer.getContent());									
					}
				});
				break;
			}

			// The remaining-time label appears only on the last row.
			if (position == getCount() - 1) {// 问题剩余时间
				holder.restTime.setVisibility(View.VISIBLE);
			} else {
				holder.restTime.setVisibility(View.GONE);
			}

		}
		return convertView;
	}

	/**
	 * Fields are filled by xUtils from the ids in questiondetail_item when a row is first
	 * inflated.
	 */
	private class DetailHolder {

		// 定义控件
		@ViewInject(R.id.tv_list_empty)
		TextView listEmpty;

		@ViewInject(R.id.tv_doc_name)
		TextView docName;
		
		@ViewInject(R.id.tv_doc_rank)
		TextView docRank;
		
		@ViewInject(R.id.tv_doc_answer)
		TextView docAnswDetail;

		@ViewInject(R.id.ll_answer)
		LinearLayout docAnswLayout;
		
		@ViewInject(R.id.tv_resttime)
		TextView restTime;
		
		@ViewInject(R.id.iv_doc_img)
		ImageView docImage;

		@ViewInject(R.id.tv_list_privacy)
		TextView listPrivacy;

		@ViewInject(R.id.tv_doc_time)
		TextView docAnswTime;

		@ViewInject(R.id.ll_doctor_record)
		LinearLayout doctorRecordLayout;

		@ViewInject(R.id.bt_recorder)
		Button docRecordBt;

		@ViewInject(R.id.tv_ques_detail)
		TextView quesDetail;

		@ViewInject(R.id.gv_ques_img)
		NoScrollGridView imgQuesGv;

		@ViewInject(R.id.tv_recorder_time)
		TextView docRecordTime;
		
		@ViewInject(R.id.ll_ques_detail)
		LinearLayout quesDetailLayout;
	}

}
