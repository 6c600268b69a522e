/*
 * Runs one HTTP GET, or a POST when usePost is set, off the UI thread. It makes up to three
 * attempts until a response body is read, then hands the text to a TextCallback on the UI thread.
 * startRequest stores the listener and starts the task, and doInBackground loops over sendRequest
 * and readStream. onPostExecute passes the result through onResult to onResponse or onFailure, and
 * cancellation goes through onCancelled to onFailure. The listener is cleared after its first
 * notification, so each task reports at most once.
 */
package com.lanvotec.plugin.sns.qihoo360;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvotec.util.KTLog;
import com.qihoopay.insdk.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

/**
 * http数据请求异步类
 */
public class HttpTask extends AsyncTask<String, Void, String> {

	private static final String tag = "SdkHttpTask";
	
	/**
	 * Receives exactly one outcome; nulled after notifying so a later cancel or result cannot
	 * report twice.
	 */
	private TextCallback listener;
	private boolean usePost;
	private ArrayList<NameValuePair> postParams;
	/**
	 * Counts attempts made by doInBackground; reset to zero by startRequest.
	 */
	private int retryCount;
	private Context context;

	public HttpTask(Context context) {
		this.context = context;
	}

	public void startRequest(TextCallback listener,String uri) {
		this.listener = listener;
		this.usePost = false;
		this.retryCount = 0;
		// An AsyncTask may be executed only once, so every request needs a fresh HttpTask, which
		// is what TokenClient and UserInfoClient create.
		this.execute(uri);
	}
	
	protected String doInBackground(String... params) {
		String ret = null;

		// A non-200 status, a missing entity or stream, a failed read or a caught exception leaves
		// ret null and uses up one attempt. For example, two IOExceptions followed by a 200
		// response return the body on the third attempt, and three failures return null.
		while ((ret == null) && (this.retryCount < 3)) {
			if (isCancelled()) {
				return null;
			}
			try {
				String uri = params[0];

				HttpResponse httpResp = sendRequest(this.context, uri);
				// A response that arrives after cancel is dropped so no body is read for a task
				// nobody will notify.
				if ((httpResp != null) && (!isCancelled())
						&& (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
					HttpEntity entity = httpResp.getEntity();
					if (entity != null) {
						InputStream is = entity.getContent();
						if (is != null) {
							ret = readStream(is);
						}
					}
				}
			} catch (SSLHandshakeException ex) {
				KTLog.e(tag, "doInBackground failed SSLHandshakeException", ex);
			} catch (UnsupportedEncodingException ex) {
				KTLog.e(tag, "doInBackground failed UnsupportedEncodingException", ex);
			} catch (ClientProtocolException ex) {
				KTLog.e(tag, "doInBackground failed ClientProtocolException", ex);
			} catch (IOException ex) {
				KTLog.e(tag, "doInBackground failed IOException", ex);
			}
			// Incremented after every attempt, successful or not; the loop condition ends the loop
			// once ret is set.
			this.retryCount += 1;
		}
		return ret;
	}

	/**
	 * Cancellation is reported as onFailure, so callers learn that a superseded request ended.
	 */
	protected void onCancelled() {
		super.onCancelled();
		if (this.listener != null) {
			this.listener.onFailure();
			this.listener = null;
		}
	}

	protected void onResult(String result) {
		super.onPostExecute(result);
		// A task cancelled after finishing its background work still notifies nobody here, since
		// onCancelled handles that case.
		if ((this.listener != null) && (!isCancelled())) {
			if (result != null) {
				this.listener.onResponse(result);
			} else {
				this.listener.onFailure();
			}

			this.listener = null;
		}
	}

	private HttpResponse sendRequest(Context context, String uri)
			throws SSLHandshakeException, ClientProtocolException, IOException {
		if (this.usePost) {
			return HttpUtils.post(context, uri, this.postParams);
		}
		return HttpUtils.get(context, uri);
	}

	/**
	 * Lines are joined without separators, so a body "a\nb" becomes "ab". The default charset is
	 * used, and a read error returns null, which doInBackground counts as a failed attempt.
	 */
	private static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			KTLog.e(tag, "convertStreamToString failed IOException", e);
			return null;
		} finally {
			try {
				// Closed in finally so the stream is released on both the success and the error
				// path.
				is.close();
			} catch (IOException e) {
				KTLog.e(tag, "convertStreamToString failed", e);
			}
		}
		return sb.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}
	
}
