/**
 * Counter holding five configured values and two values derived from them.
 */
class Counter {
    int x;
    int y;
    int dx;
    int dy;
    int kind;
    /** Starts at the negated dy */
    int reverse;
    /** Starts at y */
    int begin;

    /**
     * Creates a new Counter with specified parameters.
     *
     * @param x The horizontal position
     * @param y The vertical position; also the initial begin value
     * @param dx The horizontal step
     * @param dy The vertical step; its negation is the initial reverse value
     * @param kind The kind, which selects the item's behaviour
     */
    Counter(int x, int y, int dx, int dy, int kind) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.kind = kind;
        this.dy = dy;
        // Both derived values come from the arguments, so Counter(0, 10, 1, 4, 2) starts with
        // begin 10 and reverse -4.
        begin = y;
        reverse = -dy;
    }
}
