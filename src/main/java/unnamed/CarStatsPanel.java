/*
 * Builds and refreshes a panel that shows one car's level, price, rank points and three stat rows
 * (power, weight, grip). Each row has a value text, a bar, a base marker and a bonus marker, and
 * drive and gearbox lines follow the rows. The constructor lays out the whole item tree once.
 * setCar fills it for a car, and each set*Bonus method redraws one row, but only when the bonus
 * differs from the last one drawn. The lastPowerBonus, lastWeightBonus and lastGripBonus fields
 * hold those last values, and start and setCar reset them to force a redraw. update places the
 * root item at the sprite's getX() and posY after the superclass update.
 */
package unnamed;

public final class CarStatsPanel extends MovingSprite {

   private AnimatedItem mainPanel;
   private AnimatedItem headerBar;
   private AnimatedItem headerFill;
   private AnimatedItem powerBar;
   private AnimatedItem powerMarker;
   private AnimatedItem powerBonusMarker;
   private AnimatedItem weightBar;
   private AnimatedItem weightMarker;
   private AnimatedItem weightBonusMarker;
   private AnimatedItem gripBar;
   private AnimatedItem gripMarker;
   private AnimatedItem gripBonusMarker;
   private CarModel car;
   private AnimatedText powerValue;
   private AnimatedText weightValue;
   private AnimatedText gripValue;
   private AnimatedText powerLabel;
   private AnimatedText weightLabel;
   private AnimatedText gripLabel;
   private AnimatedText driveLabel;
   private AnimatedText gearboxLabel;
   private AnimatedText levelLabel;
   private AnimatedText priceLabel;
   private AnimatedText rpLabel;
   /**
    * True for the shop variant. setCar then shows the full cost and no rank points, and
    * setBonusPrice may show a price bonus.
    */
   private boolean isShop;
   /**
    * Header fill colour for each tier, indexed by getTierFromPower(), so setCar needs a tier from
    * 0 to 9.
    */
   private int[] levelColors;
   private int lastPowerBonus;
   private int lastGripBonus;
   private int lastWeightBonus;


   /**
    * Builds the normal panel, then marks it as a shop panel.
    */
   public CarStatsPanel(UiBuilder ui, GameView view, boolean shopMode) {
      this(ui, view);
      this.isShop = true;
   }


   public CarStatsPanel(UiBuilder ui, GameView view) {
      super(view, 0, 0, 0, 0);
      this.levelColors = new int[]{-13488045, -15250066, -13599874, -14588869, -8422877, -9553129, -8441060, -8382953, -9079435, -14540254};
      // -1 never equals a real bonus, so the first setPowerBonus/setWeightBonus/setGripBonus
      // call always redraws.
      this.lastPowerBonus = -1;
      this.lastGripBonus = -1;
      this.lastWeightBonus = -1;
      byte rowHeight = 9;
      // With rowHeight 9 this is 14*3 + (10 << 1) + 11 + 3 = 42 + 20 + 11 + 3 = 76, because
      // addition binds before the shift.
      int panelHeight = (rowHeight + 5) * 3 + (rowHeight + 1 << 1) + (rowHeight + 2) + 3;
      // The panel starts at getWidth() + 20 with its target at getWidth() - 67, where 67 is the
      // size passed for the panel. It is centred vertically and then moved down 5, so a UI height
      // of 240 gives (240 - 76) >> 1 = 82, then 87.
      int startX = ui.getWidth() + 20;
      int endX = ui.getWidth() - 67;
      int startY = ui.getHeight() - panelHeight >> 1;
      startY += 5;
      this.posX = startX;
      this.minX = startX;
      this.targetX = endX;
      this.posY = startY;
      this.minY = startY;
      this.targetY = startY;
      this.mainPanel = ui.createAnimatedSprite(startX, startY, 67, panelHeight, -1442840576, true, 10);
      AnimatedItem border = ui.createAnimatedSprite(1, 1, 64, panelHeight - 3, -3355444, false, 13);
      this.headerBar = ui.createAnimatedSprite(14, 1, 51, rowHeight + 1, -7829368, true, 11);
      AnimatedItem headerBorder = ui.createAnimatedSprite(14, 1, 51, rowHeight + 1, -3355444, false, 13);
      this.headerFill = ui.createAnimatedSprite(0, 0, 1, rowHeight + 1, -16776961, true, 12);
      this.mainPanel.addChild(border);
      this.mainPanel.addChild(this.headerBar);
      this.mainPanel.addChild(headerBorder);
      this.headerBar.addChild(this.headerFill);
      this.levelLabel = new AnimatedText("", 3.0F, this.headerBar.getWidth());
      ui.addLabel(this.levelLabel);
      this.headerBar.addChild(this.levelLabel);
      this.priceLabel = new AnimatedText("", this.headerBar.getHeight() - 3, this.headerBar.getWidth());
      this.priceLabel.setFlags(8);
      ui.addLabel(this.priceLabel);
      this.headerBar.addChild(this.priceLabel);
      this.rpLabel = new AnimatedText("", this.headerBar.getHeight() - 3, 0.0F);
      this.rpLabel.setFlags(8);
      ui.addLabel(this.rpLabel);
      this.headerBar.addChild(this.rpLabel);
      // Row layout: y starts at 9 + 3 + 9 = 21 for the power label, and each bar sits one below
      // its label. Each later label sits 13 below the previous bar, which puts labels at 21, 35
      // and 49 and the drive line at 63.
      int y = rowHeight + 3 + rowHeight;
      this.powerLabel = new AnimatedText(ResourceUtil.getString("TXT_POWER"), 3.0F, y);
      ui.addLabel(this.powerLabel);
      this.mainPanel.addChild(this.powerLabel);
      this.powerValue = new AnimatedText("", this.mainPanel.getHeight() - 3, y);
      this.powerValue.setFlags(8);
      ui.addLabel(this.powerValue);
      this.mainPanel.addChild(this.powerValue);
      ++y;
      this.powerBar = ui.createAnimatedSprite(3, y, this.mainPanel.getHeight() - 6, 3, -9408400, true, 11);
      this.mainPanel.addChild(this.powerBar);
      this.powerMarker = ui.createAnimatedSprite(0, 0, 1, 3, -16016427, true, 13);
      this.powerBar.addChild(this.powerMarker);
      this.powerBonusMarker = ui.createAnimatedSprite(0, 0, 1, 3, -16001713, true, 12);
      // Bonus markers stay hidden until a positive bonus is drawn.
      this.powerBonusMarker.setVisible(false);
      this.powerBar.addChild(this.powerBonusMarker);
      y += rowHeight + 4;
      this.weightLabel = new AnimatedText(ResourceUtil.getString("TXT_WEIGHT"), 3.0F, y);
      ui.addLabel(this.weightLabel);
      this.mainPanel.addChild(this.weightLabel);
      this.weightValue = new AnimatedText("", this.mainPanel.getHeight() - 3, y);
      this.weightValue.setFlags(8);
      ui.addLabel(this.weightValue);
      this.mainPanel.addChild(this.weightValue);
      ++y;
      this.weightBar = ui.createAnimatedSprite(3, y, this.mainPanel.getHeight() - 6, 3, -9408400, true, 11);
      this.mainPanel.addChild(this.weightBar);
      this.weightMarker = ui.createAnimatedSprite(0, 0, 1, 3, -16016427, true, 13);
      this.weightBar.addChild(this.weightMarker);
      this.weightBonusMarker = ui.createAnimatedSprite(0, 0, 1, 3, -16001713, true, 12);
      this.weightBonusMarker.setVisible(false);
      this.weightBar.addChild(this.weightBonusMarker);
      y += rowHeight + 4;
      this.gripLabel = new AnimatedText(ResourceUtil.getString("TXT_GRIP"), 3.0F, y);
      ui.addLabel(this.gripLabel);
      this.mainPanel.addChild(this.gripLabel);
      this.gripValue = new AnimatedText("", this.mainPanel.getHeight() - 3, y);
      this.gripValue.setFlags(8);
      ui.addLabel(this.gripValue);
      this.mainPanel.addChild(this.gripValue);
      ++y;
      this.gripBar = ui.createAnimatedSprite(3, y, this.mainPanel.getHeight() - 6, 3, -9408400, true, 11);
      this.mainPanel.addChild(this.gripBar);
      this.gripMarker = ui.createAnimatedSprite(0, 0, 1, 3, -16016427, true, 13);
      this.gripBar.addChild(this.gripMarker);
      this.gripBonusMarker = ui.createAnimatedSprite(0, 0, 1, 3, -16001713, true, 12);
      this.gripBonusMarker.setVisible(false);
      this.gripBar.addChild(this.gripBonusMarker);
      y += rowHeight + 4;
      this.driveLabel = new AnimatedText("", 3.0F, y);
      // The drive and gearbox lines are clipped to a box that starts rowHeight above their y and
      // is rowHeight tall, so long text is cut to one row.
      this.driveLabel.setClip(3, y - rowHeight, this.mainPanel.getHeight() - 6, rowHeight);
      ui.addLabel(this.driveLabel);
      this.mainPanel.addChild(this.driveLabel);
      // The gearbox line sits 10 below the drive line, at 73.
      y += rowHeight + 1;
      this.gearboxLabel = new AnimatedText("", 3.0F, y);
      this.gearboxLabel.setClip(3, y - rowHeight, this.mainPanel.getHeight() - 6, rowHeight);
      ui.addLabel(this.gearboxLabel);
      this.mainPanel.addChild(this.gearboxLabel);
   }


   public final void update(UiBuilder ui, long time) {
      super.update(ui, time);
      this.mainPanel.setPosition(this.getX(), this.posY);
   }


   /**
    * The panel never consumes a pointer press, and pointerReleased below likewise always returns
    * false.
    */
   public final boolean pointerPressed(UiBuilder ui, float x, float y) {
      return false;
   }


   public final boolean pointerReleased(UiBuilder ui, float x, float y) {
      return false;
   }


   /**
    * Clearing the cached bonuses makes the first set*Bonus call after a restart redraw even when
    * the bonus is unchanged.
    */
   public final void start() {
      super.start();
      this.lastWeightBonus = this.lastGripBonus = this.lastPowerBonus = -1;
   }


   public final void stop() {
      super.stop();
   }


   public final void setCar(CarModel car) {
      this.car = car;
      // Tiers are shown counting from 1, so tier 0 reads as the TXT_LVL text followed by 1.
      this.levelLabel.setText(ResourceUtil.getString("TXT_LVL") + (this.car.getTierFromPower() + 1));
      // Outside the shop the rank score is subtracted from the total cost: a cost of 12000 and a
      // score of 2000 give $10000. In the shop the full cost is shown.
      this.priceLabel.setText("$" + (this.car.getTotalCost() - (!this.isShop?this.car.getRankScore():0)));
      // The price is clipped from 3 past the end of the level text up to the price label's x,
      // which keeps it out of the level text's space.
      int bound = this.levelLabel.getX() + this.levelLabel.getTextWidth() + 3;
      this.priceLabel.setClip(bound, this.priceLabel.getY() - this.priceLabel.getTextHeight(), this.priceLabel.getX() - bound, this.priceLabel.getTextHeight());
      // Rank points appear only outside the shop and when getRankIndex() is above 0; otherwise the
      // label is emptied.
      this.rpLabel.setText(!this.isShop && this.car.getRankIndex() > 0?ResourceUtil.getString("TXT_RP") + " " + this.car.getRankIndex():"");
      this.rpLabel.setAlign(-7676417);
      // Each cache is set to -1 before its set*(0) call, so the rows redraw for the new car even
      // when the previous bonus was already 0.
      this.lastPowerBonus = -1;
      this.setPowerBonus(0);
      this.lastWeightBonus = -1;
      this.setWeightBonus(0);
      this.lastGripBonus = -1;
      this.setGripBonus(0);
      this.headerFill.setColor(this.levelColors[this.car.getTierFromPower()]);
      bound = CarModel.getLevelLimit(this.car.getTierFromPower());
      int lowerLimit = CarModel.getLevelLimit(this.car.getTierFromPower() - 1);
      // Progress through the current tier. With a limit of 10000 for the tier below and 20000 for
      // this tier, a cost of 15000 gives 0.5, and the fill takes half of headerBar's getHeight()
      // value.
      float progress = (float)(this.car.getTotalCost() - lowerLimit) / (float)(bound - lowerLimit);
      this.headerFill.setRectSize((int)((float)this.headerBar.getHeight() * progress), this.headerFill.getWidth());
      AnimatedText driveText = this.driveLabel;
      String driveName;
      // Code 0 means all-wheel drive, 1 front-wheel drive, and any other value rear-wheel drive.
      switch(this.car.getTransmissionType()) {
      case 0:
         driveName = ResourceUtil.getString("TXT_ALL_WHEEL_DRIVE");
         break;
      case 1:
         driveName = ResourceUtil.getString("TXT_FRONT_WHEEL_DRIVE");
         break;
      default:
         driveName = ResourceUtil.getString("TXT_REAR_WHEEL_DRIVE");
      }

      driveText.setText(driveName);
      // The gear count is the length of getGearRatios(), so 5 ratios give 5-speed gearbox.
      this.gearboxLabel.setText(this.car.getGearRatios().length + "-speed gearbox");
   }


   /**
    * Does nothing until setCar has run, or when bonus equals the last value drawn.
    */
   public final void setPowerBonus(int bonus) {
      if(this.car != null) {
         if(this.lastPowerBonus != bonus) {
            this.lastPowerBonus = bonus;
            // The base marker scales peak force within 50000..800000. With a bar getHeight() of 60
            // and a force of 425000, (425000 - 50000) / 750000 * 60 = 30.
            float clamped = Math.max(Math.min(this.car.getPeakForce(), 800000.0F), 50000.0F);
            int baseWidth = (int)((float)this.powerBar.getHeight() * (clamped - 50000.0F) / 750000.0F);
            this.powerMarker.setRectSize(Math.min(baseWidth, this.powerBar.getHeight()), this.powerMarker.getWidth());
            String text = UnitFormatter.formatPower(this.car.getPeakForce() / 1000.0F);
            float boosted;
            int pos;
            if(bonus > 0) {
               // The value keeps only the text before the first space (char 32) of the formatted
               // power. It then appends + and the bonus rounded to a whole number by floor(bonus +
               // 0.5).
               pos = text.indexOf(32);
               text = text.substring(0, pos) + " + " + UnitFormatter.formatPowerDirect((float)Math.floor((double)((float)bonus + 0.5F)));
               this.powerValue.setAlign(-16711936);
               // The bonus marker measures clamped force plus bonus from the same 50000 floor;
               // clamped is reused here to hold that floor.
               boosted = clamped + (float)bonus;
               clamped = 50000.0F;
               pos = (int)((float)this.powerBar.getHeight() * (boosted - clamped) / 750000.0F);
               // A bonus too small to change the size by a whole unit would match the base marker,
               // so the bonus marker is made one larger. A force of 425000 with a bonus of 1000
               // gives 30.08, truncated to 30, then 31.
               if(pos == baseWidth) {
                  pos = baseWidth + 1;
               }

               this.powerBonusMarker.setRectSize(Math.min(pos, this.powerBar.getHeight()), this.powerBonusMarker.getWidth());
               this.powerBonusMarker.setVisible(true);
            } else {
               this.powerValue.setAlign(-1);
               this.powerBonusMarker.setVisible(false);
            }

            this.powerValue.setText(text);
            // The value text is clipped from 3 past the end of the label text up to the value
            // label's x.
            pos = this.powerLabel.getX() + this.powerLabel.getTextWidth() + 3;
            this.powerValue.setClip(pos, this.powerValue.getY() - this.powerValue.getTextHeight(), this.powerValue.getX() - pos, this.powerValue.getTextHeight());
         }
      }
   }


   public final void setGripBonus(int bonus) {
      if(this.car != null) {
         if(this.lastGripBonus != bonus) {
            this.lastGripBonus = bonus;
            // Same scheme as power, with grip clamped to 1000..15000 over a span of 14000.
            float clamped = Math.max(Math.min(this.car.getGripForce(), 15000.0F), 1000.0F);
            int baseWidth = (int)((float)this.gripBar.getHeight() * (clamped - 1000.0F) / 14000.0F);
            this.gripMarker.setRectSize(Math.min(baseWidth, this.gripBar.getHeight()), this.gripMarker.getWidth());
            String text;
            int pos;
            if(bonus > 0) {
               // Math.floor returns a double, so the base value prints with a decimal part, such
               // as 4200.0 + 300. The no-bonus branch casts to int and prints 4200.
               text = Math.floor((double)this.car.getGripForce()) + " + " + bonus;
               this.gripValue.setText(text);
               this.gripValue.setAlign(-16711936);
               float boosted = clamped + (float)bonus;
               clamped = 1000.0F;
               pos = (int)((float)this.gripBar.getHeight() * (boosted - clamped) / 14000.0F);
               if(pos == baseWidth) {
                  pos = baseWidth + 1;
               }

               this.gripBonusMarker.setRectSize(Math.min(pos, this.gripBar.getHeight()), this.gripBonusMarker.getWidth());
               this.gripBonusMarker.setVisible(true);
            } else {
               text = "" + (int)this.car.getGripForce();
               this.gripValue.setText(text);
               this.gripValue.setAlign(-1);
               this.gripBonusMarker.setVisible(false);
            }

            pos = this.gripLabel.getX() + this.gripLabel.getTextWidth() + 3;
            this.gripValue.setClip(pos, this.gripValue.getY() - this.gripValue.getTextHeight(), this.gripValue.getX() - pos, this.gripValue.getTextHeight());
         }
      }
   }


   public final void setWeightBonus(int bonus) {
      if(this.car != null) {
         if(this.lastWeightBonus != bonus) {
            this.lastWeightBonus = bonus;
            // Weight is shown and scaled after subtracting 75, then clamped to 800..1950 over a
            // span of 1150. A weight of 1375 gives 1300, and with a bar getHeight() of 60 the base
            // size is 500 / 1150 * 60 = 26.
            float clamped = Math.max(Math.min(this.car.getWeight() - 75.0F, 1950.0F), 800.0F);
            int baseWidth = (int)((float)this.weightBar.getHeight() * (clamped - 800.0F) / 1150.0F);
            this.weightMarker.setRectSize(Math.min(baseWidth, this.weightBar.getHeight()), this.weightMarker.getWidth());
            String text = UnitFormatter.formatWeight(this.car.getWeight() - 75.0F);
            float boosted;
            int pos;
            if(bonus > 0) {
               pos = text.indexOf(32);
               // The bonus follows a minus sign and is rounded as in setPowerBonus.
               text = text.substring(0, pos) + " - " + UnitFormatter.formatWeightInt((int)Math.floor((double)((float)bonus + 0.5F)));
               this.weightValue.setAlign(-16711936);
               boosted = clamped + (float)bonus;
               clamped = 800.0F;
               pos = (int)((float)this.weightBar.getHeight() * (boosted - clamped) / 1150.0F);
               if(pos == baseWidth) {
                  pos = baseWidth + 1;
               }

               this.weightBonusMarker.setRectSize(Math.min(pos, this.weightBar.getHeight()), this.weightBonusMarker.getWidth());
               this.weightBonusMarker.setVisible(true);
            } else {
               this.weightValue.setAlign(-1);
               this.weightBonusMarker.setVisible(false);
            }

            this.weightValue.setText(text);
            pos = this.weightLabel.getX() + this.weightLabel.getTextWidth() + 3;
            this.weightValue.setClip(pos, this.weightValue.getY() - this.weightValue.getTextHeight(), this.weightValue.getX() - pos, this.weightValue.getTextHeight());
         }
      }
   }


   /**
    * Reuses rpLabel. In the shop a positive price shows as + $price. Any other call empties the
    * label and restores the setAlign value setCar uses, which also removes rank points shown
    * outside the shop.
    */
   public final void setBonusPrice(int price) {
      if(this.isShop && price > 0) {
         this.rpLabel.setText("+ $" + price);
         this.rpLabel.setAlign(-16711936);
      } else {
         this.rpLabel.setText("");
         this.rpLabel.setAlign(-7676417);
      }
   }
}
