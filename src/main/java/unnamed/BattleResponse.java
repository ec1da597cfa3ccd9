/*
 * Holds a battle reply with four optional fields (battleType, race, name, uid) and moves it
 * through a Codec as numbered, typed records. write emits only the fields that are present, each
 * as a FieldDesc record followed by its value, then a stop marker. read walks records until one of
 * type 0, fills the matching fields and skips anything it does not expect. Presence means non-null
 * for the three object fields and the uidSet flag for the primitive uid, and equals and toString
 * follow the same presence rules.
 */
package unnamed;

public final class BattleResponse implements Message {

   /**
    * The type byte in each descriptor (8, 11, 11, 10) is the code read checks before it accepts
    * that field id, so a record written here is read back into the same field.
    */
   private static final StructHeader STRUCT_DESC = new StructHeader("BattleResponse");
   private static final FieldDesc BATTLE_TYPE_FIELD = new FieldDesc("battleType", (byte)8, (short)1);
   private static final FieldDesc RACE_FIELD = new FieldDesc("race", (byte)11, (short)2);
   private static final FieldDesc NAME_FIELD = new FieldDesc("name", (byte)11, (short)3);
   private static final FieldDesc UID_FIELD = new FieldDesc("uid", (byte)10, (short)4);
   private ValueKind battleType;
   private byte[] race;
   private String name;
   private long uid;
   /**
    * Presence flag for uid, since a long cannot be null. read sets it, and write, equals and
    * toString check it.
    */
   private boolean[] uidSet = new boolean[1];


   private boolean hasBattleType() {
      return this.battleType != null;
   }


   /**
    * Returns the stored array itself, so a caller that writes into it changes this message.
    */
   public final byte[] getRace() {
      return this.race;
   }


   private boolean hasRace() {
      return this.race != null;
   }


   private boolean hasName() {
      return this.name != null;
   }


   /**
    * Two messages are equal when, for each field, both lack it or both have it with equal values.
    * A field present on only one side makes them unequal. race is compared through
    * RaceStats.compareBytes, and a result of 0 counts as equal.
    */
   public final boolean equals(Object other) {
      if(other == null) {
         return false;
      } else if(other instanceof BattleResponse) {
         BattleResponse that = (BattleResponse)other;
         BattleResponse self = this;
         if(that == null) {
            return false;
         } else {
            boolean thisHas = self.hasBattleType();
            boolean thatHas = that.hasBattleType();
            if(thisHas || thatHas) {
               if(thisHas && thatHas) {
                  if(!self.battleType.equals(that.battleType)) {
                     return false;
                  }
               } else {
                  return false;
               }
            }

            thisHas = self.hasRace();
            thatHas = that.hasRace();
            if(thisHas || thatHas) {
               if(thisHas && thatHas) {
                  if(RaceStats.compareBytes(self.race, that.race) != 0) {
                     return false;
                  }
               } else {
                  return false;
               }
            }

            thisHas = self.hasName();
            thatHas = that.hasName();
            if(thisHas || thatHas) {
               if(thisHas && thatHas) {
                  if(!self.name.equals(that.name)) {
                     return false;
                  }
               } else {
                  return false;
               }
            }

            // uid presence comes from uidSet rather than a null check, so an unset uid of 0 and a
            // set uid of 0 still compare as different.
            thisHas = self.uidSet[0];
            thatHas = that.uidSet[0];
            if(thisHas || thatHas) {
               if(thisHas && thatHas) {
                  if(self.uid != that.uid) {
                     return false;
                  }
               } else {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }


   public final int hashCode() {
      return 0;
   }


   /**
    * Fields absent from the stream keep whatever value this object already held, because nothing
    * is reset before reading.
    */
   public final void read(Codec protocol) throws ConfigException {
      protocol.readStructHeader();

      while(true) {
         FieldDesc field;
         // Each pass takes one record, and a record whose type is 0 ends the struct. An id of 1 to
         // 4 with an unexpected type, and any other id, goes to FieldSkipper.skip with its type,
         // so the value is consumed and the next record starts in the right place.
         while((field = protocol.readRecord()).type != 0) {
            switch(field.fieldId) {
            case 1:
               if(field.type == 8) {
                  this.battleType = ValueKind.fromCode(protocol.readInt());
               } else {
                  FieldSkipper.skip(protocol, field.type);
               }
               break;
            case 2:
               if(field.type == 11) {
                  this.race = protocol.readBytes();
               } else {
                  FieldSkipper.skip(protocol, field.type);
               }
               break;
            case 3:
               if(field.type == 11) {
                  this.name = protocol.readString();
               } else {
                  FieldSkipper.skip(protocol, field.type);
               }
               break;
            case 4:
               if(field.type == 10) {
                  this.uid = protocol.readLong();
                  this.uidSet[0] = true;
               } else {
                  FieldSkipper.skip(protocol, field.type);
               }
               break;
            default:
               FieldSkipper.skip(protocol, field.type);
            }
         }

         return;
      }
   }


   /**
    * Fields go out in id order 1 to 4, each only when present, so a message with nothing set
    * writes just the stop marker.
    */
   public final void write(Codec protocol) throws ConfigException {
      if(this.battleType != null) {
         protocol.writeRecord(BATTLE_TYPE_FIELD);
         protocol.writeInt(this.battleType.getCode());
      }

      if(this.race != null) {
         protocol.writeRecord(RACE_FIELD);
         protocol.writeBytes(this.race);
      }

      if(this.name != null && this.hasName()) {
         protocol.writeRecord(NAME_FIELD);
         protocol.writeString(this.name);
      }

      if(this.uidSet[0]) {
         protocol.writeRecord(UID_FIELD);
         protocol.writeLong(this.uid);
      }

      protocol.writeFieldStop();
   }


   /**
    * battleType and race always appear, printed as null when absent, while name and uid appear
    * only when present. An object with only uid 5 set gives BattleResponse(battleType:null,
    * race:null, uid:5).
    */
   public final String toString() {
      StringBuffer buffer = new StringBuffer("BattleResponse(");
      buffer.append("battleType:");
      if(this.battleType == null) {
         buffer.append("null");
      } else {
         buffer.append(this.battleType);
      }

      buffer.append(", ");
      buffer.append("race:");
      if(this.race == null) {
         buffer.append("null");
      } else {
         RaceStats.appendHex(this.race, buffer);
      }

      if(this.hasName()) {
         buffer.append(", ");
         buffer.append("name:");
         if(this.name == null) {
            buffer.append("null");
         } else {
            buffer.append(this.name);
         }
      }

      if(this.uidSet[0]) {
         buffer.append(", ");
         buffer.append("uid:");
         buffer.append(this.uid);
      }

      buffer.append(")");
      return buffer.toString();
   }
}
