/*
 * Keeps the resource ids the Sina Weibo plugin reads as static ints grouped by resource kind,
 * written only through init, which hands this class and the "weibo_" prefix to ResourceLoader.
 * Until init runs each field holds Java's default 0, which Android never gives a resource, so init
 * must come before any read.
 */
package com.lanvotec.plugin.sns.sinaweibo.res;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the Sina Weibo plugin (KTPluginSinaWeibo), filled by init from the resources
 * named "weibo_" + field.
 */
public class ResourceIds {
	/**
	 * Notices come in sets of description, reason and suggestion, except the *_test_ pairs, which
	 * have no suggestion; appkey, appsecret, redirect and activity name their suggestion without
	 * _missing.
	 */
	public static class string {
		public static int image_type;
		public static int image_path_type;
		public static int plugin_name;
		public static int category;
		public static int version;
		public static int authorize_failed;
		public static int share_params_error;
		public static int friends_failed;
		public static int localized_name;
		public static int region;
		public static int network_unavailable_description;
		public static int network_unavailable_reason;
		public static int network_unavailable_suggestion;
		public static int client_missing_description;
		public static int client_missing_reason;
		public static int client_missing_suggestion;
		public static int appkey_missing_description;
		public static int appkey_missing_reason;
		public static int appkey_suggestion;
		public static int appsecret_missing_description;
		public static int appsecret_missing_reason;
		public static int appsecret_suggestion;
		public static int redirect_missing_description;
		public static int redirect_missing_reason;
		public static int redirect_suggestion;
		public static int activity_missing_description;
		public static int activity_missing_reason;
		public static int activity_suggestion;
		public static int appkey_test_description;
		public static int appkey_test_reason;
		public static int appsecret_test_description;
		public static int appsecret_test_reason;
		public static int redirect_test_description;
		public static int redirect_test_reason;
	}

	public static class integer {
		public static int priority;
	}

	public static class array {
		public static int permissions;
		public static int shareable_targets;
	}

	public static class drawable {
		public static int icon;
	}

	/**
	 * Fields such as region and priority also exist in the Umeng and ShareSDK sets; only this
	 * prefix keeps their lookups apart.
	 */
	public static void init(Context context) {
		ResourceLoader.load(context, ResourceIds.class, "weibo_");
	}
}
