/*
 * Shows one button per offer from RacingView.instance, each with an icon, its RP amount and its
 * price. When there are no offers it shows an error dialog with a single OK button instead.
 * Selection works by touch through onPress and onRelease, and by keys through onKeyUp, which wraps
 * the highlighted index. Choosing an offer starts its purchase. Both that and the OK button then
 * leave through onBack, which opens the screen class given to the constructor.
 */
package unnamed;

public final class PaymentScreen implements ScreenListener, Visitor {
    /**
     * Number of offer buttons. It is static and reset on every onShow, and while it is 0 the input
     * handlers do nothing.
     */
    private static int count = 0;

    private GameView manager;
    private MenuButton[] buttons;
    private RpOffer[] items;
    private MenuButton okButton;

    /**
     * Index of the button highlighted for key navigation.
     */
    private int selected = 0;

    private static Class backgroundClass;

    private Class nextClass;

    public PaymentScreen(Class nextClass) {
        this.nextClass = nextClass;
    }

    public final void onShow(final UiBuilder ui, final GameView manager) {
        this.manager = manager;
        ui.setBackgroundColor(0xff000000);

        count = 0;

        items = RacingView.instance.getVirtualGoods();

        if (items == null || items.length <= 0) {
            final MessageDialog dialog = new MessageDialog(ui, this.manager, ResourceUtil.getString("TXT_PURCHASE_RP"), ResourceUtil.getString("TXT_SELL_ERR"), false);
            okButton = new MenuButton(ResourceUtil.getString("TXT_OK"), ui, this.manager, this);
            dialog.addButton(okButton);

            ui.setDialog(dialog);

            return;
        }

        count = items.length;
        final Sprite2 buttonSprite = ui.loadImage("graphics/menu/pay_button.png").load();
        final Sprite2 iconsSprite = ui.loadImage("graphics/menu/pay_icons.png").load();

        final int x = (ui.getWidth() - buttonSprite.getWidth()) / 2;
        // Splits the free height into count + 1 gaps. With height 320, button height 40 and 3
        // offers, space is 50 and the first y is 50, so the buttons sit at 50, 140 and 230.
        final int space = (ui.getHeight() - (buttonSprite.getHeight() * count)) / (count + 1);
        int y = (ui.getHeight() - (buttonSprite.getHeight() * count) - (space * (count - 1))) / 2;

        // Baseline that centres 9-pixel text vertically in the button: a 40-pixel button gives 15
        // + 9 = 24.
        final int titleY = (buttonSprite.getHeight() - 9) / 2 + 9;

        buttons = new MenuButton[count];
        for (int i = 0; i < buttons.length; i++) {
            final AnimatedItem normalSprite = ui.createSprite(buttonSprite, 0, 0, 1);

            buttons[i] = new MenuButton(normalSprite, "", 3, ui, manager, this);
            buttons[i].setPosition(x, y);

            final AnimatedItem icon = ui.createSprite(iconsSprite, buttons[i].getX() + 3, buttons[i].getY() + 5, 2);
            icon.setScale(3, 2);
            icon.setFrameIndex(i);

            final AnimatedText title = new AnimatedText(items[i].getAmount() + "RP", buttons[i].getX() + 25 + 25, buttons[i].getY() + titleY);
            title.setFlags(1);
            // Label text spans the 9 pixels above its baseline, so the clip starts at y - 9.
            title.setClip(buttons[i].getX() + 25, title.getY() - 9, 50, 9);

            ui.addLabel(title);

            final AnimatedText price = new AnimatedText(items[i].getPrice() + "" + items[i].getCost(), buttons[i].getX() + 79 + 22, buttons[i].getY() + titleY);
            price.setFlags(1).setAlign(0xff000000);
            price.setClip(buttons[i].getX() + 79, price.getY() - 9, 45, 9);

            ui.addLabel(price);

            y += buttons[i].getHeight() + space;
        }

        buttons[selected].showPressed();
    }

    public final void visit(final UiBuilder ui, final Object element) {
        if (element == okButton) {
            ui.closeDialog();
            onBack(ui);
            return;
        }

        if (count != 0) {
            // This local index shadows the field, so a touch choice leaves the keyboard highlight
            // unchanged.
            int selected = -1;

            for (int i = 0; i < buttons.length; i++) {
                if (element == buttons[i]) {
                    selected = i;
                    break;
                }
            }

            if (selected != -1) {
                RacingView.instance.startPurchase(items[selected]);
                onBack(ui);
            }
        }
    }

    public final void onTick(final UiBuilder ui, final long deltaMs) {
    }

    public final void onPress(final UiBuilder ui, final float x, final float y) {
        if (count == 0) return;

        boolean handledPress = false;

        // Once a button claims the press, every later button is cleared instead of tested.
        for (int i = 0; i < buttons.length; i++) {
            if (!handledPress) {
                handledPress = buttons[i].handlePress(x, y);
            } else {
                buttons[i].hidePressed();
            }
        }
    }

    public final void onRelease(final UiBuilder ui, final float x, final float y) {
        if (count == 0) return;

        for (int i = 0; i < buttons.length; i++) {
            // Stops at the first button that takes the release.
            if (buttons[i].handleRelease(ui, x, y)) break;
        }
    }

    public final boolean onBack(final UiBuilder ui) {
        // Returns false without navigating when no next screen was given; a failed reflective
        // creation also ends in false.
        if (nextClass == null) return false;

        try {
            // backgroundClass caches the CarLotView class. A match goes to a fresh
            // CarLotView, and any other class is created through its no-argument constructor.
            if (nextClass == (backgroundClass != null ? backgroundClass : (backgroundClass = CarLotView.class))) {
                manager.select(new CarLotView(CarLotView.filter, manager), false);
            } else {
                // The class needs a no-argument constructor and must implement ScreenListener;
                // otherwise the exception is printed and false is returned.
                manager.select((ScreenListener) nextClass.newInstance(), false);
            }

            return true;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public final void onKeyDown(final UiBuilder ui, final int keyCode) {
    }

    public final void onKeyUp(final UiBuilder ui, final int keyCode) {
        if (count == 0) return;

        final int oldSelect = selected;

        // Code 6 moves forward, 1 moves back, and 8 or -6 activates the highlighted button.
        if (keyCode == 6) selected++;
        else if (keyCode == 1) selected--;
        else if (keyCode == 8 || keyCode == -6) {
            buttons[selected].activate(ui);
            buttons[selected].showPressed();
        }

        // Wraps around: with 3 buttons, moving forward from index 2 gives 3, which becomes 0.
        if (selected >= buttons.length) selected = 0;
        else if (selected < 0) selected = buttons.length - 1;

        if (oldSelect != selected) {
            buttons[oldSelect].hidePressed();
            buttons[selected].showPressed();
        }
    }

}
