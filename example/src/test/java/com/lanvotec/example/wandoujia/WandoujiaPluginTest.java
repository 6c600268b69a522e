/*
 * Checks the Wandoujia plugin against the wandoujia data in Accounts for user 5500001. Sign-in is
 * called with false as its third argument and saves the account the plugin reads back. Sign-out
 * logs the user out at Accounts as well and still answers when repeated. A login with nobody
 * signed in at Accounts is refused.
 */
package com.lanvotec.example.wandoujia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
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

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class WandoujiaPluginTest {
	private HostActivity host;
	private KTPluginWandoujia plugin;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start("wandoujia", "5500001");
		plugin = PluginActions.create(new KTPluginWandoujia(), host);
	}

	@Test
	public void signInSavesTheAccountOfTheDeviceUser() {
		// The saved account must hold the same token that authorize returned.
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, false).result;
		assertEquals("5500001", account.getUserId());
		assertEquals("5500001", Accounts.holder("wandoujia", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		// No sign-in comes beforehand; userInfo still gives the user for 5500001.
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals("Wang Fang", user.getNickname());
		assertEquals("wdj_wang", user.getScreenName());
		assertEquals("5500001", user.getUserId());
		assertEquals("wandoujia", user.getSnsType());
	}

	@Test
	public void signOutLogsOutAndForgetsTheAccount() {
		// Beyond forgetting the plugin's account, sign-out leaves nobody signed in to wandoujia at
		// Accounts.
		PluginActions.assertSignsOut(plugin, host, false);
		assertNull(Accounts.signedIn("wandoujia"));
		// Signed out already: the callback still gets its answer.
		TestHost.Answer answer = new TestHost.Answer();
		// A second clearAuthorization after the account is gone must still answer its callback.
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginWandoujia.class, "name: wandoujia", "category: sns", "priority: 40",
				"version: 1.0.0", "localizedName: Wandoujia", "icon: 48x48", "region: China",
				"shareableTargets: [wandoujia]", "property isChannel: true");
		PluginActions.assertIconOnly(plugin, host, "medium", "target", "qq");
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		// These values produce exactly one error, which names the plugin in its description.
		ArrayList<KTPluginError> errors = PluginActions.testKeyErrors(plugin, host, 1, "123456", "100001");
		assertEquals(1, errors.size());
		assertEquals("Wandoujia plugin: test app key in use", errors.get(0).getDescription());
		PluginActions.assertReportsMissing(plugin, host, "WDJSDK_APPSECRET", "com.wandoujia.login.LoginActivity",
				"android.permission.READ_PHONE_STATE");
		// Once the missing entries have been reported, unavailable answers 11002.
		assertEquals(11002, PluginActions.unavailable(plugin, host));
	}

	@Test
	public void failedLoginIsReported() {
		// With nobody signed in at Accounts, sign-in is refused with 10001 and no account is kept.
		Accounts.signOut("wandoujia");
		assertEquals(10001, PluginActions.refusedSignIn(plugin, host));
		assertNull(plugin.account(host, null, null));
	}
}
