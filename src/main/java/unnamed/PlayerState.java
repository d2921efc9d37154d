/*
 * Keeps the hero's stats, tile position and inventory, along with per-map tables of equipment,
 * monsters, events and script records read from DataInputStreams. Each move method steps the tile
 * position tentatively. checkEvent then looks for a pending event in the player's map cell, and
 * applyEvent hands it to the scene's gameState; finishEvent later marks text and battle events
 * done or advances a running script. Battle rewards go through applyMonsterRewards and then
 * levelUp. saveState and loadState copy the same fields to and from SaveData under fixed keys, and
 * the event methods index the arrays built by loadEvents up to eventCount.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player stats, position and inventory, plus the equipment, monster, script and event tables
 * loaded for the map. Saves and restores through SaveData.
 */
public class PlayerState {
    /**
     * Shared scene object, used for drawing helpers, gameState, mapView and resourceReader.
     */
    public SceneManager game;
    public boolean hasCompanion = false;
    /**
     * Companion position and animation; stepCompanion moves it by companionFacing using the same
     * direction codes as moveDir.
     */
    public int companionX;
    public int companionY;
    public int companionFacing;
    public int companionFrame;
    /**
     * Position in half-cell units: the map cell is tileX >> 1, and the value stays within
     * 0..mapWidth*2-1 (tileY likewise with mapHeight). For example, tileX 7 lies in cell 3.
     */
    public int tileX;
    public int tileY;
    /**
     * Last direction tried: 0 left, 1 right, 2 down, 3 up.
     */
    public int moveDir;
    public int tick;
    public int level;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    public int attack;
    public int defense;
    public int gold;
    public int exp;
    /**
     * Item id held in each slot: slot 0 feeds attack and slot 1 feeds defense, and 100 marks the
     * slot as empty.
     */
    public int[] equipSlots = {100, 100};
    public int wins;
    public int losses;
    public int escapes;
    /**
     * Count of each of the six consumables, indexed like useItem's cases and like herbNames and
     * herbPrices.
     */
    public int[] items = {1, 0, 0, 1, 0, 0};
    public int[] skillUses = {0, 0, 0, 0};
    /**
     * MP cost per skill, paired by index with skillUses.
     */
    public int[] skillMpCosts = {5, 10, 15, 20};
    public int skillCount = 0;
    /**
     * Incremented once per applyMonsterRewards call; getBattleTier reads it, and it is saved as a
     * single byte.
     */
    public int battleCount = 0;
    public SaveData saveData;
    /**
     * Eight two-character labels packed together; drawStatus reads label k from offset k*2.
     */
    private String labels = "等级生命银两内力攻击防御武器铠甲";
    public int monsterCount;
    /**
     * Parallel monster tables indexed by monster id, each monsterCount long and filled by
     * loadMapData.
     */
    public short[] monsterHp;
    public byte[] monsterAttack;
    public byte[] monsterDefense;
    public byte[] monsterMinHeal;
    public byte[] monsterMaxHeal;
    public byte[] monsterGold;
    public byte[] monsterExp;
    public byte[] monsterFlags;
    public byte[] monsterExtra;
    public int equipmentCount;
    /**
     * Parallel equipment tables indexed by item id; equipItem treats a higher id as a better item
     * for the same slot.
     */
    public byte[] equipmentSlot;
    public byte[] equipmentVariant;
    public byte[] equipmentValue;
    public int eventCount;
    /**
     * Parallel event tables: eventStage is matched against IsometricMap.stageIndex, eventX/eventY
     * are map cells, and eventDone is 0 for pending and 1 for done.
     */
    public byte[] eventStage;
    public byte[] eventX;
    public byte[] eventY;
    public byte[] eventAction;
    public byte[] eventParam;
    public byte[] eventDone;
    public Image[] monsterImages;
    public int scriptRecordCount;
    public int scriptCount;
    /**
     * Script start offsets and the flat record bytes, six bytes per record, filled by loadScripts.
     */
    public short[] scriptStarts;
    public byte[] scriptRecords;
    /**
     * The event last found by checkEvent; applyEvent, finishEvent and applyMonsterRewards read
     * these three fields afterwards.
     */
    public int eventIndex;
    public int eventKind;
    public int eventValue;
    /**
     * Results of the last reward and level-up, kept in fields so other code can display them.
     */
    public int goldGain;
    public int expGain;
    public int levelUps;
    public int hpUp;
    public int mpUp;
    public int attackUp;
    public int defenseUp;
    /**
     * Six names, each padded to four characters, so entry k starts at k*4; herbPrices uses the
     * same order.
     */
    public String herbNames = "药草  金创药 大还丹 定神丹 还神丹 灵芝  ";
    public int[] herbPrices = {4, 8, 30, 15, 30, 60};

    /**
     * Creates its own SaveData; the stats stay zero until reset or loadState fills them.
     */
    public PlayerState(SceneManager game) {
        this.game = game;
        this.saveData = new SaveData();
    }

    /**
     * Draws a two-column sheet: the left values start at x 33 and the right values at x 111, with
     * rows every 15 pixels from y 5 (level, HP, exp, then gold/MP and attack/defense). The
     * equipment rows sit at y 118 and 133.
     */
    public void drawStatus(Graphics graphics) {
        this.game.drawFrame(graphics, 0, 0, 176, 208);
        byte left = 5;
        byte valueX = 28;
        // 28 + 88 - 10 = 106, so left + rightX places the right-column values at x 111.
        int rightX = valueX + 88 - 10;
        int top = 5;
        graphics.setColor(0);
        graphics.drawSubstring(this.labels, 0, 2, left, top, 20);
        graphics.drawSubstring(this.labels, 2, 2, left, top + 14 + 1, 20);
        graphics.drawString("经验", left, top + 28 + 2, 20);

        int row;
        int labelX;
        // Labels 2..5 go two per row: row 2 draws at (5, 50), row 3 at (83, 50), row 4 at (5, 65)
        // and row 5 at (83, 65), matching the value rows below.
        for(row = 2; row < 6; ++row) {
            labelX = row % 2 * 78 + left;
            graphics.drawSubstring(this.labels, row * 2, 2, labelX, ((row >> 1) + 2) * 15 + top, 20);
        }

        for(row = 6; row < 8; ++row) {
            graphics.drawSubstring(this.labels, row * 2, 2, left, 118 + (row - 6) * 15, 20);
        }

        int y = top;
        graphics.drawString(this.level + "", left + valueX, y, 20);
        graphics.drawString(this.hp + "/" + this.maxHp, left + valueX, y += 15, 20);
        // Experience is shown against level*10, the same threshold levelUp uses.
        graphics.drawString(this.exp + "/" + this.level * 10, left + valueX, y += 15, 20);
        graphics.drawString(this.gold + "", left + valueX, y += 15, 20);
        graphics.drawString(this.mp + "/" + this.maxMp, left + rightX, y, 20);
        graphics.drawString(this.attack + "", left + valueX, y += 15, 20);
        graphics.drawString(this.defense + "", left + rightX, y, 20);
        y += 15;
        y += 15;

        // The name table holds five characters per item, so slot id k is drawn from offset k*5.
        // Any id outside the loaded equipment table gets the fallback text instead.
        for(int slot = 0; slot < 2; ++slot) {
            if (this.equipSlots[slot] >= 0 && this.equipSlots[slot] < this.equipmentCount) {
                graphics.drawSubstring("木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ", this.equipSlots[slot] * 5, 5, left + 28, 118 + slot * 15, 20);
            } else {
                graphics.drawString("未装备", left + valueX, 118 + slot * 15, 20);
            }
        }

        this.game.drawRightKey(graphics, "返回", 0);
    }

    /**
     * Returns false, with no stats changed, when the id is outside the table or the slot already
     * holds an equal or higher id. applyEvent uses the result to pick its message.
     */
    public boolean equipItem(int itemId) {
        if (itemId < 0) {
            return false;
        } else if (itemId >= this.equipmentCount) {
            return false;
        } else {
            // equipmentSlot of the item picks the slot it goes into. Only slot 0 changes attack
            // and only slot 1 changes defense; any other slot value changes neither.
            byte slot = this.equipmentSlot[itemId];
            // 100 marks an empty slot; only a better (higher) item replaces the current one
            if (this.equipSlots[slot] >= itemId && this.equipSlots[slot] != 100) {
                return false;
            } else {
                // The stat moves by the difference between the two items' values, so the old
                // item's bonus is removed. For example, replacing a slot-0 item of value 8 with
                // one of value 12 raises attack by 4.
                byte newValue = this.equipmentValue[itemId];
                byte oldValue;
                if (this.equipSlots[slot] == 100) {
                    oldValue = 0;
                } else {
                    oldValue = this.equipmentValue[this.equipSlots[slot]];
                }

                switch(slot) {
                case 0:
                    this.attack = this.attack + newValue - oldValue;
                    break;
                case 1:
                    this.defense = this.defense + newValue - oldValue;
                }

                this.equipSlots[slot] = itemId;
                return true;
            }
        }
    }

    /**
     * Sets new-game stats and inventory. It leaves tileX, tileY and the stage alone, so
     * centerCamera centres on the current position.
     */
    public void reset() {
        this.maxHp = 60;
        this.hp = 60;
        this.maxMp = 20;
        this.mp = 20;
        this.level = 1;
        this.attack = 20;
        this.defense = 5;
        this.game.gameState.scriptRunning = false;
        this.game.gameState.player.hasCompanion = false;
        this.gold = 10;
        this.tick = 0;
        this.battleCount = 0;
        this.exp = 0;
        this.wins = 0;
        this.losses = 0;
        this.escapes = 0;

        int index;
        // The counts are zeroed first, then items 0 and 3 get one each, the same as the field's
        // initial contents.
        for(index = 0; index < 6; ++index) {
            this.items[index] = 0;
        }

        this.items[0] = 1;
        this.items[3] = 1;

        for(index = 0; index < 2; ++index) {
            this.equipSlots[index] = 100;
            this.skillUses[index] = 0;
        }

        this.skillCount = 1;

        // Clearing every done flag lets all loaded events fire again.
        for(index = 0; index < this.eventCount; ++index) {
            this.eventDone[index] = 0;
        }

        this.game.gameState.scriptRunning = false;
        this.game.gameState.centerCamera();
    }

    /**
     * Reads, in order: an equipment count byte and one short per item, a monster count byte and
     * ten bytes per monster, then the script block. Any exception ends loading silently, leaving
     * the arrays allocated so far partly filled.
     */
    public void loadMapData(DataInputStream stream) {
        try {
            // The count is a signed byte, so at most 127 entries are read.
            this.equipmentCount = stream.readByte();
            this.equipmentSlot = new byte[this.equipmentCount];
            this.equipmentVariant = new byte[this.equipmentCount];
            this.equipmentValue = new byte[this.equipmentCount];

            int index;
            short packed;
            for(index = 0; index < this.equipmentCount; ++index) {
                packed = stream.readShort();
                // Each item is one big-endian short: bits 12-15 give the slot (sign-extended by
                // the shift), bits 7-11 the variant and bits 0-6 the value. Example: 0x1285 gives
                // slot 1, variant 5, value 5.
                this.equipmentSlot[index] = (byte)(packed >> 12);
                this.equipmentVariant[index] = (byte)(packed >> 7 & 31);
                this.equipmentValue[index] = (byte)(packed & 127);
            }

            this.monsterCount = stream.readByte();
            this.monsterImages = new Image[this.monsterCount];
            this.monsterHp = new short[this.monsterCount];
            this.monsterAttack = new byte[this.monsterCount];
            this.monsterDefense = new byte[this.monsterCount];
            this.monsterMinHeal = new byte[this.monsterCount];
            this.monsterMaxHeal = new byte[this.monsterCount];
            this.monsterGold = new byte[this.monsterCount];
            this.monsterExp = new byte[this.monsterCount];
            this.monsterFlags = new byte[this.monsterCount];
            this.monsterExtra = new byte[this.monsterCount];

            for(index = 0; index < this.monsterCount; ++index) {
                // Monster images are taken at every fourth resource index (0, 4, 8, ...), one per
                // monster.
                this.monsterImages[index] = this.game.resourceReader.getImage(index * 4);
                // Per-monster layout: a short for HP followed by eight single bytes, in the order
                // below.
                this.monsterHp[index] = stream.readShort();
                this.monsterAttack[index] = stream.readByte();
                this.monsterDefense[index] = stream.readByte();
                this.monsterMinHeal[index] = stream.readByte();
                this.monsterMaxHeal[index] = stream.readByte();
                this.monsterGold[index] = stream.readByte();
                this.monsterExp[index] = stream.readByte();
                this.monsterFlags[index] = stream.readByte();
                this.monsterExtra[index] = stream.readByte();
            }

            // The scripts follow the monsters in the same stream, so this call must stay last.
            this.loadScripts(stream);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads an unsigned count (0..255) and then five bytes per event. eventDone is freshly
     * allocated, so every loaded event starts pending; as in loadMapData, a read failure is
     * ignored.
     */
    public void loadEvents(DataInputStream stream) {
        this.eventX = null;
        this.eventY = null;
        this.eventAction = null;
        this.eventParam = null;
        this.eventDone = null;

        try {
            this.eventCount = stream.readUnsignedByte();
            this.eventStage = new byte[this.eventCount];
            this.eventX = new byte[this.eventCount];
            this.eventY = new byte[this.eventCount];
            this.eventAction = new byte[this.eventCount];
            this.eventParam = new byte[this.eventCount];
            this.eventDone = new byte[this.eventCount];

            for(int index = 0; index < this.eventCount; ++index) {
                this.eventStage[index] = stream.readByte();
                this.eventX[index] = stream.readByte();
                this.eventY[index] = stream.readByte();
                this.eventAction[index] = stream.readByte();
                this.eventParam[index] = stream.readByte();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reads the record count, then the script count, then the start table and the records. For
     * example, 3 scripts and 10 records take 2 + 2 + 3*2 + 60 = 70 bytes.
     */
    public void loadScripts(DataInputStream stream) {
        try {
            // In the stream, the script starts come before the records, with six bytes per
            // record.
            this.scriptRecordCount = stream.readShort();
            this.scriptCount = stream.readShort();
            this.scriptStarts = new short[this.scriptCount];
            this.scriptRecords = new byte[6 * this.scriptRecordCount];

            int index;
            for(index = 0; index < this.scriptCount; ++index) {
                this.scriptStarts[index] = stream.readShort();
            }

            for(index = 0; index < this.scriptRecordCount * 6; ++index) {
                this.scriptRecords[index] = stream.readByte();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns the first event in table order that sits in the player's cell, is still pending and
     * belongs to the current stage. For example, tile (9, 4) checks cell (4, 2).
     */
    public boolean checkEvent() {
        int cellX = this.tileX >> 1;
        int cellY = this.tileY >> 1;

        for(int index = 0; index < this.eventCount; ++index) {
            if (this.eventX[index] == cellX && this.eventY[index] == cellY && this.eventDone[index] == 0 && this.eventStage[index] == IsometricMap.stageIndex) {
                this.eventIndex = index;
                this.eventKind = this.eventAction[index];
                this.eventValue = this.eventParam[index];
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the event found by checkEvent. Only kinds 2 and 5 mark the event done here; kinds 0 and
     * 1 are marked done in finishEvent.
     */
    public void applyEvent() {
        // the parameter is stored as a signed byte
        if (this.eventValue < 0) {
            // For example, a stored byte of -56 becomes 200.
            this.eventValue += 256;
        }

        // Kind 0 loads text, 1 starts a battle, 2 offers equipment, 3 applies an outcome, 4 runs a
        // script and 5 adds gold; any other kind does nothing.
        switch(this.eventKind) {
        case 0:
            this.game.gameState.loadText(this.eventValue);
            break;
        case 1:
            this.game.gameState.startBattle(this.eventValue);
            break;
        case 2:
            // Both messages take the item's name from the same five-character table drawStatus
            // uses. The second adds a discard suffix when equipItem refused the item.
            if (this.equipItem(this.eventValue)) {
                this.game.gameState.showMessage("得到" + "木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ".substring(this.eventValue * 5, this.eventValue * 5 + 5));
            } else {
                this.game.gameState.showMessage("得到" + "木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ".substring(this.eventValue * 5, this.eventValue * 5 + 5) + "无用,已丢弃。");
            }

            // Set whether the item was kept or refused, so the pickup does not repeat.
            this.eventDone[this.eventIndex] = 1;
            break;
        case 3:
            this.game.gameState.applyOutcome();
            break;
        case 4:
            this.game.gameState.runScript(this.eventValue);
            break;
        case 5:
            // Because the parameter was converted from a signed byte, a single gold event can add
            // up to 255.
            this.gold += this.eventValue;
            this.game.gameState.showMessage("得到" + this.eventValue + " 两银子");
            this.eventDone[this.eventIndex] = 1;
        }

    }

    /**
     * While a script is running, this advances the script and marks nothing. Otherwise kind 0
     * switches gameState to state 0 and marks the event done, kind 1 marks it done, and every
     * other kind returns untouched.
     */
    public void finishEvent() {
        if (this.game.gameState.scriptRunning) {
            this.game.gameState.advanceScript();
        } else {
            switch(this.eventKind) {
            case 0:
                this.game.gameState.setState(0);
                this.eventDone[this.eventIndex] = 1;
            default:
                return;
            case 1:
                this.eventDone[this.eventIndex] = 1;
                return;
            }
        }
    }

    /**
     * Each move method follows the same pattern. The tick advances even when the edge blocks the
     * move. The step is taken first; if an event is there, it is applied and the step undone, so
     * the player stays beside the event cell. Otherwise an unwalkable cell undoes the step. Events
     * are checked before walkability, so they also fire on unwalkable cells.
     */
    public void moveLeft() {
        this.moveDir = 0;
        this.advanceTick();
        if (this.tileX > 0) {
            --this.tileX;
            if (this.checkEvent()) {
                this.applyEvent();
                ++this.tileX;
            } else if (!this.game.mapView.isWalkable(this.tileX >> 1, this.tileY >> 1)) {
                ++this.tileX;
            }
        }

    }

    public void moveRight() {
        this.moveDir = 1;
        this.advanceTick();
        // Each map cell spans two tile steps, so the last tile index is mapWidth*2 - 1.
        if (this.tileX < this.game.mapView.mapWidth * 2 - 1) {
            ++this.tileX;
            if (this.checkEvent()) {
                this.applyEvent();
                --this.tileX;
            } else if (!this.game.mapView.isWalkable(this.tileX >> 1, this.tileY >> 1)) {
                --this.tileX;
            }
        }

    }

    /**
     * The frame cycles 0..3, and the position moves one unit per call with no edge or walkability
     * check.
     */
    public void stepCompanion() {
        ++this.companionFrame;
        this.companionFrame %= 4;
        switch(this.companionFacing) {
        case 0:
            --this.companionX;
            break;
        case 1:
            ++this.companionX;
            break;
        case 2:
            ++this.companionY;
            break;
        case 3:
            --this.companionY;
        }

    }

    public void moveDown() {
        this.moveDir = 2;
        this.advanceTick();
        if (this.tileY < this.game.mapView.mapHeight * 2 - 1) {
            ++this.tileY;
            if (this.checkEvent()) {
                this.applyEvent();
                --this.tileY;
            } else if (!this.game.mapView.isWalkable(this.tileX >> 1, this.tileY >> 1)) {
                --this.tileY;
            }
        }

    }

    public void moveUp() {
        this.moveDir = 3;
        this.advanceTick();
        if (this.tileY > 0) {
            --this.tileY;
            if (this.checkEvent()) {
                this.applyEvent();
                ++this.tileY;
            } else if (!this.game.mapView.isWalkable(this.tileX >> 1, this.tileY >> 1)) {
                ++this.tileY;
            }
        }

    }

    /**
     * Animation counter cycling 0, 1, 2, 3 on every move attempt.
     */
    public void advanceTick() {
        ++this.tick;
        this.tick %= 4;
    }

    /**
     * Isometric projection. The two tileWidth >> 1 terms cancel, leaving (column - row)*8 +
     * (mapWidth*2 - 1)*8. With mapWidth 10, column 3 and row 1, that is 16 + 152 = 168.
     */
    public int toScreenX(int column, int row) {
        byte tileWidth = 16;

        return (column - row) * tileWidth / 2 + (this.game.mapView.mapWidth * 2 - 1) * tileWidth / 2 - (tileWidth >> 1) + (tileWidth >> 1);
    }

    public int toScreenY(int column, int row) {
        byte tileHeight = 8;
        byte offsetY = 26;

        // This works out to (column + row)*4 - 22; for example, column 3 and row 1 give 16 - 22 =
        // -6.
        return (column + row) * tileHeight / 2 - offsetY + (tileHeight >> 1);
    }

    /**
     * eventValue is used here as a monster index. monsterExp is randomised into experience and
     * monsterGold into gold; battleCount rises once per call and feeds getBattleTier.
     */
    public void applyMonsterRewards() {
        int multiplier = 1;
        // The monster's experience byte is spread to a random value between one below and two
        // above it via SceneManager.randomInt. Gold is spread from one below to five above.
        this.expGain = this.monsterExp[this.eventValue];
        this.expGain = SceneManager.randomInt(this.expGain - 1, this.expGain + 2) * multiplier;
        this.goldGain = this.monsterGold[this.eventValue];
        this.goldGain = SceneManager.randomInt(this.goldGain - 1, this.goldGain + 5) * multiplier;
        this.gold += this.goldGain;
        this.exp += this.expGain;
        ++this.battleCount;
    }

    /**
     * Uses the current level's threshold (level*10) for every level gained, and on success
     * restores HP and MP to the new maximums. For example, level 2 with exp 45: the threshold is
     * 20, the remainder 5, so levelUps is 2 and the result is level 4 with exp 5. Each stat's
     * random gain is drawn once and multiplied by levelUps.
     */
    public boolean levelUp() {
        if (this.exp < this.level * 10) {
            return false;
        } else {
            int remainder = this.exp % (this.level * 10);
            this.levelUps = (this.exp - remainder) / (this.level * 10);
            this.exp = remainder;
            this.level += this.levelUps;
            this.hpUp = SceneManager.randomInt(8, 12) * this.levelUps;
            this.mpUp = SceneManager.randomInt(3, 6) * this.levelUps;
            this.attackUp = SceneManager.randomInt(1, 3) * this.levelUps;
            this.defenseUp = SceneManager.randomInt(1, 3) * this.levelUps;
            this.maxHp += this.hpUp;
            this.hp = this.maxHp;
            this.maxMp += this.mpUp;
            this.mp = this.maxMp;
            this.attack += this.attackUp;
            this.defense += this.defenseUp;
            return true;
        }
    }

    /**
     * Does nothing when the count is zero. Otherwise it spends one item first: 0 and 1 heal 40 and
     * 90 HP, 2 fully heals, 3 and 4 restore 30 and 80 MP, and 5 fully restores MP. Partial heals
     * are capped, so HP 50/60 plus 40 ends at 60.
     */
    public void useItem(int itemIndex) {
        if (this.items[itemIndex] > 0) {
            --this.items[itemIndex];
            switch(itemIndex) {
            case 0:
                this.hp += 40;
                if (this.hp > this.maxHp) {
                    this.hp = this.maxHp;
                }
                break;
            case 1:
                this.hp += 90;
                if (this.hp > this.maxHp) {
                    this.hp = this.maxHp;
                }
                break;
            case 2:
                this.hp = this.maxHp;
                break;
            case 3:
                this.mp += 30;
                if (this.mp > this.maxMp) {
                    this.mp = this.maxMp;
                }
                break;
            case 4:
                this.mp += 80;
                if (this.mp > this.maxMp) {
                    this.mp = this.maxMp;
                }
                break;
            case 5:
                this.mp = this.maxMp;
            }

        }
    }

    /**
     * The map view is switched to the stage before the tile is set, and centerCamera runs last so
     * it uses the new tile.
     */
    public void enterMap(int stage, int x, int y) {
        this.game.mapView.onStep(stage);
        this.tileX = x;
        this.tileY = y;
        this.game.gameState.centerCamera();
    }

    /**
     * Writes a marker byte of 1, then each field under its own key. Fields written with writeByte
     * are cast to byte, so only their low eight bits are kept.
     */
    public void saveState() {
        this.saveData.writeByte((byte)1, 268500992);
        this.saveData.writeByte((byte)this.tileX, 268500993);
        this.saveData.writeByte((byte)this.tileY, 268500994);
        this.saveData.writeByte((byte)this.moveDir, 268500995);
        this.saveData.writeByte((byte)this.level, 268500996);
        this.saveData.writePacked(this.maxHp, 536936453, 0);
        this.saveData.writePacked(this.hp, 536936455, 0);
        this.saveData.writePacked(this.maxMp, 536936457, 0);
        this.saveData.writePacked(this.mp, 536936459, 0);
        this.saveData.writePacked(this.attack, 536936461, 0);
        this.saveData.writePacked(this.defense, 536936463, 0);
        this.saveData.writePacked(this.gold, 536936465, 0);
        this.saveData.writePacked(this.exp, 536936467, 0);
        // The loop length comes from SaveData's count for the key, not from the Java array's
        // length, and loadState relies on the same counts.
        int count = this.saveData.getCount(268566549);

        for(int index = 0; index < count; ++index) {
            this.saveData.writePacked(this.equipSlots[index], 268566549, index);
        }

        count = this.saveData.getCount(268828695);

        for(int index = 0; index < count; ++index) {
            this.saveData.writePacked(this.items[index], 268828695, index);
        }

        count = this.saveData.getCount(537133085);

        for(int index = 0; index < count; ++index) {
            this.saveData.writePacked(this.skillUses[index], 537133085, index);
        }

        count = this.saveData.getCount(278593573);

        for(int index = 0; index < count; ++index) {
            this.saveData.writePacked(this.eventDone[index], 278593573, index);
        }

        this.saveData.writeByte((byte)this.skillCount, 268501184);
        this.saveData.writeByte((byte)IsometricMap.stageIndex, 268501185);
        this.saveData.writeByte((byte)this.battleCount, 268501186);
        this.saveData.writeByte((byte)this.wins, 268501187);
        this.saveData.writeByte((byte)this.losses, 268501188);
        this.saveData.writeByte((byte)this.escapes, 268501189);
        // Nothing is persisted until this call.
        this.saveData.save();
    }

    /**
     * Restores the fields in the order saveState wrote them. It then resets the map frame, stops
     * any script, switches gameState to state 22 and re-enters the saved stage at the saved tile.
     * The marker byte is not read here.
     */
    public void loadState() {
        this.tileX = this.saveData.readByte(268500993);
        this.tileY = this.saveData.readByte(268500994);
        this.moveDir = this.saveData.readByte(268500995);
        this.level = this.saveData.readByte(268500996);
        this.maxHp = this.saveData.readPacked(536936453, 0);
        this.hp = this.saveData.readPacked(536936455, 0);
        this.maxMp = this.saveData.readPacked(536936457, 0);
        this.mp = this.saveData.readPacked(536936459, 0);
        this.attack = this.saveData.readPacked(536936461, 0);
        this.defense = this.saveData.readPacked(536936463, 0);
        this.gold = this.saveData.readPacked(536936465, 0);
        this.exp = this.saveData.readPacked(536936467, 0);
        int count = this.saveData.getCount(268566549);

        for(int index = 0; index < count; ++index) {
            this.equipSlots[index] = this.saveData.readPacked(268566549, index);
        }

        count = this.saveData.getCount(268828695);

        for(int index = 0; index < count; ++index) {
            this.items[index] = this.saveData.readPacked(268828695, index);
        }

        count = this.saveData.getCount(537133085);

        for(int index = 0; index < count; ++index) {
            this.skillUses[index] = this.saveData.readPacked(537133085, index);
        }

        count = this.saveData.getCount(278593573);

        for(int index = 0; index < count; ++index) {
            // Done flags were saved as packed ints and are narrowed back to byte.
            this.eventDone[index] = (byte)this.saveData.readPacked(278593573, index);
        }

        this.skillCount = this.saveData.readByte(268501184);
        IsometricMap.stageIndex = this.saveData.readByte(268501185);
        this.battleCount = this.saveData.readByte(268501186);
        this.wins = this.saveData.readByte(268501187);
        this.losses = this.saveData.readByte(268501188);
        this.escapes = this.saveData.readByte(268501189);
        this.game.mapView.frameIndex = 0;
        this.game.gameState.scriptRunning = false;
        this.game.gameState.setState(22);
        this.enterMap(IsometricMap.stageIndex, this.tileX, this.tileY);
        this.game.gameState.player.hasCompanion = false;
    }

    /**
     * Maps battleCount to tiers: below 20 gives 0, 20..29 gives 1, 30..44 gives 2, 45..59 gives 3,
     * and 60 or more gives 4. For example, 37 battles give tier 2.
     */
    public int getBattleTier() {
        if (this.battleCount < 20) {
            return 0;
        } else if (this.battleCount < 30) {
            return 1;
        } else if (this.battleCount < 45) {
            return 2;
        } else {
            return this.battleCount < 60 ? 3 : 4;
        }
    }

    /**
     * Marks every event matching the given stage and cell, not only the first. The stage is passed
     * in rather than read from IsometricMap, so events on other stages can be changed.
     */
    public void markEventDone(int stage, int cellX, int cellY) {
        for(int index = 0; index < this.eventCount; ++index) {
            if (this.eventX[index] == cellX && this.eventY[index] == cellY && this.eventStage[index] == stage) {
                this.eventDone[index] = 1;
            }
        }

    }

    /**
     * The reverse of markEventDone: matching events become pending, so checkEvent can fire them
     * again.
     */
    public void markEventPending(int stage, int cellX, int cellY) {
        for(int index = 0; index < this.eventCount; ++index) {
            if (this.eventX[index] == cellX && this.eventY[index] == cellY && this.eventStage[index] == stage) {
                this.eventDone[index] = 0;
            }
        }

    }
}
