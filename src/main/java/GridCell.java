/**
 * Grid cell with position, motion, action, health and frame state.
 */
class GridCell {
    int x;
    int y;
    int dx;
    int dy;
    /** Blocked sides: up, down, left, right */
    boolean blocked[] = new boolean[4];
    int action = 0;
    int frame = 0;
    boolean facingLeft = false;
    int health;
    int type;
    int nextAction;

    /**
     * Creates a new GridCell with the specified properties.
     *
     * @param x The horizontal position of this cell
     * @param y The vertical position of this cell
     * @param dx The horizontal speed of this cell
     * @param dy The vertical speed of this cell
     * @param action The action of this cell
     * @param health The health of this cell
     * @param type The type of this cell
     */
    GridCell(int x, int y, int dx, int dy, int action, int health, int type) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.action = action;
        // health and type are only stored here. frame and nextAction start at 0, and facingLeft and
        // all four blocked sides start false.
        this.health = health;
        this.type = type;
    }
}
