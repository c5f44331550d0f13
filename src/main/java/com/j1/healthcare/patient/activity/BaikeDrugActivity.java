/*
 * Lists drugs grouped into classes loaded from the server, with a grid of class titles above a
 * pull-to-refresh list, plus keyword search with server suggestions. One cache bean holds the
 * class list, the drug table keyed by class name and the query condition; loadDrugFromServer sends
 * it, and after a successful load refreshTitleLayout resizes the grid and copies the selected
 * class's drugs into currentDrugs, which the list adapter reads. Tapping a title, pulling to
 * refresh and loading more all reload through loadDrugFromServer. Searching opens the result
 * screen, and tapping a drug opens its page in a web view.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.BaikeClassifyTitleAdapter;
import com.j1.healthcare.patient.adapter.BaikeDrugAdapter;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.healthcare.patient.view.PullUpDownListView.IListViewListener;
import com.j1.pb.model.HYBaike.SearchType;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYDossier.Drug;
import com.j1.wireless.sender.HYBaikeSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYDrugSecurityCacheBean;
import com.j1.wireless.viewcache.HYSearchRemindCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

public class BaikeDrugActivity extends BaseActivity implements IListViewListener {

	@ViewInject(R.id.ab_title) private ActionBar titleBar;
	@ViewInject(R.id.tv_consult_doctor) private Button btnConsult;
	@ViewInject(R.id.nsgv_headtitle) private NoScrollGridView titleGridView;
	@ViewInject(R.id.vw_ver_divider) private View verticalDivider;
	@ViewInject(R.id.lv_drug_list) private PullUpDownListView drugListView;
	@ViewInject(R.id.actv_search) private AutoCompleteTextView actvSearchKeywords;

	/**
	 * Backing list of drugAdaper; it is cleared and refilled in place, so the adapter keeps seeing
	 * the same list object.
	 */
	private List<HYDossier.Drug> currentDrugs;
	/**
	 * Index into cacheBean.securityClassList of the selected title; it starts at 0, so the first
	 * refresh asks for the first class.
	 */
	private int currentTitlePosition = 0;
	private Context mContext;
	/**
	 * Sent with every drug request, and its securityClassList and drugTable are read after each
	 * successful load to rebuild the grid and the list.
	 */
	private HYDrugSecurityCacheBean cacheBean;
	private BaikeDrugAdapter drugAdaper;
	private BaikeClassifyTitleAdapter titleAdapter;
	/**
	 * Suggestion strings behind the dropdown; each suggestion response replaces the whole
	 * contents.
	 */
	private List<String> remindkeywords = new ArrayList<String>();
	private ArrayAdapter<String> remindAdapter;
	private String keywords;
	/**
	 * Passed to the suggestion request; its resultList is copied into remindkeywords when a
	 * response succeeds.
	 */
	private HYSearchRemindCacheBean remindCacheBean = new HYSearchRemindCacheBean();
	private View headView;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initVariables runs before the layout is built, because initLayout hands currentDrugs and
		// cacheBean's class list to the two adapters.
		initVariables();
		setContentView(R.layout.activity_baikedrug);
		// Injection must follow setContentView, since the annotated fields are looked up in the
		// inflated content view.
		ViewUtils.inject(this);
		initTitle();
		initLayout();
		// The window resizes when the keyboard appears, and the keyboard stays hidden when the
		// screen opens.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	private void initVariables() {
		mContext = this;
		cacheBean = new HYDrugSecurityCacheBean();
		currentDrugs = new ArrayList<HYDossier.Drug>();
	}

	private void initTitle() {
		titleBar.setTitle("用药安全");
		titleBar.setConfirmVisible(View.VISIBLE);
		titleBar.setConfirmImage(R.drawable.back_to_hall);
	}

	private void initLayout() {
		headView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.baikeillness_drug_head_view, null);

		// A second injection against the header view binds the annotated fields whose views live
		// in the header rather than in the content layout.
		ViewUtils.inject(this, headView);

		drugListView.addHeaderView(headView);
		// Load-more stays off until refreshTitleLayout turns it on after the first successful
		// load.
		drugListView.setPullLoadEnable(false);
		drugListView.setPullRefreshEnable(true);
		drugListView.setListViewListener(this);
		drugListView.startPullRefresh();
		drugAdaper = new BaikeDrugAdapter(mContext, currentDrugs);
		drugListView.setAdapter(drugAdaper);
		titleAdapter = new BaikeClassifyTitleAdapter(mContext, cacheBean.securityClassList);
		titleAdapter.setViewType(BaikeClassifyTitleAdapter.DRUG);
		// With no classes yet the grid still gets one column instead of zero; for example, three
		// classes give three columns, one per title.
		if (cacheBean.securityClassList.size() == 0) {
			titleGridView.setNumColumns(1);
		} else {
			titleGridView.setNumColumns(cacheBean.securityClassList.size());
		}

		titleGridView.setColumnWidth(this);
		titleGridView.setAdapter(titleAdapter);
		setVerticalDividerVisibility();
		initAutoComplete();
	}

	private void initAutoComplete() {
		actvSearchKeywords.addTextChangedListener(textWatcher);
		actvSearchKeywords.setOnItemClickListener(new OnItemClickListener() {

			// doSearch reads the query from the text box itself, so it searches whatever the box
			// holds after the selection.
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
		// skipped, "ab" sends a request, and every later qualifying edit sends another.
		@Override public void afterTextChanged(Editable s) {
			keywords = s.toString();
			if (StringUtils.isNotBlank(keywords) && keywords.length() > 1) {

				loadRemindKeywords();

			}

		}
	};

	private void loadRemindKeywords() {
		HYSenderResultModel resultModel = HYBaikeSender.senderKeyWords(remindCacheBean, keywords);
		// Suggestion requests run without a loading indicator or an error display.
		resultModel.isShowLoadding = false;
		resultModel.isShowError = false;
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

			@Override public void success(HYResponseModel responseModel) {

				remindkeywords.clear();
				remindkeywords.addAll(remindCacheBean.resultList);
				// Each response builds a new adapter over the same remindkeywords list and
				// attaches it to the box, so the dropdown shows the latest results.
				remindAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line,
						remindkeywords);
				actvSearchKeywords.setAdapter(remindAdapter);
				remindAdapter.notifyDataSetChanged();
				LogUtils.e(" remindCacheBean.resultList:" + remindCacheBean.resultList.size());
				for (String s : remindkeywords) {
					LogUtils.e("for s:" + s);
				}
			}

			// Failures are ignored, and the previous suggestions stay.
			@Override public void failure(HYResponseModel responseModel) {

			}
		}, this);

	}

	private void doSearch() {
		keywords = actvSearchKeywords.getText().toString();
		// Blank input shows a hint toast instead of navigating; otherwise the result screen
		// receives the drug-only search type and the raw text from the box.
		if (StringUtils.isBlank(keywords)) {
			Toast.makeText(mContext, R.string.baike_search_hint, Toast.LENGTH_SHORT).show();
		} else {
			Intent searchIntent = new Intent();
			searchIntent.setClass(mContext, BaikeSearchResultActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("searchType", SearchType.SearchDrug);
			b.putString("keyWords", actvSearchKeywords.getText().toString());
			searchIntent.putExtras(b);
			startActivity(searchIntent);
		}
	}

	@OnItemClick(R.id.nsgv_headtitle) private void onTitleItemClickListener(AdapterView<?> parent, View view,
			final int position, long id) {
		currentTitlePosition = position;
		// The title highlight is updated only when the position lies inside the class list, but
		// the load below is sent for any position.
		if (cacheBean.securityClassList != null && position <= cacheBean.securityClassList.size() - 1) {
			titleAdapter.setCurrentName(position);
			titleAdapter.notifyDataSetChanged();
		}
		loadDrugFromServer(position);
	}

	@OnItemClick(R.id.lv_drug_list) private void onDrugItemClickListener(AdapterView<?> parent, View view, int position,
			long id) {
		Drug clickDrug = (Drug) parent.getItemAtPosition(position);
		// header and footer rows carry no drug
		if (clickDrug == null) {
			return;
		}
		// The drug's name and URL become the web page's title and address; the page keeps a back
		// action and hides its action bar.
		H5Request h5ProfileRequest = new H5Request();
		h5ProfileRequest.setTitle(clickDrug.getName());
		h5ProfileRequest.setUrl(clickDrug.getUrl());
		h5ProfileRequest.setIsBackable(true);
		h5ProfileRequest.setIsShowActionBar(false);

		Intent intent = new Intent(mContext, WebViewActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("h5Request", h5ProfileRequest);
		intent.putExtras(b);
		startActivity(intent);

	}

	@OnClick({ R.id.ib_back, R.id.bt_ab_confirm, R.id.ib_search_done, R.id.tv_consult_doctor })
	public void buttonClick(View v) {
		switch (v.getId()) {

		case R.id.ib_back:
			finish();
			break;
		// The title bar's confirm button opens the home page and closes this screen.
		case R.id.bt_ab_confirm:
			Intent intent = new Intent(mContext, HomePageActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.ib_search_done:
			doSearch();
			break;
		case R.id.tv_consult_doctor:
			// ACTION_CALL dials immediately, without a confirmation step, and needs the call-phone
			// permission.
			Intent telIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "4000000000"));
			startActivity(telIntent);
			break;

		default:
			break;
		}
	}

	/**
	 * Reloads the current class and then stops both list indicators at once, without waiting for
	 * the response.
	 */
	@Override public void onLoadMore() {
		loadDrugFromServer(currentTitlePosition);
		onLoad();
	}

	@Override public void onRefresh() {
		// When the position is a valid class index, only that class's cached drugs are cleared;
		// otherwise the whole drug table is emptied. For example, with classes [A, B] and position
		// 1, only B's list is cleared before the reload.
		if (cacheBean.securityClassList.size() != 0 && currentTitlePosition <= cacheBean.securityClassList.size() - 1) {
			if (cacheBean.drugTable.get(cacheBean.securityClassList.get(currentTitlePosition)) != null) {
				cacheBean.drugTable.get((cacheBean.securityClassList.get(currentTitlePosition))).clear();
			}
		} else {
			cacheBean.drugTable.clear();
		}

		loadDrugFromServer(currentTitlePosition);
		// onLoad runs right after the request is sent, so the refresh header stops before the data
		// arrives.
		onLoad();
	}

	private void onLoad() {
		drugListView.stopRefresh();
		drugListView.stopLoadMore();
		drugListView.setRefreshTime("刚刚");
	}

	/**
	 * This port load drug information from the server
	 * @param position: position is part of the parameter of the drug securityClasslist
	 */

	private void loadDrugFromServer(final int position) {

		// With no classes known, condition keeps whatever value it already held and the request is
		// sent with it; once classes exist, position must be below the list size or get throws.
		if (cacheBean.securityClassList.size() > 0) {
			cacheBean.condition = cacheBean.securityClassList.get(position);
		}

		HYSenderResultModel resultModel = HYBaikeSender.senderDrugSecurityPage(cacheBean, cacheBean.condition);
		resultModel.isShowError = false;
		// A successful load refreshes the grid and the list for the same position; a failure only
		// logs the error and switches load-more off.
		HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
			@Override public void success(HYResponseModel responseModel) {
				LogUtils.v("Load security drug success!");
				refreshTitleLayout(position);
			}

			@Override public void failure(HYResponseModel responseModel) {
				LogUtils.e("Load security drug failed , fail info = " + responseModel.errorInfo);
				drugListView.setPullLoadEnable(false);
			}
		}, mContext);
	}

	/**
	 * This port is refreshTitle layout
	 * @param position :  position is part of the parameter of the drug securityClasslist
	 */
	private void refreshTitleLayout(int position) {
		// Load-more is switched on again after every successful load.
		drugListView.setPullLoadEnable(true);
		setVerticalDividerVisibility();
		if (cacheBean.securityClassList.size() == 0) {
			titleGridView.setNumColumns(1);
		} else {
			titleGridView.setNumColumns(cacheBean.securityClassList.size());
		}
		titleGridView.setColumnWidth(this);
		drugAdaper.notifyDataSetChanged();
		// The highlight and the drug list are refreshed only when at least one class exists; with
		// none, the list keeps its current contents.
		if (cacheBean.securityClassList.size() > 0) {

			titleAdapter.setCurrentName(position);
			titleAdapter.notifyDataSetChanged();
			refreshDrugLayout(cacheBean.securityClassList.get(position));
		}

	}

	/**
	 *This port is refresh drug list by the position of the gridview
	 *@param titleName : drug class title name ,to locating corresponding to the table cache of map
	 */
	private void refreshDrugLayout(String titleName) {
		// A missing or empty cache entry for the class leaves the list empty rather than keeping
		// the previous class's drugs.
		if (cacheBean.drugTable.get(titleName) != null && cacheBean.drugTable.get(titleName).size() != 0) {
			currentDrugs.clear();
			currentDrugs.addAll(cacheBean.drugTable.get(titleName));
			drugAdaper.notifyDataSetChanged();
		} else {
			currentDrugs.clear();
			drugAdaper.notifyDataSetChanged();
		}

	}

	/**
	 * The divider is shown only when at least one class exists.
	 */
	private void setVerticalDividerVisibility() {
		if (cacheBean.securityClassList.size() == 0) {
			verticalDivider.setVisibility(View.GONE);

		} else {
			verticalDivider.setVisibility(View.VISIBLE);
		}
	}

}
