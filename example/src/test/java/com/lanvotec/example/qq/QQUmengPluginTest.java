/*
 * Robolectric tests for KTPluginUmengQQ. The host has the QQ client installed and a signed-in
 * user. The share helper posts a fixed title, content and URL with a chosen image. It returns the
 * first post recorded in Accounts, and the callback result is the shared content text. The tests
 * cover sign-in without logging the token, the profile with an implicit sign-in, image shrinking
 * under 32 KB, sign-out, the description and integration failures.
 */
package com.lanvotec.example.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.PluginActions;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.qq.KTPluginUmengQQ;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Base64;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class QQUmengPluginTest {
	private static final String ZHOU = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
	private HostActivity host;
	private KTPluginUmengQQ plugin;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start("qq", ZHOU, "com.tencent.mobileqq");
		plugin = PluginActions.create(new KTPluginUmengQQ(), host);
	}

	/**
	 * The helper asserts that the callback result is the content text, then returns post 0. Each
	 * test should share only once through it.
	 */
	private JSONObject share(Object image) {
		TestHost.Answer answer = PluginActions.share(plugin, host, true, "title", "Level 3",
				"content", "I made it to level 3", "url", "http://game.test/3", "image", image);
		assertEquals("I made it to level 3", answer.result);
		return Accounts.posts("qq").get(0);
	}

	@Test
	public void signInSavesTheAccountOfTheQQUser() {
		KTSNSAccount account = (KTSNSAccount) PluginActions.authorize(plugin, host, true).result;
		assertEquals(ZHOU, account.getUserId());
		assertEquals(ZHOU, Accounts.holder("qq", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
		// The access token must not appear anywhere in the captured Android log.
		assertFalse(ShadowLog.getLogs().toString().contains(account.getAccessToken()));
	}

	@Test
	public void profileSignsInFirstThenGivesTheUser() {
		KTSNSUser user = (KTSNSUser) PluginActions.userInfo(plugin, host);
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
		// A 512x512 noise image is shared; the post stores it Base64-encoded under "image".
		byte[] image = Base64.getDecoder().decode(share(PluginActions.noise(512, 512)).optString("image"));
		// The stored image must be non-empty and under 32 * 1024 = 32768 bytes.
		assertTrue(image.length + " bytes", image.length > 0 && image.length < 32 * 1024);
		// Its width is 128, a quarter of the 512 pixels that were sent.
		assertEquals(128, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
		// No image to send: an error, and nothing is shared.
		assertEquals(11003, PluginActions.share(plugin, host, true, "image", "").error.getCode());
		// After the failed share, no activity is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void signOutForgetsTheAccount() {
		PluginActions.assertSignsOut(plugin, host, true);
	}

	@Test
	public void describesItself() {
		PluginActions.assertDescribes(KTPluginUmengQQ.class, "name: qq", "category: sns", "priority: 40",
				"localizedName: QQ", "icon: 48x48", "shareableTargets: [qq]", "property image.type: jpg");
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		PluginActions.goOffline(host);
		// Offline gives 11009. The client is then deleted, which gives 11001, before the
		// missing-entry checks run.
		assertEquals(11009, PluginActions.refusedSignIn(plugin, host));
		shadowOf(host.getPackageManager()).deletePackage("com.tencent.mobileqq");
		assertEquals(11001, PluginActions.refusedSignIn(plugin, host));
		PluginActions.assertReportsMissing(plugin, host, "QQ_APPID", "com.tencent.tauth.AuthActivity",
				"android.permission.ACCESS_FINE_LOCATION");
	}
}
