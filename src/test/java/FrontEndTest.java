/*
 * Drives the game's front end in an emulated phone and checks each step through GameScreen's
 * static fields. Tests run in name order after start, which answers the sound prompt with the
 * right soft key and lands on main-menu state 3. Each test opens a row from row 0 through open and
 * returns with back, so the next test again finds the cursor at row 0. The last test ends the
 * MIDlet, so it must keep its place last in the order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * The sound turned off, the way to the briefing, the text pages, settings, records, exit and a wide
 * display: every main-menu row, page and prompt, each test starting and ending at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Set once in start and used by the tests that call changeState directly.
     */
    static GameScreen game;

    /** Back at the sound prompt turns the sound off. */
    @BeforeClass
    public static void start() {
        Phone.start("memory");
        Phone.waitState(1, 8000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2, 2000);
        // Backing out of the sound prompt leaves sound off, and this is checked before the menu
        // opens.
        assertFalse(GameScreen.soundOn);
        Phone.select();
        Phone.waitState(3, 3000);
        game = Phone.screen();
        Phone.sleep(1500);
    }

    /** Moves the cursor to a row from row 0, opens it and waits for its state. */
    static void open(int row, int state) {
        // Row numbers are counted as moves down, so every caller depends on starting from row 0.
        assertEquals(0, GameScreen.selected);
        for (int i = 0; i < row; i++) {
            Phone.move(Phone.DOWN);
        }
        Phone.select();
        Phone.waitState(state, 2000);
    }

    static void back() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(3, 2000);
        assertEquals(0, GameScreen.selected);
    }

    /** Scrolls down to the last line and up to the first, one press past each end. */
    static void scrollBothWays() {
        // Lines beyond what fits: for example, 12 lines with 8 visible rows give 4 presses to
        // reach the end.
        int lines = GameScreen.scrollCount - GameScreen.visibleRows;
        assertTrue("the text must scroll", lines > 0);
        int top = GameScreen.scrollPos;
        Phone.press(Phone.DOWN);
        // One press's step in scroll units, measured on the first press; scrollPos falls as the
        // text moves up.
        int line = top - GameScreen.scrollPos;
        assertTrue(line > 0);
        for (int i = 0; i < lines; i++) {
            Phone.press(Phone.DOWN);
        }
        // After lines + 1 presses only lines steps are expected, so the extra press past the
        // bottom must not move the text, e.g. 4 lines of 10 give top - 40.
        assertEquals(top - lines * line, GameScreen.scrollPos);
        // lines + 1 presses up, one more than needed, so the top has to hold as well.
        for (int i = 0; i <= lines; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(top, GameScreen.scrollPos);
    }

    @Test
    public void b_playShowsTheStoryTheUnlockedGamesAndABriefing() {
        GameScreen.unlockCount = 1;
        open(0, 5);
        scrollBothWays();
        Phone.select();
        Phone.waitState(6, 2000);
        scrollBothWays();
        Phone.select();
        Phone.waitState(4, 2000);
        // With only the first minigame unlocked, moving down in the game list keeps the cursor on
        // row 0.
        Phone.move(Phone.DOWN);
        assertEquals(0, GameScreen.selected);
        Phone.select();
        Phone.waitState(28, 2000);
        assertEquals(0, GameScreen.gameMode);
        assertEquals(33, GameScreen.hintStringId);
        // The fourth minigame shows panel 30 before its briefing.
        GameScreen.unlockCount = 4;
        // Setting state 6 and calling changeState goes straight back to the second text page
        // without walking the menus again.
        GameScreen.state = 6;
        game.changeState();
        Phone.select();
        Phone.waitState(4, 2000);
        for (int i = 0; i < 3; i++) {
            Phone.move(Phone.DOWN);
        }
        Phone.select();
        Phone.waitState(30, 2000);
        Phone.select();
        Phone.waitState(28, 2000);
        assertEquals(3, GameScreen.gameMode);
        GameScreen.state = 6;
        game.changeState();
        Phone.select();
        Phone.waitState(4, 2000);
        back();
    }

    @Test
    public void c_helpScrollsAndGoesBack() {
        open(1, 7);
        assertEquals(49, GameScreen.hintStringId);
        scrollBothWays();
        back();
    }

    @Test
    public void d_settingsToggleSoundAndResetScores() {
        // A nonzero score lets the test tell a cancelled reset, backed out of prompt 27, from a
        // confirmed one.
        GameScreen.scores[0] = 12300;
        open(2, 9);
        boolean sound = GameScreen.soundOn;
        Phone.select();
        assertEquals(!sound, GameScreen.soundOn);
        Phone.select();
        assertEquals(sound, GameScreen.soundOn);
        Phone.move(Phone.DOWN);
        Phone.select();
        Phone.waitState(27, 2000);
        back();
        assertEquals(12300, GameScreen.scores[0]);
        open(2, 9);
        Phone.move(Phone.DOWN);
        Phone.select();
        Phone.waitState(27, 2000);
        // Confirming the prompt leads to records state 8 with the score cleared.
        Phone.select();
        Phone.waitState(8, 2000);
        assertEquals(0, GameScreen.scores[0]);
        back();
    }

    @Test
    public void e_recordsListTheFourMinigames() {
        open(3, 8);
        assertEquals(17, GameScreen.titleStringId);
        assertEquals(4, GameScreen.modeCount);
        back();
    }

    @Test
    public void f_theTwoOtherPagesScrollAndGoBack() {
        open(4, 11);
        assertEquals(50, GameScreen.hintStringId);
        scrollBothWays();
        back();
        open(5, 10);
        assertEquals(51, GameScreen.hintStringId);
        scrollBothWays();
        back();
    }

    @Test
    public void g_aWiderDisplayShowsTheWarning() {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // A landscape size raises resizeWarning, and while it shows, a key press leaves the cursor
        // where it is.
        display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        Phone.display().sizeChanged();
        Phone.waitFor("the warning", new Phone.Check() {
            public boolean ok() {
                return GameScreen.resizeWarning;
            }
        }, 2000);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameScreen.selected);
        // Restoring portrait 240 by 320 clears the warning, and keys move the cursor again.
        display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        Phone.display().sizeChanged();
        Phone.waitFor("the game", new Phone.Check() {
            public boolean ok() {
                return !GameScreen.resizeWarning;
            }
        }, 2000);
        Phone.move(Phone.DOWN);
        assertEquals(1, GameScreen.selected);
        // Moving back up restores row 0 for the next test.
        Phone.move(Phone.UP);
    }

    @Test
    public void h_exitGoesBackOrEndsTheMidlet() {
        // Backing out of the exit prompt keeps the MIDlet, and selecting ends it.
        open(6, 12);
        back();
        assertNotNull(MIDletBridge.getCurrentMIDlet());
        open(6, 12);
        Phone.select();
        Phone.waitFor("the end", new Phone.Check() {
            public boolean ok() {
                // The check passes once the current MIDlet is no longer a GameMIDlet.
                return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
            }
        }, 3000);
    }
}
