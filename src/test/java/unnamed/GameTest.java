package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Plays the game as the phone runs it: each paint of GameCanvas is one frame, and keys arrive as
 * GameCanvas receives them.
 */
@RunWith(Emulator.class)
public class GameTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// Keypad 1, 3, 7 and 9 walk left, up, down and right on the map.
	static final int WEST = 49, NORTH = 51, SOUTH = 55, EAST = 57;

	GameCanvas canvas;
	SceneManager scenes;
	GameScene game;
	PlayerState hero;
	Graphics screen = Image.createImage(176, 208).getGraphics();

	@Before
	public void startUp() throws Exception {
		try {
			RecordStore.deleteRecordStore("heroes_v9");
		} catch (Exception ex) {
		}
		canvas = new GameCanvas();
		scenes = (SceneManager) get(canvas, "sceneManager");
		for (int i = 0; i < 100 && scenes.currentScene != 0; i++) {
			canvas.paint(screen);
		}
		game = scenes.gameState;
		hero = game.player;
	}

	static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			canvas.paint(screen);
		}
	}

	void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			canvas.paint(screen);
		}
	}

	void walk(int key, int steps) {
		for (int i = 0; i < steps; i++) {
			press(key);
		}
	}

	void playUntil(int state) {
		for (int i = 0; i < 100 && game.state != state; i++) {
			frames(1);
		}
		assertEquals(state, game.state);
	}

	/** From the title: 开始游戏, then the opening dialog closed with the right soft key. */
	void newGame() {
		press(FIRE, FIRE);
		playUntil(4);
		press(SOFT_RIGHT);
		assertEquals(0, game.state);
	}

	String message() throws Exception {
		return (String) get(game, "message");
	}

	@Test
	public void mainMenuMovesWrapsAndGreysContinue() throws Exception {
		press(FIRE);
		frames(1);
		assertEquals(1, scenes.currentScene);
		press(DOWN, 56);
		assertEquals(2, get(scenes, "menuIndex"));
		press(UP, 50, UP);
		assertEquals("up from the first item wraps to the last", 4, get(scenes, "menuIndex"));
		press(DOWN, DOWN, FIRE);
		assertEquals("继续游戏 does nothing without a save", 1, get(scenes, "menuIndex"));
		frames(1);
		assertEquals(1, scenes.currentScene);
	}

	@Test
	public void helpTurnsPagesAndReturns() throws Exception {
		press(FIRE, DOWN, DOWN, FIRE);
		frames(1);
		assertEquals(4, scenes.currentScene);
		assertTrue(canvas.itemCount > 13);
		assertEquals(2, canvas.pageCount);
		press(RIGHT);
		assertEquals(1, canvas.menuPage);
		press(54);
		assertEquals("the last page stays", 1, canvas.menuPage);
		press(52);
		assertEquals(0, canvas.menuPage);
		press(SOFT_RIGHT);
		frames(1);
		assertEquals(1, scenes.currentScene);
	}

	@Test
	public void aboutShowsTheTitleLinesAndReturns() {
		press(FIRE, DOWN, DOWN, DOWN, FIRE);
		frames(2);
		assertEquals(3, scenes.currentScene);
		int length = 0;
		for (int i = 0; i < canvas.lineLengths.length; i++) {
			length += canvas.lineLengths[i];
		}
		assertTrue(length <= canvas.title.length());
		press(SOFT_RIGHT);
		frames(1);
		assertEquals(1, scenes.currentScene);
	}

	@Test
	public void newGameLoadsMapZeroAndRunsTheOpening() throws Exception {
		hero.gold = 99;
		press(FIRE, FIRE);
		frames(1);
		assertEquals(16, scenes.currentScene);
		assertEquals("the loading bar shows", 22, game.state);
		assertTrue(scenes.mapView.frameIndex < scenes.mapView.frameCount);
		playUntil(24);
		assertEquals(0, IsometricMap.stageIndex);
		assertEquals("涿县 ", message());
		assertEquals(6, hero.tileX);
		assertEquals(6, hero.tileY);
		playUntil(4);
		press(SOFT_RIGHT);
		assertEquals(0, game.state);
		assertEquals("the hero is new", 10, hero.gold);
		assertFalse(game.scriptRunning);
	}

	@Test
	public void walkingStopsAtBlockedTilesAndTheEdgeAndTheCameraFollows() {
		newGame();
		int cameraX = scenes.mapView.offsetX;
		press(EAST);
		assertEquals(7, hero.tileX);
		assertEquals(cameraX + 8, scenes.mapView.offsetX);
		press(WEST, WEST, WEST, NORTH, NORTH);
		assertEquals(4, hero.tileX);
		assertEquals(4, hero.tileY);
		press(NORTH);
		assertEquals("the tree at (2,1) blocks", 4, hero.tileY);
		press(EAST, EAST);
		walk(NORTH, 5);
		assertEquals(0, hero.tileY);
		press(NORTH);
		assertEquals("the map's edge stops him", 0, hero.tileY);
		press(SOUTH);
		assertEquals(1, hero.tileY);
	}

	@Test
	public void textDialogShowsRowsOfNineAndEnds() throws Exception {
		newGame();
		walk(EAST, 4);
		walk(NORTH, 3);
		assertEquals("the farmer speaks", 4, game.state);
		frames(1);
		assertEquals("two rows of nine", 18, get(game, "visibleChars"));
		press(53);
		frames(1);
		assertEquals("the rest of the line", 2, get(game, "visibleChars"));
		press(FIRE);
		frames(1);
		assertEquals(1, get(game, "lineIndex"));
		assertEquals(12, get(game, "visibleChars"));
		press(SOFT_RIGHT);
		assertEquals(0, game.state);
		assertEquals(1, hero.eventDone[0]);
		press(NORTH);
		assertEquals("a finished event lets him pass", 1, hero.tileY >> 1);
	}

	/** Walks from the start to the bandit at (6,8) on map 0, which starts a battle. */
	void fightTheBandit() {
		newGame();
		walk(EAST, 2);
		walk(SOUTH, 9);
		walk(EAST, 4);
		press(SOUTH);
		assertEquals(5, game.state);
		frames(1);
	}

	void playBattleTurn() {
		for (int i = 0; i < 100 && game.state != 5 && game.state != 9 && game.state != 11; i++) {
			frames(1);
		}
	}

	@Test
	public void battleAttackSkillPotionStatusWinAndLevelUp() throws Exception {
		fightTheBandit();
		assertEquals(30, game.enemyHp);
		press(FIRE);
		playBattleTurn();
		assertEquals("the attack hits for 20 - 3", 13, game.enemyHp);
		assertEquals("the bandit hits back for 12 - 5", 53, hero.hp);
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals("状态", 13, game.state);
		press(SOFT_RIGHT);
		assertEquals(5, game.state);
		press(DOWN, DOWN, FIRE);
		assertEquals("物品", 17, game.state);
		press(FIRE);
		assertEquals("the herb heals up to the maximum", 60, hero.hp);
		assertEquals(0, hero.items[0]);
		press(SOFT_RIGHT, DOWN, FIRE);
		assertEquals("招式", 6, game.state);
		hero.mp = 4;
		press(FIRE);
		assertEquals("too little MP", 6, game.state);
		hero.mp = 20;
		press(FIRE);
		assertEquals(15, hero.mp);
		playBattleTurn();
		assertEquals(11, game.state);
		assertTrue(game.enemyHp <= 13 - 2 * 17);
		int experience = hero.hpGain;
		assertTrue(experience >= 11 && experience <= 14);
		assertEquals(10 + hero.goldGain, hero.gold);
		playUntil(12);
		assertEquals(2, hero.level);
		assertEquals(experience - 10, hero.exp);
		assertEquals(60 + hero.hpUp, hero.maxHp);
		assertEquals(hero.maxHp, hero.hp);
		playUntil(0);
		assertEquals("the bandit is gone", 1, hero.eventDone[6]);
	}

	@Test
	public void deathReturnsToTheMainMenu() {
		fightTheBandit();
		hero.hp = 7;
		press(FIRE);
		playBattleTurn();
		assertEquals(9, game.state);
		press(SOFT_RIGHT);
		frames(1);
		assertEquals(1, scenes.currentScene);
	}

	@Test
	public void equipmentPickUpWearsTheBetterAndThrowsAwayTheWorse() throws Exception {
		newGame();
		walk(EAST, 6);
		assertEquals("得到钢剑   ", message());
		assertEquals(35, hero.attack);
		assertEquals(2, hero.equipSlots[0]);
		playUntil(0);
		walk(EAST, 5);
		assertEquals("得到铁剑   无用,已丢弃。", message());
		assertEquals(35, hero.attack);
		assertEquals(1, hero.eventDone[3]);
	}

	@Test
	public void silverPickUp() throws Exception {
		newGame();
		walk(WEST, 3);
		assertEquals("得到20 两银子", message());
		assertEquals(30, hero.gold);
		playUntil(0);
		press(WEST);
		assertEquals("picked up once", 3, hero.tileX);
	}

	@Test
	public void equipmentShopSellsUnlockedRowsOfBothPages() throws Exception {
		newGame();
		walk(SOUTH, 6);
		assertEquals(19, game.state);
		press(SOFT_LEFT);
		assertEquals(15, game.state);
		press(DOWN);
		assertEquals("row 1 needs three battles won", 0, get(game, "menuCursor"));
		press(FIRE);
		assertEquals("木剑 costs 10", 0, hero.gold);
		assertEquals(25, hero.attack);
		press(SOFT_LEFT, FIRE);
		assertEquals("too little silver", 10, game.pendingState);
		hero.gold = 40;
		press(SOFT_LEFT, FIRE);
		assertEquals("no better than the one worn", 9, game.pendingState);
		assertEquals(40, hero.gold);
		hero.stepCount = 3;
		press(SOFT_LEFT, RIGHT, DOWN, FIRE);
		assertEquals("皮甲 on the armour page", 7, hero.equipSlots[1]);
		assertEquals(5 + 6, hero.defense);
		assertEquals(40 - 12, hero.gold);
		press(SOFT_RIGHT, SOFT_RIGHT);
		assertEquals(0, game.state);
	}

	@Test
	public void potionShopSellsWhatSilverPays() {
		newGame();
		walk(SOUTH, 5);
		walk(WEST, 3);
		press(SOUTH);
		assertEquals(3, game.pendingState);
		press(SOFT_LEFT, FIRE);
		assertEquals(7, game.pendingState);
		assertEquals(2, hero.items[0]);
		assertEquals(6, hero.gold);
		press(SOFT_LEFT, DOWN, DOWN, FIRE);
		assertEquals("大还丹 costs 30", 8, game.pendingState);
		assertEquals(0, hero.items[2]);
		press(SOFT_RIGHT, SOFT_RIGHT);
		assertEquals(0, game.state);
	}
}
