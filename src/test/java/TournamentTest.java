import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tournament from the menu, from one start of the program and one restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {
	@BeforeClass
	public static void startWithRecordsOnDisk() throws Exception {
		// A new folder for the records, which stay on disk so that a restart finds them.
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		Emu.recordStore = "file";
		MenuJobsTest.startAtMainMenu();
	}

	/** Waits for the scene, since leaving a scene can take a moment (loading, saving). */
	static void at(int id) throws InterruptedException {
		Emu.waitFor("scene " + id, 5000, () -> MatchTest.scene() == id);
	}

	static int round() {
		return (Byte) Emu.get(MenuCanvas.class, "leagueRound");
	}

	static Object field(String name) {
		return Emu.get(MenuCanvas.class, name);
	}

	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			Emu.waitFor("the menu to settle", 3000, () -> (Integer) field("dirtyCount") <= 5);
			Emu.tap(code, 100);
			Thread.sleep(150);
		}
	}

	/** The player's opponent in round r of the draw. */
	static int opponent(int r) {
		byte[] pairs = ((byte[][]) field("candidatePairs"))[r];
		for (int i = 0;; i++) {
			if (pairs[i] == MenuCanvas.playerTeam) {
				return pairs[i ^ 1];
			}
		}
	}

	/**
	 * From the hub: next match, kick-off, and the match played to full time, the player's side
	 * (side 0) scoring mine and the other theirs. The clock is moved on to the end of the second
	 * half, so that the game's own end of period ends the match.
	 */
	static void playMatch(int mine, int theirs) throws Exception {
		at(9);
		keys(Emu.FIRE);
		at(20);
		while ((Integer) field("focusIndex") != 17) {
			keys(Emu.DOWN);
		}
		keys(Emu.FIRE);
		Emu.waitFor("play", 60000, () -> GameCanvas.currentState == 5
				&& ((Integer) Emu.get(GameCanvas.class, "bitFlags") & (4096 | 8192)) != 0);
		MenuCanvas.matchStats[0] = ((int[][]) Emu.get(GameCanvas.class, "teams"))[0][8] = mine;
		MenuCanvas.matchStats[1] = ((int[][]) Emu.get(GameCanvas.class, "teams"))[1][8] = theirs;
		Emu.set(GameCanvas.class, "half", 1);
		Emu.set(GameCanvas.class, "elapsedMs", (int) System.currentTimeMillis() - 46 * GameCanvas.frameMillis);
		Emu.waitFor("full time", 60000, () -> GameCanvas.currentState == 2 && MatchTest.scene() == 24);
		keys(Emu.FIRE);
	}

	@Test
	public void a_groupMatchIsPlayedAgainstTheDrawAndRecorded() throws Exception {
		keys(Emu.FIRE, Emu.FIRE);
		at(5);
		keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.RIGHT, Emu.FIRE);
		at(9);
		assertEquals("Argentina", 1, MenuCanvas.playerTeam);
		assertEquals(0, round());
		int opponent = opponent(0);
		playMatch(2, 1);
		at(18);
		assertEquals(1, round());
		assertEquals(opponent, MenuCanvas.leftTeam == 1 ? MenuCanvas.rightTeam : MenuCanvas.leftTeam);
		// Both scores of every pair are in the fixtures, and the points in the table.
		byte[] scores = (byte[]) field("roundScores");
		assertEquals(2, scores[1]);
		assertEquals(1, scores[opponent]);
		short[][] stats = (short[][]) field("teamStats");
		assertArrayEquals(new short[] { 1, 1, 0, 0, 3, 0 }, stats[1]);
		assertArrayEquals(new short[] { 1, 0, 0, 1, 0, 0 }, stats[opponent]);
		int points = 0;
		for (int team = 0; team < 32; team++) {
			assertTrue(scores[team] >= 0 && scores[team + 32] == -1);
			points += stats[team][4];
		}
		assertTrue(points >= 32 && points <= 48);
		keys(Emu.SOFT_RIGHT);
		at(9);
	}

	@Test
	public void b_savedTournamentContinuesAfterARestart() throws Exception {
		byte[] scores = ((byte[]) field("roundScores")).clone();
		keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		Emu.waitFor("the game to end", 5000, () -> GameCanvas.currentState == 10);
		Emu.set(MenuCanvas.class, "leagueRound", (byte) -1);
		MenuCanvas.playerTeam = 0;
		MenuJobsTest.startAtMainMenu();
		// Start, a flag, the tournament: the saved one is offered and continued.
		keys(Emu.FIRE, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		at(3);
		keys(Emu.FIRE);
		at(9);
		assertEquals(1, MenuCanvas.playerTeam);
		assertEquals(1, round());
		assertArrayEquals(scores, (byte[]) field("roundScores"));
		assertArrayEquals(new short[] { 1, 1, 0, 0, 3, 0 }, ((short[][]) field("teamStats"))[1]);
	}

	@Test
	public void c_groupWinnerGoesIntoTheCupAndPlaysToTheEnd() throws Exception {
		playMatch(1, 0);
		keys(Emu.SOFT_RIGHT);
		// In round 3 Argentina is the second of its pair: the other team is leftTeam.
		int third = opponent(2);
		playMatch(3, 0);
		at(18);
		assertEquals(third, MenuCanvas.leftTeam);
		assertEquals(1, MenuCanvas.rightTeam);
		byte[] scores = (byte[]) field("roundScores");
		assertEquals(3, scores[64 + 1]);
		assertEquals(0, scores[64 + third]);
		short[][] stats = (short[][]) field("teamStats");
		assertArrayEquals(new short[] { 3, 3, 0, 0, 9, 0 }, stats[1]);
		int[] rank = (int[]) field("indexOrder");
		for (int i = 2; i <= 32; i++) {
			assertTrue(stats[rank[i - 1]][4] <= stats[rank[i]][4]);
		}
		// Leaving the table after the last round draws the last 16, Argentina (winner of group C)
		// in slot 2.
		keys(Emu.SOFT_RIGHT);
		at(9);
		assertEquals(5, MenuCanvas.playMode);
		byte[] slots = (byte[]) field("bracketTeams");
		assertEquals(1, slots[2]);
		int opponent = slots[3];
		playMatch(0, 1);
		at(17);
		assertEquals(opponent, slots[17]);
		keys(Emu.FIRE);
		at(0);
		assertEquals(-1, round());
		// A new start from the flag picker once the tournament is over.
		keys(Emu.FIRE, Emu.FIRE);
		at(5);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}

	@Test
	public void d_knockoutCupOnItsOwnTakesTheChosenTeam() throws Exception {
		// Team 0 is made the last of the ranking, so it is not among the 16 and has to join them.
		((short[][]) field("teamStats"))[0][4] = 0;
		byte[] scores = (byte[]) field("roundScores");
		scores[0] = scores[32] = scores[64] = -1;
		// Play modes, the cup, the first team.
		keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE);
		at(9);
		assertEquals(5, MenuCanvas.playMode);
		assertEquals(0, MenuCanvas.playerTeam);
		byte[] slots = (byte[]) field("bracketTeams");
		int slot = 0;
		while (slots[slot] != 0) {
			slot++;
		}
		assertTrue(slot < 16);
		int opponent = slots[slot ^ 1];
		playMatch(2, 0);
		at(18);
		assertEquals(0, slots[16 + slot / 2]);
		assertEquals(1, (byte) field("cupTier"));
		assertEquals(opponent, MenuCanvas.leftTeam == 0 ? MenuCanvas.rightTeam : MenuCanvas.leftTeam);
	}
}
