/*
 * Connects the Wandoujia account SDK to the plugin's SNS interface. onCreate reads the app key and
 * secret from manifest meta-data, starts PayConfig when a key is present, and records the
 * environment check results for later reporting. authorize and requestUserInfo first run
 * checkAvailability (network, then meta-data, activities and permissions) and then share one login
 * routine. That routine either saves a KTSNSAccount or builds a KTSNSUser. Saved credentials are
 * kept by KTSNSUtils under the plugin's name, which account reads and clearAuthorization wipes,
 * while the other methods read names, icons and settings from the plugin's own resources.
 */
package com.lanvotec.plugin.sns.wandoujia;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginExecutor.Callback;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.wandoujia.res.R;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.wandoujia.sdk.plugin.paydef.LoginCallBack;
import com.wandoujia.sdk.plugin.paydef.User;
import com.wandoujia.sdk.plugin.paydef.WandouAccount;
import com.wandoujia.sdk.plugin.paysdkimpl.PayConfig;
import com.wandoujia.sdk.plugin.paysdkimpl.WandouAccountImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KTPluginWandoujia extends KTPluginSnsBase {
    /**
     * Meta-data names that checkEnvironment requires to be non-empty; loadMetaData reads the same
     * two names.
     */
    private static final String[] requiredMetaDataKeys = new String[]{
            "WDJSDK_APPKEY", "WDJSDK_APPSECRET"
    };

    /**
     * Activity class names that must be declared for the app, tested one by one with
     * SysUtils.checkActivity.
     */
    private static final String[] requiredActivities = new String[]{
            "com.wandoujia.paysdkimpl.AlipayWapActivity",
            "com.wandoujia.paysdkimpl.ShenzhouActivity",
            "com.wandoujia.paysdkimpl.HelpActivity",
            "com.wandoujia.paysdkimpl.PayActivity",
            "com.wandoujia.login.RegisterActivity",
            "com.wandoujia.login.LoginActivity"

    };

    /**
     * Permissions handed to SysUtils.checkPerssion; any it returns as not set become one error.
     */
    private static final String[] requiredPermissions = new String[]{
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_WIFI_STATE",
    };

    /**
     * Filled by loadMetaData only while empty, so a value that is already set is never replaced.
     */
    private String appKey;
    private String appSecret;
    /**
     * Built lazily on the first property call and reused afterwards, so the isChannel resource is
     * read only once.
     */
    private HashMap<String, Object> properties;
    /**
     * Errors found in onCreate with a null callback, so all three checks ran; integrationError
     * copies this list, so onCreate must run first.
     */
    private ArrayList<KTPluginError> initErrors;

    /**
     * Runs the meta-data, activity and permission checks in that order, each failure adding one
     * error with code 11002. With a callback, the first failure is reported and returned at once,
     * so the list holds at most one error; with a null callback every check runs and up to three
     * errors collect. An empty list means everything passed.
     */
    private ArrayList<KTPluginError> checkEnvironment(Context context, Callback callback) {
        ArrayList<KTPluginError> errors = new ArrayList<>();
        String missingMetaDatas = "";
        for (String name : requiredMetaDataKeys) {
            // An empty value counts as missing; for example, an absent WDJSDK_APPSECRET makes
            // missingMetaDatas "WDJSDK_APPSECRET\n", which is appended to the failure reason.
            if (TextUtils.isEmpty(SysUtils.getMetaData(context, name))) {
                missingMetaDatas += name + '\n';
            }
        }
        if (!TextUtils.isEmpty(missingMetaDatas)) {
            String description = context.getString(R.string.kt_meta_data_lack_description);
            String failureReason = context.getString(R.string.kt_meta_data_lack_failure_reason);
            String recoverySuggestion = context.getString(R.string.kt_meta_data_lack_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(
                    11002, description, failureReason + missingMetaDatas, recoverySuggestion, context);

            errors.add(ktError);
            if (callback!=null) {
                callback.onExecutionFailure(ktError);
                return errors;
            }
        }

        String missingActivities = "";
        for (String name : requiredActivities) {
            if (!SysUtils.checkActivity(context, name)) {
                missingActivities += name + '\n';
            }
        }
        if (!TextUtils.isEmpty(missingActivities)) {
            String description = context.getString(R.string.kt_activity_lack_description);
            String failureReason = context.getString(R.string.kt_activity_lack_failure_reason);
            String recoverySuggestion = context.getString(R.string.kt_activity_lack_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(
                    11002, description, failureReason + missingActivities, recoverySuggestion, context);

            errors.add(ktError);
            if (callback!=null) {
                callback.onExecutionFailure(ktError);
                return errors;
            }
        }

        List<String> notSetPermissions = SysUtils.checkPerssion(context, requiredPermissions);

        // A null result is treated the same as an empty list, so no permission error is added.
        if (notSetPermissions != null && !notSetPermissions.isEmpty()) {
            String description = context.getString(R.string.kt_permission_lack_description);
            String failureReason = context.getString(R.string.kt_permission_lack_failure_reason);
            String recoverySuggestion = context.getString(R.string.kt_permission_lack_recovery_suggestion);
            // Each missing permission is appended on its own line after the localized reason text.
            for (String name : notSetPermissions) {
                failureReason += name + '\n';
            }
            KTPluginError ktError = new KTPluginError(
                    11002, description, failureReason, recoverySuggestion, context);

            errors.add(ktError);
            if (callback!=null) {
                callback.onExecutionFailure(ktError);
                return errors;
            }
        }
        return errors;
    }

    @Override
    public void onCreate(Context context) {
        // Must come first, because every later resource lookup in this class goes through R.
        R.init(context);
        loadMetaData(context);
        // Without the key meta-data PayConfig is not started; the missing key then shows up in
        // initErrors.
        if (appKey != null) {
            PayConfig.init(context, appKey, appSecret);
        }
        // A null callback makes all checks run and dispatches nothing at startup.
        initErrors = checkEnvironment(context, null);
    }

    /**
     * Calls the SDK logout only when a saved account has a non-empty user id; otherwise the
     * callback succeeds at once. context is cast to Activity, so it must be one when a logout
     * happens.
     */
    @Override
    public void clearAuthorization(Context context, HashMap params, Callback callback) {
        KTSNSAccount ktAccount = KTSNSUtils.loadAccount(context, getName(context));
        if (ktAccount != null && !TextUtils.isEmpty(ktAccount.getUserId())) {
            WandouAccount account = new WandouAccountImpl();
            account.doLogout((Activity) context, new LoginCallBack() {
                @Override
                public void onSuccess(User user, int type) {
                    if (callback!=null){
                        // The local credentials are already cleared; the returned user is not saved again.
                        callback.onExecutionSuccess(null);
                    }
                }
                @Override
                public void onError(int code, String message) {
                    if (callback != null) {
                        // Logged only when a callback exists, just before the failure is passed on
                        // with code 10001.
                        KTLog.e("KTPluginWandoujia", "Logout failed: " + message);
                        callback.onExecutionFailure(new KTPluginError(10001, "do logout failure!", message, "", context));
                    }
                }
            });
        } else if (callback != null) {
            callback.onExecutionSuccess(null);
        }
        // Local credentials are cleared at once, without waiting for the SDK logout result. When
        // no account with a user id is stored, the callback is answered at once.
        KTSNSUtils.clearAuthorization(context, getName(context));
    }

    /**
     * Returns whatever KTSNSUtils has saved under the plugin name, without contacting the SDK;
     * params and callback are ignored.
     */
    @Override
    public KTSNSAccount account(Context context, HashMap params, Callback callback) {
        return KTSNSUtils.loadAccount(context, getName(context));
    }

    /**
     * Both values come from manifest meta-data and fill only fields that are still empty.
     */
    private void loadMetaData(Context context) {
        if (TextUtils.isEmpty(appKey)) {
            appKey = SysUtils.getMetaData(context, "WDJSDK_APPKEY");
        }
        if (TextUtils.isEmpty(appSecret)) {
            appSecret = SysUtils.getMetaData(context, "WDJSDK_APPSECRET");
        }
    }

    /**
     * Always returns false, whether the checks fail or login has started; the result arrives only
     * through the callback. Passing true makes login save the account before answering.
     */
    @Override
    public boolean authorize(final Context context, HashMap params, final Callback callback) {
        KTLog.d("KTPluginWandoujia", "authorize.....");
        if (!checkAvailability(context, null, callback)) {
            return false;
        }
        login(context,callback,true);
        return false;

    }

    /**
     * Same checks as authorize, but login runs with isAuth false, so nothing is saved and the
     * callback gets a KTSNSUser.
     */
    @Override
    public void requestUserInfo(Context context, HashMap params, Callback callback) {
        if (!checkAvailability(context, null, callback)) {
            return;
        }
        login(context,callback,false);

    }

    @Override
    public String localizedName(Context context, HashMap params, Callback callback) {
        return context.getString(R.string.kt_wdj_full_name);
    }

    @Override
    public String region(Context context, HashMap params, Callback callback) {
        return context.getString(R.string.kt_wdj_region);
    }

    /**
     * With null params the default icon is returned. Otherwise an icon comes back only when target
     * is empty or equals the plugin name and size is "medium" or "size_login" (case ignored); size
     * "large" or another target gives null.
     */
    @Override
    public Drawable localizedIcon(Context context, HashMap params, Callback callback) {
        if (context != null) {
            if (params == null) {
                return context.getResources().getDrawable(R.drawable.icon_wandoujia);
            } else {
                // Both values are cast to String, so a value of another type throws
                // ClassCastException.
                String size = (String) params.get("size");
                String target = (String) params.get("target");
                boolean userDefault = TextUtils.isEmpty(target) || target.equals(getName(context));
                if (userDefault) {
                    if ("medium".equalsIgnoreCase(size)) {
                        return context.getResources().getDrawable(R.drawable.icon_wandoujia);
                    } else if ("size_login".equalsIgnoreCase(size)) {
                        return context.getResources().getDrawable(R.drawable.icon_wandoujia);
                    }

                }
            }
        }
        return null;
    }

    @Override
    public String[] shareableTargets(Context context, HashMap params, Callback callback) {
        if (context != null) {
            return context.getResources().getStringArray(R.array.kt_wandoujia_shareable_targets);
        }
        return null;
    }

    /**
     * A null context returns false with no callback. A missing network is reported with code 11009
     * through KTPluginExecutor. After that, checkEnvironment reports its own first failure to the
     * callback.
     */
    @Override
    public boolean checkAvailability(Context context, HashMap params, Callback callback) {
        if (context == null) {
            return false;
        }
        if (!SysUtils.isNetworkAvailable(context)) {
            String description = context.getString(R.string.kt_network_not_reachable_description);
            String failureReason = context.getString(R.string.kt_network_not_reachable_failure_reason);
            String recoverySuggestion = context.getString(R.string.kt_network_not_reachable_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(11009, description, failureReason, recoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }
        // Passing the callback makes checkEnvironment stop at the first failure and report it.
        if (!checkEnvironment(context, callback).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * This resource string is the key under which accounts are saved, loaded and cleared, and the
     * snsId or type set on results.
     */
    @Override
    public String getName(Context context) {
        return context.getString(R.string.kt_wdj_name);
    }

    @Override
    public String getCategory(Context context) {
        return context.getString(R.string.kt_wdj_category);
    }

    @Override
    public int getPriority(Context context) {
        return context.getResources().getInteger(R.integer.kt_wdj_priority);
    }

    @Override
    public String getVersion(Context context) {
        return context.getString(R.string.kt_wdj_version);
    }

    /**
     * An unknown key returns null. isChannel is a Boolean that is true only when the resource text
     * equals "true", case ignored.
     */
    @Override
    public Object property(Context context, String key) {
        if (properties == null) {
            properties = new HashMap<>();
            properties.put("region", "China");
            properties.put("isChannel", "true".equalsIgnoreCase(context.getString(R.string.kt_wdj_is_channel)));
        }
        return properties.get(key);
    }

    /**
     * Adds an error when the configured app key still equals a test key. params holds testKeys, a
     * String array, and testKeysStart, an Integer index into it. For example, testKeys {"a","b"},
     * testKeysStart 1 and appKey "b" add one 11002 error.
     */
    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
        // A copy of the list built in onCreate, so repeated calls do not pile up the test-key error.
        ArrayList<KTPluginError> initErrors = new ArrayList<>(this.initErrors);
        if (params != null) {
            String[] testKeys = (String[]) params.get("testKeys");
            if (testKeys != null) {
                Object testKeysStart = params.get("testKeysStart");
                if (testKeysStart != null) {
                    // The cast unboxes an Integer; an index outside testKeys throws
                    // ArrayIndexOutOfBoundsException.
                    int idx = (int) testKeysStart;
                    String testAppkey = testKeys[idx];
                    if (this.appKey != null && this.appKey.equals(testAppkey)) {
                        String description = context.getString(R.string.kt_appkey_not_reset_description);
                        String failureReason = context.getString(R.string.kt_appkey_not_reset_failure_reason);
                        String recoverySuggestion = context.getString(R.string.kt_meta_data_lack_recovery_suggestion);
                        KTPluginError ktError = new KTPluginError(
                                11002, description, failureReason, recoverySuggestion, context);
                        initErrors.add(ktError);
                    }
                }
            }
        }
        return initErrors;
    }

    /**
     * Delegates with null params and callback, which the three-argument form ignores.
     */
    @Override
    public String localizedName(Context context) {
        return localizedName(context, null, null);
    }

    /**
     * Shared by authorize and requestUserInfo; isAuth decides whether success saves an account or
     * only builds a user. callback is used without a null check, so callers must pass one.
     */
    private void login(final Context context, final Callback callback, final boolean isAuth) {
        final WandouAccount account = new WandouAccountImpl();
        account.doLogin(context, new LoginCallBack() {
            @Override
            public void onSuccess(final User user, int type) {
                Log.w("login", "success:+" + user);
                Object result;
                if (isAuth) {
                    result=saveAuthorizedAccount(context, user);
                } else {
                    result=buildSnsUser(context, user);
                }

                callback.onExecutionSuccess(result);
            }

            @Override
            public void onError(int returnCode, String info) {
                Log.e("KTPluginWandoujia", info);
                // Logs out with no callback, so the failure with code 10001 is reported without
                // waiting for the logout result; context must be an Activity here.
                account.doLogout((Activity) context, null);
                callback.onExecutionFailure(new KTPluginError(10001, "do authorize failure", info, "", context));
            }
        });
    }

    /**
     * The numeric uid becomes a string by concatenation. Saving under the plugin name lets account
     * and clearAuthorization find this record.
     */
    private KTSNSAccount saveAuthorizedAccount(Context context, User user){
        KTSNSAccount account = new KTSNSAccount();
        account.setAccessToken(user.getToken());
        account.setSnsId(getName(context));
        account.setUserId("" + user.getUid());
        KTSNSUtils.saveAccount(context, account, getName(context));
        return account;
    }



    /**
     * Nothing is saved. The nickname comes from getNick, the screen name from getUsername, and the
     * uid is turned into a string.
     */
    private KTSNSUser buildSnsUser(Context context, User wdjUser) {
        KTSNSUser ktUser = new KTSNSUser();
        ktUser.setNickname(wdjUser.getNick());
        ktUser.setScreenName(wdjUser.getUsername());
        ktUser.setSnsType(getName(context));
        ktUser.setUserId(""+wdjUser.getUid());
        return ktUser;
    }


}
