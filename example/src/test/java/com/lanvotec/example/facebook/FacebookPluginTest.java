package com.lanvotec.example.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.facebook.Session;
import com.lanvotec.example.HostActivity;
import com.lanvotec.example.TestHost;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.facebook.KTPluginFacebook;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {
	private static final String MARK = "100001234567890";

	private HostActivity host;
	private KTPluginFacebook plugin;

	@Before
	public void setUp() throws Exception {
		// The shared host is reset before the device and account are set up. The plugin is built
		// last, so onCreate sees that state.
		TestHost.reset();
		FacebookDevice.install();
		Accounts.signIn("facebook", MARK);
		host = TestHost.host();
		plugin = new KTPluginFacebook();
		plugin.onCreate(host);
	}

	/**
	 * Asserts two things: the call was accepted (authorize returned true) and the callback
	 * arrived. The Answer then carries either a result or an error, and callers read whichever one
	 * they expect.
	 */
	private TestHost.Answer authorize() {
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer;
	}

	/**
	 * The result is cast without a check. With no callback result it comes back null, and callers
	 * that read fields from it fail.
	 */
	private KTSNSUser profile() {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		return (KTSNSUser) answer.result;
	}

	@SuppressWarnings("unchecked")
	private List<KTSNSUser> friends(int code) {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestFriends(host, null, answer);
		assertTrue(answer.await());
		// A missing error counts as code 0, so friends(0) asserts success and friends(11006)
		// asserts that exact error code.
		assertEquals(code, answer.error == null ? 0 : answer.error.getCode());
		return (List<KTSNSUser>) answer.result;
	}

	@Test
	public void signInSavesTheAccountOfTheDeviceUser() {
		KTSNSAccount account = (KTSNSAccount) authorize().result;
		// Accounts.holder maps the token back to the user it was issued to, which proves the token
		// belongs to MARK.
		assertEquals(MARK, Accounts.holder("facebook", "token", account.getAccessToken()));
		assertEquals("facebook", plugin.account(host, null, null).getSnsId());
		assertEquals(account.getAccessToken(), plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void profileGivesTheUserAndSavesItsId() {
		authorize();
		KTSNSUser user = profile();
		assertEquals(MARK, user.getUserId());
		assertEquals("Mark Tester", user.getNickname());
		assertEquals("mark.tester", user.getScreenName());
		// The profile's avatar URL is built from the user id. For MARK it ends in
		// "/100001234567890/picture".
		assertEquals("http://graph.facebook.com/" + MARK + "/picture", user.getAvatarUrl());
		assertEquals("facebook", user.getSnsType());
		assertEquals(MARK, plugin.account(host, null, null).getUserId());
	}

	@Test
	public void friendsComeWithTheirPictures() {
		authorize();
		List<KTSNSUser> friends = friends(0);
		assertEquals(1, friends.size());
		assertEquals("100009876543210", friends.get(0).getUserId());
		assertEquals("Jane Sample", friends.get(0).getNickname());
		// Each friend carries its own picture URL, derived from that friend's id.
		assertEquals("http://graph.facebook.test/100009876543210/picture", friends.get(0).getAvatarUrl());
	}

	@Test
	public void shareGoesThroughTheFeedDialog() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", "Level 3");
		params.put("content", "I made it");
		params.put("url", "http://game.test/3");
		params.put("image", "http://game.test/3.png");
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.postStatus(host, params, answer));
		assertTrue(answer.await());
		// The feed dialog stores one post; the id it reports must equal the callback result. Title
		// maps to name, content to description, url to link and image to picture.
		JSONObject post = Accounts.posts("facebook").get(0);
		assertEquals(post.optString("id"), answer.result);
		assertEquals(MARK, post.optString("user"));
		assertEquals("Level 3", post.optString("name"));
		assertEquals("I made it", post.optString("description"));
		assertEquals("http://game.test/3", post.optString("link"));
		assertEquals("http://game.test/3.png", post.optString("picture"));
	}

	@Test
	public void signOutForgetsTheAccountAndClosesTheSession() {
		authorize();
		profile();
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
		// Sign-out closes the SDK session as well as dropping the stored account.
		assertTrue(Session.getActiveSession().isClosed());
		// After a restart no SDK session is active: sign-out still forgets the saved account.
		authorize();
		profile();
		// Clearing the active session stands in for a restart. clearAuthorization with a null
		// callback must still drop the saved account.
		Session.setActiveSession(null);
		plugin.clearAuthorization(host, null, null);
		assertNull(plugin.account(host, null, null));
	}

	@Test
	public void describesItself() {
		// Runs the plugin's "describe" action and captures its printed text.
		String text = TestHost.run(KTPluginFacebook.class.getName(), "describe", null).output();
		for (String line : new String[] {"name: facebook", "category: sns", "priority: 10", "version: 1.0.0",
				"localizedName: Facebook", "icon: 48x48", "region: Global", "shareableTargets: [facebook]",
				"property image.type: url", "property image.path.type: http"}) {
			// Each entry must be a whole line indented by two spaces. The surrounding newlines
			// stop "priority: 10" from matching a line such as "priority: 100".
			assertTrue(text, text.contains("\n  " + line + "\n"));
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("size", "medium");
		assertNotNull(plugin.localizedIcon(host, params, null));
		params.put("target", "twitter");
		// An icon comes back for a size alone, but null once another network is named as the
		// target.
		assertNull(plugin.localizedIcon(host, params, null));
	}

	@Test
	public void reportsIntegrationProblems() throws Exception {
		assertTrue(plugin.integrationError(host, null).isEmpty());
		// With no active network, checkAvailability returns false and still calls back with 11009.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, answer));
		assertTrue(answer.await());
		assertEquals(11009, answer.error.getCode());
		// Dropping the app id meta-data and the login activity from the manifest needs onCreate to
		// run again. Afterwards one error is reported per entry, in that order, and availability
		// fails with 11002 instead of the network code.
		TestHost.removeFromManifest("com.facebook.sdk.ApplicationId", "com.facebook.LoginActivity");
		plugin.onCreate(host);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, null);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains("com.facebook.sdk.ApplicationId"));
		assertTrue(errors.get(1).getFailureReason().contains("com.facebook.LoginActivity"));
		TestHost.Answer missing = new TestHost.Answer();
		assertFalse(plugin.checkAvailability(host, null, missing));
		assertTrue(missing.await());
		assertEquals(11002, missing.error.getCode());
	}

	@Test
	public void profileAndFriendsSignInFirstWithoutASavedAccount() {
		assertEquals(MARK, profile().getUserId());
		plugin.clearAuthorization(host, null, null);
		assertEquals(1, friends(0).size());
		assertNotNull(plugin.account(host, null, null).getAccessToken());
	}

	@Test
	public void failuresOfSignInAndFriends() {
		Accounts.signOut("facebook");
		// With nobody signed in on the device, authorize still accepts the call but answers 11005.
		assertEquals(11005, authorize().error.getCode());
		Accounts.signIn("facebook", MARK);
		String token = ((KTSNSAccount) authorize().result).getAccessToken();
		// A token that Facebook no longer honours gets an error reply without "data".
		Accounts.revoke("facebook", "token", token);
		friends(11006);
		// Once no Facebook client resolves plain-text share intents, authorize returns false at
		// once and reports 11001.
		shadowOf(host.getPackageManager()).removeResolveInfosForIntent(new Intent().setType("text/plain"),
				"com.facebook.katana");
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.authorize(host, null, answer));
		assertTrue(answer.await());
		assertEquals(11001, answer.error.getCode());
	}
}
