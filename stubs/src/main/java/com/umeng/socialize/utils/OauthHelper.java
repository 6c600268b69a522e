// Stand-in for the Umeng social SDK's sign-in store (com.umeng.socialize.utils.OauthHelper), which
// cannot be had here: the token of each platform's last sign-in, kept in the app's preferences.
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

import standin.Accounts;

public class OauthHelper {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("umeng_socialize_oauth", Context.MODE_PRIVATE);
	}

	public static void saveToken(Context context, SHARE_MEDIA media, String token) {
		prefs(context).edit().putString(media.name(), token).commit();
	}

	/** The user the kept token of the platform was issued for, or null. */
	public static String userId(Context context, SHARE_MEDIA media) {
		return Accounts.holder(media.platform, "token", prefs(context).getString(media.name(), null));
	}

	public static boolean isAuthenticated(Context context, SHARE_MEDIA media) {
		return userId(context, media) != null;
	}

	public static void remove(Context context, SHARE_MEDIA media) {
		prefs(context).edit().remove(media.name()).commit();
	}
}
