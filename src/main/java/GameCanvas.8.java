import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    public static int keyState;
    private static int animTimer;
    private static int bitFlags;
    public static int gameMode2;
    private static int effectSize;
    private static int effectType;
    private static int hitCount;
    private static boolean initialized;
    private static Image playerSheetLeft;
    private static Image playerSheetRight;
    private static byte[] playersData;
    private static Image shadowImage;
    private static Image ballImage;
    private static Image markerImage;
    private static byte[] markerFrames;
    private static boolean bonusMode;
    private static int chaseMode = -1;
    private static int cursor;
    public static int gameMode;
    private static int[] xPositions = { 325, 348, 82, 103 };
    private static int alertLevel;
    private static int bonusDelay;
    private static int[] counts = { 10, 10 };
    private static byte[] moveHistory = new byte[10];
    private static short[] iconCoords = {
            312, 292, 311, 289, 1293, 42, 1292, 39
    };
    private static int[] playerState;
    private static int elapsedTicks;
    private static int demoCounter;
    private static int facing;
    public static int[][] ballPositions;
    public static int[][][] units;
    private static int currentSide;
    private static byte[] arcTable;
    private static int lastSelected;
    private static int fallbackTarget;
    private static int pendingSlot;
    private static boolean attackReady;
    private static int cursorX;
    private static int cursorY;
    private static int cursorEdge;
    private static int selectedX;
    private static int selectedY;
    private static int selectedEdge;
    private static int focusX;
    private static int focusY;
    private static int focusEdge;
    private static int elapsed;
    private static int minValue;
    private static int score;
    private static int offsetX;
    private static int offsetY;
    private static int activeTeam;
    private static int lastMove;
    private static int currentUnit;
    private static int currentTeam;
    private static boolean animating;
    private static int phase;
    private static int battleId;
    private static int activeSlot;
    private static int bannerIndex;
    private static int doubleCount;
    private static int battleTicks;
    private static int matchRule;
    public static boolean loaded;
    private static boolean frozen;
    private static int statusTimer;
    private static int lastEvent;
    private static int animTimer2;
    private static boolean ballPossessed;
    private static int animFrame2;
    private static int animDelay;

    private static int[] sinTable;

    public static void drawScene(Graphics g) {
        offsetY = 0;
        int camX;
        int camY;
        if (bitFlags >= 4096) {
            int goalX = playerState[0];
            int goalY = playerState[1];
            offsetX = 0;
            // The camera leads in the direction given by field 6 of the current side: 16 units in
            // state 262144, 6 units otherwise.
            if (bitFlags == 262144) {
                if (ballPositions[currentSide][6] == 1)
                    offsetY = 1048576;
                else
                    offsetY = -1048576;
            } else {
                if (ballPositions[currentSide][6] == 1)
                    offsetY = 393216;
                else
                    offsetY = -393216;
            }
            // After 18 frames the camera switches to following the unit in lastEvent instead of
            // the player.
            if ((bitFlags & 0x13e000) != 0 && currentSide == 0 && lastEvent != -1 && animTimer2 >= 18) {
                goalX = units[0][lastEvent][0];
                goalY = units[0][lastEvent][1];
            }
            camX = goalX + offsetX;
            camY = goalY + offsetY;
        } else {
            camX = playerState[6] + offsetX;
            camY = playerState[7] + offsetY;
            int[] matrix = units[currentSide][10];
            if (bitFlags == 32) {
                matrix = null;
                animTimer--;
                if (animTimer < 0)
                    applyResult(lastMove);
            } else if(bitFlags == 2) {
                if(!loaded) {
                    matrix = null;
                    camX = playerState[0];
                    camY = playerState[1];
                }
                if(keyState != 0 || MenuCanvas.subState == 0) {
                    drawBoardPieces(ballPositions[0]);
                    drawBoardPieces(ballPositions[1]);
                    int t = units[currentSide][10][0];
                    int i = units[currentSide][10][1];
                    // The view center is set directly from the current unit with the same
                    // projection, so the view does not ease across the field.
                    minValue = 95 + (((i + t) * 3) >> 15);
                    score = 264 + (((t - i) * 3) >> 17);
                }
                // Play starts only once field 5 of both sides has reached 11, followed by a
                // 10-frame wait.
                if(ballPositions[0][5] == 11 && ballPositions[1][5] == 11) {
                    animTimer = 10;
                    bitFlags = 4;
                }
            } else if(bitFlags == 4) {
                animTimer--;
                if(animTimer < 0) {
                    loaded = false;
                    for(int i=0; i<2; i++)
                        applyAction(ballPositions[i], 2, false);
                    bitFlags = 4096;
                    phase = 0;
                    SoundManager.playAmr(0, false);
                }
            } else if (bitFlags == 64) {
                matrix = (units[currentSide ^ 1])[activeSlot];
                // Key 16 cuts the display short on the next frame.
                if ((keyState & 16) != 0) {
                    keyState = 0;
                    statusTimer = 0;
                    animTimer = 1;
                }
                animTimer--;
                if (animTimer < 0)
                    bitFlags = 128;
            } else if (bitFlags == 128) {
                animTimer--;
                if (animTimer < 0) {
                    // The player is recentered at (48, 80) with its height and velocity fields
                    // cleared.
                    playerState[0] = 48 << 16;
                    playerState[1] = 80 << 16;
                    playerState[2] = 0;
                    playerState[3] = 0;
                    playerState[4] = 0;
                    playerState[5] = 0;
                    if (doubleCount > 1 && ballPositions[0][8] != ballPositions[1][8]) {
                        SoundManager.playAmr(1, false);
                        keyState = 0;
                        animTimer = 72;
                        applyAction(ballPositions[0], 5, false);
                        applyAction(ballPositions[1], 5, false);
                        bitFlags = 16;
                    }else{
                        applyAction(ballPositions[0], 1, false);
                        applyAction(ballPositions[1], 1, false);
                        bitFlags = 2;
                    }
                }
            } else if(bitFlags == 16) {
                animTimer--;
                // The pause runs 72 frames. A key press ends it once 18 frames have passed,
                // because animTimer is then below 54.
                if(animTimer < 0 || (animTimer < 54 && keyState != 0)) {
                    if(doubleCount != 1 || battleTicks != 1 || ballPositions[0][8] != ballPositions[1][8]) {
                        if(battleTicks == 1 && (matchRule != 5 || (matchRule == 5 && ballPositions[0][8] != ballPositions[1][8])))
                            setState(7);
                        else
                            setState(6);
                        return;
                    }
                    gameMode = 1;
                    animTimer = 0;
                    cursor = 0;
                    gameMode = 1;
                    for(int i=0; i<10; i++)
                        moveHistory[i] = -1;
                    bonusMode = true;
                    chaseMode = -1;
                    int[] c_1 = counts;
                    counts[1] = 10;
                    c_1[0] = 10;
                    bitFlags = 2048;
                }
            } else if ((bitFlags & 768) != 0) {
                matrix = null;
                animTimer--;
                if (animTimer < 0) {
                    if (bitFlags == 512)
                        (units[currentTeam])[currentUnit][32] = 4;
                    if (MenuCanvas.difficulty2 == 0)
                        SoundManager.playAmr(4, false);
                    applyAction(ballPositions[0], effectType, false);
                    applyAction(ballPositions[1], effectType, false);
                    bitFlags = effectSize;
                }
            } else if (bitFlags == 1024) {
                matrix = null;
                animTimer--;
                if (animTimer < 0)
                    bitFlags = 262144;
            } else if (bitFlags == 2048) {
                animTimer--;
                if (animTimer < 0) {
                    currentSide = cursor & 1;
                    // A side can stop alternating turns early once the gap in field 8 is larger
                    // than the turns left. (10 - cursor + 1 >> 1) parses as (11 - cursor) >> 1, so
                    // at cursor 4 the limit is 3. From cursor 10 on, any difference ends it on a
                    // side-0 turn.
                    if (currentSide == 0 && cursor >= 10 && ballPositions[0][8] != ballPositions[1][8] || cursor < 10 && (ballPositions[currentSide ^ 1][8] - ballPositions[currentSide][8] > 10 - cursor + 1 >> 1 || ballPositions[currentSide][8] - ballPositions[currentSide ^ 1][8] > 10 - (cursor + 1) + 1 >> 1)) {
                        keyState = 0;
                        animTimer = 72;
                        bitFlags = 16;
                        setState(7);
                        return;
                    }
                    if (cursor > 1) {
                        int i = counts[currentSide];
                        while (true) {
                            // The turn order walks unit slots downward, wrapping from -1 to 10,
                            // and skips units whose field 32 is 4.
                            if (--i < 0)
                                i = 10;
                            if (units[currentSide][i][32] != 4)
                                break;
                        }
                        counts[currentSide] = i;
                    }
                    playerState[14] = 0;
                    cursor++;
                    // Past cursor 10, on every odd cursor the 10-entry history drops its oldest
                    // pair and frees the last two entries.
                    if (cursor > 10 && (cursor & 1) == 1) {
                        System.arraycopy(moveHistory, 2, moveHistory, 0, 8);
                        byte[] backup = moveHistory;
                        moveHistory[9] = -1;
                        backup[8] = -1;
                    }
                    phase = 1;
                    ballPositions[1][6] = currentSide;
                    ballPositions[0][6] = currentSide ^ 1;
                    playerState[0] = 47 << 16;
                    playerState[1] = 145 << 16;
                    playerState[2] = alertLevel = bonusDelay = 0;
                    int[] pState = playerState;
                    int[] backup = playerState;
                    playerState[5] = 0;
                    backup[4] = 0;
                    pState[3] = 0;
                    applyAction(ballPositions[0], 14, false);
                    applyAction(ballPositions[1], 14, false);
                    (units[currentSide])[0][1] = 110;
                    bitFlags = 524288;
                }
            }
            if (matrix != null) {
                camX = matrix[0];
                camY = matrix[1];
            }
        }
        if (bitFlags == 4096) {
            // One of counters 12 and 13 is advanced for every frame spent in state 4096.
            MenuCanvas.counters[currentSide + 12]++;
            animating = true;
        } else {
            if ((bitFlags & 0x100800) != 0)
                animating = true;
            else
                animating = false;
        }
        if (bonusMode) {
            camX = 48 << 16;
            camY = 155 << 16;
        } else if (bitFlags == 262144) {
            camX = 48 << 16;
            if (ballPositions[currentSide][6] == 0)
                camY = 5 << 16;
            else {
                camY = 155 << 16;
            }
        }
        // Only the left edge of the target is clamped here, and the view limits below handle the
        // rest.
        if(camX < 0)
            camX = 0;
        // Isometric projection of the camera target onto the screen
        int tempX = camX;
        int tempY = camY;
        // Worked example of the projection for the point (48, 80) in 16.16 units. The sum is 128
        // << 16, times 3 then >> 15 gives 768, so screen X is 863. The difference is -32 << 16,
        // times 3 then >> 17 gives -48, so screen Y is 216.
        int scrX = 95 + (((tempX + tempY) * 3) >> 15);
        int scrY = 264 + (((tempX - tempY) * 3) >> 17);
        // The value 1 << 30 marks that there is no view position yet, so the view snaps to the
        // target instead of easing from a stale point.
        if(minValue == 1<<30) {
            minValue = scrX;
            score = scrY;
        }
        // Ease the view towards the target, at most 16 pixels per frame
        int deltaX = scrX - minValue;
        int deltaY = scrY - score;
        // Within 65 pixels the view covers half the remaining gap each frame. Farther away it
        // moves the full gap, clamped to 16. A 40-pixel gap moves 16 (20 clamped), a 20-pixel gap
        // moves 10, and a 1-pixel gap moves 0.
        if (deltaX * deltaX + deltaY * deltaY <= 65 * 65) {
            deltaX >>= 1;
            deltaY >>= 1;
        }
        if (deltaX > 16)
            deltaX = 16;
        if (deltaY > 16)
            deltaY = 16;
        if (deltaX < -16)
            deltaX = -16;
        if (deltaY < -16)
            deltaY = -16;
        minValue += deltaX;
        score += deltaY;
        // The view center is turned into the top-left corner by subtracting half the 176-pixel
        // width and half the 204-pixel clip height. The corner is then kept within 79..1455
        // horizontally and 0..239 vertically.
        scrX = minValue - 88;
        scrY = score - 102;
        if(scrX < 79)
            scrX = 79;
        if(scrX >= 1456)
            scrX = 1455;
        if(scrY < 0)
            scrY = 0;
        if(scrY >= 240)
            scrY = 239;
        drawBackground(scrX, scrY, g);
        int pX = 95 + ((3 * (playerState[0] + playerState[1])) >> 15) - scrX;
        int pY = 264 + ((3 * (playerState[0] - playerState[1])) >> 17) - scrY;
        // When the player is in the half with Y below 80, this shadow is drawn before the
        // depth-sorted sprites, so they cover it.
        if ((bitFlags & 786432) != 0 && (currentSide == 0 || currentSide == 1 && gameMode == 2) && playerState[1] >> 16 < 80) {
            g.setClip(0, 0, 176, 204);
            // This parses as (96 + alertLevel) << 15, so with alertLevel 0 it gives 48 << 16.
            int sW = 96 + alertLevel << 15;
            int sH = 0;
            int shadowX = 95 + ((3 * (sW + sH)) >> 15) - scrX;
            int shadowY = 264 + ((3 * (sW - sH)) >> 17) - scrY - (bonusDelay - 12);
            g.drawImage(shadowImage, shadowX, shadowY, 1 | 32);
        }
        if (pY >= 0 && pY < 210) {
            int dX = elapsedTicks - playerState[0];
            int dY = demoCounter - playerState[1];
            facing = lookupAngle(dX >> 15, dY >> 15);
            // Angles use 256 steps per turn. Adding 16 and masking with 224 rounds to the nearest
            // of 8 sectors, so angle 20 becomes 36 & 224 = 32, which is sector 1.
            facing = facing + 16 & 224;
            facing >>= 5;
            int dA = 0;
            // Negative distances are shifted as magnitudes so they round toward zero like positive
            // ones. Otherwise a tiny negative step would become -1.
            if (dX < 0)
                dA = -(-dX >> 13);
            else
                dA = dX >> 13;
            int dB = 0;
            if (dY < 0)
                dB = -(-dY >> 13);
            else
                dB = dY >> 13;
            if (facing > 3) {
                if (dA != 0)
                    playerState[16] = playerState[16] + dA & 15;
                else
                    playerState[16] = (playerState[16] + dB & 15) + 16;
            } else if (dA != 0)
                playerState[16] = playerState[16] - dA & 15;
            else
                playerState[16] = (playerState[16] - dB & 15) + 16;
            int posX = playerState[0] >> 16;
            int posY = playerState[1] >> 16;
            if(posX >= -10 && posX <= 106 && posY >= -15 && posY <= 175)
                g.setColor(5609728);
            else
                g.setColor(7625022);
            g.fillRect(pX - 3, pY, 6, 3);
            int pZ = playerState[15];
            // arcTable holds one byte per 4-pixel band of screen Y, and -1 means the slot is free.
            // On a clash, items in the upper half (Y below 102) probe downward and items in the
            // lower half probe upward, so each item gets its own slot in rough depth order.
            int pos = (pY >> 2) + pZ;
            if (pos < 0)
                pos = 0;
            // Find a free depth slot for the ball
            while (arcTable[pos] >= 0) {
                if (pY < 102)
                    pos++;
                else
                    pos--;
            }
            arcTable[pos] = 22;
        }
        int z;
        int b_z;
        int idx;
        int zZ;
        for (z = 0; z < 4; z++) {
            zZ = xPositions[z] - scrY;
            if (zZ >= 0 && zZ < 270) {
                b_z = zZ >> 2;
                if (b_z < 0)
                    b_z = 0;
                while (arcTable[b_z] >= 0) {
                    if (zZ < 102)
                        b_z++;
                    else
                        b_z--;
                }
                arcTable[b_z] = (byte)(z + 23);
            }
        }
        int bX = 95 + ((3 * (playerState[0] + playerState[1])) >> 15) - scrX;
        int bY = 264 + ((3 * (playerState[0] - playerState[1])) >> 17) - (playerState[2] >> 16) - scrY;
        boolean leftActive = false;
        int b_p = elapsed;
        selectedEdge = cursorEdge = focusEdge = -1;
        for (z = 10; z >= 0; z--) {
            for (b_z = 0; b_z < 2; b_z++) {
                int[] p = (units[b_z])[z];
                // Units whose field 32 has reached 4 are skipped entirely, neither drawn nor
                // stepped.
                if (p[32] < 4) {
                    idx = p[10];
                    // b_p supplies one bit of elapsed per unit, in loop order. A set bit advances
                    // the unit's cycle and counts down field 6.
                    if(idx == 37 || idx == 38 || idx == 44 || idx == 45 || (b_p & 1) != 0)
                        p[8] = p[8] + 2 & 15;
                    if ((b_p & 1) != 0 && p[6]-- <= 0)
                        setAction(p, ballPositions[b_z], 0, 0, p[11]);
                    int pR = 95 + ((3 * (p[0] + p[1])) >> 15) - scrX;
                    int pT = 264 + ((3 * (p[0] - p[1])) >> 17) - scrY;
                    if (pR >= -16 && pR < 192 && pT >= 0 && pT < 236) {
                        if (p[32] == 2) {
                            if (++hitCount < 60) {
                                animTimer++;
                                elapsed |= p[7];
                            }
                        }
                        if(p[0] > -8 << 16 && p[0] < 104 << 16 && p[1] > -8 << 16 && p[1] < 168 << 16 && p[10] != 45 && p[10] != 31 && p[10] != 30) {
                            g.setColor(5609728);
                            g.fillArc(pR - 5, pT - 2, 12, 3, 0, 360);
                        }
                        if (b_z == 0 && p[14] != 0 && (pendingSlot != -1 || lastSelected != -1) && bitFlags == 4096) {
                            int temper = (p[0] >> 16) - 48;
                            int timper = p[1] >> 16;
                            boolean selTyaTeki = false;
                            int selIdx = 0;
                            // For units with field 18 set to 1 the Y distance is mirrored, so both
                            // sides measure it from their own end of the 160-long field.
                            if (p[18] == 1)
                                timper = 160 - timper;
                            if (timper < 60 && (temper < -30 || temper > 30) && pendingSlot != -1) {
                                selTyaTeki = true;
                                g.setColor(255);
                                selIdx = pendingSlot;
                            }else if(attackReady) {
                                selTyaTeki = true;
                                g.setColor(16711680);
                                selIdx = lastSelected;
                            }
                            if(selTyaTeki) {
                                g.setClip(0, 0, 176, 204);
                                idx = lookupAngle((units[0][selIdx][0] - playerState[0]) >> 16, (units[0][selIdx][1] - playerState[1]) >> 16);
                                if(--animDelay <= 0) {
                                    animFrame2 = animFrame2 + 1 & 3;
                                    animDelay = 2;
                                }
                                // The indicator steps 0..3 along the direction to the chosen unit,
                                // advancing one step every 2 frames. sinTable is read a quarter
                                // turn (64) apart for the two axes.
                                int cX = sinTable[idx & 255] * (animFrame2 << 1) + playerState[0];
                                int cY = sinTable[idx + 64 & 255] * (animFrame2 << 1) + playerState[1];
                                int cNX = 95 + ((3 * (cX + cY)) >> 15) - scrX;
                                int cNY = 264 + ((3 * (cX - cY)) >> 17) - scrY;
                                g.fillArc(cNX, cNY, 10, 5, 0, 360);
                            }
                        }
                        idx = pT >> 2;
                        if(idx < 0)
                            idx = 0;
                        while (arcTable[idx] >= 0) {
                            if (pT < 102)
                                idx++;
                            else
                                idx--;
                        }
                        // The code is unit * 2 + side, so with 11 units per side it stays below
                        // 22, the ball's code.
                        arcTable[idx] = (byte)(z << 1 | b_z);
                    } else {
                        if (b_z == 0) {
                            // Only side-0 units that are being tracked get an edge pointer. A unit
                            // matching several roles is stored only for the first, checked in the
                            // order fallbackTarget, lastSelected, activeTeam.
                            if(z == fallbackTarget && fallbackTarget >= 0 || z == lastSelected && lastSelected >= 0 || activeTeam == z) {
                                // Clamp off-screen units to the screen edge for pointer arrows
                                int edge = -1;
                                // Edge codes are 1 for left, 2 for right, 3 for top and 0 for
                                // bottom. They are added to a base marker frame when the arrow is
                                // drawn.
                                if(pR < 0) {
                                    pR = 0;
                                    edge = 1;
                                } else if(pR > 169) {
                                    pR = 169;
                                    edge = 2;
                                } else if(pT < 0) {
                                    pT = 0;
                                    edge = 3;
                                } else if(pT > 197) {
                                    pT = 197;
                                    edge = 0;
                                }
                                // Side arrows keep Y within 0..193 so the arrow stays inside the
                                // 204-pixel clip.
                                if(edge == 1 || edge == 2) {
                                    if(pT < 0)
                                        pT = 0;
                                    if(pT > 193)
                                        pT = 193;
                                }
                                if(z == fallbackTarget) {
                                    cursorX = pR;
                                    cursorY = pT;
                                    cursorEdge = edge;
                                }else if(z == lastSelected) {
                                    selectedX = pR;
                                    selectedY = pT;
                                    selectedEdge = edge;
                                }else if(z == activeTeam) {
                                    focusX = pR;
                                    focusY = pT;
                                    focusEdge = edge;
                                }
                            }
                        }
                    }
                    if (p[14] != 0)
                        leftActive = true;
                }
                // The shift happens for every unit, including those not drawn, so each unit keeps
                // the same bit position.
                b_p >>= 1;
            }
        }
        if (playerState[11] == 1 && leftActive == false)
            playerState[11] = 0;
        // Draw everything in depth order
        for (z = 0; z < 59; z++) {
            // Slot codes are decoded here. 0..21 is a unit, with the side in bit 0 and the unit
            // number in the upper bits. 22 is the ball, and 23 upward is a fixed object from
            // xPositions.
            b_z = arcTable[z] & 255;
            if (b_z != 255) {
                // Each slot is reset to -1 as it is drawn, which leaves the table empty for the
                // next frame's fill.
                arcTable[z] = -1;
                if (b_z < 22) {
                    int[] p = (units[b_z & 1])[b_z >> 1];
                    int pR = 95 + ((3 * (p[0] + p[1])) >> 15) - scrX;
                    int pT = 264 + ((3 * (p[0] - p[1])) >> 17) - scrY;
                    if(p[2] > 0) {
                        // A positive field 2 lifts the sprite by the size of a sine value, keeping
                        // it in 0..255 pixels.
                        idx = sinTable[p[2] + 70 & 255] >> 12;
                        if(idx < 0)
                            idx = -idx;
                        idx &= 255;
                        pT -= idx;
                    }
                    idx = p[17];
                    // Several base frames gain a sub-frame from field 25. Field 8 is kept in
                    // 0..15, so (p[8] >> 1) selects one of 8 columns.
                    if(idx == 32)
                        idx = 32 + ((p[25] >> 2) << 3) + (p[8] >> 1);
                    else if(idx == 96)
                        idx = 96 + (((p[25] + 4 & 31) >> 3));
                    else if(idx == 100)
                        idx = 100 + (p[25] >> 2);
                    else if(idx == 0)
                        idx = 0 + (((p[25] + 4 & 31) >> 3));
                    else if(idx == 4 || idx == 12) {
                        int frame = 4 + (1 - p[18] << 3);
                        if(idx == 4)
                            frame += 0;
                        else
                            frame += 4;
                        if(p[10] == 41 || p[10] == 42)
                            frame += 3;
                        else if(p[5] > 4 && p[5] < 20)
                            frame++;
                        else if(p[5] < 10)
                            frame += 2;
                        idx = frame;
                    }else if(idx == 24 || idx == 24) {
                        idx = 24 + (p[25] >> 2);
                    }else if(idx == 20) {
                        idx = 20+ (p[8] > 10 ? 0 : 1);
                    }
                    if((b_z & 1) == 0) {
                        if(b_z >> 1 == activeTeam) {
                            // The marker is centered with markerFrames[16] and raised above the
                            // sprite using byte 5 of that frame's 6-byte record in playersData,
                            // plus 1 pixel.
                            drawSprite(g, markerImage, markerFrames, 9, pR - (markerFrames[16] >> 1), pT - (markerFrames[17] + playersData[idx * 6 + 5] + 1), true);
                        }else if(currentSide == 0 && (lastEvent == b_z >> 1 || (bitFlags == 4096 && lastSelected == b_z >> 1))) {
                            drawSprite(g, markerImage, markerFrames, 4, pR - (markerFrames[16] >> 1), pT - (markerFrames[17] + playersData[idx * 6 + 5] + 1), true);
                        }else if(currentSide == 0 && bitFlags == 4096 && fallbackTarget == b_z >> 1) {
                            drawSprite(g, markerImage, markerFrames, 14, pR - (markerFrames[16] >> 1), pT - (markerFrames[17] + playersData[idx * 6 + 5] + 1), true);
                        }
                    }
                    if((b_z & 1) == 0)
                        drawSprite(g, playerSheetLeft, playersData, idx, pR, pT, false);
                    else
                        drawSprite(g, playerSheetRight, playersData, idx, pR, pT, false);
                }else if(b_z == 22) {
                    idx = bX - 3;
                    zZ = bY - 3 - ((3 * playerState[2]) >> 15);
                    g.setClip(idx, zZ, 6, 6);
                    b_z = 4 * facing + (playerState[16] >> 2 & 3);
                    // The ball sheet stacks 6-pixel frames in columns of 16. Frame 18, for
                    // example, is drawn 6 pixels left and 12 pixels up (18 * 6 - 96) inside the
                    // 6x6 clip.
                    g.drawImage(ballImage, idx - (b_z * 6 >= 96 ? 6 : 0), zZ - (b_z * 6 >= 96 ? b_z * 6 - 96 : b_z * 6), 4 | 16);
                } else if(b_z >= 23 && b_z <= 27) {
                    // Each object has an (x, y) pair in iconCoords, so the code minus 23 is
                    // doubled to index it.
                    b_z = (b_z - 23) << 1;
                    drawTileRow(g, (int)iconCoords[b_z + 0] - scrX, (int)iconCoords[b_z + 1] - scrY, b_z >> 1);
                }
            }
        }
        // In the other half the shadow at Y 160 is drawn after the sprites, so it lies on top.
        if ((bitFlags & 786432) != 0 && (currentSide == 0 || currentSide == 1 && gameMode == 2) && playerState[1] >> 16 > 80) {
            g.setClip(0, 0, 176, 204);
            int sW = 96 + alertLevel << 15;
            int sH = 160 << 16;
            int shadowX = 95 + ((3 * (sW + sH)) >> 15) - scrX;
            int shadowY = 264 + ((3 * (sW - sH)) >> 17) - scrY - (bonusDelay - 12);
            g.drawImage(shadowImage, shadowX, shadowY, 1 | 32);
        }
        g.setClip(0, 0, 176, 204);
        if(!bonusMode && gameMode2 != 9 && bitFlags == 16)
            drawStatusIcon(g, battleTicks, doubleCount, bannerIndex);
        frozen = false;
        if((bitFlags & 0x1fc3c0) != 0 && bonusMode == false) {
            // The banner waits 9 frames and then shows for 26, during which frozen is true.
            // Leaving these states resets the count.
            if(++statusTimer > 9 && statusTimer < 36) {
                frozen = true;
                drawLevelBanner(g, bitFlags, battleId);
            }
        }else
            statusTimer = 0;
        if((currentSide == 0 || (currentSide == 1 && gameMode == 2 && (bitFlags & 1572864) != 0)) && (bitFlags & 0xc1000) != 0) {
            drawProgressBar(g, 174, 194);
        }
        if(currentSide == 0 && bitFlags == 4096 && ballPossessed == false) {
            if(selectedEdge >= 0)
                drawSprite(g, markerImage, markerFrames, 0 + selectedEdge, selectedX, selectedY, true);
            if(cursorEdge >= 0)
                drawSprite(g, markerImage, markerFrames, 10 + cursorEdge, cursorX, cursorY, true);
            selectedEdge = cursorEdge - 1;
        }
        if(bitFlags == 4096) {
            if(focusEdge >= 0)
                drawSprite(g, markerImage, markerFrames, 5 + focusEdge, focusX, focusY, true);
            focusEdge = -1;
        }
        // Extra spacing is off only while the top panel is drawn and is restored afterwards.
        MenuCanvas.extraSpacing = false;
        if(gameMode2 == 9 || bonusMode)
            drawTimerPanel(g, 2, 0);
        else
            drawTopBar(g, 11, 7);
        MenuCanvas.extraSpacing = true;
    }
}
