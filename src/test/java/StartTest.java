/*
 * Boots the game with the memory record store through the splash and sound prompt to the main
 * menu, then checks that the cursor moves down and that UP from the top row wraps to row 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Splash, sound prompt, intro, main menu.
 */
public class StartTest {
    @Test
    public void startsIntoTheMainMenuWhoseCursorMoves() {
        Phone.start("memory");
        Phone.waitState(1, 8000);
        Phone.select();
        Phone.waitState(2, 2000);
        assertTrue(GameScreen.soundOn);
        Phone.select();
        Phone.waitState(3, 3000);
        assertEquals(14, GameScreen.menuFirst);
        Phone.sleep(1500);
        Phone.press(Phone.DOWN);
        Phone.sleep(800);
        assertEquals(1, GameScreen.selected);
        Phone.press(Phone.UP);
        Phone.sleep(800);
        Phone.press(Phone.UP);
        Phone.sleep(800);
        assertEquals(6, GameScreen.selected);
    }
}
