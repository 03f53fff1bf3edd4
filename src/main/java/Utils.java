import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class containing common helper methods used throughout the game.
 * This class provides static methods for image loading, text processing, resource management,
 * random number generation, and other utility functions needed by the game.
 */
public class Utils {
    static boolean initialized = true;

    /**
     * Takes a long string and produces a vector of strings, each fitting within the given width.
     * Only text followed by a newline is taken.
     * 
     * @param text The text, with lines ended by newlines.
     * @param width The width in pixels; each line holds width / 12 characters.
     * @param j Unused.
     * @return The wrapped lines.
     */
    public static Vector wrapText(String text, int width, int j) {
        // A width below 12 makes the line width 0, and the first newline then throws
        // ArithmeticException.
        Vector vector = new Vector();
        int newline;
        String line;
        // Line width
        int lineLength = width / 12;
        // Newline was found
        while ((newline = text.indexOf("\n")) != -1) {
            // Find the next newline
            newline = text.indexOf("\n");
            // Get the line
            line = text.substring(0, newline);
            // How many lines will that be?
            int fullLines = line.length() / lineLength;
            // Make that many lines
            if (fullLines > 0) {
                // Width 120 gives 10 characters, so a 25-character line becomes pieces 0 to 10, 10
                // to 20 and 20 to 25.
                vector.addElement(line.substring(0, lineLength));
                for (int n = 1; n < fullLines; n++) {
                    vector.addElement(line.substring(n * lineLength, (n + 1) * lineLength));
                }
                vector.addElement(line.substring(fullLines * lineLength, line.length()));
            } // Line is sufficiently short
            else {
                vector.addElement(line.substring(0, line.length()));
            }
            // Go past the newline
            text = text.substring(newline + 1, text.length());
        }
        return vector;
    }

    /**
     * Loads an image from a file.
     * 
     * @param path The resource path.
     * @return The image, or null if it could not be loaded.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            // Load the image
            image = Image.createImage(path);
        } catch (Exception e) {
            // Any exception, including a missing resource, is printed and null is returned.
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Fills a rectangle; the right and bottom edges are passed as width and height.
     * 
     * @param g The graphics context.
     * @param rect The rectangle.
     * @param color The colour.
     */
    public static void fillRect(Graphics g, Rect rect, int color) {
        g.setColor(color);
        // Rect(10, 20, 30, 40) fills 40 by 60 pixels from (10, 20), reaching (50, 80).
        g.fillRect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
    }

    /**
     * Draws an image shifted so that the rect's corner lies at the origin.
     * 
     * @param g The graphics context.
     * @param image The image.
     * @param rect The rect whose corner gives the offset.
     */
    public static void drawImageAt(Graphics g, Image image, Rect rect) {
        // Draw part of the image
        g.drawImage
                (
                        image,
                        -rect.x,
                        -rect.y,
                        Graphics.LEFT | Graphics.TOP
                );
    }

    /**
     * Draws an image stored in a packed resource.
     * 
     * @param g The graphics context.
     * @param entryName The entry name in the packed resource.
     * @param packName The packed resource file.
     * @param rect The rect whose corner gives the offset.
     */
    public static void drawPackedImage(Graphics g, String entryName, String packName, Rect rect) {
        // Draw the image
        drawImageAt(g, loadPackedImage(entryName, packName), rect);
    }

    /**
     * Draws an ellipse.
     * 
     * @param g The graphics context.
     * @param rect The bounding rectangle.
     */
    public static void fillEllipse(Graphics g, Rect rect) {
        // Set the clipping
        g.setClip(rect.x, rect.y, rect.width, rect.height);
        // Set the colour
        g.setColor(GameData.shadowColor);
        // Draw the shape
        g.fillArc(rect.x, rect.y, rect.width, rect.height, 0, 360);
    }

    /**
     * Reads a resource.
     * 
     * @param fileName The resource path.
     * @return The bytes of the resource.
     */
    public static byte[] readResource(String fileName) {
        // Open the resource through the class of a dummy image
        InputStream stream = Image.createImage(1, 1).getClass().getResourceAsStream(fileName);
        // Make up a big array
        byte[] result = new byte[1024], temp = null;
        // After k chunks the array holds 1024 * (k + 1) bytes and totalBytes is at most 1024 * k.
        // The next 1024-byte read at offset totalBytes therefore always fits.
        int bytesRead = 0;
        int totalBytes = 0;
        int chunks = 0;
        try {
            // Keep reading
            while ((bytesRead = stream.read(result, totalBytes, 1024)) != -1) {
                // Create a new working block
                temp = new byte[result.length];
                // Add the number of bytes read
                totalBytes += bytesRead;
                // temp is copied after each read, so at end of stream it holds every byte read so
                // far.
                System.arraycopy(result, 0, temp, 0, temp.length);
                // Add a new chunk
                result = new byte[1024 * (++chunks + 1)];
                // If the reads return 1024 and then 476 bytes, the array grows to 2048 and then
                // 3072, and 1500 bytes are returned.
                System.arraycopy(temp, 0, result, 0, temp.length);
            }
            // Close the stream
            if (stream != null)
                stream.close();
        } // Could not read file
        catch (Exception e) {
            e.printStackTrace();
        }
        // Copy the binary data
        byte[] valuesOnly = new byte[totalBytes];
        System.arraycopy(temp, 0, valuesOnly, 0, valuesOnly.length);
        return valuesOnly;
    }

    /**
     * Fills vector array.
     * From index 2 on, each block is a count followed by that many two-byte values;
     * blocks go to the grid cells in order, first index fastest.
     * 
     * @param data The grid data.
     * @param grid The grid to fill.
     */
    public static void fillVectorGrid(byte[] data, Vector[][] grid) {
        // Bytes 0 and 1 hold the grid sizes read by loadGrid, so blocks start at index 2.
        int pos = 2;
        int columns = grid.length;
        int column = 0;
        int layer = 0;
        while (pos < data.length) {
            // Each block is one count byte followed by that many two-byte values. A count of 0
            // leaves the cell empty but still moves on to the next cell.
            int count = data[pos++];
            for (int n = 0; n < count; n++) {
                // Values are big-endian and unsigned, so bytes 1 and 44 give 1 * 256 + 44 = 300.
                int value = (data[pos] & 0xff) * 256 + (data[pos + 1] & 0xff);
                grid[column][layer].addElement(new IntValue(value));
                pos += 2;
            }
            // Move to the next vector
            if (++column >= columns) {
                // The first index runs fastest: on a 3-by-2 grid, blocks fill [0][0], [1][0],
                // [2][0] and then [0][1].
                column = 0;
                layer++;
            }
        }
    }

    /**
     * Loads a list of entries from a packed entry and stores its header values in GameData.
     * 
     * @param entryName The entry name in the packed resource.
     * @param packName The packed resource file.
     * @return The loaded entries.
     */
    public static Vector loadEntries(String entryName, String packName) {
        // Create a dummy image
        Image.createImage(1, 1);
        // Read the entry
        byte[] data = extractPacked(entryName, packName);
        // Create the final vector
        Vector entries = new Vector();
        // Number of entries
        int count = data[2] * 256 + (data[3] & 0xff);
        // Time limit
        GameData.levelLength = data[4] * 256 + (data[5] & 0xff);
        // scrollLimit mirrors levelLength, so its default of 1776 holds only until the first load.
        GameData.scrollLimit = GameData.levelLength;
        // Keep the first two header bytes
        GameData.headerBytes = new Vector();
        // Stored as signed bytes, so a header byte of 200 is kept as -56.
        GameData.headerBytes.addElement(new IntValue(data[0]));
        GameData.headerBytes.addElement(new IntValue(data[1]));
        // Convert numbers to a list of entries
        for (int j = 0; j < count * 4; j += 4) {
            // Notes start at byte 8 and take four bytes each, so note 2 uses bytes 16 to 19. Bytes
            // 6 and 7 are not read.
            int low = data[j + 9] & 0xff;
            // x is high * 255 + low, so bytes 1 and 10 give 265. type keeps the byte's sign.
            entries.addElement
                    (
                            new Note
                                    (
                                            data[j + 8] * 255 + low,
                                            data[j + 10] & 0xff,
                                            data[j + 11]
                                    )
                    );
        }
        System.gc();
        return entries;
    }

    /**
     * Draws text with a thick border around it.
     * 
     * @param g The graphics context.
     * @param text The text.
     * @param x The x position.
     * @param y The y position.
     * @param borderColor The border colour.
     * @param color The text colour.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int borderColor,
                                        int color) {
        g.setColor(borderColor);
        // Border copies go one pixel right, left, above and below (x, y + 1), where the text
        // itself is drawn last.
        g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y + 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(color);
        g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws 64 pixel wide colour bars stacked from the top.
     */
    static void drawBars(Graphics g, int[] colors, int[] widths) {
        int y = 0;
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            // Draw this line
            g.fillRect(0, y, 64, widths[i]);
            // y adds up the heights, so widths {4, 6} draw bars from y 0 to 4 and from 4 to 10.
            // widths must be at least as long as colors.
            y += widths[i];
        }
    }

    /**
     * Loads a raw 2D vector grid from a packed resource.
     * 
     * @param entryName The entry name of the grid.
     * @param packName The packed resource file.
     * @return The loaded grid.
     */
    static Vector[][] loadGrid(String entryName, String packName) {
        // Open the file
        byte[] data = extractPacked(entryName, packName);
        // Both sizes are unsigned, from 0 to 255: the first index count, then the second. A
        // missing entry gives null here, and this read then throws NullPointerException.
        int columns = data[0] & 0xff, layers = data[1] & 0xff;
        // Create a new vector
        Vector result[][] = new Vector[columns][layers];
        // Create a list for each element
        for (int k = 0; k < columns; k++) {
            for (int l = 0; l < layers; l++) {
                // Every cell gets its own Vector first, since fillVectorGrid adds to each cell
                // without a null check.
                result[k][l] = new Vector();
            }
        }
        // Fill using the byte array
        fillVectorGrid(data, result);
        // Garbage collect
        System.gc();
        // Return done object
        return result;
    }

    /**
     * Pop the first record off the list.
     * 
     * @param vec The vector to transform.
     * @return The popped element.
     */
    static IntValue popFirst(Vector vec) {
        // Not empty vector
        if (!vec.isEmpty()) {
            // Store the first element
            Object record = vec.firstElement();
            // Remove it
            vec.removeElement(record);
            // The element is already removed when the cast runs. A non-IntValue raises
            // ClassCastException.
            return (IntValue) record;
        }
        // An empty vector gives null rather than throwing.
        return null;
    }

    /**
     * Selection sort of rows 1 to range by their first column; row 0 is used for swapping.
     */
    static void sortByFirst(int[][] rows, int range) {
        // Iterate through the rows
        for (int i = 1; i <= range; i++) {
            // Row 0 is overwritten as swap space and must hold no data. range is the last row
            // sorted, at most rows.length - 1. Keys 5, 2, 9 in rows 1 to 3 end as 2, 5, 9.
            int least = i;
            // Find the lowest out of all remaining ones
            for (int j = i + 1; j <= range; j++) {
                if (rows[least][0] > rows[j][0]) {
                    least = j;
                }
            }
            // The least is actually lower than the element
            if (least != i) {
                // Swap the two elements
                rows[0][0] = rows[least][0];
                // Only columns 0 and 1 move; any further columns stay in place.
                rows[0][1] = rows[least][1];
                rows[least][0] = rows[i][0];
                rows[least][1] = rows[i][1];
                rows[i][0] = rows[0][0];
                rows[i][1] = rows[0][1];
            }
        }
    }

    /**
     * Tests if two rectangles intersect.
     * 
     * @param r1 The first rectangle.
     * @param r2 The second rectangle.
     * @return Whether they intersect.
     */
    static boolean intersects(Rect r1, Rect r2) {
        // The strict < means rects that only share an edge do not intersect, so (0, 0, 10, 10) and
        // (10, 0, 5, 5) give false.
        return r1.x < r2.x + r2.width &&
                r1.y < r2.y + r2.height &&
                r2.x < r1.x + r1.width &&
                r2.y < r1.y + r1.height;
    }

    /**
     * Loads an image stored in a packed resource.
     * 
     * @param entryName The entry name in the packed resource.
     * @param packName The packed resource file.
     * @return The loaded image.
     */
    static Image loadPackedImage(String entryName, String packName) {
        // Get the image data
        byte[] data = extractPacked(entryName, packName);
        // Create the image from a raw array
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Finds the entry with the given name in a packed resource and copies out its bytes.
     * 
     * @param entryName The name of the entry to search for.
     * @param packName The packed resource file.
     * @return A byte array containing only the entry for the specified name, or null if not found.
     */
    static byte[] extractPacked(String entryName, String packName) {
        // Each call rereads the whole packed file. The layout is an entry count and a two-byte
        // data start, then for each entry a name length, the name and a two-byte offset.
        byte[] nameArr;
        String name;
        // Read the packed resource
        byte[] pack = readResource(packName);
        // Amount of entries in the file
        int numEntries = pack[0];
        // Where the binary data starts from
        int startByte = (pack[1] & 0xff) * 256 + (pack[2] & 0xff);
        // Where in the header the entry was found
        int position = -1;
        // Go through all the entries
        for (int i = 0, j = 3; i < numEntries; i++) {
            // Read the length of the name
            int nameLength = pack[j++];
            // Prepare the buffer
            nameArr = new byte[nameLength];
            // Copy the characters
            System.arraycopy(pack, j, nameArr, 0, nameLength);
            // Names are decoded with the platform default encoding and compared exactly, so case
            // matters.
            name = new String(nameArr);
            // Has the entry been found?
            if (name.equals(entryName)) {
                // The entry is now known
                position = (j += nameLength);
                break;
            } else {
                // Go to the next block
                j += (nameLength + 2);
            }
        }
        // The beginning of the binary
        int first = -1;
        // Number of bytes to extract
        int length = -1;
        // Extract the numbers
        if (position != -1) {
            // Find the start of this entry
            first = (pack[position] & 0xff) * 256 + (pack[position + 1] & 0xff);
            // Find the end from the next header entry
            int last = (pack[position + pack[position + 2] + 3] & 0xff) * 256 +
                    (pack[position + pack[position + 2] + 4] & 0xff);
            // Store the length
            length = last - first;
        }
        // An entry's size is the next record's offset minus its own, so the last real entry needs
        // one more record after it.
        byte[] fileData = null;
        // first stays -1 only when no name matched, so a missing entry returns null. With a data
        // start of 100 and offsets 0 and 250, bytes 100 to 349 are copied.
        if (first != -1) {
            // Create a file data object
            fileData = new byte[length];
            // Fill the data with the found number of bytes
            System.arraycopy(pack, first + startByte, fileData, 0, length);
        }
        // This can be GC-ed
        nameArr = null;
        name = null;
        // Once the locals are cleared, System.gc can reclaim the whole packed file, and only the
        // copied entry is returned.
        pack = null;
        // Garbage collect
        System.gc();
        return fileData;
    }

    /**
     * Returns a non-negative random number below the given bound.
     * 
     * @param bound The bound.
     * @return The random number.
     */
    static int randomInt(int bound) {
        if (randomGen == null) {
            // Seeded from the clock on first use, then reused by every later call.
            randomGen = new Random(System.currentTimeMillis());
        }
        // nextInt may be negative, so the remainder lies between -(bound - 1) and bound - 1 and is
        // negated below. A bound of 0 throws ArithmeticException. With a bound of 10, -23 gives 3.
        bound = randomGen.nextInt() % bound;
        if (bound < 0) {
            // No rand. number is negative
            return -bound;
        }
        return bound;
    }

    /**
     * Draws the part of an image given by the rect at a position, clipped to the rect's size.
     * 
     * @param g The graphics context.
     * @param image The image.
     * @param x The x position.
     * @param y The y position.
     * @param rect The source region of the image.
     */
    static void drawImageClipped(Graphics g, Image image, int x, int y, Rect rect) {
        // Set the clipping
        g.setClip(x, y, rect.width, rect.height);
        // Draw the image
        g.drawImage
                (
                        image,
                        x - rect.x,
                        y - rect.y,
                        Graphics.LEFT | Graphics.TOP
                );
    }

    /** Random number generator */
    private static Random randomGen;
}
