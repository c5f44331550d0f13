package com.j1.healthcare.patient.activity;

import android.app.Activity;

/**
 * Common superclass of the app's screens. The tab screens also run embedded in HomePageActivity's
 * ActivityGroup, so it adds nothing to the window.
 */
public class BaseActivity extends Activity {
}
