import javax.microedition.lcdui.Canvas;

class GameCanvas extends Canvas implements Runnable
{
    private static int bitFlags;
    private static boolean stateFlag;
    private static boolean bonusMode;
    private static int chaseMode = -1;
    private static int[] presetTable = {325, 348, 82, 103};
    private static int[] playerState;
    private static int[][] activeRows;
    public static int[][] ballPositions;
    public static int[][][] units;
    private static int cooldown3;
    private static boolean ballPossessed;
    public static int intersectX;

    public static void updateUnit() {
        int n = playerState[13];
        if (units[n ^ 1][0][10] != 3) {
            GameCanvas.setAction(units[n ^ 1][0], ballPositions[n], 0, 0, 3);
        }
        int[] currentUnit = units[n][0];
        if (currentUnit[10] == 43) {
            if (currentUnit[14] != 0) {
                GameCanvas.applyAction(ballPositions[0], 10, true);
                GameCanvas.applyAction(ballPositions[1], 10, true);
                // This is an assignment, so every other bit of bitFlags is cleared.
                bitFlags = 8192;
            } else {
                GameCanvas.setAction(currentUnit, ballPositions[n], 0, 0, 3);
            }
            return;
        }
        if (currentUnit[22] != 0) {
            return;
        }
        if (currentUnit[16] == 0) {
            GameCanvas.updateChaseMovement(currentUnit, n, currentUnit[0] >> 16, currentUnit[1] >> 16);
            // The default 1000 keeps the n2 < 256 test below false unless a real distance was
            // computed.
            int n2 = 1000;
            int n3;
            if ((bitFlags & 786432) == 0 && activeRows[n3 = n ^ 1][14] == 1) {
                int n4;
                int n5 = currentUnit[0] - activeRows[n3][0] >> 16;
                n2 = n5 * n5 + (n4 = currentUnit[1] - activeRows[n3][1] >> 16) * n4;
                // n2 is the squared distance in whole units, so this means closer than 4 units.
                if (n2 < 16) {
                    ballPossessed = GameCanvas.decideShot(currentUnit, n);
                    if (!ballPossessed) {
                        currentUnit[20] = 0;
                        activeRows[n3][14] = 0;
                        GameCanvas.setAction(activeRows[n3], ballPositions[n3], 0, 0, 3);
                        return;
                    }
                }
            }
            if (playerState[4] * currentUnit[24] <= 0 && (ballPossessed || n2 < 256)) {
                // The point 30 ticks ahead along the velocity, in whole units.
                int n6 = playerState[0] + playerState[3] * 30 >> 16;
                int n7 = playerState[1] + playerState[4] * 30 >> 16;
                // Does the projected path cross the unit's horizontal line?
                if (GameCanvas.intersectLines(playerState[0] >> 16, playerState[1] >> 16, n6, n7, currentUnit[0] >> 16, currentUnit[1] >> 16, (currentUnit[0] >> 16) + 10, currentUnit[1] >> 16)) {
                    int n8;
                    int n9;
                    if (bonusMode && chaseMode == -1) {
                        // A pick of 0..7 stays fixed while bonusMode holds: 0-2 target x 56, 3-5
                        // target x 40, 6-7 the unit's own x. With mode -1 intersectX keeps its
                        // previous value.
                        chaseMode = GameCanvas.nextRandom() & 7;
                    }
                    if (!bonusMode) {
                        chaseMode = -1;
                    }
                    switch (chaseMode) {
                        case -1: {
                            break;
                        }
                        case 0:
                        case 1:
                        case 2: {
                            intersectX = 56;
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            intersectX = 40;
                            break;
                        }
                        default: {
                            intersectX = currentUnit[0] >> 16;
                        }
                    }
                    // The target must lie within 14 units of x 48.
                    int n10 = intersectX - 48;
                    int n11 = intersectX - (currentUnit[0] >> 16);
                    int n12 = playerState[1] - currentUnit[1];
                    if (playerState[4] != 0) {
                        // Both values are 16.16, so the scale cancels and n9 is roughly ticks
                        // until the y gap closes. A zero y velocity falls back to 6, which fails
                        // the n9 < 5 tests below.
                        n9 = n12 / playerState[4];
                    } else {
                        n9 = 6;
                    }
                    if (n9 < 0) {
                        n9 = -n9;
                    }
                    if (n10 < 15 && n10 > -15) {
                        // A target 2 to 14 units left of the unit, reached in under 5 ticks, gives
                        // action 39. The mirrored case on the right gives action 40.
                        if (n11 <= -2 && n11 > -15 && n9 < 5) {
                            GameCanvas.setAction(currentUnit, ballPositions[n], intersectX << 16, currentUnit[1], 39);
                            n8 = 40;
                            currentUnit[5] = n8;
                            currentUnit[2] = 0;
                            cooldown3 = 10;
                        } else if (n11 > 2 && n11 < 15 && n9 < 5) {
                            GameCanvas.setAction(currentUnit, ballPositions[n], intersectX << 16, currentUnit[1], 40);
                            n8 = 40;
                            currentUnit[5] = n8;
                            currentUnit[2] = 0;
                            cooldown3 = 10;
                        } else {
                            int n13;
                            if (bonusMode) {
                                // In bonus mode the target is pulled back to 44..52: above 52
                                // becomes 50, below 44 becomes 46.
                                if (intersectX > 52) {
                                    intersectX = 50;
                                } else if (intersectX < 44) {
                                    intersectX = 46;
                                }
                            }
                            // n13 is the x gap in 1/256 units, so this holds when the gap exceeds
                            // one whole unit (2 units give 512, and 512² = 262144 > 65536) and the
                            // unit then walks to the target.
                            if ((n13 = currentUnit[0] - (intersectX << 16) >> 8) * n13 > 65536) {
                                GameCanvas.setAction(currentUnit, ballPositions[n], intersectX << 16, currentUnit[1], 4);
                            } else if (playerState[2] > 393216 && playerState[5] < 10000 || bonusMode && playerState[5] > 70000) {
                                n8 = 40;
                                currentUnit[5] = n8;
                                currentUnit[2] = 0;
                                GameCanvas.setAction(currentUnit, ballPositions[n], currentUnit[0], currentUnit[1], 3);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void updateChaseMovement(final int[] array, final int n, final int n2, final int n3) {
        int n4;
        int n5;
        // The position 2 ticks ahead, still in 16.16.
        int n6 = n4 = playerState[0] + (playerState[3] << 1);
        int n7 = n5 = playerState[1] + (playerState[4] << 1);
        final int n8 = n6 - array[0];
        final int n9 = n7 - array[1];
        final int n10 = n8 >> 8;
        final int n11 = n9 >> 8;
        if (!ballPossessed && (array[10] == 3 || (n10 * n10 + n11 * n11 >> 16 < 120 && array[10] == 4)) && (bitFlags & 0x100800) == 0x0) {
            int n12;
            if (n5 < 0) {
                n12 = -n5;
            }
            else {
                n12 = n5;
            }
            if (ballPositions[n][6] == 0) {
                // 10485760 is 160 << 16; this mirrors y for side 0.
                n12 = 10485760 - n12;
            }
            // 24576 is 0.375 in 16.16, so target x = 30 + 0.375·x. For example, x 48 maps to 48.
            final int n14 = 1966080 + 24576 * (n4 >> 16);
            int n15;
            if (ballPositions[n][6] == 0) {
                n15 = 10485760 - 12320 * (n12 >> 16);
            }
            else {
                n15 = 12320 * (n12 >> 16);
            }
            final int n16 = n15;
            final int n17 = n14 - array[0] >> 8;
            final int n18 = n16 - array[1] >> 8;
            if (n10 * n10 + n11 * n11 >> 16 < 0 && (n17 > 50 || n17 < -50)) {
                GameCanvas.setAction(array, ballPositions[n], playerState[0], n16, 4);
            }
            else if (n17 * n17 + n18 * n18 >> 8 > 150 || n17 * n17 + n18 * n18 >> 8 < -150) {
                GameCanvas.setAction(array, ballPositions[n], n14, n16, 4);
            }
        }
    }

}
