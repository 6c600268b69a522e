/*
 * Wraps the Umeng social SDK's WeChat support as an SNS plugin that authorizes a WeChat user,
 * fetches their profile, shares text, a link and an image to a chat or to the friend circle, and
 * reports plugin metadata. onCreate must run first: it loads the WeChat app id and secret from
 * manifest meta-data, obtains the shared UMSocialService and records integration errors, and the
 * other methods read those fields. authorize and postStatus first pass through checkAvailability,
 * which checks the network, the manifest settings and whether the WeChat client is installed.
 * Asynchronous results reach the caller through KTPluginExecutor success or failure dispatch on
 * the given Callback. A successful authorization is stored through KTSNSUtils under the platform
 * name.
 */
package com.lanvotec.plugin.sns.weixin;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginExecutor.Callback;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.weixin.res.R;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KTPluginUmengWX extends KTPluginSnsBase {
    /**
     * Key passed to UMServiceFactory in onCreate to obtain the social service that the authorize,
     * user info and share calls share.
     */
    public static final String DESCRIPTOR = "com.umeng.share";

    /**
     * Manifest meta-data keys that checkSettings requires to be non-empty; any missing ones are
     * listed, one per line, in an 11002 error.
     */
    private static final String[] requiredMetaDataKeys = new String[] {
            "WEIXIN_APPID", "UMENG_APPKEY",
    };

    /**
     * Permissions passed to SysUtils.checkPerssion by checkSettings; any it reports as unset are
     * appended to the failure reason of an 11002 error.
     */
    private static final String[] requiredPermissions = new String[] {
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
    };

    // activities that must be declared in AndroidManifest.xml
    private static final String[] requiredActivities = new String[] {
            ".wxapi.WXEntryActivity",
    };

    /**
     * WeChat app id from manifest meta-data, read in onCreate and used by every UMWXHandler this
     * class builds, so it is null until onCreate runs.
     */
    private String wxAppId;
    /**
     * Secret read from meta-data in onCreate; only the authorization handler receives it, while
     * the share and availability handlers are built from the app id alone.
     */
    private String wxAppSecret;
    /**
     * Filled lazily by property() on its first call.
     */
    private HashMap<String, Object> properties;

    /**
     * Null until onCreate runs; integrationError returns it unchanged, whatever config is passed.
     */
    private ArrayList<KTPluginError> integrationErrors;

    private UMSocialService socialService;

    public void onCreate(Context context) {
        R.init(context);
        wxAppId = SysUtils.getMetaData(context, "WEIXIN_APPID");
        wxAppSecret = SysUtils.getMetaData(context, "WEIXIN_APP_SECRET");
        socialService = UMServiceFactory.getUMSocialService(DESCRIPTOR, RequestType.SOCIAL);
        // Passing no callback makes checkSettings run all three checks and dispatch nothing, so
        // the list keeps every integration problem found at startup.
        integrationErrors = checkSettings(context, null);
    }

    public static Callback sSSOCallback = null;

    /**
     * Returns false when checkAvailability fails, which has already reported the cause where it
     * could; true only means the OAuth flow started, and the outcome arrives later on callback.
     */
    public boolean authorize(final Context context, HashMap args, final Callback callback) {
        if (!checkAvailability(context, null, callback)) {
            return false;
        }
        // authorize 
        OauthHelper.isAuthenticated(context, SHARE_MEDIA.WEIXIN_CIRCLE);
        startAuthorize(context, callback);
        return true;
    }

    /**
     * Registers a WeChat handler carrying both the app id and the secret with the social SDK, then
     * runs the SDK's OAuth verification for WEIXIN. Each terminal outcome of the listener
     * dispatches once on callback: 11006 on an error or a missing uid, 11005 on cancel, and the
     * saved account on success.
     */
    private void startAuthorize(final Context context, final Callback callback) {
        KTLog.d("KTPluginUmengWX", "doAuthorize...");
        KTLog.d("KTPluginUmengWX", "weixin authorize....");
        // set to weixin platform
        /**
         * 设置微信appId
         */
        UMWXHandler wxHandler = new UMWXHandler(context, wxAppId, wxAppSecret);
        // Added before doOauthVerify is called, so the handler is registered when verification
        // starts.
        wxHandler.addToSocialSDK();

        socialService.doOauthVerify(context, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                KTLog.e("KTPluginUmengWX", "authorize fail. plaform is " + platform.name(), e);
                KTPluginExecutor.dispatchExecutionFailure(
                        callback, new KTPluginError(11006,
                                "authorize fail. plaform is " + platform.name(), "", "", context));
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // A missing bundle or an empty uid counts as failure even though the SDK reported
                // completion; it gets the same 11006 code as onError, and the detail text tells
                // the two apart.
                if (value == null || TextUtils.isEmpty(value.getString("uid"))) {
                    KTLog.e("KTPluginUmengWX", "authorize fail. data null or uid null. plaform is " + platform.name());
                    KTPluginExecutor.dispatchExecutionFailure(callback,
                            new KTPluginError(11006,
                                    "authorize fail. plaform is " + platform.name(), "data null or uid null", "", context));

                    return;
                }

                // 成功授权回调，接受返回的userId，access token，以及过期时间等信息
                String userId = value.getString("uid");
                String accessToken = value.getString("access_token");
                // expires_in is read as a String and may be null; String.valueOf turns a null into
                // the text "null" before it is stored.
                String expiresIn = value.getString("expires_in");
                KTSNSAccount account = new KTSNSAccount();
                account.setUserId(userId);
                account.setAccessToken(accessToken);
                String platformName = platformName(context);
                account.setSnsId(platformName);
                account.setTokenExitTime(String.valueOf(expiresIn));
                // The account is saved under the platform name before success is dispatched, so
                // account() and clearAuthorization, which use the same name, see it from then on.
                KTSNSUtils.saveAccount(context, account, platformName);
                KTPluginExecutor.dispatchExecutionSuccess(callback, account);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                // Cancellation is reported under its own code, 11005, with empty texts.
                KTPluginExecutor.dispatchExecutionFailure(
                        callback, new KTPluginError(11005,
                                "", "", "", context));
            }
        });
    }

    /**
     * Unlike authorize and postStatus, no availability check runs here; the request goes straight
     * to the SDK.
     */
    public void requestUserInfo(final Context context, HashMap args, final Callback callback)
    {
        KTLog.d("KTPluginUmengWX", "requestUserInfo");
        fetchUserInfo(context, callback);
    }

    private void fetchUserInfo(final Context context, final Callback callback) {

        // Only status 200 with a non-null map yields a user; any other status is sent as a 10001
        // error whose description carries it, e.g. "code: 500".
        socialService.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, new UMDataListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                if (status == 200 && info != null) {
                    KTPluginExecutor.dispatchExecutionSuccess(callback, buildUser(info, context));
                } else {
                    KTLog.e("KTPluginUmengWX", "get UserInfo fail. error code: " + status);
                    KTPluginExecutor.dispatchExecutionFailure(callback,
                            new KTPluginError(10001,
                                    "code: " + status,
                                    "",
                                    "",
                                    context));
                }
            }
        });
    }

    /**
     * Maps the WeChat profile map into a KTSNSUser. Each field is set only when its value has the
     * expected type; otherwise it is logged and left unset, so a partial map still yields a user.
     * City is always set to an empty string.
     */
    private KTSNSUser buildUser(Map<String, Object> info, Context context) {
        KTSNSUser user = new KTSNSUser();
        user.setSnsType(KTPluginUmengWX.platformName(context));
        Object avatarObj = info.get("headimgurl");
        if (null != avatarObj && avatarObj instanceof String) {
            user.setAvatarUrl((String) avatarObj);
        } else {
            KTLog.e("KTPluginUmengWX", "Request User Info error: params 'profile_image_url' null | not a String");
        }
        Object nameObj = info.get("nickname");
        if (null != nameObj && nameObj instanceof String) {
            user.setNickname((String) nameObj);
            user.setScreenName((String) nameObj);
        } else {
            KTLog.e("KTPluginUmengWX", "Request User Info error: params 'screen_name' null | not a String");
        }
        user.setCity("");
        // Any non-null type is accepted through toString, so a numeric id such as 12345L becomes
        // "12345".
        Object useridObj = info.get("uid");
        if (null != useridObj) {
            user.setUserId(useridObj.toString());
        } else {
            KTLog.e("KTPluginUmengWX", "Request User Info error: params 'uid' null | not a Long");
        }
        Object genderObj = info.get("sex");
        if (null != genderObj && genderObj instanceof Integer) {
            // Codes above 2 collapse to 0, while 2 and below pass through unchanged; e.g. 1 stays
            // 1 and 7 becomes 0. Only a boxed Integer is accepted, so a Long or String value is
            // skipped.
            int gender = (int) genderObj > 2 ? 0 : (int) genderObj;
            user.setGender(gender);
        } else {
            KTLog.e("KTPluginUmengWX", "Request User Info error: params 'sex' null | not a Integer");
        }
        return user;
    }

    /**
     * Uses the same gate as authorize; true means sharing was started, and the result comes later
     * on callback unless shareContent stops early over the image.
     */
    @Override
    public boolean postStatus(final Context context,
            HashMap params,
            final Callback callback) {
        if (!checkAvailability(context, null, callback)) {
            return false;
        }

        KTLog.d("KTPluginUmengWX", "KTPluginShareSdk.postStatus");
        shareContent(context, params, callback);

        return true;
    }

    /**
     * Compares the "target" param with the localized chat target string: an exact match shares to
     * a chat session, and any other value, including an absent one, shares to the friend circle.
     * Each branch sets up a handler and content with title, text, link and an optional image, then
     * one directShare call sends it. target, title, content and url must be Strings or absent,
     * because other types make the casts throw ClassCastException.
     */
    private void shareContent(final Context context, HashMap params, final Callback callback) {
        Resources res = context.getResources();
        String strWX = res.getString(R.string.kt_sns_target_wx);
        String strGroupWX = res.getString(R.string.kt_sns_target_wx_pyq);

        final String target = (String)params.get("target");

        String title = (String) params.get("title");
        final String content = (String) params.get("content");
        final String url = (String) params.get("url");
        final Object image = params.get("image");
        KTLog.d("KTPluginUmengWX", "mWXAppId: " + wxAppId + " title: " + title + " content: " + content + " url: " + url + " image: " + image);

        SHARE_MEDIA share_media;
        if (strWX.equals(target)) {
            // set to weixin platform

            KTLog.d("KTPluginUmengWX", "weixin share");
            UMWXHandler wxHandler = new UMWXHandler(context, wxAppId);
            wxHandler.addToSocialSDK();
            wxHandler.setTitle(title);
            // The chat handler is set as the SSO handler on the shared service config, so each
            // share configures the service for the branch it takes.
            socialService.getConfig().setSsoHandler(wxHandler);
            WeiXinShareContent wxShareContent = new WeiXinShareContent();
            // 设置分享文字
            wxShareContent.setTitle(title);
            // 设置分享内容
            wxShareContent.setShareContent(content);
            wxShareContent.setTargetUrl(url);

            // A present image that cannot be turned into bytes ends the share here, and
            // directShare is never reached; loadImageBytes has already sent error 11003 in that
            // case, since a callback was given.
            if (image != null) {
                byte[] imgData = loadImageBytes(context, image, callback);
                if (imgData != null) {
                    wxShareContent.setShareMedia(new UMImage(context, imgData));
                } else {
                    return;
                }
            }

            socialService.setShareMedia(wxShareContent);
            share_media = SHARE_MEDIA.WEIXIN;
        } else {
            // set to weixin friend circle platform
            KTLog.d("KTPluginUmengWX", "weixin group share...");
            UMWXHandler wxCircleHandler = new UMWXHandler(context, wxAppId);
            // setToCircle marks this handler for the friend circle instead of a chat; the rest
            // mirrors the chat branch but uses CircleShareContent.
            wxCircleHandler.setToCircle(true);
            wxCircleHandler.addToSocialSDK();
            wxCircleHandler.setTitle(title);
            socialService.getConfig().setSsoHandler(wxCircleHandler);
            CircleShareContent wxCircleShareContent = new CircleShareContent();
            wxCircleShareContent.setTitle(title);
            wxCircleShareContent.setShareContent(content);
            wxCircleShareContent.setTargetUrl(url);
            if (image != null) {
                byte[] imgData = loadImageBytes(context, image, callback);
                if (imgData != null) {
                    wxCircleShareContent.setShareMedia(new UMImage(context, imgData));
                } else {
                    return;
                }

            }
            socialService.setShareMedia(wxCircleShareContent);
            share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
        }

        // Status 200 with a non-null entity is success and passes the entity's share content to
        // the callback; anything else becomes a 10001 error with the status in its description.
        socialService.directShare(context, share_media, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int status, SocializeEntity info) {
                if (status == 200 && null != info) {
                    KTLog.d("KTPluginUmengWX", "Share success SHARE_MEDIA: " + platform + " | code: " + status
                            + " | content: " + info.getShareContent());
                    KTPluginExecutor.dispatchExecutionSuccess(callback, info.getShareContent());
                } else {
                    KTLog.e("KTPluginUmengWX", "Share fail. error code: " + status);
                    KTPluginExecutor.dispatchExecutionFailure(callback,
                            new KTPluginError(10001,
                                    "code: " + status,
                                    "",
                                    "",
                                    context));
                }

            }
        });
    }

    /**
     * Accepts a file path String, a Bitmap or a byte array. Each is scaled by
     * BitmapUtil.optimizeBitmap with 128 by 128 bounds, encoded as JPEG and then shrunk below the
     * size limit. Any other type leaves bitmap null when it reaches bitmapToJpeg.
     */
    private final static byte[] loadImageBytes(final Context context, Object image,
            final Callback callback) {
        Bitmap bitmap = null;

        if (image instanceof String) {
            String path = (String) image;
            if (!TextUtils.isEmpty(path)) {
                bitmap = BitmapUtil.optimizeBitmap(path, 128, 128);
            } else {
                KTLog.d("KTPluginUmengWX", "image null");
            }
        } else if (image instanceof Bitmap) {
            bitmap = BitmapUtil.optimizeBitmap((Bitmap) image, 128, 128);
        } else if (image instanceof byte[]) {
            bitmap = BitmapUtil.optimizeBitmap((byte[]) image, 128, 128);
        }

        // The JPEG is made first and then passed to compressToLimit with 32768 bytes, the 32 KB
        // cap the comment below names; data already under it is kept as is.
        byte[] imgBytes = BitmapUtil.bitmapToJpeg(bitmap);

        //限制大小微信不高于32k
        imgBytes = compressToLimit(imgBytes, 32768);
        KTLog.e("KTPluginUmengWX", "WeiXin Share(Size): " + imgBytes.length / 1024);
        // An empty result is reported as 11003 only when a callback is given, and then null is
        // returned so that the caller stops.
        if (imgBytes != null && imgBytes.length <= 0 && callback != null) {
            String errorDes = context.getString(R.string.islayer_error_fail);
            String errorSuggest = context.getString(R.string.islayer_error_suggest_sdet);

            KTLog.e("KTPluginUmengWX", errorDes + " " + errorSuggest);
            KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
                    11003, errorDes, errorDes, errorSuggest,
                    context));
            return null;
        }

        return imgBytes;
    }

    // lowers the JPEG quality step by step until the data is smaller than the limit
    private final static byte[] compressToLimit(byte[] data, int limit) {
        // Decodes the bytes once and re-encodes them at quality 100 times 0.8 to the power i, for
        // i from 1 to 10: 80, 64, 51, 40, 32, 26, 20, 16, 13, 10. It stops at the first result
        // strictly under the limit, and data already below the limit is returned as given.
        KTLog.d("KTPluginUmengWX", "cur Size = " + data.length / 1024 + " KB");
        boolean bComplete = false;
        if (data != null) {
            if (data.length >= limit) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                int i = 1;
                double factor = 1.0;
                while (!bComplete && i <= 10) {
                    factor = Math.pow(0.8, i);
                    int quality = (int) (100 * factor);
                    KTLog.d("KTPluginUmengWX", "quality = " + quality);
                    // compress appends to baos, so the stream is reset after each failed attempt;
                    // without the reset the sizes of earlier tries would add up.
                    bitmap.compress(CompressFormat.JPEG, quality, baos);
                    KTLog.d("KTPluginUmengWX", "WeiXin Thumb Size = " + baos.toByteArray().length / 1024
                            + " KB");
                    if (baos != null && baos.size() < limit) {
                        bComplete = true;
                    } else {
                        baos.reset();
                        i++;
                    }
                }
                // If quality 10 still fails, the last reset left the stream empty, so an empty
                // array is returned, which loadImageBytes reports as error 11003 when it has a
                // callback. The decoded bitmap exists only in this method, so it is recycled here.
                if (baos != null) {
                    data = baos.toByteArray();
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
        return data;
    }

    //Info
    @Override
    public String localizedName(Context context, HashMap args, Callback callback) {
        // With args, a target equal to the chat target string yields the chat name, and any other
        // target, or no "target" key, yields the friend circle name. With null args the chat name
        // is returned, and a null context gives null.
        if (context != null) {
            if (null != args) {
                String size = (String) args.get("size");
                Resources res = context.getResources();
                final String target;
                if (args.containsKey("target")) {
                    target = (String) args.get("target");
                } else {
                    target = res.getString(R.string.kt_sns_target_wx_pyq);
                }
                String strWX = res.getString(R.string.kt_sns_target_wx);
                String strGroupWX = res.getString(R.string.kt_sns_target_wx_pyq);

                if (strWX.equals(target)) {
                    return context.getResources().getString(R.string.kt_sns_name_wx);
                }
                else {
                    return context.getResources().getString(R.string.kt_sns_name_wx_pyq);
                }
            } else {
                return context.getResources().getString(R.string.kt_sns_name_wx);
            }
        }
        return null;
    }

    /**
     * Defaults differ from localizedName: without a "target" key the chat icon is chosen, and with
     * null args the friend circle icon is chosen; a null context gives null.
     */
    @Override
    public Drawable localizedIcon(Context context, HashMap args, Callback callback) {
        if (context != null) {
            if (null != args) {
                String size = (String) args.get("size");
                Resources res = context.getResources();
                final String target;
                if (args.containsKey("target")) {
                    target = (String) args.get("target");
                } else {
                    target = res.getString(R.string.kt_sns_target_wx);
                }
                String strWX = res.getString(R.string.kt_sns_target_wx);
                String strGroupWX = res.getString(R.string.kt_sns_target_wx_pyq);

                if (strWX.equals(target)) {
                    return context.getResources().getDrawable(R.drawable.kt_sns_icon_wx);
                } else {
                    return context.getResources().getDrawable(R.drawable.kt_sns_icon_wx_pyq);
                }
            } else {
                return context.getResources().getDrawable(R.drawable.kt_sns_icon_wx_pyq);
            }
        }
        return null;
    }

    @Override
    public String region(Context context, HashMap args, Callback callback) {
        // Reads a string resource, so context must be non-null here.
        return context.getString(R.string.kt_sns_region_en);
    }

    @Override
    public KTSNSAccount account(Context context, HashMap args, Callback callback) {
        // Returns what KTSNSUtils holds under the same platform name that authorize saves to.
        return KTSNSUtils.loadAccount(context, platformName(context));
    }

    @Override
    public String[] shareableTargets(Context context, HashMap args, Callback callback) {
        // Returns null for a null context, otherwise the entries of the sns_wx string array.
        if (null != context) {
            return context.getResources().getStringArray(R.array.sns_wx);
        } else {
            return null;
        }
    }

    @Override
    public void clearAuthorization(Context context, HashMap args, Callback callback) {
        // Clears both the stored account and the SDK's OAuth record for WEIXIN; success, with a
        // null result, is dispatched only when a callback is given.
        KTSNSUtils.clearAuthorization(context, platformName(context));
        OauthHelper.remove(context, SHARE_MEDIA.WEIXIN);
        if (callback != null) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }
    }

    /**
     * This name is the storage key for the saved account and the SNS id or type on accounts and
     * users, so changing the resource stops earlier saved accounts from being found.
     */
    static String platformName(Context context) {
        return context.getString(R.string.kt_sns_name_wx_en);
    }

    @Override
    public String getName(Context context) {
        return platformName(context);
    }

    @Override
    public String getCategory(Context context) {
        return context.getString(R.string.kt_plugin_sns_category);
    }

    @Override
    public int getPriority(Context context) {
        return context.getResources().getInteger(R.integer.kt_plugin_weixin_priority);
    }

    @Override
    public String getVersion(Context context) {
        return context.getString(R.string.kt_plugin_sns_version);
    }

    @Override
    public Object property(Context context, String key) {
        // Built once on the first call, using that call's context for the string resources; later
        // calls read the cached map, and an unknown key yields null.
        if (properties == null) {
            properties = new HashMap<String, Object>();
            properties.put("region", "China");
            properties.put("image.type", context.getString(R.string.kt_plugin_image_type));
            properties.put("image.path.type", context.getString(R.string.kt_plugin_image_path_type));
            properties.put("sns_sdk_type", "Umeng");
        }
        return properties.get(key);
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context,
            HashMap<String, Object> config) {
        return integrationErrors;
    }

    @Override
    public String localizedName(Context context) {
        // Passing null args selects the branch of the three-argument form that returns the chat
        // name.
        return localizedName(context, null, null);
    }

    /**
     * Checks run in order and stop at the first failure: a null context (false, nothing
     * dispatched), no network (11009), manifest settings (checkSettings dispatches its own error),
     * then whether the WeChat client is installed (11001, dispatched only when a callback is
     * given).
     */
    @Override
    public boolean checkAvailability(Context context, HashMap args, Callback callback) {
        if (context == null) {
            return false;
        }

        if (!SysUtils.isNetworkAvailable(context)) {
            String description = context.getString(R.string.no_network_failure_reason);
            String failureReason = context.getString(R.string.no_network_error_des);
            String recoverySuggestion = context.getString(R.string.no_network_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(11009,
                    description, failureReason, recoverySuggestion, context);
            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }

        // With a callback, checkSettings has already dispatched the first problem and returned, so
        // nothing more is sent here.
        if (!checkSettings(context, callback).isEmpty()) {
            return false;
        }

        UMWXHandler wxHandler = new UMWXHandler(context, wxAppId);
        if (!wxHandler.isClientInstalled()) {
            String description = context.getString(R.string.no_weixin_error_des);
            String failureReason = context.getString(R.string.no_weixin_failure_reason);
            String recoverySuggestion = context.getString(R.string.no_weixin_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(11001,
                    description, failureReason, recoverySuggestion, context);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            }
            return false;
        }
        return true;
    }

    /**
     * Matches by suffix against each activity declared for this app's package, so
     * ".wxapi.WXEntryActivity" matches "com.example.app.wxapi.WXEntryActivity". A package that
     * cannot be found is logged and treated as lacking the activity.
     */
    private boolean hasActivity(Context context, String activity) {
        String pkgName = context.getPackageName();
        try {
            Log.v("KTPluginUmengWX", pkgName);
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_ACTIVITIES);
            ActivityInfo[] actInfos = pkgInfo.activities;
            for (ActivityInfo actInfo : actInfos) {
                Log.v("KTPluginUmengWX", actInfo.name);
                if (activity != null && actInfo.name.endsWith(activity)) {
                    return true;
                }
            }
            return false;
        } catch (NameNotFoundException ex) {
            KTLog.e("KTPluginUmengWX", "checkActivity NameNotFoundException: " + pkgName);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Runs three checks in order: meta-data keys, activities, then permissions. Each problem
     * becomes an 11002 error whose failure reason lists the missing items one per line. With a
     * callback, the first error is dispatched and returned at once; without one, all are
     * collected, so the list holds zero to three errors.
     */
    private ArrayList<KTPluginError> checkSettings(Context context, Callback callback) {
        KTLog.d("KTPluginUmengWX", "checkUmengSetting...");

        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
        // check MetaDatas
        String missingMetaDatas = "";
        for (String metaDataKey : requiredMetaDataKeys) {
            if (TextUtils.isEmpty(SysUtils.getMetaData(context, metaDataKey))) {
                // E.g. with both keys missing, "WEIXIN_APPID\nUMENG_APPKEY\n" is appended to the
                // failure reason.
                missingMetaDatas += metaDataKey + '\n';
            }
        }
        if (!TextUtils.isEmpty(missingMetaDatas)) {
            String description = context.getString(R.string.miss_meta_data_error_des);
            String failureReason = context.getString(R.string.miss_meta_data_failure_reason);
            String recoverySuggestion = context
                    .getString(R.string.miss_meta_data_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(11002,
                    description, failureReason + missingMetaDatas, recoverySuggestion, context);
            errors.add(ktError);

            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }
        // check activities
        String missingActivities = "";
        for (String activity : requiredActivities) {
            if (!hasActivity(context, activity)) {
                missingActivities += activity + '\n';
            }
        }

        if (!TextUtils.isEmpty(missingActivities)) {
            String description = context.getString(R.string.miss_activity_error_des);
            String failureReason = context.getString(R.string.miss_activity_failure_reason);
            String recoverySuggestion = context
                    .getString(R.string.miss_activity_recovery_suggestion);
            KTPluginError ktError = new KTPluginError(11002,
                    description, failureReason + missingActivities, recoverySuggestion, context);
            errors.add(ktError);

            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        // check permissions
        List<String> notSetPermissions = SysUtils.checkPerssion(context,
                requiredPermissions);
        if (notSetPermissions != null && !notSetPermissions.isEmpty()) {
            String description = context.getString(R.string.permissions_error_des);
            String failureReason = context.getString(R.string.permissions_failure_reason);
            String recoverySuggestion = context
                    .getString(R.string.permissions_recovery_suggestion);
            // Each permission is appended to the localized failure reason text on its own line, in
            // the order checkPerssion returned them.
            for (String permission : notSetPermissions) {
                failureReason += permission + '\n';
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

    @Override
    public String getDisabledActions(Context context) {
        // A comma-separated list of action names from a resource, parsed by getAbledActions.
        return context.getString(R.string.conf_sns_disabled_actions);
    }

    /**
     * Starts with both actions and removes one for each matching entry: "authorize" removes
     * wechat_login and "postStatus" removes wechat_share, so "authorize,postStatus" leaves an
     * empty list. Entries are compared without trimming, so " postStatus" with a leading space
     * does not match.
     */
    @Override
    public ArrayList<String> getAbledActions(Context context) {
        ArrayList<String> abledActions = new ArrayList<String>();
        abledActions.add("wechat_login");
        abledActions.add("wechat_share");

        String disabledActionsStr = getDisabledActions(context);
        if (!TextUtils.isEmpty(disabledActionsStr)) {
            String[] disabledActions = disabledActionsStr.split(",");
            for (int i = 0; i < disabledActions.length; i++) {
                if ("authorize".equals(disabledActions[i])) {
                    abledActions.remove("wechat_login");
                }
                if ("postStatus".equals(disabledActions[i])) {
                    abledActions.remove("wechat_share");
                }
            }
        }
        return abledActions;
    }

}
