/**
 * Moves a Drawable from one point to another by stepX and stepY at each step. state is 1 while it
 * moves and 0 once it has arrived.
 */
public final class Slider {
	public int state;
	public int stepX;
	public int stepY;
	private int x;
	private int y;
	private int endX;
	private int endY;
	private Drawable drawable;

	public void start(int x0, int y0, int x1, int y1, Drawable drawable) {
		x = x0;
		y = y0;
		endX = x1;
		endY = y1;
		this.drawable = drawable;
		state = 1;
	}

	public void step() {
		if (state != 0) {
			x = advance(x, stepX, endX);
			y = advance(y, stepY, endY);
			if (x == endX && y == endY) {
				state = 0;
			}
		}
	}

	private int advance(int position, int step, int end) {
		// A step that would pass the end point, or no step at all, lands on it.
		position += step;
		if (step == 0 || step > 0 && position > end || step < 0 && position < end) {
			position = end;
		}
		return position;
	}

	public void finish() {
		x = endX;
		y = endY;
		state = 0;
	}

	public void reset() {
		stepX = 0;
		stepY = 0;
	}

	public void paint(Painter painter) {
		if (drawable != null) {
			drawable.paint(painter, x, y);
		}
	}
}
