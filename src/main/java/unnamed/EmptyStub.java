package unnamed;

/**
 * Header of a record on the wire. The binary format writes none, so nothing is kept.
 */
public final class EmptyStub {

	public EmptyStub() {
	}

	/**
	 * The name argument is not stored.
	 */
	public EmptyStub(String ignored) {
	}
}
