/*
 * Builds and runs a message box: a translucent full-screen overlay, a dialog box holding a title
 * strip and a body panel, an optional tutor image, word-wrapped body lines, and a row of
 * MenuButtons. The constructor builds the widget tree, setMessage fills in the body and addButton
 * lays out the buttons. draw paints them in layering order, and detach removes them all from the
 * UiBuilder. Input comes in through handlePress, handleTouch and handleKey, which pass it on to
 * the buttons, and selectedIndex tracks the button highlighted by the keys. As the Visitor handed
 * to the cancel button, visit closes the dialog.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MessageDialog implements Visitor {
    private AnimatedItem overlay;
    private AnimatedItem dialogBox;
    private AnimatedItem messagePanel;
    private AnimatedText titleLabel;
    private AnimatedItem bodyPanel;
    private AnimatedText[] bodyLines;
    private MenuButton[] buttons;
    /**
     * Index into buttons of the button highlighted by the keys; handleKey moves it and activates
     * the button it points to.
     */
    private int selectedIndex = 0;
    /**
     * The tutor id this dialog was built with; setMessage reads it.
     */
    private int tutorIndex = 0;
    private boolean cancelable = true;

    /**
     * Only stored and returned here; this class never reads it for its own behaviour.
     */
    private int state;

    private AnimatedItem tutorWidget;
    private Sprite2 tutorImage;

    public MessageDialog(UiBuilder builder, GameView gameView, String title, String body, boolean cancelable) {
        this(builder, gameView, title, body, false, cancelable);
    }

    /**
     * withColorBar true becomes tutor id 0, and false becomes -1, which loads no tutor image.
     */
    public MessageDialog(UiBuilder builder, GameView gameView, String title, String body, boolean withColorBar, boolean cancelable) {
        this(builder, gameView, title, body, withColorBar ? 0 : -1, cancelable);
    }

    /**
     * A tutor id of 0 or more loads "graphics/menu/dialog_tutor" + id + ".png", so id 2 loads
     * dialog_tutor2.png; a negative id leaves tutorImage null.
     */
    public MessageDialog(UiBuilder builder, GameView gameView, String title, String body, int tutorId, boolean cancelable) {
        this.tutorIndex = tutorId;
        if (tutorId >= 0) {
            tutorImage = builder.loadImage("graphics/menu/dialog_tutor" + tutorId + ".png").load();
        }

        this.overlay = builder.createAnimatedSprite(0, 0, builder.getWidth(), builder.getHeight(), 0xaa000000, true, 0);

        // The panel is exactly the screen size, so offsetX and offsetY both work out to 0; the
        // halving formula moves the box only if the panel size differs from the screen size.
        int panelWidth = builder.getWidth();
        int bodyHeight = builder.getHeight();
        int offsetX = (builder.getWidth() - panelWidth) >> 1;
        int offsetY = (builder.getHeight() - bodyHeight) >> 1;

        this.dialogBox = builder.createAnimatedSprite(offsetX, offsetY, panelWidth, bodyHeight, 0xaa000000, true, 0);

        titleLabel = new AnimatedText("");
        titleLabel.setAlign(0xff8addff).setFlags(1);
        titleLabel.setText(title.toUpperCase());
        // Centres the title horizontally at half the panel width, one text height plus 2 below the
        // top, and clips it to that single line so a long title is cut off.
        titleLabel.setPosition(panelWidth >> 1, 2 + titleLabel.getTextHeight());
        titleLabel.setClip(offsetX + 3, titleLabel.getY() - titleLabel.getTextHeight(), panelWidth - 7, titleLabel.getTextHeight());

        messagePanel = builder.createAnimatedSprite(1, 1, panelWidth - 3, titleLabel.getTextHeight() + 3, 0xffcccccc, false, 0);
        dialogBox.addChild(messagePanel);
        dialogBox.addChild(titleLabel);

        // The body starts 3 pixels below the title strip, at the title height plus 6, and fills
        // the rest of the box. For example, with a box height of 320 and a title height of 15, it
        // starts at y 21 and is 297 high.
        bodyPanel = builder.createAnimatedSprite(1, titleLabel.getTextHeight() + 3 + 3, panelWidth - 3, bodyHeight - (titleLabel.getTextHeight() + 5) - 3, 0xffcccccc, false, 0);
        dialogBox.addChild(bodyPanel);

        if (tutorImage != null) {
            // Anchors the tutor sprite so it ends at the body panel's far corner. This class
            // measures the panel's x extent with getHeight() and its y extent with getWidth()
            // here, in setMessage and in addButton, so all three must stay matched.
            tutorWidget = builder.createSprite(tutorImage, bodyPanel.getX() + bodyPanel.getHeight() - tutorImage.getWidth(), bodyPanel.getY() + bodyPanel.getWidth() - tutorImage.getHeight(), 0);
        }

        // Has to run after tutorWidget is set, because setMessage reads the tutor widget's height
        // whenever tutorIndex is 0 or more.
        setMessage(builder, body);
        this.cancelable = cancelable;
        if (cancelable) {
            // The cancel button is given this dialog as its Visitor, and visit closes the dialog.
            addButton(new MenuButton(ResourceUtil.getString("TXT_CANCEL").toUpperCase(), builder, gameView, this));
        }
    }

    public final void visit(UiBuilder builder, Object param) {
        builder.closeDialog();
    }

    public final void draw(GraphicsContext graphics) {
        // Panels first, then the text, then the buttons
        overlay.paint(graphics);
        dialogBox.paint(graphics);
        messagePanel.paint(graphics);
        bodyPanel.paint(graphics);
        if (tutorWidget != null) {
            tutorWidget.paint(graphics);
        }
        titleLabel.paint(graphics);
        for (int i = 0; i < bodyLines.length; i++) {
            bodyLines[i].paint(graphics);
        }

        // The pressed button is drawn last so it stays on top
        MenuButton selected = null;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isPressed()) {
                selected = buttons[i];
            } else {
                buttons[i].paint(graphics);
            }
        }

        if (selected != null) {
            selected.paint(graphics);
        }
    }

    public final boolean isCancelable() {
        return cancelable;
    }

    /**
     * Adds the new button at index 0, shows it pressed and hides the highlight on the previous
     * selection. It then spreads all buttons evenly across the body: the gap is (extent - n *
     * width) / (n + 1), so two buttons 80 wide on an extent of 240 get a gap of 26 and sit at x
     * offsets 26 and 132. Every button is assumed to be as wide and as tall as buttons[0].
     */
    public final void addButton(MenuButton button) {
        if (buttons != null) {
            buttons[selectedIndex].hidePressed();
        }

        button.showPressed();
        int arrayLength = buttons == null ? 1 : buttons.length + 1;

        MenuButton[] temp = new MenuButton[arrayLength];
        for (int i = 1; i < arrayLength; i++) {
            temp[i] = buttons[i - 1];
        }

        temp[0] = button;
        buttons = temp;

        int spacingX = (bodyPanel.getHeight() - (buttons.length * buttons[0].getWidth())) / (buttons.length + 1);
        int nextX = bodyPanel.getX() + spacingX;
        // Places the button row 3 pixels above the bottom edge of the body panel.
        int nextY = bodyPanel.getY() + bodyPanel.getWidth() - buttons[0].getHeight() - 3;

        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setPosition(nextX, nextY);
            nextX += buttons[0].getWidth() + spacingX;
        }
    }

    /**
     * Removes every widget this dialog created and releases the tutor image; tutorWidget and
     * tutorImage are passed along even when no tutor was loaded, in which case both are null.
     */
    public final void detach(UiBuilder builder) {
        builder.removeSprite(overlay);
        builder.removeSprite(dialogBox);
        builder.removeSprite(messagePanel);
        builder.removeSprite(bodyPanel);
        builder.removeSprite(tutorWidget);
        builder.removeLabel(titleLabel);
        builder.releaseImage(tutorImage);
        for (int i = 0; i < bodyLines.length; i++) {
            builder.removeLabel(bodyLines[i]);
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].removeFrom(builder);
        }
    }

    /**
     * Detaches the previous lines from bodyPanel first, so calling this again replaces the text
     * instead of stacking it. It wraps the message at the panel extent minus 10, and also minus
     * the tutor widget's height when a tutor is used. The first line sits at 3 plus one text
     * height, and each following line one text height lower.
     */
    public final void setMessage(UiBuilder builder, String message) {
        if (bodyLines != null) {
            for (int i = 0; i < bodyLines.length; i++) {
                bodyPanel.removeChild(bodyLines[i]);
            }
        }

        // Used only to read the default text height for the first line's position.
        AnimatedText dummy = new AnimatedText("", 0.0F, 0.0F);
        int clipWidth = bodyPanel.getHeight() - 10 - ((tutorIndex >= 0)? tutorWidget.getHeight(): 0);
        Vector lines = builder.wrapText(message, clipWidth, 0, ' ');

        bodyLines = new AnimatedText[lines.size()];
        int nextY = 3 + dummy.getTextHeight();

        for (int i = 0; i < lines.size(); i++) {
            AnimatedText text = new AnimatedText((String)lines.elementAt(i), 3.0F, nextY);
            bodyPanel.addChild(text);
            bodyLines[i] = text;
            nextY += text.getTextHeight();
        }
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final MenuButton getButton(int index) {
        // An index past the end returns null, while a negative index throws
        // ArrayIndexOutOfBoundsException.
        return index < buttons.length ? buttons[index] : null;
    }

    /**
     * The first button that accepts the press wins, and every button after it has its highlight
     * hidden. Buttons before the winner keep whatever state their own handlePress left them in.
     */
    public final boolean handlePress(UiBuilder builder, float screenX, float screenY) {
        boolean isPressHandled = false;
        for (int i = 0; i < buttons.length; i++) {
            if (!isPressHandled) {
                isPressHandled = buttons[i].handlePress(screenX, screenY);
            } else {
                buttons[i].hidePressed();
            }
        }

        return isPressHandled;
    }

    /**
     * Offers the release to each button in order and stops at the first one that accepts it, so
     * later buttons are not asked.
     */
    public final boolean handleTouch(UiBuilder builder, float screenX, float screenY) {
        boolean isTouchHandled = false;
        for (int i = 0; i < buttons.length; i++) {
            isTouchHandled = buttons[i].handleRelease(builder, screenX, screenY);
            if (isTouchHandled) {
                break;
            }
        }

        return isTouchHandled;
    }

    public final void handleKey(UiBuilder builder, int keyCode) {
        // buttons is still null for a dialog that is not cancelable until addButton has been
        // called.
        if (buttons == null) {
            return;
        }

        switch (keyCode) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                // With a single button, LEFT and RIGHT change nothing.
                if (buttons.length <= 1) {
                    break;
                }

                buttons[selectedIndex].hidePressed();

                // Moves the highlight and wraps around at both ends: with 3 buttons, LEFT from
                // index 0 goes to 2, and RIGHT from 2 goes back to 0.
                if (keyCode == Canvas.LEFT) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = buttons.length - 1;
                    }
                } else {
                    selectedIndex++;
                    if (selectedIndex >= buttons.length) {
                        selectedIndex = 0;
                    }
                }

                buttons[selectedIndex].showPressed();
                break;
            case Canvas.FIRE:
            case -6: // soft key
                buttons[selectedIndex].activate(builder);
                break;
        }
    }
}
