/*
 * Holds parallel static tables of names, effect texts and stat rows for each item kind, and maps a
 * numeric item ID to them by its tens range: 10–19 weapons, 20–29 armor, 30–39 shields, 40–49
 * accessories, 50–59 medicine, 60 and up other items. Every lookup subtracts the range start to
 * get the array position, so the name, effect and stat arrays of one kind must stay in the same
 * order. The two search methods scan column 0 of Skill.entryTable for the same ID ranges.
 */
package elements;

public final class ItemTable {

    // ---- Weapons (ID 10-18) ----
    // the first value of each entry is the weapon type
    public static final String[] weaponNames = {
            "短剑", "长剑", "双刃剑",                                    //#10-12
            "回旋镖", "长回旋镖", "乾坤环",                              //#13-15
            "马皮鞭", "铁锁鞭", "三头皮鞭"                               //#16-18

    };
    /**
     * Row n belongs to weapon ID 10+n; column 0 is the weapon type that getItemCategory also
     * returns for that ID (0 for 10–12, 1 for 13–15, 2 for 16–18).
     */
    public static final int[][] weaponStats = {
            {0,120,60,12},{0,310,155,14},{0,620,310,23},
            {1,80,40,10},{1,270,135,16},{1,540,270,15},
            {2,100,50,11},{2,310,155,13},{2,620,310,15}
    };
    public static final String[] weaponEffects = {
            "攻击+12", "攻击+14", "攻击+23",                        //武器效果
            "攻击+10", "攻击+16", "攻击+15",
            "攻击+11", "攻击+13", "攻击+15"

    };

    // ---- Armor (ID 20-22) ----
    public static final String[] armorNames = {"布制铠甲", "革制铠甲", "旅行铠甲"};
    public static final int[][] armorStats = {{80,40,5},{250,125,7},{480,240,9}};
    public static final String[] armorEffects = {"防御+5","防御+7","防御+9"};

    // ---- Shields (ID 30-32) ----
    public static final String[] shieldNames = {"木盾", "小型圆盾", "轻型盾牌"};
    public static final int[][] shieldStats = {{50,25,2},{150,75,4},{300,150,5}};
    public static final String[] shieldEffects = {"防御+2","防御+4","防御+6"};

    // ---- Accessories (ID 40-44) ----
    public static final String[] accessoryNames = {"腕力", "革制头盔", "银色的护踝", "革制披风", "青之晶石"};
    public static final int[][] accessoryStats = {
            {500,250,8,0,0,0,0},{160,80,0,4,0,0,0},{240,120,0,0,0,4,0},
            {130,65,0,0,0,0,10},{700,350,0,0,5,0,0}
    };
    public static final String[] accessoryEffects = {
            "攻击+8","防御+4","魔攻+5","魔防+4","躲避+10"
    };

    // ---- Medicine (ID 50-52) ----
    public static final String[] medicineNames = {"回复秘药", "斯卜利灵药", "大回复秘药"};
    public static final int[][] medicineStats = {
            {100,50,30,10,0,0},{150,75,0,0,30,10},{500,250,100,0,100,0}
    };
    public static final String[] medicineEffects = {
            "回复生命30%+10", "回复魔法30%+10", "生命值+100%魔法加100%"
    };

    // ---- Items (ID 60-67) ----
    public static final String[] itemNames = {
            "自制西红柿", "卡贝莎", "红色玻璃珠", "魔兽鳞片",
            "给长老的书信", "给贤者的书信", "尼芙迪斯的祈愿牌", "新鲜卷心菜"
    };
    /**
     * Row n is read by getItemStats for ID 60+n; only the first eight rows have a name and
     * description.
     */
    public static final int[][] itemStats = {
            {0,8},{0,13},{0,25},{0,17},{0,31},{0,35},{0,23},{0,40},{0,30},
            {0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0},{0,0}
    };
    public static final String[] itemDescriptions = {
            "从农夫的农场得到的西红柿。由于得到特别的培育所以品质出色。",
            "雷慕拉斯委托的神宝。被称为【巴鲁多斯之头】",
            "从乌特尔道具店得到的玻璃珠。红色的珠子非常漂亮。",
            "魔兽·哈玛卡盖斯的鳞片。因为太大了所以分成了两半。",
            "贤者雷慕拉斯委托的书信。必须交给乌尔特的长老。",
            "从罗阿长老那里得到的书信。是给雷慕拉斯的回信。",
            "大地之精灵尼芙迪斯的祈愿牌。雷慕拉斯为收获祭而做的。",
            "乌尔特村的特产，有甜味的卷心菜。麦尔的母亲好像是炖着吃的。"
    };

    // ---- Lookup methods ----
    public static String getItemName(int index) {
        // Every ID below 10, negatives included, gets the money label, whereas getItemSummary and
        // getItemStats return null for the same IDs.
        if(index<10) return "金钱";
        else if(index>=10 && index<20) return weaponNames[index-10];
        else if(index>=20 && index<30) return armorNames[index-20];
        else if(index>=30 && index<40) return shieldNames[index-30];
        else if(index>=40 && index<50) return accessoryNames[index-40];
        else if(index>=50 && index<60) return medicineNames[index-50];
        else if(index>=60) return itemNames[index%10];
        else return null;
    }

    /**
     * Returns 0–2 for the weapon type, 3 armor, 4 shield, 5 accessory, 6 medicine, 7 other item;
     * IDs below 10 and ID 19 fall through to -1.
     */
    public static int getItemCategory(int index) {
        if(index>=10 && index<=12) return 0;   //短剑
        if(index>=13 && index<=15) return 1;   //回旋镖
        if(index>=16 && index<=18) return 2;   //马皮鞭
        if(index>=20 && index<30) return 3;
        if(index>=30 && index<40) return 4;
        if(index>=40 && index<50) return 5;
        if(index>=50 && index<60) return 6;
        if(index>=60) return 7;
        else return -1;
    }

    /**
     * Joins name and effect (or description, for IDs 60 and up) with a full-width colon, e.g. ID
     * 20 gives "布制铠甲：防御+5".
     */
    public static String getItemSummary(int index) {
        if(index>=10 && index<20) return weaponNames[index-10]+"："+weaponEffects[index-10];
        else if(index>=20 && index<30) return armorNames[index-20]+"："+armorEffects[index-20];
        else if(index>=30 && index<40) return shieldNames[index-30]+"："+shieldEffects[index-30];
        else if(index>=40 && index<50) return accessoryNames[index-40]+"："+accessoryEffects[index-40];
        else if(index>=50 && index<60) return medicineNames[index-50]+"："+medicineEffects[index-50];
        else if(index>=60) return itemNames[index%10]+"："+itemDescriptions[index%10];
        else return null;
    }

    /**
     * The returned row is the table's own array, so a caller that writes into it changes the
     * shared table.
     */
    public static int[] getItemStats(int index) {
        if(index>=10 && index<20) return weaponStats[index-10];
        else if(index>=20 && index<30) return armorStats[index-20];
        else if(index>=30 && index<40) return shieldStats[index-30];
        else if(index>=40 && index<50) return accessoryStats[index-40];
        else if(index>=50 && index<60) return medicineStats[index-50];
        else if(index>=60) return itemStats[index-60];
        else return null;
    }

    // 获取药水在 entryTable 中的所有索引
    public static int[] findMedicineIndices() {
        // Stays null when no row matches, so callers get null rather than an empty array.
        int indices[] = null;
        int count = 0;
        //count
        for(int i=0;i<Skill.entryTable.length;i++){
            // First pass only counts medicine rows (column 0 in 50–59) so the result array can be
            // sized exactly.
            if(Skill.entryTable[i][0]>=50 && Skill.entryTable[i][0]<60)
                count++;
        }
        if(count==0)
            return indices;
        indices = new int[count];
        //init
        count = 0;
        // Second pass repeats the same test and stores row positions in table order; both passes
        // must keep identical conditions or the array is over- or under-filled.
        for(int i=0;i<Skill.entryTable.length;i++){
            if(Skill.entryTable[i][0]>=50 && Skill.entryTable[i][0]<60){
                indices[count] = i;
                count++;
            }
        }
        return indices;
    }

    // 找到首项为 -1 的终止标记的索引（即物品列表末尾）
    public static int findTerminatorIndex() {
        // Stops at the first row whose column 0 is -1, so later rows are never examined.
        for(int i=0;i<Skill.entryTable.length;i++){
            if(Skill.entryTable[i][0]==-1)
                return i;
        }
        // When no -1 row exists the table length is returned, one past the last valid position.
        return Skill.entryTable.length;   // 没找到就返回末尾后一个位置
    }
}
