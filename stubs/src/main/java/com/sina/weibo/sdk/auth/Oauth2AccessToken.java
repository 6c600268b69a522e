// Stand-in for the Weibo SDK's Oauth2AccessToken (com.sina.weibo.sdk.auth.Oauth2AccessToken), which
// cannot be had here: a Weibo user's access token, read from the access_token answer (JSON from the
// web API, or the Bundle the Weibo client answers a sign-in with).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2AccessToken {
	private String uid = "";
	private String token = "";
	private String refreshToken = "";
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	private Oauth2AccessToken(String uid, String token, String refreshToken, String expiresIn) {
		this.uid = uid;
		this.token = token;
		this.refreshToken = refreshToken;
		if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	/** The token of a JSON access_token answer, or null when it is not one. */
	public static Oauth2AccessToken parseAccessToken(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			return new Oauth2AccessToken(obj.optString("uid"), obj.optString("access_token"),
					obj.optString("refresh_token"), obj.optString("expires_in"));
		} catch (JSONException | RuntimeException e) {
			return null;
		}
	}

	/** The token of the Weibo client's sign-in answer. */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		return values == null ? null : new Oauth2AccessToken(values.getString("uid"), values.getString("access_token"),
				values.getString("refresh_token"), values.getString("expires_in"));
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
