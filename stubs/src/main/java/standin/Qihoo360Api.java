// Stand-in for the Qihoo 360 open platform's web API (openapi.360.cn; not a real server of theirs):
// the OAuth2 code-for-token exchange and the signed-in user's profile, answered from Accounts.
package standin;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class Qihoo360Api {
	private static final String PLATFORM = "qihoo360";
	private static final String HOST = "openapi.360.cn";

	private Qihoo360Api() {
	}

	public static void register() {
		StandinServer.route(HOST, "/oauth2/access_token", Qihoo360Api::accessToken);
		StandinServer.route(HOST, "/user/me.json", Qihoo360Api::me);
	}

	/** A code (used once) for an access token, for the registered app's key and secret. */
	private static void accessToken(Exchange exchange) throws Exception {
		JSONObject app = Accounts.app(PLATFORM);
		String code = exchange.param("code");
		String userId = Accounts.holder(PLATFORM, "code", code);
		// Only the authorization_code grant is taken. A refresh_token grant, which the 360 OAuth2
		// endpoint also accepts, gets the unsupported grant_type error here, so the refresh tokens
		// issued below are never accepted.
		if (!"authorization_code".equals(exchange.param("grant_type"))) {
			error(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "4000201", "unsupported grant_type");
		} else if (!app.optString("key").equals(exchange.param("client_id"))
				|| !app.optString("secret").equals(exchange.param("client_secret"))) {
			error(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "4010201", "invalid client_id or client_secret");
		} else if (userId == null) {
			error(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "4010203", "invalid or used authorization code");
		} else {
			Accounts.revoke(PLATFORM, "code", code);
			exchange.json(HttpURLConnection.HTTP_OK, new JSONObject()
					.put("access_token", Accounts.issue(PLATFORM, "token", userId))
					.put("expires_in", "36000")
					.put("refresh_token", Accounts.issue(PLATFORM, "refresh", userId))
					.put("scope", "basic"));
		}
	}

	/** The token's user: id, name, avatar, sex (男/女/未知), area, nick. */
	private static void me(Exchange exchange) throws Exception {
		JSONObject user = Accounts.user(PLATFORM,
				String.valueOf(Accounts.holder(PLATFORM, "token", exchange.param("access_token"))));
		if (user == null) {
			error(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "4010202", "invalid access_token");
			return;
		}
		String gender = user.optString("gender");
		exchange.json(HttpURLConnection.HTTP_OK, new JSONObject()
				.put("id", user.optString("id"))
				.put("name", user.optString("name"))
				.put("avatar", user.optString("avatar"))
				.put("sex", "m".equals(gender) ? "男" : "f".equals(gender) ? "女" : "未知")
				.put("area", user.optString("city"))
				.put("nick", user.optString("nick")));
	}

	private static void error(Exchange exchange, int status, String code, String message) throws Exception {
		exchange.json(status, new JSONObject().put("error_code", code).put("error", message));
	}
}
