/*
 * Runs four tests in name order on one emulated phone, each starting where the last one left it: a
 * starts the game with the file record store and leaves it on the main menu with sound on, b plays
 * from there and leaves through the pause menu, c drives the score screen by setting states
 * directly, and d saves the records two ways and restarts to read them back. The static game field
 * and GameScreen's statics carry over between tests, so running one test alone or reordering them
 * breaks the later ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Music, the pause menu, the score screen with unlocking and the ending,
 * and the records saved on exit and on destroy and read at the next start, with the emulator's
 * file record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {
    static GameScreen game;

    /** The player on the music channel, or null. */
    static Player music() {
        // Reads GameScreen's static music field by reflection, then the players array inside that
        // object, and takes slot 0 as the music channel; any reflection failure surfaces as a
        // RuntimeException.
        try {
            Field music = GameScreen.class.getDeclaredField("music");
            music.setAccessible(true);
            Field players = MainMenu.class.getDeclaredField("players");
            players.setAccessible(true);
            return ((Player[]) players.get(music.get(null)))[0];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The first track takes a while: the emulator looks for a sound device. */
    static void waitMusic() {
        Phone.waitFor("the music", new Phone.Check() {
            public boolean ok() {
                return music() != null;
            }
        }, 5000);
    }

    /**
     * Sets the state and has the screen enter it at once, skipping the normal flow; the sleep lets
     * a few ticks run so the state is set up before keys are pressed.
     */
    static void enter(int state) {
        GameScreen.state = state;
        game.changeState();
        Phone.sleep(200);
    }

    @Test
    public void a_eachScreenStartsItsTrackWhileSoundIsOn() {
        Phone.start("file");
        Phone.waitState(1, 8000);
        Phone.select();
        Phone.waitState(2, 2000);
        waitMusic();
        assertEquals(Player.STARTED, music().getState());
        Phone.select();
        Phone.waitState(3, 3000);
        // The main menu is expected to play nothing; with sound off, playMusic must likewise start
        // no player, and sound is switched back on for the tests that follow.
        assertNull(music());
        game = Phone.screen();
        GameScreen.soundOn = false;
        GameScreen.playMusic(7);
        assertNull(music());
        GameScreen.soundOn = true;
        Phone.sleep(1500);
    }

    @Test
    public void b_thePauseMenuResumesTogglesSoundAndLeaves() {
        game = Phone.play(0);
        waitMusic();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(13, 2000);
        // Pausing stops the music, and the frozen gameTicks show play stopped; after resuming it
        // may only have moved on by a few ticks.
        assertNull(music());
        int ticks = GameScreen.gameTicks;
        Phone.sleep(500);
        assertEquals(ticks, GameScreen.gameTicks);
        Phone.select();
        Phone.waitState(15, 2000);
        waitMusic();
        assertTrue(GameScreen.gameTicks >= ticks);
        assertTrue(GameScreen.gameTicks < ticks + 10);
        // Hiding the screen pauses too.
        game.hideNotify();
        Phone.waitState(13, 3000);
        game.showNotify();
        Phone.sleep(1200);
        // The second pause row toggles sound on each select; the third leaves to the main menu,
        // which drops the play sprites.
        Phone.move(Phone.DOWN);
        Phone.select();
        assertTrue(!GameScreen.soundOn);
        Phone.select();
        assertTrue(GameScreen.soundOn);
        Phone.move(Phone.DOWN);
        Phone.select();
        Phone.waitState(3, 2000);
        assertNull(game.striker);
        Phone.sleep(1000);
    }

    @Test
    public void c_theScoreIsKeptUnlocksTheNextAndEndsInTheRecords() {
        // With 900 ticks the first minigame scores 21000, raises the unlock count from 1 to 2 and
        // moves gameMode on to the next game; 1500 ticks scores less and leaves 21000 in place.
        GameScreen.unlockCount = 1;
        GameScreen.scores[0] = 0;
        GameScreen.gameMode = 0;
        GameScreen.gameTicks = 900;
        enter(25);
        Phone.select();
        Phone.waitState(28, 2000);
        assertEquals(21000, GameScreen.scores[0]);
        assertEquals(2, GameScreen.unlockCount);
        assertEquals(1, GameScreen.gameMode);
        // A lower score does not replace a better one.
        GameScreen.gameMode = 0;
        GameScreen.gameTicks = 1500;
        enter(25);
        Phone.select();
        Phone.waitState(28, 2000);
        assertEquals(21000, GameScreen.scores[0]);
        // After the fourth minigame: the ending, then the records.
        GameScreen.gameMode = 3;
        GameScreen.gameTicks = 1000;
        enter(25);
        Phone.select();
        Phone.waitState(26, 2000);
        assertEquals(20000, GameScreen.scores[3]);
        waitMusic();
        Phone.select();
        Phone.waitState(8, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(3, 2000);
        Phone.sleep(1000);
    }

    /** Clears the records in memory, starts the game again and checks what it read back. */
    static void restartAndCheck(int unlocked, int score) {
        // Zeroing the records and resetting modeIds and state makes Phone.start wait for the fresh
        // start, so every value checked afterwards must have been read from the file store; 21000
        // is the score that test c saved.
        GameScreen.unlockCount = 0;
        GameScreen.scores = new int[5];
        GameScreen.state = 0;
        GameScreen.modeIds = null;
        Phone.start("file");
        assertEquals(unlocked, GameScreen.unlockCount);
        assertEquals(score, GameScreen.scores[2]);
        assertEquals(21000, GameScreen.scores[0]);
    }

    @Test
    public void d_recordsAreSavedOnExitAndOnDestroy() {
        GameScreen.unlockCount = 3;
        GameScreen.scores[2] = 4500;
        // Entering state 12 and selecting quits the game; the wait ends once the emulator no
        // longer runs GameMIDlet.
        GameScreen.state = 12;
        Phone.screen().changeState();
        Phone.select();
        Phone.waitFor("the end", new Phone.Check() {
            public boolean ok() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
            }
        }, 3000);
        restartAndCheck(3, 4500);

        GameScreen.unlockCount = 4;
        GameScreen.scores[2] = 6000;
        try {
            // Destroying the app directly checks that records are also saved on that path.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        restartAndCheck(4, 6000);
    }
}
