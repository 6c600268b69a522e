package com.lanvotec.example.wandoujia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.wandoujia.KTPluginWandoujia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class WandoujiaPluginTest {
	private HostActivity host;
	private KTPluginWandoujia plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("wandoujia", "5500001");
		host = TestHost.host();
		plugin = new KTPluginWandoujia();
		plugin.onCreate(host);
	}

	private TestHost.Answer authorize() {
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer;
	}

	@Test
	public void signInSavesTheAccountOfTheDeviceUser() {
		KTSNSAccount account = (KTSNSAccount) authorize().result;
		assertEquals("5500001", account.getUserId());
		assertEquals("5500001", Accounts.holder("wandoujia", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals("Wang Fang", user.getNickname());
		assertEquals("wdj_wang", user.getScreenName());
		assertEquals("5500001", user.getUserId());
		assertEquals("wandoujia", user.getSnsType());
	}

	@Test
	public void signOutLogsOutAndForgetsTheAccount() {
		authorize();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertEquals(1, answer.count);
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
		assertNull(Accounts.signedIn("wandoujia"));
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginWandoujia.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: wandoujia\n"));
		assertTrue(text, text.contains("category: sns\n"));
		assertTrue(text, text.contains("priority: 40\n"));
		assertTrue(text, text.contains("version: 1.0.0\n"));
		assertTrue(text, text.contains("localizedName: Wandoujia\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: China\n"));
		assertTrue(text, text.contains("shareableTargets: [wandoujia]\n"));
		assertTrue(text, text.contains("property isChannel: true\n"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("size", "medium");
		assertNotNull(plugin.localizedIcon(host, params, null));
		params.put("target", "qq");
		assertNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("testKeys", new String[]{"123456", "100001"});
		params.put("testKeysStart", 1);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, params);
		assertEquals(1, errors.size());
		assertEquals("Wandoujia plugin: test app key in use", errors.get(0).getDescription());
		TestHost.removeFromManifest("WDJSDK_APPSECRET", "com.wandoujia.login.LoginActivity",
				"android.permission.READ_PHONE_STATE");
		plugin.onCreate(host);
		errors = plugin.integrationError(host, null);
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("WDJSDK_APPSECRET"));
		assertTrue(errors.get(1).getFailureReason().contains("com.wandoujia.login.LoginActivity"));
		assertTrue(errors.get(2).getFailureReason().contains("android.permission.READ_PHONE_STATE"));
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, answer));
		assertEquals(11002, answer.error.getCode());
	}

	@Test
	public void failedLoginIsReported() {
		Accounts.signOut("wandoujia");
		TestHost.Answer answer = authorize();
		assertEquals(10001, answer.error.getCode());
		assertNull(plugin.account(host, null, null));
	}
}
