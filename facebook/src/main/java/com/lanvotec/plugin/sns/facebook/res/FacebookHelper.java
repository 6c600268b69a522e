/*
 * Holds the resource ids the Facebook plugin reads, one static int per resource, grouped by
 * resource type. init must run with a Context before any field is read; until then every field
 * keeps Java's default of 0.
 */
package com.lanvotec.plugin.sns.facebook.res;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the Facebook plugin, filled by init from the resources named "facebook_" + field.
 */
public class FacebookHelper {
	/**
	 * The field names must match the resource names after the "facebook_" prefix, since
	 * ResourceLoader.load fills them from those names.
	 */
	public static class StringRes {
		public static int localizedName;
		public static int region;
		public static int facebookNotInstalledDescription;
		public static int facebookNotInstalledReason;
		public static int facebookNotInstalledSuggestion;
		public static int noNetworkDescription;
		public static int noNetworkReason;
		public static int noNetworkSuggestion;
		public static int pluginName;
		public static int category;
		public static int version;
		public static int imageType;
		public static int imagePathType;
		public static int userInfoNullReason;
		public static int metaDataMissingDescription;
		public static int metaDataMissingReason;
		public static int metaDataMissingSuggestion;
		public static int activityMissingDescription;
		public static int activityMissingReason;
		public static int activityMissingSuggestion;
	}

	public static class DrawableRes {
		public static int icon;
	}

	public static class ArrayRes {
		public static int shareableTargets;
	}

	public static class IntegerRes {
		public static int priority;
	}

	/**
	 * Fills every nested class's fields in one pass; it is called again if the ids may have
	 * changed.
	 */
	public static void init(Context context) {
		ResourceLoader.load(context, FacebookHelper.class, "facebook_");
	}
}
