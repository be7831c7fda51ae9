package elements;

import java.io.DataInputStream;

import control.GameConfig;
import tools.SpriteAnimator;
import ui.game.GameScreen;
import ui.game.scene.GameScene;

/*
 * One level's scene file: tileset, monster level, entry points with their
 * arrival dialogs, the exits behind trigger tiles 26..40, and the NPCs.
 */
public final class ElementConfig {
    public static String mapName = null;
    public static String loadedMapName = null;
    public static int baseScale = 1;

    public Stage[] stages = null;
    public int[][][] triggers = null;
    public int[][] startPoints = null;
    public int[] frozenFlags = null;
    public int[][] exits = null;

    /**
     * Fields are read in file order, so the file layout and this reader must change together.
     * Counts and coordinates are signed bytes, so each lies in -128..127.
     */
    public final void load(String file) throws Exception {
        // A missing resource gives a null stream, which fails with a NullPointerException at the
        // first read rather than here.
        DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(file));
        mapName = dis.readUTF();
        baseScale = dis.readByte();
        int count = dis.readByte();
        startPoints = new int[count][3];
        frozenFlags = new int[count];
        triggers = new int[count][][];
        for (int i = 0; i < count; i++) {
            startPoints[i][0] = dis.readByte();
            startPoints[i][1] = dis.readByte();
            startPoints[i][2] = dis.readByte();
            frozenFlags[i] = dis.readByte();
            triggers[i] = readTable(dis);
        }
        exits = readTable(dis);
        stages = new Stage[dis.readByte()];
        // It is sized to the stage count before the loop, so the insertion below can shift entries
        // in place.
        GameScene.sortedIndex = new int[stages.length];
        for (int i = 0; i < stages.length; i++) {
            stages[i] = new Stage(i);
            stages[i].readFrom(dis, this);
            stages[i].renderer = new SpriteAnimator("/AnmiationBin/" + stages[i].name, "/AnmiationImg/" + stages[i].name + ".png", 0);
            // draw order: by y, each stage's layer its place in that order
            int k = i;
            // The strict comparison stops at an equal y, so stages with the same y keep their file
            // order.
            for (; k > 0 && stages[GameScene.sortedIndex[k - 1]].y > stages[i].y; k--) {
                GameScene.sortedIndex[k] = GameScene.sortedIndex[k - 1];
                stages[GameScene.sortedIndex[k]].layer = k;
            }
            GameScene.sortedIndex[k] = i;
            stages[i].layer = k;
        }
        dis.close();
    }

    // rows of shorts: a byte for the row count, then per row a byte for its length
    public static int[][] readTable(DataInputStream dis) throws Exception {
        // A count over 127 reads as negative and throws NegativeArraySizeException, so row counts
        // and lengths must stay within 0..127. Each value is a signed 16-bit number.
        int[][] table = new int[dis.readByte()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new int[dis.readByte()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = dis.readShort();
            }
        }
        return table;
    }

    // The NPC's table rows are {flag index, value, dialog id}: the first row whose flag matches starts its dialog
    public final boolean checkTrigger(int npc, GameScene scene) {
        int[][] rows = stages[npc].tiles;
        for (int i = 0; i < rows.length; i++) {
            if (GameScreen.missionScript.getValue(rows[i][0]) == rows[i][1]) {
                scene.startDialog(rows[i][2]);
                return true;
            }
        }
        return false;
    }

    // Trigger tile 26 + i leads to level exits[i][0], entry exits[i][1]
    public final void handleTrigger(int i, GameScene scene) {
        // Level and entry are set before the state change, so they are in place when it runs.
        GameConfig.level = exits[i][0];
        GameConfig.entryPoint = exits[i][1];
        GameScene.mode = 0;
        GameScene.changeState(1);
    }

    public final void release() {
        // The null check lets release run twice, or before any load.
        if (stages != null) {
            for (int i = 0; i < stages.length; i++) {
                stages[i].renderer.release();
            }
        }
        stages = null;
    }
}
