// Stand-in for the Tencent Open SDK's UserInfo (com.tencent.connect.UserInfo), which cannot be had
// here: it answers get_user_info as Tencent's server would, from standin.Accounts: ret 0 with the
// token holder's profile, ret 100030 for a token it did not issue or one that has expired.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.Accounts;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String holder = Accounts.holder("qq", "token", token.getAccessToken());
				JSONObject user = token.isSessionValid() && holder != null && holder.equals(token.getOpenId())
						? Accounts.user("qq", holder) : null;
				Map<String, Object> result = new HashMap<String, Object>();
				if (user == null) {
					result.put("ret", 100030);
					result.put("msg", "access token unknown or expired");
				} else {
					result.put("ret", 0);
					result.put("msg", "");
					result.put("nickname", user.optString("nick"));
					// The API gives the gender as text.
					result.put("gender", "m".equals(user.optString("gender")) ? "男" : "女");
					result.put("figureurl", user.optString("avatar"));
					result.put("figureurl_2", user.optString("largeAvatar"));
				}
				// Every answer, nonzero ret included, reaches onComplete as in the SDK, which also
				// calls onError when a request fails; this never does.
				listener.onComplete(new JSONObject(result));
			}
		});
	}
}
