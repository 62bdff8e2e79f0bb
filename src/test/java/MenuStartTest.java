import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class MenuStartTest {
	/**
	 * From the MIDlet's start through the logos and the menu loader to the main menu (state 2,
	 * scene 0) with the language named in the jad, where down moves the focus arrow.
	 */
	@Test
	public void startShowsMainMenuInJadLanguage() throws Exception {
		Emu.start("UNITYFORCELANGUAGE", "fr");
		Emu.waitFor("the main menu", 30000, () -> GameCanvas.currentState == 2 && ((Integer) Emu.get(MenuCanvas.class, "screenId")) == 0
				&& MenuCanvas.gameBuffer != null && !((Boolean) Emu.get(MenuCanvas.class, "loadPending")));
		assertEquals(1, MenuCanvas.currentLanguage);
		// Without the DEMO property nothing of the demo runs.
		assertEquals(0, GameCanvas.demoValue);
		assertTrue(!GameCanvas.matchActive && !GameCanvas.introShown);
		DataInputStream in = new DataInputStream(MenuStartTest.class.getResourceAsStream("/bin/menu_fr.bin"));
		byte[] french = new byte[in.available()];
		in.readFully(french);
		byte[] loaded = new byte[french.length];
		System.arraycopy(MenuCanvas.menuData, 0, loaded, 0, loaded.length);
		assertArrayEquals(french, loaded);
		assertEquals(0, Emu.get(MenuCanvas.class, "focusIndex"));
		Emu.tap(Emu.DOWN, 100);
		Emu.waitFor("the arrow on the second bar", 2000, () -> ((Integer) Emu.get(MenuCanvas.class, "focusIndex")) == 1);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}
}
