/*
 * Robolectric tests for KTPluginQihoo360. Authorize is a three-step sign-in: a login screen, then
 * a code swapped for a token over HTTPS, then the user lookup. The account that results is saved,
 * and later profile calls read it. Some tests rebuild the plugin on the same host to imitate a
 * restart, so any state kept only in memory is lost. Failures are checked by error code: no user
 * on the device, a refused token exchange, a revoked token and no network.
 */
package com.lanvotec.example.qihoo360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.qihoo360.KTPluginQihoo360;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class Qihoo360PluginTest {
	private HostActivity host;
	private KTPluginQihoo360 plugin;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start("qihoo360", "3600001");
		plugin = PluginActions.create(new KTPluginQihoo360(), host);
	}

	@Test
	public void signInSavesTheAccountOfTheDeviceUser() {
		// authorize: the 360 login screen, the code for a token over HTTPS, the user.
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, false).result;
		assertEquals("3600001", account.getUserId());
		assertEquals("qihoo360", account.getSnsId());
		// The token traces back to the device user in Accounts.
		assertEquals("3600001", Accounts.holder("qihoo360", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		PluginActions.authorize(plugin, host, false);
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals("3600001", user.getUserId());
		assertEquals("Zhang San", user.getNickname());
		assertEquals("zhangsan360", user.getScreenName());
		assertEquals("http://u1.qhimg.test/3600001.jpg", user.getAvatarUrl());
		assertEquals("Beijing", user.getCity());
		// Gender 1 is what this user's profile maps to; an unset value gives 0 below.
		assertEquals(1, user.getGender());
		assertEquals("qihoo360", user.getSnsType());
	}

	@Test
	public void profileComesFromTheSavedAccount() throws Exception {
		// Never signed in: no account to ask with.
		assertNull(PluginActions.userInfo(plugin, host));
		// A user with no sex given, signed in before the app restarted.
		Accounts.signIn("qihoo360", "3600003");
		PluginActions.authorize(plugin, host, false);
		// A new instance on the same host has no in-memory state, so the profile can only come
		// from the saved account.
		plugin = PluginActions.create(new KTPluginQihoo360(), host);
		assertEquals(0, ((KTSNSUser) PluginActions.userInfo(plugin, host)).getGender());
		// 360 no longer takes the saved token: the request fails.
		Accounts.revoke("qihoo360", "token", plugin.account(host, null, null).getAccessToken());
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		// A revoked saved token makes the profile request fail with 11005.
		assertEquals(11005, answer.error.getCode());
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginActions.assertSignsOut(plugin, host, false);
		// After sign-out the profile gives no result, just as before any sign-in.
		assertNull(PluginActions.userInfo(plugin, host));
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginQihoo360.class, "name: qihoo360", "category: sns", "priority: 30",
				"version: 1.0.0", "localizedName: Qihoo 360", "icon: 48x48", "region: China",
				"shareableTargets: [qihoo360]", "property isChannel: true");
		PluginActions.assertIconOnly(plugin, host, "size_login", "target", "weixin");
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		PluginActions.assertReportsMissing(plugin, host, "QHOPENSDK_CHANNEL", "com.qihoopp.qcoinpay.QcoinActivity",
				"android.permission.SYSTEM_ALERT_WINDOW");
		assertEquals(11002, PluginActions.unavailable(plugin, host));
	}

	@Test
	public void failedSignInsAreReported() throws Exception {
		// The login screen answers an errno: nobody is signed in to 360 on the device.
		Accounts.signOut("qihoo360");
		// No 360 user on the device: sign-in is refused with 11002.
		assertEquals(11002, PluginActions.refusedSignIn(plugin, host));
		// The token exchange refused: the manifest holds a wrong app secret.
		Accounts.signIn("qihoo360", "3600001");
		// The meta-data is changed first and the plugin is rebuilt after it, so the new instance
		// reads the wrong secret.
		TestHost.putMetaData("QHOPENSDK_APPSECRET", "not-the-secret");
		plugin = PluginActions.create(new KTPluginQihoo360(), host);
		assertEquals(11006, PluginActions.refusedSignIn(plugin, host));
		// A failed token exchange leaves no account saved.
		assertNull(plugin.account(host, null, null));
		// No network.
		PluginActions.goOffline(host);
		// Offline comes last because it would mask the other failures; it gives 11009.
		assertEquals(11009, PluginActions.refusedSignIn(plugin, host));
	}
}
