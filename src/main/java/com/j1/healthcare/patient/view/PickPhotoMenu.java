/*
 * Popup with two panels in one layout: a MENU panel with take-photo, pick-photo and cancel
 * buttons, and a VIEW panel that previews a picture with a delete button. setDisplayStyle picks
 * the visible panel and records it in style. The touch listener reads style to decide whether an
 * ACTION_DOWN falls outside the visible panel and should dismiss. Take, pick and delete go to the
 * listener given to setOnClickListener, while xUtils binds cancel to the private onClick during
 * injection. getBitmapUtils must run before setImageView, since only it assigns bitmapUtils.
 */
package com.j1.healthcare.patient.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class PickPhotoMenu extends PopupWindow{

	/**
	 * Values accepted by setDisplayStyle; any other value leaves both panels' visibility
	 * unchanged.
	 */
	public final static int MENU = 1; 
	public final static int VIEW = 2; 
	
	private Context mContext;
	private RelativeLayout popView;
	private LayoutInflater inflater;
	
	
	@ViewInject(R.id.ll_pick_menu)
	private LinearLayout pickMenu;
	
	@ViewInject(R.id.bt_take_photo)
	private Button takePhoto;
	
	@ViewInject(R.id.bt_pick_photo)
	private Button pickPhoto;
	
	@ViewInject(R.id.bt_cancel)
	private Button cancel;
	
	@ViewInject(R.id.rl_view_picture)
	private RelativeLayout viewPicLayout;
	
	@ViewInject(R.id.iv_view_picture)
	private ImageView viewPicture;
    private BitmapUtils bitmapUtils;
	
	@ViewInject(R.id.iv_delete_pic)
	private ImageView deletePicture;
	
	/**
	 * Defaults to MENU, so touch bounds are measured against the menu panel until setDisplayStyle
	 * says otherwise.
	 */
	private int style = MENU;
	public PickPhotoMenu(Activity context) {
		super(context);
		mContext = context;
		initLayout(context);
	}
	
	private View.OnClickListener clickListener;
	/**
	 * One listener serves three buttons, so it has to tell them apart by view id; cancel is not
	 * rewired and still dismisses the popup.
	 */
	public void setOnClickListener(View.OnClickListener listener){
		clickListener = listener;
		takePhoto.setOnClickListener(clickListener);
		pickPhoto.setOnClickListener(clickListener);
		deletePicture.setOnClickListener(clickListener);
	}
	private void initLayout(Context context) {
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//取得系統服務
		popView = (RelativeLayout) inflater.inflate(R.layout.pick_picture_menu, null);
		// Injects the annotated fields and binds the @OnClick method from popView; every field use
		// below depends on this step.
		ViewUtils.inject(this,popView);
		setContentView(popView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);// 设置弹出窗体的宽度
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置弹出窗体的高度
		setFocusable(true);// 设置弹出窗体可获得焦点
		setAnimationStyle(R.style.PickMenuStyle);// 设置弹出窗体动画效果
		popView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (shouldClosedOnTouch(mContext, event)) {
					dismiss();
				}
				// Returns true for every event, so touches on the root are consumed whether or not
				// they dismiss.
				return true;
			}
		});
	}
	public void setDisplayStyle(int displayStyle){
		style = displayStyle;
		// style is stored even for unknown values, while the default case leaves visibility as it
		// was.
		switch (displayStyle) {
		case MENU:
			pickMenu.setVisibility(View.VISIBLE);
			viewPicLayout.setVisibility(View.GONE);
			break;
		case VIEW:
			pickMenu.setVisibility(View.GONE);
			viewPicLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	@OnClick({R.id.bt_cancel})
	private void onClick(View v){
		switch (v.getId()) {
		case  R.id.bt_cancel:
			this.dismiss();
			break;
		default:
			break;
		}
	}
	
	private boolean isOutOfBounds(Context context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		// Starts as pickMenu, so an unrecognised style is measured against the menu panel.
		View popview = pickMenu;
		switch (style) {
		case MENU:
			popview = pickMenu;
			break;
		case VIEW:
			popview = viewPicLayout;
			break;
		default:
			break;
		}
		// A point counts as outside only past the slop margin: with a 300-pixel-wide panel and a
		// slop of 16, x = 310 is inside and x = 320 is outside. The coordinates come from the
		// event delivered to popView.
		return (x < -slop) || (y < -slop) || (x > (popview.getWidth() + slop)) || (y > (popview.getHeight()+slop));
	}
	private boolean shouldClosedOnTouch(Context context, MotionEvent event) {
		// Only ACTION_DOWN, the start of a gesture, can dismiss.
		return (event.getAction() == MotionEvent.ACTION_DOWN) && isOutOfBounds(context, event) && (this.pickMenu != null);
	}
	
	public void setImageView(String picPath){
		// The two drawables go into the display config built by BitmapHelper, and xUtils loads the
		// image asynchronously into viewPicture.
		bitmapUtils.display(viewPicture, picPath,BitmapHelper.setBitmapDisplayConfig(mContext.getResources().getDrawable(R.drawable.default_picture), mContext.getResources().getDrawable(R.drawable.fail_picture)));
	}
	public void getBitmapUtils(Context appContext){
        bitmapUtils = BitmapHelper.getBitmapUtils(appContext);
        // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, halving decoded memory
        // at the cost of alpha.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        // Caps decoded bitmaps relative to the screen size, reduced by a factor of 3 through
        // scaleDown.
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
	}
	private class CustomBmLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
		public CustomBmLoadCallBack(ImageView imagView) {
		}
		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			super.onLoadCompleted(container, uri, bitmap, config, from);
		}
		@Override
		public void onLoadStarted(ImageView container, String uri, BitmapDisplayConfig config) {
			super.onLoadStarted(container, uri, config);
		}
		@Override
		public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
			super.onLoadFailed(container, uri, drawable);
			// Set after super, so the launcher icon replaces whatever the default failure handling
			// put in the container.
			container.setImageResource(R.drawable.ic_launcher);
		}
	}
}
