/*
 * Implements a Sina Weibo sharing plugin on top of the Umeng social library. The public entry
 * points (authorize, postStatus, requestUserInfo, requestFriends) do not call the service
 * themselves. Each stores the caller's callback in the static sSSOCallback slot and starts
 * KTPluginUmengSinaWeiboActivity with an action string; the activity does the work and reports
 * back through that slot. authorize and postStatus first run checkAvailability, which checks the
 * Weibo app, the manifest setup and the network, in that order. onCreate must run first, because
 * it initialises the resource lookup that many other methods read and caches the integration
 * errors.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.sinaweibo.res.Resources;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.OauthHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plugin front end that answers the host's plugin calls; Umeng requests that need an Activity are
 * handed off to the companion activity.
 */
public class KTPluginUmengSinaWeibo extends KTPluginSnsBase {
    /**
     * This is a single shared slot. Each launch of the activity overwrites it, so only the most
     * recent request's callback can be reached by the activity.
     */
    public static KTPluginExecutor.Callback sSSOCallback = null;
    /**
     * Key passed to UMServiceFactory by the companion activity, which copies this value, so both
     * sides address the same Umeng service instance.
     */
    public static final String DESCRIPTOR = "com.umeng.share";
    /**
     * Manifest meta-data names that must be non-empty; collectIntegrationErrors appends each
     * missing name, one per line, to the failure reason.
     */
    private static final String requiredMetaData[] = {
            "UMENG_APPKEY"
    };
    /**
     * Permissions passed to SysUtils.checkPerssion; the ones it reports as not set are appended
     * one per line to the permission error's failure reason.
     */
    private static final String[] requiredPermissions = {
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
    };
    /**
     * Activities that must be declared in the host manifest; the entry is the class the start
     * methods below launch.
     */
    private static final String requiredActivities[] = {
            "com.lanvotec.plugin.sns.sinaweibo.KTPluginUmengSinaWeiboActivity"
    };
    /**
     * Lazily built in property() on its first call, then reused for every later lookup.
     */
    private HashMap<String, Object> properties;
    /**
     * Snapshot taken once in onCreate with no callback, so it holds every integration problem
     * found at that time; integrationError returns this same list and does not re-run the checks.
     */
    private ArrayList<KTPluginError> integrationErrors;


    /**
     * Resources.init must come before collectIntegrationErrors, because the error texts are read
     * through Resources.
     */
    public void onCreate(Context context) {
        Resources.init(context);
        // With a null callback, collectIntegrationErrors runs all three checks instead of stopping
        // at the first failure, so the cached list can hold up to three errors.
        integrationErrors = collectIntegrationErrors(context, null);
    }

    /**
     * Returns false when checkAvailability fails; that check has already sent the failure to the
     * callback, except when context is null. On true, the result arrives later through the
     * activity.
     */
    public boolean authorize(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, null, callback))
            return false;
        KTLog.d("KTPluginUmengSns", "KTPluginShareSdk.authorize");
        startAuthActivity(context, callback);
        return true;
    }

    /**
     * An Intent cannot carry the callback object, so the callback goes into the static slot before
     * the activity starts; the activity reads it in onCreate. Starting a second request before the
     * first ends replaces the stored callback.
     */
    private void startAuthActivity(Context context, final KTPluginExecutor.Callback callback) {
        Intent intent = new Intent();
        intent.putExtra(KTPluginUmengSinaWeiboActivity.KEY_ACTION, KTPluginUmengSinaWeiboActivity.KEY_ACTION_AUTH);
        intent.setClass(context, KTPluginUmengSinaWeiboActivity.class);
        sSSOCallback = callback;
        context.startActivity(intent);
    }

    /**
     * Same gating as authorize; the share text is built and trimmed in the activity, not here.
     */
    public boolean postStatus(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, null, callback)) {
            return false;
        }
        KTLog.d("KTPluginUmengSns", "KTPluginShareSdk.postStatus");
        startShareActivity(context, params, callback);

        return true;
    }

    /**
     * Copies title, content, url and image from params into the intent extras. params must be
     * non-null, and each of these values must be a String or absent, because of the casts.
     */
    private void startShareActivity(Context context, HashMap params,
                                    final KTPluginExecutor.Callback callback) {
        Intent intent = new Intent();
        intent.putExtra(KTPluginUmengSinaWeiboActivity.KEY_ACTION, KTPluginUmengSinaWeiboActivity.KEY_ACTION_SHARE);
        Bundle b = new Bundle();
        String content = (String) params.get("content");
        b.putString("title", (String) params.get("title"));
        b.putString("content", content);

        b.putString("url", (String) params.get("url"));
        b.putString("image", (String) params.get("image"));
        intent.putExtras(b);
        intent.setClass(context, KTPluginUmengSinaWeiboActivity.class);
        sSSOCallback = callback;
        context.startActivity(intent);
    }

    /**
     * Goes straight to the activity without checkAvailability; the activity authorizes first if
     * Umeng has no stored Sina authorization.
     */
    public void requestUserInfo(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        KTLog.d("KTPluginUmengSns", "requestUserInfo");
        startUserInfoActivity(context, callback);
    }

    private void startUserInfoActivity(Context context,
                                       final KTPluginExecutor.Callback callback) {
        Intent intent = new Intent();
        intent.putExtra(KTPluginUmengSinaWeiboActivity.KEY_ACTION, KTPluginUmengSinaWeiboActivity.KEY_ACTION_GETINFO);
        intent.setClass(context, KTPluginUmengSinaWeiboActivity.class);
        sSSOCallback = callback;
        context.startActivity(intent);
    }

    /**
     * Same hand-off as the other starters, with the friends action; no availability check is run
     * here.
     */
    public void requestFriends(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        Intent intent = new Intent();
        intent.putExtra(KTPluginUmengSinaWeiboActivity.KEY_ACTION, KTPluginUmengSinaWeiboActivity.KEY_ACTION_GETFRIENDS);
        intent.setClass(context, KTPluginUmengSinaWeiboActivity.class);
        sSSOCallback = callback;
        context.startActivity(intent);
    }

    /**
     * Clears both the plugin's saved account (stored under the SNS name) and Umeng's Sina OAuth
     * data, then reports success with a null result only when a callback is given.
     */
    public void clearAuthorization(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        KTSNSUtils.clearAuthorization(context, this.getName(context));
        OauthHelper.remove(context, SHARE_MEDIA.SINA);
        if (callback != null)
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
    }

    /**
     * Reads the account that the activity saved under the same SNS name after a successful
     * authorization.
     */
    public KTSNSAccount account(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        return KTSNSUtils.loadAccount(context, this.getName(context));
    }

    public String localizedName(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        return context.getString(Resources.string.localized_name);
    }

    /**
     * With null params, returns the default icon. Otherwise the icon is returned only when target
     * is empty or equals this plugin's name and size is "medium" in any letter case. For example,
     * size "large" or another target gives null, and a null context gives null.
     */
    public Drawable localizedIcon(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        if (context != null) {
            if (params == null)
                return context.getResources().getDrawable(Resources.drawable.icon);
            String size = (String) params.get("size");
            String target = (String) params.get("target");
            //通过判断target, size获取对应的图标
            boolean userDefault = TextUtils.isEmpty(target)
                    || target.equals(this.getName(context));
            if (userDefault && "medium".equalsIgnoreCase(size)) {
                return context.getResources().getDrawable(Resources.drawable.icon);
            }
        }
        return null;
    }

    public String region(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        return context.getString(Resources.string.region);
    }

    /**
     * Returns null when context is null; otherwise the string array from the plugin's resources.
     */
    public String[] shareableTargets(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        if (null != context)
            return context.getResources().getStringArray(Resources.array.shareable_targets);
        return null;
    }

    /**
     * Static so the activity can get the same name without a plugin instance; the name is the key
     * for saving and loading accounts and the snsType set on users.
     */
    static String getSnsName(Context context) {
        return context.getString(Resources.string.sns_name);
    }

    /**
     * 返回sns名字（英文标识）
     */
    public String getName(Context context) {
        return getSnsName(context);
    }

    public String getCategory(Context context) {
        return context.getString(Resources.string.category);
    }

    public int getPriority(Context context) {
        return context.getResources().getInteger(Resources.integer.priority);
    }

    public String getVersion(Context context) {
        return context.getString(Resources.string.version);
    }

    /**
     * The map is built with the context from the first call; later calls ignore their context.
     * "region" is the fixed string China here, while region() reads a resource.
     */
    public Object property(final Context context, String prop) {
        if (this.properties == null) {
            this.properties = new HashMap<String, Object>();
            this.properties.put("region", "China");
            this.properties.put("image.type", context.getString(Resources.string.image_type));
            this.properties.put("image.path.type", context.getString(Resources.string.image_path_type));
        }
        return this.properties.get(prop);
    }

    public ArrayList<KTPluginError> integrationError(final Context context, HashMap<String, Object> params) {
        return integrationErrors;
    }


    /**
     * Convenience overload that passes null params and callback to the three-argument version.
     */
    public String localizedName(Context context) {
        return localizedName(context, null, null);
    }

    /**
     * Stops at the first failing check. A null context returns false with nothing dispatched. A
     * missing Weibo app sends error 11001. Integration problems are dispatched inside
     * collectIntegrationErrors. No network sends 11009, reusing the same unavailable texts as the
     * app check.
     */
    public boolean checkAvailability(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        if (context == null)
            return false;
        if (!DeviceConfig.isAppInstalled("com.sina.weibo", context)) {
            String description = context.getString(Resources.string.unavailable_description);
            String failureReason = context.getString(Resources.string.unavailable_reason);
            String recoverySuggestion = context.getString(Resources.string.unavailable_suggestion);
            KTPluginError ktError = new KTPluginError(11001, description, failureReason, recoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }
        // Passing the callback makes the collector dispatch the first integration error itself and
        // return early, so only that one error is reported here.
        if (!collectIntegrationErrors(context, callback).isEmpty())
            return false;
        if (!SysUtils.isNetworkAvailable(context)) {
            String description = context.getString(Resources.string.unavailable_description);
            String failureReason = context.getString(Resources.string.unavailable_reason);
            String recoverySuggestion = context.getString(Resources.string.unavailable_suggestion);
            KTPluginError ktError = new KTPluginError(11009, description, failureReason, recoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }
        return true;
    }

    /**
     * Checks meta-data, then activities, then permissions. With a callback, the first failure is
     * dispatched and returned at once. With null, all failures are collected. All three error
     * kinds share code 11002 and differ in their texts.
     */
    private ArrayList<KTPluginError> collectIntegrationErrors(final Context context, final KTPluginExecutor.Callback callback) {
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
        //check metadata error
        String missingMetaDatas = "";
        for (String name : requiredMetaData) {
            if (TextUtils.isEmpty(SysUtils.getMetaData(context, name))) {
                // Each missing name ends with a newline. For example, a missing UMENG_APPKEY adds
                // "UMENG_APPKEY\n" after the resource's failure reason.
                missingMetaDatas += name + '\n';
            }
        }
        if (!TextUtils.isEmpty(missingMetaDatas)) {
            String description = context.getString(Resources.string.missing_metadata_description);
            String failureReason = context.getString(Resources.string.missing_metadata_reason);
            String recoverySuggestion = context.getString(Resources.string.missing_metadata_suggestion);
            KTPluginError ktError = new KTPluginError(11002,
                    description, failureReason + missingMetaDatas, recoverySuggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }
        //check Activity
        String missingActivities = "";
        for (String name : requiredActivities) {
            if (!SysUtils.checkActivity(context, name)) {
                missingActivities += name + '\n';
            }
        }
        if (!TextUtils.isEmpty(missingActivities)) {
            String description = context.getString(Resources.string.missing_activity_description);
            String failureReason = context.getString(Resources.string.missing_activity_reason);
            String recoverySuggestion = context.getString(Resources.string.missing_activity_suggestion);
            KTPluginError ktError = new KTPluginError(11002,
                    description, failureReason + missingActivities, recoverySuggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }
        List<String> notSetPermissions = SysUtils.checkPerssion(context, requiredPermissions);
        // A null result from the permission check counts as no missing permissions.
        if (notSetPermissions != null && !notSetPermissions.isEmpty()) {
            String description = context.getString(Resources.string.missing_permission_description);
            String failureReason = context.getString(Resources.string.missing_permission_reason);
            String recoverySuggestion = context.getString(Resources.string.missing_permission_suggestion);
            for (String p : notSetPermissions) {
                failureReason += p + '\n';
            }
            KTPluginError ktError = new KTPluginError(11002,
                    description, failureReason, recoverySuggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }
        return errors;
    }
}
