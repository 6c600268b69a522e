package com.lanvotec.plugin.sns.qihoo360.res;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the Qihoo 360 plugin, filled by init from the resources named "qihoo_" + field.
 */
public class R {
	public static class string {
		public static int err_qihoo360_fail_login;
		public static int err_metadata_not_set;
		public static int err_metadata_not_set_reason;
		public static int err_qihoo360_suggestion;
		public static int err_activity_not_set;
		public static int err_activity_not_set_reason;
		public static int err_qihoo360_activity_suggestion;
		public static int err_permission_not_set;
		public static int err_qihoo360_permission_reason;
		public static int err_qihoo360_permission_suggestion;
		public static int err_qihoo360_userinfo;
		public static int err_qihoo360_userinfo_reason;
		public static int err_common_sns_get_userinfo_suggestion;
		public static int qihoo360;
		public static int plugin_region_china;
		public static int err_network_unavailable;
		public static int err_network_unavailable_reason;
		public static int err_network_unavailable_suggestion;
		public static int plugin_name_qihoo360;
		public static int category_sns;
		public static int qihoo360_version;
		public static int qihoo360_is_channel;
		public static int male;
		public static int female;
	}

	public static class drawable {
		public static int qihoo360;
		public static int qihoo360_login;
	}

	public static class array {
		public static int qzone_weixin_shareable_targets;
	}

	public static class integer {
		public static int priority_qihoo360;
	}

	public static void init(Context context) {
		ResourceLoader.load(context, R.class, "qihoo_");
	}
}
