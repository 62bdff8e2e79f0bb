/*
 * Runs MenuCanvas's tournament logic directly, with no key presses, once the emulator has brought
 * the game to the main menu so its data is loaded. Private static methods are reached by
 * reflection through call, and static fields are read and set through Emu by name. The tests share
 * one started game, so a test sets the fields it reads before calling in. They cover the group
 * draw and table, the 36-slot knockout bracket, simulated results, language-dependent names and a
 * save and load round trip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tournament's rules, run through the game's own code once the menu has loaded its data. */
public class TournamentRulesTest {
	@BeforeClass
	public static void startAtMainMenu() throws Exception {
		Emu.start();
		Emu.waitFor("the main menu", 30000, () -> GameCanvas.currentState == 2
				&& (Integer) Emu.get(MenuCanvas.class, "screenId") == 0);
	}

	/**
	 * Invokes a declared MenuCanvas method with this name and argument count as a static call,
	 * after setAccessible so private methods work; overloads with the same count are not told
	 * apart. Arguments are unboxed to the parameter types, so a byte parameter needs a Byte, and
	 * no match throws AssertionError with the name.
	 */
	static Object call(String name, Object... args) throws Exception {
		for (Method method : MenuCanvas.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new AssertionError(name);
	}

	static Object field(String name) {
		return Emu.get(MenuCanvas.class, name);
	}

	@Test
	public void groupsMeetOnceAndRankByPointsThenGoals() throws Exception {
		MenuCanvas.playMode = 3;
		call("resetBoard");
		// Row r holds round r's pairings: entries i and i+1 meet, and group g takes entries 4g to
		// 4g+3.
		byte[][] pairs = (byte[][]) field("candidatePairs");
		byte[] groups = (byte[]) field("permutation");
		for (int group = 0; group < 8; group++) {
			Set<Integer> met = new HashSet<Integer>();
			for (int round = 0; round < 3; round++) {
				for (int i = group * 4; i < group * 4 + 4; i += 2) {
					// Each meeting becomes a two-bit mask, so either order gives one set entry;
					// six entries mean all six pairs of four teams met once.
					met.add(1 << pairs[round][i] | 1 << pairs[round][i + 1]);
				}
			}
			int members = 0;
			for (int i = group * 4; i < group * 4 + 4; i++) {
				members |= 1 << groups[i];
			}
			assertEquals("six different pairs in group " + group, 6, met.size());
			for (int pair : met) {
				// Both bits must be group members, which also rules out a team paired with itself.
				assertEquals(2, Integer.bitCount(pair & members));
			}
		}
		// A win gives 3 points and a draw 1; the table ranks by points, then by goals scored.
		byte[] scores = (byte[]) field("roundScores");
		// Each row is outcome, first team, second team and their goals; outcome 1 is a first-team
		// win, 0 a draw and 2 a second-team win, as the stats below show.
		Object[][] results = { { 1, 5, 6, 2, 0 }, { 1, 7, 8, 4, 1 }, { 0, 9, 10, 3, 3 }, { 2, 11, 12, 0, 1 } };
		for (Object[] r : results) {
			// The casts turn the boxed Integer into a Byte so reflection can pass it to byte
			// parameters.
			call("updateStats", (byte) (int) r[0], (byte) (int) r[1], (byte) (int) r[2]);
			scores[(Integer) r[1]] = (byte) (int) r[3];
			scores[(Integer) r[2]] = (byte) (int) r[4];
		}
		short[][] stats = (short[][]) field("teamStats");
		// Columns are played, won, drawn, lost, points and a last one left at 0 here; team 5's 2-0
		// win gives {1,1,0,0,3,0}.
		assertArrayEquals(new short[] { 1, 1, 0, 0, 3, 0 }, stats[5]);
		assertArrayEquals(new short[] { 1, 0, 0, 1, 0, 0 }, stats[6]);
		assertArrayEquals(new short[] { 1, 0, 1, 0, 1, 0 }, stats[9]);
		assertArrayEquals(new short[] { 1, 1, 0, 0, 3, 0 }, stats[12]);
		call("sortCandidates");
		// The best team is at index 32. Teams 7, 5 and 12 have 3 points and split by goals 4, 2
		// and 1; teams 9 and 10 tie on 1 point and 3 goals in either order, hence the sum 19; team
		// 8 heads the pointless teams with one goal.
		int[] rank = (int[]) field("indexOrder");
		assertEquals(7, rank[32]);
		assertEquals(5, rank[31]);
		assertEquals(12, rank[30]);
		assertEquals(19, rank[29] + rank[28]);
		assertEquals(8, rank[27]);
		// The league is won from the top places: team 7 leads the table, team 6 lies low in it.
		Emu.set(MenuCanvas.class, "branchIndex", 0);
		((byte[]) field("teamFlags"))[0] = 3;
		MenuCanvas.playerTeam = 7;
		assertEquals(1, call("checkWin"));
		MenuCanvas.playerTeam = 6;
		assertEquals(-1, call("checkWin"));
	}

	/** Sets up the last 16 (team i in slot i, a bye in slot 3) with the player as team 0. */
	static void drawLast16() throws Exception {
		MenuCanvas.playMode = 5;
		MenuCanvas.playerTeam = 0;
		byte[] slots = (byte[]) field("bracketTeams");
		byte[] scores = (byte[]) field("bracketScores");
		// Slots 0 to 15 hold the last 16; later tiers go into 16 to 35, which start empty at -1
		// like all scores.
		for (int i = 0; i < 36; i++) {
			slots[i] = (byte) (i < 16 ? i : -1);
			scores[i] = -1;
		}
		// Slot 3 gets 40, outside the team numbers 0 to 31, as the bye.
		slots[3] = 40;
		Emu.set(MenuCanvas.class, "cupTier", (byte) 0);
		call("buildPairs");
	}

	static void playCupRound(int mine, int theirs) throws Exception {
		GameCanvas.finalScore[0] = (byte) mine;
		GameCanvas.finalScore[1] = (byte) theirs;
		call("advanceTurn");
	}

	@Test
	public void cupWinnersGoThroughTheTiersToTheFinal() throws Exception {
		drawLast16();
		byte[] slots = (byte[]) field("bracketTeams");
		byte[] scores = (byte[]) field("bracketScores");
		playCupRound(3, 1);
		assertEquals((byte) 1, field("cupTier"));
		assertEquals(0, slots[16]);
		// Slot 16+p/2 takes the winner of pair p, so pair (2,3) sends team 2 to slot 17.
		assertEquals("the bye's partner goes through", 2, slots[17]);
		assertEquals(3, scores[0]);
		assertEquals(1, scores[1]);
		for (int x = 0; x < 16; x += 2) {
			int winner = slots[16 + x / 2];
			assertTrue(winner == slots[x] || winner == slots[x + 1]);
			int loser = winner == slots[x] ? x + 1 : x;
			// The winner's recorded score is always strictly higher: no draws stay in the bracket.
			assertTrue("pair " + x, scores[winner == slots[x] ? x : x + 1] > scores[loser]);
		}
		playCupRound(2, 0);
		assertEquals(0, slots[24]);
		playCupRound(1, 0);
		// Semi-final winners meet in the final (28, 29), the losers for third place (30, 31).
		assertEquals(0, slots[28]);
		// The player reached the final from slot 24, so slot 25 lost that semi; the other loser is
		// whichever of 26 and 27 is not in slot 29.
		assertEquals(slots[25], slots[30]);
		assertEquals(slots[29] == slots[26] ? slots[27] : slots[26], slots[31]);
		int runnerUp = slots[29];
		playCupRound(2, 1);
		// Slots 32 to 34 then hold champion, runner-up and third-place winner.
		assertEquals((byte) 4, field("cupTier"));
		assertEquals(0, slots[32]);
		assertEquals(runnerUp, slots[33]);
		assertTrue(slots[34] == slots[30] || slots[34] == slots[31]);
		// The hub's next match then ends the cup on the champion's screen.
		call("handleKey", 9, 30, 0, 0);
		assertEquals(15, field("lastCommand"));
		// A defeat puts the player out.
		drawLast16();
		playCupRound(0, 1);
		assertEquals(17, field("lastCommand"));
	}

	@Test
	public void simulatedCupMatchesFollowBothTeamsStrength() throws Exception {
		byte[] data = MenuCanvas.gameBuffer;
		// Five bytes at offset 32 of each 520-byte record from 42 change, such as 1634 to 1638 for
		// team 3.
		byte[] saved = data.clone();
		for (int i = 0; i < 5; i++) {
			data[42 + 520 * 3 + 32 + i] = 15;
			data[42 + 520 * 20 + 32 + i] = 0;
		}
		int strong = 0;
		for (int n = 0; n < 50; n++) {
			// A result of 3 counts as team 3 winning, tried in both argument orders.
			strong += (Integer) call("estimateOutcome", 3, 20) == 3 ? 1 : 0;
			strong += (Integer) call("estimateOutcome", 20, 3) == 3 ? 1 : 0;
		}
		// Restored before asserting, so a failure leaves the shared buffer as other tests expect.
		System.arraycopy(saved, 0, data, 0, data.length);
		assertTrue("the strong team won " + strong + " of 100", strong >= 90);
	}

	@Test
	public void teamNamesFollowTheLanguage() throws Exception {
		MenuCanvas.currentLanguage = 1;
		call("loadLevel", 0);
		String[] names = ((String[][]) field("labels"))[0];
		// Team 8's record starts at 42 + 520 * 8 = 4202; its first 16 bytes are read before the
		// language switches back.
		String table = new String(MenuCanvas.gameBuffer, 42 + 520 * 8, 16, "ISO-8859-1").trim();
		// Language 0 is reloaded before asserting so a failure does not leave later tests in
		// language 1.
		MenuCanvas.currentLanguage = 0;
		call("loadLevel", 0);
		assertEquals("Angleterre", names[8].trim());
		assertEquals("Pays-Bas", names[18].trim());
		assertEquals("the team table too", "Angleterre", table);
	}

	@Test
	public void theSaveRecordReadsBackEqual() throws Exception {
		MenuCanvas.playMode = 3;
		// A league board and a cup round both go into the record.
		call("resetBoard");
		drawLast16();
		playCupRound(2, 1);
		Emu.set(MenuCanvas.class, "leagueRound", (byte) 2);
		Emu.set(MenuCanvas.class, "leagueTeam", 9);
		String[] names = { "candidatePairs", "teamStats", "tierPairs", "roundScores" };
		Object[] before = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			before[i] = deepCopy(field(names[i]));
		}
		byte[] slots = ((byte[]) field("bracketTeams")).clone();
		byte[] scores = ((byte[]) field("bracketScores")).clone();
		call("saveState");
		for (String name : names) {
			scramble(field(name));
		}
		scramble(field("bracketTeams"));
		scramble(field("bracketScores"));
		// Changed so their read-back values must come from the record.
		Emu.set(MenuCanvas.class, "leagueRound", (byte) -1);
		Emu.set(MenuCanvas.class, "cupTier", (byte) 5);
		Emu.set(MenuCanvas.class, "leagueTeam", 0);
		call("loadState");
		for (int i = 0; i < names.length; i++) {
			assertTrue(names[i], Objects.deepEquals(before[i], field(names[i])));
		}
		// The cup's slots 0 to 34 (35, the fourth place, is not read back).
		assertArrayEquals(Arrays.copyOf(slots, 35), Arrays.copyOf((byte[]) field("bracketTeams"), 35));
		assertArrayEquals(Arrays.copyOf(scores, 35), Arrays.copyOf((byte[]) field("bracketScores"), 35));
		assertEquals((byte) 2, field("leagueRound"));
		assertEquals((byte) 1, field("cupTier"));
		assertEquals(9, field("leagueTeam"));
	}

	static Object deepCopy(Object array) {
		if (array instanceof byte[][]) {
			// clone copies only the outer array, so each row is cloned too, or scramble would
			// overwrite the saved copy.
			byte[][] a = ((byte[][]) array).clone();
			for (int i = 0; i < a.length; i++) {
				a[i] = a[i].clone();
			}
			return a;
		}
		if (array instanceof short[][]) {
			short[][] a = ((short[][]) array).clone();
			for (int i = 0; i < a.length; i++) {
				a[i] = a[i].clone();
			}
			return a;
		}
		return ((byte[]) array).clone();
	}

	/**
	 * Fills in place, so loadState must write back into the arrays the class holds.
	 */
	static void scramble(Object array) {
		if (array instanceof byte[][]) {
			for (byte[] a : (byte[][]) array) {
				Arrays.fill(a, (byte) 77);
			}
		} else if (array instanceof short[][]) {
			for (short[] a : (short[][]) array) {
				Arrays.fill(a, (short) 77);
			}
		} else {
			Arrays.fill((byte[]) array, (byte) 77);
		}
	}
}
