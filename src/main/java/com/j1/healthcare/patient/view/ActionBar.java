/*
 * A title-bar view that inflates R.layout.actionbar into itself, binds its child widgets with
 * xUtils injection, and offers setters for the title, confirm button text or icon, visibility of
 * the parts and a left text button. Both constructors run initLayout first, so the injected
 * widgets exist before any setter touches them. One click listener is given to all four clickable
 * children, so it must tell them apart by the view it receives.
 */
package com.j1.healthcare.patient.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Action标题栏控件
 * 
 */
public class ActionBar extends LinearLayout {
	@ViewInject(R.id.ib_back)
	private ImageButton ibBack;
	@ViewInject(R.id.bt_ab_confirm)
	private Button confirmBt;
	@ViewInject(R.id.tv_ab_title)
	private TextView titleTv;
	@ViewInject(R.id.iv_ab_confirm)
	private ImageView ivAbConfirm;
	@ViewInject(R.id.btn_left)
	private Button btnLeft;
	private LayoutInflater inflater;
	private String backInfo, confirmInfo,titleInfo;
	private Context mContext;
	private LinearLayout barView;
	private OnClickListener listener;

	public ActionBar(Context context) {
		super(context);
		initLayout(context);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	private void initLayout(Context context) {
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With a null parent the root's layout attributes in the XML are not applied; addView then
		// gives it this LinearLayout's default params.
		barView = (LinearLayout) inflater.inflate(R.layout.actionbar, null);
		// Fills the @ViewInject fields by finding their ids inside barView.
		ViewUtils.inject(this, barView);

		addView(barView);

	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		titleInfo = title;
		titleTv.setText(titleInfo);
	}
	/**
	 * 设置确认按钮文字
	 * 
	 * @param confirm
	 */
	public void setConfirmText(String confirm) {
		confirmInfo = confirm;
		confirmBt.setText(confirmInfo);
		// Clears any icon set by setConfirmImage, so the text stands alone.
		confirmBt.setCompoundDrawables(null, null, null, null);
	}
	
	public void setConfirmImage(int drawableId) {
		Drawable drawable = mContext.getResources().getDrawable(
				drawableId);
		// setCompoundDrawables draws nothing without bounds, so they are set here to the
		// drawable's minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());

		// The icon goes to the left of the button's text; existing text is kept.
		confirmBt.setCompoundDrawables(drawable, null, null, null);
	}
	
	/**
	 * 设置标题
	 * 
	 * @param titleId
	 */
	public void setTitle(int titleId) {
		titleInfo = mContext.getString(titleId);
		// Delegates so both overloads store titleInfo and update the view the same way.
		setTitle(titleInfo);
	}
	
	/**
	 * 设置图片确定按钮图片
	 * 
	 * @param image
	 */
	public void setImage(int image) {
		// Targets the separate image view, not confirmBt; setConfirmImage changes the button
		// instead.
		ivAbConfirm.setImageResource(image);
	}

	/**
	 * 设置确认按钮文字
	 * 
	 * @param confirmId
	 */
	public void setConfirmText(int confirmId) {
		confirmInfo = mContext.getString(confirmId);
		setConfirmText(confirmInfo);
	}

	/**
	 * 设置确认按钮
	 * 
	 * @param visible
	 */
	public void setConfirmVisible(int visible) {
		// Takes View.VISIBLE, View.INVISIBLE or View.GONE.
		confirmBt.setVisibility(visible);
	}

	/**
	 * 设置返回按钮
	 * 
	 * @param visible
	 */
	public void setBackVisible(int visible) {
		ibBack.setVisibility(visible);
	}
	
	/**
	 * 设置图片按钮
	 * 
	 * @param visible
	 */
	public void setImageVisible(int visible) {
		ivAbConfirm.setVisibility(visible);
	}

	/**
	 * 用按钮替换返回图标
	 * 
	 * @param leftText
	 */
	public void setLeftButtonText(String leftText) {
		// The text button takes the back icon's place; setBackVisible changes only the icon, not
		// this button.
		ibBack.setVisibility(View.GONE);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(leftText);
	}

	/**
	 * 设置点击事件
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Not passed to super, so taps on the bar itself reach no listener; only the four children
		// are wired.
		this.listener = listener;
		ibBack.setOnClickListener(listener);
		confirmBt.setOnClickListener(listener);
		ivAbConfirm.setOnClickListener(listener);
		btnLeft.setOnClickListener(listener);
	}
}
