/*
 * Stage element read from a data stream: a start position, name, size, state, a tile table read by
 * ElementConfig, and value pairs that isBlocked checks against a ValueTableImpl.
 */
package elements;

import java.io.DataInputStream;

import tools.Screen;
import tools.SpriteAnimator;

public final class Stage extends Actor2 {
    public int hitWidth = 0;
    public int hitHeight = 0;
    public int[][] tiles = null;
    public int[][] solidRects = null;
    public String name = null;
    public SpriteAnimator renderer;

    public Stage(int elementId) {
        this.layer = elementId;
    }

    /**
     * True as soon as the table matches any stored pair; false when there are none.
     */
    public final boolean isBlocked(ValueTableImpl table) {
        for (int i = 0; i < this.solidRects.length; i++) {
            if (table.matchesValue(this.solidRects[i][0], this.solidRects[i][1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Field order: two position bytes (shifted by Screen.shift, plus 8 and 16), two skipped bytes,
     * a UTF name, width and height bytes shifted right by spacing minus shift, a state byte, the
     * tile table, then a count byte and that many short/byte pairs. The hitbox is set last because
     * it depends on the width and height just read.
     */
    public final void readFrom(DataInputStream dataInputStream, ElementConfig elementConfig) throws Exception {
        this.hitWidth = (dataInputStream.readByte() << Screen.shift) + 8;
        this.hitHeight = (dataInputStream.readByte() << Screen.shift) + 16;
        dataInputStream.readByte();
        dataInputStream.readByte();
        this.name = dataInputStream.readUTF();
        this.width = dataInputStream.readByte() >> (Screen.spacing - Screen.shift);
        this.height = dataInputStream.readByte() >> (Screen.spacing - Screen.shift);
        this.state = dataInputStream.readByte();
        this.tiles = ElementConfig.readTable(dataInputStream);
        byte count = dataInputStream.readByte();
        this.solidRects = new int[count][2];
        for (int i = 0; i < this.solidRects.length; i++) {
            this.solidRects[i][0] = dataInputStream.readShort();
            this.solidRects[i][1] = dataInputStream.readByte();
        }
        setPosition(this.hitWidth, this.hitHeight);
        setHitbox(0, this.width, this.height, false);
    }
}
