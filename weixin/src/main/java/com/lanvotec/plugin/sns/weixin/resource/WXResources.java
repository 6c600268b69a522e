/*
 * Holds the ShareSDK WeChat plugin's resource ids as static int fields, sorted by kind into nested
 * string, drawable, array and integer classes. Every field reads 0 until init has run with a
 * Context, so init must be called before any id is used. init hands this class and the prefix
 * wx_sharesdk_ to ResourceLoader.load, and that prefix is what sets this group apart from the wx_
 * and wx_umeng_ groups that other resource classes of the plugin load.
 */
package com.lanvotec.plugin.sns.weixin.resource;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the ShareSDK WeChat plugin, filled by init from the resources named
 * "wx_sharesdk_" + field.
 */
public class WXResources {
	/**
	 * Error texts mostly come as description, reason and suggestion triples; error_account,
	 * error_image and the lone target and param errors do not.
	 */
	public static class string {
		public static int error_account_description;
		public static int error_account_reason;
		public static int gender_male;
		public static int error_target_missing;
		public static int target_weixin;
		public static int target_weixin_group;
		public static int error_param_missing;
		public static int error_image_description;
		public static int error_image_suggestion;
		public static int name_weixin;
		public static int name_weixin_group;
		public static int region;
		public static int plugin_name;
		public static int plugin_category;
		public static int plugin_version;
		public static int image_type;
		public static int image_path_type;
		public static int error_not_installed_description;
		public static int error_not_installed_reason;
		public static int error_not_installed_suggestion;
		public static int error_network_description;
		public static int error_network_reason;
		public static int error_network_suggestion;
		public static int error_activity_description;
		public static int error_activity_reason;
		public static int error_activity_suggestion;
		public static int error_permission_description;
		public static int error_permission_reason;
		public static int error_permission_suggestion;
	}

	public static class drawable {
		public static int icon_weixin;
		public static int icon_weixin_group;
	}

	public static class array {
		public static int shareable_targets;
	}

	public static class integer {
		public static int plugin_priority;
	}

	public static void init(Context context) {
		ResourceLoader.load(context, WXResources.class, "wx_sharesdk_");
	}
}
