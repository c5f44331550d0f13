/*
 * Shows encyclopedia search results for a keyword as a drug list and an illness list, and offers
 * dropdown suggestions while the user types. onCreate injects the views, initView reads the
 * starting keyword and search type from the intent extras and wires the adapters and listeners,
 * and searchByKeyWords then runs the first search. Each search fills searchBaikeCacheBean through
 * HYBaikeSender. The success callback copies its two lists into drugList and illnessList, which
 * back the two adapters, and then shows either the result panels or the not-found panel. The text
 * watcher, the suggestion click and the search button all write the shared keywords field that
 * each request reads.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.SearchDrugAdapter;
import com.j1.healthcare.patient.adapter.SearchIllnessAdapter;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.ListViewUtils;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.pb.model.HYBaike;
import com.j1.pb.model.HYHome;
import com.j1.wireless.sender.HYBaikeSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYSearchBaikeCacheBean;
import com.j1.wireless.viewcache.HYSearchRemindCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class BaikeSearchResultActivity extends BaseActivity {

    @ViewInject(R.id.ab_title)
    private ActionBar               actionBar;
    @ViewInject(R.id.actv_search)
    private AutoCompleteTextView    actvSearchKeywords;
    @ViewInject(R.id.ll_empty_result)
    private LinearLayout            llEmptyResult;
    @ViewInject(R.id.ll_drug_result)
    private LinearLayout            llDrug;
    @ViewInject(R.id.ll_illness_result)
    private LinearLayout            llIllness;
    @ViewInject(R.id.sl_search_result)
    private ScrollView              slSearchResult;
    @ViewInject(R.id.lv_drug)
    private ListView                lvDrug;
    @ViewInject(R.id.lv_illness)
    private ListView                lvIllness;
    @ViewInject(R.id.ib_search_done)
    private ImageButton             ibSearch;
    @ViewInject(R.id.tv_keywords)
    private TextView tvKeywords;

    /**
     * Kept so the anonymous callbacks and listeners can pass the activity as a Context, since
     * inside them this is the callback object.
     */
    private Context                 mContext;

    /**
     * Stays null when the activity is opened without extras, and searchByKeyWords then skips the
     * first search.
     */
    private String keywords = null;
    /**
     * Filled by the search request and read only in its success callback.
     */
    private HYSearchBaikeCacheBean  searchBaikeCacheBean = new HYSearchBaikeCacheBean();
    /**
     * Replaced by the "searchType" extra whenever extras are present.
     */
    private HYBaike.SearchType searchType = HYBaike.SearchType.SearchAll;

    private SearchDrugAdapter       drugAdapter;
    private SearchIllnessAdapter illnessAdapter;
    private HYHome.SearchRecord     searchRecord;

    private HYSearchRemindCacheBean remindCacheBean = new HYSearchRemindCacheBean();

    private ArrayAdapter<String>    remindAdapter;

    /**
     * Backs the suggestion dropdown and is cleared and refilled from remindCacheBean on each
     * successful suggestion request.
     */
    private List<String>            remindkeywords  = new ArrayList<String>();

    /**
     * The adapters are built on these exact list instances, so results are copied in with clear
     * and addAll instead of assigning new lists.
     */
    public List<HYHome.SearchRecord> illnessList      = new ArrayList<HYHome.SearchRecord>();
    public List<HYHome.SearchRecord> drugList   = new ArrayList<HYHome.SearchRecord>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baike_search_result);
        mContext = this;
        // Injection has to come before initView, because the @ViewInject fields are still null
        // until then.
        ViewUtils.inject(this);
        initView();
        searchByKeyWords();
    }

    /**
     * Requests suggestions for the current keywords without a loading indicator or error display,
     * so typing is not interrupted.
     */
    private void loadRemindKeywords() {
        HYSenderResultModel resultModel = HYBaikeSender.senderKeyWords(remindCacheBean, keywords);
        resultModel.isShowLoadding = false;
        resultModel.isShowError = false;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                remindkeywords.clear();
                remindkeywords.addAll(remindCacheBean.resultList);

                // A new ArrayAdapter is attached on each success, so the dropdown always shows the
                // list from the latest response.
                remindAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, remindkeywords);
                actvSearchKeywords.setAdapter(remindAdapter);
                remindAdapter.notifyDataSetChanged();
                LogUtils.e(" remindCacheBean.resultList:" + remindCacheBean.resultList.size());
                for (String s : remindkeywords) {
                    LogUtils.e("for s:" + s);
                }

            }

            // A failed request changes nothing, and the previous suggestions stay in the dropdown.
            @Override
            public void failure(HYResponseModel responseModel) {

            }
        }, this);

    }

    /**
     * Searches only when a keyword is set. A screen opened without extras waits for the user to
     * enter one.
     */
    private void searchByKeyWords() {
        if (keywords != null) {
            getSearchResult();
        }
    }

    private void getSearchResult() {
        HYSenderResultModel resultModel = HYBaikeSender.senderSearchBaike(searchBaikeCacheBean, keywords, searchType);
        // The loading indicator is forced on for the main search, unlike the silent suggestion
        // request.
        resultModel.isShowLoaddingAnyway = true;
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {
            @Override
            public void success(HYResponseModel responseModel) {
                // Each result panel is shown only when its list is non-empty, and either non-empty
                // list makes the scroll view visible. For example, 3 drugs and 0 illnesses shows
                // the drug panel and hides the illness panel and the not-found panel.
                llEmptyResult.setVisibility(View.GONE);
                if (searchBaikeCacheBean.drugList.isEmpty()) {
                    llDrug.setVisibility(View.GONE);
                } else {
                    slSearchResult.setVisibility(View.VISIBLE);
                    llDrug.setVisibility(View.VISIBLE);
                    drugList.clear();
                    drugList.addAll(searchBaikeCacheBean.drugList);
                    drugAdapter.notifyDataSetChanged();
                    // Called after notifyDataSetChanged, so the height is computed from the rows
                    // of the new data.
                    ListViewUtils.setListViewHeightBasedOnChildren(lvDrug);
                    LogUtils.e("drugList:" + drugList.size());
                }
                if (searchBaikeCacheBean.illnessList.isEmpty()) {
                    llIllness.setVisibility(View.GONE);

                } else {
                    slSearchResult.setVisibility(View.VISIBLE);
                    llIllness.setVisibility(View.VISIBLE);
                    illnessList.clear();
                    illnessList.addAll(searchBaikeCacheBean.illnessList);
                    illnessAdapter.notifyDataSetChanged();
                    ListViewUtils.setListViewHeightBasedOnChildren(lvIllness);
                    LogUtils.e("illnessList:" + illnessList.size());
                }
                // When both lists are empty, the scroll view is hidden and the keyword is
                // formatted into the not-found string, which is then parsed as HTML.
                if (searchBaikeCacheBean.drugList.isEmpty() && searchBaikeCacheBean.illnessList.isEmpty()) {
                    slSearchResult.setVisibility(View.GONE);
                    llEmptyResult.setVisibility(View.VISIBLE);
                    tvKeywords.setText(Html.fromHtml(String.format(getResources().getString(R.string.baike_search_not_found),keywords)));
                }

            }

            @Override
            public void failure(HYResponseModel responseModel) {
                // A failed request shows the server's error text and then the same not-found panel
                // as an empty result.
                Toast.makeText(mContext, responseModel.errorInfo, Toast.LENGTH_LONG).show();

                slSearchResult.setVisibility(View.GONE);
                llEmptyResult.setVisibility(View.VISIBLE);
                tvKeywords.setText(Html.fromHtml(String.format(getResources().getString(R.string.baike_search_not_found),keywords)));
            }
        }, this);
    }

    private void initView() {
        // The keyboard starts hidden, and the window resizes instead of being covered when the
        // keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            keywords = bundle.getString("keyWords");
            // The text is set before the watcher is attached below, so the initial keyword does
            // not trigger a suggestion request.
            actvSearchKeywords.setText(keywords);
            searchType = (HYBaike.SearchType) bundle.getSerializable("searchType");
        }
        actvSearchKeywords.addTextChangedListener(textWatcher);
        // Picking a suggestion makes the row's text the keyword and searches immediately, without
        // the blank check the search button applies.
        actvSearchKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textview = (TextView) view;
                keywords = textview.getText().toString();
                getSearchResult();
            }

        });
        actionBar.setTitle(getResources().getString(R.string.baike_home_title));
        actionBar.setConfirmVisible(View.VISIBLE);
        actionBar.setConfirmImage(R.drawable.back_to_hall);

        // Both adapters share the activity's lists, and the success callback refreshes them in
        // place.
        drugAdapter = new SearchDrugAdapter(mContext, drugList);
        illnessAdapter = new SearchIllnessAdapter(mContext, illnessList);
        lvDrug.setAdapter(drugAdapter);
        lvDrug.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Both result lists open a tapped record the same way, through showSearchRecord.
                searchRecord = (HYHome.SearchRecord) adapterView.getItemAtPosition(position);
                showSearchRecord(searchRecord);
            }
        });

        lvIllness.setAdapter(illnessAdapter);
        lvIllness.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                searchRecord = (HYHome.SearchRecord) adapterView.getItemAtPosition(position);
                showSearchRecord(searchRecord);
            }
        });

    }

    /**
     * Opens the record's URL in WebViewActivity with back navigation enabled and no action bar,
     * passing the request under the "h5Request" key.
     */
    private void showSearchRecord(HYHome.SearchRecord record) {
        H5Request h5ProfileRequest = new H5Request();
        h5ProfileRequest.setUrl(record.getUrl());
        h5ProfileRequest.setIsBackable(true);
        h5ProfileRequest.setIsShowActionBar(false);

        Intent intent = new Intent(mContext, WebViewActivity.class);
        Bundle bundleProfile = new Bundle();
        bundleProfile.putSerializable("h5Request", h5ProfileRequest);
        intent.putExtras(bundleProfile);
        startActivity(intent);
    }

    @OnClick({ R.id.ib_back, R.id.bt_ab_confirm,R.id.ib_search_done,R.id.ib_baike_illness,R.id.ib_baike_drug })
    public void clickView(View v) {

        switch (v.getId()) {
        case R.id.ib_back:
            finish();
            break;
        case R.id.bt_ab_confirm:
            // The confirm button goes to the home page and closes this screen, so back from the
            // home page does not return here.
            Intent intent = new Intent(mContext, HomePageActivity.class);
            startActivity(intent);
            finish();
            break;
        case R.id.ib_search_done:
            // Reads the field directly instead of trusting the keywords field. Blank text shows
            // the hint toast and sends no request.
            keywords = actvSearchKeywords.getText().toString();
            if (StringUtils.isBlank(keywords)) {
                Toast.makeText(mContext, R.string.baike_search_hint, Toast.LENGTH_SHORT).show();
            } else {
                searchByKeyWords();
            }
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

    /**
     * Each edit copies the text into keywords, so a later search button press uses what was typed.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            keywords = s.toString();

            // Suggestions are requested only for non-blank text longer than one character. For
            // example, "a" sends nothing and "ab" sends a request.
            if (StringUtils.isNotBlank(keywords) && keywords.length()>1) {
                loadRemindKeywords();
            }

        }
    };
}
