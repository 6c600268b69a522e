/*
 * Hosts the QQ share started by KTPluginQQ.postStatus. onCreate checks the action extra and, for
 * postStatus, builds the share from KTPluginQQ's static pendingParams and pendingCallback. The
 * share request goes through the static Tencent instance, whose listener dispatches success, error
 * or cancel to that callback. onActivityResult passes the returned result to the same instance and
 * then finishes the activity.
 */
package com.lanvotec.plugin.sns.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.qq.resource.PluginResources;
import com.lanvotec.util.KTLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;

public class KTQQActivity extends Activity {
	/**
	 * 分享标题参数的Key
	 */
	public static final String KEY_STATUSTITILE = "title";
	
	/**
	 * 分享内容参数的Key
	 */
	public static final String KEY_STATUSCONTENT = "content";
	
	/**
	 * 分享图片参数的Key
	 */
	public static final String KEY_STATUSIMAGE = "image";
	
	/**
	 * 分享链接参数的Key
	 */
	public static final String KEY_STATUSURL = "url";

	/** 用户头像尺寸的Key */
	public static final String KEY_SIZE = "size";

	/** 分享渠道名的Key */
	public static final String KEY_TARGET = "target";

	/** 小号头像 */
	public static final String SIZE_SMALL = "small";

	/** 中号头像 */
	public static final String SIZE_MEDIUM = "medium";

	/** 大号头像 */
	public static final String SIZE_LARGE = "large";

	public static final String SIZE_LOGIN = "size_login";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		String action = intent.getStringExtra("action");
		// Any other or missing action starts nothing, and the activity stays open.
		if ("postStatus".equalsIgnoreCase(action)) {
			// The share result comes back in onActivityResult, which hands it to the listener inside
			// shareToQQ. The static params are cleared after use so a later launch cannot repeat an
			// old share.
			shareToQQ(this, KTPluginQQ.pendingParams, KTPluginQQ.pendingCallback);
			KTPluginQQ.pendingParams = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result to the static instance is what lets the listener registered in
		// shareToQQ report the outcome; the activity finishes afterwards.
		KTPluginQQ.tencent.onActivityResult(requestCode, resultCode, data);
		finish();
	}
	
	/**
	 * params must be non-null, and the title, content, url and image entries must be Strings,
	 * because each is cast.
	 */
	public boolean shareToQQ(final Context context, HashMap params,final KTPluginExecutor.Callback callback) {
		String title = (String) params.get(KEY_STATUSTITILE);
		String summary = (String) params.get(KEY_STATUSCONTENT);
		String targetUrl = (String) params.get(KEY_STATUSURL);
		ArrayList<String> imageUrls = new ArrayList<String>();
		Object image = params.get(KEY_STATUSIMAGE);
		if(image != null){
			imageUrls.add((String) image);
		}
		
		if(summary == null){
			summary = "";
		}
		// A missing title is built from the first 20 characters of the summary followed by "...",
		// e.g. a 30-character summary gives 20 characters plus the ellipsis; an empty summary
		// gives just "...".
		if(title == null && summary != null){
			int len = summary.length();
			len = Math.min(len, 20);
			title = summary.substring(0, len) + "...";
		}
		// A missing url is replaced by a fixed default link.
		if(targetUrl == null){
			targetUrl = "http://www.baidu.com";
		}
		
		Bundle tenParams = new Bundle();
		tenParams.putInt("req_type", 1);
		tenParams.putString("title", title);
		tenParams.putString("summary", summary);
		tenParams.putString("targetUrl", targetUrl);
		// The image is passed as its raw parameter, so the key holds null when no image was given.
		tenParams.putString("imageUrl", (String) image);
		KTPluginQQ.tencent.shareToQQ((Activity)context, tenParams, new IUiListener() {
			@Override
			public void onError(UiError uiError) {
				if (null != uiError) {
					String failureReason = "";
					String error = "";
					if (null != uiError.errorDetail) {
						failureReason = uiError.errorDetail;
					} else if (null != uiError.errorMessage) {
						failureReason = uiError.errorMessage;
					}
					// The message shown to the caller is prefixed with the SDK's error code.
					error = uiError.errorCode + " " + context.getResources().getString(PluginResources.StringRes.basicError);
					KTLog.e("KTQQActivity", error + " " + failureReason);
					String sdcardUnavailable = context.getString(PluginResources.StringRes.sdcardUnavailable);
					if(null != uiError.errorMessage && uiError.errorMessage.indexOf(sdcardUnavailable)!=-1){
						KTPluginExecutor.dispatchExecutionFailure(callback,
								new KTPluginError(11008, error, failureReason,
										context.getString(PluginResources.StringRes.sdcardUnavailableSuggestion), context));
					}else{
						// Errors other than the SD-card case use code 11006 here, while
						// KTPluginQQ.handleUiError uses 11007 for the same case.
						KTPluginExecutor.dispatchExecutionFailure(callback,
								new KTPluginError(11006, error, failureReason, null, context));
					}
				}
			}

			@Override
			public void onComplete(Object response) {
				KTPluginExecutor.dispatchExecutionSuccess(callback, response);
				KTLog.v("KTQQActivity","onExecutionSuccess : " + response.toString());
			}

			@Override
			public void onCancel() {
				// Cancellation is reported with code 11005 and empty texts, as in KTPluginQQ's
				// login listener.
				KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", context));
			}
		});
		return false;
	}

}
