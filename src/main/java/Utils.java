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
     * @param s The text, with lines ended by newlines.
     * @param i The width in pixels; each line holds i / 12 characters.
     * @param j Unused.
     * @return The wrapped lines.
     */
    public static Vector wrapText(String s, int i, int j) {
        // An i below 12 makes the line width 0, and the first newline then throws
        // ArithmeticException.
        Vector vector = new Vector();
        int k;
        String word;
        // Line width
        int l = i / 12;
        // Newline was found
        while ((k = s.indexOf("\n")) != -1) {
            // Find the next newline
            k = s.indexOf("\n");
            // Get the line
            word = s.substring(0, k);
            // How many lines will that be?
            int lines = word.length() / l;
            // Make that many lines
            if (lines > 0) {
                // Width 120 gives 10 characters, so a 25-character line becomes pieces 0 to 10, 10
                // to 20 and 20 to 25.
                vector.addElement(word.substring(0, l));
                for (int n = 1; n < lines; n++) {
                    vector.addElement(word.substring(n * l, (n + 1) * l));
                }
                vector.addElement(word.substring(lines * l, word.length()));
            } // Line is sufficiently short
            else {
                vector.addElement(word.substring(0, word.length()));
            }
            // Go past the newline
            s = s.substring(k + 1, s.length());
        }
        return vector;
    }

    /**
     * Loads an image from a file.
     * 
     * @param s The resource path.
     * @return The image, or null if it could not be loaded.
     */
    public static Image loadImage(String s) {
        Image image = null;
        try {
            // Load the image
            image = Image.createImage(s);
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
     * @param i The colour.
     */
    public static void fillRect(Graphics g, Rect rect, int i) {
        g.setColor(i);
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
     * @param path The entry name in the packed resource.
     * @param imgName The packed resource file.
     * @param rect The rect whose corner gives the offset.
     */
    public static void drawPackedImage(Graphics g, String path, String imgName, Rect rect) {
        // Draw the image
        drawImageAt(g, loadPackedImage(path, imgName), rect);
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
     * @param byteArray The grid data.
     * @param vector The grid to fill.
     */
    public static void fillVectorGrid(byte[] byteArray, Vector[][] vector) {
        // Bytes 0 and 1 hold the grid sizes read by loadGrid, so blocks start at index 2.
        int i = 2;
        int j = vector.length;
        int l = 0;
        int i1 = 0;
        while (i < byteArray.length) {
            // Each block is one count byte followed by that many two-byte values. A count of 0
            // leaves the cell empty but still moves on to the next cell.
            int bitValue = byteArray[i++];
            for (int bitIndex = 0; bitIndex < bitValue; bitIndex++) {
                // Values are big-endian and unsigned, so bytes 1 and 44 give 1 * 256 + 44 = 300.
                int record = (byteArray[i] & 0xff) * 256 + (byteArray[i + 1] & 0xff);
                vector[l][i1].addElement(new IntValue(record));
                i += 2;
            }
            // Move to the next vector
            if (++l >= j) {
                // The first index runs fastest: on a 3-by-2 grid, blocks fill [0][0], [1][0],
                // [2][0] and then [0][1].
                l = 0;
                i1++;
            }
        }
    }

    /**
     * Loads a list of notes from a packed entry and stores its header values in GameData.
     * 
     * @param musicPath The entry name in the packed resource.
     * @param imgName The packed resource file.
     * @return The loaded notes.
     */
    public static Vector loadEntries(String musicPath, String imgName) {
        // Create a dummy image
        Image.createImage(1, 1);
        // Read the entry
        byte[] music = extractPacked(musicPath, imgName);
        // Create the final vector
        Vector notes = new Vector();
        // Number of notes
        int numNotes = music[2] * 256 + (music[3] & 0xff);
        // Time limit
        GameData.levelLength = music[4] * 256 + (music[5] & 0xff);
        // scrollLimit mirrors levelLength, so its default of 1776 holds only until the first load.
        GameData.scrollLimit = GameData.levelLength;
        // Keep the first two header bytes
        GameData.stars = new Vector();
        // Stored as signed bytes, so a header byte of 200 is kept as -56.
        GameData.stars.addElement(new IntValue(music[0]));
        GameData.stars.addElement(new IntValue(music[1]));
        // Convert numbers to a list of notes
        for (int j = 0; j < numNotes * 4; j += 4) {
            // Notes start at byte 8 and take four bytes each, so note 2 uses bytes 16 to 19. Bytes
            // 6 and 7 are not read.
            int absoluteBit = music[j + 9] & 0xff;
            // Pitch is high * 255 + low, so bytes 1 and 10 give 265. Volume keeps the byte's sign.
            notes.addElement
                    (
                            new Note
                                    (
                                            music[j + 8] * 255 + absoluteBit,
                                            music[j + 10] & 0xff,
                                            music[j + 11]
                                    )
                    );
        }
        System.gc();
        return notes;
    }

    /**
     * Draws text with a thick border around it.
     * 
     * @param g The graphics context.
     * @param s The text.
     * @param i The x position.
     * @param j The y position.
     * @param k The border colour.
     * @param l The text colour.
     */
    public static void drawOutlinedText(Graphics g, String s, int i, int j, int k, int l) {
        g.setColor(k);
        // Border copies go one pixel right, left, above and below (i, j + 1), where the text
        // itself is drawn last.
        g.drawString(s, i + 1, j + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, i - 1, j + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, i, j, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, i, j + 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(l);
        g.drawString(s, i, j + 1, Graphics.LEFT | Graphics.TOP);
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
     * @param fileName The entry name of the grid.
     * @param name The packed resource file.
     * @return The loaded grid.
     */
    static Vector[][] loadGrid(String fileName, String name) {
        // Open the file
        byte[] byteArray = extractPacked(fileName, name);
        // Both sizes are unsigned, from 0 to 255: the first index count, then the second. A
        // missing entry gives null here, and this read then throws NullPointerException.
        int i = byteArray[0] & 0xff, j = byteArray[1] & 0xff;
        // Create a new vector
        Vector result[][] = new Vector[i][j];
        // Create a list for each element
        for (int k = 0; k < i; k++) {
            for (int l = 0; l < j; l++) {
                // Every cell gets its own Vector first, since fillVectorGrid adds to each cell
                // without a null check.
                result[k][l] = new Vector();
            }
        }
        // Fill using the byte array
        fillVectorGrid(byteArray, result);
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
    static void sortByFirst(int[][] vector, int range) {
        // Iterate through the rows
        for (int i = 1; i <= range; i++) {
            // Row 0 is overwritten as swap space and must hold no data. range is the last row
            // sorted, at most vector.length - 1. Keys 5, 2, 9 in rows 1 to 3 end as 2, 5, 9.
            int least = i;
            // Find the lowest out of all remaining ones
            for (int j = i + 1; j <= range; j++) {
                if (vector[least][0] > vector[j][0]) {
                    least = j;
                }
            }
            // The least is actually lower than the element
            if (least != i) {
                // Swap the two elements
                vector[0][0] = vector[least][0];
                // Only columns 0 and 1 move; any further columns stay in place.
                vector[0][1] = vector[least][1];
                vector[least][0] = vector[i][0];
                vector[least][1] = vector[i][1];
                vector[i][0] = vector[0][0];
                vector[i][1] = vector[0][1];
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
     * @param path The entry name in the packed resource.
     * @param imgName The packed resource file.
     * @return The loaded image.
     */
    static Image loadPackedImage(String path, String imgName) {
        // Get the image data
        byte[] data = extractPacked(path, imgName);
        // Create the image from a raw array
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Finds the entry with the given name in a packed resource and copies out its bytes.
     * 
     * @param path The name of the entry to search for.
     * @param imgName The packed resource file.
     * @return A byte array containing only the entry for the specified path, or null if not found.
     */
    static byte[] extractPacked(String path, String imgName) {
        // Each call rereads the whole packed file. The layout is an entry count and a two-byte
        // data start, then for each entry a name length, the name and a two-byte offset.
        byte[] nameArr;
        String name;
        // Read the packed resource
        byte[] image = readResource(imgName);
        // Amount of entries in the file
        int numEntries = image[0];
        // Where the binary data starts from
        int startByte = (image[1] & 0xff) * 256 + (image[2] & 0xff);
        // Where in the header the entry was found
        int position = -1;
        // Go through all the entries
        for (int i = 0, j = 3; i < numEntries; i++) {
            // Read the length of the name
            int offset = image[j++];
            // Prepare the buffer
            nameArr = new byte[offset];
            // Copy the characters
            System.arraycopy(image, j, nameArr, 0, offset);
            // Names are decoded with the platform default encoding and compared exactly, so case
            // matters.
            name = new String(nameArr);
            // Has the entry been found?
            if (name.equals(path)) {
                // The entry is now known
                position = (j += offset);
                break;
            } else {
                // Go to the next block
                j += (offset + 2);
            }
        }
        // The beginning of the binary
        int first = -1;
        // Number of bytes to extract
        int n = -1;
        // Extract the numbers
        if (position != -1) {
            // Find the start of this entry
            first = (image[position] & 0xff) * 256 + (image[position + 1] & 0xff);
            // Find the end from the next header entry
            int last = (image[position + image[position + 2] + 3] & 0xff) * 256 +
                    (image[position + image[position + 2] + 4] & 0xff);
            // Store n
            n = last - first;
        }
        // An entry's size is the next record's offset minus its own, so the last real entry needs
        // one more record after it.
        byte[] fileData = null;
        // first stays -1 only when no name matched, so a missing entry returns null. With a data
        // start of 100 and offsets 0 and 250, bytes 100 to 349 are copied.
        if (first != -1) {
            // Create a file data object
            fileData = new byte[n];
            // Fill the data with the found number of bytes
            System.arraycopy(image, first + startByte, fileData, 0, n);
        }
        // This can be GC-ed
        nameArr = null;
        name = null;
        // Once the locals are cleared, System.gc can reclaim the whole packed file, and only the
        // copied entry is returned.
        image = null;
        // Garbage collect
        System.gc();
        return fileData;
    }

    /**
     * Returns a non-negative random number below the given bound.
     * 
     * @param i The bound.
     * @return The random number.
     */
    static int randomInt(int i) {
        if (randomGen == null) {
            // Seeded from the clock on first use, then reused by every later call.
            randomGen = new Random(System.currentTimeMillis());
        }
        // nextInt may be negative, so the remainder lies between -(i - 1) and i - 1 and is negated
        // below. An i of 0 throws ArithmeticException. With i of 10, -23 gives 3.
        i = randomGen.nextInt() % i;
        if (i < 0) {
            // No rand. number is negative
            return -i;
        }
        return i;
    }

    /**
     * Draws the part of an image given by the rect at a position, clipped to the rect's size.
     * 
     * @param g The graphics context.
     * @param image The image.
     * @param i The x position.
     * @param j The y position.
     * @param rect The source region of the image.
     */
    static void drawImageClipped(Graphics g, Image image, int i, int j, Rect rect) {
        // Set the clipping
        g.setClip(i, j, rect.width, rect.height);
        // Draw the image
        g.drawImage
                (
                        image,
                        i - rect.x,
                        j - rect.y,
                        Graphics.LEFT | Graphics.TOP
                );
    }

    /** Random number generator */
    private static Random randomGen;
}
