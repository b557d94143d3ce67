/**
 * Lets a Slider move a sprite, painting its first frame at x, y.
 */
public final class SpriteDrawable implements Drawable {
	private final Sprite sprite;

	public SpriteDrawable(Sprite sprite) {
		this.sprite = sprite;
	}

	public void paint(Painter painter, int x, int y) {
		painter.drawImage(sprite, x, y);
	}
}
