/**
 * Plays the game's tunes. Each tune is prepared into a slot, then played from it while the
 * player is enabled.
 */
public interface TonePlayer {

    /**
     * Disabling stops what is playing; enabling alone starts nothing.
     */
    void setEnabled(boolean enabled);

    boolean isEnabled();

    /**
     * Loads the tune of the resource into the slot. A loop count of -1 repeats it until stopped.
     */
    void prepare(int slot, int resourceId, byte loopCount, int startTime);

    /**
     * Starts the tune of the slot on the channel, stopping what the channel played before. Does
     * nothing while disabled. A device with one channel takes 0.
     */
    void play(int channel, int slot);

    void release(int slot);
}
