/*
 * Static steps the plugin tests share, each driving a plugin the way HostActivity does and
 * blocking until it answers. A step creates a TestHost.Answer and calls one plugin method,
 * asserting its synchronous return where a value is expected. It then waits through TestHost.pump,
 * which fails the assertion if no callback comes within 20 seconds. The steps expect a TestHost
 * world already set up and a host activity to pass as the context.
 */
package com.lanvotec.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/** Steps the plugin tests share: actions run as the host runs them, and what they answer. */
public final class PluginActions {
	private PluginActions() {
	}

	/** The params of an action from key, value pairs. */
	public static HashMap<String, Object> map(Object... pairs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Arguments alternate key and value, and each key must be a String. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** The plugin, created as the host creates it. */
	public static <T extends KTPluginSnsBase> T create(T plugin, Activity host) {
		// Unlike HostActivity, nothing is cached: the test owns this instance.
		plugin.onCreate(host);
		return plugin;
	}

	/** Signs in, where authorize returns {@code returns}, and waits for the answer. */
	public static TestHost.Answer authorize(KTPluginSnsBase plugin, Activity host, boolean returns) {
		TestHost.Answer answer = new TestHost.Answer();
		// The synchronous return is checked first. A sign-in that returns false is still expected
		// to answer through the callback.
		assertEquals(returns, plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer;
	}

	/** The code of the error a sign-in answers with when authorize returns false. */
	public static int refusedSignIn(KTPluginSnsBase plugin, Activity host) {
		// Expects a failure answer. If the sign-in succeeds instead, error is null and this line
		// throws NullPointerException.
		return authorize(plugin, host, false).error.getCode();
	}

	/** What requestUserInfo answers with. */
	public static Object userInfo(KTPluginSnsBase plugin, Activity host) {
		TestHost.Answer answer = new TestHost.Answer();
		// Called with null params, as a test sees a plugin with no request options.
		plugin.requestUserInfo(host, null, answer);
		assertTrue(answer.await());
		return answer.result;
	}

	/** The friends requestFriends answers with. */
	@SuppressWarnings("unchecked")
	public static List<KTSNSUser> friends(KTPluginSnsBase plugin, Activity host) {
		TestHost.Answer answer = new TestHost.Answer();
		plugin.requestFriends(host, null, answer);
		assertTrue(answer.await());
		// If the result is not a List the cast throws ClassCastException; the element type is not
		// checked here.
		return (List<KTSNSUser>) answer.result;
	}

	/** Shares the key, value pairs, where postStatus returns {@code returns}, and waits for the answer. */
	public static TestHost.Answer share(KTPluginSnsBase plugin, Activity host, boolean returns, Object... pairs) {
		TestHost.Answer answer = new TestHost.Answer();
		// The pairs become the share params through map, for example share(p, host, true, "title",
		// "t") posts {title=t}.
		assertEquals(returns, plugin.postStatus(host, map(pairs), answer));
		assertTrue(answer.await());
		return answer;
	}

	/** Signs in, as {@link #authorize}, then out: the sign-out answers once and the saved account is gone. */
	public static void assertSignsOut(KTPluginSnsBase plugin, Activity host, boolean returns) {
		authorize(plugin, host, returns);
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		// await stops at the first answer, so a count of exactly 1 catches a second answer only
		// when it arrives in the same looper pass.
		assertEquals(1, answer.count);
		assertNull(answer.error);
		// After sign-out the saved account must be gone; account is called with a null callback.
		assertNull(plugin.account(host, null, null));
	}

	/** The host describes the plugin class with each of the lines. */
	public static void assertDescribes(Class<? extends KTPluginSnsBase> plugin, String... lines) {
		// contains(line + "\n") matches whole lines only, so "  version: 1" does not match a
		// report line "  version: 12".
		String text = TestHost.run(plugin.getName(), "describe", null).output();
		for (String line : lines) {
			assertTrue(text, text.contains(line + "\n"));
		}
	}

	/** The plugin has an icon of the size, and none once {@code key} is {@code value} too. */
	public static void assertIconOnly(KTPluginSnsBase plugin, Activity host, String size, String key, String value) {
		HashMap<String, Object> params = map("size", size);
		// The same map is reused: the second call differs from the first only by the added key.
		assertNotNull(plugin.localizedIcon(host, params, null));
		params.put(key, value);
		assertNull(plugin.localizedIcon(host, params, null));
	}

	public static void goOffline(Activity host) {
		// With no active network SysUtils.isNetworkAvailable reports false, as CoreTest checks.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** The code of the error checkAvailability answers with when it finds the plugin unavailable. */
	public static int unavailable(KTPluginSnsBase plugin, Activity host) {
		TestHost.Answer answer = new TestHost.Answer();
		// checkAvailability must return false and still answer through the callback, which is
		// expected to carry an error.
		assertFalse(plugin.checkAvailability(host, null, answer));
		assertTrue(answer.await());
		return answer.error.getCode();
	}

	/** The integration errors when the test keys from {@code start} on are {@code keys}. */
	public static ArrayList<KTPluginError> testKeyErrors(KTPluginSnsBase plugin, Activity host, int start,
			String... keys) {
		// The keys array goes in under testKeys and the start index as a boxed Integer under
		// testKeysStart, the same types that HostLauncher.params puts in its bundle.
		return plugin.integrationError(host, map("testKeys", keys, "testKeysStart", start));
	}

	/**
	 * Takes meta-data keys, activities and permissions out of the manifest: onCreate then
	 * collects one error for each, in the order given, naming the activities of the host's own
	 * package from the package on.
	 */
	public static void assertReportsMissing(KTPluginSnsBase plugin, Activity host, String... names)
			throws Exception {
		// The manifest is edited before onCreate so the plugin's checks see the reduced package
		// info.
		TestHost.removeFromManifest(names);
		plugin.onCreate(host);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, null);
		assertEquals(names.length, errors.size());
		for (int i = 0; i < names.length; i++) {
			String reason = errors.get(i).getFailureReason();
			// The host package is removed from each name before matching. If the package is p,
			// then "p.wxapi.X" must appear in the reason as ".wxapi.X"; permission and meta-data
			// names without p are matched whole.
			assertTrue(reason, reason.contains(names[i].replace(host.getPackageName(), "")));
		}
	}

	/** A bitmap of noise; at 512 x 512 its JPEG is far over 32 KB. */
	public static Bitmap noise(int width, int height) {
		int[] pixels = new int[width * height];
		// The fixed seed gives the same pixels on every run, so image sizes are repeatable.
		Random random = new Random(7);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is forced to opaque and the 24 colour bits are random.
			pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
