/*
 * Exchanges a login authorization code for a TokenInfo with an HTTPS GET, keeping only one token
 * request in flight.
 */
package com.lanvotec.plugin.sns.qihoo360;

import android.content.Context;

public class TokenClient {
	/**
	 * Starting a new request cancels this task; its listener then gets onFailure, so the earlier
	 * caller receives onTokenInfo(null).
	 */
	private static HttpTask currentTask;

	public static synchronized void requestAccessToken(Context context, String code, String appKey, String secret,final TokenCallback callback) {
		String uri = "https://openapi.360.cn/oauth2/access_token?grant_type=authorization_code&code=" + code + "&client_id=" + appKey + "&client_secret=" + secret + "&redirect_uri=oob";
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		currentTask = new HttpTask(context);
		currentTask.startRequest(new TextCallback() {
			public void onResponse(String response) {
				TokenInfo result = TokenInfo.parse(response);
				callback.onTokenInfo(result);

				TokenClient.currentTask = null;
			}

			// Failure arrives as a null TokenInfo, so callers handle both outcomes in one method.
			public void onFailure() {
				callback.onTokenInfo(null);

				TokenClient.currentTask = null;
			}
		}, uri);
	}
	
}
