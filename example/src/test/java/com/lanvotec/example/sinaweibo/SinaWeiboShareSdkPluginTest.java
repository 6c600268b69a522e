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
import com.lanvotec.plugin.sns.sinaweibo.KTPluginShareSdkSinaWeibo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboShareSdkPluginTest {
	private HostActivity host;
	private KTPluginShareSdkSinaWeibo plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("weibo", "1700000001");
		TestHost.installClient("com.sina.weibo");
		host = TestHost.host();
		plugin = new KTPluginShareSdkSinaWeibo();
		plugin.onCreate(host);
	}

	@Test
	public void signInGivesTheAccountOfTheWeiboUser() {
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		KTSNSAccount account = (KTSNSAccount) answer.result;
		assertEquals("1700000001", account.getUserId());
		assertEquals("sina_weibo", account.getSnsId());
		assertEquals("1700000001", Accounts.holder("weibo", "token", account.getAccessToken()));
		// ShareSDK keeps the session; the plugin stores no account of its own.
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void profileSignsInFirstThenGivesTheUser() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals("1700000001", user.getUserId());
		assertEquals("Huang Lei", user.getNickname());
		assertEquals(1, user.getGender());
		assertEquals("sina_weibo", user.getSnsType());
	}

	@Test
	public void sharePostsUrlAndContent() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", "High score");
		params.put("content", "I scored 900");
		params.put("url", "http://game.test/score");
		params.put("image", "/sdcard/score.png");
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		JSONObject post = Accounts.posts("weibo").get(0);
		assertEquals(post.getString("id"), ((HashMap<?, ?>) answer.result).get("id"));
		assertEquals("1700000001", post.getString("user"));
		assertEquals("http://game.test/score I scored 900", post.getString("text"));
		assertEquals("/sdcard/score.png", post.getString("imagePath"));
	}

	@Test
	public void friendsAreTheUsersFriends() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestFriends(host, null, answer);
		assertTrue(answer.await());
		@SuppressWarnings("unchecked")
		ArrayList<KTSNSUser> friends = (ArrayList<KTSNSUser>) answer.result;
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
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginShareSdkSinaWeibo.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: sina_weibo\n"));
		assertTrue(text, text.contains("category: sns\n"));
		assertTrue(text, text.contains("localizedName: Sina Weibo\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: China\n"));
		assertTrue(text, text.contains("shareableTargets: [sina_weibo]\n"));
		assertTrue(text, text.contains("property image.type: path\n"));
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
		TestHost.removeFromManifest("cn.sharesdk.framework.ShareSDKUIShell", "android.permission.READ_PHONE_STATE");
		plugin.onCreate(host);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, null);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("ShareSDKUIShell"));
		assertTrue(errors.get(1).getFailureReason().contains("android.permission.READ_PHONE_STATE"));
	}
}
