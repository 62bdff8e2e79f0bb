/*
 * Runs a football match on a full-screen canvas. A thread started by start() repaints about every
 * 80 ms, and paint dispatches on currentState to the splash, menu, loading or play handlers.
 * During play each frame calls updateFrame, which moves the ball, runs each side's active unit
 * through a switch on its action id, replans passing and pressure with planMoves and moves every
 * unit, and then calls drawScene, which projects everything isometrically, orders it through
 * depthSlots and draws it. Almost all state is static and shared: units holds 2 sides × 11 units ×
 * 37 ints, teams holds per-side settings and target positions, ball holds 19 ints, and bitFlags
 * holds the current match phase. loadStage must have filled actionTable, sinTable, angleTable,
 * depthSlots, ball and the spot tables before any match code runs, and releaseAssets drops them
 * again.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;


class GameCanvas extends Canvas implements Runnable {

	public static final boolean DEBUG = false;
	private static int[] dirSteps = { 0, 1, 2, 1 };
	/**
	 * Maps the low byte of a key code to action bits, because keyPressed indexes it with keyCode &
	 * 0xff. That is why negative platform codes appear here as 250..255 and 234..236, for example
	 * -2 & 0xff = 254.
	 */
	private static byte[] keyActions;
	/**
	 * Scratch space for loadShorts and readShorts; only its first two bytes are used, and it is
	 * shared, so those two methods must not run at the same time.
	 */
	private static byte[] readBuffer;
	public static int gameState;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private static Image rightPitchImage;
	private static Image leftPitchImage;
	public static final int KEY_LEFT = -2;
	public static final int KEY_RIGHT = -5;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -6;
	public static final int KEY_FIRE = -20;
	public static final int KEY_SOFT_RIGHT = -22;
	public static final int KEY_SOFT_LEFT = -21;
	private static String[] soundNames = { "whistle1", "whistle2", "crowd", "greatsave", "foul", "injury" };
	private static String[] musicNames = { "music" };
	public static SoundManager soundManager;
	public static boolean paused = false;
	public static int currentScreen;
	private static int menuSelection;
	private static int menuCount;
	private static int menuOffset;
	public static int selectedItem;
	public static int homeTeam;
	public static int awayTeam;
	private static int scrollOffset;
	private static int scrollTarget;
	public static byte[] finalScore;
	/**
	 * Indexed by levelIndex, which setState keeps in 0..10, so it needs exactly 11 entries;
	 * drawHudFrame passes the value to MenuCanvas.entryOffset to choose the text shown while
	 * loading.
	 */
	public static int[] laneOffsets = { 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3 };
	public static byte turnStep;
	private static Image[] logoImages;
	private static int hitCount;
	private static short[] shadowPixels;
	private static byte[] frameData;
	private static byte[] frameOffsets;
	private static Image fontImage;
	private static Image smallFontImage;
	private static byte fontHeight;
	private static Image arrowImage;
	private static Image cursorImage;
	private static byte[] fontWidths;
	private static Image ballImage;
	private static byte[] paletteBytes;
	public static Image playerImage;
	public static byte playerFrame;
	public static Image shadowImage;
	public static Image keeperImage;
	public static Image refereeImage;
	public static byte refereeFrame;
	private static Image flagImage;
	private static Image cardImage;
	private static Image panelImage;
	private static Image scoreboardImage;
	private static Image iconImage;
	private static byte[] playerFrameData;
	private static byte[] keeperFrameData;
	private static byte[] refereeFrameData;
	private static byte[] ballFrameData;
	private static boolean replayActive;
	private static int selectedPlayer = -1;
	private static int passTarget;
	public static int ballOwner;
	private static Image radarImage;
	private static byte[] radarData;
	private static int[] radarPositions;
	private static byte[] radarColors;
	private static byte[] kickoffLayout = { 30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5 };
	private static int[] goalMouthY = { 325, 348, 82, 103 };
	private static int[] pitchCornerX = { 98, 670, 1053, 1632 };
	private static int[] pitchCornerY = { 264, 410, 24, 169 };
	private static byte setPieceType;
	private static boolean halfTime;
	private static int matchMinutes;
	private static int matchSeconds;
	/**
	 * Index of the unit currently due to kick for each side in the shoot-out; drawScene counts it
	 * down with a wrap from 0 back to 10, skipping units whose [32] is 4, and the name panels read
	 * it.
	 */
	static int[] counts = { 10, 10 };
	/**
	 * Ten shoot-out result slots: -1 means not taken yet, 1 a goal and 0 a miss, as written by
	 * handleBallOut and by the timeout in updateFrame; drawStatusPanel turns each into a sprite
	 * frame.
	 */
	static byte[] kickResults = new byte[10];
	private static short[] goalPosts = { 312, 292, 311, 289, 1293, 42, 1292, 39 };
	private static int[] formation;
	private static byte formationIndex;
	private static int possessionTime;
	private static int restartTimer;
	private static int tickCounter;
	private static int[][] playerPositions;
	/**
	 * One row per side plus a third used by resetSprite: [0] side, [1] formation id, [2] strength,
	 * [4] team action, [5] placement counter, [6] attack direction (0 or 1), [8] goals, and
	 * [9..30] the x and y target of each of the 11 slots.
	 */
	public static int[][] teams;
	/**
	 * Per unit: [0],[1] position and [3],[4] velocity in 16.16; [2] and [5] jump height and its
	 * speed; [6] frames left in the move; [7] the unit's moving bit; [10] action, [11] follow-up
	 * action; [12] slot; [14] holds the ball; [25] facing × 4; [32] status, where 4 means the unit
	 * no longer plays; [33] name index; [34] packed attributes; [35] 32768 divided by speed.
	 */
	public static int[][][] units;
	private static byte[][] playerStates;
	private static byte[][] playerDirections;
	private static byte[][] playerFrames;
	private static int[][] playerTargets;
	private static int[] ballState;
	private static byte[] teamInputs;
	private static int[] sortOrder;
	private static byte[] drawOrder;
	private static int activeCount;
	private static boolean ballInAir;
	private static byte[] homeLineup;
	private static byte[] awayLineup;
	private static byte[] substitutes;
	public static byte difficulty;
	public static boolean extraTime;
	private static short[] replayBuffer;
	private static int replayIndex;
	private static int replayLength;
	private static int replayFrame;
	private static byte replaySpeed;
	/**
	 * Shared scratch buffer: drawStatusPanel and drawTopBar build score and time text in it, and
	 * setupTeam and updateSide have fillFormBits write eleven zone bytes into it, so its contents
	 * do not survive from one of these calls to the next.
	 */
	public static byte[] digitBuf;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static boolean cameraLocked;
	private static boolean cameraShake;
	private static int shakeTimer;
	public static boolean goalScored;
	private static int ballX;
	private static int ballY;
	private static int ballZ;
	private static int ballSpeedX;
	private static int ballSpeedY;
	private static int ballSpeedZ;
	private static int ballSpin;
	private static int ballBounce;
	private static int ballTimer;
	private static int shotAngle;
	private static int aimX;
	private static int aimY;
	private static int kickTimer;
	private static int tackleTimer;
	private static int foulTimer;
	private static int injuryTimer;
	private static int whistleTimer;
	private static int crowdTimer;
	private static int messageTimer;
	private static int messageId;
	private static int messageY;
	private static boolean homeAttacking;
	private static boolean awayAttacking;
	private static boolean kickOffPending;
	private static int kickOffTeam;
	private static byte[] directionWeights = { 50, 50, 30, 10, 10, 10, 30, 50 };
	/**
	 * Seeded with a constant; the constructor then advances it by 0 to 255 extra steps taken from
	 * the low byte of the clock, so each run starts at a different point.
	 */
	private static long randomState = -739132197L;
	private static int homeScore;
	private static int awayScore;
	private static int homeShots;
	private static int awayShots;
	private static int homeFouls;
	private static int awayFouls;
	private static int matchPeriod;
	public static int matchLength;
	private static int homeCorners;
	private static int awayCorners;
	private static int homeSaves;
	private static int awaySaves;
	private static int injuryTime;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static int cupRound;
	public static int leagueWeek;
	private static boolean penaltyMode;
	private static boolean freeKickMode;
	private static boolean cornerMode;
	private static boolean throwInMode;
	private static boolean goalKickMode;
	private static int restartX;
	private static int restartY;
	private static int restartTeam;
	private static int restartPlayer;
	private static byte restartDirection;
	private static boolean needsRedraw;
	private static boolean fullRedraw;
	private static int fadeLevel;
	private static int loadingStep;
	private static Image titleImage;
	private static Image menuImage;
	private static Image trophyImage;
	private static Image whistleImage;
	private static Image goalImage;
	private static byte[] goalTextData;
	public static boolean pauseRequested;
	public static boolean loadFinished = false;
	/**
	 * 256 entries in 16.16 covering one full turn, so 65536 is 1.0; cosine is always read as
	 * sinTable[(a + 64) & 255].
	 */
	private static int[] sinTable;
	/**
	 * 520 bytes: eight 64-entry blocks chosen by getAtan2's sign and swap bits, followed by 8
	 * values at 512 used when |dx| equals |dy|.
	 */
	private static byte[] angleTable;
	private static byte[] keyDirections = { 0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0 };
	public static boolean demoMode;
	public static boolean demoExpired = false;
	public static boolean firstRun = true;
	public static int highScore;
	public static Image splashImage;
	/**
	 * 0xRRGGBB colours indexed by the palette bytes that loadTeam copies from each team record;
	 * loadStage case 1 passes them to makeTintedImage.
	 */
	private static int[] paletteColors = { 0, 15856373, 1315607, 15790285, 15790208, 15920957, 15789888, 15851318, 15385923,
			13412399, 15839278, 15782537, 15968593, 14581563, 14904367, 12930071, 14503488, 12859689, 9836332, 15612977,
			14428714, 12393527, 11868983, 14299464, 11545667, 9835048, 10229582, 15133421, 16700892, 16626108, 16017543,
			12148888, 7619979, 6702216, 14207941, 12889234, 12884368, 11044210, 11095639, 10502218, 9910593, 10414789,
			6339716, 104873, 3837832, 34454, 9540412, 3846184, 4620345, 3372885, 14410746, 10529456, 10529456, 11325950,
			4873310, 8552585, 1315607, 11325950, 11325950, 1668548, 3955897, 5588138, 3359914, 2245785, 2244761 };
	/**
	 * Indexed the same way as paletteColors; loadStage case 1 compares two entries to decide
	 * whether the second team's kit colours clash with the first team's and a different colour
	 * pair must be used.
	 */
	private static int[] paletteGroups = { 0, 4, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0,
			0, 0, 0, 0, 4, 8, 8, 8, 0, 0, 0, 1, 1, 2, 2, 2, 8, 1, 1, 1, 4, 4, 4, 9, 4, 4, 3, 9, 9, 2, 2, 2, 2, 2, 2 };
	/**
	 * Result of intersectLines; updateUnit also writes fixed targets into intersectX directly, so
	 * it is not always a true crossing point.
	 */
	public static int intersectX;
	public static int intersectY;
	private static short[] tileMap;
	private static Image tileImage;
	private static Image backBuffer;
	private static Graphics backBufferGraphics;
	private static int mapColumns;
	private static int mapRows;
	private static int lastScrollX;
	private static int lastScrollY;
	/**
	 * Seven line segments as x1, y1, x2, y2 in map pixels; drawPitch subtracts the scroll offset
	 * from every coordinate before drawing.
	 */
	private static int[] pitchLines = { 96, 263, 576, 144, 576, 144, 1056, 23, 1056, 23, 1631, 168, 1631, 168, 1149, 287, 1149,
			287, 672, 408, 672, 408, 96, 263, 576, 144, 1149, 287 };
	/**
	 * Six segments drawn by drawPitch only while scrollX is below 671.
	 */
	private static int[] leftAreaLines = { 242, 299, 384, 263, 384, 263, 671, 336, 671, 336, 530, 371, 288, 311, 335, 299, 335, 299,
			527, 348, 527, 348, 480, 359 };
	/**
	 * Six segments drawn by drawPitch only while scrollX is above 880.
	 */
	private static int[] rightAreaLines = { 1199, 60, 1056, 93, 1056, 93, 1344, 168, 1344, 168, 1487, 132, 1247, 72, 1202, 83,
			1202, 83, 1392, 132, 1392, 132, 1439, 120 };
	private static int penaltyHomeGoals;
	private static int penaltyAwayGoals;
	private static int[] homeFitness = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private static int[] awayFitness = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static boolean gameRunning = false;
	public static byte[] saveData;
	private static int[] lastResults = { 0, 0, 0, 0 };
	private static int[] leagueTable = { 0, 0, 0, 0, 0 };

	public GameCanvas(MIDlet owner) {
		System.gc();
		setFullScreenMode(true);
		// The logical screen is fixed at 176 × 204 whatever the real display size; much of the
		// drawing code also uses these two numbers as literals.
		screenWidth = 176;
		screenHeight = 204;
		System.out.println(new StringBuffer().append("gameHeight").append(screenHeight).toString());
		// The DEMO application property enables demo mode when it equals "on" in any letter case;
		// demo mode reads the stored demo counter from the record store.
		String demoProperty = owner.getAppProperty("DEMO");
		demoMode = demoProperty != null && demoProperty.toLowerCase().equals("on");
		if (demoMode) {
			setupDemo();
		}
		gameRunning = true;
		// midlet must be set before loadGraphics below, because readResource opens every resource
		// through midlet's class.
		midlet = owner;
		currentScreen = 0;
		keyActions = new byte[256];
		readBuffer = new byte[4];
		finalScore = new byte[2];
		paletteBytes = new byte[8];
		gameState = 0;
		hitCount = 0;
		soundManager = new SoundManager(midlet);
		System.out.println("loading sound");
		// Six effect names and one music name are handed over with their counts;
		// SoundManager.playAmr and playMidi later refer to them by index.
		SoundManager.loadSounds(soundNames, 6, musicNames, 1);
		System.out.println("loadED sound");
		teams = new int[3][32];
		// 2 sides × 11 units × 37 ints per unit; the individual slots are listed at the units
		// field.
		units = new int[2][11][37];
		needsRedraw = true;
		menuCanvas = new MenuCanvas(this);
		for (int key = 0; key < 256; key++) {
			keyActions[key] = 0;
		}
		// key code -> action bits
		keyActions[KEY_NUM2] = K_UP;
		keyActions[KEY_NUM8] = K_DOWN;
		keyActions[KEY_NUM4] = K_LEFT;
		keyActions[KEY_NUM6] = K_RIGHT;
		keyActions[KEY_NUM5] = K_FIRE;
		// Keys 1, 3, 7 and 9 produce two direction bits at once: 5 is K_LEFT|K_UP, 6 is
		// K_RIGHT|K_UP, 9 is K_LEFT|K_DOWN and 10 is K_RIGHT|K_DOWN.
		keyActions[KEY_NUM1] = 5;
		keyActions[KEY_NUM3] = 6;
		keyActions[KEY_NUM7] = 9;
		keyActions[KEY_NUM9] = 10;
		keyState = 0;
		keyActions[KEY_POUND] = K_FIRE;
		// Value 32 is the shot bit (0x20) that updateFrame tests while a unit holds the ball or
		// takes an aimed kick.
		keyActions[KEY_STAR] = 32;
		// These indexes are the negative key constants after & 0xff: 254 is -2 (left), 251 is -5
		// (right), 255 is -1 (up), 250 is -6 (down) and 236 is -20 (fire).
		keyActions[254] = K_LEFT;
		keyActions[251] = K_RIGHT;
		keyActions[255] = K_UP;
		keyActions[250] = K_DOWN;
		keyActions[236] = K_FIRE;
		// 234 is -22 and 235 is -21, the two soft keys; 64 is the bit that paint turns into a
		// pause request during play, and 32 is the shot bit.
		keyActions[234] = 64;
		keyActions[235] = 32;
		try {
			logoImages = new Image[6];
			// Loads logo0 to logo2 into slots 0 to 2; when n is 3 the background goes into slot 4,
			// so slots 3 and 5 stay null. Any exception stops the loop and leaves the remaining
			// slots null.
			for (int n = 0; n < 4; n++) {
				if (n != 3) {
					logoImages[n] = Image.createImage(new StringBuffer().append("/png/logo").append(n).append(".png")
							.toString());
				} else {
					System.gc();
					System.gc();
					logoImages[n + 1] = Image.createImage("/png/bg_b.png");
				}
			}
		} catch (Exception ex) {
		}
		loadingStep = 4;
		halfTime = false;
		loadGraphics();
		digitBuf = new byte[30];
		System.gc();
		tickCounter = 0;
		// advance the generator by a time-dependent amount
		for (int n = (int) System.currentTimeMillis() & 0xff; n > 0; n--) {
			nextRandom();
		}
		// State 0 stores the current time so that runSplashState can switch logos every 2 seconds.
		setState(0);
		// paint draws nothing until this is set, so it must come after every table above is built.
		ready = true;
		pauseRequested = false;
	}

	public static byte stateValue;
	public static int refreshCount;
	public static boolean matchActive;
	public static boolean introShown;

	private static void loadGraphics() {
		loadForms();
	}

	private static void setupDemo() {
		readDemoCounter();
		matchActive = true;
	}

	/**
	 * team[0] chooses which side's units are placed; placePieces with reposition true moves idle
	 * units straight to their spots.
	 */
	private static void resetFormation(int[] team) {
		placePieces(units[team[0]], team, true);
	}

	/**
	 * Creates the thread only when none is running. stop() just clears gameThread, and run's loop
	 * ends at its next test of gameThread != null.
	 */
	public synchronized void start() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public synchronized void stop() {
		gameThread = null;
	}

	/**
	 * Linear congruential pseudo-random number generator.
	 */
	public static int nextRandom() {
		// The state is 64 bits wide and wraps silently; the result is bits 16 to 47, so callers
		// take small ranges with masks such as & 7 or & 0xff and must allow for negative results.
		randomState = randomState * 1103515245L + 12345L;
		return (int) (randomState >> 16);
	}

	/**
	 * Reads up to size bytes into a new array. A short resource leaves the tail zero, and any
	 * failure, including a resource that does not exist (the stream is then null), returns null
	 * instead of throwing.
	 */
	public static byte[] readResource(final String path, final int size) {
		try {
			final InputStream input = midlet.getClass().getResourceAsStream(path);
			final byte[] data = new byte[size];
			int offset = 0;
			int remaining = size;
			int bytesRead;

			// read can return fewer bytes than asked for, so the loop keeps reading until size
			// bytes are in or the stream reports -1.
			while (remaining > 0 && (bytesRead = input.read(data, offset, remaining)) >= 0) {
				offset += bytesRead;
				remaining -= bytesRead;
			}

			input.close();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Reads a binary resource as an array of 16-bit little-endian shorts.
	 *
	 * @param path       resource path
	 * @param byteLength total byte length (byteLength/2 values are read)
	 * @param target     pre-allocated result array
	 */
	public static void loadShorts(final String path, final int byteLength, final short[] target) {
		try {
			final InputStream input = midlet.getClass().getResourceAsStream(path);

			for (int i = 0; i < byteLength >> 1; i++) {
				int offset = 0;
				int remaining = 2;
				// Collects exactly two bytes per value, because a single read may return only one;
				// at end of stream it stops and stores whatever readBuffer holds.
				for (;;) {
					final int read = input.read(readBuffer, offset, remaining);
					if (read > 0) {
						remaining -= read;
						offset += read;
					}
					if (remaining <= 0 || read == -1) {
						break;
					}
				}
				// Little-endian: bytes 0x34 then 0x12 give 0x1234, and values above 0x7FFF come
				// out negative through the short cast.
				target[i] = (short) (((readBuffer[0] & 255) >> 0) | ((readBuffer[1] & 255) << 8));
			}

			input.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns a short[] of (byteLength/2) elements read from the resource.
	 *
	 * @param path       resource path
	 * @param byteLength total byte length
	 */
	public static short[] readShorts(final String path, final int byteLength) {
		// Same decoding as loadShorts, but it allocates the array and returns null instead of
		// leaving a partial target when anything fails.
		try {
			final InputStream input = midlet.getClass().getResourceAsStream(path);
			final short[] result = new short[byteLength >> 1];

			for (int i = 0; i < byteLength >> 1; i++) {
				int offset = 0;
				int remaining = 2;
				for (;;) {
					final int read = input.read(readBuffer, offset, remaining);
					if (read > 0) {
						remaining -= read;
						offset += read;
					}
					if (remaining <= 0 || read == -1) {
						break;
					}
				}
				result[i] = (short) (((readBuffer[0] & 255) >> 0) | ((readBuffer[1] & 255) << 8));
			}

			input.close();
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Computes a CRC-32 over {@code data[offset-4 .. end-1]}, i.e. including the
	 * four bytes in front of {@code offset} (the PNG chunk type).
	 */
	private static int computeCrc(final byte[] data, final int offset, final int end) {
		final int start = offset - 4;
		final int length = end - start;
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < length; i++) {
			// Bitwise table-free CRC-32 with the reflected polynomial 0xEDB88320 that PNG uses:
			// each byte is folded into the low 8 bits and shifted through eight steps.
			int t = (crc ^ (data[i + start] & 255)) & 255;
			for (int j = 0; j < 8; j++) {
				if ((t & 1) != 0) {
					t = (int) (0xEDB88320L ^ (t >>> 1));
				} else {
					t >>>= 1;
				}
			}
			crc = t ^ (crc >>> 8);
		}
		// PNG stores the inverted register, so the caller can write this value directly after the
		// chunk data.
		return ~crc;
	}

	/**
	 * Copies one piece of packed data into {@code buffer} and creates an image from it.
	 * {@code header[0..3]} holds the little-endian destination offset in {@code buffer},
	 * {@code header[4..7]} the little-endian piece length; the pieces follow from byte 8.
	 *
	 * @param buffer      image bytes that receive the piece
	 * @param header      packed data
	 * @param imageLength number of bytes of {@code buffer} passed to createImage
	 * @param index       zero-based piece index
	 */
	public static Image createPackedImage(final byte[] buffer, final byte[] header, final int imageLength, final int index) {
		final int offset = ((header[0] & 255) >> 0) | ((header[1] & 255) << 8) | ((header[2] & 255) << 16) | ((header[3] & 255) << 24);
		final int length = ((header[4] & 255) >> 0) | ((header[5] & 255) << 8) | ((header[6] & 255) << 16) | ((header[7] & 255) << 24);
		// The source of piece index is 8 + length × index, so with length 40 piece 2 is copied
		// from header bytes 88 to 127 to the offset read from header[0..3].
		System.arraycopy(header, 8 + length * index, buffer, offset, length);
		return Image.createImage(buffer, 0, imageLength);
	}

	/**
	 * Recolours a loaded PNG by replacing palette entries 1-3 with shades of {@code colorB}
	 * and entries 4-6 with shades of {@code colorA} (each shade darker than the one before),
	 * then recomputes the CRC of the palette chunk.
	 * The big-endian palette length is read from bytes 33..36; the palette data starts at 41.
	 *
	 * @param data       raw PNG bytes (modified in place)
	 * @param dataLength total byte length to pass to createImage
	 * @param colorA     first source colour (0xRRGGBB)
	 * @param colorB     second source colour (0xRRGGBB)
	 *
	 * @return a new Image, or null if Image.createImage throws
	 */
	public static Image makeTintedImage(final byte[] data, final int dataLength,
		final int colorA, final int colorB) {
		Image img = null;

		// A PNG starts with an 8-byte signature and a 25-byte IHDR chunk, so the next chunk's
		// length sits at bytes 33 to 36, its type at 37 to 40 and its data from 41; this method
		// expects that chunk to be the palette.
		final int plteDataLen = ((data[33] & 255) << 24)
			| ((data[34] & 255) << 16)
			| ((data[35] & 255) << 8)
			| (data[36] & 255);

		for (int shadeLevel = 0; shadeLevel < 3; shadeLevel++) {
			for (int channelIdx = 0; channelIdx < 3; channelIdx++) {

				// ── Shade from colorA ──
				int darkenedA = (colorA >> (2 - channelIdx) * 8) & 255;
				// Darkening per shade is (50 − 10s) × s, so shades 0, 1 and 2 subtract 0, 40 and
				// 60; a channel of 200 becomes 200, 160 and 140, and results below 0 are clamped.
				darkenedA -= (50 - 10 * shadeLevel) * shadeLevel;
				if (darkenedA < 0) {
					darkenedA = 0;
				}
				// channelIdx 0 takes bits 16 to 23 (red). colorA fills palette entries 4 to 6
				// (byte offsets 12, 15 and 18 into the palette data) and colorB fills entries 1 to
				// 3.
				data[41 + (12 + shadeLevel * 3) + channelIdx] = (byte) (darkenedA & 255);

				// ── Shade from colorB ──
				int darkenedB = (colorB >> (2 - channelIdx) * 8) & 255;
				darkenedB -= (50 - 10 * shadeLevel) * shadeLevel;
				if (darkenedB < 0) {
					darkenedB = 0;
				}
				data[41 + (3 + shadeLevel * 3) + channelIdx] = (byte) (darkenedB & 255);
			}
		}

		// ── Recompute PLTE chunk CRC ──
		int crc = computeCrc(data, 41, 41 + plteDataLen);
		data[41 + plteDataLen + 0] = (byte) ((crc >> 24) & 255);
		data[41 + plteDataLen + 1] = (byte) ((crc >> 16) & 255);
		data[41 + plteDataLen + 2] = (byte) ((crc >> 8) & 255);
		data[41 + plteDataLen + 3] = (byte) ((crc >> 0) & 255);

		try {
			img = Image.createImage(data, 0, dataLength);
		} catch (Exception ex) {
			img = null;
		}

		return img;
	}

	/**
	 * Formats a time in hundredths of a second as "M:SS.hh" followed by a terminating 0.
	 *
	 * @param time time in hundredths of a second (6000 = 1 minute)
	 * @param dest byte array, at least 8 elements
	 */
	public static void formatTime(final int time, final byte[] dest) {
		final int minutes = time / 6000;
		int remaining = time % 6000;
		// Minutes are kept to 4 bits, so 16 minutes or more wrap around. Example: 7523 gives
		// minutes 1 and remaining 1523, and the loop writes 3, 2, '.', 5, 1, ':' from index 6
		// down, giving "1:15.23".
		dest[0] = (byte) ((minutes & 15) + 48);
		dest[7] = 0;

		for (int i = 6; i >= 1; i--) {
			if (i == 4) {
				dest[i] = 46; // '.'
			} else if (i == 1) {
				dest[i] = 58; // ':'
			} else {
				dest[i] = (byte) ((remaining % 10) + 48);
				remaining /= 10;
			}
		}
	}

	/**
	 * Fills 64 entries of the angle table starting at {@code tableOffset}; the value starts at
	 * {@code startValue} and grows by {@code step} for every set bit read from {@code bits},
	 * beginning at byte 16, most significant bit first.
	 */
	private static void unpackAngleRow(byte[] bits, int startValue, int tableOffset, int step) {
		int value = startValue;
		int byteIndex = 16;
		int bit = 7;
		for (int n = 0; n < 64; n++) {
			angleTable[n + tableOffset] = (byte) value;
			// byteIndex restarts at 16 on every call, so all eight rows follow the same 64-bit
			// pattern and differ only in their start value and step.
			if ((bits[byteIndex] & 1 << bit) != 0) {
				value += step;
			}
			if (--bit < 0) {
				bit = 7;
				byteIndex++;
			}
		}
	}

	/**
	 * Builds a 256-entry sine table (16.16 fixed point) from the quarter wave stored
	 * in /bin/sin.bin; the second half is the negated first half.
	 */
	private static void buildSineTable() {
		sinTable = new int[256];
		byte[] quarterWave = readResource("/bin/sin.bin", 128);
		int index = 0;
		for (int half = 0; half < 2; half++) {
			int step = 2;
			int sample = 0;
			int offset = 0;
			// Samples 0 to 63 read offsets 0 to 126. Sample 64 is the peak 65536, which does not
			// fit 16 bits, and reverses step, so sample 65 reads offset 126 again and sample 127
			// reads offset 2: the quarter wave is mirrored around index 64.
			while (sample < 128) {
				int value;
				if (sample == 64) {
					value = 65536;
					step = -step;
				} else {
					// The two bytes are combined without sign extension, so stored values range
					// over 0 to 65535.
					value = quarterWave[offset + 0] & 0xff | (quarterWave[offset + 1] & 0xff) << 8;
				}
				// The second pass writes indexes 128 to 255 with the same values negated.
				if (half == 1) {
					value = -value;
				}
				sinTable[index] = value;
				index++;
				sample++;
				offset += step;
			}
		}
		System.gc();
	}

	/**
	 * Intersects the line through (x1,y1)-(x2,y2) with the line through (x3,y3)-(x4,y4).
	 * On success the point is stored in intersectX / intersectY.
	 *
	 * @return false if the lines are parallel
	 */
	public static boolean intersectLines(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int numerator = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3);
		int denominator = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
		if (denominator == 0) {
			return false;
		}
		// ratio is the crossing's position along the first line in 1/256 steps, so a crossing
		// halfway gives 128 and intersectX = x1 + (x2 − x1) / 2; it is not clamped, so the point
		// can lie beyond either segment.
		int ratio = (numerator << 8) / denominator;
		intersectX = x1 + (ratio * (x2 - x1) >> 8);
		intersectY = y1 + (ratio * (y2 - y1) >> 8);
		return true;
	}

	private static void initTileMap(Image tiles, short[] map, int columns, int rows) {
		tileImage = tiles;
		tileMap = map;
		mapColumns = columns;
		mapRows = rows;
		lastScrollX = Integer.MAX_VALUE;
		lastScrollY = Integer.MAX_VALUE;
		// screen size rounded up to 16 pixels plus one extra tile row and column
		backBuffer = Image.createImage((screenWidth + 16 - 1 >> 4 << 4) + 16, (screenHeight + 16 - 1 >> 4 << 4) + 16);
		backBufferGraphics = backBuffer.getGraphics();
	}

	private static void releaseTileMap() {
		tileImage = null;
		tileMap = null;
		backBufferGraphics = null;
		backBuffer = null;
	}

	/** Draws the pitch markings visible at the given scroll position. */
	private static void drawPitch(int scrollX, int scrollY, Graphics graphics) {
		// The whole logical screen is cleared to the pitch colour first, so markings drawn
		// afterwards need no background of their own.
		graphics.setColor(442369);
		graphics.setClip(0, 0, 176, 204);
		graphics.fillRect(0, 0, 176, 204);
		graphics.setColor(16777215);
		for (int n = 0; n < 28; n += 4) {
			graphics.drawLine(pitchLines[n + 0] - scrollX, pitchLines[n + 1] - scrollY, pitchLines[n + 2] - scrollX, pitchLines[n + 3] - scrollY);
		}
		// The scrollX ranges below limit each marking and image to a band of scroll positions; all
		// coordinates are map pixels and are shifted by the scroll offset.
		if (scrollX < 671) {
			for (int n = 0; n < 24; n += 4) {
				graphics.drawLine(leftAreaLines[n + 0] - scrollX, leftAreaLines[n + 1] - scrollY, leftAreaLines[n + 2] - scrollX, leftAreaLines[n + 3] - scrollY);
			}
		}
		if (scrollX > 880) {
			for (int n = 0; n < 24; n += 4) {
				graphics.drawLine(rightAreaLines[n + 0] - scrollX, rightAreaLines[n + 1] - scrollY, rightAreaLines[n + 2] - scrollX, rightAreaLines[n + 3] - scrollY);
			}
		}
		if (scrollX > 591 && scrollX < 961) {
			graphics.drawArc(767 - scrollX, 191 - scrollY, 194, 49, 0, 360);
		}
		if (scrollX > 951) {
			graphics.drawImage(rightPitchImage, 1127 - scrollX, 116 - scrollY, 20);
		}
		if (scrollX < 590) {
			graphics.drawImage(leftPitchImage, 444 - scrollX, 273 - scrollY, 20);
		}
		if (scrollX > 686 && scrollX < 864) {
			graphics.fillRect(862 - scrollX, 215 - scrollY, 2, 2);
		}
		if (scrollX > 300 && scrollX < 478) {
			graphics.fillRect(476 - scrollX, 310 - scrollY, 2, 2);
		}
		if (scrollX > 1068 && scrollX < 1246) {
			graphics.fillRect(1244 - scrollX, 118 - scrollY, 2, 2);
		}
	}

	/** Looks up the angle of the vector (dx, dy) in the angle table. */
	private static int getAtan2(int dx, int dy) {
		// Bit 0x100 marks negative dx, 0x80 negative dy and 0x40 a swap when |dy| < |dx|; each
		// combination picks a 64-byte block of angleTable, and (small << 6) / large, from 0 to 63,
		// picks the entry inside it.
		int octant = 0;
		if (dx < 0) {
			octant |= 0x100;
			dx = -dx;
		}
		if (dy < 0) {
			octant |= 0x80;
			dy = -dy;
		}
		int angle;
		// Equal magnitudes, including dx = dy = 0, read one of the extra entries at 512 + (octant
		// >> 6), which is 512, 514, 516 or 518.
		if (dx == dy) {
			angle = angleTable[512 + (octant >> 6)] & 0xff;
		} else {
			if (dy < dx) {
				octant |= 0x40;
				int swap = dx;
				dx = dy;
				dy = swap;
			}
			if (dy == 0) {
				angle = angleTable[octant] & 0xff;
			} else {
				// Example: dx 3, dy −6 sets 0x80, keeps the order because 6 > 3, and reads entry
				// (3 << 6) / 6 + 128 = 160.
				angle = angleTable[(dx << 6) / dy + octant] & 0xff;
			}
		}
		return angle;
	}
    private static Image penaltiesImage;
    private static byte[] penaltiesData;
    private static int[] spot;
    private static int[] defaultBounds = {325, 348, 82, 103};
    private static boolean needsUpdate;
    private static int[] ball;
    private static int[][] activeRows;
    private static byte[][] columnSpots;
    private static byte[][] rowSpots;
    private static int currentSide;
    private static int shortPassTarget;
    private static int fallbackTarget;
    private static int forwardTarget;
    private static boolean hasTarget;
    private static boolean hasMoved;
    private static int currentUnit;
    private static int currentTeam;
    private static int activeSlot;
    private static int sidesSwapped;
    private static boolean shotCharging;
    private static boolean shotReleased;
    private static boolean passCharging;
    private static boolean passReleased;
    private static int selectTimer;
    private static boolean secondaryFlag;
    public static Image flagsImage;

    // Integer square root by Newton iteration
    private static int isqrt(int value)
    {
        // Returns 1, not 0, for zero and negative input, so callers that divide by the result
        // never divide by zero.
        if (value <= 0)
        {
            return 1;
        }
        else
        {
            // Newton steps from value downward until the guess stops falling. For 10 the guesses
            // are 10, 5, 3 and then 3 again, so it returns 3, the floor of the square root.
            int guess1 = value;
            int guess2;
            do
            {
                guess2 = guess1;
                guess1 = (guess2 + value / guess2) >> 1;
            } while (guess1 < guess2 && guess1 > 0);
            return guess1;
        }
    }

    private static void drawStatusPanel(Graphics g, int baseX, int topY)
    {
        int side;
        int other;
        // In the shoot-out (shootoutMode or state 9) side 0 is always shown first; otherwise
        // sidesSwapped decides which side's score is on the left.
        if (shootoutMode || currentState == 9)
        {
            side = 0;
            other = 1;
        }
        else
        {
            side = sidesSwapped;
            other = sidesSwapped ^ 1;
        }
        
        // Slot 8 of each teams row is the goal count that scoreGoal increments.
        int score1 = teams[side][8];
        int score2 = teams[other][8];

        int score_offset = 0;
        // Builds a 13-character field: index 4 and 5 hold the first score's tens and units, 6 a
        // '-', and 7 or 8 the second score. For 12 and 3 outside the shoot-out the text reads "
        // 12-3".
        for (int i = 0; i < 13; i++)
        {
            digitBuf[score_offset + i] = 0x20;
        }
        for (int i = 0; i < 3; i++)
        {
            digitBuf[score_offset + i] = 0x20;
            digitBuf[score_offset + i + 10] = 0x20;
        }
        digitBuf[score_offset + 5] = (byte)(score1 % 10 + 48);
        int score1Tens = score1 / 10;
        if (score1Tens >= 1)
        {
            digitBuf[score_offset + 4] = (byte)(score1Tens + 48);
        }
        digitBuf[score_offset + 6] = 0x2d;
        int slotOff = 7;
        int score2Tens = score2 / 10;
        if (score2Tens >= 1)
        {
            digitBuf[score_offset + 7] = (byte)(score2Tens + 48);
            slotOff = 8;
        }
        else if (shootoutMode || currentState == 9)
        {
            slotOff = 8;
        }
        digitBuf[score_offset + slotOff] = (byte)(score2 % 10 + 48);
        digitBuf[score_offset + slotOff + 13] = 0;
        int scoreTextY = topY + 4;
        // In the shoot-out the two scores go on separate rows at x 30 instead of one line, and a
        // row of kick results is drawn beside them.
        if (shootoutMode || currentState == 9)
        {
            MenuCanvas.drawUtf8Text(g, digitBuf, score_offset, 3, 5, scoreTextY - 3, 20);
            MenuCanvas.drawUtf8Text(g, digitBuf, score_offset + 10, 3, 5, scoreTextY + MenuCanvas.charMap[377] + 3, 20);
            MenuCanvas.drawUtf8Text(g, digitBuf, score_offset + 4, 2, 30, scoreTextY - 3, 20);
            MenuCanvas.drawUtf8Text(g, digitBuf, score_offset + 7, 2, 30, scoreTextY + MenuCanvas.charMap[377] + 3, 20);
            
            // The first byte of penaltiesData is the width of one result sprite, used here as the
            // column spacing.
            int fontWidth = penaltiesData[0];
            int rightMargin = 2;
            int rowGap = 15;
            for (int i = 9; i != -1; i--)
            {
                // kickResults[0] is read when i is 9 and lands in the leftmost column of the upper
                // row. Values -1, 0 and 1 map to sprite frames 0, 1 and 2, and any other value is
                // used as the frame unchanged.
                byte moveValue = kickResults[9 - i];
                if (moveValue == -1)
                {
                    moveValue = 0;
                }
                else if (moveValue == 1)
                {
                    moveValue = 2;
                }
                else if (moveValue == 0)
                {
                    moveValue = 1;
                }
                // Columns pair results by i >> 1 from the right edge: i 0 and 1 share the
                // rightmost column at baseX + 88 − (w + 1), and i 8 and 9 the leftmost at baseX +
                // 88 − 5(w + 1).
                int boxX = baseX + 90 - rightMargin - (((i >> 1) + 1) * (fontWidth + 1));
                // Two rows: even indexes go on the lower row
                int boxY = topY + 2 + 2 + ((i & 1) ^ 1) * rowGap;
                drawSprite(g, penaltiesImage, penaltiesData, moveValue, boxX, boxY, true);
            }
        }
        else
        {
            MenuCanvas.drawUtf8Text(g, digitBuf, 0, 13, baseX + 20, topY, 20);
            // The flag sheet is loaded the first time it is needed; an IOException leaves
            // flagsImage null.
            if (flagsImage == null)
            {
                try
                {
                    flagsImage = Image.createImage("/png/flags.png");
                }
                catch (IOException io)
                {
                }
            }
            int flagY = 9;
            int flag1X = 40;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x55);
            g.fillRect(flag1X, flagY, 25, 15);
            g.setClip(flag1X, flagY, 23, 15);
            // The flag sheet is a vertical strip of 15-pixel rows; the clip exposes one 23 × 15
            // cell, and the image is shifted up by 15 × team index, so team 3 draws from y 9 − 45.
            g.drawImage(flagsImage, flag1X, flagY - (15 * MenuCanvas.leftTeam), 0);
            int flag2X = 110;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x55);
            g.fillRect(flag2X, flagY, 25, 15);
            g.setClip(flag2X, flagY, 23, 15);
            g.drawImage(flagsImage, flag2X, flagY - (15 * MenuCanvas.rightTeam), 0);
        }
    }

    /**
     * Prepares a side for a new period: stores the side and attack direction, rebuilds the spot
     * tables for both possession cases, reads the formation's zone bytes and resets every unit,
     * except that units whose [32] is 3 go to action 45. Each unit's zone byte ends up in [15].
     */
    private static void setupTeam(int[] team, int side, int direction)
    {
        team[0] = side;
        team[6] = direction;
        team[4] = 0;
        team[3] = 0;
        buildRowsForSide(team, columnSpots, rowSpots);
        fillFormBits(team[1], digitBuf);
        // fillFormBits must run before this loop, because the loop copies digitBuf[i] into each
        // unit's [15].
        for (int i = 0; i < 11; i++)
        {
            if (units[side][i][32] != 3)
            {
                initPieceState(units[side][i], team, i);
            }
            else
            {
                setAction(units[side][i], teams[side], 0, 0, 45);
            }
            units[side][i][15] = digitBuf[i];
        }
    }

    /**
     * Refreshes spot tables and zone bytes after a resume without resetting any unit.
     */
    private static void updateSide(int[] team, int side)
    {
        int waiting = 0;
        buildRowsForSide(team, columnSpots, rowSpots);
        fillFormBits(team[1], digitBuf);
        for (int i = 0; i < 11; i++)
        {
            units[side][i][15] = digitBuf[i];
            if (units[side][i][10] != 3)
            {
                waiting = 1;
            }
        }
        // When all eleven units are idle (action 3), team action is 9 and this side is in
        // possession, the unit from findPieceSlot(side, 5) is put beside the ball.
        if (waiting == 0 && team[4] == 9 && currentSide == side)
        {
            int idx = findPieceSlot(side, 5);
            // 131072 and 196608 are 2 and 3 units in 16.16, so the unit stands 2 units left of the
            // ball in the left half and 3 units right of it otherwise.
            int target = ball[0] < 3145728 ? ball[0] - 131072 : ball[0] + 196608;
            setPosition(units[side][idx], target, ball[1]);
            setAction(units[side][idx], team, 0, 0, 23);
        }
    }

    private static int findPieceSlot(int side, int md)
    {
        int low;
        // 3145728 is the middle of the pitch in 16.16 fixed point
        if ((ball[0] < 3145728 && teams[side][6] == 1) || (ball[0] > 3145728 && teams[side][6] == 0))
        {
            low = md + 1;
        }
        else
        {
            low = md - 1;
        }
        // Looks for units with status [32] below 3 whose zone byte [15] equals md or md ± 1, the
        // neighbour chosen above by ball half and attack direction. Later matches overwrite
        // earlier ones, so the highest index wins.
        int idx1 = -1, idx2 = -1;
        for (int k = 0; k < 11; k++)
        {
            if (units[side][k][32] < 3)
            {
                if (units[side][k][15] == low)
                {
                    idx2 = k;
                }
                if (units[side][k][15] == md)
                {
                    idx1 = k;
                }
            }
        }
        // Falls back from the neighbouring zone to md itself, and then to unit 9 when no unit has
        // either zone.
        if (idx2 == -1)
        {
            idx2 = idx1;
        }
        if (idx2 == -1)
        {
            idx2 = 9;
        }
        return idx2;
    }

    private static void placePieces(int[][] pieces, int[] team, boolean reposition)
    {
        boolean skipped  = false;
        boolean isInMotion = false;
        int clampMode;
        if (team[4] == 12)
        {
            clampMode = 1;
        }
        else
        {
            clampMode = 0;
        }
        int side = team[0];
        // Each spot-table row stores 4 bytes per unit at (k << 2) + coord, with coord =
        // currentSide × 2 + side; unit 3 of side 0 with currentSide 1 reads byte 14.
        int coord = (currentSide << 1) + side;
        // ball[9] and ball[10] are the ball's tile column (0..23) and row (0..31), so the chosen
        // rows give every unit's spot for the current ball cell.
        byte[] coordRow = columnSpots[ball[9]];
        byte[] depthRow = rowSpots[ball[10]];
        for (int k = 0; k < 11; k++)
        {
            spot[0] = ((coordRow[(k << 2) + coord] & 0xff) << 16);
            spot[1] = ((depthRow[(k << 2) + coord] & 0xff) << 16);
            // Unit 0 is never moved away from the ball; the others are clamped when their side is
            // not in possession or the team action is 12 (clamp mode 1).
            if (k != 0 && (currentSide != side || clampMode == 1))
            {
                clampPosition(spot, clampMode);
            }
            // With reposition, units busy in the listed actions or with status 2 to 4 keep their
            // place. Among them, actions 22, 12, 26, 32 and 28 are advanced by [6] frames of their
            // velocity and switched to their follow-up action. Every other unit jumps to its spot
            // and idles.
            if (reposition)
            {
                int state = pieces[k][10];
                if (state == 13 || state == 12 || state == 27 || state == 26 || state == 32 || state == 23
                        || state == 22 || state == 33
                        || state == 28 || pieces[k][32] == 3 || pieces[k][32] == 2
                        || pieces[k][32] == 4)
                {
                    if (state == 22 || state == 12 || state == 26 || state == 32 || state == 28)
                    {
                        setPosition(pieces[k], pieces[k][0] + pieces[k][6] * pieces[k][3], pieces[k][1] + pieces[k][6] * pieces[k][4]);
                        setAction(pieces[k], team, 0, 0, pieces[k][11]);
                        isInMotion = true;
                    }
                }
                else
                {
                    setPosition(pieces[k], spot[0], spot[1]);
                    setAction(pieces[k], team, 0, 0, 3);
                    isInMotion = true;
                }
                if (!skipped && pieces[k][10] == 23)
                {
                    skipped = true;
                }
            }
            else
            {
                // Without reposition every unit, unit 0 included, walks to its spot with action 4.
                setAction(pieces[k], team, spot[0], spot[1], 4);
            }
        }
        // Same adjustment as in updateSide, but only when at least one unit was moved and none is
        // already in action 23.
        if (!skipped && team[4] == 9 && currentSide == side && isInMotion)
        {
            int idx = findPieceSlot(side, 5);
            int target = ball[0] < 3145728 ? ball[0] - 131072 : ball[0] + 196608;
            setPosition(pieces[idx], target, ball[1]);
            setAction(pieces[idx], team, 0, 0, 23);
        }
    }

    private static void applyAction(int[] team, int action, boolean includeFirst)
    {
        team[4] = action;
        int side = team[0];
        int[][] pieces = units[side];
        
        // team[5] starts at the number of units with status 3 or more; setAction adds one for each
        // action whose table flags include 0x04. drawScene waits for both sides to reach 11 and
        // case 29 of updateFrame for the sum to reach 22.
        int count = 0;
        for (int k = 0; k < 11; k++)
        {
            if (pieces[k][32] >= 3)
            {
                count++;
            }
        }
        team[5] = count;
        switch (action)
        {
        case 0:
            {
                resetState();
                // Case 0 (kick-off entry): units first stand at the off-pitch slots x −10 − 8k and
                // walk toward the default slots at x 13. layoutPlayers then overwrites team[9..30]
                // with the kick-off targets that later actions read.
                initOffscreenPositions(team);
                for (int k = 0; k < 11; k++)
                {
                    if (pieces[k][32] < 3)
                    {
                        setAction(pieces[k], team, 0, 0, 0);
                        setPosition(pieces[k], team[9 + k * 2 + 0], team[9 + k * 2 + 1]);
                    }
                }
                initDefaultPositions(team);
                int teamSide = team[0];
                for (int k = 0; k < 11; k++)
                {
                    if (pieces[k][32] < 3)
                    {
                        steerTo(pieces[k], team[9 + k * 2 + 0], team[9 + k * 2 + 1], k);
                    }
                }
                layoutPlayers(team, currentSide, true, false);
                activeRows[teamSide] = pieces[10];
                break;
            }
        // Case 1 sends every unit with status below 4 back to its own kick-off slot (action 1
        // steers to team[9 + 2k]).
        case 1:
            layoutPlayers(team, currentSide, true, false);
            for (int k = 0; k < 11; k++)
            {
                if (pieces[k][32] < 4)
                {
                    setAction(pieces[k], team, 0, 0, 1);
                }
            }
            activeRows[side] = pieces[10];
            break;
        // Case 2 starts the kick-off: on the side in possession unit 10 gets action 2 with both
        // pass targets set to 9, so updateFrame's case 2 passes from unit 10 to unit 9 on the next
        // frame.
        case 2:
            resetState();
            for (int k = 0; k < 11; k++)
            {
                setAction(pieces[k], team, 0, 0, 3);
            }
            if (currentSide == side)
            {
                setAction(pieces[9], team, 0, 0, 7);
                setAction(pieces[10], team, 0, 0, 2);
                pieces[10][27] = 9;
                pieces[10][26] = 9;
                pieces[9][27] = -1;
                pieces[9][26] = -1;
                
                if (currentSide == 0)
                {
                    fallbackTarget = 9;
                    shortPassTarget = 9;
                }
            }
            activeRows[side] = pieces[10];
            break;
        case 3:
            {
                int j, unitIndex;
                unitIndex = activeSlot;
                // Case 3 picks a shared target. A random byte above 128 (127 of 256 values) uses
                // the active unit's own position; otherwise x is 1 to 25 or 71 to 95 on the ball's
                // half and y is 1, or 159 when team[6] is 1.
                int i = (nextRandom()) & 0xFF;
                if (i > 128)
                {
                    i = pieces[unitIndex][0] >> 16;
                    j = pieces[unitIndex][1] >> 16;
                }
                else
                {
                    int scaled = (i * 48) >> 8;
                    if (pieces[unitIndex][0] < 3145728)
                    {
                        i = 1 + scaled;
                    }
                    else
                    {
                        i = 95 - scaled;
                    }
                    j = 1;
                    if (team[6] == 1)
                    {
                        j = 160 - j;
                    }
                }
                i <<= 16;
                j <<= 16;
                setAction(pieces[unitIndex], team, i, j, 4);
                // [6] is the number of frames left to walk, so subtracting the unit index makes
                // higher-numbered units stop earlier and spread out along the way.
                pieces[unitIndex][6] -= unitIndex;
                for (int k = 5; k < 11; k++)
                {
                    if (pieces[k][32] < 4)
                    {
                        setAction(pieces[k], team, i, j, 4);
                        pieces[k][6] -= k;
                    }
                }
                break;
            }
        case 4:
            for (int k = includeFirst ? 0 : 1; k < 11; k++)
            {
                setAction(pieces[k], team, 0, 0, 3);
            }
            break;
        // Case 5 makes every unit walk to the default slots with action 21, also as its follow-up;
        // the slots are then reset to the off-pitch row for the next use.
        case 5:
            initDefaultPositions(team);
            for (int k = 0; k < 11; k++)
            {
                setAction(pieces[k], team, team[9 + k * 2 + 0], team[9 + k * 2 + 1], 21);
                pieces[k][11] = 21;
            }
            initOffscreenPositions(team);
            break;
        // Case 7: everyone walks to their spot, and on the side in possession the chosen unit goes
        // 1 unit (left half) or 2 units right of the ball with action 12 and becomes the active
        // unit.
        case 7:
            placePieces(pieces, team, false);
            initialized = true;
            if (currentSide == side)
            {
                int idx = findPieceSlot(side, 5);
                int pace = ball[0] < 3145728 ? 65536 : 131072;
                selectTimer = 0;
                setAction(pieces[idx], team, ball[0] + pace, ball[1], 12);
                activeRows[side] = pieces[idx];
            }
            break;
        case 8:
        {
            int coord = (currentSide << 1) + side;
            layoutPlayers(team, currentSide, false, false);
            for (int k = 1; k < 11; k++)
            {
                setAction(pieces[k], team, team[9 + k * 2 + 0], team[9 + k * 2 + 1], 4);
            }
            if (currentSide == side)
            {
                selectTimer = 0;
                // [24] is ±1, so << 18 places unit 0 four units before the ball along its own
                // forward direction.
                int off = pieces[0][24] << 18;
                off = ball[1] - off;
                setAction(pieces[0], team, ball[0], off, 14);
                activeRows[side] = pieces[0];
                activeRows[1 - side] = pieces[10];
                needsUpdate = true;
            }
            break;
        }
        // Case 9 is like case 7, but the unit stands 2 units left or 3 units right of the ball
        // with action 22.
        case 9:
            placePieces(pieces, team, false);
            initialized = true;
            if (currentSide == side)
            {
                int idx = findPieceSlot(side, 5);
                selectTimer = 0;
                int coordx = ball[0];
                int target;
                if (coordx < 3145728)
                {
                    target = coordx - 131072;
                }
                else
                {
                    target = coordx + 196608;
                }
                setAction(pieces[idx], team, target, ball[1], 22);
                activeRows[side] = pieces[idx];
            }
            break;
        case 10:
        {
            int coord = (currentSide << 1) + side;
            layoutPlayers(team, currentSide, false, false);
            for (int k = 1; k < 11; k++)
            {
                setAction(pieces[k], team, team[9 + k * 2 + 0], team[9 + k * 2 + 1], 4);
            }
            if (currentSide == side && includeFirst)
            {
                // Unit 0 goes to x 48 at y 10, or y 150 when team[6] is 0, with action 24.
                int y = 10;
                if (team[6] == 0)
                {
                    y = 160 - y;
                }
                selectTimer = 0;
                setAction(pieces[0], team, 48 << 16, y << 16, 24);
                activeRows[side] = pieces[0];
            }
            break;
        }
        case 11:
            placePieces(pieces, team, false);
            initialized = true;
            if (currentSide == side)
            {
                int idx = findPieceSlot(side, 5);
                selectTimer = 0;
                // Case 11: the taker stands [23] units from the ball in y with action 26, while
                // the other side calls drawTrajectory to place units 7 to 10.
                setAction(pieces[idx], team, ball[0], ball[1] - (pieces[idx][23] << 16), 26);
                activeRows[side] = pieces[idx];
            }
            else
            {
                drawTrajectory(side);
            }
            break;
        case 12:
            placePieces(pieces, team, false);
            if (currentSide == side)
            {
                int idx = findPieceSlot(side, 9);
                // −1 << 17 is −2 units; the sign is flipped when team[6] is 0, so the unit stands
                // 2 units from the ball on the side given by the attack direction.
                int off = -1 << 17;
                if (team[6] == 0)
                {
                    off = -off;
                }
                setAction(pieces[idx], team, ball[0], ball[1] + off, 28);
                activeRows[side] = pieces[idx];
            }
            break;
        case 13:
            for (int k = 10; k >= 0; k--)
            {
                setAction(pieces[k], team, 0, 0, 3);
            }
            if (currentTeam == side)
            {
                // Case 13 sends the unit recorded in currentUnit and currentTeam to x −20, outside
                // the 0..96 range used for the pitch elsewhere.
                setAction(pieces[currentUnit], team, -20 << 16, 80 << 16, 4);
            }
            break;
        case 14:
            initSpriteRows(pieces, team);
            if (currentSide == side)
            {
                int idx = findPieceSlot(side, 9);
                initPieceState(pieces[idx], team, idx);
                // Case 14 (shoot-out): the kicker is reset, put at (48, 120) and walked to 3 units
                // before the ball with action 28. There is no break, but the default case only
                // breaks.
                pieces[idx][0] = 48 << 16;
                pieces[idx][1] = 120 << 16;
                setAction(pieces[idx], team, ball[0], ball[1] - (3 << 16), 28);
                activeRows[side] = pieces[idx];
            }
        default:
            break;
        }
    }

    /**
     * Teleports every playing unit to its kick-off slot and sets team[5] to 11 directly, which
     * drawScene's phase 2 waits for on both sides before play starts.
     */
    private static void placeBoardPieces(int[] team)
    {
        layoutPlayers(team, currentSide, true, false);
        int state = team[0];
        
        for (int k = 0; k < 11; k++)
        {
            if (units[state][k][32] < 4)
            {
                setPosition(units[state][k], team[9 + k * 2 + 0], team[9 + k * 2 + 1]);
                setAction(units[state][k], team, 0, 0, 3);
            }
        }
        team[5] = 11;
    }

    private static void initPieceState(int[] piece, int[] team, int slot)
    {
        // Only slots 0 to 31 are cleared; status [32], name index [33], attributes [34], speed
        // divisor [35] and record index [36] survive.
        for (int i = 0; i < 32; i++)
        {
            piece[i] = 0;
        }
        piece[12] = slot;
        piece[18] = team[6];
        // `+` binds tighter than `<<`, so the bit is 1 << ((10 − slot) × 2 + side): unit 10 of
        // side 0 owns bit 0, unit 10 of side 1 bit 1, unit 0 of side 1 bit 21. This matches the
        // order of moveSprites and drawScene, which walk i from 10 down and side 0 to 1, shifting
        // one bit per unit.
        piece[7] = 1 << ((10 - slot) << 1) + team[0];
        // [24] becomes the sign of forward movement in y: +1 for direction 1, −1 otherwise.
        if (piece[18] == 1)
        {
            piece[24] = 1;
        }
        else
        {
            piece[24] = -1;
        }
    }

    /**
     * Both powers go back to 7 because the charge code treats only values above 7 as a charge in
     * progress.
     */
    private static void resetState()
    {
        shotCharging = false;
        passCharging = false;
        hasTarget = false;
        hasMoved = false;
        fallbackTarget = -1;
        shortPassTarget = -1;
        forwardTarget = -1;
        shotPower = 7;
        shotCharging = false;
        passCharging = false;
        passPower = 7;
        passReleased = false;
        shotReleased = false;
    }

    /**
     * Action bits from the last key press. keyReleased clears it, and the code that consumes a
     * press clears the bits it used.
     */
    public static int keyState;
    /**
     * Match phase. In the match code every assignment is 0 or a single bit, so masks such as
     * 0x100800 test for a set of phases (here 2048 and 1048576). runSplashState reuses it as a
     * logo counter.
     */
    private static int bitFlags;


    /**
     * Four bytes per action id, 184 bytes for ids 0 to 45: animation base [17], a busy value [16],
     * follow-up [11] and a set of flag bits that setAction applies.
     */
    private static byte[] actionTable;

    /**
     * Y positions in map pixels of four fixed objects; drawScene puts them into depthSlots as
     * codes 23 to 26 and draws them with drawTileRow.
     */
    private static int[] objectDepthY = {325, 348, 82, 103};
    private static int aimOffset;
    private static int aimHeight;




    /**
     * Set when a kick is made and by finishTurn; cleared when side 0 takes the ball on the ground.
     * It keeps updateFrame's manual unit switching available right after a kick.
     */
    private static boolean abortMove;
    

    /**
     * One bit per unit, from the unit's [7]: set while the unit moves, cleared when it stands.
     * moveSprites and drawScene read it one bit per unit in loop order.
     */
    private static int elapsed;

    /**
     * Frames until focusSprite is cleared; launchBall sets it to 5 so the kicker cannot touch the
     * ball again straight away.
     */
    private static int resetTimer;

    /**
     * The [7] bit of the last unit to kick; moveSprites skips that unit's contact checks until
     * resetTimer expires.
     */
    private static int focusSprite;
    /**
     * Frames until findCandidates must run again; −1 forces a refresh.
     */
    private static int candidateTimer;

 


    private static int matchMode;





    /**
     * Switches a player to actionId and applies the flag bits from that action's table entry. A
     * player whose slot 32 holds 4 never changes action. Id -1 becomes 3, and while team[0] is 0,
     * ids 18 and 19 become 10.
     */
    private static void setAction(int[] player, int[] team, int targetX, int targetY, int actionId) {
        // A unit whose status is 4 never changes action, so nothing below runs for it.
        if (player[32] == 4) return; 

        int previousAction = player[10];

        if (team[0] == 0 && (actionId == 18 || actionId == 19)) {
            actionId = 10; 
        }

        if (actionId == -1) {
            actionId = 3;
        }

        // A unit already in action 45 is only moved to (−3, 70) units and keeps its action.
        if (player[10] == 45) {
            setPosition(player, -196608, 4587520);
            return;
        }

        // each action has four bytes in the table: sprite, two parameters and a flag set
        int cmdBase = actionId * 4; 
        int unitId = player[12]; 

        player[10] = actionId;
        // [17] is the animation base that drawScene turns into a frame, [16] a busy value
        // (updateFrame only re-targets units with [16] = 0) and [11] the action that follows when
        // [22] or [6] runs out.
        player[17] = actionTable[cmdBase + 0] & 0xFF;
        player[16] = actionTable[cmdBase + 1];
        player[11] = actionTable[cmdBase + 2];

        // The hold counter and animation step restart with every action; flag 0x20 below may set
        // the hold again.
        player[22] = 0;
        player[8] = 0;

        int cmdType = actionTable[cmdBase + 3];

        if (actionId == 14) {
            cmdType = cmdType | 32; 
        }

        // Flag bits: 0x01 steer to the target, 0x02 clear the moving bit, 0x04 count toward
        // team[5], 0x08 face by pitch half, 0x10 face by direction, 0x20 hold for a number of
        // frames, 0x40 record periodMinute in [21].
        if ((cmdType & 0x01) != 0) {
            steerTo(player, targetX, targetY, unitId);
        }
        if ((cmdType & 0x02) != 0) {
            elapsed = elapsed & ~player[7];
        }
        if ((cmdType & 0x04) != 0) { 
            team[5]++;
        }
        if ((cmdType & 0x08) != 0) {
            if (player[0] < 3145728) player[25] = 8;
            else player[25] = 24;
        }
        if ((cmdType & 0x10) != 0) {
            if (player[18] == 0) player[25] = 16;
            else player[25] = 0;
        }
        if ((cmdType & 0x20) != 0) {
            // Hold time depends on MenuCanvas.difficulty: 0 gives 18 − 4 = 14, 1 gives 18, and 2
            // gives 18 − (−18 >> 2) = 23 frames, because the shift rounds −4.5 down to −5.
            player[22] = 18 - (((1 - MenuCanvas.difficulty) * 18) >> 2);
            if (actionId == 30 && difficulty == 1) {
                player[22] += ((1 - MenuCanvas.difficulty) * 18) >> 2;
            }
        }

        if ((cmdType & 0x40) != 0) {
            player[21] = periodMinute; 
        }

        // Action 3 (idle) faces the ball, but only with two facings: within 3 units it faces by
        // [18]; otherwise the angle is rounded to 8 sectors and sectors 3 to 6 face 4, the rest
        // face 0.
        if (actionId == 3) {
            int dx = (ball[0] - player[0]) >> 16;
            int dy = (ball[1] - player[1]) >> 16;
            
            int faceDir;
            if (dx * dx + dy * dy < 9) {
                faceDir = (player[18] == 0) ? 4 : 0; 
            } else {
                // (angle + 16) & 224 rounds to the nearest 32-step sector: angle 100 gives 116 &
                // 224 = 96, which is sector 3.
                int dir = ((getAtan2(dx, dy) + 16) & 224) >> 5;
                if (dir > 2 && dir <= 6) faceDir = 4; 
                else faceDir = 0;            
            }
            player[25] = faceDir << 2;
            
            elapsed = elapsed & ~player[7];
            
        } else if (actionId == 1) {
            // Actions 1 and 21 walk to the unit's own slot in team[9..30].
            steerTo(player, team[9 + unitId * 2 + 0], team[9 + unitId * 2 + 1], team[0]);
            
        } else if (actionId == 21) {
            steerTo(player, team[9 + unitId * 2 + 0], team[9 + unitId * 2 + 1], team[0]);
            
        } else if (actionId == 16) {
            steerTo(player, ball[0], ball[1], team[0]);
            
        } else if (actionId == 7) {
            player[21] = 9;
            
        } else if (actionId == 8) {
            // Action 8 starts holding the ball: [6] 10000 keeps the move from timing out, the pass
            // targets are cleared and all charge state is reset.
            player[21] = 0; 
            player[30] = 0;
            player[6]  = 10000;
            player[27] = -1;
            player[26] = -1;
            player[28] = -1;
            player[14] = 1;
            shotPower = 7; 
            shotReleased   = false; 
            passPower  = 7; 
            passReleased = false; 
            passCharging  = false; 
            shotCharging  = false; 
            hasTarget = false; 
            hasMoved  = false;
            
            // For side 0, coming from idle, receiving or chasing, the unit stands still and FIRE
            // is dropped, so the press that won the ball does not also pass it.
            if (team[0] == 0) {
                if (previousAction == 3 || previousAction == 7 || previousAction == 10) {
                    player[17] = 96;
                    elapsed &= ~player[7]; 
                    keyState &= ~K_FIRE;
                }
            } else {
                // The computer side moves forward at once: y speed is [24] × speed << 9, and the
                // moving bit is set.
                player[31] = 0;
                player[4] = (player[24] * (player[34]&0xFF)) << 9;
                elapsed |= player[7];
            }
            
            // The facing follows the velocity, and ball[17] and ball[18] hold 3 units along it in
            // 16.16; moveSprites keeps the ball at half of that offset in front of the holder.
            player[25] = ((getAtan2(player[3], player[4]) + 16) & 224) >> 5 << 2;
            ball[17] = sinTable[player[25] << 3] * 3;
            ball[18] = sinTable[(player[25] << 3 )+ 64 & 255] * 3;
            
        } else if (actionId == 10) {
            // For side 0 a standing unit stays still facing by [18]. For side 1 (else branch) the
            // unit chases the other side's active unit, aiming 16 frames ahead when that unit is
            // moving.
            if (team[0] == 0) {
                player[6] = 10000;
                if ((elapsed & player[7]) == 0) {
                    keyState &= ~K_FIRE;
                    player[17] = 96; 
                    player[3] = 0; 
                    player[4] = 0;
                    if (player[18] == 0) player[25] = 16; else player[25] = 0;
                }
            } else {
                // The other side's row is taken as team[0] xor 1, so team[0] is expected to be 0
                // or 1.
                int[] ballCarrier = activeRows[team[0] ^ 1];
                int xx = 0, yy = 0;
                if ((elapsed & ballCarrier[7]) != 0) {
                    xx = ballCarrier[0] + (ballCarrier[3] << 4);
                    yy = ballCarrier[1] + (ballCarrier[4] << 4);
                } else {
                    xx = ballCarrier[0];
                    yy = ballCarrier[1];
                }
                player[20] = ballCarrier[25];
                steerTo(player, xx, yy, team[0]); 
            }        
            
        } else if (actionId == 39 || actionId == 40) {
            // Actions 39 and 40 steer at twice the speed: the low byte of [34] is doubled and [35]
            // recomputed, so both speed and frame count use the faster value, then both are
            // restored.
            int savedSpeed = player[34];
            player[34] = (player[34] & 0xFF) << 1; 
            player[35] = 32768 / player[34];
            steerTo(player, targetX, targetY, player[12]);
            player[34] = savedSpeed;
            player[35] = 32768 / (player[34]&0xFF);
        } else if (actionId == 18 || actionId == 19 || actionId == 35) {
            int chaseX = 0; int chaseY = 0;
            if (actionId != 18 && actionId != 35) {
                int[] ballCarrier = activeRows[team[0] ^ 1];
                if ((elapsed & ballCarrier[7]) != 0) {
                    chaseX = ballCarrier[0] + (ballCarrier[3] << 4);
                    chaseY = ballCarrier[1] + (ballCarrier[4] << 4);
                } else {
                    chaseX = ballCarrier[0]; chaseY = ballCarrier[1];
                }    
            } else {
                // A loose ball ([11] 0) is chased 4 frames ahead of where it is; a held ball is
                // chased at its position.
                if (ball[11] == 0) {
                    chaseX = ball[0] + (ball[3] << 2); 
                    chaseY = ball[1] + (ball[4] << 2);
                } else {
                    chaseX = ball[0]; chaseY = ball[1];
                }                
            }
            steerTo(player, chaseX, chaseY, team[0]);
            // [6] 100 frames, [20] 40000 as a large starting distance and [21] 8 frames between
            // re-steers, the values updateFrame's cases 18 and 19 count against.
            player[6] = 100; player[20] = 40000; player[21] = 8; 
        } else if (actionId == 30) {
            elapsed |= player[7];
            int dir = player[25] << 3;
            // This is (sin × speed) × 3/512, against steerTo's sin × speed / 128, so the slide
            // starts at 3/4 of normal speed, or 9/8 when difficulty is 1; [6] 13 frames.
            player[3] = (sinTable[dir] * (player[34] & 0xFF)) * 3 / 2 >> 8;    
            player[4] = (sinTable[dir + 64 & 255] * (player[34] & 0xFF)) * 3 / 2 >> 8;    
            player[6] = 13;
            if(difficulty == 1){
                player[3] = player[3] * 3 /2;    
                player[4] = player[4] * 3 /2;    
            }
        } else if (actionId == 13) {
            // Action 13 takes the ball: held ([11] 1) at the unit's position at a height of 4.5
            // units (294912).
            ball[11] = 1; ball[0] = player[0]; ball[1] = player[1]; ball[2] = 294912; 
            player[14] = 1;
        } else if (actionId == 34) {
            // Action 34 steers at 1.5 times the speed, restoring [34] and [35] afterwards like
            // actions 39 and 40.
            int savedSpeed = player[34]; 
            player[34] = ((player[34] & 0xFF) * 3) >> 1; 
            player[35] = player[35] = 32768 / player[34];
            steerTo(player, targetX, targetY, player[12]);
            player[34] = savedSpeed;
            player[35] = player[35] = 32768 / (player[34]&0xFF);
        } else if (actionId == 4) {
            if (player[12] == 0) {
                // Only unit 0 with action 4 is kept on the pitch: a target with y below 0 or at
                // 160 units or more is replaced by y 100 in raw 16.16 or 159 units, overriding the
                // steer done by flag 0x01.
                if (targetY < 0 || targetY >= 10485760) {
                    // keep the target inside the pitch
                    if (targetY < 0) steerTo(player, targetX, 100, unitId); 
                    else steerTo(player, targetX, 10420224, unitId);
                }
            }            
        }
        if (actionId == 45) {
           // A negative hold never reaches the > 0 countdown in moveSprites, which also sets [22]
           // to 1 << 30 each frame for this action.
           player[22] = Integer.MIN_VALUE; 
        }
    }

    private static void setPosition(int[] player, int x, int y) {
        player[0] = x;
        player[1] = y;
    }

    private static void steerTo(int[] player, int tx, int ty, int id) {
        // Units with status above 4 do not move; status 4 still passes this test.
        if (player[32] <= 4) {
            // Distances are in whole units (>> 16) to keep the squares small enough for isqrt.
            int dx = (tx - player[0]) >> 16;
            int dy = (ty - player[1]) >> 16;

            int dist = isqrt((dx * dx) + (dy * dy));

            int angle8 = getAtan2(dx, dy);

            // [6] is the number of frames to arrive: with speed 128, [35] is 256 and a 10-unit
            // walk takes 10 × 256 >> 8 = 10 frames.
            player[6] = (dist * player[35]) >> 8;

            // Velocity per frame in 16.16 is sin × speed >> 7, so speed 128 moves 1 unit per
            // frame.
            player[3] = (((sinTable[angle8] * (player[34]&0xFF)) >> 7));
            player[4] = (((sinTable[(angle8 + 64) & 0xFF] * (player[34]&0xFF)) >> 7));
            
            // Random animation phase 0, 4, 8 or 12, so units that start together do not step in
            // step.
            player[8] = (nextRandom() & 0x3) << 2;
            // [25] is the 8-way sector × 4, giving 0, 4, ..., 28.
            player[25] = ((angle8 + 16 & 224) >> 3);
            elapsed |= player[7];
        }
    }

    private static void turnToward(int[] player, int tx, int ty, int id) {
        int dx = (tx - player[0]) >> 16;
        int dy = (ty - player[1]) >> 16;

        int dist = isqrt((dx * dx) + (dy * dy));
        int angle8 = getAtan2(dx, dy);
        
        // `-` binds tighter than `&`, so diff is (new − old) & 31, always 0 to 31; only turns of 0
        // to 8 in that direction are taken, and the moving bit and [8] are left alone.
        int diff = (((angle8 + 16) & 224) >> 3) - player[25] & 31;
        if (diff < -8 || diff > 8) return;
        
        player[6] = (dist * player[35]) >> 8;
        player[3] = (((sinTable[angle8] * (player[34]&0xFF)) >> 7));
        player[4] = (((sinTable[(angle8 + 64) & 0xFF] * (player[34]&0xFF)) >> 7));
        player[25] = (angle8 + 16 & 224) >> 3;
    }
    private static void launchBall(int[] player, int actAngle8, int power, boolean immediate) {
        // Same scale as steerTo: power 128 moves the ball 1 unit per frame. Vertical speed is
        // cleared, so callers set ball[5] after this call.
        ball[3] = sinTable[actAngle8] * power >> 7;
        ball[4] = sinTable[(actAngle8 + 64) & 0xFF] * power >> 7;
        ball[5] = 0;
        
        resetTimer = 5;
        focusSprite = player[7];
        player[14] = 0; 
        
        abortMove = true;
        // A kicker in the air ([2] above 40) goes to its follow-up action; otherwise it plays the
        // kick animation 38 (immediate) or 44.
        if (player[2] > 40) {
            setAction(player, teams[currentSide], 0, 0, player[11]);
        } else if (immediate) {
            setAction(player, teams[currentSide], 0, 0, 38); 
        } else {
            setAction(player, teams[currentSide], 0, 0, 44); 
        }
        // Releases the ball and clears all charge state, so the caller's next frame starts with no
        // charge.
        ball[11] = 0; 
        resetState();
    }

    /**
     * Chooses direction and power toward the goal line at y 0 or 160. shotPower is read once and
     * then reset to 7, so each call consumes it.
     */
    private static boolean shootAtGoal(int[] player, int team, int review, boolean mustmove) {
        int ii;
        
        int curfire = shotPower;
        shotPower = 7;
        shotReleased = false;
        
        int extra = 0;
        boolean decide = false;
        // 786432 covers phases 262144 and 524288, the aimed kicks where updateAim moves aimOffset
        // and aimHeight.
        if ((bitFlags & 786432) != 0) {
            extra = 1;
        } else {
            // When team is 1, the random test passes 20 times in 64.
            decide = !mustmove && (team != 1 || (nextRandom() & 63) < 20) && curfire > 35; 
        }
        
        int xx = 0;
        int yy = 0;
        int usefire = 0;
        int actAngle8 = 0;
        int light = 0;
        boolean outside = false;

        if (extra != 0) {
            // Aimed kick: base angle 0 in the shoot-out, else 0 or 128 by the kicker's [18].
            // aimOffset values from 1 to 54 are scaled by 1.5 in place (20 becomes 30), so the
            // shadow marker drawn later moves too.
            ii = (shootoutMode) ? 0 : (1 - player[18]) * 128; 
            if (aimOffset > 0 && aimOffset < 55) aimOffset = aimOffset * 3 >> 1; 
            if ((ball[1] >> 16) < 80) actAngle8 = ii - aimOffset & 255;
            else actAngle8 = ii + aimOffset & 255;
        } else {
            // yy is the x offset to the goal centre at 48, pushed outward by review, and xx the y
            // distance to the goal line at 0 or 160; getAtan2 takes yy first because it is the x
            // component.
            yy = 48 - (player[0] >> 16);

            if (yy > 0){
                yy += review;
            } else {
                yy -= review;
            }

            if (player[18] == 0) {
                xx = 0 - (player[1] >> 16);
            } else {
                xx = 160 - (player[1] >> 16);
            }
            light = isqrt(xx * xx + yy * yy);

            // too far from the goal line: keep the current facing
            outside = xx < -100 || xx > 100;

            actAngle8 = getAtan2(yy, xx);

            // The angle to the goal is compared with the facing and folded to 0..128; more than a
            // quarter turn (64) away keeps the current facing unless mustmove.
            ii = actAngle8 - (player[25] << 3);
            if (ii < 0) ii = -ii;
            if (ii > 128) ii = 256 - ii;

            if ((!mustmove && ii > 64) || outside) {
                actAngle8 = player[25] << 3; 
            }
        }

        // A kick from outside range has no power of its own and is not counted; otherwise
        // matchStats[2 + team] counts a shot.
        if (outside) {
            curfire = 0;
        } else {
            MenuCanvas.matchStats[2 + team]++;
        }

        if (extra != 0) {
            // Bits 16 to 23 of [34] set the kick strength. Aimed power is 1 + 2 × strength ×
            // charge / 70, so strength 100 at full charge 70 gives 201.
            launchBall(player, actAngle8, 1 + ((((player[34] >> 16) & 0xFF) * ((curfire << 16) / 70)) >> 15), true); 
        } else if (outside) {
            launchBall(player, actAngle8, ((player[34] >> 16) & 0xFF) >> 1, true);
        } else {
            launchBall(player, actAngle8, (player[34] >> 16) & 0xFF, true);
        }
        
        // A ball lower than 2 units gets an upward speed of 69632 (about 1.06 units per frame).
        if (ball[2] < 131072) ball[5] = 69632;
        // mustmove places the ball at the kicker at a height of 7 units.
        if (mustmove) {
            ball[2] = 458752;
            ball[0] = player[0];
            ball[1] = player[1];
        }

        if (extra != 0) {
            if (aimHeight != 0) ball[5] = 40960 + ((aimHeight * 54016) / 30) + (curfire << 8);
            else ball[5] = curfire << 8;
            // `+` binds tighter than `<<`, so the bonus is (8192 + charge) × 8; a charge of 70
            // adds 66096, with a chance of 75 in 256 once the charge is above 52.
            if ((nextRandom() & 255) > 180 && curfire > 52) ball[5] += 8192 + curfire << 3;
        } else if (decide || outside) {
            // light × 2^14 divided by light × 4 is always 4096 (light is at least 1), so the lift
            // is (4096 + 768) × 24 = 116736, × 1.5 when outside, and ball[5] gets that plus a
            // sixteenth: 124032 in the normal case.
            usefire = ((light << 14) / ((light << 6) >> 4));
            usefire = (usefire + 768) * 12288 >> 9;
            if (outside) usefire = usefire * 3 >> 1;
            ball[5] = usefire + (usefire >> 4);
        }

        // ball[12] 0 marks a shot; pass and pursueTarget set it to 1.
        ball[12] = 0;
        return true;
    }

    private static boolean pursueTarget(int[] player, int team, int[] target) {
        int xx = player[0];
        int yy = player[1];
        int x_t = target[0];
        int y_t = target[1];

        // Lead length from the ball's y: sqrt(6400 − (y − 80)²) / 4 is 20 with the ball at y 80
        // and 0 at y 0 or 160.
        int rathiz = isqrt(6400 - ((ball[1] >> 16) - (5 * 16)) * ((ball[1] >> 16) - (5 * 16))) >> 2;
        int goalY = player[18] == 0 ? 0 : 160;

        int angle8 = getAtan2(48 - (target[0] >> 16), goalY - (target[1] >> 16));

        // bh and bv are that lead along the line from the receiver toward the goal at x 48, in
        // 16.16 because sinTable is.
        int bh = rathiz * sinTable[angle8];
        int bv = rathiz * sinTable[(angle8 + 64) & 0xFF];

        angle8 = getAtan2(bh + x_t - xx >> 16, bv + y_t - yy >> 16);

        int xl = (x_t - xx + bh >> 16);
        int yl = (y_t - yy + bv >> 16);

        bh = sinTable[angle8 & 0xFF];
        bv = sinTable[(angle8 + 64) & 0xFF];

        int light = xl * bh + yl * bv;

        // The receiver is sent with action 34 (1.5 × speed) to a point on the kick line about
        // (light >> 16) + 2 units from the kicker.
        setAction(target, teams[team], bh * ((light >> 16) + 2) + xx, bv * ((light >> 16) + 2) + yy, 34);

        int k;
        if (target[6] < 5) k = 5;
        else k = target[6];

        target[21] = 50;

        // `+` binds tighter than `&`, so the first term is ((lead / steps) × 8 + 15) & 0xFF; a
        // quadratic term in light is added to it.
        k = (((light / (k << 16)) << 3) + 15 & 0xFF) + ((light >> 1) * (light >> 17) * 3 >> 1 >> 16);
        int usefire = (((player[34] >> 16) & 0xFF) * 7) >> 2; 

        // The power is limited to 7/4 of the kicker's bits 16 to 23 of [34], but never below 150,
        // which wins when the two clash; the kick then uses 5/4 of it.
        if (k > usefire) k = usefire;
        if (k < 150) k = 150;
        launchBall(player, angle8, (k * 5) >> 2, false);

        ball[12] = 1;
        return true;
    }

    private static void passTo(int[] player, int team, int power, int receiver) {
        boolean manMode = false;
        int ii = 0;
        int mustfire = 0;

        // a negative power means the strength is taken from the distance
        if (power < 0) {
            manMode = true;
        }
        if (!manMode) {
            // A given power is raised by half, so 128 becomes 192.
            power *= 3;
            power >>= 1;
        }

        int curfire = shotPower;

        passPower = 7;
        hasTarget = false;
        passCharging = false;
        passReleased = false;

        // When side 1 had the ball, the candidate list is marked stale so side 0's switch keys use
        // fresh distances.
        if (currentSide == 1) candidateTimer = -1;

        int[] target = units[team][receiver];
        int offset = 0;

        // Automatic passes aim [18] × 2 units ahead of the receiver in y (0 or 2 units); manual
        // passes aim at the receiver itself.
        if (manMode) offset = 0;
        else offset = target[18] * 2 << 16;

        int bh = target[0] - ball[0] >> 16;
        int bv = target[1] + offset - ball[1] >> 16;
        int actAngle8 = getAtan2(bh, bv);

        int distSq = bh * bh + bv * bv;

        // Passes shorter than 20 units (400 squared) get no lift: mustfire stays 0 and the ball
        // rolls.
        if (distSq > 400 || manMode) {
            ii = isqrt(distSq);

            if (manMode) {
                power = ii << 6; 
                power >>= 4;
                // The lower clamp keeps the division below nonzero. For example, distance 25 gives
                // power 100, bv 4096 + 768, power 200 and mustfire 116736.
                if (power < 4) power = 4;
                if (power > 100) power = 100;
            }

            bv = ((ii << 14) / power);
            if (manMode) bv += 768;
            if (manMode) power <<= 1;

            // 12288 >> 9 is 24, so the lift is bv × 24. An automatic pass of 30 units at power 192
            // gives bv = 30 × 16384 / 192 = 2560 and a lift of 61440.
            mustfire = bv * 12288 >> 9;
        }

        launchBall(player, actAngle8, power, false);
        ball[5] = mustfire;
        
        // The receiver waits with action 7; updateFrame's case 7 counts [21] down. Manual passes
        // give it 72 frames there and a 72-frame hold.
        setAction(target, teams[team], 0, 0, 7); 
        if (manMode) target[21] = 72;
        if (manMode) target[22] = 72;

        ball[12] = 1;
    }

    public static void loadTeam(byte[] buffer, int start, byte[] map, int side, boolean playing) {
        // Each team record is 520 bytes after a 42-byte header; from byte 40 of the record follow
        // 32-byte player records, and map chooses which record fills each slot.
        int base = 42 + start * 520;

        // Bytes 26 and 27 are the formation id and strength; bytes 28 to 31 are this side's four
        // palette bytes at paletteBytes[side × 4 ..].
        teams[side][1] = buffer[base + 26] & 0xFF; 
        teams[side][2] = buffer[base + 27] & 0xFF; 
        paletteBytes[(side << 2) + 0] = (byte)(buffer[base + 28] & 0xFF);
        paletteBytes[(side << 2) + 1] = (byte)(buffer[base + 29] & 0xFF);
        paletteBytes[(side << 2) + 2] = (byte)(buffer[base + 30] & 0xFF);
        paletteBytes[(side << 2) + 3] = (byte)(buffer[base + 31] & 0xFF);

        int ii = 0;
        // ii is a handicap subtracted from strength and speed. For side 0, MenuCanvas.difficulty
        // 0, 1 and 2 give −12, 0 and 20, plus the handicap in play modes 3 and 5; difficulty 0
        // then doubles it.
        if (side == 0) {
            ii = ((MenuCanvas.difficulty - 1) * 12); 
            if (MenuCanvas.difficulty == 2) ii += 8; 
            if (MenuCanvas.playMode == 5 || MenuCanvas.playMode == 3) ii += MenuCanvas.handicap; 
        } else {
            // While a match is running, side 1's strength moves by its goal lead over side 0 and
            // is kept within 0 to 10.
            if (playing) {
                ii = teams[1][8] - teams[0][8]; 
                teams[1][2] += ii;
                if (teams[1][2] < 0) teams[1][2] = 0;
                if (teams[1][2] > 10) teams[1][2] = 10; 
            }
            ii = 0;
            if (MenuCanvas.playMode == 5 || MenuCanvas.playMode == 3) ii = -MenuCanvas.handicap; 
        }

        if (side == 0 && MenuCanvas.difficulty == 0) ii <<= 1; 
        // This test reads GameCanvas.difficulty, not MenuCanvas.difficulty, and adds 4 for both
        // sides.
        if (difficulty == 1) ii += 4; 

        base += 40;
        
        for (int x = 0; x < 11; x++) {
            int[] player = units[side][x];

            int i = (map == null) ? x : map[x];
            int r = base + (i << 5);

            if (side == 0) {
                player[32] = MenuCanvas.playerStatus[i];
                 if (player[32] == 3) {
                     injuryAlert = true;
                 } else if (player[10] == 45) {
                     player[10] = 3; player[17] = 104; 
                     injuryAlert = false;
                 }
            }
            player[36] = i; 
            // The first 26 bytes of each player record are copied as the name.
            System.arraycopy(buffer, r, MenuCanvas.playerNames[side * 11 + x], 0, 26); 

            // Base for speed: 100 for slot 0 and 128 for every other slot.
            int mm = (x == 0) ? 100 : 128;
            
            player[33] = side * 11 + x;
            // attributes packed as nibbles, scaled into 0..254
            int bh = (buffer[r + 18] >> 4) & 0xF; 
            // Nibbles are scaled by 12.8 or 3.2: a low nibble of 10 in byte 18 gives 170 − ii +
            // 128.
            int bv = 170 - ii + (((buffer[r + 18]) & 0xF) << 7) / 10; 
            int acc = 64 + (((buffer[r + 20] >> 4) & 0xF) << 7) / 10; 
            int res = (((buffer[r + 19]) & 0xF) << 5) / 10; 

            // Speed is the average of the base and the byte-19 bonus minus ii: an outfield unit
            // with ii 0 and bonus 16 gets (128 + 16) / 2 = 72.
            int ab = (mm - ii + res) >> 1; 

            if (side == 1 && MenuCanvas.cheatActive[1]) ab = 1; 
            if (side == 1 && x > 0 && MenuCanvas.playMode == 0) ab = 25; 

            // [35] = 32768 / speed, so speed 72 gives 455; steerTo multiplies distance by it to
            // get frames.
            player[35] = 32768 / ab;

            if (bv > 254) bv = 254;
            
            if (bh > 254) bh = 254;
            if (acc > 254) acc = 254;
            if (ab > 254) ab = 254;
            // Packs four bytes: bits 24 to 31 (read in updateFrame's accuracy), 16 to 23 (kick
            // strength), 8 to 15 (tackle chance) and 0 to 7 (running speed).
            player[34] = (bh << 24) | (bv << 16) | (acc << 8) | ab;             
        }
    }
    
    public static void initBattle(int mode, int teamA, int teamB, int swapped) {
        matchMode = mode; half = 0; extraTimeStage = 0; sidesSwapped = swapped; 
        shootoutMode = false; 
        
        int t0 = 24 + MenuCanvas.gameBuffer[19] * 6 + teamA * (30 + 22 * MenuCanvas.gameBuffer[18]);
        int t1 = 24 + MenuCanvas.gameBuffer[19] * 6 + teamB * (30 + 22 * MenuCanvas.gameBuffer[18]);

        // Both scores restart at 0; the period and extra-time counters are reset above.
        teams[0][8] = 0; 
        teams[1][8] = 0;
    }

    public static Image extractImage(byte[] dest, byte[] src, int len, int idx) {
        Image res = null;
        // Unlike createPackedImage, offset and size here are 16-bit little-endian values, in
        // src[0..1] and src[4..5].
        int size = (src[4] & 0xFF) | ((src[5] & 0xFF) << 8);
        System.arraycopy(src, 8 + idx * size, dest, (src[0] & 0xFF) | ((src[1] & 0xFF) << 8), size);        
        res = Image.createImage(dest, 0, len);
        return res;
    }
    
    public static void resetSprite(int formationId) {
        teams[2][1] = formationId;
        teams[2][6] = 0;
        // Uses the spare third teams row with direction 0 and no random jitter (the last argument
        // is true).
        layoutPlayers(teams[2], 0, false, true); 
    }    
  public static boolean pausePending = false;
  private static int animTimer;
  public static int transition;
  private static int pendingFlags;
  private static int pendingAction;
  private static int support;
  private static boolean stateFlag;
  /**
   * Shoot-out choice for updateUnit, −1 meaning not chosen yet; every new kick resets it.
   */
  private static int chaseMode = -1;
  /**
   * Number of shoot-out kicks started; its low bit says whose turn it is.
   */
  private static int kickCount;
  /**
   * 1 for one human side; 2 lets side 1 also aim and shoot from the keys in the shoot-out.
   */
  public static int playerCount;
  /**
   * Slot index of the last unit to touch the ball; 0 changes how scoreGoal credits the goal and
   * stops a period from ending.
   */
  private static byte direction;
  /**
   * Per side, a count of outfield units in each 8 × 8-unit cell (row stride 16, 384 cells);
   * planMoves keeps it up to date incrementally.
   */
  private static byte[][] grid;
  /**
   * The grid cell each unit was counted in last frame, −1 when off the pitch, so planMoves can
   * undo it.
   */
  private static int[][] board;
  /**
   * Per unit, the pressure slot (0..7) it added to nearbyPressure and blockedDirs, or −1.
   */
  private static int[] pressureSlots;
  private static byte[] blockedDirs;
  private static int[] binSlots;
  /**
   * Opponents within 30 units of the ball, counted in 32 angle bins; planMoves treats a bin with
   * no opponents next to it as a free pass lane.
   */
  private static byte[] binCounts;
  private static int roundStep;
  private static byte lastChoice;
  private static int retargetUnit;
  /**
   * 1 << 30 marks "not placed yet", so drawScene snaps the view to its first target instead of
   * easing toward it.
   */
  private static int viewCenterX;
  private static int viewCenterY;
  private static int lastExitEdge;
  private static boolean animating;
  private static boolean started;
  private static int freezeTimer;
  /**
   * 0 until the ball has been inside the tile grid during open play; only then does updateFrame
   * report the ball leaving the grid.
   */
  private static int phase;
  private static int lastId;
  private static int savedId;
  /**
   * Clock anchor: periodMinute is (now − elapsedMs) / frameMillis, so moving the anchor pauses or
   * resumes the match clock.
   */
  private static int elapsedMs;
  public static int frameMillis;
  public static boolean newPeriod;
  public static boolean loaded;
  private static int targetUnit;
  private static int unitCycle;
  private static int unitCycleMax;
  /**
   * Slot 0 of both arrays is a fixed entry; findCandidates fills from slot 1 and sortByKey never
   * moves slot 0.
   */
  private static int[] distances = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  private static int[] indices = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

  private static void loadResources() { try
    {
      // Going to state 3 or 8 keeps the match arrays; any other target frees everything.
      if ((nextState == 3) || (nextState == 8))
        releaseAssets(false);
      else
        releaseAssets(true);
      // Menu text, palette and font are loaded in that order; any exception stops the rest
      // silently, leaving later assets unset.
      MenuCanvas.menuData = readResource(MenuCanvas.menuFiles[MenuCanvas.currentLanguage], MenuCanvas.menuSizes[MenuCanvas.currentLanguage]);
      MenuCanvas.onIdle();
      MenuCanvas.menuBg = Image.createImage("/png/bg_b.png");
      MenuCanvas.charMap = null;
      System.gc();
      MenuCanvas.fontPalette = readResource("/bin/menu_fontpal.bin", 84);
      System.gc();
      MenuCanvas.charMap = readResource("/bin/menu_font.bin", 868); } catch (Exception localException) {
    }
  }

  public static void setState(int newState) { int i;
    frameTick = 0;
    // currentState takes the new state here. Case 1 has no break, so after loading resources it also
    // runs the level pick of case 4.
    switch (currentState = newState) {
    case 0:
      // runSplashState measures its 2-second logo steps from this time, and bitFlags 0 is the
      // first logo.
      animTimer = (int)System.currentTimeMillis();
      bitFlags = 0;
      break;
    case 1:
      loadResources();
    case 4:
      // Picks a level in 0..10, repeating while it is 0 unless playMode is 3.
      do levelIndex = (byte)(Math.abs(nextRandom()) % 11);
      while ((levelIndex == 0) && (MenuCanvas.playMode != 3));
      // runLoadingState and runSetupState wait these 20 frames before loading.
      delay = 20;
      pausePending = false;
      break;
    case 3:
      if (matchMode == 4) MenuCanvas.loadScene(26, 0); else
        MenuCanvas.loadScene(25, 0);
      break;
    case 5:
    case 9:
      countdown = 68;
      // A new period puts the ball at (48, 80) and resets everything; after a resume only the spot
      // tables are rebuilt (else branch).
      if (newPeriod) {
        elapsed = 0;
        for (i = 0; i < 19; i++) ball[i] = 0;
        ball[0] = 3145728;
        ball[1] = 5242880;
        periodMinute = 0;
        // The side that kicks off alternates by half: with sidesSwapped 0, side 0 kicks off the
        // first half and side 1 the second.
        currentSide = (half ^ sidesSwapped);
        sideMode = currentSide;
        // teams[0][6] becomes currentSide ^ 1 and teams[1][6] becomes currentSide, so the two
        // sides always attack in opposite directions.
        int teamDirection = currentSide ^ 0x1;
        int action = 0;
        setupTeam(teams[0], 0, teamDirection);
        setupTeam(teams[1], 1, teamDirection ^ 0x1);
        applyAction(teams[0], action, true);
        applyAction(teams[1], action, true);
        started = true;
        initialized = true;
        // State 5 starts at phase 2, where drawScene waits for placement; state 9 clears the kick
        // results and starts the shoot-out at phase 2048.
        if (newState == 5) {
          playerCount = 1;
          bitFlags = 2;
          animating = false;
        } else {
          animTimer = 0;
          kickCount = 0;
          for (i = 0; i < 10; i++) kickResults[i] = -1;
          counts[0] = (counts[1] = 10);
          shootoutMode = true;
          chaseMode = -1;
          bitFlags = 2048;
        }
        viewCenterX = 1073741824;
        viewCenterY = 0;
        candidateTimer = -1;
        resetTimer = 1000;
        focusSprite = -1;
        targetUnit = -1;
        selectTimer = 0;
        roundStep = 0;
        lastChoice = 0;
        retargetUnit = 1;
        freezeTimer = 0;
        // The grid, board, bins and pressure slots must all be reset together, because planMoves
        // subtracts each unit's old contribution before adding the new one.
        for (i = 0; i < 11; i++) {
          board[0][i] = -1;
          board[1][i] = -1;
          binSlots[i] = -1;
          pressureSlots[i] = -1;
        }
        for (i = 0; i < 8; i++) blockedDirs[i] = 0;
        for (i = 0; i < 32; i++) binCounts[i] = 0;
        for (i = 0; i < 384; i++) grid[0][i] = 0;
        for (i = 0; i < 384; i++) grid[1][i] = 0;
        newPeriod = false;
        loaded = true;
      } else {
        updateSide(teams[0], 0);
        updateSide(teams[1], 1);
      }
      // Backdates the start time by periodMinute frames so timing carries on after a resume; after
      // a reset periodMinute is 0 and the clock starts now.
      elapsedMs = ((int)System.currentTimeMillis() - periodMinute * frameMillis);
      break;
    case 6:
      transition = 6;
      nextState = 8;
      // Leaving the second half counts one extra-time stage; half toggles, so the next period is a
      // first half again.
      if (half == 1) extraTimeStage += 1;
      half = (half ^ 1);
      newPeriod = true;
      // Re-enters setState; nextState 8 makes loadResources call releaseAssets(false) before the level
      // pick.
      setState(1);
      break;
    case 7:
      // finalScore is stored from the player's own side first, using matchStats slots 0 and 1.
      int chosenSide = MenuCanvas.playerTeam == MenuCanvas.leftTeam ? 0 : 1;
      finalScore[0] = (byte)MenuCanvas.matchStats[chosenSide];
      finalScore[1] = (byte)MenuCanvas.matchStats[(chosenSide ^ 0x1)];
      nextState = 2;
      transition = 7;
      setState(1);
      break;
    case 8:
      MenuCanvas.loadScene(24, 0);
      currentState = 2;
      break;
    default:
      break;
    }
  }

  private static void handleBallOut(int edge)
  {
    phase = 0;
    // Any held ball is released first, so a unit cannot keep it across the restart.
    finishTurn();
    resetState();
    int offsetFromCentre = ball[0] - 3145728;
    int result;
    // A goal needs an edge other than 1 (the grid's y ends), ball x within −8 to +9 units of the
    // centre and a height under 5 units (327680).
    if ((edge != 1) && (offsetFromCentre > -524288) && (offsetFromCentre < 589824) && (ball[2] < 327680)) {
      scoreGoal(edge);
      result = 1;
    } else {
      lastExitEdge = edge;
      // Saves x, y and height into slots 6..8; restartPlay copies them back when shootoutMode is off.
      System.arraycopy(ball, 0, ball, 6, 3);
      // Not a goal: the ball is stored in ball[6..8], and after 30 frames in phase 32 drawScene
      // calls restartPlay with the stored edge.
      animTimer = 30;
      bitFlags = 32;
      applyAction(teams[0], 4, false);
      applyAction(teams[1], 4, false);
      result = 0;
      if (!shootoutMode) SoundManager.playAmr(0, false);
    }
    // In the shoot-out each kick records 1 for a goal and 0 otherwise, but only into a slot that
    // is still −1.
    if (shootoutMode) {
      chaseMode = -1;
      // Maps kickCount to a kickResults slot: 1..10 give 0..9, and beyond 10 the slot alternates by
      // parity, so 11 gives 8 and 12 gives 9. The result stays in range only for kickCount >= 1.
      int slot = kickCount > 10 ? 8 + (kickCount - 1 & 0x1) : kickCount - 1;

      if (kickResults[slot] == -1) {
        kickResults[slot] = (byte)result;
        SoundManager.playAmr(0, false);
      }
    }
  }

  private static void scoreGoal(int edge)
  {
    int previousSide = currentSide;
    // If the last toucher was slot 0, the side taken as last in possession is flipped before the
    // comparison below.
    if (direction == 0) previousSide ^= 1;
    int j;
    if (edge != 2) {
      // The ball is pushed 2.25 units past the line (147456), and currentSide becomes the side
      // that restarts.
      ball[1] += 147456;
      j = 0;
    } else { ball[1] -= 147456;
      j = 1; }currentSide = (j ^ teams[0][6]);
    ball[5] = 0;
    ball[4] = 0;
    ball[3] = 0;
    SoundManager.playAmr(2, false);
    // matchStats[currentSide ^ 1] is the scoring side's goal count; teams[..][8] below is the copy
    // shown on the scoreboard.
    MenuCanvas.matchStats[(currentSide ^ 0x1)] += 1;
    if (previousSide != currentSide) {
      MenuCanvas.matchStats[(4 + (currentSide ^ 0x1))] += 1;
      if (MenuCanvas.matchStats[(4 + (currentSide ^ 0x1))] > MenuCanvas.matchStats[(2 + (currentSide ^ 0x1))])
        MenuCanvas.matchStats[(2 + (currentSide ^ 0x1))] += 1;
    }
    teams[(currentSide ^ 0x1)][8] += 1;
    // activeSlot keeps the scorer's slot for the camera in phase 64.
    activeSlot = savedId;
    if (shootoutMode) {
      chaseMode = -1;
      animTimer = 36;
      bitFlags = 2048;
    } else {
      countdown = 68;
      // Same side: phase 128 for 36 frames and the scorers take action 4. Different side: phase 64
      // for 54 frames with the camera on the scorer, and the scorers take action 3.
      if (previousSide == currentSide) {
        bitFlags = 128;
        j = 4;
        animTimer = 36;
      } else {
        bitFlags = 64;
        j = 3;
        animTimer = 54;
      }
      applyAction(teams[(currentSide ^ 0x1)], j, false);
      applyAction(teams[currentSide], 4, false);
    }
  }

  private static void restartPlay(int edge)
  {
    ball[5] = 0;
    ball[4] = 0;
    ball[3] = 0;
    // Outside the shoot-out the position saved by handleBallOut is put back before the restart is
    // chosen.
    if (!shootoutMode) {
      System.arraycopy(ball, 6, ball, 0, 3);
    }
    int previousSide = currentSide;
    int j;
    // Edge 1 hands the ball to the other side with action 7 (phase 16384) and keeps its height at
    // most 3 units.
    if (edge == 1) {
      if (shootoutMode) {
        chaseMode = -1;
        animTimer = 18;
        bitFlags = 2048;
      } else {
        currentSide = (previousSide ^ 0x1);
        applyAction(teams[0], 7, false);
        applyAction(teams[1], 7, false);
        bitFlags = 16384;
        if (ball[8] > 196608) ball[2] = 196608;
      }
    }
    else {
      // Edge 2 uses j 1; side is the side that attacks that end, worked out from teams[0][6].
      if (edge == 2) j = 1; else j = 0;
      int side = j ^ teams[0][6];
      currentSide = side;
      int offsetFromCentre = (ball[0] >> 16) - 48;
      int spotX;
      int spotY;
      int col;
      int row;
      // If that side also had the ball last, the other side restarts from x 0 or 95 at y 159 (grid
      // 12, 28); otherwise the restart is at (48, 153) (grid 12, 16).
      if (side == previousSide) {
        SoundManager.playAmr(0, false);
        currentSide = side ^ 1;
        if (offsetFromCentre < 0) spotX = 0;
        else spotX = 95;
        spotY = 159;
        col = 12;
        row = 28;
      } else { col = 12; row = 16; spotX = 48; spotY = 153; }
      // The far end is mirrored: y 159 becomes 1 and row 28 becomes 4.
      if (edge == 2) {
        spotY = 160 - spotY;
        row = 32 - row;
      }
      if (shootoutMode) {
        chaseMode = -1;
        animTimer = 18;
        bitFlags = 2048;
        return;
      }
      ball[0] = (spotX << 16);
      ball[1] = (spotY << 16);
      ball[2] = 0;
      ball[9] = col;
      ball[10] = row;
      // Phase 65536 with action 9 counts matchStats[6 + other side]; phase 32768 uses action 8.
      if (side == previousSide) {
        MenuCanvas.matchStats[(6 + (side ^ 0x1))] += 1;
        applyAction(teams[0], 9, false);
        applyAction(teams[1], 9, false);
        bitFlags = 65536;
      } else {
        applyAction(teams[0], 8, false);
        applyAction(teams[1], 8, false);
        bitFlags = 32768;
      }
    }
  }

  private static void drawTrajectory(int side)
  {
    int firstPostX;
    int secondPostX;
    // The two marks at x 41 and 55 are ordered so that the first is the one nearer the ball's
    // half.
    if (ball[0] < 3145728) {
      firstPostX = 41;
      secondPostX = 55;
    }
    else {
      firstPostX = 55;
      secondPostX = 41;
    }
    int lineDist; if (teams[side][6] == 0)
      lineDist = 160 - (ball[1] >> 16);
    else
      lineDist = ball[1] >> 16;
    int firstDx = firstPostX - (ball[0] >> 16);
    int secondDx = secondPostX - (ball[0] >> 16);
    int firstDist = firstDx * firstDx + lineDist * lineDist;
    int secondDist = secondDx * secondDx + lineDist * lineDist;
    // No marks when the ball is within 10 units of the line or either mark is 64 units away or
    // more (4096 squared).
    if ((lineDist <= 10) || (firstDist >= 4096) || (secondDist >= 4096)) return;
    firstDist = isqrt(firstDist);
    secondDist = isqrt(secondDist);
    int firstDirX;
    int firstDirY;
    if ((firstDist > 0) && (secondDist > 0)) {
      if (teams[side][6] == 1) lineDist = -lineDist;
      // Unit vectors × 10 toward both marks: two points 10 units from the ball, one on each line.
      firstDirX = firstDx * 10 / firstDist;
      firstDirY = lineDist * 10 / firstDist;
      int secondDirX = secondDx * 10 / secondDist;
      int secondDirY = lineDist * 10 / secondDist;
      int spanX = secondDirX - firstDirX;
      int spanY = secondDirY - firstDirY;
      int spanLength = isqrt(spanX * spanX + spanY * spanY);
      if (spanLength <= 0) return;
      // The step is 3 units along the segment between those two points, so units 7 to 10 stand at
      // 3-unit intervals with action 32.
      int stepX = (spanX * 3 << 16) / spanLength;
      int stepY = (spanY * 3 << 16) / spanLength;
      int markX = (firstDirX << 16) + ball[0];
      int markY = (firstDirY << 16) + ball[1];
      for (int k = 0; k < 4; k++) {
        setAction(units[side][k + 7], teams[side], markX, markY, 32);
        markX += stepX;
        markY += stepY;
      }

      return;
    }
  }

  private static void clampPosition(int[] point, int clampMode)
  {
    int x = point[0];
    int y = point[1];
    int angleStep = 64;
    // Mode 1 limits y to at least 30 units when the ball is in the upper half, or at most 130
    // units otherwise.
    if (clampMode == 1) {
      if (ball[1] >> 16 < 80) {
        if (y < 1966080) y = 1966080; }
      else if (y > 8519680) y = 8519680;
    }
    else {
      // Mode 0 chooses the search direction from the ball's quadrant: positive in one, reversed
      // once for each half the ball has passed.
      if (ball[0] >> 16 > 48) angleStep = -angleStep;
      if (ball[1] >> 16 > 80) angleStep = -angleStep;
    }
    int dx = x - ball[0] >> 16;
    int dy = y - ball[1] >> 16;
    // Points within 24 units of the ball (576 squared) are moved onto a 24-unit circle around it,
    // turning a quarter turn (64) at a time until the point lies within x 4 to 96 and y 8 to 160
    // units.
    if (dx * dx + dy * dy < 576) {
      int angle = getAtan2(dx, dy);
      // step around the ball until the point lies inside the pitch
      while (true) {
        x = sinTable[angle] * 24 + ball[0];
        y = sinTable[angle + 64 & 0xFF] * 24 + ball[1];
        if ((x > 262144) && (x < 6291456) && (y > 524288) && (y < 10485760)) {
          break;
        }
        angle += angleStep;
        if (angle >= 256) angle -= 256;
        if (angle < 0) angle += 256;
      }
    }
    point[0] = x;
    point[1] = y;
  }

  private static void startTurn(int side, int[] unit, int[] opponent) {
    resetState();
    // matchStats[8 + other side] counts the event before the ball is released.
    MenuCanvas.matchStats[8 + (side ^ 0x1)] += 1;
    finishTurn();
    currentSide = side;
    // Position relative to the goal this side attacks: lineDist is the distance from that goal
    // line.
    int offsetFromCentre = (ball[0] >> 16) - 48;
    int lineDist = ball[1] >> 16;
    if (teams[side][6] == 1) lineDist = 160 - lineDist;
    if (MenuCanvas.currentLanguage == 0) SoundManager.playAmr(0, false); else
      SoundManager.playAmr(0, false);
    ball[2] = 0;
    ball[5] = 0;
    ball[4] = 0;
    ball[3] = 0;
    int flags;
    int action;
    // Within 26 units of the line and 25 units of the centre, the ball goes to (47, 17) or (47,
    // 145) with phase 1024 and action 12; elsewhere it stays with phase 131072 and action 11.
    if ((lineDist <= 26) && (offsetFromCentre >= -25) && (offsetFromCentre <= 25)) {
      animTimer = 18;
      ball[0] = 3080192;
      if (teams[side][6] == 0) ball[1] = 1114112; else
        ball[1] = 9502720;
      ball[6] = ball[0];
      ball[7] = ball[1];
      aimOffset = 0;
      aimHeight = 0;
      ball[2] = 0;
      flags = 1024;
      action = 12; } else {
      flags = 131072; action = 11;
    }
    int roll = nextRandom() & 0xFF;
    int unitId = unit[12];
    // With a chance of 200 in 256, for slots below 9 or a status of 0, the unit's status rises: 0
    // to 1 goes through phase 256 with action 4, while reaching 2 or 4 (3 is raised to 4) goes
    // through phase 512 with action 13.
    if ((roll < 200) && ((unitId < 9) || (unit[32] == 0))) {
      animTimer = 36;
      support = 0;
      ball[6] = ball[0];
      ball[7] = ball[1];
      lastId = unit[33];
      unit[32] += 1;
      if (unit[32] == 3) unit[32] = 4;
      // The restart chosen above is kept in pendingFlags and pendingAction; drawScene applies it
      // when the 256 or 512 phase times out.
      pendingFlags = flags;
      pendingAction = action;
      if ((unit[32] != 4) && (unit[32] != 2)) {
        flags = 256;
        action = 4;
      } else {
        currentUnit = unit[12];
        currentTeam = (side ^ 0x1);
        flags = 512;
        action = 13;
      }
    }
    bitFlags = flags;
    // Maps the 16.16 ball position to grid cells: x*192/96>>3 is x/4 and (y<<8)/160>>3 is y/5, so
    // the centre (48, 80) px gives column 12, row 16, the same cell set directly in restartPlay.
    ball[9] = ((ball[0] >> 16) * 192 / 96 >> 3);
    ball[10] = (ball[1] >> 16 << 8) / 160 >> 3;
    applyAction(teams[0], action, false);
    applyAction(teams[1], action, false);
  }

  public static void updateVelocity(int[] unit) {
    int velX = ball[3] >> 8;
    int velY = ball[4] >> 8;
    int angle = getAtan2(velX, velY);
    int dirX = sinTable[angle & 0xFF];
    int dirY = sinTable[angle + 64 & 0xFF];
    // Speed in whole units, taken from the velocity >> 16.
    int speed = isqrt((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8));
    int dx = unit[0] - ball[0] >> 8;
    int dy = unit[1] - ball[1] >> 8;
    int target = getAtan2(dx, dy);
    int tx = sinTable[target];
    int ty = sinTable[target + 64 & 0xFF];
    // dot is 512 × (n · d), so dot × (t >> 8) is 2(n · d)n in 16.16, and v = 2(n · d)n − d mirrors
    // the ball's direction about the line from the ball to the unit.
    int dot = ((tx >> 4) * (dirX >> 4) >> 8) + ((ty >> 4) * (dirY >> 4) >> 8) >> 7;
    int vx = dot * (tx >> 8) - dirX;
    int vy = dot * (ty >> 8) - dirY;
    // The mirrored unit direction is scaled back by the old speed, and the ball gets an extra
    // upward push of 1 unit per frame.
    ball[3] = vx * speed;
    ball[4] = vy * speed;
    ball[5] += 65536;
  }

  private static boolean contestBall(int[] unit, int side) {
    // The return value is the new "ball is loose" state: true leaves it free, false means this
    // unit now holds it.
    if (unit[32] == 4) return true;
    if (unit[12] == 0) {
      // ball[14] is a one-frame latch for slot 0: once set, the next touch is let through and the
      // latch cleared.
      if (ball[14] == 1) {
        ball[14] = 0;
        return true;
      }

      int j = ball[3] >> 8;
      int m = ball[4] >> 8;
      int speedSq = j * j + m * m;
      // 17 chances in 256 set the latch and let the ball past this frame.
      if ((nextRandom() >> 8 & 0xFF) <= 16)
      {
        ball[14] = 1;
        return true;
      }
      // A fast ball (speedSq above 200000 in 1/256 units) is deflected with a chance of 210 in
      // 256: cases 0 and 1 mirror it off the unit, 2 reverses it, and 3 falls through to a catch.
      if (((nextRandom() & 0xFF) < 210) && (speedSq > 200000))
      {
        currentSide = side;
        direction = 0;
        m = nextRandom() & 0x3;
        ball[14] = 1;
        switch (m) {
        case 0:
        case 1:
          updateVelocity(unit);
          break;
        case 2:
          ball[3] = (-1 * ball[3]);
          ball[4] = (-1 * ball[4]);
          break;
        case 3:
          ball[14] = 0;
          break;
        default:
          break;
        }

        ball[5] += 4096;
        if (ball[14] == 1)
          return true;
      }
    }
    else {
      // A unit held by another action ([22] above 0) cannot take the ball unless it is in action 7
      // (waiting for a pass).
      ball[14] = 0;
      if ((unit[22] > 0) && (unit[10] != 7))
        return true;
    }
    // A side-1 unit within about 4.5 units in y of side 0's slot 0 is lifted ([2] 128).
    if (side == 1)
    {
      int j = units[0][0][1] - unit[1] >> 8;
      if ((j * j >> 16) < 20) {
        unit[2] = 128;
      }
    }

    // An outfield unit in the air meeting a ball higher than 1.5 units strikes it at once with
    // shootAtGoal, and the ball stays loose.
    boolean airBall;
    if ((unit[12] != 0) && (unit[2] != 0) && (ball[2] > 98304))
      airBall = true;
    else
      airBall = false;
    ball[14] = 0;
    lastId = unit[33];
    savedId = unit[12];
    direction = (byte)savedId;
    focusSprite = -1;
    currentSide = side;
    ball[11] = 1;
    ball[12] = 0;
    ball[3] = 0;
    ball[4] = 0;
    ball[5] = 0;
    unit[14] = 1;
    activeRows[side] = unit;
    resetState();
    // A human take on the ground re-enables the normal switch rules.
    if ((side == 0) && (!airBall)) abortMove = false;
    if (airBall) {
      shootAtGoal(unit, side, 5, true);
      unit[11] = 3;
      return true;
    }
    ball[2] = 0;
    if (unit[12] == 0) {
      // During the shoot-out phases (2048, 1048576) the ball stays 3 units in front of slot 0;
      // otherwise both sides reset with action 10 from the grid cell (12, 16) in phase 8192.
      if ((bitFlags & 0x100800) != 0) {
        ball[0] = unit[0];
        ball[1] = (unit[1] - 196608);
        if ((unit[10] >= 39) && (unit[10] <= 42) && (MenuCanvas.currentLanguage == 0)) {}
      }
      else
      {
        int k = 16;
        if (teams[side][6] == 1) k = 32 - k;
        ball[9] = 12;
        ball[10] = k;
        // A unit that caught the ball while diving (actions 39 to 42) keeps its own action.
        boolean includeFirst = (unit[10] < 39) || (unit[10] > 42);

        applyAction(teams[0], 10, includeFirst);
        applyAction(teams[1], 10, includeFirst);
        bitFlags = 8192;
        if ((!includeFirst) && (MenuCanvas.currentLanguage == 0)) {}
      }
    }
    else if (unit[16] != 1)
    {
      // Any other unit that is not busy ([16] 1) starts holding the ball with action 8.
      setAction(unit, teams[side], 0, 0, 8);
    } return false;
  }

  private static void finishTurn()
  {
    // Only a held ball is released: velocity cleared, the holder's [14] cleared, and the holder
    // briefly blocked from touching it again.
    if (ball[11] == 1) {
      int i = currentSide;
      abortMove = true;
      ball[3] = (ball[4] = ball[5] = 0);
      ball[11] = 0;
      activeRows[i][14] = 0;
      resetTimer = 5;
      focusSprite = activeRows[i][7];
    }
  }

  public static void drawSprite(Graphics g, Image image, byte[] frames, int frame, int x, int y, boolean noAnchor)
  {
    // Frames are 6 bytes (width, height, source x, source y, anchor x, anchor y) or 4 bytes
    // without the anchor; noAnchor also chooses the stride, so frame 3 starts at byte 18 or 12.
    frame *= (noAnchor ? 4 : 6);
    if (!noAnchor) {
      x -= (frames[(frame + 4)] & 0xFF);
      y -= (frames[(frame + 5)] & 0xFF);
    }
    // The clip exposes only the frame's rectangle, and the image is shifted so its source corner
    // lands at (x, y).
    g.setClip(x, y, frames[(frame + 0)] & 0xFF, frames[(frame + 1)] & 0xFF);
    g.drawImage(image, x - (frames[(frame + 2)] & 0xFF), y - (frames[(frame + 3)] & 0xFF), 20);
  }

  /**
   * Same as drawSprite with signed shorts, so frame values may be negative or exceed 255.
   */
  private static void drawSpriteShorts(Graphics g, Image image, short[] frames, int frame, int x, int y, boolean noAnchor) {
    frame *= (noAnchor ? 4 : 6);
    if (!noAnchor) {
      x -= frames[(frame + 4)];
      y -= frames[(frame + 5)];
    }
    g.setClip(x, y, frames[(frame + 0)], frames[(frame + 1)]);
    g.drawImage(image, x - frames[(frame + 2)], y - frames[(frame + 3)], 20);
  }

  private static void findCandidates()
  {
    unitCycle = 1;
    candidateTimer = 27;
    int count = 1;
    // Slot 0 holds a fixed distance of 500; candidates fill from slot 1, so count counts that slot
    // too.
    distances[0] = 500;
    int ballPx = ball[0] >> 16;
    // Candidates are measured from a point 15 units ahead of the ball along side 0's forward
    // direction, taken from its slot 0's [24].
    int aheadY = (ball[1] >> 16) - 15 * units[0][0][24];
    // Side-0 outfield units that still play and are not held, within 40 units (1600 squared) of
    // that point.
    for (int j = 1; j < 11; j++) {
      int[] unit; if ((unit = units[0][j])[32] != 4) {
        if (unit[22] == 0) {
          int distSq = ((unit[0] >> 16) - ballPx) * ((unit[0] >> 16) - ballPx) + ((unit[1] >> 16) - aheadY) * ((unit[1] >> 16) - aheadY);
          if (distSq < 1600) {
            indices[count] = j;
            distances[count] = distSq;
            count++;
          }
        }
      }
    }
    // updateFrame cycles unitCycle from 1 to unitCycleMax; the list is sorted nearest first and
    // the cycle is capped at 4.
    unitCycleMax = count;
    if (count == 1) return;
    sortByKey(count, distances, indices);
    if (unitCycleMax > 4)
      unitCycleMax = 4;
  }

    /**
     * Single bits: the low four are directions (masked with 15), 16 is FIRE.
     */
    public static final int K_LEFT = 1;
    public static final int K_RIGHT = 2;
    public static final int K_UP = 4;
    public static final int K_DOWN = 8;
    public static final int K_FIRE = 16;
// Logique par image (touches, déplacement, passes, etc.)
    // niveau de difficulté

    private static int frameCount;

    private static boolean possessed;



    /**
     * Direction bits of the last split turn; a different direction skips the 3-frame cooldown.
     */
    private static int lastTurnDir;
    private static int cooldown, nearbyPressure;
    /**
     * Slot of the side-0 unit under control this frame, −1 when none; drawScene puts a marker over
     * it.
     */
    private static int activeUnit;




    /**
     * Indexed by a 3-bit slot from planMoves; added to and removed from nearbyPressure.
     */
    private static byte slotCosts[] = { 50, 50, 30, 10, 10, 10, 30, 50 };



    /**
     * Turns the four direction bits into one of eight sectors: right 1, left 5, up 7, down 3,
     * right+up 0, left+up 6, right+down 2, left+down 4; impossible pairs give 0.
     */
    private static byte bitLayout[] = { 0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0 };
    private static int hitBoxes[] = { 1199, 60, 1056, 93, 1056, 93, 1344, 168,
            1344, 168, 1487, 132, 1247, 72, 1202, 83,
            1202, 83, 1392, 132, 1392, 132, 1439, 120 };



    public static void sortByKey(int count, int[] keys, int[] vals) {
        // Insertion sort from index 1 upward; slot 0 is never compared or moved, and values move
        // with their keys. Keys [500, 90, 40] become [500, 40, 90].
        for (int i = 2; i < count; i++) {
            int tk = keys[i];
            int tv = vals[i];
            int j = i - 1;
            while (j > 0 && keys[j] > tk) {
                keys[j + 1] = keys[j];
                vals[j + 1] = vals[j];
                j--;
            }
            keys[j + 1] = tk;
            vals[j + 1] = tv;
        }
    }

    private static void chooseTarget(int side, int unit, int input) {
        int bi, bd, dx, dy, d, curX, curY, target, nearest, distN, dist, estimatedX, estimatedY, i, j;

        // selectTimer runs in three phases. Below 18 there is no selection (-1). At exactly 18 the
        // nearest teammate is picked once. After that, direction presses move the selection.
        selectTimer++;
        if (selectTimer < 18) {
            targetUnit = -1;
            return;
        }
        if (selectTimer == 18) {
            estimatedX = units[side][unit][0];
            // The computer side, with a chance of 191 in 256, measures from the centre x 48
            // instead of its own x.
            if (side == 1 && (nextRandom() & 255) > 64) {
                estimatedX = 48 << 16;
            }
            estimatedY = units[side][unit][1];
            // bi stays 0 when no other teammate with a status below 3 exists.
            bi = 0;
            bd = Integer.MAX_VALUE;
            for (i = 1; i < 11; i++) {
                if (i != unit && units[side][i][32] < 3) {
                    dx = (units[side][i][0] - estimatedX) >> 16;
                    dy = (units[side][i][1] - estimatedY) >> 16;
                    d = dx * dx + dy * dy;
                    if (d < bd) {
                        bd = d;
                        bi = i;
                    }
                }
            }
            targetUnit = bi;
            return;
        }

        // Side 1 and frames without direction bits leave targetUnit unchanged.
        if ((input & 15) == 0 || side == 1) {
        } else {
            // A chaque fois que l'on appuie
            target = targetUnit;
            curX = units[side][target][0] >> 16;
            curY = units[side][target][1] >> 16;
            // The pressed axis uses ±4 as a divisor and the other axis 1. A candidate must lie
            // ahead on the pressed axis (quotient above 0), so teammates within 3 units along it
            // are skipped. A combined press matches none of the tests and picks the nearest
            // teammate with a larger x.
            dx = 1;
            dy = 1;
            j = 0;
            if (input == K_LEFT) {
                dx = -4;
            }
            if (input == K_RIGHT) {
                dx = 4;
            }
            if (input == K_UP) {
                dy = 4;
                j = 1;
            }
            if (input == K_DOWN) {
                dy = -4;
                j = 1;
            }
            nearest = -1;
            bi = Integer.MAX_VALUE;
            for (i = 1; i < 11; i++) {
                if (i != unit) {
                    if (i != target && units[side][i][32] < 3) {
                        estimatedX = (units[side][i][0] >> 16);
                        estimatedY = (units[side][i][1] >> 16);
                        // The score is the squared distance with the pressed axis shrunk by 4, so
                        // candidates close to that axis are preferred.
                        distN = (estimatedX - curX) / dx;
                        dist = (estimatedY - curY) / dy;
                        estimatedX = (j == 0) ? distN : dist;
                        if (estimatedX > 0) {
                            d = distN * distN + dist * dist;
                            if (d < bi) {
                                bi = d;
                                nearest = i;
                            }
                        }
                    }
                }
            }// end for
            if (nearest != -1) {
                targetUnit = nearest;
            }
        }
    }

    private static int selectReceiver(int[] unit, int side, int mode) {
        int target;

        target = -1;
        // frozen is set while an event banner shows; no receiver is chosen then.
        if (!frozen) {
            if (side == 0) {
                activeUnit = unit[12];
                chooseTarget(0, activeUnit, keyState);
                if ((keyState & K_FIRE) != 0) {
                    // Le joueur a appuyé sur START
                    target = targetUnit;
                }
                // keyState is cleared even without FIRE, so each press is read on one frame only.
                // Any later reader sees 0 until new input arrives.
                keyState = 0;
            } else {

                chooseTarget(1, unit[12], 0);
                // The computer passes once both sides' placement counters add up to mode, for
                // example 12 or 20.
                if (teams[0][5] + teams[1][5] >= mode) {
                    target = targetUnit;
                }
            }
        }
        return target;
    }

    private static void switchUnit(int side, int target, int mode) {
        int d;

        if (target != -1) {
            // The previous unit idles unless it is held by an action; the new unit becomes the
            // active one.
            if (activeRows[side][12] != target) {
                // Le joueur avait le controle de la balle ?
                if (activeRows[side][22] == 0) {
                    setAction(activeRows[side], teams[side], 0, 0, 3);

                }
                activeRows[side] = units[side][target];
            }
            // Units in an action tied to the ball (receiving, chasing, sliding, kicking) keep it;
            // the others take mode.
            d = activeRows[side][10];
            if (d != 10 &&
                    d != 11 &&
                    d != 18 &&
                    d != 19 &&
                    d != 30 &&
                    d != 7 &&
                    d != 38 &&
                    d != 44) {
                setAction(activeRows[side], teams[side], 0, 0, mode);
            }
        }
    }

    private static void trackBall(int[] unit, boolean keepMomentum) {
        int dir, cur, dif;
        if ((keyState & 15) != 0) {
            // A new direction, or the same direction after the cooldown, is applied.
            if (cooldown <= 0 || lastTurnDir != (keyState & 15)) {
                dir = bitLayout[keyState & 15];

                cur = unit[25] >> 2;
                // While moving, turns of exactly two sectors, including the wraps 7 to 1 and 6 to
                // 0, are made one sector at a time with a 3-frame pause between steps.
                if ((elapsed & unit[7]) != 0) {
                    dif = dir - cur;
                    if (dir == 1 && cur == 7) {
                        dif = 2;
                    }
                    if (dir == 7 && cur == 1) {
                        dif = -2;
                    }
                    if (dir == 0 && cur == 6) {
                        dif = 2;
                    }
                    if (dir == 6 && cur == 0) {
                        dif = -2;
                    }
                    int ad = dif;
                    if (ad < 0) {
                        ad = -ad;
                    }
                    if (ad == 2) {
                        dir = (dif > 0) ? cur + 1 : cur - 1;
                        dir &= 7;
                        cooldown = 3;
                        lastTurnDir = (keyState & 15);
                    }
                }

                unit[6] = 10000;
                // A standing unit starts walking, and a turning one takes the new facing; velocity
                // is speed along the sector, as in steerTo.
                if ((elapsed & unit[7]) == 0 || dir != cur) {// le personnage n'est pas en train de marcher?
                    unit[17] = 32;
                    elapsed |= unit[7];

                    cur = dir << 5;
                    unit[25] = cur >> 3;
                    unit[3] = ((sinTable[cur] * (unit[34] & 255)) >> 7);
                    unit[4] = ((sinTable[(cur + 64) & 255] * (unit[34] & 255)) >> 7);
                    if (keepMomentum) {
                        // On donne une impulsion au ballon dans la direction choisie
                        int factor = ((elapsed & unit[7]) == 0) ? 2 : 3;
                        ball[17] = (sinTable[cur] * factor);
                        ball[18] = (sinTable[(cur + 64) & 255] * factor);
                    }
                }
            }
        }
    }

    private static void updateBall() {
        int x, y, oldHeight, newY;
        if (ball[11] == 0) {
            y = ball[1] >> 16;
            oldHeight = ball[2];
            // Gravity is 0.1875 units per frame per frame (3 << 12).
            ball[5] -= 3 << 12;
            ball[0] += ball[3];
            ball[1] += ball[4];
            ball[2] += ball[5];
            if (ball[2] <= 0) {
                ball[2] = 0;
                // Each bounce reverses the vertical speed at 10/16 (difficulty 0) or 8/16: −65536
                // becomes 40960 at difficulty 0.
                if (difficulty == 0) {
                    ball[5] = -((ball[5] * 10) >> 4);
                } else {
                    ball[5] = -((ball[5] * 8) >> 4);
                }
            }

            // Rolling friction per frame is 60/64 or 58/64 of the ground speed.
            if (ball[2] == 0) {
                if (difficulty == 0) {
                    ball[3] = (ball[3] * 60) >> 6;
                    ball[4] = (ball[4] * 60) >> 6;
                } else {
                    ball[3] = (ball[3] * 58) >> 6;
                    ball[4] = (ball[4] * 58) >> 6;
                }
            }

            // Rebonds sur les buts
            x = (ball[0] - (48 << 16));
            newY = ball[1] >> 16;

            // A ball crossing y 0 or 160 within 9 units of the centre while coming down through a
            // height of 5 units is held at 5 and bounced at 3/4.
            if (((ball[1] <= 0 && ball[1] >= -5 * 65536) ||
                    (ball[1] >= 160 * 65536 && ball[1] <= 165 * 65536))
                    && x >= (-9 << 16) && x <= (9 << 16) && oldHeight >= 5 * 65536 && ball[2] < 5 * 65536) {
                ball[2] = (5 << 16);
                ball[5] = -((ball[5] * 3) >> 2);
            } else if (((newY < 0 && y >= 0) ||
                    (newY >= 160 && y < 160)) &&
                    ball[2] < (5 << 16) &&
                    ((x <= -(8 << 16) && x > -(9 << 16)) ||
                            (x < (10 << 16) && x >= (9 << 16)))) {// poteaux
                // A low ball crossing a line in the 1-unit band at x 8 to 9 units from the centre
                // is put back on the line with its y speed reversed and both speeds cut to 3/4.
                ball[1] = (newY < 0 ? 0 : 159 << 16);
                ball[3] = (ball[3] * 3) >> 2;
                ball[4] = -((ball[4] * 3) >> 2);
            }
        }

        // Moitié de terrain dans laquelle se trouve le ballon
        if (ball[1] > (80 << 16)) {
            // ball[13] is the side whose slot 0 updateUnit moves, chosen by the half the ball is
            // in.
            ball[13] = teams[0][6];
        } else {
            ball[13] = teams[0][6] ^ 1;
        }
    }

    private static void updateAim() {
        // aimOffset moves in steps of 3 within -30..30. aimHeight moves in steps of 5 within
        // 0..55, using the up and down bits.
        if ((keyState & K_LEFT) == K_LEFT) {
            aimOffset -= 3;
        }
        if ((keyState & K_RIGHT) == K_RIGHT) {
            aimOffset += 3;
        }
        if (aimOffset < -30) {
            aimOffset = -30;
        }
        if (aimOffset > 30) {
            aimOffset = 30;
        }

        if ((keyState & K_UP) != 0) {
            aimHeight += 5;
        }
        if ((keyState & K_DOWN) != 0) {
            aimHeight -= 5;
        }
        if (aimHeight < 0) {
            aimHeight = 0;
        }
        if (aimHeight > 55) {
            aimHeight = 55;
        }
    }

    /**
     * Updates influence bookkeeping once per frame. Every outfield unit is moved in the cell grid;
     * for the side in possession the best near and far pass targets are stored in
     * activeRows[side][27] and [26], and wide targets in [28]; for the other side, pressure around
     * the ball and the nearest units are tracked. In open play the defending side's controlled
     * unit is then switched.
     */
    private static void planMoves(int attacker, int mode, int defenderCount) {
        int closestRightId = -1, closestLeftId = -1, minDistTeamId = -1;
        int dx, dy, d, cellX, cellY, estimatedX, closestRight = 40000, closestLeft = 40000;
        int minDistance = 40000;

        int dx0, dy0;
        int minDistTeam = 40000;
        int bestDelta = 0, bestForward = 0;
        int openLane;
        int cell;
        int angleGoal2Player;
        int bin, freeCells, slot;

        dx0 = ball[0];
        dy0 = ball[1];

        // Targets are cleared only when a unit holds the ball (attacker ≥ 0); otherwise they keep
        // last frame's values.
        if (attacker >= 0) {
            activeRows[currentSide][27] = -1;
            activeRows[currentSide][26] = -1;
        }

        // Slot 0 is left out of all of this.
        for (int i = 10; i >= 1; i--) {
            for (int side = 0; side < 2; side++) {
                int unit[] = units[side][i];
                if ((unit[32] < 3)) {
                    // Units in action 33 idle once open play (4096) resumes.
                    if (unit[10] == 33) {
                        if (bitFlags == (1 << 12)) {
                            setAction(unit, teams[side], 0, 0, 3);
                        }
                    }

                    int unitX = unit[0], unitY = unit[1];

                    // The unit's previous cell is subtracted before the new one is counted, so
                    // each grid value stays the number of units in that cell.
                    int oldCell = board[side][i];
                    if (oldCell >= 0) {
                        grid[side][oldCell]--;
                    }

                    if (unitX >= 0 && unitY >= 0) {
                        // y >> 19 and x >> 19 are whole units / 8, giving 8 × 8-unit cells with a
                        // row stride of 16; anything beyond the array is put in the last cell.
                        cell = (((unitY >> 19) << 4) + (unitX >> 19));
                        if (cell >= 96 << 2) {
                            cell = (96 << 2) - 1;
                        }
                        grid[side][cell]++;
                    } else {
                        cell = -1;
                    }

                    board[side][i] = cell;

                    dx = (unitX - dx0) >> 16;
                    dy = (unitY - dy0) >> 16;
                    d = dx * dx + dy * dy;

                    if (side == currentSide) {
                        if (attacker >= 0) {
                            if (activeRows[side][12] != i) {
                                // Sur le côté ?
                                openLane = (unit[18] == 0 ? unit[1] >> 16 : 160 - (unit[1] >> 16));
                                // Units within 35 units of the goal line they attack and more than
                                // 35 units from the centre x are wide targets: [28] when more than
                                // about 31.6 units from the ball (d > 1000), else [27].
                                if (openLane < 35) {
                                    openLane = (unit[0] >> 16) - 48;
                                    if (openLane < 0) {
                                        openLane = -openLane;
                                    }
                                    if (openLane < 35) {
                                        if (d > 1000) {
                                            activeRows[side][28] = i;
                                        } else {
                                            activeRows[side][27] = i;
                                        }
                                    }
                                }

                                // On cherche le meilleur joueur démarqué
                                estimatedX = 10;
                                if ((dy * unit[24]) > 0) {
                                    estimatedX += 100;
                                }
                                angleGoal2Player = getAtan2(dx, dy);
                                // mode is the holder's heading; only teammates within a quarter
                                // turn of it count, and their score is 128 minus the angle
                                // difference.
                                openLane = angleGoal2Player - mode;
                                if (openLane < 0) {
                                    openLane = -openLane;
                                }

                                if (openLane > 128) {
                                    openLane = 256 - openLane;
                                }
                                if (openLane <= 64) {// avant ?
                                    bin = ((angleGoal2Player + 4) >> 3) & 31;
                                    angleGoal2Player = 128 - openLane;
                                    // For side 0 an empty lane (no opponents in the bin or its
                                    // neighbours) adds 20. Within 40 units the best score becomes
                                    // [27], and beyond that the best unit on the pitch becomes
                                    // [26].
                                    if (side == 0) {// équipe du joueur
                                        // Si l'angle est dégagé
                                        if (binCounts[bin] == 0 && binCounts[(bin + 1) & 31] == 0 && binCounts[(bin - 1) & 31] == 0) {
                                            angleGoal2Player += 20;
                                        }
                                        if (d < 1600) {
                                            if (angleGoal2Player > bestDelta) {
                                                bestDelta = angleGoal2Player;
                                                activeRows[side][27] = i;// offensif
                                                hasMoved = (openLane <= 64);
                                            }
                                        } else if (angleGoal2Player > bestForward &&
                                                unit[0] > 0 && unit[1] > 0) { // Terrain ?
                                            bestForward = angleGoal2Player;
                                            activeRows[side][26] = i;// défensif
                                        }
                                    } else {
                                        // Cellule
                                        cellX = ((unit[0] >> 16) - 4) >> 3;
                                        // The computer side needs free space: 4 minus the
                                        // opponents in the 2 × 2 cells at the unit, times 64, must
                                        // exceed defenderCount (the accuracy from updateFrame),
                                        // and the lane must be empty; under 50 units it fills
                                        // [27], else [26].
                                        cellY = ((unit[1] >> 16) - 4) >> 3;
                                        if (cellX >= 0 && cellY >= 0) {
                                            cell = (cellY << 4) + cellX;
                                            openLane = side ^ 1;
                                            freeCells = 4 - ((grid[openLane][cell] + grid[openLane][cell + 1] + grid[openLane][cell + 16]
                                                    + grid[openLane][cell + 17]));
                                            freeCells <<= 6;
                                            if (freeCells > defenderCount) {
                                                if (binCounts[bin] == 0 && binCounts[(bin + 1) & 31] == 0 && binCounts[(bin - 1) & 31] == 0) {
                                                    // Offensif ?
                                                    if (d < 2500) {
                                                        if (angleGoal2Player > bestDelta) {
                                                            bestDelta = angleGoal2Player;
                                                            activeRows[side][27] = i; // offensif
                                                        }
                                                    } else {// au-delà !
                                                        if (angleGoal2Player > bestForward) {
                                                            bestForward = angleGoal2Player;
                                                            activeRows[side][26] = i; // défensif
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }// fin if de camp
                                }// fin if d'angle
                            }
                        } else {
                            // The possession side's nearest free unit to the ball becomes the one
                            // switched to when the ball is loose.
                            if (i != 0 && unit[22] == 0) {
                                if (d < minDistTeam) {
                                    minDistTeam = d;
                                    minDistTeamId = i;
                                }
                            }
                        }
                    } else {// defense update
                        if (d < minDistance) {
                            minDistance = d;
                        }
                        if (i != 0 && unit[22] == 0) {
                            // Defenders are split by the sign of dy × [24], whether they are ahead
                            // of or behind the ball along their own forward direction, and the
                            // nearest of each group is kept.
                            if (((dy * unit[24]) < 0)) {
                                if (d < closestRight) {
                                    closestRight = d;
                                    closestRightId = i;
                                }
                            } else {
                                if (d < closestLeft) {
                                    closestLeft = d;
                                    closestLeftId = i;
                                }
                            }
                        }

                        // On enleve l'influence provoquée par le joueur/ Remove the influence caused by the player
                        slot = pressureSlots[i];
                        if (slot >= 0) {
                            pressureSlots[i] = -1;
                            nearbyPressure -= slotCosts[slot];
                            blockedDirs[slot]--;
                        }
                        slot = binSlots[i];
                        if (slot >= 0) {
                            binSlots[i] = -1;
                            binCounts[slot]--;
                        }

                        // Nearby
                        if (d < 900) {// 30*30
                            // Opponents within 30 units add to their angle bin around the ball.
                            slot = getAtan2(dx, dy);
                            slot = ((slot + 4) >> 3) & 31;
                            binCounts[slot]++;
                            binSlots[i] = slot;
                            if (d < 144) {// 12*12
                                // The pressure slot comes from dx alone: ((dx + 2) >> 2) & 7, so
                                // dx 0 gives slot 0 (cost 50), dx 10 gives slot 3 (cost 10) and dx
                                // −5 gives slot 7 (cost 50).
                                dx = (((dx + 2) >> 2) & 7);
                                nearbyPressure += slotCosts[dx];
                                blockedDirs[dx]++;
                                pressureSlots[i] = dx;
                            }
                        }
                    }
                }
            }// fin du for dans le niveau
        }// fin du balayage

        // On a la possession du ballon ?
        int pass, target;
        // Only in open play. A loose ball sends the possession side's nearest free unit to chase
        // (action 18) unless a kick just happened, and the other side's target is the nearer of
        // its two groups.
        if (bitFlags == (1 << 12)) {
            if (possessed) {
                pass = 18;
                if (closestRight < closestLeft) {
                    target = closestRightId;
                } else {
                    target = closestLeftId;
                }
                if (ball[12] == 0 && !abortMove) {
                    switchUnit(currentSide, minDistTeamId, pass);
                }
            } else {
                // Otherwise: a holder within 40 units of its goal line is pressed by the
                // ahead-group unit with action 10; elsewhere the behind-group unit chases with
                // action 19 only when its squared distance is under a quarter of the other's.
                pass = (activeRows[currentSide][18] == 0 ?
                        activeRows[currentSide][1] >> 16 :
                        160 - (activeRows[currentSide][1] >> 16));
                target = -1;

                if (pass < 40) {
                    target = closestRightId;
                    pass = 10;
                }
                if (target == -1) {
                    if (closestLeft < (closestRight >> 2)) {
                        pass = 19;
                        target = closestLeftId;
                    } else {
                        pass = 10;
                        target = closestRightId;
                    }
                }
            }
            // Only while side 0 is in possession does side 1's controlled unit change here.
            if (currentSide == 0) {
                switchUnit(currentSide ^ 1, target, pass);
            }
        }
        activeRows[currentSide][19] = minDistance;// distance (au carré) entre le ballon et l'adversaire le plus proche
    }

    private static void moveSprites() {
        int i, side, j, dx, dy, maxdistance, oldy, oldx, x0, y0, eframe;
        int delta;

        x0 = ball[0];
        y0 = ball[1];
        // eframe is shifted once per unit, so its low bit is always the current unit's moving bit
        // (see initPieceState).
        eframe = elapsed;

        for (i = 10; i >= 0; i--) {
            for (side = 0; side < 2; side++) {
                int[] unit = units[side][i];
                // Units far off the pitch are skipped, except in phase 2, but the shift still
                // happens so the bits stay aligned.
                if ((unit[32] < 4) && (bitFlags != 2)) {
                    oldx = unit[0] >> 16;
                    oldy = unit[1] >> 16;
                    // Il s'est barré
                    if (oldx < -50 || oldx > 146 ||
                            oldy < -50 || oldy > 160 + 50) {
                        eframe >>= 1;
                        continue;
                    }
                }

                // Personnage spécial
                if (unit[10] == 45) {
                    unit[22] = 1 << 30;
                }

                // Immobilise le joueur le temps d'une action.
                if (unit[22] > 0) {
                    unit[22]--;
                    if (unit[22] <= 0) {
                        setAction(unit, teams[side], 0, 0, unit[11]);
                    }
                }

                // Déplacement des joueurs en mouvement
                if ((eframe & 1) != 0) {
                    oldx = unit[0] + unit[3];
                    oldy = unit[1] + unit[4];
                    // Leaving the pitch by more than one unit stops the unit and sets action 3,
                    // unless [10] or [12] is zero, or [10] is a walk to a throw-in or corner spot (12, 22).
                    if (
                            ((oldx >> 16) < -1 ||
                                    (oldx >> 16) > 96 + 1 ||
                                    (oldy >> 16) < -1 ||
                                    (oldy >> 16) > 160 + 1) &&
                                    (unit[10] != 0 &&
                                            unit[10] != 12 && unit[10] != 22 &&
                                            unit[12] != 0)) {
                        unit[3] = unit[4] = 0;
                        setAction(unit, teams[side], 0, 0, 3);
                    } else {
                        unit[0] = oldx;
                        unit[1] = oldy;
                    }
                }

                // Le joueur possède un effet ?
                if (unit[5] != 0 || unit[2] != 0) {
                    // On applique l'effet
                    unit[2] += unit[5];
                    if (unit[2] < 0) {
                        unit[2] = 0;
                        unit[5] = 0;
                    }
                    // A jump rises by [5] and loses 4 per frame for outfield units and 8 for slot
                    // 0; landing clears both.
                    unit[5] -= (unit[12] != 0) ? (1 << 2) : (1 << 3);
                }

                // Déplacement du ballon si on se trouve en état de projection
                if (unit[10] == 8) {// projeté ?
                    // A holder in action 8 carries the ball at half the offset in ball[17] and
                    // ball[18], that is 1.5 units ahead, on the ground.
                    ball[0] = unit[0] + (ball[17] >> 1);
                    ball[1] = unit[1] + (ball[18] >> 1);
                    ball[2] = 0;
                }

                // Contact checks only run while the ball is loose.
                if (possessed) {

                    dx = unit[0] - x0;
                    dy = unit[1] - y0;

                    j = 1024;
                    if (unit[10] != 30 && (unit[10] < 39 || unit[10] > 42)) {
                        j = 1024;
                    } else {
                        j = 1024 + 256;
                    }// mouvement long
                    // Reach in y, in 1/256 units before the shift: slot 0 gets 150, 200 or 250 by
                    // MenuCanvas.difficulty (about 0.6, 0.8 or 1 unit), others 350 (about 1.4
                    // units); x reach is 4 units, 5 for slides and dives.
                    maxdistance = (unit[12] == 0) ? 250 - (100 - MenuCanvas.difficulty * 50) : 350;

                    if (shootoutMode) {
                        maxdistance = 350;
                        if (unit[12] == 0) {
                            if (unit[10] == 4 || unit[10] == 3 || unit[10] == 46) {
                                maxdistance = 200;
                                j = 512;
                            }
                        } else {
                            // A negative limit makes the dy range empty (dy >= 500<<8 and dy <
                            // -500<<8 cannot both hold), so units with a nonzero [12] never reach
                            // the ball in the shoot-out.
                            maxdistance = -500;
                        }
                    }

                    boolean autoAction;
                    j <<= 8;// vers le 16 bit
                    maxdistance <<= 8;
                    if (dx >= -j && dx <= j && dy >= -maxdistance && dy < maxdistance) {

                        // Height limit: slot 0 reaches its own height plus 6 units, and others
                        // sinTable[[2]] × 2 + 3 units, so [2] must stay within 0 to 255.
                        if (i == 0) {// ballon ?
                            maxdistance = 3 << 17;
                            delta = unit[2] + maxdistance;
                            delta &= ((1 << 30) - 1);
                            j = 0;
                        } else {
                            maxdistance = ((sinTable[unit[2]] << 1) + (3 << 16));
                            delta = maxdistance;
                            j = 0;
                        }
                        autoAction = false;
                        // Le joueur peut-il interagir avec le ballon
                        if (animating) {
                            // No contact for the last kicker, for a ball above the limit, or for a
                            // held unit unless it is receiving or is slot 0; and only while
                            // drawScene has set animating.
                            if (unit[7] != focusSprite) {
                                if (ball[2] <= delta) {
                                    if (unit[22] == 0 || unit[10] == 7 || unit[12] == 0) {
                                        autoAction = true;
                                    }
                                }
                            }
                        }

                        if (autoAction) {// Hauteur convenable
                            if (unit[12] == 0) {
                                if (ball[2] >= j) {

                                    if (unit[10] == 39 ||
                                            unit[10] == 40 ||
                                            unit[10] == 41 ||
                                            unit[10] == 42) {
                                        // On enchaine la série de mouvements sans rien faire
                                    } else {
                                        setAction(unit, teams[side], 0, 0, 3);// attendre
                                    }

                                    // Only a touch by the side not in possession counts as an
                                    // interception attempt.
                                    if (currentSide != side) {
                                        // Counts an interception attempt for the opposing side in
                                        // matchStats[4] or [5].
                                        MenuCanvas.matchStats[4 + (side ^ 1)]++;
                                    }// une interception a été tentée
                                    unit[20] = 0;

                                    if (i != 0 && (bitFlags & 0x100800) != 0) {
                                        // The break leaves the side loop, so the other side's unit
                                        // at this index is not handled this frame and eframe is
                                        // shifted here for each unit the break skips.
                                        eframe >>= 2 - side;
                                        break;
                                    }
                                    // possessed becomes false when slot 0 takes the ball.
                                    possessed = contestBall(unit, side);
                                    // Reset de la vélocité du ballon si le joueur ne l'a pas gardé
                                    if (!possessed && (bitFlags & 0x100800) != 0) {
                                        ball[5] =
                                                ball[4] =
                                                        ball[3] = 0;
                                    }

                                    // In the shoot-out phases a kick caught by slot 0 is ended as
                                    // a miss through handleBallOut(1), unless phase 32 is already
                                    // running.
                                    if ((bitFlags & 0x100800) != 0 &&
                                            !possessed &&
                                            bitFlags != (1 << 5)) {
                                        handleBallOut(1);
                                    }
                                }
                            } else {
                                // L'autre camp tente d'intercepter le ballon
                                possessed = contestBall(unit, side);
                            }
                        }

                    }
                }

                // Fin de l'action du joueur
                // On généralise l'animation des fins d'actions
                if (unit[17] == 24) {
                    // Animations based on frame 24 end after step 6 and switch to the follow-up
                    // action.
                    if (unit[8] >= 6) {
                        setAction(unit, teams[side & 1], 0, 0, unit[11]);
                    }
                } else if (unit[17] == 24 && unit[8] > 6) {
                    elapsed &= (~unit[7]);
                    setAction(unit, teams[side & 1], 0, 0, unit[11]);
                }

                eframe >>= 1;
            }// end for
        }// end for
    }

    public static final int SOFT_KEY_CODE = -22;
    private static int[] pocketSlots = new int[] { 264, 410, 24, 169 };
    private static boolean selectionDirty;
    private static int previousBallX;
    private static int previousBallY;
    private static byte[] columnBits;
    private static byte[] rowBits;
    private static int selectedTarget;
    public static boolean foulCommitted;
    private static boolean shotEnabled = true;
    private static boolean passEnabled = true;
    private static int sideMode;
    private static int pendingChoice;
    private static int flashTimer;

    private static void updateFrame() {
        // drawScene compares these with the new position to turn the ball sprite.
        previousBallX = ball[0];
        previousBallY = ball[1];

        if (cooldown > 0) {
            cooldown--;
        }

        activeUnit = -1;
        int keyPressed = 0;
        // possessed means the ball is loose; updateBall and the cases below change it through
        // contestBall.
        possessed = ball[11] == 0;

        updateBall();

        // Precedence is (not 4096 and not 8192) or pendingResume. While the clock is stopped,
        // elapsedMs is re-anchored every frame so that (now - elapsedMs) / frameMillis still
        // equals periodMinute. The match clock therefore freezes rather than jumping when play
        // resumes.
        if (bitFlags != 4096 && bitFlags != 8192 || pendingResume) {
            elapsedMs = (int) System.currentTimeMillis() - periodMinute * frameMillis;
            pendingResume = false;
        }

        // Phases below 4096 are sequenced in drawScene; only 4096 and above run the simulation
        // here, while moveSprites runs in every phase.
        if (bitFlags >= 4096) {
            // Clearing initialized makes the key-driven redraw happen once. With playMode 0 the
            // pieces are redrawn every frame these flags are set.
            if ((bitFlags & 0x34000) != 0 && (keyState != 0 && initialized || MenuCanvas.playMode == 0)) {
                // 0x34000 covers phases 16384, 65536 and 131072, the restarts before the kick is
                // taken.
                placePieces(units[0], teams[0], true);
                placePieces(units[1], teams[1], true);
                initialized = false;
            }

            // 0xC0000 covers the aimed-kick phases 262144 and 524288.
            if ((bitFlags & 0xC0000) != 0) {
                updateAim();
            }

            // After about 1000 frames without being refreshed, focusSprite is dropped back to -1.
            if (resetTimer-- <= 0) {
                resetTimer = 1000;
                focusSprite = -1;
            }

            int tileX;
            int tileY;

            // 0x1A000 covers phases 8192, 32768 and 65536, which use the grid cell stored with the
            // restart.
            if ((bitFlags & 0x1A000) != 0) {
                tileX = ball[9];
                tileY = ball[10];
            } else {
                // x × 192 / 96 >> 3 is x / 4 and (y << 8) / 160 >> 3 is y / 5, so ball (95, 159)
                // falls in cell (23, 31).
                tileX = (ball[0] >> 16) * 192 / 96 >> 3;
                tileY = (ball[1] >> 16 << 8) / 160 >> 3;
            }

            // clamp to the 24x32 tile grid and remember which edge was crossed
            int edge = 0;

            // The y tests come after the x tests, so when both leave the grid the edge code is 2
            // or 3.
            if (tileX < 0) {
                tileX = 0;
                edge = 1;
            }

            if (tileX > 23) {
                tileX = 23;
                edge = 1;
            }

            if (tileY < 0) {
                tileY = 0;
                edge = 2;
            }

            if (tileY > 31) {
                tileY = 31;
                edge = 3;
            }

            // Phase 1 is entered once the ball sits inside the grid during plain play. From then
            // on, any crossing is handed to handleBallOut with the edge code.
            if (phase == 1) {
                if (edge != 0) {
                    handleBallOut(edge);
                }
            } else if (edge == 0 && bitFlags == 4096) {
                phase = 1;
            }

            // Bits of the sectors blocked at this cell, from loadStage's column and row masks.
            int blockedMask = columnBits[tileX] | rowBits[tileY];
            byte[] columns = columnSpots[tileX];
            byte[] rows = rowSpots[tileY];
            int tileKey = (tileY << 8) + tileX;

            // Only one formation row, retargetUnit, is re-targeted per frame, cycling 1 to 10. This
            // spreads the setAction calls across frames.
            if ((bitFlags & 0x7A000) == 0 && !shootoutMode) {
                // Each row holds 4 bytes per tile column: two for each side, with the team adding
                // 1. For example, retargetUnit 3 and currentSide 1 read bytes 14 and 15.
                int baseIndex = (retargetUnit << 2) + (currentSide << 1);

                for (int team = 0; team < 2; team++) {
                    int[] unit = units[team][retargetUnit];

                    // unit[9] caches the last tile key, so a unit is re-targeted only when the ball
                    // changes tile and the unit is free (unit[16] == 0).
                    if (unit[16] == 0 && unit[9] != tileKey) {
                        unit[9] = tileKey;
                        setAction(unit, teams[team], (columns[baseIndex] & 0xFF) << 16,
                                (rows[baseIndex] & 0xFF) << 16, 4);
                    }

                    baseIndex++;
                }

                // retargetUnit cycles through slots 1 to 10, one slot per frame.
                retargetUnit++;

                if (retargetUnit > 10) {
                    retargetUnit = 1;
                }
            }

            // 0x123800 covers phases 2048, 4096, 8192, 131072 and 1048576, in which the keeper
            // logic runs.
            if ((bitFlags & 0x123800) != 0) {
                updateUnit();
            }

            candidateTimer--;

            // Side 0 may switch units manually when it does not hold the ball (or just kicked)
            // outside phases 8192 and 32768, on FIRE or when a refresh is pending.
            if ((currentSide != 0 || abortMove) && (bitFlags & 0xA000) == 0 && ((keyState & K_FIRE) != 0 || selectionDirty)) {
                if (candidateTimer < 0 || selectionDirty) {
                    findCandidates();
                }

                // In open play each press moves to the next candidate with action 18 and uses up
                // FIRE.
                if (bitFlags == 4096) {
                    switchUnit(0, indices[unitCycle], 18);
                    unitCycle++;

                    if (unitCycle > unitCycleMax) {
                        unitCycle = 1;
                    }

                    keyState &= ~K_FIRE;
                }

                if (activeRows[0][10] != 7 && currentSide != 0 && !abortMove) {
                    keyState &= ~K_FIRE;
                }

                selectionDirty = false;
            }

            // heading, holderId and accuracy are filled in by the ball holder's case and passed to
            // planMoves after the loop. With no holder, they stay 0, -1 and 1000.
            int heading = 0;
            int holderId = -1;
            int accuracy = 1000;

            for (int team = 0; team < 2; team++) {
                int nextAction = -1;
                int[] unit = activeRows[team];

                // Each side's active unit is handled according to its action; nextAction, when
                // set, is applied after the switch.
                switch (unit[10]) {
                    // Kick-off pass from applyAction case 2: the receiver becomes the active unit.
                    case 2:
                        passTo(unit, team, 128, unit[27]);
                        activeRows[team] = units[team][unit[27]];
                        unit[11] = 3;
                        unit[21] = 8;

                        if (team == 1) {
                            candidateTimer = -1;
                            selectionDirty = true;
                        }
                        break;
                    case 7:
                    case 34:
                    case 35:
                        // A receiver that got the ball starts holding it; if the ball was taken by
                        // someone else it idles; when its wait runs out it chases the ball.
                        if (unit[14] == 1) {
                            nextAction = 8;
                            unit[21] = 0;
                            break;
                        }

                        if (!possessed) {
                            nextAction = 3;
                            unit[21] = 0;
                            break;
                        }

                        if (--unit[21] < 0) {
                            ball[12] = 0;
                            nextAction = 18;
                            unit[21] = 0;
                            break;
                        }

                        if (team == 0) {
                            abortMove = false;
                            activeUnit = unit[12];

                            // FIRE while waiting makes the human receiver jump ([2] 128).
                            if ((keyState & K_FIRE) != 0) {
                                unit[2] = 128;
                                keyState = 0;
                            }
                        }
                        break;
                    case 8:
                        ball[11] = 1;

                        if (team == 0) {
                            // The shot key adds 7 per frame up to 70, so a full charge takes 9
                            // frames from 7; letting go with power above 7 releases the shot.
                            if ((keyState & 0x20) != 0 && shotEnabled) {
                                shotCharging = true;
                                shotPower += 7;

                                if (shotPower > 70) {
                                    shotPower = 70;
                                }
                            } else if (shotPower > 7) {
                                shotReleased = true;
                            }

                            if ((keyState & K_FIRE) != 0 && passEnabled) {
                                passCharging = true;
                                passPower += 7;

                                if (passPower > 70) {
                                    passPower = 70;
                                }
                            } else if (passPower > 7) {
                                passReleased = true;
                            }

                            // Targets are kept only while one of the charges is running.
                            if (!shotCharging && !passCharging) {
                                forwardTarget = -1;
                                fallbackTarget = -1;
                                shortPassTarget = -1;
                                hasTarget = false;
                            }

                            activeUnit = unit[12];
                            trackBall(unit, true);
                            unit[30]++;
                            holderId = unit[12];
                            accuracy = 0;

                            // Wide in the attacking third with a wide target, the forward target
                            // is used for both; otherwise the near target [27] and far target [26]
                            // from planMoves.
                            if (!passCharging && !shotCharging) {
                                int offsetX = (unit[0] >> 16) - 48;
                                int depth = unit[1] >> 16;

                                if (teams[team][6] == 1) {
                                    depth = 160 - depth;
                                }

                                if (depth < 60 && (offsetX < -30 || offsetX > 30) && unit[28] != -1) {
                                    fallbackTarget = forwardTarget = unit[28];
                                    shortPassTarget = -1;
                                } else {
                                    shortPassTarget = unit[27];
                                    fallbackTarget = unit[26];
                                }

                                // A lock on the near target (hasTarget) needs a central position
                                // under 60 units or a depth between 60 and 80 units.
                                if ((depth < 60 && (offsetX >= -30 && offsetX <= 30) || depth > 60 && depth < 80)
                                        && shortPassTarget != -1 && hasMoved) {
                                    hasTarget = true;
                                }
                            }

                            if (passReleased && passEnabled) {
                                if (shortPassTarget == -1 && fallbackTarget == -1 && forwardTarget == -1) {
                                    // No target at all: after 4 frames of holding, the ball is
                                    // kicked along the facing with power 250.
                                    if (unit[30] > 4) {
                                        launchBall(unit, unit[25] << 3, 250, false);
                                        unit[11] = 18;
                                    }
                                } else {
                                    int passSpeed = 200;
                                    int passFlags = 0;

                                    // Under half charge (35) a near target is preferred; otherwise
                                    // the forward or far one. A forward target always uses the
                                    // distance-based power (−1).
                                    if (passPower < 35) {
                                        // With a locked short target, the human side hands the
                                        // ball over directly with pursueTarget instead of passing.
                                        if (team == 0 && hasTarget && shortPassTarget != -1) {
                                            int receiver = shortPassTarget;
                                            pursueTarget(unit, team, units[team][receiver]);
                                            activeRows[team] = units[team][receiver];
                                        } else {
                                            int receiver;

                                            if (forwardTarget != -1) {
                                                passSpeed = -1;
                                                receiver = forwardTarget;
                                            } else if (shortPassTarget != -1) {
                                                receiver = shortPassTarget;
                                            } else {
                                                receiver = fallbackTarget;
                                            }

                                            passTo(unit, team, passSpeed, receiver);
                                            activeRows[team] = units[team][receiver];
                                        }
                                    } else {
                                        int receiver;

                                        if (forwardTarget != -1) {
                                            passSpeed = -1;
                                            receiver = forwardTarget;
                                        } else if (fallbackTarget != -1) {
                                            receiver = fallbackTarget;
                                        } else {
                                            receiver = shortPassTarget;
                                        }

                                        passTo(unit, team, passSpeed, receiver);
                                        activeRows[team] = units[team][receiver];
                                    }

                                    unit[11] = 3;
                                }

                                keyState &= ~K_FIRE;
                            } else if (shotEnabled && shotReleased) {
                                // The shot uses review 5 and triggers a candidate refresh.
                                shootAtGoal(unit, team, 5, false);
                                selectionDirty = true;
                                unit[11] = 18;
                                keyState &= ~0x20;
                            }
                        } else {
                            if (unit[21] > 0) {
                                unit[21]--;
                            }

                            // Computer holder: pressure from nearby opponents, +100 in a blocked
                            // cell, and more when an opponent is close.
                            int pressure = nearbyPressure;

                            if (blockedMask != 0) {
                                pressure += 100;
                            }

                            // [19] is the value planMoves stores on currentSide's active unit: the
                            // squared distance from the ball to the nearest opponent. Under 100 it
                            // adds pressure (capped at 256), and under 144 (12 units) the holder
                            // tries to turn away.
                            int stamina = unit[19];

                            if (stamina < 100) {
                                pressure += 100 - stamina;

                                if (pressure > 256) {
                                    pressure = 256;
                                }
                            }

                            // The accuracy passed to planMoves falls with pressure, scaled by bits
                            // 24 to 31 of [34]; a lower value lets more crowded teammates count as
                            // free.
                            accuracy = 256 - pressure * (unit[34] >> 24 & 0xFF) / 10;
                            int column;

                            if (team == 0) {
                                column = (unit[12] << 2) + 0;
                            } else {
                                column = (unit[12] << 2) + 3;
                            }

                            int depth;

                            if (unit[18] == 0) {
                                depth = unit[1] >> 16;
                            } else {
                                depth = 160 - (unit[1] >> 16);
                            }

                            int offset;

                            // The sideways offset is taken from the unit's spot column when more
                            // than 30 units from the line, else from the centre x 48.
                            if (depth > 30) {
                                offset = unit[0] - ((columns[column] & 0xFF) << 16) >> 16;
                            } else {
                                offset = (unit[0] >> 16) - 48;
                            }

                            int preferredDir;

                            // With [18] 0 the preferred sector is 4 straight ahead, 3 or 5 toward
                            // the centre; with [18] 1 it is 0, 1 or 7.
                            if (unit[18] == 0) {
                                if (offset > -13 && offset < 13) {
                                    preferredDir = 4;
                                } else if (offset < 0) {
                                    preferredDir = 3;
                                } else {
                                    preferredDir = 5;
                                }
                            } else if (offset > -13 && offset < 13) {
                                preferredDir = 0;
                            } else if (offset < 0) {
                                preferredDir = 1;
                            } else {
                                preferredDir = 7;
                            }

                            int distX = (unit[0] >> 16) - 48;

                            if (distX < 0) {
                                distX = -distX;
                            }

                            unit[30]++;

                            // From the second frame of holding: shoot when within 24 units of the
                            // centre and of the line (less [31]); pass to [27] after 20 frames;
                            // otherwise dodge or turn.
                            if (unit[30] > 1) {
                                holderId = unit[12];

                                if (distX < 24 && depth < 24 - unit[31]) {
                                    if (shootAtGoal(unit, team, 5, false)) {
                                        unit[11] = 3;
                                    }
                                } else if (unit[27] != -1 && unit[30] > 20) {
                                    passTo(unit, team, 188, unit[27]);
                                    activeRows[team] = units[team][unit[27]];
                                    unit[11] = 3;
                                    candidateTimer = -1;
                                } else if (stamina < 144 && unit[21] == 0) {
                                    int currentDir = unit[25] >> 2;
                                    int forwardDir;

                                    if (unit[18] == 0) {
                                        forwardDir = 4;
                                    } else {
                                        forwardDir = 0;
                                    }

                                    // current heading is blocked: pick the first free direction nearby
                                    if (blockedDirs[currentDir] != 0 || (blockedMask & 1 << currentDir) != 0) {
                                        int newDir;

                                        if (blockedDirs[preferredDir] == 0 && (blockedMask & 1 << preferredDir) == 0) {
                                            newDir = preferredDir;
                                        } else if (blockedDirs[forwardDir] == 0 && (blockedMask & 1 << forwardDir) == 0) {
                                            newDir = forwardDir;
                                        } else {
                                            int right1 = currentDir + 1 & 7;

                                            if (blockedDirs[right1] == 0 && (blockedMask & 1 << right1) == 0) {
                                                newDir = right1;
                                            } else {
                                                int left1 = currentDir - 1 & 7;

                                                if (blockedDirs[left1] == 0 && (blockedMask & 1 << left1) == 0) {
                                                    newDir = left1;
                                                } else {
                                                    int right2 = currentDir + 2 & 7;

                                                    if (blockedDirs[right2] == 0 && (blockedMask & 1 << right2) == 0) {
                                                        newDir = right2;
                                                    } else {
                                                        int left2 = currentDir - 2 & 7;

                                                        if (blockedDirs[left2] == 0 && (blockedMask & 1 << left2) == 0) {
                                                            newDir = left2;
                                                        } else {
                                                            newDir = currentDir + 4 & 7;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // [21] gives 8 frames before the next turn, and the ball
                                        // offset follows the new facing.
                                        unit[21] = 8;
                                        unit[25] = newDir << 2;
                                        int angle = newDir << 5;
                                        // The low byte of unit[34] scales the unit velocity. The
                                        // ball velocity in ball[17] and [18] is three times
                                        // the raw table value.
                                        unit[3] = sinTable[angle] * (unit[34] & 0xFF) >> 7;
                                        unit[4] = sinTable[angle + 64 & 0xFF] * (unit[34] & 0xFF) >> 7;
                                        ball[17] = sinTable[angle] * 3;
                                        ball[18] = sinTable[angle + 64 & 0xFF] * 3;
                                    }
                                } else if (unit[25] >> 2 != preferredDir && blockedDirs[preferredDir] == 0
                                        && (blockedMask & 1 << preferredDir) == 0 && unit[21] == 0) {
                                    unit[21] = 8;
                                    unit[25] = preferredDir << 2;
                                    int angle = preferredDir << 5;
                                    unit[3] = sinTable[angle & 0xFF] * (unit[34] & 0xFF) >> 7;
                                    unit[4] = sinTable[angle + 64 & 0xFF] * (unit[34] & 0xFF) >> 7;
                                    ball[17] = sinTable[angle & 0xFF] * 3;
                                    ball[18] = sinTable[angle + 64 & 0xFF] * 3;
                                }
                            }
                        }

                        // heading is passed to planMoves as the direction pass targets must lie
                        // in.
                        heading = unit[25] << 3;
                        break;
                    case 10: {
                        int[] opponent = activeRows[team ^ 1];
                        int dx = unit[0] - opponent[0] >> 16;
                        int dy = unit[1] - opponent[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (team == 0) {
                            activeUnit = unit[12];
                            trackBall(unit, false);

                            if (possessed) {
                                turnToward(unit, ball[0] + ball[3], ball[1] + ball[4], 0);
                            }

                            // The human chaser is kept within x −10 to 106 and y −10 to 170 units.
                            if (unit[0] < -655360) {
                                unit[0] = -655360;
                            }

                            if (unit[0] > 6946816) {
                                unit[0] = 6946816;
                            }

                            if (unit[1] < -655360) {
                                unit[1] = -655360;
                            }

                            if (unit[1] > 11141120) {
                                unit[1] = 11141120;
                            }

                            // The shot key makes the human chaser slide (action 30) and is used
                            // up.
                            if ((keyState & 0x20) != 0) {
                                nextAction = 30;
                                keyState &= ~0x20;
                                break;
                            }

                            // A human tackle needs to be within 3 units of a holder and succeeds
                            // with a chance of bits 8 to 15 of [34] in 256.
                            if (distSq < 9 && opponent[14] == 1 && (nextRandom() & 0xFF) < (unit[34] >> 8 & 0xFF)) {
                                possessed = contestBall(unit, team);

                                if (!possessed) {
                                    opponent[14] = 0;
                                    activeRows[team ^ 1][14] = 0;
                                    setAction(opponent, teams[team ^ 1], 0, 0, 20);
                                }
                            }
                            break;
                        }

                        // From here on the computer chaser: dy is flipped so a positive value
                        // means the holder is ahead.
                        if (unit[24] > 0) {
                            dy = -dy;
                        }

                        if (opponent[14] == 0) {
                            nextAction = 18;
                            break;
                        }

                        if (dy < 0) {
                            nextAction = 19;
                            break;
                        }

                        // A holder more than 12 units away that has changed facing is re-targeted
                        // 16 frames ahead of its motion.
                        if (distSq > 144 && unit[20] != opponent[25]) {
                            int targetX;
                            int targetY;

                            if ((elapsed & opponent[7]) != 0) {
                                targetX = opponent[0] + (opponent[3] << 4);
                                targetY = opponent[1] + (opponent[4] << 4);
                            } else {
                                targetX = opponent[0];
                                targetY = opponent[1];
                            }

                            unit[20] = opponent[25];
                            steerTo(unit, targetX, targetY, team);
                            break;
                        }

                        // Between 5 and 7 units the computer slides with a chance of an eighth of
                        // its tackle byte.
                        if (distSq < 49 && distSq > 25 && (nextRandom() & 0xFF) < (unit[34] >> 8 & 0xFF) >> 3) {
                            nextAction = 30;
                            break;
                        }

                        if (distSq < 9 && (nextRandom() & 0xFF) < (unit[34] >> 8 & 0xFF)) {
                            // A computer tackle on a side-0 holder in slots below 9, above
                            // difficulty 0, outside play mode 0 and with a chance of 35 in 256,
                            // puts the holder in action 45 with status 3; foulCommitted then
                            // blocks any repeat.
                            if ((team ^ 1) == 0 && opponent[12] < 9 && MenuCanvas.difficulty > 0
                                    && MenuCanvas.playMode != 0 && (nextRandom() & 0xFF) > 220 && !foulCommitted) {
                                possessed = contestBall(unit, team);

                                if (!possessed) {
                                    setAction(opponent, teams[team ^ 1], 0, 0, 45);
                                    opponent[14] = 0;
                                    opponent[32] = 3;
                                    foulCommitted = true;
                                    selectionDirty = true;
                                }
                                break;
                            }

                            // At difficulty 0 the computer usually (191 in 256) fails the tackle
                            // and is held 54 frames in action 31 or 3.
                            if ((nextRandom() & 0xFF) <= 190 && MenuCanvas.difficulty == 0) {
                                int action;

                                if ((nextRandom() & 0xFF) > 128) {
                                    action = 31;
                                } else {
                                    action = 3;
                                }

                                setAction(unit, teams[team], 0, 0, action);
                                unit[22] = 54;
                                break;
                            }

                            possessed = contestBall(unit, team);

                            if (!possessed) {
                                setAction(opponent, teams[team ^ 1], 0, 0, 20);
                                opponent[14] = 0;
                            }

                            selectionDirty = true;
                        }
                        break;
                    }
                    case 11: {
                        int[] opponent = activeRows[team ^ 1];
                        int dx = unit[0] - opponent[0] >> 16;
                        int dy = unit[1] - opponent[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (unit[24] > 0) {
                            dy = -dy;
                        }

                        // Action 11 only keeps going while the holder is not behind the unit;
                        // within 3 units it tackles without a chance roll.
                        if (dy >= 0 && opponent[14] != 0) {
                            if (distSq < 9) {
                                possessed = contestBall(unit, team);

                                if (!possessed) {
                                    opponent[14] = 0;
                                    setAction(opponent, teams[team ^ 1], 0, 0, 20);
                                    selectionDirty = true;
                                }
                                break;
                            }

                            if (distSq > 144 && unit[20] != opponent[25]) {
                                nextAction = 10;
                            }
                            break;
                        }

                        nextAction = 3;
                        break;
                    }
                    case 13: {
                        // Restart taker: waits for selectReceiver, then passes with power 184 and
                        // resumes open play.
                        int receiver = selectReceiver(unit, team, 0);

                        if (receiver >= 0) {
                            unit[27] = receiver;
                            unit[8] = 0;
                            passTo(unit, team, 184, receiver);
                            nextAction = 3;
                            candidateTimer = -1;
                            activeRows[team] = units[team][unit[27]];
                            bitFlags = 4096;
                            pendingChoice = -1;

                            if (team == 1) {
                                selectionDirty = true;
                            }
                        }
                        break;
                    }
                    case 15: {
                        // The clock is held while this restart waits.
                        elapsedMs = (int) System.currentTimeMillis() - periodMinute * frameMillis;

                        // FIRE on the computer's turn re-places both sides, with a 12-frame
                        // cooldown and a flash.
                        if (team == 1 && (keyState & K_FIRE) != 0 && cooldown <= 0) {
                            resetFormation(teams[0]);
                            resetFormation(teams[1]);
                            nextAction = 15;
                            cooldown = 12;
                            flashTimer = 8;
                        }

                        int receiver = selectReceiver(unit, team, 12);

                        if (receiver >= 0) {
                            selectedTarget = receiver;
                            pendingChoice = -1;
                            nextAction = 16;
                        }

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    }
                    // Passes to the receiver chosen in case 25 with power 192 and resumes open
                    // play.
                    case 17:
                        unit[27] = selectedTarget;
                        passTo(unit, team, 192, selectedTarget);
                        candidateTimer = -1;
                        activeRows[team] = units[team][unit[27]];
                        unit[11] = 3;
                        bitFlags = 4096;

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    case 18: {
                        int dx = unit[0] - ball[0] >> 16;
                        int dy = unit[1] - ball[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        // Once the ball is taken: its own side idles, an opponent ahead is pressed
                        // (10), one behind is chased (19).
                        if (!possessed) {
                            if (unit[24] > 0) {
                                dy = -dy;
                            }

                            if (team == currentSide) {
                                nextAction = 3;
                                break;
                            }

                            if (dy > 0) {
                                nextAction = 10;
                                break;
                            }

                            nextAction = 19;
                            break;
                        }

                        if (distSq > 9) {
                            // Re-steers every 8 frames, or when the distance grows, aiming 4
                            // frames ahead of the ball.
                            if (unit[21]-- <= 0 || distSq > unit[20]) {
                                steerTo(unit, ball[0] + (ball[3] << 2),
                                        ball[1] + (ball[4] << 2), team);
                                unit[21] = 8;
                            }

                            unit[20] = distSq;
                        }
                        break;
                    }
                    case 19: {
                        int[] opponent = activeRows[team ^ 1];
                        int[] target = activeRows[team ^ 1];
                        int dx = unit[0] - target[0] >> 16;
                        int dy = unit[1] - target[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (possessed) {
                            nextAction = 18;
                            break;
                        }

                        if (unit[24] > 0) {
                            dy = -dy;
                        }

                        if (team == currentSide) {
                            nextAction = 3;
                        } else if (dy > 0) {
                            nextAction = 10;
                        } else {
                            if (unit[21]-- <= 0 || distSq > unit[20]) {
                                steerTo(unit, target[0], target[1], team);
                                unit[21] = 8;
                            }

                            if (distSq < 9) {
                                // The chance grows with the other side's goal lead: a lead of 2
                                // gives (2 × 32 + 32) = 96 in 256.
                                int levelGap = teams[team ^ 1][8] - teams[team][8];

                                if (levelGap < 0) {
                                    levelGap = 0;
                                }

                                int chance = (levelGap << 5) + 32;

                                // A stationary holder, outside elapsed, is tackled directly. A
                                // moving one is only slid at, with the level-based chance.
                                if ((elapsed & target[7]) == 0) {
                                    possessed = contestBall(unit, team);

                                    if (!possessed) {
                                        target[14] = 0;
                                        setAction(target, teams[team ^ 1], 0, 0, 20);
                                        selectionDirty = true;
                                    }
                                } else if ((nextRandom() & 0xFF) < chance) {
                                    nextAction = 30;
                                }
                            }
                        }

                        unit[20] = distSq;
                        break;
                    }
                    case 23: {
                        int receiver = selectReceiver(unit, team, 20);

                        if (receiver >= 0) {
                            int[] mate = units[team][receiver];
                            int dx = unit[0] - mate[0] >> 16;
                            int dy = unit[1] - mate[1] >> 16;

                            // Teammates within 15 units get a normal pass with power 192; farther
                            // ones a distance-based pass stored in [28].
                            if (dx * dx + dy * dy < 225) {
                                unit[27] = receiver;
                                passTo(unit, team, 192, receiver);
                                candidateTimer = -1;
                            } else {
                                unit[28] = receiver;
                                passTo(unit, team, -1, receiver);
                            }

                            activeRows[team] = units[team][receiver];
                            unit[11] = 3;
                            bitFlags = 4096;
                            pendingChoice = -1;
                        }

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    }
                    case 25: {
                        elapsedMs = (int) System.currentTimeMillis() - periodMinute * frameMillis;

                        if (team == 1 && (keyState & K_FIRE) != 0 && cooldown <= 0) {
                            resetFormation(teams[0]);
                            resetFormation(teams[1]);
                            nextAction = 25;
                            cooldown = 12;
                            flashTimer = 8;
                        }

                        int receiver = selectReceiver(unit, team, 12);

                        if (receiver >= 0) {
                            selectedTarget = receiver;
                            pendingChoice = -1;
                            nextAction = 17;
                        }
                    }
                    // falls through: the ball is also placed in front of the unit
                    case 24: {
                        int angle = unit[25] << 3;
                        ball[0] = unit[0] + sinTable[angle] * 2;
                        ball[1] = unit[1] + sinTable[angle + 64 & 0xFF] * 2;
                        ball[2] = 0;

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    }
                    case 27: {
                        int receiver = selectReceiver(unit, team, 20);

                        if (receiver >= 0) {
                            lastId = unit[33];
                            savedId = unit[12];
                            direction = (byte) savedId;
                            int depth;

                            if (unit[18] == 0) {
                                depth = unit[1] >> 16;
                            } else {
                                depth = 160 - (unit[1] >> 16);
                            }

                            // The computer taker shoots instead of passing with a chance of 196 in
                            // 256 within 53 units of the line, with review −7 or 9.
                            if (team == 1 && (nextRandom() & 0xFF) < 196 && depth < 53) {
                                shootAtGoal(unit, team, (nextRandom() & 1) * 16 - 7, false);
                            } else {
                                unit[27] = receiver;
                                passTo(unit, team, 184, receiver);
                                activeRows[team] = units[team][unit[27]];
                            }

                            unit[11] = 3;
                            bitFlags = 4096;
                            pendingChoice = -1;
                            candidateTimer = -1;
                            selectionDirty = true;
                        }
                        break;
                    }
                    case 29:
                        if (!frozen) {
                            int release = 0;

                            // Team 0, and team 1 when playerCount is 2, kick off from the shot key.
                            // Otherwise the kick happens once the two sides' [5] values total 22
                            // or more.
                            if (team != 0 && (team != 1 || playerCount != 2)) {
                                if (teams[0][5] + teams[1][5] >= 22) {
                                    release = 1;
                                }
                            } else {
                                if ((keyState & 0x20) != 0) {
                                    shotPower += 7;

                                    if (shotPower > 70) {
                                        shotPower = 70;
                                    }
                                } else if (shotPower > 7) {
                                    shotReleased = true;
                                    activeUnit = unit[12];
                                    release = 1;
                                }

                                // While a human side is charging, the shoot-out countdown is held
                                // at 36 frames.
                                animTimer = 36;
                            }

                            if (shootoutMode && team == 1 && animTimer-- <= 0) {
                                release = 1;
                            }

                            if (release == 1) {
                                lastId = unit[33];
                                savedId = unit[12];
                                direction = (byte) savedId;

                                if (team == 1 && playerCount == 1) {
                                    // Computer aim for the shoot-out: offset −16 to 16, height 5
                                    // to 45 (nextRandom() % 5 may be negative), and power 70 ×
                                    // (100..131) >> 8, that is 27 to 35.
                                    aimOffset = (nextRandom() & 0x3F) - 31 >> 1;
                                    aimHeight = (5 + nextRandom() % 5) * 5;
                                    shotPower = 70 * ((nextRandom() & 0x1F) + 100) >> 8;
                                }

                                shootAtGoal(unit, team, 1, false);
                                unit[11] = 3;

                                // After a shoot-out kick, phase 1048576 waits 72 frames for the
                                // result; otherwise play goes back to 4096.
                                if (bitFlags == 524288) {
                                    animTimer = 72;
                                    bitFlags = 1048576;
                                } else {
                                    bitFlags = 4096;
                                }
                            }
                        }

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    case 30: {
                        int dx = unit[0] - ball[0] >> 16;
                        int dy = unit[1] - ball[1] >> 16;

                        // The check is squared distance under 6, about 2.4 pixels. The slide takes
                        // the ball with a chance of 153 in 256. Otherwise startTurn decides
                        // the outcome.
                        if (dx * dx + dy * dy < 6 && activeRows[team ^ 1][14] == 1) {
                            if ((nextRandom() & 0xFF) > 102) {
                                possessed = contestBall(unit, team);

                                if (!possessed) {
                                    activeRows[team ^ 1][14] = 0;
                                    setAction(activeRows[team ^ 1], teams[team ^ 1], 0, 0, 31);

                                    if (team == 1) {
                                        selectionDirty = true;
                                    }
                                }
                                break;
                            }

                            startTurn(currentSide, unit, activeRows[team ^ 1]);
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (nextAction != -1) {
                    setAction(unit, teams[team], 0, 0, nextAction);
                }
            }

            int[] controlled = activeRows[currentSide];

            if (controlled[14] == 1) {
                // ball[15] is +2 or -2 by the controlled holder's facing, and 0 when that
                // unit does not hold the ball.
                if (controlled[25] > 4 && controlled[25] < 16) {
                    ball[15] = 2;
                } else {
                    ball[15] = -2;
                }
            } else {
                ball[15] = 0;
            }

            // holderId −1 tells planMoves that nobody holds the ball, so the pass targets are not
            // reset.
            planMoves(holderId, heading, accuracy);

            if (bitFlags == 4096 || bitFlags == 8192) {
                // periodMinute counts frameMillis ticks since the period began, so a period lasts
                // 45 or 15 of them.
                periodMinute = ((int) System.currentTimeMillis() - elapsedMs) / frameMillis;
                int periodLength;

                if (extraTimeStage == 0) {
                    periodLength = 45;
                } else {
                    periodLength = 15;
                }

                // the period only ends while the ball is away from either goal area
                int ballClear;

                if (sideMode == 0) {
                    ballClear = currentSide == 0 && (ball[1] >> 16) - 120 > 0
                            || currentSide == 1 && (ball[1] >> 16) - 40 < 0 ? 0 : 1;
                } else {
                    ballClear = currentSide == 1 && (ball[1] >> 16) - 120 > 0
                            || currentSide == 0 && (ball[1] >> 16) - 40 < 0 ? 0 : 1;
                }

                // A ball last touched by slot 0 never ends the period.
                if (direction == 0) {
                    ballClear = 0;
                }

                if (periodMinute > periodLength) {
                    periodMinute = periodLength;
                }

                // At the limit the whistle plays, both sides walk off (action 5) and phase 16 lets
                // drawScene end the period after 72 frames.
                if (periodMinute >= periodLength && ballClear != 0) {
                    SoundManager.playAmr(1, false);
                    keyState = 0;
                    resetState();
                    animTimer = 72;
                    applyAction(teams[0], 5, false);
                    applyAction(teams[1], 5, false);
                    bitFlags = 16;
                }
            }

            if (bitFlags == 1048576) {
                animTimer--;

                if (animTimer < 0) {
                    if (kickCount >= 1) {
                        // kickCount must be at least 1 because it indexes kickCount - 1. Kick counts 1 to 9
                        // use their own slot. Other counts, or slots already cleared, fall back
                        // to slot 8 or 9 chosen by the parity of kickCount - 1.
                        if (kickCount < 10 && kickResults[kickCount - 1] == -1) {
                            kickResults[kickCount - 1] = 0;
                            SoundManager.playAmr(0, false);
                        } else if (kickResults[8 + (kickCount - 1 & 1)] == -1) {
                            kickResults[8 + (kickCount - 1 & 1)] = 0;
                            SoundManager.playAmr(0, false);
                        }
                    }

                    animTimer = 36;
                    bitFlags = 2048;
                }
            }
        }

        moveSprites();
    }
    private static int[] presetTable = {325, 348, 82, 103};
    private static int diveCooldown;

    public static void updateUnit() {
        // Only the slot 0 of the side whose half holds the ball reacts; the other one idles.
        int side = ball[13];
        if (units[side ^ 1][0][10] != 3) {
            GameCanvas.setAction(units[side ^ 1][0], teams[side], 0, 0, 3);
        }
        int[] keeper = units[side][0];
        // Action 43: holding the ball resets both sides to action 10 in phase 8192, otherwise it
        // idles.
        if (keeper[10] == 43) {
            if (keeper[14] != 0) {
                GameCanvas.applyAction(teams[0], 10, true);
                GameCanvas.applyAction(teams[1], 10, true);
                bitFlags = 8192;
            } else {
                GameCanvas.setAction(keeper, teams[side], 0, 0, 3);
            }
            return;
        }
        // Nothing happens while an action holds the unit.
        if (keeper[22] != 0) {
            return;
        }
        if (keeper[16] == 0) {
            // The unit keeps its guarding spot first, then tries a tackle and a save.
            GameCanvas.updateChaseMovement(keeper, side, keeper[0] >> 16, keeper[1] >> 16);
            // The default 1000 keeps the distSq < 256 test below false unless a real distance was
            // computed.
            int distSq = 1000;
            int otherSide;
            if ((bitFlags & 786432) == 0 && activeRows[otherSide = side ^ 1][14] == 1) {
                int dy;
                int dx = keeper[0] - activeRows[otherSide][0] >> 16;
                distSq = dx * dx + (dy = keeper[1] - activeRows[otherSide][1] >> 16) * dy;
                // distSq is the squared distance in whole units, so this means closer than 4 units.
                if (distSq < 16) {
                    possessed = GameCanvas.contestBall(keeper, side);
                    if (!possessed) {
                        keeper[20] = 0;
                        activeRows[otherSide][14] = 0;
                        GameCanvas.setAction(activeRows[otherSide], teams[otherSide], 0, 0, 3);
                        return;
                    }
                }
            }
            // Reacts only when the ball moves toward the unit's line ([4] × [24] ≤ 0) and the ball
            // is loose or its holder is within 16 units.
            if (ball[4] * keeper[24] <= 0 && (possessed || distSq < 256)) {
                // The path is projected 30 frames ahead and crossed with the unit's horizontal
                // line.
                int aheadX = ball[0] + ball[3] * 30 >> 16;
                int aheadY = ball[1] + ball[4] * 30 >> 16;
                // Does the projected path cross the unit's horizontal line?
                if (GameCanvas.intersectLines(ball[0] >> 16, ball[1] >> 16, aheadX, aheadY, keeper[0] >> 16, keeper[1] >> 16, (keeper[0] >> 16) + 10, keeper[1] >> 16)) {
                    int n8;
                    int ticks;
                    if (shootoutMode && chaseMode == -1) {
                        // A pick of 0..7 stays fixed while shootoutMode holds: 0-2 target x 56, 3-5
                        // target x 40, 6-7 the unit's own x. With mode -1 intersectX keeps its
                        // previous value.
                        chaseMode = GameCanvas.nextRandom() & 7;
                    }
                    if (!shootoutMode) {
                        chaseMode = -1;
                    }
                    switch (chaseMode) {
                        case -1: {
                            break;
                        }
                        case 0:
                        case 1:
                        case 2: {
                            intersectX = 56;
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            intersectX = 40;
                            break;
                        }
                        default: {
                            intersectX = keeper[0] >> 16;
                        }
                    }
                    // offsetFromCentre is the target's x minus 48, gapX the sideways distance to
                    // walk, and gapY the y gap in 16.16.
                    int offsetFromCentre = intersectX - 48;
                    int gapX = intersectX - (keeper[0] >> 16);
                    int gapY = ball[1] - keeper[1];
                    if (ball[4] != 0) {
                        // Both values are 16.16, so the scale cancels and ticks is roughly the time
                        // until the y gap closes. A zero y velocity falls back to 6, which fails
                        // the ticks < 5 tests below.
                        ticks = gapY / ball[4];
                    } else {
                        ticks = 6;
                    }
                    if (ticks < 0) {
                        ticks = -ticks;
                    }
                    // Targets within 15 units of the centre: 2 to 14 units to one side with under
                    // 5 frames left gives a dive (action 39 or 40) with a jump [5] of 40.
                    if (offsetFromCentre < 15 && offsetFromCentre > -15) {
                        if (gapX <= -2 && gapX > -15 && ticks < 5) {
                            GameCanvas.setAction(keeper, teams[side], intersectX << 16, keeper[1], 39);
                            n8 = 40;
                            keeper[5] = n8;
                            keeper[2] = 0;
                            diveCooldown = 10;
                        } else if (gapX >= 2 && gapX < 15 && ticks < 5) {
                            GameCanvas.setAction(keeper, teams[side], intersectX << 16, keeper[1], 40);
                            n8 = 40;
                            keeper[5] = n8;
                            keeper[2] = 0;
                            diveCooldown = 10;
                        } else {
                            int gap;
                            if (shootoutMode) {
                                // In the shoot-out the target is pulled back to 44..52: above 52
                                // becomes 50, below 44 becomes 46.
                                if (intersectX > 52) {
                                    intersectX = 50;
                                } else if (intersectX < 44) {
                                    intersectX = 46;
                                }
                            }
                            // gap is the x gap in 1/256 units, so this holds when the gap exceeds
                            // one whole unit (2 units give 512, and 512² = 262144 > 65536) and the
                            // unit then walks to the target.
                            if ((gap = keeper[0] - (intersectX << 16) >> 8) * gap > 65536) {
                                GameCanvas.setAction(keeper, teams[side], intersectX << 16, keeper[1], 4);
                            } else if (ball[2] > 393216 && ball[5] < 10000 || shootoutMode && ball[5] > 70000) {
                                // Close enough and the ball is high (above 6 units) and slow to
                                // rise, or fast in the shoot-out: the unit jumps straight up.
                                n8 = 40;
                                keeper[5] = n8;
                                keeper[2] = 0;
                                GameCanvas.setAction(keeper, teams[side], keeper[0], keeper[1], 3);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void updateChaseMovement(final int[] unit, final int side, final int unitX, final int unitY) {
        int aheadX;
        int aheadY;
        // Looks 2 frames ahead of the ball.
        aheadX = ball[0] + (ball[3] << 1);
        aheadY = ball[1] + (ball[4] << 1);
        final int dx = aheadX - unit[0];
        final int dy = aheadY - unit[1];
        final int dxScaled = dx >> 8;
        final int dyScaled = dy >> 8;
        // Moves only when the ball is loose, outside phases 2048 and 1048576, and the unit is idle
        // or walking close by.
        if (!possessed && (unit[10] == 3 || (dxScaled * dxScaled + dyScaled * dyScaled >> 16 < 120 && unit[10] == 4)) && (bitFlags & 0x100800) == 0x0) {
            int depth;
            if (aheadY < 0) {
                depth = -aheadY;
            }
            else {
                depth = aheadY;
            }
            if (teams[side][6] == 0) {
                depth = 10485760 - depth;
            }
            // x is 30 + 0.375 × the ball's x in units (24576 / 65536), so ball x 0, 48 and 96 give
            // 30, 48 and 66.
            final int targetX = 1966080 + 24576 * (aheadX >> 16);
            int targetY;
            // y is about 0.19 × the ball's distance from the unit's own line (12320 / 65536),
            // measured from y 160 when [6] is 0 and from 0 otherwise.
            if (teams[side][6] == 0) {
                targetY = 10485760 - 12320 * (depth >> 16);
            }
            else {
                targetY = 12320 * (depth >> 16);
            }
            final int targetDx = targetX - unit[0] >> 8;
            final int targetDy = targetY - unit[1] >> 8;
            if (dxScaled * dxScaled + dyScaled * dyScaled >> 16 < 0 && (targetDx > 50 || targetDx < -50)) {
                GameCanvas.setAction(unit, teams[side], ball[0], targetY, 4);
            }
            else if (targetDx * targetDx + targetDy * targetDy >> 8 > 150 || targetDx * targetDx + targetDy * targetDy >> 8 < -150) {
                // Re-steers only when the target is more than about 0.77 units away (squared 1/256
                // units >> 8 above 150).
                GameCanvas.setAction(unit, teams[side], targetX, targetY, 4);
            }
        }
    }

    private static Image playerSheetLeft;
    private static Image playerSheetRight;
    private static byte[] playersData;
    private static Image markerImage;
    private static byte[] markerFrames;
    private static short[] iconCoords = {
            312, 292, 311, 289, 1293, 42, 1292, 39
    };
    private static int facing;
    private static byte[] depthSlots;
    private static int cursorX;
    private static int cursorY;
    private static int cursorEdge;
    private static int selectedX;
    private static int selectedY;
    private static int selectedEdge;
    private static int focusX;
    private static int focusY;
    private static int focusEdge;
    private static int offsetX;
    private static int offsetY;
    private static int statusTimer;
    private static int indicatorStep;
    private static int animDelay;


    public static void drawScene(Graphics g) {
        // offsetY is reset every frame and set only in the simulation phases.
        offsetY = 0;
        int camX;
        int camY;
        // In the simulation phases the camera follows the ball, 6 units ahead toward the goal
        // being attacked, or 16 units in phase 262144.
        if (bitFlags >= 4096) {
            int targetX = ball[0];
            int targetY = ball[1];
            offsetX = 0;
            if (bitFlags == 262144) {
                if (teams[currentSide][6] == 1)
                    offsetY = 1048576;
                else
                    offsetY = -1048576;
            } else {
                if (teams[currentSide][6] == 1)
                    offsetY = 393216;
                else
                    offsetY = -393216;
            }
            // After 18 frames the camera switches to following the unit in targetUnit instead of
            // the player.
            if ((bitFlags & 0x13e000) != 0 && currentSide == 0 && targetUnit != -1 && selectTimer >= 18) {
                targetX = units[0][targetUnit][0];
                targetY = units[0][targetUnit][1];
            }
            camX = targetX + offsetX;
            camY = targetY + offsetY;
        } else {
            camX = ball[6] + offsetX;
            camY = ball[7] + offsetY;
            int[] cameraUnit = units[currentSide][10];
            // Phase 32: the ball was out, and after 30 frames the stored edge is restarted.
            if (bitFlags == 32) {
                cameraUnit = null;
                animTimer--;
                if (animTimer < 0)
                    restartPlay(lastExitEdge);
            } else if(bitFlags == 2) {
                // Phase 2: the walk-on. A key press (or play mode 0) places everyone at once; play
                // starts 10 frames after both placement counters reach 11.
                if(!loaded) {
                    cameraUnit = null;
                    camX = ball[0];
                    camY = ball[1];
                }
                if(keyState != 0 || MenuCanvas.playMode == 0) {
                    placeBoardPieces(teams[0]);
                    placeBoardPieces(teams[1]);
                    int unitX = units[currentSide][10][0];
                    int unitY = units[currentSide][10][1];
                    viewCenterX = 95 + (((unitY + unitX) * 3) >> 15);
                    viewCenterY = 264 + (((unitX - unitY) * 3) >> 17);
                }
                if(teams[0][5] == 11 && teams[1][5] == 11) {
                    animTimer = 10;
                    bitFlags = 4;
                }
            } else if(bitFlags == 4) {
                // Phase 4: applyAction 2 starts the kick-off and open play begins.
                animTimer--;
                if(animTimer < 0) {
                    loaded = false;
                    for(int i=0; i<2; i++)
                        applyAction(teams[i], 2, false);
                    bitFlags = 4096;
                    phase = 0;
                    SoundManager.playAmr(0, false);
                }
            } else if (bitFlags == 64) {
                cameraUnit = (units[currentSide ^ 1])[activeSlot];
                // Phase 64: FIRE skips the goal replay; then phase 128.
                if ((keyState & K_FIRE) != 0) {
                    keyState = 0;
                    statusTimer = 0;
                    animTimer = 1;
                }
                animTimer--;
                if (animTimer < 0)
                    bitFlags = 128;
            } else if (bitFlags == 128) {
                animTimer--;
                if (animTimer < 0) {
                    ball[0] = 48 << 16;
                    ball[1] = 80 << 16;
                    ball[2] = 0;
                    ball[3] = 0;
                    ball[4] = 0;
                    ball[5] = 0;
                    // Phase 128: the ball returns to the centre. From the second extra-time stage
                    // on, a goal that breaks a tie ends the period; otherwise the next kick-off
                    // begins.
                    if (extraTimeStage > 1 && teams[0][8] != teams[1][8]) {
                        SoundManager.playAmr(1, false);
                        keyState = 0;
                        animTimer = 72;
                        applyAction(teams[0], 5, false);
                        applyAction(teams[1], 5, false);
                        bitFlags = 16;
                    }else{
                        applyAction(teams[0], 1, false);
                        applyAction(teams[1], 1, false);
                        bitFlags = 2;
                    }
                }
            } else if(bitFlags == 16) {
                animTimer--;
                if(animTimer < 0 || (animTimer < 54 && keyState != 0)) {
                    // Phase 16: the period ends. After the second half the match ends (state 7)
                    // unless it is mode 5 and level; otherwise the next period loads (state 6). A
                    // tie at the end of extra time (stage 1, half 1) starts the shoot-out instead.
                    if(extraTimeStage != 1 || half != 1 || teams[0][8] != teams[1][8]) {
                        if(half == 1 && (matchMode != 5 || (matchMode == 5 && teams[0][8] != teams[1][8])))
                            setState(7);
                        else
                            setState(6);
                        return;
                    }
                    playerCount = 1;
                    animTimer = 0;
                    kickCount = 0;
                    playerCount = 1;
                    for(int i=0; i<10; i++)
                        kickResults[i] = -1;
                    shootoutMode = true;
                    chaseMode = -1;
                    counts[1] = 10;
                    counts[0] = 10;
                    bitFlags = 2048;
                }
            } else if ((bitFlags & 768) != 0) {
                // Phases 256 and 512 (after a foul): at the end, 512 takes the unit in currentUnit
                // out of play (status 4), then the stored restart is applied.
                cameraUnit = null;
                animTimer--;
                if (animTimer < 0) {
                    if (bitFlags == 512)
                        (units[currentTeam])[currentUnit][32] = 4;
                    if (MenuCanvas.currentLanguage == 0)
                        SoundManager.playAmr(4, false);
                    applyAction(teams[0], pendingAction, false);
                    applyAction(teams[1], pendingAction, false);
                    bitFlags = pendingFlags;
                }
            } else if (bitFlags == 1024) {
                // Phase 1024 waits, then moves to the aimed-kick phase 262144.
                cameraUnit = null;
                animTimer--;
                if (animTimer < 0)
                    bitFlags = 262144;
            } else if (bitFlags == 2048) {
                // Phase 2048: between shoot-out kicks. kickCount's low bit picks the side to kick.
                animTimer--;
                if (animTimer < 0) {
                    currentSide = kickCount & 1;
                    // A side can stop alternating turns early once the gap in field 8 is larger
                    // than the turns left. (10 - kickCount + 1 >> 1) parses as (11 - kickCount) >> 1, so
                    // at kickCount 4 the limit is 3. From kickCount 10 on, any difference ends it on a
                    // side-0 turn.
                    if (currentSide == 0 && kickCount >= 10 && teams[0][8] != teams[1][8] || kickCount < 10 && (teams[currentSide ^ 1][8] - teams[currentSide][8] > 10 - kickCount + 1 >> 1 || teams[currentSide][8] - teams[currentSide ^ 1][8] > 10 - (kickCount + 1) + 1 >> 1)) {
                        keyState = 0;
                        animTimer = 72;
                        bitFlags = 16;
                        setState(7);
                        return;
                    }
                    // From the third kick on, each side's kicker index steps down, wrapping from 0
                    // to 10 and skipping units with status 4.
                    if (kickCount > 1) {
                        int i = counts[currentSide];
                        while (true) {
                            if (--i < 0)
                                i = 10;
                            if (units[currentSide][i][32] != 4)
                                break;
                        }
                        counts[currentSide] = i;
                    }
                    ball[14] = 0;
                    kickCount++;
                    // Past kickCount 10, on every odd kickCount the 10-entry history drops its oldest
                    // pair and frees the last two entries.
                    if (kickCount > 10 && (kickCount & 1) == 1) {
                        System.arraycopy(kickResults, 2, kickResults, 0, 8);
                        kickResults[9] = -1;
                        kickResults[8] = -1;
                    }
                    // phase 1 lets updateFrame report the ball leaving the grid at once; the two
                    // sides' directions are set so the kicker always attacks toward the goal near
                    // y 160.
                    phase = 1;
                    teams[1][6] = currentSide;
                    teams[0][6] = currentSide ^ 1;
                    // The ball is placed at (47, 145) and all aim values are cleared before the
                    // aimed kick (phase 524288).
                    ball[0] = 47 << 16;
                    ball[1] = 145 << 16;
                    ball[2] = aimOffset = aimHeight = 0;
                    ball[5] = 0;
                    ball[4] = 0;
                    ball[3] = 0;
                    applyAction(teams[0], 14, false);
                    applyAction(teams[1], 14, false);
                    (units[currentSide])[0][1] = 110;
                    bitFlags = 524288;
                }
            }
            if (cameraUnit != null) {
                camX = cameraUnit[0];
                camY = cameraUnit[1];
            }
        }
        if (bitFlags == 4096) {
            // One of matchStats 12 and 13 is advanced for every frame spent in state 4096.
            MenuCanvas.matchStats[currentSide + 12]++;
            animating = true;
        } else {
            if ((bitFlags & 0x100800) != 0)
                animating = true;
            else
                animating = false;
        }
        // The shoot-out camera is fixed at (48, 155); phase 262144 fixes it at the goal being
        // attacked.
        if (shootoutMode) {
            camX = 48 << 16;
            camY = 155 << 16;
        } else if (bitFlags == 262144) {
            camX = 48 << 16;
            if (teams[currentSide][6] == 0)
                camY = 5 << 16;
            else {
                camY = 155 << 16;
            }
        }
        if(camX < 0)
            camX = 0;
        // Isometric projection of the camera target onto the screen
        // Worked example of the projection for the point (48, 80) in 16.16 units. The sum is 128
        // << 16, times 3 then >> 15 gives 768, so screen X is 863. The difference is -32 << 16,
        // times 3 then >> 17 gives -48, so screen Y is 216.
        int scrX = 95 + (((camX + camY) * 3) >> 15);
        int scrY = 264 + (((camX - camY) * 3) >> 17);
        if(viewCenterX == 1<<30) {
            viewCenterX = scrX;
            viewCenterY = scrY;
        }
        // Ease the view towards the target, at most 16 pixels per frame
        int deltaX = scrX - viewCenterX;
        int deltaY = scrY - viewCenterY;
        // Within 65 pixels the view closes half the gap each frame; otherwise the full gap, with
        // each axis limited to 16 pixels.
        if (deltaX * deltaX + deltaY * deltaY <= 65 * 65) {
            deltaX >>= 1;
            deltaY >>= 1;
        }
        if (deltaX > 16)
            deltaX = 16;
        if (deltaY > 16)
            deltaY = 16;
        if (deltaX < -16)
            deltaX = -16;
        if (deltaY < -16)
            deltaY = -16;
        viewCenterX += deltaX;
        viewCenterY += deltaY;
        // 88 and 102 are half the logical screen, so scrX and scrY become the top-left corner,
        // clamped to x 79 to 1455 and y 0 to 239.
        scrX = viewCenterX - 88;
        scrY = viewCenterY - 102;
        if(scrX < 79)
            scrX = 79;
        if(scrX >= 1456)
            scrX = 1455;
        if(scrY < 0)
            scrY = 0;
        if(scrY >= 240)
            scrY = 239;
        drawPitch(scrX, scrY, g);
        int pX = 95 + ((3 * (ball[0] + ball[1])) >> 15) - scrX;
        int pY = 264 + ((3 * (ball[0] - ball[1])) >> 17) - scrY;
        // The near-end aim marker is drawn before the units, only for a human kicker; it is raised
        // by aimHeight − 12 pixels.
        if ((bitFlags & 786432) != 0 && (currentSide == 0 || currentSide == 1 && playerCount == 2) && ball[1] >> 16 < 80) {
            g.setClip(0, 0, 176, 204);
            // This parses as (96 + aimOffset) << 15, so with aimOffset 0 it gives 48 << 16.
            int sW = 96 + aimOffset << 15;
            int sH = 0;
            int shadowX = 95 + ((3 * (sW + sH)) >> 15) - scrX;
            int shadowY = 264 + ((3 * (sW - sH)) >> 17) - scrY - (aimHeight - 12);
            g.drawImage(shadowImage, shadowX, shadowY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (pY >= 0 && pY < 210) {
            // The ball sprite turns with its motion: facing is the 8-way sector of the last step,
            // and ball[16] advances by the x or y movement in 1/8 units, with 16 added when y
            // moved.
            int dX = previousBallX - ball[0];
            int dY = previousBallY - ball[1];
            facing = getAtan2(dX >> 15, dY >> 15);
            facing = facing + 16 & 224;
            facing >>= 5;
            int dA = 0;
            if (dX < 0)
                dA = -(-dX >> 13);
            else
                dA = dX >> 13;
            int dB = 0;
            if (dY < 0)
                dB = -(-dY >> 13);
            else
                dB = dY >> 13;
            if (facing > 3) {
                if (dA != 0)
                    ball[16] = ball[16] + dA & 15;
                else
                    ball[16] = (ball[16] + dB & 15) + 16;
            } else if (dA != 0)
                ball[16] = ball[16] - dA & 15;
            else
                ball[16] = (ball[16] - dB & 15) + 16;
            int posX = ball[0] >> 16;
            int posY = ball[1] >> 16;
            // A 6 × 3 rectangle under the ball uses one colour within x −10 to 106 and y −15 to
            // 175 units, and another beyond.
            if(posX >= -10 && posX <= 106 && posY >= -15 && posY <= 175)
                g.setColor(5609728);
            else
                g.setColor(7625022);
            g.fillRect(pX - 3, pY, 6, 3);
            int pZ = ball[15];
            // depthSlots holds one byte per 4-pixel band of screen Y, and -1 means the slot is free.
            // On a clash, items in the upper half (Y below 102) probe downward and items in the
            // lower half probe upward, so each item gets its own slot in rough depth order.
            int pos = (pY >> 2) + pZ;
            if (pos < 0)
                pos = 0;
            // Find a free depth slot for the ball
            while (depthSlots[pos] >= 0) {
                if (pY < 102)
                    pos++;
                else
                    pos--;
            }
            depthSlots[pos] = 22;
        }
        int z;
        int b_z;
        int idx;
        int zZ;
        // The four fixed objects are put into depthSlots with codes 23 to 26 when within 270
        // pixels below the top.
        for (z = 0; z < 4; z++) {
            zZ = objectDepthY[z] - scrY;
            if (zZ >= 0 && zZ < 270) {
                b_z = zZ >> 2;
                if (b_z < 0)
                    b_z = 0;
                while (depthSlots[b_z] >= 0) {
                    if (zZ < 102)
                        b_z++;
                    else
                        b_z--;
                }
                depthSlots[b_z] = (byte)(z + 23);
            }
        }
        int bX = 95 + ((3 * (ball[0] + ball[1])) >> 15) - scrX;
        // The ball's screen y is raised by its height in units.
        int bY = 264 + ((3 * (ball[0] - ball[1])) >> 17) - (ball[2] >> 16) - scrY;
        boolean leftActive = false;
        int elapsedBits = elapsed;
        selectedEdge = cursorEdge = focusEdge = -1;
        for (z = 10; z >= 0; z--) {
            for (b_z = 0; b_z < 2; b_z++) {
                int[] p = (units[b_z])[z];
                if (p[32] < 4) {
                    idx = p[10];
                    // elapsedBits supplies one bit of elapsed per unit, in loop order. A set bit advances
                    // the unit's cycle and counts down field 6.
                    if(idx == 37 || idx == 38 || idx == 44 || idx == 45 || (elapsedBits & 1) != 0)
                        p[8] = p[8] + 2 & 15;
                    // [6] counts down only on frames the unit is moving; at 0 the unit takes its
                    // follow-up action.
                    if ((elapsedBits & 1) != 0 && p[6]-- <= 0)
                        setAction(p, teams[b_z], 0, 0, p[11]);
                    int pR = 95 + ((3 * (p[0] + p[1])) >> 15) - scrX;
                    int pT = 264 + ((3 * (p[0] - p[1])) >> 17) - scrY;
                    // Only units roughly on screen go into the depth list; the rest may get an
                    // edge pointer instead.
                    if (pR >= -16 && pR < 192 && pT >= 0 && pT < 236) {
                        // Units with status 2 keep animTimer running and are marked moving until
                        // the shared hitCount reaches 60.
                        if (p[32] == 2) {
                            if (++hitCount < 60) {
                                animTimer++;
                                elapsed |= p[7];
                            }
                        }
                        // Units on or near the pitch get a ground ellipse, except in actions 30,
                        // 31 and 45.
                        if(p[0] > -8 << 16 && p[0] < 104 << 16 && p[1] > -8 << 16 && p[1] < 168 << 16 && p[10] != 45 && p[10] != 31 && p[10] != 30) {
                            g.setColor(5609728);
                            g.fillArc(pR - 5, pT - 2, 12, 3, 0, 360);
                        }
                        // While side 0 holds the ball in open play, a small mark moves from the
                        // ball toward the chosen pass target in 4 steps of 2 units, one step every
                        // 2 frames.
                        if (b_z == 0 && p[14] != 0 && (forwardTarget != -1 || shortPassTarget != -1) && bitFlags == 4096) {
                            int offsetFromCentre = (p[0] >> 16) - 48;
                            int depth = p[1] >> 16;
                            boolean showTarget = false;
                            int selIdx = 0;
                            if (p[18] == 1)
                                depth = 160 - depth;
                            if (depth < 60 && (offsetFromCentre < -30 || offsetFromCentre > 30) && forwardTarget != -1) {
                                showTarget = true;
                                g.setColor(255);
                                selIdx = forwardTarget;
                            }else if(hasTarget) {
                                showTarget = true;
                                g.setColor(16711680);
                                selIdx = shortPassTarget;
                            }
                            if(showTarget) {
                                g.setClip(0, 0, 176, 204);
                                idx = getAtan2((units[0][selIdx][0] - ball[0]) >> 16, (units[0][selIdx][1] - ball[1]) >> 16);
                                if(--animDelay <= 0) {
                                    indicatorStep = indicatorStep + 1 & 3;
                                    animDelay = 2;
                                }
                                int cX = sinTable[idx & 255] * (indicatorStep << 1) + ball[0];
                                int cY = sinTable[idx + 64 & 255] * (indicatorStep << 1) + ball[1];
                                int cNX = 95 + ((3 * (cX + cY)) >> 15) - scrX;
                                int cNY = 264 + ((3 * (cX - cY)) >> 17) - scrY;
                                g.fillArc(cNX, cNY, 10, 5, 0, 360);
                            }
                        }
                        idx = pT >> 2;
                        if(idx < 0)
                            idx = 0;
                        while (depthSlots[idx] >= 0) {
                            if (pT < 102)
                                idx++;
                            else
                                idx--;
                        }
                        // The slot code is slot << 1 | side, so codes 0 to 21 stand for units and
                        // side is bit 0.
                        depthSlots[idx] = (byte)(z << 1 | b_z);
                    } else {
                        if (b_z == 0) {
                            // Only side-0 units that are being tracked get an edge pointer. A unit
                            // matching several roles is stored only for the first, checked in the
                            // order fallbackTarget, shortPassTarget, activeUnit.
                            if(z == fallbackTarget && fallbackTarget >= 0 || z == shortPassTarget && shortPassTarget >= 0 || activeUnit == z) {
                                // Clamp off-screen units to the screen edge for pointer arrows
                                int edge = -1;
                                if(pR < 0) {
                                    pR = 0;
                                    edge = 1;
                                } else if(pR > 169) {
                                    pR = 169;
                                    edge = 2;
                                } else if(pT < 0) {
                                    pT = 0;
                                    edge = 3;
                                } else if(pT > 197) {
                                    pT = 197;
                                    edge = 0;
                                }
                                if(edge == 1 || edge == 2) {
                                    if(pT < 0)
                                        pT = 0;
                                    if(pT > 193)
                                        pT = 193;
                                }
                                if(z == fallbackTarget) {
                                    cursorX = pR;
                                    cursorY = pT;
                                    cursorEdge = edge;
                                }else if(z == shortPassTarget) {
                                    selectedX = pR;
                                    selectedY = pT;
                                    selectedEdge = edge;
                                }else if(z == activeUnit) {
                                    focusX = pR;
                                    focusY = pT;
                                    focusEdge = edge;
                                }
                            }
                        }
                    }
                    if (p[14] != 0)
                        leftActive = true;
                }
                elapsedBits >>= 1;
            }
        }
        // A ball marked held that no unit holds is released.
        if (ball[11] == 1 && leftActive == false)
            ball[11] = 0;
        // Draw everything in depth order
        for (z = 0; z < 59; z++) {
            // Slot codes are decoded here. 0..21 is a unit, with the side in bit 0 and the unit
            // number in the upper bits. 22 is the ball, and 23 upward is a fixed object from
            // objectDepthY.
            b_z = depthSlots[z] & 255;
            if (b_z != 255) {
                depthSlots[z] = -1;
                if (b_z < 22) {
                    int[] p = (units[b_z & 1])[b_z >> 1];
                    int pR = 95 + ((3 * (p[0] + p[1])) >> 15) - scrX;
                    int pT = 264 + ((3 * (p[0] - p[1])) >> 17) - scrY;
                    // A jumping unit is raised by |sin([2] + 70)| >> 12 pixels.
                    if(p[2] > 0) {
                        idx = sinTable[p[2] + 70 & 255] >> 12;
                        if(idx < 0)
                            idx = -idx;
                        idx &= 255;
                        pT -= idx;
                    }
                    // [17] is a base frame and the facing or step picks the frame from it: base 32
                    // with sector 2 and step 6 gives 32 + 16 + 3 = 51; bases 96 and 0 use four
                    // ways, 100 and 24 eight, 20 two by [8], and 4 and 12 the dive frames.
                    idx = p[17];
                    if(idx == 32)
                        idx = 32 + ((p[25] >> 2) << 3) + (p[8] >> 1);
                    else if(idx == 96)
                        idx = 96 + (((p[25] + 4 & 31) >> 3));
                    else if(idx == 100)
                        idx = 100 + (p[25] >> 2);
                    else if(idx == 0)
                        idx = 0 + (((p[25] + 4 & 31) >> 3));
                    else if(idx == 4 || idx == 12) {
                        int frame = 4 + (1 - p[18] << 3);
                        if(idx == 4)
                            frame += 0;
                        else
                            frame += 4;
                        if(p[10] == 41 || p[10] == 42)
                            frame += 3;
                        else if(p[5] > 4 && p[5] < 20)
                            frame++;
                        else if(p[5] < 10)
                            frame += 2;
                        idx = frame;
                    }else if(idx == 24 || idx == 24) {
                        idx = 24 + (p[25] >> 2);
                    }else if(idx == 20) {
                        idx = 20+ (p[8] > 10 ? 0 : 1);
                    }
                    // Side-0 markers sit above the sprite, raised by the frame's anchor y: frame 9
                    // for the controlled unit, 4 for the chosen target, 14 for the far target.
                    if((b_z & 1) == 0) {
                        if(b_z >> 1 == activeUnit) {
                            drawSprite(g, markerImage, markerFrames, 9, pR - (markerFrames[16] >> 1), pT - (markerFrames[17] + playersData[idx * 6 + 5] + 1), true);
                        }else if(currentSide == 0 && (targetUnit == b_z >> 1 || (bitFlags == 4096 && shortPassTarget == b_z >> 1))) {
                            drawSprite(g, markerImage, markerFrames, 4, pR - (markerFrames[16] >> 1), pT - (markerFrames[17] + playersData[idx * 6 + 5] + 1), true);
                        }else if(currentSide == 0 && bitFlags == 4096 && fallbackTarget == b_z >> 1) {
                            drawSprite(g, markerImage, markerFrames, 14, pR - (markerFrames[16] >> 1), pT - (markerFrames[17] + playersData[idx * 6 + 5] + 1), true);
                        }
                    }
                    if((b_z & 1) == 0)
                        drawSprite(g, playerSheetLeft, playersData, idx, pR, pT, false);
                    else
                        drawSprite(g, playerSheetRight, playersData, idx, pR, pT, false);
                }else if(b_z == 22) {
                    idx = bX - 3;
                    zZ = bY - 3 - ((3 * ball[2]) >> 15);
                    g.setClip(idx, zZ, 6, 6);
                    // Ball frame = 4 × facing + spin step; frames 0 to 15 lie in the sheet's left
                    // 6-pixel column and 16 to 31 in the right one.
                    b_z = 4 * facing + (ball[16] >> 2 & 3);
                    g.drawImage(ballImage, idx - (b_z * 6 >= 96 ? 6 : 0), zZ - (b_z * 6 >= 96 ? b_z * 6 - 96 : b_z * 6), Graphics.LEFT | Graphics.TOP);
                } else if(b_z >= 23 && b_z <= 27) {
                    // Codes 23 to 26 become pairs of coordinates in iconCoords and drawTileRow
                    // types 0 to 3.
                    b_z = (b_z - 23) << 1;
                    drawTileRow(g, iconCoords[b_z + 0] - scrX, iconCoords[b_z + 1] - scrY, b_z >> 1);
                }
            }
        }
        // The far-end aim marker is drawn after the units so it appears in front of them.
        if ((bitFlags & 786432) != 0 && (currentSide == 0 || currentSide == 1 && playerCount == 2) && ball[1] >> 16 > 80) {
            g.setClip(0, 0, 176, 204);
            int sW = 96 + aimOffset << 15;
            int sH = 160 << 16;
            int shadowX = 95 + ((3 * (sW + sH)) >> 15) - scrX;
            int shadowY = 264 + ((3 * (sW - sH)) >> 17) - scrY - (aimHeight - 12);
            g.drawImage(shadowImage, shadowX, shadowY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setClip(0, 0, 176, 204);
        if(!shootoutMode && currentState != 9 && bitFlags == 16)
            drawPeriodText(g, half, extraTimeStage, periodMinute);
        // frozen is rebuilt every frame: it is true only while an event banner shows (statusTimer
        // 10 to 35), and input is ignored then.
        frozen = false;
        // 0x1fc3c0 covers the event phases 64, 128, 256, 512 and 16384 to 1048576.
        if((bitFlags & 0x1fc3c0) != 0 && shootoutMode == false) {
            if(++statusTimer > 9 && statusTimer < 36) {
                frozen = true;
                drawEventBanner(g, bitFlags, lastId);
            }
        }else
            statusTimer = 0;
        // The power bar shows in phases 4096, 262144 and 524288 for a human side.
        if((currentSide == 0 || (currentSide == 1 && playerCount == 2 && (bitFlags & 1572864) != 0)) && (bitFlags & 0xc1000) != 0) {
            drawProgressBar(g, 174, 194);
        }
        if(currentSide == 0 && bitFlags == 4096 && possessed == false) {
            if(selectedEdge >= 0)
                drawSprite(g, markerImage, markerFrames, 0 + selectedEdge, selectedX, selectedY, true);
            if(cursorEdge >= 0)
                drawSprite(g, markerImage, markerFrames, 10 + cursorEdge, cursorX, cursorY, true);
            selectedEdge = cursorEdge - 1;
        }
        if(bitFlags == 4096) {
            if(focusEdge >= 0)
                drawSprite(g, markerImage, markerFrames, 5 + focusEdge, focusX, focusY, true);
            focusEdge = -1;
        }
        MenuCanvas.extraSpacing = false;
        if(currentState == 9 || shootoutMode)
            drawTimerPanel(g, 2, 0);
        else
            drawTopBar(g, 11, 7);
        MenuCanvas.extraSpacing = true;
    }
    public static MIDlet midlet = null;
    private static boolean ready = false;
    private static Thread gameThread = null;
    public static MenuCanvas menuCanvas = null;
    public static int frameTick = 0;
    public static int loadStep = 0;
    private static int delay = 0;
    /**
     * 0 splash, 1 loading between states, 2, 3 and 6 menus, 4 match loading, 5 play, 9 shoot-out
     * play, 10 exit.
     */
    public static int currentState = 0;
    /**
     * State to enter when the current loading step finishes.
     */
    public static int nextState = 0;
    public static byte levelIndex = 0;
    /**
     * Set by the restart actions; a key press in the restart phases re-places the units once and
     * clears it.
     */
    public static boolean initialized = false;
    private static Image injuryImage;
    private static byte blinkTick = 0;
    public static Image icon;
    public static byte iconTick = 0;
    public static Image coinImage;
    public static byte flashTick = 0;
    private static Image goalbitsImage;
    private static byte[] goalbitsData;
    /**
     * True from the start of the shoot-out; it changes the camera, contact and scoring rules.
     */
    private static boolean shootoutMode = false;
    private static short[] sampleRing;
    private static int lastNode;
    private static int readIndex;
    public static boolean injuryAlert = false;
    /**
     * Ticks of frameMillis since the period started; it is held while the clock is stopped.
     */
    private static int periodMinute = 0;
    /**
     * 0 in normal time, then counts extra-time periods; it sets the period length to 15 and the
     * second-half time offset.
     */
    private static int extraTimeStage = 0;
    private static int half = 0;
    private static int countdown = 0;
    /**
     * Both powers run 7 to 70; 7 means no charge.
     */
    public static int shotPower = 0;
    public static int passPower = 0;
    private static boolean frozen = false;
    private static boolean isDone = false;
    private static Image hudSheet;
    private static Image barImage;
    private static byte[] hudData;
    public static boolean pendingResume = false;
    public static boolean languageOk = true;

    private static void drawHeaderRows(Graphics g)
    {
        int x = 0;
        // Draws into hudImage: three of frame 4, one of frame 5 and fourteen of frame 6, moving x
        // by each frame's width (bytes 16, 20 and 24 with the 4-byte stride).
        for (int i = 0; i < 3; i++) {
            drawSprite(g, hudSheet, hudData, 4, x, 0, true);
            x += hudData[16];
        }
        drawSprite(g, hudSheet, hudData, 5, x, 0, true);
        x += hudData[20];
        for (int row = 0; row < 14; row++) {
            drawSprite(g, hudSheet, hudData, 6, x, 0, true);
            x += hudData[24];
        }
    }

    private static void drawRows(Graphics g)
    {
        int x = 0;
        // Twenty-four copies of frame 1, each moved by its width in hudData[4].
        for (int i = 0; i < 24; i++) {
            drawSprite(g, hudSheet, hudData, 1, x, 0, true);
            x += hudData[4];
        }
    }

    private static void drawTopBar(Graphics g, int x, int y)
    {
        int right = 0 + hudData[16];
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // A rounded box 130 × 20 with a border, just right of the first frame width.
        g.drawRoundRect(x + right - 2, y, 130, 20, 5, 5);
        g.setColor(0x55);
        g.fillRoundRect(x + right - 1, y + 1, 129, 19, 5, 5);
        right += hudData[16] * 18;
        right += hudData[16];

        if (currentState != 9 && !shootoutMode) {
            int time;
            // The time shown is periodMinute plus 45 in the second half, or 15 once extraTimeStage is
            // set. For example, periodMinute 7 with half 1 gives 52.
            if (extraTimeStage == 0) {
                // The time shown adds 45 in the second half or 15 in extra time: periodMinute 7 in
                // the second half shows 52.
                time = periodMinute + half * 45;
            } else {
                time = periodMinute + half * 15;
            }

            digitBuf[0] = (byte)(48 + time / 10);
            digitBuf[1] = (byte)(48 + time % 10);
            MenuCanvas.drawUtf8Text(g, digitBuf, 0, 2, x + hudData[16], 1 + y - (MenuCanvas.charMap[377] >> 1) + 5, 20);
            drawStatusPanel(g, hudData[16] + x + hudData[16] * 4, 1 + y - (MenuCanvas.charMap[377] >> 1) + 5);
            // countdown is lowered once per drawn frame.
            countdown--;
            g.setClip(0, 0, screenWidth, screenHeight);
            // flashTick runs 0 to 63, so the extra-time coin shows for half of each 64-frame
            // cycle.
            flashTick = (byte)(flashTick + 1 & 0x3f);
            if (!shootoutMode && extraTimeStage == 1 && flashTick >= 32) {
                int coinX = right + 2 * hudData[16];
                g.drawImage(coinImage, coinX, y, 20);
            }
            
            x = 0;
            int leftX = 2;
            // blinkTick runs 0 to 15, so the alert icon shows on 8 frames out of 16.
            blinkTick = (byte)(blinkTick + 1 & 0xf);
            if (injuryAlert && blinkTick >= 8) {
                g.drawImage(injuryImage, x + leftX, screenHeight - (hudData[1] + 6), Graphics.BOTTOM | Graphics.LEFT);
            }

            leftX += hudData[0];
            g.setClip(0, 0, screenWidth, screenHeight);
            right = leftX + hudData[4] * 24 + hudData[8];
        }

        // No name is drawn while a banner is frozen or at the end of a period.
        if (!frozen && bitFlags != 16) {
            if (shootoutMode) {
                // kickCount & 1 picks a side, and 1 minus it selects the other side's unit at counts
                // for that side.
                MenuCanvas.drawPlayerName(g, units[1 - (kickCount & 1)][counts[1 - (kickCount & 1)]][33], 2 + x + (right >> 1), screenHeight - (hudData[1] + 2), 17);
            } else {
                MenuCanvas.drawPlayerName(g, activeRows[0][33], 2 + x + (right >> 1), screenHeight - (hudData[1] + 2), 17);
            }
        }
    }

    private static void drawTimerPanel(Graphics g, int x, int y)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        // A 90 × 30 panel with a 2-pixel border for the shoot-out score and results.
        g.setColor(0xfcfcfc);
        g.fillRoundRect(x, y, 90, 30, 5, 5);
        g.setColor(0x1c4404);
        g.fillRoundRect(x + 2, y + 2, 86, 26, 5, 5);
        drawStatusPanel(g, x, 5 + y - (MenuCanvas.charMap[377] >> 1));

        int leftX = 0;
        int x2 = 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        int rightX = x2 + hudData[0];
        g.setClip(0, 0, screenWidth, screenHeight);
        rightX += hudData[4] * 24;
        rightX += hudData[8];
        MenuCanvas.drawPlayerName(g, units[1 - (kickCount & 1)][counts[1 - (kickCount & 1)]][33], 2 + leftX + (rightX >> 1), screenHeight - (hudData[1] + 2), 17);
    }

    public static void drawSidebar(Graphics g)
    {
        int x = 0;
        // Eleven copies of frame 9, each moved by its width in hudData[36].
        for (int i = 0; i < 11; i++) {
            drawSprite(g, hudSheet, hudData, 9, x, 0, true);
            x += hudData[36];
        }
    }

    public static void drawProgressBar(Graphics g, int x, int y)
    {
        int offx = 0;
        int barOffset = 0;
        int width = 0;
        // The bar's offset subtracts frame 10's width, eleven widths of frame 9 and frame 8's
        // width, then adds 3.
        g.setClip(screenWidth - 35, screenHeight - 10, 32, 8);
        barOffset -= hudData[40];
        barOffset -= hudData[36] * 11;
        g.setClip(0, 0, screenWidth, screenHeight);
        barOffset -= hudData[32];
        if (shotPower > 7) {
            // 16.16 fixed-point share of 70. With a bar 105 px wide and shotPower 35: 100 * 32768
            // >> 16 = 50 px. The bar only grows past 7, and shotPower wins over passPower.
            width = (barImage.getWidth() - 5) * (shotPower * 0x10000 / 70) >> 16;
        } else if (passPower > 7) {
            width = (barImage.getWidth() - 5) * (passPower * 0x10000 / 70) >> 16;
        }

        barOffset += 3;
        // The clip reveals only width pixels of the bar image, so the bar grows with the charge.
        g.setClip(x + barOffset, 0, width, screenHeight);
        g.drawImage(barImage, x + barOffset, y, Graphics.VCENTER | Graphics.LEFT);
        width = (barImage.getWidth() - 5) * 32768 >> 16;
    }

    public static void drawPeriodText(Graphics g, int x, int y, int height)
    {
        int index;
        // Text 0 after the first half, 1 after the second, and 2 or 3 in mode 5 when level, by
        // extra-time stage.
        if (half == 0) {
            index = 0;
        } else if (MenuCanvas.playMode == 5 && teams[0][8] == teams[1][8]) {
            if (extraTimeStage == 0) {
                index = 2;
            } else {
                index = 3;
            }
        } else {
            index = 1;
        }

        MenuCanvas.drawUtf8Text(g, MenuCanvas.periodTexts[index], 1, MenuCanvas.periodTexts[index][0] & 0xff, screenWidth / 2, screenHeight / 2, 17);
    }

    // Walks back through the ring buffer over marker entries (-32768) to pick a new read position.
    private static void seekSampleRing()
    {
        short[] data = sampleRing;
        // The ring has 8000 shorts, 4 per entry; walking back from roundStep wraps from below 0 to
        // 7996.
        int index = roundStep - 4;
        if (index < 0) {
            index += 8000;
        }
        // Finds the latest marker entry before roundStep.
        while (data[index + 0] != -32768) {
            index -= 4;
            if (index < 0) {
                index += 8000;
            }
        }

        readIndex = index;
        index -= 4;
        if (index < 0) {
            index += 8000;
        }
        
        int offset = 0;
        int count = 0;
        // Walks back up to 120 more markers, stopping if it comes around to the read position;
        // lastNode ends at the oldest marker found.
        while (count < 120 && index != readIndex) {
            if (data[index + 0] == -32768) {
                lastNode = index;
                count++;
            }
            offset += 4;
            index -= 4;
            if (index < 0) {
                index += 8000;
            }
        }

        // Reading continues from that oldest marker, and pending keys are dropped.
        roundStep = lastNode;
        lastChoice = 2;
        keyState = 0;
    }

    public static void drawIconBlink(Graphics g)
    {
        // The icon shows on 8 frames out of every 16.
        if ((iconTick++ & 0xf) > 7) {
            g.drawImage(icon, 2, 20, Graphics.LEFT | Graphics.TOP);
        }
    }

    private static void drawTileRow(Graphics g, int x, int y, int type)
    {
        int x2;
        switch (type) {
        // Type 0 is one small group of pieces; types 1 and 3 draw four pieces stepping 24 pixels
        // right and 6 down and add a type 0 group at the end; type 2 draws a type 0 group and then
        // four pieces.
        case 0:
            drawSprite(g, goalbitsImage, goalbitsData, 2, x, y, true);
            drawSprite(g, goalbitsImage, goalbitsData, 1, x - 1, y + 7 - 2, true);
            x2 = 0;
            drawSprite(g, goalbitsImage, goalbitsData, 1, x + goalbitsData[8] + x2, y, true);
            drawSprite(g, goalbitsImage, goalbitsData, 1, x + goalbitsData[8] + x2, y - 2, true);
            break;
        case 1:
            for (x2 = 0; x2 < 4; x2++) {
                drawSprite(g, goalbitsImage, goalbitsData, 0, x + x2 * goalbitsData[0], y + x2 * 6 + 7 + 2, true);
                drawSprite(g, goalbitsImage, goalbitsData, 3, x + x2 * 24, y + x2 * 6, true);
                
            }

            drawTileRow(g, x + 96, y + 24 + 1, 0);
            break;
        case 2:
            drawTileRow(g, x, y, 0);
            y -= 7;
            x2 = x + goalbitsData[0];
            for (int i = 0; i < 4; i++) {
                drawSprite(g, goalbitsImage, goalbitsData, 0, x2 + i * goalbitsData[0], y + i * 6 + 7 + 2, true);
            }
            break;
        case 3:
            for (x2 = 0; x2 < 4; x2++) {
                drawSprite(g, goalbitsImage, goalbitsData, 3, x + x2 * 24, y + x2 * 6, true);
            }

            drawTileRow(g, x + 96 + 1, y + 24 + 3, 0);
        }
    }

    public static void drawEventBanner(Graphics g, int index, int offset)
    {
        int length;
        // Maps a key bit to its banner index
        switch (index) {
        case 16384:
            index = 0;
            break;
        case 32768:
            index = 1;
            break;
        case 65536:
            index = 2;
            break;
        case 131072:
            index = 3;
            break;
        case 262144:
            index = 4;
            break;
        case 64:
            index = 5;
            break;
        case 128:
            index = 6;
            break;
        case 256:
            index = 7;
            break;
        case 512:
            index = 8;
            break;
        }

        // charMap[377] is used as the text line height throughout, here with 2 pixels added.
        int h = MenuCanvas.charMap[377];
        h += 2;
        int y = 102 - h;
        // Indexes 7 and 8 draw a filled 35 × 47 box centred at x 70 above the text, in one colour
        // for 7 and another for 8.
        if (index > 6) {
            int boxH = 47;
            int boxW = boxH * 3 >> 2;
            length = 0xff0000;
            if (index == 7) {
                length = 0xffff00;
            }

            g.setColor(length);
            g.setClip(0, 0, 176, 204);
            g.fillRoundRect(176 - boxW >> 1, y - boxH - 2, boxW, boxH, 4, 4);
        }

        // Banner indexes 0 to 4 sit one text line lower. Values not in the switch pass through
        // unchanged as the bannerTexts index.
        if (index < 5) {
            y += h;
        } else {
            length = 0;
            while (MenuCanvas.playerNames[offset][length++] != 0);
        }

        MenuCanvas.drawUtf8Text(g, MenuCanvas.bannerTexts[index], 1, MenuCanvas.bannerTexts[index][0] & 0xff, 88, y, 17);
    }

    private static void initSpriteRows(int[][] rows, int[] team)
    {
        int side = team[0];
        for (int i = 0; i < 11; i++) {
            if (i != 0) {
                spot[0] = 24 << 16;
                spot[1] = 80 << 16;
                setAction(rows[i], team, spot[0], spot[1], 4);
                continue;
            }

            // Row 0 starts at x 16 when team[0] matches currentSide, otherwise at 48. Positions are
            // 16.16 fixed point.
            if (side == currentSide) {
                spot[0] = 16 << 16;
            } else {
                spot[0] = 48 << 16;
            }

            spot[1] = 158 << 16;
            setPosition(rows[i], spot[0], spot[1]);
            setAction(rows[i], team, spot[0], spot[1], 3);
            rows[i][24] = -1;
            rows[i][18] = 0;
        }
    }

    public void keyRepeated(int keyCode)
    {
    }

    public void keyReleased(int keyCode)
    {
        // Any release clears every bit, so releasing one key ends a combination held with another.
        keyState = 0;
    }

    public void keyPressed(int keyCode)
    {
        // Keys 1, 3, 7, 9, # and * are only mapped in states 5 and 9
        if (keyCode != KEY_NUM1 && keyCode != KEY_NUM3 && keyCode != KEY_NUM7 && keyCode != KEY_NUM9 && keyCode != KEY_POUND && keyCode != KEY_STAR ||
            currentState == 5 || currentState == 9) {
            // keyState is replaced, not ORed, so only the last key's bits count; the diagonals
            // come from the keys mapped to two bits.
            keyState = keyActions[keyCode & 0xff] & 0xff;
        }

        // The soft key resumes from pause; the clock is re-anchored so the pause does not count as
        // play time.
        if (pausePending && keyCode == KEY_SOFT_RIGHT) {
            pausePending = false;
            gameRunning = true;
            pendingResume = true;
            keyState = 0;
            if (currentState == 5) {
                // Backdates the clock by periodMinute frames so timing continues from where it
                // stopped. For example, periodMinute 3 with frameMillis 40 moves it 120 ms earlier.
                elapsedMs = (int)System.currentTimeMillis();
                elapsedMs -= periodMinute * frameMillis;
            }

            start();
            if (menuCanvas != null) {
                MenuCanvas.dirtyCount = 10;
            }

            // Music 0 restarts on resume only in state 2 when transition is not 3.
            if (currentState == 2 && transition != 3) {
                System.out.println("starting music 0!");
                SoundManager.playMidi(0, true);
            }
        }
    }

    public void run()
    {
        try {
            while (gameThread != null) {
                try {
                    Thread.sleep(30L);
                    Thread.yield();
                } catch (Exception e) {
                }

                // During play (states 5 and 9), a pause request or a hidden canvas switches to
                // state 1 with nextState 3 and transition 5. pausePending is cleared so this fires once.
                if ((currentState == 5 || currentState == 9) &&
                    (pausePending || !isShown())) {
                    pausePending = false;
                    nextState = 3;
                    transition = 5;
                    setState(1);
                }

                int time = (int)System.currentTimeMillis();
                repaint();
                serviceRepaints();
                time = 50 - ((int)System.currentTimeMillis() - time);
                if (time < 0) {
                    time = 0;
                }

                if (time > 0) {
                    try {
                        Thread.sleep(time);
                    } catch (Exception e) {
                    }
                }

                if (currentState == 10) {
                    stop();
                    midlet.notifyDestroyed();
                }
            }
        } catch (Throwable e) {
        }
    }

    public void paint(Graphics g)
    {
        boolean flag = false;
        if (pausePending) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff0000);
            g.drawString("继续", screenWidth / 2 - 20, screenHeight / 2, 20);
            g.drawString("暂停", 0, screenHeight - 20, 20);
        }

        if (!gameRunning || !ready) {
            return;
        }

        if (flag) {
            return;
        }
        
        switch (currentState) {
        case 0:
            runSplashState(g);
            break;
        case 6:
        case 2:
        case 3:
            MenuCanvas.render(g, keyState);
            keyState = 0;
            break;
        case 4:
            SoundManager.stopCurrent();
            runLoadingState(g);
            break;
        case 5:
        case 9:
            // Bit 0x40 of keyState during play only sets pausePending and skips this frame. The run loop
            // acts on pausePending on its next pass.
            if ((keyState & 0x40) != 0) {
                pausePending = true;
                return;
            }

            updateFrame();
            drawScene(g);
            break;
        case 1:
            runSetupState(g);
        }
    }

    private static void drawHudFrame(Graphics g)
    {
        int w = screenWidth;
        int h = screenHeight;
        // With menuBg loaded, the frame is drawn and dirtyCount raised. Otherwise nothing is
        // drawn while delay is still positive.
        if (MenuCanvas.menuBg != null) {
            MenuCanvas.dirtyCount = 30;
        } else if (delay > 0) {
            return;
        }
        
        try {
            if (MenuCanvas.charMap != null) {
                MenuCanvas.colorScheme = 1;
                g.setClip(w >> 4, h >> 1, w - (w >> 3), h / 2);
                int length = MenuCanvas.entryOffset(laneOffsets[levelIndex], 0);
                int base = length;
                length = MenuCanvas.menuData[base + 0] & 0xff | (MenuCanvas.menuData[base + 1] & 0xff) << 8;
                MenuCanvas.measureText(MenuCanvas.fonts[0], MenuCanvas.menuData, base + 2, length);
                MenuCanvas.drawEntryAt(g, MenuCanvas.entryOffset(29, 0), screenWidth - 2, 34, 24);
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, w, h);
        int x = (w >> 1) - 50;
        int y = h - 20;
        y -= 5;
        g.setColor(0x000000);
        g.fillRoundRect(x - 1, y, 102, 22, 5, 5);
        g.setColor(0x112233);
        g.fillRoundRect(x - 1 + 2, y + 2, 98, 18, 5, 5);
        g.setColor(0xc37f08);
        int width = 100 * (loadStep * 0x10000) / 8 >> 16;
        if (loadFinished) {
            width = 100;
        }

        g.fillRoundRect(x + 2 - 1, y + 2, width - 2, 18, 5, 5);
    }

    private static void runLoadingState(Graphics g)
    {
        if (loadStep == 0) {
            loadFinished = false;
        }

        delay--;
        boolean delayOver = delay < 0;
        if (delayOver) {
            if (transition == 3 || transition == 6) {
                // Menu assets are unloaded only on the first step when entering from transition 3 or
                // 6.
                if (loadStep == 0) {
                    MenuCanvas.unload();
                    System.out.println("unload---1");
                }

                // loadStage returns true when the last stage is done. The game then goes to state
                // 9 in the shoot-out, otherwise state 5.
                if (loadStage(false, loadStep)) {
                    if (shootoutMode) {
                        nextState = 9;
                    } else {
                        nextState = 5;
                    }

                    setState(nextState);
                }
            } else if (loadStage(true, loadStep)) {
                setState(nextState);
            }
        }

        drawHudFrame(g);
    }

    private static void runSetupState(Graphics g)
    {
        drawHudFrame(g);
        delay--;
        if (delay < 0) {
            // Passes false only when nextState is 3 or 8.
            releaseAssets(!(nextState == 3 || nextState == 8));
            if (MenuCanvas.loadStage(loadStep)) {
                if (transition == 7) {
                    MenuCanvas.showResult();
                }

                System.gc();
                setState(nextState);
            }
        }
    }

    private static void runSplashState(Graphics g)
    {
        int time = (int)System.currentTimeMillis() - animTimer;
        try {
            g.setGrayScale(255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int y = screenHeight >> 1;
            if (bitFlags == 2) {
                y = screenHeight / 2;
            }

            if (bitFlags == 3) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImages[bitFlags], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(logoImages[bitFlags], screenWidth >> 1, y, Graphics.VCENTER | Graphics.HCENTER);
            }
        } catch (Exception e) {
            if (bitFlags >= 5) {
                MenuCanvas.unload();
                loadStep = 0;
                bitFlags = 4;
            }
        }

        if (time > 2000) {
            animTimer = (int)System.currentTimeMillis();
            bitFlags++;
            if (bitFlags == 2) {
                for (int i = 0; i < 6; i++) {
                    logoImages[i] = null;
                }

                logoImages = null;
                System.gc();
                pausePending = false;
                // Spins until loadStage reports done, calling it with the same loadStep each time.
                while (!MenuCanvas.loadStage(loadStep)) {
                }

                MenuCanvas.currentLanguage = MenuCanvas.languageIndex(midlet.getAppProperty("UNITYFORCELANGUAGE"));
                if (MenuCanvas.currentLanguage < 0) {
                    MenuCanvas.loadScene(34, 0);
                    languageOk = false;
                }

                setState(2);
                return;
            }
        }
    }
	public static final int EXTRA_KEY_CODE = -22;
	private static Image bgImage;
	private static Image hudCache;
	public static Image timerImage;
	public static Image crowdImage;
	private static byte[] pitchData;
	private static Image tempImage;
	private static byte[] tempData;






	private static Image hudImage;
	private static Image hudBarImage;
	private static Image hudScoreImage;


	public static int demoValue; // stored in the DEMO record store, capped at 5
	public static byte[] formsData; // forms.bin - formations of 5 rows × 11 bytes

	public static boolean loadStage (boolean firstLoad, int stage)
	{

		System.gc();
		try
		{
			switch (stage)
			{
				case 0:
					MenuCanvas.charMap = null;
					break;

				case 1:
					int col1 = 1;
					int col2 = 7;
					if (paletteGroups[paletteBytes[1]] == paletteGroups[paletteBytes[col2]]) {col2 = 5;}
					if (paletteGroups[paletteBytes[1]] == paletteGroups[paletteBytes[col2]]) {col2 = 5;}
					if (paletteGroups[paletteBytes[1]] == paletteGroups[paletteBytes[col2]]) {col1 = 3;}
					byte[] tempSheet = readResource("/png/players_new.png", 11444);
					playerSheetLeft = makeTintedImage(tempSheet, 11444, paletteColors[paletteBytes[col1-1]], paletteColors[paletteBytes[col1]]);
					playerSheetRight = makeTintedImage(tempSheet, 11444, paletteColors[paletteBytes[col2-1]], paletteColors[paletteBytes[col2]]);
					tempSheet = null;
					break;

				case 2:
					playersData = readResource("/bin/players_new.bin", 648);
					break;

				case 3:
					goalbitsData = readResource("/bin/goalbits.bin", 16);
					goalbitsImage = Image.createImage("/png/goalbits.png");
					markerImage = Image.createImage("/png/marker.png");
					ballImage = Image.createImage("/png/ball.png");
					break;

				case 4:
					markerFrames = readResource("/bin/markoff.bin", 60);
					actionTable = readResource("/bin/pstate.bin", 184);
					hudSheet = Image.createImage("/png/hud.png");
					hudData = readResource("/bin/hud.bin", 48);
					barImage = Image.createImage("/png/hud_bar.png");
					hudImage = Image.createImage(hudData[24] * 17, hudData[25]);
					drawHeaderRows(hudImage.getGraphics());
					hudBarImage = Image.createImage(hudData[36] * 8, hudData[37]);
					drawSidebar(hudBarImage.getGraphics());
					hudScoreImage = Image.createImage(hudData[4] * 15, hudData[5]);
					drawRows(hudScoreImage.getGraphics());
					break;

				case 5:
					buildSineTable();
					angleTable = new byte[520];
					byte[] atan = readResource("/bin/atan.bin", 32);
					System.arraycopy(atan, 24, angleTable, 512, 8);
					// offsets 0-15 hold 8 pairs of arguments, one pair per 64-byte block of angleTable
					int srcOffset = 0;
					int dstIdx = 0;
					for (int tbl = 0; tbl < 8; tbl++) {
						unpackAngleRow(atan, atan[dstIdx], srcOffset, atan[dstIdx + 1]);
						dstIdx += 2;
						srcOffset += 64;
					}
					atan = null;
					System.gc();
					depthSlots = new byte[68];
					for (int k = 0; k < 59; k++) {
						depthSlots[k] = -1;
					}
					break;

				case 6:
					if (firstLoad) {
						penaltiesImage = Image.createImage("/png/penalties.png");
						penaltiesData = readResource("/bin/penalties.bin", 12);
					}
					if (firstLoad) {
						columnSpots = new byte[24][44];
						rowSpots = new byte[32][44];
						grid = new byte[2][384];
						board = new int[2][11];
						ball = new int[19];
						columnBits = new byte[24];
						rowBits = new byte[32];
						spot = new int[2];
						activeRows = new int[2][];
						pressureSlots = new int[11];
						blockedDirs = new byte[8];
						binSlots = new int[11];
						binCounts = new byte[32];
					}
					for (int s = 0; s < 24; s++) {
						if (s < 2) {columnBits[s] = (byte)0xE0;}
						else if (s > 21) {columnBits[s] = (byte)0x0E;}
						else {columnBits[s] = 0x00;}
					}
					for (int s = 0; s < 32; s++) {
						if (s < 4) {rowBits[s] = 0x38;}
						else if (s > 27) {rowBits[s] = (byte)0x83;}
						else {rowBits[s] = 0x00;}
					}
					break;

				case 7:
					shotPower = 7;
					shotReleased = false;
					passCharging = false;
					shotCharging = false;
					passPower = 7;
					passReleased = false;
					shadowImage = Image.createImage("/png/target.png");
					injuryImage = Image.createImage("/png/injury.png");
					coinImage = Image.createImage("/png/coin.png");
					break;

				case 8:
					try {
						loadFinished = true;
						SoundManager.stopCurrent();
					} catch (Exception e) {}
					initialized = false;
					MenuCanvas.charMap = null;
					MenuCanvas.charMap = readResource("/bin/font.bin", 844);
					System.gc();
					MenuCanvas.colorScheme = 0;
					rightPitchImage = Image.createImage("/png/higher_pitch_arc.png");
					leftPitchImage = Image.createImage("/png/lower_pitch_arc.png");
					loadStep = 0; // reset ready for game load
					return true;

				default:
					break;
			}
		} catch (Exception e)
		{
			releaseAssets(true);
			loadStep = 0;
			return false;
		}
		loadStep++;
		return false;
	}

	public static void releaseAssets (boolean allGraphics)
	{
		// The failure path in loadStage calls this before resetting loadStep, so loadFinished is
		// kept there and cleared only when no load is under way.
		if (loadStep == 0) {
			loadFinished = false;
		}
		releaseTileMap();
		shadowPixels = null;
		bgImage = null;
		playerSheetLeft = null;
		playerSheetRight = null;
		playersData = null;
		hudCache = null;
		goalbitsData = null;
		goalbitsImage = null;
		markerImage = null;
		ballImage = null;
		shadowImage = null;
		tempImage = null;
		tempData = null;
		icon = null;
		timerImage = null;
		injuryImage = null;
		crowdImage = null;
		coinImage = null;
		markerFrames = null;
		actionTable = null;
		sinTable = null;
		angleTable = null;
		depthSlots = null;
		hudSheet = null;
		barImage = null;
		hudData = null;
		hudBarImage = null;
		hudImage = null;
		hudScoreImage = null;
		if (allGraphics)
		{
			pitchData = null;
			penaltiesImage = null;
			penaltiesData = null;
			columnSpots = null;
			rowSpots = null;
			grid = null;
			board = null;
			sampleRing = null;
			ball = null;
			rowBits = null;
			columnBits = null;
			spot = null;
			if (activeRows != null) {
				activeRows[1] = null;
				activeRows[0] = null;
			}
			activeRows = null;
			pressureSlots = null;
			blockedDirs = null;
			binSlots = null;
			binCounts = null;
		}
		System.gc();
	}

	public static void loadForms()
	{
		formsData = readResource("/bin/forms.bin", 385);
	}

	public static void fillFormBits(int formationId, byte[] out)
	{
		int formIdx = formationId * 5;
		out[0] = 0;
		for (int z = 0; z < 5; z++)
		{
			int off = (formIdx + z) * 11;
			byte count = formsData[off + 0];
			for (int i = 0; i < count; i++)
			{
				byte zone = formsData[off + 1 + i * 2];
				byte px = formsData[off + 2 + i * 2];
				out[zone - 1] = px;
			}
		}
	}

	private static int[] cornerCounts = {0,0,0,0};
	private static int[] fiveCounts = {0,0,0,0,0};

	private static void buildSpriteRows(byte[][] columnTable, byte[][] rowTable, int formation, int hStrength, int side, int flipZones, int destOffset)
	{
		int[][] endRows = new int[3][11];
		int[][] startRows = new int[4][11];

		int fieldWidth;
		if (side == 1)
		{
			fieldWidth = 8; cornerCounts[0] = 6; cornerCounts[1] = 12; cornerCounts[2] = 20; cornerCounts[3] = 27;
		} else
		{
			fieldWidth = 6; cornerCounts[0] = 8; cornerCounts[1] = 15; cornerCounts[2] = 23; cornerCounts[3] = 29;
		}

		if (hStrength == 4) {fieldWidth += 2;}
		else if (hStrength == 5) {fieldWidth -= 2;}

		byte maxPlayers = 0;
		for (int f = 0; f < 5; f++)
		{
			int lineOffset = (formation * 5 + f) * 11;
			if (formsData[lineOffset + 0] > maxPlayers) maxPlayers = formsData[lineOffset + 0];
		}
		int verticalOffset;
		if (maxPlayers > 4) {verticalOffset = 2;} else if (maxPlayers < 4) {verticalOffset = 4;} else {verticalOffset = 3;}

		fiveCounts[0] = 8; fiveCounts[1] = 4; fiveCounts[2] = 0; fiveCounts[3] = -2; fiveCounts[4] = -5;
		for (int sr = 0; sr < 4; sr++)
		{
			if (sr == 0) {fiveCounts[2]=-3; fiveCounts[3]=-7; fiveCounts[4]=-9;}
			if (sr == 1) {fiveCounts[2]=-2; fiveCounts[3]=-5; fiveCounts[4]=-9;}
			if (sr == 2) {fiveCounts[0]=5; fiveCounts[1]=2; fiveCounts[2]=1; fiveCounts[3]=0;}
			if (sr == 3) {fiveCounts[0]=2; fiveCounts[1]=1;}

			int strips = 32;
			int v = (strips - (3 - sr)) * 160 / strips;
			if (flipZones == 1) v = 160 - v;
			startRows[sr][0] = v;

			for (int j = 0; j < 5; j++)
			{
				int lineOffset = (formation * 5 + j) * 11;
				byte np = formsData[lineOffset + 0];
				for (int i = 0; i < np; i++)
				{
					int totalWidth = cornerCounts[sr] + fiveCounts[j];

					if (side == 1)
					{
						byte px = formsData[lineOffset + 2 + i * 2];
						if (px >= 7 && hStrength == 3) {totalWidth -= 4;}
						else if (px == 1 || px == 3) {totalWidth -= 2;}
						else if (px == 4 || px == 6) {totalWidth -= 1;}
					}
					if (hStrength < 2) totalWidth -= (hStrength - 1) << 1;
					if (totalWidth < 4) totalWidth = 4;
					if (totalWidth > 29) totalWidth = 29;

					int totalWidth2 = totalWidth * 160 / 32;
					if (flipZones == 1) totalWidth2 = 160 - totalWidth2;

					byte zone = formsData[lineOffset + 1 + i * 2];
					startRows[sr][zone - 1] = totalWidth2;
				}
			}
		}

		for (int etr = 0; etr < 3; etr++)
		{
			int strips = 24;
			int initialX = (82 - 70) * 96 / strips;
			endRows[etr][0] = initialX;

			for (int j = 0; j < 5; j++)
			{
				int lineOffset = (formation * 5 + j) * 11;
				byte np = formsData[lineOffset + 0];
				for (int i = 0; i < np; i++)
				{
					int dp;
					if (flipZones == 0) dp = np - 1 - i;
					else dp = i;

					int bp;
					if ((np & 1) == 0) {bp = (82 - 70) + fieldWidth / 2 - (np / 2 * fieldWidth) + dp * fieldWidth;}
					else {bp = (82 - 70) - ((np - 1) / 2) * fieldWidth + dp * fieldWidth;}

					if (etr == 0) bp -= verticalOffset;
					if (etr == 2) bp += verticalOffset;
					if (bp < 1) bp = 1;
					if (bp > 22) bp = 22;

					int bp2 = bp * 96 / strips;
					byte zone = formsData[lineOffset + 1 + i * 2];
					endRows[etr][zone - 1] = bp2;
				}
			}
		}

		// fill 24 rows of columnTable and 32 rows of rowTable, interpolating 8 steps between key rows
		int col = 0;
		int targetRow = destOffset;
		while (col < 11)
		{
			int row1 = 0;
			int drop;
			int increase;
			if (flipZones == 0)
			{
				drop = 0;
				increase = 1;
			} else
			{
				// When flipped, rowTable is filled from row 31 upward, so the same key rows come out
				// mirrored.
				drop = 31;
				increase = -1;
			}

			for (int a = 0; a < 4; a++)
			{
				columnTable[row1][targetRow] = (byte) endRows[0][col];
				rowTable[drop][targetRow] = (byte) startRows[0][col];
				row1++;
				drop += increase;
			}

			int va = 0, vb = 0;
			for (int sri = 0; sri < 3; sri++)
			{
				if (sri != 2) {va = endRows[sri][col]; vb = endRows[sri + 1][col];}
				for (int sj = 0; sj < 8; sj++)
				{
					// columnTable blends only two gaps (16 rows) while rowTable blends three (24 rows),
					// giving 4+16+4 = 24 and 4+24+4 = 32 rows in all.
					if (sri != 2) {columnTable[row1][targetRow] = (byte) ((va * (8 - sj) + vb * sj) >> 3); row1++;}
					rowTable[drop][targetRow] = (byte) ((startRows[sri][col] * (8 - sj) + startRows[sri + 1][col] * sj) >> 3);
					drop += increase;
				}
			}

			for (int b = 0; b < 4; b++)
			{
				columnTable[row1][targetRow] = (byte) endRows[2][col];
				rowTable[drop][targetRow] = (byte) startRows[3][col];
				row1++;
				drop += increase;
			}

			col++;
			targetRow += 4;
		}
	}

	private static void buildRowsForSide(int[] players, byte[][] columnTable, byte[][] rowTable)
	{
		if (players[0] == 0)
		{
			buildSpriteRows(columnTable, rowTable, players[1], players[2], 1, players[6], 0);
			buildSpriteRows(columnTable, rowTable, players[1], players[2], 0, players[6], 2);
		} else
		{
			buildSpriteRows(columnTable, rowTable, players[1], players[2], 1, players[6], 3);
			buildSpriteRows(columnTable, rowTable, players[1], players[2], 0, players[6], 1);
		}
	}

	private static void initOffscreenPositions(int[] players)
	{
		int i;
		for (i = 0; i < 11; i++)
		{
			int y = -10 - (i * 8);
			int x = 86;
			if (players[6] == 1) x = 160 - x;

			players[9 + (i << 1)] = y << 16;
			players[9 + (i << 1) + 1] = x << 16;
		}
	}

	private static void initDefaultPositions(int[] players)
	{
		int i;
		for (i = 0; i < 11; i++)
		{
			int y = 13;
			int x = 86;
			if (players[6] == 1) x = 160 - x;

			players[9 + (i << 1)] = y << 16;
			players[9 + (i << 1) + 1] = x << 16;
		}
	}

	private static void readDemoCounter()
	{
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("DEMO", true);
			if (store != null && store.getNumRecords() > 0) {
				RecordEnumeration e = store.enumerateRecords(null, null, false);
				ByteArrayInputStream bais = new ByteArrayInputStream(e.nextRecord());
				DataInputStream dis = new DataInputStream(bais);
				demoValue = dis.readInt();
				if (demoValue > 5) {demoValue = 5;}
			}
		} catch (Exception e) {
		} finally {
			try { if (store != null) store.closeRecordStore(); } catch (Exception e) {}
		}
	}

	public static void saveDemoCounter()
	{
		RecordStore store = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (demoValue < 5) {
				dos.writeInt(++demoValue);
			} else {
				dos.writeInt(demoValue);
			}
			dos.close();
			byte[] data = baos.toByteArray();
			store = RecordStore.openRecordStore("DEMO", true);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			if (store.getNumRecords() > 0) {
				store.setRecord(e.nextRecordId(), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			try { if (store != null) store.closeRecordStore(); } catch (Exception e) {}
		}
	}

	private static void layoutPlayers(int[] players, int team, boolean isKickoff, boolean isTeamB)
	{
		int baseX = 48;
		int baseY = 155;
		if (players[6] == 1) baseY = 160 - baseY;

		players[9] = baseX << 16;
		players[10] = baseY << 16;

		int dp;
		int fieldWidth = 20;
		int np = players[1] * 5;
		int lineOffset = 0;
		int row;
		for (row = 0; row < 5; row++)
		{
			lineOffset = (np + row) * 11;
			int count = formsData[lineOffset + 0];

			for (int i = 0; i < count; i++)
			{
				if (players[6] == 0) {dp = count - 1 - i;} else {dp = i;}
				byte zoneSlot = formsData[1 + lineOffset + i * 2];
				int sideIdx = zoneSlot - 1;

				int resultX;
				int resultY;
				if (sideIdx == 9 || sideIdx == 10)
				{
					if (isKickoff)
					{
						if (players[0] == team)
						{
							if (sideIdx == 10) {resultX = 49; resultY = 81;}
							else {resultX = 43; resultY = 81;}
						} else
						{
							if (sideIdx == 9) {resultX = 26; resultY = 84;}
							else {resultX = 70; resultY = 84;}
						}
					} else
					{
						if ((count & 1) == 0) {resultX = 48 + (fieldWidth / 2) - (count / 2 * fieldWidth) + dp * fieldWidth;}
						else {resultX = 48 - ((count - 1) / 2) * fieldWidth + dp * fieldWidth;}
						if (row == 4 && players[0] != team)
						{
							if (resultX > 48) {resultX = 80;} else {resultX = 16;}
						}
						resultY = 135 - row * 12;
						if (!isTeamB)
						{
							resultX += (nextRandom() & 7) - 4;
							resultY += ((nextRandom() >> 5) & 7) - 4;
							if (resultY > 134) resultY = 134;
						}
					}
				} else
				{
					if ((count & 1) == 0) {resultX = 48 + (fieldWidth / 2) - (count / 2 * fieldWidth) + dp * fieldWidth;}
					else {resultX = 48 - ((count - 1) / 2) * fieldWidth + dp * fieldWidth;}
					if (row == 4 && players[0] != team)
					{
						if (resultX > 48) {resultX = 80;} else {resultX = 16;}
					}
					resultY = 135 - row * 12;
					if (!isTeamB)
					{
						resultX += (nextRandom() & 7) - 4;
						resultY += ((nextRandom() >> 5) & 7) - 4;
						if (resultY > 134) {resultY = 134;}
					}
				}
				if (players[6] == 1) {resultY = 160 - resultY;}
				players[9 + (sideIdx << 1)] = resultX << 16;
				players[9 + (sideIdx << 1) + 1] = resultY << 16;
			}
		}
	}
}
