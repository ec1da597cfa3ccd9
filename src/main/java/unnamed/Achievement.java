/*
 * Tracks player achievements as 80 entries, each tied to one of 25 tracked variables stored in
 * GameState as floats and keyed by the names in varNames, which loadTexts must fill before any
 * other call. The record methods turn game events into updates of those variables through
 * addValue, incrementValue, raiseValue or lowerValue. Each update then calls checkThresholds,
 * which sets a bit in one of two long flag words for every goal the update newly meets.
 * getCompletedAchievements turns the set bits into Achievement objects and resetProgress clears
 * them, while getAllAchievements builds the list shown for each variable's chain.
 */
package unnamed;

import java.util.Vector;

/**
 * This class represents a single achievement which has been made by the player. It holds the type 
 * of the achievement, the progress made by it, the total rating it gives to the user, descriptions,
 * as well as other information about the achievement
 */
public final class Achievement
{
   /**
    * Position in the goals, rewards, headers and varIndexes tables; 0 to 79.
    */
   public int index;
   public String header;
   public String description;

   /**
    * Current value of the tracked variable; NaN when the variable was never stored.
    */
   public float progress;
   /**
    * Goal value copied from goals, compared with progress by isCompleted.
    */
   public float target;

   public int reward;

   // static fields
   // goal value per achievement
   private static float[] goals = new float[] {
         10, 30, 100, 300,
         5, 25, 100, 250, 500,
         2, 4, 6, 10,
         4.8f, 3.8f, 3.0f, 2.08f,
         13.1f, 11.1f, 8.8f, 7.86f,
         22.1f, 17.2f, 13.3f, 11.5f,
         140, 175, 210, 240,
         50, 200, 1000, 5000,
         10, 50, 250, 1000,
         10, 50, 250, 1000,
         1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
         5, 25, 100, 5, 10, 25, 50, 5, 25, 100, 250,
         1.0f, 5000, 25000, 100000, 300000, 1.0f, 1.0f,
         5, 25, 100, 250, 5, 25, 50, 100, 5, 25, 50, 100, 5, 25, 50, 100,
   };

   // reward per achievement
   private static int[] rewards = new int[] { 1, 2, 5, 10, 2, 4, 10, 50, 100, 2, 4, 15, 100, 2, 4, 15, 50,
         2, 4, 15, 100, 2, 4, 15, 100, 2, 4, 15, 75, 2, 4, 15, 50, 2, 4, 15, 50, 2, 4, 15, 75,
         10, 3, 15, 10, 2, 10, 50, 150, 5, 50, 100, 250, 5, 10, 25, 50,
         10, 2, 5, 10, 25, 25, 5,
         5, 10, 25, 50, 5, 10, 25, 50, 5, 10, 25, 50, 5, 10, 25, 50,
   };

   /**
    * Filled by loadTexts from resources; the achievement header texts, 80 in all.
    */
   private static String headers[] = new String[80];
   /**
    * One description template per tracked variable, formatted with the goal in the constructor.
    */
   private static String descriptions[] = new String[25];
   /**
    * GameState keys of the 25 tracked variables; every getValue and put goes through these.
    */
   private static String varNames[] = new String[25];

   // index of the tracked variable per achievement
   public static final int[] varIndexes = new int[] { 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5,
         5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 11, 12, 13, 14, 14, 14, 14, 15, 15, 15, 15,
         16, 16, 16, 16, 17, 18, 18, 18, 18, 19, 20, 21, 21, 21, 21, 22, 22, 22, 22, 23, 23, 23, 23, 24, 24, 24,
         24 };

   /**
    * recordBrand matches these with case-sensitive equals.
    */
   private static String[] americanBrands = new String[] { "Callaway", "Chevrolet", "Chrysler", "Dodge", "Ford",
         "Hennessey", "Pontiac", "Saleen", "SSC" };
   private static String[] japaneseBrands = new String[] { "Honda", "Mazda", "Mitsubishi", "Nissan", "Subaru",
         "Toyota" };
   private static String[] europeanBrands = new String[] { "Audi", "BMW", "Brabus", "MB", "Gumpert", "Porsche", "9ff" };

   /**
    * Achievements 13 to 24 (tracked variables 3, 4 and 5) count as met when the value falls to or
    * below the goal, and all others when it reaches or exceeds it; for example a value of 3.5
    * meets achievement 14 (goal 3.8) but not 15 (goal 3.0).
    */
   private static boolean isGoalMet(int achievement, float value, float goal)
   {
      if (Float.isNaN(value))
      {
         return false;
      }
      switch (achievement)
      {
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         if (value <= goal)
         {
            return true;
         }
         else return false;

      default:
         if (value >= goal)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Same rule as isGoalMet, applied to this object's progress and target.
    */
   public final boolean isCompleted()
   {
      if (Float.isNaN(this.progress))
      {
         return false;
      }
      switch (this.index)
      {
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         if (this.progress <= this.target)
         {
            return true;
         }
         else return false;

      default:
         if (this.progress >= this.target)
         {
            return true;
         }
      }
      return false;
   }

   private Achievement(int index, float progress)
   {
      // NaN fails this test and stays NaN, so isCompleted returns false for never-stored
      // variables.
      if (progress < 0f)
      {
         progress = 0f;
      }
      this.index = index;
      this.progress = progress;
      this.target = goals[index];
      this.reward = rewards[index];
      this.header = headers[index];
      String template = Achievement.descriptions[varIndexes[index]];

      // The shared formatter is used as start, an optional add, then toString, so it holds this
      // template only until this call ends.
      StringFormatter.getInstance().start(template);

      // A float placeholder gets the goal as is, for example 4.8; an integer placeholder gets it
      // truncated, so 2.08 would show as 2.
      if (template.indexOf("%.2f") >= 0)
      {
         StringFormatter.getInstance().addFloat(this.target);
      }
      else if (template.indexOf("%1$d") >= 0)
      {
         StringFormatter.getInstance().addInt((int) this.target);
      }

      this.description = StringFormatter.getInstance().toString();
   }

   /**
    * Only seeds the collector when variable 15 is unset or zero; types {3, 7} are stored as "3~7"
    * and add 2 to the count.
    */
   public static void recordCarTypes(int types[])
   {
      float current = getValue(15);
      if (!Float.isNaN(current) && current != 0f)
      {
         return;
      }
      String stored = "";
      for (int i = 0; i < types.length; i++)
      {
         stored = stored + types[i];
         if (i < (types.length - 1))
         {
            stored = stored + '~';
         }
      }
      GameState.putString("TYPE_COLLECTOR", stored);
      addValue(15, types.length);
   }

   /**
    * Each of the four checks covers one place type can sit in the "~"-separated list, so a type
    * already listed is not counted twice; with "3~17", type 7 matches none of them and is
    * appended.
    */
   public static void recordCarType(int type)
   {
      String stored = GameState.getString("TYPE_COLLECTOR");
      if (stored == null)
      {
         stored = "";
      }
      if (stored.equals("" + type))
      {
         return;
      }
      else
      {
         if (stored.endsWith("~" + type))
         {
            return;
         }
         else
         {
            if (stored.startsWith(type + "~"))
            {
               return;
            }
            else
            {
               if (stored.indexOf("~" + type + "~") >= 0)
               {
                  return;
               }
            }
         }
      }
      // Avoids a leading "~" when the list was empty.
      if (stored.length() > 0)
      {
         stored = stored + "~";
      }
      GameState.putString("TYPE_COLLECTOR", stored + type);
      incrementValue(15);
   }

   /**
    * Adds amount to this brand's own total, then stores the largest total over this brand and
    * every brand in RacingView.brandNames as variable 16.
    */
   public static void recordBrandLoyalty(String brand, float amount)
   {
      amount = GameState.getFloat("TYPE_BRAND_LOYALITY" + brand, 0) + amount;
      GameState.putFloat("TYPE_BRAND_LOYALITY" + brand, amount);
      float best = amount;
      for (int i = 0; i < RacingView.brandNames.size(); i++)
      {
         String otherBrand = (String) RacingView.brandNames.elementAt(i);
         amount = GameState.getFloat("TYPE_BRAND_LOYALITY" + otherBrand, 0);
         if (amount > best)
         {
            best = amount;
         }
      }
      // The old value is read before the put so checkThresholds can tell which goals were just
      // crossed.
      amount = getValue(16);
      GameState.putFloat(varNames[16], best);
      checkThresholds(16, best, amount);
   }

   /**
    * Counts at most once: variable 17 goes from unset or 0 to 1 the first time count is 9 or more.
    */
   public static void recordCarsOwned(int count)
   {
      if (count < 9)
      {
         return;
      }
      if (Float.isNaN(getValue(17)) || getValue(17) == 0)
      {
         incrementValue(17);
      }
   }

   public static void recordDifference(int from, int to)
   {
      // Keeps the largest difference seen; a negative difference only counts if nothing was stored
      // yet.
      raiseValue(18, (to - from));
   }

   public static void recordFirstEvent()
   {
      raiseValue(20, 1f);
   }

   public static void recordAmount(int amount)
   {
      // Accumulates the amount as a running total.
      addValue(21, amount);
   }

   /**
    * A brand found in none of the three lists changes nothing.
    */
   public static void recordBrand(String brand)
   {
      if (containsString(americanBrands, brand))
      {
         incrementValue(22);
      }
      else if (containsString(japaneseBrands, brand))
      {
         incrementValue(23);
      }
      else if (containsString(europeanBrands, brand))
      {
         incrementValue(24);
      }
   }

   private static boolean containsString(String values[], String text)
   {
      for (int i = 0; i < values.length; i++)
      {
         if (values[i].equals(text))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * NaN is the marker for a variable that was never stored.
    */
   public static float getValue(int variable)
   {
      return GameState.getFloat(varNames[variable], Float.NaN);
   }

   public static void addValue(int variable, float amount)
   {
      // An unset variable starts from amount itself, so NaN never enters the sum.
      float previous = getValue(variable), updated = 0;

      if (Float.isNaN(previous))
      {
         updated = amount;
      }
      else
      {
         updated = previous + amount;
      }
      GameState.putFloat(varNames[variable], updated);

      // previous stays NaN when unset, which isGoalMet treats as not met, so the first store can
      // complete goals.
      checkThresholds(variable, updated, previous);
   }

   public static void incrementValue(int variable)
   {
      // An unset variable counts as 0, so the first call stores 1.
      float previous = getValue(variable), updated = 0;

      if (Float.isNaN(previous))
      {
         updated = 0;
      }
      else
      {
         updated = previous;
      }

      updated++;

      GameState.putFloat(varNames[variable], updated);

      checkThresholds(variable, updated, previous);

   }

   /**
    * Keeps the maximum: stores only when value is higher or nothing was stored.
    */
   public static void raiseValue(int variable, float value)
   {
      float previous = getValue(variable);
      if (Float.isNaN(previous) || previous < value)
      {
         GameState.putFloat(varNames[variable], value);

         checkThresholds(variable, value, previous);
      }
   }

   /**
    * Keeps the minimum, which suits the lower-is-better goals of variables 3 to 5.
    */
   public static void lowerValue(int variable, float value)
   {
      float previous = GameState.getFloat(varNames[variable], Float.NaN);
      if (Float.isNaN(previous) || previous > value)
      {
         GameState.putFloat(varNames[variable], value);

         checkThresholds(variable, value, previous);
      }
   }

   /**
    * Flags stay set between calls until this clears both words.
    */
   public static void resetProgress()
   {
      GameState.putLong("NONPROCESSED_COMPLETE_ACHIVEMENTS", 0);
      GameState.putLong("NONPROCESSED_COMPLETE_ACHIVEMENTS2", 0);
   }

   public static Vector getCompletedAchievements()
   {
      Vector result = new Vector();
      long flags = GameState.getLong("NONPROCESSED_COMPLETE_ACHIVEMENTS", 0);
      Achievement achievement;
      for (int i = 0; i < 64; i++)
      {
         // Achievement i is kept in bit i of the first word.
         if ((flags & (1l << i)) != 0)
         {
            float value = GameState.getFloat(varNames[varIndexes[i]], Float.NaN);
            achievement = new Achievement(i, value);
            result.addElement(achievement);
         }
      }
      flags = GameState.getLong("NONPROCESSED_COMPLETE_ACHIVEMENTS2", 0);
      // Achievements 64 to 79 live in the second word at bit i - 63, the same mapping
      // checkThresholds writes.
      for (int i = 64; i < varIndexes.length; i++)
      {
         if ((flags & (2l << (i - 64))) != 0)
         {
            float value = GameState.getFloat(varNames[varIndexes[i]], Float.NaN);
            achievement = new Achievement(i, value);
            result.addElement(achievement);
         }
      }

      return result;
   }

   /**
    * A bit is set only on a crossing: for example addValue on variable 0 from 8 to 12 sets bit 0
    * (goal 10) but not bit 1 (goal 30), and a later move from 12 to 15 sets nothing new.
    */
   private static void checkThresholds(int variable, float newValue, float oldValue)
   {
      long flags = GameState.getLong("NONPROCESSED_COMPLETE_ACHIVEMENTS", 0);
      int i;
      for (i = 0; i < 64; i++)
      {
         // Bits are only ever OR-ed in, so an achievement stays flagged even if the value later
         // falls back.
         if (variable == varIndexes[i] && isGoalMet(i, newValue, goals[i]) && !isGoalMet(i, oldValue, goals[i]))
         {
            flags |= (1l << i);
         }
      }
      GameState.putLong("NONPROCESSED_COMPLETE_ACHIVEMENTS", flags);

      flags = GameState.getLong("NONPROCESSED_COMPLETE_ACHIVEMENTS2", 0);
      for (i = 64; i < varIndexes.length; i++)
      {
         if (variable == varIndexes[i] && isGoalMet(i, newValue, goals[i]) && !isGoalMet(i, oldValue, goals[i]))
         {
            flags |= (2l << (i - 64));
         }
      }
      GameState.putLong("NONPROCESSED_COMPLETE_ACHIVEMENTS2", flags);
   }

   public static Vector getAllAchievements()
   {

      Achievement achievement;
      Vector result = new Vector();
      // For each variable the list holds every completed goal plus the first uncompleted one; with
      // variable 0 at 40 it shows 0 and 1 completed, 2 open, and skips 3.
      for (int i = 0; i <= 79; i++)
      {
         float value = GameState.getFloat(varNames[varIndexes[i]], Float.NaN);

         achievement = new Achievement(i, value);
         result.addElement(achievement);
         if (!achievement.isCompleted())
         {
            // skip the remaining achievements of the same variable
            while (i < varIndexes.length - 1 && varIndexes[i] == varIndexes[i + 1])
            {
               i++;
            }
         }
      }
      return result;
   }

   /**
    * Header and description keys are numbered from 1, so array slot i reads key i + 1.
    */
   public static void loadTexts()
   {
      for (int i = 0; i < headers.length; i++)
      {
         headers[i] = ResourceUtil.getString("TXT_ACHIEVEMENT_HEADERS_" + (i + 1));
      }
      for (int i = 0; i < descriptions.length; i++)
      {
         descriptions[i] = ResourceUtil.getString("TXT_ACHIEVEMENT_DESCR_" + (i + 1));
      }
      for (int i = 0; i < varNames.length; i++)
      {
         // Variables 10 to 13 reuse header texts, reading header keys 44 to 47, instead of their
         // own variable-name keys.
         if (i > 9 && i < 14)
         {
            varNames[i] = ResourceUtil.getString("TXT_ACHIEVEMENT_HEADERS_" + (42 + (i + 1) - 9));
         }
         else
         {
            varNames[i] = ResourceUtil.getString("TXT_ACHIEVEMENT_VAR_NAMES_" + (i + 1));
         }
      }
   }
}
