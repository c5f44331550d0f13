/*
 * Drives the health news list reached from the home tab. It waits on the main looper for the day
 * rows, pulls down for earlier days until the end toast, and opens one news item's page. It then
 * checks that the title button returns to the single-task home page. Last, it reopens the list
 * with the server's news records emptied to see that the days already loaded still show.
 */
package com.j1.healthcare.patient.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import com.j1.healthcare.patient.AppRun;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.view.PullUpDownListView;
import com.j1.pb.model.HYHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TestServer;

/** Health news by day from the hall. */
@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest extends TestServer {


	@Test
	public void newsByDayPagesByPullAndShowsTheCachedDaysFirst() throws Exception {
		HomePageActivity home = AppRun.start();
		NewsListActivity news = open(home);
		PullUpDownListView list = news.findViewById(R.id.lv_news);
		// The first load shows two days, oldest at the top.
		TestServer.idleUntil(() -> dates(list).equals(Arrays.asList("2026-10-31", "2026-11-01")));
		// pulled down: the days before
		list.startPullRefresh();
		TestServer.idleUntil(() -> dates(list).equals(Arrays.asList("2026-10-30", "2026-10-31", "2026-11-01")));
		// A second pull finds no earlier day, so the list stays as it is and the toast says the
		// data has finished loading.
		list.startPullRefresh();
		AccountTest.toast("数据已经加载完毕.");

		// a day's second news opens its page
		ListView day = list.getAdapter().getView(3, null, list).findViewById(R.id.lv_news_by_day);
		day.getAdapter().getView(1, null, day).findViewById(R.id.ll_news).performClick();
		Intent page = AccountTest.started();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://mobile-web.example/news/4.html", ((H5Request) page.getSerializableExtra("h5Request")).getUrl());

		// the title button goes back to the home page there is, not to a new one
		news.findViewById(R.id.bt_ab_confirm).performClick();
		Intent hall = AccountTest.started();
		assertEquals(HomePageActivity.class.getName(), hall.getComponent().getClassName());
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
				RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(hall.getComponent(), 0).launchMode);

		// opened again while the server has no news: the days seen before
		List<String[]> records = new ArrayList<String[]>(server.records("news"));
		server.records("news").clear();
		try {
			PullUpDownListView again = open(home).findViewById(R.id.lv_news);
			// With no records on the server, the three days can only come from what the app kept
			// from the earlier visit.
			TestServer.idleUntil(() -> dates(again).equals(Arrays.asList("2026-10-30", "2026-10-31", "2026-11-01")));
		} finally {
			server.records("news").addAll(records);
		}
	}

	static NewsListActivity open(HomePageActivity home) throws Exception {
		home.findViewById(R.id.ll_home).performClick();
		AppRun.tab(home).findViewById(R.id.rl_health_news).performClick();
		return AppRun.next(NewsListActivity.class);
	}

	/** The days the list shows, top to bottom. */
	static List<String> dates(ListView list) {
		List<String> dates = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The instanceof check skips rows that are not days, such as the header.
			if (list.getItemAtPosition(i) instanceof HYHome.NewsByDay) {
				dates.add(((HYHome.NewsByDay) list.getItemAtPosition(i)).getDate());
			}
		}
		return dates;
	}
}
