// Stands in for xUtils 2.x ResponseInfo: what a successful HttpUtils.send hands to onSuccess.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}
}
