// Stand-in for ShareSDK's WechatHandlerActivity (cn.sharesdk.wechat.utils.WechatHandlerActivity),
// which cannot be had here: the base of the app's wxapi.WXEntryActivity, a plain Activity whose
// hooks a subclass overrides for the messages WeChat hands to the app. A WeChat request the
// starting intent carries (see WXAPIFactory.openAppMessage) goes to its hook; WeChat's answers are
// left to the subclass.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WechatHandlerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String request = getIntent().getAction();
		WXAppExtendObject app = new WXAppExtendObject();
		app.extInfo = WXAPIFactory.extInfo(getIntent());
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = app;
		if (WXAPIFactory.SHOW_MESSAGE.equals(request)) {
			onShowMessageFromWXReq(msg);
		} else if (WXAPIFactory.GET_MESSAGE.equals(request)) {
			onGetMessageFromWXReq(msg);
		}
	}

	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
