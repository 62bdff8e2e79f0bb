import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCanvas extends Canvas implements Runnable {

	public static final boolean DEBUG = false;
	public static MIDlet midlet;
	private static boolean ready;
	private static Thread gameThread;
	private static int[] dirSteps = { 0, 1, 2, 1 };
	private static byte[] keyActions;
	public static int frameTick;
	private static byte[] readBuffer;
	public static GameLogic gameLogic;
	public static int gameState;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private static Image rightPitchImage;
	private static Image leftPitchImage;
	public static final int KEY_DOWN = -2;
	public static final int KEY_FIRE = -5;
	public static final int KEY_UP = -1;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_ACTION_A = -20;
	public static final int KEY_ACTION_B = -22;
	public static final int KEY_ACTION_C = -21;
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
	public static byte[] payload;
	public static byte levelIndex;
	public static int[] laneOffsets = { 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3 };
	public static byte turnStep;
	private static Image[] logoImages;
	private static int hitCount;
	private static boolean initialized;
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
	private static byte[] scratchBytes;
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
	static int[] counts = { 10, 10 };
	static byte[] moveHistory = new byte[10];
	private static short[] goalPosts = { 312, 292, 311, 289, 1293, 42, 1292, 39 };
	private static int[] formation;
	private static byte formationIndex;
	private static int possessionTime;
	private static int restartTimer;
	private static int tickCounter;
	private static int[][] playerPositions;
	public static int[][] matchTable;
	public static int[][][] playerAttributes;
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
	public static byte[] textBuffer;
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
	private static int shotPower;
	private static int shotAngle;
	private static int passPower;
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
	public static boolean debugInfo = false;
	private static int[] sineTable;
	private static byte[] angleTable;
	private static byte[] keyDirections = { 0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0 };
	public static boolean demoMode;
	public static boolean demoExpired = false;
	public static boolean firstRun = true;
	public static int highScore;
	public static Image splashImage;
	private static int[] paletteColors = { 0, 15856373, 1315607, 15790285, 15790208, 15920957, 15789888, 15851318, 15385923,
			13412399, 15839278, 15782537, 15968593, 14581563, 14904367, 12930071, 14503488, 12859689, 9836332, 15612977,
			14428714, 12393527, 11868983, 14299464, 11545667, 9835048, 10229582, 15133421, 16700892, 16626108, 16017543,
			12148888, 7619979, 6702216, 14207941, 12889234, 12884368, 11044210, 11095639, 10502218, 9910593, 10414789,
			6339716, 104873, 3837832, 34454, 9540412, 3846184, 4620345, 3372885, 14410746, 10529456, 10529456, 11325950,
			4873310, 8552585, 1315607, 11325950, 11325950, 1668548, 3955897, 5588138, 3359914, 2245785, 2244761 };
	private static int[] paletteGroups = { 0, 4, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0,
			0, 0, 0, 0, 4, 8, 8, 8, 0, 0, 0, 1, 1, 2, 2, 2, 8, 1, 1, 1, 4, 4, 4, 9, 4, 4, 3, 9, 9, 2, 2, 2, 2, 2, 2 };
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
	private static int[] pitchLines = { 96, 263, 576, 144, 576, 144, 1056, 23, 1056, 23, 1631, 168, 1631, 168, 1149, 287, 1149,
			287, 672, 408, 672, 408, 96, 263, 576, 144, 1149, 287 };
	private static int[] leftAreaLines = { 242, 299, 384, 263, 384, 263, 671, 336, 671, 336, 530, 371, 288, 311, 335, 299, 335, 299,
			527, 348, 527, 348, 480, 359 };
	private static int[] rightAreaLines = { 1199, 60, 1056, 93, 1056, 93, 1344, 168, 1344, 168, 1487, 132, 1247, 72, 1202, 83,
			1202, 83, 1392, 132, 1392, 132, 1439, 120 };
	private static int penaltyHomeGoals;
	private static int penaltyAwayGoals;
	private static int[] homeFitness = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private static int[] awayFitness = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private static int heldKeys;
	public static boolean canvasCreated = false;
	public static byte[] saveData;
	private static int[] lastResults = { 0, 0, 0, 0 };
	private static int[] leagueTable = { 0, 0, 0, 0, 0 };

	public GameCanvas(MIDlet owner) {
		System.gc();
		setFullScreenMode(true);
		// The size is fixed regardless of the device screen, and drawPitch uses the same numbers.
		screenWidth = 176;
		screenHeight = 204;
		System.out.println(new StringBuffer().append("gameHeight").append(screenHeight).toString());
		String demoProperty = owner.getAppProperty("DEMO");
		// The check is case-insensitive, and a missing property means no demo.
		demoMode = demoProperty != null && demoProperty.toLowerCase().equals("on");
		if (demoMode) {
			setupDemo();
		}
		canvasCreated = true;
		midlet = owner;
		currentScreen = 0;
		keyActions = new byte[256];
		readBuffer = new byte[4];
		payload = new byte[2];
		scratchBytes = new byte[8];
		gameState = 0;
		hitCount = 0;
		soundManager = new SoundManager(midlet);
		System.out.println("loading sound");
		SoundManager.loadSounds(soundNames, 6, musicNames, 1);
		System.out.println("loadED sound");
		matchTable = new int[3][32];
		playerAttributes = new int[2][11][37];
		needsRedraw = true;
		gameLogic = new GameLogic(this);
		for (int key = 0; key < 256; key++) {
			keyActions[key] = 0;
		}
		// key code -> action bits
		keyActions[50] = 4;
		keyActions[56] = 8;
		keyActions[52] = 1;
		keyActions[54] = 2;
		keyActions[53] = 16;
		// Diagonals combine the direction bits: '1' (49) is 4 | 1, '3' is 4 | 2, '7' is 8 | 1 and
		// '9' is 8 | 2.
		keyActions[49] = 5;
		keyActions[51] = 6;
		keyActions[55] = 9;
		keyActions[57] = 10;
		heldKeys = 0;
		keyActions[35] = 16;
		keyActions[42] = 32;
		// These indices are the low bytes of the negative codes: -2 gives 254, -5 gives 251, -1
		// gives 255, -6 gives 250, -20 gives 236, -22 gives 234 and -21 gives 235.
		keyActions[254] = 1;
		keyActions[251] = 2;
		keyActions[255] = 4;
		keyActions[250] = 8;
		keyActions[236] = 16;
		keyActions[234] = 64;
		keyActions[235] = 32;
		try {
			logoImages = new Image[6];
			for (int n = 0; n < 4; n++) {
				// Slot 3 stays null and the background goes to slot 4. A failed load leaves the
				// remaining slots null.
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
		textBuffer = new byte[30];
		System.gc();
		tickCounter = 0;
		// advance the generator by a time-dependent amount
		for (int n = (int) System.currentTimeMillis() & 0xff; n > 0; n--) {
			nextRandom();
		}
		setState(0);
		ready = true;
		pauseRequested = false;
	}

	public synchronized void start() {
		// A second start before stop creates no further thread.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public synchronized void stop() {
		// Only the reference is cleared here, and a later start then creates a new thread.
		gameThread = null;
	}

	/**
	 * Linear congruential pseudo-random number generator.
	 */
	public static int nextRandom() {
		// The 64-bit arithmetic wraps silently, and the result takes bits 16..47 of the state, so
		// it can be negative. The fixed seed makes the sequence repeat across runs until the
		// time-based advance in the constructor.
		randomState = randomState * 1103515245L + 12345L;
		return (int) (randomState >> 16);
	}

	public static byte[] readResource(final String path, final int size) {
		try {
			final InputStream input = midlet.getClass().getResourceAsStream(path);
			final byte[] data = new byte[size];
			int offset = 0;
			int remaining = size;
			int bytesRead;

			// A short stream leaves the tail of data zero. A missing resource throws inside the
			// try and yields null.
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

			// An odd byteLength drops its last byte. This and readShorts share readBuffer, so they
			// must not run on two threads at once. Exceptions are swallowed and leave target
			// partly filled.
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
				// Values are little-endian: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1
				// after the cast.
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
		// This is table-free reflected CRC-32 as PNG uses it: start at all ones, apply polynomial
		// 0xEDB88320 per bit, and complement at the end.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < length; i++) {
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
		// Every piece has the same length, so a piece starts at 8 + length * index; with length
		// 300, piece 2 starts at byte 608. buffer keeps the copied piece, and later calls
		// overwrite the same region.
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

		// Bytes 33..36 hold the big-endian PLTE length because a PNG starts with the 8-byte
		// signature and the 25-byte IHDR chunk. The chunk type follows at 37..40 and the palette
		// data at 41, three bytes per entry.
		final int plteDataLen = ((data[33] & 255) << 24)
			| ((data[34] & 255) << 16)
			| ((data[35] & 255) << 8)
			| (data[36] & 255);

		// Shade levels 0, 1 and 2 subtract 0, 40 and 60, clamped at 0, so a channel of 128 becomes
		// 128, 88 and 68. The palette must hold at least seven entries, and these bytes are
		// overwritten on every call.
		for (int shadeLevel = 0; shadeLevel < 3; shadeLevel++) {
			for (int channelIdx = 0; channelIdx < 3; channelIdx++) {

				// ── Shade from colorA ──
				int darkenedA = (colorA >> (2 - channelIdx) * 8) & 255;
				darkenedA -= (50 - 10 * shadeLevel) * shadeLevel;
				if (darkenedA < 0) {
					darkenedA = 0;
				}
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
		// 12345 gives minutes 2 and remaining 345, written as "2:03.45". Only one minute digit is
		// written, so times must stay under 60000.
		final int minutes = time / 6000;
		int remaining = time % 6000;
		dest[0] = (byte) ((minutes & 15) + 48);
		dest[7] = 0;

		// Digits fill from the right: positions 6 and 5 hold the hundredths, and positions 3 and 2
		// the seconds.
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
		// Each entry gets the value before its own bit is applied. With startValue 10, step 1 and
		// byte 16 equal to 0xA0, the first entries are 10, 11, 11 and 12. Only bytes 16..23 are
		// read.
		int value = startValue;
		int byteIndex = 16;
		int bit = 7;
		for (int n = 0; n < 64; n++) {
			angleTable[n + tableOffset] = (byte) value;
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
		sineTable = new int[256];
		// The file must hold 128 bytes, which are 64 unsigned 16-bit values below 1.0.
		byte[] quarterWave = readResource("/bin/sin.bin", 128);
		int index = 0;
		for (int half = 0; half < 2; half++) {
			int step = 2;
			int sample = 0;
			int offset = 0;
			// Samples 0..63 read the 64 little-endian values and sample 64 is exactly 1.0 (65536).
			// The step then turns to -2, so samples 65..127 read values 63 down to 1 again. The
			// 256 entries therefore make one full period with its peak at index 64.
			while (sample < 128) {
				int value;
				if (sample == 64) {
					value = 65536;
					step = -step;
				} else {
					value = quarterWave[offset + 0] & 0xff | (quarterWave[offset + 1] & 0xff) << 8;
				}
				if (half == 1) {
					value = -value;
				}
				sineTable[index] = value;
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
		// ratio is the position along the first line in 8.8 fixed point. For example, (0,0)-(10,0)
		// against (5,-5)-(5,5) gives numerator 50, denominator 100 and ratio 128, so intersectX =
		// 5. The point may lie outside both segments, and the shift overflows once the numerator
		// passes 2^23.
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
		// No real scroll position equals Integer.MAX_VALUE, so the first position compared always
		// differs from the stored one.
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
		graphics.setColor(442369);
		// The size is fixed at 176 x 204, as set in the constructor, not taken from the current
		// canvas.
		graphics.setClip(0, 0, 176, 204);
		graphics.fillRect(0, 0, 176, 204);
		graphics.setColor(16777215);
		// The 28 values are seven segments of x1, y1, x2, y2 in pitch coordinates, and each area
		// array holds six.
		for (int n = 0; n < 28; n += 4) {
			graphics.drawLine(pitchLines[n + 0] - scrollX, pitchLines[n + 1] - scrollY, pitchLines[n + 2] - scrollX, pitchLines[n + 3] - scrollY);
		}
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
		// The ellipse spans x 767..961, which matches scrollX between 591 and 961.
		if (scrollX > 591 && scrollX < 961) {
			graphics.drawArc(767 - scrollX, 191 - scrollY, 194, 49, 0, 360);
		}
		if (scrollX > 951) {
			// Anchor 20 is TOP | LEFT.
			graphics.drawImage(rightPitchImage, 1127 - scrollX, 116 - scrollY, 20);
		}
		if (scrollX < 590) {
			graphics.drawImage(leftPitchImage, 444 - scrollX, 273 - scrollY, 20);
		}
		// Each range keeps a feature within the 176-pixel width. The spot at x 862 is two pixels
		// wide, so it shows only for scrollX between 686 and 864.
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
	private static int angleOf(int dx, int dy) {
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
		if (dx == dy) {
			// Equal magnitudes use the diagonal entries at 512, 514, 516 or 518, chosen by the two
			// sign flags. dx = dy = 0 also lands on 512, so angleTable needs at least 519 entries.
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
				// After the swap dx < dy, so (dx << 6) / dy lies in 0..63 and picks one of 64
				// entries. The flags 0x100, 0x80 and 0x40 select one of eight such rows, so
				// indices reach 511.
				angle = angleTable[(dx << 6) / dy + octant] & 0xff;
			}
		}
		return angle;
	}
}
