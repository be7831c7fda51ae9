/*
 * Game body with a hitbox, a state counter and a draw layer. It tests its hitbox against a tile
 * map of 16-pixel cells and draws itself through a SpriteAnimator. The hitbox is stored as offsets
 * from the body's x,y anchor: setHitbox sets it, and findTileHit walks the cells it covers,
 * checking partly solid tile types by their 8-pixel quadrants. A shared image is loaded by the
 * first instance built and drawn under 32x48 bodies before the animator frame.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.Screen;
import tools.SpriteAnimator;
import tools.Utils;

public class Actor2 extends Body {
    /**
     * Offsets from (x, y) for left, top, right and bottom, all inclusive; setHitbox always sets
     * bottom to -1, so the box ends one pixel above y.
     */
    public int[] hitbox = new int[4];
    public int state = 0;
    public int stateTimer = 0;
    public boolean active = false;
    /**
     * Shared by all instances; the first constructor call loads it and later calls reuse it.
     */
    public static Image sprite = null;
    public static byte[] spriteBytes = null;

    /**
     * Raises the animator frame in draw without moving the shared image or the hitbox.
     */
    public int drawOffsetY = 0;
    public boolean locked = false;
    public int layer = 0;

    public Actor2() {
        if (sprite == null) {
            spriteBytes = Utils.readResource("/game/yingzi.png");
            sprite = Utils.createImage(spriteBytes);
        }
    }

    /**
     * Always restarts stateTimer from 0, even when the same state is set again.
     */
    public final void setState(int state) {
        this.state = state;
        this.stateTimer = 0;
    }

    /**
     * Absolute: left as given, top -height, right width-1 whatever left is; e.g. (4, 10, 20) gives
     * left 4, top -20, right 9. Otherwise centered: width 32 and height 48 give left -16, right
     * 15, top -16, i.e. the bottom third of a body whose y is its base.
     */
    public final void setHitbox(int left, int width, int height, boolean absolute) {
        if (absolute) {
            this.hitbox[0] = left;
            this.hitbox[1] = -height;
            this.hitbox[2] = width - 1;
        } else {
            this.hitbox[0] = -(width >> 1);
            this.hitbox[1] = -(height / 3);
            this.hitbox[2] = (width >> 1) - 1;
        }
        this.hitbox[3] = -1;
    }

    /**
     * Returns the first tile type whose solid part overlaps the hitbox, or 0.
     * Tile types 2..14 are 16x16 cells with only some 8x8 quadrants solid.
     */
    public final int findTileHit(short[][] tiles, int ignoredTile) {
        short result;
        short tile = 0;
        // Rows and columns come from the hitbox edges divided by 16 and are scanned top to bottom,
        // left to right, stopping at the first nonzero result. Division truncates toward zero, so
        // edges at -1..-15 land in cell 0 like 0..15. An index outside tiles throws
        // ArrayIndexOutOfBoundsException.
        for (int row = (this.y + this.hitbox[1]) / 16; row <= (this.y + this.hitbox[3]) / 16 && tile == 0; row++) {
            int col = (this.x + this.hitbox[0]) / 16;
            while (col <= (this.x + this.hitbox[2]) / 16 && tile == 0) {
                // Cells equal to ignoredTile are skipped entirely; types 16 to 20 count as empty,
                // and type 1 as fully solid, returned at once.
                if (tiles[row][col] != ignoredTile) {
                    tile = tiles[row][col];
                    if (tile >= 16 && tile <= 20) {
                        tile = 0;
                    }
                    if (tile == 1) {
                        return tile;
                    }
                    int left = this.x + this.hitbox[0];
                    int top = this.y + this.hitbox[1];
                    int right = this.x + this.hitbox[2];
                    int bottom = this.y + this.hitbox[3];
                    // Each quadrant below spans cellX/cellY plus 0..8 or 8..16.
                    int cellX = col << Screen.shift;
                    int cellY = row << Screen.shift;
                    // Each type names its solid region, tested with Utils.rectsOverlap on the
                    // hitbox's four corners against the region's four corners: 2 top-right, 3 top
                    // half, 4 bottom-left, 5 left half, 6 top-right or bottom-left, 7 left half or
                    // top-right, 8 bottom-right, 9 top-left or bottom-right, 10 right half, 11
                    // right half or top-left, 12 bottom half, 13 bottom half or top-left, 14
                    // bottom half or top-right.
                    switch (tile) {
                        case 1:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY, cellX + 8, cellY, cellX, cellY + 8, cellX + 8, cellY + 8)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 2:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX + 8, cellY, cellX + 16, cellY, cellX + 8, cellY + 8, cellX + 16, cellY + 8)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 3:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY, cellX + 16, cellY, cellX, cellY + 8, cellX + 16, cellY + 8)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 4:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY + 8, cellX + 8, cellY + 8, cellX, cellY + 16, cellX + 8, cellY + 16)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 5:
                            if (Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY, cellX + 8, cellY, cellX, cellY + 16, cellX + 8, cellY + 16)) {
                                result = tile;
                            } else {
                                result = 0;
                            }
                            break;
                        case 6:
                            if (Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX + 8, cellY, cellX + 16, cellY, cellX + 8, cellY + 8, cellX + 16, cellY + 8) || Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY + 8, cellX + 8, cellY + 8, cellX, cellY + 16, cellX + 8, cellY + 16)) {
                                result = tile;
                            } else {
                                result = 0;
                            }
                            break;
                        case 7:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY, cellX + 8, cellY, cellX, cellY + 16, cellX + 8, cellY + 16) && !Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX + 8, cellY, cellX + 16, cellY, cellX + 8, cellY + 8, cellX + 16, cellY + 8)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 8:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX + 8, cellY + 8, cellX + 16, cellY + 8, cellX + 8, cellY + 16, cellX + 16, cellY + 16)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 9:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY, cellX + 8, cellY, cellX, cellY + 8, cellX + 8, cellY + 8) && !Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX + 8, cellY + 8, cellX + 16, cellY + 8, cellX + 8, cellY + 16, cellX + 16, cellY + 16)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 10:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX + 8, cellY, cellX + 16, cellY, cellX + 8, cellY + 16, cellX + 16, cellY + 16)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 11:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX + 8, cellY, cellX + 16, cellY, cellX + 8, cellY + 16, cellX + 16, cellY + 16) && !Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY, cellX + 8, cellY, cellX, cellY + 8, cellX + 8, cellY + 8)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 12:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY + 8, cellX + 16, cellY + 8, cellX, cellY + 16, cellX + 16, cellY + 16)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 13:
                            if (!Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY + 8, cellX + 16, cellY + 8, cellX, cellY + 16, cellX + 16, cellY + 16) && !Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY, cellX + 8, cellY, cellX, cellY + 8, cellX + 8, cellY + 8)) {
                                result = 0;
                                break;
                            } else {
                                result = tile;
                                break;
                            }
                        case 14:
                            if (Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX, cellY + 8, cellX + 16, cellY + 8, cellX, cellY + 16, cellX + 16, cellY + 16) || Utils.rectsOverlap(left, top, right, top, left, bottom, right, bottom, cellX + 8, cellY, cellX + 16, cellY, cellX + 8, cellY + 8, cellX + 16, cellY + 8)) {
                                result = tile;
                            } else {
                                result = 0;
                            }
                            break;
                        // Any other nonzero type, such as 15 or above 20, counts as a hit as soon
                        // as the cell is reached.
                        default:
                            result = tile;
                            break;
                    }
                    // A zero result lets the scan go on to the next cell.
                    tile = result;
                }
                col++;
            }
        }
        return tile;
    }

    public void clearHitbox() {
        // While hitbox is null, setHitbox and findTileHit throw until a new array is assigned.
        this.hitbox = null;
    }

    /**
     * Clips to the whole screen and draws the shared image with its bottom center at (x, y), but
     * only for a 32x48 body. Then it draws the animator frame raised by drawOffsetY. x and y are
     * passed in and are not the body's own position.
     */
    public final void draw(Graphics g, SpriteAnimator spriteAnimator, int x, int y) {
        g.setClip(0, 0, Screen.width, Screen.height);
        if (this.width == 32 && this.height == 48) {
            g.drawImage(Actor2.sprite, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        spriteAnimator.render(g, x, y - this.drawOffsetY);
    }
}
