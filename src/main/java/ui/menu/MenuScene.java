package ui.menu;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import control.GameConfig;
import control.rms.RecordStore;
import elements.Skill;
import tools.Screen;
import tools.Utils;
import ui.Scene;

/*
 * The title menu: new game, continue from a save slot, exit.
 */
public final class MenuScene extends Scene {
	// 1 while the game being loaded comes from a save
	public static int startMode = 0;
	public static int saveSlot = 0;
	public static final int SLOTS = 3;

	private static final String[] items = {"新游戏", "继续游戏", "退出游戏"};
	private String[] slotNames = null;
	private int cursor = 0;
	private String message = null;

	public MenuScene(GameCanvas control) {
		this.control = control;
	}

	public final boolean init() {
		cursor = 0;
		slotNames = null;
		message = null;
		return true;
	}

	public final void update() {
	}

	public final void render(Graphics g) {
		String[] rows = slotNames != null ? slotNames : items;
		g.setFont(Utils.font);
		g.setClip(0, 0, Screen.width, Screen.height);
		g.setColor(0);
		g.fillRect(0, 0, Screen.width, Screen.height);
		g.setColor(0xffffff);
		g.drawString("英雄之王者归来", Screen.centerX, 30, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < rows.length; i++) {
			g.setColor(i == cursor ? 0xffff00 : 0xffffff);
			// Row 1 sits at the vertical center, with the other rows 21 pixels above and below it.
			g.drawString(rows[i], Screen.centerX, Screen.centerY + (i - 1) * 21, Graphics.TOP | Graphics.HCENTER);
		}
		if (message != null) {
			Utils.drawMessageBox(g, message);
		}
	}

	public final void keyPressed(int key) {
		int rows = slotNames != null ? slotNames.length : items.length;
		if (message != null) {
			message = null;
			return;
		}
		switch (key) {
		case -1:
		case 50:
			// The cursor wraps around: up from the first row goes to the last.
			cursor = (cursor + rows - 1) % rows;
			break;
		case -2:
		case 56:
			cursor = (cursor + 1) % rows;
			break;
		case -7:
			if (slotNames != null) {
				slotNames = null;
				// Back from the slot list lands on the continue row.
				cursor = 1;
			}
			break;
		case -6:
		case -5:
		case 53:
			select();
			break;
		}
	}

	private void select() {
		if (slotNames != null) {
			// An empty slot is refused before the store is opened.
			if (!RecordStore.exists(cursor)) {
				message = "该存档为空";
				return;
			}
			RecordStore store = new RecordStore();
			store.open(cursor);
			int[] header = store.readAll();
			// Only the entry point and money come from the header here, at the indices where
			// SystemMenu.save writes them.
			GameConfig.entryPoint = header[1];
			Skill.money = header[2];
			saveSlot = cursor;
			startMode = 1;
			control.switchScreen(4);
			return;
		}
		switch (cursor) {
		case 0:
			GameConfig.level = 99;
			GameConfig.entryPoint = 0;
			Skill.money = 0;
			startMode = 0;
			control.switchScreen(4);
			break;
		case 1:
			slotNames = new String[SLOTS];
			// The list is built anew each time, so newly written saves show as filled.
			for (int i = 0; i < SLOTS; i++) {
				slotNames[i] = "存档" + (i + 1) + (RecordStore.exists(i) ? "" : " (空)");
			}
			cursor = 0;
			break;
		case 2:
			control.exit();
			break;
		}
	}

	public final void keyReleased(int key) {
	}

	public final void release() {
		slotNames = null;
	}
}
