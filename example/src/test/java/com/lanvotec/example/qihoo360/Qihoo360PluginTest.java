package com.lanvotec.example.qihoo360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.qihoo360.KTPluginQihoo360;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class Qihoo360PluginTest {
	private HostActivity host;
	private KTPluginQihoo360 plugin;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		Accounts.signIn("qihoo360", "3600001");
		host = TestHost.host();
		plugin = new KTPluginQihoo360();
		plugin.onCreate(host);
	}

	/** authorize: the 360 login screen, the code for a token over HTTPS, the user. */
	private TestHost.Answer authorize() {
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer;
	}

	@Test
	public void signInSavesTheAccountOfTheDeviceUser() {
		KTSNSAccount account = (KTSNSAccount) authorize().result;
		assertEquals("3600001", account.getUserId());
		assertEquals("qihoo360", account.getSnsId());
		assertEquals("3600001", Accounts.holder("qihoo360", "token", account.getAccessToken()));
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheSignedInUser() {
		authorize();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		KTSNSUser user = (KTSNSUser) answer.result;
		assertEquals("3600001", user.getUserId());
		assertEquals("Zhang San", user.getNickname());
		assertEquals("zhangsan360", user.getScreenName());
		assertEquals("http://u1.qhimg.test/3600001.jpg", user.getAvatarUrl());
		assertEquals("Beijing", user.getCity());
		assertEquals(1, user.getGender());
		assertEquals("qihoo360", user.getSnsType());
	}

	@Test
	public void signOutForgetsTheAccount() {
		authorize();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertEquals(1, answer.count);
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void describesItself() {
		String text = TestHost.run(KTPluginQihoo360.class.getName(), "describe", null).output();
		assertTrue(text, text.contains("name: qihoo360\n"));
		assertTrue(text, text.contains("category: sns\n"));
		assertTrue(text, text.contains("priority: 30\n"));
		assertTrue(text, text.contains("version: 1.0.0\n"));
		assertTrue(text, text.contains("localizedName: Qihoo 360\n"));
		assertTrue(text, text.contains("icon: 48x48\n"));
		assertTrue(text, text.contains("region: China\n"));
		assertTrue(text, text.contains("shareableTargets: [qihoo360]\n"));
		assertTrue(text, text.contains("property isChannel: true\n"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("size", "size_login");
		assertNotNull(plugin.localizedIcon(host, params, null));
		params.put("target", "weixin");
		assertNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		TestHost.removeFromManifest("QHOPENSDK_CHANNEL", "com.qihoopp.qcoinpay.QcoinActivity",
				"android.permission.SYSTEM_ALERT_WINDOW");
		plugin.onCreate(host);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, null);
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("QHOPENSDK_CHANNEL"));
		assertTrue(errors.get(1).getFailureReason().contains("QcoinActivity"));
		assertTrue(errors.get(2).getFailureReason().contains("android.permission.SYSTEM_ALERT_WINDOW"));
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, answer));
		assertEquals(11002, answer.error.getCode());
	}

	@Test
	public void failedSignInsAreReported() throws Exception {
		// The login screen answers an errno: nobody is signed in to 360 on the device.
		Accounts.signOut("qihoo360");
		assertEquals(11002, authorize().error.getCode());
		// The token exchange refused: the manifest holds a wrong app secret.
		Accounts.signIn("qihoo360", "3600001");
		PackageManager packageManager = host.getPackageManager();
		PackageInfo info = packageManager.getPackageInfo(host.getPackageName(),
				PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
		info.applicationInfo.metaData.putString("QHOPENSDK_APPSECRET", "not-the-secret");
		shadowOf(packageManager).installPackage(info);
		plugin = new KTPluginQihoo360();
		plugin.onCreate(host);
		assertEquals(11006, authorize().error.getCode());
		assertNull(plugin.account(host, null, null));
		// No network.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals(11009, authorize().error.getCode());
	}
}
