/*
 * Drives the health encyclopedia the way a user would. Each test starts the app, taps the hall
 * tab's wiki button and moves through the home, illness, drug and search-result screens. Answers
 * from the server arrive after a screen opens, so checks wait through TestServer.idleUntil instead
 * of reading at once. The static helpers at the bottom turn adapters and lists into plain strings
 * so whole lists can be compared with assertEquals. One test empties and then refills the shared
 * server records, so other tests still find the data.
 */
package com.j1.healthcare.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.pb.model.HYBaike;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import standin.TestServer;

/** The health encyclopedia from the hall: its home, search, illnesses and drugs. */
@RunWith(RobolectricTestRunner.class)
public class BaikeHomeActivityTest extends TestServer {


	@Test
	public void theHomeShowsTheEntryCountAndOpensBothSections() throws Exception {
		BaikeHomeActivity baike = open();
		// The summary fills in only after the activity has opened, so it is polled until it
		// matches rather than read once.
		TestServer.idleUntil(() -> "已收录17个词条".equals(AccountTest.text(baike, R.id.tv_baike_summary)));
		assertEquals(BaikeIllnessActivity.class, AccountTest.opens(baike, R.id.ib_baike_illness));
		assertEquals(BaikeDrugActivity.class, AccountTest.opens(baike, R.id.ib_baike_drug));
	}

	@Test
	public void typingSuggestsAndAChosenSuggestionIsSearchedEverywhere() throws Exception {
		BaikeHomeActivity baike = open();
		// With an empty box, the search button only shows the hint toast and starts no result
		// screen.
		baike.findViewById(R.id.ib_search_done).performClick();
		assertEquals(baike.getString(R.string.baike_search_hint), ShadowToast.getTextOfLatestToast());
		AutoCompleteTextView search = baike.findViewById(R.id.actv_search);
		search.setText("感冒");
		// items() returns an empty list while the adapter is null or empty, so the wait keeps
		// polling until all three suggestions are in.
		TestServer.idleUntil(() -> items(search.getAdapter()).equals(Arrays.asList("感冒", "感冒灵颗粒", "感冒清热颗粒")));
		ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Position 1 is the second suggestion, "感冒灵颗粒". The row view built by getView is passed as
		// the clicked view.
		suggestions.performItemClick(suggestions.getAdapter().getView(1, null, suggestions), 1, 1);
		BaikeSearchResultActivity result = AppRun.next(BaikeSearchResultActivity.class);
		// A suggestion picked on the home screen searches every type. Only a drug matches here, so
		// the illness section stays hidden.
		assertEquals(HYBaike.SearchType.SearchAll, result.getIntent().getSerializableExtra("searchType"));
		ListView drugs = result.findViewById(R.id.lv_drug);
		TestServer.idleUntil(() -> titles(drugs).equals(Arrays.asList("感冒灵颗粒")));
		assertEquals(View.GONE, result.findViewById(R.id.ll_illness_result).getVisibility());
	}

	@Test
	public void resultsShowWhatTheKeywordFindsOrThatNothingWasFound() throws Exception {
		BaikeIllnessActivity illness = openIllness();
		((TextView) illness.findViewById(R.id.actv_search)).setText("感冒");
		// Searching from the illness screen limits the results to illnesses, so the drug section
		// is hidden.
		illness.findViewById(R.id.ib_search_done).performClick();
		BaikeSearchResultActivity result = AppRun.next(BaikeSearchResultActivity.class);
		// searched among the illnesses only
		ListView illnesses = result.findViewById(R.id.lv_illness);
		TestServer.idleUntil(() -> titles(illnesses).equals(Arrays.asList("感冒", "流行性感冒")));
		assertEquals(View.GONE, result.findViewById(R.id.ll_drug_result).getVisibility());
		// Position 1 is the second illness, "流行性感冒", and the tap opens that illness's web page.
		assertEquals("http://mobile-web.example/baike/illness/2.html", page(() -> illnesses.performItemClick(null, 1, 1)));

		TextView search = result.findViewById(R.id.actv_search);
		search.setText("头痛");
		result.findViewById(R.id.ib_search_done).performClick();
		// A keyword with no matches shows the empty view, puts the keyword into its message and
		// hides the result scroll.
		TestServer.idleUntil(() -> result.findViewById(R.id.ll_empty_result).getVisibility() == View.VISIBLE);
		assertEquals("没有找到与“头痛”相关的内容", AccountTest.text(result, R.id.tv_keywords));
		assertEquals(View.GONE, result.findViewById(R.id.sl_search_result).getVisibility());
		// found again: the not-found text goes
		search.setText("骨折");
		result.findViewById(R.id.ib_search_done).performClick();
		TestServer.idleUntil(() -> titles(illnesses).equals(Arrays.asList("骨折")));
		assertEquals(View.VISIBLE, result.findViewById(R.id.sl_search_result).getVisibility());
		assertEquals(View.GONE, result.findViewById(R.id.ll_empty_result).getVisibility());

		assertEquals(BaikeIllnessActivity.class, AccountTest.opens(result, R.id.ib_baike_illness));
		assertEquals(BaikeDrugActivity.class, AccountTest.opens(result, R.id.ib_baike_drug));
		// The confirm button goes to the home page and finishes the result screen itself.
		assertEquals(HomePageActivity.class, AccountTest.opens(result, R.id.bt_ab_confirm));
		assertTrue(result.isFinishing());
	}

	@Test
	public void illnessesByDepartmentComeFromTheServerAndThenFromTheCache() throws Exception {
		BaikeIllnessActivity illness = openIllness();
		AdapterView<?> departments = illness.findViewById(R.id.nsgv_headtitle);
		ExpandableListView groups = illness.findViewById(R.id.elv_department);
		TestServer.idleUntil(() -> items(departments.getAdapter()).equals(Arrays.asList("内科", "外科")));
		assertEquals(Arrays.asList("呼吸内科", "消化内科"), groupNames(groups));
		// Position 1 is the second department, "外科". The tap replaces the expandable groups with
		// that department's groups.
		departments.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("骨科"), groupNames(groups));
		groups.expandGroup(0);
		// getChildView builds the child row, which holds its own grid of illnesses. That grid is
		// what gets tapped.
		AdapterView<?> ills = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups).findViewById(R.id.nsgv_child_department);
		assertEquals(Arrays.asList("骨折"), items(ills.getAdapter()));
		Intent page = pageIntent(() -> ills.performItemClick(null, 0, 0));
		assertEquals("骨折", ((H5Request) page.getSerializableExtra("h5Request")).getTitle());
		assertEquals("http://mobile-web.example/baike/illness/4.html", ((H5Request) page.getSerializableExtra("h5Request")).getUrl());

		// opened again while the server has no departments
		List<String[]> records = new ArrayList<String[]>(server.records("illness"));
		server.records("illness").clear();
		try {
			AdapterView<?> cached = openIllness().findViewById(R.id.nsgv_headtitle);
			// The server now has no departments, so the two shown must come from what the first
			// open stored.
			TestServer.idleUntil(() -> items(cached.getAdapter()).equals(Arrays.asList("内科", "外科")));
		} finally {
			server.records("illness").addAll(records);
		}
	}

	@Test
	public void drugsByClassPageByTensAndTheConsultButtonCalls() throws Exception {
		open().findViewById(R.id.ib_baike_drug).performClick();
		BaikeDrugActivity drug = AppRun.next(BaikeDrugActivity.class);
		ListView list = drug.findViewById(R.id.lv_drug_list);
		AdapterView<?> classes = drug.findViewById(R.id.nsgv_headtitle);
		// The first page holds ten drugs. drugs() skips rows that are not Drug items, such as the
		// footer.
		TestServer.idleUntil(() -> drugs(list).size() == 10);
		assertEquals(Arrays.asList("感冒发热", "肠胃用药"), items(classes.getAdapter()));
		assertEquals("感冒灵颗粒", drugs(list).get(0));
		// the footer loads more
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		TestServer.idleUntil(() -> drugs(list).size() == 11);
		classes.performItemClick(null, 1, 1);
		TestServer.idleUntil(() -> drugs(list).equals(Arrays.asList("奥美拉唑肠溶胶囊", "蒙脱石散")));
		// List positions also count the rows that are not drugs, so position 3 is the second drug
		// of this class, not the fourth.
		Intent page = pageIntent(() -> list.performItemClick(null, 3, 3));
		assertEquals("蒙脱石散", ((H5Request) page.getSerializableExtra("h5Request")).getTitle());
		assertEquals("http://mobile-web.example/baike/drug/13.html", ((H5Request) page.getSerializableExtra("h5Request")).getUrl());

		drug.findViewById(R.id.tv_consult_doctor).performClick();
		Intent call = AccountTest.started();
		// The consult button starts a call intent aimed at a fixed tel: number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	/**
	 * Starts the app, taps the wiki button on the hall tab and returns the encyclopedia home that
	 * opens.
	 */
	static BaikeHomeActivity open() throws Exception {
		AppRun.tab(AppRun.start()).findViewById(R.id.rl_health_wiki).performClick();
		return AppRun.next(BaikeHomeActivity.class);
	}

	static BaikeIllnessActivity openIllness() throws Exception {
		open().findViewById(R.id.ib_baike_illness).performClick();
		return AppRun.next(BaikeIllnessActivity.class);
	}

	static Intent pageIntent(Runnable tap) throws InterruptedException {
		tap.run();
		Intent page = AccountTest.started();
		// Every item tap checked here must open WebViewActivity. The intent is returned so callers
		// can read its H5Request.
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		return page;
	}

	static String page(Runnable tap) throws InterruptedException {
		return ((H5Request) pageIntent(tap).getSerializableExtra("h5Request")).getUrl();
	}

	static List<String> items(Adapter adapter) {
		List<String> items = new ArrayList<String>();
		// A null adapter yields an empty list instead of failing. Items are compared by their
		// String.valueOf text.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			items.add(String.valueOf(adapter.getItem(i)));
		}
		return items;
	}

	static List<String> groupNames(ExpandableListView groups) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
			// Group objects are cast to String, so groups that are not strings would fail here.
			names.add((String) groups.getExpandableListAdapter().getGroup(i));
		}
		return names;
	}

	/** The titles of the search results a list shows. */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((HYHome.SearchRecord) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	static List<String> drugs(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Only Drug items are named. Footer and other rows are skipped, so the result can be
			// shorter than getCount().
			if (list.getItemAtPosition(i) instanceof HYDossier.Drug) {
				names.add(((HYDossier.Drug) list.getItemAtPosition(i)).getName());
			}
		}
		return names;
	}
}
