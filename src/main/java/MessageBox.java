import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Pages of text shown in a TextPanel. Each paragraph starts a page and runs on over as many pages
 * of the panel's visibleLines as it needs. state 1: the current page is coming out, a line a tick;
 * 2: the page is complete and more pages follow; 0: nothing more to read.
 */
public final class MessageBox implements Drawable {
	public int textColor;
	public int state;
	private final TextPanel panel;
	private final Vector pages = new Vector();
	private int page;
	private int shownLines;

	public MessageBox(TextPanel panel) {
		this.panel = panel;
	}

	public void setText(String[] paragraphs, Font font) {
		pages.removeAllElements();
		int perPage = Math.max(1, panel.visibleLines);
		for (int index = 0; index < paragraphs.length; index++) {
			Vector lines = TextPanel.wrap(paragraphs[index], font, panel.width, panel.marginX,
					panel.marginY);
			for (int first = 0; first < lines.size(); first += perPage) {
				Vector pageLines = new Vector();
				for (int line = first; line < lines.size() && line < first + perPage; line++) {
					pageLines.addElement(lines.elementAt(line));
				}
				pages.addElement(pageLines);
			}
		}
		page = 0;
		shownLines = 0;
		state = 1;
		fill(font);
	}

	public void update(Font font) {
		if (state == 1) {
			shownLines++;
			if (shownLines >= currentPage().size()) {
				completePage();
			}
			fill(font);
		}
	}

	public void advance(Font font) {
		if (state == 1) {
			completePage();
		} else if (state == 2) {
			page++;
			shownLines = 0;
			state = 1;
		}
		fill(font);
	}

	private Vector currentPage() {
		return (Vector) pages.elementAt(page);
	}

	private void completePage() {
		shownLines = currentPage().size();
		if (page < pages.size() - 1) {
			state = 2;
		} else {
			state = 0;
		}
	}

	private void fill(Font font) {
		panel.clear();
		for (int line = 0; line < shownLines; line++) {
			panel.addText((String) currentPage().elementAt(line), textColor, font);
		}
	}

	public void paint(Painter painter, int x, int y) {
		panel.paint(painter, x, y);
	}
}
