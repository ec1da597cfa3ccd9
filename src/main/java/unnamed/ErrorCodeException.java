package unnamed;

/**
 * A failed server call and the ServerError it ended with; without one it is a connection failure.
 */
public final class ErrorCodeException extends Exception {

	private final ServerError error;

	public ErrorCodeException() {
		this(ServerError.CONNECTION_FAILED);
	}

	public ErrorCodeException(ServerError error) {
		// The exception's message is the error's message, so the two always agree.
		super(error.getMessage());
		this.error = error;
	}

	public final ServerError getError() {
		return error;
	}
}
