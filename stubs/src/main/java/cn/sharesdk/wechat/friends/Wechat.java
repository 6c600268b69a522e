// Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends.Wechat), which cannot be had
// here: signs in and shares to a chat as the WeChat user of the device's WeChat client (see
// cn.sharesdk.framework.Platform).
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import org.json.JSONObject;

public class Wechat extends Platform {
	public static final String NAME = "Wechat";

	public Wechat(Context context) {
		this(context, NAME);
	}

	protected Wechat(Context context, String name) {
		super(context, name, "weixin", "ShareSDK.Wechat.AppId", "id");
	}

	/** WeChat takes no web page without its url. */
	@Override
	protected String check(JSONObject post) {
		return post.optInt("shareType") == SHARE_WEBPAGE && post.optString("url").isEmpty()
				? post.optString("target") + ": webpageUrl is empty" : null;
	}
}
