/*
 * Robolectric tests of KTPluginWeiXin, the plugin that talks to the WeChat HTTP API. Each test
 * gets a fresh host with USER signed in and a fresh plugin from setUp. Results are checked through
 * the callback answers, through what Accounts records (token holders, refresh tokens, posts with
 * their scene and thumbnail size), and through StandinServer routes, which a test can reroute and
 * WeixinApi.register restores. Tests that change manifest meta-data re-create the plugin with
 * PluginActions.create so that the new values apply.
 */
package com.lanvotec.example.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.example.wxapi.WXEntryActivity;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.weixin.KTPluginWeiXin;
import com.lanvotec.util.bitmap.BitmapUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Accounts;
import standin.StandinServer;
import standin.WeixinApi;

@RunWith(RobolectricTestRunner.class)
public class WeiXinPluginTest {
	/**
	 * The user id the host signs in; tokens, refresh tokens and the profile are checked against
	 * it.
	 */
	private static final String USER = "oWxStandin0001";
	private HostActivity host;
	private KTPluginWeiXin plugin;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start("weixin", USER, "com.tencent.mm");
		plugin = PluginActions.create(new KTPluginWeiXin(), host);
	}

	/**
	 * Shares a fixed title, content and url; only the target and image vary, and either may be
	 * null.
	 */
	private TestHost.Answer share(String target, Object image) {
		return PluginActions.share(plugin, host, true, "title", "Spring sale", "content", "Half price",
				"url", "http://game.test/sale", "target", target, "image", image);
	}

	@Test
	public void signInSavesTheAccountOfTheWeChatUser() {
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		assertEquals(USER, account.getUserId());
		assertEquals(USER, Accounts.holder("weixin", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileRefreshesTheTokenThenReadsTheUser() {
		KTSNSAccount saved = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		// Reading the profile must leave a different access token saved, still held by USER, so
		// userInfo refreshes the token before it reads the user.
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
		assertEquals(USER, user.getUserId());
		assertEquals("Liu Yang", user.getNickname());
		assertEquals(1, user.getGender());
		assertEquals("Guangdong Guangzhou", user.getCity());
		assertEquals("http://wx.qlogo.test/liu/132", user.getAvatarUrl());
		String token = plugin.account(host, null, null).getAccessToken();
		assertNotEquals(saved.getAccessToken(), token);
		assertEquals(USER, Accounts.holder("weixin", "token", token));
	}

	@Test
	public void sharesToAChatAndToTheTimeline() throws Exception {
		// A null target goes to the chat scene "session" and "weixin_timeline" to "timeline";
		// posts are listed in share order.
		assertNull(share(null, null).error);
		assertNull(share("weixin_timeline", null).error);
		List<JSONObject> posts = Accounts.posts("weixin");
		assertEquals("session", posts.get(0).getString("scene"));
		assertEquals("timeline", posts.get(1).getString("scene"));
		assertEquals("http://game.test/sale", posts.get(1).getString("url"));
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginActions.assertSignsOut(plugin, host, true);
	}

	/**
	 * Reads the top-left pixel of the icon's bitmap; a non-BitmapDrawable icon makes the cast
	 * throw.
	 */
	private static int colour(Object icon) {
		return ((BitmapDrawable) icon).getBitmap().getPixel(0, 0);
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginWeiXin.class, "name: weixin", "localizedName: WeChat", "icon: 48x48",
				"shareableTargets: [weixin, weixin_timeline]", "abledActions: [wechat_login, wechat_share]");
		HashMap<String, Object> timeline = PluginActions.map("target", "weixin_timeline");
		assertEquals("WeChat Moments", plugin.localizedName(host, timeline, null));
		// Icons are told apart by their first pixel. The timeline icon has one colour, a chat icon
		// without a size is null, and a "medium" chat icon has another colour.
		assertEquals(0xFF1A7F3C, colour(plugin.localizedIcon(host, timeline, null)));
		HashMap<String, Object> chat = PluginActions.map("target", "weixin");
		assertNull(plugin.localizedIcon(host, chat, null));
		chat.put("size", "medium");
		assertEquals(0xFF2DC100, colour(plugin.localizedIcon(host, chat, null)));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		// With the test key set, exactly one error is reported, the test app id.
		ArrayList<KTPluginError> errors = PluginActions.testKeyErrors(plugin, host, 1, "wxTestKey", "wx0123456789abcdef");
		assertEquals(1, errors.size());
		assertEquals("WeChat plugin: test app id", errors.get(0).getDescription());
		shadowOf(host.getPackageManager()).removePackage("com.tencent.mm");
		assertEquals(11001, PluginActions.unavailable(plugin, host));
		PluginActions.goOffline(host);
		assertEquals(11009, PluginActions.unavailable(plugin, host));
		// After WEIXIN_APPID and the WXEntryActivity declaration are removed, a plugin built by
		// onCreate reports two errors in this order: app id, then callback activity.
		TestHost.removeFromManifest("WEIXIN_APPID", WXEntryActivity.class.getName());
		KTPluginWeiXin bare = new KTPluginWeiXin();
		bare.onCreate(host);
		errors = bare.integrationError(host, null);
		assertEquals(2, errors.size());
		assertEquals("WeChat plugin: app id missing", errors.get(0).getDescription());
		assertEquals("WeChat plugin: callback activity missing", errors.get(1).getDescription());
		assertEquals(2, PluginActions.testKeyErrors(bare, host, 0, "wxTestKey").size());
	}

	@Test
	public void shareWithoutUrlIsRefused() {
		// A share with only a title and a share with only a url are both refused with 11002, and
		// neither reaches the post list.
		assertEquals(11002, PluginActions.share(plugin, host, false, "title", "Spring sale").error.getCode());
		assertEquals(11002, PluginActions.share(plugin, host, false, "url", "http://game.test/sale").error.getCode());
		assertTrue(Accounts.posts("weixin").isEmpty());
	}

	@Test
	public void weChatCancelAndErrorCodesAreMapped() throws Exception {
		// While signed out in Accounts, both sign-in and share answer 11005.
		Accounts.signOut("weixin");
		assertEquals(11005, PluginActions.authorize(plugin, host, true).error.getCode());
		assertEquals(11005, share(null, null).error.getCode());
		Accounts.signIn("weixin", USER);
		PluginActions.authorize(plugin, host, true);
		// An app id WeChat does not know: WeChat refuses it with ERR_AUTH_DENIED.
		TestHost.putMetaData("WEIXIN_APPID", "wx00000000000000ff");
		// The plugin is re-created so it reads the new app id. From then on share, sign-in and
		// profile all fail with 11007.
		plugin = PluginActions.create(new KTPluginWeiXin(), host);
		KTPluginError denied = share(null, null).error;
		assertEquals(11007, denied.getCode());
		assertEquals("errorCode= -4", denied.getDescription());
		assertEquals(11007, PluginActions.authorize(plugin, host, true).error.getCode());
		assertEquals(11007, profileError());
	}

	@Test
	public void rejectedRefreshTokenStartsANewSignIn() {
		KTSNSAccount first = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		// Once the saved refresh token is revoked, asking for the profile signs in again and
		// answers a new account. Its refresh token is new and belongs to USER.
		Accounts.revoke("weixin", "refresh", first.getRefreshToken());
		KTSNSAccount again = (KTSNSAccount) PluginActions.userInfo(plugin, host);
		assertNotEquals(first.getRefreshToken(), again.getRefreshToken());
		assertEquals(USER, Accounts.holder("weixin", "refresh", again.getRefreshToken()));
	}

	@Test
	public void shareThumbnailIsSqueezedUnder32KB() throws Exception {
		// The JPEG of 128x128 noise is already over 32768 bytes. The share must still succeed with
		// a recorded thumbSize between 1 and 32767, and a 640x640 image must succeed too.
		Bitmap noise = PluginActions.noise(128, 128);
		assertTrue(BitmapUtil.bitmapToJpeg(noise).length > 32 * 1024);
		assertNull(share(null, noise).error);
		int size = Accounts.posts("weixin").get(0).getInt("thumbSize");
		assertTrue(String.valueOf(size), size > 0 && size < 32 * 1024);
		assertNull(share(null, PluginActions.noise(640, 640)).error);
	}

	/**
	 * Requests the profile directly and returns the error code. The request is expected to fail,
	 * because answer.error is dereferenced without a null check.
	 */
	private int profileError() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		return answer.error.getCode();
	}

	@Test
	public void failedTokenRequestsAreReported() throws Exception {
		PluginActions.authorize(plugin, host, true);
		// Each WeChat API path in turn answers 502. The access_token path is reached through
		// sign-in, the other two through the profile, and all must give 11009. The finally block
		// restores the routes even if an assertion fails, so the next path starts from working
		// routes.
		for (String path : new String[] {"/sns/oauth2/refresh_token", "/sns/userinfo", "/sns/oauth2/access_token"}) {
			StandinServer.route("api.weixin.qq.com", path, exchange -> exchange.reply(502, "text/html", "Bad Gateway"));
			try {
				assertEquals(path, 11009, path.endsWith("access_token")
						? PluginActions.authorize(plugin, host, true).error.getCode() : profileError());
			} finally {
				WeixinApi.register();
			}
		}
		// A secret from another app makes the re-created plugin's sign-in fail with 11002, unlike
		// the 11009 of a failed request.
		TestHost.putMetaData("WEIXIN_APP_SECRET", "wxSecretOfAnotherApp");
		plugin = PluginActions.create(new KTPluginWeiXin(), host);
		assertEquals(11002, PluginActions.authorize(plugin, host, true).error.getCode());
	}
}
