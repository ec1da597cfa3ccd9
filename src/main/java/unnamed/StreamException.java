package unnamed;

/**
 * Failure of the byte channel under a Codec. The type code tells the cause apart for the thrower
 * only; it is not kept.
 */
public final class StreamException extends ConfigException {

	/**
	 * type is dropped, so callers can tell the two forms apart only by message or cause.
	 */
	public StreamException(int type, String message) {
		super(message);
	}

	public StreamException(int type, Throwable cause) {
		super(cause);
	}
}
