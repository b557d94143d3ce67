/*
 * Holds wrapped lines and their colours in parallel Vectors. addText wraps each text to the
 * panel's width and margins and gives every piece the one colour, and paint draws the box and then
 * the lines from scrollPos up to scrollPos + visibleLines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Wrapped, coloured lines in a box; visibleLines of them show from scrollPos on.
 */
public final class TextPanel implements Drawable {
	public int align = 4;
	public int width;
	public int height;
	public int marginX;
	public int marginY;
	public int visibleLines;
	public int fillColor;
	public int borderColor;
	public int scrollPos;
	private final Vector lines = new Vector();
	private final Vector colors = new Vector();

	/**
	 * heightForLines and linesForHeight undo each other: 3 lines of a 12-pixel font with marginY 4
	 * give 44 pixels, and (44 - 8) / 12 gives 3 back.
	 */
	public int heightForLines(int count, Font font) {
		return count * font.getHeight() + marginY * 2;
	}

	public int linesForHeight(int pixels, Font font) {
		return (pixels - marginY * 2) / font.getHeight();
	}

	public void clear() {
		lines.removeAllElements();
		colors.removeAllElements();
		scrollPos = 0;
	}

	public void addText(String text, int color, Font font) {
		Vector wrapped = wrap(text, font, width, marginX, marginY);
		for (int index = 0; index < wrapped.size(); index++) {
			lines.addElement(wrapped.elementAt(index));
			colors.addElement(new Integer(color));
		}
	}

	public int getLineCount() {
		return lines.size();
	}

	public int getMaxScroll() {
		return Math.max(0, lines.size() - visibleLines);
	}

	/**
	 * Mode 0 scrolls to line amount; mode 1 steps by amount and wraps around.
	 */
	public void scroll(int amount, int mode) {
		// count is the number of scroll positions: 10 lines with 4 visible allow 0 to 6, so 7, and
		// stepping 1 from 6 wraps to 0.
		int count = getMaxScroll() + 1;
		if (mode == 0) {
			scrollPos = Math.max(0, Math.min(amount, count - 1));
		} else {
			scrollPos = ((scrollPos + amount) % count + count) % count;
		}
	}

	public void paint(Painter painter, int x, int y) {
		painter.setColor(fillColor);
		painter.fillRect(x, y, width, height);
		painter.setColor(borderColor);
		// Painter.drawRect reaches x + w, so w - 1 keeps the border inside the filled width.
		painter.drawRect(x, y, width - 1, height - 1);
		int textX = x + marginX;
		if (align == 1) {
			textX = x + width / 2;
		}
		int last = Math.min(lines.size(), scrollPos + visibleLines);
		for (int index = scrollPos, lineY = y + marginY; index < last;
				index++, lineY += painter.lineHeight) {
			painter.setColor(((Integer) colors.elementAt(index)).intValue());
			painter.drawString((String) lines.elementAt(index), textX, lineY, align | 16);
		}
	}

	/**
	 * Breaks text at spaces into lines that fit width less both side margins; a word wider than
	 * that is broken where it must be.
	 */
	public static Vector wrap(String text, Font font, int width, int marginX, int marginY) {
		Vector result = new Vector();
		int room = width - marginX * 2;
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end == -1) {
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;
			String joined = line.length() == 0 ? word : line + " " + word;
			if (font.stringWidth(joined) <= room) {
				line = joined;
				continue;
			}
			// The word does not fit beside the line so far, so that line is flushed and the word
			// starts the next.
			if (line.length() > 0) {
				result.addElement(line);
			}
			while (word.length() > 1 && font.stringWidth(word) > room) {
				int cut = word.length() - 1;
				// cut stops at 1, so each pass removes at least one character and the outer loop
				// ends even when a single character is wider than room.
				while (cut > 1 && font.stringWidth(word.substring(0, cut)) > room) {
					cut--;
				}
				result.addElement(word.substring(0, cut));
				word = word.substring(cut);
			}
			line = word;
		}
		// Empty text still gives one empty line.
		if (line.length() > 0 || result.isEmpty()) {
			result.addElement(line);
		}
		return result;
	}
}
