/*
 * Lays out a column of rows, scrolls them by a pixel offset and draws a scrollbar beside them.
 * setItems runs reset, setSize, setAlignment and setColors in that order, and every size or
 * alignment change ends in setOrigin, which places rows in unscrolled coordinates and recomputes
 * the thumb. paint applies scrollOffset by translating the graphics rather than moving rows. Keys,
 * presses and drags change the offset only through scrollForward and scrollBack, which clamp it to
 * the content.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Vertically scrolling list of ListRow rows with an optional selection highlight and a
 * scrollbar drawn from sprites. Offsets are kept as a negative scrollOffset, which runs from 0
 * down to innerHeight - contentHeight.
 */
public final class ScrollBox {

	/**
	 * Static, so shared by every instance; it colours the scrollbar track and the drawn thumb.
	 */
	public static int focusColor = 0xFF00FF00;
	
	private int selectColor = 0xFFFFFF00;
	/**
	 * setItems always sets 3, a paging text view with no selection; in other modes the arrow keys
	 * move a selection, and presses select rows only in mode 2.
	 */
	private int layoutMode;
	private int originX;
	private int originY;
	private int contentX;
	private int contentY;
	private int scrollOffset;
	private int width;
	private int height;
	private int innerWidth;
	private int innerHeight;
	/**
	 * Sum of row heights plus itemSpacing between rows, without spacing after the last one.
	 */
	private int contentHeight;
	private int selectedIndex;
	private int alignOffset;
	private ListRow[] items;
	private ListRow header;
	private boolean selectionVisible;
	private boolean scrollable;
	/**
	 * True once the view reaches the bottom; paint shows it through the bottom cap's frame.
	 */
	private boolean atEnd;
	private int spriteSet;
	private Sprite scrollTopCap;
	private Sprite scrollBottomCap;
	private Sprite thumbSprite;
	
	private int lineStyle = Graphics.DOTTED;
	private int lineWidth = 1;
	private int thumbWidth;
	private int thumbHeight;
	private int thumbX;
	private int thumbY;
	/**
	 * Pointer movement not yet turned into scrolling; handleDrag consumes it within the same
	 * event.
	 */
	private int dragOffset;
	private int textColor = 0xFF000000;
	private int hintColor = 0xFF666666;
	private int itemSpacing;
	private boolean thumbSpriteShown;
	private boolean separatorsVisible;
	private int lastDragY;
	
	public ScrollBox(int width, int height, int spriteSet) {
		this.width = width;
		this.height = height;
		scrollOffset = 0;
		contentX = 0;
		contentY = 0;
		dragOffset = 0;
		selectedIndex = 0;
		selectionVisible = true;
		scrollable = false;
		atEnd = false;
		this.spriteSet = spriteSet;
		// The thumb sprite stays null until enableThumb, so by default the thumb is a drawn
		// rectangle.
		scrollTopCap = SpriteFactory.createSprite(this.spriteSet);
		scrollBottomCap = SpriteFactory.createSprite(this.spriteSet);
		itemSpacing = 5;
	}
	
	public final void reset() {
		scrollOffset = 0;
		dragOffset = 0;
		selectedIndex = 0;
		atEnd = false;
	}
	
	/**
	 * reloadSprites must run before a scrollable box is laid out or painted again, since both use
	 * the caps.
	 */
	public final void release() {
		header = null;
		items = null;
		scrollTopCap = null;
		scrollBottomCap = null;
	}
	
	public final void reloadSprites() {
		scrollTopCap = SpriteFactory.createSprite(spriteSet);
		scrollBottomCap = SpriteFactory.createSprite(spriteSet);
	}
	
	public final void setText(String text, Font font) {
		TextLabel label = new TextLabel(text, font);
		label.applyAlignment(20);
		ListRow widget = new ListRow(width, new Widget[] { label });
		setItems(new ListRow[] { widget });
	}
	
	public final void setItems(ListRow[] items) {
		layoutMode = 3;
		this.items = items;
		// setSize must come before setAlignment, because the centring offset is computed from the
		// contentHeight it produces.
		reset();
		setSize(width, height);
		if (layoutMode == 3) {
			selectionVisible = false;
		} else {
			selectionVisible = true;
		}
		setAlignment(2);
		setColors(textColor, hintColor);
	}
	
	public final int getTop() {
		return originY;
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final ListRow[] getItems() {
		return items;
	}
	
	public final int getScrollOffset() {
		return scrollOffset;
	}
	
	public final void hideSelection() {
		selectionVisible = false;
	}
	
	public final void setAlignment(int align) {
		// With innerHeight 200 and contentHeight 150, case 2 gives an offset of 25 and case 32
		// gives 50; taller content gets 0. An unknown value returns without laying out again.
		switch (align) {
		case 16:
			alignOffset = 0;
			break;
		case 2:
			if (contentHeight > innerHeight) {
				alignOffset = 0;
			} else {
				alignOffset = (innerHeight - contentHeight) >> 1;
			}
			break;
		case 32:
			if (contentHeight > innerHeight) {
				alignOffset = 0;
			} else {
				alignOffset = innerHeight - contentHeight;
			}
			break;
		default:
			return;
		}
		setOrigin(originX, originY);
	}
	
	public final void setSize(int width, int height) {
		// Non-positive sizes keep the current value, so setSize(0, 0) only recomputes the layout.
		if (width > 0) {
			this.width = width;
		}
		if (height > 0) {
			this.height = height;
		}
		innerWidth = this.width;
		innerHeight = this.height;
		contentHeight = 0;
		innerHeight = this.height;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				contentHeight += items[i].getHeight() + itemSpacing;
			}
		}
		// Rows of 20, 30 and 40 px with spacing 5 give 105 - 5 = 100; with no rows this ends at
		// -itemSpacing, so the box is not scrollable.
		contentHeight -= itemSpacing;
		scrollable = (contentHeight > innerHeight);
		setOrigin(originX, originY);
	}
	
	public final void setOrigin(int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
		int y = this.originY;
		contentX = this.originX;
		contentY = y;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				items[i].layout(this.originX, y + alignOffset);
				y += items[i].getHeight() + itemSpacing;
			}
		}
		if (scrollable){
			// The caps sit just right of the box, one at the top and one flush with the bottom;
			// end is the track length between them.
			scrollTopCap.setPosition(originX + width, contentY);
			scrollBottomCap.setPosition(originX + width, contentY + innerHeight - scrollBottomCap.getHeight());
			int end = scrollBottomCap.getY() - (scrollTopCap.getY() + scrollTopCap.getHeight());
			if ((!hasThumb()) && (!thumbSpriteShown)) {
				// The thumb shrinks with the visible share, at least 10 px: a 100 px track over
				// 400 px of content gives 25.
				thumbHeight = Math.max(10, end * end / contentHeight);
			} else {
				thumbHeight = thumbSprite.getHeight();
			}
			thumbWidth = scrollTopCap.getWidth() * 2 / 3;
			thumbX = scrollTopCap.getX() + ((scrollTopCap.getWidth() - thumbWidth) / 2);
			// Maps scroll distance onto the free track; scrollable means contentHeight exceeds
			// innerHeight, so the divisor is positive. With innerHeight 200, contentHeight 400,
			// thumbHeight 25 and offset -100, thumbY is 100 * 75 / 200 = 37 px below the track
			// top.
			thumbY = Math.abs(scrollOffset) * (end - thumbHeight) / (contentHeight - innerHeight);
			thumbY += scrollTopCap.getY() + scrollTopCap.getHeight();
		}
	}
	
	private void scrollForward(int amount) {
		// Mode 3 clamps at innerHeight - contentHeight; other modes clamp once the last row's
		// bottom would rise above the view's bottom, and report the end only when the last row is
		// selected.
		scrollOffset -= amount;
		switch (layoutMode) {
		case 3:
			if (scrollOffset < innerHeight - contentHeight) {
				scrollOffset = -(contentHeight - innerHeight);
				atEnd = true;
			}
			break;
		default:
			if (items[items.length - 1].getY() + items[items.length - 1].getHeight() < contentY + innerHeight - scrollOffset) {
				scrollOffset = -(contentHeight - innerHeight);
				if (selectedIndex == items.length - 1) {
					atEnd = true;
				}
			}
			break;
		}
	}
	
	private void scrollBack(int amount) {
		// Clamps at 0, the top; any backward move clears atEnd.
		scrollOffset += amount;
		switch (layoutMode) {
		case 3:
			if (scrollOffset > 0) {
				scrollOffset = 0;
			}
			break;
		default:
			if (items[0].getY() > contentY - scrollOffset) {
				scrollOffset = 0;
			}
			break;
		}
		atEnd = false;
	}
	
	public final void enableSeparators() {
		separatorsVisible = true;
	}
	
	public final void paint(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// The highlight is drawn before the clip is narrowed, translated by the offset so it
		// tracks its row.
		if (selectionVisible) {
			graphics.translate(0, scrollOffset);
			graphics.setColor(selectColor);
			graphics.fillRect(items[selectedIndex].getX(), items[selectedIndex].getY(), items[selectedIndex].getWidth(), items[selectedIndex].getHeight());
			graphics.translate(0, -scrollOffset);
		}
		// The clip is one pixel larger than the view each way; the saved clip is restored
		// afterwards so the scrollbar can be drawn outside it.
		graphics.setClip(originX, contentY, innerWidth + 1, innerHeight + 1);
		graphics.translate(0, scrollOffset);
		for (int i = 0; i < items.length; i++) {
			// Stops at the first row whose top is below the view, which works because setOrigin
			// lays rows out in increasing y; rows above the view are still painted and clipped
			// away.
			if (items[i].getY() - contentY + scrollOffset < innerHeight) {
				items[i].paint(graphics);
			} else {
				break;
			}
		}
		if ((separatorsVisible) && (items != null) && (items.length > 1)) {
			for (int i = 0; i < items.length - 1; i++) {
				graphics.setColor(197, 194, 188);
				// Each separator sits 4 px below its row, inside the itemSpacing gap; the last row
				// gets none.
				graphics.drawLine(items[i].getX(), items[i].getY() + items[i].getHeight() + 4, items[i].getX() + items[i].getWidth(), items[i].getY() + items[i].getHeight() + 4);
			}
		}
		graphics.translate(0, -scrollOffset);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		if (scrollable) {
			scrollTopCap.setFrame(0);
			scrollTopCap.paint(graphics);
			if (!thumbSpriteShown) {
				// Frame 2 marks the end of content, frame 1 any other position; with a thumb
				// sprite the frame set by enableThumb is kept.
				scrollBottomCap.setFrame(atEnd ? 2 : 1);
			}
			scrollBottomCap.paint(graphics);
			graphics.setColor(focusColor);
			graphics.setStrokeStyle(lineStyle);
			// A width of 1 draws the track as a line in lineStyle; a wider track is a filled bar
			// centred on the caps.
			if (lineWidth == 1) {
				graphics.drawLine(scrollTopCap.getX() + (scrollTopCap.getWidth() / 2), scrollTopCap.getY() + scrollTopCap.getHeight(), scrollTopCap.getX() + (scrollTopCap.getWidth() / 2), scrollBottomCap.getY());
			} else {
				graphics.fillRect(scrollTopCap.getX() + ((scrollTopCap.getWidth() - lineWidth) / 2), scrollTopCap.getY() + scrollTopCap.getHeight(), lineWidth, scrollBottomCap.getY() - scrollTopCap.getY() - scrollTopCap.getHeight());
			}
			if ((!hasThumb()) && (!thumbSpriteShown)) {
				graphics.setStrokeStyle(Graphics.SOLID);
				graphics.fillRect(thumbX, thumbY + dragOffset, thumbWidth, thumbHeight);
				graphics.setColor(0xFF000000);
				graphics.drawRect(thumbX, thumbY + dragOffset, thumbWidth - 1, thumbHeight - 1);
			} else {
				int xPos = thumbX + (thumbWidth / 2) - (thumbSprite.getWidth() / 2);
				int yPos = thumbY + dragOffset + (thumbHeight / 2) - (thumbSprite.getHeight() / 2);
				thumbSprite.setPosition(xPos, yPos);
				thumbSprite.paint(graphics);
			}
		}
	}
	
	public final void handleKey(int key) {
		switch (key) {
		case 64:
			switch (layoutMode) {
			// Mode 3 pages by three quarters of the view, 150 px of a 200 px view; the scroll
			// helpers clamp the last page.
			case 3:
				if (scrollOffset < 0) {
					scrollBack(innerHeight * 3 / 4);
				}
				break;
			default:
				// Other modes move the selection and, when content overflows, scroll the new row's
				// centre back to the middle of the view once it has passed it.
				if (selectedIndex > 0) {
					selectedIndex--;
					if (contentHeight > innerHeight) {
						if (scrollOffset + items[selectedIndex].getY() + items[selectedIndex].getHeight() / 2 - contentY < innerHeight / 2) {
							scrollBack(Math.abs(scrollOffset + items[selectedIndex].getY() - contentY + (items[selectedIndex].getHeight() - innerHeight) / 2));
						}
					}
				}
				break;
			}
			break;
		case 65:
			switch (layoutMode) {
			case 3:
				if (scrollOffset > innerHeight - contentHeight) {
					scrollForward(innerHeight * 3 / 4);
				}
				break;
			default:
				if (selectedIndex < items.length - 1) {
					selectedIndex++;
					if (contentHeight > innerHeight) {
						if (scrollOffset + items[selectedIndex].getY() + items[selectedIndex].getHeight() / 2 - contentY > innerHeight / 2) {
							scrollForward(scrollOffset + items[selectedIndex].getY() - contentY + (items[selectedIndex].getHeight() - innerHeight) / 2);
						}
					}
				}
				break;
			}
			break;
		default:
			break;
		}
	}
	
	public final void handlePress(int x, int y) {
		if (x >= contentX && x <= contentX + innerWidth && y >= contentY && y <= contentY + innerHeight) {
			switch (layoutMode) {
			case 2:
				int index;
				// y - scrollOffset turns the screen y into the unscrolled coordinates the rows
				// were laid out in.
				if ((y >= contentY) && (y <= contentY + innerHeight)) {
					// walk from the middle item towards the one under y
					index = items.length / 2;
					int direction = 1;
					if (y - scrollOffset < items[index].getY()) {
						direction = -1;
					}
					// With two rows the walk cannot run, as it needs an index strictly between the
					// ends, so the pick is made directly.
					if ((index == 1) && (items.length == 2)) {
						if (y - scrollOffset > items[1].getY()) {
							index = 1;
						} else {
							index = 0;
						}
					} else {
						// The walk stops at the first or last row, so a press beyond them selects
						// that end row.
						while ((index > 0) && (index < items.length - 1)) {
							if (direction > 0) {
								if (y - scrollOffset > items[index].getY() + items[index].getHeight()) {
									index += direction;
								} else {
									break;
								}
							} else if (y - scrollOffset < items[index].getY()) {
								index += direction;
							} else {
								break;
							}
						}
					}
				} else {
					index = -1;
				}
				selectedIndex = index;
				// Scrolls just far enough for the chosen row to be fully visible.
				if (items[index].getY() < contentY - scrollOffset) {
					scrollBack(Math.abs(items[index].getY() - contentY + scrollOffset));
				} else if (items[index].getY() + items[index].getHeight() > contentY + innerHeight - scrollOffset) {
					scrollForward(items[index].getY() + items[index].getHeight() - contentY - innerHeight + scrollOffset); 
				}
				break;
			default:
				break;
			}
		}
		// Recorded on every press so the next drag measures its delta from here.
		lastDragY = y;
	}
	
	public final void resetDrag() {
		dragOffset = 0;
	}
	
	public final void handleDrag(int x, int y) {
		// A drag on the thumb or inside the content scrolls; anywhere else it is handled as a
		// press.
		if ((scrollable && ((x >= contentX && x <= scrollTopCap.getX() + scrollTopCap.getWidth() && y >= thumbY && (y <= thumbY + thumbHeight)) || (x >= contentX && x <= contentX + innerWidth && y >= contentY && y <= contentY + innerHeight)))) {
			// The thumb, right of the content, moves with the pointer, so its delta is turned around.
			dragOffset += x > contentX + innerWidth ? lastDragY - y : y - lastDragY;
			int end = scrollBottomCap.getY() - (scrollTopCap.getY() + scrollTopCap.getHeight());
			if (dragOffset > 0) {
				// Dragging the content down scrolls back toward the top, and each step adds 1 px.
				// dragOffset is consumed at once, so it never carries between events.
				scrollBack(dragOffset + 1);
				dragOffset = 0;
			} else if (dragOffset < 0) {
				scrollForward(- dragOffset + 1);
				dragOffset = 0;
			}
			thumbY = Math.abs(scrollOffset) * (end - thumbHeight) / (contentHeight - innerHeight);
			thumbY += scrollTopCap.getY() + scrollTopCap.getHeight();
		} else {
			handlePress(x, y);
		}
		lastDragY = y;
	}
	
	public final void clearLineStyle() {
		// 0 is Graphics.SOLID, so the track is drawn solid.
		lineStyle = 0;
	}
	
	public final void setColors(int textColor, int hintColor) {
		// Kept so setItems can reapply them to new rows; every TextLabel in every row gets both
		// colours.
		this.textColor = textColor;
		this.hintColor = hintColor;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				Widget[] item = items[i].getItems();
				if (item != null) {
					for (int j = 0; j < item.length; j++) {
						if (item[j] instanceof TextLabel) {
							TextLabel prompt = (TextLabel) item[j];
							prompt.setColor(textColor, 1);
							prompt.setColor(hintColor, 2);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Greedy wrap by the pixel width of f: words, each carrying its trailing space or newline,
	 * join the current line until the next would overflow, and a newline always ends a line. Null
	 * gives no lines; a non-positive width returns the string whole.
	 */
	public static String[] wrapText(String str, int charWidth, Font f) {
		if (str == null) {
			return new String[0];
		}
		if (charWidth <= 0) {
			return new String[] { str };
		}
		if ((f.stringWidth(str) <= charWidth) && (str.indexOf('\n') < 0)) {
			return new String[] { str };
		}
		char[] carray = str.toCharArray();
		Vector v = new Vector();
		StringBuffer line = new StringBuffer();
		StringBuffer word = new StringBuffer();
		for (int k = 0; k < carray.length; k++) {
			word.append(carray[k]);
			if ((carray[k] == ' ') || (carray[k] == '\n')) {
				if (line.length() > 0 && f.stringWidth(line.toString()) + f.stringWidth(word.toString()) > charWidth) {
					v.addElement(line.toString());
					line.delete(0, line.length());
				}
				line.append(word);
				word.delete(0, word.length());
				if (carray[k] == '\n') {
					v.addElement(line.toString());
					line.delete(0, line.length());
				}
			} else if (f.stringWidth(word.toString()) > charWidth) {
				if (line.length() > 0) {
					v.addElement(line.toString());
					line.delete(0, line.length());
				}
				char ch = word.charAt(word.length() - 1);
				word.deleteCharAt(word.length() - 1);
				v.addElement(word.toString());
				word.delete(0, word.length());
				word.append(ch);
			}
		}
		// The last word has no separator after it, so it is placed here, flushing the line first
		// if it would not fit.
		if (word.length() > 0) {
			if (f.stringWidth(line.toString()) + f.stringWidth(word.toString()) > charWidth) {
				v.addElement(line.toString());
				line.delete(0, line.length());
			}
			line.append(word);
		}
		if (line.length() > 0) {
			v.addElement(line.toString());
		}
		String[] lines = new String[v.size()];
		int idx = 0;
		Enumeration en = v.elements();
		while (en.hasMoreElements()) {
			lines[idx] = (String) en.nextElement();
			idx++;
		}
		return lines;
	}
	
	private boolean hasThumb() {
		if (thumbSprite == null) {
			return false;
		}
		return true;
	}

	/**
	 * Switches to a sprite thumb on frame 2 and fixes the bottom cap at frame 1, which paint no
	 * longer changes once this is set.
	 */
	public final void enableThumb() {
		thumbSpriteShown = true;
		thumbSprite = SpriteFactory.createSprite(spriteSet);
		thumbSprite.setFrame(2);
		scrollBottomCap.setFrame(1);
	}
}
