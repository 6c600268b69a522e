/*
 * Shares a webpage link to WeChat and signs users in through WeChat OAuth, then loads their
 * profile. onCreate reads the app id and secret from manifest meta-data, records configuration
 * errors and creates the IWXAPI instance. postStatus and authorize send a request through wxApi
 * and install a one-shot listener in the static WXRespDispatcher.listener, which answers the
 * callback when the reply reaches it and then clears itself. A successful authorization trades the
 * returned code for tokens and saves the account. requestUserInfo refreshes the saved tokens
 * before fetching the profile, and falls back to authorize when no account is stored.
 */
package com.lanvotec.plugin.sns.weixin;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.weixin.res.WeiXinRes;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KTPluginWeiXin extends KTPluginSnsBase {
	/**
	 * Built on the first property call and kept afterwards; holds four fixed keys.
	 */
	private HashMap<String, Object> properties;
	/**
	 * Created in onCreate and replaced by initWxApi on every postStatus; checkAvailability and
	 * authorize use whichever instance is current.
	 */
	private IWXAPI wxApi;
	/**
	 * Configuration errors found once in onCreate; integrationError returns a copy of them.
	 */
	private ArrayList<KTPluginError> errors;
	private String appId;
	private String appSecret;

	@Override
	public void onCreate(Context context) {
		// Runs before loadMetaData and checkWeiXinConfig, which read strings through WeiXinRes
		// ids.
		WeiXinRes.init(context);
		loadMetaData(context);
		// No callback is passed here, so config problems are only recorded, not dispatched.
		// integrationError returns a copy of this list, plus the test-key error when it applies.
		errors = checkWeiXinConfig(context, null);
		// Created without registerApp; registration happens only in initWxApi.
		wxApi = WXAPIFactory.createWXAPI(context, appId, false);
	}

	/**
	 * Reads title, content, target, url and image from params. Returns false after a failure has
	 * been dispatched, true once the request has gone through sendWebpage and the listener is
	 * installed. true does not mean the share succeeded; the outcome reaches the callback only
	 * through the listener below. When the thumbnail fails with 11003, nothing is sent, yet the
	 * listener is still installed and true is returned.
	 */
	@Override
	public boolean postStatus(final Context context, HashMap params, final KTPluginExecutor.Callback callback) {
		KTLog.d("KTPluginWeiXin","KTPluginWeiXin.postStatus");
		// checkAvailability has already dispatched its own failure, so only false is returned
		// here.
		if (!checkAvailability(context, params, callback)) {
			return false;
		}

		final String title = (String) params.get("title");
		final String content = (String) params.get("content");
		final String target = (String) params.get("target");
		final String url = (String) params.get("url");

		/*** 校驗数据 */
		if (TextUtils.isEmpty(url)) {// 無URL.創建
			String description = context.getString(WeiXinRes.string.share_url_error_description);
			String failureReason = context.getString(WeiXinRes.string.share_url_error_reason);
			String recoverySuggestion = context.getString(WeiXinRes.string.share_url_error_suggestion);
			final KTPluginError ktError = new KTPluginError(
					11002, description,
					failureReason, recoverySuggestion, context);
			KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
			return false;
		}
		// Either a title or content is enough; only both being empty fails.
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) { // 內容,標題皆無值,創建錯誤
			String description = context.getString(WeiXinRes.string.share_text_error_description);
			String failureReason = context.getString(WeiXinRes.string.share_text_error_reason);
			String recoverySuggestion = context.getString(WeiXinRes.string.share_text_error_suggestion);
			final KTPluginError ktError = new KTPluginError(
					11002, description,
					failureReason, recoverySuggestion, context);
			KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
			return false;
		}
				
		// Recreates and registers the API with the current appId before each share.
		initWxApi(context, appId);

		// The raw image object is passed through; createThumbnail decides how to read it.
		sendWebpage(context, title, content, url, target,
				params.get("image"), callback);

		// Replaces any listener left by an earlier share or authorize. Mapping: user cancel gives
		// 11005 with empty texts; ERR_OK gives success with a null result; the four named SDK
		// error codes give 11007 with a localized reason; any other code gives 11007 with "error
		// unknown".
		WXRespDispatcher.listener = new WXRespListener() {
			@Override
			public void onResp(BaseResp resp) {
				switch (resp.errCode) {
					case BaseResp.ErrCode.ERR_USER_CANCEL:
						KTLog.d("KTPluginWeiXin", "action cancel");
						KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
								11005, "", "",
								"", context));
						break;
					case BaseResp.ErrCode.ERR_COMM:
						String description = context.getString(WeiXinRes.string.share_failed);
						KTPluginExecutor.dispatchExecutionFailure(
								callback,
								new KTPluginError(
										11007,
										"errorCode= " + BaseResp.ErrCode.ERR_COMM,
										description, "", context));
						break;
					case BaseResp.ErrCode.ERR_SENT_FAILED:
						description = context.getString(WeiXinRes.string.share_sent_failed);
						KTPluginExecutor.dispatchExecutionFailure(
								callback,
								new KTPluginError(
										11007,
										"errorCode= "
												+ BaseResp.ErrCode.ERR_SENT_FAILED,
										description, "", context));
						break;
					case BaseResp.ErrCode.ERR_AUTH_DENIED:
						description = context.getString(WeiXinRes.string.share_auth_denied);
						KTPluginExecutor.dispatchExecutionFailure(
								callback,
								new KTPluginError(
										11007,
										"errorCode= "
												+ BaseResp.ErrCode.ERR_AUTH_DENIED,
										description, "", context));
						break;
					case BaseResp.ErrCode.ERR_UNSUPPORT:
						description = context.getString(WeiXinRes.string.share_unsupported);
						KTPluginExecutor.dispatchExecutionFailure(
								callback,
								new KTPluginError(
										11007,
										"errorCode= "
												+ BaseResp.ErrCode.ERR_UNSUPPORT,
										description, "", context));
						break;
					case BaseResp.ErrCode.ERR_OK:
						KTLog.d("KTPluginWeiXin", "success");
						KTPluginExecutor.dispatchExecutionSuccess(callback, null);
						break;
					default:
						KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
								11007,
								"errorCode= " + resp.errCode, "error unknown",
								"", context));
						break;
				}
				
				// Cleared after any branch, so a later reply is not routed to this callback.
				WXRespDispatcher.listener = null;
			}// end onResp
		};// end WXRespListener

		return true;
	}// end postStatus

	/**
	 * Accepts a path String, a Bitmap or a byte array. Each one is scaled through optimizeBitmap
	 * to a 128 by 128 bound, encoded as JPEG, then squeezed below 32 KB by compressThumbnail. Any
	 * other type leaves bitmap null. The bytes become the message's thumbData.
	 */
	private static final byte[] createThumbnail(Context context, Object image,
			KTPluginExecutor.Callback callback) {

		Bitmap bitmap = null;
		if (image instanceof String) {

			String imgPath = (String) image;

			// An empty path only logs and leaves bitmap null.
			if (!TextUtils.isEmpty(imgPath)) {
				bitmap = BitmapUtil.optimizeBitmap(imgPath, 128, 128);
			} else {
				KTLog.d("KTPluginWeiXin", "image null");
			}

		} else if (image instanceof Bitmap) {
			bitmap = BitmapUtil.optimizeBitmap((Bitmap) image, 128, 128);

		} else if (image instanceof byte[]) {

			bitmap = BitmapUtil.optimizeBitmap((byte[]) image, 128, 128);
		}
		/*** 壓縮縮略圖 */
		byte[] data = compressThumbnail(BitmapUtil.bitmapToJpeg(bitmap), 32 * 1024);
		// The size is logged in whole KB by integer division, so a 20000-byte thumbnail logs 19.
		KTLog.e("KTPluginWeiXin", "WeiXin Share(Size): " + data.length / 1024);

		// A zero-length array means no JPEG quality got the thumbnail under 32 KB. Error 11003 is
		// dispatched, and the empty array is returned so that the caller sends nothing.
		if (data != null && data.length <= 0 && callback != null) {

			String description = context.getString(WeiXinRes.string.image_too_big_description);
			String recoverySuggestion = context
					.getString(WeiXinRes.string.image_too_big_suggestion);
			KTLog.e("KTPluginWeiXin", description + " "
					+ recoverySuggestion);
			KTLog.e("KTPluginWeiXin",
					"\u539f\u59cb\u56fe\u7247\u592a\u5927,\u5bfc\u81f4\u7f29\u7565\u56fe\u538b\u7f29\u8fc7\u540e\u8fd8\u5927\u4e8e32KB,\u8bf7\u5c06\u5206\u4eab\u5230\u5fae\u4fe1\u7684\u56fe\u7247\u8fdb\u884c\u9002\u5f53\u7f29\u5c0f.");
			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
					11003, description,
					description, recoverySuggestion, context));
		}
		return data;
	}

	/**
	 * @desc 分享
	 * @param context
	 * @param title
	 * @param content
	 * @param url
	 * @param scene
	 * @param image
	 */
	private void sendWebpage(Context context, String title, String content,
			String url, String scene, Object image, KTPluginExecutor.Callback callback) {

		// Builds a link message around url, adds title, description and an optional thumbnail,
		// then sends it to the scene chosen by target.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;

		WXMediaMessage message = new WXMediaMessage(
				webpage);

		// Empty title or content stays unset on the message instead of being sent as an empty
		// string.
		if (!TextUtils.isEmpty(title)) {
			message.title = title;
		}
		if (!TextUtils.isEmpty(content)) {
			message.description = content;
		}
		if (image != null) {

			byte[] data = createThumbnail(context, image, callback);
			// The thumbnail is only attached when createThumbnail returns an array. An empty one
			// has already been answered with 11003, so nothing is sent.
			if (data != null && data.length <= 0) {
				return;
			}
			// A null thumbnail sends the message without an image.
			if (data != null) {
				message.thumbData = data;
			}
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The tag is "webpage" followed by the current milliseconds, so successive shares get
		// distinct transactions.
		req.transaction = createTransaction("webpage");
		req.message = message;

		// Only a target equal to the localized target_timeline string selects the timeline scene;
		// null, empty or any other target goes to a single chat.
		if (context.getResources().getString(WeiXinRes.string.target_timeline)
				.equals(scene)) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else { // 默認好友
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		wxApi.sendReq(req);
	}

	/**
	 * Returns the input unchanged when it is already under maxSize. Otherwise it decodes the JPEG
	 * and re-encodes it at quality 100 * 0.8^n for n from 1 to 10, which gives 80, 64, 51, 40, 32,
	 * 26, 20, 16, 13 and 10, stopping at the first result under maxSize. When all ten attempts are
	 * too large, the buffer is left empty and a zero-length array comes back.
	 */
	private static final byte[] compressThumbnail(byte[] imageByte, int maxSize) {

		KTLog.d("KTPluginWeiXin", "cur Size = " + imageByte.length / 1024
				+ " KB");

		// The test is strict less-than, so an input of exactly 32768 bytes still goes through
		// recompression.
		if (imageByte == null || imageByte.length < maxSize) {
			return imageByte;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
		int count = 1;
		double factor = 1;
		boolean isCompleted = false;
		while (!isCompleted && count <= 10) {
			factor = Math.pow(0.8, count);
			final int quality = (int) (100 * factor);
			KTLog.d("KTPluginWeiXin", "quality = " + quality);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			KTLog.d("KTPluginWeiXin",
					"WeiXin Thumb Size = " + baos.toByteArray().length / 1024 + " KB");
			if (baos != null && baos.size() < maxSize) {
				isCompleted = true;
			} else {
				// Resetting discards the failed attempt, so the next size is measured on its own
				// output only.
				baos.reset();
				count++;
			}
		}

		// Returns the buffer, holding either the passing encoding or nothing, and recycles the
		// decoded bitmap.
		if (baos != null) {
			byte[] data = baos.toByteArray();
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			return data;
		}
		return imageByte;
	}

	/**
	 * @desc 創建標記事務,用於在微信中回調上下文中標誌
	 * @param type
	 * @return
	 */
	private String createTransaction(String type) {

		// A null type yields just the millisecond count.
		return type == null ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void initWxApi(Context context, String appId) {
		
		// Each call creates a fresh instance, registers appId and replaces the field.
		wxApi = WXAPIFactory.createWXAPI(context, appId, false);
		wxApi.registerApp(appId);
	}

	private void loadMetaData(Context context) {

		// Each value is loaded only while it is empty, so a value read once is kept.
		if (TextUtils.isEmpty(appId)) {
			appId = SysUtils.getMetaData(context, "WEIXIN_APPID");
		}

		if (TextUtils.isEmpty(appSecret)) {
			appSecret = SysUtils.getMetaData(context, "WEIXIN_APP_SECRET");
		}
	}// end loadMetaData

	/**
	 * Removes the account stored under getName, without any availability check, and reports
	 * success with a null result only when a callback is given.
	 */
	@Override
	public void clearAuthorization(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {
		KTSNSUtils.clearAuthorization(context, getName(context));
		if (callback != null) {
			KTPluginExecutor.dispatchExecutionSuccess(callback, null);
		}

	}// end clearAuthorization

	/**
	 * @param context
	 * @param params
	 * @param callback
	 * @return {@link KTSNSAccount}
	 */
	@Override
	public KTSNSAccount account(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {
		// Returns the account last saved by buildAccount or refreshAccessToken under getName; no
		// network call is made.
		return KTSNSUtils.loadAccount(context, getName(context));
	}// end account

	/**
	 * An empty target, or one equal to getName, gives the default name; a target equal to
	 * target_timeline gives the timeline name; any other target and null params also give the
	 * default name.
	 */
	@Override
	public String localizedName(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {

		if (context != null) {
			if (params != null) {
				final String target = (String) params.get("target");
				boolean defaultTarget = TextUtils.isEmpty(target)
						|| target.equals(getName(context));

				if (defaultTarget) {
					return context.getString(WeiXinRes.string.localized_name);
				} else {

					if (context
							.getResources()
							.getString(
									WeiXinRes.string.target_timeline)
							.equals(target)) {
						return context.getString(WeiXinRes.string.localized_name_timeline);
					}
				}
			}
			return context.getString(WeiXinRes.string.localized_name);
		}
		return context.getString(WeiXinRes.string.localized_name);
	}

	/**
	 * Null params give the default icon. For the default target, only size "medium" returns an
	 * icon; any other size falls through to null. A timeline target gives icon_timeline, any other
	 * target the default icon, and a null context gives null.
	 */
	@Override
	public Drawable localizedIcon(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {

		if (context != null) {
			if (params == null) {
				return context.getResources().getDrawable(
						WeiXinRes.drawable.icon);
			} else {
				final String size = ((String) params.get("size"));
				final String target = (String) params.get("target");
				boolean defaultTarget = TextUtils.isEmpty(target)
						|| target.equals(getName(context));
				if (defaultTarget) {

					if ("medium".equals(size))
						return context.getResources().getDrawable(
								WeiXinRes.drawable.icon);
				} else {

					if (context
							.getResources()
							.getString(
									WeiXinRes.string.target_timeline)
							.equals(target)) {
						return context.getResources().getDrawable(
								WeiXinRes.drawable.icon_timeline);
					} else {
						return context.getResources().getDrawable(
								WeiXinRes.drawable.icon);
					}
				}// end else;
			}

		}

		return null;
	}// end localizedIcon

	/**
	 * Static, so it is shared by all instances; set on a successful authorization and read by
	 * requestAccessToken.
	 */
	private static String authCode = null;

	/**
	 * Installs the listener first, then checks availability, then sends a SendAuth request. A
	 * reply of ERR_OK with a code and the matching state stores the code and starts the token
	 * exchange. Cancel gives 11005, denial gives 11007 with the auth-denied text, and any other
	 * code gives 11007 "error unknown".
	 */
	@Override
	public boolean authorize(final Context context, final HashMap params,
			final KTPluginExecutor.Callback callback) {

		KTLog.d("KTPluginWeiXin", "WinXin.authorize");
		WXRespListener listener = new WXRespListener() {
			@Override
			public void onResp(BaseResp resp) {
				switch (resp.errCode) {
					case BaseResp.ErrCode.ERR_OK:

						final String state = ((SendAuth.Resp) resp).state;
						final String code = ((SendAuth.Resp) resp).code;
						// An empty code fails with pluginNotFoundError's message.
						if (TextUtils.isEmpty(code)) {

							KTPluginExecutor.dispatchExecutionFailure(callback,
									KTPluginError
											.pluginNotFoundError("the code is null"));
							return;

						} else {

							// Only a reply carrying the state sent below continues; any other
							// state dispatches nothing.
							if (state.equals("lanvotec_plugin_sns_author")) {

								authCode = code;
								requestAccessToken(context, params, callback);
								KTLog.d("KTPluginWeiXin", "success");
							}
						}

						break;

					case BaseResp.ErrCode.ERR_USER_CANCEL:
						KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
								11005, "", "",
								"", context));
						break;
					case BaseResp.ErrCode.ERR_AUTH_DENIED:
						KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
								"errorCode= " + resp.errCode, context.getString(WeiXinRes.string.share_auth_denied), "", context));
						break;
					default:

						KTLog.d("TAG", "错误代码：" + resp.errCode + "错误信息："
								+ resp.errStr);
						KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(
								11007, "errorCode= " + resp.errCode, "error unknown", "", context));
						break;
				}// end switch

				WXRespDispatcher.listener = null;
			}// end onResp

		};
		// One static slot serves both sharing and authorization, so this replaces any pending
		// share listener.
		WXRespDispatcher.listener = listener;

		/*** 校验 */
		if (!checkAvailability(context, params, callback)) {
			return false;
		}

		final SendAuth.Req req = new SendAuth.Req();
		// Asks for profile access, which fetchUserInfo later relies on.
		req.scope = "snsapi_userinfo";
		// Echoed back in the reply and compared in onResp above.
		req.state = "lanvotec_plugin_sns_author";
		wxApi.sendReq(req);

		return true;
	}// end authorize

	/**
	 * Sends a GET with appid, secret, the stored authCode and grant_type to the OAuth token
	 * endpoint. On success buildAccount saves the account and the account itself is dispatched as
	 * the result; a transport failure gives 11009.
	 */
	private void requestAccessToken(final Context context,
			final HashMap params, final KTPluginExecutor.Callback callback) {
		/*** 校验 */
		if (!checkAvailability(context, params, callback)) {
			return;
		}

		KTNetRequest request = new KTNetRequest();
		KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
		request.addParameter("appid", appId);
		request.addParameter("secret", appSecret);
		request.addParameter("code", authCode);
		request.addParameter("grant_type", "authorization_code");
		request.setURL("https://api.weixin.qq.com/sns/oauth2/access_token");
		request.setHttpMethod(KTNetRequest.METHOD_GET);
		request.setMIMEDataParser(KTNetJSONParser.getInstance());
		/*** set parser */
		request.setModelParser(new KTNetModelParser() {

			public Object parseSuccessModel(KTNetRequest request,
					KTNetResponse response, Object mimeObj) {
				return (JSONObject) mimeObj;
			}// end parseSuccessModel

			public Object parseFailureModel(KTNetRequest request,
					KTNetResponse response, Object mimeObj) {
				return (JSONObject) mimeObj;
			}

			public boolean checkSuccess(KTNetRequest request,
					KTNetResponse response, Object mimeObj) {
				if (mimeObj != null && mimeObj instanceof JSONObject) {
					return true;
				}
				return false;
			}// end checkSuccess
		});// end ModelParser

		/*** listener */
		request.addListener(new KTNetRequestListener() {
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object successObj, Object failureObj) {
				if (success) {
					// buildAccount has already dispatched the failure when it returns null.
					final KTSNSAccount account = buildAccount(context, callback, successObj);
					if(account == null){
						return;
					}

					KTPluginExecutor.dispatchExecutionSuccess(callback,account);// this has
																// been add
																// access_token
																// & userid
				} else {
					// The failure object's string form becomes the reason text.
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11009,
							context.getString(WeiXinRes.string.network_error_description), String.valueOf(failureObj), "", context));
				}
			}
		});
		dispatcher.dispatchRequest(request);

	}// end requestAccessToken

	/**
	 * With a saved account, the tokens are refreshed and the profile is fetched, dispatching a
	 * KTSNSUser. Without one, authorize runs, which ends by dispatching a KTSNSAccount instead of
	 * a user.
	 */
	@Override
	public void requestUserInfo(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {
		/*** 校验 */
		if (!checkAvailability(context, params, callback)) {
			return;
		}

		KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
		if (account != null) {
			// refresh token
			refreshAccessToken(context, account, params, callback);
		} else {
			authorize(context, params, callback);
		}
	}

	/**
	 * Sends a GET with appid, grant_type and the saved refresh token. New tokens are stored and
	 * then the profile is fetched; an error body is handled by errcode; a transport failure gives
	 * 11009.
	 */
	private void refreshAccessToken(final Context context,
			KTSNSAccount account, final HashMap params, final KTPluginExecutor.Callback callback) {
		KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
		KTNetRequest request = new KTNetRequest();

		request.addParameter("appid", appId);
		request.addParameter("grant_type", "refresh_token");
		request.addParameter("refresh_token", account.getRefreshToken());

		request.setURL("https://api.weixin.qq.com/sns/oauth2/refresh_token");
		request.setHttpMethod(KTNetRequest.METHOD_GET);
		request.setMIMEDataParser(KTNetJSONParser.getInstance());
		/*** set parser */
		request.setModelParser(new KTNetModelParser() {

			public Object parseSuccessModel(KTNetRequest request,
					KTNetResponse response, Object mimeObj) {
				return (JSONObject) mimeObj;
			}// end parseSuccessModel

			public Object parseFailureModel(KTNetRequest request,
					KTNetResponse response, Object mimeObj) {
				return (JSONObject) mimeObj;
			}

			public boolean checkSuccess(KTNetRequest request,
					KTNetResponse response, Object mimeObj) {
				if (mimeObj != null && mimeObj instanceof JSONObject) {
					return true;
				}
				return false;
			}// end checkSuccess
		});// end ModelParser

		request.addListener(new KTNetRequestListener() {
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object successObj, Object failureObj) {
				if (success) {
					// Reached for any JSON body, including error replies, so the token fields are
					// checked below.
					JSONObject refreshResult = (JSONObject) successObj;
					try {
						final String access_token = refreshResult
								.optString("access_token", null);
						final String refresh_token = refreshResult
								.optString("refresh_token", null);
						// Reloads the stored account instead of using the account parameter.
						final KTSNSAccount account = KTSNSUtils
								.loadAccount(context, getName(context));

						// The refreshed tokens are written back only when they differ from the
						// saved ones. The user info is fetched with the saved account either way.
						if (access_token != null && refresh_token != null) {
							// Saved only when either token differs from the stored one.
							if (!access_token.equals(account.getAccessToken())
									|| !refresh_token.equals(account.getRefreshToken())) {
								account.setAccessToken(access_token);
								account.setRefreshToken(refresh_token);
								KTSNSUtils.saveAccount(context, account,
										getName(context));
							}// end if access token or refresh token changed
							fetchUserInfo(context, account, params, callback);
						} else {
							// getString throws JSONException when errcode is absent; the catch
							// below only prints it and dispatches nothing.
							final String errcode = refreshResult
									.getString("errcode");

							// Only errcode 40029 clears the saved authorization and restarts
							// authorize; any other errcode fails with 11007 carrying errmsg.
							if ("40029".equals(errcode)) {
								KTSNSUtils
										.clearAuthorization(context,
												getName(context));
								SystemClock.sleep(3);
								authorize(context, params, callback);
							} else {
								KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
										"errorCode= " + errcode, refreshResult.optString("errmsg"), "", context));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11009,
							context.getString(WeiXinRes.string.network_error_description), String.valueOf(failureObj), "", context));
				}
			}
		});
		dispatcher.dispatchRequest(request);
	}// end refreshAccessToken

	/**
	 * Sends a GET with the access token and the openid held as the account's userId. On success
	 * the body is parsed into a KTSNSUser and dispatched; a transport failure gives 11009.
	 */
	private void fetchUserInfo(final Context context,
			final KTSNSAccount account, final HashMap params,
			final KTPluginExecutor.Callback callback) {

		KTNetRequest netRequest = new KTNetRequest();
		KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();

		netRequest.addParameter("access_token", account.getAccessToken());
		netRequest.addParameter("openid", account.getUserId());

		netRequest.setURL("https://api.weixin.qq.com/sns/userinfo");
		netRequest.setHttpMethod(KTNetRequest.METHOD_GET);
		netRequest.setMIMEDataParser(KTNetJSONParser.getInstance());
		netRequest.setModelParser(new KTNetModelParser() {

			public Object parseSuccessModel(KTNetRequest request,
					KTNetResponse response, Object mimeObj) {
				return (JSONObject) mimeObj;
			}// end parseSuccessModel

			public Object parseFailureModel(KTNetRequest request,
					KTNetResponse response, Object mimeObj) {
				return (JSONObject) mimeObj;
			}

			public boolean checkSuccess(KTNetRequest request,
					KTNetResponse response, Object mimeObj) {
				if (mimeObj != null && mimeObj instanceof JSONObject) {
					return true;
				}
				return false;
			}// end checkSuccess
		});// end ModelParser

		netRequest.addListener(new KTNetRequestListener() {
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object successObj, Object failureObj) {
				if (success) {

					// A null body dispatches nothing; a body that fails to parse dispatches
					// success with a null user.
					if (successObj != null) {
						KTSNSUser user = parseUserInfo(successObj.toString());
						KTPluginExecutor.dispatchExecutionSuccess(callback, user);
					}
				} else {
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11009,
							context.getString(WeiXinRes.string.network_error_description), String.valueOf(failureObj), "", context));
				}
			}
		});
		dispatcher.dispatchRequest(netRequest);
	}// end fetchUserInfo

	/**
	 * Reads openid, access_token, refresh_token and expires_in with getString, so any missing key
	 * throws and is reported as requiredPramsMissedError with a null return. Keys that are present
	 * but empty for access token, openid or expiry also fail; an empty refresh token is accepted.
	 * A valid account is saved under getName before it is returned.
	 */
	private KTSNSAccount buildAccount(final Context context, final KTPluginExecutor.Callback callback,
			Object tokenResult) {
		final JSONObject tokenJson = (JSONObject) tokenResult;

		KTSNSAccount account = new KTSNSAccount();
		try {

			account.setUserId(tokenJson.getString("openid"));
			account.setAccessToken(tokenJson.getString("access_token"));
			account.setSnsId(getName(context));
			account.setRefreshToken(tokenJson
					.getString("refresh_token"));
			// A numeric expires_in is stored in its string form.
			account.setTokenExitTime(tokenJson
					.getString("expires_in"));

			if (TextUtils.isEmpty(account.getAccessToken())
					|| TextUtils.isEmpty(account.getUserId())
					|| TextUtils.isEmpty(account.getTokenExitTime())) {
				KTPluginExecutor.dispatchExecutionFailure(callback,
						KTPluginError.requiredPramsMissedError(context));
				KTLog.e("KTPluginWeiXin", "account params null");
				return null;
			} else {

				KTSNSUtils.saveAccount(context, account, getName(context));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			KTPluginExecutor.dispatchExecutionFailure(callback,
					KTPluginError.requiredPramsMissedError(context));
			return null;
		}
		return account;
	}// end buildAccount

	/**
	 * Returns null for empty input or for any exception thrown while parsing.
	 */
	private static final KTSNSUser parseUserInfo(String jsonString) {
		if (TextUtils.isEmpty(jsonString))
			return null;

		try {
			return toSnsUser(new JSONObject(jsonString));

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Missing keys read as empty strings through optString. The avatar URL loses its last
	 * character and gains "132", so one ending "/0" becomes "/132"; the same URL is used for both
	 * sizes. City is province and city joined by a space, so with both missing it becomes " ".
	 */
	private static final KTSNSUser toSnsUser(JSONObject json) {
		if (json != null) {
			KTSNSUser user = new KTSNSUser();

			String avatarUrl = json.optString("headimgurl");
			String city = json.optString("city");

			if (!TextUtils.isEmpty(avatarUrl)) {
				avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1)
						+ "132";
			}

			user.setAvatarUrl(avatarUrl);
			user.setLargeAvatarUrl(avatarUrl);
			user.setCity(json.optString("province") + " " + city);// 籍贯
			user.setNickname(json.optString("nickname"));
			user.setScreenName(json.optString("nickname"));
			user.setGender(parseGender(json.optString("sex")));
			user.setUserId(json.optString("openid"));
			user.setSnsType("weixin");

			return user;
		}
		return null;
	}

	/**
	 * "1" maps to 1, "2" to 2, and anything else, including empty, to 0.
	 */
	private static final int parseGender(String sex) {
		int gender = 0;
		if ("1".equals(sex)) {
			gender = 1;
		} else if ("2".equals(sex)) {
			gender = 2;
		}
		return gender;
	}

	@Override
	public String region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return context.getString(WeiXinRes.string.region);
	}

	@Override
	public String[] shareableTargets(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {
		if (context != null) {
			// A null context returns null.
			return context.getResources().getStringArray(
					WeiXinRes.array.shareable_targets);
		}
		return null;
	}

	/**
	 * @param context
	 * @return {@link String}
	 */
	@Override
	public String getName(Context context) {
		// Also the key under which KTSNSUtils saves, loads and clears the account.
		return context.getString(WeiXinRes.string.name);
	}// end getName

	@Override
	public String getCategory(Context context) {
		return context.getString(WeiXinRes.string.category);
	}

	@Override
	public int getPriority(Context context) {
		return context.getResources().getInteger(
				WeiXinRes.integer.priority);
	}// end getPriority

	@Override
	public String getVersion(Context context) {
		return context.getString(WeiXinRes.string.version);
	}

	@Override
	public Object property(Context context, String key) {
		// The map is filled once with the first caller's context; later calls reuse those strings.
		// Unknown keys return null.
		if (properties == null) {
			properties = new HashMap<String, Object>();
			properties.put("region", "China");// 地区
			properties.put("image.type",
					context.getString(WeiXinRes.string.image_type));
			properties.put("image.path.type",
					context.getString(WeiXinRes.string.image_path_type));
			properties.put("sns_sdk_type", "Standard");// 标准版本
		}
		return properties.get(key);
	}// end property

	/**
	 * Checks run in this order: context, network, configuration, client installed, client API
	 * support. The first failure stops the check; it is dispatched only when a callback is given.
	 */
	@Override
	public boolean checkAvailability(Context context, HashMap params,
			KTPluginExecutor.Callback callback) {

		// A null context returns false with nothing dispatched.
		if (context == null) {
			return false;
		}

		/*** check network */
		if (!SysUtils.isNetworkAvailable(context)) {
			String description = context.getString(WeiXinRes.string.network_error_description);
			String failureReason = context.getString(WeiXinRes.string.network_error_reason);
			String recoverySuggestion = context.getString(WeiXinRes.string.network_error_suggestion);
			final KTPluginError ktError = new KTPluginError(
					11009, description,
					failureReason, recoverySuggestion, context);
			KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
			return false;
		}

		/*** check weixin setting */
		final ArrayList<KTPluginError> errors = checkWeiXinConfig(context,
				callback);
		if (!errors.isEmpty()) {
			return false;
		}

		// Both a missing client and an unsupported API version use code 11001, with different
		// texts.
		if (!wxApi.isWXAppInstalled()) {

			final String description = context.getString(WeiXinRes.string.not_installed_description);
			final String failureReason = context.getString(WeiXinRes.string.not_installed_reason);
			final String recoverySuggestion = context
					.getString(WeiXinRes.string.not_installed_suggestion);
			final KTPluginError ktError = new KTPluginError(
					11001, description,
					failureReason, recoverySuggestion, context);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
			}
			return false;
		}

		if (!wxApi.isWXAppSupportAPI()) {

			final String description = context.getString(WeiXinRes.string.version_low_description);
			final String failureReason = context.getString(WeiXinRes.string.version_low_reason);
			final String recoverySuggestion = context
					.getString(WeiXinRes.string.version_low_suggestion);
			final KTPluginError ktError = new KTPluginError(
					11001, description,
					failureReason, recoverySuggestion, context);

			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
			}
			return false;

		}// end if isWXAppSupportAPI
		KTLog.d("KTPluginWeiXin", "checkAvailability complete");
		return true;
	}// end checkAvailability

	/**
	 * @desc : 验证是否已配置微信
	 * @param context
	 * @param callback
	 */
	private ArrayList<KTPluginError> checkWeiXinConfig(Context context,
			KTPluginExecutor.Callback callback) {
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
		// 检测 app_id
		if (TextUtils.isEmpty(appId)) {
			String description = context.getString(WeiXinRes.string.appid_error_description);
			String failureReason = context.getString(WeiXinRes.string.appid_error_reason);
			String recoverySuggestion = context
					.getString(WeiXinRes.string.appid_error_suggestion);
			final KTPluginError ktError = new KTPluginError(
					11002, description,
					failureReason, recoverySuggestion, context);
			errors.add(ktError);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				return errors;
			}
		}

		// For the package "a.b" this gives "a.b.wxapi.WXEntryActivity".
		final String name = context.getPackageName() + ".wxapi.WXEntryActivity";
		String description = context.getString(WeiXinRes.string.callback_config_error_description);
		String failureReason = context.getString(WeiXinRes.string.callback_config_error_reason);
		String recoverySuggestion = context.getString(WeiXinRes.string.callback_config_error_suggestion);
		boolean declared = true;

		try {
			// Presence as a compiled class is checked first; the manifest is scanned only when the
			// class exists.
			Class.forName(name);
			KTLog.d("KTPluginWeiXin",
					"### \u5bf0\ufffd\u6dc7\u2103\ufffd\ufffd\u5bf0\ufffd\u6dc7\u2103\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u748b\ufffd\u7eeb\u8bf2\ufffd\u677f\ufffd\ufffd : "
					+ name);
		} catch (ClassNotFoundException e) {
			declared = false;
		}

		if (declared) {
			declared = isActivityDeclared(context, name);
		}

		if (!declared) {
			KTPluginError ktError = new KTPluginError(
					11002, description,
					failureReason, recoverySuggestion, context);
			errors.add(ktError);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				return errors;
			}
		}
		KTLog.d("KTPluginWeiXin",
				"checkWeiXinSetting complete");
		return errors;
	}// end checkWeiXinConfig

	/**
	 * 验证在AndroidManifest.xml中回调Activity是否有已经声明
	 * 
	 * @param context
	 * @param activityName
	 * @return
	 */
	private boolean isActivityDeclared(Context context, String activityName) {
		// Compares each declared activity name exactly with activityName; a package lookup failure
		// counts as not declared.
		String packageName = context.getPackageName();
		try {
			ActivityInfo[] activitys = context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo activityInfo : activitys) {
				if (activityName != null && activityInfo.name.equals(activityName)) {
					return true;
				}
			}
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			KTLog.e("KTPluginWeiXin", "NameNotFoundException: " + packageName);
			e.printStackTrace();
			return false;
		}
	}// end isActivityDeclared

	/**
	 * @desc 集成錯誤
	 * @param context
	 * @param params
	 *            {@code <String,Object>} <br>
	 *            key= "testKeys", value= test keys
	 *            String[]<br>
	 *            key= "testKeysStart", value= start index Integer
	 * @return
	 */
	@Override
	public ArrayList<KTPluginError> integrationError(Context context,
			HashMap<String, Object> params) {
		// A copy of the stored list, so repeated calls do not pile up the test-key error.
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>(this.errors);
		// Null params, or no testKeys, return only the stored configuration errors.
		if (params != null) {
			String[] testKeys = (String[]) params.get("testKeys");
			if (testKeys != null) {
				// test app_key
				Object testKeysStart = params.get("testKeysStart");
				if (testKeysStart != null) {
					// testKeysStart indexes into testKeys, and appId is compared with that single
					// key.
					int startIdx = ((Integer) testKeysStart).intValue();
					// With testKeys {"k0", "k1"} and testKeysStart 1, only "k1" is compared with
					// appId; an index outside the array throws ArrayIndexOutOfBoundsException.
					String appKey = testKeys[startIdx];

					if (appKey.equals(appId)) {
						String description = context
								.getString(WeiXinRes.string.test_key_description);
						String failureReason = context
								.getString(WeiXinRes.string.test_key_reason);
						// Reuses the app-id suggestion text for the test-key error.
						String recoverySuggestion = context.getString(WeiXinRes.string.appid_error_suggestion);
						KTPluginError ktError = new KTPluginError(
								11002,
								description, failureReason, recoverySuggestion,
								context);
						errors.add(ktError);
					}
				}
			}
		}

		return errors;
	}// end integrationError

	@Override
	public String localizedName(Context context) {
		// Null params make this return the default localized name.
		return localizedName(context, null, null);
	}

	@Override
	public String getDisabledActions(Context context) {
		// A comma-separated list read from resources; getAbledActions parses it.
		return context.getString(WeiXinRes.string.disabled_actions);
	}

	@Override
	public ArrayList<String> getAbledActions(Context context) {

		// Both actions start enabled and are removed by matching entries in the disabled list.
		ArrayList<String> abledActions = new ArrayList<String>();
		abledActions.add("wechat_login");
		abledActions.add("wechat_share");

		String disabledActionsStr = getDisabledActions(context);

		if (!TextUtils.isEmpty(disabledActionsStr)) {

			// Entries are compared exactly, without trimming: "authorize,postStatus" removes both
			// actions, while "authorize, postStatus" removes only wechat_login.
			String[] disableActions = disabledActionsStr.split(",");
			for (int i = 0; i < disableActions.length; i++) {

				if ("authorize".equals(disableActions[i])) {
					abledActions.remove("wechat_login");
				}

				if ("postStatus".equals(disableActions[i])) {
					abledActions.remove("wechat_share");
				}
			}
		}

		return abledActions;
	}
}//end class
