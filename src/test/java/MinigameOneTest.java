import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Minigame 1 (gameMode 0) from its briefing to the loss banner, a replay, and the win banner;
 * on the way, the strike window and the height lost per round.
 */
public class MinigameOneTest {
    static GameScreen game;

    /** Waits until the raise rests at its last step, the strike window. */
    static void waitRaised() {
        Phone.waitFor("the raise", new Phone.Check() {
            public boolean ok() {
                return game.striker.getState() == 1 && game.striker.getFrame() == 2;
            }
        }, 3000);
    }

    @Test
    public void playsToALossThenReplaysToAWin() {
        Phone.toMenu();
        game = Phone.play(0);
        assertEquals(0, GameScreen.gameMode);
        Phone.waitMessage(37);
        Phone.press(Phone.UP);
        Phone.waitMessage(38);
        Phone.press(Phone.FIRE);
        // The strike lands: the rival guards (state 4). Raising and striking into its counter
        // (state 4, step 5) or its hit (state 2) starts the end sequence.
        Phone.waitFor("the guard", new Phone.Check() {
            public boolean ok() {
                return game.obstacleA.getState() == 4 && game.striker.getState() == 0;
            }
        }, 3000);
        Phone.press(Phone.UP);
        waitRaised();
        Phone.waitFor("the counter", new Phone.Check() {
            public boolean ok() {
                return game.obstacleA.getState() == 4 && game.obstacleA.getFrame() == 5 || game.obstacleA.getState() == 2;
            }
        }, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitState(17, 5000);
        Phone.waitBanner();
        Phone.select();
        Phone.waitState(15, 2000);

        // The replay starts afresh: the prompts again, the full height.
        int height = game.targetImage.getHeight();
        assertEquals(height, game.targetHeight);
        Phone.waitMessage(37);
        Phone.press(Phone.UP);
        Phone.waitMessage(38);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the round", new Phone.Check() {
            public boolean ok() {
                return !GameScreen.strikeDone && game.obstacleA.getState() == 0 && game.striker.getState() == 0;
            }
        }, 5000);
        assertEquals(height - height / 10, game.targetHeight);

        // Before the last step of the raise, FIRE does nothing; at it, FIRE strikes.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.striker.getState());
        game.targetHeight = height / 10;
        // The rival guards more often now; strike while neither guard can come up in time.
        Phone.waitFor("an opening", new Phone.Check() {
            public boolean ok() {
                if (game.striker.getState() == 0) {
                    Phone.press(Phone.UP);
                }
                return game.striker.getState() == 1 && game.striker.getFrame() == 2 && game.obstacleA.getState() <= 1
                        && (game.obstacleB.getState() == 0 || game.obstacleB.getState() == 1 && game.obstacleB.getFrame() == 0);
            }
        }, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 8000);
        Phone.waitBanner();
        Phone.select();
        Phone.waitState(25, 2000);
    }
}
