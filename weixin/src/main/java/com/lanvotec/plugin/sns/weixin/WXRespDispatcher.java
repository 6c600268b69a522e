/*
 * Keeps one shared static listener and forwards each WeChat response to it, so only the most
 * recently set listener is told.
 */
package com.lanvotec.plugin.sns.weixin;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * The slot the plugin fills before it asks WeChat something; the host's
 * {@code <package>.wxapi.WXEntryActivity} hands each WeChat response to {@link #dispatch}.
 */
public class WXRespDispatcher {
	/**
	 * dispatch never clears this, so the listener keeps getting responses until it is replaced.
	 */
	public static WXRespListener listener;

	/** Passes the response to the listener set last; does nothing when none is set. */
	public static void dispatch(BaseResp resp) {
		if (listener != null) {
			listener.onResp(resp);
		}
	}
}
