package unnamed;

/**
 * Header of a map on the wire: key type, value type and entry count.
 */
public final class MapHeader {
	/**
	 * All three stay 0, an empty map, until assigned.
	 */
	public byte keyType = 0;
	public byte valueType = 0;
	public int size = 0;
}
