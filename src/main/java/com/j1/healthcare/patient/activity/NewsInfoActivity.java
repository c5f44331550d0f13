/*
 * An activity with no members of its own; it behaves as BaseActivity.
 */
package com.j1.healthcare.patient.activity;

public class NewsInfoActivity extends BaseActivity {

}
