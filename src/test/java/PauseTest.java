/*
 * Drives the pause menu during a single match started once in kickOff, with JUnit running the
 * tests in name order so each one continues the same match. pause waits for open play in state 5,
 * presses SOFT_RIGHT and waits for state 3 on scene 25. resume moves the focus up to row 0 and
 * presses FIRE, then waits for state 5. The tests check that help, resuming, substitutions and
 * quitting leave the match as they should.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu during one match: help, resume, substitutions, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@BeforeClass
	public static void kickOff() throws Exception {
		MatchTest.kickOff();
	}

	static int focus() {
		return (Integer) Emu.get(MenuCanvas.class, "focusIndex");
	}

	static void pause() throws Exception {
		// Pausing is only tried from open play, where bitFlags is 4096.
		MatchTest.play(30000, "open play", () -> GameCanvas.currentState == 5 && MatchTest.flags() == 4096);
		Emu.tap(Emu.SOFT_RIGHT, 100);
		Emu.waitFor("the pause menu", 10000, () -> GameCanvas.currentState == 3 && MatchTest.scene() == 25);
	}

	static void resume() throws Exception {
		// Row 0 of the pause menu is the one that resumes.
		while (focus() != 0) {
			MatchTest.keys(Emu.UP);
		}
		MatchTest.keys(Emu.FIRE);
		Emu.waitFor("the match again", 20000, () -> GameCanvas.currentState == 5);
	}

	@Test
	public void a_pauseShowsHelpAndResumesWhereTheMatchStood() throws Exception {
		// Playing for at least a minute first gives periodMinute a value above 0 to compare after
		// the pause.
		MatchTest.play(60000, "a minute of play", () -> (Integer) Emu.get(GameCanvas.class, "periodMinute") >= 1);
		pause();
		int clock = (Integer) Emu.get(GameCanvas.class, "periodMinute");
		int[][] sides = (int[][]) Emu.get(GameCanvas.class, "teams");
		int[] score = { sides[0][8], sides[1][8] };
		// The ball array is cloned because the live array keeps changing. The score is copied into
		// plain ints for the same reason.
		int[] ball = ((int[]) Emu.get(GameCanvas.class, "ball")).clone();
		int keeper = ((int[][][]) Emu.get(GameCanvas.class, "units"))[0][0][0];
		MatchTest.keys(Emu.DOWN, Emu.FIRE);
		assertTrue(MenuCanvas.helpOpen);
		MatchTest.keys(Emu.DOWN);
		assertEquals(1, Emu.get(MenuCanvas.class, "scrollIndex"));
		MatchTest.keys(Emu.SOFT_LEFT);
		assertTrue(!MenuCanvas.helpOpen && MatchTest.scene() == 25);
		resume();
		assertEquals(clock, Emu.get(GameCanvas.class, "periodMinute"));
		assertArrayEquals(score, new int[] { sides[0][8], sides[1][8] });
		int[] now = (int[]) Emu.get(GameCanvas.class, "ball");
		// 8 << 16 is a tolerance of 8 px in the 16.16 fixed-point positions, where one pixel is
		// 65536.
		assertTrue("the ball where it was", Math.abs(now[0] - ball[0]) < 8 << 16 && Math.abs(now[1] - ball[1]) < 8 << 16);
		assertTrue("the keeper where he was", Math.abs(((int[][][]) Emu.get(GameCanvas.class, "units"))[0][0][0] - keeper) < 8 << 16);
	}

	@Test
	public void b_substitutionsStopAtThree() throws Exception {
		pause();
		MatchTest.keys(Emu.SOFT_LEFT);
		Emu.waitFor("the substitutions", 5000, () -> MatchTest.scene() == 21);
		// activeMap is cloned before any swap so the later checks can compare against the squad as
		// it first stood.
		byte[] squad = ((byte[]) Emu.get(MenuCanvas.class, "activeMap")).clone();
		// Starter n with bench man 11 + n, for n = 0, 1, 2, then a fourth try with 3 and 14.
		for (int n = 0; n < 4; n++) {
			// Each round selects starter n, then bench man 11 + n, then goes back to row 0. The
			// fourth round, with 3 and 14, goes past the limit.
			while (focus() != n) {
				MatchTest.keys(Emu.DOWN);
			}
			MatchTest.keys(Emu.FIRE);
			while (focus() != 11 + n) {
				MatchTest.keys(Emu.DOWN);
			}
			MatchTest.keys(Emu.FIRE);
			while (focus() != 0) {
				MatchTest.keys(Emu.UP);
			}
		}
		byte[] now = (byte[]) Emu.get(MenuCanvas.class, "activeMap");
		for (int n = 0; n < 3; n++) {
			// After swap n, slots n and 11 + n have exchanged their men; for example, n = 0
			// exchanges slots 0 and 11.
			assertEquals(squad[11 + n], now[n]);
			assertEquals(squad[n], now[11 + n]);
		}
		assertEquals("no fourth substitution", squad[3], now[3]);
		assertEquals(3, Emu.get(MenuCanvas.class, "substitutionCount"));
		MatchTest.keys(Emu.SOFT_LEFT);
		Emu.waitFor("the pause menu", 5000, () -> MatchTest.scene() == 25);
		resume();
		// Element 36 of unit 0 holds the man in the match, so after resuming it must be squad[11].
		assertEquals("the new man plays", squad[11], ((int[][][]) Emu.get(GameCanvas.class, "units"))[0][0][36]);
	}

	@Test
	public void c_quitLeavesToTheMainMenu() throws Exception {
		pause();
		while (focus() != 2) {
			MatchTest.keys(Emu.DOWN);
		}
		MatchTest.keys(Emu.FIRE);
		Emu.waitFor("the main menu", 10000, () -> MatchTest.scene() == 0);
		// After quitting, the player sheet is gone. The DOWN that follows moves the focus to 1,
		// which shows the menu takes keys again.
		assertEquals(null, Emu.get(GameCanvas.class, "playerSheetLeft"));
		MatchTest.keys(Emu.DOWN);
		assertEquals("the menu takes keys", 1, focus());
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}
}
