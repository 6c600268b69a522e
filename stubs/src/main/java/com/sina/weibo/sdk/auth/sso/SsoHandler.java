// Stand-in for the Weibo SDK's SsoHandler (com.sina.weibo.sdk.auth.sso.SsoHandler), which cannot be
// had here: sign-in through the Weibo client app, which answers with the token of the user signed
// in on it (uid, access_token, expires_in, refresh_token); standin.WeiboApi answers as the client.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import standin.WeiboApi;

public class SsoHandler {
	private final Activity activity;
	private final WeiboAuth auth;

	public SsoHandler(Activity activity, WeiboAuth auth) {
		this.activity = activity;
		this.auth = auth;
	}

	public void authorize(WeiboAuthListener listener) {
		// Without the client this stub reports an error, where the SDK falls back to the web
		// sign-in.
		if (!WeiboShareSDK.createWeiboAPI(activity, auth.getAppKey()).isWeiboAppInstalled()) {
			listener.onWeiboException(new WeiboException("the Weibo client is not installed"));
			return;
		}
		WeiboApi.approve(auth.getAppKey(), true, listener);
	}
}
