package elements;

import control.GameConfig;

public final class Skill {
    public int kind = 0;
    public int level = 0; // 等级
    public int minPrimary = 0;
    public int primary = 0;
    public int minSecondary = 0;
    public int secondary = 0;
    public int bonusA = 0;
    public int bonusB = 0;
    public int bonusHp = 0;
    public int bonusC = 0;
    public int bonusD = 0;
    public int extra = 0;
    public int reserveValue = 0;
    public int experience = 0;// 本次经验值
    public int levelCost = 0; // 升级需要的经验。
    public int sideFlag = 0;

    public static int totalPoints = 0;

    public int slotA = -1;// 物品表中索引
    public int slotB = -1;// 物品表中索引
    public int slotC = -1;// 物品表中索引
    public int slotD = -1;// 物品表中索引

    public static int[][] entryTable = null;
    public int[] childIds = null;

    public Skill(int flag, int k) {
        switch (k) {
            case 0:
            case 2:
                sideFlag = (byte) 0;
                break;
            case 1:
                sideFlag = (byte) 1;
                break;
            default:
                break;
        }
        slotA = (byte) (k % 2 * 3);
        slotB = 0;
        slotD = 0;
        slotC = 0;
        level = flag;
        kind = k;
        recalculate();

        minPrimary = primary;
        minSecondary = secondary;

        if (entryTable == null) {
            entryTable = new int[14][2];
            for (int i = 0; i < entryTable.length; i++)
                entryTable[i][0] = -1;
        }
    }

    // 根据等级、类型和装备重新计算属性
    public final void recalculate() {
        primary = (level * 3 + GameConfig.unitStats[kind][2] - 1);
        secondary = (level * 3 + GameConfig.unitStats[kind][5] - 1);
        bonusA = (level + GameConfig.unitStats[kind][0] - 1);
        bonusB = (level + GameConfig.unitStats[kind][1] - 1);
        bonusD = (level + GameConfig.unitStats[kind][3] - 1);
        bonusC = (level + GameConfig.unitStats[kind][4] - 1);
        bonusHp = 0;
        levelCost = 0x17;
        for (int i = 1; i < level; i++) {// 升级所需经验
            levelCost = (levelCost >> 1) * 3;
        }
        // 基础属性+物品属性
        if (slotA != -1) {
            bonusA += ItemTable.weaponStats[slotA][3];
        }
        if (slotB != -1) {
            bonusB += ItemTable.armorStats[slotB][2];
        }
        if (slotC != -1) {
            bonusA += ItemTable.accessoryStats[slotC][2];
            bonusB += ItemTable.accessoryStats[slotC][3];
            bonusC += ItemTable.accessoryStats[slotC][4];
            bonusD += ItemTable.accessoryStats[slotC][5];
            bonusHp += ItemTable.accessoryStats[slotC][6];
        }
        if (slotD != -1) {
            bonusB += ItemTable.shieldStats[slotD][2];
        }
        if (primary < minPrimary) {
            minPrimary = primary;
        }
        if (secondary < minSecondary) {
            minSecondary = secondary;
        }
        childIds = null;
        for (int i = 0; i < GameConfig.elementPairs[kind].length; i++) {
            if (level >= GameConfig.monsterStats[GameConfig.elementPairs[kind][i]][1])
                addChild(GameConfig.elementPairs[kind][i]);
        }
    }

    private void addChild(int id) {
        if (childIds == null) {
            childIds = new int[1];
            childIds[0] = id;
            return;
        }
        int grown[] = null;
        grown = new int[childIds.length + 1];
        for (int i = 0; i < childIds.length; i++)
            grown[i] = childIds[i];

        grown[grown.length - 1] = id;
        childIds = grown;
    }

    public static boolean addEntry(int id, int flag) {
        if (id < 10) {
            totalPoints += flag;
            return false;
        }
        if (entryTable[entryTable.length - 1][0] != -1) {
            int[][] newTable = null;
            newTable = new int[entryTable.length + 7][2];
            for (int k = 0; k < newTable.length; k++) {
                newTable[k][0] = -1;
            }
            System.arraycopy(entryTable, 0, newTable, 0, entryTable.length);
            entryTable = newTable;
        }
        for (int k = 0; k < entryTable.length; k++) {
            if (entryTable[k][0] != -1) {
                continue;
            }
            entryTable[k][0] = id;
            entryTable[k][1] = flag;
            break;
        }

        return (true);
    }

    public final boolean gainExperience(int k) {
        experience += k;
        if (experience >= levelCost) {
            experience -= levelCost;
            level += 1;
            recalculate();

            minPrimary = primary;
            minSecondary = secondary;
            return (true);
        } else {
            return (false);
        }
    }

    public static boolean removeEntry(int i, int k) {
        int oldPages = entryTable.length / 7;
        entryTable[i][0] = -1;
        entryTable[i][1] -= k;
        for (k = i + 1; k < entryTable.length; k++) {
            entryTable[k - 1][0] = entryTable[k][0];
            entryTable[k - 1][1] = entryTable[k][1];
        }
        entryTable[entryTable.length - 1][0] = -1;
        int pages = 0;
        for (int n = 0; n < entryTable.length; n++) {
            if (entryTable[n][0] != -1) {
                pages++;
            }
        }
        if (pages % 7 != 0) {
            pages = pages / 7 + 1;
        } else {
            pages /= 7;
        }
        if (pages > 1 && pages < oldPages) {
            int shrunk[][] = null;
            shrunk = new int[entryTable.length - 7][2];
            System.arraycopy(entryTable, 0, shrunk, 0, shrunk.length);
            entryTable = shrunk;
        }

        return (true);
    }

    public static int indexOf(int k) {
        for (int i = 0; i < entryTable.length; i++) {
            if (entryTable[i][0] == k) {
                return (i);
            }
        }

        return (-1);
    }

    private void unequipSlot(int i) {
        switch (i) {
            case 0:
                addEntry(slotA + 10, 1);
                slotA = -1;
                break;
            case 1:
                addEntry(slotB + 20, 1);
                slotB = -1;
                break;
            case 2:
                addEntry(slotD + 30, 1);
                slotD = -1;
                break;
            case 3:
                addEntry(slotC + 40, 1);
                slotC = -1;
                break;
        }
        recalculate();
    }

    public final boolean equip(int i) {
        if (i >= 10 && i < 20) {
            if (ItemTable.weaponStats[i % 10][0] != sideFlag)
                return (false);
            if (slotA != -1) {
                unequipSlot(0);
            }
            slotA = i % 10;
        } else if (i >= 20 && i < 30) {
            if (slotB != -1) {
                unequipSlot(1);
            }
            slotB = i % 10;
        } else if (i >= 30 && i < 40) {
            if (slotD != -1) {
                unequipSlot(2);
            }
            slotD = i % 10;
        } else if (i >= 40 && i < 50) {
            if (slotC != -1) {
                unequipSlot(3);
            }
            slotC = i % 10;
        }
        return (true);
    }
}
