/*
 * Runs a launch-and-fly stunt game on the MIDP canvas as a state machine. Key, command and menu
 * handlers mostly set nextState, input counters and flags, and update copies nextState into
 * gameState before advancing the current state, while paint draws whatever gameState shows.
 * buildTrack unpacks a resource stream into an obstacle array sorted by left edge and a road item
 * array. updateGame then moves the player, the camera and a visible window over each array, and
 * hands overlaps to collide, which scores tricks or ends the flight through crash. finishRace
 * grades the score against the level target, keeps the best star count per level and unlocks the
 * next level, and saveProgress and loadProgress keep that progress in the "Car" and "Gen" records.
 * Menus, result texts and dialogs go through TextDialog, MenuHandler and CommandBar, and the
 * select and back handlers switch on the menu id, level index and settings held by SaveStore.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements GameCallbacks, CommandListener   {

	/**
	 * Which summary screen was shown last: 1 after showSummary(1), 2 after showSummary(2), and 0
	 * once a race starts or the after-race menu opens; repeatSummary uses it to replay the
	 * matching select.
	 */
	private int lastResult = 0;
	/**
	 * Elapsed game time of the latest updateGame call; collide widens the hit box with it,
	 * addCombo sizes multiplierTimer from it, and drawPlayer speeds up the sinking and drifting
	 * animations when frames run long.
	 */
	private int frameDelta;
	// Progress through secretCode
	private int secretCodeIndex = 0;
	
	/**
	 * Milliseconds left to type the next code digit; each correct digit resets it to 3000, and
	 * updateGame counts it down while aiming and resets secretCodeIndex once it drops below zero.
	 */
	private int secretCodeTimer;
	// Key sequence that unlocks the secret mode
	private int [] secretCode = { 8, 3, 9, 2, 7, 2, 7, 2, 7, 4 };
		
	/**
	 * Once set it stays set: saveProgress stops writing, finishRace skips the score submission,
	 * and keyPressed honours the extra keys that force the goal or refill fuel.
	 */
	boolean secretUnlocked = false;
	
	/**
	 * World x and y of each goal marker, filled in build order by addGoalMarker; an x of 0 after
	 * the last entry tells drawHud that the list has ended.
	 */
	private int[] markerX = new int[8];
	private int[] markerY = new int[8];
	/**
	 * While buildTrack runs this is the number of markers added; startRace and init reset it to 0,
	 * and from then on drawHud uses it as the index of the next marker ahead, or -1 once every
	 * marker is passed.
	 */
	private int markerCount = 0;
	
	/**
	 * Lets drawHud show the first-marker hint only once per track build.
	 */
	boolean hintShown = false;

	// Logo and main menu screen shared variables
	private int phase = -1;
	/**
	 * Absolute time, in the units of updateIntro's second argument, at which the current intro
	 * phase ends.
	 */
	private int phaseDeadline;
	/**
	 * Set by any key press while the intro runs (phase not -1); the phase checks treat it like an
	 * expired deadline and then clear it.
	 */
	private boolean skipRequested = false;
	/**
	 * Page of messageLines currently drawn in intro phase 1.
	 */
	private int pageIndex;
	private Image splashImage;
	private Image bannerImage;
	/**
	 * Inside updateGame this first holds the previous cameraX, then is replaced by the camera
	 * shift of this step, times 6/7 and shifted left 9 bits, and passed as the second argument of
	 * every visible sprite's update.
	 */
	private int prevScrollX;

	/**
	 * Screen change requested by the handlers (1, 2 or 3), carried out by performPending, which
	 * resets it to 0.
	 */
	private int requestedScreen = 0;
	/**
	 * Shown during play and on result screens; commandPressed treats it as a request for screen 2
	 * and drops the track arrays.
	 */
	private Command menuCommand = null;
	private Image menuIcon = null;
	// Commands
	private Command backCommand, selectCommand, okCommand, helpCommand,
			exitCommand;
	
	/**
	 * assetsLoaded turns true at the end of loadGameImages; playReady is set by buildTrack and
	 * cleared before a level is started from the menus. paint draws the play states only when both
	 * hold.
	 */
	private boolean assetsLoaded, playReady;
	/**
	 * update copies nextState into gameState at the start of each call, so a change made by a
	 * handler takes effect on the next update; keyPressed and commandPressed ignore input while
	 * the two differ.
	 */
	private int gameState;
	private int nextState;
	/**
	 * Input counters filled by keyPressed and drained one use at a time by update: pendingSteps
	 * counts select presses, leftPresses and rightPresses count the up and down presses (keys 2
	 * and 8).
	 */
	private int pendingSteps, leftPresses, rightPresses;
	/**
	 * True while select is held during flight or the trick pause; update turns it into player
	 * state 1 (thrusting) while fuel is left, and keyReleased, applySteering, crash and launch
	 * clear it.
	 */
	private boolean accelerating;
	private Image skyImage, groundImage, indicatorImage;
	/**
	 * Camera offset in world pixels, which updateGame clamps at 0; world y grows upward, so a
	 * world point is drawn at x - cameraX, screenHeight - y + cameraY.
	 */
	private int cameraX, cameraY;
	/**
	 * Red, green and blue of the sky fill, read from the second colour word of the track data.
	 */
	private int[] skyColor;
	private GameSprite player;
	private Image tiltImagesLeft[] = new Image[7];
	private Image tiltImagesRight[] = new Image[7];
	private Image rollSheet;
	private Image crashImage, explodeImage, smokeImage;
	/**
	 * Milliseconds of boost; while it is positive applySteering adds a turn that flips direction
	 * every 256 ms, giving the wavy flight after a twister or derrick stomp.
	 */
	private int boostTimer;
	/**
	 * While positive the player has no gravity and the released sign projectile is kept at the
	 * player's position with half the player's velocity.
	 */
	private int ghostTimer = 0;
	/**
	 * The sign knocked loose by a type 13 hit; it is updated and drawn only while active.
	 */
	private GameSprite projectile;
	/**
	 * Animation timers in ms for the flip and stomp overlays drawn by drawPlayer; stompTimer also
	 * blocks a second derrick stomp until it falls below 1.
	 */
	private int flipTimer = 0, stompTimer = 0;
	/**
	 * Set to 1600 by a bolt hit; while positive, updateGame refills fuel by a third of the elapsed
	 * time and drawBackground flashes the sky white.
	 */
	private int flashTimer = 0;

	/**
	 * For each tilt frame 0 to 6, the offset from the player's centre at which drawPlayer places
	 * the flip and stomp overlays.
	 */
	private static final int[] wheelOffsetX = { 1, 4, 4, 5, 5, 5, 1 };
	private static final int[] wheelOffsetY = { -6, -3, -1, 0, 1, 3, 5 };
	/**
	 * Airborne objects sorted by left edge, which lets updateGame keep a visible window with two
	 * indices that only move forward.
	 */
	private GameSprite[] obstacles = null;
	private Image cloudImage, rodImage, barrelImage, barrelFlashImage;
	private Image signImage, signBrokenImage;
	private Image twisterImage;
	private Image birdImage, wheelImage, coneImage, craneImage, gearImage,
			gearSpinImage, windmillImage, hubImage, starImage, rockImage;
	/**
	 * Half-open range [firstVisible, lastVisible) of obstacles that may be on screen; startRace
	 * resets both to 0 and updateGame only advances them.
	 */
	private int firstVisible, lastVisible;
	/**
	 * Ground objects in the order the track data lists them, scanned with the same forward-only
	 * window as obstacles.
	 */
	private GameSprite[] roadItems = null;
	private Image rockTopImage, bridgeImage;
	private int firstRoadItem, lastRoadItem;
	/**
	 * Milliseconds until finishRace once the flight has ended in state 5; crash sets 4000, and
	 * several draw paths shorten or reset it.
	 */
	private int endTimer;
	/**
	 * While positive, paint shifts the whole scene by a random -2, 0 or 2 pixels on each axis.
	 */
	private int shakeTimer;
	// Sine table in 16.16 fixed point, one quarter wave
	private static int[] sineTable = new int[1024];

	/**
	 * Thrust time left in ms, 0 to 4000; burned while the player state is 1 and shown as the HUD
	 * bar.
	 */
	private int fuel;
	/**
	 * distanceScore is the player's world x during flight, stuntScore and bonusScore add trick and
	 * crash points, and totalScore is their sum; distanceCounter counts ms since launch and
	 * shrinks the camera lead.
	 */
	private int distanceScore, stuntScore, bonusScore, totalScore, distanceCounter;
	/**
	 * Milliseconds left to chain the next hit; when it runs out, updateGame resets multiplier to
	 * 0.
	 */
	private int comboTimer;
	/**
	 * Set by addCombo to twice the last frame time, so drawHud shows the multiplier text only
	 * briefly during the trick pause.
	 */
	private int multiplierTimer;
	/**
	 * Points factor for hits, 0 to 8; addCombo raises it and expiry of comboTimer resets it.
	 */
	private int multiplier;
	/**
	 * Launcher aim, kept between 1024 and 64512; dividing by 64 gives a sin/cos angle of 16 to
	 * 1008, about 1 to 89 degrees. sineStep is ±20 per unit of elapsed time and flips sign at
	 * either bound.
	 */
	private int sineAngle, sineStep;
	private Image dustImage, sparkImage, smokePuffImage, debrisImage;
	/**
	 * How many sparkle icons drawPlayer scatters around the player while any particle is alive.
	 */
	private int particleCount;
	/**
	 * Ten-slot particle pool; a slot is free when its life is 0 or less. particleY holds world
	 * pixels shifted left 10 bits, so the slow fall keeps sub-pixel precision.
	 */
	private int[] particleX = new int[10];
	private int[] particleY = new int[10];
	private int[] particleLife = new int[10];
	/**
	 * burstCount particles are still to be emitted, one every 100 ms, counted down by burstTimer.
	 */
	private int burstCount, burstTimer;
	/**
	 * Lightning effect started by touching a rod; it lasts until boltTimer reaches 1000 ms, and
	 * boltUsed makes the player collect its points only once.
	 */
	private boolean boltActive = false;
	private int boltX, boltY, boltTimer;
	private boolean boltUsed;

	/**
	 * Six trophy icons side by side; each icon is a sixth of the width and is shown by clipping.
	 */
	private Image trophySheet;
	private static final int[] trophyTextIds = { 72, 73, 74, 75, 76, 77 };
	/**
	 * Rank text split into pages, shown first on the trophy screen (viewPage 0).
	 */
	private String[][] resultPages;
	private String[][] trophyDescriptions = new String[6][];
	private String[] lockedDescription;
	private boolean[] trophyUnlocked = new boolean[6];
	private boolean[] trophyCompleted = new boolean[6];
	private String lockedLabel;
	/**
	 * viewPage 0 shows resultPages and 1 shows trophy pages; viewIndex is the page within the
	 * current one.
	 */
	private int viewPage;
	private int viewIndex;
	private boolean canScrollDown;
	private boolean canScrollUp;
	/**
	 * For each trophy page, the index of its last trophy and its total pixel height, filled by the
	 * pagination in update state 6.
	 */
	private int[] pageLastItem = new int[6];
	private int[] pageHeight = new int[6];
	private int pageCount;
	/**
	 * Fixed at construction from screenHeight, leaving 22 pixels for margins and the scroll
	 * arrows.
	 */
	private final int listHeight = screenHeight - 22;
	private Image arrowImage;
	/**
	 * Set by paint after it draws a trick-pause frame, so update moves to the next trick phase
	 * only after the current one has been seen.
	 */
	private boolean trickShown;
	private int trickIndex;
	private int trickTimer;
	/**
	 * Trick pause phases: 0 shows the frozen scene, 1 a white flash, 2 and 3 the trophy box; in
	 * phase 2 trickTimer is held still.
	 */
	private int trickPhase;
	/**
	 * Points shown in the trophy box.
	 */
	private int trickPoints;
	/**
	 * Sprite strip with the digits in a grid five cells wide of 7 by 9 pixels; the sparkle and
	 * multiplier icons sit from x 35 onward.
	 */
	private Image iconImage;
	private Font smallFont;
	private Font boldFont;
	private String[] titleLines;
	private String[][] messageLines;
	/**
	 * When true the race runs without dialogs, HUD, scoring collisions or the launch sound.
	 */
	private boolean demoMode;
	/**
	 * Progress bar state for paint in states 0, 6 and 14: loadStep of loadTotal steps are done,
	 * and a total of 0 hides the bar.
	 */
	private int loadStep;
	private int loadTotal;
	/**
	 * One flag per item of the menu last built; onSelect ignores a select on a flagged item.
	 */
	private boolean[] disabledItems;
	/**
	 * Whether this race met its level goal; collide sets it per level. Outside level 12 it caps
	 * the grade at 1 when false, and it is required to unlock the next level.
	 */
	private boolean goalReached;
	private boolean cupEarned = false, goldenStarEarned = false;
	/**
	 * Indexed by rank(), which runs 0 to 5.
	 */
	private static final int[] rankIds = { 81, 82, 83, 84, 85, 86 };
	private static final int[] rankNameIds = { 141, 142, 143, 144, 145, 146 };
	private static final int[] tipIds = { 89, 90, 91, 92, 93, 94, 95, 96, 97,
			98, 99, 100 };
	/**
	 * Name string per level; index 12 is the extra level used when SaveStore value 12 equals 12.
	 */
	private static final int[] levelNameIds = { 51, 52, 53, 54, 55, 56, 57, 58,
			59, 60, 61, 62, 32 };
	/**
	 * Score per level at which the grade reaches 3, since finishRace grades as totalScore * 3 /
	 * target.
	 */
	private static final int[] targetScores = { 3000, 4000, 5000, 6000, 7000,
			8000, 9000, 10000, 11000, 12000, 13000, 14000, 20000 };
	/**
	 * Most stars the score can earn on levels 0 to 11; these add up to 64, and with 3 more per
	 * goal reached the 12 levels give 100, the count checkStarAward looks for.
	 */
	private static final int[] starTargets = { 2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1 };

	/**
	 * Best star count per level: score stars plus 3 for the goal.
	 */
	private int[] bestStars = new int[12];

	/**
	 * Index of the highest playable level; the level menu disables later levels, and finishRace
	 * raises it by one, up to 12, when the goal is met on that level.
	 */
	private int unlockedCount;
	private int currentLevel;
	
	/**
	 * -1 when nothing is playing; other values record which track was last started, so resume,
	 * soundChanged and showSummary know whether to restart menu music.
	 */
	private int musicState = -1;
	/**
	 * Attempt number in level 12, indexing attemptScores; the number of attempts comes from
	 * SaveStore value 13.
	 */
	private int attemptIndex;
	private int[] attemptScores = new int[4];
	private int bestAttemptScore;
	private int bestAttemptIndex;
	private int lastBonus;
	private int bonusTimer;
	/**
	 * Times of the last three select presses in flight, oldest first; three within 1000 ms trigger
	 * a hint on a new save.
	 */
	private long[] lastTaps = new long[3];
	/**
	 * When the hint dialog opened; state 11 drops all input for the next 1000 ms.
	 */
	private long pauseStart;
	/**
	 * Five sprites reused for crash debris.
	 */
	private GameSprite[] sparks = new GameSprite[5];

	private boolean raceSoundsLoaded = false;
	/**
	 * tickAccum paces applySteering at one run per 100 units; frameAccum and remainderMs carry the
	 * scaled time between update calls.
	 */
	private int tickAccum, frameAccum = 0, remainderMs;
	/**
	 * Set by finishRace when the rank rises or level 1 is first cleared; showAfterRaceMenu then
	 * shows the trophy screen first.
	 */
	private boolean newRecord;
	/**
	 * State of nextRandom; buildTrack seeds it from the track data, startRace from the clock, and
	 * some draw code reseeds it for repeatable jitter.
	 */
	private int randomSeed = 0;
	/**
	 * A select made in menu state 8, run at the start of the next update instead of inside the key
	 * handler.
	 */
	private boolean pendingSelect = false;
	private Command lastCommand;

	/**
	 * Builds the player sprite, the quarter-wave sine table, the fonts and the spark pool, and
	 * starts with both states at -1.
	 */
	public JohnnyCrashTexas() {
		// Creates new player instance
		player = new GameSprite(1);
		player.width = 7;
		player.height = 6;

		// Steps a fixed-point oscillator: speed starts at 1.0 (65536) as the cosine and angle at 0
		// as the sine, and each step turns by 100/65536 radian; updating speed before angle keeps
		// the amplitude near 1.0. 1024 steps cover 1024 * 100 / 65536 = 1.5625 radians, close to a
		// quarter turn.
		int angle = 0, speed = 65536;
		for (int i = 0; i < 1024; ++i) {
			sineTable[i] = angle;
			speed -= ((angle * 100) >> 16);
			angle += ((speed * 100) >> 16);
		}

		gameState = -1;
		nextState = -1;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		
		SaveStore.setMode(6, 1);

		// Sparks are allocated once here and only reset by crash.
		for (int i = 0; i < 5; ++i)
			sparks[i] = new GameSprite(31);

		secretCodeIndex = 0;
		secretCodeTimer = 0;
		secretUnlocked = false;
	}

	/**
	 * Stops all sound and marks nothing as playing, so the next screen that checks musicState
	 * starts its track again.
	 */
	protected final void pauseGame() {
		TextDialog.move(0);
		musicState = -1;
		SoundPlayer.stop();
	}

	/**
	 * On return from a pause, any state except the menu (8) and the trophy view (7) is left
	 * through the menu command, which drops the track and requests screen 2; commandPressed
	 * ignores that command while loading or during a transition.
	 */
	protected final void resumeGame() {
		musicState = -1;
		SoundPlayer.stop();
		if (gameState != 8 && gameState != 7)
			commandPressed(menuCommand);
	}

	/**
	 * Opens the "Car" record for output and closes it with nothing written, then reloads so the
	 * in-memory progress follows the stored record.
	 */
	private void resetProgress() {
		SaveStore.openOutput("Car");
		SaveStore.close();
		loadProgress();
		SaveStore.setMode(6, 1);
	}

	/**
	 * Reads the "Car" record in the order saveProgress writes it: a byte of trophy-unlocked bits,
	 * 12 star bytes, unlockedCount, and the cup and golden star flags. Any failure resets that
	 * progress and sets SaveStore value 7 to 1, which makes saveProgress skip writing until
	 * something sets it back to 0. The "Gen" record holds the trophy-completed bits and falls back
	 * to all false on its own.
	 */
	protected final void loadProgress() {
		DataInputStream in;
		try {
			in = SaveStore.openInput("Car");
			int unlockBits = in.read();
			for (int i = 0; i < 12; ++i)
				bestStars[i] = in.read();
			unlockedCount = in.read();
			cupEarned = in.read() == 1;
			goldenStarEarned = in.read() == 1; 
            SaveStore.close();
			for (int bit = 0; bit < 6; ++bit)
				trophyUnlocked[bit] = (unlockBits & (1 << bit)) > 0;
			SaveStore.setValue(7, 0);
		} catch (Exception e) {
			SaveStore.setValue(7, 1);
			int i = 0;
			for (i = 0; i < 12; ++i)
				bestStars[i] = 0;
			unlockedCount = 0;
			for (i = 0; i < 6; ++i)
				trophyUnlocked[i] = false;
			cupEarned = false;
			goldenStarEarned = false;
		}
		try {
            in = SaveStore.openInput("Gen");
            int completionBits = in.read();
            SaveStore.close();
			for (int bit = 0; bit < 6; ++bit)
				trophyCompleted[bit] = (completionBits & (1 << bit)) > 0;
		} catch (Exception e) {
			for (int i = 0; i < 6; ++i)
				trophyCompleted[i] = false;
		}
	}

	/**
	 * Writes the same layout loadProgress reads; writing is skipped once the secret is used or
	 * after a failed load (value 7 not 0), and write errors are ignored.
	 */
	protected final void saveProgress() {
		if (secretUnlocked)
			return;
		try {
            if (SaveStore.getValue(7) != 0)
                return;
			DataOutputStream out;
			int flags = 0;
			int c = 0;
			for (c = 0; c < 6; ++c)
				flags |= (trophyUnlocked[c] ? 1 : 0) << c;
			out = SaveStore.openOutput("Car");
			out.write(flags);
			for (c = 0; c < 12; ++c)
				out.write(bestStars[c]);
			out.write(unlockedCount);
			out.write(cupEarned ? 1 : 0);
			out.write(goldenStarEarned ? 1 : 0);
			SaveStore.close();
            out = SaveStore.openOutput("Gen");
            flags = 0;
            for (c = 0; c < 6; ++c)
                flags |= (trophyCompleted[c] ? 1 : 0) << c;
            out.write(flags);
            SaveStore.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the intro images and the two intro sound tracks, then releases the loader.
	 */
	protected final void loadSplash() {
		splashImage = ResourceLoader.loadImage(4);
		bannerImage = ResourceLoader.loadImage(-1);
		SoundPlayer.preload(-2147483598);
		SoundPlayer.preload(-2147483595);
		ResourceLoader.release();
	}

	protected final void releaseImages() {
		splashImage = null;
		bannerImage = null;
	}

	/**
	 * Advances the intro and returns false once it is over. Phase -1 starts a 2000 ms splash
	 * (phase 0). Its end wraps the title and pages the message into the space below it (phase 1),
	 * showing the first page for 4000 ms and each further page for 5000 ms. After the last page,
	 * phase 2 shows the banner for 5000 ms, or ends at once if the banner image is missing; a key
	 * press ends the current phase early.
	 */
	protected final boolean updateIntro(int elapsed, int second) {
		if (phase == -1) {
			phaseDeadline = second + 2000;
			phase = 0;
		}
		if (phase == 0) {
			if (phaseDeadline < second || skipRequested) {
				phaseDeadline = second + 4000;
				titleLines = TextDialog.wrap(ResourceLoader
						.getString(64), screenWidth - 10, boldFont);
				// Height left for the message text: the screen height minus 15 pixels and the
				// wrapped title.
				int y = screenHeight - 15
						- (boldFont.getHeight() * titleLines.length);
				messageLines = TextDialog.paginate(ResourceLoader
						.getString(65), y, screenWidth - 10, smallFont);
				phase = 1;
				pageIndex = 0;
				skipRequested = false;
			}
		}
		if (phase == 1) {
			if (phaseDeadline < second || skipRequested) {
				phaseDeadline = second + 5000;
				++pageIndex;
				if (pageIndex >= messageLines.length) {
					phase = 2;
					// Intro music starts only when SaveStore value 3 is 0, the same check every
					// sound call in this class makes.
					if (SaveStore.getValue(3) == 0) {
						SoundPlayer.playMusic(-2147483598, -1);
						musicState = 0;
					}
				}
				skipRequested = false;
			}
		}
		if (phase == 2) {
			if (bannerImage == null) {
				phase = -1;
				skipRequested = false;
				return false;
			}
			if (phaseDeadline < second || skipRequested) {
				phase = -1;
				skipRequested = false;
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws the current intro phase; phase 1 stacks the bold title lines from y 5 and the current
	 * message page 5 pixels below them.
	 */
	protected final void drawIntro(Graphics g) {
		if (phase == 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (splashImage != null)
				g.drawImage(splashImage, screenWidth >> 1,
						screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (phase == 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x303030);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xff0000);
			g.setFont(boldFont);
			int y = 5;
			for (int i = 0; i < titleLines.length; ++i) {
				g.drawString(titleLines[i], screenWidth / 2, y,
						Graphics.HCENTER | Graphics.TOP);
				y += boldFont.getHeight();
			}
			y += 5;
			g.setColor(0xffffff);
			g.setFont(smallFont);
			for (int i = 0; i < messageLines[pageIndex].length; ++i) {
				g.drawString(messageLines[pageIndex][i], screenWidth / 2, y,
						Graphics.HCENTER | Graphics.TOP);
				y += smallFont.getHeight();
			}
		}
		if (phase == 2) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x3e0400);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (bannerImage != null)
				g.drawImage(bannerImage, screenWidth / 2, screenHeight,
						Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	// //////////////////
	// UTILITY METHODS
	// //////////////////

	private void tickLoad() {
		// Counts one loading step and repaints at once, but only in the loading states 0 and 6, so
		// the same loading code runs silently when called from elsewhere.
		if (gameState == 0 || gameState == 6) {
			loadStep++;
			repaintNow();
		}
	}

	private Image loadImage(int id) {
		return ResourceLoader.loadImage(id);
	}

	/**
	 * Loads the trophy strip only if it isn't already in memory.
	 */
	private void loadSheet() {
		if (trophySheet == null)
			trophySheet = loadImage(27);
	}

	/**
	 * Drops the trophy screen texts, so they are rebuilt the next time state 6 runs.
	 */
	private void clearPages() {
		int i = 0;
		for (i = 0; i < 6; ++i)
			trophyDescriptions[i] = null;
		lockedDescription = null;
		lockedLabel = null;
		resultPages = null;
	}

	// Preloads the race sounds once
	private void preloadRaceSounds() {
		// raceSoundsLoaded keeps this to one run.
		if (raceSoundsLoaded)
			return;
		SoundPlayer.preload(-2147483597);
		SoundPlayer.preload(-2147483596);
		SoundPlayer.preload(-1);
		SoundPlayer.preload(-1);
		SoundPlayer.preload(-1);
		SoundPlayer.preload(-1);
		SoundPlayer.preload(-2147483594);
		SoundPlayer.preload(-2147483593);
		SoundPlayer.preload(-2147483592);
		ResourceLoader.release();

		raceSoundsLoaded = true;
	}

	/**
	 * Sets loadTotal from a bit mask: bit 1 adds the 6 steps loadGameImages counts when images
	 * aren't loaded, and bit 2 the 3 steps buildTrack counts; for example, 7 before the first race
	 * gives 9 steps.
	 */
	private void beginLoading(int i) {
		loadTotal = 0;
		if ((i & 0x01) > 0 && !assetsLoaded)
			loadTotal += 6;
		if ((i & 0x04) > 0 && trophySheet == null)
			loadTotal += 0;
		if ((i & 0x02) > 0)
			loadTotal += 3;

		loadStep = 0;
		repaintNow();
	}

	/**
	 * Left and right tilt frames 0 to 6 come from resource ids 10 to 16 and 17 to 23.
	 */
	private void loadTiltImages() {
		for (int i = 0; i < 7; ++i) {
			tiltImagesLeft[i] = loadImage(10 + i);
			tiltImagesRight[i] = loadImage(17 + i);
		}
	}

	/**
	 * Loads every in-game image the first time and counts exactly 6 tickLoad steps either way, so
	 * the bar set up by beginLoading fills completely.
	 */
	private void loadGameImages() {
		obstacles = null;
		roadItems = null;
		if (skyImage == null) {
			explodeImage = loadImage(25);
			smokeImage = loadImage(26);
			indicatorImage = loadImage(9);
			cloudImage = loadImage(5);
			rodImage = loadImage(6);
			skyImage = loadImage(7);
			groundImage = loadImage(8);
			tickLoad();
			crashImage = loadImage(24);
			starImage = loadImage(36);
			rockImage = loadImage(37);
			hubImage = loadImage(33);
			rockTopImage = loadImage(38);
			bridgeImage = loadImage(39);
			wheelImage = loadImage(35);
			coneImage = loadImage(34);
			twisterImage = loadImage(40);
			dustImage = loadImage(46);
			sparkImage = loadImage(47);
			smokePuffImage = loadImage(48);
			debrisImage = loadImage(49);
			birdImage = loadImage(41);
			tickLoad();
			gearSpinImage = loadImage(44);
			windmillImage = loadImage(45);
			barrelImage = loadImage(31);
			barrelFlashImage = loadImage(32);
			signImage = loadImage(29);
			signBrokenImage = loadImage(30);
			craneImage = loadImage(42);
			gearImage = loadImage(43);
			tickLoad();
		} else {
			tickLoad();
			tickLoad();
			tickLoad();
		}
		if (iconImage == null)
			iconImage = loadImage(28);
		tickLoad();
		loadSheet();
		tickLoad();
		loadTiltImages();
		tickLoad();
		assetsLoaded = true;
		ResourceLoader.release();
	}

	/**
	 * Frees the 14 tilt images when memory runs short; drawPlayer skips drawing while its frame
	 * image is null.
	 */
	private void unloadTiltImages() {
		for (int i = 0; i < 7; ++i) {
			tiltImagesLeft[i] = null;
			tiltImagesRight[i] = null;
		}
	}

	/**
	 * Builds the obstacle and road item arrays for one track: trackId picks the track's block in
	 * the packed stream, and level decides which objects stay hidden and where goal markers go. It
	 * needs the images from loadGameImages, since sizes come from them, and sets playReady when
	 * done.
	 */
	private void buildTrack(int trackId, int level) {
		obstacles = null;
		roadItems = null;
		this.currentLevel = level;
		// A feature is hidden before its own level on levels 0 to 11, and on level 12 until enough
		// levels are unlocked; for example, hideSign holds on levels 0 and 1, and on level 12
		// while unlockedCount is below 3.
		boolean hideNet = unlockedCount < 2 && level == 12
				|| level < 1;
		boolean hideSign = unlockedCount < 3 && level == 12
				|| level < 2;
		boolean hideDerrick = unlockedCount < 4 && level == 12
				|| level < 3;
		boolean hideBuzzard = unlockedCount < 5 && level == 12
				|| level < 4;
		boolean hideTwister = unlockedCount < 7 && level == 12
				|| level < 6;
		boolean hideWindmill = unlockedCount < 10 && level == 12
				|| level < 9;
		for (int i = 0; i < 8; ++i) {
			markerX[i] = 0;
			markerY[i] = 0;
		}
		markerCount = 0;
		hintShown = false;
		try {
			// The stream starts with one ignored byte and a table of 16-bit offsets, one per
			// track; each offset counts from the end of its own table entry, so skipping it lands
			// on the track's data.
			DataInputStream in = ResourceLoader.openStream(-2147483591);
			in.read();
			in.skip(trackId * 2);
			int offset = in.readShort();
			in.skip(offset);
			int skyA = in.readInt();
			int skyB = in.readInt();
			int groundA = in.readInt();
			skyColor = null;
			int a[] = { (skyA >> 16) & 0xff, (skyA >> 8) & 0xff, skyA & 0xff };
			skyColor = new int[] { (skyB >> 16) & 0xff, (skyB >> 8) & 0xff,
					skyB & 0xff };
			int b[] = { (groundA >> 16) & 0xff, (groundA >> 8) & 0xff,
					groundA & 0xff };
			// Seeding from the track makes the clouds, barrels and random timers come out the same
			// every time the track is built.
			randomSeed = in.readShort() & 0xffff;
			// Header bytes: the number of evenly spaced slots, the spacing in world units, the
			// percent chance that a slot holds a barrel rather than a cloud, and the number of
			// placed special objects.
			int straights = in.read();
			int segmentLength = in.read();
			int barrelChance = in.read();
			int specialCount = in.read();
			// Sized for both lists; the slots fill the front in x order, and each special is
			// inserted at its sorted place.
			obstacles = new GameSprite[straights + specialCount];
			int i, x = 0, obstacleSlot, k;
			for (i = 0; i < straights; ++i) {
				x += segmentLength;
				// A barrel at height 100 to 199 drifts left and is active, so it can be hit; a
				// cloud at height 150 to 299 is inactive scenery on layer 3.
				boolean barrelTile = nextRandom(100) < barrelChance;
				int y, type, w, h, vx = 0;
				int layer = 4;
				if (barrelTile) {
					y = nextRandom(100) + 100;
					type = 3;
					w = barrelImage.getWidth();
					h = barrelImage.getHeight();
					vx = -(300 << 10);
				} else {
					y = nextRandom(150) + 150;
					type = 2;
					w = cloudImage.getWidth();
					h = cloudImage.getHeight();
					layer = 3;
				}
				GameSprite obstacle = new GameSprite(type);
				obstacle.setPosition(x + w / 2, y);
				obstacle.width = w;
				obstacle.height = h;
				obstacle.velX = vx;
				obstacle.velY = 0;
				obstacle.active = barrelTile;
				obstacle.layer = layer;
				obstacles[i] = obstacle;
			}
			tickLoad();
			obstacleSlot = 0;
			k = i;
			// Each special record is a type byte, an x short and a y byte, both coordinates scaled
			// by 4 into world units.
			for (int s = 0; s < specialCount; ++s) {
				int type = in.read();
				int px = in.readShort() * 4;
				int py = in.read() * 4;
				int obstacleW = 0, obstacleH = 0;
				int obstacleVx = 0, obstacleVy = 0;
				switch (type) {
				case 11:
					obstacleW = birdImage.getWidth();
					obstacleH = birdImage.getHeight();
					obstacleVx = -512000;
					if (level == 4)
						addGoalMarker(px - obstacleW / 2, py);
					// Setting the type to 0 keeps the sprite in the array, but collide and
					// drawObstacles fall through to their default branches for it.
					if (hideBuzzard)
						type = 0;
					break;
				case 12:
					obstacleW = rodImage.getWidth();
					obstacleH = rodImage.getHeight();
					if (SaveStore.getValue(12) == 0)
						addGoalMarker(px, py - obstacleH / 3);
					break;
				case 13:
					obstacleW = signImage.getWidth() + 50;
					obstacleH = signImage.getHeight();
					obstacleVx = 256000;
					if (level == 2)
						addGoalMarker(px, py);
					if (hideSign)
						type = 0;
					break;
				case 14:
					obstacleW = windmillImage.getWidth();
					obstacleH = windmillImage.getHeight();
					obstacleVy = 153600;
					obstacleVx = 76800;
					if (level == 9)
						addGoalMarker(px, py);
					if (hideWindmill)
						type = 0;
					break;
				case 15:
					obstacleW = twisterImage.getWidth();
					obstacleH = twisterImage.getHeight();
					obstacleVy = 256000;
					obstacleVx = -128000;
					if (level == 6)
						addGoalMarker(px, py);
					if (hideTwister)
						type = 0;
					break;
				case 16:
					obstacleW = 22;
					obstacleH = 51;
					// Derricks and nets stand on the ground, so their stored y is replaced by 5.
					py = 5;
					if (level == 3)
						addGoalMarker(px, 95);
					if (hideDerrick)
						type = 0;
					break;
				case 17:
					obstacleW = 45;
					obstacleH = 20;
					py = 5;
					if (level == 1)
						addGoalMarker(px, 10);
					if (hideNet)
						type = 0;
					break;
				default:
					break;
				}
				GameSprite obstacle = new GameSprite(type);
				obstacle.setPosition(px, py);
				obstacle.width = obstacleW;
				obstacle.height = obstacleH;
				obstacle.velX = obstacleVx;
				obstacle.velY = obstacleVy;
				obstacle.timer = nextRandom(65536);
				obstacle.layer = 4;
				// Keep the obstacles sorted by their left edge
				while (obstacles[obstacleSlot] != null) {
					// The search continues from the last insertion point, so specials must come in
					// ascending left-edge order in the data for the whole array to stay sorted.
					if (obstacles[obstacleSlot].getX()
							- obstacles[obstacleSlot].width / 2 < px - obstacleW / 2)
						obstacleSlot++;
					else
						break;
				}
				// Shift the filled tail one slot right to open obstacleSlot; k counts the filled
				// slots, so slot k is the free one.
				for (int n = k; n > obstacleSlot; --n) {
					obstacles[n] = obstacles[n - 1];
					obstacles[n - 1] = null;
				}
				obstacles[obstacleSlot++] = obstacle;
				k += 1;
			}
			tickLoad();
			// Road item records are a type byte and an x short; their y is fixed at 5.
			int roadItemCount = in.read();
			roadItems = new GameSprite[roadItemCount];
			for (int c = 0; c < roadItemCount; ++c) {
				int w = 0, h = 0;
				int advance = 0;
				int layer = 3;
				int type = in.read();
				int px = in.readShort() * 4;
				switch (type) {
				case 18:
					w = 13;
					h = 37;
					layer = 4;
					break;
				case 23:
					w = 50;
					h = 30;
					if (level > 3 && level < 7)
						type = 0;
					if (level == 7)
						addGoalMarker(px, 10);
					break;
				case 24:
					w = craneImage.getWidth();
					h = craneImage.getHeight();
					// advance becomes the sprite's velX: 2000 to 2999 shifted left 8 for cranes,
					// and 4000 to 6999 shifted left 8 for bridges.
					advance = (2000 + nextRandom(1000)) << 8;
					if (level == 10)
						addGoalMarker(px, 10);
					if (level < 10)
						type = 0;
					break;
				case 25:
					w = wheelImage.getWidth();
					h = wheelImage.getHeight();
					if (level == 8)
						addGoalMarker(px, 10);
					break;
				case 26:
					w = coneImage.getWidth();
					h = coneImage.getHeight();
					layer = 4;
					if (level > 7 && level < 11)
						type = 0;
					if (level == 11)
						addGoalMarker(px, 10);
					break;
				// One type 27 record makes three rock sprites: two extra ones at offsets of 5 and
				// 10 to the left, plus the one written after the switch, so the item count in the
				// data must include two extra slots for each such record.
				case 27: {
					w = rockTopImage.getWidth();
					h = rockTopImage.getHeight();
					GameSprite rider = new GameSprite(type);
					rider.setPosition(px - 5, 13);
					rider.width = w;
					rider.height = h;
					rider.layer = 3;
					roadItems[c++] = rider;
					rider = new GameSprite(type);
					rider.setPosition(px - 10, 5);
					rider.width = w;
					rider.height = h;
					rider.layer = 3;
					roadItems[c++] = rider;
					break;
				}
				case 28:
					w = bridgeImage.getWidth();
					h = bridgeImage.getHeight();
					layer = 4;
					advance = (4000 + nextRandom(3000)) << 8;
					if (level == 5)
						addGoalMarker(px, 10);
					if (level == 4)
						type = 0;
					break;
				default:
					break;
				}
				GameSprite roadItem = new GameSprite(type);
				roadItem.setPosition(px, 5);
				roadItem.width = w;
				roadItem.height = h;
				roadItem.state = 0;
				roadItem.velX = advance;
				roadItem.layer = layer;
				roadItems[c] = roadItem;
			}
			tickLoad();
		} catch (IOException e) {
		}
		// The projectile is created fresh for each track and stays inactive until a sign is hit.
		projectile = new GameSprite(13);
		projectile.active = false;
		projectile.width = signImage.getWidth();
		playReady = true;
	}

	/**
	 * Resets everything for a new attempt at the level in SaveStore value 12, and shows the level
	 * intro dialog unless in demo mode. gameState is set to 0 during loading so tickLoad draws the
	 * bar, then restored; nextState 9 waits for the dialog before aiming starts.
	 */
	private void startRace(boolean demoMode) {
		lastResult = 0;

		SoundPlayer.stop();
		int s = gameState;
		gameState = 0;
		if (!assetsLoaded) {
			beginLoading(7);
			loadGameImages();
		} else
			beginLoading(2);
		// buildTrack is retried until it succeeds; each failure, such as running out of memory,
		// first frees the tilt images and collects garbage.
		boolean retry = true;
		while (retry) {
			try {
				// Levels 0 to 3 use track 1, levels 4 to 7 track 2 and levels 8 to 11 track 3, and
				// level 12 gives 1 + 3 - 4 = track 0.
				buildTrack(1 + SaveStore.getValue(12) / 4
						- SaveStore.getValue(12) / 12 * 4,
						SaveStore.getValue(12));
				retry = false;
			} catch (Throwable e) {
				unloadTiltImages();
				System.gc();
			}
		}
		ResourceLoader.release();
		gameState = s;
		this.demoMode = demoMode;
		player.state = 3;
		if (!this.demoMode && SaveStore.getValue(12) != 12) {
			nextState = 9;
			String lines = ResourceLoader
					.getString(levelNameIds[SaveStore.getValue(12)]).toUpperCase();
			lines = lines + "\\n\\n"
					+ ResourceLoader.getString(tipIds[SaveStore.getValue(12)]);
			TextDialog.open(6, 6, screenWidth - 12, screenHeight - 12, 255, 1, null);
			TextDialog.setText(lines);
		} else if (!this.demoMode) {
			nextState = 9;
			String[] args = { String.valueOf(attemptIndex + 1) };
			String lines = ResourceLoader.getString(50).toUpperCase();
			lines = lines + "\\n\\n" + ResourceLoader.format(109, args);
			TextDialog.open(6, 6, screenWidth - 12, screenHeight - 12, 255, 1, null);
			TextDialog.setText(lines);
		}
		pendingSteps = 0;
		fuel = 4000;
		firstVisible = lastVisible = 0;
		firstRoadItem = lastRoadItem = 0;
		// The clock seed comes after buildTrack, so the track layout stays fixed while the
		// starting aim differs per attempt.
		randomSeed = (int) System.currentTimeMillis();
		// The starting aim is 1024 to 64511, inside the bounds updateGame keeps, and it starts
		// moving up or down at random.
		sineAngle = 1024 + nextRandom(63488);
		sineStep = nextRandom(2) == 0 ? 20 : -20;
		boltActive = false;
		boostTimer = flipTimer = stompTimer = comboTimer = multiplierTimer = multiplier = 0;
		flashTimer = bonusTimer = particleCount = markerCount = 0;
		for (int i = 0; i < 10; ++i)
			particleLife[i] = 0;
		burstCount = burstTimer = 0;
		
		cameraX = cameraY = 0;
		goalReached = false;
		distanceScore = stuntScore = bonusScore = totalScore = 0;
		player.accX = 0;
		player.accY = 0;
		player.velX = 0;
		player.velY = 0;
		SaveStore.setMode(6, 0);
		musicState = 2;
		tickAccum = pendingSteps = leftPresses = rightPresses = 0;
		accelerating = false;
		for (int i = 0; i < 5; ++i)
			sparks[i].active = false;
	}

	/**
	 * Fires the player from the launcher: sineAngle / 64 is the angle in sin/cos units, and both
	 * components are scaled to a launch speed of 2400000. For sineAngle 32768 the angle is 512,
	 * which is 45 degrees, and each component is about 46341 * 2400000 / 65536, roughly 1697000.
	 */
	private void launch() {
		player.state = 2;
		nextState = 3;
		int angle = sineAngle * 4096 / 262144;
		int power = 2400000;
		int vx = (int) ((long) cos(angle) * power / 65536L);
		int vy = (int) ((long) sin(angle) * power / 65536L);
		player.velX = vx;
		player.velY = vy;
		if (!demoMode) {
			distanceCounter = 0;
			int x = player.getX();
			int y = player.getY();
			player.velX = -vx;
			player.velY = -vy;
			player.update(256, 0);
			player.setPosition(x, y);
			player.velX = vx;
			player.velY = vy;
			if (SaveStore.getValue(3) == 0)
				SoundPlayer.playEffect(-2147483594, 1);
		}
		// Restarts the steering clock and clears thrust and tap history, so nothing carries over
		// from aiming; five particles trail the launch.
		tickAccum = 0;
		accelerating = false;
		burstCount = 5;
		burstTimer = 0;
		for (int i = 0; i < lastTaps.length; i++)
			lastTaps[i] = 0L;
	}

	/**
	 * Opens the trick pause (state 4) for trophy trickIndex. The negative start of trickTimer
	 * delays the flash by 300 ms plus 500 ms per multiplier step above 1; for example, multiplier
	 * 3 starts at -1300 and flashes after 1600 ms. Demo mode jumps straight to phase 1. Outside
	 * level 12 the trophy is unlocked and completed at once, to be stored by the next save.
	 */
	private void showTrickBonus(int trickIndex, int trickPoints) {
		nextState = 4;
		if (!demoMode) {
			this.trickIndex = trickIndex;
			trickPhase = 0;
			trickTimer = -300 - (multiplier - 1) * 500;
			trickShown = false;
			bonusTimer = 0;
		} else {
			trickPhase = 1;
			trickTimer = 300;
		}
		this.trickPoints = trickPoints;
		if (SaveStore.getValue(12) != 12) {
			trophyUnlocked[trickIndex] = true;
			trophyCompleted[trickIndex] = true;
		}
	}

	private void startBurst() {
		particleCount = 3;
		burstCount = 5;
		burstTimer = 0;
	}

	/**
	 * Ends the flight: switches to state 5 with the given player state, scores points times the
	 * multiplier as a bonus, optionally stops all motion, and throws particles and sparks. Only a
	 * crash while in state 3 starts the 4000 ms end countdown and screen shake, so a second crash
	 * during state 5 doesn't extend it.
	 */
	private void crash(int points, int state, boolean stop) {
		if (gameState == 3) {
			endTimer = 4000;
			player.timer = 0;
			shakeTimer = 400;
		}
		nextState = 5;
		player.state = state;
		if (points > 0) {
			bonusScore += points * multiplier;
			this.lastBonus = points;
			bonusTimer = 1000;
		}
		if (stop) {
			player.velX = 0;
			player.velY = 0;
			player.accX = 0;
			player.accY = 0;
		}
		for (int i = 0; i < 10; i++)
			particleLife[i] = 0;
		burstCount = 0;
		for (int i = 0; i < 10; i++) {
			particleX[i] = player.getPixelX() + player.width + nextRandom(31) - 15;
			// The shift applies to the whole sum, storing pixel y minus 5 plus 0 to 9 in the
			// 10-bit fixed point that particleY uses.
			particleY[i] = player.getPixelY() - 5 + nextRandom(10) << 10;
			// Lives run from 1000 to 1450 ms; updateGame starts a particle falling only once its
			// life drops under 1000, so these hang in place first for up to 450 ms.
			particleLife[i] = 1000 + 1000 * i / 20;
		}
		particleCount = 3;
		for (int i = 0; i < 5; i++) {
			sparks[i].active = true;
			sparks[i].timer = nextRandom(1000) / 2;
			sparks[i].posX = player.posX;
			sparks[i].posY = player.posY;
			// Sparks keep the player's x speed plus up to 3000 shifted left 8 either way, and fly
			// up with 2000 to 4000 shifted left 8, pulled down by an accY of -600.
			sparks[i].velX = player.velX + (nextRandom(6001) - 3000 << 8);
			sparks[i].velY = nextRandom(2001) + 2000 << 8;
			sparks[i].accY = -600;
		}
		accelerating = false;
	}

	/**
	 * Per-frame entry point. It first applies a pending state change and serves menu state 8
	 * directly. It then scales elapsed time to 4/5, carrying the remainder over, and skips frames
	 * until 20 units have built up. Queued select presses run before the state's own work, except
	 * in the dialog states 9 to 11, which consume them themselves.
	 */
	public final void update(int elapsed, int now) {
		if (gameState != nextState) {
			pendingSteps = 0;
			gameState = nextState;
		}
		if (gameState == 8) {
			if (pendingSelect) {
				onSelect();
				pendingSelect = false;
			}
			MenuHandler.update(elapsed, now);
			return;
		}
		// For example, elapsed 33 with no remainder gives 132 / 5 = 26 units, and 2 carries over
		// to the next call.
		int scaled = elapsed * 4 + remainderMs;
		remainderMs = scaled % 5;
		int step = scaled / 5;
		this.frameAccum += step;
		if (this.frameAccum < 20)
			return;
		int frameTime = this.frameAccum;
		this.frameAccum = 0;
		if (gameState != 9 && gameState != 10 && gameState != 11) {
			while (pendingSteps > 0) {
				pendingSteps--;
				handleAction();
			}
			if (gameState == 3) {
				// Maps the thrust flag onto the player's state: releasing thrust coasts (state 2,
				// timer reset), and holding it thrusts (state 1) only while fuel lasts.
				if (!accelerating && player.state == 1) {
					player.state = 2;
					player.timer = 0;
				}
				if (accelerating && player.state == 2 && fuel > 0)
					player.state = 1;
			}
		}
		switch (gameState) {
		case 0:
			// The first pass only loads images and returns; the next update finds them loaded and
			// starts the race.
			if (!assetsLoaded) {
				beginLoading(5);
				loadGameImages();
				return;
			}
			preloadRaceSounds();
			startRace(false);
			CommandBar.add(menuCommand, menuIcon);
			return;
		case 1:
		case 3:
		case 5:
			tickAccum += frameTime;
			// Steering runs each time tickAccum is at or above 0, and each run subtracts 100
			// units; for example, at -40 a 60-unit frame gives 20, one run, leaving -80. Long
			// frames run it several times to catch up.
			while (tickAccum >= 0) {
				applySteering();
				tickAccum -= 100;
			}
			updateGame(frameTime, now);
			return;
		case 4:
			// Trick pause timeline: once a frame has been drawn, a timer of 300 turns phase 0 into
			// the flash (phase 1), 500 moves phase 1 to 2 and then, with the timer held, phase 2
			// to 3, loading the trophy strip if needed, and 1500 resumes flight. The race itself
			// doesn't advance in this state.
			if (trickPhase != 2)
				trickTimer += frameTime;
			if (trickShown && trickTimer >= 1500) {
				nextState = 3;
				return;
			}
			if (trickShown && trickTimer >= 500) {
				if (trickPhase == 2) {
					// Tilt images are given up to make room when the trophy strip isn't loaded.
					if (trophySheet == null) {
						unloadTiltImages();
						loadSheet();
						ResourceLoader.release();
					}
					trickPhase = 3;
				}
				if (trickPhase == 1)
					trickPhase = 2;
				trickShown = false;
				return;
			}
			if (trickShown && trickTimer >= 300) {
				trickPhase = 1;
				trickShown = false;
				return;
			}
			break;
		// Builds the trophy screen: icon and text widths, the wrapped texts and the rank summary
		// pages; it then splits the six trophy entries into pages of at most listHeight pixels.
		case 6: {
			beginLoading(4);
			if (arrowImage == null) {
				loadTotal++;
				arrowImage = loadImage(0);
			}
			loadSheet();
			ResourceLoader.release();
			nextState = 7;
			TextDialog.createMenu(0, null, ResourceLoader.getString(66), 0, 0, 0, -1, -1, null);
			int iconWidth = trophySheet.getWidth() / 6;
			int iconHeight = trophySheet.getHeight();
			int textWidth = screenWidth - (12 + iconWidth + 4);
			for (int i = 0; i < 6; i++)
				trophyDescriptions[i] = TextDialog.wrap(ResourceLoader.getString(trophyTextIds[i]), textWidth, smallFont);
			lockedDescription = TextDialog.wrap(ResourceLoader.getString(78), textWidth, smallFont);
			lockedLabel = ResourceLoader.getString(79);
			int textHeight = screenHeight - 4 - 8 - 10;
			resultPages = TextDialog.paginate(ResourceLoader.format(80, new String[] {
					ResourceLoader.getString(rankNameIds[rank()]), String.valueOf(totalStars()),
					ResourceLoader.getString(rankIds[rank()]) }), textHeight, screenWidth - 6, smallFont);
			viewPage = 0;
			viewIndex = 0;
			pageCount = 0;
			// Split the trophy entries into pages that fit the list height
			int used = 0;
			int trophy;
			for (trophy = 0; trophy < 6; trophy++) {
				String[] lines;
				if (trophyUnlocked[trophy])
					lines = trophyDescriptions[trophy];
				else
					lines = lockedDescription;
				// An entry takes the larger of the icon height plus 7 and its text height plus 4,
				// with 2 pixels between entries; on overflow the page is closed and the same
				// trophy is retried on a fresh page. For example, with listHeight 100 and entries
				// of 40, trophies 0 and 1 fill 82 and trophy 2 would reach 124, so it opens page
				// 1.
				if ((used += Math.max(iconHeight + 7, 4 + smallFont.getHeight() * lines.length)) <= listHeight) {
					pageLastItem[pageCount] = trophy;
					pageHeight[pageCount] = used;
					used += 2;
				} else {
					pageCount++;
					trophy--;
					used = 0;
				}
			}
			// The loop leaves trophy at 6; step back to the last trophy and drop the trailing gap
			// to close the final page.
			trophy--;
			pageLastItem[pageCount] = trophy;
			used -= 2;
			pageHeight[pageCount] = used;
			pageCount++;
			// When the screen is reached from a new record, it gets the OK command from
			// showTrophyScreen instead of back.
			if (!newRecord)
				CommandBar.add(backCommand, null);
			newRecord = false;
			return;
		}
		case 7: {
			// Scrolling runs through the rank pages first (viewPage 0), then the trophy pages; up
			// stops at the very first page, and down on the last trophy page leaves the screen.
			canScrollDown = true;
			canScrollUp = true;
			if (viewPage == 0 && viewIndex == 0)
				canScrollUp = false;
			if (viewPage == 1 && viewIndex == pageCount - 1)
				canScrollDown = false;
			if (leftPresses > 0) {
				leftPresses--;
				if (canScrollUp) {
					viewIndex--;
					if (viewIndex < 0) {
						viewPage--;
						viewIndex = resultPages.length - 1;
					}
				}
			}
			if (rightPresses > 0) {
				rightPresses--;
				if (canScrollDown) {
					viewIndex++;
					if (viewPage == 0 && viewIndex >= resultPages.length) {
						viewPage++;
						viewIndex = 0;
					}
				} else
					onBack();
			}
			return;
		}
		case 9:
		case 10:
		case 11:
			// The hint dialog swallows all input for its first 1000 ms, so a held or repeated
			// thrust key doesn't close it at once.
			if (gameState == 11 && System.currentTimeMillis() < pauseStart + 1000L) {
				leftPresses = 0;
				rightPresses = 0;
				pendingSteps = 0;
				return;
			}
			if (leftPresses > 0) {
				leftPresses--;
				TextDialog.move(-1);
			}
			// Down on the last page closes the dialog: the level intro (9) starts aiming, the race
			// result (10) opens the score summary, and the hint (11) resumes flight or, on level
			// 3, shows the stomp trick bonus.
			if (rightPresses > 0) {
				rightPresses--;
				if (TextDialog.isLastPage()) {
					TextDialog.close();
					if (gameState == 9)
						nextState = 1;
					else if (gameState == 10)
						showResults();
					else if (gameState == 11) {
						if (SaveStore.getValue(12) == 3)
							showTrickBonus(2, 700);
						else
							nextState = 3;
					}
				} else
					TextDialog.move(1);
			}
			// Queued selects also page forward, and clear the tap history when the dialog closes,
			// with the same follow-ups as above.
			if (pendingSteps > 0) {
				pendingSteps--;
				if (TextDialog.isLastPage()) {
					TextDialog.close();
					for (int i = 0; i < lastTaps.length; i++)
						lastTaps[i] = 0L;
					if (gameState == 9) {
						nextState = 1;
						return;
					}
					if (gameState == 10) {
						showResults();
						return;
					}
					if (gameState == 11) {
						if (SaveStore.getValue(12) == 3) {
							showTrickBonus(2, 700);
							return;
						}
						nextState = 3;
						return;
					}
					break;
				}
				TextDialog.move(1);
			}
			break;
		case 13:
			buildLevelMenu();
			return;
		// Repaints once with a total of 10 before building the results screen, then saves.
		case 14:
			loadTotal = 10;
			repaintNow();
			loadTotal = 0;
			showResults();
			saveProgress();
			return;
		default:
			break;
		}
	}

	/**
	 * Adds gravity and steering forces, run about every 100 units of game time. In flight states 1
	 * and 2 gravity is -600, or 0 while ghostTimer runs. Thrusting tilts the velocity upward only
	 * while vx * 5 exceeds vy and the speed, in velocity shifted right 8, is above about 3135
	 * (9830400 is its square); otherwise a held thrust is cut, and new players get a hint.
	 */
	private void applySteering() {
		if (gameState == 3 || gameState == 5) {
			if (player.state == 1 || player.state == 2) {
				player.accY = -600;
				if (ghostTimer > 0)
					player.accY = 0;
				player.accX = 0;
			}
			if (gameState == 3 && player.state == 1 || boostTimer > 0) {
				int vx = player.velX;
				int vy = player.velY;
				int sx = vx >> 8;
				int sy = vy >> 8;
				int turn = 0;
				if (player.state == 1 && vx * 5 > vy && sx * sx + sy * sy > 9830400) {
					turn++;
				} else if (accelerating) {
					player.state = 2;
					accelerating = false;
					if (unlockedCount < 3 && SaveStore.getValue(12) != 12)
						showHint(ResourceLoader.getString(113));
				}
				// During a boost, the low 9 bits of boostTimer alternate the turn: 0 to 255 adds
				// one step up, and 256 to 511 one step down.
				if (boostTimer > 0) {
					if ((boostTimer & 0x1ff) < 256)
						turn++;
					else
						turn--;
				}
				int nx;
				int ny;
				if (turn != 0) {
					// Rotation by a small angle, cosine and sine scaled by 4096
					long cosA = 4096L;
					long sinA = 0L;
					// The pairs are cosine and sine times 4096 for about 10, 20 and 30 degrees
					// (4035/715, 3850/1405, 3550/2050), and a negative sine turns the other way;
					// the code above only produces turns of -1 to 2.
					if (turn == -2) {
						cosA = 3850L;
						sinA = -1405L;
					} else if (turn == -1) {
						cosA = 4035L;
						sinA = -715L;
					} else if (turn == 1) {
						cosA = 4035L;
						sinA = 715L;
					} else if (turn == 2) {
						cosA = 3850L;
						sinA = 1405L;
					} else if (turn == 3) {
						cosA = 3550L;
						sinA = 2050L;
					}
					nx = (int) (vx * cosA - vy * sinA >> 12);
					ny = (int) (vy * cosA + vx * sinA >> 12);
				} else {
					nx = vx;
					ny = vy;
				}
				// The rotated velocity is not set directly; its difference from the current
				// velocity, divided by 100, is added to the acceleration.
				player.accX += (nx - vx) / 100;
				player.accY += (ny - vy) / 100;
			}
		}
	}

	/**
	 * Advances one race step: player motion, ground and crash checks, the camera, the aim swing in
	 * state 1, fuel, the visible windows and collisions, the bolt, timers, particles and the end
	 * countdown. Any exception ends the step quietly.
	 */
	private void updateGame(int elapsed, int now) {
		try {
			frameDelta = elapsed;
			if (gameState == 3)
				distanceCounter += elapsed;
			player.update(elapsed, 0);
			// velX stays at least 1, since drawPlayer divides by velX + 1 and the camera lead uses
			// it.
			if (player.velX < 1)
				player.velX = 1;
			if (!demoMode) {
				// Three select taps within one second on a new save show the thrust hint; the taps
				// are cleared so the hint doesn't repeat at once.
				if (unlockedCount == 0 && lastTaps[0] != 0L && lastTaps[2] - lastTaps[0] < 1000L
						&& SaveStore.getValue(12) != 12) {
					for (int i = 0; i < 3; i++)
						lastTaps[i] = 0L;
					showHint(ResourceLoader.getString(112));
				}
				if (gameState == 3)
					distanceScore = player.getX();
				// Touching the ground at y 10 while flying crashes into player state 4 with a
				// braking accX, and keeps the player on the ground.
				if ((player.state == 1 || player.state == 2) && player.getY() <= 10) {
					player.setPosition(player.getX(), 10);
					player.accX = -857;
					player.velY = 0;
					player.accY = 0;
					crash(0, 4, false);
					if (SaveStore.getValue(3) == 0)
						SoundPlayer.playEffect(-2147483593, 1);
				}
				if (player.state == 4 || player.state == 5 || player.state == 6) {
					player.velY = 0;
					player.accY = 0;
					if (player.velX <= 1) {
						player.velX = 0;
						player.accX = 0;
					}
				}
			}
			// The camera keeps the player lead pixels from the left edge, starting at half the
			// screen and shrinking by 1 pixel per 10 ms since launch, down to 20; for example, on
			// a 176-pixel-wide screen it reaches 20 after 680 ms.
			int lead = Math.max(20, (screenWidth >> 1) - distanceCounter / 10);
			prevScrollX = cameraX;
			if (gameState == 3)
				cameraX = player.getPixelX() - lead + ((player.velX >> 8 << 8) / 366 >> 9);
			else
				cameraX = player.getPixelX() - screenWidth / 2;
			// prevScrollX turns from the old camera x into the scroll of this step, times 6/7 and
			// shifted left 9 bits, for the sprite updates below.
			prevScrollX = (6 * (cameraX - prevScrollX) << 9) / 7;
			cameraX = Math.max(0, cameraX);
			cameraY = player.getPixelY() - (screenHeight >> 1) + ((player.velY >> 8 << 8) / 427 >> 9);
			cameraY = Math.max(0, cameraY);
			if (gameState == 1) {
				// The aim swings between 1024 and 64512 at sineStep per unit of elapsed time,
				// bouncing at the ends; the player sits on a 19-pixel circle around (10, 14), the
				// centre around which drawLauncher draws the barrel.
				sineAngle += sineStep * elapsed;
				if (sineAngle < 1024) {
					sineAngle = 1024;
					sineStep = 20;
				}
				if (sineAngle > 64512) {
					sineAngle = 64512;
					sineStep = -20;
				}
				if (secretCodeTimer > 0)
					secretCodeTimer -= elapsed;
				if (secretCodeTimer < 0) {
					secretCodeTimer = 0;
					secretCodeIndex = 0;
				}
				int angle = sineAngle * 4096 / 262144;
				int px = 10 + cos(angle) * 19 / 65536;
				int py = 14 + sin(angle) * 19 / 65536;
				player.setPixelPosition(px, py);
				cameraX = player.getPixelX() - (screenWidth >> 1);
				cameraY = player.getPixelY() - (screenHeight >> 1);
				cameraX = Math.max(cameraX, 0);
				cameraY = Math.max(cameraY, 0);
			} else if (gameState == 3) {
				// Thrust burns fuel 1:1 with time; when empty, the player is forced to coast.
				if (player.state == 1) {
					fuel -= elapsed;
					if (fuel <= 0) {
						fuel = 0;
						player.state = 2;
					}
				}
			} else if (gameState == 5) {
				distanceCounter += elapsed;
			}
			boolean moved;
			// Advance past obstacles that fell below y -10 or lie fully left of the camera.
			do {
				moved = false;
				if (firstVisible < obstacles.length) {
					GameSprite sprite = obstacles[firstVisible];
					int width = sprite.width;
					int left = sprite.getPixelX() - width / 2;
					if (sprite.getY() < -10 || left + width < cameraX && firstVisible < obstacles.length - 1) {
						firstVisible++;
						moved = true;
					}
				}
			} while (moved);
			// Take in obstacles whose left edge has come within the right edge of the screen;
			// because they are sorted by left edge, the scan can stop at the first one still off
			// screen.
			do {
				moved = false;
				if (lastVisible < obstacles.length) {
					GameSprite sprite = obstacles[lastVisible];
					int left = sprite.getPixelX() - sprite.width / 2;
					if (left < cameraX + screenWidth && lastVisible < obstacles.length) {
						lastVisible++;
						moved = true;
					}
				}
			} while (moved);
			for (int i = firstVisible; i < lastVisible; i++) {
				GameSprite sprite = obstacles[i];
				sprite.update(elapsed, prevScrollX);
				// In demo mode only rods (type 12) react.
				if (sprite.active && (!demoMode || sprite.type == 12))
					collide(sprite, i);
			}
			if (projectile.active) {
				projectile.update(elapsed, 0);
				// Once ghostTimer has run out, the projectile is dropped when it leaves the left
				// edge of the screen.
				if (ghostTimer <= 0 && projectile.getPixelX() - cameraX + projectile.width / 2 < 0)
					projectile.active = false;
			}
			do {
				moved = false;
				if (firstRoadItem < roadItems.length) {
					GameSprite sprite = roadItems[firstRoadItem];
					int width = sprite.width;
					int left = sprite.getPixelX() - width / 2;
					if (left + width < cameraX && firstRoadItem < roadItems.length - 1) {
						firstRoadItem++;
						moved = true;
					}
				}
			} while (moved);
			do {
				moved = false;
				if (lastRoadItem < roadItems.length) {
					GameSprite sprite = roadItems[lastRoadItem];
					int left = sprite.getPixelX() - sprite.width / 2;
					if (left < cameraX + screenWidth && lastRoadItem < roadItems.length) {
						lastRoadItem++;
						moved = true;
					}
				}
			} while (moved);
			for (int i = firstRoadItem; i < lastRoadItem; i++) {
				GameSprite sprite = roadItems[i];
				sprite.update(elapsed, prevScrollX);
				if (!demoMode && sprite.active)
					collide(sprite, i);
			}
			// The bolt scores 400 times the multiplier once, if the player touches a 3 by 14 box
			// starting 21 below the rod's y; it also refills fuel through flashTimer and meets
			// level 0's goal.
			if (boltActive) {
				int left = player.getPixelX() - player.width / 2;
				int top = player.getPixelY() - player.height / 2;
				int w = player.width;
				int h = player.height;
				if (!demoMode && !boltUsed && overlaps(left, top, w, h, boltX, boltY - 21, 3, 14)) {
					addCombo();
					stuntScore += 400 * multiplier;
					lastBonus = 400;
					bonusTimer = 1000;
					boltUsed = true;
					startBurst();
					flashTimer = 1600;
					if (SaveStore.getValue(12) == 0)
						goalReached = true;
					if (SaveStore.getValue(3) == 0)
						SoundPlayer.playEffect(-2147483592, 1);
				}
				boltTimer += elapsed;
				if (boltTimer >= 1000)
					boltActive = false;
			}
			if (boostTimer > 0)
				boostTimer -= elapsed;
			if (ghostTimer > 0) {
				ghostTimer -= elapsed;
				projectile.posX = player.posX;
				projectile.posY = player.posY;
				projectile.velX = player.velX / 2;
				projectile.velY = player.velY / 2;
				projectile.accX = 0;
				projectile.accY = -600;
			}
			if (flipTimer > 0)
				flipTimer -= elapsed;
			if (stompTimer > 0)
				stompTimer -= elapsed;
			if (comboTimer > 0)
				comboTimer -= elapsed;
			// The multiplier falls back to 0 when no hit follows before comboTimer runs out.
			if (comboTimer < 1) {
				comboTimer = 0;
				multiplier = 0;
			}
			multiplierTimer = Math.max(multiplierTimer - elapsed, 0);
			if (flashTimer > 0) {
				flashTimer -= elapsed;
				fuel = Math.min(fuel + elapsed / 3, 4000);
			}
			// While burstCount remains, one particle is placed at the player's front every 100 ms,
			// in the first free slot; if no slot is free, that emission is lost.
			if (burstCount > 0) {
				burstTimer -= elapsed;
				if (burstTimer <= 0) {
					for (int i = 0; i < 10; i++) {
						if (particleLife[i] <= 0) {
							particleX[i] = player.getPixelX() + player.width;
							particleY[i] = player.getPixelY() << 10;
							particleLife[i] = 1000;
							break;
						}
					}
					burstCount--;
					burstTimer = 100;
				}
			}
			// particleY falls 15 per ms in 10-bit fixed point, about one pixel every 68 ms.
			for (int i = 0; i < 10; i++) {
				if (particleLife[i] > 0) {
					particleLife[i] -= elapsed;
					if (particleLife[i] < 1000)
						particleY[i] += 15 * elapsed;
				}
			}
			for (int i = 0; i < 5; i++) {
				if (sparks[i].active) {
					sparks[i].update(elapsed, 0);
					if (sparks[i].timer >= 1000)
						sparks[i].active = false;
				}
			}
			if (shakeTimer > 0)
				shakeTimer -= elapsed;
			// In state 5 the countdown runs out into finishRace.
			if (gameState == 5) {
				endTimer -= elapsed;
				if (endTimer <= 0)
					finishRace();
			}
			if (bonusTimer > 0)
				bonusTimer -= elapsed;
			// Parsed as (!demoMode && state 3) || state 5, so in state 5 the total is updated even
			// in demo mode.
			if (!demoMode && gameState == 3 || gameState == 5)
				totalScore = distanceScore + stuntScore + bonusScore;
		} catch (Exception e) {
		}
	}

	/**
	 * Grades the finished race, stores progress and shows the verdict dialog in state 10. grade is
	 * totalScore * 3 / target: on level 0 (target 3000) a score of 2500 gives 2, but without the
	 * goal any grade above 1 becomes 1. Level 12 picks from its own texts and submits the score
	 * unless the secret was used.
	 */
	private void finishRace() {
		obstacles = null;
		roadItems = null;
		// gameState -1 differs from nextState, so keys and commands are ignored until update
		// applies state 10.
		gameState = -1;
		System.gc();
		this.nextState = 10;
		int target = targetScores[SaveStore.getValue(12)];
		int grade = totalScore * 3 / target;
		String text;
		if (SaveStore.getValue(12) == 12) {
			int id;
			if (!trophyCompleted[5])
				id = 119;
			else if (grade == 0)
				id = 115;
			else if (grade == 1)
				id = 116;
			else if (grade == 2)
				id = 117;
			else
				id = 118;
			text = ResourceLoader.getString(id);
			if (!secretUnlocked)
				ScoreBoard.submit(0, new int[] { totalScore }, "");
		} else {
			if (grade > 1 && !goalReached)
				grade = 1;
			int id;
			if (grade == 0)
				id = 102;
			else if (grade == 1)
				id = 103;
			else if (grade == 2)
				id = 104;
			else
				id = 105;
			String verdict = ResourceLoader.getString(id);
			if (!goalReached) {
				text = verdict + "\\n" + ResourceLoader.getString(108);
			} else if (SaveStore.getValue(12) == unlockedCount && unlockedCount < 11) {
				String passed = verdict + "\\n" + ResourceLoader.getString(106);
				text = passed + "\\n" + ResourceLoader.getString(107);
			} else {
				text = verdict + "\\n" + ResourceLoader.getString(106);
			}
			if (goalReached) {
				musicState = 4;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.stop();
					SoundPlayer.playMusic(-2147483596, 1);
				}
			}
		}
		TextDialog.open(6, 6, screenWidth - 12, screenHeight - 12, 255, 1, null);
		TextDialog.setText(text);
		pendingSteps = 0;
		newRecord = false;
		if (SaveStore.getValue(12) != 12) {
			// Score stars are capped at the level's starTargets entry, and the goal adds 3; for
			// example, level 0 with 2500 points earns 2500 * 2 / 3000 = 1 star, or 4 with the
			// goal, and the best count is kept.
			int stars;
			int earned = Math.min(stars = totalScore * starTargets[SaveStore.getValue(12)] / target,
					starTargets[SaveStore.getValue(12)]);
			int withGoal;
			int best = Math.max(withGoal = earned + (goalReached ? 3 : 0), bestStars[SaveStore.getValue(12)]);
			int oldRank = rank();
			bestStars[SaveStore.getValue(12)] = best;
			// A rise in rank after storing the new best marks a new record, which routes the
			// after-race menu to the trophy screen.
			if (rank() > oldRank)
				newRecord = true;
			// Only meeting the goal on the newest unlocked level unlocks the next one.
			if (goalReached && SaveStore.getValue(12) == unlockedCount && unlockedCount < 12) {
				unlockedCount++;
				if (SaveStore.getValue(12) == 1)
					newRecord = true;
			}
			saveProgress();
		}
	}

	private void showResults() {
		SaveStore.setMode(6, 1);
		gameState = -1;
		if (SaveStore.getValue(12) == 12) {
			showSummary(2);
			return;
		}
		showSummary(1);
	}

	private int totalStars() {
		int total = 0;
		for (int i = 0; i < 12; i++)
			total += bestStars[i];
		return total;
	}

	/**
	 * 17 stars per rank, so 0 to 16 stars is rank 0 and the full 100 is rank 5.
	 */
	private int rank() {
		return totalStars() / 17;
	}

	/**
	 * A queued select only launches from the aiming state.
	 */
	private void handleAction() {
		if (gameState == 1)
			launch();
	}

	/**
	 * Checks the player against one sprite and applies its effect; outside state 3 only rocks (27)
	 * and cranes (24) are checked. Each branch tests a type-specific part of the sprite's box,
	 * deactivates the sprite so it triggers once, scores points times the multiplier and, on the
	 * matching level, meets the goal. The crash types end the flight through crash.
	 */
	private void collide(GameSprite sprite, int index) {
		// The hit box grows on slow frames
		int grow = Math.min(Math.max(0, (frameDelta - 20) / 20), player.width / 2);
		// For example, a 60 ms frame gives (60 - 20) / 20 = 2 extra pixels, capped at half the
		// player width, which is 3.
		int px = player.getPixelX() - (player.width + grow) / 2;
		int py = player.getPixelY() - (player.height + grow) / 2;
		int pw = player.width + grow;
		int ph = player.height + grow;
		int ox = sprite.getPixelX() - sprite.width / 2;
		int oy = sprite.getPixelY() - sprite.height / 2;
		int ow = sprite.width;
		int oh = sprite.height;
		int type = sprite.type;
		if (gameState != 3 && type != 27 && type != 24)
			type = 0;
		switch (type) {
		case 3:
			if (overlaps(px, py, pw, ph, ox, oy, ow, oh)) {
				addCombo();
				// A hit barrel flies on at three quarters of the player's speed and falls, while
				// the player gains 100000 of speed.
				sprite.velX = player.velX * 3 / 4;
				sprite.accY = -685;
				sprite.active = false;
				player.velX += 100000;
				stuntScore += 100 * multiplier;
				lastBonus = 100;
				bonusTimer = 1000;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483592, 1);
					return;
				}
			}
			break;
		case 11:
			if (overlaps(px, py, pw, ph, ox + ow / 8, oy + oh / 8, ow * 3 / 4, oh * 3 / 4)) {
				addCombo();
				sprite.active = false;
				showTrickBonus(3, 800);
				stuntScore += 800 * multiplier;
				sprite.velX = -128000;
				sprite.velY = -1536000;
				startBurst();
				player.velX += 200000;
				sprite.timer = 0;
				if (SaveStore.getValue(12) == 4 && multiplier > 1)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483592, 1);
					return;
				}
			}
			break;
		case 12:
			// A rod catches a player anywhere in a wide box above it; it only starts the bolt, and
			// the scoring happens in updateGame.
			if (overlaps(px, py, pw, ph, ox - ow * 2 / 3, oy - oh * 2, ow, oh * 3)) {
				boltX = sprite.getPixelX();
				boltY = sprite.getPixelY();
				boltActive = true;
				boltTimer = 0;
				boltUsed = false;
				sprite.active = false;
				return;
			}
			break;
		case 13: {
			int width = signImage.getWidth();
			if (overlaps(px, py, pw, ph, sprite.getPixelX() - width / 2, oy, width, oh)) {
				addCombo();
				sprite.active = false;
				sprite.accY = -1200;
				ghostTimer = 1500;
				projectile.active = true;
				showTrickBonus(1, 600);
				stuntScore += 600 * multiplier;
				// The inner assignment is overwritten: the result is the old velY plus 300000,
				// capped at 150000; for example, -400000 becomes -100000.
				player.velY = Math.min(150000, player.velY += 300000);
				player.velX += 200000;
				player.accY += 20000;
				if (SaveStore.getValue(12) == 2)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483592, 1);
					return;
				}
			}
			break;
		}
		case 14:
			if (overlaps(px, py, pw, ph, ox + ow / 8, oy - 2 * oh / 3, ow * 3 / 4, 3 * oh / 4)) {
				addCombo();
				sprite.active = false;
				showTrickBonus(5, 1000);
				stuntScore += 1000 * multiplier;
				sprite.velY = sprite.velY * 3 / 2;
				player.timer = 0;
				sprite.velX /= 2;
				startBurst();
				player.velY += 200000;
				if (SaveStore.getValue(12) == 9)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483592, 1);
					return;
				}
			}
			break;
		case 15:
			if (overlaps(px, py, pw, ph, ox, oy, ow, oh)) {
				addCombo();
				sprite.active = false;
				stuntScore += 900 * multiplier;
				boostTimer = 3000;
				showTrickBonus(4, 900);
				startBurst();
				player.velY = 2000000;
				player.velX = 1500000;
				player.posY = sprite.posY + oh * 150;
				player.posX = sprite.posX;
				if (SaveStore.getValue(12) == 6)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483592, 1);
					return;
				}
			}
			break;
		case 16: {
			int top = sprite.getPixelY();
			// Hitting the left half of the derrick body crashes, and the sprite.active check keeps
			// this to once.
			if (overlaps(px, py, pw, ph, ox, top, ow / 2, oh) && sprite.active) {
				addCombo();
				sprite.active = false;
				sprite.timer = 0;
				player.setPixelPosition(ox + ow / 4, py);
				crash(350, 6, true);
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483593, 1);
					return;
				}
				break;
			}
			// Flying through the flame zone above the derrick while its cycle (timer mod 2000) is
			// between 400 and 1600, with no stomp running, gives the stomp boost.
			if (overlaps(px, py, pw, ph, ox + (ow >> 2), top + oh, ow >> 1, 35) && stompTimer < 1
					&& sprite.timer % 2000 > 400 && sprite.timer % 2000 < 1600) {
				addCombo();
				stompTimer = 2500;
				stuntScore += 700 * multiplier;
				boostTimer = 3000;
				showTrickBonus(2, 700);
				player.velY = 1000000;
				player.velX = 1400000;
				if (unlockedCount == 3 && !goalReached)
					showHint(ResourceLoader.getString(126));
				if (SaveStore.getValue(12) == 3)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483592, 1);
					return;
				}
			}
			break;
		}
		case 17:
			// The net only catches a coasting player (state 2); the player bounces off with an x
			// speed of at least 350000, doubled, and a y speed reversed, halved and at least
			// 500000.
			if (player.state == 2 && sprite.active
					&& overlaps(px, py, pw, ph, ox + ow / 8, oy + oh / 3, 3 * ow / 4, oh)) {
				addCombo();
				sprite.active = false;
				stuntScore += 500 * multiplier;
				flipTimer = 2000;
				showTrickBonus(0, 500);
				player.velX = Math.max(player.velX, 350000);
				player.velX = player.velX * 2;
				player.velY = player.velY / -2;
				player.velY = Math.max(player.velY, 500000);
				player.posY = player.posY * 4 / 3;
				if (SaveStore.getValue(12) == 1)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483592, 1);
					return;
				}
			}
			break;
		case 18: {
			int top = sprite.getPixelY();
			// Touching the upper part from the front crashes; hitting the bottom sixth from just
			// left of it launches the player forward at speed 2200000 instead.
			if (overlaps(px + pw / 2, py, pw / 2, ph, ox, top, ow, 5 * oh / 6) && sprite.active) {
				addCombo();
				sprite.active = false;
				sprite.timer = 0;
				player.setPixelPosition(ox - ow / 4, py);
				crash(250, 6, true);
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483593, 1);
					return;
				}
				break;
			}
			if (overlaps(px, py, pw, ph, ox - ow / 4, top + 5 * oh / 6, ow / 3, oh / 3 + 2)) {
				addCombo();
				sprite.active = false;
				player.timer = 0;
				sprite.timer = 0;
				startBurst();
				player.velY = 400000;
				player.velX = 2200000;
				player.setPixelPosition(ox - ow / 8, top + oh);
				stuntScore += 500 * multiplier;
				lastBonus = 500;
				bonusTimer = 1000;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483592, 1);
					return;
				}
			}
			break;
		}
		case 23:
			// This crash keeps a forward speed of 1500000, set after crash stops all motion.
			if (overlaps(px, py, pw, ph, ox + ow / 4, oy, 2 * ow / 3, 4 * oh / 3)) {
				addCombo();
				sprite.timer = 0;
				player.setPixelPosition(ox + sprite.width / 3, oy + 2 * sprite.height / 3);
				crash(600, 4, true);
				player.velX = 1500000;
				if (SaveStore.getValue(3) == 0)
					SoundPlayer.playEffect(-2147483593, 1);
				sprite.active = false;
				if (SaveStore.getValue(12) == 7) {
					goalReached = true;
					return;
				}
			}
			break;
		case 24: {
			int top = sprite.getPixelY();
			// Cranes can also be hit outside flight, for example while the player slides in state
			// 5.
			if (overlaps(px + pw / 2, py, pw / 2, ph, ox, top, ow, oh) && sprite.active) {
				addCombo();
				sprite.active = false;
				sprite.velX = 0;
				sprite.layer = 4;
				player.setPixelPosition(ox + ow / 2, oh);
				crash(800, 5, true);
				if (SaveStore.getValue(12) == 10)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483593, 1);
					return;
				}
			}
			break;
		}
		case 25: {
			int top = sprite.getPixelY();
			if (overlaps(px + pw / 2, py, pw / 2, ph, ox + ow / 6, top, 2 * ow / 3, 5 * oh / 6) && sprite.active) {
				addCombo();
				player.setPixelPosition(ox, top + oh / 2);
				sprite.active = false;
				crash(700, 5, true);
				if (SaveStore.getValue(12) == 8)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483593, 1);
					return;
				}
			}
			break;
		}
		case 26: {
			int top = sprite.getPixelY();
			if (overlaps(px, py, pw, ph, ox, top, 3 * ow / 4, oh) && sprite.active) {
				addCombo();
				sprite.active = false;
				player.setPixelPosition(ox + 1, top + 3 * oh / 4);
				crash(900, 7, true);
				if (SaveStore.getValue(12) == 11)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483593, 1);
					return;
				}
			}
			break;
		}
		case 27:
			// A rock flies off upward with a random speed and part of the player's speed, while
			// the player halves its x speed and loses any upward speed; crash keeps player state 2
			// and its motion.
			if (overlaps(px, py, pw, ph, ox, oy, ow, oh) && sprite.active) {
				addCombo();
				sprite.accY = -1200;
				sprite.velY = Math.min((4 + nextRandom(4) + oy) * 51200, Math.max(player.velX, -player.velY))
						- player.velY / 5;
				sprite.active = false;
				player.velX /= 2;
				player.velY = Math.min(player.velY, 0);
				sprite.velX = (nextRandom(10) + 5) * player.velX / 8;
				crash(100, 2, false);
				if (SaveStore.getValue(3) == 0)
					SoundPlayer.playEffect(-2147483593, 1);
			}
			break;
		case 28: {
			int top = sprite.getPixelY();
			if (overlaps(px, py, pw, ph, ox, top, 4 * ow / 5, oh) && sprite.active) {
				addCombo();
				player.setPixelPosition(ox + ow / 3, top + 3 * oh / 4);
				sprite.velX = 0;
				sprite.active = false;
				crash(500, 4, true);
				sprite.timer = 0;
				if (SaveStore.getValue(12) == 5)
					goalReached = true;
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.playEffect(-2147483593, 1);
					return;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Strict tests, so boxes that only touch at an edge don't overlap; for example, x1 0, w1 5 and
	 * x2 5 fail because 0 > 0 is false.
	 */
	private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if (x1 > x2 - w1 && x1 < x2 + w2 && y1 > y2 - h1 && y1 < y2 + h2)
			return true;
		return false;
	}

	/**
	 * Until level 3 is cleared (unlockedCount above 3, or equal to 3 with the goal met now), each
	 * hit sets the multiplier to 1; after that, each hit within comboTimer's 1000 ms raises it, up
	 * to 8.
	 */
	private void addCombo() {
		if (unlockedCount > 3 || unlockedCount == 3 && goalReached)
			multiplier = Math.min(8, multiplier + 1);
		else
			multiplier = 1;
		if (multiplier > 1)
			multiplierTimer = 2 * frameDelta;
		comboTimer = 1000;
	}

	/**
	 * Enables sound from setting 3, restarts the menu music if something else was last playing,
	 * and stops everything when sound is turned off.
	 */
	protected final void soundChanged() {
		SoundPlayer.setEnabled(SaveStore.getValue(3) == 0);
		if (SaveStore.getValue(3) == 0 && musicState != 0 && musicState != 1 && musicState != -1) {
			SoundPlayer.stop();
			SoundPlayer.playMusic(-2147483595, -1);
			musicState = 1;
		}
		if (SaveStore.getValue(3) != 0) {
			SoundPlayer.stop();
			musicState = 3;
		}
	}

	/**
	 * Builds the level select menu (state 8): item 0 opens the trophies, and items 1 to 12 are
	 * levels 0 to 11, disabled above unlockedCount and marked with a star when the level's stars
	 * are full. Any failure rebuilds the whole menu from the start.
	 */
	private void buildLevelMenu() {
		try {
			ResourceLoader.release();
			int state = this.gameState;
			this.gameState = 0;
			beginLoading(0);
			loadTotal = 14;
			MenuHandler.setup(0, 13, null);
			TextDialog.createMenu(13, null, ResourceLoader.getString(31), 0, 0, 0, -1, -1, null);
			disabledItems = new boolean[13];
			tickLoad();
			// Marker shown next to levels with all stars collected
			Image star = Image.createImage(9, 9);
			Graphics g = star.getGraphics();
			g.setColor(16711680);
			g.fillRect(0, 0, 9, 39);
			if (iconImage == null)
				iconImage = loadImage(28);
			// The marker is the 9 by 9 cell at x 35 of iconImage, drawn onto a new image.
			g.drawImage(iconImage, -35, 0, 0);
			TextDialog.setItem(0, null, ResourceLoader.getString(66), 0);
			tickLoad();
			disabledItems[0] = false;
			for (int i = 0; i < 12; i++) {
				try {
					int style = 0;
					disabledItems[i + 1] = false;
					if (i > unlockedCount) {
						style = 2;
						disabledItems[i + 1] = true;
					}
					// Full means all score stars plus the 3 goal stars.
					if (bestStars[i] == starTargets[i] + 3)
						TextDialog.setItem(i + 1, star, ResourceLoader.getString(levelNameIds[i]), style);
					else
						TextDialog.setItem(i + 1, null, ResourceLoader.getString(levelNameIds[i]), style);
					tickLoad();
				} catch (Exception e) {
					// A failed item is tried again.
					i--;
				}
			}
			this.nextState = 8;
			CommandBar.add(selectCommand, null);
			CommandBar.add(backCommand, null);
			ResourceLoader.release();
			this.gameState = state;
			SaveStore.setMode(6, 1);
			SaveStore.selectedIndex = 1;
			TextDialog.move(0);
		} catch (Exception e) {
			buildLevelMenu();
		}
	}

	/**
	 * Opens a text result screen in state 8. Kind 1 shows the score parts with the level target,
	 * kind 2 records the score as an attempt of level 12 and keeps the best, and kind 3 lists all
	 * attempts, best first. With a single attempt, kind 3 goes straight to the one-item menu.
	 */
	private void showSummary(int kind) {
		CommandBar.remove(menuCommand);
		CommandBar.remove(backCommand);
		if (kind == 1) {
			lastResult = 1;
			SaveStore.setMenu(20);
			MenuHandler.setup(1, 0, null);
			TextDialog.createText(null, ResourceLoader.getString(43), 1, 0, 0, -1, -1, null);
			totalScore = distanceScore + stuntScore + bonusScore;
			int target = targetScores[SaveStore.getValue(12)];
			String text = ResourceLoader.format(87, new String[] { String.valueOf(distanceScore),
					String.valueOf(stuntScore), String.valueOf(bonusScore), String.valueOf(totalScore) });
			String[] args = { String.valueOf(target) };
			TextDialog.setText(text + "\\n\\n" + ResourceLoader.format(88, args));
		} else if (kind == 2) {
			lastResult = 2;
			SaveStore.setMenu(26);
			MenuHandler.setup(1, 0, null);
			TextDialog.createText(null, ResourceLoader.getString(43), 1, 0, 0, -1, -1, null);
			totalScore = distanceScore + stuntScore + bonusScore;
			attemptScores[attemptIndex] = totalScore;
			if (totalScore > bestAttemptScore) {
				bestAttemptScore = totalScore;
				bestAttemptIndex = attemptIndex;
			}
			TextDialog.setText(ResourceLoader.format(87, new String[] { String.valueOf(distanceScore),
					String.valueOf(stuntScore), String.valueOf(bonusScore), String.valueOf(totalScore) }));
		} else if (kind == 3) {
			if (SaveStore.getValue(13) == 1) {
				showAfterRaceMenu(2);
				return;
			}
			SaveStore.setMenu(27);
			MenuHandler.setup(1, 0, null);
			TextDialog.createText(null, ResourceLoader.getString(46), 1, 0, 0, -1, -1, null);
			int[] order = { 0, 1, 2, 3 };
			// Sorts attempt indexes by score, highest first, comparing each entry with every
			// earlier one; other is below i, so the XOR swap never swaps a slot with itself.
			for (int i = 1; i < SaveStore.getValue(13); i++) {
				for (int other = 0; other < i; other++) {
					if (attemptScores[order[i]] > attemptScores[order[other]]) {
						order[i] ^= order[other];
						order[other] ^= order[i];
						order[i] ^= order[other];
					}
				}
			}
			String text = ResourceLoader.getString(120).toUpperCase() + "\\n";
			for (int i = 0; i < SaveStore.getValue(13); i++) {
				if (i != 0)
					text = text + "\\n";
				int attempt = order[i];
				int score = attemptScores[attempt];
				String[] args = { String.valueOf(attempt + 1), String.valueOf(score) };
				text = text + ResourceLoader.format(110, args);
			}
			String[] args = { String.valueOf(bestAttemptIndex + 1), String.valueOf(bestAttemptScore) };
			TextDialog.setText(text + "\\n\\n" + ResourceLoader.format(111, args));
		}
		nextState = 8;
		CommandBar.add(okCommand, null);
		CommandBar.add(menuCommand, null);
		if (SaveStore.getValue(3) == 0 && musicState != 1) {
			SoundPlayer.stop();
			SoundPlayer.playMusic(-2147483595, -1);
			musicState = 1;
		}
	}

	/**
	 * Builds the menu shown after results in state 8, unless a new record sends the player to the
	 * trophy screen first. Kind 1 offers next level (left out after level 11, and disabled until
	 * the goal is met), retry and two more items. Kinds 2 and 3 show one item for the attempt
	 * flow; kind 3 uses a different label once every attempt is used.
	 */
	private void showAfterRaceMenu(int kind) {
		lastResult = 0;
		if (newRecord) {
			showTrophyScreen(3);
			return;
		}
		if (kind == 1) {
			boolean hasNext = true;
			if (SaveStore.getValue(12) == 11)
				hasNext = false;
			// The count is 4 with the next item and 3 without; case 21 of onSelect maps the
			// visible positions back to actions.
			int count = hasNext ? 6 : 5;
			count--;
			count--;
			TextDialog.createMenu(count, null, ResourceLoader.getString(44), 0, 0, 0, -1, -1, null);
			disabledItems = new boolean[count];
			MenuHandler.setup(0, count, null);
			SaveStore.selectedIndex = 0;
			int item = 0;
			if (hasNext) {
				int style = 0;
				if (SaveStore.getValue(12) == unlockedCount) {
					style = 2;
					disabledItems[0] = true;
				}
				item++;
				TextDialog.setItem(0, null, ResourceLoader.getString(67), style);
			}
			// When next is disabled, the cursor starts on retry.
			if (hasNext && SaveStore.getValue(12) == unlockedCount) {
				SaveStore.selectedIndex = 1;
				TextDialog.move(0);
			} else {
				SaveStore.selectedIndex = 0;
				TextDialog.move(0);
			}
			TextDialog.setItem(item++, null, ResourceLoader.getString(68), 0);
			TextDialog.setItem(item++, null, ResourceLoader.getString(63), 0);
			TextDialog.setItem(item, null, ResourceLoader.getString(70), 0);
			TextDialog.move(0);
			nextState = 8;
			SaveStore.setMenu(21);
		}
		if (kind == 2) {
			TextDialog.createMenu(1, null, ResourceLoader.getString(44), 0, 0, 0, -1, -1, null);
			MenuHandler.setup(0, 1, null);
			disabledItems = new boolean[1];
			TextDialog.setItem(0, null, ResourceLoader.getString(68), 0);
			nextState = 8;
			SaveStore.setMenu(28);
		}
		CommandBar.add(selectCommand, null);
		CommandBar.add(menuCommand, null);
		if (kind == 3) {
			TextDialog.createMenu(1, null, ResourceLoader.getString(44), 0, 0, 0, -1, -1, null);
			MenuHandler.setup(0, 1, null);
			disabledItems = new boolean[1];
			int id = 71;
			if (attemptIndex >= SaveStore.getValue(13))
				id = 114;
			TextDialog.setItem(0, null, ResourceLoader.getString(id), 0);
			nextState = 8;
			SaveStore.setMenu(28);
		}
		CommandBar.add(selectCommand, null);
		CommandBar.add(menuCommand, null);
	}

	/**
	 * Switches to the trophy screen (state 6) and records which menu id it came from, which onBack
	 * and onSelect use to choose where to return; kind 3 (new record) also adds OK.
	 */
	private void showTrophyScreen(int kind) {
		gameState = -1;
		nextState = 6;
		if (kind == 1)
			SaveStore.setMenu(18);
		if (kind == 4)
			SaveStore.setMenu(23);
		if (kind == 2)
			SaveStore.setMenu(22);
		if (kind == 3) {
			SaveStore.setMenu(22);
			CommandBar.add(okCommand, null);
		}
	}

	/**
	 * First step of the chain after a level result: shows the cup screen if all 12 levels are
	 * unlocked and it wasn't shown before, and its OK continues to checkStarAward; otherwise the
	 * chain goes straight on.
	 */
	private void checkCupAward() {
		CommandBar.remove(menuCommand);
		CommandBar.remove(backCommand);
		if (unlockedCount == 12 && !cupEarned) {
			cupEarned = true;
			MenuHandler.setup(1, 0, null);
			TextDialog.createText(null, ResourceLoader.getString(45), 1, 0, 0, -1, -1, null);
			TextDialog.setText(ResourceLoader.getString(47));
			nextState = 8;
			SaveStore.setMenu(24);
			CommandBar.add(okCommand, null);
			if (SaveStore.getValue(3) == 0) {
				SoundPlayer.stop();
				SoundPlayer.playMusic(-2147483597, 1);
				musicState = 4;
			}
			return;
		}
		checkStarAward();
	}

	/**
	 * Shows the golden star screen once all 100 stars are collected and it wasn't shown before;
	 * otherwise it opens the after-race menu.
	 */
	private void checkStarAward() {
		if (totalStars() == 100 && !goldenStarEarned) {
			goldenStarEarned = true;
			MenuHandler.setup(1, 0, null);
			TextDialog.createText(null, ResourceLoader.getString(45), 1, 0, 0, -1, -1, null);
			TextDialog.setText(ResourceLoader.getString(48));
			nextState = 8;
			SaveStore.setMenu(25);
			CommandBar.add(okCommand, null);
			if (SaveStore.getValue(3) == 0) {
				SoundPlayer.stop();
				SoundPlayer.playMusic(-2147483597, 1);
				musicState = 4;
			}
			return;
		}
		showAfterRaceMenu(1);
	}

	/**
	 * Creates the commands and then restores state from SaveStore: with value 10 equal to 3 it
	 * rebuilds the race in progress. It then dispatches on the current menu id to reset progress,
	 * reopen the level menu or set up the next race.
	 */
	public final void init() {
		requestedScreen = 0;
		menuIcon = ResourceLoader.loadImage(3);
		menuCommand = new Command(ResourceLoader.getString(29), Command.BACK, 1);
		backCommand = new Command(ResourceLoader.getString(9), Command.BACK, 1);
		selectCommand = new Command(ResourceLoader.getString(7), Command.OK, 1);
		okCommand = new Command(ResourceLoader.getString(8), Command.OK, 1);
		helpCommand = new Command(ResourceLoader.getString(12), Command.OK, 1);
		exitCommand = new Command(ResourceLoader.getString(13), Command.BACK, 1);
		if (SaveStore.getValue(10) == 3) {
			SoundPlayer.stop();
			gameState = 0;
			if (!assetsLoaded) {
				beginLoading(7);
				loadGameImages();
			} else
				beginLoading(2);
			if (TextDialog.visible) {
				TextDialog.open(TextDialog.lastX, TextDialog.lastY, TextDialog.lastWidth, TextDialog.lastHeight,
						TextDialog.lastColor, TextDialog.lastMode, null);
				TextDialog.setText(TextDialog.lastText);
			} else
				TextDialog.close();
			// The track is rebuilt at currentLevel; when endTimer has run out, on-screen obstacles
			// are advanced 1500 ms and disabled, and otherwise the end countdown is cut to 50 ms.
			SaveStore.setValue(12, currentLevel);
			buildTrack(1 + SaveStore.getValue(12) / 4 - SaveStore.getValue(12) / 12 * 4, SaveStore.getValue(12));
			markerCount = 0;
			if (endTimer <= 0) {
				for (int i = firstVisible; i < lastVisible; i++) {
					GameSprite sprite = obstacles[i];
					sprite.update(1500, prevScrollX);
					sprite.active = false;
				}
			} else
				endTimer = 50;
			CommandBar.add(menuCommand, menuIcon);
		}
		switch (SaveStore.currentMenu()) {
		case 13:
			resetProgress();
			gameState = -1;
			nextState = -1;
			requestedScreen = 1;
			return;
		case 16:
		case 17:
			nextState = 13;
			gameState = -1;
			return;
		case 19:
			switch (SaveStore.getValue(10)) {
			case 3:
				CommandBar.add(menuCommand, menuIcon);
				if (SaveStore.getValue(3) == 0) {
					SoundPlayer.stop();
					musicState = 2;
					return;
				}
				return;
			case 4:
				gameState = -1;
				nextState = 0;
				playReady = false;
				saveProgress();
				SaveStore.setValue(7, 0);
				return;
			case 5:
				gameState = -1;
				nextState = 0;
				playReady = false;
				bestAttemptScore = 0;
				CommandBar.add(menuCommand, menuIcon);
				attemptIndex = 0;
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Carries out the screen change in requestedScreen and clears it; request 1 also drops the
	 * track arrays.
	 */
	public final void performPending() {
		switch (requestedScreen) {
		case 1:
			CommandBar.remove(menuCommand);
			CommandBar.remove(backCommand);
			MenuHandler.perform(1);
			obstacles = null;
			roadItems = null;
			System.gc();
			break;
		case 2:
			CommandBar.remove(menuCommand);
			CommandBar.remove(backCommand);
			MenuHandler.perform(2);
			break;
		case 3:
			SaveStore.showScreen(2);
			break;
		default:
			break;
		}
		requestedScreen = 0;
	}

	/**
	 * Draws the current state: the loading states draw the progress bar, the play states draw the
	 * scene back to front plus the HUD and trick box, state 7 the trophy screen, and states 8 to
	 * 10 the dialog or menu. Some draw code also changes game state; for example, the trick pause
	 * waits for trickShown.
	 */
	public final void paint(Graphics g, boolean full) {
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (gameState) {
		case 0:
		case 6:
		case 14: {
			if (loadTotal == 0)
				return;
			g.setColor(9307654);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The bar fill scales loadStep of loadTotal to the inner width, the screen width minus
			// 8.
			int barWidth = loadStep * (screenWidth - 6 - 2) / loadTotal;
			g.setColor(16777215);
			g.drawRect(3, screenHeight - 3 - 4, screenWidth - 6 - 1, 4);
			g.setColor(16776960);
			g.fillRect(4, screenHeight - 3 - 3, barWidth, 3);
			return;
		}
		case 1:
		case 3:
		case 4:
		case 5:
		case 11:
			if (assetsLoaded && playReady) {
				if (gameState == 4 && trickPhase == 1) {
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
				} else {
					if (shakeTimer > 0)
						g.translate((nextRandom(3) - 1) * 2, (nextRandom(3) - 1) * 2);
					drawBackground(g);
					drawRoadItems(g, 0);
					drawPlayer(g);
					// The launcher is drawn only while the camera is near the start.
					if (cameraX < indicatorImage.getWidth())
						drawLauncher(g);
					drawObstacles(g, 0);
					if (!demoMode)
						drawHud(g);
				}
				if (gameState == 4) {
					if (trickPhase == 2 || trickPhase == 3) {
						int boxX = (screenWidth - 35) / 2;
						int boxY;
						// The trophy box sits 39 pixels above the point four fifths down the
						// screen, but never above y 15.
						if ((boxY = screenHeight * 4 / 5 - 39) < 15)
							boxY = 15;
						g.setColor(16777215);
						g.fillRect(boxX + 1, boxY + 1, 33, 37);
						g.setColor(7169638);
						g.drawRect(boxX, boxY, 34, 38);
						Image sheet;
						if ((sheet = trophySheet) != null) {
							int iconWidth = sheet.getWidth() / 6;
							int offsetX;
							int offsetY = offsetX = (35 - iconWidth) / 2;
							// Clip to one icon of the strip and shift the strip left by trickIndex
							// icon widths.
							g.setClip(boxX + offsetX, boxY + offsetY, iconWidth, sheet.getHeight());
							g.drawImage(sheet, boxX + offsetX - trickIndex * iconWidth, boxY + offsetY, Graphics.LEFT | Graphics.TOP);
							g.setClip(0, 0, screenWidth, screenHeight);
						}
						if (multiplier > 1) {
							int numX = (screenWidth >> 1) - 17;
							drawNumber(g, multiplier, numX, boxY - 1, Graphics.LEFT | Graphics.BOTTOM);
							g.setClip(numX + 2 + 7, boxY - 1 - 9, 9, 9);
							g.drawImage(iconImage, numX + 2 - 28, boxY - 1 - 18, 0);
							g.setClip(0, 0, screenWidth, screenHeight);
							drawNumber(g, trickPoints, numX + 4 + 9 + 7, boxY - 1, Graphics.LEFT | Graphics.BOTTOM);
						} else {
							drawNumber(g, trickPoints, screenWidth >> 1, boxY - 1, Graphics.HCENTER | Graphics.BOTTOM);
						}
					}
					trickShown = true;
				}
				if (gameState == 11) {
					SaveStore.forceRedraw = true;
					TextDialog.move(0);
					TextDialog.paint(g);
					return;
				}
				break;
			}
			return;
		case 7: {
			g.setColor(9307654);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (viewPage == 0) {
				String[] lines = resultPages[viewIndex];
				g.setColor(16777215);
				g.setFont(smallFont);
				// Centres the page text vertically in listHeight, below a 7-pixel margin.
				int y = 7 + (listHeight - lines.length * smallFont.getHeight()) / 2;
				int x = screenWidth / 2;
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], x, y, Graphics.HCENTER | Graphics.TOP);
					y += smallFont.getHeight();
				}
			} else {
				int y = 7 + (listHeight - pageHeight[viewIndex]) / 2;
				int first = 0;
				// A page's trophies run from one past the previous page's last item to its own
				// last item.
				if (viewIndex > 0)
					first = pageLastItem[viewIndex - 1] + 1;
				int last = pageLastItem[viewIndex];
				for (int trophy = first; trophy <= last; trophy++) {
					boolean unlocked;
					String[] lines;
					if (unlocked = trophyUnlocked[trophy])
						lines = trophyDescriptions[trophy];
					else
						lines = lockedDescription;
					int boxWidth = screenWidth - 6;
					int iconWidth = trophySheet.getWidth() / 6;
					int iconHeight;
					int boxHeight = Math.max((iconHeight = trophySheet.getHeight()) + 7,
							4 + smallFont.getHeight() * lines.length);
					g.setColor(16777215);
					g.drawRoundRect(3, y, boxWidth - 1, boxHeight - 1, 2, 2);
					g.fillRect(4, y + 1, iconWidth + 3, boxHeight - 2);
					if (unlocked) {
						g.setClip(5, y + 2, iconWidth, iconHeight);
						g.drawImage(trophySheet, 5 - trophy * iconWidth, y + 2, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, screenWidth, screenHeight);
					} else {
						g.setColor(9868950);
						g.fillRect(5, y + 2, iconWidth, iconHeight);
						g.setColor(0);
						g.setFont(boldFont);
						g.drawString(lockedLabel, 5 + iconWidth / 2, y + 2 + (iconHeight - boldFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
					}
					g.setColor(10885131);
					int textX = iconWidth + 4;
					g.fillRect(3 + textX, y + 1, boxWidth - textX - 1, boxHeight - 2);
					g.setColor(16777215);
					g.setFont(smallFont);
					int lineY = y + 1 + 2;
					for (int i = 0; i < lines.length; i++) {
						g.drawString(lines[i], 3 + textX + 3, lineY, Graphics.LEFT | Graphics.TOP);
						lineY += smallFont.getHeight();
					}
					y += boxHeight + 2;
				}
			}
			// The arrow image holds two 5 by 5 arrows stacked; up clips the top one, and down
			// draws the image 5 pixels higher so its clip shows the lower one.
			if (canScrollUp) {
				int arrowX = screenWidth / 2 - 2;
				g.setClip(arrowX, 2, 5, 5);
				g.drawImage(arrowImage, arrowX, 2, Graphics.LEFT | Graphics.TOP);
			}
			if (canScrollDown) {
				int arrowX = screenWidth / 2 - 2;
				int arrowY = screenHeight - 8 - 2 - 5;
				g.setClip(arrowX, arrowY, 5, 5);
				g.drawImage(arrowImage, arrowX, arrowY - 5, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		case 8:
			TextDialog.paint(g);
			return;
		case 9:
			drawBackground(g);
			drawLauncher(g);
			SaveStore.forceRedraw = true;
			TextDialog.move(0);
			TextDialog.paint(g);
			return;
		case 10:
			drawBackground(g);
			SaveStore.forceRedraw = true;
			TextDialog.move(0);
			TextDialog.paint(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the sky colour, flashing white for 200 ms of every 400 while flashTimer is above 800,
	 * then tiles the distant strip, moving at a seventh of the camera speed, and the ground strip
	 * at full speed, both anchored to the ground line.
	 */
	private void drawBackground(Graphics g) {
		int groundY;
		int skyY = (groundY = screenHeight + cameraY) - groundImage.getHeight();
		skyImage.getHeight();
		g.setColor(skyColor[0], skyColor[1], skyColor[2]);
		if (flashTimer > 800 && flashTimer % 400 > 200)
			g.setColor(16777215);
		else
			g.setColor(skyColor[0], skyColor[1], skyColor[2]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int skyWidth = skyImage.getWidth();
		int groundWidth = groundImage.getWidth();
		int skyX = -(cameraX / 7 % skyWidth);
		int groundX = -(cameraX % groundWidth);
		for (; skyX < screenWidth; skyX += skyWidth)
			g.drawImage(skyImage, skyX, skyY, Graphics.LEFT | Graphics.BOTTOM);
		for (; groundX < screenWidth; groundX += groundWidth)
			g.drawImage(groundImage, groundX, groundY, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Draws the player, overlays, particles and sparks. The frame is picked by slope = 100 * velY
	 * / (velX + 1): equal speeds give 100, frame 1; above 200 is frame 0, the steepest climb, and
	 * below -200 is frame 6. Some crash states also move the player or restart flight here.
	 */
	private void drawPlayer(Graphics g) {
		int x = player.getPixelX();
		int y = screenHeight - player.getPixelY();
		player.velX = Math.max(1, player.velX);
		int slope;
		int frame;
		if ((slope = 100 * player.velY / (player.velX + 1)) > 200)
			frame = 0;
		else if (slope > 60)
			frame = 1;
		else if (slope > 30)
			frame = 2;
		else if (slope > -10)
			frame = 3;
		else if (slope > -60)
			frame = 4;
		else if (slope > -200)
			frame = 5;
		else
			frame = 6;
		Image image = null;
		if (player.state == 1 || player.state == 2) {
			image = tiltImagesRight[frame];
			// Thrusting flickers between the two image sets every 200 ms of the player timer.
			if (player.state == 1 && (player.timer / 200 & 1) == 0)
				image = tiltImagesLeft[frame];
		}
		if (player.state == 3) {
			image = crashImage;
		} else if (player.state == 4) {
			image = explodeImage;
		} else if (player.state == 7) {
			// After a cone crash (state 7) the player shakes until timer 2000, then is put back
			// into state 3 with an upward speed and timer 8000; after that it drifts left as
			// smoke.
			if (player.timer > 7999) {
				player.posX -= player.timer - 8000 + Math.max(0, (frameDelta - 20) * 100);
				image = smokeImage;
			} else if (player.timer > 2000) {
				gameState = 3;
				player.velY = 500000;
				player.timer = 8000;
				startBurst();
				endTimer = 1000;
				shakeTimer = 400;
			} else if (player.timer % 500 > 250) {
				frame = 4;
				image = tiltImagesLeft[4];
			} else {
				frame = 4;
				image = tiltImagesRight[4];
			}
		} else if (player.state == 5) {
			image = smokeImage;
		} else if (player.state == 6) {
			image = smokeImage;
			// In state 6 the player sinks once the timer passes 1000, faster on slow frames, and
			// lands at y 15 with a burst.
			if (player.getY() > 15 && player.timer > 1000) {
				player.posY -= player.timer / 2 + Math.max(0, (frameDelta - 20) * 100);
			} else if (player.getY() < 16 && player.timer < 4000) {
				startBurst();
				player.setPosition(player.getX(), 15);
			}
		}
		if (image != null) {
			if (image != rollSheet) {
				g.drawImage(image, x - cameraX, y + cameraY, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.setClip(x - cameraX - 12, y - 12 + cameraY, 25, 25);
				g.drawImage(image, x - 12 - cameraX - 25 * (frame / 7), y - 12 + cameraY - 25 * (frame % 7), 0);
				g.setClip(0, 0, screenWidth, screenHeight);
				frame %= 7;
			}
			if (flipTimer > 500) {
				g.drawImage(hubImage, x - cameraX + wheelOffsetX[frame], y + cameraY + wheelOffsetY[frame], Graphics.HCENTER | Graphics.VCENTER);
			} else if (flipTimer > 0) {
				g.drawImage(hubImage, x - cameraX + wheelOffsetX[frame] - 50 + flipTimer / 10,
						y + cameraY + wheelOffsetY[frame] + 25 - flipTimer / 20, Graphics.HCENTER | Graphics.VCENTER);
			} else if (stompTimer > 500) {
				g.drawImage(debrisImage, x - cameraX + wheelOffsetX[frame], y + cameraY + wheelOffsetY[frame], Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(smokePuffImage, x - cameraX + wheelOffsetX[frame] - player.timer / 20 % 50,
						y + cameraY + wheelOffsetY[frame] + 2 * (player.timer / 20 % 50), Graphics.HCENTER | Graphics.VCENTER);
			} else if (stompTimer > 0) {
				g.drawImage(debrisImage, x - cameraX + wheelOffsetX[frame] + stompTimer / 10 - 50,
						y + cameraY + wheelOffsetY[frame] - stompTimer / 10 + 50, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		boolean anyParticle = false;
		for (int i = 0; i < 10; i++) {
			if (particleLife[i] > 0) {
				// stage = life * 3 / 1000: a life of 1000 gives 3 and draws nothing, 667 to 999
				// draws dust, 334 to 666 a spark, and 1 to 333 dust again.
				int stage = particleLife[i] * 3 / 1000;
				Image puff = null;
				if (stage == 1)
					puff = sparkImage;
				if (stage == 0 || stage == 2)
					puff = dustImage;
				if (puff != null)
					g.drawImage(puff, particleX[i] - cameraX, screenHeight - (particleY[i] >> 10) + cameraY, Graphics.HCENTER | Graphics.VCENTER);
				anyParticle = true;
			}
		}
		if (anyParticle) {
			// Sparkles are redrawn at random spots each frame within 5 pixels of the player's
			// front, using the 9 by 9 cell at x 35 of iconImage.
			for (int i = 0; i < particleCount; i++) {
				int px = player.getPixelX() + player.width / 2 + nextRandom(11) - 5;
				int py = player.getPixelY() + nextRandom(11) - 5;
				int sx = px - cameraX;
				int sy = screenHeight - py + cameraY;
				g.setClip(sx - 4, sy - 4, 9, 9);
				g.drawImage(iconImage, sx - 35 - 4, sy - 4, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		for (int i = 0; i < 5; i++) {
			if (sparks[i].active) {
				int sx = sparks[i].getPixelX() - cameraX;
				int sy = screenHeight - sparks[i].getPixelY() + cameraY;
				g.setClip(sx - 4, sy - 4, 9, 9);
				g.drawImage(iconImage, sx - 35 - 4, sy - 4, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}

	/**
	 * Draws the bolt, then the visible obstacles from last to first, each according to its type,
	 * then the projectile; layer 0 draws every layer.
	 */
	private void drawObstacles(Graphics g, int layer) {
		if (boltActive && layer != 3) {
			// A fixed seed keeps the bolt still while the trick box is shown
			int savedSeed = this.randomSeed;
			if (gameState == 4)
				this.randomSeed = player.posY;
			// The bolt is a zigzag from its top down 21 pixels with a short branch, drawn twice
			// side by side for a 2-pixel line.
			int x0 = boltX - cameraX;
			int y0 = screenHeight - boltY + cameraY;
			g.setColor(16776960);
			int x2 = x0 + nextRandom(9);
			int y2 = y0 + 21;
			int x1 = (x0 + x2 >> 1) + nextRandom(7) - 3;
			int y1 = (y0 + y2 >> 1) + nextRandom(7) - 3;
			int branchX = x2 + x1 >> 1;
			int branchY = y2 + y1 >> 1;
			int branchEndX = branchX + nextRandom(11) - 5;
			int branchEndY = branchY + nextRandom(11) - 5;
			g.drawLine(x0, y0, x1, y1);
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(branchX, branchY, branchEndX, branchEndY);
			g.drawLine(x0 + 1, y0, x1 + 1, y1);
			g.drawLine(x1 + 1, y1, x2 + 1, y2);
			g.drawLine(branchX + 1, branchY, branchEndX + 1, branchEndY);
			if (gameState == 4)
				this.randomSeed = savedSeed;
		}
		// Reverse order draws the leftmost obstacles last, on top.
		for (int i = lastVisible - 1; i >= firstVisible; i--) {
			GameSprite sprite;
			if ((sprite = obstacles[i]).layer == layer || layer == 0) {
				int x = sprite.getPixelX() - cameraX;
				int y = screenHeight - sprite.getPixelY() + cameraY;
				int h = sprite.height;
				int w = sprite.width;
				int type = sprite.type;
				Image image = null;
				switch (type) {
				case 2:
					image = cloudImage;
					break;
				case 3:
					image = barrelImage;
					if (sprite.timer % 400 > 200)
						image = barrelFlashImage;
					if (!sprite.active)
						image = barrelImage;
					break;
				case 11:
					// The bird jitters one pixel up or down each frame.
					y = y - 1 + nextRandom(3);
					g.setColor(0);
					if (sprite.active) {
						g.drawImage(dustImage, x + w / 3 + (sprite.timer >> 4) % (w / 2), y - h * 3 / 40 + nextRandom(3), 0);
						g.drawLine(x - w / 2 + 1, y - sprite.posX % 6, x - w / 2 + 1, y + sprite.posX % 6);
					} else {
						g.drawImage(dustImage, x - w * 13 / 30 + (sprite.timer >> 3) % (w / 4),
								y - h * 5 / 8 - 2 * ((sprite.timer >> 3) % (w / 4)), 0);
						g.drawLine(x - w / 2 + sprite.timer / 50, y - h / 2 + sprite.timer / 40,
								x - w / 2 + sprite.timer / 50 + 8, y - h / 2 + sprite.timer / 40 - 1 + nextRandom(3));
					}
					g.drawImage(birdImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 12:
					image = rodImage;
					break;
				case 13:
					if (sprite.active) {
						// An active sign shows its broken image for 160 ms at each end of every
						// 800 ms cycle.
						if (sprite.timer % 800 <= 640 && sprite.timer % 800 >= 160) {
							g.drawImage(signImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
							break;
						}
						g.drawImage(signBrokenImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
				case 14:
					g.setColor(4210752);
					if (!sprite.active) {
						g.drawLine(x - (w >> 2), y + (h >> 1), x - (w >> 2) - 1 + nextRandom(3), y + h * 7 / 10);
						g.drawLine(x + (w >> 2), y + (h >> 1), x + (w >> 2) - 1 + nextRandom(3), y + h * 7 / 10);
						g.setColor(0);
						g.fillRect(x - 1 + player.timer / 30, y + (h >> 1) + player.timer / 15, 3, h / 10);
						g.fillRect(x - (w >> 3) + player.timer / 15, y + h * 7 / 10 + player.timer / 10, w >> 2, 2);
						g.drawImage(gearSpinImage, x, y + (h << 3) / 10 + player.timer / 15, Graphics.HCENTER | Graphics.TOP);
						g.drawImage(windmillImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
						break;
					}
					g.drawLine(x - (w >> 2), y + (h >> 1), x - (w >> 3), y + h * 7 / 10);
					g.drawLine(x + (w >> 2), y + (h >> 1), x + (w >> 3), y + h * 7 / 10);
					g.drawLine(x - (w >> 3) + 2, y + h * 7 / 10 + 2, x - (w >> 3) + 2, y + (h << 3) / 10 + 3);
					g.drawLine(x + (w >> 3) - 2, y + h * 7 / 10 + 2, x + (w >> 3) - 2, y + (h << 3) / 10 + 3);
					g.setColor(0);
					g.fillRect(x - 1, y + 3 * h / 5, 3, h / 10);
					g.fillRect(x - (w >> 3), y + 7 * h / 10, w >> 2, 2);
					g.drawImage(gearSpinImage, x, y + (h << 3) / 10, Graphics.HCENTER | Graphics.TOP);
					g.drawImage(windmillImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 15:
					g.drawImage(twisterImage, x - 1 + nextRandom(3), y, Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(7169638);
					// Seeding from the timer changes the twister's streaks every 200 ms instead of
					// every frame.
					this.randomSeed = sprite.timer / 200;
					for (int n = 0; n < 10; n++) {
						int sx = x - 3 * w / 4 + nextRandom(3 * w / 2);
						int sy = y - 3 * h / 4 + nextRandom(h);
						g.drawLine(sx, sy, sx - 3 + nextRandom(7), sy - 1 + nextRandom(3));
					}
					break;
				case 16:
					g.setColor(6566400);
					g.fillArc(x - 11, y - 2, w, 4, 0, 360);
					// Derrick flames keep burning after a hit while player.timer stays under 5000.
					if (sprite.active || player.timer < 5000) {
						g.setColor(4210752);
						g.fillRect(x - 1, y - h - 3, 3, h + 3);
						drawFlames(g, x, y - h - 3, 2, sprite.timer);
					}
					g.setColor(0);
					g.drawLine(x - 1, y - 51, x - 11, y - 2);
					g.drawLine(x - 1 - 1, y - 51, x - 11 - 1, y - 2);
					g.drawLine(x + 1, y - 51, x + 11, y - 2);
					g.drawLine(x + 1 + 1, y - 51, x + 11 + 1, y - 2);
					g.drawLine(x - 4, y - 33, x + 4, y - 33);
					g.drawLine(x - 4, y - 33 + 1, x + 4, y - 33 + 1);
					g.drawLine(x - 7, y - 19, x + 7, y - 19);
					g.drawLine(x - 7, y - 19 + 1, x + 7, y - 19 + 1);
					break;
				case 17: {
					g.setColor(4210752);
					g.fillRect(x - w / 2 - 3, y - h - 5, 3, h + 5);
					g.fillRect(x + w / 2, y - h - 5, 3, h + 5);
					if (sprite.active) {
						g.setColor(0);
						g.drawArc(x - w / 2 - 3, y - h - 2, w + 5, h / 5, 180, 180);
						g.drawImage(hubImage, x - w / 8, y - h + 3, 0);
						break;
					}
					g.setColor(0);
					int sag;
					// The net's sag cycles with the timer; 0 is replaced by 1 so that the arc has
					// height.
					if ((sag = h / 4 - sprite.timer / 10 % (h / 2)) == 0)
						sag = 1;
					g.drawArc(x - w / 2 - 5, y - h - 2, w + 8, Math.abs(sag), 180, 180);
					break;
				}
				default:
					break;
				}
				if (image != null)
					g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if (projectile != null && projectile.active) {
			int x = projectile.getPixelX() - cameraX;
			int y = screenHeight - projectile.getPixelY() + cameraY;
			g.drawImage(signImage, x, y - signImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Draws three smoke puffs rising at different speeds within a 20-pixel loop over a 2000 ms
	 * cycle; size 2 adds two debris pieces between 300 and 1700 ms of the cycle.
	 */
	private void drawFlames(Graphics g, int x, int y, int size, int time) {
		int t = time % 2000;
		g.drawImage(smokePuffImage, x - 3 + nextRandom(5), y - t / 25 % 20, 0);
		g.drawImage(smokePuffImage, x - 2 + nextRandom(5), y - 4 * t / 3 / 25 % 20, 0);
		g.drawImage(smokePuffImage, x - 2 + nextRandom(5), y - 5 * t / 3 / 25 % 20, 0);
		if (t > 300 && t < 1700 && size == 2) {
			g.drawImage(debrisImage, x - 6 + nextRandom(6), y - 20 - t / 25 % 20, 0);
			g.drawImage(debrisImage, x - 2 + nextRandom(5), y - 20 - 3 * t / 2 / 25 % 20, 0);
		}
	}

	/**
	 * Draws visible road items from last to first. Besides drawing, a hit type 23 item holds the
	 * player and keeps the end countdown at 4000 until its fall finishes, a hit crane pins the
	 * player to itself, and a hit wheel drains endTimer by each frame's time.
	 */
	private void drawRoadItems(Graphics g, int layer) {
		for (int i = lastRoadItem - 1; i >= firstRoadItem; i--) {
			GameSprite sprite;
			if ((sprite = roadItems[i]).layer == layer || layer == 0) {
				int x = sprite.getPixelX() - cameraX;
				int y = screenHeight - sprite.getPixelY() + cameraY;
				int w = sprite.width;
				int h = sprite.height;
				int type = sprite.type;
				Image image = null;
				switch (type) {
				case 18:
					g.setColor(6566400);
					g.fillRect(x - 7, y - 2, w + 1, 2);
					g.drawLine(x - 2, y - 37, x - 7, y - 2);
					g.drawLine(x - 2 - 1, y - 37, x - 7 - 1, y - 2);
					g.drawLine(x + 2, y - 37, x + 7, y - 2);
					g.drawLine(x + 2 + 1, y - 37, x + 7 + 1, y - 2);
					g.drawLine(x - 5, y - 18, x + 5, y - 18);
					g.drawLine(x - 5, y - 18 + 1, x + 5, y - 18 + 1);
					if (sprite.active || player.timer < 5000) {
						g.setColor(3158064);
						g.fillRect(x - 1, y - 46, 3, 13);
						g.fillArc(x - 3, y - 33 - 3, 6, 6, 180, 180);
						g.fillRect(x - 5, y - 42, 10, 2);
						g.fillRect(x - 5, y - 42 - 1, 2, 4);
						g.fillRect(x + 5, y - 42 - 1, 2, 4);
						int swing = h / 6 - sprite.timer / 3 % (h / 3);
						if (sprite.active) {
							g.setColor(0);
							g.drawLine(x - 5 + 1, y - 42 - 1, x - 5 + 1, y - 42 - 1 - Math.abs(swing));
							g.drawLine(x - 5 + 1, y - 42 + 1, x - 5 + 1, y - 42 + 1 + Math.abs(swing));
						}
					}
					if (!sprite.active) {
						int swing = h / 6 - sprite.timer / 3 % (h / 3);
						g.drawLine(x - 5 + (sprite.timer >> 3), y - 42 - 1 - Math.abs(swing) + sprite.timer / 20,
								x - 5 + (sprite.timer >> 3), y - 42 + 2 * Math.abs(swing) + sprite.timer / 20);
					}
					break;
				case 23:
					g.setColor(3158064);
					g.drawLine(x + w / 6, y - 3 * h / 4, x, y);
					g.drawLine(x + w / 6, y - 3 * h / 4, x + w / 3, y);
					g.drawLine(x + w / 6 - 1, y - 3 * h / 4, x - 1, y);
					g.drawLine(x + w / 6 + 1, y - 3 * h / 4, x + w / 3 + 1, y);
					g.setColor(4210752);
					g.fillRect(x + w / 6 - 1, y - 3 * h / 4, 3, 3 * h / 4);
					g.setColor(3158064);
					g.drawLine(x - w / 6, y - h / 4, x + 5 * w / 18 + 1, y - h / 4);
					g.fillRect(x - w / 6 - 3, y - h / 4, w / 12, h / 4);
					g.fillRect(x - w / 2, y, 9 * w / 10, 4);
					g.fillRect(x - 2 * w / 5, y - 3, w / 5, 3);
					if (sprite.active) {
						g.setColor(3158064);
						int lift = Math.abs(h / 4 - sprite.timer / 50 % h / 2);
						for (int line = 0; line < h / 13; line++) {
							g.drawLine(x - w / 3 + Math.abs(lift) / 2, y - 3 * h / 4 + lift - 1 - line,
									x + 5 * w / 12 - Math.abs(lift) / 4 + 2, y - 3 * h / 5 - lift / 2 - 1 - line);
						}
						g.drawImage(debrisImage, x - debrisImage.getWidth() / 2 + w / 2 - 1 + nextRandom(3),
								y - debrisImage.getHeight() / 2, 0);
						g.setColor(4210752);
						g.drawLine(x + 5 * w / 12 - Math.abs(lift) / 4 + rockImage.getWidth(),
								y - 3 * h / 5 - lift / 2 - 2, x + w / 2, y);
						g.fillRect(x - w / 6, y - 3 * h / 4 + lift / 2, 2, h / 2 - lift / 2 + 2);
						g.fillArc(x - w / 6 - 2, y - 3 * h / 4 + lift / 2 - 2, 6, 6, 0, 360);
						g.drawImage(starImage, x - w / 3 + Math.abs(lift) / 2 - starImage.getWidth() / 2,
								y - 3 * h / 4 + lift - 2 - starImage.getHeight() / 2, 0);
						g.drawImage(rockImage, x + 5 * w / 12 - Math.abs(lift) / 4,
								y - 3 * h / 5 - lift / 2 - 2 - rockImage.getHeight() / 2, 0);
						drawFlames(g, x - debrisImage.getWidth() / 2 + w / 2, y, 1, sprite.timer);
						break;
					}
					g.setColor(0);
					// The hit item's parts fall 1 pixel per 30 ms until they reach the ground.
					if (sprite.timer / 30 < 3 * h / 4 - 5) {
						g.fillRect(x - w / 3, y - 3 * h / 4 + sprite.timer / 30, 3 * w / 4, 3);
						g.drawImage(starImage, x - w / 3 - starImage.getWidth() / 2,
								y - 3 * h / 4 + sprite.timer / 30 - starImage.getHeight() / 2, 0);
						g.drawImage(rockImage, x + 5 * w / 12, y - 3 * h / 5 + sprite.timer / 30 - rockImage.getHeight() / 2, 0);
						drawFlames(g, x - debrisImage.getWidth() / 2 + w / 2, y, 1, sprite.timer);
						endTimer = 4000;
						if (player.getPixelX() > sprite.getPixelX() + w / 2 - 3)
							player.velX = 0;
						break;
					}
					g.fillRect(x - w / 2, y - 5, w, 2);
					g.drawImage(starImage, x - w / 2 - starImage.getWidth() / 2, y - 5 - starImage.getHeight() / 2, 0);
					g.drawImage(rockImage, x + w / 2 - rockImage.getWidth(), y - 5 - rockImage.getHeight() / 2, 0);
					drawFlames(g, x - debrisImage.getWidth() / 2 + w / 2, y, 2, sprite.timer);
					player.velX = 0;
					// After that the player bobs on it with a 2000 ms cycle.
					player.setPosition(player.getX(), sprite.getPixelY() + 38 - Math.abs((1000 - sprite.timer % 2000) / 30));
					break;
				case 24:
					if (sprite.active) {
						image = craneImage;
						if (sprite.timer % 300 > 150)
							image = gearImage;
						break;
					}
					// Seeding from player.timer makes the sparks jump every 200 ms.
					randomSeed = player.timer / 200;
					g.drawImage(gearImage, x - 3 + nextRandom(10), y - 7 + nextRandom(10), Graphics.HCENTER | Graphics.BOTTOM);
					g.drawImage(sparkImage, x - 6 + nextRandom(10), y - 4 + nextRandom(7), Graphics.HCENTER | Graphics.BOTTOM);
					g.drawImage(sparkImage, x - 6 + nextRandom(10), y - h / 2 - 4 + nextRandom(10), Graphics.HCENTER | Graphics.BOTTOM);
					g.drawImage(sparkImage, x - w / 3 - 6 + nextRandom(10), y - h / 4 - 4 + nextRandom(10), Graphics.HCENTER | Graphics.BOTTOM);
					g.drawImage(sparkImage, x + w / 3 - 6 + nextRandom(10), y - h / 4 - 4 + nextRandom(10), Graphics.HCENTER | Graphics.BOTTOM);
					player.setPosition(sprite.getX() + 1 - nextRandom(4), sprite.getPixelY() + h / 2 + nextRandom(10));
					if (particleLife[9] < 0)
						startBurst();
					break;
				case 25:
					image = wheelImage;
					if (!sprite.active)
						endTimer -= frameDelta;
					break;
				case 26:
					image = coneImage;
					break;
				case 27:
					image = rockTopImage;
					break;
				case 28: {
					image = bridgeImage;
					int t = sprite.timer >> 4;
					if (sprite.active) {
						y = y - 1 + nextRandom(2);
						g.drawImage(dustImage, x - w / 2 - t % (w / 3) - 1 + nextRandom(3),
								y - h / 4 + t % (w / 3) / 4 - 1 + nextRandom(3), 0);
						break;
					}
					g.drawImage(dustImage, x + w / 4 + nextRandom(3), y - 3 * h / 4 - t % h - nextRandom(2), 0);
					if (t % h < h / 5)
						g.drawImage(sparkImage, x + w / 4 + nextRandom(3), y - 3 * h / 4 - h - nextRandom(10), 0);
					y += 2;
					break;
				}
				default:
					break;
				}
				if (image != null)
					g.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Draws the launcher barrel for the current aim as a filled shape, then the base image. The
	 * barrel corners lie 17 units along the aim and 3 to each side of the base, scaled down from
	 * 16.16. The fill sweeps a copy of the start-to-tip edge toward the end corner, one pixel per
	 * step, with the colour fading from white by -255 / steps.
	 */
	private void drawLauncher(Graphics g) {
		int angle = sineAngle * 4096 / 262144;
		int dirX = cos(angle) * 17;
		int dirY = sin(angle) * 17;
		int sideX = sin(angle) * 3;
		int sideY = cos(angle) * 3;
		int baseX = 10 - cameraX;
		int baseY = screenHeight - 14 + cameraY;
		int startX = baseX - sideX / 65536;
		int startY = baseY - sideY / 65536;
		int tipX = baseX + (dirX - sideX) / 65536;
		int tipY = baseY - (dirY + sideY) / 65536;
		int endX = baseX + (dirX + sideX) / 65536;
		int endY = baseY - (dirY - sideY) / 65536;
		int spanX = endX - tipX;
		int spanY = endY - tipY;
		int x1 = tipX;
		int y1 = tipY;
		int x2 = startX;
		int y2 = startY;
		int red = 255;
		int green = 255;
		int blue = 255;
		// For aims of 0 to 90 degrees both span components are 0 or more, so moving x1 and x2 only
		// right or down reaches the end.
		int steps = Math.abs(spanX) + Math.abs(spanY);
		int redStep = -255 / steps;
		int greenStep = -255 / steps;
		int blueStep = -255 / steps;
		// Sweep a line across the barrel while fading from white to black
		for (int i = 0; i < steps; i++) {
			g.setColor(red, green, blue);
			red += redStep;
			green += greenStep;
			blue += blueStep;
			g.drawLine(x1, y1, x2, y2);
			// The signs of the two cross products tell which side of the span line the moving
			// corner is on, choosing an x or y step as in a line walk; ties step along the larger
			// remaining distance.
			int remainX = endX - x1;
			int remainY = endY - y1;
			int cross1 = spanX * remainY;
			int cross2 = remainX * spanY;
			if (cross1 < cross2) {
				x1++;
				x2++;
			} else if (cross1 > cross2) {
				y1++;
				y2++;
			} else if (remainX > remainY) {
				x1++;
				x2++;
			} else {
				y1++;
				y2++;
			}
		}
		g.drawImage(indicatorImage, baseX, baseY + 4, Graphics.HCENTER | Graphics.VCENTER);
	}

	// Draws a number with the digit strip of iconImage; anchor bits as in Graphics
	private void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		// Right and centre anchors need the width first: digits are counted from the highest
		// place, 8 pixels each, so 305 has 3 digits, is 24 wide and moves 12 left for HCENTER. The
		// width pass leaves divisor at the top place; a left anchor finds it in the drawing loop
		// instead.
		int divisor = 1;
		boolean started = false;
		if ((anchor & Graphics.LEFT) == 0) {
			int width = 0;
			int d = 1;
			int rest = value;
			while (d > 0) {
				int digit;
				if ((digit = rest / d) >= 10) {
					divisor = d *= 10;
					continue;
				}
				if (digit > 0 || d == 1)
					started = true;
				if (started) {
					width += 8;
					rest -= digit * d;
				}
				d /= 10;
			}
			if ((anchor & Graphics.RIGHT) > 0)
				x -= width;
			if ((anchor & Graphics.HCENTER) > 0)
				x -= width / 2;
		}
		// Digits are 9 pixels high, so BOTTOM lifts the number by 9 and VCENTER by 4.
		if ((anchor & Graphics.BOTTOM) > 0)
			y -= 9;
		if ((anchor & Graphics.VCENTER) > 0)
			y -= 4;
		while (divisor > 0) {
			int digit;
			if ((digit = value / divisor) >= 10) {
				divisor *= 10;
				continue;
			}
			if (digit > 0 || divisor == 1)
				started = true;
			if (started) {
				g.setClip(x, y, 7, 9);
				// Digit n is the 7 by 9 cell at column n % 5, row n / 5 of iconImage.
				g.drawImage(iconImage, x - digit % 5 * 7, y - digit / 5 * 9, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, screenWidth, screenHeight);
				x += 8;
				value -= digit * divisor;
			}
			divisor /= 10;
		}
	}

	/**
	 * Draws the score, the fuel bar, the marker for the next goal and the floating bonus. The bar
	 * ends 46 pixels from the right edge, leaving room for the score; its fill is fuel * width /
	 * 4000, orange while thrusting and green during a bolt flash.
	 */
	private void drawHud(Graphics g) {
		int right;
		int barWidth = (right = screenWidth - 3 - 3 - 40) - 3;
		drawNumber(g, totalScore, screenWidth - 3, 3, Graphics.RIGHT | Graphics.TOP);
		g.setColor(16711680);
		g.drawRect(3, 3, barWidth, 5);
		g.setColor(0);
		g.drawRect(2, 2, barWidth + 2, 7);
		int fill = fuel * barWidth / 4000;
		g.setColor(16777215);
		if (player.state == 1)
			g.setColor(16737280);
		if (flashTimer > 0)
			g.setColor(65280);
		g.fillRect(5, 5, fill - 4 + 1, 2);
		// Markers are passed in order: once the player is past one in flight the next comes up,
		// and an x of 0 ends the list with -1.
		if (markerCount != -1) {
			if (markerX[markerCount] < player.getX() && gameState == 3) {
				markerCount++;
				if (markerX[markerCount] == 0)
					markerCount = -1;
			} else if (markerX[markerCount] - player.getX() > 25 && markerX[markerCount] - player.getX() < 499
					&& markerX[markerCount] > 0 && !goalReached) {
				int ahead = markerX[markerCount] - player.getX();
				int markX = player.getPixelX() - cameraX + (ahead << 8) / 366;
				int markY = -(markerY[markerCount] << 8) / 427 + cameraY + screenHeight;
				int circleX = Math.min(markX, screenWidth - 14);
				int clampedY;
				int circleY = Math.min(clampedY = Math.max(markY, 12), screenHeight - 22);
				g.setColor(16711680);
				g.fillArc(circleX, circleY, 14, 14, 0, 360);
				drawNumber(g, (markerX[markerCount] - player.getX()) / 50, circleX + 4, circleY + 2, 0);
				// The first marker of level 0 on a new save shows a hint once.
				if (markerCount == 0 && !hintShown && SaveStore.getValue(12) == 0 && unlockedCount < 1 && gameState == 3) {
					hintShown = true;
					showHint(ResourceLoader.getString(125));
				}
			}
		}
		if (bonusTimer > 0) {
			int bonusX = player.getPixelX() - cameraX;
			// The bonus number rises from the player by half the screen height over its 1000 ms.
			int bonusY = screenHeight - (player.getPixelY() - cameraY + screenHeight * (1000 - bonusTimer) / 2000);
			if (multiplier < 2) {
				drawNumber(g, lastBonus, bonusX, bonusY, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				drawNumber(g, multiplier, bonusX, bonusY, Graphics.LEFT | Graphics.BOTTOM);
				g.setClip(bonusX + 7 + 2, bonusY - 9, 9, 9);
				g.drawImage(iconImage, bonusX + 2 - 28, bonusY - 18, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
				drawNumber(g, lastBonus, bonusX + 7 + 9 + 4, bonusY, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		if (multiplierTimer > 0 && gameState == 4) {
			g.setColor(16711680);
			// Centred on the width of "2X" in the bold font.
			int textX = (screenWidth - boldFont.stringWidth("2X")) / 2;
			int textY;
			if ((textY = screenHeight * 4 / 5 - 39) < 15)
				textY = 15;
			g.setFont(boldFont);
			g.drawString("" + multiplier + "X ", textX, textY, Graphics.LEFT | Graphics.TOP);
		}
	}

	// Linear congruential generator, seeded per track
	private int nextRandom(int range) {
		// Multiplier and increment are the same constant. The low 16 bits are scaled to 0 to range
		// - 1; the unsigned shift keeps this correct up to range 65536, whose product with 0xffff
		// still fits in 32 unsigned bits.
		randomSeed = -1644122275 * randomSeed - 1644122275;
		return range * (randomSeed & 0xffff) >>> 16;
	}

	/**
	 * Takes angles of 4096 per full turn, down to -4096, and returns 16.16 values from the quarter
	 * table. For example, 1500 gives quadrant (5596 * 4 / 4096) & 3 = 1 and index 476, so it reads
	 * the mirrored entry 547.
	 */
	public static final int sin(int angle) {
		int quadrant = (4096 + angle) * 4 / 4096 & 3;
		int index = angle & 0x3ff;
		switch (quadrant) {
		case 0:
			return sineTable[index];
		case 1:
			return sineTable[1023 - index];
		case 2:
			return -sineTable[index];
		case 3:
			return -sineTable[1023 - index];
		default:
			return 0;
		}
	}

	/**
	 * A quarter turn ahead of sin.
	 */
	public static final int cos(int angle) {
		return sin(angle + 1024);
	}

	/**
	 * Acts on a select in the current menu id: 16 and 17 are the level menus, 20 to 28 the result
	 * screens and after-race menus, 30 requests screen 3, and any other id replays the last
	 * summary.
	 */
	private void onSelect() {
		switch (SaveStore.currentMenu()) {
		case 16:
		case 17: {
			int item = SaveStore.selectedIndex;
			if (disabledItems[item])
				return;
			removeCommands();
			if (item == 0) {
				if (SaveStore.currentMenu() == 16) {
					showTrophyScreen(1);
					return;
				}
				showTrophyScreen(4);
				return;
			}
			SoundPlayer.stop();
			playReady = false;
			// Menu item n starts level n - 1 through screen request 1 and state 0.
			SaveStore.setValue(12, item - 1);
			currentLevel = item - 1;
			requestedScreen = 1;
			SaveStore.setMenu(19);
			gameState = -1;
			nextState = 0;
			CommandBar.add(menuCommand, menuIcon);
			return;
		}
		case 20:
			removeCommands();
			checkCupAward();
			return;
		case 21: {
			int item = SaveStore.selectedIndex;
			if (disabledItems[item])
				return;
			removeCommands();
			// Map the visible entry to its action when entries are hidden
			if (SaveStore.getValue(12) == 11)
				item++;
			// For example, away from level 11, visible item 2 becomes 4 (trophies) and 3 becomes 5
			// (level menu); on level 11, visible item 0 becomes 1 (retry).
			if (item > 1)
				item++;
			if (item > 2)
				item++;
			if (item == 0) {
				SaveStore.setValue(12, Math.min(11, SaveStore.getValue(12) + 1));
				gameState = -1;
				startRace(false);
				SaveStore.setMenu(19);
				CommandBar.add(menuCommand, menuIcon);
				return;
			}
			if (item == 1) {
				startRace(false);
				SaveStore.setMenu(19);
				CommandBar.add(menuCommand, menuIcon);
				return;
			}
			if (item == 4) {
				showTrophyScreen(2);
				return;
			}
			if (item == 5) {
				MenuHandler.setReturn(17);
				buildLevelMenu();
				return;
			}
			break;
		}
		case 22:
			removeCommands();
			clearPages();
			showAfterRaceMenu(1);
			gameState = -1;
			return;
		case 23:
			removeCommands();
			clearPages();
			MenuHandler.setReturn(17);
			buildLevelMenu();
			return;
		case 24:
			removeCommands();
			checkStarAward();
			return;
		case 25:
			removeCommands();
			requestedScreen = 2;
			return;
		case 26:
			removeCommands();
			// Outside demo mode each finished attempt moves on to the next slot before the attempt
			// menu is built.
			if (!demoMode)
				attemptIndex++;
			if (SaveStore.getValue(13) == 1) {
				showAfterRaceMenu(2);
				return;
			}
			showAfterRaceMenu(3);
			return;
		case 27:
			removeCommands();
			startRace(false);
			SaveStore.setMenu(19);
			CommandBar.add(menuCommand, menuIcon);
			return;
		case 28: {
			int item = SaveStore.selectedIndex;
			removeCommands();
			if (item == 0) {
				// Starts another attempt, or after the last one shows the attempt table and resets
				// the count.
				if (SaveStore.getValue(13) == 1) {
					attemptIndex = 0;
				} else if (attemptIndex >= SaveStore.getValue(13)) {
					showSummary(3);
					attemptIndex = 0;
					return;
				}
				startRace(false);
				SaveStore.setMenu(19);
				CommandBar.add(menuCommand, menuIcon);
				return;
			}
			break;
		}
		case 30:
			removeCommands();
			requestedScreen = 3;
			return;
		default:
			repeatSummary();
			break;
		}
	}

	/**
	 * Removes the menu commands and goes back from the current menu id: result and level menus
	 * request screen 2, and trophy screens return to the place recorded by showTrophyScreen.
	 */
	private void onBack() {
		removeCommands();
		switch (SaveStore.currentMenu()) {
		case 16:
		case 20:
		case 21:
		case 24:
		case 25:
			requestedScreen = 2;
			return;
		case 17:
		case 22:
			clearPages();
			gameState = -1;
			nextState = -1;
			showAfterRaceMenu(1);
			return;
		case 18:
			clearPages();
			MenuHandler.setReturn(16);
			buildLevelMenu();
			gameState = -1;
			return;
		case 23:
			clearPages();
			MenuHandler.setReturn(17);
			buildLevelMenu();
			gameState = -1;
			return;
		case 30:
			showSummary(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Ignored during a transition. In state 8, select either pages a text screen down or defers to
	 * update through pendingSelect, and other keys go to MenuHandler. After the intro, select
	 * queues a step and, in flight, marks thrust and records its tap time, and up and down count
	 * presses; any key during the intro skips the current phase.
	 */
	public final void keyPressed(int keyCode, int gameAction) {
		if (gameState != nextState)
			return;
		int action = mapKey(keyCode, gameAction);
		if (gameState == 8) {
			if (action == 1) {
				boolean textScreen;
				switch (SaveStore.currentMenu()) {
				case 15:
				case 18:
				case 20:
				case 24:
				case 25:
				case 26:
				case 27:
					textScreen = true;
					break;
				default:
					textScreen = false;
					break;
				}
				if (textScreen && !TextDialog.isLastPage()) {
					MenuHandler.keyPressed(Canvas.KEY_NUM8, Canvas.DOWN);
					return;
				}
				// Award screens 24 and 25 need their OK command, so select on their last page does
				// nothing.
				if (SaveStore.currentMenu() != 24 && SaveStore.currentMenu() != 25) {
					pendingSelect = true;
					return;
				}
			} else {
				MenuHandler.keyPressed(keyCode, gameAction);
			}
			return;
		}
		if (phase == -1) {
			if (action == 1) {
				pendingSteps++;
				if (gameState == 3 || gameState == 4) {
					accelerating = true;
					int i;
					// Shift the tap times left and put the newest last.
					for (i = 0; i < lastTaps.length - 1; i++)
						lastTaps[i] = lastTaps[i + 1];
					lastTaps[i] = System.currentTimeMillis();
				}
				if (gameState == 7)
					rightPresses++;
			} else if (action == 5 && secretUnlocked && !demoMode && !goalReached && SaveStore.getValue(12) != 12) {
				goalReached = true;
				distanceScore = 8000;
				stuntScore = 20000;
				bonusScore = 2000;
				totalScore = 30000;
				crash(0, 4, true);
			} else if (action == 4 && secretUnlocked && !demoMode && !goalReached && SaveStore.getValue(12) != 12) {
				goalReached = true;
				crash(0, 4, true);
			} else if (action > 11 && gameState == 1) {
				// Digit keys give action 10 plus the digit; while aiming, keys 2 and 8 do too,
				// since up and down don't apply there. A wrong digit leaves the index where it
				// was; only the timer resets it.
				if (action - 10 == secretCode[secretCodeIndex] && SaveStore.getValue(12) != 12) {
					secretCodeIndex++;
					secretCodeTimer = 3000;
				}
				// All ten digits entered: the secret opens, and a dialog in state 9 announces it.
				if (secretCodeIndex == 10) {
					secretUnlocked = true;
					secretCodeIndex = 0;
					nextState = 9;
					String text = ResourceLoader.getString(121);
					TextDialog.open(6, 6, screenWidth - 12, screenHeight - 12, 255, 1, null);
					TextDialog.setText(text);
				}
			} else if (action == 11 && secretUnlocked && !demoMode && !goalReached && SaveStore.getValue(12) != 12
					&& distanceScore < 10000) {
				fuel = 4000;
			}
			if (action == 2) {
				leftPresses++;
				return;
			}
			if (action == 3) {
				rightPresses++;
				return;
			}
		} else {
			skipRequested = true;
		}
	}

	public final void keyReleased(int keyCode, int gameAction) {
		int action = mapKey(keyCode, gameAction);
		if (gameState == 8)
			return;
		if (action == 1)
			accelerating = false;
	}

	public final void commandPressed(Command command) {
		if (gameState != 0 && gameState != 6) {
			if (gameState != nextState)
				return;
			if (command == helpCommand)
				onSelect();
			if (command == exitCommand)
				onBack();
			if (command == menuCommand) {
				obstacles = null;
				roadItems = null;
				requestedScreen = 2;
			}
			if (command == backCommand)
				onBack();
			if (command == selectCommand)
				pendingSelect = true;
			if (command == okCommand)
				onSelect();
			this.lastCommand = command;
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	public final int[][] getKeyMap() {
		return new int[][] { { Canvas.RIGHT, Canvas.DOWN } };
	}

	/**
	 * Maps keys to actions: 1 is select (key 5, or the game action Integer.MIN_VALUE), 2 up, 3
	 * down, 4 star, 5 pound, and 10 plus n for digit n. Keys 2 and 8 are up and down except while
	 * aiming, where they fall through to 12 and 18.
	 */
	private int mapKey(int keyCode, int gameAction) {
		int action = -1;
		if (keyCode == Canvas.KEY_NUM5)
			action = 1;
		else if (keyCode == Canvas.KEY_NUM2 && gameState != 1)
			action = 2;
		else if (keyCode == Canvas.KEY_NUM8 && gameState != 1)
			action = 3;
		else if (keyCode == Canvas.KEY_NUM0)
			action = 10;
		else if (keyCode == Canvas.KEY_NUM1)
			action = 11;
		else if (keyCode == Canvas.KEY_NUM2)
			action = 12;
		else if (keyCode == Canvas.KEY_NUM3)
			action = 13;
		else if (keyCode == Canvas.KEY_NUM4)
			action = 14;
		else if (keyCode == Canvas.KEY_NUM6)
			action = 16;
		else if (keyCode == Canvas.KEY_NUM7)
			action = 17;
		else if (keyCode == Canvas.KEY_NUM8)
			action = 18;
		else if (keyCode == Canvas.KEY_NUM9)
			action = 19;
		else if (keyCode == Canvas.KEY_STAR)
			action = 4;
		else if (keyCode == Canvas.KEY_POUND)
			action = 5;
		else if (gameAction == Integer.MIN_VALUE)
			action = 1;
		else if (gameAction == Canvas.UP)
			action = 2;
		else if (gameAction == Canvas.DOWN)
			action = 3;
		return action;
	}

	/**
	 * Appends in the order buildTrack finds the markers, which drawHud walks as the marker order.
	 */
	public final void addGoalMarker(int x, int y) {
		markerX[markerCount] = x;
		markerY[markerCount] = y;
		markerCount++;
	}

	/**
	 * Hints only interrupt a race in flight outside demo mode: they open a dialog in state 11 and
	 * drop queued selects.
	 */
	public final void showHint(String text) {
		if (gameState == 3 && !demoMode) {
			nextState = 11;
			TextDialog.open(6, 6, screenWidth - 12, screenHeight - 12, 255, 1, null);
			TextDialog.setText(text);
			pendingSteps = 0;
			pauseStart = System.currentTimeMillis();
		}
	}

	public final String formatValue(int first, int second, int value) {
		return "" + value;
	}

	/**
	 * The menu command isn't among these; callers remove it separately.
	 */
	public final void removeCommands() {
		CommandBar.remove(backCommand);
		CommandBar.remove(selectCommand);
		CommandBar.remove(okCommand);
		CommandBar.remove(exitCommand);
		CommandBar.remove(helpCommand);
	}

	/**
	 * Selects the last summary again under its menu id (20 or 26), so the flow it leads to runs
	 * again.
	 */
	final void repeatSummary() {
		if (lastResult == 0)
			return;
		if (lastResult == 1) {
			SaveStore.setMenu(20);
			onSelect();
			return;
		}
		if (lastResult == 2) {
			SaveStore.setMenu(26);
			onSelect();
		}
	}
}
