// Part of the stand-in web APIs (not a real SDK): one request to StandinServer and its reply.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Exchange {
	public final String host;
	public final String path;
	public final String method;
	/** The query string's parameters, then a form body's. */
	public final Map<String, String> params = new HashMap<String, String>();
	public final byte[] body;
	private final HttpExchange http;

	Exchange(HttpExchange http) throws IOException {
		this.http = http;
		String hostHeader = http.getRequestHeaders().getFirst("Host");
		host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
		path = http.getRequestURI().getPath();
		method = http.getRequestMethod();
		try (InputStream in = http.getRequestBody()) {
			body = in.readAllBytes();
		}
		parse(http.getRequestURI().getRawQuery());
		String type = header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, StandardCharsets.UTF_8));
		}
	}

	private void parse(String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public String param(String name) {
		return params.get(name);
	}

	public String header(String name) {
		return http.getRequestHeaders().getFirst(name);
	}

	public void reply(int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		http.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = http.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	public void json(int status, JSONObject json) throws IOException {
		reply(status, "application/json", json.toString());
	}

	/** Answers with a redirect, for the platforms' web pages. */
	public void redirect(String location) throws IOException {
		http.getResponseHeaders().set("Location", location);
		http.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
	}
}
