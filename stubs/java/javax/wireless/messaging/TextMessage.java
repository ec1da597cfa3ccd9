// Stand-in for the Wireless Messaging API's (JSR 120) TextMessage, which the host lacks: an interface with only the members the game calls, no implementation.
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();

	void setPayloadText(String text);
}
