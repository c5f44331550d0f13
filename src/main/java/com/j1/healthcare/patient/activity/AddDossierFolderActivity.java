/*
 * Collects one medical record (visit date, department, visit type, sex, age, illness, hospital,
 * doctor, notes, up to a grid of pictures and any number of drug rows) and sends it to the server.
 * The action bar's confirm button runs updateIll, which validates the fields in a fixed order and
 * calls getValue for the drug rows; a valid bean then goes to uploadImage, which uploads the
 * pictures before setIllToServer posts the record, broadcasts a refresh and opens
 * DossierFolderActivity. quickImgUrl is shared by the grid adapter, the pick menu and
 * onActivityResult, and ends with an add-picture placeholder while the grid is not full. The
 * fromPictureGrid flag and the type field steer which request code and which text view a result
 * reaches.
 */
package com.j1.healthcare.patient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.QuickQuestionAdapter;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.healthcare.patient.utils.DialogUtil;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.j1.healthcare.patient.view.PickPhotoMenu;
import com.j1.wireless.sender.HYDossierSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYAddIllCacheBean;
import com.j1.wireless.viewcache.HYDrugCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener for the date dialog's two buttons and
 * DialogUtil.DialogClickListener to receive the choice from the radio-group dialogs.
 */
public class AddDossierFolderActivity extends BaseActivity implements View.OnClickListener, DialogUtil.DialogClickListener {
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;

	@ViewInject(R.id.ll_clinic_date)
	private LinearLayout llClinicDate;
	@ViewInject(R.id.tv_clinic_date)
	private TextView clinicDate;

	@ViewInject(R.id.ll_clinic_laboratory)
	private LinearLayout llClinicLaboratory;
	@ViewInject(R.id.tv_clinic_laboratory)
	private TextView clinicLaboratory;

	@ViewInject(R.id.ll_clinic_type)
	private LinearLayout llClinicType;
	@ViewInject(R.id.tv_clinic_type)
	private TextView clinicType;

	@ViewInject(R.id.ll_patient_sex)
	private LinearLayout llPatientSex;
	@ViewInject(R.id.tv_patient_sex)
	private TextView patientSex;

	@ViewInject(R.id.ll_clinic_age)
	private TextView llClinicAge;
	@ViewInject(R.id.tv_clinic_age)
	private TextView clinicAge;

	@ViewInject(R.id.photo_graph)
	private ImageView photoGraph;  //照相

	@ViewInject(R.id.gv_disease_img)
	private NoScrollGridView diseaseImg;  //病历照片

	@ViewInject(R.id.et_disease)
	private EditText etDisease;

	@ViewInject(R.id.et_hospital)
	private EditText etHospital;

	@ViewInject(R.id.et_doctor)
	private EditText etDoctor;

	@ViewInject(R.id.et_other_information)
	private EditText etOtherInformation;

	/**
	 * Absolute path of the file the camera writes to, set by takePicture; it is saved in
	 * onSaveInstanceState and restored in onCreate so the photo can still be found after the
	 * screen is recreated.
	 */
	private String QUESTION_TEMP_IMAGE;
	/**
	 * TAKE_PHOTO_CODE and PICK_CODE feed the picture grid, while codes 3 and 4 below feed the
	 * single photoGraph image; all four differ so onActivityResult can route each result.
	 */
	private final int TAKE_PHOTO_CODE = 2;// 拍照

	// 常量
	public final static int PICK_CODE = 1;
	private final int REQUEST_CODE_PICK_IMAGE = 3;//相册
	private final int REQUEST_CODE_CAMERA_IMAGE = 4;//拍照


	/**
	 * One Holder per inflated drug row, in the order the rows were added; getValue walks this
	 * list.
	 */
	private List<Holder> layouts;
	@ViewInject(R.id.ll_layout)
	private LinearLayout linearLayout;


	private Context mContext;
	private QuickQuestionAdapter quickAdapter;
	/**
	 * When true, the camera result goes to the grid under TAKE_PHOTO_CODE and album picks go to
	 * PickPictureActivity; when false, the system picker and REQUEST_CODE_CAMERA_IMAGE are used
	 * instead.
	 */
	private boolean fromPictureGrid;   //是否从图片九宫格打开选图菜单
	private PickPhotoMenu pickMenu;

	/**
	 * Index into quickImgUrl of the picture being previewed; the delete button removes exactly
	 * this index.
	 */
	private int viewPicturePos = 0;//显示大图下标
	private Intent intent;
	private Dialog dialog;

	private TimeDialog timeDialog;
	/**
	 * Names the dialog that is open ("laboratory", "type" or "sex"); getDialogValue reads it to
	 * decide which text view receives the choice.
	 */
	private String type;

	/**
	 * Picture paths followed by the placeholder entry while there are fewer than nine entries;
	 * with nine or more pictures no placeholder is kept, and the adapter's full flag records which
	 * case holds.
	 */
	private ArrayList<String> quickImgUrl;
	/**
	 * The list actually uploaded: quickImgUrl without the placeholder.
	 */
	private ArrayList<String> quickImgUrlCopy;

	/**
	 * A single bean reused across confirm taps; each updateIll run overwrites its fields rather
	 * than building a new bean.
	 */
	private HYAddIllCacheBean addIllCacheBean;
	private List<HYDrugCacheBean> cacheBeansList;

	/**
	 * Index of the last chosen department, preselected the next time the department list opens.
	 */
	private int departmentPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the camera's file, when the system recreated this screen while the camera was in front
		if (savedInstanceState != null) {
			QUESTION_TEMP_IMAGE = savedInstanceState.getString("QUESTION_TEMP_IMAGE");
		}

		mContext = this;
		setContentView(R.layout.activity_add_dossier_folder);

		// Must run after setContentView so the @ViewInject fields are bound before setValue
		// touches them; it also hooks up the @OnClick and @OnItemClick handlers.
		ViewUtils.inject(this);

		setValue();

		addIllCacheBean = new HYAddIllCacheBean();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Adds the first drug row, so the form starts with one empty row; getValue skips rows left
		// fully blank.
		addView();
	}

	/**
	 * 初始化值
	 */
	private void setValue() {
		titleBar.setTitle("添加病例");
		titleBar.setConfirmText("发布");
		// clickListener handles both the back button and the confirm button by view id.
		titleBar.setOnClickListener(clickListener);

		timeDialog = new TimeDialog();
		layouts = new ArrayList<Holder>();
		quickImgUrl = new ArrayList<String>();
		cacheBeansList = new ArrayList<HYDrugCacheBean>();
		//选择照片
		quickImgUrl.add(String.valueOf(R.drawable.add_picture));
		quickAdapter = new QuickQuestionAdapter(this, quickImgUrl);
		quickAdapter.getBitmapUtils(getApplicationContext());
		diseaseImg.setAdapter(quickAdapter);
		diseaseImg.setHorizontalSpacing(5);
		diseaseImg.setVerticalSpacing(5);
		diseaseImg.setNumColumns(5);
		diseaseImg.setColumnWidth(this);

		// 获取当前时间
		clinicDate.setText(DateFormatUtils.getCurrentDate());

		// Sex and age are prefilled from the session user when one exists; otherwise they stay
		// empty and updateIll asks for them.
		if (HYUserSessionCacheBean.shareInstance().user != null) {
			patientSex.setText(HYUserSessionCacheBean.shareInstance().user.getGender());
			clinicAge.setText(String.valueOf(HYUserSessionCacheBean.shareInstance().user.getAge()));
		}
	}

	@OnClick({R.id.ll_clinic_date, R.id.ll_clinic_laboratory, R.id.ll_clinic_type, R.id.ll_patient_sex, R.id.ll_clinic_age, R.id.b_abb_medicine, R.id.photo_graph})
	private void viewClick(View v) {
		switch (v.getId()) {
			case R.id.ll_clinic_date:  //日期选择
				// Each tap inflates a fresh layout and re-injects timeDialog, so its fields point
				// at the views of the dialog now shown, which onClick later reads.
				View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
				ViewUtils.inject(timeDialog, view);
				timeDialog.cancel.setOnClickListener(this);
				timeDialog.ok.setOnClickListener(this);
				dialog = DialogUtil.getCustomDialog(this, view, R.style.MyDialog);
				dialog.show();
				break;

			case R.id.ll_clinic_laboratory:  //科室选择
				type = "laboratory";

				AlertDialog.Builder dep_dialog = new AlertDialog.Builder(mContext);

				// Session departments, or the resource defaults when the session list is empty.
				final String[] items = getDepartmentList();

				AlertDialog.Builder builder_laboratory = new AlertDialog.Builder(mContext);
				builder_laboratory.setTitle(R.string.department_choose);
				// departmentPos preselects the previous choice; the chosen index both fills the
				// text view and becomes the new preselection.
				builder_laboratory.setSingleChoiceItems(items, departmentPos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clinicLaboratory.setText(items[which]);
						departmentPos = which;
					}
				});
				dialog = builder_laboratory.create();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				break;
			case R.id.ll_clinic_type: //就诊类型
				type = "type";
				// type is set before the dialog opens so getDialogValue routes the choice here;
				// "首诊" is passed as the default option.
				dialog = DialogUtil.getRadioGroupDialog(this, "选择类型", R.drawable.ic_launcher,
						R.array.clinic_type, "首诊");
				DialogUtil.setDialogClickListener(this);
				dialog.show();
				break;
			case R.id.ll_patient_sex:  //性别选择
				type = "sex";
				dialog = DialogUtil.getRadioGroupDialog(this, "选择性别", R.drawable.ic_launcher,
						R.array.patient_sex, "男");
				DialogUtil.setDialogClickListener(this);
				dialog.show();
				break;
			case R.id.ll_clinic_age:  //年龄
				// Digits only and at most three characters, so 0 to 999 can be typed; updateIll's
				// isAgeFormat still decides whether the age is accepted.
				final EditText ageEdit = new EditText(mContext);
				ageEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				InputFilter[] filters = {new InputFilter.LengthFilter(3)};
				ageEdit.setFilters(filters);

				// The button labelled 确定 writes the typed text into the age field; the one
				// labelled 取消 only closes the dialog.
				new AlertDialog.Builder(this).setTitle("请输入年龄")
						.setIcon(android.R.drawable.ic_dialog_info).setView(ageEdit)
						.setPositiveButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clinicAge.setText(ageEdit.getText().toString());
								dialog.dismiss();
							}
						}).show();
				break;
			case R.id.b_abb_medicine: //添加开药
				// Each tap appends another empty drug row below the existing ones.
				addView();
				break;
		}
	}

	@Override
	public void getDialogValue(String str) {
		if ("laboratory".equals(type)) {
			clinicLaboratory.setText(str);
		} else if ("type".equals(type)) {
			clinicType.setText(str);
		} else if ("sex".equals(type)) {
			patientSex.setText(str);
		}
	}

	/**
	 * On success it broadcasts the refresh and opens the record list; on failure it only logs,
	 * leaving the form filled so the user can confirm again.
	 */
	private void setIllToServer(HYAddIllCacheBean addIllCacheBean) {
		HYSenderResultModel resultModel = HYDossierSender.senderAddIll(addIllCacheBean);
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override
			public void success(HYResponseModel responseModel) {
				sendAddDossierFolderBroadcast();
				LogUtils.d("responseModel = " + responseModel.isSuccess);
				intent = new Intent(AddDossierFolderActivity.this, DossierFolderActivity.class);
				startActivity(intent);
			}

			@Override
			public void failure(HYResponseModel responseModel) {
				LogUtils.e("Load ill detail is failed, error info = " + responseModel.errorInfo);
			}
		}, mContext);
	}

	/**
	 * Checks run in a fixed order (date, department, type, sex, age, illness, hospital, doctor,
	 * notes or picture, drug rows); the first failure shows a toast and returns null. Fields
	 * validated before that point are already written into the shared bean, and on success the
	 * same bean is returned.
	 */
	private HYAddIllCacheBean updateIll() {
		HYAddIllCacheBean validBean = null;
		if (StringUtils.isNotBlank(clinicDate.getText().toString().trim())) {
			addIllCacheBean.startDate = clinicDate.getText().toString().trim();
			addIllCacheBean.startTreatmentDate = clinicDate.getText().toString().trim();
			if (StringUtils.isNotBlank(clinicLaboratory.getText().toString().trim())) {
				addIllCacheBean.department = clinicLaboratory.getText().toString().trim();
				if (StringUtils.isNotBlank(clinicType.getText().toString().trim())) {
					addIllCacheBean.illType = clinicType.getText().toString().trim();
					if (StringUtils.isNotBlank(patientSex.getText().toString().trim())) {
						addIllCacheBean.sex = patientSex.getText().toString().trim();
						if (StringUtils.isAgeFormat(clinicAge.getText().toString().trim())) {
							// Integer.valueOf runs only once isAgeFormat has accepted the text.
							addIllCacheBean.age = Integer.valueOf(clinicAge.getText().toString().trim());
							if (StringUtils.isNotBlank(etDisease.getText().toString().trim())) {
								addIllCacheBean.illness = etDisease.getText().toString().trim();
								if (StringUtils.isNotBlank(etHospital.getText().toString().trim())) {
									addIllCacheBean.hospital = etHospital.getText().toString().trim();
									if (StringUtils.isNotBlank(etDoctor.getText().toString().trim())) {
										addIllCacheBean.doctor = etDoctor.getText().toString().trim();
										// Notes may be empty when at least one picture exists: one
										// picture plus the placeholder gives size 2, which passes;
										// the placeholder alone gives size 1.
										if (StringUtils.isNotBlank(etOtherInformation.getText().toString().trim()) || quickImgUrl.size() > 1) {
											addIllCacheBean.description = etOtherInformation.getText().toString().trim();
											if (getValue()) {//获取药名、量、价格
												// Cleared and refilled each time so repeated
												// confirms do not duplicate drug entries.
												addIllCacheBean.drugList.clear();
												if (cacheBeansList.size() > 0) {
													addIllCacheBean.drugList.addAll(cacheBeansList);
												}
												validBean = addIllCacheBean;
											}
										} else {
											Toast.makeText(mContext, "请输入您的化验报告、处单方及其他信息或者添加照片", Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(mContext, "请输入您的医生", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(mContext, "请输入您的医院", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(mContext, "请输入您生的病", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mContext, "年龄不合法", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, "请选择性别", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, "请选择就诊类型", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "请选择科室", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext, "请选择日期", Toast.LENGTH_SHORT).show();
		}
		return validBean;
	}


	/**
	 * Uploads the pictures first and sends the record only when the upload result code is
	 * SUCCESS; any other code stops without sending. With no pictures the record is sent at once.
	 */
	private void uploadImage(final HYAddIllCacheBean addIllCacheBean) {
		// A size above 1 means at least one real picture, since an empty grid holds only the
		// placeholder.
		if (quickImgUrl != null && quickImgUrl.size() > 1) {
			quickImgUrlCopy = new ArrayList<String>();
			// When full there is no placeholder, so every entry is copied; otherwise the last
			// entry is dropped. Example: three pictures plus the placeholder make four entries,
			// and three are uploaded.
			if (quickAdapter.getFullPicture()) {
				quickImgUrlCopy.addAll(quickImgUrl);
			} else {
				quickImgUrlCopy.addAll(quickImgUrl);
				quickImgUrlCopy.remove(quickImgUrlCopy.size() - 1);
			}
			ImgHttpUtils.setImageToServer(quickImgUrlCopy, mContext);
			// The record is sent from the callback only once the upload reports success, with the
			// returned string stored as imgUrl.
			ImgHttpUtils.setUpdateImageResultListener(new ImgHttpUtils.IUploadImageResult() {
				@Override
				public void uploadResult(int resultCode, String result) {
					if (resultCode == SUCCESS) {
						addIllCacheBean.imgUrl = result;
						LogUtils.d("addIllCacheBean.imgUrl : " + AddDossierFolderActivity.this.addIllCacheBean.imgUrl);
						setIllToServer(addIllCacheBean);
					}
				}
			});
		} else {
			setIllToServer(addIllCacheBean);
		}

	}

	/**
	 * Screens listening for this action can refresh their record lists.
	 */
	private void sendAddDossierFolderBroadcast() {
		Intent intentBroadcastFresh = new Intent();
		intentBroadcastFresh.setAction("action.add.dossier.folder");
		sendBroadcast(intentBroadcastFresh);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ib_back:
					finish();
					break;
				case R.id.bt_ab_confirm:
					// updateIll has already shown a toast when it returns null, so nothing more is
					// done here.
					HYAddIllCacheBean bean = updateIll(); //门诊资料信息
					if (bean != null) {
						uploadImage(bean);
					}
					break;
			}
		}
	};

	/**
	 * 图片九宫格绑定监听器
	 * 单击加号弹出选图菜单，单击图片显示大图
	 *
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@OnItemClick(R.id.gv_disease_img)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Marks the pick menu as opened from the grid so its camera and album buttons use the
		// grid's request codes.
		fromPictureGrid = true;
		if (!(quickImgUrl == null || quickImgUrl.size() == 0)) {
			// 内部点击事件，可添加图片或者浏览图片
			if (quickAdapter.getFullPicture() == false) { // 没有满9图时
				// With no pictures, only the placeholder exists, at position 0; otherwise the
				// placeholder is the last position. Both cases open the add menu (MENU), and
				// any other position previews that picture (VIEW).
				if (quickImgUrl.size() == 1
						|| position == quickImgUrl.size() - 1) { // 没有图片或点击加号按钮
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard so the bottom menu is not covered.
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					// 添加mPickMenu item
					setPickAlumbItems(PickPhotoMenu.MENU);
					// 显示menu
					pickMenu.showAtLocation((View) findViewById(R.id.ll_main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				} else {
					// 显示大图
					viewPicturePos = position;
					setPickAlumbItems(PickPhotoMenu.VIEW);
					pickMenu.setImageView(quickImgUrl.get(position));
					pickMenu.showAtLocation((View) findViewById(R.id.ll_main_layout), Gravity.CENTER, 0, 0);
				}
			} else {
				// 显示大图
				viewPicturePos = position;
				setPickAlumbItems(PickPhotoMenu.VIEW);
				pickMenu.setImageView(quickImgUrl.get(position));
				pickMenu.showAtLocation((View) findViewById(R.id.ll_main_layout), Gravity.CENTER, 0, 0);
			}
		}
	}

	/**
	 * 选图与拍照返回值
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, leaving quickImgUrl unchanged.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
				case PICK_CODE: // 获取图片列表返回本地图集
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							ArrayList<String> selectedPath = bundle.getStringArrayList("selected_path");
							if (selectedPath != null) {
								// 给imageUrl赋值
								quickImgUrl.remove(quickImgUrl.size() - 1);
								for (String selPath : selectedPath) { // 添加从图库返回的图片路径
									quickImgUrl.add(selPath);
								}

								if (quickImgUrl.size() < 9) {
									quickImgUrl.add(String.valueOf(R.drawable.add_picture));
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
				case TAKE_PHOTO_CODE: // 拍照
					String cameraPath = Environment
							.getExternalStorageDirectory()
							+ "/"
							+ QUESTION_TEMP_IMAGE;
					if (cameraPath != null) {
						// Rebuilds the list without its last entry, appends the new photo path and
						// re-adds the placeholder while under nine. Example: eight pictures plus
						// placeholder (9) become eight plus the photo (9), so the grid is marked
						// full and the maximum message shows.
						ArrayList<String> image = new ArrayList<String>();
						image.addAll(quickImgUrl);
						quickImgUrl.clear();
						for (int i = 0; i < image.size() - 1; i++) {
							quickImgUrl.add(image.get(i));
						}

						quickImgUrl.add(QUESTION_TEMP_IMAGE);

						if (quickImgUrl.size() < 9) {
							quickImgUrl.add(String.valueOf(R.drawable.add_picture));
							if (quickAdapter != null) {
								quickAdapter.setFullPicture(false);
							}
						} else {
							if (quickAdapter != null) {
								quickAdapter.setFullPicture(true);
								Toast.makeText(mContext, getString(R.string.max_num), Toast.LENGTH_LONG).show();
							}
						}

						if (quickAdapter != null) {
							quickAdapter.notifyDataSetChanged();
						}

					}
					break;
				// Resolves the picked content URI to a file path through the DATA column for the
				// single image view; the cursor is closed whether or not a row was found.
				case REQUEST_CODE_PICK_IMAGE:
					if (data != null) {
						Uri uri = data.getData();
						BitmapUtils utils = new BitmapUtils(mContext);
						Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							utils.display(photoGraph, cursor.getString(0));
						}
						if (cursor != null) {
							cursor.close();
						}
					}
					break;
				// Shows the photo just written to QUESTION_TEMP_IMAGE in the single image view.
				case REQUEST_CODE_CAMERA_IMAGE:
					String cameraPhotoPath = Environment
							.getExternalStorageDirectory()
							+ "/"
							+ QUESTION_TEMP_IMAGE;
					if (cameraPhotoPath != null) {
						LogUtils.d("QUESTION_TEMP_IMAGE  " + QUESTION_TEMP_IMAGE);

						BitmapUtils camera_utils = new BitmapUtils(mContext);
						camera_utils.display(photoGraph, QUESTION_TEMP_IMAGE);
					}
					break;
			}
		}
	}


	/**
	 * 设置PickMenu样式和监听事件
	 */
	private void setPickAlumbItems(int style) {
		// The menu is created once and reused; its style and click listener are replaced on each
		// call.
		if (pickMenu == null) {
			pickMenu = new PickPhotoMenu(this);
			pickMenu.getBitmapUtils(getApplicationContext());
		}
		// MENU is the add menu and VIEW the picture preview, as onItemClick uses them.
		pickMenu.setDisplayStyle(style);
		pickMenu.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				switch (v.getId()) {

					case R.id.iv_delete_pic:
						// Removes the previewed picture. If the grid was full it had no
						// placeholder, so one is appended to keep it last; example: nine pictures,
						// delete one, leaving eight plus the placeholder.
						quickImgUrl.remove(viewPicturePos);
						if (quickAdapter.getFullPicture() == true) { // 确保最后一项为添加图标
							quickImgUrl.add(String.valueOf(R.drawable.add_picture));
						}
						quickAdapter.setFullPicture(false);
						quickAdapter.notifyDataSetChanged();
						break;
					case R.id.bt_take_photo:  //拍照
						takePicture();
						break;
					case R.id.bt_pick_photo:  //相册选取
						if (fromPictureGrid) { // 弹出自定义图集
							intent = new Intent(mContext, PickPictureActivity.class);
							// Passes quickImgUrl.size(), which counts the placeholder when
							// present.
							intent.putExtra("selected_pic", quickImgUrl.size());
							startActivityForResult(intent, PICK_CODE);
						} else {  // android system alumb
							Intent in = new Intent(Intent.ACTION_PICK);
							in.setType("image/*");
							startActivityForResult(in, REQUEST_CODE_PICK_IMAGE);
						}
						break;
					default:
						break;
				}
				// Whatever button was pressed, the menu closes afterwards.
				if (pickMenu != null && pickMenu.isShowing()) {
					pickMenu.dismiss();
				}
			}
		});
	}

	/**
	 * 开启摄像机
	 */
	private void takePicture() {
		// The camera is started only while external storage is mounted; otherwise a toast explains
		// why.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  // 判断内存卡是否可用
			File f = new File(Environment.getExternalStorageDirectory().getAbsoluteFile()
					+ "/J1/Picture/");

			if (!f.exists()) {
				f.mkdirs();
			}

			// A millisecond timestamp names each photo, so successive shots in the J1/Picture
			// folder get distinct files.
			QUESTION_TEMP_IMAGE = f.getAbsolutePath() + "/"
					+ System.currentTimeMillis() + ".jpeg";// 照片的命名，
			// 目录-时间命令所拍出来的照片的哟
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// Both branches write to the same file and differ only in the request code, which
			// decides whether the result joins the grid or the single image view.
			if (fromPictureGrid) {
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(QUESTION_TEMP_IMAGE)));
				startActivityForResult(intent, TAKE_PHOTO_CODE);  //拍照状态码2
			} else {
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(QUESTION_TEMP_IMAGE)));
				startActivityForResult(intent, REQUEST_CODE_CAMERA_IMAGE);  //拍照状态码4
			}

		} else {
			Toast.makeText(mContext, "您还没有安装SD卡无法进行图片上传功能，请确保已经插入SD卡", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * 日期选择对话框
	 */
	public class TimeDialog {
		@ViewInject(R.id.dp_time)
		private DatePicker time;
		@ViewInject(R.id.dialog_button_cancel)
		private Button cancel;
		@ViewInject(R.id.dialog_button_ok)
		private Button ok;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_button_cancel:
				Toast.makeText(AddDossierFolderActivity.this, "你点击了取消按钮", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				break;
			case R.id.dialog_button_ok:
				// DatePicker months count from zero, so 1 is added: March gives getMonth() 2 and
				// becomes 3 before the date is joined as year-month-day.
				String month = DateFormatUtils.isDouble(timeDialog.time.getMonth() + 1);
				String day = DateFormatUtils.isDouble(timeDialog.time.getDayOfMonth());
				clinicDate.setText(timeDialog.time.getYear() + "-" + month + "-" + day);
				dialog.dismiss();
				break;
		}
	}

	/**
	 * 添加Item
	 */
	public void addView() {
		// The holder is bound to the new row's views and added to layouts in the same order the
		// row is added to the screen.
		Holder holder = new Holder();
		LinearLayout drugItem = (LinearLayout) getLayoutInflater().inflate(R.layout.drug_item, null);
		ViewUtils.inject(holder, drugItem);
		layouts.add(holder);
		linearLayout.addView(drugItem);
	}

	/**
	 * Rows with all three fields blank are skipped; a row with any field filled must have name,
	 * price and dosage, checked in that order. The first gap shows a toast, focuses that field and
	 * returns false, leaving cacheBeansList partly filled; with no filled rows it returns true and
	 * an empty list.
	 */
	public boolean getValue() {
		boolean complete = false;
		cacheBeansList.clear();
		for (Holder holder : layouts) {
			if (StringUtils.isNotBlank(holder.medicineName.getText().toString().trim())
					|| StringUtils.isNotBlank(holder.medicinePrice.getText().toString().trim())
					|| StringUtils.isNotBlank(holder.medicineDosage.getText().toString().trim())) {
				HYDrugCacheBean cacheBean = new HYDrugCacheBean();
				if (StringUtils.isNotBlank(holder.medicineName.getText().toString().trim())) {
					cacheBean.drugName = holder.medicineName.getText().toString().trim();
					if (StringUtils.isNotBlank(holder.medicinePrice.getText().toString().trim())) {
						cacheBean.drugPrice = holder.medicinePrice.getText().toString().trim();
						if (StringUtils.isNotBlank(holder.medicineDosage.getText().toString().trim())) {
							cacheBean.drugAmount = holder.medicineDosage.getText().toString().trim();
						} else {
							Toast.makeText(mContext, "请输入药品数量", Toast.LENGTH_SHORT).show();
							holder.medicineDosage.requestFocus();
							return complete;
						}
					} else {
						Toast.makeText(mContext, "请输入药品价格", Toast.LENGTH_SHORT).show();
						holder.medicinePrice.requestFocus();
						return complete;
					}
				} else {
					Toast.makeText(mContext, "请输入药品名称", Toast.LENGTH_SHORT).show();
					holder.medicineName.requestFocus();
					return complete;
				}
				cacheBeansList.add(cacheBean);
			}
		}
		complete = true;
		return complete;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target path so a recreated screen can still read the photo.
		outState.putString("QUESTION_TEMP_IMAGE", QUESTION_TEMP_IMAGE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes whichever dialog was last opened if it is still showing when the screen is
		// destroyed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}


	/**
	 * Views of one drug row, bound by addView.
	 */
	public class Holder {
		@ViewInject(R.id.ed_medicine_name)
		private EditText medicineName;
		@ViewInject(R.id.et_medicine_price)
		private EditText medicinePrice;
		@ViewInject(R.id.et_medicine_dosage)
		private EditText medicineDosage;
	}

	/**
	 * 动态添加 科室Item
	 */
	private String[] getDepartmentList() {
		// Sized from the session department list; when that list is empty the array is replaced by
		// the default departments from resources.
		String[] items = new String[HYUserSessionCacheBean.shareInstance().departmentList.size()];
		if (HYUserSessionCacheBean.shareInstance().departmentList.size() > 0) {
			for (int i = 0; i < HYUserSessionCacheBean.shareInstance().departmentList.size(); i++) {
				items[i] = HYUserSessionCacheBean.shareInstance().departmentList.get(i).getName();
			}
		} else {// 使用资源文件中的默认科室列表
			items = mContext.getResources().getStringArray(R.array.department_array);
		}
		return items;
	}
}
