package com.lanvotec.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTPluginSnsBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/** Steps the plugin tests share: jobs run as the host runs them, and what they answer. */
public final class PluginJobs {
	private PluginJobs() {
	}

	/** Signs in and waits for the answer. */
	public static TestHost.Answer authorize(KTPluginSnsBase plugin, Activity host) {
		TestHost.Answer answer = new TestHost.Answer();
		assertTrue(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer;
	}

	/** The code of the error a sign-in the plugin refuses at once answers with. */
	public static int refusedSignIn(KTPluginSnsBase plugin, Activity host) {
		TestHost.Answer answer = new TestHost.Answer();
		assertFalse(plugin.authorize(host, new HashMap<String, Object>(), answer));
		assertTrue(answer.await());
		return answer.error.getCode();
	}

	/** Signs in, then out: the sign-out answers and the saved account is gone. */
	public static void assertSignsOut(KTPluginSnsBase plugin, Activity host) {
		authorize(plugin, host);
		TestHost.Answer answer = new TestHost.Answer();
		plugin.clearAuthorization(host, null, answer);
		assertTrue(answer.await());
		assertNull(answer.error);
		assertNull(plugin.account(host, null, null));
	}

	public static void goOffline(Activity host) {
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/**
	 * Takes a meta-data key, an activity and a permission out of the manifest: onCreate then
	 * collects one error for each.
	 */
	public static void assertReportsMissing(KTPluginSnsBase plugin, Activity host, String metaData,
			String activity, String permission) throws Exception {
		TestHost.removeFromManifest(metaData, activity, permission);
		plugin.onCreate(host);
		ArrayList<KTPluginError> errors = plugin.integrationError(host, null);
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).getFailureReason().contains(metaData));
		assertTrue(errors.get(1).getFailureReason().contains(activity.substring(activity.lastIndexOf('.'))));
		assertTrue(errors.get(2).getFailureReason().contains(permission));
	}

	/** A 512 x 512 bitmap of noise: its JPEG is far over 32 KB. */
	public static Bitmap noise() {
		int[] pixels = new int[512 * 512];
		Random random = new Random(7);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
		}
		return Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
	}
}
