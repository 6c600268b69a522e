/*
 * Runs the Twitter plugin against the twitter data in Accounts for user 783214. Sign-in shows a
 * KTPlaySnsAuthDialog web page, and setUp queues a user action in TestHost.user that approves it.
 * Tests that want a cancel, or no interaction at all, clear or replace that queue before
 * authorizing. Sharing is checked with plain text, inline image bytes and an image fetched from a
 * local HTTP server, along with length trimming and failures that must be answered exactly once.
 * The answers helper waits for the plugin's background threads before counting callbacks.
 */
package com.lanvotec.example.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.HostLauncher;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.twitter.KTPluginTwitter;
import com.lanvotec.plugin.sns.ui.KTPlaySnsAuthDialog;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.List;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class TwitterPluginTest {
	/**
	 * The server records the size of the uploaded image under media, so this array's length is
	 * what uploads are checked against.
	 */
	private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff};
	private HostActivity host;
	private KTPluginTwitter plugin;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start("twitter", "783214");
		// Queued user action that approves the sign-in page whenever one shows.
		TestHost.user.add(HostLauncher::approveSignInPage);
		plugin = PluginActions.create(new KTPluginTwitter(), host);
	}

	/**
	 * Every share carries a title, a url and the given image, which may be null, a byte array or a
	 * web address.
	 */
	private TestHost.Answer post(String content, Object image) {
		return PluginActions.share(plugin, host, true, "title", "Title", "content", content,
				"url", "https://host.standin.test/game", "image", image);
	}

	/** How often the callback was answered, once the plugin's threads have finished. */
	private static int answers(TestHost.Answer answer) throws InterruptedException {
		// The sleep gives background threads time to answer late, and the pump runs queued
		// main-thread work. A second answer would therefore already be counted.
		Thread.sleep(300);
		TestHost.pump(() -> true);
		return answer.count;
	}

	/**
	 * Gives the most recent twitter post; throws if none was recorded.
	 */
	private static JSONObject lastPost() {
		List<JSONObject> posts = Accounts.posts("twitter");
		return posts.get(posts.size() - 1);
	}

	@Test
	public void signInSavesTheTokenOfTheApprovingUser() {
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		assertEquals("783214", account.getUserId());
		// The token begins with the user id and a dash, and the secret is non-empty. The saved
		// account must match both, and the user id as well.
		assertTrue(account.getAccessToken().startsWith("783214-"));
		assertFalse(account.getAccessTokenSecret().isEmpty());
		KTSNSAccount saved = plugin.account(host, null, null);
		assertEquals(account.getAccessToken(), saved.getAccessToken());
		assertEquals(account.getAccessTokenSecret(), saved.getAccessTokenSecret());
		assertEquals("783214", saved.getUserId());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		// No sign-in comes beforehand; userInfo signs in through the queued approval and then
		// reads the profile.
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals("783214", user.getUserId());
		assertEquals("Ada Developer", user.getNickname());
		assertEquals("ada_dev", user.getScreenName());
		assertEquals("http://pbs.twimg.test/ada_normal.png", user.getAvatarUrl());
		assertEquals("https://pbs.twimg.test/ada_bigger.png", user.getLargeAvatarUrl());
		assertEquals("twitter", user.getSnsType());
	}

	@Test
	public void shareSendsAStatusAndAStatusWithAnImage() throws Exception {
		// A post without an image has no media key at all.
		assertEquals("Hello from the game", post("Hello from the game", null).result);
		assertEquals("Hello from the game", lastPost().optString("text"));
		assertFalse(lastPost().has("media"));
		assertEquals("With a picture", post("With a picture", IMAGE).result);
		assertEquals("With a picture", lastPost().optString("text"));
		assertEquals(IMAGE.length, lastPost().optInt("media"));
		assertEquals("783214", lastPost().optString("user"));
		// An image given by its web address is uploaded as the image found there.
		HttpServer web = HttpServer.create(new InetSocketAddress(System.getProperty("standin.ip"), 0), 0);
		web.createContext("/logo.png", exchange -> {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, IMAGE.length);
			exchange.getResponseBody().write(IMAGE);
			exchange.close();
		});
		web.start();
		String address = "http://" + System.getProperty("standin.ip") + ":" + web.getAddress().getPort() + "/logo.png";
		assertEquals("Linked picture", post("Linked picture", address).result);
		// Stopping the server before the check is fine, because the post was recorded before the
		// share's result came back.
		web.stop(0);
		assertEquals(IMAGE.length, lastPost().optInt("media"));
	}

	@Test
	public void failedSharesAreReportedOnce() throws Exception {
		PluginActions.authorize(plugin, host, true);
		// A share with content but no title is refused with 11002.
		assertEquals(11002, PluginActions.share(plugin, host, true, "content", "No title").error.getCode());
		// The host's manifest holds another consumer secret than the one the token was issued to.
		TestHost.putMetaData("TWITTER_APPSECRET", "NotTheConsumerSecret");
		// Created again so it reads the changed secret. The account saved by the earlier sign-in
		// remains, and the share is refused with 11007, answered exactly once.
		plugin = PluginActions.create(new KTPluginTwitter(), host);
		TestHost.Answer answer = post("Refused", null);
		assertEquals(11007, answer.error.getCode());
		assertEquals(1, answers(answer));
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginActions.assertSignsOut(plugin, host, true);
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginTwitter.class, "name: twitter", "category: sns", "priority: 60",
				"version: 1.0.0", "localizedName: Twitter", "icon: 48x48", "region: Global",
				"shareableTargets: [twitter]", "property image.type: jpg,png");
		PluginActions.assertIconOnly(plugin, host, "medium", "size", "small");
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		PluginActions.goOffline(host);
		assertEquals(11009, PluginActions.unavailable(plugin, host));
		// Once the missing entries have been reported, unavailable answers 11002.
		PluginActions.assertReportsMissing(plugin, host, "TWITTER_CALLBACKURL", "android.permission.ACCESS_WIFI_STATE");
		assertEquals(11002, PluginActions.unavailable(plugin, host));
	}

	@Test
	public void statusesAreTrimmedWithWideCharactersCountedTwice() {
		PluginActions.authorize(plugin, host, true);
		// 200 ASCII characters are cut to 137 plus "...", 140 in all. With an image the text keeps
		// 114 plus "...", 117 in all, so 23 fewer characters are allowed.
		post("a".repeat(200), null);
		assertEquals("a".repeat(137) + "...", lastPost().optString("text"));
		post("a".repeat(200), IMAGE);
		assertEquals("a".repeat(114) + "...", lastPost().optString("text"));
		// Seventy wide characters get the ellipsis added, while sixty-nine pass through unchanged.
		post("字".repeat(70), null);
		assertEquals("字".repeat(70) + "...", lastPost().optString("text"));
		post("字".repeat(69), null);
		assertEquals("字".repeat(69), lastPost().optString("text"));
	}

	@Test
	public void closingOrDenyingTheSignInPageCancels() {
		// The approval is replaced by a user who cancels the dialog. Sign-in then ends with 11005
		// and no account is saved.
		TestHost.user.clear();
		TestHost.user.add(() -> {
			Dialog page = ShadowDialog.getLatestDialog();
			if (page != null && page.isShowing()) {
				page.cancel();
			}
		});
		assertEquals(11005, PluginActions.authorize(plugin, host, true).error.getCode());
		assertNull(plugin.account(host, null, null));
		// The user presses Cancel on the page: Twitter sends the user back without a verifier.
		TestHost.user.set(0, () -> {
			Dialog page = ShadowDialog.getLatestDialog();
			if (page instanceof KTPlaySnsAuthDialog && page.isShowing()) {
				WebView view = ((KTPlaySnsAuthDialog) page).getWebView();
				view.loadUrl(shadowOf(view).getLastLoadedUrl() + "&cancel=Cancel");
				HostLauncher.openPage(view);
			}
		});
		assertEquals(11005, PluginActions.authorize(plugin, host, true).error.getCode());
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void aRefusedRequestTokenFails() throws Exception {
		// An earlier login leaves its request token behind.
		PluginActions.authorize(plugin, host, true);
		plugin.clearAuthorization(host, null, null);
		// The host's manifest holds another consumer secret than the registered app's.
		TestHost.putMetaData("TWITTER_APPSECRET", "NotTheConsumerSecret");
		// Created again so it reads the changed secret.
		plugin = PluginActions.create(new KTPluginTwitter(), host);
		// With no user action queued, nothing can approve a page. The sign-in has to fail on the
		// request token alone.
		TestHost.user.clear();
		TestHost.Answer answer = PluginActions.authorize(plugin, host, true);
		assertEquals(11007, answer.error.getCode());
		assertNull(plugin.account(host, null, null));
		// No sign-in page opens on the earlier login's request token.
		assertEquals(1, answers(answer));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
