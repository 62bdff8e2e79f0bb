import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class DemoTest {
	static int scene() {
		return (Integer) Emu.get(MenuCanvas.class, "screenId");
	}

	static void call(String name) throws Exception {
		Method method = GameCanvas.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(null);
	}

	/**
	 * With DEMO on, the notice shows after loading, a counted play raises the stored counter, and
	 * once five plays are used the notice only offers leaving the game.
	 */
	@Test
	public void demoNoticeCountsPlaysUntilUsedUp() throws Exception {
		Emu.start("DEMO", "on");
		Emu.waitFor("the demo notice", 30000, () -> GameCanvas.currentState == 2 && scene() == 1);
		assertEquals(0, GameCanvas.demoValue);
		Thread.sleep(500);
		Emu.tap(Emu.FIRE, 100);
		Emu.waitFor("the main menu", 3000, () -> scene() == 0);
		GameCanvas.demoValue = 0;
		call("readDemoCounter");
		assertEquals("the stored counter", 1, GameCanvas.demoValue);
		for (int play = 2; play <= 6; play++) {
			GameCanvas.saveDemoCounter();
		}
		GameCanvas.demoValue = 0;
		call("readDemoCounter");
		assertEquals("the counter stops at 5", 5, GameCanvas.demoValue);
		// The next load of the menu shows the used-up notice, whose only way is out.
		GameCanvas.introShown = false;
		Emu.set(MenuCanvas.class, "loadPending", true);
		Emu.waitFor("the used-up notice", 3000, () -> scene() == 2);
		Thread.sleep(500);
		Emu.tap(Emu.FIRE, 100);
		Emu.waitFor("the game to end", 5000, () -> GameCanvas.currentState == 10);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}
}
