import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCanvas extends Canvas implements Runnable
{
    public static MIDlet midlet = null;
    private static boolean ready = false;
    private static Thread gameThread = null;
    private static byte[] keyActions;
    public static int keyState;
    public static MenuCanvas host = null;
    public static int frameTick = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static final int KEY_ACTION_B = -22;
    public static boolean busy = false;
    public static int loadStep = 0;
    private static int animTimer;
    private static int bitFlags;
    private static int delay = 0;
    public static int gameMode2 = 0;
    public static int mode = 0;
    public static int stateArg;
    public static byte levelIndex = 0;
    public static int[] laneOffsets = {13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3};
    private static Image[] logoImages;
    private static boolean initialized = false;
    private static Image injuryImage;
    private static byte blinkTick = 0;
    public static Image icon;
    public static byte iconTick = 0;
    public static Image coinImage;
    public static byte flashTick = 0;
    private static Image goalbitsImage;
    private static byte[] goalbitsData;
    private static boolean bonusMode = false;
    private static int cursor;
    private static int[] playerCounts;
    private static int[] counts = {10, 10};
    private static int[][] activeRows;
    public static int[][] ballPositions;
    public static int[][][] units;
    private static int currentSide;
    private static short[] sampleRing;
    private static int roundStep;
    private static int lastNode;
    private static int readIndex;
    private static byte lastChoice;
    public static byte[] digitBuf;
    public static boolean alert = false;
    private static int bannerIndex = 0;
    private static int elapsedMs;
    public static int frameMillis;
    private static int doubleCount = 0;
    private static int battleTicks = 0;
    private static int countdown = 0;
    public static int leftMeter = 0;
    public static int kills = 0;
    private static boolean frozen = false;
    private static boolean isDone = false;
    private static Image hudImage2;
    private static Image barImage;
    private static byte[] hudData;
    public static boolean resumeFlag = false;
    public static boolean debugOverlay = false;
    public static boolean languageOk = true;
    public static boolean gameRunning = false;

    private static void drawHeaderRows(Graphics g)
    {
        int width = 0;
        for (int i = 0; i < 3; i++) {
            drawSprite(g, hudImage2, hudData, 4, width, 0, true);
            width += hudData[16];
        }
        drawSprite(g, hudImage2, hudData, 5, width, 0, true);
        width += hudData[20];
        for (int row = 0; row < 14; row++) {
            drawSprite(g, hudImage2, hudData, 6, width, 0, true);
            width += hudData[24];
        }
    }

    private static void drawRows(Graphics g)
    {
        int height = 0;
        for (int i = 0; i < 24; i++) {
            drawSprite(g, hudImage2, hudData, 1, height, 0, true);
            height += hudData[4];
        }
    }

    private static void drawTopBar(Graphics g, int x, int y)
    {
        int right = 0 + hudData[16];
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawRoundRect(x + right - 2, y, 130, 20, 5, 5);
        g.setColor(0x55);
        g.fillRoundRect(x + right - 1, y + 1, 129, 19, 5, 5);
        right += hudData[16] * 18;
        right += hudData[16];

        if (gameMode2 != 9 && !bonusMode) {
            int time;
            // The time shown is bannerIndex plus 45 per battle tick, or 15 once doubleCount is
            // set. For example, bannerIndex 7 with battleTicks 1 gives 52.
            if (doubleCount == 0) {
                time = bannerIndex + battleTicks * 45;
            } else {
                time = bannerIndex + battleTicks * 15;
            }

            // Two ASCII digits. They read correctly only for time 0 to 99, and digitBuf needs at
            // least 2 bytes.
            digitBuf[0] = (byte)(48 + time / 10);
            digitBuf[1] = (byte)(48 + time % 10);
            MenuCanvas.drawUtf8Text(g, digitBuf, 0, 2, x + hudData[16], 1 + y - (MenuCanvas.charMap[377] >> 1) + 5, 20);
            drawStatusPanel(g, hudData[16] + x + hudData[16] * 4, 1 + y - (MenuCanvas.charMap[377] >> 1) + 5);
            countdown--;
            g.setClip(0, 0, screenWidth, screenHeight);
            // flashTick runs 0 to 63, so the coin shows for 32 frames out of every 64.
            flashTick = (byte)(flashTick + 1 & 0x3f);
            if (!bonusMode && doubleCount == 1 && flashTick >= 32) {
                int coinX = right + 2 * hudData[16];
                g.drawImage(coinImage, coinX, y, 20);
            }
            
            x = 0;
            int leftX = 2;
            // blinkTick runs 0 to 15, so the injury image shows for 8 of every 16 frames.
            blinkTick = (byte)(blinkTick + 1 & 0xf);
            if (alert && blinkTick >= 8) {
                g.drawImage(injuryImage, x + leftX, screenHeight - (hudData[1] + 6), 0x20 | 4);
            }

            leftX += hudData[0];
            g.setClip(0, 0, screenWidth, screenHeight);
            right = leftX + hudData[4] * 24 + hudData[8];
        }

        if (!frozen && bitFlags != 16) {
            if (bonusMode) {
                // cursor & 1 picks a side, and 1 minus it selects the other side's unit at counts
                // for that side.
                MenuCanvas.drawLabel(g, units[1 - (cursor & 1)][counts[1 - (cursor & 1)]][33], 2 + x + (right >> 1), screenHeight - (hudData[1] + 2), 17);
            } else {
                MenuCanvas.drawLabel(g, activeRows[0][33], 2 + x + (right >> 1), screenHeight - (hudData[1] + 2), 17);
            }
        }
    }

    private static void drawTimerPanel(Graphics g, int x, int y)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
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
        MenuCanvas.drawLabel(g, units[1 - (cursor & 1)][counts[1 - (cursor & 1)]][33], 2 + leftX + (rightX >> 1), screenHeight - (hudData[1] + 2), 17);
    }

    public static void drawSidebar(Graphics g)
    {
        int width = 0;
        for (int i = 0; i < 11; i++) {
            drawSprite(g, hudImage2, hudData, 9, width, 0, true);
            width += hudData[36];
        }
    }

    public static void drawProgressBar(Graphics g, int x, int y)
    {
        int offx = 0;
        int offy = 0;
        int width = 0;
        g.setClip(screenWidth - 35, screenHeight - 10, 32, 8);
        offy -= hudData[40];
        offy -= hudData[36] * 11;
        g.setClip(0, 0, screenWidth, screenHeight);
        offy -= hudData[32];
        if (leftMeter > 7) {
            // 16.16 fixed-point share of 70. With a bar 105 px wide and leftMeter 35: 100 * 32768
            // >> 16 = 50 px. The bar only grows past 7, and leftMeter wins over kills.
            width = (barImage.getWidth() - 5) * (leftMeter * 0x10000 / 70) >> 16;
        } else if (kills > 7) {
            width = (barImage.getWidth() - 5) * (kills * 0x10000 / 70) >> 16;
        }

        offy += 3;
        g.setClip(x + offy, 0, width, screenHeight);
        g.drawImage(barImage, x + offy, y, 2 | 4);
        width = (barImage.getWidth() - 5) * 32768 >> 16;
    }

    public static void drawStatusIcon(Graphics g, int x, int y, int height)
    {
        int index;
        if (battleTicks == 0) {
            index = 0;
        } else if (MenuCanvas.subState == 5 && ballPositions[0][8] == ballPositions[1][8]) {
            if (doubleCount == 0) {
                index = 2;
            } else {
                index = 3;
            }
        } else {
            index = 1;
        }

        MenuCanvas.drawUtf8Text(g, MenuCanvas.tableB[index], 1, MenuCanvas.tableB[index][0] & 0xff, screenWidth / 2, screenHeight / 2, 17);
    }

    // Walks back through the ring buffer over marker entries (-32768) to pick a new read position.
    private static void seekSampleRing()
    {
        short[] data = sampleRing;
        // Records are 4 shorts in a ring of 8000 shorts, so stepping back from 0 wraps to 7996.
        int index = roundStep - 4;
        if (index < 0) {
            index += 8000;
        }
        while (data[index + 0] != -32768) {
            index -= 4;
            if (index < 0) {
                index += 8000;
            }
        }

        // The marker just found becomes the stop point, so the backward walk below ends if it
        // wraps round to it.
        readIndex = index;
        index -= 4;
        if (index < 0) {
            index += 8000;
        }
        
        int offset = 0;
        int count = 0;
        // Goes back at most 120 further markers. lastNode ends at the oldest marker reached.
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

        roundStep = lastNode;
        // Clears keyState so a held key does not act at the new read position.
        lastChoice = 2;
        keyState = 0;
    }

    public static void drawIconBlink(Graphics g)
    {
        if ((iconTick++ & 0xf) > 7) {
            g.drawImage(icon, 2, 20, 4 | 16);
        }
    }

    private static void drawTileRow(Graphics g, int x, int y, int type)
    {
        int x2;
        switch (type) {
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

            // Types 1, 2 and 3 finish with a type 0 piece. Type 0 never recurses, so depth is at
            // most two.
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

    public static void drawLevelBanner(Graphics g, int index, int offset)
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

        int h = MenuCanvas.charMap[377];
        h += 2;
        int y = 102 - h;
        if (index > 6) {
            int boxH = 47;
            // Box width is three quarters of 47, which is 35. It is centred on a 176 px width at
            // (176 - 35) >> 1 = 70.
            int boxW = boxH * 3 >> 2;
            length = 0xff0000;
            // Index 7 gets a yellow box, and 8 or any higher value a red one.
            if (index == 7) {
                length = 0xffff00;
            }

            g.setColor(length);
            g.setClip(0, 0, 176, 204);
            g.fillRoundRect(176 - boxW >> 1, y - boxH - 2, boxW, boxH, 4, 4);
        }

        // Banner indexes 0 to 4 sit one text line lower. Values not in the switch pass through
        // unchanged as the tableA index.
        if (index < 5) {
            y += h;
        } else {
            length = 0;
            while (MenuCanvas.textLines[offset][length++] != 0);
        }

        MenuCanvas.drawUtf8Text(g, MenuCanvas.tableA[index], 1, MenuCanvas.tableA[index][0] & 0xff, 88, y, 17);
    }

    private static void initSpriteRows(int[][] rows, int[] def)
    {
        int first = def[0];
        for (int i = 0; i < 11; i++) {
            if (i != 0) {
                // Every other row gets target (24, 80) with action 4.
                playerCounts[0] = 24 << 16;
                playerCounts[1] = 80 << 16;
                setAction(rows[i], def, playerCounts[0], playerCounts[1], 4);
                continue;
            }

            // Row 0 starts at x 16 when def[0] matches currentSide, otherwise at 48. Positions are
            // 16.16 fixed point.
            if (first == currentSide) {
                playerCounts[0] = 16 << 16;
            } else {
                playerCounts[0] = 48 << 16;
            }

            playerCounts[1] = 158 << 16;
            setPosition(rows[i], playerCounts[0], playerCounts[1]);
            setAction(rows[i], def, playerCounts[0], playerCounts[1], 3);
            rows[i][24] = -1;
            rows[i][18] = 0;
        }
    }

    public void keyRepeated(int keyCode)
    {
    }

    public void keyReleased(int keyCode)
    {
        // Any release clears the whole key state, even if other keys are still held.
        keyState = 0;
    }

    public void keyPressed(int keyCode)
    {
        // Keys 1, 3, 7, 9, # and * are only mapped in states 5 and 9
        if (keyCode != 49 && keyCode != 51 && keyCode != 55 && keyCode != 57 && keyCode != 35 && keyCode != 42 ||
            gameMode2 == 5 || gameMode2 == 9) {
            // keyActions is indexed by the low byte of the key code, so it needs 256 entries.
            // Negative codes such as -22 land at 234.
            keyState = keyActions[keyCode & 0xff] & 0xff;
        }

        if (busy && keyCode == KEY_ACTION_B) {
            busy = false;
            gameRunning = true;
            resumeFlag = true;
            keyState = 0;
            if (gameMode2 == 5) {
                // Backdates the clock by bannerIndex frames so timing continues from where it
                // stopped. For example, bannerIndex 3 with frameMillis 40 moves it 120 ms earlier.
                elapsedMs = (int)System.currentTimeMillis();
                elapsedMs -= bannerIndex * frameMillis;
            }

            start();
            if (host != null) {
                MenuCanvas.dirtyCount = 10;
            }

            // Music 0 restarts on resume only in state 2 when stateArg is not 3.
            if (gameMode2 == 2 && stateArg != 3) {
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
                // state 1 with mode 3 and stateArg 5. Busy is cleared so this fires once.
                if ((gameMode2 == 5 || gameMode2 == 9) &&
                    (busy || !isShown())) {
                    busy = false;
                    mode = 3;
                    stateArg = 5;
                    setState(1);
                }

                int time = (int)System.currentTimeMillis();
                repaint();
                serviceRepaints();
                // Each pass sleeps 30 ms, paints, then sleeps whatever is left of 50 ms after the
                // paint. A 10 ms paint therefore gives 30 + 10 + 40 = 80 ms per loop.
                time = 50 - ((int)System.currentTimeMillis() - time);
                // A paint longer than 50 ms gives a negative remainder, clamped so no second sleep
                // happens.
                if (time < 0) {
                    time = 0;
                }

                if (time > 0) {
                    try {
                        Thread.sleep(time);
                    } catch (Exception e) {
                    }
                }

                // Mode 10 stops the loop and ends the MIDlet after this frame.
                if (gameMode2 == 10) {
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
        if (busy) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff0000);
            g.drawString("继续", screenWidth / 2 - 20, screenHeight / 2, 20);
            g.drawString("暂停", 0, screenHeight - 20, 20);
        }

        // Apart from the pause overlay, nothing is drawn until both gameRunning and ready are
        // true.
        if (!gameRunning || !ready) {
            return;
        }

        if (flag) {
            return;
        }
        
        switch (gameMode2) {
        case 0:
            runSplashState(g);
            break;
        case 6:
        case 2:
        case 3:
            MenuCanvas.render(g, keyState);
            // Cleared after the menu consumes it, so one press is handled once.
            keyState = 0;
            break;
        case 4:
            SoundManager.stopCurrent();
            runLoadingState(g);
            break;
        case 5:
        case 9:
            // Bit 0x40 of keyState during play only sets busy and skips this frame. The run loop
            // acts on busy on its next pass.
            if ((keyState & 0x40) != 0) {
                busy = true;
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
        // With bgImage3 loaded, the frame is drawn and dirtyCount raised. Otherwise nothing is
        // drawn while delay is still positive.
        if (MenuCanvas.bgImage3 != null) {
            MenuCanvas.dirtyCount = 30;
        } else if (delay > 0) {
            return;
        }
        
        try {
            if (MenuCanvas.charMap != null) {
                MenuCanvas.colorScheme = 1;
                g.setClip(w >> 4, h >> 1, w - (w >> 3), h / 2);
                // levelIndex must stay within the 11 entries of laneOffsets.
                int length = MenuCanvas.findOffset(laneOffsets[levelIndex], 0);
                int base = length;
                // The entry length is a little-endian 16-bit value stored just before the text.
                length = MenuCanvas.menuData[base + 0] & 0xff | (MenuCanvas.menuData[base + 1] & 0xff) << 8;
                MenuCanvas.measureText(MenuCanvas.fonts[0], MenuCanvas.menuData, base + 2, length);
                MenuCanvas.drawEntryAt(g, MenuCanvas.findOffset(29, 0), screenWidth - 2, 34, 24);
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
        // Load progress out of 8 steps, scaled to 100 px in 16.16 fixed point. loadStep 4 gives
        // 50.
        int width = 100 * (loadStep * 0x10000) / 8 >> 16;
        if (debugOverlay) {
            width = 100;
        }

        g.fillRoundRect(x + 2 - 1, y + 2, width - 2, 18, 5, 5);
    }

    private static void runLoadingState(Graphics g)
    {
        if (loadStep == 0) {
            debugOverlay = false;
        }

        // delay counts down once per frame. Loading work starts only after it drops below zero.
        delay--;
        boolean flag = delay < 0;
        if (flag) {
            if (stateArg == 3 || stateArg == 6) {
                // Menu assets are unloaded only on the first step when entering from stateArg 3 or
                // 6.
                if (loadStep == 0) {
                    MenuCanvas.unload();
                    System.out.println("unload---1");
                }

                // loadStage returns true when the last stage is done. The game then goes to state
                // 9 in bonus mode, otherwise state 5.
                if (loadStage(false, loadStep)) {
                    if (bonusMode) {
                        mode = 9;
                    } else {
                        mode = 5;
                    }

                    setState(mode);
                }
            } else if (loadStage(true, loadStep)) {
                setState(mode);
            }
        }

        drawHudFrame(g);
    }

    private static void runSetupState(Graphics g)
    {
        drawHudFrame(g);
        delay--;
        if (delay < 0) {
            // Passes false only when the target mode is 3 or 8.
            releaseAssets(!(mode == 3 || mode == 8));
            if (MenuCanvas.stepLoad(loadStep)) {
                if (stateArg == 7) {
                    MenuCanvas.updateSound();
                }

                System.gc();
                setState(mode);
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
                g.drawImage(logoImages[bitFlags], screenWidth / 2, screenHeight / 2, 2 | 1);
            } else {
                g.drawImage(logoImages[bitFlags], screenWidth >> 1, y, 2 | 1);
            }
        } catch (Exception e) {
            if (bitFlags >= 5) {
                MenuCanvas.unload();
                loadStep = 0;
                bitFlags = 4;
            }
        }

        // Each logo stays for 2000 ms before bitFlags advances.
        if (time > 2000) {
            animTimer = (int)System.currentTimeMillis();
            bitFlags++;
            // Reaching the third logo ends the splash. The six logo slots are freed, the menu is
            // loaded synchronously, and the language is read from the app property.
            if (bitFlags == 2) {
                for (int i = 0; i < 6; i++) {
                    logoImages[i] = null;
                }

                logoImages = null;
                System.gc();
                busy = false;
                // Spins until stepLoad reports done, calling it with the same loadStep each time.
                while (!MenuCanvas.stepLoad(loadStep)) {
                }

                MenuCanvas.difficulty2 = MenuCanvas.parseLanguage(midlet.getAppProperty("UNITYFORCELANGUAGE"));
                // A negative language result loads scene 34 and marks the language as not set.
                if (MenuCanvas.difficulty2 < 0) {
                    MenuCanvas.loadScene(34, 0);
                    languageOk = false;
                }

                setState(2);
                return;
            }
        }
    }
}
