import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFAWC extends MIDlet {
	public GameCanvas canvas;
	
	/**
	 * Constuctor method.
	 */
	public FIFAWC() {
		this.canvas = new GameCanvas(this);
		// Add canvas as a Display child and start it.
		if (canvas != null) {
			// The canvas is shown and started here, once, so startApp and pauseApp have nothing to
			// do.
			Display.getDisplay(this).setCurrent(canvas);
			this.canvas.start();
		}
	}
	
	public void startApp() {
	}
	
	public void pauseApp() {
	}
	
	/**
	 * Shutdown app and release resouces.
	 */
	public void destroyApp(boolean unconditional) {
		// Release resources.
		if (canvas != null && GameCanvas.soundManager != null) {
			SoundManager.closeAll();
		}
	}
}
