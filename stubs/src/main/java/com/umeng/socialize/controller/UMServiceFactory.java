// Stand-in for the Umeng social SDK's service factory
// (com.umeng.socialize.controller.UMServiceFactory), which cannot be had here: one service per
// descriptor.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.RequestType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UMServiceFactory {
	private static final Map<String, UMSocialService> services = new ConcurrentHashMap<String, UMSocialService>();

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			services.put(descriptor, service);
		}
		return service;
	}
}
