// Stand-in for the Wandoujia SDK's login callback (com.wandoujia.sdk.plugin.paydef.LoginCallBack),
// which cannot be had here.
package com.wandoujia.sdk.plugin.paydef;

public interface LoginCallBack {
	void onSuccess(User user, int type);

	void onError(int code, String message);
}
