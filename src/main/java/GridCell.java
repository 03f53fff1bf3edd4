/**
 * Grid cell with position, size, value and frame state.
 */
class GridCell {
    int row;
    int col;
    int width;
    int height;
    /** Four boolean flags */
    boolean flags[] = new boolean[4];
    int value = 0;
    int frame = 0;
    boolean visible = false;
    int maxFrame;
    int delay;
    int timer;

    /**
     * Creates a new GridCell with the specified properties.
     *
     * @param row The row position of this cell
     * @param col The column position of this cell
     * @param width The width of this cell
     * @param height The height of this cell
     * @param value The value stored in this cell
     * @param maxFrame The maximum frame value
     * @param delay The delay value
     */
    GridCell(int row, int col, int width, int height, int value, int maxFrame, int delay) {
        this.row = row;
        this.col = col;
        this.width = width;
        this.height = height;
        this.value = value;
        // maxFrame and delay are only stored here. frame and timer start at 0, and visible and all
        // four flags start false.
        this.maxFrame = maxFrame;
        this.delay = delay;
    }
}
