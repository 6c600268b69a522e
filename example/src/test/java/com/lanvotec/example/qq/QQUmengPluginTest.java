package com.lanvotec.example.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginJobs;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.qq.KTPluginUmengQQ;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.HashMap;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class QQUmengPluginTest {
	private static final String ZHOU = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
	private HostActivity host;
	private KTPluginUmengQQ plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("qq", ZHOU);
		TestHost.installClient("com.tencent.mobileqq");
		host = TestHost.host();
		plugin = new KTPluginUmengQQ();
		plugin.onCreate(host);
	}

	private JSONObject share(Object image) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", "Level 3");
		params.put("content", "I made it to level 3");
		params.put("url", "http://game.test/3");
		params.put("image", image);
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		assertEquals("I made it to level 3", answer.result);
		return Accounts.posts("qq").get(0);
	}

	@Test
	public void signInSavesTheAccountOfTheQQUser() {
		KTSNSAccount account = (KTSNSAccount) PluginJobs.authorize(plugin, host).result;
		assertEquals(ZHOU, account.getUserId());
		assertEquals(ZHOU, Accounts.holder("qq", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileSignsInFirstThenGivesTheUser() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals(ZHOU, user.getUserId());
		assertEquals("Zhou Xun", user.getNickname());
		assertEquals(2, user.getGender());
		assertEquals("qq", user.getSnsType());
	}

	@Test
	public void shareIsPostedOnQQ() {
		JSONObject post = share(null);
		assertEquals(ZHOU, post.optString("user"));
		assertEquals("QQ", post.optString("media"));
		assertEquals("http://game.test/3", post.optString("url"));
	}

	@Test
	public void shareImageIsSqueezedUnder32KB() {
		byte[] image = Base64.getDecoder().decode(share(PluginJobs.noise()).optString("image"));
		assertTrue(image.length + " bytes", image.length > 0 && image.length < 32 * 1024);
		assertNotNull(BitmapFactory.decodeByteArray(image, 0, image.length));
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginJobs.assertSignsOut(plugin, host);
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginUmengQQ.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: qq\n"));
		assertTrue(text, text.contains("category: sns\n"));
		assertTrue(text, text.contains("priority: 40\n"));
		assertTrue(text, text.contains("localizedName: QQ\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("shareableTargets: [qq]\n"));
		assertTrue(text, text.contains("property image.type: jpg\n"));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		PluginJobs.goOffline(host);
		assertEquals(11009, PluginJobs.refusedSignIn(plugin, host));
		shadowOf(host.getPackageManager()).deletePackage("com.tencent.mobileqq");
		assertEquals(11001, PluginJobs.refusedSignIn(plugin, host));
		PluginJobs.assertReportsMissing(plugin, host, "QQ_APPID", "com.tencent.tauth.AuthActivity",
				"android.permission.ACCESS_FINE_LOCATION");
	}
}
