package com.j1.healthcare.patient;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
