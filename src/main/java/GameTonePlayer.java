/*
 * Keeps one MMAPI player per slot, built by prepare from a MIDI resource and started by play,
 * which first stops whichever other player is sounding so only the latest tune plays. Playback
 * starts disabled, so play does nothing until setEnabled(true); setEnabled(false) stops the
 * sounding tune, and release closes a slot's player.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * TonePlayer over MMAPI players made from the MIDI tune resources. A device that cannot play a
 * tune leaves it silent.
 */
public class GameTonePlayer implements TonePlayer {

    private Player[] players;
    // the player sounding now; the device has one channel, so a tune replaces the one before
    private Player current;
    private boolean enabled;

    public GameTonePlayer(GameCanvasScreen canvas, int slotCount) {
        players = new Player[slotCount];
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (!enabled) {
            stop(current);
            current = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void prepare(int slot, int resourceId, byte loopCount, int startTime) {
        // Closing the slot's old player first frees it and clears current if that player was the
        // one sounding.
        release(slot);

        try {
            players[slot] = Manager.createPlayer(ResourceLoader.open(resourceId), "audio/midi");

            players[slot].realize();
            players[slot].setLoopCount(loopCount);
            // startTime is in milliseconds and setMediaTime takes microseconds, so 250 becomes
            // 250000.
            players[slot].setMediaTime(startTime * 1000L);
            players[slot].prefetch();
        } catch (IOException e) {
        } catch (MediaException e) {
        } catch (RuntimeException e) {
        }
    }

    public void play(int channel, int slot) {
        if (!enabled || players[slot] == null) {
            return;
        }

        if (current != players[slot]) {
            stop(current);
        }

        current = players[slot];

        try {
            players[slot].start();
        } catch (MediaException e) {
        }
    }

    private void stop(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
    }

    public void release(int slot) {
        if (players[slot] != null) {
            // Clearing current here keeps setEnabled and play from later stopping a closed player.
            if (current == players[slot]) {
                current = null;
            }

            players[slot].close();
            players[slot] = null;
        }
    }
}
