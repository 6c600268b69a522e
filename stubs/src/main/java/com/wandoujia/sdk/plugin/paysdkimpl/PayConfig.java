// Stand-in for the Wandoujia SDK's configuration (com.wandoujia.sdk.plugin.paysdkimpl.PayConfig), which
// cannot be had here: remembers the app key and secret that the login presents.
package com.wandoujia.sdk.plugin.paysdkimpl;

import android.content.Context;

public class PayConfig {
	static String appKey;
	static String appSecret;

	public static void init(Context context, String appKey, String appSecret) {
		PayConfig.appKey = appKey;
		PayConfig.appSecret = appSecret;
	}
}
