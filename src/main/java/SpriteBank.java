import javax.microedition.lcdui.Graphics;

/**
 * Animation states from 0, each a list of steps (frame index, milliseconds) that loops or runs
 * once, over a list of frames.
 */
public class SpriteBank {
    public int[][] stepFrames;
    public int[][] stepTimes;
    public boolean[] loops;
    private Frame[] frames;

    public SpriteBank(int states) {
        stepFrames = new int[states][];
        stepTimes = new int[states][];
        loops = new boolean[states];
    }

    public void setFrames(Frame[] frames) {
        this.frames = frames;
    }

    public Frame getFrame(int index) {
        return frames[index];
    }

    public void draw(Graphics graphics, int index, int x, int y, int transform) {
        frames[index].draw(graphics, x, y, transform);
    }

    /** Number of steps of a state. */
    public int frameCount(int state) {
        return stepFrames[state].length;
    }
}
