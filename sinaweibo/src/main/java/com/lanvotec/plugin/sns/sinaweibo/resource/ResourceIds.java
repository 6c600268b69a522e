/*
 * Keeps the resource ids of the ShareSDK Sina Weibo plugin as static ints grouped by resource
 * kind, written only when init passes this class and the "weibo_sharesdk_" prefix to
 * ResourceLoader; until then each field is 0. Its fields are camelCase, where the res package uses
 * snake_case.
 */
package com.lanvotec.plugin.sns.sinaweibo.resource;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the ShareSDK Sina Weibo plugin, filled by init from the resources named
 * "weibo_sharesdk_" + field.
 */
public class ResourceIds {
	public static class string {
		public static int authorizeFailedDescription;
		public static int authorizeFailedReason;
		public static int missingStatusParams;
		public static int invalidImageType;
		public static int localizedName;
		public static int region;
		public static int name;
		public static int category;
		public static int version;
		public static int imageType;
		public static int imagePathType;
		public static int notInstalledDescription;
		public static int notInstalledReason;
		public static int notInstalledSuggestion;
		public static int networkUnavailableDescription;
		public static int networkUnavailableReason;
		public static int networkUnavailableSuggestion;
		public static int missingActivityDescription;
		public static int missingActivityReason;
		public static int missingActivitySuggestion;
		public static int missingPermissionDescription;
		public static int missingPermissionReason;
		public static int missingPermissionSuggestion;
	}

	public static class drawable {
		public static int icon;
	}

	public static class array {
		public static int shareableTargets;
	}

	public static class integer {
		public static int priority;
	}

	/**
	 * This class shares its simple name, and fields such as string.region and integer.priority,
	 * with com.lanvotec.plugin.sns.sinaweibo.res.ResourceIds, so importing the wrong one still
	 * compiles and reads the other plugin's ids.
	 */
	public static void init(Context context) {
		ResourceLoader.load(context, ResourceIds.class, "weibo_sharesdk_");
	}
}
