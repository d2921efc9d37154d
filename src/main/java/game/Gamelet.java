/*
 * The first startApp stores the static instance, sets the sound volume, shows a new GameCanvas and
 * runs it on its own thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

public class Gamelet extends MIDlet {

	public static Gamelet instance;

	public GameCanvas canvas;

	public Gamelet() {
	}

	public void destroyApp(boolean unconditional) {
		instance = null;
	}

	public void pauseApp() {
	}

	public void startApp() {
		// startApp also runs on resume, and this guard stops a second canvas and thread from being
		// made.
		if (this.canvas != null) {
			return;
		}
		instance = this;
		SoundPlayer.volume = 0x80;
		this.canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(this.canvas);
		Thread thread = new Thread(this.canvas);
		thread.start();
	}
}
