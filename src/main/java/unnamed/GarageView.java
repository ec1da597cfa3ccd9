/*
 * Runs the garage screen, where the player browses owned cars, sells, repaints and upgrades them,
 * and starts a race. onShow builds the panels and five button groups, visit handles every button
 * and dialog action by comparing object identity, and onTick drives the animation and commits car
 * switches. Switching cars takes two steps: selectCar records the wanted id in selectedSlot and
 * loads pendingCar, then the next onTick calls setCurrentCar to swap sprites, images and panel
 * data. Three modes share the screen: main, paint and upgrade. They are told apart by
 * paintPanel.isOpen and by upgradePanel being non-null and shown, and onBack returns from either
 * sub-mode to main. Keyboard focus moves between button groups and within a group through
 * activeGroup and groupSelection.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

import java.util.Vector;

/**
 * Acts both as the screen listener, which receives show, tick, pointer, key and back events, and
 * as the visitor that every MenuButton created here is given as its callback target for visit.
 */
public class GarageView implements ScreenListener, Visitor
{
    /**
     * Game state and navigation: it holds the car list, money and RP and switches screens, and
     * every purchase, sale and colour change goes through it.
     */
    private GameView          profile;
    /**
     * Model of the car on display; it stays null until the first setCurrentCar, and onTick treats
     * null as a reason to commit.
     */
    private CarModel              car;
    /**
     * Model loaded by selectCar and waiting for the next onTick to install it; non-null means a
     * switch is pending.
     */
    private CarModel              pendingCar;
    /**
     * Id of the displayed car, assigned only in setCurrentCar.
     */
    private int               carId;
    /**
     * Id requested by selectCar; setCurrentCar resets it to -1 once committed, and the arrow
     * handlers read -1 as no pending switch.
     */
    private int               selectedSlot;
    private CarStatsPanel     statsPanel;
    private PaintPanel        paintPanel;
    private HueSlider         valueSlider;
    private UpgradePanel      upgradePanel;
    private MenuButton[]      menuButtons;
    private MenuButton[]      paintButtons;
    private MenuButton[]      upgradeButtons;
    /**
     * Keyboard focus groups: 0 is the top row, 1 the car arrows, 2 the bottom main row, 3 the
     * paint row and 4 the upgrade row; an activeGroup of -1 means the cash box bar has focus
     * instead.
     */
    private MenuButton[][]    buttonGroups;
    /**
     * Focused button index per group, kept while focus is elsewhere so that returning to a group
     * restores the same button.
     */
    private int[]             groupSelection;
    private int               activeGroup;
    /**
     * Animated panels updated every tick and offered pointer events in index order; slot 4 holds
     * the upgrade panel only while it is open.
     */
    private MovingSprite[]    panels;
    private MenuButton        nextArrow;
    private MenuButton        prevArrow;
    private AnimatedText      titleLabel;
    private CashboxMenu       carBar;
    private Class             nextScreenClass;
    private Vector            cars;
    /**
     * Preview model used for the upgrade stat differences; refreshStats fetches it lazily and
     * setCurrentCar drops it on every car switch.
     */
    private CarModel              loadedCar;
    /**
     * When true, onTick opens the welcome dialog once, after the stats panel has slid in.
     */
    public boolean            showWelcome;
    /**
     * Arrow positions from before the upgrade panel took over their layout; onBack puts them back.
     */
    private int               savedPrevX;
    private int               savedNextX;
    private int               savedY;
    /**
     * Amounts quoted in the apply-paint dialog, kept so that its Apply button charges exactly what
     * was shown.
     */
    private int               bodyPaintCost;
    private int               rimPaintCost;
    private MenuButton        sellOkButton;
    private MenuButton        applyPaintButton;
    private MenuButton        welcomeNextButton;
    private MenuButton        upgradeNextButton;
    private MenuButton        facebookButton;
    private MenuButton        addRpButton;
    private MessageDialog     welcomeDialog;
    private MessageDialog     upgradeDialog;
    /**
     * Body, front disk, rear disk, two wheel-image sprites and the brand logo, rebuilt by
     * setCurrentCar.
     */
    private AnimatedItem[]    carSprites;
    /**
     * Tinted body, tinted disk and wheel images; they are released and reloaded on each car switch
     * and handed to the paint panel as its preview.
     */
    private Sprite2[]         carImages;
    /**
     * Lazily cached GarageView class, passed to screens that should return here.
     */
    private static Class      ownClass;

    public GarageView()
    {
        // With nextScreenClass left null, Race falls back to ModeSelectionScreen and onBack
        // outside a sub-mode returns false.
        this.nextScreenClass = null;
        this.carSprites = new AnimatedItem[6];
        this.carImages = new Sprite2[3];
    }

    public final void onShow(final UiBuilder uiBuilder, final GameView gameView) {
        this.profile = gameView;
        // The arrows walk this list in order, so its order after ResourceUtil.sort is the browsing
        // order.
        this.cars = this.profile.getList();
        ResourceUtil.sort(this.cars);
        (this.carBar = new CashboxMenu(uiBuilder, gameView, this.getClass())).start();
        // The background starts just below the cash bar, at a y equal to the bar's height.
        uiBuilder.createSprite(uiBuilder.loadImage("graphics/menu/garage_bg.png"), 0, this.carBar.getBarHeight(), 2);
        (this.titleLabel = new AnimatedText("").setAlign(-1123669).setFlags(1)).setPosition(53, 64 + this.titleLabel.getTextHeight());
        uiBuilder.addLabel(this.titleLabel);
        (this.statsPanel = new CarStatsPanel(uiBuilder, this.profile, true)).start();
        (this.paintPanel = new PaintPanel(uiBuilder, this.profile, uiBuilder.getWidth() + 60 + 6, uiBuilder.getWidth() - 60 - 6, uiBuilder.getHeight() - 60 - 6 >> 1, uiBuilder.getHeight() - 60 - 6 >> 1)).show();
        this.valueSlider = new HueSlider(uiBuilder, this.profile, 0, 0, -100, this.carBar.getBarHeight() + 3);
        (this.panels = new MovingSprite[6])[0] = this.statsPanel;
        this.panels[1] = this.carBar;
        this.panels[2] = this.paintPanel;
        this.panels[3] = this.valueSlider;
        this.buttonGroups = new MenuButton[5][];
        this.buttonGroups[0] = new MenuButton[3];
        this.buttonGroups[1] = new MenuButton[2];
        this.buttonGroups[2] = new MenuButton[4];
        this.buttonGroups[3] = new MenuButton[3];
        this.buttonGroups[4] = new MenuButton[4];
        this.groupSelection = new int[5];
        this.menuButtons = new MenuButton[9];
        // The top row sits 3 pixels under the cash bar, and each following button goes 3 pixels
        // right of the previous one's edge: a 40-wide first button at x 3 puts the next one at 46.
        final int y = this.carBar.getBarHeight() + 3;
        final MenuButton value = new MenuButton(ResourceUtil.getString("TXT_CAR_DEALER"), uiBuilder, gameView, this);
        value.setPosition(3, y);
        this.menuButtons[0] = value;
        this.buttonGroups[0][0] = value;
        this.groupSelection[0] = 0;
        final int n = 3 + (value.getWidth() + 3);
        final MenuButton value2 = new MenuButton(ResourceUtil.getString("TXT_RENAME"), uiBuilder, gameView, this);
        value2.setPosition(n, y);
        this.menuButtons[1] = value2;
        this.buttonGroups[0][1] = value2;
        final int n2 = n + (value2.getWidth() + 3);
        final MenuButton value3 = new MenuButton(ResourceUtil.getString("TXT_SELL"), uiBuilder, gameView, this);
        value3.setPosition(n2, y);
        this.menuButtons[2] = value3;
        this.buttonGroups[0][2] = value3;
        // The arrows are hidden when fewer than two cars exist, because there is nothing to
        // browse; onTick reapplies the same rule in main mode.
        this.nextArrow = new MenuButton(uiBuilder, this, 83, 85, 5, 10, 1);
        if (this.cars.size() < 2) {
            this.nextArrow.hide();
        }
        // menuButtons holds all nine main-view buttons, arrows included, so hiding or showing the
        // whole array toggles the arrows as well.
        this.menuButtons[3] = this.nextArrow;
        this.buttonGroups[1][0] = this.nextArrow;
        this.prevArrow = new MenuButton(uiBuilder, this, 3, 85, 5, 10, 2);
        if (this.cars.size() < 2) {
            this.prevArrow.hide();
        }
        this.menuButtons[4] = this.prevArrow;
        this.buttonGroups[1][1] = this.prevArrow;
        this.groupSelection[1] = 0;
        // The bottom row sits 3 pixels above the screen's bottom edge, using the Rename button's
        // height.
        final int y2 = uiBuilder.getHeight() - value2.getHeight() - 3;
        final MenuButton value4 = new MenuButton(ResourceUtil.getString("TXT_CAR_LIST"), uiBuilder, gameView, this);
        value4.setPosition(3, y2);
        this.menuButtons[5] = value4;
        this.buttonGroups[2][0] = value4;
        final int n3 = 3 + (value4.getWidth() + 3);
        final MenuButton value5 = new MenuButton(ResourceUtil.getString("TXT_UPGRADE"), uiBuilder, gameView, this);
        value5.setPosition(n3, y2);
        this.menuButtons[6] = value5;
        this.buttonGroups[2][1] = value5;
        final int n4 = n3 + (value5.getWidth() + 3);
        final MenuButton value6 = new MenuButton(ResourceUtil.getString("TXT_PAINT"), uiBuilder, gameView, this);
        value6.setPosition(n4, y2);
        this.menuButtons[7] = value6;
        this.buttonGroups[2][2] = value6;
        final int n5 = n4 + (value6.getWidth() + 3);
        final MenuButton value7 = new MenuButton(ResourceUtil.getString("TXT_RACE"), uiBuilder, gameView, this);
        value7.setPosition(n5, y2);
        this.menuButtons[8] = value7;
        this.buttonGroups[2][3] = value7;
        // The paint and upgrade rows start hidden at the same bottom y as the main row, which they
        // replace while their mode is open.
        this.paintButtons = new MenuButton[3];
        final MenuButton value8 = new MenuButton(ResourceUtil.getString("TXT_APPLY"), uiBuilder, gameView, this);
        final int y3 = uiBuilder.getHeight() - value8.getHeight() - 3;
        value8.setPosition(3, y3);
        value8.hide();
        this.paintButtons[0] = value8;
        this.buttonGroups[3][0] = value8;
        final int n6 = 3 + (value8.getWidth() + 3);
        final MenuButton value9 = new MenuButton(ResourceUtil.getString("TXT_RESET"), uiBuilder, gameView, this);
        value9.setPosition(n6, y3);
        value9.hide();
        this.paintButtons[1] = value9;
        this.buttonGroups[3][1] = value9;
        final int n7 = n6 + (value9.getWidth() + 3);
        final MenuButton value10 = new MenuButton(ResourceUtil.getString("TXT_BODYRIMS"), uiBuilder, gameView, this);
        value10.setPosition(n7, y3);
        value10.hide();
        this.paintButtons[2] = value10;
        this.buttonGroups[3][2] = value10;
        // Focus in the paint row starts on Reset rather than Apply.
        this.groupSelection[3] = 1;
        this.upgradeButtons = new MenuButton[6];
        final MenuButton value11 = new MenuButton(ResourceUtil.getString("TXT_INSTALL"), uiBuilder, gameView, this);
        final int y4 = uiBuilder.getHeight() - value11.getHeight() - 3;
        value11.setPosition(3, y4);
        value11.hide();
        this.upgradeButtons[0] = value11;
        this.buttonGroups[4][0] = value11;
        final int n8 = 3 + (value11.getWidth() + 3);
        final MenuButton value12 = new MenuButton(ResourceUtil.getString("TXT_REMOVE"), uiBuilder, gameView, this);
        value12.hide();
        value12.setPosition(n8, y4);
        this.upgradeButtons[1] = value12;
        this.buttonGroups[4][1] = value12;
        final int n9 = n8 + (value12.getWidth() + 3);
        final MenuButton value13 = new MenuButton(ResourceUtil.getString("TXT_TUNE_CAR"), uiBuilder, gameView, this);
        value13.hide();
        value13.setPosition(n9, y4);
        this.upgradeButtons[2] = value13;
        this.buttonGroups[4][2] = value13;
        final int n10 = n9 + (value13.getWidth() + 3);
        final MenuButton value14 = new MenuButton(ResourceUtil.getString("TXT_HELP"), uiBuilder, gameView, this);
        value14.hide();
        value14.setPosition(n10, y4);
        this.upgradeButtons[3] = value14;
        this.buttonGroups[4][3] = value14;
        // the car arrows are also part of the upgrade screen
        this.upgradeButtons[4] = this.nextArrow;
        // Because the arrows sit in both upgradeButtons and buttonGroups[1], onBack's hiding of
        // the upgrade row hides them too, until onTick shows them again in main mode.
        this.upgradeButtons[5] = this.prevArrow;
        this.groupSelection[4] = 0;
        // Requests the profile's selected car, or id 0 if there is none; the actual swap happens
        // on the first onTick.
        this.selectCar(uiBuilder, (gameView.getSelectedCar() == null) ? 0 : gameView.getSelectedCar().carId);
        RacingView.checkCombo();
        RacingView.updateAchievements();
        // The main bottom row gets the initial keyboard focus.
        this.buttonGroups[this.activeGroup = 2][this.groupSelection[this.activeGroup]].showPressed();
    }

    /**
     * Identifies the source only by reference against the stored buttons. Branches that return
     * handle their own dialog; sell OK, apply paint, add RP and any unmatched source fall through
     * to the closeDialog at the end.
     */
    public final void visit(final UiBuilder uiBuilder, final Object o) {
        if (o == this.menuButtons[0]) {
            // The car dealer screen is given this class so that it can come back to the garage.
            final CarSelectMenu carSelectMenu = new CarSelectMenu();
            Class forName;
            if (ownClass == null) {
                forName = (ownClass = GarageView.class);
            }
            else {
                forName = ownClass;
            }
            this.profile.select(carSelectMenu.withScreenClass(forName), false);
            return;
        }
        if (o == this.menuButtons[1]) {
            MainMenu.instance.showDialog(105);
            return;
        }
        if (o == this.menuButtons[2]) {
            // The player must keep at least one car: with a single car the dialog shows a notice
            // and gets no OK button.
            final boolean b = this.profile.getList().size() > 1;
            // a car sells for 75% of its value
            final MessageDialog messageDialog = new MessageDialog(uiBuilder, this.profile, b ? ResourceUtil.getString("TXT_SELL_CAR") : ResourceUtil.getString("TXT_CANT_SELL"), b ? StringFormatter.getInstance().start(ResourceUtil.getString("TXT_SELL_FOR_CREDITS")).addString(this.car.getName()).addInt((int)((this.car.getTotalCost() - this.car.getRankScore()) * 0.75f)).toString() : ResourceUtil.getString("TXT_SELL_CAR_NOTICE"), true);
            if (b) {
                this.sellOkButton = new MenuButton(ResourceUtil.getString("TXT_OK"), uiBuilder, this.profile, this);
                messageDialog.addButton(this.sellOkButton);
            }
            uiBuilder.setDialog(messageDialog);
            return;
        }
        if (o == this.nextArrow) {
            // In upgrade mode the arrows switch upgrade tabs instead of cars, and the stats
            // preview is refreshed for the new tab.
            if (this.upgradePanel != null && this.upgradePanel.isShown()) {
                this.upgradePanel.selectNextTab(uiBuilder);
                this.upgradePanel.update(uiBuilder, 0L);
                this.refreshStats(uiBuilder);
                return;
            }
            // Finds the id that follows the current one in the sorted list, wrapping at the end:
            // with ids 2, 5 and 9, showing 5 gives 9 and showing 9 gives 2. An id missing from the
            // list also runs the loop out and gives the first id.
            final int carId = this.carId;
            boolean b2 = false;
            int n = 0;
            int n2;
            while (true) {
                if (n >= this.cars.size()) {
                    // wrap around to the first car
                    n2 = ((Car)this.cars.elementAt(0)).carId;
                    break;
                }
                final Car car = (Car)this.cars.elementAt(n);
                if (b2) {
                    n2 = car.carId;
                    break;
                }
                if (car.carId == carId) {
                    b2 = true;
                }
                ++n;
            }
            // While an earlier switch is still pending, the pending id plus one is used instead of
            // the result of the list walk.
            if (this.selectedSlot != -1) {
                n2 = this.selectedSlot + 1;
            }
            this.selectCar(uiBuilder, n2);
            return;
        }
        if (o == this.prevArrow) {
            if (this.upgradePanel != null && this.upgradePanel.isShown()) {
                this.upgradePanel.selectPrevTab(uiBuilder);
                this.upgradePanel.update(uiBuilder, 0L);
                this.refreshStats(uiBuilder);
                return;
            }
            // Starts from the last id and keeps the id seen just before reaching the current one:
            // with ids 2, 5 and 9, showing 2 gives 9 and showing 9 gives 5.
            final int carId2 = this.carId;
            int n3 = ((Car)this.cars.elementAt(this.cars.size() - 1)).carId;
            for (int i = 0; i < this.cars.size(); ++i) {
                final Car car2 = (Car)this.cars.elementAt(i);
                if (car2.carId == carId2) {
                    break;
                }
                n3 = car2.carId;
            }
            // As with the next arrow, a pending switch uses the pending id minus one.
            if (this.selectedSlot != -1) {
                n3 = this.selectedSlot - 1;
            }
            this.selectCar(uiBuilder, n3);
            return;
        }
        if (o == this.menuButtons[5]) {
            Class forName;
            if (ownClass == null) {
                forName = (ownClass = GarageView.class);
            }
            else {
                forName = ownClass;
            }
            this.profile.select(new ShopMenu(forName), false);
            return;
        }
        if (o == this.menuButtons[6]) {
            // The positions are saved because layoutButtons in onTick moves the arrows while the
            // upgrade panel is shown.
            this.savedPrevX = this.prevArrow.getX();
            this.savedNextX = this.nextArrow.getX();
            this.savedY = this.nextArrow.getY();
            this.prevArrow.hidePressed();
            this.nextArrow.hidePressed();
            this.titleLabel.setVisible(false);
            for (int i = 0; i < this.menuButtons.length; ++i) {
                this.menuButtons[i].hide();
            }
            // This gives a 58 by 58 panel starting off screen at x -200; a new panel is built on
            // each entry and discarded by onBack.
            final int size = 30 + (9 << 1) + 10;
            this.upgradePanel = new UpgradePanel(uiBuilder, this.profile, -200, 0, size, size);
            // Placing it in panels[4] lets onTick and the pointer handlers drive it like the fixed
            // panels.
            this.panels[4] = this.upgradePanel;
            this.upgradePanel.start();
            for (int j = 0; j < this.upgradeButtons.length; ++j) {
                this.upgradeButtons[j].show();
            }
            this.buttonGroups[4][this.groupSelection[4]].showPressed();
            this.activeGroup = 4;
            // Enables or disables Install and Remove and fills the stats preview for the current
            // tab.
            this.refreshStats(uiBuilder);
            return;
        }
        if (o == this.menuButtons[7]) {
            this.statsPanel.stop();
            for (int i = 0; i < this.menuButtons.length; ++i) {
                this.menuButtons[i].hide();
            }
            // The paint panel previews with the same tinted images the garage shows.
            this.paintPanel.setImages(this.carImages);
            // Both parts are reset to their saved colours before opening. Each restoreColor call
            // is followed by pushing its angle and alpha into the paint panel, in the same
            // true-then-false order used by Reset and onBack.
            this.valueSlider.restoreColor(true);
            this.paintPanel.setValue(this.valueSlider.getAngle());
            this.paintPanel.setAlpha(uiBuilder, true);
            this.valueSlider.restoreColor(false);
            this.paintPanel.setValue(this.valueSlider.getAngle());
            this.paintPanel.setAlpha(uiBuilder, false);
            this.paintPanel.open();
            this.valueSlider.start();
            for (int j = 0; j < this.paintButtons.length; ++j) {
                this.paintButtons[j].show();
            }
            this.buttonGroups[3][this.groupSelection[3]].showPressed();
            this.activeGroup = 3;
            return;
        }
        if (o == this.menuButtons[8]) {
            // The choice is committed to the profile first, so the next screen sees it. A null
            // nextScreenClass and a failed reflective instantiation both end at
            // ModeSelectionScreen.
            this.profile.setSelectedCar(this.carId);
            if (this.nextScreenClass != null) {
                try {
                    this.profile.select((ScreenListener)this.nextScreenClass.newInstance(), false);
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.profile.select(new ModeSelectionScreen(), false);
            return;
        }
        if (o == this.paintButtons[0]) {
            final Car record = this.profile.getCar(this.carId);
            if (record == null) {
                return;
            }
            // The costs are stored in fields so that the later confirm charges exactly the quoted
            // amounts.
            int bodyCost = 0;
            int rimCost = 0;
            // Each part costs getPrice() * gearWearRate, but only if its colour differs
            // from the saved one. An unchanged or unset part costs 0, so the total can be 0.
            if (this.paintPanel.getBodyColor() != null) {
                final float[] fs = new float[3];
                ColorMath.rgbToHsv(record.bodyRed, record.bodyGreen, record.bodyBlue, fs);
                if (!ColorMath.sameColor(fs, this.paintPanel.getBodyColor())) {
                    bodyCost = (int)(this.car.getPrice() * UpgradeData.gearWearRate);
                }
            }
            if (this.paintPanel.getRimColor() != null) {
                final float[] fs = new float[3];
                ColorMath.rgbToHsv(record.diskRed, record.diskGreen, record.diskBlue, fs);
                if (!ColorMath.sameColor(fs, this.paintPanel.getRimColor())) {
                    rimCost = (int)(this.car.getPrice() * UpgradeData.gearWearRate);
                }
            }
            this.bodyPaintCost = bodyCost;
            this.rimPaintCost = rimCost;
            // Only RP is checked, not money; a zero total still opens the confirm dialog. On a
            // shortfall the same breakdown is shown with an Add RP button instead.
            if (bodyCost + rimCost <= this.profile.getRp()) {
                final MessageDialog applyDialog = new MessageDialog(uiBuilder, this.profile, ResourceUtil.getString("TXT_APPLY_PAINT"), StringFormatter.getInstance().start(ResourceUtil.getString("TXT_APPLY_PAINT_MSG")).addInt(bodyCost).addInt(rimCost).addInt(bodyCost + rimCost).toString(), true);
                this.applyPaintButton = new MenuButton(ResourceUtil.getString("TXT_APPLY"), uiBuilder, this.profile, this);
                applyDialog.addButton(this.applyPaintButton);
                uiBuilder.setDialog(applyDialog);
                return;
            }
            final MessageDialog creditsDialog = new MessageDialog(uiBuilder, this.profile, ResourceUtil.getString("TXT_NOT_ENOUGH_CREDITS"), StringFormatter.getInstance().start(ResourceUtil.getString("TXT_APPLY_PAINT_MSG")).addInt(bodyCost).addInt(rimCost).addInt(bodyCost + rimCost).toString(), true);
            this.addRpButton = new MenuButton(ResourceUtil.getString("TXT_ADD_RP"), uiBuilder, this.profile, this);
            creditsDialog.addButton(this.addRpButton);
            uiBuilder.setDialog(creditsDialog);
            return;
        }
        if (o == this.paintButtons[1]) {
            this.valueSlider.restoreColor(true);
            this.paintPanel.setValue(this.valueSlider.getAngle());
            this.paintPanel.setAlpha(uiBuilder, true);
            this.valueSlider.restoreColor(false);
            this.paintPanel.setValue(this.valueSlider.getAngle());
            this.paintPanel.setAlpha(uiBuilder, false);
            return;
        }
        if (o == this.paintButtons[2]) {
            this.valueSlider.toggleSlot();
            this.paintPanel.toggleTarget();
            return;
        }
        if (o == this.upgradeButtons[0]) {
            // Both costs are for the next level of the selected tab's slot; cash is checked before
            // RP, so when both are short only the cash message appears.
            final int slot = this.upgradePanel.getSelectedTab();
            final int priceClass = this.car.getPrice();
            // 6 is the highest upgrade level
            if (this.car.getCurrentLevels()[slot] + 1 > 6) {
                return;
            }
            final int cashCost = (int)UpgradeData.calcBoost(priceClass, slot, this.car.getCurrentLevels()[slot] + 1);
            final int rpCost = UpgradeData.calcWear(priceClass, slot, this.car.getCurrentLevels()[slot] + 1);
            if (cashCost > this.profile.getMoney()) {
                this.profile.showMessage(ResourceUtil.getString("TXT_NOT_ENOUGH_CASH"));
                return;
            }
            if (rpCost > this.profile.getRp()) {
                this.profile.showMessage(ResourceUtil.getString("TXT_NOT_ENOUGH_RP"));
                return;
            }
            // The tier is read before and after the upgrade so that a tier rise can be announced,
            // shown 1-based as newLevel + 1.
            final int oldLevel = this.car.getTierFromPower();
            this.profile.upgradeStat(this.carId, slot, cashCost, rpCost);
            // Increments the model's level array in place, then passes the same array back through
            // setLevels.
            this.car.getCurrentLevels()[slot]++;
            this.car.setLevels(this.car.getCurrentLevels());
            final int newLevel = this.car.getTierFromPower();
            if (oldLevel < newLevel) {
                this.profile.showMessage(new StringBuffer().append(ResourceUtil.getString("TXT_CAR_REACHED_LEVEL")).append(" ").append(newLevel + 1).toString());
            }
            // When every slot is at 6, achievement counter 10 is raised, the completed
            // achievements are collected and their progress reset, and each reward is added to RP
            // with its own message.
            boolean fullyUpgraded = true;
            for (int k = 0; k < this.car.getCurrentLevels().length; ++k) {
                if (this.car.getCurrentLevels()[k] != 6) {
                    fullyUpgraded = false;
                    break;
                }
            }
            if (fullyUpgraded) {
                Achievement.raiseValue(10, 1.0f);
                final Vector unlocked = Achievement.getCompletedAchievements();
                Achievement.resetProgress();
                for (int k = 0; k < unlocked.size(); ++k) {
                    final Achievement achievement = (Achievement)unlocked.elementAt(k);
                    this.profile.addRp(achievement.reward);
                    this.profile.showMessage(StringFormatter.getInstance().start(ResourceUtil.getString("TXT_ACHIEVEMENT_UNLOCKED")).addString(achievement.header).addInt(achievement.reward).toString());
                }
            }
            this.refreshStats(uiBuilder);
            return;
        }
        if (o == this.upgradeButtons[1]) {
            final int slot = this.upgradePanel.getSelectedTab();
            // getUpgradeLevels()[slot] is the floor: with a floor of 2 and a current level of 2,
            // the check 1 < 2 returns without change.
            if (this.car.getCurrentLevels()[slot] - 1 < this.car.getUpgradeLevels()[slot]) {
                return;
            }
            final int oldLevel = this.car.getTierFromPower();
            // Mirrors the install path: the profile is updated first, then the local levels, then
            // a tier drop is announced 1-based.
            this.profile.downgradeStat(this.carId, slot);
            this.car.getCurrentLevels()[slot]--;
            this.car.setLevels(this.car.getCurrentLevels());
            final int newLevel = this.car.getTierFromPower();
            if (newLevel < oldLevel) {
                this.profile.showMessage(new StringBuffer().append(ResourceUtil.getString("TXT_CAR_BACK_AT_LEVEL")).append(" ").append(newLevel + 1).toString());
            }
            this.refreshStats(uiBuilder);
            return;
        }
        if (o == this.upgradeButtons[2]) {
            this.profile.select(new TuningScreen(), false);
            return;
        }
        if (o == this.upgradeButtons[3]) {
            // Starts the multi-page upgrade tutorial; the dialog's state field counts the pages.
            this.upgradeDialog = new MessageDialog(uiBuilder, this.profile, ResourceUtil.getString("TXT_UPGRADES"), ResourceUtil.getString("TXT_UPGRADES_MSG"), 1, true);
            this.upgradeNextButton = new MenuButton(ResourceUtil.getString("TXT_NEXT"), uiBuilder, this.profile, this);
            this.upgradeDialog.addButton(this.upgradeNextButton);
            uiBuilder.setDialog(this.upgradeDialog);
            return;
        }
        if (o == this.upgradeNextButton) {
            // getState is read before it is incremented. Page 6 turns Next into OK and adds a
            // second button, and page 7 closes the dialog.
            switch (this.upgradeDialog.getState()) {
                case 0:
                    this.upgradeDialog.setMessage(uiBuilder, ResourceUtil.getString("TXT_UPGRADES_TUTORIAL_1"));
                    break;
                case 1:
                    this.upgradeDialog.setMessage(uiBuilder, ResourceUtil.getString("TXT_UPGRADES_TUTORIAL_2"));
                    break;
                case 2:
                    this.upgradeDialog.setMessage(uiBuilder, ResourceUtil.getString("TXT_UPGRADES_TUTORIAL_3"));
                    break;
                case 3:
                    this.upgradeDialog.setMessage(uiBuilder, ResourceUtil.getString("TXT_UPGRADES_TUTORIAL_4"));
                    break;
                case 4:
                    this.upgradeDialog.setMessage(uiBuilder, ResourceUtil.getString("TXT_UPGRADES_TUTORIAL_5"));
                    break;
                case 5:
                    this.upgradeDialog.setMessage(uiBuilder, ResourceUtil.getString("TXT_UPGRADES_TUTORIAL_6"));
                    break;
                case 6:
                    this.upgradeDialog.setMessage(uiBuilder, ResourceUtil.getString("TXT_UPGRADES_TUTORIAL_7"));
                    this.upgradeDialog.getButton(0).setText(ResourceUtil.getString("TXT_OK"));
                    this.facebookButton = new MenuButton(ResourceUtil.getString("TXT_FACEBOOK"), uiBuilder, this.profile, this);
                    this.upgradeDialog.addButton(this.facebookButton);
                    break;
                case 7:
                    uiBuilder.closeDialog();
                    break;
                default:
                    break;
            }
            // The first button is re-highlighted after each page because its text or the button
            // set may have changed.
            this.upgradeDialog.getButton(0).showPressed();
            this.upgradeDialog.setState(this.upgradeDialog.getState() + 1);
            return;
        }
        if (o == this.facebookButton) {
            MainMenu.instance.openBrowser("http://www.facebook.com/ExamplePage");
            return;
        }
        if (o == this.sellOkButton) {
            // The neighbouring id is read before selling, while the sold car is still in the
            // profile, and becomes the next car shown.
            final int nextCarId = this.profile.previousCarId(this.carId);
            this.profile.sellCar(this.carId, (int)((this.car.getTotalCost() - this.car.getRankScore()) * 0.75f));
            // The list is fetched and sorted again because the sale changed the profile's list.
            this.cars = this.profile.getList();
            ResourceUtil.sort(this.cars);
            this.selectCar(uiBuilder, nextCarId);
        }
        else if (o == this.applyPaintButton) {
            // Writes only the parts the panel holds a colour for, converted from HSV to RGB, then
            // saves the record and spends the quoted RP; afterwards the dialog closes through the
            // shared exit.
            final Car record = this.profile.getCar(this.carId);
            if (this.paintPanel.getBodyColor() != null) {
                final float[] fs = {0.0f, 0.0f, 0.0f};
                ColorMath.hsvToRgb(this.paintPanel.getBodyColor(), fs);
                record.bodyRed = fs[0];
                record.bodyGreen = fs[1];
                record.bodyBlue = fs[2];
            }
            if (this.paintPanel.getRimColor() != null) {
                final float[] fs = {0.0f, 0.0f, 0.0f};
                ColorMath.hsvToRgb(this.paintPanel.getRimColor(), fs);
                record.diskRed = fs[0];
                record.diskGreen = fs[1];
                record.diskBlue = fs[2];
            }
            this.profile.updateCar(record);
            this.profile.spendRp(this.bodyPaintCost + this.rimPaintCost);
        }
        else {
            if (o == this.welcomeNextButton) {
                // States 0 and 1 each advance the message, the second one also turning Next into
                // OK; any later press closes the dialog.
                if (this.welcomeDialog.getState() == 0) {
                    this.welcomeDialog.setMessage(uiBuilder, ResourceUtil.getString("TXT_WELCOME_GARAGE_MSG_2"));
                    this.welcomeDialog.getButton(0).setText(ResourceUtil.getString("TXT_NEXT"));
                    this.welcomeDialog.getButton(0).showPressed();
                    this.welcomeDialog.setState(1);
                    return;
                }
                if (this.welcomeDialog.getState() == 1) {
                    this.welcomeDialog.setMessage(uiBuilder, ResourceUtil.getString("TXT_WELCOME_GARAGE_MSG_3"));
                    this.welcomeDialog.getButton(0).setText(ResourceUtil.getString("TXT_OK"));
                    this.welcomeDialog.getButton(0).showPressed();
                    this.welcomeDialog.setState(2);
                    return;
                }
                uiBuilder.closeDialog();
                return;
            }
            if (o == this.addRpButton) {
                // The payment screen gets this class so that it can return here.
                this.profile.select(new PaymentScreen(this.getClass()), false);
            }
        }
        // Shared exit for sell OK, apply paint, add RP and unmatched sources.
        uiBuilder.closeDialog();
    }

    /**
     * Called only while the upgrade panel exists, since it dereferences upgradePanel. Syncs both
     * panels with the car, then enables Install below level 6 and Remove above level 1 for the
     * selected tab.
     */
    private void refreshStats(final UiBuilder uiBuilder) {
        this.statsPanel.setCar(this.car);
        this.upgradePanel.setCar(this.car, uiBuilder);
        final int selectedIndex = this.upgradePanel.getSelectedTab();
        final int n = this.car.getCurrentLevels()[selectedIndex];
        if (n >= 6) {
            // If the button about to be disabled holds focus, key 5 is sent first so that focus
            // steps forward to another enabled button of the group; Remove uses key 2 to step
            // backward.
            if (this.upgradeButtons[0].isEnabled()) {
                if (this.upgradeButtons[0].isPressed()) {
                    this.onKeyUp(uiBuilder, 5);
                }
                this.upgradeButtons[0].setEnabled(false);
            }
        }
        else {
            this.upgradeButtons[0].setEnabled(true);
        }
        if (n <= 1) {
            if (this.upgradeButtons[1].isEnabled()) {
                if (this.upgradeButtons[1].isPressed()) {
                    this.onKeyUp(uiBuilder, 2);
                }
                this.upgradeButtons[1].setEnabled(false);
            }
        }
        else {
            this.upgradeButtons[1].setEnabled(true);
        }
        // preview copy of the car with the selected part upgraded one level
        if (this.loadedCar == null) {
            try {
                this.loadedCar = this.profile.getTile(this.car.getCarId());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.loadedCar.setLevels(this.car.getCurrentLevels());
        // The preview has the selected slot one level higher, capped at 6, so at level 6 it
        // carries the same levels as the car.
        this.loadedCar.setLevel(selectedIndex, (n < 6) ? (n + 1) : n);
        // Nitro boost times 1000 enters the power difference only for tab 3. Power and grip pass
        // the preview first and the current car second, weight passes them the other way round,
        // and the price is the extra total cost of the preview.
        this.statsPanel.setPowerBonus(UnitFormatter.powerDifference(this.loadedCar.getPeakForce(), this.car.getPeakForce(), (selectedIndex == 3) ? (this.loadedCar.getNitroBoost() * 1000.0f) : 0.0f));
        this.statsPanel.setWeightBonus(UnitFormatter.weightDifference(this.car.getWeight(), this.loadedCar.getWeight()));
        this.statsPanel.setGripBonus(UnitFormatter.weightDifferenceMetric(this.loadedCar.getGripForce(), this.car.getGripForce()));
        this.statsPanel.setBonusPrice(this.loadedCar.getTotalCost() - this.car.getTotalCost());
    }

    public final void onTick(final UiBuilder uiBuilder, final long n) {
        // Arrow visibility is reasserted every tick only in main mode; paint and upgrade mode
        // leave the arrows as those modes set them.
        if (this.cars != null && !this.paintPanel.isOpen() && (this.upgradePanel == null || !this.upgradePanel.isShown())) {
            this.prevArrow.show();
            this.nextArrow.show();
            if (this.cars.size() < 2) {
                this.prevArrow.hide();
                this.nextArrow.hide();
            }
        }
        // In upgrade mode the panel positions the arrows every tick, which is why their main-view
        // positions are saved and restored.
        if (this.upgradePanel != null && this.upgradePanel.isShown()) {
            this.upgradePanel.layoutButtons(this.nextArrow, this.prevArrow);
        }
        this.carBar.updateValues(this.profile.getMoney(), this.profile.getRp());
        // The slider angle is pushed to the paint panel every tick, so dragging the slider
        // previews the colour live.
        this.paintPanel.setValue(this.valueSlider.getAngle());
        for (int i = 0; i < this.panels.length; ++i) {
            if (this.panels[i] != null) {
                this.panels[i].update(uiBuilder, n);
            }
        }
        // The title follows the profile record's name, so a rename shows without a rebuild.
        if (this.profile.getCar(this.carId) != null) {
            this.titleLabel.setText(this.profile.getCar(this.carId).name);
        }
        // Commits a pending switch; a null car also forces the first commit of the selection made
        // in onShow.
        if (this.car == null || this.pendingCar != null) {
            this.setCurrentCar(uiBuilder);
        }
        // The welcome dialog waits until the stats panel has slid to within 60 pixels of the right
        // edge.
        if (this.statsPanel.getX() <= uiBuilder.getWidth() - 60 && this.showWelcome) {
            this.showWelcome = false;
            this.welcomeDialog = new MessageDialog(uiBuilder, this.profile, ResourceUtil.getString("TXT_WELCOME_GARAGE"), ResourceUtil.getString("TXT_WELCOME_GARAGE_MSG"), 1, true);
            this.welcomeNextButton = new MenuButton(ResourceUtil.getString("TXT_NEXT"), uiBuilder, this.profile, this);
            this.welcomeDialog.addButton(this.welcomeNextButton);
            uiBuilder.setDialog(this.welcomeDialog);
        }
    }

    /**
     * Only requests the switch: the stats panel is stopped and the model is loaded now, but
     * everything else waits for setCurrentCar on the next tick. A second call before that tick
     * replaces the pending request.
     */
    private void selectCar(final UiBuilder uiBuilder, final int selectedSlot) {
        this.selectedSlot = selectedSlot;
        if (this.statsPanel.isShown()) {
            this.statsPanel.stop();
        }
        this.pendingCar = this.profile.getOwnedCarModel(uiBuilder, selectedSlot, null);
    }

    /**
     * Installs pendingCar: saves the selection to the profile, drops the old sprites and images,
     * and rebuilds them for the new car. Any exception is only printed.
     */
    private void setCurrentCar(final UiBuilder uiBuilder) {
        try {
            this.profile.setSelectedCar(this.selectedSlot);
            for (int i = 0; i < this.carSprites.length; ++i) {
                uiBuilder.removeSprite(this.carSprites[i]);
            }
            for (int j = 0; j < this.carImages.length; ++j) {
                uiBuilder.releaseImage(this.carImages[j]);
            }
            // The pending state is cleared before the images load, so a failure below still leaves
            // no switch pending.
            this.car = this.pendingCar;
            this.carId = this.selectedSlot;
            this.selectedSlot = -1;
            this.pendingCar = null;
            this.loadedCar = null;
            Car car = null;
            final Vector list = this.profile.getList();
            // Finds the profile record that carries the colours; with duplicate ids the last match
            // wins.
            for (int k = 0; k < list.size(); ++k) {
                final Car car2 = (Car)list.elementAt(k);
                if (car2.carId == this.carId) {
                    car = car2;
                }
            }
            this.carImages[0] = uiBuilder.loadImage(new StringBuffer().append("graphics/cars/").append(this.car.getImageName()).append(".png").toString()).setTint(car.bodyRed, car.bodyGreen, car.bodyBlue).load();
            this.carImages[1] = uiBuilder.loadImage("graphics/cars/disk.png").setTint(car.diskRed, car.diskGreen, car.diskBlue).load();
            this.carImages[2] = uiBuilder.loadImage("graphics/cars/wheel.png").load();
            // The body is centred on x 47, and its y is 102 minus the wheel height and
            // bodyOffset.y: a 40-high wheel and an offset of 10 give y 52.
            final int n = this.carImages[0].getWidth() >> 1;
            final int n2 = 102 - (this.carImages[2].getHeight() + this.car.bodyOffset.y);
            this.carSprites[0] = uiBuilder.createSprite(this.carImages[0], 47 - n, n2, 8);
            // Both disks share the tinted disk image at frame 0, and the two wheel-image sprites
            // sit at bodyOffset and diskOffset; all four become children of the body sprite.
            this.carSprites[1] = uiBuilder.createSprite(this.carImages[1], this.car.getFrontWheelOffset().x, this.car.getFrontWheelOffset().y, 9);
            this.carSprites[1].setScale(10, 1);
            this.carSprites[1].setFrameIndex(0);
            this.carSprites[2] = uiBuilder.createSprite(this.carImages[1], this.car.getRearWheelOffset().x, this.car.getRearWheelOffset().y, 9);
            this.carSprites[2].setScale(10, 1);
            this.carSprites[2].setFrameIndex(0);
            this.carSprites[3] = uiBuilder.createSprite(this.carImages[2], this.car.bodyOffset.x, this.car.bodyOffset.y, 7);
            this.carSprites[4] = uiBuilder.createSprite(this.carImages[2], this.car.diskOffset.x, this.car.diskOffset.y, 4);
            this.carSprites[0].addChild(this.carSprites[1]);
            this.carSprites[0].addChild(this.carSprites[2]);
            this.carSprites[0].addChild(this.carSprites[3]);
            this.carSprites[0].addChild(this.carSprites[4]);
            this.carSprites[5] = BrandLogos.getLogo(this.car.getBrand()).withDepth(4);
            // The logo's x subtracts half its height from 53 and its y half its width from 54.
            this.carSprites[5].setPosition(53 - (this.carSprites[5].getHeight() >> 1), 54 - (this.carSprites[5].getWidth() >> 1));
            this.titleLabel.setText(this.profile.getCar(this.carId).name);
            // The panels receive the new car last, after carId and the images are in place.
            this.statsPanel.setCar(this.car);
            this.statsPanel.start();
            this.paintPanel.setCarData(this.car, this.carId);
            this.valueSlider.bindColor(this.car, this.carId);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception: MyGarageView.setCurrentCar -> ").append(ex.getMessage()).toString());
        }
    }

    /**
     * The first button to claim the press wins, and every later button in the scan is told to drop
     * its pressed look. Panels see the press only if no button took it, and the first panel that
     * consumes it stops the scan.
     */
    public final void onPress(final UiBuilder uiBuilder, final float n, final float n2) {
        boolean b = false;
        for (int i = 0; i < this.buttonGroups.length; ++i) {
            for (int j = 0; j < this.buttonGroups[i].length; ++j) {
                if (this.buttonGroups[i][j] != null) {
                    if (!b) {
                        b = this.buttonGroups[i][j].handlePress(n, n2);
                    }
                    else {
                        this.buttonGroups[i][j].hidePressed();
                    }
                }
            }
        }
        if (!b) {
            for (int k = 0; k < this.panels.length; ++k) {
                if (this.panels[k] != null && this.panels[k].pointerPressed(uiBuilder, n, n2)) {
                    break;
                }
            }
        }
    }

    /**
     * The first button that consumes the release ends handling; otherwise the panels get it in
     * index order until one consumes it.
     */
    public final void onRelease(final UiBuilder uiBuilder, final float n, final float n2) {
        for (int i = 0; i < this.buttonGroups.length; ++i) {
            for (int j = 0; j < this.buttonGroups[i].length; ++j) {
                if (this.buttonGroups[i] != null && this.buttonGroups[i][j] != null && this.buttonGroups[i][j].handleRelease(uiBuilder, n, n2)) {
                    return;
                }
            }
        }
        for (int k = 0; k < this.panels.length; ++k) {
            if (this.panels[k] != null && this.panels[k].pointerReleased(uiBuilder, n, n2)) {
                break;
            }
        }
    }

    /**
     * Key down only feeds the slider while it is highlighted and the paint panel while it is
     * focused; navigation runs on key up.
     */
    public final void onKeyDown(final UiBuilder uiBuilder, final int n) {
        if (this.valueSlider.isHighlighted()) {
            this.valueSlider.resetDrag();
        }
        if (this.paintPanel.isFocused()) {
            this.paintPanel.handleKeyDown(n);
        }
    }

    /**
     * The slider and the focused paint panel take keys exclusively. Otherwise 1 and 6 move focus
     * between groups, 5 and 2 move within a group, and 8 or -6 activate.
     */
    public final void onKeyUp(final UiBuilder uiBuilder, final int i) {
        if (this.valueSlider.isHighlighted()) {
            this.valueSlider.setDragState(i);
            return;
        }
        if (this.paintPanel.isFocused()) {
            this.paintPanel.handleKey(i);
            return;
        }
        if (i != 1 && i != 6) {
            // Group -1 is the cash box, which receives every key that is not a group switch.
            if (this.activeGroup == -1) {
                this.carBar.onKeyPressed(uiBuilder, i);
                return;
            }
            if (i != 5 && i != 2) {
                if (i == 8 || i == -6) {
                    // With paint open, groups 0 and 1 stand for the slider and the paint panel, so
                    // activating them starts editing instead of pressing a button.
                    if (this.paintPanel.isOpen() && (this.activeGroup == 1 || this.activeGroup == 0)) {
                        if (this.activeGroup == 0) {
                            this.valueSlider.setHighlighted(true);
                            return;
                        }
                        this.paintPanel.setEditing(true);
                        return;
                    }
                    // The group is captured before activate because the action may switch
                    // activeGroup, as Upgrade does by setting it to 4; the highlight is then
                    // restored on the button that was activated.
                    final int activeGroup = this.activeGroup;
                    this.buttonGroups[this.activeGroup][this.groupSelection[this.activeGroup]].activate(uiBuilder);
                    this.buttonGroups[activeGroup][this.groupSelection[activeGroup]].showPressed();
                }
                return;
            }
            if (this.paintPanel.isOpen() && (this.activeGroup == 0 || this.activeGroup == 1)) {
                return;
            }
            // move to the next visible and enabled button of the group
            int l = this.groupSelection[this.activeGroup];
            MenuButton button;
            do {
                if (i == 5) {
                    ++l;
                    if (l >= this.buttonGroups[this.activeGroup].length) {
                        l = 0;
                    }
                }
                else if (--l < 0) {
                    l = this.buttonGroups[this.activeGroup].length - 1;
                }
            } while ((button = this.buttonGroups[this.activeGroup][l]) != null && (!button.isVisible() || !button.isEnabled()));
            // Focus moves only if a different button was found; when the scan comes back to the
            // start, nothing changes.
            if (l != this.groupSelection[this.activeGroup]) {
                this.buttonGroups[this.activeGroup][this.groupSelection[this.activeGroup]].hidePressed();
                button.showPressed();
                this.groupSelection[this.activeGroup] = l;
            }
            return;
        }
        // move to the next group that can take focus; -1 is the cash box
        int activeGroup = this.activeGroup;
        // Key 1 steps backward and 6 forward through -1 to 4 with wraparound. The cash box always
        // qualifies, groups 0 and 1 qualify while paint is open, and the others need a visible
        // button, so in main mode forward from group 2 skips the hidden groups 3 and 4 and lands
        // on -1.
        boolean found = false;
        while (!found) {
            if (i == 1) {
                if (--activeGroup < -1) {
                    activeGroup = this.buttonGroups.length - 1;
                }
            }
            else {
                ++activeGroup;
                if (activeGroup >= this.buttonGroups.length) {
                    activeGroup = -1;
                }
            }
            if (activeGroup == -1) {
                found = true;
                continue;
            }
            if (this.paintPanel.isOpen() && (activeGroup == 1 || activeGroup == 0)) {
                found = true;
                continue;
            }
            if (this.buttonGroups[activeGroup] != null) {
                for (int k = 0; k < this.buttonGroups[activeGroup].length; ++k) {
                    if (this.buttonGroups[activeGroup][k] != null && this.buttonGroups[activeGroup][k].isVisible()) {
                        found = true;
                        break;
                    }
                }
            }
        }
        // Deactivates whatever had focus: the slider and paint panel, a button highlight or the
        // cash box.
        if (this.activeGroup >= 0) {
            if (this.paintPanel.isOpen() && (this.activeGroup == 1 || this.activeGroup == 0)) {
                this.paintPanel.setActive(false);
                this.valueSlider.setActive(false);
            }
            else {
                this.buttonGroups[this.activeGroup][this.groupSelection[this.activeGroup]].hidePressed();
            }
        }
        else {
            this.carBar.setActive(false);
        }
        // Then activates the new target in one of the same three ways.
        if (activeGroup < 0) {
            this.carBar.setActive(true);
        }
        else if (this.paintPanel.isOpen() && (activeGroup == 1 || activeGroup == 0)) {
            this.paintPanel.setActive(activeGroup == 1);
            this.valueSlider.setActive(activeGroup == 0);
        }
        else {
            this.buttonGroups[activeGroup][this.groupSelection[activeGroup]].showPressed();
        }
        this.activeGroup = activeGroup;
    }

    /**
     * Returns true when a mode was closed or a screen was selected here; false means nothing here
     * handled Back.
     */
    public final boolean onBack(final UiBuilder uiBuilder) {
        // Leaving paint discards unapplied colours by restoring both parts with the same steps as
        // Reset, then brings back the main view with group 2 focused.
        if (this.paintPanel.isOpen()) {
            this.valueSlider.restoreColor(true);
            this.paintPanel.setValue(this.valueSlider.getAngle());
            this.paintPanel.setAlpha(uiBuilder, true);
            this.valueSlider.restoreColor(false);
            this.paintPanel.setValue(this.valueSlider.getAngle());
            this.paintPanel.setAlpha(uiBuilder, false);
            this.paintPanel.hideAll();
            this.paintPanel.show();
            this.valueSlider.stop();
            this.valueSlider.setHighlighted(false);
            this.valueSlider.setActive(false);
            for (int i = 0; i < this.paintButtons.length; ++i) {
                this.paintButtons[i].hide();
            }
            this.statsPanel.start();
            for (int j = 0; j < this.menuButtons.length; ++j) {
                this.menuButtons[j].show();
            }
            this.activeGroup = 2;
            return true;
        }
        // Leaving upgrade restores the arrows to their saved positions and zeroes the preview
        // bonuses in the stats panel.
        if (this.upgradePanel != null && this.upgradePanel.isShown()) {
            this.upgradePanel.stop();
            for (int k = 0; k < this.upgradeButtons.length; ++k) {
                this.upgradeButtons[k].hide();
            }
            this.prevArrow.setPosition(this.savedPrevX, this.savedY);
            this.nextArrow.setPosition(this.savedNextX, this.savedY);
            this.prevArrow.hidePressed();
            this.nextArrow.hidePressed();
            this.statsPanel.start();
            for (int l = 0; l < this.menuButtons.length; ++l) {
                this.menuButtons[l].show();
            }
            this.activeGroup = 2;
            this.statsPanel.setPowerBonus(0);
            this.statsPanel.setWeightBonus(0);
            this.statsPanel.setBonusPrice(0);
            this.statsPanel.setGripBonus(0);
            this.titleLabel.setVisible(true);
            // The panel's views are removed and both references cleared, so the next Upgrade press
            // builds a new panel.
            this.upgradePanel.removeViews(uiBuilder);
            this.upgradePanel = null;
            this.panels[4] = null;
            System.gc();
            return true;
        }
        // Outside both modes, Back goes to nextScreenClass if it is set, after saving the
        // selection; a failed instantiation returns false.
        if (this.nextScreenClass != null) {
            try {
                this.profile.setSelectedCar(this.carId);
                this.profile.select((ScreenListener)this.nextScreenClass.newInstance(), false);
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Chainable setter. The class needs a no-argument constructor and must implement
     * ScreenListener, since Race and Back create it with newInstance and cast it.
     */
    public final GarageView setNextScreenClass(final Class nextScreenClass) {
        this.nextScreenClass = nextScreenClass;
        return this;
    }
}
