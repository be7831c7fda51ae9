package control;

import tools.SoundPlayer;

public final class GameConfig {
	public static int entryPoint = 0;
	public static int level = 99;
	public static String version = null;
	public static String musicPath = null;
	public static String playingMusicPath = null;
	public static boolean soundEnabled = false;
	/**
	 * Starts all zero: 2 rows of 7 entries.
	 */
	public static int[][] skillLevels = new int[2][7];
	public static SoundPlayer music;
	public static final int[][] elementPairs = new int[][] {{0, 1}, {0, 3}, {1, 2}};
	public static final int[][] monsterStats = {{0, 0, 0, 0, 7, 0, 13}, {0, 0, 1, 1, 3, 0, 11}, {0, 0, 2, 2, 1, 0, 16}, {1, 0, 3, 3, 0, 0, 11}};
	public static final String[] elementNames = {"火·球", "岩·落岩", "水·球", "小回复"};
	/**
	 * Entry i describes elementNames[i]. Keep both arrays the same length.
	 */
	public static final String[] elementDescriptions = {"最基本的攻击魔法。产生灼热的火球攻击敌人。",
			"在空中召唤巨大岩石的魔法。给范围内的以岩石的打击",
			"把大量的水压缩成一个球体。投向敌人单体的魔法。",
			"能回复一定得体力的魔法。圣光将对受伤的部分进行治疗。"};
	public static final String[] skillNames = {"奥义·滑斩", "回旋攻击", "洋葱剃刀"};
	/**
	 * Entry i describes skillNames[i]. Keep both arrays the same length.
	 */
	public static final String[] skillDescriptions = {"借着滑行的惯性给与敌人致命的伤害。", "用回旋镖攻击敌人弱点的必杀技。即使在远距离也能命中。", "反复对敌人进行突击的招式。名字是冒险家朋友看后给取的。"};
	public static final int[] stageIds = {5, 6, 7, 8, 98};
	public static final int[][] stageLayouts = {{40, 5, 40, 0, 0, 0}, {45, 5, 50, 0, 0, 0}};
	public static final int[][] bossLayouts = {{65, 5, 300, 0, 0, 0}};
	/**
	 * Has one row for each name in heroNames.
	 */
	public static final int[][] unitStats = {{32,28,70,17,20,50}, {21,30,60,21,25,58}, {17,26,65,31,25,70}};
	public static final String[] heroNames = {"艾文", "麦尔", "马提"};
	public static String[] textChars = new String[] { 
		"：", "…", "。", "的", "，", "尔", "艾", "o", "文", "是", "我", "麦", "了", "你", "不", "这", "！", "一", "C", "l", "r", ",", "啊", "5", "么", "们", "就", "？", "0", "2", "斯", "在", "个", "老", "吧", "来", "长", "那", "子", "到", "好", "有", "安", "去", "4", "要", "者", "拉", "雷", "慕", "罗", "s", "e", "t", "(", ")", "E", "n", "d", "可", "里", "也", "贤", "1", "说", "亲", "吗", "以", "都", "没", "人", "法", "爷", "什", "会", "家", "过", "还", "能", "想", "村", "呢", "姆", "佑", "为", "魔", "事", "他", "上", "之", "话", "道", "出", "马", "先", "和", "回", "所", "样", "多", "下", "生", "大", "心", "对", "很", "现", "怎", "兽", "做", "愿", "时", "给", "父", "梅", "行", "定", "起", "提", "真", "母", "小", "等", "情", "被", "找", "快", "哈" };
}
