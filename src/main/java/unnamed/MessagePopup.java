package unnamed;

import java.util.Vector;

/**
 * Represents a popup message drawn on the bottom of the screen, which
 * disappears automatically after a given time.
 */
public class MessagePopup
{
   /**
    * One painter is shared by all popups and set up by the first one built.
    */
   private static ColorValue painter;
   private int left;
   private int top;
   private int width;
   private int height;
   private Vector lines;
   private long expireTime;
   private int duration;

   public MessagePopup()
   {
   }

   public static float power(float base, float exp)
   {
      return (float) calculatePower(base, exp);
   }

   public static double power(double base, double exp)
   {
      return calculatePower(base, exp);
   }

   /**
    * Approximates base^exp by raising base to a scaled integer power and
    * taking repeated square roots, halving the scale on overflow.
    */
   private static double calculatePower(double base, double exp)
   {
      int integerPart;
      // Starting at MAX_VALUE makes the loop run at least once.
      double result = Double.MAX_VALUE;

      // Fixed-point exponent with 10 square roots: 1024 = 2^10. For base 2 and exp 0.5 this gives
      // 2^512, and ten roots give 2^(512/1024) ≈ 1.414.
      integerPart = (int) (exp * 1024.0);
      if (exp < 0) return 1.0 / calculatePower(base, -exp);

      int sqrtCount = 10;

      int minExp = 1024;

      while (result >= Double.MAX_VALUE && sqrtCount > 1)
      {
         result = integerPart > 0 ? base : 1.0;

         // An integerPart of 0 leaves result at 1, and 1 leaves it at base.
         for (int i = 1; i < integerPart; i++)
         {
            result *= base;
         }

         // On overflow, one root and half the scale are dropped, so the answer is still base^exp,
         // only coarser. The loop stops once a single root is left.
         if (result >= Double.MAX_VALUE)
         {
            sqrtCount--;
            minExp /= 2;
            integerPart = (int) (exp * minExp);
         }
      }

      for (int i = 0; i < sqrtCount; i++)
      {
         result = Math.sqrt(result);
      }

      return result;
   }

   /**
    * Constructor.
    * 
    * @param ui The user interface helper
    * @param text The message text
    * @param duration How long the popup shows, in milliseconds
    */
   public MessagePopup(UiBuilder ui, String text, int duration)
   {
      this.duration = duration;
      if (painter == null)
      {
         painter = new ColorValue();
         painter.setRgb(0);
         painter.setAlpha(0x77);
      }

      // Calculate the width of the popup
      this.width = ui.getWidth() - (ui.getWidth() / 20 << 1);

      // Calculate the height of the popup
      this.lines = ui.wrapText(text, this.width - 20, 0, '\n');
      // 10 px of padding above and below, plus 9 px per wrapped line.
      this.height = 20 + this.lines.size() * 9;

      // Calculate the popup positions
      this.left = (ui.getWidth() - this.width) / 2;
      // The bottom 1/8 of the screen stays clear below the popup.
      this.top = ui.getHeight() - ui.getHeight() / 8 - this.height;
   }

   /**
    * Checks if this {@link MessagePopup} is expired. 
    * 
    * @return True if expired, false otherwise
    */
   public boolean isExpired()
   {
      // A popup never drawn has expireTime 0 and never expires.
      if (this.expireTime != 0 && this.expireTime < System.currentTimeMillis())
      {
         return true;
      }

      return false;
   }

   /**
    * Draws the popup message.
    * 
    * @param graphics the graphics context
    */
   public void draw(GraphicsContext graphics)
   {

      // Initialize the disappearance time
      if (this.expireTime == 0)
      {
         // The timer starts at the first draw, not at construction.
         this.expireTime = System.currentTimeMillis() + this.duration;
      }

      if (this.expireTime > System.currentTimeMillis())
      {

         graphics.saveClip();

         // Draw frame
         painter.setRgb(0);
         painter.setAlpha(0xAA);
         painter.setMode(1);
         // Mode 1 appears to fill the rectangle and mode 2 to outline it, both drawn with the
         // shared painter.
         graphics.drawRect(this.left, this.top, this.width, this.height, painter);

         // Draw border
         painter.setRgb(0xEEEEEE);
         painter.setAlpha(255);
         painter.setMode(2);
         graphics.drawRect(this.left + 1, this.top + 1, this.width - 3, this.height - 3, painter);

         // Draw text
         int offset = this.top + 10 + 9;
         for (int i = 0; i < this.lines.size(); i++, offset += 9)
         {
            // Lines are centred on the graphics width, not on the popup's left edge.
            GraphicsContext.drawText(lines.elementAt(i).toString(), graphics.getWidth() >> 1, offset, 0xEEEEEE, 33);
         }

         graphics.restoreClip();
      }
   }
}
