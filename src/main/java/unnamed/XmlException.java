package unnamed;

/**
 * Parse error, with the position where it happened.
 */
public class XmlException extends Exception {

	public XmlException(String message, Exception cause, int line, int column) {
		// The cause appears only in the message text; it is not chained as the exception's cause.
		super(message + " (line " + line + ", column " + column + ")" + (cause == null ? "" : ": " + cause));
	}
}
