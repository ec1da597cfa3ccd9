/*
 * Lets the player adjust a car's nitro duration, final drive and up to seven gear ratios, keep
 * them in six preset slots, try them in a quarter- or half-mile test run, and then apply, buy or
 * discard them. onShow builds the car model, the presets, the values array and every widget. Input
 * arrives by touch (onPress, onRelease), by keys (onKeyUp, onKeyDown) and as button callbacks
 * (visit); edits pass through clampValues and are redrawn by updateView. The static savedSettings
 * copy of the car carries the working settings across screen changes, and storeValues writes
 * values back into it before it is raced, saved or committed. The mode field decides which widgets
 * are shown and which input is honoured.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

import java.util.Vector;

/**
 * Serves as both the screen listener and the visitor that every MenuButton it creates reports to,
 * so visit tells buttons apart by comparing the source with its own button fields.
 */
public final class TuningScreen implements ScreenListener, Visitor {
   private GameView host;
   /**
    * Working copy of the selected car, shared by all instances; onShow keeps it while the same car
    * id comes back, and buy, apply and discard set it to null so the next onShow starts again from
    * the car.
    */
   private static Car savedSettings;
   private CarModel car;
   /**
    * Number of preset slots; presets is sized from it while slotButtons uses a literal 6, so the
    * two must stay equal.
    */
   private static int slotCount = 6;
   /**
    * Indexed by stage: slot 0 gets the stock values of the resolved model, the other slots get the
    * host's saved presets for this car; null means an empty slot.
    */
   private CarTuning[] presets;
   /**
    * 0 is the settings view, 1 has key focus on the save/load buttons, 2 on the slot grid, 3 on
    * the setting rows, 4 on the info button; modes 1 and 2 together form the presets view.
    */
   private int mode;
   // values[0] is shown in seconds, values[2..] come from the gear ratios
   private float[] values = new float[]{3.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.4F, 0.4F, 0.4F};
   /**
    * Row being edited, used as an index into both values and settingRows and kept within 0..8.
    */
   private int selectedIndex = 0;
   private AnimatedItem panel;
   private AnimatedText title;
   private MenuButton[] mainButtons;
   private MenuButton[] saveLoadButtons;
   private MenuButton[] slotButtons;
   private MenuButton[] allButtons;
   private MenuButton infoButton;
   private AnimatedText[] settingRows;
   private AnimatedItem[] arrows;
   /**
    * Top of the window in which setting rows are shown; rows sit 9 pixels apart and scroll by that
    * step.
    */
   private int rowsTop;
   /**
    * Height of the row window, measured from the panel top.
    */
   private int rowsSpan;
   private AnimatedItem highlightArea;
   private AnimatedText valueLabel;
   private AnimatedText detailLabel;
   private AnimatedItem slider;
   private AnimatedItem graph;
   private AnimatedItem cursor;
   private MenuButton saveConfirmButton;
   private MenuButton loadConfirmButton;
   private MenuButton okButton;
   private MenuButton buyButton;
   private MenuButton discardButton;
   private MenuButton applyButton;
   private MenuButton addFundsButton;
   /**
    * 0 while idle, otherwise the arrow index plus one: 1 previous row, 2 next row, 3 decrease, 4
    * increase; onTick repeats it.
    */
   private int pendingAction;
   /**
    * Earliest time in milliseconds at which each of the four arrow actions may repeat; all start
    * at 0, so the first tick after a press acts at once.
    */
   private long[] holdTimes = new long[4];
   /**
    * Key focus for modes 0, 1 and 2; saveLoadIndex starts on the load button to match the pressed
    * look onShow gives it.
    */
   private int mainIndex = 0;
   private int saveLoadIndex = 1;
   private int slotIndex = 0;
   /**
    * Slot that the save and load buttons act on; unlike slotIndex, it changes only when a slot
    * button is activated.
    */
   private int activeSlot = 0;
   /**
    * In mode 3, true while the rows are in edit state, which turns keys 1 and 6 into row moves and
    * keys 2 and 5 into value changes.
    */
   private boolean toggled = false;


   /**
    * Every other method dereferences the arrays and widgets built here, so they rely on this
    * having run first.
    */
   public final void onShow(UiBuilder ui, GameView gameView) {
      this.host = gameView;
      // savedSettings is reused only if it belongs to the same car id, so edits survive a test
      // run, while choosing another car starts from a fresh copy.
      Car current = gameView.getSelectedCar().copyCar();
      if(savedSettings == null) {
         savedSettings = current;
      } else if(current.carId != savedSettings.carId) {
         savedSettings = current;
      }

      // The model gets the saved upgrade levels so that its gear count and brake upgrade match the
      // working copy.
      this.car = gameView.getOwnedCarModel(ui, savedSettings.carId, null);
      this.car.setLevels(savedSettings.toStatArray());
      this.presets = new CarTuning[slotCount];
      CarModel stockCar;
      // If resolve returns null, slot 0 stays empty and loading it shows the empty-slot message.
      if((stockCar = savedSettings.resolve(gameView)) != null) {
         this.presets[0] = savedSettings.copy();
         this.presets[0].nitroDuration = stockCar.getNitroDuration();
         this.presets[0].finalDrive = stockCar.getFinalDrive();
         float[] ratios = stockCar.getGearRatios();
         this.presets[0].gearRatios = new float[ratios.length];

         // Fills a new array one element at a time, so later edits to slot 0 leave the model's
         // ratios alone.
         for(int k = 0; k < ratios.length; ++k) {
            this.presets[0].gearRatios[k] = ratios[k];
         }
      }

      Vector sprites = gameView.getPresets();

      // Presets for other cars are skipped; a matching one overwrites whatever is at its stage, so
      // its stage must be below slotCount.
      for(int k = 0; k < sprites.size(); ++k) {
         CarTuning tuning;
         if((tuning = (CarTuning)sprites.elementAt(k)).carId == savedSettings.carId) {
            this.presets[tuning.stage] = tuning;
         }
      }

      // No saved gear ratios means the copy was never tuned, so the model's values are used; nitro
      // milliseconds become seconds, e.g. 2500 gives 2.5. Entries past the car's gear count keep
      // their defaults.
      if(savedSettings.gearRatios == null) {
         this.values[0] = (float)this.car.getNitroDuration() / 1000.0F;
         this.values[1] = this.car.getFinalDrive();

         for(int k = 2; k < this.car.getGearRatios().length + 2; ++k) {
            this.values[k] = this.car.getGearRatios()[k - 2];
         }
      } else {
         this.values[0] = (float)savedSettings.nitroDuration / 1000.0F;
         this.values[1] = savedSettings.finalDrive;

         for(int k = 2; k < savedSettings.gearRatios.length + 2; ++k) {
            this.values[k] = savedSettings.gearRatios[k - 2];
         }
      }

      // Four main buttons: hint, presets, quarter-mile test and half-mile test; index 0 starts
      // with the pressed look that marks key focus.
      this.mainButtons = new MenuButton[4];
      this.mainButtons[0] = new MenuButton(ResourceUtil.getString("TXT_HINT"), ui, this.host, this);
      this.mainButtons[1] = new MenuButton(ResourceUtil.getString("TXT_PRESETS"), ui, this.host, this);
      this.mainButtons[2] = new MenuButton(ResourceUtil.getString("TXT_TEST") + " 1/4", ui, this.host, this);
      this.mainButtons[3] = new MenuButton(ResourceUtil.getString("TXT_TEST") + " 1/2", ui, this.host, this);
      this.mainButtons[0].showPressed();
      this.saveLoadButtons = new MenuButton[2];
      this.saveLoadButtons[0] = new MenuButton(ResourceUtil.getString("TXT_SAVE_LABEL"), ui, this.host, this);
      this.saveLoadButtons[1] = new MenuButton(ResourceUtil.getString("TXT_LOAD_LABEL"), ui, this.host, this);
      this.saveLoadButtons[1].showPressed();
      this.slotButtons = new MenuButton[6];
      // Order in allButtons: main buttons 0..3, save/load 4..5, slots 6..11, info button last;
      // onPress and onRelease walk it in this order.
      this.allButtons = new MenuButton[this.mainButtons.length + this.saveLoadButtons.length + this.slotButtons.length + 1];
      int buttonWidth = this.mainButtons[0].getWidth();
      int buttonX = ui.getWidth() - 3 - buttonWidth;
      int buttonY = ui.getHeight() - this.mainButtons[0].getHeight() - 3;

      // Places buttons from right to left with 3-pixel gaps, so index 3 ends up rightmost; the
      // loop's update step shifts x left after each button.
      for(int k = this.mainButtons.length - 1; k >= 0; buttonX -= buttonWidth + 3) {
         this.mainButtons[k].setPosition(buttonX, buttonY);
         this.allButtons[k] = this.mainButtons[k];
         --k;
      }

      buttonX = ui.getWidth() - 3 - buttonWidth;

      // The save/load buttons take the spots of the two rightmost main buttons and stay hidden
      // until the presets view opens.
      for(int k = this.saveLoadButtons.length - 1; k >= 0; buttonX -= buttonWidth + 3) {
         this.saveLoadButtons[k].setPosition(buttonX, buttonY);
         this.saveLoadButtons[k].hide();
         this.allButtons[this.mainButtons.length + k] = this.saveLoadButtons[k];
         --k;
      }

      this.infoButton = new MenuButton("I..", ui, gameView, this);
      this.infoButton.setPosition(ui.getWidth() - 3 - this.infoButton.getWidth(), 4);
      this.allButtons[this.allButtons.length - 1] = this.infoButton;
      ui.setBackgroundColor(-16777216);
      AnimatedItem header = ui.createAnimatedSprite(1, 1, ui.getWidth() - 2, this.infoButton.getHeight() + 5, -3355444, false, 1);
      // The panel starts below the header and ends above the button row, leaving 5 pixels of
      // margin.
      this.panel = ui.createAnimatedSprite(1, 1 + header.getWidth(), ui.getWidth() - 2, ui.getHeight() - (1 + header.getWidth() + this.mainButtons[0].getHeight() + 5), -3355444, false, 1);
      this.arrows = new AnimatedItem[4];
      // The up and down arrows sit 20 pixels apart near the panel bottom, and the left and right
      // arrows flank them 10 pixels further out, raised 2 pixels; arrow indexes 0..3 equal
      // pendingAction minus one.
      int arrowY = this.panel.getY() + this.panel.getWidth() - 10;
      int arrowX = ui.getWidth() / 2 - 10;
      this.arrows[0] = ui.createTriangle(arrowX, arrowY, arrowX + 5, arrowY + 5, arrowX - 5, arrowY + 5, -14580804, true, 1);
      arrowX += 20;
      this.arrows[1] = ui.createTriangle(arrowX, arrowY + 5, arrowX + 5, arrowY, arrowX - 5, arrowY, -14580804, true, 1);
      arrowY -= 2;
      arrowX = this.arrows[0].getX() - 10;
      this.arrows[2] = ui.createTriangle(arrowX, arrowY, arrowX, arrowY + 10, arrowX - 5, arrowY + 5, -14580804, true, 1);
      arrowX = this.arrows[1].getX() + this.arrows[1].getHeight() + 10;
      this.arrows[3] = ui.createTriangle(arrowX, arrowY, arrowX, arrowY + 10, arrowX + 5, arrowY + 5, -14580804, true, 1);
      // The leftover horizontal span is split into four gaps around three columns, the vertical
      // one into three gaps around two rows; e.g. span 300 with 80-wide buttons gives (300 - 240)
      // >> 2 = 15.
      int slotGapX = this.panel.getHeight() - this.allButtons[0].getWidth() * 3 >> 2;
      int slotGapY = (this.panel.getWidth() - (this.allButtons[0].getHeight() << 1)) / 3;
      int slotX = this.panel.getX() + slotGapX;
      int slotY = this.panel.getY() + slotGapY;
      int slotOffset = this.mainButtons.length + this.saveLoadButtons.length;

      // slot buttons are laid out in a grid of three columns
      for(int k = 0; k < this.slotButtons.length; ++k) {
         this.slotButtons[k] = new MenuButton(ResourceUtil.getString("TXT_TUNING_SLOT_NAME_" + (k + 1)), ui, gameView, this);
         this.slotButtons[k].setPosition(slotX + k % 3 * (this.allButtons[0].getWidth() + slotGapX), slotY + k / 3 * (this.allButtons[0].getHeight() + slotGapY));
         this.allButtons[slotOffset + k] = this.slotButtons[k];
      }

      // Rows fill the panel from its top down to 30 pixels above the side arrows, leaving room for
      // the 27-pixel highlight area. Spare space is halved to centre the rows, e.g. span 85 fits 9
      // rows with 4 spare, so rowsTop is panel y + 2.
      this.rowsSpan = this.arrows[2].getY() - 3 - 27 - this.panel.getY();
      int visibleRows = this.rowsSpan / 9;
      this.rowsTop = this.panel.getY() + (this.rowsSpan - visibleRows * 9 >> 1);
      this.settingRows = new AnimatedText[9];
      // A row's y marks the bottom of its text, as the hit test in onPress assumes, so the first
      // row sits one step below rowsTop.
      int rowY = this.rowsTop + 9;
      int disabled = 0;

      for(int row = 0; row < this.settingRows.length; rowY += 9) {
         AnimatedText label;
         ui.addLabel(label = new AnimatedText(ResourceUtil.getString("TXT_SETTING_NAME_" + (row + 1))));
         label.setPosition(this.panel.getX() + 10, rowY);
         // A row is greyed when it lies past the car's gears plus the two leading rows, or when it
         // is the nitro row on a car without the brake upgrade; updateView applies the same rule.
         disabled = row < this.car.getGearRatios().length + 2 && (row != 0 || this.car.hasBrakeUpgrade())?0:1;
         if(disabled != 0) {
            label.setAlign(-7829368);
         }

         AnimatedText valueText;
         if(row == 0) {
            // The nitro row shows seconds and 300 divided by the seconds as a percentage, e.g.
            // 3.00 s gives 100 and 2.50 s gives 120.
            valueText = new AnimatedText(StringFormatter.getInstance().start("%.2f s @ %.0f").addFloat(this.values[row]).addFloat(300.0F / this.values[row]).toString() + "%", this.panel.getHeight() - 20, 0.0F);
            valueText.setAlign(disabled != 0?-7829368:-1123669).setFlags(8);
            ui.addLabel(valueText);
         } else {
            valueText = new AnimatedText(StringFormatter.getInstance().start("%.3f").addFloat(this.values[row]).toString(), this.panel.getHeight() - 20, 0.0F);
            valueText.setAlign(disabled != 0?-7829368:-1123669).setFlags(8);
            ui.addLabel(valueText);
         }

         label.addChild(valueText);
         this.settingRows[row] = label;
         // Rows below the window start hidden, and onTick scrolls them into view.
         if(row >= visibleRows) {
            this.settingRows[row].setVisible(false);
         }

         ++row;
      }

      this.cursor = ui.createAnimatedSprite(this.panel.getX() + 2, 0, this.panel.getHeight() - 4, 9, -16776961, true, 1);
      ui.addLabel(this.title = new AnimatedText("", header.getX() + 10, header.getY() + (header.getWidth() - 9) / 2 + 9));
      this.title.setClip(this.title.getX(), this.title.getY() - this.title.getTextHeight(), header.getHeight() - 20 - this.infoButton.getWidth(), this.title.getTextHeight());
      // highlightArea is still null at this point, so resetState skips updateView; the updateView
      // call at the end draws the first frame after the slider and graph exist.
      this.resetState();
      this.highlightArea = ui.createAnimatedSprite(this.panel.getX() + 2, this.arrows[2].getY() - 3 - 27, this.panel.getHeight() - 4, 27, -14580804, false, 2);
      ui.addLabel(this.valueLabel = new AnimatedText("", 5.0F, 11));
      ui.addLabel(this.detailLabel = new AnimatedText("", this.highlightArea.getHeight() - 5, 11).setFlags(8));
      this.graph = ui.createAnimatedSprite(5, 13, this.highlightArea.getHeight() - 10, 9, -7829368, true, 4);
      AnimatedItem graphFrame = ui.createAnimatedSprite(0, 0, this.graph.getHeight(), this.graph.getWidth(), -12303292, false, 6);
      AnimatedItem graphLine = ui.createAnimatedSprite(2, this.graph.getWidth() / 2, this.graph.getHeight() - 4, 2, -12303292, true, 6);
      this.graph.addChild(graphFrame);
      this.graph.addChild(graphLine);
      this.slider = ui.createAnimatedSprite(1, 1, 3, this.graph.getWidth() - 1, -1, true, 8);
      AnimatedItem sliderFrame = ui.createAnimatedSprite(-1, -1, this.slider.getHeight() + 1, this.slider.getWidth() + 1, -65536, false, 7);
      this.slider.addChild(sliderFrame);
      this.graph.addChild(this.slider);
      this.highlightArea.addChild(this.valueLabel);
      this.highlightArea.addChild(this.detailLabel);
      this.highlightArea.addChild(this.graph);
      this.updateView();
   }

   private void updateView() {
      // Same greying rule as onShow, applied to the selected row.
      boolean disabled = this.selectedIndex < this.car.getGearRatios().length + 2 && (this.selectedIndex != 0 || this.car.hasBrakeUpgrade())?false:true;
      AnimatedText row = this.settingRows[this.selectedIndex];
      this.cursor.setY(row.getY() - 9);
      AnimatedText valueText = (AnimatedText)row.getChildren().elementAt(0);
      this.valueLabel.setText(row.getText());
      this.valueLabel.setAlign(disabled?-7829368:-1);
      // The formatter is one shared instance: each branch only starts a format, and the toString
      // below reads the result, so nothing may use the formatter between the two.
      if(this.selectedIndex == 0) {
         StringFormatter.getInstance().start("%.2f s @ %.0f%").addFloat(this.values[this.selectedIndex]).addFloat(300.0F / this.values[this.selectedIndex]);
      } else {
         StringFormatter.getInstance().start("%.3f").addFloat(this.values[this.selectedIndex]);
      }

      valueText.setText(StringFormatter.getInstance().toString());
      this.detailLabel.setText(valueText.getText());
      this.detailLabel.setAlign(disabled?-7829368:-1);
      // Maps a value of 0..5 onto the graph: graph x plus (graph getHeight - slider getHeight - 2)
      // times value / 5; e.g. a span of 100 and a value of 2.0 put the slider 40 pixels in.
      // onPress inverts this.
      this.slider.setX((int)((float)this.graph.getX() + (float)(this.graph.getHeight() - this.slider.getHeight() - 2) * this.values[this.selectedIndex] / 5.0F));
      if(disabled) {
         this.infoButton.hide();
      } else {
         this.infoButton.show();
      }

      this.slider.setVisible(!disabled);
      this.graph.setVisible(!disabled);
      this.arrows[2].setVisible(!disabled);
      this.arrows[3].setVisible(!disabled);
      // The up arrow hides on the first row and the down arrow on the last; the side arrows hide
      // for greyed rows so touch cannot change them.
      this.arrows[0].setVisible(this.selectedIndex > 0);
      this.arrows[1].setVisible(this.selectedIndex < this.settingRows.length - 1);
   }

   /**
    * Dialog buttons are created anew each time their dialog opens, and the fields keep only the
    * latest instance, which is the one these identity checks match.
    */
   public final void visit(UiBuilder ui, Object source) {
      // This check is not part of the chain below, so after dialog 102 opens the source still runs
      // through the rest and ends in the slot-button loop, which finds no match.
      if(source == this.infoButton) {
         MainMenu.instance.showDialog(102);
      }

      // Switches to the payment screen and then closes the dialog.
      if(source == this.addFundsButton) {
         this.host.select(new PaymentScreen(this.getClass()), false);
         ui.closeDialog();
      } else if(source == this.mainButtons[0]) {
         MessageDialog dialog = new MessageDialog(ui, this.host, ResourceUtil.getString("TXT_HINT"), ResourceUtil.getString("TXT_TUNING_INFO_1A"), 1, true);
         this.okButton = new MenuButton(ResourceUtil.getString("TXT_OK"), ui, this.host, this);
         dialog.addButton(this.okButton);
         ui.setDialog(dialog);
      } else {
         int k;
         // Opens the presets view in mode 1: hides the editing widgets and main buttons, shows the
         // save/load buttons and the slot grid, greys empty slots and marks the active slot.
         if(source == this.mainButtons[1]) {
            this.mode = 1;
            this.highlightArea.setVisible(false);
            this.infoButton.hide();
            this.cursor.setVisible(false);

            for(k = 0; k < this.arrows.length; ++k) {
               this.arrows[k].setVisible(false);
            }

            for(k = 0; k < this.mainButtons.length; ++k) {
               this.mainButtons[k].hide();
            }

            for(k = 0; k < this.saveLoadButtons.length; ++k) {
               this.saveLoadButtons[k].show();
            }

            this.saveLoadButtons[this.saveLoadIndex].showPressed();

            for(k = 0; k < this.settingRows.length; ++k) {
               this.settingRows[k].setVisible(false);
            }

            for(k = 0; k < this.slotButtons.length; ++k) {
               this.slotButtons[k].hidePressed();
               this.slotButtons[k].show();
               if(this.presets[k] == null) {
                  this.slotButtons[k].setColor(-7829368);
               }

               if(this.activeSlot == k) {
                  this.slotButtons[k].setColor(-16776961);
               }
            }

            this.title.setText(ResourceUtil.getString("TXT_TUNING_PRESETS"));
         } else if(source != this.mainButtons[2] && source != this.mainButtons[3]) {
            if(source == this.saveLoadButtons[0]) {
               // Slot 0 holds the stock values and is never overwritten.
               if(this.activeSlot == 0) {
                  this.host.showMessage(ResourceUtil.getString("TXT_CANT_SAVE_SETTINGS"));
               } else {
                  String question = StringFormatter.getInstance().start(ResourceUtil.getString("TXT_OCERWRITE_SETTINGS_QUESTION")).addString(ResourceUtil.getString("TXT_TUNING_SLOT_NAME_" + (this.activeSlot + 1))).addInt(1).toString();
                  MessageDialog dialog = new MessageDialog(ui, this.host, ResourceUtil.getString("TXT_CONFIRMATION"), question, true);
                  this.saveConfirmButton = new MenuButton(ResourceUtil.getString("TXT_SAVE_LABEL"), ui, this.host, this);
                  dialog.addButton(this.saveConfirmButton);
                  ui.setDialog(dialog);
               }
            } else if(source == this.saveLoadButtons[1]) {
               if(this.presets[this.activeSlot] == null) {
                  this.host.showMessage(ResourceUtil.getString("TXT_SLOT_EMPTY"));
               } else {
                  MessageDialog dialog = new MessageDialog(ui, this.host, ResourceUtil.getString("TXT_CONFIRMATION"), ResourceUtil.getString("TXT_REPLACE_SETTINGS_QUESTION"), 1, true);
                  this.loadConfirmButton = new MenuButton(ResourceUtil.getString("TXT_LOAD_LABEL"), ui, this.host, this);
                  dialog.addButton(this.loadConfirmButton);
                  ui.setDialog(dialog);
               }
            } else if(source == this.saveConfirmButton) {
               // Writes values into savedSettings first, then stores a copy tagged with the slot
               // as its stage and with the stat entries cleared, so the preset carries only drive
               // settings; a later load refills the stats from the current levels.
               this.storeValues();
               this.presets[this.activeSlot] = savedSettings.copy();
               this.presets[this.activeSlot].stage = this.activeSlot;
               this.presets[this.activeSlot].statEntries.removeAllElements();
               boolean isNew = true;

               // Replaces any host preset with the same car id and stage, otherwise appends one,
               // so a save adds no duplicate entry for a car and slot.
               for(k = 0; k < this.host.getPresets().size(); ++k) {
                  CarTuning tuning;
                  if((tuning = (CarTuning)this.host.getPresets().elementAt(k)).carId == savedSettings.carId && tuning.stage == this.activeSlot) {
                     this.host.getPresets().setElementAt(this.presets[this.activeSlot], k);
                     isNew = false;
                  }
               }

               if(isNew) {
                  this.host.getPresets().addElement(this.presets[this.activeSlot]);
               }

               this.host.showMessage(ResourceUtil.getString("TXT_PRESETS_SAVED"));
               ui.closeDialog();
            } else if(source == this.loadConfirmButton) {
               // The preset replaces the working copy; its stats are refilled from the model when
               // empty, and paint, tier, name and selected flag come back from the selected car,
               // so only tuning values change.
               savedSettings = this.presets[this.activeSlot].toCar();
               if(savedSettings.statEntries.isEmpty()) {
                  for(k = 0; k < this.car.getCurrentLevels().length; ++k) {
                     savedSettings.statEntries.addElement(new Point(k, this.car.getCurrentLevels()[k]));
                  }
               }

               Car current = this.host.getSelectedCar();
               savedSettings.bodyRed = current.bodyRed;
               savedSettings.bodyGreen = current.bodyGreen;
               savedSettings.bodyBlue = current.bodyBlue;
               savedSettings.diskRed = current.diskRed;
               savedSettings.diskGreen = current.diskGreen;
               savedSettings.diskBlue = current.diskBlue;
               savedSettings.tier = current.tier;
               savedSettings.name = current.name;
               savedSettings.selected = current.selected;
               // Ratios fill values from index 2 on; rows past the preset's ratio count keep their
               // previous values.
               this.values[0] = (float)savedSettings.nitroDuration / 1000.0F;
               this.values[1] = savedSettings.finalDrive;

               for(k = 2; k < savedSettings.gearRatios.length + 2; ++k) {
                  this.values[k] = savedSettings.gearRatios[k - 2];
               }

               // Every row label is redrawn, because updateView refreshes only the selected one.
               for(k = 0; k < this.values.length; ++k) {
                  this.refreshRowLabel(k);
               }

               this.host.showMessage(StringFormatter.getInstance().start(ResourceUtil.getString("TXT_PRESETS_LOADED")).addString(ResourceUtil.getString("TXT_TUNING_SLOT_NAME_" + (this.activeSlot + 1))).toString());
               ui.closeDialog();
               // Returns to the settings view now that the new values are shown.
               this.resetState();
            } else if(source == this.okButton) {
               ui.closeDialog();
            } else if(source == this.discardButton) {
               // Dropping the working copy means the next onShow starts from the car's own
               // settings.
               savedSettings = null;
               this.host.select(new GarageView(), false);
               ui.closeDialog();
            } else if(source != this.buyButton && source != this.applyButton) {
               // Any other source is a slot button: the previous active slot goes back to grey
               // when empty or its normal colour, and the new one is marked.
               for(k = 0; k < this.slotButtons.length; ++k) {
                  if(this.slotButtons[k] == source) {
                     this.slotButtons[this.activeSlot].setColor(this.presets[this.activeSlot] == null?-7829368:-16777216);
                     this.activeSlot = k;
                     this.slotButtons[this.activeSlot].setColor(-16776961);
                  }
               }
            } else {
               // Buy and apply both commit the values into savedSettings and pass it to the host;
               // buy also charges price times engineWearRate over 10, e.g. 20000 times 0.5 over 10
               // gives 1000.
               this.storeValues();
               this.host.updateCar(savedSettings);
               if(source == this.buyButton) {
                  int cost = (int)((float)this.car.getPrice() * UpgradeData.engineWearRate / 10.0F);
                  this.host.chargeTuning(0, cost);
               }

               savedSettings = null;
               this.host.select(new GarageView(), false);
               ui.closeDialog();
            }
         } else {
            // Stores values and builds a race with no prize or respect bonus, marked as coming
            // from tuning; savedSettings stays set, so a later onShow for the same car id reuses
            // the edits.
            this.storeValues();
            RaceSession session;
            (session = new RaceSession()).prizeMoney = 0;
            session.respectBonus = 0;
            session.setRaceDistance(source == this.mainButtons[2]?RaceDistance.QUARTER_MILE:RaceDistance.HALF_MILE);
            session.fromTuning = true;
            session.tuning = savedSettings;
            session.tuningOverride = new CarTuning(this.car.getCarId(), savedSettings.toStatArray());
            this.host.select(session, false);
         }
      }
   }

   // repeats the held arrow action: rows every 250 ms, value steps every 100 ms
   public final void onTick(UiBuilder ui, long time) {
      // Does nothing while no arrow is held.
      if(this.pendingAction != 0) {
         int action = this.pendingAction - 1;
         long nextRepeat = this.holdTimes[action];
         // Row moves repeat every 250 ms; moving up past the first line of the window shifts every
         // row down one step and recomputes each row's visibility against the window.
         if((action == 0 || action == 1) && nextRepeat < System.currentTimeMillis()) {
            this.holdTimes[action] = System.currentTimeMillis() + 250L;
            if(action == 0 && this.selectedIndex >= 0) {
               --this.selectedIndex;
               if(this.selectedIndex < 0) {
                  this.selectedIndex = 0;
               }

               if(this.settingRows[this.selectedIndex].getY() < this.rowsTop + 9) {
                  for(int k = 0; k < this.settingRows.length; ++k) {
                     AnimatedText row;
                     (row = this.settingRows[k]).setY(row.getY() + 9);
                     row.setVisible(row.getY() > this.rowsTop && row.getY() < this.panel.getY() + this.rowsSpan);
                  }
               }
            } else {
               // Action 1: clamps at the last row and scrolls every row up one step once the
               // selected row passes the bottom of the window.
               ++this.selectedIndex;
               if(this.selectedIndex > this.settingRows.length - 1) {
                  this.selectedIndex = this.settingRows.length - 1;
               }

               if(this.settingRows[this.selectedIndex].getY() > this.panel.getY() + this.rowsSpan) {
                  for(int k = 0; k < this.settingRows.length; ++k) {
                     AnimatedText row;
                     (row = this.settingRows[k]).setY(row.getY() - 9);
                     row.setVisible(row.getY() > this.rowsTop && row.getY() < this.panel.getY() + this.rowsSpan);
                  }
               }
            }
         }

         // Values step by 0.01 every 100 ms, so holding increase for one second raises a value by
         // about 0.1; clampValues then enforces range and ratio order.
         if((action == 2 || action == 3) && nextRepeat < System.currentTimeMillis()) {
            this.holdTimes[action] = System.currentTimeMillis() + 100L;
            this.values[this.selectedIndex] += action == 2?-0.01F:0.01F;
            this.clampValues(this.selectedIndex);
         }

         // Redraws on every tick while an action is held, including ticks between repeats.
         this.updateView();
      }

   }

   /**
    * Gives the highlight area and all four arrows the same colour, active or idle.
    */
   private void setHighlighted(boolean highlighted) {
      this.highlightArea.setColor(highlighted?-252119:-14580804);

      for(int k = 0; k < this.arrows.length; ++k) {
         this.arrows[k].setColor(highlighted?-252119:-14580804);
      }

   }

   /**
    * Buttons go first: the first one in allButtons that reports a hit wins, and the ones after it
    * lose their pressed look while those before it keep theirs.
    */
   public final void onPress(UiBuilder ui, float x, float y) {
      boolean handled = false;

      for(int k = 0; k < this.allButtons.length; ++k) {
         if(!handled) {
            handled = this.allButtons[k].handlePress(x, y);
         } else {
            this.allButtons[k].hidePressed();
         }
      }

      if(!handled) {
         // In the presets view only buttons respond to touch.
         if(this.mode == 1 || this.mode == 2) {
            return;
         }

         // An arrow hit within 10 pixels starts a repeat that onTick runs until onRelease clears
         // it.
         for(int k = 0; k < this.arrows.length; ++k) {
            if(this.arrows[k].collides(x, y, 10.0F)) {
               this.pendingAction = k + 1;
               this.setHighlighted(true);
               return;
            }
         }

         // Sets the selected value from the touch point by inverting the slider mapping, e.g. 40
         // pixels into a span of 100 gives 2.0, then clamps it.
         if(this.graph.collides(x, y, 15.0F)) {
            this.setHighlighted(true);
            float value = 5.0F * (x - (float)this.graph.getX()) / (float)(this.graph.getHeight() - this.slider.getHeight() - 2);
            this.values[this.selectedIndex] = value;
            this.clampValues(this.selectedIndex);
            this.updateView();
            return;
         }

         this.setHighlighted(false);
         // A touch inside the row window selects the row whose text spans y, from getY minus its
         // text height up to getY.
         if(y > (float)this.rowsTop && y < (float)(this.rowsTop + this.rowsSpan)) {
            for(int k = 0; k < this.settingRows.length; ++k) {
               if(y >= (float)this.settingRows[k].getY() - this.settingRows[k].getTextHeight() && y <= (float)this.settingRows[k].getY()) {
                  this.selectedIndex = k;
                  this.updateView();
                  return;
               }
            }
         }
      }

   }

   /**
    * A release taken by a button returns at once; otherwise any held arrow repeat stops and the
    * highlight is cleared.
    */
   public final void onRelease(UiBuilder ui, float x, float y) {
      for(int k = 0; k < this.allButtons.length; ++k) {
         if(this.allButtons[k].handleRelease(ui, x, y)) {
            return;
         }
      }

      this.pendingAction = 0;
      this.setHighlighted(false);
   }

   public final float getSelectedValue() {
      return this.values[this.selectedIndex];
   }

   /**
    * Uses the same ranges as clampValues, but out-of-range input is rejected instead of clamped,
    * and the result tells the caller; clampValues may still shift neighbouring gear ratios.
    */
   public final boolean setSelectedValue(float value) {
      boolean accepted = false;
      if(this.selectedIndex == 0 && value >= 2.0F && value <= 5.0F) {
         accepted = true;
      } else if(this.selectedIndex == 1 && value >= 1.0F && value <= 5.0F) {
         accepted = true;
      } else if(this.selectedIndex > 1 && value >= 0.4F && value <= 5.0F) {
         accepted = true;
      }

      if(accepted) {
         this.values[this.selectedIndex] = value;
         this.clampValues(this.selectedIndex);
         this.updateView();
      }

      return accepted;
   }

   /**
    * Redraws one row's value text with the same formats updateView uses.
    */
   private void refreshRowLabel(int index) {
      AnimatedText valueText = (AnimatedText)this.settingRows[index].getChildren().elementAt(0);
      if(index == 0) {
         StringFormatter.getInstance().start("%.2f s @ %.0f%").addFloat(this.values[index]).addFloat(300.0F / this.values[index]);
      } else {
         StringFormatter.getInstance().start("%.3f").addFloat(this.values[index]);
      }

      valueText.setText(StringFormatter.getInstance().toString());
   }

   // keeps every value in range and each ratio from index 2 on no higher than the one before it
   private void clampValues(int changedIndex) {
      // Once an earlier ratio is raised, adjusted reruns the whole clamp for each remaining k;
      // e.g. ratios 3.0, 2.0, 1.5 with values[4] raised to 2.5 lift values[3] to 2.5, and the
      // rerun finds values[2] already higher.
      boolean adjusted = false;
      this.values[0] = Math.min(Math.max(this.values[0], 2.0F), 5.0F);
      this.values[1] = Math.min(Math.max(this.values[1], 1.0F), 5.0F);

      for(int k = 2; k < this.values.length; ++k) {
         this.values[k] = Math.min(Math.max(this.values[k], 0.4F), 5.0F);
         if(k >= 3 && this.values[k - 1] < this.values[k]) {
            this.values[k - 1] = this.values[k];
            this.refreshRowLabel(k - 1);
            adjusted = true;
         }

         // Later ratios are lowered only from the changed index on: with changedIndex 3 and
         // values[3] dropped to 1.0, a values[4] of 1.5 is cut to 1.0. Ratio slots beyond the
         // car's gears are clamped as well.
         if(k < this.values.length - 1 && k >= changedIndex && this.values[k + 1] > this.values[k]) {
            this.values[k + 1] = this.values[k];
            this.refreshRowLabel(k + 1);
         }

         if(adjusted) {
            this.clampValues(changedIndex);
         }
      }

   }

   /**
    * Nitro seconds are rounded half up to milliseconds, e.g. 2.4567 gives floor(2457.2) = 2457;
    * the ratio array is sized from the model, so unused value slots are dropped.
    */
   private void storeValues() {
      savedSettings.nitroDuration = (int)Math.floor((double)(this.values[0] * 1000.0F + 0.5F));
      savedSettings.finalDrive = this.values[1];
      savedSettings.gearRatios = new float[this.car.getGearRatios().length];

      for(int k = 2; k < this.car.getGearRatios().length + 2; ++k) {
         savedSettings.gearRatios[k - 2] = this.values[k];
      }

   }

   /**
    * In the presets view, back returns to the settings view. Otherwise a car not marked selected
    * gets a buy offer when money is not negative and RP cover the cost, or an add-funds offer; a
    * selected car gets apply or dismiss. True is always returned.
    */
   public final boolean onBack(UiBuilder ui) {
      if(this.mode != 1 && this.mode != 2) {
         Car current;
         if((current = this.host.getSelectedCar()) != null) {
            if(!current.selected) {
               int cost = (int)((float)this.car.getPrice() * UpgradeData.engineWearRate / 10.0F);
               // Cleared so the buy button is added only when affordable, and so visit cannot
               // match a button from an earlier dialog.
               this.buyButton = null;
               MessageDialog dialog;
               if(this.host.getMoney() >= 0 && this.host.getRp() >= cost) {
                  dialog = new MessageDialog(ui, this.host, ResourceUtil.getString("TXT_CONFIRMATION"), StringFormatter.getInstance().start(ResourceUtil.getString("TXT_TUNING_PACKAGE_COST")).addInt(cost).toString(), 1, true);
                  this.buyButton = new MenuButton(ResourceUtil.getString("TXT_BUY"), ui, this.host, this);
               } else {
                  dialog = new MessageDialog(ui, this.host, ResourceUtil.getString("TXT_NOT_MONEY"), StringFormatter.getInstance().start(ResourceUtil.getString("TXT_NOT_RP")).addString(
                        ResourceUtil.getString("TXT_TUNING_PACKAGE")).toString(), 1, true);
                  this.addFundsButton = new MenuButton(ResourceUtil.getString("TXT_ADD_RP"), ui, this.host, this);
                  dialog.addButton(this.addFundsButton);
               }

               this.discardButton = new MenuButton(ResourceUtil.getString("TXT_DISCARD"), ui, this.host, this);
               dialog.addButton(this.discardButton);
               if(this.buyButton != null) {
                  dialog.addButton(this.buyButton);
               }

               ui.setDialog(dialog);
            } else {
               MessageDialog dialog = new MessageDialog(ui, this.host, ResourceUtil.getString("TXT_APPLY_SETTINGS"), ResourceUtil.getString("TXT_APPLY_SETTINGS_MSG"), 1, true);
               this.applyButton = new MenuButton(ResourceUtil.getString("TXT_APPLY"), ui, this.host, this);
               this.discardButton = new MenuButton(ResourceUtil.getString("TXT_DISMISS"), ui, this.host, this);
               dialog.addButton(this.discardButton);
               dialog.addButton(this.applyButton);
               ui.setDialog(dialog);
            }
         }

         return true;
      } else {
         this.resetState();
         return true;
      }
   }

   /**
    * Puts the screen back in mode 0; row visibility uses the window bounds, so rows scrolled out
    * of the window stay hidden.
    */
   private void resetState() {
      this.mode = 0;
      // Null during the first call, which onShow makes before this area is created.
      if(this.highlightArea != null) {
         this.highlightArea.setVisible(true);
      }

      if(this.cursor != null) {
         this.cursor.setVisible(true);
      }

      int k;
      for(k = 0; k < this.arrows.length; ++k) {
         this.arrows[k].setVisible(true);
      }

      this.infoButton.show();

      for(k = 0; k < this.mainButtons.length; ++k) {
         this.mainButtons[k].show();
      }

      for(k = 0; k < this.saveLoadButtons.length; ++k) {
         this.saveLoadButtons[k].hide();
      }

      for(k = 0; k < this.settingRows.length; ++k) {
         if(this.settingRows[k].getY() - 9 > this.panel.getY() && this.settingRows[k].getY() < this.panel.getY() + this.rowsSpan) {
            this.settingRows[k].setVisible(true);
         }
      }

      for(k = 0; k < this.slotButtons.length; ++k) {
         this.slotButtons[k].hide();
      }

      this.title.setText(this.car.getName());
      if(this.highlightArea != null) {
         this.updateView();
      }

   }

   /**
    * Any key down stops a repeat that onKeyUp started, so key-driven row moves and value steps run
    * from one key release until the next key down.
    */
   public final void onKeyDown(UiBuilder ui, int key) {
      this.pendingAction = 0;
   }

   /**
    * index starts from the current mode's focus; in modes 3 and 4 buttons stays null, but index
    * never changes there, so the final block never uses it.
    */
   public final void onKeyUp(UiBuilder ui, int key) {
      int previous = 0;
      MenuButton[] buttons = null;
      int index = 0;
      switch(this.mode) {
      case 1:
         index = this.saveLoadIndex;
         buttons = this.saveLoadButtons;
         break;
      case 2:
         index = this.slotIndex;
         buttons = this.slotButtons;
      // Mode 2 falls into the empty case for modes 3 and 4, which changes nothing.
      case 3:
      case 4:
         break;
      default:
         index = this.mainIndex;
         buttons = this.mainButtons;
      }

      previous = index;
      // Keys 1 and 6 move focus between areas, keys 2 and 5 step within an area, and keys 8 and -6
      // activate.
      if(key != 1 && key != 6) {
         if(key == 2) {
            if(this.mode == 3) {
               if(this.toggled && this.arrows[2].isVisible()) {
                  this.pendingAction = 3;
               }
            } else if(this.mode != 4) {
               // Main and save/load buttons wrap at both ends; in the slot grid, stepping back
               // from the left column wraps within the row, e.g. 0 goes to 2 and 3 to 5.
               index = index - 1;
               if(this.mode != 2) {
                  if(index < 0) {
                     index = buttons.length - 1;
                  }
               } else if(previous == 0 || previous == 3) {
                  index += 3;
               }
            }
         } else if(key == 5) {
            if(this.mode == 3) {
               if(this.toggled && this.arrows[3].isVisible()) {
                  this.pendingAction = 4;
               }
            } else if(this.mode != 4) {
               ++index;
               if(this.mode != 2) {
                  if(index > buttons.length - 1) {
                     index = 0;
                  }
               } else if(previous == 2 || previous == buttons.length - 1) {
                  index -= 3;
               }
            }
         } else if(key == 8 || key == -6) {
            // Toggles edit state; the area stays highlighted after setHighlighted, which shows
            // that the rows keep focus.
            if(this.mode == 3) {
               this.toggled = !this.toggled;
               this.setHighlighted(this.toggled);
               this.highlightArea.setColor(-252119);
            } else if(this.mode == 4) {
               this.infoButton.activate(ui);
               this.infoButton.showPressed();
            } else {
               buttons[index].activate(ui);
               buttons[index].showPressed();
            }
         }
      } else if(this.mode == 1) {
         // From the save/load buttons, keys 1 and 6 enter the slot grid on the active slot.
         this.mode = 2;
         this.saveLoadButtons[this.saveLoadIndex].hidePressed();
         this.slotIndex = this.activeSlot;
         this.slotButtons[this.slotIndex].showPressed();
      } else if(this.mode == 2) {
         // Leaves the grid for the save/load row on key 1 from the top row or key 6 from the
         // bottom row; otherwise it jumps one row by adding or removing 3.
         if(index < 3 && key == 1 || index > 2 && key == 6) {
            this.mode = 1;
            this.slotButtons[this.slotIndex].hidePressed();
            this.saveLoadButtons[this.saveLoadIndex].showPressed();
         } else {
            index += key == 1?-3:3;
         }
      } else if(this.mode == 0) {
         // From the main buttons, key 1 goes to the rows; key 6 goes to the info button when
         // visible, otherwise to the rows.
         this.mainButtons[this.mainIndex].hidePressed();
         if(key == 1) {
            this.mode = 3;
            this.highlightArea.setColor(-252119);
         } else if(this.infoButton.isVisible()) {
            this.mode = 4;
            this.infoButton.showPressed();
         } else {
            this.mode = 3;
            this.highlightArea.setColor(-252119);
         }
      } else if(this.mode == 3) {
         // In edit state keys 1 and 6 queue row moves; otherwise key 1 goes to the info button or
         // the main buttons and key 6 goes back to the main buttons.
         if(key == 1) {
            if(this.toggled) {
               this.pendingAction = 1;
            } else {
               this.highlightArea.setColor(-14580804);
               if(this.infoButton.isVisible()) {
                  this.mode = 4;
                  this.infoButton.showPressed();
               } else {
                  this.mode = 0;
                  this.mainButtons[this.mainIndex].showPressed();
               }
            }
         } else if(this.toggled) {
            this.pendingAction = 2;
         } else {
            this.highlightArea.setColor(-14580804);
            this.mode = 0;
            this.mainButtons[this.mainIndex].showPressed();
         }
      } else if(this.mode == 4) {
         // From the info button, key 1 returns to the main buttons and key 6 to the rows.
         this.infoButton.hidePressed();
         if(key == 1) {
            this.mainButtons[this.mainIndex].showPressed();
            this.mode = 0;
         } else {
            this.mode = 3;
            this.highlightArea.setColor(-252119);
         }
      }

      // Moves the pressed look to the new button and stores the index as the current mode's focus.
      if(previous != index) {
         buttons[previous].hidePressed();
         buttons[index].showPressed();
         switch(this.mode) {
         case 0:
            this.mainIndex = index;
            break;
         case 1:
            this.saveLoadIndex = index;
            break;
         case 2:
            this.slotIndex = index;
         }
      }

   }
}
