/*
 * Runs the game headless in MicroEmulator with an in-memory record store, then drives it from the
 * test thread: frames() advances a 25 ms clock one frame at a time, key() presses, releases and
 * runs three frames, and until() polls a condition between frames. The tests run in name order and
 * share one game, so each one starts where the one before left off and leaves it on a known menu.
 * Private state is read and set through reflection. Examples are the game state, TextDialog's
 * labels and pages, and SoundPlayer's player table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game in MicroEmulator, headless: the tests play it through in order,
// one frame at a time, with keys through the host's display
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JohnnyCrashTexasTest {

	private static JohnnyCrashTexas game;
	private static DisplayAccess display;
	private static int now;

	// Launcher angle, boost start and boost length (ms of flight) that reach each level's goal
	private static final int[][] goalFlights = { { 16000, 300, 200 }, { 16000, 300, 200 }, { 16000, 1000, 200 },
			{ 16000, 300, 200 }, { 24000, 1000, 800 }, { 20000, 1000, 200 }, { 16000, 300, 200 },
			{ 16000, 300, 200 }, { 8000, 1000, 200 }, { 16000, 300, 200 }, { 16000, 1000, 200 },
			{ 18000, 1000, 200 } };

	interface Check {
		boolean ok() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--quiet", "JohnnyCrashTexas" });
		game = (JohnnyCrashTexas) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// From here the test thread runs the game loop's frames itself
		Thread loop = (Thread) get(GameMIDlet.class, game, "loop");
		set(GameMIDlet.class, game, "loop", Thread.currentThread());
		// join returns only once the replaced thread has ended; from then on, frames run only
		// through frames().
		loop.join();
	}

	private static Object get(Class c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// Static fields are read by passing null as o.
		return f.get(o);
	}

	private static void set(Class c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static int field(String name) throws Exception {
		return ((Integer) get(JohnnyCrashTexas.class, game, name)).intValue();
	}

	private static boolean flag(String name) throws Exception {
		return ((Boolean) get(JohnnyCrashTexas.class, game, name)).booleanValue();
	}

	private static String[] labels() throws Exception {
		return (String[]) get(TextDialog.class, null, "labels");
	}

	private static String page() throws Exception {
		String[][] pages = (String[][]) get(TextDialog.class, null, "pages");
		String text = "";
		// Lines of the current page are joined with one trailing space each. Two lines "a" and "b"
		// give "a b ".
		for (String line : pages[((Integer) get(TextDialog.class, null, "page")).intValue()])
			text += line + " ";
		return text;
	}

	private static void frames(int n) {
		// Each call of game.frame moves the clock by 25 ms. Ten frames advance now by 250.
		for (int i = 0; i < n; i++)
			game.frame(25, now += 25);
	}

	private static void key(int keyCode) {
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		frames(3);
	}

	private static void until(String what, Check check) throws Exception {
		// At most 4000 frames, which is 100 seconds of game time, before the test fails.
		for (int i = 0; i < 4000; i++) {
			if (check.ok())
				return;
			frames(1);
		}
		fail("never: " + what);
	}

	private static void choose(String label) throws Exception {
		// MenuHandler clamps the index at 0, so this loop ends at the top of the list.
		while (SaveStore.selectedIndex > 0)
			key(Canvas.KEY_NUM2);
		// Gives up after 20 steps down; the assert then reports which label was highlighted.
		for (int i = 0; i < 20 && !label.equals(labels()[SaveStore.selectedIndex]); i++)
			key(Canvas.KEY_NUM8);
		assertEquals(label, labels()[SaveStore.selectedIndex]);
		key(Canvas.KEY_NUM5);
	}

	private static void openLevelList() throws Exception {
		choose("Play");
		until("level list", () -> SaveStore.currentMenu() == 16 && field("gameState") == 8);
	}

	private static void toMainMenu() throws Exception {
		// Key code -7 is pressed at most ten times, with extra frames after each, until the main
		// menu (1) is current.
		for (int i = 0; i < 10 && SaveStore.currentMenu() != 1; i++) {
			key(-7);
			frames(3);
		}
		assertEquals(1, SaveStore.currentMenu());
	}

	// From the tip dialog: aims, launches and boosts, then flies until the verdict
	private static void fly(int[] flight) throws Exception {
		until("tip dialog", () -> field("gameState") == 9);
		key(Canvas.KEY_NUM5);
		until("aiming", () -> field("gameState") == 1);
		set(JohnnyCrashTexas.class, game, "sineAngle", Integer.valueOf(flight[0]));
		set(JohnnyCrashTexas.class, game, "sineStep", Integer.valueOf(0));
		// The angle is set and sineStep is zeroed just before the launch key, so the aim does not
		// move on before launching.
		key(Canvas.KEY_NUM5);
		// t counts 20 per loop while each frame runs 25 ms, so the boost times count loop turns.
		// Both times in goalFlights are multiples of 20, so the equality tests below are hit. A
		// start of -1, as in the second challenge flight, is never hit, so no boost is pressed.
		for (int t = 0; t < 60000 && field("gameState") != 10; t += 20) {
			if (field("gameState") == 11) {
				// A hint: it takes a key after a second
				Thread.sleep(1000);
				key(Canvas.KEY_NUM5);
				until("hint closed", () -> field("gameState") != 11);
			}
			if (t == flight[1])
				display.keyPressed(Canvas.KEY_NUM5);
			if (t == flight[1] + flight[2])
				display.keyReleased(Canvas.KEY_NUM5);
			frames(1);
		}
		assertEquals(10, field("gameState"));
	}

	private static int savedByte(String store, int index) throws Exception {
		DataInputStream in = SaveStore.openInput(store);
		// Skips index bytes and returns the next one, or -1 past the end. Closing afterwards only
		// clears SaveStore's output, since none is open.
		in.skip(index);
		int value = in.read();
		SaveStore.close();
		return value;
	}

	@Test
	public void a_introTurnsPagesOnKeysThenShowsTheMainMenu() throws Exception {
		// Splash is phase 0 and story is phase 1. Each key on the story turns one page.
		until("splash", () -> field("phase") == 0);
		key(Canvas.KEY_NUM5);
		until("story", () -> field("phase") == 1);
		assertTrue(((String[][]) get(JohnnyCrashTexas.class, game, "messageLines")).length > 1);
		assertEquals(0, field("pageIndex"));
		key(Canvas.KEY_NUM5);
		assertEquals(1, field("pageIndex"));
		// The check itself presses a key, so the remaining story pages are turned one key per
		// poll.
		until("main menu", () -> {
			key(Canvas.KEY_NUM5);
			return SaveStore.currentMenu() == 1;
		});
		assertArrayEquals(new String[] { "New game", "Play", "Challenge", "High scores", "Sound: on", "Exit" },
				labels());
	}

	@Test
	public void b_levelListGreysAndRefusesLockedLevels() throws Exception {
		openLevelList();
		assertEquals("Trophies", labels()[0]);
		assertEquals("Amarillo", labels()[1]);
		int[] styles = (int[]) get(TextDialog.class, null, "styles");
		// Style 2 marks a locked level, and style 0 the open first level. Selecting the locked
		// entry leaves the list (menu 16, state 8) in place.
		assertEquals(0, styles[1]);
		assertEquals(2, styles[2]);
		assertEquals(1, SaveStore.selectedIndex);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		frames(20);
		assertEquals(16, SaveStore.currentMenu());
		assertEquals(8, field("gameState"));
		key(-7);
		until("main menu", () -> SaveStore.currentMenu() == 1);
	}

	@Test
	public void c_firstLevelReachesItsGoalShowsTheTotalsAndOpensTheNextLevel() throws Exception {
		openLevelList();
		key(Canvas.KEY_NUM5);
		until("tip", () -> field("gameState") == 9);
		assertTrue(TextDialog.lastText.startsWith("AMARILLO"));
		fly(goalFlights[0]);
		assertTrue(flag("goalReached"));
		assertTrue(TextDialog.lastText.indexOf("Goal reached!\\nThe next level is open.") > 0);
		assertEquals(1, field("unlockedCount"));
		// Byte 13 of the "Car" record is expected to equal the unlocked count, here 1.
		assertEquals(1, savedByte("Car", 13));
		key(Canvas.KEY_NUM5);
		until("results", () -> SaveStore.currentMenu() == 20);
		int total = field("distanceScore") + field("stuntScore") + field("bonusScore");
		assertTrue(field("distanceScore") > 0 && field("stuntScore") >= 400);
		// The results page must show the sum of the distance, stunt and bonus scores.
		assertTrue(page(), page().indexOf("Total: " + total) >= 0);
		key(Canvas.KEY_NUM5);
		until("after-race menu", () -> SaveStore.currentMenu() == 21 && field("gameState") == 8);
		assertArrayEquals(new String[] { "Next level", "Retry", "Trophies", "Choose level" }, labels());
	}

	@Test
	public void d_menuDuringARaceThenContinueTakesItUpAgain() throws Exception {
		choose("Next level");
		until("tip", () -> field("gameState") == 9);
		String tip = page();
		toMainMenu();
		choose("Continue");
		until("tip again", () -> field("gameState") == 9);
		assertEquals(tip, page());
		key(Canvas.KEY_NUM5);
		until("aiming", () -> field("gameState") == 1);
		key(Canvas.KEY_NUM5);
		frames(40);
		assertEquals(3, field("gameState"));
		GameSprite player = (GameSprite) get(JohnnyCrashTexas.class, game, "player");
		int x = player.getX();
		key(-7);
		until("main menu", () -> SaveStore.currentMenu() == 1);
		assertEquals("Continue", labels()[0]);
		choose("Continue");
		until("race again", () -> field("gameState") == 3);
		// Value 12 is expected to hold the index of the level being raced, here the second level,
		// 1.
		assertEquals(1, SaveStore.getValue(12));
		assertTrue(player.getX() >= x);

		// After a pause and resume, the game is expected back on the main menu with the race kept
		// for Continue.
		MIDletBridge.getMIDletAccess().pauseApp();
		frames(2);
		MIDletBridge.getMIDletAccess().startApp();
		until("main menu after the pause", () -> SaveStore.currentMenu() == 1);
		choose("Continue");
		until("race after the pause", () -> field("gameState") == 3);
		toMainMenu();
	}

	@Test
	public void e_newGameClearsProgressAndStartsLevelOne() throws Exception {
		choose("New game");
		until("tip", () -> field("gameState") == 9);
		assertTrue(TextDialog.lastText.startsWith("AMARILLO"));
		assertEquals(0, field("unlockedCount"));
		assertEquals(0, SaveStore.getValue(7));
		try {
			// New game must delete the "Car" progress record, so opening it throws.
			SaveStore.openInput("Car");
			fail("progress kept");
		} catch (IOException cleared) {
		}
	}

	@Test
	public void f_everyLevelsGoalCanBeReachedInOrder() throws Exception {
		for (int level = 0; level < 12; level++) {
			assertEquals(level, SaveStore.getValue(12));
			fly(goalFlights[level]);
			assertTrue("level " + (level + 1), flag("goalReached"));
			assertEquals(level + 1, field("unlockedCount"));
			// Results, awards and trophies, then the next level
			for (int i = 0; i < 100 && field("gameState") != 9; i++) {
				boolean menu = SaveStore.currentMenu() == 21 && field("gameState") == 8;
				if (menu && level == 11)
					break;
				else if (menu)
					choose("Next level");
				else if (SaveStore.currentMenu() == 24)
					key(-6);
				else
					key(Canvas.KEY_NUM5);
			}
		}
		assertTrue(flag("cupEarned"));
		assertEquals(21, SaveStore.currentMenu());
	}

	@Test
	public void g_twoPlayerChallengeRanksBothTotalsAndKeepsThemAsHighScores() throws Exception {
		toMainMenu();
		choose("Challenge");
		choose("2 player(s)");
		int[] totals = new int[2];
		for (int player = 0; player < 2; player++) {
			until("tip", () -> field("gameState") == 9);
			assertTrue(TextDialog.lastText.endsWith("Player " + (player + 1) + ", get ready!"));
			// The second player launches at a different angle with no boost, so the two totals
			// differ.
			fly(player == 0 ? goalFlights[0] : new int[] { 40000, -1, 0 });
			totals[player] = field("totalScore");
			for (int i = 0; i < 20 && SaveStore.currentMenu() != 28; i++)
				key(Canvas.KEY_NUM5);
			assertEquals(player == 0 ? "Next player" : "Show results", labels()[0]);
			key(Canvas.KEY_NUM5);
		}
		assertTrue(totals[0] != totals[1]);
		until("summary", () -> SaveStore.currentMenu() == 27);
		int best = totals[0] > totals[1] ? 0 : 1;
		// With totals 500 and 300, best is 0 and the page must hold "Player 1: 500 Player 2: 300".
		String ranking = "Player " + (best + 1) + ": " + totals[best] + " Player " + (2 - best) + ": " + totals[1 - best];
		assertTrue(page(), page().indexOf(ranking) >= 0);
		assertTrue(page(), page().indexOf("Player " + (best + 1) + " wins with " + totals[best]) >= 0);

		toMainMenu();
		choose("High scores");
		assertEquals(2, SaveStore.currentMenu());
		// Best first, one entry a line; page() adds the trailing space.
		assertEquals("1. " + totals[best] + " 2. " + totals[1 - best] + " ", page());
		key(-7);
		assertEquals(1, SaveStore.currentMenu());
	}

	@Test
	public void h_soundEntryTogglesTheSettingAndKeepsIt() throws Exception {
		choose("Sound: on");
		assertEquals("Sound: off", labels()[SaveStore.selectedIndex]);
		assertEquals(1, SaveStore.getValue(3));
		assertFalse((Boolean) get(SoundPlayer.class, null, "enabled"));
		// A player made while the sound was on stays silent until it is on again
		boolean[] started = new boolean[1];
		Player music = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				(proxy, method, args) -> {
					started[0] |= method.getName().equals("start");
					// Every Player method returns null except those returning long, which get 0.
					// setMediaTime is the one long method play() calls.
					return method.getReturnType() == long.class ? Long.valueOf(0) : null;
				});
		Hashtable players = (Hashtable) get(SoundPlayer.class, null, "players");
		players.put(Integer.valueOf(-2147483595), music);
		SoundPlayer.playMusic(-2147483595, -1);
		assertFalse(started[0]);
		// As after a restart: the settings are read again from the record store
		set(SaveStore.class, null, "values", null);
		assertEquals(1, SaveStore.getValue(3));
		choose("Sound: off");
		assertEquals("Sound: on", labels()[SaveStore.selectedIndex]);
		assertEquals(0, SaveStore.getValue(3));
		// Turning sound back on is expected to start the music kept in the table.
		assertTrue(started[0]);
		players.remove(Integer.valueOf(-2147483595));
	}

	@Test
	public void i_textIsWrappedAtSpacesAndMarkersAndCutIntoPages() {
		javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
		// The backslash-n pair in the text is a line marker. At the width of "one two" plus one
		// pixel, the text wraps into three lines, and a two-line page height cuts them into two
		// pages.
		String text = "one two three\\nfour";
		String[] lines = TextDialog.wrap(text, font.stringWidth("one two") + 1, font);
		assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
		String[][] pages = TextDialog.paginate(text, 2 * font.getHeight(), font.stringWidth("one two") + 1, font);
		assertEquals(2, pages.length);
		assertArrayEquals(new String[] { "four" }, pages[1]);
	}

	@Test
	public void j_missingOrEmptyRecordsCannotBeRead() throws Exception {
		// Closing an output with nothing written stores an empty record, which openInput refuses
		// just as it refuses a missing store.
		SaveStore.openOutput("Empty");
		SaveStore.close();
		for (String name : new String[] { "Missing", "Empty" }) {
			try {
				SaveStore.openInput(name);
				fail(name);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void k_scoreBoardKeepsTheFiveBestFirst() throws Exception {
		// After the first five scores the board is 60, 50, 30, 20, 10. Then 40 ranks third, and
		// the count stays at 5, so 10 drops off.
		for (int score : new int[] { 30, 10, 60, 20, 50, 40 })
			ScoreBoard.submit(1, new int[] { score }, "");
		assertEquals("1. 60\\n2. 50\\n3. 40\\n4. 30\\n5. 20", ScoreBoard.text(1, game));
	}

	@Test
	public void y_secretModeWinsALevelAndItsChallengeRaceSubmitsNothing() throws Exception {
		openLevelList();
		key(Canvas.KEY_NUM5);
		until("tip", () -> field("gameState") == 9);
		key(Canvas.KEY_NUM5);
		until("aiming", () -> field("gameState") == 1);
		// Typed while aiming, these digits are expected to set secretUnlocked and show string 121.
		for (int digit : new int[] { 8, 3, 9, 2, 7, 2, 7, 2, 7, 4 })
			key(Canvas.KEY_NUM0 + digit);
		assertTrue(flag("secretUnlocked"));
		assertEquals(ResourceLoader.getString(121), TextDialog.lastText);
		key(Canvas.KEY_NUM5);
		until("aiming", () -> field("gameState") == 1);
		key(Canvas.KEY_NUM5);
		frames(10);
		key(Canvas.KEY_POUND);
		// The pound key is expected to set the total to 30000 and end the race with the goal
		// reached.
		assertEquals(30000, field("totalScore"));
		until("verdict", () -> field("gameState") == 10);
		assertTrue(TextDialog.lastText.indexOf("Goal reached!") > 0);

		String scores = ScoreBoard.text(0, game);
		toMainMenu();
		choose("Challenge");
		choose("1 player(s)");
		fly(goalFlights[0]);
		// A challenge race won with the secret mode on must leave board 0 unchanged.
		assertEquals(scores, ScoreBoard.text(0, game));
		set(JohnnyCrashTexas.class, game, "secretUnlocked", Boolean.FALSE);
		toMainMenu();
	}

	@Test
	public void z_exitSavesProgressAndEndsTheMidlet() throws Exception {
		// Deleting the record first means the byte read below comes from what Exit writes: 12, all
		// levels unlocked by the earlier tests.
		RecordStore.deleteRecordStore("Car");
		choose("Exit");
		assertEquals(12, savedByte("Car", 13));
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
