import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MenuCanvas extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int colorScheme;
    public static byte[] charMap;
    public static byte[] menuData;
    private static int[] lineLengths;
    public static char[] charBuffer;
    private static byte[] byteBuffer;
    public static Font[] fonts;
    private static int[] charWidths;
    private static int screenId;
    private static int labelOffset;
    private static int rowHeight;
    private static int maxScroll;
    private static int cursorValue;
    private static int firstRow;
    private static int focusIndex;
    private static int charLimit;
    private static int needRedraw;
    private static int drawFlags;
    private static boolean canScroll;
    private static boolean canSelect;
    private static boolean inMenu;
    private static int rowCount;
    private static int itemTableOffset;
    private static int focusIndex2;
    private static int layoutOffset;
    private static int maxLineWidth;
    private static short[] itemOffsets;
    private static int entryCount;
    private static int dataPointer;
    private static int currentEntry;
    private static int pageLimit;
    public static int dirtyCount;
    private static byte counter;
    private static byte[] tempBuffer;
    public static int subState;
    private static int savedValue;
    public static boolean extraSpacing = true;
    private static int layoutState;

    public static void loadScene(int sceneId, int value) {
        int savedOffset = entryOffset(value, 2);
        // Stores the current focus in the entry of the scene being left.
        menuData[savedOffset + 5] = (byte) focusIndex;
        int sceneOffset = entryOffset(sceneId, 2);
        // The target is recorded only when not already inside a menu; cursorValue then reads back
        // whatever is stored.
        if (!inMenu) {
            menuData[sceneOffset + 4] = (byte) value;
        }
        cursorValue = menuData[sceneOffset + 4];
        screenId = sceneId;
        focusIndex = 0;
        currentEntry = 0;
        firstRow = 0;
        charLimit = 0;
        labelOffset = 0;
        maxScroll = 0;
        rowHeight = screenWidth >> 2;
        int offsetNow = entryOffset(sceneId, 2);
        entryCount = menuData[offsetNow + 0] & 0xff;
        dataPointer = offsetNow + 18;
        // Scene 6 treats its last row as hidden.
        if (screenId == 6) {
            rowCount = (menuData[offsetNow + 1] & 0xff) - 1;
        } else {
            rowCount = menuData[offsetNow + 1] & 0xff;
        }
        // Row records follow the entryCount 4-byte records after the 18-byte header.
        itemTableOffset = offsetNow + 18 + entryCount * 4;
        focusIndex2 = menuData[offsetNow + 3] & 0xff;
        int dataBase = entryOffset(menuData[offsetNow + 2] & 0xff, 4) + 8;
        canScroll = true;
        canSelect = true;
        // Bit 0 of the flag byte turns off scrolling and bit 1 turns off selection.
        if ((menuData[dataBase - 4] & 1) != 0) {
            canScroll = false;
        }
        if ((menuData[dataBase - 4] & 2) != 0) {
            canSelect = false;
        }
        layoutOffset = dataBase + focusIndex2 * 18;
        dirtyCount = 10;
        // Clears every line slot before handleAction and computeLayout refill them.
        for (int index = 0; index < 150; index++) {
            lineLengths[index] = 0;
        }
        handleAction(sceneId, 2);
        computeLayout();
        inMenu = false;
        if (rowCount > 1 && screenId != 20 && screenId != 21 && screenId != 12 && screenId != 13 && screenId != 14 && screenId != 3) {
            firstRow = rowCount - 1;
        }
        if (screenId != 31 && screenId != 20 && screenId != 21 && screenId != 18 && screenId != 2) {
            drawFlags = 0;
        }
        if (screenId == 35 && !GameState.initialized) {
            // 76 to 99 out of 0 to 99 gives difficulty 1, about a quarter of the time.
            if (Math.abs(GameState.nextRandom()) % 100 > 75) {
                GameState.difficulty = 1;
            } else {
                GameState.difficulty = 0;
            }
            if (subState != 5 && subState != 3) {
                GameState.spawnIndex = (byte) (Math.abs(GameState.nextRandom()) % 12);
            }
            GameState.initialized = true;
        }
    }

    private static void computeLayout() {
        needRedraw = 0;
        drawFlags = 0;
        pageLimit = 0;
        layoutState = 0;
        // The packed result holds a row in the high 16 bits and a layout record offset in the low
        // 16.
        int entryInfo = entryInfo(entryOffset(screenId, 2));
        if (entryInfo >= 0) {
            int row = entryInfo >> 16;
            int col = entryInfo & 0xffff;
            wrapLines(fonts[menuData[col + 13]], entryOffset(menuData[dataPointer + (row << 2) + 0] & 0xff, 0), menuData[col + 16] & 0xff);
            // Visible lines are the box height over the line pitch, less one: height 60 and pitch
            // 12 give 4.
            int lastRow = (menuData[col + 17] & 0xff) / (charWidths[menuData[col + 13]] + 1) - 1;
            if (pageLimit > lastRow) {
                needRedraw = 1;
                drawFlags |= 12;
            }
        }
        int pos = 0;
        int widest = 0;
        byte fontId = menuData[layoutOffset + 13];
        for (int item = 0; item < rowCount; item++) {
            int width = measureEntry(fonts[fontId], entryOffset(menuData[itemTableOffset + (item << 2) + 0] & 0xff, 0));
            if (width > widest) {
                widest = width;
            }
            itemOffsets[item] = (short) pos;
            // Type 4 rows take an extra line of height; with a height of 10, types 1, 4, 1 give
            // offsets 0, 11, 32 and a total of 43.
            if ((menuData[itemTableOffset + (item << 2) + 1] & 0xff) == 4) {
                pos += charWidths[fontId];
            }
            pos += charWidths[fontId] + 1;
        }
        if (pos > (menuData[layoutOffset + 17] & 0xff) + 1) {
            needRedraw = 1;
            drawFlags |= 12;
        }
        maxLineWidth = widest;
        // The total height goes after the last row, so itemOffsets needs rowCount + 1 slots.
        itemOffsets[rowCount] = (short) pos;
    }

    public static int measureBytes(byte[] bytes, int offset, int length) {
        int total = 0;
        for (int k = 0; k < length; k++) {
            int c = bytes[k + offset] & 0xff;
            // accented Latin-1 letters are measured as their mapped base letter
            if (c >= 192 && c <= 252 && c != 199 && c != 231 && c != 230 && c != 198 && c != 161 && c != 191
                    && c != 223) {
                // The shift binds after the subtraction: 'Á' (193) reads accentMap[2].
                c = accentMap[c - 192 << 1];
            }
            // The first 256 bytes of charMap map a code to a glyph index, with 255 meaning
            // unmapped; glyph records of 6 bytes follow, the first byte being the width.
            int w = charMap[c] & 0xff;
            if (w == 255) {
                w = 0;
            }
            total += charMap[w * 6 + 0 + 256];
            // One pixel of spacing per character: three 5-pixel glyphs measure 18.
            if (extraSpacing) {
                total++;
            }
        }
        return total;
    }

    public static void drawUtf8Text(Graphics graphics, byte[] bytes, int offset, int length, int x, int y, int anchor) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (colorScheme == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16776960);
        }
        Object marker = null;
        // drop trailing zero bytes and a cut-off multi-byte sequence
        int end = length;
        // Strips all trailing zero bytes, so the range must hold at least one non-zero byte.
        while (bytes[offset + end - 1] == 0) {
            end--;
            if (bytes[offset + end - 1] != 0) {
                break;
            }
        }
        // As a signed byte, -30 to -1 is 0xE2 to 0xFF unsigned.
        if (bytes[offset + end - 1] < 0 && end % 3 == 1 && bytes[offset + end - 1] >= -30) {
            end--;
        }
        byte[] chunk = new byte[end];
        System.arraycopy(bytes, offset, chunk, 0, end);
        String text;
        try {
            text = new String(chunk, 0, end, "UTF-8");
            Object marker2 = null;
        } catch (UnsupportedEncodingException ex) {
            System.out.println(text = new String(bytes, offset, length));
        }
        // Large, plain, proportional system font.
        graphics.setFont(Font.getFont(64, 0, 16));
        graphics.drawString(text, x, y, anchor);
    }

    private static void drawBytes(Graphics graphics, byte[] bytes, int offset, int length, int x, int y, int anchor) {
        int total = length;
        int start = offset;
        int k = 0;
        while (k < length) {
            if (bytes[offset] == 0) {
                int end = k;
                break;
            }
            byteBuffer[k] = (byte) (bytes[offset] & 0xff);
            k++;
            offset++;
        }
        if (total > 0) {
            drawUtf8Text(graphics, bytes, start, total, x, y, anchor);
        }
    }

    public static void drawEntry(Graphics graphics, int entryId, int x, int y, int anchor) {
        drawEntryAt(graphics, entryOffset(entryId, 0), x, y + 4, anchor);
    }

    public static void drawEntryAt(Graphics graphics, int offset, int x, int y, int anchor) {
        // Entries start with a 2-byte little-endian length: 0x05 0x01 means 261 bytes.
        int len = menuData[offset + 0] & 0xff | (menuData[offset + 1] & 0xff) << 8;
        drawBytes(graphics, menuData, offset + 2, len, x, y, anchor);
    }

    public static int measureText(Font font, byte[] bytes, int offset, int length) {
        int total = length;
        int start = offset;
        int k = 0;
        while (k < length) {
            if (bytes[offset] == 0) {
                int end = k;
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

    public static void drawVerticalBars(Graphics graphics, int x, int y, int height, int step) {
        // Each bar is 2 pixels shorter and moves step right and 1 down: a height of 5 draws bars
        // of 5, 3 and 1.
        for (; height > 0; height -= 2) {
            graphics.drawRect(x, y, 1, height);
            x += step;
            y++;
        }
    }

    /**
     * Breaks a length-prefixed entry into lines no wider than maxWidth less a 2-pixel margin, and
     * leaves the line count in pageLimit.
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
            // Only spaces, newlines and the last byte are break candidates; breakAt keeps the
            // latest space or newline at which the line still fits.
            if (idx == count - 1 || ch == ' ' || ch == '\n') {
                int width = measureBytes(byteBuffer, 0, idx - lineStart);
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
            byteBuffer[idx - lineStart] = (byte) ch;
            if (needBreak != 0) {
                if (breakAt == -1) {
                    // With no fitting break point, the word is cut at the longest prefix narrower
                    // than maxWidth.
                    for (; measureBytes(byteBuffer, 0, idx - lineStart + 1) >= maxWidth; idx--) {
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
                // The loop's increment resumes scanning just after the break, and byteBuffer
                // refills from index 0.
                idx = breakAt;
                lineIdx++;
                breakAt = -1;
                needBreak = 0;
            }
        }
        if (count - lineStart > 0) {
            lineLengths[lineIdx] = count - lineStart;
            lineIdx++;
        }
        pageLimit = lineIdx;
    }
}
