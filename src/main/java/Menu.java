/**
 * A player of numbered music items on channels.
 */
public abstract class Menu {
    /** Registers item id: a resource, its loop count (-1 endless) and a spare value. */
    public abstract void addItem(int id, int resource, int loops, int spare);

    public abstract void setEnabled(boolean enabled);

    /** Stops the channel's track and starts item id on it. */
    public abstract void play(int channel, int id);

    public abstract void stop(int channel);
}
