import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Game data class holding the static state shared by the rest of the game.
 */
class GameData {
    /** Rectangle array for sprite definitions */
    static Rect[][] sceneryRects = {
            {new Rect(0, 0, 41, 30), new Rect(41, 7, 19, 23), new Rect(60, 9, 35, 21), new Rect(96, 0, 94, 35)},
            {new Rect(0, 0, 36, 34), new Rect(38, 17, 26, 17), new Rect(64, 5, 31, 28), new Rect(96, 11, 19, 20)},
            {new Rect(80, 8, 17, 24), new Rect(0, 0, 80, 63), new Rect(80, 41, 19, 21), new Rect(101, 28, 37, 33)},
            {new Rect(0, 0, 36, 24), new Rect(41, 0, 19, 21), new Rect(0, 38, 48, 21), new Rect(66, 0, 107, 71)},
            {new Rect(0, 49, 131, 32), new Rect(27, 0, 29, 14), new Rect(0, 0, 19, 21), new Rect(58, 0, 61, 48)}
    };

    /**
     * shadowOffsets, shadowWidths and sheetFrames are each 8 rows of 7 values, so one row and
     * column pair indexes all three.
     */
    static int[][] shadowOffsets = {
            {4, 5, 4, 5, 4, 5, 3},
            {1, 1, 2, 1, 3, 1, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {3, 1, 1, 1, 1, 0, 4},
            {4, 0, 4, 0, 4, 0, 1},
            {2, 0, 0, 2, 2, 2, 0},
            {2, 1, 3, 9, 9, 3, 2},
            {0, 0, 0, 0, 0, 0, 0}
    };

    static int[][] shadowWidths = {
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
     * Both arrays hold 8 values, one per row of the shadow tables above.
     */
    static int[] shadowHeights = {4, 4, 4, 4, 4, 6, 6, 7};
    static int[] shadowTops = {18, 22, 20, 22, 23, 26, 26, 31};

    static int[][] sheetFrames = {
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
    static Vector playerShots = new Vector();
    static Vector enemyShots = new Vector();
    static Vector enemies = new Vector();
    static Vector boxes = new Vector();

    /**
     * lastHit, beamEmitter, beam and map start null, and nothing in this class assigns
     * them.
     */
    static GridCell lastHit;
    static GridCell beamEmitter;
    static Counter beam;
    static boolean wayOpen = true;
    /** Set to the level length when an entry list is loaded */
    static int scrollLimit = 1776;
    /** Read from the header of a loaded entry list */
    static int levelLength = 1000;

    static int partCount;
    static int part;
    static int stageCount;
    static int stage = 1;
    static boolean soundOn = true;

    static int state;

    static int firstLine = 0;

    static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    static Vector textLines;

    static final int LIVES_START = 3;
    static final int STAGE_COUNT = 11;
    static final int PLAYER_SPEED = 18;
    static int groundShots = 0;
    static int summons = 0;
    static int summoners = 0;
    /** The first two header bytes of a loaded entry list */
    static Vector headerBytes;

    /**
     * Starts at -1, which no array index can equal. selectedItem and lastKey do the same.
     */
    static int openingDialog = -1;

    static int mainMenuItem;

    static int lastKey = -1;

    static boolean paused;

    static int menuArrow;

    static int optionRow;

    /** Volume applied by SoundManager.muteAndReset */
    static int volume = 5;

    static int optionArrow = 0;

    static int maxStage = 5;

    static boolean showHelp = true;
    static boolean slowText = true;
    /** Difficulty: set for easy, written back from easyChoice when the options menu is confirmed */
    static boolean easy;
    /** AI ticks left in a type 7 enemy's charge */
    static int chargeTimer;
    /** Set at game over */
    static boolean finished;
    /** The y the player respawns towards, used as the player's depth during the respawn */
    static int respawnY;
    static int selectedItem = -1;

    /**
     * Both arrays hold 9 values, one per type, so one index covers both.
     */
    static int[] shotDamage = {30, 30, 25, 25, 20, 15, 15, 15, 20};
    static int[] heavyShotDamage = {5, 4, 4, 4, 4, 3, 3, 3, 3};

    static int itemUses = 3;
    static int lives = LIVES_START;
    static Vector boxEntries = new Vector();
    static int fireTimer = 0;
    static int graceTimer = 0;
    static int lastHitTimer = 0;
    static boolean dirty = true;
    static boolean alive = true;
    static boolean ready = true;
    static int tick;
    static int bonus;
    static int stageChoice;
    static boolean easyChoice = true;
    static boolean slowTextChoice = false;
    static boolean nothingToResume = true;
    static int volumeChoice;

    static int coins = 0;

    static GridCell map;

    /** Screen width in pixels */
    static final int SCREEN_W = 176;
    /** Screen height in pixels */
    static final int SCREEN_H = 208;
    static int topY = 88;
    /**
     * The ground line sits 24 pixels above the bottom of the 208-pixel screen.
     */
    static int groundY = 184;
    static int offsetX = 0;

    static boolean loading = false;
    static int loadingProgress = 0;

    /** Also used as the fill colour in Utils.fillEllipse */
    static int shadowColor;
    static boolean awaitingFire = false;

}
