/*
 * Drives the game through its own canvas rather than a device thread: each test builds a
 * GameCanvas, paints it into an off-screen 176×208 image to advance one frame, and feeds key codes
 * through keyPressed and keyReleased. Private fields of the scene manager and game scene are read
 * by reflection through get, while public fields of the scene, hero and map view are read or set
 * directly to arrange a case. Every test starts from a deleted record store and a fresh boot.
 * Helpers such as newGame, fightTheBandit and travelToMapOne chain into the longer journeys that
 * later tests build on.
 */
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

	/**
	 * Negative codes are the navigation and soft keys as the canvas receives them. The positive
	 * codes used elsewhere are keypad digits by their character values, so 50, 52, 53, 54 and 56
	 * are keys 2, 4, 5, 6 and 8.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// Keypad 1, 3, 7 and 9 walk left, up, down and right on the map.
	static final int WEST = 49, NORTH = 51, SOUTH = 55, EAST = 57;

	/**
	 * Each boot replaces this field along with scenes, game and hero, so a test that boots again
	 * works on the new instances.
	 */
	GameCanvas canvas;
	SceneManager scenes;
	GameScene game;
	PlayerState hero;
	/**
	 * The paint target only; no test inspects what is drawn.
	 */
	Graphics screen = Image.createImage(176, 208).getGraphics();

	@Before
	public void startUp() throws Exception {
		try {
			// Removes saves left by earlier tests; the exception thrown when no store exists yet
			// is ignored.
			RecordStore.deleteRecordStore("heroes_v9");
		} catch (Exception ex) {
		}
		boot();
	}

	/** Starts the game as the phone does, up to the title screen. */
	void boot() throws Exception {
		canvas = new GameCanvas();
		scenes = (SceneManager) get(canvas, "sceneManager");
		// The loop stops after 100 frames even if scene 0 never comes, and boot itself does not
		// fail in that case.
		for (int i = 0; i < 100 && scenes.currentScene != 0; i++) {
			canvas.paint(screen);
		}
		// These are read only after the title shows, from this canvas's scene manager.
		game = scenes.gameState;
		hero = game.player;
	}

	static Object get(Object owner, String name) throws Exception {
		// When the owner is a Class, a static field of that class is read, as with SoundPlayer's
		// playingSound; Field.get ignores the owner object for static fields.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			canvas.paint(screen);
		}
	}

	/**
	 * Each key gets a press, a release and one painted frame of its own, so consecutive keys are
	 * handled in separate frames.
	 */
	void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			canvas.paint(screen);
		}
	}

	/** A scene change takes effect on the frame after the one that asked for it. */
	void nextFrameShows(int scene) {
		nextFrameShows(null, scene);
	}

	void nextFrameShows(String why, int scene) {
		// One frame is painted before the check, because a scene asked for during the previous
		// frame only shows on this one.
		frames(1);
		assertEquals(why, scene, scenes.currentScene);
	}

	void walk(int key, int steps) {
		for (int i = 0; i < steps; i++) {
			press(key);
		}
	}

	void playUntil(int state) {
		// The test fails if the state is not reached within 100 frames.
		for (int i = 0; i < 100 && game.state != state; i++) {
			frames(1);
		}
		assertEquals(state, game.state);
	}

	/** From the title: 开始游戏, then the opening dialog closed with the right soft key. */
	void newGame() {
		// The first FIRE leaves the title for the main menu, and the second picks its first item,
		// the new game. State 4 is the opening dialog.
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
		// Two zeroed 198-byte records are added and record 1 is then deleted. The store exists but
		// holds no record 1, which the menu treats as having no save.
		RecordStore store = RecordStore.openRecordStore("heroes_v9", true);
		store.addRecord(new byte[198], 0, 198);
		store.addRecord(new byte[198], 0, 198);
		store.deleteRecord(1);
		store.closeRecordStore();
		boot();
		press(FIRE);
		nextFrameShows(1);
		// DOWN and keypad 8 each move down one item: from 0 to 1, then to 2.
		press(DOWN, 56);
		assertEquals(2, get(scenes, "menuIndex"));
		// Keypad 2 moves up like UP: from 2 to 1, then to 0. The third key wraps to the last item,
		// 4.
		press(UP, 50, UP);
		assertEquals("up from the first item wraps to the last", 4, get(scenes, "menuIndex"));
		// Down from 4 wraps to 0, and the next DOWN reaches 1, 继续游戏; FIRE there leaves scene 1
		// showing.
		press(DOWN, DOWN, FIRE);
		assertEquals("继续游戏 does nothing without a save", 1, get(scenes, "menuIndex"));
		nextFrameShows(1);
	}

	@Test
	public void helpTurnsPagesAndReturns() throws Exception {
		press(FIRE, DOWN, DOWN, FIRE);
		nextFrameShows(4);
		assertTrue(canvas.itemCount > 13);
		assertEquals(2, canvas.pageCount);
		press(RIGHT);
		assertEquals(1, canvas.helpPage);
		// Keypad 6 turns forward like RIGHT, and keypad 4 turns back. With two pages, page 1 is
		// the last.
		press(54);
		assertEquals("the last page stays", 1, canvas.helpPage);
		press(52);
		assertEquals(0, canvas.helpPage);
		press(SOFT_RIGHT);
		nextFrameShows(1);
	}

	@Test
	public void aboutShowsTheTitleLinesAndReturns() {
		// Item 3 is the about screen; two frames are painted before scene 3 is checked.
		press(FIRE, DOWN, DOWN, DOWN, FIRE);
		frames(2);
		assertEquals(3, scenes.currentScene);
		int length = 0;
		for (int i = 0; i < canvas.lineLengths.length; i++) {
			length += canvas.lineLengths[i];
		}
		assertTrue(length <= canvas.aboutText.length());
		press(SOFT_RIGHT);
		nextFrameShows(1);
	}

	@Test
	public void newGameLoadsMapZeroAndRunsTheOpening() throws Exception {
		press(FIRE, FIRE);
		// Scene 16 opens in state 22, the loading bar, while the map view still has frames left to
		// load.
		nextFrameShows(16);
		assertEquals("the loading bar shows", 22, game.state);
		assertTrue(scenes.mapView.frameIndex < scenes.mapView.frameCount);
		playUntil(24);
		assertEquals(0, IsometricMap.stageIndex);
		assertEquals("涿县 ", message());
		assertEquals(6, hero.tileX);
		assertEquals(6, hero.tileY);
		playUntil(4);
		// Gold is set away from its starting value, so the later check shows that the reset to 10
		// came from command 5, run when the dialog closes.
		hero.gold = 99;
		press(SOFT_RIGHT);
		assertEquals(0, game.state);
		assertEquals("command 5 makes the hero new", 10, hero.gold);
		assertFalse(game.scriptRunning);
	}

	@Test
	public void walkingStopsAtBlockedTilesAndTheEdgeAndTheCameraFollows() {
		newGame();
		// Each step east moves the camera offset by 8.
		int cameraX = scenes.mapView.offsetX;
		press(EAST);
		assertEquals(7, hero.tileX);
		assertEquals(cameraX + 8, scenes.mapView.offsetX);
		// A cell is two tiles square, as stepInto's 2*x shows. At tile (4,4), the next step north
		// enters tile row 3, which is cell row 1, where the tree at cell (2,1) stands.
		press(WEST, WEST, WEST, NORTH, NORTH);
		assertEquals(4, hero.tileX);
		assertEquals(4, hero.tileY);
		press(NORTH);
		assertEquals("the tree at (2,1) blocks", 4, hero.tileY);
		press(EAST, EAST);
		// Four steps take tileY from 4 to 0; the fifth already meets the edge.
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
		// Keypad 5 pages on. The first line is 20 characters long: 18 were shown, so 2 remain.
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
		// tileY >> 1 gives the cell row. The step north now goes through the place that the
		// unfinished event had held.
		assertEquals("a finished event lets him pass", 1, hero.tileY >> 1);
	}

	/** Walks from the start to the bandit at (6,8) on map 0, which starts a battle. */
	void fightTheBandit() {
		newGame();
		walk(EAST, 2);
		walk(SOUTH, 9);
		walk(EAST, 4);
		// The last step south onto the bandit starts the battle, state 5. One more frame is
		// painted before any command is given.
		press(SOUTH);
		assertEquals(5, game.state);
		frames(1);
	}

	void playBattleTurn() {
		// Paints until the turn ends at the command menu (5), defeat (9) or victory (11), for at
		// most 100 frames.
		for (int i = 0; i < 100 && game.state != 5 && game.state != 9 && game.state != 11; i++) {
			frames(1);
		}
	}

	@Test
	public void battleAttackSkillPotionStatusWinAndLevelUp() throws Exception {
		fightTheBandit();
		assertEquals(30, game.enemyHp);
		// FIRE on the first command attacks: 30 - (20 - 3) leaves 13. The reply costs the hero 12
		// - 5 = 7 of his 60 HP.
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
		// With MP 4 the skill is refused; with MP 20 it costs 5, leaving 15.
		hero.mp = 4;
		press(FIRE);
		assertEquals("too little MP", 6, game.state);
		hero.mp = 20;
		press(FIRE);
		assertEquals(15, hero.mp);
		playBattleTurn();
		assertEquals(11, game.state);
		// The skill does at least twice the 17 that an attack does, so one use takes the remaining
		// 13 HP below zero.
		assertTrue(game.enemyHp <= 13 - 2 * 17);
		int experience = hero.expGain;
		assertTrue(experience >= 11 && experience <= 14);
		assertEquals(10 + hero.goldGain, hero.gold);
		playUntil(12);
		assertEquals(2, hero.level);
		// Level 2 takes 10 experience, so a gain of 11 to 14 leaves 1 to 4.
		assertEquals(experience - 10, hero.exp);
		assertEquals(60 + hero.hpUp, hero.maxHp);
		assertEquals(hero.maxHp, hero.hp);
		playUntil(0);
		assertEquals("the bandit is gone", 1, hero.eventDone[6]);
	}

	@Test
	public void deathReturnsToTheMainMenu() {
		fightTheBandit();
		// The bandit's hit of 12 - 5 = 7 takes HP from 7 to 0.
		hero.hp = 7;
		press(FIRE);
		playBattleTurn();
		assertEquals(9, game.state);
		press(SOFT_RIGHT);
		nextFrameShows(1);
	}

	@Test
	public void equipmentPickUpWearsTheBetterAndThrowsAwayTheWorse() throws Exception {
		newGame();
		walk(EAST, 6);
		assertEquals("得到钢剑   ", message());
		// The steel sword adds 15 to the base attack of 20, giving 35, and puts item 2 in weapon
		// slot 0.
		assertEquals(35, hero.attack);
		assertEquals(2, hero.equipSlots[0]);
		playUntil(0);
		walk(EAST, 5);
		assertEquals("得到铁剑   无用,已丢弃。", message());
		// The worse iron sword is discarded and the attack stays 35, yet its event is still marked
		// done.
		assertEquals(35, hero.attack);
		assertEquals(1, hero.eventDone[3]);
	}

	@Test
	public void silverPickUp() throws Exception {
		newGame();
		walk(WEST, 3);
		assertEquals("得到20 两银子", message());
		// The starting gold of 10 plus the 20 picked up.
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
		// Row 1 stays locked until three battles are won, so the cursor does not move.
		assertEquals("row 1 needs three battles won", 0, get(game, "menuCursor"));
		press(FIRE);
		// The wooden sword costs the whole 10 silver and raises attack from 20 to 25.
		assertEquals("木剑 costs 10", 0, hero.gold);
		assertEquals(25, hero.attack);
		press(SOFT_LEFT, FIRE);
		assertEquals("too little silver", 10, game.dialogId);
		hero.gold = 40;
		press(SOFT_LEFT, FIRE);
		assertEquals("no better than the one worn", 9, game.dialogId);
		assertEquals(40, hero.gold);
		// Three wins unlock row 1. RIGHT turns to the armour page, where row 1 is leather armour
		// at 12 silver, adding 6 to defense 5.
		hero.battleCount = 3;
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
		assertEquals(3, game.dialogId);
		press(SOFT_LEFT, FIRE);
		assertEquals(7, game.dialogId);
		// One herb is bought for 4 silver: from 1 herb to 2, and from 10 silver to 6.
		assertEquals(2, hero.items[0]);
		assertEquals(6, hero.gold);
		press(SOFT_LEFT, DOWN, DOWN, FIRE);
		assertEquals("大还丹 costs 30", 8, game.dialogId);
		assertEquals(0, hero.items[2]);
		press(SOFT_RIGHT, SOFT_RIGHT);
		assertEquals(0, game.state);
	}

	/** Puts the hero on the cell north of (x, y) and steps him south into it. */
	void stepInto(int x, int y) {
		// Tile row 2*y - 1 lies in the cell to the north, and one step south lands on tile row
		// 2*y. For (11,10): tiles (22,19), then (22,20).
		hero.tileX = 2 * x;
		hero.tileY = 2 * y - 1;
		press(SOUTH);
	}

	/** The road at (11,10) runs script 1, which loads map 1 and puts the hero at (2,2). */
	void travelToMapOne() throws Exception {
		stepInto(11, 10);
		assertEquals(22, game.state);
		playUntil(24);
		assertEquals(1, IsometricMap.stageIndex);
		assertEquals("七里坡", message());
		playUntil(0);
		assertEquals(4, hero.tileX);
		assertEquals("command 10 turns him south", 2, hero.moveDir);
	}

	@Test
	public void outcomesThreeAndFourMoveTheHero() throws Exception {
		newGame();
		walk(EAST, 2);
		walk(SOUTH, 9);
		walk(EAST, 10);
		walk(SOUTH, 3);
		assertEquals("to (12,12), less the step into the gate", 12, hero.tileX);
		assertEquals(11, hero.tileY);
		travelToMapOne();
		stepInto(15, 15);
		assertEquals(56, hero.tileX);
		assertEquals(55, hero.tileY);
	}

	@Test
	public void theOldManWalksTalksTeachesAndLeaves() throws Exception {
		newGame();
		travelToMapOne();
		// With HP at 1, the check after the talk can show that command 23 fills HP to the maximum.
		hero.hp = 1;
		walk(EAST, 4);
		assertTrue("command 17 brings the old man", hero.hasCompanion);
		assertEquals(21, game.state);
		playUntil(4);
		assertEquals("command 0 walked him south", 7, hero.companionY);
		press(SOFT_RIGHT);
		assertEquals("command 23 heals", hero.maxHp, hero.hp);
		assertEquals("and moves on: command 11 poses the hero", 4, hero.tick);
		playUntil(24);
		assertEquals("悟得迎佛西天", message());
		assertEquals(2, hero.skillCount);
		playUntil(0);
		assertFalse("command 18 sends him away", hero.hasCompanion);
		assertEquals("command 26 ends the event in front of the hero", 1, hero.eventDone[9]);
	}

	@Test
	public void theGatekeeperBranchesOnACounter() throws Exception {
		newGame();
		travelToMapOne();
		stepInto(8, 10);
		assertEquals("前方有贼人,小心!", message());
		playUntil(0);
		assertEquals(1, hero.wins);
		assertEquals("command 0 walks the hero back", 13, hero.tileX);
		// Marking event 11 done sends the next visit down the else branch, which undoes both the
		// win and the event.
		hero.eventDone[11] = 1;
		stepInto(8, 10);
		assertEquals("the else branch jumps to script 6", "贼人又回来了!", message());
		playUntil(0);
		assertEquals(0, hero.wins);
		assertEquals("command 20 brings the bandit back", 0, hero.eventDone[11]);
	}

	@Test
	public void theAmbushAndTheEndRollTheCredits() throws Exception {
		newGame();
		travelToMapOne();
		// An attack of 200 lets a single FIRE win each battle.
		hero.attack = 200;
		stepInto(12, 12);
		assertEquals("command 9 waits", 23, game.state);
		int cameraX = scenes.mapView.offsetX;
		// Waits up to 20 frames for the scripted camera to move away.
		for (int i = 0; i < 20 && scenes.mapView.offsetX == cameraX; i++) {
			frames(1);
		}
		assertNotEquals("command 8 looks ahead", cameraX, scenes.mapView.offsetX);
		playUntil(5);
		assertEquals("command 16 sets the enemy", 40, game.enemyHp);
		assertEquals("command 7 looks back at the hero", cameraX, scenes.mapView.offsetX);
		press(FIRE);
		playUntil(0);
		assertEquals("command 15 ends the ambush", 1, hero.eventDone[14]);
		// Cell (28,26) starts the last talk. Closing it starts the battle with the leader, and
		// winning and then closing the next dialog rolls the credits, scene 18.
		stepInto(28, 26);
		assertEquals(4, game.state);
		press(SOFT_RIGHT);
		assertEquals("the rebel leader", 90, game.enemyHp);
		press(FIRE);
		playUntil(4);
		press(SOFT_RIGHT);
		nextFrameShows("command 22 rolls the credits", 18);
		// 50 frames of credits play before SOFT_RIGHT returns to the main menu.
		frames(50);
		press(SOFT_RIGHT);
		nextFrameShows(1);
	}

	void openGameMenu() {
		// SOFT_LEFT during play opens the game menu, scene 20. SOFT_RIGHT there goes back to scene
		// 16 in play state 0.
		press(SOFT_LEFT);
		nextFrameShows(20);
	}

	@Test
	public void gameMenuSoundStatusItemsAndExit() throws Exception {
		newGame();
		openGameMenu();
		press(SOFT_RIGHT);
		nextFrameShows(16);
		assertEquals(0, game.state);
		openGameMenu();
		press(DOWN, DOWN, FIRE);
		// Item 2 toggles sound: the first FIRE turns it off with volume 0, the second turns it on
		// again with 128.
		assertEquals("音效 关", 0, SoundPlayer.volume);
		scenes.titleSound.play();
		Object playing = get(SoundPlayer.class, "playingSound");
		// With volume 0, play starts no sound, so playingSound stays null.
		assertNull("volume 0 keeps it silent", playing);
		press(FIRE);
		assertEquals(128, SoundPlayer.volume);
		press(DOWN, FIRE);
		frames(1);
		assertEquals("查看状态", 3, game.state);
		press(SOFT_RIGHT);
		nextFrameShows(20);
		hero.hp = 10;
		// Starting from HP 10 shows that the item heals 40.
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		frames(1);
		assertEquals("查看物品", 18, game.state);
		press(FIRE);
		assertEquals(50, hero.hp);
		press(SOFT_RIGHT);
		frames(1);
		press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		// Item 5 opens dialog 12. Choosing it again and pressing SOFT_LEFT confirms the return to
		// the main menu.
		assertEquals(12, game.dialogId);
		press(SOFT_RIGHT);
		nextFrameShows("back to the menu", 20);
		press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, SOFT_LEFT);
		nextFrameShows("to the main menu", 1);
	}

	byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("heroes_v9", false);
		// The game keeps its save in record 1.
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void saveAsksFirstAndWritesOnlyWhenConfirmed() throws Exception {
		newGame();
		// The silver pickup brings gold to 30, which the saved record then holds at byte 17.
		walk(WEST, 3);
		playUntil(0);
		openGameMenu();
		press(DOWN, FIRE);
		assertEquals(13, game.dialogId);
		press(SOFT_RIGHT);
		// Record 1 already exists, but its byte 0 stays 0 until a save is confirmed with
		// SOFT_LEFT.
		assertEquals("cancelled: nothing written", 0, record()[0]);
		frames(1);
		press(DOWN, FIRE, SOFT_LEFT);
		byte[] saved = record();
		assertEquals(1, saved[0]);
		assertEquals(4, saved[1]);
		assertEquals(30, saved[17]);
	}

	@Test
	public void continueRestoresTheSavedGame() throws Exception {
		newGame();
		travelToMapOne();
		walk(EAST, 2);
		walk(SOUTH, 4);
		// These values are changed after arriving on map 1, so each one comes back only if it went
		// through the save.
		hero.gold = 300;
		hero.items[4] = 2;
		hero.equipItem(11);
		hero.eventDone[12] = 1;
		openGameMenu();
		press(DOWN, FIRE, SOFT_LEFT);

		// Booting again keeps the record store, unlike startUp. DOWN on the menu reaches 继续游戏.
		boot();
		press(FIRE, DOWN, FIRE);
		nextFrameShows(16);
		assertEquals("the loading bar shows", 22, game.state);
		playUntil(0);
		assertEquals(1, IsometricMap.stageIndex);
		assertEquals(30, scenes.mapView.mapWidth);
		assertEquals(6, hero.tileX);
		assertEquals(8, hero.tileY);
		assertEquals(300, hero.gold);
		assertEquals(2, hero.items[4]);
		assertEquals(11, hero.equipSlots[1]);
		// Armour 11 adds 18 to the base defense of 5.
		assertEquals(5 + 18, hero.defense);
		assertEquals(1, hero.eventDone[12]);
	}
}
