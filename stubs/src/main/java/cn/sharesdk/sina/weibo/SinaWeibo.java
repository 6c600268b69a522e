// Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo.SinaWeibo), which cannot be had
// here: signs in the Weibo user of the device's Weibo client, posts statuses as that user (see
// cn.sharesdk.framework.Platform), and lists a user's friends for the stored token, a page at a time.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Accounts;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context, NAME, "weibo", "ShareSDK.SinaWeibo.AppKey", "key");
	}

	/** Weibo takes no status without text. */
	@Override
	protected String check(JSONObject post) {
		return post.optString("text").isEmpty() ? NAME + ": the status text is empty" : null;
	}

	/**
	 * Answers {@code count} friends from {@code cursor} on of the user with the screen name
	 * {@code account}, or of the authorized user when it is null: "users" (maps as the Weibo API
	 * gives them), "total_number", "next_cursor" (0 after the last page).
	 */
	public void listFriend(int count, int cursor, String account) {
		String holder = Accounts.holder(client, "token", getDb().getToken());
		String userId = holder;
		for (JSONObject user : Accounts.users(client)) {
			if (account != null && account.equals(user.optString("name"))) {
				userId = user.optString("id");
			}
		}
		List<JSONObject> friends = Accounts.friends(client, userId);
		ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
		for (JSONObject friend : friends.subList(Math.min(cursor, friends.size()),
				Math.min(cursor + count, friends.size()))) {
			HashMap<String, Object> user = new HashMap<String, Object>();
			user.put("id", friend.optString("id"));
			user.put("screen_name", friend.optString("name"));
			user.put("name", friend.optString("nick"));
			user.put("profile_image_url", friend.optString("avatar"));
			user.put("avatar_large", friend.optString("largeAvatar"));
			user.put("gender", friend.optString("gender"));
			user.put("description", friend.optString("intro"));
			users.add(user);
		}
		final HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("users", users);
		res.put("total_number", friends.size());
		res.put("next_cursor", cursor + count < friends.size() ? cursor + count : 0);
		String error = holder == null ? "{\"error\":\"invalid_access_token\",\"error_code\":21332}" : null;
		answer(ACTION_GETTING_FRIEND_LIST, error, Accounts.user(client, holder),
				listener -> listener.onComplete(this, ACTION_GETTING_FRIEND_LIST, res));
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
