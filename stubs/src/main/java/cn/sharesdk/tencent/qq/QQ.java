// Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq.QQ), which cannot be had here: signs
// in the QQ user of the device's QQ client (see cn.sharesdk.framework.Platform).
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	public static final String NAME = "QQ";

	public QQ(Context context) {
		super(context, NAME, "qq", "ShareSDK.QQ.AppId", "id");
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
