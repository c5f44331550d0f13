/*
 * Feeds a list of patient questions, each row showing the question text, its date and department,
 * the number of answers and, from the latest answer, the answering doctor and the answer itself.
 * The list is passed to the constructor and read directly by getCount, getItem and getView, and
 * the bitmap loader is configured there too, so the adapter is ready once built. getView first
 * switches the answer block and the divider between the no-answer and answered layouts, then fills
 * the doctor fields only when a latest answer with a doctor exists, and finally lays out the
 * answer as text or as a voice clip according to its content type.
 */
package com.j1.healthcare.patient.adapter;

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
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.MediaPlayerUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.EllipsizeTextView;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class QuesAnswerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private BitmapUtils bitmapUtils;
    /**
     * Held by reference, so changes the caller makes to this list show once the list view is
     * refreshed with notifyDataSetChanged.
     */
    private List<HYQuestion.SingleQuestion> quesList;

    public QuesAnswerAdapter(Context context,
            List<HYQuestion.SingleQuestion> quesList) {
        this.context = context;
        this.quesList = quesList;
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initBitmapUtils();
    }

    /**
     * Decodes as RGB_565, two bytes per pixel, and caps decoded size at one third of the screen on
     * each side, e.g. 360x640 on a 1080x1920 screen.
     */
    private void initBitmapUtils() {
        bitmapUtils = BitmapHelper.getBitmapUtils(context);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
                .getScreenSize(context).scaleDown(3));
    }

    @Override
    public int getCount() {
        return quesList.size();
    }

    @Override
    public Object getItem(int position) {
        return quesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        QuestionHolder questionHolder = null;
        HYQuestion.SingleQuestion question = quesList.get(pos);
        // Read before the view is bound; it may be null, and the doctor section below checks for
        // that.
        HYQuestion.SingleAnswer answer = question.getLatestAnswer();
        if (view == null) {
            questionHolder = new QuestionHolder();
            view = inflater.inflate(R.layout.quesanswer_item, null);
            ViewUtils.inject(questionHolder, view);
            view.setTag(questionHolder);
        } else {
            questionHolder = (QuestionHolder)view.getTag();
        }

        // 1.设置提问详细内容
        questionHolder.questionDetail.setMaxLines(3);
        // The line cap is set on every bind, so a recycled row never keeps a different limit, and
        // the question text is parsed as HTML.
        questionHolder.questionDetail
                .setText(Html.fromHtml(question.getQuestionInfo()));
        // 2.设置提问时间
        String askTime = question.getCreateDate();
        // An empty date clears the field instead of leaving a recycled row's date in place.
        if (StringUtils.isNotEmpty(askTime)) {
            questionHolder.questionTime
                    .setText(DateFormatUtils.formatDate(askTime));
        } else {
            questionHolder.questionTime.setText("");
        }
        // 3.设置提问科目
        questionHolder.questionDepartment.setText(question.getDepartment());

        // 4.设置回复
        int answerNum = question.getAnswerCount();
        // With no answers the divider is anchored below the doctor row ll_doctor, otherwise below
        // the answer block ll_answer_detail; both use a height of dimen_2px and side margins of
        // dimen_20px, and new layout params are built each time because the anchor changes.
        if (answerNum == 0) {
            // 隐藏回复内容
            questionHolder.answerDetailLayout.setVisibility(View.GONE);
            // 隐藏回复时间
            questionHolder.doctorAnswTime.setVisibility(View.GONE);
            // 隐藏医生图片
            questionHolder.doctor_img.setVisibility(View.GONE);
            // 设置分割线的margin
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, context.getResources()
                            .getDimensionPixelSize(R.dimen.dimen_2px));
            lp.addRule(RelativeLayout.BELOW, R.id.ll_doctor);
            lp.leftMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.dimen_20px);
            lp.rightMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.dimen_20px);
            questionHolder.dividerView.setLayoutParams(lp);

        } else {
            // 显示回复内容
            questionHolder.answerDetailLayout.setVisibility(View.VISIBLE);
            // 显示回复时间
            questionHolder.doctorAnswTime.setVisibility(View.VISIBLE);
            // 显示医生图片
            questionHolder.doctor_img.setVisibility(View.VISIBLE);
            // 设置分割线的margin
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, context.getResources()
                            .getDimensionPixelSize(R.dimen.dimen_2px));
            // Anchoring below the now visible answer block keeps the divider under the answer
            // content.
            lp.addRule(RelativeLayout.BELOW, R.id.ll_answer_detail);
            lp.leftMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.dimen_20px);
            lp.rightMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.dimen_20px);
            questionHolder.dividerView.setLayoutParams(lp);

        }
        // answer_num is a format string filled with the count; it is set in both branches, so a
        // question with zero answers still shows a count of 0.
        questionHolder.answerNum.setText(String.format(context.getResources()
                .getString(R.string.answer_num), answerNum));
        // 设置医生相关信息
        if (answer != null) {
            // When the latest answer or its doctor is missing, none of the doctor, time or answer
            // views below are written in this bind.
            HYDoctor.Doctor doctor = answer.getDoctor();
            if (doctor != null) {
                // 设置医生图片
                if (doctor.getImageUrl() != null
                        && !"".equals(doctor.getImageUrl())) {
                    // The doctor image URL is passed through ImgHttpUtils.setImageSize with 44 by
                    // 44 before loading, and doctor_default is used both while loading and on
                    // failure.
                    String imgUrl = "";
                    imgUrl += ImgHttpUtils.setImageSize(doctor.getImageUrl(),
                            44, 44);
                    bitmapUtils.display(
                            questionHolder.doctor_img,
                            imgUrl,
                            BitmapHelper.setBitmapDisplayConfig(context
                                    .getResources().getDrawable(
                                            R.drawable.doctor_default),
                                    context.getResources().getDrawable(
                                            R.drawable.doctor_default)));
                } else {
                    // A null or empty image URL shows the default picture directly rather than
                    // starting a load.
                    questionHolder.doctor_img
                            .setImageResource(R.drawable.doctor_default);
                }
                // 设置医生名称
                questionHolder.doctorName.setText(doctor.getRealname());
                // 设置医生等级
                questionHolder.doctorRank.setText(doctor.getTitle());

                // 5.设置医生答复时间
                String msgDate = answer.getCreateDate();
                // answer_time_style wraps the formatted date; an empty date clears the field.
                if (StringUtils.isNotEmpty(msgDate)) {
                    questionHolder.doctorAnswTime.setText(String.format(
                            context.getString(R.string.answer_time_style),
                            DateFormatUtils.formatDate(msgDate)));
                } else {
                    questionHolder.doctorAnswTime.setText("");
                }

                // The content type is matched by its enum number: 0 lays the answer out as HTML
                // text and 2 as a voice clip played from the content string; a null type or any
                // other number leaves the answer views as they are.
                HYChat.MsgType chatType = answer.getContentType();
                if(chatType != null){
                    switch (chatType.getNumber()) {
                    case 0:
                        // 设置答复内容的大小
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Text answers sit below the doctor image at full width, with the height
                        // wrapping the text.
                        lp.addRule(RelativeLayout.BELOW,
                                R.id.iv_doctor_img);
                        questionHolder.answerDetailLayout.setLayoutParams(lp);
                        // 隐藏语音回复
                        questionHolder.doctorRecordLayout
                                .setVisibility(View.GONE);
                        // 显示文字回复
                        questionHolder.doctorAnswer
                                .setVisibility(View.VISIBLE);
                        questionHolder.doctorAnswer.setText(Html
                                .fromHtml(answer.getContent()));
                        break;
                    // Voice answers use the same full-width placement below the doctor image, and
                    // are also aligned to the left edge of the doctor row.
                    case 2:
                        // 设置答复内容的大小
                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp2.addRule(RelativeLayout.BELOW,
                                R.id.iv_doctor_img);
                        lp2.addRule(RelativeLayout.ALIGN_LEFT,
                                R.id.ll_doctor);
                        questionHolder.answerDetailLayout.setLayoutParams(lp2);
                        // 显示语音回复
                        questionHolder.doctorRecordLayout
                                .setVisibility(View.VISIBLE);
                        // 隐藏文字回复
                        questionHolder.doctorAnswer.setVisibility(View.GONE);

                        // 播放语音信息
                        questionHolder.docRecordBt
                                .setOnClickListener(new View.OnClickListener() {
                                    // Replaced on each bind, so a recycled button plays this row's
                                    // answer; the content string is handed to
                                    // MediaPlayerUtils.playAudio as the audio source.
                                    @Override
                                    public void onClick(View clickedView) {
                                        // 播放语音信息
                                        MediaPlayerUtils.playAudio(answer
                                                .getContent());
                                    }
                                });
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        return view;
    }

    /**
     * ViewUtils.inject fills these fields from the ids in their annotations, so each id must exist
     * in quesanswer_item; ll_doctor, used only as a layout anchor, has no field here.
     */
    private class QuestionHolder {
        // 提问详细信息
        @ViewInject(R.id.tv_ques_detail)
        private EllipsizeTextView questionDetail;
        // 提问时间
        @ViewInject(R.id.tv_ques_time)
        private TextView questionTime;
        // 提问科目
        @ViewInject(R.id.tv_ques_deparment)
        private TextView questionDepartment;
        // 回复条数
        @ViewInject(R.id.tv_answer_num)
        private TextView answerNum;
        // 医生回复时间
        @ViewInject(R.id.tv_doctor_answ_time)
        private TextView doctorAnswTime;
        // 医生回复内容
        @ViewInject(R.id.tv_doctor_answer)
        private TextView doctorAnswer;
        // 医生回复录音播放按钮
        @ViewInject(R.id.bt_recorder)
        private Button docRecordBt;
        // 医生录音时长
        @ViewInject(R.id.tv_recorder_time)
        private TextView docRecordTime;
        // 医生回复图片
        @ViewInject(R.id.iv_doctor_img)
        private ImageView doctor_img;
        // 医生姓名
        @ViewInject(R.id.tv_doctor_name)
        private TextView doctorName;
        // 医生等级
        @ViewInject(R.id.tv_doctor_rank)
        private TextView doctorRank;
        // 答复详细布局
        @ViewInject(R.id.ll_answer_detail)
        private LinearLayout answerDetailLayout;
        // 语音回复布局
        @ViewInject(R.id.ll_doctor_record)
        private LinearLayout doctorRecordLayout;
        // 分割线
        @ViewInject(R.id.vw_hori_divider)
        private View dividerView;
    }

}
