package com.lanvotec.plugin.sns.wandoujia.res;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of the Wandoujia plugin, filled by init from the resources named "wandoujia_" + field.
 */
public class R {
    public static class string {
        public static int kt_meta_data_lack_description;
        public static int kt_meta_data_lack_failure_reason;
        public static int kt_meta_data_lack_recovery_suggestion;
        public static int kt_activity_lack_description;
        public static int kt_activity_lack_failure_reason;
        public static int kt_activity_lack_recovery_suggestion;
        public static int kt_permission_lack_description;
        public static int kt_permission_lack_failure_reason;
        public static int kt_permission_lack_recovery_suggestion;
        public static int kt_wdj_full_name;
        public static int kt_wdj_region;
        public static int kt_network_not_reachable_description;
        public static int kt_network_not_reachable_failure_reason;
        public static int kt_network_not_reachable_recovery_suggestion;
        public static int kt_wdj_name;
        public static int kt_wdj_category;
        public static int kt_wdj_version;
        public static int kt_wdj_is_channel;
        public static int kt_appkey_not_reset_description;
        public static int kt_appkey_not_reset_failure_reason;
    }

    public static class drawable {
        public static int icon_wandoujia;
    }

    public static class array {
        public static int kt_wandoujia_shareable_targets;
    }

    public static class integer {
        public static int kt_wdj_priority;
    }

    public static void init(Context context) {
        ResourceLoader.load(context, R.class, "wandoujia_");
    }
}
