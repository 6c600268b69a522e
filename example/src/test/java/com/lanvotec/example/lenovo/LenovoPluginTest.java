package com.lanvotec.example.lenovo;

import static org.junit.Assert.assertEquals;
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
import com.lanvotec.plugin.sns.lenovo.KTPluginLenovo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class LenovoPluginTest {
	private HostActivity host;
	private KTPluginLenovo plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("lenovo", "10086001");
		host = TestHost.host();
		plugin = new KTPluginLenovo();
		plugin.onCreate(host);
	}

	private TestHost.Answer authorize() {
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer;
	}

	@Test
	public void signInSavesTheAccountOfTheDeviceUser() {
		TestHost.Answer answer = authorize();
		KTSNSAccount account = (KTSNSAccount) answer.result;
		assertEquals("10086001", account.getUserId());
		assertEquals("10086001", Accounts.holder("lenovo", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		authorize();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals("lin.wei@lenovo.test", user.getNickname());
		assertEquals("10086001", user.getUserId());
		assertEquals("lenovo", user.getSnsType());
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
		HostActivity described = TestHost.run(KTPluginLenovo.class.getName(), "describe", null);
		String text = described.output();
		assertTrue(text, text.contains("name: lenovo\n"));
		assertTrue(text, text.contains("category: sns\n"));
		assertTrue(text, text.contains("priority: 20\n"));
		assertTrue(text, text.contains("version: 1.0.0\n"));
		assertTrue(text, text.contains("localizedName: Lenovo\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: China\n"));
		assertTrue(text, text.contains("shareableTargets: [lenovo]\n"));
		assertTrue(text, text.contains("property isChannel: true\n"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("size", "size_login");
		assertNotNull(plugin.localizedIcon(host, params, null));
		params.put("target", "weixin");
		assertNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		TestHost.Answer answer = new TestHost.Answer();
		assertEquals(false, plugin.checkAvailability(host, null, answer));
		assertTrue(answer.await());
		assertEquals(11009, answer.error.getCode());
		// Without a callback a missing network is not reported.
		assertTrue(plugin.checkAvailability(host, null, null));
		TestHost.removeFromManifest("lenovo:channel", "com.lenovo.lsf.account.KeyLoginActivity",
				"android.permission.SEND_SMS");
		plugin.onCreate(host);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, null);
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("lenovo:channel"));
		assertTrue(errors.get(1).getFailureReason().contains("KeyLoginActivity"));
		assertTrue(errors.get(2).getFailureReason().contains("android.permission.SEND_SMS"));
		TestHost.Answer missing = new TestHost.Answer();
		assertEquals(false, plugin.checkAvailability(host, null, missing));
		assertEquals(11002, missing.error.getCode());
	}

	@Test
	public void failedLoginIsMappedThroughTheErrorCodes() {
		Accounts.signOut("lenovo");
		TestHost.Answer answer = authorize();
		assertEquals(11001, answer.error.getCode());
		assertEquals("error code: USS-0100", answer.error.getDescription());
		assertEquals("No Lenovo account is signed in on this device", answer.error.getFailureReason());
	}
}
