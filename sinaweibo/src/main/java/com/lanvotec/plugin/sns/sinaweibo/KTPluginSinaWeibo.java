/*
 * Connects the host app to Sina Weibo for sign-in, sharing, user profile and mutual-friend
 * lookups. onCreate must run first: it loads the resource ids, reads the app key, secret and
 * redirect URL from manifest meta-data, and records any setup errors. Sign-in goes through
 * KTSinaWeiboActivity when the Weibo app is installed; otherwise it uses web OAuth, posting the
 * returned code for a token that is saved as a KTSNSAccount. Profile and friend requests rebuild
 * the token from that saved account. Sharing is handed to the same activity, with static callback
 * fields carrying the caller's callback across.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.sinaweibo.res.ResourceIds;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.FriendshipsAPI;
import com.sina.weibo.sdk.openapi.legacy.UsersAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class KTPluginSinaWeibo extends KTPluginSnsBase {

    /**
     * Key/value table filled lazily on the first property call and kept for the plugin's lifetime.
     */
    private HashMap<String, Object> properties;

    /**
     * Rebuilt on every startAuthorization call; only the web branch calls authorize on it.
     */
    private WeiboAuth weiboAuth;

    /**
     * Set only after a successful code exchange; the profile and friend paths read the token from
     * the saved account through loadAccessToken instead.
     */
    private Oauth2AccessToken accessToken;

    /**
     * One-based page index sent with the next bilateral request; set back to 1 when requestFriends
     * starts and again when the last page arrives.
     */
    private int friendsPage = 1;

    /**
     * Collects pages across the chained friend requests; a new list is made per requestFriends
     * call, and this same list object is handed to the callback on success.
     */
    private ArrayList<KTSNSUser> friends;


    /**
     * Filled by loadMetaData from manifest meta-data; an empty value here is reported by
     * validateConfig as a setup error.
     */
    private String appKey = null;
    private String appSecret = null;
    private String redirectUrl = null;
    /**
     * Built once in onCreate with a null callback, so every failing setup check is collected
     * rather than only the first.
     */
    private ArrayList<KTPluginError> integrationErrors;

    /**
     * Each is assigned just before KTSinaWeiboActivity is started so the activity can reach the
     * caller; being static, only one pending callback of each kind is held at a time.
     */
    public static KTPluginExecutor.Callback sSSOCallback = null;
    public static KTPluginExecutor.Callback sShareCallback = null;
    /**
     * Sent as the "type" intent extra so KTSinaWeiboActivity can tell a sign-in launch (1) from a
     * share launch (2).
     */
    public static int KEY_SINASSO = 1;
    public static int KEY_SINASHARE = 2;

    /**
     * Order matters: ResourceIds.init must precede any string lookup, and loadMetaData must fill
     * the fields before validateConfig checks them.
     */
    public void onCreate(Context context) {
        ResourceIds.init(context);
        loadMetaData(context);
        integrationErrors = validateConfig(context, null);
    }

    @Override
    public Object property(Context context, String key) {
        // The image entries come from string resources, so the first call needs a usable context;
        // later calls reuse the cached map and ignore the context. An unknown key gives null.
        if (properties == null) {
            properties = new HashMap<String, Object>();
            properties.put("region", "China");
            properties.put("image.type", context.getString(ResourceIds.string.image_type));
            properties.put("image.path.type", context.getString(ResourceIds.string.image_path_type));
        }
        return properties.get(key);

    }

    /**
     * Static and needs only a context; getName and the saved-account lookups use this name as the
     * storage key.
     */
    static String getAppName(Context context) {
        return context.getString(ResourceIds.string.plugin_name);
    }

    @Override
    public String getName(Context context) {
        return getAppName(context);
    }

    @Override
    public String getCategory(Context context) {
        return context.getString(ResourceIds.string.category);
    }

    @Override
    public int getPriority(Context context) {
        // Read from an integer resource rather than a constant, so it can be changed without code
        // edits.
        return context.getResources().getInteger(ResourceIds.integer.priority);
    }

    @Override
    public String getVersion(Context context) {
        return context.getString(ResourceIds.string.version);
    }

    @Override
    public boolean authorize(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        KTLog.d("KTPluginSinaWeibo", "SinaWeibo.authorize");
        // checkAvailability has already dispatched the failure to the callback, so this only
        // reports false.
        if (!checkAvailability(context, params, callback)) {
            return false;
        }
        // True means the flow was started; the outcome reaches the callback asynchronously as a
        // KTSNSAccount or an error.
        startAuthorization(context, callback);
        return true;
    }

    private void loadMetaData(Context context) {
        // Only fields that are still empty are read, so a value already present is kept on
        // repeated calls.
        if (TextUtils.isEmpty(appKey)) {
            appKey = SysUtils.getMetaData(context, "SINAWEIBO_APPKEY");
        }
        if (TextUtils.isEmpty(appSecret)) {
            appSecret = SysUtils.getMetaData(context, "SINAWEIBO_APPSECRET");
        }
        if (TextUtils.isEmpty(redirectUrl)) {
            redirectUrl = SysUtils.getMetaData(context, "SINAWEIBO_REDIRECTURL");
        }
    }

    @Override
    public boolean postStatus(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, params, callback)) {
            return false;
        }
        // Sharing requires the installed Weibo app, unlike sign-in which can fall back to the web
        // page; without it the caller gets error 11001 with the client-missing texts.
        if (!isWeiboAppInstalled(context)) {
            String description = context.getString(ResourceIds.string.client_missing_description);
            String failureReason = context.getString(ResourceIds.string.client_missing_reason);
            String recoverySuggestion = context.getString(ResourceIds.string.client_missing_suggestion);
            KTPluginError ktError = new KTPluginError(11001, description, failureReason, recoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }
        // From here the boolean and any failure dispatch come from shareStatus.
        return shareStatus(context, params, callback);
    }

    @Override
    public void requestUserInfo(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, params, callback)) {
            return;
        }
        // A valid saved token goes straight to the profile request. Otherwise the caller's
        // callback is passed to sign-in as is, so on that path it receives the KTSNSAccount from
        // sign-in rather than a profile.
        if (hasValidToken(context)) {
            fetchUserInfo(context, callback);
        } else {
            KTLog.d("KTPluginSinaWeibo", "access token is empty");
            startAuthorization(context, callback);
        }
    }

    @Override
    public void requestFriends(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, params, callback)) {
            return;
        }
        // Both are reset before any request so pages from an earlier call are not mixed into this
        // result.
        friends = new ArrayList<KTSNSUser>();
        friendsPage = 1;
        if (hasValidToken(context)) {
            fetchFriends(context, callback);
        } else {
            KTLog.d("KTPluginSinaWeibo", "access token is empty");
            // The wrapper chains the friend fetch after a successful sign-in; any sign-in failure
            // is reported to the caller as a generic 11006 error instead of the original one.
            startAuthorization(context, new KTPluginExecutor.Callback() {

                @Override
                public void onExecutionSuccess(Object result) {
                    fetchFriends(context, callback);
                }

                @Override
                public void onExecutionFailure(KTPluginError error) {
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "get friends fail", "", "", context));
                }
            });
        }
    }

    /**
     * Comma-joined permission list, cached after the first getScopes call.
     */
    private String scopes;

    /**
     * Joins the permissions string array with commas, e.g. {"x", "y"} becomes "x,y"; the resource
     * is read only once.
     */
    private String getScopes(Context context) {
        if (scopes == null) {
            String[] permissions = context.getResources().getStringArray(ResourceIds.array.permissions);
            scopes = TextUtils.join(",", permissions);
        }
        return scopes;
    }

    private void startAuthorization(final Context context, final KTPluginExecutor.Callback callback) {
        // Created on both branches, though only the web branch below uses it.
        weiboAuth = new WeiboAuth(context, appKey, redirectUrl, getScopes(context));
        if (isWeiboAppInstalled(context)) {
            // The activity receives the key, redirect URL and scopes as extras, plus type
            // KEY_SINASSO to mark a sign-in.
            Intent i = new Intent();
            i.putExtra("appKey", appKey);
            i.putExtra("url", redirectUrl);
            i.putExtra("scope", getScopes(context));
            i.putExtra("type", KTPluginSinaWeibo.KEY_SINASSO);
            i.setClass(context, KTSinaWeiboActivity.class);
            // The callback must be stored before startActivity so it is already in place when the
            // activity reports back.
            sSSOCallback = callback;
            context.startActivity(i);
        } else {
            // No Weibo app installed: authorize through the web page and exchange the code
            weiboAuth.authorize(new WeiboAuthListener() {

                @Override
                public void onCancel() {
                    // Cancelling the web page is reported as error 11005 with empty texts.
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", context));
                }

                @Override
                public void onComplete(Bundle values) {
                    // A missing result bundle is treated as a failed sign-in (11006 with the
                    // authorize_failed text).
                    if (null == values) {
                        String str = context.getString(ResourceIds.string.authorize_failed);
                        KTLog.e("KTPluginSinaWeibo", str);
                        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "", str, "", context));
                        return;
                    }
                    final String code = values.getString("code");
                    // Without an authorization code there is nothing to exchange, so the flow ends
                    // here with a failure.
                    if (TextUtils.isEmpty(code)) {
                        KTPluginExecutor.dispatchExecutionFailure(callback, KTPluginError.pluginNotFoundError("the code is null"));
                        return;
                    }
                    // Success is not dispatched yet; the code must first be exchanged for a token
                    // over the network.
                    requestAccessToken(context, callback, code);
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "", e.getMessage(), "", context));
                }
            }, 0);

        }
    }

    /**
     * 判断 微博 的 App 是否安装
     */
    private boolean isWeiboAppInstalled(Context context) {
        // A fresh share API is created per check; a null instance counts as "not installed".
        IWeiboShareAPI shareAPI = WeiboShareSDK.createWeiboAPI(context, appKey);
        return shareAPI != null && shareAPI.isWeiboAppInstalled();
    }

    private void requestAccessToken(final Context context, final KTPluginExecutor.Callback callback, String code) {

        // These are the OAuth 2.0 authorization-code grant fields; the redirect URI must match the
        // one used to obtain the code.
        WeiboParameters params = new WeiboParameters();
        params.add("client_id", appKey);
        params.add("client_secret", appSecret);
        params.add("grant_type", "authorization_code");
        params.add("code", code);
        params.add("redirect_uri", redirectUrl);

        String url = "https://open.weibo.cn/oauth2/access_token";
        // The POST runs asynchronously; exactly one of the listener methods below reports its
        // outcome.
        AsyncWeiboRunner.request(url, params, "POST", new RequestListener() {
            @Override
            public void onComplete(String response) {
                KTLog.d("KTPluginSinaWeibo", "Access token response received");
                // A null or invalid parsed token is turned into an 11006 failure.
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(response);
                if (token != null && token.isSessionValid()) {
                    KTLog.d("KTPluginSinaWeibo", "Success!");
                    // The token is stored in the field and saved through createAccount before
                    // success is dispatched, so a later hasValidToken sees it.
                    accessToken = token;
                    KTSNSAccount snsAccount = createAccount(context, accessToken);
                    KTPluginExecutor.dispatchExecutionSuccess(callback, snsAccount);
                } else {
                    KTLog.e("KTPluginSinaWeibo", "Failed to receive access token");
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "Failed to receive access token", "", "", context));
                }
            }

            @Override
            public void onIOException(IOException e) {
                KTLog.e("KTPluginSinaWeibo", "onIOException： " + e.getMessage());
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "onIOException： " + e.getMessage(), "", "", context));
            }

            @Override
            public void onError(WeiboException e) {
                KTLog.e("KTPluginSinaWeibo", "WeiboException： " + e.getMessage());
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "WeiboException： " + e.getMessage(), "", "", context));
            }

            @Override
            public void onComplete4binary(ByteArrayOutputStream responseOS) {
                KTLog.e("KTPluginSinaWeibo", "onComplete4binary...");

            }
        });
    }

    /**
     * Reads the saved account rather than the field, so a token saved on an earlier run also
     * counts; validity is whatever Oauth2AccessToken.isSessionValid reports.
     */
    private boolean hasValidToken(Context context) {
        //从系统中读进来
        Oauth2AccessToken accessToken = loadAccessToken(context);
        return accessToken != null && accessToken.isSessionValid();
    }

    /**
     * Copies the token into an account keyed by the plugin name; the expiry time is stored as a
     * decimal string that loadAccessToken parses back with Long.parseLong.
     */
    private KTSNSAccount createAccount(Context context, Oauth2AccessToken accessToken) {
        KTSNSAccount snsAccount = new KTSNSAccount();
        snsAccount.setUserId(accessToken.getUid());
        snsAccount.setAccessToken(accessToken.getToken());
        snsAccount.setSnsId(getName(context));
        snsAccount.setRefreshToken(accessToken.getRefreshToken());
        snsAccount.setTokenExitTime(String.valueOf(accessToken.getExpiresTime()));

        //写入到系统
        KTSNSUtils.saveAccount(context, snsAccount, getName(context));
        return snsAccount;
    }

    /**
     * Returns null when nothing is saved; otherwise rebuilds a token from the saved uid, token and
     * expiry. A non-numeric saved expiry makes Long.parseLong throw.
     */
    private Oauth2AccessToken loadAccessToken(Context context) {
        Oauth2AccessToken accessToken = null;
        KTSNSAccount snsAccount = KTSNSUtils.loadAccount(context, getName(context));
        if (snsAccount != null) {
            accessToken = new Oauth2AccessToken();
            accessToken.setUid(snsAccount.getUserId());
            accessToken.setToken(snsAccount.getAccessToken());
            accessToken.setExpiresTime(Long.parseLong(snsAccount.getTokenExitTime()));
        }
        return accessToken;
    }

    /**
     * Content is the only required field: null params or empty content fail with 11004 and return
     * false, while title, image and url are optional.
     */
    private boolean shareStatus(final Context context, HashMap params, KTPluginExecutor.Callback callback) {

        if (null != params) {
            String title = (String) params.get("title");
            String content = (String) params.get("content");
            Object imageObj = params.get("image");
            final String targetUrl = (String) params.get("url");
            String image = null;

            KTLog.v("KTPluginSinaWeibo", "title:" + title + " content: " + content + " imageObj: " + imageObj);
            // Only a String image is forwarded; an image of any other type is dropped and the
            // share goes ahead without it.
            if (null != imageObj && imageObj instanceof String) {
                image = (String) imageObj;
            }
            if (!TextUtils.isEmpty(content)) {
                Intent i = new Intent();
                i.putExtra("title", title);
                i.putExtra("appKey", appKey);
                i.putExtra("content", content);
                if (null != image) {
                    i.putExtra("image", image);
                }
                // Type KEY_SINASHARE marks this launch as a share rather than a sign-in.
                i.putExtra("type", KTPluginSinaWeibo.KEY_SINASHARE);
                i.putExtra("targe_url", targetUrl);
                i.setClass(context, KTSinaWeiboActivity.class);
                // Stored before startActivity so the activity can report the share result; the
                // true return means only that the activity was launched.
                sShareCallback = callback;
                context.startActivity(i);
                return true;
            } else {
                String str = context.getString(ResourceIds.string.share_params_error);
                KTLog.e("KTPluginSinaWeibo", str + " miss content");
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11004, str, "", "", context));
                return false;
            }
        } else {
            String str = context.getString(ResourceIds.string.share_params_error);
            KTLog.e("KTPluginSinaWeibo", str);
            KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11004, str, "", "", context));
            return false;
        }
    }

    /**
     * Assumes a saved account exists, as callers check hasValidToken first; the uid string must
     * parse as a long or Long.parseLong throws.
     */
    private void fetchUserInfo(final Context context, final KTPluginExecutor.Callback callback) {
        Oauth2AccessToken accessToken = loadAccessToken(context);
        UsersAPI usersAPI = new UsersAPI(accessToken);
        long uid = Long.parseLong(accessToken.getUid());
        usersAPI.show(uid, new RequestListener() {
            @Override
            public void onIOException(IOException e) {
                String str = "IOException: " + e.getMessage();
                Log.e("KTPluginSinaWeibo", str);
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, str, "", "", context));
            }

            @Override
            public void onError(WeiboException e) {
                String str = "WeiboException: " + e.getMessage();
                Log.e("KTPluginSinaWeibo", str);
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, str, e.getMessage(), "", context));
            }

            @Override
            public void onComplete(String response) {
                // parseUser gives null for an empty or malformed body, and that null is still
                // dispatched as a success.
                KTSNSUser user = parseUser(response);
                KTPluginExecutor.dispatchExecutionSuccess(callback, user);

            }

            @Override
            public void onComplete4binary(ByteArrayOutputStream responseOS) {

            }
        });
    }

    private void fetchFriends(final Context context, final KTPluginExecutor.Callback callback) {

        Oauth2AccessToken accessToken = loadAccessToken(context);
        FriendshipsAPI friendshipsAPI = new FriendshipsAPI(accessToken);
        long uid = Long.parseLong(accessToken.getUid());
        // Page size of 50; onComplete compares against the same 50 to decide whether another page
        // may exist.
        int count = 50;
        friendshipsAPI.bilateral(uid, count, friendsPage, new RequestListener() {

            @Override
            public void onIOException(IOException e) {
                String str = "IOException: " + e.getMessage();
                KTLog.e("KTPluginSinaWeibo", str);
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, str, e.getMessage(), "", context));
            }

            @Override
            public void onError(WeiboException e) {
                String str = "WeiboException: " + e.getMessage();
                KTLog.e("KTPluginSinaWeibo", str);
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, str, e.getMessage(), "", context));
            }


            @Override
            public void onComplete4binary(ByteArrayOutputStream responseOS) {
            }

            @Override
            public void onComplete(String response) {
                KTLog.d("KTPluginSinaWeibo", "Request Friends.onComplete, Response = " + response);
                // Each page is parsed on its own and appended to the shared list before the page
                // size is checked.
                ArrayList<KTSNSUser> pageFriends = parseUsers(response);
                if (pageFriends != null) {
                    friends.addAll(pageFriends);
                    // a full page means there may be more friends to fetch
                    if (pageFriends.size() < 50) {
                        friendsPage = 1;
                        KTPluginExecutor.dispatchExecutionSuccess(callback, friends);
                    } else {
                        friendsPage++;
                        // Re-enters fetchFriends with the incremented page; each round reloads the
                        // saved token.
                        fetchFriends(context, callback);
                    }
                } else {
                    // A null parse (empty body, no "users" array or bad JSON) fails the whole
                    // request; pages already appended stay in the list.
                    String str = context.getString(ResourceIds.string.friends_failed);
                    KTLog.e("KTPluginSinaWeibo", str);
                    KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, str, "", "", context));
                }
            }
        });
    }

    @Override
    public void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Removes the saved account under this plugin's name; the callback is optional.
        KTSNSUtils.clearAuthorization(context, getName(context));
        if (callback != null) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }
    }

    @Override
    public KTSNSAccount account(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Returns the saved account, or whatever loadAccount gives when none is saved; params and
        // callback are not used.
        return KTSNSUtils.loadAccount(context, getName(context));
    }

    @Override
    public String localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return context.getString(ResourceIds.string.localized_name);
    }

    @Override
    public String localizedName(Context context) {
        // Same text as the three-argument form, which ignores its extra arguments.
        return localizedName(context, null, null);
    }

    @Override
    public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return context.getString(ResourceIds.string.region);
    }

    @Override
    public Drawable localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // A null context gives null. Null params give the default icon; otherwise the icon is
        // returned only for size "medium" with an empty target or this plugin's own name.
        if (context != null) {
            if (params == null) {
                return context.getResources().getDrawable(ResourceIds.drawable.icon);
            }
            String size = (String) params.get("size");
            String target = (String) params.get("target");
            // E.g. size "medium" with no target returns the icon, while size "small" or another
            // plugin's name as target returns null.
            boolean userDefault = TextUtils.isEmpty(target) || target.equals(getName(context));
            if (userDefault && "medium".equals(size)) {
                return context.getResources().getDrawable(ResourceIds.drawable.icon);
            }
        }
        return null;
    }

    @Override
    public String[] shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if (context != null) {
            // Returned straight from the string-array resource, or null without a context.
            return context.getResources().getStringArray(ResourceIds.array.shareable_targets);
        }
        return null;
    }

    @Override
    public boolean checkAvailability(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // The checks run in order: config, then network. Only the first failure is dispatched. The
        // installed app is checked in postStatus only, since sign-in falls back to the web page.
        if (!validateConfig(context, callback).isEmpty()) {
            return false;
        }
        // No network fails with 11009 and the network-unavailable texts.
        if (!SysUtils.isNetworkAvailable(context)) {
            String description = context.getString(ResourceIds.string.network_unavailable_description);
            String failureReason = context.getString(ResourceIds.string.network_unavailable_reason);
            String recoverySuggestion = context.getString(ResourceIds.string.network_unavailable_suggestion);
            KTPluginError ktError = new KTPluginError(11009, description, failureReason, recoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }

        return true;
    }

    /**
     * Checks key, secret, redirect URL, then the activity declaration. With a callback it
     * dispatches and returns at the first failure; with null it keeps going and collects every
     * failure, which is how onCreate uses it.
     */
    private ArrayList<KTPluginError> validateConfig(Context context, KTPluginExecutor.Callback callback) {
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
        if (TextUtils.isEmpty(appKey)) {
            String description = context.getString(ResourceIds.string.appkey_missing_description);
            String failureReason = context.getString(ResourceIds.string.appkey_missing_reason);
            String recoverySuggestion = context.getString(ResourceIds.string.appkey_suggestion);
            KTPluginError ktError = new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }
        if (TextUtils.isEmpty(appSecret)) {
            String description = context.getString(ResourceIds.string.appsecret_missing_description);
            String failureReason = context.getString(ResourceIds.string.appsecret_missing_reason);
            String recoverySuggestion = context.getString(ResourceIds.string.appsecret_suggestion);
            KTPluginError ktError = new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        if (TextUtils.isEmpty(redirectUrl)) {
            String description = context.getString(ResourceIds.string.redirect_missing_description);
            String failureReason = context.getString(ResourceIds.string.redirect_missing_reason);
            String recoverySuggestion = context.getString(ResourceIds.string.redirect_suggestion);
            KTPluginError ktError = new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        // Both sign-in via the app and sharing launch this activity, so the host manifest must
        // declare it under its fully qualified name.
        String activityName = "com.lanvotec.plugin.sns.sinaweibo.KTSinaWeiboActivity";

        if (!hasActivity(context, activityName)) {
            String description = context.getString(ResourceIds.string.activity_missing_description);
            String failureReason = context.getString(ResourceIds.string.activity_missing_reason);
            String recoverySuggestion = context.getString(ResourceIds.string.activity_suggestion);
            KTPluginError ktError = new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
            errors.add(ktError);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        return errors;
    }

    private boolean hasActivity(Context context, String checkedActivityName) {

        // Looks only at activities declared in the host app's own package.
        String packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activity : info.activities) {
                // Matches the full class name exactly, so a manifest entry under a different name
                // is reported missing.
                if (checkedActivityName != null && activity.name.equals(checkedActivityName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("KTPluginSinaWeibo", "checkActivity NameNotFoundException: " + packageName);
            e.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
        // A copy of the list built in onCreate, so repeated calls do not pile up the test-key errors.
        ArrayList<KTPluginError> integrationErrors = new ArrayList<KTPluginError>(this.integrationErrors);
        if (params != null) {
            // testKeys is read as a String[] of (key, secret, redirect) triples, and testKeysStart
            // as an Integer index to the key. E.g. start 3 compares with entries 3, 4 and 5. Other
            // types throw ClassCastException, and fewer than start+3 entries throw an index error.
            String[] testKeys = (String[]) params.get("testKeys");
            if (testKeys != null) {
                Object testKeysStart = params.get("testKeysStart");
                if (testKeysStart != null) {
                    int idx = (Integer) testKeysStart;
                    String testAppkey = testKeys[idx];
                    String testAppSecret = testKeys[idx + 1];
                    String testRedirectURL = testKeys[idx + 2];

                    // A configured value equal to its test value adds an error to that copy.
                    if (appKey != null && appKey.equals(testAppkey)) {
                        String description = context.getString(ResourceIds.string.appkey_test_description);
                        String failureReason = context.getString(ResourceIds.string.appkey_test_reason);
                        String recoverySuggestion = context.getString(ResourceIds.string.appkey_suggestion);
                        KTPluginError ktError = new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
                        integrationErrors.add(ktError);
                    }
                    if (appSecret != null && appSecret.equals(testAppSecret)) {
                        String description = context.getString(ResourceIds.string.appsecret_test_description);
                        String failureReason = context.getString(ResourceIds.string.appsecret_test_reason);
                        String recoverySuggestion = context.getString(ResourceIds.string.appsecret_suggestion);
                        KTPluginError ktError = new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
                        integrationErrors.add(ktError);
                    }
                    if (redirectUrl != null && redirectUrl.equals(testRedirectURL)) {
                        String description = context.getString(ResourceIds.string.redirect_test_description);
                        String failureReason = context.getString(ResourceIds.string.redirect_test_reason);
                        String recoverySuggestion = context.getString(ResourceIds.string.redirect_suggestion);
                        KTPluginError ktError = new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
                        integrationErrors.add(ktError);
                    }
                }
            }
        }
        return integrationErrors;
    }

    /**
     * Returns null for an empty or malformed body rather than throwing.
     */
    private static final KTSNSUser parseUser(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            return toUser(new JSONObject(jsonString));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * optString yields "" for missing fields, so a user is always built from any non-null object;
     * snsType is fixed to "sina_weibo".
     */
    private static final KTSNSUser toUser(JSONObject json) {
        if (json != null) {
            KTSNSUser user = new KTSNSUser();
            String avatar = json.optString("profile_image_url");
            user.setAvatarUrl(avatar);
            String largeAvatar = json.optString("avatar_large");
            // E.g. with profile_image_url "a" and no avatar_large, both avatar URLs become "a".
            user.setLargeAvatarUrl(TextUtils.isEmpty(largeAvatar) ? avatar : largeAvatar);
            user.setCity(json.optString("location"));
            user.setIntroduction(json.optString("description"));
            user.setNickname(json.optString("name"));
            user.setScreenName(json.optString("screen_name"));
            user.setGender(parseGender(json.optString("gender")));
            user.setUserId(json.optString("id"));
            user.setSnsType("sina_weibo");
            return user;
        } else {
            return null;
        }
    }

    /**
     * Expects a JSON object holding a "users" array; each element goes through toUser. Any parse
     * error is logged and gives null, which fetchFriends reports as a failure.
     */
    private static final ArrayList<KTSNSUser> parseUsers(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray array = new JSONObject(json).optJSONArray("users");
            if (array == null) {
                return null;
            } else {
                ArrayList<KTSNSUser> users = new ArrayList<KTSNSUser>();
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    KTSNSUser user = toUser(array.optJSONObject(i));
                    users.add(user);
                }
                return users;
            }
        } catch (Exception e) {
            KTLog.e("KTPluginSinaWeibo", "", e);
            return null;
        }
    }

    // 1 = male, 2 = female, 0 = unknown
    private static final int parseGender(String sex) {
        // Compares exactly, so "M", null or any other text maps to 0.
        if ("m".equals(sex)) {
            return 1;
        } else if ("f".equals(sex)) {
            return 2;
        } else {
            return 0;
        }
    }

}
