package ui.game.shop;

import javax.microedition.lcdui.Graphics;

import elements.ItemTable;
import elements.Skill;
import tools.Screen;
import tools.Utils;
import ui.game.battle.BattleScreen;
import ui.game.scene.GameScene;
import ui.game.systemmenu.SystemMenu;

/*
 * The shop a dialog opens with command -12#2: buy at ItemTable's prices, sell the player's items, leave.
 */
public final class ShopScene {
	private static final String[] entries = {"购买", "出售", "离开"};
	private static final int MENU = 0, BUY = 1, SELL = 2;

	public GameScene scene;
	private int[] onSale = null;
	private int[] owned = null;
	private int page = MENU;
	private int cursor = 0;
	private int scroll = 0;
	private String message = null;

	public ShopScene(GameScene scene) {
		this.scene = scene;
	}

	public final void init() {
		// An id is its category's base plus its position, so each category must hold at most ten
		// names or its ids run into the next base.
		int[] firstIds = {10, 20, 30, 40, 50};
		int[] counts = {ItemTable.weaponNames.length, ItemTable.armorNames.length, ItemTable.shieldNames.length,
				ItemTable.accessoryNames.length, ItemTable.medicineNames.length};
		onSale = new int[counts[0] + counts[1] + counts[2] + counts[3] + counts[4]];
		for (int i = 0, n = 0; i < firstIds.length; i++) {
			for (int j = 0; j < counts[i]; j++) {
				onSale[n++] = firstIds[i] + j;
			}
		}
	}

	// A weapon's stats row starts with its type, then buy and sell price; the other rows start with the prices
	private static int price(int id, boolean selling) {
		// Example: weapon 12 buys at index 1 and sells at index 2. Medicine 53 buys at index 0 and
		// sells at index 1.
		return ItemTable.getItemStats(id)[(id < 20 ? 1 : 0) + (selling ? 1 : 0)];
	}

	private void open(int newPage) {
		page = newPage;
		cursor = 0;
		scroll = 0;
		if (page == SELL) {
			int count = 0;
			// Only ids 10..59 are listed. owned keeps entryTable slot indices, not item ids.
			for (int i = 0; i < Skill.entryTable.length; i++) {
				if (Skill.entryTable[i][0] >= 10 && Skill.entryTable[i][0] < 60) {
					count++;
				}
			}
			owned = new int[count];
			for (int i = 0, n = 0; i < Skill.entryTable.length; i++) {
				if (Skill.entryTable[i][0] >= 10 && Skill.entryTable[i][0] < 60) {
					owned[n++] = i;
				}
			}
		}
	}

	public final void keyPressed(int key) {
		// A key pressed while a message shows only dismisses it.
		if (message != null) {
			message = null;
			return;
		}
		// With zero rows the cursor stays at 0.
		int[] moved = SystemMenu.moveCursor(key, cursor, scroll, page == MENU ? entries.length : page == BUY ? onSale.length : owned.length);
		cursor = moved[0];
		scroll = moved[1];
		switch (key) {
		case -7:
			if (page == MENU) {
				GameScene.mode = 0;
			}
			open(MENU);
			break;
		case -6:
		case -5:
		case 53:
			select();
			break;
		}
	}

	private void select() {
		switch (page) {
		case MENU:
			if (cursor == 2) {
				GameScene.mode = 0;
				open(MENU);
			} else {
				open(cursor == 0 ? BUY : SELL);
			}
			break;
		case BUY:
			// Buying is refused rather than letting money fall below the price.
			if (Skill.money < price(onSale[cursor], false)) {
				message = "金钱不足";
			} else {
				Skill.money -= price(onSale[cursor], false);
				Skill.addEntry(onSale[cursor], 1);
				message = "购买了" + ItemTable.getItemName(onSale[cursor]);
			}
			break;
		case SELL:
			// An empty sell list has no row at the cursor, so nothing is sold.
			if (owned.length > 0) {
				// The id is read before removal, since the slot can change once the item is gone.
				int id = Skill.entryTable[owned[cursor]][0];
				Skill.money += price(id, true);
				Skill.removeEntry(owned[cursor], 1);
				message = "出售了" + ItemTable.getItemName(id);
				int oldCursor = cursor;
				// The list is rebuilt because the sold item may have left it. The cursor stays on
				// its row or moves to the new last row, and scroll keeps it among the five shown
				// rows; for example, cursor 7 gives scroll 3.
				open(SELL);
				cursor = oldCursor < owned.length ? oldCursor : owned.length > 0 ? owned.length - 1 : 0;
				scroll = cursor > 4 ? cursor - 4 : 0;
			}
			break;
		}
	}

	public final void update() {
	}

	public final void paint(Graphics g) {
		g.setFont(Utils.font);
		g.setClip(0, 0, Screen.width, Screen.height);
		BattleScreen.drawPanel(g);
		g.translate((Screen.width - 176) / 2, (Screen.height - 200) / 2);
		String money = "金钱：" + Skill.money;
		if (page == MENU) {
			scene.systemMenu.drawList(g, entries, cursor, scroll, new String[] {"欢迎光临", money});
		} else {
			int count = page == BUY ? onSale.length : owned.length;
			String[] rows = new String[count];
			for (int i = 0; i < count; i++) {
				int id = page == BUY ? onSale[i] : Skill.entryTable[owned[i]][0];
				rows[i] = ItemTable.getItemName(id) + " " + price(id, page == SELL);
			}
			String[] text = count == 0 ? new String[] {"没有可出售的物品"}
					: Utils.wrapText(Utils.font, 166, ItemTable.getItemSummary(page == BUY ? onSale[cursor] : Skill.entryTable[owned[cursor]][0]));
			// drawList shows at most three text lines, so the money line is added only when the
			// summary leaves room.
			if (text.length < 3) {
				String[] withMoney = new String[text.length + 1];
				System.arraycopy(text, 0, withMoney, 0, text.length);
				withMoney[text.length] = money;
				text = withMoney;
			}
			scene.systemMenu.drawList(g, rows, cursor, scroll, text);
		}
		// The translation is undone so the message box is placed against the whole screen.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, Screen.width, Screen.height);
		if (message != null) {
			Utils.drawMessageBox(g, message);
		}
	}

	public final void release() {
		onSale = null;
		owned = null;
	}
}
