import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: minigame 4 (gameMode 3) through its prompt and the collision rule to the loss banner,
 * and in a replay from a later distance to the win banner and its closing scene.
 */
public class MinigameFourTest {
    static GameScreen game;

    static void waitMessage() {
        Phone.waitFor("prompt 44", new Phone.Check() {
            public boolean ok() {
                return GameScreen.messageActive && GameScreen.messageId == 44;
            }
        }, 3000);
    }

    static void waitBanner() {
        Phone.waitFor("the banner", new Phone.Check() {
            public boolean ok() {
                return !game.keyHintSprite.advance(0);
            }
        }, 5000);
    }

    @Test
    public void playsToALossThenReplaysToAWin() {
        Phone.toMenu();
        game = Phone.play(3);
        assertEquals(3, GameScreen.gameMode);
        waitMessage();
        Phone.press(Phone.UP);
        assertTrue(!GameScreen.messageActive);

        // Contact, tick by tick while the screen is hidden: the bar fills and the player slows.
        game.hideNotify();
        Phone.waitState(13, 3000);
        game.pollInput();
        GameScreen.frameTicks = 0;
        GameScreen.speed = 16;
        game.barFill = 0;
        GameScreen.hurtTimer = 0;
        game.obstacles[0].setState(2);
        game.obstacles[0].setX(40);
        game.obstacles[0].setY(GameScreen.laneY[0]);
        game.playerSprite.setX(40);
        game.playerSprite.setY(GameScreen.laneY[0]);
        game.updateGame();
        assertEquals(1, game.barFill);
        assertTrue(GameScreen.hurtTimer > 0);
        assertTrue(GameScreen.speed <= 4);
        game.showNotify();
        Phone.select();
        Phone.waitState(15, 3000);

        // The last percent of the bar loses.
        game.barFill = 99;
        GameScreen.hurtTimer = 1;
        Phone.waitState(23, 3000);
        waitBanner();
        Phone.select();
        Phone.waitState(15, 2000);
        assertEquals(0, game.barFill);

        // From the end of the track, the last segment passes: the win banner and its closing scene.
        waitMessage();
        Phone.press(Phone.DOWN);
        GameScreen.distance = 16000;
        Phone.waitState(24, 3000);
        Phone.waitFor("the closing scene", new Phone.Check() {
            public boolean ok() {
                return game.playerSprite.posY == GameScreen.laneY[0] && game.playerSprite.getX() == 40;
            }
        }, 3000);
        waitBanner();
        Phone.select();
        Phone.waitState(25, 2000);
    }
}
