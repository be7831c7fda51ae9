/*
 * Runs the exploration screen of the game: it loads a level in steps, turns key presses into hero
 * movement, bumps and dialogs, and draws the scrolled tile map with the level's elements. A static
 * mode value routes every key, update and render call to walking (0), a dialog (1), the system
 * menu (2), the shop (9) or a few short states. loadStep must finish before update and render are
 * used, because they read the map, stage, hero and sortedIndex it sets up. While walking, moveHero
 * sets hitCode, and the next part of update uses that code to start an element's trigger, turn the
 * element to face the hero, or roll for a changeState(2) call. sortedIndex keeps the elements
 * ordered by y so that drawObjects can draw some of them behind the hero and the rest in front.
 */
package ui.game.scene;

import control.GameCanvas;
import control.GameConfig;

import dialog.Dialog;

import elements.Actor;
import elements.Actor2;
import elements.ElementConfig;
import elements.Skill;
import elements.Stage;
import elements.TileMapScene;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.Screen;
import tools.Utils;

import ui.game.GameScreen;
import ui.game.shop.ShopScene;
import ui.game.systemmenu.SystemMenu;
import ui.menu.MenuScene;

public class GameScene extends GameScreen {

    /**
     * Static, so it is shared by every instance; while it is set, walking mode ignores keys and
     * update clears moveDir on each tick.
     */
    public static boolean paused = false;

    /**
     * Read cursor into saveData. It starts at 7 and is pre-incremented before each read, and
     * loadStep's steps 0, 2 and 3 keep advancing it, so the fields must be read in exactly this
     * order.
     */
    public int readPos = 7;

    public TileMapScene map = null;
    public ElementConfig stage = null;
    public Actor hero = null;
    public Dialog dialog = null;
    public Random random2;
    public Graphics mapGraphics = null;
    /**
     * Counts rendered frames while the level title is shown; it is reset when the title is hidden
     * and again by init.
     */
    private int fadeTimer = 0;
    /**
     * Static screen state that keyPressed, update and render switch on; release sets it back to 0.
     */
    public static int mode = 0;
    public Image mapImage = null;
    private boolean showTitle = false;
    public int frameCounter = 0;
    /**
     * Result of the last moveHero: 0 means a free step. Codes 26 to 40 are passed to
     * stage.handleTrigger minus 26, and codes 41 to 110 are an element index plus 41.
     */
    public int hitCode = 0;
    /**
     * Either 0 or one of the arrow codes -1 to -4, because keyPressed maps the digit keys onto
     * those codes before storing them.
     */
    public static int moveDir = 0;
    public int pendingState = 0;
    /**
     * Element indices in drawing order. sortByY keeps each element's layer equal to its own
     * position in this array.
     */
    public static int[] sortedIndex = null;
    /**
     * Added to the translation of everything drawn in render.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static String[] placeNames = {"教学关", "眺望小屋", "乌特尔外围", "乌特尔外围", "乌特尔村", "羊肠小路", "羊肠小路", "羊肠小路", "鲍内斯镇", "鲍内斯南郊", "索伦废墟", "地牢", "索伦塔一层", "索伦塔二层", "无限回廊", "玛纳的巢穴"};
    /**
     * Index of the most recent dialog opened through startDialog.
     */
    public static int lastChoice = 0;
    public SystemMenu systemMenu = null;
    public ShopScene shop = null;
    /**
     * Set when the level's map differs from the one already loaded; loadStep then does one step
     * per call instead of falling through all of them.
     */
    public boolean reloading = false;
    /**
     * Element whose state was changed when the hero bumped into it, or -1 for none; selectedType
     * keeps the state it had before, so it can be put back when the dialog ends.
     */
    public int selectedElement = -1;
    public int selectedType = 0;
    /**
     * Counts the hero's steps, with blocked steps taken back off. Update uses it for the walk
     * checks: from 15 steps on it rolls a chance each tick, and at exactly 60 the changeState(2)
     * call is forced.
     */
    public int waitTicks = 0;

    public GameScene() {
        this.systemMenu = null;
        this.shop = null;
    }

    /**
     * Builds the system menu and shop again on every call, but creates the off-screen map buffer
     * only when none exists, so the buffer lives on until release clears mapImage.
     */
    public final boolean init() {
        this.random2 = new Random();
        this.systemMenu = new SystemMenu(this);
        this.systemMenu.init();
        this.shop = new ShopScene(this);
        this.shop.init();
        if (this.mapImage == null) {
            this.mapImage = null;
            this.mapGraphics = null;
            // The buffer holds tileColumns by tileRows tiles, each tile being 1 << shift pixels
            // wide; drawMap treats it as a wrapping ring of tiles.
            this.mapImage = Image.createImage(Screen.tileColumns << Screen.shift, Screen.tileRows << Screen.shift);
            this.mapGraphics = this.mapImage.getGraphics();
            // The buffer starts filled with black (color 0), so tiles that have not been drawn yet
            // show black.
            this.mapGraphics.setColor(0);
            this.mapGraphics.setClip(0, 0, Screen.tileColumns << Screen.shift, Screen.tileRows << Screen.shift);
            this.mapGraphics.fillRect(0, 0, Screen.tileColumns << Screen.shift, Screen.tileRows << Screen.shift);
        }
        this.dialog = new Dialog(this);
        // The level title flag is raised on each init; render drops it after more than 80 frames.
        this.showTitle = true;
        this.fadeTimer = 0;
        return true;
    }

    public void keyPressed(int type) {
        switch (mode) {
            case 0:
                if (!paused) {
                    switch (type) {
                        // These keys do nothing while walking; the fire keys only matter in dialog
                        // mode.
                        case -7:
                        case -5:
                        case 53:
                            return;
                        // Opening the system menu first stops the hero and drops the sprite images
                        // to free memory.
                        case -6:
                            moveDir = 0;
                            releaseSpriteImages();
                            mode = 2;
                            return;
                        // Each direction key sets the hero's facing state (right 3, left 2, down
                        // 1, up 0) and turns the digit key into its arrow code, so moveDir always
                        // holds a single code per direction.
                        case -4:
                        case 54:
                            hero.state = 3;
                            type = -4;
                            break;
                        case -3:
                        case 52:
                            hero.state = 2;
                            type = -3;
                            break;
                        case -2:
                        case 56:
                            hero.state = 1;
                            type = -2;
                            break;
                        case -1:
                        case 50:
                            hero.state = 0;
                            type = -1;
                            break;
                        // Key '0' calls changeState(3) and loads the map icons; type becomes 0, so
                        // the hero stops.
                        case 48:
                            changeState(3);
                            this.map.loadIcons();
                            type = 0;
                            break;
                        default:
                            return;
                    }
                    moveDir = type;
                    return;
                }
                return;
            case 1:
                switch (type) {
                    case -5:
                    case 53:
                        // Only when advance returns true is the bumped element set back to the
                        // state it had before the bump, and the selection is cleared.
                        if (this.dialog.advance()) {
                            if (this.selectedElement != -1) {
                                this.stage.stages[this.selectedElement].setState(this.selectedType);
                            }
                            this.selectedElement = -1;
                            // Level 98 ends its dialog with a fixed battle
                            if (GameConfig.level == 98) {
                                specialMode = true;
                                randomSeq = new int[3];
                                randomSeq[0] = 0;
                                randomSeq[1] = 51;
                                randomSeq[2] = 0;
                                changeState(2);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                this.systemMenu.keyPressed(type);
                return;
            case 5:
                // In mode 5, any key resets tickCount.
                tickCount = 0;
                return;
            case 8:
                // In mode 8, any key switches the controller to screen 3.
                controller.switchScreen(3);
                return;
            case 9:
                this.shop.keyPressed(type);
                return;
            default:
                return;
        }
    }

    /**
     * Stops the hero only when the key released matches the current direction, in either its arrow
     * code or its digit code; releasing some other key while walking leaves the movement running.
     * For example, with moveDir -3, releasing key 52 sets it to 0, but releasing 56 does nothing.
     */
    public final void keyReleased(int keyState) {
        int dir;
        switch (moveDir) {
            case -3:
                if (keyState == -3 || keyState == 52) {
                    dir = 0;
                    break;
                } else {
                    return;
                }
            case -2:
                if (keyState == -2 || keyState == 56) {
                    dir = 0;
                    break;
                } else {
                    return;
                }
            case -1:
                if (keyState == -1 || keyState == 50) {
                    dir = 0;
                    break;
                } else {
                    return;
                }
            case -4:
                if (keyState == -4 || keyState == 54) {
                    dir = 0;
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        moveDir = dir;
    }

    public final void render(Graphics g) {
        g.setFont(Utils.font);
        // Everything below is drawn shifted by offsetX and offsetY; the last line of this method
        // removes the whole translation again.
        g.translate(offsetX, offsetY);
        // setColor uses only the low 24 bits, so -1 gives white.
        g.setColor(-1);
        switch (mode) {
            case 0:
                drawMap(g);
                // fadeTimer rises by one per rendered frame, so the title flag lasts 81 frames in
                // walking mode.
                if (this.showTitle) {
                    g.setClip(Screen.centerX, 0, Screen.centerX, 30);
                    g.setFont(Utils.font);
                    this.fadeTimer++;
                    if (this.fadeTimer > 80) {
                        this.showTitle = false;
                        this.fadeTimer = 0;
                    }
                }
                break;
            case 1:
                // In dialog mode the map is drawn again only when the last value of the first
                // command row is negative, the dialog is marked ready, or a redraw was requested;
                // otherwise only the dialog is painted in this frame.
                if ((this.dialog.commands != null && this.dialog.commands[0][this.dialog.commands[0].length - 1] < 0) || this.dialog.ready || GameCanvas.redrawRequested) {
                    drawMap(g);
                    GameCanvas.redrawRequested = false;
                }
                this.dialog.render(g);
                break;
            case 2:
                if (GameCanvas.redrawRequested) {
                    drawMap(g);
                    GameCanvas.redrawRequested = false;
                }
                this.systemMenu.paint(g);
                break;
            case 9:
                if (GameCanvas.redrawRequested) {
                    drawMap(g);
                    GameCanvas.redrawRequested = false;
                }
                this.shop.paint(g);
                break;
            default:
                break;
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    public final void drawMap(Graphics g) {
        this.mapGraphics.setClip(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());
        // Offset of the camera within a 16-pixel tile. In Java the remainder of a negative camera
        // value is zero or negative, so the shift stays inside one tile.
        int tileOffsetX = this.map.cameraX % 16;
        int tileOffsetY = this.map.cameraY % 16;
        // The map buffer wraps around, so it is drawn in four parts
        g.drawImage(this.mapImage, tileOffsetX - (this.map.scrollColumn * 16), tileOffsetY - (this.map.scrollRow * 16), 0);
        g.drawImage(this.mapImage, tileOffsetX - (this.map.scrollColumn * 16), tileOffsetY + ((Screen.tileRows - this.map.scrollRow) * 16), 0);
        g.drawImage(this.mapImage, tileOffsetX + ((Screen.tileColumns - this.map.scrollColumn) * 16), tileOffsetY + ((Screen.tileRows - this.map.scrollRow) * 16), 0);
        g.drawImage(this.mapImage, tileOffsetX + ((Screen.tileColumns - this.map.scrollColumn) * 16), tileOffsetY - (this.map.scrollRow * 16), 0);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(65280);
        if (this.map.spare != null) {
            for (int i = 0; i < this.map.spare.length; i++) {
                int[] dst = this.map.toScreen(this.map.spare[i][1] << Screen.shift, this.map.spare[i][0] << Screen.shift);
                if (Utils.isOnScreen(dst[0], dst[1], 16, 16)) {
                    g.setClip(dst[0], dst[1], 16, 16);
                }
            }
        }
        // The drawing order is elements above the hero, then the hero, then elements level with or
        // below it. This order is what lets the hero pass behind or in front of things.
        drawObjects(g, false);
        // A locked hero is not drawn at all. The hero's animation is set from its facing state and
        // stored frame, so nothing is kept in the shared anim object between frames.
        if (!this.hero.locked) {
            this.hero.anim.setSequence(this.hero.state);
            this.hero.anim.frame = this.hero.stateTimer;
            this.hero.draw(g, this.hero.anim, this.hero.x + this.map.cameraX, this.hero.y + this.map.cameraY);
        }
        drawObjects(g, true);
        this.map.drawAroundSprite(g, this.hero);
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    public final void drawOverlay(Graphics g) {
        this.map.drawMinimap(g, this.hero);
    }

    /**
     * Goes through the elements in sortedIndex order, so within each pass the ones with smaller y
     * are drawn first. It skips elements that are off screen (not active) or blocked by the
     * current mission values, and it needs sortedIndex to be set whenever stage.stages is.
     */
    public final void drawObjects(Graphics g, boolean isFront) {
        if (this.stage.stages != null) {
            for (int i = 0; i < sortedIndex.length; i++) {
                Stage go2 = this.stage.stages[sortedIndex[i]];
                if (go2.active && !go2.isBlocked(missionScript)) {
                    if (isFront) {
                        // The split uses the hero's y against the element's y. An element with the
                        // same y as the hero is drawn in the front pass.
                        if (this.hero.y <= go2.y) {
                            go2.renderer.setSequence(go2.state);
                            go2.renderer.frame = go2.stateTimer;
                            go2.draw(g, go2.renderer, go2.x + this.map.cameraX, go2.y + this.map.cameraY);
                        }
                    } else if (this.hero.y > go2.y) {
                        go2.renderer.setSequence(go2.state);
                        go2.renderer.frame = go2.stateTimer;
                        go2.draw(g, go2.renderer, go2.x + this.map.cameraX, go2.y + this.map.cameraY);
                    }
                    this.map.drawAroundSprite(g, go2);
                }
            }
        }
    }

    /**
     * Moves an element by a delta, then puts it back in its correct place in the y order; o.layer
     * must already be its current position in sortedIndex.
     */
    public final void moveObject(int x, int y, Stage o) {
        o.x += x;
        o.y += y;
        sortByY(o, o.layer);
    }

    // Keeps sortedIndex ordered by y so that objects are drawn back to front
    public final void sortByY(Actor2 o, int stackIndex) {
        // Moves the entry at position stackIndex so that sortedIndex stays sorted by ascending y,
        // and updates the layer of every entry it shifts. Equal y values never cause a move,
        // because only a strictly greater y counts.
        boolean flag = false;
        int temp = 0;
        int i = 0;
        // Looks for the first position whose element has a larger y than the moved one. If that is
        // the very next slot, the element is already in place and the method returns.
        while (i < sortedIndex.length) {
            if (this.stage.stages[sortedIndex[stackIndex]].y < this.stage.stages[sortedIndex[i]].y) {
                if (!(stackIndex == i - 1)) {
                    temp = sortedIndex[stackIndex];
                    o.layer = i;
                    flag = true;
                    break;
                }
                return;
            }
            i++;
        }
        if (flag) {
            int i2;
            // The element belongs earlier: every entry from the target position up to just before
            // it moves one slot up, and each of their layers goes up by one.
            if (o.layer < stackIndex) {
                for (i2 = stackIndex - 1; i2 >= o.layer; i2--) {
                    this.stage.stages[sortedIndex[i2]].layer++;
                    sortedIndex[i2 + 1] = sortedIndex[i2];
                }
                sortedIndex[o.layer] = temp;
                return;
            }
            // The element belongs later: it goes just before the first larger y. For example, with
            // ys [10, 20, 30], if the element in slot 0 becomes 25, then i is 2 and the layer
            // becomes 1; slot 1 shifts down to slot 0, giving [20, 25, 30].
            o.layer--;
            for (i2 = stackIndex; i2 < o.layer; i2++) {
                this.stage.stages[sortedIndex[i2 + 1]].layer--;
                sortedIndex[i2] = sortedIndex[i2 + 1];
            }
            sortedIndex[o.layer] = temp;
        } else if (!(stackIndex == sortedIndex.length - 1 || this.stage.stages[sortedIndex[stackIndex]].y <= this.stage.stages[sortedIndex[stackIndex + 1]].y)) {
            int tmp = sortedIndex[stackIndex];
            for (i = stackIndex; i < sortedIndex.length - 1; i++) {
                this.stage.stages[sortedIndex[i + 1]].layer--;
                sortedIndex[i] = sortedIndex[i + 1];
            }
            sortedIndex[sortedIndex.length - 1] = tmp;
            o.layer = sortedIndex.length - 1;
        }
    }

    /**
     * Needs hero, systemMenu and shop to be non-null. Clearing mapImage makes the next init build
     * a new buffer, and the menu and shop are set to null because init creates them again.
     */
    public void release() {
        if (this.stage != null) {
            this.stage.release();
        }
        this.stage = null;
        if (this.map != null) {
            this.map.release();
        }
        this.hero.clearHitbox();
        this.mapImage = null;
        mode = 0;
        this.systemMenu.release();
        this.shop.release();
        this.shop = null;
        this.systemMenu = null;
        Utils.stopMusic();
    }

    /**
     * Drops the image of every element, of the hero and of the dialog, then asks the VM to collect
     * garbage. Its only caller here is the system-menu key.
     */
    public final void releaseSpriteImages() {
        for (int i = 0; i < this.stage.stages.length; i++) {
            this.stage.stages[i].renderer.data.image = null;
        }
        this.hero.anim.data.image = null;
        if (this.dialog != null) {
            this.dialog.image = null;
        }
        System.gc();
    }

    public final void update() {
        // In walking mode, the hero moves 8 pixels per tick while a direction is held, and the
        // result in hitCode is then acted on within the same tick.
        switch (mode) {
            case 0:
                if (paused) {
                    moveDir = 0;
                }
                if (moveDir != 0) {
                    moveHero(8);
                    // The walk roll is reached only when the step was free (hitCode 0) and
                    // battleRunning is set. Any other nonzero code is handled as a trigger or an
                    // element hit.
                    if (this.hitCode != 0 || !battleRunning) {
                        if (this.hitCode < 26 || this.hitCode >= 41) {
                            // An element hit counts only when checkTrigger accepts it. Its current
                            // state is saved in selectedType so the dialog key handler can put it
                            // back later.
                            if (this.hitCode >= 41 && this.hitCode < 111 && this.stage.checkTrigger(this.hitCode - 41, this)) {
                                this.selectedElement = this.hitCode - 41;
                                this.selectedType = this.stage.stages[this.selectedElement].state;
                                // Turns the element to the opposite of the hero's facing, swapping
                                // 0 with 1 and 2 with 3, so a hero facing up (0) makes the element
                                // take state 1.
                                switch (this.hero.state) {
                                    case 0:
                                        this.stage.stages[this.selectedElement].setState(1);
                                        break;
                                    case 1:
                                        this.stage.stages[this.selectedElement].setState(0);
                                        break;
                                    case 2:
                                        this.stage.stages[this.selectedElement].setState(3);
                                        break;
                                    case 3:
                                        this.stage.stages[this.selectedElement].setState(2);
                                        break;
                                    default:
                                        break;
                                }
                                moveDir = 0;
                                GameCanvas.redrawRequested = true;
                            }
                        } else {
                            this.stage.handleTrigger(this.hitCode - 26, this);
                        }
                    } else if (this.waitTicks >= 15) {
                        if (this.waitTicks == 60) {
                            this.waitTicks = 0;
                            changeState(2);
                            mode = 0;
                        } else if ((this.random2.nextInt() >>> 1) % 40 == 1) {
                            this.waitTicks = 0;
                            changeState(2);
                            mode = 0;
                        }
                    }
                }
                // Advances the animation of every element on every walking tick. Each element's
                // sequence and frame are copied into its renderer and copied back, so the element
                // itself holds its animation position.
                for (int i = 0; i < this.stage.stages.length; i++) {
                    this.stage.stages[i].renderer.setSequence(this.stage.stages[i].state);
                    this.stage.stages[i].renderer.frame = this.stage.stages[i].stateTimer;
                    this.stage.stages[i].renderer.nextFrame();
                    this.stage.stages[i].stateTimer = this.stage.stages[i].renderer.frame;
                }
                updateVisibility();
                break;
            case 1:
                updateVisibility();
                this.dialog.update();
                break;
            case 2:
                this.systemMenu.update();
                break;
            case 7:
                switch (this.pendingState) {
                    case 1:
                        mode = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                this.shop.update();
                break;
            default:
                break;
        }
        // Wraps the counter after 100000 so it cannot overflow.
        if (++this.frameCounter > 100000) {
            this.frameCounter = 0;
        }
    }

    public final void checkTriggers() {
        // Each trigger row of the current entry point holds a mission variable index, the value it
        // must equal, and a dialog index. Every row that matches calls startDialog, in row order.
        for (int i = 0; i < this.stage.triggers[GameConfig.entryPoint].length; i++) {
            if (missionScript.data[this.stage.triggers[GameConfig.entryPoint][i][0]] == this.stage.triggers[GameConfig.entryPoint][i][1]) {
                startDialog(this.stage.triggers[GameConfig.entryPoint][i][2]);
                this.dialog.ready = true;
            }
        }
    }

    public final void updateVisibility() {
        if (this.stage.stages != null) {
            for (int i = 0; i < this.stage.stages.length; i++) {
                Stage go2 = this.stage.stages[i];
                // Element positions are bottom-centre anchored, so the box tested runs from x
                // minus half the width and from y minus the height, shifted by the camera into
                // screen coordinates. Elements that are off screen are neither drawn nor checked
                // for collision.
                if (Utils.isOnScreen((go2.x - (go2.width >> 1)) + this.map.cameraX, (go2.y - go2.height) + this.map.cameraY, go2.width, go2.height)) {
                    if (!go2.active) {
                        go2.active = true;
                    }
                } else if (go2.active) {
                    go2.active = false;
                }
            }
        }
    }

    public final void moveHero(int step) {
        int[] dst = null;
        // Each direction first checks the map edge and returns without moving, animating or
        // testing for hits. The top edge is y 16, and the sides keep half the hero's width inside
        // the map.
        if (moveDir == -1) {
            if (this.hero.y - step < 16) {
                return;
            }
            this.hero.move(0, -step);
            this.waitTicks++;
        } else if (moveDir == -2) {
            if (this.hero.y + step >= (this.map.mapHeight * 16) + 2) {
                return;
            }
            this.hero.move(0, step);
            this.waitTicks++;
        } else if (moveDir == -3) {
            if (this.hero.x - step < this.hero.width >> 1) {
                return;
            }
            this.hero.move(-step, 0);
            this.waitTicks++;
        } else if (moveDir == -4) {
            // For example, with a map 20 tiles wide (320 pixels) and a hero 32 wide, a step from x
            // 296 would reach 304, which equals 320 minus 16, so it is refused.
            if (this.hero.x + step >= (this.map.mapWidth * 16) - (this.hero.width >> 1)) {
                return;
            }
            this.hero.move(step, 0);
            this.waitTicks++;
        }
        // The walk animation advances only after a step was allowed by the edge check.
        this.hero.anim.frame = this.hero.stateTimer;
        this.hero.anim.nextFrame();
        this.hero.stateTimer = this.hero.anim.frame;
        // The tile hit is checked first; elements are tested only when the tile code is 0 or 1.
        this.hitCode = this.hero.findTileHit(this.map.tiles, 0);
        // The element with the lowest index whose hitbox overlaps the hero's replaces the code
        // with its index plus 41. Each hitbox is its four offsets (left, top, right, bottom) added
        // to the position, given to rectsOverlap as four corners.
        if ((this.hitCode == 0 || this.hitCode == 1) && this.stage.stages != null) {
            for (int i = 0; i < this.stage.stages.length; i++) {
                Stage go = this.stage.stages[i];
                if (go.active && !go.isBlocked(missionScript)) {
                    int hx = this.hero.x + this.hero.hitbox[0];
                    int hy = this.hero.y + this.hero.hitbox[1];
                    int hz = this.hero.x + this.hero.hitbox[2];
                    int hz2 = this.hero.y + this.hero.hitbox[3];
                    int gx = go.x + go.hitbox[0];
                    int gy = go.y + go.hitbox[1];
                    int gz = go.x + go.hitbox[2];
                    int gz2 = go.y + go.hitbox[3];
                    if (Utils.rectsOverlap(hx, hy, hz, hy, hx, hz2, hz, hz2, gx, gy, gz, gy, gx, gz2, gz, gz2)) {
                        this.hitCode = i + 41;
                        break;
                    }
                }
            }
        }
        // The camera follows only on a free step, and only once the hero's screen position has
        // passed the screen centre in the direction of travel. It shifts the opposite way by the
        // same 8 pixels, so the hero stays centred.
        if (this.hitCode == 0) {
            if (moveDir == -1) {
                dst = this.map.toScreen(this.hero.x, this.hero.y);
                if (dst[1] < Screen.centerY) {
                    this.map.moveCamera(0, step, this.mapGraphics);
                }
            } else if (moveDir == -2) {
                dst = this.map.toScreen(this.hero.x, this.hero.y);
                if (dst[1] > Screen.centerY) {
                    this.map.moveCamera(0, -step, this.mapGraphics);
                }
            } else if (moveDir == -3) {
                dst = this.map.toScreen(this.hero.x, this.hero.y);
                if (dst[0] < Screen.centerX) {
                    this.map.moveCamera(step, 0, this.mapGraphics);
                }
            } else if (moveDir == -4) {
                dst = this.map.toScreen(this.hero.x, this.hero.y);
                if (dst[0] > Screen.centerX) {
                    this.map.moveCamera(-step, 0, this.mapGraphics);
                }
            }
        } else if (moveDir == -1) {
            this.waitTicks--;
            this.hero.move(0, step);
        } else if (moveDir == -2) {
            this.waitTicks--;
            this.hero.move(0, -step);
        } else if (moveDir == -3) {
            this.waitTicks--;
            this.hero.move(step, 0);
        } else if (moveDir == -4) {
            this.waitTicks--;
            this.hero.move(-step, 0);
        }
    }

    public final void startDialog(int index) {
        this.dialog.open(index);
        mode = 1;
        lastChoice = index;
    }

    public final boolean loadStep(Graphics g) {
        // progress is the step to resume from. When not reloading, the steps fall through to step
        // 5 within one call, and a later call runs step 6, which returns true. When reloading,
        // each call does a single step and returns false until step 6.
        switch (this.progress) {
            case 0:
                // The saved fields start at index 7.
                this.readPos = 7;
                if (MenuScene.startMode == 1) {
                    recordStore.open(MenuScene.saveSlot);
                    saveData = recordStore.readAll();
                    GameConfig.level = saveData[this.readPos];
                    // The save layout is: level, party size, then for each member two constructor
                    // values, the four equipment slots, hp, mp, rage and experience, then an entry
                    // count and one value per entry.
                    party = new Skill[saveData[++this.readPos]];
                    for (int i = 0; i < party.length; i++) {
                        party[i] = new Skill(saveData[++this.readPos], saveData[++this.readPos]);
                        party[i].weapon = saveData[++this.readPos];
                        party[i].armor = saveData[++this.readPos];
                        party[i].accessory = saveData[++this.readPos];
                        party[i].shield = saveData[++this.readPos];
                        // recalculate runs after the equipment is set and before the current hp,
                        // mp, rage and experience are read, so the saved values are the ones the
                        // party keeps.
                        party[i].recalculate();
                        party[i].hp = saveData[++this.readPos];
                        party[i].mp = saveData[++this.readPos];
                        party[i].rage = saveData[++this.readPos];
                        party[i].experience = saveData[++this.readPos];
                    }
                    // Only column 0 of each entry row comes from the save; column 1 keeps the zero
                    // given by the new array.
                    int num2 = saveData[++this.readPos];
                    Skill.entryTable = null;
                    Skill.entryTable = new int[num2][2];
                    for (int j = 0; j < num2; j++) {
                        Skill.entryTable[j][0] = saveData[++this.readPos];
                    }
                } else if (party == null) {
                    party = new Skill[1];
                    for (int i2 = 0; i2 < party.length; i2++) {
                        party[i2] = new Skill(1, i2);
                    }
                    Skill.addEntry(52, 1);
                }
                if (this.stage != null) {
                    this.stage.release();
                }
                this.stage = null;
                this.stage = new ElementConfig();
                try {
                    this.stage.load("/script/scene" + GameConfig.level + ".bin");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reloading is chosen when no map name has been recorded yet, or when the level's
                // map name does not end with the one recorded.
                if (ElementConfig.loadedMapName == null || !ElementConfig.mapName.endsWith(ElementConfig.loadedMapName)) {
                    this.reloading = true;
                } else {
                    this.reloading = false;
                }
                this.progress++;
                if (this.reloading) {
                    break;
                }
            case 1:
                this.hitCode = 0;
                if (this.map == null) {
                    this.map = new TileMapScene();
                }
                try {
                    this.map.loadMap("/script/map" + GameConfig.level + ".bin");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                this.progress++;
                if (this.reloading) {
                    break;
                }
            case 2:
                if (this.hero == null) {
                    this.hero = new Actor();
                    // Sizes shrink by the difference between spacing and shift: when it is 0, the
                    // hero is 32 by 48 with hitbox values 6, 32 and 60; when it is 1, the hero is
                    // 16 by 24 with 3, 16 and 30. The hero is created only once and kept between
                    // levels.
                    this.hero.width = 32 >> (Screen.spacing - Screen.shift);
                    this.hero.height = 48 >> (Screen.spacing - Screen.shift);
                    this.hero.setHitbox(6 / ((Screen.spacing - Screen.shift) + 1), 32 / ((Screen.spacing - Screen.shift) + 1), 60 / ((Screen.spacing - Screen.shift) + 1), false);
                }
                if (MenuScene.startMode == 1) {
                    // The hero position, all mission values, and the pairs of explanation ids and
                    // flags follow the party section of the save, in this order.
                    this.hero.setPosition(saveData[++this.readPos], saveData[++this.readPos]);
                    this.hero.setState(0);
                    this.map.centerOn(this.hero.x, this.hero.y);
                    for (int i3 = 0; i3 < missionScript.data.length; i3++) {
                        missionScript.data[i3] = saveData[++this.readPos];
                    }
                    for (int i4 = 0; i4 < explanationScript.ids.length; i4++) {
                        explanationScript.ids[i4] = saveData[++this.readPos];
                        explanationScript.flags[i4] = saveData[++this.readPos];
                    }
                } else {
                    // Start points are given in tiles and are changed to pixels plus 8 and 16.
                    // With shift 4, tile (3, 3) becomes x 56, y 64.
                    this.map.centerOn((this.stage.startPoints[GameConfig.entryPoint][0] << Screen.shift) + 8, (this.stage.startPoints[GameConfig.entryPoint][1] << Screen.shift) + 16);
                    this.hero.setPosition((this.stage.startPoints[GameConfig.entryPoint][0] << Screen.shift) + 8, (this.stage.startPoints[GameConfig.entryPoint][1] << Screen.shift) + 16);
                    this.hero.setState(this.stage.startPoints[GameConfig.entryPoint][2]);
                }
                this.progress++;
                if (this.reloading) {
                    break;
                }
            case 3:
                // Mission value 18 chooses which of the two sprite sets the hero uses. The files
                // are loaded only when the current name shows the other set, so reloading the same
                // level does not read them again.
                if (missionScript.getValue(18) != 0) {
                    if (this.hero.name.endsWith("aiwen")) {
                        this.hero.name = "hero";
                        this.hero.anim.data.loadHeader("/AnmiationBin/hero01");
                        this.hero.anim.data.loadSprites("/AnmiationBin/hero01");
                        this.hero.anim.data.rawData = null;
                        this.hero.anim.data.rawData = Utils.readResource("/AnmiationImg/hero01.png");
                        this.hero.anim.data.image = null;
                        this.hero.anim.data.image = Utils.createImage(this.hero.anim.data.rawData);
                    }
                } else if (this.hero.name.endsWith("hero")) {
                    this.hero.name = "aiwen";
                    this.hero.anim.data.loadHeader("/AnmiationBin/aiwenx");
                    this.hero.anim.data.loadSprites("/AnmiationBin/aiwenx");
                    this.hero.anim.data.rawData = null;
                    this.hero.anim.data.rawData = Utils.readResource("/AnmiationImg/aiwenx.png");
                    this.hero.anim.data.image = null;
                    this.hero.anim.data.image = Utils.createImage(this.hero.anim.data.rawData);
                }
                if (MenuScene.startMode != 1) {
                    // On a new entry, the frozen flag of the entry point decides whether the hero
                    // is locked and therefore not drawn; a loaded save leaves the lock as it was.
                    this.hero.locked = this.stage.frozenFlags[GameConfig.entryPoint] == 1;
                }
                // The saved x, y, state and animation frame of every element come last in the
                // save.
                if (MenuScene.startMode == 1) {
                    for (int i5 = 0; i5 < this.stage.stages.length; i5++) {
                        this.stage.stages[i5].x = saveData[++this.readPos];
                        this.stage.stages[i5].y = saveData[++this.readPos];
                        this.stage.stages[i5].state = saveData[++this.readPos];
                        this.stage.stages[i5].stateTimer = saveData[++this.readPos];
                    }
                }
                this.progress++;
                if (this.reloading) {
                    break;
                }
            case 4:
                // Fills the map tiles using the graphics passed in.
                this.map.drawTileLayers(g);
                this.progress++;
                if (this.reloading) {
                    break;
                }
            case 5:
                // Music restarts only when sound is on and the path asked for differs from the one
                // playing.
                if (GameConfig.soundEnabled && !GameConfig.musicPath.equals(GameConfig.playingMusicPath)) {
                    Utils.restartMusic();
                }
                resetObjects();
                moveDir = 0;
                updateVisibility();
                this.progress++;
                break;
            // Only this step returns true. It clears the reloading flag and calls checkBattle, so
            // the level is fully loaded by then.
            case 6:
                this.progress++;
                this.reloading = false;
                checkBattle();
                return true;
            default:
                return true;
        }
        return false;
    }

    public final void resetObjects() {
        // Places each sortedIndex slot in turn with sortByY, using the layer stored in the element
        // that sits in that slot.
        for (int i = 0; i < sortedIndex.length; i++) {
            sortByY(this.stage.stages[sortedIndex[i]], this.stage.stages[sortedIndex[i]].layer);
        }
    }

    /**
     * Moves the hero directly, with no edge check, collision test, camera scroll or step count.
     */
    public final void moveHeroBy(int x, int y) {
        this.hero.x += x;
        this.hero.y += y;
    }
}
