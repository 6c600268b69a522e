// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi.IWXAPI), which cannot be had here:
// an app's link to the WeChat client on the device (see WXAPIFactory).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** Hands the request to the WeChat client; false when it cannot (WeChat not installed). */
	boolean sendReq(BaseReq req);

	/** Reads the WeChat response the intent carries and gives it to the handler. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();
}
