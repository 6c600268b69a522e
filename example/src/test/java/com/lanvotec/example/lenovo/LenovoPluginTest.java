/*
 * Robolectric tests for KTPluginLenovo. The host starts with a Lenovo user on the device, and the
 * PluginActions helpers do the shared call, wait and assert steps. The tests cover sign-in and its
 * saved account, the profile, sign-out, the plugin's self-description, integration checks, and the
 * mapping of a failed login into the plugin's error fields.
 */
package com.lanvotec.example.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.lenovo.KTPluginLenovo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class LenovoPluginTest {
	private HostActivity host;
	private KTPluginLenovo plugin;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start("lenovo", "10086001");
		plugin = PluginActions.create(new KTPluginLenovo(), host);
	}

	@Test
	public void signInSavesTheAccountOfTheDeviceUser() {
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		assertEquals("10086001", account.getUserId());
		// Accounts.holder confirms the issued token belongs to the device user.
		assertEquals("10086001", Accounts.holder("lenovo", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		PluginActions.authorize(plugin, host, true);
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		// The nickname is the account's e-mail-style login name, not a display name.
		assertEquals("lin.wei@lenovo.test", user.getNickname());
		assertEquals("10086001", user.getUserId());
		assertEquals("lenovo", user.getSnsType());
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginActions.assertSignsOut(plugin, host, true);
	}

	@Test
	public void describesItself() {
		// Every listed entry must appear in the described output; "property isChannel: true" marks
		// this plugin's channel setting.
		PluginActions.assertDescribes(KTPluginLenovo.class, "name: lenovo", "category: sns", "priority: 20",
				"version: 1.0.0", "localizedName: Lenovo", "icon: 48x48", "region: China",
				"shareableTargets: [lenovo]", "property isChannel: true");
		PluginActions.assertIconOnly(plugin, host, "size_login", "target", "weixin");
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		PluginActions.goOffline(host);
		// Offline, availability answers 11009 through the callback.
		assertEquals(11009, PluginActions.unavailable(plugin, host));
		// Without a callback a missing network makes the plugin unavailable too.
		assertFalse(plugin.checkAvailability(host, null, null));
		// Each name is an entry expected to be reported missing: a meta-data key, an activity and
		// a permission. After that, availability answers 11002.
		PluginActions.assertReportsMissing(plugin, host, "lenovo:channel", "com.lenovo.lsf.account.KeyLoginActivity",
				"android.permission.SEND_SMS");
		assertEquals(11002, PluginActions.unavailable(plugin, host));
	}

	@Test
	public void failedLoginIsMappedThroughTheErrorCodes() {
		Accounts.signOut("lenovo");
		TestHost.Answer answer = PluginActions.authorize(plugin, host, true);
		assertEquals(11001, answer.error.getCode());
		// The Lenovo error code lands in the description and a readable reason in the failure
		// reason, while the code itself becomes 11001.
		assertEquals("error code: USS-0100", answer.error.getDescription());
		assertEquals("No Lenovo account is signed in on this device", answer.error.getFailureReason());
	}
}
