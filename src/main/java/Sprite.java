import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A PNG resource whose frames stand side by side in one row of equal widths. width and height are
 * those of one frame.
 */
public final class Sprite {
	public final Image image;
	public final int width;
	public final int height;
	private int refCount;

	public Sprite(String file, int frames) throws IOException {
		image = Image.createImage("/" + file);
		width = image.getWidth() / frames;
		height = image.getHeight();
	}

	public void addRef() {
		refCount++;
	}

	public int getRefCount() {
		return refCount;
	}
}
