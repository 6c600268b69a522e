/*
 * Robolectric tests of KTPluginUmengWX, run through the PluginActions helpers against a
 * HostActivity started by TestHost. setUp builds a fresh host and plugin for every test, so no
 * state carries between tests except what Accounts records. Each test drives one plugin call
 * (sign-in, profile, share, sign-out, description or integration check) and then checks the
 * callback's answer. It also reads back what Accounts stored under "weixin": token holders and the
 * list of posts. Several tests change the host during the run by removing a package, going offline
 * or editing the manifest, then check the error code that follows.
 */
package com.lanvotec.example.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.weixin.KTPluginUmengWX;
import com.lanvotec.plugin.sns.weixin.KTPluginUmengWXActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class WXUmengPluginTest {
	/**
	 * The user id the host is started with; the saved account, the profile and every recorded post
	 * are expected to carry it.
	 */
	private static final String LIU = "oWxStandin0001";
	private HostActivity host;
	private KTPluginUmengWX plugin;

	@Before
	public void setUp() throws Exception {
		// The host gets the "com.tencent.mm" package here; reportsIntegrationProblems removes it
		// later to provoke the not-installed error.
		host = TestHost.start("weixin", LIU, "com.tencent.mm");
		plugin = PluginActions.create(new KTPluginUmengWX(), host);
	}

	/**
	 * Shares fixed text and url to the given target and expects the shared content back as the
	 * result. Accounts keeps posts in order, so the last entry is this share; it must be by LIU
	 * and is returned for further checks.
	 */
	private JSONObject share(String target, Object image) {
		TestHost.Answer answer = PluginActions.share(plugin, host, true, "target", target,
				"content", "I made it to level 3", "url", "http://game.test/3", "image", image);
		assertEquals("I made it to level 3", answer.result);
		List<JSONObject> posts = Accounts.posts("weixin");
		assertEquals(LIU, posts.get(posts.size() - 1).optString("user"));
		return posts.get(posts.size() - 1);
	}

	@Test
	public void signInSavesTheAccountOfTheWeChatUser() {
		// The token must be recorded as LIU's and must also be what plugin.account reads back, so
		// sign-in saves the account before answering.
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		assertEquals(LIU, account.getUserId());
		assertEquals(LIU, Accounts.holder("weixin", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		PluginActions.authorize(plugin, host, true);
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals(LIU, user.getUserId());
		assertEquals("Liu Yang", user.getNickname());
		assertEquals(1, user.getGender());
	}

	@Test
	public void shareGoesToAChatOrToMoments() {
		// A "weixin" target goes to media WEIXIN and keeps the url; "weixin_timeline" goes to
		// WEIXIN_CIRCLE.
		JSONObject chat = share("weixin", null);
		assertEquals("WEIXIN", chat.optString("media"));
		assertEquals("http://game.test/3", chat.optString("url"));
		assertEquals("WEIXIN_CIRCLE", share("weixin_timeline", null).optString("media"));
	}

	@Test
	public void shareThumbnailIsSqueezedUnder32KB() {
		// A 512x512 noise image is shared and the post's Base64 image is decoded. It must be
		// non-empty, under 32 * 1024 = 32768 bytes and exactly 128 pixels wide.
		byte[] image = Base64.getDecoder().decode(share("weixin", PluginActions.noise(512, 512)).optString("image"));
		assertTrue(image.length + " bytes", image.length > 0 && image.length < 32 * 1024);
		assertEquals(128, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
		// An empty image string is refused with 11003, and the answer must have been counted once.
		TestHost.Answer answer = PluginActions.share(plugin, host, true, "target", "weixin", "image", "");
		assertEquals(11003, answer.error.getCode());
		assertEquals(1, answer.count);
	}

	@Test
	public void theShareActivitySharesToMomentsWithoutATarget() {
		// The activity is started directly with the share action and no target, so the answer is
		// installed as the static sSSOCallback that the activity answers. The first post must then
		// go to WEIXIN_CIRCLE.
		TestHost.Answer answer = new TestHost.Answer();
		KTPluginUmengWX.sSSOCallback = answer;
		host.startActivity(new Intent(host, KTPluginUmengWXActivity.class).putExtra(
				KTPluginUmengWXActivity.KEY_ACTION, KTPluginUmengWXActivity.KEY_ACTION_SHARE));
		assertTrue(answer.await());
		assertEquals("WEIXIN_CIRCLE", Accounts.posts("weixin").get(0).optString("media"));
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginActions.assertSignsOut(plugin, host, true);
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginUmengWX.class, "name: weixin", "priority: 60", "localizedName: WeChat",
				"icon: 48x48", "shareableTargets: [weixin, weixin_timeline]", "property sns_sdk_type: Umeng",
				"abledActions: [wechat_login, wechat_share]");
		// The per-target name and icon for "weixin_timeline" differ from the plugin's own
		// "WeChat".
		HashMap<String, Object> params = PluginActions.map("target", "weixin_timeline");
		assertEquals("WeChat Moments", plugin.localizedName(host, params, null));
		assertNotNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		// Starts from a host with no integration errors, then introduces one fault at a time. With
		// the client removed, sign-in gives 11001; with it reinstalled but offline, sign-in gives
		// 11009. Availability is false in both cases.
		assertTrue(plugin.integrationError(host, null).isEmpty());
		shadowOf(host.getPackageManager()).removePackage("com.tencent.mm");
		assertEquals(11001, PluginActions.refusedSignIn(plugin, host));
		assertFalse(plugin.checkAvailability(host, null, null));
		TestHost.installClient("com.tencent.mm");
		PluginActions.goOffline(host);
		assertEquals(11009, PluginActions.refusedSignIn(plugin, host));
		assertFalse(plugin.checkAvailability(host, null, null));
		PluginActions.assertReportsMissing(plugin, host, "WEIXIN_APPID",
				"com.lanvotec.example.wxapi.WXEntryActivity", "android.permission.ACCESS_FINE_LOCATION");
	}

	@Test
	public void authErrorReachesTheCaller() throws Exception {
		// The plugin's onCreate is run again after the manifest change, so the sign-in runs
		// without WEIXIN_APP_SECRET and must fail with 11006.
		TestHost.removeFromManifest("WEIXIN_APP_SECRET");
		plugin.onCreate(host);
		assertEquals(11006, PluginActions.authorize(plugin, host, true).error.getCode());
	}
}
