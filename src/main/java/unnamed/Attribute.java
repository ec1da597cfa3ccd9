package unnamed;

/**
 * An attribute of a parse event.
 */
public interface Attribute {
	String getName();

	/**
	 * Read together with getName(); the interface fixes no format for either.
	 */
	String getNamespace();
}
