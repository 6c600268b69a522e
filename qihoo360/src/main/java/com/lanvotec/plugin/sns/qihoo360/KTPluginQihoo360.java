/*
 * Connects the 360 login SDK to the plugin framework as an SNS provider. onCreate must run first:
 * it stores the context, initializes resources, reads the app key and secret from manifest
 * metadata, records integration errors and initializes Matrix with the Activity. authorize opens
 * the SDK login screen, then passes the returned authorization code to TokenClient for an access
 * token and to UserInfoClient for the user id. It then saves a KTSNSAccount, whose token
 * requestUserInfo reuses later. Failures reach the callback as KTPluginError codes 11002, 11005,
 * 11006 or 11009.
 */
package com.lanvotec.plugin.sns.qihoo360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.qihoo360.res.R;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KTPluginQihoo360 extends KTPluginSnsBase {

	/**
	 * All five must be non-empty manifest metadata or checkIntegration reports 11002; only the key
	 * and secret are kept in fields.
	 */
	private static final String[] metaDataKeys=new String[]{
		"QHOPENSDK_APPID",
		"QHOPENSDK_APPKEY",
		"QHOPENSDK_PRIVATEKEY",
		"QHOPENSDK_CHANNEL",
		"QHOPENSDK_APPSECRET"
	};
	
	/**
	 * Each must be declared in the manifest, as checked by SysUtils.checkActivity.
	 */
	private static final String[] requiredActivities = new String[] {
		"com.qihoopp.qcoinpay.QcoinActivity",
		"com.qihoopay.insdk.activity.ContainerActivity"
	};
	
	private static final String[] requiredPermissions = new String[] {
		"android.permission.ACCESS_NETWORK_STATE",
		"android.permission.ACCESS_WIFI_STATE",
		"android.permission.CHANGE_NETWORK_STATE",
		"android.permission.CHANGE_WIFI_STATE",
		"android.permission.GET_TASKS",
		"android.permission.INTERNET",
		"android.permission.SEND_SMS",
		"android.permission.READ_EXTERNAL_STORAGE",
		"android.permission.READ_PHONE_STATE",
		"android.permission.SYSTEM_ALERT_WINDOW",
		"android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.ACCESS_COARSE_LOCATION",
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.RESTART_PACKAGES"
	};
	
/**
 * Filled by loadMetaData during onCreate and placed into the token and user-info URLs, so they
 * stay null if onCreate never ran.
 */
private String appKey, appSecret;
/**
 * createLoginIntent builds its intent from this field, not from the context passed to authorize.
 */
private Context context;
	
/**
 * Taken in onCreate with a null callback, so it holds every failing check rather than only the
 * first.
 */
private ArrayList<KTPluginError> integrationErrors;
	private HashMap<String, Object> propertyMap;
	/**
	 * Last account built by authorize or loaded by requestUserInfo.
	 */
	private KTSNSAccount account;
	
	/**
	 * The dialog argument is not read; landscape goes into the screen_orientation extra.
	 */
	private Intent createLoginIntent(boolean landscape, boolean dialog) {
		Bundle params = new Bundle();
		params.putBoolean("screen_orientation", landscape);
		params.putBoolean("login_bg_transparent", false);
		params.putString("response_type", "code");
		params.putInt("function_code", 1);
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(params);
		return intent;
	}
	
	/**
	 * Returns the code only when errno is 0 and a data object exists; every other case reports one
	 * 11002 failure to callback and returns null. For example, {"errno":0,"data":{"code":"abc"}}
	 * yields "abc", and {"errno":4} yields null plus a failure. A missing errno reads as 0 through
	 * optInt, and a data object without code yields "" from optString.
	 */
	private String parseAuthorizationCode(Context context,String dataString,KTPluginExecutor.Callback callback) {
		String authorizationCode = null;
		KTPluginError ktError=null;
		String failureReason=context.getString(R.string.err_qihoo360_fail_login);
		if (!TextUtils.isEmpty(dataString)) {
			try {
				JSONObject json = new JSONObject(dataString);
				int errCode = json.optInt("errno");
				if (errCode == 0) {
					JSONObject dataJson = json.optJSONObject("data");
					if (dataJson != null) {
						authorizationCode = dataJson.optString("code");
					} else {
						ktError=new KTPluginError(11002, "ErrCode = "+errCode, failureReason+"get data null", "",context);
					}
				} else {
					ktError=new KTPluginError(11002, "ErrCode = "+errCode, failureReason, "",context);
				}
			} catch (JSONException e) {
				ktError=new KTPluginError(11002, "JSONException = "+e, "360SDK error", "",context);
			}
		} else {
			ktError=new KTPluginError(11002, "", failureReason+"get data null", "",context);
		}
		if(ktError!=null){
			callback.onExecutionFailure(ktError);
		}
		return authorizationCode;
	}
	
	/**
	 * Runs the metadata, activity and permission checks in that order. With a callback, the first
	 * failing check is reported and returned alone; with null, as onCreate passes, every failing
	 * check is collected. Each error text lists the missing items one per line.
	 */
	private ArrayList<KTPluginError> checkIntegration(Context context, final KTPluginExecutor.Callback callback) {
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
		KTPluginError ktError = null;
		//metaData check
		String notSetMetaDatas = "";
		// An absent or empty value counts as missing; for example, two missing keys give
		// "QHOPENSDK_APPID\nQHOPENSDK_CHANNEL\n".
		for(String key:metaDataKeys){
			if (TextUtils.isEmpty(SysUtils.getMetaData(context, key))) {
				notSetMetaDatas = notSetMetaDatas + key + '\n';
			}
		}
		if (!TextUtils.isEmpty(notSetMetaDatas)) {
			String description = context.getString(R.string.err_metadata_not_set);
			String failureReason = context.getString(R.string.err_metadata_not_set_reason);
			String recoverySuggestion = context.getString(R.string.err_qihoo360_suggestion);
			ktError = new KTPluginError(11002, description, failureReason + notSetMetaDatas, recoverySuggestion, context);
			errors.add(ktError);
			if (callback != null) {
				callback.onExecutionFailure(ktError);
				return errors;
			}
		}
		
		//Activity check
		String notSetActivities = "";
		for(String activity:requiredActivities){
			if (!SysUtils.checkActivity(context, activity)) {
				notSetActivities = notSetActivities + activity + '\n';
			}
		}
		if (!TextUtils.isEmpty(notSetActivities)) {
			String description = context.getString(R.string.err_activity_not_set);
			String failureReason = context.getString(R.string.err_activity_not_set_reason);
			String recoverySuggestion = context.getString(R.string.err_qihoo360_activity_suggestion);
			ktError = new KTPluginError(11002, description, failureReason + notSetActivities, recoverySuggestion, context);
			errors.add(ktError);
			if (callback != null) {
				callback.onExecutionFailure(ktError);
				return errors;
			}
		}
		
		//Permission check
		List<String> lackPermissions = SysUtils.checkPerssion(context, requiredPermissions);
		// A null or empty list means every required permission is granted.
		if ((lackPermissions != null) && (!lackPermissions.isEmpty())) {
			String description = context.getString(R.string.err_permission_not_set);
			String failureReason = context.getString(R.string.err_qihoo360_permission_reason);
			String recoverySuggestion = context.getString(R.string.err_qihoo360_permission_suggestion);
			for (String permission : lackPermissions) {
				failureReason = failureReason + permission + '\n';
			}
			ktError = new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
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
		this.context=context;
		R.init(context);
		loadMetaData(context);
		
		integrationErrors = checkIntegration(context,null);
		
		// The init callback ignores its data.
		Matrix.init((Activity)context, false, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
			}
		});
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void clearAuthorization(Context context,HashMap arg,final KTPluginExecutor.Callback callback) {
		KTSNSUtils.clearAuthorization(context,getName(context));
		if(callback!=null){
			callback.onExecutionSuccess(null);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public KTSNSAccount account(Context context,HashMap arg, KTPluginExecutor.Callback callback) {
		return KTSNSUtils.loadAccount(context,getName(context));
	}
	
	/**
	 * Only fills values that are still empty, so a repeated onCreate keeps the first non-empty key
	 * and secret.
	 */
	private void loadMetaData(Context context) {
		if (TextUtils.isEmpty(appKey)) {
			appKey = SysUtils.getMetaData(context, "QHOPENSDK_APPKEY");
		}
		if (TextUtils.isEmpty(appSecret)) {
			appSecret = SysUtils.getMetaData(context, "QHOPENSDK_APPSECRET");
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean authorize(final Context context,HashMap arg, final KTPluginExecutor.Callback callback) {
		KTLog.d("KTPluginQihoo360", "authorize.....");
		if (!checkAvailability(context, null, callback)) {
			return false;
		}
		
		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		final Intent loginIntent = createLoginIntent(landscape, false);
		KTLog.d("KTPluginQihoo360", "360-Authorize...");
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Matrix.invokeActivity(context, loginIntent, new IDispatcherCallback() {
							@Override
							public void onFinished(String data) {
								KTLog.d("KTPluginQihoo360", "mLoginCallback, data received");
								// A null code means parseAuthorizationCode already sent the
								// failure, so the else branch only logs.
								String authorizationCode=parseAuthorizationCode(context, data, callback);
								if(authorizationCode!=null){
									TokenClient.requestAccessToken(context, authorizationCode, appKey, appSecret,new TokenCallback() {
										@Override
										public void onTokenInfo(TokenInfo tokenInfo) {
											if(tokenInfo!=null){
												final String accessToken=tokenInfo.getAccessToken();
												if(accessToken!=null){
													UserInfoClient.fetchUserInfo(context, accessToken, appKey, new UserInfoCallback() {
														@Override
														public void onUserInfo(UserInfo userInfo) {
															if(userInfo!=null){
																// Only the token, plugin name and user id are
																// stored, and the account is saved before success is
																// reported, so account() can load it inside the
																// callback.
																account=new KTSNSAccount();
																account.setAccessToken(accessToken);
																account.setSnsId(getName(context));
																account.setUserId(userInfo.getUserId());
																KTSNSUtils.saveAccount(context, account, getName(context));
																callback.onExecutionSuccess(account);
															}else{
																String description=context.getString(R.string.err_qihoo360_userinfo);
																String failureReason=context.getString(R.string.err_qihoo360_userinfo_reason);
																String recoverySuggestion=context.getString(R.string.err_common_sns_get_userinfo_suggestion);
																callback.onExecutionFailure(new KTPluginError(11006, description, failureReason, recoverySuggestion, context));
															}
														}
														
														@Override
														public void onFailure() {
															// Reached when the user-info request fails three
															// times or is cancelled by a newer fetchUserInfo;
															// all error texts are empty.
															callback.onExecutionFailure(new KTPluginError(11005, "", "", "", ""));
														}
													});
												}else{
													KTLog.e("KTPluginQihoo360", "qihoo accessToken is null!!!");
													String description=context.getString(R.string.err_qihoo360_userinfo);
													String failureReason=context.getString(R.string.err_qihoo360_userinfo_reason);
													String recoverySuggestion=context.getString(R.string.err_common_sns_get_userinfo_suggestion);
													callback.onExecutionFailure(new KTPluginError(11006, description, failureReason, recoverySuggestion, context));
												}
											}else{
												KTLog.e("KTPluginQihoo360", "qihoo tokenInfo is null!!!");
												String description=context.getString(R.string.err_qihoo360_userinfo);
												String failureReason=context.getString(R.string.err_qihoo360_userinfo_reason);
												String recoverySuggestion=context.getString(R.string.err_common_sns_get_userinfo_suggestion);
												callback.onExecutionFailure(new KTPluginError(11006, description, failureReason, recoverySuggestion, context));
											}
										}
									});
								}else{
									KTLog.e("KTPluginQihoo360", "qihoo authorizationCode is null!!!");
								}
							}
						});
			}
		});
		
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void requestUserInfo(final Context context,HashMap arg, final KTPluginExecutor.Callback callback) {
		this.context=context;
		if (!checkAvailability(context, null, callback)) {
			return;
		}
		account=KTSNSUtils.loadAccount(context,getName(context));
		if(account==null){
			String description=context.getString(R.string.err_qihoo360_userinfo);
			String failureReason=context.getString(R.string.err_qihoo360_userinfo_reason);
			String recoverySuggestion=context.getString(R.string.err_common_sns_get_userinfo_suggestion);
			callback.onExecutionFailure(new KTPluginError(11006, description, failureReason, recoverySuggestion, context));
			return;
		}
		// Uses the stored token; a null parse result reports 11006, and a failed or cancelled
		// request reports 11005.
		UserInfoClient.fetchUserInfo(context, account.getAccessToken(), appKey, new UserInfoCallback() {
			@Override
			public void onUserInfo(UserInfo userInfo) {
				if(userInfo!=null){
					KTSNSUser user=userInfo.toSnsUser(getName(context));
					callback.onExecutionSuccess(user);
				}else{
					KTLog.e("KTPluginQihoo360", "qihoo requestUserInfo userInfo is null!!!");
					String description=context.getString(R.string.err_qihoo360_userinfo);
					String failureReason=context.getString(R.string.err_qihoo360_userinfo_reason);
					String recoverySuggestion=context.getString(R.string.err_common_sns_get_userinfo_suggestion);
					callback.onExecutionFailure(new KTPluginError(11006, description, failureReason, recoverySuggestion, context));
				}
			}
			
			@Override
			public void onFailure() {
				callback.onExecutionFailure(new KTPluginError(11005, "", "", "", ""));
			}
		});
	}
	
	@Override
	public String localizedName(Context context) {
		return this.localizedName(context, null,null);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public String localizedName(Context context, HashMap arg,KTPluginExecutor.Callback callback) {
		return context.getString(R.string.qihoo360);
	}

	@SuppressWarnings("unchecked")
	@Override
	public String region(Context context, HashMap arg,KTPluginExecutor.Callback callback) {
		return context.getString(R.string.plugin_region_china);
	}

	/**
	 * Null params give the default icon. Otherwise target must be empty or equal this plugin's
	 * name, and size must be "medium" or "size_login", ignoring case. Anything else, such as size
	 * "large", returns null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Drawable localizedIcon(Context context, HashMap params,KTPluginExecutor.Callback callback) {
		if(context!=null){
			if(params==null){
				return context.getResources().getDrawable(R.drawable.qihoo360);
			}
			String iconSize = (String) params.get("size");
			String target=(String) params.get("target");
			boolean checkTarget=TextUtils.isEmpty(target)||target.equals(getName(context));
			if(checkTarget){
				if("medium".equalsIgnoreCase(iconSize)){
					return context.getResources().getDrawable(R.drawable.qihoo360);
				}
				if("size_login".equalsIgnoreCase(iconSize)){
					return context.getResources().getDrawable(R.drawable.qihoo360_login);
				}
			}
			
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String[] shareableTargets(Context context, HashMap arg, KTPluginExecutor.Callback callback) {
		if(context!=null){
			return context.getResources().getStringArray(R.array.qzone_weixin_shareable_targets);
		}else{
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean checkAvailability(Context context, HashMap arg,final KTPluginExecutor.Callback callback) {
		if(context==null){
			return false;
		}
		ArrayList<KTPluginError> errors = checkIntegration(context, callback);
		if (!errors.isEmpty()) {
			return false;
		}
		
		if (!SysUtils.isNetworkAvailable(context)) {
			if (callback != null) {
				String description = context.getString(R.string.err_network_unavailable);
				String failureReason = context.getString(R.string.err_network_unavailable_reason);
				String recoverySuggestion = context.getString(R.string.err_network_unavailable_suggestion);
				KTPluginError ktError = new KTPluginError(11009, description, failureReason, recoverySuggestion, context);
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
			}
			return false;
		}
		return true;
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.plugin_name_qihoo360);
	}

	@Override
	public String getCategory(Context context) {
		return context.getString(R.string.category_sns);
	}

	@Override
	public int getPriority(Context context) {
		return context.getResources().getInteger(R.integer.priority_qihoo360);
	}

	@Override
	public String getVersion(Context context) {
		return context.getString(R.string.qihoo360_version);
	}

	@Override
	public Object property(Context context,String key) {
		// Built once on the first call; isChannel is true only when the resource string equals
		// "true", ignoring case, and unknown keys return null.
		if(propertyMap==null){
			propertyMap=new HashMap<String, Object>();
			propertyMap.put("region", "China");
			propertyMap.put("isChannel", "true".equalsIgnoreCase(context.getString(R.string.qihoo360_is_channel)));
		}
		return propertyMap.get(key);
	}

	@Override
	public ArrayList<KTPluginError> integrationError(Context context,HashMap<String, Object> params) {
		// Returns the list computed in onCreate, or null if onCreate has not run.
		return integrationErrors;
	}

}
