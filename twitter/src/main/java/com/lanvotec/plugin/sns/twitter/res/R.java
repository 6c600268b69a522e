package com.lanvotec.plugin.sns.twitter.res;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the Twitter plugin, filled by init from the resources named "twitter_" + field.
 */
public class R {
	public static class string {
		public static int localized_name;
		public static int region;
		public static int network_error_failure_reason;
		public static int network_error_description;
		public static int network_error_recovery_suggestion;
		public static int plugin_name;
		public static int category;
		public static int version;
		public static int image_type;
		public static int image_path_type;
		public static int metadata_error_description;
		public static int metadata_error_failure_reason;
		public static int metadata_error_recovery_suggestion;
		public static int permission_error_description;
		public static int permission_error_failure_reason;
		public static int permission_error_recovery_suggestion;
	}

	public static class drawable {
		public static int icon;
	}

	public static class array {
		public static int shareable_targets;
	}

	public static class integer {
		public static int priority;
	}

	public static void init(Context context) {
		ResourceLoader.load(context, R.class, "twitter_");
	}
}
