/*
 * Holds the Umeng QQ plugin's resource ids as static ints in lowercase classes per resource type,
 * filled by init from the resources prefixed "qq_umeng_". Its package has another ResourceIds-like
 * holder, PluginResources, which uses the "qq_" prefix, so the two sets of names do not collide.
 */
package com.lanvotec.plugin.sns.qq.resource;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the Umeng QQ plugin, filled by init from the resources named "qq_umeng_" + field.
 */
public class ResourceIds {
	/**
	 * Problem texts come in description, reason and suggestion triples, the three texts of a
	 * KTPluginError.
	 */
	public static class string {
		public static int localizedName;
		public static int region;
		public static int platformName;
		public static int category;
		public static int version;
		public static int imageType;
		public static int imagePathType;
		public static int appNotInstalledDescription;
		public static int appNotInstalledReason;
		public static int appNotInstalledSuggestion;
		public static int networkUnreachableDescription;
		public static int networkUnreachableReason;
		public static int networkUnreachableSuggestion;
		public static int missingMetaDataDescription;
		public static int missingMetaDataReason;
		public static int missingMetaDataSuggestion;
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
	 * Must run before any id is read; until then every field is 0.
	 */
	public static void init(Context context) {
		ResourceLoader.load(context, ResourceIds.class, "qq_umeng_");
	}
}
