package unnamed;

/**
 * Header of a list on the wire: element type and element count.
 */
public final class ListHeader {
   /**
    * Both stay 0, an empty list, until assigned.
    */
   public byte type = 0;
   public int size = 0;
}
