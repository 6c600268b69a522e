// Stand-in for Twitter's web API (api.twitter.com), which cannot be reached here: the OAuth 1.0a
// sign-in (request token, the authentication page, access token) and the REST calls twitter4j makes,
// answered from Accounts. As on Twitter, every call must carry the registered app's consumer key and
// an HMAC-SHA1 signature made with its consumer secret (and the token's secret); access tokens read
// "<user id>-…".
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TwitterApi {
	private static final String HOST = "api.twitter.com";
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
	/** Request and access tokens → their secrets. */
	private static final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
	/** Request tokens → the callback URL they were asked with. */
	private static final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	/** Request tokens approved by a user → the verifier given. */
	private static final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();

	private TwitterApi() {
	}

	public static void register() {
		StandinServer.route(HOST, "/oauth/request_token", TwitterApi::requestToken);
		StandinServer.route(HOST, "/oauth/authenticate", TwitterApi::authenticate);
		StandinServer.route(HOST, "/oauth/access_token", TwitterApi::accessToken);
		StandinServer.route(HOST, "/1.1/users/show.json", TwitterApi::showUser);
		StandinServer.route(HOST, "/1.1/statuses/update.json", TwitterApi::update);
		StandinServer.route(HOST, "/1.1/statuses/update_with_media.json", TwitterApi::update);
	}

	/** A request token for the app; the user will be sent back to oauth_callback. */
	private static void requestToken(Exchange exchange) throws Exception {
		Map<String, String> params = params(exchange);
		if (!signed(exchange, params, "")) {
			refuse(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, 32, "Could not authenticate you.");
			return;
		}
		String key = params.get("oauth_consumer_key");
		String token = Accounts.issue("twitter", "request_token", key);
		String secret = Accounts.issue("twitter", "secret", key);
		secrets.put(token, secret);
		callbacks.put(token, params.get("oauth_callback"));
		exchange.reply(HttpURLConnection.HTTP_OK, "text/html", "oauth_token=" + token + "&oauth_token_secret=" + secret
				+ "&oauth_callback_confirmed=true");
	}

	/**
	 * The authentication page: the user signed in on this device approves the request token and is
	 * sent to the callback URL with oauth_token and oauth_verifier; nobody signed in: the sign-in form.
	 * The user's Cancel (cancel=) denies access: the callback URL gets denied= and no verifier.
	 */
	private static void authenticate(Exchange exchange) throws Exception {
		String token = exchange.param("oauth_token");
		String callback = token == null ? null : callbacks.get(token);
		JSONObject user = Accounts.signedIn("twitter");
		if (Accounts.holder("twitter", "request_token", token) == null) {
			exchange.reply(HttpURLConnection.HTTP_FORBIDDEN, "text/html", "<p>Whoa there! The request token for this page is invalid.</p>");
		} else if (exchange.param("cancel") != null) {
			exchange.redirect(callback + (callback.contains("?") ? "&" : "?") + "denied=" + token);
		} else if (user == null) {
			// This form is only a placeholder: no route is registered for /sessions, so submitting
			// it gets the server's 404. Twitter's real page signs the user in and continues the
			// authentication.
			exchange.reply(HttpURLConnection.HTTP_OK, "text/html", "<form action=\"/sessions\" method=\"post\">Sign in to Twitter</form>");
		} else {
			String verifier = Accounts.issue("twitter", "verifier", user.getString("id"));
			verifiers.put(token, verifier);
			exchange.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
					+ "&oauth_verifier=" + verifier);
		}
	}

	/** Exchanges an approved request token and its verifier for the user's access token. */
	private static void accessToken(Exchange exchange) throws Exception {
		Map<String, String> params = params(exchange);
		String token = params.get("oauth_token");
		String verifier = params.get("oauth_verifier");
		if (Accounts.holder("twitter", "request_token", token) == null) {
			refuse(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, 89, "Invalid or expired token.");
		} else if (!signed(exchange, params, secrets.get(token))) {
			refuse(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, 32, "Could not authenticate you.");
		} else if (verifier == null || !verifier.equals(verifiers.get(token))) {
			exchange.reply(HttpURLConnection.HTTP_UNAUTHORIZED, "text/plain", "Error processing your OAuth request: Invalid oauth_verifier parameter");
		} else {
			String id = Accounts.holder("twitter", "verifier", verifier);
			Accounts.revoke("twitter", "request_token", token);
			Accounts.revoke("twitter", "verifier", verifier);
			String access = id + "-" + Accounts.issue("twitter", "token", id);
			String secret = Accounts.issue("twitter", "secret", id);
			secrets.put(access, secret);
			exchange.reply(HttpURLConnection.HTTP_OK, "text/html", "oauth_token=" + access + "&oauth_token_secret=" + secret
					+ "&user_id=" + id + "&screen_name=" + Accounts.user("twitter", id).getString("name"));
		}
	}

	private static void showUser(Exchange exchange) throws Exception {
		Map<String, String> params = params(exchange);
		if (caller(exchange, params) == null) {
			return;
		}
		// Only user_id is looked up. Twitter's users/show also takes screen_name, but a request
		// with only screen_name finds nobody here and gets error 50.
		JSONObject user = Accounts.user("twitter", params.get("user_id"));
		if (user == null) {
			refuse(exchange, HttpURLConnection.HTTP_NOT_FOUND, 50, "User not found.");
		} else {
			exchange.json(HttpURLConnection.HTTP_OK, user(user));
		}
	}

	/** Posts a status (form-encoded), or a status with an image (multipart, part "media[]"). */
	private static void update(Exchange exchange) throws Exception {
		Map<String, String> params = params(exchange);
		JSONObject user = caller(exchange, params);
		if (user == null) {
			return;
		}
		Map<String, byte[]> parts = parts(exchange);
		String text = parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8)
				: params.get("status");
		byte[] media = parts.get("media[]");
		// A status with an image keeps 23 characters for the image's link.
		if (text == null || text.codePointCount(0, text.length()) > (media == null ? 140 : 117)) {
			refuse(exchange, HttpURLConnection.HTTP_FORBIDDEN, 186, "Status is over 140 characters.");
			return;
		}
		Accounts.post("twitter", user.getString("id"), new JSONObject().put("text", text)
				.putOpt("media", media == null ? null : media.length));
		// The id is the running count of Twitter posts held in Accounts, for example 3 for the
		// third. Twitter's status ids are large, time-based numbers.
		int id = Accounts.posts("twitter").size();
		exchange.json(HttpURLConnection.HTTP_OK, new JSONObject().put("id", id).put("id_str", "" + id).put("text", text)
				.put("user", user(user)));
	}

	/** The user whose access token signs the request, or null once Twitter's error is answered. */
	private static JSONObject caller(Exchange exchange, Map<String, String> params) throws Exception {
		String token = params.get("oauth_token");
		String id = token == null ? null
				: Accounts.holder("twitter", "token", token.substring(token.indexOf('-') + 1));
		if (id == null || !token.startsWith(id + "-")) {
			refuse(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, 89, "Invalid or expired token.");
			return null;
		}
		if (!signed(exchange, params, secrets.get(token))) {
			refuse(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, 32, "Could not authenticate you.");
			return null;
		}
		return Accounts.user("twitter", id);
	}

	private static JSONObject user(JSONObject user) throws Exception {
		String avatar = user.optString("avatar");
		return new JSONObject().put("id", Long.parseLong(user.getString("id"))).put("id_str", user.getString("id"))
				.put("name", user.optString("nick")).put("screen_name", user.getString("name"))
				.put("location", user.optString("city")).put("profile_image_url", avatar)
				.put("profile_image_url_https", avatar.replaceFirst("^http:", "https:"));
	}

	/** The request's query and form parameters, and the OAuth parameters of its Authorization header. */
	private static Map<String, String> params(Exchange exchange) {
		Map<String, String> params = new HashMap<String, String>(exchange.params);
		String header = exchange.header("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2) {
					params.put(decode(nameValue[0]), decode(nameValue[1].replace("\"", "")));
				}
			}
		}
		return params;
	}

	/**
	 * True when the request carries the app's consumer key and the HMAC-SHA1 signature of its
	 * signature base string, keyed with the consumer secret and tokenSecret.
	 */
	private static boolean signed(Exchange exchange, Map<String, String> params, String tokenSecret)
			throws Exception {
		JSONObject app = Accounts.app("twitter");
		// Only the consumer key and the signature are checked. oauth_timestamp and oauth_nonce are
		// signed but never examined, so a repeated or old request passes here, whereas Twitter
		// refuses a timestamp out of bounds with error 135.
		if (tokenSecret == null || !app.getString("key").equals(params.get("oauth_consumer_key"))) {
			return false;
		}
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!param.getKey().equals("oauth_signature") && !param.getKey().equals("realm")) {
				sorted.put(encode(param.getKey()), encode(param.getValue()));
			}
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> param : sorted.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(param.getKey()).append('=')
					.append(param.getValue());
		}
		String base = exchange.method + "&" + encode("https://" + exchange.host + exchange.path) + "&"
				+ encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(app.getString("secret")) + "&" + encode(tokenSecret))
				.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		return signature.equals(params.get("oauth_signature"));
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> parts(Exchange exchange) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = exchange.header("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		String body = new String(exchange.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
			int content = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (content >= 0 && name.find() && name.start() < content) {
				parts.put(name.group(1), part.substring(content + 4, part.length() - 2)
						.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static void refuse(Exchange exchange, int status, int code, String message) throws Exception {
		exchange.json(status, new JSONObject().put("errors",
				new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
