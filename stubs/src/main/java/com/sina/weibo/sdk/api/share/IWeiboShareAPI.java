// Stand-in for the Weibo SDK's IWeiboShareAPI (com.sina.weibo.sdk.api.share.IWeiboShareAPI), which
// cannot be had here: the app's link to the Weibo client on the device.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {
	boolean isWeiboAppInstalled();

	/** Hands the share to the Weibo client; false when there is no client to take it. */
	boolean sendRequest(SendMultiMessageToWeiboRequest request);

	/** Reads the client's answer from the intent it returned with; false when it holds none. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
