/*
 * Creates the game screen on the first startApp only, makes it current and starts its loop; pause
 * and destroy are handed to that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game screen and starts its loop.
 */
public class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // A later startApp, after a pause, finds the screen and leaves its running loop alone.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    protected void pauseApp() {
        screen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        screen.destroy();
    }
}
