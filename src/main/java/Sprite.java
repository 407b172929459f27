import javax.microedition.lcdui.Graphics;

/**
 * Plays the states of a SpriteBank at a place: the step's frame is drawn at (baseX, posY).
 */
public class Sprite {
    public int baseX;
    public short posY;
    public int depth;
    private SpriteBank bank;
    private int state;
    private int step;
    private int time;
    private int speed;

    public void setBank(SpriteBank bank) {
        this.bank = bank;
    }

    public SpriteBank getBank() {
        return bank;
    }

    /** Starts a state at step 0. */
    public void setState(int state) {
        this.state = state;
        step = 0;
        time = 0;
    }

    public int getState() {
        return state;
    }

    /** Jumps to a step of the current state. */
    public void setFrame(int step) {
        this.step = step;
        time = 0;
    }

    /** The current step. */
    public int getFrame() {
        return step;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Moves through the steps by ms milliseconds. A looping state wraps; a state that runs once
     * holds at its last step and returns false once that step's time has passed.
     */
    public boolean advance(int ms) {
        int[] times = bank.stepTimes[state];
        time += ms;
        while (time >= times[step]) {
            if (step < times.length - 1) {
                time -= times[step];
                step++;
            } else if (bank.loops[state]) {
                time -= times[step];
                step = 0;
            } else {
                time = times[step];
                return false;
            }
        }
        return true;
    }

    public void paint(Graphics graphics) {
        draw(graphics, baseX, posY, 0);
    }

    public void draw(Graphics graphics, int x, int y, int transform) {
        bank.draw(graphics, bank.stepFrames[state][step], x, y, transform);
    }

    public void setX(int x) {
        baseX = x;
    }

    public int getX() {
        return baseX;
    }

    public void setY(int y) {
        posY = (short) y;
    }

    /** Width of the frame of a step of the current state. */
    public int getFrameWidth(int step) {
        return bank.getFrame(bank.stepFrames[state][step]).width;
    }

    /** The current frame's rectangle at the sprite's place. */
    public void getBounds(Bounds bounds) {
        Frame frame = bank.getFrame(bank.stepFrames[state][step]);
        bounds.x = baseX + frame.offsetX;
        bounds.y = posY + frame.offsetY;
        bounds.width = frame.width;
        bounds.height = frame.height;
    }
}
