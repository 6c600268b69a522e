// Stand-in for WeChat's OAuth web API at api.weixin.qq.com (not a real server of theirs): the code
// exchange, the token refresh and the user profile, answered from Accounts. Errors answer, as
// WeChat does, with HTTP 200 and a body {"errcode": n, "errmsg": "..."}.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class WeixinApi {
	private static final String HOST = "api.weixin.qq.com";

	private WeixinApi() {
	}

	public static void register() {
		StandinServer.route(HOST, "/sns/oauth2/access_token", WeixinApi::accessToken);
		StandinServer.route(HOST, "/sns/oauth2/refresh_token", WeixinApi::refreshToken);
		StandinServer.route(HOST, "/sns/userinfo", WeixinApi::userInfo);
	}

	/** appid, secret and a code (good once) give a token, a refresh token and the openid. */
	private static void accessToken(Exchange exchange) throws Exception {
		String code = exchange.param("code");
		String userId = Accounts.holder("weixin", "code", code);
		if (!knownApp(exchange)) {
			return;
		}
		if (!Accounts.app("weixin").optString("secret").equals(exchange.param("secret"))) {
			error(exchange, 40125, "invalid appsecret");
		} else if (userId == null) {
			error(exchange, 40029, "invalid code");
		} else {
			Accounts.revoke("weixin", "code", code);
			exchange.json(HttpURLConnection.HTTP_OK, token(userId, Accounts.issue("weixin", "refresh", userId)));
		}
	}

	/** appid and a refresh token give a new token. */
	private static void refreshToken(Exchange exchange) throws Exception {
		String refreshToken = exchange.param("refresh_token");
		String userId = Accounts.holder("weixin", "refresh", refreshToken);
		if (!knownApp(exchange)) {
			return;
		}
		if (userId == null) {
			error(exchange, 40029, "invalid refresh_token");
		} else {
			exchange.json(HttpURLConnection.HTTP_OK, token(userId, refreshToken));
		}
	}

	/** The profile of the openid the access token was issued for. */
	private static void userInfo(Exchange exchange) throws Exception {
		String userId = Accounts.holder("weixin", "token", exchange.param("access_token"));
		if (userId == null) {
			error(exchange, 40001, "invalid credential, access_token is invalid or not latest");
		} else if (!userId.equals(exchange.param("openid"))) {
			error(exchange, 40003, "invalid openid");
		} else {
			JSONObject user = Accounts.user("weixin", userId);
			String gender = user.optString("gender");
			// country is always CN and privilege always empty here, and the lang parameter is
			// ignored; WeChat itself reports the user's own country and privileges and localizes
			// by lang.
			exchange.json(HttpURLConnection.HTTP_OK, new JSONObject().put("openid", userId)
					.put("nickname", user.optString("nick"))
					.put("sex", "m".equals(gender) ? 1 : "f".equals(gender) ? 2 : 0)
					.put("province", user.optString("province"))
					.put("city", user.optString("city"))
					.put("country", "CN")
					.put("headimgurl", user.optString("avatar"))
					.put("privilege", new JSONArray())
					.put("unionid", user.optString("unionid")));
		}
	}

	private static boolean knownApp(Exchange exchange) throws Exception {
		if (Accounts.app("weixin").optString("id").equals(exchange.param("appid"))) {
			return true;
		}
		error(exchange, 40013, "invalid appid");
		return false;
	}

	private static JSONObject token(String userId, String refreshToken) throws JSONException {
		// scope is always snsapi_userinfo here, whereas WeChat returns the scope the user actually
		// authorized.
		return new JSONObject().put("access_token", Accounts.issue("weixin", "token", userId))
				.put("expires_in", 7200)
				.put("refresh_token", refreshToken)
				.put("openid", userId)
				.put("scope", "snsapi_userinfo");
	}

	private static void error(Exchange exchange, int code, String message) throws Exception {
		exchange.json(HttpURLConnection.HTTP_OK, new JSONObject().put("errcode", code).put("errmsg", message));
	}
}
