import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	/**
	 * FIFAWC starts in the emulator: the GameCanvas constructor runs to its end, the canvas is
	 * shown, the game thread runs, and the game is on the splash (state 0), with no exception.
	 */
	@Test
	public void startReachesSplash() throws Exception {
		Emu.start();
		Emu.waitFor("the GameCanvas shown and ready", 20000,
				() -> Emu.current() instanceof GameCanvas && Boolean.TRUE.equals(Emu.get(GameCanvas.class, "ready")));
		Emu.waitFor("the game thread", 5000, () -> {
			Thread thread = (Thread) Emu.get(GameCanvas.class, "gameThread");
			return thread != null && thread.isAlive();
		});
		// A few frames of the loop: the splash lasts longer than this.
		Thread.sleep(500);
		assertTrue("the game thread ended", ((Thread) Emu.get(GameCanvas.class, "gameThread")).isAlive());
		assertEquals(0, GameCanvas.currentState);
		assertTrue("errors: " + Emu.errors, Emu.errors.isEmpty());
	}
}
