/*
 * Plays MIDI tracks through MMAPI. addItem records a resource number and loop count for each item,
 * and play opens "/resource.mid" for an item and starts it on a channel. stop closes that
 * channel's player. Only channel 0 exists, and while disabled, play still stops the channel's
 * current track.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player: each item is a MIDI resource "/id.mid" played through MMAPI.
 */
public class MainMenu extends Menu {
    private int[] resources;
    private int[] loops;
    private Player[] players = new Player[1];
    private boolean enabled;

    public MainMenu(GameBase game, int capacity) {
        resources = new int[capacity];
        loops = new int[capacity];
    }

    public void addItem(int id, int resource, int loops, int spare) {
        resources[id] = resource;
        this.loops[id] = loops;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void play(int channel, int id) {
        // Stopping first means a disabled player leaves the channel silent instead of still
        // playing the old track.
        stop(channel);
        if (!enabled) {
            return;
        }
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream("/" + resources[id] + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loops[id]);
            player.start();
            players[channel] = player;
        } catch (Exception e) {
            // A failed load or start leaves the channel empty, so a later stop has nothing to
            // close.
            players[channel] = null;
        }
    }

    public void stop(int channel) {
        Player player = players[channel];
        // The slot is cleared before stopping, so the channel counts as empty even if stop throws.
        players[channel] = null;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // closed below all the same
            }
            player.close();
        }
    }
}
