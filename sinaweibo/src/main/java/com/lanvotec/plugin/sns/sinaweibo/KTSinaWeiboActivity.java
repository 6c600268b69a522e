/*
 * Runs Weibo sign-in or share for KTPluginSinaWeibo, then answers the plugin's static callback.
 * onCreate first lets the share API take an incoming client response. Only if there is none does
 * it dispatch on the "type" extra to authorize or share. Every answer clears its static callback,
 * dispatches success or failure and finishes the activity. After a successful send the activity
 * finishes at once, and the client's reply arrives later in a new instance through onResponse.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Signs in (type KEY_SINASSO) or shares (type KEY_SINASHARE) through the Weibo client for
 * KTPluginSinaWeibo, and answers sSSOCallback or sShareCallback. The client returns to this
 * activity with its answer to a share.
 */
public class KTSinaWeiboActivity extends Activity implements IWeiboHandler.Response {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The API is built from the "appKey" extra both when starting a share and when receiving
		// the client's reply.
		IWeiboShareAPI shareAPI = WeiboShareSDK.createWeiboAPI(this, intent.getStringExtra("appKey"));
		// When the intent carries the client's reply, onResponse has already answered, and nothing
		// else runs.
		if (shareAPI.handleWeiboResponse(intent, this)) {
			return;
		}
		// KEY_SINASSO and KEY_SINASHARE are not constants, so they cannot be case labels.
		int type = intent.getIntExtra("type", 0);
		if (type == KTPluginSinaWeibo.KEY_SINASSO) {
			authorize(intent);
		} else if (type == KTPluginSinaWeibo.KEY_SINASHARE) {
			share(shareAPI, intent);
		} else {
			finish();
		}
	}

	private void authorize(Intent intent) {
		WeiboAuth auth = new WeiboAuth(this, intent.getStringExtra("appKey"), intent.getStringExtra("url"),
				intent.getStringExtra("scope"));
		new SsoHandler(this, auth).authorize(new WeiboAuthListener() {

			@Override
			public void onComplete(Bundle values) {
				Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
				// A token is only accepted when the SDK parses one and reports the session as
				// valid.
				if (token != null && token.isSessionValid()) {
					// Saved in the form loadAccessToken reads back, before the callback is answered.
					String name = KTPluginSinaWeibo.getAppName(KTSinaWeiboActivity.this);
					KTSNSAccount account = new KTSNSAccount();
					account.setUserId(token.getUid());
					account.setAccessToken(token.getToken());
					account.setSnsId(name);
					account.setRefreshToken(token.getRefreshToken());
					// The expiry time is stored as its decimal string.
					account.setTokenExitTime(String.valueOf(token.getExpiresTime()));
					KTSNSUtils.saveAccount(KTSinaWeiboActivity.this, account, name);
					answerSSO(account, null);
				} else {
					// An empty or invalid token and an SDK exception both answer 11006; only a
					// cancel answers 11005.
					answerSSO(null, new KTPluginError(11006, "Failed to receive access token", "", "", KTSinaWeiboActivity.this));
				}
			}

			@Override
			public void onCancel() {
				answerSSO(null, new KTPluginError(11005, "", "", "", KTSinaWeiboActivity.this));
			}

			@Override
			public void onWeiboException(WeiboException e) {
				answerSSO(null, new KTPluginError(11006, "", e.getMessage(), "", KTSinaWeiboActivity.this));
			}
		});
	}

	private void answerSSO(KTSNSAccount account, KTPluginError error) {
		// The static callback is cleared before answering, so a later answer from another instance
		// cannot reach the same caller again.
		KTPluginExecutor.Callback callback = KTPluginSinaWeibo.sSSOCallback;
		KTPluginSinaWeibo.sSSOCallback = null;
		answer(callback, account, error);
	}

	private void share(IWeiboShareAPI shareAPI, Intent intent) {
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		String image = intent.getStringExtra("image");
		// The extra names must match the ones the plugin puts into the intent.
		String url = intent.getStringExtra("targe_url");
		WeiboMultiMessage message = new WeiboMultiMessage();
		message.textObject = new TextObject();
		message.textObject.title = title;
		message.textObject.text = content;
		// An image path is attached when one is given, and a web page only for a non-empty url, so
		// a text-only share is still sent.
		if (image != null) {
			message.imageObject = new ImageObject();
			message.imageObject.imagePath = image;
		}
		if (!TextUtils.isEmpty(url)) {
			message.mediaObject = new WebpageObject();
			message.mediaObject.title = title;
			message.mediaObject.description = content;
			message.mediaObject.actionUrl = url;
		}
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds serves as the request's transaction id.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = message;
		// A request the client does not take is answered at once through onResponse(null), which
		// reports 11006.
		if (!shareAPI.sendRequest(request)) {
			onResponse(null);
			return;
		}
		// The client comes back to a new KTSinaWeiboActivity with its answer.
		finish();
	}

	/** The Weibo client's answer to a share; null when the client could not take it. */
	@Override
	public void onResponse(BaseResponse response) {
		KTPluginExecutor.Callback callback = KTPluginSinaWeibo.sShareCallback;
		KTPluginSinaWeibo.sShareCallback = null;
		// ERR_OK gives success with a null result and ERR_CANCEL gives 11005. Anything else,
		// including a null response, gives 11006 with the client's message or a fixed reason.
		if (response != null && response.errCode == WBConstants.ErrorCode.ERR_OK) {
			answer(callback, null, null);
		} else if (response != null && response.errCode == WBConstants.ErrorCode.ERR_CANCEL) {
			answer(callback, null, new KTPluginError(11005, "", "", "", this));
		} else {
			String reason = response == null ? "the Weibo client did not take the share" : response.errMsg;
			answer(callback, null, new KTPluginError(11006, "Sina Weibo share failed", reason, "", this));
		}
	}

	/**
	 * Both outcomes finish the activity, so no caller leaves it open.
	 */
	private void answer(KTPluginExecutor.Callback callback, Object result, KTPluginError error) {
		if (error == null) {
			KTPluginExecutor.dispatchExecutionSuccess(callback, result);
		} else {
			KTPluginExecutor.dispatchExecutionFailure(callback, error);
		}
		finish();
	}
}
