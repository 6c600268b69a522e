package com.lanvotec.example.qq;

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
import com.lanvotec.plugin.sns.qq.KTPluginShareSdkQQ;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class QQShareSdkPluginTest {
	private static final String ZHOU = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
	private HostActivity host;
	private KTPluginShareSdkQQ plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("qq", ZHOU);
		TestHost.installClient("com.tencent.mobileqq");
		host = TestHost.host();
		plugin = new KTPluginShareSdkQQ();
		plugin.onCreate(host);
	}

	private TestHost.Answer authorize() {
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer;
	}

	@Test
	public void signInGivesTheAccountOfTheQQUser() {
		KTSNSAccount account = (KTSNSAccount) authorize().result;
		assertEquals(ZHOU, account.getUserId());
		assertEquals("qq", account.getSnsId());
		assertEquals(ZHOU, Accounts.holder("qq", "token", account.getAccessToken()));
		assertTrue(Long.parseLong(account.getTokenExitTime()) > System.currentTimeMillis());
		// ShareSDK keeps the session; the plugin stores no account of its own.
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void profileSignsInFirstThenGivesTheUser() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, new HashMap<String, Object>(), answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals(ZHOU, user.getUserId());
		assertEquals("Zhou Xun", user.getNickname());
		assertEquals(2, user.getGender());
		assertEquals("http://qzapp.qlogo.test/100/zhou", user.getAvatarUrl());
	}

	@Test
	public void shareGoesToQZone() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", "High score");
		params.put("content", "I scored 900");
		params.put("url", "http://game.test/score");
		params.put("image", "http://game.test/score.png");
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		JSONObject post = Accounts.posts("qq").get(0);
		assertEquals(post.getString("id"), ((HashMap<?, ?>) answer.result).get("id"));
		assertEquals(ZHOU, post.getString("user"));
		assertEquals("QZone", post.getString("target"));
		assertEquals("High score", post.getString("title"));
		assertEquals("http://game.test/score", post.getString("titleUrl"));
		assertEquals("http://game.test/score.png", post.getString("imageUrl"));
	}

	@Test
	public void signOutAnswersSuccess() {
		authorize();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void describesItselfAndItsEnabledActions() {
		String text = TestHost.run(KTPluginShareSdkQQ.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: qq\n"));
		assertTrue(text, text.contains("localizedName: QQ\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: China\n"));
		assertTrue(text, text.contains("shareableTargets: [qq]\n"));
		assertTrue(text, text.contains("property sns_sdk_type: ShareSDK\n"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("size", "medium");
		params.put("target", "weixin");
		assertNull(plugin.localizedIcon(host, params, null));
		// Nothing is disabled, so both actions are enabled.
		assertEquals("", plugin.getDisabledActions(host));
		assertEquals(Arrays.asList("qq_login", "qq_share"), plugin.getAbledActions(host));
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
		TestHost.removeFromManifest("cn.sharesdk.framework.ShareSDKUIShell", "android.permission.GET_TASKS");
		plugin.onCreate(host);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, null);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("ShareSDKUIShell"));
		assertTrue(errors.get(1).getFailureReason().contains("android.permission.GET_TASKS"));
	}

	@Test
	public void withoutTheQQClientSignInFailsWith11001() {
		shadowOf(host.getPackageManager()).removePackage("com.tencent.mobileqq");
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.authorize(host, null, answer));
		assertTrue(answer.await());
		assertEquals(11001, answer.error.getCode());
	}

	@Test
	public void withNobodySignedInToQQSignInIsCancelled() {
		Accounts.signOut("qq");
		assertEquals(11005, authorize().error.getCode());
	}
}
