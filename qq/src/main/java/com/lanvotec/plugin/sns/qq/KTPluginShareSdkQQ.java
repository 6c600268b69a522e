/*
 * Connects the QQ platform of the ShareSDK library to the plugin's SNS interface, covering
 * authorization, status sharing, user lookup and descriptive metadata read from ShareSdkResources.
 * onCreate must run first, because it initializes those resources and caches the integration check
 * that integrationError later returns. authorize and postStatus first pass checkAvailability, then
 * hand the work to a ShareSDK Platform. That Platform's listener turns onComplete, onError and
 * onCancel into success or failure dispatches on the caller's callback. requestUserInfo reads the
 * stored PlatformDb, and when no user id is stored it authorizes first and parses the database
 * afterwards.
 */
package com.lanvotec.plugin.sns.qq;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.qq.res.ShareSdkResources;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KTPluginShareSdkQQ extends KTPluginSnsBase {

    /**
     * checkIntegration passes these permissions to SysUtils.checkPerssion. Every permission
     * reported as not set is appended to one error's failure reason, one per line.
     */
    private static final String[] requiredPermissions = new String[] {
            "android.permission.GET_TASKS",
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.MANAGE_ACCOUNTS",
            "android.permission.GET_ACCOUNTS",
    };

    /**
     * Activities that must be declared for ShareSDK's own UI. Each missing one is named in the
     * integration error.
     */
    private static final String[] requiredActivities = new String[] {
            "cn.sharesdk.framework.ShareSDKUIShell",
    };

    /**
     * property fills this map lazily on its first call, and it is then kept for the life of the
     * instance.
     */
    private HashMap<String, Object> properties;
    /**
     * Holds the result of the callback-free integration check run in onCreate, so it collects both
     * activity and permission errors found at that time.
     */
    private ArrayList<KTPluginError> integrationErrors;

    @Override
    public void onCreate(Context context) {

        // Resources are initialized before checkIntegration runs, because checkIntegration reads
        // its error strings from them.
        ShareSdkResources.init(context);
        // With a null callback, checkIntegration gathers all errors without dispatching any of
        // them.
        integrationErrors = checkIntegration(context, null);
    }

    @Override
    public boolean authorize(final Context context, HashMap params,
                             final KTPluginExecutor.Callback callback) {

        // On failure checkAvailability has already dispatched the error, except for a null
        // context, so this method only returns false.
        if (!checkAvailability(context, null, callback)) {
            return false;
        }

        KTLog.d("KTPluginShareSdkQQ", "KTPluginShareSdk.authorize");

        // The result arrives later through the callback. Returning true only means the request was
        // started.
        authorizeViaSdk(context, callback);

        return true;
    }

    private void authorizeViaSdk(final Context context, final KTPluginExecutor.Callback callback) {
        final Platform platform = ShareSDK.getPlatform(context, QQ.NAME);
        platform.SSOSetting(false);
        // The listener is registered before platform.authorize() is called, so each outcome of
        // this request reaches the given callback.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int action, Throwable t) {
                KTLog.e("KTPluginShareSdkQQ",
                        "KTPluginShareSdk.authorize error: " + t.getMessage());
                // Errors are reported with code 11006, and the throwable's message is used as the
                // failure reason.
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
                        11006, "", t.getMessage(), "", context));
            }

            @Override
            public void onComplete(Platform completedPlatform, int action,
                                   HashMap<String, Object> hashMap) {
                // When ShareSDK passes a result map, that raw map is forwarded. Otherwise an
                // account is built from the token fields in the platform's stored database.
                if (null != hashMap) {
                    KTLog.d("KTPluginShareSdkQQ", "KTPluginShareSdk.authorize success !" + hashMap);
                    KTPluginExecutor.dispatchExecutionSuccess(callback, hashMap);
                } else {
                    KTPluginExecutor.dispatchExecutionSuccess(callback,
                            parseAccount(context, platform.getDb(), callback));
                }
            }

            @Override
            public void onCancel(Platform platform, int action) {
                KTLog.d("KTPluginShareSdkQQ", "KTPluginShareSdk.authorize cancel !");
                // Cancellation is reported as a failure with code 11005 and empty texts.
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
                        11005, "", "", "", ""));
            }
        });
        platform.authorize();
    }

    /**
     * Builds an account from whatever data object it receives. A PlatformDb fills the sns id, user
     * id, token, secret and expiry. A HashMap is only logged, so the returned account stays empty.
     * A null object dispatches error 11002 when a callback is given. A KTSNSAccount object is
     * returned in every case.
     */
    private KTSNSAccount parseAccount(Context context, Object dataObj,
                                      KTPluginExecutor.Callback callback) {
        KTSNSAccount account = new KTSNSAccount();
        if (null != dataObj) {
            if (dataObj instanceof HashMap) {
                KTLog.d("KTPluginShareSdkQQ", "parseAccesstoken.daraobj" + dataObj);
            } else if (dataObj instanceof PlatformDb) {
                try {
                    PlatformDb data = (PlatformDb) dataObj;
                    account.setSnsId(getName(context));
                    account.setUserId(data.getUserId());
                    account.setAccessToken(data.getToken());
                    account.setAccessTokenSecret(data.getTokenSecret());
                    // The expiry is stored as the decimal string of getExpiresTime(); for example,
                    // 3600 becomes "3600".
                    account.setTokenExitTime("" + data.getExpiresTime());
                } catch (Exception e) {
                    KTLog.e("KTPluginShareSdkQQ", "parseAccesstoken error", e);
                }
            }
        } else {
            String description = context.getString(ShareSdkResources.string.no_auth_data_description);
            String failureReason = context.getString(ShareSdkResources.string.no_auth_data_failure_reason);
            KTPluginError ktError = new KTPluginError(
                    11002, description,
                    failureReason, "", context);
            if (null != callback) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            }
        }
        return account;
    }

    @Override
    public boolean postStatus(Context context, final HashMap params,
                              final KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, null, callback)) {
            return false;
        }
        KTLog.d("KTPluginShareSdkQQ", "KTPluginShareSdk.postStatus");
        shareStatus(context, params, callback);
        return true;
    }

    /**
     * Builds QQ share parameters from the keys title, content, url and image. Title and text are
     * set only when title, content and url are all present. The title URL is set in either case,
     * so a missing url gives a null title URL.
     */
    private void shareStatus(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        QQ.ShareParams sp = new QQ.ShareParams();
        Resources res = context.getResources();
        Object title = params.get("title");
        Object content = params.get("content");
        Object statusUrl = params.get("url");
        Object image = params.get("image");

        if (null != title && null != content && null != statusUrl) {
            sp.setTitle((String) title);
            sp.setText((String) content);
        } else {
            KTLog.e("KTPluginShareSdkQQ", res.getString(ShareSdkResources.string.share_params_missing));
        }
        KTLog.d("KTPluginShareSdkQQ", "qq share");
        sp.setTitleUrl((String) statusUrl); // 标题的超链接

        if (null != image) {
            if (image instanceof String) {
                String strImage = (String) image;
                if (strImage.startsWith("http://") || strImage.startsWith("https://")) {
                    sp.setImageUrl(strImage);
                } else {
                    sp.setImagePath(strImage);
                }
            } else {
                KTLog.e("KTPluginShareSdkQQ", res
                        .getString(ShareSdkResources.string.share_image_invalid));
            }
        }

        // The share itself is sent through the QZone platform, with the listener registered before
        // share(sp) is called.
        Platform platform = ShareSDK.getPlatform(context, QZone.NAME);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int action, Throwable t) {
                KTLog.e("KTPluginShareSdkQQ",
                        "KTPluginShareSdk.doPostStatus error: " + t.getMessage());
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
                        11006, "", t.getMessage(), "", context));
            }

            @Override
            public void onComplete(Platform platform, int action,
                                   HashMap<String, Object> hashMap) {
                // The SDK's result map is forwarded to the callback unchanged.
                KTPluginExecutor.dispatchExecutionSuccess(callback, hashMap);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                KTLog.d("KTPluginShareSdkQQ", "KTPluginShareSdk.doPostStatus cancel !");
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
                        11005, "", "", "", ""));
            }
        });
        platform.share(sp);
    }

    @Override
    public void requestUserInfo(final Context context, final HashMap params,
                                final KTPluginExecutor.Callback callback) {
        KTLog.d("KTPluginShareSdkQQ", "requestUserInfo");
        fetchUserInfo(context, params, callback);
    }

    /**
     * Uses the stored PlatformDb when it holds a non-empty user id. Otherwise it runs
     * authorizeViaSdk, ignores the authorization result and, on success, parses the platform
     * database afterwards.
     */
    private void fetchUserInfo(final Context context, final HashMap params,
                               final KTPluginExecutor.Callback callback) {
        final Platform platform = ShareSDK.getPlatform(context, QQ.NAME);
        final PlatformDb db = platform.getDb();
        if (null != db && !TextUtils.isEmpty(db.getUserId())) {
            KTSNSUser user = parseUser(context, platform.getDb());
            KTPluginExecutor.dispatchExecutionSuccess(callback, user);
            KTLog.d("KTPluginShareSdkQQ", "KTPluginShareSdk.authorize success !" + user);
        } else {
            KTLog.d("KTPluginShareSdkQQ", "db null, doAuthorize!");
            // This wrapper callback turns authorization success into a parsed user and passes any
            // failure through unchanged to the caller.
            authorizeViaSdk(context, new KTPluginExecutor.Callback() {
                @Override
                public void onExecutionSuccess(Object o) {
                    KTSNSUser user = parseUser(context, platform.getDb());
                    KTPluginExecutor.dispatchExecutionSuccess(callback, user);
                }

                @Override
                public void onExecutionFailure(KTPluginError error) {
                    KTLog.e("KTPluginShareSdkQQ", "doAuthorize fail!");
                    KTPluginExecutor.dispatchExecutionFailure(callback, error);
                }
            });
        }

    }

    /**
     * Maps PlatformDb fields onto a user. Nickname and screen name both take the user name. Gender
     * is 1 only for exactly "m" and 2 for anything else, so "f", "M", null and "" all give 2.
     */
    private KTSNSUser parseUser(final Context context, PlatformDb data) {
        KTSNSUser user = new KTSNSUser();
        KTLog.d("KTPluginShareSdkQQ", ""+data.getUserGender());
        user.setAvatarUrl(data.getUserIcon());
        String sGender = data.getUserGender();
        int gender = "m".equals(sGender) ? 1 : 2;
        user.setGender(gender);
        user.setNickname(data.getUserName());
        user.setScreenName(data.getUserName());
        user.setSnsType(getName(context));
        user.setUserId(data.getUserId());
        return user;
    }

    @Override
    public void clearAuthorization(Context context, HashMap params,
                                   KTPluginExecutor.Callback callback) {
        // Clears the stored authorization under this plugin's name. Success is dispatched only
        // when a callback is given.
        KTSNSUtils.clearAuthorization(context, getName(context));
        if (null != callback) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }
    }

    @Override
    public KTSNSAccount account(Context context, HashMap params,
                                KTPluginExecutor.Callback callback) {
        // The account is loaded by plugin name, the same key that clearAuthorization clears.
        return KTSNSUtils.loadAccount(context, getName(context));
    }

    @Override
    public String localizedName(Context context, HashMap params,
                                KTPluginExecutor.Callback callback) {
        return context.getResources().getString(
                ShareSdkResources.string.localized_name);
    }

    @Override
    public Drawable localizedIcon(Context context, HashMap params,
                                  KTPluginExecutor.Callback callback) {
        // Returns the icon when params is null, or when size is "medium" in any case and target is
        // empty or equals this plugin's name. For example, size "small" gives null. A null context
        // also gives null.
        if (context != null) {

            if (params == null) {
                return context.getResources().getDrawable(
                        ShareSdkResources.drawable.icon);
            }
            String size = (String) params.get("size");
            String target = (String) params.get("target");

            boolean userDefault = TextUtils.isEmpty(target)
                    || target.equals(getName(context));

            if (userDefault && "medium".equalsIgnoreCase(size)) {
                return context.getResources().getDrawable(
                        ShareSdkResources.drawable.icon);
            }

        }
        return null;
    }

    @Override
    public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return context.getString(ShareSdkResources.string.region);
    }

    @Override
    public String[] shareableTargets(Context context, HashMap params,
                                     KTPluginExecutor.Callback callback) {
        if (null != context) {
            // Returns null instead of the targets array when context is null.
            return context.getResources().getStringArray(
                    ShareSdkResources.array.targets);
        }
        return null;
    }

    @Override
    public String getName(Context context) {
        // This name is the key for stored authorization, the account's sns id, the user's sns type
        // and the target compared in localizedIcon.
        return context.getString(ShareSdkResources.string.plugin_name);
    }

    @Override
    public String getCategory(Context context) {
        return context.getString(ShareSdkResources.string.plugin_category);
    }

    @Override
    public int getPriority(Context context) {
        return context.getResources().getInteger(
                ShareSdkResources.integer.priority);
    }

    @Override
    public String getVersion(Context context) {
        return context.getString(ShareSdkResources.string.plugin_version);
    }

    @Override
    public Object property(Context context, String key) {
        // The map is built once, on the first call. region and sns_sdk_type are fixed values,
        // while the image type entries come from resources. Unknown keys return null.
        if (properties == null) {
            properties = new HashMap<String, Object>();
            properties.put("region", "China");
            properties.put("image.type",
                    context.getString(ShareSdkResources.string.image_type));
            properties.put("image.path.type",
                    context.getString(ShareSdkResources.string.image_path_type));
            properties.put("sns_sdk_type", "ShareSDK");
        }
        return properties.get(key);
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
        // Returns the list cached in onCreate rather than running a fresh check, and ignores
        // params.
        return integrationErrors;
    }

    @Override
    public String localizedName(Context context) {
        // Delegates with null params and callback, which the resource lookup does not read.
        return localizedName(context, null, null);
    }

    /**
     * Checks run in order: context, QQ client, network, integration. The first failure is
     * dispatched, when a callback is given, and ends the check.
     */
    public boolean checkAvailability(Context context, HashMap params,
                                     KTPluginExecutor.Callback callback) {
        // A null context fails without dispatching anything, since building the error texts needs
        // a context.
        if (context == null) {
            return false;
        }

        if (!isQQInstalled(context)) {
            String description = context
                    .getString(ShareSdkResources.string.no_client_description);
            String failureReason = context
                    .getString(ShareSdkResources.string.no_client_failure_reason);
            String recoverySuggestion = context
                    .getString(ShareSdkResources.string.no_client_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(
                    11001, description,
                    failureReason, recoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }

        if (!SysUtils.isNetworkAvailable(context)) {
            String description = context
                    .getString(ShareSdkResources.string.network_unavailable_description);
            String failureReason = context
                    .getString(ShareSdkResources.string.network_unavailable_failure_reason);
            String recoverySuggestion = context
                    .getString(ShareSdkResources.string.network_unavailable_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(
                    11009,
                    description, failureReason, recoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }

        // Passing the callback makes checkIntegration dispatch its first error and return at once.
        // Combined with the earlier returns, each failed check dispatches exactly one error.
        if (!checkIntegration(context, callback).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * The client counts as installed when the package manager returns info for the
     * com.tencent.mobileqq package. Any throwable raised by the lookup counts as not installed.
     */
    private boolean isQQInstalled(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    "com.tencent.mobileqq", 0);
        } catch (Throwable throwable) {
            return false;
        }
        if (packageInfo == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns the integration errors it finds, each with code 11002. With a callback, the first
     * error is dispatched and the method returns at once, so permissions go unchecked when an
     * activity is missing. With a null callback, activity and permission errors are both
     * collected.
     */
    private ArrayList<KTPluginError> checkIntegration(Context context,
                                                      KTPluginExecutor.Callback callback) {
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();

        String missingActivities = "";
        for (String name : requiredActivities) {
            if (!SysUtils.checkActivity(context, name)) {
                // Each name gets a trailing newline, and the joined names are appended after the
                // failure reason text.
                missingActivities += name + '\n';
            }
        }

        if (!TextUtils.isEmpty(missingActivities)) {
            String description = context
                    .getString(ShareSdkResources.string.missing_activity_description);
            String failureReason = context
                    .getString(ShareSdkResources.string.missing_activity_failure_reason);
            String recoverySuggestion = context
                    .getString(ShareSdkResources.string.missing_activity_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(
                    11002,
                    description, failureReason + missingActivities,
                    recoverySuggestion, context);
            errors.add(ktError);
            if (null != callback) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        List<String> notSetPermissions = SysUtils.checkPerssion(context,
                requiredPermissions);

        if (null != notSetPermissions && !notSetPermissions.isEmpty()) {
            String description = context
                    .getString(ShareSdkResources.string.missing_permission_description);
            String failureReason = context
                    .getString(ShareSdkResources.string.missing_permission_failure_reason);
            String recoverySuggestion = context
                    .getString(ShareSdkResources.string.missing_permission_recovery_suggestion);
            // Each permission is appended one per line.
            for (String permission : notSetPermissions) {
                failureReason += permission + '\n';
            }

            KTPluginError ktError = new KTPluginError(
                    11002,
                    description, failureReason,
                    recoverySuggestion, context);
            errors.add(ktError);
            if (null != callback) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        return errors;
    }

	/**
	 * Returns a comma-separated list of action names from resources, which getAbledActions reads.
	 */
	public String getDisabledActions(Context context) {
		return context.getString(ShareSdkResources.string.disabled_actions);
	}

    /**
     * Starts from qq_login and qq_share, then removes qq_login for an "authorize" entry and
     * qq_share for a "postStatus" entry. For example, "authorize,postStatus" leaves an empty list.
     * Entries must match exactly, so a space after a comma prevents a match.
     */
    public ArrayList<String> getAbledActions(Context context) {
        ArrayList<String> abledActions = new ArrayList<String>();
        abledActions.add("qq_login");
        abledActions.add("qq_share");
        String disabledActionsStr = getDisabledActions(context);
        if (!TextUtils.isEmpty(disabledActionsStr)) {
            String[] disabledActions = disabledActionsStr.split(",");
            for(int i = 0; i< disabledActions.length;i++) {
                if ("authorize".equals(disabledActions[i])) {
                    abledActions.remove("qq_login");
                } if ("postStatus".equals(disabledActions[i])) {
                    abledActions.remove("qq_share");
                }
            }
        }
        return abledActions;
    }
}
