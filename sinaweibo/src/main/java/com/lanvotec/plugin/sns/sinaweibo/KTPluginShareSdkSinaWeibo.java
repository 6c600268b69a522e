/*
 * Adapts Sina Weibo, through the ShareSDK library, to the plugin's social-network interface:
 * authorizing, posting a status, reading the signed-in user and the friend list, and returning
 * metadata read from resources. Authorization and posting first run checkAvailability, which
 * checks that the Weibo app is installed, the network is up and the manifest declares the needed
 * activity and permissions. Each ShareSDK request gets a listener that turns onComplete, onError
 * and onCancel into success or failure on the caller's Callback through KTPluginExecutor. User and
 * friend requests authorize first when the platform's stored db lacks a user id or token.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginExecutor.Callback;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.sinaweibo.resource.ResourceIds;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps two pieces of per-instance state: the integration errors found in onCreate and a property
 * map built on first use.
 */
public class KTPluginShareSdkSinaWeibo extends KTPluginSnsBase {
	private static final String TAG = "KTPluginShareSdkSinaWeibo";

	/**
	 * Stays null until the first property call fills it, then it is reused for every later key.
	 */
	private HashMap<String, Object> properties;
	/**
	 * Set once in onCreate and handed back unchanged by integrationError; null if onCreate has not
	 * run.
	 */
	private ArrayList<KTPluginError> integrationErrors;

	// integration required permissions
	private static final String[] permissions = {
			"android.permission.GET_TASKS",
			"android.permission.INTERNET",
			"android.permission.ACCESS_WIFI_STATE",
			"android.permission.ACCESS_NETWORK_STATE",
			"android.permission.CHANGE_WIFI_STATE",
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_PHONE_STATE",
			"android.permission.MANAGE_ACCOUNTS",
			"android.permission.GET_ACCOUNTS", };

	// integration required activities
	private static final String[] activities = {
			"cn.sharesdk.framework.ShareSDKUIShell",

	};
	/**
	 * Length in counted characters at which doPostStatus cuts the combined url and content.
	 */
	public static final int CHARACTER_LIMIT = 140;

	@Override
	public void onCreate(Context context) {
		// Runs before the integration check, which reads its error strings through ResourceIds.
		ResourceIds.init(context);
		// No callback is passed, so every missing activity and permission error is collected
		// rather than reported.
		integrationErrors = collectIntegrationErrors(context, null);
		initSdk(context);

	}

	@Override
	public boolean authorize(final Context context, HashMap params,
			final Callback callback) {
		// On failure checkAvailability has already sent the error to the callback, so this only
		// returns false.
		if (!checkAvailability(context, null, callback)) {
			return false;
		}
		KTLog.d(TAG, "KTPluginShareSdk.authorize");
		// True means the request was started; the outcome reaches the callback later through the
		// listener.
		doAuthorize(context, callback);
		return true;
	}

	private void initSdk(Context context) {

	}

	private void doAuthorize(final Context context, final Callback callback) {
		initSdk(context);
		final Platform platform = ShareSDK.getPlatform(context, SinaWeibo.NAME);

		// Setting a listener replaces any earlier one on this platform, so the latest call's
		// callback gets the result.
		platform.setPlatformActionListener(new PlatformActionListener() {

			public void onError(Platform platform, int action, Throwable t) {
				KTLog.e(TAG,
						"KTPluginShareSdk.authorize error: " + t.getMessage());
				// Error code 11006 carries the ShareSDK exception message as its failure reason.
				KTPluginExecutor.dispatchExecutionFailure(
						callback,
						new KTPluginError(11006, "", t
								.getMessage(), "", context));
			}

			public void onComplete(Platform platform, int action,
					HashMap<String, Object> result) {

				// Success carries either the raw result map or, when it is null, a KTSNSAccount
				// read from the platform db.
				if (null != result) {
					KTLog.d(TAG, "KTPluginShareSdk.authorize success !" + result);
					KTPluginExecutor.dispatchExecutionSuccess(callback, result);
				} else {
				
					// With a null db parseAccessToken reports error 11002 itself and returns an
					// empty account.
					KTSNSAccount account = parseAccessToken(context, platform.getDb(), callback);
					// Without a db parseAccessToken has already reported the failure.
					if (null != platform.getDb()) {
						KTPluginExecutor.dispatchExecutionSuccess(callback, account);
					}

				}
			}

			public void onCancel(Platform platform, int action) {

				KTLog.d(TAG, "KTPluginShareSdk.authorize cancel !");
				// Cancellation is reported as error 11005 with empty texts.
				KTPluginExecutor.dispatchExecutionFailure(callback,
						new KTPluginError(11005, "", "", "", ""));
			}

		});
		// Starts the authorization flow; one of the listener methods above fires when it ends.
		platform.authorize();
	}

	/**
	 * Fills an account only from a PlatformDb; a HashMap is only logged and yields an empty
	 * account, and null sends error 11002 to the callback yet still returns an empty account.
	 */
	private KTSNSAccount parseAccessToken(Context context, Object dataObj,
			Callback callback) {
		KTSNSAccount account = new KTSNSAccount();

		if (null != dataObj) {
			if (dataObj instanceof HashMap) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> data = (HashMap<String, Object>) dataObj;
				KTLog.d(TAG, "parseAccesstoken.daraobj" + data);
					
			} else if (dataObj instanceof PlatformDb) {
				try {
					PlatformDb data = (PlatformDb) dataObj;

					account.setSnsId(getName(context));
					account.setUserId(data.getUserId());
					account.setAccessToken(data.getToken());
					account.setAccessTokenSecret(data.getTokenSecret());
					// Concatenation with the empty string stores the expiry in its text form.
					account.setTokenExitTime("" + data.getExpiresTime());
					
				} catch (Exception e) {
					// Any exception here leaves the account with only the fields set before it.
					KTLog.e(TAG, "parseAccesstoken error", e);
				}

				
			}
		} else {
			final String description = context
					.getString(ResourceIds.string.authorizeFailedDescription);
			final String failureResaon = context
					.getString(ResourceIds.string.authorizeFailedReason);

			KTPluginError ktError = new KTPluginError(
					11002, description, failureResaon, "",
					context);
			if (null != callback) {
				// The error goes straight to the callback here, not through KTPluginExecutor.
				callback.onExecutionFailure(ktError);
			}

		}

		return account;

	}

	@Override
	public boolean postStatus(final Context context, HashMap params,
			final Callback callback) {
		// Same gate as authorize: on failure the callback has already received the error.
		if (!checkAvailability(context, null, callback)) {
			return false;
		}
		KTLog.d(TAG, "KTPluginShareSdk.postStatus");
		doPostStatus(context, params, callback);
		return true;
	}

	private void doPostStatus(final Context context, HashMap params,
			final Callback callback) {
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		Resources res = context.getResources();
		// Present values are cast to String below, so any other type throws ClassCastException.
		Object title = params.get("title");
		Object content = params.get("content");
		Object statusUrl = params.get("url");
		Object image = params.get("image");

		// If any of the three is missing the problem is only logged; the share still goes ahead
		// with neither title nor text set.
		if (null == title || null == content || null == statusUrl) {
			KTLog.e(TAG, res.getString(ResourceIds.string.missingStatusParams));
		} else {
			sp.setTitle((String) title);
			// The status is the url, one space, then the content, so the link comes first and
			// survives truncation.
			String combined = (String) params.get("url") + " "
					+ (String) params.get("content");
			String status = "";
			// Example: a 150-character combined string keeps its first 140 characters; one of
			// exactly 140 passes through whole via substring(0, 140).
			if (countCharacters(combined) >= CHARACTER_LIMIT) {
				status = combined.substring(0, CHARACTER_LIMIT);
			} else {
				status = combined;
			}
			sp.setText(status);
		}
        KTLog.d(TAG,"sinaweibo share");
		// The image must be a path String; any other type is logged and ignored.
		if (null != image) {
			if (image instanceof String) {
				sp.setImagePath((String) image);
			} else {
				KTLog.e(TAG, res.getString(ResourceIds.string.invalidImageType));
			}

		}
        initSdk(context);
		final Platform platform = ShareSDK.getPlatform(context, SinaWeibo.NAME);

		platform.setPlatformActionListener(new PlatformActionListener() {

			public void onError(Platform platform, int action, Throwable t) {
				KTLog.e(TAG,
						"KTPluginShareSdk.doPostStatus error: "
								+ t.getMessage());
				KTPluginExecutor.dispatchExecutionFailure(
						callback,
						new KTPluginError(11006, "", t
								.getMessage(), "", context));
			}

			public void onComplete(Platform platform, int action,
					HashMap<String, Object> result) {
				Log.v("KTPluginShareSdkSinaWeibo", "onComplete-------" + result);
				// The raw ShareSDK result map is passed on as the success value.
				KTPluginExecutor.dispatchExecutionSuccess(callback, result);
			}

			public void onCancel(Platform platform, int action) {

				KTLog.d(TAG, "KTPluginShareSdk.doPostStatus cancel !");
				KTPluginExecutor.dispatchExecutionFailure(callback,
						new KTPluginError(11005, "", "", "", ""));

			}
		});
		// Sends the post; the result comes back through the listener set just above.
		platform.share(sp);

	}


	private int countCharacters(String content) {
		int len = 0;
		for (int i = 0; i < content.length(); i++) {
			int c = content.charAt(i);
			if (c > 0) {
				len++;
			} 
		}
		return len;
	}

	

	@Override
	public void requestUserInfo(final Context context, HashMap params,
			final Callback callback) {
		KTLog.d(TAG, "requestUserInfo");
		// No availability check runs here, unlike authorize and postStatus.
		fetchUserInfo(context, params, callback);
	}

	private void fetchUserInfo(final Context context, final HashMap params,
			final Callback callback) {
		initSdk(context);

		final Platform platform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
		PlatformDb db = platform.getDb();

		// A stored db is usable only if it has a user id; otherwise the user is authorized first.
		if (null == db || TextUtils.isEmpty(db.getUserId())) {
			KTLog.d(TAG, "db null, doAuthorize!");
			doAuthorize(context, new Callback() {

				public void onExecutionSuccess(Object result) {
					// The user is built from the platform db after authorization, not from the
					// authorize result.
					KTSNSUser user = parseUser(context, platform.getDb());
					KTPluginExecutor
							.dispatchExecutionSuccess(callback, user);

				}

				public void onExecutionFailure(KTPluginError error) {
					KTLog.e(TAG, "doAuthorize fail!");
					KTPluginExecutor.dispatchExecutionFailure(callback,
							error);
				}
			});
		} else {
		
			// Already authorized, so the stored db is read right away and success dispatched on
			// this thread.
			KTSNSUser user = parseUser(context, platform.getDb());
			KTPluginExecutor.dispatchExecutionSuccess(callback, user);
			KTLog.d(TAG, "KTPluginShareSdk.authorize success !" + user);
		}
	}

	/**
	 * Data must not be null; both nickname and screen name come from the same db user name.
	 */
	private KTSNSUser parseUser(final Context context, PlatformDb data) {
		KTSNSUser user = new KTSNSUser();
		user.setAvatarUrl(data.getUserIcon());
		user.setGender(parseGender(data.getUserGender()));
		user.setNickname(data.getUserName());
		user.setScreenName(data.getUserName());
		user.setSnsType(getName(context));
		user.setUserId(data.getUserId());

		return user;
	}

	@Override
	public void requestFriends(final Context context, final HashMap params,
			final Callback callback) {
		KTLog.d(TAG, "requestFriends");
		final Platform platform = ShareSDK.getPlatform(context, SinaWeibo.NAME);

		final PlatformDb db = platform.getDb();
		// Unlike fetchUserInfo, this path checks for a token, not a user id.
		if (null == db || TextUtils.isEmpty(db.getToken())) {
			KTLog.d(TAG, "db null, doAuthorize!");

			doAuthorize(context, new Callback() {

				public void onExecutionSuccess(Object result) {
					// Friends are fetched only after authorization succeeds; failures pass the
					// authorize error through.
					fetchFriends(context, params, callback);
				}

				public void onExecutionFailure(KTPluginError error) {
					KTLog.e(TAG, "doAuthorize fail!");
					KTPluginExecutor.dispatchExecutionFailure(callback,
							error);
				}
			});
		} else {
			fetchFriends(context, params, callback);

		}

	}

	private void fetchFriends(final Context context, HashMap params,
			final Callback callback) {
		initSdk(context);
		// A fresh SinaWeibo instance is made here instead of the shared platform from getPlatform.
		SinaWeibo sinaWeibo = new SinaWeibo(context);
		sinaWeibo.setPlatformActionListener(new PlatformActionListener() {

			public void onError(Platform platform, int action, Throwable t) {
				KTLog.e(TAG,
						"KTPluginShareSdk.doRequestFriends error: "
								+ t.getMessage());
				KTPluginExecutor.dispatchExecutionFailure(
						callback,
						new KTPluginError(11006, "", t
								.getMessage(), "", context));
			}

			public void onComplete(Platform platform, int action,
					HashMap<String, Object> result) {
				KTLog.d(TAG, "onComplete: " + result);

				// parseFriends can return null, and that null is still dispatched as success.
				KTPluginExecutor.dispatchExecutionSuccess(callback,
						parseFriends(result, context));
                
			}

			public void onCancel(Platform platform, int action) {

				KTLog.d(TAG, "KTPluginShareSdk.doRequestFriends cancel !");
				KTPluginExecutor.dispatchExecutionFailure(callback,
						new KTPluginError(11005, "", "", "", ""));
			}
		});
		// Starts the friend-list request; results arrive in onComplete above.
		sinaWeibo.listFriend(50, 0, null);
	}

	/**
	 * Returns null for a null or empty response, or one without users. Absent fields end up as the
	 * text "null", because String.valueOf maps a null object to "null".
	 */
	public ArrayList<KTSNSUser> parseFriends(HashMap<String, Object> res,
			Context context) {
		if (res != null && res.size() > 0 && res.get("users") != null) {

			// Unchecked cast: "users" must be a list of maps, or iteration throws
			// ClassCastException.
			ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>) res
					.get("users");

			ArrayList<KTSNSUser> ktUsers = new ArrayList<KTSNSUser>();
			for (HashMap<String, Object> user : users) {
				// A missing id becomes the text "null" rather than null.
				final String uid = String.valueOf(user.get("id"));

				KTSNSUser ktUser = new KTSNSUser();
				ktUser.setUserId(uid);

				ktUser.setScreenName(String.valueOf(user.get("screen_name")));
				ktUser.setNickname(String.valueOf(user.get("name")));
				ktUser.setAvatarUrl(String.valueOf(user.get("profile_image_url")));
				ktUser.setLargeAvatarUrl(String.valueOf(user.get("avatar_large")));// 头像地址
				

				ktUser.setSnsType(getName(context));
				// A missing gender becomes "null", which parseGender maps to 0.
				ktUser.setGender(parseGender(String
						.valueOf(user.get("gender"))));

				ktUser.setIntroduction(String.valueOf(user.get("description")));

				ktUsers.add(ktUser);

			}
			return ktUsers;
		}
		return null;
	}

	/**
	 * Maps "m" to 1 and "f" to 2; anything else, including null or "null", gives 0.
	 */
	private static final int parseGender(final String sex) {
		int gender = 0;
		if ("m".equals(sex)) {
			gender = 1;
		} else if ("f".equals(sex)) {
			gender = 2;
		}
		return gender;
	}

	@Override
	public void clearAuthorization(Context context, HashMap params,
			Callback callback) {

		// Success is dispatched with a null result, and only when a callback is given.
		KTSNSUtils.clearAuthorization(context, getName(context));
		if (callback != null) {
			KTPluginExecutor.dispatchExecutionSuccess(callback, null);
		}

	}

	@Override
	public KTSNSAccount account(Context context, HashMap params,
			Callback callback) {
		// Reads the stored account keyed by this plugin's name.
		return KTSNSUtils.loadAccount(context, getName(context));
	}

	@Override
	public String localizedName(Context context, HashMap params,
			Callback callback) {

		return context.getResources().getString(ResourceIds.string.localizedName);
	}

	@Override
	public Drawable localizedIcon(Context context, HashMap params,
			Callback callback) {
		// A null context returns null rather than throwing.
		if (context != null) {
			// Without params the default icon is returned.
			if (params == null) {
				return context.getResources().getDrawable(
						ResourceIds.drawable.icon);
			}
			// The size value is cast to String; a missing size or any size other than "medium", in
			// any case, returns null.
			String size = (String) params.get("size");
			if ("medium".equalsIgnoreCase(size)) {
				return context.getResources().getDrawable(
						ResourceIds.drawable.icon);
			}
		}
		return null;
	}

	@Override
	public String region(Context context, HashMap params, Callback callback) {
		return context.getString(ResourceIds.string.region);
	}

	@Override
	public String[] shareableTargets(Context context, HashMap params,
			Callback callback) {
		// Returns the shareable targets from resources, or null when there is no context.
		if ( null!= context) {
			return context.getResources().getStringArray(
					ResourceIds.array.shareableTargets);
		}
		return null;
	}

	@Override
	public String getName(Context context) {
		return context.getString(ResourceIds.string.name);
	}

	@Override
	public String getCategory(Context context) {
		return context.getString(ResourceIds.string.category);
	}

	@Override
	public int getPriority(Context context) {
		return context.getResources().getInteger(
				ResourceIds.integer.priority);
	}

	
	
	@Override
	public String getVersion(Context context) {
		return context.getString(ResourceIds.string.version);
	}

	@Override
	public Object property(Context context, String key) {
		// Built once; later keys are looked up in the same map, and an unknown key returns null.
		if (properties == null) {
			properties = new HashMap<String, Object>();
			properties.put("region", "China");
			properties.put("image.type",
					context.getString(ResourceIds.string.imageType));
			properties.put("image.path.type",
					context.getString(ResourceIds.string.imagePathType));
		}
		return properties.get(key);
	}

	@Override
	public ArrayList<KTPluginError> integrationError(Context context,
			HashMap<String, Object> params) {
		return integrationErrors;
	}

	@Override
	public String localizedName(Context context) {
		return localizedName(context, null, null);
	}

	/**
	 * Checks the installed app, the network, then integration errors; the first failure goes to
	 * the callback, if one was given.
	 */
	@Override
	public boolean checkAvailability(Context context, HashMap params,
			Callback callback) {
		// A null context fails without reporting anything to the callback.
		if (context == null) {
			return false;
		}
		if (!isWeiboInstalled(context)) {
			final String description = context
					.getString(ResourceIds.string.notInstalledDescription);
			final String failureReason = context
					.getString(ResourceIds.string.notInstalledReason);
			final String recoverySuggestion = context
					.getString(ResourceIds.string.notInstalledSuggestion);

			KTPluginError ktError = new KTPluginError(
					11001, description, failureReason,
					recoverySuggestion, context);
			KTPluginExecutor.dispatchExecutionFailure(callback,
					ktError);
			return false;
		}
		if (!SysUtils.isNetworkAvailable(context)) {
			final String description = context
					.getString(ResourceIds.string.networkUnavailableDescription);
			final String failureReason = context
					.getString(ResourceIds.string.networkUnavailableReason);
			final String recoverySuggestion = context
					.getString(ResourceIds.string.networkUnavailableSuggestion);

			KTPluginError ktError = new KTPluginError(
					11009, description,
					failureReason, recoverySuggestion, context);
			KTPluginExecutor.dispatchExecutionFailure(callback,
					ktError);
			return false;
		}
		// Passing the callback makes the first integration error reach it.
		if (!collectIntegrationErrors(context, callback).isEmpty()) {

			return false;
		}
		return true;
	}

	private boolean isWeiboInstalled(Context context) {
		PackageInfo info = null;
		try {
			// Any throwable from the lookup, such as a not-found package, counts as not installed.
			info = context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
		} catch (Throwable e) {
			return false;
		}
		if (info == null) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the required activities, then the permissions, producing at most one error for each;
	 * with a callback the first error found is reported and returned at once, without a callback
	 * both are collected.
	 */
	private ArrayList<KTPluginError> collectIntegrationErrors(Context context,
			Callback callback) {
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
		// check activity
		String missingActivities = "";
		for (String act : activities) {
			if (!SysUtils.checkActivity(context, act)) {
				// Each missing activity name is followed by a newline, e.g. one missing gives
				// "cn.sharesdk.framework.ShareSDKUIShell\n" appended to the reason.
				missingActivities += act + '\n';
			}
		}
		if (!TextUtils.isEmpty(missingActivities)) {
			// collect one error
			final String description = context
					.getString(ResourceIds.string.missingActivityDescription);
			final String failureResaon = context
					.getString(ResourceIds.string.missingActivityReason);
			final String recoverySuggestion = context
					.getString(ResourceIds.string.missingActivitySuggestion);
			KTPluginError ktError = new KTPluginError(
					11002, description, failureResaon
							+ missingActivities, recoverySuggestion, context);
			errors.add(ktError);
			// Reporting the activity error ends the check, so permissions are not examined.
			if (null != callback) {
				callback.onExecutionFailure(ktError);
				return errors;
			}
		}
		// check permissions
		List<String> notSetPermissions = SysUtils.checkPerssion(context,
				permissions);
		// A null result from the permission check counts as nothing missing.
		if (null != notSetPermissions && !notSetPermissions.isEmpty()) {
			// collect one error
			final String description = context
					.getString(ResourceIds.string.missingPermissionDescription);
			String failureResaon = context
					.getString(ResourceIds.string.missingPermissionReason);
			final String recoverySuggestion = context
					.getString(ResourceIds.string.missingPermissionSuggestion);
			// Missing permissions are listed one per line.
			for (String permssion : notSetPermissions) {
				failureResaon += permssion + '\n';
			}
			KTPluginError ktError = new KTPluginError(
					11002, description, failureResaon,
							recoverySuggestion, context);
			errors.add(ktError);
			if (null != callback) {
				callback.onExecutionFailure(ktError);
				return errors;
			}
		}
		// Empty when everything is declared, which checkAvailability treats as available.
		return errors;
	}

}
