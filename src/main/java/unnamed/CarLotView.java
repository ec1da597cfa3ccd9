/*
 * Shows a car lot screen where the player flips through a filtered list of cars, sees one car at a
 * time with its stats, and can buy it or take it on a test drive. The constructor builds the list;
 * onShow lays out the cash box, stats panel and three rows of buttons, then asks for the first car
 * to load. Car changes are two-step: selectCar starts loading a model into fresh sprites, and
 * onTick later calls setCurrentCar to swap the loaded model onto the screen and free the old
 * sprites. Touch and key input move focus across the button rows and the cash box, and every
 * button press comes back through visit.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

import java.util.Vector;

public class CarLotView implements ScreenListener, Visitor {

   /**
    * Screen navigator supplied in onShow; it gives the car models, money, RP, purchases and screen
    * changes.
    */
   private GameView navigator;
   private CarModel selectedCar;
   private CarModel pendingCar;
   /**
    * Tier of the car now on screen, or -1 before the first car has been applied.
    */
   private int lastCarIndex = -1;
   /**
    * Tier of the car whose model is still loading; set back to -1 once setCurrentCar applies it.
    */
   private int carIndex;
   private CarStatsPanel statsPanel;
   private MenuButton nextButton;
   private MenuButton prevButton;
   private AnimatedText nameLabel;
   private CashboxMenu cashbox;
   private Class nextScreenClass = null;
   private Vector cars;
   private boolean showFirstCarHint = true;
   /**
    * Static, so the most recent filter given to any instance is kept here.
    */
   public static String filter = null;
   private MenuButton testDriveButton;
   /**
    * Rows of focusable buttons: row 0 holds the garage button, row 1 the next and previous arrows,
    * row 2 car list, buy and test drive.
    */
   private MenuButton[][] buttons;
   /**
    * Focused column of each button row, indexed like buttons.
    */
   private int[] buttonIndexes;
   /**
    * Button row that has key focus; -1 means the cash box has it.
    */
   private int selectedRow;
   private MenuButton raceButton;
   private MenuButton confirmButton;
   private MenuButton addCreditsButton;
   /**
    * Sprites of the car being replaced, kept until setCurrentCar releases them; while non-null,
    * selectCar starts no new load.
    */
   private Sprite2[] carSprites;
   /**
    * Sprites of the newest loaded car: [0] body, [1] wheel, [2] a part drawn twice at bodyOffset
    * and diskOffset.
    */
   private Sprite2[] pendingSprites;
   /**
    * Widgets for the shown car: body, front wheel, rear wheel, the two pendingSprites[2] copies,
    * and the brand logo.
    */
   private AnimatedItem[] carWidgets = new AnimatedItem[6];
   private static Class ownClass;

   /**
    * Takes only the cars that match the filter, so onShow's null check on cars does not fire for
    * screens built here.
    */
   public CarLotView(String filter, GameView navigator) {
      Vector v = navigator.getLayers();
      CarLotView.filter = filter;
      if (filter != null) {
         cars = new Vector();

         for (int i = 0; i < v.size(); i++) {
            Car car = (Car)v.elementAt(i);
            // Keeps a car when its brand equals the filter and its tier is not 64, or when its
            // image name equals the filter.
            if (car.resolve(navigator).getBrand().equals(filter) && car.tier != 64 || car.resolve(navigator).getImageName().equals(filter)) {
               cars.addElement(car);
            }
         }
      } else {
         cars = new Vector();

         for (int i = 0; i < v.size(); i++) {
            Car car = (Car)v.elementAt(i);
            // Without a filter, every car whose brand is not American is kept.
            if (!car.resolve(navigator).isAmericanBrand()) {
               cars.addElement(car);
            }
         }
      }

   }

   public final void onShow(UiBuilder g, GameView n) {
      this.navigator = n;
      Sprite2 backgroundImage = g.loadImage("graphics/menu/shop_bg.png");
      
      if (cars == null) {
         cars = this.navigator.getLayers();
      }

      // The cars are sorted before they are shown, so the arrows and nextCarIndex walk them in
      // sorted order.
      ResourceUtil.sort(cars);
      this.cashbox = new CashboxMenu(g, n, this.getClass());
      this.cashbox.start();
      // The background starts just below the cash box bar.
      g.createSprite(backgroundImage, 0, this.cashbox.getBarHeight(), 2);
      this.nameLabel = new AnimatedText("").setAlign(-1123669);
      g.addLabel(this.nameLabel);
      this.statsPanel = new CarStatsPanel(g, this.navigator);
      this.statsPanel.start();
      this.buttons = new MenuButton[3][];
      this.buttonIndexes = new int[3];
      this.buttons[0] = new MenuButton[1];
      MenuButton b1;
      (b1 = new MenuButton(ResourceUtil.getString("TXT_MY_GARAGE"), g, n, this)).setPosition(3, this.cashbox.getBarHeight() + 3);
      // The garage button is hidden while the player owns no car and has run no race.
      if (noCarsOwned()) 
      {
         b1.hide();
      }

      this.buttons[0][0] = b1;
      this.buttonIndexes[0] = 0;
      this.buttons[1] = new MenuButton[2];
      this.nextButton = new MenuButton(g, this, 83, 85, 5, 10, 1);
      this.prevButton = new MenuButton(g, this, 3, 85, 5, 10, 2);
      // The arrows stay hidden until onTick finds a car on screen and decides which of them apply.
      this.nextButton.hide();
      this.prevButton.hide();
      this.buttons[1][0] = this.nextButton;
      this.buttons[1][1] = this.prevButton;
      this.buttonIndexes[1] = 0;
      this.buttons[2] = new MenuButton[3];
      b1 = new MenuButton(ResourceUtil.getString("TXT_CAR_LIST"), g, n, this);
      // Bottom row buttons sit 3 px above the bottom edge, with 3 px gaps between them; a car list
      // button 50 px wide puts Buy at x = 3 + 53 = 56.
      int buttonY = g.getHeight() - 3 - b1.getHeight();
      b1.setPosition(3, buttonY);
      int buttonX = 3 + (b1.getWidth() + 3);
      this.buttons[2][0] = b1;
      b1 = new MenuButton(ResourceUtil.getString("TXT_BUY"), g, n, this);
      b1.setPosition(buttonX, buttonY);
      int testDriveX = buttonX + (b1.getWidth() + 3);
      this.buttons[2][1] = b1;
      this.testDriveButton = new MenuButton(ResourceUtil.getString("TXT_TEST_DRIVE"), g, n, this);
      this.testDriveButton.setPosition(testDriveX, buttonY);
      if (this.noCarsOwned()) {
         this.testDriveButton.hide();
      }

      this.buttons[2][2] = this.testDriveButton;
      // Focus starts on the Buy button in the bottom row.
      this.buttonIndexes[2] = 1;
      this.selectedRow = 2;
      this.buttons[this.selectedRow][this.buttonIndexes[2]].showPressed();
      int i;
      // The last shop car tier is stored in GameState; a negative stored value is treated as tier
      // 0.
      if ((i = GameState.getInt("SELECTED_CAR_IDX_SHOP")) < 0) {
         i = 0;
      }

      boolean found = false;

      for (int j = 0; j < cars.size(); j++) {
         if (((Car)cars.elementAt(j)).tier == i) {
            found = true;
            break;
         }
      }

      // If the stored tier is not in this list, the car after tier 0 is used, or else the first
      // car in the list.
      if (!found) {
         i = this.nextCarIndex(0);
      }

      selectCar(g, i);

   }

   public final void visit(UiBuilder g, Object obj) {
      if (this.buttons[0][0] == obj) 
      {
         this.navigator.select(new GarageView(), false);
         return;
      } 
      else if (this.nextButton == obj) 
      {
         // Goes by list order from the car on screen, but when a load is still waiting it steps to
         // the waiting tier plus one instead.
         int next = this.nextCarIndex(this.lastCarIndex);
         if (this.carIndex != -1) {
            next = this.carIndex + 1;
         }

         this.selectCar(g, next);
         return;
      } 
      else if (this.prevButton == obj) 
      {
         int current = this.lastCarIndex;

         // Starts at the last car's tier, so going back from the first car wraps to the end.
         int prev = ((Car)this.cars.elementAt(this.cars.size() - 1)).tier;

         // Keeps the tier of the element just before the car on screen: with tiers 2, 5 and 9 and
         // car 9 shown, the loop ends with prev = 5.
         for (int i = 0; i < this.cars.size(); i++) 
         {
            Car car;
            if ((car = (Car)this.cars.elementAt(i)).tier == current) 
            {
               break;
            }

            prev = car.tier;
         }

         if (this.carIndex != -1) 
         {
            prev = this.carIndex - 1;
         }

         this.selectCar(g, prev);
         return;
      } 
      else if (this.buttons[2][0] == obj) 
      {
         // The class is stored on first use and handed to the car list so that list can come back
         // to this screen.
         if (ownClass == null) {
            ownClass = CarLotView.class;
         }

         this.navigator.select(new ShopMenu(ownClass, this.cars), false);
         return;
      } 
      else if (this.raceButton == obj) 
      {
         RaceSession session = new RaceSession();
         session.setRaceDistance(RaceDistance.HALF_MILE);
         // The race started after the first purchase puts the bought car against a fixed
         // opponent: model 11 at stock levels, with its own colour and gearing.
         session.tuningOverride = new CarTuning(11, new int[]{0, 0, 0, 0, 0, 0});
         session.tuningOverride.bodyRed = 0.7F;
         session.tuningOverride.bodyGreen = 0.1F;
         session.tuningOverride.bodyBlue = 0.0F;
         session.tuningOverride.finalDrive = 5.0F;
         session.tuningOverride.gearRatios = new float[]{4.0F, 3.5F, 3.0F, 2.5F, 2.0F};
         this.navigator.select(session, false);

      } 
      else if (this.confirmButton == obj) 
      {
         // The cost is price minus rank score, the same figure the Buy check compared with the
         // player's money.
         int purchasedId = this.navigator.buyCar(this.selectedCar, this.selectedCar.getPrice() - this.selectedCar.getRankScore(), this.selectedCar.getRankIndex()).carId;
         this.navigator.setSelectedCar(purchasedId);
         g.closeDialog();
         // After confirming, the purchase dialog closes and the main menu opens its dialog 105.
         MainMenu.instance.showDialog(105);
         return;
      } 
      else if (this.addCreditsButton == obj) 
      {
         // Unlike the other branches, race and add-credits do not return, so the dialog is also
         // closed at the end of visit.
         this.navigator.select(new PaymentScreen(this.getClass()), false);
      } 
      else
      {
         if (this.buttons[2][2] == obj) 
         {
            // A test drive is a half-mile race with no prize money and no respect bonus, run with
            // the selected car at its current tuning levels.
            RaceSession session = new RaceSession();
            session.prizeMoney = 0;
            session.respectBonus = 0;
            session.setRaceDistance(RaceDistance.HALF_MILE);
            session.setPlayerCar(this.selectedCar);
            session.fromCarLot = true;
            session.tuning = new CarTuning(this.selectedCar.getCarId(), this.selectedCar.getCurrentLevels());
            session.tuningOverride = new CarTuning(this.selectedCar.getCarId(), this.selectedCar.getCurrentLevels());
            this.navigator.select(session, false);
            return;
         }

         if (this.buttons[2][1] == obj) 
         {
            // Buying needs money of at least price minus rank score and RP of at least the car's
            // rank index.
            if (this.selectedCar.getPrice() - this.selectedCar.getRankScore() <= this.navigator.getMoney() && this.selectedCar.getRankIndex() <= this.navigator.getRp()) 
            {
               // A player with no car and no races gets the car at once, without a confirm step,
               // and is then sent on a race.
               if (this.noCarsOwned()) 
               {
                  int purchasedId = this.navigator.buyCar(this.selectedCar, this.selectedCar.getPrice() - this.selectedCar.getRankScore(), this.selectedCar.getRankIndex()).carId;
                  this.navigator.setSelectedCar(purchasedId);
                  MessageDialog g2 = new MessageDialog(g, this.navigator, ResourceUtil.getString("TXT_TAKE_TO_TRACK"), StringFormatter.getInstance().start(ResourceUtil.getString("TXT_TAKE_TO_TRACK_MSG")).addString(this.selectedCar.getShortName()).toString(), true, false);
                  this.raceButton = new MenuButton(ResourceUtil.getString("TXT_RACE") + "!", g, this.navigator, this);
                  g2.addButton(this.raceButton);
                  g.setDialog(g2);
                  return;
               }

               MessageDialog g3;
               // Cars with a rank index above 0 use a message that includes the reduced price and
               // the RP needed; the others show the full price only.
               if (this.selectedCar.getRankIndex() > 0) 
               {
                  g3 = new MessageDialog(g, this.navigator, ResourceUtil.getString("TXT_BUY_CAR"), StringFormatter.getInstance().start(ResourceUtil.getString("TXT_BUY_CAR_MSG")).addString(this.selectedCar.getName()).addInt(this.selectedCar.getPrice() - this.selectedCar.getRankScore()).addInt(this.selectedCar.getRankIndex()).toString(), true);
               } 
               else 
               {
                  g3 = new MessageDialog(g, this.navigator, ResourceUtil.getString("TXT_BUY_CAR"), StringFormatter.getInstance().start(ResourceUtil.getString("TXT_BUY_CAR_MSG_2")).addString(this.selectedCar.getName()).addInt(this.selectedCar.getPrice()).toString(), true);
               }

               this.confirmButton = new MenuButton(ResourceUtil.getString("TXT_CONFIRM"), g, this.navigator, this);
               g3.addButton(this.confirmButton);
               g.setDialog(g3);
               return;
            } 
            else 
            {
               MessageDialog g1 = new MessageDialog(g, this.navigator, ResourceUtil.getString("TXT_NOT_ENOUGH_CREDITS"), StringFormatter.getInstance().start(ResourceUtil.getString("TXT_NOT_ENOUGH_CREDITS_MSG")).addString(this.selectedCar.getName()).toString(), true);
               this.addCreditsButton = new MenuButton(ResourceUtil.getString("TXT_ADD_RP"), g, this.navigator, this);
               g1.addButton(this.addCreditsButton);
               g.setDialog(g1);
               return;
            }
         }
      }

      // Buttons that no branch matches, such as the OK in the first-car hint, only close the open
      // dialog.
      g.closeDialog();
   }

   public final void onTick(UiBuilder g, long time) {
      // Nothing moves while a dialog is open, including the stats panel, the cash box and a
      // pending car swap.
      if (g.getDialog() != null) {
         return;
      }

      if (this.cars != null && this.lastCarIndex != -1) {
         this.prevButton.show();
         this.nextButton.show();
         // The previous arrow is hidden on the first car in the list, and the next arrow on the
         // last.
         if (this.lastCarIndex == ((Car)this.cars.elementAt(0)).tier) {
            this.prevButton.hide();
         }

         if (this.lastCarIndex == ((Car)this.cars.elementAt(this.cars.size() - 1)).tier) {
            this.nextButton.hide();
         }

         // If the focused arrow was just hidden, focus in the arrow row moves to the other arrow.
         if (this.buttonIndexes[1] == 0 && !this.nextButton.isVisible()) {
            this.nextButton.hidePressed();
            this.prevButton.showPressed();
            this.buttonIndexes[1] = 1;
         } else if (this.buttonIndexes[1] == 1 && !this.prevButton.isVisible()) {
            this.prevButton.hidePressed();
            this.nextButton.showPressed();
            this.buttonIndexes[1] = 0;
         }
      }

      this.statsPanel.update(g, time);
      this.cashbox.updateValues(this.navigator.getMoney(), this.navigator.getRp());
      this.cashbox.update(g, time);
      // Also runs on the first tick after a load has returned a model into pendingCar.
      if (this.selectedCar == null || this.pendingCar != null) {
         this.setCurrentCar(g);
      }

      // The first-car hint waits until the stats panel has slid in to within 60 px of the right
      // edge. The hint is checked only once; the flag is cleared before the ownership test.
      if (this.showFirstCarHint && this.statsPanel.getX() <= g.getWidth() - 60) {
         this.showFirstCarHint = false;
         if (noCarsOwned()) {
            MessageDialog dialog = new MessageDialog(g, this.navigator, ResourceUtil.getString("TXT_BUY_FIRST_CAR"), ResourceUtil.getString("TXT_BUY_FIRST_CAR_MSG"), true);
            dialog.addButton(new MenuButton(ResourceUtil.getString("TXT_OK"), g, this.navigator, this));
            g.setDialog(dialog);
         }
      }

   }

   // Starts loading the car only when no earlier load is still waiting to be applied.
   private void selectCar(UiBuilder g, int index) {
      // The old sprites move into carSprites to be released later, and the new model loads into a
      // new three-slot array.
      if (this.carSprites == null) {
         this.carIndex = index;
         this.carSprites = this.pendingSprites;
         this.pendingSprites = new Sprite2[3];
         this.pendingCar = this.navigator.loadCarModel(g, index, this.pendingSprites);
      }

   }

   private void setCurrentCar(UiBuilder g) {
      try {
         // The tier being applied is saved, so the next visit to the shop starts on this car.
         GameState.putInt("SELECTED_CAR_IDX_SHOP", this.carIndex);
         if (this.carSprites != null) {
            for (int i = 0; i < this.carSprites.length; i++) {
               g.releaseImage(this.carSprites[i]);
            }

            this.carSprites = null;
         }

         for (int i = 0; i < this.carWidgets.length; i++) {
            g.removeSprite(this.carWidgets[i]);
         }

         // From here on, pendingSprites holds the sprites of the car now on screen.
         this.selectedCar = this.pendingCar;
         this.lastCarIndex = this.carIndex;
         this.carIndex = -1;
         this.pendingCar = null;
         if (!this.noCarsOwned()) {
            // With at least one car owned, test drive shows only if the player can afford this
            // car; if focus was on it, focus moves back to Buy.
            if (this.selectedCar != null && this.selectedCar.getPrice() - this.selectedCar.getRankScore() <= this.navigator.getMoney()) {
               this.testDriveButton.show();
               if (this.selectedRow != 2 || this.buttonIndexes[2] != 2) {
                  this.testDriveButton.hidePressed();
               }
            } else {
               this.testDriveButton.hide();
               if (this.buttonIndexes[2] == 2) {
                  this.buttonIndexes[2] = 1;
                  if (this.selectedRow == 2) {
                     this.buttons[2][1].showPressed();
                  }
               }
            }
         }

         int bodyWidth = this.pendingSprites[0].getWidth();
         int bodyOffset = this.pendingSprites[2].getHeight() + this.selectedCar.bodyOffset.y;
         // The body is centred on x = 46 and lifted by the part height plus bodyOffset.y; a body
         // 40 px wide is placed at x = 46 - 20 = 26.
         this.carWidgets[0] = g.createSprite(this.pendingSprites[0], 46 - (bodyWidth >> 1), 100 - bodyOffset, 8);
         this.carWidgets[1] = g.createSprite(this.pendingSprites[1], this.selectedCar.getFrontWheelOffset().x, this.selectedCar.getFrontWheelOffset().y, 9);
         this.carWidgets[1].setScale(10, 1);
         this.carWidgets[1].setFrameIndex(0);
         this.carWidgets[2] = g.createSprite(this.pendingSprites[1], this.selectedCar.getRearWheelOffset().x, this.selectedCar.getRearWheelOffset().y, 9);
         this.carWidgets[2].setScale(10, 1);
         this.carWidgets[2].setFrameIndex(0);
         this.carWidgets[3] = g.createSprite(this.pendingSprites[2], this.selectedCar.bodyOffset.x, this.selectedCar.bodyOffset.y, 7);
         this.carWidgets[4] = g.createSprite(this.pendingSprites[2], this.selectedCar.diskOffset.x, this.selectedCar.diskOffset.y, 7);
         // Wheels and the two extra parts become children of the body widget, so their offsets are
         // given relative to the body.
         this.carWidgets[0].addChild(this.carWidgets[1]);
         this.carWidgets[0].addChild(this.carWidgets[2]);
         this.carWidgets[0].addChild(this.carWidgets[3]);
         this.carWidgets[0].addChild(this.carWidgets[4]);
         this.carWidgets[5] = BrandLogos.getLogo(this.selectedCar.getBrand()).withDepth(4);
         // The logo is placed around the point (34, 63), using its height for the x offset and its
         // width for the y offset.
         this.carWidgets[5].setPosition(34 - (this.carWidgets[5].getHeight() >> 1), 63 - (this.carWidgets[5].getWidth() >> 1));
         this.nameLabel.setText(this.selectedCar.getShortName());
         int labelX = this.carWidgets[5].getX() + this.carWidgets[5].getHeight() + 1;
         // The name baseline is centred beside the logo: with a logo width of 20 and text height
         // 10, y = 53 + 5 + 10 = 68.
         int labelY = 63 - (this.carWidgets[5].getWidth() >> 1) + (this.carWidgets[5].getWidth() - this.nameLabel.getTextHeight() >> 1) + this.nameLabel.getTextHeight();
         this.nameLabel.setPosition(labelX, labelY);
         // The clip stops the name 77 px short of the right edge and is twice the text height
         // tall.
         this.nameLabel.setClip(labelX, labelY - this.nameLabel.getTextHeight(), g.getWidth() - 77 - labelX, this.nameLabel.getTextHeight() << 1);
         this.statsPanel.setCar(this.selectedCar);
      } catch (Exception e) {
         System.out.println("Exception: CarLotView.setCurrentCar -> " + e.getMessage());
      }

   }

   public final void onPress(UiBuilder g, float x, float y) {
      boolean handled = false;

      // The first button that takes the press claims it and every later button is drawn unpressed;
      // earlier buttons are left unchanged.
      for (int row = 0; row < this.buttons.length; row++) {
         for (int col = 0; col < this.buttons[row].length; col++) {
            if (!handled) {
               handled = this.buttons[row][col].handlePress(x, y);
            } else {
               this.buttons[row][col].hidePressed();
            }
         }
      }

      if (!handled) {
         handled = this.statsPanel.pointerPressed(g, x, y);
         // Presses not taken by a button go to the statsPanel first and then to the cash box.
         if (!handled) {
            this.cashbox.pointerPressed(g, x, y);
            return;
         }
      }

   }

   public final void onRelease(UiBuilder g, float x, float y) {
      // Release stops at the first button that accepts it; only if none does is it offered to the
      // stats panel and then to the cash box.
      for (int row = 0; row < this.buttons.length; row++) {
         for (int col = 0; col < this.buttons[row].length; col++) {
            if (this.buttons[row][col].handleRelease(g, x, y)) {
               return;
            }
         }
      }

      if (!this.statsPanel.pointerReleased(g, x, y)) {
         this.cashbox.pointerReleased(g, x, y);
      }

   }

   /**
    * Gives the tier of the car after the one with the given tier, and wraps to the first car when
    * that tier is last or not present: with tiers 2, 5 and 9, 9 gives 2 and 0 gives 2. The list
    * must not be empty.
    */
   private int nextCarIndex(int carIndex) {
      boolean next = false;

      for(int i = 0; i < cars.size(); ++i) {
         Car car = (Car)cars.elementAt(i);
         if(next) {
            return car.tier;
         }

         if(car.tier == carIndex) {
            next = true;
         }
      }

      return ((Car)cars.elementAt(0)).tier;
   }

   public final void onKeyDown(UiBuilder g, int key) {
   }

   public final void onKeyUp(UiBuilder g, int key) {
      // Key 1 moves focus up a row and key 6 moves it down, wrapping through the cash box and
      // skipping rows with no visible button.
      if (key == 1 || key == 6) {
         int row = this.selectedRow;
         boolean found = false;

         // Row -1 stands for the cash box menu.
         while (!found) {
            if (key == 1) {
               row--;
               // From row 2, key 6 goes to 3, wraps to -1 and stops there, because the cash box
               // row is always accepted.
               if (row < -1) {
                  row = this.buttons.length - 1;
               }
            } else {
               row++;
               if (row >= this.buttons.length) {
                  row = -1;
               }
            }

            if (row == -1) {
               found = true;
            } else {
               for (int col = 0; col < this.buttons[row].length; col++) {
                  if (this.buttons[row][col].isVisible()) {
                     found = true;
                     break;
                  }
               }
            }
         }

         // Focus leaves the old row's button, or the cash box, before the new row or cash box is
         // marked.
         if (this.selectedRow >= 0) {
            this.buttons[this.selectedRow][this.buttonIndexes[this.selectedRow]].hidePressed();
         } else {
            this.cashbox.setActive(false);
         }

         if (row < 0) {
            this.cashbox.setActive(true);
         } else {
            this.buttons[row][this.buttonIndexes[row]].showPressed();
         }

         this.selectedRow = row;
      } else if (this.selectedRow == -1) {
         this.cashbox.onKeyPressed(g, key);
      } else if (key != 5 && key != 2) {
         // Keys 8 and -6 press the focused button and keep it drawn as focused.
         if (key == 8 || key == -6) {
            this.buttons[this.selectedRow][this.buttonIndexes[this.selectedRow]].activate(g);
            this.buttons[this.selectedRow][this.buttonIndexes[this.selectedRow]].showPressed();
         }
      } else {
         // Keys 5 and 2 move right and left within the row, wrapping and skipping hidden buttons:
         // with Buy focused and test drive hidden, key 5 moves 1 to 2 to 0 and lands on car list.
         int index = this.buttonIndexes[this.selectedRow];

         MenuButton button;
         do {
            if (key == 5) {
               ++index;
               if (index >= this.buttons[this.selectedRow].length) {
                  index = 0;
               }
            } else {
               --index;
               if (index < 0) {
                  index = this.buttons[this.selectedRow].length - 1;
               }
            }

            button = this.buttons[this.selectedRow][index];
         } while (button != null && !button.isVisible());

         if (index != this.buttonIndexes[this.selectedRow]) {
            this.buttons[this.selectedRow][this.buttonIndexes[this.selectedRow]].hidePressed();
            button.showPressed();
            this.buttonIndexes[this.selectedRow] = index;
         }
      }

   }

   public final boolean onBack(UiBuilder g) {
      // A next screen set through setNextScreen is built with its no-argument constructor; if that
      // throws, the trace is printed and the car select menu opens instead.
      if (this.nextScreenClass != null) {
         try {
            this.navigator.select((ScreenListener)this.nextScreenClass.newInstance(), false);
            return true;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.navigator.select(new CarSelectMenu(), false);
      return true;
   }

   /**
    * Returns this, so the call can be chained right after the constructor.
    */
   public final CarLotView setNextScreen(Class nextScreenClass) {
      this.nextScreenClass = nextScreenClass;
      return this;
   }

   private boolean noCarsOwned() {
      navigator.getList().size();
      navigator.getPlayerStats();

      // Counts as owning no car only when the player's list is empty and the player has run no
      // races.
      if (navigator.getList().size() == 0 && navigator.getPlayerStats().races == 0) {
         return true;
      } else {
         return false;
      }
   }
}
