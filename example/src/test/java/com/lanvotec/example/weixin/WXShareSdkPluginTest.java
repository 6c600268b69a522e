package com.lanvotec.example.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.weixin.KTPluginShareSdkWX;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class WXShareSdkPluginTest {
	private HostActivity host;
	private KTPluginShareSdkWX plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("weixin", "oWxStandin0001");
		TestHost.installClient("com.tencent.mm");
		host = TestHost.host();
		plugin = new KTPluginShareSdkWX();
		plugin.onCreate(host);
	}

	private TestHost.Answer authorize() {
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer;
	}

	private TestHost.Answer share(String target, Object image) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("target", target);
		params.put("title", "High score");
		params.put("content", "I scored 900");
		params.put("url", "http://game.test/score");
		params.put("image", image);
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		return answer;
	}

	private static Bitmap noise(int width, int height) {
		Random random = new Random(7);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void signInGivesTheAccountOfTheWeChatUser() {
		KTSNSAccount account = (KTSNSAccount) authorize().result;
		assertEquals("oWxStandin0001", account.getUserId());
		assertEquals("weixin", account.getSnsId());
		assertEquals("oWxStandin0001", Accounts.holder("weixin", "token", account.getAccessToken()));
		// ShareSDK keeps the session; the plugin stores no account of its own.
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void profileSignsInFirstThenGivesTheUser() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals("oWxStandin0001", user.getUserId());
		assertEquals("Liu Yang", user.getNickname());
		assertEquals(1, user.getGender());
		assertEquals("http://wx.qlogo.test/liu/0", user.getAvatarUrl());
	}

	@Test
	public void shareGoesToAFriendOrTheTimeline() throws Exception {
		share("weixin", "/sdcard/score.png");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		noise(640, 320).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		HashMap<?, ?> result = (HashMap<?, ?>) share("weixin_group", jpeg.toByteArray()).result;
		JSONObject friend = Accounts.posts("weixin").get(0);
		assertEquals("Wechat", friend.getString("target"));
		assertEquals("oWxStandin0001", friend.getString("user"));
		assertEquals("http://game.test/score", friend.getString("url"));
		assertEquals("/sdcard/score.png", friend.getString("imagePath"));
		JSONObject timeline = Accounts.posts("weixin").get(1);
		assertEquals(timeline.getString("id"), result.get("id"));
		assertEquals("WechatMoments", timeline.getString("target"));
		assertEquals("I scored 900", timeline.getString("text"));
		// The image goes out as a thumbnail that fits 128x128.
		assertEquals("128x64", timeline.getString("imageData"));
	}

	@Test
	public void signOutAnswersSuccess() {
		authorize();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void describesItsTargets() {
		String text = TestHost.run(KTPluginShareSdkWX.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: weixin\n"));
		assertTrue(text, text.contains("localizedName: WeChat\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: China\n"));
		assertTrue(text, text.contains("shareableTargets: [weixin, weixin_group]\n"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("target", "weixin_group");
		assertEquals("WeChat Moments", plugin.localizedName(host, params, null));
		assertEquals(shadowOf(host.getResources().getDrawable(
				com.lanvotec.plugin.sns.weixin.resource.WXResources.drawable.icon_weixin_group))
				.getCreatedFromResId(), shadowOf(plugin.localizedIcon(host, params, null)).getCreatedFromResId());
		params.put("target", "qq");
		assertNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, answer));
		assertTrue(answer.await());
		assertEquals(11009, answer.error.getCode());
		TestHost.removeFromManifest("com.lanvotec.example.wxapi.WXEntryActivity", "android.permission.GET_ACCOUNTS");
		plugin.onCreate(host);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, null);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains(".wxapi.WXEntryActivity"));
		assertTrue(errors.get(1).getFailureReason().contains("android.permission.GET_ACCOUNTS"));
	}

	@Test
	public void withNobodySignedInToWeChatSignInIsCancelled() {
		Accounts.signOut("weixin");
		assertEquals(11005, authorize().error.getCode());
	}

	@Test
	public void aThumbnailThatCannotBeSqueezedUnder32KBFailsWith11003() throws Exception {
		TestHost.Answer answer = share("weixin", noise(1500, 1500));
		assertEquals(11003, answer.error.getCode());
	}
}
