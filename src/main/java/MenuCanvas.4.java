import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuCanvas extends Canvas {
	public static int screenHeight;
	public static String[] menuFiles = {"/bin/menu_en.bin", "/bin/menu_fr.bin", "/bin/menu_de.bin", "/bin/menu_it.bin",
			"/bin/menu_es.bin"};
	public static int[] menuSizes = {10156, 13400, 13000, 13036, 13760};
	public static Image arrowImage;
	public static byte[] menuData;
	private static int[] lineLengths;
	private static byte[] numberBuffer;
	private static byte[] colorIndices;
	public static Font[] fonts;
	private static int[] charWidths;
	private static int screenId;
	private static int labelOffset;
	private static int rowHeight;
	private static int maxScroll;
	private static int firstRow;
	private static int focusIndex;
	private static int charLimit;
	private static int drawFlags;
	private static boolean canScroll;
	private static boolean canSelect;
	private static boolean pendingReload;
	private static boolean inMenu;
	private static int itemCount;
	private static int itemTableOffset;
	private static short[] itemOffsets;
	private static int currentEntry;
	private static int pageLimit;
	public static int dirtyCount;
	private static String placeholderMask = "xxxxxxxxxxxxx88x";
	public static int animFrame;
	public static int scaleStep;
	private static byte scrollPos;
	private static byte counter;
	private static boolean counterEnabled;
	public static byte[][] tableA;
	public static byte[][] rowBuffers;
	public static byte[][] tableB;
	public static byte[] gameBuffer;
	public static int currentLevel;
	private static byte[] scratchBytes;
	private static byte[] activeMap;
	private static byte[] defaultBuffer;
	private static byte[] auxBytes;
	private static int groupCount;
	public static int subState;
	private static int selectedItem;
	public static int difficulty;
	public static boolean loadPending;
	private static int colorCount;
	public static int currentChoice;
	public static int leftValue;
	public static int randomChoice;
	private static int frameCount;
	private static byte[] chosenSlots;
	public static int[] counters;
	public static byte[] flags;
	private static String[][] jumpLabels;
	public static boolean[] changed = {false, false, false, false, false, false};
	public static boolean inSubmenu;
	public static Image bgImage;
	public static Image helpBg;
	private static int scrollIndex = 0;
	public static boolean menuOpen;
	public static Image flagSheet;
	public static int cursorCol;
	public static int cursorRow;
	public static int accumulator = 0;

	private static void handleInput(int t) {
		if ((screenId == 25 || screenId == 0) && t != 0) {
			for (int i = 0; i < 6; i++) {
			}
		}

		prepareScreen(screenId, 5);
		int v = menuOffset(screenId, 2);

		if ((t & 80) != 0) {
			if ((screenId == 0 && focusIndex == 2) || (screenId == 25 && focusIndex == 1)) {
				inSubmenu = true;
				handleEvent(-1, -1);
			} else if (screenId == 0 && focusIndex == 0) {
				screenId = -1;
				menuOpen = true;
				handleEvent(-1, -1);
				return;
			} else if (screenId == 25 && focusIndex == 2) {
				handleEvent(screenId, 9292);
			} else if (screenId == 24 && !GameEngine.gameStarted) {
				loadScene(0, 0);
				handleEvent(-1, -1);
				return;
			} else {
				handleEvent(screenId, v + 10);
			}
		}

		if ((t & 32) != 0) {
			if (inSubmenu) {
				inSubmenu = false;
				handleEvent(-1, -1);
				helpBg = null;
			} else if (screenId == -1) {
				menuOpen = false;
				screenId = 0;
				handleEvent(-1, -1);
				bgImage = null;
				flagSheet = null;
			} else {
				handleEvent(screenId, v + 14);
			}
		}

		if (inSubmenu) {
			if ((t & 4) != 0 && scrollIndex > 0) {
				--scrollIndex;
			}

			if ((t & 8) != 0 && scrollIndex < menuNames.length) {
				++scrollIndex;
			}
		}

		if (screenId == -1) {
			if ((t & 1) != 0) {
				if (cursorRow < 5) {
					// Java's % keeps the sign, so -1 % 6 is -1; the check below wraps it to the
					// last column. Rows 0 to 4 have 6 columns and row 5 has only 2.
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

			if ((t & 2) != 0) {
				if (cursorRow < 5) {
					cursorCol = ++cursorCol % 6;
				} else {
					cursorCol = ++cursorCol % 2;
				}
			}

			if ((t & 4) != 0) {
				if (cursorCol < 2) {
					// Columns 0 and 1 have 6 rows and the rest have 5, so a column change can
					// leave the row needing this wrap.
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

			if ((t & 8) != 0) {
				if (cursorCol < 2) {
					cursorRow = ++cursorRow % 6;
				} else {
					cursorRow = ++cursorRow % 5;
				}
			}

			if ((t & 80) != 0) {
				activeMap = defaultBuffer;
				currentLevel = 0;
				flagSheet = null;
				bgImage = null;
				arrowImage = null;
				// The images are released first so the collector can reclaim their memory before
				// the level loads.
				System.gc();
				loadLevel(currentLevel);
				// The grid is laid out 6 per row; row 5, column 1 gives index 31.
				leftValue = cursorCol + cursorRow * 6;

				// pick an opponent different from the chosen one
				do {
					// The & 255 keeps the value non-negative before the modulo. The loop repeats
					// until the pick differs from the player's choice, so colorCount must be at
					// least 2 or it never ends.
					randomChoice = (GameEngine.nextRandom() & 255) % colorCount;
				} while (randomChoice == leftValue);

				currentChoice = leftValue;
				subState = 3;
				handleEvent(9, 9560);
			} else {
				handleEvent(-1, -1);
			}
			return;
		}

		if (screenId == 25) {
			if ((t & 4) != 0 && --focusIndex < 0) {
				focusIndex = 2;
			}

			if ((t & 8) != 0 && ++focusIndex > 2) {
				focusIndex = 0;
			}

			handleEvent(-1, -1);
			return;
		}

		if (screenId == 19) {
			if ((t & 8) != 0) {
				if (counterEnabled) {
					++counter;
				}

				dirtyCount = 1;
			}

			if ((t & 4) != 0) {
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

		if (screenId == 18 && subState == 5) {
			if ((t & 8) != 0) {
				// The limit shrinks as scaleStep grows: step 0 allows positions up to 4, step 1
				// gives 0, and steps 2 to 4 go negative, so the position cannot advance there.
				if (scrollPos < (16 >> scaleStep >> 1) - 4) {
					++scrollPos;
				}

				charLimit = 0;
				dirtyCount = 1;
			}

			if ((t & 4) != 0) {
				if (scrollPos > 0) {
					--scrollPos;
				}

				charLimit = 0;
				dirtyCount = 1;
			}

			if ((t & 2) != 0) {
				++scaleStep;
				if (scaleStep > 4) {
					scaleStep = 0;
				}

				scrollPos = 0;
				dirtyCount = 1;
			}

			if ((t & 1) != 0) {
				--scaleStep;
				if (scaleStep < 0) {
					scaleStep = 4;
				}

				scrollPos = 0;
				dirtyCount = 1;
			}
		}

		if (maxScroll > 0) {
			// This clears flag values 1 and 2. They are set again below from the current scroll
			// position.
			drawFlags &= -4;
			if ((t & 1) != 0) {
				if (screenId == 18 && subState == 5) {
					charLimit = 0;
				} else {
					labelOffset -= rowHeight;
					if (labelOffset <= 0) {
						labelOffset = 0;
					}

					dirtyCount = 1;
				}
			}

			if ((t & 2) != 0) {
				if (screenId == 18 && subState == 5) {
					charLimit = 0;
				} else {
					labelOffset += rowHeight;
					if (labelOffset > maxScroll) {
						labelOffset = maxScroll;
					}

					dirtyCount = 1;
				}
			}

			if (screenId == 18 && subState == 5) {
				drawFlags |= 1;
				drawFlags |= 2;
			} else {
				if (labelOffset > 0) {
					drawFlags |= 1;
				}

				if (labelOffset < maxScroll) {
					drawFlags |= 2;
				}
			}
		}

		if (itemCount <= 1) {
			int ptr = findEntry(v);
			if (ptr < 0) {
				int limit = 0;
				int off = menuOffset(menuData[v + 2] & 255, 4);
				int count = columnCount(off);
				++off;
				// The cursor skips the 8-byte header, and two header bytes are read behind it.
				// Each column record after that is 18 bytes long.
				off += 7;
				byte b1 = menuData[off - 3];
				byte b2 = menuData[off - 2];

				for (int t2 = 0; t2 < count; ++t2) {
					int br = menuData[off + 13] & 255;
					int t1 = menuData[off + 17] & 255;
					int ix = menuData[v + 6 + t2] & 255;
					int v2 = ix * (charWidths[br] + 1);
					if (t2 == b2) {
						limit = ix - t1 / (charWidths[br] + 1);
						if (limit < 0) {
							limit = 0;
						}

						drawFlags |= 8;
						drawFlags |= 4;
						if (screenId == 18 && subState == 3) {
							limit = colorCount - 4;
						}

						if (screenId == 18 && subState == 5) {
							limit = 20;
						}
					}

					off += 18;
				}

				if ((t & 4) != 0) {
					if (screenId == 18) {
						if (subState == 3) {
							// Adding 7 modulo 8 steps back one frame without producing a negative
							// remainder.
							animFrame = (animFrame + 7) % 8;
						}

						charLimit = 0;
						dirtyCount = 1;
					} else {
						charLimit -= b1;
						dirtyCount = 1;
					}
				}

				if ((t & 8) != 0) {
					if (screenId == 18) {
						if (subState == 3) {
							animFrame = (animFrame + 1) % 8;
						}

						charLimit = 0;
						dirtyCount = 1;
					} else {
						charLimit += b1;
						dirtyCount = 1;
					}
				}

				if (screenId != 18 && charLimit >= limit) {
					charLimit = limit;
					drawFlags &= -9;
				}

				if (screenId == 18 && subState == 5 && scrollPos >= (16 >> scaleStep >> 1) - 4) {
					drawFlags &= -9;
				}

				if (screenId != 18 && charLimit <= 0) {
					charLimit = 0;
					drawFlags &= -5;
				}

				if (screenId == 18 && subState == 3) {
					drawFlags |= 8;
					drawFlags |= 4;
				}
			} else {
				int entry = ptr & 0xffff;
				// The step is the number of columns that fit in the entry's width, minus one.
				int step = (menuData[entry + 17] & 255) / (charWidths[menuData[entry + 13]] + 1) - 1;
				if (reservedByte(screenId, t) == 0) {
					if ((t & 4) != 0 && currentEntry > 0) {
						currentEntry -= step;
						dirtyCount = 1;
					}

					if ((t & 8) != 0 && currentEntry < pageLimit - step) {
						currentEntry += step;
						dirtyCount = 1;
					}
				}
			}
		}

		// Item table rows are 4 bytes: byte 1 is the type, byte 2 the list, and byte 3 the key.
		int row = itemTableOffset + (focusIndex << 2);
		if ((menuData[row + 1] & 255) == 4 || (menuData[row + 1] & 255) == 9) {
			int count = entryCount(menuData[row + 2] & 255);
			int key = menuData[row + 3] & 255;
			if ((t & 1) != 0) {
				--lineLengths[focusIndex];
				if (lineLengths[focusIndex] < 0) {
					lineLengths[focusIndex] = count - 1;
				}

				handleKey(screenId, key, 1, lineLengths[focusIndex]);
				dirtyCount = 2;
			}

			if ((t & 2) != 0) {
				++lineLengths[focusIndex];
				if (lineLengths[focusIndex] >= count) {
					lineLengths[focusIndex] = 0;
				}

				handleKey(screenId, key, 4, lineLengths[focusIndex]);
				dirtyCount = 2;
			}
		}

		row = itemTableOffset + (focusIndex << 2);
		if ((menuData[row + 1] & 255) == 3) {
			int key = menuData[row + 3] & 255;
			if ((t & 1) != 0) {
				handleKey(screenId, key, 1, lineLengths[focusIndex]);
				dirtyCount = 1;
			}

			if ((t & 2) != 0) {
				handleKey(screenId, key, 4, lineLengths[focusIndex]);
				dirtyCount = 1;
			}
		}

		if (screenId == 14) {
			if ((t & 4) != 0) {
				--lineLengths[0];
				if (lineLengths[0] < 0) {
					if (subState == 4) {
						lineLengths[0] = 2;
					} else {
						lineLengths[0] = 1;
					}
				}
			}

			if ((t & 8) != 0) {
				int maxIndex = subState == 4 ? 2 : 1;
				++lineLengths[0];
				if (lineLengths[0] > maxIndex) {
					lineLengths[0] = 0;
				}
			}

			dirtyCount = 1;
			return;
		}

		if (itemCount > 1) {
			int wrapDown;
			int wrapUp;
			if (canScroll) {
				wrapDown = itemCount - 1;
				wrapUp = 0;
			} else {
				wrapDown = 0;
				wrapUp = itemCount - 1;
			}

			// Only bits 4 and 8 move the focus; the branch below tells them apart.
			if ((t & 12) != 0) {
				if ((t & 4) != 0) {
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
					if (focusIndex > itemCount - 1) {
						focusIndex = wrapUp;
					}

					++firstRow;
					if (firstRow > itemCount - 1) {
						firstRow = wrapUp;
					}
				}

				if (screenId != 12 && screenId != 13 && screenId != 3 && screenId != 20 && screenId != 21
						&& screenId != 14) {
					// firstRow + 1 can reach itemCount, which the checks below wrap back into
					// range.
					focusIndex = firstRow + 1;
				} else {
					firstRow = 0;

					// scroll until the focused item fits on screen
					while (itemOffsets[focusIndex] - itemOffsets[firstRow] > screenHeight
							- (charWidths[0] << 2)) {
						++firstRow;
					}
				}

				if (focusIndex > itemCount - 1) {
					focusIndex = focusIndex - itemCount;
				}

				if (focusIndex < 0) {
					focusIndex = focusIndex + itemCount;
				}

				dirtyCount = 1;
			}
		}
	}

	public static void render(Graphics g, int t) {
		// The screen is painted before input is handled, so input changes appear on the following
		// frame.
		paintScreen(g);
		handleInput(t);
		if (loadPending) {
			// The old menu is dropped before the read so both copies are never held at once. If
			// anything throws before loadPending is cleared, the load runs again on the next
			// frame.
			menuData = null;
			try {
				System.gc();
				menuData = GameEngine.readResource(menuFiles[difficulty], menuSizes[difficulty]);
				System.gc();
				onIdle();
				if (currentLevel == 0) {
					gameBuffer = null;
					System.gc();
					loadLevel(currentLevel);
				}
				loadPending = false;
				if (!GameEngine.introShown && GameEngine.introEnabled) {
					GameEngine.introShown = true;
					if (GameEngine.stage < 5) {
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
			GameEngine.pauseRequested = false;
			resetMenu(true);
			GameEngine.frameCounter = 0;
			GameEngine.busy = false;
		}

	}

	private static int formatNumber(int t, int dv, int idx, boolean nl, boolean s) {
		if (t < 0) {
			// A negative number gets a '-' (45). Digits go into colorIndices most significant
			// first, which must hold at least idx bytes.
			numberBuffer[dv++] = 45;
			t = 0 - t;
		}

		int b;
		for (b = 0; b < idx; ++b) {
			colorIndices[idx - 1 - b] = (byte) (t % 10);
			t /= 10;
		}

		for (b = 0; b < idx; ++b) {
			// Leading zeros are dropped unless s is set, but the last digit is always written, so
			// 0 prints "0". -42 with idx 4 prints "-42".
			if (s || colorIndices[b] > 0 || b == idx - 1) {
				numberBuffer[dv++] = (byte) ('0' + colorIndices[b]);
				s = true;
			}
		}

		if (nl) {
			numberBuffer[dv++] = 32;
		}

		// The terminator is not counted in the returned index, so the next call can append over
		// it.
		numberBuffer[dv] = 0;
		return dv;
	}

	private static int copyString(byte[] src, int srcOff, int dstOff, boolean nl) {
		// The length prefix is 16-bit little-endian; bytes 05 00 mean 5 bytes follow.
		int len = src[srcOff + 0] & 255 | (src[srcOff + 1] & 255) << 8;
		srcOff += 2;

		for (int i = 0; i < len; ++i) {
			numberBuffer[dstOff] = src[srcOff];
			++dstOff;
			++srcOff;
		}

		if (nl) {
			numberBuffer[dstOff++] = 32;
		}

		numberBuffer[dstOff] = 0;
		return dstOff;
	}

	public static void updateSound() {
		inMenu = false;
		switch (subState) {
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

		// The accumulator only moves when the gap between the two counters is more than 3.
		int r = counters[0] - counters[1];
		if (r > 3) {
			accumulator += 2;
		} else if (r < -3) {
			accumulator -= 2;
		}

	}

	// big-endian 32-bit read
	private static int readInt(byte[] a, int dv) {
		// Each byte is masked with 255 so sign extension cannot leak into higher bits; bytes FF FF
		// FF FE read as -2.
		return (a[dv + 0] & 255) << 24 | (a[dv + 1] & 255) << 16 | (a[dv + 2] & 255) << 8 | a[dv + 3] << 0 & 255;
	}

	// big-endian 32-bit write
	private static void writeInt(byte[] a, int dv, int v) {
		a[dv + 0] = (byte) (v >> 24 & 255);
		a[dv + 1] = (byte) (v >> 16 & 255);
		a[dv + 2] = (byte) (v >> 8 & 255);
		a[dv + 3] = (byte) (v >> 0 & 255);
	}

	private static void resetMenu(boolean b) {
		int a;
		int t;
		int t2;
		// When the choices differ, the random pick takes slot 0 and the player's pick takes slot
		// 1, and a records that swap.
		if (leftValue != currentChoice) {
			a = 1;
			t2 = randomChoice;
			t = leftValue;
		} else {
			a = 0;
			t2 = leftValue;
			t = randomChoice;
		}

		int j;
		if (b) {
			for (j = 0; j < 6; ++j) {
				changed[j] = false;
			}

			for (j = 0; j < 14; ++j) {
				counters[j] = 0;
			}

			for (j = 0; j < 3; ++j) {
				chosenSlots[j] = -1;
			}

			for (j = 0; j < 16; ++j) {
				flags[j] = 0;
			}

			GameEngine.finished = false;
			frameCount = 0;
			GameEngine.gameStarted = true;
			// Scaling by 256 before dividing by 90 and shifting back keeps the fraction: with
			// groupCount 1 this gives 5*60*256/90 = 853, then 853*1000 >> 8 = 3332; without the
			// scaling, 300/90 would truncate to 3000.
			GameEngine.timeLimit = (groupCount * 2 + 3) * 60 * 256 / 90 * 1000 >> 8;
			GameEngine.setupMatch(subState, t2, t, a);
			// Three label bytes go in after a leading length byte, which is set to 3 below.
			System.arraycopy(toBytes(jumpLabels[currentLevel][t2]), 0, rowBuffers[0], 1, 3);
			System.arraycopy(toBytes(jumpLabels[currentLevel][t]), 0, rowBuffers[1], 1, 3);
			byte[] firstBuffer = rowBuffers[0];
			rowBuffers[1][0] = 3;
			firstBuffer[0] = 3;

			for (j = 0; j < 4; ++j) {
				loadRow(11, j, tableB[j]);
			}

			for (j = 0; j < 10; ++j) {
				loadRow(12, j, tableA[j]);
			}

			if (subState == 4) {
				GameEngine.modeFlag = 2;
				GameEngine.nextState = 9;
				GameEngine.changeState(4);
			} else {
				GameEngine.nextState = 5;
				GameEngine.changeState(4);
			}
		}

		GameEngine.loadTeam(gameBuffer, t2, activeMap, 0, true);
		GameEngine.loadTeam(gameBuffer, t, activeMap, 1, true);
		if (changed[1]) {
			changed[1] = false;

			for (j = 0; j < 11; ++j) {
				// This clears the low 8 bits and then sets the value 1 there, for each of the 11
				// entries.
				GameEngine.playerData[1][j][34] &= -256;
				GameEngine.playerData[1][j][34] |= 1;
			}
		}

		pendingReload = false;
	}
}
