// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi.WXAPIFactory), which cannot
// be had here. Its IWXAPI answers as the WeChat client on the device would, from standin.Accounts:
// a sign-in gives a code for the WeChat user signed in, a share is posted as that user; nobody
// signed in is a cancel, an app id WeChat does not know is refused. As WeChat does, the answer
// comes back by starting the app's <package>.wxapi.WXEntryActivity with an intent carrying it; so
// does a request of WeChat's own, when the user opens the app's message in WeChat (openAppMessage).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Accounts;

public class WXAPIFactory {
	private static final String CLIENT = "com.tencent.mm";
	private static final String ERR_CODE = "wx.errCode";
	private static final String ERR_STR = "wx.errStr";
	private static final String AUTH = "wx.auth";
	private static final String CODE = "wx.code";
	private static final String STATE = "wx.state";
	/** The WeChat requests that start the app's WXEntryActivity, as the intent's action. */
	public static final String SHOW_MESSAGE = "wx.showMessage";
	public static final String GET_MESSAGE = "wx.getMessage";
	private static final String EXT_INFO = "wx.extInfo";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// checkSignature is ignored; the SDK uses it to check the WeChat client's signature.
		return new Api(context, appId);
	}

	/**
	 * The user opens the app's message in WeChat: WeChat starts the app's WXEntryActivity with a
	 * show-message request for that message, an app message carrying the app's extInfo.
	 */
	public static void openAppMessage(Context context, String extInfo) {
		startEntry(context, new Intent(SHOW_MESSAGE).putExtra(EXT_INFO, extInfo));
	}

	/** The extInfo of the app message a WeChat request intent carries. */
	public static String extInfo(Intent intent) {
		return intent.getStringExtra(EXT_INFO);
	}

	private static void startEntry(Context context, Intent intent) {
		String pkg = context.getPackageName();
		context.startActivity(intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private static class Api implements IWXAPI {
		private final Context context;
		private final String appId;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			// Unlike the SDK, which checks only the client, this also refuses an app id
			// standin.Accounts does not hold.
			return isWXAppInstalled() && Accounts.app("weixin").optString("id").equals(appId);
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// Requests are not checked; the SDK's sendReq returns false when the request's
			// checkArgs fails.
			if (!isWXAppInstalled()) {
				return false;
			}
			JSONObject user = Accounts.signedIn("weixin");
			boolean auth = req instanceof SendAuth.Req;
			Intent intent = new Intent().putExtra(AUTH, auth);
			int errCode = BaseResp.ErrCode.ERR_OK;
			if (user == null) {
				errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
			} else if (!Accounts.app("weixin").optString("id").equals(appId)) {
				errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
				intent.putExtra(ERR_STR, "unknown app id " + appId);
			} else if (auth) {
				intent.putExtra(CODE, Accounts.issue("weixin", "code", user.optString("id")));
			} else {
				post(user.optString("id"), (SendMessageToWX.Req) req);
			}
			if (auth) {
				intent.putExtra(STATE, ((SendAuth.Req) req).state);
			}
			startEntry(context, intent.putExtra(ERR_CODE, errCode));
			return true;
		}

		private void post(String userId, SendMessageToWX.Req req) {
			WXMediaMessage message = req.message;
			try {
				Accounts.post("weixin", userId, new JSONObject()
						.put("app", appId)
						.put("scene", req.scene == SendMessageToWX.Req.WXSceneTimeline ? "timeline" : "session")
						.put("url", message.mediaObject.webpageUrl)
						.put("title", message.title)
						.put("description", message.description)
						.put("thumbSize", message.thumbData == null ? 0 : message.thumbData.length));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			// Only responses are read; a show-message intent gives false, where the SDK passes it
			// to onReq.
			if (intent == null || !intent.hasExtra(ERR_CODE)) {
				return false;
			}
			// A share's answer is a plain BaseResp here, where the SDK gives a
			// SendMessageToWX.Resp.
			BaseResp resp = new BaseResp();
			if (intent.getBooleanExtra(AUTH, false)) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(CODE);
				auth.state = intent.getStringExtra(STATE);
				resp = auth;
			}
			resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
			resp.errStr = intent.getStringExtra(ERR_STR);
			handler.onResp(resp);
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(CLIENT, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/** The installed client is taken to be recent enough. */
		@Override
		public boolean isWXAppSupportAPI() {
			return isWXAppInstalled();
		}
	}
}
