// Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform), which cannot be had here:
// each platform answers as its client app would, in-process, through the action listener on the
// main looper. authorize signs in the user signed in on the device (standin.Accounts) and stores a
// token issued for that user in the PlatformDb; share records the post for that user. Nobody
// signed in: onCancel. The app id in the host's meta-data (as ShareSDK.xml would hold it) must be
// the platform's registered app, or the platform answers onError.
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import standin.Accounts;

public abstract class Platform {
	public static final int SHARE_WEBPAGE = 4;
	protected static final int ACTION_AUTHORIZING = 1;
	protected static final int ACTION_GETTING_FRIEND_LIST = 2;
	protected static final int ACTION_SHARE = 9;
	/** Lifetime of the tokens the platforms issue here, in seconds. */
	private static final long EXPIRES_IN = 7776000;

	private final Context context;
	private final String name;
	/** The platform's name in standin.Accounts. */
	protected final String client;
	private final String appIdKey;
	private final String appIdField;
	private final PlatformDb db;
	private PlatformActionListener listener;

	/**
	 * @param appIdKey   the host meta-data key that holds the app id, e.g. ShareSDK.QQ.AppId
	 * @param appIdField the field of the registered app (Accounts.app) that it must equal
	 */
	protected Platform(Context context, String name, String client, String appIdKey, String appIdField) {
		this.context = context.getApplicationContext();
		this.name = name;
		this.client = client;
		this.appIdKey = appIdKey;
		this.appIdField = appIdField;
		db = new PlatformDb(this.context, name);
	}

	/** Whether to skip the client app's sign-in; here client and web page sign in the same user. */
	public void SSOSetting(boolean disabled) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformDb getDb() {
		return db;
	}

	/** Authorized, with a token that has not expired. */
	public boolean isValid() {
		return !TextUtils.isEmpty(db.getToken()) && db.getExpiresTime() > System.currentTimeMillis();
	}

	public void removeAccount() {
		db.clear();
	}

	public void authorize() {
		final JSONObject user = Accounts.signedIn(client);
		answer(ACTION_AUTHORIZING, appError(), user, listener -> {
			db.save(user, Accounts.issue(client, "token", user.optString("id")),
					System.currentTimeMillis() + EXPIRES_IN * 1000);
			listener.onComplete(this, ACTION_AUTHORIZING, null);
		});
	}

	public void share(final ShareParams params) {
		final JSONObject user = Accounts.signedIn(client);
		final JSONObject post = params.toPost(name);
		String error = appError();
		answer(ACTION_SHARE, error != null ? error : check(post), user, listener -> listener.onComplete(
				this, ACTION_SHARE, toMap(Accounts.post(client, user.optString("id"), post))));
	}

	/** What the client app says against this post (see ShareParams.toPost), or null when it takes it. */
	protected String check(JSONObject post) {
		return null;
	}

	/** The answer of an action that went through. */
	protected interface Completion {
		void complete(PlatformActionListener listener);
	}

	/**
	 * Answers the listener on the main looper: onError for an error, onCancel when nobody is
	 * signed in, else {@code completion}.
	 */
	protected void answer(final int action, final String error, final JSONObject user,
			final Completion completion) {
		final PlatformActionListener target = listener;
		// Answers come on the main looper here, whereas ShareSDK calls PlatformActionListener on a
		// worker thread, so a listener that updates views directly works with this stub but not
		// with ShareSDK.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (target == null) {
				return;
			} else if (error != null) {
				target.onError(this, action, new Throwable(error));
			} else if (user == null) {
				target.onCancel(this, action);
			} else {
				completion.complete(target);
			}
		});
	}

	private String appError() {
		String appId = Accounts.metaData(context, appIdKey);
		String registered = Accounts.app(client).optString(appIdField);
		return registered.equals(appId) ? null
				: name + ": app " + appId + " (" + appIdKey + ") is not registered";
	}

	private static HashMap<String, Object> toMap(JSONObject json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, json.opt(key));
		}
		return map;
	}

	public static class ShareParams {
		private String title;
		private String text;
		private String titleUrl;
		private String url;
		private String imageUrl;
		private String imagePath;
		private Bitmap imageData;
		private int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setImageData(Bitmap imageData) {
			this.imageData = imageData;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		/** What the platform receives: the set fields; a bitmap as its size. */
		JSONObject toPost(String platform) {
			try {
				return new JSONObject().put("target", platform).putOpt("title", title).putOpt("text", text)
						.putOpt("titleUrl", titleUrl).putOpt("url", url).putOpt("imageUrl", imageUrl)
						.putOpt("imagePath", imagePath).put("shareType", shareType)
						.putOpt("imageData", imageData == null ? null
								: imageData.getWidth() + "x" + imageData.getHeight());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
