/*
 * Drives a menu screen with six mode buttons in two rows of three. Choosing one opens a detail
 * panel with a description and an action button. For entries 3 and 5 the panel also has option
 * buttons for race distance, difficulty or race type. onShow builds the buttons once. Pointer
 * events and onKeyUp move focus between the header bar, the button rows and the panel, and
 * releasing or confirming a mode button calls buildDetailPanel. visit matches its target against
 * the bet and panel buttons and then starts opponent fetches, opens a bet dialog or switches
 * views. Whether panel is null decides which set of buttons receives input.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

public class ModeSelectionScreen implements ScreenListener, Visitor {
    /**
     * Static, like selectedDifficulty and selectedMode, so the last distance, difficulty and race
     * type chosen carry over to the next instance of this screen.
     */
    private static int selectedTab = RaceDistance.QUARTER_MILE;

    private static int selectedDifficulty = 0;

    /**
     * Race type 0 to 2, matching menuButtons slots 6 to 8; the value 2 makes the action button
     * open the bet dialog instead of fetching at once.
     */
    private static int selectedMode = 0;

    private CashboxMenu header;

    private MenuButton[] modeButtons;

    /**
     * Six x,y pairs, one per mode button: button i uses entries 2i and 2i+1, so button 4 sits at
     * (59, 32) and button 5 at (110, 27).
     */
    private static final int[] buttonPositions = new int[] {
        12, 61, 57, 79, 117, 76, 12, 27, 59, 32, 110, 27
    };

    private AnimatedText titleLabel;

    /**
     * modeTitleKeys, modeIconPaths, actionKeys and modeKeys are all indexed by selectedIndex, 0 to
     * 5.
     */
    private static final String[] modeTitleKeys = new String[] {
        "TXT_GARAGE", "TXT_WORLDS_RECORDS", "TXT_CAR_DEALER", "TXT_QUICK_RACE", "TXT_CAREER", "TXT_RACE_OFFLINE"
    };

    /**
     * Focused mode button, 0 to 5; 0 to 2 form one row and 3 to 5 the other, which the plus and
     * minus 3 steps in onKeyUp rely on.
     */
    private int selectedIndex;

    /**
     * A null entry means no icon, so the panel keeps its default height of 108.
     */
    private static final String[] modeIconPaths = new String[] {
        "graphics/menu/map_garage.png", "graphics/menu/map_records.png", "graphics/menu/map_dialer.png", null, "graphics/menu/map_career.png", null
    };

    private static final String[] actionKeys = new String[] {
        "TXT_GARAGE", "TXT_NEXT", "TXT_CAR_DEALER", "TXT_RACE", "TXT_NEXT", "TXT_RACE"
    };

    private static final String[] modeKeys = new String[] {
        "MS_GARAGE", "MS_WR", "MS_CARLOT", "MS_F2F", "MS_CAREER", "MS_QR"
    };

    private MenuButton betButtonFirst;

    private MenuButton betButtonSecond;

    private MenuButton betButtonThird;

    private AnimatedText modeNameLabel;

    private AnimatedText[] descriptionLines;

    /**
     * Panel buttons by slot: 0 action, 1 and 2 distance, 3 to 5 difficulty, 6 to 8 race type;
     * visit, the select methods and onKeyUp rely on these positions.
     */
    private MenuButton[] menuButtons;

    private AnimatedText cashLabel;

    private AnimatedText rpLabel;

    /**
     * Loaded in buildDetailPanel only for entries with an icon path and released in
     * hideDetailPanel.
     */
    private Sprite2 iconImage = null;

    /**
     * Non-null while the detail panel is shown; the input handlers and onBack branch on it.
     */
    private AnimatedItem panel;

    private AnimatedItem detailsSprite;

    private AnimatedItem nameSprite;

    private AnimatedItem iconSprite;

    /**
     * Index into menuButtons of the panel button with key focus; reset to 0 each time the panel
     * opens.
     */
    private int selectedButton;

    /**
     * -1 means not yet computed; getCarLevel fills it once and keeps it for this instance.
     */
    private int cachedCarLevel = -1;

    public final void onShow(UiBuilder runtime, GameView manager) {
        Sprite2 bgImage = runtime.loadImage("graphics/menu/map_bg.png");
        Sprite2 iconsImage = runtime.loadImage("graphics/menu/map_icons.png").load();

        this.header = new CashboxMenu(runtime, manager, getClass());
        this.header.start();

        // Background starts just under the header bar at depth 1, below the button sprites at
        // depths 2 and 3.
        runtime.createSprite(bgImage, 0, this.header.getBarHeight(), 1);
        modeButtons = new MenuButton[6];

        for (int i = 0; i < modeButtons.length; i++) {
            AnimatedItem leftSprite = runtime.createSprite(iconsImage, 0, 0, 2);
            leftSprite.setScale(4, 2);
            // Frames 0 to 2 go to the first row and 4 to 6 to the second, skipping frame 3; e.g. i
            // = 3 takes frame 4.
            leftSprite.setFrameIndex(i >= 3 ? i + 1 : i);

            AnimatedItem rightSprite = runtime.createSprite(iconsImage, 0, 0, 3);
            rightSprite.setScale(4, 2);
            // The right-hand sprite uses frame 3 in the first row and 7 in the second.
            rightSprite.setFrameIndex(i < 3 ? 3 : 7);
            modeButtons[i] = new MenuButton(leftSprite, rightSprite, "", 0, runtime, null);
            modeButtons[i].setPosition(buttonPositions[i << 1], buttonPositions[(i << 1) + 1]);
        }

        // Focus starts on entry 3, and its title is shown at the bottom centre of the screen.
        this.selectedIndex = 3;
        this.modeButtons[this.selectedIndex].showPressed();
        this.titleLabel = new AnimatedText(ResourceUtil.getString(modeTitleKeys[this.selectedIndex])).setFlags(1);
        this.titleLabel.setPosition(runtime.getWidth() >> 1, runtime.getHeight() - 5);
        runtime.addLabel(this.titleLabel);
        
        // Buttons are created once per instance, so a second onShow keeps their texts and state.
        // All start hidden, and buildDetailPanel shows the subset an entry needs.
        if (this.menuButtons == null) {
            this.menuButtons = new MenuButton[9];
            this.menuButtons[0] = new MenuButton("", runtime, MainMenu.instance.getMainView(), this);
            this.menuButtons[1] = new MenuButton(ResourceUtil.getString("TXT_1_4_MI"), runtime, MainMenu.instance.getMainView(), this);
            this.menuButtons[2] = new MenuButton(ResourceUtil.getString("TXT_1_2_MI"), runtime, MainMenu.instance.getMainView(), this);
            this.menuButtons[3 + 0] = new MenuButton(ResourceUtil.getString("MS_EASY"), runtime, MainMenu.instance.getMainView(), this);
            this.menuButtons[3 + 1] = new MenuButton(ResourceUtil.getString("MS_MED"), runtime, MainMenu.instance.getMainView(), this);
            this.menuButtons[3 + 2] = new MenuButton(ResourceUtil.getString("MS_HARD"), runtime, MainMenu.instance.getMainView(), this);
            String faceToFaceText = ResourceUtil.getString("TXT_FACE_TO_FACE");
            MainMenu.instance.getMainView();
            // The race-type buttons use a different constructor from the others, passing this
            // screen and true instead of the main view.
            this.menuButtons[6 + 0] = new MenuButton(faceToFaceText, runtime, this, true);
            String driversBattleText = ResourceUtil.getString("TXT_DRIVERS_BATTLE");
            MainMenu.instance.getMainView();
            this.menuButtons[6 + 1] = new MenuButton(driversBattleText, runtime, this, true);
            String betAndRaceText = ResourceUtil.getString("TXT_BET_AND_RACE");
            MainMenu.instance.getMainView();
            this.menuButtons[6 + 2] = new MenuButton(betAndRaceText, runtime, this, true);

            for (int i = 0; i < this.menuButtons.length; i++) {
                this.menuButtons[i].hide();
            }
        }
    }

    /**
     * Bet buttons are checked first because they are not in menuButtons; each starts a fetch with
     * bet tier 1, 2 or 3 and closes the dialog.
     */
    public final void visit(UiBuilder runtime, Object target) {
        if (target == this.betButtonFirst) {
            OpponentFetcher.startFetch(selectedMode, this.getCarLevel(), selectedTab, 1);
            runtime.closeDialog();
            return;
        } else if (target == this.betButtonSecond) {
            OpponentFetcher.startFetch(selectedMode, this.getCarLevel(), selectedTab, 2);
            runtime.closeDialog();
            return;
        } else if (target == this.betButtonThird) {
            OpponentFetcher.startFetch(selectedMode, this.getCarLevel(), selectedTab, 3);
            runtime.closeDialog();
            return;
        }
        
        int buttonIndex;
        // Linear search for the target's slot; a target not in menuButtons leaves buttonIndex at
        // 9, which falls to the default case and does nothing.
        for (buttonIndex = 0; buttonIndex < this.menuButtons.length && this.menuButtons[buttonIndex] != target; buttonIndex++) {}

        switch (buttonIndex) {
        case 0:
            // Slot 0 is the action button, whose effect depends on which mode entry opened the
            // panel.
            switch (this.selectedIndex) {
            case 0:
                MainMenu.instance.getMainView().select(new GarageView().setNextScreenClass(ModeSelectionScreen.class), false);
                break;
            case 1:
                MainMenu.instance.getMainView().select(new RecordsMenu(), false);
                break;
            case 2:
                MainMenu.instance.getMainView().select(new CarSelectMenu().withScreenClass(ModeSelectionScreen.class), false);
                break;
            case 3:
                // Race type 2 asks for a bet first; the other types fetch at once with bet tier 0.
                if (selectedMode == 2) {
                    RacingView rootMenu = MainMenu.instance.getMainView();
                    MessageDialog dialog = new MessageDialog(runtime, MainMenu.instance.getMainView(), ResourceUtil.getString("TXT_BET_AND_RACE_SMALL"), ResourceUtil.getString("TXT_BET_AND_RACE_MSG"), true);
                    // Each bet label shows the base respect for the car level times one
                    // multiplier, e.g. a base of 10 with a multiplier of 3 shows 30.
                    int baseBet = OpponentFetcher.computeRespect(0, this.getCarLevel());
                    this.betButtonFirst = new MenuButton(ResourceUtil.getString("TXT_BET") + " " + baseBet * OpponentFetcher.BET_MULTIPLIERS[0] + " " + ResourceUtil.getString("TXT_RP"), runtime, rootMenu, ModeSelectionScreen.this);
                    this.betButtonSecond = new MenuButton(ResourceUtil.getString("TXT_BET") + " " + baseBet * OpponentFetcher.BET_MULTIPLIERS[1] + " " + ResourceUtil.getString("TXT_RP"), runtime, rootMenu, ModeSelectionScreen.this);
                    this.betButtonThird = new MenuButton(ResourceUtil.getString("TXT_BET") + " " + baseBet * OpponentFetcher.BET_MULTIPLIERS[2] + " " + ResourceUtil.getString("TXT_RP"), runtime, rootMenu, ModeSelectionScreen.this);
                    dialog.addButton(this.betButtonThird);
                    dialog.addButton(this.betButtonSecond);
                    dialog.addButton(this.betButtonFirst);
                    runtime.setDialog(dialog);
                } else {
                    OpponentFetcher.startFetch(selectedMode, this.getCarLevel(), selectedTab, 0);
                }
                break;
            case 4:
                MainMenu.instance.getMainView().select(new CareerStageScreen(), false);
                break;
            case 5:
                RewardCalculator.showResultDialog(this.getCarLevel(), selectedTab, selectedDifficulty);
                break;
            default:
                this.hideDetailPanel(runtime);
                MainMenu.instance.showToast("Not implemented yet! Sorry.");
                break;
            }
            break;
        case 1:
            // Slots 1 to 8 only change the stored choice, its highlight and the labels; nothing
            // starts until the action button is used.
            this.selectTab(RaceDistance.QUARTER_MILE);
            break;
        case 2:
            this.selectTab(RaceDistance.HALF_MILE);
            break;
        case 3:
            this.selectDifficulty(0);
            break;
        case 4:
            this.selectDifficulty(1);
            break;
        case 5:
            this.selectDifficulty(2);
            break;
        case 6:
            this.selectMode(0);
            break;
        case 7:
            this.selectMode(1);
            break;
        case 8:
            this.selectMode(2);
            break;
        default:
            break;
        }
    }

    /**
     * Stores the race type and recolours slots 6 to 8 so only the chosen one keeps the marking
     * colour. It then refreshes the cash and RP labels and the description. modeId must be 0 to 2,
     * since it indexes both the slots and descriptionKeys. rpLabel must already exist, which it
     * does once entry 3's panel has been built.
     */
    private void selectMode(int modeId) {
        selectedMode = modeId;

        this.menuButtons[6].resetColor();
        this.menuButtons[7].resetColor();
        this.menuButtons[8].resetColor();
        this.menuButtons[6 + modeId].setColor(-1426128896);

        int level = this.getCarLevel();
        this.cashLabel.setText("+" + ResourceUtil.getString("TXT_CASH").toUpperCase() + ": $" + OpponentFetcher.computePrize(modeId, level));

        if (modeId == 2) {
            // Bet mode shows a range instead of one value: base respect times the first and third
            // multipliers, e.g. base 10 with multipliers 1 and 3 gives +10-30 followed by the RP
            // text.
            int minBet = OpponentFetcher.computeRespect(0, level) * OpponentFetcher.BET_MULTIPLIERS[0];
            int maxBet = OpponentFetcher.computeRespect(0, level) * OpponentFetcher.BET_MULTIPLIERS[2];
            this.rpLabel.setText("+" + minBet + "-" + maxBet + ResourceUtil.getString("TXT_RP"));
        } else {
            this.rpLabel.setText("+" + OpponentFetcher.computeRespect(modeId, level) + ResourceUtil.getString("TXT_RP"));
        }

        String[] descriptionKeys = new String[] {
            "MS_F2F", "MS_DB", "MS_BNR"
        };
        this.showDescription(descriptionKeys[modeId]);
    }

    /**
     * Stores the difficulty, marks slot 3 plus diffIndex, and sets the cash label from the payout
     * for the car level and difficulty; cashLabel must already exist.
     */
    private void selectDifficulty(int diffIndex) {
        selectedDifficulty = diffIndex;

        this.menuButtons[3].resetColor();
        this.menuButtons[4].resetColor();
        this.menuButtons[5].resetColor();
        this.menuButtons[diffIndex + 3].setColor(-1426128896);

        int carLevel = this.getCarLevel();
        int cash = RewardCalculator.calcPayout(carLevel, selectedDifficulty);
        this.cashLabel.setText("+" + ResourceUtil.getString("TXT_CASH").toUpperCase() + ": $" + cash);
    }

    /**
     * Marks slot 1 for the quarter mile and slot 2 for any other value, each with its own colour;
     * the labels are left alone.
     */
    private void selectTab(int tabIndex) {
        selectedTab = tabIndex;

        this.menuButtons[1].resetColor();
        this.menuButtons[2].resetColor();
        if (tabIndex == RaceDistance.QUARTER_MILE) {
            this.menuButtons[1].setColor(-1442840321);
        } else {
            this.menuButtons[2].setColor(-872414977);
        }
    }

    /**
     * Creates the panel for selectedIndex and places the description lines and the action button
     * inside it. For entries 3 and 5 it also shows and lays out their option buttons, then applies
     * the stored choices.
     */
    private void buildDetailPanel(UiBuilder runtime) {
        int panelHeight = 108;
        
        if (modeIconPaths[this.selectedIndex] != null) {
            iconImage = runtime.loadImage(modeIconPaths[this.selectedIndex]).load();
            // With an icon, the height follows the image: a 60-pixel icon gives 60 + 54 = 114.
            panelHeight = iconImage.getHeight() + 9 * 6;
        }

        int panelWidth = 140;
        // Centres the panel horizontally and in the area under the header, e.g. screen 240 wide
        // gives buttonY = (240-140)/2 = 50.
        panel = runtime.createAnimatedSprite(runtime.getWidth() - panelWidth >> 1, header.getBarHeight() + (runtime.getHeight() - header.getBarHeight() - panelHeight >> 1), panelWidth, panelHeight, -872415232, true, 10);
        // The inner area sits one pixel in and three pixels smaller than the panel, one depth
        // above it so it draws on top.
        detailsSprite = runtime.createAnimatedSprite(1, 1, panelWidth - 3, panelHeight - 3, -3355444, false, panel.getDepth() + 1);
        modeNameLabel = new AnimatedText(ResourceUtil.getString(modeTitleKeys[this.selectedIndex]));
        modeNameLabel.setPosition(10, 4 + modeNameLabel.getTextHeight());
        runtime.addLabel(modeNameLabel);
        // The title strip spans the inner width and is four pixels taller than the name text.
        nameSprite = runtime.createAnimatedSprite(1, 1, panelWidth - 3, modeNameLabel.getTextHeight() + 4, -3355444, false, panel.getDepth() + 1);

        if (iconImage != null) {
            iconSprite = runtime.createSprite(iconImage, 0, 0, panel.getDepth() + 1);
            iconSprite.setPosition((panelWidth - iconSprite.getHeight()) >> 1, nameSprite.getWidth() + 3);
            panel.addChild(iconSprite);
        }

        panel.addChild(modeNameLabel);
        panel.addChild(detailsSprite);
        panel.addChild(nameSprite);

        // Description labels are made once and reused; hideDetailPanel only hides them.
        if (descriptionLines == null) {
            descriptionLines = new AnimatedText[3];
            descriptionLines[2] = new AnimatedText("");
            runtime.addLabel(descriptionLines[2]);
            descriptionLines[1] = new AnimatedText("");
            runtime.addLabel(descriptionLines[1]);
            descriptionLines[0] = new AnimatedText("");
            runtime.addLabel(descriptionLines[0]);
        }

        descriptionLines[2].setPosition(detailsSprite.getX() + 3, detailsSprite.getY() + detailsSprite.getWidth() - 3);
        descriptionLines[1].setPosition(descriptionLines[2].getX(), descriptionLines[2].getY() - 9);
        descriptionLines[0].setPosition(descriptionLines[1].getX(), descriptionLines[1].getY() - 9);

        // The action button goes 4 pixels in from the lower right corner of the inner area.
        menuButtons[0].setPosition(detailsSprite.getX() + detailsSprite.getHeight() - menuButtons[0].getWidth() - 4, detailsSprite.getY() + detailsSprite.getWidth() - menuButtons[0].getHeight() - 4);

        for (int i = 0; i < descriptionLines.length; i++) {
            // Each line is clipped to a 9-pixel band that ends 3 pixels left of the action button,
            // so long text is cut off before it reaches the button.
            descriptionLines[i].setClip(descriptionLines[i].getX(), descriptionLines[i].getY() - 9, menuButtons[0].getX() - 3 - descriptionLines[i].getX(), 9);
        }

        menuButtons[0].setText(ResourceUtil.getString(actionKeys[this.selectedIndex]));
        menuButtons[0].showPressed();
        menuButtons[0].show();
        // Key focus starts on the action button each time the panel opens.
        this.selectedButton = 0;

        if (this.selectedIndex == 5) {
            // distance buttons in the first column, difficulty buttons in the second
            int buttonY = nameSprite.getY() + nameSprite.getWidth() + 5;
            // The space left after two button widths is split by three for the margins, e.g. 137 -
            // 2*40 = 57 gives a padding of 19.
            int width = nameSprite.getHeight() - (menuButtons[0].getWidth() << 1);
            int padding = width / 3;
            int buttonX = nameSprite.getX() + padding;

            menuButtons[0 + 1].setPosition(buttonX, buttonY);
            menuButtons[0 + 1].show();
            menuButtons[0 + 1].hidePressed();
            // Each following button in a column goes 5 pixels below the previous one.
            buttonY += menuButtons[0 + 1].getHeight() + 5;

            menuButtons[0 + 2].setPosition(buttonX, buttonY);
            menuButtons[0 + 2].show();
            menuButtons[0 + 2].hidePressed();

            buttonY = nameSprite.getY() + nameSprite.getWidth() + 5;
            // The second column starts one padding to the right of the distance buttons.
            buttonX = menuButtons[0 + 2].getX() + menuButtons[0 + 2].getWidth() + padding;

            menuButtons[3 + 0].setPosition(buttonX, buttonY);
            menuButtons[3 + 0].show();
            menuButtons[3 + 0].hidePressed();
            buttonY += menuButtons[3 + 0].getHeight() + 5;

            menuButtons[3 + 1].setPosition(buttonX, buttonY);
            menuButtons[3 + 1].show();
            menuButtons[3 + 1].hidePressed();
            buttonY += menuButtons[3 + 1].getHeight() + 5;

            menuButtons[3 + 2].setPosition(buttonX, buttonY);
            menuButtons[3 + 2].show();
            menuButtons[3 + 2].hidePressed();

            // The cash label is anchored at the action button's right edge, 3 pixels above it.
            cashLabel = new AnimatedText("", menuButtons[0].getX() + menuButtons[0].getWidth(), menuButtons[0].getY() - 3);
            cashLabel.setAlign(-1123669).setFlags(8);
            runtime.addLabel(cashLabel);

            // Runs after cashLabel exists, since selectDifficulty writes to it; this restores the
            // stored difficulty and distance marks.
            selectDifficulty(this.selectedDifficulty);
            this.selectTab(this.selectedTab);
        } else if (this.selectedIndex == 3) {
            int buttonY = nameSprite.getY() + nameSprite.getWidth() + 5;
            // The same spacing rule, with three button widths taken off.
            int width = nameSprite.getHeight() - menuButtons[0].getWidth() * 3;
            int padding = width / 3;
            int buttonX = nameSprite.getX() + padding;

            menuButtons[6 + 0].setPosition(buttonX, buttonY);
            menuButtons[6 + 0].show();
            menuButtons[6 + 0].hidePressed();
            buttonY += menuButtons[6 + 0].getHeight() + 5;

            menuButtons[6 + 1].setPosition(buttonX, buttonY);
            menuButtons[6 + 1].show();
            menuButtons[6 + 1].hidePressed();
            buttonY += menuButtons[6 + 1].getHeight() + 5;

            menuButtons[6 + 2].setPosition(buttonX, buttonY);
            menuButtons[6 + 2].show();
            menuButtons[6 + 2].hidePressed();

            buttonY = nameSprite.getY() + nameSprite.getWidth() + 5;
            buttonX = menuButtons[6 + 0].getX() + menuButtons[6 + 0].getWidth() + padding;

            menuButtons[0 + 1].setPosition(buttonX, buttonY);
            menuButtons[0 + 1].show();
            menuButtons[0 + 1].hidePressed();
            buttonY += menuButtons[0 + 1].getHeight() + 5;

            menuButtons[0 + 2].setPosition(buttonX, buttonY);
            menuButtons[0 + 2].show();
            menuButtons[0 + 2].hidePressed();

            cashLabel = new AnimatedText("", menuButtons[0].getX() + menuButtons[0].getWidth(), menuButtons[0].getY() - 3);
            cashLabel.setAlign(-1123669).setFlags(8);
            runtime.addLabel(cashLabel);

            // The RP label sits 9 pixels above the cash label.
            rpLabel = new AnimatedText("", menuButtons[0].getX() + menuButtons[0].getWidth(), menuButtons[0].getY() - 9 - 3);
            rpLabel.setAlign(-7676417).setFlags(8);
            runtime.addLabel(rpLabel);

            // selectMode writes both labels, so it must come after they are created.
            this.selectMode(this.selectedMode);
            this.selectTab(this.selectedTab);
        }

        // Replaces the race-type text selectMode just showed, so the panel opens with the entry's
        // own description.
        this.showDescription(modeKeys[this.selectedIndex]);
        // The title stays hidden while the panel is up and is shown again by hideDetailPanel.
        this.titleLabel.setVisible(false);
    }

    /**
     * Undoes buildDetailPanel: removes the panel sprites, releases the icon and clears the fields,
     * so panel == null again routes input to the mode buttons. Description lines are only hidden
     * for reuse, while cashLabel and rpLabel are removed and created anew on the next open.
     */
    private void hideDetailPanel(UiBuilder runtime) {
        runtime.removeSprite(panel);
        runtime.removeSprite(detailsSprite);
        runtime.removeSprite(nameSprite);
        runtime.removeSprite(iconSprite);
        runtime.releaseImage(iconImage);
        runtime.removeLabel(modeNameLabel);
        panel = null;
        detailsSprite = null;
        nameSprite = null;
        iconSprite = null;
        iconImage = null;
        titleLabel.setVisible(true);

        for (int i = 0; i < menuButtons.length; i++) {
            menuButtons[i].hide();
        }

        descriptionLines[0].setVisible(false);
        descriptionLines[1].setVisible(false);
        descriptionLines[2].setVisible(false);
        runtime.removeLabel(cashLabel);
        runtime.removeLabel(rpLabel);
    }

    /**
     * Splits the text at newlines into at most three lines. Missing lines become empty and lines
     * past the third are dropped, e.g. "A\nB" shows A, B and an empty line.
     */
    private void showDescription(String resourceKey) {
        String fullText = ResourceUtil.getString(resourceKey);
        String[] descLines = ResourceUtil.split(fullText, "\n");
        this.descriptionLines[0].setText(descLines.length > 0 ? descLines[0] : "");
        this.descriptionLines[1].setText(descLines.length > 1 ? descLines[1] : "");
        this.descriptionLines[2].setText(descLines.length > 2 ? descLines[2] : "");
        this.descriptionLines[0].setVisible(true);
        this.descriptionLines[1].setVisible(true);
        this.descriptionLines[2].setVisible(true);
    }

    public final void onTick(UiBuilder runtime, long tickCount) {
    }

    /**
     * The header gets the first chance at the pointer; otherwise the mode buttons take it while no
     * panel is shown and the panel buttons while one is.
     */
    public final void onPress(UiBuilder runtime, float x, float y) {
        if (this.header.pointerPressed(runtime, x, y)) {
            return;
        }

        if (this.panel == null) {
            for (int i = 0; i < this.modeButtons.length; i++) {
                if (this.modeButtons[i].handlePress(x, y)) {
                    // Pressing a mode button already selects it and shows its title; the panel
                    // opens on release.
                    this.titleLabel.setText(ResourceUtil.getString(modeTitleKeys[i]));
                    this.selectedIndex = i;
                    return;
                }
            }

            // A press that hits no mode button clears the title.
            this.titleLabel.setText("");
        } else {
            for (int i = 0; i < this.menuButtons.length; i++) {
                if (this.menuButtons[i].handlePress(x, y)) {
                    return;
                }
            }
        }
    }

    public final void onRelease(UiBuilder runtime, float x, float y) {
        if (this.header.pointerReleased(runtime, x, y)) {
            return;
        }

        if (this.panel == null) {
            for (int i = 0; i < this.modeButtons.length; i++) {
                if (this.modeButtons[i].handleRelease(runtime, x, y)) {
                    // Release opens the panel for the entry selectedIndex was set to in onPress.
                    this.buildDetailPanel(runtime);
                    return;
                }
            }
        } else {
            for (int i = 0; i < this.menuButtons.length; i++) {
                if (this.menuButtons[i].handleRelease(runtime, x, y)) {
                    return;
                }
            }
        }
    }

    public final void onKeyDown(UiBuilder runtime, int keyCode) {
    }

    /**
     * Routes keys by state: header focused, panel open, or mode-button rows.
     */
    public final void onKeyUp(UiBuilder runtime, int keyCode) {
        if (this.header.isActive()) {
            this.header.onKeyPressed(runtime, keyCode);

            // From the header, key 1 returns to entries 0 to 2 and key 6 to entries 3 to 5, so
            // repeated key 1 cycles entry 0, entry 3, header, entry 0.
            if (keyCode == 1) {
                this.header.setActive(false);
                if (this.selectedIndex >= 3) {
                    this.selectedIndex -= 3;
                }
            } else if (keyCode == 6) {
                this.header.setActive(false);
                if (this.selectedIndex < 3) {
                    this.selectedIndex += 3;
                }
            }

            if (!this.header.isActive()) {
                this.modeButtons[this.selectedIndex].showPressed();
                this.titleLabel.setText(ResourceUtil.getString(modeTitleKeys[this.selectedIndex]));
            }
            return;
        }

        if (this.panel != null) {
            int prevSelected = this.selectedButton;

            // Vertical keys move within a column and wrap through the action button. For entry 5,
            // key 1 goes 0, 5, 4, 3, 0 and 2, 1, 0, while key 6 goes 0, 3, 4, 5, 0 and 1, 2, 0.
            // Entry 3 does the same with slots 6 to 8. Other entries keep focus on slot 0.
            if (keyCode == 1) {
                if (this.selectedIndex == 5) {
                    if (this.selectedButton == 0) {
                        this.selectedButton = 5;
                    } else if (this.selectedButton <= 5 && this.selectedButton > 3) {
                        this.selectedButton--;
                    } else if (this.selectedButton == 2) {
                        this.selectedButton = 1;
                    } else {
                        this.selectedButton = 0;
                    }
                } else if (this.selectedIndex == 3) {
                    if (this.selectedButton == 0) {
                        this.selectedButton = 8;
                    } else if (this.selectedButton <= 8 && this.selectedButton > 6) {
                        this.selectedButton--;
                    } else if (this.selectedButton == 2) {
                        this.selectedButton = 1;
                    } else {
                        this.selectedButton = 0;
                    }
                }
            } else if (keyCode == 6) {
                if (this.selectedIndex == 5) {
                    if (this.selectedButton == 0) {
                        this.selectedButton = 3;
                    } else if (this.selectedButton >= 3 && this.selectedButton < 5) {
                        this.selectedButton++;
                    } else if (this.selectedButton == 1) {
                        this.selectedButton = 2;
                    } else {
                        this.selectedButton = 0;
                    }
                } else if (this.selectedIndex == 3) {
                    if (this.selectedButton == 0) {
                        this.selectedButton = 6;
                    } else if (this.selectedButton >= 6 && this.selectedButton < 8) {
                        this.selectedButton++;
                    } else if (this.selectedButton == 1) {
                        this.selectedButton = 2;
                    } else {
                        this.selectedButton = 0;
                    }
                }
            } else if (keyCode == 2 || keyCode == 5) {
                // Keys 2 and 5 both jump between columns by a fixed table, e.g. for entry 5 slot 3
                // goes to 1 and slot 2 goes to 4.
                if (this.selectedIndex == 5) {
                    if (this.selectedButton == 0 || this.selectedButton == 4 || this.selectedButton == 5) {
                        this.selectedButton = 2;
                    } else if (this.selectedButton == 3) {
                        this.selectedButton = 1;
                    } else if (this.selectedButton == 2) {
                        this.selectedButton = 4;
                    } else {
                        this.selectedButton = 3;
                    }
                } else if (this.selectedIndex == 3) {
                    if (this.selectedButton == 0) {
                        this.selectedButton = 8;
                    } else if (this.selectedButton == 8) {
                        this.selectedButton = 2;
                    } else if (this.selectedButton == 6) {
                        this.selectedButton = 1;
                    } else if (this.selectedButton == 2) {
                        this.selectedButton = 7;
                    } else if (this.selectedButton == 7) {
                        this.selectedButton = 2;
                    } else {
                        this.selectedButton = 6;
                    }
                }
            } else if (keyCode == 8 || keyCode == -6) {
                // Keys 8 and -6 activate the focused panel button.
                this.menuButtons[this.selectedButton].activate(runtime);
                this.menuButtons[this.selectedButton].showPressed();
            }

            // Moves the pressed look from the old focus to the new one.
            if (prevSelected != this.selectedButton) {
                this.menuButtons[prevSelected].hidePressed();
                this.menuButtons[this.selectedButton].showPressed();
            }
        } else {
            int prevIndex = this.selectedIndex;

            // Keys 2 and 5 step within a row and wrap inside it: key 2 goes from 0 to 2 and from 3
            // to 5, and key 5 goes from 2 to 0 and from 5 to 3.
            if (keyCode == 2) {
                this.selectedIndex--;
                if (this.selectedIndex == -1) {
                    this.selectedIndex = 2;
                } else if (this.selectedIndex == 2) {
                    this.selectedIndex = this.modeButtons.length - 1;
                }
            } else if (keyCode == 5) {
                this.selectedIndex++;
                if (this.selectedIndex == this.modeButtons.length) {
                    this.selectedIndex = 3;
                } else if (this.selectedIndex == 3) {
                    this.selectedIndex = 0;
                }
            } else if (keyCode == 1) {
                if (this.selectedIndex >= 3) {
                    this.header.setActive(true);
                } else {
                    this.selectedIndex += 3;
                }

                if (this.selectedIndex >= this.modeButtons.length) {
                    this.selectedIndex = this.modeButtons.length - 1;
                }
            } else if (keyCode == 6) {
                if (this.selectedIndex < 3) {
                    this.header.setActive(true);
                } else {
                    this.selectedIndex -= 3;
                }
            } else if (keyCode == 8 || keyCode == -6) {
                this.buildDetailPanel(runtime);
            }

            // Entering the header clears the row highlight even when the index did not change.
            if (prevIndex != this.selectedIndex || this.header.isActive()) {
                this.modeButtons[prevIndex].hidePressed();
                if (!this.header.isActive()) {
                    this.modeButtons[this.selectedIndex].showPressed();
                    this.titleLabel.setText(ResourceUtil.getString(modeTitleKeys[this.selectedIndex]));
                }
            }
        }
    }

    /**
     * Derives the level once from the selected car: the tile for the car's tier receives its stats
     * and reports a tier from power. Any exception sets the level to 0, which is then cached like
     * a real value.
     */
    private int getCarLevel() {
        GameView rootMenu = MainMenu.instance.getMainView();

        if (this.cachedCarLevel == -1) {
            try {
                CarTuning carState = rootMenu.getSelectedCar();
                CarModel car = rootMenu.getTile(carState.tier);
                car.setLevels(carState.toStatArray());
                this.cachedCarLevel = car.getTierFromPower();
            } catch (Exception ex) {
                this.cachedCarLevel = 0;
                System.out.println("Exception: ModeSelectionView.getCurrentCarLevel -> " + ex.getMessage());
            }
        }

        return this.cachedCarLevel;
    }

    /**
     * Back closes an open panel and returns true to consume the event; with no panel it returns
     * false so the caller handles it.
     */
    public final boolean onBack(UiBuilder manager) {
        if (this.panel != null) {
            this.hideDetailPanel(manager);
            return true;
        }
        return false;
    }
}
