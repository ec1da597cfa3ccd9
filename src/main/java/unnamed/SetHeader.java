package unnamed;

/**
 * Mutable pair of a byte kind and an int count, both starting at zero.
 */
public final class SetHeader
{
	// instance fields
	public byte kind = 0;
	public int count = 0;
}
