import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

class MenuCanvas extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int colorScheme;
    public static Font[] fonts;
    private static int[] charWidths;
    private static int charLimit;
    private static int drawFlags;
    private static int[] columnOffsets;
    public static int animFrame;
    public static int actionCount;
    private static byte scrollPos;
    private static byte counter;
    private static boolean counterEnabled;
    public static int currentLevel;
    private static byte[] candidateColors;
    private static byte[] codeBuffer;
    private static byte[] codeMarks;
    private static byte[] tempBuffer;
    private static byte mode;
    private static byte currentRow;
    private static byte currentColumn;
    private static byte mode2;
    private static int startValue;
    private static int endValue;
    private static byte[] dataA;
    private static byte[] alternateMap;

    private static byte[] permutation = {10, 4, 20, 7, 8, 19, 28, 25, 1, 14, 23, 18, 17, 12, 0, 21, 13, 11, 31, 6, 3, 5, 2, 15, 9, 26, 16, 27, 24, 30, 29, 22};
    private static int groupCount;
    public static int soundOn;
    public static int difficulty;
    public static int branchIndex;
    public static int difficulty2;
    private static int maxRows;
    private static int colorCount;
    private static int valueD;
    private static byte[] teamFlags;
    public static int currentChoice;
    private static byte[][] candidatePairs;
    private static short[][] pairStats;
    private static String[][] labels;
    private static String[][] jumpLabels;

    private static int[] indexOrder;

    public static int difficultyOffset = 0;
    private static String layoutPattern = "x0xxx0xxxxxxxxxxxxxxx0xxxx0xxx0xxx0xxx0xx";
    private static String layoutPatternShort = "x0xxxxxxxxxxxxxxx0xxxxx";

    private static void drawLineup(Graphics graphics) {
        colorScheme = 0;
        int x = 0;
        int y = 8;
        colorScheme = 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        // The bar starts 10 pixels left of x, so its left rounded corners fall outside the clip
        // and only the right end shows rounded.
        graphics.fillRoundRect(x - 10, y, screenWidth - 27, 20, 5, 5);
        colorScheme = 1;
        drawEntry(graphics, 126, x + 5, y + 5, 20);
        y += charWidths[0] * 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int width = measureEntry(fonts[0], lookupIndex(3, animFrame)) + fonts[0].stringWidth("xx");
        graphics.setColor(0);
        graphics.fillRoundRect(x - 10, y, width + 4 + 10, 16, 5, 5);
        drawEntryAt(graphics, lookupIndex(3, animFrame), x + 5, y + 5, 20);
        y += 22 + (charWidths[0] / 2);
        int idx0 = animFrame * 4;
        // Drawing starts at block counter, so earlier blocks are scrolled away; there are three
        // blocks in all.
        for (int i = counter; i < 3; i++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(x, y, screenWidth, charWidths[0] + 2);
            graphics.setColor(4386);
            graphics.fillRect(x, y + 1, screenWidth, charWidths[0]);
            colorScheme = 0;
            drawEntryAt(graphics, lookupIndex(23, i), x + 5, y - (charWidths[0] >> 2) + 5, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            y += charWidths[0] + 8;
            // This flags that more content lies below when four more rows would not fit. The next
            // check stops drawing entirely when even two would not fit.
            if (y + (charWidths[0] + 2) * 4 > screenHeight - charWidths[0]) {
                counterEnabled = true;
            }
            if (y + (charWidths[0] + 2) * 2 > screenHeight - charWidths[0]) {
                counterEnabled = true;
                break;
            }

            for (int j = 0; j < 4; j++) {
                graphics.setColor(0);
                graphics.fillRect(x, y, screenWidth, charWidths[0] + 2);
                graphics.setColor(1122867);
                graphics.fillRect(x, y + 1, screenWidth, charWidths[0]);
                // candidatePairs holds four entries per animFrame, so idx0 + j picks the current
                // group's four.
                if (candidatePairs[i][idx0 + j] == currentChoice) {
                    colorScheme = 1;
                } else {
                    colorScheme = 2;
                }
                byte[] name = toBytes(jumpLabels[currentLevel][candidatePairs[i][idx0 + j]]);
                drawUtf8Text(graphics, name, 0, name.length, screenWidth / 8, y - charWidths[0] / 4 + 5, 20);
                // candidateColors holds three blocks of 32, one per candidate block i; -1 is shown
                // as "---".
                byte[] data = candidateColors[candidatePairs[i][idx0 + j] + i * 32] != -1 ? toBytes(new StringBuffer().append("").append(candidateColors[candidatePairs[i][idx0 + j] + i * 32]).toString()) : toBytes("---");
                drawUtf8Text(graphics, data, 0, data.length, screenWidth * 7 / 8, y - charWidths[0] / 4 + 5, 24);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Rows come in pairs, with a wider gap after every second row.
                if ((j & 1) != 0) {
                    y += charWidths[0] + 8;
                } else {
                    y += charWidths[0] + 1;
                }
                if (y + (charWidths[0] + 1) > screenHeight - charWidths[0]) {
                    counterEnabled = true;
                    break;
                }
            }
            if (y + (charWidths[0] + 8) > screenHeight - charWidths[0]) {
                counterEnabled = true;
                break;
            } else {
                counterEnabled = false;
            }
        }
        // Bit 8 is set when drawing was cut off at the bottom and bit 4 when counter > 0; both are
        // passed to drawDirectionIcons.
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
        byte[] data = null;
    }

    private static void drawPlayerList(Graphics graphics, int xMin, int index) {
        int y = 0;
        // Scales xMin by 120/256; for example xMin 256 gives 120.
        int xMax = xMin * 120 >> 8;
        int y2 = 80;
        // Moves the list up by charLimit rows of (charWidths[2]/2 + 1) pixels each; with charLimit
        // 0 it starts at y 80.
        int topY = y2 - charLimit * ((charWidths[2] >> 1) + 1);
        if (charLimit == 0) {
            topY = y2;
        }
        buildColumns(fonts[0], layoutPattern);
        int startY = 0;

        for (int i = 0; i < colorCount; i++) {
            boolean od = false;
            for (int j = 0; j < 4; j++) {
                // indexOrder is read backwards from indexOrder[colorCount], so it needs colorCount
                // + 1 entries. A row is shown only if its entry is one of the four permutation
                // values for the current animFrame; the 32 values form 8 groups of four.
                if (indexOrder[colorCount + 1 - (i + 1)] == permutation[animFrame * 4 + j]) {
                    od = true;
                }
            }
            if (od) {
                graphics.setClip(0, 14, screenWidth, screenHeight - 10 + 4);
                int bottomY = topY + ((charWidths[2] >> 1) + 1) * startY;
                // Rows that would fall outside the screen are skipped without taking a row slot.
                if (bottomY >= 0 && bottomY + ((charWidths[2] >> 1) + 1) <= screenHeight) {
                    graphics.setColor(0);
                    graphics.fillRect(0, topY + ((charWidths[2] >> 1) + 1) * (startY + 1), screenWidth, (charWidths[2] >> 1) + 2);
                    if ((startY & 1) == 0) {
                        graphics.setColor(1122867);
                    } else {
                        graphics.setColor(2241348);
                    }
                    graphics.fillRect(0, topY + ((charWidths[2] >> 1) + 1) * (startY + 1) + 1, screenWidth, charWidths[2] >> 1);
                    if (indexOrder[colorCount + 1 - (i + 1)] == currentChoice) {
                        colorScheme = 1;
                    } else {
                        colorScheme = 2;
                    }
                    int k = 1;

                    // draw the row's columns while they still fit on screen
                    for (int idx = 0; idx < 7 && xMax + y + columnOffsets[idx] <= screenWidth; idx++) {
                        byte[] blocks;
                        if (idx == 0) {
                            blocks = toBytes(new String(new StringBuffer().append("").append(startY + 1).toString()));
                        } else if (idx == 1) {
                            blocks = toBytes(labels[currentLevel][indexOrder[colorCount + 1 - (i + 1)]]);
                        } else {
                            // Columns 2 to 6 show pairStats entries 0 to 4 for that row.
                            blocks = toBytes(new String(new StringBuffer().append("").append(pairStats[indexOrder[colorCount + 1 - (i + 1)]][idx - 2]).toString()));
                        }
                        drawUtf8Text(graphics, blocks, 0, blocks.length, xMax + y + columnOffsets[idx], topY + ((charWidths[2] >> 1) + 1) * (startY + 1) - 3 + k + 3, 20);
                        byte[] data = null;
                    }
                    startY++;
                }
            }
        }

        colorScheme = 0;
        int rowY = topY + (charWidths[0] >> 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        // The header bar sits one row height above topY.
        graphics.fillRect(0, rowY + ((charWidths[2] >> 1) + 1) * -1, screenWidth, 18);
        graphics.setColor(4386);
        graphics.fillRect(0, rowY + ((charWidths[2] >> 1) + 1) * -1 + 2, screenWidth, 14);

        for (int l = 0; l < 7; l++) {
            drawEntryAt(graphics, lookupIndex(6, l), xMax + y + columnOffsets[l], rowY + ((charWidths[2] >> 1) + 1) * -1 + 1 + 3, 20);
        }

        colorScheme = 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRoundRect(-10, 8, screenWidth - 27, 20, 5, 5);
        colorScheme = 1;
        drawEntryAt(graphics, lookupIndex(9, 1), 5, 11, 20);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int width = measureEntry(fonts[0], lookupIndex(3, animFrame)) + fonts[0].stringWidth("xx");
        graphics.setColor(0);
        graphics.fillRoundRect(-10, 48, width + 4 + 10, 16, 5, 5);
        drawEntryAt(graphics, lookupIndex(3, animFrame), 5, 51, 20);
        byte[] data = null;
    }

    private static void drawTactics(Graphics graphics, int xMin, int index) {
        int type = 0;
        int v = 0;
        int xMax = xMin * 120 >> 8;
        int y = 72;
        int y2 = 72;
        int n = 0;

        // n is the start of this level in codeBuffer: the sum of the earlier level sizes. That
        // gives 0, 16, 24 and 28 for actionCount 0 to 3; level 4 adds 2 more and starts at 32. Its
        // three rows use 32 to 34, the last of the 35 entries.
        for (int i = 0; i < actionCount; i++) {
            n += 16 >> i;
        }

        // Rows per level are 16, 8, 4 for actionCount 0 to 2. Level 3 is widened from 2 to 4 rows
        // and level 4 uses 3 rows.
        int rowCount = 16 >> actionCount;
        if (actionCount == 3) {
            // With actionCount 3 the first pair of rows already starts one gap down.
            type++;
            rowCount = 4;
        }

        if (actionCount == 4) {
            n += 2;
            rowCount = 3;
        }

        buildColumns(fonts[0], layoutPatternShort);

        for (int i = 0; i < rowCount; i++) {
            graphics.setClip(0, 14, screenWidth, screenHeight - 10 + 4);
            // type counts the pairs of rows drawn so far and adds a 7-pixel gap after each pair.
            int j = y + ((charWidths[2] >> 1) + 1) * i + 7 * type;

            if (j >= 0 && j + ((charWidths[2] >> 1) + 1) <= screenHeight - charWidths[0]) {
                graphics.setColor(0);
                if (actionCount < 3) {
                    // Rows past the end of the level's entries, after the scroll offset of two
                    // rows per step, get no background.
                    if (i + (scrollPos << 1) < 16 >> actionCount || actionCount == 3 && i + (scrollPos << 1) < (16 >> actionCount) + 2) {
                        graphics.fillRect(-0, y + ((charWidths[2] >> 1) + 1) * i + 7 * type - 1, screenWidth, (charWidths[2] >> 1) + 1 + 2);
                    }

                    if ((i & 1) == 0) {
                        graphics.setColor(1122867);
                    } else {
                        graphics.setColor(2241348);
                    }

                    if (i + (scrollPos << 1) < 16 >> actionCount || actionCount == 3 && i + (scrollPos << 1) < (16 >> actionCount) + 2) {
                        graphics.fillRect(0, y + ((charWidths[2] >> 1) + 1) * i + 7 * type, screenWidth, (charWidths[2] >> 1) + 1);
                    }
                } else if (actionCount != 4) {
                    if (i + (scrollPos << 1) < 16 >> actionCount || actionCount == 3 && i + (scrollPos << 1) < (16 >> actionCount) + 2) {
                        graphics.fillRect(0, y2 + ((charWidths[2] >> 1) + 1) * i + 21 * type - 1, screenWidth, (charWidths[2] >> 1) + 1 + 2);
                    }

                    if ((i & 1) == 0) {
                        graphics.setColor(1122867);
                    } else {
                        graphics.setColor(2241348);
                    }

                    if (i + (scrollPos << 1) < 16 >> actionCount || actionCount == 3 && i + (scrollPos << 1) < (16 >> actionCount) + 2) {
                        graphics.fillRect(0, y2 + ((charWidths[2] >> 1) + 1) * i + 21 * type, screenWidth, (charWidths[2] >> 1) + 1);
                    }

                    if ((i & 1) == 0) {
                        graphics.setColor(0);
                        graphics.fillRoundRect(-10, y2 + ((charWidths[2] >> 1) + 1) * i + 21 * type - ((charWidths[2] >> 1) + 1), screenWidth / 2 + 10, (charWidths[2] >> 1) + 1, 5, 5);
                    }
                } else {
                    // Shifts the level-4 boxes down by a quarter character height; the translate
                    // at the end of this branch undoes it, so later drawing is unaffected.
                    graphics.translate(0, charWidths[0] >> 2);
                    graphics.setColor(0);
                    graphics.fillRoundRect(-10, screenHeight / 3 + (charWidths[0] + 4 + 1) * (i * 2) - (charWidths[0] + 4 + 1), (screenWidth * 3 >> 1) + 10, (charWidths[2] >> 1) + 1 + 2, 5, 5);
                    graphics.fillRect(0, screenHeight / 3 + (charWidths[0] + 4 + 1) * (i * 2), screenWidth, (charWidths[2] >> 1) + 1 + 2);
                    if (i == 0) {
                        graphics.setColor(2241348);
                    } else {
                        graphics.setColor(1122867);
                    }

                    graphics.fillRect(0, screenHeight / 3 + (charWidths[0] + 4 + 1) * (i * 2) + 1, screenWidth, (charWidths[2] >> 1) + 1);
                    graphics.translate(0, -(charWidths[0] >> 2));
                }

                // The row matching currentChoice is drawn in colour scheme 1, all other rows in
                // scheme 2.
                if (codeBuffer[n + i + (scrollPos << 1)] == currentChoice) {
                    colorScheme = 1;
                } else {
                    colorScheme = 2;
                }

                int k = 0;

                // draw the name and value columns while they still fit on screen
                for (int l = 0; l < 2 && xMax + v + columnOffsets[l] <= screenWidth; l++) {
                    byte[] data;
                    if (l == 0) {
                        if (codeBuffer[n + i + (scrollPos << 1)] != -1) {
                            data = toBytes(labels[currentLevel][codeBuffer[n + i + (scrollPos << 1)]]);
                        } else {
                            data = toBytes(new String(" --- "));
                        }
                    } else if (codeMarks[n + i + (scrollPos << 1)] != -1) {
                        data = toBytes(new String(new StringBuffer().append("").append(codeMarks[n + i + (scrollPos << 1)]).toString()));
                    } else if (actionCount != 4) {
                        data = toBytes(new String(" --- "));
                    } else {
                        data = toBytes(new String(" "));
                    }

                    if (actionCount < 3) {
                        if (i + (scrollPos << 1) < 16 >> actionCount || actionCount == 3 && i + (scrollPos << 1) < (16 >> actionCount) + 2) {
                            if (l == 0) {
                                drawUtf8Text(graphics, data, 0, data.length, xMax + v + columnOffsets[l], y + ((charWidths[2] >> 1) + 1) * i + 7 * type - 3 + k, 20);
                            } else {
                                drawUtf8Text(graphics, data, 0, data.length, screenWidth - 5, y + ((charWidths[2] >> 1) + 1) * i + 7 * type - 3 + k, 24);
                            }
                        }
                    } else if (actionCount == 4) {
                        drawUtf8Text(graphics, data, 0, data.length, 5, screenHeight / 3 + (charWidths[0] + 4 + 1) * (i * 2), 20);
                    } else if (i + (scrollPos << 1) < 16 >> actionCount || actionCount == 3 && i + (scrollPos << 1) < (16 >> actionCount) + 2) {
                        if (l == 0) {
                            drawUtf8Text(graphics, data, 0, data.length, xMax + v + columnOffsets[l], y2 + ((charWidths[2] >> 1) + 1) * i + 21 * type - 3 + k, 20);
                        } else {
                            drawUtf8Text(graphics, data, 0, data.length, screenWidth - 5, y2 + ((charWidths[2] >> 1) + 1) * i + 21 * type - 3 + k, 24);
                        }
                    }

                    data = null;
                }

                if (actionCount == 3) {
                    colorScheme = 2;
                    if (i == 0) {
                        drawEntryAt(graphics, lookupIndex(20, 6), 5, y2 + ((charWidths[2] >> 1) + 1) * i + 21 * type - 3 + k - ((charWidths[2] >> 1) + 1), 20);
                    } else if (i == 2) {
                        drawEntryAt(graphics, lookupIndex(20, 7), 5, y2 + ((charWidths[2] >> 1) + 1) * i + 21 * type - 3 + k - ((charWidths[2] >> 1) + 1), 20);
                    }
                } else if (actionCount == 4) {
                    colorScheme = 0;
                    drawEntryAt(graphics, lookupIndex(4, i), 5, screenHeight / 3 + (charWidths[0] + 4 + 1) * (i * 2) - (charWidths[0] + 4 + 1), 20);
                }

                // In level 4 every row is followed by a gap; elsewhere only every second row is.
                if ((i & 1) != 0 || actionCount == 4) {
                    type++;
                }
            }
        }

        colorScheme = 0;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRoundRect(-10, 8, screenWidth - 27, 20, 5, 5);
        colorScheme = 1;
        if (actionCount != 4) {
            drawEntry(graphics, 59, 5, 8, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int w = measureEntry(fonts[0], lookupIndex(20, actionCount)) + fonts[0].stringWidth("xx");
            graphics.setColor(0);
            graphics.fillRoundRect(-10, 33, w + 4 + 10, 20, 5, 5);
            drawEntryAt(graphics, lookupIndex(20, actionCount), 5, 33, 20);
            colorScheme = 0;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 53, screenWidth, 16);
            graphics.setColor(4386);
            graphics.fillRect(0, 54, screenWidth, 14);
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the value column lines up against the
            // right edge.
            drawEntryAt(graphics, lookupIndex(5, 0), xMax + v + columnOffsets[0], 52, 20);
            drawEntryAt(graphics, lookupIndex(5, 1), screenWidth - 5, 52, 24);
        } else {
            drawEntryAt(graphics, lookupIndex(20, actionCount), 5, 8, 20);
        }

        byte[] data = null;
    }

    /**
     * Records in columnOffsets the pixel x where each run of non-'x' characters starts, measured
     * as the width of the pattern prefix before it. layoutPattern has 7 such runs and
     * layoutPatternShort has 2, so columnOffsets needs at least 7 slots.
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

    private static int loadState() {
        RecordStore store = null;
        int result = 0;
        try {
            // The record layout below must match saveState field for field. The fields fill 1108
            // bytes: 7 single bytes, 4 ints (16), candidatePairs 3×32 (96), pairStats 32×6 ints
            // (768), mode and mode2, endValue (4), codeBuffer 35, codeMarks 35, tempBuffer 16,
            // candidateColors 96, dataA 16, alternateMap 16, then difficulty2. The remaining 416
            // of the 1524 bytes are unused.
            byte[] buf = new byte[1524];
            store = RecordStore.openRecordStore("FIFAWC06StrEFIGS", false);
            // Only the first record the enumeration returns is read; saveState keeps the store at
            // a single record by deleting it before each write.
            store.getRecord(store.enumerateRecords((RecordFilter) null, (RecordComparator) null, false).nextRecordId(), buf, 0);
            int index = 0;
            soundOn = buf[index++] & 0xFF;
            difficulty = buf[index++] & 0xFF;
            // Maps difficulty 0 to 0, 1 to 10, and any other value to 20.
            difficultyOffset = difficulty == 0 ? 0 : difficulty == 1 ? 10 : 20;
            groupCount = buf[index++] & 0xFF;
            currentRow = (byte) (buf[index++] & 0xFF);
            currentColumn = (byte) (buf[index++] & 0xFF);
            branchIndex = buf[index++] & 0xFF;
            // branchIndex comes straight from the record, so it must be a valid index into
            // teamFlags or the load stops here.
            teamFlags[branchIndex] = (byte) (buf[index++] & 0xFF);
            startValue = readInt(buf, index);
            index += 4;
            maxRows = readInt(buf, index);
            index += 4;
            colorCount = readInt(buf, index);
            index += 4;
            valueD = readInt(buf, index);
            index += 4;
            for (int c = 0; c < 3; c++) {
                System.arraycopy(buf, index, candidatePairs[c], 0, 32);
                index += 32;
            }
            for (int c = 0; c < 32; c++) {
                for (int j = 0; j < 6; j++) {
                    // Each stat was written as a 4-byte int; masking to 16 bits and casting back
                    // restores the original short, including negative values.
                    pairStats[c][j] = (short) (readInt(buf, index) & 0xFFFF);
                    index += 4;
                }
            }
            mode = (byte) (buf[index++] & 0xFF);
            mode2 = (byte) (buf[index++] & 0xFF);
            endValue = readInt(buf, index);
            index += 4;
            System.arraycopy(buf, index, codeBuffer, 0, 35);
            index += 35;
            System.arraycopy(buf, index, codeMarks, 0, 35);
            index += 35;
            System.arraycopy(buf, index, tempBuffer, 0, 16);
            index += 16;
            System.arraycopy(buf, index, candidateColors, 0, 96);
            index += 96;
            System.arraycopy(buf, index, dataA, 0, 16);
            index += 16;
            System.arraycopy(buf, index, alternateMap, 0, 16);
            index += 16;
            difficulty2 = buf[index++] & 0xFF;
            // Runs only after every field has been read; any exception above skips it and leaves
            // the fields read so far with their new values.
            sortCandidates();
        } catch (Exception e) {
        }

        // Returns 1 whenever the store could be opened, even if reading stopped partway; returns 0
        // only when opening failed.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            return 1;
        }
        return 0;
    }

    public static void saveState() {
        RecordStore store = null;
        System.gc();
        byte[] buf = new byte[1524];

        try {
            // Deleting first means the store never holds more than the one record added below; a
            // failure here, such as the store not existing yet, is ignored.
            RecordStore.deleteRecordStore("FIFAWC06StrEFIGS");
        } catch (Exception e) {
        }

        try {
            int index = 0;
            // Single-byte fields keep only their low 8 bits; loadState masks with 0xFF, so only
            // values 0 to 255 round-trip.
            buf[index++] = (byte) soundOn;
            buf[index++] = (byte) difficulty;
            buf[index++] = (byte) groupCount;
            buf[index++] = currentRow;
            buf[index++] = currentColumn;
            buf[index++] = (byte) branchIndex;
            buf[index++] = teamFlags[branchIndex];
            writeInt(buf, index, startValue);
            index += 4;
            writeInt(buf, index, maxRows);
            index += 4;
            writeInt(buf, index, colorCount);
            index += 4;
            writeInt(buf, index, valueD);
            index += 4;

            for (int c = 0; c < 3; c++) {
                System.arraycopy(candidatePairs[c], 0, buf, index, 32);
                index += 32;
            }

            for (int c = 0; c < 32; c++) {
                for (int j = 0; j < 6; j++) {
                    // The short is widened to a 4-byte int; loadState masks it back to 16 bits.
                    writeInt(buf, index, pairStats[c][j]);
                    index += 4;
                }
            }

            buf[index++] = mode;
            buf[index++] = mode2;
            writeInt(buf, index, endValue);
            index += 4;
            System.arraycopy(codeBuffer, 0, buf, index, 35);
            index += 35;
            System.arraycopy(codeMarks, 0, buf, index, 35);
            index += 35;
            System.arraycopy(tempBuffer, 0, buf, index, 16);
            index += 16;
            System.arraycopy(candidateColors, 0, buf, index, 96);
            index += 96;
            System.arraycopy(dataA, 0, buf, index, 16);
            index += 16;
            System.arraycopy(alternateMap, 0, buf, index, 16);
            index += 16;
            buf[index++] = (byte) difficulty2;
        } catch (Exception e) {
        }

        try {
            store = RecordStore.openRecordStore("FIFAWC06StrEFIGS", true);
            // The full 1524-byte buffer is written even if filling it threw partway; the unfilled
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

    public static byte[] loadResource(int id) {
        byte[] data = null;
        System.gc();
        // Only id 0 loads a resource; any other id returns null.
        if (id == 0) {
            data = GameCanvas.readResource("/bin/international.bin", 19268);
        }
        return data;
    }
}
