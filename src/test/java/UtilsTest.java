/*
 * Checks the Utils helpers against the packed resources /l and /m and against small inputs built
 * in each test. The emulator is started first because resources are read through it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class UtilsTest {

    @BeforeClass
    public static void device() {
        // Utils reads resources through an emulator image, so the emulator must be up
        Emulator.start();
    }

    @Test
    public void extractPackedFindsAnEntryOrGivesNull() {
        // "s" is the last entry of /l: its end comes from the record after it
        byte[] picture = Utils.extractPacked("s", "/l");
        // The entry's first two bytes are checked, and then the same entry decodes as an image 55
        // px wide. An unknown name gives null.
        assertEquals((byte) 0x89, picture[0]);
        assertEquals('P', picture[1]);
        assertEquals(55, Utils.loadPackedImage("s", "/l").getWidth());
        assertNull(Utils.extractPacked("missing", "/l"));
    }

    @Test
    public void loadEntriesReadsTheHeaderAndTheNotes() {
        Vector notes = Utils.loadEntries("1-1a", "/m");
        // The header sets both levelLength and scrollLimit to 640 and keeps two header bytes
        // before the 12 notes.
        assertEquals("the level length", 640, GameData.levelLength);
        assertEquals(640, GameData.scrollLimit);
        assertEquals(2, GameData.headerBytes.size());
        assertEquals(12, notes.size());
        Note enemy = (Note) notes.elementAt(0);
        assertEquals(150, enemy.x);
        assertEquals(160, enemy.y);
        assertEquals(0, enemy.type);
        assertEquals("a solid block is a signed -1", -1, ((Note) notes.elementAt(1)).type);
        // With a low byte of at most 255, 456 can only be 1 * 255 + 201.
        assertEquals("x is high * 255 + low", 456, ((Note) notes.elementAt(11)).x);
    }

    @Test
    public void loadGridFillsTheCellsFirstIndexFastest() {
        Vector[][] grid = Utils.loadGrid("1-1b", "/m");
        // 20 lists run along x and 9 along y, and the first index is x.
        assertEquals(20, grid.length);
        assertEquals(9, grid[0].length);
        // the enemy (entry 0) at x 150 with its foot at 184, and the scenery (entry 11) at x 456
        // with its foot at 120: two lists per 64 px column, two per 64 px band
        assertEquals(0, ((IntValue) grid[5][5].elementAt(0)).value);
        assertEquals(11, ((IntValue) grid[15][3].elementAt(0)).value);
    }

    @Test
    public void wrapTextCutsLinesToTheWidthAndDropsAnUnendedTail() {
        Vector lines = Utils.wrapText("abcdefghijklmnopqrstuvwxy\nshort\nno newline", 120, 0);
        // At width 120 the 25 letters split into 10, 10 and 5. The text after the last newline is
        // dropped.
        assertEquals("[abcdefghij, klmnopqrst, uvwxy, short]", lines.toString());
    }

    @Test
    public void sortByFirstSortsRowsOneToRangeWithTheirSecondColumn() {
        int[][] rows = {{0, 0}, {5, 50}, {2, 20}, {9, 90}, {1, 10}};
        // Only rows 1 to 3 are sorted by their first value, and each second value moves with its
        // row. Rows 0 and 4 stay where they are.
        Utils.sortByFirst(rows, 3);
        assertEquals(2, rows[1][0]);
        assertEquals(20, rows[1][1]);
        assertEquals(5, rows[2][0]);
        assertEquals(50, rows[2][1]);
        assertEquals(9, rows[3][0]);
        assertEquals("rows past the range stay", 1, rows[4][0]);
    }

    @Test
    public void intersectsNeedsOverlapNotATouch() {
        // Edges that only touch at x 10 do not count as an overlap, but a one-pixel overlap at 9
        // does.
        assertFalse(Utils.intersects(new Rect(0, 0, 10, 10), new Rect(10, 0, 5, 5)));
        assertTrue(Utils.intersects(new Rect(0, 0, 10, 10), new Rect(9, 9, 5, 5)));
    }

    @Test
    public void popFirstTakesTheOldestOrNull() {
        Vector queue = new Vector();
        IntValue first = new IntValue(1);
        queue.addElement(first);
        queue.addElement(new IntValue(2));
        // popFirst removes and returns the element at index 0, and gives null on an empty Vector.
        assertSame(first, Utils.popFirst(queue));
        assertEquals(1, queue.size());
        queue.removeAllElements();
        assertNull(Utils.popFirst(queue));
    }

    @Test
    public void randomIntStaysBelowItsBound() {
        boolean[] seen = new boolean[3];
        // 1000 draws must all stay in 0 to 2, and each of the three values must come up at least
        // once.
        for (int i = 0; i < 1000; i++) {
            int value = Utils.randomInt(3);
            assertTrue(value >= 0 && value < 3);
            seen[value] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
