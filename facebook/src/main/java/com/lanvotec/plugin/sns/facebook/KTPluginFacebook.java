/*
 * Provides the Facebook plugin for the plugin framework: it reports plugin metadata, verifies
 * manifest setup, checks that the Facebook app is installed and the network is up, and runs login,
 * sharing, profile and friend requests. Login and sharing are handed to KTFacebookActivity through
 * intents, and the caller's callback is parked in the static sAuthCallback or sShareCallback
 * fields. The account is stored through KTSNSUtils under the plugin name. Profile and friend
 * requests rebuild an SDK session from that stored token and call the Graph API asynchronously.
 * When no token is stored, they first run login and then continue. onCreate fills the integration
 * error list that integrationError returns.
 */
package com.lanvotec.plugin.sns.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.facebook.res.FacebookHelper;
import com.lanvotec.plugin.sns.facebook.res.FacebookHelper.ArrayRes;
import com.lanvotec.plugin.sns.facebook.res.FacebookHelper.DrawableRes;
import com.lanvotec.plugin.sns.facebook.res.FacebookHelper.IntegerRes;
import com.lanvotec.plugin.sns.facebook.res.FacebookHelper.StringRes;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KTPluginFacebook extends KTPluginSnsBase {

	private static final String TAG = "KTPluginFacebook";

	/**
	 * Public and static so they can be reached without a plugin instance. startAuthActivity and
	 * postStatus overwrite them, so only the callback of the latest auth or share request is held.
	 */
	public static KTPluginExecutor.Callback sAuthCallback;
	public static KTPluginExecutor.Callback sShareCallback;

	private boolean loginPending = false;

	/**
	 * Built lazily on the first property call and kept for the plugin's lifetime.
	 */
	private HashMap<String, Object> properties;

	/**
	 * checkIntegration requires every class listed here to be declared as an activity, tested
	 * through SysUtils.checkActivity.
	 */
	private static final String[] activityClassNames = {
			"com.lanvotec.plugin.sns.facebook.KTFacebookActivity",
			"com.facebook.LoginActivity" };

	/**
	 * checkIntegration requires each of these manifest meta-data keys to have a non-empty value.
	 */
	private static final String[] metaDataKeys = {
			"com.facebook.sdk.ApplicationId" };

	/**
	 * Null until onCreate runs. It is filled once with a null callback, so errors are only
	 * collected, never dispatched.
	 */
	private ArrayList<KTPluginError> integrationErrors;

	@Override
	public void clearAuthorization(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {
		KTSNSAccount fbAccount = KTSNSUtils.loadAccount(context,
				getName(context));

		// The SDK session is closed only when a stored account has a user id; with no live session
		// (after a restart) one is rebuilt from the saved token. The stored account data is cleared
		// in every case.
		if (fbAccount != null
				&& !TextUtils.isEmpty(fbAccount.getUserId())) {
			Session session = Session.getActiveSession();
			if (session == null) {
				session = openSession(context, fbAccount);
			}
			session.closeAndClearTokenInformation();
		}

		// Success is dispatched even when no account was stored, so clearing is idempotent for
		// callers.
		KTSNSUtils.clearAuthorization(context, getName(context));
		if (callback != null) {
			KTPluginExecutor.dispatchExecutionSuccess(callback, null);
		}
	}

	@Override
	public KTSNSAccount account(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {
		// May return null when nothing has been saved; the request methods below check for that
		// case.
		return KTSNSUtils.loadAccount(context,
				getName(context));
	}

	@Override
	public boolean authorize(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {

		KTLog.d(TAG, "authorize....");

		// On failure, checkAvailability has already sent the error to the callback. A true result
		// only means the login activity was launched, not that login finished.
		if (!checkAvailability(context, params, callback)) {
			return false;
		}

		return startAuthActivity(context, callback);
	}

	@Override
	public boolean postStatus(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {

		KTLog.d(TAG, "postStatus....");

		if (!checkAvailability(context, params, callback)) {
			return false;
		}

		// The share outcome reaches the caller through this static field, not through the return
		// value; true only means the activity was started.
		sShareCallback = callback;

		// Maps caller keys to the activity's keys: title to param.name, content to
		// content.description, url to content.link, image to content.picture. A missing key stores
		// null, and a non-String value throws ClassCastException.
		final Bundle data = new Bundle();
		data.putString("param.name", (String) params.get("title"));
		data.putString("content.description", (String) params.get("content"));
		data.putString("content.link", (String) params.get("url"));
		data.putString("content.picture", (String) params.get("image"));

		startShareActivity(context, data, callback);
		return true;
	}

	@Override
	public void requestUserInfo(final Context context, HashMap params,
								final KTPluginExecutor.Callback callback) {

		KTLog.d(TAG, "requestUserInfo...");

		if (!checkAvailability(context, params, callback)) {
			// 错误信息已在 checkAvailability 中分发
			return;
		}

		KTSNSAccount fbAccount = KTSNSUtils.loadAccount(context, getName(context));
		// A stored token is reused directly; otherwise login runs first, and its success continues
		// into the same user request.
		if (fbAccount != null && fbAccount.getAccessToken() != null) {
			Session session = openSession(context, fbAccount);
			requestUserInfoFromSession(context, session, callback);
		} else {
			KTLog.d(TAG, "user login no ever!\n"
					+ " requestUserInfo: account || account.getAccessToken() null!");

			// Drops any earlier parked callback; startAuthActivity then parks the wrapper below,
			// which forwards either outcome to the caller's callback.
			sAuthCallback = null;
			startAuthActivity(context, new KTPluginExecutor.Callback() {
				@Override
				public void onExecutionSuccess(final Object data) {
					// Assumes the login success payload is a KTSNSAccount; any other type makes
					// this cast throw.
					KTSNSAccount thisFbAccount = (KTSNSAccount) data;
					Session session = openSession(context, thisFbAccount);
					requestUserInfoFromSession(context, session, callback);
				}

				@Override
				public void onExecutionFailure(final KTPluginError error) {
					KTPluginExecutor.dispatchExecutionFailure(callback, error);
				}
			});
		}
	}


	@Override
	public void requestFriends(final Context context, HashMap params,
                               final KTPluginExecutor.Callback callback) {

		KTLog.d(TAG, "requestFriends...");

		if (!checkAvailability(context, params, callback)) {
			// 错误信息已在 checkAvailability 中分发
			return;
		}

		KTSNSAccount fbAccount = KTSNSUtils.loadAccount(context, getName(context));
		// Same flow as requestUserInfo: reuse the stored token, or log in first and then fetch
		// friends with the new account.
		if (fbAccount != null && fbAccount.getAccessToken() != null) {
			Session session = openSession(context, fbAccount);
			fetchFriends(context, session, callback);
		} else {
			KTLog.e(TAG, "user login no ever!\n"
					+ " requestFriends: account || account.getAccessToken() null!");

			sAuthCallback = null;
			startAuthActivity(context, new KTPluginExecutor.Callback() {
				@Override
				public void onExecutionSuccess(final Object data) {
					KTSNSAccount thisFbAccount = (KTSNSAccount) data;
					Session session = openSession(context, thisFbAccount);
					fetchFriends(context, session, callback);
				}

				@Override
				public void onExecutionFailure(final KTPluginError error) {
					KTPluginExecutor.dispatchExecutionFailure(callback, error);
				}
			});
		}
	}

	// Plugin Description
	@Override
	public String localizedName(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {
		return context.getString(StringRes.localizedName);
	}

	@Override
	public Drawable localizedIcon(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {
		// Examples: null params gives the icon; size "medium" with no target gives the icon; size
		// "medium" with target equal to this plugin's name gives the icon; size "small", or a
		// different target, gives null.
		if (context != null) {
			if (params == null) {
				return context.getResources().getDrawable(DrawableRes.icon);
			} else {
				String size = (String) params.get("size");
				String target = (String) params.get("target");
				boolean checkShareableTarget = TextUtils.isEmpty(target)
						|| target.equals(getName(context));

				if (checkShareableTarget) {
					if ("medium".equals(size)) {
						return context.getResources().getDrawable(DrawableRes.icon);
					}
				}
			}
		}

		return null;
	}

	@Override
	public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return context.getString(StringRes.region);
	}

	@Override
	public String[] shareableTargets(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {
		return context.getResources().getStringArray(ArrayRes.shareableTargets);
	}

	@Override
	public boolean checkAvailability(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		// Checks run in order: integration (meta-data, then activities), then app installed
		// (11001), then network (11009). Only the first failing check dispatches an error.
		if (!checkIntegration(context, callback).isEmpty()) {
			return false;
		}

		if (!isFacebookInstalled(context)) {
			String description = context
					.getString(StringRes.facebookNotInstalledDescription);
			String failureReason = context
					.getString(StringRes.facebookNotInstalledReason);
			String recoverySuggestion = context
					.getString(StringRes.facebookNotInstalledSuggestion);

			KTPluginError error = new KTPluginError(
					11001,
					description, failureReason, recoverySuggestion, context);

			KTPluginExecutor.dispatchExecutionFailure(callback, error);
			return false;
		}

		if (!SysUtils.isNetworkAvailable(context)) {
			String description = context
					.getString(StringRes.noNetworkDescription);
			String failureReason = context
					.getString(StringRes.noNetworkReason);
			String recoverySuggestion = context
					.getString(StringRes.noNetworkSuggestion);

			KTPluginError error = new KTPluginError(
					11009,
					description, failureReason, recoverySuggestion, context);

			KTPluginExecutor.dispatchExecutionFailure(callback, error);
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(final Context context) {

		FacebookHelper.init(context);

		// Runs with a null callback so nothing is dispatched at startup; the list is kept for
		// integrationError.
		integrationErrors = checkIntegration(context, null);
	}

	// Plugin Description

	@Override
	public String getName(Context context) {
		return context.getString(StringRes.pluginName);
	}

	public String getCategory(Context context) {
		return context.getString(StringRes.category);
	}

	public int getPriority(Context context) {
		return context.getResources().getInteger(IntegerRes.priority);
	}

	@Override
	public String getVersion(final Context context) {
		return context.getString(StringRes.version);
	}

	@Override
	public Object property(Context context, String k) {
		// Filled from the context passed on the first call. Unknown keys return null.
		if (properties == null) {
			properties = new HashMap<String, Object>();
			properties.put("region",
					region(context, null, null));
			properties.put("image.type",
					context.getString(StringRes.imageType));
			properties.put("image.path.type",
					context.getString(StringRes.imagePathType));
		}

		return properties.get(k);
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
	 * Gives the same string as getName, but is usable without a plugin instance.
	 */
	static String pluginName(Context context) {
		return context.getString(StringRes.pluginName);
	}

	private void storeAccount(Context context, KTSNSAccount account) {
		KTSNSUtils.saveAccount(context, account, getName(context));
	}

	private boolean startAuthActivity(Context context,
			KTPluginExecutor.Callback callback) {
		// The activity reads "param.type" to choose login mode. The callback is stored before
		// launch so it is in place before the activity can report back. Always returns true.
		Intent intent = new Intent(context, KTFacebookActivity.class);
		intent.putExtra("param.type",
				"type.auth");
		sAuthCallback = callback;
		context.startActivity(intent);

		return true;
	}

	private Session openSession(Context context, KTSNSAccount account) {
		// Wraps only the stored token string; expiry, permissions and the other fields are passed
		// as null. The result becomes the SDK's active session, which clearAuthorization later
		// looks up with getActiveSession.
		AccessToken newToken = AccessToken.createFromExistingAccessToken(
				account.getAccessToken(), null, null, null, null);
		return Session
				.openActiveSessionWithAccessToken(context, newToken, null);
	}

	/**
	 * Set to true after a /me request delivers a user; nothing in this class resets it to false.
	 */
	private boolean userInfoReceived = false;

	private boolean requestUserInfoFromSession(final Context context,
			Session session, final KTPluginExecutor.Callback callback) {

		KTLog.d(TAG, "doRequestUserInfo...");

		// make request to the /me API
		Request.newMeRequest(session,
				new Request.GraphUserCallback() {
					// callback after Graph API response with user object
					@Override
					public void onCompleted(GraphUser user, Response response) {
						KTLog.d(TAG, "doRequestUserInfo onCompleted...");
						if (user != null) {
							KTLog.d(TAG, "doRequestUserInfo set user...");
							// Writes the Graph user id into the stored account, so a later
							// clearAuthorization sees a user id and closes the SDK session.
							KTSNSAccount thisFbAccount = KTSNSUtils.loadAccount(
									context, getName(context));
							thisFbAccount.setUserId(user.getId());
							storeAccount(context, thisFbAccount);

							KTSNSUser ktFbUser = new KTSNSUser();
							ktFbUser.setUserId(user.getId());
							ktFbUser.setNickname(user.getName());
							ktFbUser.setScreenName(user.getUsername());
							ktFbUser.setSnsType(getName(context));
							ktFbUser.setAvatarUrl(String.format("http://graph.facebook.com/%1$s/picture", user.getId()));

							if (callback != null) {
								KTPluginExecutor.dispatchExecutionSuccess(
										callback, ktFbUser);
							}
							KTLog.d(TAG, "user name:　" + user.getName() + user.getId());

							userInfoReceived = true;
						} else {
							// show error
							String description = "";
							String failureReason = context
									.getString(StringRes.userInfoNullReason);
							String recoverySuggestion = "";

							// A null user yields error 11002, whose only text is the localized
							// failure reason.
							KTPluginError error = new KTPluginError(
									11002,
									description, failureReason,
									recoverySuggestion, context);

							KTPluginExecutor.dispatchExecutionFailure(callback,
									error);
						}
					}
				}).executeAsync();

		return userInfoReceived;
	}

	private void fetchFriends(final Context context, Session session,
                              final KTPluginExecutor.Callback callback) {

		KTLog.d(TAG, "getFacebookFriends...");

		if (session != null) {
			(new Request(session, "/me/friends", null, HttpMethod.GET, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {

					ArrayList<KTSNSUser> userList = new ArrayList<KTSNSUser>();
					try {
						// A missing response or empty raw body is reported as 11006, and success
						// is never sent for it.
						if (response == null|| response.getRawResponse() == null) {
							String description = "request data null";
							String failureReason = "";
							String recoverySuggestion = "";

							KTPluginError error = new KTPluginError(
									11006,
									description, failureReason,
									recoverySuggestion, context);

							KTPluginExecutor.dispatchExecutionFailure(callback, error);
							return;
						}

						// Invalid JSON or a missing "data" key throws JSONException, which is
						// caught below and also reported as 11006.
						JSONObject jsonResult = new JSONObject(response.getRawResponse());

						if (null != jsonResult) {
							JSONArray jFriendsArray = jsonResult.getJSONArray("data");

							JSONObject jFriend;

							for (int i = 0; i < jFriendsArray.length(); i++) {
								jFriend = (JSONObject) jFriendsArray.get(i);
								KTSNSUser user = parseUser(jFriend, context);
								userList.add(user);
							}
						} else {
							String description = "request data null";
							String failureReason = "";
							String recoverySuggestion = "";

							KTPluginError error = new KTPluginError(
									11006,
									description, failureReason,
									recoverySuggestion, context);

							KTPluginExecutor.dispatchExecutionFailure(callback, error);
						}

					} catch (JSONException e) {
						KTLog.e(TAG, "JSONException: " + e);
						String description = "JSONException: " + e;
						String failureReason = "" + (e.getMessage());
						String recoverySuggestion = "";

						KTPluginError error = new KTPluginError(
								11006,
								description, failureReason,
								recoverySuggestion, context);

						KTPluginExecutor.dispatchExecutionFailure(callback, error);
						return;
					}

					// Reached only after every array element has parsed; an empty "data" array
					// gives an empty list.
					KTPluginExecutor.dispatchExecutionSuccess(
							callback, userList);
				}
			})).executeAsync();
		} else {
			KTLog.e(TAG, "session is null");
		}
	}
	/**
	 * Uses optString, so a missing "id" or "name" becomes an empty string. The name fills both
	 * screenName and nickname. The avatar is set only when picture.data.url exists. A null input
	 * returns a user with no fields set.
	 */
	private KTSNSUser parseUser(JSONObject jsonUser, Context context) throws JSONException {
		KTSNSUser user = new KTSNSUser();

		if (jsonUser != null) {
			user.setSnsType(getName(context));
			user.setUserId(jsonUser.optString("id"));
			user.setScreenName(jsonUser.optString("name"));
			user.setNickname(jsonUser.optString("name"));
			JSONObject jPicObj =  jsonUser.optJSONObject("picture");
			if (jPicObj != null) {
				JSONObject jDataObj = jPicObj.optJSONObject("data");
				if (jDataObj != null) {
					user.setAvatarUrl(jDataObj.optString("url"));
				}
			}

		} else {
			KTLog.e(TAG, "jsonObj2KTSNSUser: fb JSONObject null!");
		}

		return user;
	}

	/**
	 * Queries activities able to handle a text/plain intent that has no action. The check passes
	 * when any resolving package starts with one of the two prefixes; for example,
	 * "com.facebook.katana" matches the second prefix.
	 */
	public static boolean isFacebookInstalled(Context context) {
		String[] facebookPackages = {
				"com.facebook.android",
				"com.facebook.katana"};

		Intent facebookIntent = new Intent();
		facebookIntent.setType("text/plain");
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (int j = 0; j < facebookPackages.length; j++) {
			for (ResolveInfo resolveInfo : list) {
				String p = resolveInfo.activityInfo.packageName;
				if (p != null && p.startsWith(facebookPackages[j])) {
					return true;
				}
			}
		}

		return false;
	}



	private void startShareActivity(Context context, final Bundle data,
									KTPluginExecutor.Callback callback) {
		// The activity reads "param.type" to choose share mode and gets the share fields from
		// "param.content". The result is reported through sShareCallback, which postStatus sets
		// before calling this.
		Intent intent = new Intent(context, KTFacebookActivity.class);
		intent.putExtra("param.type",
				"type.share");
		intent.putExtra("param.content", data);
		context.startActivity(intent);
	}

	private ArrayList<KTPluginError> checkIntegration(
			Context context, KTPluginExecutor.Callback callback) {
		// Runs two checks, manifest meta-data first and then declared activities; both report code
		// 11002. With a callback, the first failure is dispatched and returned at once, so the
		// list holds at most one error. With a null callback, both failures are collected, giving
		// zero to two entries.
		ArrayList<KTPluginError> integrationErrors = new ArrayList<KTPluginError>();

		String missingMetaDatas = "";
		for (String key : metaDataKeys) {
			if (TextUtils.isEmpty(SysUtils.getMetaData(context, key))) {
				// Missing names are gathered here, but only whether the result is empty matters
				// below; the names do not appear in the error text.
				missingMetaDatas += (key + '\n');
			}
		}

		if (!TextUtils.isEmpty(missingMetaDatas)) {
			String description = context.getString(StringRes.metaDataMissingDescription);
			String failureReason = context
					.getString(StringRes.metaDataMissingReason);
			String recoverySuggestion = context
					.getString(StringRes.metaDataMissingSuggestion);

			KTPluginError error = new KTPluginError(
					11002,
					description,
					failureReason,
					recoverySuggestion, context);

			integrationErrors.add(error);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(
						callback, error);
				return integrationErrors;
			}

		}

		String missingActivities = "";
		for (String className : activityClassNames) {
			if (!SysUtils.checkActivity(context, className)) {
				missingActivities += (className + '\n');
			}
		}

		if (!TextUtils.isEmpty(missingActivities)) {
			String description = context.getString(StringRes.activityMissingDescription);

			String failureReason = context
					.getString(StringRes.activityMissingReason);

			String recoverySuggestion = context
					.getString(StringRes.activityMissingSuggestion);

			KTPluginError error = new KTPluginError(
					11002,
					description,
					failureReason,
					recoverySuggestion, context);

			integrationErrors.add(error);

			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(
						callback, error);
				return integrationErrors;
			}
		}

		return integrationErrors;
	}
}
