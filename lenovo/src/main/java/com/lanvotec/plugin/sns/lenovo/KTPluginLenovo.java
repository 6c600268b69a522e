/*
 * Connects the Lenovo game SDK to the plugin framework's social-network interface. It checks that
 * the app manifest has the meta-data, activities and permissions the SDK needs, runs the SDK quick
 * login, and turns the returned token into a saved account. It later reads user info back from
 * that saved account. onCreate must run first, because it initializes ResourceIds (which every
 * resource lookup here relies on) and fills the static errorCodes map. authorize and
 * requestUserInfo are both gated by checkAvailability. Shared state is the static errorCodes map,
 * the integrationErrors list captured at creation, and a lazily built propertyCache.
 */
package com.lanvotec.plugin.sns.lenovo;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.lenovo.resources.ResourceIds;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lenovo.lsf.account.LenovoIDManager;
import com.lenovo.lsf.open.LenovoGameSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KTPluginLenovo extends KTPluginSnsBase {
	/**
	 * Maps an SDK failure code string to a message, for example "X~message" becomes key "X" with
	 * value "message". It is static, so all instances share it, and it stays null until
	 * getErrorCode runs.
	 */
	static HashMap<String, String> errorCodes;
	/**
	 * Built on the first property call and reused afterwards; values never change once built.
	 */
	private HashMap<String, Object> propertyCache;

	/**
	 * Each key must map to a non-empty manifest meta-data value, or checkEnvironmentErrors reports
	 * it as missing.
	 */
	private static final String[] requiredMetaDataKeys  = new String[]{
		"lenovo:applicationToken",
		"lenovo:channel",
		"lenovoid:realm",
		"lenovoid:isThirdPartyLoginHide",
		"lenovoid:threadPatyAppName"
	};
	
	private static final String[] requiredActivities = new String[]{
		"com.lenovo.lsf.account.PsUserSettingActivity",
			"com.lenovo.lsf.account.PsLoginActivity",
			"com.lenovo.lsf.account.ChangePasswordActivity",
			"com.lenovo.lsf.account.ForgetPasswordActivity",
			"com.lenovo.lsf.account.ForgetResultActivity",
			"com.lenovo.lsf.account.MyAccountActivity",
			"com.lenovo.lsf.account.AccountBindingActivity",
			"com.lenovo.lsf.account.ThirdLoginWebView",
			"com.lenovo.lsf.account.WebViewActivity",
			"com.lenovo.lsf.account.KeyLoginActivity"
	};
	
	private static final String[] requiredPermissions=new String[]{	
		"android.permission.RECEIVE_BOOT_COMPLETED",
		"android.permission.INTERNET",
		"android.permission.GET_TASKS",
		"android.permission.WAKE_LOCK",
		"android.permission.VIBRATE",
		"android.permission.ACCESS_NETWORK_STATE",
		"android.permission.ACCESS_WIFI_STATE",
		"android.permission.READ_PHONE_STATE",
		"android.permission.CHANGE_NETWORK_STATE",
		"android.permission.CHANGE_WIFI_STATE",
		"android.permission.WRITE_SETTINGS",
		"android.permission.WRITE_SECURE_SETTINGS",
		"android.permission.RECEIVE_SMS",
		"android.permission.SEND_SMS",
		"android.permission.READ_SMS",
		"android.permission.WRITE_SMS",
		"android.permission.RESTART_PACKAGES",
		"android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.GET_ACCOUNTS",
		"android.permission.USE_CREDENTIALS",
		"android.permission.MANAGE_ACCOUNTS",
		"android.permission.AUTHENTICATE_ACCOUNTS",
		"android.permission.INSTALL_PACKAGES",
		"android.permission.DELETE_PACKAGES",
		"android.permission.READ_EXTERNAL_STORAGE",

};
	

	/**
	 * Captured once in onCreate with a null callback, so it can hold up to three errors
	 * (meta-data, activities, permissions) and is not refreshed afterwards.
	 */
	private ArrayList<KTPluginError> integrationErrors;

	/**
	 * Runs three checks in a fixed order: meta-data, then activities, then permissions. Each
	 * failing group becomes one error with code 11002, whose reason is the resource text followed
	 * by every missing name, each ending in a newline. For example, a missing channel and realm
	 * give reason + "lenovo:channel\nlenovoid:realm\n". With a callback, the first failing group
	 * is sent to onExecutionFailure and a one-element list is returned. With a null callback,
	 * every failing group is collected.
	 */
	private ArrayList<KTPluginError> checkEnvironmentErrors(Context context,
			KTPluginExecutor.Callback callback) {
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
		String missingMetaDatas = "";
		for (String name : requiredMetaDataKeys) {
			if (TextUtils.isEmpty(SysUtils.getMetaData(context, name))) {
				missingMetaDatas += name + '\n';
			}
		}
		if (!TextUtils.isEmpty(missingMetaDatas)) {
			String description = context
					.getString(ResourceIds.StringIds.metaDataMissingDescription);
			String failureReason = context
					.getString(ResourceIds.StringIds.metaDataMissingReason);
			String recoverySuggestion = context
					.getString(ResourceIds.StringIds.metaDataMissingSuggestion);
			KTPluginError ktError = new KTPluginError(
					11002, description,
					(failureReason + missingMetaDatas), recoverySuggestion,
					context);
			errors.add(ktError);
			if (callback != null) {
				callback.onExecutionFailure(ktError);
				return errors;
			}
		}
		String missingActivities="";
		for (String name: requiredActivities)
		{
			if(!SysUtils.checkActivity(context, name)){
				missingActivities=missingActivities+name+'\n';
			}
		}
		if (!TextUtils.isEmpty(missingActivities)) {
			String description = context
					.getString(ResourceIds.StringIds.activityMissingDescription);
			String failureReason = context
					.getString(ResourceIds.StringIds.activityMissingReason);
			String recoverySuggestion = context
					.getString(ResourceIds.StringIds.activityMissingSuggestion);
			KTPluginError ktError = new KTPluginError(
					11002, description,
					failureReason +  missingActivities, recoverySuggestion,
					context);
			errors.add(ktError);
			if (callback != null) {
				callback.onExecutionFailure(ktError);
				return errors;
			}
		}
		// A null result is treated the same as an empty one, meaning no permission is reported
		// missing.
		List<String> notSetPermissions = SysUtils.checkPerssion(context,
				requiredPermissions);
		if (notSetPermissions != null && !notSetPermissions.isEmpty()) {
			String description = context
					.getString(ResourceIds.StringIds.permissionMissingDescription);
			String failureReason = context
					.getString(ResourceIds.StringIds.permissionMissingReason);
			String recoverySuggestion = context
					.getString(ResourceIds.StringIds.permissionMissingSuggestion);

			for (String permission : notSetPermissions) {
				failureReason += (permission + '\n');
			}

			KTPluginError ktError = new KTPluginError(
					11002, description,
					failureReason, recoverySuggestion,
					context);
			errors.add(ktError);

			if (callback != null) {
				callback.onExecutionFailure(ktError);
				return errors;
			}
		}
		return errors;
	}

	@Override
	public void onCreate(Context context) {
		// ResourceIds must be initialized before getErrorCode and checkEnvironmentErrors, since
		// both read resources by these ids.
		ResourceIds.init(context);
		getErrorCode(context);
		integrationErrors = checkEnvironmentErrors(context, null);
	}

	@Override
	public void clearAuthorization(Context context, HashMap parameters,
			KTPluginExecutor.Callback callback) {
		// Drops the stored authorization kept under this plugin's name. A non-null callback always
		// gets success with a null result.
		KTSNSUtils.clearAuthorization(context, getName(context));
		if (callback != null) {
			callback.onExecutionSuccess(null);
		}
	}

	@Override
	public KTSNSAccount account(Context context, HashMap parameters,
			KTPluginExecutor.Callback callback) {
		// Returns whatever buildAccount last saved under the plugin name; the callback is not
		// used.
		return KTSNSUtils.loadAccount(context, getName(context));
	}

	@Override
	public boolean authorize(Context context, HashMap parameters,
			KTPluginExecutor.Callback callback) {
		KTLog.d("KTPluginLenovo", "authorize.....");
		// A false result means the failure has already been dispatched to the callback by
		// checkAvailability.
		if (!checkAvailability(context, null, callback)) {
			return false;
		}
		// Login completes asynchronously, so returning true only means the login was started; the
		// outcome reaches the callback later.
		startQuickLogin(context, parameters,
				callback);
		return true;

	}
	
	private void startQuickLogin(final Context context,
			HashMap parameters, final KTPluginExecutor.Callback callback) {
		Bundle loginOption = new Bundle();
		loginOption.putBoolean("isShowWelcome", true);
		LenovoGameSdk.quickLogin(context, new LenovoGameSdk.OnAuthenListener() {

			@Override
			public void onFinished(boolean success, String data) {
				// On success, data is the access token. On failure, data is the SDK error code.
				// If errorCodes is null or empty, a failed login dispatches nothing.
				if (success) {
					// buildAccount dispatches its own failure when no user id is found, so a null
					// account needs no extra dispatch here.
					KTSNSAccount account = buildAccount(context, data, callback);
					if (null != account) {
						KTPluginExecutor.dispatchExecutionSuccess(callback, account);
					}
				} else if (errorCodes != null && !errorCodes.isEmpty()) {
					// An unlisted code gives a null message but still dispatches error 11001, with
					// "error code: " plus the raw code as its description.
					String error = errorCodes.get(data);
					KTLog.e("KTPluginLenovo", error);
					KTPluginExecutor.dispatchExecutionFailure(callback,
							new KTPluginError(
									11001,
									"error code: " + data, error, null, context));
				}
			}
		}, loginOption);
	}

	@Override
	public void requestUserInfo(Context context, HashMap parameters,
			KTPluginExecutor.Callback callback) {
		if (!checkAvailability(context, null, callback)) {
			return;
		}
		loadUserInfo(context, callback);
	}

	private void loadUserInfo(final Context context,
			final KTPluginExecutor.Callback callback) {
		// The user id comes from the saved account, not from the SDK; only the display name is
		// read live.
		KTSNSAccount ktAccount = KTSNSUtils.loadAccount(context, getName(context));
		String token = ktAccount.getAccessToken();
		String userId = ktAccount.getUserId();
		// Both failure branches (no token, or no Lenovo account on the device) dispatch error
		// 11006 with empty description and suggestion strings.
		if (!TextUtils.isEmpty(token)) {
			KTSNSUser user = new KTSNSUser();
			Account[] accounts = LenovoIDManager.get(context)
					.getAccounts();
			if (accounts.length > 0) {
				// Only the first account returned by the Lenovo ID manager is used, for both
				// screen name and nickname.
				String name = accounts[0].name;
				user.setScreenName(name);
				user.setNickname(name);
				user.setUserId(userId);
				user.setSnsType(getName(context));
				KTPluginExecutor.dispatchExecutionSuccess(callback, user);
			} else {
				final String fError = "miss account";
				KTLog.e("KTPluginLenovo", fError);
				KTPluginExecutor.dispatchExecutionFailure(callback,
						new KTPluginError(11006,
								"", fError, "", context));
			}
		} else {
			final String fError = "miss token";
			KTLog.e("KTPluginLenovo", fError);
			KTPluginExecutor.dispatchExecutionFailure(callback,
					new KTPluginError(11006, "",
							fError, "", context));
		}
	}

	@Override
	public String localizedName(Context context, HashMap parameters,
			KTPluginExecutor.Callback callback) {
		return context.getString(ResourceIds.StringIds.localizedName);
	}

	@Override
	public String region(Context context, HashMap parameters, KTPluginExecutor.Callback callback) {
		return context.getString(ResourceIds.StringIds.region);
	}

	@Override
	public Drawable localizedIcon(Context context, HashMap parameters,
			KTPluginExecutor.Callback callback) {
		// With no parameters the default icon is returned. With parameters, an icon is returned
		// only when target is empty or equals the plugin name, and size is "medium" or
		// "size_login" in any case. Both sizes give the same drawable; every other combination, or
		// a null context, returns null.
		if (context != null) {
			if (parameters == null) {
				return context.getResources().getDrawable(
						ResourceIds.DrawableIds.icon);
			} else {
				String size = (String) parameters.get("size");
				String target = (String) parameters.get("target");
				boolean userDefault = TextUtils.isEmpty(target)
						|| target.equals(getName(context));
				if (userDefault) {
					if ("medium".equalsIgnoreCase(size)) {
						return context.getResources().getDrawable(
								ResourceIds.DrawableIds.icon);
					} else if ("size_login".equalsIgnoreCase(size)) {
						return context.getResources().getDrawable(
								ResourceIds.DrawableIds.icon);
					}
				}
			}
		}
		return null;
	}

	@Override
	public String[] shareableTargets(Context context, HashMap parameters,
			KTPluginExecutor.Callback callback) {
		if (context != null) {
			// Returns null rather than an empty array when context is null.
			return context.getResources().getStringArray(
					ResourceIds.StringArrayIds.shareableTargets);
		}
		return null;
	}

	@Override
	public boolean checkAvailability(Context context, HashMap parameters,
			KTPluginExecutor.Callback callback) {
		// A null context fails silently, because nothing can be dispatched without resources.
		if (context == null) {
			return false;
		}
		// Environment failures are already reported to the callback inside checkEnvironmentErrors,
		// so only false is returned here.
		if (!checkEnvironmentErrors(context, callback).isEmpty()) {
			return false;
		}
		// Network is checked last, so a missing-configuration error takes priority over error
		// 11009.
		if (!SysUtils.isNetworkAvailable(context)) {
			String description = context
					.getString(ResourceIds.StringIds.networkUnavailableDescription);
			String failureReason = context
					.getString(ResourceIds.StringIds.networkUnavailableReason);
			String recoverySuggestion = context
					.getString(ResourceIds.StringIds.networkUnavailableSuggestion);
			KTPluginError ktError = new KTPluginError(
					11009,
					description, failureReason, recoverySuggestion, context);
			KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
			return false;
		}
		return true;
	}

	@Override
	public String getName(Context context) {
		return context.getString(ResourceIds.StringIds.name);
	}

	@Override
	public String getCategory(Context context) {
		return context.getString(ResourceIds.StringIds.category);
	}

	@Override
	public int getPriority(Context context) {
		return context.getResources().getInteger(
				ResourceIds.IntegerIds.priority);
	}

	@Override
	public String getVersion(Context context) {
		return context.getString(ResourceIds.StringIds.version);
	}

	@Override
	public Object property(Context context, String propertyName) {
		// Context is read only on this first call. isChannel is true only when the resource string
		// equals "true" ignoring case, and an unknown property name returns null.
		if (propertyCache == null) {
			propertyCache = new HashMap<String, Object>();
			propertyCache.put("region", "China");
			propertyCache.put("isChannel", "true".equalsIgnoreCase(context
					.getString(ResourceIds.StringIds.isChannel)));
		}

		return propertyCache.get(propertyName);
	}

	@Override
	public ArrayList<KTPluginError> integrationError(Context context,
			HashMap<String, Object> parameters) {
		// Returns the list captured in onCreate, or null if onCreate has not run; the environment
		// is not re-checked.
		return integrationErrors;
	}

	@Override
	public String localizedName(Context context) {
		return localizedName(context, null, null);
	}

	private KTSNSAccount buildAccount(Context context,
			String data, KTPluginExecutor.Callback callback) {
		// The SDK token is passed as both arguments to look up the user id.
		String userId = LenovoIDManager.get(context).getUserId(data, data);
		String snsType = getName(context);
		KTLog.v("KTPluginLenovo", "userID: " + userId);
		KTSNSAccount account = new KTSNSAccount();
		account.setSnsId(snsType);
		account.setAccessToken(data);
		// The account is persisted only with a non-empty user id, so account() and loadUserInfo
		// see only complete logins.
		if (!TextUtils.isEmpty(userId)) {
			account.setUserId(userId);
			KTSNSUtils.saveAccount(context, account, snsType);
			return account;
		} else {
			final String fError = "miss userid";
			KTLog.e("KTPluginLenovo", fError);
			KTPluginExecutor.dispatchExecutionFailure(callback,
					new KTPluginError(11006, "",
							fError, "", context));
			return null;
		}
	}
	/**
	 * Parses the error-code string array once and caches it in the static field, so later calls
	 * ignore their context. Entries are split on "~": entries without it are skipped, and for
	 * "a~b~c" only "b" is kept as the value of "a".
	 */
	public static HashMap<String, String> getErrorCode(Context context) {	
		if (errorCodes == null) {
			// Each entry has the form "code~message"
			String[] errors = context.getResources().getStringArray(
					ResourceIds.StringArrayIds.errorCodes);
			HashMap<String, String> errorMap = new HashMap<String, String>();
			for (int i = 0; i < errors.length; i++) {
				String[] splits = errors[i].split("~");
				if (splits.length > 1) {
					errorMap.put(splits[0], splits[1]);
				}
			}
			errorCodes=errorMap;
		}
		return errorCodes;		
	}	
}
