package com.lanvotec.plugin.sns.weixin.resources;

import android.content.Context;

import com.lanvotec.util.ResourceLoader;

/**
 * Resource ids of KTPluginUmengWXActivity, filled by init from the resources named "wx_umeng_" +
 * field. init also fills the plugin's res.R, which the activity reaches through KTPluginUmengWX.
 */
public class R {
	public static class string {
		public static int weixin_target;
		public static int weixin_group_target;
	}

	public static void init(Context context) {
		ResourceLoader.load(context, R.class, "wx_umeng_");
		com.lanvotec.plugin.sns.weixin.res.R.init(context);
	}
}
