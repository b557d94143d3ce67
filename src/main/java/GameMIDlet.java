import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// The canvas is made once; start shows it and starts its loop on the first call only.
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		canvas.start();
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
