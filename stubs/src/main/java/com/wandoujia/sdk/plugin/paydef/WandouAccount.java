// Stand-in for the Wandoujia SDK's account interface (com.wandoujia.sdk.plugin.paydef.WandouAccount),
// which cannot be had here; WandouAccountImpl answers it.
package com.wandoujia.sdk.plugin.paydef;

import android.app.Activity;
import android.content.Context;

public interface WandouAccount {
	void doLogin(Context context, LoginCallBack callback);

	void doLogout(Activity activity, LoginCallBack callback);
}
