// Stand-in for the Wireless Messaging API's (JSR 120) MessageConnection, which the host lacks: an interface with only the members the game calls, no implementation.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Unlike JSR 120, has no setMessageListener, numberOfSegments or two-argument newMessage.
 */
public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;

	Message receive() throws IOException;
}
