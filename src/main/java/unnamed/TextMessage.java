/*
 * A ServerException subtype, optionally carrying a message passed to the superclass.
 */
package unnamed;

public final class TextMessage extends ServerException {
	
	public TextMessage() {}

	public TextMessage(String s) {
		super(s);
	}
	
}
