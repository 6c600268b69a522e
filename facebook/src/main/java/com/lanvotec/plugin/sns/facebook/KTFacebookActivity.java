/*
 * Runs the Facebook SDK flow chosen by the "param.type" extra. The sign-in branch saves the
 * account under the plugin name before it answers KTPluginFacebook.sAuthCallback. The share branch
 * answers sShareCallback once the feed dialog completes. Every final answer finishes the activity,
 * while intermediate session states leave it open. onActivityResult must reach the active session,
 * or the SDK's login never completes.
 */
package com.lanvotec.plugin.sns.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUtils;

/**
 * Runs one Facebook action for KTPluginFacebook and answers its static callback: "type.auth" opens a
 * session with the SDK's login, "type.share" posts the "param.content" bundle with the SDK's feed
 * dialog.
 */
public class KTFacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any type other than "type.auth", including a missing one, takes the share branch.
		if ("type.auth".equals(getIntent().getStringExtra("param.type"))) {
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (state.isOpened()) {
						KTSNSAccount account = new KTSNSAccount();
						account.setAccessToken(session.getAccessToken());
						// The account is saved under the plugin's name before success is
						// dispatched, so the caller can already read it back.
						account.setSnsId(KTPluginFacebook.pluginName(KTFacebookActivity.this));
						KTSNSUtils.saveAccount(KTFacebookActivity.this, account, account.getSnsId());
						KTPluginExecutor.dispatchExecutionSuccess(KTPluginFacebook.sAuthCallback, account);
						finish();
					} else if (state.isClosed()) {
						fail(KTPluginFacebook.sAuthCallback, exception);
					} else {
						// Intermediate states such as opening leave the callback registered and
						// the activity open.
						return;
					}
					// Only the login's outcome is answered: the session may close long after.
					session.removeCallback(this);
				}
			});
		} else {
			// The share branch needs the "param.content" bundle; without it this line throws a
			// NullPointerException.
			Bundle content = getIntent().getBundleExtra("param.content");
			new WebDialog.FeedDialogBuilder(this)
					.setName(content.getString("param.name"))
					.setDescription(content.getString("content.description"))
					.setLink(content.getString("content.link"))
					.setPicture(content.getString("content.picture"))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// A post id means the post went through. Values can be null when the
							// dialog ends with an error.
							String postId = values == null ? null : values.getString("post_id");
							if (postId != null) {
								KTPluginExecutor.dispatchExecutionSuccess(KTPluginFacebook.sShareCallback, postId);
								finish();
							} else {
								// The feed dialog closed without a post id is a cancel as well.
								fail(KTPluginFacebook.sShareCallback, error == null ? new FacebookOperationCanceledException() : error);
							}
						}
					}).build().show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK's login returns its result through this activity, so the result is passed on to
		// the active session. That session is the one opened in onCreate.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/** Answers 11005 when the user cancelled, 11007 with the SDK's message otherwise. */
	private void fail(KTPluginExecutor.Callback callback, Exception exception) {
		if (exception instanceof FacebookOperationCanceledException) {
			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005,
					"Facebook: cancelled", "The user cancelled.", "", this));
		} else {
			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
					"Facebook: failed", String.valueOf(exception), "Try again later.", this));
		}
		finish();
	}
}
