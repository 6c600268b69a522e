// Stand-in for the Umeng social SDK's platform list (com.umeng.socialize.bean.SHARE_MEDIA), which
// cannot be had here: the platforms the plugins use, each with its name in standin.Accounts.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * Only five; the SDK's SHARE_MEDIA lists more.
	 */
	QZONE("qq"), QQ("qq"), SINA("weibo"), WEIXIN("weixin"), WEIXIN_CIRCLE("weixin");

	/** The platform's name in standin.Accounts. */
	public final String platform;

	SHARE_MEDIA(String platform) {
		this.platform = platform;
	}
}
