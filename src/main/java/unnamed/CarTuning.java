/*
 * Holds one car's tuning and marks values that are not set with NaN or null. toCar builds a Car
 * with the same values and its own copies of the stat points and gear array, in the same way as
 * copy. readFrom and writeTo stream only finalDrive, nitroDuration and the gear ratios, in
 * matching order; stats, tier and colours are not part of that record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CarTuning {

   public int carId;
   public int tier;
   public int stage;
   /**
    * Each entry is a Point whose x is a stat index and whose y is its value; toStatArray needs
    * each x to be in 0..5.
    */
   public Vector statEntries = new Vector();
   public float finalDrive = Float.NaN;
   public float[] gearRatios = null;
   public int nitroDuration = 0;
   public float bodyRed = Float.NaN;
   public float bodyGreen = Float.NaN;
   public float bodyBlue = Float.NaN;
   public float diskRed = Float.NaN;
   public float diskGreen = Float.NaN;
   public float diskBlue = Float.NaN;


   /**
    * Deep copy: the stat points and the gearRatios array are copied, not shared.
    */
   public final CarTuning copy() {
      CarTuning result = new CarTuning();
      result.carId = this.carId;
      result.tier = this.tier;
      result.stage = this.stage;
      int i = 0;

      while(i < this.statEntries.size()) {
         Point entry = (Point)this.statEntries.elementAt(i);
         result.statEntries.addElement(new Point(entry.x, entry.y));
         ++i;
      }

      result.bodyRed = this.bodyRed;
      result.bodyGreen = this.bodyGreen;
      result.bodyBlue = this.bodyBlue;
      result.diskRed = this.diskRed;
      result.diskGreen = this.diskGreen;
      result.diskBlue = this.diskBlue;
      result.finalDrive = this.finalDrive;
      result.nitroDuration = this.nitroDuration;
      if(this.gearRatios != null) {
         result.gearRatios = new float[this.gearRatios.length];

         for(i = 0; i < this.gearRatios.length; ++i) {
            result.gearRatios[i] = this.gearRatios[i];
         }
      }

      return result;
   }


   /**
    * Fills a new Car field by field and copies the stat points and gear array, so later changes to
    * either object do not reach the other.
    */
   public final Car toCar() {
      Car result = new Car();
      result.carId = this.carId;
      result.tier = this.tier;
      result.stage = this.stage;
      int i = 0;

      while(i < this.statEntries.size()) {
         Point entry = (Point)this.statEntries.elementAt(i);
         result.statEntries.addElement(new Point(entry.x, entry.y));
         ++i;
      }

      result.bodyRed = this.bodyRed;
      result.bodyGreen = this.bodyGreen;
      result.bodyBlue = this.bodyBlue;
      result.diskRed = this.diskRed;
      result.diskGreen = this.diskGreen;
      result.diskBlue = this.diskBlue;
      result.finalDrive = this.finalDrive;
      result.nitroDuration = this.nitroDuration;
      if(this.gearRatios != null) {
         result.gearRatios = new float[this.gearRatios.length];

         for(i = 0; i < this.gearRatios.length; ++i) {
            result.gearRatios[i] = this.gearRatios[i];
         }
      }

      return result;
   }


   public CarTuning() {}


   /**
    * Stat i is stored as Point(i, stats[i]), so passing more than 6 stats would make toStatArray
    * throw on index 6.
    */
   public CarTuning(int tier, int[] stats) {
      this.tier = tier;

      for(int i = 0; i < stats.length; ++i) {
         this.statEntries.addElement(new Point(i, stats[i]));
      }

   }


   /**
    * Indices without an entry stay 0, and a repeated index keeps the later entry's value. Entries
    * (0,5) and (2,7) give [5, 0, 7, 0, 0, 0].
    */
   public final int[] toStatArray() {
      int[] result = new int[6];

      for(int i = 0; i < this.statEntries.size(); ++i) {
         Point entry = (Point)this.statEntries.elementAt(i);
         result[entry.x] = entry.y;
      }

      return result;
   }


   /**
    * Only the streamed fields change; stats, tier and colours keep their values. A count of 0
    * leaves gearRatios null, which matches what writeTo writes for a null array.
    */
   public final void readFrom(DataInputStream input) throws IOException {
      this.finalDrive = input.readFloat();
      this.nitroDuration = input.readInt();
      byte count = input.readByte();
      this.gearRatios = count == 0 ? null : new float[count];

      for(int i = 0; i < count; ++i) {
         this.gearRatios[i] = input.readFloat();
      }

   }


   /**
    * Always writes the full record that readFrom reads; unset gearRatios are written as a count of 0.
    */
   public final void writeTo(DataOutputStream output) throws IOException {
      output.writeFloat(this.finalDrive);
      output.writeInt(this.nitroDuration);
      // Only gearRatios lengths up to 127 read back correctly, since readFrom reads the count as a
      // signed byte.
      output.writeByte(this.gearRatios == null ? 0 : this.gearRatios.length);

      for(int i = 0; this.gearRatios != null && i < this.gearRatios.length; ++i) {
         output.writeFloat(this.gearRatios[i]);
      }
   }


   /**
    * Only the red component is checked, so the colour counts as set once bodyRed is not NaN.
    */
   public final boolean hasBodyColor() {
      return !Float.isNaN(this.bodyRed);
   }


   /**
    * As with hasBodyColor, only diskRed decides.
    */
   public final boolean hasDiskColor() {
      return !Float.isNaN(this.diskRed);
   }
}
