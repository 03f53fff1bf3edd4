/**
 * Counter holding five configured values and two values derived from them.
 */
class Counter {
    int start;
    int limit;
    int step;
    int span;
    int rate;
    /** Starts at the negated span */
    int reverse;
    /** Starts at the limit */
    int begin;

    /**
     * Creates a new Counter with specified parameters.
     *
     * @param start1 The starting value of the counter
     * @param limit The limit value; also the initial begin value
     * @param step The step value
     * @param span The span value; its negation is the initial reverse value
     * @param rate The rate value
     */
    Counter(int start1, int limit, int step, int span, int rate) {
        this.start = start1;
        this.limit = limit;
        this.step = step;
        this.rate = rate;
        this.span = span;
        // Both derived values come from the arguments, so Counter(0, 10, 1, 4, 2) starts with
        // begin 10 and reverse -4.
        begin = limit;
        reverse = -span;
    }
}
