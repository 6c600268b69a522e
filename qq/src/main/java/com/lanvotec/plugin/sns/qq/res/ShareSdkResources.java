/*
 * Holds the ShareSDK QQ plugin's resource ids as static ints grouped by resource type, filled by
 * init from resources prefixed "qq_sharesdk_". Until init has run with a Context, each field is 0.
 */
package com.lanvotec.plugin.sns.qq.res;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the ShareSDK QQ plugin, filled by init from the resources named
 * "qq_sharesdk_" + field.
 */
public class ShareSdkResources {
	/**
	 * Field names follow the resource names after the prefix; renaming a field without renaming
	 * its resource leaves it unfilled.
	 */
	public static class string {
		public static int no_auth_data_description;
		public static int no_auth_data_failure_reason;
		public static int share_params_missing;
		public static int share_image_invalid;
		public static int localized_name;
		public static int region;
		public static int plugin_name;
		public static int plugin_category;
		public static int plugin_version;
		public static int image_type;
		public static int image_path_type;
		public static int no_client_description;
		public static int no_client_failure_reason;
		public static int no_client_recovery_suggestion;
		public static int network_unavailable_description;
		public static int network_unavailable_failure_reason;
		public static int network_unavailable_recovery_suggestion;
		public static int missing_activity_description;
		public static int missing_activity_failure_reason;
		public static int missing_activity_recovery_suggestion;
		public static int missing_permission_description;
		public static int missing_permission_failure_reason;
		public static int missing_permission_recovery_suggestion;
		public static int disabled_actions;
	}

	public static class drawable {
		public static int icon;
	}

	public static class array {
		public static int targets;
	}

	public static class integer {
		public static int priority;
	}

	/**
	 * Fills all nested classes at once; it must run before any id is used in a getString or
	 * getDrawable call.
	 */
	public static void init(Context context) {
		ResourceLoader.load(context, ShareSdkResources.class, "qq_sharesdk_");
	}
}
