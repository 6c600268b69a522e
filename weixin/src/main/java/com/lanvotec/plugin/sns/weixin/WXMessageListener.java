/*
 * Declares the one callback through which a received WXMediaMessage is passed to whoever
 * registered it.
 */
package com.lanvotec.plugin.sns.weixin;

import cn.sharesdk.wechat.utils.WXMediaMessage;

/**
 * Takes a message that WeChat hands to the app's WXEntryActivity (see KTShareSdkWXCallbackActivity).
 */
public interface WXMessageListener {
	void handleMessage(WXMediaMessage msg);
}
