import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode inside the test JVM and plays it through its
 * screen, as a player would. Every wait is on a state of the game, bounded.
 */
class Emulator {
    static Game game;
    static GameScreen screen;

    static GameScreen start() {
        if (screen == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Game"});
            waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof Game);
            game = (Game) MIDletBridge.getCurrentMIDlet();
            screen = game.screen;
        }
        return screen;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("gave up waiting for " + what + " (state " + GameData.state + ")");
            }
            Thread.yield();
        }
    }

    /** Presses a key and keeps it held once the loop has read it. */
    static void hold(int key) {
        if (GameData.state == 0) {
            waitFor("the main menu to take keys", () -> screen.loop.stateTimer > 24);
        }
        screen.keyPressed(key);
        waitFor("the loop to read key " + key, () -> screen.keyEvents.isEmpty());
        if (!screen.paused) {
            // the key leaves the queue as the loop starts on it: wait for that tick to end
            nextTick();
        }
    }

    static void nextTick() {
        int tick = screen.loop.activeTicks;
        waitFor("the next tick", () -> screen.loop.activeTicks > tick);
    }

    static void release() {
        screen.keyReleased(0);
    }

    static void press(int key) {
        hold(key);
        release();
    }

    /** Puts the player at a place once it stands still; the loop writes its position every tick. */
    static void place(int x, int y) {
        GridCell player = screen.player;
        waitFor("the player to stand", () -> player.action <= 1 && player.dx == 0 && player.dy == 0);
        while (player.x != x || player.y != y) {
            player.x = x;
            player.y = y;
            nextTick();
        }
    }

    /** Leaves whatever the game shows for the main menu, its images loaded. */
    static void toMainMenu() {
        start();
        long end = System.currentTimeMillis() + 60000;
        while (GameData.state != 0 || GameData.loading || GameData.loadingProgress == 0) {
            int state = GameData.state;
            if (state == 1) {
                press(-6);
            } else if (state == 8 && screen.loop.stateTimer > screen.loop.stateLimit) {
                press(53);
            } else if (state >= 2 && state <= 5) {
                press(-7);
            }
            if (System.currentTimeMillis() > end) {
                fail("gave up waiting for the main menu (state " + GameData.state + ")");
            }
            Thread.yield();
        }
    }

    static void menuItem(int item) {
        for (int i = 0; i < 6 && GameData.mainMenuItem != item; i++) {
            press(-2);
        }
    }

    /** Waits for the opening dialog to be typed out and fires to play on. */
    static void dismissDialog() {
        waitFor("the opening dialog", () -> GameData.state == 8);
        waitFor("the dialog to be typed out", () -> screen.loop.stateTimer > screen.loop.stateLimit);
        press(53);
        waitFor("play", () -> GameData.state == 1);
    }

    static void newGame() {
        toMainMenu();
        menuItem(0);
        press(53);
        dismissDialog();
    }

    static void playStage(int stage) {
        toMainMenu();
        menuItem(2);
        press(53);
        waitFor("stage select", () -> GameData.state == 3);
        while (GameData.stageChoice != stage) {
            press(GameData.stageChoice < stage ? -4 : -3);
        }
        press(-6);
        dismissDialog();
    }
}
