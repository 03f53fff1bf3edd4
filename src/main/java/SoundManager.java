import com.nokia.mid.sound.Sound;

/**
 * Sound manager class for playing the game's ringtone-format sounds
 * and controlling the volume.
 */
class SoundManager {
    /** Sound player instance */
    static Sound player = new Sound(440, 1L);

    static int lastSfx = 0;

    /**
     * Level 0 mutes; any other level gives a gain of (level + 1) * 20 in playBytes.
     */
    static int volume = 1;

    static byte[] musicOne = Utils.readResource("/s1.ott");

    static byte[] sfxHit = {2, 74, 58, 97, -43, -71, -47, -91, -47, -79, -107, -112, 4, 0, 29, 24, -59, -102, -95, -86, 25, -95, -118, 23, -95, 106, 21, -95, 74, 19, -95, 42, 17, -88, 0, 0};
    static byte[] sfxJump = {2, 74, 58, 101, 57, -107, -36, -127, 81, -55, -123, -115, -84, 4, 0, 47, 28, -59, 20, -95, 90, 23, -95, -54, 44, -107, 9, -48, -91, 11, 80, -67, 12, 80, -43, 13, -48, -27, 16, 78, -123, 40, 86, -123, -88, 93, -128, 0, 0};
    static byte[] sfxCoin = {2, 74, 58, 97, -43, -71, -47, -91, -47, -79, -107, -112, 4, 0, 111, 24, -60, 27, 97, -72, 27, -126, 75, 49, 6, -40, 109, -122, -40, -110, -116, 65, -74, 27, 97, -72, 27, -126, 73, 49, 6, -40, 109, -122, -40, -110, 44, 65, -74, 27, 97, -72, 27, -126, 75, 49, 6, -40, 109, -122, -40, -110, -116, 65, -74, 27, 97, -72, 27, -118, 73, 49, 6, -40, 109, -122, -40, -110, 44, 65, -74, 0, 0, 0};
    static byte[] sfxDie = {2, 74, 58, 119, 83, 46, -38, -65, 82, -58, -9, -29, 67, 67, 31, -24, -60, 4, 0, -77, 28, -59, 24, 105, 104, 20, 97, 22, 36, -37, 20, 70, 9, 55, 3, 12, 54, -59, 20, 97, 72, 20, -127, 70, 20, 97, 68, 20, -127, 104, 24, -127, -104, 27, 65, -122, -106, -127, 70, 24, 97, -74, 44, -93, 12, 32, -77, 76, 64, -95, 11, 32, -77, 76, 64, -77, 10, 48, -101, 8, -79, 70, -48, -78, 45, 39, 5, 27, 33, -122, 24, -127, -120, 22, 97, -122, 27, 97, -120, 27, -126, -56, -79, 70, -40, -78, -120, 44, -125, 9, 39, 2, -112, 44, -46, -112, 38, -62, 44, 81, -74, 44, -116, 20, 110, 6, 24, 109, -117, 40, -62, -112, 41, 2, -116, 40, -62, -120, 0, 0};
    /**
     * Played after each volume change so that playBytes applies the new gain at once.
     */
    static byte[] sfxSilence = {2, 74, 58, 97, -43, -71, -47, -91, -47, -79, -107, -112, 4, 0, 11, 24, -59, -104, -127, -54, 0, 0, 0};
    /**
     * Plays the given sound data once at the current volume.
     *
     * @param byteArray The sound data to play.
     */
    public static void playBytes(byte[] byteArray) {
        // Any exception from the player is dropped, so a sound that fails to load or play is
        // skipped.
        try {
            // Stop the current sound if it is playing
            if (player.getState() == 0) {
                // Only a playing sound is stopped. The one shared player is then reloaded, so each
                // new sound cuts off the last.
                player.stop();
            }
            player.init(byteArray, 1);
            // Set volume
            if (volume != 0) {
                // Level 1 gives gain 40, and level 5, the default volume, gives 120.
                player.setGain((volume + 1) * 20);
            } else {
                player.setGain(0);
            }
            player.play(1);
        } catch (Exception e) {
        }
    }

    /**
     * Play background music
     */
    public static void playMusic() {
        playBytes(musicOne);
    }

    /**
     * Play hit sound effect
     */
    public static void playHit() {
        playBytes(sfxHit);
    }

    /**
     * Play jump sound effect
     */
    public static void playJump() {
        playBytes(sfxJump);
    }

    /**
     * Play die sound effect
     */
    public static void playDie() {
        playBytes(sfxDie);
    }

    /**
     * Stop the current sound
     */
    public static void stopSound() {
        // State 0 is the playing state, so calling this while idle does nothing.
        if (player.getState() == 0) {
            player.stop();
        }
    }

    /**
     * Stops the current sound, takes the volume from the game data and plays the short sound
     */
    public static void muteAndReset() {
        stopSound();
        // Takes GameData.volume as the new level, which is 5 unless changed.
        volume = GameData.volume;
        playBytes(sfxSilence);
    }

    /**
     * Sets the volume level for the sound system
     * @param level The volume level to set (0 mutes)
     */
    public static void setVolume(int level) {
        // The old sound stops before the level changes, and the short sound then starts at the new
        // gain.
        stopSound();
        volume = level;
        playBytes(sfxSilence);
    }

    /**
     * Gets the current volume level
     * @return The current volume level
     */
    public static int getVolume() {
        return volume;
    }
}
