/*
 * Sets up the Facebook side of the Robolectric device for the tests and the launcher. install adds
 * a com.facebook.katana package whose activity resolves text/plain intents, grants the host
 * INTERNET, and clears the Facebook SDK's static session and context. It also registers a user
 * step on TestHost.user. That step runs on every pump pass and drives each newly shown WebDialog
 * once, through HostLauncher.openPage.
 */
package com.lanvotec.example.facebook;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.lanvotec.example.HostLauncher;
import com.lanvotec.example.TestHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The Facebook side of the device, for the tests and the launcher: the Facebook app, and the user
 * on the web dialogs the Facebook SDK shows.
 */
public final class FacebookDevice {
	/**
	 * The dialog already handled; install clears it so that a new test starts with none.
	 */
	private static Dialog answered;

	private FacebookDevice() {
	}

	/**
	 * Installs the Facebook app (an activity that takes text/plain) and lets the user act on the
	 * SDK's web dialogs. The host holds its INTERNET permission, as Android grants it on install.
	 */
	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		TestHost.installClient("com.facebook.katana");
		ResolveInfo share = new ResolveInfo();
		share.activityInfo = new ActivityInfo();
		share.activityInfo.packageName = "com.facebook.katana";
		share.activityInfo.name = "com.facebook.composer.shareintent.ImplicitShareIntentHandler";
		// Makes a text/plain share intent resolve to the Facebook app's share activity.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent().setType("text/plain"), share);
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// The SDK keeps its session and the app it runs in in static fields, which outlive a test's app.
		Session.setActiveSession(null);
		// Robolectric's reflector writes Session's private static field staticContext through
		// SessionReflector.
		reflector(SessionReflector.class).setStaticContext(null);
		answered = null;
		TestHost.user.add(FacebookDevice::actOnWebDialog);
	}

	/** The user on a web dialog of the SDK (login or feed): its page sends the dialog on (openPage). */
	private static void actOnWebDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Acts only on a showing WebDialog that differs from the one already handled.
		if (dialog instanceof WebDialog && dialog.isShowing() && dialog != answered) {
			answered = dialog;
			HostLauncher.openPage(webView(dialog.getWindow().getDecorView()));
		}
	}

	/**
	 * Maps to Session's static field staticContext, so it can be set without the SDK's own
	 * accessors.
	 */
	@ForType(Session.class)
	interface SessionReflector {
		@Static
		@Accessor("staticContext")
		void setStaticContext(Context context);
	}

	/**
	 * Searches depth-first in child order and returns the first WebView found, or null if the tree
	 * holds none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The loop condition tests for a ViewGroup on each pass, so a plain view skips the loop
		// and ends in null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
