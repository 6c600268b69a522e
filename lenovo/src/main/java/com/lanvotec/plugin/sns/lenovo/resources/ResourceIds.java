/*
 * Holds the Lenovo plugin's resource ids as static ints grouped by resource type, filled by init
 * using the "lenovo_" prefix. Fields stay 0 until init has run with a Context, so init must
 * precede any read.
 */
package com.lanvotec.plugin.sns.lenovo.resources;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the Lenovo plugin, filled by init from the resources named "lenovo_" + field.
 */
public class ResourceIds {
	/**
	 * Each field name must equal a resource name after the "lenovo_" prefix to be found.
	 */
	public static class StringIds {
		public static int metaDataMissingDescription;
		public static int metaDataMissingReason;
		public static int metaDataMissingSuggestion;
		public static int activityMissingDescription;
		public static int activityMissingReason;
		public static int activityMissingSuggestion;
		public static int permissionMissingDescription;
		public static int permissionMissingReason;
		public static int permissionMissingSuggestion;
		public static int localizedName;
		public static int region;
		public static int networkUnavailableDescription;
		public static int networkUnavailableReason;
		public static int networkUnavailableSuggestion;
		public static int name;
		public static int category;
		public static int version;
		public static int isChannel;
	}

	public static class DrawableIds {
		public static int icon;
	}

	/**
	 * Both arrays are string arrays; errorCodes is looked up like any other field.
	 */
	public static class StringArrayIds {
		public static int shareableTargets;
		public static int errorCodes;
	}

	public static class IntegerIds {
		public static int priority;
	}

	public static void init(Context context) {
		ResourceLoader.load(context, ResourceIds.class, "lenovo_");
	}
}
