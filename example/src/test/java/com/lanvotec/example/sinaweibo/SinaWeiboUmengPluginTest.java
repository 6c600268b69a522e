/*
 * Checks the Umeng-based Sina Weibo plugin against the weibo data in Accounts, using a host
 * started for HUANG with the com.sina.weibo package present. Unlike the ShareSDK plugin, this one
 * saves the account it signs in with. The share helper posts content plus a url and returns the
 * text recorded for the post, which lets the tests check how the status is built and how it is cut
 * to 140 characters. Sign-in is refused when offline or when the client package is deleted.
 */
package com.lanvotec.example.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.sinaweibo.KTPluginUmengSinaWeibo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboUmengPluginTest {
	private static final String HUANG = "1700000001";
	private HostActivity host;
	private KTPluginUmengSinaWeibo plugin;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start("weibo", HUANG, "com.sina.weibo");
		plugin = PluginActions.create(new KTPluginUmengSinaWeibo(), host);
	}

	/**
	 * Shares the content along with a url. It checks that the first weibo post belongs to HUANG
	 * and that the answer's result is that post's content, then returns that content. Because it
	 * always reads post 0, a test calls it only once.
	 */
	private String share(String content) {
		TestHost.Answer answer = PluginActions.share(plugin, host, true, "content", content, "url", "http://game.test/3");
		JSONObject post = Accounts.posts("weibo").get(0);
		assertEquals(HUANG, post.optString("user"));
		assertEquals(post.optString("content"), answer.result);
		return post.optString("content");
	}

	@Test
	public void signInSavesTheAccountOfTheWeiboUser() {
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		assertEquals(HUANG, account.getUserId());
		assertEquals(HUANG, Accounts.holder("weibo", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		PluginActions.authorize(plugin, host, true);
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals(HUANG, user.getUserId());
		assertEquals("Huang Lei", user.getNickname());
		assertEquals(1, user.getGender());
		assertEquals("sina_weibo", user.getSnsType());
	}

	@Test
	public void friendsAreTheUsersFriends() {
		// friends needs no sign-in first and returns both friends in order.
		List<KTSNSUser> friends = PluginActions.friends(plugin, host);
		assertEquals(2, friends.size());
		assertEquals("1700000002", friends.get(0).getUserId());
		assertEquals("Ma Tao", friends.get(1).getScreenName());
	}

	@Test
	public void shareIsPostedAsUrlAndContent() {
		assertEquals("http://game.test/3 I made it to level 3", share("I made it to level 3"));
	}

	@Test
	public void statusOver140CharactersIsCut() {
		// A string of 200 NUL characters turned into 200 'x's. The status would be 19 + 200 = 219
		// characters; it is cut to 140, keeping the url and the first 121 x's.
		String status = share(new String(new char[200]).replace('\0', 'x'));
		assertEquals(140, status.length());
		assertTrue(status.startsWith("http://game.test/3 xxx"));
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginActions.assertSignsOut(plugin, host, true);
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginUmengSinaWeibo.class, "name: sina_weibo", "priority: 50",
				"localizedName: Sina Weibo", "icon: 48x48", "region: China", "shareableTargets: [sina_weibo]");
	}

	@Test
	public void signInWithoutTheClientIsRefused() {
		shadowOf(host.getPackageManager()).deletePackage("com.sina.weibo");
		// With the client package deleted, authorize returns false.
		assertFalse(plugin.authorize(host, null, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		PluginActions.goOffline(host);
		// While offline, sign-in is refused with 11009. Once the client package is deleted as
		// well, the refusal becomes 11001.
		assertEquals(11009, PluginActions.refusedSignIn(plugin, host));
		shadowOf(host.getPackageManager()).deletePackage("com.sina.weibo");
		assertEquals(11001, PluginActions.refusedSignIn(plugin, host));
		// Each listed meta-data key, activity and permission must be reported when missing from
		// the host's setup.
		PluginActions.assertReportsMissing(plugin, host, "UMENG_APPKEY",
				"com.lanvotec.plugin.sns.sinaweibo.KTPluginUmengSinaWeiboActivity",
				"android.permission.ACCESS_COARSE_LOCATION");
	}
}
