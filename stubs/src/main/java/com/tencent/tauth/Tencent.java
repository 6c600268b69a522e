// Stand-in for the Tencent Open SDK's Tencent class (com.tencent.tauth.Tencent), which cannot be had
// here: it answers as the QQ client app on the device would, from standin.Accounts. Login gives the
// signed-in QQ user's openid and a token issued for them (nobody signed in: cancelled); a share is
// recorded for the session's user (no session: the QQ client's user), and its answer comes back
// through AssistActivity as the sharing activity's result, which hands it on to onActivityResult.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.AssistActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import standin.Accounts;

public class Tencent {
	/** The package of the QQ client app. */
	private static final String QQ_CLIENT = "com.tencent.mobileqq";
	/** Lifetime of a token the QQ client issues, in seconds (90 days). */
	private static final String EXPIRES_IN = "7776000";
	/** The request code of the requests the SDK starts through AssistActivity. */
	private static final int REQUEST_API = 10100;

	private static Tencent instance;
	private final QQToken token;
	/** The listener of the share waiting for the QQ client's answer. */
	private IUiListener pending;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	/** The SDK keeps one instance, and with it the session, per app id. */
	public static synchronized Tencent createInstance(String appId, Context context) {
		if (instance == null || !Objects.equals(appId, instance.token.getAppId())) {
			instance = new Tencent(appId);
		}
		return instance;
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public boolean isReady() {
		return isSessionValid() && token.getOpenId() != null;
	}

	public QQToken getQQToken() {
		return token;
	}

	public void logout(Context context) {
		token.setOpenId(null);
		token.setAccessToken(null, "0");
	}

	/** SSO login goes through the QQ client, so it needs the client installed. */
	public boolean isSupportSSOLogin(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_CLIENT, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The QQ client authorizes the app for its signed-in user: openid, access_token and
	 * expires_in; nobody signed in: cancelled; an app id Tencent never registered: an error.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		answer(new Runnable() {
			@Override
			public void run() {
				JSONObject user = Accounts.signedIn("qq");
				if (!Accounts.app("qq").optString("id").equals(token.getAppId())) {
					listener.onError(new UiError(-1, "app id not registered", "appid: " + token.getAppId()));
				} else if (user == null) {
					listener.onCancel();
				} else {
					String openId = user.optString("id");
					String accessToken = Accounts.issue("qq", "token", openId);
					setOpenId(openId);
					setAccessToken(accessToken, EXPIRES_IN);
					Map<String, Object> result = new HashMap<String, Object>();
					result.put("ret", 0);
					result.put("openid", openId);
					result.put("access_token", accessToken);
					result.put("expires_in", EXPIRES_IN);
					listener.onComplete(new JSONObject(result));
				}
			}
		});
	}

	/** The QQ client shares the link (req_type 1) for the session's user, or its own signed-in user. */
	public void shareToQQ(final Activity activity, final Bundle params, IUiListener listener) {
		pending = listener;
		answer(new Runnable() {
			@Override
			public void run() {
				Intent answer = new Intent(activity, AssistActivity.class);
				String userId = isSessionValid() ? Accounts.holder("qq", "token", token.getAccessToken()) : null;
				JSONObject client = Accounts.signedIn("qq");
				if (userId == null && client != null) {
					userId = client.optString("id");
				}
				if (userId == null) {
					activity.startActivityForResult(answer, REQUEST_API);
					return;
				}
				Map<String, Object> post = new HashMap<String, Object>();
				for (String key : new String[] {"title", "summary", "targetUrl", "imageUrl"}) {
					post.put(key, params.getString(key));
				}
				Accounts.post("qq", userId, new JSONObject(post));
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("ret", 0);
				answer.putExtra("key_response", new JSONObject(result).toString());
				activity.startActivityForResult(answer, REQUEST_API);
			}
		});
	}

	/**
	 * The activity that shared hands its results on here: the QQ client's answer goes to the
	 * share's listener (no answer: cancelled). False for a result that is not the SDK's.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		IUiListener listener = pending;
		if (requestCode != REQUEST_API || listener == null) {
			return false;
		}
		pending = null;
		String response = data == null ? null : data.getStringExtra("key_response");
		if (resultCode != Activity.RESULT_OK || response == null) {
			listener.onCancel();
			return true;
		}
		try {
			listener.onComplete(new JSONObject(response));
		} catch (JSONException e) {
			listener.onError(new UiError(-4, e.getMessage(), response));
		}
		return true;
	}

	/** The client app answers later, on the main thread. */
	private static void answer(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
