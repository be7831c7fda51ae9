/*
 * Loads a tile map resource into two background layers, an overlay layer and a minimap grid, cuts
 * the tileset image into numbered 16-pixel cells, and draws them through a camera offset. loadMap
 * must run first, since every drawing method reads the grids and tileOffsetX and tileOffsetY it
 * fills. drawTileLayers paints the whole visible window; afterwards moveCamera has the scroll
 * methods paint only a newly exposed column or row into slots that wrap around scrollColumn and
 * scrollRow. drawAroundSprite repaints overlay tiles over a sprite, while drawMinimap and
 * keyPressed show and pan a two-pixel-per-tile overview.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.Screen;
import tools.Utils;
import ui.game.scene.GameScene;

public final class TileMapScene extends GameScene {
    /**
     * Minimap grid read last from the map file; drawMinimap looks at values 1, 17, 19 and 64 and
     * at the 21 to 40 range along the edges.
     */
    public short[][] tiles = null;
    /**
     * Two background layers indexed [row][column], holding tile ids where 0 means empty.
     */
    public short[][][] layers = null;
    /**
     * Painted after both layers, and repainted over sprites by drawAroundSprite.
     */
    public short[][] overlayTiles = null;
    // position of each tile id inside the tile sheet
    public int[] tileOffsetX = null;
    public int[] tileOffsetY = null;
    public int[][] spare = null;

    public int mapWidth = 0;
    public int mapHeight = 0;
    /**
     * Top-left of the minimap on screen, centred by loadMap and loadIcons and moved by keyPressed.
     */
    public int minimapX, minimapY;

    /**
     * Buffer column and row holding the leftmost column and top row of the visible window; the
     * scroll methods move them modulo Screen.tileColumns and Screen.tileRows.
     */
    public int scrollColumn = 0;
    public int scrollRow = 0;

    /**
     * Zero or negative pixel offsets added to map coordinates to get screen coordinates.
     */
    public int cameraX;
    public int cameraY;

    public Image tilesetImage = null;
    public Image heroIcon;
    public Image itemIcon;
    public Image extraIcon;

    public byte[] mapImageData = null;
    public byte[] heroIconData = null;
    public byte[] itemIconData = null;

    /**
     * The first three bytes choose the encoding of layer 0, layer 1 and the overlay: 0 means one
     * byte per cell, anything else a two-byte short.
     */
    public byte[] layerFlags = null;

    /**
     * Lets drawMinimap skip work until keyPressed asks for a repaint.
     */
    public boolean redrawNeeded = true;

    public TileMapScene() {
        // Only the outer array is made here; loadMap fills both layers.
        layers = new short[2][][];
    }

    public final void loadMap(String file) throws Exception {
        // The tileset is reloaded only when the current map name does not end with the loaded one;
        // release clears that name to force a reload.
        if (ElementConfig.loadedMapName == null
                || !ElementConfig.mapName.endsWith(ElementConfig.loadedMapName)) {
            ElementConfig.loadedMapName = ElementConfig.mapName;
            mapImageData = Utils.readResource((new StringBuffer()).append("/mapImage/")
                    .append(ElementConfig.mapName).toString());
            tilesetImage = Utils.createImage(mapImageData);
            // Index 0 stays unused so tile id 0 can mean an empty cell, hence the +1 in the sizes.
            int w = tilesetImage.getWidth() >> Screen.shift;
            int h = tilesetImage.getHeight() >> Screen.shift;
            tileOffsetX = null;
            tileOffsetY = null;
            tileOffsetX = new int[w * h + 1];
            tileOffsetY = new int[w * h + 1];
            int id = 1;
            // Ids go row by row from 1: on a 64 by 32 pixel sheet ids 1 to 4 sit at x 0, 16, 32
            // and 48 on the top row and id 5 at (0, 16).
            for (int i = 0; i < tilesetImage.getHeight(); i += 16) {
                for (int j = 0; j < tilesetImage.getWidth(); j += 16) {
                    tileOffsetX[id] = j;
                    tileOffsetY[id] = i;
                    id++;
                }
            }
        }
        InputStream inputStream = this.getClass().getResourceAsStream(file);
        DataInputStream dis = new DataInputStream(inputStream);

        // Sizes are signed bytes; 128 + (128 + v) equals v + 256, so a stored -56 means 200.
        mapWidth = dis.readByte();
        mapHeight = dis.readByte();
        if (mapWidth < 0)
            mapWidth = 128 + (128 + mapWidth);
        if (mapHeight < 0)
            mapHeight = 128 + (128 + mapHeight);

        // All four flag bytes are read to advance the stream, though this method consults only the
        // first three.
        layerFlags = new byte[4];
        for (int i = 0; i < 4; i++) {
            layerFlags[i] = dis.readByte();
        }
        tiles = null;
        layers[0] = null;
        layers[1] = null;
        overlayTiles = null;
        // Cell data follows in file order: all of layer 0, then layer 1, then the overlay, each
        // row by row, and finally the minimap grid.
        tiles = new short[mapHeight][mapWidth];
        layers[0] = new short[mapHeight][mapWidth];
        layers[1] = new short[mapHeight][mapWidth];
        overlayTiles = new short[mapHeight][mapWidth];
        for (int k = 0; k < 3; k++) {
            for (int y = 0; y < tiles.length; y++) {
                for (int x = 0; x < tiles[y].length; x++) {
                    if (k < 2) {
                        if (layerFlags[k] == 0) {
                            layers[k][y][x] = dis.readByte();
                        } else {
                            layers[k][y][x] = dis.readShort();
                        }
                    } else if (k == 2) {
                        if (layerFlags[k] == 0) {
                            overlayTiles[y][x] = dis.readByte();
                        } else {
                            overlayTiles[y][x] = dis.readShort();
                        }
                    }
                }
            }
        }
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Minimap values 41 through 110 are stored as 0.
                tiles[y][x] = dis.readByte();

                if (tiles[y][x] >= 41 && tiles[y][x] <= 110) {
                    tiles[y][x] = 0;
                }
            }
        }
        scrollColumn = 0;
        scrollRow = 0;
        // Centres a map drawn at 2 pixels per tile: a 176-pixel-wide screen and a 40-tile map give
        // (176 - 80) >> 1 = 48.
        minimapX = (Screen.width - (mapWidth << 1)) >> 1;
        minimapY = (Screen.height - (mapHeight << 1)) >> 1;

        dis.close();
    }

    /**
     * Loads the three minimap markers and recentres the minimap for the current map size, so it
     * belongs after loadMap.
     */
    public final void loadIcons() {
        heroIconData = Utils.readResource("/game/smallmapheroicon.png");
        heroIcon = Utils.createImage(heroIconData);//角色

        itemIconData = Utils.readResource("/game/smallmapyaodianicon.png");
        itemIcon = Utils.createImage(itemIconData);
        extraIcon = Utils.createImage(Utils.readResource("/game/smallmapbaoxiangicon.png"));

        minimapX = (Screen.width - (mapWidth << 1)) >> 1;
        minimapY = (Screen.height - (mapHeight << 1)) >> 1;
    }

    public final void centerOn(int x, int y) {
        // Puts (x, y) at the screen centre, then clamps to the map: with a 176-pixel screen, a
        // 320-pixel map and x = 300, cameraX is -212, then -212 + (388 - 320) = -144, showing
        // pixels 144 to 319.
        cameraX = -(x) + (Screen.width >> 1);
        cameraY = -(y) + (Screen.height >> 1);

        if (cameraX > 0)
            cameraX = 0;
        else if (-cameraX + Screen.width > mapWidth << Screen.shift)
            cameraX += -cameraX + Screen.width - (mapWidth << Screen.shift);

        // The vertical offset is bounded the same way using Screen.height and mapHeight.
        if (cameraY > 0)
            cameraY = 0;
        else if (-cameraY + Screen.height > mapHeight << Screen.shift)
            cameraY += -cameraY + Screen.height - (mapHeight << Screen.shift);
    }

    public final void drawTileLayers(Graphics graphics) {
        int screenY = 0;
        int screenX1 = 0;
        int screenX = 0;
        // First visible tile column and row, found by turning the negated camera offset from
        // pixels into tiles.
        final int endX = -cameraX >> Screen.shift;
        final int endX1 = endX + Screen.tileColumns;
        final int endY = -cameraY >> Screen.shift;
        final int endY1 = endY + Screen.tileRows;
        int j = 0;
        // Paints layer 0, layer 1 and the overlay in that order so each later layer covers the
        // earlier, starting at the Graphics' top-left rather than at camera coordinates.
        for (int k = 0; k < 3; k++) {
            for (int row = endY; row < endY1
                    && row < mapHeight; row++) {
                screenX1 = 0;
                for (int col = endX; col < endX1
                        && col < mapWidth; col++) {
                    j = k == 2 ? overlayTiles[row][col]
                            : layers[k][row][col];

                    // Byte-encoded ids are read as unsigned: -1 becomes 255.
                    if (j < 0)
                        j = 128 + (128 + j);

                    if (j > 0) {
                        // Clipping to one 16-pixel cell and offsetting the whole sheet lets only
                        // tile j's cell show through.
                        graphics.setClip(screenX1, screenX, 16, 16);
                        graphics.drawImage(tilesetImage, screenX1
                                - tileOffsetX[j], screenX
                                - tileOffsetY[j], 20);
                    }

                    screenX1 += 16;
                }
                screenX += 16;
            }
            // Row position restarts for the next layer.
            screenX = 0;
        }
    }

    public final void drawAroundSprite(Graphics graphics, Actor2 sprite) {
        // Does nothing unless the sprite's box, anchored at its bottom centre and moved into
        // screen space, passes Utils.isOnScreen.
        if (Utils.isOnScreen(sprite.x - (sprite.width >> 1)
                + cameraX, sprite.y - sprite.height + cameraY,
                sprite.width, sprite.height)) {
            // Tile range spans the sprite's width and runs from above its top, shifted up by
            // drawOffsetY, to 15 pixels below y; it is then clamped to the map.
            int startX = (sprite.x - (sprite.width >> 1)) >> Screen.shift;
            int startY = (sprite.y - sprite.height - sprite.drawOffsetY) >> Screen.shift;
            int endX = (sprite.x + (sprite.width >> 1)) >> Screen.shift;
            int endY = (sprite.y + 15 - sprite.drawOffsetY) >> Screen.shift;

            if (startX < 0)
                startX = 0;
            if (startY < 0)
                startY = 0;
            if (endX >= mapWidth)
                endX = mapWidth - 1;
            if (endY >= mapHeight)
                endY = mapHeight - 1;

            int tile = 0;
            for (int y = startY; y <= endY; y++) {
                for (int x = startX; x <= endX; x++) {
                    tile = overlayTiles[y][x];

                    // Empty cells are skipped; others repaint only when the tile's bottom edge
                    // lies below a line near the sprite's feet derived from Screen.spacing and
                    // Screen.shift, or when the cell beneath also holds an overlay tile.
                    if (tile != 0) {
                        if (tile < 0) {
                            tile = 128 + (128 + tile);
                        }
                        if (((y << Screen.shift) + 16) > sprite.y - sprite.drawOffsetY
                                - (48 >> (Screen.spacing - Screen.shift))
                                + (10 >> (Screen.spacing - Screen.shift))
                                || ((y + 1 < mapHeight)
                                && (overlayTiles[y + 1][x] != 0))) {
                            // Unlike drawTileLayers, this draws at camera-adjusted map
                            // coordinates.
                            graphics.setClip((x << Screen.shift)
                                    + cameraX, (y << Screen.shift)
                                    + cameraY, 16, 16);

                            graphics.drawImage(tilesetImage, (x << Screen.shift)
                                            + cameraX - tileOffsetX[tile],
                                    (y << Screen.shift) + cameraY
                                            - tileOffsetY[tile], 0);
                        }
                    }
                }
            }

        }
    }

    public final boolean moveCamera(int deltaX, int deltaY,
                                    Graphics graphics) {
        // Becomes true when either axis is clamped at a map edge.
        boolean worldMove = false;

        int newX = cameraX + deltaX;
        int newY = cameraY + deltaY;

        if (newX > 0) {
            newX = 0;
            worldMove = true;
        } else if (newX - Screen.width < -(mapWidth << Screen.shift)) {
            newX = -((mapWidth << Screen.shift) - Screen.width);
            worldMove = true;
        }
        if (newY > 0) {
            newY = 0;
            worldMove = true;
        } else if (newY - Screen.height < -(mapHeight << Screen.shift)) {
            newY = -((mapHeight << Screen.shift) - Screen.height);
            worldMove = true;
        }

        // Tile index of each offset; integer division truncates toward zero, so -15 gives 0 and
        // -16 gives -1.
        final int oldChunkX = cameraX / 16;
        final int oldChunkY = cameraY / 16;
        final int newChunkX = newX / 16;
        final int newChunkY = newY / 16;

        // cameraX is set before the horizontal strip so the scroll methods read the new column
        // while cameraY is still old; cameraY is set before the vertical strip. Each axis redraws
        // at most one strip per call.
        cameraX = newX;

        if (oldChunkX != newChunkX)
            if (oldChunkX < newChunkX)
                scrollLeft(graphics);
            else
                scrollRight(graphics);
        cameraY = newY;
        if (oldChunkY != newChunkY)
            if (oldChunkY < newChunkY)
                scrollUp(graphics);
            else
                scrollDown(graphics);

        return worldMove;
    }

    private void scrollUp(Graphics graphics) {
        // Stepping the slot back first makes the new top row overwrite the slot of the row that
        // just left the bottom.
        scrollRow--;
        if (scrollRow < 0)
            scrollRow = Screen.tileRows - 1;
        int startX = -cameraX >> Screen.shift;
        final int endX = startX + Screen.tileColumns;
        // Map row now at the top of the view.
        int row = -cameraY >> Screen.shift;
        int drawColumn = scrollColumn;
        int drawRow = scrollRow;
        int j = 0;
        for (int layer = 0; layer < 3; layer++) {
            for (int col = startX; col < endX
                    && col < mapWidth; col++) {
                j = layer == 2 ? overlayTiles[row][col]
                        : layers[layer][row][col];
                if (j != 0) {
                    if (j < 0)
                        j = 128 + (128 + j);

                    graphics.setClip(drawColumn << Screen.shift,
                            drawRow << Screen.shift, 16, 16);
                    graphics.drawImage(tilesetImage, (drawColumn << Screen.shift)
                                    - tileOffsetX[j],
                            (drawRow << Screen.shift) - tileOffsetY[j], 20);
                }
                // Buffer columns wrap so the strip lines up with the columns already painted.
                drawColumn = (drawColumn + 1) % Screen.tileColumns;
            }
            drawColumn = scrollColumn;
        }
    }

    private void scrollDown(Graphics graphics) {
        final int startX = -cameraX >> Screen.shift;
        final int endX = startX + Screen.tileColumns;
        final int startY = -cameraY >> Screen.shift;
        final int endY = startY + Screen.tileRows;
        int drawColumn = scrollColumn;
        int drawRow = scrollRow;
        int j = 0;
        // Last visible map row, kept inside the map when the view reaches its bottom.
        final int deltaY = (endY < mapHeight ? endY : mapHeight) - 1;
        for (int k = 0; k < 3; k++) {
            for (int col = startX; col < endX
                    && col < mapWidth; col++) {
                j = k == 2 ? overlayTiles[deltaY][col]
                        : layers[k][deltaY][col];
                if (j != 0) {
                    if (j < 0)
                        j = 128 + (128 + j);

                    graphics.setClip(drawColumn << Screen.shift,
                            drawRow << Screen.shift, 16, 16);
                    graphics.drawImage(tilesetImage, (drawColumn << Screen.shift)
                                    - tileOffsetX[j],
                            (drawRow << Screen.shift) - tileOffsetY[j], 20);
                }
                drawColumn = (drawColumn + 1) % Screen.tileColumns;
            }
            drawColumn = scrollColumn;
        }
        // Advancing after the draw leaves the slot just filled holding the bottom row and the next
        // slot the new top row.
        scrollRow++;
        if (scrollRow == Screen.tileRows)
            scrollRow = 0;
    }

    private void scrollLeft(Graphics graphics) {
        // With 12 columns, slot 0 becomes 11, so the new left column reuses the slot of the column
        // that left on the right.
        scrollColumn--;
        if (scrollColumn < 0)
            scrollColumn = Screen.tileColumns - 1;
        int column = -cameraX >> Screen.shift;
        int startY = -cameraY >> Screen.shift;
        final int finY = startY + Screen.tileRows;
        int drawColumn = scrollColumn;
        int drawRow = scrollRow;
        int j = 0;
        for (int i = 0; i < 3; i++) {
            for (int row = startY; row < finY
                    && row < mapHeight; row++) {
                j = i == 2 ? overlayTiles[row][column]
                        : layers[i][row][column];
                if (j != 0) {
                    if (j < 0)
                        j = 128 + (128 + j);

                    graphics.setClip(drawColumn << Screen.shift,
                            drawRow << Screen.shift, 16, 16);
                    graphics.drawImage(tilesetImage, (drawColumn << Screen.shift)
                                    - tileOffsetX[j],
                            (drawRow << Screen.shift) - tileOffsetY[j], 20);
                }
                drawRow = (drawRow + 1) % Screen.tileRows;
            }
            drawRow = scrollRow;
        }
    }

    private void scrollRight(Graphics graphics) {
        final int startX = -cameraX >> Screen.shift;
        final int endX = startX + Screen.tileColumns;
        final int startY = -cameraY >> Screen.shift;
        final int endY = startY + Screen.tileRows;
        int drawColumn = scrollColumn;
        int drawRow = scrollRow;
        int j = 0;
        // Rightmost visible map column, clamped to the last map column.
        final int deltaX = (endX < mapWidth ? endX
                : mapWidth) - 1;
        for (int layer = 0; layer < 3; layer++) {
            for (int row = startY; row < endY
                    && row < mapHeight; row++) {
                j = layer == 2 ? overlayTiles[row][deltaX]
                        : layers[layer][row][deltaX];
                if (j != 0) {
                    if (j < 0)
                        j = 128 + (128 + j);

                    graphics.setClip(drawColumn << Screen.shift,
                            drawRow << Screen.shift, 16, 16);
                    graphics.drawImage(tilesetImage, (drawColumn << Screen.shift)
                                    - tileOffsetX[j],
                            (drawRow << Screen.shift) - tileOffsetY[j], 20);
                }
                drawRow = (drawRow + 1) % Screen.tileRows;
            }
            drawRow = scrollRow;
        }
        // As in scrollDown, the filled slot now holds the rightmost column and the next slot the
        // new leftmost.
        scrollColumn++;
        if (scrollColumn == Screen.tileColumns)
            scrollColumn = 0;
    }

    public final void drawMinimap(Graphics graphics, Actor2 sprite) {
        // Removes any clip left by tile drawing before painting the full screen.
        graphics.setClip(0, 0, Screen.width, Screen.height);
        // The whole minimap is painted only when flagged; otherwise the previous frame stays.
        if (redrawNeeded) {
            graphics.setFont(Utils.font);
            int yaoDianX = 0;
            int yaoDianY = 0;
            int treasureX = 0;
            int treasureY = 0;
            int[][] treasures = null;

            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.width,
                    Screen.height);
            // Drawing below is relative to the minimap origin until the matching translate undoes
            // it.
            graphics.translate(minimapX, minimapY);
            graphics.setColor(0x888888);
            for (int i = 0; i < tiles.length; i++) {
                for (int j = 0; j < tiles[i].length; j++) {
                    int tile = tiles[i][j];
                    // Value 1 becomes a grey 2 by 2 square; the last 17 and last 19 in row order
                    // give marker positions, and each 64 is appended to treasures.
                    switch (tile) {
                        case 1:
                            graphics.fillRect(j << 1, i << 1, 2,
                                    2);
                            break;
                        default:
                            if (tiles[i][j] == 17) {
                                treasureX = j;
                                treasureY = i;
                            } else if (tiles[i][j] == 19) {
                                yaoDianX = j;
                                yaoDianY = i;
                            } else if (tiles[i][j] == 64) {
                                if (treasures == null) {
                                    treasures = new int[1][2];
                                    treasures[0][0] = j;
                                    treasures[0][1] = i;
                                } else {
                                    int k = 0;
                                    int[][] newTreasures = new int[treasures.length + 1][2];
                                    for (k = 0; k < treasures.length; k++) {
                                        newTreasures[k][0] = treasures[k][0];
                                        newTreasures[k][1] = treasures[k][1];
                                    }
                                    newTreasures[newTreasures.length
                                            - 1][0] = j;
                                    newTreasures[newTreasures.length
                                            - 1][1] = i;
                                    treasures = newTreasures;
                                }
                            }
                            break;
                    }
                }// 此for循环,将地图里play一格格的全部遍历添加颜色
            }

            int n = 0;
            // Frames the map with squares one cell outside each corner and edge wherever the
            // adjacent edge tile lies outside 21 to 40.
            if ((tiles[0][0] < 21)
                    || (tiles[0][0] > 40)) {
                graphics.fillRect(-2, -2, 2, 2);
            }
            if ((tiles[0][tiles[0].length - 1] < 21)
                    || (tiles[0][tiles[0].length - 1] > 40)) {
                graphics.fillRect(tiles[0].length << 1, -2, 2,
                        2);
            }
            if ((tiles[tiles.length - 1][0] < 21)
                    || (tiles[tiles.length - 1][0] > 40)) {
                graphics.fillRect(-2, tiles.length << 1, 2,
                        2);
            }
            if ((tiles[tiles.length - 1][tiles[0].length - 1] < 21)
                    || (tiles[tiles.length - 1][tiles[0].length
                    - 1] > 40)) {
                graphics.fillRect(tiles[0].length << 1, tiles.length
                        << 1, 2, 2);
            }
            for (n = 0; n < tiles[0].length; n++) {
                if ((tiles[0][n] < 21) || (tiles[0][n] > 40)) {
                    graphics.fillRect(n << 1, -2, 2,
                            2);
                }
            }
            for (n = 0; n < tiles[0].length; n++) {
                if ((tiles[tiles.length - 1][n] < 21)
                        || (tiles[tiles.length - 1][n] > 40)) {
                    graphics.fillRect(n << 1, tiles.length << 1, 2,
                            2);
                }
            }
            for (n = 0; n < tiles.length; n++) {
                if ((tiles[n][0] < 21) || (tiles[n][0] > 40)) {
                    graphics.fillRect(-2, n << 1, 2,
                            2);
                }
            }
            for (n = 0; n < tiles.length; n++) {
                if ((tiles[n][tiles[0].length - 1] < 21)
                        || (tiles[n][tiles[0].length - 1] > 40)) {
                    graphics.fillRect(tiles[0].length << 1, n << 1, 2,
                            2);
                }
            }

            // 此段代码用于绘制走动坐标
            graphics.setColor(0x00ff00);
            // Converts the sprite's pixels to tiles, then to minimap pixels at 2 per tile, centred
            // 1 pixel up and left.
            graphics.drawImage(heroIcon,
                    ((sprite.x >> Screen.shift) << 1)
                    - 1,
                    ((sprite.y >> Screen.shift) << 1)
                            - 1, Graphics.HCENTER | Graphics.VCENTER);
            // A zero column counts as no marker, so a marker in column 0 is not drawn.
            if (yaoDianX != 0)
                graphics.drawImage(itemIcon, (yaoDianX << 1) - 1, (yaoDianY << 1) - 1, Graphics.HCENTER | Graphics.VCENTER);
            if (treasureX != 0)
                graphics.drawImage(extraIcon, (treasureX << 1)
                        - 1, (treasureY << 1)
                        - 1, Graphics.HCENTER | Graphics.VCENTER);
            // Undoes the translate so later drawing uses screen coordinates.
            graphics.translate(-minimapX, -minimapY);
            redrawNeeded = false;
        }
    }

    public final void keyPressed(int key) {
        // Any key, handled or not, makes the next drawMinimap repaint.
        redrawNeeded = true;
        switch (key) {
            case -3:
            case 52:
                // Pans only when the map and its frame are wider than the screen; moving right
                // stops at minimapX 2.
                if (((tiles[0].length + 2) << 1) > Screen.width) {
                    minimapX += 2;
                    if (minimapX > 2) {
                        minimapX = 2;
                    }
                }
                break;
            case -4:
            case 54:
                // Moving left stops once the right frame meets the screen edge: a 176-pixel screen
                // and 100 columns stop minimapX at 176 - 202 = -26.
                if (((tiles[0].length + 1) << 1) > Screen.width) {
                    minimapX -= 2;
                    if ((Screen.width - minimapX) > (((tiles[0].length + 1) << 1))) {
                        minimapX = Screen.width - (((tiles[0].length + 1) << 1));
                    }
                }
                break;
            case -1:
            case 50:
                // Vertical panning mirrors the horizontal cases with tiles.length and
                // Screen.height.
                if (((tiles.length + 2) << 1) > Screen.height) {
                    minimapY += 2;
                    if (minimapY > 2) {
                        minimapY = 2;
                    }
                }
                break;
            case -2:
            case 56:
                if (((tiles.length + 1) << 1) > Screen.height) {
                    minimapY -= 2;
                    if ((Screen.height - minimapY) > (((tiles.length + 1) << 1))) {
                        minimapY = Screen.height - (((tiles.length + 1) << 1));
                    }
                }
                break;
            case 48:
                changeState(1);
                break;
        }
    }

    public final int[] toScreen(int x, int y) {
        // Converts map pixels to screen pixels with the current camera offset, in a new array each
        // call.
        int[] result = {x + cameraX, y + cameraY};
        return result;
    }

    /**
     * Drops map, tileset and icon references and clears loadedMapName so the next loadMap reads
     * the tileset again; drawing needs loadMap first.
     */
    public final void release() {
        mapWidth = 0;
        mapHeight = 0;
        tilesetImage = null;

        tiles = null;
        overlayTiles = null;

        layers[0] = null;
        layers[1] = null;

        tileOffsetX = null;
        tileOffsetY = null;
        ElementConfig.loadedMapName = null;

        heroIcon = null;
        itemIcon = null;
        extraIcon = null;
    }

}
