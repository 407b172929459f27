/*
 * Runs a MIDP game screen as one integer state machine: onUpdate polls keys and calls handleInput,
 * which acts on the current state and, during play (state 15), calls updateGame, while paintScreen
 * picks the paint method for that same state. Every transition goes through changeState, which
 * clears the shared soft-key, text and menu-layout fields, stops music and loads what the new
 * state draws. Four minigames, chosen by gameMode 0..3, share gameTicks for their clock and score,
 * the messageId/messageActive tutorial prompts, and the result banners in states 17..24. Their
 * assets are loaded one slice per frame by loadStateImages while the loading screen (state 14)
 * counts, and dropped again by releaseStateImages. Scores, the unlock count and the game list are
 * read and written through persistData.
 */
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The layout is fixed at 240x320: every clip reset uses setClip(0, 0, 240, 320), horizontal
 * centring uses x 120 with anchor 17 (HCENTER|TOP), and top-left drawing uses anchor 20
 * (TOP|LEFT). Almost every field is static and shared between the paint, input and update methods,
 * so a state change is the point where they are reinitialised.
 */
public class GameScreen extends GameBase {
    /**
     * Music player for playMusic and stopMusic. Both dereference it, so onEvent(0) must build it
     * before any state change, because changeState always calls stopMusic.
     */
    private static Menu music;
    private Font fontSmall;
    private Font fontLarge;
    private Font timerFont;
    private Font fontMedium;
    private TextRenderer textRenderer;
    private StringTable strings;
    /**
     * Shared generator behind randomInt and, through it, randomIntUnique. It is created in
     * onEvent(0), so no random draw may run before that event.
     */
    public static Random random;
    /**
     * Set true when the first prompt (state 1) is accepted with select and false when it is left
     * with back. The settings menu (state 9) and the pause menu (state 13) toggle it later.
     * playMusic starts nothing while it is false.
     */
    public static boolean soundOn;
    /**
     * Current screen state. paintScreen and handleInput both switch on it, and changeState must
     * run after it is assigned so that the layout fields and assets match. Assigning it without
     * changeState, as the pause menu does when resuming play, keeps the running game's data as it
     * was.
     */
    public static int state = 0;
    public static int splashTimer;
    /**
     * Soft-key ids for paintFooter: -1 hides a key, and a right id of 13 draws backKeyImage
     * instead of half of softKeyImage. changeState resets both to -1 before each state sets its
     * own pair.
     */
    public static int leftKeyId;
    public static int rightKeyId;
    /**
     * String-table ids and y positions for the title and hint texts. An id of -1 means nothing is
     * drawn, and changeState clears both on every transition.
     */
    public static int titleStringId;
    public static int titleY;
    public static int hintStringId;
    public static int hintY;
    public static int hintOffset;
    /**
     * Menu geometry: the rows show string ids menuFirst through menuLast inclusive, and row r is
     * drawn at menuY + r * menuSpacing. The main menu (14..20, 89, 28) therefore has seven rows at
     * y 89, 117, ..., 257.
     */
    public static int menuFirst;
    public static int menuLast;
    public static int menuY;
    public static int menuSpacing;
    /**
     * Cursor row. advanceSelection keeps it in 0..max with wrap-around, and each menu handler
     * turns it into a target state.
     */
    public static int selected;
    /**
     * Active minigame, 0..3. It selects the branch in paintGame, updateGame, loadStateImages and
     * releaseStateImages, and the clock limit used for scoring.
     */
    public static int gameMode;
    /**
     * modeIds holds string-table ids 21..24, one per minigame. handleInput maps id 21 to gameMode
     * 0 through id 24 to gameMode 3, and the same ids label the game list and the records screen.
     */
    public static int modeCount;
    public static int[] modeIds;
    public static Image splashImage;
    public static Image titleImage;
    public static Image softKeyImage;
    public static Image backKeyImage;
    public Sprite introSprite;
    public Sprite menuBackSprite;
    public Sprite menuSprite;
    public Sprite menuSprite2;
    public Sprite cursorSprite;
    public SpriteBank backdrop;
    public Sprite titleSprite;
    public Sprite titleSprite2;
    public Sprite titleSprite3;
    /**
     * Ticks elapsed since the previous update. It is read once per onUpdate and passed to every
     * Sprite.advance call of that tick.
     */
    public static int frameTicks;
    public static Image panelImage;
    public static Image panelImage2;
    public static Image scrollImage;
    /**
     * scrollOffset counts how many lines of a scrolling text have been stepped past. The scroll
     * arrows and the scroll-down limit compare it with visibleRows and scrollCount.
     */
    int scrollOffset = 0;
    int scrollTotal = 0;
    /**
     * Starting scrollPos for the panel screens. Their text clip begins 10 px below it and is
     * panelHeight - 35 = 88 px tall.
     */
    public static int panelTop = 165;
    /**
     * scrollCount, visibleHeight and visibleRows are recomputed while painting and read by
     * handleInput, so a scroll key acts on the figures from the most recent paint. Example: an 88
     * px window with 11 px lines gives visibleRows 8.
     */
    public static int scrollCount;
    public static int visibleHeight = 0;
    public static int visibleRows = 0;
    public static int panelHeight = 123;
    /**
     * Labels of the pause menu (state 13). paintOptions appends the sound on/off string to row 1.
     */
    public static String[] menuLabels = {"RESUME", "SOUND", "MENU"};
    /**
     * Counted up by paintLoading. loadStateImages loads one asset group at particular values of
     * it.
     */
    public static int loadingTicks;
    /**
     * Set while the display is wider than 240 px. onUpdate then skips input and game updates until
     * paintScreen sees a normal width again and restarts the music.
     */
    public static boolean resizeWarning;
    /**
     * Per-minigame tick counter, advanced once per update that is not frozen by a prompt or an end
     * sequence. Ten ticks make one clock second: gameTicks 1234 leaves 300 - 123 = 177 s, shown as
     * "02:57".
     */
    public static int gameTicks;
    /**
     * messageId is the string id of the current tutorial prompt (-1 before the first one), and
     * messageActive says whether it is still on screen. While a prompt is active, updateGame
     * returns early each tick until that prompt's key is pressed.
     */
    public static boolean messageActive;
    public static int messageId;
    public Sprite keyHintSprite;
    public Image gameBackground;
    public Image hudImage;
    /**
     * Mode 0 timing value, 88 at the start and later set to 24 or 88. It is added into drawRange,
     * and its tenth bounds a second random draw.
     */
    public static int hintTicks;
    /**
     * Mode 0 flag, set when striker finishes its state-2 animation. While it is set, obstacleA
     * runs its 4 → 2/3 → 0 sequence, and the flag clears when that sequence lands.
     */
    public static boolean strikeDone;
    /**
     * Mode 0 target image position and visible height in pixels. targetHeight starts at the full
     * image height and shrinks by a tenth of it each time obstacleA completes a state-2/3
     * sequence; reaching zero or below ends the game in state 18.
     */
    public int targetX;
    public int targetY;
    public int targetHeight;
    public SpriteBank layerA;
    public SpriteBank layerB;
    public Sprite backSprite;
    public Sprite midSprite;
    public Sprite obstacleA;
    public Sprite obstacleB;
    public Sprite striker;
    public Image targetImage;
    /**
     * Mode 1 x position of scrollSprite, stepping by 4 per tick from 0. The stop points 132, 148,
     * 264 and 360 are all multiples of 4, and the equality tests in updateGame depend on that.
     */
    public static int scrollX;
    /**
     * Mode 1 piece counts for the three pieceSprites, each kept between 0 and 4. They start at 1,
     * 3 and 4.
     */
    public static int countA;
    public static int countB;
    public static int countC;
    /**
     * Mode 1 gauge fills, 0..48, matching the 48 px wide gauge frames drawn in paintGame. Reaching
     * 48 ends the round.
     */
    public static int gaugeValue1;
    public static int gaugeValue2;
    public Sprite partner;
    public Sprite rival;
    public Sprite passer;
    public Sprite scrollSprite;
    public Sprite[] pieceSprites;
    public Image bgImage;
    public Image groundImage;
    public Image gaugeImage1;
    public Image gaugeImage2;
    /**
     * Mode 2 spawn interval: a new slot may spawn only when gameTicks is a multiple of
     * spacingCurrent. updateGame sets spacingCurrent to spacingBase - tempoLevel (11 or 7) while
     * no catch is running, and to 27 - tempoLevel (27 or 23) otherwise.
     */
    public static int spacingBase = 11;
    public static int spacingCurrent = 27;
    /**
     * Mode 2 occupancy per lane, 0..2. Lane L's k-th slot is slotSprites[L + k * 3], so lane 1
     * with slotMid 1 uses index 4.
     */
    public int slotLeft;
    public int slotMid;
    public int slotRight;
    public static int spareA;
    public static int spareB;
    /**
     * Mode 2 run of successful hits. paintGame clamps it to 10, and a run of 10 during prompt 43
     * raises tempoLevel to 4.
     */
    public static int comboCount;
    public static int tempoLevel;
    /**
     * Mode 2 meter. It starts at 30; the run is lost at 0 and won at 300. The gauge draws lives /
     * 3 px inside a 100 px frame, so 30 shows 10 px and 300 fills it.
     */
    public static int lives = 30;
    public Image bgImage2;
    public Image gaugeImage3;
    public Sprite rowSprite1;
    public Sprite rowSprite2;
    public Sprite[] slotSprites;
    public Sprite[] catchSprites;
    public Sprite missSprite;
    public Sprite effectSprite;
    public Sprite spriteA;
    public Sprite spriteB;
    public Sprite spriteC;
    public Sprite spriteD;
    /**
     * Mode 3 candidate obstacle states for each lane 0..6. A lane's new obstacle picks one entry
     * of its row at random.
     */
    public static final short[][] spawnTable = {{2, 3}, {3}, {4}, {5, 6, 5}, {10, 11, 9, 7}, {9, 7, 11, 12}, {8, 12}};
    /**
     * Mode 3 y positions of lanes 0..6, in ascending order. The draw-order search in paintGame
     * relies on that order.
     */
    public static final short[] laneY = {187, 204, 221, 238, 260, 280, 300};
    /**
     * Mode 3 horizontal offset for each obstacle state 0..12, copied into laneOffset when an
     * obstacle takes that state. State 13 marks an inactive obstacle and has no entry.
     */
    public static final byte[] laneSize = {18, 17, 13, 12, 11, 11, 11, 5, 6, 4, 4, 3, 3};
    public static int tileWidth;
    public static int groundTileWidth;
    public static int groundTileH;
    public static int minY;
    public static int maxY;
    public static int playerWidth;
    public static int playerHeight2;
    /**
     * Mode 3 scroll speed. Steering into a lane limit sets it to 14, collisions drop it to 2 or 4,
     * and it regains 2 every 5 ticks up to 16.
     */
    public static int speed = 0;
    public static short[] laneOffset;
    public Image tileImage;
    public Image tileImage2;
    public Sprite[] obstacles;
    public Sprite playerSprite;
    public Sprite cloudSprite;
    public SpriteBank spriteBank;
    /**
     * Mode 3 distance in pixels used for the background tiles. It also gates the lower lanes,
     * which only move once it reaches 960.
     */
    public static int scrollDistance;
    public static int startA;
    public static int startB;
    /**
     * Range of ground-tile columns drawn at y 230, with tileStart inclusive and tileEnd exclusive.
     * Equal values draw nothing.
     */
    public static int tileStart;
    public static int tileEnd;
    /**
     * Mode 3 flag that is true while any of lanes 0..3 holds an obstacle in state 0 or 1. It stops
     * a second such obstacle from being chosen.
     */
    public static boolean spawnBlocked = false;
    public static int variantA;
    /**
     * Mode 3 progress along the track. 4000 and 16000 mark the changes of background segments, and
     * the progress bar measures it against trackLength.
     */
    public static int distance;
    /**
     * Each background layer keeps a two-slot ring of {frame index, start x}. segCursor is the slot
     * to refill next and segEnd the x where the next segment begins. A segCursor of -1 means the
     * final segment has been placed.
     */
    public static int[][] segments;
    public static int segCursor;
    public static int segEnd;
    public static int variantB;
    public static int scrollB;
    public static int[][] segmentsB;
    public static int segCursorB;
    public static int segEndB;
    public static int scrollC;
    public static int[][] segmentsC;
    public static int segCursorC;
    public static int segEndC;
    /**
     * Collision timer. A contact raises it by hurtAmount only while it is below hurtAmount, so
     * repeated hits keep it within 4..7. On each tick it is positive it falls by one and the hurt
     * bar fills by one percent. The player is only drawn on even values, so it blinks.
     */
    public static int hurtTimer;
    public static int hurtAmount = 4;
    /**
     * Distance at which the progress marker reaches the finish flag: 16000 plus the width of
     * segment frame 8, minus the 240 px screen width.
     */
    public static int trackLength;
    public int barX;
    public int barY;
    public int barW;
    public int barFill;
    public int barH;
    public Image barImage;
    public Image finishImage;
    public static int finishW;
    public static int finishH;
    public static int finishX;
    public static int finishY;
    /**
     * scrollLimit is where scrolling prompt text starts and where it wraps back to. scrollPos is
     * declared after it, so its static initialiser reads 50. Each minigame resets scrollLimit to
     * gameBackground's height minus 16.
     */
    public static int scrollLimit = 50;
    public static int scrollPos = GameScreen.scrollLimit;
    public static int scrollTimer;
    /**
     * Bit set and count for randomIntUnique. Bit k marks min + k as already drawn since the last
     * reset.
     */
    public static int usedMask;
    public static int usedCount;
    /**
     * Number of entries shown in the game list. It rises as minigames are completed and is stored
     * by persistData.
     */
    public static int unlockCount;
    /**
     * Best scores, indexed by gameMode for modes 0..3. All five entries are saved and cleared
     * together.
     */
    public static int[] scores = new int[5];
    public static int lastSaved = -1;
    public static long soundStartTime = 0L;

    /**
     * Hands the MIDlet to GameBase; all game setup waits for onEvent(0).
     */
    public GameScreen(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Lifecycle hook. Event 0 builds the music player, fonts, strings and saved data; 1 stops music and
     * turns active play into the pause menu; 5 restarts the current state's track; 3 saves. Every
     * event is passed on to GameBase afterwards.
     */
    public void onEvent(int event) {
        if (event == 0) {
            setFrameDelay(100);
            setIdleDelay(1000);
            // Registers eight entries with ids 0..7, the same numbers playMusic passes as the
            // track to music.play.
            music = new MainMenu(this, 10);
            music.addItem(0, 1043, -1, 0);
            music.addItem(1, 1038, -1, 0);
            music.addItem(2, 1039, -1, 0);
            music.addItem(3, 1042, -1, 0);
            music.addItem(4, 1040, 1, 0);
            music.addItem(5, 1041, 1, 0);
            music.addItem(6, 1045, 1, 0);
            music.addItem(7, 1044, -1, 0);
            music.setEnabled(true);
            // drawText picks among these three fonts by its size argument: 1 small, 3 medium, 4
            // large.
            fontSmall = Font.load(Loader.loadFrames(1029));
            fontLarge = Font.load(Loader.loadFrames(1030));
            fontMedium = Font.load(Loader.loadFrames(1026));
            textRenderer = new TextRenderer(this);
            strings = new StringTable(1046);
            splashImage = Loader.getImage(1031);
            random = new Random();
            // modeCount ends at 4, one per minigame, and sizes modeIds.
            modeCount = 0;
            modeCount++;
            modeCount++;
            modeCount++;
            modeCount++;
            modeIds = new int[modeCount];
            // Saved data is read first, and the loop after it then writes the fixed ids 21..24
            // over whatever ids were read. The loop writes four entries per pass, so modeCount
            // must stay a multiple of four.
            persistData(0);
            int index = 0;
            while (index < modeCount) {
                modeIds[index++] = 21;
                modeIds[index++] = 22;
                modeIds[index++] = 23;
                modeIds[index++] = 24;
            }
            Loader.collectGarbage();
        } else if (event == 1) {
            stopMusic();
            // A pause during play (state 15) goes to the pause menu with its sprites, so resuming
            // returns to the same game.
            if (state == 15) {
                selected = 0;
                state = 13;
                initTitleSprites();
                changeState();
            }
        } else if (event != 2) {
            if (event == 5) {
                // Restarts the track that belongs to the visible state: 7 for the intro,
                // gameMode's own track during play, and 6 for the ending panel. paintScreen uses
                // the same mapping after a resize.
                switch (state) {
                    case 2:
                        playMusic(7);
                        break;
                    case 15:
                        playMusic(gameMode);
                        break;
                    case 26:
                        playMusic(6);
                        break;
                    default:
                        break;
                }
            } else if (event == 3) {
                // Event 3 writes unlockCount, the mode ids and the scores to storage.
                persistData(1);
            }
        }
        super.onEvent(event);
    }

    /**
     * One tick: measure elapsed time, poll keys, then run the state logic unless the
     * oversized-display warning is up. Outside play it repaints every tick; in state 15 updateGame
     * calls repaintNow on particular branches instead.
     */
    public void onUpdate() {
        frameTicks = elapsedTicks();
        pollInput();
        if (resizeWarning) {
            return;
        }
        handleInput();
        if (state != 15) {
            repaintNow();
        }
    }

    public final void clearScreen(Graphics graphics) {
        // Fills the whole 240x320 screen with white (0xFFFFFF).
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Splash sequence: the first image shows until tick 30, then a second image until tick 45,
     * when the screen moves to the sound prompt (state 1). The image is centred at x 120 with
     * HCENTER|TOP, and its y is 160 minus half its height.
     */
    public void paintSplash(Graphics graphics) {
        clearScreen(graphics);
        graphics.drawImage(splashImage, 120, 160 - splashImage.getHeight() / 2, 17);
        // The post-increment compares the old count, so the checks run for counts 0..45. State 1
        // is entered at 45, before any later paint could draw the nulled image.
        if (splashTimer++ <= 45) {
            if (splashTimer == 30) {
                splashImage = Loader.getImage(19456);
            }
            if (splashTimer == 45) {
                splashImage = null;
                state = 1;
                changeState();
            }
        }
    }

    /**
     * Scrolling text page for states 7, 10 and 11: a title image at the top, the hint text in a
     * clipped window starting at top, then the arrows. Example: height 277 gives a 242 px window,
     * which holds 22 rows of 11 px lines.
     */
    public void paintList(Graphics graphics, int height, int top) {
        if (titleImage == null) {
            titleImage = Loader.getImage(1035);
        }
        graphics.drawImage(titleImage, 120, 33, 17);
        visibleHeight = height - 35;
        graphics.setClip(0, top, 240, visibleHeight);
        if (hintStringId != -1) {
            drawText(graphics, strings.get(hintStringId), 205, 120, scrollPos, 17, 1);
        }
        graphics.setClip(0, 0, 240, 320);
        // These figures feed handleInput's scroll limits, so they must be computed after drawText
        // has wrapped the current text.
        scrollTotal = textRenderer.getLineHeight() * textRenderer.getLineCount();
        scrollCount = textRenderer.getLineCount();
        visibleRows = visibleHeight / textRenderer.getLineHeight();
        // scrollImage holds two arrows side by side. Clipping shows its right half at x 120 while
        // lines remain below the window, and its left half at x 110 once the text has been
        // scrolled.
        if (scrollCount > visibleRows + scrollOffset) {
            graphics.setClip(120, 290, scrollImage.getWidth() / 2, scrollImage.getHeight());
            graphics.drawImage(scrollImage, 120 - scrollImage.getWidth() / 2, 290, 20);
            graphics.setClip(0, 0, 240, 320);
        }
        if (scrollOffset > 0) {
            graphics.setClip(110, 290, scrollImage.getWidth() / 2, scrollImage.getHeight());
            graphics.drawImage(scrollImage, 110, 290, 20);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Panel screens (states 5, 6, 26, 28, 30): the backdrop frame, the title, a top panel at y 23
     * and a text panel at y 160. The hint text scrolls in an 88 px window from panelTop + 10 =
     * 175, with arrows below and above the panel.
     */
    public void paintTitle(Graphics graphics) {
        clearScreen(graphics);
        backdrop.getFrame(0).paint(graphics);
        if (titleStringId != -1) {
            drawText(graphics, strings.get(titleStringId), 240, 120, titleY + 4, 17, 3);
        }
        graphics.drawImage(panelImage, 120, 23, 17);
        graphics.drawImage(panelImage2, 120, 160, 17);
        visibleHeight = panelHeight - 35;
        graphics.setClip(0, panelTop + 10, 240, visibleHeight);
        if (hintStringId != -1) {
            drawText(graphics, strings.get(hintStringId), panelImage2.getWidth() - 30, 120, scrollPos + 10, 17, 1);
        }
        graphics.setClip(0, 0, 240, 320);
        scrollTotal = textRenderer.getLineHeight() * textRenderer.getLineCount();
        scrollCount = textRenderer.getLineCount();
        visibleRows = visibleHeight / textRenderer.getLineHeight();
        if (scrollCount > visibleRows + scrollOffset) {
            graphics.setClip(120, panelImage2.getHeight() + 160, scrollImage.getWidth() / 2, scrollImage.getHeight());
            graphics.drawImage(scrollImage, 120 - scrollImage.getWidth() / 2, panelImage2.getHeight() + 160, 20);
            graphics.setClip(0, 0, 240, 320);
        }
        if (scrollOffset > 0) {
            graphics.setClip(120, 152, scrollImage.getWidth() / 2, scrollImage.getHeight());
            graphics.drawImage(scrollImage, 120, 152, 20);
            graphics.setClip(0, 0, 240, 320);
        }
        paintFooter(graphics);
    }

    /**
     * Text screens. States 1, 12, 27 and 29 show one centred prompt string at hintY. States 7, 10
     * and 11 set their hint id on every frame and delegate the scrolling body to paintList; state
     * 11 starts its window lower, at y 100.
     */
    public void paintHud(Graphics graphics) {
        clearScreen(graphics);
        backdrop.getFrame(0).paint(graphics);
        if (titleStringId != -1) {
            drawText(graphics, strings.get(titleStringId), 240, 120, titleY - 15, 17, 3);
        }
        switch (state) {
            case 1:
            case 12:
            case 27:
            case 29:
                if (hintStringId != -1) {
                    drawText(graphics, strings.get(hintStringId), 220, 120, hintY, 17, 1);
                }
                break;
            case 7:
                hintStringId = 49;
                hintY = 80;
                paintList(graphics, 277, 40);
                break;
            case 10:
                hintStringId = 51;
                hintY = 80;
                paintList(graphics, 277, 40);
                break;
            case 11:
                hintStringId = 50;
                hintY = 80;
                paintList(graphics, 277, 100);
                break;
            default:
                break;
        }
        paintFooter(graphics);
    }

    /**
     * Main menu (state 3) and settings (state 9). After each move cursorSprite
     * animates in state 2, and when it reaches frame 2 it is snapped back to state 1 at the row's
     * position. advanceSelection only accepts a move while the cursor rests at state 1 frame 3, so
     * the animation paces the input.
     */
    public void paintModeList(Graphics graphics) {
        clearScreen(graphics);
        int spacing = 3;
        if (state != 9) {
            menuBackSprite.paint(graphics);
            menuSprite.advance(frameTicks);
            // The menu intro starts with menuSprite alone. From its frame 8 the other two sprites
            // join, and the labels appear once it passes frame 2.
            if (menuSprite.getFrame() < 8) {
                menuSprite.paint(graphics);
            } else {
                menuSprite.paint(graphics);
                menuSprite2.advance(frameTicks);
                menuSprite2.paint(graphics);
                cursorSprite.advance(frameTicks);
                cursorSprite.paint(graphics);
                if (cursorSprite.getState() == 2 && cursorSprite.getFrame() == 2) {
                    cursorSprite.setState(1);
                    cursorSprite.setY(selected * menuSpacing);
                }
            }
        }
        if (state == 9) {
            titleSprite.paint(graphics);
            cursorSprite.advance(frameTicks);
            cursorSprite.paint(graphics);
            if (cursorSprite.getState() == 2 && cursorSprite.getFrame() == 2) {
                cursorSprite.setState(1);
                cursorSprite.setY((selected + 1) * 30);
            }
        }
        // Draws rows menuFirst..menuLast. In settings the first row (menuFirst - 25 is 0 there)
        // gets the sound on/off string 27 or 28 appended. Settings rows sit at y 119 and 149, with
        // the cursor at (selected + 1) * 30.
        for (int row = 0; row <= menuLast - menuFirst; row++) {
            if (state == 9) {
                if (row == menuFirst - 25) {
                    drawFontText(graphics,
                            new StringBuffer(String.valueOf(strings.get(row + menuFirst))).append(" ")
                                    .append(strings.get(soundOn ? 27 : 28)).toString(),
                            135, menuY + row * menuSpacing, 20, 3);
                } else {
                    drawFontText(graphics, strings.get(row + menuFirst), 135, menuY + row * menuSpacing, 20, 3);
                }
            } else if (menuSprite.getFrame() > 2) {
                drawFontText(graphics, strings.get(row + menuFirst), 145, menuY + row * menuSpacing, 20, 3);
            }
        }
        paintFooter(graphics);
    }

    /**
     * Game selection (state 4). The title sprites animate in the same staged way as the menu, and
     * the cursor settles at y 35 + selected * 25, matching the 25 px row spacing from menuY 124.
     */
    public void paintGameList(Graphics graphics) {
        clearScreen(graphics);
        titleSprite3.advance(frameTicks);
        titleSprite.paint(graphics);
        if (titleSprite3.getFrame() < 8) {
            titleSprite3.paint(graphics);
        } else {
            titleSprite3.paint(graphics);
            titleSprite2.advance(frameTicks);
            titleSprite2.paint(graphics);
            cursorSprite.advance(frameTicks);
            cursorSprite.paint(graphics);
            if (cursorSprite.getState() == 2 && cursorSprite.getFrame() == 2) {
                cursorSprite.setState(1);
                cursorSprite.setY(35 + selected * 25);
            }
        }
        int spacing = 0;
        if (modeCount > 0) {
            // Only the first unlockCount minigames are listed, the same limit
            // advanceSelection(unlockCount - 1) applies in handleInput.
            for (int row = 0; row < unlockCount; row++) {
                int tint = 3;
                drawFontText(graphics, strings.get(modeIds[row]), 132, menuY + row * menuSpacing, 20, 3);
            }
        } else {
            drawFontText(graphics, "NO GAMES INCLUDED", 120, 160, 17, 1);
        }
        paintFooter(graphics);
    }

    /**
     * Drops the menu sprites so their frames can be collected. cursorSprite is kept because every
     * later menu reuses it as the cursor.
     */
    public void releaseMenuSprites() {
        menuBackSprite = null;
        menuSprite = null;
        menuSprite2 = null;
    }

    public void releaseTitleSprites() {
        titleSprite = null;
        titleSprite2 = null;
        titleSprite3 = null;
    }

    /**
     * Builds three sprites on one shared bank, with animation states 3, 2 and 4. paintGameList,
     * paintModeList in state 9 and paintOptions draw them, so this must run before entering state
     * 4, 9 or 13.
     */
    public void initTitleSprites() {
        Frame[] frames = Loader.loadFrames(1028);
        SpriteBank bank = Loader.loadBank(1025);
        bank.setFrames(frames);
        titleSprite = new Sprite();
        titleSprite.setBank(bank);
        titleSprite.setState(3);
        titleSprite.setSpeed(0);
        titleSprite.setX(0);
        titleSprite.setY(0);
        titleSprite2 = new Sprite();
        titleSprite2.setBank(bank);
        titleSprite2.setState(2);
        titleSprite2.setSpeed(0);
        titleSprite2.setX(0);
        titleSprite2.setY(0);
        titleSprite3 = new Sprite();
        titleSprite3.setBank(bank);
        titleSprite3.setState(4);
        titleSprite3.setSpeed(0);
        titleSprite3.setX(0);
        titleSprite3.setY(0);
    }

    /**
     * Builds the main-menu sprites (states 2, 0 and 1 on one bank). It must run before state 3,
     * whose painting dereferences them.
     */
    public void initMenuSprites() {
        Frame[] frames = Loader.loadFrames(17409);
        SpriteBank bank = Loader.loadBank(17408);
        bank.setFrames(frames);
        menuBackSprite = new Sprite();
        menuBackSprite.setBank(bank);
        menuBackSprite.setState(2);
        menuBackSprite.setSpeed(0);
        menuBackSprite.setX(0);
        menuBackSprite.setY(0);
        menuSprite = new Sprite();
        menuSprite.setBank(bank);
        menuSprite.setState(0);
        menuSprite.setSpeed(0);
        menuSprite.setX(0);
        menuSprite.setY(0);
        menuSprite2 = new Sprite();
        menuSprite2.setBank(bank);
        menuSprite2.setState(1);
        menuSprite2.setSpeed(0);
        menuSprite2.setX(0);
        menuSprite2.setY(0);
    }

    /**
     * Intro (state 2). Sprite state 0 loops until select switches it to state 1 in handleInput;
     * when state 1 reaches frame 4, the intro is released and the main menu opens with fresh menu
     * sprites.
     */
    public void paintIntroAnim(Graphics graphics) {
        if (introSprite.getState() == 0) {
            introSprite.advance(frameTicks);
            introSprite.paint(graphics);
        } else {
            introSprite.advance(frameTicks);
            introSprite.paint(graphics);
            if (introSprite.getFrame() == 4) {
                splashImage = null;
                introSprite = null;
                state = 3;
                initMenuSprites();
                changeState();
            }
        }
        paintFooter(graphics);
    }

    /**
     * Records screen: one 40 px block per minigame, with the name from modeIds and the best score
     * 20 px below it.
     */
    public void paintRecords(Graphics graphics) {
        clearScreen(graphics);
        backdrop.getFrame(0).paint(graphics);
        if (titleStringId != -1) {
            drawFontText(graphics, strings.get(titleStringId), 120, titleY, 17, 3);
        }
        for (int row = 0; row < modeCount; row++) {
            int size = 1;
            drawFontText(graphics, strings.get(modeIds[row]), 120, menuY + row * 40, 17, 1);
            drawFontText(graphics, new StringBuffer().append(scores[row]).toString(), 120, 20 + menuY + row * 40, 17, 1);
        }
        paintFooter(graphics);
    }

    /**
     * Pause menu (state 13): rows RESUME, SOUND with on/off, and MENU at menuY + 20 + row * 30
     * (109, 139, 169). The cursor settles at y 20 + 30 * selected.
     */
    public void paintOptions(Graphics graphics) {
        clearScreen(graphics);
        int spacing = 3;
        titleSprite.paint(graphics);
        cursorSprite.advance(frameTicks);
        cursorSprite.paint(graphics);
        if (cursorSprite.getState() == 2 && cursorSprite.getFrame() == 2) {
            cursorSprite.setState(1);
            cursorSprite.setY(20 + menuSpacing * selected);
        }
        for (int row = 0; row < 3; row++) {
            if (row == 1) {
                drawFontText(graphics,
                        new StringBuffer(String.valueOf(menuLabels[1])).append(" ")
                                .append(strings.get(soundOn ? 27 : 28)).toString(),
                        140, menuY + 20 + 1 * menuSpacing, 20, 3);
            } else {
                drawFontText(graphics, menuLabels[row], 140, menuY + 20 + row * menuSpacing, 20, 3);
            }
        }
        paintFooter(graphics);
    }

    /**
     * Draws the active minigame's frame. Every branch ends with the tutorial overlay when a prompt
     * is active, and all four show the same minutes:seconds clock derived from gameTicks.
     */
    public void paintGame(Graphics graphics) {
        switch (gameMode) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                backSprite.paint(graphics);
                layerA.draw(graphics, 0, 0, 0, 0);
                midSprite.paint(graphics);
                // obstacleB is drawn behind striker and obstacleA except in its state 5, when it
                // is drawn over them.
                if (obstacleB.getState() != 5) {
                    obstacleB.paint(graphics);
                }
                striker.paint(graphics);
                obstacleA.paint(graphics);
                if (obstacleB.getState() == 5) {
                    obstacleB.paint(graphics);
                }
                layerB.draw(graphics, 0, 0, 0, 0);
                // only the remaining part of the target image is shown
                graphics.setClip(targetX, targetY - targetHeight + targetImage.getHeight() - targetImage.getHeight() / 10 / 2,
                        targetImage.getWidth(), targetHeight + targetImage.getHeight() / 10 / 2);
                // The clip keeps the bottom targetHeight rows plus one twentieth of the image.
                // With a 100 px image and targetHeight 60, image rows 35..99 are visible.
                graphics.drawImage(targetImage, targetX, targetY, 20);
                graphics.setClip(0, 0, 240, 320);
                layerB.draw(graphics, 1, 0, 0, 0);
                // 300-second limit. A "0" is prefixed because minutes never exceed 5 here, and
                // seconds below 10 get a leading zero, so gameTicks 2950 leaves 300 - 295 = 5 s,
                // shown as "00:05".
                int remaining = 300 - gameTicks / 10;
                int minutes = remaining / 60;
                int seconds = remaining % 60;
                timerFont.drawString(graphics,
                        new StringBuffer("0").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds)
                                .toString(), 184, 292, 20);
                if (messageActive) {
                    paintMessage(graphics);
                    return;
                }
                break;
            }
            case 1: {
                graphics.drawImage(bgImage, 0, 0, 20);
                scrollSprite.draw(graphics, scrollX, 0, 0);
                graphics.drawImage(groundImage, 0, 320 - groundImage.getHeight(), 20);
                partner.paint(graphics);
                rival.paint(graphics);
                for (int row = 0; row < 3; row++) {
                    pieceSprites[row].paint(graphics);
                }
                passer.paint(graphics);
                // rival is painted a second time, above passer and the pieces, for two specific
                // state/frame pairs, so those frames overlap the rest.
                if (rival.getState() == 1 && rival.getFrame() == 1 || rival.getState() == 2 && rival.getFrame() == 4) {
                    rival.paint(graphics);
                }
                // The gauge frames are stacked from the bottom. Each gauge bar sits a third of the
                // way into its frame, 48 px wide and 10 px high, with gaugeValue1 or gaugeValue2
                // as the fill.
                int gaugeY1 = 313 - gaugeImage1.getHeight() - gaugeImage2.getHeight();
                int gaugeY2 = 308 - gaugeImage2.getHeight();
                graphics.drawImage(gaugeImage1, 148 - gaugeImage1.getWidth(), gaugeY1, 20);
                graphics.drawImage(gaugeImage2, 178 - gaugeImage2.getWidth(), gaugeY2, 20);
                drawGauge(graphics, 150, gaugeY1 + gaugeImage1.getHeight() / 3, gaugeValue1, 10, 13238016, 48896);
                graphics.setColor(65280);
                graphics.drawRect(150, gaugeY1 + gaugeImage1.getHeight() / 3, 48, 10);
                drawGauge(graphics, 180, gaugeY2 + gaugeImage2.getHeight() / 3, gaugeValue2, 10, 16748288, 16711680);
                graphics.setColor(16711680);
                graphics.drawRect(180, gaugeY2 + gaugeImage2.getHeight() / 3, 48, 10);
                // Mode 1 runs on a 180-second clock.
                int remaining = 180 - gameTicks / 10;
                int minutes = remaining / 60;
                int seconds = remaining % 60;
                int hudPad = 2;
                int hudY = 320 - hudImage.getHeight() - hudPad;
                graphics.setColor(0);
                graphics.fillRect(-3 + hudImage.getWidth(), hudY - 5 + hudImage.getHeight() / 3, 45, 17);
                graphics.setColor(8421504);
                graphics.drawRect(-3 + hudImage.getWidth(), hudY - 5 + hudImage.getHeight() / 3, 45, 17);
                graphics.drawImage(hudImage, hudPad, hudY, 20);
                timerFont.drawString(graphics,
                        new StringBuffer("0").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds)
                                .toString(), hudPad + hudImage.getWidth() + hudPad, hudY + hudImage.getHeight() / 3, 20);
                if (messageActive) {
                    paintMessage(graphics);
                    return;
                }
                break;
            }
            case 2: {
                graphics.drawImage(bgImage2, 0, 0, 20);
                spriteA.paint(graphics);
                rowSprite2.paint(graphics);
                spriteB.paint(graphics);
                rowSprite1.paint(graphics);
                spriteD.paint(graphics);
                for (int row = 0; row < 3; row++) {
                    // State 15 marks an inactive sprite in mode 2. Such sprites are skipped here
                    // and count as free slots in updateGame's spawning.
                    if (catchSprites[row].getState() != 15) {
                        catchSprites[row].paint(graphics);
                    }
                }
                for (int row = 0; row < 6; row++) {
                    if (slotSprites[row].getState() != 15) {
                        slotSprites[row].paint(graphics);
                    }
                }
                if (missSprite.getState() != 15) {
                    missSprite.paint(graphics);
                }
                if (effectSprite.getState() != 15) {
                    effectSprite.paint(graphics);
                }
                // Draws lives / 3 px of a 100 px bar; lives 30 draws 10 px.
                int gaugeX = 4 + gaugeImage3.getWidth();
                graphics.setColor(0);
                graphics.fillRect(gaugeX, 10, 100, 10);
                drawGauge(graphics, gaugeX, 10, lives / 3, 10, 13238016, 48896);
                graphics.setColor(16777215);
                graphics.drawRect(gaugeX, 10, 100, 10);
                graphics.drawImage(gaugeImage3, 2, 5, 20);
                // The clamp writes back into comboCount, so the game logic sees at most 10 after a
                // paint.
                if (comboCount >= 10) {
                    comboCount = 10;
                }
                if (comboCount < 10) {
                    // Ten bars 4 px apart, with heights 0, 2, ..., 18 on a shared base at y 25;
                    // the first comboCount bars are red. At a full combo spriteC replaces them.
                    for (int bar = 0; bar < 10; bar++) {
                        graphics.setColor(16777215);
                        graphics.fillRect(180 + bar * 4, 55 - bar * 2 - 30, 2, bar * 2);
                        if (bar < comboCount) {
                            graphics.setColor(16711680);
                            graphics.fillRect(180 + bar * 4, 55 - bar * 2 - 30, 2, bar * 2);
                        }
                    }
                } else {
                    spriteC.paint(graphics);
                }
                int remaining = 300 - gameTicks / 10;
                int minutes = remaining / 60;
                int seconds = remaining % 60;
                int boxX = 100;
                int boxY = 207;
                graphics.setColor(0);
                graphics.fillRect(95, 202, 45, 17);
                graphics.setColor(8421504);
                graphics.drawRect(95, 202, 45, 17);
                timerFont.drawString(graphics,
                        new StringBuffer("0").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds)
                                .toString(), boxX, boxY, 20);
                if (messageActive) {
                    paintMessage(graphics);
                    return;
                }
                break;
            }
            case 3: {
                // Background tiles shift left by scrollDistance mod tileWidth, and two extra
                // columns cover the partial tiles at both edges; with 40 px tiles that is 8
                // columns.
                for (int col = 0; col < 240 / tileWidth + 2; col++) {
                    graphics.drawImage(tileImage, -(scrollDistance % tileWidth) + col * tileWidth, 0, 20);
                }
                // Three layers scroll at different rates: segmentsC by scrollC, segmentsB by
                // scrollB once distance reaches 4000, and the front segments by distance. Each
                // layer draws both ring slots at their start x minus its own scroll.
                spriteBank.getFrame(segmentsC[0][0]).draw(graphics, segmentsC[0][1] - scrollC, 180, 0);
                spriteBank.getFrame(segmentsC[1][0]).draw(graphics, segmentsC[1][1] - scrollC, 180, 0);
                if (distance >= 4000) {
                    spriteBank.getFrame(segmentsB[0][0]).draw(graphics, segmentsB[0][1] - scrollB, 180, 0);
                    spriteBank.getFrame(segmentsB[1][0]).draw(graphics, segmentsB[1][1] - scrollB, 180, 0);
                }
                spriteBank.getFrame(segments[0][0]).draw(graphics, segments[0][1] - distance, 180, 0);
                spriteBank.getFrame(segments[1][0]).draw(graphics, segments[1][1] - distance, 180, 0);
                cloudSprite.paint(graphics);
                // lane the player is drawn after, so obstacles overlap correctly
                int hit = -1;
                // hit ends as the last lane whose y is above the player's posY. Because laneY
                // ascends, the player is drawn right after that lane's obstacle, so lower lanes
                // overlap it. Example: posY 230 passes 187, 204 and 221, so hit is 2. A value of
                // -1 means the player is above every lane and is drawn before all obstacles.
                for (int i = 0; i <= 6; i++) {
                    if (playerSprite.posY > laneY[i]) {
                        hit = i;
                    }
                }
                if (hit == -1 && hurtTimer % 2 == 0) {
                    playerSprite.paint(graphics);
                }
                for (int i = 0; i <= 3; i++) {
                    if (obstacles[i].getState() == 13) {
                        if (hit == i && hurtTimer % 2 == 0) {
                            playerSprite.paint(graphics);
                        }
                    } else {
                        obstacles[i].paint(graphics);
                        if (hit == i && hurtTimer % 2 == 0) {
                            playerSprite.paint(graphics);
                        }
                    }
                }
                // Ground tiles lie between lanes 3 and 4 at y 230. A player whose top is below
                // their bottom edge is drawn after them.
                for (int tile = tileStart; tile < tileEnd; tile++) {
                    graphics.drawImage(tileImage2, -(scrollDistance % groundTileWidth) + tile * groundTileWidth, 230, 20);
                }
                if (playerSprite.posY - playerHeight2 >= 230 + groundTileH && hurtTimer % 2 == 0) {
                    playerSprite.paint(graphics);
                }
                for (int i = 4; i <= 6; i++) {
                    if (obstacles[i].getState() == 13) {
                        if (hit == i && hurtTimer % 2 == 0) {
                            playerSprite.paint(graphics);
                        }
                    } else {
                        obstacles[i].paint(graphics);
                        if (hit == i && hurtTimer % 2 == 0) {
                            playerSprite.paint(graphics);
                        }
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 300, 240, 20);
                graphics.setColor(16777215);
                graphics.drawRect(0, 300, 240, 20);
                int remaining = 300 - gameTicks / 10;
                int minutes = remaining / 60;
                int seconds = remaining % 60;
                int clockX = 190;
                int clockPad = 2;
                graphics.setColor(0);
                graphics.fillRect(185, -3 + hudImage.getHeight() / 3, 45, 17);
                graphics.setColor(8421504);
                graphics.drawRect(185, -3 + hudImage.getHeight() / 3, 45, 17);
                graphics.drawImage(hudImage, clockX - hudImage.getWidth() - clockPad, clockPad, 20);
                timerFont.drawString(graphics,
                        new StringBuffer("0").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds)
                                .toString(), clockX, clockPad + hudImage.getHeight() / 3, 20);
                // The marker offset scales distance to the bar span and reaches finishX - barW -
                // barX when distance equals trackLength. Multiplying before dividing keeps
                // precision: a span of 195 at half of trackLength gives 97.
                int progress = (finishX - barW - barX) * distance / trackLength;
                graphics.drawImage(gameBackground, 0, 300, 20);
                // barImage holds two halves, each barW wide. The right half is drawn in full, then
                // the left half is drawn over it, clipped to its top (100 - barFill)%, so a rising
                // barFill reveals the right half from the bottom. Example: barH 20 and barFill 25
                // keep 15 px of the left half.
                graphics.setClip(barX + progress, barY, barW, barH);
                graphics.drawImage(barImage, barX + progress - barW, barY, 20);
                graphics.setClip(0, 0, 240, 320);
                graphics.setClip(barX + progress, barY, barW, barH - barH * barFill / 100);
                graphics.drawImage(barImage, barX + progress, barY, 20);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.setStrokeStyle(1);
                graphics.drawLine(barX, barY + barH, finishX + finishW, barY + barH);
                graphics.drawImage(finishImage, finishX, finishY, 20);
                if (messageActive) {
                    paintMessage(graphics);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Footer: a black strip except in the intro and main menu, then the soft keys. The left key
     * shows the right half of softKeyImage and the right key its left half, each by clipping to
     * half the image width. Both images are loaded on first use.
     */
    public final void paintFooter(Graphics graphics) {
        graphics.setColor(0);
        if (state != 2 && state != 3) {
            graphics.fillRect(0, 301, 240, 19);
        }
        if (softKeyImage == null) {
            softKeyImage = Loader.getImage(15363);
        }
        if (backKeyImage == null) {
            backKeyImage = Loader.getImage(15364);
        }
        graphics.setColor(16777215);
        if (leftKeyId != -1) {
            graphics.setClip(2, 320 - softKeyImage.getHeight() - 2, softKeyImage.getWidth() / 2, softKeyImage.getHeight());
            graphics.drawImage(softKeyImage, 2 - softKeyImage.getWidth() / 2, 320 - softKeyImage.getHeight() - 2, 20);
            graphics.setClip(0, 0, 240, 320);
        }
        if (rightKeyId != -1) {
            if (rightKeyId != 13) {
                graphics.setClip(240 - softKeyImage.getWidth() / 2, 320 - softKeyImage.getHeight() - 2,
                        softKeyImage.getWidth() / 2, softKeyImage.getHeight());
                graphics.drawImage(softKeyImage, 240 - softKeyImage.getWidth() / 2, 320 - softKeyImage.getHeight() - 2, 20);
                graphics.setClip(0, 0, 240, 320);
            } else {
                graphics.drawImage(backKeyImage, 240 - backKeyImage.getWidth(), 320 - backKeyImage.getHeight() - 2, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Loading screen: "LOADING" plus loadingTicks % 4 dots (0..3). Each paint advances
     * loadingTicks and runs loadStateImages, so the asset groups load at ticks 2..16 over
     * successive frames. The 22nd paint resets the count and enters play, whose changeState needs
     * those assets.
     */
    public void paintLoading(Graphics graphics) {
        clearScreen(graphics);
        backdrop.getFrame(0).paint(graphics);
        drawFontText(graphics, new StringBuffer("LOADING").append("...".substring(0, loadingTicks % 4)).toString(),
                85, 160, 20, 3);
        if (loadingTicks <= 20) {
            loadingTicks++;
            loadStateImages();
            return;
        }
        if (loadingTicks > 20) {
            loadingTicks = 0;
            state = 15;
            changeState();
        }
    }

    /**
     * The score is the remaining clock seconds times 100, the same formula handleInput saves in
     * state 25. Example: mode 1 finished at gameTicks 600 scores (180 - 60) * 100 = 12000.
     */
    public void paintScore(Graphics graphics) {
        clearScreen(graphics);
        backdrop.getFrame(0).paint(graphics);
        if (titleStringId != -1) {
            drawText(graphics, strings.get(titleStringId), 240, 120, titleY - 10, 17, 3);
        }
        int score = 0;
        switch (gameMode) {
            case 0:
                score = (300 - gameTicks / 10) * 100;
                break;
            case 1:
                score = (180 - gameTicks / 10) * 100;
                break;
            case 2:
                score = (300 - gameTicks / 10) * 100;
                break;
            case 3:
                score = (300 - gameTicks / 10) * 100;
                break;
            default:
                break;
        }
        drawFontText(graphics, new StringBuffer("SCORE:").append(score).toString(), 120, 160, 17, 1);
        paintFooter(graphics);
    }

    /**
     * Paint dispatch. A display wider than 240 px shows a warning instead and pauses active play
     * the way event 1 does. When the width returns, the state's track restarts once and the flag
     * clears.
     */
    public void paintScreen(Graphics graphics) {
        if (((Displayable) this).getWidth() > 240) {
            resizeWarning = true;
            stopMusic();
            if (state == 15) {
                selected = 0;
                state = 13;
                initTitleSprites();
                changeState();
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 320);
            graphics.setClip(0, 0, 500, 500);
            // The warning text is drawn shifted 80 px to the right on the wider canvas.
            graphics.translate(80, 0);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 500, 500);
            drawFontText(graphics, "The game does not support", 5, 105, 20, 1);
            drawFontText(graphics, "this mode.", 55, 120, 20, 1);
            return;
        }
        if (resizeWarning) {
            switch (state) {
                case 2:
                    playMusic(7);
                    break;
                case 15:
                    playMusic(gameMode);
                    break;
                case 26:
                    playMusic(6);
                    break;
                default:
                    break;
            }
            resizeWarning = false;
        }
        switch (state) {
            case 0:
                paintSplash(graphics);
                return;
            case 1:
            case 7:
            case 10:
            case 11:
            case 12:
            case 27:
            case 29:
                paintHud(graphics);
                return;
            case 2:
                paintIntroAnim(graphics);
                return;
            case 3:
            case 9:
                paintModeList(graphics);
                return;
            case 4:
                paintGameList(graphics);
                return;
            case 5:
            case 6:
            case 26:
            case 28:
            case 30:
                paintTitle(graphics);
                return;
            case 8:
                paintRecords(graphics);
                return;
            case 13:
                paintOptions(graphics);
                return;
            case 14:
                paintLoading(graphics);
                return;
            case 15:
                paintGame(graphics);
                return;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // Result states 17..24 show the frozen game with keyHintSprite's banner animation
                // and the soft keys on top.
                paintGame(graphics);
                keyHintSprite.paint(graphics);
                paintFooter(graphics);
                return;
            case 25:
                paintScore(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Tutorial overlay: gameBackground serves as a panel at the top, and the wrapped prompt is
     * clipped to its height minus 8 and drawn at scrollPos, which scrollMessage moves.
     */
    public void paintMessage(Graphics graphics) {
        if (messageId != -1) {
            graphics.drawImage(gameBackground, 0, 0, 20);
            graphics.setClip(0, 2, 240, gameBackground.getHeight() - 8);
            drawText(graphics, strings.get(messageId), 210, 15, scrollPos, 20, 4);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Moves the prompt text up one line every 20 calls. The first call after a prompt appears
     * (scrollTimer 0) steps at once. Once scrollPos + span - 2 * lineHeight falls below 0, the
     * text jumps back to scrollLimit. Example with 10 px lines, 5 lines and a limit of 34: 34, 24,
     * 14, ..., -26, -36, then back to 34.
     */
    public void scrollMessage() {
        if (scrollTimer % 20 == 0) {
            int step = -textRenderer.getLineHeight();
            int span = textRenderer.getLineHeight() * textRenderer.getLineCount();
            if (scrollPos + step <= scrollLimit && scrollPos + (span - textRenderer.getLineHeight() * 2) >= 0) {
                scrollPos += step;
            } else {
                scrollPos = scrollLimit;
            }
        }
        scrollTimer++;
    }

    /**
     * One tick of the active minigame. Each branch checks its clock, shows and waits on tutorial
     * prompts, advances sprites and applies input. Rounds end by setting a result state (17..24)
     * and calling changeState.
     */
    public void updateGame() {
        // Each steering flag combines two key checks. They are read once, so every rule in this
        // tick sees the same input.
        boolean upActive = isUpPressed() || isUpHeld();
        boolean downActive = isDownPressed() || isDownHeld();
        boolean fireActive = isFirePressed() || isFireHeld();
        switch (gameMode) {
            case 0: {
                // The clock is checked first, so a timed-out round ends even while a prompt is up.
                if (300 - gameTicks / 10 <= 0) {
                    state = 17;
                    changeState();
                    return;
                }
                // Prompt 37 appears at tick 5, and prompt 38 once striker holds the last frame of
                // its state 1. While either is active, the tick returns before anything moves,
                // until that prompt's own key is pressed.
                if (messageId == -1 && gameTicks == 5) {
                    messageId = 37;
                    messageActive = true;
                    scrollTimer = 0;
                    scrollPos = scrollLimit;
                }
                if (messageId == 37 && striker.getState() == 1
                        && striker.getFrame() == striker.getBank().frameCount(1) - 1) {
                    messageId = 38;
                    messageActive = true;
                    scrollTimer = 0;
                    scrollPos = scrollLimit;
                }
                if (messageActive) {
                    scrollMessage();
                    switch (messageId) {
                        case 37:
                            if (!isUpPressed() && !isUpHeld()) {
                                return;
                            }
                            messageActive = false;
                            break;
                        case 38:
                            if (!isFirePressed() && !isFireHeld()) {
                                return;
                            }
                            messageActive = false;
                            break;
                        default:
                            break;
                    }
                }
                // A false result from advance is treated throughout as the current animation
                // having finished, and it triggers the state changes below.
                backSprite.advance(frameTicks);
                midSprite.advance(frameTicks);
                boolean obstacleAOk = obstacleA.advance(frameTicks);
                boolean obstacleBOk = obstacleB.advance(frameTicks);
                // Both obstacles in state 5 form the end sequence. Nothing else updates, and once
                // both animations finish the round ends in state 17.
                if (obstacleA.getState() == 5 && obstacleB.getState() == 5) {
                    if (!obstacleAOk && !obstacleBOk) {
                        state = 17;
                        changeState();
                    }
                    return;
                }
                // striker in state 2, while obstacleA is at state 4 frame 5 or either obstacle is
                // in state 2, starts that end sequence.
                if (striker.getState() == 2 && (obstacleA.getState() == 4 && obstacleA.getFrame() == 5
                        || obstacleA.getState() == 2 || obstacleB.getState() == 2)) {
                    obstacleA.setState(5);
                    obstacleB.setState(5);
                    return;
                }
                // gameTicks only advances past the freezes above, so prompts and the end sequence
                // stop the clock.
                boolean strikerOk = striker.advance(frameTicks);
                gameTicks++;
                if (obstacleB.getState() == 2) {
                    if (striker.getState() == 1) {
                        hintTicks = 24;
                    } else if (striker.getState() == 0) {
                        hintTicks = 88;
                    }
                }
                // About a 1 in 61 chance per tick moves an idle obstacleA to state 1. When that
                // animation finishes, or state 4 finishes without strikeDone, obstacleA returns to
                // 0.
                if (obstacleA.getState() == 0 && randomInt(0, 60) == 30) {
                    obstacleA.setState(1);
                } else if (!obstacleAOk && (obstacleA.getState() == 1 || !strikeDone && obstacleA.getState() == 4)) {
                    obstacleA.setState(0);
                }
                // An idle striker picks state 4 or 5 with about a 1 in 101 chance per tick, and
                // drops back to 0 when that animation finishes.
                if (striker.getState() == 0 && obstacleA.getState() == 0 && randomInt(0, 100) == 50) {
                    striker.setState(4 + randomInt(0, 1));
                } else if (!strikerOk && (striker.getState() == 4 || striker.getState() == 5)) {
                    striker.setState(0);
                }
                // upActive starts striker's state 1 from any idle state. Fire at state 1's last
                // frame moves it to state 2 and records prompt 38 as seen without showing it. With
                // no input, finished animations step 1 → 3 → 0, and finishing state 2 sets
                // strikeDone.
                if (upActive) {
                    if (striker.getState() == 0 || striker.getState() == 4 || striker.getState() == 5) {
                        striker.setState(1);
                    }
                    repaintNow();
                } else if (fireActive) {
                    if (striker.getState() == 1 && striker.getFrame() == striker.getBank().frameCount(1) - 1) {
                        messageId = 38;
                        striker.setState(2);
                    }
                    repaintNow();
                } else if (!strikerOk) {
                    if (striker.getState() == 1) {
                        striker.setState(3);
                    } else if (striker.getState() == 3) {
                        striker.setState(0);
                    }
                    if (striker.getState() == 2) {
                        strikeDone = true;
                        striker.setState(0);
                    }
                }
                // strikeDone drives obstacleA. From 0 or 1 it goes to 4. When 4 finishes it goes
                // to 3 if targetHeight is at most a tenth of the image height, else to 2, and
                // obstacleB follows to 4 or 3, starting at frame 1 if it was in state 2. When 2 or
                // 3 finishes, targetHeight loses a tenth of the image height, so a 100 px image
                // takes ten rounds to reach 0 and end in state 18.
                if (strikeDone) {
                    switch (obstacleA.getState()) {
                        case 0:
                        case 1:
                            obstacleA.setState(4);
                            break;
                        case 2:
                        case 3:
                            if (!obstacleAOk) {
                                targetHeight -= targetImage.getHeight() / 10;
                                if (targetHeight <= 0) {
                                    state = 18;
                                    changeState();
                                    return;
                                }
                                hintTicks = 24;
                                obstacleA.setState(0);
                                strikeDone = false;
                                if (randomInt(0, 1) == 1) {
                                    midSprite.setState(1);
                                }
                            }
                            break;
                        case 4:
                            if (!obstacleAOk) {
                                if (targetHeight <= targetImage.getHeight() / 10) {
                                    obstacleA.setState(3);
                                    if (obstacleB.getState() == 2) {
                                        obstacleB.setState(4);
                                        obstacleB.setFrame(1);
                                    } else {
                                        obstacleB.setState(4);
                                    }
                                } else {
                                    obstacleA.setState(2);
                                    if (obstacleB.getState() == 2) {
                                        obstacleB.setState(3);
                                        obstacleB.setFrame(1);
                                    } else {
                                        obstacleB.setState(3);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (!obstacleBOk && (obstacleB.getState() == 2 || obstacleB.getState() == 4
                        || obstacleB.getState() == 3)) {
                    obstacleB.setState(0);
                }
                // drawRange grows with hintTicks and with targetHeight in tens. hintTicks 24 and
                // targetHeight 40 give 2 + 4 * 24 = 98, and obstacleB then leaves state 0 only
                // when the draw from 0..98 equals 49.
                int drawRange = hintTicks - 24 + 2 + targetHeight / 10 * 24;
                if (targetHeight < targetImage.getHeight() && obstacleA.getState() != 2 && obstacleB.getState() == 0
                        && randomIntUnique(0, drawRange) == drawRange / 2) {
                    obstacleB.setState(1);
                    // A target below half the image height can also push obstacleA to state 4 when
                    // randomInt(0, hintTicks / 10) hits the top of its range: about 1 in 3 for
                    // hintTicks 24 and 1 in 9 for 88.
                    if (targetHeight < targetImage.getHeight() / 2 && randomInt(0, hintTicks / 10) == hintTicks / 10) {
                        obstacleA.setState(4);
                        return;
                    }
                    break;
                }
                // When obstacleB's state-1 animation finishes, it moves to state 2.
                if (!obstacleBOk && obstacleB.getState() == 1) {
                    obstacleB.setState(2);
                    return;
                }
                break;
            }
            case 1: {
                // Mode 1 ends in state 19 when its 180-second clock runs out.
                if (180 - gameTicks / 10 <= 0) {
                    state = 19;
                    changeState();
                    return;
                }
                // Prompts: 39 appears at once, 40 when countA is empty and passer is back in
                // state 2, and 41 when rival reaches state 0. Prompts 39 and 40 wait for a fire
                // key, 41 for upActive's keys.
                if (messageId == -1) {
                    messageId = 39;
                    messageActive = true;
                    scrollTimer = 0;
                    scrollPos = scrollLimit;
                }
                if (messageId == 39 && countA == 0 && passer.getState() == 2) {
                    messageId = 40;
                    messageActive = true;
                    scrollTimer = 0;
                    scrollPos = scrollLimit;
                }
                if (messageId == 40 && rival.getState() == 0) {
                    messageId = 41;
                    messageActive = true;
                    scrollTimer = 0;
                    scrollPos = scrollLimit;
                }
                if (messageActive) {
                    scrollMessage();
                    switch (messageId) {
                        case 39:
                            if (!isFirePressed() && !isFireHeld()) {
                                return;
                            }
                            messageActive = false;
                            break;
                        case 40:
                            if (!isFirePressed() && !isFireHeld()) {
                                return;
                            }
                            messageActive = false;
                            break;
                        case 41:
                            if (!isUpPressed() && !isUpHeld()) {
                                return;
                            }
                            messageActive = false;
                            break;
                        default:
                            break;
                    }
                }
                boolean passerOk = passer.advance(frameTicks);
                boolean rivalOk = rival.advance(frameTicks);
                boolean partnerOk = partner.advance(frameTicks);
                boolean scrollOk = scrollSprite.advance(frameTicks);
                boolean[] pieceOk = new boolean[3];
                // Whenever any piece animation finishes, every piece in its refill state (0, 1 or
                // 2 for pieces 0, 1 and 2) sets its count back to 4.
                for (int i = 0; i < 3; i++) {
                    pieceOk[i] = pieceSprites[i].advance(frameTicks);
                    if (!pieceOk[i]) {
                        if (pieceSprites[0].getState() == 0) {
                            countA = 4;
                        }
                        if (pieceSprites[1].getState() == 1) {
                            countB = 4;
                        }
                        if (pieceSprites[2].getState() == 2) {
                            countC = 4;
                        }
                    }
                }
                // With countA empty, a fire key while scrollSprite is parked in state 3 restarts
                // its run from x 0.
                if (countA == 0 && fireActive && scrollSprite.getState() == 3) {
                    scrollSprite.setState(0);
                    scrollSprite.setX(0);
                    scrollSprite.setY(0);
                    scrollX = 0;
                }
                if (scrollSprite.getState() == 1 && countB < 4 && scrollX == 148 && partner.getState() != 0
                        && scrollSprite.getFrame() == 2) {
                    pieceSprites[1].setState(1);
                    pieceSprites[1].setFrame(countB + 2);
                }
                // The moving scrollSprite stops at x 132 to refill piece 0 (when countA < 4), at
                // 148 for piece 1 (when partner is not in state 0) and at 264 for piece 2 (when
                // rival is not in state 0), and it parks at 360. After a stop animation finishes
                // it moves on, while state 3 stays parked.
                if (scrollSprite.getState() == 0) {
                    scrollX += 4;
                    if (countA < 4 && scrollX == 132) {
                        scrollSprite.setState(1);
                        pieceSprites[0].setState(0);
                    }
                    if (countB < 4 && scrollX == 148 && partner.getState() != 0) {
                        scrollSprite.setState(1);
                    }
                    if (countC < 4 && scrollX == 264 && rival.getState() != 0) {
                        scrollSprite.setState(2);
                        pieceSprites[2].setState(2);
                    }
                    if (scrollX == 360) {
                        scrollSprite.setState(3);
                    }
                } else if (!scrollOk && scrollSprite.getState() != 3) {
                    scrollSprite.setState(0);
                }
                // partner's cycle when an animation finishes: 3 → 4 by chance, 4 → 2, 2 → 0 or 5,
                // 0 → 6, 5/6 → 3. Finishing state 0 delivers countB * 2 into gaugeValue1, so four
                // pieces add 8, and six full deliveries reach 48, which ends the round in state 20
                // by way of state 7. Finishing state 1 ends it in state 19.
                if (!partnerOk) {
                    switch (partner.getState()) {
                        case 0:
                            gaugeValue1 += countB * 2;
                            countB = 0;
                            pieceSprites[1].setState(17);
                            if (gaugeValue1 >= 48) {
                                rival.setState(4);
                                pieceSprites[2].setState(22 + countC);
                                partner.setState(7);
                                gaugeValue1 = 48;
                                return;
                            }
                            partner.setState(6);
                            break;
                        case 1:
                            state = 19;
                            changeState();
                            return;
                        case 2:
                            // The delivery starts only with pieces in hand, with scrollSprite not
                            // stopped at piece 1, and on a coin flip; otherwise partner goes to
                            // state 5.
                            if (countB > 0 && scrollSprite.getState() != 1 && randomInt(0, 1) == 0) {
                                partner.setState(0);
                                pieceSprites[1].setState(29 + countB - 1);
                                break;
                            }
                            partner.setState(5);
                            break;
                        case 3: {
                            // Leaving state 3 becomes likelier as gaugeValue1 rises. A gap of 49
                            // at gauge 0 draws from 0..24, a gap of 9 at gauge 40 draws from 0..4,
                            // and only a 0 moves on.
                            int gap = 48 - gaugeValue1 + 1;
                            if (gap > 0 && randomIntUnique(0, gap / 2) == 0) {
                                partner.setState(4);
                            }
                            break;
                        }
                        case 4:
                            partner.setState(2);
                            if (rival.getState() == 4) {
                                rival.setState(5);
                            }
                            break;
                        case 5:
                        case 6:
                            partner.setState(3);
                            break;
                        case 7:
                            state = 20;
                            changeState();
                            return;
                        default:
                            break;
                    }
                }
                // partner in state 1 holds passer at frame 3 and skips the rest of the tick,
                // including the gameTicks increment.
                if (partner.getState() == 1) {
                    passer.setFrame(3);
                    return;
                }
                // rival's cycle when an animation finishes: 6 → 4, 4 → 5 (by the same gap
                // chance, or at once during prompt 40), 5 → 3, 3 → 7, 7 → 0 or back to 6, 1/2 → 6.
                // Finishing 0 delivers countC * 4 into gaugeValue2, so three full deliveries reach
                // 48, and rival's state 8 then ends the round in state 19.
                if (!rivalOk) {
                    switch (rival.getState()) {
                        case 0:
                            rival.setState(6);
                            gaugeValue2 += countC * 4;
                            countC = 0;
                            pieceSprites[2].setState(22);
                            if (gaugeValue2 >= 48) {
                                partner.setState(3);
                                pieceSprites[1].setState(17 + countB);
                                rival.setState(8);
                                gaugeValue2 = 48;
                                return;
                            }
                            break;
                        case 1:
                        case 2:
                            rival.setState(6);
                            pieceSprites[2].setState(22 + countC);
                            break;
                        case 3:
                            rival.setState(7);
                            break;
                        case 4: {
                            int gap = 48 - gaugeValue1 + 1;
                            if (gap > 0 && randomIntUnique(0, gap / 2) == 0 || messageId == 40) {
                                rival.setState(5);
                            }
                            break;
                        }
                        case 5:
                            rival.setState(3);
                            if (partner.getState() == 3) {
                                partner.setState(4);
                            }
                            break;
                        case 6:
                            rival.setState(4);
                            break;
                        case 7:
                            // State 7 falls back to 6 when piece 2 is empty outside prompt 40, or
                            // when scrollSprite is stopped at piece 2; otherwise it starts the
                            // state-0 delivery.
                            if (countC <= 0 && messageId != 40 || scrollSprite.getState() == 2) {
                                rival.setState(6);
                                break;
                            }
                            rival.setState(0);
                            pieceSprites[2].setState(27);
                            break;
                        case 8:
                            state = 19;
                            changeState();
                            return;
                        default:
                            break;
                    }
                }
                // While passer is in state 0 at frame 3 or 4, partner in state 0 or 2 (or early
                // in state 5), or rival in 0..3 or 7, causes a switch to partner state 1 and
                // rival state 7. That ends the round once partner's state 1 finishes.
                if (passer.getState() == 0 && (passer.getFrame() == 4 || passer.getFrame() == 3)) {
                    switch (partner.getState()) {
                        case 0:
                        case 2:
                            partner.setState(1);
                            rival.setState(7);
                            pieceSprites[2].setState(22 + countC);
                            // falls through
                        case 5:
                            if (partner.getFrame() < 2) {
                                partner.setState(1);
                                rival.setState(7);
                                pieceSprites[2].setState(22 + countC);
                            }
                            break;
                        default:
                            break;
                    }
                    switch (rival.getState()) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 7:
                            partner.setState(1);
                            rival.setState(7);
                            pieceSprites[2].setState(22 + countC);
                            break;
                        default:
                            break;
                    }
                }
                // Holding fire with pieces to pass moves passer from 2 into 0, giving piece 0
                // state 3 + countA - 1. After that it keeps rewinding frame 4 to 3 and sets piece
                // 1 to state 17 plus piece 0's frame minus 3.
                if (fireActive) {
                    if (countA > 0 && countB < 4 && partner.getState() != 0) {
                        if (passer.getState() == 2) {
                            passer.setState(0);
                            pieceSprites[0].setState(3 + countA - 1);
                        } else if (passer.getState() == 0 && passer.getFrame() == 4) {
                            passer.setFrame(3);
                            pieceSprites[1].setState(17 + (pieceSprites[0].getFrame() - 3));
                        }
                    }
                } else if (upActive && passer.getState() != 0) {
                    // upActive moves passer from 2 to 1 and then holds it by rewinding frame 3
                    // to 2. A finished state 0, or without input a finished state 1, returns to 2.
                    if (passer.getState() == 2) {
                        passer.setState(1);
                    } else if (passer.getState() == 1 && passer.getFrame() == 3) {
                        passer.setFrame(2);
                    }
                } else if (!passerOk) {
                    if (passer.getState() == 0) {
                        passer.setState(2);
                        pieceSprites[0].setState(12 + countA);
                    }
                    if (passer.getState() == 1) {
                        passer.setState(2);
                    }
                }
                // On release at frame 4, piece 0's frame minus 3 pieces pass from countA to countB
                // if they fit under 4. Example: frame 5 passes 2, so countA 3 and countB 1 become
                // 1 and 3. With countB at 3, the same 2 do not fit and nothing moves.
                if (countA > 0 && !fireActive && passer.getState() == 0 && passer.getFrame() == 4) {
                    int take = pieceSprites[0].getFrame() - 3;
                    if (countB <= 4 - take && countA >= take) {
                        countB += take;
                        countA -= take;
                    }
                    pieceSprites[0].setState(7 + countA);
                    pieceSprites[1].setState(17 + countB);
                }
                // passer at state 1 frame 2 acts on rival. State 7 becomes 1. State 0 becomes 1
                // before frame 3, becomes 2 at frames 3..4, and at frame 5 or later completes the
                // delivery early.
                if (passer.getState() == 1 && passer.getFrame() == 2) {
                    if (rival.getState() == 7) {
                        rival.setState(1);
                    }
                    if (rival.getState() == 0) {
                        if (rival.getFrame() < 3) {
                            rival.setState(1);
                            pieceSprites[2].setState(22 + countC);
                        } else if (rival.getFrame() < 5) {
                            rival.setState(2);
                            pieceSprites[2].setState(28);
                        } else if (rival.getFrame() >= 5) {
                            rival.setState(1);
                            gaugeValue2 += countC * 4;
                            countC = 0;
                            pieceSprites[2].setState(22);
                            if (gaugeValue2 >= 48) {
                                partner.setState(3);
                                pieceSprites[1].setState(17 + countB);
                                rival.setState(8);
                                gaugeValue2 = 48;
                                return;
                            }
                        }
                    }
                }
                gameTicks++;
                return;
            }
            case 2: {
                // Mode 2 ends in state 21 at the 300-second limit.
                if (300 - gameTicks / 10 <= 0) {
                    state = 21;
                    changeState();
                    return;
                }
                // Prompts 42 and 43 are dismissed by any of the three lane keys.
                if (messageActive) {
                    scrollMessage();
                    switch (messageId) {
                        case 42:
                            if (!isLeftHeld() && !isFireHeld() && !isRightHeld()) {
                                return;
                            }
                            messageActive = false;
                            break;
                        case 43:
                            if (!isLeftHeld() && !isFireHeld() && !isRightHeld()) {
                                return;
                            }
                            messageActive = false;
                            break;
                        default:
                            break;
                    }
                }
                if (!spriteA.advance(frameTicks)) {
                    spriteA.setState(3);
                }
                spriteB.advance(frameTicks);
                spriteC.advance(frameTicks);
                // spriteD advances by a fixed 50 rather than by frameTicks.
                spriteD.advance(50);
                // On about half of the ticks that are multiples of 5, spriteA switches to one of
                // states 5..8, chosen by gameTicks % 4.
                if (randomInt(0, 1) == 0 && gameTicks % 5 == 0) {
                    spriteA.setState(5 + gameTicks % 4);
                }
                // At a full combo, rowSprite1 alternates between states 0 and 1 each time its
                // animation ends; otherwise it stays in 0.
                if (!rowSprite1.advance(frameTicks)) {
                    if (comboCount >= 10) {
                        if (rowSprite1.getState() == 0) {
                            rowSprite1.setState(1);
                        } else {
                            rowSprite1.setState(0);
                        }
                    } else {
                        rowSprite1.setState(0);
                    }
                }
                // missOk records whether effectSprite is still playing. The hit handling below
                // only starts a new effect when it is not.
                boolean missOk = false;
                if (effectSprite.getState() != 15) {
                    missOk = effectSprite.advance(frameTicks);
                    if (!missOk) {
                        effectSprite.setState(15);
                    }
                }
                if (missSprite.getState() != 15 && !missSprite.advance(frameTicks)) {
                    missSprite.setState(15);
                }
                boolean anyCatch = false;
                if (catchSprites[0].getState() != 15 || catchSprites[1].getState() != 15
                        || catchSprites[2].getState() != 15) {
                    anyCatch = true;
                }
                // Spawns one slot when the meter is below 300, no catch is running and the tick
                // falls on the spawn interval. randomIntUnique(0, 2) visits all three lanes before
                // any lane repeats. The slot's state is its lane number, which later selects its
                // key and its catch sprite.
                if (lives < 300 && !anyCatch && gameTicks % spacingCurrent == 0) {
                    int lane = randomIntUnique(0, 2);
                    switch (lane) {
                        case 0:
                            if (slotLeft < 2) {
                                int index = 0 + slotLeft * 3;
                                if (slotSprites[index].getState() == 15) {
                                    slotSprites[index].setState(lane);
                                    slotSprites[index].setSpeed(0);
                                    slotSprites[index].setX(0);
                                    slotSprites[index].setY(0);
                                }
                                slotLeft++;
                            }
                            break;
                        case 1:
                            if (slotMid < 2) {
                                int index = 1 + slotMid * 3;
                                if (slotSprites[index].getState() == 15) {
                                    slotSprites[index].setState(lane);
                                    slotSprites[index].setSpeed(0);
                                    slotSprites[index].setX(0);
                                    slotSprites[index].setY(0);
                                }
                                slotMid++;
                            }
                            break;
                        case 2:
                            if (slotRight < 2) {
                                int index = 2 + slotRight * 3;
                                if (slotSprites[index].getState() == 15) {
                                    slotSprites[index].setState(lane);
                                    slotSprites[index].setSpeed(0);
                                    slotSprites[index].setX(0);
                                    slotSprites[index].setY(0);
                                }
                                slotRight++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Catch sprites run from state 6+L to 9+L and then hide, for lane L. When 9+L
                // ends, the lane's slots held at frame 8 are cleared and each adds to the combo. A
                // penalty catch in state 12+L costs one life per tick while it runs and resets the
                // combo when it ends.
                for (int lane = 0; lane < 3; lane++) {
                    int index = 0;
                    int catchState = catchSprites[lane].getState();
                    if (catchState != 15) {
                        if (!catchSprites[lane].advance(frameTicks)) {
                            switch (catchState) {
                                case 6:
                                    catchSprites[lane].setState(9);
                                    break;
                                case 7:
                                    catchSprites[lane].setState(10);
                                    break;
                                case 8:
                                    catchSprites[lane].setState(11);
                                    break;
                                case 9:
                                    catchSprites[lane].setState(15);
                                    repaintNow();
                                    if (slotSprites[0].getFrame() == 8) {
                                        slotSprites[0].setState(15);
                                        slotLeft--;
                                        comboCount++;
                                    }
                                    if (slotSprites[3].getFrame() == 8) {
                                        slotSprites[3].setState(15);
                                        slotLeft--;
                                        comboCount++;
                                    }
                                    break;
                                case 10:
                                    catchSprites[lane].setState(15);
                                    repaintNow();
                                    if (slotSprites[1].getFrame() == 8) {
                                        slotSprites[1].setState(15);
                                        slotMid--;
                                        comboCount++;
                                    }
                                    if (slotSprites[4].getFrame() == 8) {
                                        slotSprites[4].setState(15);
                                        slotMid--;
                                        comboCount++;
                                    }
                                    break;
                                case 11:
                                    catchSprites[lane].setState(15);
                                    repaintNow();
                                    if (slotSprites[2].getFrame() == 8) {
                                        slotSprites[2].setState(15);
                                        slotRight--;
                                        comboCount++;
                                    }
                                    if (slotSprites[5].getFrame() == 8) {
                                        slotSprites[5].setState(15);
                                        slotRight--;
                                        comboCount++;
                                    }
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                    catchSprites[lane].setState(15);
                                    comboCount = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (catchState) {
                                case 12:
                                case 13:
                                case 14:
                                    lives--;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Pressing a lane key while both of that lane's slots are hidden also counts
                // as a miss.
                if (slotSprites[0].getState() == 15 && slotSprites[3].getState() == 15 && isLeftHeld()) {
                    lives--;
                    comboCount = 0;
                    missSprite.setState(16);
                    repaintNow();
                }
                if (slotSprites[1].getState() == 15 && slotSprites[4].getState() == 15 && isFireHeld()) {
                    lives--;
                    comboCount = 0;
                    missSprite.setState(17);
                    repaintNow();
                }
                if (slotSprites[2].getState() == 15 && slotSprites[5].getState() == 15 && isRightHeld()) {
                    lives--;
                    comboCount = 0;
                    missSprite.setState(18);
                    repaintNow();
                }
                // A slot that finishes its animation untouched was missed: the lane count drops,
                // one life is lost, the combo resets, and the slot is hidden.
                for (int slot = 0; slot < 6; slot++) {
                    int slotState = slotSprites[slot].getState();
                    if (!slotSprites[slot].advance(frameTicks)) {
                        switch (slotState) {
                            case 0:
                                if (slotLeft > 0) {
                                    slotLeft--;
                                    lives--;
                                    comboCount = 0;
                                }
                                break;
                            case 1:
                                if (slotMid > 0) {
                                    slotMid--;
                                    lives--;
                                    comboCount = 0;
                                }
                                break;
                            case 2:
                                if (slotRight > 0) {
                                    slotRight--;
                                    lives--;
                                    comboCount = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        slotSprites[slot].setState(15);
                    } else {
                        // After the first prompt and with no catch running, a running slot at its
                        // launch frame (3 for lane 1, 1 otherwise) may start its lane's catch. The
                        // chance is 1 in 9 at tempo 0 and 1 in 5 at tempo 4, and it is certain
                        // during prompt 42.
                        if (messageId != -1 && !anyCatch
                                && (slotState == 1 && slotSprites[slot].getFrame() == 3
                                        || slotState != 1 && slotSprites[slot].getFrame() == 1)
                                && (randomInt(0, 8 - tempoLevel) == 0 || messageId == 42)) {
                            catchSprites[slotState].setState(6 + slotState);
                            catchSprites[slotState].setSpeed(0);
                            catchSprites[slotState].setX(0);
                            catchSprites[slotState].setY(0);
                        }
                        // A slot reaching frame 9 while its catch is in 9+L turns that catch into
                        // the penalty state 12+L, keeping the catch's current frame.
                        if (slotSprites[slot].getFrame() == 9 && catchSprites[slotState].getState() == 9 + slotState) {
                            int frame = catchSprites[slotState].getFrame();
                            catchSprites[slotState].setState(12 + slotState);
                            catchSprites[slotState].setFrame(frame);
                            catchSprites[slotState].setSpeed(0);
                            catchSprites[slotState].setX(0);
                            catchSprites[slotState].setY(0);
                            repaintNow();
                        }
                        // Frame 8 is the hit window. The first window shows prompt 42, and a
                        // window with a catch running during prompt 42 moves to prompt 43. The
                        // lane key (isLeftHeld, isFireHeld, isRightHeld for lanes 0..2)
                        // then gains a life. With no catch running, the slot clears at once with
                        // effect 3+L. With a catch running, the slot is held at frame 8 for the
                        // catch to clear, with effect 19+L if none is playing.
                        if (slotSprites[slot].getFrame() == 8) {
                            if (messageId == -1) {
                                messageId = 42;
                                messageActive = true;
                                scrollTimer = 0;
                                scrollPos = scrollLimit;
                            }
                            if (messageId == 42 && catchSprites[slotState].getState() != 15) {
                                messageId = 43;
                                messageActive = true;
                                scrollTimer = 0;
                                scrollPos = scrollLimit;
                            }
                            switch (slotState) {
                                case 0:
                                    if (isLeftHeld()) {
                                        if (catchSprites[slotState].getState() == 15) {
                                            lives++;
                                            comboCount++;
                                            effectSprite.setState(3);
                                            slotSprites[slot].setState(15);
                                            slotLeft--;
                                            repaintNow();
                                            break;
                                        }
                                        lives++;
                                        slotSprites[slot].setFrame(8);
                                        if (!missOk) {
                                            effectSprite.setState(19);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (isFireHeld()) {
                                        if (catchSprites[slotState].getState() == 15) {
                                            lives++;
                                            comboCount++;
                                            effectSprite.setState(4);
                                            slotSprites[slot].setState(15);
                                            slotMid--;
                                            repaintNow();
                                            break;
                                        }
                                        lives++;
                                        slotSprites[slot].setFrame(8);
                                        if (!missOk) {
                                            effectSprite.setState(20);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (isRightHeld()) {
                                        if (catchSprites[slotState].getState() == 15) {
                                            lives++;
                                            comboCount++;
                                            effectSprite.setState(5);
                                            slotSprites[slot].setState(15);
                                            slotRight--;
                                            repaintNow();
                                            break;
                                        }
                                        lives++;
                                        slotSprites[slot].setFrame(8);
                                        if (!missOk) {
                                            effectSprite.setState(21);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Pressing a lane key outside the hit window costs one life, resets
                            // the combo and plays miss animation 16+L.
                            switch (slotState) {
                                case 0:
                                    if (isLeftHeld()) {
                                        lives--;
                                        comboCount = 0;
                                        missSprite.setState(16);
                                        repaintNow();
                                    }
                                    break;
                                case 1:
                                    if (isFireHeld()) {
                                        lives--;
                                        comboCount = 0;
                                        missSprite.setState(17);
                                        repaintNow();
                                    }
                                    break;
                                case 2:
                                    if (isRightHeld()) {
                                        lives--;
                                        comboCount = 0;
                                        missSprite.setState(18);
                                        repaintNow();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The spawn interval shortens while no catch is running: 11 at tempo 0 and 7 at
                // tempo 4, against 27 or 23 otherwise.
                if (!anyCatch) {
                    spacingCurrent = spacingBase - tempoLevel;
                } else {
                    spacingCurrent = 27 - tempoLevel;
                }
                gameTicks++;
                // A combo of 10 under prompt 43 raises the tempo to 4 and switches the crowd
                // sprites. A broken combo, or any prompt other than 43, drops it back to 0.
                if (messageId == 43 && tempoLevel == 0 && comboCount == 10) {
                    tempoLevel = 4;
                    spacingCurrent = 27 - tempoLevel;
                    if (spriteB.getState() == 3) {
                        spriteB.setState(2);
                        rowSprite2.setState(1);
                        spriteC.setState(4);
                    }
                }
                if (comboCount == 0 || messageId != 43) {
                    tempoLevel = 0;
                    spriteB.setState(3);
                    rowSprite2.setState(0);
                    spriteC.setState(0);
                }
                // Starting from 30, the player needs a net gain of 270 lives to win (state 22);
                // running out ends in state 21.
                if (lives <= 0) {
                    state = 21;
                    changeState();
                    return;
                }
                if (lives >= 300) {
                    state = 22;
                    changeState();
                    return;
                }
                break;
            }
            case 3: {
                // Prompt 44 is shown once at the start and is dismissed by either steering
                // direction.
                if (messageId == -1) {
                    messageId = 44;
                    messageActive = true;
                    scrollTimer = 0;
                    scrollPos = scrollLimit;
                }
                if (messageActive) {
                    scrollMessage();
                    switch (messageId) {
                        case 44:
                            if (!isUpPressed() && !isUpHeld() && !isDownPressed() && !isDownHeld()) {
                                return;
                            }
                            messageActive = false;
                            break;
                        default:
                            break;
                    }
                }
                if (300 - gameTicks / 10 <= 0) {
                    state = 23;
                    changeState();
                    return;
                }
                // distance advances by speed / 2 + 2 per tick: 9 at speed 14, 10 at 16.
                distance += speed / 2 + 2;
                // When the front layer comes within a screen width of segEnd, the slot at
                // segCursor is reused at segEnd. Below 4000 it alternates frames 2 and 3, below
                // 16000 it cycles frames 4..7, and after that frame 8 closes the track and
                // segCursor becomes -1. The next time distance comes within 240 of segEnd, the run
                // ends in state 24.
                if (distance >= segEnd - 240) {
                    if (segCursor == -1) {
                        state = 24;
                        changeState();
                        return;
                    }
                    if (distance < 4000) {
                        segments[segCursor][1] = segEnd;
                        segments[segCursor][0] = 2 + segCursor;
                        segCursor = 1 - segCursor;
                        segEnd += spriteBank.getFrame(2 + segCursor).width;
                    } else if (distance < 16000) {
                        segments[segCursor][1] = segEnd;
                        segments[segCursor][0] = 4 + variantA;
                        segCursor = 1 - segCursor;
                        if (variantA < 3) {
                            variantA++;
                        } else {
                            variantA = 0;
                        }
                        segEnd += spriteBank.getFrame(4 + variantA).width;
                    } else {
                        segments[segCursor][1] = segEnd;
                        segments[segCursor][0] = 8;
                        segCursor = -1;
                        segEnd += spriteBank.getFrame(8).width;
                    }
                }
                // Once distance reaches 4000, the middle layer moves at speed / 2, cycling frames
                // 9..11.
                if (distance >= 4000) {
                    scrollB += speed / 2;
                    if (scrollB >= segEndB - 240) {
                        segmentsB[segCursorB][1] = segEndB;
                        segmentsB[segCursorB][0] = 9 + variantB;
                        segCursorB = 1 - segCursorB;
                        if (variantB < 2) {
                            variantB++;
                        } else {
                            variantB = 0;
                        }
                        segEndB += spriteBank.getFrame(9 + variantB).width;
                    }
                }
                // The far layer always moves 2 px per tick, using frames 14/15 before distance
                // 4000 and 16/17 after.
                scrollC += 2;
                if (scrollC >= segEndC - 240) {
                    if (distance < 4000) {
                        segmentsC[segCursorC][1] = segEndC;
                        segmentsC[segCursorC][0] = 14 + segCursorC;
                        segCursorC = 1 - segCursorC;
                        segEndC += spriteBank.getFrame(14 + segCursorC).width;
                    } else {
                        segmentsC[segCursorC][1] = segEndC;
                        segmentsC[segCursorC][0] = 16 + segCursorC;
                        segCursorC = 1 - segCursorC;
                        segEndC += spriteBank.getFrame(16 + segCursorC).width;
                    }
                }
                // The cloud rises 2 px per tick while its depth grows by 2. It is placed back at y
                // 80 with depth -60 only during the first 50 ticks.
                if (cloudSprite.posY > 0) {
                    cloudSprite.advance(frameTicks);
                    cloudSprite.depth += 2;
                    cloudSprite.posY -= 2;
                } else if (gameTicks < 50) {
                    cloudSprite.depth = -60;
                    cloudSprite.posY = 80;
                }
                // Past scrollDistance 960 the ground strip changes by one column per tick:
                // tileStart falls to 0, then tileEnd falls to -80. Then both restart at 240 /
                // groundTileWidth + 2 (8 for 36 px tiles), an empty range from which tileStart
                // counts down again.
                if (scrollDistance > 960) {
                    if (tileStart > 0) {
                        tileStart--;
                    } else if (tileEnd > -80) {
                        tileEnd--;
                    } else {
                        tileStart = 240 / groundTileWidth + 2;
                        tileEnd = 240 / groundTileWidth + 2;
                    }
                }
                // upActive moves the player up 3 px per tick until minY, and downActive moves
                // it down until maxY 300; at either limit speed is set to 14. Animation state 2 is
                // used for up, 1 for down and 0 otherwise, and it is only set when it changes, so
                // a running animation is not restarted.
                int playerAnim = playerSprite.getState();
                if (upActive) {
                    if (playerSprite.posY > minY) {
                        playerSprite.posY -= 3;
                    } else {
                        speed = 14;
                        playerSprite.posY = (short) minY;
                    }
                    if (playerAnim != 2) {
                        playerSprite.setState(2);
                    }
                } else if (downActive) {
                    if (playerSprite.posY < maxY) {
                        playerSprite.posY += 3;
                    } else {
                        speed = 14;
                        playerSprite.posY = (short) maxY;
                    }
                    if (playerAnim != 1) {
                        playerSprite.setState(1);
                    }
                } else {
                    repaintNow();
                    if (playerAnim != 0) {
                        playerSprite.setState(0);
                    }
                }
                // speed gains 2 on every fifth tick while it is below 16, so climbing from 2 to 16
                // takes up to 35 ticks.
                if (speed < 16 && gameTicks % 5 == 0) {
                    speed += 2;
                }
                int halfSpeed = speed / 2;
                // The ground scroll moves at least 4 px per tick.
                scrollDistance += halfSpeed < 4 ? 4 : halfSpeed;
                // The player's animation runs at half rate up to speed 12, rising to full rate at
                // speed 16.
                playerSprite.advance(frameTicks - (speed < 12 ? frameTicks / 2 : (16 - speed) * frameTicks / 8));
                Bounds playerBounds = new Bounds();
                playerSprite.getBounds(playerBounds);
                // collision with the visible ground tiles
                if (playerBounds.intersects(tileStart * groundTileWidth, 230 + groundTileH / 2,
                        (tileEnd - tileStart + 1) * groundTileWidth, groundTileH / 2)) {
                    // The strip tested above is the lower half of the ground tiles. A player whose
                    // top is above that half is pushed up 3 px per tick, with speed 14, or 2 once
                    // its bottom passes a quarter of the tile height. Otherwise it is placed with
                    // its top 2 px below the tiles, with speed 14, or 2 when its top was within
                    // the upper three quarters. Either way the hurt timer starts.
                    if (playerSprite.posY - playerHeight2 < 230 + groundTileH / 2) {
                        speed = 14;
                        if (playerSprite.posY >= 230 + groundTileH / 4) {
                            speed = 2;
                        }
                        if (playerSprite.posY != (short) (230 + groundTileH / 2 - 2)) {
                            playerSprite.posY -= 3;
                        }
                        if (hurtTimer < hurtAmount) {
                            hurtTimer += hurtAmount;
                        }
                    } else {
                        speed = 14;
                        if (playerSprite.posY - playerHeight2 <= 230 + groundTileH * 3 / 4) {
                            speed = 2;
                        }
                        playerSprite.posY = (short) (230 + groundTileH + playerHeight2 + 2);
                        if (hurtTimer < hurtAmount) {
                            hurtTimer += hurtAmount;
                        }
                    }
                }
                // spawnBlocked ends true if any of lanes 0..3 has an obstacle in state 0 or 1, and
                // false otherwise; the break keeps a later lane from clearing it.
                for (int i = 0; i <= 3; i++) {
                    if (obstacles[i].getState() <= 1) {
                        spawnBlocked = true;
                        break;
                    }
                    spawnBlocked = false;
                }
                // Active obstacles advance and are placed from their baseX, their laneOffset and
                // the current speed. Lanes 4..6 only start once scrollDistance reaches 960.
                // Example: lane 2 with laneOffset 13 at speed 14 sits at baseX + 13 - 14 + 1.
                for (int i = 0; i <= 6; i++) {
                    if (obstacles[i].getState() != 13 && (scrollDistance >= 960 || i < 4)) {
                        obstacles[i].advance(frameTicks);
                        if (i < 4) {
                            obstacles[i].setX(obstacles[i].baseX + laneOffset[i] - speed + (laneOffset[i] < 16 ? 3 - i : 3));
                        } else {
                            obstacles[i].setX(obstacles[i].baseX - laneOffset[i] - speed);
                        }
                        Bounds obstacleBounds = new Bounds();
                        obstacles[i].getBounds(obstacleBounds);
                        // On overlap the player is pushed 2 px per tick away from the obstacle: up
                        // if it is above it, down otherwise, and always up in lane 6. The hurt
                        // timer starts. Speed drops to 2, or to 4 in lanes 0..3 when the player's
                        // depth is not below the obstacle's.
                        if (obstacleBounds.overlaps(playerBounds)) {
                            if (playerSprite.posY < obstacles[i].posY) {
                                if (playerSprite.posY != (short) (obstacles[i].posY - obstacleBounds.height - 1)) {
                                    playerSprite.posY -= 2;
                                }
                                if (hurtTimer < hurtAmount) {
                                    hurtTimer += hurtAmount;
                                }
                            } else {
                                if (i == 6) {
                                    if (playerSprite.posY != (short) (obstacles[i].posY - obstacleBounds.height - 1)) {
                                        playerSprite.posY -= 2;
                                    }
                                } else if (playerSprite.posY != (short) (obstacles[i].posY + playerHeight2 + 1)) {
                                    playerSprite.posY += 2;
                                }
                                if (hurtTimer < hurtAmount) {
                                    hurtTimer += hurtAmount;
                                }
                            }
                            if (i < 4) {
                                if (playerSprite.depth < obstacles[i].depth) {
                                    speed = 2;
                                } else {
                                    speed = 4;
                                }
                            } else {
                                speed = 2;
                            }
                        }
                        // An obstacle in lanes 0..3 that leaves the screen is replaced in a
                        // randomly drawn inactive lane (state 13) among 0..3, and is then set
                        // inactive itself. The draw loops until it finds an inactive lane, so
                        // another one must exist. If spawning is not blocked and the player is not
                        // in the 15 px above that lane, the new obstacle uses pattern 0 or 1 and
                        // enters from the left at -10 minus the frame width; other patterns enter
                        // from the right at 240 + i.
                        if (i < 4 && (obstacles[i].getX() < -obstacles[i].getFrameWidth(0) * 2 || obstacles[i].getX() > 240)) {
                            int replace = -1;
                            while (replace == -1) {
                                replace = randomIntUnique(0, 3);
                                if (obstacles[replace].getState() != 13) {
                                    replace = -1;
                                    continue;
                                }
                                int pattern = spawnTable[replace][randomInt(0, spawnTable[replace].length - 1)];
                                if (!spawnBlocked && !playerBounds.intersects(0, laneY[replace] - 15, 240, 15)) {
                                    pattern = randomInt(0, 1);
                                    spawnBlocked = true;
                                }
                                obstacles[replace].setState(pattern);
                                laneOffset[replace] = laneSize[pattern];
                                if (pattern != 1 && pattern != 0) {
                                    obstacles[replace].setX(240 + i);
                                } else {
                                    obstacles[replace].setX(-10 - obstacles[i].getFrameWidth(0));
                                }
                                obstacles[replace].setY(laneY[replace]);
                                obstacles[i].setState(13);
                            }
                        }
                        // Lanes 4..6 are recycled the same way among themselves, always entering
                        // at x 480.
                        if (i >= 4 && obstacles[i].getX() < -obstacles[i].getFrameWidth(0) * 2) {
                            int replace = -1;
                            while (replace == -1) {
                                replace = randomIntUnique(4, 6);
                                if (obstacles[replace].getState() != 13) {
                                    replace = -1;
                                    continue;
                                }
                                short pattern = spawnTable[replace][randomInt(0, spawnTable[replace].length - 1)];
                                obstacles[replace].setState(pattern);
                                laneOffset[replace] = laneSize[pattern];
                                obstacles[replace].setX(480);
                                obstacles[replace].setY(laneY[replace]);
                            }
                            obstacles[i].setState(13);
                        }
                    }
                }
                // Each hurt tick adds one percent to the bar, and a full bar ends the run in state
                // 23, so 100 ticks of contact in total lose it.
                gameTicks++;
                if (hurtTimer > 0) {
                    hurtTimer--;
                    barFill++;
                    if (barFill >= 100) {
                        state = 23;
                        changeState();
                        return;
                    }
                    break;
                }
                hurtTimer = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Puts the main-menu sprites in their settled pose: menuSprite at frame 12, so the labels and
     * other sprites show at once, and the cursor at state 1 frame 3, so advanceSelection accepts
     * input. The cursor is placed at y selected * 25. Used when returning to the menu, after
     * initMenuSprites.
     */
    public void changeSpriteStates() {
        menuBackSprite.setState(2);
        menuSprite.setState(0);
        menuSprite.setFrame(12);
        menuSprite2.setState(1);
        menuSprite2.setFrame(0);
        cursorSprite.setState(1);
        cursorSprite.setFrame(3);
        cursorSprite.setY(selected * 25);
    }

    /**
     * Per-tick state logic. select (isStarPressed or isFirePressed), back (isSoftRightPressed) and
     * the two scroll flags are read once. Menus turn selected into a target state, text screens
     * scroll by whole lines, play delegates to updateGame, and result states wait for
     * keyHintSprite's animation to finish before accepting a key.
     */
    public void handleInput() {
        boolean select = isStarPressed() || isFirePressed();
        boolean back = isSoftRightPressed();
        boolean scrollUp = isUpPressed();
        boolean scrollDown = isDownPressed();
        switch (state) {
            case 1:
                if (select) {
                    soundOn = true;
                    state = 2;
                    changeState();
                    return;
                }
                if (back) {
                    soundOn = false;
                    state = 2;
                    changeState();
                    return;
                }
                break;
            case 2:
                if (select && introSprite.getState() == 0) {
                    introSprite.setState(1);
                    introSprite.setSpeed(0);
                    introSprite.setX(0);
                    introSprite.setY(0);
                    return;
                }
                break;
            case 3:
                // Main menu rows 0..6 lead to states 5, 7, 9, 8, 11, 10 and 12. The settings
                // screen also needs the title sprites.
                advanceSelection(menuLast - menuFirst);
                if (select) {
                    switch (selected + 14) {
                        case 14:
                            state = 5;
                            releaseMenuSprites();
                            changeState();
                            return;
                        case 15:
                            state = 7;
                            releaseMenuSprites();
                            changeState();
                            return;
                        case 16:
                            state = 9;
                            releaseMenuSprites();
                            initTitleSprites();
                            changeState();
                            return;
                        case 17:
                            state = 8;
                            releaseMenuSprites();
                            changeState();
                            return;
                        case 18:
                            releaseMenuSprites();
                            state = 11;
                            changeState();
                            return;
                        case 19:
                            releaseMenuSprites();
                            state = 10;
                            changeState();
                            return;
                        case 20:
                            releaseMenuSprites();
                            state = 12;
                            changeState();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 4:
                // The selected row is looked up in modeIds to pick gameMode. The last minigame
                // gets an extra panel (state 30) before the common briefing (state 28).
                advanceSelection(unlockCount - 1);
                if (select) {
                    if (modeCount > 0) {
                        switch (modeIds[selected]) {
                            case 21:
                                gameMode = 0;
                                break;
                            case 22:
                                gameMode = 1;
                                break;
                            case 23:
                                gameMode = 2;
                                break;
                            case 24:
                                gameMode = 3;
                                break;
                            default:
                                break;
                        }
                        if (gameMode == 3) {
                            state = 30;
                        } else {
                            state = 28;
                        }
                        releaseMenuSprites();
                        changeState();
                        return;
                    }
                    break;
                }
                if (back) {
                    state = 3;
                    initMenuSprites();
                    selected = 0;
                    changeSpriteStates();
                    changeState();
                    return;
                }
                break;
            case 5:
                // Select moves on and drops the panel images, but the scroll checks below still
                // run in the same tick, against the new state's figures.
                if (select) {
                    panelImage = null;
                    panelImage2 = null;
                    scrollImage = null;
                    state = 6;
                    changeState();
                }
                // Scrolling moves scrollPos by one line height. Scrolling down stops when no lines
                // remain below the window, and scrolling up stops at offset 0.
                if (scrollDown) {
                    if (scrollCount > visibleRows + scrollOffset) {
                        scrollOffset++;
                        scrollPos -= textRenderer.getLineHeight();
                        return;
                    }
                    break;
                }
                if (scrollUp && scrollOffset > 0) {
                    scrollOffset--;
                    scrollPos += textRenderer.getLineHeight();
                    return;
                }
                break;
            case 6:
                if (select) {
                    panelImage = null;
                    panelImage2 = null;
                    scrollImage = null;
                    selected = 0;
                    state = 4;
                    initTitleSprites();
                    // The cursor is placed at y 35 to match paintGameList's 35 + selected * 25 for
                    // row 0.
                    cursorSprite.setState(1);
                    cursorSprite.setY(35);
                    changeState();
                }
                if (scrollDown) {
                    if (scrollCount > visibleRows + scrollOffset) {
                        scrollOffset++;
                        scrollPos -= textRenderer.getLineHeight();
                        return;
                    }
                    break;
                }
                if (scrollUp && scrollOffset > 0) {
                    scrollOffset--;
                    scrollPos += textRenderer.getLineHeight();
                    return;
                }
                break;
            case 7:
            case 8:
            case 10:
            case 11:
                if (scrollDown) {
                    if (scrollCount > visibleRows + scrollOffset) {
                        scrollOffset++;
                        scrollPos -= textRenderer.getLineHeight();
                        return;
                    }
                    break;
                }
                if (scrollUp) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                        scrollPos += textRenderer.getLineHeight();
                        return;
                    }
                    break;
                }
                if (back) {
                    // titleImage is dropped on leaving, so paintList loads it again next time.
                    titleImage = null;
                    state = 3;
                    initMenuSprites();
                    selected = 0;
                    changeSpriteStates();
                    changeState();
                    return;
                }
                break;
            case 9:
                advanceSelection(menuLast - menuFirst);
                if (select) {
                    // Settings rows: row 0 toggles sound, and row 1 opens the score reset
                    // confirmation (state 27).
                    switch (selected + 25) {
                        case 25:
                            soundOn = !soundOn;
                            return;
                        case 26:
                            state = 27;
                            changeState();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (back) {
                    state = 3;
                    initMenuSprites();
                    selected = 0;
                    changeSpriteStates();
                    changeState();
                    return;
                }
                break;
            case 12:
                if (select) {
                    // Saves before handing over to setScreen(3).
                    persistData(1);
                    setScreen(3);
                    return;
                }
                if (back) {
                    state = 3;
                    initMenuSprites();
                    selected = 0;
                    changeSpriteStates();
                    changeState();
                    return;
                }
                break;
            case 13:
                // Pause menu. RESUME sets state 15 without calling changeState, so the running
                // game keeps its state instead of being reinitialised. MENU drops the minigame's
                // assets. advanceSelection still runs on the tick a row is selected.
                if (select) {
                    switch (selected) {
                        case 0:
                            state = 15;
                            playMusic(gameMode);
                            releaseTitleSprites();
                            break;
                        case 1:
                            soundOn = !soundOn;
                            break;
                        case 2:
                            releaseStateImages();
                            selected = 0;
                            state = 3;
                            initMenuSprites();
                            changeSpriteStates();
                            changeState();
                            break;
                        default:
                            break;
                    }
                }
                advanceSelection(2);
                return;
            case 15:
                // back pauses, but updateGame still runs once on this tick.
                if (back) {
                    selected = 0;
                    state = 13;
                    initTitleSprites();
                    changeState();
                }
                updateGame();
                return;
            case 17:
                // Result states accept keys only after keyHintSprite's banner finishes. In states
                // 17, 19, 21 and 23, select replays the minigame through changeState with its
                // assets kept, and back releases them for the main menu. States 18, 20, 22 and 24
                // go on to the score screen.
                if (!keyHintSprite.advance(frameTicks)) {
                    if (select) {
                        state = 15;
                        changeState();
                        return;
                    }
                    if (back) {
                        releaseStateImages();
                        state = 3;
                        initMenuSprites();
                        changeSpriteStates();
                        changeState();
                        return;
                    }
                }
                break;
            case 18:
                if (!keyHintSprite.advance(frameTicks) && select) {
                    releaseStateImages();
                    state = 25;
                    changeState();
                    return;
                }
                break;
            case 19: {
                boolean keyOk = keyHintSprite.advance(frameTicks);
                // The mode 1 sprites keep animating under this banner.
                rival.advance(frameTicks);
                partner.advance(frameTicks);
                if (!keyOk) {
                    if (select) {
                        state = 15;
                        changeState();
                        return;
                    }
                    if (back) {
                        releaseStateImages();
                        selected = 0;
                        state = 3;
                        initMenuSprites();
                        changeSpriteStates();
                        changeState();
                        return;
                    }
                }
                break;
            }
            case 20:
                if (!keyHintSprite.advance(frameTicks) && select) {
                    releaseStateImages();
                    state = 25;
                    changeState();
                    return;
                }
                break;
            case 21:
                if (!keyHintSprite.advance(frameTicks)) {
                    if (select) {
                        state = 15;
                        changeState();
                        return;
                    }
                    if (back) {
                        releaseStateImages();
                        selected = 0;
                        state = 3;
                        initMenuSprites();
                        changeSpriteStates();
                        changeState();
                        return;
                    }
                }
                break;
            case 22:
                if (!keyHintSprite.advance(frameTicks) && select) {
                    releaseStateImages();
                    state = 25;
                    changeState();
                    return;
                }
                break;
            case 23:
                if (!keyHintSprite.advance(frameTicks)) {
                    if (select) {
                        state = 15;
                        changeState();
                        return;
                    }
                    if (back) {
                        releaseStateImages();
                        selected = 0;
                        state = 3;
                        initMenuSprites();
                        changeSpriteStates();
                        changeState();
                        return;
                    }
                }
                break;
            case 24:
                if (!keyHintSprite.advance(frameTicks)) {
                    if (select) {
                        releaseStateImages();
                        state = 25;
                        changeState();
                        return;
                    }
                    break;
                }
                // At banner frame 3 the closing scene is set up: the player goes to lane 0 at x
                // 40, and the active obstacles of lanes 0..3 move to lanes 1, 2, ... at x 240 and
                // 220 alternately.
                if (keyHintSprite.getFrame() == 3) {
                    playerSprite.setY(laneY[0]);
                    playerSprite.setX(40);
                    int lane = 1;
                    for (int i = 0; i <= 3; i++) {
                        if (obstacles[i].getState() != 13) {
                            obstacles[i].setY(laneY[lane++]);
                            obstacles[i].setX(240 - i % 2 * 20);
                            obstacles[i].advance(frameTicks);
                        }
                    }
                    return;
                }
                break;
            case 25:
                // Keeps the best score per minigame, then unlocks and briefs the next one; after
                // the last minigame the ending panel (state 26) follows. Example: mode 0 finished
                // at gameTicks 900 saves up to 21000 and raises unlockCount to at least 2.
                if (select) {
                    switch (gameMode) {
                        case 0:
                            if (scores[0] < (300 - gameTicks / 10) * 100) {
                                scores[0] = (300 - gameTicks / 10) * 100;
                            }
                            break;
                        case 1:
                            if (scores[1] < (180 - gameTicks / 10) * 100) {
                                scores[1] = (180 - gameTicks / 10) * 100;
                            }
                            break;
                        case 2:
                            if (scores[2] < (300 - gameTicks / 10) * 100) {
                                scores[2] = (300 - gameTicks / 10) * 100;
                            }
                            break;
                        case 3:
                            if (scores[3] < (300 - gameTicks / 10) * 100) {
                                scores[3] = (300 - gameTicks / 10) * 100;
                            }
                            break;
                        default:
                            break;
                    }
                    if (gameMode == 3) {
                        state = 26;
                        changeState();
                        return;
                    }
                    gameMode++;
                    // unlockCount only ever rises here, to gameMode + 1, and only while it is at
                    // most 4.
                    if (unlockCount < gameMode + 1 && unlockCount <= 4) {
                        unlockCount = gameMode + 1;
                    }
                    if (gameMode == 3) {
                        state = 30;
                    } else {
                        state = 28;
                    }
                    changeState();
                    return;
                }
                break;
            case 26:
                if (select) {
                    state = 8;
                    changeState();
                }
                break;
            case 27:
                if (select) {
                    // Confirming clears all five scores, then shows the records.
                    for (int i = 0; i < scores.length; i++) {
                        scores[i] = 0;
                    }
                    state = 8;
                    changeState();
                    return;
                }
                if (back) {
                    state = 3;
                    initMenuSprites();
                    selected = 0;
                    changeSpriteStates();
                    changeState();
                    return;
                }
                break;
            case 28:
                if (select) {
                    panelImage = null;
                    panelImage2 = null;
                    scrollImage = null;
                    state = 14;
                    changeState();
                }
                if (scrollDown) {
                    if (scrollCount > visibleRows + scrollOffset) {
                        scrollOffset++;
                        scrollPos -= textRenderer.getLineHeight();
                        return;
                    }
                    break;
                }
                if (scrollUp && scrollOffset > 0) {
                    scrollOffset--;
                    scrollPos += textRenderer.getLineHeight();
                    return;
                }
                break;
            case 30:
                if (select) {
                    state = 28;
                    changeState();
                }
                if (scrollDown) {
                    if (scrollCount > visibleRows + scrollOffset) {
                        scrollOffset++;
                        scrollPos -= textRenderer.getLineHeight();
                        return;
                    }
                    break;
                }
                if (scrollUp && scrollOffset > 0) {
                    scrollOffset--;
                    scrollPos += textRenderer.getLineHeight();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a state: clears the shared layout fields, stops music, then sets the soft keys,
     * texts, menu geometry and assets for the new state. Entering state 15 this way resets the
     * whole minigame, which needs the assets loaded during state 14.
     */
    public void changeState() {
        leftKeyId = -1;
        rightKeyId = -1;
        titleStringId = -1;
        titleY = -1;
        hintStringId = -1;
        hintY = -1;
        hintOffset = 0;
        menuFirst = -1;
        menuLast = -1;
        menuY = -1;
        menuSpacing = -1;
        stopMusic();
        switch (state) {
            case 1: {
                // The sound prompt also creates cursorSprite, the cursor every later menu moves,
                // and the backdrop bank; the states after it depend on both.
                Frame[] frames = Loader.loadFrames(15361);
                SpriteBank bank = Loader.loadBank(15360);
                backdrop = Loader.loadBank(15360);
                backdrop.setFrames(frames);
                bank.setFrames(frames);
                cursorSprite = new Sprite();
                cursorSprite.setBank(bank);
                cursorSprite.setState(1);
                cursorSprite.setSpeed(0);
                cursorSprite.setX(0);
                cursorSprite.setY(0);
                leftKeyId = 12;
                rightKeyId = 13;
                titleStringId = -1;
                titleY = 160;
                hintStringId = 0;
                hintY = 160;
                return;
            }
            case 2: {
                Frame[] frames = Loader.loadFrames(18433);
                SpriteBank bank = Loader.loadBank(18432);
                bank.setFrames(frames);
                introSprite = new Sprite();
                introSprite.setBank(bank);
                introSprite.setState(0);
                introSprite.setSpeed(0);
                introSprite.setX(0);
                introSprite.setY(0);
                leftKeyId = 6;
                rightKeyId = -1;
                playMusic(7);
                return;
            }
            case 3:
                leftKeyId = 3;
                rightKeyId = -1;
                menuFirst = 14;
                menuLast = 20;
                menuY = 89;
                menuSpacing = 28;
                selected = 0;
                return;
            case 4:
                leftKeyId = 3;
                rightKeyId = 4;
                menuFirst = 0;
                menuLast = modeCount;
                menuY = 124;
                menuSpacing = 25;
                selected = 0;
                return;
            case 5:
                scrollOffset = 0;
                panelImage = Loader.getImage(13312);
                panelImage2 = Loader.getImage(15366);
                scrollImage = Loader.getImage(15362);
                // The panel text is drawn at scrollPos + 10, so its first line starts at the clip
                // top, y 175.
                scrollPos = panelTop;
                leftKeyId = 6;
                rightKeyId = -1;
                titleStringId = 29;
                hintStringId = 30;
                titleY = 2;
                hintY = panelImage.getHeight() + 20;
                selected = 0;
                return;
            case 6:
                scrollOffset = 0;
                panelImage = Loader.getImage(14336);
                panelImage2 = Loader.getImage(15366);
                scrollImage = Loader.getImage(15362);
                scrollPos = panelTop;
                leftKeyId = 6;
                rightKeyId = -1;
                titleStringId = 31;
                hintStringId = 32;
                titleY = 2;
                hintY = panelImage.getHeight() + 20;
                selected = 0;
                return;
            case 7:
                scrollOffset = 0;
                scrollImage = Loader.getImage(15362);
                scrollPos = 40;
                leftKeyId = -1;
                rightKeyId = 10;
                titleStringId = 15;
                titleY = 20;
                selected = 0;
                return;
            case 8:
                leftKeyId = -1;
                rightKeyId = 10;
                titleStringId = 17;
                titleY = 20;
                selected = 0;
                menuY = 80;
                return;
            case 9:
                leftKeyId = 3;
                rightKeyId = 10;
                menuFirst = 25;
                menuLast = 26;
                menuSpacing = 30;
                menuY = 119;
                selected = 0;
                cursorSprite.setState(1);
                cursorSprite.setY(30);
                return;
            case 10:
                scrollOffset = 0;
                scrollImage = Loader.getImage(15362);
                scrollPos = 40;
                leftKeyId = -1;
                rightKeyId = 10;
                titleStringId = 19;
                titleY = 20;
                selected = 0;
                return;
            case 11:
                scrollOffset = 0;
                scrollImage = Loader.getImage(15362);
                scrollPos = 100;
                leftKeyId = -1;
                rightKeyId = 10;
                titleStringId = 18;
                titleY = 20;
                selected = 0;
                return;
            case 12:
                leftKeyId = 12;
                rightKeyId = 13;
                titleStringId = -1;
                titleY = 160;
                hintStringId = 1;
                hintY = 160;
                return;
            case 13:
                menuY = 89;
                menuSpacing = 30;
                leftKeyId = 3;
                rightKeyId = -1;
                cursorSprite.setY(20);
                return;
            case 14:
                leftKeyId = -1;
                rightKeyId = -1;
                return;
            case 15:
                leftKeyId = -1;
                rightKeyId = 4;
                switch (gameMode) {
                    case 0:
                        // The prompt panel's height minus 16 becomes scrollLimit, where scrolling
                        // prompt text starts and wraps.
                        scrollLimit = gameBackground.getHeight() - 16;
                        hintTicks = 88;
                        gameTicks = 0;
                        targetX = 40;
                        targetY = 272;
                        targetHeight = targetImage.getHeight();
                        strikeDone = false;
                        backSprite.setState(0);
                        backSprite.setSpeed(0);
                        backSprite.setX(0);
                        backSprite.setY(0);
                        midSprite.setState(0);
                        midSprite.setSpeed(0);
                        midSprite.setX(0);
                        midSprite.setY(0);
                        obstacleA.setState(0);
                        obstacleA.setSpeed(0);
                        obstacleA.setX(0);
                        obstacleA.setY(0);
                        obstacleB.setState(0);
                        obstacleB.setSpeed(0);
                        obstacleB.setX(0);
                        obstacleB.setY(0);
                        striker.setState(0);
                        striker.setSpeed(0);
                        striker.setX(0);
                        striker.setY(0);
                        messageId = -1;
                        messageActive = false;
                        // Each minigame clears randomIntUnique's history, so its first draws cover
                        // the full range.
                        resetUniqueRandom();
                        break;
                    case 1:
                        scrollLimit = gameBackground.getHeight() - 16;
                        // Mode 1 starts with 1, 3 and 4 pieces. Each piece sprite's state encodes
                        // its count: 12 + countA, 17 + countB and 22 + countC.
                        countA = 1;
                        countB = 3;
                        countC = 4;
                        gaugeValue1 = 0;
                        gaugeValue2 = 0;
                        passer.setState(2);
                        passer.setSpeed(0);
                        passer.setX(0);
                        passer.setY(0);
                        partner.setState(3);
                        partner.setSpeed(0);
                        partner.setX(0);
                        partner.setY(0);
                        rival.setState(4);
                        rival.setSpeed(0);
                        rival.setX(0);
                        rival.setY(0);
                        scrollSprite.setState(3);
                        scrollSprite.setSpeed(0);
                        scrollSprite.setX(0);
                        scrollSprite.setY(0);
                        scrollX = 0;
                        pieceSprites[0].setState(12 + countA);
                        pieceSprites[0].setSpeed(0);
                        pieceSprites[0].setX(0);
                        pieceSprites[0].setY(0);
                        pieceSprites[1].setState(17 + countB);
                        pieceSprites[1].setSpeed(0);
                        pieceSprites[1].setX(0);
                        pieceSprites[1].setY(0);
                        pieceSprites[2].setState(22 + countC);
                        pieceSprites[2].setSpeed(0);
                        pieceSprites[2].setX(0);
                        pieceSprites[2].setY(0);
                        keyHintSprite.setState(8);
                        keyHintSprite.setSpeed(0);
                        keyHintSprite.setX(0);
                        keyHintSprite.setY(0);
                        messageId = -1;
                        messageActive = false;
                        gameTicks = 0;
                        resetUniqueRandom();
                        break;
                    case 2:
                        scrollLimit = gameBackground.getHeight() - 16;
                        rowSprite1.setState(0);
                        rowSprite1.setSpeed(0);
                        rowSprite1.setX(0);
                        rowSprite1.setY(0);
                        rowSprite2.setState(0);
                        rowSprite2.setSpeed(0);
                        rowSprite2.setX(0);
                        rowSprite2.setY(0);
                        spriteA.setState(3);
                        spriteA.setSpeed(0);
                        spriteA.setX(0);
                        spriteA.setY(0);
                        spriteB.setState(3);
                        spriteB.setSpeed(0);
                        spriteB.setX(0);
                        spriteB.setY(0);
                        spriteC.setState(3);
                        spriteC.setSpeed(0);
                        spriteC.setX(0);
                        spriteC.setY(0);
                        for (int i = 0; i < 6; i++) {
                            slotSprites[i].setState(15);
                            slotSprites[i].setSpeed(0);
                            slotSprites[i].setX(0);
                            slotSprites[i].setY(0);
                        }
                        for (int i = 0; i < 3; i++) {
                            catchSprites[i].setState(15);
                            catchSprites[i].setSpeed(0);
                            catchSprites[i].setX(0);
                            catchSprites[i].setY(0);
                        }
                        missSprite.setState(15);
                        missSprite.setSpeed(0);
                        missSprite.setX(0);
                        missSprite.setY(0);
                        effectSprite.setState(15);
                        effectSprite.setSpeed(0);
                        effectSprite.setX(0);
                        effectSprite.setY(0);
                        keyHintSprite.setState(8);
                        keyHintSprite.setSpeed(0);
                        keyHintSprite.setX(0);
                        keyHintSprite.setY(0);
                        spriteD.setState(0);
                        spriteD.setSpeed(0);
                        spriteD.setX(0);
                        spriteD.setY(0);
                        // Mode 2 starts with empty lanes, tempo 0, combo 0 and 30 lives.
                        slotLeft = 0;
                        slotMid = 0;
                        slotRight = 0;
                        gameTicks = 0;
                        spareA = 0;
                        spareB = -1;
                        tempoLevel = 0;
                        lives = 30;
                        comboCount = 0;
                        messageId = -1;
                        messageActive = false;
                        resetUniqueRandom();
                        break;
                    case 3: {
                        scrollLimit = gameBackground.getHeight() - 16;
                        messageId = -1;
                        messageActive = false;
                        gameTicks = 0;
                        resetUniqueRandom();
                        // Ground tiles are laid out every 36 px, so 240 / 36 + 2 = 8 columns are
                        // drawn at first.
                        groundTileWidth = 36;
                        groundTileH = tileImage2.getHeight();
                        tileWidth = tileImage.getWidth();
                        tileStart = 0;
                        tileEnd = 240 / groundTileWidth + 2;
                        scrollDistance = 0;
                        speed = 14;
                        startA = 0;
                        startB = 0;
                        short firstLane = -1;
                        // Just after a reset, the four draws from randomIntUnique(1, 4) are a
                        // permutation, so exactly three of lanes 0..3 get opening obstacles,
                        // alternating states 3 and 2 at x 180, 230 and 160. The lane that drew 4,
                        // or lane 3 if it came last, stays empty, and its y becomes the player's
                        // starting y.
                        for (int i = 0; i <= 3; i++) {
                            if (startA < 3 && randomIntUnique(1, 4) % 4 != 0) {
                                int type = 3 - startA % 2;
                                obstacles[i].setState(type);
                                laneOffset[i] = laneSize[type];
                                obstacles[i].setX(180 + startA % 2 * 120 / 2 - 10 * startA);
                                obstacles[i].setY(laneY[i]);
                                startA++;
                            } else {
                                obstacles[i].setState(13);
                                if (firstLane == -1) {
                                    firstLane = laneY[i];
                                }
                            }
                        }
                        resetUniqueRandom();
                        // Lanes 4..6 get at most one opening obstacle, at x 240, in the first lane
                        // whose randomIntUnique(4, 7) draw is even.
                        for (int i = 4; i <= 6; i++) {
                            if (startB <= 0 && randomIntUnique(4, 7) % 2 == 0) {
                                short type = spawnTable[i][randomInt(0, spawnTable[i].length - 1)];
                                obstacles[i].setState(type);
                                laneOffset[i] = laneSize[type];
                                obstacles[i].setX(240);
                                obstacles[i].setY(laneY[i]);
                                startB++;
                            } else {
                                obstacles[i].setState(13);
                            }
                        }
                        playerSprite.setState(0);
                        playerSprite.setX(40);
                        playerSprite.setY(firstLane);
                        // The player's bounds fix its size, and minY keeps its top at or below y
                        // 180.
                        Bounds bounds = new Bounds();
                        playerSprite.getBounds(bounds);
                        playerWidth = bounds.width;
                        playerHeight2 = bounds.height;
                        minY = 180 + playerHeight2;
                        maxY = 300;
                        cloudSprite.setState(0);
                        cloudSprite.setX(0);
                        cloudSprite.setY(80);
                        // Each background layer starts with two segments placed end to end: the
                        // front layer uses frames 0 and 1 from x 0, the middle layer frames 9 and
                        // 10 from x 240, and the far layer frames 12 and 13 from x 0.
                        distance = 0;
                        segCursor = 0;
                        segEnd = 0;
                        variantA = 0;
                        segments[segCursor][1] = segEnd;
                        segments[segCursor][0] = 0;
                        segCursor = 1 - segCursor;
                        segEnd += spriteBank.getFrame(0).width;
                        segments[segCursor][1] = segEnd;
                        segments[segCursor][0] = 1;
                        segCursor = 1 - segCursor;
                        segEnd += spriteBank.getFrame(1).width;
                        scrollB = 0;
                        segCursorB = 0;
                        segEndB = 240;
                        variantB = 0;
                        segmentsB[segCursorB][1] = segEndB;
                        segmentsB[segCursorB][0] = 9;
                        segCursorB = 1 - segCursorB;
                        segEndB += spriteBank.getFrame(9).width;
                        segmentsB[segCursorB][1] = segEndB;
                        segmentsB[segCursorB][0] = 10;
                        segCursorB = 1 - segCursorB;
                        segEndB += spriteBank.getFrame(10).width;
                        scrollC = 0;
                        segCursorC = 0;
                        segEndC = 0;
                        segmentsC[segCursorC][1] = segEndC;
                        segmentsC[segCursorC][0] = 12;
                        segCursorC = 1 - segCursorC;
                        segEndC += spriteBank.getFrame(12).width;
                        segmentsC[segCursorC][1] = segEndC;
                        segmentsC[segCursorC][0] = 13;
                        segCursorC = 1 - segCursorC;
                        segEndC += spriteBank.getFrame(13).width;
                        variantA = 0;
                        barFill = 0;
                        // barImage holds the two halves used by paintGame's hurt bar. Both the bar
                        // and the finish flag sit 5 px above the bottom edge, and the flag ends 10
                        // px before the right edge.
                        barW = barImage.getWidth() / 2;
                        barH = barImage.getHeight();
                        barX = 5;
                        barY = 320 - barH - 5;
                        finishW = finishImage.getWidth();
                        finishH = finishImage.getHeight();
                        finishX = 240 - finishW - 10;
                        finishY = 320 - finishH - 5;
                        trackLength = 16000 + spriteBank.getFrame(8).width - 240;
                        hurtTimer = 0;
                        break;
                    }
                    default:
                        break;
                }
                playMusic(gameMode);
                return;
            case 17:
                // The banner state encodes the outcome. Odd result states (17, 19, 21, 23) get
                // keys 12/13 and track 5; even ones (18, 20, 22, 24) get key 6 and track 4.
                keyHintSprite.setState(0);
                leftKeyId = 12;
                rightKeyId = 13;
                titleStringId = -1;
                selected = 0;
                playMusic(5);
                return;
            case 18:
                keyHintSprite.setState(4);
                leftKeyId = 6;
                rightKeyId = -1;
                titleStringId = -1;
                selected = 0;
                playMusic(4);
                return;
            case 19:
                keyHintSprite.setState(1);
                leftKeyId = 12;
                rightKeyId = 13;
                titleStringId = -1;
                selected = 0;
                playMusic(5);
                return;
            case 20:
                keyHintSprite.setState(5);
                leftKeyId = 6;
                rightKeyId = -1;
                titleStringId = -1;
                selected = 0;
                playMusic(4);
                return;
            case 21:
                keyHintSprite.setState(2);
                leftKeyId = 12;
                rightKeyId = 13;
                titleStringId = -1;
                selected = 0;
                playMusic(5);
                return;
            case 22:
                keyHintSprite.setState(6);
                leftKeyId = 6;
                rightKeyId = -1;
                titleStringId = -1;
                selected = 0;
                playMusic(4);
                return;
            case 23:
                keyHintSprite.setState(3);
                leftKeyId = 12;
                rightKeyId = 13;
                selected = 0;
                playMusic(5);
                return;
            case 24:
                keyHintSprite.setState(7);
                leftKeyId = 6;
                rightKeyId = -1;
                titleStringId = -1;
                titleY = 10;
                selected = 0;
                playMusic(4);
                return;
            case 25:
                leftKeyId = 6;
                rightKeyId = -1;
                // The score title reuses the minigame's name string, 21 + gameMode, the same ids
                // modeIds holds.
                titleStringId = 21 + gameMode;
                titleY = 140;
                selected = 0;
                return;
            case 26:
                panelImage = Loader.getImage(8192);
                panelImage2 = Loader.getImage(15366);
                scrollImage = Loader.getImage(15362);
                scrollPos = panelTop;
                leftKeyId = 6;
                rightKeyId = -1;
                titleStringId = 48;
                hintStringId = 47;
                titleY = 2;
                hintY = panelImage.getHeight() + 20;
                selected = 0;
                playMusic(6);
                return;
            case 27:
                leftKeyId = 12;
                rightKeyId = 13;
                titleStringId = -1;
                titleY = 160;
                hintStringId = 2;
                hintY = 160;
                return;
            case 28:
                scrollOffset = 0;
                // Each minigame has its own briefing picture, and its title and hint ids follow
                // gameMode (from 21 and from 33).
                switch (gameMode) {
                    case 0:
                        panelImage = Loader.getImage(9216);
                        break;
                    case 1:
                        panelImage = Loader.getImage(10240);
                        break;
                    case 2:
                        panelImage = Loader.getImage(11264);
                        break;
                    case 3:
                        panelImage = Loader.getImage(12288);
                        break;
                    default:
                        break;
                }
                panelImage2 = Loader.getImage(15366);
                scrollImage = Loader.getImage(15362);
                scrollPos = panelTop;
                leftKeyId = 6;
                rightKeyId = -1;
                titleStringId = 21 + gameMode;
                hintStringId = 33 + gameMode;
                titleY = 2;
                hintY = panelImage.getHeight() + 20;
                selected = 0;
                return;
            case 30:
                scrollOffset = 0;
                panelImage = Loader.getImage(7168);
                panelImage2 = Loader.getImage(15366);
                scrollImage = Loader.getImage(15362);
                scrollPos = panelTop;
                leftKeyId = 6;
                rightKeyId = -1;
                titleStringId = 45;
                hintStringId = 46;
                titleY = 2;
                hintY = panelImage.getHeight() + 20;
                selected = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Loads one minigame's assets in slices keyed by loadingTicks, so paintLoading spreads the
     * work over several frames. Every mode also builds keyHintSprite for its result banners.
     * Garbage is collected after every call, including calls that load nothing.
     */
    public void loadStateImages() {
        switch (gameMode) {
            case 0:
                switch (loadingTicks) {
                    case 2: {
                        gameBackground = Loader.getImage(16386);
                        timerFont = Font.load(Loader.loadFrames(16384));
                        targetImage = Loader.getImage(2056);
                        Frame[] frames = Loader.loadFrames(3080);
                        layerA = Loader.loadBank(3074);
                        layerA.setFrames(frames);
                        Frame[] frames2 = Loader.loadFrames(2052);
                        layerB = Loader.loadBank(2049);
                        layerB.setFrames(frames2);
                        break;
                    }
                    case 4: {
                        Frame[] frames = Loader.loadFrames(3078);
                        SpriteBank bank = Loader.loadBank(3072);
                        bank.setFrames(frames);
                        backSprite = new Sprite();
                        backSprite.setBank(bank);
                        break;
                    }
                    case 6: {
                        Frame[] frames = Loader.loadFrames(3079);
                        SpriteBank bank = Loader.loadBank(3073);
                        bank.setFrames(frames);
                        midSprite = new Sprite();
                        midSprite.setBank(bank);
                        break;
                    }
                    case 8: {
                        Frame[] frames = Loader.loadFrames(3083);
                        SpriteBank bank = Loader.loadBank(3077);
                        bank.setFrames(frames);
                        obstacleA = new Sprite();
                        obstacleA.setBank(bank);
                        break;
                    }
                    case 10: {
                        Frame[] frames = Loader.loadFrames(3082);
                        SpriteBank bank = Loader.loadBank(3076);
                        bank.setFrames(frames);
                        obstacleB = new Sprite();
                        obstacleB.setBank(bank);
                        break;
                    }
                    case 12: {
                        Frame[] frames = Loader.loadFrames(3081);
                        SpriteBank bank = Loader.loadBank(3075);
                        bank.setFrames(frames);
                        striker = new Sprite();
                        striker.setBank(bank);
                        break;
                    }
                    case 14: {
                        Frame[] frames = Loader.loadFrames(2051);
                        SpriteBank bank = Loader.loadBank(2048);
                        bank.setFrames(frames);
                        keyHintSprite = new Sprite();
                        keyHintSprite.setBank(bank);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 1:
                switch (loadingTicks) {
                    case 2:
                        hudImage = Loader.getImage(21504);
                        gameBackground = Loader.getImage(16386);
                        timerFont = Font.load(Loader.loadFrames(16384));
                        bgImage = Loader.getImage(4104);
                        groundImage = Loader.getImage(4105);
                        gaugeImage1 = Loader.getImage(4110);
                        gaugeImage2 = Loader.getImage(4111);
                        break;
                    case 8: {
                        Frame[] frames = Loader.loadFrames(4102);
                        SpriteBank bank = Loader.loadBank(4098);
                        bank.setFrames(frames);
                        partner = new Sprite();
                        partner.setBank(bank);
                        break;
                    }
                    case 12: {
                        Frame[] frames = Loader.loadFrames(4103);
                        SpriteBank bank = Loader.loadBank(4099);
                        bank.setFrames(frames);
                        rival = new Sprite();
                        rival.setBank(bank);
                        break;
                    }
                    case 16: {
                        Frame[] frames = Loader.loadFrames(4101);
                        SpriteBank bank = Loader.loadBank(4097);
                        bank.setFrames(frames);
                        passer = new Sprite();
                        passer.setBank(bank);
                        Frame[] frames1 = Loader.loadFrames(2053);
                        SpriteBank bank1 = Loader.loadBank(2050);
                        bank1.setFrames(frames1);
                        scrollSprite = new Sprite();
                        scrollSprite.setBank(bank1);
                        Frame[] frames2 = Loader.loadFrames(4100);
                        SpriteBank bank2 = Loader.loadBank(4096);
                        bank2.setFrames(frames2);
                        // The three pieces share one bank and differ only in their state.
                        pieceSprites = new Sprite[3];
                        for (int i = 0; i < 3; i++) {
                            pieceSprites[i] = new Sprite();
                            pieceSprites[i].setBank(bank2);
                        }
                        Frame[] frames3 = Loader.loadFrames(2051);
                        SpriteBank bank3 = Loader.loadBank(2048);
                        bank3.setFrames(frames3);
                        keyHintSprite = new Sprite();
                        keyHintSprite.setBank(bank3);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 2:
                switch (loadingTicks) {
                    case 2: {
                        gameBackground = Loader.getImage(16386);
                        timerFont = Font.load(Loader.loadFrames(16384));
                        bgImage2 = Loader.getImage(5128);
                        gaugeImage3 = Loader.getImage(5133);
                        Frame[] frames = Loader.loadFrames(5125);
                        SpriteBank bank = Loader.loadBank(5121);
                        bank.setFrames(frames);
                        spriteD = new Sprite();
                        spriteD.setBank(bank);
                        break;
                    }
                    case 4: {
                        Frame[] frames = Loader.loadFrames(5126);
                        SpriteBank bank = Loader.loadBank(5122);
                        bank.setFrames(frames);
                        rowSprite1 = new Sprite();
                        rowSprite1.setBank(bank);
                        break;
                    }
                    case 6: {
                        Frame[] frames = Loader.loadFrames(5127);
                        SpriteBank bank = Loader.loadBank(5123);
                        bank.setFrames(frames);
                        rowSprite2 = new Sprite();
                        rowSprite2.setBank(bank);
                        // Four sprites share this bank, and each keeps its own animation state.
                        spriteA = new Sprite();
                        spriteA.setBank(bank);
                        spriteB = new Sprite();
                        spriteB.setBank(bank);
                        spriteC = new Sprite();
                        spriteC.setBank(bank);
                        break;
                    }
                    case 8: {
                        Frame[] frames = Loader.loadFrames(5124);
                        SpriteBank bank = Loader.loadBank(5120);
                        bank.setFrames(frames);
                        // Six slots (two per lane) and one catch sprite per lane share this bank
                        // with the miss and effect sprites; state 15 hides any of them.
                        slotSprites = new Sprite[6];
                        catchSprites = new Sprite[3];
                        for (int i = 0; i < 6; i++) {
                            slotSprites[i] = new Sprite();
                            slotSprites[i].setBank(bank);
                        }
                        for (int i = 0; i < 3; i++) {
                            catchSprites[i] = new Sprite();
                            catchSprites[i].setBank(bank);
                        }
                        missSprite = new Sprite();
                        missSprite.setBank(bank);
                        effectSprite = new Sprite();
                        effectSprite.setBank(bank);
                        break;
                    }
                    case 12: {
                        Frame[] frames = Loader.loadFrames(2051);
                        SpriteBank bank = Loader.loadBank(2048);
                        bank.setFrames(frames);
                        keyHintSprite = new Sprite();
                        keyHintSprite.setBank(bank);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 3:
                switch (loadingTicks) {
                    case 2:
                        hudImage = Loader.getImage(21504);
                        gameBackground = Loader.getImage(16386);
                        timerFont = Font.load(Loader.loadFrames(16384));
                        barImage = Loader.getImage(6152);
                        finishImage = Loader.getImage(6153);
                        tileImage = Loader.getImage(6156);
                        tileImage2 = Loader.getImage(6157);
                        break;
                    case 4: {
                        Frame[] frames = Loader.loadFrames(6151);
                        SpriteBank bank = Loader.loadBank(6147);
                        bank.setFrames(frames);
                        // One obstacle per lane 0..6, with laneOffset sized to match.
                        obstacles = new Sprite[7];
                        for (int i = 0; i <= 6; i++) {
                            obstacles[i] = new Sprite();
                            obstacles[i].setBank(bank);
                        }
                        laneOffset = new short[7];
                        break;
                    }
                    case 8: {
                        Frame[] frames = Loader.loadFrames(6150);
                        SpriteBank bank = Loader.loadBank(6146);
                        bank.setFrames(frames);
                        playerSprite = new Sprite();
                        playerSprite.setBank(bank);
                        Frame[] frames1 = Loader.loadFrames(6148);
                        SpriteBank bank1 = Loader.loadBank(6144);
                        bank1.setFrames(frames1);
                        cloudSprite = new Sprite();
                        cloudSprite.setBank(bank1);
                        break;
                    }
                    case 12: {
                        Frame[] frames = Loader.loadFrames(6149);
                        spriteBank = Loader.loadBank(6145);
                        spriteBank.setFrames(frames);
                        // Each layer's ring holds two {frame, start x} slots.
                        segments = new int[2][2];
                        segmentsB = new int[2][2];
                        segmentsC = new int[2][2];
                        Frame[] frames1 = Loader.loadFrames(2051);
                        SpriteBank bank = Loader.loadBank(2048);
                        bank.setFrames(frames1);
                        keyHintSprite = new Sprite();
                        keyHintSprite.setBank(bank);
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        Loader.collectGarbage();
    }

    /**
     * Drops the active minigame's assets so they can be collected. After this, play can only start
     * again through the loading screen.
     */
    public void releaseStateImages() {
        switch (gameMode) {
            case 0:
                gameBackground = null;
                timerFont = null;
                targetImage = null;
                layerA = null;
                layerB = null;
                backSprite = null;
                midSprite = null;
                obstacleA = null;
                obstacleB = null;
                striker = null;
                keyHintSprite = null;
                return;
            case 1:
                hudImage = null;
                gameBackground = null;
                timerFont = null;
                bgImage = null;
                groundImage = null;
                partner = null;
                rival = null;
                passer = null;
                scrollSprite = null;
                pieceSprites = null;
                keyHintSprite = null;
                gaugeImage1 = null;
                gaugeImage2 = null;
                return;
            case 2:
                gameBackground = null;
                timerFont = null;
                bgImage2 = null;
                gaugeImage3 = null;
                spriteD = null;
                rowSprite1 = null;
                rowSprite2 = null;
                spriteA = null;
                spriteB = null;
                spriteC = null;
                slotSprites = null;
                catchSprites = null;
                missSprite = null;
                effectSprite = null;
                keyHintSprite = null;
                return;
            case 3:
                hudImage = null;
                gameBackground = null;
                timerFont = null;
                barImage = null;
                finishImage = null;
                tileImage = null;
                tileImage2 = null;
                obstacles = null;
                laneOffset = null;
                playerSprite = null;
                cloudSprite = null;
                spriteBank = null;
                segments = null;
                segmentsB = null;
                segmentsC = null;
                keyHintSprite = null;
                break;
            default:
                break;
        }
    }

    /**
     * Forces an immediate repaint through GameBase.
     */
    public void repaintNow() {
        refreshScreen();
    }

    /**
     * Each helper of this kind is true when either of its two key codes is down.
     */
    public boolean isUpHeld() {
        if (!isKeyDown((byte) 18) && !isKeyDown((byte) 1)) {
            return false;
        }
        return true;
    }

    public boolean isLeftHeld() {
        if (!isKeyDown((byte) 20) && !isKeyDown((byte) 2)) {
            return false;
        }
        return true;
    }

    public boolean isFireHeld() {
        if (!isKeyDown((byte) 21) && !isKeyDown((byte) 8)) {
            return false;
        }
        return true;
    }

    public boolean isRightHeld() {
        if (!isKeyDown((byte) 22) && !isKeyDown((byte) 5)) {
            return false;
        }
        return true;
    }

    public boolean isDownHeld() {
        if (!isKeyDown((byte) 24) && !isKeyDown((byte) 6)) {
            return false;
        }
        return true;
    }

    public boolean isUpPressed() {
        return isKeyDown((byte) 1);
    }

    public boolean isDownPressed() {
        return isKeyDown((byte) 6);
    }

    public boolean isLeftPressed() {
        return isKeyDown((byte) 2);
    }

    public boolean isRightPressed() {
        return isKeyDown((byte) 5);
    }

    public boolean isStarPressed() {
        return isKeyDown((byte) 27);
    }

    public boolean isSoftRightPressed() {
        return isKeyDown((byte) 29);
    }

    public boolean isFirePressed() {
        return isKeyDown((byte) 8);
    }

    public boolean isMenuPressed() {
        return isKeyDown((byte) 4);
    }

    /**
     * Wraps the text with the font picked by size (1, 3 or 4) at the given width, then draws it;
     * other sizes skip the wrap. For HCENTER|TOP (17), x is moved left by half the wrapped width,
     * so x 120 with a 100 px wide result starts at 70.
     */
    public void drawText(Graphics graphics, String text, int width, int x, int y, int anchor, int size) {
        switch (size) {
            case 1:
                textRenderer.wrap(fontSmall, text, width);
                break;
            case 3:
                textRenderer.wrap(fontMedium, text, width);
                break;
            case 4:
                textRenderer.wrap(fontLarge, text, width);
                break;
            default:
                break;
        }
        textRenderer.draw(graphics, anchor == 17 ? x - textRenderer.getTextWidth() / 2 : x, y, anchor);
    }

    /**
     * Draws a single line without wrapping; any size other than 3 uses fontSmall.
     */
    public void drawFontText(Graphics graphics, String text, int x, int y, int anchor, int size) {
        switch (size) {
            case 1:
                fontSmall.drawString(graphics, text, x, y, anchor);
                return;
            case 3:
                fontMedium.drawString(graphics, text, x, y, anchor);
                return;
            default:
                fontSmall.drawString(graphics, text, x, y, anchor);
                return;
        }
    }

    /**
     * Returns a value in min..max. The remainder of nextInt by the range size n lies in
     * -(n-1)..n-1, and its absolute value in 0..n-1, which min then shifts. Example: randomInt(0,
     * 60) takes a remainder by 61.
     */
    public int randomInt(int min, int max) {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /**
     * Clears the history so randomIntUnique can draw every value again.
     */
    public void resetUniqueRandom() {
        usedCount = 0;
        usedMask = 0;
    }

    // returns a value not drawn since the last reset; resets once the range is exhausted
    public int randomIntUnique(int min, int max) {
        // Example: randomIntUnique(0, 2) could return 1, 0 and 2 and then start over, because
        // after three draws the count equals the range size. Each value is tracked as bit value -
        // min.
        int value;
        do {
            if (usedCount >= 32 || usedCount >= max - min + 1) {
                resetUniqueRandom();
            }
            value = randomInt(min, max);
        } while ((usedMask & 1 << value - min) != 0);
        usedMask |= 1 << value - min;
        usedCount++;
        return value;
    }

    /**
     * Mode 0 reads and mode 1 writes, in the same order: unlockCount, modeCount mode ids, then the
     * five scores. With no saved record, unlockCount starts at 1, so only the first minigame is
     * listed.
     */
    public void persistData(int mode) {
        if (mode == 0) {
            GameBase.recordData = openStore(0);
            GameBase.recordIndex = 0;
            if (GameBase.recordData != null) {
                // This read order must match the write order below, field for field.
                unlockCount = GameBase.readInt();
                int index = 0;
                while (index < modeCount) {
                    modeIds[index++] = GameBase.readInt();
                }
                for (byte i = 0; i < scores.length; i++) {
                    scores[i] = GameBase.readInt();
                }
            } else {
                unlockCount = 1;
            }
            GameBase.recordData = null;
            return;
        }
        if (mode == 1) {
            GameBase.recordBuffer = new byte[256];
            GameBase.recordPos = 0;
            GameBase.writeInt(unlockCount);
            int index = 0;
            while (index < modeCount) {
                GameBase.writeInt(modeIds[index++]);
            }
            for (byte i = 0; i < scores.length; i++) {
                GameBase.writeInt(scores[i]);
            }
            saveRecord(0, GameBase.recordBuffer);
            GameBase.recordBuffer = null;
        }
    }

    /**
     * Starts a track on the player's channel 0 when sound is on, stopping the previous one first,
     * and records the start time. It is ignored while the pause menu (state 13) is up.
     */
    public static void playMusic(int track) {
        if (state == 13) {
            return;
        }
        if (soundOn) {
            stopMusic();
            music.setEnabled(true);
            music.play(0, track);
            soundStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Moves the cursor up for isUpPressed and down for isDownPressed, wrapping between 0 and
     * max, so selected 0 moving up with max 6 becomes 6. A move is accepted only while cursorSprite
     * rests at state 1 frame 3. The move sets the cursor to state 2, and the paint methods then
     * settle it on the new row.
     */
    public void advanceSelection(int max) {
        if (isUpPressed()) {
            if (cursorSprite.getState() == 1 && cursorSprite.getFrame() == 3) {
                cursorSprite.setState(2);
                if (selected > 0) {
                    selected--;
                    return;
                }
                selected = max;
            }
        } else if (isDownPressed() && cursorSprite.getState() == 1 && cursorSprite.getFrame() == 3) {
            cursorSprite.setState(2);
            if (selected < max) {
                selected++;
                return;
            }
            selected = 0;
        }
    }

    /**
     * Stops channel 0 and resets lastSaved; changeState calls it on every transition.
     */
    public static void stopMusic() {
        music.stop(0);
        lastSaved = -1;
    }
}
