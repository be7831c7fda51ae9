/*
 * Runs scripted dialog and cutscene files, each a list of lines loaded from
 * "/dialog/Dialog<id>.bin". Each line begins with a code: a code of zero or more is a text page
 * with a portrait, and a negative code is a set of commands joined by "&". parseLine splits a line
 * and runs its commands through executeCommand. Commands that take time are queued by queueCommand
 * as int arrays with the command code in the last slot. Each frame, update types text or steps the
 * queued commands, render draws the result, and advance handles a key press. When every queued
 * command is done, finish moves on to the next line, or ends the dialog and restores
 * GameScene.mode.
 */
package dialog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameConfig;
import elements.ItemTable;
import elements.Skill;
import tools.Screen;
import tools.Utils;
import ui.game.GameScreen;
import ui.game.scene.GameScene;

public class Dialog {

    /**
     * The scene whose hero, stage objects and map the commands move and animate.
     */
    public GameScene scene;
    /**
     * Queued commands for the current line. Each entry is a parameter list whose last slot holds
     * its command code; a text page is queued as {0}, so a last slot of zero or more marks text
     * mode.
     */
    public int[][] commands;
    /**
     * Completion flags that run parallel to commands. The line ends only when every flag is true.
     */
    public boolean[] done;
    /**
     * Kept up to five characters ahead of charPos. update raises it by one per frame, and advance
     * sets or resets it along with charPos.
     */
    public int visibleEnd;
    public int lineIndex;
    /**
     * Number of characters of the current line shown so far. Rendering draws text from lineStart
     * up to this position.
     */
    public int charPos;
    /**
     * Index of the first character on the current page. A page holds charsPerLine * charStep
     * characters.
     */
    public int lineStart;
    public int charsPerLine;
    /**
     * Used as the number of text rows per page, both in the page-size checks and in the height of
     * the text box.
     */
    public int charStep;
    public String[] lines;
    /**
     * Colour overlays for the current text line. Each overlay is as long as the plain line, with
     * spaces everywhere except the coloured run, so indices line up.
     */
    public String[] colorTexts;
    /**
     * RGB colour for each overlay, at the same index as in colorTexts.
     */
    public int[] colors;
    /**
     * Code of the line or "&" segment being parsed. parseParams copies it into the last slot of
     * every parameter array.
     */
    public int cmdCode;
    /**
     * True once the current page is fully shown, either by typing or by a key press. The next key
     * press then turns the page or finishes the line.
     */
    public boolean typing;
    public boolean ready;
    public int waitCount;
    /**
     * Shake frame counter. It runs up to twice the cycle count held in moveParams[2].
     */
    public int moveStep;
    public int[] moveParams;
    public boolean moving;
    /**
     * During a -5 wipe, this becomes true once the black cover has fully grown. After that, the
     * caption text is typed out.
     */
    public boolean shaking;
    public Image image;
    /**
     * Portrait id of the loaded image, so consecutive lines with the same speaker keep the same
     * image.
     */
    public int imageId;
    public int textIndex;
    public String text;
    public byte[] imageData;
    /**
     * Value given to GameScene.mode when the dialog ends through the branch where lines is null.
     * finish then sets it back to 0.
     */
    public int pendingSceneId;

    public Dialog(GameScene scene) {
        this.scene = null;
        this.commands = null;
        this.done = null;
        this.visibleEnd = 0;
        this.lineIndex = 0;
        this.charPos = 0;
        this.lineStart = 0;
        this.charsPerLine = 0;
        // Three rows per page.
        this.charStep = 3;
        this.cmdCode = 0;
        this.waitCount = 0;
        this.moveStep = 0;
        this.moveParams = null;
        this.imageId = 0;
        this.textIndex = 0;
        this.typing = false;
        this.ready = true;
        this.moving = false;
        this.shaking = false;
        this.image = null;
        this.imageData = null;
        this.text = null;
        this.pendingSceneId = 0;
        this.scene = scene;
        // Characters per text row. For example, a 240-pixel-wide screen gives (240 - 20) / 20 =
        // 11.
        this.charsPerLine = (Screen.width - 20) / 20;
    }

    /**
     * Replaces any running script with dialog dialogId and starts at its first line. It is also
     * reached from command -21 in the middle of another script.
     */
    public void open(int dialogId) {
        System.out.println(dialogId);
        reset();
        System.gc();
        InputStream is = new Object().getClass().getResourceAsStream("/dialog/Dialog" + dialogId + ".bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            // The line count is a single unsigned byte read from the raw stream, so a script holds
            // at most 255 lines.
            int lineCount = is.read();
            this.lines = null;
            this.lines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                String line = readString(dis);
                this.lines[i] = line;
            }
            parseLine();
            dis.close();
        } catch (Exception e) {
            Exception ex = e;
            ex.printStackTrace();
        }
    }

    /**
     * Called once per frame. For a text page, it types one character until the line ends or the
     * page is full. Otherwise, it steps the shake, advances every active actor's animation and
     * steps each unfinished command. Once all commands are done, it calls finish.
     */
    public final void update() {
        if (this.commands == null) {
            return;
        }
        if (this.commands[0][this.commands[0].length - 1] >= 0) {
            // The page is complete at the end of the line or after charsPerLine * charStep
            // characters. With 11 per row and 3 rows, that is when charPos - lineStart reaches 33.
            if ((this.charPos >= this.lines[this.lineIndex].length()) || (this.charPos - this.lineStart == this.charsPerLine * this.charStep)) {
                this.typing = true;
            } else {
                this.charPos += 1;
            }
            if (this.visibleEnd < this.charPos + 5) {
                this.visibleEnd += 1;
            }
            // Text pages return here, so the shake and the queued commands do not run while text
            // is showing.
            return;
        }
        // Screen shake from -3. With moveParams (3, 0, 4), step 1 offsets by (3, 0); odd steps 3,
        // 5 and 7 offset by (6, 0); even steps 2, 4 and 6 offset by (-6, 0); step 8 resets to (0,
        // 0); step 9 stops the shake.
        if (this.moving) {
            this.moveStep += 1;
            if (this.moveStep <= this.moveParams[2] << 1) {
                if (this.moveStep == 1) {
                    GameScene.offsetX = this.moveParams[0];
                    GameScene.offsetY = this.moveParams[1];
                } else if (this.moveStep == this.moveParams[2] << 1) {
                    GameScene.offsetX = 0;
                    GameScene.offsetY = 0;
                } else if ((this.moveStep >> 1 << 1 ^ this.moveStep) == 1) {
                    GameScene.offsetX = (this.moveParams[0] << 1);
                    GameScene.offsetY = (this.moveParams[1] << 1);
                } else {
                    GameScene.offsetX = -(this.moveParams[0] << 1);
                    GameScene.offsetY = -(this.moveParams[1] << 1);
                }
            } else {
                this.moving = false;
            }
        }
        // Advances each active stage object one animation frame. stateTimer stores the frame
        // between calls, so it is loaded into the renderer, stepped and written back.
        for (int i = 0; i < scene.stage.stages.length; i++) {
            if (scene.stage.stages[i].active) {
                scene.stage.stages[i].renderer.setSequence(scene.stage.stages[i].state);
                scene.stage.stages[i].renderer.frame = scene.stage.stages[i].stateTimer;
                scene.stage.stages[i].renderer.nextFrame();
                scene.stage.stages[i].stateTimer = scene.stage.stages[i].renderer.frame;
            }
        }
        if (scene.hero.active) {
            scene.hero.anim.setSequence(scene.hero.state);
            scene.hero.anim.frame = scene.hero.stateTimer;
            scene.hero.anim.nextFrame();
            scene.hero.stateTimer = scene.hero.anim.frame;
        }
        boolean ok;
        for (int i = 0; i < this.commands.length; i++) {
            if (!this.done[i]) {
                // The last slot selects the command. Codes not listed here, such as -7 or -28,
                // stay pending until advance marks them done on a key press.
                switch (this.commands[i][this.commands[i].length - 1]) {
                    case -8:
                    case -27:
                        this.done[i] = true;
                        break;
                    // Waits until the target's frame equals commands[i][1], where target -1 is the
                    // hero. Until then, it steps one extra frame on top of the general animation
                    // step above.
                    case -26:
                        if (this.commands[i][0] == -1) {
                            if (scene.hero.stateTimer == this.commands[i][1]) {
                                this.done[i] = true;
                            } else {
                                scene.hero.anim.setSequence(scene.hero.state);
                                scene.hero.anim.frame = scene.hero.stateTimer;
                                scene.hero.anim.nextFrame();
                                scene.hero.stateTimer = scene.hero.anim.frame;
                            }
                        } else if (scene.stage.stages[this.commands[i][0]].stateTimer == this.commands[i][1]) {
                            this.done[i] = true;
                        } else {
                            scene.stage.stages[this.commands[i][0]].renderer.setSequence(scene.stage.stages[this.commands[i][0]].state);
                            scene.stage.stages[this.commands[i][0]].renderer.frame = scene.stage.stages[this.commands[i][0]].stateTimer;
                            scene.stage.stages[this.commands[i][0]].renderer.nextFrame();
                            scene.stage.stages[this.commands[i][0]].stateTimer = scene.stage.stages[this.commands[i][0]].renderer.frame;
                        }
                        break;
                    case -25:
                        this.done[i] = true;
                        break;
                    case -24:
                        this.done[i] = true;
                        break;
                    // Layout is {target, count, counter, code}. The target animates one extra
                    // frame per update, and the command ends after count updates.
                    case -17:
                        if (this.commands[i][0] == -1) {
                            scene.hero.anim.setSequence(scene.hero.state);
                            scene.hero.anim.frame = scene.hero.stateTimer;
                            scene.hero.anim.nextFrame();
                            scene.hero.stateTimer = scene.hero.anim.frame;
                        } else {
                            scene.stage.stages[this.commands[i][0]].renderer.setSequence(scene.stage.stages[this.commands[i][0]].state);
                            scene.stage.stages[this.commands[i][0]].renderer.frame = scene.stage.stages[this.commands[i][0]].stateTimer;
                            scene.stage.stages[this.commands[i][0]].renderer.nextFrame();
                            scene.stage.stages[this.commands[i][0]].stateTimer = scene.stage.stages[this.commands[i][0]].renderer.frame;
                        }
                        this.commands[i][2] += 1;
                        if (this.commands[i][2] == this.commands[i][1]) {
                            this.done[i] = true;
                        }
                        break;
                    // Pans the camera toward the target {x, y} computed in executeCommand, at most
                    // speed >> (spacing - shift) pixels per axis per frame. The final step is
                    // clamped so the camera lands exactly on the target. For example, with a step
                    // of 4 going from x = 100 to x = 90, the camera moves to 96, then 92, then by
                    // -2 to 90.
                    case -16:
                        if (scene.map.cameraX > this.commands[i][0]) {
                            // Subtraction binds tighter than the shift operator, so the speed is
                            // shifted right by (Screen.spacing - Screen.shift).
                            if (scene.map.cameraX + -(this.commands[i][2] >> Screen.spacing - Screen.shift) < this.commands[i][0]) {
                                scene.map.moveCamera(-(scene.map.cameraX - this.commands[i][0]), 0, scene.mapGraphics);
                            } else {
                                scene.map.moveCamera(-(this.commands[i][2] >> Screen.spacing - Screen.shift), 0, scene.mapGraphics);
                            }
                        } else if (scene.map.cameraX < this.commands[i][0]) {
                            if (scene.map.cameraX + (this.commands[i][2] >> Screen.spacing - Screen.shift) > this.commands[i][0]) {
                                scene.map.moveCamera(this.commands[i][0] - scene.map.cameraX, 0, scene.mapGraphics);
                            } else {
                                scene.map.moveCamera((this.commands[i][2] >> Screen.spacing - Screen.shift), 0, scene.mapGraphics);
                            }
                        }
                        if (scene.map.cameraY > this.commands[i][1]) {
                            if (scene.map.cameraY + -(this.commands[i][2] >> Screen.spacing - Screen.shift) < this.commands[i][1]) {
                                scene.map.moveCamera(0, -(scene.map.cameraY - this.commands[i][1]), scene.mapGraphics);
                            } else {
                                scene.map.moveCamera(0, -(this.commands[i][2] >> Screen.spacing - Screen.shift), scene.mapGraphics);
                            }
                        } else if (scene.map.cameraY < this.commands[i][1]) {
                            if (scene.map.cameraY + (this.commands[i][2] >> Screen.spacing - Screen.shift) > this.commands[i][1]) {
                                scene.map.moveCamera(0, this.commands[i][1] - scene.map.cameraY, scene.mapGraphics);
                            } else {
                                scene.map.moveCamera(0, this.commands[i][2] >> Screen.spacing - Screen.shift, scene.mapGraphics);
                            }
                        }
                        if ((this.commands[i][0] == scene.map.cameraX) && (this.commands[i][1] == scene.map.cameraY)) {
                            this.done[i] = true;
                        }
                        break;
                    case -13:
                        this.done[i] = true;
                        break;
                    // Layout is {target, direction, counter, speed, steps}. Direction 0 moves up,
                    // 1 down, 2 left and 3 right, by the scaled speed each frame, while the target
                    // animates.
                    case -9:
                        if (this.commands[i][0] == -1) {
                            switch (this.commands[i][1]) {
                                case 0:
                                    scene.moveHeroBy(0, -(this.commands[i][3] >> Screen.spacing - Screen.shift));
                                    break;
                                case 1:
                                    scene.moveHeroBy(0, this.commands[i][3] >> Screen.spacing - Screen.shift);
                                    break;
                                case 2:
                                    scene.moveHeroBy(-(this.commands[i][3] >> Screen.spacing - Screen.shift), 0);
                                    break;
                                case 3:
                                    scene.moveHeroBy(this.commands[i][3] >> Screen.spacing - Screen.shift, 0);
                                    break;
                            }
                            scene.hero.anim.setSequence(scene.hero.state);
                            scene.hero.anim.frame = scene.hero.stateTimer;
                            scene.hero.anim.nextFrame();
                            scene.hero.stateTimer = scene.hero.anim.frame;
                        } else {
                            switch (this.commands[i][1]) {
                                case 0:
                                    scene.moveObject(0, -(this.commands[i][3] >> Screen.spacing - Screen.shift), scene.stage.stages[this.commands[i][0]]);
                                    break;
                                case 1:
                                    scene.moveObject(0, this.commands[i][3] >> Screen.spacing - Screen.shift, scene.stage.stages[this.commands[i][0]]);
                                    break;
                                case 2:
                                    scene.moveObject(-(this.commands[i][3] >> Screen.spacing - Screen.shift), 0, scene.stage.stages[this.commands[i][0]]);
                                    break;
                                case 3:
                                    scene.moveObject(this.commands[i][3] >> Screen.spacing - Screen.shift, 0, scene.stage.stages[this.commands[i][0]]);
                                    break;
                            }
                            scene.stage.stages[this.commands[i][0]].renderer.setSequence(scene.stage.stages[this.commands[i][0]].state);
                            scene.stage.stages[this.commands[i][0]].renderer.frame = scene.stage.stages[this.commands[i][0]].stateTimer;
                            scene.stage.stages[this.commands[i][0]].renderer.nextFrame();
                            scene.stage.stages[this.commands[i][0]].stateTimer = scene.stage.stages[this.commands[i][0]].renderer.frame;
                        }
                        this.commands[i][2] += 1;
                        // Finishes after the number of frames given in slot 4.
                        ok = this.commands[i][2] == this.commands[i][4];
                        if (ok) {
                            this.done[i] = true;
                        }
                        break;
                    // Grows the black wipe by 8 per frame until it passes viewLimit + 16. Then it
                    // types the caption one character per frame.
                    case -5:
                        if (!this.shaking) {
                            GameScreen.scrollOffset += 8;
                            if (GameScreen.scrollOffset > GameScreen.viewLimit + 16) {
                                this.shaking = true;
                            }
                        } else {
                            // The post-increment runs once past the caption length and is then
                            // stepped back. For a 3-character caption, textIndex ends at 3 when
                            // the command finishes.
                            if (this.textIndex++ == this.text.length()) {
                                this.textIndex -= 1;
                                this.done[i] = true;
                            }
                        }
                        break;
                    // Shrinks the wipe by 8 per frame until it is gone.
                    case -6:
                        GameScreen.scrollOffset -= 8;
                        if (GameScreen.scrollOffset <= 0) {
                            this.done[i] = true;
                        }
                        break;
                    // waitCount is shared and reset to 0 when -4 is executed. The command ends
                    // after commands[i][0] updates.
                    case -4:
                        this.waitCount += 1;
                        if (this.waitCount == this.commands[i][0]) {
                            this.done[i] = true;
                        }
                        break;
                }
            }
        }
        if (this.done == null) {
            finish();
            return;
        }
        // The line finishes only when every queued command is done.
        for (int i = 0; i < this.done.length; i++) {
            if (!this.done[i]) {
                return;
            }
        }
        finish();
    }

    // The text page typed so far under the portrait, or the black wipe with its caption while -5/-6 run
    public final void render(Graphics g) {
        if (this.commands == null) {
            return;
        }
        Font font = Utils.font;
        g.setFont(font);
        g.setClip(0, 0, Screen.width, Screen.height);
        // The first queued command decides the mode. A last slot of zero or more means the text
        // page; otherwise the wipe and message box are drawn.
        int code = this.commands[0][this.commands[0].length - 1];
        if (code >= 0) {
            // Rebuilds the portrait from its bytes whenever image is null but the data is still
            // held.
            if (this.image == null && this.imageData != null) {
                this.image = Utils.createImage(this.imageData);
            }
            // Top of the text box, which is three rows plus a 10-pixel margin above the bottom.
            // For example, a 320-pixel screen with 16-pixel rows gives 320 - 48 - 10 = 262. The
            // portrait is anchored by its bottom edge, so it sits just above the box.
            int top = Screen.height - this.charStep * Utils.fontHeight - 10;
            if (this.image != null) {
                g.drawImage(this.image, 0, top, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.setColor(0x0CC600);
            g.fillRect(0, top, Screen.width, Screen.height - top);
            g.setColor(0x660000);
            g.fillRect(2, top + 2, Screen.width - 4, Screen.height - top - 4);
            String line = this.lines[this.lineIndex];
            for (int row = 0; row < this.charStep; row++) {
                // Row r shows characters [lineStart + r * charsPerLine, ...), cut off at charPos.
                // The loop stops at the first row that has no typed characters yet.
                int start = this.lineStart + row * this.charsPerLine;
                int end = Math.min(start + this.charsPerLine, this.charPos);
                if (start >= end) {
                    break;
                }
                int y = top + 5 + row * Utils.fontHeight;
                g.setColor(0xffffff);
                g.drawSubstring(line, start, end - start, 10, y, Graphics.TOP | Graphics.LEFT);
                // Each overlay is redrawn over the white text one character at a time. Its x
                // position is the width of the plain text before that index, so the colour covers
                // exactly the matching glyphs; spaces are skipped.
                for (int k = 0; this.colorTexts != null && k < this.colorTexts.length; k++) {
                    g.setColor(this.colors[k]);
                    for (int i = start; i < end && i < this.colorTexts[k].length(); i++) {
                        if (this.colorTexts[k].charAt(i) != ' ') {
                            g.drawChar(this.colorTexts[k].charAt(i), 10 + font.substringWidth(line, start, i - start), y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            this.ready = GameScreen.state == 0;
        } else {
            g.setColor(0);
            // Fills 16-pixel tiles along the anti-diagonals i = column + row, starting from the
            // top-left corner. Tiles on diagonal i have side min(16, scrollOffset - i), so the
            // cover grows outward as scrollOffset rises. With scrollOffset 0, nothing is drawn.
            for (int i = 0, n; i < GameScreen.scrollOffset; i++) {
                for (int j = 0; j <= i; j++) {
                    n = GameScreen.scrollOffset - i;
                    g.fillRect((i - j) << 4, j << 4, n > 16 ? 16 : n, n > 16 ? 16 : n);
                }
            }
            if (this.shaking && this.text != null) {
                g.setColor(0xffffff);
                g.drawSubstring(this.text, 0, this.textIndex, Screen.centerX, Screen.centerY, Graphics.TOP | Graphics.HCENTER);
            }
            // these commands wait for a key, so they say what happened
            switch (code) {
                case -7:
                    Utils.drawMessageBox(g, "获得" + ItemTable.getItemName(this.commands[0][0]));
                    break;
                case -2:
                    Utils.drawMessageBox(g, "交出" + ItemTable.getItemName(this.commands[0][0]));
                    break;
                case -28:
                    // The name index comes from slot 1 here, but from slot 0 for -29.
                    Utils.drawMessageBox(g, GameConfig.heroNames[this.commands[0][1]] + "加入队伍");
                    break;
                case -29:
                    Utils.drawMessageBox(g, GameConfig.heroNames[this.commands[0][0]] + "离开队伍");
                    break;
            }
        }
    }

    /**
     * Clears the text position, portrait, colour overlays, shake and lines. The queued commands
     * are left in place, and finish treats a null lines array as an early end of the dialog.
     */
    public final void reset() {
        this.imageId = 0;
        this.image = null;
        this.imageData = null;
        this.visibleEnd = 0;
        this.lineIndex = 0;
        this.charPos = 0;
        this.lineStart = 0;
        this.moving = false;
        GameScene.offsetX = 0;
        GameScene.offsetY = 0;
        this.colors = null;
        this.lines = null;
        this.colorTexts = null;
        this.typing = false;
    }

    /**
     * Splits "<code>#<body>" in the current line, storing the code in cmdCode and keeping the body
     * in lines[lineIndex]. A text line also has its colour markup stripped and its portrait
     * loaded. A command line runs every "&" segment and finishes at once when nothing is left
     * pending.
     */
    public final void parseLine() {
        this.colorTexts = null;
        this.colors = null;
        this.cmdCode = Integer.parseInt(this.lines[this.lineIndex].substring(0, this.lines[this.lineIndex].indexOf("#")));
        this.lines[this.lineIndex] = this.lines[this.lineIndex].substring(this.lines[this.lineIndex].indexOf("#") + 1, this.lines[this.lineIndex].length());
        if (this.cmdCode >= 0) {
            // Each "setColor(r,g,b)text ColorEnd" is stripped from the line; the colored text is kept
            // as an overlay padded with spaces to the same position.
            while (this.lines[this.lineIndex].indexOf("setColor") != -1) {
                String line = this.lines[this.lineIndex];
                // For example, "Hi setColor(255,0,0)BobColorEnd!" gives colored "Bob", plain "Hi
                // Bob!", and an overlay of three spaces, "Bob" and one space. The number 8 is the
                // length of "ColorEnd".
                String colored = line.substring(line.indexOf(")") + 1, line.indexOf("ColorEnd"));
                String plain = line.substring(0, line.indexOf("setColor")) + colored + line.substring(line.indexOf("ColorEnd") + 8, line.length());

                // before and after use positions from the original line. This works because the
                // markup starts after the prefix, so the prefix is unchanged in plain.
                String before = plain.substring(0, line.indexOf("setColor"));
                String after = plain.substring(line.indexOf("setColor") + colored.length(), plain.length());
                String colorSpec = line.substring(line.indexOf("setColor"), line.indexOf(")") + 1);
                this.lines[this.lineIndex] = plain;
                String greenBlue = colorSpec.substring(colorSpec.indexOf(",") + 1, colorSpec.length());
                String blue = greenBlue.substring(greenBlue.indexOf(",") + 1, greenBlue.length());
                // Packs r, g and b as 0xRRGGBB. For example, setColor(255,128,0) gives 0xFF8000.
                int color = (Integer.parseInt(colorSpec.substring(colorSpec.indexOf("(") + 1, colorSpec.indexOf(","))) << 16)
                        + (Integer.parseInt(greenBlue.substring(0, greenBlue.indexOf(","))) << 8)
                        + Integer.parseInt(blue.substring(0, blue.indexOf(")")));

                // Pads the coloured run with spaces to the length of plain. Later markup lies
                // after this run, so stripping it does not shift the run's indices.
                String padded = "";
                for (int i = 0; i < before.length(); i++) {
                    padded = padded + " ";
                }
                padded = padded + colored;
                for (int i = 0; i < after.length(); i++) {
                    padded = padded + " ";
                }
                if (this.colorTexts == null) {
                    this.colorTexts = new String[1];
                    this.colors = new int[1];
                    this.colorTexts[0] = padded;
                    this.colors[0] = color;
                } else {
                    String[] txt_ = new String[this.colorTexts.length + 1];
                    System.arraycopy(this.colorTexts, 0, txt_, 0, this.colorTexts.length);
                    txt_[txt_.length - 1] = padded;
                    this.colorTexts = txt_;
                    int[] c_ = new int[this.colors.length + 1];
                    System.arraycopy(this.colors, 0, c_, 0, this.colors.length);
                    c_[c_.length - 1] = color;
                    this.colors = c_;
                }
            }
            // A single {0} entry puts update, render and advance into text mode for this line.
            queueCommand(new int[]{0});
            // A positive code loads "/dialog/<code>.png" only when it differs from the portrait
            // already shown. Code 0 keeps the previous portrait.
            if ((this.cmdCode != this.imageId) && (this.cmdCode > 0)) {
                this.imageData = null;
                this.image = null;
                if (this.cmdCode != 0) {
                    this.imageData = Utils.readResource("/dialog/" + this.cmdCode + ".png");
                    this.image = Utils.createImage(this.imageData);
                    this.imageId = this.cmdCode;
                }
            }
        } else {
            String temp = "";
            // For "-18#3&-4#10", the first pass runs -18 with body "3". The remainder "-4#10" is
            // then split, and -4 runs with body "10" after the loop.
            while (this.lines[this.lineIndex].indexOf("&") != -1) {
                temp = this.lines[this.lineIndex];
                this.lines[this.lineIndex] = this.lines[this.lineIndex].substring(0, this.lines[this.lineIndex].indexOf("&"));
                executeCommand();
                this.lines[this.lineIndex] = temp.substring(temp.indexOf("&") + 1, temp.length());
                this.cmdCode = Integer.parseInt(this.lines[this.lineIndex].substring(0, this.lines[this.lineIndex].indexOf("#")));
                this.lines[this.lineIndex] = this.lines[this.lineIndex].substring(this.lines[this.lineIndex].indexOf("#") + 1, this.lines[this.lineIndex].length());
            }
            executeCommand();
            // If no command was queued, or all queued ones finished at once, the line ends here.
            // Through finish, the next line is parsed recursively.
            if (this.done == null) {
                finish();
                return;
            }
            for (int i = 0; i < this.done.length; i++) {
                if (!this.done[i]) {
                    return;
                }
            }
            finish();
        }
    }

    /**
     * Applies one command segment, with cmdCode set and its comma-separated parameters as the
     * current line's body. Immediate effects happen here; commands that last, or that wait for a
     * key, are queued. It returns true only for -10.
     */
    public final boolean executeCommand() {
        switch (this.cmdCode) {
            case -31:
                // After reset, lines is null, so the finish that follows in parseLine takes its
                // ending branch.
                reset();
                GameScreen.controller.switchScreen(3);
                break;
            case -30:
                // The body holds length, then length values, then a return level and an entry. For
                // example, "2,5,7,3,1" gives randomSeq {5, 7}, returnLevel 3 and returnEntry 1.
                String numStr = this.lines[this.lineIndex].substring(0, this.lines[this.lineIndex].indexOf(","));
                int length = Integer.parseInt(numStr);
                int[] seqParams = parseParams(this.lines[this.lineIndex], length + 3);
                GameScreen.randomSeq = new int[length];
                for (int i = 0; i < length; i++) {
                    GameScreen.randomSeq[i] = seqParams[i + 1];
                }
                GameScreen.returnLevel = seqParams[length + 1];
                GameScreen.returnEntry = seqParams[length + 2];

                GameScene.mode = 0;
                GameScene.changeState(2);
                this.moving = false;
                GameScene.offsetX = 0;
                GameScene.offsetY = 0;
                break;
            case -29:
                // Queued so the "leaves the party" box stays until a key press, while the member
                // is removed right away.
                int[] removeMemberParams = parseParams(this.lines[this.lineIndex], 1);
                queueCommand(removeMemberParams);
                GameScreen.removeMember(removeMemberParams[0]);
                break;
            case -28:
                // Parameters are the member index, which render uses for the name, and a second
                // value passed to addMember.
                int[] addMemberParams = parseParams(this.lines[this.lineIndex], 2);
                queueCommand(addMemberParams);
                GameScreen.addMember(addMemberParams[0], addMemberParams[1]);
                break;
            case -27:
                // Sets or clears the hero lock at once. The queued entry completes on the next
                // update.
                int[] lockParams = parseParams(this.lines[this.lineIndex], 1);
                if (lockParams[0] == 1) {
                    scene.hero.locked = true;
                } else {
                    scene.hero.locked = false;
                }
                queueCommand(lockParams);
                break;
            case -26:
                queueCommand(parseParams(this.lines[this.lineIndex], 2));
                break;
            case -25:
                // Sets drawOffsetY of the hero (target -1) or of a stage object to the scaled
                // second parameter.
                int[] speedParams = parseParams(this.lines[this.lineIndex], 2);
                if (speedParams[0] == -1) {
                    scene.hero.drawOffsetY = (speedParams[1] >> Screen.spacing - Screen.shift);
                } else {
                    scene.stage.stages[speedParams[0]].drawOffsetY = (speedParams[1] >> Screen.spacing - Screen.shift);
                }
                queueCommand(speedParams);
                break;
            case -24:
                // Places the target at the scaled (x, y). A stage object is then re-sorted by y
                // within its layer.
                int[] targetParams = parseParams(this.lines[this.lineIndex], 3);
                if (targetParams[0] == -1) {
                    scene.hero.x = (targetParams[1] >> Screen.spacing - Screen.shift);
                    scene.hero.y = (targetParams[2] >> Screen.spacing - Screen.shift);
                } else {
                    scene.stage.stages[targetParams[0]].x = (targetParams[1] >> Screen.spacing - Screen.shift);
                    scene.stage.stages[targetParams[0]].y = (targetParams[2] >> Screen.spacing - Screen.shift);

                    scene.sortByY(scene.stage.stages[targetParams[0]], scene.stage.stages[targetParams[0]].layer);
                }
                queueCommand(targetParams);
                break;
            case -23:
                // The body is the music resource name. It restarts only when sound is on, and
                // nothing is queued.
                GameConfig.musicPath = "/" + this.lines[this.lineIndex];
                if (GameConfig.soundEnabled) {
                    Utils.restartMusic();
                }
                break;
            case -22:
                // Jumps ahead by "result" lines unless one of the flag conditions holds
                int numConditions, result;

                // Body is "skip,count,type,index,value,...". Only condition type 0 is checked,
                // which compares missionScript.data[index] with value.
                result = Integer.parseInt(this.lines[this.lineIndex].substring(0, this.lines[this.lineIndex].indexOf(",")));
                this.lines[this.lineIndex] = this.lines[this.lineIndex].substring(this.lines[this.lineIndex].indexOf(",") + 1, this.lines[this.lineIndex].length());
                numConditions = Integer.parseInt(this.lines[this.lineIndex].substring(0, this.lines[this.lineIndex].indexOf(",")));
                this.lines[this.lineIndex] = this.lines[this.lineIndex].substring(this.lines[this.lineIndex].indexOf(",") + 1, this.lines[this.lineIndex].length());
                int[] evalParams = parseParams(this.lines[this.lineIndex], numConditions * 3);
                for (int i = 0; i < numConditions; i++) {
                    switch (evalParams[i * 3]) {
                        case 0:
                            if (GameScreen.missionScript.data[evalParams[i * 3 + 1]] == evalParams[i * 3 + 2]) {
                                // On a match, the line is not skipped. advance() returns at once
                                // when no earlier segment has queued a command.
                                advance();
                                return false;
                            } else {
                                break;
                            }
                    }

                }
                this.lineIndex += result;
                advance();
                break;
            case -21:
                open(Integer.parseInt(this.lines[this.lineIndex]));
                break;
            case -19:
                // The body is a single index, and -1 means the hero.
                if (Integer.parseInt(this.lines[this.lineIndex]) == -1) {
                    scene.hero.active = false;
                } else {
                    scene.stage.stages[Integer.parseInt(this.lines[this.lineIndex])].active = false;
                }
                break;
            case -18:
                if (Integer.parseInt(this.lines[this.lineIndex]) == -1) {
                    scene.hero.active = true;
                } else {
                    scene.stage.stages[Integer.parseInt(this.lines[this.lineIndex])].active = true;
                }
                break;
            case -17:
                // Stored as {target, count, 0, code}. The code moves to slot 3 and slot 2 becomes
                // the frame counter read by update.
                int[] currentParams = parseParams(this.lines[this.lineIndex], 2);
                int length_ = currentParams.length;
                int[] shiftParams = new int[length_ + 1];
                System.arraycopy(currentParams, 0, shiftParams, 0, currentParams.length);
                shiftParams[3] = shiftParams[2];
                shiftParams[2] = 0;
                queueCommand(shiftParams);
                break;
            case -16:
                // Parameters are tile x, tile y and speed. The tile is converted to the camera
                // position that would centre on it, and that position becomes the pan target.
                int[] moveMapParams = parseParams(this.lines[this.lineIndex], 3);
                int originalScrollX = scene.map.cameraX;
                int originalScrollY = scene.map.cameraY;
                // Centre on the tile to learn the target scroll position, then restore the current one
                scene.map.centerOn((moveMapParams[0] << Screen.shift) + 8, (moveMapParams[1] << Screen.shift) + 8);
                // The target is read from the camera after centerOn. The next two lines restore
                // the camera, so the pan starts from where it was.
                moveMapParams[0] = scene.map.cameraX;
                moveMapParams[1] = scene.map.cameraY;
                scene.map.cameraX = originalScrollX;
                scene.map.cameraY = originalScrollY;
                queueCommand(moveMapParams);
                break;
            case -13:
                int[] stateParams = parseParams(this.lines[this.lineIndex], 2);
                // Sets explanationScript.flags[index] to value immediately, without queueing.
                GameScreen.explanationScript.flags[stateParams[0]] = stateParams[1];
                break;
            case -12:
                // Type 2 resets the dialog and sets pendingSceneId to 9. Because reset clears
                // lines, the finish that follows sets GameScene.mode to 9. Any other type does
                // nothing.
                int[] startGameParams = parseParams(this.lines[this.lineIndex], 1);
                switch (startGameParams[0]) {
                    case 2:
                        reset();
                        this.pendingSceneId = 9;
                        return false;
                    default:
                        return false;
                }
            case -10:
                // Loads a level: it stores the level and entry point, switches the scene state and
                // clears the shake.
                int[] stageParams = parseParams(this.lines[this.lineIndex], 2);
                GameConfig.level = stageParams[0];
                GameConfig.entryPoint = stageParams[1];
                GameScene.mode = 0;
                GameScene.changeState(1);
                this.moving = false;
                GameScene.offsetX = 0;
                GameScene.offsetY = 0;
                return true;
            case -9:
                // Parameters are target, direction, animation state, speed and step count. The
                // state is applied now, and slot 2 is then reused as the step counter.
                int[] moveCharParams = parseParams(this.lines[this.lineIndex], 5);

                if (moveCharParams[0] == -1) {
                    scene.hero.state = moveCharParams[2];
                } else {
                    scene.stage.stages[moveCharParams[0]].state = moveCharParams[2];
                }

                moveCharParams[2] = 0;
                queueCommand(moveCharParams);
                break;
            case -8:
                // Sets the target's animation state and frame directly. The entry completes on the
                // next update.
                int[] setFrameParams = parseParams(this.lines[this.lineIndex], 3);
                if (setFrameParams[0] == -1) {
                    scene.hero.state = setFrameParams[1];
                    scene.hero.stateTimer = setFrameParams[2];
                } else {
                    scene.stage.stages[setFrameParams[0]].state = setFrameParams[1];
                    scene.stage.stages[setFrameParams[0]].stateTimer = setFrameParams[2];
                }
                queueCommand(setFrameParams);
                break;
            case -7:
                // Adds one of item addParams[0] and queues the "obtained" box until a key press.
                int[] addParams = parseParams(this.lines[this.lineIndex], 2);
                queueCommand(addParams);
                Skill.addEntry(addParams[0], 1);
                break;
            case -6:
                // Starts closing the wipe. Clearing shaking hides the caption while the cover
                // shrinks.
                queueCommand(parseParams(this.lines[this.lineIndex], 0));
                GameScreen.transitioning = true;
                this.shaking = false;
                break;
            case -5:
                // The whole body is the caption text. With zero parameters, the entry is just
                // {code}.
                int[] textParams = parseParams(this.lines[this.lineIndex], 0);
                this.textIndex = 0;
                this.text = this.lines[this.lineIndex];
                queueCommand(textParams);
                GameScreen.transitioning = false;
                GameScreen.scrollOffset = 0;
                break;
            case -4:
                queueCommand(parseParams(this.lines[this.lineIndex], 1));
                this.waitCount = 0;
                break;
            case -3:
                // Parameters are dx, dy and cycles. The shake is not queued, so it runs only while
                // other non-text commands keep update busy.
                this.moveParams = parseParams(this.lines[this.lineIndex], 3);
                this.moveStep = 0;
                this.moving = true;
                break;
            case -2:
                // Removes one of the item by first looking up its entry index.
                int[] removeParams = parseParams(this.lines[this.lineIndex], 2);
                queueCommand(removeParams);
                Skill.removeEntry(Skill.indexOf(removeParams[0]), 1);
                break;
            case -1:
                // Body "index,value" stores value in missionScript.data[index].
                GameScreen.missionScript.data[Integer.parseInt(this.lines[this.lineIndex].substring(0, this.lines[this.lineIndex].indexOf(",")))] =

                        Integer.parseInt(this.lines[this.lineIndex].substring(this.lines[this.lineIndex].indexOf(",") + 1, this.lines[this.lineIndex].length()));
                break;
        }

        return false;
    }

    /**
     * Handles a key press. On a text page, the first press completes the page and the next press
     * turns to the next page or finishes the line. In command mode, it completes commands that
     * wait for a key. It returns true when the dialog has ended.
     */
    public final boolean advance() {
        if (this.commands == null) {
            return false;
        }
        if (this.commands[0][this.commands[0].length - 1] >= 0) {
            if (!this.typing) {
                // Jumps to the end of the page, clamped to the line. For a 50-character line with
                // 33 characters per page, presses go to 33, then start the page at 33; once
                // charPos reaches 50, the next press finishes the line.
                this.charPos = (this.lineStart + this.charsPerLine * this.charStep);
                if (this.charPos > this.lines[this.lineIndex].length()) {
                    this.charPos = this.lines[this.lineIndex].length();
                }
                this.visibleEnd = (this.charPos + 5);

                this.typing = true;
            } else {
                if (this.charPos >= this.lines[this.lineIndex].length()) {
                    return finish();
                }
                this.lineStart = this.charPos;
                this.typing = false;
                this.visibleEnd = this.lineStart;
            }
            return false;
        }
        // These codes have no frame-driven step in update and complete only here.
        for (int i = 0; i < this.commands.length; i++) {
            switch (this.commands[i][this.commands[i].length - 1]) {
                case -29:
                case -28:
                case -12:
                case -7:
                case -2:
                    this.done[i] = true;
                    break;
            }
        }
        if (this.done == null) {
            return finish();
        }
        for (int i = 0; i < this.done.length; i++) {
            if (!this.done[i]) {
                return false;
            }
        }
        return finish();
    }

    /**
     * Drops the queued commands. If lines is null, the dialog was cut short, so the pending mode
     * is applied. Otherwise it parses the next line, or ends the dialog after the last line with
     * mode 0. In both ending branches, the selected stage element gets back its saved state.
     */
    public final boolean finish() {
        this.commands = null;
        this.done = null;
        System.gc();
        if (this.lines == null) {
            reset();
            this.image = null;
            this.imageData = null;
            GameScene.mode = this.pendingSceneId;
            this.pendingSceneId = 0;
            if (this.scene.selectedElement != -1) {
                this.scene.stage.stages[this.scene.selectedElement].setState(this.scene.selectedType);
            }
            this.scene.selectedElement = -1;
            this.typing = false;
            this.moving = false;
            GameScene.offsetX = 0;
            GameScene.offsetY = 0;
            return true;
        }
        this.lineIndex += 1;
        // Parsing may finish command-only lines straight away, so several lines can run within one
        // call.
        if (this.lineIndex < this.lines.length) {
            this.lineStart = 0;
            this.charPos = 0;
            this.visibleEnd = 0;
            parseLine();
            this.typing = false;
            this.ready = true;
            return false;
        }
        reset();
        GameScene.mode = 0;
        this.image = null;
        this.imageData = null;
        if (this.scene.selectedElement != -1) {
            this.scene.stage.stages[this.scene.selectedElement].setState(this.scene.selectedType);
        }
        this.scene.selectedElement = -1;
        return true;
    }

    /**
     * Splits the first paramCount comma-separated integers of data into an array one slot longer,
     * with cmdCode in the last slot. For example, "3,10" with a count of 2 under -26 gives {3, 10,
     * -26}.
     */
    public final int[] parseParams(String data, int paramCount) {
        int[] params = new int[paramCount + 1];
        for (int i = 0; i < paramCount; i++) {
            // The last parameter takes all of the remaining text, so it must contain no comma.
            if (i == paramCount - 1) {
                params[i] = Integer.parseInt(data.substring(0, data.length()));
            } else {
                params[i] = Integer.parseInt(data.substring(0, data.indexOf(",")));

                data = data.substring(data.indexOf(",") + 1, data.length());
            }
        }
        params[paramCount] = this.cmdCode;
        return params;
    }

    /**
     * Appends one entry to commands and a false flag to done, copying each array into one slot
     * larger. Queue order is the order in which commands are stepped.
     */
    public final void queueCommand(int[] command) {
        if (this.commands == null) {
            this.commands = new int[1][];
            this.commands[0] = command;
            this.done = new boolean[1];
            this.done[0] = false;
        } else {
            int[][] newCmds = new int[this.commands.length + 1][];
            System.arraycopy(this.commands, 0, newCmds, 0, this.commands.length);
            newCmds[newCmds.length - 1] = command;
            this.commands = newCmds;

            boolean[] newDone = new boolean[this.done.length + 1];
            System.arraycopy(this.done, 0, newDone, 0, this.done.length);
            newDone[newDone.length - 1] = false;
            this.done = newDone;
        }
    }

    // Non-negative codes: text bytes index GameConfig.textChars, negative ones start a 3-byte UTF-8 char, -128 ends the line
    public static String readString(DataInputStream stream) throws IOException {
        // Returns "<code>#<text>". The first signed byte is the line code: codes 0 to 127 are
        // followed by packed text, and negative codes by a modified-UTF-8 string.
        int first = 0;
        first = stream.readByte();
        int code = 0;
        int ch = 0;
        int mid = 0;
        int low = 0;
        String s1 = "";
        if (first >= 0) {
            s1 = s1 + first + "#";
            while (true) {
                code = stream.readByte();
                if (code == -128) {
                    break;
                }
                if (code >= 0) {
                    s1 = s1 + GameConfig.textChars[code];
                } else {
                    // The lead byte keeps its low 4 bits, and each continuation byte keeps its low
                    // 6 bits. For example, bytes 0xE4, 0xBD, 0xA0 give (4 << 12) | (0x3D << 6) |
                    // 0x20 = 0x4F60.
                    mid = stream.readByte();
                    low = stream.readByte();
                    mid &= 63;
                    low &= 63;
                    code &= 15;
                    ch = (code << 12 | mid << 6 | low);
                    s1 = s1 + (char) ch;
                }
            }
        } else {
            // readUTF reads a two-byte length followed by modified UTF-8 data.
            s1 = first + "#" + stream.readUTF();
        }

        return s1;

    }
}
