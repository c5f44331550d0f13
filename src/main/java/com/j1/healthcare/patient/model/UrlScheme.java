package com.j1.healthcare.patient.model;

/**
 * One item of res/xml/scheme_config.xml: the url host (path), the intent action it opens (target)
 * and whether the user must log in first (authentication).
 */
public class UrlScheme {
	private String path;
	private String target;
	private boolean authentication;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public boolean isAuthentication() {
		return authentication;
	}

	public void setAuthentication(boolean authentication) {
		this.authentication = authentication;
	}
}
