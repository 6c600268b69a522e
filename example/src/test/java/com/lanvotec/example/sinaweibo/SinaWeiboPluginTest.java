/*
 * Drives the native Sina Weibo plugin through TestHost and PluginActions, and checks each result
 * against what Accounts and StandinServer record for the weibo service. setUp gives every test a
 * fresh host started for user 1700000001 and a plugin created on that host. Whether the CLIENT
 * package is installed decides which sign-in path the plugin takes, so a test that needs the
 * client installs it before its first plugin call. One test wraps the paged friends endpoint so
 * the token is withdrawn partway through, then puts the earlier endpoint back.
 */
package com.lanvotec.example.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.sinaweibo.KTPluginSinaWeibo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Accounts;
import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboPluginTest {
	/**
	 * Package that TestHost.installClient puts on the device. Tests that want the client sign-in
	 * path install it before calling the plugin.
	 */
	private static final String CLIENT = "com.sina.weibo";
	private HostActivity host;
	private KTPluginSinaWeibo plugin;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start("weibo", "1700000001");
		plugin = PluginActions.create(new KTPluginSinaWeibo(), host);
	}

	/**
	 * Installs the client before authorizing, so this sign-in goes through it. The account is read
	 * from the answer's result.
	 */
	private KTSNSAccount signInThroughClient() {
		TestHost.installClient(CLIENT);
		return (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
	}

	@Test
	public void signInThroughTheClientSavesTheAccount() {
		KTSNSAccount account = signInThroughClient();
		assertEquals("1700000001", account.getUserId());
		// Accounts.holder maps a token back to the user it was issued to. The saved token must
		// therefore be one issued for this user, not just any string.
		assertEquals("1700000001", Accounts.holder("weibo", "token", account.getAccessToken()));
		// The expiry is held as a string of epoch milliseconds and must lie after the current
		// time.
		assertTrue(Long.parseLong(account.getTokenExitTime()) > System.currentTimeMillis());
		// Calling account with null params reads the saved account back, and it must carry the
		// same token.
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void webSignInWithoutClientSavesTheExchangedAccount() {
		// No client is installed here. authorize only starts the sign-in and returns true, so the
		// test pumps until an account has been saved.
		assertTrue(plugin.authorize(host, null, null));
		assertTrue(TestHost.pump(() -> plugin.account(host, null, null) != null));
		KTSNSAccount account = plugin.account(host, null, null);
		assertEquals("1700000001", account.getUserId());
		assertEquals("1700000001", Accounts.holder("weibo", "token", account.getAccessToken()));
		// Nothing was recorded in TestHost.started during this sign-in.
		assertTrue(TestHost.started.isEmpty());
		// After clearing, friends still gives both friends, so it must sign in again by itself.
		// The authorize that follows gives the same user.
		plugin.clearAuthorization(host, null, null);
		assertEquals(2, PluginActions.friends(plugin, host).size());
		assertEquals("1700000001", ((KTSNSAccount) PluginActions.authorize(plugin, host, true).result).getUserId());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		signInThroughClient();
		// Reads the profile after a client sign-in. Every field asserted below comes from the
		// account data for 1700000001.
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals("1700000001", user.getUserId());
		assertEquals("Huang Lei", user.getNickname());
		assertEquals("weibo_huang", user.getScreenName());
		assertEquals("Sichuan Chengdu", user.getCity());
		assertEquals("http://tp1.sinaimg.test/1700000001/180", user.getLargeAvatarUrl());
		assertEquals(1, user.getGender());
	}

	@Test
	public void shareGoesThroughTheClient() {
		TestHost.installClient(CLIENT);
		TestHost.Answer answer = PluginActions.share(plugin, host, true, "title", "Level 3",
				"content", "I cleared level 3", "image", "/sdcard/shot.png", "url", "http://game.test/3");
		assertNull(answer.error);
		// The share produces exactly one weibo post, tied to the signed-in user. The title goes
		// under title, content under text, and the image path and url are kept as given.
		List<JSONObject> posts = Accounts.posts("weibo");
		assertEquals(1, posts.size());
		assertEquals("1700000001", posts.get(0).optString("user"));
		assertEquals("Level 3", posts.get(0).optString("title"));
		assertEquals("I cleared level 3", posts.get(0).optString("text"));
		assertEquals("/sdcard/shot.png", posts.get(0).optString("image"));
		assertEquals("http://game.test/3", posts.get(0).optString("url"));
	}

	@Test
	public void friendsSignInFirstAndGiveTheMutualFriends() {
		TestHost.installClient(CLIENT);
		// No sign-in comes before this call. friends obtains the account itself and returns both
		// friends in their listed order.
		List<KTSNSUser> friends = PluginActions.friends(plugin, host);
		assertEquals(2, friends.size());
		assertEquals("Xu Jing", friends.get(0).getNickname());
		assertEquals("1700000003", friends.get(1).getUserId());
	}

	@Test
	public void signOutForgetsTheAccount() {
		TestHost.installClient(CLIENT);
		PluginActions.assertSignsOut(plugin, host, true);
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginSinaWeibo.class, "name: sina_weibo", "category: sns", "priority: 40",
				"version: 1.0.0", "localizedName: Sina Weibo", "icon: 48x48", "region: China",
				"shareableTargets: [sina_weibo]", "property image.path.type: local");
		PluginActions.assertIconOnly(plugin, host, "medium", "target", "weixin");
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		// With no client installed, this share is answered with error 11001.
		assertEquals(11001, PluginActions.share(plugin, host, false, "content", "Level 3").error.getCode());
		TestHost.installClient(CLIENT);
		// Once the host is offline with the client present, both the unavailable helper and
		// checkAvailability report the plugin as unusable.
		PluginActions.goOffline(host);
		assertEquals(11009, PluginActions.unavailable(plugin, host));
		assertFalse(plugin.checkAvailability(host, null, null));
		// These values yield two errors: the test app key warning comes first, the test app secret
		// warning second.
		ArrayList<KTPluginError> errors = PluginActions.testKeyErrors(plugin, host, 1, "other", "2045436852",
				"weibostandinsecret", "https://test.example/cb");
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("test app key"));
		assertTrue(errors.get(1).getFailureReason().contains("test app secret"));
		// The missing-setting checks that follow use a plugin that was not made through
		// PluginActions.create.
		plugin = new KTPluginSinaWeibo();
		PluginActions.assertReportsMissing(plugin, host, "SINAWEIBO_REDIRECTURL",
				"com.lanvotec.plugin.sns.sinaweibo.KTSinaWeiboActivity");
		// With these values three errors come back, and after that unavailable answers 11002.
		assertEquals(3, PluginActions.testKeyErrors(plugin, host, 0, "2045436852", "other", "other").size());
		assertEquals(11002, PluginActions.unavailable(plugin, host));
	}

	@Test
	public void friendsComeOverSeveralPages() {
		// Signing 1700000100 in at Accounts gives a user whose 55 friends, 1700000101 to
		// 1700000155, span several pages. They must arrive as one list in that order.
		Accounts.signIn("weibo", "1700000100");
		signInThroughClient();
		List<KTSNSUser> friends = PluginActions.friends(plugin, host);
		assertEquals(55, friends.size());
		assertEquals("1700000101", friends.get(0).getUserId());
		assertEquals("1700000155", friends.get(54).getUserId());
	}

	@Test
	public void friendsStartOverAfterAFailedPage() {
		Accounts.signIn("weibo", "1700000100");
		signInThroughClient();
		String path = "/2/friendships/friends/bilateral.json";
		// A lambda cannot use a local variable that is assigned after it, so the endpoint returned
		// by route is kept in a one-element array. That lets the handler pass each request on to
		// it.
		StandinServer.Endpoint[] bilateral = new StandinServer.Endpoint[1];
		// The user withdraws the app's access while the second page is asked for.
		bilateral[0] = StandinServer.route("api.weibo.com", path, exchange -> {
			// Only the request for page 2 revokes the token, so page 1 succeeds and the failure
			// falls on the second page.
			if ("2".equals(exchange.param("page"))) {
				Accounts.revoke("weibo", "token", exchange.param("access_token"));
			}
			// Every request, page 2 included, is still answered by the earlier endpoint. Only the
			// token's state differs.
			bilateral[0].handle(exchange);
		});
		TestHost.Answer answer = new TestHost.Answer();
		try {
			plugin.requestFriends(host, null, answer);
			assertTrue(answer.await());
		} finally {
			// The finally puts the earlier endpoint back on the path even when await or its
			// assertion throws, so the later sign-in runs on the plain route.
			StandinServer.route("api.weibo.com", path, bilateral[0]);
		}
		// After the failed page a fresh sign-in yields exactly 55 friends again. That rules out a
		// partial list or pages left over from the failed run.
		assertEquals(11006, answer.error.getCode());
		signInThroughClient();
		assertEquals(55, PluginActions.friends(plugin, host).size());
	}

	@Test
	public void shareWithoutContentIsRefused() {
		TestHost.installClient(CLIENT);
		// A share with a title but no content is refused with 11004, and nothing is posted.
		assertEquals(11004, PluginActions.share(plugin, host, false, "title", "Level 3").error.getCode());
		assertTrue(Accounts.posts("weibo").isEmpty());
	}
}
