import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on. Each case is set up between two frames of a running match and then
 * judged by the game's own code: the frames that follow, or one rule routine called as play calls it.
 */
public class MatchRulesTest {
	static final int PX = 65536;

	@BeforeClass
	public static void startMatch() throws Exception {
		MatchTest.kickOff();
	}

	/** Runs r on the event thread, between two frames, and passes on what it throws. */
	static void serially(Runnable r) throws InterruptedException {
		Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(GameCanvas.midlet).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				thrown[0] = e;
			}
			done.countDown();
		});
		done.await();
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	/** Calls a GameCanvas routine by name, private or not. */
	static void call(String name, Object... args) {
		for (Method method : GameCanvas.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					method.invoke(null, args);
					return;
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no routine " + name);
	}

	static int get(String field) {
		return ((Number) Emu.get(GameCanvas.class, field)).intValue();
	}

	static int[][] sides() {
		return (int[][]) Emu.get(GameCanvas.class, "teams");
	}

	/** The y of the goal line that side attacks. */
	static int goalLine(int side) {
		return sides()[side][6] == 1 ? 160 : 0;
	}

	/** In open play, puts the ball still at (x, y) px as last played by an outfield man of side. */
	static void ballAt(int x, int y, int side) throws InterruptedException {
		boolean[] placed = new boolean[1];
		while (!placed[0]) {
			MatchTest.play(60000, "open play", () -> MatchTest.flags() == 4096);
			serially(() -> {
				if (MatchTest.flags() == 4096) {
					int[] ball = MatchTest.ball();
					ball[0] = x * PX;
					ball[1] = y * PX;
					ball[2] = ball[3] = ball[4] = ball[5] = 0;
					Emu.set(GameCanvas.class, "currentSide", side);
					Emu.set(GameCanvas.class, "direction", (byte) 5);
					Emu.set(GameCanvas.class, "phase", 1);
					placed[0] = true;
				}
			});
		}
	}

	static void assertBallAt(int x, int y) {
		assertEquals(x, MatchTest.ball()[0] >> 16);
		assertEquals(y, MatchTest.ball()[1] >> 16);
	}

	@Test
	public void ballFallsBouncesLowerRollsToAStopAndComesOffTheWoodwork() throws Exception {
		int[] peaks = new int[3];
		int[] rest = new int[2];
		int[] bar = new int[2];
		int[] post = new int[2];
		double[] deflected = new double[1];
		serially(() -> {
			int[] ball = MatchTest.ball(), saved = ball.clone();
			ball[11] = 0;
			ball[0] = 48 * PX;
			ball[1] = 80 * PX;
			ball[2] = 0;
			ball[3] = PX;
			ball[4] = 0;
			ball[5] = 2 * PX;
			int bounce = 0;
			for (int frame = 0; frame < 400; frame++) {
				int rising = ball[5];
				call("updateBall");
				if (rising > 0 && ball[5] <= 0 && bounce < 3) {
					peaks[bounce++] = ball[2];
				}
			}
			rest[0] = ball[0];
			rest[1] = ball[3];
			// Dropping onto the crossbar above the goal line: set back on it, and up again.
			ball[0] = 48 * PX;
			ball[1] = 159 * PX + PX / 2;
			ball[2] = 6 * PX;
			ball[4] = PX;
			ball[5] = -2 * PX;
			call("updateBall");
			bar[0] = ball[2];
			bar[1] = ball[5];
			// Low along the ground into the post: held on the line, and back out.
			ball[0] = 57 * PX + PX / 2;
			ball[1] = 159 * PX + PX / 2;
			ball[2] = ball[5] = 0;
			call("updateBall");
			post[0] = ball[1];
			post[1] = ball[4];
			// Off a man 3 px across and 4 px on, the ball goes on at the speed it came.
			ball[3] = 2 * PX;
			ball[4] = 0;
			call("updateVelocity", (Object) new int[] { ball[0] + 3 * PX, ball[1] + 4 * PX });
			deflected[0] = Math.hypot(ball[3], ball[4]);
			System.arraycopy(saved, 0, ball, 0, ball.length);
		});
		assertTrue("it rises", peaks[0] > 9 * PX);
		// Each landing keeps 10/16 of the falling speed on a dry pitch, 8/16 on a heavy one.
		int keep = GameCanvas.difficulty == 0 ? 10 : 8;
		assertEquals(peaks[0] * keep * keep / 256, peaks[1], peaks[0] / 10);
		assertTrue(peaks[2] < peaks[1]);
		assertTrue("it rolls on", rest[0] > 60 * PX);
		assertEquals("and stops", 0, rest[1]);
		assertEquals(5 * PX, bar[0]);
		assertTrue(bar[1] > 0);
		assertEquals(159 * PX, post[0]);
		// The post sends it back at 3/4 of the speed left after the frame's rolling friction.
		assertEquals(-((PX * (keep == 10 ? 60 : 58) >> 6) * 3 >> 2), post[1]);
		assertEquals(2 * PX, deflected[0], PX / 5);
	}

	@Test
	public void goalCountsForTheSideAttackingThatGoalAndTheOtherKicksOff() throws Exception {
		int[] goals = { sides()[0][8], sides()[1][8], MenuCanvas.matchStats[0], MenuCanvas.matchStats[1] };
		ballAt(48, goalLine(0) == 160 ? 162 : -2, 0);
		Emu.waitFor("the goal", 5000, () -> MatchTest.flags() == 64);
		assertEquals(goals[0] + 1, sides()[0][8]);
		assertEquals(goals[2] + 1, MenuCanvas.matchStats[0]);
		MatchTest.play(30000, "the kick-off", () -> MatchTest.flags() == 2);
		assertEquals(1, get("currentSide"));
		assertBallAt(48, 80);
		// Our own goal counts for them, with no celebration.
		ballAt(48, goalLine(1) == 160 ? 162 : -2, 0);
		Emu.waitFor("the own goal", 5000, () -> MatchTest.flags() == 128);
		assertEquals(goals[1] + 1, sides()[1][8]);
		assertEquals(goals[3] + 1, MenuCanvas.matchStats[1]);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}

	@Test
	public void ballOutGivesThrowInCornerOrGoalKick() throws Exception {
		ballAt(98, 80, 0);
		Emu.waitFor("the throw-in", 5000, () -> MatchTest.flags() == 16384);
		assertEquals(1, get("currentSide"));
		assertBallAt(98, 80);
		// Their man walks off the pitch to take it, with no key pressed, and play goes on.
		Emu.waitFor("the throw taken", 40000, () -> MatchTest.flags() == 4096);
		// Over the goal line we attack: a corner for us when they played it last.
		int line = goalLine(0), corners = MenuCanvas.matchStats[6];
		ballAt(20, line == 160 ? 162 : -2, 1);
		Emu.waitFor("the corner", 5000, () -> MatchTest.flags() == 65536);
		assertEquals(0, get("currentSide"));
		assertEquals(corners + 1, MenuCanvas.matchStats[6]);
		assertBallAt(0, line == 160 ? 159 : 1);
		// And a goal kick for them when we did.
		ballAt(20, line == 160 ? 162 : -2, 0);
		Emu.waitFor("the goal kick", 5000, () -> MatchTest.flags() == 32768);
		assertEquals(1, get("currentSide"));
		assertBallAt(48, line == 160 ? 153 : 7);
		// Over our goal line when we played it last: their corner, taken from beyond the flag.
		ballAt(20, goalLine(1) == 160 ? 162 : -2, 0);
		Emu.waitFor("their corner", 5000, () -> MatchTest.flags() == 65536);
		Emu.waitFor("their corner taken", 40000, () -> MatchTest.flags() == 4096);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}

	@Test
	public void foulGivesFreeKickOrPenaltyAndASecondCardSendsOff() throws Exception {
		int[][] theirs = ((int[][][]) Emu.get(GameCanvas.class, "units"))[1];
		int[] victim = ((int[][][]) Emu.get(GameCanvas.class, "units"))[0][9];
		int fouls = MenuCanvas.matchStats[9];
		int[] seen = new int[3];
		MatchTest.play(60000, "open play", () -> MatchTest.flags() == 4096);
		// In midfield: a free kick for us, shown after the card if there is one.
		serially(() -> {
			MatchTest.ball()[1] = 80 * PX;
			call("startTurn", 0, theirs[6], victim);
			seen[0] = MatchTest.flags();
			seen[1] = get("pendingFlags");
		});
		assertEquals(fouls + 1, MenuCanvas.matchStats[9]);
		assertTrue(seen[0] == 131072 || seen[0] == 256 && seen[1] == 131072 && theirs[6][32] == 1);
		// In their box: a penalty on the spot, and the second card is red.
		serially(() -> {
			int[] ball = MatchTest.ball();
			for (int n = 0; theirs[5][32] < 2 && n < 50; n++) {
				ball[0] = 48 * PX;
				ball[1] = (goalLine(0) == 160 ? 150 : 10) * PX;
				call("startTurn", 0, theirs[5], victim);
				seen[2]++;
			}
			seen[0] = MatchTest.flags();
			seen[1] = get("pendingFlags");
		});
		assertEquals(fouls + 1 + seen[2], MenuCanvas.matchStats[9]);
		assertEquals(512, seen[0]);
		assertEquals(1024, seen[1]);
		assertEquals(1, get("currentTeam"));
		assertEquals(5, get("currentUnit"));
		assertBallAt(47, goalLine(0) == 160 ? 145 : 17);
		Emu.waitFor("the red card shown and the man sent off", 10000, () -> theirs[5][32] == 4);
		MatchTest.play(60000, "the penalty taken", () -> MatchTest.flags() < 1024 || MatchTest.flags() == 4096);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}
}
