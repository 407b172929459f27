import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless phone, in this JVM, and presses its
 * keys as the phone's keypad does.
 */
public class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /** Starts the game on a 240 x 320 phone with the given record store ("memory" or "file"). */
    public static void start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", "320",
                "GameMIDlet"});
        waitFor("event 0", new Check() {
            public boolean ok() {
                return GameScreen.modeIds != null && GameScreen.state == 0;
            }
        }, 5000);
    }

    /** Starts the game and goes through the sound prompt (sound on) and the intro to the main menu. */
    public static GameScreen toMenu() {
        start("memory");
        waitState(1, 8000);
        select();
        waitState(2, 2000);
        select();
        waitState(3, 3000);
        return screen();
    }

    /** From the main menu: the story panels, the game list, the briefing and loading, into play. */
    public static GameScreen play(int mode) {
        GameScreen.unlockCount = 4;
        select();
        waitState(5, 2000);
        select();
        waitState(6, 2000);
        select();
        waitState(4, 2000);
        for (int row = 0; row < mode; row++) {
            move(DOWN);
        }
        select();
        if (mode == 3) {
            waitState(30, 2000);
            select();
        }
        waitState(28, 2000);
        select();
        waitState(15, 5000);
        return screen();
    }

    public static GameScreen screen() {
        return (GameScreen) display().getCurrent();
    }

    /** Moves the menu cursor once it rests, and waits for it to rest again. */
    public static void move(int key) {
        Check rests = new Check() {
            public boolean ok() {
                Sprite cursor = screen().cursorSprite;
                return cursor.getState() == 1 && cursor.getFrame() == 3;
            }
        };
        waitFor("the cursor", rests, 3000);
        press(key);
        waitFor("the cursor", rests, 3000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets two ticks pass. */
    public static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sleep(250);
    }

    public static void hold(int key, int ms) {
        display().keyPressed(key);
        sleep(ms);
        display().keyReleased(key);
    }

    /** Presses select until the state is left. */
    public static void select() {
        press(FIRE);
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
            }
            sleep(20);
        }
    }

    public static void waitState(final int state, long ms) {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                return GameScreen.state == state;
            }
        }, ms);
        sleep(150);
    }

    /** Waits for tutorial prompt id to be up. */
    public static void waitMessage(final int id) {
        waitFor("prompt " + id, new Check() {
            public boolean ok() {
                return GameScreen.messageActive && GameScreen.messageId == id;
            }
        }, 15000);
    }

    /** Waits for the result banner to end, when the keys are taken. */
    public static void waitBanner() {
        waitFor("the banner", new Check() {
            public boolean ok() {
                return !screen().keyHintSprite.advance(0);
            }
        }, 5000);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
