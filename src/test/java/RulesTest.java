/*
 * Checks the rules under the jobs by playing up to each game with keys, as the job tests do, then
 * reading or changing its fields by name. The pairs test scans the grid array, where -1 is an
 * empty cell, and picks tiles with pickTile. The digits test moves the cursor and digits with the
 * arrow keys. The clock test fixes rng for a known cost. The message test counts pages through
 * MessageBox.state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the jobs rest on: the pairs grid, the digits game, the mission clock and the message
 * pages.
 */
public class RulesTest extends GameTestBase {
	@Test
	public void pairsGridHoldsPairsClearsMatchesAndKeepsMismatches() throws Exception {
		newGame();
		closeMessage();
		report();
		closeMessage();
		Vector tasks = ((MissionSet) get("missionTable")).tasks;
		playTask((Task) tasks.elementAt(0));
		Task files = (Task) tasks.elementAt(1);
		if (getInt("currentDistrict") != files.district) {
			travel(files.district);
		}
		selectRow(files.placeIndex);
		// Each tile value is drawn anew, so the three pairs differ.
		set("rng", new FixedRandom(0, 1));
		key(FIRE);
		waitFor("the pairs game", () -> state() == 7);
		set("rng", new Random());
		closeGameMessages();
		int[][] grid = (int[][]) get("grid");
		// counts is indexed by tile value, so every value seen must lie in 0 to 25.
		int[] counts = new int[26];
		int tiles = 0;
		int[] first = null;
		int[] other = null;
		for (int column = 0; column < grid.length; column++) {
			for (int row = 0; row < grid[column].length; row++) {
				if (grid[column][row] != -1) {
					counts[grid[column][row]]++;
					tiles++;
					// first keeps the first tile found; other ends as the last tile whose value
					// differs from it, giving a pair that surely mismatches.
					if (first == null) {
						first = new int[] {column, row};
					} else if (grid[column][row] != grid[first[0]][first[1]]) {
						other = new int[] {column, row};
					}
				}
			}
		}
		assertEquals("three pairs in mission 1", 6, tiles);
		for (int value = 0; value < counts.length; value++) {
			assertTrue("value " + value + " comes in pairs", counts[value] % 2 == 0);
		}
		pickTile(first[0], first[1]);
		// selRow holds the first index of the picked tile, the one this test calls column.
		assertEquals(first[0], getInt("selRow"));
		key(FIRE);
		assertEquals("a second press on the same tile lets it go", -1, getInt("selRow"));
		int value = grid[first[0]][first[1]];
		pickTile(first[0], first[1]);
		pickTile(other[0], other[1]);
		// A mismatched pair shows until flashTimer drops below 0; then both tiles stay and the
		// selection clears.
		waitFor("the shown pair", () -> getInt("flashTimer") < 0);
		assertEquals(-1, getInt("selRow"));
		assertEquals(value, grid[first[0]][first[1]]);
		assertNotEquals(-1, grid[other[0]][other[1]]);
		pickTile(first[0], first[1]);
		// first was picked again just above, so picking its partner clears both to -1; the other
		// two pairs, 6 - 2 = 4 tiles, stay.
		for (int column = 0; column < grid.length; column++) {
			for (int row = 0; row < grid[column].length; row++) {
				if (grid[column][row] == value && (column != first[0] || row != first[1])) {
					pickTile(column, row);
					waitFor("the matched pair", () -> getInt("flashTimer") < 0);
					assertEquals(-1, grid[column][row]);
				}
			}
		}
		assertEquals(-1, grid[first[0]][first[1]]);
		int left = 0;
		for (int[] column : grid) {
			for (int tile : column) {
				if (tile != -1) {
					left++;
				}
			}
		}
		assertEquals("the other two pairs stay", 4, left);
	}

	@Test
	public void digitsWrapAroundAndHintOnlyWrongDigits() throws Exception {
		// Chance set to 0 for the new game keeps the missions in their order, so the second one
		// opens with the digits game.
		toTitle();
		set("rng", new FixedRandom(0, 0));
		choose("New game");
		waitFor("the first district", () -> state() == 6);
		set("rng", new Random());
		closeMessage();
		report();
		closeMessage();
		playMission();
		closeMessage();
		report();
		closeMessage();
		Task digits = (Task) ((MissionSet) get("missionTable")).tasks.elementAt(0);
		assertEquals(7, digits.type);
		travel(digits.district);
		selectRow(digits.placeIndex);
		key(FIRE);
		waitFor("the digits game", () -> state() == 3);
		closeGameMessages();
		int slots = getInt("slotCount");
		assertEquals("six digits in mission 2", 6, slots);
		key(LEFT);
		// LEFT at digit 0 wraps to slots - 1, here 5, and RIGHT wraps back to 0.
		assertEquals("left from the first digit goes to the last", slots - 1, getInt("digitCursor"));
		key(RIGHT);
		assertEquals(0, getInt("digitCursor"));
		int[] target = (int[]) get("targetDigits");
		int[] guess = (int[]) get("guessDigits");
		// These loops read guess as the keys change it, so the array from get is the one the game
		// changes.
		while (guess[0] != 9) {
			key(UP);
		}
		key(UP);
		assertEquals("9 and up gives 1", 1, guess[0]);
		key(DOWN);
		assertEquals("1 and down gives 9", 9, guess[0]);
		// The first three digits are set right, leaving the cursor on digit 3; LEFT and UP then
		// turn digit 2 wrong, so it must be among the hints.
		for (int index = 0; index < 3; index++) {
			while (guess[index] != target[index]) {
				key(UP);
			}
			key(RIGHT);
		}
		key(LEFT);
		key(UP);
		Vector hints = (Vector) get("wrongDigits");
		// wrongDigits must hold exactly the indexes whose guess differs from the target, and
		// hintDigit must be one of them.
		for (int index = 0; index < slots; index++) {
			assertEquals("digit " + index + " is hinted while wrong", guess[index] != target[index],
					hints.contains(Integer.valueOf(index)));
		}
		assertTrue(hints.contains(Integer.valueOf(getInt("hintDigit"))));
	}

	@Test
	public void missionClockReadsDaysHoursMinutes() throws Exception {
		newGame();
		closeMessage();
		// 2880 minutes reads as 02:00:00, in days, hours and minutes.
		assertEquals("02:00:00", call("formatRemainingTime"));
		// Finding a contact takes randomRange(10, 20) minutes: 15 with this draw.
		set("rng", new FixedRandom(5, 0));
		choose("Find contact");
		assertEquals(2865, ((Long) get("remainingMinutes")).longValue());
		// 2865 minutes is 1 day (1440) + 23 hours (1380) + 45 minutes, hence 01:23:45.
		assertEquals("01:23:45", call("formatRemainingTime"));
	}

	@Test
	public void messagePagesTurnAndTheLastOneCloses() throws Exception {
		newGame();
		MessageBox message = (MessageBox) get("messageBox");
		settle();
		// State 1 marks a page still coming out; FIRE completes it to state 2, and state 0 means
		// the last page has gone.
		assertEquals("the first page is coming out", 1, message.state);
		key(FIRE);
		assertEquals("a key completes the page", 2, message.state);
		TextPanel panel = (TextPanel) get("infoPanel");
		// A complete page fills the panel, so its line count equals visibleLines.
		assertEquals(panel.visibleLines, panel.getLineCount());
		int pages = 1;
		// Each FIRE on a full page turns to the next one until state 0; pages starts at 1 to count
		// the first page.
		while (message.state != 0) {
			key(FIRE);
			pages++;
			assertTrue(pageText().length() > 0);
		}
		assertEquals("the briefing's three paragraphs fill five pages", 5, pages);
		assertTrue(pageText().startsWith("Key 0 opens your goals"));
		assertTrue(getBoolean("inDialog"));
		// After the last page the dialog is still open; one more FIRE closes it.
		key(FIRE);
		assertFalse(getBoolean("inDialog"));
	}
}
