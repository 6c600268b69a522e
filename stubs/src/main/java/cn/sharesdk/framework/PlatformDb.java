// Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework.PlatformDb), which cannot be had here:
// a platform's stored authorization and user, kept in the app's SharedPreferences per platform,
// so every instance of the platform sees the same data.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class PlatformDb {
	private final SharedPreferences prefs;

	PlatformDb(Context context, String platform) {
		prefs = context.getSharedPreferences("sharesdk_" + platform, Context.MODE_PRIVATE);
	}

	/** Stores the authorized user and the token issued for it. */
	void save(JSONObject user, String token, long expiresTime) {
		prefs.edit().clear()
				.putString("userId", user.optString("id"))
				.putString("token", token)
				.putString("tokenSecret", "")
				.putLong("expiresTime", expiresTime)
				.putString("userName", user.optString("nick"))
				.putString("userIcon", user.optString("avatar"))
				.putString("userGender", user.optString("gender"))
				.commit();
	}

	void clear() {
		prefs.edit().clear().commit();
	}

	public String getUserId() {
		return prefs.getString("userId", null);
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	public String getTokenSecret() {
		return prefs.getString("tokenSecret", null);
	}

	/** When the token expires, in milliseconds since the epoch; 0 when none is stored. */
	public long getExpiresTime() {
		return prefs.getLong("expiresTime", 0);
	}

	/** "m", "f", or empty. */
	public String getUserGender() {
		return prefs.getString("userGender", null);
	}

	public String getUserIcon() {
		return prefs.getString("userIcon", null);
	}

	public String getUserName() {
		return prefs.getString("userName", null);
	}
}
