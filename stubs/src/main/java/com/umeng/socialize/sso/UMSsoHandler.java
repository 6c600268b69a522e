// Stand-in for the Umeng social SDK's single sign-on handler (com.umeng.socialize.sso.UMSsoHandler),
// which cannot be had here: a sign-in through the platform's client app, answered as that app would
// from standin.Accounts (the signed-in user's id and a token issued for it; nobody signed in: cancel).
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.OauthHelper;

import org.json.JSONObject;

import standin.Accounts;

public abstract class UMSsoHandler {
	/** Lifetime of the tokens the client apps issue, in seconds. */
	private static final String EXPIRES_IN = "7776000";

	public SHARE_MEDIA media;
	protected final Context context;
	private final String clientPackage;
	protected final String appId;
	protected final String appSecret;
	private Context authContext;
	private UMAuthListener listener;

	protected UMSsoHandler(Context context, SHARE_MEDIA media, String clientPackage, String appId,
			String appSecret) {
		this.context = context;
		this.media = media;
		this.clientPackage = clientPackage;
		this.appId = appId;
		this.appSecret = appSecret;
	}

	/** The request code the sign-in's result comes back with; one per platform. */
	public int requestCode() {
		return 5600 + media.ordinal();
	}

	public boolean isClientInstalled() {
		return DeviceConfig.isAppInstalled(clientPackage, context);
	}

	/** Whether the platform knows the app by the id and secret (or key) the handler was given. */
	protected boolean knowsApp() {
		JSONObject app = Accounts.app(media.platform);
		return (appId == null || appId.equals(app.optString("id")))
				&& (appSecret == null || appSecret.equals(app.optString("secret")));
	}

	/** Asks the client app to sign the user in; its answer arrives through authorizeCallBack. */
	public void authorize(Context context, final UMAuthListener listener) {
		authContext = context;
		this.listener = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!knowsApp()) {
					UMSsoHandler.this.listener = null;
					listener.onError(new SocializeException("the app " + appId + " is not registered on "
							+ media.platform), media);
					return;
				}
				JSONObject user = Accounts.signedIn(media.platform);
				if (user == null) {
					authorizeCallBack(requestCode(), Activity.RESULT_CANCELED, null);
					return;
				}
				String uid = user.optString("id");
				authorizeCallBack(requestCode(), Activity.RESULT_OK, new Intent().putExtra("uid", uid)
						.putExtra("access_token", Accounts.issue(media.platform, "token", uid))
						.putExtra("expires_in", EXPIRES_IN));
			}
		});
	}

	/** The client app's answer: keeps the token and tells the listener of the pending sign-in. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		UMAuthListener listener = this.listener;
		this.listener = null;
		if (listener == null) {
			return;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onCancel(media);
			return;
		}
		OauthHelper.saveToken(authContext, media, data.getStringExtra("access_token"));
		listener.onComplete(data.getExtras(), media);
	}
}
