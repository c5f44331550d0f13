/*
 * Grid adapter of thumbnails loaded from imgPaths through a BitmapUtils from BitmapHelper. A click
 * on a cell opens BigPictureActivity with the entry of bigImgPaths at the same position as
 * "imgPath", so the two lists must line up by index. Subclasses pass their own cell layout through
 * the protected constructor.
 */
package com.j1.healthcare.patient.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.activity.BigPictureActivity;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * A grid of picture thumbnails; tapping one opens its big picture (same index in bigImgPaths) in
 * BigPictureActivity.
 */
public class QuestionDetailGvAdapter extends BaseAdapter {

	private Activity activity;
	private List<String> imgPaths;
	private List<String> bigImgPaths;
	private BitmapUtils bitmapUtils;
	/**
	 * The cell layout, quesdetail_gv_item unless a subclass passes another.
	 */
	private int layoutId;

	public QuestionDetailGvAdapter(Activity activity, List<String> imgPaths, List<String> bigImgPaths) {
		this(activity, imgPaths, bigImgPaths, R.layout.quesdetail_gv_item);
	}

	protected QuestionDetailGvAdapter(Activity activity, List<String> imgPaths, List<String> bigImgPaths, int layoutId) {
		this.layoutId = layoutId;
		this.activity = activity;
		this.imgPaths = imgPaths;
		this.bigImgPaths = bigImgPaths;
		bitmapUtils = BitmapHelper.getBitmapUtils(activity);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		// Decoded thumbnails are capped at the screen size divided by 3, e.g. 360x640 for a
		// 1080x1920 screen.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(activity).scaleDown(3));
	}

	@Override
	public int getCount() {
		return imgPaths.size();
	}

	@Override
	public Object getItem(int position) {
		return imgPaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(layoutId, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// default_picture shows while the thumbnail loads and fail_picture when loading fails.
		bitmapUtils.display(holder.image, imgPaths.get(position), BitmapHelper.setBitmapDisplayConfig(activity.getResources().getDrawable(R.drawable.default_picture), activity.getResources().getDrawable(R.drawable.fail_picture)));
		// The listener is set again on every bind, so a recycled cell opens the big picture of its
		// current position, not of the one it showed before.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, BigPictureActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("imgPath", bigImgPaths.get(position));
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		});
		return convertView;
	}

	// every cell layout holds its picture as im_gridview
	private class Holder {
		@ViewInject(R.id.im_gridview)
		private ImageView image;
	}
}
