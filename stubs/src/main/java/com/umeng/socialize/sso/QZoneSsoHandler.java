// Stand-in for the Umeng social SDK's QZone sign-in (com.umeng.socialize.sso.QZoneSsoHandler), which
// cannot be had here: through the QQ client app.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {
	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		super(activity, SHARE_MEDIA.QZONE, "com.tencent.mobileqq", appId, appKey);
	}
}
