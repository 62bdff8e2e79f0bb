import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that lays out the wrapped menu text and the direction icons,
 * and plays out the rounds of the tournament tables.
 */
class MenuCanvas extends Canvas {
	public static int width, height;

	private static Image imageItems;
	private static byte byItem[];
	private static byte imageBuffer[];
	private static int charWidths[];
	private static int beatIndex;
	private static int requestPage;
	private static int pendingState;
	private static boolean startPressed;
	private static String buttonIds = "xxxxxxxxx8txxxxxxxxxxxxxxxxxxxxxxx88xxxxx88xxx88xxx88xxx88xxx88xxx88";
	public static byte menuData[][];
	public static byte gameBuffer[];
	// scores of each team, 32 entries per round
	private static byte roundScores[];
	private static byte byInput[];
	private static byte byType[];
	private static byte stepVisits[];
	private static byte activeMenu;
	private static boolean winCondition;
	private static byte uiMode;
	// the round being played in the league
	private static byte mediaTracker;

	private static byte deckOrder[] =
		{
			10,4,20,7,8,19,28,25,
			1,14,23,18,17,12,0,21,
			13,11,31,6,3,5,2,15,
			9,26,16,27,24,30,29,22
	};

	public static int gameState;
	public static int hideInformation;
	private static int roundCount;
	private static int colorStep;
	private static byte teamTracker[];

	public static int player;

	public static int[] counters;

	private static byte stepCounts[];
	// the pairings of each league round
	private static byte pairings[][];
	// per team: played, won, drawn, lost, points
	private static short teamStats[][];
	private static String menuItems[][];
	private static String menuLinks[][];
	// the team ranking, filled from index 1
	private static int[] opSteps;
	// the icon image loaded with each menu
	private static Image arrowItems[];

	public static boolean extraSpacing = true;

	// the first line of the text that is drawn
	private static int layoutIndex;
	private static int pageLimit;
	private static boolean loadMenuItems;



	/**
	 * Folds each group of four key codes two apart onto the group's first code; the groups start
	 * every 14 from 21 to 175, so 39 gives 35 and 27 gives 21. Codes outside the groups come back
	 * unchanged.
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


	public static void drawMessage(Graphics g, int line, int start, int x, int y) {
		int i;
		for (i = 0; menuData[line][i++] != 0; ) ;

		extraSpacing = false;

		i = i - 1;

		// step back over the trailing zeros
		while (menuData[line][i] == 0)
			if (menuData[line][--i] != 0) {
				break;
			}
		extraSpacing = true;
	}



	private static void drawDirectionIcons(Graphics graphics, int keyState) {
		int directionalY = (height);
		int directionalX = (width >> 1);

		if ((keyState & 1) != 0) {
			GameUtil.drawFrame(graphics, imageItems, byItem, 0,
				directionalX - ((byItem[0] + (((byItem[12] + 1) >> 1) & 0xfffffe)) + 2),
				directionalY - (byItem[13] + (byItem[1] >> 1)), true);
		}

		if ((keyState & 2) != 0) {
			GameUtil.drawFrame(graphics, imageItems, byItem, 1,
				directionalX + (((byItem[12] + 1) >> 1) & 0xfffffe) + 1,
				directionalY - (byItem[13] + (byItem[1] >> 1)), true);
		}

		if ((keyState & 4) != 0) {
			GameUtil.drawFrame(graphics, imageItems, byItem, 2,
				directionalX - ((byItem[12] + 1) >> 1),
				directionalY - (byItem[13] << 1), true);
		}

		if ((keyState & 8) != 0) {
			GameUtil.drawFrame(graphics, imageItems, byItem, 3,
				directionalX - ((byItem[12] + 1) >> 1),
				directionalY - byItem[13], true);
		}
	}


	private static int reservedByte(int a, int b) {
		return 0;
	}


	/**
	 * Draws str wrapped to width w, one line every charWidths[0] pixels, skipping the first
	 * layoutIndex lines and stopping once the next line would pass y + h. It leaves pageLimit and
	 * requestPage telling whether more lines remain. imageBuffer must hold a whole line's bytes.
	 */
	public static void drawWrappedText(Graphics g, String str,
		int x, int y, int w, int h, boolean b, int align, int bottom) {

		int old_state = layoutIndex;

		byte[] strBuffer = readBytes(str);
		// we want to load up as many char as possible
		int charLimit = strBuffer.length;
		int chrPos = 0;
		int byOffset = 0;
		int lastLineY = 0;
		int limit = 0;
		boolean drawFlag = old_state == 0 ? true : false;
		boolean hwrap = false;
		int lineY;

		// if bottom != 0 then calculate the position of y upwards from it, else let y be head.
		if (bottom != 0) {
			lineY = bottom - charWidths[0];

			while (chrPos < charLimit) {
				int page = 0;
				int chrCount = 0;
				do {
					//keep track of the last space (32), new line (10) or hyphen (45)
					if (strBuffer[chrPos] == 32
					|| strBuffer[chrPos] == 10
					|| strBuffer[chrPos] == 45
					|| chrPos == (charLimit - 1)) {
						page = chrCount;
					}

					//copy the char from the array
					imageBuffer[chrCount] = strBuffer[chrPos];

					// inc counters
					chrPos++;
					chrCount++;

					limit = measureBytes(imageBuffer, 0, chrCount);

					if (limit < w && chrPos == (charLimit - 1)) {
						hwrap = true;
					}

					// continue looping until either we are at the end or the limit is exceeded.
				} while (limit < w && chrPos < charLimit);

				// move up by half a line for each line of text.
				lineY -= charWidths[0] / 2;

				if (hwrap == false && page > 0) {
					if ((chrCount - page) > 0) {
						chrPos -= (chrCount - page);
						if (strBuffer[chrPos] == 32) {
							chrPos++;
						}
					}
				}
			}
			chrPos = 0;
			byOffset = 0;
			lastLineY = 0;
			drawFlag = old_state == 0 ? true : false;
			hwrap = false;
			y = lineY;
		} else {
			lineY = y;
		}
		//-----------------------------------------------------------------------------------
		while (chrPos < charLimit) {
			int page = 0;
			int chrCount = 0;

			// page keeps the index of the last space, newline or hyphen, so drawing page + 1 bytes
			// includes the break character.
			do {
				//keep track of the last space (32), new line (10) or hyphen (45)
				if (strBuffer[chrPos] == 32
				|| strBuffer[chrPos] == 10
				|| strBuffer[chrPos] == 45
				|| chrPos == (charLimit - 1)) {
					page = chrCount;
				}

				//copy the char from the array
				imageBuffer[chrCount] = strBuffer[chrPos];

				// inc counters
				chrPos++;
				chrCount++;

				limit = measureBytes(imageBuffer, 0, chrCount);

				if (limit < w && chrPos == (charLimit - 1)) {
					hwrap = true;
				}

				//continue looping until either we are at the end or the limit is exceeded.
			} while (limit < w && chrPos < charLimit);

			if (drawFlag == true) {
				if (align == 20) {
					drawUtf8Text(g, imageBuffer, 0, page + 1, x, lineY, 20);
				} else if (align == 24) {
					drawUtf8Text(g, imageBuffer, 0, page + 1, x + w, lineY, 24);
				} else {
					drawUtf8Text(g, imageBuffer, 0, page + 1, x + (w / 2), lineY, 17);
				}
			}

			// Rewind to just after the break so the overflowing word starts the next line,
			// skipping one space. No rewind happens when the line reached the next to last byte
			// still fitting.
			if (hwrap == false && page > 0) {
				if ((chrCount - page) > 0) {
					chrPos -= (chrCount - page);
					if (strBuffer[chrPos] == 32) {
						chrPos++;
					}
				}
			}

			// move to the next line and stop drawing once the box is full
			if (drawFlag == true) {
				lineY += charWidths[0];

				if ((lineY + charWidths[0]) >= (y + h)) {
					drawFlag = false;
					lastLineY = (byOffset + 1);
				}
			}

			byOffset++;

			// Lines before layoutIndex are measured but not drawn; drawing starts at that line.
			if (byOffset == old_state) {
				drawFlag = true;
			}
		}

		if (lastLineY == 0) {
			lastLineY = byOffset;
		}

		// With 10 lines, layoutIndex 0 and room for 6, lastLineY is 6 and pageLimit is 11 - 6 = 5.
		// A value of 1 or less means everything fits, so paging is switched off.
		pageLimit = ((byOffset + 1) - (lastLineY - layoutIndex));

		if (pageLimit <= 1) {
			pageLimit = 0;
			requestPage = 0;
		} else {
			requestPage = 1;
		}

		// draw the border if needs be
		if (b == true) {
			g.setClip(0, 0, width, height);
			g.setColor(0x000000);
			g.fillRoundRect(x - 2, y - 3, w + 4, ((lineY - y) + 6 + (charWidths[0] / 2)), 5, 5);
			g.setColor(0x001122);
			g.fillRoundRect(x, y + 2 - 3, w, ((lineY - y) - 4 + 6 + (charWidths[0] / 2)), 5, 5);

			drawWrappedText(g, str, x + 2, y + 2, w, h, false, align, 0);
		}
	}

	/**
	 * -1 allocates the three menu slots, 0 and 1 read a menu from data, and 2 holds a single "Go"
	 * entry. Null data only clears the entry names.
	 */
	private static void loadLevel(byte[] data, int menuType) {
		switch (menuType) {
			case -1:
				menuItems = new String[3][];
				menuLinks = new String[3][];
				break;
			case 0:
			case 1:
				if (data != null) {

					// tempory way to find the length of a string (null term.)
					byte strLength[] = new byte[26];
					int menuCount = data[17];
					menuItems[menuType] = new String[menuCount];
					menuLinks[menuType] = new String[menuCount];

					int temp = 0;
					for (temp = 0; temp < 26; temp++) {
						if (data[temp + 1] == 0) {
							break;
						}
					}

					// data[17] entries of 520 bytes start at offset 42, each with a 26 byte name
					// and a 3 byte link 37 bytes in; entry 2 starts at 42 + 1040 = 1082.
					for (int idx = 0; idx < menuCount; idx++) {
						int offset = 42 + (idx * 520);
						menuItems[menuType][idx] = readString(data, 0 + offset, 26);

						menuLinks[menuType][idx] = readString(data, 37 + offset, 3);
					}

					strLength = null;
					System.gc();
					// free the old image first, memory is already low.
					try {
						arrowItems[menuType] = null;
						System.gc();
						// the image follows the menu entries, prefixed by its length
						temp = 24 + (data[19] * 6) + (data[17] * (40 + (data[18] * 32)));
						int size = (data[temp] & 0xFF) << 24 | (data[temp + 1] & 0xFF) << 16 |
							(data[temp + 2] & 0xFF) << 8 | (data[temp + 3] & 0xFF);
						arrowItems[menuType] = Image.createImage(data, temp + 4, size);
					} catch (Exception e) {
						arrowItems[menuType] = null;
					}
				} else {
					menuItems[menuType] = null;
				}
				break;
			case 2:
				menuItems[2] = new String[1];
				menuItems[2][0] = new String("Go");
				break;
		}
	}



	private static void resetBoard() {
		boolean assigned = false;

		switch (gameState) {
			case 3:
				// roundScores holds three rounds of 32 slots; -1 marks a match not played yet.
				for (byte x = 0; x < 96; x++) {
					// set all cells to -1 (invalid pos)
					roundScores[x] = -1;
				}
				for (byte idx = 0; idx < colorStep; idx++) {
					for (byte byIdx = 0; byIdx < 6; byIdx++) {
						// reset the team stats.
						teamStats[idx][byIdx] = 0;
					}
				}
				// restart at the first round
				mediaTracker = 0;
				break;
			case 5:
				int maxvalue = (colorStep < 16) ? 16 : colorStep;
				for (byte x = 0; x < maxvalue; x++) {
					stepCounts[x] = -1;
				}
				// opSteps is ranked from index 1, so opSteps[colorStep] is the last entry. The
				// lowest index read is colorStep - 15, which needs at least 16 teams.
				for (byte x = 0; x < 16; x += 2) {
					// seed the first 16 slots from the ranking
					if (x < 8) {
						byInput[x] = (byte) opSteps[(colorStep - (x << 1))];
						byType[x] = -1;
						byInput[x + 1] = (byte) opSteps[(colorStep - ((x << 1) + 3))];
						byType[x + 1] = -1;
					} else {
						byInput[x] = (byte) opSteps[(colorStep - (((x - 8) << 1) + 2))];
						byType[x] = -1;
						byInput[x + 1] = (byte) opSteps[(colorStep - (((x - 8) << 1) + 1))];
						byType[x + 1] = -1;
					}

					if (byInput[x] == player || byInput[x + 1] == player) {
						assigned = true;
					}
				}

				if (assigned == false) {
					// the player did not qualify
					uiMode = 17;
					activeMenu = 4;
					mediaTracker = 0;
				} else {
					uiMode = 9;
					activeMenu = 0;
				}

				// byInput tiers sit at 0-15, 16-23, 24-27, 28-31 and 32-35; byType holds the
				// matching scores.
				for (byte pos = 16; pos < 36; pos++) {
					//mark the later rounds as empty
					byInput[pos] = -1;
					byType[pos] = -1;
				}

				break;
		}
		// build the pairings
		buildPairs();
		saveState();
	}


	/**
	 * Returns 0 while the player is still in the current tier's slice and 1 once not; from tier 4
	 * on the slice is 32-34.
	 */
	private static int isRowFilled() {
		int din = 0;

		for (int idx = 0; idx < activeMenu; idx++) {
			din = din + (16 >> idx);
		}

		int range = (byte) ((16 >> activeMenu) + 2);

		if (activeMenu == 3) {
			range = range + 2;
		} else if (activeMenu > 3) {
			range = 3;
			din += 2;
		}

		for (int idx = 0, pos = 0; idx < range; idx++) {
			if (byInput[din + pos] == player) {
				return 0;
			}
			pos++;
		}
		return 1;
	}



	private static int checkWin() {
		int rank = -1;
		int index = 1;

		switch (gameState) {
			case 3:
				sortCandidates();
				// find the player's place in the ranking
				while (deckOrder[opSteps[index]] != player) {
					index++;
				}

				// Positions are counted from 1; with 16 teams and a target of 3, positions 14 to
				// 16 win. The search assumes the player is in the ranking.
				if (teamTracker[hideInformation] > (colorStep - index)) {
					rank = 1;
				}
				break;
			case 5:
				if (activeMenu == 5 && counters[0] > counters[1]) {
					rank = 1;
				}
				break;
		}
		return rank;
	}


	/**
	 * Ranks team indices into opSteps from index 1. The first key sums score + 1 over the three
	 * rounds, so an unplayed -1 adds 0, and the second key is the points column.
	 */
	private static void sortCandidates() {
		short[][] aByGroup = teamStats;
		int[] byRank = opSteps;
		int[] byValue = new int[colorStep + 1];
		int num = 0;

		for (int idx = 0; idx < colorStep; idx++) {
			byRank[idx + 1] = idx & 0xff;
			byValue[idx + 1] = 0;

			for (int pos = 0; pos < 3; pos++) {
				num = roundScores[idx + (pos * 32)] + 1;
				byValue[idx + 1] += num;
			}
		}

		GameUtil.sortByValue(colorStep + 1, byValue, byRank);

		for (int idx = 0; idx < colorStep; idx++) {
			byValue[idx + 1] = aByGroup[byRank[idx + 1]][4] & 0xff;

		}
		GameUtil.sortByValue(colorStep + 1, byValue, byRank);

		byValue = null;
		System.gc();
	}


	private static void buildPairs() {
		switch (gameState) {
			case 5: {
				int din = 0;
				byte byLimit;
				for (byLimit = 0; byLimit < activeMenu; byLimit++) {
					din += (16 >> byLimit);
				}

				if (activeMenu == 3) {
					byLimit = (byte) ((16 >> activeMenu) + 2);
				} else if (activeMenu <= 3) {
					byLimit = (byte) (16 >> activeMenu);
				}

				winCondition = false;

				for (int count = 0; count < byLimit; count++) {
					stepVisits[count] = byInput[din + count];
					if (stepVisits[count] == player) {
						if (activeMenu == 3 && count > 1) {
							winCondition = true;
						}

						if (activeMenu <= 3) {
							// the level id is what ids you compare with.
							int level_id = 0x30 + (din >> 1) + (count >> 1);
							GameUtil.levelId = binaryData[level_id];
						}
					}
				}
				break;
			}
			// Within each block of four, the three rounds pair 0-1 and 2-3, then 0-2 and 3-1, then
			// 3-0 and 1-2, so each team meets the other three once. colorStep must be a multiple
			// of 4.
			case 3: {
				byte[] template = new byte[2];
				for (byte temp = 0; temp < 3; temp++) {
					// clear the flags
					for (byte offset = 0; offset < colorStep; offset++) {
						stepCounts[offset] = -1;
					}

					for (byte idx = 0; idx < colorStep >> 1; idx++) {
						switch (temp) {
							case 0:
								// neighbours play each other.
								template[0] = (byte) (idx * 2);
								template[1] = (byte) (idx * 2 + 1);
								break;
							case 1:
								if ((idx & 1) == 0) {
									template[0] = (byte) (idx * 2);
									template[1] = (byte) (idx * 2 + 2);
								} else {
									template[0] = (byte) (idx * 2 + 1);
									template[1] = (byte) (idx * 2 - 1);
								}
								break;
							case 2:
								if ((idx & 1) == 0) {
									template[0] = (byte) (idx * 2 + 3);
									template[1] = (byte) (idx * 2);
								} else {
									template[0] = (byte) (idx * 2 - 1);
									template[1] = (byte) (idx * 2);
								}
								break;
						}
						pairings[temp][(idx * 2)] = deckOrder[template[0]];
						pairings[temp][(idx * 2) + 1] = deckOrder[template[1]];
					}
				}
				sortCandidates();
				break;
			}
		}
	}

	/**
	 * Columns are played, won, drawn, lost and points; a win gives 3 points and a draw 1. A state
	 * other than 0 to 2 only counts as played.
	 */
	public static void updateStats(byte state, byte p1, byte p2) {
		switch (state) {
			case 0:
				// draw
				teamStats[p1][2]++;
				teamStats[p1][4]++;

				teamStats[p2][2]++;
				teamStats[p2][4]++;
				break;
			case 1:
				// player 1 win
				teamStats[p1][1]++;
				teamStats[p1][4] += 3;

				teamStats[p2][3]++;
				teamStats[p2][4] += 0;
				break;
			case 2:
				// player 2 won
				teamStats[p1][3]++;
				teamStats[p1][4] += 0;

				teamStats[p2][1]++;
				teamStats[p2][4] += 3;
				break;
		}
		teamStats[p1][0]++;
		teamStats[p2][0]++;
	}


	public static int advanceTurn() {
		byte byCount = -1;
		byte cardA = -1;
		byte cardB = -1;

		switch (gameState) {
			case 3:
				for (int pair = 0; pair < colorStep / 2; pair++) {
					cardA = pairings[mediaTracker][pair << 1];
					cardB = pairings[mediaTracker][(pair << 1) + 1];

					byCount = comparePair(cardA, cardB);
					updateStats(byCount, cardA, cardB);

					if (cardA != player && cardB != player) {
						if (byCount == 0) {
							// Matches without the player get a random winner score of 1 to 5. The
							// loser gets winner minus 0 to winner - 1, lowered by one if equal, so
							// it ends below the winner: 3 and 0 give 3, which becomes 2.
							roundScores[cardA + (mediaTracker * 32)] = (byte) ((GameUtil.nextRandom() & 0xff) % 5 + 1);
							roundScores[cardB + (mediaTracker * 32)] = roundScores[cardA + (mediaTracker * 32)];
						} else if (byCount == 1) {
							roundScores[cardA + (mediaTracker * 32)] = (byte) ((GameUtil.nextRandom() & 0xff) % 5 + 1);
							roundScores[cardB + (mediaTracker * 32)] = (byte) (roundScores[cardA + (mediaTracker * 32)] - ((GameUtil.nextRandom() & 0xff) % roundScores[cardA + (mediaTracker * 32)]));
							if (roundScores[cardB + (mediaTracker * 32)] == roundScores[cardA + (mediaTracker * 32)]) {
								roundScores[cardB + (mediaTracker * 32)]--;
							}
						} else {
							roundScores[cardB + (mediaTracker * 32)] = (byte) ((GameUtil.nextRandom() & 0xff) % 5 + 1);
							roundScores[cardA + (mediaTracker * 32)] = (byte) (roundScores[cardB + (mediaTracker * 32)] - ((GameUtil.nextRandom() & 0xff) % roundScores[cardB + (mediaTracker * 32)]));
							if (roundScores[cardA + (mediaTracker * 32)] == roundScores[cardB + (mediaTracker * 32)]) {
								roundScores[cardA + (mediaTracker * 32)]--;
							}
						}
					} else {
						roundScores[cardA + (mediaTracker * 32)] = GameUtil.matchScore[0];
						roundScores[cardB + (mediaTracker * 32)] = GameUtil.matchScore[1];
					}
				}
				sortCandidates();
				mediaTracker++;
				// Returns 1 after the last league round, once the result screen is chosen.
				if (mediaTracker >= roundCount) {
					if (checkWin() > 0) {
						uiMode = 15;
					} else {
						uiMode = 17;
					}

					pendingState = 18;
					loadMenuItems = true;
					return 1;
				}
				break;
			case 5: {
				int din = 0;
				int row = 0;
				// row is where the current tier starts and din where the next one starts.
				for (int x = 0; x < activeMenu + 1; x++) {
					din += (16 >> x);
					// if not the last indexed result
					if (x < activeMenu) {
						row += (16 >> x);
					}
				}

				int cardPos = (16 >> activeMenu);

				if (activeMenu == 3) {
					cardPos = cardPos + 2;
				}

				for (int x = 0; x < cardPos; x += 2) {
					byCount = comparePair(stepVisits[x], stepVisits[x + 1]);
					if (stepVisits[x] != player && stepVisits[x + 1] != player) {
						// In the cup a result of 2 means the second team won; there are no draws.
						if (byCount != 0 && byCount != 1) {
							byType[row + x + 1] = (byte) ((GameUtil.nextRandom() & 0xff) % 5 + 1);
							byType[row + x] = (byte) (byType[row + x + 1] - ((GameUtil.nextRandom() & 0xff) % byType[row + x + 1]));
							if (byType[row + x] == byType[row + x + 1]) {
								byType[row + x]--;
							}
						} else {
							byType[row + x] = (byte) ((GameUtil.nextRandom() & 0xff) % 5 + 1);
							byType[row + x + 1] = (byte) (byType[row + x] - ((GameUtil.nextRandom() & 0xff) % byType[row + x]));
							if (byType[row + x + 1] == byType[row + x]) {
								byType[row + x + 1]--;
							}
						}
					} else {
						byType[row + x] = GameUtil.matchScore[0];
						byType[row + x + 1] = GameUtil.matchScore[1];
					}
					// determine which value is the best and copy it up to the next tier
					if (activeMenu < 2) {
						byInput[din + (x >> 1)] = (byCount != 0 && byCount != 1) ? stepVisits[x + 1] : stepVisits[x];
					} else if (activeMenu == 2) {
						byInput[din + (x >> 1)] = (byCount != 0 && byCount != 1) ? stepVisits[x + 1] : stepVisits[x];
						byInput[din + (x >> 1) + 2] = (byCount != 0 && byCount != 1) ? stepVisits[x] : stepVisits[x + 1];
					} else {
						byInput[din + x + 2] = (byCount != 0 && byCount != 1) ? stepVisits[x + 1] : stepVisits[x];
						byInput[din + x + 3] = (byCount != 0 && byCount != 1) ? stepVisits[x] : stepVisits[x + 1];
					}
				}

				activeMenu = (byte) (activeMenu + 1);

				if (checkWin() > 0) {
					mediaTracker = 0;
					activeMenu = 0;
					pendingState = 15;
					beatIndex = 0;
					return 1;
				}
				// The player is no longer in the new tier, so uiMode keeps the last tier reached.
				if (isRowFilled() > 0) {
					uiMode = (byte) (activeMenu - 1);
					activeMenu = 0;
					pendingState = 17;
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


	private static byte comparePair(byte c1, byte c2) {
		byte byReturn = -1;

		switch (gameState) {
			case 3:
				if (c1 != player && c2 != player) {
					byReturn = (byte) ((GameUtil.nextRandom() & 0xff) % 3);
				} else {
					// Player matches take their result from GameUtil.matchScore.
					if (GameUtil.matchScore[0] == GameUtil.matchScore[1]) {
						// draw
						byReturn = 0;
					} else {
						byReturn = ((GameUtil.matchScore[0] > GameUtil.matchScore[1]) ? (byte) 1 : (byte) 2);
					}
				}
				break;
			case 5:
				// A team id at or above colorStep loses without playing.
				if (c1 >= colorStep) {
					byReturn = 2;
				} else if (c2 >= colorStep) {
					byReturn = 1;
				} else if (c1 != player && c2 != player) {
					byReturn = (estimateOutcome(c1, c2) == c1 ? (byte) 1 : (byte) 2);
				} else {
					byReturn = ((GameUtil.matchScore[0] > GameUtil.matchScore[1]) ? (byte) 1 : (byte) 2);
				}
				break;
		}
		return byReturn;
	}


	private static int estimateOutcome(int p1, int p2) {
		int limit = 0;
		int [] byMarks = new int[2];
		int [][] mask_board = new int[2][5];

		byMarks[0] = 0;
		byMarks[1] = 0;
		// animate a battle sequence.

		limit = 24 + (gameBuffer[19] * 6);

		// get the skill values of the team
		for (int idx = 0; idx < 5; idx++) {
			mask_board[0][idx] = gameBuffer[limit + (p1 * 360) + 22 + idx];
			mask_board[1][idx] = gameBuffer[limit + (p1 * 360) + 22 + idx];
		}

		// Each side plays 7 to 14 exchanges; reaching offset 5 scores with a chance of about 191
		// in 256.
		int beatCount = 7 + (GameUtil.nextRandom() & 7);
		// loop the exchanges
		for (int counter = 0; counter < 2; counter++) {
			int p = counter;
			int offset = 2;
			for (int idx = 0; idx < beatCount; idx++) {
				if ((mask_board[p][offset] + (GameUtil.nextRandom() >> 7 & 7) + 2) >= (mask_board[p ^ 1][4 - offset] + (GameUtil.nextRandom() & 7))) {
					offset++;
					if (offset == 5) {
						if (((GameUtil.nextRandom() >> 9) & 0xFF) > 64) {
							byMarks[counter] += 1;
							offset = 2;
						} else {
							offset = 1;
						}
						// the ball goes to the other side
						p = p ^ 1;
					}
				} else {
					p = p ^ 1;
					offset = 4 - offset;

					if (offset <= 0) {
						offset = 1;
					}
				}
			}
		}

		// if it is still a dead lock then pick a winner at random.
		if (byMarks[0] == byMarks[1]) {
			if (byMarks[0] + (GameUtil.nextRandom() >> 7 & 7) > (byMarks[1] + (GameUtil.nextRandom() & 7))) {
				byMarks[0]++;
			} else {
				byMarks[1]++;
			}
		}

		// free un-nessarry memory
		mask_board = null;
		byMarks = null;
		System.gc();

		return (p1 > p2) ? p1 : p2;
	}


}
