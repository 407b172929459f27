import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Minigame 2 (gameMode 1) through its three prompts, the piece-passing rule, to the loss
 * banner, a catch to it in a replay, and in the next replay to the win banner.
 */
public class MinigameTwoTest {
    static GameScreen game;

    /** One tick of updateGame by hand, with passer releasing a pass of take pieces. */
    static void release(int countA, int countB, int take) {
        GameScreen.countA = countA;
        GameScreen.countB = countB;
        game.partner.setState(3);
        game.rival.setState(4);
        game.scrollSprite.setState(3);
        game.pieceSprites[1].setState(17 + countB);
        game.passer.setState(0);
        game.passer.setFrame(4);
        game.pieceSprites[0].setState(3 + countA - 1);
        game.pieceSprites[0].setFrame(3 + take);
        game.updateGame();
    }

    @Test
    public void playsToALossThenReplaysToAWin() {
        Phone.toMenu();
        game = Phone.play(1);
        assertEquals(1, GameScreen.gameMode);

        // Prompt 39 closes with FIRE, which passes the one piece in stock; with the stock empty,
        // prompt 40 comes, and FIRE sends the supplier; the rival then delivers, prompt 41 comes,
        // and UP blocks it.
        Phone.waitMessage(39);
        Phone.press(Phone.FIRE);
        Phone.waitMessage(40);
        assertEquals(0, GameScreen.countA);
        assertEquals(4, GameScreen.countB);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.scrollSprite.getState());
        Phone.waitMessage(41);
        Phone.press(Phone.UP);
        Phone.waitFor("the block", new Phone.Check() {
            public boolean ok() {
                return game.rival.getState() == 1;
            }
        }, 2000);

        // The rule, tick by tick while the screen is hidden: what fits under 4 moves, the rest stays.
        game.hideNotify();
        Phone.waitState(13, 3000);
        GameScreen.frameTicks = 0;
        release(3, 1, 2);
        assertEquals(1, GameScreen.countA);
        assertEquals(3, GameScreen.countB);
        release(3, 3, 2);
        assertEquals(3, GameScreen.countA);
        assertEquals(3, GameScreen.countB);
        // A pass that ends while UP is held moves its pieces once, then UP blocks.
        game.keyPressed(Phone.UP);
        game.pollInput();
        release(4, 0, 1);
        GameScreen.frameTicks = 100;
        game.updateGame();
        game.updateGame();
        game.keyReleased(Phone.UP);
        game.pollInput();
        assertEquals(3, GameScreen.countA);
        assertEquals(1, GameScreen.countB);
        assertEquals(1, game.passer.getState());
        game.showNotify();
        Phone.select();
        Phone.waitState(15, 3000);

        // The rival's next full delivery (4 pieces, 16) fills its gauge.
        GameScreen.countC = 4;
        GameScreen.gaugeValue2 = 40;
        Phone.waitState(19, 30000);
        Phone.waitBanner();
        Phone.select();
        Phone.waitState(15, 2000);

        // A catch on the tick the pass ends holds the passer and ends the round in the loss banner.
        Phone.waitMessage(39);
        game.hideNotify();
        Phone.waitState(13, 3000);
        GameScreen.messageId = 41;
        GameScreen.messageActive = false;
        GameScreen.countA = 0;
        GameScreen.frameTicks = 100;
        game.partner.setState(2);
        game.rival.setState(4);
        game.scrollSprite.setState(3);
        game.passer.setState(0);
        game.passer.setFrame(4);
        for (int i = 0; i < 30 && GameScreen.state == 13; i++) {
            game.updateGame();
        }
        assertEquals(19, GameScreen.state);
        game.showNotify();
        Phone.waitBanner();
        Phone.select();
        Phone.waitState(15, 2000);

        // The replay starts afresh; the partner's next delivery of 4 pieces (8) fills the gauge.
        Phone.waitMessage(39);
        assertEquals(0, GameScreen.gaugeValue2);
        GameScreen.countB = 4;
        GameScreen.gaugeValue1 = 40;
        Phone.press(Phone.FIRE);
        Phone.waitState(20, 30000);
        Phone.waitBanner();
        Phone.select();
        Phone.waitState(25, 2000);
    }
}
