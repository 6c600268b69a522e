// Stand-in for the Umeng social SDK's configuration (com.umeng.socialize.bean.SocializeConfig),
// which cannot be had here: the SSO handlers the app registered, one per platform, shared by every
// service as in the SDK.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocializeConfig {
	private static final SocializeConfig config = new SocializeConfig();
	private final Map<SHARE_MEDIA, UMSsoHandler> handlers = new ConcurrentHashMap<SHARE_MEDIA, UMSsoHandler>();

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	/** Registers the handler for its platform, replacing the one registered before. */
	public void setSsoHandler(UMSsoHandler handler) {
		handlers.put(handler.media, handler);
	}

	public UMSsoHandler getSsoHandler(SHARE_MEDIA media) {
		return handlers.get(media);
	}

	/** The handler whose sign-in used this request code, or null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : handlers.values()) {
			if (handler.requestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}

	/** The stand-in shows no toasts. */
	public void closeToast() {
	}
}
