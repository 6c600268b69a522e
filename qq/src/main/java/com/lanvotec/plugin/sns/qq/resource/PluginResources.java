/*
 * Holds the resource ids used by KTPluginQQ and KTQQActivity as static ints per resource type.
 * load fills them from the resources prefixed "qq_". Unlike the sibling classes, the entry point
 * is named load, not init, and every field is 0 until it has run.
 */
package com.lanvotec.plugin.sns.qq.resource;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the QQ plugin (KTPluginQQ, KTQQActivity), filled by load from the resources
 * named "qq_" + field.
 */
public class PluginResources {
	/**
	 * Strings come in description, reason and suggestion groups per problem, matching the three
	 * texts that KTPluginError takes besides its code.
	 */
	public static class StringRes {
		public static int pluginName;
		public static int pluginCategory;
		public static int pluginVersion;
		public static int imageType;
		public static int imagePathType;
		public static int genderMale;
		public static int userInfoRequestFailed;
		public static int userInfoRequestSuggestion;
		public static int basicError;
		public static int localizedName;
		public static int appIdMissingDescription;
		public static int appIdMissingReason;
		public static int appIdSuggestion;
		public static int assistActivityMissingDescription;
		public static int assistActivityMissingReason;
		public static int assistActivityMissingSuggestion;
		public static int authActivityMissingDescription;
		public static int authActivityMissingReason;
		public static int authActivityMissingSuggestion;
		public static int permissionMissingDescription;
		public static int permissionMissingReason;
		public static int permissionMissingSuggestion;
		public static int appNameMissingDescription;
		public static int appNameMissingReason;
		public static int appNameMissingSuggestion;
		public static int ssoUnsupportedDescription;
		public static int ssoUnsupportedReason;
		public static int ssoUnsupportedSuggestion;
		public static int networkUnavailableDescription;
		public static int networkUnavailableReason;
		public static int networkUnavailableSuggestion;
		public static int authSessionInvalid;
		public static int sdcardUnavailable;
		public static int sdcardUnavailableSuggestion;
		public static int testAppIdDescription;
		public static int testAppIdReason;
	}

	public static class IntegerRes {
		public static int pluginPriority;
	}

	public static class DrawableRes {
		public static int icon;
	}

	public static class ArrayRes {
		public static int shareableTargets;
	}

	/**
	 * Call with any Context before reading a field, or each id stays 0.
	 */
	public static void load(Context context) {
		ResourceLoader.load(context, PluginResources.class, "qq_");
	}
}
