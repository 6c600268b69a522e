/*
 * Shadows Request.createConnection so the SDK gets a connection the JVM can send. It first lets
 * the SDK build its own connection through a reflector. Then it opens a fresh connection to the
 * same URL and copies each header across.
 */
package com.lanvotec.example.facebook;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.facebook.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's HttpURLConnection for the Facebook SDK's Graph requests. The SDK opens every
 * connection in chunked streaming mode; Android then sends a GET as a plain GET, while the JDK's
 * HttpURLConnection (which Robolectric runs on) turns it into a body write and fails. The SDK gets
 * the same connection, with the SDK's own headers, without that mode.
 */
@Implements(value = Request.class, isInAndroidSdk = false)
public class FacebookRequestShadow {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		// Because of @Direct, this reaches the SDK's real createConnection instead of coming back
		// into this shadow.
		HttpURLConnection chunked = reflector(RequestReflector.class).createConnection(url);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		for (Map.Entry<String, List<String>> header : chunked.getRequestProperties().entrySet()) {
			// Only the first value of each header is copied; any further values under the same key
			// are not carried over.
			connection.setRequestProperty(header.getKey(), header.getValue().get(0));
		}
		return connection;
	}

	/**
	 * Reflector onto Request's static createConnection, used to call the unshadowed code.
	 */
	@ForType(Request.class)
	interface RequestReflector {
		@Static
		@Direct
		HttpURLConnection createConnection(URL url);
	}
}
