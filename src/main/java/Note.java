/**
 * Note record holding three values read from a packed entry.
 */
class Note {
    int pitch;
    int duration;
    int volume;

    /**
     * Creates a new Note with the specified properties.
     *
     * @param pitch The pitch value
     * @param duration The duration value
     * @param volume The volume value
     */
    Note(int pitch, int duration, int volume) {
        // loadEntries builds pitch from two bytes, duration from an unsigned byte and volume from
        // a signed one.
        this.pitch = pitch;
        this.duration = duration;
        this.volume = volume;
    }
}
