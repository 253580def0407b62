/*
 * MIDlet entry point: builds the game canvas once, then each startApp call shows it and runs it on
 * a new worker thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	private Display display;
	private Thread worker;
	private GameCanvas canvas;

	public Main() {

		display = Display.getDisplay( this );
		canvas = new GameCanvas( this, display );

	}

	protected void destroyApp( boolean arg0 ) {
		notifyDestroyed();
	}

	protected void pauseApp() {
		
	}

	protected void startApp() {
		// The canvas serves as the thread's Runnable.
		worker = new Thread( canvas );
		display.setCurrent( canvas );
		worker.start();
		
	}

}
