/**
 * Shared codes and text for the game: byte action and entity-state codes, integer drawing layers,
 * tile flags, screen strings and resource-name lists. TILE_KEYS and SPRITE_KEYS are parallel
 * arrays of 19 entries each. TileMapLoader.getSpriteName finds a key's position in TILE_KEYS and
 * returns the SPRITE_KEYS entry at that position, so reordering one array without the other
 * changes which resource a key loads.
 */
public final class GameConstants {
	// Input action codes
	public static final byte ACTION_NONE = -1;
	/**
	 * Action codes run consecutively from 0 to 10, and ACTION_NONE (-1) lies outside that range.
	 */
	public static final byte ACTION_IDLE = 0;
	public static final byte ACTION_UP = 1;
	public static final byte ACTION_DOWN = 2;
	public static final byte ACTION_LEFT = 3;
	public static final byte ACTION_RIGHT = 4;
	public static final byte ACTION_JUMP = 5;
	public static final byte ACTION_ATTACK = 6;
	public static final byte ACTION_USE = 7;
	public static final byte ACTION_BACK = 8;
	public static final byte ACTION_PAUSE = 9;
	public static final byte ACTION_MENU = 10;

	// Entity states
	public static final byte STATE_IDLE = 40;
	/**
	 * State codes 40 to 44 do not overlap the action codes 0 to 10 or the tile flags 0 to 2.
	 */
	public static final byte STATE_MOVE = 41;
	public static final byte STATE_HURT = 42;
	public static final byte STATE_DIE = 43;
	public static final byte STATE_SPAWN = 44;

	// Rendering layers
	public static final int LAYER_BACK = 2;
	public static final int LAYER_MID = 4;
	public static final int LAYER_FRONT = 6;
	public static final int LAYER_TOP = 8;
	public static final int LAYER_HUD = 10;
	/**
	 * The sprite layers take the odd values between tile layers: 3 sits between LAYER_BACK (2) and
	 * LAYER_MID (4), and 5 sits between LAYER_MID and LAYER_FRONT (6), so ordering by value
	 * interleaves them.
	 */
	public static final int LAYER_BACK_SPRITES = 3;
	public static final int LAYER_MID_SPRITES = 5;

	// Map tile flags
	public static final byte FLAG_SOLID = 0;
	public static final byte FLAG_PLATFORM = 1;
	public static final byte FLAG_EMPTY = 2;

	// Logo images (shown before menu)
	public static final String[] LOGO_NAMES = { "Logo2", "Logo1" };

	// Menu labels (original Chinese)
	public static final String[] MENU_LABELS = {
			"新 游 戏", " 帮  助 ", "音 效    ", " 关  于 ", " 退  出 ",
			"开", "关", "确定", "返回", "修改", "退出", "停止滚动", "继续滚动" };

	// Level menu labels (original Chinese)
	public static final String[] LEVEL_NAMES = {
			"第 一 关", "第 二 关", "第 三 关", "第 四 关", "第 五 关", "第 六 关" };

	// Quit confirm prompts (original Chinese)
	public static final String[] QUIT_PROMPTS = { "要退出游戏吗？", "结束当前游戏？" };

	// Thanks screen labels (original Chinese)
	public static final String[] THANKS_LABELS = { "感谢使用", "星辰产品" };

	// Story text lines (original Chinese)
	public static final int STORY_LINES_COUNT = 18;
	/**
	 * Holds exactly STORY_LINES_COUNT (18) lines, and the empty string at index 9 separates the
	 * two sections.
	 */
	public static final String[] STORY_TEXT = {
			"[故事背景]",
			"由于不明原因，",
			"无人星际太空站",
			"上的机器人集体",
			"暴走。唯一没有",
			"受到影响的导游",
			"机器人决定一边",
			"调查原因一边逃",
			"离无人太空站。",
			"",
			"[操作说明]",
			"左功能键：菜单",
			"右功能键  返回",
			"5键：   大跳跃",
			"左键/4键  向左",
			"右键/6键  向右",
			"上键/2键  向上",
			"下键/8键  向下" };
	/**
	 * Matches the 12 entries of CREDITS_TEXT below, so the count and the array must change
	 * together.
	 */
	public static final int CREDITS_LINES_COUNT = 12;

	// Credits text lines (original Chinese)
	public static final String[] CREDITS_TEXT = {
			"蓝海数字 娱",
			"乐集团",
			"畅享游戏 乐",
			"趣无限",
			"北京客服：",
			"010-55501234",
			"service@",
			"sample-games",
			".example",
			"内容提供：星",
			"辰游戏工作",
			"室" };

	// Map resource names
	public static final String[] MAP_NAMES = { "map03", "map02", "map03", "map04" };

	// Tile type keys
	public static final short[] TILE_KEYS = { 5327, 375, 1006, 1098, 1104,
			1106, 1119, 3317, 3497, 3525, 3715, 5224, 5073, 5621, 6852, 9127,
			9136, 9317, 9625, };

	// Sprite resource names
	public static final String[] SPRITE_KEYS = { "PathSymbol", "Gem", "Torch",
			"Life", "gold", "Bone", "DiCi", "SavePoint", "Dis_Road", "EndPoint",
			"Teleport", "StartPoint", "Enemy_Head", "Enemy_Body", "Enemy_Guihuo",
			"MoveRoad_Stone", "Enemy_JiangShi", "MoveRoad_Chump",
			"Enemy_DiaoSiGui" };

	/**
	 * The first DIRECTION_COUNT (4) entries are the movement directions in the order up, right,
	 * down, left.
	 */
	public static final String[] DIRECTION_NAMES = { "up", "right", "down",
			"left", "stay", "stay1", "stay2", "die", "stayup", "stayright",
			"staydown", "stayleft", "stay3", "none" };

	public static final int MAX_SPRITES = 128;
	public static final int MAX_TILES = 128;
	public static final int SCALE_FACTOR = 2;
	public static final int MIN_SPEED = 1;
	public static final int TEXT_ROWS = 1;
	public static final int DIRECTION_COUNT = 4;
	public static final int ANIMATION_DELAY = 4;
	/**
	 * Both fit the signed byte range of -128 to 127.
	 */
	public static final byte MAX_PERCENT = 100;
	public static final byte MAX_LIVES = 5;
	public static final int START_LEVEL = 1;
}
