// Stand-in for the Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share.WeiboShareSDK), which
// cannot be had here. Its API talks to the Weibo client (package com.sina.weibo) as installed on the
// device; the client's share screen is played from standin.Accounts: it posts for the user signed in
// on it (nobody signed in: the user cancels) and returns to the calling activity with its answer.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.constant.WBConstants;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Accounts;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new Client(context, appKey);
	}

	private static class Client implements IWeiboShareAPI {
		private static final String PACKAGE = "com.sina.weibo";
		private static final String CODE = "_weibo_resp_errcode";
		private static final String MESSAGE = "_weibo_resp_errstr";
		private static final String TRANSACTION = "_weibo_transaction";
		private final Context context;
		private final String appKey;

		Client(Context context, String appKey) {
			this.context = context;
			this.appKey = appKey;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
			if (!isWeiboAppInstalled()) {
				return false;
			}
			JSONObject user = Accounts.signedIn("weibo");
			WeiboMultiMessage message = request.multiMessage;
			Intent answer = new Intent(context, context.getClass()).putExtra(TRANSACTION, request.transaction);
			if (!Accounts.app("weibo").optString("key").equals(appKey)) {
				answer.putExtra(CODE, WBConstants.ErrorCode.ERR_FAIL).putExtra(MESSAGE, "unknown app key");
			} else if (message == null || message.textObject == null && message.imageObject == null) {
				answer.putExtra(CODE, WBConstants.ErrorCode.ERR_FAIL).putExtra(MESSAGE, "nothing to share");
			} else if (user == null) {
				answer.putExtra(CODE, WBConstants.ErrorCode.ERR_CANCEL);
			} else {
				try {
					JSONObject post = new JSONObject().put("app", appKey);
					if (message.textObject != null) {
						post.put("title", message.textObject.title).put("text", message.textObject.text);
					}
					if (message.imageObject != null) {
						post.put("image", message.imageObject.imagePath);
					}
					if (message.mediaObject != null) {
						post.put("url", message.mediaObject.actionUrl);
					}
					Accounts.post("weibo", user.optString("id"), post);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				answer.putExtra(CODE, WBConstants.ErrorCode.ERR_OK);
			}
			context.startActivity(answer);
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(CODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.transaction = intent.getStringExtra(TRANSACTION);
			response.errCode = intent.getIntExtra(CODE, WBConstants.ErrorCode.ERR_FAIL);
			response.errMsg = intent.getStringExtra(MESSAGE);
			handler.onResponse(response);
			return true;
		}
	}
}
