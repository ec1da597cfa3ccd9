package unnamed;

/**
 * Header of a record on the wire. The binary format writes none, so nothing is kept.
 */
public final class StructHeader {

	/**
	 * This holds no state, so all instances are alike.
	 */
	public StructHeader() {
	}

	/**
	 * The name argument is not stored.
	 */
	public StructHeader(String ignored) {
	}
}
