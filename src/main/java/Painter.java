import javax.microedition.lcdui.Graphics;

/**
 * The surface the paint methods draw on. Every coordinate is relative to originX, originY. Colours
 * are 0xAARRGGBB: with blend off the alpha byte is ignored, with blend on fills and straight lines
 * are laid over what is there with that alpha.
 */
public final class Painter {
	public int originX;
	public int originY;
	public boolean blend;
	public final int fontHeight;
	public final int lineHeight;
	private final Graphics graphics;
	private final int width;
	private final int height;
	private int color;

	public Painter(Graphics graphics, int width, int height) {
		this.graphics = graphics;
		this.width = width;
		this.height = height;
		fontHeight = graphics.getFont().getHeight();
		lineHeight = fontHeight;
	}

	public void setColor(int color) {
		this.color = color;
		graphics.setColor(color & 0xffffff);
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (blend) {
			// The blended pixels are cut to the clip here, as drawRGB may not cut them.
			int left = Math.max(originX + x, graphics.getClipX());
			int top = Math.max(originY + y, graphics.getClipY());
			w = Math.min(originX + x + w, graphics.getClipX() + graphics.getClipWidth()) - left;
			h = Math.min(originY + y + h, graphics.getClipY() + graphics.getClipHeight()) - top;
			if (w > 0 && h > 0) {
				int[] pixels = new int[w * h];
				for (int index = 0; index < pixels.length; index++) {
					pixels[index] = color;
				}
				graphics.drawRGB(pixels, 0, w, left, top, w, h, true);
			}
		} else {
			graphics.fillRect(originX + x, originY + y, w, h);
		}
	}

	public void fillAll() {
		fillRect(0, 0, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		if (blend && (x1 == x2 || y1 == y2)) {
			fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1,
					Math.abs(y2 - y1) + 1);
		} else {
			graphics.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
		}
	}

	public void drawRect(int x, int y, int w, int h) {
		drawLine(x, y, x + w, y);
		drawLine(x, y + h, x + w, y + h);
		drawLine(x, y + 1, x, y + h - 1);
		drawLine(x + w, y + 1, x + w, y + h - 1);
	}

	public void drawString(String text, int x, int y, int anchor) {
		graphics.drawString(text, originX + x, originY + y, anchor);
	}

	public void setClip(int x, int y, int w, int h) {
		graphics.setClip(originX + x, originY + y, w, h);
	}

	public void drawImage(Sprite sprite, int x, int y) {
		drawFrame(sprite, x, y, 0);
	}

	public void drawFrame(Sprite sprite, int x, int y, int frame) {
		graphics.drawRegion(sprite.image, frame * sprite.width, 0, sprite.width, sprite.height, 0,
				originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
	}
}
