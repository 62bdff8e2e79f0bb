import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;

/** A match against the computer from the main menu to the final whistle, driven by keys. */
public class MatchTest {
	static final int KEY_5 = 53, KEY_STAR = 42;

	static int scene() {
		return (Integer) Emu.get(MenuCanvas.class, "screenId");
	}

	static int flags() {
		return (Integer) Emu.get(GameCanvas.class, "bitFlags");
	}

	static int[][] rows() {
		return (int[][]) Emu.get(GameCanvas.class, "activeRows");
	}

	static int[] ball() {
		return (int[]) Emu.get(GameCanvas.class, "ball");
	}

	/** Taps the keys one by one, each once the menu takes keys again after a new scene. */
	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			Emu.waitFor("the menu to settle", 5000, () -> (Integer) Emu.get(MenuCanvas.class, "dirtyCount") <= 5
					&& !(Boolean) Emu.get(MenuCanvas.class, "loadPending"));
			Emu.tap(code, 100);
			Thread.sleep(150);
		}
	}

	/**
	 * Starts the program, sets the shortest match in the settings, opens the flag picker and
	 * backs out, takes the second flag and a quick match, keeps the side and team sheet, and
	 * kicks off; returns in open play.
	 */
	static void kickOff() throws Exception {
		Emu.start();
		Emu.waitFor("the main menu", 30000, () -> GameCanvas.currentState == 2 && scene() == 0);
		keys(Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.FIRE);
		assertEquals(0, Emu.get(MenuCanvas.class, "matchLengthSetting"));
		keys(Emu.FIRE);
		Emu.waitFor("the flags", 5000, () -> MenuCanvas.flagSheet != null);
		keys(Emu.SOFT_LEFT);
		Emu.waitFor("back to the main menu", 5000, () -> scene() == 0);
		keys(Emu.FIRE);
		Emu.waitFor("the flags", 5000, () -> MenuCanvas.flagSheet != null);
		keys(Emu.RIGHT, Emu.FIRE);
		Emu.waitFor("the play modes", 5000, () -> scene() == 5);
		assertEquals(1, MenuCanvas.leftTeam);
		assertTrue(MenuCanvas.rightTeam != MenuCanvas.leftTeam);
		assertTrue("the arrow the next menu draws", MenuCanvas.arrowImage != null);
		keys(Emu.DOWN, Emu.FIRE, Emu.FIRE);
		Emu.waitFor("the team sheet", 5000, () -> scene() == 20);
		while ((Integer) Emu.get(MenuCanvas.class, "focusIndex") != 17) {
			keys(Emu.DOWN);
		}
		keys(Emu.FIRE);
		play(30000, "kick-off", () -> flags() == 4096);
	}

	/**
	 * Plays as a patient player would until cond holds: now and then taps 5 to take a restart (*
	 * for a penalty), but lets open play and the end of a period run their course.
	 */
	static void play(long millis, String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + millis, next = 0;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + "; errors: " + Emu.errors, System.currentTimeMillis() < end);
			if (GameCanvas.currentState == 5 && flags() != 4096 && flags() != 16 && System.currentTimeMillis() > next) {
				Emu.tap(flags() == 262144 ? KEY_STAR : KEY_5, 150);
				next = System.currentTimeMillis() + 700;
			}
			Thread.sleep(20);
		}
	}

	/** Waits until our man has the ball and holds the key; true once the ball left him as asked. */
	static boolean kick(int code, String power, Predicate<int[]> left) throws InterruptedException {
		play(60000, "our man on the ball", () -> flags() == 4096 && rows()[0][10] == 8);
		int[] holder = rows()[0];
		Emu.press(code);
		Thread.sleep(250);
		boolean charged = (Integer) Emu.get(GameCanvas.class, power) > 7;
		Emu.release(code);
		for (int i = 0; i < 50 && charged; i++) {
			if (left.test(holder)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void matchFromMenuToFullTime() throws Exception {
		kickOff();
		int[][] units = ((int[][][]) Emu.get(GameCanvas.class, "units"))[0];
		int tries = 0;
		// A pass: 5 charges the bar, and on release a team-mate waits for the ball or runs onto it.
		while (!kick(KEY_5, "passPower", holder -> {
			for (int[] unit : units) {
				if (unit != holder && (unit[10] == 7 || unit[10] == 34)) {
					return true;
				}
			}
			return false;
		})) {
			assertTrue("no pass in 10 tries", ++tries < 10);
		}
		// A shot: * charges the bar, and on release the ball flies loose towards the goal we attack.
		int attack = ((int[][]) Emu.get(GameCanvas.class, "teams"))[0][6] == 1 ? 1 : -1;
		while (!kick(KEY_STAR, "shotPower", holder -> ball()[11] == 0 && ball()[4] * attack > 0)) {
			assertTrue("no shot in 20 tries", ++tries < 20);
		}
		play(240000, "half time", () -> GameCanvas.currentState == 2 && scene() == 24);
		assertEquals(45, Emu.get(GameCanvas.class, "periodMinute"));
		assertEquals(6, GameCanvas.transition);
		keys(Emu.FIRE);
		play(30000, "the second half", () -> GameCanvas.currentState == 5 && flags() == 4096);
		assertEquals(1, Emu.get(GameCanvas.class, "half"));
		play(240000, "full time", () -> GameCanvas.currentState == 2 && scene() == 24);
		assertEquals(7, GameCanvas.transition);
		int[] counters = MenuCanvas.matchStats;
		assertEquals(100, counters[10] + counters[11]);
		int[][] sides = (int[][]) Emu.get(GameCanvas.class, "teams");
		assertEquals(sides[0][8], counters[0]);
		assertEquals(sides[1][8], counters[1]);
		keys(Emu.FIRE);
		Emu.waitFor("the main menu", 10000, () -> GameCanvas.currentState == 2 && scene() == 0);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}
}
