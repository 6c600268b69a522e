package com.lanvotec.plugin.sns.weixin.res;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the Umeng WeChat plugin, filled by init from the resources named "wx_umeng_" +
 * field.
 */
public class R {
	public static class string {
		public static int kt_sns_target_wx;
		public static int kt_sns_target_wx_pyq;
		public static int islayer_error_fail;
		public static int islayer_error_suggest_sdet;
		public static int kt_sns_name_wx;
		public static int kt_sns_name_wx_pyq;
		public static int kt_sns_region_en;
		public static int kt_sns_name_wx_en;
		public static int kt_plugin_sns_category;
		public static int kt_plugin_sns_version;
		public static int kt_plugin_image_type;
		public static int kt_plugin_image_path_type;
		public static int no_network_failure_reason;
		public static int no_network_error_des;
		public static int no_network_recovery_suggestion;
		public static int no_weixin_error_des;
		public static int no_weixin_failure_reason;
		public static int no_weixin_recovery_suggestion;
		public static int miss_meta_data_error_des;
		public static int miss_meta_data_failure_reason;
		public static int miss_meta_data_recovery_suggestion;
		public static int miss_activity_error_des;
		public static int miss_activity_failure_reason;
		public static int miss_activity_recovery_suggestion;
		public static int permissions_error_des;
		public static int permissions_failure_reason;
		public static int permissions_recovery_suggestion;
		public static int conf_sns_disabled_actions;
	}

	public static class drawable {
		public static int kt_sns_icon_wx;
		public static int kt_sns_icon_wx_pyq;
	}

	public static class array {
		public static int sns_wx;
	}

	public static class integer {
		public static int kt_plugin_weixin_priority;
	}

	public static void init(Context context) {
		ResourceLoader.load(context, R.class, "wx_umeng_");
	}
}
