import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs in the order a player meets them, from one start of the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	@BeforeClass
	public static void startAtMainMenu() throws Exception {
		Emu.start();
		Emu.waitFor("the main menu", 30000, () -> GameCanvas.currentState == 2 && scene() == 0);
	}

	static int scene() {
		return (Integer) Emu.get(MenuCanvas.class, "screenId");
	}

	/** Taps the keys one by one, each once the menu takes keys again after a new scene. */
	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			// Waits up to 2 s for dirtyCount to fall to 5 or less. Unlike MatchTest.keys, it does
			// not also wait for loadPending, so b_ waits for that flag itself.
			Emu.waitFor("the menu to settle", 2000, () -> (Integer) Emu.get(MenuCanvas.class, "dirtyCount") <= 5);
			Emu.tap(code, 100);
			// The 150 ms pause after the release gives the emulator time to deliver keyReleased
			// before the next key is pressed.
			Thread.sleep(150);
		}
	}

	@Test
	public void a_settingsApplyCancelAndAreSaved() throws Exception {
		keys(Emu.DOWN, Emu.FIRE);
		assertEquals(6, scene());
		keys(Emu.RIGHT);
		assertFalse("sound is switched off at once", SoundManager.isEnabled());
		// SOFT_LEFT backs out and cancels, so the sound comes back on and difficulty is still 0.
		keys(Emu.DOWN, Emu.RIGHT, Emu.SOFT_LEFT);
		assertEquals(0, scene());
		assertTrue("Back restores the sound", SoundManager.isEnabled());
		assertEquals(0, MenuCanvas.difficulty);
		// On the second visit the change is applied with SOFT_RIGHT, so difficulty becomes 1 while
		// the match length stays 0.
		keys(Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.LEFT, Emu.SOFT_RIGHT);
		assertEquals(0, scene());
		assertEquals(1, MenuCanvas.difficulty);
		assertEquals(0, Emu.get(MenuCanvas.class, "matchLengthSetting"));
		// The next start reads them back from the record store.
		MenuCanvas.difficulty = 0;
		// Clearing difficulty first means the next check can only pass if loadState read 1 back
		// from the record store.
		Method load = MenuCanvas.class.getDeclaredMethod("loadState");
		load.setAccessible(true);
		load.invoke(null);
		assertEquals(1, MenuCanvas.difficulty);
		assertEquals(0, Emu.get(MenuCanvas.class, "matchLengthSetting"));
	}

	@Test
	public void b_languageSwitchReloadsTheMenu() throws Exception {
		// The wait also needs loadPending false, so menuData holds the reloaded German text before
		// text reads from it.
		keys(Emu.DOWN, Emu.FIRE, Emu.UP, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
		Emu.waitFor("the German menu", 5000, () -> MenuCanvas.currentLanguage == 2 && scene() == 0
				&& !((Boolean) Emu.get(MenuCanvas.class, "loadPending")));
		assertEquals("Zurück", text(1));
	}

	static String text(int id) throws Exception {
		Method offset = MenuCanvas.class.getDeclaredMethod("entryOffset", int.class, int.class);
		offset.setAccessible(true);
		// entryOffset gives the entry's start in menuData. There a two-byte little-endian length
		// comes first and the UTF-8 bytes follow. For "Zurück" the low byte is 7 and the high byte
		// 0, so 7 | 0 << 8 = 7 bytes are read from at + 2.
		int at = (Integer) offset.invoke(null, id, 0);
		byte[] data = MenuCanvas.menuData;
		return new String(data, at + 2, data[at] & 255 | (data[at + 1] & 255) << 8, "UTF-8");
	}

	@Test
	public void c_helpPageScrollsAndCloses() throws Exception {
		keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		assertTrue(MenuCanvas.helpOpen);
		// Two downs and one up leave the page scrolled by one line.
		keys(Emu.DOWN, Emu.DOWN, Emu.UP);
		assertEquals(1, Emu.get(MenuCanvas.class, "scrollIndex"));
		keys(Emu.SOFT_LEFT);
		assertFalse(MenuCanvas.helpOpen);
		assertEquals(0, scene());
	}

	@Test
	public void d_cheatSequenceSetsItsFlag() throws Exception {
		// Four downs and an up do not yet set flag 4; only the RIGHT that follows does.
		keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.UP);
		assertFalse(MenuCanvas.cheatActive[4]);
		keys(Emu.RIGHT);
		assertTrue(MenuCanvas.cheatActive[4]);
	}

	/** A player whose stop throws once it is closed, as MIDP's players do. */
	static Player player(int[] state) {
		// state is shared with the test, so it can see close calls made inside the game. stop
		// throws once state is CLOSED, and getState reports state. Every other call returns null.
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
				(proxy, method, args) -> {
					if (method.getName().equals("stop") && state[0] == Player.CLOSED) {
						throw new IllegalStateException("closed");
					}
					if (method.getName().equals("close")) {
						state[0] = Player.CLOSED;
					}
					return method.getName().equals("getState") ? state[0] : null;
				});
	}

	@Test
	public void e_exitSavesAndEndsTheMidlet() throws Exception {
		// Music started again replaces the player that played it.
		SoundManager.playMusic("/sound/music.mid");
		// The first player is kept so the test can check that the second playMusic closed it.
		Player first = SoundManager.musicPlayer;
		SoundManager.playMusic("/sound/music.mid");
		assertEquals(Player.CLOSED, first.getState());
		SoundManager.stopMusic();
		// FIRE on focus row 3 opens scene 4, and the second FIRE confirms leaving.
		while ((Integer) Emu.get(MenuCanvas.class, "focusIndex") != 3) {
			keys(Emu.DOWN);
		}
		keys(Emu.FIRE);
		assertEquals(4, scene());
		keys(Emu.FIRE);
		Emu.waitFor("the game thread to end", 5000, () -> Emu.get(GameCanvas.class, "gameThread") == null);
		assertEquals(10, GameCanvas.currentState);
		// The host's destroyApp closes every clip's player, even after one already closed.
		int[] closed = { Player.CLOSED }, open = { Player.PREFETCHED };
		Player[] players = (Player[]) Emu.get(SoundManager.class, "players");
		// players[0] already reports CLOSED, so its stop throws. The check on open[0] passes only
		// if destroyApp still closes players[1].
		players[0] = player(closed);
		players[1] = player(open);
		((FIFAWC) GameCanvas.midlet).destroyApp(true);
		assertEquals(Player.CLOSED, open[0]);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}
}
