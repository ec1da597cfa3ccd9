/*
 * Runs the game on its own thread. Each pass times the frame and applies a requested scene reset.
 * During a loading phase, queued textures are loaded a few per frame behind a progress screen;
 * otherwise queued input is drained into the scene, which is then ticked and asked to render. draw
 * sorts registered sprites into 17 depth buckets and paints them over a background fill, followed
 * by labels, the dialog overlay, the front message and extra drawables. draw and recycle are both
 * synchronized on the engine, while other threads feed input only by appending to a shared Vector.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameEngine implements UiBuilder, Runnable {
   /**
    * Set by the constructor, so it holds the most recently built engine.
    */
   public static UiBuilder instance = null;
   private GameScene scene = null;
   private Thread loopThread = null;
   private boolean running = true;
   private boolean paused = false;
   private int width;
   private int height;
   private long totalTime = 0L;
   private long lastFrameTime = 0L;
   private Vector texts = new Vector();
   private int backgroundColor = -16777216;
   private ColorValue paint;
   private BufferedCanvas canvas;
   private boolean loading;
   private boolean loadingScreenShown;
   private Vector loadingSprites;
   private AnimatedText loadingText;
   private ColorValue loadingBar;
   private int totalLoad;
   private int loadedCount;
   private long loadStartTime;
   private int minLoadTime;
   private boolean sceneResetRequested;
   private Vector messages = new Vector();
   /**
    * Built lazily by draw; the index is the item depth, and buckets are drawn from 0 upward, so
    * higher depths appear on top.
    */
   private Vector[] buckets = null;
   private Vector textures = new Vector();
   private Vector sprites = new Vector();
   private Vector drawables = new Vector();
   /**
    * Used only around the drawables pass; null means no clip.
    */
   private int[] clipRect;
   private Vector commands = new Vector();
   private boolean dirty = false;
   private MessageDialog overlay;

   public GameEngine(BufferedCanvas canvas, int width, int height) {
      new Hashtable();
      this.width = width;
      this.height = height;
      this.width = width;
      this.height = height;
      this.canvas = canvas;
      instance = this;
   }

   /**
    * With showScreen false the start time is 0, so the minimum-time check in run passes at once;
    * with it true the start time is set just before now. The label and bar are built once and
    * reused until loading finishes.
    */
   public final void startLoading(boolean showScreen, int minTime) {
      this.loading = true;
      if (showScreen) {
         this.loadStartTime = System.currentTimeMillis() - 1L;
         if (this.loadingText == null) {
            this.loadingText = (new AnimatedText(ResourceUtil.getString("TXT_LOADING_BIG"), 0.0F, 0.0F)).setFlags(1);
            this.loadingText.setPosition(this.width >> 1, this.height - 13 - this.loadingText.getTextHeight());
         }

         if (this.loadingBar == null) {
            this.loadingBar = new ColorValue();
            this.loadingBar.setRgb(-1);
            this.loadingBar.setMode(1);
         }
      } else {
         this.loadStartTime = 0L;
      }

      this.minLoadTime = minTime;
      this.loadedCount = 0;
      this.loadingScreenShown = showScreen;
   }

   public final void drawLoading() {
      if (this.loadingScreenShown) {
         GraphicsContext renderer;
         if ((renderer = this.canvas.renderer) != null) {
            if (this.loadingSprites != null) {
               for(int i = 0; i < this.loadingSprites.size(); ++i) {
                  ((AnimatedItem)this.loadingSprites.elementAt(i)).paint(renderer);
               }
            }

            // A ratio above 1 is capped. With totalLoad 0, the float division gives NaN or
            // infinity, which leaves the bar empty or full. For example, width 240 with 5 of 10
            // textures loaded gives a 110 px bar.
            float progress = Math.min(1.0F, (float)this.loadedCount / (float)this.totalLoad);
            int barWidth = (int)((float)(this.width - 20) * progress);
            renderer.drawRect(10.0F, (float)(this.height - 10), barWidth, 6.0F, this.loadingBar);
            if (this.loadingText != null) {
               this.loadingText.paint(renderer);
            }

            this.canvas.flushBuffer();
         }
      }
   }

   public final boolean isLoading() {
      return this.loading;
   }

   public final void setBackgroundColor(int color) {
      this.backgroundColor = color;
      if (this.paint != null) {
         this.paint.setRgb(this.backgroundColor);
      }

   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final void startThread() {
      this.loopThread = new Thread(this);
      this.loopThread.start();
   }

   public final void pause() {
      if (!this.paused) {
         this.paused = true;
         MusicPlayer.pause();
      }

   }

   public final void resume() {
      if (this.paused) {
         this.paused = false;
         MusicPlayer.resume();
      }

   }

   public final void setScene(GameScene scene) {
      this.scene = scene;
   }

   public final void requestSceneReset() {
      this.sceneResetRequested = true;
   }

   public final void run() {
      this.paint = new ColorValue();
      this.paint.setMode(1);
      this.paint.setRgb(this.backgroundColor);
      this.lastFrameTime = System.currentTimeMillis();

      try {
         while(this.running) {
            long elapsed;
            // Paces the loop near 60 frames a second by sleeping out the rest of a 16.7 ms frame.
            if ((elapsed = System.currentTimeMillis() - this.lastFrameTime) < 16.666666F) {
               Thread.sleep((long)(16.666666F - (float)elapsed));
               elapsed = System.currentTimeMillis() - this.lastFrameTime;
            }

            // A long stall advances the game by at most 50 ms per frame, so a 200 ms gap still
            // ticks the scene with 50.
            if (elapsed > 50L) {
               elapsed = 50L;
            }

            this.totalTime += elapsed;
            // A reset requested from another thread runs here on the loop thread, before loading
            // or input handling.
            if (this.sceneResetRequested) {
               this.scene.activateScreen();
               this.sceneResetRequested = false;
            }

            if (this.loading) {
               // Recounted every frame, since textures may be registered while loading runs.
               this.totalLoad = this.textures.size();
               boolean stillLoading;
               // With a loading screen, the first loading frame only loads the two backdrop images
               // and builds the backdrop, with the cashbox image as a child of the main one.
               // Textures start loading on the next frame.
               if (this.loadingScreenShown && this.loadingSprites == null) {
                  this.loadingSprites = new Vector();
                  Sprite2 mainImage;
                  (mainImage = new Sprite2("graphics/menu/main_bg.png")).load();
                  AnimatedItem mainBackground = new AnimatedItem(mainImage);
                  Sprite2 cashboxImage;
                  (cashboxImage = new Sprite2("graphics/menu/cashbox_bg.png")).load();
                  AnimatedItem cashboxBackground = new AnimatedItem(cashboxImage);
                  mainBackground.setY(cashboxBackground.getWidth());
                  cashboxBackground.setY(-cashboxBackground.getWidth());
                  mainBackground.addChild(cashboxBackground);
                  this.loadingSprites.addElement(cashboxBackground);
                  this.loadingSprites.addElement(mainBackground);
                  this.scene.renderFrame();
                  stillLoading = true;
               } else {
                  loadStep: {
                     int loadedNow = 0;
                     Enumeration pending = this.textures.elements();

                     // load at most three textures per frame
                     while(pending.hasMoreElements()) {
                        Sprite2 texture;
                        // scene.renderFrame runs after every entry visited, whether or not it
                        // needed loading, so already loaded entries still cost one render each.
                        if ((texture = (Sprite2)pending.nextElement()) != null && !texture.hasImage()) {
                           texture.load();
                           ++loadedNow;
                           ++this.loadedCount;
                        }

                        this.scene.renderFrame();
                        // Stopping after three keeps each frame short. The next frame starts a
                        // fresh enumeration that skips textures that now have images.
                        if (loadedNow >= 3) {
                           stillLoading = true;
                           break loadStep;
                        }
                     }

                     // When every texture is in before minLoadTime has passed, the bar shows full
                     // and the phase repeats until the time is up.
                     if (System.currentTimeMillis() - this.loadStartTime < (long)this.minLoadTime) {
                        this.loadedCount = this.totalLoad;
                        this.scene.renderFrame();
                        stillLoading = true;
                     } else {
                        // The backdrop and loading widgets are dropped so they can be collected;
                        // the next loading phase builds them again.
                        if (this.loadingSprites != null) {
                           this.loadingSprites.removeAllElements();
                           this.loadingSprites = null;
                           this.loadingText = null;
                           this.loadingBar = null;
                           System.gc();
                        }

                        // Input queued during loading is discarded rather than handed to the new
                        // screen.
                        this.commands.removeAllElements();
                        stillLoading = false;
                     }
                  }
               }

               this.loading = stillLoading;
            }

            // This 10 ms sleep runs on every pass, on top of the frame pacing above.
            Thread.sleep(10L);

            // While paused, the loop idles and discards input, so taps made during a pause are
            // never delivered.
            while(this.paused && this.running) {
               Thread.sleep(100L);
               this.commands.removeAllElements();
            }

            // Reading the time after the pause keeps paused time out of the next tick.
            this.lastFrameTime = System.currentTimeMillis();
            if (this.running && !this.loading) {
               if (!this.commands.isEmpty()) {
                  while(!this.commands.isEmpty()) {
                     InputEvent command = (InputEvent)this.commands.firstElement();
                     // Each command leaves the queue as it is handled; input queued from another
                     // thread during this loop is handled in the same frame.
                     this.commands.removeElement(command);
                     // The types match the queue methods: 1 for queueTap, 2 for queueDrag, 3 for
                     // queueKey and 4 for queueRelease.
                     switch(command.type) {
                        case 1:
                           this.scene.touchDown(command.x, command.y);
                           break;
                        case 2:
                           this.scene.touchUp(command.x, command.y);
                           break;
                        case 3:
                           this.scene.keyDown(command.keyCode);
                           break;
                        case 4:
                           this.scene.keyUp(command.keyCode);
                           break;
                        default:
                           break;
                     }
                  }
               }

               this.scene.tick(elapsed);
               MessagePopup message;
               // Only the front message is checked, so messages show one at a time and at most one
               // expired message is removed per frame.
               if (!this.messages.isEmpty() && (message = (MessagePopup)this.messages.elementAt(0)).isExpired()) {
                  this.messages.removeElement(message);
               }

               if (this.running) {
                  this.scene.renderFrame();
               }
            }
         }
      } catch (Throwable e) {
         // Any Throwable, including one from the scene, ends the loop, and recycle still runs
         // after it.
         MainMenu.showError("Engine.run()", e);
      }

      this.recycle();
   }

   public final void addMessage(String text, int duration) {
      this.messages.addElement(new MessagePopup(this, text, duration));
   }

   public final synchronized void draw() {
      // Buckets cover depths 0 to 16. A flagged item with a depth outside that range makes draw
      // throw before anything is painted.
      if (this.buckets == null) {
         this.buckets = new Vector[17];

         for(int i = 0; i < this.buckets.length; ++i) {
            this.buckets[i] = new Vector();
         }
      }

      Enumeration pending = this.sprites.elements();
      while(pending.hasMoreElements()) {
         AnimatedItem item;
         // Items flagged by isDepthChanged are moved into the bucket for their current depth, which
         // re-sorts them; clearDepthChanged then clears that flag.
         if ((item = (AnimatedItem)pending.nextElement()).isDepthChanged()) {
            for(int i = 0; i < this.buckets.length; ++i) {
               this.buckets[i].removeElement(item);
            }

            this.buckets[item.getDepth()].addElement(item);
            item.clearDepthChanged();
         }
      }

      GraphicsContext renderer = null;

      try {
         if ((renderer = this.canvas.renderer) != null) {
            // A full-screen fill with the background paint covers the previous frame.
            renderer.drawRect(0.0F, 0.0F, this.width, this.height, this.paint);

            for(int depth = 0; depth < this.buckets.length; ++depth) {
               Vector bucket = this.buckets[depth];

               for(int i = 0; i < bucket.size(); ++i) {
                  AnimatedItem item;
                  if ((item = (AnimatedItem)bucket.elementAt(i)).isVisible()) {
                     try {
                        // An item's image is loaded on its first draw if the loader has not
                        // reached it yet. A failing item is logged without stopping the rest of
                        // the frame.
                        if (item.getFrames() != null && !item.getFrames().hasImage()) {
                           item.getFrames().load();
                        }

                        item.paint(renderer);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            }

            // Labels, overlay, front message and drawables follow the sprites in that order, so
            // each layer covers the ones before it.
            for(int i = 0; i < this.texts.size(); ++i) {
               ((AnimatedText)this.texts.elementAt(i)).paint(renderer);
            }

            if (this.overlay != null) {
               this.overlay.draw(renderer);
            }

            if (!this.messages.isEmpty()) {
               ((MessagePopup)this.messages.elementAt(0)).draw(renderer);
            }

            if (!this.drawables.isEmpty()) {
               if (this.clipRect != null) {
                  // The clip rectangle applies only to the drawables and is widened back to the
                  // whole screen afterwards.
                  renderer.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
               }

               for(int i = 0; i < this.drawables.size(); ++i) {
                  ((SceneNode)this.drawables.elementAt(i)).paint(renderer);
               }

               if (this.clipRect != null) {
                  renderer.setClip(0, 0, this.width, this.height);
               }
            }
         }
      } catch (Exception e) {
         MainMenu.showError("Engine.draw", e);
      } finally {
         // The buffer is flushed whenever a renderer was obtained, even after an error, so a
         // partly drawn frame still reaches the screen.
         if (this.canvas != null && renderer != null) {
            this.canvas.flushBuffer();
         }

      }

   }

   public final void setClip(int x, int y, int clipWidth, int clipHeight) {
      // Takes effect only in the drawables pass of later draws.
      this.clipRect = new int[4];
      this.clipRect[0] = x;
      this.clipRect[1] = y;
      this.clipRect[2] = clipWidth;
      this.clipRect[3] = clipHeight;
   }

   public final void reset() {
      this.clipRect = null;
   }

   public final void addSprite(SceneNode node) {
      // Duplicates are ignored, so each drawable is painted once per frame.
      if (!this.drawables.contains(node)) {
         this.drawables.addElement(node);
      }

   }

   public final AnimatedItem createSprite(Sprite2 texture, int x, int y, int depth) {
      // A texture shared by several sprites is registered only once, so the loading phase loads it
      // once.
      if (!this.textures.contains(texture)) {
         this.textures.addElement(texture);
      }

      AnimatedItem item;
      (item = new AnimatedItem(texture)).setPosition(x, y);
      item.withDepth(depth);
      this.sprites.addElement(item);
      return item;
   }

   /**
    * No texture is registered; the item is a shape drawn in the given color.
    */
   public final AnimatedItem createAnimatedSprite(int x, int y, int width, int height, int color, boolean fill, int depth) {
      AnimatedItem item;
      (item = new AnimatedItem(x, y, width, height, fill)).setColor(color);
      item.withDepth(depth);
      this.sprites.addElement(item);
      return item;
   }

   public final AnimatedItem createTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color, boolean fill, int depth) {
      AnimatedItem item;
      (item = new AnimatedItem(x1, y1, x2, y2, x3, y3, fill)).setColor(color);
      item.withDepth(depth);
      this.sprites.addElement(item);
      return item;
   }

   /**
    * True means the item was absent and has just been added.
    */
   public final boolean addSpriteIfAbsent(AnimatedItem item) {
      if (!this.sprites.contains(item)) {
         this.sprites.addElement(item);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The item is taken out of every bucket as well as the list, because draw paints only from the
    * buckets. It is released even when it was not in the sprite list, and the result tells whether
    * it was.
    */
   public final boolean removeSprite(AnimatedItem item) {
      if (item != null) {
         if (this.buckets != null) {
            for(int i = 0; i < this.buckets.length; ++i) {
               this.buckets[i].removeElement(item);
            }
         }

         item.release();
         return this.sprites.removeElement(item);
      } else {
         return false;
      }
   }

   public final Sprite2 wrapImage(Image image) {
      Sprite2 texture = new Sprite2(image);
      this.textures.addElement(texture);
      return texture;
   }

   /**
    * The texture is only registered here; its image is read later, by the loading phase or on
    * first draw.
    */
   public final Sprite2 loadImage(String path) {
      Sprite2 texture = new Sprite2(path);
      this.textures.addElement(texture);
      return texture;
   }

   /**
    * Paths compare without regard to case, and the first match wins. The result is null when
    * nothing matches, and a null path argument throws.
    */
   public final Sprite2 findTexture(String path) {
      for(int i = 0; i < this.textures.size(); ++i) {
         Sprite2 texture = (Sprite2)this.textures.elementAt(i);
         if (path.equalsIgnoreCase(texture.getPath())) {
            return texture;
         }
      }

      return null;
   }

   /**
    * The texture is only dropped from the list; nothing is released.
    */
   public final boolean releaseImage(Sprite2 texture) {
      return this.textures.removeElement(texture);
   }

   public final void closeDialog() {
      if (this.overlay != null) {
         this.overlay.detach(this);
      }

      this.overlay = null;
   }

   /**
    * All sprites, drawables, textures and labels are dropped together, never while draw runs on
    * the paint thread; the overlay is detached first.
    */
   public final synchronized void recycle() {
      this.closeDialog();
      if (this.buckets != null) {
         for(int i = 0; i < this.buckets.length; ++i) {
            this.buckets[i].removeAllElements();
         }
      }

      this.buckets = null;

      // Nodes are released before the lists are emptied, while textures are only dropped.
      for(int i = 0; i < this.sprites.size(); ++i) {
         ((SceneNode)this.sprites.elementAt(i)).release();
      }

      for(int i = 0; i < this.drawables.size(); ++i) {
         ((SceneNode)this.drawables.elementAt(i)).release();
      }

      this.drawables.removeAllElements();
      this.sprites.removeAllElements();
      this.textures.removeAllElements();
      this.texts.removeAllElements();
      System.gc();
   }

   /**
    * Called from input threads; Vector's synchronized methods keep these appends consistent with
    * run removing entries.
    */
   public final void queueTap(int x, int y) {
      this.commands.addElement(new InputEvent(this, 1, x, y));
   }

   public final void queueDrag(int x, int y) {
      this.commands.addElement(new InputEvent(this, 2, x, y));
   }

   public final void queueKey(int key) {
      this.commands.addElement(new InputEvent(this, 3, key));
   }

   public final void queueRelease(int key) {
      this.commands.addElement(new InputEvent(this, 4, key));
   }

   public final void addLabel(AnimatedText label) {
      if (!this.texts.contains(label)) {
         this.texts.addElement(label);
      }

   }

   public final void removeLabel(AnimatedText label) {
      this.texts.removeElement(label);
   }

   public final Vector wrapText(String text, int maxWidth, int unused, char breakChar) {
      // Each character's width is measured up front; a character whose measuring throws keeps
      // width 0.
      int[] charWidths = new int[text.length()];
      Hashtable widthCache = new Hashtable();

      for(int i = 0; i < text.length(); ++i) {
         try {
            Character character = new Character(text.charAt(i));
            if (widthCache.contains(character)) {
               charWidths[i] = (Integer)widthCache.get(character);
            } else {
               charWidths[i] = (byte)ColorValue.textWidth("" + character);
               widthCache.put(character, new Integer(charWidths[i]));
            }
         } catch (Exception e) {
         }
      }

      Vector lines = new Vector();
      int pos = 0;
      int lineWidth = 0;
      int limit = maxWidth;
      int breakPos = 0;
      int lineStart = 0;

      // Example: for "ab cd" with 6 px characters, maxWidth 20 and a space as breakChar, a, b and
      // the space fit at 18 and c would reach 24. So "ab" is emitted, the space is dropped and
      // "cd" becomes the next line.
      while(true) {
         try {
            while(true) {
               if (text.length() <= pos) {
                  if (text.length() - lineStart > 0) {
                     lines.addElement(text.substring(lineStart, text.length()));
                  }

                  return lines;
               }

               char ch;
               if ((ch = text.charAt(pos)) != '\n' && ch != '\r' && ch != '\n') {
                  // The fit test is strict: a character joins the line only while the total stays
                  // below limit.
                  if (charWidths[pos] + lineWidth < limit) {
                     if (ch == breakChar) {
                        breakPos = pos;
                     }

                     lineWidth += charWidths[pos];
                     ++pos;
                     continue;
                  }

                  // A break point at index 0, or one before the current line start, is ignored.
                  if (breakPos > 0 && breakPos > lineStart) {
                     lines.addElement(text.substring(lineStart, breakPos));
                     pos = lineStart = breakPos + 1;
                     breakPos = 0;
                     lineWidth = 0;
                     limit = maxWidth;
                     continue;
                  }

                  // Without a usable break point, the line is cut one character before the
                  // overflow and that character starts the next line; a line keeps at least its
                  // first character.
                  if (pos < lineStart + 2) pos = lineStart + 2;
                  // With "abcdef", 6 px per character and maxWidth 20, d overflows at 24, so "ab"
                  // is emitted and c opens the next line, giving "ab", "cd" and "ef".
                  lines.addElement(text.substring(lineStart, pos - 1));
                  --pos;
                  lineStart = pos;
                  breakPos = 0;
                  lineWidth = 0;
                  limit = maxWidth;
                  continue;
               }

               // A line break ends the current line without keeping the break character. A break
               // right at the line start gives an empty line, so blank lines survive.
               if (pos == lineStart) {
                  lines.addElement("");
               } else if (pos - lineStart > 0) {
                  lines.addElement(text.substring(lineStart, pos));
               }

               lineStart = pos + 1;
               ++pos;
               breakPos = 0;
               lineWidth = 0;
               limit = maxWidth;
            }
         } catch (Exception e) {
         }
      }
   }

   public final void setDialog(MessageDialog dialog) {
      this.overlay = dialog;
   }

   public final MessageDialog getDialog() {
      return this.overlay;
   }
}
