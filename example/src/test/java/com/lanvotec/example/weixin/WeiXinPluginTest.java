package com.lanvotec.example.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;

import com.lanvotec.example.HostActivity;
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
import java.util.Random;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class WeiXinPluginTest {
	private static final String USER = "oWxStandin0001";
	private HostActivity host;
	private KTPluginWeiXin plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		TestHost.installClient("com.tencent.mm");
		Accounts.signIn("weixin", USER);
		host = TestHost.host();
		plugin = new KTPluginWeiXin();
		plugin.onCreate(host);
	}

	private static HashMap<String, Object> map(Object... pairs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private TestHost.Answer authorize() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.authorize(host, map(), answer);
		assertTrue(answer.await());
		return answer;
	}

	private TestHost.Answer share(String target, Object image) {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.postStatus(host, map("title", "Spring sale", "content", "Half price",
				"url", "http://game.test/sale", "target", target, "image", image), answer);
		assertTrue(answer.await());
		return answer;
	}

	private Object requestUserInfo() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		return answer.result;
	}

	@Test
	public void signInSavesTheAccountOfTheWeChatUser() {
		KTSNSAccount account = (KTSNSAccount) authorize().result;
		assertEquals(USER, account.getUserId());
		assertEquals(USER, Accounts.holder("weixin", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileRefreshesTheTokenThenReadsTheUser() {
		KTSNSAccount saved = (KTSNSAccount) authorize().result;
		KTSNSUser user = (KTSNSUser) requestUserInfo();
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
		assertNull(share(null, null).error);
		assertNull(share("weixin_timeline", null).error);
		List<JSONObject> posts = Accounts.posts("weixin");
		assertEquals("session", posts.get(0).getString("scene"));
		assertEquals("timeline", posts.get(1).getString("scene"));
		assertEquals("http://game.test/sale", posts.get(1).getString("url"));
	}

	@Test
	public void signOutForgetsTheAccount() {
		authorize();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
	}

	private static int colour(Object icon) {
		return ((BitmapDrawable) icon).getBitmap().getPixel(0, 0);
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginWeiXin.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: weixin\n"));
		assertTrue(text, text.contains("localizedName: WeChat\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("shareableTargets: [weixin, weixin_timeline]\n"));
		assertTrue(text, text.contains("abledActions: [wechat_login, wechat_share]"));
		HashMap<String, Object> timeline = map("target", "weixin_timeline");
		assertEquals("WeChat Moments", plugin.localizedName(host, timeline, null));
		assertEquals(0xFF1A7F3C, colour(plugin.localizedIcon(host, timeline, null)));
		HashMap<String, Object> chat = map("target", "weixin");
		assertNull(plugin.localizedIcon(host, chat, null));
		chat.put("size", "medium");
		assertEquals(0xFF2DC100, colour(plugin.localizedIcon(host, chat, null)));
	}

	private int unavailable() {
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, answer));
		assertTrue(answer.await());
		return answer.error.getCode();
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		ArrayList<KTPluginError> errors = plugin.integrationError(host, map("testKeys",
				new String[]{"wxTestKey", "wx0123456789abcdef"}, "testKeysStart", 1));
		assertEquals(1, errors.size());
		assertEquals("WeChat plugin: test app id", errors.get(0).getDescription());
		shadowOf(host.getPackageManager()).removePackage("com.tencent.mm");
		assertEquals(11001, unavailable());
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals(11009, unavailable());
		TestHost.removeFromManifest("WEIXIN_APPID", WXEntryActivity.class.getName());
		KTPluginWeiXin bare = new KTPluginWeiXin();
		bare.onCreate(host);
		errors = bare.integrationError(host, null);
		assertEquals(2, errors.size());
		assertEquals("WeChat plugin: app id missing", errors.get(0).getDescription());
		assertEquals("WeChat plugin: callback activity missing", errors.get(1).getDescription());
	}

	@Test
	public void shareWithoutUrlIsRefused() {
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.postStatus(host, map("title", "Spring sale"), answer));
		assertTrue(answer.await());
		assertEquals(11002, answer.error.getCode());
		assertTrue(Accounts.posts("weixin").isEmpty());
	}

	@Test
	public void weChatCancelAndErrorCodesAreMapped() throws Exception {
		Accounts.signOut("weixin");
		assertEquals(11005, authorize().error.getCode());
		assertEquals(11005, share(null, null).error.getCode());
		Accounts.signIn("weixin", USER);
		// An app id WeChat does not know: WeChat refuses it with ERR_AUTH_DENIED.
		PackageManager packageManager = host.getPackageManager();
		PackageInfo info = packageManager.getPackageInfo(host.getPackageName(),
				PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
		info.applicationInfo.metaData.putString("WEIXIN_APPID", "wx00000000000000ff");
		shadowOf(packageManager).installPackage(info);
		plugin = new KTPluginWeiXin();
		plugin.onCreate(host);
		KTPluginError denied = share(null, null).error;
		assertEquals(11007, denied.getCode());
		assertEquals("errorCode= -4", denied.getDescription());
	}

	@Test
	public void rejectedRefreshTokenStartsANewSignIn() {
		KTSNSAccount first = (KTSNSAccount) authorize().result;
		Accounts.revoke("weixin", "refresh", first.getRefreshToken());
		KTSNSAccount again = (KTSNSAccount) requestUserInfo();
		assertNotEquals(first.getRefreshToken(), again.getRefreshToken());
		assertEquals(USER, Accounts.holder("weixin", "refresh", again.getRefreshToken()));
	}

	@Test
	public void shareThumbnailIsSqueezedUnder32KB() throws Exception {
		Bitmap noise = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Random random = new Random(7);
		for (int i = 0; i < 128 * 128; i++) {
			noise.setPixel(i % 128, i / 128, 0xFF000000 | random.nextInt(0x1000000));
		}
		assertTrue(BitmapUtil.bitmapToJpeg(noise).length > 32 * 1024);
		assertNull(share(null, noise).error);
		int size = Accounts.posts("weixin").get(0).getInt("thumbSize");
		assertTrue(String.valueOf(size), size > 0 && size < 32 * 1024);
	}
}
