/*
 * Receives WeChat's callback intents. On creation it builds a WeChat API object with the
 * WEIXIN_APPID manifest meta-data value and passes the launch intent to it, with this activity as
 * the event handler. It then finishes. Each response that reaches onResp is forwarded unchanged to
 * WXRespDispatcher.
 */
package com.lanvotec.example.wxapi;

import android.os.Bundle;

import com.lanvotec.plugin.sns.weixin.KTShareSdkWXCallbackActivity;
import com.lanvotec.plugin.sns.weixin.WXRespDispatcher;
import com.lanvotec.util.SysUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The activity WeChat starts with its answers: hands each response to the WeChat plugin, and
 * WeChat's messages to the ShareSDK WeChat plugin.
 */
public class WXEntryActivity extends KTShareSdkWXCallbackActivity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate runs first, so the parent KTShareSdkWXCallbackActivity sets up before the
		// intent is handled here.
		WXAPIFactory.createWXAPI(this, SysUtils.getMetaData(this, "WEIXIN_APPID"), false)
				.handleIntent(getIntent(), this);
		// Finishes right after handling, so the activity never stays in front of the host.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every response is forwarded, whatever its type or error code.
		WXRespDispatcher.dispatch(resp);
	}
}
