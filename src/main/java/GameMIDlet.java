/*
 * Runs the game on one thread that drains queued key and pause events, steps whoever has the
 * screen (intro, framework menu or game), then repaints, about every 30 ms. Canvas callbacks and
 * the MIDlet lifecycle methods only post events, so state changes happen on the loop thread. After
 * the intro the main menu is shown. Picking an entry either builds another framework screen
 * through TextDialog and MenuHandler, or hands the screen to the game through handOver, which sets
 * SaveStore values before calling init.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet frame of the game: the full-screen canvas, the game loop, the
// intro and the framework's own screens (main menu, players, high scores)
public abstract class GameMIDlet extends MIDlet implements Runnable {

	/**
	 * Set by the constructor, so MenuHandler and TextDialog reach the running MIDlet through it.
	 */
	static GameMIDlet instance;

	protected int screenWidth, screenHeight;

	// Who has the screen
	private static final int INTRO = 0, MENU = 1, GAME = 2;
	// The framework's own screens, as SaveStore.currentMenu() names them
	static final int MAIN_MENU = 1, HIGH_SCORES = 2, PLAYERS = 3;
	// Main menu entries (the ids SaveStore.setMode takes) and their labels
	private static final int[] mainEntries = { 6, 0, 1, 2, 3, 4, 5 };
	/**
	 * Parallel to mainEntries; entry 4 uses the next string along when value 3 is non-zero.
	 */
	private static final int[] mainLabels = { 14, 15, 16, 17, 18, 19, 21 };

	private final Canvas canvas;
	// Queued for the loop: { 0 key pressed | 1 key released | 2 hidden or
	// paused | 3 shown or resumed, key code }
	private final Vector events = new Vector();
	private int screen = INTRO;
	private int[] shownEntries;
	private Thread loop;
	private boolean paused;
	private Command selectCommand, backCommand;

	protected GameMIDlet() {
		instance = this;
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				paintScreen(g);
			}

			protected void keyPressed(int keyCode) {
				post(0, keyCode);
			}

			protected void keyReleased(int keyCode) {
				post(1, keyCode);
			}

			protected void hideNotify() {
				post(2, 0);
			}

			protected void showNotify() {
				post(3, 0);
			}
		};
		// Full-screen mode is set before the size is read, so the sizes cover the whole display.
		canvas.setFullScreenMode(true);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
	}

	/**
	 * The concrete MIDlet must also implement GameCallbacks, or this cast throws
	 * ClassCastException.
	 */
	private GameCallbacks game() {
		return (GameCallbacks) this;
	}

	protected abstract void loadProgress();

	protected abstract void saveProgress();

	protected abstract void loadSplash();

	protected abstract boolean updateIntro(int elapsed, int now);

	protected abstract void drawIntro(Graphics g);

	protected abstract void releaseImages();

	protected abstract void pauseGame();

	protected abstract void resumeGame();

	protected abstract void soundChanged();

	/**
	 * The first call starts the loop thread; later calls only queue a resume event.
	 */
	protected void startApp() {
		if (loop == null) {
			Display.getDisplay(this).setCurrent(canvas);
			loop = new Thread(this);
			loop.start();
		} else
			post(3, 0);
	}

	protected void pauseApp() {
		post(2, 0);
	}

	protected void destroyApp(boolean unconditional) {
		// Clearing loop ends the while in run after the current frame.
		loop = null;
		saveProgress();
		SoundPlayer.stop();
	}

	// Repaints and serves the repaint at once
	protected void repaintNow() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	private void post(int kind, int keyCode) {
		events.addElement(new int[] { kind, keyCode });
	}

	public void run() {
		long start = System.currentTimeMillis();
		loadProgress();
		soundChanged();
		loadSplash();
		int last = 0;
		while (loop == Thread.currentThread()) {
			// Milliseconds since the thread started; elapsed is the gap since the previous frame.
			int now = (int) (System.currentTimeMillis() - start);
			frame(now - last, now);
			last = now;
			try {
				// Aims at a 30 ms frame: if the frame took 12 ms it sleeps 18, if it took 40 it
				// still sleeps 5.
				Thread.sleep(Math.max(5, 30 - (System.currentTimeMillis() - start - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	// One frame: the queued key and pause events, then the step of whoever
	// has the screen, then the repaint
	void frame(int elapsed, int now) {
		// Every queued event is handled before the step, so a key pressed since the last frame
		// affects this one.
		while (!events.isEmpty()) {
			int[] e = (int[]) events.elementAt(0);
			events.removeElementAt(0);
			handle(e[0], e[1]);
		}
		// While paused nothing steps or repaints, but events are still drained so a resume can
		// arrive.
		if (!paused && loop != null) {
			step(elapsed, now);
			repaintNow();
		}
	}

	private void step(int elapsed, int now) {
		if (screen == INTRO) {
			// updateIntro returning false ends the intro; its images are released before the menu
			// is built.
			if (!updateIntro(elapsed, now)) {
				releaseImages();
				showMenu(MAIN_MENU);
			}
		} else if (screen == MENU) {
			MenuHandler.update(elapsed, now);
		} else {
			game().update(elapsed, now);
			game().performPending();
		}
	}

	private void paintScreen(Graphics g) {
		if (screen == INTRO)
			drawIntro(g);
		else if (screen == MENU)
			TextDialog.paint(g);
		else
			game().paint(g, true);
		// The soft-key labels are drawn last, over the menu or game.
		if (screen != INTRO)
			CommandBar.paint(g, screenWidth, screenHeight);
	}

	private void handle(int kind, int keyCode) {
		// Kinds 2 and 3 only change state when they differ from the current pause state, so
		// repeated hide or show events call pauseGame or resumeGame once.
		if (kind == 2 && !paused) {
			paused = true;
			pauseGame();
		} else if (kind == 3 && paused) {
			paused = false;
			if (screen == GAME)
				resumeGame();
		}
		if (kind > 1 || paused)
			return;
		// Key code -6 presses the OK-type command and -7 the BACK-type one, only on press; these
		// keys never reach the game or menu as ordinary keys.
		if (screen != INTRO && (keyCode == -6 || keyCode == -7)) {
			if (kind == 0)
				softKey(CommandBar.find(keyCode == -6 ? Command.OK : Command.BACK));
			return;
		}
		int action = 0;
		// getGameAction throws for codes that are not keys, leaving action 0.
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		int[][] keyMap = game().getKeyMap();
		// The first pair whose first action matches replaces it with the second.
		for (int i = 0; i < keyMap.length; i++)
			if (action == keyMap[i][0]) {
				action = keyMap[i][1];
				break;
			}
		// FIRE is handed on as Integer.MIN_VALUE, so callers compare against that value rather
		// than Canvas.FIRE.
		if (action == Canvas.FIRE)
			action = Integer.MIN_VALUE;
		if (screen == MENU) {
			if (kind == 0 && (keyCode == Canvas.KEY_NUM5 || action == Integer.MIN_VALUE))
				softKey(selectCommand);
			else if (kind == 0)
				MenuHandler.keyPressed(keyCode, action);
		} else if (kind == 0)
			game().keyPressed(keyCode, action);
		else
			game().keyReleased(keyCode, action);
	}

	private void softKey(Command command) {
		if (command == null)
			return;
		if (screen == GAME)
			game().commandPressed(command);
		else if (command == backCommand)
			showMenu(MAIN_MENU);
		else if (SaveStore.currentMenu() == MAIN_MENU)
			chooseMain(shownEntries[SaveStore.selectedIndex]);
		else if (SaveStore.currentMenu() == PLAYERS) {
			// Value 13 gets the highlighted entry plus one, counting from 1.
			SaveStore.setValue(13, SaveStore.selectedIndex + 1);
			SaveStore.setValue(12, 12);
			handOver(19, 5);
		}
	}

	private void chooseMain(int entry) {
		switch (entry) {
		case 6:
			handOver(19, 3);
			break;
		case 0:
			SaveStore.setValue(12, 0);
			handOver(13, 1);
			break;
		case 1:
			handOver(16, 2);
			break;
		case 2:
			showMenu(PLAYERS);
			break;
		case 3:
			showMenu(HIGH_SCORES);
			break;
		case 4:
			// Toggles value 3 between 0 and 1.
			SaveStore.setValue(3, SaveStore.getValue(3) == 0 ? 1 : 0);
			soundChanged();
			// showMenu resets the highlight through MenuHandler.setup, so it is restored to stay
			// on the sound entry.
			int selected = SaveStore.selectedIndex;
			showMenu(MAIN_MENU);
			SaveStore.selectedIndex = selected;
			break;
		default:
			// Any other entry (5) saves progress, stops the loop and sound, and exits.
			saveProgress();
			loop = null;
			SoundPlayer.stop();
			notifyDestroyed();
			break;
		}
	}

	// Hands the screen to the game; value 10 tells the game how it was entered
	void handOver(int menu, int how) {
		// Clears the framework's commands before the game adds its own in init.
		CommandBar.clear();
		SaveStore.setValue(10, how);
		SaveStore.setMenu(menu);
		screen = GAME;
		game().init();
	}

	// Leaves the game and shows one of the framework's screens
	void showMenu(int id) {
		if (selectCommand == null) {
			// Created on the first menu, after the intro, and reused so softKey can compare by
			// identity.
			selectCommand = new Command(ResourceLoader.getString(7), Command.OK, 1);
			backCommand = new Command(ResourceLoader.getString(9), Command.BACK, 1);
		}
		screen = MENU;
		SaveStore.setMenu(id);
		// The game's commands belong to its own screens
		CommandBar.clear();
		if (id == HIGH_SCORES) {
			TextDialog.createText(null, ResourceLoader.getString(25), 1, 0, 0, -1, -1, null);
			TextDialog.setText(ScoreBoard.text(0, game()));
			MenuHandler.setup(1, 0, null);
		} else if (id == PLAYERS) {
			TextDialog.createMenu(4, null, ResourceLoader.getString(23), 0, 0, 0, -1, -1, null);
			for (int i = 0; i < 4; i++)
				TextDialog.setItem(i, null, ResourceLoader.format(24, new String[] { String.valueOf(i + 1) }), 0);
			MenuHandler.setup(0, 4, null);
			CommandBar.add(selectCommand, null);
		} else {
			// Two passes: first count the entries SaveStore shows, then fill the menu and
			// shownEntries so a selected index maps back to an entry id.
			int count = 0;
			for (int i = 0; i < mainEntries.length; i++)
				if (SaveStore.isShown(mainEntries[i]))
					count++;
			shownEntries = new int[count];
			TextDialog.createMenu(count, null, ResourceLoader.getString(22), 0, 0, 0, -1, -1, null);
			count = 0;
			for (int i = 0; i < mainEntries.length; i++) {
				if (!SaveStore.isShown(mainEntries[i]))
					continue;
				int label = mainLabels[i];
				if (mainEntries[i] == 4 && SaveStore.getValue(3) != 0)
					label++;
				shownEntries[count] = mainEntries[i];
				TextDialog.setItem(count++, null, ResourceLoader.getString(label), 0);
			}
			MenuHandler.setup(0, count, null);
			CommandBar.add(selectCommand, null);
			// The main menu offers only select; the other screens fall through to get the back
			// command.
			return;
		}
		CommandBar.add(backCommand, null);
	}

	// MenuHandler.perform: 1 starts a race, 2 goes back to the main menu
	void perform(int action) {
		// Any other action does nothing.
		if (action == 1)
			handOver(19, 4);
		else if (action == 2)
			showMenu(MAIN_MENU);
	}
}
