// Stand-in for the Qihoo 360 SDK's entry point (com.qihoopay.insdk.matrix.Matrix), which cannot be
// had here: its login screen answers as the 360 account signed in on the device would, from
// standin.Accounts.
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Accounts;

public class Matrix {
	private static boolean initialised;

	public static void init(Activity activity, boolean debug, IDispatcherCallback callback) {
		initialised = true;
	}

	/**
	 * Shows the screen the intent asks for; the login screen answers {"errno":0,"data":{"code":…}}
	 * with a code issued for the device's 360 user, or an errno when nobody is signed in (the user
	 * leaves the screen) or the SDK was not initialised.
	 */
	public static void invokeActivity(Context context, Intent intent, final IDispatcherCallback callback) {
		JSONObject user = Accounts.signedIn("qihoo360");
		final JSONObject answer = new JSONObject();
		try {
			if (!initialised) {
				answer.put("errno", -2).put("errmsg", "SDK not initialised");
			} else if (user == null) {
				answer.put("errno", -1).put("errmsg", "login cancelled");
			} else {
				String code = Accounts.issue("qihoo360", "code", user.optString("id"));
				answer.put("errno", 0).put("data", new JSONObject().put("code", code));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(answer.toString());
			}
		});
	}
}
