/**
 * Rectangle class for defining rectangular regions.
 * This class represents a rectangle with x,y coordinates for the top-left corner
 * and width,height for the dimensions.
 */
class Rect {
    /** The x-coordinate of the top-left corner */
    int x;
    /** The y-coordinate of the top-left corner */
    int y;
    /** The width of the rectangle */
    int width;
    /** The height of the rectangle */
    int height;

    /**
     * Creates a new Rect with the specified coordinates and dimensions.
     *
     * @param x The x-coordinate of the top-left corner
     * @param y The y-coordinate of the top-left corner
     * @param width The width of the rectangle
     * @param height The height of the rectangle
     */
    Rect(int x, int y, int width, int height) {
        // width and height are sizes, not right and bottom edges. intersects adds them to x and y,
        // and drawImageClipped clips to them.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
