// Stand-in for the Weibo SDK's WeiboAuth (com.sina.weibo.sdk.auth.WeiboAuth), which cannot be had
// here: the web sign-in. Weibo's login page would answer a code once the user signed in there
// approves the app; standin.WeiboApi answers as that page would.
package com.sina.weibo.sdk.auth;

import android.content.Context;

import standin.WeiboApi;

public class WeiboAuth {
	private final String appKey;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}

	/** Signs in on the web page: onComplete with the "code" to exchange at open.weibo.cn. */
	public void authorize(WeiboAuthListener listener, int type) {
		// Ignores type, redirectUrl and scope, each of which the SDK uses.
		WeiboApi.approve(appKey, false, listener);
	}
}
