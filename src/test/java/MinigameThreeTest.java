import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Minigame 3 (gameMode 2) to the loss banner, a replay with a hit and a miss, and the win
 * banner.
 */
public class MinigameThreeTest {
    static final int[] LANE_KEYS = {Phone.LEFT, Phone.FIRE, Phone.RIGHT};
    static GameScreen game;

    /** The lane of a slot in its hit window (step 8), or -1. */
    static int window() {
        for (int i = 0; i < 6; i++) {
            if (game.slotSprites[i].getState() < 3 && game.slotSprites[i].getFrame() == 8) {
                return game.slotSprites[i].getState();
            }
        }
        return -1;
    }

    static int waitWindow() {
        Phone.waitFor("a hit window", new Phone.Check() {
            public boolean ok() {
                return window() != -1;
            }
        }, 10000);
        return window();
    }

    @Test
    public void playsToALossThenReplaysToAWin() {
        Phone.toMenu();
        game = Phone.play(2);
        assertEquals(2, GameScreen.gameMode);
        // A lane key with nothing in its window costs the last life.
        GameScreen.lives = 1;
        Phone.press(Phone.LEFT);
        Phone.waitState(21, 3000);
        Phone.waitBanner();
        Phone.select();
        Phone.waitState(15, 2000);
        assertEquals(30, GameScreen.lives);

        // The first window brings prompt 42; the lane's key closes it and hits: a life and the combo.
        int lane = waitWindow();
        assertTrue(GameScreen.messageActive);
        assertEquals(42, GameScreen.messageId);
        Phone.press(LANE_KEYS[lane]);
        assertEquals(31, GameScreen.lives);
        assertEquals(1, GameScreen.comboCount);
        // Outside the window the key costs a life and the combo.
        int miss = -1;
        for (int l = 0; l < 3 && miss == -1; l++) {
            if (window() != l && game.slotSprites[l].getFrame() < 6 && game.slotSprites[l + 3].getFrame() < 6) {
                miss = l;
            }
        }
        Phone.press(LANE_KEYS[miss]);
        assertTrue(GameScreen.lives < 31);
        assertEquals(0, GameScreen.comboCount);

        // One life short of the full meter, the next hit wins.
        GameScreen.lives = 299;
        Phone.press(LANE_KEYS[waitWindow()]);
        Phone.waitState(22, 3000);
        Phone.waitBanner();
        Phone.select();
        Phone.waitState(25, 2000);
    }
}
