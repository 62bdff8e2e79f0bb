import javax.microedition.lcdui.Canvas;

class GameCanvas extends Canvas implements Runnable {

    /**
     * Single bits: the low four are directions (masked with 15), 16 is START.
     */
    public static final int K_LEFT_SHOULDER = 1;
    public static final int K_RIGHT_SHOULDER = 2;
    public static final int K_TOP_SHOULDER = 4;
    public static final int K_BOTTOM_SHOULDER = 8;
    public static final int K_START = 16;
// Logique par image (touches, déplacement, passes, etc.)
    // niveau de difficulté
    public static byte difficulty;

    public static int keyState;
    private static int bitFlags;
    private static int frameCount;

    private static boolean abortMove;
    private static boolean hasMoved;
    private static boolean ballPossessed;

    private static int currentSide;

    private static int alertLevel, bonusDelay;

    private static int elapsed;
    private static int focusSprite;
    private static int lastTurnDir;
    private static int cooldown, cooldown2;
    private static int animTimer2;
    private static int activeTeam, activeRows[][];
    private static int lastEvent;

    /**
     * Indexed [side][0..10][field]. Positions are 16.16 fixed point, so >>16 gives whole units.
     */
    public static int units[][][];
    public static int ballPositions[][];
    private static int playerState[];

    private static byte blockedDirs[];

    private static int marks[];
    private static int lastRound[];
    private static byte grid[][], binCounts[];
    private static int board[][];

    /**
     * Indexed by a 3-bit slot from planMoves; added to and removed from cooldown2.
     */
    private static byte slotCosts[] = { 50, 50, 30, 10, 10, 10, 30, 50 };

    private static boolean animating;
    private static boolean bonusMode;
    private static boolean frozen;
    private static boolean initialized;

    private static int sinTable[];

    private static byte bitLayout[] = { 0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0 };
    private static int hitBoxes[] = { 1199, 60, 1056, 93, 1056, 93, 1344, 168,
            1344, 168, 1487, 132, 1247, 72, 1202, 83,
            1202, 83, 1392, 132, 1392, 132, 1439, 120 };

    private static int xPositions[] = { 325, 348, 82, 103 };

    public static byte payload[];

    /**
     * Entries 1..count-1 are sorted ascending by key; index 0 is never read or moved. vals moves
     * with keys so the pairs stay together, and equal keys keep their order.
     */
    public static void sortByKey(int count, int[] keys, int[] vals) {
        for (int i = 2; i < count; i++) {
            int tk = keys[i];
            int tv = vals[i];
            int j = i - 1;
            while (j > 0 && keys[j] > tk) {
                keys[j + 1] = keys[j];
                vals[j + 1] = vals[j];
                j--;
            }
            keys[j + 1] = tk;
            vals[j + 1] = tv;
        }
    }

    private static void chooseTarget(int side, int unit, int input) {
        int bi, bd, dx, dy, d, curX, curY, target, nearest, distN, dist, estimatedX, estimatedY, i, j;

        // animTimer2 runs in three phases. Below 18 there is no selection (-1). At exactly 18 the
        // nearest teammate is picked once. After that, direction presses move the selection.
        animTimer2++;
        if (animTimer2 < 18) {
            lastEvent = -1;
            return;
        }
        if (animTimer2 == 18) {
            estimatedX = units[side][unit][0];
            // For side 1 the x reference snaps to the centre column, 48<<16, when the low byte of
            // nextRandom() exceeds 64.
            if (side == 1 && (nextRandom() & 255) > 64) {
                estimatedX = 48 << 16;
            }
            estimatedY = units[side][unit][1];
            bi = 0;
            bd = Integer.MAX_VALUE;
            for (i = 1; i < 11; i++) {
                if (i != unit && units[side][i][32] < 3) {
                    // Distances use whole units (>>16) so the squares stay small. If no unit
                    // qualifies, bi stays 0 and becomes the selection.
                    dx = (units[side][i][0] - estimatedX) >> 16;
                    dy = (units[side][i][1] - estimatedY) >> 16;
                    d = dx * dx + dy * dy;
                    if (d < bd) {
                        bd = d;
                        bi = i;
                    }
                }
            }
            lastEvent = bi;
            return;
        }

        // Side 1 and frames without direction bits leave lastEvent unchanged.
        if ((input & 15) == 0 || side == 1) {
        } else {
            // A chaque fois que l'on appuie
            target = lastEvent;
            curX = units[side][target][0] >> 16;
            curY = units[side][target][1] >> 16;
            // Both steps default to 1 so neither division can be by zero. A combination of
            // direction bits matches none of the tests below and leaves j at 0, so the search then
            // looks for units with a larger x.
            dx = 1;
            dy = 1;
            j = 0;
            if (input == K_LEFT_SHOULDER) {
                dx = -4;
            }
            if (input == K_RIGHT_SHOULDER) {
                dx = 4;
            }
            if (input == K_TOP_SHOULDER) {
                dy = 4;
                j = 1;
            }
            if (input == K_BOTTOM_SHOULDER) {
                dy = -4;
                j = 1;
            }
            nearest = -1;
            bi = Integer.MAX_VALUE;
            for (i = 1; i < 11; i++) {
                if (i != unit) {
                    if (i != target && units[side][i][32] < 3) {
                        estimatedX = (units[side][i][0] >> 16);
                        estimatedY = (units[side][i][1] >> 16);
                        // Offsets on the pressed axis are divided by 4. This makes candidates
                        // along that axis score lower than ones across it. For example, dx=-4 and
                        // a unit 20 units left gives distN = 5.
                        distN = (estimatedX - curX) / dx;
                        dist = (estimatedY - curY) / dy;
                        // Only units strictly ahead on the pressed axis (j picks which axis) can
                        // be chosen.
                        estimatedX = (j == 0) ? distN : dist;
                        if (estimatedX > 0) {
                            d = distN * distN + dist * dist;
                            if (d < bi) {
                                bi = d;
                                nearest = i;
                            }
                        }
                    }
                }
            }// end for
            // If no unit is ahead, the previous selection stays.
            if (nearest != -1) {
                lastEvent = nearest;
            }
        }
    }

    private static int selectTarget(int[] unit, int side, int mode) {
        int target;

        target = -1;
        if (!frozen) {
            if (side == 0) {
                activeTeam = unit[12];
                chooseTarget(0, activeTeam, keyState);
                if ((keyState & K_START) != 0) {
                    // Le joueur a appuyé sur START
                    target = lastEvent;
                }
                // keyState is cleared even without START, so each press is read on one frame only.
                // Any later reader sees 0 until new input arrives.
                keyState = 0;
            } else {

                chooseTarget(1, unit[12], 0);
                if (ballPositions[0][5] + ballPositions[1][5] >= mode) {
                    target = lastEvent;
                }
            }
        }
        return target;
    }

    private static void switchUnit(int side, int target, int mode) {
        int d;

        if (target != -1) {
            if (activeRows[side][12] != target) {
                // Le joueur avait le controle de la balle ?
                if (activeRows[side][22] == 0) {
                    // The previously controlled unit gets action 3 before control moves away, but
                    // only if its [22] countdown is idle.
                    setAction(activeRows[side], ballPositions[side], 0, 0, 3);

                }
                // activeRows[side] refers to the same array as the unit row, so writes through it
                // change units.
                activeRows[side] = units[side][target];
            }
            d = activeRows[side][10];
            if (d != 10 &&
                    d != 11 &&
                    d != 18 &&
                    d != 19 &&
                    d != 30 &&
                    d != 7 &&
                    d != 38 &&
                    d != 44) {
                setAction(activeRows[side], ballPositions[side], 0, 0, mode);
            }
        }
    }

    private static void steerUnit(int[] unit, boolean keepMomentum) {
        int dir, cur, dif;
        if ((keyState & 15) != 0) {
            // Repeating the same direction is ignored while cooldown is positive; a different
            // direction is handled at once.
            if (cooldown <= 0 || lastTurnDir != (keyState & 15)) {
                dir = bitLayout[keyState & 15];

                cur = unit[25] >> 2;
                if ((elapsed & unit[7]) != 0) {
                    dif = dir - cur;
                    // The wrapped pairs 7/1 and 0/6 are two steps apart around the circle but
                    // differ by 6 numerically, so their dif is replaced.
                    if (dir == 1 && cur == 7) {
                        dif = 2;
                    }
                    if (dir == 7 && cur == 1) {
                        dif = -2;
                    }
                    if (dir == 0 && cur == 6) {
                        dif = 2;
                    }
                    if (dir == 6 && cur == 0) {
                        dif = -2;
                    }
                    int ad = dif;
                    if (ad < 0) {
                        ad = -ad;
                    }
                    // While walking, a two-step turn is reduced to one step toward the target,
                    // followed by a 3-frame cooldown.
                    if (ad == 2) {
                        dir = (dif > 0) ? cur + 1 : cur - 1;
                        dir &= 7;
                        cooldown = 3;
                        lastTurnDir = (keyState & 15);
                    }
                }

                unit[6] = 10000;
                if ((elapsed & unit[7]) == 0 || dir != cur) {// le personnage n'est pas en train de marcher?
                    unit[17] = 32;
                    elapsed |= unit[7];

                    // Eight directions are 32 apart in the 256-entry sinTable. +64 is a quarter
                    // turn (cosine) and &255 wraps. unit[25] stores dir<<2.
                    cur = dir << 5;
                    unit[25] = cur >> 3;
                    // The low byte of unit[34] scales speed; 128 leaves the table value unchanged
                    // after >>7.
                    unit[3] = ((sinTable[cur] * (unit[34] & 255)) >> 7);
                    unit[4] = ((sinTable[(cur + 64) & 255] * (unit[34] & 255)) >> 7);
                    if (keepMomentum) {
                        // On donne une impulsion au ballon dans la direction choisie
                        int factor = ((elapsed & unit[7]) == 0) ? 2 : 3;
                        playerState[17] = (sinTable[cur] * factor);
                        playerState[18] = (sinTable[(cur + 64) & 255] * factor);
                    }
                }
            }
        }
    }

    private static void updateBall() {
        int x, y, d, newY;
        if (playerState[11] == 0) {
            // The previous y and height are kept before integration; the post and crossbar tests
            // need the crossing.
            y = playerState[1] >> 16;
            d = playerState[2];
            // Gravity takes 3<<12 (3/16 of a unit) from vertical speed each frame.
            playerState[5] -= 3 << 12;
            playerState[0] += playerState[3];
            playerState[1] += playerState[4];
            playerState[2] += playerState[5];
            if (playerState[2] <= 0) {
                playerState[2] = 0;
                if (difficulty == 0) {
                    // On touching the ground the vertical speed reverses with 10/16 of its size at
                    // difficulty 0, and 8/16 otherwise.
                    playerState[5] = -((playerState[5] * 10) >> 4);
                } else {
                    playerState[5] = -((playerState[5] * 8) >> 4);
                }
            }

            if (playerState[2] == 0) {
                if (difficulty == 0) {
                    // Rolling friction while on the ground: 60/64 or 58/64 per frame. For example,
                    // 64<<16 becomes 60<<16.
                    playerState[3] = (playerState[3] * 60) >> 6;
                    playerState[4] = (playerState[4] * 60) >> 6;
                } else {
                    playerState[3] = (playerState[3] * 58) >> 6;
                    playerState[4] = (playerState[4] * 58) >> 6;
                }
            }

            // Rebonds sur les buts
            x = (playerState[0] - (48 << 16));
            newY = playerState[1] >> 16;

            // Crossbar: within 5 units past either goal line and 9 units of the centre, dropping
            // from at least height 5 to below it. The ball is set on height 5 and bounces at 3/4.
            if (((playerState[1] <= 0 && playerState[1] >= -5 * 65536) ||
                    (playerState[1] >= 160 * 65536 && playerState[1] <= 165 * 65536))
                    && x >= (-9 << 16) && x <= (9 << 16) && d >= 5 * 65536 && playerState[2] < 5 * 65536) {
                playerState[2] = (5 << 16);
                playerState[5] = -((playerState[5] * 3) >> 2);
            } else if (((newY < 0 && y >= 0) ||
                    (newY >= 160 && y < 160)) &&
                    playerState[2] < (5 << 16) &&
                    ((x <= -(8 << 16) && x > -(9 << 16)) ||
                            (x < (10 << 16) && x >= (9 << 16)))) {// poteaux
                // Post: crossing a goal line below height 5 within the 8 to 10 unit band from the
                // centre. The ball is held on the line, y speed reverses at 3/4, and x speed is
                // damped.
                playerState[1] = (newY < 0 ? 0 : 159 << 16);
                playerState[3] = (playerState[3] * 3) >> 2;
                playerState[4] = -((playerState[4] * 3) >> 2);
            }
        }

        // Moitié de terrain dans laquelle se trouve le ballon
        if (playerState[1] > (80 << 16)) {
            playerState[13] = ballPositions[0][6];
        } else {
            playerState[13] = ballPositions[0][6] ^ 1;
        }
    }

    private static void updatePan() {
        // alertLevel moves in steps of 3 within -30..30. bonusDelay moves in steps of 5 within
        // 0..55, using the top and bottom bits.
        if ((keyState & K_LEFT_SHOULDER) == K_LEFT_SHOULDER) {
            alertLevel -= 3;
        }
        if ((keyState & K_RIGHT_SHOULDER) == K_RIGHT_SHOULDER) {
            alertLevel += 3;
        }
        if (alertLevel < -30) {
            alertLevel = -30;
        }
        if (alertLevel > 30) {
            alertLevel = 30;
        }

        if ((keyState & 4) != 0) {
            bonusDelay += 5;
        }
        if ((keyState & 8) != 0) {
            bonusDelay -= 5;
        }
        if (bonusDelay < 0) {
            bonusDelay = 0;
        }
        if (bonusDelay > 55) {
            bonusDelay = 55;
        }
    }

    private static void planMoves(int attacker, int mode, int defenderCount) {
        int closestRightId = -1, closestLeftId = -1, minDistTeamId = -1;
        int dx, dy, d, cellX, cellY, estimatedX, closestRight = 40000, closestLeft = 40000;
        int minDistance = 40000;

        int dx0, dy0;
        int minDistTeam = 40000;
        int bestDelta = 0, bestForward = 0;
        int openLane;
        int cell;
        int angleGoal2Player;
        int bin, freeCells, slot;

        dx0 = playerState[0];
        dy0 = playerState[1];

        if (attacker >= 0) {
            activeRows[currentSide][27] = -1;
            activeRows[currentSide][26] = -1;
        }

        for (int i = 10; i >= 1; i--) {
            for (int side = 0; side < 2; side++) {
                int unit[] = units[side][i];
                if ((unit[32] < 3)) {
                    if (unit[10] == 33) {
                        if (bitFlags == (1 << 12)) {
                            setAction(unit, ballPositions[side], 0, 0, 3);
                        }
                    }

                    int unitX = unit[0], unitY = unit[1];

                    // The old cell is decremented before the new one is counted, so grid holds the
                    // current head count per cell. board uses -1 for a unit off the pitch.
                    int oldCell = board[side][i];
                    if (oldCell >= 0) {
                        grid[side][oldCell]--;
                    }

                    if (unitX >= 0 && unitY >= 0) {
                        // Cells are 8 units square (>>19 is >>16 then >>3), 16 per row. For
                        // example, x=50, y=100 gives 12*16+6 = 198. Cells past index 383 are
                        // clamped to 383.
                        cell = (((unitY >> 19) << 4) + (unitX >> 19));
                        if (cell >= 96 << 2) {
                            cell = (96 << 2) - 1;
                        }
                        grid[side][cell]++;
                    } else {
                        cell = -1;
                    }

                    board[side][i] = cell;

                    dx = (unitX - dx0) >> 16;
                    dy = (unitY - dy0) >> 16;
                    d = dx * dx + dy * dy;

                    if (side == currentSide) {
                        if (attacker >= 0) {
                            if (activeRows[side][12] != i) {
                                // Sur le côté ?
                                openLane = (unit[18] == 0 ? unit[1] >> 16 : 160 - (unit[1] >> 16));
                                if (openLane < 35) {
                                    openLane = (unit[0] >> 16) - 48;
                                    if (openLane < 0) {
                                        openLane = -openLane;
                                    }
                                    if (openLane < 35) {
                                        if (d > 1000) {
                                            activeRows[side][28] = i;
                                        } else {
                                            activeRows[side][27] = i;
                                        }
                                    }
                                }

                                // On cherche le meilleur joueur démarqué
                                estimatedX = 10;
                                if ((dy * unit[24]) > 0) {
                                    estimatedX += 100;
                                }
                                // Angles run 256 per turn. The difference is folded into 0..128,
                                // so 64 or less means within a quarter turn of mode.
                                angleGoal2Player = lookupAngle(dx, dy);
                                openLane = angleGoal2Player - mode;
                                if (openLane < 0) {
                                    openLane = -openLane;
                                }

                                if (openLane > 128) {
                                    openLane = 256 - openLane;
                                }
                                if (openLane <= 64) {// avant ?
                                    // 32 bins of 8 angle steps; +4 rounds to the nearest bin. For
                                    // example, 61 gives 65>>3 = 8.
                                    bin = ((angleGoal2Player + 4) >> 3) & 31;
                                    // This is reused as a score: 128 minus the angular gap, plus
                                    // 20 if no opponent is marked in this bin or its two
                                    // neighbours.
                                    angleGoal2Player = 128 - openLane;
                                    if (side == 0) {// équipe du joueur
                                        // Si l'angle est dégagé
                                        if (binCounts[bin] == 0 && binCounts[(bin + 1) & 31] == 0 && binCounts[(bin - 1) & 31] == 0) {
                                            angleGoal2Player += 20;
                                        }
                                        if (d < 1600) {
                                            if (angleGoal2Player > bestDelta) {
                                                bestDelta = angleGoal2Player;
                                                activeRows[side][27] = i;// offensif
                                                hasMoved = (openLane <= 64);
                                            }
                                        } else if (angleGoal2Player > bestForward &&
                                                unit[0] > 0 && unit[1] > 0) { // Terrain ?
                                            bestForward = angleGoal2Player;
                                            activeRows[side][26] = i;// défensif
                                        }
                                    } else {
                                        // Cellule
                                        cellX = ((unit[0] >> 16) - 4) >> 3;
                                        cellY = ((unit[1] >> 16) - 4) >> 3;
                                        if (cellX >= 0 && cellY >= 0) {
                                            cell = (cellY << 4) + cellX;
                                            openLane = side ^ 1;
                                            // Counts the opponents in the 2x2 cell block at the
                                            // unit. (4 - count)<<6 gives 0..256, which is compared
                                            // with defenderCount.
                                            freeCells = 4 - ((grid[openLane][cell] + grid[openLane][cell + 1] + grid[openLane][cell + 16]
                                                    + grid[openLane][cell + 17]));
                                            freeCells <<= 6;
                                            if (freeCells > defenderCount) {
                                                if (binCounts[bin] == 0 && binCounts[(bin + 1) & 31] == 0 && binCounts[(bin - 1) & 31] == 0) {
                                                    // Offensif ?
                                                    if (d < 2500) {
                                                        if (angleGoal2Player > bestDelta) {
                                                            bestDelta = angleGoal2Player;
                                                            activeRows[side][27] = i; // offensif
                                                        }
                                                    } else {// au-delà !
                                                        if (angleGoal2Player > bestForward) {
                                                            bestForward = angleGoal2Player;
                                                            activeRows[side][26] = i; // défensif
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }// fin if de camp
                                }// fin if d'angle
                            }
                        } else {
                            if (i != 0 && unit[22] == 0) {
                                if (d < minDistTeam) {
                                    minDistTeam = d;
                                    minDistTeamId = i;
                                }
                            }
                        }
                    } else {// defense update
                        // This is the squared distance to the nearest opponent. It resets to 40000
                        // each call and is stored in [19] at the end.
                        if (d < minDistance) {
                            minDistance = d;
                        }
                        if (i != 0 && unit[22] == 0) {
                            if (((dy * unit[24]) < 0)) {
                                if (d < closestRight) {
                                    closestRight = d;
                                    closestRightId = i;
                                }
                            } else {
                                if (d < closestLeft) {
                                    closestLeft = d;
                                    closestLeftId = i;
                                }
                            }
                        }

                        // On enleve l'influence provoquée par le joueur/ Remove the influence caused by the player
                        slot = lastRound[i];
                        if (slot >= 0) {
                            lastRound[i] = -1;
                            cooldown2 -= slotCosts[slot];
                            blockedDirs[slot]--;
                        }
                        slot = marks[i];
                        if (slot >= 0) {
                            marks[i] = -1;
                            binCounts[slot]--;
                        }

                        // Nearby
                        if (d < 900) {// 30*30
                            slot = lookupAngle(dx, dy);
                            slot = ((slot + 4) >> 3) & 31;
                            binCounts[slot]++;
                            marks[i] = slot;
                            if (d < 144) {// 12*12
                                // Maps the whole-unit x offset to a slot from 0 to 7 that indexes
                                // slotCosts. For example, dx = -5 gives (-3>>2)&7 = 7, which costs
                                // 50.
                                dx = (((dx + 2) >> 2) & 7);
                                cooldown2 += slotCosts[dx];
                                blockedDirs[dx]++;
                                lastRound[i] = dx;
                            }
                        }
                    }
                }
            }// fin du for dans le niveau
        }// fin du balayage

        // On a la possession du ballon ?
        int pass, target;
        // This needs bitFlags to equal 1<<12 exactly, not just have that bit set.
        if (bitFlags == (1 << 12)) {
            if (ballPossessed) {
                pass = 18;
                if (closestRight < closestLeft) {
                    target = closestRightId;
                } else {
                    target = closestLeftId;
                }
                if (playerState[12] == 0 && !abortMove) {
                    switchUnit(currentSide, minDistTeamId, pass);
                }
            } else {
                pass = (activeRows[currentSide][18] == 0 ?
                        activeRows[currentSide][1] >> 16 :
                        160 - (activeRows[currentSide][1] >> 16));
                target = -1;

                if (pass < 40) {
                    target = closestRightId;
                    pass = 10;
                }
                if (target == -1) {
                    // The squared distances are compared, so the left candidate wins only when it
                    // is less than half as far as the right one.
                    if (closestLeft < (closestRight >> 2)) {
                        pass = 19;
                        target = closestLeftId;
                    } else {
                        pass = 10;
                        target = closestRightId;
                    }
                }
            }
            // Side 1 switches units only while currentSide is 0.
            if (currentSide == 0) {
                switchUnit(currentSide ^ 1, target, pass);
            }
        }
        activeRows[currentSide][19] = minDistance;// distance (au carré) entre le ballon et l'adversaire le plus proche
    }

    private static void moveSprites() {
        int i, side, j, dx, dy, maxdistance, oldy, oldx, x0, y0, eframe;
        int delta;

        x0 = playerState[0];
        y0 = playerState[1];
        eframe = elapsed;

        for (i = 10; i >= 0; i--) {
            for (side = 0; side < 2; side++) {
                int[] unit = units[side][i];
                if ((unit[32] < 4) && (bitFlags != 2)) {
                    oldx = unit[0] >> 16;
                    oldy = unit[1] >> 16;
                    // Il s'est barré
                    if (oldx < -50 || oldx > 146 ||
                            oldy < -50 || oldy > 160 + 50) {
                        // eframe is shifted once per visited unit, including skipped ones, so its
                        // low bit always matches the elapsed bit of the unit being handled (i from
                        // 10 down to 0, side 0 before side 1).
                        eframe >>= 1;
                        continue;
                    }
                }

                // Personnage spécial
                if (unit[10] == 45) {
                    // Action 45 pins the countdown at 1<<30, so the zero test below is effectively
                    // never reached while the action lasts.
                    unit[22] = 1 << 30;
                }

                // Immobilise le joueur le temps d'une action.
                if (unit[22] > 0) {
                    unit[22]--;
                    if (unit[22] <= 0) {
                        setAction(unit, ballPositions[side], 0, 0, unit[11]);
                    }
                }

                // Déplacement des joueurs en mouvement
                if ((eframe & 1) != 0) {
                    oldx = (unit[0] += unit[3]);
                    oldy = (unit[1] += unit[4]);
                    // Leaving the pitch by more than one unit stops the unit and sets action 3,
                    // unless [10] or [12] is zero.
                    if (
                            ((oldx >> 16) < -1 ||
                                    (oldx >> 16) > 96 + 1 ||
                                    (oldy >> 16) < -1 ||
                                    (oldy >> 16) > 160 + 1) &&
                                    (unit[10] != 0 &&
                                            unit[12] != 0)) {
                        unit[3] = unit[4] = 0;
                        setAction(unit, ballPositions[side], 0, 0, 3);
                    } else {
                        unit[0] = oldx;
                        unit[1] = oldy;
                    }
                }

                // Le joueur possède un effet ?
                if (unit[5] != 0 || unit[2] != 0) {
                    // On applique l'effet
                    unit[2] += unit[5];
                    if (unit[2] < 0) {
                        unit[2] = 0;
                        unit[5] = 0;
                    }
                    unit[5] -= (unit[12] != 0) ? (1 << 2) : (1 << 3);
                }

                // Déplacement du ballon si on se trouve en état de projection
                if (unit[10] == 8) {// projeté ?
                    // Action 8 carries the ball at half the impulse from steerUnit ahead of the
                    // unit, at ground level.
                    playerState[0] = unit[0] + (playerState[17] >> 1);
                    playerState[1] = unit[1] + (playerState[18] >> 1);
                    playerState[2] = 0;
                }

                if (ballPossessed) {

                    dx = unit[0] - x0;
                    dy = unit[1] - y0;

                    j = 1024;
                    if (unit[10] != 30 && (unit[10] < 39 || unit[10] > 42)) {
                        j = 1024;
                    } else {
                        j = 1024 + 256;
                    }// mouvement long
                    // Limits are in 1/256 of a unit until the shift below. skillLevel 0 gives 150,
                    // 1 gives 200 and 2 gives 250. For example, 1024<<8 is 4 whole units in 16.16.
                    maxdistance = (unit[12] == 0) ? 250 - (100 - MenuCanvas.skillLevel * 50) : 350;

                    if (bonusMode) {
                        maxdistance = 350;
                        if (unit[12] == 0) {
                            if (unit[10] == 4 || unit[10] == 3 || unit[10] == 46) {
                                maxdistance = 200;
                                j = 512;
                            }
                        } else {
                            // A negative limit makes the dy range empty (dy >= 500<<8 and dy <
                            // -500<<8 cannot both hold), so units with a nonzero [12] never reach
                            // the ball in bonus mode.
                            maxdistance = -500;
                        }
                    }

                    boolean autoAction;
                    j <<= 8;// vers le 16 bit
                    maxdistance <<= 8;
                    if (dx >= -j && dx <= j && dy >= -maxdistance && dy < maxdistance) {

                        if (i == 0) {// ballon ?
                            maxdistance = 3 << 17;
                            // For index 0 the reach height is [2] plus 3 units, masked to 30 bits.
                            // The other indexes use a sinTable curve. j becomes the minimum
                            // height, 0.
                            delta = unit[2] + maxdistance;
                            delta &= ((1 << 30) - 1);
                            j = 0;
                        } else {
                            maxdistance = ((sinTable[unit[2]] << 1) + (3 << 16));
                            delta = maxdistance;
                            j = 0;
                        }
                        autoAction = false;
                        // Le joueur peut-il interagir avec le ballon
                        if (animating) {
                            if (unit[7] != focusSprite) {
                                if (playerState[2] <= delta) {
                                    if (unit[22] == 0 || unit[10] == 7 || unit[12] == 0) {
                                        autoAction = true;
                                    }
                                }
                            }
                        }

                        if (autoAction) {// Hauteur convenable
                            if (unit[12] == 0) {
                                if (playerState[2] >= j) {

                                    if (unit[10] == 39 ||
                                            unit[10] == 40 ||
                                            unit[10] == 41 ||
                                            unit[10] == 42) {
                                        // On enchaine la série de mouvements sans rien faire
                                    } else {
                                        setAction(unit, ballPositions[side], 0, 0, 3);// attendre
                                    }

                                    if (currentSide != side) {
                                        // Counts an interception attempt for the opposing side in
                                        // counters[4] or [5].
                                        MenuCanvas.counters[4 + (side ^ 1)]++;
                                    }// une interception a été tentée
                                    unit[20] = 0;

                                    if (i != 0 && (bitFlags & 0x100800) != 0) {
                                        // The break leaves the side loop, so the other side's unit
                                        // at this index is not handled this frame and eframe is
                                        // not shifted for this index.
                                        break;
                                    }
                                    ballPossessed = decideShot(unit, side);
                                    // Reset de la vélocité du ballon si le joueur ne l'a pas gardé
                                    if (!ballPossessed && (bitFlags & 0x100800) != 0) {
                                        playerState[5] =
                                                playerState[4] =
                                                        playerState[3] = 0;
                                    }

                                    if ((bitFlags & 0x100800) != 0 &&
                                            !ballPossessed &&
                                            bitFlags != (1 << 5)) {
                                        attemptMove(1);
                                    }
                                }
                            } else {
                                // L'autre camp tente d'intercepter le ballon
                                ballPossessed = decideShot(unit, side);
                            }
                        }

                    }
                }

                // Fin de l'action du joueur
                // On généralise l'animation des fins d'actions
                if (unit[17] == 24) {
                    if (unit[8] >= 6) {
                        setAction(unit, ballPositions[side & 1], 0, 0, unit[11]);
                    }
                } else if (unit[17] == 24 && unit[8] > 6) {
                    elapsed &= (~unit[7]);
                    setAction(unit, ballPositions[side & 1], 0, 0, unit[11]);
                }

                eframe >>= 1;
            }// end for
        }// end for
    }

}
