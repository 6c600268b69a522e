/*
 * Carries out the QQ operation that KTPluginUmengQQ asks for, chosen by the "action" extra read in
 * onCreate: QZone authorization, user-info lookup or a QQ share, all through Umeng's
 * UMSocialService using the QQ_APPID and QQ_APPKEY metadata. Each operation registers an SSO
 * handler on the service config, and onActivityResult forwards the QQ client's reply to that
 * handler by request code. User-info lookup first authorizes when no QZone token exists, then
 * chains into the lookup. Every listener reports to a callback and then finishes the activity.
 */
package com.lanvotec.plugin.sns.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.util.Map;

/**
 * <p/>
 * {@link KTPluginUmengQQ} 的授权、获取用户信息和分享由该Activity按action统一执行；<p/>
 * 授权回调由 {@link #onActivityResult(int, int, android.content.Intent)} 接收。
 */
public class KTPluginUmengQQActivity extends Activity {

	/**
	 * Key passed to UMServiceFactory to obtain the social service used for every operation.
	 */
	public static final String DESCRIPTOR = "com.umeng.share";

	/**
	 * Extra holding one of the action values below, compared with equals in onCreate.
	 */
	public static final String KEY_ACTION = "action";
	public static final String KEY_ACTION_AUTH = "action.auth";
	public static final String KEY_ACTION_GETINFO = "action.getinfo";
	public static final String KEY_ACTION_SHARE = "action.share";
	public static final String KEY_ACTION_GETFRIENDS = "action.getfriends";

	public static final String KEY_APPID = "appid";
	public static final String KEY_TARGET = "target";



	/**
	 * All three are set in onCreate before any action runs, and every operation depends on them.
	 */
	private UMSocialService umengService;
	private String appId;
	private String appKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch methods in KTPluginUmengQQ always put KEY_ACTION, so extras are present for
		// those launches.
		Bundle bundle = getIntent().getExtras();
		String action = bundle.getString(KEY_ACTION);
		umengService = UMServiceFactory.getUMSocialService(DESCRIPTOR, RequestType.SOCIAL);
		appId = SysUtils.getMetaData(this, "QQ_APPID");
		appKey = SysUtils.getMetaData(this, "QQ_APPKEY");
		if (KEY_ACTION_AUTH.equals(action)) {
			doAuthorize(KTPluginUmengQQ.sSSOCallback);
		} else if (KEY_ACTION_GETINFO.equals(action)) {
			fetchUserInfo(); //会先去授权，条件满足后得到用户信息
		} else if (KEY_ACTION_SHARE.equals(action)) {
			doShare(bundle);
		}
	}

	private void doAuthorize(final KTPluginExecutor.Callback callback) {
		KTLog.d("KTPluginUmengQQActivity","doAuthorize...");
		// Registering the handler before doOauthVerify lets onActivityResult find it by request
		// code when QQ returns.
		UMSsoHandler qzoneSsoHandler = new QZoneSsoHandler(this,appId,appKey);
		umengService.getConfig().setSsoHandler(qzoneSsoHandler);
		umengService.getConfig().closeToast();
		umengService.doOauthVerify(this, SHARE_MEDIA.QZONE, new SocializeListeners.UMAuthListener() {

			@Override
			public void onStart(SHARE_MEDIA media) {
			}

			// 授权失败
			@Override
			public void onError(SocializeException exception, SHARE_MEDIA media) {
				KTLog.e("KTPluginUmengQQActivity",
						"authorize fail. plaform is " + media.name(), exception);
				KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengQQ.sSSOCallback,
						new KTPluginError(11006,
								"authorize fail. plaform is " + media.name(), "", "", KTPluginUmengQQActivity.this));
				KTPluginUmengQQActivity.this.finish();
			}

			// 授权成功
			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				Log.d("KTPluginUmengQQActivity",
						"authorize complete. platform is " + platform);
				// Success requires a non-empty uid. The token and expiry are copied as given, so a
				// missing expires_in is stored as the text "null" by String.valueOf.
				if (value != null
						&& !TextUtils.isEmpty(value.getString("uid"))) {
					// uid不为空，获取授权信息成功
					String uid = value.getString("uid");
					String accessToken = value.getString("access_token");
					String expiresIn = value.getString("expires_in");
					KTSNSAccount account = new KTSNSAccount();
					account.setUserId(uid);
					account.setAccessToken(accessToken);
					String snsType = KTPluginUmengQQ.getPlatformName(KTPluginUmengQQActivity.this);
					account.setSnsId(snsType);
					account.setTokenExitTime(String.valueOf(expiresIn));
					// 数据保存
					KTSNSUtils.saveAccount(KTPluginUmengQQActivity.this, account, snsType);
					KTPluginExecutor.dispatchExecutionSuccess(callback,
							account);


				} else {
					// 获取授权数据失败
					KTLog.e("KTPluginUmengQQActivity", "authorize fail. data null or uid null. plaform is " + platform.name());
					KTPluginExecutor.dispatchExecutionFailure(callback,
							new KTPluginError(11006,
									"authorize fail. plaform is " + platform.name(), "data null or uid null", "", KTPluginUmengQQActivity.this));

				}

				KTPluginUmengQQActivity.this.finish();
			}

			// 授权撤销
			@Override
			public void onCancel(SHARE_MEDIA media) {
				// A cancelled authorization is reported as error 11005 with empty texts.
				KTPluginExecutor.dispatchExecutionFailure(callback,
						new KTPluginError(11005,
								"", "", "", KTPluginUmengQQActivity.this));

				KTPluginUmengQQActivity.this.finish();
			}
		});
	}

	private void fetchUserInfo() {
		// With a stored QZone token the lookup starts at once. Otherwise doAuthorize runs with an
		// inner callback that starts the lookup only after a successful authorization.
		if (OauthHelper.isAuthenticated(this, SHARE_MEDIA.QZONE)) {
			loadPlatformInfo(KTPluginUmengQQ.sSSOCallback);
			// Clearing is safe for this lookup because loadPlatformInfo has already captured the
			// callback as its parameter.
			KTPluginUmengQQ.sSSOCallback = null;
		} else {
			KTLog.d("KTPluginUmengQQActivity","not auth, authing...");
			doAuthorize(new KTPluginExecutor.Callback() {

				@Override
				public void onExecutionSuccess(Object result) {
					if (null != result && result instanceof KTSNSAccount
							&& null != ((KTSNSAccount) result).getUserId()) {
						// sSSOCallback is read here, when authorization finishes, not when
						// fetchUserInfo was called.
						loadPlatformInfo(KTPluginUmengQQ.sSSOCallback);
						KTPluginUmengQQ.sSSOCallback = null;
					}
				}

				@Override
				public void onExecutionFailure(KTPluginError error) {
					KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengQQ.sSSOCallback, error);
					KTPluginUmengQQ.sSSOCallback = null;
				}
			});
		}
	}

	private void loadPlatformInfo(final KTPluginExecutor.Callback callback) {
		UMSsoHandler qzoneSsoHandler = new QZoneSsoHandler(this,appId,appKey);
		umengService.getConfig().setSsoHandler(qzoneSsoHandler);
		umengService.getPlatformInfo(this, SHARE_MEDIA.QZONE,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						KTLog.d("KTPluginUmengQQActivity",info + "");
						// Only status 200 with a non-null map counts as success. Any other status
						// is reported as error 10001 with the text "code: " plus the status.
						if (status == 200 && info != null) {
							KTPluginExecutor.dispatchExecutionSuccess(callback,
									toSnsUser(info));
						} else {
							KTLog.e("KTPluginUmengQQActivity","get UserInfo fail. error code: " + status);
							KTPluginExecutor.dispatchExecutionFailure(callback,
									new KTPluginError(
											10001, "code: "
											+ status, "", "", KTPluginUmengQQActivity.this));
						}

						KTPluginUmengQQActivity.this.finish();
					}
				});

	}

	/**
	 * Builds the user from Umeng's QZone info map. Avatar, name and gender are set only when they
	 * have the expected type, and a mismatch is logged and the field left unset.
	 */
	private KTSNSUser toSnsUser(Map<String,Object> info) {
		KTSNSUser user = new KTSNSUser();
		String snsType = KTPluginUmengQQ.getPlatformName(this);
		user.setSnsType(snsType);
		Object thumb = info.get("profile_image_url"); // 头像
		if (null != thumb && thumb instanceof String) {
			user.setAvatarUrl((String) thumb);
		} else {
			KTLog.e("KTPluginUmengQQActivity",
					"Request User Info error: params 'profile_image_url' null | not a String");
		}

		Object nickname =  info.get("screen_name");
		if (null != nickname && nickname instanceof String) {
			user.setNickname((String) nickname);
			// The single screen_name value fills both nickname and screen name.
			user.setScreenName((String) nickname);
		} else {
			KTLog.e("KTPluginUmengQQActivity",
					"Request User Info error: params 'screen_name' null | not a String");
		}
		user.setCity("");
		Object uid =  info.get("uid");
		user.setUserId((String)uid);
		Object sex = info.get("gender"); // 性别：0记为1，其他记为2
		if (null != sex && sex instanceof Integer) {
			// Gender 0 maps to 1 and any other integer maps to 2, for example 1 becomes 2.
			int gender = ((Integer) sex).intValue() == 0 ? 1 : 2;
			user.setGender(gender);
		} else {
			KTLog.e("KTPluginUmengQQActivity",
					"Request User Info error: params 'gender' null | not a Integer");
		}
		return user;
	}

	/**
	 * Reads the bundle built by launchShareActivity. The url serves both as the content's
	 * constructor argument and as its target URL.
	 */
	private void doShare(Bundle bundle) {
		String content = bundle.getString("content");
		String title = bundle.getString("title");
		String url = bundle.getString("url");
		byte[] image = bundle.getByteArray("image");
		KTLog.d("KTPluginUmengQQActivity", "qq share...");

		QQShareContent qqShareContent = new QQShareContent(url);
		qqShareContent.setShareContent(content);
		qqShareContent.setTitle(title);
		if (image!=null) {
			qqShareContent.setShareMedia(new UMImage(this, image));
		}
		qqShareContent.setTargetUrl(url);
		umengService.setShareMedia(qqShareContent);


		// Sharing uses the QQ SSO handler and SHARE_MEDIA.QQ, while authorization uses the QZone
		// handler.
		UMSsoHandler qqSsoHandler = new UMQQSsoHandler(this,appId,appKey);
		umengService.getConfig().setSsoHandler(qqSsoHandler);
		umengService.getConfig().closeToast();
		umengService.directShare(this, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA media, int status, SocializeEntity entity) {
				// On success the shared content from the returned entity is the callback result.
				// Both branches clear sSSOCallback before finishing.
				if (status == 200 && null != entity) {
					// 分享内容成功
					KTLog.d("KTPluginUmengQQActivity","Share success SHARE_MEDIA: " + media + " | code: " + status
							+ " | content: " + entity.getShareContent());
					KTPluginExecutor.dispatchExecutionSuccess(KTPluginUmengQQ.sSSOCallback,
							entity.getShareContent());
					KTPluginUmengQQ.sSSOCallback = null;

				} else {
					KTLog.e("KTPluginUmengQQActivity", "Share fail. error code: " + status);
					KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengQQ.sSSOCallback,
							new KTPluginError(10001,
									"code: " + status, "", "", KTPluginUmengQQActivity.this));
					KTPluginUmengQQ.sSSOCallback = null;

				}
				KTPluginUmengQQActivity.this.finish();
			}
		});
	}

	/**
	 * 接收授权回调，交给对应的SsoHandler处理。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finds the handler registered earlier through setSsoHandler by request code. finish is
		// called after forwarding, whether or not a handler matched.
		UMSsoHandler handler = umengService.getConfig().getSsoHandler(requestCode);
		if (handler != null) {
			handler.authorizeCallBack(requestCode, resultCode, data);
		}
		finish();
	}
}
