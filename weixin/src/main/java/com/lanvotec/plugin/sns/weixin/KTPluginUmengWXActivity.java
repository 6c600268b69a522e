/*
 * Runs a single WeChat operation through the Umeng social SDK and then closes itself; the
 * operation is picked by the "action" intent extra: authorize, fetch user info, or share. onCreate
 * reads the WeChat app id and secret from manifest meta-data, then dispatches, and each
 * operation's SDK listener reports through KTPluginExecutor and calls finish(). Authorize and
 * user-info capture the static KTPluginUmengWX.sSSOCallback when the activity starts. Sharing
 * instead reads that static field when the result arrives and clears it afterwards.
 */
package com.lanvotec.plugin.sns.weixin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.weixin.resources.R;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.Map;

public class KTPluginUmengWXActivity extends android.app.Activity {

	/**
	 * Descriptor passed to UMServiceFactory together with RequestType.SOCIAL to obtain the social
	 * service used by every operation here.
	 */
	public final static String DESCRIPTOR = "com.umeng.share";
	/**
	 * Compared with equals, so a missing or unknown action value starts no operation at all.
	 */
	public static final String KEY_ACTION = "action";
	public static final String KEY_ACTION_AUTH = "action.auth";// 微信认证
	public static final String KEY_ACTION_GETINFO = "action.getinfo";// 获取微信用户信息
	public static final String KEY_ACTION_SHARE = "action.share";// 分享到图文、朋友圈
	public static final String KEY_ACTION_GETFRIENDS = "action.getfriends";// 获取微信好友
	/**
	 * Matched against the two localized target strings in shareContent; any other value, including
	 * null, shares to the circle.
	 */
	public static final String KEY_TARGET = "target";// 分享目标
	public static final String KEY_APPID = "appid";// 微信应用ID

	private UMSocialService socialService;
	private Context context;
	/**
	 * Both credentials are filled in onCreate before dispatch, because every UMWXHandler built
	 * below is constructed with them.
	 */
	private String appId = null;
	private String appSecret = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		R.init(this);
		socialService = UMServiceFactory.getUMSocialService(DESCRIPTOR,
				RequestType.SOCIAL);// 初始化
		context = this;

		// 1. 解析参数
		Intent intent = getIntent();
		String action = intent.getStringExtra(KEY_ACTION);
		String target = intent.getStringExtra(KEY_TARGET);
		// Non-null whenever an action matched, since the action itself arrived as an extra;
		// shareContent reads fields from it without a null check.
		Bundle bundle = intent.getExtras();

		appId = SysUtils.getMetaData(this, "WEIXIN_APPID");
		appSecret = SysUtils.getMetaData(this, "WEIXIN_APP_SECRET");
		if (KEY_ACTION_AUTH.equals(action)) {
			// 2. 微信授权
			this.authorize(KTPluginUmengWX.sSSOCallback);
		} else if (KEY_ACTION_GETINFO.equals(action)) {
			// 3. 获得用户信息接口
			this.fetchUserInfo(KTPluginUmengWX.sSSOCallback);
		} else if (KEY_ACTION_SHARE.equals(action)) {
			// 4. 分享多媒体信息至微信好友与朋友圈
			this.shareContent(target, bundle);
		} else if (KEY_ACTION_GETFRIENDS.equals(action)) {
			// not implemented
		}
	}

	/**
	 * 授权认证
	 * 
	 * @param callback
	 */
	private void authorize(final KTPluginExecutor.Callback callback) {
		KTLog.d(KTPluginUmengWXActivity.class.getSimpleName(), "doAuthorize...");
		KTLog.d(KTPluginUmengWXActivity.class.getSimpleName(),
				"weixin authorize....");
		// The WeChat handler is registered with the SDK before doOauthVerify, so the WEIXIN
		// platform is available when verification runs.
		UMWXHandler wxHandler = new UMWXHandler(context, appId, appSecret);
		wxHandler.addToSocialSDK();
		socialService.doOauthVerify(context, SHARE_MEDIA.WEIXIN,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						KTLog.e(KTPluginUmengWXActivity.class.getSimpleName(),
								"authorize fail. plaform is " + platform.name(),
								e);
						// The same code 11006 is used below when the result lacks a uid; a cancel
						// reports 11005 instead.
						KTPluginError error = new KTPluginError(
								11006,
								"authorize fail. plaform is "
										+ platform.name(), "", "",
								KTPluginUmengWXActivity.this);
						KTPluginExecutor.dispatchExecutionFailure(
								KTPluginUmengWX.sSSOCallback, error);
						KTPluginUmengWXActivity.this.finish();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// A result bundle without a non-empty uid counts as a failure even though
						// the SDK called onComplete.
						if (value == null || TextUtils.isEmpty(value.getString("uid"))) {
							KTLog.e(KTPluginUmengWXActivity.class.getSimpleName(),
									"authorize fail. data null or uid null. plaform is "
											+ platform.name());
							KTPluginError error = new KTPluginError(
									11006,
									"authorize fail. plaform is "
											+ platform.name(),
									"data null or uid null", "", KTPluginUmengWXActivity.this);
							KTPluginExecutor.dispatchExecutionFailure(callback,
									error);
						} else {
							String uid = value.getString("uid");
							String access_token = value.getString("access_token");
							String expires_in = value.getString("expires_in");

							KTSNSAccount account = new KTSNSAccount();
							account.setUserId(uid);
							account.setAccessToken(access_token);
							String name = KTPluginUmengWX.platformName(context);
							account.setSnsId(name);
							// expires_in is a String, so this resolves to String.valueOf(Object),
							// and a missing value is stored as the text "null".
							account.setTokenExitTime(String.valueOf(expires_in));
							// The account is persisted under the platform name before the callback
							// is told of success, so a caller reading saved accounts from the
							// callback can see it.
							KTSNSUtils.saveAccount(context, account, name);
							KTPluginExecutor.dispatchExecutionSuccess(callback,
									account);
							
						}
						// Reached on both the success and the failure branch, so the activity
						// closes once per result.
						KTPluginUmengWXActivity.this.finish();
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						KTPluginError error = new KTPluginError(
								11005, "", "", "",KTPluginUmengWXActivity.this);
						KTPluginExecutor.dispatchExecutionFailure(callback,
								error);
						KTPluginUmengWXActivity.this.finish();
					}
				});
	}

	/**
	 * 获取用户信息
	 * 
	 * @param callback
	 */
	private void fetchUserInfo(final KTPluginExecutor.Callback callback) {
		socialService.getPlatformInfo(context, SHARE_MEDIA.WEIXIN,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// Both conditions are required: status 200 with a null map is reported as
						// a failure with message "code: 200".
						if (info != null && status == 200) {
							KTPluginExecutor.dispatchExecutionSuccess(callback,
									toSnsUser(info));
						} else {
							KTLog.e(KTPluginUmengWXActivity.class
									.getSimpleName(), "get UserInfo fail. error code: "
									+ status);
							KTPluginError error = new KTPluginError(
									10001,
									"code: " + status, "", "", KTPluginUmengWXActivity.this);
							KTPluginExecutor.dispatchExecutionFailure(callback,
									error);
						}
						KTPluginUmengWXActivity.this.finish();
					}
				});
	}

	/**
	 * Builds a user from the platform map field by field; a missing or wrongly typed field is
	 * logged and left unset instead of failing the whole conversion.
	 */
	private KTSNSUser toSnsUser(Map<String, Object> info) {
		KTSNSUser user = new KTSNSUser();

		user.setSnsType(KTPluginUmengWX.platformName(context));
		// 解析头像地址
		Object purl = info.get("headimgurl");
		if (null != purl && purl instanceof String) {
			user.setAvatarUrl((String) purl);
		} else {
			KTLog.e(KTPluginUmengWXActivity.class.getSimpleName(),
					"Request User Info error: params 'profile_image_url' null | not a String");
		}

		// 截取显示名称
		Object nick = info.get("nickname");
		if (null != nick && nick instanceof String) {
			user.setNickname((String) nick);
			user.setScreenName((String) nick);
		} else {
			KTLog.e(KTPluginUmengWXActivity.class.getSimpleName(),
					"Request User Info error: params 'screen_name' null | not a String");
		}

		// City is always set to the empty string, regardless of what the map holds.
		user.setCity("");// 城市置空

		// 解析UID
		Object uid = info.get("uid");
		// Any non-null uid type is accepted and turned into text, e.g. a Long 123 becomes "123".
		if (null != uid) {
			user.setUserId(uid.toString());
		} else {
			KTLog.e(KTPluginUmengWXActivity.class.getSimpleName(),
					"Request User Info error: params 'uid' null | not a Long");
		}

		// 设置性别
		Object gender = info.get("sex");
		// Only Integer values are taken; values above 2 become 0 (5 gives 0, 1 stays 1), while 0,
		// 2 and negative numbers pass through unchanged.
		if (null != gender && gender instanceof Integer) {
			// 大于2的值统一为0
			user.setGender((Integer) gender > 2 ? 0 : (Integer) gender);
		} else {
			KTLog.e(KTPluginUmengWXActivity.class.getSimpleName(),
					"Request User Info error: params 'sex' null | not a Integer");
		}
		return user;
	}

	/**
	 * 内容分享，分享至微信好友或朋友圈
	 * 
	 * @param target
	 * @param bundle
	 */
	private void shareContent(String target, Bundle bundle) {
		// The target is compared with these two resource strings, so the caller must send exactly
		// the localized text.
		String strWX = getResources().getString(R.string.weixin_target);
		String strWXGroup = getResources().getString(R.string.weixin_group_target);
		SHARE_MEDIA share_media;
		// Missing keys yield null, and the image is attached only when bytes are present.
		String title = bundle.getString("title");
		String content = bundle.getString("content");
		String url = bundle.getString("url");
		byte[] image = bundle.getByteArray("image");
		// The friends branch gives the handler a title and installs it as the SSO handler before
		// setting the share media.
		if (strWX.equals(target)) {
			KTLog.d(KTPluginUmengWXActivity.class.getSimpleName(),
					"weixin share");
			UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
			wxHandler.addToSocialSDK();
			wxHandler.setTitle(title);
			socialService.getConfig().setSsoHandler(wxHandler);

			WeiXinShareContent wxShareContent = new WeiXinShareContent();
			wxShareContent.setTitle(title);
			wxShareContent.setShareContent(content);
			wxShareContent.setTargetUrl(url);
			if (image != null)
				wxShareContent.setShareMedia(new UMImage(this, image));
			socialService.setShareMedia(wxShareContent);
			share_media = SHARE_MEDIA.WEIXIN;
		} else if (strWXGroup.equals(target)) {
			// Unlike the default branch, this circle branch neither sets a title on the handler
			// nor installs it as the SSO handler.
			UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
			wxHandler.setToCircle(true);
			wxHandler.addToSocialSDK();

			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setShareContent(content);
			circleMedia.setTitle(title);
			if (image != null)
				circleMedia.setShareMedia(new UMImage(this, image));
			circleMedia.setTargetUrl(url);
			socialService.setShareMedia(circleMedia);
			share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
		} else {// 默认分享
			KTLog.d(KTPluginUmengWXActivity.class.getSimpleName(),
					"weixin group share...");
			UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
			wxHandler.setToCircle(true);
			wxHandler.addToSocialSDK();
			wxHandler.setTitle(title);
			socialService.getConfig().setSsoHandler(wxHandler);

			CircleShareContent circleShareContent = new CircleShareContent();
			circleShareContent.setTitle(title);
			circleShareContent.setShareContent(content);
			circleShareContent.setTargetUrl(url);
			if (image != null)
				circleShareContent.setShareMedia(new UMImage(this, image));
			socialService.setShareMedia(circleShareContent);
			share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
		}
        // 关闭默认Toast
		socialService.getConfig().closeToast();
		// directShare posts straight to the chosen platform; share_media is assigned on every
		// branch above, so it is always set here.
		socialService.directShare(this,share_media, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
				
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int status,
					SocializeEntity entity) {
				// Success needs status 200 and a non-null entity; otherwise the status code is
				// reported with error 10001.
				if (status == 200 && null != entity) {
					KTLog.d(KTPluginUmengWXActivity.class.getSimpleName(),
							"Share success SHARE_MEDIA: " + platform + " | code: "
									+ status + " | content: "
									+ entity.getShareContent());
					KTPluginExecutor.dispatchExecutionSuccess(
							KTPluginUmengWX.sSSOCallback,
							entity.getShareContent());
					// The static callback is cleared after each result, so a later share sees null
					// unless the caller sets it again before starting the activity.
					KTPluginUmengWX.sSSOCallback = null;
				} else {
					KTLog.e(KTPluginUmengWXActivity.class.getSimpleName(),
							"Share fail. error code: " + status);
					KTPluginError error = new KTPluginError(
							10001, "code: " + status,
							"", "", KTPluginUmengWXActivity.this);
					KTPluginExecutor.dispatchExecutionFailure(
							KTPluginUmengWX.sSSOCallback, error);
					KTPluginUmengWX.sSSOCallback = null;
				}
				// Closes the activity after either outcome, matching the other operations.
				KTPluginUmengWXActivity.this.finish();
			}
		});
	}
}
