import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Game data class holding the static state shared by the rest of the game.
 */
class GameData {
    /** Rectangle array for sprite definitions */
    static Rect[][] spriteRects = {
            {new Rect(0, 0, 41, 30), new Rect(41, 7, 19, 23), new Rect(60, 9, 35, 21), new Rect(96, 0, 94, 35)},
            {new Rect(0, 0, 36, 34), new Rect(38, 17, 26, 17), new Rect(64, 5, 31, 28), new Rect(96, 11, 19, 20)},
            {new Rect(80, 8, 17, 24), new Rect(0, 0, 80, 63), new Rect(80, 41, 19, 21), new Rect(101, 28, 37, 33)},
            {new Rect(0, 0, 36, 24), new Rect(41, 0, 19, 21), new Rect(0, 38, 48, 21), new Rect(66, 0, 107, 71)},
            {new Rect(0, 49, 131, 32), new Rect(27, 0, 29, 14), new Rect(0, 0, 19, 21), new Rect(58, 0, 61, 48)}
    };

    /**
     * tileIndexes, tileDelays and tileFrames are each 8 rows of 7 values, so one row and column
     * pair indexes all three.
     */
    static int[][] tileIndexes = {
            {4, 5, 4, 5, 4, 5, 3},
            {1, 1, 2, 1, 3, 1, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {3, 1, 1, 1, 1, 0, 4},
            {4, 0, 4, 0, 4, 0, 1},
            {2, 0, 0, 2, 2, 2, 0},
            {2, 1, 3, 9, 9, 3, 2},
            {0, 0, 0, 0, 0, 0, 0}
    };

    static int[][] tileDelays = {
            {20, 19, 20, 19, 20, 19, 16},
            {21, 21, 21, 21, 20, 20, 23},
            {24, 24, 24, 24, 24, 24, 24},
            {17, 16, 16, 19, 22, 24, 17},
            {20, 19, 20, 19, 20, 24, 23},
            {28, 30, 29, 22, 22, 28, 30},
            {27, 28, 24, 21, 21, 25, 28},
            {35, 35, 35, 35, 35, 35, 35}
    };

    /**
     * Both arrays hold 8 values, one per row of the tile tables above.
     */
    static int[] rowHeights = {4, 4, 4, 4, 4, 6, 6, 7};
    static int[] rowSpacing = {18, 22, 20, 22, 23, 26, 26, 31};

    static int[][] tileFrames = {
            {0, 1, 2, 3, 4, 5, 6},
            {0, 1, 2, 3, 4, 5, 6},
            {0, 1, 0, 2, 1, 2, 3},
            {0, 1, 2, 3, 4, 5, 6},
            {0, 1, 0, 1, 0, 2, 3},
            {0, 1, 2, 3, 3, 4, 5},
            {0, 1, 2, 3, 3, 4, 5},
            {0, 1, 0, 1, 0, 1, 2}
    };

    /** Byte buffer for temporary data storage */
    static byte[] buffer = new byte[10240];
    /**
     * Created once at class initialisation and shared by every user of GameData.
     */
    static Vector enemies = new Vector();
    static Vector bullets = new Vector();
    static Vector particles = new Vector();
    static Vector effects = new Vector();

    /**
     * currentState, nextState, frameTimer and map start null, and nothing in this class assigns
     * them.
     */
    static GridCell currentState;
    static GridCell nextState;
    static Counter frameTimer;
    static boolean running = true;
    /** Set to the time limit when an entry list is loaded */
    static int scoreLimit = 1776;
    /** Read from the header of a loaded entry list */
    static int timeLimit = 1000;

    static int score;
    static int lives;
    static int level;
    static int speed = 1;
    static boolean soundOn = true;

    static int combo;

    static int menuIndex = 0;

    static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    static Vector sprites;

    static final int LIVES_START = 3;
    static final int STAGE_COUNT = 11;
    static final int PLAYER_SPEED = 18;
    static int hits = 0;
    static int kills = 0;
    static int deaths = 0;
    /** The first two header bytes of a loaded entry list */
    static Vector stars;

    /**
     * Starts at -1, which no array index can equal. selectedItem and lastKey do the same.
     */
    static int selectedOption = -1;

    static int pauseTimer;

    static int lastKey = -1;

    static boolean paused;

    static int stageIndex;

    static int checkpoint;

    /** Volume applied by SoundManager.muteAndReset */
    static int difficulty = 5;

    static int shake = 0;

    static int maxStage = 5;

    static boolean showHelp = true;
    static boolean musicOn = true;
    /** Difficulty: set for easy, written back from visible when the options menu is confirmed */
    static boolean longMode;
    /** AI ticks left in a type 7 enemy's charge */
    static int chargeTimer;
    /** Set at game over */
    static boolean finished;
    /** The col the player respawns towards, used as the player's depth during the respawn */
    static int jumpStartY;
    static int selectedItem = -1;

    /**
     * Both arrays hold 9 values, so one index covers a size and a count.
     */
    static int[] gapSizes = {30, 30, 25, 25, 20, 15, 15, 15, 20};
    static int[] gapCounts = {5, 4, 4, 4, 4, 3, 3, 3, 3};

    static int gridCols = 3;
    static int gridRows = 3;
    static Vector obstacles = new Vector();
    static int fade = 0;
    static int cursorX = 0;
    static int cursorY = 0;
    static boolean dirty = true;
    static boolean alive = true;
    static boolean ready = true;
    static int tick;
    static int bonus;
    static int ammo;
    static boolean visible = true;
    static boolean won = false;
    static boolean animate = true;
    static int progress;

    static int coins = 0;

    static GridCell map;

    /** Screen width in pixels */
    static final int SCREEN_W = 176;
    /** Screen height in pixels */
    static final int SCREEN_H = 208;
    static int hudY = 88;
    /**
     * The ground line sits 24 pixels above the bottom of the 208-pixel screen.
     */
    static int groundY = 184;
    static int offsetX = 0;

    static boolean loaded = false;
    static int spawnTimer = 0;

    /** Also used as the fill colour in Utils.fillEllipse */
    static int gameMode;
    static boolean debug = false;

}
