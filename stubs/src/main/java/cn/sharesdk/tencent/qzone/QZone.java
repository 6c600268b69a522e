// Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone.QZone), which cannot be had
// here: posts to QZone as the QQ user of the device's QQ client (see
// cn.sharesdk.framework.Platform).
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import org.json.JSONObject;

public class QZone extends Platform {
	public static final String NAME = "QZone";

	public QZone(Context context) {
		super(context, NAME, "qq", "ShareSDK.QQ.AppId", "id");
	}

	/** A QZone post needs a title and the link it leads to. */
	@Override
	protected String check(JSONObject post) {
		return post.has("title") && post.has("titleUrl") ? null : NAME + ": title and titleUrl are required";
	}
}
