/*
 * Checks SoundManager's volume rules by putting in a Sound subclass that records the last gain set
 * and counts stops, while still passing each call to Sound.
 */
import static org.junit.Assert.assertEquals;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundManagerTest {

    /** Records what SoundManager asks of its player. */
    static class RecordingSound extends Sound {
        int gain = -1;
        int stops;

        RecordingSound() {
            super(0, 0L);
        }

        public void setGain(int gain) {
            this.gain = gain;
            super.setGain(gain);
        }

        public void stop() {
            stops++;
            super.stop();
        }
    }

    @BeforeClass
    public static void device() {
        // SoundManager reads its ringtone through an emulator image when it loads
        Emulator.start();
    }

    @Test
    public void theVolumeSetsTheGainAndLevelZeroMutes() {
        RecordingSound sound = new RecordingSound();
        // Level 4 sets a gain of 100. Level 0 first stops the playing sound and then sets a gain
        // of 0.
        SoundManager.player = sound;
        SoundManager.setVolume(4);
        assertEquals(100, sound.gain);
        assertEquals("the short sound plays", 0, sound.getState());
        SoundManager.setVolume(0);
        assertEquals("the playing sound is stopped first", 1, sound.stops);
        assertEquals(0, sound.gain);
    }
}
