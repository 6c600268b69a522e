// Stand-in for the Umeng social SDK's QQ sign-in (com.umeng.socialize.sso.UMQQSsoHandler), which
// cannot be had here: through the QQ client app.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(activity, SHARE_MEDIA.QQ, "com.tencent.mobileqq", appId, appKey);
	}
}
