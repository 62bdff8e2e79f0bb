import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The penalty shoot-out: the play mode from the menu to its result, the rule that ends it once a
 * side cannot catch up, and the shoot-out after a knockout match that is level after extra time.
 */
public class ShootoutTest {
	static int cursor() {
		return (Integer) Emu.get(GameCanvas.class, "kickCount");
	}

	static int[][] sides() {
		return MatchRulesTest.sides();
	}

	/**
	 * From the main menu (the program starts on first use) takes the first flag and the play mode
	 * in that row, then taps the keys given.
	 */
	static void choose(int row, int... keys) throws Exception {
		if (GameCanvas.midlet == null) {
			Emu.start();
		}
		Emu.waitFor("the main menu", 30000, () -> GameCanvas.currentState == 2 && MatchTest.scene() == 0);
		MatchTest.keys(Emu.FIRE);
		Emu.waitFor("the flags", 5000, () -> MenuCanvas.flagSheet != null);
		MatchTest.keys(Emu.FIRE);
		Emu.waitFor("the play modes", 5000, () -> MatchTest.scene() == 5);
		for (int i = 0; i < row; i++) {
			MatchTest.keys(Emu.DOWN);
		}
		MatchTest.keys(Emu.FIRE);
		MatchTest.keys(keys);
	}

	/**
	 * Takes our kicks (side 0's) with the shot key until the shoot-out is over;
	 * at each new kick the ones taken are all in the record, and the score counts their goals.
	 */
	static void shootOut() throws InterruptedException {
		int[] start = { sides()[0][8], sides()[1][8] };
		int kicks = 0;
		long next = 0, end = System.currentTimeMillis() + 300000;
		while (GameCanvas.currentState == 5 || GameCanvas.currentState == 9) {
			assertTrue("the shoot-out goes on; errors: " + Emu.errors, System.currentTimeMillis() < end);
			if (cursor() != kicks) {
				kicks = cursor();
				// Past ten kicks the record drops its oldest pair as the next one is set up.
				if (kicks <= 10) {
					checkRecord(kicks - 1, start);
				}
			}
			if (MatchTest.flags() == 524288 && (kicks & 1) == 1 && System.currentTimeMillis() > next) {
				Emu.tap(MatchTest.KEY_STAR, 150);
				next = System.currentTimeMillis() + 700;
			}
			Thread.sleep(20);
		}
		if (kicks <= 10) {
			checkRecord(kicks, start);
		}
		assertTrue("a winner", sides()[0][8] != sides()[1][8]);
	}

	static void checkRecord(int kicks, int[] start) {
		byte[] record = (byte[]) Emu.get(GameCanvas.class, "kickResults");
		int[] goals = start.clone();
		for (int k = 0; k < kicks; k++) {
			assertTrue("kick " + (k + 1) + " recorded", record[k] == 0 || record[k] == 1);
			goals[k & 1] += record[k];
		}
		assertEquals(goals[0], sides()[0][8]);
		assertEquals(goals[1], sides()[1][8]);
	}

	@Test
	public void shootoutFromMenuToResult() throws Exception {
		choose(4, Emu.FIRE, Emu.FIRE);
		Emu.waitFor("the first kick", 30000, () -> GameCanvas.currentState == 9 && MatchTest.flags() == 524288);
		assertEquals("against the computer", 1, GameCanvas.playerCount);
		shootOut();
		Emu.waitFor("the result", 10000, () -> GameCanvas.currentState == 2 && MatchTest.scene() == 29);
		assertEquals(sides()[0][8], MenuCanvas.matchStats[0]);
		assertEquals(sides()[1][8], MenuCanvas.matchStats[1]);
		MatchTest.keys(Emu.FIRE);
		Emu.waitFor("the main menu", 10000, () -> MatchTest.scene() == 0);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}

	/** Sets up the kick after the given number with these goals; true if the shoot-out ends instead. */
	static boolean endsAt(int kicks, int goals0, int goals1) throws InterruptedException {
		MatchRulesTest.serially(() -> {
			Emu.set(GameCanvas.class, "kickCount", kicks);
			sides()[0][8] = goals0;
			sides()[1][8] = goals1;
			Emu.set(GameCanvas.class, "animTimer", 0);
			Emu.set(GameCanvas.class, "bitFlags", 2048);
		});
		Emu.waitFor("the next kick or the end", 5000, () -> GameCanvas.currentState != 9 || cursor() == kicks + 1);
		return GameCanvas.currentState != 9;
	}

	@Test
	public void endsOnceOneSideCannotCatchUp() throws Exception {
		// Two players: no kick is taken until a key is pressed.
		choose(4, Emu.UP, Emu.FIRE, Emu.FIRE);
		Emu.waitFor("the first kick", 30000, () -> GameCanvas.currentState == 9 && MatchTest.flags() == 524288);
		assertFalse("3-1 after three kicks each: two kicks each left", endsAt(6, 3, 1));
		assertFalse("3-1, side 1 to take its fourth", endsAt(7, 3, 1));
		assertFalse("level after five each", endsAt(10, 4, 4));
		assertFalse("5-4, side 1 still to kick", endsAt(11, 5, 4));
		assertTrue("1-3, side 0 has one kick left", endsAt(7, 1, 3));
		Emu.waitFor("the result", 10000, () -> GameCanvas.currentState == 2 && MatchTest.scene() == 29);
		MatchTest.keys(Emu.FIRE);
		Emu.waitFor("the main menu", 10000, () -> MatchTest.scene() == 0);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}

	@Test
	public void levelKnockoutMatchGoesToExtraTimeThenPenalties() throws Exception {
		choose(1, Emu.FIRE);
		Emu.waitFor("the team sheet", 5000, () -> MatchTest.scene() == 20);
		while ((Integer) Emu.get(MenuCanvas.class, "focusIndex") != 17) {
			MatchTest.keys(Emu.DOWN);
		}
		MatchTest.keys(Emu.FIRE);
		MatchTest.play(30000, "kick-off", () -> MatchTest.flags() == 4096);
		// A knockout match, with a tenth of a second for each minute.
		Emu.set(GameCanvas.class, "matchMode", 5);
		GameCanvas.frameMillis = 100;
		for (int period = 0; period < 4; period++) {
			MatchTest.play(30000, "the kick-off", () -> GameCanvas.currentState == 5 && MatchTest.flags() == 4096);
			MatchTest.play(60000, "the end of period " + period, () -> MatchTest.flags() == 16);
			// Level at the end of every period: half time, then extra time, then penalties.
			MatchRulesTest.serially(() -> sides()[1][8] = sides()[0][8]);
			if (period < 3) {
				MatchTest.play(30000, "the break", () -> GameCanvas.currentState == 2 && MatchTest.scene() == 24);
				assertEquals(6, GameCanvas.transition);
				MatchTest.keys(Emu.FIRE);
			}
		}
		Emu.waitFor("the shoot-out", 10000, () -> MatchTest.flags() == 524288);
		assertEquals(1, Emu.get(GameCanvas.class, "extraTimeStage"));
		shootOut();
		Emu.waitFor("full time", 10000, () -> GameCanvas.currentState == 2 && MatchTest.scene() == 24);
		assertEquals(7, GameCanvas.transition);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}
}
