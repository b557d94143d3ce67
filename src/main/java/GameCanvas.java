import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Entry routines run under the object lock in changeState and paints run under it in paintState,
 * so a state switch on the tick thread and a repaint do not interleave; key handlers and update
 * routines themselves take no lock and rely on the transitioning flag instead.
 */
public final class GameCanvas extends FullCanvas
		implements Runnable {
	/**
	 * Used only to make this canvas current in start and to call destroyApp when the exit item is
	 * chosen.
	 */
	private final GameMIDlet midlet;
	/**
	 * Written by start and exitGame and read by the loop in run on its own thread, hence volatile;
	 * it begins true so that the first start call launches the thread.
	 */
	public volatile boolean stopped = true;
	/**
	 * Becomes true once newGame or continueGame has run; while it is true the title menu offers
	 * resume, and save too unless skipIntro is set. Event 15, leaving the end screen, clears it
	 * again.
	 */
	private boolean menuReady = false;
	/**
	 * Text rows looked up by section and row through getStrings; every visible string of the game
	 * is read from here.
	 */
	private DataFile langFile;
	/**
	 * Each row gives an image name and an integer, which loadImage passes to the Sprite
	 * constructor.
	 */
	private DataFile imageFile;
	/**
	 * Section 0 holds one row per district, section d + 1 the actions of district d, and section
	 * 10 the place kinds with their copy counts.
	 */
	private DataFile dataFile;
	/**
	 * In MIDP terms a proportional, plain, small font; getTopY and getBottomY size the title and
	 * time bars from its height.
	 */
	private final Font font = Font.getFont(32, 0, 8);
	/**
	 * Shared by the title, options and district screens; each of them clears and refills it on
	 * entry, so items and ids belong to whichever builder ran last.
	 */
	private final Menu mainMenu = new Menu();
	/**
	 * Built once by initPauseMenu and shown through the popup slider over the map and district
	 * screens.
	 */
	private final Menu pauseMenu = new Menu();
	/**
	 * True while the pause popup is open; handlePauseKey then takes every key before the screen
	 * sees it.
	 */
	private boolean pauseOpen;
	/**
	 * Set from the pause menu to show the stats page; paintOverview then draws it instead of the
	 * map or district picture.
	 */
	private boolean showingHelp;
	/**
	 * Set from the pause menu to show the mission page, which scrolls infoPanel with the arrow
	 * keys.
	 */
	private boolean showingMissionInfo;
	/**
	 * Moves pauseMenu in and out; while its state is not 0 handlePauseKey only calls finish on it.
	 */
	private final Slider popup = new Slider();
	/**
	 * Shared by the message box, the mission page and the error screen; each user sets width,
	 * margins, colours and visible lines before filling it.
	 */
	private final TextPanel infoPanel = new TextPanel();
	/**
	 * Section 4 row shown when the running minigame is won; the start routines set it from the
	 * task's second parameter, and -1 is set by newGame and continueGame.
	 */
	private int successText;
	/**
	 * Set by updateCountdown on the first win or time-out, which stops the minigame timer and its
	 * input; the next start routine or game reset clears it.
	 */
	private boolean busy;
	/**
	 * Set when a minigame or meeting screen is entered and cleared by finishMinigame and by event
	 * 1; buildTitleMenu hides the save item while it is set.
	 */
	private boolean skipIntro;
	/**
	 * Task whose minigame or meeting is under way; event handlers read its params for text rows
	 * and names, and it is marked done and cleared on success.
	 */
	private Task pendingBranch;
	/**
	 * Earliest time for the next update in run; the splash and loading entry routines push it 3
	 * seconds ahead to hold their image.
	 */
	private long nextTickTime;
	private Random rng = new Random();
	/**
	 * Image cache indexed by image number; unloaded slots hold null and loadImage grows the Vector
	 * as needed.
	 */
	private Vector images = new Vector();
	/**
	 * Current screen number, switched on by dispatchState, keyPressed, paintState and run;
	 * changeState does nothing while it is -1, the error screen.
	 */
	private int state = 0;
	/**
	 * Set during a state switch and while the canvas is hidden; it blocks key handling, painting
	 * and updates.
	 */
	private boolean transitioning = false;
	/**
	 * Moves the cursor sprite from the current district to the chosen one on the map; its step
	 * sizes also decide how much time each travel tick costs.
	 */
	private final Slider swipe = new Slider();
	/**
	 * Row of the district menu, restored when the menu is rebuilt and reset to 0 on arrival in a
	 * district.
	 */
	private int selectedIndex;
	private int animFrame;
	/**
	 * Moves the message box in from the bottom and back out; most minigame input and the minigame
	 * timer wait until its state is 0.
	 */
	private final Slider toast = new Slider();
	private final MessageBox messageBox;
	/**
	 * True from showMessage until hideMessage; a key press then closes the message and runs its
	 * follow-up instead of acting on the screen.
	 */
	private boolean inDialog;
	/**
	 * Ticks counted in a populated district after the first mission; at 51 the counter resets and
	 * the chase may be queued.
	 */
	private int idleTicks;
	/**
	 * Chooses the end screen's picture frame and text, and makes updateDistrict start the end
	 * sequence once a message has finished moving in.
	 */
	private boolean failed;
	/**
	 * Picks the district art, drawn as image 16 + slotIndex; 8 is used for the leave item.
	 */
	private int slotIndex;
	/**
	 * Copy of the state that was active when the error screen was entered, printed on that screen.
	 */
	private int currentState = 0;
	/**
	 * Runs from -3 to 3 in updateDistrict; the district menu's scroll arrows are drawn only while
	 * it is above 0.
	 */
	private int arrowBlink;
	/**
	 * State to resume from the title menu, handed over by pauseGame through enterMenu.
	 */
	private int returnState = 0;
	private boolean showingSaved;
	private boolean showingAbout;
	/**
	 * Pairs reveal countdown in ticks; -1 when no second tile is being shown.
	 */
	private int flashTimer;
	/**
	 * Runs from -2 to 3 while a minigame timer runs; the pairs cursor corners are drawn one pixel
	 * further out while it is above 0.
	 */
	private int blink;
	/**
	 * Set for event 7 and cleared for event 8; it only switches the code game's time-out text row
	 * from 30 to 29.
	 */
	private boolean quickMode;
	/**
	 * True while the current code row is being wiped after a correct key; guessOffset grows by 32
	 * per tick until the row is removed.
	 */
	private boolean guessing;
	private int guessOffset;
	/**
	 * Final gauge value of a meeting; shownCount climbs toward it one cell per tick.
	 */
	private int targetSum;
	private int shownCount;
	/**
	 * -1 before a meeting's result; after a pass it holds the points earned, which switches
	 * paintMeeting from the gauge to the reward lines.
	 */
	private int bonusDelta;
	/**
	 * Smallest targetSum that passes the meeting, also drawn as a mark on the gauge.
	 */
	private int threshold;
	/**
	 * Makes updateMeeting apply the result only once per meeting.
	 */
	private boolean resultShown;
	/**
	 * Contact name drawn at the top of the meeting screen.
	 */
	private String headerText;
	private int portraitFrame;
	/**
	 * Index of the target digit the hint cycle is revealing.
	 */
	private int hintDigit;
	private int hintTimer;
	/**
	 * Indexes, as Integers, of target digits the player has not yet matched.
	 */
	private Vector wrongDigits = new Vector();
	/**
	 * Exception shown by the error screen; errorContext names the routine that caught it.
	 */
	private Exception lastError;
	private String errorContext;
	private Sprite smallFont;
	/**
	 * Icon strip drawn next to each skill row on the stats page, one frame per skill.
	 */
	private Sprite radioImage;
	/**
	 * Drawn as the icon in panel footers, the page corner and the left end of the time bar.
	 */
	private Sprite arrowImage;
	/**
	 * Colours and sizes for drawBar's scroll track, set in the constructor.
	 */
	private int barColor;
	private int barBgColor;
	private int barKnobColor;
	private int barPad;
	private int knobSize;
	/**
	 * Index of the next code row to clear, counting down from codeLimit; the game is won once it
	 * drops below 0.
	 */
	private int codeIndex;
	/**
	 * Starting value of codeIndex; updateCountdown runs the timer only once codeIndex has fallen
	 * below it.
	 */
	private int codeLimit;
	/**
	 * Each used entry is 0, 1 or 2, matched by keys 1, 2 and 3.
	 */
	private final int[] codeDigits = new int[55];
	/**
	 * Number of digits in the memory game, 5 to 9.
	 */
	private int slotCount;
	/**
	 * Target and guess digits 1 to 9; slots from slotCount on hold 0, which the counting loops
	 * take as the end of the row.
	 */
	private final int[] targetDigits = new int[9];
	private final int[] guessDigits = new int[9];
	/**
	 * Guess slot being edited, kept within 0 to slotCount - 1 by moveDigitCursor.
	 */
	private int digitCursor;
	/**
	 * Pairs board of 6 by 4 cells; each holds a tile number 0 to 25, or -1 when empty.
	 */
	private final int[][] grid = new int[6][4];
	/**
	 * Board coordinates of the selected first tile, -1 when none is selected.
	 */
	private int selRow;
	private int selCol;
	/**
	 * Pairs cursor; both coordinates wrap around the board edges.
	 */
	private int cursorRow;
	private int cursorCol;
	/**
	 * Ball game gauge fill, bouncing between 0 and halfWidth; a press counts as a hit only while
	 * it is 5 or less.
	 */
	private int barLength;
	/**
	 * Background colour of the ball game, also used as its phase: one value is the normal phase
	 * and three others form a three-tick flash after a hit or a lost life.
	 */
	private int flashColor;
	/**
	 * The ball game is lost when this reaches 0.
	 */
	private int lives;
	/**
	 * Number of targets in the current ball game.
	 */
	private int attempts;
	/**
	 * Index of the target under attack; targets below it are cleared.
	 */
	private int hitIndex;
	/**
	 * Index of the newest target shown, -1 before the first one appears.
	 */
	private int topIndex;
	/**
	 * Half width of the gauge in pixels; a higher aimLevel makes it narrower.
	 */
	private int halfWidth;
	/**
	 * Ticks left of the gauge freeze after a press; when a hit flash is running it also marks the
	 * target to be cleared at the end of the flash.
	 */
	private int hitCooldown;
	/**
	 * Target positions; 20 slots hold the 20 targets of the last mission.
	 */
	private int[] posX = new int[20];
	private int[] posY = new int[20];
	/**
	 * Ticks until the next target appears; reset to 10 each time one does.
	 */
	private int rowTimer;
	/**
	 * Gauge change per tick, +2 or -2.
	 */
	private int dirStep;
	/**
	 * Ticks the current target may stay before it costs a life.
	 */
	private long dropTimer;
	/**
	 * Seconds the minigame timer started with, used as the total for the time bar fill.
	 */
	private int countdownStart;
	/**
	 * Seconds left, recomputed from elapsedMillis and never shown below 0.
	 */
	private int countdownSeconds;
	/**
	 * Wall clock of the last timer update; reset whenever play is held, so held time is not
	 * counted.
	 */
	private long lastTickTime;
	private long elapsedMillis;
	/**
	 * District under the map cursor, whose menu is also the one shown.
	 */
	private int selectedDistrict;
	/**
	 * District where the agent is; event 12 copies selectedDistrict into it after travel.
	 */
	private int currentDistrict;
	/**
	 * Skill levels 1 to 6, raised by the upgrade actions and shown as box rows.
	 */
	private int staminaLevel;
	private int techLevel;
	private int memoryLevel;
	private int charmLevel;
	private int aimLevel;
	/**
	 * Earned in meetings and exchanged at eight points per coin.
	 */
	private int points;
	/**
	 * Paid for upgrades; work and mission rewards add to it.
	 */
	private int coins;
	/**
	 * Randomly placed contact; a surname of -1 means none is active.
	 */
	private final Contact contact = new Contact();
	/**
	 * Tasks, texts, hours and reward of the current mission, loaded from missions.dat.
	 */
	private final MissionSet missionTable = new MissionSet();
	/**
	 * False until the mission desk is first visited; resolvePending does nothing before that.
	 */
	private boolean missionStarted;
	/**
	 * Index into missionOrder, 0 to 8; it reaches 9 only after the last mission.
	 */
	private int missionNumber;
	private int dayIndex;
	/**
	 * One entry per row of dataFile section 0.
	 */
	private District[] districts;
	/**
	 * Mission numbers in play order: the first and last are fixed and the seven between are
	 * shuffled per game.
	 */
	private final int[] missionOrder = new int[9];
	/**
	 * Mission time left in minutes; once it is 0 the next event goes to the end screen.
	 */
	private long remainingMinutes;
	/**
	 * Minutes the mission clock started with, the total for the time bar.
	 */
	private long totalMinutes;
	/**
	 * Minutes until resting is allowed again; a rest sets it to 1440.
	 */
	private int dayMinutesLeft;
	/**
	 * Capped at 100 by addHeat; shown by drawHeatMeter, and above 66 it can start the chase.
	 */
	private int heat;
	private int wipeColor;
	/**
	 * Wipe phase: 0 idle, 1 covering, 2 uncovering; gameplay key handlers ignore keys while it is
	 * not 0.
	 */
	private int busyMode;
	/**
	 * Size level of the wipe squares in each of the four 32-pixel columns.
	 */
	private int[] barLevels = new int[4];
	/**
	 * Event number passed to handleEvent when the wipe fully covers the screen.
	 */
	private Object pendingPayload;
	private int transitionColor;
	/**
	 * Transition phase: 0 idle, 1 covering, 2 uncovering; most key handlers ignore keys while it
	 * is not 0.
	 */
	private int transitionMode;
	/**
	 * Order in which the eight 16-pixel stripes cover and uncover the screen.
	 */
	private int[] shuffleOrder = new int[8];
	/**
	 * Number of stripes drawn, or -1 after stopTransition.
	 */
	private int shuffleStep;
	/**
	 * Event passed to handleEvent when the stripes fully cover the screen.
	 */
	private Object transitionArg;
	/**
	 * Vibration setting, toggled from the options menu.
	 */
	private boolean vibrate = true;
	/**
	 * One Sound object reused for all effects; created on first use.
	 */
	private Sound player;
	private boolean soundOn = true;
	/**
	 * Array last loaded into player, compared by reference to skip loading it again.
	 */
	private byte[] lastSound;
	/**
	 * Played when the selected pairs tile is pressed again.
	 */
	private final byte[] sfxDeselect =
			{ 2, 74, 58, -128, 64, 1, -110, 77, -88, -126, -48, 39, 20,
					-111, -126, 13, 65, 39, 32, 0 };
	/**
	 * Played when a pairs tile is selected or revealed.
	 */
	private final byte[] sfxSelect = { 2, 74, 58, -128, 64, 65, 51, 13,
			-88, -110, -80, 35, 4, 26, -127, 104, -128, 0 };
	/**
	 * Played for a wrong code key, an unmatched pair, a ball game hit or lost life, and as the
	 * sample when sound is turned on.
	 */
	private final byte[] sfxError = { 2, 74, 58, -128, 64, 18, 18, -52,
			-88, -125, 16, 57, 2, 49, 43, 0, 0 };

	/**
	 * Loads the data files, builds the districts and the two fixed sprites, then enters the
	 * loading screen; the tick thread starts later in start.
	 */
	public GameCanvas(GameMIDlet dlet) {
		midlet = dlet;
		// The message box draws through infoPanel, so layout set on infoPanel applies to every
		// message.
		messageBox = new MessageBox(this.infoPanel);
		try {
			// Light 0 set to level 100.
			DeviceControl.setLights(0, 100);
			langFile = new DataFile("lang.dat");
			imageFile = new DataFile("images.dat");
			wipeColor = -872415232;
			transitionColor = -872415232;
			barColor = -871280362;
			barBgColor = -872398078;
			barKnobColor = -872361215;
			barPad = 3;
			knobSize = 4;
			dataFile = new DataFile("data.dat");
			// One district per row of section 0; each gets its names and strings here and the
			// action count of section index + 1.
			districts = new District[dataFile.getCount(0)];
			String[] districtNames = langFile.getStrings(1, 0);
			// Names come from language section 1 row 0 in the same order as the district rows.
			for (byte index = 0; index < districts.length; index++) {
				districts[index] = new District(districtNames[index],
						dataFile.getStrings(0, index), dataFile.getCount(index + 1));
			}
			// The purge right after drops any cached image whose getRefCount is not above 0.
			loadSprites();
			purgeUnusedImages();
		} catch (Exception exc) {
		}
		// Placed after the try, so it runs even when loading above failed.
		initPauseMenu();
		System.gc();
		// Loading screen first; run's first update, 3 seconds later, moves on to the logo.
		changeState(12, null);
	}

	/**
	 * Maps rng.nextInt() into min..max: for n = max - min + 1 the remainder lies between -(n - 1)
	 * and n - 1 and Math.abs folds it to 0..n - 1. For randomRange(4, 6), n is 3 and the result is
	 * 4, 5 or 6. max must be at least min.
	 */
	private int randomRange(int min, int max) {
		return Math.abs(rng.nextInt() % (max - min + 1)) + min;
	}

	/**
	 * Returns null for an image that is not loaded; elementAt throws for an index past the cache
	 * size.
	 */
	private final Sprite getImage(int index) {
		return (Sprite) images.elementAt(index);
	}

	/**
	 * Nulls every cached sprite whose getRefCount is 0 or less, then asks for a garbage
	 * collection.
	 */
	private void purgeUnusedImages() {
		for (int index = 0; index < images.size(); index++) {
			if (getImage(index) != null && getImage(index).getRefCount() <= 0) {
				images.setElementAt(null, index);
			}
		}
		System.gc();
	}

	/**
	 * Builds the sprite for an image number on first use and calls addRef on every call; any
	 * failure goes to the error screen.
	 */
	private void loadImage(int index) {
		try {
			String[] imageFields = imageFile.getStrings(0, index);
			// setSize pads with nulls, so images can be loaded in any order.
			if (images.size() <= index) {
				images.setSize(index + 1);
			}
			// An image already cached is reused, not built again.
			if (images.elementAt(index) == null) {
				images.setElementAt(new Sprite(imageFields[0],
						Integer.parseInt(imageFields[1])), index);
			}
			getImage(index).addRef();
		} catch (Exception exc) {
			handleEvent(0, exc);
		}
	}

	/**
	 * Nulls one cached sprite only if its getRefCount is 0 or less; an index past the cache size
	 * is ignored.
	 */
	private void releaseImage(int index) {
		if (images.size() > index && getImage(index) != null
				&& getImage(index).getRefCount() <= 0) {
			images.setElementAt(null, index);
		}
		System.gc();
	}

	/**
	 * Runs the new state's entry routine under the lock and then records the state; nothing
	 * happens while the error state -1 is set.
	 */
	private void changeState(int newState, Object arg) {
		if (state != -1) {
			// Blocks paint and key handling while the entry routine rebuilds shared fields.
			transitioning = true;
			synchronized (this) {
				dispatchState(newState, arg);
				// Assigned after dispatchState, so entry routines still read the previous state.
				state = newState;
			}
			transitioning = false;
			// Purged after entry so images that no longer have a reference can go.
			purgeUnusedImages();
		}
	}

	public void start() {
		// Only the first call starts a thread, because it flips stopped to false. Gameplay states,
		// meaning every state but -1, 1, 2, 10, 11 and 12, are sent to the pause menu before the
		// loop starts.
		if (stopped) {
			stopped = false;
			// The canvas is shown before the loop starts painting it.
			Display.getDisplay(midlet).setCurrent(this);
			if (state != -1 && state != 12 && state != 1 && state != 2
					&& state != 10 && state != 11) {
				// pauseGame stores the old state as the title menu's resume target.
				pauseGame();
			}
			// The new thread runs run until stopped is set again.
			new Thread(this).start();
		}
	}

	/**
	 * Prepares the ending text for the last mission slot and enters the end screen under the lock,
	 * so paint sees a finished panel.
	 */
	private void showEndScreen() {
		synchronized (this) {
			purgeUnusedImages();
			// 8 is the last slot of missionOrder; lower values get the picture screen with no
			// text.
			if (missionNumber >= missionOrder.length - 1) {
				infoPanel.align = 4;
				infoPanel.width = 128;
				infoPanel.marginX = 2;
				infoPanel.marginY = 2;
				infoPanel.visibleLines = 4;
				infoPanel.height = infoPanel.heightForLines(infoPanel.visibleLines, font);
				messageBox.textColor = -855638017;
				if (failed) {
					// Section 4 rows 55 and 56 hold the two ending texts, chosen by failed.
					messageBox.setText(langFile.getStrings(4, 55), font);
				} else {
					messageBox.setText(langFile.getStrings(4, 56), font);
				}
				infoPanel.fillColor = -872415232;
				infoPanel.borderColor = -872415232;
			}
			changeState(10, null);
		}
	}

	/**
	 * Image 13 is the two-frame ending picture, 14 the picture for other endings, and 1 the icon
	 * drawn by drawOverlay.
	 */
	private void loadEndScreen() {
		if (missionNumber >= missionOrder.length - 1) {
			loadImage(13);
		} else {
			loadImage(14);
		}
		loadImage(1);
		repaint();
	}

	/**
	 * On the last slot a key pages the ending text while the message box state is not 0; after
	 * that, or on any other ending, the transition runs event 15, which returns to the title menu.
	 */
	private void handleEndKey() {
		if (transitionMode != 0) {
			return;
		}
		if (missionNumber >= missionOrder.length - 1) {
			if (messageBox.state != 0) {
				messageBox.advance(font);
			} else {
				startTransition(new Integer(15));
			}
		} else {
			startTransition(new Integer(15));
		}
		repaint();
	}

	/**
	 * Last slot: picture and text panel centred as one block; otherwise a jittering grid behind
	 * the picture. drawOverlay and the transition go on top.
	 */
	private void paintEndScreen(Painter painter) {
		beginFrame(painter, -872415232, true, true);
		if (missionNumber >= missionOrder.length - 1) {
			Sprite picture = getImage(13);
			// With a 64-pixel picture and a 40-pixel panel, top is (128 - 104) / 2 = 12.
			int top = (128 - (picture.height + infoPanel.height)) / 2;
			if (failed) {
				// Frame 1 when failed, frame 0 otherwise.
				painter.drawFrame(picture, 0, top, 1);
			} else {
				painter.drawFrame(picture, 0, top, 0);
			}
			messageBox.paint(painter, 0, top + picture.height);
		} else {
			// A steady grid with a blended copy above it; nextInt() % 3 moves the copy by -2 to 2
			// pixels each frame.
			painter.setColor(-871280362);
			drawGridLines(painter, 0, 0, 128, 128);
			painter.blend = true;
			painter.setColor(1174470418);
			drawGridLines(painter, rng.nextInt() % 3, rng.nextInt() % 3, 128, 128);
			Sprite picture = getImage(14);
			// The picture also jitters by -1 to 1 pixels horizontally.
			painter.drawImage(picture,
					(128 - picture.width) / 2 + rng.nextInt() % 2,
					(128 - picture.height) / 2);
		}
		painter.blend = false;
		drawOverlay(painter, 2);
		drawTransition(painter);
	}

	/**
	 * The message box is updated only while no transition runs.
	 */
	private void updateEnd() {
		if (transitionMode == 0) {
			messageBox.update(font);
		}
		advanceAnim();
		updateTransition();
		repaint();
	}

	/**
	 * Image 6 is the map, 4 the district marker and 12 the two-frame cursor.
	 */
	private void showMap() {
		loadImage(6);
		loadImage(4);
		loadImage(12);
		repaint();
	}

	/**
	 * Key -7 pauses; while the cursor is still, the pause handler sees keys first; fire, 5 or -6
	 * starts travel to the selected district; right and down pick the next district and up and
	 * left the previous one, wrapping at both ends.
	 */
	private void handleMapKey(int keyCode, int gameAction) {
		if (transitionMode != 0) {
			return;
		}
		if (keyCode == -7) {
			pauseGame();
		} else {
			// No input while travel is running.
			if (swipe.state != 0) {
				return;
			}
			if (!handlePauseKey(keyCode, gameAction)) {
				if (gameAction == 8 || keyCode == 53 || keyCode == -6) {
					District from = districts[currentDistrict];
					Sprite fromMarker = getImage(4);
					int fromCenterX = from.x + fromMarker.width / 2;
					int fromCenterY = from.y + fromMarker.height / 2;
					Sprite fromCursor = getImage(12);
					// The cursor's top-left corner is the marker centre minus 2 and minus half the
					// cursor width, the same formula paintMap uses. The width serves for both
					// axes.
					int fromX = fromCenterX - 2 - fromCursor.width / 2;
					int fromY = fromCenterY - 2 - fromCursor.width / 2;
					District to = districts[selectedDistrict];
					Sprite toMarker = getImage(4);
					int toCenterX = to.x + toMarker.width / 2;
					int toCenterY = to.y + toMarker.height / 2;
					Sprite toCursor = getImage(12);
					int toX = toCenterX - 2 - toCursor.width / 2;
					int toY = toCenterY - 2 - toCursor.width / 2;
					// Each axis moves a fifth of its distance per step, or the whole distance when
					// it is 5 pixels or less: a 23-pixel gap gives 23 / 5 = 4, a 3-pixel gap gives
					// 3.
					if (Math.abs(toX - fromX) > 0) {
						if (Math.abs(toX - fromX) > 5) {
							swipe.stepX = (toX - fromX) / 5;
						} else {
							swipe.stepX = toX - fromX;
						}
					}
					if (Math.abs(toY - fromY) > 0) {
						if (Math.abs(toY - fromY) > 5) {
							swipe.stepY = (toY - fromY) / 5;
						} else {
							swipe.stepY = toY - fromY;
						}
					}
					// The swipe carries the cursor sprite from the current district's box to the
					// selected one.
					swipe.start(fromX, fromY, toX, toY, new SpriteDrawable(toCursor));
				} else if (gameAction == 6 || gameAction == 5) {
					if (++selectedDistrict >= districts.length) {
						selectedDistrict = 0;
					}
				} else if (gameAction == 1 || gameAction == 2) {
					if (--selectedDistrict < 0) {
						selectedDistrict = districts.length - 1;
					}
				}
			}
		}
		repaint();
	}

	/**
	 * Draws the map with all district markers, a crosshair on the selected one and the agent
	 * marker, then the status bar and travel time; the stats or mission page replaces all of it
	 * when open.
	 */
	private void paintMap(Painter painter) {
		beginFrame(painter, -872415232, true, true);
		// paintOverview returns true when it drew a page instead.
		if (!paintOverview(painter)) {
			painter.setColor(-15438051);
			drawGridLines(painter, 0, 0, 128, 128);
			Sprite map = getImage(6);
			// The map is drawn twice, offset by one pixel in each direction.
			painter.drawImage(map, 8, 22);
			painter.drawImage(map, 7, 21);
			painter.setColor(-860291154);
			Sprite marker = getImage(4);
			for (int index = 0; index < districts.length; index++) {
				District district = districts[index];
				painter.drawImage(marker, district.x, district.y);
			}
			District shown = districts[selectedDistrict];
			// The crosshair box is the cursor width plus 4 pixels square, centred on the marker's
			// centre; the same formula is used for the travel positions.
			int centerX = shown.x + marker.width / 2;
			int centerY = shown.y + marker.height / 2;
			Sprite cursor = getImage(12);
			int left = centerX - 2 - cursor.width / 2;
			int right = left + cursor.width + 4;
			int top = centerY - 2 - cursor.width / 2;
			int bottom = top + cursor.width + 4;
			painter.setColor(-872415232);
			// Three-pixel bands are filled under the four one-pixel crosshair lines, which run
			// from the screen edges to the box.
			painter.fillRect(0, centerY - 1, left + 1, 3);
			painter.fillRect(right - 1, centerY - 1, 128 - right + 1, 3);
			painter.fillRect(centerX - 1, 0, 3, top + 1);
			painter.fillRect(centerX - 1, bottom - 1, 3, 128 - bottom + 1);
			painter.setColor(-16711774);
			painter.drawLine(0, centerY, left, centerY);
			painter.drawLine(right, centerY, 128, centerY);
			painter.drawLine(centerX, 0, centerX, top);
			painter.drawLine(centerX, bottom, centerX, 128);
			painter.drawFrame(cursor, left + 2, top + 2, 0);
			// While no travel runs the agent marker, cursor frame 1, sits on currentDistrict;
			// during a transition it stays on the selected district, because event 12 only updates
			// currentDistrict at full cover.
			if (swipe.state == 0) {
				if (transitionMode == 0) {
					shown = districts[currentDistrict];
				}
				Sprite agentMarker = getImage(4);
				int agentCenterX = shown.x + agentMarker.width / 2;
				int agentCenterY = shown.y + agentMarker.height / 2;
				Sprite agentCursor = getImage(12);
				painter.drawFrame(agentCursor, agentCenterX - 2 - agentCursor.width / 2 + 2,
						agentCenterY - 2 - agentCursor.width / 2 + 2, 1);
			} else {
				swipe.paint(painter);
			}
			painter.blend = false;
			// Title shows the selected district's name; the time bar shows the mission clock.
			drawStatusBarWithText(painter, districts[selectedDistrict].toString(), null,
					formatRemainingTime(), remainingMinutes, totalMinutes, true);
			painter.blend = false;
			District from = districts[currentDistrict];
			Sprite fromMarker = getImage(4);
			int fromCenterX = from.x + fromMarker.width / 2;
			int fromCenterY = from.y + fromMarker.height / 2;
			Sprite fromCursor = getImage(12);
			int fromX = fromCenterX - 2 - fromCursor.width / 2;
			int fromY = fromCenterY - 2 - fromCursor.width / 2;
			District to = districts[selectedDistrict];
			Sprite toMarker = getImage(4);
			int toCenterX = to.x + toMarker.width / 2;
			int toCenterY = to.y + toMarker.height / 2;
			Sprite toCursor = getImage(12);
			int toX = toCenterX - 2 - toCursor.width / 2;
			int toY = toCenterY - 2 - toCursor.width / 2;
			// Travel costs 7 minutes per pixel of horizontal plus vertical distance, the rate
			// updateMap charges per step, and is shown rounded up to whole hours: gaps of 20 and
			// 10 pixels give 210 minutes, and 210 % 60 > 0 makes it 4.
			int travelMinutes = (Math.abs(toX - fromX) + Math.abs(toY - fromY))
					* 7;
			int travelHours;
			if (travelMinutes % 60 > 0) {
				travelHours = travelMinutes / 60 + 1;
			} else {
				travelHours = travelMinutes / 60;
			}
			// Language section 0 row 12 supplies the unit after the number.
			String travelText = new StringBuffer()
					.append(Integer.toString(travelHours)).append(langFile.getStrings(0, 12)[0])
					.toString();
			painter.setColor(-855638017);
			// Drawn at the right end of the title bar.
			painter.drawString(travelText, 126, 2 + (painter.lineHeight - painter.fontHeight) / 2,
					24);
			popup.paint(painter);
			painter.blend = false;
			drawTransition(painter);
		}
	}

	/**
	 * Each swipe step spends 7 minutes per pixel moved; when the swipe stops, the run ends if time
	 * is out, otherwise event 12 moves the agent into the district.
	 */
	private void updateMap() {
		popup.step();
		updateTransition();
		if (swipe.state == 1) {
			// With stepX 4 and stepY 2 a tick costs 42 minutes.
			spendTime((Math.abs(swipe.stepX) + Math.abs(swipe.stepY)) * 7);
			swipe.step();
			if (swipe.state == 0) {
				if (remainingMinutes == 0L) {
					startTransition(new Integer(14));
				} else {
					startTransition(new Integer(12));
				}
				swipe.reset();
			}
		}
		repaint();
	}

	/**
	 * Fills mainMenu for the selected district: its own actions when dataFile has any, otherwise
	 * its places; a last item with id 999 leaves for the map.
	 */
	private void buildDistrictMenu() {
		purgeUnusedImages();
		loadImage(6);
		loadImage(27);
		loadImage(1);
		mainMenu.clear();
		// District d's actions are in dataFile section d + 1 and their names in language section 1
		// row d + 1.
		int section = selectedDistrict + 1;
		int actionCount = dataFile.getCount(section);
		if (actionCount > 0) {
			String[] actionNames = langFile.getStrings(1, section);
			for (int index = 0; index < actionCount; index++) {
				Action action = new Action(actionNames[index], dataFile.getStrings(section,
						index));
				// The action's first parameter is its menu id, which chooses the branch in
				// handleDistrictKey.
				mainMenu.addItem(action, Integer.parseInt(action.params[0]));
			}
		} else {
			// A district without actions lists its places instead, all with id 23, the default
			// branch; the place kind picks names from language section 1 row 10 and data from
			// dataFile section 10.
			String[] placeNames = langFile.getStrings(1, 10);
			Enumeration enumeration = districts[selectedDistrict].places
					.elements();
			while (enumeration.hasMoreElements()) {
				int place = ((Integer) enumeration.nextElement())
						.intValue();
				Action action = new Action(placeNames[place], dataFile.getStrings(10, place));
				mainMenu.addItem(action, 23);
			}
		}
		// Language section 0 row 1 labels the leave item.
		mainMenu.addItem(langFile.getStrings(0, 1)[0], 999);
		mainMenu.visibleRows = 4;
		mainMenu.padding = 2;
		mainMenu.setFont(font);
		mainMenu.textColor = -860291154;
		mainMenu.borderColor = -872398078;
		mainMenu.fillColor = -870346201;
		mainMenu.highlightColor = -867911129;
		mainMenu.highlightTextColor = -860291154;
		// A menu that scrolls is 6 pixels narrower, leaving room for drawBar at x 122.
		if (mainMenu.getMaxScroll() > 0) {
			mainMenu.width = 84;
		} else {
			mainMenu.width = 90;
		}
		// Moves to the remembered row, so coming back from a minigame keeps the menu position.
		mainMenu.moveSelection(selectedIndex, 0);
		refreshSlot();
		// A fresh menu restarts the chase counter.
		idleTicks = 0;
		repaint();
	}

	/**
	 * Matches the district art to the selected row: the leave item uses art 8, an Action the art
	 * in its third parameter, and any other item keeps the previous art.
	 */
	private void refreshSlot() {
		synchronized (this) {
			// The old art is released before slotIndex changes; the lock keeps paint from using a
			// slot that is not loaded yet.
			releaseImage(16 + slotIndex);
			if (mainMenu.getSelectedId() == 999) {
				slotIndex = 8;
			} else {
				Object item = mainMenu.getSelectedItem();
				if (item instanceof Action) {
					slotIndex = Integer.parseInt(((Action) item).params[2]);
				}
			}
			loadImage(16 + slotIndex);
		}
	}

	/**
	 * Keys are taken in priority order: ignored during a wipe or transition, -7 pauses, a moving
	 * toast gets finish, a message box with state not 0 gets advance, an open dialog is closed
	 * with its follow-up, the pause handler comes next, and only then do fire and the arrows act
	 * on the menu.
	 */
	private void handleDistrictKey(int keyCode, int gameAction)
			throws Exception {
		if (busyMode != 0) {
			return;
		}
		if (transitionMode != 0) {
			return;
		}
		if (keyCode == -7) {
			pauseGame();
		} else if (toast.state != 0) {
			toast.finish();
		} else if (messageBox.state != 0) {
			messageBox.advance(font);
		} else if (inDialog) {
			// Closing a message while the contact's place is selected starts the meeting through
			// event 0.
			if (isAtContact()) {
				queueEvent(new Integer(0));
			} else if (failed) {
				startTransition(new Integer(14));
			} else {
				// Out of time ends the run; an unfinished meeting task (type 12) starts its
				// meeting; otherwise the row is checked again for tasks.
				hideMessage();
				if (remainingMinutes == 0L) {
					startTransition(new Integer(14));
				} else if (pendingBranch != null && !pendingBranch.done) {
					switch (pendingBranch.type) {
						case 12 :
							queueEvent(new Integer(0));
							break;
						default :
							break;
					}
				} else {
					resolvePending();
				}
			}
		} else if (!handlePauseKey(keyCode, gameAction)) {
			// Fire, the 5 key or key -6 runs the selected item.
			if (gameAction == 8 || keyCode == 53 || keyCode == -6) {
				int selectedId = mainMenu.getSelectedId();
				Object item = mainMenu.getSelectedItem();
				Action action = null;
				if (item instanceof Action) {
					action = (Action) item;
				}
				// A task waiting at this row is started first and takes the place of the row's own
				// action, which runs only while pendingBranch stays null.
				if (selectedId != 999) {
					resolvePending();
				}
				if (pendingBranch == null) {
					switch (selectedId) {
						// Mission desk: the first visit shows the mission intro and sets the clock
						// from the mission's hours; later visits show the not-done text until
						// every task is complete, then pay the reward and load the next mission.
						case 0 : {
							if (!missionStarted) {
								showMessage(langFile.getStrings(4, missionTable.introText),
										null);
								missionStarted = true;
								totalMinutes = missionTable.hours
										* 60;
								remainingMinutes = totalMinutes;
								break;
							}
							if (!missionTable.isComplete()) {
								showMessage(langFile.getStrings(
										2, Integer.parseInt(action.params[1])),
										null);
								break;
							}
							// Read before nextMission, which loads the next mission into
							// missionTable.
							int outroText = missionTable.outroText;
							// nextMission returns false once missionNumber passes the last slot,
							// which ends the run here.
							failed = !nextMission();
							if (failed) {
								startTransition(new Integer(14));
								break;
							}
							showMessage(langFile.getStrings(4, outroText), null);
							break;
						}
						// Only one contact at a time: with one active the fifth parameter's text
						// is shown; otherwise a contact is placed and 10 to 20 minutes pass.
						case 1 :
							if (!hasNoContact()) {
								showMessage(langFile.getStrings(2,
										Integer.parseInt(action.params[4])),
										null);
								break;
							}
							pickContact();
							spendTime(randomRange(10, 20));
							showMessage(langFile.getStrings(2, Integer.parseInt(action.params[1])),
									null);
							break;
						// Needs 8 points; the number of coins gained replaces <0> in every line.
						// With 19 points the text shows 2 and 3 points remain.
						case 2 :
							if (points >= 8) {
								int bonus = exchangePoints();
								resolvePending();
								String[] lines = langFile.getStrings(2, Integer.parseInt(action.params[1]));
								String[] shown = new String[lines.length];
								for (int index = 0; index < shown.length; index++) {
									shown[index] = replaceTag(lines[index], "<0>",
											Integer.toString(bonus));
								}
								showMessage(shown, null);
								break;
							}
							showMessage(langFile.getStrings(2, Integer.parseInt(action.params[4])), null);
							break;
						// Work: rollHours hours pass and one coin is earned; the hours replace <0>
						// in the first line only.
						case 3 : {
							// rollHours gives 4 to 6.
							int hours = rollHours();
							coins++;
							spendTime(hours * 60);
							String[] lines = langFile
									.getStrings(2, Integer.parseInt(action.params[0]));
							String[] shown = new String[lines.length];
							shown[0] = replaceTag(lines[0], "<0>",
									Integer.toString(hours));
							for (int index = 1; index < shown.length; index++) {
								shown[index] = lines[index];
							}
							showMessage(shown, null);
							break;
						}
						// A rest costs an hour and halves heat when allowed. Otherwise the first
						// line shows the whole hours still to wait: 150 minutes left shows 2.
						case 4 : {
							if (canRest()) {
								spendTime(60);
								halveHeat();
								showMessage(langFile.getStrings(2, Integer.parseInt(action.params[1])),
										null);
								break;
							}
							String[] lines = langFile.getStrings(2, Integer.parseInt(action.params[4]));
							String[] shown = new String[lines.length];
							shown[0] = replaceTag(lines[0], "<0>",
									Integer.toString(dayMinutesLeft / 60));
							for (int index = 1; index < shown.length; index++) {
								shown[index] = lines[index];
							}
							showMessage(shown, null);
							break;
						}
						// Upgrades: each tryAdvance call pays level + 1 coins and raises the
						// level, then showUpgradeDone spends time; on failure the cost or
						// at-maximum text is shown.
						case 5 :
							if (tryAdvanceMemory()) {
								showUpgradeDone(action);
								break;
							}
							showCostMessage(action, isBelowMax(memoryLevel), nextIndex(memoryLevel));
							break;
						case 6 :
							if (tryAdvanceStamina()) {
								showUpgradeDone(action);
								break;
							}
							showCostMessage(action, isBelowMax(staminaLevel), nextIndex(staminaLevel));
							break;
						case 7 :
							if (tryAdvanceTech()) {
								showUpgradeDone(action);
								break;
							}
							showCostMessage(action, isBelowMax(techLevel), nextIndex(techLevel));
							break;
						case 8 :
							if (tryAdvanceCharm()) {
								showUpgradeDone(action);
								break;
							}
							showCostMessage(action, isBelowMax(charmLevel), nextIndex(charmLevel));
							break;
						case 9 :
							if (tryAdvanceAim()) {
								showUpgradeDone(action);
								break;
							}
							showCostMessage(action, isBelowMax(aimLevel), nextIndex(aimLevel));
							break;
						// Saves with the current state, 6 here, so a later continue reopens this
						// district screen.
						case 10 :
							saveGame(state);
							showMessage(langFile.getStrings(2, Integer.parseInt(action.params[1])),
									null);
							break;
						// The leave item returns to the map through the transition and event 13.
						case 999 :
							startTransition(new Integer(13));
							break;
						// Place rows: the contact's place shows the contact's hint from section 5,
						// others the place's own text; closing the contact's hint then starts the
						// meeting.
						default : {
							String[] lines;
							if (isAtContact()) {
								lines = langFile
										.getStrings(5, contact.hintText);
							} else {
								lines = langFile.getStrings(2, Integer.parseInt(action.params[1]));
							}
							showMessage(lines, null);
							break;
						}
					}
				}
			} else if (gameAction == 6 || gameAction == 5) {
				// Menu moves also swap the district art.
				selectedIndex = mainMenu.moveSelection(1, 1);
				refreshSlot();
			} else if (gameAction == 1 || gameAction == 2) {
				selectedIndex = mainMenu.moveSelection(-1, 1);
				refreshSlot();
			}
		}
		repaint();
	}

	/**
	 * rollHours hours pass and replace <0> in the first line of the action's second-parameter
	 * text.
	 */
	private void showUpgradeDone(Action action) {
		int hours = rollHours();
		spendTime(hours * 60);
		String[] lines = langFile.getStrings(2, Integer.parseInt(action.params[1]));
		String[] shown = new String[lines.length];
		shown[0] = replaceTag(lines[0], "<0>", Integer.toString(hours));
		for (int index = 1; index < shown.length; index++) {
			shown[index] = lines[index];
		}
		showMessage(shown, null);
	}

	/**
	 * Draws the district art, the menu with scroll bar and blinking arrows, a hint line for the
	 * selected item, the status bar and the overlays, unless the stats or mission page is open.
	 */
	private void paintDistrict(Painter painter) {
		beginFrame(painter, -872415232, true, true);
		if (!paintOverview(painter)) {
			painter.setColor(-15438051);
			drawGridLines(painter, 0, 0, 128, 128);
			Sprite map = getImage(6);
			painter.drawImage(map, 8, 22);
			painter.drawImage(map, 7, 21);
			int top = getTopY();
			painter.blend = false;
			// The menu is right-aligned, 6 pixels further left when the scroll bar is shown.
			int menuX = 128 - mainMenu.width;
			if (mainMenu.getMaxScroll() > 0) {
				menuX -= 6;
			}
			mainMenu.paint(painter, menuX, top);
			drawBar(painter, 122, top, 6, mainMenu.height, mainMenu.getScroll(), mainMenu.getMaxScroll());
			// Arrows show only when there is more to scroll in their direction and the blink is
			// on.
			if (mainMenu.getScroll() > 0 && arrowBlink > 0) {
				painter.drawFrame(getImage(27), 124, top + 1, 0);
			}
			if (mainMenu.getScroll() < mainMenu.getMaxScroll() && arrowBlink > 0) {
				Sprite arrow = getImage(27);
				painter.drawFrame(arrow, 124, top + mainMenu.height - arrow.height - 1, 1);
			}
			District district = districts[selectedDistrict];
			String hint = null;
			// Hint text comes from the row's fourth parameter, -1 for none; <0> becomes the
			// upgrade cost for ids 5 to 9, and the hint is dropped once that skill is at 6.
			if (mainMenu.getSelectedId() == 999) {
				hint = langFile.getStrings(2, 40)[0];
			} else {
				Object item = mainMenu.getSelectedItem();
				if (item instanceof Action) {
					int hintRow = Integer.parseInt(((Action) item).params[3]);
					if (hintRow != -1) {
						String hintTemplate = langFile.getStrings(2, hintRow)[0];
						int cost = -1;
						switch (mainMenu.getSelectedId()) {
							case 5 :
								if (isBelowMax(memoryLevel)) {
									cost = nextIndex(memoryLevel);
								}
								break;
							case 6 :
								if (isBelowMax(staminaLevel)) {
									cost = nextIndex(staminaLevel);
								}
								break;
							case 7 :
								if (isBelowMax(techLevel)) {
									cost = nextIndex(techLevel);
								}
								break;
							case 8 :
								if (isBelowMax(charmLevel)) {
									cost = nextIndex(charmLevel);
								}
								break;
							case 9 :
								if (isBelowMax(aimLevel)) {
									cost = nextIndex(aimLevel);
								}
								break;
							default :
								// Other actions have no cost, so 0 fills the tag.
								cost = 0;
								break;
						}
						if (cost == -1) {
							hint = null;
						} else {
							hint = replaceTag(hintTemplate, "<0>",
									Integer.toString(cost));
						}
					}
				}
			}
			// The art sits on the bottom edge of the play area, above the time bar.
			Sprite locationArt = getImage(16 + slotIndex);
			painter.drawImage(locationArt, 0, getBottomY() - locationArt.height);
			painter.blend = false;
			drawStatusBarWithText(painter, district.toString(), null, formatRemainingTime(), remainingMinutes, totalMinutes, true);
			// The hint bar runs from x 30 to the right edge, just above getBottomY.
			if (hint != null) {
				int hintHeight = painter.lineHeight + 4;
				int hintY = getBottomY() - hintHeight;
				painter.blend = false;
				painter.setColor(-867911129);
				painter.fillRect(30, hintY, 98, hintHeight);
				painter.setColor(-860291154);
				painter.drawString(hint, 79, hintY + (painter.lineHeight - painter.fontHeight)
						/ 2 + 2, 17);
			}
			painter.blend = false;
			toast.paint(painter);
			drawOverlay(painter, 1);
			painter.blend = false;
			popup.paint(painter);
			painter.blend = false;
			drawWipe(painter);
			painter.blend = false;
			drawTransition(painter);
		}
	}

	/**
	 * Draws image 1, in the given frame, at the bottom right while messageBox.state is 2 and
	 * animFrame is above 0.
	 */
	private void drawOverlay(Painter painter, int frame) {
		if (messageBox.state == 2 && animFrame > 0) {
			Sprite icon = getImage(1);
			painter.drawFrame(icon, 128 - icon.width, 128 - icon.height,
					frame);
		}
	}

	/**
	 * animFrame cycles -5..5, so the icon shows for the 5 ticks above 0 and hides for the other 6.
	 */
	private void advanceAnim() {
		if (++animFrame > 5) {
			animFrame = -5;
		}
	}

	/**
	 * Per tick: updates the message once the toast is still, blinks arrows and icon, may queue the
	 * chase, steps the toast and ends the run if a failing message has finished moving in, then
	 * steps popup, wipe and transition.
	 */
	private void updateDistrict() {
		if (toast.state == 0) {
			messageBox.update(font);
		}
		if (++arrowBlink > 3) {
			arrowBlink = -3;
		}
		advanceAnim();
		if (districts[selectedDistrict].populated && missionNumber > 0) {
			idleTicks++;
			if (idleTicks > 50) {
				idleTicks = 0;
				// The chase needs heat above 66 and no other overlay, and its chance rises with
				// heat: randomRange(0, 99) must exceed 100 - heat, so heat 80 accepts the values
				// 21 to 99.
				if (heat > 66 && toast.state == 0
						&& !inDialog && !pauseOpen
						&& popup.state == 0 && busyMode == 0
						&& randomRange(0, 99) > 100 - heat) {
					queueEvent(new Integer(11));
				}
			}
		}
		if (toast.state != 0) {
			toast.step();
			// The end sequence waits until the failing message has finished moving in.
			if (inDialog && toast.state == 0 && failed) {
				startTransition(new Integer(14));
			}
		}
		popup.step();
		updateWipe();
		updateTransition();
		repaint();
	}

	/**
	 * Lays out infoPanel as a full-width box of 4 lines, loads lines, with extraLines appended
	 * when given, and starts the toast from y 128 up to the panel's height; inDialog stays true
	 * until hideMessage.
	 */
	private void showMessage(String[] lines, String[] extraLines) {
		infoPanel.align = 4;
		infoPanel.width = 128;
		infoPanel.marginX = 2;
		infoPanel.marginY = 2;
		infoPanel.visibleLines = 4;
		infoPanel.height = infoPanel.heightForLines(infoPanel.visibleLines,
				font);
		messageBox.textColor = -855638017;
		// Joining copies both arrays into one, lines first.
		if (extraLines != null) {
			String[] joined = new String[lines.length + extraLines.length];
			for (int index = 0; index < lines.length; index++) {
				joined[index] = lines[index];
			}
			for (int index = 0; index < extraLines.length; index++) {
				joined[index + lines.length] = extraLines[index];
			}
			lines = joined;
		}
		messageBox.setText(lines, font);
		infoPanel.fillColor = -872398078;
		infoPanel.borderColor = -871280362;
		toast.stepY = -20;
		toast.start(0, 128, 0,
				128 - infoPanel.height, messageBox);
		inDialog = true;
	}

	/**
	 * Below level 6 the failure means too few coins, so the fifth parameter's text gets the cost
	 * in <0>; at level 6 the sixth parameter's text is shown.
	 */
	private void showCostMessage(Action action, boolean affordable, int cost) {
		String[] lines = new String[1];
		if (affordable) {
			lines[0] = replaceTag(
					langFile.getStrings(2, Integer.parseInt(action.params[4]))[0],
					"<0>", Integer.toString(cost));
		} else {
			lines[0] = langFile.getStrings(2,
					Integer.parseInt(action.params[5]))[0];
		}
		showMessage(lines, null);
	}

	/**
	 * Places a new contact at a random place of a populated district, with a random surname,
	 * initial, hint text, reward text and portrait frame 0 to 3.
	 */
	private void pickContact() {
		String[] surnames = langFile.getStrings(3, 0);
		String initials = langFile.getStrings(3, 1)[0];
		Vector places = new Vector();
		for (int district = 0; district < districts.length; district++) {
			if (districts[district].populated) {
				int placeCount = districts[district].places.size();
				for (int place = 0; place < placeCount; place++) {
					// District and place are packed as district * 100 + place, so a district must
					// hold fewer than 100 places. setUpNewGame gives it at most 5.
					places.addElement(new Integer(district * 100 + place));
				}
			}
		}
		// Hint rows are drawn from 3 to the last row of language section 5, reward rows from 6 to
		// the last row of section 6.
		int hintMax = langFile.getCount(5) - 1;
		int rewardMax = langFile.getCount(6) - 1;
		contact.surname = randomRange(0, surnames.length - 1);
		contact.initial = randomRange(0, initials.length() - 1);
		int pick = randomRange(0, places.size() - 1);
		// Unpacking: 302 gives district 3 and place 2.
		int location = ((Integer) places.elementAt(pick)).intValue();
		contact.district = location / 100;
		contact.placeIndex = location % 100;
		contact.hintText = randomRange(3, hintMax);
		contact.rewardText = randomRange(6, rewardMax);
		contact.portrait = randomRange(0, 3);
		places.removeElementAt(pick);
	}

	private boolean isAtContact() {
		// The menu row is compared with the place index. This matches because buildDistrictMenu
		// lists a populated district's places in order.
		if (mainMenu.getSelectedItem() instanceof Action
				&& selectedDistrict == contact.district
				&& mainMenu.selectedIndex == contact.placeIndex) {
			return true;
		}
		return false;
	}

	/**
	 * Image 3 fills the screen; any key returns to the title menu through state 11.
	 */
	private void showHelp() {
		loadImage(3);
		repaint();
	}

	private void returnToMenu() {
		changeState(2, null);
		repaint();
	}

	private void paintHelp(Painter painter) {
		beginFrame(painter, -16764928, true, false);
		painter.drawImage(getImage(3), 0, 0);
	}

	/**
	 * arg, when given, is the state to resume; the menu is set up as a centred, three-row,
	 * 100-pixel list.
	 */
	private void enterMenu(Object arg) {
		if (arg != null) {
			returnState = ((Integer) arg).intValue();
		}
		loadImage(1);
		loadImage(30);
		buildTitleMenu();
		mainMenu.visibleRows = 3;
		mainMenu.padding = 2;
		mainMenu.setFont(font);
		mainMenu.width = 100;
		mainMenu.align = 1;
		mainMenu.textColor = -860291154;
		mainMenu.borderColor = -872398078;
		mainMenu.fillColor = -870346201;
		mainMenu.highlightColor = -867911129;
		mainMenu.highlightTextColor = -860291154;
		repaint();
	}

	/**
	 * Item ids: 0 resume, 1 new game, 10 save, 3 continue, 20 options, 4 help, 23 about, 6 exit.
	 * Resume and save need a game in progress, save also no active minigame, and continue a stored
	 * record.
	 */
	private final void buildTitleMenu() {
		mainMenu.clear();
		String[] labels = langFile.getStrings(0, 0);
		if (menuReady) {
			mainMenu.addItem(labels[0], 0);
		}
		mainMenu.addItem(labels[1], 1);
		if (menuReady && !skipIntro) {
			mainMenu.addItem(labels[6], 10);
		}
		if (hasSaveRecord()) {
			mainMenu.addItem(labels[3], 3);
		}
		mainMenu.addItem(labels[2], 20);
		mainMenu.addItem(labels[4], 4);
		mainMenu.addItem(labels[12], 23);
		mainMenu.addItem(labels[5], 6);
	}

	private void handleMainMenuKey(int keyCode, int gameAction) {
		// Any key first closes the saved or about panel.
		if (showingSaved) {
			showingSaved = false;
		} else if (showingAbout) {
			showingAbout = false;
		} else {
			if (transitionMode != 0) {
				return;
			}
			if (gameAction == 8 || keyCode == 53 || keyCode == -6) {
				switch (mainMenu.getSelectedId()) {
					case 0 :
						resumeCurrent();
						return;
					case 1 :
						newGame();
						return;
					case 3 :
						continueGame();
						return;
					case 4 :
						changeState(11, null);
						return;
					case 6 :
						changeState(21, null);
						return;
					case 10 :
						// Saves the paused state, so a later continue enters that state.
						saveGame(returnState);
						showingSaved = true;
						break;
					case 11 : {
						// Toggling rebuilds the options list so the label shows the new setting,
						// then restores the selection row.
						setSound(!soundOn);
						int selected = mainMenu.selectedIndex;
						buildOptionsMenu();
						mainMenu.moveSelection(selected, 0);
						return;
					}
					case 20 :
						buildOptionsMenu();
						return;
					case 21 :
						buildTitleMenu();
						return;
					case 22 : {
						setVibrate(!vibrate);
						int selected = mainMenu.selectedIndex;
						buildOptionsMenu();
						mainMenu.moveSelection(selected, 0);
						return;
					}
					case 23 :
						showingAbout = true;
						break;
					default :
						break;
				}
			} else if (gameAction == 6 || gameAction == 5) {
				mainMenu.moveSelection(1, 1);
			} else if (gameAction == 1 || gameAction == 2) {
				mainMenu.moveSelection(-1, 1);
			}
		}
		repaint();
	}

	/**
	 * Each toggle's label names the current setting; id 21 returns to the title items.
	 */
	private void buildOptionsMenu() {
		mainMenu.clear();
		String[] labels = langFile.getStrings(0, 0);
		if (soundOn) {
			mainMenu.addItem(labels[8], 11);
		} else {
			mainMenu.addItem(labels[7], 11);
		}
		if (vibrate) {
			mainMenu.addItem(labels[10], 22);
		} else {
			mainMenu.addItem(labels[9], 22);
		}
		mainMenu.addItem(labels[11], 21);
	}

	/**
	 * The title screen paints at full canvas size; the menu sits one arrow row above the bottom,
	 * with arrows only when it scrolls.
	 */
	private void paintMainMenu(Painter painter) {
		drawTitleBackground(painter);
		int menuX = (getWidth() - mainMenu.width) / 2;
		int menuBottom = getHeight() - mainMenu.height;
		Sprite arrows = getImage(1);
		// getRowHeight leaves room for the down arrow under the menu.
		int menuY = menuBottom - getRowHeight(arrows);
		if (mainMenu.visibleRows < mainMenu.getItemCount()) {
			drawScrollArrows(painter, menuX, menuY, mainMenu.width,
					mainMenu.height, arrows, mainMenu.getScroll(), mainMenu.getMaxScroll());
		}
		painter.blend = true;
		mainMenu.paint(painter, menuX, menuY);
		if (showingSaved) {
			drawSavedPanel(painter);
		}
		if (showingAbout) {
			drawAboutPanel(painter);
		}
		painter.blend = false;
		drawTransition(painter);
	}

	/**
	 * Centred 128-pixel panel with one text line and a footer holding the icon at its right end.
	 */
	private void drawSavedPanel(Painter painter) {
		int panelHeight = painter.lineHeight + 4;
		int panelX = (getWidth() - 128) / 2;
		int panelY = (getHeight() - panelHeight) / 2;
		painter.setColor(-16760055);
		painter.fillRect(panelX, panelY, 128, panelHeight);
		painter.setColor(-7156340);
		painter.drawRect(panelX, panelY, 127, panelHeight - 1);
		painter.setColor(-855638017);
		painter.drawString(langFile.getStrings(0, 13)[0], getWidth() / 2, panelY + 2
				+ (painter.lineHeight - painter.fontHeight) / 2, 17);
		// The footer starts on the panel's last pixel row, so the two borders overlap.
		int footerY = panelY + (panelHeight - 1);
		painter.setColor(-16760055);
		painter.fillRect(panelX, footerY, 128, arrowImage.height + 4);
		painter.setColor(-16613111);
		painter.fillRect(panelX + 128 - arrowImage.width - 4, footerY,
				arrowImage.width + 4, arrowImage.height + 4);
		painter.setColor(-7156340);
		painter.drawRect(panelX, footerY, 127, arrowImage.height + 4);
		painter.drawRect(panelX + 128 - arrowImage.width - 4, footerY,
				arrowImage.width + 4, arrowImage.height + 4);
		painter.drawFrame(arrowImage, panelX + 128 - arrowImage.width
				- 2, footerY + 2, 0);
	}

	/**
	 * Same layout as drawSavedPanel, but the about text is wrapped to 128 pixels and the panel
	 * grows one line height per wrapped line.
	 */
	private void drawAboutPanel(Painter painter) {
		Vector lines = TextPanel.wrap(langFile.getStrings(0, 14)[0], font, 128,
				2, 2);
		int panelHeight = painter.lineHeight * lines.size() + 4;
		int panelX = (getWidth() - 128) / 2;
		int panelY = (getHeight() - panelHeight) / 2;
		painter.setColor(-16760055);
		painter.fillRect(panelX, panelY, 128, panelHeight);
		painter.setColor(-7156340);
		painter.drawRect(panelX, panelY, 127, panelHeight - 1);
		painter.setColor(-855638017);
		panelY += 2;
		for (Enumeration enumeration = lines.elements(); enumeration
				.hasMoreElements(); panelY += painter.lineHeight) {
			painter.drawString(enumeration.nextElement().toString(), getWidth() / 2, panelY + (painter.lineHeight - painter.fontHeight)
					/ 2, 17);
		}
		panelY += 2;
		// Moves up one pixel so the footer border overlaps the panel's bottom border.
		panelY--;
		painter.setColor(-16760055);
		painter.fillRect(panelX, panelY, 128, arrowImage.height + 4);
		painter.setColor(-16613111);
		painter.fillRect(panelX + 128 - arrowImage.width - 4, panelY,
				arrowImage.width + 4, arrowImage.height + 4);
		painter.setColor(-7156340);
		painter.drawRect(panelX, panelY, 127, arrowImage.height + 4);
		painter.drawRect(panelX + 128 - arrowImage.width - 4, panelY,
				arrowImage.width + 4, arrowImage.height + 4);
		painter.drawFrame(arrowImage, panelX + 128 - arrowImage.width
				- 2, panelY + 2, 0);
	}

	private void updateMainMenu() {
		updateTransition();
		repaint();
	}

	/**
	 * Re-enters the paused state through changeState, so its entry routine runs again.
	 */
	private void resumeCurrent() {
		changeState(returnState, null);
	}

	/**
	 * Images 9 to 11 are the life icon, the target and the hand; startBall has already set up the
	 * round.
	 */
	private void showBallGame() {
		loadImage(9);
		loadImage(10);
		loadImage(11);
		loadImage(1);
		skipIntro = true;
		repaint();
	}

	/**
	 * Fire or 5 attacks the current target once the messages are out of the way; tryConsumeKey
	 * with event 9 finishes the game after the result message closes.
	 */
	private void handleBallKey(int keyCode, int gameAction) {
		if (busyMode != 0) {
			return;
		}
		if (keyCode == -7) {
			pauseGame();
		} else if (!tryConsumeKey(9) && (gameAction == 8 || keyCode == 53)) {
			tryHit();
		}
		repaint();
	}

	/**
	 * Draws lives, the visible targets, brackets and hand around the current one, its gauge, and
	 * the status bar; flashColor is the background.
	 */
	private void paintBallGame(Painter painter) {
		beginFrame(painter, flashColor, true, true);
		painter.setColor(-870346201);
		Sprite lifeIcon = getImage(9);
		// Life icons sit in a row on the bottom edge of the play area.
		int livesY = getBottomY() - lifeIcon.height;
		for (int index = 0; index < lives; index++) {
			painter.drawImage(lifeIcon, index * lifeIcon.width, livesY);
		}
		// Targets are drawn from the newest down to hitIndex, so the one under attack is drawn
		// last, on top; brackets and gauge follow it.
		if (topIndex >= 0 && topIndex >= hitIndex) {
			Sprite target = getImage(10);
			for (int index = topIndex; index >= hitIndex; index--) {
				painter.drawImage(target, posX[index], posY[index]);
			}
			int crossY = posY[hitIndex];
			int crossX = posX[hitIndex] + target.width / 2;
			painter.setColor(-872415232);
			painter.fillRect(crossX + 2, crossY + 1, 8, 3);
			painter.fillRect(crossX - 4 - 5, crossY + 1, 8, 3);
			painter.fillRect(crossX + 2, crossY + 4 + 10, 8, 3);
			painter.fillRect(crossX - 4 - 5, crossY + 4 + 10, 8, 3);
			painter.fillRect(crossX + 2 + 5, crossY + 1, 3, 13);
			painter.fillRect(crossX - 4 - 5, crossY + 1, 3, 13);
			painter.setColor(-860291154);
			painter.drawLine(crossX + 3, crossY + 2, crossX + 3 + 5, crossY + 2);
			painter.drawLine(crossX - 3, crossY + 2, crossX - 3 - 5, crossY + 2);
			painter.drawLine(crossX + 3 + 5, crossY + 2, crossX + 3 + 5, crossY + 2 + 5);
			painter.drawLine(crossX - 3 - 5, crossY + 2, crossX - 3 - 5, crossY + 2 + 5);
			painter.drawLine(crossX + 3, crossY + 5 + 10, crossX + 3 + 5, crossY + 5 + 10);
			painter.drawLine(crossX - 3, crossY + 5 + 10, crossX - 3 - 5, crossY + 5 + 10);
			painter.drawLine(crossX + 3 + 5, crossY + 5 + 10, crossX + 3 + 5, crossY + 5 + 5);
			painter.drawLine(crossX - 3 - 5, crossY + 5 + 10, crossX - 3 - 5, crossY + 5 + 5);
			painter.setColor(16777215);
			// In the flash phases the hand sprite is drawn; in the normal phase a press with the
			// gauge above 5 shows section 0 row 11, which moves up as hitCooldown falls.
			if (flashColor != -16764160) {
				Sprite hand = getImage(11);
				if (hitCooldown > 0) {
					painter.drawFrame(hand, crossX - 7, crossY, 1);
				} else {
					painter.drawFrame(hand, crossX - 12, crossY + 5, 0);
				}
				getImage(10);
			} else if (hitCooldown > 0) {
				painter.setColor(-855638017);
				painter.drawString(langFile.getStrings(0, 11)[0], crossX
						+ target.width / 2, crossY + 10 + hitCooldown, 17);
			}
			// Gauge under the target: two halfWidth halves around a one-pixel gap, each filled
			// barLength pixels from the centre outward.
			crossY += 18;
			int gaugeX = crossX - halfWidth;
			painter.setColor(-860291154);
			painter.fillRect(gaugeX, crossY, halfWidth, 4);
			painter.fillRect(gaugeX + halfWidth + 1, crossY, halfWidth, 4);
			painter.setColor(-870346201);
			painter.fillRect(gaugeX + halfWidth - barLength, crossY, barLength, 4);
			painter.fillRect(gaugeX + halfWidth + 1, crossY, barLength, 4);
			painter.setColor(-872415232);
			painter.drawRect(gaugeX - 1, crossY, halfWidth * 2 + 2, 4);
			painter.drawLine(gaugeX + halfWidth, crossY, gaugeX + halfWidth + 1, crossY + 4);
		}
		drawStatusBar(painter, 4, 3, aimLevel, formatRemainingTime(), remainingMinutes, totalMinutes);
	}

	private void updateBall() {
		if (toast.state == 0) {
			messageBox.update(font);
		}
		// The ball game holds still while a message, a result or a wipe is up.
		if (toast.state == 0 && !inDialog && !busy && busyMode == 0) {
			updateBallTimer();
		}
		// Won when every target is cleared, lost at 0 lives; event 9 then finishes the game.
		updateCountdown(allBallsCleared(), 31, 9, true, lives <= 0);
		repaint();
	}

	/**
	 * Image 7 holds one frame per tile number.
	 */
	private void showPairsGame() {
		loadImage(7);
		loadImage(1);
		resetTickTimer();
		skipIntro = true;
		repaint();
	}

	/**
	 * Arrows move the cursor, fire or 5 selects, deselects or reveals a tile; keys wait while a
	 * reveal is showing or the result is out.
	 */
	private void handlePairsKey(int keyCode, int gameAction) {
		if (busyMode != 0) {
			return;
		}
		if (keyCode == -7) {
			pauseGame();
		} else if (!tryConsumeKey(3)) {
			if (flashTimer >= 0) {
				return;
			}
			if (!busy) {
				if (gameAction == 2) {
					moveCursor(-1, 0);
				} else if (gameAction == 5) {
					moveCursor(1, 0);
				} else if (gameAction == 1) {
					moveCursor(0, -1);
				} else if (gameAction == 6) {
					moveCursor(0, 1);
				} else if (gameAction == 8 || keyCode == 53) {
					// The first press on a tile selects it, and pressing the selected cell again
					// deselects it. Pressing another tile shows it for three ticks, after which
					// updatePairs clears the pair if it matches. Empty cells hold -1. cursorRow
					// indexes the first grid dimension, which is drawn horizontally.
					if (selRow == -1 && grid[cursorRow][cursorCol] != -1) {
						selRow = cursorRow;
						selCol = cursorCol;
						playSound(sfxSelect);
					} else if (selRow == cursorRow && selCol == cursorCol) {
						selRow = -1;
						selCol = -1;
						playSound(sfxDeselect);
					} else if (grid[cursorRow][cursorCol] != -1) {
						flashTimer = 3;
						playSound(sfxSelect);
					}
				}
			}
		}
		repaint();
	}

	/**
	 * The board is right-aligned on a 20-pixel pitch, so 6 columns give left = 8. Connection lines
	 * come first, then the 12-pixel cells and the cursor corners; only the selected tile and the
	 * one being revealed show their picture.
	 */
	private void paintPairsGrid(Painter painter) {
		beginFrame(painter, -872415232, true, true);
		painter.setColor(-16764160);
		painter.fillAll();
		int left = 128 - grid.length * 20;
		painter.blend = false;
		painter.setColor(-3240138);
		for (int column = 0, x = left + 6; column < grid.length; column++, x += 20) {
			painter.fillRect(x, 34, 3, (grid[0].length - 1) * 20 + 3);
		}
		for (int row = 0, y = 34; row < grid[0].length; row++, y += 20) {
			painter.fillRect(left + 6, y, (grid.length - 1) * 20 + 3, 3);
		}
		for (int column = 0, x = left; column < grid.length; column++, x += 20) {
			for (int row = 0, y = 28; row < grid[column].length; row++, y += 20) {
				if (grid[column][row] != -1) {
					painter.setColor(-867911129);
				} else {
					painter.setColor(-871280362);
				}
				painter.fillRect(x + 1, y + 1, 12, 12);
				if (grid[column][row] != -1) {
					painter.setColor(-860291154);
				} else {
					painter.setColor(-867911129);
				}
				painter.drawRect(x, y, 13, 13);
			}
		}
		int inset = 1;
		if (blink > 0) {
			inset = 0;
		}
		// Corners around the cursor cell, drawn one pixel further out while blink is above 0.
		drawCorners(painter, left + 1 + inset + cursorRow * 20 - 2, 29 + inset + cursorCol * 20 - 2,
				12 + -inset * 2 + 3, 12 + -inset * 2 + 3, 6, -860291154);
		if (flashTimer >= 0 || selRow != -1) {
			Sprite tiles = getImage(7);
			if (selRow != -1) {
				painter.drawFrame(tiles,
						left + 1 + selRow * 20 + (12 - tiles.width) / 2,
						29 + selCol * 20 + (12 - tiles.width) / 2,
						grid[selRow][selCol]);
			}
			if (flashTimer >= 0) {
				painter.drawFrame(tiles,
						left + 1 + cursorRow * 20 + (12 - tiles.width) / 2,
						29 + cursorCol * 20 + (12 - tiles.width) / 2,
						grid[cursorRow][cursorCol]);
			}
		}
		drawStatusBar(painter, 1, 0, staminaLevel, Integer.toString(countdownSeconds), countdownSeconds, countdownStart);
	}

	/**
	 * Minigame status: title and subtitle from section 0 rows 8 and 9, the time bar, the skill's
	 * boxes, then toast, icon and wipe on top.
	 */
	private void drawStatusBar(Painter painter, int titleIndex, int subtitleIndex, int level, String value, long current, long total) {
		drawStatusBarWithText(painter, langFile.getStrings(0, 8)[titleIndex], langFile.getStrings(0, 9)[subtitleIndex],
				value, current, total, false);
		drawRadio(painter, 2, level);
		painter.blend = false;
		toast.paint(painter);
		drawOverlay(painter, 1);
		painter.blend = false;
		drawWipe(painter);
	}

	/**
	 * Per tick: updates the message, judges a finished reveal and runs the shared countdown logic.
	 */
	private void updatePairs() {
		if (toast.state == 0) {
			messageBox.update(font);
		}
		advanceAnim();
		// flashTimer counts 3, 2, 1, 0 and the pair is judged on the tick it drops to -1; any two
		// tiles with the same number match.
		if (flashTimer >= 0) {
			flashTimer--;
			if (flashTimer < 0) {
				if (isPairMatched()) {
					clearMatchedPair();
				} else {
					selRow = -1;
					selRow = -1;
					playSound(sfxError);
				}
			}
		}
		// A cleared board wins, 0 seconds loses, and event 3 finishes the game.
		updateCountdown(isBoardEmpty(), 27, 3, true, countdownSeconds <= 0);
		repaint();
	}

	/**
	 * Image 8 is drawn under the list and image 25 holds the key icons by code value.
	 */
	private void showCodeGame() {
		loadImage(8);
		loadImage(1);
		loadImage(25);
		skipIntro = true;
		resetTickTimer();
		repaint();
	}

	/**
	 * Keys 1, 2 and 3 (codes 49 to 51) stand for 0, 1 and 2; the right key starts wiping the
	 * current row, a wrong one only plays the error sound.
	 */
	private void handleCodeKey(int keyCode) {
		if (busyMode != 0) {
			return;
		}
		if (keyCode == -7) {
			pauseGame();
		} else if (!tryConsumeKey(3)) {
			if (guessing) {
				return;
			}
			if (!busy) {
				int color = -1;
				switch (keyCode) {
					case 49 :
						color = 0;
						break;
					case 50 :
						color = 1;
						break;
					case 51 :
						color = 2;
						break;
					default :
						break;
				}
				if (color >= 0 && color <= 2) {
					if (codeDigits[codeIndex] == color) {
						guessing = true;
						guessOffset = 0;
						// The first correct key restarts the timer base, since updateCountdown
						// runs the clock only from then on.
						if (codeIndex == codeLimit) {
							resetTickTimer();
						}
					} else {
						playSound(sfxError);
					}
				}
			}
		}
		repaint();
	}

	/**
	 * Shows at most the last seven rows, ending at the row to clear next, 10 pixels apart, with
	 * the device image below.
	 */
	private void paintCodeList(Painter painter) {
		beginFrame(painter, -872415232, true, true);
		painter.setColor(-16764160);
		painter.fillAll();
		// With codeIndex 20 the rows 14 to 20 are drawn.
		int first = codeIndex - 7 + 1;
		if (first < 0) {
			first = 0;
		}
		int y = getTopY() + 4 - 10;
		Sprite keys = getImage(25);
		for (; first <= codeIndex; first++) {
			y += 10;
			switch (codeDigits[first]) {
				case 0 :
					painter.setColor(-855679137);
					break;
				case 1 :
					painter.setColor(-860291154);
					break;
				case 2 :
					painter.setColor(-9605633);
					break;
				default :
					break;
			}
			painter.drawLine(0, y + 1, 128, y + 1);
			painter.drawLine(0, y + 2, 128, y + 2);
			painter.setColor(-872415232);
			painter.drawLine(0, y, 128, y);
			painter.drawLine(0, y + 3, 128, y + 3);
			// The row being wiped shows no key icon.
			if (first != codeIndex || first == codeIndex && !guessing) {
				painter.drawFrame(keys, 0, y - 3,
						codeDigits[first]);
			}
		}
		// The wipe opens from the centre, guessOffset pixels to each side.
		if (guessing) {
			int center = 64;
			painter.setColor(-16764160);
			painter.fillRect(center - guessOffset, y, guessOffset, 4);
			painter.fillRect(center, y, guessOffset, 4);
		}
		Sprite device = getImage(8);
		painter.drawImage(device, (128 - device.width) / 2, y + 5);
		drawStatusBar(painter, 3, 2, techLevel,
				Integer.toString(countdownSeconds), countdownSeconds, countdownStart);
	}

	private void updateCode() {
		if (toast.state == 0) {
			messageBox.update(font);
		}
		// The wipe takes three ticks: 32, 64, then 96 passes 64 and the row is removed.
		if (guessing) {
			guessOffset += 32;
			if (guessOffset > 64) {
				guessing = false;
				codeIndex--;
			}
		}
		int failText = 30;
		if (quickMode) {
			failText = 29;
		}
		// Won when every row is gone; the clock runs only after the first key; event 6 finishes
		// the game.
		updateCountdown(codeIndex < 0, failText, 6, codeIndex < codeLimit, countdownSeconds <= 0);
		repaint();
	}

	/**
	 * Image 5 holds the contact portraits as frames.
	 */
	private void showMeeting() {
		loadImage(5);
		loadImage(1);
		skipIntro = true;
		repaint();
	}

	/**
	 * Keys advance the message; once the result is known a key queues event 1 to leave the
	 * meeting.
	 */
	private void handleMeetingKey(int keyCode) {
		if (busyMode != 0) {
			return;
		}
		if (keyCode == -7) {
			pauseGame();
		} else if (messageBox.state != 0) {
			messageBox.advance(font);
		} else if (bonusDelta > 0 || resultShown) {
			queueEvent(new Integer(1));
		}
		repaint();
	}

	/**
	 * Draws the contact's name and portrait, the status bar, the message box, and either the gauge
	 * or the reward lines.
	 */
	private void paintMeeting(Painter painter) {
		beginFrame(painter, -872415232, true, true);
		painter.setColor(-871280362);
		painter.fillAll();
		painter.blend = false;
		int top = getTopY();
		int textOffset = (painter.lineHeight - painter.fontHeight) / 2;
		painter.setColor(-855638017);
		painter.drawString(headerText, 2, top + 2 + textOffset, 20);
		int rowY = top + (painter.lineHeight + 4);
		Sprite portrait = getImage(5);
		painter.setColor(-870346201);
		painter.fillRect(2, rowY, portrait.width, portrait.height);
		painter.drawFrame(portrait, 2, rowY, portraitFrame);
		painter.blend = false;
		drawStatusBarWithText(painter, langFile.getStrings(0, 8)[0], null, formatRemainingTime(), remainingMinutes, totalMinutes, false);
		drawRadio(painter, 2, charmLevel);
		painter.blend = false;
		messageBox.paint(painter, 0, 128 - infoPanel.height);
		drawOverlay(painter, 1);
		int textX = 43;
		painter.setColor(-855638017);
		if (bonusDelta > 0) {
			String[] lines = langFile.getStrings(0, 7);
			painter.drawString(lines[1], textX, rowY + textOffset, 20);
			int secondY = rowY + painter.lineHeight;
			painter.drawString(lines[2], textX, secondY + textOffset, 20);
			int thirdY = secondY + painter.lineHeight;
			painter.drawString(new StringBuffer().append(bonusDelta - charmLevel).append(" + ").append(charmLevel)
					.append(lines[3]).toString(), textX, thirdY + textOffset, 20);
		} else {
			painter.setColor(-855638017);
			painter.drawString(langFile.getStrings(0, 7)[0],
					textX, rowY + textOffset, 20);
			int gaugeY = rowY + (painter.lineHeight + 4);
			painter.setColor(-872415232);
			painter.fillRect(textX, gaugeY - 1, 81, 5);
			painter.setColor(-870346201);
			// Cells up to shownCount take one colour while shownCount is below threshold; after
			// that, cells below targetSum - charmLevel take one colour and the charm part another.
			for (int index = 0; index < this.shownCount; index++) {
				if (this.shownCount < threshold) {
					painter.setColor(-861274112);
				} else if (index < targetSum - charmLevel) {
					painter.setColor(-16732433);
				} else {
					painter.setColor(-860291154);
				}
				painter.fillRect(textX + 1 + index * 4, gaugeY, 3, 3);
			}
			painter.setColor(-871280362);
			// The rest of the 20 cells are drawn empty.
			for (int index = this.shownCount; index < 20; index++) {
				painter.fillRect(textX + 1 + index * 4, gaugeY, 3, 3);
			}
			painter.setColor(-855703552);
			// A vertical mark at cell threshold shows the pass line.
			painter.drawLine(textX + 1 + threshold * 4, gaugeY - 3,
					textX + 1 + threshold * 4, gaugeY + 3 + 3);
			gaugeY += 8;
			painter.setColor(-855638017);
			painter.drawString(new StringBuffer().append(targetSum - charmLevel).append(" + ").append(charmLevel)
					.append(" = ").append(targetSum).toString(), textX, gaugeY + textOffset, 20);
		}
		painter.blend = false;
		drawWipe(painter);
	}

	/**
	 * Fills the gauge one cell per tick while no wipe runs, and when it reaches targetSum applies
	 * the result once.
	 */
	private void updateMeeting() {
		messageBox.update(font);
		advanceAnim();
		if (busyMode == 0 && shownCount < targetSum) {
			shownCount++;
		}
		// entering records that the wipe was covering before this step; if updateWipe just ran the
		// leave event and the meeting was passed, the row's next task starts under the same wipe.
		if (busyMode != 0) {
			boolean entering = false;
			if (busyMode == 1) {
				entering = true;
			}
			updateWipe();
			if (entering && targetSum >= threshold && busyMode == 2) {
				resolvePending();
			}
		}
		if (shownCount == targetSum && !resultShown) {
			boolean clearContact = true;
			resultShown = true;
			String[] lines;
			if (targetSum >= threshold) {
				// A pass earns 1 to 5 points plus charmLevel. paintMeeting shows this as the random
				// part plus charmLevel.
				bonusDelta = randomRange(1, 5) + charmLevel;
				points += bonusDelta;
				if (pendingBranch != null) {
					lines = langFile
							.getStrings(6, Integer.parseInt(pendingBranch.params[4]));
					pendingBranch.done = true;
					pendingBranch = null;
					clearContact = false;
				} else {
					lines = langFile.getStrings(6, contact.rewardText);
				}
			} else {
				// A failed meeting shows section 4 row 77 and drops any pending task.
				lines = langFile.getStrings(4, 77);
				if (pendingBranch != null) {
					clearContact = false;
				}
				pendingBranch = null;
			}
			// A meeting with the random contact uses it up, pass or fail; task meetings keep the
			// contact.
			if (clearContact) {
				clearSelection();
			}
			messageBox.setText(lines, font);
		}
		repaint();
	}

	/**
	 * Every slot starts in wrongDigits, because randomizeDigits makes each guess differ from its
	 * target.
	 */
	private void showMemoryGame() {
		wrongDigits.removeAllElements();
		for (int index = 0; index < slotCount; index++) {
			wrongDigits.addElement(new Integer(index));
		}
		resetTickTimer();
		skipIntro = true;
		loadImage(1);
		repaint();
	}

	/**
	 * Left and right move the slot, up and down change its digit; input stops once all digits
	 * match.
	 */
	private void handleMemoryKey(int keyCode, int gameAction) {
		if (busyMode != 0) {
			return;
		}
		if (keyCode == -7) {
			pauseGame();
		} else if (!tryConsumeKey(4) && !isDigitsSolved()) {
			if (gameAction == 2) {
				moveDigitCursor(-1);
			} else if (gameAction == 5) {
				moveDigitCursor(1);
			} else if (gameAction == 1) {
				changeDigit(1);
			} else if (gameAction == 6) {
				changeDigit(-1);
			}
		}
		repaint();
	}

	private void changeDigit(int delta) {
		// wrongDigits holds the indexes of wrong digits, from which the hinted digit is picked.
		// A digit that becomes right is removed and a new hint is picked at once. A digit that
		// becomes wrong again is added back. hintTimer 5 with an empty list leaves no hint.
		boolean wasCorrect = isDigitCorrect(digitCursor);
		changeDigitValue(delta);
		if (wasCorrect != isDigitCorrect(digitCursor)) {
			if (!wasCorrect) {
				for (int index = 0; index < slotCount; index++) {
					if (((Integer) wrongDigits.elementAt(index))
							.intValue() == digitCursor) {
						wrongDigits.removeElementAt(index);
						break;
					}
				}
				if (wrongDigits.size() > 0) {
					hintTimer = -2;
					hintDigit = ((Integer) wrongDigits.elementAt(randomRange(0,
							wrongDigits.size() - 1))).intValue();
					return;
				}
				hintTimer = 5;
				return;
			}
			wrongDigits.addElement(new Integer(digitCursor));
		}
	}

	/**
	 * Target row, label and guess row are centred between the title and time bars; the editable
	 * slot is redrawn highlighted with arrows above and below while no message is up.
	 */
	private void paintMemory(Painter painter) {
		beginFrame(painter, -872415232, true, true);
		painter.setColor(-16764160);
		painter.fillAll();
		int rowHeight = painter.lineHeight + 4;
		int targetY = getTopY() + (getBottomY() - getTopY() - 3 * rowHeight)
				/ 2;
		drawDigitRow(painter, targetY, targetDigits, -3240138, -5984, -15575529, true);
		int labelY = targetY + rowHeight;
		painter.setColor(-5984);
		painter.drawString(langFile.getStrings(0, 10)[0], 64, labelY + 2
				+ (painter.lineHeight - painter.fontHeight) / 2, 17);
		int guessY = labelY + rowHeight;
		drawDigitRow(painter, guessY, guessDigits, -870346201, -855638017, -15575529, false);
		if (!inDialog && !busy && toast.state == 0) {
			Sprite arrows = getImage(1);
			int count;
			// count the digits in use
			for (count = 0; count < targetDigits.length && targetDigits[count] > 0; count++) {
			}
			// Cells are 12 pixels wide and centred: 7 digits start at (128 - 84) / 2 = 22.
			int cellX = (128 - count * 12) / 2 + digitCursor * 12;
			drawDigitCell(painter, guessDigits[digitCursor], cellX, guessY, (painter.lineHeight - painter.fontHeight) / 2,
					rowHeight, -860291154, -855638017, -870346201, false, digitCursor);
			painter.drawFrame(arrows, cellX, guessY - arrows.height, 0);
			painter.drawFrame(arrows, cellX, guessY + rowHeight + 1, 1);
		}
		drawStatusBar(painter, 2, 1, memoryLevel,
				Integer.toString(countdownSeconds), countdownSeconds, countdownStart);
	}

	/**
	 * Cells are 12 pixels wide and the row is centred on the 128-pixel play area.
	 */
	private void drawDigitRow(Painter painter, int y, int[] digits, int borderColor, int textColor, int fillColor, boolean hidden) {
		int count;
		// count the digits in use
		for (count = 0; count < digits.length && digits[count] > 0; count++) {
		}
		int startX = (128 - count * 12) / 2;
		int cellHeight = painter.lineHeight + 4;
		int index = 0;
		int x = startX;
		int textOffset = (painter.lineHeight - painter.fontHeight)
				/ 2;
		for (; index < count; index++, x += 12) {
			drawDigitCell(painter, digits[index], x, y, textOffset, cellHeight, borderColor, textColor, fillColor, hidden, index);
		}
	}

	/**
	 * The digit is drawn when it is above 0 and either the row is not hidden or this index is the
	 * hinted one during its visible ticks; a matched slot shows it too.
	 */
	private void drawDigitCell(Painter painter, int value, int x, int y, int textOffset, int height, int borderColor, int textColor, int fillColor, boolean hidden, int index) {
		if (value > 0) {
			painter.setColor(fillColor);
		} else {
			painter.setColor(-872415232);
		}
		painter.fillRect(x, y, 12, height);
		painter.setColor(borderColor);
		painter.drawRect(x, y, 12, height);
		if (value > 0
				&& (!hidden
						|| toast.state == 0 && !busy && !inDialog && hidden && hintDigit == index && hintTimer > 0)
				|| isDigitCorrect(index) && index < slotCount) {
			painter.setColor(textColor);
			painter.drawString(Integer.toString(value), x + 6, y + textOffset + 2, 17);
		}
	}

	/**
	 * Per tick: updates the message, runs the hint cycle and the shared countdown logic.
	 */
	private void updateMemory() {
		if (toast.state == 0) {
			messageBox.update(font);
		}
		// In the hint cycle, hintTimer runs from -3 to 4. The picked digit shows while the
		// value is above 0, giving four ticks hidden and four shown, and then another wrong digit
		// is picked.
		if (++hintTimer > 4 && wrongDigits.size() > 0) {
			hintTimer = -3;
			hintDigit = ((Integer) wrongDigits.elementAt(randomRange(0,
					wrongDigits.size() - 1))).intValue();
		}
		// All digits matched wins, 0 seconds loses, and event 4 finishes the game.
		updateCountdown(isDigitsSolved(), 28, 4, true, countdownSeconds <= 0);
		repaint();
	}

	/**
	 * destroyApp runs before the loop flag is set.
	 */
	private void exitGame() {
		midlet.destroyApp(true);
		// Setting stopped ends the tick loop in run.
		stopped = true;
	}

	/**
	 * Logo screen; the first update comes 3 seconds later.
	 */
	private void showSplash() {
		purgeUnusedImages();
		loadImage(30);
		nextTickTime = System.currentTimeMillis() + 3000L;
		repaint();
	}

	/**
	 * Loading image 29, held for 3 seconds.
	 */
	private void showLoading() {
		loadImage(29);
		nextTickTime = System.currentTimeMillis() + 3000L;
		repaint();
	}

	/**
	 * Moves loading to logo and logo to the title menu; a key on the logo calls it at once.
	 * showSplash then replaces the 100 ms wait set here with 3 seconds.
	 */
	private void advanceSplash() {
		System.out.println(nextTickTime);
		System.out.println(System.currentTimeMillis());
		nextTickTime = System.currentTimeMillis() + 100L;
		if (state == 12) {
			changeState(1, null);
		} else if (state == 1) {
			changeState(2, null);
		}
	}

	/**
	 * Shift binds looser than minus, so x is (128 - width) / 2 for a non-negative difference: a
	 * 100-pixel logo lands at 14.
	 */
	private void paintLogo(Painter painter) {
		beginFrame(painter, -1, true, false);
		Sprite logo = getImage(30);
		painter.drawImage(logo, 128 - logo.width >> 1, 128 - logo.height
				>> 1);
	}

	private void paintLoading(Painter painter) {
		beginFrame(painter, -1, true, false);
		Sprite logo = getImage(29);
		painter.drawImage(logo, 128 - logo.width >> 1, 128 - logo.height
				>> 1);
	}

	private void updateSplash() {
		advanceSplash();
	}

	/**
	 * Runs the entry routine for a state; an exception goes to the error screen with context
	 * enter_state.
	 */
	private void dispatchState(int newState, Object arg) {
		try {
			switch (newState) {
				case -1 :
					// The error state keeps the exception for paintState to show.
					lastError = (Exception) arg;
					lastError.printStackTrace();
					repaint();
					break;
				case 1 :
					showSplash();
					break;
				case 2 :
					enterMenu(arg);
					break;
				case 3 :
					showMemoryGame();
					break;
				case 4 :
					showCodeGame();
					break;
				case 5 :
					showMap();
					break;
				case 6 :
					buildDistrictMenu();
					break;
				case 7 :
					showPairsGame();
					break;
				case 8 :
					showBallGame();
					break;
				case 9 :
					showMeeting();
					break;
				case 10 :
					loadEndScreen();
					break;
				case 11 :
					showHelp();
					break;
				case 12 :
					showLoading();
					break;
				case 21 :
					exitGame();
					break;
				default :
					break;
			}
		} catch (Exception exc) {
			errorContext = "enter_state";
			handleEvent(0, exc);
		}
	}

	/**
	 * Sends a key to the current state's handler; ignored during a state switch or while hidden.
	 * States without a case, such as loading, ignore keys.
	 */
	protected void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (transitioning) {
			return;
		}
		try {
			switch (state) {
				case 1 :
					advanceSplash();
					break;
				case 2 :
					handleMainMenuKey(keyCode, gameAction);
					break;
				case 3 :
					handleMemoryKey(keyCode, gameAction);
					break;
				case 4 :
					handleCodeKey(keyCode);
					break;
				case 5 :
					handleMapKey(keyCode, gameAction);
					break;
				case 6 :
					handleDistrictKey(keyCode, gameAction);
					break;
				case 7 :
					handlePairsKey(keyCode, gameAction);
					break;
				case 8 :
					handleBallKey(keyCode, gameAction);
					break;
				case 9 :
					handleMeetingKey(keyCode);
					break;
				case 10 :
					handleEndKey();
					break;
				case 11 :
					returnToMenu();
					break;
				default :
					break;
			}
		} catch (Exception exc) {
			errorContext = "keypressed";
			handleEvent(0, exc);
		}
	}

	protected void paint(Graphics graphics) {
		graphics.setFont(font);
		// The title menu uses the full canvas size; every other state draws in a 128 by 128 area
		// that beginFrame centres.
		if (state == 2) {
			paintState(state, new Painter(graphics,
					getWidth(), getHeight()));
		} else {
			paintState(state, new Painter(graphics, 128, 128));
		}
	}

	/**
	 * Calls the state's painter under the lock; an exception goes to the error screen and records
	 * which state failed.
	 */
	private void paintState(int paintedState, Painter painter) {
		if (transitioning) {
			return;
		}
		synchronized (this) {
			try {
				switch (paintedState) {
					// Error screen: a full-size panel listing the exception, where it was caught
					// and the failing state, each as its own text.
					case -1 :
						infoPanel.align = 4;
						infoPanel.fillColor = -1;
						infoPanel.borderColor = -1;
						infoPanel.width = getWidth();
						infoPanel.height = getHeight();
						infoPanel.marginX = 0;
						infoPanel.marginY = 0;
						infoPanel.clear();
						infoPanel.addText(lastError.toString(), -16777216, font);
						if (errorContext != null) {
							infoPanel.addText(errorContext, -16777216, font);
						}
						infoPanel.addText(new StringBuffer().append("State: ")
								.append(currentState).toString(), -16777216, font);
						infoPanel.visibleLines = infoPanel.getLineCount();
						infoPanel.paint(painter, 0, 0);
						break;
					case 1 :
						paintLogo(painter);
						break;
					case 2 :
						paintMainMenu(painter);
						break;
					case 3 :
						paintMemory(painter);
						break;
					case 4 :
						paintCodeList(painter);
						break;
					case 5 :
						paintMap(painter);
						break;
					case 6 :
						paintDistrict(painter);
						break;
					case 7 :
						paintPairsGrid(painter);
						break;
					case 8 :
						paintBallGame(painter);
						break;
					case 9 :
						paintMeeting(painter);
						break;
					case 10 :
						paintEndScreen(painter);
						break;
					case 11 :
						paintHelp(painter);
						break;
					case 12 :
						paintLoading(painter);
						break;
					default :
						break;
				}
			} catch (Exception exc) {
				errorContext = "paint";
				handleEvent(0, exc);
				currentState = paintedState;
			}
		}
	}

	/**
	 * Images 26 and 28 are kept in fields for the stats rows and panel footers.
	 */
	private void loadSprites() {
		loadImage(26);
		radioImage = getImage(26);
		loadImage(28);
		arrowImage = getImage(28);
	}

	/**
	 * Fills the whole canvas, then, if centered, moves the origin so a 128 by 128 area sits in the
	 * middle and clips to it; a 176 by 208 canvas gets origin (24, 40).
	 */
	private void beginFrame(Painter painter, int color, boolean centered,
			boolean unused) {
		painter.setColor(color);
		painter.fillRect(0, 0, getWidth(), getHeight());
		if (centered) {
			painter.originX = (getWidth() - 128) / 2;
			painter.originY = (getHeight() - 128) / 2;
			painter.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * Returning to the screen sends any gameplay state to the title menu and restarts the timer
	 * base, so hidden time is not charged to a minigame.
	 */
	protected void showNotify() {
		if (state != -1 && state != 1 && state != 12 && state != 2
				&& state != 10 && state != 11) {
			pauseGame();
		}
		resetTickTimer();
		transitioning = false;
	}

	/**
	 * Stops updates, painting and keys while hidden, after adding the time since the last timer
	 * update.
	 */
	protected void hideNotify() {
		transitioning = true;
		accumulateElapsed();
	}

	public void run() {
		try {
			resetTickTimer();
			// The loop runs while stopped is false. start clears the flag before it starts this
			// thread, and exitGame sets it back to end the loop. Each pass runs at most one update
			// per 100 ms and then sleeps until the next tick is due. No update runs while
			// transitioning is set.
			while (!stopped) {
				// nextTickTime is set before the update call, so an update routine that wants a
				// longer wait, as the splash screens do, can overwrite it.
				if (!transitioning && nextTickTime <= System.currentTimeMillis()) {
					nextTickTime = System.currentTimeMillis() + 100L;
					switch (state) {
						case 1 :
							updateSplash();
							break;
						case 2 :
							updateMainMenu();
							break;
						case 3 :
							updateMemory();
							break;
						case 4 :
							updateCode();
							break;
						case 5 :
							updateMap();
							break;
						case 6 :
							updateDistrict();
							break;
						case 7 :
							updatePairs();
							break;
						case 8 :
							updateBall();
							break;
						case 9 :
							updateMeeting();
							break;
						case 10 :
							updateEnd();
							break;
						case 12 :
							updateSplash();
							break;
						default :
							break;
					}
				}
				// Sleeps until the next tick is due; Math.max keeps the value from going negative.
				if (nextTickTime > System.currentTimeMillis()) {
					Thread.sleep(Math.max(0L, nextTickTime - System.currentTimeMillis()));
				}
			}
			// Adds the time since the last timer update once the loop ends.
			accumulateElapsed();
		} catch (Exception exc) {
			errorContext = "run";
			handleEvent(0, exc);
		}
	}

	/**
	 * Event entry point. Kind 0 shows the error screen for exception arg; kind 2 runs the game
	 * event numbered by the Integer arg, called at full cover by the wipe or transition, or
	 * directly by resolvePending during a wipe.
	 */
	public void handleEvent(int kind, Object arg) {
		switch (kind) {
			case 0 :
				currentState = state;
				changeState(-1, arg);
				repaint();
				break;
			case 2 :
				// Once time is out, any event but 14 and 15 goes to the end screen instead,
				// starting with all stripes drawn so they only uncover.
				if (((Integer) arg).intValue() != 14
						&& ((Integer) arg).intValue() != 15
						&& remainingMinutes == 0L) {
					startTransition(arg);
					shuffleStep = shuffleOrder.length;
					transitionMode = 2;
					showEndScreen();
					break;
				}
				// 0 starts a meeting; 2, 5, 7, 8 and 10 start minigames from pendingBranch's first
				// two parameters; 3, 4, 6 and 9 finish them; 11 starts the chase; 12 arrives in a
				// district; 13 opens the map; 14 ends the run; 15 returns to the title.
				switch (((Integer) arg).intValue()) {
					case 0 :
						startMeeting();
						break;
					// Leaving a meeting: 10 to 20 minutes after a pass, 120 after a fail, plus 5
					// to 20 heat.
					case 1 :
						skipIntro = false;
						hideMessage();
						toast.finish();
						if (targetSum >= threshold) {
							spendTime(randomRange(10, 20));
						} else {
							spendTime(120);
						}
						addHeat(randomRange(5, 20));
						if (remainingMinutes == 0L) {
							startTransition(new Integer(14));
							break;
						}
						changeState(6, null);
						break;
					case 2 :
						startPairs(Integer.parseInt(pendingBranch.params[0]), Integer.parseInt(pendingBranch.params[1]));
						break;
					case 3 :
						finishMinigame(isBoardEmpty());
						break;
					case 4 :
						finishMinigame(isDigitsSolved());
						break;
					case 5 :
						startMemory(Integer.parseInt(pendingBranch.params[0]), Integer.parseInt(pendingBranch.params[1]));
						break;
					case 6 :
						finishMinigame(codeIndex < 0);
						break;
					case 7 :
						startCode(Integer.parseInt(pendingBranch.params[0]), Integer.parseInt(pendingBranch.params[1]), true);
						break;
					case 8 :
						startCode(Integer.parseInt(pendingBranch.params[0]), Integer.parseInt(pendingBranch.params[1]), false);
						break;
					// Every ball game ends with heat at most 66, so the chase, which needs more
					// than 66, cannot start again until heat rises.
					case 9 :
						finishMinigame(allBallsCleared());
						if (heat > 66) {
							heat = 66;
						}
						break;
					case 10 :
						startBall(Integer.parseInt(pendingBranch.params[0]), Integer.parseInt(pendingBranch.params[1]));
						break;
					// The chase uses fixed text rows 29 and 30 and no task.
					case 11 :
						startBall(29, 30);
						break;
					// Moving to another district lowers heat by 5 to 10, and its menu starts at
					// the first row.
					case 12 :
						if (selectedDistrict != currentDistrict) {
							addHeat(-randomRange(5, 10));
						}
						currentDistrict = selectedDistrict;
						selectedIndex = 0;
						changeState(6, null);
						break;
					case 13 :
						changeState(5, null);
						break;
					case 14 :
						showEndScreen();
						break;
					// Clears menuReady so the title menu no longer offers resume or save.
					case 15 :
						failed = false;
						menuReady = false;
						changeState(2, null);
						break;
					default :
						break;
				}
				break;
			default :
				break;
		}
		repaint();
	}

	/**
	 * Failure costs an hour, 30 to 50 heat and the task. Success marks the task done and checks
	 * the same row for a follow-up, which takes over if one starts; otherwise the run ends on zero
	 * time or returns to the district.
	 */
	private void finishMinigame(boolean success) {
		skipIntro = false;
		hideMessage();
		toast.finish();
		if (!success) {
			spendTime(60);
			addHeat(randomRange(30, 50));
			pendingBranch = null;
		} else if (pendingBranch != null) {
			pendingBranch.done = true;
			pendingBranch = null;
			resolvePending();
			if (pendingBranch != null) {
				return;
			}
		}
		if (remainingMinutes == 0L) {
			startTransition(new Integer(14));
		} else {
			changeState(6, null);
		}
	}

	private void startCode(int introText, int winText, boolean quickMode) {
		// The code grows by 5 keys per mission: mission 0 gives 15 and mission 8 gives 55, exactly
		// the size of codeDigits. The timer gets 20 seconds plus 8 per level of staminaLevel.
		generateCode(10 + (missionNumber + 1) * 5);
		successText = winText;
		if (introText >= 0) {
			showMessage(langFile.getStrings(4, introText), null);
		}
		// quickMode only changes the time-out text row used by updateCode.
		this.quickMode = quickMode;
		guessing = false;
		busy = false;
		setCountdown(20 + staminaLevel * 8);
		changeState(4, null);
	}

	/**
	 * slotCount grows by one every two missions, from 5 digits at mission 0 to 9 at mission 8; the
	 * timer is 20 seconds plus 6 per staminaLevel.
	 */
	private void startMemory(int introText, int winText) {
		slotCount = 5 + (missionNumber + 1) / 2;
		randomizeDigits();
		successText = winText;
		if (introText >= 0) {
			showMessage(langFile.getStrings(4, introText), null);
		}
		busy = false;
		setCountdown(20 + staminaLevel * 6);
		changeState(3, null);
	}

	/**
	 * 6 tiles at mission 0, 2 more per mission, up to 22 at mission 8 on the 24 cells; the timer
	 * gets 12 seconds per staminaLevel.
	 */
	private void startPairs(int introText, int winText) {
		shuffleGrid(6 + 2 * missionNumber);
		flashTimer = -1;
		successText = winText;
		if (introText >= 0) {
			showMessage(langFile.getStrings(4, introText), null);
		}
		busy = false;
		setCountdown(20 + staminaLevel * 12);
		changeState(7, null);
	}

	/**
	 * Targets are spread between the title bar and 8 pixels above the bottom bar.
	 */
	private void startBall(int introText, int winText) {
		successText = winText;
		if (introText >= 0) {
			showMessage(langFile.getStrings(4, introText), null);
		}
		busy = false;
		setUpBallGame(aimLevel, missionNumber + 1, getTopY(), getBottomY() - getTopY() - 8);
		changeState(8, null);
	}

	/**
	 * Resets overlays and sliders, loads the saved game and re-enters the saved state.
	 */
	private void continueGame() {
		try {
			skipIntro = false;
			pendingBranch = null;
			pauseOpen = false;
			showingHelp = false;
			failed = false;
			showingMissionInfo = false;
			messageBox.state = 0;
			swipe.state = 0;
			inDialog = false;
			successText = -1;
			busy = false;
			selectedIndex = 0;
			// Starting each slider at its shown position and calling finish at once leaves both at
			// their hidden end positions.
			popup.start((128 - pauseMenu.width) / 2, 128 - pauseMenu.height,
					(128 - pauseMenu.width) / 2, 128, pauseMenu);
			popup.finish();
			toast.start(0, 128 - infoPanel.height, 0, 128, infoPanel);
			toast.finish();
			clearBusy();
			stopTransition();
			loadGame();
			menuReady = true;
			// loadGame has set state directly, so this runs that state's entry routine.
			changeState(state, null);
		} catch (Exception exc) {
			handleEvent(0, exc);
		}
	}

	/**
	 * Same reset as continueGame, then a fresh game; the opening text, section 0 row 5, appears
	 * over the first district.
	 */
	private void newGame() {
		try {
			skipIntro = false;
			pendingBranch = null;
			pauseOpen = false;
			failed = false;
			showingHelp = false;
			showingMissionInfo = false;
			messageBox.state = 0;
			swipe.state = 0;
			inDialog = false;
			successText = -1;
			busy = false;
			selectedIndex = 0;
			popup.start((128 - pauseMenu.width) / 2, 128 - pauseMenu.height,
					(128 - pauseMenu.width) / 2, 128, pauseMenu);
			popup.finish();
			toast.start(0, 128 - infoPanel.height, 0, 128, infoPanel);
			toast.finish();
			clearBusy();
			stopTransition();
			setUpNewGame();
			changeState(6, null);
			showMessage(langFile.getStrings(0, 5), null);
			menuReady = true;
		} catch (Exception exc) {
			handleEvent(0, exc);
		}
	}

	private void startMeeting() {
		// targetSum is 1..20 plus charmLevel, capped at 20 because the gauge has 20 cells. threshold
		// is 6 at mission 0 and 14 at mission 8.
		targetSum = randomRange(1, 20) + charmLevel;
		if (targetSum > 20) {
			targetSum = 20;
		}
		bonusDelta = -1;
		shownCount = 0;
		resultShown = false;
		threshold = 5 + missionNumber + 1;
		// Task meetings take the name and portrait from the task's first three parameters;
		// otherwise the random contact's are used.
		if (pendingBranch != null) {
			headerText = formatContactName(Integer.parseInt(pendingBranch.params[0]), Integer.parseInt(pendingBranch.params[1]));
			portraitFrame = Integer.parseInt(pendingBranch.params[2]);
		} else {
			headerText = formatContactName(contact.surname, contact.initial);
			portraitFrame = contact.portrait;
		}
		infoPanel.align = 4;
		infoPanel.width = 128;
		infoPanel.marginX = 2;
		infoPanel.marginY = 2;
		// Three visible lines here, one fewer than showMessage uses, leaving room for the gauge.
		infoPanel.visibleLines = 3;
		infoPanel.height = infoPanel.heightForLines(infoPanel.visibleLines, font);
		infoPanel.fillColor = -872398078;
		infoPanel.borderColor = -871280362;
		infoPanel.clear();
		String[] lines = new String[1];
		// A single empty line clears the message box before the result text is set.
		lines[0] = "";
		messageBox.setText(lines, font);
		changeState(9, null);
	}

	/**
	 * Fills the full canvas, draws the jittering grid and the logo centred in the space above the
	 * menu.
	 */
	private void drawTitleBackground(Painter painter) {
		int width = getWidth();
		int height = getHeight();
		painter.setColor(-872415232);
		painter.fillRect(0, 0, width, height);
		painter.setColor(-871280362);
		drawGridLines(painter, 0, 0, width, height);
		painter.blend = true;
		painter.setColor(1174470418);
		drawGridLines(painter, rng.nextInt() % 3, rng.nextInt() % 3, width, height);
		Sprite logo = getImage(30);
		painter.drawImage(logo, (width - logo.width) / 2 + rng
				.nextInt() % 2,
				(height - mainMenu.height - logo.height) / 2);
	}

	/**
	 * Lines every 13 pixels from x and from y up to the given size; a negative start, from the
	 * jitter, begins just outside the edge.
	 */
	private void drawGridLines(Painter painter, int x, int y, int width,
			int height) {
		for (; x < width; x += 13) {
			painter.drawLine(x, 0, x, height);
		}
		for (; y < height; y += 13) {
			painter.drawLine(0, y, width, y);
		}
	}

	/**
	 * Title bar, time bar and heat meter, in that order.
	 */
	private void drawStatusBarWithText(Painter painter, String title, String label,
			String value, long current, long total, boolean withIcon) {
		drawPanelTitleText(painter, title);
		painter.blend = false;
		drawTimeBar(painter, label, value, current, total, withIcon);
		drawHeatMeter(painter);
	}

	/**
	 * Fills the bar opaque first, then draws its colour with the caller's blend setting, which is
	 * restored.
	 */
	private void drawPanelTitleText(Painter painter, String title) {
		boolean blend = painter.blend;
		painter.blend = false;
		painter.setColor(-872415232);
		painter.fillRect(0, 0, 128, painter.lineHeight + 4);
		painter.blend = blend;
		painter.setColor(-870346201);
		painter.fillRect(0, 0, 128, painter.lineHeight + 4);
		painter.setColor(-872398078);
		painter.drawRect(0, 0, 128, painter.lineHeight + 4);
		painter.setColor(-855638017);
		painter.drawString(title, 2, 2 + (painter.lineHeight - painter.fontHeight) / 2, 20);
	}

	/**
	 * Bar on the bottom edge; the fill is current / total of its width, so total 2880 and current
	 * 1440 fill half.
	 */
	private void drawTimeBar(Painter painter, String label, String value, long current, long total, boolean withIcon) {
		int barHeight = painter.lineHeight + 6;
		int barTop = 128 - barHeight;
		painter.setColor(-867911129);
		painter.fillRect(0, barTop, 128, barHeight);
		painter.setColor(-872415232);
		int barWidth = 122;
		int barX = 3;
		// The icon takes its width off the left of the bar.
		if (withIcon) {
			barWidth -= arrowImage.width;
			painter.drawFrame(arrowImage, 0, barTop + (barHeight - arrowImage.height)
					/ 2, 1);
			barX += arrowImage.width;
		}
		barTop += 3;
		painter.fillRect(barX, barTop, barWidth, painter.lineHeight);
		painter.setColor(-872379576);
		painter.fillRect(barX, barTop, (int) (current * barWidth / total), painter.lineHeight);
		StringBuffer buffer = new StringBuffer();
		if (label != null && label.length() > 0) {
			buffer.append(label);
			buffer.append(": ");
		}
		buffer.append(value);
		painter.setColor(-855638017);
		painter.drawString(buffer.toString(), barX + barWidth / 2, barTop + (painter.lineHeight - painter.fontHeight)
				/ 2, 17);
	}

	/**
	 * Formats remainingMinutes as days:hours:minutes, two digits each: 1505 minutes give 01:01:05
	 * and 2880 gives 02:00:00.
	 */
	private String formatRemainingTime() {
		if (remainingMinutes >= 0L) {
			int minutes = remainingMinutesOfHour();
			int hours = remainingHours();
			int days = remainingDays();
			StringBuffer buffer = new StringBuffer();
			if (days < 10) {
				buffer.append('0');
			}
			buffer.append(days);
			buffer.append(":");
			if (hours < 10) {
				buffer.append('0');
			}
			buffer.append(hours);
			buffer.append(":");
			if (minutes < 10) {
				buffer.append('0');
			}
			buffer.append(minutes);
			return buffer.toString();
		}
		return "";
	}

	/**
	 * Drawn from mission 1 on; the filled width is heat * 120 / 100, so heat 50 fills 60 pixels,
	 * and the colour changes at 33 and at 66.
	 */
	private void drawHeatMeter(Painter painter) {
		if (missionNumber > 0) {
			int y = getBottomY();
			painter.setColor(-872398078);
			painter.drawRect(0, y, 6, 5);
			painter.drawRect(6, y, 121, 5);
			painter.setColor(-855679137);
			painter.fillRect(1, y + 1, 5, 4);
			int fullWidth = 120;
			int filled = heat * fullWidth / 100;
			if (heat <= 33) {
				painter.setColor(-860291154);
			} else if (heat <= 66) {
				painter.setColor(-855703662);
			}
			painter.fillRect(7, y + 1, filled, 4);
			painter.setColor(-861274112);
			painter.fillRect(7 + filled, y + 1, fullWidth - filled, 4);
		}
	}

	/**
	 * Top of the time bar, also the heat meter's place once missionNumber is above 0.
	 */
	private int getBottomY() {
		int barHeight = font.getHeight() + 6;
		int meterHeight = 5;
		if (missionNumber == 0) {
			meterHeight = 0;
		}
		return 128 - barHeight - meterHeight;
	}

	/**
	 * Bottom of the title bar.
	 */
	private int getTopY() {
		return font.getHeight() + 4;
	}

	/**
	 * Replaces every occurrence of tag, searching again from the replaced position: replacing <0>
	 * in "<0> h, <0>" with 5 gives "5 h, 5".
	 */
	private String replaceTag(String text, String tag, String replacement) {
		String result = text;
		int from = 0;
		int found;
		do {
			found = result.indexOf(tag, from);
			if (found != -1) {
				result = new StringBuffer()
						.append(result.substring(0, found))
						.append(replacement).append(result.substring(found + tag.length()))
						.toString();
				from = found;
			}
		} while (found != -1);
		return result;
	}

	private int rollHours() {
		return randomRange(4, 6);
	}

	/**
	 * Starts the toast from the panel's position down to y 128 with stepY 20 and closes the dialog
	 * at once.
	 */
	private void hideMessage() {
		toast.stepY = 20;
		toast.start(0,
				128 - infoPanel.height, 0, 128, messageBox);
		inDialog = false;
	}

	/**
	 * Items: 8 mission page, 9 stats page, 999 close; every row is visible.
	 */
	private void initPauseMenu() {
		pauseMenu.clear();
		String[] labels = langFile.getStrings(0, 3);
		pauseMenu.addItem(labels[0], 8);
		pauseMenu.addItem(labels[1], 9);
		pauseMenu.addItem(labels[2], 999);
		pauseMenu.visibleRows = pauseMenu.getItemCount();
		pauseMenu.padding = 2;
		pauseMenu.setFont(font);
		pauseMenu.textColor = -855638017;
		pauseMenu.borderColor = -872398078;
		pauseMenu.fillColor = -870346201;
		pauseMenu.highlightColor = -867911129;
		pauseMenu.highlightTextColor = -855638017;
		pauseMenu.align = 1;
	}

	/**
	 * Returns true when the key belonged to the pause system. A moving popup gets finish; with the
	 * menu open the stats page or mission page take keys first; key 0 (code 48) opens or closes
	 * the menu; fire or 5 selects.
	 */
	private boolean handlePauseKey(int keyCode, int gameAction) {
		if (popup.state != 0) {
			popup.finish();
		} else if (pauseOpen) {
			if (showingHelp) {
				showingHelp = false;
			} else if (showingMissionInfo) {
				if (gameAction == 6 || gameAction == 5) {
					infoPanel.scroll(1, 1);
				} else if (gameAction == 1 || gameAction == 2) {
					infoPanel.scroll(-1, 1);
				} else {
					showingMissionInfo = false;
				}
			} else if (keyCode == 48) {
				pauseOpen = false;
				popup.stepY = 20;
				popup.start((128 - pauseMenu.width) / 2,
						128 - pauseMenu.height, (128 - pauseMenu.width) / 2, 128,
						pauseMenu);
			} else if (gameAction == 8 || keyCode == 53 || keyCode == -6) {
				switch (pauseMenu.getSelectedId()) {
					case 8 :
						showingMissionInfo = true;
						// Mission page: each open task whose prerequisite is done, with its place
						// and district when the place index exists, then the contact's place and
						// name.
						infoPanel.align = 4;
						infoPanel.fillColor = -872415232;
						infoPanel.borderColor = -872415232;
						infoPanel.width = 122;
						infoPanel.height = 128 - getTopY();
						infoPanel.marginX = 2;
						infoPanel.marginY = 2;
						infoPanel.visibleLines = infoPanel.linesForHeight(infoPanel.height, font);
						infoPanel.clear();
						if (missionStarted) {
							Enumeration enumeration = missionTable.tasks
									.elements();
							boolean found = false;
							while (enumeration.hasMoreElements()) {
								Task task = (Task) enumeration
										.nextElement();
								if (!task.done && task.goalIndex >= 0
										&& (task.requires == null || task.requires.done)) {
									StringBuffer buffer = new StringBuffer();
									if (task.placeIndex < districts[task.district].places.size()) {
										buffer.append(langFile.getStrings(1, 10)[((Integer) districts[task.district].places.elementAt(task.placeIndex)).intValue()]);
										buffer.append(", ");
										buffer.append(districts[task.district].toString());
									}
									infoPanel.addText(replaceTag(langFile.getStrings(4, missionTable.goalTextRow)[task.goalIndex], "<0>", buffer.toString()), -860291154, font);
									found = true;
								}
							}
							if (!found) {
								infoPanel.addText(langFile.getStrings(2, 33)[0],
										-860291154, font);
							}
						} else {
							infoPanel.addText(langFile.getStrings(2, 41)[0], -860291154, font);
						}
						if (!hasNoContact()) {
							StringBuffer buffer = new StringBuffer();
							buffer.append(langFile.getStrings(1, 10)[((Integer) districts[contact.district].places.elementAt(contact.placeIndex)).intValue()]);
							buffer.append(", ");
							buffer.append(districts[contact.district]
									.toString());
							infoPanel.addText(replaceTag(replaceTag(langFile.getStrings(0, 6)[0], "<0>", buffer.toString()), "<1>", formatContactName(contact.surname,
									contact.initial)), -860291154, font);
						}
						// Without scrolling the panel takes the full width, since no bar is drawn.
						if (infoPanel.getLineCount() <= infoPanel.visibleLines) {
							infoPanel.width = 128;
						}
						break;
					case 9 :
						showingHelp = true;
						break;
					case 999 :
						pauseOpen = false;
						popup.stepY = 20;
						popup.start(
								(128 - pauseMenu.width) / 2,
								128 - pauseMenu.height,
								(128 - pauseMenu.width) / 2,
								128,
								pauseMenu);
						break;
					default :
						break;
				}
			} else if (gameAction == 6 || gameAction == 5) {
				pauseMenu.moveSelection(1, 1);
			} else if (gameAction == 1 || gameAction == 2) {
				pauseMenu.moveSelection(-1, 1);
			}
		} else {
			if (keyCode != 48) {
				return false;
			}
			// Opening resets the selection and starts the popup up from the bottom edge.
			pauseOpen = true;
			pauseMenu.moveSelection(0, 0);
			popup.stepY = -20;
			popup.start((128 - pauseMenu.width) / 2, 128,
					(128 - pauseMenu.width) / 2, 128 - pauseMenu.height,
					pauseMenu);
		}
		return true;
	}

	private void clearSelection() {
		contact.reset();
	}

	/**
	 * Returns true when the stats page or mission page covers the screen, so the caller draws
	 * nothing else.
	 */
	private boolean paintOverview(Painter painter) {
		painter.setColor(-872415232);
		painter.fillRect(0, 0, 128, 128);
		if (showingHelp) {
			String[] labels = langFile.getStrings(0, 4);
			drawPanelTitleText(painter, labels[0]);
			int rowY = getTopY();
			int rowHeight = 2 + painter.lineHeight;
			int textOffset = (painter.lineHeight - painter.fontHeight) / 2;
			for (int index = 1; index < labels.length; index++) {
				painter.setColor(-870346201);
				painter.fillRect(0, rowY, 75, rowHeight);
				painter.setColor(-872398078);
				painter.drawRect(0, rowY, 75, rowHeight);
				painter.setColor(-860291154);
				painter.drawString(labels[index], 2, rowY + textOffset + 1, 20);
				rowY += rowHeight;
			}
			int iconOffset = 2;
			// The icon offset is dropped when rows are shorter than the icon.
			if (rowHeight < radioImage.height) {
				iconOffset = 0;
			}
			int y = getTopY();
			drawRadio(painter, y, memoryLevel);
			painter.drawFrame(radioImage, 75 - radioImage.width, y + iconOffset, 0);
			y += rowHeight;
			drawRadio(painter, y, staminaLevel);
			painter.drawFrame(radioImage, 75 - radioImage.width, y + iconOffset, 1);
			y += rowHeight;
			drawRadio(painter, y, techLevel);
			painter.drawFrame(radioImage, 75 - radioImage.width, y + iconOffset, 2);
			y += rowHeight;
			drawRadio(painter, y, charmLevel);
			painter.drawFrame(radioImage, 75 - radioImage.width, y + iconOffset, 3);
			y += rowHeight;
			drawRadio(painter, y, aimLevel);
			painter.drawFrame(radioImage, 75 - radioImage.width, y + iconOffset, 4);
			y += rowHeight;
			painter.setColor(-860291154);
			// Points and coins, shown as points / coins.
			painter.drawString(new StringBuffer().append(Integer.toString(points)).append(" / ")
					.append(Integer.toString(coins)).toString(), 79, y
							+ (painter.lineHeight - painter.fontHeight) / 2 + 1,
					20);
			drawCornerIconRadio(painter);
		} else if (showingMissionInfo) {
			drawPanelTitleText(painter, langFile.getStrings(0, 3)[0]);
			painter.blend = false;
			if (infoPanel.getMaxScroll() > 0) {
				drawBar(painter, 122, getTopY(), 6, infoPanel.height, infoPanel.scrollPos, infoPanel.getMaxScroll());
			}
			infoPanel.paint(painter, 0, getTopY());
			drawCornerIconRadio(painter);
		}
		return showingHelp || showingMissionInfo;
	}

	private void drawCornerIconRadio(Painter painter) {
		int x = 128 - arrowImage.width;
		int y = 128 - arrowImage.height;
		painter.drawFrame(arrowImage, x + 2, y + 2, 0);
	}

	/**
	 * Six 7-pixel boxes at an 8-pixel pitch from x 79, the first level of them filled; the backing
	 * width 49 is 6 * 8 + 1.
	 */
	private void drawRadio(Painter painter, int y, int level) {
		int rowHeight = painter.lineHeight + 1;
		painter.setColor(-872398078);
		painter.fillRect(78, y + (rowHeight - 7) / 2 - 1, drawRadioWidth(), 9);
		painter.setColor(-860291154);
		int offset = (rowHeight - 7) / 2;
		for (int index = 0; index < level; index++) {
			painter.fillRect(79 + index * 8, y + offset, 7, 7);
		}
		painter.setColor(-870346201);
		for (int index = level; index < 6; index++) {
			painter.fillRect(79 + index * 8, y + offset, 7, 7);
		}
	}

	private boolean hasNoContact() {
		return contact.surname == -1;
	}

	/**
	 * Surname from section 3 row 0, a space, the letter of section 3 row 1 at initial, and a dot.
	 */
	private String formatContactName(int surname, int initial) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(langFile.getStrings(3, 0)[surname]);
		buffer.append(' ');
		buffer.append(langFile.getStrings(3, 1)[0].charAt(initial));
		buffer.append('.');
		return buffer.toString();
	}

	private int drawRadioWidth() {
		return 49;
	}

	/**
	 * Goes to the title menu, handing over the current state for resume.
	 */
	private void pauseGame() {
		changeState(2, new Integer(state));
	}

	/**
	 * Draws length-pixel corner brackets around the box enlarged by 2 pixels on each side.
	 */
	private void drawCorners(Painter painter, int x, int y, int width,
			int height, int length, int color) {
		painter.setColor(color);
		int left = x - 2;
		int right = left + width + 4;
		int top = y - 2;
		int bottom = top + height + 4;
		painter.drawLine(left, top, left, top + length);
		painter.drawLine(left, top, left + length, top);
		painter.drawLine(right, top, right, top + length);
		painter.drawLine(right, top, right - length, top);
		painter.drawLine(left, bottom, left, bottom - length);
		painter.drawLine(left, bottom, left + length, bottom);
		painter.drawLine(right, bottom, right, bottom - length);
		painter.drawLine(right, bottom, right - length, bottom);
	}

	/**
	 * Task types map to events: 3 pairs, 7 memory, 8 quick code, 9 code, 11 ball, 12 meeting.
	 * During a wipe the event runs at once, because queueEvent would restart the wipe.
	 */
	private void resolvePending() {
		if (!missionStarted) {
			return;
		}
		// Tasks are looked up by the selected district and the selected menu row, so the row order
		// of buildDistrictMenu must match the task table. A task is eligible when it is not done
		// and has no prerequisite, or a finished one. Nothing happens before the mission has
		// started.
		Enumeration enumeration = districts[selectedDistrict].tasks[selectedIndex].elements();
		while (enumeration.hasMoreElements()) {
			Task task = (Task) enumeration.nextElement();
			if (!task.done
					&& (task.requires == null || task.requires.done)) {
				switch (task.type) {
					case 3 :
						pendingBranch = task;
						if (busyMode != 0) {
							handleEvent(2, new Integer(2));
						} else {
							queueEvent(new Integer(2));
						}
						break;
					case 7 :
						pendingBranch = task;
						if (busyMode != 0) {
							handleEvent(2, new Integer(5));
						} else {
							queueEvent(new Integer(5));
						}
						break;
					case 8 :
						pendingBranch = task;
						if (busyMode != 0) {
							handleEvent(2, new Integer(7));
						} else {
							queueEvent(new Integer(7));
						}
						break;
					case 9 :
						pendingBranch = task;
						if (busyMode != 0) {
							handleEvent(2, new Integer(8));
						} else {
							queueEvent(new Integer(8));
						}
						break;
					case 11 :
						pendingBranch = task;
						if (busyMode != 0) {
							handleEvent(2, new Integer(10));
						} else {
							queueEvent(new Integer(10));
						}
						break;
					case 12 :
						pendingBranch = task;
						// A meeting task with a message row shows it first; closing it in
						// handleDistrictKey starts the meeting.
						if (Integer.parseInt(task.params[3]) >= 0) {
							showMessage(langFile.getStrings(
									5, Integer.parseInt(task.params[3])),
									null);
						} else {
							queueEvent(new Integer(0));
						}
						break;
					default :
						break;
				}
			}
		}
	}

	/**
	 * Returns true when the key was used by the surrounding flow: a wipe, a moving toast (after a
	 * result this also queues event), a message box with state not 0, or closing the dialog. False
	 * leaves the key to the minigame.
	 */
	private boolean tryConsumeKey(int event) {
		if (busyMode != 0) {
			return true;
		}
		if (toast.state != 0) {
			// Restarts the timer base so time spent on the message is not charged.
			resetTickTimer();
			toast.finish();
			if (busy && !inDialog) {
				queueEvent(new Integer(event));
			}
		} else if (messageBox.state != 0) {
			messageBox.advance(font);
		} else {
			if (!inDialog) {
				return false;
			}
			hideMessage();
		}
		return true;
	}

	/**
	 * Per-tick minigame logic: the first win or time-out sets busy and shows its text; the wipe
	 * and toast advance; when the result message has moved away, event finishes the game; blink
	 * and clock run only when nothing covers the game and running is true.
	 */
	private void updateCountdown(boolean won, int failText, int event,
			boolean running, boolean timeUp) {
		advanceAnim();
		if (!busy && won) {
			busy = true;
			showMessage(langFile.getStrings(4, successText), null);
		} else if (!busy && timeUp) {
			busy = true;
			showMessage(langFile.getStrings(2, failText), null);
		}
		if (busyMode != 0) {
			updateWipe();
			if (busyMode == 0) {
				resetTickTimer();
			}
		}
		// The toast is stepped only while no wipe runs.
		if (busyMode == 0 && toast.state != 0) {
			toast.step();
			if (toast.state == 0) {
				resetTickTimer();
				if (busy && !inDialog) {
					queueEvent(new Integer(event));
				}
			}
		}
		if (toast.state == 0 && !inDialog && !busy && busyMode == 0
				&& running) {
			if (++blink > 3) {
				blink = -2;
			}
			updateElapsed();
		}
	}

	private int getRowHeight(Sprite arrows) {
		return 2 * arrows.height + 4;
	}

	private void drawScrollArrows(Painter painter, int x, int y, int width,
			int height, Sprite arrows, int scroll, int maxScroll) {
		int arrowX = x + (width - arrows.width) / 2;
		if (scroll > 0) {
			painter.drawFrame(arrows, arrowX, y - arrows.height - 2, 0);
		}
		if (scroll < maxScroll) {
			painter.drawFrame(arrows, arrowX, y + height + 2, 1);
		}
	}

	/**
	 * Scroll bar with the knob at position / total down the track. With height 40, barPad 3 and
	 * position 1 of 2 the track is 34 long and the knob centre is 17 below its top.
	 */
	private void drawBar(Painter painter, int x, int y, int width,
			int height, int position, int total) {
		if (total > 0) {
			painter.setColor(barColor);
			painter.fillRect(x, y, width, height);
			painter.setColor(barBgColor);
			painter.drawRect(x, y, width, height);
			int trackTop = y + barPad;
			int trackLength = height - barPad * 2;
			int halfKnob = knobSize / 2;
			int centerX = x + width / 2;
			painter.setColor(barBgColor);
			painter.drawLine(centerX, trackTop, centerX, trackTop + trackLength);
			painter.setColor(barKnobColor);
			painter.fillRect(centerX - halfKnob, trackTop + trackLength * position / total - halfKnob, knobSize, knobSize);
			painter.setColor(barBgColor);
			painter.drawRect(centerX - halfKnob, trackTop + trackLength * position / total - halfKnob, knobSize, knobSize);
		}
	}

	/**
	 * Fills the first length entries with random values; codeIndex starts at the last one.
	 */
	private void generateCode(int length) {
		codeIndex = length - 1;
		codeLimit = codeIndex;
		for (int index = 0; index < length; index++) {
			codeDigits[index] = randomRange(0, 2);
		}
	}

	/**
	 * Each target is 1 to 9 and each guess is drawn again until it differs; slots past slotCount
	 * are zeroed.
	 */
	private void randomizeDigits() {
		for (int index = 0; index < this.slotCount; index++) {
			targetDigits[index] = randomRange(1, 9);
			do {
				guessDigits[index] = randomRange(1, 9);
			} while (targetDigits[index] == guessDigits[index]);
		}
		for (int index = this.slotCount; index < targetDigits.length; index++) {
			targetDigits[index] = 0;
			guessDigits[index] = 0;
		}
		digitCursor = 0;
	}

	/**
	 * Wraps both ways: from 0, -1 goes to slotCount - 1.
	 */
	private void moveDigitCursor(int delta) {
		digitCursor = (digitCursor + delta + slotCount) % slotCount;
	}

	/**
	 * Cycles 1 to 9 and skips 0: 9 + 1 gives 1, and 1 - 1 gives 9.
	 */
	private void changeDigitValue(int delta) {
		guessDigits[digitCursor] = (guessDigits[digitCursor] + delta + 10) % 10;
		if (guessDigits[digitCursor] == 0) {
			if (delta > 0) {
				guessDigits[digitCursor] = 1;
			} else {
				guessDigits[digitCursor] = 9;
			}
		}
	}

	private boolean isDigitCorrect(int index) {
		return targetDigits[index] == guessDigits[index];
	}

	private boolean isDigitsSolved() {
		for (int index = 0; index < slotCount; index++) {
			if (targetDigits[index] != guessDigits[index]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Empties the board, then puts pairs of a random tile number 0 to 25 on random free cells,
	 * tileCount / 2 pairs or until no cell is left; a number may repeat across pairs.
	 */
	private void shuffleGrid(int tileCount) {
		Vector cells = new Vector();
		for (int column = 0; column < grid.length; column++) {
			for (int row = 0; row < grid[column].length; row++) {
				// Cells are packed as row << 8 | column, which placeTile unpacks.
				cells.addElement(new Integer(row << 8 | column));
				grid[column][row] = -1;
			}
		}
		for (; cells.size() > 0 && tileCount > 0; tileCount -= 2) {
			int tile = randomRange(0, 25);
			placeTile(cells, tile);
			placeTile(cells, tile);
		}
		selRow = -1;
		selCol = -1;
		cursorRow = 0;
		cursorCol = 0;
	}

	private boolean isBoardEmpty() {
		for (int column = 0; column < grid.length; column++) {
			for (int row = 0; row < grid[column].length; row++) {
				if (grid[column][row] != -1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * deltaX moves along the first grid dimension and deltaY along the second, both wrapping.
	 */
	private void moveCursor(int deltaX, int deltaY) {
		cursorRow = (cursorRow + deltaX + grid.length) % grid.length;
		cursorCol = (cursorCol + deltaY + grid[0].length) % grid[0].length;
	}

	private boolean isPairMatched() {
		return grid[cursorRow][cursorCol] == grid[selRow][selCol]
				&& grid[cursorRow][cursorCol] != -1;
	}

	private void clearMatchedPair() {
		grid[cursorRow][cursorCol] = -1;
		grid[selRow][selCol] = -1;
		selRow = -1;
		selCol = -1;
	}

	/**
	 * Removes a random free cell from cells and puts the tile there.
	 */
	private void placeTile(Vector cells, int tile) {
		int pick = randomRange(0, cells.size() - 1);
		Integer cell = (Integer) cells.elementAt(pick);
		cells.removeElementAt(pick);
		int column = cell.intValue() & 0xff;
		int row = cell.intValue() >> 8;
		grid[column][row] = tile;
	}

	/**
	 * level is missionNumber + 1, so 2 + 2 * level gives 4 targets at mission 0 and 20 at mission
	 * 8. skill is aimLevel: halfWidth is 16 at 1 and 6 at 6, lives 3 at 1 and 6 at 6.
	 */
	private void setUpBallGame(int skill, int level, int top, int height) {
		flashColor = -16764160;
		attempts = 2 + 2 * level;
		hitIndex = 0;
		topIndex = -1;
		halfWidth = (36 - skill * 4) / 2;
		lives = skill / 2 + 3;
		dirStep = 2;
		rowTimer = 0;
		dropTimer = 60L;
		for (int index = 0; index < attempts; index++) {
			posX[index] = randomRange(0, 107);
			// Targets keep 21 pixels from the right edge and 29 from the bottom of the given area.
			posY[index] = top + randomRange(0, height - 29);
		}
		hitCooldown = 0;
	}

	/**
	 * One ball game tick. The three flash phases last one tick each, and the last returns to
	 * normal, clearing the target if a hit set hitCooldown. In the normal phase a cooldown freezes
	 * everything; otherwise the gauge moves, a target appears every 10 ticks, and one left 60
	 * ticks costs a life and starts the flash.
	 */
	private void updateBallTimer() {
		switch (flashColor) {
			case -1179648 :
				flashColor = -16764160;
				if (hitCooldown > 0) {
					hitIndex++;
					barLength = 0;
				}
				hitCooldown = 0;
				break;
			case -65536 :
				flashColor = -1;
				break;
			case -1 :
				flashColor = -1179648;
				break;
			default :
				if (hitCooldown > 0) {
					hitCooldown--;
					break;
				}
				barLength += dirStep;
				if (barLength < 0) {
					barLength = -barLength;
					dirStep = -dirStep;
				} else if (barLength > halfWidth) {
					// Bounce: with halfWidth 16, 15 + 2 = 17 becomes 16 - 1 = 15 and the direction
					// flips.
					barLength = halfWidth - (barLength - halfWidth);
					dirStep = -dirStep;
				}
				if (topIndex < attempts - 1 && --rowTimer <= 0) {
					rowTimer = 10;
					topIndex++;
					if (hitIndex == topIndex) {
						dropTimer = 60L;
					}
				}
				// dropTimer runs only while a target is shown and resets to 60 after each lost
				// life, so the same target stays.
				if (hitIndex >= 0 && hitIndex <= topIndex && (dropTimer -= 1L) <= 0L) {
					if (flashColor == -16764160) {
						flashColor = -65536;
					}
					dropTimer = 60L;
					lives--;
					vibrate();
					playSound(sfxError);
				}
				break;
		}
	}

	/**
	 * A press with the gauge at 5 or less is a hit: it starts the flash, whose end clears the
	 * target because hitCooldown is then 3. Any other press only freezes the gauge for 3 ticks.
	 * Presses are ignored during a flash or cooldown.
	 */
	private void tryHit() {
		switch (flashColor) {
			case -1179648 :
			case -65536 :
			case -1 :
				return;
			default :
				if (hitIndex <= topIndex && hitCooldown == 0) {
					if (barLength <= 5) {
						flashColor = -65536;
						playSound(sfxError);
					}
					hitCooldown = 3;
				}
				return;
		}
	}

	/**
	 * Every target has appeared and hitIndex has passed the last one.
	 */
	private boolean allBallsCleared() {
		return topIndex >= attempts - 1 && hitIndex > topIndex;
	}

	/**
	 * Starts a minigame clock; it counts only while updateCountdown runs it.
	 */
	private void setCountdown(int seconds) {
		countdownStart = seconds;
		countdownSeconds = seconds;
		elapsedMillis = 0L;
		resetTickTimer();
	}

	/**
	 * Seconds left from the total elapsed time: start 28 and 7400 ms elapsed give 28 - 7 = 21.
	 */
	private void updateElapsed() {
		elapsedMillis += System.currentTimeMillis() - lastTickTime;
		countdownSeconds = (int) (countdownStart - elapsedMillis / 1000L);
		lastTickTime = System.currentTimeMillis();
		if (countdownSeconds < 0) {
			countdownSeconds = 0;
		}
	}

	private void accumulateElapsed() {
		elapsedMillis += System.currentTimeMillis() - lastTickTime;
	}

	private void resetTickTimer() {
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Resets districts, skills to 1, points, coins, heat and contact, shuffles the mission order,
	 * deals place kinds to districts and loads the first mission with 2880 minutes, 48 hours, on
	 * the clock.
	 */
	private void setUpNewGame() throws Exception {
		for (int index = 0; index < districts.length; index++) {
			districts[index].reset();
		}
		selectedDistrict = 0;
		currentDistrict = 0;
		dayMinutesLeft = 0;
		staminaLevel = 1;
		techLevel = 1;
		memoryLevel = 1;
		charmLevel = 1;
		aimLevel = 1;
		points = 0;
		coins = 0;
		heat = 0;
		contact.reset();
		missionNumber = 0;
		missionStarted = false;
		dayIndex = 0;
		Vector order = new Vector();
		for (int index = 1; index < missionOrder.length - 1; index++) {
			order.addElement(new Integer(index));
		}
		for (int index = 1; index < missionOrder.length - 1; index++) {
			int pick = randomRange(0, order.size() - 1);
			missionOrder[index] = ((Integer) order.elementAt(pick)).intValue();
			order.removeElementAt(pick);
		}
		missionOrder[0] = 0;
		missionOrder[missionOrder.length - 1] = missionOrder.length - 1;
		for (int index = 0; index < districts.length; index++) {
			districts[index].places.removeAllElements();
		}
		int placeKinds = dataFile.getCount(10);
		for (int kind = 0; kind < placeKinds; kind++) {
			Vector candidates = new Vector();
			for (int index = 0; index < districts.length; index++) {
				// Each copy of a place kind goes to a different populated district that has fewer
				// than 5 places.
				if (districts[index].places.size() < 5 && districts[index].populated) {
					candidates.addElement(districts[index]);
				}
			}
			// The first field of a place kind's row is how many districts get it.
			int copies = Integer.parseInt(dataFile.getStrings(10, kind)[0]);
			for (int copy = 0; copy < copies; copy++) {
				int pick = randomRange(0, candidates.size() - 1);
				((District) candidates.elementAt(pick)).addPlace(kind);
				candidates.removeElementAt(pick);
			}
		}
		missionTable.init(districts, new DataFile("missions.dat"),
				missionOrder[missionNumber], rng);
		totalMinutes = 2880L;
		remainingMinutes = totalMinutes;
	}

	/**
	 * True when the record store exists; opening it without create throws otherwise.
	 */
	private boolean hasSaveRecord() {
		try {
			RecordStore.openRecordStore("spynet", false).closeRecordStore();
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Writes the whole game to one record. loadGame reads the fields in the same order, so both
	 * must change together.
	 */
	private void saveGame(int savedState) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(
					bytes);
			output.writeInt(savedState);
			output.writeInt(selectedDistrict);
			output.writeInt(currentDistrict);
			output.writeLong(remainingMinutes);
			output.writeLong(totalMinutes);
			output.writeInt(dayMinutesLeft);
			output.writeInt(staminaLevel);
			output.writeInt(techLevel);
			output.writeInt(memoryLevel);
			output.writeInt(charmLevel);
			output.writeInt(aimLevel);
			output.writeInt(points);
			output.writeInt(coins);
			output.writeInt(heat);
			contact.save(output);
			output.writeInt(missionNumber);
			output.writeBoolean(missionStarted);
			output.writeInt(dayIndex);
			for (int index = 0; index < districts.length; index++) {
				districts[index].save(output);
			}
			for (int index = 0; index < missionOrder.length; index++) {
				output.writeInt(missionOrder[index]);
			}
			missionTable.save(output);
			byte[] data = bytes.toByteArray();
			// Deleting first leaves a single record; on the first save there is nothing to delete
			// and the error is ignored.
			try {
				RecordStore.deleteRecordStore("spynet");
			} catch (Exception exception) {
			}
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore("spynet", true);
				recordStore.addRecord(data, 0, data.length);
			} finally {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
		} catch (Exception exc) {
			handleEvent(0, exc);
		}
	}

	/**
	 * Reads the record in saveGame's order and sets state directly without entering it;
	 * continueGame then enters it. Errors go to the error screen.
	 */
	private void loadGame() {
		for (int index = 0; index < districts.length; index++) {
			districts[index].reset();
		}
		try {
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore("spynet", false);
				RecordEnumeration records = recordStore
						.enumerateRecords(null, null, false);
				ByteArrayInputStream bytes = new ByteArrayInputStream(
						records.nextRecord());
				DataInputStream input = new DataInputStream(
						bytes);
				state = input.readInt();
				selectedDistrict = input.readInt();
				currentDistrict = input.readInt();
				remainingMinutes = input.readLong();
				totalMinutes = input.readLong();
				dayMinutesLeft = input.readInt();
				staminaLevel = input.readInt();
				techLevel = input.readInt();
				memoryLevel = input.readInt();
				charmLevel = input.readInt();
				aimLevel = input.readInt();
				points = input.readInt();
				coins = input.readInt();
				heat = input.readInt();
				contact.load(input);
				missionNumber = input.readInt();
				missionStarted = input.readBoolean();
				dayIndex = input.readInt();
				for (int index = 0; index < districts.length; index++) {
					districts[index].load(input);
				}
				for (int index = 0; index < missionOrder.length; index++) {
					missionOrder[index] = input.readInt();
				}
				missionTable.load(districts, new DataFile("missions.dat"),
						missionOrder[missionNumber], input, rng);
			} finally {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
		} catch (Exception exc) {
			handleEvent(0, exc);
		}
	}

	/**
	 * Resting halves heat, 45 becomes 22, and blocks the next rest for 1440 spent minutes.
	 */
	private void halveHeat() {
		heat /= 2;
		dayMinutesLeft = 1440;
	}

	/**
	 * Eight points per coin, remainder kept: 19 points give 2 coins and leave 3.
	 */
	private final int exchangePoints() {
		int bonus = points / 8;
		coins += bonus;
		points %= 8;
		return bonus;
	}

	/**
	 * The level rises only if canAfford has taken the cost.
	 */
	private boolean tryAdvanceStamina() {
		if (!canAfford(staminaLevel)) {
			return false;
		}
		staminaLevel++;
		return true;
	}

	private boolean tryAdvanceTech() {
		if (!canAfford(techLevel)) {
			return false;
		}
		techLevel++;
		return true;
	}

	private boolean tryAdvanceMemory() {
		if (!canAfford(memoryLevel)) {
			return false;
		}
		memoryLevel++;
		return true;
	}

	private boolean tryAdvanceCharm() {
		if (!canAfford(charmLevel)) {
			return false;
		}
		charmLevel++;
		return true;
	}

	private boolean tryAdvanceAim() {
		if (!canAfford(aimLevel)) {
			return false;
		}
		aimLevel++;
		return true;
	}

	/**
	 * Cost of the next level, the same amount canAfford charges.
	 */
	private int nextIndex(int level) {
		return level + 1;
	}

	/**
	 * Level 6 is the highest.
	 */
	private boolean isBelowMax(int level) {
		return level < 6;
	}

	/**
	 * Adds the reward, advances missionNumber and loads the next mission with a fresh 2880-minute
	 * clock; returns false once the last slot is passed.
	 */
	private boolean nextMission() throws Exception {
		coins += missionTable.reward;
		if (++missionNumber < missionOrder.length) {
			missionStarted = false;
			dayIndex = 0;
			missionTable.init(districts, new DataFile("missions.dat"),
					missionOrder[missionNumber], rng);
			totalMinutes = 2880L;
			remainingMinutes = totalMinutes;
		}
		return missionNumber < missionOrder.length;
	}

	/**
	 * Checks and pays in one step: 5 coins at level 3 pay 4 and leave 1. Nothing is paid at level
	 * 6.
	 */
	private boolean canAfford(int level) {
		if (coins >= level + 1 && level < 6) {
			coins -= level + 1;
			return true;
		}
		return false;
	}

	private int remainingDays() {
		return (int) (remainingMinutes / 1440L);
	}

	private int remainingMinutesOfHour() {
		return (int) (remainingMinutes % 60L);
	}

	/**
	 * Hours within the current day: 1505 minutes give 25 - 24 = 1.
	 */
	private int remainingHours() {
		return (int) (remainingMinutes / 60L - remainingDays() * 24);
	}

	/**
	 * Takes minutes from the mission clock, stopping at 0, and from the rest wait while that is
	 * above 0; nothing happens once the clock is at 0. The rest wait may end below 0.
	 */
	private void spendTime(int minutes) {
		if (remainingMinutes > 0L) {
			remainingMinutes -= minutes;
			if (remainingMinutes < 0L) {
				remainingMinutes = 0L;
			}
			if (dayMinutesLeft > 0) {
				dayMinutesLeft -= minutes;
			}
		}
	}

	private boolean canRest() {
		return dayMinutesLeft <= 0;
	}

	/**
	 * Heat is capped at 100; a negative amount lowers it.
	 */
	private void addHeat(int amount) {
		heat += amount;
		if (heat > 100) {
			heat = 100;
		}
	}

	/**
	 * Starts the square wipe for payload: columns begin at 0, -1, -2 and -3 so they grow one after
	 * another.
	 */
	private void queueEvent(Object payload) {
		busyMode = 1;
		for (int index = 0; index < barLevels.length; index++) {
			barLevels[index] = -index;
		}
		pendingPayload = payload;
	}

	/**
	 * Stops the wipe with every column at -1, which draws nothing.
	 */
	private void clearBusy() {
		for (int index = 0; index < barLevels.length; index++) {
			barLevels[index] = -1;
		}
		busyMode = 0;
	}

	/**
	 * Covering grows every column by one per tick; when the last passes 8, after 12 ticks, all are
	 * set full (8 to 11), the event runs, and uncovering shrinks them until the last reaches 0, 11
	 * ticks later.
	 */
	private void updateWipe() {
		switch (busyMode) {
			case 1 :
				for (int index = 0; index < barLevels.length; index++) {
					barLevels[index]++;
				}
				if (barLevels[barLevels.length - 1] > 8) {
					for (int index = 0; index < barLevels.length; index++) {
						barLevels[index] = index + 8;
					}
					busyMode = 2;
					handleEvent(2, pendingPayload);
				}
				break;
			case 2 :
				for (int index = 0; index < barLevels.length; index++) {
					barLevels[index]--;
				}
				if (barLevels[barLevels.length - 1] <= 0) {
					busyMode = 0;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Each column is 32 pixels wide and gets a square barLevels * 4 pixels wide, at most 32,
	 * centred in each of four 32-pixel rows; level 3 gives 12-pixel squares 10 pixels in.
	 */
	private void drawWipe(Painter painter) {
		painter.setColor(wipeColor);
		for (int index = 0; index < barLevels.length; index++) {
			int width = barLevels[index] * 4;
			if (width > 0) {
				if (width > 32) {
					width = 32;
				}
				int height = barLevels[index] * 4;
				if (height > 32) {
					height = 32;
				}
				int x = index * 32 + (32 - width) / 2;
				int y = (32 - height) / 2;
				painter.fillRect(x, y, width, height);
				y += 32;
				painter.fillRect(x, y, width, height);
				y += 32;
				painter.fillRect(x, y, width, height);
				y += 32;
				painter.fillRect(x, y, width, height);
			}
		}
	}

	/**
	 * Starts the stripe transition for event arg from an empty screen.
	 */
	private void startTransition(Object arg) {
		transitionMode = 1;
		shuffleStep = 0;
		transitionArg = arg;
		buildShuffle();
	}

	private void stopTransition() {
		shuffleStep = -1;
		transitionMode = 0;
	}

	/**
	 * Covering adds two stripes per tick; once all eight are drawn a new order is built, the event
	 * runs, and uncovering removes two per tick. Covering takes five ticks and uncovering five.
	 */
	private void updateTransition() {
		switch (transitionMode) {
			case 1 :
				if (shuffleStep + 2 > shuffleOrder.length) {
					buildShuffle();
					transitionMode = 2;
					handleEvent(2, transitionArg);
				} else {
					shuffleStep += 2;
				}
				break;
			case 2 :
				shuffleStep -= 2;
				if (shuffleStep < 0) {
					transitionMode = 0;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Fills the first shuffleStep stripes of shuffleOrder; -1 or 0 draws nothing.
	 */
	private void drawTransition(Painter painter) {
		painter.setColor(transitionColor);
		for (int index = 0; index < shuffleStep && index < shuffleOrder.length; index++) {
			painter.fillRect(0, shuffleOrder[index] * 16, 128, 16);
		}
	}

	/**
	 * Random permutation of the eight stripe numbers.
	 */
	private void buildShuffle() {
		Vector rows = new Vector();
		for (int index = 0; index < shuffleOrder.length; index++) {
			rows.addElement(new Integer(index));
		}
		for (int index = 0; !rows.isEmpty(); index++) {
			int pick = randomRange(0, rows.size() - 1);
			shuffleOrder[index] = ((Integer) rows.elementAt(pick)).intValue();
			rows.removeElementAt(pick);
		}
	}

	/**
	 * Vibrates once when turned on.
	 */
	private final void setVibrate(boolean enabled) {
		vibrate = enabled;
		if (enabled) {
			vibrate();
		}
	}

	/**
	 * Errors from the vibration call are ignored.
	 */
	private final void vibrate() {
		if (vibrate) {
			try {
				DeviceControl.startVibra(50, 200L);
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Plays the error sample when turned on.
	 */
	private final void setSound(boolean enabled) {
		soundOn = enabled;
		if (enabled) {
			playSound(sfxError);
		}
	}

	/**
	 * Creates the player on first use at gain 255, loads new data only when a different array is
	 * passed, and plays it once; errors are ignored.
	 */
	private final void playSound(byte[] sound) {
		if (soundOn) {
			try {
				if (player == null) {
					player = new Sound(sound, 1);
					player.setGain(255);
				} else if (lastSound != sound) {
					player.init(sound, 1);
				}
				lastSound = sound;
				player.play(1);
			} catch (Exception exc) {
			}
		}
	}
}
