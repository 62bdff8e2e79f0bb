import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单界面Canvas - 负责菜单UI绘制与交互
 */
class MenuCanvas extends Canvas {

    private static void handleAction(int id, int phase) {
        outer:
        switch(phase) {
        case 2:
            switch(id) {
            case 6: {
                int slot = 0;
                // Java evaluates the left index before the right-hand slot++, so both arrays get
                // the same slot; slots 0 to 3 hold soundOn, difficulty, groupCount and
                // difficulty2.
                savedSelection[slot] = lineLengths[slot++] = soundOn;
                savedSelection[slot] = lineLengths[slot++] = difficulty;
                savedSelection[slot] = lineLengths[slot++] = groupCount;
                savedSelection[slot] = lineLengths[slot++] = difficulty2;
                if(hasChanged)
                    changeCount--;
                break outer;
            }

            case 9:
                if(currentRow >= maxRows) {
                    subState = 5;
                    actionCount = 0;
                }
                break outer;

            // Only cases 12 and 13 use a plain break and so reach the shared reset after this
            // switch; every other case leaves with break outer and skips it.
            case 12:
                break;

            case 13:
                lineLengths[1] = 1;
                break;

            case 14:
                try {
                    binData = GameCanvas.readResource("/bin/user.bin", 8);
                    pngData = GameCanvas.readResource("/png/user.png", 198);
                    paletteData = GameCanvas.readResource("/bin/userpal.bin", 52);
                    icons = new Image[2];
                    icons[0] = GameCanvas.createPackedImage(pngData, paletteData, 198, 0);
                    icons[1] = GameCanvas.createPackedImage(pngData, paletteData, 198, 1);
                    // Only the decoded icons and binData are kept; the raw image and palette bytes
                    // are released here, while binData is cleared on leaving screen 14. A failed
                    // load leaves icons null or partly filled.
                    pngData = null;
                    paletteData = null;
                }
                catch(Exception exception) { }
                break outer;

            case 15:
            case 16:
                try {
                    bgImage2 = Image.createImage("/png/bg_a.png");
                }
                catch(Exception exception) { }
                break outer;

            case 18:
                if(subState != 5) {
                    buildColumns(fonts[0], keyMapAlt);
                    int count = colorCount;
                    // Scroll range is five column widths less the screen width minus a 20-pixel
                    // margin; 40-pixel columns on a 176-pixel screen give 200 - 156 = 44, and a
                    // negative result is clamped to 0.
                    maxScroll = columnOffsets[0] * 5 - (screenWidth - 20);
                    int pos;
                    // This search has no bound, so currentChoice must occur in permutation; 4
                    // entries per group gives animFrame 0 to 7, e.g. value 14 at position 9 gives
                    // 2.
                    for(pos = 0; permutation[pos] != currentChoice; pos++) { }
                    animFrame = pos >> 2;
                } else {
                    int columns = 768 / (charWidths[2] >> 1) - 1;
                    rowHeight = 150;
                    maxScroll = rowHeight * 4;
                }
                // Mask 5 clears bits 0 and 2 and leaves the other flags.
                drawFlags &= ~5;
                if(maxScroll < 0)
                    maxScroll = 0;
                break outer;

            case 20:
            case 21:
                for(int idx = 0; idx < 15; idx++)
                    colorIds[idx] = 10;

                GameCanvas.fillFormBits(pendingScreen, colorIds);
                selectedItem = -1;
                maxScroll = measureBytes(keyMap.getBytes(), 0, keyMap.length()) - screenWidth;
                if(maxScroll < 0)
                    maxScroll = 0;
                buildColumns(fonts[0], keyMap);
                break outer;

            case 22:
                savedValue = pendingScreen;
                lineLengths[0] = pendingScreen;
                break outer;

            case 23:
                savedValue = defaultIndex;
                lineLengths[0] = defaultIndex;
                break outer;

            case 24: {
                // counters[10] is the integer percentage share of counters[12], and counters[11]
                // takes the remainder so the two always sum to 100; 3 and 1 give 75 and 25. A zero
                // total leaves both unchanged and avoids dividing by zero.
                int total = counters[12] + counters[13];
                if(total > 0) {
                    counters[10] = counters[12] * 100 / total;
                    counters[11] = 100 - counters[10];
                }
                break outer;
            }

            case 29:
                computeIndex(screenId, 2);
                buildColumns(fonts[0], keyMapExtra);
                break outer;

            default:
                break outer;
            }
            // Shared tail for cases 12 and 13: the first selector starts at 0 and defaultBuffer
            // becomes the identity map 0..15.
            lineLengths[0] = 0;
            for(int idx = 0; idx < 16; idx++)
                defaultBuffer[idx] = (byte)idx;

            // In subStates 2 and 4 the two selectors must differ (the key handler skips equal
            // positions there), so the second one starts at 1.
            if(subState == 2 || subState == 4)
                lineLengths[1] = 1;
            break;

        case 3:
            switch(id) {
            case 3:
                activeMap = dataA;
                currentChoice = startValue;
                try {
                    currentLevel = pendingLevel;
                    loadLevel(currentLevel);
                }
                catch(Exception exception) { }
                sortCandidates();
                for(int idx = 0; idx < 16; idx++)
                    flags[idx] = 0;

                break;

            case 5:
                if(inMenu)
                    break;
                subState = focusIndex;
                if(subState != 3 && subState != 5)
                    GameCanvas.matchActive = false;
                if(!inMenu && subState == 3 && (currentRow > 0 && currentRow < 3 || currentRow >= 3 && mode < 4)) {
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
                    groupCount = lineLengths[slot++];
                    // A reload is requested only when difficulty2 actually changes.
                    if(difficulty2 != lineLengths[slot]) {
                        difficulty2 = lineLengths[slot];
                        loadPending = true;
                        GameCanvas.refreshCount--;
                    }
                } else {
                    // In menu mode the saved settings are restored; the sound is restarted only
                    // when the restored soundOn differs from the current selector, and difficulty2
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
                    groupCount = savedSelection[slot++];
                }
                // Difficulty 0 maps to offset 0, 1 to 10, and any other value to 20.
                difficultyOffset = difficulty != 0 ? difficulty != 1 ? 20 : 10 : 0;
                saveState();
                break;
            }

            case 9:
                if(cursorValue == 3 && inMenu) {
                    lastCommand = 5;
                    inMenu = true;
                }
                if(subState == 5) {
                    boolean again = true;
                    // The scan over the eight pairs in tempBuffer starts again after each
                    // advanceTurn and ends only when the matched pair needs no further advance.
                    while(again) {
                        again = false;
                        for(int idx = 0; idx < 16; idx += 2) {
                            if(currentChoice == tempBuffer[idx]) {
                                leftValue = currentChoice;
                                if(randomChoice >= colorCount) {
                                    again = true;
                                    advanceTurn();
                                    saveState();
                                }
                                break;
                            }
                            if(currentChoice == tempBuffer[idx + 1]) {
                                randomChoice = currentChoice;
                                leftValue = tempBuffer[idx];
                                if(leftValue >= colorCount) {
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
                if(subState == 3) {
                    for(int idx = 0; idx < colorCount; idx += 2) {
                        if(currentChoice == candidatePairs[currentRow][idx] || currentChoice == candidatePairs[currentRow][idx + 1]) {
                            leftValue = candidatePairs[currentRow][idx];
                            // stateBytes holds 16 entries per row, one per pair; row 2 with idx 6
                            // reads entry 32 + 3 = 35.
                            GameCanvas.stateValue = stateBytes[(currentRow << 4) + (idx >> 1)];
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
                    if(subState == 3 || subState == 5) {
                        if(subState == 3) {
                            activeMap = dataA;
                            // The identity map must be in place before loadLevel, which runs below
                            // with activeMap already pointing at this buffer.
                            for(int idx = 0; idx < 16; idx++)
                                activeMap[idx] = (byte)idx;

                            currentChoice = startValue = pairTable[difficulty2][lineLengths[0]];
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

                            currentChoice = endValue = pairTable[difficulty2][lineLengths[0]];
                            mode2 = 0;
                        }
                    }
                    currentLevel = 0;
                    loadLevel(currentLevel);
                    if(subState != 3)
                        resetBoard();
                    for(int idx = 0; idx < 16; idx++)
                        flags[idx] = 0;

                }
                break;

            case 14:
                binData = null;
                icons = null;
                currentChoice = lineLengths[0] == 0 ? leftValue : randomChoice;
                if(subState == 4 && !inMenu) {
                    if(lineLengths[0] == 2) {
                        GameCanvas.gameMode = 2;
                        currentChoice = leftValue;
                    } else {
                        GameCanvas.gameMode = 1;
                    }
                    lastCommand = 35;
                }
                break;

            case 15:
            case 16:
            case 17:
                bgImage2 = null;
                System.gc();
                currentRow = -1;
                mode = 5;
                if(id == 15 && codeBuffer[32] != currentChoice)
                    lastCommand = 5;
                break;

            case 18:
            case 19:
                // Switching directly between screens 18 and 19 skips this handler.
                if(id == 18 && lastCommand == 19 || id == 19 && lastCommand == 18)
                    break;
                rowHeight = screenWidth >> 2;
                if(finished && subState == 3) {
                    subState = 5;
                    finished = false;
                    byte[] pairs = new byte[16];
                    for(int idx = 0; idx < 16; idx++)
                        pairs[idx] = -1;

                    // regroup the last 32 entries into pairs by their permutation group
                    for(int idx = 0; idx < 32; idx++) {
                        // The source index counts down from colorCount, so colorCount must be at
                        // least 31 for every read to stay in range.
                        byte value = (byte)indexOrder[colorCount - idx];
                        int pos = 0;
                        // There is no bound on this search, so every value must occur in
                        // permutation; pos ends one past the match, hence pos - 1 below.
                        while(permutation[pos++] != value) { }
                        // Subtraction binds before the shift, so this is (pos - 1) / 4, one of 8
                        // groups; position 9 gives group 2.
                        byte group = (byte)(pos - 1 >> 2);
                        // Each group keeps only its first two members in slots 2*group and
                        // 2*group+1; further members are dropped and unfilled slots stay -1.
                        if(pairs[group * 2] == -1)
                            pairs[group * 2] = permutation[pos - 1];
                        else if(pairs[group * 2 + 1] == -1)
                            pairs[group * 2 + 1] = permutation[pos - 1];
                    }

                    for(int idx = 0; idx < 16; idx++)
                        indexOrder[colorCount - idx] = pairs[idx];

                    Object obj = null;
                    activeMap = alternateMap;
                    for(int idx = 0; idx < 16; idx++)
                        activeMap[idx] = (byte)idx;

                    loadLevel(currentLevel);
                    resetBoard();
                    for(int idx = 0; idx < 16; idx++)
                        flags[idx] = 0;

                    lastCommand = resultMode;
                    cursorValue = 0;
                    return;
                }
                break;

            case 22:
                // With key bit 0x20 clear the new selector value is kept; with it set the value
                // saved on entry is restored.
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
                if(GameCanvas.stateArg == 6) {
                    resetMenu(false);
                    GameCanvas.stateArg = 3;
                    GameCanvas.setState(4);
                    break;
                }
                if(GameCanvas.stateArg == 7) {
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

    private static void handleKey(int screen, int command, int event, int index) {
        if(event == 0) {
            if(command >= 76 && command <= 80) {
                // Commands 76 to 80 select difficulty2 0 to 4.
                difficulty2 = command - 76;
                loadPending = true;
            }
            if(command >= 65 && command <= 74) {
                chosenIndex = index;
                cursorValue = 30;
                int base = computeIndex(31, 2);
                // chosenIndex must be 0 to 9 to index levelTable.
                menuData[base + 18 + 0] = (byte)levelTable[chosenIndex];
            }
            if(command == 30 && subState == 5 && mode == 4) {
                int found = 0;
                // The last match among positions 32 to 34 wins; found stays 0 when none match,
                // which leaves choiceIndex at -32 rather than 0 to 2.
                for(int pos = 32; pos < 35; pos++)
                    if(codeBuffer[pos] == currentChoice)
                        found = pos;

                if(found != 0)
                    lastCommand = 15;
                else
                    lastCommand = 0;
                choiceIndex = (byte)(found - 32);
            }
            if(command == 12 || command == 11) {
                activeMap = defaultBuffer;
                currentLevel = 0;
                loadLevel(currentLevel);
            }
            if(command == 9) {
                currentRow = 0;
                mode = 0;
            }
            // Commands 35 to 49 address items 0 to 14; on screen 21 no more picks are taken after
            // three slot choices.
            if(command >= 35 && command <= 49 && (screen != 21 || frameCount < 3)) {
                int item = command - 35;
                // Items whose flag is 4 or 2 cannot be selected or moved.
                if(flags[activeMap[item]] != 4 && flags[activeMap[item]] != 2) {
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
                            // be used again, and frameCount stays below 3 because of the guard at
                            // the top.
                            if(screen != 21 || chosenSlots[0] != slotItem && chosenSlots[1] != slotItem && chosenSlots[2] != slotItem) {
                                if(screen == 21 && slotItem >= 0) {
                                    chosenSlots[frameCount] = (byte)slotItem;
                                    frameCount++;
                                }
                                byte swap = activeMap[item];
                                if(flags[activeMap[selectedItem]] == 3)
                                    GameCanvas.alert = false;
                                activeMap[item] = activeMap[selectedItem];
                                activeMap[selectedItem] = swap;
                                selectedItem = -1;
                            }
                        }
                    }
                }
            }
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
                GameCanvas.stateArg = 3;
                GameCanvas.setState(4);
                cursorValue = 0;
            } else
            if(command == 17) {
                inMenu = true;
                lastCommand = cursorValue;
                if((subState == 5 || subState == 3) && cursorValue != 25 && cursorValue != 0 && screenId == 24) {
                    actionCount = mode + 1;
                    // actionCount wraps to 0 outside the range 0 to 4.
                    if(actionCount > 4 || actionCount < 0)
                        actionCount = 0;
                    int pos;
                    for(pos = 0; permutation[pos] != currentChoice; pos++) { }
                    animFrame = pos >> 2;
                    lastCommand = 18;
                }
            } else
            if(command == 63) {
                for(int idx = 0; idx < 16; idx++)
                    flags[idx] = 0;

                GameCanvas.stateArg = 7;
                GameCanvas.releaseAssets(true);
                SoundManager.playMidi(0, true);
                lastCommand = 0;
            }
        }
        if(event == 1 || event == 4) {
            if(command == 50 || command == 52) {
                if(command == 50)
                    pendingScreen = lineLengths[0];
                else
                    defaultIndex = lineLengths[0];
            }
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
                // Steps down with wraparound; in subStates 2 and 4 it keeps stepping past the
                // other selector's position, so those subStates need at least two labels.
                do
                    if(--lineLengths[0] < 0)
                        lineLengths[0] = labels[0].length - 1;
                while(lineLengths[0] == lineLengths[1] && (subState == 2 || subState == 4));
            }
            if(command == 22) {
                do
                    if(--lineLengths[1] < 0)
                        lineLengths[1] = labels[0].length - 1;
                while(lineLengths[0] == lineLengths[1] && (subState == 2 || subState == 4));
            }
        }
        if(event == 4) {
            if(command == 21) {
                // Steps up with wraparound, with the same skip rule as the downward step.
                do
                    if(++lineLengths[0] >= labels[0].length)
                        lineLengths[0] = 0;
                while(lineLengths[0] == lineLengths[1] && (subState == 2 || subState == 4));
            }
            if(command == 22) {
                do
                    if(++lineLengths[1] >= labels[0].length)
                        lineLengths[1] = 0;
                while(lineLengths[0] == lineLengths[1] && (subState == 2 || subState == 4));
            }
        }
    }

    public static void paintBackground(Graphics g, int step) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c34);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(screenId != 18 && screenId != 20 && screenId != 21 && screenId != 24 && screenId != 15 && screenId != 16 && screenId != 17 && screenId != 35 && screenId != 19) {
            // The image is loaded once, on first need, and only for screens outside this list.
            if(bgImage3 == null)
                 try {
                    bgImage3 = Image.createImage("/png/bg_b.png");
                 }
                 catch(IOException ioexception) {
                 }
            g.drawImage(bgImage3, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if(dirtyCount > 5)
            return;
    }

    private static void drawFrame(Graphics g, Image image, byte frame[], int x, int y, int width, int height, int color) {
        x--;
        // The interior is inset by the left edge's width on each side, the top edge's height above
        // and the bottom edge's height below.
        g.setClip(x + frame[4], y + frame[17], width - (frame[4] << 1), height - (frame[13] + frame[13]));
        g.setColor(color);
        g.fillRect(x + frame[4], y + frame[17], width - (frame[4] << 1), height - (frame[17] + frame[13]));
        // Each part descriptor holds 4 bytes, width at offset 0 and height at offset 1, for 8
        // parts; drawOrder paints the four edges first and the corners last so the corners sit on
        // top.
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
                // Tiles are laid while they start before the end, then one last tile is placed
                // flush with the end; from 8 to 42 with 8-pixel tiles they land at 8, 16, 24, 32,
                // 40 and 34.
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

    public static void drawPanel(Graphics g, int x, int y, int width, Image image, byte frames[], int frame, boolean flag) {
        int barHeight = 23;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // The bar is twice the screen width and is cut by the screen clip; the black band is 19
        // pixels high and the inner band 15 pixels high, inset by 2.
        g.fillRect(x - 18 + 2, y, screenWidth << 1, barHeight - 4);
        g.setColor(0x1122);
        g.fillRect(x - 18 + 2, y + 2, screenWidth << 1, barHeight - 8);
        if(image != null && frames != null && frame >= 0 && frame < frames.length / 4) {
        }
    }

    private static void drawHighlight(Graphics g, int x, int y) {
        // The colour is left white for the text drawn over the bar; the bar height follows the
        // current scheme's entry in charWidths.
        g.setColor(0x8c2414);
        g.setClip(x + 2, y, screenWidth - 36 - 6, charWidths[colorScheme]);
        g.fillRect(x + 2, y, screenWidth - 36 - 6, charWidths[colorScheme]);
        g.setColor(0xffffff);
    }

    /**
     * Only the first occurrence is replaced, and mark must occur in text or substring throws.
     */
    private static String replaceChar(String text, char mark, String replacement) {
        int pos = text.indexOf(mark);
        String head = text.substring(0, pos);
        String tail = text.substring(pos + 1);
        return head + replacement + tail;
    }

    public static int screenWidth;
    public static int screenHeight;
    public static boolean hasChanged;
    public static int colorScheme;
    public static byte bitmapData[];
    public static Image bgImage2;
    public static Image bgImage3;
    private static int savedSelection[];
    public static byte menuData[];
    /**
     * Entries 0 and 1 are the two selector positions; in the settings screen slots 0 to 3 mirror
     * the four settings.
     */
    private static int lineLengths[];
    public static Font fonts[];
    private static int charWidths[];
    private static int screenId;
    private static int rowHeight;
    private static int maxScroll;
    private static int cursorValue;
    private static int focusIndex;
    private static int drawFlags;
    private static int lastCommand;
    private static boolean pendingReload;
    private static boolean inMenu;
    private static int changeCount;
    public static int dirtyCount;
    private static int columnOffsets[];
    private static String keyMap = "xxxxxxxxx8txxxxxxxxxxxxxxxxxxxxxxx88xxxxx88xxx88xxx88xxx88xxx88xxx88";
    private static String keyMapAlt = "xxxxxxxxxxxx8";
    private static String keyMapExtra = "xxxxxxxxxxxxx88x";
    public static int animFrame;
    public static int actionCount;
    public static int currentLevel;
    private static byte codeBuffer[];
    private static byte tempBuffer[];
    private static byte mode;
    private static byte resultMode;
    private static byte currentRow;
    private static byte pendingLevel;
    private static byte mode2;
    private static int startValue;
    private static int endValue;
    private static byte activeMap[];
    private static byte defaultBuffer[];
    private static byte dataA[];
    private static byte alternateMap[];
    private static byte choiceIndex;
    /**
     * Holds each value 0 to 31 exactly once; positions taken in fours form the 8 groups used for
     * animFrame and pair regrouping.
     */
    private static byte permutation[] = {
        10, 4, 20, 7, 8, 19, 28, 25, 1, 14,
        23, 18, 17, 12, 0, 21, 13, 11, 31, 6,
        3, 5, 2, 15, 9, 26, 16, 27, 24, 30,
        29, 22
    };
    private static int levelTable[] = {
        64, 65, 66, 67, 68, 69, 70, 71, 72, 73
    };
    private static int pendingScreen;
    private static int defaultIndex;
    private static int groupCount;
    public static int subState;
    private static int savedValue;
    public static int soundOn;
    public static int difficulty;
    public static int branchIndex;
    public static int difficulty2;
    public static boolean loadPending;
    private static int maxRows;
    private static int colorCount;
    public static int currentChoice;
    public static int leftValue;
    public static int randomChoice;
    private static int selectedItem;
    private static int frameCount;
    private static byte chosenSlots[];
    public static int counters[];
    private static byte colorIds[];
    public static byte flags[];
    private static byte candidatePairs[][];
    private static byte pngData[];
    private static byte paletteData[];
    private static Image icons[];
    private static byte binData[];
    private static String labels[][];
    private static int indexOrder[];
    private static String labelNames[];
    public static int difficultyOffset = 0;
    private static int chosenIndex;
    /**
     * Edges 1, 6, 4 and 3 are drawn before corners 2, 7, 0 and 5.
     */
    private static int drawOrder[] = {
        1, 6, 4, 3, 2, 7, 0, 5
    };
    private static boolean finished;
}
