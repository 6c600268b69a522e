// Stand-in for Facebook's web side (not a real server of theirs), as the Facebook SDK 3.23.1 reaches
// it: the Graph API v2.2 on graph.facebook.com and the login and feed dialogs on m.facebook.com,
// answered from Accounts. A dialog answers with the redirect its page ends in once the user has
// acted: the user signed in on the device's browser session accepts; with nobody signed in the
// dialog is cancelled.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class FacebookApi {
	private static final String VERSION = "/v2.2";

	private FacebookApi() {
	}

	public static void register() {
		StandinServer.route("m.facebook.com", VERSION + "/dialog/oauth", FacebookApi::login);
		StandinServer.route("m.facebook.com", VERSION + "/dialog/feed", FacebookApi::feed);
		StandinServer.route("graph.facebook.com", VERSION + "/me", FacebookApi::me);
		StandinServer.route("graph.facebook.com", VERSION + "/me/friends", FacebookApi::friends);
		// The SDK puts its own slash between the version and a path that starts with one.
		StandinServer.route("graph.facebook.com", VERSION + "//me/friends", FacebookApi::friends);
	}

	/** The login dialog: a token for the signed-in user, in the redirect's fragment. */
	private static void login(Exchange exchange) throws Exception {
		JSONObject user = Accounts.signedIn("facebook");
		String redirect = exchange.param("redirect_uri");
		if (!knownApp(exchange, exchange.param("client_id"), redirect)) {
			return;
		}
		if (user == null) {
			exchange.redirect(redirect + "?error=access_denied&error_code=200&error_reason=user_denied"
					+ "&error_description=" + encode("Permissions error"));
		} else {
			exchange.redirect(redirect + "#access_token=" + Accounts.issue("facebook", "token", user.getString("id"))
					+ "&expires_in=5184000");
		}
	}

	/** The feed dialog: posts as the token's user (or the signed-in user) and redirects with the post id. */
	private static void feed(Exchange exchange) throws Exception {
		String token = exchange.param("access_token");
		JSONObject signedIn = Accounts.signedIn("facebook");
		String userId = token != null ? Accounts.holder("facebook", "token", token)
				: signedIn == null ? null : signedIn.getString("id");
		String redirect = exchange.param("redirect_uri");
		if (!knownApp(exchange, exchange.param("app_id"), redirect)) {
			return;
		}
		if (token != null && userId == null) {
			exchange.redirect(redirect + "?error_code=190&error_message=" + encode("Invalid OAuth access token."));
		} else if (userId == null) {
			exchange.redirect(redirect + "?error_code=4201&error_message=" + encode("User canceled the Dialog flow"));
		} else {
			JSONObject post = Accounts.post("facebook", userId, new JSONObject()
					.put("name", exchange.param("name")).put("description", exchange.param("description"))
					.put("link", exchange.param("link")).put("picture", exchange.param("picture")));
			exchange.redirect(redirect + "?post_id=" + post.getString("id"));
		}
	}

	/** The token's user: id, full name and user name. */
	private static void me(Exchange exchange) throws Exception {
		JSONObject user = tokenUser(exchange);
		if (user != null) {
			// Graph API v2.0 and later no longer return username for /me. This stub still sends
			// it, filled from the user's name field.
			exchange.json(HttpURLConnection.HTTP_OK, new JSONObject().put("id", user.getString("id"))
					.put("name", user.getString("nick")).put("username", user.getString("name")));
		}
	}

	/** The token's user's friends, with their pictures. */
	private static void friends(Exchange exchange) throws Exception {
		JSONObject user = tokenUser(exchange);
		if (user == null) {
			return;
		}
		JSONArray data = new JSONArray();
		// Every friend in the data file is listed. Graph API v2.0 and later list only those
		// friends who also use the requesting app.
		for (JSONObject friend : Accounts.friends("facebook", user.getString("id"))) {
			data.put(new JSONObject().put("id", friend.getString("id")).put("name", friend.getString("nick"))
					.put("picture", new JSONObject().put("data", new JSONObject()
							.put("url", friend.getString("avatar")).put("is_silhouette", false))));
		}
		exchange.json(HttpURLConnection.HTTP_OK, new JSONObject().put("data", data)
				.put("summary", new JSONObject().put("total_count", data.length())));
	}

	/** The user the request's access token was issued for; or answers Graph's error and gives null. */
	private static JSONObject tokenUser(Exchange exchange) throws Exception {
		String id = Accounts.holder("facebook", "token", exchange.param("access_token"));
		if (id == null) {
			exchange.json(HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject().put("error", new JSONObject()
					.put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)));
			return null;
		}
		return Accounts.user("facebook", id);
	}

	/** True for the registered app's id; otherwise the dialog redirects with Facebook's error 101. */
	private static boolean knownApp(Exchange exchange, String appId, String redirect) throws IOException {
		if (Accounts.app("facebook").optString("id").equals(appId)) {
			return true;
		}
		exchange.redirect(redirect + "?error_code=101&error_message="
				+ encode("Error validating application. Invalid application ID."));
		return false;
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
