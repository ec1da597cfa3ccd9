package unnamed;

/**
 * Statistics of one race: time spent over-revving and in wheelspin, launch rpm, finish gear,
 * nitro time, stars, shift rpms, and split times and speeds at fixed distances.
 */
public class RaceStats
{
   // instance fields
   private CarModel catalog;
   public int overRevMs;
   public int wheelSpinMs;
   public int launchRpm;
   public int finishGear;
   public int nitroTime;
   public int stars;
   public float[] shiftRpms;
   public int[] splitTimes;
   public int[] splitSpeeds;
   public int[] splitDistances;

   // constructors
   public RaceStats(CarModel carData)
   {
      // -1 means nitro has not fired yet.
      this.nitroTime = -1;
      // There are six splits, matching the six entries of splitDistances.
      this.splitTimes = new int[6];
      this.splitSpeeds = new int[6];
      // One split distance in feet per entry, in step with the six entries of splitTimes and
      // splitSpeeds.
      this.splitDistances = new int[] { 60, 330, 660, 990, 1320, 2640 };
      // carData must not be null, because the next statement reads its gear ratios.
      this.catalog = carData;
      // Holds one value per gear ratio, so its length follows the CarModel data.
      this.shiftRpms = new float[this.catalog.getGearRatios().length];
   }

   /**
    * This form leaves shiftRpms and the split arrays null, and nitroTime at 0 rather than -1.
    */
   public RaceStats()
   {
   }

   /**
    * Compares two byte-arrays, first by length and then element by element.
    * 
    * @param first the first array
    * @param second the second array
    * @return 0 if arrays are equal, -1 or 1 if the lengths differ, otherwise difference of first non-equal positions
    */
   public static int compareBytes(byte[] first, byte[] second)
   {
      int diff = 0;

      // A shorter array always sorts first, whatever its contents.
      if ((diff = first.length < second.length ? -1 : (first.length == second.length ? 0 : 1)) != 0)
      {
         return diff;
      }

      // The lengths are equal here, so indexing second stays in range.
      for (int i = 0; i < first.length; i++)
      {
         // Bytes are signed, so 0x80 (-128) sorts before 0x7F (127).
         if ((diff = first[i] - second[i]) != 0)
         {
            return diff;
         }
      }

      // Two empty arrays also compare equal.
      return 0;
   }

   /**
    * Appends each byte as two upper-case hex digits, separated by spaces. An empty buffer appends
    * nothing.
    */
   public static void appendHex(byte[] buffer, StringBuffer out)
   {

      int len = buffer.length;

      // Output is capped at 128 bytes, and "..." marks the cut.
      if (len > 128)
      {
         // For example, a 200-byte buffer prints its first 128 bytes and then "...".
         len = 128;
      }

      for (int i = 0; i < len; i++)
      {

         if (i > 0)
         {
            out.append(" ");
         }

         // The 0x100 bit forces three hex digits, and substring drops the first one. Byte 5 gives
         // "105", so "05" is printed; byte -1 gives 0x1FF, so "FF" is printed.
         out.append(Integer.toHexString((0x100 | (buffer[i])) & 0x1FF).toUpperCase().substring(1));
      }

      if (len != buffer.length)
      {
         out.append("...");
      }
   }
}
