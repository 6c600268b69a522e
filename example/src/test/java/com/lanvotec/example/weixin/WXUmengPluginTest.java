package com.lanvotec.example.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginJobs;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.weixin.KTPluginUmengWX;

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
	private static final String LIU = "oWxStandin0001";
	private HostActivity host;
	private KTPluginUmengWX plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("weixin", LIU);
		TestHost.installClient("com.tencent.mm");
		host = TestHost.host();
		plugin = new KTPluginUmengWX();
		plugin.onCreate(host);
	}

	private JSONObject share(String target, Object image) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("target", target);
		params.put("content", "I made it to level 3");
		params.put("url", "http://game.test/3");
		params.put("image", image);
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		assertEquals("I made it to level 3", answer.result);
		List<JSONObject> posts = Accounts.posts("weixin");
		assertEquals(LIU, posts.get(posts.size() - 1).optString("user"));
		return posts.get(posts.size() - 1);
	}

	@Test
	public void signInSavesTheAccountOfTheWeChatUser() {
		KTSNSAccount account = (KTSNSAccount) PluginJobs.authorize(plugin, host).result;
		assertEquals(LIU, account.getUserId());
		assertEquals(LIU, Accounts.holder("weixin", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		PluginJobs.authorize(plugin, host);
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals(LIU, user.getUserId());
		assertEquals("Liu Yang", user.getNickname());
		assertEquals(1, user.getGender());
	}

	@Test
	public void shareGoesToAChatOrToMoments() {
		JSONObject chat = share("weixin", null);
		assertEquals("WEIXIN", chat.optString("media"));
		assertEquals("http://game.test/3", chat.optString("url"));
		assertEquals("WEIXIN_CIRCLE", share("weixin_timeline", null).optString("media"));
	}

	@Test
	public void shareThumbnailIsSqueezedUnder32KB() {
		byte[] image = Base64.getDecoder().decode(share("weixin", PluginJobs.noise()).optString("image"));
		assertTrue(image.length + " bytes", image.length > 0 && image.length < 32 * 1024);
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginJobs.assertSignsOut(plugin, host);
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginUmengWX.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: weixin\n"));
		assertTrue(text, text.contains("priority: 60\n"));
		assertTrue(text, text.contains("localizedName: WeChat\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("shareableTargets: [weixin, weixin_timeline]\n"));
		assertTrue(text, text.contains("property sns_sdk_type: Umeng\n"));
		assertTrue(text, text.contains("abledActions: [wechat_login, wechat_share]\n"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("target", "weixin_timeline");
		assertEquals("WeChat Moments", plugin.localizedName(host, params, null));
		assertNotNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		shadowOf(host.getPackageManager()).deletePackage("com.tencent.mm");
		assertEquals(11001, PluginJobs.refusedSignIn(plugin, host));
		PluginJobs.goOffline(host);
		assertEquals(11009, PluginJobs.refusedSignIn(plugin, host));
		PluginJobs.assertReportsMissing(plugin, host, "WEIXIN_APPID",
				"com.lanvotec.example.wxapi.WXEntryActivity", "android.permission.ACCESS_FINE_LOCATION");
	}

	@Test
	public void authErrorReachesTheCaller() throws Exception {
		TestHost.removeFromManifest("WEIXIN_APP_SECRET");
		plugin.onCreate(host);
		assertEquals(11006, PluginJobs.authorize(plugin, host).error.getCode());
	}
}
