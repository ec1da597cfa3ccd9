package unnamed;

/**
 * Header of a set on the wire: element kind and element count.
 */
public final class SetHeader
{
	// instance fields
	public byte kind = 0;
	/**
	 * A zero count means an empty set.
	 */
	public int count = 0;
}
