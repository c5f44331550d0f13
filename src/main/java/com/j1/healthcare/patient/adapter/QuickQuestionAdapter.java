/*
 * Feeds a picture grid from a list of local paths: getBitmapUtils must run first to set up the
 * loader, and getView then loads each path into a row that is inflated once and reused through a
 * Holder. The fullPicture flag decides whether the last path is drawn as the add-picture drawable
 * or loaded like the others. The adapter keeps the caller's own list object, so the caller's
 * changes to it show after notifyDataSetChanged.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * The grid of picked pictures (local paths). While it is not full, the last entry is the "add
 * picture" cell.
 */
public class QuickQuestionAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> imgPaths;
	private BitmapUtils bitmapUtils;
	private boolean fullPicture = false;

	public QuickQuestionAdapter(Context context, ArrayList<String> imgPaths) {
		this.context = context;
		this.imgPaths = imgPaths;
	}

	/**
	 * Must be called before the grid is shown; getView displays the pictures with it.
	 */
	public void getBitmapUtils(Context appContext) {
		bitmapUtils = BitmapHelper.getBitmapUtils(appContext);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		// RGB_565 takes 2 bytes a pixel instead of 4, and scaleDown(3) limits each decoded side to
		// a third of the screen, which keeps many thumbnails small in memory.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(context).scaleDown(3));
	}

	/**
	 * true when the grid holds the most pictures and so no "add picture" cell
	 */
	public void setFullPicture(boolean fullPicture) {
		this.fullPicture = fullPicture;
	}

	public boolean getFullPicture() {
		return fullPicture;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.image_gridview_item, null);
			ViewUtils.inject(holder, convertView);
			// The tag carries the holder, so a recycled row skips inflation and view injection.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// While the grid is not full, the last path only marks the add cell and is never loaded.
		// For example, with 3 paths and fullPicture false, positions 0 and 1 load pictures and
		// position 2 shows add_picture; with fullPicture true all three load.
		if (!fullPicture && position == imgPaths.size() - 1) {
			holder.image.setImageResource(R.drawable.add_picture);
		} else {
			bitmapUtils.display(holder.image, imgPaths.get(position), BitmapHelper.setBitmapDisplayConfig(context.getResources().getDrawable(R.drawable.default_picture), context.getResources().getDrawable(R.drawable.fail_picture)));
		}
		return convertView;
	}

	private class Holder {
		@ViewInject(R.id.im_gridview)
		private ImageView image;
	}
}
