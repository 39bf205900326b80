package com.jalvalia.Rps05;

/**
 * Constants shared by the scenes: colours, frame rates, the licence salt and the texts. Texts are
 * Japanese that GB2312 and Shift_JIS both encode, since callers measure them in both.
 */
public class CConst {
	/**
	 * ARGB colours: 0 background, 1 text, 2 unselected text, 3 selected text, 4 5 7 9 text colours for
	 * CUtil.letter, 6 window, 8 highlight, 10 11 HP bar and its back, 12 13 MP bar and its back,
	 * 14 screen change overlay, 15 key labels, 16 the licence screen's backdrop text.
	 */
	public static final int[] COLOR = {
		0xFF000000, 0xFFFFFFFF, 0xFF9098A8, 0xFFFFE060, 0xFFFF6060, 0xFF60FF60, 0xFF183070, 0xFF60C0FF,
		0xFF3858B0, 0xFFFF90E0, 0xFF30D040, 0xFF383838, 0xFF3080FF, 0xFF383838, 0xB0000000, 0xFFFFFFFF,
		0xFF602020 };
	/** Frame rates chosen by the system page; index 1 is the 30 that CData starts with. */
	public static final int[] FPS = { 15, 30, 60 };
	/** Salt of the licence obfuscator. */
	public static final byte[] CNUM = { 17, -42, 93, -7, 120, -88, 3, 61, -115, 44, 7, -63, 98, -21, 36, -99, 70, 12, -50, 81 };
	/** General messages: [2] gold unit, [4] count mark, [5] yes, [6] no, [7] saved banner, [9] exit question. */
	public static final String[] MSG = {
		"",
		"",
		"\uff27",
		"",
		"\u00d7",
		"\u306f\u3044",
		"\u3044\u3044\u3048",
		"\u304d\u308d\u304f\u3057\u307e\u3057\u305f",
		"",
		"\u3042\u305d\u3073\u3092\u304a\u308f\u308a\u307e\u3059\u304b\uff1f"
	};
	/** Title: [0] guide line, [1] new game, [2] load, [3] website. */
	public static final String[] MSG_TITLE = {
		"\u3058\u3085\u3046\u3058\u30dc\u30bf\u30f3\u3067\u3048\u3089\u3073\uff21\u3067\u3051\u3063\u3066\u3044",
		"\u306f\u3058\u3081\u304b\u3089",
		"\u3064\u3065\u304d\u304b\u3089",
		"\u30a6\u30a7\u30d6\u30b5\u30a4\u30c8"
	};
	/** File screen: [0] load, [1] save (by CData.m_nFileMode), [2] empty slot. */
	public static final String[] MSG_FILE = {
		"\u3069\u306e\u30d5\u30a1\u30a4\u30eb\u3092\u3088\u307f\u3053\u307f\u307e\u3059\u304b\uff1f",
		"\u3069\u306e\u30d5\u30a1\u30a4\u30eb\u306b\u304b\u304d\u3053\u307f\u307e\u3059\u304b\uff1f",
		"\u304d\u308d\u304f\u304c\u3042\u308a\u307e\u305b\u3093"
	};
	/** Menu entries: items, skills, equipment, quests, sub-quests, pictures, system, save. */
	public static final String[] MSG_MENU = {
		"\u9053\u5177",
		"\u7279\u6280",
		"\u88c5\u5177",
		"\u76ee\u7684",
		"\u4ed5\u4e8b",
		"\u753b\u50cf",
		"\u5168\u822c",
		"\u4fdd\u5b58"
	};
	/** Item refused in the menu. */
	public static final String[] MSG_ITEM = {
		"\u3053\u3053\u3067\u306f\u3064\u304b\u3048\u307e\u305b\u3093"
	};
	/** Status labels: level, exp, HP, MP, attack, defence, speed, luck. */
	public static final String[] MSG_STATE = {
		"\uff2c\uff36",
		"EXP",
		"HP",
		"MP",
		"\u653b",
		"\u9632",
		"\u901f",
		"\u5e78"
	};
	/** Shop: [0] title, [1] buy, [2] sell, [5] bag full, [6] gold short, [7] after the sell price, [8] not for sale, [9] owned. */
	public static final String[] MSG_SHOP = {
		"\u30b7\u30e7\u30c3\u30d7",
		"\u304b\u3046",
		"\u3046\u308b",
		"",
		"",
		"\u3053\u308c\u3044\u3058\u3087\u3046\u3082\u3066\u307e\u305b\u3093",
		"\u304a\u304b\u306d\u304c\u305f\u308a\u307e\u305b\u3093",
		"\u3067\u304b\u3044\u3068\u308a\u307e\u3059",
		"\u305d\u308c\u306f\u304b\u3044\u3068\u308c\u307e\u305b\u3093",
		"\u3082\u3063\u3066\u3044\u308b\u304b\u305a"
	};
	/** Equipment comparison: stronger, not stronger, equipped, not comparable. */
	public static final String[] SHOP_STATE = {
		"\u2191",
		"\u2193",
		"\uff25",
		"\uff1d"
	};
	/** Party screen: [0] title, [1] party, [2] members, [3] fixed member refused, [4] remove. */
	public static final String[] MSG_PARTY = {
		"\u306a\u304b\u307e\u3078\u3093\u305b\u3044",
		"\u306a\u304b\u307e",
		"\u3072\u304b\u3048",
		"\u3053\u306e\u306a\u304b\u307e\u306f\u306f\u305a\u305b\u307e\u305b\u3093",
		"\u306f\u305a\u3059"
	};
	/** Name entry: [0] empty place mark, [1..8] the questions before the name is kept (through CUtil.letter). */
	public static final String[] MSG_NAME = {
		"\uff3f",
		"\u3053\u306e\u306a\u307e\u3048\u3067\u3044\u3044\u3067\u3059\u304b\uff1f``\u3000\u25cb\u3000\u00d7",
		"\u307b\u3093\u3068\u3046\u306b\uff1f``\u3000\u25cb\u3000\u00d7",
		"\u307b\u3093\u3068\u3046\u306b\u307b\u3093\u3068\u3046\u306b\uff1f``\u3000\u25cb\u3000\u00d7",
		"\u3042\u3068\u3067\u304b\u3048\u3089\u308c\u307e\u305b\u3093\u3088\uff1f``\u3000\u25cb\u3000\u00d7",
		"\u305c\u3063\u305f\u3044\u306b\uff1f``\u3000\u25cb\u3000\u00d7",
		"\u3053\u3046\u304b\u3044\u3057\u307e\u305b\u3093\u306d\uff1f``\u3000\u25cb\u3000\u00d7",
		"\u3055\u3044\u3054\u306e\u304b\u304f\u306b\u3093\u3067\u3059``\u3000\u25cb\u3000\u00d7",
		"\u3067\u306f\u3053\u306e\u306a\u307e\u3048\u306b\u3057\u307e\u3059``\u3000\u25cb\u3000\u00d7"
	};
	/** Quest not yet known. */
	public static final String[] MSG_QUEST = {
		"\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f"
	};
	/** Battle: [0..3, 5] command help, [6..7] win and gold, [8] exp, [9] defeat, [10] escaped, [11] item got, [12] level up, [13..14] skill learned. */
	public static final String[] MSG_BATTLE = {
		"\u3053\u3046\u3052\u304d\u3057\u307e\u3059",
		"\u30b9\u30ad\u30eb\u3092\u3064\u304b\u3044\u307e\u3059",
		"\u3069\u3046\u3050\u3092\u3064\u304b\u3044\u307e\u3059",
		"\u307f\u3092\u307e\u3082\u308a\u307e\u3059",
		"",
		"\u306b\u3052\u3060\u3057\u307e\u3059",
		"\u3057\u3087\u3046\u308a\uff01",
		"\u3092\u3066\u306b\u3044\u308c\u305f",
		"EXP ",
		"\u305c\u3093\u3081\u3064\u3057\u305f\u2026",
		"\u3046\u307e\u304f\u306b\u3052\u304d\u308c\u305f",
		"\u3092\u3066\u306b\u3044\u308c\u305f",
		"\uff2c\uff36\u3000\uff35\uff30\uff01",
		"\u306f",
		"\u3092\u304a\u307c\u3048\u305f"
	};
	/** System page: labels and values of the eight rows, [21..28] their help. */
	public static final String[] MSG_SYSTEM = {
		"\u304a\u3093\u308a\u3087\u3046",
		"\u25a0",
		"\u30dc\u30bf\u30f3\u306e\u3084\u304f",
		"\uff22\u3081\u306b\u3085\u3046\u3000\uff23\u304d\u308d\u304f",
		"\uff22\u304d\u308d\u304f\u3000\uff23\u3081\u306b\u3085\u3046",
		"\u3082\u3058\u305d\u304f\u3069",
		"\uff11\u3000\u3000\uff12\u3000\u3000\uff13",
		"\u304c\u3081\u3093\u3053\u3046\u3057\u3093",
		"\uff11\uff15\u3000\uff13\uff10\u3000\uff16\uff10",
		"\uff26\uff30\uff33\u3072\u3087\u3046\u3058",
		"\u306a\u3057\u3000\u3042\u308a",
		"\u304c\u3081\u3093\u30b5\u30a4\u30ba",
		"\u30c9\u30c3\u30c8\u3000\u3000\u3000\u30d5\u30a3\u30c3\u30c8",
		"\u30dc\u30bf\u30f3\u306e\u304a\u304a\u304d\u3055",
		"\uff11\u3000\uff12\u3000\uff13\u3000\uff14\u3000\uff15",
		"\u30dc\u30bf\u30f3\u306e\u306a\u3089\u3073",
		"\uff21\u3000\uff22",
		"",
		"",
		"",
		"",
		"\u3055\u3086\u3046\u3067\u304a\u3068\u306e\u304a\u304a\u304d\u3055\u3092\u304b\u3048\u307e\u3059",
		"\u30de\u30c3\u30d7\u306e\u30dc\u30bf\u30f3\u3092\u3044\u308c\u304b\u3048\u307e\u3059",
		"\u3082\u3058\u306e\u306f\u3084\u3055\u3092\u304b\u3048\u307e\u3059",
		"\u304c\u3081\u3093\u306e\u3053\u3046\u3057\u3093\u304b\u3044\u3059\u3046\u3092\u304b\u3048\u307e\u3059",
		"\u3053\u3046\u3057\u3093\u304b\u3044\u3059\u3046\u3092\u3072\u3087\u3046\u3058\u3057\u307e\u3059",
		"\u304c\u3081\u3093\u3092\u304c\u3081\u3093\u306b\u3042\u308f\u305b\u307e\u3059",
		"\u30dc\u30bf\u30f3\u306e\u304a\u304a\u304d\u3055\u3092\u304b\u3048\u307e\u3059",
		"\u30dc\u30bf\u30f3\u306e\u306a\u3089\u3073\u3092\u304b\u3048\u307e\u3059"
	};
	/** Soft-key labels: decide, cancel, confirm, menu, save, auto. */
	public static final String[] MSG_COMMAND = {
		"\u3051\u3063\u3066\u3044",
		"\u3082\u3069\u308b",
		"\u304b\u304f\u3066\u3044",
		"\u3081\u306b\u3085\u3046",
		"\u304d\u308d\u304f",
		"\u3058\u3069\u3046"
	};
	/** Licence messages by Rps05.m_nCode (through CUtil.letter). */
	public static final String[] CMSG = {
		"\u30e9\u30a4\u30bb\u30f3\u30b9\u3092\u304b\u304f\u306b\u3093\u3057\u3066\u3044\u307e\u3059",
		"\u30e9\u30a4\u30bb\u30f3\u30b9\u3092\u304b\u304f\u306b\u3093\u3057\u307e\u3057\u305f",
		"\u30e9\u30a4\u30bb\u30f3\u30b9\u304c\u304b\u304f\u306b\u3093\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f`\u30b9\u30c8\u30a2\u304b\u3089\u3053\u3046\u306b\u3085\u3046\u3057\u3066\u304f\u3060\u3055\u3044",
		"\u30e9\u30a4\u30bb\u30f3\u30b9\u306e\u304b\u304f\u306b\u3093\u3067\u3082\u3093\u3060\u3044\u304c\u304a\u304d\u307e\u3057\u305f",
		"\u3053\u306e\u30a2\u30d7\u30ea\u306f\u305f\u3060\u3057\u304f\u3044\u308c\u3089\u308c\u3066\u3044\u307e\u305b\u3093"
	};
}
