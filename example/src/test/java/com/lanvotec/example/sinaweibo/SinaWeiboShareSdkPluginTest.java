/*
 * Checks the ShareSDK-based Sina Weibo plugin against the weibo data in Accounts, using a host
 * started for user 1700000001 with the com.sina.weibo package present. Unlike the native plugin,
 * this one leaves the session with ShareSDK: sign-in returns an account, but plugin.account stays
 * null. The profile and friends calls therefore sign in by themselves. Deleting the client package
 * makes authorize return false.
 */
package com.lanvotec.example.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.sinaweibo.KTPluginShareSdkSinaWeibo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboShareSdkPluginTest {
	private HostActivity host;
	private KTPluginShareSdkSinaWeibo plugin;

	@Before
	public void setUp() throws Exception {
		// The third argument names the client package, which signInWithoutTheClientIsRefused later
		// deletes.
		host = TestHost.start("weibo", "1700000001", "com.sina.weibo");
		plugin = PluginActions.create(new KTPluginShareSdkSinaWeibo(), host);
	}

	@Test
	public void signInGivesTheAccountOfTheWeiboUser() {
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		assertEquals("1700000001", account.getUserId());
		assertEquals("sina_weibo", account.getSnsId());
		assertEquals("1700000001", Accounts.holder("weibo", "token", account.getAccessToken()));
		// ShareSDK keeps the session; the plugin stores no account of its own.
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void profileSignsInFirstThenGivesTheUser() {
		// No sign-in comes beforehand. userInfo signs in itself, then gives the user tagged with
		// sns type sina_weibo.
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals("1700000001", user.getUserId());
		assertEquals("Huang Lei", user.getNickname());
		assertEquals(1, user.getGender());
		assertEquals("sina_weibo", user.getSnsType());
	}

	@Test
	public void sharePostsUrlAndContent() throws Exception {
		TestHost.Answer answer = PluginActions.share(plugin, host, true, "title", "High score", "content", "I scored 900",
				"url", "http://game.test/score", "image", "/sdcard/score.png");
		// The share becomes one post whose text is the url, a space and then the content, without
		// the title. The image is kept under imagePath.
		JSONObject post = Accounts.posts("weibo").get(0);
		// The answer's result is a map whose id equals the id of the recorded post.
		assertEquals(post.getString("id"), ((HashMap<?, ?>) answer.result).get("id"));
		assertEquals("1700000001", post.getString("user"));
		assertEquals("http://game.test/score I scored 900", post.getString("text"));
		assertEquals("/sdcard/score.png", post.getString("imagePath"));
	}

	@Test
	public void friendsAreTheUsersFriends() {
		// The two friends come back in order, with screen name, gender, large avatar and
		// introduction filled in from the account data.
		List<KTSNSUser> friends = PluginActions.friends(plugin, host);
		assertEquals(2, friends.size());
		KTSNSUser xu = friends.get(0);
		assertEquals("1700000002", xu.getUserId());
		assertEquals("Xu Jing", xu.getNickname());
		assertEquals("weibo_xu", xu.getScreenName());
		assertEquals(2, xu.getGender());
		assertEquals("http://tp1.sinaimg.test/1700000002/180", xu.getLargeAvatarUrl());
		assertEquals("Photographer", xu.getIntroduction());
		assertEquals("1700000003", friends.get(1).getUserId());
	}

	@Test
	public void signOutAnswersSuccess() {
		PluginActions.assertSignsOut(plugin, host, true);
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginShareSdkSinaWeibo.class, "name: sina_weibo", "category: sns",
				"localizedName: Sina Weibo", "icon: 48x48", "region: China", "shareableTargets: [sina_weibo]",
				"property image.type: path");
	}

	@Test
	public void signInWithoutTheClientIsRefused() {
		// Once the package is gone, authorize returns false at once.
		shadowOf(host.getPackageManager()).deletePackage("com.sina.weibo");
		assertFalse(plugin.authorize(host, null, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		// A complete setup reports no integration errors. Going offline then makes unavailable
		// answer 11009.
		assertTrue(plugin.integrationError(host, null).isEmpty());
		PluginActions.goOffline(host);
		assertEquals(11009, PluginActions.unavailable(plugin, host));
		PluginActions.assertReportsMissing(plugin, host, "cn.sharesdk.framework.ShareSDKUIShell",
				"android.permission.READ_PHONE_STATE");
	}
}
