/*
 * Runs a tile-map role-playing game's screen logic as a state machine keyed on `state`. `paint`,
 * `handleKey` and `update` each switch on that value: battle states 5 to 13, shop and dialog
 * states 15 to 19, a text box in 4, and script-driven states 21 to 24. Scripts are fixed-size byte
 * records that `executeCommand` interprets. Each command either chains straight on through
 * `advanceScript` or enters a state whose handler later calls `advanceScript`. Every state change
 * goes through `setState`, because it restarts the `frame` counter and the cursor that the
 * animations and menus depend on. Player data lives in `PlayerState`, and the camera and map
 * loading are in `sceneManager.mapView`.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one player, one optional battle terrain map and one running script. Only one screen is
 * active at a time, chosen by `state`.
 */
public class GameScene {
  /**
   * Numeric screen id. Assign it only through `setState` so that `frame`, `menuCursor` and the
   * per-state fields are reset together.
   */
  public int state;
  private Image sprite;
  public SceneManager sceneManager;
  /**
   * True from `runScript` until the script's record range is used up. While it is false,
   * `advanceScript` just returns to state 0.
   */
  public boolean scriptRunning= false;
  public PlayerState player;
  /**
   * Counts `update` calls since the last `setState`. The battle and level-up timelines compare
   * against its exact values.
   */
  private int frame;
  /**
   * `startBattle` and `startEncounter` set this, and `drawStatusBars` uses it as the full length
   * of the enemy bar.
   */
  public int maxEnemyHp;//最大生命
  public int enemyHp;//敌人生命
  public int enemyAttack;//敌人攻击
  public int enemyDefense;//敌人防御
  /**
   * Diameter in pixels of the ring that `drawRing` draws. During attacks it steps through 2, 4, 8
   * and 48.
   */
  private int effectSize=0;
  
  /**
   * Either 0 or 1. It selects image `eventValue*2+bodyOffset` and moves that image 4 px left and 4
   * px down.
   */
  private int bodyOffset;
  private int spriteX=102;//立绘X
  private int spriteY=43;//立绘Y
  private int weaponX=53;//武器X
  private int weaponY=78;//武器Y
  /**
   * Either 0 or 1. It selects image 8 or 9 for the weapon side and moves that image 4 px right and
   * 4 px up.
   */
  private int weaponOffset;
  public Image effectImage;//特效图
  
  /**
   * `setState(10)` starts this position at the weapon image's top-right corner. `update` then
   * moves it 5 px right and 5 px up on frames 5 to 8.
   */
  private int effectX;//特效X
  private int effectY;//特效Y
  /**
   * Skill row chosen in state 6. It is kept when state 10 begins, so the damage multiplier and the
   * number of effect copies both come from it.
   */
  private int selectedRow =0;
  private int menuCursor;
  /**
   * Equipment shop page, either 0 or 1. It selects the category label and adds `shopPage*6` to the
   * item index.
   */
  private int shopPage=0;
  
  /**
   * Stays 0 until `applyPlayerAttack` runs in the current attack state. A nonzero value blocks a
   * second hit and makes `drawBattle` add shake, the ring and the damage number.
   */
  private int damage;
  
  /**
   * Sliced two characters per menu slot with `i*2`. `skillNames` is sliced four characters per
   * skill, `categoryLabels` two per page and `potionLabels` six per item row.
   */
  private String battleMenuLabels= "攻击招式物品状态";
  private String skillNames= "佛动山河迎佛西天佛光普照万佛朝宗";
  private String categoryLabels= "武器盔甲";
  private String potionLabels="补充40体力补充90体力补充全部体力补充30内力补充80内力补充全部法力";
  
  /**
   * Chooses both the text that `drawShopDialog` shows and the branch that `handleDialogKey` takes
   * while in state 19.
   */
  public int dialogId=0;
  
  private Image weaponImage;
  
  private IsometricMap map;
  
  /**
   * Current line of the loaded text. `charOffset` is the position in `currentText` of the next
   * character to show, and `lineCharOffset` is that same position measured within the current
   * line.
   */
  private int lineIndex;
  private int charOffset;
  /**
   * Number of characters the last `drawTextBox` call showed. `handleTextKey` advances both offsets
   * by this amount.
   */
  private int visibleChars;
  private int lineCharOffset;
  private int lineCount;
  /**
   * Two bytes per text line. Byte `[2i]` is the line's length in characters, and byte `[2i+1]`
   * indexes the speaker name table in `drawTextBox`.
   */
  private byte[] lineLengths;
  private String currentText="";
  /**
   * Record indices into `player.scriptRecords`. `scriptEnd` is exclusive and `scriptPc` is the
   * record now executing.
   */
  private int scriptStart;
  private int scriptEnd;
  private int scriptPc;
  /**
   * Set by command 13 when its test passes. Command 14 then consumes it and skips one record.
   */
  private boolean conditionMet=false;
  /**
   * Target frame count for the delay in state 23, set by commands 9 and 11.
   */
  private int delayFrames=0;
  /**
   * Set by command 0. `direction` is used when `actionType` is 0, and `waitFrames` counts the
   * extra updates before the next command.
   */
  private int direction;
  private int waitFrames;
  private int actionType;
  private String message;
  
  /**
   * The `PlayerState` shares this scene's `SceneManager`.
   */
  public GameScene(SceneManager sceneManager) {
    this.sceneManager= sceneManager;
    player= new PlayerState(this.sceneManager);
  }
  
  /**
   * Every change resets `frame` and `menuCursor`, then prepares the fields that the new state
   * reads. Calling it with the current state restarts that state's timeline.
   */
  public void setState(int newState) {
    this.state= newState;
    this.frame= 0;
    this.menuCursor= 0;
    switch (this.state) {
      case 0:
        // Leaving to the map drops the battle images and terrain. The battle states draw with
        // `map`, so each battle must be entered through `startBattle` or `startEncounter`, which
        // create it again.
        this.sprite= null;
        this.map= null;
        break;
      case 5:
      case 7:
      case 8:
        // Clearing `damage` lets `applyPlayerAttack` run once more in the next attack, and
        // clearing `effectSize` hides the ring.
        damage= 0;
        effectSize= 0;
        bodyOffset= 0;
        weaponOffset= 0;
        break;
      case 4:
        // The text box starts over at the first character of the first line.
        lineIndex= 0;
        charOffset= 0;
        visibleChars= 0;
        lineCharOffset= 0;
        break;
      case 6:
        selectedRow= 0;
        break;
      case 9:
        break;
      case 10:
        bodyOffset= 0;
        weaponOffset= 0;
        damage= 0;
        effectSize= 0;
        // Reads `weaponImage`'s width and `effectImage`'s height, so both must already be set when
        // skill state 10 begins. `drawBattle` reloads `weaponImage` on every battle paint.
        effectX= weaponX+weaponImage.getWidth();
        effectY= weaponY - effectImage.getHeight();
        break;
      case 11:
        // Rewards are applied once, on entry to the victory screen, before `update` shows the
        // reward and level-up panels.
        SoundPlayer.stopPlaying();
        player.applyMonsterRewards();
        break;
      case 15:
        shopPage=0;
        break;
    }
  }
  
  /**
   * Draws the current state. States 24 and 22 also move logic forward from here: state 24 resumes
   * the script and state 22 loads map frames.
   */
  public void paint(Graphics g) {
    switch (state) {
      case 0:
      case 21:
      case 23:
        sceneManager.mapView.drawScene(g);
        break;
      case 7:
      case 8:
        map.drawTerrain(g);
        drawBattle(g);
        break;
      case 10:
        map.drawTerrain(g);
        drawBattle(g);
        // The skill projectile is visible only on frames 5 to 10, the same frames on which
        // `update` moves it and then grows the ring.
        if(frame>4&&frame<11) drawEffect(g);
        break;
      case 6:
        map.drawTerrain(g);
        drawBattle(g);
        drawBattleMenu(g);
        break;
      case 5:
        map.drawTerrain(g);
        drawBattle(g);
        drawBattleMenu(g);
        break;
      case 11:
      case 12:
        drawLevelUpPanel(g);
        break;
      case 4:
        sceneManager.mapView.drawScene(g);
        drawTextBox(g);
        break;
      case 9:
        // Game-over screen. `handleKey` sends key 21 here to scene 1.
        int y=64;
        sceneManager.drawFrame(g, 0,0, 176, 204);
        g.setColor(0);
        g.drawString("完了完了...",88, y, 17);
        g.drawString("死翘翘了~！",88, y+38, 17);
        sceneManager.drawRightKey(g,"返回菜单",0);
        break;
      case 3:
      case 13:
        player.drawStatus(g);
        break;
      case 24:
        // The message shows while `frame` is below 4, which `update` reaches after four calls. The
        // next paint then resumes the script, or returns to the map if no script is running.
        if(frame<4){
          sceneManager.mapView.drawScene(g);
          drawMessage(g);
        }
        else {
          if(scriptRunning){
            advanceScript();
          }
          else setState(0);
        }
        break;
      case 15:
      case 16:
        drawShop(g);
        break;
      case 17:
      case 18:
        drawItemMenu(g);
        break;
      case 22:
        sceneManager.fillScreen(g, 0xFFF9F4);
        sceneManager.mapView.loadNextFrame();
        g.setColor(0);
        g.drawString("场景读取中", 88, 102, 17);
        drawBar(g, 68, 129, 40, sceneManager.mapView.frameCount, sceneManager.mapView.frameIndex, 0xFFF9F4, 0);
        // Loading is driven from paint. Each repaint loads one more frame, and the script
        // continues only once progress reaches the total.
        if (sceneManager.mapView.frameIndex == sceneManager.mapView.frameCount){
          // The camera is centred on the player before the next script command runs, so that
          // command sees the newly loaded map in view.
          centerCamera();
          advanceScript();
        }
        break;
      case 19:
        sceneManager.mapView.drawScene(g);
        drawShopDialog(g);
        break;
    }
  }
  
  /**
   * Routes a key by state. Across the handlers, 56 and 6 move down, 50 and 1 move up, 20, 22 and
   * 53 confirm, and 21 goes back. Each such pair of codes is handled identically.
   */
  public void handleKey(int key) {
    switch (this.state) {
      case 0:
      handleMapKey(key);
      break;
      case 4:
      handleTextKey(key);
      break;
      case 5:
      handleBattleMenuKey(key);
      break;
      case 19:
      handleDialogKey(key);
      break;
      case 6:
      handleSkillKey(key);
      break;
      case 15:
      handleEquipmentShopKey(key);
      break;
      case 16:
      handleHerbShopKey(key);
      break;
      case 18:
      case 17:
      handleItemKey(key);
      break;
      case 9:
      // In game-over state 9, key 21 requests scene 1. In status state 13 it returns to the battle
      // menu, and in state 3 it requests scene 20.
      if (key == 21){
        sceneManager.requestScene(1);
      }
      break;
      case 13:
      if (key == 21){
        setState(5);
      }
      break;
      case 3:
      if (key == 21){
        sceneManager.requestScene(20);
      }
      break;
    }
  }
  
  /**
   * Shared by the in-battle item list (state 17) and the item list in state 18. Back goes to
   * battle menu 5 from state 17 and to scene 20 from state 18.
   */
  public void handleItemKey(int key) {
    switch (key){
      case 56:
      case 6:
      menuCursor= SceneManager.wrapNext(menuCursor, 6, true);
      break;
      case 50:
      case 1:
      menuCursor= SceneManager.wrapPrev(menuCursor, 6, true);
      break;
      case 53:
      case 22:
      case 20:
      if (menuCursor!=6){
        player.useItem(menuCursor);
      }
      else {
        if (state== 18){
          player.useItem(menuCursor);
        }
      }
      break;
      case 21:
      if (state== 18){
        sceneManager.requestScene(20);
      }
      if (state== 17){
        setState(5);
      }
      break;
    }
  }
  
  /**
   * Herb shop rows match `herbPrices` and `items` by index. For example, 50 gold and a price of 30
   * leaves 20 gold, adds one item to that row and shows dialog 7.
   */
  public void handleHerbShopKey(int key) {
    switch (key) {
      case 53:
      case 22:
      case 20: {
        // Each row buys one unit of that entry at the price in herbPrices.
        if (player.gold>= player.herbPrices[menuCursor]) {
          player.gold-= player.herbPrices[menuCursor];
          player.items[menuCursor]++ ;
          dialogId= 7;
        } else {
          dialogId= 8;
        }
        setState(19);
        break;
      }
      case 21: {
        dialogId= 4;
        setState(19);
        break;
      }
      case 56:
      case 6:
      menuCursor= SceneManager.wrapNext(menuCursor, 6, true);
      break;
      case 50:
      case 1:
      menuCursor= SceneManager.wrapPrev(menuCursor, 6, true);
      break;
    }
  }
  
  /**
   * Rows above `player.battleCount/3` are locked. For example, a battleCount of 7 gives 7/3 = 2,
   * so rows 0 to 2 can be chosen and bought. Cursor moves that would land on a locked row are
   * refused.
   */
  public void handleEquipmentShopKey(int key) {
    switch (key) {
      case 53:
      case 22:
      case 20: {
        if(menuCursor>player.battleCount/3){
          break;
        }
        // There are six entries per page. The price is twice equipmentValue[index], and the
        // same index selects the five-character name in drawShop.
        int index=shopPage*6+menuCursor;
        if (player.gold>= player.equipmentValue[index] * 2) {
          if (player.equipItem(index)) {
            player.gold-= player.equipmentValue[index] * 2;
            dialogId= 11;
          } else {
            dialogId= 9;
          }
        } else {
          dialogId= 10;
        }
        setState(19);
        break;
      }
      case 21: {
        dialogId= 6;
        setState(19);
        break;
      }
      case 56:
      case 6:
      int count=SceneManager.wrapNext(menuCursor, 6, false);
      if(count>player.battleCount /3) break;
      menuCursor=count;
      break;
      case 50:
      case 1:
      count= SceneManager.wrapPrev(menuCursor, 6, false);
      if(count>player.battleCount /3)  break;
      menuCursor=count;
      break;
      case 54:
      case 5:
      shopPage=SceneManager.wrapNext(shopPage, 2, true);
      break;
      case 52:
      case 2:
      shopPage=SceneManager.wrapPrev(shopPage, 2, true);
      break;
    }
  }
  
  /**
   * Each of the keys 51, 49, 55 and 57 moves the player one step and then recentres the camera on
   * the new position. Key 22 requests scene 20.
   */
  public void handleMapKey( int key) {
    switch(key){
      case 22:
      sceneManager.requestScene(20);
      break;
      case 51:
      player.moveUp();
      centerCamera();
      break;
      case 49:
      player.moveLeft();
      centerCamera();
      break;
      case 55:
      player.moveDown();
      centerCamera();
      break;
      case 57:
      player.moveRight();
      centerCamera();
      break;
    }
  }
  public void handleDialogKey( int key) {
    // dialogId selects which drawShopDialog text is showing. Key 22 answers the left button
    // and key 21 the right one.
    switch (this.dialogId) {
      // Dialogs 7 and 8 follow a herb purchase. The left key goes back to the herb list and the
      // right key shows farewell dialog 4 before leaving.
      case 7:
      case 8: {
        if (key ==  22) {
          setState(16);
        }
        if (key == 21){
          dialogId= 4;
          setState(19);
        }
        break;
      }
      case 4: {
        if (key == 21) {
          setState(0);
        }
        break;
      }
      // Dialogs 9, 10 and 11 follow an equipment attempt. The left key reopens the equipment shop
      // and the right key shows farewell dialog 6.
      case 10:
      case 9:
      case 11: {
        if (key == 22) {
          setState(15);
        }
        if (key == 21) {
          dialogId= 6;
          setState(19);
        }
        break;
      }
      case 12: {
        if (key == 22) {
          sceneManager.requestScene(1);
        }
        if (key == 21){
          sceneManager.requestScene(20);
        }
        break;
      }
      case 3: {
        if (key == 22) {
          setState(16);
        }
        if (key == 21) {
          setState(0);
        }
        break;
      }
      case 5: {
        if (key == 22) {
          setState(15);
        }
        if (key == 21) {
          setState(0);
        }
        break;
      }
      case 6: {
        if (key == 21) {
          setState(0);
        }
        break;
      }
      // Save prompt. Both keys request scene 20, but only the left key writes the save first.
      case 13: {
        if (key == 22) {
          player.saveState();
          sceneManager.requestScene(20);
        }
        if (key == 21){
          sceneManager.requestScene(20);
        }
        break;
      }
    }
  }
  
  /**
   * Slot 0 attacks (state 7), slot 1 opens skills (state 6, only when `skillCount` is nonzero),
   * slot 2 opens items (17) and slot 3 shows status (13).
   */
  public void handleBattleMenuKey(int key) {
    switch(key){
      case 53:
      case 22:
      case 20:{
        switch (this.menuCursor) {
          case 0: {
            setState(7);
            break;
          }
          case 1: {
            if(player.skillCount!=0){
              setState(6);
            }
            break;
          }
          case 2: {
            setState(17);
            break;
          }
          case 3: {
            setState(13);
            break;
          }
        }
      }
      break;
      case 56:
      case 6:
      case 54:
      case 5:
      this.menuCursor= SceneManager.wrapNext(this.menuCursor, 4, true);
      // Slot 1 is skipped until player.skillCount is nonzero. drawBattleMenu hides that slot
      // under the same test.
      if (player.skillCount== 0 && this.menuCursor== 1) {
        this.menuCursor= SceneManager.wrapNext(this.menuCursor, 4, true);
      }
      break;
      case 50:
      case 1:
      case 52:
      case 2:
      this.menuCursor= SceneManager.wrapPrev(this.menuCursor, 4, true);
      if (player.skillCount== 0 && this.menuCursor== 1) {
        this.menuCursor= SceneManager.wrapPrev(this.menuCursor, 4, true);
      }
      break;
    }
  }
  /**
   * Confirming with too little `mp` does nothing. For example, 15 mp against a cost of 20 returns
   * at once. Otherwise the cost is paid, the use is counted and skill animation state 10 begins.
   */
  public void handleSkillKey(int key){
    switch(key){
      case 22:
      case 20:
      case 53: {
        if (player.mp < player.skillMpCosts[selectedRow]){
          return;
        }
        player.mp -= player.skillMpCosts[selectedRow];
        player.skillUses[selectedRow]++;
        setState(10);
        break;
      }
      case 50:
      case 1:
      case 52:
      case 2:
      // Rows wrap over the first player.skillCount entries only.
      this.selectedRow= SceneManager.wrapPrev(this.selectedRow, player.skillCount, true);
      break;
      case 56:
      case 6:
      case 54:
      case 5:
      this.selectedRow= SceneManager.wrapNext(this.selectedRow, player.skillCount, true);
      break;
      case 21: {
        setState(5);
        
        break;
      }
    }
  }
  
  public void applyOutcome() {
    // eventValue 1 and 2 open dialogs 3 and 5; values 3 and 4 move the player to fixed map
    // positions.
    switch (this.player.eventValue){
      case 1:
      dialogId= 3;
      setState(19);
      break;
      case 2:
      dialogId= 5;
      setState(19);
      break;
      case 3:
      player.enterMap(1,56,56);
      break;
      case 4:
      player.enterMap(0,12,12);
      break;
    }
  }
  
  /**
   * Advances one tick. `frame` is incremented first, so the first update after `setState` sees
   * frame 1.
   */
  public void update() {
    frame++;
    switch(state){
      case 21:
      // The move below still runs on the update that advances the script, using actionType and
      // direction as the next command left them.
      if(waitFrames>0) waitFrames--;
      else advanceScript();
      if(actionType==0){//移动
        switch(direction){
          case 0:
          player.moveLeft();
          break;
          case 1:
          player.moveRight();
          break;
          case 2:
          player.moveDown();
          break;
          case 3:
          player.moveUp();
          break;
        }
        centerCamera();
      }
      else {//走路
        player.stepCompanion();
      }
      break;
      // This state adds a second increment per update, so the delay takes about half of
      // `delayFrames` updates. With `delayFrames` at 10, `frame` is 12 on the sixth update and the
      // script resumes. Resetting `player.tick` ends the pose that command 11 set.
      case 23://延时
      frame++;
      if(frame>delayFrames){
        delayFrames=0;
        player.tick=0;
        advanceScript();
      }
      break;
      // The reward panel stays up for 10 updates. Then either the level-up panel follows or the
      // event ends on the map.
      case 11: {
        if (frame>10) {
          if(player.levelUp()) setState(12);
          else {
            setState(0);
            player.finishEvent();
          }
        }
        break;
      }
      // The level-up panel lasts 20 updates, and `drawLevelUpPanel` reveals its stat lines at
      // frames 8, 10, 12 and 14.
      case 12: {
        if(frame>20){
          setState(0);
          player.finishEvent();
        }
        break;
      }
      // The skill timeline runs as follows. The weapon pose is raised from frame 4, and the
      // projectile flies on frames 5 to 8. The ring grows at frames 9, 11, 13 and 14, with damage
      // landing at frame 11. From frame 15 the battle goes to victory (11) or to the enemy's turn
      // (8).
      case 10: {
        if(frame>3){
          weaponOffset=1;
        }
        if(frame>4&&frame<9){
          effectX+=5;
          effectY-=5;
        }
        else if(frame>=9&&frame < 15){
          if(frame==9)effectSize=2;
          if(frame==11){
            effectSize=4;
            applyPlayerAttack();
          }
          if(frame==13)effectSize=8;
          if(frame==14)effectSize=48;
        }
        else if(frame>=15){
          if (this.enemyHp<= 0) {
            setState(11);
          } else {
            setState(8);
          }
        }
        break;
      }
      // In a normal attack, the weapon pose is raised on frames 2 and 3 and damage lands at frame
      // 4. The ring grows on frames 7 to 11, and the outcome is decided at frame 12.
      case 7:{
        if(frame<4){
          if(frame>1)weaponOffset=1;
        }
        else {
          weaponOffset=0;
        }
        if(frame==4) applyPlayerAttack();
        if(frame == 7) effectSize=2;
        if(frame == 8) effectSize=4;
        if(frame == 10) effectSize=8;
        if(frame == 11) effectSize=48;
        if(frame > 11) {
          if (this.enemyHp<= 0) {
            setState(11);
          } else {
            setState(8);
          }
        }
        break;
      }
      // The enemy's turn mirrors the normal attack using `bodyOffset`. If the player's hp drops to
      // 0 or below at frame 4, `applyPlayerAttack` switches to state 9 and this timeline stops.
      // Otherwise the battle menu returns at frame 12.
      case 8:{
        if(frame<4){
          if(frame>1 )bodyOffset=1;
        }
        else {
          bodyOffset=0;
        }
        if(frame==4) {
          applyPlayerAttack();
        }
        if(frame == 7) effectSize=2;
        if(frame == 8) effectSize=4;
        if(frame == 10) effectSize=8;
        if(frame == 11) effectSize=48;
        if(frame > 11) setState(5);
        break;
      }
    }
  }
  
  /**
   * Index 0 draws the player and any other value draws the companion. The screen position is the
   * map projection minus the camera offset. Animation frames 0 and 2 map to column 0, 1 stays 1
   * and 3 maps to column 2. Each column is a 16x26 cut, mirrored as `2-frames` for facings 1 and
   * 3. For example, frame 3 with facing 1 reads x = 0.
   */
  public void drawCharacter(Graphics g, int index) {
    int x,y,frames,type;
    Image face0, face1, face2, face3;
    if(index==0){
      x=player.toScreenX(player.tileX, player.tileY)-this.sceneManager.mapView.offsetX;
      y=player.toScreenY(player.tileX, player.tileY)-this.sceneManager.mapView.offsetY;
      frames=player.tick;
      type=player.moveDir;
      // Tick 4 is the pose that command 11 sets. It draws image 9 whole instead of a walk frame
      // and leaves it in `weaponImage`.
      if(frames==4){
        weaponImage=sceneManager.resourceReader.getImage(9);
        g.drawImage(weaponImage,x,y, 20);
        return;
      }
      face0=this.sceneManager.heroLeft;
      face1=this.sceneManager.heroRight;
      face2=this.sceneManager.heroDown;
      face3=this.sceneManager.heroUp;
    }
    else {
      x=player.toScreenX(player.companionX, player.companionY)-this.sceneManager.mapView.offsetX;
      y=player.toScreenY(player.companionX, player.companionY)-this.sceneManager.mapView.offsetY;
      frames=player.companionFrame;
      type=player.companionFacing;
      face0=this.sceneManager.companionLeft;
      face1=this.sceneManager.companionRight;
      face2=this.sceneManager.companionDown;
      face3=this.sceneManager.companionUp;
    }
    switch (frames){
      case 0:
      case 2:
      frames=0;
      break;
      case 3:
      frames=2;
      break;
    }
    switch (type){
      case 0:
        SceneManager.drawClipped(g, face0, x, y, 16*frames, 0, 16, 26);
        break;
      case 1:
        SceneManager.drawClipped(g, face1, x, y, 16*(2-frames), 0, 16, 26);
        break;
      case 2:
        SceneManager.drawClipped(g, face2, x, y, 16*frames, 0, 16, 26);
        break;
      case 3:
        SceneManager.drawClipped(g, face3, x, y, 16*(2-frames), 0, 16, 26);
        break;
    }
  }
  
  /**
   * Puts the player at (88, 102), the middle of the 176x204 screen, and keeps the offsets from
   * going below 0. For example, a player at x = 50 gives -38, which is clamped to 0. An axis is
   * left alone while mapView reports it clipped.
   */
  public void centerCamera(){
    int x=this.player.toScreenX(this.player.tileX, this.player.tileY);
    int y=this.player.toScreenY(this.player.tileX, this.player.tileY);
    if(!this.sceneManager.mapView.clippedLeft ){
      this.sceneManager.mapView.offsetX=x-88;
      if(this.sceneManager.mapView.offsetX<0) this.sceneManager.mapView.offsetX=0;
      if(this.sceneManager.mapView.offsetX>this.sceneManager.mapView.mapWidth*32-22) this.sceneManager.mapView.offsetX=this.sceneManager.mapView.mapWidth*32-176;
    }
    if(!this.sceneManager.mapView.clippedTop){
      this.sceneManager.mapView.offsetY=y-102;
      if(this.sceneManager.mapView.offsetY<0)this.sceneManager.mapView.offsetY=0;
      if(this.sceneManager.mapView.offsetY>this.sceneManager.mapView.mapHeight*16-22) this.sceneManager.mapView.offsetY=this.sceneManager.mapView.mapHeight*16-204;
    }
  }
  /**
   * Same centring as `centerCamera`, but for an arbitrary cell projected through mapView. Script
   * command 8 uses it.
   */
  public void centerCameraOn(int cellX,int cellY){
    int x=this.sceneManager.mapView.toScreenX(cellX, cellY);
    int y=this.sceneManager.mapView.toScreenY(cellX, cellY);
    if(!this.sceneManager.mapView.clippedLeft){
      this.sceneManager.mapView.offsetX=x-88;
      if(this.sceneManager.mapView.offsetX<0) this.sceneManager.mapView.offsetX=0;
      if(this.sceneManager.mapView.offsetX>this.sceneManager.mapView.mapWidth*32-22) this.sceneManager.mapView.offsetX=this.sceneManager.mapView.mapWidth*32-176;
    }
    if(!this.sceneManager.mapView.clippedTop){
      this.sceneManager.mapView.offsetY=y-102;
      if(this.sceneManager.mapView.offsetY<0)this.sceneManager.mapView.offsetY=0;
      if(this.sceneManager.mapView.offsetY>this.sceneManager.mapView.mapHeight*16-22) this.sceneManager.mapView.offsetY=this.sceneManager.mapView.mapHeight*16-204;
    }
  }
  /**
   * Draws four 44x25 slots along y = 139 and lifts the selected slot 4 px. In skill state 6 it
   * also lists `skillCount` names in a panel at (88, 2), one every 19 px, with the selected row in
   * blue.
   */
  public void drawBattleMenu( Graphics g) {
    int width=44, height=25;
    int y= 164-height;
    for (int i= 0; i < 4; i++ ) {
      int centerY= y;
      if (player.skillCount!=0||i!=1) {
        if (i== this.menuCursor) {
          centerY= y - 4;
        }
        sceneManager.drawSmallFrame( g, width*i, centerY, width, height);
        g.setColor(0);
        g.drawSubstring( this.battleMenuLabels, i* 2, 2, width*i+(width>> 1), centerY+4, 17);
      }
    }
    
    if (this.state== 6) {
      int x= 88, y2=2,width2=76, height2=84;
      sceneManager.drawFrame(g, x, y2, width2, height2);
      for (int i= 0; i < player.skillCount; i++) {
        if (i== selectedRow) {
          g.setColor(0x0000FF);
        } else {
          g.setColor(0);
        }
        g.drawSubstring( this.skillNames, i*4, 4, x+(width2>> 1), y2+i*19+4, 17);
      }
    }
  }
  /**
   * Reloads both battle images on every paint from the current offsets. Before the hit lands, it
   * draws only those images. Afterwards it adds shake of `frame%7-3` (from -3 to 3), a ring and
   * the damage number. Those go on the sprite side for player attacks (states 7 and 10) and on the
   * weapon side for enemy attacks (state 8).
   */
  public void drawBattle( Graphics g) {
    int ringColor=0;
    int spriteWidth,spriteHeight,targetX=0,targetY=0,sourceX=0,sourceY=0,weaponW=0,weaponH=0,flash=0,shake=0,shakeEnemy=0;
    
    weaponImage= null;
    weaponImage= sceneManager.resourceReader.getImage(8+weaponOffset);
    sprite= null;
    sprite= sceneManager.resourceReader.getImage(player.eventValue*2+bodyOffset);
    this.drawStatusBars(g, 164);
    if (this.state== 10) {
      // Skill attacks draw a light violet ring, and every other attack draws a black one.
      ringColor= 0xD3C8F4;
    }
    if(this.damage == 0) {
      g.drawImage(weaponImage, weaponX+weaponOffset*4, weaponY - weaponOffset*4, 20);
      g.drawImage(sprite,  spriteX - bodyOffset*4,spriteY+bodyOffset*4, 20);
      return;
    }
    // 常规攻打中
    spriteWidth= sprite.getWidth();
    spriteHeight= sprite.getHeight();
    weaponW= weaponImage.getWidth();
    weaponH= weaponImage.getHeight();
    flash= 0xFF0000;
    if(this.state == 7 || this.state == 10) {
      targetX= spriteX + spriteWidth - 8;
      targetY= weaponY - 8;
      sourceX= spriteX + (spriteWidth>> 1);
      sourceY= spriteY + (spriteHeight>> 1);
      shakeEnemy= this.frame % 7 - 3;
    }
    else if(this.state == 8) {
      targetX= weaponX;
      targetY= weaponY - 8;
      sourceX= weaponX + (weaponW>> 1);
      sourceY= weaponY + (weaponH>> 1);
      shake= this.frame % 7 - 3;
    }
    // 基础绘图
    g.drawImage(weaponImage, weaponX + shake + weaponOffset*4, weaponY - weaponOffset*4, 20);
    g.drawImage(sprite, spriteX + shakeEnemy - bodyOffset*4, spriteY + bodyOffset*4, 20);
    // 战斗效果
    drawRing(g, sourceX, sourceY, this.effectSize, ringColor);
    drawDamageText(g, targetX, targetY, flash);
  }
  
  private void drawRing(Graphics g, int x, int y, int size, int color){
    // Only the final 48 px ring is dotted.
    if(size>40){
      g.setStrokeStyle(Graphics.DOTTED);
    }
    else {
      g.setStrokeStyle(Graphics.SOLID);
    }
    g.setColor(color);
    g.drawArc(x-(size>>1), y-(size>>1), size, size, 0, 360);
  }
  
  /**
   * Draws the number twice, the second copy in black and offset 1 px down and to the right.
   */
  private void drawDamageText(Graphics g, int x, int y, int color) {
    g.setColor(color);
    g.drawString("-" + this.damage, x, y, 20);
    g.setColor(0);
    g.drawString("-" + this.damage, x+ 1, y+ 1, 20);
  }
  
  /**
   * The panel is 133x84 and sits at the bottom of the screen, at x = (176-133)>>1 = 21 and y =
   * 120. In state 12 the early returns reveal one more stat line every two frames.
   */
  private void drawLevelUpPanel(Graphics g) {
    int y= 204- 84;
    int width= 133;
    int x= (176- width)>> 1;
    this.sceneManager.drawFrame(g, x, y, width, 84);
    g.setColor(0);
    if (state==11){
      g.drawString( "获得经验值  "+player.expGain, 88, y + 14, 17);
      g.drawString( "获得银两  "+player.goldGain, 88, y + 34, 17);
    }
    else if (state==12) {
      y+= 6;
      // The old level is worked out as `level - levelUps`. For example, level 5 after 2 level-ups
      // shows "3-->5".
      g.drawString( "等级   "+(player.level- player.levelUps)+"-->"+player.level, 88, y+2, 17);
      y+= 20;
      if(frame<8) return;
      g.drawString( "生命 +"+player.hpUp, x+ 4, y, 20);
      if(frame<10) return;
      g.drawString( "内力 +"+player.mpUp, 88+ 4, y, 20);
      y+= 20;
      if(frame<12) return;
      g.drawString( "攻击 +"+player.attackUp, x+ 4, y, 20);
      if(frame<14) return;
      g.drawString( "防御 +"+player.defenseUp, 88+ 4, y, 20);
      y+= 20;
    }
  }
  
  /**
   * Herb state 16 lists six 21-px rows from y = 28. Equipment state 15 keeps y = 28 for the page
   * title, so its rows and highlight are shifted down one row (`menuCursor+1`). Locked rows are
   * not drawn.
   */
  public void drawShop(Graphics g) {
    this.sceneManager.drawFrame(g, 0, 0, 176, 204);
    int y= 28,width=160;
    g.setColor(0xCC6565);
    if (state== 16){
      g.fillRect((176-width)>> 1, y+menuCursor*21, width, 21);
      g.setColor(0);
      for(int i= 0; i<6; i++){
        g.drawSubstring( player.herbNames, i*4, 4, 44, y+i*21, 17);
        g.drawString( player.herbPrices[i]+" 两银子", 132, y+i*21, 17);
      }
      this.drawItemDetail(g);
    }
    if (this.state== 15) {
      g.fillRect((176-width)>> 1, y+(menuCursor+1)*21, width, 21);
      g.setColor(0);
      g.drawString(categoryLabels.substring(shopPage*2, shopPage*2+2)+"(4,6切换)", 88, y, 17);
      String equipNames="木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ";
      for (int i=0; i<6; i++){
        if (i> player.battleCount/3){
          continue;
        }
        int index=shopPage*6+i;
        // Names are fixed five-character slices, so index 7 reads characters 35 to 39.
        g.drawSubstring(equipNames, index*5, 5, 44, y+(i+1)*21, 17);
        g.drawString( player.equipmentValue[index]*2+"两银子",132, y+(i+1)*21, 17);
      }
    }
    this.sceneManager.drawLeftKey(g,"付钱",0);
    this.sceneManager.drawRightKey(g,"离开",0);
  }
  
  /**
   * Draws a 114x38 box under the highlighted row containing that item's six-character label. In
   * state 18 nothing is drawn for an item the player has none of.
   */
  public void drawItemDetail(Graphics g) {
    if (player.items[menuCursor]==0&&state==18){
      return;
    }
    int y=28;
    g.setColor(0);
    g.fillRect( 44, y+menuCursor*21+19, 114, 38);
    g.setColor( 0xFFFFFF);
    g.drawRect( 44, y+menuCursor*21+19, 114, 38);
    g.setColor(0xFFFF00);
    g.drawSubstring(potionLabels, 6*menuCursor, 6, 101, y+menuCursor*21+19+9, 17);
  }
  
  /**
   * Only rows with a count above 0 are printed, but they keep their fixed positions and the
   * highlight stays at `menuCursor`. When every count is 0, a notice replaces the detail box.
   */
  public void drawItemMenu(Graphics g) {
    this.sceneManager.drawFrame(g, 0, 0, 176, 204);
    int y=28, width=160;
    g.setColor(0xCC6565);
    g.fillRect((176-width)>> 1, y+menuCursor*21, width, 21);
    g.setColor(0);
    boolean flag= true;
    for(int i= 0; i<6; i++){
      if (player.items[i]>0){
        flag= false;
        g.drawSubstring( player.herbNames, i*4, 4, 44, y+i*21, 17);
        g.drawString( "数量 "+player.items[i], 132, y+i*21, 17);
      }
    }
    if(flag)
    g.drawString( "无任何可用物品", 88, y, 17);
    else this.drawItemDetail(g);
    this.sceneManager.drawLeftKey(g, "使用", 0);
    this.sceneManager.drawRightKey(g,"返回", 0);
  }
  
  public void drawShopDialog(Graphics g) {
    int width=176,height=65;
    int y= 204- height;
    this.sceneManager.drawFrame(g, (176-width)>> 1, y, width, height);
    g.setColor(0);
    switch(dialogId){
      case 3:
        g.drawString("小伙子,", 88, y+4, 17);
        g.drawString("想要买什么?", 88, y+4+19, 17);
        this.sceneManager.drawLeftKey(g, "购买", 0);
        this.sceneManager.drawRightKey(g,"离开",0);
        break;
      case 4:
        g.drawString("一定要做好准备,", 88, y+4, 17);
        g.drawString( "才可以上路!", 88, y+4+19, 17);
        this.sceneManager.drawRightKey(g, "离开",0);
        break;
      case 5:
        g.drawString("小伙子,", 88, y+4, 17);
        g.drawString("要买装备么?", 88, y+4+19, 17);
        this.sceneManager.drawLeftKey(g,"购买",0);
        this.sceneManager.drawRightKey(g,"离开",0);
        break;
      case 6:
        g.drawString("欢迎常来看看,", 88, y+4, 17);
        g.drawString("店家常进些新货的。", 88, y+4+19, 17);
        this.sceneManager.drawRightKey(g,"离开",0);
        break;
      case 7:
        g.drawString("多谢光顾，", 88, y+4, 17);
        g.drawString("还要什么吗?", 88, y+4+19, 17);
        this.sceneManager.drawLeftKey(g,"继续",0);
        this.sceneManager.drawRightKey(g,"离开",0);
        break;
      case 8:
        g.drawString("你的钱不够。", 88, y+4, 17);
        g.drawString("要点别的么?", 88, y+4+19, 17);
        this.sceneManager.drawLeftKey(g,"购买",0);
        this.sceneManager.drawRightKey(g,"离开",0);
        break;
      case 9:
        g.drawString("这个没你身上的好,", 88, y+4, 17);
        g.drawString( "我可是童叟无欺。", 88, y+4+19, 17);
        this.sceneManager.drawLeftKey(g,"继续", 0);
        this.sceneManager.drawRightKey(g,"离开",0);
        break;
      case 10:
        g.drawString( "你的钱不够,", 88, y+4, 17);
        g.drawString( "想办法赚点钱先吧。", 88, y+4+19, 17);
        this.sceneManager.drawLeftKey(g,"购买", 0);
        this.sceneManager.drawRightKey(g,"离开",0);
        break;
      case 11:
        g.drawString( "新装备已经覆盖了,", 88, y+4, 17);
        g.drawString( "旧装备", 88, y+4+19, 17);
        this.sceneManager.drawLeftKey(g, "继续", 0);
        this.sceneManager.drawRightKey(g,"离开",0);
        break;
      case 12:
        g.drawString( "阿星，", 88, y+4, 17);
        g.drawString( "要休息一会吗？", 88, y+4+19, 17);
        this.sceneManager.drawLeftKey(g,"离开",0);
        this.sceneManager.drawRightKey(g,"返回",0);
        break;
      case 13:
        g.drawString( "要把记录覆盖在", 88, y+4, 17);
        g.drawString( "原档案上吗？", 88, y+4+19, 17);
        this.sceneManager.drawLeftKey(g, "确定", 0);
        this.sceneManager.drawRightKey(g,"取消",0);
        break;
    }
  }
  /**
   * Draws `selectedRow+1` copies on a diagonal. Row 0 draws one copy, and row 3 draws four at
   * offsets 0, -6, +6 and -12.
   */
  public void drawEffect(Graphics g) {
    g.drawImage(this.effectImage, effectX, effectY, 20);
    if (this.selectedRow== 0) {
      return;
    }
    g.drawImage(this.effectImage, effectX - 6, effectY - 6, 20);
    if (this.selectedRow== 1) {
      return;
    }
    g.drawImage(this.effectImage, effectX + 6, effectY + 6, 20);
    if (this.selectedRow== 2) {
      return;
    }
    g.drawImage(this.effectImage, effectX - 12, effectY - 12, 20);
  }
  /**
   * Enemy stats come from the monster tables plus `battleCount/15`. For example, a battleCount of
   * 31 adds 2 to hp, attack and defense. The terrain map is built, the battle menu opens and
   * progress is saved.
   */
  public void startBattle(int monsterId) {
    player.eventValue= monsterId;
    SoundPlayer.stopPlaying();
    sprite= sceneManager.resourceReader.getImage(monsterId*4);
    int offset=player.battleCount/15;
    maxEnemyHp= player.monsterHp[monsterId]+offset;
    enemyHp= maxEnemyHp;
    enemyAttack= player.monsterAttack[monsterId]+offset;
    enemyDefense= player.monsterDefense[monsterId]+offset;
    map= new IsometricMap(4,6,6);
    setState(5);
    player.saveData.save();
  }
  /**
   * Like `startBattle`, but the stats come from the caller. The hp is used as given, while attack
   * and defense still get the `battleCount/15` bonus.
   */
  public void startEncounter(int type, int hp, int atk, int def) {
    player.eventValue= type;
    SoundPlayer.stopPlaying();
    this.sprite= this.sceneManager.resourceReader.getImage(type*4);
    int offset=player.battleCount/15;
    maxEnemyHp= hp;
    enemyHp= hp;
    enemyAttack= atk+offset;
    enemyDefense= def+offset;
    this.map= new IsometricMap(4,6,6);
    this.setState(5);
    player.saveData.save();
  }
  
  /**
   * Runs at most once per attack state, because a nonzero `damage` returns early until `setState`
   * clears it. Damage is the attacker's value minus the defender's, with a minimum of 1. For
   * example, attack 20 against defense 14 deals 6, and a skill on row 2 multiplies that by 4 to
   * deal 24.
   */
  private void applyPlayerAttack() {
    if(damage != 0) return;
    if(state == 7){
      if (this.player.attack>this.enemyDefense){
        damage= this.player.attack-this.enemyDefense;
      } else{
        damage= 1;
      }
      this.enemyHp-= damage;
    } else if(state == 8){
      if (this.enemyAttack>this.player.defense) {
        this.damage = this.enemyAttack-this.player.defense;
      } else {
        this.damage = 1;
      }
      this.player.hp -= this.damage;
      if (player.hp<= 0) {
        SoundPlayer.stopPlaying();
        this.setState(9);
      }
    } else if(state == 10){
      if (this.player.attack>this.enemyDefense) {
        this.damage = this.player.attack-this.enemyDefense;
      } else {
        this.damage = 1;
      }
      damage*= this.selectedRow+2;
      this.enemyHp-= damage;
    }
  }
  /**
   * Draws a 40-px-high frame at height y. The player's hp and mp bars sit at x = 16 and the enemy
   * hp bar at x = 120.
   */
  public void drawStatusBars(Graphics g, int y) {
    int width=40;
    sceneManager.drawFrame(g, 0, y, 176, 40);
    drawBar(g, 16, y+8, width, this.player.maxHp, player.hp, 0xFFFFFF, 0xFF0000);
    drawBar(g, 16, y+24, width, this.player.maxMp, player.mp, 0xFFFFFF, 0x0000FF);
    drawBar(g, 160-width, y+8, width, this.maxEnemyHp, this.enemyHp, 0xFFFFFF, 0xFF0000);
  }
  /**
   * The fill is `value*width/max`, truncated. For example, 30 of 70 on a 40-px bar fills 17 px.
   * Nothing is drawn when `max` is 0 or less or `value` is negative.
   */
  public void drawBar(Graphics g, int x, int y, int width, int max, int value, int bgColor, int fillColor) {
    if (max <= 0) return;
    if (value<0){
      return;
    }
    int filled= value * width / max;
    int barHeight = 6;
    
    g.setColor( 0x000000);
    g.drawRect( x, y, width, barHeight);
    g.setColor(bgColor);
    g.fillRect(x, y, width, barHeight);
    g.setColor(fillColor);
    g.fillRect(x, y, filled, barHeight);
  }
  
  /**
   * Records the text id in `eventValue` and enters state 4, which resets the line counters, before
   * the text is read.
   */
  public void loadText(int textIndex) {
    player.eventValue= textIndex;
    setState(4);
    currentText= readText(textIndex);
  }
  /**
   * Resource "/t" is laid out as follows: an entry count byte, a line-record count short, then
   * 6-byte entries (first line, line count, text offset, text length), then 2-byte line records,
   * then the text bytes. Reading an entry fills `lineCount` and `lineLengths`, then the text is
   * decoded as UTF-8. Any exception makes it return null.
   */
  private String readText(int textId){
    DataInputStream dis= null;
    String result=null;
    try {
      dis= new DataInputStream("".getClass().getResourceAsStream("/t"));
      int entryCount= dis.readUnsignedByte();
      int lineRecordCount= dis.readUnsignedShort();
      // Entries are 6 bytes each, so id 2 skips 12 bytes to reach its own entry.
      dis.skip(textId*6);
      
      int firstLine= dis.readUnsignedByte();
      lineCount= dis.readByte();
      int textSkip= dis.readUnsignedShort();
      int textBytesLen= dis.readUnsignedShort();
      
      dis.skip((entryCount-textId-1)*6);
      
      lineLengths= new byte[lineCount*2];
      dis.skip(firstLine*2);
      dis.read(lineLengths);
      
      // Skips the remaining line records, so that `textSkip` is counted from the start of the text
      // area.
      dis.skip((lineRecordCount-firstLine-lineCount)*2);
      currentText="";
      dis.skip(textSkip);
      
      byte[] bytes= new byte[textBytesLen];
      dis.read(bytes);
      result= new String(bytes, 0, bytes.length, "UTF-8");
    }catch (Exception e) {
    }finally {
      try {
        dis.close();
      }catch (Exception e) {
      }
    }
    return result;
  }
  /**
   * The speaker tab sits above the box and takes its name from four-character slices chosen by
   * `lineLengths[2i+1]`. At most two rows of 9 characters are drawn. For example, a 20-character
   * line first shows 9 + 9 (`visibleChars` 18), and the next page shows the last 2.
   */
  private void drawTextBox(Graphics g) {
    int textX=4,startY=146,width=76;
    this.sceneManager.drawFrame(g, 0, startY, 176, 58);
    int x=1;
    int nameY= startY- 19- 2;
    g.setColor(0x6B4338);
    g.fillRect(x + 1, nameY + 1, width - 2, 21);
    g.setColor(0);
    g.drawRoundRect(x, nameY, width - 1, 20, 2, 2);
    g.setColor(0xFFFFFF);
    String names= "道士  阿星  系统  农夫  书生  壮汉  小二  小女孩 老爷爷 张角  关羽  张飞  刘备  诸葛亮 守城士兵年青女子甘妹妹 老板娘 玉面书生青裙  三人同声公司员工";
    int nameOffset= this.lineLengths[(lineIndex<<1)+1]*4;
    g.drawSubstring(names, nameOffset, 4, x + 3, nameY+2, 20);
    g.setColor(0);
    byte len= lineLengths[lineIndex<<1];
    visibleChars= 0;
    int drawLen= 9;
    if((len- this.lineCharOffset)< drawLen) {
      drawLen= len- this.lineCharOffset;
    }
    visibleChars+= drawLen;
    g.drawSubstring( this.currentText, this.charOffset, drawLen, textX+2, startY+4+6, 20);
    int nextOffset= this.charOffset+ drawLen;
    int nextLineOffset= this.lineCharOffset+ drawLen;
    if(len== nextLineOffset) {
      return;
    }
    int secondLen= 9;
    if((len- nextLineOffset)< secondLen) {
      secondLen= len- nextLineOffset;
    }
    visibleChars+= secondLen;
    g.drawSubstring(this.currentText, nextOffset, secondLen, textX+2, startY+4+6+19, 20);
  }
  /**
   * Confirm steps past what was shown. Once the line's length is reached, the next line begins at
   * offset 0 within that line, while `charOffset` keeps running through the whole text.
   */
  private void handleTextKey(int keyCode) {
    switch (keyCode) {
      case 20:
      case 53: {
        this.charOffset+= this.visibleChars;
        this.lineCharOffset+= this.visibleChars;
        // After the last line the event ends in finishEvent. Key 21 ends it at once,
        // skipping the rest of the text.
        if(this.lineCharOffset>= this.lineLengths[this.lineIndex<<1]){
          this.lineCharOffset= 0;
          this.lineIndex++;
          if(this.lineIndex>= this.lineCount) {
            player.finishEvent();
          }
        }
        break;
      }
      case 21: {
        player.finishEvent();
        break;
      }
    }
  }
  /**
   * A script is the range of records from scriptStarts[script] up to the next script's start, or
   * up to scriptRecordCount for the last script. When command 12 calls this, it replaces the
   * current range, and nothing returns to the calling script.
   */
  public void runScript(int script){
    this.scriptRunning= true;
    this.conditionMet=false;
    this.scriptStart= player.scriptStarts[script];
    this.scriptPc= scriptStart;
    if(script == player.scriptCount-1) {
      scriptEnd= this.player.scriptRecordCount;
    } else {
      scriptEnd= this.player.scriptStarts[script+1];
    }
    // The first record runs immediately, inside this call.
    executeCommand(this.scriptPc);
  }
  /**
   * Called when a command or state has finished, to move on to the next record. Running past
   * `scriptEnd` clears the range, returns to the map and stops the script.
   */
  public void advanceScript(){
    if(!this.scriptRunning){
      this.setState(0);
      System.out.println("end script");
      return;
    }
    this.scriptPc++;
    if(this.scriptPc>= this.scriptEnd){
      this.scriptEnd=0;
      this.scriptStart=0;
      this.scriptPc=0;
      this.setState(0);
      this.scriptRunning=false;
    }
    else {
      executeCommand(this.scriptPc);
    }
  }
  /**
   * Each script command is a 6-byte record in player.scriptRecords. param1 is read as unsigned
   * (0..255), while param2..param4 stay signed bytes. Commands that end with advanceScript move
   * straight on. The others hand control to a state (text, battle, map load, move, delay,
   * message), and that state's handler advances the script later.
   */
  public void executeCommand(int index){
    int type=player.scriptRecords[index*6];
    int param1=player.scriptRecords[index*6+1];
    // Turns the signed byte into the range 0 to 255. For example, -56 becomes 200.
    if(param1<0) param1+=256;
    byte param2=player.scriptRecords[index*6+2];
    byte param3=player.scriptRecords[index*6+3];
    byte param4=player.scriptRecords[index*6+4];
    switch(type){
      case 0:{
        // Action 0 moves the player in `direction` on every update in state 21, and any other
        // action steps the companion. The move repeats `waitFrames+1` times. For example, `param3`
        // = 3 gives 7 moves.
        actionType=param1;
        direction=param2;
        waitFrames=param3*2;
        if(param1==1) player.companionFacing=param2;
        setState(21);
        break;
      }
      case 1:
      loadText(param1);
      break;
      case 2:
      startBattle(param1);
      break;
      case 3:{
        // Restarting the frame index makes state 22's paint reload the map one frame at a time.
        sceneManager.mapView.frameIndex=0;
        this.setState(22);
        // IsometricMap.stageIndex holds the id of the map being loaded. Commands 4 and 26 read it later.
        IsometricMap.stageIndex=param1;
        break;
      }
      case 4:{
        String names= this.sceneManager.mapView.mapNames;
        // Map names are fixed three-character slices of mapNames.
        int startIndex=IsometricMap.stageIndex*3;
        showMessage(names.substring(startIndex,startIndex+3));
        
        break;
      }
      case 5:
      switch(param1){
        case 0:
        // Only `param1` 0 resets the player. Any other value just continues.
        this.player.reset();
        break;
      }
      advanceScript();
      break;
      case 6:{
        // The tile parameters are doubled into the player's cell coordinates. For example, tile 5
        // becomes cell 10.
        player.enterMap(param1, param2*2, param3*2);
        advanceScript();
        break;
      }
      case 7:{
        centerCamera();
        advanceScript();
        break;
      }
      case 8:{
        centerCameraOn(param1,param2);
        advanceScript();
        break;
      }
      case 9:
        delayFrames=param1;
        setState(23);
        break;
      case 10:{
        player.moveDir=param1;
        advanceScript();
        break;
      }
      case 11:{
        // The player shows the tick-4 pose for the length of a 10-frame delay, and state 23 clears
        // it afterwards.
        player.tick=4;
        delayFrames=10;
        setState(23);
        break;
      }
      case 12:
      runScript(param1);
      break;
      case 13:{
        // Tests the value chosen by `param1` (0 when `param1` is unknown) using comparison mode
        // `param2`. On failure the extra `scriptPc++` skips one record. With records 13, A, 14, B,
        // a pass runs A and then 14 skips B, and a failure skips A and 14 then lets B run.
        int value=0;
        switch(param1){
          case 0:
          value=player.equipSlots[0];
          break;
          case 1:
          value=player.equipSlots[1];
          break;
          case 2:
          value=player.getBattleTier();
          break;
          case 3:
          value=this.player.wins;
          break;
          case 4:
          value=this.player.losses;
          break;
          case 5:
          value=this.player.escapes;
          break;
        }
        if(compareValue(value, param2,param3)){
          this.conditionMet=true;
        }
        else scriptPc++;
        advanceScript();
        break;
      }
      case 14:{
        if(conditionMet){
          conditionMet=false;
          scriptPc++;
        }
        advanceScript();
        break;
      }
      case 15:{//设置事件
        player.markEventDone(param1,param2,param3);
        advanceScript();
        break;
      }
      case 16:
      startEncounter(param1,param2,param3,param4);
      break;
      case 17:{//拥有同伴
        this.player.hasCompanion=true;
        // The companion's tile parameters are doubled into cells, in the same way as command 6.
        this.player.companionX=param1*2;
        this.player.companionY=param2*2;
        this.player.companionFacing=param3;
        this.player.companionFrame=0;
        advanceScript();
        break;
      }
      case 18:
      this.player.hasCompanion=false;
      advanceScript();
      break;
      case 19:{//直接对白
        // Shows a text entry as a centred message rather than in the text box. `readText` still
        // overwrites `lineCount` and `lineLengths`.
        String content=readText(param1);
        showMessage(content);
        break;
      }
      case 20:{
        player.markEventPending(param1,param2,param3);
        advanceScript();
        break;
      }
      case 21:{
        // Unlocks the next skill and names it from the matching four-character slice. For example,
        // when `skillCount` becomes 2, characters 4 to 7 are shown.
        player.skillCount++;
       showMessage("悟得"+this.skillNames.substring((player.skillCount-1)*4,player.skillCount*4));
        break;
      }
      case 22:{
        // The script moves on before scene 18 is requested.
        this.advanceScript();
        this.sceneManager.requestScene(18);
        break;
      }
      case 23:{//补全HP和MP
        this.player.hp=player.maxHp;
        this.player.mp=player.maxMp;
        advanceScript();
        break;
      }
      case 24:{//加值
        addValue(param1,param2);
        advanceScript();
        break;
      }
      case 25:{//减值
        addValue(param1,-param2);
        advanceScript();
        break;
      }
      case 26:{
        // This converts the player's cells back to tiles and steps one tile in moveDir (0
        // x-1, 1 x+1, 2 y+1, 3 y-1). It then marks that tile on the current map.
        int x= player.tileX>>1;
        int y= player.tileY>>1;
        switch(player.moveDir){
          case 0:
          x--;
          break;
          case 1:
          x++;
          break;
          case 2:
          y++;
          break;
          case 3:
          y--;
          break;
        }
        player.markEventDone(IsometricMap.stageIndex, x, y);
        advanceScript();
        break;
      }
    }
  }
  /**
   * Keys 3, 4 and 5 are the same counters that command 13 tests. Command 25 passes a negated
   * amount to subtract, and any other key changes nothing.
   */
  private void addValue(int key,int value){
    switch(key){
      case 3: {
        player.wins+=value;
        break ;
      }
      case 4: {
        player.losses+=value;
        break ;
      }
      case 5: {
        player.escapes+=value;
        break ;
      }
    }
  }
  /**
   * Mode 0 tests greater, mode 1 equal and mode 2 less. Any other mode passes.
   */
  private boolean compareValue(int value, int mode,int operand){
    switch(mode){
      case 0:
      return (value>operand);
      case 1:
      return (value==operand);
      case 2:
      return (value<operand);
    }
    return true;
  }
  /**
   * State 24 shows the text for four updates, and then paint resumes the script.
   */
  public void showMessage(String content){
    this.message=null;
    this.message=content;
    setState(24);
  }
  /**
   * Wraps the text at seven characters per row. For 17 characters there are 2 full rows plus 3
   * characters, so the frame is 133 by (2+3)*19 = 95. A 5-character message gets a 115x57 frame.
   * The frame is centred, and rows start 19 px below its top.
   */
  public void drawMessage(Graphics g){
    int len= message.length();
    int rowLength= 7;
    int lastRowLength= len%rowLength;
    int fullRows= (len-lastRowLength)/rowLength;
    int w,h;
    if(fullRows==0){
      w=23*lastRowLength;
      h=57;
    }
    else {
      w=133;
      h=(fullRows+3)*19;
    }
    sceneManager.drawFrame(g, ((176-w)>>1), ((204-h)>>1), w, h);
    g.setColor(0);
    for(int i=0;i<fullRows;i++){
      g.drawSubstring(this.message, i*rowLength, rowLength, 88, ((204-h)>>1) +(i+1)*19, 17);
    }
    if(lastRowLength!=0) g.drawSubstring(this.message, fullRows*rowLength, lastRowLength, 88, ((204-h)>>1)+(fullRows+1)*19, 17);
  }
}
