/*
 * Robolectric tests for KTPluginShareSdkQQ, where ShareSDK holds the QQ session. Sign-in returns
 * an account, but the plugin saves none of its own. The profile call signs in first when needed.
 * Shares go to QZone and report the post id as a map entry. The tests also check the description,
 * the enabled-action lists, integration errors, and the failures without the QQ client or a QQ
 * user.
 */
package com.lanvotec.example.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.qq.KTPluginShareSdkQQ;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		host = TestHost.start("qq", ZHOU, "com.tencent.mobileqq");
		plugin = PluginActions.create(new KTPluginShareSdkQQ(), host);
	}

	@Test
	public void signInGivesTheAccountOfTheQQUser() {
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		assertEquals(ZHOU, account.getUserId());
		assertEquals("qq", account.getSnsId());
		assertEquals(ZHOU, Accounts.holder("qq", "token", account.getAccessToken()));
		// The expiry is a string of epoch milliseconds, and it must lie in the future.
		assertTrue(Long.parseLong(account.getTokenExitTime()) > System.currentTimeMillis());
		// ShareSDK keeps the session; the plugin stores no account of its own.
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void profileSignsInFirstThenGivesTheUser() {
		// No authorize before this: the profile call performs the sign-in itself.
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals(ZHOU, user.getUserId());
		assertEquals("Zhou Xun", user.getNickname());
		// Gender 2 is what this user's profile maps to.
		assertEquals(2, user.getGender());
		assertEquals("http://qzapp.qlogo.test/100/zhou", user.getAvatarUrl());
	}

	@Test
	public void shareGoesToQZone() throws Exception {
		TestHost.Answer answer = PluginActions.share(plugin, host, true, "title", "High score", "content", "I scored 900",
				"url", "http://game.test/score", "image", "http://game.test/score.png");
		JSONObject post = Accounts.posts("qq").get(0);
		// The share result is a map whose "id" equals the stored post's id.
		assertEquals(post.getString("id"), ((HashMap<?, ?>) answer.result).get("id"));
		assertEquals(ZHOU, post.getString("user"));
		assertEquals("QZone", post.getString("target"));
		assertEquals("High score", post.getString("title"));
		assertEquals("http://game.test/score", post.getString("titleUrl"));
		assertEquals("http://game.test/score.png", post.getString("imageUrl"));
		// A second share with an https image URL; it is stored unchanged as the second post.
		PluginActions.share(plugin, host, true, "title", "High score", "content", "I scored 900",
				"url", "http://game.test/score", "image", "https://game.test/score.png");
		assertEquals("https://game.test/score.png", Accounts.posts("qq").get(1).getString("imageUrl"));
	}

	@Test
	public void signOutAnswersSuccess() {
		PluginActions.assertSignsOut(plugin, host, true);
	}

	@Test
	public void describesItselfAndItsEnabledActions() {
		PluginActions.assertDescribes(KTPluginShareSdkQQ.class, "name: qq", "localizedName: QQ", "icon: 48x48",
				"region: China", "shareableTargets: [qq]", "property sns_sdk_type: ShareSDK");
		assertNull(plugin.localizedIcon(host, PluginActions.map("size", "medium", "target", "weixin"), null));
		// Nothing is disabled, so both actions are enabled.
		assertEquals("", plugin.getDisabledActions(host));
		// The enabled actions come back as a list in this order: login first, then share.
		assertEquals(Arrays.asList("qq_login", "qq_share"), plugin.getAbledActions(host));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		PluginActions.goOffline(host);
		assertEquals(11009, PluginActions.unavailable(plugin, host));
		// Only an activity and a permission are checked as missing; there is no meta-data key
		// here.
		PluginActions.assertReportsMissing(plugin, host, "cn.sharesdk.framework.ShareSDKUIShell",
				"android.permission.GET_TASKS");
	}

	@Test
	public void withoutTheQQClientSignInFailsWith11001() {
		shadowOf(host.getPackageManager()).removePackage("com.tencent.mobileqq");
		assertEquals(11001, PluginActions.refusedSignIn(plugin, host));
	}

	@Test
	public void withNobodySignedInToQQSignInIsCancelled() {
		Accounts.signOut("qq");
		// With nobody signed in, authorize still completes, but the error is 11005.
		assertEquals(11005, PluginActions.authorize(plugin, host, true).error.getCode());
	}
}
