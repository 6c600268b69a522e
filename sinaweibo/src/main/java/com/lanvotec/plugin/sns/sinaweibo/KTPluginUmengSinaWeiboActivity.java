/*
 * Runs the Sina Weibo requests that need an Activity, on behalf of KTPluginUmengSinaWeibo.
 * onCreate reads the action extra and branches to authorize, fetch user info, share or fetch
 * friends, each through the Umeng social service. Results go to the callback left in
 * KTPluginUmengSinaWeibo.sSSOCallback, and the activity finishes once a result is dispatched. The
 * user-info and friends paths authorize first when Umeng has no stored Sina authorization,
 * chaining doAuthorize into the fetch through a wrapper callback. onActivityResult forwards Sina
 * SSO results to the handler installed on the service config.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.util.KTLog;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activity that the plugin launches for each Weibo request and that reports back through the
 * plugin's static callback slot.
 */
public class KTPluginUmengSinaWeiboActivity extends Activity {
    public static final String DESCRIPTOR = KTPluginUmengSinaWeibo.DESCRIPTOR;
    public static final String KEY_APPID = "appid";
    /**
     * Extra that carries one of the action values below; onCreate branches on it.
     */
    public static final String KEY_ACTION = "action";
    /**
     * Value set by the plugin's startAuthActivity.
     */
    public static final String KEY_ACTION_AUTH = "action.auth";
    /**
     * Value set by the plugin's startUserInfoActivity.
     */
    public static final String KEY_ACTION_GETINFO = "action.getinfo";
    /**
     * Value set by the plugin's startShareActivity, together with title, content, url and image
     * extras.
     */
    public static final String KEY_ACTION_SHARE = "action.share";
    /**
     * Value set by the plugin's requestFriends.
     */
    public static final String KEY_ACTION_GETFRIENDS = "action.getfriends";
    //weibo limit character count
    public static final int CHARACTER_LIMIT = 140;

    /**
     * Obtained in onCreate before any branch runs; every action and onActivityResult read it.
     */
    private UMSocialService socialService;

    /**
     * The launching intent must carry extras, because getExtras is dereferenced directly. Any
     * other action value falls through, dispatches nothing and does not call finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        String action = bundle.getString(KEY_ACTION);
        // Fetched before branching because every handler and the later onActivityResult use this
        // instance.
        socialService = UMServiceFactory.getUMSocialService(
                DESCRIPTOR, RequestType.SOCIAL);
        if (KEY_ACTION_AUTH.equals(action)) {
            doAuthorize(KTPluginUmengSinaWeibo.sSSOCallback);
        } else if (KEY_ACTION_GETINFO.equals(action)) {
            handleUserInfoAction();
        } else if (KEY_ACTION_SHARE.equals(action)) {
            doShare(bundle);
        } else if (KEY_ACTION_GETFRIENDS.equals(action)) {
            handleGetFriends();
        }
    }

    /**
     * Installs the Sina SSO handler so onActivityResult can route the SSO reply, silences Umeng's
     * toast, and starts OAuth. Every listener outcome except onStart dispatches exactly once to
     * the given callback and then finishes the activity.
     */
    private void doAuthorize(final KTPluginExecutor.Callback callback) {
        KTLog.d("KTPluginUmengSinaWeiboActivity", "doAuthorize...");
        KTLog.d("KTPluginUmengSinaWeiboActivity", "sinaweibo authorize....");
        socialService.getConfig().setSsoHandler(new SinaSsoHandler());
        socialService.getConfig().closeToast();
        socialService.doOauthVerify(this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA sharemedia) {
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                KTLog.e("KTPluginUmengSinaWeiboActivity",
                        "authorize fail. plaform is " + platform.name(), e);
                KTPluginExecutor.dispatchExecutionFailure(
                        callback,
                        new KTPluginError(
                                11006,
                                "authorize fail. plaform is " + platform.name(),
                                "",
                                "",
                                KTPluginUmengSinaWeiboActivity.this));
                finish();
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // A result counts as success only with a non-empty uid; access_token and
                // expires_in are taken as they come.
                if (value == null || TextUtils.isEmpty(value.getString("uid"))) {
                    KTLog.e("KTPluginUmengSinaWeiboActivity",
                            "authorize fail. data null or uid null. plaform is " + platform.name());
                    KTPluginExecutor.dispatchExecutionFailure(callback,
                            new KTPluginError(
                                    11006,
                                    "authorize fail. plaform is " + platform.name(),
                                    "data null or uid null",
                                    "",
                                    KTPluginUmengSinaWeiboActivity.this));
                } else {
                    Context context = KTPluginUmengSinaWeiboActivity.this;
                    String uid = value.getString("uid");
                    String accessToken = value.getString("access_token");
                    String expiresIn = value.getString("expires_in");
                    KTSNSAccount account = new KTSNSAccount();
                    account.setUserId(uid);
                    account.setAccessToken(accessToken);
                    String name = KTPluginUmengSinaWeibo.getSnsName(context);
                    account.setSnsId(name);
                    // String.valueOf of a missing expires_in yields the text null, not a null
                    // reference.
                    account.setTokenExitTime(String.valueOf(expiresIn));
                    // Saved under the SNS name, the same key the plugin's account() and
                    // clearAuthorization use.
                    KTSNSUtils.saveAccount(context, account, name);
                    KTPluginExecutor.dispatchExecutionSuccess(callback, account);
                }
                finish();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                // A user cancel is reported as 11005, unlike the 11006 used for errors and empty
                // results.
                KTPluginExecutor.dispatchExecutionFailure(
                        callback,
                        new KTPluginError(
                                11005,
                                "", "", "",
                                KTPluginUmengSinaWeiboActivity.this));
                finish();
            }

        });
    }

    /**
     * When already authorized, fetches at once. Otherwise it authorizes first through a wrapper
     * callback that reads the static slot only when authorization completes, so the slot is
     * resolved at that moment, not at launch.
     */
    private void handleUserInfoAction() {
        if (OauthHelper.isAuthenticated(this, SHARE_MEDIA.SINA)) {
            fetchPlatformInfo(KTPluginUmengSinaWeibo.sSSOCallback);
            // fetchPlatformInfo already holds the callback reference, so clearing the slot here
            // does not affect the pending result.
            KTPluginUmengSinaWeibo.sSSOCallback = null;
        } else {
            KTLog.d("KTPluginUmengSinaWeiboActivity", "not auth, authing...");
            doAuthorize(new KTPluginExecutor.Callback() {
                @Override
                public void onExecutionSuccess(Object result) {
                    if (null != result && result instanceof KTSNSAccount) {
                        KTSNSAccount account = (KTSNSAccount) result;
                        if (null != account.getUserId()) {
                            fetchPlatformInfo(KTPluginUmengSinaWeibo.sSSOCallback);
                            KTPluginUmengSinaWeibo.sSSOCallback = null;
                        }
                    }
                }

                @Override
                public void onExecutionFailure(KTPluginError error) {
                    // The authorization error itself is passed on unchanged, with its 11005 or
                    // 11006 code.
                    KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengSinaWeibo.sSSOCallback, error);
                    KTPluginUmengSinaWeibo.sSSOCallback = null;
                }
            });
        }
    }

    /**
     * Re-installs the SSO handler because this path can run without doAuthorize. Success needs
     * status 200 and a non-null map; anything else is reported as 10001 with the status in the
     * text. Both branches finish the activity.
     */
    private void fetchPlatformInfo(final KTPluginExecutor.Callback callback) {
        socialService.getConfig().setSsoHandler(new SinaSsoHandler());
        socialService.getPlatformInfo(this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                KTLog.d("KTPluginUmengSinaWeiboActivity", "" + info);
                if (status == 200 && info != null) {
                    KTPluginExecutor.dispatchExecutionSuccess(callback, toSnsUser(info));
                } else {
                    KTLog.e("KTPluginUmengSinaWeiboActivity", "get UserInfo fail. error code: " + status);
                    KTPluginExecutor.dispatchExecutionFailure(callback,
                            new KTPluginError(
                                    10001,
                                    "code: " + status, "", "",
                                    KTPluginUmengSinaWeiboActivity.this));
                }
                finish();
            }
        });
    }

    /**
     * Each field is type-checked. A missing or wrongly typed value is logged and left unset rather
     * than failing the conversion, so a partial user is still returned.
     */
    private KTSNSUser toSnsUser(Map<String, Object> info) {
        KTSNSUser user = new KTSNSUser();
        //微博
        user.setSnsType(KTPluginUmengSinaWeibo.getSnsName(this));

        //avatarUrl 头像地址
        Object imgUrlObj = info.get("profile_image_url");
        if (null != imgUrlObj && imgUrlObj instanceof String) {
            user.setAvatarUrl((String) imgUrlObj);
        } else {
            KTLog.e("KTPluginUmengSinaWeiboActivity", "Request User Info error: params 'profile_image_url' null | not a String");
        }

        //nickname and screenName 昵称
        Object nameObj = info.get("screen_name");
        if (null != nameObj && nameObj instanceof String) {
            user.setNickname((String) nameObj);
            user.setScreenName((String) nameObj);
        } else {
            KTLog.e("KTPluginUmengSinaWeiboActivity", "Request User Info error: params 'screen_name' null | not a String");
        }


        user.setCity("");

        //userId: long-integer as string object
        Object useridObj = info.get("uid");
        if (null != useridObj) {
            user.setUserId(useridObj.toString());
        } else {
            KTLog.e("KTPluginUmengSinaWeiboActivity", "Request User Info error: params 'uid' null | not a Long");
        }

        Object genderObj = info.get("gender");
        if (null != genderObj && genderObj instanceof Integer) {
            // Only 0 maps to 1; any other Integer maps to 2. For example, 1 gives 2 and 0 gives 1.
            int gender = ((Integer) genderObj).intValue() == 0 ? 1 : 2;
            user.setGender(gender);
        } else {
            KTLog.e("KTPluginUmengSinaWeiboActivity", "Request User Info error: params 'gender' null | not a Integer");
        }
        return user;
    }

    private int countCharacters(String string) {
        int count = 0;

        for (int i = 0; i < string.length(); i++) {
            int c = string.charAt(i);

            if (c > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Builds the status as url, a space, then content, cut to CHARACTER_LIMIT chars. It also sets
     * the title, image and target URL, then shares directly, reporting to the static slot and
     * clearing it afterwards.
     */
    private void doShare(Bundle bundle) {
        String title = bundle.getString("title");
        String content = bundle.getString("content");
        String url = bundle.getString("url");
        String image = bundle.getString("image");

        KTLog.d("KTPluginUmengSinaWeiboActivity", "sina share...");
        SinaShareContent sinaShareContent = new SinaShareContent();
        sinaShareContent.setTitle(title);


        // A missing url or content is joined in as the text null. For example, url null and
        // content "hi" give "null hi".
        int count = countCharacters(url + " " + content);

        String status = "";
        // Cuts at exactly 140 chars. For example, a 20-char url plus a 200-char content makes 221
        // chars, trimmed to the first 140, so the end of the content is dropped.
        if (count >= CHARACTER_LIMIT) {
            status = (url + " " + content).substring(0, CHARACTER_LIMIT);
        } else {
            status = url + " " + content;
        }

        sinaShareContent.setShareContent(status);
        // The image extra is passed as given to UMImage; this activity does not check it.
        sinaShareContent.setShareImage(new UMImage(this, image));
        sinaShareContent.setTargetUrl(url);
        socialService.setShareMedia(sinaShareContent);
        socialService.getConfig().setSsoHandler(new SinaSsoHandler());
        socialService.getConfig().closeToast();//close system toast
        socialService.directShare(this, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA shareMedia, int status, SocializeEntity info) {
                //status: 分享结果的状态码
                if (status == 200 && null != info) {
                    KTLog.d("KTPluginUmengSinaWeiboActivity", "Share success SHARE_MEDIA: "
                            + shareMedia + " | code: " + status
                            + " | content: " + info.getShareContent());
                    // Success reports the share content echoed back in the returned entity, not
                    // the local status string.
                    KTPluginExecutor.dispatchExecutionSuccess(KTPluginUmengSinaWeibo.sSSOCallback, info.getShareContent());
                    KTPluginUmengSinaWeibo.sSSOCallback = null;
                } else {
                    KTLog.e("KTPluginUmengSinaWeiboActivity", "Share fail. error code: " + status);
                    KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengSinaWeibo.sSSOCallback,
                            new KTPluginError(
                                    10001,
                                    "code: " + status, "", "",
                                    KTPluginUmengSinaWeiboActivity.this));
                    KTPluginUmengSinaWeibo.sSSOCallback = null;
                }
                finish();
            }
        });
    }

    /**
     * Captures the callback from the static slot at launch into a local, so a later overwrite of
     * the slot does not redirect this result. This path never clears the slot.
     */
    private void handleGetFriends() {
        KTLog.d("KTPluginUmengSinaWeiboActivity", "do get friends");
        final KTPluginExecutor.Callback callback = KTPluginUmengSinaWeibo.sSSOCallback;
        if (OauthHelper.isAuthenticated(this, SHARE_MEDIA.SINA)) {
            fetchFriends(callback);
        } else {
            KTLog.d("KTPluginUmengSinaWeiboActivity", "not auth, authing...");
            doAuthorize(new KTPluginExecutor.Callback() {
                @Override
                public void onExecutionSuccess(Object result) {
                    if (null != result && result instanceof KTSNSAccount) {
                        // Only the result's type is checked before fetching; doAuthorize already
                        // required a non-empty uid.
                        fetchFriends(callback);
                    } else {
                        String error = "auth failed... return param is not KTSNSAccount or null";
                        KTLog.e("KTPluginUmengSinaWeiboActivity", error);
                        KTPluginExecutor.dispatchExecutionFailure(callback,
                                new KTPluginError(
                                        10001,
                                        error,
                                        "", "",
                                        KTPluginUmengSinaWeiboActivity.this));
                    }
                }

                @Override
                public void onExecutionFailure(KTPluginError error) {
                    KTPluginExecutor.dispatchExecutionFailure(callback, error);
                }
            });
        }
    }

    /**
     * Success needs status 200 and a non-null list; otherwise 10001 is reported with the status.
     * Both branches finish the activity.
     */
    private void fetchFriends(final KTPluginExecutor.Callback callback) {
        socialService.getFriends(this, new SocializeListeners.FetchFriendsListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, List<UMFriend> friends) {
                if (status == 200 && null != friends) {
                    KTPluginExecutor.dispatchExecutionSuccess(callback, toSnsUsers(friends));
                } else {
                    KTLog.e("KTPluginUmengSinaWeiboActivity", "get friends fail");
                    KTPluginExecutor.dispatchExecutionFailure(callback,
                            new KTPluginError(
                                    10001,
                                    "code: " + status, "", "",
                                    KTPluginUmengSinaWeiboActivity.this));
                }
                finish();
            }
        }, SHARE_MEDIA.SINA);
    }

    /**
     * Maps each Umeng friend's usid and name in list order. An empty friend list gives an empty
     * result, which is still reported as success.
     */
    private ArrayList<KTSNSUser> toSnsUsers(List<UMFriend> friends) {
        ArrayList<KTSNSUser> ktUsers = new ArrayList<KTSNSUser>();
        for (UMFriend user : friends) {
            KTSNSUser ktUser = new KTSNSUser();
            String uid = user.getUsid();
            ktUser.setUserId(uid);
            ktUser.setScreenName(user.getName());
            //暂时把screenName作为nickname
            ktUser.setNickname(user.getName());
            ktUser.setSnsType(KTPluginUmengSinaWeibo.getSnsName(this));
            ktUsers.add(ktUser);
        }
        return ktUsers;
    }

    /**
     * Hands the result to the SSO handler registered for this request code, which lets the pending
     * OAuth listener complete. The activity then finishes, whether or not a handler matched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSsoHandler ssoHandler = socialService.getConfig()
                .getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        finish();
    }
}
