/*
 * Draws a block of text lines inside the widget's bounds, in one colour when focused and a dimmer
 * one otherwise. setSize re-wraps the text to the new width and grows the height to fit.
 * applyAlignment then turns the alignment flags into pixel offsets that paint adds to the top-left
 * corner.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel
	extends Widget {
		
	private String[] lines;
	private Font font;
	private int lineSpacing;
	private int textColor = 0xFF000000;
	private int dimColor = 0xFF666666;
	private int offsetY, offsetX;
	
	public TextLabel(final String text, final Font f) {
		
		super(100);
		
		this.lines = new String[] { text };
		this.font = f;
		this.lineSpacing = 1;
		
	}
	
	
	public final void paint(final Graphics g) {
		
		// The clip is saved and restored so the label's clipping does not affect later drawing.
		final int oldClipX = g.getClipX();
		final int oldClipY = g.getClipY();
		final int oldClipWidth = g.getClipWidth();
		final int oldClipHeight = g.getClipHeight();
		g.clipRect(getX(), getY(), getWidth(), getHeight());
		int x = getX() + offsetX;
		int y = getY() + offsetY;
		for (int k = 0; k < lines.length; k++) {
			if (isFocused()) g.setColor(textColor);
			else g.setColor(dimColor);
			g.setFont(font);
			// Only the horizontal anchor bits are kept and TOP is forced, since offsetY handles
			// vertical placement.
			g.drawString(lines[k].trim(), x, y, getAlignment()
				& (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)
				| Graphics.TOP);
			y += font.getHeight() + lineSpacing;
		}
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		
	}
	
	public final void applyAlignment(int alg) {
		super.applyAlignment(alg);
		this.offsetY = this.offsetX = 1;
		// Example: 3 lines with font height 12 and spacing 1 take 39 pixels. In a 50-pixel box,
		// VCENTER gives offsetY = (50 - 39) / 2 = 5, and BASELINE gives 49 - 39 = 10.
		if ((getAlignment() & Graphics.HCENTER) != 0) offsetX = getWidth() >> 1;
		else if ((getAlignment() & Graphics.RIGHT) != 0) offsetX = getWidth() - 1;
		if ((getAlignment() & Graphics.VCENTER) != 0) offsetY =
			(getHeight() - (lines.length * (font.getHeight() + lineSpacing))) >> 1;
		else if ((getAlignment() & Graphics.BASELINE) != 0) offsetY =
			(getHeight() - 1) - (lines.length * (font.getHeight() + lineSpacing));
	}
	
	public final void setSize(final int w, final int h) {
		
		final int oldWidth = getWidth();
		final int oldHeight = getHeight();
		super.setSize(w, h);
		
		String all = joinLines(lines);
		// Re-wraps when the width changed, the height shrank, or the joined text is at least as
		// wide as the label. The lines are joined with no separator first.
		if ((oldWidth != getWidth())
			|| ((oldHeight > getHeight()) || (font.stringWidth(all) >= getWidth()))) {
			lines = ScrollBox.wrapText(all, getWidth(), font);
			// If the wrapped lines do not fit, the height grows to their total plus 2, passing -1
			// as the width.
			if (getHeight() < (lines.length * (font.getHeight() + lineSpacing)))
				super.setSize(-1, (lines.length * (font.getHeight() + lineSpacing)) + 2);
		}
		
		this.applyAlignment(getAlignment());
		
	}
	
	
	// Selector 1 sets the text color, 2 the dimmed color
	public final void setColor(final int color, final int label) {
		// Selector values other than 1 and 2 are ignored.
		switch (label) {
			case 1:
				textColor = color;
				return;
			case 2:
				dimColor = color;
				break;
			default:
				break;
		}
	}
	
	private static String joinLines(String[] lines) {
		
		StringBuffer out = new StringBuffer("");
		
		for (int k = 0; k < lines.length; k++)
			out.append(lines[k]);
			
		return out.toString();
		
	}
	
	public final String toString() {
		return joinLines(lines);
	}
	
}
