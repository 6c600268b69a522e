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
import android.webkit.WebViewClient;

import com.facebook.Session;
import com.lanvotec.example.TestHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * The Facebook side of the device, for the tests and the launcher: the Facebook app, and the user
 * on the web dialogs the Facebook SDK shows.
 */
public final class FacebookDevice {
	private static final Set<WebView> answered = new HashSet<WebView>();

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
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent().setType("text/plain"), share);
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// The SDK keeps its session and the app it runs in in static fields, which outlive a test's app.
		Session.setActiveSession(null);
		reflector(SessionReflector.class).setStaticContext(null);
		answered.clear();
		TestHost.user.add(FacebookDevice::actOnWebDialogs);
	}

	/**
	 * The user on each web dialog shown: its page (the stand-in) ends in a redirect, which goes to
	 * the dialog's web view client as the web view would hand it over.
	 */
	private static void actOnWebDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			WebView web = dialog.isShowing() ? webView(dialog.getWindow().getDecorView()) : null;
			String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
			if (url == null || !answered.add(web)) {
				continue;
			}
			WebViewClient client = shadowOf(web).getWebViewClient();
			try {
				HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
				page.setInstanceFollowRedirects(false);
				String location = page.getHeaderField("Location");
				if (location != null) {
					client.shouldOverrideUrlLoading(web, location);
				} else {
					client.onReceivedError(web, WebViewClient.ERROR_UNKNOWN, "HTTP " + page.getResponseCode(), url);
				}
			} catch (IOException e) {
				client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
			}
		}
	}

	@ForType(Session.class)
	interface SessionReflector {
		@Static
		@Accessor("staticContext")
		void setStaticContext(Context context);
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
