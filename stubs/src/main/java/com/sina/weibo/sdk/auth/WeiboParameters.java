// Stand-in for the Weibo SDK's WeiboParameters (com.sina.weibo.sdk.auth.WeiboParameters), which
// cannot be had here: the parameters of a Weibo request, form-encoded.
package com.sina.weibo.sdk.auth;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	/** key=value pairs joined with '&', as a query string or a form body. */
	public String encode() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getValue() != null) {
				text.append(text.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
			}
		}
		return text.toString();
	}
}
