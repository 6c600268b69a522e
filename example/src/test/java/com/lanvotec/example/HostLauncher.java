/*
 * Command-line entry point that drives the host on a Robolectric device. It resets TestHost and
 * registers a user step that approves web sign-in pages. It then signs in the first account listed
 * for each platform, installs the client apps and the Facebook side, and runs each comma-separated
 * action from the system properties in a fresh HostActivity through TestHost.run. openPage is also
 * used by FacebookDevice: because Robolectric's WebView loads nothing, it fetches the URL itself
 * and hands the resulting redirect to the WebView's client.
 */
package com.lanvotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvotec.example.facebook.FacebookDevice;
import com.lanvotec.plugin.sns.ui.KTPlaySnsAuthDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.Accounts;

/**
 * Starts the host on the Robolectric device (Robolectric runs only under JUnit, hence here):
 * mvn -pl example -am test -Dtest=HostLauncher -Dsurefire.failIfNoSpecifiedTests=false
 *     -Dplugin=KTPluginLenovo -Daction=authorize,requestUserInfo,describe -Dparams="k=v;k2=v2"
 * The stand-in server runs, the first user of each platform is signed in on the device's client
 * apps, and each action runs in turn in a new host; the host prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
	/**
	 * FOLDERS are package segments that pluginClass searches. PLATFORMS are the names Accounts
	 * uses. The two arrays differ only in "sinaweibo" versus "weibo" and are never indexed
	 * together.
	 */
	private static final String[] FOLDERS = {"facebook", "lenovo", "qihoo360", "qq", "sinaweibo",
			"twitter", "wandoujia", "weixin"};
	private static final String[] PLATFORMS = {"facebook", "lenovo", "qihoo360", "qq", "weibo",
			"twitter", "wandoujia", "weixin"};

	/**
	 * The dialog already handled, so each sign-in page is opened only once even though this step
	 * runs on every pump pass.
	 */
	private static Dialog signInPage;

	@Test
	public void launch() throws Exception {
		TestHost.reset();
		// The user approves the web sign-in pages (Twitter's) as the signed-in user.
		TestHost.user.add(HostLauncher::approveSignInPage);
		for (String platform : PLATFORMS) {
			// A platform with no listed users is skipped, and nobody is signed in for it.
			JSONObject first = Accounts.users(platform).isEmpty() ? null : Accounts.users(platform).get(0);
			if (first != null) {
				Accounts.signIn(platform, first.getString("id"));
			}
		}
		// The platforms' client apps the plugins sign in and share through.
		TestHost.installClient("com.tencent.mobileqq");
		TestHost.installClient("com.sina.weibo");
		TestHost.installClient("com.tencent.mm");
		FacebookDevice.install(); // the Facebook app, and the user on the Facebook SDK's web dialogs
		// Without properties the launcher describes KTPluginLenovo with an empty params bundle.
		String plugin = pluginClass(System.getProperty("plugin", "KTPluginLenovo"));
		Bundle params = params(System.getProperty("params", ""));
		for (String action : System.getProperty("action", "describe").split(",")) {
			System.out.println("== " + plugin + " " + action);
			// Each action gets a new HostActivity, but the plugin comes from HostActivity's static
			// cache. Sign-in state from "authorize" therefore carries into a following
			// "requestUserInfo".
			HostActivity host = TestHost.run(plugin, action.trim(), params);
			if (!host.isAnswered()) {
				// TestHost.pump gives up after 20 seconds and the host is returned unanswered; the
				// remaining actions still run.
				System.out.println(action + ": no answer within 20 s");
			}
		}
	}

	/**
	 * The user on a sign-in page shown in a KTPlaySnsAuthDialog: the page, opened as the user
	 * signed in on the device, sends the dialog's WebView on (openPage). Each page is opened once.
	 */
	public static void approveSignInPage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Runs on every pump pass and acts only on a showing KTPlaySnsAuthDialog that has not been
		// handled before.
		if (!(dialog instanceof KTPlaySnsAuthDialog) || !dialog.isShowing() || dialog == signInPage) {
			return;
		}
		signInPage = dialog;
		openPage(((KTPlaySnsAuthDialog) dialog).getWebView());
	}

	/**
	 * Opens the page a WebView was given from the stand-in (Robolectric's WebView loads nothing)
	 * and hands the redirect it ends in to the WebView's client; a page that ends elsewhere or
	 * fails goes to the client as a load error.
	 */
	public static void openPage(WebView webView) {
		String url = shadowOf(webView).getLastLoadedUrl();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		try {
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			// The redirect is not followed, so its Location can be passed to the client, where the
			// client's shouldOverrideUrlLoading is asked about it.
			page.setInstanceFollowRedirects(false);
			int status = page.getResponseCode();
			// Only a 3xx status yields a location. For example, a 302 with a Location header goes
			// to shouldOverrideUrlLoading, while a 200 ends as onReceivedError with "HTTP 200". A
			// 3xx without a Location header also ends as an error.
			String location = status / 100 == 3 ? page.getHeaderField("Location") : null;
			page.disconnect();
			if (location != null) {
				client.shouldOverrideUrlLoading(webView, location);
			} else {
				client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "HTTP " + status, url);
			}
		} catch (IOException e) {
			client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
	}

	private static String pluginClass(String name) {
		// A name containing a dot is taken as fully qualified and used unchanged.
		if (name.contains(".")) {
			return name;
		}
		for (String folder : FOLDERS) {
			// "KTPluginLenovo" is tried as com.lanvotec.plugin.sns.facebook.KTPluginLenovo, then
			// under lenovo, and so on in FOLDERS order; the first class that loads wins.
			String full = "com.lanvotec.plugin.sns." + folder + "." + name;
			try {
				Class.forName(full);
				return full;
			} catch (ClassNotFoundException e) {
				// not in this folder
			}
		}
		// When no folder holds the class, the bare name is returned, and HostActivity then answers
		// with its plugin-not-found failure.
		return name;
	}

	/** key=value pairs separated by ';'; testKeys is a comma-separated list, testKeysStart a number. */
	private static Bundle params(String text) {
		Bundle params = new Bundle();
		// For example, "k=v;testKeys=a,b;testKeysStart=2" gives String k="v", String[]
		// testKeys={"a","b"} and int testKeysStart=2. Pieces without '=' are skipped, keys are
		// trimmed and values are kept as written. Empty text gives an empty bundle.
		for (String pair : text.split(";")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = pair.substring(0, eq).trim();
			String value = pair.substring(eq + 1);
			if ("testKeys".equals(key)) {
				params.putStringArray(key, value.split(","));
			} else if ("testKeysStart".equals(key)) {
				// A non-numeric value throws NumberFormatException, which ends the launch before
				// any action runs.
				params.putInt(key, Integer.parseInt(value.trim()));
			} else {
				params.putString(key, value);
			}
		}
		return params;
	}
}
