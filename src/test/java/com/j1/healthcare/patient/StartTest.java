package com.j1.healthcare.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.j1.healthcare.patient.activity.GuideActivity;
import com.j1.healthcare.patient.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestServer {

	/** A first run goes from the splash to the guide, whose start button opens the home page; a second run skips the guide. */
	@Test
	public void guideOnlyOnTheFirstRun() throws Exception {
		List<Activity> first = new ArrayList<Activity>();
		AppRun.start(first::add).finish();
		assertEquals(2, first.size());
		assertTrue(first.get(0) instanceof WelcomeActivity);
		assertTrue(first.get(1) instanceof GuideActivity);

		List<Activity> second = new ArrayList<Activity>();
		AppRun.start(second::add);
		assertEquals(1, second.size());
	}
}
