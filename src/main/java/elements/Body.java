/*
 * Base for placed game objects: integer position and size, moved absolutely by setPosition or
 * relatively by move.
 */
package elements;

public abstract class Body {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    Body() {
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }
}
