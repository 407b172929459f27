import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Minigame 4 (gameMode 3) through its prompt and the collision rule to the loss banner,
 * and in a replay from a later distance to the win banner and its closing scene.
 */
public class MinigameFourTest {
    static GameScreen game;

    @Test
    public void playsToALossThenReplaysToAWin() {
        Phone.toMenu();
        game = Phone.play(3);
        assertEquals(3, GameScreen.gameMode);
        Phone.waitMessage(44);
        Phone.press(Phone.UP);
        assertTrue(!GameScreen.messageActive);

        // Contact, tick by tick while the screen is hidden: the bar fills and the player slows.
        game.hideNotify();
        Phone.waitState(13, 3000);
        game.pollInput();
        // Between speeds 12 and 16 the player's animation runs forward at reduced rate: with
        // 50 ms steps, a 100 ms tick at speed 12 or 14 moves it one step.
        SpriteBank bank = game.playerSprite.getBank();
        bank.stepFrames[0] = new int[] {0, 0};
        bank.stepTimes[0] = new int[] {50, 50};
        game.playerSprite.setState(0);
        GameScreen.frameTicks = 100;
        GameScreen.speed = 12;
        game.updateGame();
        assertEquals(1, game.playerSprite.getFrame());
        GameScreen.frameTicks = 0;
        GameScreen.speed = 16;
        game.barFill = 0;
        GameScreen.hurtTimer = 0;
        // Three of lanes 0..3 always hold an obstacle; the player meets one of them.
        int lane = game.obstacles[0].getState() != 13 ? 0 : 1;
        game.obstacles[lane].setX(40);
        game.playerSprite.setX(40);
        game.playerSprite.setY(GameScreen.laneY[lane]);
        game.updateGame();
        assertEquals(1, game.barFill);
        assertTrue(GameScreen.hurtTimer > 0);
        assertTrue(GameScreen.speed <= 4);
        game.showNotify();
        Phone.select();
        Phone.waitState(15, 3000);

        // With one percent of the bar left, steering down into the ground strip loses.
        game.barFill = 99;
        Phone.display().keyPressed(Phone.DOWN);
        Phone.waitState(23, 10000);
        Phone.display().keyReleased(Phone.DOWN);
        Phone.waitBanner();
        Phone.select();
        Phone.waitState(15, 2000);
        assertEquals(0, game.barFill);

        // From the end of the track, the last segment passes: the win banner and its closing scene.
        Phone.waitMessage(44);
        Phone.press(Phone.DOWN);
        GameScreen.distance = 16000;
        Phone.waitState(24, 3000);
        Phone.waitFor("the closing scene", new Phone.Check() {
            public boolean ok() {
                return game.playerSprite.posY == GameScreen.laneY[0] && game.playerSprite.getX() == 40;
            }
        }, 3000);
        Phone.waitBanner();
        Phone.select();
        Phone.waitState(25, 2000);
    }
}
