import javax.microedition.lcdui.Canvas;

/**
 * Runs one frame of match logic using static state only. Unit rows are int arrays whose positions
 * are 16.16 fixed point, so ">> 16" gives whole pixels.
 */
class GameCanvas extends Canvas implements Runnable {
    public static int keyState;
    public static final int SOFT_KEY_CODE = -22;
    private static int animTimer;
    private static int bitFlags;
    public static byte[] payload;
    private static boolean initialized;
    private static boolean bonusMode;
    private static int cursor;
    public static int gameMode;
    private static int[] xPositions = new int[] { 325, 348, 82, 103 };
    private static int[] pocketSlots = new int[] { 264, 410, 24, 169 };
    private static boolean selectionDirty;
    private static int alertLevel;
    private static int bonusDelay;
    private static byte[] moveHistory = new byte[10];
    private static int[] playerState;
    private static byte direction;
    private static int elapsedTicks;
    private static int demoCounter;
    private static int[][] activeRows;
    public static int[][] ballPositions;
    public static int[][][] units;
    private static byte[][] columnBits;
    private static byte[][] formBottom;
    private static byte[] blockedDirs;
    private static int currentSide;
    private static boolean abortMove;
    private static byte[] columnMask;
    private static byte[] rightRows;
    private static int selectedTarget;
    private static int shortPassTarget;
    private static int fallbackTarget;
    private static int forwardTarget;
    private static boolean hasTarget;
    private static boolean targetLocked;
    private static int animFrame;
    public static boolean foulCommitted;
    private static int motionMask;
    private static int focusSprite;
    private static int targetSlot;
    private static int charCursor;
    private static int cooldown;
    private static int activeTeam;
    private static boolean shotEnabled;
    private static boolean passEnabled;
    private static int basePressure;
    private static int phase;
    private static int lastId;
    private static int savedId;
    private static int bannerIndex;
    private static int elapsedMs;
    public static int frameMillis;
    private static int periodMode;
    private static int sideMode;
    public static int shotPower;
    public static int passPower;
    private static boolean shotCharging;
    private static boolean shotReleased;
    private static boolean passCharging;
    private static boolean passReleased;
    private static boolean kickoffLocked;
    private static int pendingChoice;
    private static int flashTimer;
    private static boolean possessed;
    public static boolean pendingResume;
    private static int[] sinTable;
    private static int[] hitBoxes = new int[] {
            1199, 60, 1056, 93, 1056, 93, 1344, 168,
            1344, 168, 1487, 132, 1247, 72, 1202, 83,
            1202, 83, 1392, 132, 1392, 132, 1439, 120 };
    private static int unitCycle;
    private static int unitCycleMax;
    private static int[] indices = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    private static void updateFrame() {
        // These copy the ball position before updateBall moves it, so they hold the previous
        // frame's coordinates.
        elapsedTicks = playerState[0];
        demoCounter = playerState[1];

        if (cooldown > 0) {
            cooldown--;
        }

        activeTeam = -1;
        int keyPressed = 0;
        // Read before updateBall and before the per-team loop. Successful tackles in the loop
        // overwrite it, so later cases in the same frame see the new owner.
        possessed = playerState[11] == 0;

        updateBall();

        // Precedence is (not 4096 and not 8192) or pendingResume. While the clock is stopped,
        // elapsedMs is re-anchored every frame so that (now - elapsedMs) / frameMillis still
        // equals bannerIndex. The match clock therefore freezes rather than jumping when play
        // resumes.
        if (bitFlags != 4096 && bitFlags != 8192 || pendingResume) {
            elapsedMs = (int) System.currentTimeMillis() - bannerIndex * frameMillis;
            pendingResume = false;
        }

        if (bitFlags >= 4096) {
            // Clearing initialized makes the key-driven redraw happen once. With subState 0 the
            // pieces are redrawn every frame these flags are set.
            if ((bitFlags & 0x34000) != 0 && (keyState != 0 && initialized || MenuCanvas.subState == 0)) {
                drawPieces(units[0], ballPositions[0], true);
                drawPieces(units[1], ballPositions[1], true);
                initialized = false;
            }

            if ((bitFlags & 0xC0000) != 0) {
                updatePan();
            }

            // After about 1000 frames without being refreshed, targetSlot is dropped back to -1.
            if (focusSprite-- <= 0) {
                focusSprite = 1000;
                targetSlot = -1;
            }

            int tileX;
            int tileY;

            if ((bitFlags & 0x1A000) != 0) {
                tileX = playerState[9];
                tileY = playerState[10];
            } else {
                // Pixel x is scaled by 2 and divided by 8. Pixel y is scaled by 256/160 and
                // divided by 8. For example, a ball at (48, 80) gives x tile 96 >> 3 = 12 and y
                // tile 128 >> 3 = 16. A pitch of 96 by 160 pixels thus maps onto 24 by 32 tiles.
                tileX = (playerState[0] >> 16) * 192 / 96 >> 3;
                tileY = (playerState[1] >> 16 << 8) / 160 >> 3;
            }

            // clamp to the 24x32 tile grid and remember which edge was crossed
            int edge = 0;

            if (tileX < 0) {
                tileX = 0;
                edge = 1;
            }

            if (tileX > 23) {
                tileX = 23;
                edge = 1;
            }

            // The y checks run last, so a ball outside both axes reports edge 2 or 3 rather than
            // 1.
            if (tileY < 0) {
                tileY = 0;
                edge = 2;
            }

            if (tileY > 31) {
                tileY = 31;
                edge = 3;
            }

            // Phase 1 is entered once the ball sits inside the grid during plain play. From then
            // on, any crossing is handed to attemptMove with the edge code.
            if (phase == 1) {
                if (edge != 0) {
                    attemptMove(edge);
                }
            } else if (edge == 0 && bitFlags == 4096) {
                phase = 1;
            }

            // One bit per direction, indexed by 1 << dir further down. The column and row masks
            // are ORed, so a direction blocked by either one counts as blocked.
            int blockedMask = columnMask[tileX] | rightRows[tileY];
            byte[] columns = columnBits[tileX];
            byte[] rows = formBottom[tileY];
            // tileX never exceeds 23, so shifting tileY by 8 yields a distinct key for every tile.
            int tileKey = (tileY << 8) + tileX;

            // Only one formation row, animFrame, is re-targeted per frame, cycling 1 to 10. This
            // spreads the setAction calls across frames.
            if ((bitFlags & 0x7A000) == 0 && !bonusMode) {
                // Each row holds 4 bytes per tile column: two for each side, with the team adding
                // 1. For example, animFrame 3 and currentSide 1 read bytes 14 and 15.
                int baseIndex = (animFrame << 2) + (currentSide << 1);

                for (int team = 0; team < 2; team++) {
                    int[] sv = units[team][animFrame];

                    // sv[9] caches the last tile key, so a unit is re-targeted only when the ball
                    // changes tile and the unit is free (sv[16] == 0).
                    if (sv[16] == 0 && sv[9] != tileKey) {
                        sv[9] = tileKey;
                        setAction(sv, ballPositions[team], (columns[baseIndex] & 0xFF) << 16,
                                (rows[baseIndex] & 0xFF) << 16, 4);
                    }

                    baseIndex++;
                }

                animFrame++;

                if (animFrame > 10) {
                    animFrame = 1;
                }
            }

            if ((bitFlags & 0x123800) != 0) {
                updateUnit();
            }

            charCursor--;

            // A selection refresh needs the select key or a pending selectionDirty. It is skipped
            // in the two play states covered by 0xA000.
            if ((currentSide != 0 || abortMove) && (bitFlags & 0xA000) == 0 && ((keyState & 0x10) != 0 || selectionDirty)) {
                if (charCursor < 0 || selectionDirty) {
                    refreshSelection();
                }

                // During plain play, each press cycles player control through
                // indices[1..unitCycleMax], wrapping back to 1.
                if (bitFlags == 4096) {
                    switchUnit(0, indices[unitCycle], 18);
                    unitCycle++;

                    if (unitCycle > unitCycleMax) {
                        unitCycle = 1;
                    }

                    keyState &= ~0x10;
                }

                if (activeRows[0][10] != 7 && currentSide != 0 && !abortMove) {
                    keyState &= ~0x10;
                }

                selectionDirty = false;
            }

            // heading, holderId and accuracy are filled in by the ball holder's case and passed to
            // updateIndicator after the loop. With no holder, they stay 0, -1 and 1000.
            int heading = 0;
            int holderId = -1;
            int accuracy = 1000;

            for (int team = 0; team < 2; team++) {
                int nextAction = -1;
                int[] unit = activeRows[team];

                // Each team's active unit is dispatched on its action code. Cases set nextAction
                // rather than calling setAction, so one setAction runs after the switch.
                switch (unit[10]) {
                    case 2:
                        passTo(unit, team, 128, unit[27]);
                        // activeRows is switched to the receiver straight away, so the rest of
                        // this frame and the next treat the receiver as the active unit.
                        activeRows[team] = units[team][unit[27]];
                        unit[11] = 3;
                        unit[21] = 8;

                        if (team == 1) {
                            charCursor = -1;
                            selectionDirty = true;
                        }
                        break;
                    case 7:
                    case 34:
                    case 35:
                        if (unit[14] == 1) {
                            nextAction = 8;
                            unit[21] = 0;
                            break;
                        }

                        if (!possessed) {
                            nextAction = 3;
                            unit[21] = 0;
                            break;
                        }

                        // unit[21] counts down the frames the unit may wait in this state before
                        // it is sent after the ball with action 18.
                        if (--unit[21] < 0) {
                            playerState[12] = 0;
                            nextAction = 18;
                            unit[21] = 0;
                            break;
                        }

                        if (team == 0) {
                            abortMove = false;
                            activeTeam = unit[12];

                            if ((keyState & 0x10) != 0) {
                                unit[2] = 128;
                                keyState = 0;
                            }
                        }
                        break;
                    case 8:
                        playerState[11] = 1;

                        if (team == 0) {
                            // Holding a key adds 7 per frame up to 70, which is ten frames to full
                            // power. Letting go counts as a release only once power is above 7,
                            // meaning more than one charging step.
                            if ((keyState & 0x20) != 0 && shotEnabled) {
                                shotCharging = true;
                                shotPower += 7;

                                if (shotPower > 70) {
                                    shotPower = 70;
                                }
                            } else if (shotPower > 7) {
                                shotReleased = true;
                            }

                            if ((keyState & 0x10) != 0 && passEnabled) {
                                passCharging = true;
                                passPower += 7;

                                if (passPower > 70) {
                                    passPower = 70;
                                }
                            } else if (passPower > 7) {
                                passReleased = true;
                            }

                            // Targets are recomputed only while neither kick is charging, so the
                            // receiver chosen before charging began stays fixed.
                            if (!shotCharging && !passCharging) {
                                forwardTarget = -1;
                                fallbackTarget = -1;
                                shortPassTarget = -1;
                                hasTarget = false;
                            }

                            activeTeam = unit[12];
                            trackBall(unit, true);
                            unit[30]++;
                            holderId = unit[12];
                            accuracy = 0;

                            if (!passCharging && !shotCharging) {
                                int offsetX = (unit[0] >> 16) - 48;
                                int depth = unit[1] >> 16;

                                // For the team attacking the other way, depth is mirrored across
                                // the 160-pixel pitch length.
                                if (ballPositions[team][6] == 1) {
                                    depth = 160 - depth;
                                }

                                // Near the goal line (depth under 60) and more than 30 pixels off
                                // centre, the forward target unit[28] is used as both forward and
                                // fallback target.
                                if (depth < 60 && (offsetX < -30 || offsetX > 30) && unit[28] != -1) {
                                    fallbackTarget = forwardTarget = unit[28];
                                    shortPassTarget = -1;
                                } else {
                                    shortPassTarget = unit[27];
                                    fallbackTarget = unit[26];
                                }

                                if ((depth < 60 && (offsetX >= -30 || offsetX <= 30) || depth > 60 && depth < 80)
                                        && shortPassTarget != -1 && targetLocked) {
                                    hasTarget = true;
                                }
                            }

                            // When there is no receiver of any kind, the ball is kicked along the
                            // facing direction. This happens only after the unit has held the ball
                            // for more than 4 frames.
                            if (passReleased && passEnabled) {
                                if (shortPassTarget == -1 && fallbackTarget == -1 && forwardTarget == -1) {
                                    if (unit[30] > 4) {
                                        kickBall(unit, unit[25] << 3, 250, false);
                                        unit[11] = 18;
                                    }
                                } else {
                                    int passSpeed = 200;
                                    int passFlags = 0;

                                    // Power below 35, half of the 70 maximum, prefers the short
                                    // target. Higher power prefers the forward target and then the
                                    // fallback.
                                    if (passPower < 35) {
                                        // With a locked short target, the human side hands the
                                        // ball over directly with handOffTo instead of passing.
                                        if (team == 0 && hasTarget && shortPassTarget != -1) {
                                            int receiver = shortPassTarget;
                                            handOffTo(unit, team, units[team][receiver]);
                                            activeRows[team] = units[team][receiver];
                                        } else {
                                            int receiver;

                                            if (forwardTarget != -1) {
                                                // A pass to the forward target uses speed -1 instead
                                                // of the fixed 200.
                                                passSpeed = -1;
                                                receiver = forwardTarget;
                                            } else if (shortPassTarget != -1) {
                                                receiver = shortPassTarget;
                                            } else {
                                                receiver = fallbackTarget;
                                            }

                                            passTo(unit, team, passSpeed, receiver);
                                            activeRows[team] = units[team][receiver];
                                        }
                                    } else {
                                        int receiver;

                                        if (forwardTarget != -1) {
                                            passSpeed = -1;
                                            receiver = forwardTarget;
                                        } else if (fallbackTarget != -1) {
                                            receiver = fallbackTarget;
                                        } else {
                                            receiver = shortPassTarget;
                                        }

                                        passTo(unit, team, passSpeed, receiver);
                                        activeRows[team] = units[team][receiver];
                                    }

                                    unit[11] = 3;
                                }

                                keyState &= ~0x10;
                            } else if (shotEnabled && shotReleased) {
                                chooseMovement(unit, team, 5, false);
                                selectionDirty = true;
                                unit[11] = 18;
                                keyState &= ~0x20;
                            }
                        } else {
                            if (unit[21] > 0) {
                                unit[21]--;
                            }

                            int pressure = basePressure;

                            // Pressure grows by 100 when any direction from the ball's tile is
                            // blocked. It grows further by the stamina shortfall below 100, capped
                            // at 256 on that path.
                            if (blockedMask != 0) {
                                pressure += 100;
                            }

                            int stamina = unit[19];

                            if (stamina < 100) {
                                pressure += 100 - stamina;

                                if (pressure > 256) {
                                    pressure = 256;
                                }
                            }

                            // The top byte of unit[34] scales pressure. For example, pressure 150
                            // and factor 5 give 256 - 75 = 181. A negative result is passed
                            // through as it is.
                            accuracy = 256 - pressure * (unit[34] >> 24 & 0xFF) / 10;
                            int column;

                            if (team == 0) {
                                // Team 0 reads byte 0 and team 1 reads byte 3 of the unit's
                                // four-byte group in the ball's column row.
                                column = (unit[12] << 2) + 0;
                            } else {
                                column = (unit[12] << 2) + 3;
                            }

                            int depth;

                            if (unit[18] == 0) {
                                depth = unit[1] >> 16;
                            } else {
                                depth = 160 - (unit[1] >> 16);
                            }

                            int offset;

                            // Beyond 30 pixels of depth, the offset is measured from the formation
                            // column. Closer in, it is measured from pitch centre x = 48.
                            if (depth > 30) {
                                offset = unit[0] - ((columns[column] & 0xFF) << 16) >> 16;
                            } else {
                                offset = (unit[0] >> 16) - 48;
                            }

                            int preferredDir;

                            if (unit[18] == 0) {
                                // Within 12 pixels either way, the unit heads straight on (4 or 0
                                // depending on unit[18]). Otherwise it takes the diagonal on the
                                // side of the offset.
                                if (offset > -13 && offset < 13) {
                                    preferredDir = 4;
                                } else if (offset < 0) {
                                    preferredDir = 3;
                                } else {
                                    preferredDir = 5;
                                }
                            } else if (offset > -13 && offset < 13) {
                                preferredDir = 0;
                            } else if (offset < 0) {
                                preferredDir = 1;
                            } else {
                                preferredDir = 7;
                            }

                            int distX = (unit[0] >> 16) - 48;

                            if (distX < 0) {
                                distX = -distX;
                            }

                            unit[30]++;

                            // The AI holder acts only from its second frame with the ball.
                            if (unit[30] > 1) {
                                holderId = unit[12];

                                // Within 24 pixels of centre and close to the goal line (threshold
                                // reduced by unit[31]), the unit tries a shot. If it succeeds, the
                                // unit moves on to action 3.
                                if (distX < 24 && depth < 24 - unit[31]) {
                                    if (chooseMovement(unit, team, 5, false)) {
                                        unit[11] = 3;
                                    }
                                } else if (unit[27] != -1 && unit[30] > 20) {
                                    passTo(unit, team, 188, unit[27]);
                                    activeRows[team] = units[team][unit[27]];
                                    unit[11] = 3;
                                    charCursor = -1;
                                } else if (stamina < 144 && unit[21] == 0) {
                                    int currentDir = unit[25] >> 2;
                                    int forwardDir;

                                    if (unit[18] == 0) {
                                        forwardDir = 4;
                                    } else {
                                        forwardDir = 0;
                                    }

                                    // current heading is blocked: pick the first free direction nearby
                                    if (blockedDirs[currentDir] != 0 || (blockedMask & 1 << currentDir) != 0) {
                                        int newDir;

                                        if (blockedDirs[preferredDir] == 0 && (blockedMask & 1 << preferredDir) == 0) {
                                            newDir = preferredDir;
                                        } else if (blockedDirs[forwardDir] == 0 && (blockedMask & 1 << forwardDir) == 0) {
                                            newDir = forwardDir;
                                        } else {
                                            int right1 = currentDir + 1 & 7;

                                            if (blockedDirs[right1] == 0 && (blockedMask & 1 << right1) == 0) {
                                                newDir = right1;
                                            } else {
                                                int left1 = currentDir - 1 & 7;

                                                if (blockedDirs[left1] == 0 && (blockedMask & 1 << left1) == 0) {
                                                    newDir = left1;
                                                } else {
                                                    int right2 = currentDir + 2 & 7;

                                                    if (blockedDirs[right2] == 0 && (blockedMask & 1 << right2) == 0) {
                                                        newDir = right2;
                                                    } else {
                                                        int left2 = currentDir - 2 & 7;

                                                        if (blockedDirs[left2] == 0 && (blockedMask & 1 << left2) == 0) {
                                                            newDir = left2;
                                                        } else {
                                                            newDir = currentDir + 4 & 7;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // unit[21] = 8 keeps the unit from re-steering for 8
                                        // frames.
                                        unit[21] = 8;
                                        // unit[25] stores direction << 2 and sinTable takes
                                        // direction << 5, so 8 directions span its 256 entries.
                                        // Adding 64 is a quarter turn, giving the cosine.
                                        unit[25] = newDir << 2;
                                        int angle = newDir << 5;
                                        // The low byte of unit[34] scales the unit velocity. The
                                        // ball velocity in playerState[17] and [18] is three times
                                        // the raw table value.
                                        unit[3] = sinTable[angle] * (unit[34] & 0xFF) >> 7;
                                        unit[4] = sinTable[angle + 64 & 0xFF] * (unit[34] & 0xFF) >> 7;
                                        playerState[17] = sinTable[angle] * 3;
                                        playerState[18] = sinTable[angle + 64 & 0xFF] * 3;
                                    }
                                } else if (unit[25] >> 2 != preferredDir && blockedDirs[preferredDir] == 0
                                        && (blockedMask & 1 << preferredDir) == 0 && unit[21] == 0) {
                                    unit[21] = 8;
                                    unit[25] = preferredDir << 2;
                                    int angle = preferredDir << 5;
                                    unit[3] = sinTable[angle & 0xFF] * (unit[34] & 0xFF) >> 7;
                                    unit[4] = sinTable[angle + 64 & 0xFF] * (unit[34] & 0xFF) >> 7;
                                    playerState[17] = sinTable[angle & 0xFF] * 3;
                                    playerState[18] = sinTable[angle + 64 & 0xFF] * 3;
                                }
                            }
                        }

                        // unit[25] << 3 equals direction << 5, the same angle scale used with
                        // sinTable.
                        heading = unit[25] << 3;
                        break;
                    case 10: {
                        int[] opponent = activeRows[team ^ 1];
                        int dx = unit[0] - opponent[0] >> 16;
                        int dy = unit[1] - opponent[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (team == 0) {
                            activeTeam = unit[12];
                            trackBall(unit, false);

                            if (possessed) {
                                dribbleTo(unit, playerState[0] + playerState[3], playerState[1] + playerState[4], 0);
                            }

                            // The limits are -10 to 106 pixels in x and -10 to 170 pixels in y.
                            // Only team 0's dribbling unit is clamped here.
                            if (unit[0] < -655360) {
                                unit[0] = -655360;
                            }

                            if (unit[0] > 6946816) {
                                unit[0] = 6946816;
                            }

                            if (unit[1] < -655360) {
                                unit[1] = -655360;
                            }

                            if (unit[1] > 11141120) {
                                unit[1] = 11141120;
                            }

                            if ((keyState & 0x20) != 0) {
                                nextAction = 30;
                                keyState &= ~0x20;
                                break;
                            }

                            // distSq < 9 means closer than 3 pixels. The second byte of unit[34]
                            // is the chance out of 256 that a tackle attempt happens.
                            if (distSq < 9 && opponent[14] == 1 && (nextRandom() & 0xFF) < (unit[34] >> 8 & 0xFF)) {
                                possessed = contestBall(unit, team);

                                if (!possessed) {
                                    opponent[14] = 0;
                                    activeRows[team ^ 1][14] = 0;
                                    setAction(opponent, ballPositions[team ^ 1], 0, 0, 20);
                                }
                            }
                            break;
                        }

                        if (unit[24] > 0) {
                            dy = -dy;
                        }

                        if (opponent[14] == 0) {
                            nextAction = 18;
                            break;
                        }

                        if (dy < 0) {
                            nextAction = 19;
                            break;
                        }

                        // Beyond 12 pixels, the unit chases again only when the opponent's facing
                        // has changed since the last chase, which is recorded in unit[20].
                        if (distSq > 144 && unit[20] != opponent[25]) {
                            int targetX;
                            int targetY;

                            if ((motionMask & opponent[7]) != 0) {
                                // A moving opponent is led by 16 frames of its velocity.
                                targetX = opponent[0] + (opponent[3] << 4);
                                targetY = opponent[1] + (opponent[4] << 4);
                            } else {
                                targetX = opponent[0];
                                targetY = opponent[1];
                            }

                            unit[20] = opponent[25];
                            chaseTarget(unit, targetX, targetY, team);
                            break;
                        }

                        // Between 5 and 7 pixels, a slide (action 30) is attempted at one eighth
                        // of the tackle chance.
                        if (distSq < 49 && distSq > 25 && (nextRandom() & 0xFF) < (unit[34] >> 8 & 0xFF) >> 3) {
                            nextAction = 30;
                            break;
                        }

                        if (distSq < 9 && (nextRandom() & 0xFF) < (unit[34] >> 8 & 0xFF)) {
                            // Team 1 tackling a team 0 unit numbered below 9 above difficulty 0
                            // can cause a foul, with a chance of 35 in 256. foulCommitted limits
                            // this to one until it is cleared.
                            if ((team ^ 1) == 0 && opponent[12] < 9 && MenuCanvas.difficulty > 0
                                    && MenuCanvas.subState != 0 && (nextRandom() & 0xFF) > 220 && !foulCommitted) {
                                possessed = contestBall(unit, team);

                                if (!possessed) {
                                    setAction(opponent, ballPositions[team ^ 1], 0, 0, 45);
                                    opponent[14] = 0;
                                    opponent[32] = 3;
                                    foulCommitted = true;
                                    selectionDirty = true;
                                }
                                break;
                            }

                            // At difficulty 0, a tackle fails with a chance of 191 in 256. The
                            // unit falls into action 31 or 3 and is held with unit[22] = 54.
                            if ((nextRandom() & 0xFF) <= 190 && MenuCanvas.difficulty == 0) {
                                int action;

                                if ((nextRandom() & 0xFF) > 128) {
                                    action = 31;
                                } else {
                                    action = 3;
                                }

                                setAction(unit, ballPositions[team], 0, 0, action);
                                unit[22] = 54;
                                break;
                            }

                            possessed = contestBall(unit, team);

                            if (!possessed) {
                                setAction(opponent, ballPositions[team ^ 1], 0, 0, 20);
                                opponent[14] = 0;
                            }

                            selectionDirty = true;
                        }
                        break;
                    }
                    case 11: {
                        int[] opponent = activeRows[team ^ 1];
                        int dx = unit[0] - opponent[0] >> 16;
                        int dy = unit[1] - opponent[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (unit[24] > 0) {
                            dy = -dy;
                        }

                        // dy is mirrored for unit[24] > 0, so "dy >= 0" means the unit is on the
                        // same side of the opponent for both directions of play.
                        if (dy >= 0 && opponent[14] != 0) {
                            if (distSq < 9) {
                                possessed = contestBall(unit, team);

                                if (!possessed) {
                                    opponent[14] = 0;
                                    setAction(opponent, ballPositions[team ^ 1], 0, 0, 20);
                                    selectionDirty = true;
                                }
                                break;
                            }

                            if (distSq > 144 && unit[20] != opponent[25]) {
                                nextAction = 10;
                            }
                            break;
                        }

                        nextAction = 3;
                        break;
                    }
                    case 13: {
                        int receiver = selectReceiver(unit, team, 0);

                        if (receiver >= 0) {
                            unit[27] = receiver;
                            unit[8] = 0;
                            passTo(unit, team, 184, receiver);
                            nextAction = 3;
                            charCursor = -1;
                            activeRows[team] = units[team][unit[27]];
                            bitFlags = 4096;
                            pendingChoice = -1;

                            if (team == 1) {
                                selectionDirty = true;
                            }
                        }
                        break;
                    }
                    case 15: {
                        elapsedMs = (int) System.currentTimeMillis() - bannerIndex * frameMillis;

                        // For team 1, the select key resets both formations and repeats this
                        // action. cooldown = 12 blocks another reset for 12 frames.
                        if (team == 1 && (keyState & 0x10) != 0 && cooldown <= 0) {
                            resetFormation(ballPositions[0]);
                            resetFormation(ballPositions[1]);
                            nextAction = 15;
                            cooldown = 12;
                            flashTimer = 8;
                        }

                        int receiver = selectReceiver(unit, team, 12);

                        if (receiver >= 0) {
                            selectedTarget = receiver;
                            pendingChoice = -1;
                            nextAction = 16;
                        }

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    }
                    case 17:
                        unit[27] = selectedTarget;
                        passTo(unit, team, 192, selectedTarget);
                        charCursor = -1;
                        activeRows[team] = units[team][unit[27]];
                        unit[11] = 3;
                        bitFlags = 4096;

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    case 18: {
                        int dx = unit[0] - playerState[0] >> 16;
                        int dy = unit[1] - playerState[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (!possessed) {
                            if (unit[24] > 0) {
                                dy = -dy;
                            }

                            if (team == currentSide) {
                                nextAction = 3;
                                break;
                            }

                            if (dy > 0) {
                                nextAction = 10;
                                break;
                            }

                            nextAction = 19;
                            break;
                        }

                        if (distSq > 9) {
                            // The unit re-aims when its 8-frame timer runs out or when the
                            // distance grew since last frame. It aims at the ball led by 4 frames
                            // of velocity.
                            if (unit[21]-- <= 0 || distSq > unit[20]) {
                                chaseTarget(unit, playerState[0] + (playerState[3] << 2),
                                        playerState[1] + (playerState[4] << 2), team);
                                unit[21] = 8;
                            }

                            unit[20] = distSq;
                        }
                        break;
                    }
                    case 19: {
                        int[] opponent = activeRows[team ^ 1];
                        int[] target = activeRows[team ^ 1];
                        int dx = unit[0] - target[0] >> 16;
                        int dy = unit[1] - target[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (possessed) {
                            nextAction = 18;
                            break;
                        }

                        if (unit[24] > 0) {
                            dy = -dy;
                        }

                        if (team == currentSide) {
                            nextAction = 3;
                        } else if (dy > 0) {
                            nextAction = 10;
                        } else {
                            if (unit[21]-- <= 0 || distSq > unit[20]) {
                                chaseTarget(unit, target[0], target[1], team);
                                unit[21] = 8;
                            }

                            if (distSq < 9) {
                                // A level gap at or below zero still gives a chance of 32 in 256.
                                // Each extra level adds 32, so a gap of 3 reaches 128.
                                int levelGap = ballPositions[team ^ 1][8] - ballPositions[team][8];

                                if (levelGap < 0) {
                                    levelGap = 0;
                                }

                                int chance = (levelGap << 5) + 32;

                                // A stationary holder, outside motionMask, is tackled directly. A
                                // moving one is only slid at, with the level-based chance.
                                if ((motionMask & target[7]) == 0) {
                                    possessed = contestBall(unit, team);

                                    if (!possessed) {
                                        target[14] = 0;
                                        setAction(target, ballPositions[team ^ 1], 0, 0, 20);
                                        selectionDirty = true;
                                    }
                                } else if ((nextRandom() & 0xFF) < chance) {
                                    nextAction = 30;
                                }
                            }
                        }

                        unit[20] = distSq;
                        break;
                    }
                    case 23: {
                        int receiver = selectReceiver(unit, team, 20);

                        if (receiver >= 0) {
                            int[] mate = units[team][receiver];
                            int dx = unit[0] - mate[0] >> 16;
                            int dy = unit[1] - mate[1] >> 16;

                            // 225 is 15 pixels squared. A nearer mate receives a 192-speed pass,
                            // and a farther one becomes the forward target with speed -1.
                            if (dx * dx + dy * dy < 225) {
                                unit[27] = receiver;
                                passTo(unit, team, 192, receiver);
                                charCursor = -1;
                            } else {
                                unit[28] = receiver;
                                passTo(unit, team, -1, receiver);
                            }

                            activeRows[team] = units[team][receiver];
                            unit[11] = 3;
                            bitFlags = 4096;
                            pendingChoice = -1;
                        }

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    }
                    case 25: {
                        elapsedMs = (int) System.currentTimeMillis() - bannerIndex * frameMillis;

                        if (team == 1 && (keyState & 0x10) != 0 && cooldown <= 0) {
                            resetFormation(ballPositions[0]);
                            resetFormation(ballPositions[1]);
                            nextAction = 25;
                            cooldown = 12;
                            flashTimer = 8;
                        }

                        int receiver = selectReceiver(unit, team, 12);

                        if (receiver >= 0) {
                            selectedTarget = receiver;
                            pendingChoice = -1;
                            nextAction = 17;
                        }
                    }
                    // falls through: the ball is also placed in front of the unit
                    case 24: {
                        // The ball is set 2 table units along the unit's facing, with height
                        // cleared.
                        int angle = unit[25] << 3;
                        playerState[0] = unit[0] + sinTable[angle] * 2;
                        playerState[1] = unit[1] + sinTable[angle + 64 & 0xFF] * 2;
                        playerState[2] = 0;

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    }
                    case 27: {
                        int receiver = selectReceiver(unit, team, 20);

                        if (receiver >= 0) {
                            lastId = unit[33];
                            savedId = unit[12];
                            direction = (byte) savedId;
                            int depth;

                            if (unit[18] == 0) {
                                depth = unit[1] >> 16;
                            } else {
                                depth = 160 - (unit[1] >> 16);
                            }

                            if (team == 1 && (nextRandom() & 0xFF) < 196 && depth < 53) {
                                chooseMovement(unit, team, (nextRandom() & 1) * 16 - 7, false);
                            } else {
                                unit[27] = receiver;
                                passTo(unit, team, 184, receiver);
                                activeRows[team] = units[team][unit[27]];
                            }

                            unit[11] = 3;
                            bitFlags = 4096;
                            pendingChoice = -1;
                            charCursor = -1;
                            selectionDirty = true;
                        }
                        break;
                    }
                    case 29:
                        if (!kickoffLocked) {
                            int release = 0;

                            // Team 0, and team 1 when gameMode is 2, kick off from the shot key.
                            // Otherwise the kick happens once the two sides' [5] values total 22
                            // or more.
                            if (team != 0 && (team != 1 || gameMode != 2)) {
                                if (ballPositions[0][5] + ballPositions[1][5] >= 22) {
                                    release = 1;
                                }
                            } else {
                                if ((keyState & 0x20) != 0) {
                                    shotPower += 7;

                                    if (shotPower > 70) {
                                        shotPower = 70;
                                    }
                                } else if (shotPower > 7) {
                                    shotReleased = true;
                                    activeTeam = unit[12];
                                    release = 1;
                                }

                                // While a human side is charging, the bonus-mode countdown is held
                                // at 36 frames.
                                animTimer = 36;
                            }

                            if (bonusMode && team == 1 && animTimer-- <= 0) {
                                release = 1;
                            }

                            if (release == 1) {
                                lastId = unit[33];
                                savedId = unit[12];
                                direction = (byte) savedId;

                                if (team == 1 && gameMode == 1) {
                                    // For a random value in 0..63, this gives -16 to 16. shotPower
                                    // comes out between 27 and 35.
                                    alertLevel = (nextRandom() & 0x3F) - 31 >> 1;
                                    bonusDelay = (5 + nextRandom() % 5) * 5;
                                    shotPower = 70 * ((nextRandom() & 0x1F) + 100) >> 8;
                                }

                                chooseMovement(unit, team, 1, false);
                                unit[11] = 3;

                                // A kick taken in state 524288 moves on to 1048576 with a 72-frame
                                // wait. Every other kick returns to plain play.
                                if (bitFlags == 524288) {
                                    animTimer = 72;
                                    bitFlags = 1048576;
                                } else {
                                    bitFlags = 4096;
                                }
                            }
                        }

                        if (team == 1) {
                            selectionDirty = true;
                        }
                        break;
                    case 30: {
                        int dx = unit[0] - playerState[0] >> 16;
                        int dy = unit[1] - playerState[1] >> 16;

                        // The check is squared distance under 6, about 2.4 pixels. The slide takes
                        // the ball with a chance of 153 in 256. Otherwise resolveChallenge decides
                        // the outcome.
                        if (dx * dx + dy * dy < 6 && activeRows[team ^ 1][14] == 1) {
                            if ((nextRandom() & 0xFF) > 102) {
                                possessed = contestBall(unit, team);

                                if (!possessed) {
                                    activeRows[team ^ 1][14] = 0;
                                    setAction(activeRows[team ^ 1], ballPositions[team ^ 1], 0, 0, 31);

                                    if (team == 1) {
                                        selectionDirty = true;
                                    }
                                }
                                break;
                            }

                            resolveChallenge(currentSide, unit, activeRows[team ^ 1]);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // A single setAction per team per frame. Cases that break early without setting
                // nextAction leave the unit's action unchanged.
                if (nextAction != -1) {
                    setAction(unit, ballPositions[team], 0, 0, nextAction);
                }
            }

            int[] controlled = activeRows[currentSide];

            if (controlled[14] == 1) {
                // playerState[15] is +2 or -2 by the controlled holder's facing, and 0 when that
                // unit does not hold the ball.
                if (controlled[25] > 4 && controlled[25] < 16) {
                    playerState[15] = 2;
                } else {
                    playerState[15] = -2;
                }
            } else {
                playerState[15] = 0;
            }

            updateIndicator(holderId, heading, accuracy);

            if (bitFlags == 4096 || bitFlags == 8192) {
                // Whole elapsed frames since elapsedMs, clamped to the period length. For example,
                // 45 ticks in the first mode and 15 in the other.
                bannerIndex = ((int) System.currentTimeMillis() - elapsedMs) / frameMillis;
                int periodLength;

                if (periodMode == 0) {
                    periodLength = 45;
                } else {
                    periodLength = 15;
                }

                // the period only ends while the ball is away from either goal area
                int ballClear;

                if (sideMode == 0) {
                    ballClear = currentSide == 0 && (playerState[1] >> 16) - 120 > 0
                            || currentSide == 1 && (playerState[1] >> 16) - 40 < 0 ? 0 : 1;
                } else {
                    ballClear = currentSide == 1 && (playerState[1] >> 16) - 120 > 0
                            || currentSide == 0 && (playerState[1] >> 16) - 40 < 0 ? 0 : 1;
                }

                // direction is 0 when savedId was 0, and the period never ends in that case.
                if (direction == 0) {
                    ballClear = 0;
                }

                if (bannerIndex > periodLength) {
                    bannerIndex = periodLength;
                }

                // When the period ends, keys are cleared, both sides get action 5, and the state
                // moves to 16 with a 72-frame timer.
                if (bannerIndex >= periodLength && ballClear != 0) {
                    SoundManager.playAmr(1, false);
                    keyState = 0;
                    resetState();
                    animTimer = 72;
                    applyAction(ballPositions[0], 5, false);
                    applyAction(ballPositions[1], 5, false);
                    bitFlags = 16;
                }
            }

            if (bitFlags == 1048576) {
                animTimer--;

                if (animTimer < 0) {
                    if (cursor >= 1) {
                        // cursor must be at least 1 because it indexes cursor - 1. Cursors 1 to 9
                        // use their own slot. Other cursors, or slots already cleared, fall back
                        // to slot 8 or 9 chosen by the parity of cursor - 1.
                        if (cursor < 10 && moveHistory[cursor - 1] == -1) {
                            moveHistory[cursor - 1] = 0;
                            SoundManager.playAmr(0, false);
                        } else if (moveHistory[8 + (cursor - 1 & 1)] == -1) {
                            moveHistory[8 + (cursor - 1 & 1)] = 0;
                            SoundManager.playAmr(0, false);
                        }
                    }

                    animTimer = 36;
                    bitFlags = 2048;
                }
            }
        }

        moveSprites();
    }
}
