// Stand-in for Sina Weibo's web API and sign-in (not a real server or page of theirs): the
// open.weibo.cn token endpoint and the api.weibo.com user and friends endpoints on StandinServer,
// and the sign-in answer that Weibo's login page or client app gives the SDK, from Accounts.
package standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public final class WeiboApi {
	/** Lifetime of the tokens Weibo grants, in seconds (five years). */
	private static final String EXPIRES_IN = "157679999";

	private WeiboApi() {
	}

	public static void register() {
		StandinServer.route("open.weibo.cn", "/oauth2/access_token", WeiboApi::accessToken);
		StandinServer.route("api.weibo.com", "/2/users/show.json", WeiboApi::usersShow);
		StandinServer.route("api.weibo.com", "/2/friendships/friends/bilateral.json", WeiboApi::bilateral);
	}

	/**
	 * Answers a sign-in of the app on the main looper, as the user signed in on the device would
	 * approve it: on the web page a code ({@code client} false), in the Weibo client a token. An app
	 * key Weibo does not know is an error; nobody signed in is the user cancelling.
	 */
	public static void approve(String appKey, final boolean client, final WeiboAuthListener listener) {
		final boolean known = Accounts.app("weibo").optString("key").equals(appKey);
		final JSONObject user = Accounts.signedIn("weibo");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!known) {
					listener.onWeiboException(new WeiboException("21324 invalid_client: unknown app key"));
				} else if (user == null) {
					listener.onCancel();
				} else {
					Bundle values = new Bundle();
					if (client) {
						JSONObject grant = grant(user.optString("id"));
						for (String key : new String[]{"uid", "access_token", "expires_in", "refresh_token"}) {
							values.putString(key, grant.optString(key));
						}
					} else {
						values.putString("code", Accounts.issue("weibo", "code", user.optString("id")));
					}
					listener.onComplete(values);
				}
			}
		});
	}

	/** What Weibo grants the user for the app: a token, its lifetime, a refresh token and the uid. */
	private static JSONObject grant(String uid) {
		try {
			return new JSONObject().put("access_token", Accounts.issue("weibo", "token", uid))
					.put("expires_in", EXPIRES_IN).put("remind_in", EXPIRES_IN)
					.put("refresh_token", Accounts.issue("weibo", "refresh", uid)).put("uid", uid);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void accessToken(Exchange exchange) throws Exception {
		JSONObject app = Accounts.app("weibo");
		String code = exchange.param("code");
		String uid = Accounts.holder("weibo", "code", code);
		if (!app.optString("key").equals(exchange.param("client_id"))
				|| !app.optString("secret").equals(exchange.param("client_secret"))) {
			error(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, 21324, "invalid_client");
		} else if (!"authorization_code".equals(exchange.param("grant_type"))) {
			error(exchange, HttpURLConnection.HTTP_BAD_REQUEST, 21328, "unsupported_grant_type");
		} else if (uid == null) {
			error(exchange, HttpURLConnection.HTTP_BAD_REQUEST, 21325, "invalid_grant");
		} else {
			Accounts.revoke("weibo", "code", code);
			exchange.json(HttpURLConnection.HTTP_OK, grant(uid));
		}
	}

	private static void usersShow(Exchange exchange) throws Exception {
		JSONObject user = requestedUser(exchange);
		if (user != null) {
			exchange.json(HttpURLConnection.HTTP_OK, toWeibo(user));
		}
	}

	/** The uid's mutual friends, count (default 50) a page, page (default 1) by page. */
	private static void bilateral(Exchange exchange) throws Exception {
		JSONObject user = requestedUser(exchange);
		if (user == null) {
			return;
		}
		String uid = user.optString("id");
		List<JSONObject> mutual = new ArrayList<JSONObject>();
		for (JSONObject friend : Accounts.friends("weibo", uid)) {
			if (follows(friend, uid)) {
				mutual.add(friend);
			}
		}
		int count = number(exchange.param("count"), 50);
		int page = number(exchange.param("page"), 1);
		JSONArray users = new JSONArray();
		for (int i = (page - 1) * count; i >= 0 && i < Math.min(mutual.size(), page * count); i++) {
			users.put(toWeibo(mutual.get(i)));
		}
		exchange.json(HttpURLConnection.HTTP_OK, new JSONObject().put("users", users).put("total_number", mutual.size()));
	}

	/** The user named by the uid parameter, or null once an error is answered (bad token, no such user). */
	private static JSONObject requestedUser(Exchange exchange) throws Exception {
		if (Accounts.holder("weibo", "token", exchange.param("access_token")) == null) {
			error(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, 21332, "invalid_access_token");
			return null;
		}
		// Only uid is looked up. Weibo's users/show also takes screen_name, but a request with
		// only screen_name gets error 20003 here.
		JSONObject user = Accounts.user("weibo", exchange.param("uid"));
		if (user == null) {
			error(exchange, HttpURLConnection.HTTP_BAD_REQUEST, 20003, "User does not exists!");
		}
		return user;
	}

	private static boolean follows(JSONObject user, String id) {
		JSONArray ids = user.optJSONArray("friends");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if (id.equals(ids.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static int number(String text, int otherwise) {
		try {
			return text == null ? otherwise : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** A user as Weibo's API shows one. */
	private static JSONObject toWeibo(JSONObject user) throws JSONException {
		String location = (user.optString("province") + " " + user.optString("city")).trim();
		return new JSONObject().put("id", Long.parseLong(user.optString("id"))).put("idstr", user.optString("id"))
				.put("screen_name", user.optString("name")).put("name", user.optString("nick"))
				.put("location", location).put("description", user.optString("intro"))
				.put("gender", user.optString("gender", "n"))
				.put("profile_image_url", user.optString("avatar"))
				.put("avatar_large", user.optString("largeAvatar"));
	}

	/** Weibo's error body. */
	private static void error(Exchange exchange, int status, int code, String error) throws Exception {
		exchange.json(status, new JSONObject().put("error", error).put("error_code", code)
				.put("request", exchange.path));
	}
}
