import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas
  implements Runnable
{
  public static int stateTicks;
  public static boolean busy = false;
  private static int animTimer;
  private static int bitFlags;
  private static int delay;
  public static int gameMode2;
  public static int mode;
  public static int stateArg;
  private static int pendingFlags;
  private static int pendingAction;
  public static byte[] payload;
  public static byte levelIndex;
  private static int support;
  private static boolean stateFlag;
  private static boolean bonusMode;
  private static int chaseMode = -1;
  private static int cursor;
  public static int gameMode;
  private static int[] xPositions = {325, 348, 82, 103};
  private static int alertLevel;
  private static int bonusDelay;
  private static int[] counts = {10, 10};
  private static byte[] moveHistory = new byte[10];
  private static int[] playerState;
  private static byte direction;
  private static int[][] activeRows;
  public static int[][] ballPositions;
  public static int[][][] units;
  private static byte[][] grid;
  private static int[][] board;
  private static int[] lastRound;
  private static byte[] binCounts;
  private static int[] marks;
  private static byte[] eventFlags;
  private static int currentSide;
  private static boolean abortMove;
  private static int roundStep;
  private static byte lastChoice;
  private static int animFrame;
  private static int elapsed;
  private static int resetTimer;
  private static int focusSprite;
  private static int charCursor;
  private static int minValue;
  private static int score;
  private static int lastMove;
  private static int scorerId;
  private static int currentTeam;
  private static boolean animating;
  private static boolean started;
  private static boolean initialized;
  private static int freezeTimer;
  private static int phase;
  private static int lastId;
  private static int savedId;
  private static int activeSlot;
  private static int bannerIndex;
  private static int elapsedMs;
  public static int frameMillis;
  private static int doubleCount;
  private static int battleCount;
  private static int battleId;
  private static int battleLevel;
  private static int countdown;
  public static boolean reset;
  public static boolean loaded;
  private static int lastEvent;
  private static int animTimer2;
  private static int[] sinTable;
  private static int selectMode;
  private static int candidateCount;
  private static int[] distances = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  private static int[] indices = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

  private static void loadResources() { try
    {
      if ((mode == 3) || (mode == 8))
        releaseAssets(false);
      else
        releaseAssets(true);
      GameMenu.menuData = readResource(GameMenu.menuFiles[GameMenu.difficulty2], GameMenu.menuSizes[GameMenu.difficulty2]);
      GameMenu.onIdle();
      GameMenu.bgImage3 = Image.createImage("/png/bg_b.png");
      GameMenu.charMap = null;
      // Collecting after each large load frees memory before the next allocation; charMap is
      // nulled first so the old font can go. An exception stops the remaining loads and is
      // swallowed.
      System.gc();
      GameMenu.fontPalette = readResource("/bin/menu_fontpal.bin", 84);
      System.gc();
      GameMenu.charMap = readResource("/bin/menu_font.bin", 868); } catch (Exception localException) {
    }
  }

  public static void setState(int paramInt) { int i;
    stateTicks = 0;
    // gameMode2 takes the new state here. Case 1 has no break, so after loading resources it also
    // runs the level pick of case 4.
    switch (gameMode2 = paramInt) {
    case 0:
      animTimer = (int)System.currentTimeMillis();
      bitFlags = 0;
      break;
    case 1:
      loadResources();
    case 4:
      // Picks a level in 0..10, repeating while it is 0 unless subState is 3.
      do levelIndex = (byte)(Math.abs(nextRandom()) % 11);
      while ((levelIndex == 0) && (GameMenu.subState != 3));
      delay = 20;
      busy = false;
      break;
    case 3:
      if (battleId == 4) GameMenu.loadScene(26, 0); else
        GameMenu.loadScene(25, 0);
      break;
    case 5:
    case 9:
      countdown = 68;
      if (reset) {
        elapsed = 0;
        for (i = 0; i < 19; i++) playerState[i] = 0;
        // Positions are 16.16 fixed point: 3145728 is 48<<16 and 5242880 is 80<<16, so the ball
        // starts at pixel (48, 80).
        playerState[0] = 3145728;
        playerState[1] = 5242880;
        bannerIndex = 0;
        currentSide = (battleCount ^ battleLevel);
        int j = currentSide ^ 0x1;
        int k = 0;
        setupTeam(ballPositions[0], 0, j);
        setupTeam(ballPositions[1], 1, j ^ 0x1);
        applyAction(ballPositions[0], k, true);
        applyAction(ballPositions[1], k, true);
        started = true;
        initialized = true;
        if (paramInt == 5) {
          gameMode = 1;
          bitFlags = 2;
          animating = false;
        } else {
          animTimer = 0;
          cursor = 0;
          for (i = 0; i < 10; i++) moveHistory[i] = -1;
          counts[0] = (counts[1] = 10);
          bonusMode = true;
          chaseMode = -1;
          bitFlags = 2048;
        }
        minValue = 1073741824;
        score = 0;
        charCursor = -1;
        resetTimer = 1000;
        focusSprite = -1;
        lastEvent = -1;
        animTimer2 = 0;
        roundStep = 0;
        lastChoice = 0;
        animFrame = 1;
        freezeTimer = 0;
        for (i = 0; i < 11; i++) {
          board[0][i] = -1;
          board[1][i] = -1;
          marks[i] = -1;
          lastRound[i] = -1;
        }
        for (i = 0; i < 8; i++) binCounts[i] = 0;
        for (i = 0; i < 32; i++) eventFlags[i] = 0;
        for (i = 0; i < 384; i++) grid[0][i] = 0;
        for (i = 0; i < 384; i++) grid[1][i] = 0;
        reset = false;
        loaded = true;
      } else {
        updateSide(ballPositions[0], 0);
        updateSide(ballPositions[1], 1);
      }
      // Backdates the start time by bannerIndex frames so timing carries on after a resume; after
      // a reset bannerIndex is 0 and the clock starts now.
      elapsedMs = ((int)System.currentTimeMillis() - bannerIndex * frameMillis);
      break;
    case 6:
      stateArg = 6;
      mode = 8;
      if (battleCount == 1) doubleCount += 1;
      battleCount = (battleCount ^ 1);
      reset = true;
      // Re-enters setState; mode 8 makes loadResources call releaseAssets(false) before the level
      // pick.
      setState(1);
      break;
    case 7:
      int m = GameMenu.currentChoice == GameMenu.leftValue ? 0 : 1;
      payload[0] = (byte)GameMenu.counters[m];
      payload[1] = (byte)GameMenu.counters[(m ^ 0x1)];
      mode = 2;
      stateArg = 7;
      setState(1);
      break;
    case 8:
      GameMenu.loadScene(24, 0);
      // Overrides the value of 8 stored by the switch expression.
      gameMode2 = 2;
      break;
    default:
      break;
    }
  }

  private static void attemptMove(int paramInt)
  {
    phase = 0;
    finishTurn();
    resetState();
    // Ball x offset from the 48 px centre line, in 16.16 fixed point; the move applies only
    // between -8 px (-524288) and +9 px (589824) and below a height of 5 px (327680).
    int i = playerState[0] - 3145728;
    int result;
    if ((paramInt != 1) && (i > -524288) && (i < 589824) && (playerState[2] < 327680)) {
      applyMove(paramInt);
      result = 1;
    } else {
      lastMove = paramInt;
      // Saves x, y and height into slots 6..8; applyResult copies them back when bonusMode is off.
      System.arraycopy(playerState, 0, playerState, 6, 3);
      animTimer = 30;
      bitFlags = 32;
      applyAction(ballPositions[0], 4, false);
      applyAction(ballPositions[1], 4, false);
      result = 0;
      if (!bonusMode) SoundManager.playAmr(0, false);
    }
    if (bonusMode) {
      chaseMode = -1;
      // Maps cursor to a moveHistory slot: 1..10 give 0..9, and beyond 10 the slot alternates by
      // parity, so 11 gives 8 and 12 gives 9. The result stays in range only for cursor >= 1.
      int j = cursor > 10 ? 8 + (cursor - 1 & 0x1) : cursor - 1;

      // Only the first result is kept for each slot; later moves for it are ignored.
      if (moveHistory[j] == -1) {
        moveHistory[j] = (byte)result;
        SoundManager.playAmr(0, false);
      }
    }
  }

  private static void applyMove(int paramInt)
  {
    int i = currentSide;
    if (direction == 0) i ^= 1;
    int j;
    if (paramInt != 2) {
      // Moves the ball 2.25 px (147456) in 16.16 fixed point.
      playerState[1] += 147456;
      j = 0;
    } else { playerState[1] -= 147456;
      j = 1; }currentSide = (j ^ ballPositions[0][6]);
    playerState[5] = 0;
    playerState[4] = 0;
    playerState[3] = 0;
    SoundManager.playAmr(2, false);
    GameMenu.counters[(currentSide ^ 0x1)] += 1;
    if (i != currentSide) {
      GameMenu.counters[(4 + (currentSide ^ 0x1))] += 1;
      // Slot 2+side holds the highest value slot 4+side has reached.
      if (GameMenu.counters[(4 + (currentSide ^ 0x1))] > GameMenu.counters[(2 + (currentSide ^ 0x1))])
        GameMenu.counters[(2 + (currentSide ^ 0x1))] += 1;
    }
    ballPositions[(currentSide ^ 0x1)][8] += 1;
    activeSlot = savedId;
    if (bonusMode) {
      chaseMode = -1;
      animTimer = 36;
      bitFlags = 2048;
    } else {
      countdown = 68;
      if (i == currentSide) {
        bitFlags = 128;
        j = 4;
        animTimer = 36;
      } else {
        bitFlags = 64;
        j = 3;
        animTimer = 54;
      }
      applyAction(ballPositions[(currentSide ^ 0x1)], j, false);
      applyAction(ballPositions[currentSide], 4, false);
    }
  }

  private static void applyResult(int paramInt)
  {
    playerState[5] = 0;
    playerState[4] = 0;
    playerState[3] = 0;
    if (!bonusMode) {
      System.arraycopy(playerState, 6, playerState, 0, 3);
    }
    int i = currentSide;
    int j;
    if (paramInt == 1) {
      if (bonusMode) {
        chaseMode = -1;
        animTimer = 18;
        bitFlags = 2048;
      } else {
        currentSide = (i ^ 0x1);
        applyAction(ballPositions[0], 7, false);
        applyAction(ballPositions[1], 7, false);
        bitFlags = 16384;
        if (playerState[8] > 196608) playerState[2] = 196608;
      }
    }
    else {
      if (paramInt == 2) j = 1; else j = 0;
      int side = j ^ ballPositions[0][6];
      currentSide = side;
      int k = (playerState[0] >> 16) - 48;
      int m;
      int n;
      int col;
      int row;
      if (side == i) {
        SoundManager.playAmr(0, false);
        currentSide = side ^ 1;
        if (k < 0) m = 0;
        else m = 95;
        n = 159;
        col = 12;
        row = 28;
      } else { col = 12; row = 16; m = 48; n = 153; }
      if (paramInt == 2) {
        // Mirrors the spot into the other half: the pitch is 160 px tall and 32 rows deep.
        n = 160 - n;
        row = 32 - row;
      }
      if (bonusMode) {
        chaseMode = -1;
        animTimer = 18;
        bitFlags = 2048;
        return;
      }
      // Converts the chosen pixel spot back to 16.16 fixed point.
      playerState[0] = (m << 16);
      playerState[1] = (n << 16);
      playerState[2] = 0;
      playerState[9] = col;
      playerState[10] = row;
      if (side == i) {
        GameMenu.counters[(6 + (side ^ 0x1))] += 1;
        applyAction(ballPositions[0], 9, false);
        applyAction(ballPositions[1], 9, false);
        bitFlags = 65536;
      } else {
        applyAction(ballPositions[0], 8, false);
        applyAction(ballPositions[1], 8, false);
        bitFlags = 32768;
      }
    }
  }

  private static void drawTrajectory(int paramInt)
  {
    int i;
    int j;
    if (playerState[0] < 3145728) {
      i = 41;
      j = 55;
    }
    else {
      i = 55;
      j = 41;
    }
    // Distance in pixels from the line the side faces; side 0 measures from the 160 px end.
    int m; if (ballPositions[paramInt][6] == 0)
      m = 160 - (playerState[1] >> 16);
    else
      m = playerState[1] >> 16;
    int n = i - (playerState[0] >> 16);
    int i1 = j - (playerState[0] >> 16);
    int i2 = n * n + m * m;
    int i3 = i1 * i1 + m * m;
    // Skips the guide when the ball is 10 px or less from the line, or 64 px or more from either
    // post (4096 is 64 squared).
    if ((m <= 10) || (i2 >= 4096) || (i3 >= 4096)) return;
    i2 = isqrt(i2);
    i3 = isqrt(i3);
    int i4;
    int i5;
    if ((i2 > 0) && (i3 > 0)) {
      if (ballPositions[paramInt][6] == 1) m = -m;
      // Unit vectors towards each post, scaled to length 10.
      i4 = n * 10 / i2;
      i5 = m * 10 / i2;
      int i6 = i1 * 10 / i3;
      int i7 = m * 10 / i3;
      int i8 = i6 - i4;
      int i9 = i7 - i5;
      int i10 = isqrt(i8 * i8 + i9 * i9);
      if (i10 <= 0) return;
      // Step of 3 px along the line joining the two directions, in 16.16, so the four markers are
      // 3 px apart starting 10 px from the ball.
      int i11 = (i8 * 3 << 16) / i10;
      int i12 = (i9 * 3 << 16) / i10;
      int i13 = (i4 << 16) + playerState[0];
      int i14 = (i5 << 16) + playerState[1];
      for (int k = 0; k < 4; k++) {
        setAction(units[paramInt][k + 7], ballPositions[paramInt], i13, i14, 32);
        i13 += i11;
        i14 += i12;
      }

      return;
    }
  }

  private static void clampPosition(int[] paramArrayOfInt, int paramInt)
  {
    int i = paramArrayOfInt[0];
    int j = paramArrayOfInt[1];
    int m = 64;
    if (paramInt == 1) {
      if (playerState[1] >> 16 < 80) {
        // Keeps y at least 30 px (1966080) when the ball is in the upper half, and at most 130 px
        // (8519680) otherwise.
        if (j < 1966080) j = 1966080; }
      else if (j > 8519680) j = 8519680;
    }
    else {
      // Picks the rotation direction from which quarter of the pitch the ball is in.
      if (playerState[0] >> 16 > 48) m = -m;
      if (playerState[1] >> 16 > 80) m = -m;
    }
    int dx = i - playerState[0] >> 16;
    int dy = j - playerState[1] >> 16;
    // Acts only when the point is within 24 px of the ball (576 is 24 squared).
    if (dx * dx + dy * dy < 576) {
      int k = lookupAngle(dx, dy);
      // step around the ball until the point lies inside the pitch
      while (true) {
        // The table has 256 entries; offsetting the index by 64 gives the cosine.
        i = sinTable[k] * 24 + playerState[0];
        j = sinTable[k + 64 & 0xFF] * 24 + playerState[1];
        // Accepts the point only inside x 4..96 px (262144..6291456) and y 8..160 px
        // (524288..10485760).
        if ((i > 262144) && (i < 6291456) && (j > 524288) && (j < 10485760)) {
          break;
        }
        // Steps a quarter turn (64 of 256 table entries) in the direction chosen above.
        k += m;
        if (k >= 256) k -= 256;
        if (k < 0) k += 256;
      }
    }
    paramArrayOfInt[0] = i;
    paramArrayOfInt[1] = j;
  }

  private static void startTurn(int paramInt, int[] paramArrayOfInt1, int[] paramArrayOfInt2) {
    resetState();
    GameMenu.counters[8 + (paramInt ^ 0x1)] += 1;
    finishTurn();
    currentSide = paramInt;
    int j = (playerState[0] >> 16) - 48;
    int k = playerState[1] >> 16;
    if (ballPositions[paramInt][6] == 1) k = 160 - k;
    if (GameMenu.difficulty2 == 0) SoundManager.playAmr(0, false); else
      SoundManager.playAmr(0, false);
    playerState[2] = 0;
    playerState[5] = 0;
    playerState[4] = 0;
    playerState[3] = 0;
    int n;
    int i1;
    // Ball within 26 px of the line and 25 px either side of centre; it is then placed at (47, 17)
    // or (47, 145) px.
    if ((k <= 26) && (j >= -25) && (j <= 25)) {
      animTimer = 18;
      playerState[0] = 3080192;
      if (ballPositions[paramInt][6] == 0) playerState[1] = 1114112; else
        playerState[1] = 9502720;
      playerState[6] = playerState[0];
      playerState[7] = playerState[1];
      alertLevel = 0;
      bonusDelay = 0;
      playerState[2] = 0;
      n = 1024;
      i1 = 12; } else {
      n = 131072; i1 = 11;
    }
    int roll = nextRandom() & 0xFF;
    int unitId = paramArrayOfInt1[12];
    // Roughly 200 in 256 rolls take this branch.
    if ((roll < 200) && ((unitId < 9) || (paramArrayOfInt1[32] == 0))) {
      animTimer = 36;
      support = 0;
      playerState[6] = playerState[0];
      playerState[7] = playerState[1];
      lastId = paramArrayOfInt1[33];
      paramArrayOfInt1[32] += 1;
      // Counter goes 1, 2, 4; value 4 makes decideShot return true at once and findCandidates skip
      // the unit.
      if (paramArrayOfInt1[32] == 3) paramArrayOfInt1[32] = 4;
      pendingFlags = n;
      pendingAction = i1;
      if ((paramArrayOfInt1[32] != 4) && (paramArrayOfInt1[32] != 2)) {
        n = 256;
        i1 = 4;
      } else {
        scorerId = paramArrayOfInt1[12];
        currentTeam = (paramInt ^ 0x1);
        n = 512;
        i1 = 13;
      }
    }
    bitFlags = n;
    // Maps the 16.16 ball position to grid cells: x*192/96>>3 is x/4 and (y<<8)/160>>3 is y/5, so
    // the centre (48, 80) px gives column 12, row 16, the same cell set directly in applyResult.
    playerState[9] = ((playerState[0] >> 16) * 192 / 96 >> 3);
    playerState[10] = (playerState[1] >> 16 << 8) / 160 >> 3;
    applyAction(ballPositions[0], i1, false);
    applyAction(ballPositions[1], i1, false);
  }

  public static void updateVelocity(int[] paramArrayOfInt) {
    int i = playerState[3] >> 8;
    int j = playerState[4] >> 8;
    int angle = lookupAngle(i, j);
    int k = sinTable[angle & 0xFF];
    int m = sinTable[angle + 64 & 0xFF];
    int speed = isqrt((i >> 8) * (i >> 8) + (j >> 8) * (j >> 8));
    int dx = paramArrayOfInt[0] - playerState[0] >> 8;
    int dy = paramArrayOfInt[1] - playerState[1] >> 8;
    int target = lookupAngle(dx, dy);
    int tx = sinTable[target];
    int ty = sinTable[target + 64 & 0xFF];
    int vx = (((tx >> 4) * (k >> 4) >> 8) + ((ty >> 4) * (m >> 4) >> 8) >> 7) * (tx >> 8) - k;
    int vy = dy * (ty >> 8) - m;
    playerState[3] = vx * speed;
    playerState[4] = vy * speed;
    playerState[5] += 65536;
  }

  private static boolean decideShot(int[] paramArrayOfInt, int paramInt) {
    if (paramArrayOfInt[32] == 4) return true;
    if (paramArrayOfInt[12] == 0) {
      if (playerState[14] == 1) {
        playerState[14] = 0;
        return true;
      }

      int j = playerState[3] >> 8;
      int m = playerState[4] >> 8;
      int i = j * j + m * m;
      if ((nextRandom() >> 8 & 0xFF) <= 16)
      {
        playerState[14] = 1;
        return true;
      }
      if (((nextRandom() & 0xFF) < 210) && (i > 200000))
      {
        currentSide = paramInt;
        direction = 0;
        m = nextRandom() & 0x3;
        playerState[14] = 1;
        switch (m) {
        case 0:
        case 1:
          updateVelocity(paramArrayOfInt);
          break;
        case 2:
          playerState[3] = (-1 * playerState[3]);
          playerState[4] = (-1 * playerState[4]);
          break;
        case 3:
          playerState[14] = 0;
          break;
        default:
          break;
        }

        playerState[5] += 4096;
        if (playerState[14] == 1)
          return true;
      }
    }
    else {
      playerState[14] = 0;
      if ((paramArrayOfInt[22] > 0) && (paramArrayOfInt[10] != 7))
        return true;
    }
    if (paramInt == 1)
    {
      int j = units[0][0][1] - paramArrayOfInt[1] >> 8;
      // Distances here are in 1/256 px, so j*j>>16 is square pixels; the test is under about 4.5
      // px.
      if ((j * j >> 16) < 20) {
        paramArrayOfInt[2] = 128;
      }
    }

    boolean bool;
    // Needs a height above 1.5 px (98304).
    if ((paramArrayOfInt[12] != 0) && (paramArrayOfInt[2] != 0) && (playerState[2] > 98304))
      bool = true;
    else
      bool = false;
    playerState[14] = 0;
    lastId = paramArrayOfInt[33];
    savedId = paramArrayOfInt[12];
    direction = (byte)savedId;
    focusSprite = -1;
    currentSide = paramInt;
    playerState[11] = 1;
    playerState[12] = 0;
    playerState[3] = 0;
    playerState[4] = 0;
    playerState[5] = 0;
    paramArrayOfInt[14] = 1;
    activeRows[paramInt] = paramArrayOfInt;
    resetState();
    if ((paramInt == 0) && (!bool)) abortMove = false;
    if (bool) {
      chooseMovement(paramArrayOfInt, paramInt, 5, true);
      paramArrayOfInt[11] = 3;
      return true;
    }
    playerState[2] = 0;
    if (paramArrayOfInt[12] == 0) {
      if ((bitFlags & 0x100800) != 0) {
        playerState[0] = paramArrayOfInt[0];
        playerState[1] = (paramArrayOfInt[1] - 196608);
        if ((paramArrayOfInt[10] >= 39) && (paramArrayOfInt[10] <= 42) && (GameMenu.difficulty2 == 0)) {}
      }
      else
      {
        int k = 16;
        if (ballPositions[paramInt][6] == 1) k = 32 - k;
        playerState[9] = 12;
        playerState[10] = k;
        boolean flag = (paramArrayOfInt[10] < 39) || (paramArrayOfInt[10] > 42);

        applyAction(ballPositions[0], 10, flag);
        applyAction(ballPositions[1], 10, flag);
        bitFlags = 8192;
        if ((!flag) && (GameMenu.difficulty2 == 0)) {}
      }
    }
    else if (paramArrayOfInt[16] != 1)
    {
      setAction(paramArrayOfInt, ballPositions[paramInt], 0, 0, 8);
    } return false;
  }

  private static void finishTurn()
  {
    if (playerState[11] == 1) {
      int i = currentSide;
      abortMove = true;
      // Zeroes velocity x, y and the third component in one chain.
      playerState[3] = (playerState[4] = playerState[5] = 0);
      playerState[11] = 0;
      activeRows[i][14] = 0;
      resetTimer = 5;
      focusSprite = activeRows[i][7];
    }
  }

  public static void drawSprite(Graphics paramGraphics, Image paramImage, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    // Frame records are 4 bytes, or 6 when they also carry an anchor offset at +4 and +5.
    paramInt1 *= (paramBoolean ? 4 : 6);
    if (!paramBoolean) {
      // Masking with 0xFF reads each byte as 0..255.
      paramInt2 -= (paramArrayOfByte[(paramInt1 + 4)] & 0xFF);
      paramInt3 -= (paramArrayOfByte[(paramInt1 + 5)] & 0xFF);
    }
    paramGraphics.setClip(paramInt2, paramInt3, paramArrayOfByte[(paramInt1 + 0)] & 0xFF, paramArrayOfByte[(paramInt1 + 1)] & 0xFF);
    // Anchor 20 is TOP|LEFT; the clip set above shows only this frame of the sheet.
    paramGraphics.drawImage(paramImage, paramInt2 - (paramArrayOfByte[(paramInt1 + 2)] & 0xFF), paramInt3 - (paramArrayOfByte[(paramInt1 + 3)] & 0xFF), 20);
  }

  private static void drawSpriteShorts(Graphics paramGraphics, Image paramImage, short[] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean) {
    paramInt1 *= (paramBoolean ? 4 : 6);
    if (!paramBoolean) {
      paramInt2 -= paramArrayOfShort[(paramInt1 + 4)];
      paramInt3 -= paramArrayOfShort[(paramInt1 + 5)];
    }
    paramGraphics.setClip(paramInt2, paramInt3, paramArrayOfShort[(paramInt1 + 0)], paramArrayOfShort[(paramInt1 + 1)]);
    paramGraphics.drawImage(paramImage, paramInt2 - paramArrayOfShort[(paramInt1 + 2)], paramInt3 - paramArrayOfShort[(paramInt1 + 3)], 20);
  }

  private static void findCandidates()
  {
    selectMode = 1;
    charCursor = 27;
    int n = 1;
    // Slot 0 holds a fixed distance of 500; candidates fill from slot 1, so n counts that slot
    // too.
    distances[0] = 500;
    int i = playerState[0] >> 16;
    int i1 = (playerState[1] >> 16) - 15 * units[0][0][24];
    int i2 = i1;
    for (int j = 1; j < 11; j++) {
      int[] arrayOfInt; if ((arrayOfInt = units[0][j])[32] != 4) {
        if (arrayOfInt[22] == 0) {
          int k = ((arrayOfInt[0] >> 16) - i) * ((arrayOfInt[0] >> 16) - i) + ((arrayOfInt[1] >> 16) - i2) * ((arrayOfInt[1] >> 16) - i2);
          // Only units within 40 px (1600 is 40 squared) count.
          if (k < 1600) {
            indices[n] = j;
            distances[n] = k;
            n++;
          }
        }
      }
    }
    candidateCount = n;
    if (n == 1) return;
    sortByKey(n, distances, indices);
    // At most 4 entries are kept after sorting.
    if (candidateCount > 4)
      candidateCount = 4;
  }
}
