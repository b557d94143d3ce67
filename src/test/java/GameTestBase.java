import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, GameMIDlet under MicroEmulator's headless runner, and drives
 * its GameCanvas with the key codes a player presses.
 */
public abstract class GameTestBase {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53;

	/**
	 * Stands in for chance: draws give value, value + step and so on, so randomRange(min, max)
	 * gives min + value % n for the first.
	 */
	static final class FixedRandom extends Random {
		int value;
		final int step;

		FixedRandom(int value, int step) {
			this.value = value;
			this.step = step;
		}

		public int nextInt() {
			value += step;
			return value - step;
		}
	}

	MIDlet midlet;
	GameCanvas canvas;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		long end = System.currentTimeMillis() + 10000;
		while (!(canvas instanceof GameCanvas) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof GameMIDlet) {
				Object current = Display.getDisplay(midlet).getCurrent();
				if (current instanceof GameCanvas) {
					canvas = (GameCanvas) current;
				}
			}
		}
		assertTrue("the game canvas is shown", canvas != null);
	}

	@After
	public void stop() {
		if (canvas != null) {
			canvas.stopped = true;
		}
	}

	/** Skips the logo with a key, as a player may, and waits for the title menu. */
	void toTitle() throws Exception {
		waitFor("the logo", () -> state() == 1);
		key(FIRE);
		waitFor("the title menu", () -> state() == 2);
	}

	void newGame() throws Exception {
		toTitle();
		choose("New game");
		waitFor("the first district", () -> state() == 6);
	}

	int state() throws Exception {
		int state = getInt("state");
		assertNotEquals("the error screen is up: " + get("lastError"), -1, state);
		return state;
	}

	void key(int code) throws Exception {
		canvas.keyPressed(code);
		Thread.sleep(30);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 45000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until no wipe or strip transition runs and, but on the title, nothing slides. */
	void settle() throws Exception {
		waitFor("the screen to settle", () -> getInt("busyMode") == 0 && getInt("transitionMode") == 0
				&& !getBoolean("transitioning") && (state() == 2 || slider("toast").state == 0
						&& slider("popup").state == 0 && slider("swipe").state == 0));
	}

	Menu menu() throws Exception {
		return (Menu) get(getBoolean("pauseOpen") ? "pauseMenu" : "mainMenu");
	}

	/** Steps down the open menu to the row shown as label and picks it. */
	void choose(String label) throws Exception {
		settle();
		for (int step = 0; !menu().getSelectedItem().toString().equals(label); step++) {
			assertTrue("no row " + label, step <= menu().getItemCount());
			key(DOWN);
			if (state() == 6) {
				settle();
			}
		}
		key(FIRE);
	}

	boolean hasRow(String label) throws Exception {
		Vector items = (Vector) field(Menu.class, "items").get(menu());
		for (int index = 0; index < items.size(); index++) {
			if (items.elementAt(index).toString().equals(label)) {
				return true;
			}
		}
		return false;
	}

	/** Turns the pages of an open district message and closes it, as a player does. */
	void closeMessage() throws Exception {
		settle();
		while (((MessageBox) get("messageBox")).state != 0) {
			key(FIRE);
			settle();
		}
		assertTrue("a message is open", getBoolean("inDialog"));
		key(FIRE);
		settle();
	}

	/** Text of the open message's page once it is all out. */
	String pageText() throws Exception {
		waitFor("the page", () -> ((MessageBox) get("messageBox")).state != 1);
		return panelText();
	}

	/** Text of the open message or panel, line by line. */
	String panelText() throws Exception {
		Vector lines = (Vector) field(TextPanel.class, "lines").get(get("infoPanel"));
		StringBuffer text = new StringBuffer();
		for (int index = 0; index < lines.size(); index++) {
			text.append(lines.elementAt(index)).append(' ');
		}
		return text.toString();
	}

	/** Goes from a district to another over the map. */
	void travel(int district) throws Exception {
		settle();
		choose("To the map");
		waitFor("the map", () -> state() == 5);
		settle();
		while (getInt("selectedDistrict") != district) {
			key(RIGHT);
		}
		key(FIRE);
		waitFor("the district", () -> state() == 6 && getInt("currentDistrict") == district);
		settle();
	}

	void selectRow(int row) throws Exception {
		settle();
		while (getInt("selectedIndex") != row) {
			key(DOWN);
		}
		settle();
	}

	void report() throws Exception {
		if (getInt("currentDistrict") != 0) {
			travel(0);
		}
		choose("Report");
		settle();
	}

	/** Goes to each open task of the mission, plays it and wins it, and reports the mission done. */
	void playMission() throws Exception {
		Vector tasks = ((MissionSet) get("missionTable")).tasks;
		for (boolean open = true; open;) {
			open = false;
			for (int index = 0; index < tasks.size(); index++) {
				Task task = (Task) tasks.elementAt(index);
				if (!task.done && (task.requires == null || task.requires.done)) {
					playTask(task);
					assertTrue("the won task is done", task.done);
					open = true;
				}
			}
		}
		report();
	}

	void playTask(Task task) throws Exception {
		if (getInt("currentDistrict") != task.district) {
			travel(task.district);
		}
		selectRow(task.placeIndex);
		Object chance = get("rng");
		if (task.type == 12) {
			set("rng", new FixedRandom(19, 0));
		}
		key(FIRE);
		int[] states = {0, 0, 0, 7, 0, 0, 0, 3, 4, 4, 0, 8, 9};
		if (task.type == 12 && Integer.parseInt(task.params[3]) >= 0) {
			closeMessage();
		}
		waitFor("the task's game", () -> state() == states[task.type]);
		play();
		set("rng", chance);
		waitFor("the district again", () -> state() == 6);
		settle();
	}

	/** Wins the game that is up and returns to the district. */
	void play() throws Exception {
		int game = state();
		if (game == 9) {
			waitFor("the meeting's result", () -> getBoolean("resultShown"));
			finishMeeting();
			return;
		}
		closeGameMessages();
		if (game == 7) {
			int[][] grid = (int[][]) get("grid");
			for (int column = 0; column < grid.length; column++) {
				for (int row = 0; row < grid[column].length; row++) {
					int tile = grid[column][row];
					for (int column2 = 0; tile != -1 && column2 < grid.length; column2++) {
						for (int row2 = 0; row2 < grid[column2].length; row2++) {
							if ((column2 != column || row2 != row) && grid[column2][row2] == tile) {
								pickTile(column, row);
								pickTile(column2, row2);
								waitFor("the pair to go", () -> getInt("flashTimer") < 0);
								tile = -1;
								break;
							}
						}
					}
				}
			}
		} else if (game == 3) {
			int[] target = (int[]) get("targetDigits");
			int[] guess = (int[]) get("guessDigits");
			for (int index = 0; index < getInt("slotCount"); index++) {
				while (getInt("digitCursor") != index) {
					key(RIGHT);
				}
				while (guess[index] != target[index]) {
					key(UP);
				}
			}
		} else if (game == 4) {
			int[] code = (int[]) get("codeDigits");
			while (getInt("codeIndex") >= 0) {
				int index = getInt("codeIndex");
				key(KEY_1 + code[index]);
				waitFor("the row to clear", () -> getInt("codeIndex") < index);
			}
		} else if (game == 8) {
			while (!(getInt("topIndex") >= getInt("attempts") - 1 && getInt("hitIndex") > getInt("topIndex"))) {
				hitTarget();
			}
		}
		waitFor("the win", () -> getBoolean("busy"));
		finishGame();
	}

	/** Waits for a short gauge under a shown target and presses 5; a press that misses is let go. */
	void hitTarget() throws Exception {
		int hit = getInt("hitIndex");
		waitFor("a short gauge", () -> getInt("barLength") <= 3 && getInt("hitCooldown") == 0
				&& getInt("flashColor") == -16764160 && getInt("hitIndex") <= getInt("topIndex"));
		key(KEY_5);
		if (getInt("flashColor") != -16764160) {
			waitFor("the hit", () -> getInt("hitIndex") > hit);
		} else {
			waitFor("the gauge to move", () -> getInt("hitCooldown") == 0);
		}
	}

	/** Closes the game's intro message so that the game runs. */
	void closeGameMessages() throws Exception {
		settle();
		while (getBoolean("inDialog") || ((MessageBox) get("messageBox")).state != 0) {
			key(FIRE);
			settle();
		}
	}

	/** Reads the result message away; the result event then returns to the district. */
	void finishGame() throws Exception {
		while (state() != 6) {
			if (getInt("busyMode") == 0 && getInt("transitionMode") == 0) {
				key(FIRE);
			}
			Thread.sleep(100);
		}
	}

	void pickTile(int column, int row) throws Exception {
		while (getInt("cursorRow") != column) {
			key(RIGHT);
		}
		while (getInt("cursorCol") != row) {
			key(DOWN);
		}
		key(FIRE);
	}

	void finishMeeting() throws Exception {
		while (state() == 9) {
			if (getInt("busyMode") == 0) {
				key(FIRE);
			}
			Thread.sleep(100);
		}
		settle();
	}

	Slider slider(String name) throws Exception {
		return (Slider) get(name);
	}

	static Field field(Class owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	Object get(String name) throws Exception {
		return field(GameCanvas.class, name).get(canvas);
	}

	int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	boolean getBoolean(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	void set(String name, Object value) throws Exception {
		field(GameCanvas.class, name).set(canvas, value);
	}

	Object call(String name) throws Exception {
		Method method = GameCanvas.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(canvas);
	}
}
