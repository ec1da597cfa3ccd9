/*
 * Builds and runs a player profile screen with three pages (general statistics, per-car statistics
 * and achievements) switched by tabs, a fourth tab that opens dialog 100, and a CashboxMenu bar
 * fed with money and RP. onShow creates every sprite once, hides all three pages and shows the
 * general one. showPage swaps the visible page and works out whether it needs scrolling, storing
 * the Y limits that onTick later steps between while a held flag is set. Pointer and key handlers
 * set those held flags, the focus mode and the tab highlight; keyboard focus moves among the tabs,
 * the scroll bar, the scroll arrows and the button bar.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

import java.util.Vector;

public final class ProfileScreen implements ScreenListener, Visitor {
    private GameView profile;
    private SceneNode currentPage;
    private SceneNode generalPage, carStatsPage, trophiesPage;
    private MenuButton[] tabs;
    /**
     * focusMode is 0 while keyboard focus is on the tabs, 1 on the scroll bar and 2 on the scroll
     * arrows; an active button bar takes precedence over all three. selectedTab is the
     * keyboard-highlighted tab, 0 to 3, and is changed only by keys, never by a pointer press or
     * by visit.
     */
    private int focusMode = 0, selectedTab;
    private Sprite2 trophyIcon;
    private AnimatedItem scrollBar, scrollUpArrow, scrollDownArrow;
    private CashboxMenu buttonBar;
    /**
     * Y limits set by showPage for the current page: scrollTopY is the largest Y, with the start
     * of the content showing, and scrollBottomY the smallest, with the last row at the bottom of
     * the clip.
     */
    private int scrollTopY, scrollBottomY;
    private boolean scrollUpHeld, scrollDownHeld;
    /**
     * Held flags are set by presses or keys and consumed by onTick; each next-time value holds
     * when the following 9-pixel step may run, 0 meaning no step has run yet, so the first step
     * happens at once.
     */
    private long scrollUpNextTime, scrollDownNextTime;

    /**
     * Must run before any other handler, since every other method dereferences the tabs, pages,
     * arrows and bar created here. The pages are positioned and hidden here, and the showPage call
     * at the end sets the general page's final position and scroll limits.
     */
    public final void onShow(UiBuilder ui, GameView gameView) {
        profile = gameView;
        ui.setBackgroundColor(0xff000000);
        trophyIcon = ui.loadImage("graphics/menu/trophy.png").load();
        tabs = new MenuButton[4];

        tabs[0] = new MenuButton(ResourceUtil.getString("TXT_GENERAL").toUpperCase(), ui, gameView, this);
        // Tabs sit 4 pixels above the bottom edge, each 3 pixels right of the previous one; with
        // 60-pixel-wide tabs they land at x 3, 66, 129 and 192.
        int tabY = ui.getHeight() - tabs[0].getHeight() - 4;
        tabs[0].setPosition(3, tabY);

        int tab1X = 3 + tabs[0].getWidth() + 3;
        tabs[1] = new MenuButton(ResourceUtil.getString("TXT_CAR_STATS").toUpperCase(), ui, gameView, this);
        tabs[1].setPosition(tab1X, tabY);

        int tab2X = tab1X + tabs[1].getWidth() + 3;
        tabs[2] = new MenuButton(ResourceUtil.getString("TXT_TROPHIES").toUpperCase(), ui, gameView, this);
        tabs[2].setPosition(tab2X, tabY);

        int tab3X = tab2X + tabs[2].getWidth() + 3;
        tabs[3] = new MenuButton(ResourceUtil.getString("TXT_CHANGE_NAME_BIG").toUpperCase(), ui, gameView, this);
        tabs[3].setPosition(tab3X, tabY);

        buttonBar = new CashboxMenu(ui, gameView, ProfileScreen.class);
        // start() runs before getBarHeight() is first read below; every vertical offset on this
        // screen is measured from that height.
        buttonBar.start();

        // Scroll bar elements
        scrollBar = ui.createAnimatedSprite(1, buttonBar.getBarHeight(),
                ui.getWidth() - 3, ui.getHeight() - buttonBar.getBarHeight() - tabs[3].getHeight() - 9,
                0xff2183bc, false, 1);

        // The up triangle has its apex at (arrowCX, arrowCY) and its base 5 pixels lower spanning
        // 5 pixels either side; the down triangle has its flat edge at arrowCY from arrowCX + 15
        // to + 25 and its apex 5 pixels lower, 20 pixels right of the up apex.
        int arrowCX = (ui.getWidth() >> 1) - 7;
        int arrowCY = ui.getHeight() - tabs[3].getHeight() - 9 - 7;
        scrollUpArrow = ui.createTriangle(arrowCX, arrowCY, arrowCX + 5, arrowCY + 5,
                arrowCX - 5, arrowCY + 5, 0xff2183bc, true, 2);
        scrollDownArrow = ui.createTriangle(arrowCX + 15, arrowCY, arrowCX + 15 + 10, arrowCY,
                arrowCX + 15 + 5, arrowCY + 5, 0xff2183bc, true, 2);

        // ============ CREATE GENERAL STATS PAGE ============
        CarStats cs = gameView.getPlayerStats();
        // Rows are 9 pixels apart: the first row is created at y 9, and the later rows, its
        // children, at y 9, 18 and so on up to 72, one multiple of textY per row.
        final int textY = 9;
        int valueRight = ui.getWidth() - 5;

        // The first row becomes the page root and every other row is its child. It passes x 5 and
        // right valueRight while later rows pass x 0 and right valueRight - 5, so createStatRow
        // creates every value at x right - x = valueRight - 5.
        AnimatedText page = createStatRow(ui,
                ResourceUtil.getString("TXT_GENERAL_STATS_2"),
                new StringBuffer().append(cs.wins).append("/").append(cs.races).toString(),
                5, valueRight, textY);

        // A NaN best time shows the TXT_GENERAL_STATS_4 text instead of a number; otherwise the
        // stored value is divided by 1000 and shown to three decimals, so 12345 becomes 12.345
        // followed by the second sign.
        page.addChild(createStatRow(ui,
                ResourceUtil.getString("TXT_GENERAL_STATS_3"),
                !Float.isNaN(cs.bestTimeFirst)
                        ? StringFormatter.getInstance().start("%.3f ").append2(ResourceUtil.getString("TXT_SECOND_SIGN")).addFloat(cs.bestTimeFirst / 1000.0F).toString()
                        : ResourceUtil.getString("TXT_GENERAL_STATS_4"),
                0, valueRight - 5, textY));

        page.addChild(createStatRow(ui,
                ResourceUtil.getString("TXT_GENERAL_STATS_5"),
                !Float.isNaN(cs.bestTimeSecond)
                        ? StringFormatter.getInstance().start("%.3f ").append2(ResourceUtil.getString("TXT_SECOND_SIGN")).addFloat(cs.bestTimeSecond / 1000.0F).toString()
                        : ResourceUtil.getString("TXT_GENERAL_STATS_4"),
                0, valueRight - 5, textY * 2));

        page.addChild(createStatRow(ui,
                ResourceUtil.getString("TXT_GENERAL_STATS_6"),
                Integer.toString(cs.upgrades),
                0, valueRight - 5, textY * 3));

        page.addChild(createStatRow(ui,
                ResourceUtil.getString("TXT_GENERAL_STATS_7"),
                Integer.toString(cs.rpEarned),
                0, valueRight - 5, textY * 4));

        page.addChild(createStatRow(ui,
                ResourceUtil.getString("TXT_GENERAL_STATS_8"),
                Integer.toString(cs.moneyEarned),
                0, valueRight - 5, textY * 5));

        // totalTime is divided by 1609.344, the number of metres in a mile, before UnitFormatter
        // formats it.
        page.addChild(createStatRow(ui,
                ResourceUtil.getString("TXT_GENERAL_STATS_9"),
                UnitFormatter.formatLength(cs.totalTime / 1609.344F),
                0, valueRight - 5, textY * 6));

        page.addChild(createStatRow(ui,
                ResourceUtil.getString("TXT_GENERAL_STATS_10"),
                Integer.toString(cs.distance),
                0, valueRight - 5, textY * 7));

        // This count comes from the static RacingView.carStore, not from the CarStats object used
        // by the rows above.
        page.addChild(createStatRow(ui,
                ResourceUtil.getString("TXT_GENERAL_STATS_15"),
                Integer.toString(RacingView.carStore.countCompleted()),
                0, valueRight - 5, textY * 8));

        generalPage = page;
        // All three pages start hidden at the same offset below the button bar; showPage replaces
        // this Y when a page is shown.
        generalPage.setY(buttonBar.getBarHeight() + 9);
        generalPage.setVisible(false);

        // ============ CREATE CAR STATS PAGE ============
        carStatsPage = createCarStatsPage(ui, gameView);
        carStatsPage.setY(buttonBar.getBarHeight() + 9);
        carStatsPage.setVisible(false);

        // ============ CREATE TROPHIES PAGE ============
        trophiesPage = createAchievementsPage(ui);
        trophiesPage.setY(buttonBar.getBarHeight() + 9);
        trophiesPage.setVisible(false);

        // Show general tab by default
        tabs[0].showPressed();
        showPage(ui, generalPage);
    }

    /**
     * Returns the label text as the row node with the value text attached as its child, both
     * registered with ui. The value sits at x right - x and y 0 with flag 8, the flag every
     * right-hand column on this screen is given.
     */
    private static AnimatedText createStatRow(UiBuilder ui, String label, String value, int x, int right, int y) {
        AnimatedText leftText = new AnimatedText(label, x, y);
        ui.addSprite(leftText);

        AnimatedText rightText = new AnimatedText(value, right - x, 0.0F).setFlags(8);
        ui.addSprite(rightText);
        leftText.addChild(rightText);
        return leftText;
    }

    /**
     * Called from onShow and visit. Hides the previous page, then measures the new one by its last
     * child: if that child's Y plus text height passes the scroll bar's getWidth() value,
     * scrolling is enabled with a clip set; otherwise both arrows are hidden and ui.reset() is
     * called. The cast needs the last child to be an AnimatedText, which each of the three page
     * builders here produces.
     */
    private void showPage(UiBuilder ui, SceneNode page) {
        if (currentPage != null) {
            currentPage.setVisible(false);
        }

        currentPage = page;
        // Clears any scroll offset left from an earlier visit; the final Y is set again at the end
        // either way.
        currentPage.setY(0);

        // Calculate scroll range for this page
        Vector children = currentPage.getChildren();
        if (children != null) {
            // Check if page content taller than area
            AnimatedText lastChild = (AnimatedText) children.lastElement();
            int contentBottom = lastChild.getY() + lastChild.getTextHeight();
            int areaBottom = scrollBar.getWidth();
            if (contentBottom > areaBottom) {
                // The usable height is reduced by 10 before both the lower limit and the clip
                // height use it.
                areaBottom -= 10;
                // A freshly shown page starts at its top, so only the down arrow can apply.
                scrollUpArrow.setVisible(false);
                scrollDownArrow.setVisible(true);
                scrollTopY = buttonBar.getBarHeight() + 9 + 2;
                // Worked example: a bar height of 20 gives scrollTopY 31; an area of 100 reduced
                // to 90 and content ending at 150 give scrollBottomY 90 + 31 - 150 = -29, so
                // onTick moves the page between Y 31 and -29.
                scrollBottomY = areaBottom + scrollTopY - contentBottom;
                ui.setClip(3, scrollTopY - 9, ui.getWidth() - 4, areaBottom);
            } else {
                scrollUpArrow.setVisible(false);
                scrollDownArrow.setVisible(false);
                ui.reset();
            }
        } else {
            scrollUpArrow.setVisible(false);
            scrollDownArrow.setVisible(false);
            ui.reset();
        }

        // Every page is shown at scrollTopY's value, so switching tabs always starts at the top of
        // the content.
        currentPage.setY(buttonBar.getBarHeight() + 9 + 2);
        currentPage.setVisible(true);
    }

    /**
     * data is compared by identity against the four tabs, and anything else is ignored;
     * selectedTab is not updated here, so the keyboard highlight can differ from the page shown.
     */
    public final void visit(UiBuilder ui, Object data) {
        if (data == tabs[3]) {
            // Change name
            MainMenu.instance.showDialog(100);
        } else if (data == tabs[0]) {
            // General page
            showPage(ui, generalPage);
        } else if (data == tabs[1]) {
            // Car stats page
            showPage(ui, carStatsPage);
        } else if (data == tabs[2]) {
            // Trophies page
            showPage(ui, trophiesPage);
        }
    }

    /**
     * Refreshes the bar with the current money and RP on every tick, then applies at most one
     * 9-pixel step per direction per call, no more often than every 250 ms, while a held flag is
     * set.
     */
    public final void onTick(UiBuilder ui, long currentTime) {
        buttonBar.updateValues(profile.getMoney(), profile.getRp());
        buttonBar.update(ui, currentTime);

        // Handle held scroll arrows
        if (scrollUpHeld && (scrollUpNextTime == 0L || scrollUpNextTime < System.currentTimeMillis())) {
            scrollUpNextTime = System.currentTimeMillis() + 250L;
            if (currentPage.getY() + 9 < scrollTopY) {
                currentPage.setY(currentPage.getY() + 9);
                scrollDownArrow.setVisible(true);
            } else {
                currentPage.setY(scrollTopY);
                scrollUpArrow.setVisible(false);
            }
        }

        // Scrolling down steps the other way: from Y 31 with a limit of -29 it visits 22, 13, 4,
        // -5, -14 and -23, then snaps to -29 because -32 is not above the limit, and hides the
        // down arrow.
        if (scrollDownHeld && (scrollDownNextTime == 0L || scrollDownNextTime < System.currentTimeMillis())) {
            scrollDownNextTime = System.currentTimeMillis() + 250L;
            if (currentPage.getY() - 9 > scrollBottomY) {
                currentPage.setY(currentPage.getY() - 9);
                scrollUpArrow.setVisible(true);
            } else {
                currentPage.setY(scrollBottomY);
                scrollDownArrow.setVisible(false);
            }
        }
    }

    /**
     * Tabs get first claim: the first whose handlePress returns true consumes the press and every
     * later tab loses its pressed look, while tabs before it are left as they were.
     */
    public final void onPress(UiBuilder ui, float x, float y) {
        boolean consumed = false;

        // Check tab presses
        for (int i = 0; i < tabs.length; i++) {
            if (!consumed) {
                consumed = tabs[i].handlePress(x, y);
            } else {
                tabs[i].hidePressed();
            }
        }

        // Only a press that neither a tab nor the button bar took, made while an arrow is visible,
        // reaches the scroll bar. A hit on the bar highlights the bar and both arrows and sets a
        // held flag for each visible arrow within 20 units of the press; a press elsewhere
        // restores the normal colour.
        if (!consumed && !buttonBar.pointerPressed(ui, x, y)
                && (scrollDownArrow.isVisible() || scrollUpArrow.isVisible())) {
            if (scrollBar.collides(x, y, 0.0F)) {
                scrollBar.setColor(0xfffc2729);
                scrollDownArrow.setColor(0xfffc2729);
                scrollUpArrow.setColor(0xfffc2729);
                scrollUpHeld = scrollUpArrow.isVisible() && scrollUpArrow.collides(x, y, 20.0F);
                scrollDownHeld = scrollDownArrow.isVisible() && scrollDownArrow.collides(x, y, 20.0F);
            } else {
                scrollBar.setColor(0xff2183bc);
                scrollDownArrow.setColor(0xff2183bc);
                scrollUpArrow.setColor(0xff2183bc);
            }
        }
    }

    /**
     * Any key-down stops held scrolling, including the scrolling that keys 1 and 6 start in arrow
     * mode in onKeyUp.
     */
    public final void onKeyDown(UiBuilder ui, int keyCode) {
        scrollUpHeld = false;
        scrollDownHeld = false;
    }

    /**
     * Highlights and held flags are cleared first, so any release stops scrolling; then the tabs,
     * and after them the button bar, may handle the release, stopping at the first that does.
     */
    public final void onRelease(UiBuilder ui, float x, float y) {
        scrollBar.setColor(0xff2183bc);
        scrollDownArrow.setColor(0xff2183bc);
        scrollUpArrow.setColor(0xff2183bc);
        scrollUpHeld = false;
        scrollDownHeld = false;

        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].handleRelease(ui, x, y)) {
                return;
            }
        }

        if (buttonBar.pointerReleased(ui, x, y)) {
            return;
        }
    }

    /**
     * Keys act on key-up. Keys 1 and 6 move focus in opposite cycles: 1 goes tabs, scroll bar,
     * button bar, tabs and 6 goes tabs, button bar, scroll bar, tabs, with the scroll bar skipped
     * while neither arrow is visible. In arrow mode they instead start held scrolling up or down,
     * which lasts until the next key-down.
     */
    public final void onKeyUp(UiBuilder ui, int keyCode) {
        if (keyCode == 1) {
            if (buttonBar.isActive()) {
                buttonBar.setActive(false);
                tabs[selectedTab].showPressed();
            } else if (focusMode == 1) {
                focusMode = 0;
                scrollBar.setColor(0xff2183bc);
                buttonBar.setActive(true);
            } else if (focusMode == 2) {
                scrollUpHeld = keyCode == 1;
                scrollDownHeld = false;
            } else {
                tabs[selectedTab].hidePressed();
                if (scrollUpArrow.isVisible() || scrollDownArrow.isVisible()) {
                    focusMode = 1;
                    scrollBar.setColor(0xfffc2729);
                } else {
                    buttonBar.setActive(true);
                }
            }
        } else if (keyCode == 6) {
            if (buttonBar.isActive()) {
                buttonBar.setActive(false);
                if (scrollUpArrow.isVisible() || scrollDownArrow.isVisible()) {
                    focusMode = 1;
                    scrollBar.setColor(0xfffc2729);
                } else {
                    tabs[selectedTab].showPressed();
                }
            } else if (focusMode == 1) {
                focusMode = 0;
                scrollBar.setColor(0xff2183bc);
                tabs[selectedTab].showPressed();
            } else if (focusMode == 2) {
                scrollUpHeld = false;
                scrollDownHeld = keyCode == 6;
            } else {
                tabs[selectedTab].hidePressed();
                buttonBar.setActive(true);
            }
        } else if (buttonBar.isActive()) {
            buttonBar.onKeyPressed(ui, keyCode);
        } else if (keyCode == -6 || keyCode == 8) {
            if (focusMode == 1) {
                focusMode = 2;
                scrollUpArrow.setColor(0xfffc2729);
                scrollDownArrow.setColor(0xfffc2729);
            } else if (focusMode == 2) {
                focusMode = 1;
                scrollUpArrow.setColor(0xff2183bc);
                scrollDownArrow.setColor(0xff2183bc);
            } else {
                tabs[selectedTab].activate(ui);
                tabs[selectedTab].showPressed();
            }
        } else if (focusMode == 0) {
            int oldTab = selectedTab;
            if (keyCode == 2) {
                selectedTab--;
                if (selectedTab < 0) {
                    selectedTab = tabs.length - 1;
                }
            } else if (keyCode == 5) {
                selectedTab++;
                if (selectedTab >= tabs.length) {
                    selectedTab = 0;
                }
            }
            if (oldTab != selectedTab) {
                tabs[oldTab].hidePressed();
                tabs[selectedTab].showPressed();
            }
        }
    }

    /**
     * Returns true, reporting the back action as handled, after switching to a new MainScreen.
     */
    public final boolean onBack(UiBuilder ui) {
        profile.select(new MainScreen(), false);
        return true;
    }

    // ============ ACHIEVEMENTS PAGE ============

    private AnimatedText createAchievementsPage(UiBuilder ui) {
        // The header text node is the page root and every icon and label is its child; trophyIcon
        // must already be loaded, as onShow does before calling this.
        int valueRight = ui.getWidth() - 5;
        int valueLeft = valueRight - 5;
        final int lineHeight = 9;

        Vector achievements = Achievement.getAllAchievements();

        // Count completed
        int completed = 0;
        // The completed count feeds the header, so 4 finished out of 12 gives the unlocked text
        // followed by ": 4/12".
        for (int i = 0; i < achievements.size(); i++) {
            if (((Achievement) achievements.elementAt(i)).isCompleted()) {
                completed++;
            }
        }

        // Header
        String headerText = StringFormatter.getInstance()
                .start(ResourceUtil.getString("TXT_ACHIEVEMENTS_UNLOCKED"))
                .append2(": %d/%d").addInt(completed).addInt(achievements.size())
                .toString();
        AnimatedText page = new AnimatedText(headerText, 5.0F, 0.0F);
        ui.addSprite(page);

        int currentY = 0;

        for (int i = 0; i < achievements.size(); i++) {
            Achievement ach = (Achievement) achievements.elementAt(i);
            currentY += 5;

            // Trophy icon (completed = frame 2, in progress = frame 0)
            AnimatedItem trophyItem = new AnimatedItem(trophyIcon);
            ui.addSprite(trophyItem);
            // The icon is centred over the two 9-pixel lines; a 12-pixel-tall icon goes 3 pixels
            // below currentY.
            trophyItem.setPosition(5, currentY + (lineHeight * 2 - trophyIcon.getHeight()) / 2);
            trophyItem.setScale(3, 1);
            trophyItem.setFrameIndex(ach.isCompleted() ? 2 : 0);
            page.addChild(trophyItem);

            // Header text
            currentY += lineHeight;
            AnimatedText headerLabel = new AnimatedText(ach.header.toUpperCase(), trophyItem.getRight() + 10, currentY)
                    .setAlign(ach.isCompleted() ? 0xff8addff : 0xffffffff);
            ui.addSprite(headerLabel);
            page.addChild(headerLabel);

            // Reward text (top right)
            AnimatedText rewardLabel = new AnimatedText(
                    new StringBuffer().append("+").append(ach.reward).append(" ").append(ResourceUtil.getString("TXT_RP")).toString(),
                    ui.getWidth() - 5 - page.getX(), currentY)
                    .setFlags(8);
            // The reward is created at ui width - 5 - page x, width - 10 with the root at x 5, and
            // flag 8; its measured width then limits the header clip to valueLeft - header x -
            // reward width - 15.
            rewardLabel.setAlign(ach.isCompleted() ? 0xff8addff : 0xff888888);
            ui.addSprite(rewardLabel);

            // Clip header to avoid overlapping reward
            headerLabel.setClip(headerLabel.getX(), headerLabel.getY() - headerLabel.getTextHeight(),
                    valueLeft - headerLabel.getX() - rewardLabel.getTextWidth() - 15, headerLabel.getTextHeight());
            page.addChild(rewardLabel);

            // Description line
            String descText;
            // Whole-number progress and target are shown as integers, with progress capped at the
            // target, except speeds and distances in metric units, which are converted below. The
            // test keeps only two decimals, so 2.004 still counts as whole.
            boolean isRound = (int) (ach.progress * 100.0F) % 100 == 0 && (int) (ach.target * 100.0F) % 100 == 0
                    && !((Achievement.varIndexes[ach.index] == 6 || Achievement.varIndexes[ach.index] == 9) && GameState.isMetricWeight());

            // Round case: progress 7 of target 5 shows (5/5) and 3 of 5 shows (3/5); progress 2.5
            // fails the test because 250 % 100 is 50, and goes to the two-decimal branch at the
            // end.
            if (isRound) {
                float displayProgress = Math.min(ach.progress, ach.target);
                descText = StringFormatter.getInstance()
                        .start(ach.description)
                        .append2(" (%1$d/%2$d)")
                        .addInt((int) displayProgress).addInt((int) ach.target)
                        .toString();
            } else if (Achievement.varIndexes[ach.index] == 6 && GameState.isMetricWeight()) {
                // Convert MPH to KPH in description
                ach.description = ResourceUtil.replace(ach.description, Integer.toString((int) ach.target),
                        Integer.toString((int) UnitFormatter.toKilometres(ach.target)));
                // The metric branches write the converted text back into ach.description,
                // replacing the integer target with its kilometre value and the unit label, then
                // show progress to two decimals over the converted integer target.
                ach.description = ResourceUtil.replace(ach.description, ResourceUtil.getString("MPH"), UnitFormatter.speedMetric.toUpperCase());
                descText = StringFormatter.getInstance()
                        .start(ach.description).append2(" (%.2f/%d)")
                        .addFloat(UnitFormatter.toKilometres(ach.progress))
                        .addInt((int) UnitFormatter.toKilometres(ach.target))
                        .toString();
            } else if (Achievement.varIndexes[ach.index] == 9 && GameState.isMetricWeight()) {
                // Convert miles to km
                ach.description = ResourceUtil.replace(ach.description, Integer.toString((int) ach.target),
                        Integer.toString((int) UnitFormatter.toKilometres(ach.target)));
                // Same rewrite as the speed branch, with the miles label replaced by
                // UnitFormatter.lengthMetric, which is not upper-cased here.
                ach.description = ResourceUtil.replace(ach.description,
                        ResourceUtil.getString("TXT_MILES_LABEL"), UnitFormatter.lengthMetric);
                descText = StringFormatter.getInstance()
                        .start(ach.description).append2(" (%.2f/%d)")
                        .addFloat(UnitFormatter.toKilometres(ach.progress))
                        .addInt((int) UnitFormatter.toKilometres(ach.target))
                        .toString();
            } else {
                // Any other case shows both numbers to two decimals, such as (1.50/2.25).
                descText = StringFormatter.getInstance()
                        .start(ach.description).append2(" (%.2f/%.2f)")
                        .addFloat(ach.progress).addFloat(ach.target)
                        .toString();
            }

            currentY += lineHeight;
            // The description is clipped to end at valueLeft, which is ui width minus 10.
            AnimatedText descLabel = new AnimatedText(descText, trophyItem.getRight() + 10, currentY)
                    .setAlign(0xff888888);
            ui.addSprite(descLabel);
            page.addChild(descLabel);

            // Clip description
            descLabel.setClip(descLabel.getX(), descLabel.getY() - descLabel.getTextHeight(),
                    valueLeft - descLabel.getX(), descLabel.getTextHeight());
        }
        return page;
    }

    // ============ CAR STATS PAGE ============

    private static SceneNode createCarStatsPage(UiBuilder ui, GameView gameView) {
        // page stays null until the first car builds; that car's name node becomes the page and
        // all later rows are its children. An empty list gives a blank text node as the page, and
        // if every car throws, null is returned.
        SceneNode page = null;
        Vector carList = gameView.getList();

        if (carList.isEmpty()) {
            page = new AnimatedText("");
        } else {
            int valueRight = ui.getWidth() - 5;
            int valueLeft = valueRight - 5;
            final int lineHeight = 9;
            // Each car uses four 9-pixel lines plus a 5-pixel gap: the first car's name is created
            // at y 9 and its stat lines at 9, 18 and 27, after which currentY is 32 and the second
            // car's name goes to 41.
            int currentY = lineHeight;

            for (int i = 0; i < carList.size(); i++) {
                // A car that fails to build is logged and skipped; the first car that builds
                // becomes the page.
                try {
                    Car car = (Car) carList.elementAt(i);
                    // getTile supplies a model for the car's tier and setLevels applies the car's
                    // stat array to it before peak force and tier are read from it.
                    CarModel clone = gameView.getTile(car.tier);
                    clone.setLevels(car.toStatArray());

                    // Car name
                    AnimatedText nameText = new AnimatedText(car.name,
                            page == null ? 5.0F : 0.0F,
                            page == null ? currentY : (currentY += lineHeight));
                    ui.addSprite(nameText);

                    if (page == null) {
                        page = nameText;
                    } else {
                        page.addChild(nameText);
                    }

                    // Power
                    AnimatedText powerText = new AnimatedText(
                            UnitFormatter.formatPower(clone.getPeakForce() / 1000.0F),
                            valueLeft, 0.0F)
                            .setFlags(8);
                    ui.addSprite(powerText);

                    // Tier
                    AnimatedText tierText = new AnimatedText(
                            new StringBuffer().append("L").append(clone.getTierFromPower() + 1).toString(),
                            valueLeft - powerText.getTextWidth() - 15, 0.0F)
                            .setFlags(8);
                    // The tier label reads L followed by the model's tier plus one, so tier 0
                    // shows L1, placed at valueLeft minus the power text's width minus 15; the
                    // name is then clipped to end at the tier's x minus its width minus 15.
                    ui.addSprite(tierText);
                    nameText.addChild(tierText);
                    nameText.addChild(powerText);

                    // Clip name to avoid overlapping tier
                    nameText.setClip(nameText.getX(), nameText.getY() - nameText.getTextHeight(),
                            tierText.getX() - tierText.getTextWidth() - 15 - nameText.getX(), nameText.getTextHeight());

                    // Upgrade stats
                    Vector3 upgrades = car.getUpgrades();

                    // X component, in seconds
                    AnimatedText maxAccelText = new AnimatedText(
                            new StringBuffer().append(ResourceUtil.getString("TXT_GENERAL_STATS_12"))
                                    .append(upgrades.xComponent == 0.0F ?
                                            " ?" :
                                            StringFormatter.getInstance().start(" %.3f ")
                                                    .append2(ResourceUtil.getString("TXT_SECOND_SIGN"))
                                                    .addFloat(upgrades.xComponent / 1000.0F).toString())
                                    .toString(),
                            20.0F, page == nameText ? currentY : (currentY += lineHeight))
                            .setAlign(0xffeedaab);
                    // For the first car the name node is the page itself, so this first stat line
                    // reuses currentY instead of advancing it.
                    ui.addSprite(maxAccelText);
                    maxAccelText.setClip(maxAccelText.getX(), maxAccelText.getY() - maxAccelText.getTextHeight(),
                            valueRight - maxAccelText.getX(), maxAccelText.getTextHeight());
                    // A zero component shows " ?" instead of a value; otherwise it is divided by
                    // 1000 and shown to three decimals with the second sign, so 11234 gives
                    // 11.234.
                    page.addChild(maxAccelText);

                    // Y component, in seconds
                    AnimatedText maxSlowText = new AnimatedText(
                            new StringBuffer().append(ResourceUtil.getString("TXT_GENERAL_STATS_13"))
                                    .append(upgrades.yComponent == 0.0F ?
                                            " ?" :
                                            StringFormatter.getInstance().start(" %.3f ")
                                                    .append2(ResourceUtil.getString("TXT_SECOND_SIGN"))
                                                    .addFloat(upgrades.yComponent / 1000.0F).toString())
                                    .toString(),
                            20.0F, currentY += lineHeight)
                            .setAlign(0xffeedaab);
                    ui.addSprite(maxSlowText);
                    maxSlowText.setClip(maxSlowText.getX(), maxSlowText.getY() - maxSlowText.getTextHeight(),
                            valueRight - maxSlowText.getX(), maxSlowText.getTextHeight());
                    page.addChild(maxSlowText);

                    // Z component, formatted as a speed
                    AnimatedText maxSpeedText = new AnimatedText(
                            new StringBuffer().append(ResourceUtil.getString("TXT_GENERAL_STATS_14"))
                                    .append(upgrades.zComponent == 0.0F ?
                                            " ?" :
                                            new StringBuffer().append(" ").append(UnitFormatter.formatSpeed(upgrades.zComponent)).toString())
                                    .toString(),
                            20.0F, currentY += lineHeight)
                            .setAlign(0xffeedaab);
                    // The Z component goes to UnitFormatter.formatSpeed without the division by
                    // 1000 applied to X and Y.
                    ui.addSprite(maxSpeedText);
                    maxSpeedText.setClip(maxSpeedText.getX(), maxSpeedText.getY() - maxSpeedText.getTextHeight(),
                            valueRight - maxSpeedText.getX(), maxSpeedText.getTextHeight());
                    page.addChild(maxSpeedText);

                    currentY += 5;
                } catch (Exception ex) {
                    // Rows added before the exception stay on the page; only the rest of that car
                    // is skipped.
                    ex.printStackTrace();
                }
            }
        }
        return page;
    }
}
