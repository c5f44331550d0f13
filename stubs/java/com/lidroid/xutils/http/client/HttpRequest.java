// Stands in for xUtils 2.x HttpRequest: here only its HttpMethod, the method HttpUtils.send uses.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		POST
	}
}
