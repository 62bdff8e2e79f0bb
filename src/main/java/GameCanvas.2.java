import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Positions in units and playerState are 16.16 fixed point.
 */
class GameCanvas extends Canvas implements Runnable
{
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int gameMode2;
    private static boolean initialized;
    private static Image penaltiesImage;
    private static byte[] penaltiesData;
    private static boolean isMenu;
    private static int[] playerCounts;
    private static int[] defaultBounds = {325, 348, 82, 103};
    private static boolean needsUpdate;
    private static byte[] moveHistory = new byte[10];
    private static int[] playerState;
    private static int[][] activeRows;
    public static int[][] ballPositions;
    public static int[][][] units;
    private static byte[][] columnMask;
    private static byte[][] rightRows;
    private static int currentSide;
    public static byte[] digitBuf;
    private static int lastSelected;
    private static int fallbackTarget;
    private static int pendingSlot;
    private static boolean bShowTime;
    private static boolean hasMoved;
    private static int currentUnit;
    private static int currentTeam;
    private static int activeSlot;
    private static int displaySide;
    public static int leftMeter;
    public static int kills;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    private static int animTimer2;
    private static boolean secondaryFlag;
    public static Image flagsImage;

    // Integer square root by Newton iteration
    private static int isqrt(int value)
    {
        // Nonpositive input returns 1, not 0.
        if (value <= 0)
        {
            return 1;
        }
        else
        {
            int guess1 = value;
            int guess2;
            do
            {
                guess2 = guess1;
                // The loop stops when the guess no longer drops; 10 goes 10, 5, 3, 3 and returns
                // 3.
                guess1 = (guess2 + value / guess2) >> 1;
            } while (guess1 < guess2 && guess1 > 0);
            return guess1;
        }
    }

    private static void drawStatusPanel(Graphics g, int baseX, int topY)
    {
        int side;
        int other;
        if (isMenu || gameMode2 == 9)
        {
            side = 0;
            other = 1;
        }
        else
        {
            side = displaySide;
            other = displaySide ^ 1;
        }
        
        int score1 = ballPositions[side][8];
        int score2 = ballPositions[other][8];

        int score_offset = 0;
        // Positions 0..12 form "tens units - tens units" around the dash at 6, so scores 12 and 3
        // give "    12-3" in normal mode. Only scores below 100 come out as digits, because a tens
        // value above 9 leaves the digit range.
        for (int i = 0; i < 13; i++)
        {
            digitBuf[score_offset + i] = 0x20;
        }
        for (int i = 0; i < 3; i++)
        {
            digitBuf[score_offset + i] = 0x20;
            digitBuf[score_offset + i + 10] = 0x20;
        }
        digitBuf[score_offset + 5] = (byte)(score1 % 10 + 48);
        int score1Tens = score1 / 10;
        if (score1Tens >= 1)
        {
            digitBuf[score_offset + 4] = (byte)(score1Tens + 48);
        }
        digitBuf[score_offset + 6] = 0x2d;
        int slotOff = 7;
        int score2Tens = score2 / 10;
        if (score2Tens >= 1)
        {
            digitBuf[score_offset + 7] = (byte)(score2Tens + 48);
            slotOff = 8;
        }
        else if (isMenu || gameMode2 == 9)
        {
            slotOff = 8;
        }
        digitBuf[score_offset + slotOff] = (byte)(score2 % 10 + 48);
        // This writes up to index 21, so digitBuf must hold at least 22 bytes. No text drawn from
        // the buffer reaches this index.
        digitBuf[score_offset + slotOff + 13] = 0;
        int scoreTextY = topY + 4;
        if (isMenu || gameMode2 == 9)
        {
            Resources.drawUtf8Text(g, digitBuf, score_offset, 3, 5, scoreTextY - 3, 20);
            Resources.drawUtf8Text(g, digitBuf, score_offset + 10, 3, 5, scoreTextY + Resources.charMap[377] + 3, 20);
            Resources.drawUtf8Text(g, digitBuf, score_offset + 4, 2, 30, scoreTextY - 3, 20);
            Resources.drawUtf8Text(g, digitBuf, score_offset + 7, 2, 30, scoreTextY + Resources.charMap[377] + 3, 20);
            
            int fontWidth = penaltiesData[0];
            int result0 = 2;
            int rowGap = 15;
            for (int i = 9; i != -1; i--)
            {
                // moveHistory[0] is read when i is 9 and lands in the leftmost column of the upper
                // row. Values -1, 0 and 1 map to sprite frames 0, 1 and 2, and any other value is
                // used as the frame unchanged.
                byte moveValue = moveHistory[9 - i];
                if (moveValue == -1)
                {
                    moveValue = 0;
                }
                else if (moveValue == 1)
                {
                    moveValue = 2;
                }
                else if (moveValue == 0)
                {
                    moveValue = 1;
                }
                // Indexes 2n and 2n+1 share a column, and each pair sits one sprite width plus a
                // pixel further left. For example, i = 8 and 9 sit 5*(fontWidth+1) left of
                // baseX+88.
                int boxX = baseX + 90 - result0 - (((i >> 1) + 1) * (fontWidth + 1));
                // Two rows: even indexes go on the lower row
                int boxY = topY + 2 + 2 + ((i & 1) ^ 1) * rowGap;
                drawSprite(g, penaltiesImage, penaltiesData, moveValue, boxX, boxY, true);
            }
        }
        else
        {
            Resources.drawUtf8Text(g, digitBuf, 0, 13, baseX + 20, topY, 20);
            if (flagsImage == null)
            {
                // A failed load is swallowed and flagsImage stays null, so the load is tried again
                // on the next draw.
                try
                {
                    flagsImage = Image.createImage("/png/flags.png");
                }
                catch (IOException io)
                {
                }
            }
            int flagY = 9;
            int flag1X = 40;
            // The clip is widened first because the previous flag left it at 23x15. Without that,
            // the 25-wide fill behind the flag would be cut off.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x55);
            g.fillRect(flag1X, flagY, 25, 15);
            g.setClip(flag1X, flagY, 23, 15);
            // flags.png stacks 15-pixel-high flags vertically. Shifting the image up 15 pixels per
            // index shows one flag through the clip.
            g.drawImage(flagsImage, flag1X, flagY - (15 * Resources.leftValue), 0);
            int flag2X = 110;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x55);
            g.fillRect(flag2X, flagY, 25, 15);
            g.setClip(flag2X, flagY, 23, 15);
            g.drawImage(flagsImage, flag2X, flagY - (15 * Resources.randomChoice), 0);
        }
    }

    private static void initPieceAt(int[] team, int side, int direction)
    {
        team[0] = side;
        team[6] = direction;
        team[4] = 0;
        team[3] = 0;
        buildRowsForSide(team, columnMask, rightRows);
        // fillFormBits fills digitBuf, which overwrites any score text built there. Entry i then
        // becomes unit i's word 15, the value findPieceSlot matches against.
        fillFormBits(team[1], digitBuf);
        for (int i = 0; i < 11; i++)
        {
            if (units[side][i][32] != 3)
            {
                initPieceState(units[side][i], team, i);
            }
            else
            {
                setAction(units[side][i], ballPositions[side], 0, 0, 45);
            }
            units[side][i][15] = digitBuf[i];
        }
    }

    /**
     * Refreshes word 15 of every unit. Once all units have word 10 equal to 3, the team action is
     * 9 and this side is current, one unit is placed beside the ball with action 23.
     */
    private static void updateSide(int[] team, int side)
    {
        int waiting = 0;
        buildRowsForSide(team, columnMask, rightRows);
        fillFormBits(team[1], digitBuf);
        for (int i = 0; i < 11; i++)
        {
            units[side][i][15] = digitBuf[i];
            if (units[side][i][10] != 3)
            {
                waiting = 1;
            }
        }
        if (waiting == 0 && team[4] == 9 && currentSide == side)
        {
            int idx = findPieceSlot(side, 5);
            // 131072 and 196608 are 2.0 and 3.0 in 16.16. On the left half the unit stands 2.0
            // lower in x than the ball; on the right half it stands 3.0 higher.
            int target = playerState[0] < 3145728 ? playerState[0] - 131072 : playerState[0] + 196608;
            setPosition(units[side][idx], target, playerState[1]);
            setAction(units[side][idx], team, 0, 0, 23);
        }
    }

    private static int findPieceSlot(int side, int md)
    {
        int low;
        // 3145728 is the middle of the pitch in 16.16 fixed point
        if ((playerState[0] < 3145728 && ballPositions[side][6] == 1) || (playerState[0] > 3145728 && ballPositions[side][6] == 0))
        {
            low = md + 1;
        }
        else
        {
            low = md - 1;
        }
        int idx1 = -1, idx2 = -1;
        for (int k = 0; k < 11; k++)
        {
            if (units[side][k][32] < 3)
            {
                if (units[side][k][15] == low)
                {
                    idx2 = k;
                }
                if (units[side][k][15] == md)
                {
                    idx1 = k;
                }
            }
        }
        if (idx2 == -1)
        {
            idx2 = idx1;
        }
        if (idx2 == -1)
        {
            idx2 = 9;
        }
        return idx2;
    }

    private static void drawPieces(int[][] pieces, int[] team, boolean reposition)
    {
        boolean skipped  = false;
        boolean isInMotion = false;
        int clampMode;
        if (team[4] == 12)
        {
            clampMode = 1;
        }
        else
        {
            clampMode = 0;
        }
        int side = team[0];
        // Each unit owns 4 bytes in a table row, and this picks one by current side and own side;
        // currentSide 1 with side 0 reads byte 2. Bytes are read unsigned and become whole 16.16
        // coordinates.
        int coord = (currentSide << 1) + side;
        byte[] coordRow = columnMask[playerState[9]];
        byte[] depthRow = rightRows[playerState[10]];
        for (int k = 0; k < 11; k++)
        {
            playerCounts[0] = ((coordRow[(k << 2) + coord] & 0xff) << 16);
            playerCounts[1] = ((depthRow[(k << 2) + coord] & 0xff) << 16);
            // Unit 0 is never clamped. Others are clamped only on the non-current side or when the
            // action is 12.
            if (k != 0 && (currentSide != side || clampMode == 1))
            {
                clampPosition(playerCounts, clampMode);
            }
            if (reposition)
            {
                int state = pieces[k][10];
                if (state == 13 || state == 12 || state == 27 || state == 26 || state == 32 || state == 23
                        || state == 22 || state == 33
                        || state == 28 || pieces[k][32] == 3 || pieces[k][32] == 2
                        || pieces[k][32] == 4)
                {
                    // Of the units kept in place, only these states advance by one step of
                    // velocity (word 6 times words 3 and 4) and repeat their word 11 action.
                    if (state == 22 || state == 12 || state == 26 || state == 32 || state == 28)
                    {
                        setPosition(pieces[k], pieces[k][0] + pieces[k][6] * pieces[k][3], pieces[k][1] + pieces[k][6] * pieces[k][4]);
                        setAction(pieces[k], team, 0, 0, pieces[k][11]);
                        isInMotion = true;
                    }
                }
                else
                {
                    setPosition(pieces[k], playerCounts[0], playerCounts[1]);
                    setAction(pieces[k], team, 0, 0, 3);
                    isInMotion = true;
                }
                // Once any unit holds action 23, the block below will not issue a second one.
                if (!skipped && pieces[k][10] == 23)
                {
                    skipped = true;
                }
            }
            else
            {
                setAction(pieces[k], team, playerCounts[0], playerCounts[1], 4);
            }
        }
        if (!skipped && team[4] == 9 && currentSide == side && isInMotion)
        {
            int idx = findPieceSlot(side, 5);
            int target = playerState[0] < 3145728 ? playerState[0] - 131072 : playerState[0] + 196608;
            setPosition(pieces[idx], target, playerState[1]);
            setAction(pieces[idx], team, 0, 0, 23);
        }
    }

    private static void applyAction(int[] team, int action, boolean includeFirst)
    {
        team[4] = action;
        int states = team[0];
        int[][] pieces = units[states];
        
        int count = 0;
        for (int k = 0; k < 11; k++)
        {
            if (pieces[k][32] >= 3)
            {
                count++;
            }
        }
        // Word 5 counts units with status 3 or higher, taken before the switch.
        team[5] = count;
        switch (action)
        {
        case 0:
            {
                resetState();
                initOffscreenPositions(team);
                for (int k = 0; k < 11; k++)
                {
                    if (pieces[k][32] < 3)
                    {
                        setAction(pieces[k], team, 0, 0, 0);
                        // Positions live in team words 9+2k and 10+2k, so team needs at least 31
                        // words. Offscreen spots are written first as start positions, then
                        // overwritten by defaults that become steering targets.
                        setPosition(pieces[k], team[9 + k * 2 + 0], team[9 + k * 2 + 1]);
                    }
                }
                initDefaultPositions(team);
                int steps = team[0];
                for (int k = 0; k < 11; k++)
                {
                    if (pieces[k][32] < 3)
                    {
                        steerTo(pieces[k], team[9 + k * 2 + 0], team[9 + k * 2 + 1], k);
                    }
                }
                layoutPlayers(team, currentSide, true, false);
                activeRows[steps] = pieces[10];
                break;
            }
        case 1:
            layoutPlayers(team, currentSide, true, false);
            for (int k = 0; k < 11; k++)
            {
                if (pieces[k][32] < 4)
                {
                    setAction(pieces[k], team, 0, 0, 1);
                }
            }
            activeRows[states] = pieces[10];
            break;
        case 2:
            resetState();
            for (int k = 0; k < 11; k++)
            {
                setAction(pieces[k], team, 0, 0, 3);
            }
            if (currentSide == states)
            {
                setAction(pieces[9], team, 0, 0, 7);
                setAction(pieces[10], team, 0, 0, 2);
                pieces[10][27] = 9;
                pieces[10][26] = 9;
                pieces[9][27] = -1;
                pieces[9][26] = -1;
                
                if (currentSide == 0)
                {
                    fallbackTarget = 9;
                    lastSelected = 9;
                }
            }
            activeRows[states] = pieces[10];
            break;
        case 3:
            {
                int j, dir;
                dir = activeSlot;
                // Values 129..255 keep the unit's own spot. Values 0..128 pick x = 1+scaled on the
                // left half or 95-scaled on the right, where scaled = i*48>>8, so i = 128 gives
                // 24. y is 1, or 159 when team word 6 is 1.
                int i = (nextRandom()) & 0xFF;
                if (i > 128)
                {
                    i = pieces[dir][0] >> 16;
                    j = pieces[dir][1] >> 16;
                }
                else
                {
                    int scaled = (i * 48) >> 8;
                    if (pieces[dir][0] < 3145728)
                    {
                        i = 1 + scaled;
                    }
                    else
                    {
                        i = 95 - scaled;
                    }
                    j = 1;
                    if (team[6] == 1)
                    {
                        j = 160 - j;
                    }
                }
                i <<= 16;
                j <<= 16;
                setAction(pieces[dir], team, i, j, 4);
                pieces[dir][6] -= dir;
                for (int k = 5; k < 11; k++)
                {
                    if (pieces[k][32] < 4)
                    {
                        setAction(pieces[k], team, i, j, 4);
                        pieces[k][6] -= k;
                    }
                }
                break;
            }
        case 4:
            for (int k = includeFirst ? 0 : 1; k < 11; k++)
            {
                setAction(pieces[k], team, 0, 0, 3);
            }
            break;
        case 5:
            initDefaultPositions(team);
            for (int k = 0; k < 11; k++)
            {
                setAction(pieces[k], team, team[9 + k * 2 + 0], team[9 + k * 2 + 1], 21);
                pieces[k][11] = 21;
            }
            initOffscreenPositions(team);
            break;
        case 7:
            drawPieces(pieces, team, false);
            initialized = true;
            if (currentSide == states)
            {
                int idx = findPieceSlot(states, 5);
                int pace = playerState[0] < 48 ? 65536 : 131072;
                animTimer2 = 0;
                setAction(pieces[idx], team, playerState[0] + pace, playerState[1], 12);
                activeRows[states] = pieces[idx];
            }
            break;
        case 8:
        {
            int coord = (currentSide << 1) + states;
            layoutPlayers(team, currentSide, false, false);
            for (int k = 1; k < 11; k++)
            {
                setAction(pieces[k], team, team[9 + k * 2 + 0], team[9 + k * 2 + 1], 4);
            }
            if (currentSide == states)
            {
                animTimer2 = 0;
                // Word 24 is +1 or -1 from initPieceState, so 1<<18 makes the offset 4.0 in 16.16
                // along the team's direction.
                int off = pieces[0][24] << 18;
                off = playerState[1] - off;
                setAction(pieces[0], team, playerState[0], off, 14);
                activeRows[states] = pieces[0];
                activeRows[1 - states] = pieces[10];
                needsUpdate = true;
            }
            break;
        }
        case 9:
            drawPieces(pieces, team, false);
            initialized = true;
            if (currentSide == states)
            {
                int idx = findPieceSlot(states, 5);
                animTimer2 = 0;
                int coordx = playerState[0];
                int target;
                if (coordx < 3145728)
                {
                    target = coordx - 131072;
                }
                else
                {
                    target = coordx + 196608;
                }
                setAction(pieces[idx], team, target, playerState[1], 22);
                activeRows[states] = pieces[idx];
            }
            break;
        case 10:
        {
            int coord = (currentSide << 1) + states;
            layoutPlayers(team, currentSide, false, false);
            for (int k = 1; k < 11; k++)
            {
                setAction(pieces[k], team, team[9 + k * 2 + 0], team[9 + k * 2 + 1], 4);
            }
            if (currentSide == states && includeFirst)
            {
                int y = 10;
                if (team[6] == 0)
                {
                    // The target is x 48, y 150 when team word 6 is 0, and y 10 otherwise.
                    y = 160 - y;
                }
                animTimer2 = 0;
                setAction(pieces[0], team, 48 << 16, y << 16, 24);
                activeRows[states] = pieces[0];
            }
            break;
        }
        case 11:
            drawPieces(pieces, team, false);
            initialized = true;
            if (currentSide == states)
            {
                int idx = findPieceSlot(states, 5);
                animTimer2 = 0;
                setAction(pieces[idx], team, playerState[0], playerState[1] - (pieces[idx][23] << 16), 26);
                activeRows[states] = pieces[idx];
            }
            else
            {
                drawTrajectory(states);
            }
            break;
        case 12:
            drawPieces(pieces, team, false);
            if (currentSide == states)
            {
                int idx = findPieceSlot(states, 9);
                // This is -2.0 in 16.16, made +2.0 when team word 6 is 0.
                int off = -1 << 17;
                if (team[6] == 0)
                {
                    off = -off;
                }
                setAction(pieces[idx], team, playerState[0], playerState[1] + off, 28);
                activeRows[states] = pieces[idx];
            }
            break;
        case 13:
            for (int k = 10; k >= 0; k--)
            {
                setAction(pieces[k], team, 0, 0, 3);
            }
            if (currentTeam == states)
            {
                // (-20, 80) places the unit left of x 0.
                setAction(pieces[currentUnit], team, -20 << 16, 80 << 16, 4);
            }
            break;
        case 14:
            resetPieces(pieces, team);
            if (currentSide == states)
            {
                int idx = findPieceSlot(states, 9);
                initPieceState(pieces[idx], team, idx);
                pieces[idx][0] = 48 << 16;
                pieces[idx][1] = 120 << 16;
                setAction(pieces[idx], team, playerState[0], playerState[1] - 3, 28);
                activeRows[states] = pieces[idx];
            }
        // Case 14 falls into default, which only breaks.
        default:
            break;
        }
    }

    /**
     * Every unit with status below 4 is put straight onto its layout spot with action 3, and word
     * 5 is then set to 11 whatever the statuses are.
     */
    private static void drawBoardPieces(int[] team)
    {
        layoutPlayers(team, currentSide, true, false);
        int state = team[0];
        
        for (int k = 0; k < 11; k++)
        {
            if (units[state][k][32] < 4)
            {
                setPosition(units[state][k], team[9 + k * 2 + 0], team[9 + k * 2 + 1]);
                setAction(units[state][k], team, 0, 0, 3);
            }
        }
        team[5] = 11;
    }

    /**
     * Word 24 becomes +1 when the team's direction is 1 and -1 otherwise.
     */
    private static void initPieceState(int[] piece, int[] team, int slot)
    {
        // Only words 0..31 are cleared. Word 32, the status tested against 2, 3 and 4 elsewhere,
        // survives a reset.
        for (int i = 0; i < 32; i++)
        {
            piece[i] = 0;
        }
        piece[12] = slot;
        piece[18] = team[6];
        // Shift binds looser than plus, so this is 1 << (2*(10-slot) + side). Slot 0 of side 0
        // gets bit 20 and slot 10 of side 1 gets bit 1, so each of the 22 units has its own bit.
        piece[7] = 1 << ((10 - slot) << 1) + team[0];
        if (piece[18] == 1)
        {
            piece[24] = 1;
        }
        else
        {
            piece[24] = -1;
        }
    }

    /**
     * Slots set to -1 mean none is selected, and both meters restart at 7.
     */
    private static void resetState()
    {
        flagA = false;
        flagC = false;
        bShowTime = false;
        hasMoved = false;
        fallbackTarget = -1;
        lastSelected = -1;
        pendingSlot = -1;
        leftMeter = 7;
        flagA = false;
        flagC = false;
        kills = 7;
        flagD = false;
        flagB = false;
    }
}
