/*
 * One-method callback that dispatch invokes with each WeChat BaseResp.
 */
package com.lanvotec.plugin.sns.weixin;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Told of the next response WeChat sends to the host's WXEntryActivity.
 */
public interface WXRespListener {
	void onResp(BaseResp resp);
}
