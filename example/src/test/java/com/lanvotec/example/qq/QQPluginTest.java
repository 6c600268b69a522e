/*
 * Robolectric tests for KTPluginQQ on a host with the QQ client installed and a signed-in QQ user.
 * The tests check that sign-in saves an account with a future expiry time and that the profile and
 * the share path work. A reflective reset of the plugin's static tencent field stands in for an
 * app restart. Integration errors and sign-in failures are matched by code: 11001 without the
 * client, 11005 without a user, 11009 offline. A revoked token is handled by signing in again from
 * the profile call.
 */
package com.lanvotec.example.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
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
		// The third argument installs the QQ client package, which sign-in needs.
		host = TestHost.start("qq", SUN, QQ_CLIENT);
		plugin = PluginActions.create(new KTPluginQQ(), host);
	}

	@Test
	public void signInSavesTheAccountOfTheQQUser() {
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, false).result;
		assertEquals(SUN, account.getUserId());
		assertEquals(SUN, Accounts.holder("qq", "token", account.getAccessToken()));
		// The expiry is a string of epoch milliseconds, and it must lie in the future.
		assertTrue(Long.parseLong(account.getTokenExitTime()) > System.currentTimeMillis());
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		PluginActions.authorize(plugin, host, false);
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals("Sun Li", user.getNickname());
		assertEquals(SUN, user.getUserId());
		assertEquals(1, user.getGender());
		assertEquals("http://qzapp.qlogo.test/100/sun", user.getAvatarUrl());
		assertEquals("http://qzapp.qlogo.test/640/sun", user.getLargeAvatarUrl());
		assertEquals("qq", user.getSnsType());
	}

	@Test
	public void shareGoesThroughKTQQActivity() throws Exception {
		PluginActions.authorize(plugin, host, false);
		TestHost.Answer answer = PluginActions.share(plugin, host, false, "title", "New record",
				"content", "I scored 9000 points", "url", "http://game.test/score/9000");
		assertNull(answer.error);
		// The share runs through KTQQActivity, which has already finished by the time the answer
		// arrives.
		assertTrue(TestHost.started.get(0) instanceof KTQQActivity);
		assertTrue(TestHost.started.get(0).isFinishing());
		List<JSONObject> posts = Accounts.posts("qq");
		assertEquals(1, posts.size());
		assertEquals(SUN, posts.get(0).getString("user"));
		assertEquals("New record", posts.get(0).getString("title"));
		assertEquals("I scored 9000 points", posts.get(0).getString("summary"));
		// title stays title, content is stored as summary and url as targetUrl.
		assertEquals("http://game.test/score/9000", posts.get(0).getString("targetUrl"));
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginActions.assertSignsOut(plugin, host, false);
	}

	@Test
	public void profileAndSignOutWorkAfterARestart() throws Exception {
		PluginActions.authorize(plugin, host, false);
		// Nulling the static tencent field imitates a restart. It is cleared again before
		// sign-out, so that each call has to rebuild it from the saved account.
		Field tencent = KTPluginQQ.class.getDeclaredField("tencent");
		tencent.setAccessible(true);
		tencent.set(null, null);
		assertEquals("Sun Li", ((KTSNSUser) PluginActions.userInfo(plugin, host)).getNickname());
		tencent.set(null, null);
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		assertNull(plugin.account(host, null, null));
		// Signed out, the profile is an error.
		answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		// Once signed out, the profile request fails with 11007.
		assertEquals(11007, answer.error.getCode());
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginQQ.class, "name: qq", "category: sns", "priority: 30", "version: 1.0.0",
				"localizedName: QQ", "icon: 48x48", "region: China", "shareableTargets: [qq]",
				"property image.type: url");
		PluginActions.assertIconOnly(plugin, host, "medium", "target", "weixin");
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		// Configured with the test AppID, the plugin reports exactly one integration error, which
		// names that AppID as a test value.
		ArrayList<KTPluginError> errors = PluginActions.testKeyErrors(plugin, host, 0, "100200300");
		assertEquals(1, errors.size());
		assertEquals("QQ_APPID is the test AppID.", errors.get(0).getFailureReason());
		PluginActions.goOffline(host);
		assertEquals(11009, PluginActions.refusedSignIn(plugin, host));
		// A fresh instance is handed over without going through PluginActions.create.
		plugin = new KTPluginQQ();
		PluginActions.assertReportsMissing(plugin, host, "QQ_APPID", "com.tencent.tauth.AuthActivity",
				"android.permission.INTERNET");
		assertEquals(11002, PluginActions.unavailable(plugin, host));
	}

	@Test
	public void signInNeedsTheQQClientAndItsUser() {
		Accounts.signOut("qq");
		assertEquals(11005, PluginActions.refusedSignIn(plugin, host));
		// Without the client the code changes from 11005 (no user) to 11001.
		shadowOf(host.getPackageManager()).removePackage(QQ_CLIENT);
		assertEquals(11001, PluginActions.refusedSignIn(plugin, host));
	}

	@Test
	public void profileWithAnExpiredTokenSignsInAgain() {
		String expired = ((KTSNSAccount) PluginActions.authorize(plugin, host, false).result).getAccessToken();
		Accounts.revoke("qq", "token", expired);
		// With a revoked token the profile call signs in again and yields a new account. Its token
		// is fresh and still belongs to SUN.
		KTSNSAccount account = (KTSNSAccount) PluginActions.userInfo(plugin, host);
		assertNotEquals(expired, account.getAccessToken());
		assertEquals(SUN, Accounts.holder("qq", "token", account.getAccessToken()));
	}
}
