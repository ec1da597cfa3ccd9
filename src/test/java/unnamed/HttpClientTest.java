/*
 * Checks that HttpClient.post turns each non-200 answer into an ErrorCodeException carrying the
 * ServerError for that status. The test points the JVM's HTTP proxy properties at a local
 * GameServer and posts a sequence of register and login requests. assertAnswer then compares each
 * thrown error with ServerError.fromCode.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import standin.GameServer;

public class HttpClientTest {

	private static void assertAnswer(int status, String task, String params) {
		try {
			HttpClient.post(null, task, new StringBuffer(params));
			fail(task + " " + params + " was taken for success");
		} catch (ErrorCodeException e) {
			assertSame(ServerError.fromCode(status), e.getError());
		}
	}

	@Test
	public void aStatusOtherThan200BecomesTheMatchingServerError() throws Exception {
		final GameServer server = new GameServer(0);
		// The client keeps its host name; the JVM's proxy settings lead it to the stand-in.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			// The first registration must succeed, so that repeating the same request below is
			// answered with 623.
			HttpClient.post(null, "register", new StringBuffer("users&name=Bob"));
			assertAnswer(623, "register", "users&name=Bob");
			assertAnswer(620, "register", "users&name=B%20b");
			assertAnswer(610, "login", "users&password=none");
			assertAnswer(601, "no_such_task", "users");
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
		}
	}
}
