import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * TonePlayer over MMAPI players made from the MIDI tune resources. A device that cannot play a
 * tune leaves it silent.
 */
public class GameTonePlayer implements TonePlayer {

    private Player[] players;
    private Player[] channels = new Player[1];
    private boolean enabled;

    public GameTonePlayer(GameCanvasScreen canvas, int slotCount) {
        players = new Player[slotCount];
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (!enabled) {
            for (int i = 0; i < channels.length; i++) {
                stop(channels[i]);
                channels[i] = null;
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void prepare(int slot, int resourceId, byte loopCount, int startTime) {
        release(slot);

        InputStream in = ResourceLoader.class.getResourceAsStream("/res/" + resourceId);

        try {
            players[slot] = Manager.createPlayer(in, "audio/midi");

            players[slot].realize();
            players[slot].setLoopCount(loopCount);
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

        if (channels[channel] != players[slot]) {
            stop(channels[channel]);
        }

        channels[channel] = players[slot];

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
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] == players[slot]) {
                    channels[i] = null;
                }
            }

            players[slot].close();
            players[slot] = null;
        }
    }
}
