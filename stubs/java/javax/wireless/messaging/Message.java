// Stand-in for the Wireless Messaging API's (JSR 120) Message, which the host lacks: an interface with only the members the game calls, no implementation.
package javax.wireless.messaging;

/**
 * Unlike JSR 120, has no getTimestamp.
 */
public interface Message {

	String getAddress();

	void setAddress(String address);
}
