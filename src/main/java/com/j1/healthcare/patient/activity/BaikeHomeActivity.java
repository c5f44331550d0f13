/*
 * Runs the encyclopedia entry screen: a summary line fetched from the server, a keyword box with
 * server suggestions, and buttons that lead to the illness and drug sections. onCreate injects the
 * views before it wires the search box, sets the action bar and requests the summary, because all
 * three use the injected fields. Suggestions are copied from remindCacheBean into remindkeywords
 * and shown through a new adapter on each response. A search opens the result screen with the
 * all-sections search type.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.pb.model.HYBaike.SearchType;
import com.j1.wireless.sender.HYBaikeSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYHealthBaikeCacheBean;
import com.j1.wireless.viewcache.HYSearchRemindCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry page of the health encyclopedia: keyword search and
 * links to the illness and drug sections.
 */
public class BaikeHomeActivity extends BaseActivity {

	private Context mContext;
	@ViewInject(R.id.tv_baike_summary) private TextView tvBaikeSummary;
	@ViewInject(R.id.ab_title) private ActionBar actionBar;
	@ViewInject(R.id.ib_search_done) private ImageButton ibSearch;
	@ViewInject(R.id.actv_search) private AutoCompleteTextView actvSearchKeywords;
	/**
	 * Filled by the summary request; its baikeAmount is shown once that request succeeds.
	 */
	private HYHealthBaikeCacheBean healthBaikeCacheBean = new HYHealthBaikeCacheBean();

	private ArrayAdapter<String> remindAdapter;
	private String keywords;
	private HYSearchRemindCacheBean remindCacheBean = new HYSearchRemindCacheBean();
	private List<String> remindkeywords = new ArrayList<String>();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baike_home);
		mContext = this;

		ViewUtils.inject(this);
		initAutoComplete();
		setActionbar();
		initBaikeSummary();
	}

	private void initBaikeSummary() {
		// The summary request hides the sender's loading indicator and error display; a failure
		// shows errorInfo in a long toast instead.
		HYSenderResultModel resultModel = HYBaikeSender.senderHealthBaike(healthBaikeCacheBean);
		resultModel.isShowLoadding = false;
		resultModel.isShowError = false;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

			@Override public void success(HYResponseModel responseModel) {
				tvBaikeSummary.setText(healthBaikeCacheBean.baikeAmount);

			}

			@Override public void failure(HYResponseModel responseModel) {
				Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_LONG).show();

			}
		}, this);
	}

	private void initAutoComplete() {

		actvSearchKeywords.addTextChangedListener(textWatcher);
		actvSearchKeywords.setOnItemClickListener(new OnItemClickListener() {

			// The picked text is stored, but doSearch reads the query from the box again.
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView textview = (TextView) view;
				keywords = textview.getText().toString();
				doSearch();

			}
		});

	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Suggestions are requested only for non-blank text longer than one character: "a" is
		// skipped, "ab" sends a request.
		@Override public void afterTextChanged(Editable s) {
			keywords = s.toString();
			if (StringUtils.isNotBlank(keywords) && keywords.length() > 1) {

				loadRemindKeywords();

			}

		}
	};

	private void loadRemindKeywords() {
		// The dropdown is opened over whatever adapter is already attached, before the request
		// goes out; a successful response then attaches a new adapter with the fresh results.
		actvSearchKeywords.showDropDown();
		HYSenderResultModel resultModel = HYBaikeSender.senderKeyWords(remindCacheBean, keywords);
		resultModel.isShowLoadding = false;
		resultModel.isShowError = false;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

			@Override public void success(HYResponseModel responseModel) {

				remindkeywords.clear();
				remindkeywords.addAll(remindCacheBean.resultList);
				remindAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line,
						remindkeywords);
				actvSearchKeywords.setAdapter(remindAdapter);
				remindAdapter.notifyDataSetChanged();

			}

			// Failures are ignored, and the current suggestions stay.
			@Override public void failure(HYResponseModel responseModel) {

			}
		}, this);

	}

	private void setActionbar() {
		actionBar.setTitle(getResources().getString(R.string.baike_home_title));
		// Only the title and the back action are used on this screen; the confirm button is
		// hidden.
		actionBar.setConfirmVisible(View.GONE);

	}

	private void doSearch() {
		keywords = actvSearchKeywords.getText().toString();
		// Empty or whitespace-only input shows a hint toast; any other text is searched across all
		// sections, exactly as typed.
		if (StringUtils.isBlank(keywords)) {
			Toast.makeText(mContext, R.string.baike_search_hint, Toast.LENGTH_SHORT).show();
		} else {
			Intent searchIntent = new Intent();
			searchIntent.setClass(mContext, BaikeSearchResultActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("searchType", SearchType.SearchAll);
			b.putString("keyWords", actvSearchKeywords.getText().toString());
			searchIntent.putExtras(b);
			startActivity(searchIntent);
		}
	}

	/**
	 * The section buttons start their screens without finishing this one, so pressing back returns
	 * here.
	 */
	@OnClick({ R.id.ib_back, R.id.ib_search_done, R.id.ib_baike_illness, R.id.ib_baike_drug }) public void clickView(
			View v) {
		switch (v.getId()) {

		case R.id.ib_back:
			finish();
			break;

		case R.id.ib_search_done:
			doSearch();
			break;

		case R.id.ib_baike_illness:
			Intent illnessIntent = new Intent(mContext, BaikeIllnessActivity.class);
			startActivity(illnessIntent);
			break;

		case R.id.ib_baike_drug:
			Intent drugIntent = new Intent(mContext, BaikeDrugActivity.class);
			startActivity(drugIntent);
			break;

		default:
			break;
		}
	}
}
