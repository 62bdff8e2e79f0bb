import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet FIFAWC in MicroEmulator, headless and inside the test's JVM, on the device in
 * device/handset, and presses that device's buttons the way the emulator's keyboard does.
 * Surefire gives each test class a fresh JVM, since the game keeps its state in static fields.
 */
final class Emu {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	/** Errors the emulator logged and exceptions no thread caught (event thread, game thread). */
	static final List<Throwable> errors = new Vector<Throwable>();

	static {
		System.setProperty("java.awt.headless", "true");
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			errors.add(e);
			e.printStackTrace();
		});
		Logger.addAppender(event -> {
			if (event.getLevel() == LoggingEvent.ERROR) {
				errors.add(event.getThrowable() != null ? event.getThrowable() : new Exception(event.getMessage()));
			}
		});
	}

	/**
	 * RMS: "memory", new and empty at each start, or "file", which keeps the records from one start
	 * to the next, in user.home/.microemulator.
	 */
	static String recordStore = "memory";

	private Emu() {
	}

	/**
	 * Starts FIFAWC with app properties given as name, value pairs, e.g. start("DEMO", "on"). A
	 * second start destroys the running MIDlet first. The MIDlet runs on the test's own classes
	 * (system class loader), so tests read the game's static fields directly; RMS is kept as
	 * recordStore says.
	 */
	static void start(String... properties) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
			out.write("MIDlet-1: Football, , FIFAWC\nMIDlet-Name: Football\nMIDlet-Vendor: Test\n"
					+ "MIDlet-Version: 1.0.0\n");
			for (int i = 0; i + 1 < properties.length; i += 2) {
				out.write(properties[i] + ": " + properties[i + 1] + "\n");
			}
		}
		Headless.main(new String[] { "--usesystemclassloader", "--classpath",
				new File("device").getAbsoluteFile().toURI().toString(), "--device", "handset/device.xml",
				"--rms", recordStore, "--propertiesjad", jad.getPath(), "FIFAWC" });
	}

	/** Polls cond every 20 ms until it holds; fails after timeoutMillis. */
	static void waitFor(String what, long timeoutMillis, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what
						+ "; errors: " + errors);
			}
			Thread.sleep(20);
		}
	}

	/** The Displayable the emulator shows. */
	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** A static field's value, private or not, e.g. get(GameCanvas.class, "ready"). */
	static Object get(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a static field, private or not, as the game's own code would. */
	static void set(Class<?> owner, String name, Object value) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses the device button that sends keyCode, as its PC key would. */
	static void press(int keyCode) {
		inputMethod().buttonPressed(button(keyCode), '\0');
	}

	/** Releases it; the emulator delivers keyReleased a moment later. */
	static void release(int keyCode) {
		inputMethod().buttonReleased(button(keyCode), '\0');
	}

	/** Presses, holds for holdMillis, releases. */
	static void tap(int keyCode, long holdMillis) throws InterruptedException {
		press(keyCode);
		Thread.sleep(holdMillis);
		release(keyCode);
	}

	private static J2SEInputMethod inputMethod() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(int keyCode) {
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getKeyCode() == keyCode) {
				return (J2SEButton) button;
			}
		}
		throw new IllegalArgumentException("no button sends key code " + keyCode);
	}
}
