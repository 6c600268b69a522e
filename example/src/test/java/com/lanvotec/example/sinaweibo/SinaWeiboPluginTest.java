package com.lanvotec.example.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanvotec.example.HostActivity;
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
import java.util.HashMap;
import java.util.List;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboPluginTest {
	private static final String CLIENT = "com.sina.weibo";
	private HostActivity host;
	private KTPluginSinaWeibo plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("weibo", "1700000001");
		host = TestHost.host();
		plugin = new KTPluginSinaWeibo();
		plugin.onCreate(host);
	}

	private KTSNSAccount signInThroughClient() {
		TestHost.installClient(CLIENT);
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return (KTSNSAccount) answer.result;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<KTSNSUser> friends() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestFriends(host, null, answer);
		assertTrue(answer.await());
		return (ArrayList<KTSNSUser>) answer.result;
	}

	@Test
	public void signInThroughTheClientSavesTheAccount() {
		KTSNSAccount account = signInThroughClient();
		assertEquals("1700000001", account.getUserId());
		assertEquals("1700000001", Accounts.holder("weibo", "token", account.getAccessToken()));
		assertTrue(Long.parseLong(account.getTokenExitTime()) > System.currentTimeMillis());
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void webSignInWithoutClientSavesTheExchangedAccount() {
		assertTrue(plugin.authorize(host, null, null));
		assertTrue(TestHost.pump(() -> plugin.account(host, null, null) != null));
		KTSNSAccount account = plugin.account(host, null, null);
		assertEquals("1700000001", account.getUserId());
		assertEquals("1700000001", Accounts.holder("weibo", "token", account.getAccessToken()));
		assertTrue(TestHost.started.isEmpty());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		signInThroughClient();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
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
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", "Level 3");
		params.put("content", "I cleared level 3");
		params.put("image", "/sdcard/shot.png");
		params.put("url", "http://game.test/3");
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		assertNull(answer.error);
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
		ArrayList<KTSNSUser> friends = friends();
		assertEquals(2, friends.size());
		assertEquals("Xu Jing", friends.get(0).getNickname());
		assertEquals("1700000003", friends.get(1).getUserId());
	}

	@Test
	public void signOutForgetsTheAccount() {
		signInThroughClient();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginSinaWeibo.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: sina_weibo\n"));
		assertTrue(text, text.contains("category: sns\n"));
		assertTrue(text, text.contains("priority: 40\n"));
		assertTrue(text, text.contains("version: 1.0.0\n"));
		assertTrue(text, text.contains("localizedName: Sina Weibo\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: China\n"));
		assertTrue(text, text.contains("shareableTargets: [sina_weibo]\n"));
		assertTrue(text, text.contains("property image.path.type: local\n"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("size", "medium");
		assertTrue(plugin.localizedIcon(host, params, null) != null);
		params.put("target", "weixin");
		assertNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		TestHost.Answer noClient = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, noClient));
		assertTrue(noClient.await());
		assertEquals(11001, noClient.error.getCode());
		TestHost.installClient(CLIENT);
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TestHost.Answer noNetwork = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, noNetwork));
		assertTrue(noNetwork.await());
		assertEquals(11009, noNetwork.error.getCode());
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("testKeys", new String[]{"other", "2045436852", "weibostandinsecret", "https://test.example/cb"});
		params.put("testKeysStart", 1);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, params);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("test app key"));
		assertTrue(errors.get(1).getFailureReason().contains("test app secret"));
		TestHost.removeFromManifest("SINAWEIBO_REDIRECTURL", "com.lanvotec.plugin.sns.sinaweibo.KTSinaWeiboActivity");
		plugin = new KTPluginSinaWeibo();
		plugin.onCreate(host);
		errors = plugin.integrationError(host, null);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("SINAWEIBO_REDIRECTURL"));
		assertTrue(errors.get(1).getFailureReason().contains("KTSinaWeiboActivity"));
		TestHost.Answer missing = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, missing));
		assertTrue(missing.await());
		assertEquals(11002, missing.error.getCode());
	}

	@Test
	public void friendsComeOverSeveralPages() {
		Accounts.signIn("weibo", "1700000100");
		signInThroughClient();
		ArrayList<KTSNSUser> friends = friends();
		assertEquals(55, friends.size());
		assertEquals("1700000101", friends.get(0).getUserId());
		assertEquals("1700000155", friends.get(54).getUserId());
	}

	@Test
	public void shareWithoutContentIsRefused() {
		TestHost.installClient(CLIENT);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", "Level 3");
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		assertEquals(11004, answer.error.getCode());
		assertTrue(Accounts.posts("weibo").isEmpty());
	}
}
