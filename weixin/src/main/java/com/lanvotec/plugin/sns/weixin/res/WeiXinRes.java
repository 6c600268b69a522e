/*
 * Holds the WeChat plugin's resource ids as static int fields, grouped by kind in the nested
 * classes string, drawable, array and integer, so call sites read like
 * WeiXinRes.string.share_failed. Every field keeps Java's default 0 until init has run with a
 * Context, so init must come before any id is read. init hands this class and the prefix wx_ to
 * ResourceLoader.load, which does the filling, so that prefix must match the one the resource
 * names carry.
 */
package com.lanvotec.plugin.sns.weixin.res;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the WeChat plugin, filled by init from the resources named "wx_" + field.
 */
public class WeiXinRes {
	/**
	 * Most error texts come as description, reason and suggestion triples sharing one stem;
	 * image_too_big and test_key have only two of the three.
	 */
	public static class string {
		public static int share_url_error_description;
		public static int share_url_error_reason;
		public static int share_url_error_suggestion;
		public static int share_text_error_description;
		public static int share_text_error_reason;
		public static int share_text_error_suggestion;
		public static int share_failed;
		public static int share_sent_failed;
		public static int share_auth_denied;
		public static int share_unsupported;
		public static int image_too_big_description;
		public static int image_too_big_suggestion;
		public static int target_timeline;
		public static int localized_name;
		public static int localized_name_timeline;
		public static int region;
		public static int name;
		public static int category;
		public static int version;
		public static int image_type;
		public static int image_path_type;
		public static int network_error_description;
		public static int network_error_reason;
		public static int network_error_suggestion;
		public static int not_installed_description;
		public static int not_installed_reason;
		public static int not_installed_suggestion;
		public static int version_low_description;
		public static int version_low_reason;
		public static int version_low_suggestion;
		public static int appid_error_description;
		public static int appid_error_reason;
		public static int appid_error_suggestion;
		public static int callback_config_error_description;
		public static int callback_config_error_reason;
		public static int callback_config_error_suggestion;
		public static int test_key_description;
		public static int test_key_reason;
		public static int disabled_actions;
	}

	public static class drawable {
		public static int icon;
		public static int icon_timeline;
	}

	public static class array {
		public static int shareable_targets;
	}

	public static class integer {
		public static int priority;
	}

	public static void init(Context context) {
		ResourceLoader.load(context, WeiXinRes.class, "wx_");
	}
}
