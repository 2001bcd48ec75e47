/*
 * MIDlet entry point: its constructor obtains the Display and builds MainCanvas, and startApp
 * shows that canvas; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Perevibory extends MIDlet {
	
	public Display display = null;
	public MainCanvas mainCanvas = null;
	
	public Perevibory() {
		display = Display.getDisplay (this);
		mainCanvas = new MainCanvas (this);
	}
	
	public void startApp() {
		display.setCurrent (mainCanvas);
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp (boolean unconditional) {
	}
	
}
