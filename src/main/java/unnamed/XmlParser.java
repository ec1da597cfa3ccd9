package unnamed;

/**
 * Position of the parser in its input.
 */
public final class XmlParser {
	/**
	 * Plain fields, both starting at 0.
	 */
	int line, column;
}
