// Stand-in for the Weibo SDK's AsyncWeiboRunner (com.sina.weibo.sdk.net.AsyncWeiboRunner), which
// cannot be had here: runs a request to the Weibo web API over HTTPS on a worker thread and answers
// the listener there (the body on success, the Weibo error body as a WeiboException otherwise).
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AsyncWeiboRunner {
	public static void request(final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String body = open(url, params.encode(), "POST".equals(httpMethod));
					listener.onComplete(body);
				} catch (WeiboException e) {
					listener.onError(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}).start();
	}

	private static String open(String url, String query, boolean post) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(post || query.isEmpty() ? url : url + "?" + query)
				.openConnection();
		if (post) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(query.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		try (InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream()) {
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new WeiboException(body);
			}
			return body;
		} finally {
			connection.disconnect();
		}
	}
}
