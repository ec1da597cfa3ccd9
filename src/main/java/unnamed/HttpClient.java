/*
 * Sends one binary POST to the game's backend and returns the response body. The URL is built in a
 * shared static buffer from a task name and an already-encoded parameter string, and sendRequest
 * is synchronized so only one call uses that buffer at a time. A 200 reply returns its body. Any
 * other status becomes an ErrorCodeException carrying the mapped server error, and any I/O failure
 * becomes one with no code.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {
	
	
	// message URL
	private final static StringBuffer url = new StringBuffer();
	
	// Sends a request
	private static synchronized byte[] sendRequest(byte data[], String task, StringBuffer params) throws ErrorCodeException {
		
		if (data == null) {
			data = new byte[0];
		}
		
		// Server response code
		int responseCode = 600;
		
		// Server's response data
		byte[] body = new byte[0];
		
		HttpConnection c = null;
		InputStream is = null;
		OutputStream os = null;
		
		try {
			// Builds the URL.
			url.setLength(0);
			url.append("http://api15.backend.example/?task=").append(task);
			url.append("&").append(params);
			
			System.out.println("spec.toString(): " + url.toString());
			System.out.println("data= '" + new String(data) + "' data.length=" + data.length);
			
			// Opens the connection
			c = (HttpConnection) Connector.open(url.toString());
			
			// Sends the request
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.setRequestProperty("Content-Length", "" + data.length + "");
			c.setRequestMethod("POST");
			os = c.openOutputStream();
			os.write(data);
			os.flush();
			int status = c.getResponseCode();
			
			// Close stream
			try {
				os.close();
			}
			
			catch (final Exception ex) {
				
			}
			
			// If everything is ok downloads the respose data
			if (status == 200) {
				
				is = c.openInputStream();
				// getLength is -1 when the server gives no length; the loop then reads 1024-byte
				// chunks until end of stream. Otherwise it reads at most the remaining bytes, so
				// 2500 bytes arrive as 1024, 1024 and 452.
				long remaining = c.getLength();
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				byte[] chunkBuffer = new byte[1024];
				int chunk = 0;
				
				while (remaining != 0) {
					int want = ((remaining < 0) || (remaining > chunkBuffer.length)) ? chunkBuffer.length : (int) remaining;
					chunk = is.read(chunkBuffer, 0, want);
					if (chunk <= 0) break;
					received.write(chunkBuffer, 0, chunk);
					if (remaining > 0) remaining -= chunk;
				}
				
				body = received.toByteArray();
				
				// Close stream
				try {
					is.close();
				}
				
				catch (final Exception ex) {
				}
				
			} else {
				
				responseCode = status;
				
			}
			
		} catch (final Exception ex) {
			
			// Connection or read failures lose their detail and become an ErrorCodeException with
			// no code.
			throw new ErrorCodeException();
			
		} finally {
			
			// Everything opened is closed here whatever happened, and close failures are ignored.
			if (os != null) {
				try {
					os.close();
				} catch (final Exception ex) {
				}
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (final Exception ex) {
				}
			}
			
			if (c != null) {
				try {
					c.close();
				} catch (final Exception ex) {
				}
			}
			
		}
		
		if (responseCode != 600) {
			
			throw new ErrorCodeException(ServerError.fromCode(responseCode));
			
		}
		
		return body;
		
	}
	
	/**
	 * Package-level entry point; null data is sent as an empty body.
	 */
	static byte[] post(final byte[] data, final String task,
			final StringBuffer params) throws ErrorCodeException {
			
		return sendRequest(data, task, params);
		
	}
	
}
