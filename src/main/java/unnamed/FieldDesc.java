/*
 * Holds one field record's wire type code and numeric field id; the constructor's name argument is
 * discarded.
 */
package unnamed;

public final class FieldDesc {
   public byte type = 0;
   public short fieldId = 0;

   public FieldDesc() {
   }

   public FieldDesc(String ignored, byte type, short id) {
      this.type = type;
      this.fieldId = id;
   }
}
