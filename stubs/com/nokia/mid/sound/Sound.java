package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's sound device is not
 * rebuilt: this keeps the state its callers read (0 while playing) and the gain it is given, and
 * makes no sound.
 */
public class Sound {
    static final int PLAYING = 0;
    static final int STOPPED = 1;

    private int state = STOPPED;
    private int gain;

    public Sound(int frequency, long duration) {
    }

    public void init(byte[] data, int type) {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }
}
