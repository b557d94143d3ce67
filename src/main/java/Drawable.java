/**
 * Something a Slider can move: it paints itself with its top-left corner at x, y.
 */
public interface Drawable {
	void paint(Painter painter, int x, int y);
}
