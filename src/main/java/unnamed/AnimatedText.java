/*
 * Draws one line of text, either through GraphicsContext.drawText or from a bitmap font laid out
 * as a grid of equal cells. It can confine the text to a clip rectangle, inside which text wider
 * than the rectangle scrolls left and repeats. Changing the text or font recomputes the cached
 * width and height through updateSize and restarts the scroll. Moving the node moves the clip
 * rectangle with it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedText extends SceneNode {
   private String text;
   private int clipX = 0;
   private int clipY = 0;
   private int clipWidth = 0;
   private int clipHeight = 0;
   private boolean clipEnabled = false;
   private int scrollOffset = 0;
   private long scrollStartTime = 0L;
   private int textWidth;
   private int textHeight;
   private int align = -1;
   /**
    * Defaults to 36, and setFlags always keeps bit 32, which with a bitmap font lifts the text so
    * that y is its bottom edge.
    */
   private int flags = 36;
   private Image fontImage;
   private char firstChar;
   private int charWidth;
   private int charHeight;

   public final AnimatedText setAlign(int align) {
      this.align = align;
      return this;
   }

   public final AnimatedText setFlags(int flags) {
      this.flags = flags | 32;
      return this;
   }

   /**
    * Nothing changes while text is null, so the old size stays. Bitmap fonts are monospaced, so 5
    * characters of width 8 give textWidth 40; the other path uses a fixed height of 9.
    */
   private void updateSize() {
      if (this.text != null) {
         if (this.fontImage != null) {
            this.textWidth = this.text.length() * this.charWidth;
            this.textHeight = this.charHeight;
         } else {
            this.textWidth = ColorValue.textWidth(this.text);
            this.textHeight = 9;
         }

         this.scrollOffset = 0;
         this.scrollStartTime = 0L;
      }
   }

   public AnimatedText(String text) {
      this.text = text;
      this.updateSize();
   }

   public AnimatedText(String text, float x, float y) {
      this.x = (int)x;
      this.y = (int)y;
      this.text = text;
      this.updateSize();
   }

   public final void setFont(Sprite2 font, char first, int width, int height) {
      this.fontImage = font.getImage();
      this.firstChar = first;
      this.charWidth = width;
      this.charHeight = height;
      this.updateSize();
   }

   public final void setClip(int x, int y, int width, int height) {
      this.clipEnabled = true;
      this.clipX = x;
      this.clipY = y;
      this.clipWidth = width;
      this.clipHeight = height;
   }

   public final boolean isClipEnabled() {
      return this.clipEnabled;
   }

   public final void paint(GraphicsContext context) {
      // Drawing is skipped when the text box lies wholly off screen, tested against the context's
      // width and height.
      if (this.visible && this.x <= context.getWidth() && this.x + this.textWidth >= 0 && this.y - this.textHeight <= context.getHeight() && this.y + this.textHeight >= 0) {
         context.saveClip();
         int drawX = this.x;
         if (this.clipEnabled) {
            context.clipRect((float)this.clipX, (float)this.clipY, (float)this.clipWidth, (float)this.clipHeight);
            if (this.clipWidth < this.textWidth) {
               // text wider than the clip area scrolls and wraps around
               if (this.scrollOffset < this.textWidth + 5 && this.scrollStartTime != 0L) {
                  this.scrollOffset = (int)(System.currentTimeMillis() - this.scrollStartTime) / 100;
               } else {
                  this.scrollOffset = 0;
                  this.scrollStartTime = System.currentTimeMillis();
               }

               drawX = this.x - this.scrollOffset;
            }
         }

         this.drawText(context, this.text, drawX, this.y, this.align, this.flags);
         if (this.scrollOffset != 0) {
            // The second copy follows the first after a 5 px gap, so the loop looks seamless: with
            // textWidth 80 and offset 30, the copies start at x - 30 and x + 55.
            this.drawText(context, this.text, drawX + this.textWidth + 5, this.y, this.align, this.flags);
         }

         context.restoreClip();
      }
   }

   public final void setVisible(boolean visible) {
      super.setVisible(visible);
      // Showing or hiding the text restarts the scroll from the left edge.
      this.scrollOffset = 0;
      this.scrollStartTime = 0L;
   }

   private void drawText(GraphicsContext context, String str, int x, int y, int align, int anchor) {
      if (this.fontImage == null) {
         GraphicsContext.drawText(str, x, y, align, anchor);
      } else {
         // On the bitmap path, bit 8 right-aligns and bit 1 centres the text horizontally on x,
         // and bit 32 bottom-aligns it on y.
         if ((anchor & 8) != 0) {
            x -= this.textWidth;
         } else if ((anchor & 1) != 0) {
            x -= this.textWidth >> 1;
         }

         if ((anchor & 32) != 0) {
            y -= this.textHeight;
         } else if ((anchor & 2) != 0) {
            y -= this.textHeight >> 1;
         }

         Graphics graphics = context.getGraphics();
         int charsPerRow = this.fontImage.getWidth() / this.charWidth;

         for(int i = 0; i < str.length(); ++i) {
            // Glyph cells are read row by row: with an 80 px wide image and charWidth 8 there are
            // 10 cells per row, so glyph 23 is read from column 3, row 2.
            int glyph = str.charAt(i) - this.firstChar;
            int srcX = glyph % charsPerRow * this.charWidth;
            int srcY = glyph / charsPerRow * this.charHeight;
            // Transform 0 and anchor 0 draw the cell unrotated, with its top-left corner at x, y.
            graphics.drawRegion(this.fontImage, srcX, srcY, this.charWidth, this.charHeight, 0, x, y, 0);
            x += this.charWidth;
         }

      }
   }

   public final int getTextWidth() {
      return this.textWidth;
   }

   public final int getTextHeight() {
      return this.textHeight;
   }

   public final String getText() {
      return this.text;
   }

   public final void setText(String text) {
      this.text = text;
      this.updateSize();
   }

   public final void setPosition(int x, int y) {
      int dx = x - this.x;
      int dy = y - this.y;
      // The clip rectangle shifts by the same delta, so it stays attached to the text.
      super.setPosition(x, y);
      if (this.clipEnabled) {
         this.clipX += dx;
         this.clipY += dy;
      }

   }

   public final void setY(int y) {
      int dy = y - this.y;
      super.setY(y);
      if (this.clipEnabled) {
         this.clipY += dy;
      }

   }
}
