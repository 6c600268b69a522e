/*
 * Checks the ShareSDK-based WeChat plugin against the weixin data in Accounts, using a host
 * started for oWxStandin0001 with the com.tencent.mm package present. As with the ShareSDK Weibo
 * plugin, the session stays with ShareSDK, so plugin.account is null after sign-in. The target
 * parameter sends a share either to a friend or to the timeline. An image may be a path, JPEG
 * bytes or a Bitmap, and image data goes out as a thumbnail that fits 128x128. The tests also
 * cover WeChat opening a shared message, per-target names and icons, availability, and refusals.
 */
package com.lanvotec.example.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.weixin.KTPluginShareSdkWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class WXShareSdkPluginTest {
	private HostActivity host;
	private KTPluginShareSdkWX plugin;

	@Before
	public void setUp() throws Exception {
		// com.tencent.mm is the client package that reportsIntegrationProblems removes and then
		// installs again.
		host = TestHost.start("weixin", "oWxStandin0001", "com.tencent.mm");
		plugin = PluginActions.create(new KTPluginShareSdkWX(), host);
	}

	/**
	 * target picks the destination: "weixin" sends to a friend and "weixin_group" to the timeline.
	 * The image is passed through unchanged.
	 */
	private TestHost.Answer share(String target, Object image) {
		return PluginActions.share(plugin, host, true, "target", target, "title", "High score",
				"content", "I scored 900", "url", "http://game.test/score", "image", image);
	}

	@Test
	public void signInGivesTheAccountOfTheWeChatUser() {
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		assertEquals("oWxStandin0001", account.getUserId());
		assertEquals("weixin", account.getSnsId());
		assertEquals("oWxStandin0001", Accounts.holder("weixin", "token", account.getAccessToken()));
		// ShareSDK keeps the session; the plugin stores no account of its own.
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void profileSignsInFirstThenGivesTheUser() {
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals("oWxStandin0001", user.getUserId());
		assertEquals("Liu Yang", user.getNickname());
		assertEquals(1, user.getGender());
		assertEquals("http://wx.qlogo.test/liu/0", user.getAvatarUrl());
	}

	@Test
	public void shareGoesToAFriendOrTheTimeline() throws Exception {
		share("weixin", "/sdcard/score.png");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		PluginActions.noise(640, 320).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// JPEG bytes of a 640x320 noise image go to the timeline. The result is a map holding the
		// post id.
		HashMap<?, ?> result = (HashMap<?, ?>) share("weixin_group", jpeg.toByteArray()).result;
		JSONObject friend = Accounts.posts("weixin").get(0);
		// The friend post went to the Wechat target and kept the image as the path it was given.
		assertEquals("Wechat", friend.getString("target"));
		assertEquals("oWxStandin0001", friend.getString("user"));
		assertEquals("http://game.test/score", friend.getString("url"));
		assertEquals("/sdcard/score.png", friend.getString("imagePath"));
		// The timeline post is the second one recorded. Scaled down to fit 128x128, the 640x320
		// image keeps its 2:1 ratio and becomes 128x64.
		JSONObject timeline = Accounts.posts("weixin").get(1);
		assertEquals(timeline.getString("id"), result.get("id"));
		assertEquals("WechatMoments", timeline.getString("target"));
		assertEquals("I scored 900", timeline.getString("text"));
		// The image goes out as a thumbnail that fits 128x128.
		assertEquals("128x64", timeline.getString("imageData"));
	}

	@Test
	public void weChatOpeningTheSharedMessageReachesThePluginsListener() {
		share("weixin", "/sdcard/score.png");
		// The message carries "level=3" as its extra info. The test pumps until the plugin logs it
		// under its own tag.
		WXAPIFactory.openAppMessage(host, "level=3");
		assertTrue(TestHost.pump(() -> ShadowLog.getLogsForTag("KTPluginShareSdkWX").stream()
				.anyMatch(log -> log.msg.equals("info: level=3"))));
	}

	@Test
	public void signOutAnswersSuccess() {
		PluginActions.assertSignsOut(plugin, host, true);
	}

	@Test
	public void describesItsTargets() {
		PluginActions.assertDescribes(KTPluginShareSdkWX.class, "name: weixin", "localizedName: WeChat", "icon: 48x48",
				"region: China", "shareableTargets: [weixin, weixin_group]");
		// The display name and icon depend on the target given in params.
		HashMap<String, Object> params = PluginActions.map("target", "weixin_group");
		assertEquals("WeChat Moments", plugin.localizedName(host, params, null));
		assertEquals(shadowOf(host.getResources().getDrawable(
				com.lanvotec.plugin.sns.weixin.resource.WXResources.drawable.icon_weixin_group))
				.getCreatedFromResId(), shadowOf(plugin.localizedIcon(host, params, null)).getCreatedFromResId());
		// A target the plugin does not share to gets no icon.
		params.put("target", "qq");
		assertNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		// Without the WeChat package, checkAvailability is false. After reinstalling but going
		// offline it stays false, and unavailable answers 11009.
		shadowOf(host.getPackageManager()).removePackage("com.tencent.mm");
		assertFalse(plugin.checkAvailability(host, null, null));
		TestHost.installClient("com.tencent.mm");
		PluginActions.goOffline(host);
		assertEquals(11009, PluginActions.unavailable(plugin, host));
		assertFalse(plugin.checkAvailability(host, null, null));
		PluginActions.assertReportsMissing(plugin, host, "com.lanvotec.example.wxapi.WXEntryActivity",
				"android.permission.GET_ACCOUNTS");
	}

	@Test
	public void withNobodySignedInToWeChatSignInIsCancelled() {
		// With nobody signed in to WeChat at Accounts, sign-in ends with 11005.
		Accounts.signOut("weixin");
		assertEquals(11005, PluginActions.authorize(plugin, host, true).error.getCode());
	}

	@Test
	public void aBitmapGoesOutAsAThumbnailAndAFileObjectFailsOnceWith11003() throws Exception {
		// The 1500x1500 Bitmap is square, so its thumbnail fills the full 128x128.
		share("weixin", PluginActions.noise(1500, 1500));
		assertEquals("128x128", Accounts.posts("weixin").get(0).getString("imageData"));
		// A File object is refused with 11003, answered exactly once, and adds no post; only the
		// first share's post remains.
		TestHost.Answer answer = share("weixin_group", new File("/sdcard/score.png"));
		assertEquals(11003, answer.error.getCode());
		assertEquals(1, answer.count);
		assertEquals(1, Accounts.posts("weixin").size());
	}
}
