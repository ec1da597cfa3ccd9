package unnamed;

/**
 * Pairs a one-byte type code with an int value.
 */
public final class TypedInt {
   public byte type = 0;
   public int intValue = 0;
}
