package com.j1.healthcare.patient.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PullUpDownListViewTest {

	/**
	 * The list screens load through startPullRefresh, before their adapter is set, and stop the
	 * refresh inside onRefresh: each start must reach onRefresh, and the list keeps one header.
	 */
	@Test
	public void startPullRefreshCallsOnRefreshEachTime() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final PullUpDownListView listView = new PullUpDownListView(activity);
		final int[] refreshes = {0};
		listView.setListViewListener(new PullUpDownListView.IListViewListener() {
			@Override
			public void onRefresh() {
				refreshes[0]++;
				listView.stopRefresh();
			}

			@Override
			public void onLoadMore() {
			}
		});
		listView.startPullRefresh();
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>()));
		listView.startPullRefresh();
		assertEquals(2, refreshes[0]);
		assertEquals(1, listView.getHeaderViewsCount());
	}
}
