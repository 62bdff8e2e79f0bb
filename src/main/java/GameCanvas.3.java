import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game state is kept in static fields and int arrays indexed by slot. Positions are 16.16 fixed
 * point, so ">> 16" gives whole pitch units. Angles run 0..255 for a full turn, and cosine is read
 * as sinTable[(a + 64) & 255].
 */
class GameCanvas extends Canvas implements Runnable {

    public static int keyState;
    private static int bitFlags;

    private static boolean initialized;
    private static byte[] paletteBytes;

    private static boolean bonusMode;
    private static byte[] actionTable;

    private static int[] xPositions = {325, 348, 82, 103};
    private static int alertLevel;
    private static int bonusDelay;

    private static int[] playerState;

    private static int[][] activeRows; 
    public static int[][] ballPositions;
    public static int [][][] units;

    private static int currentSide;

    private static boolean abortMove;
    public static byte difficulty;
    
    private static boolean attackReady;
    private static boolean hasMoved;

    public static boolean alert;
    private static int elapsed;

    private static int resetTimer;

    private static int focusSprite;
    private static int charCursor;

 
    private static int bannerIndex;

    private static int doubleCount;

    private static int battleTicks;
    private static int battleId;

    private static int battleLevel;
    public static int leftMeter;
    public static int kills;
    private static boolean flagA;

    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;

    private static boolean isDone;
    private static int []sinTable;


    /**
     * Switches a player to actionId and applies the flag bits from that action's table entry. A
     * player whose slot 32 holds 4 never changes action. Id -1 becomes 3, and while ball[0] is 0,
     * ids 18 and 19 become 10.
     */
    private static void setAction(int[] player, int[] ball, int targetX, int targetY, int actionId) {
        if (player[32] == 4) return; 

        int previousAction = player[10];

        if (ball[0] == 0 && (actionId == 18 || actionId == 19)) {
            actionId = 10; 
        }

        if (actionId == -1) {
            actionId = 3;
        }

        // A player already in action 45 is only moved to (-3, 70) in pitch units and keeps its
        // action, so the table is never read for it.
        if (player[10] == 45) {
            setPosition(player, -196608, 4587520);
            return;
        }

        // each action has four bytes in the table: sprite, two parameters and a flag set
        int cmdBase = actionId * 4; 
        int inputBase = player[12]; 

        player[10] = actionId;
        // The sprite byte is masked to 0..255, while the two parameters and the flag byte stay
        // signed.
        player[17] = actionTable[cmdBase + 0] & 0xFF;
        player[16] = actionTable[cmdBase + 1];
        player[11] = actionTable[cmdBase + 2];

        player[22] = 0;
        player[8] = 0;

        int cmdType = actionTable[cmdBase + 3];

        // Action 14 always gets the 0x20 timer, whatever its table flags say.
        if (actionId == 14) {
            cmdType = cmdType | 32; 
        }

        if ((cmdType & 0x01) != 0) {
            steerTo(player, targetX, targetY, inputBase);
        }
        if ((cmdType & 0x02) != 0) {
            elapsed = elapsed & ~player[7];
        }
        if ((cmdType & 0x04) != 0) { 
            ball[5]++;
        }
        if ((cmdType & 0x08) != 0) {
            if (player[0] < 3145728) player[25] = 8;
            else player[25] = 24;
        }
        if ((cmdType & 0x10) != 0) {
            if (player[18] == 0) player[25] = 16;
            else player[25] = 0;
        }
        if ((cmdType & 0x20) != 0) {
            // MenuCanvas.difficulty 0, 1 and 2 give 14, 18 and 23 here, because the arithmetic
            // shift rounds -4.5 down to -5.
            player[22] = 18 - (((1 - MenuCanvas.difficulty) * 18) >> 2);
            if (actionId == 30 && difficulty == 1) {
                player[22] += ((1 - MenuCanvas.difficulty) * 18) >> 2;
            }
        }

        if ((cmdType & 0x40) != 0) {
            player[21] = bannerIndex; 
        }

        if (actionId == 3) {
            int dx = (playerState[0] - player[0]) >> 16;
            int dy = (playerState[1] - player[1]) >> 16;
            
            int faceDir;
            if (dx * dx + dy * dy < 9) {
                faceDir = (player[18] == 0) ? 4 : 0; 
            } else {
                // Adding 16 before masking with 224 rounds to the nearest of eight 45-degree
                // directions, and the shift leaves 0..7.
                int dir = ((getAtan2(dx, dy) + 16) & 224) >> 5;
                if (dir > 2 && dir <= 6) faceDir = 4; 
                else faceDir = 0;            
            }
            // Facing is stored as direction times 4, so only 0 or 16 can result here.
            player[25] = faceDir << 2;
            
            elapsed = elapsed & ~player[7];
            
        } else if (actionId == 1) {
            steerTo(player, ball[9 + inputBase * 2 + 0], ball[9 + inputBase * 2 + 1], ball[0]);
            
        } else if (actionId == 21) {
            steerTo(player, ball[9 + inputBase * 2 + 0], ball[9 + inputBase * 2 + 1], ball[0]);
            
        } else if (actionId == 16) {
            steerTo(player, playerState[0], playerState[1], ball[0]);
            
        } else if (actionId == 7) {
            player[21] = 9;
            
        } else if (actionId == 8) {
            player[21] = 0; 
            player[30] = 0;
            player[6]  = 10000;
            player[27] = -1;
            player[26] = -1;
            player[28] = -1;
            player[14] = 1;
            leftMeter = 7; 
            flagB   = false; 
            kills  = 7; 
            flagD = false; 
            flagC  = false; 
            flagA  = false; 
            attackReady = false; 
            hasMoved  = false;
            
            if (ball[0] == 0) {
                if (previousAction == 3 || previousAction == 7 || previousAction == 10) {
                    player[17] = 96;
                    elapsed &= ~player[7]; 
                    keyState &= ~0x10;
                }
            } else {
                player[31] = 0;
                player[4] = (player[24] * (player[34]&0xFF)) << 9;
                elapsed |= player[7];
            }
            
            // Rounded to eight directions as elsewhere. Shifting the facing left by 3 then indexes
            // sinTable at a multiple of 32.
            player[25] = ((getAtan2(player[3], player[4]) + 16) & 224) >> 5 << 2;
            playerState[17] = sinTable[player[25] << 3] * 3;
            playerState[18] = sinTable[(player[25] << 3 )+ 64 & 255] * 3;
            
        } else if (actionId == 10) {
            if (ball[0] == 0) {
                player[6] = 10000;
                if ((elapsed & player[7]) == 0) {
                    keyState &= ~0x10;
                    player[17] = 96; 
                    player[3] = 0; 
                    player[4] = 0;
                    if (player[18] == 0) player[25] = 16; else player[25] = 0;
                }
            } else {
                // The other side's row is taken as ball[0] xor 1, so ball[0] is expected to be 0
                // or 1.
                int[] ballCarrier = activeRows[ball[0] ^ 1];
                int xx = 0, yy = 0;
                // A carrier whose bit is set in elapsed is moving, so it is led by sixteen times
                // its velocity.
                if ((elapsed & ballCarrier[7]) != 0) {
                    xx = ballCarrier[0] + (ballCarrier[3] << 4);
                    yy = ballCarrier[1] + (ballCarrier[4] << 4);
                } else {
                    xx = ballCarrier[0];
                    yy = ballCarrier[1];
                }
                player[20] = ballCarrier[25];
                steerTo(player, xx, yy, ball[0]); 
            }        
            
        } else if (actionId == 39 || actionId == 40) {
            // steerTo reads slots 34 and 35, so the doubled speed must be in place before the call
            // and the packed value restored after it. Only the low byte survives in the temporary
            // value.
            int tmp = player[34];
            player[34] = (player[34] & 0xFF) << 1; 
            player[35] = 32768 / player[34];
            steerTo(player, targetX, targetY, player[12]);
            player[34] = tmp;
            player[35] = 32768 / (player[34]&0xFF);
        } else if (actionId == 18 || actionId == 19 || actionId == 35) {
            int sideXX = 0; int sideYY = 0;
            if (actionId != 18 && actionId != 35) {
                int[] ballCarrier = activeRows[ball[0] ^ 1];
                if ((elapsed & ballCarrier[7]) != 0) {
                    sideXX = ballCarrier[0] + (ballCarrier[3] << 4);
                    sideYY = ballCarrier[1] + (ballCarrier[4] << 4);
                } else {
                    sideXX = ballCarrier[0]; sideYY = ballCarrier[1];
                }    
            } else {
                if (playerState[11] == 0) {
                    sideXX = playerState[0] + (playerState[3] << 2); 
                    sideYY = playerState[1] + (playerState[4] << 2);
                } else {
                    sideXX = playerState[0]; sideYY = playerState[1];
                }                
            }
            steerTo(player, sideXX, sideYY, ball[0]);
            player[6] = 100; player[20] = 40000; player[21] = 8; 
        } else if (actionId == 30) {
            elapsed |= player[7];
            int dir = player[25] << 3;
            // Velocity along the current facing at 1.5 times the speed byte.
            player[3] = (sinTable[dir] * (player[34] & 0xFF)) * 3 / 2 >> 8;    
            player[4] = (sinTable[dir + 64 & 255] * (player[34] & 0xFF)) * 3 / 2 >> 8;    
            player[6] = 13;
            if(difficulty == 1){
                player[3] = player[3] * 3 /2;    
                player[4] = player[4] * 3 /2;    
            }
        } else if (actionId == 13) {
            playerState[11] = 1; playerState[0] = player[0]; playerState[1] = player[1]; playerState[2] = 294912; 
            player[14] = 1;
        } else if (actionId == 34) {
            int temp = player[34]; 
            // Same save, steer and restore pattern as actions 39 and 40, but at 1.5 times the
            // speed byte.
            player[34] = ((player[34] & 0xFF) * 3) >> 1; 
            player[35] = player[35] = 32768 / player[34];
            steerTo(player, targetX, targetY, player[12]);
            player[34] = temp;
            player[35] = player[35] = 32768 / (player[34]&0xFF);
        } else if (actionId == 4) {
            if (player[12] == 0) {
                // Targets past either end are pulled in to y 159, or to the raw value 100, which
                // lies just inside y 0.
                if (targetY < 0 || targetY >= 10485760) {
                    // keep the target inside the pitch
                    if (targetY < 0) steerTo(player, targetX, 100, inputBase); 
                    else steerTo(player, targetX, 10420224, inputBase);
                }
            }            
        }
        if (actionId == 45) {
           player[22] = Integer.MIN_VALUE; 
        }
    }

    private static void setPosition(int[] player, int x, int y) {
        player[0] = x;
        player[1] = y;
    }

    /**
     * Sets the velocity toward (tx, ty) from the speed byte and sets player[6] to distance * 128 /
     * speed. For example, distance 10 at speed 64 (slot 35 = 512) gives 20. Players whose slot 32
     * is above 4 are left untouched. The player is marked as moving by setting its bit in elapsed.
     */
    private static void steerTo(int[] player, int tx, int ty, int id) {
        if (player[32] <= 4) {
            int dx = (tx - player[0]) >> 16;
            int dy = (ty - player[1]) >> 16;

            int dist = isqrt((dx * dx) + (dy * dy));

            int angle8 = getAtan2(dx, dy);

            player[6] = (dist * player[35]) >> 8;

            player[3] = (((sinTable[angle8] * (player[34]&0xFF)) >> 7));
            player[4] = (((sinTable[(angle8 + 64) & 0xFF] * (player[34]&0xFF)) >> 7));
            
            // Random 0, 4, 8 or 12.
            player[8] = (nextRandom() & 0x3) << 2;
            player[25] = ((angle8 + 16 & 224) >> 3);
            elapsed |= player[7];
        }
    }

    private static void turnToward(int[] player, int tx, int ty, int id) {
        int dx = (tx - player[0]) >> 16;
        int dy = (ty - player[1]) >> 16;

        int dist = isqrt((dx * dx) + (dy * dy));
        int angle8 = getAtan2(dx, dy);
        
        // After the mask diff is 0..31, so the player only turns when the new facing is 0 to 8
        // steps past the current one.
        int diff = (((angle8 + 16) & 224) >> 3) - player[25] & 31;
        if (diff < -8 || diff > 8) return;
        
        player[6] = (dist * player[35]) >> 8;
        player[3] = (((sinTable[angle8] * (player[34]&0xFF)) >> 7));
        player[4] = (((sinTable[(angle8 + 64) & 0xFF] * (player[34]&0xFF)) >> 7));
        player[25] = (angle8 + 16 & 224) >> 3;
    }
    /**
     * Launches the ball along actAngle8 with the given power and records this player's bit in
     * focusSprite. The player then enters its follow-up action from slot 11 if slot 2 is above 40,
     * otherwise action 38 (immediate) or 44.
     */
    private static void prepareMove(int[] player, int actAngle8, int power, boolean immediate) {
        playerState[3] = sinTable[actAngle8] * power >> 7;
        playerState[4] = sinTable[(actAngle8 + 64) & 0xFF] * power >> 7;
        playerState[5] = 0;
        
        resetTimer = 5;
        focusSprite = player[7];
        player[14] = 0; 
        
        abortMove = true;
        if (player[2] > 40) {
            setAction(player, ballPositions[currentSide], 0, 0, player[11]);
        } else if (immediate) {
            setAction(player, ballPositions[currentSide], 0, 0, 38); 
        } else {
            setAction(player, ballPositions[currentSide], 0, 0, 44); 
        }
        playerState[11] = 0; 
        resetState();
    }

    /**
     * Chooses direction and power toward the goal line at y 0 or 160. leftMeter is read once and
     * then reset to 7, so each call consumes it.
     */
    private static boolean chooseMovement(int[] player, int doIt, int review, boolean mustmove) {
        int ii;
        
        int curfire = leftMeter;
        leftMeter = 7;
        flagB = false;
        
        int extra = 0;
        boolean decide = false;
        // Bits 18 and 19 of bitFlags select the angle-offset path.
        if ((bitFlags & 786432) != 0) {
            extra = 1;
        } else {
            // When doIt is 1, the random test passes 20 times in 64.
            decide = !mustmove && (doIt != 1 || (nextRandom() & 63) < 20) && curfire > 35; 
        }
        
        int xx = 0;
        int yy = 0;
        int usefire = 0;
        int actAngle8 = 0;
        int light = 0;
        boolean outside = false;

        if (extra != 0) {
            ii = (bonusMode) ? 0 : (1 - player[18]) * 128; 
            // Values 1..54 grow by half on each call, for example 20, 30, 45, 67, and then stop
            // growing.
            if (alertLevel > 0 && alertLevel < 55) alertLevel = alertLevel * 3 >> 1; 
            if ((playerState[1] >> 16) < 80) actAngle8 = ii - alertLevel & 255;
            else actAngle8 = ii + alertLevel & 255;
        } else {
            // yy holds the horizontal offset from x 48 and xx the vertical offset to the goal
            // line, so getAtan2(yy, xx) keeps the (dx, dy) order used elsewhere.
            yy = 48 - (player[0] >> 16);

            if (yy > 0){
                yy += review;
            } else {
                yy -= review;
            }

            if (player[18] == 0) {
                xx = 0 - (player[1] >> 16);
            } else {
                xx = 160 - (player[1] >> 16);
            }
            light = isqrt(xx * xx + yy * yy);

            // too far from the goal line: keep the current facing
            outside = xx < -100 || xx > 100;

            actAngle8 = getAtan2(yy, xx);

            // The angle difference is folded into 0..128. Above 64 means more than a quarter turn
            // away from the current facing.
            ii = actAngle8 - (player[25] << 3);
            if (ii < 0) ii = -ii;
            if (ii > 128) ii = 256 - ii;

            if ((!mustmove && ii > 64) || outside) {
                actAngle8 = player[25] << 3; 
            }
        }

        if (outside) {
            curfire = 0;
        } else {
            MenuCanvas.counters[2 + doIt]++;
        }

        if (extra != 0) {
            // Power is about 2 * bv * curfire / 70 + 1. For example, bv 170 and curfire 35 give
            // 171.
            prepareMove(player, actAngle8, 1 + ((((player[34] >> 16) & 0xFF) * ((curfire << 16) / 70)) >> 15), true); 
        } else if (outside) {
            prepareMove(player, actAngle8, ((player[34] >> 16) & 0xFF) >> 1, true);
        } else {
            prepareMove(player, actAngle8, (player[34] >> 16) & 0xFF, true);
        }
        
        if (playerState[2] < 131072) playerState[5] = 69632;
        if (mustmove) {
            playerState[2] = 458752;
            playerState[0] = player[0];
            playerState[1] = player[1];
        }

        if (extra != 0) {
            if (bonusDelay != 0) playerState[5] = 40960 + ((bonusDelay * 54016) / 30) + (curfire << 8);
            else playerState[5] = curfire << 8;
            if ((nextRandom() & 255) > 180 && curfire > 52) playerState[5] += 8192 + curfire << 3;
        } else if (decide || outside) {
            // For positive light this is always 4096, since the divisor equals light * 4. It then
            // becomes (4096 + 768) * 24 = 116736, is raised by half when outside, and gets a
            // sixteenth added.
            usefire = ((light << 14) / ((light << 6) >> 4));
            usefire = (usefire + 768) * 12288 >> 9;
            if (outside) usefire = usefire * 3 >> 1;
            playerState[5] = usefire + (usefire >> 4);
        }

        playerState[12] = 0;
        return true;
    }

    private static boolean pursueTarget(int[] player, int doIt, int[] target) {
        int xx = player[0];
        int yy = player[1];
        int x_t = target[0];
        int y_t = target[1];

        // A circle of radius 80 centred at y 80, quartered: 20 at y 80 and 0 at y 0 or 160.
        int rathiz = isqrt(6400 - ((playerState[1] >> 16) - (5 * 16)) * ((playerState[1] >> 16) - (5 * 16))) >> 2;
        int goalY = player[18] == 0 ? 0 : 160;

        int angle8 = getAtan2(48 - (target[0] >> 16), goalY - (target[1] >> 16));

        int bh = rathiz * sinTable[angle8];
        int bv = rathiz * sinTable[(angle8 + 64) & 0xFF];

        // Aims at the target shifted by (bh, bv) along the target-to-goal direction.
        angle8 = getAtan2(bh + x_t - xx >> 16, bv + y_t - yy >> 16);

        int xl = (x_t - xx + bh >> 16);
        int yl = (y_t - yy + bv >> 16);

        bh = sinTable[angle8 & 0xFF];
        bv = sinTable[(angle8 + 64) & 0xFF];

        // Projection of that aim offset onto the aim direction.
        int light = xl * bh + yl * bv;

        setAction(target, ballPositions[doIt], bh * ((light >> 16) + 2) + xx, bv * ((light >> 16) + 2) + yy, 34);

        int k;
        if (target[6] < 5) k = 5;
        else k = target[6];

        target[21] = 50;

        k = (((light / (k << 16)) << 3) + 15 & 0xFF) + ((light >> 1) * (light >> 17) * 3 >> 1 >> 16);
        int usefire = (((player[34] >> 16) & 0xFF) * 7) >> 2; 

        if (k > usefire) k = usefire;
        // The lower bound is applied last, so 150 wins when usefire is below it.
        if (k < 150) k = 150;
        prepareMove(player, angle8, (k * 5) >> 2, false);

        playerState[12] = 1;
        return true;
    }

    private static void pickFrame(int[] player, int doIt, int light, int ie_t) {
        boolean manMode = false;
        int ii = 0;
        int mustfire = 0;

        // a negative power means the strength is taken from the distance
        if (light < 0) {
            manMode = true;
        }
        if (!manMode) {
            // Passes with a given power get 1.5 times that power.
            light *= 3;
            light >>= 1;
        }

        int curfire = leftMeter;

        kills = 7;
        attackReady = false;
        flagC = false;
        flagD = false;

        if (currentSide == 1) charCursor = -1;

        int[] target = units[doIt][ie_t];
        int offset = 0;

        // Passes with a given power aim 2 units further along y per target[18].
        if (manMode) offset = 0;
        else offset = target[18] * 2 << 16;

        int bh = target[0] - playerState[0] >> 16;
        int bv = target[1] + offset - playerState[1] >> 16;
        int actAngle8 = getAtan2(bh, bv);

        int distSq = bh * bh + bv * bv;

        // Within 20 units (distSq 400) and with a given power, mustfire stays 0.
        if (distSq > 400 || manMode) {
            ii = isqrt(distSq);

            if (manMode) {
                light = ii << 6; 
                light >>= 4;
                // The lower clamp keeps the division below nonzero. For example, distance 25 gives
                // light 100, bv 4096 + 768, power 200 and mustfire 116736.
                if (light < 4) light = 4;
                if (light > 100) light = 100;
            }

            bv = ((ii << 14) / light);
            if (manMode) bv += 768;
            if (manMode) light <<= 1;

            mustfire = bv * 12288 >> 9;
        }

        prepareMove(player, actAngle8, light, false);
        playerState[5] = mustfire;
        
        setAction(target, ballPositions[doIt], 0, 0, 7); 
        if (manMode) target[21] = 72;
        if (manMode) target[22] = 72;

        playerState[12] = 1;
    }

    public static void loadSpriteData(byte[] buffer, int start, byte[] map, int teams, boolean playing) {
        // Each team record is 520 bytes after a 42-byte header. Player records are 32 bytes each,
        // starting 40 bytes into the team record.
        int base = 42 + start * 520;

        ballPositions[teams][1] = buffer[base + 26] & 0xFF; 
        ballPositions[teams][2] = buffer[base + 27] & 0xFF; 
        paletteBytes[(teams << 2) + 0] = (byte)(buffer[base + 28] & 0xFF);
        paletteBytes[(teams << 2) + 1] = (byte)(buffer[base + 29] & 0xFF);
        paletteBytes[(teams << 2) + 2] = (byte)(buffer[base + 30] & 0xFF);
        paletteBytes[(teams << 2) + 3] = (byte)(buffer[base + 31] & 0xFF);

        int ii = 0;
        if (teams == 0) {
            // Team 0 handicap: MenuCanvas.difficulty 0, 1 and 2 give -24 (after doubling), 0 and
            // 20. Four more is added when this class's difficulty is 1. The value is subtracted
            // from bv and ab.
            ii = ((MenuCanvas.difficulty - 1) * 12); 
            if (MenuCanvas.difficulty == 2) ii += 8; 
            if (MenuCanvas.subState == 5 || MenuCanvas.subState == 3) ii += MenuCanvas.accumulator; 
        } else {
            if (playing) {
                // Team 1's value in slot 2 moves by the score difference in slot 8 and is held to
                // 0..10.
                ii = ballPositions[1][8] - ballPositions[0][8]; 
                ballPositions[1][2] += ii;
                if (ballPositions[1][2] < 0) ballPositions[1][2] = 0;
                if (ballPositions[1][2] > 10) ballPositions[1][2] = 10; 
            }
            ii = 0;
            if (MenuCanvas.subState == 5 || MenuCanvas.subState == 3) ii = -MenuCanvas.accumulator; 
        }

        if (teams == 0 && MenuCanvas.difficulty == 0) ii <<= 1; 
        if (difficulty == 1) ii += 4; 

        base += 40;
        
        for (int x = 0; x < 11; x++) {
            int[] player = units[teams][x];

            // map, when given, picks which of the 11 stored records fills each slot.
            int i = (map == null) ? x : map[x];
            int r = base + (i << 5);

            if (teams == 0) {
                player[32] = MenuCanvas.flags[i];
                 if (player[32] == 3) {
                     alert = true;
                 } else if (player[10] == 45) {
                     player[10] = 3; player[17] = 104; 
                     alert = false;
                 }
            }
            player[36] = i; 
            // The first 26 bytes of each record are copied out as its text line.
            System.arraycopy(buffer, r, MenuCanvas.textLines[teams * 11 + x], 0, 26); 

            int mm = (x == 0) ? 100 : 128;
            
            player[33] = teams * 11 + x;
            // attributes packed as nibbles, scaled into 0..254
            int bh = (buffer[r + 18] >> 4) & 0xF; 
            // A nibble n is scaled as n * 128 / 10, so 15 gives 192. bv is that plus 170 - ii, and
            // acc is 64..256 before the clamp.
            int bv = 170 - ii + (((buffer[r + 18]) & 0xF) << 7) / 10; 
            int acc = 64 + (((buffer[r + 20] >> 4) & 0xF) << 7) / 10; 
            int res = (((buffer[r + 19]) & 0xF) << 5) / 10; 

            // Player 0 starts from 100 instead of 128. For example, ii 0 and nibble 10 give res
            // 32, ab (128 + 32) >> 1 = 80, and slot 35 = 409.
            int ab = (mm - ii + res) >> 1; 

            if (teams == 1 && MenuCanvas.changed[1]) ab = 1; 
            if (teams == 1 && x > 0 && MenuCanvas.subState == 0) ab = 25; 

            // Computed from ab before the 254 clamp below.
            player[35] = 32768 / ab;

            if (bv > 254) bv = 254;
            
            if (bh > 254) bh = 254;
            if (acc > 254) acc = 254;
            if (ab > 254) ab = 254;
            player[34] = (bh << 24) | (bv << 16) | (acc << 8) | ab;             
        }
    }
    
    public static void initBattle(int mode, int teamA, int teamB, int hasball) {
        battleId = mode; battleTicks = 0; doubleCount = 0; battleLevel = hasball; 
        bonusMode = false; 
        
        int t0 = 24 + MenuCanvas.gameBuffer[19] * 6 + teamA * (30 + 22 * MenuCanvas.gameBuffer[18]);
        int t1 = 24 + MenuCanvas.gameBuffer[19] * 6 + teamB * (30 + 22 * MenuCanvas.gameBuffer[18]);

        ballPositions[0][8] = 0; 
        ballPositions[1][8] = 0;
    }

    public static Image extractImage(byte[] dest, byte[] src, int len, int idx) {
        Image res = null;
        // Little-endian header: bytes 0-1 give the destination offset and bytes 4-5 the chunk
        // size. Chunks start at byte 8, so size 300 and idx 2 read from byte 608.
        int size = (src[4] & 0xFF) | ((src[5] & 0xFF) << 8);
        System.arraycopy(src, 8 + idx * size, dest, (src[0] & 0xFF) | ((src[1] & 0xFF) << 8), size);        
        // The image is decoded from the first len bytes of dest, including the copied chunk.
        res = Image.createImage(dest, 0, len);
        return res;
    }
    
    public static void resetSprite(int which_ball) {
        ballPositions[2][1] = which_ball;
        ballPositions[2][6] = 0;
        layoutPlayers(ballPositions[2], 0, false, true); 
    }    
}
