package ui.game.systemmenu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameConfig;
import elements.ItemTable;
import elements.Skill;
import tools.Screen;
import tools.Utils;
import ui.game.GameScreen;
import ui.game.ScriptTable;
import ui.game.battle.BattleScreen;
import ui.game.scene.GameScene;
import ui.menu.MenuScene;

/*
 * The in-game system menu: party status, items, mission log, save, back to the map, quit to the title.
 * It also keeps the status images (digits, bars, arrow, skill icons) the battle draws with.
 */
public final class SystemMenu {
	private static final String[] entries = {"状态", "物品", "任务", "存档", "返回", "退出"};
	/**
	 * PRESS lasts for one paint only, and that paint leaves for the title.
	 */
	private static final int MAIN = 0, STATUS = 1, ITEMS = 2, MEMBER = 3, MISSIONS = 4, SAVE = 5, QUIT = 6, PRESS = 7;

	public GameScene scene;
	public Image digitImage, barFrameImage, rageBarImage, hpBarImage, mpBarImage, arrowImage, skillIconImage, separatorImage;
	public byte[] digitData, barFrameData, rageBarData, hpBarData, mpBarData, arrowData, skillIconData, separatorData;

	private int page = MAIN;
	private int cursor = 0;
	private int scroll = 0;
	private int member = 0;
	private int itemCursor = 0;
	private int[] itemIndices = null;
	private String message = null;

	public SystemMenu(GameScene scene) {
		this.scene = scene;
	}

	public final void init() {
		digitData = Utils.readResource("/systemMenu/shuzi.png");
		barFrameData = Utils.readResource("/systemMenu/tiaokuang.png");
		rageBarData = Utils.readResource("/systemMenu/nuqitiao.png");
		hpBarData = Utils.readResource("/systemMenu/xuetiao.png");
		mpBarData = Utils.readResource("/systemMenu/lantiao.png");
		arrowData = Utils.readResource("/systemMenu/jiantou.png");
		skillIconData = Utils.readResource("/systemMenu/jinengtubiao.png");
		separatorData = Utils.readResource("/systemMenu/xiegang.png");
		digitImage = Utils.createImage(digitData);
		barFrameImage = Utils.createImage(barFrameData);
		rageBarImage = Utils.createImage(rageBarData);
		hpBarImage = Utils.createImage(hpBarData);
		mpBarImage = Utils.createImage(mpBarData);
		arrowImage = Utils.createImage(arrowData);
		skillIconImage = Utils.createImage(skillIconData);
		separatorImage = Utils.createImage(separatorData);
	}

	public final void update() {
	}

	public final void keyPressed(int key) {
		if (message != null) {
			message = null;
			return;
		}
		// Every key passes through moveCursor first. Pages with no list report zero rows, so up
		// and down do nothing there.
		int[] moved = moveCursor(key, cursor, scroll, rowCount());
		cursor = moved[0];
		scroll = moved[1];
		switch (key) {
		case -3:
		case 52:
			if (page == STATUS) {
				// Adding length minus one keeps the remainder non-negative: member 0 of 3 goes to
				// 2. The party must be non-empty, or the modulo divides by zero.
				member = (member + GameScreen.party.length - 1) % GameScreen.party.length;
			}
			break;
		case -4:
		case 54:
			if (page == STATUS) {
				member = (member + 1) % GameScreen.party.length;
			}
			break;
		case -7:
			if (page == MAIN) {
				close();
			} else if (page == MEMBER) {
				open(ITEMS, itemCursor);
			} else {
				open(MAIN, 0);
			}
			break;
		case -6:
		case -5:
		case 53:
			select();
			break;
		}
	}

	// up and down move a list's cursor, its five shown rows following: {cursor, scroll}
	public static int[] moveCursor(int key, int cursor, int scroll, int rows) {
		// The incoming cursor is not clamped. Example with scroll 0: moving to row 5 gives scroll
		// 1. Moving above the scroll makes scroll equal the cursor.
		if ((key == -1 || key == 50) && cursor > 0) {
			cursor--;
		} else if ((key == -2 || key == 56) && cursor + 1 < rows) {
			cursor++;
		}
		return new int[] {cursor, cursor < scroll ? cursor : cursor >= scroll + 5 ? cursor - 4 : scroll};
	}

	private int rowCount() {
		switch (page) {
		case MAIN:
			return entries.length;
		case ITEMS:
			return itemIndices.length;
		case MEMBER:
			return GameScreen.party.length;
		case MISSIONS:
			return missionIndices().length;
		case SAVE:
			return MenuScene.SLOTS;
		}
		return 0;
	}

	private void open(int newPage, int newCursor) {
		page = newPage;
		cursor = newCursor;
		// A cursor past the first five rows is shown on the bottom row; for example, cursor 6
		// gives scroll 2.
		scroll = cursor > 4 ? cursor - 4 : 0;
		if (page == ITEMS) {
			int count = 0;
			for (int i = 0; i < Skill.entryTable.length; i++) {
				// -1 marks an empty slot. itemIndices holds slot indices, not item ids.
				if (Skill.entryTable[i][0] != -1) {
					count++;
				}
			}
			itemIndices = new int[count];
			for (int i = 0, n = 0; i < Skill.entryTable.length; i++) {
				if (Skill.entryTable[i][0] != -1) {
					itemIndices[n++] = i;
				}
			}
			// When the list shrinks, for example after the last item is used, the cursor moves to
			// the new last row. The second call rebuilds the list and stops, because the cursor is
			// now in range. An empty list keeps the given cursor, and paint and select both guard
			// against that.
			if (cursor >= count && count > 0) {
				open(ITEMS, count - 1);
			}
		}
	}

	private void close() {
		// Resetting here makes the next opening start on the main list.
		open(MAIN, 0);
		GameScene.mode = 0;
	}

	private void select() {
		switch (page) {
		case MAIN:
			switch (cursor) {
			case 0:
				member = 0;
				open(STATUS, 0);
				break;
			case 1:
				open(ITEMS, 0);
				break;
			case 2:
				open(MISSIONS, 0);
				break;
			case 3:
				open(SAVE, 0);
				break;
			case 4:
				close();
				break;
			case 5:
				open(QUIT, 0);
				break;
			}
			break;
		case ITEMS:
			if (itemIndices.length > 0) {
				int category = ItemTable.getItemCategory(Skill.entryTable[itemIndices[cursor]][0]);
				// Only categories 0..6 lead on to choosing a member. Any other item shows a
				// message and stays.
				if (category >= 0 && category <= 6) {
					itemCursor = cursor;
					open(MEMBER, 0);
				} else {
					message = "现在不能使用";
				}
			}
			break;
		case MEMBER:
			useItem(itemIndices[itemCursor], GameScreen.party[cursor]);
			break;
		case SAVE:
			save(cursor);
			message = "存档" + (cursor + 1) + "已保存";
			break;
		case QUIT:
			page = PRESS;
			break;
		}
	}

	// A medicine heals by its table values and is used up; equipment goes on the member, what it replaces back to the list
	private void useItem(int index, Skill target) {
		int id = Skill.entryTable[index][0];
		if (id >= 50 && id < 60) {
			// The row is the id's last digit; for example, medicine 53 uses row 3.
			int[] stats = ItemTable.medicineStats[id % 10];
			// The heal is a percent of the maximum plus a flat amount, truncated and then capped.
			// Example: maxHp 200 with 30 and 10 heals 70.
			target.hp += target.maxHp * stats[2] / 100 + stats[3];
			if (target.hp > target.maxHp) {
				target.hp = target.maxHp;
			}
			target.mp += target.maxMp * stats[4] / 100 + stats[5];
			if (target.mp > target.maxMp) {
				target.mp = target.maxMp;
			}
			Skill.removeEntry(index, 1);
		} else if (target.equip(id)) {
			Skill.removeEntry(index, 1);
			target.recalculate();
		} else {
			message = "无法装备";
		}
		// The list is rebuilt, since a used-up item leaves it.
		open(ITEMS, itemCursor);
	}

	// Writes the game in the order GameScene.loadStep reads it back
	private void save(int slot) {
		Skill[] party = GameScreen.party;
		ScriptTable log = GameScreen.explanationScript;
		int[] flags = GameScreen.missionScript.data;
		// Twelve fixed values plus the per-part blocks. Example: two members, 20 slots, 30 flags,
		// 5 log entries and 3 stages make 12+20+20+30+10+12 = 104.
		int size = 7 + 2 + party.length * 10 + 1 + Skill.entryTable.length + 2 + flags.length + log.ids.length * 2
				+ scene.stage.stages.length * 4;
		int[] data = new int[size];
		int pos = 0;
		// MenuScene reads the entry point at index 1 and the money at index 2 directly from this
		// header.
		data[pos++] = 1;
		data[pos++] = GameConfig.entryPoint;
		data[pos++] = Skill.money;
		data[pos++] = party.length;
		data[pos++] = party[0].level;
		// The two values left at zero keep the level at index 7.
		pos += 2;
		data[pos++] = GameConfig.level;
		data[pos++] = party.length;
		for (int i = 0; i < party.length; i++) {
			data[pos++] = party[i].level;
			data[pos++] = party[i].kind;
			data[pos++] = party[i].weapon;
			data[pos++] = party[i].armor;
			data[pos++] = party[i].accessory;
			data[pos++] = party[i].shield;
			data[pos++] = party[i].hp;
			data[pos++] = party[i].mp;
			data[pos++] = party[i].rage;
			data[pos++] = party[i].experience;
		}
		data[pos++] = Skill.entryTable.length;
		for (int i = 0; i < Skill.entryTable.length; i++) {
			data[pos++] = Skill.entryTable[i][0];
		}
		data[pos++] = scene.hero.x;
		data[pos++] = scene.hero.y;
		for (int i = 0; i < flags.length; i++) {
			data[pos++] = flags[i];
		}
		for (int i = 0; i < log.ids.length; i++) {
			data[pos++] = log.ids[i];
			data[pos++] = log.flags[i];
		}
		for (int i = 0; i < scene.stage.stages.length; i++) {
			data[pos++] = scene.stage.stages[i].x;
			data[pos++] = scene.stage.stages[i].y;
			data[pos++] = scene.stage.stages[i].state;
			data[pos++] = scene.stage.stages[i].stateTimer;
		}
		GameScreen.recordStore.open(slot);
		GameScreen.recordStore.write(data);
	}

	private int[] missionIndices() {
		ScriptTable log = GameScreen.explanationScript;
		int count = 0;
		for (int i = 0; i < log.flags.length; i++) {
			if (log.flags[i] != 0) {
				count++;
			}
		}
		int[] indices = new int[count];
		for (int i = 0, n = 0; i < log.flags.length; i++) {
			if (log.flags[i] != 0) {
				indices[n++] = i;
			}
		}
		return indices;
	}

	public final void paint(Graphics g) {
		g.setFont(Utils.font);
		g.setClip(0, 0, Screen.width, Screen.height);
		BattleScreen.drawPanel(g);
		g.translate((Screen.width - 176) / 2, (Screen.height - 200) / 2);
		switch (page) {
		case MAIN: {
			// A level beyond the name table shows the first name.
			String place = GameConfig.level < GameScene.placeNames.length ? GameScene.placeNames[GameConfig.level] : GameScene.placeNames[0];
			drawList(g, entries, cursor, scroll, new String[] {place, "金钱：" + Skill.money});
			break;
		}
		case STATUS:
			drawStatus(g, GameScreen.party[member]);
			break;
		case ITEMS: {
			String[] names = new String[itemIndices.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = ItemTable.getItemName(Skill.entryTable[itemIndices[i]][0]);
			}
			drawList(g, names, cursor, scroll, names.length == 0 ? new String[] {"无道具", "金钱：" + Skill.money}
					: Utils.wrapText(Utils.font, 166, ItemTable.getItemSummary(Skill.entryTable[itemIndices[cursor]][0])));
			break;
		}
		case MEMBER: {
			String[] names = new String[GameScreen.party.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = GameConfig.heroNames[GameScreen.party[i].kind];
			}
			drawList(g, names, cursor, scroll, Utils.wrapText(Utils.font, 166, ItemTable.getItemSummary(Skill.entryTable[itemIndices[itemCursor]][0])));
			break;
		}
		case MISSIONS: {
			ScriptTable log = GameScreen.explanationScript;
			int[] indices = missionIndices();
			String[] names = new String[indices.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = log.names[indices[i]];
			}
			drawList(g, names, cursor, scroll, indices.length == 0 ? new String[] {"没有任务"}
					: Utils.wrapText(Utils.font, 166, log.entries[indices[cursor]][log.flags[indices[cursor]] - 1]));
			break;
		}
		case SAVE: {
			String[] slots = new String[MenuScene.SLOTS];
			for (int i = 0; i < slots.length; i++) {
				slots[i] = "存档" + (i + 1);
			}
			drawList(g, slots, cursor, scroll, new String[] {"选择存档位置"});
			break;
		}
		case QUIT:
			drawList(g, new String[0], cursor, scroll, new String[] {"返回标题画面？", "确定：是  返回：否"});
			break;
		}
		// The translation is undone so the message box is placed against the whole screen.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, Screen.width, Screen.height);
		// This is reached only through QUIT. This paint draws the box once, resets the menu to its
		// main page and sets mode 8.
		if (page == PRESS) {
			Utils.drawMessageBox(g, "按任意键返回标题画面");
			open(MAIN, 0);
			GameScene.mode = 8;
		} else if (message != null) {
			Utils.drawMessageBox(g, message);
		}
	}

	// Five rows of the list with the arrow at the cursor, and the text below the panel's line
	public final void drawList(Graphics g, String[] rows, int cursor, int scroll, String[] text) {
		g.setClip(0, 0, 176, 200);
		// The scrollbar appears only when there are more than five rows.
		if (rows.length > 5) {
			Utils.drawVerticalBar(165, 13, rows.length, 100, scroll, g, 4);
		}
		g.setColor(0xf8f0de);
		// Rows are 21 pixels apart starting at y 10, and the arrow uses the same pitch relative to
		// scroll.
		for (int row = scroll; row < scroll + 5 && row < rows.length; row++) {
			g.drawString(rows[row], 88, 10 + (row - scroll) * 21, Graphics.TOP | Graphics.HCENTER);
		}
		if (rows.length > 0) {
			g.drawImage(arrowImage, 30, 10 + (cursor - scroll) * 21, 0);
		}
		g.setColor(0xffffff);
		// At most three text lines fit below, at y 135, 156 and 177.
		for (int i = 0; i < text.length && i < 3; i++) {
			g.drawString(text[i], 5, 135 + i * 21, 0);
		}
	}

	private void drawStatus(Graphics g, Skill s) {
		g.setColor(0xfcbd64);
		g.drawString(GameConfig.heroNames[s.kind] + "  等级 " + s.level, 10, 8, 0);
		g.setColor(0xffffff);
		g.drawString("HP", 10, 32, 0);
		Utils.drawProgressBar(g, 40, 35, barFrameImage, hpBarImage, s.hp, s.maxHp, digitImage, separatorImage);
		g.drawString("MP", 10, 52, 0);
		Utils.drawProgressBar(g, 40, 55, barFrameImage, mpBarImage, s.mp, s.maxMp, digitImage, separatorImage);
		g.setClip(0, 0, 176, 200);
		g.drawString("攻击 " + s.attack + "  防御 " + s.defense, 10, 72, 0);
		g.drawString("升级还需经验 " + (s.levelCost - s.experience), 10, 93, 0);
		// An equipment field holds -1 for none, and otherwise an index into its category's name
		// array.
		g.drawString("武器 " + (s.weapon == -1 ? "无" : ItemTable.weaponNames[s.weapon]), 5, 135, 0);
		g.drawString("铠甲 " + (s.armor == -1 ? "无" : ItemTable.armorNames[s.armor]), 90, 135, 0);
		g.drawString("盾牌 " + (s.shield == -1 ? "无" : ItemTable.shieldNames[s.shield]), 5, 156, 0);
		g.drawString("饰品 " + (s.accessory == -1 ? "无" : ItemTable.accessoryNames[s.accessory]), 90, 156, 0);
	}

	public final void release() {
		// init must run again before the menu or the battle draws with these images.
		digitImage = barFrameImage = rageBarImage = hpBarImage = mpBarImage = arrowImage = skillIconImage = separatorImage = null;
		digitData = barFrameData = rageBarData = hpBarData = mpBarData = arrowData = skillIconData = separatorData = null;
		itemIndices = null;
	}
}
