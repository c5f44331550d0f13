/*
 * Lets the user pick device images album by album and returns their paths. An AsyncQueryHandler
 * queries all external MediaStore images sorted by album name. A worker thread walks the cursor,
 * records each image in pickAllData with a matching false in pickStatus, groups images by bucket
 * id into albums, and posts that map to loadHandler, which fills alumbData and refreshes the album
 * list. Tapping an album swaps to a grid of its photos. The photo adapter reports the selection
 * count through setPickPicNum, and send returns the chosen paths unless the total exceeds MAX_NUM.
 */
package com.j1.healthcare.patient.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.PickPicAlumbAdapter;
import com.j1.healthcare.patient.adapter.PickPicPhotoAdapter;
import com.j1.healthcare.patient.model.PhotoAlumb;
import com.j1.healthcare.patient.model.PhotoThumbnail;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registers itself with the photo adapter as the listener, so the adapter's selection changes
 * reach setPickPicNum.
 */
public class PickPictureActivity extends BaseActivity implements PickPicPhotoAdapter.PickPicNumListener {

	/**
	 * 标题栏 默认启用
	 */
	@ViewInject(R.id.ab_title)
	private ActionBar titleBar;
	private Context mContext;

	/**
	 * 加载图片中的进度条
	 */
	@ViewInject(R.id.pb_loading)
	private ProgressBar loadingBar;
	/**
	 * 加载图片完成后，用户查看图片时的相册列表
	 */
	@ViewInject(R.id.lv_photo_album)
	private ListView photoAlbumLv;
	/**
	 * 提示相册为空时显示的TextView
	 */
	@ViewInject(R.id.tv_album_list_empty)
	private TextView loadALumbEmpty;
	/**
	 * 加载图片完成后，用户查看图片的列表
	 */
	@ViewInject(R.id.gv_photo)
	private NoScrollGridView photoGv;
	/**
	 * 显示选择图片总数的布局
	 */
	@ViewInject(R.id.rl_selected_num)
	private RelativeLayout selectedNumLayout;
	/**
	 * 显示选择图片数量的TextView
	 */
	@ViewInject(R.id.tv_selected_num)
	private TextView selectedNum;
	/**
	 * Send选择照片
	 */
	@ViewInject(R.id.bt_selected_send)
	private Button selectedSend;

	/**
	 * Created in onCreate before initMainLayout, because initMainLayout ends by starting the image
	 * query through it.
	 */
	private QueryHandler queryHandler;
	private ArrayList<PhotoAlumb> alumbData;
	/**
	 * Photos of the album currently shown in the grid; replaced by that album's own list on each
	 * album tap.
	 */
	private ArrayList<PhotoThumbnail> pickData;
	/**
	 * Every image row in cursor order; pickStatus gets one false per entry in the same order, so
	 * index i of both lists refers to the same photo.
	 */
	private ArrayList<PhotoThumbnail> pickAllData;
	private ArrayList<Boolean> pickStatus;
	private PickPicAlumbAdapter pickAlumbAdapter;
	private PickPicPhotoAdapter pickPhotoAdapter;

	/**
	 * Null until the image query returns rows; the back and cancel paths check for null before
	 * stopping it.
	 */
	private LoadPhotoThread loadThread;

	/**
	 * GridView的列数
	 */
	private final int NUMCOLUMS = 4;
	/**
	 * handler处理消息
	 */
	private final int LOAD_PHOTO = 1;
	private final int LOAD_NO_PHOTO = 2;
	private final int LOAD_INTERRUPT = 3;
	/**
	 * 布局方式标志
	 */
	private final int ALUMB_LIST = 1;
	private final int PHOTO_GRID = 2;
	/**
	 * Tells onKeyDown whether back should leave the grid for the album list or leave the screen.
	 */
	private int style = ALUMB_LIST;
	
	/**
	 * Cap on the total of pictures the caller already holds plus those picked here; send refuses a
	 * total above it.
	 */
	public static final int MAX_NUM = 9;
	private int selectedPicNumber = 0;
	/**
	 * Stays 0 until the adapter first calls setPickPicNum, so send with no reported count passes
	 * the cap check.
	 */
	private int sumNumber;
	
	private ArrayList<String> selectedPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Pictures the caller already chose, read from the "selected_pic" extra; defaults to 0
		// when absent.
		selectedPicNumber = getIntent().getIntExtra("selected_pic", 0);
		setContentView(R.layout.activity_pickpicture);
		// Must follow setContentView, since injection looks up the annotated views in that layout;
		// every view field is null before it.
		ViewUtils.inject(this);
		queryHandler = new QueryHandler(getContentResolver());
		initTitleLayout();
		initMainLayout();
	}

	/**
	 * 初始化标题栏布局
	 */
	private void initTitleLayout() {
		// 设置标题
		titleBar.setTitle(R.string.pick_photo);
		titleBar.setConfirmText(R.string.cancel);
	}

	/**
	 * 初始化主要布局
	 */
	private void initMainLayout() {
		alumbData = new ArrayList<PhotoAlumb>();
		pickData = new ArrayList<PhotoThumbnail>();
		pickAllData = new ArrayList<PhotoThumbnail>();
		pickStatus = new ArrayList<Boolean>();
		
		pickAlumbAdapter = new PickPicAlumbAdapter(mContext);
		pickAlumbAdapter.getBitmapUtils(getApplicationContext());
		pickAlumbAdapter.setAlumbData(alumbData);

		// Only the loading bar and the still empty album list are shown until a load message
		// arrives; the grid and count bar wait for an album tap.
		loadingBar.setVisibility(View.VISIBLE);
		photoAlbumLv.setVisibility(View.GONE);
		loadALumbEmpty.setVisibility(View.GONE);
		photoAlbumLv.setAdapter(pickAlumbAdapter);
		photoAlbumLv.setVisibility(View.VISIBLE);
		setStyle(ALUMB_LIST);

		pickPhotoAdapter = new PickPicPhotoAdapter(mContext);
		pickPhotoAdapter.getBitmapUtils(getApplicationContext());
		pickPhotoAdapter.setPhotoData(pickData);
		pickPhotoAdapter.setPhotoStatus(pickStatus);
		pickPhotoAdapter.setAllPhotoData(pickAllData);
		pickPhotoAdapter.setPickNumListener(this);
		photoGv.setAdapter(pickPhotoAdapter);
		photoGv.setNumColumns(NUMCOLUMS);
		photoGv.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.dimen_6px));
		photoGv.setColumnWidth(this);
		photoGv.setVisibility(View.GONE);
		selectedNumLayout.setVisibility(View.GONE);

		// Kept so loadHandler can log the load time. The integer division drops the fraction, so
		// 2500 ms logs as 2s.
		startTime = System.currentTimeMillis();
		startQueryPhoto();
	}

	@OnItemClick(value = R.id.lv_photo_album)
	private void onItemListClick(AdapterView<?> parent, View view, int position, long id) {
		setStyle(PHOTO_GRID);
		photoGv.setVisibility(View.VISIBLE);
		selectedNumLayout.setVisibility(View.VISIBLE);
		photoAlbumLv.setVisibility(View.GONE);

		// The adapter is given this album's own photo list; pickStatus and pickAllData stay the
		// full lists set in initMainLayout.
		pickData = alumbData.get(position).getPhotoList();
		pickPhotoAdapter.setPhotoData(pickData);
		pickPhotoAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// In the grid, back returns to the album list and is consumed by returning true, so
			// the activity stays open.
			if (style == PHOTO_GRID) {
				setStyle(ALUMB_LIST);
				photoAlbumLv.setVisibility(View.VISIBLE);
				photoGv.setVisibility(View.GONE);
				selectedNumLayout.setVisibility(View.GONE);
				pickAlumbAdapter.setAlumbData(alumbData);
				pickAlumbAdapter.notifyDataSetChanged();
				return true;
			} else {
				// From the album list, back stops the loader and reports a cancel before default
				// handling closes the screen.
				if (loadThread != null) {
					loadThread.setLoadStatus(false);
				}
				setResult(RESULT_CANCELED, null);
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void setStyle(int style) {
		this.style = style;
	}

	@OnItemClick(value = R.id.gv_photo)
	private void onItemGridClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * 选中图片数量变化后，更新已选数量的显示
	 */
	@Override
	public void setPickPicNum(int number) {
		// Adds the count the caller already chose to this screen's count. The callers pass their
		// grid's entry count, the "+" placeholder included, hence the - 1: 2 pictures passed in as 3
		// and number 3 gives 3 + 3 - 1 = 5, shown as "5/9".
		sumNumber = selectedPicNumber + number - 1;
		String numStr = sumNumber + "/" + MAX_NUM;
		selectedNum.setText(numStr);
	}

	@OnClick(value = { R.id.ib_back, R.id.bt_ab_confirm, R.id.bt_selected_send })
	public void onClickListener(View view) {
		switch (view.getId()) {
		// The back button and the title bar's confirm button, labelled cancel, share one path:
		// stop the loader, report a cancel, finish.
		case R.id.ib_back:
		case R.id.bt_ab_confirm:
			if (loadThread != null) {
				loadThread.setLoadStatus(false);
			}
			setResult(RESULT_CANCELED, null);
			finish();
			break;
		case R.id.bt_selected_send:
			if (sumNumber > MAX_NUM) {
				Toast.makeText(mContext, getString(R.string.max_num), Toast.LENGTH_LONG).show();
			} else {
				// This intent only carries the result back through setResult; no activity is
				// started here. The paths go under "selected_path".
				Intent intent = new Intent(mContext, QuickQuestionActivity.class);
				selectedPath = pickPhotoAdapter.getSelectedPhotos();
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("selected_path", selectedPath);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	private long startTime;

	/**
	 * 调用ContentProvider按相册名查询图片
	 */
	private void startQueryPhoto() {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Token 0, no cookie, all columns, no filter, ordered by album name, so each album's
		// photos keep that cursor order.
		queryHandler.startQuery(0, null, uri, null, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
	}

	/**
	 * 调用ContentProvider查询图片缩略图
	 */
	private void startQueryThumbnails() {
		Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.IMAGE_ID };
		String sortOrder = MediaStore.Images.Thumbnails.IMAGE_ID + " ASC";
		queryHandler.startQuery(0, null, uri, null, null, null, sortOrder);
	}

	/**
	 * 自定义AsynQueryHandler类
	 */
	private class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver cR) {
			super(cR);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// 如果图片为空则提示用户
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				Message msg = new Message();
				msg.what = LOAD_NO_PHOTO;
				loadHandler.sendMessage(msg);
			} else {
				loadThread = new LoadPhotoThread(cursor);
				loadThread.setLoadStatus(true);
				loadThread.start();
			}
		}
	}

	/**
	 * 处理查询完成后数据的线程类
	 */
	public class LoadPhotoThread extends Thread {
		private String path;
		private long id;
		private String alumbName;
		private String alumbId;
		private String displayName;
		private PhotoAlumb alumb;
		private PhotoThumbnail thumb;
		/**
		 * Keyed by the bucket id string, so two albums with the same display name but different
		 * ids stay separate.
		 */
		private HashMap<String, PhotoAlumb> alumbDataMap;
		// set on the UI thread, read by the worker
		private volatile boolean loadThreadStatus = false;
		private Cursor cursor;

		/**
		 * Runs from onQueryComplete on the thread that created queryHandler, so the shared lists
		 * are emptied there before the worker fills them (the album list is filled when LOAD_PHOTO
		 * arrives). Adapters are only notified once LOAD_PHOTO arrives.
		 */
		public LoadPhotoThread(Cursor cursor) {
			this.cursor = cursor;
			pickData.clear();
			pickStatus.clear();
			alumbData.clear();
			pickAllData.clear();
			loadThreadStatus = true;
			alumbDataMap = new HashMap<String, PhotoAlumb>();
		}

		public void setLoadStatus(boolean status) {
			loadThreadStatus = status;
		}

		@Override
		public void run() {
			LogUtils.v("Load thread is started !");
			// Stops when the rows run out or setLoadStatus(false) was called. Either way, the code
			// after the loop closes the cursor and posts LOAD_PHOTO with the albums gathered so
			// far.
			while (cursor.moveToNext() && loadThreadStatus) {
				if (!loadThreadStatus) {
					if (cursor != null) {
						cursor.close();
					}
					Message msg = new Message();
					msg.what = LOAD_INTERRUPT;
					loadHandler.sendMessage(msg);
					return;
				}
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
				alumbName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				alumbId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
				thumb = new PhotoThumbnail();
				thumb.setPhotoId(id);
				thumb.setPhotoPath(path);
				thumb.setPhotoAlumbName(alumbName);
				thumb.setPhotoDisplayName(displayName);
				pickAllData.add(thumb);
				pickStatus.add(false);
				
				// The first row of each bucket creates its album; the bucket id must parse as a
				// long for setAlumbId.
				alumb = alumbDataMap.get(alumbId);
				if (alumb == null) {
					alumb = new PhotoAlumb();
					alumbDataMap.put(alumbId, alumb);
					alumb.setAlumbName(alumbName);
					alumb.setAlumbId(Long.valueOf(alumbId));
				}
				alumb.addPhotoList(thumb);
			}
			LogUtils.v("Load thread is finished !");
			if (cursor != null) {
				cursor.close();
			}
			Message msg = new Message();
			msg.what = LOAD_PHOTO;
			// the albums go into the adapter's list on the UI thread, with its notification
			msg.obj = alumbDataMap;
			loadHandler.sendMessage(msg);
		}
	}

	/**
	 * handler处理消息
	 */
	public Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long endTime;
			switch (msg.what) {
				// Albums become visible only here: setAlumbList copies the map into alumbData on
				// this thread, and then the adapter is notified.
				case LOAD_PHOTO:
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}
					endTime = System.currentTimeMillis();
					setAlumbList((HashMap<String, PhotoAlumb>) msg.obj);
					LogUtils.d("共有" + alumbData.size() + "个相册, " + pickAllData.size() + "张照片");
					LogUtils.d("共用了" + (endTime - startTime) / 1000 + "s。");
					pickAlumbAdapter.notifyDataSetChanged();
					break;
				case LOAD_NO_PHOTO:
					LogUtils.d("No photo in phone ");
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}
					photoAlbumLv.setVisibility(View.VISIBLE);
					loadALumbEmpty.setVisibility(View.VISIBLE);

					// The ListView then shows loadALumbEmpty whenever its adapter has no items.
					photoAlbumLv.setEmptyView(loadALumbEmpty);

					pickAlumbAdapter.notifyDataSetChanged();
					break;
				// Only hides the progress bar; nothing is added to the album list.
				case LOAD_INTERRUPT:
					LogUtils.d("Interrupt the loading progress");
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		}
	};

	public void stopLoadPhoto() {
	}

	/**
	 * 将相册映射中的相册加入相册列表
	 */
	private void setAlumbList(HashMap<String, PhotoAlumb> map) {
		if (map != null) {
			Iterator<Map.Entry<String, PhotoAlumb>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, PhotoAlumb> entry = iterator.next();
				PhotoAlumb alumb = entry.getValue();
				alumbData.add(alumb);
			}
		}
	}
}
