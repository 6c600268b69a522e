/*
 * Robolectric tests of what the plugins build on, each starting from a reset TestHost world with a
 * bare HostActivity as the context. They cover: saving, loading and clearing accounts through
 * KTSNSUtils under an id; SysUtils reading meta-data, declared activities, permissions and
 * connectivity from the host; KTPluginExecutor delivering callbacks from a worker thread on the
 * main looper; and a KTNetRequest GET sent through KTNetDefaultDispatcher to a local HttpServer
 * that echoes it.
 */
package com.lanvotec.example.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanvotec.example.HostActivity;
import com.lanvotec.example.TestHost;
import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.util.SysUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/** What the plugins' actions rest on: stored accounts, host checks, dispatch, the KTNet client. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		host = TestHost.host();
	}

	@Test
	public void accountSurvivesTheRoundTrip() {
		// Nothing is stored under the id "core" at the start.
		assertNull(KTSNSUtils.loadAccount(host, "core"));
		KTSNSAccount account = new KTSNSAccount();
		account.setUserId("u1");
		account.setAccessToken("t1");
		account.setSnsId("core");
		account.setTokenExitTime("1700000000");
		account.setAccessTokenSecret("s1");
		account.setRefreshToken("r1");
		KTSNSUtils.saveAccount(host, account, "core");
		// The toString forms are compared, so every field set above must survive the save and the
		// load.
		assertEquals(account.toString(), KTSNSUtils.loadAccount(host, "core").toString());
		KTSNSUtils.clearAuthorization(host, "core");
		// After clearing, loading gives null again, as before the save.
		assertNull(KTSNSUtils.loadAccount(host, "core"));
	}

	@Test
	public void sysUtilsReadTheHostManifestAndNetwork() {
		assertEquals("standin", SysUtils.getMetaData(host, "lenovo:channel"));
		assertNull(SysUtils.getMetaData(host, "NO_SUCH_KEY"));
		assertEquals("200012345", SysUtils.getMetaData(host, "QHOPENSDK_APPID"));
		assertTrue(SysUtils.checkActivity(host, HostActivity.class.getName()));
		assertFalse(SysUtils.checkActivity(host, "com.example.MissingActivity"));
		// Of INTERNET and CAMERA, only CAMERA comes back, the one the host manifest does not
		// request.
		assertEquals(Collections.singletonList("android.permission.CAMERA"), SysUtils.checkPerssion(host,
				new String[]{"android.permission.INTERNET", "android.permission.CAMERA"}));
		assertTrue(SysUtils.isNetworkAvailable(host));
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertFalse(SysUtils.isNetworkAvailable(host));
	}

	@Test
	public void dispatchDeliversOnTheMainLooper() throws Exception {
		TestHost.Answer answer = new TestHost.Answer() {
			@Override
			public void onExecutionSuccess(Object result) {
				// The thread is checked inside the callback, so a delivery on the worker thread
				// fails the test when pump runs it.
				assertEquals(Looper.getMainLooper(), Looper.myLooper());
				super.onExecutionSuccess(result);
			}
		};
		Thread worker = new Thread(() -> {
			KTPluginExecutor.dispatchExecutionSuccess(answer, "done");
			// A failure dispatched with a null callback and a null error must not throw on the
			// worker or reach any callback.
			KTPluginExecutor.dispatchExecutionFailure(null, null);
		});
		worker.start();
		worker.join();
		// Nothing has arrived after the worker ends, which shows dispatch posts to the main looper
		// instead of calling directly.
		assertEquals(0, answer.count);
		assertTrue(answer.await());
		assertEquals("done", answer.result);
		// A count of exactly 1 shows that the null-callback failure reached nobody.
		assertEquals(1, answer.count);
	}

	@Test
	public void netGetWithParametersGivesAJsonObject() throws Exception {
		// Port 0 lets the system choose a free port. The bind address comes from the standin.ip
		// property and defaults to loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("standin.ip", "127.0.0.1"), 0), 0);
		server.createContext("/echo", http -> {
			// The reply echoes the method and the raw query, so the test sees exactly what the
			// client sent.
			byte[] body = ("{\"method\":\"" + http.getRequestMethod() + "\",\"query\":\""
					+ http.getRequestURI().getRawQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
			http.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = http.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			KTNetRequest request = new KTNetRequest();
			request.setURL("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/echo");
			// "a b" is expected form-encoded as "a+b", with the parameters kept in the order
			// added, giving q=a+b&n=1.
			request.addParameter("q", "a b");
			request.addParameter("n", "1");
			request.setMIMEDataParser(KTNetJSONParser.getInstance());
			Object[] got = new Object[2];
			request.addListener(new KTNetRequestListener() {
				@Override
				public void onNetRequestComplete(KTNetRequest r, boolean success, Object successObj, Object failureObj) {
					got[0] = success;
					got[1] = successObj;
				}
			});
			new KTNetDefaultDispatcher().dispatchRequest(request);
			// The listener may run off the main thread, so the test polls got[0] through pump
			// rather than asserting right away.
			assertTrue(TestHost.pump(() -> got[0] != null));
			assertEquals(true, got[0]);
			JSONObject json = (JSONObject) got[1];
			assertEquals(Arrays.asList("GET", "q=a+b&n=1"), Arrays.asList(json.getString("method"), json.getString("query")));
		} finally {
			// The server is stopped in finally so a failed assertion does not leave its port
			// bound.
			server.stop(0);
		}
	}
}
