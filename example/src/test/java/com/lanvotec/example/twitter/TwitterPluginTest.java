package com.lanvotec.example.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.HostLauncher;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.twitter.KTPluginTwitter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class TwitterPluginTest {
	private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff};
	private HostActivity host;
	private KTPluginTwitter plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("twitter", "783214");
		TestHost.user.add(HostLauncher::approveSignInPage);
		host = TestHost.host();
		plugin = new KTPluginTwitter();
		plugin.onCreate(host);
	}

	private TestHost.Answer authorize() {
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.authorize(host, null, answer));
		assertTrue(answer.await());
		return answer;
	}

	private TestHost.Answer post(String content, byte[] image) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", "Title");
		params.put("content", content);
		params.put("url", "https://host.standin.test/game");
		params.put("image", image);
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		return answer;
	}

	private static JSONObject lastPost() {
		List<JSONObject> posts = Accounts.posts("twitter");
		return posts.get(posts.size() - 1);
	}

	@Test
	public void signInSavesTheTokenOfTheApprovingUser() {
		KTSNSAccount account = (KTSNSAccount) authorize().result;
		assertEquals("783214", account.getUserId());
		assertTrue(account.getAccessToken().startsWith("783214-"));
		assertFalse(account.getAccessTokenSecret().isEmpty());
		KTSNSAccount saved = plugin.account(host, null, null);
		assertEquals(account.getAccessToken(), saved.getAccessToken());
		assertEquals(account.getAccessTokenSecret(), saved.getAccessTokenSecret());
		assertEquals("783214", saved.getUserId());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals("783214", user.getUserId());
		assertEquals("Ada Developer", user.getNickname());
		assertEquals("ada_dev", user.getScreenName());
		assertEquals("http://pbs.twimg.test/ada_normal.png", user.getAvatarUrl());
		assertEquals("https://pbs.twimg.test/ada_bigger.png", user.getLargeAvatarUrl());
		assertEquals("twitter", user.getSnsType());
	}

	@Test
	public void shareSendsAStatusAndAStatusWithAnImage() {
		assertEquals("Hello from the game", post("Hello from the game", null).result);
		assertEquals("Hello from the game", lastPost().optString("text"));
		assertFalse(lastPost().has("media"));
		assertEquals("With a picture", post("With a picture", IMAGE).result);
		assertEquals("With a picture", lastPost().optString("text"));
		assertEquals(IMAGE.length, lastPost().optInt("media"));
		assertEquals("783214", lastPost().optString("user"));
	}

	@Test
	public void signOutForgetsTheAccount() {
		authorize();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertEquals(1, answer.count);
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginTwitter.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: twitter\n"));
		assertTrue(text, text.contains("category: sns\n"));
		assertTrue(text, text.contains("priority: 60\n"));
		assertTrue(text, text.contains("version: 1.0.0\n"));
		assertTrue(text, text.contains("localizedName: Twitter\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: Global\n"));
		assertTrue(text, text.contains("shareableTargets: [twitter]\n"));
		assertTrue(text, text.contains("property image.type: jpg,png\n"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("size", "medium");
		assertNotNull(plugin.localizedIcon(host, params, null));
		params.put("size", "small");
		assertNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, answer));
		assertTrue(answer.await());
		assertEquals(11009, answer.error.getCode());
		TestHost.removeFromManifest("TWITTER_CALLBACKURL", "android.permission.ACCESS_WIFI_STATE");
		plugin.onCreate(host);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, null);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("TWITTER_CALLBACKURL"));
		assertTrue(errors.get(1).getFailureReason().contains("android.permission.ACCESS_WIFI_STATE"));
		TestHost.Answer missing = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, missing));
		assertEquals(11002, missing.error.getCode());
	}

	@Test
	public void statusesAreTrimmedWithWideCharactersCountedTwice() {
		authorize();
		post("a".repeat(200), null);
		assertEquals("a".repeat(137) + "...", lastPost().optString("text"));
		post("a".repeat(200), IMAGE);
		assertEquals("a".repeat(114) + "...", lastPost().optString("text"));
		post("字".repeat(70), null);
		assertEquals("字".repeat(70) + "...", lastPost().optString("text"));
		post("字".repeat(69), null);
		assertEquals("字".repeat(69), lastPost().optString("text"));
	}

	@Test
	public void closingTheSignInPageCancels() {
		TestHost.user.clear();
		TestHost.user.add(() -> {
			Dialog page = ShadowDialog.getLatestDialog();
			if (page != null && page.isShowing()) {
				page.cancel();
			}
		});
		assertEquals(11005, authorize().error.getCode());
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void aRefusedRequestTokenFails() throws Exception {
		// The host's manifest holds another consumer secret than the registered app's.
		PackageManager packageManager = host.getPackageManager();
		PackageInfo info = packageManager.getPackageInfo(host.getPackageName(), PackageManager.GET_ACTIVITIES
				| PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
		info.applicationInfo.metaData.putString("TWITTER_APPSECRET", "NotTheConsumerSecret");
		shadowOf(packageManager).installPackage(info);
		plugin = new KTPluginTwitter();
		plugin.onCreate(host);
		TestHost.user.clear();
		assertEquals(11007, authorize().error.getCode());
		assertNull(plugin.account(host, null, null));
	}
}
