import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable
{
	public static MIDlet midlet;
	private static Image cloudImage;
	private static Image hillImage;
	public static final int EXTRA_KEY_CODE = -22;
	public static int loadStep;
	private static boolean initialized;
	private static short[] shadowPixels;
	private static Image bgImage;
	private static Image injuryImage;
	private static Image playerSheetLeft;
	private static Image playerSheetRight;
	private static byte[] playersData; //players_new.bin
	private static Image hudCache;
	private static byte[] paletteBytes;
	public static Image icon;
	public static Image timerImage;
	public static Image crowdImage;
	public static Image coinImage;
	private static Image shadowImage;
	private static Image goalbitsImage;
	private static Image ballImage;
	private static Image markerImage;
	private static Image penaltiesImage;
	private static byte[] goalbitsData;
	private static byte[] markerFrames;
	private static byte[] pitchData;
	private static byte[] penaltiesData;
	private static Image tempImage;
	private static byte[] tempData;

	private static int[] playerCounts;
	private static byte[] actionTable;
	private static int[] xPositions = {325, 348, 82, 103};
	private static int[] playerState;
	private static int demoCounter;
	private static int[][] activeRows;

	public static int[][] ballPositions;
	private static byte[][] columnMask;
	private static byte[][] rightRows;
	private static byte[][] grid;

	private static int[][] board;
	private static int[] lastRound;
	private static byte[] blockedDirs;
	private static int[] marks;

	private static byte[] binCounts;
	private static byte[] columnBits;

	private static byte[] formBottom;

	private static byte[] arcTable;
	private static short[] sampleRing;
	private static int charCursor;
	private static int currentTeam;
	private static int bannerIndex;
	public static int leftMeter;
	public static int kills;
	private static boolean flagA;
	private static boolean flagB;
	private static boolean flagC;
	private static boolean flagD;
	private static Image hudImage;
	private static Image hudBarImage;
	private static Image hudScoreImage;
	private static Image hudImage2;
	private static Image barImage;
	private static byte[] hudData;

	public static boolean debugOverlay = false;

	private static int[] sinTable;
	private static byte[] angleTable;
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
					FontRenderer.fontData = null;
					break;

				case 1:
					int col1 = 1;
					int col2 = 7;
					// Each tint takes the palette pair (col-1, col): by default 0/1 and 6/7; if
					// their tile types match, the right sheet moves to 4/5, and the left one can
					// move to 2/3.
					if (tileTypes[paletteBytes[1]] == tileTypes[paletteBytes[col2]]) {col2 = 5;}
					if (tileTypes[paletteBytes[1]] == tileTypes[paletteBytes[col2]]) {col2 = 5;}
					if (tileTypes[paletteBytes[1]] == tileTypes[paletteBytes[col2]]) {col1 = 3;}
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
					hudImage2 = Image.createImage("/png/hud.png");
					hudData = readResource("/bin/hud.bin", 48);
					barImage = Image.createImage("/png/hud_bar.png");
					// hudData must be read first because the three cached images take their sizes
					// from it; a width byte of 6 at offset 24 gives 6*17 = 102 pixels.
					hudImage = Image.createImage(hudData[24] * 17, hudData[25]);
					drawHeaderRows(hudImage.getGraphics());
					hudBarImage = Image.createImage(hudData[36] * 8, hudData[37]);
					drawSidebar(hudBarImage.getGraphics());
					hudScoreImage = Image.createImage(hudData[4] * 15, hudData[5]);
					drawRows(hudScoreImage.getGraphics());
					break;

				case 5:
					initSinTable();
					angleTable = new byte[520];
					byte[] atan = readResource("/bin/atan.bin", 32);
					// Bytes 24-31 fill the 8-byte tail after the eight 64-byte blocks (8*64 =
					// 512).
					System.arraycopy(atan, 24, angleTable, 512, 8);
					// offsets 0-15 hold 8 pairs of arguments, one pair per 64-byte block of angleTable
					int srcOffset = 0;
					int dstIdx = 0;
					for (int tbl = 0; tbl < 8; tbl++) {
						fillAngleTable(atan, atan[dstIdx], srcOffset, atan[dstIdx + 1]);
						dstIdx += 2;
						srcOffset += 64;
					}
					atan = null;
					System.gc();
					arcTable = new byte[68];
					// Only entries 0-58 start as -1; 59-67 stay 0.
					for (int k = 0; k < 59; k++) {
						arcTable[k] = -1;
					}
					break;

				case 6:
					if (firstLoad) {
						penaltiesImage = Image.createImage("/png/penalties.png");
						penaltiesData = readResource("/bin/penalties.bin", 12);
					}
					if (firstLoad) {
						// Allocated only on the first load; a later load needs them still held,
						// and releaseAssets(true) drops them.
						columnMask = new byte[24][44];
						rightRows = new byte[32][44];
						grid = new byte[2][384];
						board = new int[2][11];
						playerState = new int[19];
						columnBits = new byte[24];
						formBottom = new byte[32];
						playerCounts = new int[2];
						activeRows = new int[2][];
						lastRound = new int[11];
						blockedDirs = new byte[8];
						marks = new int[11];
						binCounts = new byte[32];
					}
					// Refilled on every load: entries 0-1 are 0xE0, 22-23 are 0x0E, the rest 0.
					for (int s = 0; s < 24; s++) {
						if (s < 2) {columnBits[s] = (byte)0xE0;}
						else if (s > 21) {columnBits[s] = (byte)0x0E;}
						else {columnBits[s] = 0x00;}
					}
					// Entries 0-3 are 0x38, 28-31 are 0x83, the rest 0.
					for (int s = 0; s < 32; s++) {
						if (s < 4) {formBottom[s] = 0x38;}
						else if (s > 27) {formBottom[s] = (byte)0x83;}
						else {formBottom[s] = 0x00;}
					}
					break;

				case 7:
					leftMeter = 7;
					flagB = false;
					flagC = false;
					flagA = false;
					kills = 7;
					flagD = false;
					shadowImage = Image.createImage("/png/target.png");
					injuryImage = Image.createImage("/png/injury.png");
					break;

				case 8:
					// Stopping sound has its own catch, so a sound failure cannot abort the final
					// stage.
					try {
						debugOverlay = true;
						SoundPlayer.stopCurrent();
					} catch (Exception e) {}
					initialized = false;
					FontRenderer.fontData = null;
					FontRenderer.fontData = readResource("/bin/font.bin", 844);
					System.gc();
					FontRenderer.colorScheme = 0;
					cloudImage = Image.createImage("/png/higher_pitch_arc.png");
					hillImage = Image.createImage("/png/lower_pitch_arc.png");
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
		// Every stage but 8 advances loadStep and reports not done; stage 8 resets it to 0 and
		// returns true, and any exception drops everything and restarts at stage 0.
		loadStep++;
		return false;
	}

	public static void releaseAssets (boolean allGraphics)
	{
		// The failure path in loadStage calls this before resetting loadStep, so debugOverlay is
		// kept there and cleared only when no load is under way.
		if (loadStep == 0) {
			debugOverlay = false;
		}
		releaseRenderTarget();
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
		arcTable = null;
		hudImage2 = null;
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
			columnMask = null;
			rightRows = null;
			grid = null;
			board = null;
			sampleRing = null;
			playerState = null;
			formBottom = null;
			columnBits = null;
			playerCounts = null;
			if (activeRows != null) {
				activeRows[1] = null;
				activeRows[0] = null;
			}
			activeRows = null;
			lastRound = null;
			blockedDirs = null;
			marks = null;
			binCounts = null;
		}
		System.gc();
	}

	public static void loadForms()
	{
		formsData = readResource("/bin/forms.bin", 385);
	}

	public static void fillFormBits(int goalFlag, byte[] out)
	{
		// A formation is 5 rows of 11 bytes, each a count then up to five (zone, value) pairs; 385
		// bytes hold 7 formations.
		int formIdx = goalFlag * 5;
		out[0] = 0;
		for (int z = 0; z < 5; z++)
		{
			int off = (formIdx + z) * 11;
			byte count = formsData[off + 0];
			for (int i = 0; i < count; i++)
			{
				byte zone = formsData[off + 1 + i * 2];
				byte px = formsData[off + 2 + i * 2];
				// Only out[0] is cleared; other entries keep old values unless a listed zone
				// overwrites them.
				out[zone - 1] = px;
			}
		}
	}

	private static int[] cornerCounts = {0,0,0,0};
	private static int[] fiveCounts = {0,0,0,0,0};

	private static void buildSpriteRows(byte[][] dest1, byte[][] dest2, int formation, int hStrength, int side, int flipZones, int destOffset)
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
			int off2 = (formation * 5 + f) * 11;
			if (formsData[off2 + 0] > maxPlayers) maxPlayers = formsData[off2 + 0];
		}
		int verticalOffset;
		// The fullest line of the formation sets how far the first and last end rows sit from the
		// middle one: 2 strips for five players, 3 for four, 4 for fewer.
		if (maxPlayers > 4) {verticalOffset = 2;} else if (maxPlayers < 4) {verticalOffset = 4;} else {verticalOffset = 3;}

		fiveCounts[0] = 8; fiveCounts[1] = 4; fiveCounts[2] = 0; fiveCounts[3] = -2; fiveCounts[4] = -5;
		// Edits to fiveCounts carry over from one key row to the next, so sr 3 runs with {2, 1, 1,
		// 0, -9}; reordering these ifs changes every later row.
		for (int sr = 0; sr < 4; sr++)
		{
			if (sr == 0) {fiveCounts[2]=-3; fiveCounts[3]=-7; fiveCounts[4]=-9;}
			if (sr == 1) {fiveCounts[2]=-2; fiveCounts[3]=-5; fiveCounts[4]=-9;}
			if (sr == 2) {fiveCounts[0]=5; fiveCounts[1]=2; fiveCounts[2]=1; fiveCounts[3]=0;}
			if (sr == 3) {fiveCounts[0]=2; fiveCounts[1]=1;}

			int strips = 32;
			// Key rows sit on a 32-strip scale stretched to 160 pixels, so sr 0 gives 29*160/32 =
			// 145 and sr 3 gives 160; with flipZones set they mirror to 15 and 0.
			int v = (strips - (3 - sr)) * 160 / strips;
			if (flipZones == 1) v = 160 - v;
			startRows[sr][0] = v;

			for (int j = 0; j < 5; j++)
			{
				int off3 = (formation * 5 + j) * 11;
				byte np = formsData[off3 + 0];
				for (int i = 0; i < np; i++)
				{
					int totalWidth = cornerCounts[sr] + fiveCounts[j];

					if (side == 1)
					{
						byte px = formsData[off3 + 2 + i * 2];
						if (px >= 7 && hStrength == 3) {totalWidth -= 4;}
						else if (px == 1 || px == 3) {totalWidth -= 2;}
						else if (px == 4 || px == 6) {totalWidth -= 1;}
					}
					// hStrength 0 widens by 2 strips; 1 leaves the width unchanged.
					if (hStrength < 2) totalWidth -= (hStrength - 1) << 1;
					if (totalWidth < 4) totalWidth = 4;
					if (totalWidth > 29) totalWidth = 29;

					int totalWidth2 = totalWidth * 160 / 32;
					if (flipZones == 1) totalWidth2 = 160 - totalWidth2;

					byte px2 = formsData[off3 + 1 + i * 2];
					// Zones are 1-based, so zone 1 overwrites the column 0 value set above.
					startRows[sr][px2 - 1] = totalWidth2;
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
				int off3 = (formation * 5 + j) * 11;
				byte np = formsData[off3 + 0];
				for (int i = 0; i < np; i++)
				{
					int dp;
					if (flipZones == 0) dp = np - 1 - i;
					else dp = i;

					int bp;
					// Spreads np players fieldWidth apart around strip 12; for the middle end row,
					// np 4 at width 8 gives 0, 8, 16, 24, clamped to 1..22 and scaled by 96/24 to
					// 4, 32, 64, 88.
					if ((np & 1) == 0) {bp = (82 - 70) + fieldWidth / 2 - (np / 2 * fieldWidth) + dp * fieldWidth;}
					else {bp = (82 - 70) - ((np - 1) / 2) * fieldWidth + dp * fieldWidth;}

					if (etr == 0) bp -= verticalOffset;
					if (etr == 2) bp += verticalOffset;
					if (bp < 1) bp = 1;
					if (bp > 22) bp = 22;

					int bp2 = bp * 96 / strips;
					byte px3 = formsData[off3 + 1 + i * 2];
					endRows[etr][px3 - 1] = bp2;
				}
			}
		}

		// fill 24 rows of dest1 and 32 rows of dest2, interpolating 8 steps between key rows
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
				// When flipped, dest2 is filled from row 31 upward, so the same key rows come out
				// mirrored.
				drop = 31;
				increase = -1;
			}

			for (int a = 0; a < 4; a++)
			{
				dest1[row1][targetRow] = (byte) endRows[0][col];
				dest2[drop][targetRow] = (byte) startRows[0][col];
				row1++;
				drop += increase;
			}

			int va = 0, vb = 0;
			for (int sri = 0; sri < 3; sri++)
			{
				if (sri != 2) {va = endRows[sri][col]; vb = endRows[sri + 1][col];}
				for (int sj = 0; sj < 8; sj++)
				{
					// dest1 blends only two gaps (16 rows) while dest2 blends three (24 rows),
					// giving 4+16+4 = 24 and 4+24+4 = 32 rows in all.
					if (sri != 2) {dest1[row1][targetRow] = (byte) ((va * (8 - sj) + vb * sj) >> 3); row1++;}
					// Linear blend in eighths: from 48 to 64 at step 2 gives (48*6 + 64*2) >> 3 =
					// 52. Values up to 160 do not fit a signed byte and are stored negative, so
					// readers must mask with 0xFF.
					dest2[drop][targetRow] = (byte) ((startRows[sri][col] * (8 - sj) + startRows[sri + 1][col] * sj) >> 3);
					drop += increase;
				}
			}

			for (int b = 0; b < 4; b++)
			{
				dest1[row1][targetRow] = (byte) endRows[2][col];
				dest2[drop][targetRow] = (byte) startRows[3][col];
				row1++;
				drop += increase;
			}

			col++;
			// Each column writes every fourth slot from destOffset, so offsets 0 to 3 interleave
			// four passes and the last write, 3 + 10*4 = 43, stays inside the 44-wide rows.
			targetRow += 4;
		}
	}

	private static void buildRowsForSide(int[] players, byte[][] dest1, byte[][] dest2)
	{
		if (players[0] == 0)
		{
			// When players[0] is 0 the two passes fill slots 0 and 2, otherwise 3 and 1, so both
			// sides can share one pair of tables.
			buildSpriteRows(dest1, dest2, players[1], players[2], 1, players[6], 0);
			buildSpriteRows(dest1, dest2, players[1], players[2], 0, players[6], 2);
		} else
		{
			buildSpriteRows(dest1, dest2, players[1], players[2], 1, players[6], 3);
			buildSpriteRows(dest1, dest2, players[1], players[2], 0, players[6], 1);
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

			// Positions are 16.16 fixed point; the eleven players wait above the pitch at -10, -18
			// ... -90.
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
				// demoValue stays unchanged if the store is empty or unreadable; stored values
				// above 5 are capped.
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
			// The counter stops at 5; the in-memory value is raised before the write, so it stays
			// raised even if saving fails.
			if (demoValue < 5) {
				dos.writeInt(++demoValue);
			} else {
				dos.writeInt(demoValue);
			}
			dos.close();
			byte[] data = baos.toByteArray();
			store = RecordStore.openRecordStore("DEMO", true);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			// Only one record is kept: the first is overwritten when present.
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

		// Mirrored sides flip y around 160, so 155 becomes 5.
		players[9] = baseX << 16;
		players[10] = baseY << 16;

		int dp;
		int fieldWidth = 20;
		int np = players[1] * 5;
		int u8 = 0;
		int row;
		for (row = 0; row < 5; row++)
		{
			u8 = (np + row) * 11;
			int count = formsData[u8 + 0];

			for (int i = 0; i < count; i++)
			{
				if (players[6] == 0) {dp = count - 1 - i;} else {dp = i;}
				byte zoneSlot = formsData[1 + u8 + i * 2];
				int sideIdx = zoneSlot - 1;

				int resultX;
				int resultY;
				if (sideIdx == 9 || sideIdx == 10)
				{
					// At kickoff zones 10 and 11 take fixed spots: the kicking side at 43 and 49
					// on y 81, the other side at 26 and 70 on y 84.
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
						// Players are spread 20 apart around x 48: three land at 28, 48, 68, two
						// at 38 and 58.
						if ((count & 1) == 0) {resultX = 48 + (fieldWidth / 2) - (count / 2 * fieldWidth) + dp * fieldWidth;}
						else {resultX = 48 - ((count - 1) / 2) * fieldWidth + dp * fieldWidth;}
						if (row == 4 && players[0] != team)
						{
							if (resultX > 48) {resultX = 80;} else {resultX = 16;}
						}
						// Row 0 sits at y 135 and row 4 at 87.
						resultY = 135 - row * 12;
						if (!isTeamB)
						{
							// Jitter is -4..+3 on each axis; when isTeamB is set the layout stays
							// exact.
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
