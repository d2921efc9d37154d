/*
 * Runs the game on its own thread: each loop pass repaints, then waits out a 70 ms frame, and
 * paint advances the logic through tick before drawing. While state is not negative, paintState
 * runs a boot sequence: splash images, SceneManager.init, a sliding image and the map reader, and
 * then it requests scene 0. After that, each tick hands the buffered keys, the update and the
 * painting to the SceneManager. The key callbacks only store codes, and handleKeys consumes them.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	public final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final long frameDelay;

	/**
	 * In pressedKey, heldKey and releasedKey, 268435455 means no key, and every reset uses it.
	 */
	public int pressedKey;

	public int heldKey;

	public int releasedKey;

	/**
	 * Counts ticks since the last press: keyPressed zeroes it, and handleKeys adds one before
	 * passing it on.
	 */
	public int idleTicks;

	private SceneManager sceneManager;

	private boolean stopped;

	/**
	 * Boot step, taken in the order 0, 10, 1, 20, 2; any negative value hands logic and painting
	 * to the scene manager.
	 */
	private int state;

	private Image slideImage;

	public byte[] lineLengths;

	public String aboutText;

	public StringTable helpLines;

	public int helpPage;

	public int pageCount;

	public int itemCount;

	public static boolean enabled = true;

	public GameCanvas() {
		this.frameDelay = 70L;
		this.state = 0;
		this.lineLengths = new byte[] { 4, 8, 7, 7, 10, 1, 13, 16 };
		this.aboutText = "版本：V1.0中国大陆地区由甲乙示例公司独家发行 (C) 丙丁工坊 2005Power by EXAMPLE";
		this.sceneManager = new SceneManager(this);
		this.pressedKey = 268435455;
		this.heldKey = 268435455;
		this.releasedKey = 268435455;
		this.idleTicks = 0;
		this.stopped = false;
	}

	public void stop() {
		this.stopped = true;
	}

	public void run() {
		try {
			// 主循环：重绘后等待到本帧结束
			while (!this.stopped) {
				idle();
				// The deadline is taken before painting, so paint time counts toward the 70 ms,
				// and a slow frame gets no extra wait.
				long deadline = System.currentTimeMillis() + frameDelay;
				repaint();
				serviceRepaints();
				while (deadline > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception ex) {
		}
		Gamelet.instance.notifyDestroyed();
	}

	private void tick() {
		if (state < 0) {
			// Entering the pending scene first resets its counters, so this tick's keys and update
			// go to the new scene.
			sceneManager.enterPendingScene();
			handleKeys();
			sceneManager.tickScene();
		}
		System.gc();
	}

	/**
	 * pressedKey is handled once per press. heldKey stays set while the key is held and reaches
	 * handleHeldKey every tick, including the tick its release is processed.
	 */
	private void handleKeys() {
		sceneManager.handleKey(pressedKey);
		pressedKey = 268435455;
		idleTicks++;
		sceneManager.handleHeldKey(heldKey, idleTicks);
		if (releasedKey != 268435455) {
			sceneManager.onKeyReleased(releasedKey);
			releasedKey = 268435455;
			heldKey = 268435455;
		}
	}

	@Override
	public void paint(Graphics graphics) {
		if (sceneManager == null) {
			return;
		}
		tick();
		if (state < 0) {
			sceneManager.paintScene(graphics);
		} else {
			paintState(graphics);
		}
	}

	private void paintState(Graphics graphics) {
		ResourceReader dataReader;
		switch (state) {
		case 0: {
			dataReader = new ResourceReader('l', 0, 0);
			slideImage = dataReader.readImage();
			sceneManager.fillScreen(graphics, 0xffffff);
			dataReader.seek(0);
			graphics.drawImage(slideImage, 5, 25, 20);
			slideImage = null;
			// The second image stays in slideImage for the slide in states 1 and 2.
			slideImage = dataReader.readImage();
			dataReader.reset();
			dataReader.release();
			dataReader = null;
			// State 10 comes next, so init runs one frame later, after the splash has been
			// painted.
			state = 10;
			break;
		}
		case 1: {
			graphics.setColor(0xffffff);
			// Only the strip from y 142 to 192 is cleared; the rest of the splash stays on screen.
			graphics.fillRect(0, 142, 176, 51);
			if (sceneManager.sceneTick == 0) {
				sceneManager.tick++;
				if (sceneManager.tick > 5) {
					sceneManager.sceneTick = 1;
					sceneManager.tick = 0;
				}
				// x is tick * 36 - 48, so ticks 1 to 5 give -12, 24, 60, 96 and 132; the sixth frame,
				// which starts the second phase, stays at 132.
				graphics.drawImage(slideImage,
						sceneManager.sceneTick == 0 ? sceneManager.tick * 36 - 48 : 132, 193, 36);
				break;
			}
			// In the second phase, x = 132 - tick gives 131 down to 126 over six frames; then
			// state 20 opens the map reader.
			this.sceneManager.tick++;
			if (this.sceneManager.tick > 5) {
				this.state = 20;
			}
			graphics.drawImage(slideImage, 132 - this.sceneManager.tick, 193, 36);
			break;
		}
		case 2: {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 142, 176, 51);
			graphics.drawImage(slideImage, 127, 193, 36);
			// sceneTick is still 1 from the slide, so scene 0 is requested on the ninth frame of
			// this state.
			this.sceneManager.sceneTick++;
			if (this.sceneManager.sceneTick == 10) {
				System.gc();
				this.sceneManager.requestScene(0);
				// Keys pressed during boot are dropped, so scene 0 starts with no input.
				this.pressedKey = 268435455;
				this.heldKey = 268435455;
				this.releasedKey = 268435455;
				this.idleTicks = 0;
				this.state = -100;
			}
			break;
		}
		case 10: {
			this.sceneManager.tick = 0;
			this.sceneManager.sceneTick = 0;
			this.sceneManager.init();
			this.state = 1;
			break;
		}
		case 20: {
			this.sceneManager.openMapReader();
			this.state = 2;
			break;
		}
		}
	}

	/**
	 * Splits aboutText into consecutive lines of lineLengths characters, 14 px apart. The lengths
	 * must not sum past its length, or drawSubstring throws.
	 */
	public void paintAbout(Graphics graphics) {
		graphics.setColor(16775668);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(0xff0000);
		graphics.drawRect(1, 1, 173, 205);
		graphics.setColor(0);
		int y = 10;
		int i = 0;
		for (int j = 0; j < this.lineLengths.length; j++) {
			graphics.drawSubstring(this.aboutText, i, this.lineLengths[j], 5,
					y, 20);
			y += 14;
			i += this.lineLengths[j];
		}
		drawRightKey(graphics, "返回", 0);
	}

	public void drawLeftKey(Graphics graphics, String text, int textColor) {
		graphics.setColor(textColor);
		// Anchor 36 is BOTTOM|LEFT, which puts the label on the bottom edge, 6 px from the left.
		graphics.drawString(text, 6, 205, 36);
	}

	public void drawRightKey(Graphics graphics, String text, int textColor) {
		graphics.setColor(textColor);
		graphics.drawString(text, 170, 205, 40);
	}

	public void paintHelp(Graphics graphics) {
		graphics.setColor(16775668);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(0xff0000);
		graphics.drawRect(1, 1, 173, 205);
		graphics.setColor(0);
		// The left arrow shows only when an earlier page exists, and the right arrow only when a
		// later one does.
		if (this.helpPage > 0) {
			graphics.drawLine(6, 104, 6, 98);
			graphics.drawLine(5, 104, 2, 101);
			graphics.drawLine(2, 101, 5, 98);
		}
		if (this.helpPage < this.pageCount - 1) {
			graphics.drawLine(169, 104, 169, 98);
			graphics.drawLine(170, 104, 173, 101);
			graphics.drawLine(173, 101, 170, 98);
		}
		int y = 7;
		int index = 13 * this.helpPage;
		// Each page shows 13 items starting at 13 * helpPage; the last page may be short.
		for (int i = 0; i < 13 && index < this.itemCount; ++i, ++index) {
			graphics.drawString(this.helpLines.get(index), 10, y, 20);
			y += 14;
		}
		// Page numbers are one-based: helpPage 0 of 3 reads - 1/3 -, centred on the bottom edge.
		graphics.drawString(new StringBuffer().append("- ").append(this.helpPage + 1).append("/").append(this.pageCount).append(" -").toString(), 88, 205, 33);
		drawRightKey(graphics, "返回", 0);
	}

	public void keyPressed(int keyCode) {
		// Runs on the event thread; the codes are only stored here, and handleKeys reads them on
		// the next tick.
		this.pressedKey = keyCode;
		this.heldKey = keyCode;
		this.idleTicks = 0;
	}

	public void keyReleased(int keyCode) {
		// handleKeys then clears heldKey, whatever code was released.
		releasedKey = keyCode;
	}

	private static void idle() {
	}

	public static void noop() {
	}

}
