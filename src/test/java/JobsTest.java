/*
 * Plays whole jobs in the running game: Emulator presses keys on the live screen and waits, within
 * bounds, on GameData and on the loop's tick and state counters while the game's own thread runs.
 * Each test reaches its start point through toMainMenu, newGame or playStage, which move on from
 * whatever the last test showed, because all tests share one emulator and the static GameData. The
 * asserts depend on the layout of stage 1 part 1 and on the start line at y 136.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2 to 12 and 14, each played in the running game through its keys. Stage 1 part 1 holds a
 * harmless enemy, a block and then scenery on the start line, an item just above the start, health
 * on the line above, and a box on the start line past the first view.
 */
public class JobsTest {
    static GameScreen screen;

    @BeforeClass
    public static void startGame() {
        // Emulator starts MicroEmulator only once per JVM; later calls return the screen that
        // already exists.
        screen = Emulator.start();
    }

    @Test
    public void job02MainMenuMovesWrapsAndBouncesItsArrows() {
        Emulator.toMainMenu();
        Emulator.menuItem(0);
        // The menu has six items, 0 to 5. Key -1 steps up and 54 steps down, wrapping at both
        // ends, and menuArrow records which arrow bounced.
        Emulator.press(-1);
        assertEquals("up from the first item wraps to the last", 5, GameData.mainMenuItem);
        assertEquals("the left arrow bounces", -1, GameData.menuArrow);
        Emulator.press(54);
        assertEquals("down from the last item wraps to the first", 0, GameData.mainMenuItem);
        assertEquals("the right arrow bounces", 1, GameData.menuArrow);
    }

    @Test
    public void job03NewGameShowsTheRoundIntroThenTheOpeningDialog() {
        Emulator.toMainMenu();
        Emulator.menuItem(0);
        Emulator.press(53);
        // The round intro is state 7. It comes before the dialog's state 8, which dismissDialog
        // waits on.
        Emulator.waitFor("the round intro", () -> GameData.state == 7);
        assertEquals(1, GameData.stage);
        assertEquals(1, GameData.part);
        Emulator.dismissDialog();
        // -1 marks the opening dialog as done.
        assertEquals(-1, GameData.openingDialog);
    }

    @Test
    public void job04HeldKeysMoveTheBlockAndSceneryStopAndTheViewScrolls() {
        Emulator.newGame();
        GridCell player = screen.player;
        Emulator.hold(-4);
        Emulator.waitFor("the player to pass the scenery", () -> player.x > 170);
        Emulator.release();
        // Without the block (left edge 72) and the scenery (left edge 136) the player would keep
        // the start line 136; a blocked right turns it down, as a pressed right does, until it can
        // pass.
        assertTrue("col " + player.y, player.y > 136);
        // Scrolling past the first view brings the box in from the start line.
        assertEquals("the box past the first view came into view", 1, GameData.boxes.size());
    }

    @Test
    public void job05ShotsKillTheEnemyThenThePartEnds() {
        Emulator.newGame();
        GridCell player = screen.player;
        Emulator.press(54);
        // After a press of 54, the test waits until the enemy is in GameData.enemies.
        Emulator.waitFor("the enemy", () -> GameData.enemies.size() == 1);
        GridCell enemy = (GridCell) GameData.enemies.elementAt(0);
        int health = enemy.health;
        for (int shot = 0; GameData.enemies.contains(enemy); shot++) {
            // The 200-shot bound turns endless misses into a failure instead of a hang.
            assertTrue("the enemy outlived 200 shots", shot < 200);
            // Before each shot the enemy is moved 40 px ahead of the player on the same line, so
            // every shot can reach it.
            enemy.x = player.x + 40;
            enemy.y = player.y;
            Emulator.press(53);
            // Fire is only taken again once fireTimer is back at 12, so the test waits for that
            // and for the shot to clear.
            Emulator.waitFor("the shot to end", () -> GameData.playerShots.isEmpty() && GameData.fireTimer == 12);
        }
        assertTrue("its health drops to 0 from " + health, enemy.health < 1);
        // Killing the last enemy opens the way and moves scrollLimit out to the full level length.
        assertTrue("the way opens", GameData.wayOpen);
        assertEquals(GameData.levelLength, GameData.scrollLimit);
        Emulator.hold(54);
        // State 1000 is the stage-clear picture, and after it the game goes back to the main menu
        // by itself.
        Emulator.waitFor("the stage-clear picture", () -> GameData.state == 1000);
        Emulator.release();
        Emulator.waitFor("the main menu", () -> GameData.state == 0);
    }

    @Test
    public void job06SlideAndSpecialAttackWithEachItem() {
        Emulator.newGame();
        GridCell player = screen.player;
        Emulator.press(54);
        Emulator.place(0, 136);
        // Key 51 slides, and the player stays at action 8 for the whole slide.
        Emulator.press(51);
        Emulator.waitFor("the slide to end", () -> player.action != 8);
        assertTrue("a slide covers two steps of 6 px at least", player.x > 12);
        // itemUses starts at 2 for each of the four items, so a drop to 1 shows the special attack
        // fired. The enemy shot parked 60 px ahead shows which item clears enemy shots: only item
        // 2 does. Item 2 makes no shot, item 3 makes two, and items 0 and 1 make one each (a dx of
        // 16, and kind 6).
        for (int item = 0; item < 4; item++) {
            // away from the enemy's line, so that no shot is used up on it before it is counted
            GridCell enemy = (GridCell) GameData.enemies.elementAt(0);
            Emulator.place(0, enemy.y > 136 ? 88 : 184);
            GameData.enemyShots.addElement(new Counter(player.x + 60, player.y, 0, 0, 12));
            GameData.selectedItem = item;
            GameData.itemUses = 2;
            Emulator.press(57);
            Emulator.waitFor("the special attack", () -> GameData.itemUses == 1);
            // One more tick lets the shots made by the attack reach the list before it is counted.
            Emulator.nextTick();
            int shots = GameData.playerShots.size();
            assertEquals("item " + item, item == 2 ? 0 : item == 3 ? 2 : 1, shots);
            assertEquals(item == 2, GameData.enemyShots.isEmpty());
            if (item == 0) {
                assertEquals(16, ((Counter) GameData.playerShots.elementAt(0)).dx);
            } else if (item == 1) {
                assertEquals(6, ((Counter) GameData.playerShots.elementAt(0)).kind);
            }
            Emulator.waitFor("the shots to leave", () -> GameData.playerShots.isEmpty());
            // The parked enemy shot is cleared so the next item starts with none.
            GameData.enemyShots.removeAllElements();
        }
    }

    @Test
    public void job07PickupsAreTakenAndTheBoxBreaks() {
        Emulator.newGame();
        GridCell player = screen.player;
        // Clearing the selection means the pickup above the start is seen as item 0.
        GameData.selectedItem = -1;
        Emulator.hold(-1);
        Emulator.waitFor("the item above the start", () -> GameData.selectedItem == 0);
        Emulator.release();
        // A first item pickup gives 10 uses, as GameLoopTest's pickup rule also shows.
        assertEquals(10, GameData.itemUses);
        Emulator.place(36, 136);
        // Health is lowered so that reaching 90 shows the health pickup on the line above was
        // taken.
        player.health = 30;
        Emulator.hold(50);
        Emulator.waitFor("the health pickup", () -> player.health == 90);
        Emulator.release();

        Emulator.press(54);
        Emulator.place(150, 136);
        Emulator.waitFor("the box", () -> GameData.boxEntries.size() == 1);
        Note box = (Note) GameData.boxEntries.elementAt(0);
        for (int shot = 0; GameData.boxEntries.contains(box); shot++) {
            assertTrue("the box outlived 100 shots", shot < 100);
            // The player is put back before each shot because play may have moved them since the
            // last one.
            Emulator.place(150, 136);
            Emulator.press(53);
            Emulator.waitFor("the shot to end", () -> GameData.playerShots.isEmpty() && GameData.fireTimer == 12);
        }
        // The note leaves boxEntries when the box breaks, but the cell leaves boxes only once its
        // breaking frames have run.
        Emulator.waitFor("the box to break", () -> GameData.boxes.isEmpty());
        assertTrue("volume " + box.type, box.type == -5 || box.type >= 15 && box.type <= 18);
    }

    @Test
    public void job08EnemiesOfEveryTypeAct() {
        // For each stage the enemy types that must attack, and the shots they fire
        int[][] delays = {{-3, -2, -1}, {0, 1, 2}, {3, 4, 5}, {6, 7}};
        int[][] rates = {{0, 6}, {12, 13}, {2, 15}, {3}};
        for (int stage = 2; stage <= 5; stage++) {
            Set<Integer> attacked = new HashSet<>();
            Set<Integer> fired = new HashSet<>();
            Set<Integer> moved = new HashSet<>();
            boolean summoned = false;
            boolean all = false;
            // Each stage gets up to three fresh games of at most 5000 ticks each, and stops early
            // once every expectation has been seen.
            for (int tries = 0; tries < 3 && !all; tries++) {
                Emulator.playStage(stage);
                int end = screen.loop.activeTicks + 5000;
                while (!all && GameData.state == 1 && screen.loop.activeTicks < end) {
                    // toArray copies the Vector under its lock, because the loop thread changes
                    // these lists while they are walked.
                    for (Object o : GameData.enemies.toArray()) {
                        GridCell enemy = (GridCell) o;
                        if (enemy.action == 2) {
                            attacked.add(enemy.type);
                        }
                        if (enemy.dx != 0 || enemy.dy != 0) {
                            moved.add(enemy.type);
                        }
                    }
                    for (Object o : GameData.enemyShots.toArray()) {
                        for (int rate : rates[stage - 2]) {
                            if (((Counter) o).kind == rate) {
                                fired.add(rate);
                            }
                        }
                    }
                    summoned |= GameData.summons > 0;
                    // This compares the sizes of the moved and attacked sets, not their members;
                    // stage 5 also needs a summon.
                    all = attacked.size() == delays[stage - 2].length && moved.size() == attacked.size()
                            && fired.size() == rates[stage - 2].length && (stage != 5 || summoned);
                    Thread.yield();
                }
            }
            assertEquals("stage " + stage + " attacks", delays[stage - 2].length, attacked.size());
            assertEquals("stage " + stage + " moves", delays[stage - 2].length, moved.size());
            assertEquals("stage " + stage + " shots " + fired, rates[stage - 2].length, fired.size());
            assertTrue("stage " + stage + " summons", stage != 5 || summoned);
        }
    }

    @Test
    public void theSummonerSummonsAgainInASecondStage5Game() {
        Emulator.playStage(5);
        // After two summons, a new stage 5 game must summon again and go past two enemies.
        Emulator.waitFor("two summons", () -> GameData.summons == 2);
        Emulator.playStage(5);
        Emulator.waitFor("a summon in the new game", () -> GameData.enemies.size() > 2);
    }

    @Test
    public void hitsCostHealthWithGraceThenDeathsLivesAndGameOver() {
        // Stage 2 enemies hit the idle player unaided, which drives the waits below in order: a
        // hit, the grace window, a lost life (3 to 2), the respawn at action 10, and game over at
        // state 115.
        Emulator.playStage(2);
        GridCell player = screen.player;
        Emulator.waitFor("a hit", () -> player.health < 90);
        assertFalse("the grace window", GameData.ready);
        Emulator.waitFor("a death", () -> GameData.lives == 2);
        Emulator.waitFor("the respawn", () -> player.action == 10);
        Emulator.waitFor("game over", () -> GameData.state == 115);
        assertTrue(GameData.finished);
        // Fire is only taken after the game over countdown passes 16. It restarts the same stage
        // at part 1 with 3 lives.
        Emulator.waitFor("the countdown", () -> screen.loop.stateTimer > 16);
        Emulator.press(53);
        assertEquals("fire continues", 7, GameData.state);
        assertEquals(3, GameData.lives);
        assertEquals(2, GameData.stage);
        assertEquals(1, GameData.part);
        Emulator.dismissDialog();
        Emulator.waitFor("game over", () -> GameData.state == 115);
        // A second game over with no key pressed times out back to the main menu.
        Emulator.waitFor("the timeout back to the main menu", () -> GameData.state == 0);
    }

    @Test
    public void job09LeavingPlayAndResumingIt() {
        Emulator.newGame();
        GridCell player = screen.player;
        Emulator.press(54);
        Emulator.place(30, 136);
        // In play, -6 leaves for the main menu, and -7 there resumes the same part at the same x.
        Emulator.press(-6);
        assertEquals(0, GameData.state);
        Emulator.press(-7);
        Emulator.waitFor("play again", () -> GameData.state == 1);
        assertEquals("the same part", 1, GameData.part);
        assertEquals("where it was left", 30, player.x);
    }

    @Test
    public void job10OptionsAreKeptOnConfirmAndDroppedOnBack() {
        Emulator.toMainMenu();
        Emulator.menuItem(1);
        Emulator.press(53);
        assertEquals(2, GameData.state);
        int volume = GameData.volume;
        boolean easy = GameData.easy;
        boolean standardText = GameData.slowText;
        // In options (state 2), -3 lowers the volume and SoundManager gets it at once. Key -2
        // moves down to the next option and -4 flips it, first for easy and then for slowText. -6
        // keeps all three.
        Emulator.press(-3);
        assertEquals("the new volume plays at once", volume - 1, SoundManager.getVolume());
        Emulator.press(-2);
        Emulator.press(-4);
        Emulator.press(-2);
        Emulator.press(-4);
        Emulator.press(-6);
        assertEquals(volume - 1, GameData.volume);
        assertEquals(!easy, GameData.easy);
        assertEquals(!standardText, GameData.slowText);
        Emulator.waitFor("the main menu", () -> GameData.state == 0);

        // Options are reopened. This time easy is flipped and then -7 leaves, so both easy and the
        // volume keep the values confirmed earlier.
        Emulator.press(53);
        Emulator.press(-2);
        Emulator.press(-4);
        Emulator.press(-7);
        Emulator.waitFor("the main menu", () -> GameData.state == 0);
        assertEquals(volume - 1, GameData.volume);
        assertEquals(!easy, GameData.easy);
    }

    @Test
    public void job11StageSelectIsBoundedAndStartsTheStage() {
        Emulator.toMainMenu();
        Emulator.menuItem(2);
        Emulator.press(53);
        assertEquals(3, GameData.state);
        // Six presses each way hold the choice at 1 and at maxStage; in stage select (state 3), 52
        // and 54 step it down and up.
        for (int i = 0; i < 6; i++) {
            Emulator.press(52);
        }
        assertEquals(1, GameData.stageChoice);
        for (int i = 0; i < 6; i++) {
            Emulator.press(54);
        }
        assertEquals(GameData.maxStage, GameData.stageChoice);
        int stage = GameData.stage;
        // -7 leaves stage select without changing the stage.
        Emulator.press(-7);
        Emulator.waitFor("the main menu", () -> GameData.state == 0);
        assertEquals("back keeps the stage", stage, GameData.stage);

        Emulator.press(53);
        Emulator.press(52);
        int chosen = GameData.stageChoice;
        // -6 starts the chosen stage at part 1, through the round intro in state 7.
        Emulator.press(-6);
        assertEquals(7, GameData.state);
        assertEquals(chosen, GameData.stage);
        assertEquals(1, GameData.part);
    }

    @Test
    public void job12HelpAndTheSecondPageScrollAndGoBack() {
        // Menu items 3 and 4 open states 4 and 5. Key 50 scrolls to the top and 56 scrolls down.
        // With seven lines shown, the last first line is size - 7, and the one extra press shows
        // scrolling stops there; -1 then goes up one line.
        for (int item = 3; item <= 4; item++) {
            Emulator.toMainMenu();
            Emulator.menuItem(item);
            Emulator.press(53);
            assertEquals(item + 1, GameData.state);
            Emulator.press(50);
            assertEquals(0, GameData.firstLine);
            int last = GameData.textLines.size() - 7;
            for (int i = 0; i <= last; i++) {
                Emulator.press(56);
            }
            assertEquals(last, GameData.firstLine);
            Emulator.press(-1);
            assertEquals(last - 1, GameData.firstLine);
            Emulator.press(-7);
            Emulator.waitFor("the main menu", () -> GameData.state == 0);
        }
    }

    @Test
    public void job14HidingTheScreenPausesBehindThePausePicture() {
        Emulator.newGame();
        Display display = Display.getDisplay(Emulator.game);
        // Showing another Displayable hides the game screen, and that pauses it.
        display.setCurrent(new Form(""));
        Emulator.waitFor("the pause", () -> screen.paused);
        display.setCurrent(screen);
        Emulator.press(53);
        // Fire does not end a pause; -7 does, further down.
        assertTrue("fire does not resume", screen.paused);

        Image shown = Image.createImage(176, 208);
        screen.paint(shown.getGraphics());
        int[] pixel = new int[1];
        int[] picture = new int[1];
        // The screen's pixel at 20, 70 must match pause.png's pixel at 5, 6, ignoring alpha, which
        // shows the pause picture is drawn over play.
        shown.getRGB(pixel, 0, 1, 20, 70, 1, 1);
        Utils.loadImage("/pause.png").getRGB(picture, 0, 1, 5, 6, 1, 1);
        assertEquals(picture[0] & 0xffffff, pixel[0] & 0xffffff);

        int ticks = screen.loop.activeTicks;
        Emulator.press(-7);
        assertFalse(screen.paused);
        // Ten more ticks show play really goes on after -7.
        Emulator.waitFor("play to go on", () -> screen.loop.activeTicks > ticks + 10);
    }
}
