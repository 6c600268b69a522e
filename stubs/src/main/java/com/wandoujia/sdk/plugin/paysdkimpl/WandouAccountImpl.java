// Stand-in for the Wandoujia SDK's account service (com.wandoujia.sdk.plugin.paysdkimpl.WandouAccountImpl),
// which cannot be had here: the login answers as Wandoujia's login screen would, with the Wandoujia
// user signed in on the device (standin.Accounts) and a token issued for them.
package com.wandoujia.sdk.plugin.paysdkimpl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.wandoujia.sdk.plugin.paydef.LoginCallBack;
import com.wandoujia.sdk.plugin.paydef.User;
import com.wandoujia.sdk.plugin.paydef.WandouAccount;

import org.json.JSONObject;

import standin.Accounts;

public class WandouAccountImpl implements WandouAccount {
	private static final String PLATFORM = "wandoujia";
	/** The type onSuccess gives for a login with a Wandoujia account. */
	private static final int TYPE_ACCOUNT = 1;

	/**
	 * The device user with a new token, or onError when PayConfig was not given the registered
	 * app's key and secret or nobody is signed in (the user leaves the login screen).
	 */
	@Override
	public void doLogin(Context context, final LoginCallBack callback) {
		JSONObject app = Accounts.app(PLATFORM);
		final JSONObject user = Accounts.signedIn(PLATFORM);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!app.optString("key").equals(PayConfig.appKey) || !app.optString("secret").equals(PayConfig.appSecret)) {
					callback.onError(2, "app key not valid: " + PayConfig.appKey);
				} else if (user == null) {
					callback.onError(1, "login cancelled: no Wandoujia account signed in");
				} else {
					callback.onSuccess(user(user, Accounts.issue(PLATFORM, "token", user.optString("id"))), TYPE_ACCOUNT);
				}
			}
		});
	}

	/** Signs the device user out and answers later, on the main looper, with that user, when a callback is given. */
	@Override
	public void doLogout(Activity activity, final LoginCallBack callback) {
		final JSONObject user = Accounts.signedIn(PLATFORM);
		Accounts.signOut(PLATFORM);
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (user == null) {
					callback.onError(1, "no Wandoujia account signed in");
				} else {
					callback.onSuccess(user(user, null), TYPE_ACCOUNT);
				}
			}
		});
	}

	private static User user(JSONObject user, String token) {
		return new User(Long.parseLong(user.optString("id")), user.optString("nick"), user.optString("name"), token);
	}
}
