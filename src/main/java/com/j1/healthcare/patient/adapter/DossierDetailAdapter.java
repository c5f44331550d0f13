/*
 * Renders a record's treatments as a vertical timeline, one row per treatment showing illness
 * type, start date and description. Each row holds two nested NoScrollGridViews. One shows
 * thumbnails through ImageGridviewAdapter, built from the treatment's image string, and the other
 * shows drugs through MedicineGridviewAdapter. Both nested adapters are rebuilt on every bind, and
 * the image and drug fields keep whatever the most recently bound row set.
 */
package com.j1.healthcare.patient.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.j1.pb.model.HYDossier;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class DossierDetailAdapter extends BaseAdapter {
	private Activity activity;
	private List<HYDossier.SingleTreatment>treatments;
	/**
	 * Thumbnail (140x140) and full-size URL lists; they start empty and are replaced only when a
	 * bound treatment has a non-blank image string.
	 */
	private List<String> imagaPaths;
	private List<String> bigImgPaths;
	private MedicineGridviewAdapter medicineGridviewAdapter;
	private List<HYDossier.Drug> drugs;
	private ImageGridviewAdapter imageGridviewAdapter;
	
	public DossierDetailAdapter(Activity activity,List<HYDossier.SingleTreatment>treatments) {
		this.activity = activity;
		this.treatments = treatments;
		imagaPaths = new ArrayList<String>();
		bigImgPaths = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return treatments.size();
	}

	@Override
	public Object getItem(int position) {
		return treatments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Holder holder;
		if(convertView == null){
			holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.casesdetails_item, null); 
			ViewUtils.inject(holder,convertView);
		    convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		// The first row uses the top timeline segment and every later row the middle segment.
		if(position == 0){
			holder.timeNodes.setBackgroundResource(R.drawable.record_detail_linetop);
		}else{
			holder.timeNodes.setBackgroundResource(R.drawable.record_detail_linemiddle);
		}
		HYDossier.SingleTreatment singleTreatment = treatments.get(position);
		holder.consultation.setText(singleTreatment.getIllType());
		holder.time.setText(singleTreatment.getBeginDate());
		holder.description.setText(singleTreatment.getDescription());
		drugs = singleTreatment.getDrugListList();
		// An image string that is null or only whitespace hides the image grid.
		if(singleTreatment.getImages() != null && singleTreatment.getImages().trim().length() != 0){
			holder.image.setVisibility(View.VISIBLE);
			// The same string is split into URL lists twice: once at 140x140 for thumbnails and
			// once with 0,0 sizes for the large versions handed to the image adapter.
			imagaPaths = ImgHttpUtils.getImgListFromServerUrl(singleTreatment.getImages(),140,140);
			bigImgPaths = ImgHttpUtils.getImgListFromServerUrl(singleTreatment.getImages(),0,0);
		}else{
			holder.image.setVisibility(View.GONE);
		}
		// The image grid is configured from the field's current list with five columns and 5-pixel
		// spacing.
		if(imagaPaths !=null && imagaPaths.size() != 0){
	    	 imageGridviewAdapter = new ImageGridviewAdapter(activity,imagaPaths,bigImgPaths);
	         holder.image.setAdapter(imageGridviewAdapter);
	         holder.image.setHorizontalSpacing(5);
	         holder.image.setVerticalSpacing(5);
	         holder.image.setNumColumns(5);
	         holder.image.setColumnWidth(activity);
	    }
		// Drugs are shown one per line in a single-column grid, which is hidden when the treatment
		// has none.
		if(drugs !=null && drugs.size() !=0){
			holder.medicine.setVisibility(View.VISIBLE);
			medicineGridviewAdapter = new MedicineGridviewAdapter(activity,drugs);
	        holder.medicine.setAdapter(medicineGridviewAdapter);
	        holder.medicine.setHorizontalSpacing(5);
	        holder.medicine.setNumColumns(1);
	        holder.medicine.setColumnWidth(activity);
		}else{
			holder.medicine.setVisibility(View.GONE);
		}
	    
		return convertView;
	}
	private class Holder {
		@ViewInject(R.id.iv_time_nodes)
		private ImageView timeNodes;
		@ViewInject(R.id.tv_time)
		private TextView time;
		@ViewInject(R.id.tv_consultation)
		private TextView consultation;
		@ViewInject(R.id.tv_description)
		private TextView description;
		@ViewInject(R.id.image_gridview)
		private NoScrollGridView image;
		@ViewInject(R.id.medicine_gridview)
		private NoScrollGridView medicine;
	}
}
