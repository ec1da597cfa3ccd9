package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpClientTest {

	@Test
	public void aStatusOtherThan200BecomesTheMatchingServerError() throws Exception {
		// Answers every request with the status named by its task, e.g. "?task=623&users" gets 623.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				final String query = exchange.getRequestURI().getQuery();
				exchange.sendResponseHeaders(Integer.parseInt(query.substring(5, query.indexOf('&'))), -1);
				exchange.close();
			}
		});
		server.start();
		// The client keeps its host name; the JVM's proxy settings lead it here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			final int[] codes = { 601, 620, 623, 999 };
			for (int i = 0; i < codes.length; i++) {
				try {
					HttpClient.post(null, String.valueOf(codes[i]), new StringBuffer("users"));
					fail("status " + codes[i] + " was taken for success");
				} catch (ErrorCodeException e) {
					assertSame(ServerError.fromCode(codes[i]), e.getError());
				}
			}
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
