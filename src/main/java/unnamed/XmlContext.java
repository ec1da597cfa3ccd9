package unnamed;

/**
 * The open element an end tag closes.
 */
public final class XmlContext {
}
