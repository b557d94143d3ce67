/*
 * Items and ids are parallel Vectors that addItem and clear keep the same length. setFont must run
 * after the rows, visibleRows and padding are set, as it fixes rowHeight, width and height from
 * them, and paint uses those sizes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Rows of items, each with an int id. An item is a String, or an Action shown by its name.
 * visibleRows rows show at a time, scrolled so that the selected one is among them.
 */
public final class Menu implements Drawable {
	public int selectedIndex;
	public int visibleRows;
	public int padding;
	public int align = 4;
	public int textColor;
	public int borderColor;
	public int fillColor;
	public int highlightColor;
	public int highlightTextColor;
	public int width;
	public int height;
	private final Vector items = new Vector();
	private final Vector ids = new Vector();
	private int scroll;
	private int rowHeight;

	public void clear() {
		items.removeAllElements();
		ids.removeAllElements();
		selectedIndex = 0;
		scroll = 0;
	}

	public void addItem(Object item, int id) {
		items.addElement(item);
		ids.addElement(new Integer(id));
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * On an empty menu this and getSelectedItem throw, as index 0 does not exist.
	 */
	public int getSelectedId() {
		return ((Integer) ids.elementAt(selectedIndex)).intValue();
	}

	public Object getSelectedItem() {
		return items.elementAt(selectedIndex);
	}

	/**
	 * Mode 0 selects row amount; mode 1 steps by amount and wraps around. Returns the new index.
	 */
	public int moveSelection(int amount, int mode) {
		int count = items.size();
		if (mode == 0) {
			// On an empty menu min gives -1 and max brings it back to 0.
			selectedIndex = Math.max(0, Math.min(amount, count - 1));
		} else if (count > 0) {
			// The second modulo keeps a negative step in range: index 0, step -1 and 4 rows give
			// (-1 % 4 + 4) % 4 = 3, the last row.
			selectedIndex = ((selectedIndex + amount) % count + count) % count;
		}
		// Scrolls just enough to bring the selection into view: with 3 visible rows, moving to row
		// 5 from scroll 0 sets scroll to 3.
		if (selectedIndex < scroll) {
			scroll = selectedIndex;
		} else if (selectedIndex >= scroll + visibleRows) {
			scroll = selectedIndex - visibleRows + 1;
		}
		return selectedIndex;
	}

	public int getScroll() {
		return scroll;
	}

	public int getMaxScroll() {
		return Math.max(0, items.size() - visibleRows);
	}

	public void setFont(Font font) {
		rowHeight = font.getHeight() + padding * 2;
		height = visibleRows * rowHeight;
		width = 0;
		for (int index = 0; index < items.size(); index++) {
			width = Math.max(width, font.stringWidth(items.elementAt(index).toString()));
		}
		width += padding * 2;
	}

	public void paint(Painter painter, int x, int y) {
		painter.setColor(fillColor);
		painter.fillRect(x, y, width, height);
		int last = Math.min(items.size(), scroll + visibleRows);
		for (int index = scroll, rowY = y; index < last; index++, rowY += rowHeight) {
			if (index == selectedIndex) {
				painter.setColor(highlightColor);
				painter.fillRect(x, rowY, width, rowHeight);
				painter.setColor(highlightTextColor);
			} else {
				painter.setColor(textColor);
			}
			int textX = x + padding;
			// align uses the Graphics anchor bits: 4 is LEFT and 1 is HCENTER, and 16 adds TOP.
			if (align == 1) {
				textX = x + width / 2;
			}
			painter.drawString(items.elementAt(index).toString(), textX, rowY + padding,
					align | 16);
		}
		painter.setColor(borderColor);
		painter.drawRect(x, y, width, height);
	}
}
