import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuCanvas extends Canvas {
    public static int canvasWidth;
    public static int canvasHeight;
    public static final boolean DEBUG = false;
    private static GameCanvas gameCanvas;
    public static boolean menuVisible;
    public static boolean languageFromProperty;
    public static String[] menuFiles = {"/bin/menu_en.bin", "/bin/menu_fr.bin", "/bin/menu_de.bin", "/bin/menu_it.bin",
            "/bin/menu_es.bin"};
    public static String[] languageSuffixes = {"_en", "_fr", "_de", "_it", "_es"};
    public static String[] languageCodes = {"EN", "FR", "DE", "IT", "ES"};
    public static int[] menuSizes = {10156, 13400, 13000, 13036, 13760};
    public static int colorScheme;
    public static byte[] charMap;
    public static byte[] menuBytes;
    public static byte[] textBytes;
    public static Image backImage;
    public static Image titleImage;
    public static Image bgImage3;
    public static Image arrowImage;
    public static Image slotSheet;
    private static int[] savedSelection;
    private static Image spriteSheet;
    private static Image iconImage;
    public static byte[] scratchBytes;
    private static byte[] spriteData;
    public static byte[] menuData;
    private static int[] lineLengths;
    private static byte[] numberBuffer;
    private static byte[] colorIndices;
    public static char[] charBuffer;
    private static byte[] byteBuffer;
    public static Font[] fonts;
    private static int[] charWidths;
    private static int currentScene;
    private static int previousScene;
    private static int scrollY;
    private static int scrollTarget;
    private static int menuTimer;
    private static int menuFrame;
    private static int selectedRow;
    private static int selectedColumn;
    private static int itemCount;
    private static int firstVisible;
    private static int lastVisible;
    private static boolean redraw;
    private static boolean transitioning;
    private static boolean keyLocked;
    private static boolean confirmPending;
    private static int blinkTimer;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static short[] itemOffsets;
    private static int lineCount;
    private static int dataPointer;
    private static int dataLength;
    private static int pageIndex;
    public static int menuResult;
    private static int[] columnOffsets;
    private static String layoutPattern = "xxxxxxxxx8txxxxxxxxxxxxxxxxxxxxxxx88xxxxx88xxx88xxx88xxx88xxx88xxx88";
    private static String headerPattern = "xxxxxxxxxxxx8";
    private static String footerPattern = "xxxxxxxxxxxxx88x";
    private static String shortPattern = "xxxx";
    public static int selectedTeam;
    public static int opponentTeam;
    private static byte cursorColor;
    private static byte highlightColor;
    private static boolean colorsLoaded;
    public static byte[][] textLines;
    public static byte[][] tableA;
    public static byte[][] rowBuffers;
    public static byte[][] tableB;
    public static byte[] gameBuffer;
    public static int currentLevel;
    private static byte[] candidateColors;
    private static byte[] codeBuffer;
    private static byte[] codeMarks;
    private static byte[] tempBuffer;
    private static byte codeIndex;
    private static boolean codeValid;
    private static byte codeLength;
    private static byte codeCursor;
    private static byte codeDigit;
    private static byte codeRetries;
    private static int codeTimer;
    private static int codeValue;
    private static byte[] codeBytes;
    private static byte[] defaultBuffer;
    private static byte[] dataA;
    private static byte[] alternateMap;
    private static byte mapIndex;
    private static byte[] codeShuffle = {10, 4, 20, 7, 8, 19, 28, 25, 1, 14, 23, 18, 17, 12, 0, 21, 13, 11, 31, 6, 3, 5, 2, 15, 9,
            26, 16, 27, 24, 30, 29, 22};
    private static byte[] pairIndex = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13,
            13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26,
            27, 27, 28, 28, 29, 29, 30, 30, 31, 31};
    private static byte[][] languageCharOrder = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31},
            {10, 8, 0, 22, 1, 2, 3, 4, 14, 5, 7, 24, 31, 9, 11, 12, 13, 15, 17, 19, 18, 20, 21, 16, 6, 23, 25, 26, 27,
            28, 29, 30},
            {0, 1, 2, 3, 4, 10, 7, 14, 8, 9, 11, 12, 13, 15, 5, 17, 18, 19, 20, 21, 16, 22, 25, 26, 23, 24, 27, 28, 6,
            29, 30, 31},
            {0, 22, 1, 2, 3, 16, 14, 4, 5, 7, 9, 10, 11, 15, 8, 12, 13, 17, 18, 19, 20, 21, 6, 23, 24, 31, 25, 26, 27,
            28, 29, 30},
            {10, 0, 22, 1, 2, 3, 14, 4, 5, 7, 31, 24, 9, 11, 8, 12, 13, 15, 17, 18, 19, 20, 21, 16, 6, 23, 25, 26, 27,
            28, 29, 30}};
    private static byte[] codeSequence = {9, 3, 2, 1, 4, 8, 10, 7, 5, 3, 0, 6, 11, 2, 8, 9, 1, 4, 10, 0, 3, 11, 5, 2, 6, 7, 9, 10,
            8, 1, 11, 4, 0, 5, 7, 6, 2, 9, 3, 8, 4, 10, 1, 11, 7, 5, 6, 0, 9, 8, 11, 10, 6, 7, 1, 5, 0, 4, 3, 2, 1, 9,
            0, 11};
    private static int[] leftSpriteIds = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
    private static int[] rightSpriteIds = {74, 75, 76, 77, 78, 79, 80, 81, 82, 83};
    private static int animFrame;
    private static int animTimer;
    private static int frameCount;
    public static int subState;
    private static int matchType;
    public static int soundOn;
    public static int difficulty;
    public static int matchLength;
    public static int difficulty2;
    public static boolean loadPending;
    private static int maxRows;
    private static int pageWidth;
    private static int altValue;
    private static int colorCount;
    private static int rowStride;
    private static int rowCount;
    private static byte[] teamFlags;
    private static byte[] flagBuf;
    public static int scoreHome;
    public static int scoreAway;
    public static int matchTime;
    private static int stageIndex;
    private static int stageTimer;
    private static byte[] chosenSlots;
    public static int[] counters;
    private static byte[] colorIds;
    public static byte[] flags;
    private static byte[] usedFlags;
    private static byte[][] candidatePairs;
    private static short[][] pairStats;
    private static byte[] pairBuffer;
    private static byte[] resultBuffer;
    private static Image[] teamImages;
    private static byte[] teamOrder;
    private static String[][] labels;
    private static String[][] jumpLabels;
    private static byte[][] labelData;
    private static int[] indexOrder;
    private static int[] darkColors = {6719539, 10048768, 10048768, 10048768, 7807522, 7807522, 7807522, 2254455, 2254455,
            2254455, 5583735};
    private static int[] lightColors = {11235500, 7905457, 7905457, 7905457, 12300685, 12300685, 12300685, 10983045, 10983045,
            10983045, 8763030};
    private static int[][] blinkPatterns = {{4, 4, 1, 2, 8, 4, -1}, {4, 4, 4, 4, 8, 4, -1}, {1, 1, 1, 1, 2, 4, -1},
            {2, 2, 2, 2, 1, 8, -1}, {8, 8, 8, 8, 4, 2, -1}, {1, 2, 4, 8, 1, 2, 8, 4, -1}};
    private static int[] patternPositions = new int[6];
    public static boolean[] patternDone = {false, false, false, false, false, false};
    public static boolean patternsActive = false;
    private static String[] menuNames;
    private static String[] labelNames;
    private static int labelCount;
    private static int labelIndex;
    public static boolean softKeysVisible;
    public static Image leftSoftKeyImage;
    public static Image rightSoftKeyImage;
    public static final String[] ABOUT_TEXT = {"2 4 6 8 \u63a7\u5236\u65b9\u5411", "5 \u786e\u8ba4\u6216\u4f20\u7403",
            "* \u5c04\u95e8\u6216\u62a2\u65ad", "", "\u5173\u4e8e", "\u5e94\u7528\u540d\u79f0\uff1a",
            "\u4e16\u754c\u676f\u4e4b\u5fb7\u56fd2006", "\u7248\u672c\uff1a", "V1.0", "\u8fd0\u884c\u5546\uff1a",
            "\u793a\u4f8b\u8fd0\u8425", "\u7248\u6743", "\u793a\u4f8b\u5f00\u53d1",
            "\u5de5\u4f5c\u5ba4", "", "\u5ba2\u670d\u4fe1\u606f\uff1a", "\u7535\u8bdd\uff1a",
            "000-00000000", "\u90ae\u7bb1\uff1a", "support@mail.example"};
    private static int aboutScroll = 0;
    public static final String[] TEAM_NAMES = {"\u5b89\u54e5\u62c9", "\u963f\u6839\u5ef7", "\u6fb3\u5927\u5229\u4e9a",
            "\u5df4\u897f", "\u54e5\u65af\u8fbe\u9ece\u52a0", "\u514b\u7f57\u8fea\u4e9a", "\u6377\u514b",
            "\u5384\u74dc\u591a\u5c14", "\u82f1\u683c\u5170", "\u6cd5\u56fd", "\u5fb7\u56fd", "\u52a0\u7eb3",
            "\u4f0a\u6717", "\u610f\u5927\u5229", "\u79d1\u7279\u8fea\u74e6", "\u65e5\u672c", "\u97e9\u56fd",
            "\u58a8\u897f\u54e5", "\u8377\u5170", "\u5df4\u62c9\u572d", "\u6ce2\u5170", "\u8461\u8404\u7259",
            "\u6c99\u7279\u963f\u62c9\u4f2f", "\u585e\u9ed1", "\u897f\u73ed\u7259", "\u745e\u5178", "\u745e\u58eb",
            "\u591a\u54e5", "\u7279\u7acb\u5c3c\u8fbe\u548c\u591a\u5df4\u54e5", "\u7a81\u5c3c\u65af",
            "\u4e4c\u514b\u5170", "\u7f8e\u56fd"};
    public static boolean teamsLoaded;
    public static Image flagImage;
    public static int flagX;
    public static int flagY;
    public static final int COUNTER_COUNT = 14;
    private static Image[] arrowImages;
    public static byte[] fontPalette;
    // pairs of (base letter, accent index)
    private static byte[] accentTable = {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, 0, 69, 1, 69, 0, 69, 2, 69, 4, 73, 1,
            73, 0, 73, 2, 73, 4, 0, 0, 78, 3, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 79, 0, 85, 1, 85, 0, 85, 2, 85,
            4, 0, 0, 0, 0, 0, 0, 97, 1, 97, 0, 97, 2, 97, 3, 97, 4, 0, 0, 0, 0, 0, 0, 101, 1, 101, 0, 101, 2, 101, 4,
            105, 1, 105, 0, 105, 2, 105, 4, 0, 0, 110, 3, 111, 1, 111, 0, 111, 2, 111, 3, 111, 4, 0, 0, 111, 0, 117, 1,
            117, 0, 117, 2, 117, 4};
    public static boolean firstRun = true;
    static int tickCount = 0;
    public static int pendingKey = 0;
    public static int repeatDelay = 0;
    private static int lastKey;
    private static int[] directionOrder = {1, 6, 4, 3, 2, 7, 0, 5};
    private static byte[] keyDirections = {7, 0, 1, 6, -1, 2, 5, 4, 3};
    private static int dragX;
    private static int dragY;
    private static boolean initialized;
    private static String scorePattern = "x0xxx0xxxxxxxxxxxxxxx0xxxx0xxx0xxx0xxx0xx";
    private static String timePattern = "x0xxxxxxxxxxxxxxx0xxxxx";

    /**
     * Returns null when the image cannot be read, so every caller has to handle a missing image.
     */
    public static Image loadImage(String file_path) {
        try {
            return Image.createImage(file_path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fixes the menu to a 176x204 layout whatever the real screen size, then builds every buffer
     * the menu code indexes into.
     */
    public MenuCanvas(GameCanvas gamecanvas) {
        System.gc();
        gameCanvas = gamecanvas;
        System.gc();
        // Full-screen mode is set before anything reads the canvas size.
        setFullScreenMode(true);
        canvasWidth = 176;
        canvasHeight = 204;
        candidatePairs = new byte[3][32];
        pairStats = new short[32][6];
        indexOrder = new int[33];
        counters = new int[14];
        flags = new byte[16];
        chosenSlots = new byte[3];
        textLines = new byte[22][26];
        tableA = new byte[10][25];
        rowBuffers = new byte[2][4];
        tableB = new byte[4][25];
        columnOffsets = new int[10];
        savedSelection = new int[6];
        codeBuffer = new byte[36];
        codeMarks = new byte[36];
        candidateColors = new byte[96];
        tempBuffer = new byte[16];
        defaultBuffer = new byte[16];
        dataA = new byte[16];
        alternateMap = new byte[16];
        teamFlags = new byte[3];
        flagBuf = new byte[3];
        arrowImages = new Image[3];
        rowStride = 32;
        charBuffer = new char[300];
        byteBuffer = new byte[300];
        System.gc();
        fonts = new Font[3];
        charWidths = new int[3];
        // MIDP constants: face 64 is proportional, style 0 is plain and size 16 is large, so all
        // three slots hold the same font.
        fonts[0] = Font.getFont(64, 0, 16);
        fonts[1] = Font.getFont(64, 0, 16);
        fonts[2] = Font.getFont(64, 0, 16);
        System.gc();
        soundOn = 1;
        String s = GameCanvas.midlet.getAppProperty("Sound-Default");
        // Only exact "On"/"ON" or "Off"/"OFF" change the setting; a missing or other value keeps
        // sound on.
        if (s != null && (s.equals("On") || s.equals("ON"))) {
            soundOn = 1;
        } else if (s != null && (s.equals("Off") || s.equals("OFF"))) {
            soundOn = 0;
        }
        Object obj = null;
        difficulty = 0;
        frameCount = 1;
        currentLevel = 0;
        initialized = false;
        difficulty2 = 0;
        loadPending = false;
        for (int i = 0; i < 16; i++) {
            defaultBuffer[i] = (byte) i;
            dataA[i] = (byte) i;
            alternateMap[i] = (byte) i;
        }

        // Only the first 32 of the 36 marks start at -1; the last four stay 0.
        for (int j = 0; j < 32; j++) {
            codeMarks[j] = -1;
        }

        for (int k = 0; k < 96; k++) {
            candidateColors[k] = -1;
        }

        System.gc();
        initMenu();
        System.gc();
        SoundManager.setEnabled(soundOn == 1);
        System.gc();
    }

    public void paint(Graphics graphics) {}

    /**
     * Keeps only the low 8 bits of each char, so characters above 255 do not survive the round
     * trip.
     */
    private static byte[] toBytes(String s) {
        byte abyte0[] = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            abyte0[i] = (byte) (s.charAt(i) & 0xff);
        }

        return abyte0;
    }

    /**
     * j must not exceed 300, the size of charBuffer. Bytes are sign-extended, so 0x80 and above
     * become chars 0xFF80 and up.
     */
    private static String readString(byte abyte0[], int i, int j) {
        for (int k = 0; k < j; k++) {
            charBuffer[k] = (char) abyte0[i + k];
        }

        return new String(charBuffer, 0, j);
    }

    /**
     * Any non-null value sets languageFromProperty and loadPending, even one that matches no
     * language. Unknown or null values keep the current difficulty2. The indices follow the order
     * of menuFiles and languageSuffixes.
     */
    public static int languageIndex(String s) {
        if (s != null) {
            languageFromProperty = true;
            loadPending = true;
            if (s.equals("en") || s.equals("EN")) {
                return 0;
            }
            if (s.equals("fr") || s.equals("FR")) {
                return 1;
            }
            if (s.equals("de") || s.equals("DE")) {
                return 2;
            }
            if (s.equals("it") || s.equals("IT")) {
                return 3;
            }
            if (s.equals("es") || s.equals("ES")) {
                return 4;
            }
        }
        return difficulty2;
    }

    /**
     * Overlays one language's strings on a table loaded for index 0. The resource holds five
     * 16-byte headers, then records of 16 + 3 bytes for each of the five languages side by side.
     */
    private static void loadTranslation(byte abyte0[], int i) {
        int j = 0;
        int k = 0;
        if (abyte0 == null) {
            return;
        }
        try {
            byte abyte1[] = GameCanvas.readResource("/international_translations", 3120);
            int l = 19;
            int i1 = 5;
            // The header for language i goes into bytes 1..16; byte 0 is left alone.
            System.arraycopy(abyte1, 16 * i, abyte0, 1, 16);
            j = 42;
            // The first record starts after the five headers (80 bytes) at 19 bytes per language.
            // For i = 2 that is 80 + 38 = 118, and later records follow every 95 bytes. For i = 4
            // the last record ends at 80 + 76 + 95 * 31 + 19 = 3120, the full resource size.
            int j1 = 16 * i1 + l * i;
            for (int k1 = 0; k1 < 32; k1++) {
                System.arraycopy(abyte1, j1, abyte0, j + 0, 16);
                System.arraycopy(abyte1, j1 + 16, abyte0, j + 27, 3);
                // Each of the 32 destination records is 360 bytes apart; the 3 extra bytes land 27
                // bytes after the 16-byte field.
                j += 360;
                j1 += (16 + 3) * i1;
            }

            return;
        } catch (Exception _ex) {}
    }

    public static void loadTables(int level) {
        int i1 = 0;
        // Drops the old buffers and collects first, so the old and new tables are never held at
        // the same time.
        gameBuffer = null;
        usedFlags = null;
        System.gc();
        loadLevel(null, -1);
        loadLevel(null, 2);
        try {
            Object obj = null;
            int j = difficulty2;
            byte abyte0[] = loadResource(0);
            if (j > 0) {
                loadTranslation(abyte0, j);
            }
            loadLevel(abyte0, 0);
            byte abyte1[] = null;
            gameBuffer = loadResource(level);
            if (j > 0 && level == 0) {
                loadTranslation(abyte1, j);
            }
            if (gameBuffer != null) {
                int k1 = 24;
                colorCount = gameBuffer[17] & 0xff;
                if (subState == 3) {
                    rowStride = colorCount;
                }
                maxRows = gameBuffer[k1 + 2] & 0xff;
                pageWidth = gameBuffer[k1 + 4] & 0xff;
                altValue = gameBuffer[k1 + 3] & 0xff;
                System.gc();
                int l1 = 24;
                i1 = 0;
                try {
                    // Reads up to gameBuffer[19] records of 6 bytes from offset 24. Only three
                    // slots exist, so a fourth record throws and is absorbed by the catch below.
                    do {
                        if (i1 >= gameBuffer[19]) {
                            break;
                        }
                        flagBuf[i1] = (byte) (gameBuffer[l1 + 1] & 0xff);
                        // Values 100 and up are relative to colorCount: 100 + n becomes colorCount
                        // - n, e.g. 103 with colorCount 22 gives 19. Values above 127 read as
                        // negative bytes and are kept as they are.
                        if (flagBuf[i1] >= 100) {
                            flagBuf[i1] = (byte) (colorCount - (flagBuf[i1] - 100));
                        }
                        teamFlags[i1] = (byte) (gameBuffer[l1 + 5] & 0xff);
                        // 100 means colorCount - pageWidth, 101 means altValue and 102 means 1.
                        // Other values of 100 or more keep their value minus 100.
                        if (teamFlags[i1] >= 100) {
                            teamFlags[i1] -= 100;
                            switch (teamFlags[i1]) {
                                case 0:
                                    teamFlags[i1] = (byte) (colorCount - pageWidth);
                                    break;

                                case 1:
                                    teamFlags[i1] = (byte) altValue;
                                    break;

                                case 2:
                                    teamFlags[i1] = 1;
                                    break;
                            }
                        }
                        l1 += 6;
                        i1++;
                    } while (true);
                } catch (Exception _ex) {}
                // usedFlags always has at least 16 entries.
                if (colorCount < 16) {
                    usedFlags = new byte[16];
                } else {
                    usedFlags = new byte[colorCount];
                }
            }
        } catch (Exception _ex) {}
    }

    // Loads one step of the menu resources per call; returns true once loading is finished.
    public static boolean loadStage(int i) {
        // Every stage except 8 advances GameCanvas.loadStep, including stages that throw, so
        // loading never stalls on a failed resource.
        try {
            switch (i) {
                case 0:
                    // The old images are released and collected before the new ones are created,
                    // so both sets are not in memory at once.
                    backImage = null;
                    bgImage3 = null;
                    System.gc();
                    bgImage3 = Image.createImage("/png/bg_b.png");
                    arrowImage = Image.createImage("/png/select.png");
                    slotSheet = Image.createImage("/png/main_menu.png");
                    break;

                case 1: // '\001'
                    charMap = null;
                    System.gc();
                    fontPalette = GameCanvas.readResource("/bin/menu_fontpal.bin", 84);
                    System.gc();
                    charMap = GameCanvas.readResource("/bin/menu_font.bin", 868);
                    break;

                case 2: {
                    menuData = null;
                    System.gc();
                    if (flags != null) {
                        // Each of the 11 entries in units[0] writes one value into flags; the
                        // index from field 36 must be below 16.
                        for (int l = 0; l < 11; l++) {
                            flags[GameCanvas.units[0][l][36]] = (byte) GameCanvas.units[0][l][32];
                        }
                    }
                    loadTables(currentLevel);
                    System.gc();
                    System.gc();
                    int k = difficulty2;
                    // A negative language index falls back to the first menu file. The size comes
                    // from the matching menuSizes entry.
                    if (k < 0) {
                        k = 0;
                    }
                    menuData = GameCanvas.readResource(menuFiles[k], menuSizes[k]);
                    System.gc();
                    onIdle();
                    break;
                }

                case 3:
                    fontPalette = null;
                    colorScheme = 0;
                    break;

                case 4: // '\004'
                    spriteSheet = Image.createImage("/png/arrows.png");
                    spriteData = GameCanvas.readResource("/bin/arrows.bin", 16);
                    break;

                case 5: // '\005'
                    itemOffsets = new short[150];
                    lineLengths = new int[150];
                    numberBuffer = new byte[32];
                    colorIndices = new byte[16];
                    colorIds = new byte[15];
                    break;

                case 6: // '\006'
                    // Uses charMap, so this stage has to run after stage 1 has loaded it.
                    charWidths[0] = charMap[377] * 3 >> 1;
                    charWidths[1] = charMap[377] * 3;
                    charWidths[2] = charMap[377] * 3;
                    break;

                case 8: // '\b'
                    // Music is not started when GameCanvas.mode is 3.
                    if (GameCanvas.mode != 3) {
                        SoundManager.playMusic(0, true);
                    }
                    GameCanvas.loadStep = 0;
                    GameCanvas.debugOverlay = true;
                    if (GameCanvas.matchActive) {
                        // Rounds below 5 open scene 1 and later rounds open scene 2; outside a
                        // match, scene 0 opens.
                        if (GameCanvas.matchRound < 5) {
                            loadScene(1, 0);
                        } else {
                            loadScene(2, 0);
                        }
                    } else {
                        loadScene(0, 0);
                    }
                    // Returns without advancing loadStep, which marks the end of loading.
                    return true;

                default:
                    break;
            }
        } catch (Throwable _ex) {}
        System.gc();
        GameCanvas.loadStep++;
        return false;
    }

    /**
     * Drops every menu resource so it can be collected; loadStage has to run again before the menu
     * is used.
     */
    public static void releaseAll() {
        menuData = null;
        backImage = null;
        bgImage3 = null;
        slotSheet = null;
        arrowImage = null;
        spriteSheet = null;
        spriteData = null;
        charMap = null;
        itemOffsets = null;
        lineLengths = null;
        numberBuffer = null;
        colorIndices = null;
        colorIds = null;
        labelNames = null;
        labels = null;
        jumpLabels = null;
        menuNames = null;
        jumpLabels = null;
        System.gc();
    }

    // Copies a length-prefixed entry into abyte0, storing its length in abyte0[0].
    private static void readEntry(int i, int j, byte abyte0[]) {
        int k = lookup(i, j);
        int l = menuData[k++] & 255;
        l |= (menuData[k++] & 255) << 8;
        // abyte0 needs room for l + 1 bytes. The length field is 16-bit little-endian, but
        // abyte0[0] keeps only its low 8 bits.
        System.arraycopy(menuData, k, abyte0, 1, l);
        abyte0[0] = (byte) l;
    }

    // Little-endian 32-bit value from the menu data.
    private static int readInt(int i) {
        // For bytes 0x10, 0x27, 0x00, 0x00 this gives 0x2710 = 10000.
        int j = menuData[i++] & 0xff;
        j |= (menuData[i++] & 0xff) << 8;
        j |= (menuData[i++] & 0xff) << 16;
        j |= (menuData[i] & 0xff) << 24;
        return j;
    }

    // Searches the (id, offset) table at the start of the menu data.
    private static int findIndex(int i) {
        // Layout: a count at offset 0, then 8-byte records of (id, offset) from offset 4. Returns
        // -1 when no id matches.
        int j = readInt(0);
        for (int k = 4; j-- > 0; k += 8) {
            if (readInt(k) == i) {
                return readInt(k + 4);
            }
        }

        return -1;
    }

    public static int entryOffset(int i, int j) {
        int k = findIndex(j);
        // The block at k holds a count, then one 4-byte offset per entry. i must be below the
        // count; for i = 2 the offset is read at k + 12. Anything else returns -1.
        if (i < readInt(k + 0)) {
            return readInt(k + (i << 2) + 4);
        } else {
            return -1;
        }
    }

    public static int lookup(int i, int j) {
        // Two-level lookup: table i of section 1, then entry j inside it.
        int k = entryOffset(i, 1);
        if (j < readInt(k + 0)) {
            return readInt(k + (j << 2) + 4);
        } else {
            return -1;
        }
    }

    private static int firstOffset(int i) {
        // Returns the count word at the start of table i in section 1.
        return readInt(entryOffset(i, 1) + 0);
    }

    private static int findSlot(int i1) {
        int j = -1;
        int l = i1 + 6;
        int i2 = 0;
        // The four bytes at i1 + 6 give record counts for four groups. The records are 4 bytes
        // each from dataPointer and are walked in one run across all the groups.
        for (int j2 = 0; j2 < 4; j2++) {
            int k2 = menuData[l + j2] & 0xff;
            for (int i3 = 0; i3 < k2; i3++) {
                if ((menuData[dataPointer + (i2++ << 2) + 1] & 0xff) != 1) {
                    continue;
                }
                // + binds tighter than <<, which binds tighter than |. So the low 16 bits hold the
                // group's address (table offset + 8 + 18 per group) and the high bits hold the
                // record index. For offset 100, group 1 and record 3 that is 3 << 16 | 126. The
                // last record whose second byte is 1 wins, and -1 means none matched. The address
                // has to stay below 65536 or it runs into the index.
                j = entryOffset(menuData[i1 + 2] & 0xff, 4) + 8 + j2 * 18 | i2 - 1 << 16;
            }

        }

        return j;
    }
}
