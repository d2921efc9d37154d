/*
 * Runs the scene state machine under GameCanvas: currentScene decides who gets keys, which update
 * runs each tick and what is painted. Scenes change only through requestScene, which stores
 * pendingScene, and enterPendingScene, which GameCanvas calls at the start of each tick to switch
 * scenes and reset tick and sceneTick. Scene 0 is the title, 1 the main menu, 3 the about page and
 * 4 the help pages; 18 scrolls creditLines, 20 is the in-game menu over the map, and 16 hands
 * control to GameScene. init loads the shared images, sounds and tables from one resource reader,
 * and the class also supplies frames, menus and a clipped-draw helper.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneManager {

	public Image companionLeft;
	public Image companionRight;
	public Image companionDown;
	public Image companionUp;
	public Image heroLeft;
	public Image heroRight;
	public Image heroDown;
	public Image heroUp;
	public Image cursorImage;
	public Image logoImage;

	public int currentScene;

	/**
	 * -1 means no change is waiting; a second request before the next tick replaces the first.
	 */
	public int pendingScene;

	/**
	 * Frame counter, cleared on each scene change; the title blinks by it, drawMessages scrolls by
	 * it, and GameCanvas also uses it during boot.
	 */
	public int tick;

	public int sceneTick;
	private int menuIndex;
	private GameCanvas canvas;
	private StringTable creditLines;
	public GameScene gameState;
	public IsometricMap mapView;

	private static Random rng;
	public ResourceReader resourceReader;
	public ResourceReader mapReader;
	private final int maxSlots;
	private String pressAnyKeyText;
	private String gameMenuLabels;
	private String mainMenuLabels;
	public SoundPlayer titleSound;
	public SoundPlayer selectSound;

	public SceneManager(GameCanvas canvas) {
		this.pendingScene = -1;
		this.maxSlots = 10;
		this.pressAnyKeyText = "按任意键开始";
		// Seven 4-character labels: the six menu items, then, at offset 24, the muted sound label
		// that is drawn for item 2.
		this.gameMenuLabels = "继续游戏存储游戏音效 开查看状态查看物品退出游戏音效 关";
		this.mainMenuLabels = "开始游戏继续游戏游戏说明关  于退出游戏";
		this.canvas = canvas;
		GameCanvas.noop();
		this.currentScene = -1;
		SceneManager.rng = new Random(System.currentTimeMillis());
		SceneManager.rng.setSeed(System.currentTimeMillis());
	}

	public static int randomInt(int min, int max) {
		// randomInt(1, 6) takes |r| % 6, which is 0 to 5, and adds 1.
		return Math.abs(SceneManager.rng.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Run this once, because every call prepends the name to canvas.aboutText again. The reads take
	 * no index, so their order must match the resource.
	 */
	public void init() {
		this.mapView = new IsometricMap(this);
		this.gameState = new GameScene(this);
		this.gameState.player.saveData = new SaveData();
		this.canvas.aboutText = new StringBuffer().append("笑傲三国 ").append(this.canvas.aboutText).toString();
		// The prepended name is four characters plus a space, so the first two about lines become
		// the name and the space.
		this.canvas.lineLengths[0] = 4;
		this.canvas.lineLengths[1] = 1;
		this.resourceReader = new ResourceReader('r', 10, 0);
		this.heroLeft = this.resourceReader.readImage();
		this.heroRight = this.resourceReader.readImage();
		this.heroDown = this.resourceReader.readImage();
		this.heroUp = this.resourceReader.readImage();
		this.companionLeft = this.resourceReader.readImage();
		this.companionRight = this.resourceReader.readImage();
		this.companionDown = this.resourceReader.readImage();
		this.companionUp = this.resourceReader.readImage();
		this.gameState.effectImage = this.resourceReader.readImage();
		this.cursorImage = this.resourceReader.readImage();
		this.logoImage = this.resourceReader.readImage();
		IsometricMap.tileSheet = this.resourceReader.readImage();
		this.mapView.markerImage = this.resourceReader.readImage();
		this.titleSound = new SoundPlayer(this.resourceReader, 1);
		this.selectSound = new SoundPlayer(this.resourceReader, 1);
		this.creditLines = new StringTable(this.resourceReader.openStream());
		this.canvas.helpLines = new StringTable(this.resourceReader.openStream());
		this.mapView.loadFrames(this.resourceReader.openStream());
		this.gameState.player.loadEvents(this.resourceReader.openStream());
		this.gameState.player.loadMapData(this.resourceReader.openStream());
		this.canvas.itemCount = this.canvas.helpLines.count;
		// There are 13 help lines per page, rounded up: 27 lines give 27 / 13 = 2, plus 1 for the
		// remainder, so 3 pages.
		this.canvas.pageCount = this.canvas.helpLines.count / 13;
		if (this.canvas.itemCount % 13 != 0) {
			this.canvas.pageCount++;
		}
		this.resourceReader.reset();
	}

	public void openMapReader() {
		this.mapReader = new ResourceReader('m', 66, 0);
		this.mapReader.reset();
	}

	public static void drawClipped(Graphics graphics, Image image, int x,
			int y, int srcX, int srcY, int width, int height) {
		// The clip limits drawing to a width by height box at (x, y), and the image is shifted so
		// that its point (srcX, srcY) lands there; afterwards the full-screen clip is restored.
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 0x14);
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Steps up by one; reaching limit wraps to 0 or stays at limit - 1, so wrapNext(5, 6, true)
	 * gives 0 and wrapNext(5, 6, false) gives 5.
	 */
	public static int wrapNext(int value, int limit, boolean wrap) {
		// 安全地调整范围
		if (++value >= limit) {
			value = (wrap ? 0 : limit - 1);
		}
		return value;
	}

	/**
	 * Steps down by one; going below 0 wraps to limit - 1 or stays at 0.
	 */
	public static int wrapPrev(int value, int limit, boolean wrap) {
		// 安全地调整范围
		if (--value < 0) {
			value = (wrap ? limit - 1 : 0);
		}
		return value;
	}

	private void handleGameMenuKey(int key) {
		switch (key) {
		// -7 is the right soft key; it closes the menu and resumes GameScene in state 0.
		case -7: {
			this.requestScene(16);
			this.gameState.setState(0);
			break;
		}
		case 56:
		case -2: {
			this.menuIndex = wrapNext(this.menuIndex, 6, false);
			break;
		}
		case 50:
		case -1: {
			this.menuIndex = wrapPrev(this.menuIndex, 6, false);
			break;
		}
		case 53:
		case -6:
		case -5: {
			// The items follow gameMenuLabels: 0 continue, 1 save, 2 sound, 3 status, 4 items, 5
			// quit. Save and quit open GameScene state 19 with dialog 13 or 12.
			switch (this.menuIndex) {
			case 1: {
				this.requestScene(16);
				this.gameState.dialogId = 13;
				this.gameState.setState(19);
				break;
			}
			case 4: {
				this.requestScene(16);
				this.gameState.setState(18);
				break;
			}
			case 0: {
				this.requestScene(16);
				this.gameState.setState(0);
				break;
			}
			case 2: {
				SoundPlayer.stopPlaying();
				// Switches between muted and 128. drawGameMenu shows the alternate label while
				// volume is 0.
				SoundPlayer.volume = ((SoundPlayer.volume != 0) ? 0 : 128);
				break;
			}
			case 3: {
				this.requestScene(16);
				this.gameState.setState(3);
				break;
			}
			case 5: {
				this.requestScene(16);
				this.gameState.dialogId = 12;
				this.gameState.setState(19);
				break;
			}
			}
			break;
		}
		}
	}

	private void handleMainMenuKey(int key) {
		switch (key) {
		case 56:
		case -2: {
			// mainMenuLabels holds 4-character labels, so 20 characters give 5 items, and the
			// selection wraps.
			this.menuIndex = wrapNext(this.menuIndex, this.mainMenuLabels.length() / 4, true);
			break;
		}
		case 50:
		case -1: {
			this.menuIndex = wrapPrev(this.menuIndex, this.mainMenuLabels.length() / 4, true);
			break;
		}
		case 53:
		case -6:
		case -5: {
			switch (this.menuIndex) {
			case 0: {
				// A new game resets the player data before script 0 runs, and GameScene then
				// enters state 22.
				this.gameState.player.reset();
				this.requestScene(16);
				this.gameState.runScript(0);
				this.gameState.setState(22);
				break;
			}
			case 3: {
				this.requestScene(3);
				break;
			}
			case 1: {
				// 268500992 reads offset 0. While that byte is 0, item 1 does nothing here and
				// drawMainMenu greys it.
				if (this.gameState.player.saveData.readByte(268500992) == 0) {
					break;
				}
				this.gameState.player.loadState();
				this.requestScene(16);
				break;
			}
			case 4: {
				this.canvas.stop();
				break;
			}
			case 2: {
				this.requestScene(4);
				break;
			}
			}
			break;
		}
		}
	}

	public void handleHeldKey(int key, int idleTicks) {
		switch (this.currentScene) {
		case 16: {
			// Together with handleKey, this splits input in GameScene state 0: every key except -6
			// arrives on each tick while it is held, and so does the no-key code when nothing is
			// held; -6 arrives only once per press.
			if (this.gameState.state != 0 || key == -6) {
				break;
			}
			this.gameState.handleKey(toGameKey(key));
			break;
		}
		}
	}

	/**
	 * GameScene takes 1, 6, 2 and 5 for up, down, left and right, 20 for fire, 22 for the left soft
	 * key and 21 for the right one; the phone's codes for these are -1 to -7. Digits pass as they are.
	 */
	private static final int[] GAME_KEYS = { 1, 6, 2, 5, 20, 22, 21 };

	private static int toGameKey(int key) {
		// Only -7 to -1 are remapped, so -3 becomes GAME_KEYS[2], which is 2; digit codes and the
		// no-key code 268435455 pass unchanged.
		if (key < -7 || key > -1) {
			return key;
		}
		return GAME_KEYS[-key - 1];
	}

	public void onKeyReleased(int keyCode) {
	}

	public void handleKey(int key) {
		switch (this.currentScene) {
		case 18: {
			if (key == -7) {
				this.requestScene(1);
				break;
			}
			break;
		}
		case 3: {
			switch (key) {
			case -7: {
				this.requestScene(1);
				break;
			}
			}
			break;
		}
		case 0: {
			// Any press leaves the title for the main menu; 268435455 is the no-key code, passed
			// on idle ticks.
			if (key != 268435455) {
				this.requestScene(1);
				break;
			}
			break;
		}
		case 1: {
			this.handleMainMenuKey(key);
			break;
		}
		case 20: {
			this.handleGameMenuKey(key);
			break;
		}
		case 4: {
			this.handleHelpKey(key);
			break;
		}
		case 16: {
			// Outside state 0, every press reaches GameScene once, and so does the no-key code on
			// idle ticks; in state 0, only -6 goes this way.
			if (this.gameState.state == 0 && key != -6) {
				break;
			}
			this.gameState.handleKey(toGameKey(key));
			break;
		}
		}
	}

	public void tickScene() {
		switch (this.currentScene) {
		case 0: {
			this.tick++;
			// tick runs from 0 to 7 and wraps, so the title prompt is shown for four frames and
			// hidden for four.
			this.tick &= 0x7;
			break;
		}
		case 16: {
			this.gameState.update();
			break;
		}
		default:
			break;
		}
	}

	public void enterPendingScene() {
		if (this.pendingScene < 0) {
			return;
		}
		this.currentScene = this.pendingScene;
		this.pendingScene = -1;
		this.tick = 0;
		this.sceneTick = 0;
		switch (this.currentScene) {
		case 1: {
			this.menuIndex = 0;
			this.logoImage = null;
			SoundPlayer.stopPlaying();
			GameCanvas.noop();
			break;
		}
		case 0: {
			this.titleSound.play();
			break;
		}
		case 20: {
			this.menuIndex = 0;
			break;
		}
		case 4: {
			this.canvas.helpPage = 0;
			break;
		}
		}
	}

	public void requestScene(int scene) {
		this.pendingScene = scene;
	}

	public void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

	public void paintScene(Graphics graphics) {
		graphics.setFont(GameCanvas.font);
		switch (this.currentScene) {
		case 0: {
			this.fillScreen(graphics, 0);
			// Anchor 17 is TOP|HCENTER, centring on x 88, the middle of the 176 px screen.
			graphics.drawImage(this.logoImage, 88, 0, 17);
			if (this.tick < 4) {
				// Four black copies, each one pixel off in a different direction, outline the
				// white prompt that is drawn last.
				graphics.setColor(0);
				graphics.drawString(this.pressAnyKeyText, 88 - 1, 148, 17);
				graphics.drawString(this.pressAnyKeyText, 88 + 1, 148, 17);
				graphics.drawString(this.pressAnyKeyText, 88, 149, 17);
				graphics.drawString(this.pressAnyKeyText, 88, 147, 17);
				graphics.setColor(16777215);
				graphics.drawString(this.pressAnyKeyText, 88, 148, 17);
			}
			// Each caption is drawn in black one pixel lower and to the right, then in colour on
			// top, which gives it a shadow.
			graphics.setColor(0);
			graphics.drawString("示例站", 88 + 1, 194 + 1, 33);
			graphics.drawString("www.mobile-games.example", 88 + 1, 208, 33);
			graphics.setColor(16776960);
			graphics.drawString("示例站", 88, 194, 33);
			graphics.drawString("www.mobile-games.example", 88, 207, 33);
			break;
		}
		case 1: {
			this.fillScreen(graphics, 0);
			this.drawMainMenu(graphics);
			break;
		}
		case 3: {
			this.canvas.paintAbout(graphics);
			break;
		}
		case 4: {
			this.canvas.paintHelp(graphics);
			break;
		}
		case 16: {
			this.gameState.paint(graphics);
			break;
		}
		case 18: {
			this.drawMessages(graphics, this.creditLines);
			break;
		}
		case 20: {
			this.mapView.drawScene(graphics);
			this.drawGameMenu(graphics);
			break;
		}
		}
	}

	public void drawLeftKey(Graphics graphics, String text, int textColor) {
		this.canvas.drawLeftKey(graphics, text, textColor);
	}

	public void drawRightKey(Graphics graphics, String text, int textColor) {
		this.canvas.drawRightKey(graphics, text, textColor);
	}

	private void drawGameMenu(Graphics graphics) {
		int y = 30;
		int width = 70;
		int height = 104;
		// The shift binds after the subtraction, so (176 - 70) >> 1 = 53 centres the frame.
		int left = 176 - width >> 1;
		this.drawFrame(graphics, left, y - 8, width, height);
		for (int i = 0; i < 6; ++i) {
			graphics.setColor(0);
			if (this.menuIndex == i) {
				graphics.drawImage(this.cursorImage, left, y, 20);
				graphics.setColor(255);
			}
			int labelOffset = i << 2;
			switch (i) {
			case 2: {
				if (SoundPlayer.volume == 0) {
					labelOffset = 24;
					break;
				}
				break;
			}
			}
			graphics.drawSubstring(this.gameMenuLabels, labelOffset, 4, 88, y, 17);
			y += 14;
		}
	}

	private void drawMainMenu(Graphics graphics) {
		int y = 48;
		int width = 70;
		int height = 88;
		int left = 176 - width >> 1;
		drawFrame(graphics, left, y - 8, width, height);
		for (int i = 0; i < this.mainMenuLabels.length() / 4; ++i) {
			graphics.setColor(0);
			if (this.menuIndex == i) {
				graphics.drawImage(this.cursorImage, left, y, 20);
				graphics.setColor(255);
			}
			if (i == 1 && this.gameState.player.saveData.readByte(268500992) == 0) {
				graphics.setColor(12434106);
			}
			graphics.drawSubstring(this.mainMenuLabels, i * 4, 4, 88, y, 17);
			y += 14;
		}
	}

	private void handleHelpKey(int key) {
		switch (key) {
		case -4:
		case 54: {
			// Paging stops at the first and last page instead of wrapping; 6 or right moves
			// forward, and 4 or left moves back.
			this.canvas.helpPage = wrapNext(this.canvas.helpPage, this.canvas.pageCount, false);
			break;
		}
		case -3:
		case 52: {
			this.canvas.helpPage = wrapPrev(this.canvas.helpPage, this.canvas.pageCount, false);
			break;
		}
		case -7: {
			this.requestScene(1);
			break;
		}
		}
	}

	/**
	 * Nested rounded rectangles inset by 0, 1, 2, 4 and 5 px form the border, so the innermost
	 * fill is width - 10 by height - 10.
	 */
	public void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0);
		graphics.fillRoundRect(x, y, width, height, 2, 2);
		graphics.setColor(8585216);
		graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);
		graphics.setColor(14432049);
		graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
		graphics.setColor(16760512);
		graphics.fillRoundRect(x + 4, y + 4, width - 8, height - 8, 2, 2);
		graphics.setColor(16775668);
		graphics.fillRoundRect(x + 5, y + 5, width - 10, height - 10, 2, 2);
	}

	/**
	 * Same pattern as drawFrame, with three layers and a 2 px border.
	 */
	public void drawSmallFrame(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.setColor(0);
		graphics.fillRoundRect(x, y, width, height, 2, 2);
		graphics.setColor(8585216);
		graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);
		graphics.setColor(16775668);
		graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
	}

	private void drawMessages(Graphics graphics, StringTable strings) {
		this.tick++;
		this.fillScreen(graphics, 0);
		// Lines start at y 176 - tick and are 16 px apart, so the text rises one pixel per frame.
		int y = 176 - this.tick;
		int barTop = 208 - 14 - 2;
		int i = 0;
		while (i < strings.count) {
			// Lines above y -8 are skipped, and the first line below barTop ends the loop.
			if (y >= -8) {
				if (y > barTop) {
					break;
				}
				if (y >= 24) {
					graphics.setColor(16777215);
					if (barTop - y < 32) {
						// Near each edge, the level (barTop - y) / 2 or (y + 8) / 2 runs from 0 to
						// 15 across 32 px and scales 1118481 to pick the colour, fading lines in
						// and out.
						graphics.setColor(1118481 * ((barTop - y) / 2));
					}
				} else {
					graphics.setColor(1118481 * ((y + 8) / 2));
				}
				graphics.drawString(strings.get(i), 88, y, 17);
			}
			++i;
			y += 14 + 2;
		}
		graphics.setColor(0);
		// The bar is filled after the text, so it covers the lines scrolling into it.
		graphics.fillRect(0, 208 - 14 - 2, 176, 14 + 2);
		if (this.currentScene == 18) {
			drawRightKey(graphics, "结束", 16777215);
		}
	}

}
