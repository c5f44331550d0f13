/*
 * Runs a form that adds a new treatment course to an existing illness record, which is passed in
 * through the "illId" and "singleIll" extras. The user fills department, visit type, visit date,
 * hospital, doctor, notes, grid photos and any number of drug rows. On confirm, updateIll and
 * getValue validate the fields and write them into one shared addIllCacheBean. uploadImage then
 * uploads the grid photos if there are any, and setIllToServer sends the record, broadcasts a
 * refresh and closes the screen. Shared flags choose where results land: pickingDepartment routes
 * dialog values, and fromPictureGrid routes camera and picker results.
 */
package com.j1.healthcare.patient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.DateFormatUtils;
import com.j1.healthcare.patient.utils.DialogUtil;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.j1.healthcare.patient.view.PickPhotoMenu;
import com.j1.pb.model.HYDossier;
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
 * Acts as the click listener for the date dialog's two buttons and receives radio dialog choices
 * through getDialogValue.
 */
public class AddNewCourseActivity extends BaseActivity implements OnClickListener, DialogUtil.DialogClickListener {

    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    
    @ViewInject(R.id.gv_disease_img)
    private NoScrollGridView diseaseImg;
    
    @ViewInject(R.id.photo_graph)
    private ImageView photoGraph;
    
    @ViewInject(R.id.ll_clinic_laboratory)
    private LinearLayout llClinicLaboratory;
    
    @ViewInject(R.id.tv_clinic_laboratory)
    private TextView clinicLaboratory;
    
    @ViewInject(R.id.et_hospital)
    private EditText etHospital;
    
    @ViewInject(R.id.et_doctor)
    private EditText etDoctor;
    
    @ViewInject(R.id.ll_clinic_type)
    private LinearLayout llClinicType;
    
    @ViewInject(R.id.tv_clinic_type)
    private TextView clinicType;
    
    @ViewInject(R.id.ll_layout)
    private LinearLayout linearLayout;
    
    @ViewInject(R.id.ll_clinic_date)
    private LinearLayout llClinicDate;
    
    @ViewInject(R.id.tv_clinic_date)
    private TextView clinicDate;
    
    @ViewInject(R.id.et_other_information)
    private EditText etOtherInformation;
    
    @ViewInject(R.id.et_medicine_price)
    private EditText etMedicinePrice;
    
    @ViewInject(R.id.et_medicine_dosage)
    private EditText etMedicineDosage;
    
    /**
     * Set to this activity in setValue, and used wherever a Context is needed, including inside
     * the anonymous listeners.
     */
    private Context mContext;
    
    /**
     * Shows a single gallery image in photoGraph. It is set to RGB_565, and its cache is cleared
     * each time the screen is created.
     */
    private BitmapUtils bitmapUtils;
    
    /**
     * Reused for the launches of both the in-app picker and the camera.
     */
    private Intent intent;
    
    /**
     * Codes 1 and 2 add their result to the photo grid, while codes 3 and 4 only show one image in
     * photoGraph; fromPictureGrid decides which pair is used.
     */
    private final int PICK_CODE = 1;
    private final int TAKE_PHOTO_CODE = 2;
    private final int REQUEST_CODE_PICK_IMAGE = 3;
    private final int REQUEST_CODE_CAMERA_IMAGE = 4;
    
    /**
     * 选择拍照片或者相册dialog
     */
    private PickPhotoMenu pickMenu;
    
    /**
     * Holds whichever dialog was opened last (type, department or date), so that onClick and
     * dismissDialog close that one.
     */
    private Dialog dialog;
    
    /**
     * Backs the photo grid. It holds photo paths and, while there are fewer than 9 entries, a
     * trailing placeholder string holding the add_picture resource id. With two photos it is [p1,
     * p2, placeholder], size 3.
     */
    private ArrayList<String> quickImgUrl;
    
    /**
     * The photo paths without the placeholder, rebuilt on each upload.
     */
    private ArrayList<String> quickImgUrlCopy;
    
    private QuickQuestionAdapter quickAdapter;
    
    /**
     * Absolute path of the file the camera is told to write; takePicture sets it and
     * onSaveInstanceState keeps it.
     */
    private String QUESTION_TEMP_IMAGE;
    
    /**
     * The illness being extended, read from the intent. Its start date is copied into the bean and
     * is the lower bound for the visit date, so updateIll and the date OK button both need it to
     * be non-null.
     */
    private HYDossier.SingleIll singleIll;
    
    /**
     * Tells getDialogValue whether a radio dialog result goes to the department field (true) or
     * the type field (false).
     */
    private boolean pickingDepartment = true;
    
    /**
     * False until onItemClick first runs; only that method sets it.
     */
    private boolean fromPictureGrid;
    
    /**
     * Index of the picture opened in view mode, and the entry the delete button removes.
     */
    private int viewPicturePos = 0;
    
    /**
     * Cleared and rebuilt by getValue on each confirm, then copied into the bean's drug list.
     */
    private List<HYDrugCacheBean> cacheBeansList;
    
    /**
     * One Holder per drug row, in the order addView created them.
     */
    private List<Holder> layouts;
    
    private TimeDialog timeDialog;
    
    /**
     * Stays -1 when the screen is opened without extras.
     */
    private int illId = -1;
    
    /**
     * A single bean reused across confirms: updateIll overwrites its fields on each try and the
     * upload callback adds imgUrl.
     */
    private HYAddIllCacheBean addIllCacheBean ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the camera's file, when the system recreated this screen while the camera was in front
        if (savedInstanceState != null) {
            QUESTION_TEMP_IMAGE = savedInstanceState.getString("QUESTION_TEMP_IMAGE");
        }
        setContentView(R.layout.activity_new_dossier);
        // Must come after setContentView, because injection looks up the annotated views in the
        // inflated layout; setValue then relies on those views.
        ViewUtils.inject(this);
        setValue();
        // Starts the form with one empty drug row; getValue skips rows left fully blank.
        addView();
    }
    
    private void setValue() {
        mContext = this;
        titleBar.setTitle("添加新病程");
        titleBar.setConfirmText("发布");
        titleBar.setOnClickListener(clickListener);
        timeDialog = new TimeDialog();
        this.layouts = new ArrayList<Holder>();
        this.quickImgUrl = new ArrayList<String>();
        this.quickImgUrlCopy = new ArrayList<String>();
        this.cacheBeansList = new ArrayList<HYDrugCacheBean>();
        // The grid opens with only the add tile, which is a placeholder entry rather than a photo.
        quickImgUrl.add(String.valueOf(R.drawable.add_picture));
        quickAdapter = new QuickQuestionAdapter(this, quickImgUrl);
        quickAdapter.getBitmapUtils(getApplicationContext());
        diseaseImg.setAdapter(quickAdapter);
        diseaseImg.setHorizontalSpacing(5);
        diseaseImg.setVerticalSpacing(5);
        diseaseImg.setNumColumns(5);
        diseaseImg.setColumnWidth(this);
        // Defaults the visit date to today; the date dialog can only replace it with a date
        // accepted by timeDifference.
        clinicDate.setText(DateFormatUtils.getCurrentDate());
        addIllCacheBean = new HYAddIllCacheBean();
        bitmapUtils = new BitmapUtils(mContext);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.clearCache();
        // Any extras bundle is taken to hold "singleIll", since its getters are called without a
        // null check; hospital, doctor and department are prefilled from it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            illId = bundle.getInt("illId");
            singleIll = (HYDossier.SingleIll) bundle.getSerializable("singleIll");
            clinicLaboratory.setText(singleIll.getDepartment());
            etHospital.setText(singleIll.getHospital());
            etDoctor.setText(singleIll.getDoctor());
        }
    }
    
    
    @OnClick ({2131361811, 2131361813, 2131361815, 2131361827, 2131362223})
    private void viewClick(View v) {
        // Each case opens the dialog or action for one form row; the result is written back
        // through getDialogValue, the department list listener or onClick.
        switch (v.getId()) {
            case R.id.ll_clinic_type:
                pickingDepartment = false;
                // Preselects 首诊. The chosen value comes back through getDialogValue, with
                // pickingDepartment set to false so it lands in the type field.
                dialog = DialogUtil.getRadioGroupDialog(this, "选择类型", R.drawable.ic_launcher, R.array.clinic_type, "首诊");
                DialogUtil.setDialogClickListener(this);
                dialog.show();
                break;
                
            case R.id.ll_clinic_laboratory:
                pickingDepartment = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // Taken from the session when it has departments, otherwise from the bundled
                // resource array.
                final String[] items = getDepartmentList();
                
                AlertDialog.Builder styleBuilder = new AlertDialog.Builder(mContext);
                styleBuilder.setTitle(R.string.department_choose);
                // departmentPos preselects the last choice, which is the first entry until one is
                // made. Picking an item writes it straight to the field and remembers its index,
                // so getDialogValue is not involved here.
                styleBuilder.setSingleChoiceItems(items, departmentPos, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clinicLaboratory.setText(items[which]);
                        departmentPos = which;
                    }
                });
                
                dialog = styleBuilder.create();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                
                break;
                
            case R.id.ll_clinic_date:
                // A fresh dialog layout is inflated on each open, and the single TimeDialog is
                // re-injected so that its fields point at the new views; both buttons report to
                // this activity's onClick.
                View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
                ViewUtils.inject(timeDialog, view);
                timeDialog.cancel.setOnClickListener(this);
                timeDialog.ok.setOnClickListener(this);
                dialog = DialogUtil.getCustomDialog(this, view, R.style.MyDialog);
                dialog.show();
                break;
                
            case R.id.b_abb_medicine:
                // Appends another blank drug row under the existing ones.
                addView();
                break;
        }
    }
    
    @Override
    public void getDialogValue(String value) {
        if (pickingDepartment) {
            clinicLaboratory.setText(value);
        }else {
            clinicType.setText(value);
        }
    }
    
    private void setIllToServer(HYAddIllCacheBean cacheBean) {
        // Builds the request from the bean, then sends it; the outcome arrives later in one of the
        // two callback methods.
        HYSenderResultModel resultModel = HYDossierSender.senderAddIll(cacheBean);
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            
            // On success, listeners of "action.add.new.course" are told to refresh, and the form
            // closes onto the detail screen that opened it, which is one of them. Failure only logs,
            // and the user stays on the form.
            @Override
            public void success(HYResponseModel responseModel) {
                sendAddNewCourseBroadcast();
                LogUtils.d("responseModel = " + responseModel.isSuccess);
                finish();
            }
            
            @Override
            public void failure(HYResponseModel responseModel) {
            	LogUtils.d("Load ill detail is failed, error info = " + responseModel.errorInfo);
            }
        }, mContext);
    }
    
    
    /**
     * 校验输入并填充新病程数据，校验失败返回 null
     */
    private HYAddIllCacheBean updateIll() {
        // Fields are checked in a fixed order: date, department, type, hospital, doctor, then
        // notes-or-photo. The first blank one shows its toast and returns null, so later fields
        // are neither checked nor written.
        addIllCacheBean.illId = illId;
        addIllCacheBean.startDate = singleIll.getStartDate();
        if (StringUtils.isNotBlank(clinicDate.getText().toString().trim())) {
            addIllCacheBean.startTreatmentDate = clinicDate.getText().toString().trim();
        }else {
            Toast.makeText(mContext, "请选择日期", Toast.LENGTH_SHORT).show();
            return null;
        }
        
        if (StringUtils.isNotBlank(clinicLaboratory.getText().toString().trim())) {
            addIllCacheBean.department = clinicLaboratory.getText().toString().trim();
        }else {
            Toast.makeText(mContext, "请选择科室", Toast.LENGTH_SHORT).show();
            return null;
        }
        
        if (StringUtils.isNotBlank(clinicType.getText().toString().trim())) {
            addIllCacheBean.illType = clinicType.getText().toString().trim();
        }else {
            Toast.makeText(mContext, "请选择就诊类型", Toast.LENGTH_SHORT).show();
            return null;
        }
        
        if (StringUtils.isNotBlank(etHospital.getText().toString().trim())) {
            addIllCacheBean.hospital = etHospital.getText().toString().trim();
        }else {
            Toast.makeText(mContext, "请输入您的医院", Toast.LENGTH_SHORT).show();
            return null;
        }
        
        if (StringUtils.isNotBlank(etDoctor.getText().toString().trim())) {
            addIllCacheBean.doctor = etDoctor.getText().toString().trim();
        }else {
            Toast.makeText(mContext, "请输入您的医生", Toast.LENGTH_SHORT).show();
            return null;
        }

        // A size above 1 means at least one real photo, because the placeholder counts as one
        // entry. [placeholder] alone needs notes; [p1, placeholder] passes with empty notes, and
        // the description is then stored as an empty string.
        if (StringUtils.isNotBlank(etOtherInformation.getText().toString().trim()) || quickImgUrl.size() > 1) {
            addIllCacheBean.description = etOtherInformation.getText().toString().trim();
        } else {
            Toast.makeText(mContext, "请输入您的化验报告、处单方及其他信息或者添加照片", Toast.LENGTH_SHORT).show();
            return null;
        }
        
        // Drug rows are checked last. The drug list is cleared before refilling, so repeated
        // confirm taps do not pile up duplicate drugs.
        if (getValue()) {
            addIllCacheBean.drugList.clear();
            if (cacheBeansList.size() > 0) {
                addIllCacheBean.drugList.addAll(cacheBeansList);
            }
            return addIllCacheBean;
        } else {
            return null;
        }
    }
    
    private void uploadImage(final HYAddIllCacheBean cacheBean) {
        // More than one entry means at least one photo to upload; otherwise the record is sent
        // straight away.
        if (quickImgUrl != null && quickImgUrl.size() > 1) {
            quickImgUrlCopy = new ArrayList<String>();
            // A full grid has no placeholder, so it is copied whole. Otherwise the last entry, the
            // placeholder, is dropped: [a, b, placeholder] becomes [a, b].
            if (quickAdapter.getFullPicture()) {
            	quickImgUrlCopy.addAll(quickImgUrl);
            } else {
            	quickImgUrlCopy.addAll(quickImgUrl);
            	quickImgUrlCopy.remove(quickImgUrlCopy.size() - 1);
            }
            
            ImgHttpUtils.setImageToServer(quickImgUrlCopy, mContext);
            ImgHttpUtils.setUpdateImageResultListener(new ImgHttpUtils.IUploadImageResult() {
                
                @Override
                public void uploadResult(int resultCode, String result) {
                    // Only SUCCESS continues to save the record, with the returned image
                    // URLs attached. Any other code leaves the form as it is.
                    if (resultCode == SUCCESS) {
                        // cacheBean is the same object as addIllCacheBean, because updateIll
                        // returns that field, so the URLs set here go out with the record.
                        addIllCacheBean.imgUrl = result;
                        LogUtils.d("addIllCacheBean.imgUrl : " + addIllCacheBean.imgUrl);
                        setIllToServer(cacheBean);
                    }
                }
            });
        } else {
            setIllToServer(cacheBean);
        }
    }
    
    private void sendAddNewCourseBroadcast() {
        // Implicit broadcast with only an action and no extras; receivers just learn that a course
        // was added.
        Intent intentBroadcastFresh = new Intent();
        intentBroadcastFresh.setAction("action.add.new.course");
        sendBroadcast(intentBroadcastFresh);
    }
    
    /**
     * gridview 的选中事件
     */
    @OnItemClick(R.id.gv_disease_img)
    private void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        // From now on, camera and picker results are routed into the grid instead of photoGraph.
        fromPictureGrid = true;
        if (quickImgUrl == null || quickImgUrl.size() == 0) {
            return;
        }
        // Treats the tap as the add tile when the grid is not full and either only the placeholder
        // exists or the last cell was tapped. With [a, placeholder], position 1 opens the menu and
        // position 0 views a.
        if (!quickAdapter.getFullPicture() && (quickImgUrl.size() == 1 || position == quickImgUrl.size() - 1)) {
            // Hides the keyboard before the bottom menu is shown over the form.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            setPickAlumbItems(PickPhotoMenu.MENU);
            pickMenu.showAtLocation((View) findViewById(R.id.ll_main_layout),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            // View mode shows the tapped image centred, with a delete button that removes entry
            // viewPicturePos.
            viewPicturePos = position;
            setPickAlumbItems(PickPhotoMenu.VIEW);
            pickMenu.setImageView(quickImgUrl.get(position));
            pickMenu.showAtLocation((View) findViewById(R.id.ll_main_layout),
                    Gravity.CENTER, 0, 0);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, which leaves the grid and photoGraph unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_CODE:
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            ArrayList<String> selectedPath = bundle
                                    .getStringArrayList("selected_path");
                            if (selectedPath != null) {
                                // Drops the trailing placeholder before appending the picks. This
                                // is reachable only from the add tile, which exists only while the
                                // grid is not full.
                                quickImgUrl.remove(quickImgUrl.size() - 1);
                                for (String selPath : selectedPath) {
                                    quickImgUrl.add(selPath);
                                }
                                // Re-adds the add tile below 9 entries. Three photos plus
                                // placeholder with four picks gives 7 photos, then the
                                // placeholder, size 8. Reaching 9 marks the grid full and adds no
                                // tile.
                                if (quickImgUrl.size() < 9) {
                                    quickImgUrl.add(String
                                            .valueOf(R.drawable.add_picture));
                                    if (quickAdapter != null)
                                        quickAdapter.setFullPicture(false);
                                } else {
                                    if (quickAdapter != null)
                                        quickAdapter.setFullPicture(true);
                                }
                                if (quickAdapter != null)
                                    quickAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case TAKE_PHOTO_CODE:
                    String filePath = Environment.getExternalStorageDirectory()
                            + "/" + QUESTION_TEMP_IMAGE;
                    if (filePath != null) {
                        // Rebuilds the list without its last entry (the placeholder) and appends
                        // the camera file's absolute path.
                        ArrayList<String> original = new ArrayList<String>();
                        original.addAll(quickImgUrl);
                        quickImgUrl.clear();
                        for (int i = 0; i < original.size() - 1; i++) {
                            quickImgUrl.add(original.get(i));
                        }
                        quickImgUrl.add(QUESTION_TEMP_IMAGE);
                        // Eight photos plus a new shot reach 9, so the grid is marked full, no
                        // tile is added and a max-count toast appears.
                        if (quickImgUrl.size() < 9) {
                            quickImgUrl.add(String
                                    .valueOf(R.drawable.add_picture));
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
                case REQUEST_CODE_PICK_IMAGE:
                    if (data != null) {
                        // The system picker returns a content URI; its file path is read from the
                        // images table's DATA column.
                        final Uri uri = data.getData();
                        
                        final Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                        
                        // The image path is read from the path column of the first row of the
                        // returned content URI.
                        if (cursor != null && cursor.moveToFirst()) {
                            bitmapUtils.display(photoGraph, cursor.getString(0),
                                    BitmapHelper.setBitmapDisplayConfig(mContext.getResources().getDrawable(R.drawable.default_picture),
                                            mContext.getResources().getDrawable(R.drawable.fail_picture)));
                        }
                        if (cursor != null) {
                            // The cursor is closed whether or not a row was found.
                            cursor.close();
                        }
                    }
                    break;
                case REQUEST_CODE_CAMERA_IMAGE:
                    filePath = Environment.getExternalStorageDirectory() + "/" + QUESTION_TEMP_IMAGE;
                    
                    if (filePath == null) {
                        break;
                    } else {
                    	LogUtils.d("QUESTION_TEMP_IMAGE  " + QUESTION_TEMP_IMAGE);
                        // Shows the file the camera wrote to QUESTION_TEMP_IMAGE in photoGraph,
                        // using a new loader each time.
                        BitmapUtils camera_utils = new BitmapUtils(mContext);
                        camera_utils.display(photoGraph, QUESTION_TEMP_IMAGE);
                    }
                    break;
            }
            
        }
    }
    
    /**
     * 拍照片或者相册弹窗设置
     * 
     */
    private void setPickAlumbItems(int style) {
        // The menu is created once and reused, while its style is switched on every call between
        // the add menu and the view-with-delete layout.
        if (pickMenu == null) {
            pickMenu = new PickPhotoMenu(this);
            pickMenu.getBitmapUtils(getApplicationContext());
        }
        pickMenu.setDisplayStyle(style);
        // The listener is replaced on each call; it is the same logic each time, reading the
        // current fields.
        pickMenu.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_delete_pic:
                        // Deleting from a full grid frees a slot, so the add tile comes back. Nine
                        // photos become eight photos plus the placeholder, and the grid can then
                        // never be full right after a delete.
                        quickImgUrl.remove(viewPicturePos);
                        if (quickAdapter.getFullPicture()) {
                            quickImgUrl.add(String.valueOf(R.drawable.add_picture));
                        }
                        quickAdapter.setFullPicture(false);
                        quickAdapter.notifyDataSetChanged();
                        break;
                    case R.id.bt_take_photo:
                        takePicture();
                        break;
                    case R.id.bt_pick_photo:
                        // From the grid, the in-app picker is told the current list size,
                        // placeholder included. Otherwise the system picker returns a single image
                        // for photoGraph.
                        if (fromPictureGrid) {
                            
                            intent = new Intent(mContext,
                                    PickPictureActivity.class);
                            intent.putExtra("selected_pic",
                                    quickImgUrl.size());
                            startActivityForResult(intent, PICK_CODE);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent,REQUEST_CODE_PICK_IMAGE);
                        }
                        break;
                }
                // The menu closes after any button press, including delete.
                if (pickMenu != null && pickMenu.isShowing()) {
                    pickMenu.dismiss();
                }
            }
        });
    }
    
    private void takePicture() {
        // The camera needs mounted external storage, because its output file is created there.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStorageDirectory()
                    .getAbsoluteFile() + "/J1/Picture/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            // The current time in milliseconds gives each shot its own file name under J1/Picture.
            QUESTION_TEMP_IMAGE = dir.getAbsolutePath() + "/"
                    + System.currentTimeMillis() + ".jpeg";
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (fromPictureGrid) {
            	
                // EXTRA_OUTPUT makes the camera write the full image to this file, so the result
                // handlers read QUESTION_TEMP_IMAGE instead of the returned Intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(QUESTION_TEMP_IMAGE)));
                startActivityForResult(intent, TAKE_PHOTO_CODE);
            }else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(QUESTION_TEMP_IMAGE)));
                startActivityForResult(intent, REQUEST_CODE_CAMERA_IMAGE);
            }
            
        } else {
            Toast.makeText(mContext, "您还没有安装SD卡无法进行图片上传功能，请确保已经插入SD卡", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Listener for the action bar: back closes without saving; confirm sends only when updateIll
     * returns a bean.
     */
    private OnClickListener clickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_back:
                    finish();
                    break;
                    
                case R.id.bt_ab_confirm:
                    HYAddIllCacheBean cacheBean = updateIll();
                    if (cacheBean != null) {
                        uploadImage(cacheBean);
                    }
                    break;
            }
        }
    };
    
    
    @Override
    public void onClick(View v) {
        // Handles the buttons of the date dialog opened in viewClick; both close the dialog.
        switch (v.getId()) {
            case R.id.dialog_button_cancel:
                Toast.makeText(this, "你点击了取消按钮", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                break;
                
            case R.id.dialog_button_ok:
                // DatePicker months start at 0, hence the +1. There is no zero padding, so month
                // index 2 and day 5 give "...-3-5".
                String endTime = timeDialog.time.getYear() + "-" + (timeDialog.time.getMonth()+1 )+ "-" 
                                    + timeDialog.time.getDayOfMonth();
                // The picked date is kept only when timeDifference from the illness start date is
                // positive; otherwise a toast appears and the previous date stays.
                if (DateFormatUtils.timeDifference(singleIll.getStartDate(), endTime) > 0) {
                    clinicDate.setText(endTime);
                }else {
                    Toast.makeText(mContext, "您选择的时间有误，比就诊时间早了", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
    
    /**
     * References to one drug row's three inputs, filled by ViewUtils.inject in addView and read by
     * getValue.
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
     * Views of the date dialog, re-injected each time it opens so these fields match the dialog on
     * screen.
     */
    public class TimeDialog {
        
        @ViewInject(R.id.dp_time)
        private DatePicker time;
        
        @ViewInject(R.id.dialog_button_cancel)
        private Button cancel;
        
        @ViewInject(R.id.dialog_button_ok)
        private Button ok;
    }
    
    public void addView() {
        Holder holder = new Holder();
        // Inflated with no parent and added to linearLayout below the earlier rows; rows are only
        // ever added, never removed.
        LinearLayout drugItem = (LinearLayout) getLayoutInflater().inflate(R.layout.drug_item, null);
        ViewUtils.inject(holder, drugItem);
        layouts.add(holder);
        linearLayout.addView(drugItem);
    }
    
    /**
     * Index of the last chosen department, used to preselect it when the list opens again.
     */
    private int departmentPos = 0;
    
    public boolean getValue() {
        // Rows with all three inputs blank are skipped. A partly filled row needs all three: the
        // first missing one gets a toast and focus, and false is returned, leaving cacheBeansList
        // partly filled.
        cacheBeansList.clear();
        for (Holder holder : layouts) {
            if (StringUtils.isNotBlank(holder.medicineName.getText().toString().trim()) ||
                StringUtils.isNotBlank(holder.medicinePrice.getText().toString().trim()) ||
                StringUtils.isNotBlank(holder.medicineDosage.getText().toString().trim())) {
                HYDrugCacheBean cacheBean = new HYDrugCacheBean();
                if (StringUtils.isNotBlank(holder.medicineName.getText().toString().trim())) {
                    cacheBean.drugName = holder.medicineName.getText().toString().trim();
                }else {
                    Toast.makeText(mContext, "请输入药品名称", Toast.LENGTH_SHORT).show();
                    holder.medicineName.requestFocus();
                    return false;
                }
                
                if (StringUtils.isNotBlank(holder.medicinePrice.getText().toString().trim())) {
                    cacheBean.drugPrice = holder.medicinePrice.getText().toString().trim();
                }else {
                    Toast.makeText(mContext, "请输入药品价格", Toast.LENGTH_SHORT).show();
                    holder.medicinePrice.requestFocus();
                    return false;
                }
                
                if (StringUtils.isNotBlank(holder.medicineDosage.getText().toString().trim())) {
                    cacheBean.drugAmount = holder.medicineDosage.getText().toString().trim();
                }else {
                    Toast.makeText(mContext, "请输入药品数量", Toast.LENGTH_SHORT).show();
                    holder.medicineDosage.requestFocus();
                    return false;
                }
                // Added only once name, price and amount are all present, so a true return means
                // every entry in the list is complete.
                cacheBeansList.add(cacheBean);
            }
        }
        return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera file path so that the result handlers can still find the photo if the
        // screen is recreated while the camera is open.
        outState.putString("QUESTION_TEMP_IMAGE", QUESTION_TEMP_IMAGE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the photo menu and any dialog whenever the screen leaves the foreground;
        // onDestroy closes the dialog again.
        if (pickMenu != null && pickMenu.isShowing()) {
             pickMenu.dismiss();
        }
        
        dismissDialog();
    }

    private void dismissDialog () {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    /**
     * 获取科室列表，会话中没有科室时使用本地配置
     */
    private String [] getDepartmentList() {
        // Sized to the session list. When that list is empty, this zero-length array is replaced
        // by the resource array, so the dialog always gets an array, possibly an empty one.
        String departments[] = new String[HYUserSessionCacheBean.shareInstance().departmentList.size()];
        if (HYUserSessionCacheBean.shareInstance().departmentList.size() > 0) {
            for (int i = 0; i < HYUserSessionCacheBean.shareInstance().departmentList.size(); i++) {
                departments[i] = HYUserSessionCacheBean.shareInstance().departmentList.get(i).getName();
            }
        }else {
            departments = mContext.getResources().getStringArray(R.array.department_array);
        }
        return departments;
    }
}
