package com.lanvotec.example.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import com.lanvotec.plugin.sns.qq.KTPluginQQ;
import com.lanvotec.plugin.sns.qq.KTQQActivity;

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
public class QQPluginTest {
	private static final String QQ_CLIENT = "com.tencent.mobileqq";
	/** Sun Li, a man: the Tencent API gives his gender as the text genderMale. */
	private static final String SUN = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";

	private HostActivity host;
	private KTPluginQQ plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("qq", SUN);
		TestHost.installClient(QQ_CLIENT);
		host = TestHost.host();
		plugin = new KTPluginQQ();
		plugin.onCreate(host);
	}

	private TestHost.Answer authorize() {
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer;
	}

	private TestHost.Answer requestUserInfo() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		return answer;
	}

	@Test
	public void signInSavesTheAccountOfTheQQUser() {
		KTSNSAccount account = (KTSNSAccount) authorize().result;
		assertEquals(SUN, account.getUserId());
		assertEquals(SUN, Accounts.holder("qq", "token", account.getAccessToken()));
		assertTrue(Long.parseLong(account.getTokenExitTime()) > System.currentTimeMillis());
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		authorize();
		KTSNSUser user = (KTSNSUser) requestUserInfo().result;
		assertEquals("Sun Li", user.getNickname());
		assertEquals(SUN, user.getUserId());
		assertEquals(1, user.getGender());
		assertEquals("http://qzapp.qlogo.test/100/sun", user.getAvatarUrl());
		assertEquals("http://qzapp.qlogo.test/640/sun", user.getLargeAvatarUrl());
		assertEquals("qq", user.getSnsType());
	}

	@Test
	public void shareGoesThroughKTQQActivity() throws Exception {
		authorize();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", "New record");
		params.put("content", "I scored 9000 points");
		params.put("url", "http://game.test/score/9000");
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		assertNull(answer.error);
		assertTrue(TestHost.started.get(0) instanceof KTQQActivity);
		assertTrue(TestHost.started.get(0).isFinishing());
		List<JSONObject> posts = Accounts.posts("qq");
		assertEquals(1, posts.size());
		assertEquals(SUN, posts.get(0).getString("user"));
		assertEquals("New record", posts.get(0).getString("title"));
		assertEquals("I scored 9000 points", posts.get(0).getString("summary"));
		assertEquals("http://game.test/score/9000", posts.get(0).getString("targetUrl"));
	}

	@Test
	public void signOutForgetsTheAccount() {
		authorize();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginQQ.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: qq\n"));
		assertTrue(text, text.contains("category: sns\n"));
		assertTrue(text, text.contains("priority: 30\n"));
		assertTrue(text, text.contains("version: 1.0.0\n"));
		assertTrue(text, text.contains("localizedName: QQ\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: China\n"));
		assertTrue(text, text.contains("shareableTargets: [qq]\n"));
		assertTrue(text, text.contains("property image.type: url\n"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("size", "medium");
		assertNotNull(plugin.localizedIcon(host, params, null));
		params.put("target", "weixin");
		assertNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("testKeys", new String[] {"100200300"});
		properties.put("testKeysStart", 0);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, properties);
		assertEquals(1, errors.size());
		assertEquals("QQ_APPID is the test AppID.", errors.get(0).getFailureReason());
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals(11009, authorize().error.getCode());
		TestHost.removeFromManifest("QQ_APPID", "com.tencent.tauth.AuthActivity", "android.permission.INTERNET");
		plugin = new KTPluginQQ();
		plugin.onCreate(host);
		errors = plugin.integrationError(host, null);
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("QQ_APPID"));
		assertTrue(errors.get(1).getFailureReason().contains("com.tencent.tauth.AuthActivity"));
		assertTrue(errors.get(2).getFailureReason().contains("android.permission.INTERNET"));
		TestHost.Answer missing = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, missing));
		assertTrue(missing.await());
		assertEquals(11002, missing.error.getCode());
	}

	@Test
	public void signInNeedsTheQQClientAndItsUser() {
		Accounts.signOut("qq");
		assertEquals(11005, authorize().error.getCode());
		shadowOf(host.getPackageManager()).removePackage(QQ_CLIENT);
		assertEquals(11001, authorize().error.getCode());
	}

	@Test
	public void profileWithAnExpiredTokenSignsInAgain() {
		String expired = ((KTSNSAccount) authorize().result).getAccessToken();
		Accounts.revoke("qq", "token", expired);
		KTSNSAccount account = (KTSNSAccount) requestUserInfo().result;
		assertNotEquals(expired, account.getAccessToken());
		assertEquals(SUN, Accounts.holder("qq", "token", account.getAccessToken()));
	}
}
