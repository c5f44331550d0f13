/*
 * Binds a list of Drug messages to rows holding a thumbnail, a name and a description. Rows are
 * inflated once and reused through the Holder kept in each view's tag. The list is held by
 * reference, so changes the caller makes show after notifyDataSetChanged; getItemId is just the
 * position.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.pb.model.HYDossier;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * The drug-safety list: picture, name and description of each drug. getItem gives the Drug.
 */
public class BaikeDrugAdapter extends BaseAdapter {

	private Context context;
	private List<HYDossier.Drug> drugs;
	/**
	 * Loader from BitmapHelper; the constructor sets its defaults for every picture this adapter
	 * loads.
	 */
	private BitmapUtils bitmapUtils;

	public BaikeDrugAdapter(Context context, List<HYDossier.Drug> drugs) {
		this.context = context;
		this.drugs = drugs;
		bitmapUtils = BitmapHelper.getBitmapUtils(context);
		// RGB_565 takes two bytes a pixel, half of ARGB_8888, and keeps no alpha.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		// Decoded pictures are capped at the screen size divided by 3, e.g. a 1080x1920 screen
		// gives at most 360x640.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(context).scaleDown(3));
	}

	@Override
	public int getCount() {
		return drugs.size();
	}

	@Override
	public Object getItem(int position) {
		return drugs.get(position);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.baikedruglist_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its Holder in its tag, so no new inflate or inject is
			// needed.
			holder = (Holder) convertView.getTag();
		}
		HYDossier.Drug drug = drugs.get(position);
		// The address is derived from the drug's image URL with a 140 by 140 size; default_picture
		// shows while loading and fail_picture when loading fails.
		bitmapUtils.display(holder.drugImg, "" + ImgHttpUtils.setImageSize(drug.getImageUrl(), 140, 140), BitmapHelper.setBitmapDisplayConfig(context.getResources().getDrawable(R.drawable.default_picture), context.getResources().getDrawable(R.drawable.fail_picture)));
		holder.drugName.setText(drug.getName());
		holder.drugDetail.setText(drug.getDescription());
		return convertView;
	}

	private class Holder {
		@ViewInject(R.id.iv_drug_img)
		private ImageView drugImg;
		@ViewInject(R.id.tv_drug_name)
		private TextView drugName;
		@ViewInject(R.id.tv_drug_detail)
		private TextView drugDetail;
	}
}
