// Stand-in for the Lenovo game SDK's quick login (com.lenovo.lsf.open.LenovoGameSdk), which cannot
// be had here: it answers as the Lenovo account service on the device would, from standin.Accounts.
package com.lenovo.lsf.open;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import standin.Accounts;

public class LenovoGameSdk {
	/** Answers a login: on success data is the access token, on failure an error code. */
	public interface OnAuthenListener {
		void onFinished(boolean ret, String data);
	}

	/**
	 * Logs the user signed in on the device into the app: a token issued for that user, or
	 * USS-0100 when nobody is signed in and USS-0540 when the app's token is not the registered one.
	 */
	public static void quickLogin(Context context, final OnAuthenListener listener, Bundle options) {
		JSONObject user = Accounts.signedIn("lenovo");
		final boolean ret;
		final String data;
		if (!Accounts.app("lenovo").optString("key").equals(Accounts.metaData(context, "lenovo:applicationToken"))) {
			ret = false;
			data = "USS-0540";
		} else if (user == null) {
			ret = false;
			data = "USS-0100";
		} else {
			ret = true;
			data = Accounts.issue("lenovo", "token", user.optString("id"));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onFinished(ret, data);
			}
		});
	}
}
