/*
 * Keeps the resource ids of the Umeng Sina Weibo plugin as static ints grouped by resource kind,
 * written only when init passes this class and the "weibo_umeng_" prefix to ResourceLoader; read
 * before that, every field is 0, which Android never gives a resource.
 */
package com.lanvotec.plugin.sns.sinaweibo.res;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the Umeng Sina Weibo plugin, filled by init from the resources named
 * "weibo_umeng_" + field.
 */
public class Resources {
	public static class string {
		public static int localized_name;
		public static int region;
		public static int sns_name;
		public static int category;
		public static int version;
		public static int image_type;
		public static int image_path_type;
		/**
		 * The notice strings come in threes, description, reason and suggestion, for the
		 * unavailable case and for missing metadata, activity and permission.
		 */
		public static int unavailable_description;
		public static int unavailable_reason;
		public static int unavailable_suggestion;
		public static int missing_metadata_description;
		public static int missing_metadata_reason;
		public static int missing_metadata_suggestion;
		public static int missing_activity_description;
		public static int missing_activity_reason;
		public static int missing_activity_suggestion;
		public static int missing_permission_description;
		public static int missing_permission_reason;
		public static int missing_permission_suggestion;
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
		ResourceLoader.load(context, Resources.class, "weibo_umeng_");
	}
}
