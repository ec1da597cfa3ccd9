package unnamed;

/**
 * Pairs a one-byte type code with an int value.
 */
public final class ListHeader {
   public byte type = 0;
   public int size = 0;
}
