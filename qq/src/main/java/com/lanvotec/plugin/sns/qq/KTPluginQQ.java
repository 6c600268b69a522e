/*
 * Connects a plugin framework to the Tencent QQ SDK. onCreate reads the QQ app id from manifest
 * meta-data and records setup problems. Login, user-info lookup, sharing and logout then run
 * through the static Tencent instance, which is rebuilt before most calls. Login saves the
 * resulting account through KTSNSUtils, and requestUserInfo reloads it to restore the session
 * before querying the profile. Sharing is handed to KTQQActivity through the static pendingParams
 * and pendingCallback fields. Results are reported by KTPluginExecutor success or failure
 * dispatches on the caller's callback.
 */
package com.lanvotec.plugin.sns.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.qq.resource.PluginResources;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KTPluginQQ is a implementation of the QQ plugin. All QQ interfaces will
 * be implemented here.
 */
public class KTPluginQQ extends KTPluginSnsBase {
	/**
	 * The Tencent instance, created for the QQ Connect application(QQ互联应用)
	 * with the AppID read from the meta-data "QQ_APPID".
	 */
	static Tencent tencent;
	/**
	 * QQ app id taken from the QQ_APPID meta-data; validateSetup reports an error when it is null
	 * or empty, and integrationError compares it with the test keys.
	 */
	private String appId;
	
	/**
	 * Built on the first property call and reused afterwards; a name not put here returns null.
	 */
	private HashMap<String, Object> properties;
	
	/**
	 * The permissions needed in Manifest.xml: <br/>
	 * android.permission.INTERNET<br/>
	 * android.permission.ACCESS_NETWORK_STATE
	 */
	private static final String[] permissions = new String[] {
			"android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE"
			};
	
	/**
	 * The errors list used to notify developer that some components are 
	 * not properly set up. 
	 */
	private ArrayList<KTPluginError> errors;
	
	/*
	 * Params and callback of a pending post, handed over to KTQQActivity.
	 */
	static HashMap pendingParams;
	/**
	 * Assigned together with pendingParams by postStatus before the activity starts, because
	 * KTQQActivity reads both in its onCreate.
	 */
	static KTPluginExecutor.Callback pendingCallback;
	
	/**
	 * Context from onCreate; handleUiError and the default branch of the user-info reply resolve
	 * their basic error text with it instead of the caller's context.
	 */
	Context context;
	
	@Override
	public void onCreate(Context context) {
		// Loaded first because validateSetup and every message lookup below read PluginResources
		// ids.
		PluginResources.load(context);
		
		this.context = context;
		// The app id must be loaded before validateSetup, which reports an empty id.
		loadAppId(context);
		
		// With a null callback, validateSetup collects every setup problem instead of stopping at
		// the first; integrationError later copies this list.
		errors = validateSetup(context, null);
	}
	
	private void initTencent(Context context) {
		Context contextApp = context;
		if(context instanceof  Activity){
			contextApp = ((Activity) context).getApplicationContext();
		}
		
		// This replaces the static instance on every authorize, postStatus, checkAvailability and
		// clearAuthorization, so each of them works before any other has run.
		tencent = Tencent.createInstance(appId, contextApp);
		KTLog.v("Acme Integration Issue", "Tencent Instance = " + tencent);
	}
	
	private final void loadAppId(Context context) {
		// The meta-data is read again on each call while appId is still null, so a missing value
		// is looked up once more next time.
		if (appId == null) {
			appId = SysUtils.getMetaData(context, "QQ_APPID");
		}
	}
	
	@Override
	public String getName(Context context) {
		return context.getString(PluginResources.StringRes.pluginName);
	}
	
	@Override
	public String getCategory(Context context) {
		return context.getString(PluginResources.StringRes.pluginCategory);
	}
	
	@Override
	public int getPriority(Context context) {
		return context.getResources().getInteger(PluginResources.IntegerRes.pluginPriority);
	}

	@Override
	public String getVersion(Context context) {
		return context.getString(PluginResources.StringRes.pluginVersion);
	}
	
	@Override
	public Object property(Context context, String propertyName) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
			properties.put("region", "China");
			properties.put("image.type", context.getString(PluginResources.StringRes.imageType));
			properties.put("image.path.type", context.getString(PluginResources.StringRes.imagePathType));
		}
		return properties.get(propertyName);
	}
	
	@Override
	public boolean authorize(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		// checkAvailability calls initTencent again after validation, so login uses the instance
		// created there.
		initTencent(context);
		KTLog.v("Acme Integration Issue","KTPluginQQ.authorize");
		/*
		 * The QQ associates with QQ互联应用, we can not do authorize
		 * without the QQ互联应用 info. 
		 */
		if (!checkAvailability(context, params, callback)) {
			// When a callback is given, checkAvailability has already dispatched the failure.
			return false;
		}
		
		login(context, callback);
		// Returns false even after login starts; the result arrives only through the callback from
		// login's listener.
		return false;
	}
	
	@Override
	public boolean postStatus(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTLog.v("Acme Integration Issue","KTPluginQQ.postStatus，context=context,params="+params);
		initTencent(context);
		if (!checkAvailability(context, params, callback)) {
			return false;
		}
		
		// Handed over in static fields because the Intent carries only the action extra;
		// KTQQActivity reads them in its onCreate.
		pendingParams = params;
		pendingCallback = callback;
		Intent intent = new Intent(context, KTQQActivity.class);
		intent.putExtra("action", "postStatus");
		context.startActivity(intent);
		
		return false;
	}
	
	@Override
	public void requestUserInfo(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
		// Unlike authorize and postStatus, this method does not call initTencent itself; it relies
		// on the call inside checkAvailability.
		if (!checkAvailability(context, params, callback)) {
			return ;
		}
		
		// Uses the account that login saved under the plugin name; with no account, or when the
		// restored session is not ready, control falls through to the 11007 failure at the end.
		final KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
		if (account != null) {
			tencent.setOpenId(account.getUserId());
			// 计算过期时长
			String extime = account.getTokenExitTime();
			// Remaining lifetime in seconds from the stored absolute expiry in milliseconds, e.g.
			// expiry 1,000,000 ms with now at 400,000 ms gives 600 s; an expired token gives a
			// negative value.
			long expiresIn = (Long.parseLong(extime) - System.currentTimeMillis()) / DateUtils.SECOND_IN_MILLIS;
			tencent.setAccessToken(account.getAccessToken(), ("" + expiresIn));
			
			KTLog.v("Acme Integration Issue", "account: " + account.getUserId());
			// Only a ready session sends the request; otherwise the failure at the end of the
			// method is dispatched.
			if (tencent.isReady()) {
				UserInfo userInfo = new UserInfo(context, tencent.getQQToken());
				userInfo.getUserInfo(new IUiListener() {

					@Override
					public void onCancel() {
						String cancelMsg = "Error: Cancelled";
						KTLog.e("Acme Integration Issue", cancelMsg);
						KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, cancelMsg, "", "", context));
					}

					@Override
					public void onComplete(Object response) {
						JSONObject jsonObject = (JSONObject)response;
						try {
							// getInt throws JSONException when ret is missing or not a number,
							// which leads to the catch below with code 11006.
							int ret = jsonObject.getInt("ret");
							// A negative ret takes the else branch and reports the response's msg
							// as the failure reason.
							if (0 <= ret) {
								switch (ret) {
								case 0: {
									KTSNSUser user = new KTSNSUser();
									user.setSnsType(getName(context));
									user.setAvatarUrl(jsonObject.optString("figureurl"));
									user.setLargeAvatarUrl(jsonObject.optString("figureurl_2"));
									
									String name = jsonObject.optString("nickname");
									user.setNickname(name);
									user.setScreenName(name);
									// 用户所在城市
									user.setCity("");
									user.setUserId(account.getUserId());
									
									String genderText = jsonObject.optString("gender");
									String maleText = context.getString(PluginResources.StringRes.genderMale);
									// Any gender text other than the localized male string,
									// including an empty one, maps to 2.
									int gender = maleText.equals(genderText) ? 1 : 2;
									user.setGender(gender);
									
									KTPluginExecutor.dispatchExecutionSuccess(callback, user);
									break;
								}
								case 100030: {
									KTLog.e("Acme Integration Issue", "需要重新登录");
									// Code 100030 starts a fresh login with the same callback, so
									// the caller receives the login account rather than a user.
									login(context, callback);
									break;
								}
								case 100031: {
									String msg = context.getString(PluginResources.StringRes.userInfoRequestFailed);
									String recoverySuggestion = context.getString(PluginResources.StringRes.userInfoRequestSuggestion);
									KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007, msg, msg, recoverySuggestion, context));
									break;
								}
								default: {
									// Resolved with the context saved in onCreate, not the
									// caller's context.
									String msg = KTPluginQQ.this.context.getResources().getString(PluginResources.StringRes.basicError);
									KTLog.e("Acme Integration Issue", msg);
									KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007, msg, msg, null, context));
									break;
								}
								}
							}else{
								String msg = jsonObject.optString("msg");
								KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007, "", msg, "", context));
							}
						} catch (JSONException e) {
							String errorMsg = "JSONException: " + jsonObject.toString();
							KTLog.e("Acme Integration Issue", errorMsg);
							KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, errorMsg, "", "", context));
						}
					}

					@Override
					public void onError(UiError error) {
						String errorMsg = "Error: " + error;
						KTLog.e("Acme Integration Issue", errorMsg);
						KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, errorMsg, "", "", context));
					}
				});
				// Returning here keeps the failure below from also being dispatched; the listener
				// reports the result later.
				return;
			}
		}
		String msg = context.getString(PluginResources.StringRes.userInfoRequestFailed);
		String recoverySuggestion = context.getString(PluginResources.StringRes.userInfoRequestSuggestion);
		KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007, msg, msg, recoverySuggestion, context));
	}
	
	@Override
	public void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		initTencent(context);
		// The SDK is logged out only when a valid session exists, but the saved account is cleared
		// in either case.
		if (tencent.isSessionValid()) {
			tencent.logout(context);
		}
		
		KTSNSUtils.clearAuthorization(context, getName(context));
		// The callback is optional here; with null nothing is dispatched.
		if (null != callback) {
			KTPluginExecutor.dispatchExecutionSuccess(callback, null);
		}
	}
	
	@Override
	public KTSNSAccount account(final Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return KTSNSUtils.loadAccount(context, getName(context));
	}
	
	@Override
	public String localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return context.getString(PluginResources.StringRes.localizedName);
	}
	
	@Override
	public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return "China";
	}
	
	@Override
	public Drawable localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		// With a null context the result is null. With no params the default icon is returned.
		// With params, the icon is returned only when size is medium (any case) and target is
		// empty or equals the plugin name; every other combination returns null.
		if (context != null) {
			if (null == params) {
				return context.getResources().getDrawable(PluginResources.DrawableRes.icon);
			} else {
				String size = (String) params.get("size");
				String target = (String) params.get("target");
				boolean userDefault = TextUtils.isEmpty(target) || target.equals(getName(context));
				if (userDefault) {
					if ("medium".equalsIgnoreCase(size)) {
						return context.getResources().getDrawable(PluginResources.DrawableRes.icon);
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public String[] shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return context.getResources().getStringArray(PluginResources.ArrayRes.shareableTargets);
	}
	
	/**
	 * Validate the needed component is properly set in Manifest.xml and 
	 * value.xml.
	 */
	private ArrayList<KTPluginError> validateSetup(Context context, KTPluginExecutor.Callback callback) {
		// Each check adds an error with code 11002. With a callback, the first failure is
		// dispatched and the list holding only that error is returned; without one, every failing
		// check is collected, as onCreate does.
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
		int errCode = 11002;
		String errMsg;
		String errFailureReason;
		String errRecoverySuggestion;
		KTPluginError ktError;
		
		if(TextUtils.isEmpty(appId)){
			errMsg = context.getString(PluginResources.StringRes.appIdMissingDescription);
            errFailureReason = context.getString(PluginResources.StringRes.appIdMissingReason);
            errRecoverySuggestion = context.getString(PluginResources.StringRes.appIdSuggestion);
            ktError = new KTPluginError(errCode, errMsg, errFailureReason, errRecoverySuggestion, context);
            errors.add(ktError);
            if (null != callback) {
	            	KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
	            	return errors;
            	}
		}
		
		// Check "com.tencent.connect.common.AssistActivity" in Manifest.xml
		if (!SysUtils.checkActivity(context, "com.tencent.connect.common.AssistActivity")) {
			errMsg = context.getString(PluginResources.StringRes.assistActivityMissingDescription);
			errFailureReason = context.getString(PluginResources.StringRes.assistActivityMissingReason);
			errRecoverySuggestion = context.getString(PluginResources.StringRes.assistActivityMissingSuggestion);
			ktError = new KTPluginError(errCode, errMsg, errFailureReason, errRecoverySuggestion, context);
			errors.add(ktError);
			if (null != callback) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				return errors;
			}
		}
		
		// Check "com.tencent.tauth.AuthActivity" in Manifest.xml
		if (!SysUtils.checkActivity(context, "com.tencent.tauth.AuthActivity")) {
			errMsg = context.getString(PluginResources.StringRes.authActivityMissingDescription);
			errFailureReason = context.getString(PluginResources.StringRes.authActivityMissingReason);
			errRecoverySuggestion = context.getString(PluginResources.StringRes.authActivityMissingSuggestion);
			ktError = new KTPluginError(errCode, errMsg, errFailureReason, errRecoverySuggestion, context);
			errors.add(ktError);
			if (null != callback) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				return errors;
			}
		}
		
		// Each missing permission is appended to the failure reason on its own line.
		List<String> notSetPermissions = SysUtils.checkPerssion(context, permissions);
		if (null != notSetPermissions && !notSetPermissions.isEmpty()) {
			errMsg = context.getString(PluginResources.StringRes.permissionMissingDescription);
			errFailureReason = context.getString(PluginResources.StringRes.permissionMissingReason);
			errRecoverySuggestion = context.getString(PluginResources.StringRes.permissionMissingSuggestion);
			for(String permission : notSetPermissions){
				errFailureReason += permission + '\n';
			}			
			ktError = new KTPluginError(errCode, errMsg, errFailureReason, errRecoverySuggestion, context);
			errors.add(ktError);
			if (null != callback) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				return errors;
			}
		}
		
		// getIdentifier returns 0 when the host app defines no string resource named app_name.
		int resId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        if (0 == resId) {
        		errMsg = context.getString(PluginResources.StringRes.appNameMissingDescription);
			errFailureReason = context.getString(PluginResources.StringRes.appNameMissingReason);
			errRecoverySuggestion = context.getString(PluginResources.StringRes.appNameMissingSuggestion);
			for(String permission : notSetPermissions){
				errFailureReason += permission + '\n';
			}			
			ktError = new KTPluginError(errCode, errMsg, errFailureReason, errRecoverySuggestion, context);
                errors.add(ktError);
                if (null != callback) {
	            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
	            return errors;
                }
        }
        
		return errors;
	}
	
	@Override
	public boolean checkAvailability(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Each failing check returns false; the failure is dispatched only when a callback is given.
        if (!validateSetup(context, callback).isEmpty()) {
            return false;
        }
        
        // Runs only after validation passes; the SSO and network checks below then use the new
        // instance.
        initTencent(context);
        KTLog.v(getClass().getSimpleName(), "plugin.qq.checkAvailability,mTencent=" + tencent);
        // The cast requires the caller's context to be an Activity; a failure here returns code
        // 11001, and a missing network returns 11009.
        if (!tencent.isSupportSSOLogin((Activity)context)) {
            if(callback != null){
            	String errMsg = context.getString(PluginResources.StringRes.ssoUnsupportedDescription);
				String errFailureReason = context.getString(PluginResources.StringRes.ssoUnsupportedReason);
				String errRecoverySuggestion = context.getString(PluginResources.StringRes.ssoUnsupportedSuggestion);
				KTPluginError ktError = new KTPluginError(11001, errMsg,
						errFailureReason, errRecoverySuggestion, context);
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            }
            return false;
        }
        
        if(!SysUtils.isNetworkAvailable(context)){
            if(callback != null){
            	String errMsg = context.getString(PluginResources.StringRes.networkUnavailableDescription);
				String errFailureReason = context.getString(PluginResources.StringRes.networkUnavailableReason);
				String errRecoverySuggestion = context.getString(PluginResources.StringRes.networkUnavailableSuggestion);
				KTPluginError ktError = new KTPluginError(11009, errMsg,
						errFailureReason, errRecoverySuggestion, context);
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            }
            return false;
        }
        
		return true;
	}
	
	private void login(final Context context, final KTPluginExecutor.Callback callback) {
		// A valid existing session is logged out first, so each login starts without a prior
		// session.
		if (tencent.isSessionValid()) {
			tencent.logout(context);
		}
		tencent.login((Activity)context, "all", new IUiListener() {

			@Override
			public void onCancel() {
				// Cancellation is reported with code 11005 and empty texts.
				KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", context));
			}

			@Override
			public void onComplete(Object response) {
				JSONObject jsonObject = (JSONObject)response;
				if (null != response) {
					KTLog.d("Acme Integration Issue","onComplete params received");
					if (tencent.isSessionValid()) {
						String token = jsonObject.optString("access_token");
						String openid = jsonObject.optString("openid");
						String exTime = jsonObject.optString("expires_in");
						
						KTLog.v("Acme Integration Issue", "openid: "+ openid+" exTime: " + exTime);
						
						// All three fields are required; any empty one fails with the
						// required-params error before an account is built.
						if(TextUtils.isEmpty(token) || TextUtils.isEmpty(openid) || TextUtils.isEmpty(exTime)){
							KTPluginExecutor.dispatchExecutionFailure(callback, KTPluginError.requiredPramsMissedError(context));
							KTLog.e("Acme Integration Issue", "account params null");
							return ;
						}
						
						// 计算授权到时间毫秒
						long invalidTime = System.currentTimeMillis() + Long.parseLong(exTime) * DateUtils.SECOND_IN_MILLIS;
						KTSNSAccount account = new KTSNSAccount();
						account.setAccessToken(token);
						account.setSnsId(getName(context));
						account.setUserId(openid);
						account.setAccessTokenSecret("");
						account.setRefreshToken("");
						account.setTokenExitTime("" + invalidTime);
						KTLog.d("Acme Integration Issue","invalidTime: "+invalidTime);
						
						// Saved under the plugin name so account and requestUserInfo can reload
						// it.
						KTSNSUtils.saveAccount(context, account, getName(context));
						KTPluginExecutor.dispatchExecutionSuccess(callback, account);
					} else {
						String resultMsg = context
								.getString(PluginResources.StringRes.authSessionInvalid);
						KTPluginExecutor.dispatchExecutionFailure(callback,new KTPluginError(11007, resultMsg, "", "", context));
						// Logged out after the failure is reported, so the invalid session is not
						// kept.
						tencent.logout(context);
					}
				}
			}

			@Override
			public void onError(UiError error) {
				handleUiError(context, error, callback);
			}
		});
	}
	
	private void handleUiError(Context context, UiError uiError, final KTPluginExecutor.Callback callback) {
		// A null error dispatches nothing.
		if (null != uiError) {
			String failureReason = "";
			String error = "";
			// errorDetail takes precedence over errorMessage as the failure reason; if both are
			// empty the reason stays empty.
			if (!TextUtils.isEmpty(uiError.errorDetail)) {
				failureReason = uiError.errorDetail;
			} else if (!TextUtils.isEmpty(uiError.errorMessage)) {
				failureReason = uiError.errorMessage;
			}
			error = this.context.getResources().getString(PluginResources.StringRes.basicError);
			KTLog.e("Acme Integration Issue", error + " " + failureReason);
			String sdcardUnavailable = context.getString(PluginResources.StringRes.sdcardUnavailable);
			// An errorMessage containing the localized SD-card text gets code 11008 and the
			// SD-card suggestion; any other error gets 11007 with no suggestion.
			if(null != uiError.errorMessage && uiError.errorMessage.indexOf(sdcardUnavailable)!=-1){
				KTPluginExecutor.dispatchExecutionFailure(callback,
						new KTPluginError(11008, error, failureReason,
								context.getString(PluginResources.StringRes.sdcardUnavailableSuggestion), context));
			}else{
				KTPluginExecutor.dispatchExecutionFailure(callback,
						new KTPluginError(11007, error, failureReason, null, context));
			}
		}
	}
	
	@Override
	public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> properties) {
		// A copy of the list built in onCreate, so repeated calls do not pile up the test-key error.
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>(this.errors);
		if(null != properties){
			// The casts require testKeys to be a String array and testKeysStart an Integer index
			// within that array.
			String[] testKeys = (String[])properties.get("testKeys");
			if(null != testKeys){
				Object testKeysStart = properties.get("testKeysStart");
				if(null != testKeysStart){
					int idx = (Integer)testKeysStart;
					String testAppkey = testKeys[idx];
					// The test-app-id error is added only when the configured app id equals the
					// test key at that index.
					if(appId != null && appId.equals(testAppkey)){
						
						int errCode = 11002;
						String errMsg = context.getString(PluginResources.StringRes.testAppIdDescription);
						String errFailureReason = context.getString(PluginResources.StringRes.testAppIdReason);
						String errRecoverySuggestion = context.getString(PluginResources.StringRes.appIdSuggestion);
						KTPluginError ktError = new KTPluginError(errCode, errMsg, errFailureReason, errRecoverySuggestion, context);
						errors.add(ktError);
					}
				}
			}
		}
		return errors;
	}
	
	@Override
	public String localizedName(Context context) {
		// Delegates with null params and callback, which the three-argument version does not read.
		return localizedName(context, null, null);
	}
    
}
