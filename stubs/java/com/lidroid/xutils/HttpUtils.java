// Stands in for xUtils 2.x HttpUtils: send posts RequestParams' files as multipart/form-data over
// HttpURLConnection on a background thread and calls the RequestCallBack back on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpUtils {

	private int timeout = 15 * 1000;

	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * Unlike xUtils HttpUtils, whose send returns an HttpHandler that can cancel the request, this
	 * stub returns nothing and starts a new thread for each call, and the body it posts holds only
	 * the files in RequestParams.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(callBack::onStart);
		new Thread(() -> {
			try {
				final ResponseInfo<String> info = upload(method, url, params, callBack, main);
				main.post(() -> callBack.onSuccess(info));
			} catch (final HttpException e) {
				main.post(() -> callBack.onFailure(e, e.getMessage()));
			}
		}, "HttpUtils").start();
	}

	private ResponseInfo<String> upload(HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<String> callBack, Handler main) throws HttpException {
		String boundary = "----HttpUtils" + System.nanoTime();
		List<byte[]> heads = new ArrayList<byte[]>();
		long total = 0;
		for (Map.Entry<String, File> part : params.getFiles().entrySet()) {
			byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
					+ "\"; filename=\"" + part.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
			heads.add(head);
			total += head.length + part.getValue().length() + 2;
		}
		byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		total += end.length;

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(total);
			OutputStream out = conn.getOutputStream();
			long current = 0;
			int i = 0;
			for (File file : params.getFiles().values()) {
				byte[] head = heads.get(i++);
				out.write(head);
				InputStream in = new FileInputStream(file);
				try {
					current += head.length + copy(in, out) + 2;
				} finally {
					in.close();
				}
				out.write('\r');
				out.write('\n');
				loading(main, callBack, total, current, true);
			}
			out.write(end);
			out.close();
			loading(main, callBack, total, total, true);

			int code = conn.getResponseCode();
			if (code >= 300) {
				throw new HttpException(code, code + " " + conn.getResponseMessage());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			loading(main, callBack, body.size(), body.size(), false);
			return new ResponseInfo<String>(code, new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new HttpException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void loading(Handler main, final RequestCallBack<String> callBack, final long total,
			final long current, final boolean isUploading) {
		main.post(() -> callBack.onLoading(total, current, isUploading));
	}

	static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long count = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
}
