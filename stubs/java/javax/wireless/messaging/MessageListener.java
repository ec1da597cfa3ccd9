// Stand-in for the Wireless Messaging API's (JSR 120) MessageListener, which the host lacks: an interface with only the members the game calls, no implementation.
package javax.wireless.messaging;

public interface MessageListener {

	void notifyIncomingMessage(MessageConnection connection);
}
