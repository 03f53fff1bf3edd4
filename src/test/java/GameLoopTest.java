/*
 * Calls GameLoop's rules directly, one step at a time, on the screen's own loop after its thread
 * has stopped, so nothing changes GameData or the screen between a test's setup and its asserts.
 * The class setup brings the emulator to the main menu, clears the loop's running flag and joins
 * its thread. Before each test, play() puts GameData and the player back into a fixed play state.
 * key() feeds input the way the screen does: it queues an event and then runs handleInput once on
 * the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The loop's rules, called one at a time on the game's own loop once its thread has stopped. */
public class GameLoopTest {
    static GameScreen screen;
    static GameLoop loop;
    static GridCell player;

    @BeforeClass
    public static void stopTheLoop() throws InterruptedException {
        Emulator.toMainMenu();
        screen = Emulator.screen;
        loop = screen.loop;
        // Clearing running lets the thread's loop end, and join blocks until it has, so no tick
        // can run alongside the test's calls.
        loop.running = false;
        loop.join();
        player = screen.player;
    }

    @Before
    public void play() {
        // Every test starts in play (state 1) with the grace window shut, both shot lists empty,
        // no held key, the player at action 1 and 90 health, whatever the last test left.
        GameData.state = 1;
        GameData.ready = true;
        GameData.playerShots.removeAllElements();
        GameData.enemyShots.removeAllElements();
        screen.lastKey = 0;
        player.action = 1;
        player.health = 90;
    }

    static void key(int code) {
        // The same queue keyPressed fills; handleInput takes the event from it at once, so the
        // result can be checked on the next line.
        screen.keyEvents.addElement(new IntValue(code));
        loop.handleInput();
    }

    @Test
    public void fireWaitsForTheCooldown() {
        // 11 is one short of the cooldown, so fire is refused and action stays 1; at 12 the shot
        // goes off, action becomes 2 and the timer restarts at 0.
        GameData.fireTimer = 11;
        key(53);
        assertEquals(1, player.action);
        GameData.fireTimer = 12;
        key(53);
        assertEquals(2, player.action);
        assertEquals(0, GameData.fireTimer);
    }

    @Test
    public void damageComesFromThePerTypeTables() {
        // the top of each type's hit box, as checkShotHits places it
        int[] tops = {7, 9, 9, 8, 9, 11, 11, 13, 9};
        // delay runs from -1 to 7, and -1 maps to index 8, so each of the nine entries in both
        // damage tables is hit once.
        for (int delay = -1; delay < 8; delay++) {
            int index = delay < 0 ? 8 : delay;
            GridCell enemy = new GridCell(100, 100, 0, 0, 0, 500, delay);
            // The plain shot sits one pixel above the type's box top (100 + 7 - 1 = 106 for type
            // -1), and the rate 6 shot sits right on it.
            Counter shot = new Counter(110, 100 + tops[index] - 1, 8, 0, 0);
            GameData.playerShots.addElement(shot);
            loop.checkShotHits(enemy);
            assertEquals("shot on type " + delay, 500 - GameData.shotDamage[index], enemy.health);
            // A spent shot is not removed here: its kind is set to -10000, and moveShots drops it
            // later.
            assertEquals("a plain shot is used up", -10000, shot.kind);

            GameData.playerShots.removeAllElements();
            enemy.health = 500;
            Counter blade = new Counter(110, 100 + tops[index], 8, 0, 6);
            GameData.playerShots.addElement(blade);
            loop.checkShotHits(enemy);
            assertEquals("rate 6 on type " + delay, 500 - GameData.heavyShotDamage[index], enemy.health);
            assertEquals("a rate 6 shot goes on", 6, blade.kind);
            GameData.playerShots.removeAllElements();
        }
        // Type 3 at action 2 ignores the plain shot that hit the other types.
        GridCell charging = new GridCell(100, 100, 0, 0, 2, 500, 3);
        GameData.playerShots.addElement(new Counter(110, 100 + tops[3] - 1, 8, 0, 0));
        loop.checkShotHits(charging);
        assertEquals("type 3 attacking takes only rate 6 shots", 500, charging.health);
    }

    @Test
    public void thePlayerTakesNoHitDuringTheGraceWindow() {
        // The bullet overlaps the player and moves left at 3 px a tick.
        Counter bullet = new Counter(player.x + 5, player.y + 8, -3, 0, 0);
        GameData.enemyShots.addElement(bullet);
        GameData.ready = false;
        loop.checkShotHits(player);
        assertEquals(90, player.health);
        GameData.ready = true;
        // a box the player has just shot is the last cell hit
        GridCell box = new GridCell(200, 136, 0, 0, 0, 0, 8);
        GameData.lastHit = box;
        loop.checkShotHits(player);
        // One enemy shot costs 20 here, 90 - 20 = 70. The same hit sets action 3 and shuts the
        // grace window.
        assertEquals(70, player.health);
        assertFalse("a hit opens the grace window", GameData.ready);
        assertEquals(3, player.action);
        assertEquals("the box the player shot is left alone", 0, box.action);
    }

    @Test
    public void pickupsHealAndGiveItems() {
        // Type 14 adds 30 up to the cap of 90 (20 to 50, then 80 to 90), and type 13 refills to
        // 90.
        player.health = 20;
        assertTrue(loop.triggerPowerup(player, 14));
        assertEquals(50, player.health);
        player.health = 80;
        loop.triggerPowerup(player, 14);
        assertEquals("+30 stops at full health", 90, player.health);
        player.health = 10;
        loop.triggerPowerup(player, 13);
        assertEquals(90, player.health);

        GameData.selectedItem = -1;
        // Types 15 to 18 select item type - 15. A new item starts at 10 uses, the same item adds
        // 10, and 45 + 10 is capped at 50.
        for (int type = 15; type <= 18; type++) {
            GameData.itemUses = 30;
            loop.triggerPowerup(player, type);
            assertEquals(type - 15, GameData.selectedItem);
            assertEquals("another item starts at 10 uses", 10, GameData.itemUses);
            loop.triggerPowerup(player, type);
            assertEquals("the same item adds 10", 20, GameData.itemUses);
        }
        GameData.itemUses = 45;
        loop.triggerPowerup(player, 18);
        assertEquals("uses stop at 50", 50, GameData.itemUses);
        assertFalse("a box is no pickup", loop.triggerPowerup(player, 12));
    }

    @Test
    public void aPickupTouchedOnTwoSidesAtOnceIsTakenOnce() {
        // a health pickup touched on its bottom and right edges by a move up and left, and another
        // object before it in the same grid list
        screen.entries = new Vector();
        screen.entries.addElement(new Note(0, 0, 13));
        screen.entries.addElement(new Note(100, 100, 14));
        // Only list [3][3] holds anything: entry 0 (type 13 at 0, 0) and entry 1 (type 14 at 100,
        // 100). The pickup counts once (20 + 30 = 50, not 80), and only its own index leaves the
        // list.
        screen.cellLists = new Vector[5][9];
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 9; y++) {
                screen.cellLists[x][y] = new Vector();
            }
        }
        screen.cellLists[3][3].addElement(new IntValue(0));
        screen.cellLists[3][3].addElement(new IntValue(1));
        player.x = 100;
        player.y = 90;
        player.dx = -5;
        player.dy = -3;
        player.health = 20;
        loop.checkHits(player);
        assertEquals(50, player.health);
        assertEquals(1, screen.cellLists[3][3].size());
        assertEquals("the other object stays", 0, ((IntValue) screen.cellLists[3][3].elementAt(0)).value);
    }

    @Test
    public void theEndTextTypesOutWithinItsLines() {
        // There is no assert: the test fails only if drawScrollText throws at some timer value
        // from 0 through stateLimit while the end text types out.
        GameData.state = 100;
        screen.loadMenuData();
        Graphics g = Image.createImage(176, 208).getGraphics();
        for (loop.stateTimer = 0; loop.stateTimer <= loop.stateLimit; loop.stateTimer++) {
            screen.drawScrollText(g);
        }
    }

    @Test
    public void aHitBoxBreaksIntoAPickupOrNothing() {
        // The box is registered both as a note and as a type 8 cell, so that breaking it can take
        // it out of both lists.
        Note box = new Note(200, 136, -1);
        GridCell cell = new GridCell(200, 136, 0, 0, 0, 0, 8);
        GameData.boxEntries.addElement(box);
        GameData.boxes.addElement(cell);
        GameData.playerShots.addElement(new Counter(205, 136 + 8, 8, 0, 0));
        loop.checkShotHits(cell);
        assertEquals("a box is not knocked back: it breaks", 20, cell.action);
        // updateSprite returns true once the breaking cell is finished, and this must happen
        // within 20 calls.
        for (int ticks = 0; !loop.updateSprite(cell); ticks++) {
            assertTrue(ticks < 20);
        }
        assertFalse(GameData.boxes.contains(cell));
        assertFalse(GameData.boxEntries.contains(box));
        // Type -5 means the box left nothing. Otherwise it became an item of type 15 to 18, placed
        // 10 px right of and 17 px below the box's 200, 136.
        if (box.type != -5) {
            assertTrue("volume " + box.type, box.type >= 15 && box.type <= 18);
            assertEquals(210, box.x);
            assertEquals(153, box.y);
        }
    }

    @Test
    public void scrollItemsDropsWhatLeavesTheView() {
        Vector items = new Vector();
        // The Counter arguments are x, y, dx, dy and kind. Both items move, but only the one at
        // 370 going right leaves the view.
        Counter stays = new Counter(300, 50, 0, 0, 12);
        Counter leaves = new Counter(370, 50, 8, 0, 12);
        items.addElement(leaves);
        items.addElement(stays);
        // the view shows 200 to 376
        loop.moveShots(items, -200);
        // The first call only marks the item that left, with kind -10000. The second call drops
        // the marked item, so removal comes one call later.
        assertEquals(-10000, leaves.kind);
        assertEquals(12, stays.kind);
        loop.moveShots(items, -200);
        assertEquals(1, items.size());
        assertSame(stays, items.elementAt(0));
    }
}
