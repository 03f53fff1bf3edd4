/*
 * Plays the game's start and its quit through Emulator, ordered by name so that job01 sees the
 * first start before job13 ends the MIDlet. job01 watches the shared GameData from the test thread
 * until loading has run, and records each new non-zero state and each loading step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 and 13: the game starts through its intro to the main menu, and quits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @Test
    public void job01StartRunsTheIntroAndTheLoadingBarToTheMainMenu() {
        GameScreen screen = Emulator.start();
        List<Integer> states = new ArrayList<>();
        List<Integer> bar = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        while ((GameData.loading || GameData.loadingProgress == 0) && System.currentTimeMillis() < end) {
            int state = GameData.state;
            // A state is recorded only when it differs from the last one. State 0 is added once
            // after the loop, so the list ends with the main menu.
            if (state != 0 && (states.isEmpty() || states.get(states.size() - 1) != state)) {
                states.add(state);
            }
            int step = GameData.loadingProgress;
            if (GameData.loading && (bar.isEmpty() || bar.get(bar.size() - 1) != step)) {
                bar.add(step);
            }
            Thread.yield();
        }
        states.add(GameData.state);
        assertEquals("splash, divider, logo, main menu", "[-3, -2, -1, 0]", states.toString());
        assertTrue("the loading bar grows as the images load: " + bar, bar.size() > 1);
        assertTrue(bar.get(bar.size() - 1) > bar.get(0));
        assertTrue("the game images are loaded", screen.playerRight != null && screen.levelFrames[15] != null);
    }

    @Test
    public void job13QuitDestroysTheMidlet() {
        Emulator.toMainMenu();
        Emulator.press(-1);
        assertEquals("up from the first item is quit", 5, GameData.mainMenuItem);
        // the loop may stop with the MIDlet, so this key is not waited on like the others
        Emulator.screen.keyPressed(53);
        // The wait ends once the bridge's current MIDlet is no longer the game.
        Emulator.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != Emulator.game);
    }
}
