// Stand-in for the platforms' web APIs (not a real server of theirs): one HTTPS server on this
// machine that answers the endpoints the plugins and SDKs reach, from Accounts. The plugins' URLs
// stay as they are: the JVM maps the API host names to this server's address with
// -Djdk.net.hosts.file and trusts its certificate with -Djavax.net.ssl.trustStore (the same
// keystore, generated at build time, holds the server's key). Address and port: the system
// properties standin.ip (127.0.0.1) and standin.port (443).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandinServer {
	/** One platform endpoint: reads the request and answers it. */
	public interface Endpoint {
		void handle(Exchange exchange) throws Exception;
	}

	private static final Map<String, Endpoint> routes = new ConcurrentHashMap<String, Endpoint>();
	private static HttpsServer server;

	private StandinServer() {
	}

	/** Answers requests for {@code path} on {@code host}; returns the endpoint it replaces. */
	public static Endpoint route(String host, String path, Endpoint endpoint) {
		return routes.put(host + path, endpoint);
	}

	/** Starts the server once per JVM, with every platform's endpoints. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// Each platform registers its endpoints here.
		FacebookApi.register();
		WeiboApi.register();
		TwitterApi.register();
		Qihoo360Api.register();
		WeixinApi.register();
		String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(
				System.getProperty("standin.ip", "127.0.0.1"),
				Integer.getInteger("standin.port", 443)), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.setExecutor(Executors.newCachedThreadPool());
		https.createContext("/", StandinServer::dispatch);
		https.start();
		server = https;
	}

	private static void dispatch(HttpExchange http) throws IOException {
		Exchange exchange = new Exchange(http);
		try {
			// Routes match on host and path only, never on method. A GET to an endpoint that the
			// real API takes only by POST, such as Twitter's statuses/update, is answered here as
			// a POST would be.
			Endpoint endpoint = routes.get(exchange.host + exchange.path);
			if (endpoint == null) {
				exchange.reply(HttpURLConnection.HTTP_NOT_FOUND, "application/json", "{\"error\":\"not found\"}");
			} else {
				endpoint.handle(exchange);
			}
		} catch (Exception e) {
			exchange.reply(HttpURLConnection.HTTP_INTERNAL_ERROR, "application/json", "{\"error\":\"" + e + "\"}");
		} finally {
			http.close();
		}
	}
}
