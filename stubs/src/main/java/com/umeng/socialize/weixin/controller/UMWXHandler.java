// Stand-in for the Umeng social SDK's WeChat handler
// (com.umeng.socialize.weixin.controller.UMWXHandler), which cannot be had here: sign-in through the
// WeChat client app, for a chat or (setToCircle) for Moments.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;

import standin.Accounts;

public class UMWXHandler extends UMSsoHandler {
	public UMWXHandler(Context context, String appId) {
		this(context, appId, null);
	}

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(context, SHARE_MEDIA.WEIXIN, "com.tencent.mm", appId, appSecret);
	}

	public void setToCircle(boolean toCircle) {
		media = toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}

	/** The stand-in takes the share's title from the share content. */
	public void setTitle(String title) {
	}

	/** Registers this handler for its platform. */
	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	/** WeChat answers a code, which the SDK exchanges for a token with the app's secret. */
	@Override
	protected boolean knowsApp() {
		return super.knowsApp() && Accounts.app(media.platform).optString("secret").equals(appSecret);
	}
}
