import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the game loop on its own thread: onEvent(0) first, then each tick
 * onUpdate and one paint, then the frame delay. While hidden it sleeps the idle delay and updates
 * nothing. Lifecycle events reach onEvent on the loop thread: 1 hidden, 2 paused, 3 destroyed,
 * 5 shown. Keys are kept by game code (see isKeyDown), and records are kept in RMS.
 */
public abstract class GameBase extends Canvas implements Runnable {
    /** Bytes of the record being read, and the read position. */
    public static byte[] recordData;
    public static int recordIndex;
    /** Bytes of the record being written, and the write position. */
    public static byte[] recordBuffer;
    public static int recordPos;

    private MIDlet midlet;
    private int frameDelay = 100;
    private int idleDelay = 1000;
    private long lastTicks;
    private volatile boolean running;
    private volatile boolean ready;
    private volatile boolean busy;
    private boolean hidden;
    private boolean painted;
    private Thread thread;
    /** Events waiting for the loop thread, in arrival order. */
    private int[] events = new int[16];
    private int eventCount;
    /** Keys down now, keys pressed since the last poll, and the keys this tick sees. */
    private int keysHeld;
    private int keysPressed;
    private int keys;

    public GameBase(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public abstract void onUpdate();

    public abstract void paintScreen(Graphics graphics);

    /**
     * Base handling of lifecycle events: 1 and 5 hide and show, 3 ends the loop.
     */
    public void onEvent(int event) {
        if (event == 1) {
            hidden = true;
        } else if (event == 5) {
            hidden = false;
        } else if (event == 3) {
            running = false;
        }
    }

    public void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    public void setIdleDelay(int delay) {
        idleDelay = delay;
    }

    /** Starts the loop thread once. */
    public void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        lastTicks = System.currentTimeMillis();
        onEvent(0);
        ready = true;
        while (running) {
            int event;
            while ((event = nextEvent()) != -1) {
                onEvent(event);
            }
            if (!running) {
                break;
            }
            int delay = idleDelay;
            if (!hidden) {
                busy = true;
                painted = false;
                onUpdate();
                if (!painted && running) {
                    refreshScreen();
                }
                busy = false;
                delay = frameDelay;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // the loop goes on
            }
        }
    }

    private synchronized void postEvent(int event) {
        if (eventCount < events.length) {
            events[eventCount++] = event;
        }
    }

    private synchronized int nextEvent() {
        if (eventCount == 0) {
            return -1;
        }
        int event = events[0];
        eventCount--;
        System.arraycopy(events, 1, events, 0, eventCount);
        return event;
    }

    /** The MIDlet is paused. */
    public void pause() {
        postEvent(2);
    }

    /** The MIDlet is destroyed: the loop ends, then event 3 runs once event 0 has. */
    public void destroy() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                // saving goes on
            }
        }
        if (ready) {
            ready = false;
            onEvent(3);
        }
    }

    /**
     * Leaves the game: screen 3 ends the loop and the MIDlet.
     */
    public void setScreen(int screen) {
        if (screen == 3) {
            running = false;
            ready = false;
            midlet.notifyDestroyed();
        }
    }

    protected void hideNotify() {
        postEvent(1);
    }

    protected void showNotify() {
        postEvent(5);
    }

    /**
     * Paints through paintScreen once event 0 has run, and not while the loop is inside a tick
     * unless the loop itself asked for the paint.
     */
    protected void paint(Graphics graphics) {
        if (ready && !busy) {
            paintScreen(graphics);
        }
    }

    /** Repaints now, from the loop thread. */
    public void refreshScreen() {
        painted = true;
        busy = false;
        repaint();
        serviceRepaints();
        busy = true;
    }

    /** A bar value px wide and height px high: its upper half in light, its lower half in dark. */
    public void drawGauge(Graphics graphics, int x, int y, int value, int height, int light, int dark) {
        graphics.setColor(light);
        graphics.fillRect(x, y, value, height / 2);
        graphics.setColor(dark);
        graphics.fillRect(x, y + height / 2, value, height - height / 2);
    }

    /** Milliseconds since the previous call. */
    public int elapsedTicks() {
        long now = System.currentTimeMillis();
        int ticks = (int) (now - lastTicks);
        lastTicks = now;
        return ticks;
    }

    /**
     * Game code of a key: digits '0'..'9' are 16..25, the left soft key and '*' are 27 (select),
     * the right soft key is 29 (back), other keys their game action (UP 1, LEFT 2, RIGHT 5,
     * DOWN 6, FIRE 8); 0 for none.
     */
    public int keyCode(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 16 + keyCode - 48;
        }
        if (keyCode == 42 || keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = 1 << keyCode(keyCode);
        keysHeld |= bit;
        keysPressed |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        keysHeld &= ~(1 << keyCode(keyCode));
    }

    /** Takes the keys for this tick: those down now and those pressed since the last poll. */
    public synchronized void pollInput() {
        keys = (keysHeld | keysPressed) & ~1;
        keysPressed = 0;
    }

    public boolean isKeyDown(byte code) {
        return (keys & 1 << code) != 0;
    }

    /** The bytes of store n's record, or null when there is none. */
    public byte[] openStore(int n) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("store" + n, true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /** Writes the bytes as store n's record. */
    public void saveRecord(int n, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("store" + n, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // nothing is saved
        }
    }

    public static int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | recordData[recordIndex++] & 255;
        }
        return value;
    }

    public static void writeInt(int value) {
        for (int i = 3; i >= 0; i--) {
            recordBuffer[recordPos++] = (byte) (value >> i * 8);
        }
    }
}
