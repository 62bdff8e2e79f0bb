/*
 * Runs the whole menu system and the tournaments behind it on a fixed 176x204 screen. A
 * language-specific data file (menuData) holds scene records, text entries, value tables and
 * layout blocks, all reached through an id/offset header. Each frame, render paints the current
 * scene with paintScreen, then applies the pressed key bits through handleInput, then carries out
 * any language reload or match start that the input requested. Entering a scene through loadScene
 * runs handleAction phase 2, and leaving it through a type 3 row runs handleKey, then handleAction
 * phase 3, then the next loadScene. League rounds and cup tiers are kept in candidatePairs,
 * roundScores, teamStats, bracketTeams and bracketScores, are advanced by advanceTurn, and are
 * stored by saveState as one record that loadState reads back. All state is static, so loadStage
 * must have loaded menuData, charMap, fontHeights and the layout arrays before loadScene or render
 * runs.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.UnsupportedEncodingException;
import javax.microedition.rms.RecordStore;


class MenuCanvas extends Canvas {
    /**
     * Fixed at 176 by the constructor rather than read from the canvas; hard-coded positions such
     * as the flag grid and the help text band are laid out for this width.
     */
    public static int screenWidth;
    /**
     * Fixed at 204 by the constructor; the soft key labels are drawn 4 pixels above this bottom
     * edge.
     */
    public static int screenHeight;
    public static final boolean DEBUG = false;
    private static GameCanvas gameCanvas;
    public static boolean menuVisible;
    /**
     * Set by languageIndex for any non-null property value; while it is true, handleAction phase 2
     * for screen 6 drops that scene's last row from entryCount.
     */
    public static boolean languageFromProperty;
    /**
     * Indexed by currentLanguage, in step with menuSizes, languageSuffixes and languageCodes.
     */
    public static String[] menuFiles = {"/bin/menu_en.bin", "/bin/menu_fr.bin", "/bin/menu_de.bin", "/bin/menu_it.bin",
            "/bin/menu_es.bin"};
    public static String[] languageSuffixes = {"_en", "_fr", "_de", "_it", "_es"};
    public static String[] languageCodes = {"EN", "FR", "DE", "IT", "ES"};
    /**
     * Byte counts passed to GameCanvas.readResource with the file of the same index in menuFiles.
     */
    public static int[] menuSizes = {10156, 13400, 13000, 13036, 13760};
    /**
     * Picks the text colour for drawUtf8Text (0 is white, any other value is yellow), and
     * drawHighlight uses it as an index into fontHeights, so it must stay in 0 to 2.
     */
    public static int colorScheme;
    /**
     * 868 bytes: the first 256 map a character code to a glyph number (255 is read as glyph 0),
     * widths are read at 256 + 6 * glyph, and byte 377 sets the line heights in loadStage case 6.
     */
    public static byte[] charMap;
    public static byte[] menuBytes;
    public static byte[] textBytes;
    public static Image backImage;
    public static Image titleImage;
    public static Image menuBg;
    public static Image arrowImage;
    /**
     * main_menu.png, treated as 14 equal horizontal strips; paintScreen shows one strip at a time
     * by clipping to a strip's height and shifting the image up.
     */
    public static Image slotSheet;
    /**
     * Settings selector values copied on entry to screen 6, so that handleAction phase 3 can
     * restore them when the screen is left in menu mode.
     */
    private static int[] savedSelection;
    private static Image arrowSheet;
    private static Image iconImage;
    public static byte[] scratchBytes;
    /**
     * The 16 sprite bytes for arrows.png; drawDirectionIcons reads bytes 0, 1, 12 and 13 as sizes
     * to place the four arrows.
     */
    private static byte[] arrowFrames;
    /**
     * The whole menu file. Every lookup reads little-endian ints from it, and loadScene and
     * handleKey also write into it: bytes 4 and 5 of scene records and scene 31's first line
     * label.
     */
    public static byte[] menuData;
    /**
     * Serves two uses over the same 150 slots: wrapLines stores wrapped line lengths here (bit 16
     * marks a newline), and selector rows keep their current value index here, one slot per row.
     */
    private static int[] lineLengths;
    /**
     * 32-byte scratch line for formatNumber, copyString and squad names; the writers end the text
     * with a zero byte, so text, separators and terminator must fit in 32 bytes.
     */
    private static byte[] numberBuffer;
    /**
     * Digit scratch for formatNumber, 16 bytes, so at most 16 digits can be formatted.
     */
    private static byte[] digitBuffer;
    /**
     * 300-char scratch for readString, so no string read through it can be longer than 300.
     */
    public static char[] charBuffer;
    /**
     * 300-byte scratch that wrapLines and drawWrappedText fill with one line at a time before
     * measuring it.
     */
    private static byte[] lineBuffer;
    /**
     * Three slots indexed by the font byte (13) of a layout item; the constructor puts the same
     * font in each.
     */
    public static Font[] fonts;
    /**
     * Line heights per font slot, derived in loadStage case 6; a charMap byte of 8 gives 12, 24
     * and 24.
     */
    private static int[] fontHeights;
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
    /**
     * y offset of each list row from the list top, filled by computeLayout, with the total height
     * stored after the last row.
     */
    private static short[] itemOffsets;
    private static int lineCount;
    /**
     * Start of the current scene's 4-byte line records, which follow the 18-byte scene header.
     */
    private static int dataPointer;
    private static int dataLength;
    private static int pageIndex;
    public static int menuResult;
    /**
     * x offsets of table columns, filled by buildColumns from a pattern string; 10 slots limit a
     * pattern to 10 columns.
     */
    private static int[] columnOffsets;
    /**
     * Column pattern for the squad table: each run of characters other than 'x' that follows an
     * 'x' starts a column, at the measured width of the text before it.
     */
    private static String squadColumns = "xxxxxxxxx8txxxxxxxxxxxxxxxxxxxxxxx88xxxxx88xxx88xxx88xxx88xxx88xxx88";
    private static String headerPattern = "xxxxxxxxxxxx8";
    private static String footerPattern = "xxxxxxxxxxxxx88x";
    private static String shortPattern = "xxxx";
    public static int selectedTeam;
    public static int opponentTeam;
    private static byte cursorColor;
    private static byte highlightColor;
    private static boolean colorsLoaded;
    /**
     * 22 zero-padded names of 26 bytes; drawPlayerName draws the bytes before the first zero of a
     * row.
     */
    public static byte[][] playerNames;
    /**
     * Ten rows loaded from menu table 12 when a match starts; byte 0 of each holds the length of
     * the text that follows.
     */
    public static byte[][] bannerTexts;
    /**
     * Two rows of length 3 followed by the three-character codes of the two teams in the match,
     * set up by resetMenu.
     */
    public static byte[][] rowBuffers;
    /**
     * Four rows loaded from menu table 12's neighbour, table 11, when a match starts, in the same
     * length-prefixed form as bannerTexts.
     */
    public static byte[][] periodTexts;
    /**
     * Team data for the current level: teamCount at byte 17, the number of 6-byte slot records at
     * byte 19, those records from byte 24, then the team records 520 bytes apart.
     */
    public static byte[] gameBuffer;
    public static int currentLevel;
    // scores of each team, 32 entries per round
    private static byte[] roundScores;
    /**
     * Team ids of every cup slot, -1 where no team has reached it; tiers start at 0, 16, 24, 28
     * and 32.
     */
    private static byte[] bracketTeams;
    /**
     * Scores that match bracketTeams slot for slot, -1 where the match is not yet played; the
     * constructor clears entries 0 to 31.
     */
    private static byte[] bracketScores;
    /**
     * The current cup tier's teams, copied out of bracketTeams by buildPairs and read in
     * consecutive pairs, so entries 2k and 2k+1 meet.
     */
    private static byte[] tierPairs;
    private static byte codeIndex;
    private static boolean codeValid;
    private static byte codeLength;
    private static byte codeCursor;
    private static byte codeDigit;
    private static byte codeRetries;
    private static int codeTimer;
    private static int codeValue;
    private static byte[] codeBytes;
    /**
     * Identity squad order 0 to 15, used as activeMap for matches outside the league and the cup.
     */
    private static byte[] defaultBuffer;
    /**
     * The player's squad order during the league; it is saved and loaded with the rest of the
     * tournament state.
     */
    private static byte[] leagueMap;
    /**
     * The player's squad order during the cup, also saved; handleAction resets it to identity when
     * a cup starts.
     */
    private static byte[] alternateMap;
    private static byte mapIndex;
    /**
     * Holds each value 0 to 31 exactly once; positions taken in fours form the 8 groups used for
     * shownGroup and pair regrouping.
     */
    private static byte[] permutation = {10, 4, 20, 7, 8, 19, 28, 25, 1, 14, 23, 18, 17, 12, 0, 21, 13, 11, 31, 6, 3, 5, 2, 15, 9,
            26, 16, 27, 24, 30, 29, 22};
    private static byte[] pairIndex = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13,
            13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26,
            27, 27, 28, 28, 29, 29, 30, 30, 31, 31};
    /**
     * Five rows of 32 team ids, one per currentLanguage, indexed by the team-pick position
     * lineLengths[0]; row 0 is the identity, so in language 0 the position is the team id.
     */
    private static byte[][] pairTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31},
            {10, 8, 0, 22, 1, 2, 3, 4, 14, 5, 7, 24, 31, 9, 11, 12, 13, 15, 17, 19, 18, 20, 21, 16, 6, 23, 25, 26, 27,
            28, 29, 30},
            {0, 1, 2, 3, 4, 10, 7, 14, 8, 9, 11, 12, 13, 15, 5, 17, 18, 19, 20, 21, 16, 22, 25, 26, 23, 24, 27, 28, 6,
            29, 30, 31},
            {0, 22, 1, 2, 3, 16, 14, 4, 5, 7, 9, 10, 11, 15, 8, 12, 13, 17, 18, 19, 20, 21, 6, 23, 24, 31, 25, 26, 27,
            28, 29, 30},
            {10, 0, 22, 1, 2, 3, 14, 4, 5, 7, 31, 24, 9, 11, 8, 12, 13, 15, 17, 18, 19, 20, 21, 16, 6, 23, 25, 26, 27,
            28, 29, 30}};
    /**
     * 64 values in 0 to 11 written to GameCanvas.stateValue: league round r, pair p reads entry
     * 16r + p, and cup pairs read from entry 48 up.
     */
    private static byte[] codeSequence = {9, 3, 2, 1, 4, 8, 10, 7, 5, 3, 0, 6, 11, 2, 8, 9, 1, 4, 10, 0, 3, 11, 5, 2, 6, 7, 9, 10,
            8, 1, 11, 4, 0, 5, 7, 6, 2, 9, 3, 8, 4, 10, 1, 11, 7, 5, 6, 0, 9, 8, 11, 10, 6, 7, 1, 5, 0, 4, 3, 2, 1, 9,
            0, 11};
    private static int[] leftSpriteIds = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
    private static int[] rightSpriteIds = {74, 75, 76, 77, 78, 79, 80, 81, 82, 83};
    private static int animTimer;
    /**
     * Match length choice; resetMenu turns it into GameCanvas.frameMillis, so a larger value makes
     * a longer match.
     */
    private static int matchLengthSetting;
    /**
     * Selects the flow: 3 runs the league rounds in candidatePairs and teamStats, 5 runs the cup
     * tree in bracketTeams, 4 takes the side choice with playerCount, and 0 to 2 end on scene 24.
     */
    public static int playMode;
    private static int matchType;
    /**
     * 1 for on, 0 for off; saved in the first byte of the state record.
     */
    public static int soundOn;
    /**
     * Difficulty setting 0, 1 or 2; difficultyOffset is derived from it as 0, 10 or 20.
     */
    public static int difficulty;
    public static int matchLength;
    /**
     * Language index 0 to 4; it selects the menu file, the team-name translation and the pairTable
     * row.
     */
    public static int currentLanguage;
    /**
     * When set, the next render reloads menuData for currentLanguage and goes back to the first
     * scene.
     */
    public static boolean loadPending;
    /**
     * Number of league rounds, read from byte 26 of gameBuffer; the league ends when leagueRound
     * reaches it.
     */
    private static int roundCount;
    /**
     * Read from byte 28 of gameBuffer; a slot value of 100 in loadLevel is replaced by teamCount
     * minus this value.
     */
    private static int pageWidth;
    private static int altValue;
    /**
     * Number of teams in the level, from byte 17 of gameBuffer; pair loops, rankings and byes are
     * all bounded by it.
     */
    private static int teamCount;
    /**
     * Starts at 32 and is set to teamCount by loadLevel in playMode 3.
     */
    private static int rowStride;
    private static int rowCount;
    /**
     * Per-slot place limits decoded by loadLevel; checkWin counts a league as won when the
     * player's place is inside teamFlags[branchIndex].
     */
    private static byte[] teamFlags;
    /**
     * Per-slot values decoded by loadLevel from the second byte of each 6-byte slot record.
     */
    private static byte[] flagBuf;
    public static int scoreHome;
    public static int scoreAway;
    public static int matchTime;
    private static int stageIndex;
    private static int stageTimer;
    private static byte[] chosenSlots;
    /**
     * Match figures side by side: the result rows show entries n and n + 1 as "a - b", entries 10
     * and 11 are percentages built from 12 and 13, and showResult compares 0 with 1.
     */
    public static int[] matchStats;
    /**
     * Value shown in column 0 of each of the 15 squad rows, reset to 10 and then filled by
     * GameCanvas.fillFormBits.
     */
    private static byte[] colorIds;
    /**
     * One status per squad slot; rows whose status is 2 or 4 cannot be picked for a swap, and
     * swapping out a status 3 row clears GameCanvas.injuryAlert.
     */
    public static byte[] playerStatus;
    /**
     * At least 16 entries, cleared to -1 by resetBoard and buildPairs before a cup or league round
     * is set up.
     */
    private static byte[] usedFlags;
    // the pairings of each league round
    private static byte[][] candidatePairs;
    // per team: played, won, drawn, lost, points
    private static short[][] teamStats;
    private static byte[] pairBuffer;
    private static byte[] resultBuffer;
    private static Image[] teamImages;
    private static byte[] teamOrder;
    /**
     * Team names per level index (0 and 1), 26 characters each with their zero padding kept; slot
     * 2 holds only "Go".
     */
    private static String[][] labels;
    /**
     * Three-character team codes per level index, read 37 bytes into each team record.
     */
    private static String[][] jumpLabels;
    private static byte[][] labelData;
    // the team ranking, filled from index 1
    private static int[] indexOrder;
    private static int[] darkColors = {6719539, 10048768, 10048768, 10048768, 7807522, 7807522, 7807522, 2254455, 2254455,
            2254455, 5583735};
    private static int[] lightColors = {11235500, 7905457, 7905457, 7905457, 12300685, 12300685, 12300685, 10983045, 10983045,
            10983045, 8763030};
    /**
     * Key-bit sequences ending in -1, with the bits handleInput uses: 1 left, 2 right, 4 up, 8
     * down.
     */
    private static int[][] cheatPatterns = {{4, 4, 1, 2, 8, 4, -1}, {4, 4, 4, 4, 8, 4, -1}, {1, 1, 1, 1, 2, 4, -1},
            {2, 2, 2, 2, 1, 8, -1}, {8, 8, 8, 8, 4, 2, -1}, {1, 2, 4, 8, 1, 2, 8, 4, -1}};
    /**
     * How many keys of each sequence in cheatPatterns have been matched so far.
     */
    private static int[] patternPositions = new int[6];
    /**
     * One flag per sequence; resetMenu clears them all when a match starts, and entry 1 is used
     * once by the next roster load.
     */
    public static boolean[] cheatActive = {false, false, false, false, false, false};
    public static boolean patternsActive = false;
    private static String[] menuNames;
    private static String[] labelNames;
    private static int labelCount;
    private static int labelIndex;
    public static boolean softKeysVisible;
    public static Image leftSoftKeyImage;
    public static Image rightSoftKeyImage;
    /**
     * Lines of the help screen, drawn 20 pixels apart; the empty strings give blank lines.
     */
    public static final String[] ABOUT_TEXT = {"2 4 6 8 \u63a7\u5236\u65b9\u5411", "5 \u786e\u8ba4\u6216\u4f20\u7403",
            "* \u5c04\u95e8\u6216\u62a2\u65ad", "", "\u5173\u4e8e", "\u5e94\u7528\u540d\u79f0\uff1a",
            "\u4e16\u754c\u676f\u4e4b\u5fb7\u56fd2006", "\u7248\u672c\uff1a", "V1.0", "\u8fd0\u884c\u5546\uff1a",
            "\u793a\u4f8b\u8fd0\u8425", "\u7248\u6743", "\u793a\u4f8b\u5f00\u53d1",
            "\u5de5\u4f5c\u5ba4", "", "\u5ba2\u670d\u4fe1\u606f\uff1a", "\u7535\u8bdd\uff1a",
            "000-00000000", "\u90ae\u7bb1\uff1a", "support@mail.example"};
    private static int aboutScroll = 0;
    /**
     * 32 names for the flag picker, indexed by cursorCol + cursorRow * 6.
     */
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
    public static final int STAT_COUNT = 14;
    // the icon image loaded with each menu
    private static Image[] menuIcons;
    /**
     * Loaded in loadStage case 1 and released again in case 3.
     */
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
     * Only an IOException is caught and turned into null; callers draw or test whatever comes
     * back.
     */
    public static Image loadImage(String file_path) {
        try {
            return Image.createImage(file_path);
        } catch (IOException e) {
            return null;
        }
    }

    public MenuCanvas(GameCanvas gamecanvas) {
        System.gc();
        gameCanvas = gamecanvas;
        System.gc();
        setFullScreenMode(true);
        // Fixed size instead of getWidth and getHeight.
        screenWidth = 176;
        screenHeight = 204;
        // Three league rounds of 32 entries and six counters for each of 32 teams; indexOrder has
        // 33 slots because the ranking starts at index 1.
        candidatePairs = new byte[3][32];
        teamStats = new short[32][6];
        indexOrder = new int[33];
        matchStats = new int[STAT_COUNT];
        playerStatus = new byte[16];
        chosenSlots = new byte[3];
        playerNames = new byte[22][26];
        bannerTexts = new byte[10][25];
        rowBuffers = new byte[2][4];
        periodTexts = new byte[4][25];
        columnOffsets = new int[10];
        savedSelection = new int[6];
        bracketTeams = new byte[36];
        bracketScores = new byte[36];
        // Three rounds of 32 team scores each.
        roundScores = new byte[96];
        tierPairs = new byte[16];
        defaultBuffer = new byte[16];
        leagueMap = new byte[16];
        alternateMap = new byte[16];
        teamFlags = new byte[3];
        flagBuf = new byte[3];
        menuIcons = new Image[3];
        // Replaced by teamCount when loadLevel runs in playMode 3.
        rowStride = 32;
        charBuffer = new char[300];
        lineBuffer = new byte[300];
        System.gc();
        fonts = new Font[3];
        fontHeights = new int[3];
        // All three slots hold the same font.
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        System.gc();
        // Sound defaults to on; only the four exact spellings On, ON, Off and OFF of the property
        // change it.
        soundOn = 1;
        String s = GameCanvas.midlet.getAppProperty("Sound-Default");
        if (s != null && (s.equals("On") || s.equals("ON"))) {
            soundOn = 1;
        } else if (s != null && (s.equals("Off") || s.equals("OFF"))) {
            soundOn = 0;
        }
        difficulty = 0;
        matchLengthSetting = 1;
        currentLevel = 0;
        initialized = false;
        currentLanguage = 0;
        loadPending = false;
        // Each squad order starts as the identity, so slot i plays player i.
        for (int i = 0; i < 16; i++) {
            defaultBuffer[i] = (byte) i;
            leagueMap[i] = (byte) i;
            alternateMap[i] = (byte) i;
        }

        // -1 means that slot has no score yet; resetBoard clears slots 16 to 35 itself when it
        // sets up a cup.
        for (int j = 0; j < 32; j++) {
            bracketScores[j] = -1;
        }

        // -1 marks an unplayed match; sortCandidates adds 1 to each score, so these count as 0.
        for (int k = 0; k < 96; k++) {
            roundScores[k] = -1;
        }

        System.gc();
        // A saved record, if one exists, replaces the defaults above, including sound, difficulty
        // and language, before the sound setting is applied.
        loadState();
        System.gc();
        // Applied after loadState so that the saved choice wins.
        SoundManager.setEnabled(soundOn == 1);
        System.gc();
    }

    /**
     * Nothing is drawn here; the menu is drawn through the static render method with the Graphics
     * passed to it.
     */
    public void paint(Graphics graphics) {}

    /**
     * Keeps the low 8 bits of each char, so any char above 255 loses its high byte; the result is
     * Latin-1 style bytes, not UTF-8.
     */
    private static byte[] toBytes(String s) {
        byte bytes[] = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            bytes[i] = (byte) (s.charAt(i) & 0xff);
        }

        return bytes;
    }

    /**
     * length must not exceed 300, the size of charBuffer. Bytes are sign-extended, so 0x80 and above
     * become chars 0xFF80 and up.
     */
    private static String readString(byte bytes[], int offset, int length) {
        for (int k = 0; k < length; k++) {
            charBuffer[k] = (char) bytes[offset + k];
        }

        return new String(charBuffer, 0, length);
    }

    /**
     * Any non-null value sets languageFromProperty and loadPending, even one that matches no
     * language. Unknown or null values keep the current currentLanguage. The indices follow the order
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
        return currentLanguage;
    }

    /**
     * Replaces, in each of the 32 team records of table, the first 16 bytes and the 3 bytes at
     * record offset 37 with the chosen language's text; a null table or a failed read leaves the
     * table as it was.
     */
    private static void loadTranslation(byte table[], int language) {
        int dest = 0;
        if (table == null) {
            return;
        }
        try {
            byte translations[] = GameCanvas.readResource("/international_translations", 3120);
            int recordSize = 19;
            int languageCount = 5;
            // The header for the language goes into bytes 1..16; byte 0 is left alone.
            System.arraycopy(translations, 16 * language, table, 1, 16);
            // Team records start at byte 42 of the table, the same base loadLevel(data, type) uses
            // to read names.
            dest = 42;
            // The first record starts after the five headers (80 bytes) at 19 bytes per language.
            // For language = 2 that is 80 + 38 = 118, and later records follow every 95 bytes. For language = 4
            // the last record ends at 80 + 76 + 95 * 31 + 19 = 3120, the full resource size.
            int src = 16 * languageCount + recordSize * language;
            for (int team = 0; team < 32; team++) {
                System.arraycopy(translations, src, table, dest + 0, 16);
                System.arraycopy(translations, src + 16, table, dest + 37, 3);
                // The 32 team records are 520 bytes apart, with the code 37 bytes in, as loadLevel
                // reads them.
                dest += 520;
                src += (16 + 3) * languageCount;
            }

            return;
        } catch (Exception _ex) {}
    }

    /**
     * Rebuilds labels and jumpLabels from the international table (translated when currentLanguage
     * is above 0), then loads gameBuffer for the level and decodes its header and slot records.
     * loadResource returns data only for id 0, so any other level leaves gameBuffer null and skips
     * the decoding.
     */
    public static void loadLevel(int level) {
        int slot = 0;
        gameBuffer = null;
        usedFlags = null;
        System.gc();
        // The -1 call must come first, because it replaces labels and jumpLabels with new arrays
        // that the next calls fill; type 2 puts "Go" in labels[2].
        loadLevel(null, -1);
        loadLevel(null, 2);
        try {
            int language = currentLanguage;
            // This table is a separate copy of the same resource as gameBuffer, so the translation
            // is applied to each copy.
            byte table[] = loadResource(0);
            if (language > 0) {
                loadTranslation(table, language);
            }
            // Fills labels[0] and jumpLabels[0] from the translated table.
            loadLevel(table, 0);
            gameBuffer = loadResource(level);
            // gameBuffer gets the same translated names when level 0 is loaded.
            if (language > 0 && level == 0) {
                loadTranslation(gameBuffer, language);
            }
            if (gameBuffer != null) {
                // Bytes 2, 3 and 4 of the first 6-byte slot record give roundCount, altValue and
                // pageWidth.
                int firstRecord = 24;
                teamCount = gameBuffer[17] & 0xff;
                if (playMode == 3) {
                    rowStride = teamCount;
                }
                roundCount = gameBuffer[firstRecord + 2] & 0xff;
                pageWidth = gameBuffer[firstRecord + 4] & 0xff;
                altValue = gameBuffer[firstRecord + 3] & 0xff;
                System.gc();
                int record = 24;
                slot = 0;
                try {
                    do {
                        // gameBuffer[19] is the number of slot records; a slot beyond the three
                        // entries of flagBuf ends the loop through the catch below.
                        if (slot >= gameBuffer[19]) {
                            break;
                        }
                        flagBuf[slot] = (byte) (gameBuffer[record + 1] & 0xff);
                        // Values 100 and up are relative to teamCount: 100 + n becomes teamCount
                        // - n, e.g. 103 with teamCount 22 gives 19. Values above 127 read as
                        // negative bytes and are kept as they are.
                        if (flagBuf[slot] >= 100) {
                            flagBuf[slot] = (byte) (teamCount - (flagBuf[slot] - 100));
                        }
                        teamFlags[slot] = (byte) (gameBuffer[record + 5] & 0xff);
                        // 100 means teamCount - pageWidth, 101 means altValue and 102 means 1.
                        // Other values of 100 or more keep their value minus 100.
                        if (teamFlags[slot] >= 100) {
                            teamFlags[slot] -= 100;
                            switch (teamFlags[slot]) {
                                case 0:
                                    teamFlags[slot] = (byte) (teamCount - pageWidth);
                                    break;

                                case 1:
                                    teamFlags[slot] = (byte) altValue;
                                    break;

                                case 2:
                                    teamFlags[slot] = 1;
                                    break;
                            }
                        }
                        record += 6;
                        slot++;
                    } while (true);
                } catch (Exception _ex) {}
                // Never below 16, because resetBoard's cup branch clears 16 entries even when
                // there are fewer teams.
                if (teamCount < 16) {
                    usedFlags = new byte[16];
                } else {
                    usedFlags = new byte[teamCount];
                }
            }
        } catch (Exception _ex) {}
    }

    // Loads one step of the menu resources per call; returns true once loading is finished.
    public static boolean loadStage(int stage) {
        // Any Throwable in a stage is swallowed, so loading still moves to the next step with that
        // resource left null.
        try {
            switch (stage) {
                case 0:
                    backImage = null;
                    menuBg = null;
                    System.gc();
                    menuBg = Image.createImage("/png/bg_b.png");
                    arrowImage = Image.createImage("/png/select.png");
                    slotSheet = Image.createImage("/png/main_menu.png");
                    break;

                case 1:
                    charMap = null;
                    System.gc();
                    // The font palette and glyph data are read as whole files of 84 and 868 bytes.
                    fontPalette = GameCanvas.readResource("/bin/menu_fontpal.bin", 84);
                    System.gc();
                    charMap = GameCanvas.readResource("/bin/menu_font.bin", 868);
                    break;

                case 2: {
                    menuData = null;
                    System.gc();
                    if (playerStatus != null) {
                        // Each of the 11 entries in units[0] writes one value into playerStatus; the
                        // index from field 36 must be below 16.
                        for (int l = 0; l < 11; l++) {
                            playerStatus[GameCanvas.units[0][l][36]] = (byte) GameCanvas.units[0][l][32];
                        }
                    }
                    // Team data is reloaded before the menu file; the menu file is then read for
                    // the current language.
                    loadLevel(currentLevel);
                    System.gc();
                    System.gc();
                    // A negative language index falls back to file 0.
                    int k = currentLanguage;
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

                case 4:
                    arrowSheet = Image.createImage("/png/arrows.png");
                    arrowFrames = GameCanvas.readResource("/bin/arrows.bin", 16);
                    break;

                case 5:
                    // 150 slots each, the same bound as loadScene's clearing loop; itemOffsets
                    // needs one slot more than the number of list rows.
                    itemOffsets = new short[150];
                    lineLengths = new int[150];
                    numberBuffer = new byte[32];
                    digitBuffer = new byte[16];
                    colorIds = new byte[15];
                    break;

                case 6:
                    // For a charMap byte of 8 this gives 12, 24 and 24 pixels.
                    fontHeights[0] = charMap[377] * 3 >> 1;
                    fontHeights[1] = charMap[377] * 3;
                    fontHeights[2] = charMap[377] * 3;
                    break;

                case 8:
                    // Music is not started when GameCanvas.nextState is 3.
                    if (GameCanvas.nextState != 3) {
                        SoundManager.playMidi(0, true);
                    }
                    // The last stage resets loadStep to 0 instead of incrementing it and returns
                    // true, which ends the loading sequence.
                    GameCanvas.loadStep = 0;
                    GameCanvas.loadFinished = true;
                    // After a match the first scene is 1 when GameCanvas.demoValue is below 5 and
                    // 2 otherwise; otherwise it is scene 0.
                    if (GameCanvas.matchActive) {
                        if (GameCanvas.demoValue < 5) {
                            loadScene(1, 0);
                        } else {
                            loadScene(2, 0);
                        }
                    } else {
                        loadScene(0, 0);
                    }
                    return true;

                // Stage 7 and any later stage do nothing but still advance loadStep.
                default:
                    break;
            }
        } catch (Throwable _ex) {}
        System.gc();
        GameCanvas.loadStep++;
        return false;
    }

    /**
     * Releases the menu's images and tables; loadStage has to run again before the menu can be
     * drawn.
     */
    public static void unload() {
        menuData = null;
        backImage = null;
        menuBg = null;
        slotSheet = null;
        arrowImage = null;
        arrowSheet = null;
        arrowFrames = null;
        charMap = null;
        itemOffsets = null;
        lineLengths = null;
        numberBuffer = null;
        digitBuffer = null;
        colorIds = null;
        labelNames = null;
        labels = null;
        jumpLabels = null;
        menuNames = null;
        jumpLabels = null;
        System.gc();
    }

    // Copies a length-prefixed entry into row, storing its length in row[0].
    private static void loadRow(int table, int entry, byte row[]) {
        // lookupIndex gives the offset of the entry's 2-byte length field.
        int pos = lookupIndex(table, entry);
        int length = menuData[pos++] & 255;
        length |= (menuData[pos++] & 255) << 8;
        // row needs room for length + 1 bytes. The length field is 16-bit little-endian, but
        // row[0] keeps only its low 8 bits.
        System.arraycopy(menuData, pos, row, 1, length);
        row[0] = (byte) length;
    }

    // Little-endian 32-bit value from the menu data.
    private static int readInt(int offset) {
        int value = menuData[offset++] & 0xff;
        value |= (menuData[offset++] & 0xff) << 8;
        value |= (menuData[offset++] & 0xff) << 16;
        value |= (menuData[offset] & 0xff) << 24;
        return value;
    }

    // Searches the (id, offset) table at the start of the menu data.
    private static int findIndex(int id) {
        int count = readInt(0);
        // For a count of 3 the ids sit at 4, 12 and 20 and their offsets at 8, 16 and 24.
        for (int pos = 4; count-- > 0; pos += 8) {
            if (readInt(pos) == id) {
                return readInt(pos + 4);
            }
        }

        return -1;
    }

    /**
     * Returns the offset of entry index in a section. The sections used are 0 for length-prefixed
     * texts, 1 for tables of texts, 2 for scene records and 4 for layout blocks.
     */
    public static int entryOffset(int index, int section) {
        int block = findIndex(section);
        // The block holds a count, then one 4-byte offset per entry. index must be below the
        // count; for index = 2 the offset is read at block + 12. Anything else returns -1.
        if (index < readInt(block + 0)) {
            return readInt(block + (index << 2) + 4);
        } else {
            return -1;
        }
    }

    public static int lookupIndex(int table, int entry) {
        // Two-level lookup: the table of section 1, then the entry inside it.
        int block = entryOffset(table, 1);
        // entry must be below the table's count; for example lookupIndex(20, 3) reads its offset
        // at block + 16.
        if (entry < readInt(block + 0)) {
            return readInt(block + (entry << 2) + 4);
        } else {
            return -1;
        }
    }

    /**
     * handleInput uses this count as the number of values a selector cycles through.
     */
    private static int firstOffset(int table) {
        // Returns the count word at the start of the table in section 1.
        return readInt(entryOffset(table, 1) + 0);
    }

    /**
     * Finds the scene's line record of type 1, a wrapped paragraph; when several exist the last
     * one wins. The result packs that record's layout item offset in the low 16 bits and the
     * record number from 16 up, or is -1 when there is none.
     */
    private static int findSlot(int sceneOffset) {
        int result = -1;
        int counts = sceneOffset + 6;
        int record = 0;
        // The four bytes at sceneOffset + 6 give record counts for four groups. The records are 4 bytes
        // each from dataPointer and are walked in one run across all the groups.
        for (int group = 0; group < 4; group++) {
            int count = menuData[counts + group] & 0xff;
            for (int k = 0; k < count; k++) {
                if ((menuData[dataPointer + (record++ << 2) + 1] & 0xff) != 1) {
                    continue;
                }
                // + binds before | and - before <<, so this is (base + 8 + group * 18) | ((record
                // - 1) << 16); record 5 in group 1 gives (base + 26) | 0x50000.
                result = entryOffset(menuData[sceneOffset + 2] & 0xff, 4) + 8 + group * 18 | record - 1 << 16;
            }

        }

        return result;
    }
    /**
     * Id of the scene on screen; -1 is the flag picker, which has no scene record.
     */
    private static int screenId;
    /**
     * Horizontal scroll of the focused layout item, kept between 0 and maxScroll.
     */
    private static int scrollOffset;
    /**
     * How far one left or right press scrolls; loadScene sets a quarter of the screen width, 44
     * pixels.
     */
    private static int scrollStep;
    private static int maxScroll;
    /**
     * Byte 4 of the current scene record; handleKey's command 17 uses it as the next scene.
     */
    private static int cursorValue;
    /**
     * First list row drawn; paintScreen wraps row numbers past the last row back to the start.
     */
    private static int firstRow;
    private static int focusIndex;
    /**
     * Number of lines the focused layout item is scrolled up by.
     */
    private static int lineScroll;
    /**
     * Set when a paragraph or list is taller than its box.
     */
    private static int overflowFlag;
    /**
     * Which scroll arrows drawDirectionIcons draws: bit 1 left, 2 right, 4 up, 8 down.
     */
    private static int drawFlags;
    /**
     * Cleared by layout flag bit 1; when false, up and down stop at the ends of the list instead
     * of wrapping.
     */
    private static boolean canScroll;
    /**
     * Cleared by layout flag bit 2; when true the focused row gets the focus colour.
     */
    private static boolean canSelect;
    private static boolean inMenu;
    /**
     * Number of item rows in the scene's item table, one less for screen 6.
     */
    private static int entryCount;
    private static int itemTableOffset;
    /**
     * Index of the layout item that the item list is drawn in.
     */
    private static int listItem;
    private static int layoutOffset;
    /**
     * Widest list row measured by computeLayout.
     */
    private static int maxLineWidth;
    private static int currentEntry;
    /**
     * First paragraph line shown when a wrapped paragraph is paged.
     */
    private static int pageLimit;
    /**
     * Number of frames still to repaint; paintScreen draws nothing while it is 0 or below.
     */
    public static int dirtyCount;
    /**
     * First league round that drawLineup shows; screen 19's up and down keys change it.
     */
    private static byte counter;
    private static int savedValue;
    public static boolean extraSpacing = true;
    // the first line of the text that is drawn
    private static int layoutIndex;

    /**
     * The scene record holds the line count (byte 0), row count (1), layout block id (2), list
     * item (3), cursorValue (4), saved focus (5), per-item line counts (6 to 9), soft key texts
     * (10, 14), then 4-byte line records and 4-byte item rows from byte 18.
     */
    public static void loadScene(int sceneId, int value) {
        int savedOffset = entryOffset(value, 2);
        // Before switching, the current focus is written into byte 5 of the record for scene id
        // value.
        menuData[savedOffset + 5] = (byte) focusIndex;
        int sceneOffset = entryOffset(sceneId, 2);
        // Outside menu mode the caller's value is stored as the new scene's byte 4 and becomes
        // cursorValue; in menu mode the stored byte is kept.
        if (!inMenu) {
            menuData[sceneOffset + 4] = (byte) value;
        }
        cursorValue = menuData[sceneOffset + 4];
        screenId = sceneId;
        focusIndex = 0;
        currentEntry = 0;
        firstRow = 0;
        lineScroll = 0;
        scrollOffset = 0;
        maxScroll = 0;
        scrollStep = screenWidth >> 2;
        int offsetNow = entryOffset(sceneId, 2);
        lineCount = menuData[offsetNow + 0] & 0xff;
        dataPointer = offsetNow + 18;
        // Screen 6 leaves its last item row out of entryCount.
        if (screenId == 6) {
            entryCount = (menuData[offsetNow + 1] & 0xff) - 1;
        } else {
            entryCount = menuData[offsetNow + 1] & 0xff;
        }
        // Row records follow the lineCount 4-byte records after the 18-byte header.
        itemTableOffset = offsetNow + 18 + lineCount * 4;
        listItem = menuData[offsetNow + 3] & 0xff;
        int dataBase = entryOffset(menuData[offsetNow + 2] & 0xff, 4) + 8;
        canScroll = true;
        canSelect = true;
        // The layout block's flag byte sits 4 bytes before its first item.
        if ((menuData[dataBase - 4] & 1) != 0) {
            canScroll = false;
        }
        if ((menuData[dataBase - 4] & 2) != 0) {
            canSelect = false;
        }
        // Layout items are 18 bytes each from dataBase, and listItem picks the one the list is
        // drawn in.
        layoutOffset = dataBase + listItem * 18;
        // Repaints for ten frames; handleEvent drops activations while more than five of these
        // remain.
        dirtyCount = 10;
        // All selector values start at 0 before handleAction phase 2 sets the ones the screen
        // needs.
        for (int index = 0; index < 150; index++) {
            lineLengths[index] = 0;
        }
        // Phase 2 runs before computeLayout, so changes it makes to entryCount are included in the
        // measured layout.
        handleAction(sceneId, 2);
        computeLayout();
        inMenu = false;
        // Starting at the last row puts the focused first item second in the drawn order, which
        // matches handleInput's focusIndex = firstRow + 1.
        if (entryCount > 1 && screenId != 20 && screenId != 21 && screenId != 12 && screenId != 13 && screenId != 14 && screenId != 3) {
            firstRow = entryCount - 1;
        }
        if (screenId != 31 && screenId != 20 && screenId != 21 && screenId != 18 && screenId != 2) {
            drawFlags = 0;
        }
        // On the first entry to screen 35, difficulty 1 is picked when the random value mod 100 is
        // 76 to 99, 24 values out of 100.
        if (screenId == 35 && !GameCanvas.initialized) {
            if (Math.abs(GameCanvas.nextRandom()) % 100 > 75) {
                GameCanvas.difficulty = 1;
            } else {
                GameCanvas.difficulty = 0;
            }
            if (playMode != 5 && playMode != 3) {
                GameCanvas.stateValue = (byte) (Math.abs(GameCanvas.nextRandom()) % 12);
            }
            GameCanvas.initialized = true;
        }
    }

    /**
     * First wraps the scene's paragraph, if it has one, to its item's width; then measures each
     * list row. A plain row takes fontHeight + 1 pixels and a type 4 row one more fontHeight; with
     * a height of 12 those are 13 and 25. Either text being too tall sets overflow and the up and
     * down arrows (12).
     */
    private static void computeLayout() {
        overflowFlag = 0;
        drawFlags = 0;
        pageLimit = 0;
        layoutIndex = 0;
        int slot = findSlot(entryOffset(screenId, 2));
        if (slot >= 0) {
            int row = slot >> 16;
            int col = slot & 0xffff;
            // In a layout item, byte 13 is the font slot, byte 16 the width and byte 17 the
            // height.
            wrapLines(fonts[menuData[col + 13]], entryOffset(menuData[dataPointer + (row << 2) + 0] & 0xff, 0), menuData[col + 16] & 0xff);
            // Lines that fit minus one: a 65-pixel box with 12-pixel lines gives 65 / 13 - 1 = 4.
            int lastRow = (menuData[col + 17] & 0xff) / (fontHeights[menuData[col + 13]] + 1) - 1;
            if (pageLimit > lastRow) {
                overflowFlag = 1;
                drawFlags |= 12;
            }
        }
        int pos = 0;
        int widest = 0;
        byte fontId = menuData[layoutOffset + 13];
        for (int item = 0; item < entryCount; item++) {
            int width = measureEntry(fonts[fontId], entryOffset(menuData[itemTableOffset + (item << 2) + 0] & 0xff, 0));
            if (width > widest) {
                widest = width;
            }
            itemOffsets[item] = (short) pos;
            if ((menuData[itemTableOffset + (item << 2) + 1] & 0xff) == 4) {
                pos += fontHeights[fontId];
            }
            pos += fontHeights[fontId] + 1;
        }
        if (pos > (menuData[layoutOffset + 17] & 0xff) + 1) {
            overflowFlag = 1;
            drawFlags |= 12;
        }
        maxLineWidth = widest;
        // The total height goes after the last row, so itemOffsets needs entryCount + 1 slots.
        itemOffsets[entryCount] = (short) pos;
    }

    /**
     * Sums the glyph widths from charMap, adding 1 per character while extraSpacing is set; two
     * characters of width 5 give 12.
     */
    public static int measureBytes(byte[] bytes, int offset, int length) {
        int total = 0;
        for (int k = 0; k < length; k++) {
            int c = bytes[k + offset] & 0xff;
            // accented Latin-1 letters are measured as their mapped base letter
            if (c >= 192 && c <= 252 && c != 199 && c != 231 && c != 230 && c != 198 && c != 161 && c != 191
                    && c != 223) {
                // The shift binds after the subtraction: 'Á' (193) reads accentTable[2].
                c = accentTable[c - 192 << 1];
            }
            // 255 means the code has no glyph and is measured as glyph 0.
            int w = charMap[c] & 0xff;
            if (w == 255) {
                w = 0;
            }
            total += charMap[w * 6 + 0 + 256];
            if (extraSpacing) {
                total++;
            }
        }
        return total;
    }

    /**
     * Draws with the system font and the current colorScheme colour, decoding the bytes as UTF-8;
     * the charMap widths are not used here.
     */
    public static void drawUtf8Text(Graphics graphics, byte[] bytes, int offset, int length, int x, int y, int anchor) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (colorScheme == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16776960);
        }
        // drop trailing zero bytes and a cut-off multi-byte sequence
        int end = length;
        // Trailing zero padding is stepped back over, stopping at the first non-zero byte.
        while (bytes[offset + end - 1] == 0) {
            end--;
            if (bytes[offset + end - 1] != 0) {
                break;
            }
        }
        // For text made of three-byte characters, a length of 3n + 1 ending in a lead byte of 0xE2
        // or above means a character was cut after its first byte; 7 bytes ending in 0xE4 are cut
        // to 6.
        if (bytes[offset + end - 1] < 0 && end % 3 == 1 && bytes[offset + end - 1] >= -30) {
            end--;
        }
        byte[] chunk = new byte[end];
        System.arraycopy(bytes, offset, chunk, 0, end);
        String text;
        try {
            text = new String(chunk, 0, end, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // If UTF-8 is not supported, the platform default charset decodes the full length
            // instead.
            System.out.println(text = new String(bytes, offset, length));
        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Passes the full length on; drawUtf8Text trims the trailing zero bytes itself, and a length
     * of 0 draws nothing.
     */
    private static void drawBytes(Graphics graphics, byte[] bytes, int offset, int length, int x, int y, int anchor) {
        int total = length;
        int start = offset;
        int k = 0;
        while (k < length) {
            if (bytes[offset] == 0) {
                break;
            }
            lineBuffer[k] = (byte) (bytes[offset] & 0xff);
            k++;
            offset++;
        }
        if (total > 0) {
            drawUtf8Text(graphics, bytes, start, total, x, y, anchor);
        }
    }

    /**
     * Draws text entry entryId from section 0, 4 pixels below y.
     */
    public static void drawEntry(Graphics graphics, int entryId, int x, int y, int anchor) {
        drawEntryAt(graphics, entryOffset(entryId, 0), x, y + 4, anchor);
    }

    /**
     * An entry is a 16-bit little-endian length followed by the text bytes.
     */
    public static void drawEntryAt(Graphics graphics, int offset, int x, int y, int anchor) {
        int len = menuData[offset + 0] & 0xff | (menuData[offset + 1] & 0xff) << 8;
        drawBytes(graphics, menuData, offset + 2, len, x, y, anchor);
    }

    /**
     * The width comes from charMap through measureBytes over all length bytes, whatever font is
     * passed.
     */
    public static int measureText(Font font, byte[] bytes, int offset, int length) {
        int total = length;
        int start = offset;
        int k = 0;
        while (k < length) {
            if (bytes[offset] == 0) {
                break;
            }
            charBuffer[k] = (char) (bytes[offset] & 0xff);
            k++;
            offset++;
        }
        return measureBytes(bytes, start, total);
    }

    private static int measureEntry(Font font, int offset) {
        int len = menuData[offset + 0] & 0xff | (menuData[offset + 1] & 0xff) << 8;
        return measureText(font, menuData, offset + 2, len);
    }

    /**
     * Each step draws a rect 2 pixels shorter, one step across and 1 pixel down; height 5 with
     * step -1 gives heights 5, 3 and 1 at x, x - 1 and x - 2, a small left-pointing arrow.
     */
    public static void drawVerticalBars(Graphics graphics, int x, int y, int height, int step) {
        for (; height > 0; height -= 2) {
            graphics.drawRect(x, y, 1, height);
            x += step;
            y++;
        }
    }

    /**
     * Splits a length-prefixed text entry into lines no wider than maxWidth - 2, storing each
     * line's byte count in lineLengths and the number of lines in pageLimit.
     */
    private static void wrapLines(Font font, int offset, int maxWidth) {
        maxWidth -= 2;
        int count = menuData[offset + 0] & 0xff | (menuData[offset + 1] & 0xff) << 8;
        offset += 2;
        int lineStart = 0;
        int breakAt = -1;
        int lineIdx = 0;
        int needBreak = 0;
        for (int idx = 0; idx < count; idx++) {
            char ch = (char) (menuData[offset + idx] & 0xff);
            // At a space, a newline or the last byte, the width of the text so far decides: if it
            // fits, this is a possible break; if not, the line breaks now.
            if (idx == count - 1 || ch == ' ' || ch == '\n') {
                int width = measureBytes(lineBuffer, 0, idx - lineStart);
                if (idx == count - 1) {
                    if (width >= maxWidth) {
                        needBreak = 1;
                    }
                } else if (width < maxWidth) {
                    breakAt = idx;
                } else {
                    needBreak = 1;
                }
            }
            if (ch == '\n') {
                needBreak = 1;
            }
            // The current byte is stored after measuring, so the measured width covers only the
            // bytes before it.
            lineBuffer[idx - lineStart] = (byte) ch;
            if (needBreak != 0) {
                // With no earlier space to break at, the line is cut mid-word by stepping back one
                // byte at a time until it fits.
                if (breakAt == -1) {
                    for (; measureBytes(lineBuffer, 0, idx - lineStart + 1) >= maxWidth; idx--) {
                    }
                    breakAt = idx;
                    ch = (char) (menuData[offset + idx] & 0xff);
                }
                // low bits hold the line length, bit 16 marks an explicit line break
                lineLengths[lineIdx] = breakAt - lineStart + 1;
                if (ch == '\n') {
                    lineLengths[lineIdx] |= 65536;
                }
                lineStart = breakAt + 1;
                // The loop's increment resumes scanning just after the break, and lineBuffer
                // refills from index 0.
                idx = breakAt;
                lineIdx++;
                breakAt = -1;
                needBreak = 0;
            }
        }
        // Whatever follows the last break becomes the final line.
        if (count - lineStart > 0) {
            lineLengths[lineIdx] = count - lineStart;
            lineIdx++;
        }
        pageLimit = lineIdx;
    }
	
	

	
	// 菜单 id 状态
	private static int lastCommand;
	/**
	 * Cup tier shown by drawTactics, 0 to 4; left and right on screen 18 cycle it.
	 */
	public static int shownTier;
	/**
	 * In the tier view, rows are shown from bracket slot scrollPos * 2 onward.
	 */
	private static byte scrollPos;
	private static byte[] workBuffer;
	private static byte[] spareBuffer;
	private static int spareValue;
	public static boolean helpOpen;
	public static Image flagPickerBg,helpBg ;
	/**
	 * Number of help lines scrolled off the top.
	 */
	private static int scrollIndex = 0;
	public static Image flagSheet;
	/**
	 * Flag grid position; rows 0 to 4 have six columns and row 5 has two, which covers 32 teams.
	 */
	public static int cursorCol, cursorRow;


	/**
	 * Repaints the screen only while dirtyCount is positive, then counts it down. The help and
	 * flag picker screens are drawn on their own and return; any other scene draws its background,
	 * each layout item's panel and lines, the list rows, the scroll arrows and the soft key texts.
	 */
	private static void paintScreen(Graphics g) {
		int drawResult = 0;
		int entryX;
		int screenOffset;
		if (dirtyCount <= 0) {
		} else {
			--dirtyCount;
			screenOffset = entryOffset(screenId, 2);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int totalLines;
			if (helpOpen) {//帮助页
				if (helpBg == null) {
					menuBg = null;
					helpBg = loadImage("/png/bg_help.png");
				}
				g.drawImage(helpBg, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				// Lines are 20 pixels apart and move up by scrollIndex lines inside a clip band
				// from y 35 that is 140 pixels tall.
				int lineHeight = 20;
				totalLines = ABOUT_TEXT.length;
				g.setColor(0x663300);
				g.setClip(0,35,176,140);
				for (int i = 0; i < totalLines; i++) {
					
					g.drawString(ABOUT_TEXT[i], screenWidth / 2, 35+(i * lineHeight)-scrollIndex*lineHeight, Graphics.TOP | Graphics.HCENTER);

				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFF00);
				g.drawString("返回", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				return;
			}
			if (screenId == -1) {//国旗选择
				if (flagPickerBg == null) {
					menuBg = null;
					flagPickerBg = loadImage("/png/bg_c.png");
				}
				if (flagSheet == null) {
					flagSheet = loadImage("/png/flags.png");
				}

				 g.drawImage(flagPickerBg, 0, 0, Graphics.TOP | Graphics.LEFT);  
				 
				 g.setColor(0xFFFFFF);
				 g.drawString(TEAM_NAMES[cursorCol  + cursorRow* 6], screenWidth / 2, 64, Graphics.TOP | Graphics.HCENTER);
				 g.setColor(0x0000FF);
				 // Cells are 26 pixels apart across and 17 down; the highlight is 2 pixels larger
				 // than the 23x15 flag on each side, so cursorCol 2, row 1 puts the highlight at
				 // (62, 101) and the flag at (64, 103).
				 g.fillRect(10+cursorCol*23+cursorCol*3, 84+ cursorRow*15+ cursorRow*2, 27, 19);


				
				 // flags.png is a vertical strip of 23x15 frames; frame i is shown by shifting the
				 // image up 15 * i pixels and clipping to the cell.
				 for (int i = 0; i < 32; i++) {
					 int x = 12 + (i % 6) * 26 ;
					 int y = 86 + (i / 6) * 17;
				
					 g.setClip(x, y, 23, 15);
					 g.drawImage(flagSheet, x, y - i * 15, Graphics.TOP | Graphics.LEFT);
				 }
				
				 g.setClip(0, 0, screenWidth, screenHeight);
				 g.setColor(0xFFFF00);
				 g.drawString("返回", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				 g.drawString("确定", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);				
				
	 
				return;
			}
			
			
			paintBackground(g, screenId);
			// A layout block holds a count, then 18-byte items from byte 8; in an item, bytes 0 to
			// 3 are a panel int, 4 to 7 the text colour, 12 the anchor, 13 the font and 14 to 17
			// the clip box.
			int offs = entryOffset(menuData[screenOffset + 2] & 255, 4);
			int itemCount = readInt(offs);    //Item数量
			//显示数据方块 
			offs += 8;
			// Byte 6 of the block, two before the first item, is the index of the item that
			// scrolls sideways.
			byte focusItem = menuData[offs - 2];//focusItem
			int recordPtr = dataPointer;
			for (int i = 0; i < itemCount; ++i) {
				int align = menuData[offs + 12] & 255;
				int fontIdx = menuData[offs + 13] & 255;
				int clipX = menuData[offs + 14] & 255;
				int clipY = menuData[offs + 15] & 255;
				int clipW = menuData[offs + 16] & 255;
				int clipH = menuData[offs + 17] & 255;
				g.setClip(clipX, clipY, clipW, clipH);
				// A negative panel int leaves the item without its rounded panel.
				if (readInt(offs + 0) >= 0) {
					g.setColor(0);
					g.fillRoundRect(clipX, clipY, clipW, clipH, 5, 5);
					g.setColor(4386);
					g.fillRoundRect(clipX + 2, clipY + 2, clipW - 4, clipH - 4, 5, 5);
				}
				if (screenId == 8 || screenId == 4 || screenId == 7 || screenId == 27 || screenId == 28) {
					g.setColor(0);
					g.fillRoundRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 5, 5);
					g.setColor(4386);
					g.fillRoundRect(g.getClipX() + 2, g.getClipY() + 2, g.getClipWidth() - 4, g.getClipHeight() - 4, 5, 5);
				}
					colorScheme = 0;
			
				
				g.setColor(readInt(offs + 4));
				
				g.setFont(fonts[fontIdx]);

				int textX = clipX;
				// Anchors 0x11 (HCENTER|TOP) and 0x18 (RIGHT|TOP) move the text origin to the box
				// centre or right edge; any other anchor starts 1 pixel in.
				if (align == 0x11) {
					textX += clipW >> 1;
				} else if (align == 0x18) {
					textX += clipW;
				} else {
					++textX;
				}
				// 设置文字的起始纵向位置
				int lineY = clipY + 1;
				// Scene byte 6 + i says how many line records belong to item i, walked in order
				// through recordPtr.
				int var17 = menuData[screenOffset + 6 + i] & 255;// 文字行数

				if (i == focusItem) {
					textX -= scrollOffset;
				}

				
				
				for (int line = 0; line < var17; ++line) {
			
					if(lineY + 6 >= (clipY + clipH)){
						overflowFlag = 1;
					}
					
					// A line of the scrolled item is drawn only from lineScroll on; recordPtr
					// moves on for every record either way, so later items stay aligned.
					if (screenId == 24 && lineY + 6 >= (clipY + clipH) || i != focusItem || line >= lineScroll) {
						if ((menuData[recordPtr + 1] & 255) == 1) {
							// A type 1 record is the paragraph that computeLayout wrapped into
							// pageLimit lines of lineLengths.
							int text = entryOffset(menuData[recordPtr] & 255, 0) + 2;
							for (int k = 0; k < pageLimit; k++) {
								// lineLengths >> 16 is 1 for lines that ended at a newline, so the
								// newline byte is skipped without being drawn: 0x10005 draws 4
								// bytes and moves on 5.
								drawUtf8Text(g, menuData, text, (lineLengths[k] & 0xffff) - (lineLengths[k] >> 16), textX, lineY, align);
								text += lineLengths[k] & 0xffff;
								lineY += fontHeights[fontIdx] + 1 - 4;
							}
						} else {
							drawEntry(g, menuData[recordPtr] & 255, textX, lineY, align);
							lineY += fontHeights[fontIdx] + 1;
						}
					}
					
					recordPtr += 4;
				}
				// The item list is drawn inside the layout item chosen by listItem.
				if (i == listItem) {						
					
					if (canSelect) {
						textX += 14;
					}
					// Rows are placed from the screen centre, moved per screen id below.
					entryX = screenWidth >> 1;					
					if (screenId == 3 || screenId == 12 || screenId == 13|| screenId == 14) {
						lineY += (fontHeights[0] - 4) << 1;
						entryX -= fontHeights[0]-4;
					}					
					if(screenId == 13 ||screenId == 12||screenId == 14||screenId == 0||screenId == 5 || screenId == 9 || screenId == 10||screenId == 25||screenId == 30){
						lineY += 10;
						entryX -= 15;
					}
					if(screenId == 23||screenId == 22){
						entryX -= screenWidth/4;
					}
					if(screenId == 6){
						lineY += fontHeights[0];
						entryX -= fontHeights[0] << 1;
					}					
					int row = firstRow;
					rows:
					for (; row < firstRow + entryCount; row ++){

						int entry = itemTableOffset + (row << 2);
						// 越界时回绕到条目表的另一端
						if ( row < 0) {
							entry += 4 * (entryCount + 1);
						}
						
						// Row numbers past the end wrap: row entryCount + k reads item row k.
						if ( row >= entryCount) {
							entry -= 4 * entryCount;
						}
						
						// Item rows hold the label text id in byte 0, then the type, a table id
						// and the command.
						int dataType = menuData[entry + 1] & 255;//datatype
						int labelId = menuData[entry + 0] & 255;                           
						int cellWidth = menuData[entry + 2] & 255;
																	
						// When drawing starts at row 0 and reaches the wrapped copy of row 0, the
						// arrows and overflow flag are cleared, except for paragraph rows and
						// screen 18.
						if(firstRow == 0 && row == entryCount  &&dataType != 1&& screenId!= 18 ){
							overflowFlag = 0;
							drawFlags = 0;
						}						

						// A type 4 row needs two lines; if they would pass the box bottom, drawing
						// stops.
						if (dataType == 4) {
							if (lineY + (fontHeights[fontIdx] << 1) >= (clipY + clipH)) {
								break;
							}
						}
						// The focused row gets colour scheme 1, yellow in drawUtf8Text.
						if(row % entryCount == focusIndex){
							colorScheme = 1;
						}else{
							colorScheme = 0;
						}

						if(row == firstRow && entryCount >1 && screenId != 20 && screenId != 21){
							g.setClip(0,0,screenWidth,screenHeight);
						}
						
						// Squad screens 20 and 21 draw from textX and only for real rows; other
						// screens draw from entryX.
						if (screenId == 20 || screenId == 21 ){
							 if(row < entryCount){
							drawResult = drawScreen(g, screenId, menuData[entry + 3] & 255, labelId, textX, lineY, (row % entryCount == focusIndex));
							 }
						}else{
							drawResult = drawScreen(g, screenId, menuData[entry + 3] & 255, labelId, entryX, lineY, (row % entryCount == focusIndex));
						}
					
						var17 = 100;
						switch (screenId) {
						case 9:
						case 10:
							var17 = row % entryCount > 0 ? 8 + row % entryCount : 0 +  row % entryCount;
							break;							
						case 25:
						case 26:
							switch(labelId){
								case 80:
									var17 = 10;
									break;
									
								case 36:
									var17 = 2;
									break;
									
								case 39:
									var17 = 12;
									break;
									
								case 63: 
								case 96:
									var17 = 3;
									break;										
								case 81:
									var17 = 11;
									break;										
								case 44:
									var17 = 0;
									break;	
									
								case 54:
									var17 = 9;
									break;	

								default:
									break;
							}
							break;
						case 0://比赛设置

							var17 = 0 + row % entryCount;
							break;
						case 5:
						
							var17 = 4 + row % entryCount;
							break;
						case 6:
							
							switch (menuData[entry + 3] & 255){
							case 13:
								var17 = 14;
								break;
							case 14:
								var17 = 17;
								break;
							case 15:
								var17 = 13;
								break;
							case 16:
								var17 = 16;
							}
							
							break;
						case 30:
							var17 = 2;
							break;
							
						default:
							break;							
						}						
						
						// 文字颜色在数据块中的偏移
						if (row % entryCount == focusIndex && canSelect && drawResult == 0) {	
							g.setColor(9184276);
							var17 = 8;	
						} else if(screenId == 20 || screenId == 21 || drawResult != 0){
							var17 = 4;
						} else{
							var17 = 4;
						}

						//画背景条
						if (drawResult == 0 && dataType != 9 && dataType != 10 && row == firstRow) {
						
							g.setColor(readInt(offs + var17));
							for(int bar = 0; bar < 4; ++bar) {
								int barX = 48;
								int frame;
								if (bar > 0) {
									barX = 36;
								}
								
								if (screenId == 25) {
									switch (bar) {
									case 0:
										frame = 4;
										break;
									case 1:
										frame = 2;
										break;
									case 2:
										frame = 5;
										break;
									default:
										frame = 100;
										break;
									}
								}else {
									frame = bar;
								}
								int barY = 84 + (8 + slotSheet.getHeight() / 14) * bar;                      
								int imageY = barY - (slotSheet.getHeight() / 14) * frame;
								g.setClip(barX, barY, slotSheet.getWidth(), slotSheet.getHeight() / 14);
								g.drawImage(slotSheet, barX, imageY, Graphics.TOP | Graphics.LEFT);				
							}
							g.setClip(0, 0, screenWidth, screenHeight);
							
							//焦点箭头
							int arrowX = focusIndex != 0 ? 10 : 20;
							// The arrow is 28 pixels left of the focused bar: x 20 for bar 0 at 48
							// and x 10 for the others at 36.
							int arrowY = 82 + (8 + slotSheet.getHeight() / 14) * focusIndex;
							g.drawImage(arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
						} 
						
						// For selector rows the bar strip is a base plus the current value: slot 0
						// uses strips from 6, slot 1 from 8 and slot 2 from 11, so slot 1 with
						// value 1 shows strip 9.
						if (drawResult == 0 && (dataType == 4 || dataType == 9)) {

							if (dataType == 4)
								lineY += fontHeights[fontIdx];
							g.setColor(readInt(offs + var17));
							// Byte 2 of the row names the table its values come from; lineLengths
							// holds the current value.
							int lineOffset = lookupIndex(cellWidth, lineLengths[row % entryCount]);
							int entryWidth = measureEntry(fonts[fontIdx], lineOffset);
							
							int textLeft;
							if (align == 17) {
								textLeft = screenWidth >> 1;
							} else {
								textLeft = entryX + 4;
							}
							entryWidth += 2;
							textLeft -= 2;
							
							int slot = row % entryCount;
							int barX = 48;
							int barY = 84 + (8 + slotSheet.getHeight() / 14) * slot;                      
							
							int frameBase = 0;
							switch(slot){
							case 0:
								frameBase = 6;
								break;
							case 1:
								frameBase = 8;
								break;
							case 2:
								frameBase = 11;
								break;

							}
							int imageY = barY - (slotSheet.getHeight() / 14) * (frameBase + lineLengths[slot]);							
							
							if(slot != 0){
								barX = 36;
							}
							
							g.setClip(barX, barY, slotSheet.getWidth(), slotSheet.getHeight() / 14);
							g.drawImage(slotSheet, barX, imageY, Graphics.TOP | Graphics.LEFT);							
							g.setClip(0, 0, screenWidth, screenHeight);							
							// A slot with no value frames (the language) shows its value as text.
							if (frameBase == 0) {
								drawEntryAt(g, lineOffset, barX + slotSheet.getWidth() / 2, barY + 2, 17);
							}
												
							int arrowX = focusIndex != 0 ? 10 : 20;
							int arrowY = 82 + (8 + slotSheet.getHeight() / 14) * focusIndex;
							g.drawImage(arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setGrayScale(255);
							
							// The focused selector gets an arrow on each side of its bar.
							if(row % entryCount == focusIndex){
								drawVerticalBars(g, barX - 4, barY + 4, 5, -1);
								drawVerticalBars(g, barX + slotSheet.getWidth() + 3, barY + 4, 5, 1);
							}
						}
						 g.setClip(clipX, clipY, clipW, clipH);
	
							// Squad rows move down fontHeight - 1 pixels and other rows fontHeight
							// - 3.
							if(screenId == 20 || screenId == 21 ){	
								lineY += fontHeights[fontIdx] + 1 -2;//行距
							}else{
								lineY += fontHeights[fontIdx] + 1 -4;
							}
								
							// Once the next row would reach the box bottom, drawing of the list
							// ends.
							if (lineY + 6 >= (clipY + clipH)) {
								++row;
								entryX -= fontHeights[fontIdx] - 4;
								break rows;
							}					
							
						entryX -= fontHeights[fontIdx] - 4;

						}
					if (entryCount > 1  && screenId != 20 && screenId != 21) {
					}
				}
				offs += 18;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// Arrows are drawn when content overflows and always on screen 18; in the cup tier
			// view, up shows only when scrollPos is above 0 and down only below its limit.
			if (overflowFlag != 0 || screenId == 18) {
				if (screenId == 18 && playMode == 5) {
					if (scrollPos <= 0) {
						drawFlags &= -5;
					} else {
						drawFlags |= 4;
					}

					// The limit is (16 >> shownTier >> 1) - 4, which is 4 for shownTier 0 and
					// 0 for 1. Bit 4 means earlier content exists and bit 8 means later content
					// exists. -5 and -9 clear those bits.
					if (scrollPos >= (16 >> shownTier >> 1) - 4) {
						drawFlags &= -9;
					} else {
						drawFlags |= 8;
					}
				}

				drawDirectionIcons(g, drawFlags);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			
			//显示底部文本
			g.setColor(255, 255, 255);
			g.setFont(fonts[0]);
			colorScheme = 2;

			for (int offsY = 0; offsY < 2; ++offsY) {
				// The two soft key labels are at record bytes 10 and 14. The first is anchored
				// RIGHT|BOTTOM (40) and the second LEFT|BOTTOM (36). Label 126 is hidden in
				// playMode 5.
				int textIndex = menuData[screenOffset + 10 + (offsY << 2)] & 255;
				int yOffs = 4;
				// A text id of 255 means the soft key is empty.
				if ((textIndex != 126 || playMode != 5) && textIndex >= 0 && textIndex < 255) {
					if (offsY == 0) {
						drawEntry(g, textIndex, screenWidth - 1, screenHeight - yOffs, 40);
					} else {
						drawEntry(g, textIndex, 1, screenHeight - yOffs, 36);
					}

					g.setColor(16777215);					
								
					// On screen 24 the caption depends on GameCanvas.newPeriod.
					if (screenId == 24) {
						g.drawString(GameCanvas.newPeriod ? "中场休息" 	: "比赛结束", screenWidth >> 1, 100, Graphics.TOP | Graphics.HCENTER);
					}

					//比赛开始
					if (screenId == 8) {
						g.setClip(0, 0, screenWidth, screenHeight);	
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						saveState();
						GameCanvas.setState(10);
												
					}
				}
			}
		}
	}

	/**
	 * Acts on a row record. While more than five of loadScene's ten repaint frames remain the
	 * event is dropped and the repaint is cut to one frame. A type 3 row runs handleKey, then
	 * handleAction phase 3, then loads the scene in byte 2; any other non-negative type runs only
	 * handleKey and asks for one repaint.
	 */
	private static void handleEvent(int screen, int record) {
		if (dirtyCount > 5) {
			dirtyCount = 1;
		} else {
			byte dataType = menuData[record + 1];
			if (dataType >= 0) {
				if (dataType == 8) {//search item
					// A type 8 record stands for whichever item row has the focus.
					record = itemTableOffset + (focusIndex << 2);
					dataType = menuData[record + 1];
				}

				int command = menuData[record + 3] & 255;
				if (dataType == 3) {
					// Command 19 is refused while playMode is 5.
					if (menuData[record + 2] == 19 && playMode == 5) {
						return;
					}

					// Set before handleKey and handleAction so that they can replace the scene to
					// load.
					lastCommand = menuData[record + 2];
					handleKey(screen, command, 0, focusIndex);
					handleAction(screen, 3);
					loadScene(lastCommand, screen);
				} else {
					handleKey(screen, command, 0, 0);
					dirtyCount = 1;
				}
			}
		}
	}
	/**
	 * Set by command 81; the next render calls resetMenu(true) to start the match.
	 */
	private static boolean pendingReload;
	private static String placeholderMask = "xxxxxxxxxxxxx88x";
	/**
	 * Which group of four permutation entries the league table and fixtures show, 0 to 7.
	 */
	public static int shownGroup;
	private static boolean counterEnabled;
	/**
	 * The squad order in use: defaultBuffer, leagueMap or alternateMap; squad rows read
	 * activeMap[row].
	 */
	private static byte[] activeMap;
	private static byte[] auxBytes;
	/**
	 * Squad row picked as the first half of a swap, -1 when none.
	 */
	private static int selectedItem;
	public static int playerTeam;
	public static int leftTeam;
	public static int rightTeam;
	/**
	 * Substitutions made on screen 21; at most 3, with their rows kept in chosenSlots.
	 */
	private static int substitutionCount;
	public static boolean flagPickerOpen;
	/**
	 * Moves by 2 after a result whose first two matchStats entries differ by more than 3.
	 */
	public static int handicap = 0;

	/**
	 * Applies one frame's key bits: 1 left, 2 right, 4 up, 8 down, 16 or 64 to run the row at
	 * scene byte 10, and 32 to run the row at byte 14 or to close help or the flag picker. The
	 * help, flag picker and screen 25 branches return early; later blocks handle scrolling,
	 * paging, selectors and focus movement.
	 */
	private static void handleInput(int keys) {
		// Key sequences are tracked only on screens 0 and 25, and only on frames where a key is
		// down.
		if ((screenId == 25 || screenId == 0) && keys != 0) {
			for (int i = 0; i < 6; i++) {
				// The key moves pattern i on when it is the one expected, and otherwise starts it
				// again; the -1 after the last key sets the pattern's flag.
				patternPositions[i] = cheatPatterns[i][patternPositions[i]] == keys ? patternPositions[i] + 1 : cheatPatterns[i][0] == keys ? 1 : 0;
				if (cheatPatterns[i][patternPositions[i]] == -1) {
					cheatActive[i] = true;
					patternPositions[i] = 0;
				}
			}
		}

		handleAction(screenId, 5);
		int screenOffset = entryOffset(screenId, 2);

		if ((keys & 80) != 0) {
			// Screen 0 row 2 and screen 25 row 1 open help; screen 0 row 0 opens the flag picker
			// as screen -1 without loading a scene.
			if ((screenId == 0 && focusIndex == 2) || (screenId == 25 && focusIndex == 1)) {
				helpOpen = true;
				handleEvent(-1, -1);
			} else if (screenId == 0 && focusIndex == 0) {
				screenId = -1;
				flagPickerOpen = true;
				handleEvent(-1, -1);
				return;
			} else if (screenId == 25 && focusIndex == 2) {
				handleEvent(screenId, 9292);
			} else if (screenId == 24 && GameCanvas.transition == 0) {
				// Only before any match has started; at full time the row goes on (advanceTurn).
				loadScene(0, 0);
				handleEvent(-1, -1);
				return;
			} else {
				handleEvent(screenId, screenOffset + 10);
			}
		}

		if ((keys & 32) != 0) {
			if (helpOpen) {
				helpOpen = false;
				handleEvent(-1, -1);
				helpBg = null;
			} else if (screenId == -1) {
				flagPickerOpen = false;
				screenId = 0;
				handleEvent(-1, -1);
				flagPickerBg = null;
				flagSheet = null;
			} else {
				handleEvent(screenId, screenOffset + 14);
			}
		}

		if (helpOpen) {
			// Up and down scroll the help text one line at a time, from 0 to ABOUT_TEXT.length.
			if ((keys & 4) != 0 && scrollIndex > 0) {
				--scrollIndex;
			}

			if ((keys & 8) != 0 && scrollIndex < ABOUT_TEXT.length) {
				++scrollIndex;
			}
		}

		if (screenId == -1) {
			// Java's % keeps the sign, so -1 % 6 is -1 and the wrap to the last column is done by
			// the check below.
			if ((keys & 1) != 0) {
				if (cursorRow < 5) {
					cursorCol = --cursorCol % 6;
					if (cursorCol < 0) {
						cursorCol = 5;
					}
				} else {
					cursorCol = --cursorCol % 2;
					if (cursorCol < 0) {
						cursorCol = 1;
					}
				}
			}

			// In row 5 only two columns exist, so right cycles 0 and 1 there.
			if ((keys & 2) != 0) {
				if (cursorRow < 5) {
					cursorCol = ++cursorCol % 6;
				} else {
					cursorCol = ++cursorCol % 2;
				}
			}

			// Columns 2 to 5 have only rows 0 to 4, so up and down wrap at 5 rows there and at 6
			// rows in columns 0 and 1.
			if ((keys & 4) != 0) {
				if (cursorCol < 2) {
					cursorRow = --cursorRow % 6;
					if (cursorRow < 0) {
						cursorRow = 5;
					}
				} else {
					cursorRow = --cursorRow % 5;
					if (cursorRow < 0) {
						cursorRow = 4;
					}
				}
			}

			if ((keys & 8) != 0) {
				if (cursorCol < 2) {
					cursorRow = ++cursorRow % 6;
				} else {
					cursorRow = ++cursorRow % 5;
				}
			}

			// Confirming loads level 0 with the identity squad order, takes the flag under the
			// cursor as the player's team and draws a different random opponent.
			if ((keys & 80) != 0) {
				activeMap = defaultBuffer;
				currentLevel = 0;
				flagSheet = null;
				flagPickerBg = null;
				arrowImage = null;
				System.gc();
				// select.png is released before loadLevel and loaded again after it.
				loadLevel(currentLevel);
				arrowImage = loadImage("/png/select.png");
				leftTeam = cursorCol + cursorRow * 6;

				// pick an opponent different from the chosen one
				do {
					// The & 255 keeps the value non-negative before the modulo. The loop repeats
					// until the pick differs from the player's choice, so teamCount must be at
					// least 2 or it never ends.
					rightTeam = (GameCanvas.nextRandom() & 255) % teamCount;
				} while (rightTeam == leftTeam);

				playerTeam = leftTeam;
				playMode = 3;
				handleEvent(9, 9560);
			} else {
				handleEvent(-1, -1);
			}
			return;
		}

		// Screen 25 has three rows and its focus wraps between 0 and 2.
		if (screenId == 25) {
			if ((keys & 4) != 0 && --focusIndex < 0) {
				focusIndex = 2;
			}

			if ((keys & 8) != 0 && ++focusIndex > 2) {
				focusIndex = 0;
			}

			handleEvent(-1, -1);
			return;
		}

		if (screenId == 19) {
			if ((keys & 8) != 0) {
				// The first round shown moves down only while drawLineup found more content than
				// fits.
				if (counterEnabled) {
					++counter;
				}

				dirtyCount = 1;
			}

			if ((keys & 4) != 0) {
				if (counter > 0) {
					--counter;
				}

				dirtyCount = 1;
			}

			if (counter > 0) {
				drawFlags |= 4;
			} else {
				drawFlags &= -5;
			}
		}

		// In the cup tier view, up and down move scrollPos and left and right cycle shownTier from
		// 0 to 4, starting each tier from its top.
		if (screenId == 18 && playMode == 5) {
			if ((keys & 8) != 0) {
				// The limit shrinks as shownTier grows: step 0 allows positions up to 4, step 1
				// gives 0, and steps 2 to 4 go negative, so the position cannot advance there.
				if (scrollPos < (16 >> shownTier >> 1) - 4) {
					++scrollPos;
				}

				lineScroll = 0;
				dirtyCount = 1;
			}

			if ((keys & 4) != 0) {
				if (scrollPos > 0) {
					--scrollPos;
				}

				lineScroll = 0;
				dirtyCount = 1;
			}

			if ((keys & 2) != 0) {
				++shownTier;
				if (shownTier > 4) {
					shownTier = 0;
				}

				scrollPos = 0;
				dirtyCount = 1;
			}

			if ((keys & 1) != 0) {
				--shownTier;
				if (shownTier < 0) {
					shownTier = 4;
				}

				scrollPos = 0;
				dirtyCount = 1;
			}
		}

		// & -4 clears the left and right arrows, which are set again for each side that has
		// content left; with step 44 and maxScroll 100, right presses give 44, 88 and then 100.
		if (maxScroll > 0) {
			drawFlags &= -4;
			if ((keys & 1) != 0) {
				if (screenId == 18 && playMode == 5) {
					lineScroll = 0;
				} else {
					scrollOffset -= scrollStep;
					if (scrollOffset <= 0) {
						scrollOffset = 0;
					}

					dirtyCount = 1;
				}
			}

			if ((keys & 2) != 0) {
				if (screenId == 18 && playMode == 5) {
					lineScroll = 0;
				} else {
					scrollOffset += scrollStep;
					if (scrollOffset > maxScroll) {
						scrollOffset = maxScroll;
					}

					dirtyCount = 1;
				}
			}

			if (screenId == 18 && playMode == 5) {
				drawFlags |= 1;
				drawFlags |= 2;
			} else {
				if (scrollOffset > 0) {
					drawFlags |= 1;
				}

				if (scrollOffset < maxScroll) {
					drawFlags |= 2;
				}
			}
		}

		// A scene with at most one list row scrolls either its paragraph by pages (when findSlot
		// finds one) or the focused item by lineScroll.
		if (entryCount <= 1) {
			int ptr = findSlot(screenOffset);
			if (ptr < 0) {
				int limit = 0;
				int off = entryOffset(menuData[screenOffset + 2] & 255, 4);
				int count = readInt(off);
				++off;
				off += 7;
				byte lineStep = menuData[off - 3];
				byte focusItem = menuData[off - 2];

				for (int item = 0; item < count; ++item) {
					int fontIdx = menuData[off + 13] & 255;
					int clipH = menuData[off + 17] & 255;
					int lines = menuData[screenOffset + 6 + item] & 255;
					int height = lines * (fontHeights[fontIdx] + 1);
					if (item == focusItem) {
						// Lines of the focused item that do not fit: 10 lines in a 65-pixel box
						// with 12-pixel lines give 10 - 5 = 5.
						limit = lines - clipH / (fontHeights[fontIdx] + 1);
						if (limit < 0) {
							limit = 0;
						}

						drawFlags |= 8;
						drawFlags |= 4;
						if (screenId == 18 && playMode == 3) {
							limit = teamCount - 4;
						}

						if (screenId == 18 && playMode == 5) {
							limit = 20;
						}
					}

					off += 18;
				}

				if ((keys & 4) != 0) {
					if (screenId == 18) {
						if (playMode == 3) {
							// Adding 7 and taking mod 8 steps back one group without going
							// negative.
							shownGroup = (shownGroup + 7) % 8;
						}

						lineScroll = 0;
						dirtyCount = 1;
					} else {
						lineScroll -= lineStep;
						dirtyCount = 1;
					}
				}

				if ((keys & 8) != 0) {
					if (screenId == 18) {
						if (playMode == 3) {
							shownGroup = (shownGroup + 1) % 8;
						}

						lineScroll = 0;
						dirtyCount = 1;
					} else {
						lineScroll += lineStep;
						dirtyCount = 1;
					}
				}

				if (screenId != 18 && lineScroll >= limit) {
					lineScroll = limit;
					drawFlags &= -9;
				}

				if (screenId == 18 && playMode == 5 && scrollPos >= (16 >> shownTier >> 1) - 4) {
					drawFlags &= -9;
				}

				if (screenId != 18 && lineScroll <= 0) {
					lineScroll = 0;
					drawFlags &= -5;
				}

				if (screenId == 18 && playMode == 3) {
					drawFlags |= 8;
					drawFlags |= 4;
				}
			} else {
				int entry = ptr & 0xffff;
				// A page moves by the number of lines that fit minus one; reservedByte returns 0,
				// so the paging keys always apply.
				int step = (menuData[entry + 17] & 255) / (fontHeights[menuData[entry + 13]] + 1) - 1;
				if (reservedByte(screenId, keys) == 0) {
					if ((keys & 4) != 0 && currentEntry > 0) {
						currentEntry -= step;
						dirtyCount = 1;
					}

					if ((keys & 8) != 0 && currentEntry < pageLimit - step) {
						currentEntry += step;
						dirtyCount = 1;
					}
				}
			}
		}

		// Item table rows are 4 bytes: byte 1 is the type, byte 2 the list, and byte 3 the command.
		int row = itemTableOffset + (focusIndex << 2);
		// Left and right step a selector row's value through the count of its value table,
		// wrapping at both ends, and pass the new value to handleKey as event 1 or 4.
		if ((menuData[row + 1] & 255) == 4 || (menuData[row + 1] & 255) == 9) {
			int count = firstOffset(menuData[row + 2] & 255);
			int command = menuData[row + 3] & 255;
			if ((keys & 1) != 0) {
				--lineLengths[focusIndex];
				if (lineLengths[focusIndex] < 0) {
					lineLengths[focusIndex] = count - 1;
				}

				handleKey(screenId, command, 1, lineLengths[focusIndex]);
				dirtyCount = 2;
			}

			if ((keys & 2) != 0) {
				++lineLengths[focusIndex];
				if (lineLengths[focusIndex] >= count) {
					lineLengths[focusIndex] = 0;
				}

				handleKey(screenId, command, 4, lineLengths[focusIndex]);
				dirtyCount = 2;
			}
		}

		row = itemTableOffset + (focusIndex << 2);
		// Type 3 rows also pass left and right to handleKey, with the row's current value.
		if ((menuData[row + 1] & 255) == 3) {
			int command = menuData[row + 3] & 255;
			if ((keys & 1) != 0) {
				handleKey(screenId, command, 1, lineLengths[focusIndex]);
				dirtyCount = 1;
			}

			if ((keys & 2) != 0) {
				handleKey(screenId, command, 4, lineLengths[focusIndex]);
				dirtyCount = 1;
			}
		}

		// Screen 14 cycles its side choice through 0 and 1, or 0 to 2 in playMode 4.
		if (screenId == 14) {
			if ((keys & 4) != 0) {
				--lineLengths[0];
				if (lineLengths[0] < 0) {
					if (playMode == 4) {
						lineLengths[0] = 2;
					} else {
						lineLengths[0] = 1;
					}
				}
			}

			if ((keys & 8) != 0) {
				int maxIndex = playMode == 4 ? 2 : 1;
				++lineLengths[0];
				if (lineLengths[0] > maxIndex) {
					lineLengths[0] = 0;
				}
			}

			dirtyCount = 1;
			return;
		}

		// With canScroll the focus wraps from one end of the list to the other; without it,
		// wrapDown and wrapUp keep the focus at the end it reached.
		if (entryCount > 1) {
			int wrapDown;
			int wrapUp;
			if (canScroll) {
				wrapDown = entryCount - 1;
				wrapUp = 0;
			} else {
				wrapDown = 0;
				wrapUp = entryCount - 1;
			}

			if ((keys & 12) != 0) {
				if ((keys & 4) != 0) {
					--focusIndex;
					if (focusIndex < 0) {
						focusIndex = wrapDown;
					}

					--firstRow;
					if (firstRow < 0) {
						firstRow = wrapDown;
					}
				} else {
					++focusIndex;
					if (focusIndex > entryCount - 1) {
						focusIndex = wrapUp;
					}

					++firstRow;
					if (firstRow > entryCount - 1) {
						firstRow = wrapUp;
					}
				}

				if (screenId != 12 && screenId != 13 && screenId != 3 && screenId != 20 && screenId != 21
						&& screenId != 14) {
					// firstRow + 1 can reach entryCount, which the checks below wrap back into
					// range.
					focusIndex = firstRow + 1;
				} else {
					// These screens scroll firstRow until the focused row sits within screenHeight
					// - 4 * fontHeights[0] of the top, 156 pixels with 12-pixel lines.
					firstRow = 0;

					// scroll until the focused item fits on screen
					while (itemOffsets[focusIndex] - itemOffsets[firstRow] > screenHeight
							- (fontHeights[0] << 2)) {
						++firstRow;
					}
				}

				if (focusIndex > entryCount - 1) {
					focusIndex = focusIndex - entryCount;
				}

				if (focusIndex < 0) {
					focusIndex = focusIndex + entryCount;
				}

				dirtyCount = 1;
			}
		}
	}

	/**
	 * Painting comes before input, so a key's effect shows on the next frame that repaints.
	 */
	public static void render(Graphics g, int keys) {
		paintScreen(g);
		handleInput(keys);
		if (loadPending) {
			menuData = null;
			try {
				System.gc();
				// Reloads the menu file for the new language; level 0 team data is reloaded too so
				// the names follow. An exception leaves loadPending set, so the reload is tried
				// again on the next frame.
				menuData = GameCanvas.readResource(menuFiles[currentLanguage], menuSizes[currentLanguage]);
				System.gc();
				onIdle();
				if (currentLevel == 0) {
					gameBuffer = null;
					System.gc();
					loadLevel(currentLevel);
				}
				loadPending = false;
				// The first time the menu comes back after a match, scene 1 or 2 is shown once, as
				// in loadStage.
				if (!GameCanvas.introShown && GameCanvas.matchActive) {
					GameCanvas.introShown = true;
					if (GameCanvas.demoValue < 5) {
						loadScene(1, 0);
					} else {
						loadScene(2, 0);
					}
				} else {
					loadScene(0, 0);
				}
			} catch (Exception ignored) {
			}
		}

		if (pendingReload) {
			GameCanvas.pauseRequested = false;
			resetMenu(true);
			GameCanvas.frameTick = 0;
			GameCanvas.pausePending = false;
		}

	}

	/**
	 * Writes value into numberBuffer at pos as text of at most digits digits and returns the
	 * position of the zero terminator. Higher digits are dropped, so 1234 with 3 digits gives
	 * "234"; 7 with 3 digits and a trailing space gives "7 " and returns pos + 2.
	 */
	private static int formatNumber(int value, int pos, int digits, boolean trailingSpace, boolean keepZeros) {
		if (value < 0) {
			// A negative number gets a '-' (45). Digits go into digitBuffer most significant
			// first, which must hold at least digits bytes.
			numberBuffer[pos++] = 45;
			value = 0 - value;
		}

		int b;
		for (b = 0; b < digits; ++b) {
			digitBuffer[digits - 1 - b] = (byte) (value % 10);
			value /= 10;
		}

		for (b = 0; b < digits; ++b) {
			// Leading zeros are dropped unless keepZeros is set, but the last digit is always written, so
			// 0 prints "0". -42 with digits 4 prints "-42".
			if (keepZeros || digitBuffer[b] > 0 || b == digits - 1) {
				numberBuffer[pos++] = (byte) ('0' + digitBuffer[b]);
				keepZeros = true;
			}
		}

		if (trailingSpace) {
			numberBuffer[pos++] = 32;
		}

		numberBuffer[pos] = 0;
		return pos;
	}

	/**
	 * Copies a length-prefixed text from src into numberBuffer at dstOff and returns the position
	 * of the terminator; the text, optional space and zero must fit in 32 bytes.
	 */
	private static int copyString(byte[] src, int srcOff, int dstOff, boolean trailingSpace) {
		int len = src[srcOff + 0] & 255 | (src[srcOff + 1] & 255) << 8;
		srcOff += 2;

		for (int i = 0; i < len; ++i) {
			numberBuffer[dstOff] = src[srcOff];
			++dstOff;
			++srcOff;
		}

		if (trailingSpace) {
			numberBuffer[dstOff++] = 32;
		}

		numberBuffer[dstOff] = 0;
		return dstOff;
	}

	/**
	 * Opens the result scene for the play mode. For playModes 3 and 5 the value 9 becomes that
	 * scene's cursorValue, which command 17 then uses as the scene that follows.
	 */
	public static void showResult() {
		inMenu = false;
		switch (playMode) {
			case 0:
			case 1:
			case 2:
				loadScene(24, 0);
				break;
			case 3:
			case 5:
				loadScene(24, 9);
				break;
			case 4:
				loadScene(29, 0);
				break;
			default:
				break;
		}

		// The handicap only moves when the gap between the two counters is more than 3.
		int gap = matchStats[0] - matchStats[1];
		if (gap > 3) {
			handicap += 2;
		} else if (gap < -3) {
			handicap -= 2;
		}

	}

	// big-endian 32-bit read
	private static int readInt(byte[] a, int offset) {
		// The last term parses as (a[offset + 3] << 0) & 255, so that byte is masked like the
		// others.
		return (a[offset + 0] & 255) << 24 | (a[offset + 1] & 255) << 16 | (a[offset + 2] & 255) << 8 | a[offset + 3] << 0 & 255;
	}

	// big-endian 32-bit write
	private static void writeInt(byte[] a, int offset, int v) {
		a[offset + 0] = (byte) (v >> 24 & 255);
		a[offset + 1] = (byte) (v >> 16 & 255);
		a[offset + 2] = (byte) (v >> 8 & 255);
		a[offset + 3] = (byte) (v >> 0 & 255);
	}

	/**
	 * With startMatch set, clears the per-match state, sets the match time, starts the battle with
	 * the two teams and loads the match texts; in either case it then reloads both rosters through
	 * activeMap.
	 */
	private static void resetMenu(boolean startMatch) {
		int swapped;
		int teamB;
		int teamA;
		// When the choices differ, the random pick takes slot 0 and the player's pick takes slot
		// 1, and swapped records that swap.
		if (leftTeam != playerTeam) {
			swapped = 1;
			teamA = rightTeam;
			teamB = leftTeam;
		} else {
			swapped = 0;
			teamA = leftTeam;
			teamB = rightTeam;
		}

		int j;
		if (startMatch) {
			for (j = 0; j < 6; ++j) {
				cheatActive[j] = false;
			}

			for (j = 0; j < STAT_COUNT; ++j) {
				matchStats[j] = 0;
			}

			for (j = 0; j < 3; ++j) {
				chosenSlots[j] = -1;
			}

			for (j = 0; j < 16; ++j) {
				playerStatus[j] = 0;
			}

			finished = false;
			substitutionCount = 0;
			GameCanvas.newPeriod = true;
			// Scaling by 256 before dividing by 90 and shifting back keeps the fraction: with
			// matchLengthSetting 1 this gives 5*60*256/90 = 853, then 853*1000 >> 8 = 3332; without the
			// scaling, 300/90 would truncate to 3000.
			GameCanvas.frameMillis = (matchLengthSetting * 2 + 3) * 60 * 256 / 90 * 1000 >> 8;
			GameCanvas.initBattle(playMode, teamA, teamB, swapped);
			// Each team's three-letter code goes after a length byte of 3.
			System.arraycopy(toBytes(jumpLabels[currentLevel][teamA]), 0, rowBuffers[0], 1, 3);
			System.arraycopy(toBytes(jumpLabels[currentLevel][teamB]), 0, rowBuffers[1], 1, 3);
			byte[] firstBuffer = rowBuffers[0];
			rowBuffers[1][0] = 3;
			firstBuffer[0] = 3;

			// The four period texts come from menu table 11 and the ten banner texts from table
			// 12.
			for (j = 0; j < 4; ++j) {
				loadRow(11, j, periodTexts[j]);
			}

			for (j = 0; j < 10; ++j) {
				loadRow(12, j, bannerTexts[j]);
			}

			if (playMode == 4) {
				// playerCount (1 against the computer, 2 for two players) comes from the side choice.
				GameCanvas.nextState = 9;
				GameCanvas.setState(4);
			} else {
				GameCanvas.nextState = 5;
				GameCanvas.setState(4);
			}
		}

		// Both rosters use the same squad order; team A goes to side 0 and team B to side 1.
		GameCanvas.loadTeam(gameBuffer, teamA, activeMap, 0, true);
		GameCanvas.loadTeam(gameBuffer, teamB, activeMap, 1, true);
		// Entry 1 is used once: it sets the low byte of field 34 to 1 for all 11 units of side 1,
		// then clears itself.
		if (cheatActive[1]) {
			cheatActive[1] = false;

			for (j = 0; j < 11; ++j) {
				GameCanvas.units[1][j][34] &= -256;
				GameCanvas.units[1][j][34] |= 1;
			}
		}

		pendingReload = false;
	}

    /**
     * Phase 2 runs when a scene is entered (from loadScene) and phase 3 when it is left through a
     * type 3 row (from handleEvent). In phase 2, only screens 12 and 13 reach the common selector
     * reset after the inner switch; every other case leaves through break outer.
     */
    private static void handleAction(int id, int phase) {
        outer:
        switch(phase) {
        case 2:
            switch(id) {
            case 6: {
                int slot = 0;
                // Java evaluates the left index before the right-hand slot++, so both arrays get
                // the same slot; slots 0 to 3 hold soundOn, difficulty, matchLengthSetting and
                // currentLanguage.
                savedSelection[slot] = lineLengths[slot++] = soundOn;
                savedSelection[slot] = lineLengths[slot++] = difficulty;
                savedSelection[slot] = lineLengths[slot++] = matchLengthSetting;
                savedSelection[slot] = lineLengths[slot++] = currentLanguage;
                // With a language property present, the settings screen's last row is dropped.
                if(languageFromProperty)
                    entryCount--;
                break outer;
            }

            case 9:
                // Once all league rounds are played, screen 9 switches to the cup at tier 0.
                if(leagueRound >= roundCount) {
                    playMode = 5;
                    shownTier = 0;
                }
                break outer;

            case 12:
                break;

            case 13:
                lineLengths[1] = 1;
                break;

            case 14:
                try {
                    // Screen 14 loads the two player icons from packed image data; the packed
                    // bytes are released once the images exist.
                    binData = GameCanvas.readResource("/bin/user.bin", 8);
                    pngData = GameCanvas.readResource("/png/user.png", 198);
                    paletteData = GameCanvas.readResource("/bin/userpal.bin", 52);
                    icons = new Image[2];
                    icons[0] = GameCanvas.createPackedImage(pngData, paletteData, 198, 0);
                    icons[1] = GameCanvas.createPackedImage(pngData, paletteData, 198, 1);
                    pngData = null;
                    paletteData = null;
                }
                catch(Exception exception) { }
                break outer;

            case 15:
            case 16:
                try {
                    // Background for screens 15 and 16, released again when screens 15 to 17 are
                    // left.
                    bgImage2 = Image.createImage("/png/bg_a.png");
                }
                catch(Exception exception) { }
                break outer;

            case 18:
                if(playMode != 5) {
                    buildColumns(fonts[0], leagueColumns);
                    // Scroll range of the league table; a negative result is clamped to 0 below.
                    maxScroll = columnOffsets[0] * 5 - (screenWidth - 20);
                    int pos;
                    // This search has no bound, so playerTeam must occur in permutation; 4
                    // entries per group gives shownGroup 0 to 7, e.g. value 14 at position 9 gives
                    // 2.
                    for(pos = 0; permutation[pos] != playerTeam; pos++) { }
                    shownGroup = pos >> 2;
                } else {
                    int columns = 768 / (fontHeights[2] >> 1) - 1;
                    // In the cup view a sideways press moves 150 pixels, up to four steps.
                    scrollStep = 150;
                    maxScroll = scrollStep * 4;
                }
                // ~5 clears the left arrow and the up arrow bits.
                drawFlags &= ~5;
                if(maxScroll < 0)
                    maxScroll = 0;
                break outer;

            case 20:
            case 21:
                // Every squad row starts at 10 before GameCanvas.fillFormBits fills the values for
                // pendingScreen.
                for(int idx = 0; idx < 15; idx++)
                    colorIds[idx] = 10;

                GameCanvas.fillFormBits(pendingScreen, colorIds);
                selectedItem = -1;
                // Scroll range is the squad pattern's width beyond the screen, or 0 if it fits.
                maxScroll = measureBytes(squadColumns.getBytes(), 0, squadColumns.length()) - screenWidth;
                if(maxScroll < 0)
                    maxScroll = 0;
                buildColumns(fonts[0], squadColumns);
                break outer;

            case 22:
                // The original value is kept so that phase 3 can restore it when the screen is
                // left with key bit 0x20 held.
                savedValue = pendingScreen;
                lineLengths[0] = pendingScreen;
                break outer;

            case 23:
                savedValue = defaultIndex;
                lineLengths[0] = defaultIndex;
                break outer;

            case 24: {
                // matchStats[10] is the integer percentage share of matchStats[12], and matchStats[11]
                // takes the remainder so the two always sum to 100; 3 and 1 give 75 and 25. A zero
                // total leaves both unchanged and avoids dividing by zero.
                int total = matchStats[12] + matchStats[13];
                if(total > 0) {
                    matchStats[10] = matchStats[12] * 100 / total;
                    matchStats[11] = 100 - matchStats[10];
                }
                break outer;
            }

            case 29:
                entryOffset(screenId, 2);
                buildColumns(fonts[0], shootoutColumns);
                break outer;

            default:
                break outer;
            }
            // Reached only from screens 12 and 13: the first selector starts at 0 and the squad
            // order returns to identity.
            lineLengths[0] = 0;
            for(int idx = 0; idx < 16; idx++)
                defaultBuffer[idx] = (byte)idx;

            // In playModes 2 and 4 the two selectors must differ (the key handler skips equal
            // positions there), so the second one starts at 1.
            if(playMode == 2 || playMode == 4)
                lineLengths[1] = 1;
            break;

        case 3:
            switch(id) {
            // Leaving screen 3 loads the league level with the league squad order and re-ranks the
            // teams.
            case 3:
                activeMap = leagueMap;
                playerTeam = leagueTeam;
                try {
                    currentLevel = pendingLevel;
                    loadLevel(currentLevel);
                }
                catch(Exception exception) { }
                sortCandidates();
                for(int idx = 0; idx < 16; idx++)
                    playerStatus[idx] = 0;

                break;

            case 5:
                if(inMenu)
                    break;
                // The row chosen on screen 5 becomes the play mode.
                playMode = focusIndex;
                if(playMode != 3 && playMode != 5)
                    GameCanvas.matchActive = false;
                // A league between rounds 1 and 2, or a cup still below tier 4, resumes through
                // scene 3 with cursorValue 5.
                if(!inMenu && playMode == 3 && (leagueRound > 0 && leagueRound < 3 || leagueRound >= 3 && cupTier < 4)) {
                    inMenu = false;
                    lastCommand = 3;
                    cursorValue = 5;
                }
                break;

            case 6: {
                int slot = 0;
                if(!inMenu) {
                    soundOn = lineLengths[slot++];
                    difficulty = lineLengths[slot++];
                    matchLengthSetting = lineLengths[slot++];
                    // A reload is requested only when currentLanguage actually changes.
                    if(currentLanguage != lineLengths[slot]) {
                        currentLanguage = lineLengths[slot];
                        loadPending = true;
                        GameCanvas.refreshCount--;
                    }
                } else {
                    // In menu mode the saved settings are restored; the sound is restarted only
                    // when the restored soundOn differs from the current selector, and currentLanguage
                    // is not restored in this branch.
                    if(lineLengths[slot] != savedSelection[slot]) {
                        soundOn = savedSelection[slot];
                        SoundManager.setEnabled(soundOn == 1);
                        if(SoundManager.hasMidi()) {
                            if(soundOn == 1) {
                                SoundManager.stopCurrent();
                                SoundManager.playMidi(0, true);
                            } else {
                                SoundManager.stopCurrent();
                            }
                        }
                    }
                    slot++;
                    difficulty = savedSelection[slot++];
                    matchLengthSetting = savedSelection[slot++];
                }
                // Difficulty 0, 1 and 2 give offsets 0, 10 and 20.
                difficultyOffset = difficulty != 0 ? difficulty != 1 ? 20 : 10 : 0;
                saveState();
                break;
            }

            case 9:
                if(cursorValue == 3 && inMenu) {
                    lastCommand = 5;
                    inMenu = true;
                }
                if(playMode == 5) {
                    boolean again = true;
                    // The scan over the eight pairs in tierPairs starts again after each
                    // advanceTurn and ends only when the matched pair needs no further advance.
                    while(again) {
                        again = false;
                        // A pair member at or above teamCount is a bye; advanceTurn settles that
                        // pair and the scan runs again on the next tier.
                        for(int idx = 0; idx < 16; idx += 2) {
                            if(playerTeam == tierPairs[idx]) {
                                leftTeam = playerTeam;
                                rightTeam = tierPairs[idx + 1];
                                if(rightTeam >= teamCount) {
                                    again = true;
                                    advanceTurn();
                                    saveState();
                                }
                                break;
                            }
                            if(playerTeam == tierPairs[idx + 1]) {
                                rightTeam = playerTeam;
                                leftTeam = tierPairs[idx];
                                if(leftTeam >= teamCount) {
                                    again = true;
                                    advanceTurn();
                                    saveState();
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                // The flag pick also leaves through here (screen -1), and must keep its own teams.
                if(playMode == 3 && screenId == 9) {
                    for(int idx = 0; idx < teamCount; idx += 2) {
                        if(playerTeam == candidatePairs[leagueRound][idx] || playerTeam == candidatePairs[leagueRound][idx + 1]) {
                            leftTeam = candidatePairs[leagueRound][idx];
                            rightTeam = candidatePairs[leagueRound][idx + 1];
                            // codeSequence holds 16 entries per row, one per pair; row 2 with idx 6
                            // reads entry 32 + 3 = 35.
                            GameCanvas.stateValue = codeSequence[(leagueRound << 4) + (idx >> 1)];
                            break;
                        }
                    }
                }
                break;

            case 12:
                if(cursorValue == 4 && inMenu) {
                    lastCommand = 5;
                    inMenu = true;
                    return;
                }
                if(!inMenu) {
                    if(playMode == 3 || playMode == 5) {
                        if(playMode == 3) {
                            activeMap = leagueMap;
                            for(int idx = 0; idx < 16; idx++)
                                activeMap[idx] = (byte)idx;

                            // The team pick position becomes a team id through the current
                            // language's row of pairTable.
                            playerTeam = leagueTeam = pairTable[currentLanguage][lineLengths[0]];
                            if(!inMenu) {
                                lastCommand = 9;
                                branchIndex = 0;
                                resetBoard();
                            }
                            pendingLevel = 0;
                        } else {
                            activeMap = alternateMap;
                            for(int idx = 0; idx < 16; idx++)
                                activeMap[idx] = (byte)idx;

                            playerTeam = cupTeam = pairTable[currentLanguage][lineLengths[0]];
                            mode2 = 0;
                            // The cup on its own seeds the ranking's top 16, which the chosen
                            // team joins in 16th place if it is not among them.
                            sortCandidates();
                            int rank = 1;
                            while(indexOrder[rank] != playerTeam)
                                rank++;
                            // With 32 teams the top 16 sit at indexOrder[17] to [32], so a team at
                            // rank 10 swaps places with the team at index 17.
                            if(rank <= teamCount - 16) {
                                indexOrder[rank] = indexOrder[teamCount - 15];
                                indexOrder[teamCount - 15] = playerTeam;
                            }
                        }
                    }
                    currentLevel = 0;
                    loadLevel(currentLevel);
                    if(playMode != 3)
                        resetBoard();
                    for(int idx = 0; idx < 16; idx++)
                        playerStatus[idx] = 0;

                }
                break;

            case 14:
                binData = null;
                icons = null;
                // Side choice 0 takes the left team; any other value takes the right one, except
                // that value 2 in playMode 4 means two players with the player on the left.
                playerTeam = lineLengths[0] == 0 ? leftTeam : rightTeam;
                if(playMode == 4 && !inMenu) {
                    if(lineLengths[0] == 2) {
                        GameCanvas.playerCount = 2;
                        playerTeam = leftTeam;
                    } else {
                        GameCanvas.playerCount = 1;
                    }
                    lastCommand = 35;
                }
                break;

            case 15:
            case 16:
            case 17:
                bgImage2 = null;
                System.gc();
                // Leaving a final screen ends the tournament: leagueRound -1 and cupTier 5.
                leagueRound = -1;
                cupTier = 5;
                if(id == 15 && bracketTeams[32] != playerTeam)
                    lastCommand = 5;
                break;

            case 18:
            case 19:
                // Moving between screens 18 and 19 does nothing here.
                if(id == 18 && lastCommand == 19 || id == 19 && lastCommand == 18)
                    break;
                scrollStep = screenWidth >> 2;
                if(finished && playMode == 3) {
                    playMode = 5;
                    finished = false;
                    byte[] pairs = new byte[16];
                    for(int idx = 0; idx < 16; idx++)
                        pairs[idx] = -1;

                    // regroup the last 32 entries into pairs by their permutation group
                    for(int idx = 0; idx < 32; idx++) {
                        // The source index counts down from teamCount, so teamCount must be at
                        // least 31 for every read to stay in range.
                        byte value = (byte)indexOrder[teamCount - idx];
                        int pos = 0;
                        while(permutation[pos++] != value) { }
                        byte group = (byte)(pos - 1 >> 2);
                        if(pairs[group * 2] == -1)
                            pairs[group * 2] = permutation[pos - 1];
                        else if(pairs[group * 2 + 1] == -1)
                            pairs[group * 2 + 1] = permutation[pos - 1];
                    }

                    // The pairs become the top 16 of the ranking, which resetBoard then seeds into
                    // the cup tree.
                    for(int idx = 0; idx < 16; idx++)
                        indexOrder[teamCount - idx] = pairs[idx];

                    activeMap = alternateMap;
                    for(int idx = 0; idx < 16; idx++)
                        activeMap[idx] = (byte)idx;

                    loadLevel(currentLevel);
                    resetBoard();
                    for(int idx = 0; idx < 16; idx++)
                        playerStatus[idx] = 0;

                    // uiMode was set by resetBoard: 9 when the player is in the cup, 17 when not.
                    lastCommand = uiMode;
                    cursorValue = 0;
                    return;
                }
                break;

            case 22:
                // Key bit 0x20 held on leaving restores the value saved on entry; otherwise the
                // selector's value is kept.
                if((GameCanvas.keyState & 0x20) == 0) {
                    pendingScreen = lineLengths[0];
                    break;
                }
                pendingScreen = savedValue;
                break;

            case 23:
                if((GameCanvas.keyState & 0x20) == 0) {
                    defaultIndex = lineLengths[0];
                    break;
                }
                defaultIndex = savedValue;
                break;

            case 24:
                // Transition 6 reloads the rosters and returns to the match; transition 7 records
                // the finished match in the tournament and saves.
                if(GameCanvas.transition == 6) {
                    resetMenu(false);
                    GameCanvas.transition = 3;
                    GameCanvas.setState(4);
                    break;
                }
                if(GameCanvas.transition == 7) {
                    advanceTurn();
                    saveState();
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    public static void onIdle() {
    }

    /**
     * Event 0 is an activation with the focused row's index; events 1 and 4 are left and right on
     * a selector with its new value.
     */
    private static void handleKey(int screen, int command, int event, int index) {
        if(event == 0) {
            if(command >= 76 && command <= 80) {
                // Commands 76 to 80 select currentLanguage 0 to 4.
                currentLanguage = command - 76;
                loadPending = true;
            }
            // Commands 65 to 74 store the chosen index and write the matching levelTable value as
            // the text id of scene 31's first line record.
            if(command >= 65 && command <= 74) {
                chosenIndex = index;
                cursorValue = 30;
                int base = entryOffset(31, 2);
                menuData[base + 18 + 0] = (byte)levelTable[chosenIndex];
            }
            // In the final cup tier, slots 32 to 34 are searched for the player; when absent,
            // found stays 0, the next scene is 0 and choiceIndex becomes -32.
            if(command == 30 && playMode == 5 && cupTier == 4) {
                int found = 0;
                for(int pos = 32; pos < 35; pos++)
                    if(bracketTeams[pos] == playerTeam)
                        found = pos;

                if(found != 0)
                    lastCommand = 15;
                else
                    lastCommand = 0;
                choiceIndex = (byte)(found - 32);
            }
            // Commands 11 and 12 use the identity squad order with level 0.
            if(command == 12 || command == 11) {
                activeMap = defaultBuffer;
                currentLevel = 0;
                loadLevel(currentLevel);
            }
            if(command == 9) {
                leagueRound = 0;
                cupTier = 0;
            }
            // Commands 35 to 49 are squad rows 0 to 14. The first press picks a row and a second
            // press on the same row drops it; two rows below 11 simply swap, and a swap involving
            // a row of 11 or more is recorded as a substitution on screen 21.
            if(command >= 35 && command <= 49 && (screen != 21 || substitutionCount < 3)) {
                int item = command - 35;
                if(playerStatus[activeMap[item]] != 4 && playerStatus[activeMap[item]] != 2) {
                    if(selectedItem == item) {
                        selectedItem = -1;
                    } else if(selectedItem == -1) {
                        if(screen != 21 || chosenSlots[0] != item && chosenSlots[1] != item && chosenSlots[2] != item)
                            selectedItem = item;
                    } else if(item < 11 || selectedItem < 11) {
                        if(selectedItem < 11 && item < 11) {
                            byte swap = activeMap[item];
                            activeMap[item] = activeMap[selectedItem];
                            activeMap[selectedItem] = swap;
                            selectedItem = -1;
                        } else {
                            int slotItem = -1;
                            if(item > 10)
                                slotItem = item;
                            if(selectedItem > 10)
                                slotItem = selectedItem;
                            // On screen 21 an item above 10 that is already in chosenSlots cannot
                            // be used again, and substitutionCount stays below 3 because of the guard at
                            // the top.
                            if(screen != 21 || chosenSlots[0] != slotItem && chosenSlots[1] != slotItem && chosenSlots[2] != slotItem) {
                                if(screen == 21 && slotItem >= 0) {
                                    chosenSlots[substitutionCount] = (byte)slotItem;
                                    substitutionCount++;
                                }
                                byte swap = activeMap[item];
                                if(playerStatus[activeMap[selectedItem]] == 3)
                                    GameCanvas.injuryAlert = false;
                                activeMap[item] = activeMap[selectedItem];
                                activeMap[selectedItem] = swap;
                                selectedItem = -1;
                            }
                        }
                    }
                }
            }
            // Command 10 enters menu mode, 81 starts the match on the next render, 4 saves and
            // switches to state 10, and 62 reloads the rosters and returns to the match.
            if(command == 10) {
                inMenu = true;
            } else
            if(command == 81) {
                pendingReload = true;
            } else
            if(command == 4) {
                saveState();
                GameCanvas.setState(10);
            } else
            if(command == 3) {
                if(GameCanvas.demoMode)
                    GameCanvas.saveDemoCounter();
            } else
            if(command == 62) {
                resetMenu(false);
                GameCanvas.transition = 3;
                GameCanvas.setState(4);
                cursorValue = 0;
            } else
            if(command == 17) {
                inMenu = true;
                lastCommand = cursorValue;
                // From screen 24 in the league or cup, command 17 opens the table (scene 18) on
                // the next tier and the player's group.
                if((playMode == 5 || playMode == 3) && cursorValue != 25 && cursorValue != 0 && screenId == 24) {
                    shownTier = cupTier + 1;
                    // shownTier wraps to 0 outside the range 0 to 4.
                    if(shownTier > 4 || shownTier < 0)
                        shownTier = 0;
                    int pos;
                    for(pos = 0; permutation[pos] != playerTeam; pos++) { }
                    shownGroup = pos >> 2;
                    lastCommand = 18;
                }
            } else
            if(command == 63) {
                // Command 63 clears the squad statuses, sets transition 7, releases the match
                // assets, restarts the menu music and returns to scene 0.
                for(int idx = 0; idx < 16; idx++)
                    playerStatus[idx] = 0;

                GameCanvas.transition = 7;
                GameCanvas.releaseAssets(true);
                SoundManager.playMidi(0, true);
                lastCommand = 0;
            }
        }
        if(event == 1 || event == 4) {
            // Commands 50 and 52 store the first selector's value in pendingScreen or
            // defaultIndex.
            if(command == 50 || command == 52) {
                if(command == 50)
                    pendingScreen = lineLengths[0];
                else
                    defaultIndex = lineLengths[0];
            }
            // Command 13 switches sound: without MIDI it plays or stops the AMR sound, with MIDI
            // the menu music.
            if(command == 13) {
                SoundManager.setEnabled(lineLengths[0] == 1);
                if(!SoundManager.hasMidi())
                {
                    if(lineLengths[0] == 1)
                        SoundManager.playAmr(0, false);
                    else
                        SoundManager.stopCurrent();
                } else
                if(lineLengths[0] == 1)
                    SoundManager.playMidi(0, true);
                else
                    SoundManager.stopCurrent();
            }
        }
        if(event == 1) {
            if(command == 21) {
                // Steps down with wraparound; in playModes 2 and 4 it keeps stepping past the
                // other selector's position, so those playModes need at least two labels.
                do
                    if(--lineLengths[0] < 0)
                        lineLengths[0] = labels[0].length - 1;
                while(lineLengths[0] == lineLengths[1] && (playMode == 2 || playMode == 4));
            }
            // The second selector steps the same way and also skips the first selector's value in
            // playModes 2 and 4.
            if(command == 22) {
                do
                    if(--lineLengths[1] < 0)
                        lineLengths[1] = labels[0].length - 1;
                while(lineLengths[0] == lineLengths[1] && (playMode == 2 || playMode == 4));
            }
        }
        if(event == 4) {
            if(command == 21) {
                do
                    if(++lineLengths[0] >= labels[0].length)
                        lineLengths[0] = 0;
                while(lineLengths[0] == lineLengths[1] && (playMode == 2 || playMode == 4));
            }
            if(command == 22) {
                do
                    if(++lineLengths[1] >= labels[0].length)
                        lineLengths[1] = 0;
                while(lineLengths[0] == lineLengths[1] && (playMode == 2 || playMode == 4));
            }
        }
    }

    /**
     * Fills the screen with a dark colour and, except on the table, squad and result screens
     * listed, draws bg_b.png, loading it again if help or the flag picker released it.
     */
    public static void paintBackground(Graphics g, int screen) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c34);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(screenId != 18 && screenId != 20 && screenId != 21 && screenId != 24 && screenId != 15 && screenId != 16 && screenId != 17 && screenId != 35 && screenId != 19) {
            if(menuBg == null)
                 try {
                    menuBg = Image.createImage("/png/bg_b.png");
                 }
                 catch(IOException ioexception) {
                 }
            g.drawImage(menuBg, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if(dirtyCount > 5)
            return;
    }

    /**
     * Draws a framed box: the inside is filled with color first, then the eight border parts are
     * drawn in drawOrder. Parts 0, 2, 5 and 7 are corners and parts 1, 3, 4 and 6 are edges tiled
     * along the sides, each ending with one tile flush against the far corner.
     */
    private static void drawFrame(Graphics g, Image image, byte frame[], int x, int y, int width, int height, int color) {
        x--;
        // The inside is inset by the left part's width (byte 4) on both sides, the top part's
        // height (byte 17) at the top and the bottom part's height (byte 13) at the bottom.
        g.setClip(x + frame[4], y + frame[17], width - (frame[4] << 1), height - (frame[17] + frame[13]));
        g.setColor(color);
        g.fillRect(x + frame[4], y + frame[17], width - (frame[4] << 1), height - (frame[17] + frame[13]));
        for(int part = 0; part <= 7; part++) {
            byte tileW = frame[drawOrder[part] * 4 + 0];
            byte tileH = frame[drawOrder[part] * 4 + 1];
            switch(drawOrder[part]) {
            case 0:
                GameCanvas.drawSprite(g, image, frame, 0, x, y + (height - tileH) - 1, true);
                break;

            case 1: {
                int pos = y + tileH;
                int end = y + (height - tileH);
                do {
                    GameCanvas.drawSprite(g, image, frame, 1, x, pos, true);
                } while((pos += tileH) < end);
                GameCanvas.drawSprite(g, image, frame, 1, x, end - tileH, true);
                break;
            }

            case 2:
                GameCanvas.drawSprite(g, image, frame, 2, x, y, true);
                break;

            case 3: {
                int pos = x + tileW;
                int row = y + (height - tileH) - 1;
                int end = x + (width - tileW);
                do {
                    GameCanvas.drawSprite(g, image, frame, 3, pos, row, true);
                } while((pos += tileW) < end);
                GameCanvas.drawSprite(g, image, frame, 3, end - tileW, row, true);
                break;
            }

            // With x 0, width 40 and tile width 8, top tiles go at 8 and 16, and the closing tile
            // at 24.
            case 4: {
                int pos = x + tileW;
                int end = x + (width - tileW);
                do {
                    GameCanvas.drawSprite(g, image, frame, 4, pos, y, true);
                    pos += tileW;
                } while(pos + tileW < end);
                GameCanvas.drawSprite(g, image, frame, 4, end - tileW, y, true);
                break;
            }

            case 5:
                GameCanvas.drawSprite(g, image, frame, 5, x + (width - tileW), y + (height - tileH) - 1, true);
                break;

            case 6: {
                int pos = y + tileH;
                int column = x + (width - tileW);
                int end = y + (height - tileH);
                do {
                    GameCanvas.drawSprite(g, image, frame, 6, column, pos, true);
                } while((pos += tileH) < end);
                GameCanvas.drawSprite(g, image, frame, 6, column, end - tileH, true);
                break;
            }

            case 7:
                GameCanvas.drawSprite(g, image, frame, 7, x + (width - tileW), y, true);
                break;

            default:
                break;
            }
        }

    }

    /**
     * Draws a black bar 19 pixels tall with a dark blue band inset 2 pixels, twice the screen
     * width wide so it runs off the right edge.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, Image image, byte frames[], int frame, boolean flag) {
        int barHeight = 23;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(x - 18 + 2, y, screenWidth << 1, barHeight - 4);
        g.setColor(0x1122);
        g.fillRect(x - 18 + 2, y + 2, screenWidth << 1, barHeight - 8);
        if(image != null && frames != null && frame >= 0 && frame < frames.length / 4) {
        }
    }

    private static void drawHighlight(Graphics g, int x, int y) {
        // The colour is left white for the text drawn over the bar; the bar height follows the
        // current scheme's entry in fontHeights.
        g.setColor(0x8c2414);
        g.setClip(x + 2, y, screenWidth - 36 - 6, fontHeights[colorScheme]);
        g.fillRect(x + 2, y, screenWidth - 36 - 6, fontHeights[colorScheme]);
        g.setColor(0xffffff);
    }

    /**
     * Replaces the first occurrence of mark; mark must occur in text, or substring gets -1 and
     * throws.
     */
    private static String replaceChar(String text, char mark, String replacement) {
        int pos = text.indexOf(mark);
        String head = text.substring(0, pos);
        String tail = text.substring(pos + 1);
        return head + replacement + tail;
    }

    public static byte bitmapData[];
    public static Image bgImage2;
    /**
     * Column pattern for the league table, read by buildColumns.
     */
    private static String leagueColumns = "xxxxxxxxxxxx8";
    private static String shootoutColumns = "xxxxxxxxxxxxx88x";
    /**
     * Current cup tier 0 to 4; 5 once the cup is over.
     */
    private static byte cupTier;
    /**
     * Scene shown when a league or cup ends or is seeded.
     */
    private static byte uiMode;
    // the round being played in the league
    private static byte leagueRound;
    /**
     * Level loaded for the league on leaving screen 3; saved with the state.
     */
    private static byte pendingLevel;
    private static byte mode2;
    /**
     * The teams chosen for the league and the cup, saved with the state.
     */
    private static int leagueTeam;
    private static int cupTeam;
    private static byte choiceIndex;
    /**
     * Values that handleKey writes into scene 31 as a text id, indexed by the chosen row.
     */
    private static int levelTable[] = {
        64, 65, 66, 67, 68, 69, 70, 71, 72, 73
    };
    /**
     * Values from the selectors of screens 22 and 23; pendingScreen also feeds
     * GameCanvas.fillFormBits for the squad screens.
     */
    private static int pendingScreen;
    private static int defaultIndex;
    public static int branchIndex;
    private static byte pngData[];
    private static byte paletteData[];
    private static Image icons[];
    private static byte binData[];
    public static int difficultyOffset = 0;
    private static int chosenIndex;
    /**
     * Part order for drawFrame: left edge, right edge, top, bottom, then the four corners.
     */
    private static int drawOrder[] = {
        1, 6, 4, 3, 2, 7, 0, 5
    };
    /**
     * Set when the last league round is played; the first visit to screen 18 or 19 after that
     * starts the cup.
     */
    private static boolean finished;

	private static int beatIndex;
	private static int requestPage;
	private static boolean startPressed;
	private static String buttonIds = "xxxxxxxxx8txxxxxxxxxxxxxxxxxxxxxxx88xxxxx88xxx88xxx88xxx88xxx88xxx88";
	private static boolean winCondition;

	/**
	 * Maps each group of four odd codes 21 + 14k + 0, 2, 4, 6 (k from 0 to 11) to 21 + 14k, so 37
	 * gives 35; any other code is returned unchanged.
	 */
	public static int alignToGroup(int keyCode, int gameAction) {
		int byResult = keyCode;
		switch (keyCode) {
			case 21:
			case 23:
			case 25:
			case 27:
				byResult = 21;
				break;
			case 35:
			case 37:
			case 39:
			case 41:
				byResult = 35;
				break;
			case 49:
			case 51:
			case 53:
			case 55:
				byResult = 49;
				break;
			case 63:
			case 65:
			case 67:
			case 69:
				byResult = 63;
				break;
			case 77:
			case 79:
			case 81:
			case 83:
				byResult = 77;
				break;
			case 91:
			case 93:
			case 95:
			case 97:
				byResult = 91;
				break;
			case 105:
			case 107:
			case 109:
			case 111:
				byResult = 105;
				break;
			case 119:
			case 121:
			case 123:
			case 125:
				byResult = 119;
				break;
			case 133:
			case 135:
			case 137:
			case 139:
				byResult = 133;
				break;
			case 147:
			case 149:
			case 151:
			case 153:
				byResult = 147;
				break;
			case 161:
			case 163:
			case 165:
			case 167:
				byResult = 161;
				break;
			case 175:
			case 177:
			case 179:
			case 181:
				byResult = 175;
				break;
		}
		return byResult;
	}


	/**
	 * Draws the bytes of a name row before its first zero; the row must contain a zero within its
	 * 26 bytes.
	 */
	public static void drawPlayerName(Graphics g, int line, int x, int y, int anchor) {
		int i;
		for (i = 0; playerNames[line][i++] != 0; ) ;

		// extraSpacing is off while the name is drawn and set again afterwards.
		extraSpacing = false;

		i = i - 1;

		// step back over the trailing zeros
		while (playerNames[line][i] == 0)
			if (playerNames[line][--i] != 0) {
				break;
			}
		drawUtf8Text(g, playerNames[line], 0, i + 1, x, y, anchor);
		extraSpacing = true;
	}



	/**
	 * Draws arrow frames 0 to 3 (left, right, up, down) around the bottom centre for bits 1, 2, 4
	 * and 8; sizes come from arrowFrames, and & 0xfffffe rounds the half width down to even.
	 */
	private static void drawDirectionIcons(Graphics graphics, int keyState) {
		int directionalY = (screenHeight);
		int directionalX = (screenWidth >> 1);

		if ((keyState & 1) != 0) {
			GameCanvas.drawSprite(graphics, arrowSheet, arrowFrames, 0,
				directionalX - ((arrowFrames[0] + (((arrowFrames[12] + 1) >> 1) & 0xfffffe)) + 2),
				directionalY - (arrowFrames[13] + (arrowFrames[1] >> 1)), true);
		}

		if ((keyState & 2) != 0) {
			GameCanvas.drawSprite(graphics, arrowSheet, arrowFrames, 1,
				directionalX + (((arrowFrames[12] + 1) >> 1) & 0xfffffe) + 1,
				directionalY - (arrowFrames[13] + (arrowFrames[1] >> 1)), true);
		}

		if ((keyState & 4) != 0) {
			GameCanvas.drawSprite(graphics, arrowSheet, arrowFrames, 2,
				directionalX - ((arrowFrames[12] + 1) >> 1),
				directionalY - (arrowFrames[13] << 1), true);
		}

		if ((keyState & 8) != 0) {
			GameCanvas.drawSprite(graphics, arrowSheet, arrowFrames, 3,
				directionalX - ((arrowFrames[12] + 1) >> 1),
				directionalY - arrowFrames[13], true);
		}
	}


	/**
	 * Always 0.
	 */
	private static int reservedByte(int a, int b) {
		return 0;
	}


	/**
	 * Draws str wrapped to screenWidth w, one line every fontHeights[0] pixels, skipping the first
	 * layoutIndex lines and stopping once the next line would pass y + h. It leaves pageLimit and
	 * requestPage telling whether more lines remain. lineBuffer must hold a whole line's bytes.
	 */
	public static void drawWrappedText(Graphics g, String str,
		int x, int y, int w, int h, boolean border, int align, int bottom) {

		int firstLine = layoutIndex;

		byte[] strBuffer = toBytes(str);
		// we want to load up as many char as possible
		int textLength = strBuffer.length;
		int chrPos = 0;
		int lineIndex = 0;
		int lastLine = 0;
		int limit = 0;
		boolean drawFlag = firstLine == 0 ? true : false;
		boolean hwrap = false;
		int lineY;

		// if bottom != 0 then calculate the position of y upwards from it, else let y be head.
		if (bottom != 0) {
			// Bottom-anchored text is placed by a first pass that wraps the text without drawing
			// and moves the start up half a line per line: 4 lines at height 12 start at bottom -
			// 12 - 24.
			lineY = bottom - fontHeights[0];

			while (chrPos < textLength) {
				int breakAt = 0;
				int chrCount = 0;
				do {
					//keep track of the last space (32), new line (10) or hyphen (45)
					if (strBuffer[chrPos] == 32
					|| strBuffer[chrPos] == 10
					|| strBuffer[chrPos] == 45
					|| chrPos == (textLength - 1)) {
						breakAt = chrCount;
					}

					//copy the char from the array
					lineBuffer[chrCount] = strBuffer[chrPos];

					// inc counters
					chrPos++;
					chrCount++;

					limit = measureBytes(lineBuffer, 0, chrCount);

					// hwrap marks that the text's end fits on the current line, so it is not
					// pulled back to a break.
					if (limit < w && chrPos == (textLength - 1)) {
						hwrap = true;
					}

					// continue looping until either we are at the end or the limit is exceeded.
				} while (limit < w && chrPos < textLength);

				// move up by half a line for each line of text.
				lineY -= fontHeights[0] / 2;

				// The line is pulled back to its last break character, and a space there is
				// skipped.
				if (hwrap == false && breakAt > 0) {
					if ((chrCount - breakAt) > 0) {
						chrPos -= (chrCount - breakAt);
						if (strBuffer[chrPos] == 32) {
							chrPos++;
						}
					}
				}
			}
			chrPos = 0;
			lineIndex = 0;
			lastLine = 0;
			drawFlag = firstLine == 0 ? true : false;
			hwrap = false;
			y = lineY;
		} else {
			lineY = y;
		}
		//-----------------------------------------------------------------------------------
		while (chrPos < textLength) {
			int breakAt = 0;
			int chrCount = 0;

			// breakAt keeps the index of the last space, newline or hyphen, so drawing breakAt + 1 bytes
			// includes the break character.
			do {
				//keep track of the last space (32), new line (10) or hyphen (45)
				if (strBuffer[chrPos] == 32
				|| strBuffer[chrPos] == 10
				|| strBuffer[chrPos] == 45
				|| chrPos == (textLength - 1)) {
					breakAt = chrCount;
				}

				//copy the char from the array
				lineBuffer[chrCount] = strBuffer[chrPos];

				// inc counters
				chrPos++;
				chrCount++;

				limit = measureBytes(lineBuffer, 0, chrCount);

				if (limit < w && chrPos == (textLength - 1)) {
					hwrap = true;
				}

				//continue looping until either we are at the end or the limit is exceeded.
			} while (limit < w && chrPos < textLength);

			if (drawFlag == true) {
				if (align == 20) {
					drawUtf8Text(g, lineBuffer, 0, breakAt + 1, x, lineY, 20);
				} else if (align == 24) {
					drawUtf8Text(g, lineBuffer, 0, breakAt + 1, x + w, lineY, 24);
				} else {
					drawUtf8Text(g, lineBuffer, 0, breakAt + 1, x + (w / 2), lineY, 17);
				}
			}

			if (hwrap == false && breakAt > 0) {
				if ((chrCount - breakAt) > 0) {
					chrPos -= (chrCount - breakAt);
					if (strBuffer[chrPos] == 32) {
						chrPos++;
					}
				}
			}

			// move to the next line and stop drawing once the box is full
			if (drawFlag == true) {
				lineY += fontHeights[0];

				if ((lineY + fontHeights[0]) >= (y + h)) {
					drawFlag = false;
					lastLine = (lineIndex + 1);
				}
			}

			lineIndex++;

			// Lines before layoutIndex are wrapped but not drawn; drawing starts with line
			// layoutIndex.
			if (lineIndex == firstLine) {
				drawFlag = true;
			}
		}

		if (lastLine == 0) {
			lastLine = lineIndex;
		}

		// With 10 lines, layoutIndex 0 and room for 6, lastLine is 6 and pageLimit is 11 - 6 = 5.
		// A value of 1 or less means everything fits, so paging is switched off.
		pageLimit = ((lineIndex + 1) - (lastLine - layoutIndex));

		if (pageLimit <= 1) {
			pageLimit = 0;
			requestPage = 0;
		} else {
			requestPage = 1;
		}

		// draw the border if needs be
		if (border == true) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRoundRect(x - 2, y - 3, w + 4, ((lineY - y) + 6 + (fontHeights[0] / 2)), 5, 5);
			g.setColor(0x001122);
			g.fillRoundRect(x, y + 2 - 3, w, ((lineY - y) - 4 + 6 + (fontHeights[0] / 2)), 5, 5);

			drawWrappedText(g, str, x + 2, y + 2, w, h, false, align, 0);
		}
	}

	/**
	 * Type -1 allocates the outer label arrays, types 0 and 1 read the names, codes and icon from
	 * data, and type 2 fills the single "Go" label.
	 */
	private static void loadLevel(byte[] data, int menuType) {
		switch (menuType) {
			case -1:
				labels = new String[3][];
				jumpLabels = new String[3][];
				break;
			case 0:
			case 1:
				if (data != null) {

					// tempory way to find the length of a string (null term.)
					byte strLength[] = new byte[26];
					// Byte 17 gives the number of 520-byte records to read.
					int menuCount = data[17];
					labels[menuType] = new String[menuCount];
					jumpLabels[menuType] = new String[menuCount];

					int pos = 0;
					for (pos = 0; pos < 26; pos++) {
						if (data[pos + 1] == 0) {
							break;
						}
					}

					for (int idx = 0; idx < menuCount; idx++) {
						int offset = 42 + (idx * 520);
						// Each name is the full 26 bytes, zero padding included.
						labels[menuType][idx] = readString(data, 0 + offset, 26);

						jumpLabels[menuType][idx] = readString(data, 37 + offset, 3);
					}

					strLength = null;
					System.gc();
					// free the old image first, memory is already low.
					try {
						menuIcons[menuType] = null;
						System.gc();
						// the image follows the menu entries, prefixed by its length
						pos = 24 + (data[19] * 6) + (data[17] * (40 + (data[18] * 32)));
						int size = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 |
							(data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
						menuIcons[menuType] = Image.createImage(data, pos + 4, size);
					} catch (Exception e) {
						menuIcons[menuType] = null;
					}
				} else {
					labels[menuType] = null;
				}
				break;
			case 2:
				labels[2] = new String[1];
				labels[2][0] = new String("Go");
				break;
		}
	}



	/**
	 * For the league, clears the scores and the team counters and restarts at round 0; for the
	 * cup, clears the flags and seeds the first tier from the ranking. Either way it then builds
	 * the pairings and saves.
	 */
	private static void resetBoard() {
		boolean assigned = false;

		switch (playMode) {
			case 3:
				for (byte x = 0; x < 96; x++) {
					// set all cells to -1 (invalid pos)
					roundScores[x] = -1;
				}
				for (byte idx = 0; idx < teamCount; idx++) {
					for (byte byIdx = 0; byIdx < 6; byIdx++) {
						// reset the team stats.
						teamStats[idx][byIdx] = 0;
					}
				}
				// restart at the first round
				leagueRound = 0;
				break;
			case 5:
				int maxvalue = (teamCount < 16) ? 16 : teamCount;
				for (byte x = 0; x < maxvalue; x++) {
					usedFlags[x] = -1;
				}
				// indexOrder is ranked from index 1, so indexOrder[teamCount] is the last entry. The
				// lowest index read is teamCount - 15, which needs at least 16 teams.
				for (byte x = 0; x < 16; x += 2) {
					// seed the first 16 slots from the ranking
					if (x < 8) {
						// Counting places from 1 at indexOrder[teamCount], the pairs are 1v4, 5v8,
						// 9v12, 13v16, then 3v2, 7v6, 11v10 and 15v14.
						bracketTeams[x] = (byte) indexOrder[(teamCount - (x << 1))];
						bracketScores[x] = -1;
						bracketTeams[x + 1] = (byte) indexOrder[(teamCount - ((x << 1) + 3))];
						bracketScores[x + 1] = -1;
					} else {
						bracketTeams[x] = (byte) indexOrder[(teamCount - (((x - 8) << 1) + 2))];
						bracketScores[x] = -1;
						bracketTeams[x + 1] = (byte) indexOrder[(teamCount - (((x - 8) << 1) + 1))];
						bracketScores[x + 1] = -1;
					}

					if (bracketTeams[x] == playerTeam || bracketTeams[x + 1] == playerTeam) {
						assigned = true;
					}
				}

				// A player outside the 16 seeds is out: uiMode 17 and cupTier 4.
				if (assigned == false) {
					// the player did not qualify
					uiMode = 17;
					cupTier = 4;
					leagueRound = 0;
				} else {
					uiMode = 9;
					cupTier = 0;
				}

				// bracketTeams tiers sit at 0-15, 16-23, 24-27, 28-31 and 32-35; bracketScores holds the
				// matching scores.
				for (byte pos = 16; pos < 36; pos++) {
					//mark the later rounds as empty
					bracketTeams[pos] = -1;
					bracketScores[pos] = -1;
				}

				break;
		}
		// build the pairings
		buildPairs();
		saveState();
	}


	/**
	 * Returns 0 when the player is still in the current tier's slots and 1 when not. Tier 1 checks
	 * 10 slots from 16; tier 4 checks slots 32 to 34.
	 */
	private static int isRowFilled() {
		int tierStart = 0;

		for (int idx = 0; idx < cupTier; idx++) {
			tierStart = tierStart + (16 >> idx);
		}

		int range = (byte) ((16 >> cupTier) + 2);

		if (cupTier == 3) {
			range = range + 2;
		} else if (cupTier > 3) {
			range = 3;
			tierStart += 2;
		}

		for (int idx = 0, pos = 0; idx < range; idx++) {
			if (bracketTeams[tierStart + pos] == playerTeam) {
				return 0;
			}
			pos++;
		}
		return 1;
	}



	/**
	 * In the league the player wins by finishing inside teamFlags[branchIndex] places: with 32
	 * teams and a limit of 2, index 31 or 32 wins. In the cup a win needs cupTier 5 and
	 * matchStats[0] above matchStats[1].
	 */
	private static int checkWin() {
		int rank = -1;
		int index = 1;

		switch (playMode) {
			case 3:
				sortCandidates();
				// find the player's place in the ranking
				while (indexOrder[index] != playerTeam) {
					index++;
				}

				if (teamFlags[branchIndex] > (teamCount - index)) {
					rank = 1;
				}
				break;
			case 5:
				if (cupTier == 5 && matchStats[0] > matchStats[1]) {
					rank = 1;
				}
				break;
		}
		return rank;
	}


	/**
	 * Ranks team indices into indexOrder from index 1. The first key sums score + 1 over the three
	 * rounds, so an unplayed -1 adds 0, and the second key is the points column.
	 */
	private static void sortCandidates() {
		short[][] aByGroup = teamStats;
		int[] byRank = indexOrder;
		int[] byValue = new int[teamCount + 1];
		int num = 0;

		for (int idx = 0; idx < teamCount; idx++) {
			byRank[idx + 1] = idx & 0xff;
			byValue[idx + 1] = 0;

			for (int pos = 0; pos < 3; pos++) {
				num = roundScores[idx + (pos * 32)] + 1;
				byValue[idx + 1] += num;
			}
		}

		// The first pass orders by total goals, and the second orders that result by points.
		GameCanvas.sortByKey(teamCount + 1, byValue, byRank);

		for (int idx = 0; idx < teamCount; idx++) {
			byValue[idx + 1] = aByGroup[byRank[idx + 1]][4] & 0xff;

		}
		GameCanvas.sortByKey(teamCount + 1, byValue, byRank);

		byValue = null;
		System.gc();
	}


	/**
	 * For the cup, copies the current tier's teams into tierPairs and, for the pair holding the
	 * player, sets GameCanvas.stateValue; for the league, builds all three rounds' pairings from
	 * the permutation and re-ranks.
	 */
	private static void buildPairs() {
		switch (playMode) {
			case 5: {
				int tierStart = 0;
				byte byLimit;
				for (byLimit = 0; byLimit < cupTier; byLimit++) {
					tierStart += (16 >> byLimit);
				}

				// Tier 3 takes 4 teams, tiers 0 to 2 take 16 >> tier, and for tier 4 and above
				// byLimit keeps the loop's end value, cupTier.
				if (cupTier == 3) {
					byLimit = (byte) ((16 >> cupTier) + 2);
				} else if (cupTier <= 3) {
					byLimit = (byte) (16 >> cupTier);
				}

				winCondition = false;

				for (int count = 0; count < byLimit; count++) {
					tierPairs[count] = bracketTeams[tierStart + count];
					if (tierPairs[count] == playerTeam) {
						// At tier 3 the player in the second pair sets winCondition.
						if (cupTier == 3 && count > 1) {
							winCondition = true;
						}

						if (cupTier <= 3) {
							// the level id is what ids you compare with.
							int level_id = 0x30 + (tierStart >> 1) + (count >> 1);
							GameCanvas.stateValue = codeSequence[level_id];
						}
					}
				}
				break;
			}
			// Within each block of four, the three rounds pair 0-1 and 2-3, then 0-2 and 3-1, then
			// 3-0 and 1-2, so each team meets the other three once. teamCount must be a multiple
			// of 4.
			case 3: {
				byte[] pair = new byte[2];
				for (byte round = 0; round < 3; round++) {
					// clear the flags
					for (byte offset = 0; offset < teamCount; offset++) {
						usedFlags[offset] = -1;
					}

					for (byte idx = 0; idx < teamCount >> 1; idx++) {
						switch (round) {
							case 0:
								// neighbours play each other.
								pair[0] = (byte) (idx * 2);
								pair[1] = (byte) (idx * 2 + 1);
								break;
							case 1:
								if ((idx & 1) == 0) {
									pair[0] = (byte) (idx * 2);
									pair[1] = (byte) (idx * 2 + 2);
								} else {
									pair[0] = (byte) (idx * 2 + 1);
									pair[1] = (byte) (idx * 2 - 1);
								}
								break;
							case 2:
								if ((idx & 1) == 0) {
									pair[0] = (byte) (idx * 2 + 3);
									pair[1] = (byte) (idx * 2);
								} else {
									pair[0] = (byte) (idx * 2 - 1);
									pair[1] = (byte) (idx * 2);
								}
								break;
						}
						// Pair positions become team ids through permutation, so each block of
						// four positions is one shownGroup; in round 1, idx 1 meets positions 3
						// and 1, teams 7 and 4.
						candidatePairs[round][(idx * 2)] = permutation[pair[0]];
						candidatePairs[round][(idx * 2) + 1] = permutation[pair[1]];
					}
				}
				sortCandidates();
				break;
			}
		}
	}

	/**
	 * Outcome 1 means teamA won and 2 teamB; a win scores 3 points and a draw 1 for each side.
	 * Column 0 counts matches played for both teams in every case.
	 */
	public static void updateStats(byte state, byte teamA, byte teamB) {
		switch (state) {
			case 0:
				// draw
				teamStats[teamA][2]++;
				teamStats[teamA][4]++;

				teamStats[teamB][2]++;
				teamStats[teamB][4]++;
				break;
			case 1:
				// player 1 win
				teamStats[teamA][1]++;
				teamStats[teamA][4] += 3;

				teamStats[teamB][3]++;
				teamStats[teamB][4] += 0;
				break;
			case 2:
				// player 2 won
				teamStats[teamA][3]++;
				teamStats[teamA][4] += 0;

				teamStats[teamB][1]++;
				teamStats[teamB][4] += 3;
				break;
		}
		teamStats[teamA][0]++;
		teamStats[teamB][0]++;
	}


	/**
	 * Plays every pair of the current league round or cup tier and returns 1 when the league or
	 * the cup run has ended. Pairs without the player get random scores; the player's pair takes
	 * GameCanvas.finalScore.
	 */
	public static int advanceTurn() {
		byte outcome = -1;
		byte cardA = -1;
		byte cardB = -1;

		switch (playMode) {
			case 3:
				for (int pair = 0; pair < teamCount / 2; pair++) {
					cardA = candidatePairs[leagueRound][pair << 1];
					cardB = candidatePairs[leagueRound][(pair << 1) + 1];

					outcome = comparePair(cardA, cardB);
					updateStats(outcome, cardA, cardB);

					if (cardA != playerTeam && cardB != playerTeam) {
						if (outcome == 0) {
							// A draw gives both teams the same random score from 1 to 5.
							roundScores[cardA + (leagueRound * 32)] = (byte) ((GameCanvas.nextRandom() & 0xff) % 5 + 1);
							roundScores[cardB + (leagueRound * 32)] = roundScores[cardA + (leagueRound * 32)];
						} else if (outcome == 1) {
							// The loser's score is below the winner's: a winner of 3 and a random
							// 5 give 3 - 5 % 3 = 1, and a random result equal to the winner's
							// score is lowered by one.
							roundScores[cardA + (leagueRound * 32)] = (byte) ((GameCanvas.nextRandom() & 0xff) % 5 + 1);
							roundScores[cardB + (leagueRound * 32)] = (byte) (roundScores[cardA + (leagueRound * 32)] - ((GameCanvas.nextRandom() & 0xff) % roundScores[cardA + (leagueRound * 32)]));
							if (roundScores[cardB + (leagueRound * 32)] == roundScores[cardA + (leagueRound * 32)]) {
								roundScores[cardB + (leagueRound * 32)]--;
							}
						} else {
							roundScores[cardB + (leagueRound * 32)] = (byte) ((GameCanvas.nextRandom() & 0xff) % 5 + 1);
							roundScores[cardA + (leagueRound * 32)] = (byte) (roundScores[cardB + (leagueRound * 32)] - ((GameCanvas.nextRandom() & 0xff) % roundScores[cardB + (leagueRound * 32)]));
							if (roundScores[cardA + (leagueRound * 32)] == roundScores[cardB + (leagueRound * 32)]) {
								roundScores[cardA + (leagueRound * 32)]--;
							}
						}
					} else {
						roundScores[cardA + (leagueRound * 32)] = GameCanvas.finalScore[0];
						roundScores[cardB + (leagueRound * 32)] = GameCanvas.finalScore[1];
					}
				}
				sortCandidates();
				// When leagueRound reaches roundCount the league ends: uiMode 15 after a win, 17
				// otherwise, with the table (18) next.
				leagueRound++;
				if (leagueRound >= roundCount) {
					if (checkWin() > 0) {
						uiMode = 15;
					} else {
						uiMode = 17;
					}

					lastCommand = 18;
					finished = true;
					return 1;
				}
				break;
			case 5: {
				int nextTier = 0;
				int row = 0;
				// row is where the current tier starts and nextTier where the next one starts.
				for (int x = 0; x < cupTier + 1; x++) {
					nextTier += (16 >> x);
					// if not the last indexed result
					if (x < cupTier) {
						row += (16 >> x);
					}
				}

				// Teams in the tier: 16, 8 and 4 for tiers 0 to 2; tier 3 widens its 2 to 4.
				int cardPos = (16 >> cupTier);

				if (cupTier == 3) {
					cardPos = cardPos + 2;
				}

				for (int x = 0; x < cardPos; x += 2) {
					outcome = comparePair(tierPairs[x], tierPairs[x + 1]);
					if (tierPairs[x] != playerTeam && tierPairs[x + 1] != playerTeam) {
						if (outcome != 0 && outcome != 1) {
							bracketScores[row + x + 1] = (byte) ((GameCanvas.nextRandom() & 0xff) % 5 + 1);
							bracketScores[row + x] = (byte) (bracketScores[row + x + 1] - ((GameCanvas.nextRandom() & 0xff) % bracketScores[row + x + 1]));
							if (bracketScores[row + x] == bracketScores[row + x + 1]) {
								bracketScores[row + x]--;
							}
						} else {
							bracketScores[row + x] = (byte) ((GameCanvas.nextRandom() & 0xff) % 5 + 1);
							bracketScores[row + x + 1] = (byte) (bracketScores[row + x] - ((GameCanvas.nextRandom() & 0xff) % bracketScores[row + x]));
							if (bracketScores[row + x + 1] == bracketScores[row + x]) {
								bracketScores[row + x + 1]--;
							}
						}
					} else {
						bracketScores[row + x] = GameCanvas.finalScore[0];
						bracketScores[row + x + 1] = GameCanvas.finalScore[1];
					}
					// determine which value is the best and copy it up to the next tier
					if (cupTier < 2) {
						bracketTeams[nextTier + (x >> 1)] = (outcome != 0 && outcome != 1) ? tierPairs[x + 1] : tierPairs[x];
					} else if (cupTier == 2) {
						bracketTeams[nextTier + (x >> 1)] = (outcome != 0 && outcome != 1) ? tierPairs[x + 1] : tierPairs[x];
						bracketTeams[nextTier + (x >> 1) + 2] = (outcome != 0 && outcome != 1) ? tierPairs[x] : tierPairs[x + 1];
					} else {
						bracketTeams[nextTier + x + 2] = (outcome != 0 && outcome != 1) ? tierPairs[x + 1] : tierPairs[x];
						bracketTeams[nextTier + x + 3] = (outcome != 0 && outcome != 1) ? tierPairs[x] : tierPairs[x + 1];
					}
				}

				// The tier advances before checkWin, so a cup win is found only once cupTier
				// reaches 5.
				cupTier = (byte) (cupTier + 1);

				if (checkWin() > 0) {
					leagueRound = 0;
					cupTier = 0;
					lastCommand = 15;
					beatIndex = 0;
					return 1;
				}
				// A player no longer in the new tier is out: uiMode is the tier just played and
				// scene 17 is next.
				if (isRowFilled() > 0) {
					uiMode = (byte) (cupTier - 1);
					cupTier = 0;
					lastCommand = 17;
					beatIndex = 0;
					return 1;
				}
				// otherwise set up the pairings of the next tier
				buildPairs();
				break;
			}
		}
		return 0;
	}


	/**
	 * Returns 0 for a draw (league only), 1 when teamA wins and 2 when teamB wins. Player matches
	 * take the result from GameCanvas.finalScore; in the cup, equal scores count as a teamB win.
	 */
	private static byte comparePair(byte teamA, byte teamB) {
		byte byReturn = -1;

		switch (playMode) {
			case 3:
				if (teamA != playerTeam && teamB != playerTeam) {
					byReturn = (byte) ((GameCanvas.nextRandom() & 0xff) % 3);
				} else {
					// Player matches take their result from GameCanvas.finalScore.
					if (GameCanvas.finalScore[0] == GameCanvas.finalScore[1]) {
						// draw
						byReturn = 0;
					} else {
						byReturn = ((GameCanvas.finalScore[0] > GameCanvas.finalScore[1]) ? (byte) 1 : (byte) 2);
					}
				}
				break;
			case 5:
				// A team id at or above teamCount loses without playing.
				if (teamA >= teamCount) {
					byReturn = 2;
				} else if (teamB >= teamCount) {
					byReturn = 1;
				} else if (teamA != playerTeam && teamB != playerTeam) {
					byReturn = (estimateOutcome(teamA, teamB) == teamA ? (byte) 1 : (byte) 2);
				} else {
					byReturn = ((GameCanvas.finalScore[0] > GameCanvas.finalScore[1]) ? (byte) 1 : (byte) 2);
				}
				break;
		}
		return byReturn;
	}


	/**
	 * Simulates a match between two computer teams from the five skill values 32 bytes into each
	 * team record. Over two runs of 7 to 14 steps, the side in possession moves forward while its
	 * skill plus a random 2 to 9 reaches the other side's mirrored skill plus a random 0 to 7;
	 * losing the check hands the ball over at the mirrored position.
	 */
	private static int estimateOutcome(int teamA, int teamB) {
		int limit = 0;
		int [] byMarks = new int[2];
		int [][] skills = new int[2][5];

		byMarks[0] = 0;
		byMarks[1] = 0;
		// animate a battle sequence.

		limit = 24 + (gameBuffer[19] * 6);

		// get the skill values of the team
		for (int idx = 0; idx < 5; idx++) {
			skills[0][idx] = gameBuffer[limit + (teamA * 520) + 32 + idx];
			skills[1][idx] = gameBuffer[limit + (teamB * 520) + 32 + idx];
		}

		int beatCount = 7 + (GameCanvas.nextRandom() & 7);
		// loop the exchanges
		for (int counter = 0; counter < 2; counter++) {
			int p = counter;
			int offset = 2;
			for (int idx = 0; idx < beatCount; idx++) {
				if ((skills[p][offset] + (GameCanvas.nextRandom() >> 7 & 7) + 2) >= (skills[p ^ 1][4 - offset] + (GameCanvas.nextRandom() & 7))) {
					offset++;
					if (offset == 5) {
						// Bits 9 to 16 of the random value above 64 score, 191 of 256 values,
						// about 75%.
						if (((GameCanvas.nextRandom() >> 9) & 0xFF) > 64) {
							byMarks[p] += 1;
							offset = 2;
						} else {
							offset = 1;
						}
						// the ball goes to the other side
						p = p ^ 1;
					}
				} else {
					p = p ^ 1;
					// Possession passes over at the mirrored position, never below 1.
					offset = 4 - offset;

					if (offset <= 0) {
						offset = 1;
					}
				}
			}
		}

		// if it is still a dead lock then pick a winner at random.
		if (byMarks[0] == byMarks[1]) {
			// A level score is settled by one random extra goal.
			if (byMarks[0] + (GameCanvas.nextRandom() >> 7 & 7) > (byMarks[1] + (GameCanvas.nextRandom() & 7))) {
				byMarks[0]++;
			} else {
				byMarks[1]++;
			}
		}

		// free un-nessarry memory
		skills = null;
		System.gc();

		return (byMarks[0] > byMarks[1]) ? teamA : teamB;
	}



    /**
     * Read from and written to the state record only.
     */
    private static int valueD;


    private static String layoutPattern = "x0xxx0xxxxxxxxxxxxxxx0xxxx0xxx0xxx0xxx0xx";
    private static String layoutPatternShort = "x0xxxxxxxxxxxxxxx0xxxxx";

    /**
     * Draws the league fixtures of the shownGroup for rounds counter to 2: a title, the group
     * name, each round's heading, then its four teams with their codes and scores. counterEnabled
     * is set when more rounds lie below the screen, and the up and down arrows follow
     * counterEnabled and counter.
     */
    private static void drawLineup(Graphics graphics) {
        colorScheme = 0;
        int x = 0;
        int y = 8;
        colorScheme = 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRoundRect(x - 10, y, screenWidth - 27, 20, 5, 5);
        colorScheme = 1;
        drawEntry(graphics, 126, x + 5, y + 5, 20);
        y += fontHeights[0] * 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Room for the group name plus two 'x' widths.
        int width = measureEntry(fonts[0], lookupIndex(3, shownGroup)) + fonts[0].stringWidth("xx");
        graphics.setColor(0);
        graphics.fillRoundRect(x - 10, y, width + 4 + 10, 16, 5, 5);
        drawEntryAt(graphics, lookupIndex(3, shownGroup), x + 5, y + 5, 20);
        y += 22 + (fontHeights[0] / 2);
        int groupStart = shownGroup * 4;
        for (int i = counter; i < 3; i++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(x, y, screenWidth, fontHeights[0] + 2);
            graphics.setColor(4386);
            graphics.fillRect(x, y + 1, screenWidth, fontHeights[0]);
            colorScheme = 0;
            drawEntryAt(graphics, lookupIndex(23, i), x + 5, y - (fontHeights[0] >> 2) + 5, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            y += fontHeights[0] + 8;
            if (y + (fontHeights[0] + 2) * 4 > screenHeight - fontHeights[0]) {
                counterEnabled = true;
            }
            if (y + (fontHeights[0] + 2) * 2 > screenHeight - fontHeights[0]) {
                counterEnabled = true;
                break;
            }

            for (int j = 0; j < 4; j++) {
                graphics.setColor(0);
                graphics.fillRect(x, y, screenWidth, fontHeights[0] + 2);
                graphics.setColor(1122867);
                graphics.fillRect(x, y + 1, screenWidth, fontHeights[0]);
                // candidatePairs holds four entries per shownGroup, so groupStart + j picks the current
                // group's four.
                if (candidatePairs[i][groupStart + j] == playerTeam) {
                    colorScheme = 1;
                } else {
                    colorScheme = 2;
                }
                byte[] name = toBytes(jumpLabels[currentLevel][candidatePairs[i][groupStart + j]]);
                drawUtf8Text(graphics, name, 0, name.length, screenWidth / 8, y - fontHeights[0] / 4 + 5, 20);
                // roundScores holds three blocks of 32, one per candidate block i; -1 is shown
                // as "---".
                byte[] data = roundScores[candidatePairs[i][groupStart + j] + i * 32] != -1 ? toBytes(new StringBuffer().append("").append(roundScores[candidatePairs[i][groupStart + j] + i * 32]).toString()) : toBytes("---");
                drawUtf8Text(graphics, data, 0, data.length, screenWidth * 7 / 8, y - fontHeights[0] / 4 + 5, 24);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // After every second team, the end of a pair, the gap is 8 pixels instead of 1.
                if ((j & 1) != 0) {
                    y += fontHeights[0] + 8;
                } else {
                    y += fontHeights[0] + 1;
                }
                if (y + (fontHeights[0] + 1) > screenHeight - fontHeights[0]) {
                    counterEnabled = true;
                    break;
                }
            }
            if (y + (fontHeights[0] + 8) > screenHeight - fontHeights[0]) {
                counterEnabled = true;
                break;
            } else {
                counterEnabled = false;
            }
        }
        if (counterEnabled) {
            drawFlags |= 8;
        } else {
            drawFlags &= ~8;
        }
        if (counter > 0) {
            drawFlags |= 4;
        } else {
            drawFlags &= ~4;
        }
        drawDirectionIcons(graphics, drawFlags);
    }

    /**
     * Draws the league table of the shownGroup: place, name and the five teamStats counters per
     * team, scrolled sideways by scrollOffset, under a header row, a title and the group name.
     */
    private static void drawPlayerList(Graphics graphics, int xMin, int index) {
        // The columns move left by the horizontal scroll (left/right keys).
        int scrollX = -scrollOffset;
        // xMin * 120 >> 8 is about 0.47 * xMin; 88 gives 41.
        int xMax = xMin * 120 >> 8;
        int baseY = 80;
        // Moves the list up by lineScroll rows of (fontHeights[2]/2 + 1) pixels each; with lineScroll
        // 0 it starts at y 80.
        int topY = baseY - lineScroll * ((fontHeights[2] >> 1) + 1);
        if (lineScroll == 0) {
            topY = baseY;
        }
        buildColumns(fonts[0], layoutPattern);
        int rank = 0;

        for (int i = 0; i < teamCount; i++) {
            boolean inGroup = false;
            for (int j = 0; j < 4; j++) {
                // indexOrder is read backwards from indexOrder[teamCount], so it needs teamCount
                // + 1 entries. A row is shown only if its entry is one of the four permutation
                // values for the current shownGroup; the 32 values form 8 groups of four.
                if (indexOrder[teamCount + 1 - (i + 1)] == permutation[shownGroup * 4 + j]) {
                    inGroup = true;
                }
            }
            if (inGroup) {
                graphics.setClip(0, 14, screenWidth, screenHeight - 10 + 4);
                int bottomY = topY + ((fontHeights[2] >> 1) + 1) * rank;
                if (bottomY >= 0 && bottomY + ((fontHeights[2] >> 1) + 1) <= screenHeight) {
                    graphics.setColor(0);
                    graphics.fillRect(0, topY + ((fontHeights[2] >> 1) + 1) * (rank + 1), screenWidth, (fontHeights[2] >> 1) + 2);
                    if ((rank & 1) == 0) {
                        graphics.setColor(1122867);
                    } else {
                        graphics.setColor(2241348);
                    }
                    graphics.fillRect(0, topY + ((fontHeights[2] >> 1) + 1) * (rank + 1) + 1, screenWidth, fontHeights[2] >> 1);
                    if (indexOrder[teamCount + 1 - (i + 1)] == playerTeam) {
                        colorScheme = 1;
                    } else {
                        colorScheme = 2;
                    }
                    int k = 1;

                    // draw the row's columns while they still fit on screen
                    for (int idx = 0; idx < 7 && xMax + scrollX + columnOffsets[idx] <= screenWidth; idx++) {
                        byte[] blocks;
                        if (idx == 0) {
                            blocks = toBytes(new String(new StringBuffer().append("").append(rank + 1).toString()));
                        } else if (idx == 1) {
                            blocks = toBytes(labels[currentLevel][indexOrder[teamCount + 1 - (i + 1)]]);
                        } else {
                            // Columns 2 to 6 show teamStats entries 0 to 4 for that row.
                            blocks = toBytes(new String(new StringBuffer().append("").append(teamStats[indexOrder[teamCount + 1 - (i + 1)]][idx - 2]).toString()));
                        }
                        drawUtf8Text(graphics, blocks, 0, blocks.length, xMax + scrollX + columnOffsets[idx], topY + ((fontHeights[2] >> 1) + 1) * (rank + 1) - 3 + k + 3, 20);
                    }
                    rank++;
                }
            }
        }

        colorScheme = 0;
        int rowY = topY + (fontHeights[0] >> 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, rowY + ((fontHeights[2] >> 1) + 1) * -1, screenWidth, 18);
        graphics.setColor(4386);
        graphics.fillRect(0, rowY + ((fontHeights[2] >> 1) + 1) * -1 + 2, screenWidth, 14);

        for (int l = 0; l < 7; l++) {
            drawEntryAt(graphics, lookupIndex(6, l), xMax + scrollX + columnOffsets[l], rowY + ((fontHeights[2] >> 1) + 1) * -1 + 1 + 3, 20);
        }

        colorScheme = 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRoundRect(-10, 8, screenWidth - 27, 20, 5, 5);
        colorScheme = 1;
        drawEntryAt(graphics, lookupIndex(9, 1), 5, 11, 20);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int width = measureEntry(fonts[0], lookupIndex(3, shownGroup)) + fonts[0].stringWidth("xx");
        graphics.setColor(0);
        graphics.fillRoundRect(-10, 48, width + 4 + 10, 16, 5, 5);
        drawEntryAt(graphics, lookupIndex(3, shownGroup), 5, 51, 20);
    }

    /**
     * Draws one cup tier from bracketTeams and bracketScores: a team name and score per row,
     * starting at slot scrollPos * 2, then the tier's title and column headings; tier 4 is drawn
     * as three separate placings with their labels.
     */
    private static void drawTactics(Graphics graphics, int xMin, int index) {
        int type = 0;
        int scrollX = 0;
        // xMin * 120 >> 8 is about 0.47 * xMin.
        int xMax = xMin * 120 >> 8;
        int y = 72;
        int y2 = 72;
        int levelStart = 0;

        // levelStart is the start of this level in bracketTeams: the sum of the earlier level sizes. That
        // gives 0, 16, 24 and 28 for shownTier 0 to 3; level 4 adds 2 more and starts at 32. Its
        // three rows use 32 to 34, the last of the 35 entries.
        for (int i = 0; i < shownTier; i++) {
            levelStart += 16 >> i;
        }

        // Rows per level are 16, 8, 4 for shownTier 0 to 2. Level 3 is widened from 2 to 4 rows
        // and level 4 uses 3 rows.
        int rowCount = 16 >> shownTier;
        if (shownTier == 3) {
            // With shownTier 3 the first pair of rows already starts one gap down.
            type++;
            rowCount = 4;
        }

        if (shownTier == 4) {
            levelStart += 2;
            rowCount = 3;
        }

        buildColumns(fonts[0], layoutPatternShort);

        for (int i = 0; i < rowCount; i++) {
            graphics.setClip(0, 14, screenWidth, screenHeight - 10 + 4);
            int rowY = y + ((fontHeights[2] >> 1) + 1) * i + 7 * type;

            if (rowY >= 0 && rowY + ((fontHeights[2] >> 1) + 1) <= screenHeight - fontHeights[0]) {
                graphics.setColor(0);
                if (shownTier < 3) {
                    // A row is filled only while its slot lies within the tier's team count.
                    if (i + (scrollPos << 1) < 16 >> shownTier || shownTier == 3 && i + (scrollPos << 1) < (16 >> shownTier) + 2) {
                        graphics.fillRect(-0, y + ((fontHeights[2] >> 1) + 1) * i + 7 * type - 1, screenWidth, (fontHeights[2] >> 1) + 1 + 2);
                    }

                    if ((i & 1) == 0) {
                        graphics.setColor(1122867);
                    } else {
                        graphics.setColor(2241348);
                    }

                    if (i + (scrollPos << 1) < 16 >> shownTier || shownTier == 3 && i + (scrollPos << 1) < (16 >> shownTier) + 2) {
                        graphics.fillRect(0, y + ((fontHeights[2] >> 1) + 1) * i + 7 * type, screenWidth, (fontHeights[2] >> 1) + 1);
                    }
                } else if (shownTier != 4) {
                    if (i + (scrollPos << 1) < 16 >> shownTier || shownTier == 3 && i + (scrollPos << 1) < (16 >> shownTier) + 2) {
                        graphics.fillRect(0, y2 + ((fontHeights[2] >> 1) + 1) * i + 21 * type - 1, screenWidth, (fontHeights[2] >> 1) + 1 + 2);
                    }

                    if ((i & 1) == 0) {
                        graphics.setColor(1122867);
                    } else {
                        graphics.setColor(2241348);
                    }

                    if (i + (scrollPos << 1) < 16 >> shownTier || shownTier == 3 && i + (scrollPos << 1) < (16 >> shownTier) + 2) {
                        graphics.fillRect(0, y2 + ((fontHeights[2] >> 1) + 1) * i + 21 * type, screenWidth, (fontHeights[2] >> 1) + 1);
                    }

                    if ((i & 1) == 0) {
                        graphics.setColor(0);
                        graphics.fillRoundRect(-10, y2 + ((fontHeights[2] >> 1) + 1) * i + 21 * type - ((fontHeights[2] >> 1) + 1), screenWidth / 2 + 10, (fontHeights[2] >> 1) + 1, 5, 5);
                    }
                } else {
                    // Tier 4 rows are placed from a third of the screen height, two text lines
                    // apart, shifted down by a quarter line.
                    graphics.translate(0, fontHeights[0] >> 2);
                    graphics.setColor(0);
                    graphics.fillRoundRect(-10, screenHeight / 3 + (fontHeights[0] + 4 + 1) * (i * 2) - (fontHeights[0] + 4 + 1), (screenWidth * 3 >> 1) + 10, (fontHeights[2] >> 1) + 1 + 2, 5, 5);
                    graphics.fillRect(0, screenHeight / 3 + (fontHeights[0] + 4 + 1) * (i * 2), screenWidth, (fontHeights[2] >> 1) + 1 + 2);
                    if (i == 0) {
                        graphics.setColor(2241348);
                    } else {
                        graphics.setColor(1122867);
                    }

                    graphics.fillRect(0, screenHeight / 3 + (fontHeights[0] + 4 + 1) * (i * 2) + 1, screenWidth, (fontHeights[2] >> 1) + 1);
                    graphics.translate(0, -(fontHeights[0] >> 2));
                }

                // The row matching playerTeam is drawn in colour scheme 1, all other rows in
                // scheme 2.
                if (bracketTeams[levelStart + i + (scrollPos << 1)] == playerTeam) {
                    colorScheme = 1;
                } else {
                    colorScheme = 2;
                }

                int k = 0;

                // draw the name and value columns while they still fit on screen
                for (int l = 0; l < 2 && xMax + scrollX + columnOffsets[l] <= screenWidth; l++) {
                    byte[] data;
                    if (l == 0) {
                        if (bracketTeams[levelStart + i + (scrollPos << 1)] != -1) {
                            data = toBytes(labels[currentLevel][bracketTeams[levelStart + i + (scrollPos << 1)]]);
                        } else {
                            data = toBytes(new String(" --- "));
                        }
                    } else if (bracketScores[levelStart + i + (scrollPos << 1)] != -1) {
                        data = toBytes(new String(new StringBuffer().append("").append(bracketScores[levelStart + i + (scrollPos << 1)]).toString()));
                    } else if (shownTier != 4) {
                        data = toBytes(new String(" --- "));
                    } else {
                        data = toBytes(new String(" "));
                    }

                    if (shownTier < 3) {
                        if (i + (scrollPos << 1) < 16 >> shownTier || shownTier == 3 && i + (scrollPos << 1) < (16 >> shownTier) + 2) {
                            if (l == 0) {
                                drawUtf8Text(graphics, data, 0, data.length, xMax + scrollX + columnOffsets[l], y + ((fontHeights[2] >> 1) + 1) * i + 7 * type - 3 + k, 20);
                            } else {
                                drawUtf8Text(graphics, data, 0, data.length, screenWidth - 5, y + ((fontHeights[2] >> 1) + 1) * i + 7 * type - 3 + k, 24);
                            }
                        }
                    } else if (shownTier == 4) {
                        drawUtf8Text(graphics, data, 0, data.length, 5, screenHeight / 3 + (fontHeights[0] + 4 + 1) * (i * 2), 20);
                    } else if (i + (scrollPos << 1) < 16 >> shownTier || shownTier == 3 && i + (scrollPos << 1) < (16 >> shownTier) + 2) {
                        if (l == 0) {
                            drawUtf8Text(graphics, data, 0, data.length, xMax + scrollX + columnOffsets[l], y2 + ((fontHeights[2] >> 1) + 1) * i + 21 * type - 3 + k, 20);
                        } else {
                            drawUtf8Text(graphics, data, 0, data.length, screenWidth - 5, y2 + ((fontHeights[2] >> 1) + 1) * i + 21 * type - 3 + k, 24);
                        }
                    }

                    data = null;
                }

                // Tier 3 labels its two pairs with entries 6 and 7 of table 20, above rows 0 and
                // 2.
                if (shownTier == 3) {
                    colorScheme = 2;
                    if (i == 0) {
                        drawEntryAt(graphics, lookupIndex(20, 6), 5, y2 + ((fontHeights[2] >> 1) + 1) * i + 21 * type - 3 + k - ((fontHeights[2] >> 1) + 1), 20);
                    } else if (i == 2) {
                        drawEntryAt(graphics, lookupIndex(20, 7), 5, y2 + ((fontHeights[2] >> 1) + 1) * i + 21 * type - 3 + k - ((fontHeights[2] >> 1) + 1), 20);
                    }
                } else if (shownTier == 4) {
                    colorScheme = 0;
                    drawEntryAt(graphics, lookupIndex(4, i), 5, screenHeight / 3 + (fontHeights[0] + 4 + 1) * (i * 2) - (fontHeights[0] + 4 + 1), 20);
                }

                if ((i & 1) != 0 || shownTier == 4) {
                    type++;
                }
            }
        }

        colorScheme = 0;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRoundRect(-10, 8, screenWidth - 27, 20, 5, 5);
        colorScheme = 1;
        if (shownTier != 4) {
            drawEntry(graphics, 59, 5, 8, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int w = measureEntry(fonts[0], lookupIndex(20, shownTier)) + fonts[0].stringWidth("xx");
            graphics.setColor(0);
            graphics.fillRoundRect(-10, 33, w + 4 + 10, 20, 5, 5);
            drawEntryAt(graphics, lookupIndex(20, shownTier), 5, 33, 20);
            colorScheme = 0;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 53, screenWidth, 16);
            graphics.setColor(4386);
            graphics.fillRect(0, 54, screenWidth, 14);
            drawEntryAt(graphics, lookupIndex(5, 0), xMax + scrollX + columnOffsets[0], 52, 20);
            drawEntryAt(graphics, lookupIndex(5, 1), screenWidth - 5, 52, 24);
        } else {
            drawEntryAt(graphics, lookupIndex(20, shownTier), 5, 8, 20);
        }
    }

    /**
     * Records, for each run of characters other than 'x' that follows an 'x', the measured width
     * of the text before it: "xx8x88" gives the widths of "xx" and "xx8x".
     */
    private static void buildColumns(Font font, String text) {
        int columnIndex = 0;
        boolean isGap = false;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != 'x') {
                if (!isGap) {
                    columnOffsets[columnIndex++] = measureBytes(text.getBytes(), 0, i);
                    isGap = true;
                }
            } else {
                isGap = false;
            }
        }
    }

    /**
     * Reads the first record of the state store into the settings and tournament fields, then
     * rebuilds the ranking. It returns 1 when the store could be opened and 0 otherwise; a failed
     * read keeps the fields read so far.
     */
    private static int loadState() {
        RecordStore store = null;
        int result = 0;
        try {
            // The record layout below must match saveState field for field. The fields fill 1108
            // bytes: 7 single bytes, 4 ints (16), candidatePairs 3×32 (96), teamStats 32×6 ints
            // (768), cupTier and mode2, cupTeam (4), bracketTeams 35, bracketScores 35, tierPairs 16,
            // roundScores 96, leagueMap 16, alternateMap 16, then currentLanguage. The remaining 416
            // of the 1524 bytes are unused.
            byte[] buf = new byte[1524];
            store = RecordStore.openRecordStore("FIFAWC06StrEFIGS", false);
            store.getRecord(store.enumerateRecords(null, null, false).nextRecordId(), buf, 0);
            int index = 0;
            soundOn = buf[index++] & 0xFF;
            difficulty = buf[index++] & 0xFF;
            difficultyOffset = difficulty == 0 ? 0 : difficulty == 1 ? 10 : 20;
            matchLengthSetting = buf[index++] & 0xFF;
            leagueRound = (byte) (buf[index++] & 0xFF);
            pendingLevel = (byte) (buf[index++] & 0xFF);
            branchIndex = buf[index++] & 0xFF;
            // The saved branchIndex picks which teamFlags entry receives the saved byte, so it
            // must be below 3.
            teamFlags[branchIndex] = (byte) (buf[index++] & 0xFF);
            leagueTeam = readInt(buf, index);
            index += 4;
            roundCount = readInt(buf, index);
            index += 4;
            teamCount = readInt(buf, index);
            index += 4;
            valueD = readInt(buf, index);
            index += 4;
            for (int c = 0; c < 3; c++) {
                System.arraycopy(buf, index, candidatePairs[c], 0, 32);
                index += 32;
            }
            for (int c = 0; c < 32; c++) {
                for (int j = 0; j < 6; j++) {
                    teamStats[c][j] = (short) (readInt(buf, index) & 0xFFFF);
                    index += 4;
                }
            }
            cupTier = (byte) (buf[index++] & 0xFF);
            mode2 = (byte) (buf[index++] & 0xFF);
            cupTeam = readInt(buf, index);
            index += 4;
            System.arraycopy(buf, index, bracketTeams, 0, 35);
            index += 35;
            System.arraycopy(buf, index, bracketScores, 0, 35);
            index += 35;
            System.arraycopy(buf, index, tierPairs, 0, 16);
            index += 16;
            System.arraycopy(buf, index, roundScores, 0, 96);
            index += 96;
            System.arraycopy(buf, index, leagueMap, 0, 16);
            index += 16;
            System.arraycopy(buf, index, alternateMap, 0, 16);
            index += 16;
            currentLanguage = buf[index++] & 0xFF;
            sortCandidates();
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            return 1;
        }
        return 0;
    }

    /**
     * Writes the settings and tournament state in the order loadState reads them. The store is
     * deleted and created again, so it always holds this one record.
     */
    public static void saveState() {
        RecordStore store = null;
        System.gc();
        byte[] buf = new byte[1524];

        try {
            int index = 0;
            buf[index++] = (byte) soundOn;
            buf[index++] = (byte) difficulty;
            buf[index++] = (byte) matchLengthSetting;
            buf[index++] = leagueRound;
            buf[index++] = pendingLevel;
            buf[index++] = (byte) branchIndex;
            buf[index++] = teamFlags[branchIndex];
            writeInt(buf, index, leagueTeam);
            index += 4;
            writeInt(buf, index, roundCount);
            index += 4;
            writeInt(buf, index, teamCount);
            index += 4;
            writeInt(buf, index, valueD);
            index += 4;

            for (int c = 0; c < 3; c++) {
                System.arraycopy(candidatePairs[c], 0, buf, index, 32);
                index += 32;
            }

            for (int c = 0; c < 32; c++) {
                for (int j = 0; j < 6; j++) {
                    writeInt(buf, index, teamStats[c][j]);
                    index += 4;
                }
            }

            buf[index++] = cupTier;
            buf[index++] = mode2;
            writeInt(buf, index, cupTeam);
            index += 4;
            System.arraycopy(bracketTeams, 0, buf, index, 35);
            index += 35;
            System.arraycopy(bracketScores, 0, buf, index, 35);
            index += 35;
            System.arraycopy(tierPairs, 0, buf, index, 16);
            index += 16;
            System.arraycopy(roundScores, 0, buf, index, 96);
            index += 96;
            System.arraycopy(leagueMap, 0, buf, index, 16);
            index += 16;
            System.arraycopy(alternateMap, 0, buf, index, 16);
            index += 16;
            buf[index++] = (byte) currentLanguage;
        } catch (Exception e) {
            // A record that could not be filled is not written, and the saved one stays.
            return;
        }

        try {
            RecordStore.deleteRecordStore("FIFAWC06StrEFIGS");
        } catch (Exception e) {
        }

        try {
            store = RecordStore.openRecordStore("FIFAWC06StrEFIGS", true);
            // The full 1524-byte buffer is written, filled as far as the fields go; the unfilled
            // bytes stay zero.
            store.addRecord(buf, 0, 1524);
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only id 0 has data, the 19268-byte international table; any other id gives null.
     */
    public static byte[] loadResource(int id) {
        byte[] data = null;
        System.gc();
        if (id == 0) {
            data = GameCanvas.readResource("/bin/international.bin", 19268);
        }
        return data;
    }

    /**
     * Draws one row of a menu list. It returns 0 where the row is a bar of main_menu.png (main
     * menu, pause menu, settings), which the caller draws, and non-zero where the row is drawn
     * here: its label, the focus bar, a selector's value with its arrows, the numbers a screen
     * shows, or the table, bracket and fixtures of a tournament.
     */
    private static int drawScreen(Graphics g, int screen, int command, int label, int x, int y, boolean focused) {
        if (screen == 0 || screen == 25 || screen == 6) {
            return 0;
        }
        if (screen == 18) {
            if (playMode == 5) {
                drawTactics(g, x, label);
            } else {
                drawPlayerList(g, x, label);
            }
            return 1;
        }
        if (screen == 19) {
            drawLineup(g);
            return 1;
        }
        if (screen == 14) {
            // The two teams, with the player's icon over the side he takes (both in the
            // two-player shoot-out).
            for (int side = 0; side < 2; side++) {
                byte[] name = toBytes(labels[currentLevel][side == 0 ? leftTeam : rightTeam]);
                drawUtf8Text(g, name, 0, name.length, side == 0 ? 4 : screenWidth - 4, y + 40, side == 0 ? 20 : 24);
                if (icons != null && icons[0] != null && (lineLengths[0] == side || lineLengths[0] == 2)) {
                    g.drawImage(icons[lineLengths[0] == 2 ? side : 0], side == 0 ? 30 : screenWidth - 30, y + 20, 3);
                }
            }
            return 1;
        }
        int end;
        if ((screen == 20 || screen == 21) && command >= 35 && command <= 49) {
            // A squad row: the name, cut to the first column of squadColumns, from the player's record in
            // the team data, his formation place, then his six ratings in the columns of squadColumns.
            int item = command - 35;
            // Player records are 32 bytes, from 40 bytes into the team's 520-byte record at 42;
            // the name is up to 9 bytes long.
            int record = 42 + (leftTeam != playerTeam ? rightTeam : leftTeam) * 520 + 40 + (activeMap[item] << 5);
            for (end = 0; end < 9 && gameBuffer[record + end] != 0; end++) {
                numberBuffer[end] = gameBuffer[record + end];
            }
            if (focused || item == selectedItem) {
                drawHighlight(g, x, y);
            }
            drawUtf8Text(g, numberBuffer, 0, end, x, y, 20);
            for (int column = 0; column < 7; column++) {
                // Ratings are packed two per byte from byte 18, high nibble first: column 1 is
                // byte 18 >> 4, column 2 is byte 18 & 15 and column 3 is byte 19 >> 4.
                end = formatNumber(column == 0 ? colorIds[item] : gameBuffer[record + 18 + (column - 1 >> 1)] >> ((column & 1) << 2) & 15, 0, 2, false, false);
                drawUtf8Text(g, numberBuffer, 0, end, x + columnOffsets[column], y, 20);
            }
            return 1;
        }
        end = copyString(menuData, entryOffset(label, 0), 0, true);
        if ((screen == 24 || screen == 29) && command >= 90) {
            // Match figures (the shoot-out's goals on 29): matchStats hold each figure for both
            // teams side by side.
            drawUtf8Text(g, numberBuffer, 0, end, 4, y, 20);
            // Command 92 shows matchStats[2] and [3], for example "2 - 1".
            end = formatNumber(matchStats[command - 90], 0, 3, true, false);
            numberBuffer[end++] = '-';
            numberBuffer[end++] = ' ';
            end = formatNumber(matchStats[command - 89], end, 3, false, false);
            drawUtf8Text(g, numberBuffer, 0, end, screenWidth - 4, y, 24);
            return 1;
        }
        if (focused) {
            drawHighlight(g, x, y);
        }
        drawUtf8Text(g, numberBuffer, 0, end, x, y, 20);
        if (screen == 12) {
            // The team that the team pick (command 21) stands on, between two arrows.
            byte[] name = toBytes(labels[currentLevel][pairTable[currentLanguage][lineLengths[0]]]);
            int width = measureText(fonts[0], name, 0, name.length);
            y += fontHeights[0] - 4;
            drawUtf8Text(g, name, 0, name.length, screenWidth >> 1, y, 17);
            drawVerticalBars(g, (screenWidth >> 1) - width / 2 - 4, y + 6, 5, -1);
            drawVerticalBars(g, (screenWidth >> 1) + width / 2 + 4, y + 6, 5, 1);
        }
        for (int row = 0; row < entryCount; row++) {
            int entry = itemTableOffset + (row << 2);
            int type = menuData[entry + 1];
            if ((menuData[entry] & 255) == label && (menuData[entry + 3] & 255) == command && (type == 4 || type == 9)) {
                // A selector: its current value, between two arrows while it has the focus.
                x = screenWidth >> 1;
                y += fontHeights[0] - 4;
                // The selector's current value picks a text from the table named in byte 2 of its
                // row.
                int value = lookupIndex(menuData[entry + 2] & 255, lineLengths[row]);
                int width = measureEntry(fonts[0], value);
                drawEntryAt(g, value, x, y, 17);
                if (focused) {
                    drawVerticalBars(g, x - width / 2 - 4, y + 6, 5, -1);
                    drawVerticalBars(g, x + width / 2 + 4, y + 6, 5, 1);
                }
            }
        }
        return 1;
    }
}
