/**
 * Note record holding three values read from a packed entry.
 */
class Note {
    int x;
    int y;
    int type;

    /**
     * Creates a new Note with the specified properties.
     *
     * @param x The x position
     * @param y The y position
     * @param type The object type
     */
    Note(int x, int y, int type) {
        // loadEntries builds x from two bytes, y from an unsigned byte and type from a signed
        // one.
        this.x = x;
        this.y = y;
        this.type = type;
    }
}
