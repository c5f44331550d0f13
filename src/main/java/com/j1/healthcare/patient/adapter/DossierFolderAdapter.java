/*
 * Lists a user's illness folders, showing each illness's start date, doctor, hospital and illness
 * name. A status label marks an entry whose start date matches one fixed string, or else an
 * illness with a non-blank end date. Every other entry hides the label.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.pb.model.HYDossier;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class DossierFolderAdapter extends BaseAdapter{
	private Context context;
	private List<HYDossier.SingleIll> illList;
	
	public DossierFolderAdapter(Context context,List<HYDossier.SingleIll> illList) {
		this.context = context;
		this.illList = illList;
	}
	
	@Override
	public int getCount() {
		return illList.size();
	}

	@Override
	public Object getItem(int position) {
		return illList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Views are found once per inflated row and kept in its tag for recycled rows.
		if(convertView == null){
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.casesofclip_item, null); 
		    ViewUtils.inject(holder, convertView);
		    convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		HYDossier.SingleIll singleIll =illList.get(position); 
		// The fixed start date is checked first, so an entry with that date gets the first label
		// even if it also has an end date; calling equals on the literal also copes with a null
		// start date.
		if("2000-08-08".equals(singleIll.getStartDate())){
			holder.tvExample.setVisibility(View.VISIBLE);
			holder.tvExample.setText("案例");
		}else{
			// A non-blank end date selects the second label; a recycled row's label is hidden
			// again when neither case holds.
			if(StringUtils.isNotBlank(singleIll.getEndDate())){
				holder.tvExample.setVisibility(View.VISIBLE);
				holder.tvExample.setText("康复");
			}else{
				holder.tvExample.setVisibility(View.GONE);
			}
		}
		holder.tvFirstVisitDate.setText(singleIll.getStartDate());
		holder.tvDoctorName.setText(singleIll.getDoctor());
		holder.tvHospital.setText(singleIll.getHospital());
		holder.tvIllness.setText(singleIll.getIllness());
		return convertView;
	}
	
	private class Holder {
		@ViewInject(R.id.tv_example)
		private TextView tvExample;
		@ViewInject(R.id.tv_first_visit_date)
		private TextView tvFirstVisitDate;
		@ViewInject(R.id.tv_doctor_name)
		private TextView tvDoctorName;
		@ViewInject(R.id.tv_hospital)
		private TextView tvHospital;
		@ViewInject(R.id.tv_illness)
		private TextView tvIllness;
	}
	
}
