/*
 * Draws an isometric tile map on a 176x208 screen, then map entities, event markers and the two
 * characters in depth order. loadFrames must run first, because it sets frameCount and the
 * per-frame offset tables. A map then loads one step at a time: every loadNextFrame call advances
 * frameIndex by one. The first call reads the stage's tiles, frame flags and entity list and finds
 * the stage's event range. Each call loads the images of its frame if that frame is flagged.
 * drawScene paints the tiles and usually calls drawObjects, which shares the heroInFront and
 * companionInFront flags with drawCoverLayers.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IsometricMap {
    // 地图宽度
    public int mapWidth = 32;
    
    // 地图高度
    public int mapHeight = 32;
    
    // 可行走地块标志
    public static byte[] walkableFlags = {1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    // 绘制时X偏移
    public int offsetX;
    
    // 绘制时Y偏移
    public int offsetY;
    
    // 地图瓦片纹理
    public static Image tileSheet;
    
    // 事件标记图标
    public Image markerImage;
    
    // 实体数量
    private int entryCount;
    
    // 各帧是否需要加载图像的标志
    private byte[] frameFlags;
    
    // 实体列坐标
    private byte[] cellColumns;
    
    // 实体行坐标
    private byte[] cellRows;
    
    // 实体所用帧编号
    private byte[] spriteIndices;
    
    // 实体朝向
    private byte[] spriteSides;
    
    // 帧数量
    public int frameCount;
    
    // 帧X偏移
    private byte[] xOffsets;
    
    // 帧Y偏移
    private byte[] yOffsets;
    
    // 帧高度偏移
    private byte[] heightOffsets;
    
    // 地名文本
    public String mapNames = "涿县 七里坡江南 大青山河北 辽东 大雪山雪山顶";
    
    // 当前地图编号
    public static int stageIndex;
    
    // 地图瓦片数据
    public byte[] tileMap;
    
    // 实体帧图像，后半部分对应另一朝向
    public Image[] frameImages;

    /**
     * Set when the map's projected origin is narrower than the screen; in that case offsetX is
     * made negative so the map shifts right toward the centre.
     */
    public boolean clippedLeft = false;
    public boolean clippedTop = false;
    private SceneManager owner;
    /**
     * Counts the frames that loadNextFrame has handled; when it equals frameCount, loading is
     * done, and a value of 0 makes the next call reread the map file.
     */
    public int frameIndex = 0;
    /**
     * True while the hero has not yet been placed behind some entity in the current drawObjects
     * pass; drawCoverLayers clears it.
     */
    public boolean heroInFront = true;
    public boolean companionInFront = true;
    /**
     * firstEvent and lastEvent form the half-open range of player event slots that belong to
     * stageIndex.
     */
    public int firstEvent = 0;
    public int lastEvent = 0;
          
    public IsometricMap(SceneManager owner) {
        this.owner = owner;
    }

    /**
     * Stored tile values are one-based because every reader subtracts 1, so each cell gets
     * tileIndex + 1. Example for offsets: width and height 4 give originX 112, so offsetX is -32,
     * and originY 64, so offsetY is -72 + 20 = -52.
     */
    public IsometricMap(int tileIndex, int width, int height) {
        // 初始化地图尺寸
        mapWidth = width;
        mapHeight = height;
        
        // 创建纯色瓦片填充
        tileMap = null;
        tileMap = new byte[mapWidth * mapHeight];
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                tileMap[y * mapWidth + x] = (byte)(tileIndex + 1);
            }
        }
        
        // 计算画面置中坐标原点
        int originX = toScreenX(mapWidth, 0);
        int originY = toScreenY(mapWidth, mapHeight);
        offsetX = (originX - 176) >> 1;
        offsetY = ((originY - 208) >> 1) + 20;
    }
    
    /**
     * Uses the same projection as toScreenX and toScreenY, written as *32/2. The sheet has 4
     * columns of 32x15 cells, so tile index 6 reads from source (64, 15).
     */
    public void drawTerrain(Graphics g) {
        // 清屏背景
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        
        // 循环绘制地图瓦片
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // 计算瓦片屏幕坐标
                int screenX = (x - y) * 32 / 2 + (mapWidth - 1) * 32 / 2 - offsetX;
                int screenY = (x + y) * 16 / 2 - offsetY;
                int tileIndex = tileMap[y * mapWidth + x] - 1;
                
                // 屏幕可见区域检查
                if (screenX > -32 && screenX < 176 && screenY > -16 && screenY < 208) {
                    // 计算瓦片纹理坐标
                    int texX = tileIndex % 4;
                    int texY = (tileIndex - texX) / 4;
                    SceneManager.drawClipped(g, tileSheet, screenX, screenY, texX * 32, texY * 15, 32, 15);
                }
            }
        }
    }
    
    /**
     * Reads a count byte, then three signed bytes per frame; a read error is swallowed and leaves
     * the arrays partly filled.
     */
    public void loadFrames(DataInputStream stream) {
        try {
            // 读取总帧数
            frameCount = stream.readUnsignedByte();
            
            // 分配帧数据数组
            xOffsets = new byte[frameCount];
            yOffsets = new byte[frameCount];
            heightOffsets = new byte[frameCount];
            
            // 循环读取每帧数据
            for (int i = 0; i < frameCount; i++) {
                xOffsets[i] = stream.readByte();
                yOffsets[i] = stream.readByte();
                heightOffsets[i] = stream.readByte();
            }
        } catch (Exception e) {
            // 忽略读取错误
        }
    }
    
    /**
     * Each call handles a single frame, so loading can be spread over several calls.
     */
    public void loadNextFrame() {
        // 检查加载状态
        if (frameIndex == frameCount) {
            return;
        }
        
        // 检查是否首帧加载
        if (frameIndex == 0) {
            // 加载地图数据文件
            DataInputStream stream = owner.mapReader.openStream(stageIndex + 66);
            
            // 释放旧数据
            tileMap = null;
            frameFlags = null;
            cellColumns = null;
            cellRows = null;
            spriteIndices = null;
            spriteSides = null;
            
            try {
                // 读取地图尺寸
                mapWidth = stream.readUnsignedByte();
                mapHeight = stream.readUnsignedByte();
                
                // 计算画面置中坐标
                int originX = toScreenX(mapWidth, 0);
                int originY = toScreenY(mapWidth, mapHeight);
                
                // 处理坐标偏移
                if (originX < 176) {
                    clippedLeft = true;
                    offsetX = (originX - 176) >> 1;
                } else {
                    clippedLeft = false;
                }
                
                if (originY < 208) {
                    clippedTop = true;
                    offsetY = (originY - 208) >> 1;
                } else {
                    clippedTop = false;
                }
                
                // 读取地图图块数据
                tileMap = new byte[mapWidth * mapHeight];
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        tileMap[y * mapWidth + x] = stream.readByte();
                    }
                }
                
                // 加载帧标志数据
                frameFlags = new byte[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    frameFlags[i] = stream.readByte();
                }
                
                // 加载实体数据
                entryCount = stream.readInt();
                cellColumns = new byte[entryCount];
                cellRows = new byte[entryCount];
                spriteIndices = new byte[entryCount];
                spriteSides = new byte[entryCount];
                
                for (int i = 0; i < entryCount; i++) {
                    cellColumns[i] = stream.readByte();
                    cellRows[i] = stream.readByte();
                    spriteIndices[i] = stream.readByte();
                    spriteSides[i] = stream.readByte();
                }
                
                // 分配图像数组
                frameImages = null;
                // Index f holds side 0 of frame f, and f + frameCount holds the other side.
                frameImages = new Image[frameCount * 2];
                
                // 计算事件范围
                boolean searchFirst = true;
                boolean searchLast = true;
                for (int j = 0; j < owner.gameState.player.eventCount; j++) {
                    if (owner.gameState.player.eventStage[j] == stageIndex && searchFirst) {
                        // 记录本地图事件起始索引
                        firstEvent = j;
                        searchFirst = false;
                    }
                    if (owner.gameState.player.eventStage[j] == stageIndex + 1 && searchLast) {
                        // 记录本地图事件结束索引
                        lastEvent = j;
                        searchLast = false;
                    }
                    if (searchFirst) {
                        // 未找到起始事件
                        lastEvent = 0;
                    }
                    if (searchLast && !searchFirst) {
                        // 未找到结束事件
                        lastEvent = owner.gameState.player.eventCount;
                    }
                }
            } catch (Exception e) {
                // 忽略读取错误
            }
            
            // 清理资源
            owner.mapReader.closeStream();
        }
        
        // 加载图像资源
        if (frameFlags[frameIndex] == 1) {
            frameImages[frameIndex] = owner.mapReader.loadImage(frameIndex);
            frameImages[frameIndex + frameCount] = owner.mapReader.loadImage(frameIndex + frameCount);
        }
        
        // 更新帧索引
        frameIndex++;
    }
    
    public void onStep(int mode) {
        // 空实现
    }
    
    /**
     * Same grid as drawTerrain, but a tile index of 64 or more wraps down by 64: a stored value of
     * 70 gives index 69, then 5, which is column 1, row 1 of the sheet.
     */
    public void drawScene(Graphics g) {
        // 清屏背景
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        
        // 循环绘制地图瓦片
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int screenX = (x - y) * 16 + (mapWidth - 1) * 16 - offsetX;
                int screenY = (x + y) * 8 - offsetY;
                if (screenX > -32 && screenX < 176 && screenY > -16 && screenY < 208) {
                    int tileIndex = tileMap[y * mapWidth + x] - 1;
                    if (tileIndex >= 64) {
                        tileIndex -= 64;
                    }
                    int texX = tileIndex & 0x3;
                    int texY = (tileIndex - texX) >> 2;
                    SceneManager.drawClipped(g, tileSheet, screenX, screenY, texX << 5, texY * 15, 32, 15);
                }
            }
        }
        // Scene 20 shows tiles only, with no entities, events or characters.
        if (owner.currentScene != 20) {
            drawObjects(g);
        }
    }
    
    /**
     * Painter's order: entities are expected in row-then-column order. Events and characters are
     * drawn before the first entity that lies deeper than them, so that entity covers them.
     */
    public void drawObjects(Graphics g) {
        // 初始化绘制状态
        heroInFront = true;
        companionInFront = true;
        // eventId only moves forward, so each event in the range is looked at once per pass.
        int eventId = firstEvent;

        // 遍历所有地图实体
        for (int i = 0; i < entryCount; i++) {
            byte entityX = cellColumns[i];
            byte entityY = cellRows[i];

            // 绘制深度位于该实体之前的事件
            if (eventId < lastEvent) {
                for (int j = eventId; j < lastEvent; j++) {
                    byte eventX = owner.gameState.player.eventX[j];
                    byte eventY = owner.gameState.player.eventY[j];
                    
                    // 检查事件位置
                    if (entityY > eventY || (entityY == eventY && entityX > eventX) || i == entryCount - 1) {
                        // Finished events still advance eventId but draw nothing.
                        if (owner.gameState.player.eventDone[j] == 0) {
                            // 计算事件屏幕坐标
                            int screenX = toScreenX(eventX, eventY) - offsetX;
                            int screenY = toScreenY(eventX, eventY) - offsetY;
                            
                            // 根据事件类型绘制标记
                            if (screenX > -30 && screenX < 176 && screenY > -30 && screenY < 208) {
                                // Anchor 3 centres the monster image (HCENTER|VCENTER); anchor 20
                                // is TOP|LEFT. Actions other than 1, 2 and 5 draw nothing.
                                switch (owner.gameState.player.eventAction[j]) {
                                    case 1:
                                        g.drawImage(owner.gameState.player.monsterImages[owner.gameState.player.eventParam[j]], screenX + 16, screenY - 2, 3);
                                        break;
                                    case 5:
                                    case 2:
                                        g.drawImage(markerImage, screenX + 3, screenY - 7, 20);
                                        break;
                                }
                            }
                        }
                        eventId++;
                    } else {
                        break;
                    }
                }
            }

            // 按深度插入绘制人物
            drawCoverLayers(g, entityX, entityY);

            // 计算实体屏幕坐标
            byte frameId = spriteIndices[i];
            byte side = spriteSides[i];
            // heightOffsets lifts tall frames so their base sits on the cell.
            int screenY = toScreenY(entityX, entityY) - heightOffsets[frameId] - 1;
            int screenX;
            
            // Side 1 mirrors the frame offsets. Any nonzero side takes its image from the second
            // half of frameImages.
            if (side == 1) {
                screenX = toScreenX(entityX, entityY) - xOffsets[frameId] + yOffsets[frameId] + 32;
            } else {
                screenX = toScreenX(entityX, entityY) - yOffsets[frameId];
            }
            screenX -= offsetX;
            screenY -= offsetY;

            // 绘制实体
            if (screenX > -60 && screenX < 176 && screenY > -60 && screenY < 208) {
                if (side == 0) {
                    g.drawImage(frameImages[frameId], screenX, screenY, 20);
                } else {
                    g.drawImage(frameImages[frameId + frameCount], screenX, screenY, 20);
                }
            }

            // 绘制人物
            if (heroInFront) {
                owner.gameState.drawCharacter(g, 0);
            }
            if (companionInFront && owner.gameState.player.hasCompanion) {
                owner.gameState.drawCharacter(g, 1);
            }
        }
    }
    
    /**
     * Draws each character once the given cell is deeper than it, then clears its flag so it is
     * not drawn again in this pass. Example: hero at (9,6) maps to cell (4,3); entity cell (5,3)
     * triggers drawing, but (2,3) does not.
     */
    public void drawCoverLayers(Graphics g, int x, int y) {
        // 绘制主角
        if (heroInFront) {
            // Character positions are halved to get a tile position before being compared with
            // entity cells.
            int heroTileX = owner.gameState.player.tileX >> 1;
            int heroTileY = owner.gameState.player.tileY >> 1;
            if (y > heroTileY || (heroTileY == y && x > heroTileX)) {
                owner.gameState.drawCharacter(g, 0);
                heroInFront = false;
            }
        }
        
        // 绘制同伴
        if (companionInFront && owner.gameState.player.hasCompanion) {
            int companionTileX = owner.gameState.player.companionX >> 1;
            int companionTileY = owner.gameState.player.companionY >> 1;
            if (y > companionTileY || (companionTileY == y && x > companionTileX)) {
                owner.gameState.drawCharacter(g, 1);
                companionInFront = false;
            }
        }
    }
    
    /**
     * Adding (mapWidth - 1) * 16 keeps column 0 from going negative: with mapWidth 10, cell (0,0)
     * gives 144 and cell (0,9) gives 0.
     */
    public int toScreenX(int x, int y) {
        return (x - y) * 16 + (mapWidth - 1) * 16;
    }
    
    /**
     * Each step in x or y moves half a tile height down: cell (3,2) gives 40.
     */
    public int toScreenY(int x, int y) {
        return (x + y) * 8;
    }
    
    /**
     * Tile values are one-based; indexes 20 and up are never walkable. Example: a stored value of
     * 2 gives index 1, whose flag is 0, so the result is false.
     */
    public boolean isWalkable(int x, int y) {
        int tileIndex = tileMap[y * mapWidth + x] - 1;
        return tileIndex >= 20 ? false : walkableFlags[tileIndex] != 0;
    }
}
