/*
 * Connects the plugin framework to WeChat through ShareSDK. It authorizes, reads the user profile,
 * shares a web page to a chat or to moments, and reports names, icons and properties. authorize
 * and postStatus first run checkAvailability, which checks that WeChat is installed, that the
 * network is up, and that the host app declares the needed activities and permissions. Results and
 * errors go back asynchronously through KTPluginExecutor dispatch calls made from ShareSDK
 * listeners, with codes such as 11005 for cancel and 11006 for platform errors. A share also
 * leaves a message listener in WXListenerHolder, which the callback activity reads when WeChat
 * hands a message back.
 */
package com.lanvotec.plugin.sns.weixin;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.weixin.resource.WXResources;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * WX支持插件
 */
public class KTPluginShareSdkWX extends KTPluginSnsBase {

    /**
     * Errors found by the integration check in onCreate; integrationError returns this list as is,
     * and it stays null until onCreate runs.
     */
    private ArrayList<KTPluginError> integrationErrors;
    
    /**
     * Permissions the host manifest must declare; those the check reports as missing are gathered
     * into one 11002 error that lists them.
     */
    private static final String[] requiredPermissions = new String[] { "android.permission.GET_TASKS",
        "android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.CHANGE_WIFI_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE", "android.permission.MANAGE_ACCOUNTS", "android.permission.GET_ACCOUNTS" };
    
    /**
     * Activities the host app must declare; hasActivity matches by name suffix, so the entry with
     * the leading dot matches a WXEntryActivity in a wxapi package under any package.
     */
    private static final String[] requiredActivities = new String[] { "cn.sharesdk.framework.ShareSDKUIShell", ".wxapi.WXEntryActivity" };
    
    /**
     * Built lazily on the first property call and reused after that.
     */
    private HashMap<String, Object> properties;

    public void onCreate(Context cx) {
        WXResources.init(cx);
        // Run without a callback, so nothing is dispatched here and both the activity check and
        // the permission check always run.
        integrationErrors = checkIntegration(cx, null);
    }

    /**
     * 授权
     */
    @Override
    public boolean authorize(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        // When this returns false, checkAvailability has already dispatched the failure, so only
        // false is returned here.
        if (!checkAvailability(context, null, callback)) {
            return false;
        }
        KTLog.d("KTPluginShareSdkWX", "KTPluginShareSdk.authorize");
        // The result arrives later through the ShareSDK listener, so true means only that the
        // request was started.
        startAuthorization(context, callback);
        return true;
    }
    
    /**
     * Starts a fresh ShareSDK authorization on the Wechat platform and reports through the
     * callback: the result map on success, 11006 with the throwable message on error, and 11005 on
     * cancel.
     */
    private void startAuthorization(final Context context, final KTPluginExecutor.Callback callback) {
     // 通过ShareSDK.getPlatform方法传入的平台名称获取需要操作的平台对象。
        final Platform platform = ShareSDK.getPlatform(context, Wechat.NAME);
     // 先将之前的授权删除
        if (platform.isValid()) {
            // Removing a valid stored account makes the user go through authorization again
            // instead of reusing the old token.
            platform.removeAccount();
        }
     // 指定操作的回调
        platform.setPlatformActionListener(new PlatformActionListener() {
		    public void onError(Platform platform, int action, Throwable throwable) {
		        // 操作失败的处理代码
		        KTLog.e("KTPluginShareSdkWX", "KTPluginShareSdk.authorize error: " + throwable.getMessage());
		        // The ShareSDK throwable message becomes the failure reason of the 11006 error.
		        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "", throwable.getMessage(), "", context));
		    }
		    
		    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		        // 操作成功的处理代码
		        if (null != res) {
		            KTLog.d("KTPluginShareSdkWX", "KTPluginShareSdk.authorize success !" + res);
		            KTPluginExecutor.dispatchExecutionSuccess(callback, res);
		        } else {
		            // With no result map, the success value is an account rebuilt from the data
		            // the platform stored.
		            KTPluginExecutor.dispatchExecutionSuccess(callback, parseAccount(context, platform.getDb(), callback));
		        }
		    }
		    
		    public void onCancel(Platform platform, int action) {
		        // 操作取消的处理代码
		        KTLog.d("KTPluginShareSdkWX", "KTPluginShareSdk.authorize cancel !");
		        // Cancel is reported as 11005 with empty texts and no context.
		        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", ""));
		    }
		});
        platform.authorize();
    }
	
    
    /**
     * Turns stored platform data into a KTSNSAccount and returns an account object on every path.
     * Only a PlatformDb fills the fields; a HashMap is only logged and gives an empty account;
     * null dispatches 11002 when a callback is given and also returns an empty account.
     */
    private KTSNSAccount parseAccount(Context context, Object dataObj, KTPluginExecutor.Callback callback) {
        KTSNSAccount account = new KTSNSAccount();
        if (null != dataObj) {
            if (dataObj instanceof HashMap<?, ?>) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> data = (HashMap<String, Object>) dataObj;
                KTLog.d("KTPluginShareSdkWX", "parseAccesstoken.daraobj" + data);
            } else if (dataObj instanceof PlatformDb) {
                try {
                    PlatformDb data = (PlatformDb) dataObj;
                    account.setSnsId(getName(context));
                    account.setUserId(data.getUserId());
                    account.setAccessToken(data.getToken());
                    account.setAccessTokenSecret(data.getTokenSecret());
                    // The expiry value is kept as its decimal text; for example 7200 becomes
                    // "7200".
                    account.setTokenExitTime("" + data.getExpiresTime());
                } catch (Exception e) {
                    // A failure partway through keeps the fields already set, and the account is
                    // still returned.
                    KTLog.e("KTPluginShareSdkWX", "parseAccesstoken error", e);
                }
            }
        } else {
            String description = context.getString(WXResources.string.error_account_description);
            String failureReason = context.getString(WXResources.string.error_account_reason);
            KTPluginError ktError = new KTPluginError(11002, description, failureReason, "", context);
            if (null != callback) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            }
        }
        return account;
    }
    
    /**
     * 获取帐户的用户信息
     */
    @Override
    public void requestUserInfo(final Context context, final HashMap params, final KTPluginExecutor.Callback callback) {
        KTLog.d("KTPluginShareSdkWX", "requestUserInfo");
        fetchUserInfo(context, params, callback);
    }
    
    /**
     * Returns the profile from the stored WeChat data, and authorizes first when no user id is
     * stored.
     */
    private void fetchUserInfo(final Context context, final HashMap params, final KTPluginExecutor.Callback callback) {
        final Platform platform = ShareSDK.getPlatform(context, Wechat.NAME);
        
        PlatformDb db = platform.getDb();
        
        // A stored user id means an earlier authorization; a missing database or an empty id
        // starts a fresh one.
        if ((null == db) || TextUtils.isEmpty(db.getUserId())) {
            // doAuth
            KTLog.d("KTPluginShareSdkWX", "db null, doAuthorize!");
            // The wrapper callback lets the user request finish after authorization; its success
            // result is ignored, and the user is read from the platform database that the
            // authorization filled.
            startAuthorization(context, new KTPluginExecutor.Callback() {
                @Override
                public void onExecutionFailure(KTPluginError error) {
                    KTLog.e("KTPluginShareSdkWX", "doAuthorize fail!");
                    KTPluginExecutor.dispatchExecutionFailure(callback, error);
                }
                
                @Override
                public void onExecutionSuccess(Object result) {
                    KTSNSUser user = parseUser(context, platform.getDb());
                    KTPluginExecutor.dispatchExecutionSuccess(callback, user);
                }
            }); 
        } else {
            KTSNSUser user = parseUser(context, platform.getDb());
            KTPluginExecutor.dispatchExecutionSuccess(callback, user);
            KTLog.d("KTPluginShareSdkWX", "KTPluginShareSdk.authorize success !" + user);
        }
    }
    
    /**
     * Maps stored profile data to a KTSNSUser; the nickname and the screen name both take the
     * stored user name.
     */
    private KTSNSUser parseUser(Context context, PlatformDb data) {
        KTSNSUser user = new KTSNSUser();
        user.setAvatarUrl(data.getUserIcon());
        String sGender = data.getUserGender();
        String male = context.getString(WXResources.string.gender_male);
        // 1: male, 2: anything else
        int gender = 2;
        // Calling equals on the localized male string means a null stored gender gives 2 instead
        // of throwing.
        if (male.equals(sGender)) {
            gender = 1;
        }
        user.setGender(gender);
        user.setNickname(data.getUserName());
        user.setScreenName(data.getUserName());
        user.setSnsType(getName(context));
        user.setUserId(data.getUserId());
        
        return user;
    }

    /**
     * 发布状态
     */
    @Override
    public boolean postStatus (final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
        if (!checkAvailability(context, null, callback)) {
            return false;
        }
        KTLog.d("KTPluginShareSdkWX", "KTPluginShareSdk.postStatus");
        startPostStatus(context, params, callback);
        return true;
    }
    
    /**
     * Builds ShareSDK share params from params and shares a web page either to a WeChat chat or to
     * moments. The share result or error is dispatched through the callback.
     */
    private void startPostStatus(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
                
        Platform.ShareParams sp = new Platform.ShareParams();
        Resources res = context.getResources();
        // A default only; both branches below overwrite it.
        String platFormStr = "Wechat";
        
        // get parameters
        String target = (String)params.get("target");
        // TODO target == null
        if(null == target) {
            // A missing target is only logged; a null target then fails the chat comparison below
            // and goes to moments.
            KTLog.e("KTPluginShareSdkWX", res.getString(WXResources.string.error_target_missing));
        }
        
        String strWeixin = res.getString(WXResources.string.target_weixin);
        String strWeixinGroup = res.getString(WXResources.string.target_weixin_group);
        
        // Values are read as Objects and cast where used, so title, content, url and a path-type
        // image must be Strings.
        Object oTitle = params.get("title");
        Object oContent = params.get("content");
        Object oUrl = params.get("url");
        Object oImg = params.get("image");
        
        // set parameters
        if(null != oTitle && null != oContent
                && null != oUrl) {
            // Title and text are set only when title, content and url are all present; otherwise
            // the share goes on without them.
            sp.setTitle((String)oTitle);
            sp.setText((String)oContent);

        } else {
            KTLog.e("KTPluginShareSdkWX", res.getString(WXResources.string.error_param_missing));
        }
        
        KTLog.d("KTPluginShareSdkWX", "doPostStatus.target: " + target);
        
        // build Platform
        if (strWeixin.equals(target)) {
            // Only the exact localized chat target shares to a chat; every other value, the group
            // target included, takes the else branch to moments.
            KTLog.d("KTPluginShareSdkWX", "weixin share");
         
            // Both branches share a web page at the given url.
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setUrl((String)oUrl);
            if(null != oImg) {
                // A String is passed to ShareSDK unchanged as a file path; any other image object
                // goes through prepareBitmap to become a thumbnail.
                if(oImg instanceof String) {
                    sp.setImagePath((String)oImg);
                } else {
                    Bitmap bitmap = prepareBitmap(context, oImg, callback);
                    if(null != bitmap) {
                        sp.setImageData(bitmap);
                    } else {
                        // prepareBitmap gave no thumbnail and has dispatched any failure, so
                        // nothing is shared.
                        return;
                    }
                }
            } else {
                // A missing image is only logged, and the share still goes ahead without one.
                KTLog.e("KTPluginShareSdkWX", res.getString(WXResources.string.error_param_missing) + ": image");
            }
            
            platFormStr = "Wechat";

            // The listener goes into a static holder and replaces any earlier one, so the callback
            // activity can forward messages that WeChat shows back; only app-extend objects are
            // logged.
            WXListenerHolder.listener = new WXMessageListener() {
                @Override
                public void handleMessage(WXMediaMessage msg) {
                    if ((msg != null) && (msg.mediaObject != null)) {
                        if (msg.mediaObject instanceof WXAppExtendObject) {
                            WXAppExtendObject extendObject = (WXAppExtendObject) msg.mediaObject;
                            KTLog.d("KTPluginShareSdkWX", "info: " + extendObject.extInfo);
                        }
                    }
                }
            };
        } else {
            KTLog.d("KTPluginShareSdkWX", "weixin group share");
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setUrl((String)oUrl);
            if(null != oImg) {
                if(oImg instanceof String) {
                    sp.setImagePath((String)oImg);
                } else {
                    Bitmap bitmap = prepareBitmap(context, oImg, callback);
                    if(null != bitmap) {
                        sp.setImageData(bitmap);
                    } else {
                        // As in the chat branch, prepareBitmap has already dispatched any failure,
                        // so the share stops here.
                        return;
                    }
                }
            } else {
                KTLog.e("KTPluginShareSdkWX", res.getString(WXResources.string.error_param_missing) + ": image");
            }
            
            // Moments is the ShareSDK platform name used for every target other than the chat one.
            platFormStr = "WechatMoments";

            WXListenerHolder.listener = new WXMessageListener() {
                @Override
                public void handleMessage(WXMediaMessage msg) {
                    if ((msg != null) && (msg.mediaObject != null)) {
                        if (msg.mediaObject instanceof WXAppExtendObject) {
                            WXAppExtendObject extendObject = (WXAppExtendObject) msg.mediaObject;
                            KTLog.d("KTPluginShareSdkWX", "info: " + extendObject.extInfo);
                        }
                    }
                }
            };
        }
        Platform platform = ShareSDK.getPlatform(context, platFormStr);
        platform.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                // 操作失败的处理代码
                KTLog.e("KTPluginShareSdkWX", "KTPluginShareSdk.doPostStatus error: " + t.getMessage());
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "", t.getMessage(), "", context));
            }

            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                // The ShareSDK result map is passed on unchanged as the success value.
                KTPluginExecutor.dispatchExecutionSuccess(callback, res);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                // 操作取消的处理代码
                KTLog.d("KTPluginShareSdkWX", "KTPluginShareSdk.doPostStatus cancel !");
                KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", ""));
            }
        });
        // Sharing is asynchronous; the callback is called later from the listener above.
        platform.share(sp);
    }
    
    /**
     * Makes a thumbnail from a path, a Bitmap or a byte array by passing 128 by 128 to
     * BitmapUtil.optimizeBitmap. It then checks that the JPEG bytes come under 32 KB. It returns
     * null after dispatching 11003 when compression leaves no bytes.
     */
    private static final Bitmap prepareBitmap(Context context, Object oImg, KTPluginExecutor.Callback callback) {
        Bitmap img = null;
        
        if (oImg instanceof String) {
            String nameWithPath = (String) oImg;
            if (!TextUtils.isEmpty(nameWithPath)) {
                img = BitmapUtil.optimizeBitmap(nameWithPath, 128, 128);
            } else {
                KTLog.e("KTPluginShareSdkWX", "image null");
            }
        } else if (oImg instanceof Bitmap) {

            img = BitmapUtil.optimizeBitmap((Bitmap) oImg, 128, 128);
        } else if (oImg instanceof byte[]) {
            img = BitmapUtil.optimizeBitmap((byte[]) oImg, 128, 128);
        }

        byte[] data = BitmapUtil.bitmapToJpeg(img);
        // 32 * 1024 = 32768 bytes is the limit that compressToLimit aims for.
        data = compressToLimit(data, 32 * 1024);
        KTLog.e("KTPluginShareSdkWX", "WeiXin Share(Size): " + data.length / 1024);
        // An empty array means every quality step stayed at or above the limit; the 11003 error is
        // sent only when a callback is present.
        if ((data != null) && (data.length <= 0) && (callback != null)) {
            String description = context.getString(WXResources.string.error_image_description);
            String recoverySuggestion = context.getString(WXResources.string.error_image_suggestion);
            KTLog.e("KTPluginShareSdkWX", description + " " + recoverySuggestion);
            KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11003, description,
                description, recoverySuggestion, context));
            return null;
        }
        // The optimized bitmap is returned; the JPEG bytes serve only for the size check and the
        // log.
        return img;
    }
    
    /**
     * Re-encodes JPEG data at falling quality until it is under size bytes; data already under the
     * limit is returned as is.
     */
    private static final byte[] compressToLimit(byte[] data, int size) {
        byte[] retData = data;
        KTLog.d("KTPluginShareSdkWX", "cur Size = " + data.length / 1024 + " KB");
        if ((data != null) && (data.length >= size)) {
            boolean bCompress = false;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // Quality is 100 × 0.8^i, truncated: 80, 64, 51, 40, 32, 26, 20, 16, 13 and 10 for i =
            // 1 to 10. The loop stops at the first result under size.
            for (int i = 1; (!bCompress) && (i <= 10); ++i) {
                double factor = Math.pow(0.8D, i);
                int quality = (int) (factor * 100.0D);
                KTLog.d("KTPluginShareSdkWX", "quality = " + quality);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                byte[] thumbData = bos.toByteArray();
                KTLog.d("KTPluginShareSdkWX", "WeiXin Thumb Size = " + thumbData.length / 1024 + " KB");
                if ((bos != null) && (bos.size() < size)) {
                    bCompress = true;
                } else {
                    // The reset makes the next attempt start from an empty buffer instead of
                    // appending to the failed one.
                    bos.reset();
                }

            }

            if (bos != null) {
                // After ten failures the last attempt was reset as well, so an empty array comes
                // back, which prepareBitmap treats as a failure.
                retData = bos.toByteArray();

                if (!bitmap.isRecycled()) {
                    // The decoded bitmap is freed because only the bytes are returned.
                    bitmap.recycle();
                }
            }
        }

        return retData;
    }
    
    @Override
    public KTSNSAccount account(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // The account is loaded from KTSNSUtils storage under this plugin's name, not from
        // ShareSDK.
        return KTSNSUtils.loadAccount(context, getName(context));
    }
    
    @Override
    public String localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // A missing target defaults to the chat target. The group target gives the group name and
        // any other value gives the chat name. A null context gives null.
        if (context != null) {
            if (params != null) {
                String size = (String) params.get("size");
                Resources res = context.getResources();
                
                String target  ;
                if (params.containsKey("target")) {
                    target = (String) params.get("target");
                }else {
                    target = res.getString(WXResources.string.target_weixin);
                }
                String strWeixin = res.getString(WXResources.string.target_weixin);
                String strWeixinGroup = res.getString(WXResources.string.target_weixin_group);
                if (strWeixin.equals(target)) {

                    return context.getResources().getString(WXResources.string.name_weixin);
                } else if (strWeixinGroup.equals(target)) {

                    return context.getResources().getString(WXResources.string.name_weixin_group);
                } else {
                    return context.getResources().getString(WXResources.string.name_weixin);
                }
            } else {

                return context.getResources().getString(WXResources.string.name_weixin);
            }
        }
        return null;
    }
    
    @Override
    public Drawable localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if (context != null) {
            if (params == null) {
                return context.getResources().getDrawable(WXResources.drawable.icon_weixin);
            }

            // Unlike localizedName, a target that matches neither the chat string nor the group
            // string falls through to null, not to the chat icon.
            String size = (String) params.get("size");
            Resources res = context.getResources();
            
            String target  ;
            if (params.containsKey("target")) {
                target = (String) params.get("target");
            }else {
                target = res.getString(WXResources.string.target_weixin);
            }
            String strWeixin = res.getString(WXResources.string.target_weixin);
            String strWeixinGroup = res.getString(WXResources.string.target_weixin_group);
            if (strWeixin.equals(target)) {
                return context.getResources().getDrawable(WXResources.drawable.icon_weixin);
            } else if (strWeixinGroup.equals(target)) {

                return context.getResources().getDrawable(WXResources.drawable.icon_weixin_group);
            }
        }
        // Reached for a null context or for a target that matches neither the chat string nor the
        // group string.
        return null;
    }
    
    @Override
    public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return context.getString(WXResources.string.region);
    }
    
    @Override
    public String[] shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if (null != context) {
            // A null context gives null instead of an empty array.
            return context.getResources().getStringArray(WXResources.array.shareable_targets);
        }
        
        return null;
    }
    
    @Override
    public void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // Clears the stored authorization under this plugin's name, then dispatches success with a
        // null result.
        KTSNSUtils.clearAuthorization(context, getName(context));
        if (callback != null) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }
    }
    
    @Override
    public String getName(Context context) {
        return context.getString(WXResources.string.plugin_name);
    }

    @Override
    public String getCategory(Context context) {
        return context.getString(WXResources.string.plugin_category);
    }

    @Override
    public int getPriority(Context context) {
        return context.getResources().getInteger(WXResources.integer.plugin_priority);
    }

    @Override
    public String getVersion(Context context) {
        return context.getString(WXResources.string.plugin_version);
    }

    @Override
    public Object property(Context context, String key) {
        // Built once on the first call; a key that is not in the map gives null.
        if (properties == null) {
            properties = new HashMap<String, Object>();
            // The region property is a fixed literal, while region() reads a localized resource.
            properties.put("region", "China");
            properties.put("image.type", context.getString(WXResources.string.image_type));
            properties.put("image.path.type", context.getString(WXResources.string.image_path_type));
        }
        
        return properties.get(key);
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
        // Returns the list cached by onCreate, not a fresh check.
        return integrationErrors;
    }
    
    @Override
    public String localizedName(Context context) {
        // Null params select the default chat name.
        return localizedName(context, null, null);
    }
    
    /**
     * Checks run in order: app installed, then network, then integration. The first failure
     * dispatches one error, when a callback is given, and returns false.
     */
    public boolean checkAvailability(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        // No error is dispatched for a null context, because the error texts need it to load their
        // strings.
        if (context == null) {
            return false;
        }
           
        if (!isWeChatInstalled(context)) {
            // post an error
            String description = context.getString(WXResources.string.error_not_installed_description);
            String failureReason = context.getString(WXResources.string.error_not_installed_reason);
            String recoverySuggestion = context.getString(WXResources.string.error_not_installed_suggestion);
            KTPluginError ktError = new KTPluginError(11001, description, failureReason, recoverySuggestion, context);

            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }

        if (!SysUtils.isNetworkAvailable(context)) {
            String description = context.getString(WXResources.string.error_network_description);
            String failureReason = context.getString(WXResources.string.error_network_reason);
            String recoverySuggestion = context.getString(WXResources.string.error_network_suggestion);
            KTPluginError ktError = new KTPluginError(11009, description, failureReason,
                    recoverySuggestion, context);

            KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
            return false;
        }

       
        // Passing the callback makes checkIntegration dispatch and stop at its first error.
        ArrayList<KTPluginError> errors = checkIntegration(context, callback);
        if (!errors.isEmpty()) {
            return false;
        }
   
        return true;
    }
    
    private boolean isWeChatInstalled(Context context) {
        PackageInfo info = null;
        try {
            String packageName = "com.tencent.mm";
            // getPackageInfo throws when the package is absent, and any throwable here counts as
            // not installed.
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            info = null;
        }

        if (info == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Reports whether the host app declares an activity whose class name ends with activityName.
     */
    private boolean hasActivity(Context context, String activityName) {
        PackageInfo packageInfo = null;

        String packageName = context.getPackageName();
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("KTPluginShareSdkWX", "checkActivity NameNotFoundException: " + packageName);
            e.printStackTrace();
            return false;
        }

        ActivityInfo[] activitys = packageInfo.activities;
        for (ActivityInfo a : activitys) {
            // Suffix matching lets a relative name, such as the entry with the leading dot, match
            // under the app's own package.
            if ((activityName != null) && a.name.endsWith(activityName)) {
                return true;
            }
        }

        return false;
    }

    
    /**
     * Checks declared activities and then permissions, and builds one 11002 error for each group
     * that fails. With a callback it dispatches and returns after the first error, so a missing
     * activity skips the permission check. Without a callback both checks run and up to two errors
     * come back.
     */
    private ArrayList<KTPluginError> checkIntegration(Context context, KTPluginExecutor.Callback callback) {
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
         
        // check if all the mandatory activities are declared
        String missingActivities = "";
        for(String act : requiredActivities) {
            if(!hasActivity(context, act)) {
                // For example, if both are missing the text is
                // "cn.sharesdk.framework.ShareSDKUIShell\n.wxapi.WXEntryActivity\n", which is
                // added to the failure reason.
                missingActivities += (act + '\n');
            }
        }
        if(!TextUtils.isEmpty(missingActivities)) {
            String description = context.getString(WXResources.string.error_activity_description);
            String failureReason = context.getString(WXResources.string.error_activity_reason);
            String recoverySuggestion = context.getString(WXResources.string.error_activity_suggestion);
            KTPluginError ktError = new KTPluginError(11002, description,
                    failureReason + missingActivities, recoverySuggestion, context);

            errors.add(ktError);
            if (null != callback) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }

        // check if all the mandatory permissions are declared
        List<String> notSetPermissions = SysUtils.checkPerssion(context, requiredPermissions);

        // The list from checkPerssion is treated as the missing permissions; a null list is
        // handled like an empty one.
        if ((null != notSetPermissions) && !notSetPermissions.isEmpty()) {
            String description = context.getString(WXResources.string.error_permission_description);
            String failureReason = context.getString(WXResources.string.error_permission_reason);
            String recoverySuggestion = context.getString(WXResources.string.error_permission_suggestion);
            for(String per : notSetPermissions) {
                // Each missing permission is appended on its own line.
                failureReason = failureReason + per + '\n';
            }
            KTPluginError ktError = new KTPluginError(11002, description,
                    failureReason, recoverySuggestion, context);

            errors.add(ktError);
            if (null != callback) {
                KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
                return errors;
            }
        }
        
        return errors;
    }
}
