/*
 * Holds the hero's stats, equipment, potions and position on a doubled half-tile grid, plus the
 * event, item, tile and path tables read from data streams. Each move method steps one half-tile,
 * then calls checkTileTrigger on the new tile. If a tile fires, the step is undone and applyReward
 * runs; if the map reports the tile impassable, the step is also undone. checkTileTrigger leaves
 * tileIndex, rewardType and rewardValue in fields that applyReward, applyTileEffect and
 * gainFromBattle read afterwards. saveState and loadState copy the state to and from SaveData
 * under fixed keys, and both resetState and loadState need tileDone allocated by readTiles first.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero{

	public GameCanvas game;

	public boolean refreshed;

	//显示坐标
	public int offsetX, offsetY;
	//0左1右2下3上
	public int facing;
	public int animFrame;
	//x2格子坐标
	public int cellX, cellY;
	/**
	 * Uses the same 0-3 order as facing; it is set even when the step is blocked and is saved as
	 * one byte.
	 */
	public int moveDirection;

	public int	level;
	public int	maxHp;
	public int	hp;
	public int	maxMp;
	public int	mp;
	public int	attack;
	public int	defense;
	public int	gold;
	public int	exp;

	// 0x64 表示未装备
	public int weaponSlots[] = {0x64, 0x64};

	public int kills, gems, rounds;

	/**
	 * One count per potion type handled by useItem; resetState restores this same 1,0,0,1,0,0
	 * stock.
	 */
	public int[] potionCounts = { 1, 0, 0, 1, 0, 0 };
	public int[] armorSlots = { 0, 0, 0, 0 };
	public int[] attackBonuses = { 5, 10, 15, 20 }; 

	public int started     = 0;
	public int battleCount = 0;

	public SaveData saveData;

	/**
	 * Two-character labels in the order level, HP, gold, MP, attack, defense, weapon, armor; label
	 * n is drawn from offset n*2.
	 */
	private String statLabels = "等级生命银两内力攻击防御武器铠甲";

	/**
	 * Parallel arrays, one record per item of a short and eight bytes, read by readEvents;
	 * gainFromBattle indexes them with rewardValue.
	 */
	public int			itemCount;
	public short		itemValues[];
	public byte			itemTypes[];
	public byte			itemAmounts[];
	public byte			itemLevels[];
	public byte			itemCosts[];
	public byte			itemGoldMin[];
	public byte			itemGoldMax[];
	public byte			itemFlags[];
	public byte			itemExpGain[];

    /**
     * Parallel arrays unpacked by readEvents; an entry's index is what weaponSlots stores, and its
     * type selects the slot.
     */
    public int      eventCount;
    public byte     eventTypes[];
    public byte     eventParams[];
    public byte     eventValues[];



	/**
	 * Parallel arrays from readTiles; tileTypes holds the map id each tile belongs to, compared
	 * with GameData.mapId.
	 */
	public int			tileCount;
	public byte			tileTypes[];
	public byte			tileX[];
	public byte			tileY[];
	public byte			tileEffects[];
	public byte			tileRewards[];

	public Image		itemImages[];
	/**
	 * stepCount counts 6-byte records in pathData, while pathPointCount counts shorts in
	 * pathPoints.
	 */
	public int			stepCount;
	public int			pathPointCount;
	public short		pathPoints[];
	public byte			pathData[];

	/**
	 * Set by checkTileTrigger for the tile that fired and read later by applyReward,
	 * applyTileEffect and gainFromBattle.
	 */
	public int tileIndex;
	public int rewardType;
	public int rewardValue;
	public int goldGain;
    public int expGain;
	/**
	 * Results of the last levelUp call that raised the level, kept in fields after it returns.
	 */
	public int levelsGained;
	public int hpGain;
	public int mpGain;
	public int attackGain;
	public int defenseGain;

	/**
	 * Six fixed-width four-character entries, the same count as potionCounts.
	 */
	public String itemNames = "药草  金创药 大还丹 定神丹 还神丹 灵芝  ";

	public int cooldowns[] = { 4, 8, 30, 15, 30, 60 };

	/**
	 * 0 means the tile can still fire, 1 means it is used up.
	 */
	public byte				tileDone[];

	/**
	 * Only the canvas and SaveData are set; the tables stay null until readEvents and readTiles
	 * run.
	 */
	public Hero(GameCanvas canvas) {
		game     = canvas;
		saveData = new SaveData();
	}

	/**
	 * Rows are 20 pixels apart from y=5: level, HP and experience, then the gold/MP and
	 * attack/defense pairs, with the two equipment lines at y=128 and 148.
	 */
	public void drawStats(Graphics g) {
		game.drawPanel(g, 0, 0, 176, 204);
		
		int labelX  = 5;
		int valueX  = labelX + 30 + 8;
		int boxX    = valueX + 88 - 10;
		int rowY    = 5;
		
		g.setColor(0);
		
		g.drawSubstring(statLabels, 0, 2, labelX, rowY, Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(statLabels, 2, 2, labelX, rowY + 19 + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString("经验", labelX, rowY + 38 + 2, Graphics.TOP | Graphics.LEFT);
		
		// Labels 2 to 5 fill two columns: idx 2 gives x=5, y=5+(1+2)*20=65; idx 3 gives x=83 on
		// that row; idx 4 and 5 drop to y=85.
		for (int idx = 2; idx < 6; idx++) {
			int x = labelX + (idx % 2) * (30 + 48);
			g.drawSubstring(statLabels, idx * 2, 2, x, rowY + ((idx >> 1) + 2) * 20, Graphics.TOP | Graphics.LEFT);
		}
		
		for (int idx = 6; idx < 8; idx++) {
			g.drawSubstring(statLabels, idx * 2, 2, labelX, 100 + 28 + (idx - 6) * 20, Graphics.TOP | Graphics.LEFT);
		}

		int y = rowY;
		g.drawString(level + "", labelX + 38, y, Graphics.TOP | Graphics.LEFT);
		
		y += 20;
		g.drawString(hp + "/" + maxHp, labelX + 38, y, Graphics.TOP | Graphics.LEFT);
		
		y += 20;
		// level*10 is the same threshold levelUp uses.
		g.drawString(exp + "/" + level * 10, labelX + 38, y, Graphics.TOP | Graphics.LEFT);
		
		y += 20;
		g.drawString(gold + "", labelX + 38, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(mp + "/" + maxMp, boxX, y, Graphics.TOP | Graphics.LEFT);
		
		y += 20;
		g.drawString(attack + "", labelX + 38, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(defense + "", boxX, y, Graphics.TOP | Graphics.LEFT);
		
		y += 20;
		
		y += 20;
		
		int equipY = 100 + 28;
		int equipX = labelX + 38;
		
		String weaponNames = "木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ";
		
		for (int idx = 0; idx < 2; idx++) {
			// Out-of-range slot values print the unequipped text; the 0x64 sentinel lands there
			// while eventCount is 100 or less. Names are 5 characters at offset index*5.
			if (weaponSlots[idx] >= 0 && weaponSlots[idx] < eventCount) {
				g.drawSubstring(weaponNames, weaponSlots[idx] * 5, 5, equipX, equipY + idx * 20, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("未装备", equipX, equipY + idx * 20, Graphics.TOP | Graphics.LEFT);
			}
		}

		game.drawSoftKey(g, "返回", 0);
	}

	/**
	 * Accepts an item only as an upgrade. The event's type picks the slot, and a filled slot
	 * holding an index equal to or above itemIndex rejects it.
	 */
	public boolean equipItem(int itemIndex) {
		if (itemIndex < 0) {
			return false;
		}
		if (itemIndex >= eventCount) {
			return false;
		}
		
		byte slotType = eventTypes[itemIndex];
		if (weaponSlots[slotType] >= itemIndex && weaponSlots[slotType] != 0x64) {
			return false;
		}

		byte newValue = eventValues[itemIndex];
		byte oldValue = 0;
		
		// An empty slot contributes no old value, so a first item adds its full value.
		if (weaponSlots[slotType] != 0x64) {
			oldValue = eventValues[weaponSlots[slotType]];
		}

		// Example: slot 0 holds an item of value 8 and the new one has value 12, so attack rises
		// by 4 and the bonus is replaced, not stacked. Other slot types change no stat but are
		// still stored.
		switch (slotType) {
		default:
			break;
		case 0:
			attack = attack + (newValue - oldValue);
			break;
		case 1:
			defense = defense + (newValue - oldValue);
			break;
		}

		weaponSlots[slotType] = itemIndex;
		return true;
	}

	public void resetState() {
		maxHp = hp     = 60;
		mp = maxMp     = 20;
		level          = 1;
		attack         = 20;
		defense        = 5;
		game.scene.scriptRunning = false;
		game.scene.player.refreshed = false;
		gold           = 10;
		tick           = 0;
		battleCount    = 0;
		exp            = 0;
		kills          = 0;
		gems           = 0;
		rounds         = 0;

		for (int idx = 0; idx < 6; idx++) {
			potionCounts[idx] = 0;
		}

		potionCounts[0] = 1;
		potionCounts[3] = 1;

		// The bound of two covers both weapon slots but only armorSlots 0 and 1.
		for (int idx = 0; idx < 2; idx++) {
			weaponSlots[idx] = 0x64;
			armorSlots[idx]  = 0;
		}

		started = 1;

		// Lets every event fire again; tileDone must exist whenever tileCount is above zero.
		for (int idx = 0; idx < tileCount; idx++) {
			tileDone[idx] = 0;
		}

		game.scene.scriptRunning = false;
		game.scene.centerCamera();
	}

	/**
	 * Reads the event table, the item table and then the path data from one stream. Any exception,
	 * including a negative count from the signed byte, ends loading silently and keeps the arrays
	 * filled so far.
	 */
	public void readEvents(DataInputStream dis) {
		try {
			eventCount  = dis.readByte();
			eventTypes  = new byte[eventCount];
			eventParams = new byte[eventCount];
			eventValues = new byte[eventCount];

			for (int idx = 0; idx < eventCount; idx++) {
				// 高4位类型, 中5位参数, 低7位数值
				short data = dis.readShort();
				// Example: 0x1285 gives type 0x1285>>12 = 1, parameter (0x1285>>7)&0x1F = 37&31 =
				// 5 and value 0x1285&0x7F = 5. The shift is arithmetic, so a set top bit yields a
				// negative type.
				eventTypes[idx]  = (byte)(data >> 12);
				eventParams[idx] = (byte)(data >> 7 & 0x1F);
				eventValues[idx] = (byte)(data & 0x7F);
			}

			itemCount      = dis.readByte();
			itemImages     = new Image[itemCount];
			itemValues     = new short[itemCount];
			itemTypes      = new byte[itemCount];
			itemAmounts    = new byte[itemCount];
			itemLevels     = new byte[itemCount];
			itemCosts      = new byte[itemCount];
			itemGoldMin    = new byte[itemCount];
			itemGoldMax    = new byte[itemCount];
			itemFlags      = new byte[itemCount];
			itemExpGain    = new byte[itemCount];

			for (int idx = 0; idx < itemCount; idx++) {
				// Item n uses image n*4.
				itemImages[idx] = game.images.getImage(idx * 4);
				itemValues[idx]     = dis.readShort();
				itemTypes[idx]      = dis.readByte();
				itemAmounts[idx]    = dis.readByte();
				itemLevels[idx]     = dis.readByte();
				itemCosts[idx]      = dis.readByte();
				itemGoldMin[idx]    = dis.readByte();
				itemGoldMax[idx]    = dis.readByte();
				itemFlags[idx]      = dis.readByte();
				itemExpGain[idx]    = dis.readByte();
			}

			// Path data follows directly, so it is read only if both tables loaded without error.
			readPaths(dis);
		} catch (Exception e) {
			return;
		}
		return;
	}

	public void readTiles(DataInputStream dis) {
		tileX      = null;
		tileY      = null;
		tileEffects = null;
		tileRewards = null;
		tileDone = null;

		try {
			// Unsigned, so 0 to 255 tiles. Each tile is five bytes: map id, x, y, effect type and
			// reward. The new tileDone starts all zero.
			tileCount = dis.readUnsignedByte();
			tileTypes = new byte[tileCount];
			tileX      = new byte[tileCount];
			tileY      = new byte[tileCount];
			tileEffects = new byte[tileCount];
			tileRewards = new byte[tileCount];
			tileDone = new byte[tileCount];

			for (int idx = 0; idx < tileCount; idx++) {
				tileTypes[idx] = dis.readByte();
				tileX[idx]      = dis.readByte();
				tileY[idx]      = dis.readByte();
				tileEffects[idx] = dis.readByte();
				tileRewards[idx] = dis.readByte();
			}

		} catch (Exception e) {
			return;
		}
		return;
	}

	/**
	 * Example: stepCount 3 reads 18 bytes into pathData after the pathPointCount shorts.
	 */
	public void readPaths(DataInputStream dis) {
		try {
			stepCount       = dis.readShort();
			pathPointCount = dis.readShort();
			pathPoints     = new short[pathPointCount];
			pathData       = new byte[stepCount * 6];

			for (int idx = 0; idx < pathPointCount; idx++) {
				pathPoints[idx] = dis.readShort();
			}

			for (int idx = 0; idx < stepCount * 6; idx++) {
				pathData[idx] = dis.readByte();
			}

		} catch (Exception e) {
			return;
		}
		return;
	}

	public boolean checkTileTrigger() {
		// Half-tile cells map to tiles by halving, e.g. cellX 7 is tile 3. Only the first unused
		// tile on the current map matches; false leaves the reward fields unchanged.
		int tx = cellX >> 1;
		int ty = cellY >> 1;

		for (int idx = 0; idx < tileCount; idx++) {
			if (tileX[idx] == tx && tileY[idx] == ty && tileDone[idx] == 0
					&& tileTypes[idx] == GameData.mapId) {
				tileIndex  = idx;
				rewardType = tileEffects[idx];
				rewardValue = tileRewards[idx];
				return true;
			}
		}

		return false;
	}

	public void applyReward() {
		// Rewards are stored as signed bytes, so adding 256 restores 0..255, e.g. -56 becomes 200.
		if (rewardValue < 0) {
			rewardValue += 256;
		}

		// Types 2 and 5 mark the tile used here, and applyTileEffect later marks types 0 and 1.
		// This method marks neither type 3 nor type 4.
		switch (rewardType) {
		default:
			break;

		case 0:
			game.scene.loadText(rewardValue);
			break;

		case 1:
			game.scene.startBattle(rewardValue);
			break;

		case 2:
			// When equipItem refuses the item, the message adds that it was discarded; the tile is
			// used up either way.
			if (equipItem(rewardValue)) {
				game.scene.showMessage("得到" + "木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ".substring(rewardValue * 5, rewardValue * 5 + 5));
			} else {
				game.scene.showMessage("得到" + "木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ".substring(rewardValue * 5, rewardValue * 5 + 5) + "无用,已丢弃。");
			}
			tileDone[tileIndex] = 1;
			break;

		case 3:
			game.scene.applyOutcome();
			break;

		case 4:
			game.scene.runScript(rewardValue);
			break;

		case 5:
			gold += rewardValue;
			game.scene.showMessage("得到" + rewardValue + " 两银子");
			tileDone[tileIndex] = 1;
			break;
		}
	}

	public int tick;

	/**
	 * While a script runs, input goes to advanceScript. Otherwise a text tile (type 0) or battle
	 * tile (type 1) is finished and marked used, and a battle also refreshes the view.
	 */
	public void applyTileEffect() {
		if (game.scene.scriptRunning) {
			game.scene.advanceScript();
			return;
		}

		switch (rewardType) {
		default:
			break;

		case 1:
			tileDone[tileIndex] = 1;
			game.view.refresh();
			break;

		case 0:
			game.scene.setState(0);
			tileDone[tileIndex] = 1;
			break;
		}
	}

	/**
	 * The tick advances even at the left edge, where cellX 0 stays put. A firing tile undoes the
	 * step, so event tiles are never stood on.
	 */
	public void moveLeft() {
		moveDirection = 0;
		advanceTick();
		if (cellX > 0) {
			cellX -= 1;
			if (checkTileTrigger()) {
				applyReward();
				cellX++;
			} else if (!game.map.isPassable(cellX >> 1, cellY >> 1)) {
				cellX++;
			}
		}
	}

	public void moveRight() {
		moveDirection = 1;
		advanceTick();
		// The last half-tile is map.width*2-1, e.g. cellX up to 19 for width 10.
		if (cellX < game.map.width * 2 - 1) {
			cellX += 1;
			if (checkTileTrigger()) {
				applyReward();
				cellX -= 1;
			} else if (!game.map.isPassable(cellX >> 1, cellY >> 1)) {
				cellX -= 1;
			}
		}
	}

	public void stepForward(){
        // Cycles 0..3 and moves the draw offset one pixel along facing, not moveDirection.
        animFrame++;
        animFrame %= 4 ; 
        switch(facing){
			case 0:
				offsetX--;
				break;
			case 1:
				offsetX++;
				break;
			case 2:
				offsetY++;
				break;
			case 3:
				offsetY--;
				break;
        }
    }


	public void moveDown() {
		moveDirection = 2;
		advanceTick();
		// Bounded by map.height*2-1, like moveRight on x.
		if (cellY < game.map.height * 2 - 1) {
			cellY += 1;
			if (checkTileTrigger()) {
				applyReward();
				cellY -= 1;
			} else if (!game.map.isPassable(cellX >> 1, cellY >> 1)) {
				cellY -= 1;
			}
		}
	}

	public void moveUp() {
		moveDirection = 3;
		advanceTick();
		// Mirrors moveLeft on the y axis.
		if (cellY > 0) {
			cellY -= 1;
			if (checkTileTrigger()) {
				applyReward();
				cellY += 1;
			} else if (!game.map.isPassable(cellX >> 1, cellY >> 1)) {
				cellY += 1;
			}
		}
	}

	public void advanceTick() {
		tick += 1;
		tick %= 4;
	}

	public int isoScreenX(int cx, int cy) {
		// (cx-cy)*16/2 equals (cx-cy)*8, shifted by (width*2-1)*8, and -8+8 cancels. For width 10,
		// cell (0,0) gives 152, (1,0) gives 160 and (0,1) gives 144.
		return (cx - cy) * 16 / 2 + ((game.map.width * 2 - 1) * 16 / 2) - 8
				+ 8;
	}

	public int isoScreenY(int cx, int cy) {
		// Computes (cx+cy)*4-22, e.g. cell (2,3) gives -2; a step on either axis moves 4 pixels
		// down.
		return (cx + cy) * 8 / 2 - 26 + 4;
	}

	public void gainFromBattle(){
		// rewardValue from the battle tile indexes the item tables. Experience comes from
		// itemGoldMax and gold from itemGoldMin, each passed to GameCanvas.random with bounds
		// value-1..value+2 and value-1..value+5. t=1 leaves the results unscaled, and battleCount
		// feeds difficultyTier.
		int t = 1;

		expGain = itemGoldMax[rewardValue];
		expGain = GameCanvas.random(expGain - 1 , expGain + 2) * t;
		goldGain = itemGoldMin[rewardValue];
		goldGain = GameCanvas.random(goldGain - 1 , goldGain + 5) * t;

		gold += goldGain;
		exp += expGain;
		battleCount++;
		
		game.view.refresh();
	}

	public boolean levelUp(){
		// All whole thresholds at the current level count at once. Example: level 2 with 45 exp
		// has threshold 20 and remainder 5, so 2 levels are gained, leaving level 4 with 5 exp.
		// Each stat gets one random roll times levelsGained, and HP and MP refill.
		if(exp < level * 10){
			return false;
		}else{
			int remainder = exp % (level * 10);
			levelsGained = (exp - remainder) / (level * 10);
			exp = remainder;
			level += levelsGained;

			hpGain = GameCanvas.random(8,12) * levelsGained;
			mpGain = GameCanvas.random(3,6) * levelsGained;
			attackGain = GameCanvas.random(1,3) * levelsGained;
			defenseGain = GameCanvas.random(1,3) * levelsGained;

			maxHp += hpGain;
			hp = maxHp;
			maxMp += mpGain;
			mp = maxMp;
			attack += attackGain;
			defense += defenseGain;
			
			return true;
		}
	}

	public void useItem(int type){
		// Effects are +40 HP, +90 HP, full HP, +30 MP, +80 MP and full MP, capped at the maximum.
		// A count of zero or less does nothing, and the count is spent before the effect.
		if(potionCounts[type] <= 0)
			return;
		potionCounts[type]--;
		switch(type){
		case 0:
			hp += 40;
			if(hp > maxHp)hp = maxHp;
			break;
		case 1:
			hp += 90;
			if(hp > maxHp)hp = maxHp;
			break;
		case 2:
			hp = maxHp;
			break;
		case 3:
			mp += 30;
			if(mp > maxMp)mp = maxMp;
			break;
		case 4:
			mp += 80;
			if(mp > maxMp)mp = maxMp;
			break;
		case 5:
			mp = maxMp;
			break;
		}
	}

	public void enterMap(int id, int x, int y){
		// The map loads before the position is set, so centerCamera runs with both the new map and
		// the new cell.
		game.map.load(id);
		cellX = x;
		cellY = y;
		game.scene.centerCamera();
	}

	public void saveState() {
		// Scalars are cast to byte or written as ints under fixed keys, so byte fields keep only 8
		// bits. Array loops take their lengths from SaveData.getCount, which must not exceed the
		// arrays. commit runs after every write.
		saveData.putByte((byte)1, 268500992);
		saveData.putByte((byte)cellX, 268500993);
		saveData.putByte((byte)cellY, 268500994);
		saveData.putByte((byte)moveDirection, 268500995);
		saveData.putByte((byte)level, 268500996);
		saveData.putInt(maxHp, 536936453, 0);
		saveData.putInt(hp, 536936455, 0);
		saveData.putInt(maxMp, 536936457, 0);
		saveData.putInt(mp, 536936459, 0);
		saveData.putInt(attack, 536936461, 0);
		saveData.putInt(defense, 536936463, 0);
		saveData.putInt(gold, 536936465, 0);
		saveData.putInt(exp, 536936467, 0);

		int n = saveData.getCount(268566549);
		for (int idx = 0; idx < n; idx++) {
			saveData.putInt(weaponSlots[idx], 268566549, idx);
		}

		n = saveData.getCount(268828695);
		for (int idx = 0; idx < n; idx++) {
			saveData.putInt(potionCounts[idx], 268828695, idx);
		}

		n = saveData.getCount(537133085);
		for (int idx = 0; idx < n; idx++) {
			saveData.putInt(armorSlots[idx], 537133085, idx);
		}

		n = saveData.getCount(278593573);
		for (int idx = 0; idx < n; idx++) {
			saveData.putInt(tileDone[idx], 278593573, idx);
		}

		saveData.putByte((byte)started, 268501184);
		saveData.putByte((byte)GameData.mapId, 268501185);
		saveData.putByte((byte)battleCount, 268501186);
		saveData.putByte((byte)kills, 268501187);
		saveData.putByte((byte)gems, 268501188);
		saveData.putByte((byte)rounds, 268501189);
		saveData.commit();
	}

	public void loadState() {
		// Reads back the same keys except the first marker. It then resets the map counter and
		// script flag, sets scene state 0x16 and enters the saved map; tileDone must already match
		// the tile table.
		cellX      = saveData.getByte(268500993);
		cellY      = saveData.getByte(268500994);
		moveDirection = saveData.getByte(268500995);
		level      = saveData.getByte(268500996);
		maxHp  = saveData.getInt(536936453, 0);
		hp     = saveData.getInt(536936455, 0);
		maxMp  = saveData.getInt(536936457, 0);
		mp     = saveData.getInt(536936459, 0);
		attack = saveData.getInt(536936461, 0);
		defense = saveData.getInt(536936463, 0);
		gold   = saveData.getInt(536936465, 0);
		exp    = saveData.getInt(536936467, 0);

		int n = saveData.getCount(268566549);
		for (int idx = 0; idx < n; idx++) {
			weaponSlots[idx] = saveData.getInt(268566549, idx);
		}

		n = saveData.getCount(268828695);
		for (int idx = 0; idx < n; idx++) {
			potionCounts[idx] = saveData.getInt(268828695, idx);
		}

		n = saveData.getCount(537133085);
		for (int idx = 0; idx < n; idx++) {
			armorSlots[idx] = saveData.getInt(537133085, idx);
		}

		n = saveData.getCount(278593573);
		for (int idx = 0; idx < n; idx++) {
			tileDone[idx] = (byte)saveData.getInt(278593573, idx);
		}

		started      = saveData.getByte(268501184);
		GameData.mapId = saveData.getByte(268501185);
		battleCount  = saveData.getByte(268501186);
		kills        = saveData.getByte(268501187);
		gems         = saveData.getByte(268501188);
		rounds       = saveData.getByte(268501189);
		game.map.counter = 0;
		game.scene.scriptRunning = false;
		game.scene.setState(0x16);
		enterMap(GameData.mapId, cellX, cellY);
		game.view.refresh();
		game.scene.player.refreshed = false;
	}

	public int difficultyTier(){
		// Thresholds are 20, 30, 45 and 60, so 35 battles give tier 2 and 60 or more give tier 4.
		if(battleCount < 20){
			return 0;
		}else if(battleCount < 0x1e){
			return 1;
		}else if(battleCount < 0x2d){
			return 2;
		}else if(battleCount < 0x3c){
			return 3;
		}
		return 4;
	}

	public void markTileDone(int tileType, int tx, int ty) {
		// Marks every match, not only the first, so duplicate tiles are all used up.
		for (int idx = 0; idx < tileCount; idx++) {
			if (tileX[idx] == tx && tileY[idx] == ty && tileTypes[idx] == tileType) {
				tileDone[idx] = 1;
			}
		}
	}

	public void markTileUndone(int tileType, int tx, int ty) {
		// Clears the flag so checkTileTrigger can fire these tiles again.
		for (int idx = 0; idx < tileCount; idx++) {
			if (tileX[idx] == tx && tileY[idx] == ty && tileTypes[idx] == tileType) {
				tileDone[idx] = 0;
			}
		}
	}

}
