/*
 * Starts the real MIDlet under the emulator, where its own thread paints and handles keys. The
 * test therefore sends keys from its own thread and polls the scene manager, read by reflection,
 * until the expected scene shows. The run covers the title sound, opening the main menu, wrapping
 * up to the exit item, and the emulator returning to its launcher after exit.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import game.Gamelet;

/** The MIDlet as the emulator starts it: its own thread paints the frames and takes the keys. */
@RunWith(Emulator.class)
public class MidletTest {

	private SceneManager scenes;

	private void waitFor(int scene) throws InterruptedException {
		// Polls every 50 ms for up to 10 s.
		for (int i = 0; i < 200 && scenes.currentScene != scene; i++) {
			Thread.sleep(50);
		}
		assertEquals(scene, scenes.currentScene);
	}

	@Test
	public void startShowsTheTitleAndExitDestroysTheMidlet() throws Exception {
		MIDletContext context = new MIDletContext();
		// The MIDlet context is attached to this thread only while the MIDlet is built and
		// started, then detached.
		MIDletBridge.setThreadMIDletContext(context);
		Gamelet midlet = new Gamelet();
		context.getMIDletAccess().startApp();
		MIDletBridge.setThreadMIDletContext(null);
		GameCanvas canvas = midlet.canvas;
		Field field = GameCanvas.class.getDeclaredField("sceneManager");
		field.setAccessible(true);
		scenes = (SceneManager) field.get(canvas);
		waitFor(0);
		field = SoundPlayer.class.getDeclaredField("playingSound");
		field.setAccessible(true);
		assertNotNull("the title sound plays", field.get(null));

		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		waitFor(1);
		// 退出游戏 is the last item: up from the first wraps to it.
		canvas.keyPressed(-1);
		canvas.keyReleased(-1);
		field = SceneManager.class.getDeclaredField("menuIndex");
		field.setAccessible(true);
		// Waits until the MIDlet thread has moved the cursor to item 4 before pressing FIRE,
		// because keys are handled on another thread.
		for (int i = 0; i < 100 && field.getInt(scenes) != 4; i++) {
			Thread.sleep(50);
		}
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(50);
		}
		assertNotSame("the emulator's launcher is back", midlet, MIDletBridge.getCurrentMIDlet());
	}
}
