// Stand-in for the Umeng social SDK's service (com.umeng.socialize.controller.UMSocialService), which
// cannot be had here: sign-in through the registered SSO handler, and the platform's answers from
// standin.Accounts: the profile and friends of the user whose token the app keeps (OauthHelper),
// shares posted by the user signed in on the platform's client app (nobody: not shared).
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.utils.OauthHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Accounts;

public class UMSocialService {
	private static final int OK = 200;
	/** The app keeps no valid token of the platform. */
	private static final int NOT_AUTHORIZED = 401;
	/** Nobody is signed in on the platform's client app, so nothing was shared. */
	private static final int NOT_SHARED = 499;

	private BaseShareContent shareMedia;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void doOauthVerify(Context context, SHARE_MEDIA media,
			SocializeListeners.UMAuthListener listener) {
		listener.onStart(media);
		getConfig().getSsoHandler(media).authorize(context, listener);
	}

	public void getPlatformInfo(Context context, final SHARE_MEDIA media,
			final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		final String uid = OauthHelper.userId(context, media);
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(uid == null ? NOT_AUTHORIZED : OK,
						uid == null ? null : info(media, Accounts.user(media.platform, uid)));
			}
		});
	}

	/** The profile as the platform gives it: WeChat's keys and sex, or screen_name and gender. */
	private static Map<String, Object> info(SHARE_MEDIA media, JSONObject user) {
		Map<String, Object> info = new HashMap<String, Object>();
		String gender = user.optString("gender");
		info.put("uid", user.optString("id"));
		if (media.platform.equals("weixin")) {
			info.put("nickname", user.optString("nick"));
			info.put("headimgurl", user.optString("avatar"));
			info.put("sex", "m".equals(gender) ? 1 : "f".equals(gender) ? 2 : 0);
		} else {
			info.put("screen_name", user.optString("nick"));
			info.put("profile_image_url", user.optString("avatar"));
			if (!gender.isEmpty()) {
				info.put("gender", "m".equals(gender) ? 0 : 1);
			}
		}
		return info;
	}

	public void setShareMedia(BaseShareContent shareMedia) {
		this.shareMedia = shareMedia;
	}

	public void directShare(Context context, final SHARE_MEDIA media,
			final SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		final BaseShareContent content = shareMedia;
		answer(new Runnable() {
			@Override
			public void run() {
				JSONObject user = Accounts.signedIn(media.platform);
				if (user == null) {
					listener.onComplete(media, NOT_SHARED, null);
					return;
				}
				JSONObject post = Accounts.post(media.platform, user.optString("id"), content.toPost(media));
				listener.onComplete(media, OK, new SocializeEntity(post.optString("content")));
			}
		});
	}

	public void getFriends(Context context, final SocializeListeners.FetchFriendsListener listener,
			final SHARE_MEDIA media) {
		listener.onStart();
		final String uid = OauthHelper.userId(context, media);
		answer(new Runnable() {
			@Override
			public void run() {
				if (uid == null) {
					listener.onComplete(NOT_AUTHORIZED, null);
					return;
				}
				List<UMFriend> friends = new ArrayList<UMFriend>();
				for (JSONObject friend : Accounts.friends(media.platform, uid)) {
					friends.add(new UMFriend(friend.optString("id"), friend.optString("nick")));
				}
				listener.onComplete(OK, friends);
			}
		});
	}

	private static void answer(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
