/*
 * Models a response with two optional ints, add_money (id 1) and add_ap (id 2), both type 8, and
 * an optional boolean, update_user (id 3, type 2). Because 0 and false cannot mark absence, a
 * presence array records which fields were received. read sets each value together with its flag,
 * while write, equals and toString consult only the flags. No setters exist, so values and flags
 * come only from read.
 */
package unnamed;

public final class UserCommandsResponse implements Message {
   private static final StructHeader STRUCT_DESC = new StructHeader("UserCommandsResponse");
   private static final FieldDesc ADD_MONEY_FIELD = new FieldDesc("add_money", (byte)8, (short)1);
   private static final FieldDesc ADD_AP_FIELD = new FieldDesc("add_ap", (byte)8, (short)2);
   private static final FieldDesc UPDATE_USER_FIELD = new FieldDesc("update_user", (byte)2, (short)3);
   private int addMoney;
   private int addAp;
   private boolean updateUser;
   /**
    * Indices 0, 1 and 2 track field ids 1, 2 and 3.
    */
   private boolean[] presence = new boolean[3];

   public final int getAddMoney() {
      return this.addMoney;
   }

   public final boolean isAddMoneySet() {
      return this.presence[0];
   }

   public final int getAddAp() {
      return this.addAp;
   }

   public final boolean isAddApSet() {
      return this.presence[1];
   }

   public final boolean isUpdateUserSet() {
      return this.presence[2];
   }

   public final boolean equals(Object other) {
      if (other == null) {
         return false;
      }
      if (other instanceof UserCommandsResponse) {
         UserCommandsResponse that = (UserCommandsResponse)other;
         if (that == null) {
            return false;
         }

         // Presence must match first; values are compared only when both sides have the field.
         boolean thisSet = this.presence[0];
         boolean thatSet = that.presence[0];
         if (thisSet || thatSet) {
            if (!thisSet || !thatSet) {
               return false;
            }
            if (this.addMoney != that.addMoney) {
               return false;
            }
         }

         thisSet = this.presence[1];
         thatSet = that.presence[1];
         if (thisSet || thatSet) {
            if (!thisSet || !thatSet) {
               return false;
            }
            if (this.addAp != that.addAp) {
               return false;
            }
         }

         thisSet = this.presence[2];
         thatSet = that.presence[2];
         if (thisSet || thatSet) {
            if (!thisSet || !thatSet) {
               return false;
            }
            if (this.updateUser != that.updateUser) {
               return false;
            }
         }

         return true;
      }
      return false;
   }

   public final int hashCode() {
      // A constant keeps hashCode consistent with equals; every instance lands in the same hash
      // bucket.
      return 0;
   }

   /**
    * Flags are never cleared, so reading into a used instance keeps fields from the earlier read
    * that this stream lacks.
    */
   public final void read(Codec codec) throws ConfigException {
      codec.readStructHeader();

      FieldDesc field;
      // a record of type 0 ends the struct
      while ((field = codec.readRecord()).type != 0) {
         switch(field.fieldId) {
         case 1:
            if (field.type == 8) {
               this.addMoney = codec.readInt();
               this.presence[0] = true;
            } else {
               // A field with the expected id but the wrong type is skipped and its flag stays
               // false.
               FieldSkipper.skip(codec, field.type);
            }
            break;
         case 2:
            if (field.type == 8) {
               this.addAp = codec.readInt();
               this.presence[1] = true;
            } else {
               FieldSkipper.skip(codec, field.type);
            }
            break;
         case 3:
            if (field.type == 2) {
               this.updateUser = codec.readBoolean();
               this.presence[2] = true;
            } else {
               FieldSkipper.skip(codec, field.type);
            }
            break;
         default:
            FieldSkipper.skip(codec, field.type);
         }
      }
   }

   public final void write(Codec codec) throws StreamException {
      // Only flagged fields are emitted, in id order, followed by writeFieldStop.
      if (this.presence[0]) {
         codec.writeRecord(ADD_MONEY_FIELD);
         codec.writeInt(this.addMoney);
      }

      if (this.presence[1]) {
         codec.writeRecord(ADD_AP_FIELD);
         codec.writeInt(this.addAp);
      }

      if (this.presence[2]) {
         codec.writeRecord(UPDATE_USER_FIELD);
         codec.writeBoolean(this.updateUser);
      }

      codec.writeFieldStop();
   }

   public final String toString() {
      StringBuffer buffer = new StringBuffer("UserCommandsResponse(");
      // first tracks whether a ", " separator is needed; with only add_ap set to 5 the result is
      // "UserCommandsResponse(add_ap:5)", and with none set it is "UserCommandsResponse()".
      boolean first = true;
      if (this.presence[0]) {
         buffer.append("add_money:");
         buffer.append(this.addMoney);
         first = false;
      }

      if (this.presence[1]) {
         if (!first) {
            buffer.append(", ");
         }

         buffer.append("add_ap:");
         buffer.append(this.addAp);
         first = false;
      }

      if (this.presence[2]) {
         if (!first) {
            buffer.append(", ");
         }

         buffer.append("update_user:");
         buffer.append(this.updateUser);
      }

      buffer.append(")");
      return buffer.toString();
   }
}
