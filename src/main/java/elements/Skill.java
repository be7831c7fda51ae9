/*
 * Holds one character's level, stats, equipment slots and spell list, plus a money total and an
 * inventory table shared by all instances. recalculate rebuilds every derived stat from GameConfig
 * base rows and ItemTable bonuses; the constructor, gainExperience and unequipSlot rerun it. The
 * static inventory holds {id, count} rows and is created by the first constructor call, so the
 * static methods rely on a Skill having been built.
 */
package elements;

import control.GameConfig;

public final class Skill {
    public int kind = 0;
    public int level = 0; // 等级
    public int hp = 0;
    public int maxHp = 0;
    public int mp = 0;
    public int maxMp = 0;
    public int attack = 0;
    public int defense = 0;
    public int evasion = 0;
    public int magicAttack = 0;
    public int magicDefense = 0;
    public int extra = 0;
    public int rage = 0;
    public int experience = 0;// 本次经验值
    public int levelCost = 0; // 升级需要的经验。
    public int weaponType = 0;

    public static int money = 0;

    public int weapon = -1;// 物品表中索引
    public int armor = -1;// 物品表中索引
    public int accessory = -1;// 物品表中索引
    public int shield = -1;// 物品表中索引

    /**
     * Rows of {item id, count}; id -1 marks a free row, and the length starts at 14 and changes by
     * 7.
     */
    public static int[][] entryTable = null;
    public int[] spells = null;

    public Skill(int level, int kind) {
        switch (kind) {
            case 0:
            case 2:
                weaponType = 0;
                break;
            case 1:
                weaponType = 1;
                break;
            default:
                break;
        }
        // Kind 1 starts with weapon index 3 (1 % 2 * 3), kinds 0 and 2 with index 0.
        weapon = kind % 2 * 3;
        armor = 0;
        shield = 0;
        accessory = 0;
        this.level = level;
        this.kind = kind;
        recalculate();

        // Stats must be computed before hp and mp can start full.
        hp = maxHp;
        mp = maxMp;

        if (entryTable == null) {
            entryTable = new int[14][2];
            for (int i = 0; i < entryTable.length; i++)
                entryTable[i][0] = -1;
        }
    }

    // 根据等级、类型和装备重新计算属性
    public final void recalculate() {
        // At level 1 the level terms add 2 to maxHp and maxMp and nothing to the other stats, so a
        // base hp of 20 gives maxHp 22.
        maxHp = (level * 3 + GameConfig.unitStats[kind][2] - 1);
        maxMp = (level * 3 + GameConfig.unitStats[kind][5] - 1);
        attack = (level + GameConfig.unitStats[kind][0] - 1);
        defense = (level + GameConfig.unitStats[kind][1] - 1);
        magicDefense = (level + GameConfig.unitStats[kind][3] - 1);
        magicAttack = (level + GameConfig.unitStats[kind][4] - 1);
        evasion = 0;
        // Starts at 23 and grows about 1.5 times per level: level 2 gives (23 >> 1) * 3 = 33,
        // level 3 gives (33 >> 1) * 3 = 48.
        levelCost = 0x17;
        for (int i = 1; i < level; i++) {// 升级所需经验
            levelCost = (levelCost >> 1) * 3;
        }
        // 基础属性+物品属性
        if (weapon != -1) {
            attack += ItemTable.weaponStats[weapon][3];
        }
        if (armor != -1) {
            defense += ItemTable.armorStats[armor][2];
        }
        if (accessory != -1) {
            attack += ItemTable.accessoryStats[accessory][2];
            defense += ItemTable.accessoryStats[accessory][3];
            magicAttack += ItemTable.accessoryStats[accessory][4];
            magicDefense += ItemTable.accessoryStats[accessory][5];
            evasion += ItemTable.accessoryStats[accessory][6];
        }
        if (shield != -1) {
            defense += ItemTable.shieldStats[shield][2];
        }
        if (maxHp < hp) {
            hp = maxHp;
        }
        if (maxMp < mp) {
            mp = maxMp;
        }
        // Rebuilt from scratch, adding in list order each spell whose required level in
        // monsterStats column 1 has been reached.
        spells = null;
        for (int i = 0; i < GameConfig.elementPairs[kind].length; i++) {
            if (level >= GameConfig.monsterStats[GameConfig.elementPairs[kind][i]][1])
                addSpell(GameConfig.elementPairs[kind][i]);
        }
    }

    private void addSpell(int id) {
        if (spells == null) {
            spells = new int[1];
            spells[0] = id;
            return;
        }
        int grown[] = new int[spells.length + 1];
        for (int i = 0; i < spells.length; i++)
            grown[i] = spells[i];

        grown[grown.length - 1] = id;
        spells = grown;
    }

    public static boolean addEntry(int id, int count) {
        // Ids below 10 go to money and return false; every other id returns true.
        if (id < 10) {
            money += count;
            return false;
        }
        // A full last row grows the table by 7; new rows are marked free before the old rows are
        // copied over the front.
        if (entryTable[entryTable.length - 1][0] != -1) {
            int[][] newTable = new int[entryTable.length + 7][2];
            for (int k = 0; k < newTable.length; k++) {
                newTable[k][0] = -1;
            }
            System.arraycopy(entryTable, 0, newTable, 0, entryTable.length);
            entryTable = newTable;
        }
        // A repeated id takes its own row; counts are not merged.
        for (int k = 0; k < entryTable.length; k++) {
            if (entryTable[k][0] != -1) {
                continue;
            }
            entryTable[k][0] = id;
            entryTable[k][1] = count;
            break;
        }

        return (true);
    }

    public final boolean gainExperience(int k) {
        experience += k;
        // At most one level per call, surplus kept: with levelCost 23, experience 20 plus 10
        // leaves 7 at the next level.
        if (experience >= levelCost) {
            experience -= levelCost;
            level += 1;
            recalculate();

            hp = maxHp;
            mp = maxMp;
            return (true);
        } else {
            return (false);
        }
    }

    public static boolean removeEntry(int i, int k) {
        // Later rows move up one place, so row i ends up holding its successor and the last row is
        // freed.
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
        // Occupied rows round up to pages of 7: 8 rows give 2 pages.
        if (pages % 7 != 0) {
            pages = pages / 7 + 1;
        } else {
            pages /= 7;
        }
        // Shrinks by one page only when two or more pages remain and fewer than before, e.g. 21
        // rows holding 14 items become 14 rows.
        if (pages > 1 && pages < oldPages) {
            int shrunk[][] = new int[entryTable.length - 7][2];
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

    /**
     * Turns a slot index back into an inventory id by adding 10, 20, 30 or 40, then recomputes
     * stats.
     */
    private void unequipSlot(int i) {
        switch (i) {
            case 0:
                addEntry(weapon + 10, 1);
                weapon = -1;
                break;
            case 1:
                addEntry(armor + 20, 1);
                armor = -1;
                break;
            case 2:
                addEntry(shield + 30, 1);
                shield = -1;
                break;
            case 3:
                addEntry(accessory + 40, 1);
                accessory = -1;
                break;
        }
        recalculate();
    }

    public final boolean equip(int i) {
        // Ids 10-19, 20-29, 30-39 and 40-49 select weapon, armor, shield and accessory, using i %
        // 10 as index; only a weapon whose column 0 differs from weaponType is refused.
        if (i >= 10 && i < 20) {
            if (ItemTable.weaponStats[i % 10][0] != weaponType)
                return (false);
            if (weapon != -1) {
                unequipSlot(0);
            }
            weapon = i % 10;
        } else if (i >= 20 && i < 30) {
            if (armor != -1) {
                unequipSlot(1);
            }
            armor = i % 10;
        } else if (i >= 30 && i < 40) {
            if (shield != -1) {
                unequipSlot(2);
            }
            shield = i % 10;
        } else if (i >= 40 && i < 50) {
            if (accessory != -1) {
                unequipSlot(3);
            }
            accessory = i % 10;
        }
        return (true);
    }
}
