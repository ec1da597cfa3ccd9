/*
 * Models a message with five optional string fields (ids 1 to 5, all type 11) that reads and
 * writes itself as Codec field records ended by a stop record. A null field means absent: write
 * emits only non-null fields, read fills a field only when both its id and its type match and
 * skips everything else with FieldSkipper, and equals counts two absent fields as equal. Outside
 * code can set only password, through the constructor, and name, through setName; the other fields
 * are filled only by read.
 */
package unnamed;

public final class UserChangeRequest implements Message {
   private static final StructHeader STRUCT_DESC = new StructHeader("UserChangeRequest");
   /**
    * Each descriptor pairs the type code 11 with a field id, the same codes that read checks for.
    */
   private static final FieldDesc PASSWORD_FIELD = new FieldDesc("password", (byte)11, (short)1);
   private static final FieldDesc NAME_FIELD = new FieldDesc("name", (byte)11, (short)2);
   private static final FieldDesc MAIL_FIELD = new FieldDesc("mail", (byte)11, (short)3);
   private static final FieldDesc PIN_FIELD = new FieldDesc("pin", (byte)11, (short)4);
   private static final FieldDesc FB_ID_FIELD = new FieldDesc("fb_id", (byte)11, (short)5);
   private String password;
   private String name;
   private String mail;
   private String pin;
   private String fbId;

   public UserChangeRequest() {
   }

   public UserChangeRequest(String password) {
      this();
      this.password = password;
   }

   private boolean hasPassword() {
      return this.password != null;
   }

   public final UserChangeRequest setName(String name) {
      this.name = name;
      return this;
   }

   private boolean hasName() {
      return this.name != null;
   }

   private boolean hasMail() {
      return this.mail != null;
   }

   private boolean hasPin() {
      return this.pin != null;
   }

   private boolean hasFbId() {
      return this.fbId != null;
   }

   /**
    * A field is compared only when it is set on either side; set on one side but not the other
    * returns false.
    */
   public final boolean equals(Object other) {
      if (other == null) {
         return false;
      }
      if (other instanceof UserChangeRequest) {
         UserChangeRequest that = (UserChangeRequest)other;
         if (that == null) {
            return false;
         }

         boolean thisSet = this.hasPassword();
         boolean thatSet = that.hasPassword();
         if (thisSet || thatSet) {
            if (!thisSet || !thatSet) {
               return false;
            }
            if (!this.password.equals(that.password)) {
               return false;
            }
         }

         thisSet = this.hasName();
         thatSet = that.hasName();
         if (thisSet || thatSet) {
            if (!thisSet || !thatSet) {
               return false;
            }
            if (!this.name.equals(that.name)) {
               return false;
            }
         }

         thisSet = this.hasMail();
         thatSet = that.hasMail();
         if (thisSet || thatSet) {
            if (!thisSet || !thatSet) {
               return false;
            }
            if (!this.mail.equals(that.mail)) {
               return false;
            }
         }

         thisSet = this.hasPin();
         thatSet = that.hasPin();
         if (thisSet || thatSet) {
            if (!thisSet || !thatSet) {
               return false;
            }
            if (!this.pin.equals(that.pin)) {
               return false;
            }
         }

         thisSet = this.hasFbId();
         thatSet = that.hasFbId();
         if (thisSet || thatSet) {
            if (!thisSet || !thatSet) {
               return false;
            }
            if (!this.fbId.equals(that.fbId)) {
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
    * Fields missing from the stream keep whatever values they held before, since read never resets
    * them.
    */
   public final void read(Codec codec) throws ConfigException {
      codec.readStructHeader();

      FieldDesc field;
      // a record of type 0 ends the struct
      while ((field = codec.readRecord()).type != 0) {
         switch(field.fieldId) {
         case 1:
            if (field.type == 11) {
               this.password = codec.readString();
            } else {
               // Skipping a value of an unexpected type keeps the stream aligned on the next
               // record.
               FieldSkipper.skip(codec, field.type);
            }
            break;
         case 2:
            if (field.type == 11) {
               this.name = codec.readString();
            } else {
               FieldSkipper.skip(codec, field.type);
            }
            break;
         case 3:
            if (field.type == 11) {
               this.mail = codec.readString();
            } else {
               FieldSkipper.skip(codec, field.type);
            }
            break;
         case 4:
            if (field.type == 11) {
               this.pin = codec.readString();
            } else {
               FieldSkipper.skip(codec, field.type);
            }
            break;
         case 5:
            if (field.type == 11) {
               this.fbId = codec.readString();
            } else {
               FieldSkipper.skip(codec, field.type);
            }
            break;
         default:
            // Unknown field ids are skipped the same way.
            FieldSkipper.skip(codec, field.type);
         }
      }
   }

   public final void write(Codec codec) throws ConfigException {
      // Records are written in id order and only for non-null fields, then closed by
      // writeFieldStop.
      if (this.password != null) {
         codec.writeRecord(PASSWORD_FIELD);
         codec.writeString(this.password);
      }

      if (this.name != null && this.hasName()) {
         codec.writeRecord(NAME_FIELD);
         codec.writeString(this.name);
      }

      if (this.mail != null && this.hasMail()) {
         codec.writeRecord(MAIL_FIELD);
         codec.writeString(this.mail);
      }

      if (this.pin != null && this.hasPin()) {
         codec.writeRecord(PIN_FIELD);
         codec.writeString(this.pin);
      }

      if (this.fbId != null && this.hasFbId()) {
         codec.writeRecord(FB_ID_FIELD);
         codec.writeString(this.fbId);
      }

      codec.writeFieldStop();
   }

   public final String toString() {
      StringBuffer buffer;
      (buffer = new StringBuffer("UserChangeRequest(")).append("password:");
      // password is always printed, as "null" when absent; the other fields appear only when set,
      // each preceded by ", ".
      if (this.password == null) {
         buffer.append("null");
      } else {
         buffer.append(this.password);
      }

      if (this.hasName()) {
         buffer.append(", ");
         buffer.append("name:");
         if (this.name == null) {
            buffer.append("null");
         } else {
            buffer.append(this.name);
         }
      }

      if (this.hasMail()) {
         buffer.append(", ");
         buffer.append("mail:");
         if (this.mail == null) {
            buffer.append("null");
         } else {
            buffer.append(this.mail);
         }
      }

      if (this.hasPin()) {
         buffer.append(", ");
         buffer.append("pin:");
         if (this.pin == null) {
            buffer.append("null");
         } else {
            buffer.append(this.pin);
         }
      }

      if (this.hasFbId()) {
         buffer.append(", ");
         buffer.append("fb_id:");
         if (this.fbId == null) {
            buffer.append("null");
         } else {
            buffer.append(this.fbId);
         }
      }

      buffer.append(")");
      return buffer.toString();
   }
}
