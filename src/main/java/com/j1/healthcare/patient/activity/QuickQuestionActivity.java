/*
 * Collects a free question made of a disease description, a department, an age, a sex and up to
 * nine photos, then posts it. Photos come from the camera or from PickPictureActivity through
 * onActivityResult and are kept in quickImgUrl. While fewer than nine are held, the list's last
 * entry is the "add picture" drawable id as a string; the adapter's full-picture flag marks when
 * that entry is absent. On confirm the fields are checked in a fixed order, any images except the
 * placeholder are uploaded, and the question is sent from the upload callback. After a successful
 * send a refresh broadcast goes out, the question list opens and this screen finishes.
 */
package com.j1.healthcare.patient.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.QuickQuestionAdapter;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.j1.healthcare.patient.view.PickPhotoMenu;
import com.j1.healthcare.patient.view.TakePhotoView;
import com.j1.wireless.sender.HYQuestionSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYPostQuesCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 快速提问界面
 */
public class QuickQuestionActivity extends BaseActivity {
	/**
	 * Request code for PickPictureActivity; handled in onActivityResult.
	 */
	public static final int PICK_CODE = 1;
	/**
	 * Request code for the camera capture started in takePicture.
	 */
	private final int TAKE_PHOTO_CODE = 2;
	// 设置咨询部门
	private final int STYLE_DEPARTMENT = 1;
	// 设置年纪
	private final int STYLE_AGE = 2;
	// 设置性别
	private final int STYLE_SEX = 3;
	// 设置就诊详情提示框
	private final int STYLE_WARNING_DETAIL = 4;
	// 设置就诊部门提示框
	private final int STYLE_WARNING_DEPARTMENT = 5;
	// 设置年纪提示框
	private final int STYLE_WARNING_AGE = 6;
	// 设置性别提示框
	private final int STYLE_WARNING_SEX = 7;

	@ViewInject(R.id.rl_quick_ques)
	private RelativeLayout quickQuesLayout;
	@ViewInject(R.id.rl_department)
	private RelativeLayout departmentRl;
	@ViewInject(R.id.rl_age)
	private RelativeLayout ageRl;
	@ViewInject(R.id.rl_sex)
	private RelativeLayout sexRl;
	@ViewInject(R.id.tv_department_result)
	private TextView departmentResult;
	@ViewInject(R.id.tv_age_result)
	private TextView ageResult;
	@ViewInject(R.id.tv_sex_result)
	private TextView sexResult;
	@ViewInject(R.id.tv_forbid)
	private TextView forbidText;
	@ViewInject(R.id.et_disease_detail)
	private EditText diseaseDetail;
	@ViewInject(R.id.gv_disease_img)
	private NoScrollGridView diseaseImgGv;
	@ViewInject(R.id.tp_take_photo)
	private TakePhotoView photoView;
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;

	/**
	 * Image paths in display order, plus the trailing placeholder entry whenever the adapter is
	 * not full.
	 */
	private ArrayList<String> quickImgUrl;
	private QuickQuestionAdapter quickAdapter;
	private Context mContext;
	private PickPhotoMenu pickMenu;
	/**
	 * Index preselected in the sex dialog; updated on each pick, so reopening the dialog shows the
	 * last choice.
	 */
	private int sexPos = 0;
	/**
	 * Index preselected in the department dialog, kept the same way as sexPos.
	 */
	private int departmentPos = 0;
	/**
	 * Index of the thumbnail opened in view mode; the menu's delete button removes this entry.
	 */
	private int viewPicturePos = 0;
	private final int NUMCOLUMNS = 4;

	/**
	 * Filled from the form on confirm and read by HYQuestionSender when the question is posted.
	 */
	private HYPostQuesCacheBean postCacheBean;
	/**
	 * Absolute path the camera writes to; set in takePicture and read back when TAKE_PHOTO_CODE
	 * returns.
	 */
	private String QUESTION_TEMP_IMAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the camera's file, when the system recreated this screen while the camera was in front
		if (savedInstanceState != null) {
			QUESTION_TEMP_IMAGE = savedInstanceState.getString("QUESTION_TEMP_IMAGE");
		}
		mContext = this;
		postCacheBean = new HYPostQuesCacheBean();
		setContentView(R.layout.activity_quickquestion);

		// Must run after setContentView so the @ViewInject fields resolve and the @OnClick and
		// @OnItemClick methods are bound before the init methods use those views.
		ViewUtils.inject(this);
		// Keeps the keyboard hidden at start and resizes the window when it opens, so the form is
		// not covered.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initTitleLayout();
		initMainLayout();
	}

	private void initTitleLayout() {
		titleBar.setTitle(R.string.free_question_title);
		titleBar.setConfirmText(R.string.push);
		// Both the back button and the publish button report through clickListener, told apart by
		// view id.
		titleBar.setOnClickListener(clickListener);
	}

	private void initMainLayout() {
		diseaseDetail.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the scrolling parent from taking the gesture so the multiline detail field
				// can scroll its own text; returning false leaves normal EditText handling in
				// place.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		quickImgUrl = new ArrayList<String>();
		// Seeds the list with only the placeholder cell.
		quickImgUrl.add(String.valueOf(R.drawable.add_picture));
		quickAdapter = new QuickQuestionAdapter(mContext, quickImgUrl);
		quickAdapter.getBitmapUtils(getApplicationContext());
		diseaseImgGv.setAdapter(quickAdapter);
		diseaseImgGv.setHorizontalSpacing(getResources().getDimensionPixelSize(
				R.dimen.dimen_6px));
		diseaseImgGv.setNumColumns(NUMCOLUMNS);
		diseaseImgGv.setColumnWidth(this);

	}

	@OnItemClick(R.id.gv_disease_img)
	private void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Guard; in practice the list always holds at least the placeholder.
		if (quickImgUrl == null || quickImgUrl.size() == 0) {
			return;
		}
		// A tap on an image opens the preview, and a tap on the trailing placeholder opens the add
		// menu. Example: three images plus the placeholder (size 4): positions 0 to 2 preview and
		// position 3 opens the menu. When full, every cell is an image.
		if (quickAdapter.getFullPicture()
				|| (quickImgUrl.size() != 1 && position != quickImgUrl.size() - 1)) {
			viewPicturePos = position;
			setPickAlumbItems(PickPhotoMenu.VIEW);
			pickMenu.setImageView(quickImgUrl.get(position));
			pickMenu.showAtLocation((View) findViewById(R.id.ll_main_layout),
					Gravity.CENTER, 0, 0);
		} else {
			// Hides the keyboard so the bottom menu is not drawn behind it.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			setPickAlumbItems(PickPhotoMenu.MENU);
			pickMenu.showAtLocation((View) findViewById(R.id.ll_main_layout),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	@OnClick({R.id.rl_department, R.id.rl_age, R.id.rl_sex })
	public void onClickListener(View view) {
		switch (view.getId()) {
			case R.id.rl_department:
				showSelectDialogList(STYLE_DEPARTMENT);
				break;
			case R.id.rl_age:
				showSelectDialogList(STYLE_AGE);
				break;
			case R.id.rl_sex:
				showSelectDialogList(STYLE_SEX);
				break;
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.ib_back:
					QuickQuestionActivity.this.finish();
					break;
				case R.id.bt_ab_confirm:
					ArrayList<String> confirmPath = new ArrayList<String>();
					String detail = diseaseDetail.getText().toString();
					String department = departmentResult.getText().toString();
					String sex = sexResult.getText().toString();
					// -1 stands for no age, since the age dialog accepts 0
					int age = -1;
					if (StringUtils
							.isNotBlank(ageResult.getText().toString().trim())) {
						// The age text is only set by the age dialog, which stores digits within 0
						// to 120, so the parse sees a valid number.
						age = Integer.valueOf(ageResult.getText().toString());
					}
					// Fields are checked as detail, department, age, then sex; only the first
					// missing one gets a warning dialog.
					if (StringUtils.isBlank(detail.trim())) {
						showSelectDialogList(STYLE_WARNING_DETAIL);
						return;
					} else if (StringUtils.isBlank(department.trim())) {
						showSelectDialogList(STYLE_WARNING_DEPARTMENT);
						return;
					} else if (age == -1) {
						showSelectDialogList(STYLE_WARNING_AGE);
						return;
					} else if (StringUtils.isBlank(sex.trim())) {
						showSelectDialogList(STYLE_WARNING_SEX);
						return;
					}
					// Copies the images without the placeholder. Example: three images plus the
					// placeholder gives paths 0 to 2. When full, all nine are sent. If only the
					// placeholder is present, the list stays empty.
					if (quickImgUrl != null && quickImgUrl.size() > 1
							&& !quickAdapter.getFullPicture()) {
						confirmPath.addAll(quickImgUrl);
						confirmPath.remove(quickImgUrl.size() - 1);
					} else if (quickAdapter.getFullPicture()) {
						confirmPath.addAll(quickImgUrl);
					}

					postCacheBean.age = age;
					postCacheBean.department = department;
					postCacheBean.quesInfo = detail;
					postCacheBean.sex = sex;
					// With no images, the question is posted at once and no upload is made.
					if (confirmPath == null || confirmPath.size() == 0) {
						setPostQuestion();
						return;
					}

					// setQuestion is called from the upload callback whatever the result. quesImg
					// is set only on SUCCESS, so after a failed upload the question is sent
					// without it.
					ImgHttpUtils.setImageToServer(confirmPath, mContext);
					ImgHttpUtils
							.setUpdateImageResultListener(new ImgHttpUtils.IUploadImageResult() {
								@Override
								public void uploadResult(int resultCode,
										String result) {
									if (resultCode == ImgHttpUtils.IUploadImageResult.SUCCESS)
										postCacheBean.quesImg = result;
									setPostQuestion();
								}
							});
					break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera output path across recreation; onCreate reads it back.
		outState.putString("QUESTION_TEMP_IMAGE", QUESTION_TEMP_IMAGE);
	}

	private void setPostQuestion() {
		// Builds the request from postCacheBean; the callback below decides whether this screen
		// stays open.
		HYSenderResultModel resultModel = HYQuestionSender.senderPostQuestion(postCacheBean);
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback()
		{
			@Override
			public void success(HYResponseModel responseModel)
			{
				LogUtils.v("post question success!");
				// Sent before the list opens so any receiver of the refresh action can update.
				sendMyQuestionBroadcast();
				Intent intent = new Intent(mContext, MyQuestionListActivity.class);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void failure(HYResponseModel responseModel)
			{
				// On failure the screen stays open with the form intact, so the user can publish
				// again.
				Toast.makeText(mContext, R.string.reconfirm, Toast.LENGTH_LONG).show();
				LogUtils.e("Post questin failed , fail info =  "
						+ responseModel.errorInfo);
			}
		}, mContext);

	}

	private void sendMyQuestionBroadcast() {
		Intent intentBroadcastFresh = new Intent();
		// Receivers must register this exact action string to get the refresh.
		intentBroadcastFresh.setAction("action.my.question");
		sendBroadcast(intentBroadcastFresh);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Marks the result as cancelled; super then carries out the default back handling.
				setResult(RESULT_CANCELED, null);
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Closes the popup and any dialog while paused so no window stays attached to this
		// activity.
		if (pickMenu != null && pickMenu.isShowing()) {
			pickMenu.dismiss();
		}
		dismissDialog();
	}

	/**
	 * Creates the menu once and reuses it; each call switches it between view mode and add mode
	 * and installs a new click listener.
	 */
	private void setPickAlumbItems(int style) {
		if (pickMenu == null) {
			pickMenu = new PickPhotoMenu(this);
			pickMenu.getBitmapUtils(getApplicationContext());
		}
		pickMenu.setDisplayStyle(style);
		pickMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.bt_take_photo:
						takePicture();
						break;
					case R.id.bt_pick_photo:
						Intent intent = new Intent(mContext,
								PickPictureActivity.class);
						// The count passed includes the placeholder entry, which is always present
						// when add mode is shown.
						intent.putExtra("selected_pic", quickImgUrl.size());
						startActivityForResult(intent, PICK_CODE);
						break;
					case R.id.iv_delete_pic:// 删除图片
						// Removes the viewed image. If the list was full there was no placeholder,
						// so one is added back. Example: nine images, delete index 2, and the
						// result is eight images plus the placeholder.
						quickImgUrl.remove(viewPicturePos);
						if (quickAdapter.getFullPicture()) {
							quickImgUrl.add(String
									.valueOf(R.drawable.add_picture));
						}
						quickAdapter.setFullPicture(false);
						quickAdapter.notifyDataSetChanged();
						break;
				}
				// Any menu button closes the menu afterwards.
				if (pickMenu != null && pickMenu.isShowing()) {
					pickMenu.dismiss();
				}
			}
		});
	}

	/**
	 * The dialog shown most recently, kept so onPause can dismiss it.
	 */
	private AlertDialog dialog;

	/**
	 * dialog显示
	 * 
	 * @param style
	 *            显示风格
	 */
	public void showSelectDialogList(int style) {
		// Each style below builds a fresh builder; a style not listed would show this empty one.
		AlertDialog.Builder styleBuilder = new AlertDialog.Builder(mContext);
		final String[] items;
		final EditText ageEdit;
		switch (style) {
			case STYLE_DEPARTMENT:
				// Labels come from the session department list, or from the resource array when
				// that list is empty.
				items = getDepartmentList();
				styleBuilder = new AlertDialog.Builder(mContext);
				styleBuilder.setTitle(R.string.department_choose);
				styleBuilder.setSingleChoiceItems(items, departmentPos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								departmentResult.setText(items[which]);
								departmentPos = which;
							}
						});
				break;
			case STYLE_AGE:
				ageEdit = new EditText(mContext);
				// Only digits can be typed, so no sign can be entered; the range check below still
				// limits the value.
				ageEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				String digits = "0123456789";
				ageEdit.setKeyListener(DigitsKeyListener.getInstance(digits));
				styleBuilder = new AlertDialog.Builder(mContext);
				styleBuilder.setTitle(R.string.choice_age);
				styleBuilder.setView(ageEdit);
				styleBuilder.setNegativeButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String ageStr = ageEdit.getText().toString();
								// Text that fails the numeric check leaves ageResult unchanged and
								// the dialog closes as usual.
								if (StringUtils.isNumericString(ageStr)) {
									int age = Integer.valueOf(ageStr);
									// Out-of-range ages show a toast and keep the dialog open for
									// correction; the dialog counts as showing again once the
									// dismiss that follows this click has passed, so cancel and
									// onPause still close it.
									if (age < 0 || age > 120) {
										Toast.makeText(mContext,
												R.string.valid_age,
												Toast.LENGTH_LONG).show();
										isCloseDialog(dialog, false);
										ageEdit.post(new Runnable() {
											@Override
											public void run() {
												isCloseDialog(dialog, true);
											}
										});
										return;
									} else {
										// The flag is set to true first so the explicit dismiss
										// actually closes the dialog.
										ageResult.setText(ageStr);
										isCloseDialog(dialog, true);
										dialog.dismiss();
									}
								}
							}
						});
				// A null listener means Cancel only closes the dialog and changes no value.
				styleBuilder.setPositiveButton(getString(android.R.string.cancel), null);
				break;
			case STYLE_SEX:
				// Sex labels come from a resource array; the chosen text itself is what gets
				// posted.
				items = getResources().getStringArray(R.array.patient_sex);
				styleBuilder = new AlertDialog.Builder(mContext);
				styleBuilder.setTitle(R.string.choice_sex);
				styleBuilder.setSingleChoiceItems(items, sexPos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								sexResult.setText(items[which]);
								sexPos = which;
							}
						});
				break;
			// The four warning styles show only a title, a message and an OK button.
			case STYLE_WARNING_DETAIL:
				styleBuilder = new AlertDialog.Builder(mContext);
				styleBuilder.setTitle(R.string.warning_dialog_title);
				styleBuilder.setMessage(R.string.warning_dialog_detail_info);
				styleBuilder.setPositiveButton(getString(android.R.string.ok), null);
				break;
			case STYLE_WARNING_DEPARTMENT:
				styleBuilder = new AlertDialog.Builder(mContext);
				styleBuilder.setTitle(R.string.warning_dialog_title);
				styleBuilder.setMessage(R.string.warning_dialog_department_info);
				styleBuilder.setPositiveButton(getString(android.R.string.ok), null);
				break;
			case STYLE_WARNING_AGE:
				styleBuilder = new AlertDialog.Builder(mContext);
				styleBuilder.setTitle(R.string.warning_dialog_title);
				styleBuilder.setMessage(R.string.warning_dialog_age_info);
				styleBuilder.setPositiveButton(getString(android.R.string.ok), null);
				break;
			case STYLE_WARNING_SEX:
				styleBuilder = new AlertDialog.Builder(mContext);
				styleBuilder.setTitle(R.string.warning_dialog_title);
				styleBuilder.setMessage(R.string.warning_dialog_sex_info);
				styleBuilder.setPositiveButton(getString(android.R.string.ok), null);
				break;
		}
		// Each call replaces the stored reference; a dialog shown earlier is not dismissed here.
		dialog = styleBuilder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Writes the private mShowing flag declared on the superclass of the dialog's runtime class.
	 * false keeps the button's automatic dismiss from closing the dialog, and true restores normal
	 * closing. Reflection errors are printed and ignored, and the dialog then closes as usual.
	 */
	private void isCloseDialog(DialogInterface dialog, boolean isClose) {
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, isClose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void closeSoftInput(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 从缓存中获取医生部门信息
	 * 
	 * @return
	 */
	private String[] getDepartmentList() {
		// Sized from the cached department list. When that list is empty, the array is replaced by
		// the resource fallback.
		String[] departments = new String[HYUserSessionCacheBean
				.shareInstance().departmentList.size()];
		if (HYUserSessionCacheBean.shareInstance().departmentList.size() > 0) {
			for (int i = 0; i < HYUserSessionCacheBean.shareInstance().departmentList
					.size(); i++) {
				departments[i] = HYUserSessionCacheBean.shareInstance().departmentList
						.get(i).getName();
			}
		} else {
			departments = mContext.getResources().getStringArray(
					R.array.department_array);
		}
		return departments;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled pick or capture leaves the list unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case PICK_CODE:
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							ArrayList<String> selectedPath = bundle
									.getStringArrayList("selected_path");
							if (selectedPath != null) {
								// Drops the trailing placeholder before adding the picked paths.
								// Example: two images plus the placeholder, then three picked,
								// gives five images plus the placeholder.
								quickImgUrl.remove(quickImgUrl.size() - 1);
								for (String selPath : selectedPath) {
									quickImgUrl.add(selPath);
								}
								// Below nine images the placeholder is added again; at nine or
								// more the adapter is marked full and no placeholder is kept.
								if (quickImgUrl.size() < 9) {
									quickImgUrl.add(String
											.valueOf(R.drawable.add_picture));
									if (quickAdapter != null) {
										quickAdapter.setFullPicture(false);
									}
								} else {
									if (quickAdapter != null) {
										quickAdapter.setFullPicture(true);
									}
								}
								if (quickAdapter != null) {
									quickAdapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case TAKE_PHOTO_CODE:
					String profilePath = Environment
							.getExternalStorageDirectory()
							+ "/"
							+ QUESTION_TEMP_IMAGE;
					if (null != profilePath) {
						ArrayList<String> original = new ArrayList<String>();
						original.addAll(quickImgUrl);
						quickImgUrl.clear();
						// Copies every entry except the last one (the placeholder), then adds the
						// new photo. Example: eight images plus the placeholder become nine
						// images, so the list is full and the max-count toast shows.
						for (int i = 0; i < original.size() - 1; i++) {
							quickImgUrl.add(original.get(i));
						}
						quickImgUrl.add(QUESTION_TEMP_IMAGE);
						if (quickImgUrl.size() < 9) {
							quickImgUrl
									.add(String.valueOf(R.drawable.add_picture));
							if (quickAdapter != null) {
								quickAdapter.setFullPicture(false);
							}
						} else {
							if (quickAdapter != null) {
								quickAdapter.setFullPicture(true);
								Toast.makeText(mContext,
										getString(R.string.max_num),
										Toast.LENGTH_LONG).show();
							}
						}
						if (quickAdapter != null) {
							quickAdapter.notifyDataSetChanged();
						}
					}
					break;
			}
		}
	}

	private void takePicture() {
		// The camera is only started when external storage is mounted; otherwise a toast explains
		// why.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File folder = new File(Environment.getExternalStorageDirectory()
					.getAbsoluteFile() + "/J1/Picture/");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// A millisecond timestamp in the file name keeps each capture in its own file inside
			// the J1/Picture folder.
			QUESTION_TEMP_IMAGE = folder.getAbsolutePath() + "/"
					+ System.currentTimeMillis() + ".jpeg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full image to this file, which
			// onActivityResult then adds to the list.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(QUESTION_TEMP_IMAGE)));
			startActivityForResult(intent, TAKE_PHOTO_CODE);
		} else {
			Toast.makeText(mContext, "您还没有安装SD卡无法进行图片上传功能，请确保已经插入SD卡",
					Toast.LENGTH_LONG).show();
		}
	}

	private String getDefaultValue(int style) {
		// Gives a fixed default text for the department, age and sex styles, and an empty string
		// for any other style.
		String result = "";
		switch (style) {
			case STYLE_DEPARTMENT:
				result = "皮肤科";
				break;
			case STYLE_AGE:
				result = "26";
				break;
			case STYLE_SEX:
				result = "男";
				break;
		}
		return result;
	}
}
