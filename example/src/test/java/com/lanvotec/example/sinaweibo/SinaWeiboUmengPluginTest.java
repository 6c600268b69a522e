package com.lanvotec.example.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginJobs;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.sinaweibo.KTPluginUmengSinaWeibo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboUmengPluginTest {
	private static final String HUANG = "1700000001";
	private HostActivity host;
	private KTPluginUmengSinaWeibo plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("weibo", HUANG);
		TestHost.installClient("com.sina.weibo");
		host = TestHost.host();
		plugin = new KTPluginUmengSinaWeibo();
		plugin.onCreate(host);
	}

	private String share(String content) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		params.put("url", "http://game.test/3");
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		JSONObject post = Accounts.posts("weibo").get(0);
		assertEquals(HUANG, post.optString("user"));
		assertEquals(post.optString("content"), answer.result);
		return post.optString("content");
	}

	@Test
	public void signInSavesTheAccountOfTheWeiboUser() {
		KTSNSAccount account = (KTSNSAccount) PluginJobs.authorize(plugin, host).result;
		assertEquals(HUANG, account.getUserId());
		assertEquals(HUANG, Accounts.holder("weibo", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		PluginJobs.authorize(plugin, host);
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals(HUANG, user.getUserId());
		assertEquals("Huang Lei", user.getNickname());
		assertEquals(1, user.getGender());
		assertEquals("sina_weibo", user.getSnsType());
	}

	@Test
	public void friendsAreTheUsersFriends() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestFriends(host, null, answer);
		assertTrue(answer.await());
		@SuppressWarnings("unchecked")
		List<KTSNSUser> friends = (List<KTSNSUser>) answer.result;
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
		String status = share(new String(new char[200]).replace('\0', 'x'));
		assertEquals(140, status.length());
		assertTrue(status.startsWith("http://game.test/3 xxx"));
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginJobs.assertSignsOut(plugin, host);
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginUmengSinaWeibo.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: sina_weibo\n"));
		assertTrue(text, text.contains("priority: 50\n"));
		assertTrue(text, text.contains("localizedName: Sina Weibo\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: China\n"));
		assertTrue(text, text.contains("shareableTargets: [sina_weibo]\n"));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		PluginJobs.goOffline(host);
		assertEquals(11009, PluginJobs.refusedSignIn(plugin, host));
		shadowOf(host.getPackageManager()).deletePackage("com.sina.weibo");
		assertEquals(11001, PluginJobs.refusedSignIn(plugin, host));
		PluginJobs.assertReportsMissing(plugin, host, "UMENG_APPKEY",
				"com.lanvotec.plugin.sns.sinaweibo.KTPluginUmengSinaWeiboActivity",
				"android.permission.ACCESS_COARSE_LOCATION");
	}
}
