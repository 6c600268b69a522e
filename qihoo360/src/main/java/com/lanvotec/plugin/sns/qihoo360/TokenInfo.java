/*
 * Parses the Qihoo 360 token endpoint's response into a TokenInfo that holds only the access
 * token. Every unusable input gives null instead of an exception.
 */
package com.lanvotec.plugin.sns.qihoo360;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of https://openapi.360.cn/oauth2/access_token.
 */
public class TokenInfo {
	private String accessToken;

	/**
	 * The token info of the response, or null when it holds no access token (an error body, or no
	 * response).
	 */
	public static TokenInfo parse(String response) {
		// Null and "" both end here without reaching the JSON parser.
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			// A well-formed JSON body without "access_token", such as an error reply, also gives
			// null.
			if (!json.has("access_token")) {
				return null;
			}
			TokenInfo info = new TokenInfo();
			info.accessToken = json.getString("access_token");
			return info;
		} catch (JSONException e) {
			return null;
		}
	}

	public String getAccessToken() {
		return accessToken;
	}
}
