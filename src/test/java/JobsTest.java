/*
 * Drives the game end to end through phone keys, one test per job. Each test reaches the title
 * menu with toTitle or a running game with newGame, then presses keys or picks rows with choose.
 * It waits on state() for the screen number it expects and reads game fields by name through get,
 * getInt and getBoolean. Tests that need a fixed outcome put a FixedRandom into the rng field, or
 * overwrite fields such as points or heat with set, before the key that draws. snapshot joins the
 * saved fields, the contact and every task into one string, so save, continue and resume can be
 * compared whole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, played from the title menu with the keys of the phone.
 */
public class JobsTest extends GameTestBase {
	@Test
	public void startShowsLoadingLogoAndTitleMenu() throws Exception {
		// No key has been pressed yet, so the first screen must be state 12; toTitle then moves on
		// to the menu.
		assertEquals("the loading picture comes first", 12, state());
		toTitle();
		for (String row : new String[] {"New game", "Options", "Help", "About", "Exit"}) {
			assertTrue(row, hasRow(row));
		}
		// Continue and Resume are both absent because nothing has been saved or started; the save
		// test shows Continue appearing later.
		assertFalse("no save yet", hasRow("Continue"));
		assertFalse("no game yet", hasRow("Resume"));
	}

	@Test
	public void optionsToggleSoundAndVibration() throws Exception {
		toTitle();
		choose("Options");
		// Picking a toggle rewrites its own label, so the selected item shows the new value and
		// its field flips with it; picking Sound again turns it back on.
		choose("Sound: on");
		assertEquals("Sound: off", menu().getSelectedItem());
		assertFalse(getBoolean("soundOn"));
		choose("Vibra: on");
		assertEquals("Vibra: off", menu().getSelectedItem());
		assertFalse(getBoolean("vibrate"));
		choose("Sound: off");
		assertTrue(getBoolean("soundOn"));
		choose("Back");
		assertTrue(hasRow("New game"));
	}

	@Test
	public void helpAndAboutReturnToTheTitle() throws Exception {
		toTitle();
		choose("Help");
		waitFor("the help picture", () -> state() == 11);
		key(FIRE);
		waitFor("the title menu", () -> state() == 2);
		choose("About");
		assertTrue("the about text is up", getBoolean("showingAbout"));
		// The sleep lets the about text come up before FIRE; the checks after it show FIRE closing
		// it and leaving the title menu at state 2.
		Thread.sleep(200);
		key(FIRE);
		assertFalse(getBoolean("showingAbout"));
		assertEquals(2, state());
		assertTrue(hasRow("New game"));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		toTitle();
		choose("Exit");
		// Exit counts as done only when the canvas is stopped and MIDletBridge no longer returns
		// this midlet as the current one.
		waitFor("the game to end", () -> canvas.stopped && MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void newGameOpensHeadquartersWithTheBriefing() throws Exception {
		newGame();
		assertEquals(0, getInt("currentDistrict"));
		for (String row : new String[] {"Report", "Find contact", "Save game", "To the map"}) {
			assertTrue(row, hasRow(row));
		}
		assertTrue(getBoolean("inDialog"));
		assertTrue(pageText().startsWith("Welcome to Port Arlen"));
	}

	@Test
	public void mapMovesTheCursorAndSpendsTravelTime() throws Exception {
		newGame();
		closeMessage();
		long before = ((Long) get("remainingMinutes")).longValue();
		travel(1);
		// Headquarters' cursor is 26 and 18 pixels from Old Town's; at steps of 5 and 3 it takes
		// six ticks of 8 pixels, 7 minutes each.
		assertEquals(336, before - ((Long) get("remainingMinutes")).longValue());
		assertTrue("Old Town lists its places", hasRow("Cafe"));
		choose("To the map");
		waitFor("the map", () -> state() == 5);
		// The map cursor still sits on Old Town, so FIRE re-enters district 1 at no cost: the
		// clock stays at before - 336.
		settle();
		key(FIRE);
		waitFor("Old Town again", () -> state() == 6);
		assertEquals(1, getInt("currentDistrict"));
		assertEquals(before - 336, ((Long) get("remainingMinutes")).longValue());
	}

	@Test
	public void reportStartsTheClockThenPaysAndStartsTheNextMission() throws Exception {
		newGame();
		closeMessage();
		choose("Find contact");
		closeMessage();
		// Finding a contact spends minutes before any mission starts, so the clock is below 2880
		// (two days); report then resets it to exactly 2880.
		assertTrue(((Long) get("remainingMinutes")).longValue() < 2880);
		report();
		assertTrue(getBoolean("missionStarted"));
		assertEquals(2880, ((Long) get("remainingMinutes")).longValue());
		assertTrue(pageText().startsWith("A courier has news of the ring."));
		closeMessage();
		// A second report while the mission runs only says it is not done; after playMission the
		// reward is 2 coins and missionNumber becomes 1.
		report();
		assertTrue(pageText().startsWith("The mission is not done yet."));
		closeMessage();
		playMission();
		assertEquals("the reward", 2, getInt("coins"));
		assertEquals(1, getInt("missionNumber"));
		assertFalse(getBoolean("missionStarted"));
		assertTrue(pageText().startsWith("Good work."));
	}

	@Test
	public void contactMeetingPassesForPointsAndFailsForNone() throws Exception {
		newGame();
		closeMessage();
		// The loop runs twice, with pass 19 and then 0 (19 - 19), and ends at -19. With 19 the
		// meeting passes; with 0 it fails.
		for (int pass = 19; pass >= 0; pass -= 19) {
			choose("Find contact");
			closeMessage();
			Contact contact = (Contact) get("contact");
			// A surname of -1 means no contact: a live one is needed here, and the meeting clears
			// it to -1 whether it passes or fails.
			assertNotEquals(-1, contact.surname);
			travel(contact.district);
			selectRow(contact.placeIndex);
			set("rng", new FixedRandom(pass, 0));
			key(FIRE);
			closeMessage();
			waitFor("the meeting", () -> state() == 9 && getBoolean("resultShown"));
			settle();
			assertEquals(-1, contact.surname);
			// The pass earns randomRange(1, 5), here 5, and 1 for the Charm level; the failure none.
			assertEquals(6, getInt("points"));
			// points stays at 6 in the second round because the failure adds nothing to the first
			// round's 6, so the same check holds both times.
			if (pass == 0) {
				assertTrue(pageText().startsWith("The contact does not trust you"));
			}
			finishMeeting();
			// Each round ends at headquarters so that Find contact is offered again.
			travel(0);
		}
	}

	@Test
	public void districtActionsWorkRestExchangeAndTrain() throws Exception {
		newGame();
		closeMessage();
		travel(3);
		long before = ((Long) get("remainingMinutes")).longValue();
		choose("Work");
		long spent = before - ((Long) get("remainingMinutes")).longValue();
		// Work takes whole hours from 4 to 6, that is 240, 300 or 360 minutes, and pays 1 coin.
		assertTrue("4 to 6 hours", spent % 60 == 0 && spent >= 240 && spent <= 360);
		assertEquals(1, getInt("coins"));
		closeMessage();
		choose("Exchange");
		// With no points, Exchange only names the price of 8 points.
		assertTrue(pageText().startsWith("You need 8 points"));
		closeMessage();
		// Points come from meetings by chance; 19 of them buy 2 coins and leave 3.
		set("points", Integer.valueOf(19));
		choose("Exchange");
		assertEquals(3, getInt("coins"));
		assertEquals(3, getInt("points"));
		closeMessage();
		travel(4);
		// Heat rises by chance amounts.
		set("heat", Integer.valueOf(50));
		choose("Rest");
		// Rest takes heat from 50 to 25; the second rest in the same period changes nothing and
		// names the 24-hour wait instead.
		assertEquals(25, getInt("heat"));
		closeMessage();
		choose("Rest");
		assertEquals(25, getInt("heat"));
		assertTrue(pageText().startsWith("You can rest again in 24 hours."));
		closeMessage();
		travel(5);
		choose("Memory");
		// Training takes 2 coins here (3 down to 1) and raises memoryLevel to 2; the next level
		// costs 3, more than the 1 coin left, so the second pick changes nothing.
		assertEquals(2, getInt("memoryLevel"));
		assertEquals(1, getInt("coins"));
		closeMessage();
		choose("Memory");
		assertEquals(2, getInt("memoryLevel"));
		assertTrue(pageText().startsWith("The next level costs 3 coins."));
		closeMessage();
		// Stands in for the many shifts of work that the top level takes.
		set("memoryLevel", Integer.valueOf(6));
		set("coins", Integer.valueOf(10));
		choose("Memory");
		// At level 6 nothing is spent even with 10 coins, so 6 is the top level.
		assertEquals(6, getInt("memoryLevel"));
		assertEquals(10, getInt("coins"));
		assertTrue(pageText().startsWith("This skill is at its top level."));
	}

	/**
	 * Joins the fields a save should keep, the contact's parts and each task's district, place and
	 * done flag into one string. The contact and task parts run together with no separators, so
	 * the string serves only for equality between two moments of a game.
	 */
	String snapshot() throws Exception {
		StringBuffer text = new StringBuffer();
		String[] names = {"selectedDistrict", "currentDistrict", "remainingMinutes", "totalMinutes",
				"dayMinutesLeft", "staminaLevel", "techLevel", "memoryLevel", "charmLevel", "aimLevel",
				"points", "coins", "heat", "missionNumber", "missionStarted"};
		for (String name : names) {
			text.append(name).append('=').append(get(name)).append(' ');
		}
		Contact contact = (Contact) get("contact");
		text.append(contact.surname).append(contact.initial).append(contact.district)
				.append(contact.placeIndex).append(contact.hintText).append(contact.rewardText);
		// tasks is a raw Vector, so each element is cast to Task.
		Vector tasks = ((MissionSet) get("missionTable")).tasks;
		for (int index = 0; index < tasks.size(); index++) {
			Task task = (Task) tasks.elementAt(index);
			text.append(" task ").append(task.district).append(task.placeIndex).append(task.done);
		}
		return text.toString();
	}

	@Test
	public void savedGameContinuesWhereItWasSaved() throws Exception {
		newGame();
		closeMessage();
		choose("Find contact");
		closeMessage();
		report();
		closeMessage();
		travel(4);
		choose("Save game");
		// Taken right after Save game, this is what was written; Rest then changes at least one
		// field, as the assertNotEquals proves, so a later match can only come from loading.
		String saved = snapshot();
		closeMessage();
		choose("Rest");
		closeMessage();
		assertNotEquals(saved, snapshot());
		// RIGHT_SOFT leaves the district for the title menu, where Continue brings the save back
		// at state 6.
		key(RIGHT_SOFT);
		waitFor("the title menu", () -> state() == 2);
		choose("Continue");
		waitFor("the saved district", () -> state() == 6);
		assertEquals(saved, snapshot());
		choose("To the map");
		waitFor("the map", () -> state() == 5);
		settle();
		key(RIGHT_SOFT);
		waitFor("the title menu", () -> state() == 2);
		// This second save is made while the map was open, so after the New game in between,
		// Continue comes back on the map (state 5) with the same fields.
		choose("Save");
		assertTrue("the saved note is up", getBoolean("showingSaved"));
		key(FIRE);
		choose("New game");
		waitFor("the new game", () -> state() == 6);
		assertNotEquals(saved, snapshot());
		key(RIGHT_SOFT);
		waitFor("the title menu", () -> state() == 2);
		choose("Continue");
		waitFor("the saved map", () -> state() == 5);
		assertEquals(saved, snapshot());
	}

	@Test
	public void inGameMenuShowsGoalsAndStatus() throws Exception {
		newGame();
		closeMessage();
		// KEY_0 opens the in-game menu with Goals, Status and Close.
		key(KEY_0);
		choose("Goals");
		assertTrue(getBoolean("showingMissionInfo"));
		assertTrue(panelText().startsWith("The mission has not started."));
		key(FIRE);
		// A second KEY_0 leaves the in-game menu before report is played.
		key(KEY_0);
		settle();
		report();
		closeMessage();
		choose("Find contact");
		closeMessage();
		key(KEY_0);
		choose("Goals");
		String goals = panelText();
		assertTrue(goals, goals.startsWith("Meet the courier at Cafe, Old Town."));
		// Goals list only tasks whose requirement is met, so the sorting task stays off the list
		// while it waits.
		assertFalse("a task that waits for another is not listed", goals.contains("Sort"));
		assertTrue(goals, goals.contains(" waits at "));
		key(FIRE);
		choose("Status");
		assertTrue(getBoolean("showingHelp"));
		Thread.sleep(200);
		key(FIRE);
		assertFalse(getBoolean("showingHelp"));
		choose("Close");
		assertFalse(getBoolean("pauseOpen"));
		settle();
		assertEquals(6, state());
	}

	@Test
	public void taskWaitsForTheOneItRequiresAndTimeOutCostsAnHourAndHeat() throws Exception {
		newGame();
		closeMessage();
		report();
		closeMessage();
		Vector tasks = ((MissionSet) get("missionTable")).tasks;
		Task meeting = (Task) tasks.elementAt(0);
		Task files = (Task) tasks.elementAt(1);
		assertEquals(meeting, files.requires);
		travel(files.district);
		selectRow(files.placeIndex);
		key(FIRE);
		// The second task requires the first, so FIRE at its place finds nobody and leaves the
		// district up at state 6.
		assertTrue(pageText().startsWith("Nobody here is waiting for you."));
		closeMessage();
		assertEquals(6, state());
		playTask(meeting);
		// playTask may end in another district, so the test travels only when needed.
		if (getInt("currentDistrict") != files.district) {
			travel(files.district);
		}
		selectRow(files.placeIndex);
		key(FIRE);
		waitFor("the pairs game", () -> state() == 7);
		closeGameMessages();
		long before = ((Long) get("remainingMinutes")).longValue();
		int heat = getInt("heat");
		// No key is pressed in the pairs game, so its timer runs out and the Time is up page sets
		// busy.
		waitFor("the time-out", () -> getBoolean("busy"));
		assertTrue(pageText().startsWith("Time is up."));
		finishGame();
		assertFalse(files.done);
		// A time-out leaves the task undone, costs exactly 60 minutes and adds 30 to 50 heat.
		assertEquals(before - 60, ((Long) get("remainingMinutes")).longValue());
		assertTrue(getInt("heat") >= heat + 30 && getInt("heat") <= heat + 50);
	}

	@Test
	public void heatAboveTwoThirdsStartsTheChase() throws Exception {
		newGame();
		closeMessage();
		report();
		closeMessage();
		playMission();
		closeMessage();
		travel(1);
		// The chase is a draw against heat: 99 of 100 beats heat 90.
		set("heat", Integer.valueOf(90));
		// Stands in for four more missions: the chase then shows 14 targets.
		set("missionNumber", Integer.valueOf(5));
		set("rng", new FixedRandom(99, 0));
		waitFor("the chase", () -> state() == 8);
		assertEquals(30, getInt("successText"));
		assertEquals(14, getInt("attempts"));
		closeGameMessages();
		// Hitting targets up to hitIndex 11 and then stopping leaves the rest on screen, so a life
		// must be lost while the test waits.
		while (getInt("hitIndex") < 11) {
			hitTarget();
		}
		int lives = getInt("lives");
		waitFor("a target left too long to cost a life", () -> getInt("lives") < lives);
	}

	@Test
	public void timeRunningOutEndsTheGame() throws Exception {
		newGame();
		closeMessage();
		travel(3);
		// Work repeats until the clock reaches 0 or less; the game then shows the end screen,
		// state 10, and the title menu offers no Resume.
		while (((Long) get("remainingMinutes")).longValue() > 0) {
			choose("Work");
			closeMessage();
		}
		waitFor("the end screen", () -> state() == 10);
		settle();
		key(FIRE);
		waitFor("the title menu", () -> state() == 2);
		assertFalse(hasRow("Resume"));
	}

	@Test
	public void passingTheLastMissionShowsTheEndText() throws Exception {
		newGame();
		closeMessage();
		for (int mission = 0; mission < 9; mission++) {
			report();
			closeMessage();
			playMission();
			// After the first eight missions the reward page is closed; the ninth leads to the end
			// text, which is left for the end screen.
			if (mission < 8) {
				closeMessage();
			}
		}
		waitFor("the end screen", () -> state() == 10);
		assertTrue(pageText().startsWith("Nine missions, one broken ring."));
		settle();
		key(FIRE);
		waitFor("the title menu", () -> state() == 2);
	}

	@Test
	public void pauseOpensTheTitleMenuAndResumes() throws Exception {
		newGame();
		closeMessage();
		travel(3);
		String before = snapshot();
		key(RIGHT_SOFT);
		waitFor("the title menu", () -> state() == 2);
		assertTrue(hasRow("Save"));
		choose("Resume");
		waitFor("the district", () -> state() == 6);
		// Pausing through the title menu and resuming must leave every snapshot field as it was
		// and bring back the district rows.
		assertEquals(before, snapshot());
		assertTrue(hasRow("Work"));
	}
}
