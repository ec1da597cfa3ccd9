/*
 * Shows cars in pages of six, laid out as a 2 by 3 grid below a cash box bar, with page markers
 * underneath. Pages change by horizontal swipe, by tapping a marker, or by left and right keys on
 * the marker row. Tapping or firing on a filled slot picks that car, which is sent either to the
 * main view or to SELECTED_CAR_IDX_SHOP as its tier, and onBack then leaves the screen.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class ShopMenu implements ScreenListener {
    static {
        new Random();
    }

    private final Class screenClass;
    /**
     * True with the one-argument constructor: cars are then reread from the main view on each
     * show, and onBack opens a new screenClass instance.
     */
    private boolean useMainMenuCars = true;
    private Car[] cars = null;

    /**
     * Holds the point where the current press began, with (0, 0) meaning no press is recorded.
     */
    private final SceneNode scrollOffset = new SceneNode();
    private boolean ready = false;

    private final CarSlot[][] carSlots = new CarSlot[2][3];

    private AnimatedItem[] pageMarkers;
    private AnimatedItem selectionFrame;

    private int pageSpacing = 0;

    private CashboxMenu cashbox;

    private int focusRow = 3;   // 0 = cash box
                                // 1-2 = car slot rows
                                // 3 = page markers

    private int focusColumn = 0;
    /**
     * Stays -1 until onShow selects page 0, so that first selectPage call is never skipped as a
     * repeat.
     */
    private int selectedPage = -1;
    /**
     * Slot highlighted by key navigation, or null when focus is on the cash box or the page
     * markers.
     */
    private CarSlot focusedSlot;

    private static final int BORDER = 3;

    // helper for load class
    private static Class bgClass;

    public ShopMenu(final Class screenClass) {
        this.screenClass = screenClass;
    }

    public ShopMenu(Class screenClass, final Vector vector) {
        this.screenClass = screenClass;
        this.cars = toCarArray(vector);
        this.useMainMenuCars = false;
    }

    @Override
    public final void onShow(final UiBuilder ui, final GameView view) {
        ui.loadImage("graphics/menu/shop_bg.png");
        this.cashbox = new CashboxMenu(ui, view, this.getClass());
        this.cashbox.updateValues(view.getMoney(), view.getRp());
        this.cashbox.start();
        final Sprite2 bg = ui.loadImage("graphics/menu/shop_bg.png");
        ui.createSprite(bg, 0, this.cashbox.getBarHeight(), 1);
        ui.createAnimatedSprite(0, this.cashbox.getBarHeight(), ui.getWidth(), ui.getHeight(), 0x88000000, true, 2);

        if (this.useMainMenuCars) {
            this.cars = toCarArray(MainMenu.instance.getMainView().getList());
        }

        // Rounds up to whole pages of six with at least one page, so 13 cars give 3 pages and 0
        // cars give 1.
        int numPages = Math.max(1, cars.length / 6 + (cars.length % 6 > 0 ? 1 : 0));
        pageMarkers = new AnimatedItem[numPages];

        // The rows sit 42 pixels apart around the vertical centre: topRow starts 41 pixels above
        // the middle and bottomRow 1 below it.
        final int topRow = (ui.getHeight() >> 1) - 1 - 40;
        final int bottomRow = (ui.getHeight() >> 1) + 1;

        // Generate 6 car slots (3 columns x 2 rows)
        for (int row = 0; row < carSlots.length; ++row) {
            for (int col = 0; col < carSlots[row].length; ++col) {
                final CarSlot slot = new CarSlot(this);
                slot.setFrameOffset(3 + (col * 53), row == 0 ? topRow : bottomRow);
                carSlots[row][col] = slot;
            }
        }

        // Show nav ribbon at bottom
        pageSpacing = BORDER + 4;
        // Centres the marker ribbon. With 3 markers, spacing 7 and width 240, startX is 120 - 7 -
        // 1 = 112, which puts markers at 112, 119 and 126.
        final int startX = (ui.getWidth() >> 1) - (pageMarkers.length >> 1) * pageSpacing - 1;
        // baseY sits midway between the screen bottom and 40 pixels below bottomRow.
        final int baseY = ui.getHeight() - ((ui.getHeight() - (bottomRow + 40)) >> 1) - 1;

        // The 6x6 frame sits 2 pixels up and left of a 3x3 marker so that it surrounds it;
        // selectPage moves it the same way.
        selectionFrame = ui.createAnimatedSprite(startX - 2, baseY - 2, 6, 6, 0xff2cf7f9, false, 7);

        for (int i = 0; i < pageMarkers.length; ++i) {
            final AnimatedItem marker = ui.createAnimatedSprite(startX + i * pageSpacing, baseY, BORDER, BORDER, 0xff2cf7f9, true, 7);
            pageMarkers[i] = marker;
        }

        selectPage(0);
        ready = true;
    }

    private static Car[] toCarArray(Vector vector) {
        final Car[] array = new Car[vector.size()];
        final Enumeration elements = vector.elements();

        int i = 0;
        while (elements.hasMoreElements()) {
            array[i++] = (Car) elements.nextElement();
        }

        return array;
    }

    @Override
    public final void onTick(final UiBuilder ui, long ms) {
        cashbox.update(ui, ms);
    }

    @Override
    public final void onPress(final UiBuilder ui, float x, float y) {
        if (!ready) return;

        // Only the first press point is kept; onRelease resets it to (0, 0).
        if (scrollOffset.getX() == 0 && scrollOffset.getY() == 0) {
            scrollOffset.setPosition((int) x, (int) y);
        }

        for (int row = 0; row < carSlots.length; ++row) {
            for (int col = 0; col < carSlots[row].length; ++col) {
                final CarSlot slot = carSlots[row][col];
                slot.hideSelector();
                if (slot.hitTest(x, y)) {
                    slot.showSelector();
                }
            }
        }

        cashbox.pointerPressed(ui, x, y);
    }

    @Override
    public final void onRelease(final UiBuilder ui, float x, float y) {
        if (!ready) return;

        // Swipe page scroll
        if (Math.abs(scrollOffset.getX() - x) > 20.0f) {
            if (scrollOffset.getX() > x) {
                selectPage(selectedPage + 1);
            }
            if (scrollOffset.getX() < x) {
                selectPage(selectedPage - 1);
            }
        }
        // Car selection
        else {
            for (int row = 0; row < carSlots.length; ++row) {
                for (int col = 0; col < carSlots[row].length; ++col) {
                    final CarSlot slot;

                    // Only slots holding a car react, and picking one leaves at once, skipping the
                    // reset and marker checks below.
                    if ((slot = carSlots[row][col]).hitTest(x, y) && slot.getCar() != null) {
                        slot.hideSelector();

                        if (useMainMenuCars) {
                            MainMenu.instance.getMainView().setSelectedCar(slot.getCar().carId);
                        } else {
                            GameState.putInt("SELECTED_CAR_IDX_SHOP", slot.getCar().tier);
                        }

                        this.onBack(ui);
                        return;
                    }
                }
            }
        }

        scrollOffset.setPosition(0, 0);
        cashbox.pointerReleased(ui, x, y);

        for (int i = 0; i < pageMarkers.length; ++i) {
            if (pageMarkers[i].collides(x, y, BORDER)) {
                selectPage(i);
                break;
            }
        }
    }

    @Override
    public final void onKeyUp(final UiBuilder ui, int keyCode) {
        final int upKey = 1;
        final int downKey = 6;
        final int leftKey = 2;
        final int rightKey = 5;
        final int fireKey = 8;
        final int softKey = -6;

        if (keyCode == upKey || keyCode == downKey) {
            if (focusedSlot != null) {
                focusedSlot.hideSelector();
                focusedSlot = null;
            }

            cashbox.setActive(false);

            // Focus wraps through four rows: up from the cash box goes to the markers, and down
            // from the markers goes to the cash box.
            focusRow += keyCode == upKey ? -1 : 1;
            if (focusRow < 0) {
                focusRow = 3;
            } else if (focusRow > 3) {
                focusRow = 0;
            }

            if (focusRow == 0) {
                cashbox.setActive(true);
                return;
            }

            if (focusRow == 1 || focusRow == 2) {
                // Search leftwards from the current column for a visible slot
                focusColumn++;
                do {
                    focusColumn--;
                    focusedSlot = carSlots[focusRow - 1][focusColumn];
                } while (!focusedSlot.isFrameShown() && focusColumn != 0);

                // An empty row sends a down move on to the marker row, and an up move to the first
                // slot of the top row.
                if (!focusedSlot.isFrameShown()) {
                    focusColumn = 0;
                    if (keyCode == downKey) {
                        focusRow = 3;
                        focusedSlot = null;
                    } else {
                        focusRow = 1;
                        focusColumn = 0;
                        focusedSlot = carSlots[focusRow - 1][focusColumn];
                    }
                }

                if (focusedSlot != null) {
                    focusedSlot.showSelector();
                }
            }

            return;
        }

        // Let CashboxMenu process other keys while it has focus
        if (cashbox.isActive()) {
            cashbox.onKeyPressed(ui, keyCode);
            return;
        }

        if (keyCode == leftKey || keyCode == rightKey) {
            if (focusRow == 3) {
                selectPage(selectedPage + (keyCode == leftKey ? -1 : 1));
                return;
            }

            if (focusedSlot != null) {
                focusedSlot.hideSelector();
                focusedSlot = null;
            }

            final int startColumn = focusColumn;
            // Steps one column at a time with wrap-around, skipping hidden slots, and stops after
            // a full circle if no slot in the row is shown.
            do {
                focusColumn += keyCode == leftKey ? -1 : 1;

                if (focusColumn < 0) {
                    focusColumn = carSlots[0].length - 1;
                } else if (focusColumn > carSlots[0].length - 1) {
                    focusColumn = 0;
                }

                focusedSlot = carSlots[focusRow - 1][focusColumn];
            }
            while (!focusedSlot.isFrameShown() && focusColumn != startColumn);

            focusedSlot.showSelector();
            return;
        }

        // Fire/enter on car slot
        if (keyCode == fireKey || keyCode == softKey) {
            // Only the two slot rows can pick a car, and only when the focused slot holds one.
            if ((focusRow == 1 || focusRow == 2) && focusedSlot.getCar() != null) {
                focusedSlot.hideSelector();

                if (useMainMenuCars) {
                    MainMenu.instance.getMainView().setSelectedCar(focusedSlot.getCar().carId);
                } else {
                    GameState.putInt("SELECTED_CAR_IDX_SHOP", focusedSlot.getCar().tier);
                }

                focusedSlot = null;
                this.onBack(ui);
            }
        }
    }

    @Override
    public final void onKeyDown(final UiBuilder ui, final int key) {
    }

    private void selectPage(int index) {
        // Returns early when the page is already shown. Out-of-range indexes wrap, so -1 means the
        // last page.
        if (index == selectedPage) return;

        final int lastPage = pageMarkers.length - 1;

        if (index < 0) {
            index = lastPage;
        } else if (index > lastPage) {
            index = 0;
        }

        // Fills slots row by row, starting at car index page × 6. On page 1 with 8 cars, cars 6
        // and 7 fill the first two top slots and the other four slots are hidden.
        int i = index * 6;

        for (int row = 0; row < carSlots.length; ++row) {
            for (int col = 0; col < carSlots[row].length; ++col) {
                final CarSlot slot = carSlots[row][col];

                if (i >= cars.length) {
                    slot.setFrameShown(false);
                    slot.setCar(null);
                } else {
                    slot.setCar(cars[i++]);
                    slot.setFrameShown(true);
                }
            }
        }

        selectionFrame.setPosition(pageMarkers[index].getX() - 2, pageMarkers[index].getY() - 2);
        selectedPage = index;
    }

    @Override
    public final boolean onBack(final UiBuilder ui) {
        try {
            if (screenClass == null) return false;

            if (useMainMenuCars) {
                MainMenu.instance.getMainView().select((ScreenListener) screenClass.newInstance(), false);
                return true;
            }

            // bgClass caches CarLotView.class. When cars were passed in, only a CarLotView origin
            // is reopened, using the shared filter.
            if (screenClass == (bgClass == null ? (bgClass = CarLotView.class) : bgClass)) {
                MainMenu.instance.getMainView().select(new CarLotView(CarLotView.filter, MainMenu.instance.getMainView()), false);
                return true;
            }

            return false;
        } catch (Exception exception) {
            return false;
        }
    }
}
