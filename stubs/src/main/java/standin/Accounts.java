// Stand-in for the platforms' account systems (not a real SDK): the users of each platform, read
// from users.json beside this class; the user signed in on this device's client app; the codes,
// tokens and refresh tokens issued; the posts shared. Tests and the launcher sign users in and out.
package standin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Accounts {
	private static JSONObject data;
	private static final Map<String, String> signedIn = new ConcurrentHashMap<String, String>();
	/** "platform/kind/value" → user id, for codes, tokens and refresh tokens. */
	private static final Map<String, String> issued = new ConcurrentHashMap<String, String>();
	private static final List<JSONObject> posts = new CopyOnWriteArrayList<JSONObject>();

	private Accounts() {
	}

	private static synchronized JSONObject data() {
		if (data == null) {
			try (InputStream in = Accounts.class.getResourceAsStream("users.json")) {
				data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException | org.json.JSONException e) {
				throw new IllegalStateException("standin/users.json: " + e, e);
			}
		}
		return data;
	}

	/**
	 * The host manifest's meta-data value for the key, as text (null when absent): where the SDKs
	 * read the app's key.
	 */
	public static String metaData(Context context, String key) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData == null || metaData.get(key) == null ? null : String.valueOf(metaData.get(key));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The platform's registered app: its id, key and secret, as the host manifest names them. */
	public static JSONObject app(String platform) {
		return data().optJSONObject("apps").optJSONObject(platform);
	}

	public static List<JSONObject> users(String platform) {
		List<JSONObject> users = new ArrayList<JSONObject>();
		JSONArray array = data().optJSONObject("users").optJSONArray(platform);
		for (int i = 0; array != null && i < array.length(); i++) {
			users.add(array.optJSONObject(i));
		}
		return users;
	}

	/** The user with this id on this platform, or null. */
	public static JSONObject user(String platform, String id) {
		for (JSONObject user : users(platform)) {
			if (user.optString("id").equals(id)) {
				return user;
			}
		}
		return null;
	}

	/** The user's friends, in the order of the data file. */
	public static List<JSONObject> friends(String platform, String id) {
		List<JSONObject> friends = new ArrayList<JSONObject>();
		JSONObject user = user(platform, id);
		JSONArray ids = user == null ? null : user.optJSONArray("friends");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject friend = user(platform, ids.optString(i));
			if (friend != null) {
				friends.add(friend);
			}
		}
		return friends;
	}

	/** Signs the user in on this device's client app (or web session) of the platform. */
	public static void signIn(String platform, String id) {
		if (user(platform, id) == null) {
			throw new IllegalArgumentException("no " + platform + " user " + id);
		}
		signedIn.put(platform, id);
	}

	public static void signOut(String platform) {
		signedIn.remove(platform);
	}

	/** The user signed in on this device for the platform, or null when nobody is. */
	public static JSONObject signedIn(String platform) {
		String id = signedIn.get(platform);
		return id == null ? null : user(platform, id);
	}

	/** Issues a new code, token or refresh token ({@code kind}) for the user. */
	public static String issue(String platform, String kind, String userId) {
		// Every code, token and refresh token issued here stays valid until revoke or reset,
		// whatever expires_in a platform's reply reports. Facebook and Weibo codes and tokens, by
		// contrast, lapse with time.
		String value = kind + "-" + userId + "-" + UUID.randomUUID().toString().replace("-", "");
		issued.put(platform + "/" + kind + "/" + value, userId);
		return value;
	}

	/** The id of the user that the code, token or refresh token was issued for, or null. */
	public static String holder(String platform, String kind, String value) {
		return value == null ? null : issued.get(platform + "/" + kind + "/" + value);
	}

	/** Withdraws a code (used once), token or refresh token. */
	public static void revoke(String platform, String kind, String value) {
		if (value != null) {
			issued.remove(platform + "/" + kind + "/" + value);
		}
	}

	/** Records a post shared by the user; {@code post} holds what the platform received. */
	public static JSONObject post(String platform, String userId, JSONObject post) {
		try {
			// Post ids count the posts of every platform together: a first Facebook post made
			// after two Twitter posts gets facebook-post-3. Facebook's own post ids take the form
			// of user id, underscore, post id.
			post.put("platform", platform).put("user", userId)
					.put("id", platform + "-post-" + (posts.size() + 1));
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		posts.add(post);
		return post;
	}

	/** The posts shared on the platform, oldest first. */
	public static List<JSONObject> posts(String platform) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject post : posts) {
			if (platform.equals(post.optString("platform"))) {
				found.add(post);
			}
		}
		return found;
	}

	/** Forgets sign-ins, issued codes and tokens, and posts. */
	public static void reset() {
		signedIn.clear();
		issued.clear();
		posts.clear();
	}
}
