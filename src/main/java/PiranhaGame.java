/*
 * Runs seven mini-levels and the result screens that follow them on one canvas. loadAssets and
 * startLevel prepare a level, updateGame advances one tick and drawGame paints the state that
 * update left. The phase field gates everything: 0 shows the scrollable intro text, 1 the level's
 * score table, and only from 2 on do level and screen logic run. Many fields are shared between
 * update and drawing, and several are reused across levels, such as subState, stateTimer, meter
 * and scrollPos. drawGame also shifts marginX and marginY for a group of sprites and undoes each
 * shift before its case ends. A finished level calls endLevel, which checks the score against
 * levelTable, the same rows the HUD shows as targets, and picks the next screen; particles,
 * bubbles and the pause menu sit on top of every level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * One BaseCanvas that runs seven mini-levels and the result screens that follow them, chosen by
 * difficulty. Values 1 to 7 are playable levels. Values 20 to 26 are the score table, mistake,
 * result, name entry and submission screens. Before handing over to a screen, a level stores its
 * own number in returnState, and every screen reads the level from there.
 */
public final class PiranhaGame extends BaseCanvas {

    /**
     * Cleared with setLength(0) before each use in drawGame, drawMenu and buildScoreUrl, so text
     * from one draw does not carry over into the next.
     */
    private StringBuffer textBuf = new StringBuffer();  // General-purpose mutable text buffer
    /**
     * Level 7 puts one factText character per column here, so the fact row and the typed row can
     * be drawn in the same loop without sharing textBuf.
     */
    private StringBuffer lineBuf = new StringBuffer();  // Second text buffer for single characters
    /**
     * Replaced in loadAssets by loadTextParts("m", 3). drawMenu draws menuItems.length rows and
     * handleMenuInput wraps the selection at that length, so the number of pause items follows the
     * loaded text. unloadAssets sets it to null.
     */
    private StringBuffer[] menuItems = new StringBuffer[4];
    /**
     * Loaded from loadTextParts("m", 5). Indices 0 to 3 are the four rank labels in the score
     * tables, difficulty + 3 is the level title and 10 + difficulty the intro text, so level 1
     * uses labels[4] and labels[11].
     */
    private StringBuffer[] labels = new StringBuffer[4];
    /**
     * Indexed by rank t in both score tables, with [4] drawn as the outline. Level 7 also draws
     * typed characters in [0], the fact text in [2] and the pacer text in [3].
     */
    private BitmapFont[] fontPalette = new BitmapFont[5]; // [0-3] high score colors, [4] black shadow

    /**
     * Static so the static drawSplash can use them. drawMenu centres its panel horizontally on
     * canvasWidth, the whole canvas, not on the game area.
     */
    private static int canvasWidth, canvasHeight;     // Canvas size, read in loadAssets
    /**
     * While set, updateGame hands input to handleMenuInput and returns before any level logic, and
     * drawGame adds the menu and its soft-key hints on top.
     */
    private boolean paused;                            // Game is paused (menu overlay active)
    /**
     * Copied from pauseMark in pauseGame; resumeGame subtracts it from lastTime to get the length
     * of this pause.
     */
    private long pauseBase;                       // Timestamp when pause began
    /**
     * Grows by one pause length in each resumeGame and is set to 0 when the level 7 timer starts,
     * so level 7's elapsed time leaves out the time spent in the menu.
     */
    private long pausedTotal;                     // Accumulated paused time (excluded from game timer)
    /**
     * Set to 0 by pauseGame, so each pause opens on the first item.
     */
    private int menuSelection;                         // Currently highlighted menu option index
    /**
     * Switches drawMenu to the six-row help panel and makes up and down scroll the text instead of
     * moving menuSelection.
     */
    private boolean inOptions;                         // True when viewing help options text
    /**
     * Counted in lines and recomputed in drawMenu after each wrap of dialogText, so it is out of
     * date until the help text has been drawn once.
     */
    private int maxScroll;                             // Maximum scroll offset for options text
    /**
     * Two units share this field. On the intro screen it counts text lines and drawGame clamps it
     * to the text length; in the help panel it counts pixels in steps of 12. Opening help sets it
     * to 0.
     */
    private int scrollOffset = 0;                      // Scroll offset for intro and options text
    /**
     * Set from lastTime in pauseGame and copied straight into pauseBase.
     */
    private long pauseMark;                       // Timestamp recorded when pausing

    /**
     * Holds 1 to 7 after a level ends. Result screens read levelTable[returnState - 1],
     * highScoreNames[returnState - 1] and labels[returnState + 3], and a retry from the score
     * table copies it back into difficulty.
     */
    private byte returnState;     // Level to return to after the result screens
    /**
     * Set by endLevel; on the score table it makes updateGame spawn sparkles beside the new row.
     */
    private boolean hasNameEntry;             // True when the score made the high score table
    /**
     * Also stored in stats[1] as bestScore + 1, so 0 there means the score did not rank and 1 to 4
     * give the place. saveName writes the name at this index, so it must be 0 to 3 when saveName
     * runs.
     */
    private byte bestScore;                   // Rank the new score took in the table, -1 for none
    /**
     * canvas.lastKey minus 48, so the digit characters map to 0 to 9; letters and symbols are
     * tested as keyCode + 48.
     */
    private int keyCode;                            // Converted key code from canvas input
    /**
     * Recomputed while drawing: cursorPos + 1 once the multi-tap timeout has passed, cursorPos
     * while a character is still pending.
     */
    private int cursorIndex;                             // Current cursor position in name text field
    /**
     * Filled by the high score name entry that endLevel starts; saveName copies its first
     * nameLength bytes into the table and buildScoreUrl appends it trimmed.
     */
    private byte[] playerName = new byte[9];              // Player name text input buffer

    // ---- Core game state machine ----
    private byte phase;                      // Current top-level phase (intro text / score table / playing)
    /**
     * -1 is the start countdown, which drawGame also shows as a numeral. Other values are numbered
     * by each level on its own, so the same number means different steps in different levels.
     */
    private byte subState = 0;                       // Per-level sub-state within the active phase
    /**
     * A byte, so it holds -128 to 127; the largest value set is the 120-tick countdown.
     */
    private byte stateTimer = 0;                       // General-purpose per-state countdown timer

    // ---- Scoring ----
    private int score;         // Current player score for this level
    /**
     * For levels 6 and 7 it starts at 3 and falls, since lower scores rank higher there. drawGame
     * shows badge frame 53 + stage and uses levelTable[difficulty - 1][stage] as the next target.
     */
    private int stage;         // Rank target index into levelTable, 0 to 3
    /**
     * Starts at 1800; drawGame shows timeLeft / 30 as whole seconds, so the clock reads 60 at
     * first and 59 from 1799.
     */
    private int timeLeft;    // Countdown timer in game ticks

    // ---- HUD ----
    private boolean showTimer;    // Whether to display the timer HUD

    /**
     * Counts 0 to blinkPeriod and back to 0, eleven values with blinkPeriod 10; values below 5
     * select one bob pose and the rest the other.
     */
    private int blinkCounter;                       // Tick counter for the result screen bobbing
    private int blinkPeriod = 10;                         // Period of blinkCounter
    /**
     * Runs 0 to 15, one step per tick; animTable turns it into clock frames 23 to 26, each shown
     * for four ticks.
     */
    private int animFrame;                    // HUD clock icon animation frame index
    private byte[] animTable = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};

    /**
     * Set again at the start of each level's drawing, so the value from one frame is not reused in
     * the next.
     */
    private boolean shakeFlag = false;              // Alternating bob flag for sprite animation

    // ---- Floating bubbles ----
    private boolean showBubbles = true;               // Whether floating bubbles are active for this level
    /**
     * Ten rows of [x, y, speed, delay, kind]. A row with x and y both 0 is idle and counts its
     * delay down; at delay 0 it respawns, and from then y grows by speed each tick until it passes
     * the bottom. drawGame skips rows whose x is 0.
     */
    private int[][] bubbles = {

            {0, 0, 0, 0, 0},

            {0, 0, 0, 0, 0},

            {0, 0, 0, 0, 0},

            {0, 0, 0, 0, 0},

            {0, 0, 0, 0, 0},

            {0, 0, 0, 0, 0},

            {0, 0, 0, 0, 0},

            {0, 0, 0, 0, 0},

            {0, 0, 0, 0, 0},

            {0, 0, 0, 0, 0}
    };

    /**
     * Matches the 157-pixel sky strip drawGame scrolls in level 6, so bubbles are clipped to the
     * sky.
     */
    private int clipHeight = 157;                     // Height of the clipped sky area in level 6

    // ---- Level 6 ----
    private int gateRange = 30;                            // Height range in which a jump is accepted
    /**
     * 12 << 16, so each launch starts rising at 12 px per tick; gravity takes 1 px per tick off
     * until the speed reaches -6 px.
     */
    private int launchVelocity = 786432;                   // Launch velocity
    /**
     * Grows by speedStep each flying tick. The level ends once it passes 10,000,000, and drawGame
     * scrolls the sky by depthScore / 5000 and the distance marks by depthScore / 1000.
     */
    private int depthScore;                  // Distance travelled
    /**
     * Kept between 700 and 8000. At the start value of 2300 the finish at 10,000,000 is about 4348
     * ticks away.
     */
    private int speedStep = 2300;                      // Current forward speed
    /**
     * 16.16 fixed point, set to launchVelocity at each launch.
     */
    private int velocity;               // Current vertical velocity
    /**
     * 16.16 fixed point with 0 at ground level; contacts are judged on lurePos >> 16 in whole
     * pixels.
     */
    private int lurePos;                   // Current vertical position (fixed-point)
    private boolean lureDown;                  // Blocks jumping while set
    /**
     * Positive while the player is on the ground, 7 ticks per contact, 0 on the relaunch tick and
     * negative while airborne. From its initial 0 the first update takes it to -1, so the player
     * starts in the air.
     */
    private long timerTicks;           // Ground contact countdown
    /**
     * drawGame compares it with -30, so any value above that draws the good-landing face.
     */
    private int yOffset;                     // Landing result marker (0 good, -40 bad)

    /**
     * Set from the meter when fire is pressed in level 4 and counted down as keys match; 0 means
     * the sequence is complete.
     */
    private byte stepsLeft;                              // Number of steps left in the current hidden sequence
    /**
     * Directions 0 to 3, in the order upPressed, rightPressed, downPressed, leftPressed.
     */
    private byte[] sequence = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Indexed by stepsLeft. With stepRate 4 the idle animation wraps at 4 * stepLimits[stepsLeft]
     * ticks. For stepsLeft 3 that is 24 ticks, six per frame.
     */
    private byte[] stepLimits = {2, 2, 4, 6, 8, 8, 8};
    /**
     * Indexed by stepsLeft; frame 4 + value is the character pose while a sequence is pending.
     */
    private byte[] stepTable = {2, 2, 1, 1, 0, 0, 0};
    /**
     * Counts up each tick while a sequence is pending and wraps at stepRate *
     * stepLimits[stepsLeft]; each accepted key resets it to 0.
     */
    private byte stepIndex;                    // Current frame within current step animation
    private byte stepRate = 4;                             // Animation duration multiplier per sequence step

    // ---- Level 5 ----
    private int tickCounter;                        // Elapsed ticks for swing speed acceleration
    /**
     * 16.16 fixed-point degrees, 90 << 16 when balanced. Leaving 55 to 125 degrees ends the
     * balancing phase.
     */
    private int angle;                         // Current swing angle (fixed-point degrees)
    private int hookY;                       // Y offset of the swinging line
    /**
     * Drops by 1 each tick after the tip-over, so the hook first rises 3, 2, 1 px per tick and
     * then falls faster each tick.
     */
    private int hookStepY;                        // Y velocity of the swinging line
    private int hookX;                       // X offset of the swinging line
    /**
     * -3 or +3 by the side of the tip-over; hookX moves by its negative each tick.
     */
    private int hookStepX;                        // X velocity of the swinging line
    private boolean hookRight;                     // True if the swing tipped over to the right
    /**
     * Recomputed each balancing tick from tickCounter, so this initial value and the 6553 set on
     * retry last only until the next tick.
     */
    private int swingSpeed = 13107;               // Current swing angular velocity (fixed-point)
    /**
     * Capped at 196608 (3 degrees) and floored at 0.
     */
    private int swingStep = 65536;                   // Speed increment step per key press (fixed-point)
    /**
     * Read only as scaleFactor / 4 when drawGame computes the lift of the pole.
     */
    private int scaleFactor = 140;                          // Vertical scaling factor for swing arc rendering
    /**
     * Flipped at random while balancing; true adds swingSpeed to angle, false subtracts it.
     */
    private boolean swingForward;                   // Current swing direction (true = forward)
    /**
     * Changes by lineVelY each tick once the 10-tick spin has run; the level ends when it passes
     * screenHeight.
     */
    private int lineY;                        // Falling sprite Y offset
    private int lineX;                          // Falling sprite X offset
    /**
     * Starts at 10 and drops by 1 each tick to a floor of -6, so the sprite first rises 55 px over
     * ten ticks and then falls at up to 6 px per tick.
     */
    private int lineVelY;                      // Falling sprite Y velocity
    private int lineVelX;                         // Falling sprite X velocity

    /**
     * [0] x in 16.16, [1] y in pixels, [2] speed in 16.16 (4 px per tick), [3] index into
     * frameTable, and [4] set to 0 on each respawn.
     */
    private int[] birdState = {0, 0, 0, 0, 0};

    /**
     * Sixteen entries for birdState[3], four ticks each on frame offsets 0, 1, 2, 1 added to
     * sheetA frame 7.
     */
    private byte[] frameTable = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1};

    /**
     * [0] and [1] are the y positions of the left and right sprites; [2] and [3] choose frame 0 or
     * 1 for each and are re-rolled at every respawn.
     */
    private int[] bandY = {0, 0, 0, 0};

    /**
     * These four are read only by the level 5 drawing and are not changed anywhere shown.
     */
    private int leftX = 65;                            // X position of the left scrolling sprite
    private int rightX = 239;                           // X position of the right scrolling sprite
    private int anchorY = 36;                          // Swing anchor point
    private int lineLength = 120;                        // Y offset of the falling sprite

    /**
     * Bounces between -25 and 25 by 1 per tick; drawGame shifts the rank markers by a quarter of
     * it.
     */
    private int waveX;                     // Vertical sway offset
    private int waveVelX;                   // Direction of the vertical sway
    /**
     * Bounces between -21 and 21 in the same way as waveX.
     */
    private int waveY;                    // Horizontal sway offset
    private int waveVelY;                     // Direction of the horizontal sway

    /**
     * Each entry is 1 to 4, the four direction keys in the order updateGame tests them; it is
     * rolled again on every tick of the reveal.
     */
    private byte[] targetCode = {0, 0, 0};
    /**
     * 0 marks a part not yet entered; subState 5 clears all three before the next round.
     */
    private byte[] guessCode = {0, 0, 0};
    /**
     * Also read by the level 1 drawing to choose the result face.
     */
    private boolean codeMatched;                    // True when player's guess matches target sequence

    /**
     * Runs 0 to 100 in steps of 10, so each reveal in level 1 takes ten ticks; drawGame scales the
     * partly shown sprites by animProgress / 100.
     */
    private int animProgress = 0;                           // Animation progress/counter (used in various states and levels)
    // ---- Level 2 ----
    private int scrollSpeed = 131072;              // Current horizontal scroll speed
    /**
     * Clip height for bubbles in levels 2, 3 and 4.
     */
    private int viewHeight = 157;                     // Clipped height of visible world area
    /**
     * A byte; the idle countdown is randomInt(100) + 20 and the other randomInt(10) + 10.
     */
    private byte nextToggle;                       // Countdown until next pose toggle
    /**
     * Updated in level 2 and read by the idle face in the level 1 and level 2 drawings.
     */
    private boolean toggleState;                         // Alternate pose flag
    /**
     * Set to 0 by any direction key and raised by one per tick until it reaches phaseCount;
     * drawGame uses bobOffsets[phaseIndex] only while it is below phaseCount.
     */
    private byte phaseIndex;                   // Current recoil animation step
    /**
     * bobOffsets has four rows, so this count must not exceed 4.
     */
    private byte phaseCount = 4;                             // Number of recoil steps

    // Recoil offsets
    private byte[][] bobOffsets = {{-2, 4}, {-4, 8}, {-6, 12}, {-8, 16}};

    /**
     * In level 2 a 16.16 pixel offset; levels 1 and 4 add 1 per tick and use it as a plain tick
     * count.
     */
    private int scrollPos;                       // Current scroll position (fixed-point)
    /**
     * Reset for each key press and set when a pressed key matches the column being judged.
     */
    private boolean hitThisFrame;                          // True if any column was hit this frame
    /**
     * Drives the hit face and, when set, a point and a small speed increase.
     */
    private boolean perfectHit;            // True if the hit was well timed
    /**
     * drawGame shows the hit face while ticks - lastHitTime is below 5 in level 2 and below 30 in
     * level 1.
     */
    private long lastHitTime;             // Timestamp of last hit (for visual feedback)

    /**
     * One entry per column, spaced sheetA.getRegionWidth(0) + 15 px apart. 0 is empty, 1 to 4 the
     * key expected (upPressed, rightPressed, downPressed, leftPressed), 5 and 7 an early or late
     * hit, 6 a well-timed hit. Values 5 and up are drawn as their own frame.
     */
    private byte[] columnState = {0, 0, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 1, 2, 0, 1, 2, 3, 4, 0, 1, 2, 1, 2, 0, 1, 2, 3, 4, 0, 3, 4, 3, 4, 0, 1, 2, 3, 4, 0, 3, 4, 3, 4, 0, 1, 2, 3, 4, 0, 2, 2, 2, 2, 2, 1, 2, 3, 4, 0, 0, 0, 0, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 1, 2, 0, 1, 2, 3, 4, 0, 1, 2, 1, 2, 0, 1, 2, 3, 4, 0, 3, 4, 3, 4, 0, 1, 2, 3, 4, 0, 3, 4, 3, 4, 0, 1, 2, 3, 4, 0, 2, 2, 2, 2, 2, 1, 2, 3, 4, 0, 0};
    /**
     * Starting column pattern; a retry of level 2 copies it back into columnState entry by entry,
     * since hits overwrite columnState.
     */
    private static final byte[] initialColumnState = {0, 0, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 1, 2, 0, 1, 2, 3, 4, 0, 1, 2, 1, 2, 0, 1, 2, 3, 4, 0, 3, 4, 3, 4, 0, 1, 2, 3, 4, 0, 3, 4, 3, 4, 0, 1, 2, 3, 4, 0, 2, 2, 2, 2, 2, 1, 2, 3, 4, 0, 0, 0, 0, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 2, 0, 2, 1, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 1, 2, 0, 1, 2, 3, 4, 0, 1, 2, 1, 2, 0, 1, 2, 3, 4, 0, 3, 4, 3, 4, 0, 1, 2, 3, 4, 0, 3, 4, 3, 4, 0, 1, 2, 3, 4, 0, 2, 2, 2, 2, 2, 1, 2, 3, 4, 0, 0};

    /**
     * Vertical offsets for wobbleIndex 0 to 7 of the level 3 jump; the three negative entries lift
     * the whole figure, the rest only move the jumping sprite down.
     */
    private byte[] bobTable = {-10, -20, -10, 0, 5, 10, 15, 20};
    /**
     * Seven visible columns in level 3: 0 draws nothing, 1 is an untouched column and 2, 3 and 4
     * are landing results drawn as that frame. Each pitch of scrolling shifts the array left and
     * appends a 1.
     */
    private byte[] columnTypes = {0, 0, 1, 1, 1, 1, 1};
    /**
     * Result of the last jump press, 1 meaning none; the landing step copies it into a column and
     * sets it back to 1.
     */
    private byte pendingColumnType = 1;

    // ---- Level 3 ----
    private int bgScroll;                           // Column scroll offset
    /**
     * Not wrapped; drawGame takes it modulo screenWidth for the background and the ground.
     */
    private int bgScroll2;                          // Background scroll offset
    /**
     * 16.16 pixels per tick, kept between 65536 (1 px) and 524288 (8 px) after each jump
     * judgement.
     */
    private int scrollSpeed3 = 131072;             // Current scroll speed
    /**
     * Swings between 0 and 100, turning at each end: level 3 steps by 6 below 40 and by 10 from
     * there, level 4 by 5.
     */
    private int meter;                    // Power meter (0-100)
    /**
     * Also reused as a per-column bob flag while drawing level 2.
     */
    private boolean meterRising;                           // Meter direction (true = rising)
    /**
     * Set to 30 by a meter reading above 80 and decreased every level 3 tick; drawGame shows frame
     * 5 while it is positive.
     */
    private int flashTimer;                     // Countdown timer for perfect shot visual flash
    /**
     * Runs through 0 to 7 during a jump, indexing bobTable and wobbleSprite, and returns to 0 when
     * the jump ends.
     */
    private byte wobbleIndex;                   // Jump animation frame index
    /**
     * Two ticks on each of frames 5 to 8 for the jumping sprite.
     */
    private byte[] wobbleSprite = { 0, 0, 1, 1, 2, 2, 3, 3 };
    // ---- Level 7 (typing test) ----
    private String factText = "the razor toothed piranhas of the genera serrasalmus and pygocentrus are the most ferocious freshwater fish in the world. in reality they seldom attack a human.";                                            // The fun fact text to type
    /**
     * Replaced by a buffer one byte longer in startLevel and on retry; endLevel compares its first
     * factText.length() bytes with factText.
     */
    private byte[] typedText = new byte[factText.length()];                                               // Player's typed text buffer
    /**
     * Counted by endLevel after level 7 and shown on screen 22.
     */
    private int mistakeCount;          // Number of characters typed incorrectly
    /**
     * Taken on the first playing tick, so the countdown is not timed.
     */
    private long startTime;                  // System time when typing started
    /**
     * Cleared by startLevel and on retry so the next first tick takes a new start time.
     */
    private boolean started;                       // True once the typing timer has started

    // ---- Particle system ----
    // Per-particle slot: [type, x, y, vx, vy, red or -1, green or frame, blue, timer, size or frame offset]
    private int[][][] particles = new int[30][30][10];
    // 30 slots x 30 particles each

    /*
     * Particle definitions, one row per effect:
     * [0], [1]   max / min x velocity (fixed-point)
     * [2], [3]   max / min y velocity (fixed-point)
     * [4], [5]   velocity damping numerator / denominator
     * [6]        gravity subtracted from y velocity each tick
     * [9], [10]  max / min lifetime in ticks
     * [11]       red base, or -1 for sprite particles
     * [12]       start frame (sprite) or red range (colored)
     * [13], [14] green base / range (colored); [13] also limits the frame advance of sprites
     * [15], [16] blue base / range
     * [18], [19] min / max size or frame offset
     * [20]       number of particles to spawn (at most 30 per slot)
     */
    private int[][] particleDefs = {
            {196608, -196608, 196608, -196608, 40, 41, 13107, 1, 1, 40, 15, -1, 48, 0, 0, 0, 0, 1, 1, 3, 30},
            {196608, -196608, 196608, -196608, 40, 41, 13107, 1, 1, 40, 15, -1, 48, 0, 0, 0, 0, 1, 1, 3, 30},
            {196608, -196608, 196608, -196608, 40, 41, 13107, 1, 1, 40, 15, -1, 15, 0, 0, 0, 0, 1, 1, 3, 30},
            {196608, -196608, 196608, -196608, 40, 41, 13107, 1, 1, 40, 15, -1, 50, 0, 0, 0, 0, 1, 1, 3, 30},
            {196608, -196608, 196608, -196608, 40, 41, 6553, 1, 1, 40, 15, -1, 56, 0, 0, 0, 0, 1, 1, 5, 30},
            {65536, -65536, 65536, 0, 40, 41, -655, 1, 1, 40, 15, -1, 49, 0, 0, 0, 0, 1, 1, 2, 5},
            {65536, -65536, 65536, 0, 40, 41, -655, 1, 1, 40, 15, -1, 16, 0, 0, 0, 0, 1, 1, 2, 5},
            {131072, 131072, 65536, 65536, 40, 41, 19660, 1, 1, 20, 10, -1, 73, 0, 0, 0, 0, 1, 1, 2, 1},
            {-131072, -131072, 65536, 65536, 40, 41, 19660, 1, 1, 20, 10, -1, 73, 0, 0, 0, 0, 1, 1, 2, 1},
            {0, 0, 65536, 65536, 40, 41, 39321, 1, 1, 20, 10, -1, 74, 3, 2, 0, 0, 1, 1, 2, 1},
            {524288, -524288, 524288, -524288, 30, 41, 0, 1, 1, 10, 5, -1, 74, 3, 2, 0, 0, 1, 1, 2, 20}
    };

    /**
     * Spawns the pair of sparkles each time it runs out, every 5 ticks.
     */
    private byte iconBlink;                          // Countdown between sparkle spawns
    /**
     * Set with stateTimer = 30 when a level ends. Result screens ignore fire while it is set; the
     * next fire press or the end of those 30 ticks clears it.
     */
    private boolean timeUpFlag = false;              // Swallows the confirm press that ended the level
    /**
     * Toggled every six ticks on the score table; while set, the row at bestScore draws frame 92
     * instead of its rank badge.
     */
    private boolean cursorBlink;                    // Blink toggle for the new rank highlight
    /**
     * Counts 5 down to -1 between toggles of cursorBlink.
     */
    private byte cursorTimer;                          // Countdown for cursorBlink
    /**
     * Replaced by a fresh 15-byte array each time screen 24 opens the submission name entry, so an
     * earlier name does not carry over.
     */
    private byte[] nameBuffer = new byte[15];                  // Name entered for score submission

    /**
     * Loads the splash image and shows it, sizes the game area from it, then loads the level's
     * background and sprite sheets, the fonts and the texts. pendingCount is the total that
     * drawGame divides frameCount by to draw a progress bar while loading. Every step sits in one
     * try block, so an exception stops all later loads and leaves their fields as they were; the
     * garbage collection after the block runs either way.
     */
    public final void loadAssets() {

        try {
            pendingCount = 7;
            frameCount = 0;

            // Loaded first because drawSplash draws it and its width and height become the game
            // area for every screen.
            titleImage = ResourceLoader.loadImage("/cs.png");
            drawSplash();

            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();

            // Center the game area on the canvas
            marginX = canvasWidth / 2 - (titleImage.getWidth()) / 2;
            marginY = canvasHeight / 2 - (titleImage.getHeight()) / 2;

            screenWidth = titleImage.getWidth();
            screenHeight = titleImage.getHeight();
            presentFrame();
            presentFrame();

            presentFrame();

            // Picks the background and level sheet by level number; all seven load the same
            // sheetB. Any other difficulty keeps the splash image as titleImage and leaves sheetA
            // as it was.
            switch (difficulty) {
                case 1:
                    titleImage = ResourceLoader.loadImage("/b3.png");
                    sheetA = new SpriteSheet("/i_1.csp", true);
                    sheetB = new SpriteSheet("/p_m_1.csp", true);
                    break;
                case 2:
                    titleImage = ResourceLoader.loadImage("/b1.png");
                    sheetA = new SpriteSheet("/s_1.csp", true);
                    sheetB = new SpriteSheet("/p_m_1.csp", true);
                    break;
                case 3:
                    titleImage = ResourceLoader.loadImage("/b1.png");
                    sheetA = new SpriteSheet("/m_1.csp", true);
                    sheetB = new SpriteSheet("/p_m_1.csp", true);
                    break;
                case 4:
                    titleImage = ResourceLoader.loadImage("/b1.png");
                    sheetA = new SpriteSheet("/p_1.csp", true);
                    sheetB = new SpriteSheet("/p_m_1.csp", true);
                    break;
                case 5:
                    titleImage = ResourceLoader.loadImage("/b2.png");
                    sheetA = new SpriteSheet("/t_1.csp", true);
                    sheetB = new SpriteSheet("/p_m_1.csp", true);
                    break;
                case 6:
                    titleImage = ResourceLoader.loadImage("/b4.png");
                    sheetA = new SpriteSheet("/g_1.csp", true);
                    sheetB = new SpriteSheet("/p_m_1.csp", true);
                    break;
                case 7:
                    titleImage = ResourceLoader.loadImage("/gm1.png");
                    sheetA = new SpriteSheet("/tc.csp", true);
                    sheetB = new SpriteSheet("/p_m_1.csp", true);
                    break;
                default:
                    break;
            }
            presentFrame();
            whiteText = new BitmapFont("9", 16777215);
            blackText = new BitmapFont("9", 0);

            // Backdrop for the intro, score table and all result screens; level 7 loads the same
            // file as its own background.
            gameImage = ResourceLoader.loadImage("/gm1.png");

            fontPalette[4] = new BitmapFont("9", 0);
            fontPalette[0] = new BitmapFont("9", 12058428);
            fontPalette[1] = new BitmapFont("9", 16730170);
            fontPalette[2] = new BitmapFont("9", 8120561);
            fontPalette[3] = new BitmapFont("9", 16747277);

            // dialogText feeds the help panel, menuItems and labels the pause entries and level
            // texts, and the parts from section 7 go to MidiPlayer as its labels.
            dialogText = loadText("h", 1);
            menuItems = loadTextParts("m", 3);
            labels = loadTextParts("m", 5);
            MidiPlayer.setLabels(loadTextParts("m", 7));
        } catch (Exception ex) {
        }

        System.gc();
        Thread.yield();
        System.gc();

    }


    /**
     * Releases both sprite sheets and drops the palette fonts, the game image and the menu texts;
     * whiteText, blackText, labels and titleImage stay referenced.
     */
    public final void unloadAssets() {
        sheetA.release();
        sheetA = null;
        sheetB.release();
        sheetB = null;
        fontPalette[0] = null;
        fontPalette[1] = null;
        fontPalette[2] = null;
        fontPalette[3] = null;
        fontPalette[4] = null;
        gameImage = null;
        menuItems = null;
        System.gc();
        Thread.yield();
        System.gc();
    }


    /**
     * Prepares a fresh attempt after loadAssets: a 1800-tick clock, stage 0 and the 120-tick
     * countdown in subState -1, then the level's own setup. The closing lines clear lastKey and
     * both soft-key flags so a key still held from the previous screen is not read as input on the
     * first tick.
     */
    public final void startLevel() {
        whiteText.resetLineCount();
        presentFrame();
        timeLeft = 1800;
        showTimer = true;
        stage = 0;

        whiteText.resetLineCount();
        stateTimer = 120;
        subState = -1;

        switch (difficulty) {
            case 2:
            case 4:
                showBubbles = true;
                break;
            case 5:
                showBubbles = true;
                for (int i1 = 0; i1 < 10; i1++) {
                    // Each bubble gets a start delay of randomInt(140) + 50 ticks.
                    bubbles[i1][3] = randomInt(140) + 50;
                }
                // Places the bird far left of the screen, so the first update's x < -30 check
                // respawns it on the right.
                birdState[0] = -200 << 16;
                // Level 5 starts balanced at 90 degrees.
                angle = 90 << 16;
                showTimer = false;
                break;
            case 6:
                // Levels 6 and 7 rank lower scores higher, so the target starts at the best entry,
                // index 3.
                stage = 3;
                showBubbles = true;
                showTimer = false;
                // -40 draws the plain face until the first good landing.
                yOffset = -40;
                break;
            case 7:
                // One byte longer than the fact text; startTextInput then directs typed input into
                // this array.
                typedText = new byte[factText.length() + 1];
                startTextInput(typedText, false);
                endFrame();
                stage = 3;
                showBubbles = true;
                showTimer = false;
                started = false;
                break;
            default:
                break;
        }
        presentFrame();
        presentFrame();
        pollKeys();
        canvas.lastKey = 0;
        canvas.leftKeyDown = false;
        canvas.rightKeyDown = false;
    }

    /**
     * Advances one tick. Key presses are read once into locals and passed on; then, in order,
     * music, the intro phases, the pause menu, bubbles, particles, the rank target, the clock
     * animation and the countdown run before the level or screen selected by difficulty. Levels
     * end by setting returnState and calling endLevel; screens 20 to 26 move between each other by
     * setting difficulty.
     */
    public final void updateGame() {
        // The left soft key, 65536, counts as fire too, and 131072 is the right soft key.
        boolean upPressed = isKeyPressed(GameCanvas.UP_PRESSED);
        boolean downPressed = isKeyPressed(GameCanvas.DOWN_PRESSED);
        boolean rightPressed = isKeyPressed(GameCanvas.RIGHT_PRESSED);
        boolean leftPressed = isKeyPressed(GameCanvas.LEFT_PRESSED);

        boolean firePressed = isKeyPressed(GameCanvas.FIRE_PRESSED) || isKeyPressed(65536);


        boolean softRight = isKeyPressed(131072);

        if (!paused) {
            // Requested on every tick that is not paused, including the intro and result screens.
            music.playTrack(0, -1);
        }

        // Intro and score-table phases return before anything else updates, so timers, bubbles and
        // particles wait until phase 2.
        if (phase < 2) {
            if (phase == 0) {
                // Held keys scroll the intro by one line per tick; drawGame clamps scrollOffset to
                // the text length.
                if (isKeyDown(GameCanvas.UP_PRESSED)) scrollOffset--;
                if (isKeyDown(GameCanvas.DOWN_PRESSED)) scrollOffset++;
                if (firePressed) {
                    // Level 7 skips its score table and goes straight to play.
                    if (difficulty == 7) {
                        phase = 2;
                        return;
                    }
                    phase = 1;
                    return;
                }
            } else if (phase == 1 && firePressed) {
                phase = 2;
                return;
            }
            return;
        }

        // Nothing else advances while paused, so level timers and the countdown freeze; level 7
        // also subtracts the paused time from its clock.
        if (paused) {
            handleMenuInput(firePressed);
            return;
        }

        // softRight already holds this key; pausing is limited to levels, not result screens.
        if (isKeyPressed(131072) && difficulty < 20) pauseGame();

        if (showBubbles) {
            for (int k = 0; k < 10; k++) {
                // Check if bubble is inactive
                if (bubbles[k][3] == 0 && bubbles[k][0] == 0 && bubbles[k][1] == 0) {

                    // Each respawn pushes every row's delay later: by randomInt(60) + 60 in levels
                    // 5 and 7, by randomInt(40) + 10 in levels 2, 3, 4 and 6, and not at all in
                    // level 1. Rows in flight are unaffected because their x is not 0.
                    if ((difficulty == 5) || (difficulty == 7)) {
                        for (int m = 0; m < 10; m++) {
                            bubbles[m][3] += randomInt(60) + 60;
                        }
                    } else if ((difficulty == 2) || (difficulty == 4) || (difficulty == 3) || (difficulty == 6)) {
                        for (int m = 0; m < 10; m++) {
                            bubbles[m][3] += randomInt(40) + 10;
                        }
                    }

                    // Recycle the bubble with random new properties
                    bubbles[k][4] = randomInt(3);
                    // A non-zero x with y 0 makes the row active, so from the next tick it takes
                    // the move branch.
                    bubbles[k][1] = 0;

                    // Kind 2 falls 1 px per tick and starts at least 40 px in; kinds 0 and 1 fall
                    // randomInt(2) + 2 px per tick and start at least 10 px in. Level 6 spreads x
                    // over two screen widths because it drifts the bubbles left.
                    if (bubbles[k][4] == 2) {
                        if (difficulty == 6) {
                            bubbles[k][0] = randomInt(screenWidth + screenWidth) + 40;
                        } else {
                            bubbles[k][0] = randomInt(screenWidth - 40) + 40;
                        }
                        bubbles[k][2] = 1;
                    } else {
                        if (difficulty == 6) {
                            bubbles[k][0] = randomInt(screenWidth + screenWidth) + 10;
                        } else {
                            bubbles[k][0] = randomInt(screenWidth - 10) + 10;
                        }
                        bubbles[k][2] = randomInt(2) + 2;
                    }
                    // -1 keeps the delay non-zero; with x set, the row no longer matches either
                    // idle branch.
                    bubbles[k][3] = -1; // Mark as active

                } else if (bubbles[k][3] > 0 && bubbles[k][0] == 0 && bubbles[k][1] == 0) {
                    bubbles[k][3]--;

                } else {
                    bubbles[k][1] += bubbles[k][2];
                    // Once y passes screenHeight plus the height of sheetA region 6, the row goes
                    // idle with a fresh delay of randomInt(140) + 50.
                    if (bubbles[k][1] > screenHeight + sheetA.getRegionHeight(6)) {
                        bubbles[k][0] = 0;
                        bubbles[k][1] = 0;
                        bubbles[k][3] = randomInt(140) + 50;
                    }
                }
            }
        }

        // Particles move before this tick's spawns, so a new burst is first drawn at its spawn
        // point.
        updateParticles();

        // levelTable doubles as the high score table recordScore maintains: ascending for levels 1
        // to 5 with the best at index 3, descending for levels 6 and 7. stage therefore climbs as
        // a rising score reaches each stored entry, and in levels 6 and 7 falls as the growing
        // elapsed score passes each stored time. Each tick moves at most one step, with burst 2 at
        // the rank badge.
        if (difficulty < 20) {
            if ((difficulty == 6) || (difficulty == 7)) {
                // Passing the last entry tries stage -1, which is clamped back to 0 without a
                // burst; the clamp at 3 below works the same way.
                if (score >= levelTable[difficulty - 1][stage]) {
                    stage--;
                    if (stage < 0) {
                        stage = 0;
                    } else {
                        spawnParticle(marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2, marginY + 1, 2, 0, 0);
                    }
                }
            } else {
                if (score >= levelTable[difficulty - 1][stage]) {
                    stage++;
                    if (stage > 3) {
                        stage = 3;
                    } else {
                        spawnParticle(marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2, marginY + 1, 2, 0, 0);
                    }
                }
            }
        }

        animFrame++;
        if (animFrame > animTable.length - 1) {
            animFrame = 0;
        }

        // No level code runs during the countdown; stateTimer goes from 120 to -1 in 121 ticks, so
        // level logic first runs on the 122nd tick.
        if (subState == -1) {

            stateTimer--;
            if (stateTimer < 0) {
                endFrame();
                subState = 0;
            }
        } else {

            switch (difficulty) {

                // Level 1: a three-part code is revealed over ten ticks, shown for up to 50 ticks,
                // hidden while the direction pads slide in (subState 21), then entered one part
                // per key in subStates 2 to 4 and judged; subState 5 holds the result for 20 ticks
                // before the next round.
                case 1: {

                    timeLeft--;

                    scrollPos += 1;

                    switch (subState) {

                        case 0:

                            // Rolled again on each of the ten reveal ticks; the code that counts
                            // is the one rolled on the tick animProgress reaches 100.
                            targetCode[0] = (byte) (randomInt(4) + 1);
                            targetCode[1] = (byte) (randomInt(4) + 1);
                            targetCode[2] = (byte) (randomInt(4) + 1);
                            animProgress += 10;
                            if (animProgress >= 100) {
                                animProgress = 0;
                                subState = 1;
                                stateTimer = 50;
                            }
                            break;

                        case 1:

                            stateTimer--;
                            // Fire cuts the 50-tick display short.
                            if ((stateTimer > 0) && (!firePressed)) {
                                // keep showing the target code
                            } else {
                                subState = 21;
                            }

                            break;

                        case 2:

                            // Cases 2, 3 and 4 each take one direction. 1 to 4 stand for upPressed,
                            // rightPressed, downPressed and leftPressed; with several keys held,
                            // the first in that order wins.
                            if (upPressed) {
                                guessCode[0] = 1;
                            } else if (rightPressed) {
                                guessCode[0] = 2;
                            } else if (downPressed) {
                                guessCode[0] = 3;
                            } else if (leftPressed) {
                                guessCode[0] = 4;
                            }

                            // Every direction press spawns burst 2 at the answer card.
                            if ((upPressed) || (downPressed) || (rightPressed) || (leftPressed)) {
                                spawnParticle(marginX + 215, marginY + 191, 2, 0, 0);
                            }

                            if (guessCode[0] != 0) {
                                subState = 3;
                            }

                            break;

                        case 3:

                            if (upPressed) {
                                guessCode[1] = 1;
                            } else if (rightPressed) {
                                guessCode[1] = 2;
                            } else if (downPressed) {
                                guessCode[1] = 3;
                            } else if (leftPressed) {
                                guessCode[1] = 4;
                            }

                            if (guessCode[1] != 0) {
                                subState = 4;
                            }

                            if ((upPressed) || (downPressed) || (rightPressed) || (leftPressed)) {
                                spawnParticle(marginX + 215, marginY + 191, 2, 0, 0);
                            }

                            break;

                        case 4:

                            if (upPressed) {
                                guessCode[2] = 1;
                            } else if (rightPressed) {
                                guessCode[2] = 2;
                            } else if (downPressed) {
                                guessCode[2] = 3;
                            } else if (leftPressed) {
                                guessCode[2] = 4;
                            }
                            if ((upPressed) || (downPressed) || (rightPressed) || (leftPressed)) {
                                spawnParticle(marginX + 215, marginY + 191, 2, 0, 0);
                            }
                            if (guessCode[2] != 0) {
                                subState = 5;
                                // All three parts must match in order; a match is worth one point
                                // and a miss costs nothing.
                                if ((guessCode[0] == targetCode[0]) && (guessCode[1] == targetCode[1]) && (guessCode[2] == targetCode[2])) {
                                    codeMatched = true;
                                } else {
                                    codeMatched = false;
                                }

                                if (codeMatched) {
                                    score++;
                                }

                                // drawGame shows the result face while ticks - lastHitTime <
                                // 30.
                                lastHitTime = ticks;
                                stateTimer = 20;
                            }
                            break;

                        case 5:

                            stateTimer--;

                            // Clearing the guesses makes subState 2 wait for a fresh key.
                            if (stateTimer <= 0) {
                                subState = 0;
                                animProgress = 0;
                                guessCode[0] = 0;
                                guessCode[1] = 0;
                                guessCode[2] = 0;
                            }
                            break;

                        case 21:

                            animProgress += 10;
                            if (animProgress >= 100) {
                                animProgress = 0;
                                subState = 2;
                            }

                            break;

                        default:
                            break;
                    }

                    // Time-up sequence shared by the timed levels. stateTimer 30 with timeUpFlag
                    // keeps the next screen from taking the same fire press, returnState must be
                    // set before endLevel because endLevel reads it, and endLevel then replaces
                    // difficulty 20 with the screen it picks.
                    if (timeLeft <= 0) {
                        stateTimer = 30;
                        timeUpFlag = true;
                        returnState = difficulty;
                        difficulty = 20;
                        endLevel();
                        return;
                    }
                    break;
                }
                // Level 2: columns scroll past at scrollSpeed. A direction key judges the column
                // nearest the point 68 px ahead of scrollPos, and a column still unhit when it
                // reaches 68 px behind scrollPos counts as a miss.
                case 2: {

                    timeLeft--;

                    // Alternates a long idle pose of randomInt(100) + 20 ticks with a short other
                    // pose of randomInt(10) + 10 ticks.
                    nextToggle--;
                    if (nextToggle <= 0) {
                        if (toggleState) {
                            toggleState = false;
                            nextToggle = (byte) (randomInt(100) + 20);
                        } else {
                            toggleState = true;
                            nextToggle = (byte) (randomInt(10) + 10);
                        }
                    }

                    if (phaseIndex < phaseCount) {
                        phaseIndex++;
                    }

                    // Example with a 40-px pitch (region 0 width 25): at 188 px of scroll the
                    // passed column is (188 - 68) / 40 = 3. During the first 68 px the clamp keeps
                    // it at 0.
                    int passedColumn = ((scrollPos >> 16) - 68) / (sheetA.getRegionWidth(0) + 15);

                    if (passedColumn < 0) {
                        passedColumn = 0;
                    }

                    if ((upPressed) || (downPressed) || (rightPressed) || (leftPressed)) {
                        phaseIndex = 0;
                        hitThisFrame = false;
                        int missedKey = 0;
                        perfectHit = false;
                        // Example with a 40-px pitch: tmp2 0 to 19 judges column tmp, well timed
                        // below 10; 21 to 39 judges column tmp + 1, well timed above 30; exactly
                        // 20 judges nothing, so the press neither scores nor slows.
                        int tmp = ((scrollPos >> 16) + 68) / (sheetA.getRegionWidth(0) + 15);
                        int tmp2 = ((scrollPos >> 16) + 68) % (sheetA.getRegionWidth(0) + 15);

                        byte colState1 = columnState[tmp];
                        byte colState2 = columnState[tmp + 1];

                        if (tmp2 < (sheetA.getRegionWidth(0) + 15) / 2) {
                            // Each key is checked on its own: a matching key sets hitThisFrame and
                            // any other pressed key sets missedKey, so two keys pressed together
                            // can both hit and be penalised.
                            if ((upPressed) && (colState1 == 1)) {
                                hitThisFrame = true;
                            } else if (upPressed) {
                                missedKey = 1;
                            }
                            if ((rightPressed) && (colState1 == 2)) {
                                hitThisFrame = true;
                            } else if (rightPressed) {
                                missedKey = 1;
                            }
                            if ((downPressed) && (colState1 == 3)) {
                                hitThisFrame = true;
                            } else if (downPressed) {
                                missedKey = 1;
                            }
                            if ((leftPressed) && (colState1 == 4)) {
                                hitThisFrame = true;
                            } else if (leftPressed) {
                                missedKey = 1;
                            }

                            // Only a well-timed hit scores. An early or late hit scores nothing
                            // but still takes the column out of the miss check, since its state
                            // becomes 5 or 7.
                            if (hitThisFrame) {
                                if (tmp2 < (sheetA.getRegionWidth(0) + 15) / 4) {
                                    perfectHit = true;
                                    columnState[tmp] = 6;
                                    score++;
                                } else {
                                    lastHitTime = ticks;
                                    spawnParticle(marginX + 68, marginY + 80 + 66, 1, 0, 0);
                                    columnState[tmp] = 5;
                                }
                            }

                        } else if (tmp2 > (sheetA.getRegionWidth(0) + 15) / 2) {
                            if ((upPressed) && (colState2 == 1)) {
                                hitThisFrame = true;
                            } else if (upPressed) {
                                missedKey = 1;
                            }
                            if ((rightPressed) && (colState2 == 2)) {
                                hitThisFrame = true;
                            } else if (rightPressed) {
                                missedKey = 1;
                            }
                            if ((downPressed) && (colState2 == 3)) {
                                hitThisFrame = true;
                            } else if (downPressed) {
                                missedKey = 1;
                            }
                            if ((leftPressed) && (colState2 == 4)) {
                                hitThisFrame = true;
                            } else if (leftPressed) {
                                missedKey = 1;
                            }

                            if (hitThisFrame) {
                                if (tmp2 > (sheetA.getRegionWidth(0) + 15) / 2 + (sheetA.getRegionWidth(0) + 15) / 4) {
                                    perfectHit = true;
                                    columnState[tmp + 1] = 6;
                                    score++;
                                } else {
                                    lastHitTime = ticks;
                                    spawnParticle(marginX + 68, marginY + 80 + 66, 1, 0, 0);
                                    columnState[tmp + 1] = 7;
                                }
                            }
                        }

                        if (perfectHit) {
                            spawnParticle(marginX + 68, marginY + 80 + 66, 1, 0, 0);
                            lastHitTime = ticks;
                            // Each well-timed hit adds 6553, about 0.1 px per tick, up to 393216
                            // (6 px).
                            scrollSpeed += 6553;
                            if (scrollSpeed > 393216) {
                                scrollSpeed = 393216;
                            }
                        }

                        if (missedKey != 0) {
                            // A wrong key costs 32768, half a pixel per tick, down to 104857
                            // (about 1.6 px).
                            scrollSpeed -= 32768;
                            if (scrollSpeed < 104857) {
                                scrollSpeed = 104857;
                            }
                        }
                    }

                    // An unhit column reaching the passed position is cleared to 0, so its penalty
                    // is charged once.
                    if ((columnState[passedColumn] != 0) && (columnState[passedColumn] < 5)) {
                        columnState[passedColumn] = 0;
                        scrollSpeed -= 32768;
                        if (scrollSpeed < 104857) {
                            scrollSpeed = 104857;
                        }
                    }

                    // Scrolling comes after judging, so a press is judged against the position
                    // drawn on the last frame.
                    scrollPos += scrollSpeed;

                    if (timeLeft <= 0) {
                        stateTimer = 30;
                        timeUpFlag = true;
                        returnState = difficulty;
                        difficulty = 20;
                        endLevel();
                        return;
                    }
                    break;
                }

                // Level 3: in subState 0 the world scrolls and fire starts the meter, in 1 the
                // meter swings and a second fire sets the jump result and speed, and in 2 the jump
                // plays for eight ticks and lands its result on the column ahead of the middle.
                case 3:

                    timeLeft--;
                    flashTimer--;

                    if (subState == 0) {

                        bgScroll += scrollSpeed3;
                        bgScroll2 += scrollSpeed3;
                        // Only moving bubbles drift, by half the scroll speed in whole pixels.
                        for (int k = 0; k < 10; k++) {
                            if (bubbles[k][1] != 0) {
                                bubbles[k][0] -= (scrollSpeed3 / 2) >> 16;
                            }
                        }

                        // One column pitch is region 0's width plus 34 px. When it has scrolled,
                        // the columns shift one place and a fresh 1 enters on the right; resetting
                        // to 0 drops any pixels past the pitch.
                        if ((bgScroll >> 16) > sheetA.getRegionWidth(0) + 34) {

                            bgScroll = 0;

                            for (int m = 0; m < columnTypes.length - 1; m++) {
                                columnTypes[m] = columnTypes[m + 1];
                            }
                            columnTypes[columnTypes.length - 1] = 1;
                        }

                        if (firePressed) {
                            subState = 1;
                            meter = 0;
                            meterRising = true;
                        }
                    } else if (subState == 1) {

                        // From 0 the meter reads 6, 12, 18, 24, 30, 36, 42, then 52 to 92 in steps
                        // of 10, then clamps at 100 and turns; falling it steps by 10 down to 30,
                        // then by 6 until it clamps at 0.
                        if (meterRising) {
                            if (meter < 40) {
                                meter += 6;
                            } else {
                                meter += 10;
                            }

                            if (meter > 100) {
                                meter = 100;
                                meterRising = false;
                            }
                        } else {
                            if (meter < 40) {
                                meter -= 6;
                            } else {
                                meter -= 10;
                            }

                            if (meter < 0) {
                                meter = 0;
                                meterRising = true;
                            }
                        }

                        if (firePressed) {

                            // A press while less than 34 px of the pitch has scrolled makes an
                            // empty jump and slows by 39321 (0.6 px per tick). Otherwise above 80
                            // gives result 4, a flash and a slow-down of 0.8 px, 60 to 80 gives
                            // result 2 and a speed-up of 0.8 px, and below 60 gives result 3 and a
                            // slow-down of 0.4 px.
                            if ((bgScroll >> 16) >= 34) {
                                if (meter > 80) {
                                    pendingColumnType = 4;
                                    flashTimer = 30;
                                    scrollSpeed3 -= 52428;
                                } else if (meter >= 60) {
                                    pendingColumnType = 2;
                                    scrollSpeed3 += 52428;
                                } else {
                                    pendingColumnType = 3;
                                    scrollSpeed3 -= 26214;
                                }
                                subState = 2;
                            } else {
                                subState = 2;
                                scrollSpeed3 -= 39321;
                            }

                            if (scrollSpeed3 < 65536) {
                                scrollSpeed3 = 65536;
                            } else if (scrollSpeed3 > 524288) {
                                scrollSpeed3 = 524288;
                            }
                        }
                    } else if (subState == 2) {

                        wobbleIndex++;

                        // Runs once per jump, on the first tick past the middle of the jump,
                        // because it sets pendingColumnType back to 1.
                        if ((wobbleIndex > wobbleSprite.length / 2) && (pendingColumnType != 1)) {

                            // idx is the column under the screen middle and the result lands on
                            // idx + 1. Result 4 replaces any column, 2 and 3 only a 1 or a 3; a
                            // point is earned when 4 or 2 lands on a 1 or a 3, so landing 4 on a 2
                            // replaces it without a point.
                            int idx = screenWidth / 2 / (sheetA.getRegionWidth(0) + 34);

                            if ((pendingColumnType == 4) || ((columnTypes[idx + 1] == 3) || (columnTypes[idx + 1] == 1))) {
                                if (((pendingColumnType == 4) || (pendingColumnType == 2)) && ((columnTypes[idx + 1] == 3) || (columnTypes[idx + 1] == 1))) {
                                    score++;
                                }

                                columnTypes[idx + 1] = pendingColumnType;
                            }

                            // Results 2 and 4 spawn burst 3 under the player.
                            if (pendingColumnType != 3) {
                                spawnParticle(marginX + screenWidth / 2, marginY + 154, 3, 0, 0);
                            }

                            pendingColumnType = 1;
                        }

                        // Eight ticks after the jump starts the player is back in subState 0.
                        if (wobbleIndex > wobbleSprite.length - 1) {
                            wobbleIndex = 0;
                            subState = 0;
                        }
                    }

                    if (timeLeft <= 0) {
                        stateTimer = 30;
                        timeUpFlag = true;
                        returnState = difficulty;
                        difficulty = 20;
                        endLevel();
                        return;
                    }
                    break;

                // Level 4: in subState 0 a meter sweeps and fire sets the length of a direction
                // sequence from how close it stopped to 50; subState 1 takes the keys, 2 is the
                // 20-tick success pose and 3 the 20-tick failure pose.
                case 4: {
                    timeLeft--;
                    scrollPos += 1;
                    if (subState == 0) {

                        if (firePressed) {

                            // The meter moves in steps of 5 from 0, so it can stop exactly on 50.
                            // Example: 70 is outside 35 to 65 but inside 20 to 80, giving four
                            // steps. Fire is read before this tick's meter move, so the value
                            // judged is the one drawn on the last frame.
                            if (meter == 50) {
                                stepsLeft = 0;
                            } else if ((meter >= 45) && (meter <= 55)) {
                                stepsLeft = 2;
                            } else if ((meter >= 35) && (meter <= 65)) {
                                stepsLeft = 3;
                            } else if ((meter >= 20) && (meter <= 80)) {
                                stepsLeft = 4;
                            } else {
                                stepsLeft = 5;
                            }

                            if (stepsLeft > 0) {
                                for (int i1 = 0; i1 < stepsLeft; i1++) {
                                    sequence[i1] = (byte) randomInt(4);
                                }
                            }

                            subState = 1;
                        }

                        // Sweeps 0 to 100 in 20 ticks and back.
                        if (meterRising) {
                            meter += 5;

                            if (meter > 100) {
                                meter = 100;
                                meterRising = false;
                            }
                        } else {
                            meter -= 5;

                            if (meter < 0) {
                                meter = 0;
                                meterRising = true;
                            }
                        }
                    } else if (subState == 1) {

                        // Wraps at stepRate * stepLimits[stepsLeft], so drawGame's frame stepIndex
                        // / stepLimits[stepsLeft] stays within 0..3.
                        stepIndex++;
                        if (stepIndex >= stepRate * stepLimits[stepsLeft]) {
                            stepIndex = 0;
                        }

                        int dir = -1;

                        if (upPressed) {
                            dir = 0;
                        } else if (rightPressed) {
                            dir = 1;
                        } else if (downPressed) {
                            dir = 2;
                        } else if (leftPressed) {
                            dir = 3;
                        }

                        // The sequence is entered from the end: sequence[stepsLeft - 1] must
                        // match. A wrong key ends the attempt with a 20-tick failure; no key
                        // leaves it waiting.
                        if (stepsLeft == 0) {
                            stepIndex = 0;
                        } else if (sequence[stepsLeft - 1] == dir) {
                            stepsLeft--;
                            stepIndex = 0;
                        } else if (dir != -1) {
                            stateTimer = 20;
                            subState = 3;
                        }

                        // Near the end of a sequence a pair of sparkles appears every 5 ticks.
                        if ((stepsLeft == 1) || (stepsLeft == 2)) {
                            iconBlink--;
                            if (iconBlink <= 0) {
                                spawnParticle(marginX + screenWidth / 2 + 25, marginY + 56, 7, 0, 0);
                                spawnParticle(marginX + screenWidth / 2 - 25, marginY + 56, 8, 0, 0);
                                iconBlink = 5;
                            }
                        }

                        // All steps done: one point and a 20-tick success pose. A stepsLeft of 0
                        // from the meter arrives here on the first tick.
                        if (stepsLeft == 0) {
                            subState = 2;
                            stateTimer = 20;
                            score++;
                            spawnParticle(marginX + screenWidth / 2, marginY + 110, 4, 0, 0);
                        }
                    } else if (subState == 2) {

                        stateTimer--;

                        if (stateTimer == 0) {
                            subState = 0;
                        }
                    } else if (subState == 3) {

                        stateTimer--;

                        if (stateTimer == 0) {
                            subState = 0;
                        }
                    }

                    if (timeLeft <= 0) {
                        stateTimer = 30;
                        timeUpFlag = true;
                        returnState = difficulty;
                        difficulty = 20;
                        endLevel();
                        return;
                    }


                    break;
                }

                // Level 5: the score counts balancing ticks. The swing drifts at a speed that
                // grows with time and flips direction at random, the player tilts it back with two
                // held keys, and leaving 55 to 125 degrees throws the hook and the falling sprite;
                // the level ends when that sprite passes the bottom, with no clock.
                case 5:

                    // The left sprite moves down 5 px per tick and the right one 4; past the
                    // bottom each restarts randomInt(200) px above the top with a random frame.
                    // drawGame places the right one from the bottom, so it rises.
                    if (bandY[0] < screenHeight) {
                        bandY[0] += 5;
                    } else {
                        bandY[0] = -randomInt(200);
                        bandY[2] = randomInt(2);
                    }

                    if (bandY[1] < screenHeight) {
                        bandY[1] += 4;
                    } else {
                        bandY[1] = -randomInt(200);
                        bandY[3] = randomInt(2);
                    }

                    if (subState == 0) {

                        tickCounter++;

                        score++;

                        if (tickCounter > 1000) {
                            if (randomInt(40) == 10) {
                                swingForward = !swingForward;
                            }
                        } else if (randomInt(40) == 10) {
                            swingForward = !swingForward;
                        }

                        // Example: tick 0 gives 19660 (0.3 degrees per tick), tick 1000 gives
                        // 32765 + 19660 = 52425 (0.8 degrees), and from tick 3401 it stays at the
                        // cap of 131072 (2 degrees).
                        swingSpeed = (tickCounter * 6553 / 200) + 19660;

                        if (swingSpeed > 131072) {
                            swingSpeed = 131072;
                        }

                        if (swingForward) {
                            angle += swingSpeed;
                        } else {
                            angle -= swingSpeed;
                        }

                        // Key bit 4 tilts one way and bit 32 the other, by swingStep, which builds
                        // up while the key is held and wears off, down to 0, while it is not.
                        if (isKeyDown(GameCanvas.LEFT_PRESSED)) {
                            angle += swingStep;
                            swingStep += 1966;
                        } else if (isKeyDown(GameCanvas.RIGHT_PRESSED)) {
                            angle -= swingStep;
                            swingStep += 1966;
                        }

                        // While a key is held the step grows by 1966 - 655 = 1311 per tick;
                        // released, it shrinks by 655, so from the starting 65536 it reaches 0
                        // after about 100 ticks.
                        swingStep -= 655;

                        if (swingStep > 196608) {
                            swingStep = 196608;
                        }

                        if (swingStep < 0) {
                            swingStep = 0;
                        }

                        int degrees = angle >> 16;

                        // Below 55 degrees the hook leaves with hookStepX -3, above 125 with +3;
                        // both start with hookStepY 3.
                        if ((degrees < 55) || (degrees > 125)) {
                            subState = 1;
                            stateTimer = 10;
                            hookStepX = 3;
                            hookStepY = 3;
                            hookRight = true;
                            if (degrees < 55) {
                                hookRight = false;
                                hookStepX = -3;
                            }

                        }
                    } else if (subState == 1) {

                        // After the tip-over the hook flies off and the swing spins 5 degrees per
                        // tick, wrapping between 0 and 360.
                        hookX -= hookStepX;
                        hookY -= hookStepY;

                        hookStepY--;

                        if (hookRight) {
                            angle += 65536 * 5;
                        } else {
                            angle -= 65536 * 5;
                        }

                        int degrees = angle >> 16;

                        if (degrees > 360) {
                            angle = 0;
                        } else if (degrees < 0) {
                            angle = 360 * 65536;
                        }

                        // The first 10 ticks only spin; then the falling sprite starts at 10 px up
                        // and 2 px sideways per tick.
                        if (stateTimer > 0) {

                            stateTimer--;

                            if (stateTimer == 0) {

                                lineVelY = 10;
                                lineVelX = 2;
                            }
                        } else {

                            lineX -= lineVelX;
                            lineY -= lineVelY;

                            lineVelY--;

                            if (lineVelY < -6) {
                                lineVelY = -6;
                            }

                            // The level ends only here; score is the number of balancing ticks.
                            if (lineY > screenHeight) {
                                stateTimer = 30;
                                timeUpFlag = true;
                                difficulty = 20;
                                returnState = 5;
                                endLevel();
                            }
                        }
                    }

                    // Both sway offsets start at 0 with velocity 0, which these checks turn into
                    // -1 on the first tick; from then on they bounce between -25 and 25 and
                    // between -21 and 21.
                    waveX += waveVelX;
                    waveY += waveVelY;

                    if ((waveX > 24) || (waveVelX == 0)) {
                        waveVelX = -1;
                    } else if (waveX < -24) {
                        waveVelX = 1;
                    }

                    if ((waveY > 20) || (waveVelY == 0)) {
                        waveVelY = -1;
                    } else if (waveY < -20) {
                        waveVelY = 1;
                    }

                    // A bird that has left past x -30 respawns at least 100 px right of the
                    // screen, moving 4 px per tick at a new height inside the screen.
                    if (birdState[0] >> 16 < -30) {
                        birdState[0] = (randomInt(400) + screenWidth + 100) << 16;
                        birdState[1] = randomInt(screenHeight - 40) + 20;
                        birdState[2] = 4 << 16;
                        birdState[4] = 0;
                    }
                    birdState[0] -= birdState[2];

                    birdState[3]++;
                    if (birdState[3] > frameTable.length - 1) {
                        birdState[3] = 0;
                    }

                    break;

                // Level 6: the player bounces forward. Each contact is judged by the height at
                // which fire was pressed, the contact changes speedStep, and speedStep moves the
                // distance counter; the score counts ticks until the distance passes 10,000,000,
                // so a lower score is better.
                case 6: {
                    if (subState == 0) {

                        // Arriving from the countdown stateTimer is already negative, so the first
                        // launch happens on the first tick.
                        stateTimer--;
                        if (stateTimer <= 0) {
                            velocity = launchVelocity;
                            subState = 1;
                        }
                    } else if (subState == 1) {

                        score++;
                        depthScore += speedStep;

                        for (int i1 = 0; i1 < 10; i1++) {
                            if (bubbles[i1][1] != 0) {
                                bubbles[i1][0] -= speedStep / 2000;
                            }
                        }

                        // Ground particles of types 5 and 6 drift left with the world by speedStep
                        // / 1000 px per tick, 2 px at 2300.
                        for (int i1 = 0; i1 < particles.length; i1++) {
                            for (int j1 = 0; j1 < 30; j1++) {
                                if (particles[i1][j1][0] != 0) {
                                    if ((particles[i1][j1][0] == 5) || (particles[i1][j1][0] == 6)) {
                                        particles[i1][j1][1] -= (speedStep / 1000) << 16;
                                    }
                                }
                            }
                        }

                        timerTicks--;

                        // Seven ticks after a contact the player relaunches. lurePos does not move
                        // on the ground, so the height judged here is the height at the press:
                        // within 6 px draws the good face and burst 6.
                        if (timerTicks == 0) {
                            velocity = launchVelocity;
                            if ((lurePos >> 16 > -6) && (lurePos >> 16 < 6)) {
                                yOffset = 0;
                                spawnParticle(marginX + screenWidth / 2 + 10, marginY + 180 - (lurePos >> 16), 6, 0, 0);
                            } else {
                                yOffset = -40;
                                spawnParticle(marginX + screenWidth / 2 + 10, marginY + 180 - (lurePos >> 16), 5, 0, 0);
                            }
                        } else if (timerTicks < 0) {

                            // Airborne: speed drops 1 px per tick from the 12 px of the launch
                            // down to -6 px.
                            velocity -= 65536;

                            if (velocity < -393216) {
                                velocity = -393216;
                            }

                            lurePos += velocity;

                            if ((velocity < 0) && (lureDown)) {
                                lureDown = false;
                            }

                            // A fire press inside gateRange px of the ground makes contact;
                            // speedStep changes by 1500 minus 140 per pixel of height, so 0 px
                            // gives +1500, 10 px +100 and 20 px -1300.
                            if ((firePressed) && (!lureDown) && ((lurePos >> 16 > -gateRange) && (lurePos >> 16 < gateRange))) {
                                timerTicks = 7;
                                speedStep += 1500 - Math.abs(lurePos >> 16) * 140;
                            } else if (!lureDown && (lurePos >> 16 < -gateRange)) {
                                timerTicks = 7;
                                speedStep += 1500 - Math.abs(lurePos >> 16) * 140;
                                lurePos = -((gateRange - 1) * 65536);
                            }
                        }

                        if (speedStep > 8000) {
                            speedStep = 8000;
                        }

                        if (speedStep < 700) {
                            speedStep = 700;
                        }

                        // depthScore is clamped to the finish so the marks stop at the last one.
                        if (depthScore > 10000000) {
                            stateTimer = 30;
                            timeUpFlag = true;
                            depthScore = 10000000;
                            returnState = difficulty;
                            difficulty = 20;
                            endLevel();
                        }
                    }


                    break;
                }

                // Level 7: a typing test. The score is elapsed time, keys go to the shared text
                // input, and fire on the last character ends the level, after which endLevel
                // counts mismatches.
                case 7:

                    // The clock starts on the first playing tick, and score is elapsed
                    // milliseconds / 33 less pausedTotal: 66 seconds give 2000, which the HUD
                    // shows as 2000 / 30 = 66.
                    if (!started) {
                        startTime = System.currentTimeMillis();
                        pausedTotal = 0L;
                        started = true;
                    }
                    // Update score from elapsed time
                    score = (int) ((System.currentTimeMillis() - startTime - pausedTotal) / 33);

                    // Letters a to z, digits, '#', '*' and keyCode -2 (lastKey 46, the '.'
                    // character) go to pressKey, and the tick ends there.
                    keyCode = canvas.lastKey - 48;
                    if (((keyCode + 48 >= 'a') && (keyCode + 48 <= 'z')) || ((keyCode >= 0) && (keyCode <= 9)) || (keyCode + 48 == '#') || (keyCode + 48 == '*') || (keyCode == -2)) {
                        pressKey(keyCode);
                        endFrame();
                        return;
                    }

                    // keyCode -16 is lastKey 32, a space, passed on as pressKey(10). Left or
                    // lastKey 8 deletes unless lastKey is '4'; right, unless lastKey is '6', pulls
                    // lastKeyTime back by tapTimeout so the pending multi-tap character counts as
                    // committed.
                    if (keyCode == -16) {
                        pressKey(10);
                        endFrame();
                    } else if ((!leftPressed && keyCode != -40) || canvas.lastKey == '4') {
                        if (rightPressed && canvas.lastKey != '6') {
                            lastKeyTime -= tapTimeout;
                        }
                    } else {
                        deleteChar();
                    }

                    if (firePressed) {
                        // Fire ends the test once cursorPos + 1 reaches the fact length, the same
                        // point at which drawGame shows texts[28]; a lastKey of '5' does not
                        // count.
                        if (canvas.lastKey != '5') {
                            if (cursorPos + 1 >= factText.length()) {
                                stateTimer = 30;
                                timeUpFlag = true;
                                returnState = difficulty;
                                difficulty = 20;
                                endLevel();
                            }
                        }
                    }
                    endFrame();
                    return;

                // Screen 20, the score table: fire restarts the level in returnState with its
                // state reset, and the right soft key goes back to the title.
                case 20: {

                    cursorTimer--;
                    if (cursorTimer < 0) {

                        cursorBlink = !cursorBlink;

                        cursorTimer = 5;
                    }

                    if (hasNameEntry) {

                        // Sparkles are placed around the new row using the table's rowHeight and
                        // four-row offset, so each higher rank moves them one row up.
                        int offsetX = randomInt(screenWidth - (screenWidth / 4));
                        int offsetY = randomInt(screenHeight / 16);

                        int rowHeight = screenHeight / 6;
                        int rowsOffset = rowHeight * 4;
                        spawnParticle(marginX + screenWidth / 8 + offsetX, marginY + screenHeight / 16 - bestScore * rowHeight + rowsOffset + offsetY, 9, 0, 0);
                    }

                    // Retry: the shared counters and the countdown are reset here without calling
                    // startLevel, followed by each level's own fields.
                    if (firePressed) {
                        score = 0;
                        timeLeft = 1800;
                        difficulty = returnState;
                        stage = 0;
                        stateTimer = 120;
                        subState = -1;

                        if (returnState == 2) {

                            scrollSpeed = 131072;
                            scrollPos = 0;
                            for (int m = 0; m < columnState.length; m++) {
                                columnState[m] = initialColumnState[m];
                            }
                        } else if (returnState == 3) {

                            meter = 0;
                            scrollSpeed3 = 131072;
                            meterRising = false;
                            for (int i = 0; i < columnTypes.length - 1; i++) {
                                if (i < 2) {
                                    columnTypes[i] = 0;
                                } else {
                                    columnTypes[i] = 1;
                                }
                            }
                        } else if (returnState == 5) {

                            tickCounter = 0;
                            angle = 90 << 16;
                            swingSpeed = 6553;
                            lineY = 0;
                            lineVelY = 0;
                            lineX = 0;
                            lineVelX = 0;
                            hookY = 0;
                            hookStepY = 0;
                            hookX = 0;
                            hookStepX = 0;
                        } else if (returnState == 1) {

                            // New arrays leave all parts at 0, so the next round starts from an
                            // empty code.
                            targetCode = new byte[3];
                            guessCode = new byte[3];
                            codeMatched = false;
                            animProgress = 0;
                        } else if (returnState == 6) {

                            yOffset = 0;
                            depthScore = 0;
                            speedStep = 2300;
                            stage = 3;
                            score = 0;
                            lurePos = 0;
                            velocity = 0;
                            yOffset = -40;

                        } else if (returnState == 7) {

                            // Same set-up as startLevel gives level 7; phase 2 is set again so
                            // play resumes without the intro.
                            typedText = new byte[factText.length() + 1];
                            startTextInput(typedText, false);
                            endFrame();
                            phase = 2;
                            stage = 3;
                            showTimer = false;
                            started = false;

                        }
                    }

                    if (softRight) {
                        loop.restartTitle();
                        return;
                    }
                    break;
                }
                // Screen 21, name entry after a new high score: sparkles appear around the trophy,
                // keys fill playerName and fire saves the name and the record.
                case 21: {

                    // Positions inside a box around the trophy are rolled again until one lands
                    // outside; the retry uses a different y range from the first roll.
                    int xx = randomInt(screenWidth - 40) + 20;
                    int yy = randomInt((screenHeight / 2) - 20) + 10;

                    int x3 = marginX + screenWidth / 2 - sheetB.getRegionWidth(13) / 2 - 10;
                    int width = sheetB.getRegionWidth(13) + 20;
                    int height = sheetB.getRegionWidth(13) + 20;

                    // Keep the sparkle away from the trophy area
                    while ((xx > x3) && (xx < x3 + width) && (yy > 20) && (yy < 20 + height)) {

                        xx = randomInt(screenWidth - 40) + 20;
                        yy = randomInt((screenHeight / 2) + 20) + 20;
                    }
                    spawnParticle(marginX + xx, marginY + yy, 10, 0, 0);

                    // Same key filter as level 7 but without the '.' character.
                    keyCode = canvas.lastKey - 48;
                    if (((keyCode + 48 >= 'a') && (keyCode + 48 <= 'z')) || ((keyCode >= 0) && (keyCode <= 9)) || (keyCode + 48 == '#') || (keyCode + 48 == '*')) {
                        pressKey(keyCode);
                        endFrame();
                        return;
                    } else if (leftPressed) {
                        if (canvas.lastKey != '4') {
                            deleteChar();
                        }
                    }

                    stateTimer--;

                    // Saving needs a fire press after timeUpFlag has cleared, so the press that
                    // ended the level cannot save the name at once.
                    if ((firePressed) && (canvas.lastKey != '5') && (!timeUpFlag) && (cursorPos >= 0)) {
                        saveName(returnState);
                        saveRecord();

                        // With ready set the player is offered the online submission on screen 24;
                        // otherwise the table is shown.
                        if (ready) {
                            difficulty = 24;
                        } else {
                            difficulty = 20;
                        }
                    } else if ((firePressed) && (canvas.lastKey != '5') && (timeUpFlag)) {
                        timeUpFlag = false;
                    }

                    // timeUpFlag clears by itself 30 ticks after the level ended.
                    if (stateTimer <= 0) {
                        timeUpFlag = false;
                    }

                    blinkCounter++;
                    if (blinkCounter > blinkPeriod) {
                        blinkCounter = 0;
                    }

                    endFrame();
                    return;
                }

                // Screen 22, the mistake notice: fire is ignored until stateTimer falls below 0,
                // 31 ticks after the level ended.
                case 22:

                    stateTimer--;

                    if (firePressed) {
                        if (stateTimer < 0) {
                            difficulty = 20;
                            return;
                        }
                    }

                    break;
                // Screen 23, a result without a record: after timeUpFlag clears, fire goes to the
                // score table; two sparkles beside the face respawn every 5 ticks.
                case 23:

                    stateTimer--;

                    if ((firePressed) && !timeUpFlag) {

                        difficulty = 20;
                    } else if ((firePressed) && (timeUpFlag)) {
                        timeUpFlag = false;
                    }
                    if (stateTimer <= 0) {
                        timeUpFlag = false;
                    }

                    blinkCounter++;
                    if (blinkCounter > blinkPeriod) {
                        blinkCounter = 0;
                    }

                    iconBlink--;
                    if (iconBlink <= 0) {
                        spawnParticle(marginX + screenWidth / 2 + 25, marginY + screenHeight / 6 - 5, 7, 0, 0);
                        spawnParticle(marginX + screenWidth / 2 - 25, marginY + screenHeight / 6 - 5, 8, 0, 0);
                        iconBlink = 5;
                    }

                    break;

                // Screen 24 asks whether to submit; fire starts a fresh name entry into
                // nameBuffer.
                case 24:

                    if (firePressed) {

                        cursorIndex = 0;

                        nameBuffer = new byte[15];

                        startTextInput(nameBuffer, true);

                        difficulty = 25;
                    }

                    if (softRight) {
                        difficulty = 20;
                        return;
                    }
                    break;
                case 25:

                    keyCode = canvas.lastKey - 48;
                    if (((keyCode + 48 >= 'a') && (keyCode + 48 <= 'z')) || ((keyCode >= 0) && (keyCode <= 9)) || (keyCode + 48 == '#') || (keyCode + 48 == '*')) {
                        pressKey(keyCode);
                        endFrame();
                        return;
                    } else if (leftPressed) {
                        if (canvas.lastKey != '4') {
                            deleteChar();
                        }
                    }


                    // Continuing to the send screen needs cursorPos above 5; the right soft key
                    // backs out to the table.
                    if ((firePressed) && (canvas.lastKey != '5') && (cursorPos > 5)) {
                        difficulty = 26;
                    }

                    if (softRight) {
                        difficulty = 20;
                    }
                    endFrame();
                    return;

                case 26:

                    if (firePressed) {

                        try {
                            // Opens the score request built from the level's score and the trimmed
                            // name. If exitEnabled is set, the application exits; any exception
                            // falls back to the table.
                            midlet.platformRequest(buildScoreUrl(score, new String(nameBuffer).trim(), returnState));
                            if (exitEnabled) {
                                midlet.shutdown();
                                return;
                            }
                            difficulty = 20;

                        } catch (Exception ex) {

                            difficulty = 20;
                        }
                    }

                    if (softRight) {
                        difficulty = 20;
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Picks the result screen for the level in returnState. A level 7 run with any character
     * differing from factText goes to screen 22 without touching the tables or stats; otherwise
     * recordScore decides between name entry (21) and the plain result (23). stats[0] keeps the
     * best score per level, highest for levels 1 to 5 and lowest non-zero for 6 and 7, and
     * stats[1] its rank plus one.
     */
    private void endLevel() {
        hasNameEntry = false;
        mistakeCount = 0;

        if (returnState == 7) {
            for (int s = 0; s < factText.length(); s++) {
                // Compares the typed bytes with the fact characters one by one; a position never
                // typed still holds 0 and counts as a mistake.
                if (typedText[s] != factText.charAt(s)) {
                    mistakeCount++;
                }
            }
        }

        if (mistakeCount > 0) {

            difficulty = 22;
            return;
        }

        bestScore = -1;

        if (recordScore(returnState)) {
            hasNameEntry = true;
            cursorIndex = 0;
            // Points text entry at playerName before screen 21 shows it.
            startTextInput(playerName, false);
            endFrame();
            difficulty = 21;
        } else {
            hasNameEntry = false;
            endFrame();
            difficulty = 23;
        }

        if ((returnState != 6) && (returnState != 7)) {
            if (stats[0][returnState - 1] < score) {
                stats[0][returnState - 1] = score;
                // bestScore is -1 when the score did not rank, so stats[1] becomes 0; a new best
                // that placed at index 2 stores 3.
                stats[1][returnState - 1] = bestScore + 1;
            }
        } else if ((stats[0][returnState - 1] > score) || (stats[0][returnState - 1] == 0)) {
            stats[0][returnState - 1] = score;
            stats[1][returnState - 1] = bestScore + 1;
        }
    }

    /**
     * Writes playerName into the name row at rank bestScore of level slot. It is called from
     * screen 21 after recordScore placed the score, when bestScore is 0 to 3. Names are stored
     * back to back, nameLength bytes each.
     */
    private void saveName(int slot) {
        slot--;
        for (int i = 0; i < nameLength; i++) {
            highScoreNames[slot][i + (bestScore * nameLength)] = playerName[i];
        }
    }

    /**
     * Inserts score into the level's four-entry row of levelTable and returns whether it placed.
     * The new score overwrites the worst entry, then moves up past each entry it equals or beats,
     * shifting those entries and their names down one place, and bestScore ends as its index.
     * Example: row 10, 20, 30, 40 with score 25 becomes 20, 25, 30, 40 with bestScore 1. The name
     * at the new index is left for saveName.
     */
    private boolean recordScore(int slot) {
        slot--;
        // Levels 6 and 7 rank lower scores higher
        if ((slot + 1 == 6) || (slot + 1 == 7)) {
            // Levels 6 and 7 mirror the same insertion with <=, keeping the row descending with
            // the smallest at index 3.
            if (score <= levelTable[slot][0]) {
                levelTable[slot][0] = score;
                bestScore = 0;
                for (int i1 = 1; i1 < 4; i1++) {
                    if (score <= levelTable[slot][i1]) {
                        levelTable[slot][i1 - 1] = levelTable[slot][i1];
                        levelTable[slot][i1] = score;

                        for (int i2 = 0; i2 < nameLength; i2++) {
                            highScoreNames[slot][i2 + ((i1 - 1) * nameLength)] = highScoreNames[slot][i2 + (i1 * nameLength)];
                        }

                        bestScore = (byte) i1;
                    }
                }
                return true;
            }
        } else {
            if (score >= levelTable[slot][0]) {
                levelTable[slot][0] = score;
                bestScore = 0;

                for (int i1 = 1; i1 < 4; i1++) {
                    if (score >= levelTable[slot][i1]) {
                        levelTable[slot][i1 - 1] = levelTable[slot][i1];
                        levelTable[slot][i1] = score;

                        for (int i2 = 0; i2 < nameLength; i2++) {
                            highScoreNames[slot][i2 + ((i1 - 1) * nameLength)] = highScoreNames[slot][i2 + (i1 * nameLength)];
                        }

                        bestScore = (byte) i1;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the whole canvas and centres the splash image on the game area, drawing straight to
     * canvas.graphics so it shows during loading; anchor 3 is HCENTER | VCENTER.
     */
    private static void drawSplash() {

        canvas.graphics.setColor(colorDark);
        canvas.graphics.fillRect(0, 0, canvasWidth, canvasHeight);


        canvas.graphics.drawImage(titleImage, marginX + screenWidth / 2, marginY + screenHeight / 2, 3);

    }


    /**
     * Paints one frame from the state updateGame left: a progress bar while loading, the intro or
     * score table while phase is below 2, otherwise the background, clock, level or result screen,
     * soft-key hints, the score and target HUD, the countdown numeral, particles and the pause
     * menu, in that order so later items cover earlier ones. Cases that shift marginX or marginY
     * undo the shift before they end.
     */
    public final void drawGame(Graphics graphics) {

        if ((frameCount < pendingCount) && (frameCount > 0)) {


            // Example: frameCount 3 of pendingCount 7 draws 42 percent.
            drawProgressBar(graphics, (frameCount * 100) / pendingCount);
            return;
        }


        if (phase < 2) {

            graphics.drawImage(gameImage, marginX + screenWidth / 2, marginY + screenHeight / 2, 3);

            if (phase == 0) {
                textBuf.setLength(0);
                textBuf.append(labels[(difficulty + 3)]);
                drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 2, marginY + screenHeight / 16, 1, whiteText, blackText);

                int textX = marginX + screenWidth / 8;
                int textTop = marginY + screenHeight / 4;
                int textHeight = screenHeight / 2;

                graphics.setColor(0xFFFFFF);

                // Arrows appear only when there is text above or below; frames 80 and 82 are drawn
                // while the matching key is held.
                if (scrollOffset > 0) {

                    if (isKeyDown(GameCanvas.UP_PRESSED)) {
                        sheetB.drawFrame(graphics, 80, marginX + screenWidth / 2 - sheetB.getRegionWidth(80) / 2, textTop - whiteText.lineHeight);
                    } else {
                        sheetB.drawFrame(graphics, 79, marginX + screenWidth / 2 - sheetB.getRegionWidth(79) / 2, textTop - whiteText.lineHeight);
                    }
                } else {
                    scrollOffset = 0;
                }

                if (scrollOffset < whiteText.lineCount - (textHeight / whiteText.lineHeight)) {

                    if (isKeyDown(GameCanvas.DOWN_PRESSED)) {
                        sheetB.drawFrame(graphics, 82, marginX + screenWidth / 2 - sheetB.getRegionWidth(82) / 2, textTop + textHeight + whiteText.lineHeight);
                    } else {
                        sheetB.drawFrame(graphics, 81, marginX + screenWidth / 2 - sheetB.getRegionWidth(81) / 2, textTop + textHeight + whiteText.lineHeight);
                    }
                } else {
                    // Clamps to the last page: lineCount minus the lines that fit in half the
                    // screen height, and 0 for a text that fits.
                    scrollOffset = (byte) Math.max(0, whiteText.lineCount - (textHeight / whiteText.lineHeight));
                }

                // The text block moves up one line per scrolled line, and drawWrapped starts at
                // line scrollOffset and draws as many lines as fit in textHeight.
                int scrolledTop = textTop - scrollOffset * whiteText.lineHeight;


                whiteText.drawWrapped(graphics, labels[10 + difficulty], textX + 1, scrolledTop + 2, screenWidth - textX - textX, scrollOffset, textHeight / whiteText.lineHeight);

                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);

            } else if (phase == 1) {

                textBuf.setLength(0);
                textBuf.append(labels[(difficulty + 3)]);
                drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 2, marginY + screenHeight / 16, 1, whiteText, blackText);

                // draw high scores menu
                int repeat = (((screenWidth - (screenWidth / 8) - sheetB.getRegionWidth(53) - sheetB.getRegionWidth(71) - sheetB.getRegionWidth(73)) / sheetB.getRegionWidth(72)));
                // The space left after the badge, the caps and a screenWidth / 8 margin is filled
                // with repeat + 1 whole tiles, then a tile cut to remainder width, with the right
                // cap at repeat tiles plus remainder so the bar ends at the same width for any
                // tile size. Example: 150 px with 20-px tiles gives repeat 7 and remainder 10, so
                // the cap sits at 150.
                int remainer = ((screenWidth - (screenWidth / 8) - sheetB.getRegionWidth(53) - sheetB.getRegionWidth(71) - sheetB.getRegionWidth(73)) % sheetB.getRegionWidth(72));

                int rowHeight = screenHeight / 6;
                int rowsOffset = rowHeight * 4;

                // Rows are placed upward: y = screenHeight / 8 + (4 - t) * rowHeight. With
                // screenHeight 300 and rowHeight 50, rank 0 sits at 237 and rank 3 at 87, so the
                // best is on top.
                for (int t = 0; t < 4; t++) {

                    sheetB.drawFrame(graphics, 53 + t, marginX + screenWidth / 16, marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2);
                    sheetB.drawFrame(graphics, 71, marginX + screenWidth / 16 + sheetB.getRegionWidth(53), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2 + sheetB.getRegionHeight(93));

                    for (int i1 = 0; i1 < repeat + 1; i1++) {
                        sheetB.drawFrame(graphics, 72, marginX + screenWidth / 16 + sheetB.getRegionWidth(53) + sheetB.getRegionWidth(71) + (i1 * sheetB.getRegionWidth(72)), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2 + sheetB.getRegionHeight(93));
                    }

                    sheetB.drawRegionAt(graphics, 72, marginX + screenWidth / 16 + sheetB.getRegionWidth(53) + sheetB.getRegionWidth(71) + (repeat * sheetB.getRegionWidth(72)), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2 + sheetB.getRegionHeight(93), remainer, sheetB.getRegionHeight(72), 0, 0);

                    sheetB.drawFrame(graphics, 73, marginX + screenWidth / 16 + sheetB.getRegionWidth(53) + sheetB.getRegionWidth(71) + (repeat * sheetB.getRegionWidth(72)) + remainer, marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2 + sheetB.getRegionHeight(93));

                    textBuf.setLength(0);
                    textBuf.append(labels[t]);
                    drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 16 + 2 + sheetB.getRegionWidth(53), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - (blackText.lineHeight / 2) - 1, 0, fontPalette[t], fontPalette[4]);
                    textBuf.setLength(0);
                    // The pre-game table shows rank labels and scores; names appear on screen 20.
                    textBuf.append(levelTable[difficulty - 1][t]);
                    drawTextWithShadow(graphics, textBuf, marginX + screenWidth - (screenWidth / 16) - 5 - (whiteText.charWidth('0') * 4), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - (whiteText.lineHeight / 2) - 1, 0, whiteText, blackText);
                }

                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);
            }

            return;
        }

        if (difficulty == 6) {

            // Sky scroll: depthScore 2,000,000 moves it 400 px, taken modulo screenWidth, and a
            // second copy one width to the right fills the gap. The lower part from y 157 stays
            // still.
            int scroll = (((depthScore / 5000) % screenWidth));

            drawImageRegion(graphics, titleImage, 0, 0, screenWidth, 157, marginX - scroll, marginY, 0);

            drawImageRegion(graphics, titleImage, 0, 0, screenWidth, 157, marginX - scroll + screenWidth, marginY, 0);

            drawImageRegion(graphics, titleImage, 0, 157, screenWidth, screenHeight - 157, marginX, marginY + 157, 0);

        } else if (difficulty == 3) {

            // Same two-copy scroll for level 3 at a third of the bgScroll2 pixel offset, over a
            // 154-px strip.
            int scroll = (((bgScroll2 / 3) >> 16) % screenWidth);

            drawImageRegion(graphics, titleImage, 0, 0, screenWidth, 154, marginX - scroll, marginY, 0);

            drawImageRegion(graphics, titleImage, 0, 0, screenWidth, 154, marginX - scroll + screenWidth, marginY, 0);

            drawImageRegion(graphics, titleImage, 0, 154, screenWidth, screenHeight - 154, marginX, marginY + 154, 0);
        } else if (difficulty >= 20) {

            graphics.drawImage(gameImage, marginX + screenWidth / 2, marginY + screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {

            graphics.drawImage(titleImage, marginX + screenWidth / 2, marginY + screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Draw the countdown timer in the top-left corner
        if ((showTimer) && (difficulty < 20)) {
            // Example: timeLeft 1799 gives 59 seconds, tens 5 and ones 9, drawn as sheetB digit
            // frames after the clock icon.
            int seconds = timeLeft / 30;
            int tens = seconds / 10;
            int ones = seconds - (tens * 10);
            sheetB.drawFrame(graphics, 23 + animTable[animFrame], marginX + 2, marginY + 2);
            sheetB.drawFrame(graphics, tens, marginX + 4 + sheetB.getRegionWidth(23), marginY + 2);
            sheetB.drawFrame(graphics, ones, marginX + 4 + sheetB.getRegionWidth(23) + sheetB.getRegionWidth(tens), marginY + 2);
        }

        switch (difficulty) {


            case 1: {

                shakeFlag = false;

                // Shifts to the face row; undone by the subtraction below.
                marginY += 89;

                sheetA.drawFrame(graphics, 15, marginX + screenWidth / 2 - sheetA.getRegionWidth(15) / 2, marginY + sheetB.getRegionHeight(11));

                if (shakeFlag) {
                    marginY--;
                }

                // The result face shows for 30 ticks after a guess is judged; otherwise the idle
                // face follows toggleState.
                if (ticks - lastHitTime < 30) {
                    if (codeMatched) {
                        sheetB.drawFrame(graphics, 13, marginX + screenWidth / 2 - sheetB.getRegionWidth(13) / 2, marginY + 4);
                    } else {
                        sheetB.drawFrame(graphics, 89, marginX + screenWidth / 2 - sheetB.getRegionWidth(89) / 2, marginY + 4);
                    }
                    sheetA.drawFrame(graphics, 16, marginX + screenWidth / 2, marginY - sheetA.getRegionHeight(16) / 3 - 1);
                } else if (!toggleState) {
                    sheetB.drawFrame(graphics, 11, marginX + screenWidth / 2 - sheetB.getRegionWidth(11) / 2, marginY + 4);
                    sheetA.drawFrame(graphics, 16, marginX + screenWidth / 2, marginY - sheetA.getRegionHeight(16) / 3 - 1);
                } else {
                    sheetB.drawFrame(graphics, 12, marginX + screenWidth / 2 - sheetB.getRegionWidth(12) / 2, marginY + 5);
                    sheetA.drawFrame(graphics, 16, marginX + screenWidth / 2, marginY - sheetA.getRegionHeight(16) / 3);
                }

                if (shakeFlag) {
                    marginY++;
                }

                marginY -= 89;

                switch (subState) {

                    case 0: {

                        // The code card shows its bottom-right part first and grows to the full
                        // card: at animProgress 50 half the width and height plus one pixel are
                        // visible.
                        int revealWidth = sheetA.getRegionWidth(14) * animProgress / 100;
                        int revealHeight = sheetA.getRegionHeight(14) * animProgress / 100;
                        revealWidth++;
                        revealHeight++;
                        sheetA.drawRegionAt(graphics, 14, marginX + 55 + sheetA.getRegionWidth(14) - revealWidth, marginY + 131 + sheetA.getRegionHeight(14) - revealHeight, revealWidth, revealHeight, sheetA.getRegionWidth(14) - revealWidth, sheetA.getRegionHeight(14) - revealHeight);

                        break;
                    }

                    case 1:
                        sheetA.drawFrame(graphics, 14, marginX + 55, marginY + 131);

                        // The code is built from three stacked frames, part 0 as frame value - 1,
                        // part 1 as 3 + value and part 2 as 7 + value, centred in the card; part 2
                        // values 2 and 3 are moved 5 px right.
                        sheetA.drawFrame(graphics, targetCode[0] - 1, (marginX + 55 + (sheetA.getRegionWidth(17) - sheetA.getRegionWidth(targetCode[0] - 1)) / 2), marginY + 131 + 5 + (sheetA.getRegionHeight(7 + targetCode[2]) / 3) + (sheetA.getRegionHeight(3 + targetCode[1]) * 3 / 4));
                        sheetA.drawFrame(graphics, 3 + targetCode[1], (marginX + 55 + (sheetA.getRegionWidth(17) - sheetA.getRegionWidth(3 + targetCode[1])) / 2), marginY + 131 + 5 + (sheetA.getRegionHeight(7 + targetCode[2]) / 3));

                        if ((targetCode[2] == 2) || (targetCode[2] == 3)) {
                            sheetA.drawFrame(graphics, 7 + targetCode[2], (marginX + 55 + (sheetA.getRegionWidth(17) - sheetA.getRegionWidth(7 + targetCode[2])) / 2) + 5, marginY + 131 + 5);
                        } else {
                            sheetA.drawFrame(graphics, 7 + targetCode[2], (marginX + 55 + (sheetA.getRegionWidth(17) - sheetA.getRegionWidth(7 + targetCode[2])) / 2), marginY + 131 + 5);
                        }
                        break;

                    case 2:
                    case 3:
                    case 4:

                        // Four pads at top, right (+80 px), bottom and left (-80 px), in the up,
                        // right, down, left order that values 1 to 4 use.
                        sheetA.drawFrame(graphics, 19, marginX + screenWidth / 2 - sheetA.getRegionWidth(19) / 2, marginY + 37);
                        sheetA.drawFrame(graphics, 20, marginX + screenWidth / 2 - sheetA.getRegionWidth(19) / 2 + 80, marginY + 96);
                        sheetA.drawFrame(graphics, 21, marginX + screenWidth / 2 - sheetA.getRegionWidth(19) / 2, marginY + 178);
                        sheetA.drawFrame(graphics, 22, marginX + screenWidth / 2 - sheetA.getRegionWidth(19) / 2 - 80, marginY + 96);

                        // subState 2, 3 or 4 selects frames 0 to 3, 4 to 7 or 8 to 11, the four
                        // choices for the part being entered.
                        sheetA.drawFrame(graphics, 0 + ((subState - 2) * 4), marginX + screenWidth / 2 - sheetA.getRegionWidth(0 + ((subState - 2) * 4)) / 2, marginY + 37 + (sheetA.getRegionHeight(19) - sheetA.getRegionHeight(0 + ((subState - 2) * 4))) / 2);
                        sheetA.drawFrame(graphics, 1 + ((subState - 2) * 4), marginX + screenWidth / 2 + 80 - sheetA.getRegionWidth(1 + ((subState - 2) * 4)) / 2, marginY + 96 + (sheetA.getRegionHeight(19) - sheetA.getRegionHeight(1 + ((subState - 2) * 4))) / 2);
                        sheetA.drawFrame(graphics, 2 + ((subState - 2) * 4), marginX + screenWidth / 2 - sheetA.getRegionWidth(2 + ((subState - 2) * 4)) / 2, marginY + 178 + ((sheetA.getRegionHeight(19) / 2) - (sheetA.getRegionHeight(2 + ((subState - 2) * 4)) / 2)));
                        sheetA.drawFrame(graphics, 3 + ((subState - 2) * 4), marginX + screenWidth / 2 - 80 - sheetA.getRegionWidth(3 + ((subState - 2) * 4)) / 2, marginY + 96 + (sheetA.getRegionHeight(19) - sheetA.getRegionHeight(3 + ((subState - 2) * 4))) / 2);

                        // Entered parts build up in the answer card at x 190 with the same frame
                        // offsets as the code.
                        if (guessCode[0] != 0) {
                            sheetA.drawFrame(graphics, guessCode[0] - 1, (marginX + 190 + (sheetA.getRegionWidth(14) - sheetA.getRegionWidth(guessCode[0] - 1)) / 2), marginY + 161 + (sheetA.getRegionHeight(7 + guessCode[2]) / 3) + (sheetA.getRegionHeight(3 + guessCode[1]) * 3 / 4));
                        }

                        if (guessCode[1] != 0) {
                            sheetA.drawFrame(graphics, 3 + guessCode[1], (marginX + 190 + (sheetA.getRegionWidth(14) - sheetA.getRegionWidth(3 + guessCode[1])) / 2), marginY + 161 + (sheetA.getRegionHeight(7 + guessCode[2]) / 3));
                        }

                        if (guessCode[2] != 0) {
                            sheetA.drawFrame(graphics, 7 + guessCode[2], (marginX + 190 + (sheetA.getRegionWidth(14) - sheetA.getRegionWidth(7 + guessCode[2])) / 2), marginY + 161);
                        }

                        break;

                    case 5:

                        sheetA.drawFrame(graphics, guessCode[0] - 1, (marginX + 190 + (sheetA.getRegionWidth(14) - sheetA.getRegionWidth(guessCode[0] - 1)) / 2), marginY + 161 + (sheetA.getRegionHeight(7 + guessCode[2]) / 3) + (sheetA.getRegionHeight(3 + guessCode[1]) * 3 / 4));
                        sheetA.drawFrame(graphics, 3 + guessCode[1], (marginX + 190 + (sheetA.getRegionWidth(14) - sheetA.getRegionWidth(3 + guessCode[1])) / 2), marginY + 161 + (sheetA.getRegionHeight(7 + guessCode[2]) / 3));
                        sheetA.drawFrame(graphics, 7 + guessCode[2], (marginX + 190 + (sheetA.getRegionWidth(14) - sheetA.getRegionWidth(7 + guessCode[2])) / 2), marginY + 161);

                        break;

                    case 21: {

                        int reveal = sheetA.getRegionWidth(19) * animProgress / 100;

                        reveal++;

                        // Each pad grows out from its edge nearest the centre by reveal pixels,
                        // reaching full size at animProgress 100.
                        sheetA.drawRegionAt(graphics, 19, marginX + screenWidth / 2 - sheetA.getRegionWidth(19) / 2, marginY + 37 + sheetA.getRegionHeight(19) - reveal, sheetA.getRegionWidth(19), reveal, 0, sheetA.getRegionWidth(19) - reveal);
                        sheetA.drawRegionAt(graphics, 20, marginX + screenWidth / 2 - sheetA.getRegionWidth(19) / 2 + 80, marginY + 96, reveal, sheetA.getRegionHeight(19), 0, 0);
                        sheetA.drawRegionAt(graphics, 21, marginX + screenWidth / 2 - sheetA.getRegionWidth(19) / 2, marginY + 178, sheetA.getRegionWidth(19), reveal, 0, 0);
                        sheetA.drawRegionAt(graphics, 22, marginX + screenWidth / 2 - sheetA.getRegionWidth(19) / 2 - 80 + sheetA.getRegionWidth(19) - reveal, marginY + 96, reveal, sheetA.getRegionHeight(19), sheetA.getRegionWidth(19) - reveal, 0);

                        break;
                    }

                    default:
                        break;
                }

                break;
            }

            // Level 2: bubbles clipped to the water, a ground strip, the player bobbing with the
            // scroll, the columns with key icons and hit states, the recoil sprite and ground
            // tiles. marginY gains 80 here and loses it near the end; the ±1 and ±2 shifts in
            // between cancel out.
            case 2: {

                graphics.setClip(marginX, marginY, screenWidth, viewHeight);

                if (showBubbles) {

                    for (int k = 0; k < 10; k++) {
                        if (bubbles[k][0] != 0) {

                            sheetB.drawFrame(graphics, 15 + bubbles[k][4], marginX + bubbles[k][0] - sheetB.getRegionWidth(15 + bubbles[k][4]) / 2, marginY + bubbles[k][1] - sheetB.getRegionHeight(15 + bubbles[k][4]));
                        }
                    }
                }

                graphics.setClip(marginX, marginY, screenWidth, screenHeight);


                marginY += 66;

                // tmp + 1 tiles so the strip covers the width even when it does not divide evenly.
                int tmp = screenWidth / sheetA.getRegionWidth(8);

                for (int i1 = 0; i1 < tmp + 1; i1++) {
                    sheetA.drawFrame(graphics, 8, marginX + (i1 * sheetA.getRegionWidth(8)), marginY + 71);
                }

                marginY += 0;

                marginY += 14;

                shakeFlag = false;
                // The bob flips every 28 px of scroll.
                if ((((scrollPos >> 16) / 28) % 2) == 0) {
                    shakeFlag = true;
                }

                if (shakeFlag) {
                    marginY++;
                }

                sheetB.drawFrame(graphics, 90, marginX + 20 + sheetB.getRegionWidth(94), marginY + sheetB.getRegionHeight(11) + 5);
                sheetB.drawFrame(graphics, 14, marginX + 20, marginY + sheetB.getRegionHeight(11));

                if (shakeFlag) {
                    marginY -= 2;
                }

                // The hit face lasts 5 ticks after lastHitTime.
                if (ticks - lastHitTime < 5) {
                    if (perfectHit) {
                        sheetB.drawFrame(graphics, 13, marginX + 20, marginY + 3);
                    } else {
                        sheetB.drawFrame(graphics, 89, marginX + 20, marginY + 3);
                    }
                } else {
                    if (!toggleState) {
                        sheetB.drawFrame(graphics, 11, marginX + 20, marginY + 3);
                    } else {
                        sheetB.drawFrame(graphics, 12, marginX + 20, marginY + 4);
                    }
                }

                if (shakeFlag) {
                    marginY++;
                }

                sheetB.drawFrame(graphics, 20, marginX + 20 + sheetB.getRegionWidth(21), marginY + sheetB.getRegionHeight(21));

                marginY -= 0;

                // Two extra columns cover those partly visible at each edge.
                int visibleColumns = screenWidth / (sheetA.getRegionWidth(0) + 15);
                int firstColumn = (scrollPos >> 16) / (sheetA.getRegionWidth(0) + 15);

                marginY -= 0;

                for (int k = firstColumn; k < firstColumn + visibleColumns + 2; k++) {

                    // meterRising doubles as the per-column bob flag here
                    meterRising = false;
                    // Alternating columns, shifting every 7 px of scroll, sit 2 px lower.
                    if ((k * (sheetA.getRegionWidth(0) + 15) + ((scrollPos >> 16) / 7)) % 2 == 0) {

                        marginY += 2;
                        meterRising = true;
                    }

                    if (columnState[k] != 0) {

                        int columnX = k * (sheetA.getRegionWidth(0) + 15) - (scrollPos >> 16) - sheetA.getRegionWidth(0) / 2;

                        if (meterRising) {
                            sheetA.drawFrame(graphics, 11, columnX + sheetA.getRegionWidth(14) - sheetA.getRegionWidth(11) / 2, marginY + 108);
                            sheetA.drawFrame(graphics, 9, columnX + sheetA.getRegionWidth(13), marginY + 108);
                        } else {
                            sheetA.drawFrame(graphics, 12, columnX + sheetA.getRegionWidth(14) - sheetA.getRegionWidth(12) / 2, marginY + 109);
                            sheetA.drawFrame(graphics, 10, columnX + sheetA.getRegionWidth(13), marginY + 108);
                        }

                        // Unhit columns draw base frame 0 plus key icon frame 1 to 4 above it; hit
                        // states 5 to 7 draw that frame in place of the base.
                        if (columnState[k] < 5) {
                            sheetA.drawFrame(graphics, 0, columnX, marginY + 110 - sheetA.getRegionHeight(0));
                        }

                        if (columnState[k] >= 5) {
                            sheetA.drawFrame(graphics, columnState[k], columnX, marginY + 110 - sheetA.getRegionHeight(columnState[k]));
                        } else {
                            sheetA.drawFrame(graphics, columnState[k], columnX + 25, marginY + 75);
                        }
                    }

                    if (meterRising) {
                        marginY -= 2;
                    }
                }

                marginY += 0;

                // During recoil, bobOffsets moves sprite 18 left by 2 to 8 px and down by 4 to 16
                // px, further on each tick until it returns to rest.
                if (phaseIndex < phaseCount) {
                    sheetB.drawFrame(graphics, 18, marginX + 20 + sheetB.getRegionWidth(19) + bobOffsets[phaseIndex][0], marginY + sheetB.getRegionHeight(19) + bobOffsets[phaseIndex][1] + 0);
                } else {
                    sheetB.drawFrame(graphics, 18, marginX + 20 + sheetB.getRegionWidth(19), marginY + sheetB.getRegionHeight(19) + 0);
                }

                marginY -= 80;

                // Ground tiles at 60-px steps, the outer two 2 px lower.
                sheetB.drawFrame(graphics, 61, marginX + 12, marginY + 253);
                sheetB.drawFrame(graphics, 62, marginX + 60 + 12, marginY + 251);
                sheetB.drawFrame(graphics, 62, marginX + 120 + 12, marginY + 251);
                sheetB.drawFrame(graphics, 61, marginX + 180 + 12, marginY + 253);
                break;
            }

            // Level 3: bubbles, the player figure, scrolling pillars and ground, the head or
            // flash, the columns, the jumping sprite and, while aiming, the meter. marginX and
            // marginY are shifted for groups and restored before the block ends.
            case 3: {
                graphics.setClip(marginX, marginY, screenWidth, viewHeight);

                if (showBubbles) {

                    for (int k = 0; k < 10; k++) {
                        if (bubbles[k][0] != 0) {

                            sheetB.drawFrame(graphics, 15 + bubbles[k][4], marginX + bubbles[k][0] - sheetB.getRegionWidth(15 + bubbles[k][4]) / 2, marginY + bubbles[k][1] - sheetB.getRegionHeight(15 + bubbles[k][4]));
                        }
                    }
                }

                graphics.setClip(marginX, marginY, screenWidth, screenHeight);

                shakeFlag = false;

                int bobA = 1;
                int bobB = -1;
                // The two halves of the figure bob in opposite directions, swapping every 8 px of
                // scroll.
                if ((((bgScroll >> 16) / 8) % 2) == 0) {
                    shakeFlag = true;
                }

                if (shakeFlag) {
                    bobA = -1;
                    bobB = 1;
                }

                // Only the negative bobTable entries move the whole figure; later jump ticks move
                // just the jumping sprite.
                if ((bobTable[wobbleIndex] < 0) && (subState == 2)) {

                    sheetA.drawFrame(graphics, 17, marginX + screenWidth / 2 - sheetA.getRegionWidth(17) / 2, marginY + 130 + bobTable[wobbleIndex] + bobA);
                    sheetA.drawFrame(graphics, 18, marginX + screenWidth / 2 - sheetA.getRegionWidth(18) - 5, marginY + 170 + bobTable[wobbleIndex] + bobA);
                    sheetA.drawFrame(graphics, 19, marginX + screenWidth / 2 + 5, marginY + 170 + bobTable[wobbleIndex] + bobB);
                    sheetA.drawFrame(graphics, 13, marginX + screenWidth / 2 - sheetA.getRegionWidth(13) / 2 - sheetA.getRegionWidth(17) / 2, marginY + 146 + (bobA * 2) + bobTable[wobbleIndex]);
                    sheetA.drawFrame(graphics, 14, marginX + screenWidth / 2 - sheetA.getRegionWidth(14) / 2 + sheetA.getRegionWidth(17) / 2, marginY + 146 + bobB + bobTable[wobbleIndex]);
                } else {

                    sheetA.drawFrame(graphics, 17, marginX + screenWidth / 2 - sheetA.getRegionWidth(17) / 2, marginY + 130 + bobA);
                    sheetA.drawFrame(graphics, 18, marginX + screenWidth / 2 - sheetA.getRegionWidth(18) - 5, marginY + 170 + bobA);
                    sheetA.drawFrame(graphics, 19, marginX + screenWidth / 2 + 5, marginY + 170 + bobB);
                    sheetA.drawFrame(graphics, 13, marginX + screenWidth / 2 - sheetA.getRegionWidth(13) / 2 - sheetA.getRegionWidth(17) / 2, marginY + 146 + (bobA * 2));
                    sheetA.drawFrame(graphics, 14, marginX + screenWidth / 2 - sheetA.getRegionWidth(14) / 2 + sheetA.getRegionWidth(17) / 2, marginY + 146 + bobB);
                }

                for (int k = -3; k < 3; k++) {
                    int tileX = marginX + screenWidth - (bgScroll >> 16) + (k * (sheetA.getRegionWidth(0) + 34)) + 34;

                    // Frame 10 on the left third, 12 on the right third and 11 between.
                    if (tileX < screenWidth / 3) {
                        sheetA.drawFrame(graphics, 10, tileX, marginY + 170);
                    } else if (tileX > screenWidth * 2 / 3) {
                        sheetA.drawFrame(graphics, 12, tileX, marginY + 170);
                    } else {
                        sheetA.drawFrame(graphics, 11, tileX, marginY + 170);
                    }
                }

                int tmp = screenWidth / sheetA.getRegionWidth(9);
                for (int i1 = 0; i1 < tmp + 1; i1++) {
                    sheetA.drawFrame(graphics, 9, marginX + (i1 * sheetA.getRegionWidth(9)), marginY + 155);
                }

                // The ground moves at twice the background's pixel rate, wrapping every
                // screenWidth.
                int groundScroll = ((bgScroll2 * 2) >> 16) % screenWidth;

                for (int k = 0; k < 2; k++) {

                    sheetB.drawFrame(graphics, 62, marginX - groundScroll + (k * screenWidth), marginY + 251);
                    sheetB.drawFrame(graphics, 62, marginX - groundScroll + (k * screenWidth) + 60, marginY + 251);
                    sheetB.drawFrame(graphics, 62, marginX - groundScroll + (k * screenWidth) + 120, marginY + 251);
                    sheetB.drawFrame(graphics, 61, marginX - groundScroll + (k * screenWidth) + 180, marginY + 253);
                }

                if (subState != 2) {

                    if (flashTimer > 0) {
                        sheetA.drawFrame(graphics, 5, marginX + screenWidth / 2 - sheetA.getRegionWidth(5) / 2, marginY + 81 + bobA);
                    } else {
                        sheetB.drawFrame(graphics, 11, marginX + screenWidth / 2 - sheetA.getRegionWidth(5) / 2, marginY + 81 + bobA);
                    }
                }

                marginX -= 40;
                for (int k = 0; k < columnTypes.length; k++) {

                    if (columnTypes[k] != 0) {

                        // Columns step by region 0's width plus 34, the same pitch as the scroll
                        // reset; wider result frames are centred over region 0 and bottom-aligned
                        // with frame 1.
                        sheetA.drawFrame(graphics, columnTypes[k], marginX + (k * (sheetA.getRegionWidth(0) + 34)) - (bgScroll >> 16) - ((sheetA.getRegionWidth(columnTypes[k]) - sheetA.getRegionWidth(0)) / 2), marginY + 129 + sheetA.getRegionHeight(1) - sheetA.getRegionHeight(columnTypes[k]));

                    }
                }
                marginX += 40;
                if (subState == 2) {
                    sheetA.drawFrame(graphics, 5 + wobbleSprite[wobbleIndex], marginX + screenWidth / 2 - sheetA.getRegionWidth(5) / 2, marginY + 81 + bobTable[wobbleIndex] + bobA);
                }

                marginX += 40;


                marginY -= 100;

                if (subState == 1) {
                    sheetA.drawFrame(graphics, 20, marginX + screenWidth / 2 - sheetA.getRegionWidth(20) / 2, marginY + 180);

                    // The fill is meter percent of frame 21's height, with marker frame 22 at its
                    // end: with a 60-px frame, meter 50 fills 30 px.
                    int fill = (sheetA.getRegionHeight(21) * meter / 100);
                    sheetA.drawRegionAt(graphics, 21, marginX + screenWidth / 2 - sheetA.getRegionWidth(21) / 2, marginY + 180, sheetA.getRegionWidth(21), fill, 0, 0);

                    sheetA.drawFrame(graphics, 22, marginX + screenWidth / 2 - sheetA.getRegionWidth(22) / 2, marginY + 180 + fill);
                }

                marginX -= 40;
                marginY += 100;
                break;
            }
            // Level 4: bubbles, a pedestal, then by subState the meter, the success or failure
            // pose, the countdown pose, or the remaining sequence with an animated figure, and the
            // ground tiles.
            case 4: {
                graphics.setClip(marginX, marginY, screenWidth, viewHeight);

                if (showBubbles) {

                    for (int k = 0; k < 10; k++) {
                        if (bubbles[k][0] != 0) {

                            sheetB.drawFrame(graphics, 15 + bubbles[k][4], marginX + bubbles[k][0] - sheetB.getRegionWidth(15 + bubbles[k][4]) / 2, marginY + bubbles[k][1] - sheetB.getRegionHeight(15 + bubbles[k][4]));
                        }
                    }
                }

                graphics.setClip(marginX, marginY, screenWidth, screenHeight);

                sheetA.drawFrame(graphics, 9, (marginX + screenWidth / 2 - (sheetA.getRegionWidth(9) / 2)) + sheetA.getRegionWidth(9) / 6, marginY + 141);
                sheetB.drawFrame(graphics, 20, (marginX + screenWidth / 2 - sheetB.getRegionWidth(20) / 2), marginY + 141 + sheetA.getRegionHeight(16) - sheetB.getRegionHeight(20));
                sheetA.drawFrame(graphics, 7, (marginX + screenWidth / 2 - (sheetA.getRegionWidth(7) / 2)), marginY + 141 + sheetA.getRegionHeight(16) - sheetB.getRegionHeight(20) - sheetA.getRegionHeight(7));

                shakeFlag = false;

                // scrollPos counts plain ticks in this level, so the bob flips every
                // stepLimits[stepsLeft] ticks, for example 8 with five steps.
                if ((scrollPos / stepLimits[stepsLeft]) % 2 == 0) {
                    shakeFlag = true;
                }

                int bob = 1;
                if (shakeFlag) {
                    bob = -1;
                }

                if (subState == 0) {

                    // The marker sits meter percent along frame 10's width: 35 on a 100-px bar
                    // puts it at 35 px.
                    int meterX = sheetA.getRegionWidth(10) * meter / 100;

                    sheetA.drawFrame(graphics, 10, marginX + screenWidth / 2 - sheetA.getRegionWidth(10) / 2, marginY + 141 + sheetA.getRegionHeight(9) + 1);
                    sheetA.drawFrame(graphics, 11, marginX + screenWidth / 2 - sheetA.getRegionWidth(10) / 2 + meterX - 1, marginY + 141 + sheetA.getRegionHeight(9));
                    sheetB.drawFrame(graphics, 11, marginX + screenWidth / 2 - sheetB.getRegionWidth(11) / 2, marginY + 141 + sheetA.getRegionHeight(16) - sheetB.getRegionHeight(20) - sheetA.getRegionHeight(7) - sheetB.getRegionHeight(11));
                    sheetA.drawFrame(graphics, 1, marginX + screenWidth / 2 - sheetA.getRegionWidth(1) / 2, marginY + 110 - sheetA.getRegionHeight(0 + (stepIndex / stepLimits[stepsLeft])) / 2);

                } else if (subState == 2) {
                    sheetB.drawFrame(graphics, 13, marginX + screenWidth / 2 - sheetB.getRegionWidth(13) / 2, marginY + 141 + sheetA.getRegionHeight(16) - sheetB.getRegionHeight(20) - sheetA.getRegionHeight(7) - sheetB.getRegionHeight(11));
                    sheetA.drawFrame(graphics, 8, marginX + screenWidth / 2 - sheetA.getRegionWidth(8) / 2, marginY + 110 - sheetA.getRegionHeight(0 + (stepIndex / stepLimits[stepsLeft])) / 2);
                } else if (subState == 3) {
                    sheetB.drawFrame(graphics, 89, marginX + screenWidth / 2 - sheetB.getRegionWidth(89) / 2, marginY + 141 + sheetA.getRegionHeight(16) - sheetB.getRegionHeight(20) - sheetA.getRegionHeight(7) - sheetB.getRegionHeight(11));
                    sheetA.drawFrame(graphics, 1, marginX + screenWidth / 2 - sheetA.getRegionWidth(1) / 2, marginY + 110 - sheetA.getRegionHeight(1) / 2);
                } else if (subState == -1) {
                    sheetB.drawFrame(graphics, 11, marginX + screenWidth / 2 - sheetB.getRegionWidth(11) / 2, marginY + 141 + sheetA.getRegionHeight(16) - sheetB.getRegionHeight(20) - sheetA.getRegionHeight(7) - sheetB.getRegionHeight(11));
                    sheetA.drawFrame(graphics, 1, marginX + screenWidth / 2 - sheetA.getRegionWidth(1) / 2, marginY + 110 - sheetA.getRegionHeight(1) / 2);
                } else {
                    // Draw the remaining sequence
                    for (int k = 0; k < stepsLeft; k++) {
                        // Remaining steps are stacked upward from index 0 at the bottom. The one
                        // to enter next, index stepsLeft - 1, is drawn highest.
                        sheetA.drawFrame(graphics, 12 + sequence[k], marginX + 60 - sheetA.getRegionWidth(12 + sequence[k]) / 2, marginY + 70 - 25 * k + 25 * stepsLeft);
                    }

                    // stepTable picks the pose: frame 4 with four or more steps left, 5 with two
                    // or three, 6 with fewer.
                    sheetA.drawFrame(graphics, 4 + (stepTable[stepsLeft]), marginX + screenWidth / 2 - sheetA.getRegionWidth(4 + (stepTable[stepsLeft])) / 2 + bob, marginY + 141 + sheetA.getRegionHeight(16) - sheetB.getRegionHeight(20) - sheetA.getRegionHeight(7) - sheetB.getRegionHeight(11));
                    // Figure frame stepIndex / stepLimits[stepsLeft]: with four steps left the
                    // limit is 8, and stepIndex 0 to 31 gives frames 0 to 3.
                    sheetA.drawFrame(graphics, 0 + (stepIndex / stepLimits[stepsLeft]), marginX + screenWidth / 2 - sheetA.getRegionWidth(0 + (stepIndex / stepLimits[stepsLeft])) / 2, marginY + 110 - sheetA.getRegionHeight(0 + (stepIndex / stepLimits[stepsLeft])) / 2);
                }

                sheetB.drawFrame(graphics, 61, marginX + 12, marginY + 253);
                sheetB.drawFrame(graphics, 62, marginX + 60 + 12, marginY + 251);
                sheetB.drawFrame(graphics, 62, marginX + 120 + 12, marginY + 251);
                sheetB.drawFrame(graphics, 61, marginX + 180 + 12, marginY + 253);
                break;
            }
            // Level 5: scrolling background, side sprites, bubbles, rope, bird and rank markers,
            // then the pole drawn from angle with the hook and the falling sprite, or the standing
            // figure while balancing. marginX and marginY take several temporary offsets, each
            // undone in this block.
            case 5: {

                // The background moves down 1 px every 4 ticks; a second copy one screen above
                // fills the gap.
                int backgroundScroll = tickCounter / 4 % screenHeight;

                graphics.drawImage(titleImage, marginX, marginY + backgroundScroll, 0);
                graphics.drawImage(titleImage, marginX, marginY + backgroundScroll - screenHeight, 0);

                sheetA.drawFrame(graphics, 14 + bandY[2], marginX + leftX, marginY + bandY[0]);
                sheetA.drawFrame(graphics, 12 + bandY[3], marginX + rightX, marginY + screenHeight - bandY[1]);

                if (showBubbles) {
                    for (int k = 0; k < 10; k++) {
                        if (bubbles[k][0] != 0) {
                            // Level 5 draws bubbles from sheetA frames 4 to 6 instead of sheetB.
                            sheetA.drawFrame(graphics, 4 + bubbles[k][4], marginX + bubbles[k][0] - sheetA.getRegionWidth(4 + bubbles[k][4]) / 2, marginY + bubbles[k][1] - sheetA.getRegionHeight(4 + bubbles[k][4]));
                        }
                    }

                }

                int legPose = 0;
                // The leg pose alternates every 14 ticks.
                if ((((tickCounter / 14) % 2) == 0)) {
                    legPose = 1;
                }

                // Two tiles beyond the screen height let the rope scroll by tickCounter / 2 modulo
                // a tile without gaps.
                int ropeTiles = screenHeight / sheetA.getRegionHeight(0) + 2;
                int ropeScroll = tickCounter / 2 % sheetA.getRegionHeight(0);

                for (int k = 0; k < ropeTiles; k++) {
                    sheetA.drawFrame(graphics, 0, marginX + screenWidth / 2 - 1, marginY + (k * sheetA.getRegionHeight(0)) + ropeScroll - sheetA.getRegionHeight(0));
                }

                // bird
                sheetA.drawFrame(graphics, 7 + frameTable[birdState[3]], marginX + (birdState[0] >> 16), marginY + birdState[1] - sheetA.getRegionHeight(7 + frameTable[birdState[3]]) / 2);

                marginY -= waveX / 4;
                marginX -= waveY / 4;

                for (int k = 0; k < 4; k++) {
                    if (k % 2 == 0) {
                        // Rank markers 67 to 70 sit at y = score - levelTable[4][k] + screenHeight
                        // / 2, so each passes the middle of the screen when the balancing score
                        // equals that stored score; even ranks are on the left, odd on the right.
                        sheetB.drawFrame(graphics, 67 + k, marginX + screenWidth / 5 - sheetB.getRegionWidth(67) / 2, marginY + score - levelTable[difficulty - 1][k] + screenHeight / 2);
                    } else {
                        sheetB.drawFrame(graphics, 67 + k, marginX + (screenWidth - screenWidth / 5) - sheetB.getRegionWidth(67) / 2, marginY + score - levelTable[difficulty - 1][k] + screenHeight / 2);
                    }
                }

                marginY += waveX / 4;
                marginX += waveY / 4;

                int degrees = angle >> 16;
                // Degrees are folded into 0 to 360 before cosineAt and sineAt.
                if (degrees < 0) {
                    degrees = 360 + degrees;
                } else if (degrees > 360) {
                    degrees = 0 + (degrees - 360);
                }
                int cosine = cosineAt(degrees);
                int sine = sineAt(degrees);

                // Arm length in 16.16: screenWidth * 4 / 11 px, 87 px for a width of 240; x1 and
                // y1 are the end offsets from fixedMultiply with the sine and cosine.
                int radius = 65536 * (screenWidth * 4) / 11;
                int x1 = -fixedMultiply(radius, sine) >> 16;
                int y1 = -fixedMultiply(radius, cosine) >> 16;

                // lift = screenHeight / 2 * 35 / 100, 52 px for a height of 300.
                int lift = screenHeight / 2 * (scaleFactor / 4) / 100;

                marginY -= lift;

                // Within 80 to 100 degrees the pole is drawn black with end frame 17, outside red
                // with end frame 16.
                if ((angle >> 16 >= 80) && (angle >> 16 <= 100)) {
                    graphics.setColor(0x000000);
                } else {
                    graphics.setColor(0xFF0000);
                }

                marginY -= anchorY;
                marginY += hookY;
                marginX += hookX;


                // Both arms start at the pivot at the bottom centre and point in opposite
                // directions; four passes one pixel apart give a thick pole with two white middle
                // lines.
                graphics.drawLine(marginX + screenWidth / 2, marginY + screenHeight, marginX + screenWidth / 2 - x1, marginY + screenHeight - y1);
                graphics.drawLine(marginX + screenWidth / 2, marginY + screenHeight, marginX + screenWidth / 2 + x1, marginY + screenHeight + y1);

                graphics.setColor(0xFFFFFF);
                graphics.drawLine(marginX + screenWidth / 2, marginY + screenHeight + 1, marginX + screenWidth / 2 - x1, marginY + screenHeight - y1 + 1);
                graphics.drawLine(marginX + screenWidth / 2, marginY + screenHeight + 1, marginX + screenWidth / 2 + x1, marginY + screenHeight + y1 + 1);
                graphics.drawLine(marginX + screenWidth / 2, marginY + screenHeight + 2, marginX + screenWidth / 2 - x1, marginY + screenHeight - y1 + 2);
                graphics.drawLine(marginX + screenWidth / 2, marginY + screenHeight + 2, marginX + screenWidth / 2 + x1, marginY + screenHeight + y1 + 2);

                if ((angle >> 16 >= 80) && (angle >> 16 <= 100)) {
                    graphics.setColor(0x000000);
                } else {
                    graphics.setColor(0xFF0000);
                }

                graphics.drawLine(marginX + screenWidth / 2, marginY + screenHeight + 3, marginX + screenWidth / 2 - x1, marginY + screenHeight - y1 + 3);
                graphics.drawLine(marginX + screenWidth / 2, marginY + screenHeight + 3, marginX + screenWidth / 2 + x1, marginY + screenHeight + y1 + 3);

                if ((angle >> 16 >= 80) && (angle >> 16 <= 100)) {
                    sheetA.drawFrame(graphics, 17, marginX + screenWidth / 2 - x1 - 2, marginY + screenHeight - y1 - 2);
                    sheetA.drawFrame(graphics, 17, marginX + screenWidth / 2 + x1 - 2, marginY + screenHeight + y1 - 2);
                } else {
                    sheetA.drawFrame(graphics, 16, marginX + screenWidth / 2 - x1 - 2, marginY + screenHeight - y1 - 2);
                    sheetA.drawFrame(graphics, 16, marginX + screenWidth / 2 + x1 - 2, marginY + screenHeight + y1 - 2);
                }

                marginY -= hookY;
                marginX -= hookX;
                marginY += anchorY;

                // Once the hook has left, the falling sprite is drawn: frame 11 during the 10-tick
                // spin and frame 10 while falling.
                if ((subState != 0) && (subState != -1)) {

                    marginY += lift;

                    if (stateTimer > 0) {
                        sheetA.drawFrame(graphics, 11, marginX + screenWidth / 2 - sheetA.getRegionWidth(11) / 2 + lineX, marginY + lineLength + lineY);
                    } else {
                        sheetA.drawFrame(graphics, 10, marginX + screenWidth / 2 - sheetA.getRegionWidth(10) / 2 + lineX, marginY + lineLength + lineY);
                    }
                } else {
                    // Draw the character standing by the anchor point
                    sheetA.drawFrame(graphics, 1, marginX + screenWidth / 2 - sheetA.getRegionWidth(1) / 2 - sheetA.getRegionWidth(19) + 2, marginY + screenHeight - (sheetA.getRegionHeight(2) + sheetA.getRegionHeight(3)) / 2 + y1 / 5 + 8);
                    sheetA.drawFrame(graphics, 1, marginX + screenWidth / 2 - sheetA.getRegionWidth(1) / 2 + sheetA.getRegionWidth(19), marginY + screenHeight - (sheetA.getRegionHeight(2) + sheetA.getRegionHeight(3)) / 2 - y1 / 5 + 8);

                    // The hands above move y1 / 5 px in opposite directions and the body y1 / 12
                    // px, so the figure follows the tilt; the legs swap frames 3 and 18 with
                    // legPose.
                    if (legPose != 0) {
                        sheetA.drawFrame(graphics, 2, marginX + screenWidth / 2 - sheetA.getRegionWidth(2) / 2 + 1 - y1 / 12, marginY + screenHeight - sheetA.getRegionHeight(2) - sheetA.getRegionHeight(3));
                        sheetA.drawFrame(graphics, 18, marginX + screenWidth / 2 - sheetA.getRegionWidth(2) / 2 + 1, marginY + screenHeight - sheetA.getRegionHeight(3));
                    } else {
                        sheetA.drawFrame(graphics, 2, marginX + screenWidth / 2 - sheetA.getRegionWidth(2) / 2 + 1 - y1 / 12, marginY + screenHeight - sheetA.getRegionHeight(2) - sheetA.getRegionHeight(3));
                        sheetA.drawFrame(graphics, 3, marginX + screenWidth / 2 - sheetA.getRegionWidth(2) / 2 + 1, marginY + screenHeight - sheetA.getRegionHeight(3));
                    }

                    marginY += lift;
                }
                break;
            }
            // Level 6: bubbles clipped to the sky, distance marks sliding with depthScore, then
            // the player on the ground or in the air.
            case 6: {


                graphics.setClip(marginX, marginY, screenWidth, clipHeight);

                if (showBubbles) {

                    for (int k = 0; k < 10; k++) {
                        if (bubbles[k][0] != 0) {
                            sheetB.drawFrame(graphics, 15 + bubbles[k][4], marginX + bubbles[k][0] - sheetB.getRegionWidth(15 + bubbles[k][4]) / 2, marginY + bubbles[k][1] - sheetB.getRegionHeight(15 + bubbles[k][4]));
                        }
                    }
                }
                graphics.setClip(marginX, marginY, screenWidth, screenHeight);

                graphics.setColor(0xFFFFFF);
                marginX += 10;

                // Example: at depthScore 2,500,000 bigMark is 2, and marks 2 and 3 are drawn at
                // -500 and +500 px from the centre, the only two that can be on screen. Small
                // marks follow the same rule every 200 px.
                int bigMark = depthScore / 1000000;
                int smallMark = depthScore / 200000;

                for (int k = 0; k < 50; k++) {


                    if (k <= 10) {
                        if ((bigMark == k) || (bigMark + 1 == k)) {
                            sheetA.drawFrame(graphics, 4 + k, marginX - ((depthScore / 1000)) + (k * 1000) + screenWidth / 2, marginY + 157 - sheetA.getRegionHeight(4));

                            graphics.drawLine(marginX - ((depthScore / 1000)) + (k * 1000) + screenWidth / 2 + 10, marginY + 167, marginX - ((depthScore / 1000)) + (k * 1000) + screenWidth / 2 - 10, marginY + 216);

                            graphics.drawLine(marginX - ((depthScore / 1000)) + (k * 1000) + screenWidth / 2 + 9, marginY + 167, marginX - ((depthScore / 1000)) + (k * 1000) + screenWidth / 2 - 11, marginY + 216);

                        }
                    }


                    if ((smallMark == k) || (smallMark + 1 == k)) {
                        graphics.drawLine(marginX - ((depthScore / 1000)) + (k * 200) + screenWidth / 2 + 8, marginY + 167, marginX - ((depthScore / 1000)) + (k * 200) + screenWidth / 2 - 12, marginY + 216);

                        graphics.drawLine(marginX - ((depthScore / 1000)) + (k * 200) + screenWidth / 2 + 7, marginY + 167, marginX - ((depthScore / 1000)) + (k * 200) + screenWidth / 2 - 13, marginY + 216);
                    }
                }

                marginX -= 10;

                // On the ground frame 1 is used and in the air frame 0; a contact judged good
                // (yOffset above -30) draws the good face from sheetB.
                if (timerTicks > 0) {
                    sheetA.drawFrame(graphics, 1, marginX + screenWidth / 2 - sheetA.getRegionWidth(1) / 2, marginY + 190 - sheetA.getRegionHeight(1) - (lurePos >> 16));
                    if (yOffset > -30) {
                        sheetB.drawFrame(graphics, 13, marginX + screenWidth / 2 - sheetA.getRegionWidth(3) / 2, marginY + 190 - sheetA.getRegionHeight(1) - (lurePos >> 16) - sheetA.getRegionHeight(3) + 2);
                    } else {
                        sheetA.drawFrame(graphics, 3, marginX + screenWidth / 2 - sheetA.getRegionWidth(3) / 3, marginY + 190 - sheetA.getRegionHeight(1) - (lurePos >> 16) - sheetA.getRegionHeight(3) + 2);
                    }
                } else {
                    sheetA.drawFrame(graphics, 0, marginX + screenWidth / 2 - sheetA.getRegionWidth(0) / 2, marginY + 190 - sheetA.getRegionHeight(0) - (lurePos >> 16));
                    if (yOffset > -30) {
                        sheetB.drawFrame(graphics, 13, marginX + screenWidth / 2 - sheetA.getRegionWidth(3) / 2, marginY + 190 - sheetA.getRegionHeight(0) - (lurePos >> 16) - sheetA.getRegionHeight(2));
                    } else {
                        sheetA.drawFrame(graphics, 2, marginX + screenWidth / 2 - sheetA.getRegionWidth(2) / 3, marginY + 190 - sheetA.getRegionHeight(0) - (lurePos >> 16) - sheetA.getRegionHeight(2));
                    }
                }
                break;
            }
            // Level 7: three panels show the pacer text, the fact text and the typed text, each as
            // a window of characters around its own position.
            case 7: {

                if (showBubbles) {

                    for (int k = 0; k < 10; k++) {
                        if (bubbles[k][0] != 0) {
                            sheetB.drawFrame(graphics, 15 + bubbles[k][4], marginX + bubbles[k][0] - sheetB.getRegionWidth(15 + bubbles[k][4]) / 2, marginY + bubbles[k][1] - sheetB.getRegionHeight(15 + bubbles[k][4]));
                        }
                    }
                }

                sheetA.drawFrame(graphics, 0, marginX, marginY + 69);
                sheetA.drawFrame(graphics, 1, marginX, marginY + 139);
                sheetA.drawFrame(graphics, 2, marginX, marginY + 183);

                textBuf.setLength(0);
                textBuf.append(texts[24]);
                drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 2, marginY + 250, 1, whiteText, blackText);

                textBuf.setLength(0);
                textBuf.append(texts[25]);
                drawTextWithShadow(graphics, textBuf, marginX + (screenWidth / 2), (marginY + 69) - 1 - whiteText.lineHeight, 1, whiteText, blackText);

                textBuf.setLength(0);
                textBuf.append(texts[26]);
                drawTextWithShadow(graphics, textBuf, marginX + (screenWidth / 2), (marginY + 139) - 1 - whiteText.lineHeight, 1, whiteText, blackText);

                textBuf.setLength(0);
                textBuf.append(texts[27]);
                drawTextWithShadow(graphics, textBuf, marginX + (screenWidth / 2), (marginY + 183) - 1 - whiteText.lineHeight, 1, whiteText, blackText);

                // Before the multi-tap timeout passes, the character under the cursor is still
                // pending, so the cursor stays on it.
                if (lastKeyTime < ticks - tapTimeout) {
                    cursorIndex = (cursorPos + 1);
                } else {
                    cursorIndex = cursorPos;
                }

                // Up to 8 characters before the cursor are shown. Each column is (screenWidth -
                // screenWidth / 12) / 18 px wide, 12 px for a width of 240, and early in the text
                // the row moves right so the cursor column stays put: cursor 3 moves it 5 columns,
                // 60 px.
                int firstChar = cursorIndex - 8;
                if (firstChar < 0) {
                    firstChar = 0;
                }

                int typedCursor = cursorIndex;

                graphics.setColor(0x000000);
                graphics.drawLine(marginX + 147, marginY + 139, marginX + 147, marginY + 139 + sheetA.getRegionHeight(0));
                graphics.drawLine(marginX + 161, marginY + 139, marginX + 161, marginY + 139 + sheetA.getRegionHeight(0));
                graphics.drawLine(marginX + 147, marginY + 183, marginX + 147, marginY + 183 + sheetA.getRegionHeight(0));
                graphics.drawLine(marginX + 161, marginY + 183, marginX + 161, marginY + 183 + sheetA.getRegionHeight(0));

                if (typedCursor < 8) {
                    marginX += (8 - typedCursor) * (((screenWidth - (screenWidth / 12)) / 18) + 0);
                }

                for (int k = firstChar; k < typedCursor + 9; k++) {
                    if (k < factText.length()) {
                        textBuf.setLength(0);
                        lineBuf.setLength(0);

                        // Typed characters are drawn up to the cursor, the one at the cursor in
                        // white and the rest in fontPalette[0]; the fact character is drawn in
                        // every column.
                        if (k < typedCursor + 1) {

                            textBuf.append((char) textBuffer[k]);

                            if (k == typedCursor) {
                                drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 12 + (k - firstChar) * (((screenWidth - (screenWidth / 12)) / 18) + 0) + 4, marginY + 188, 1, whiteText, blackText);
                            } else {
                                drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 12 + (k - firstChar) * (((screenWidth - (screenWidth / 12)) / 18) + 0) + 4, marginY + 188, 1, fontPalette[0], blackText);
                            }
                        }

                        lineBuf.append(factText.charAt(k));

                        drawTextWithShadow(graphics, lineBuf, marginX + screenWidth / 12 + (k - firstChar) * (((screenWidth - (screenWidth / 12)) / 18) + 0) + 4, marginY + 143, 1, fontPalette[2], blackText);
                    }
                }

                if (typedCursor < 9) {
                    marginX -= (8 - typedCursor) * (((screenWidth - (screenWidth / 12)) / 18) + 0);
                }


                // The pacer takes score as a percentage of the best stored time, levelTable[6][3],
                // and reveals that share of the fact text: with a best of 3000 and score 1500 it
                // shows up to half the text.
                int progress = score * 100 / levelTable[difficulty - 1][3];

                int firstTarget = (factText.length() * progress) / 100 - 8;
                if (firstTarget < 0) {
                    firstTarget = 0;
                }

                int lastTarget = factText.length() * progress / 100;
                if (lastTarget < 8) {
                    marginX += (8 - lastTarget) * (((screenWidth - (screenWidth / 12)) / 18) + 0);
                }

                for (int k = firstTarget; k < lastTarget + 1; k++) {
                    if (k < factText.length()) {
                        textBuf.setLength(0);
                        lineBuf.setLength(0);

                        lineBuf.append(factText.charAt(k));

                        drawTextWithShadow(graphics, lineBuf, marginX + screenWidth / 12 + (k - firstTarget) * (((screenWidth - (screenWidth / 12)) / 18) + 0) + 4, marginY + 73, 1, fontPalette[3], blackText);
                    }
                }

                if (lastTarget < 9) {
                    marginX -= (8 - lastTarget) * (((screenWidth - (screenWidth / 12)) / 18) + 0);
                }


                if (cursorPos >= factText.length() - 1) {
                    textBuf.setLength(0);
                    textBuf.append(texts[28]);
                    drawTextWithShadow(graphics, textBuf, marginX + (screenWidth / 2), marginY + 220, 1, whiteText, blackText);
                }
                break;
            }
            // Screen 20: the table for returnState with names and scores, the new row blinking,
            // and soft-key hints.
            case 20: {

                textBuf.setLength(0);
                textBuf.append(labels[returnState + 3]);
                drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 2, marginY + screenHeight / 16, 1, whiteText, blackText);

                // draw high scores menu
                int repeat = (((screenWidth - (screenWidth / 8) - sheetB.getRegionWidth(53) - sheetB.getRegionWidth(71) - sheetB.getRegionWidth(73)) / sheetB.getRegionWidth(72)));
                int remainer = ((screenWidth - (screenWidth / 8) - sheetB.getRegionWidth(53) - sheetB.getRegionWidth(71) - sheetB.getRegionWidth(73)) % sheetB.getRegionWidth(72));

                int rowHeight = screenHeight / 6;
                int rowsOffset = rowHeight * 4;


                for (int t = 0; t < 4; t++) {

                    // The blinking badge is used only when frame 92 has the same height as the
                    // rank badges.
                    if (sheetB.getRegionHeight(92) == sheetB.getRegionHeight(53)) {
                        if ((cursorBlink) && (t == bestScore)) {
                            sheetB.drawFrame(graphics, 92, marginX + screenWidth / 16, marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2);
                        } else {
                            sheetB.drawFrame(graphics, 53 + t, marginX + screenWidth / 16, marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2);
                        }

                    } else {

                        sheetB.drawFrame(graphics, 53 + t, marginX + screenWidth / 16, marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2);
                    }

                    sheetB.drawFrame(graphics, 71, marginX + screenWidth / 16 + sheetB.getRegionWidth(53), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2 + sheetB.getRegionHeight(93));

                    for (int i1 = 0; i1 < repeat + 1; i1++) {
                        sheetB.drawFrame(graphics, 72, marginX + screenWidth / 16 + sheetB.getRegionWidth(53) + sheetB.getRegionWidth(71) + (i1 * sheetB.getRegionWidth(72)), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2 + sheetB.getRegionHeight(93));
                    }

                    sheetB.drawRegionAt(graphics, 72, marginX + screenWidth / 16 + sheetB.getRegionWidth(53) + sheetB.getRegionWidth(71) + (repeat * sheetB.getRegionWidth(72)), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2 + sheetB.getRegionHeight(93), remainer, sheetB.getRegionHeight(72), 0, 0);

                    sheetB.drawFrame(graphics, 73, marginX + screenWidth / 16 + sheetB.getRegionWidth(53) + sheetB.getRegionWidth(71) + (repeat * sheetB.getRegionWidth(72)) + remainer, marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - sheetB.getRegionHeight(53) / 2 + sheetB.getRegionHeight(93));

                    textBuf.setLength(0);
                    // Names are read back as raw bytes, nameLength per row.
                    for (int u = 0; u < nameLength; u++) {
                        textBuf.append((char) highScoreNames[returnState - 1][u + (t * nameLength)]);
                    }

                    drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 16 + 2 + sheetB.getRegionWidth(53), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - (blackText.lineHeight / 2) - 1, 0, fontPalette[t], fontPalette[4]);
                    textBuf.setLength(0);
                    textBuf.append(levelTable[returnState - 1][t]);
                    drawTextWithShadow(graphics, textBuf, marginX + screenWidth - (screenWidth / 16) - 5 - (whiteText.charWidth('0') * 4), marginY + screenHeight / 8 - (t * rowHeight) + rowsOffset - (whiteText.lineHeight / 2) - 1, 0, whiteText, blackText);
                }

                sheetB.drawFrame(graphics, 84, marginX + screenWidth - sheetB.getRegionWidth(84) - 3, marginY + (screenHeight - sheetB.getRegionHeight(84)) - 3);

                textBuf.setLength(0);
                textBuf.append(texts[17]);
                drawTextWithShadow(graphics, textBuf, marginX + 3, marginY + (screenHeight) - 3 - whiteText.lineHeight, 0, whiteText, blackText);

                break;
            }
            case 21: {

                // The offsets swap every half blinkPeriod, and the trophy parts bob with them.
                int rightBob = 2;
                int leftBob = -2;
                int lift = 0;

                if (blinkCounter < blinkPeriod / 2) {
                    rightBob = -2;
                    leftBob = 2;
                    lift = 1;
                }

                sheetB.drawFrame(graphics, 88, marginX + screenWidth / 2 + 14, marginY + screenHeight / 10 + sheetB.getRegionHeight(13) + 3 + rightBob);
                sheetB.drawFrame(graphics, 87, marginX + screenWidth / 2 - 14 - sheetB.getRegionWidth(87), marginY + screenHeight / 10 + sheetB.getRegionHeight(13) + 3 + leftBob);

                sheetB.drawFrame(graphics, 13, marginX + screenWidth / 2 - sheetB.getRegionWidth(13) / 2, marginY + screenHeight / 10 + lift);
                sheetB.drawFrame(graphics, 14, marginX + screenWidth / 2 - sheetB.getRegionWidth(13) / 2, marginY + screenHeight / 10 + sheetB.getRegionHeight(13));
                sheetB.drawFrame(graphics, 20, marginX + screenWidth / 2 - sheetB.getRegionWidth(20) / 2, marginY + screenHeight / 10 + sheetB.getRegionHeight(13) + sheetB.getRegionHeight(14) - lift);

                int textY = (marginY + screenHeight / 2 - 10);

                textBuf.setLength(0);
                textBuf.append(score);
                drawTextWide(graphics, textBuf, marginX + screenWidth / 2, textY, whiteText, blackText);

                textBuf.setLength(0);
                textBuf.append(texts[18]);
                drawTextWide(graphics, textBuf, marginX + screenWidth / 2, textY + whiteText.lineHeight, whiteText, blackText);

                textBuf.setLength(0);
                textBuf.append(texts[19]);
                drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 2, textY + whiteText.lineHeight * 4, 1, whiteText, blackText);

                int boxWidth = blackText.charWidth('W') + 4;
                int boxHeight = blackText.lineHeight + 4;

                // boxCount is textBuffer's length minus one, and the row starts boxCount / 2 boxes
                // left of the middle: 8 boxes of 12 px start 48 px left of centre.
                byte boxCount = (byte) (textBuffer.length - 1);

                for (int k = 0; k < boxCount; k++) {

                    graphics.setColor(1064265);
                    graphics.drawRect(marginX + screenWidth / 2 - boxWidth * (boxCount / 2) + k * boxWidth, marginY + screenHeight - screenHeight / 5, boxWidth, boxHeight);

                    if (lastKeyTime < ticks - tapTimeout) {
                        cursorIndex = (byte) (cursorPos + 1);
                    } else {
                        cursorIndex = cursorPos;
                    }

                    // The cursor is clamped to 0 to boxCount; at boxCount no box is highlighted,
                    // since boxes run 0 to boxCount - 1, and the highlighted box draws its
                    // character in reversed colours.
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    } else if (cursorIndex > boxCount) {
                        cursorIndex = boxCount;
                    }

                    if (k == cursorIndex) {

                        graphics.setColor(4902633);
                        graphics.fillRect(marginX + 1 + screenWidth / 2 - boxWidth * (boxCount / 2) + k * boxWidth, marginY + screenHeight - 1 - screenHeight / 5 + 2, boxWidth - 1, boxHeight - 1);
                        textBuf.setLength(0);
                        textBuf.append((char) textBuffer[k]);
                        drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 2 - boxWidth * (boxCount / 2) + k * boxWidth + boxWidth / 2 + 1, marginY + screenHeight - screenHeight / 5 + 2, 1, blackText, whiteText);
                    } else {
                        textBuf.setLength(0);
                        textBuf.append((char) textBuffer[k]);
                        whiteText.drawString(graphics, textBuf, marginX + screenWidth / 2 - boxWidth * (boxCount / 2) + k * boxWidth + boxWidth / 2 + 1, marginY + screenHeight - screenHeight / 5 + 2, 1);
                    }
                }

                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);

                break;
            }
            case 22:

                textBuf.setLength(0);
                // The mistake count sits between texts[22] and texts[23], wrapped to screenWidth -
                // 20.
                textBuf.append(texts[22]).append(mistakeCount).append(texts[23]);
                whiteText.wrapText(graphics, textBuf, marginX + screenWidth / 2, marginY + 30, screenWidth - 20, 0, true, true);

                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);
                break;

            case 23: {

                // Same layout as screen 21 with face frame 89 and without name boxes.
                int bobY = 1;
                int lift = 0;
                if (blinkCounter < blinkPeriod / 2) {
                    bobY = -1;
                    lift = 1;
                }

                int iconTop = marginY + screenHeight / 10;

                sheetB.drawFrame(graphics, 91, marginX + screenWidth / 2 + 16, iconTop + sheetB.getRegionHeight(89) + 7 + bobY);
                sheetB.drawFrame(graphics, 90, marginX + screenWidth / 2 - 16 - sheetB.getRegionWidth(90), iconTop + sheetB.getRegionHeight(89) + 7 + bobY);

                sheetB.drawFrame(graphics, 89, marginX + screenWidth / 2 - sheetB.getRegionWidth(89) / 2, iconTop + lift);
                sheetB.drawFrame(graphics, 14, marginX + screenWidth / 2 - sheetB.getRegionWidth(89) / 2, iconTop + sheetB.getRegionHeight(89));
                sheetB.drawFrame(graphics, 20, marginX + screenWidth / 2 - sheetB.getRegionWidth(20) / 2, iconTop + sheetB.getRegionHeight(89) + sheetB.getRegionHeight(14));

                int textY = (marginY + screenHeight / 2);

                textBuf.setLength(0);
                textBuf.append(score);
                drawTextWide(graphics, textBuf, marginX + screenWidth / 2, textY, whiteText, blackText);

                textBuf.setLength(0);
                textBuf.append(texts[20]);
                drawTextWide(graphics, textBuf, marginX + screenWidth / 2, textY + whiteText.lineHeight * 2, whiteText, blackText);

                textBuf.setLength(0);
                textBuf.append(texts[21]);
                drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 2, textY + whiteText.lineHeight * 5, 1, whiteText, blackText);

                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);

                break;
            }
            case 24: {

                textBuf.setLength(0);
                textBuf.append(texts[34]);
                drawTextWide(graphics, textBuf, marginX + screenWidth / 2, marginY + screenHeight / 2, whiteText, blackText);

                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);
                sheetB.drawFrame(graphics, 84, marginX + screenWidth - sheetB.getRegionWidth(84) - 3, marginY + (screenHeight - sheetB.getRegionHeight(84)) - 3);

                break;
            }
            case 25: {

                textBuf.setLength(0);
                textBuf.append(texts[35]);
                drawTextWide(graphics, textBuf, marginX + screenWidth / 2, marginY + screenHeight / 3, whiteText, blackText);

                int boxWidth = blackText.charWidth('W') + 2;
                int boxHeight = blackText.lineHeight + 4;

                // Same box row as screen 21, 2 px narrower per box and a quarter of the height
                // above the bottom.
                byte boxCount = (byte) (textBuffer.length - 1);

                for (int k = 0; k < boxCount; k++) {

                    graphics.setColor(1064265);

                    graphics.drawRect(marginX + screenWidth / 2 - boxWidth * (boxCount / 2) + k * boxWidth, marginY + screenHeight - screenHeight / 4, boxWidth, boxHeight);

                    if (lastKeyTime < ticks - tapTimeout) {
                        cursorIndex = (byte) (cursorPos + 1);
                    } else {
                        cursorIndex = cursorPos;
                    }

                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    } else if (cursorIndex > boxCount) {
                        cursorIndex = boxCount;
                    }

                    if (k == cursorIndex) {

                        graphics.setColor(4902633);
                        graphics.fillRect(marginX + 1 + screenWidth / 2 - boxWidth * (boxCount / 2) + k * boxWidth, marginY + screenHeight - 1 - screenHeight / 4 + 2, boxWidth - 1, boxHeight - 1);
                        textBuf.setLength(0);
                        textBuf.append((char) textBuffer[k]);
                        drawTextWithShadow(graphics, textBuf, marginX + screenWidth / 2 - boxWidth * (boxCount / 2) + k * boxWidth + boxWidth / 2 + 1, marginY + screenHeight - screenHeight / 4 + 2, 1, blackText, whiteText);
                    } else {
                        textBuf.setLength(0);
                        textBuf.append((char) textBuffer[k]);
                        whiteText.drawString(graphics, textBuf, marginX + screenWidth / 2 - boxWidth * (boxCount / 2) + k * boxWidth + boxWidth / 2 + 1, marginY + screenHeight - screenHeight / 4 + 2, 1);
                    }
                }


                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);
                sheetB.drawFrame(graphics, 84, marginX + screenWidth - sheetB.getRegionWidth(84) - 3, marginY + (screenHeight - sheetB.getRegionHeight(84)) - 3);

                break;

            }
            case 26: {

                textBuf.setLength(0);
                textBuf.append(texts[36]);
                // texts[37] appears only when exitEnabled is set, the same flag that makes screen
                // 26 exit after sending.
                if (exitEnabled) {
                    textBuf.append(texts[37]);
                }
                textBuf.append(texts[38]);
                drawTextWide(graphics, textBuf, marginX + screenWidth / 2, marginY + screenHeight / 3, whiteText, blackText);

                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);
                sheetB.drawFrame(graphics, 84, marginX + screenWidth - sheetB.getRegionWidth(84) - 3, marginY + (screenHeight - sheetB.getRegionHeight(84)) - 3);
                break;
            }
            default:
                break;
        }

        // Soft-key hints: while paused frame 83 and, in help, frame 86; during a level frame 85 on
        // the right.
        if (paused) {
            if (inOptions) {
                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);
                sheetB.drawFrame(graphics, 86, marginX + screenWidth - sheetB.getRegionWidth(86) - 3, marginY + (screenHeight - sheetB.getRegionHeight(86)) - 3);
            } else {
                sheetB.drawFrame(graphics, 83, marginX + 3, marginY + (screenHeight - sheetB.getRegionHeight(83)) - 3);
            }
        } else if (difficulty < 20) {
            sheetB.drawFrame(graphics, 85, marginX + screenWidth - sheetB.getRegionWidth(85) - 3, marginY + (screenHeight - sheetB.getRegionHeight(85)) - 3);
        }

        if (difficulty < 20) {

            // Score and next target, drawn digit by digit
            int shownScore = score;
            int target = levelTable[difficulty - 1][stage];

            // Levels 6 and 7 show score and target divided by 30.
            if ((difficulty == 6) || (difficulty == 7)) {
                shownScore = score / 30;
                target = levelTable[difficulty - 1][stage] / 30;
            }
            // Digits are split by place and leading zeros are skipped: 57 gives tens 5 and ones 7,
            // drawn as frames 34 and 36, since score digits start at frame 29 and target digits at
            // 39.
            int scoreThousands = shownScore / 1000;
            int scoreHundreds = (shownScore - scoreThousands * 1000) / 100;
            int scoreTens = (shownScore - scoreThousands * 1000 - scoreHundreds * 100) / 10;
            int scoreOnes = (shownScore - scoreThousands * 1000 - scoreHundreds * 100 - scoreTens * 10);

            int targetThousands = target / 1000;
            int targetHundreds = (target - targetThousands * 1000) / 100;
            int targetTens = (target - targetThousands * 1000 - targetHundreds * 100) / 10;
            int targetOnes = (target - targetThousands * 1000 - targetHundreds * 100 - targetTens * 10);

            sheetB.drawFrame(graphics, 22, marginX + screenWidth / 2 - (sheetB.getRegionWidth(22) + sheetB.getRegionWidth(53)) / 2 + sheetB.getRegionWidth(53), marginY + sheetB.getRegionHeight(93) + 1);

            sheetB.drawFrame(graphics, 53 + stage, marginX + screenWidth / 2 - (sheetB.getRegionWidth(22) + sheetB.getRegionWidth(53)) / 2, marginY + 1);

            int digitsWidth = 0;

            if (scoreThousands != 0) {
                digitsWidth = 0 + sheetB.getRegionWidth(scoreThousands + 29);
            }

            if ((scoreHundreds != 0) || (scoreThousands != 0)) {
                digitsWidth += sheetB.getRegionWidth(scoreHundreds + 29);
            }

            if ((scoreTens != 0) || (scoreHundreds != 0) || (scoreThousands != 0)) {
                digitsWidth += sheetB.getRegionWidth(scoreTens + 29);
            }

            digitsWidth += sheetB.getRegionWidth(scoreOnes + 29);
            // All widths are summed first so the pair of numbers, with separator frame 28 between,
            // can be centred in frame 22 after a gap of frame 27's width.
            digitsWidth += sheetB.getRegionWidth(28);

            if (targetThousands != 0) {
                digitsWidth += sheetB.getRegionWidth(targetThousands + 39);
            }

            if ((targetHundreds != 0) || (targetThousands != 0)) {
                digitsWidth += sheetB.getRegionWidth(targetHundreds + 39);
            }

            if ((targetTens != 0) || (targetHundreds != 0) || (targetThousands != 0)) {
                digitsWidth += sheetB.getRegionWidth(targetTens + 39);
            }

            digitsWidth += sheetB.getRegionWidth(targetOnes + 39);
            int offset = (sheetB.getRegionWidth(22) - sheetB.getRegionWidth(27) - digitsWidth) / 2;

            if (scoreThousands != 0) {
                sheetB.drawFrame(graphics, scoreThousands + 29, marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2 + sheetB.getRegionWidth(27) + offset, marginY + 1 + sheetB.getRegionHeight(27));
                offset += sheetB.getRegionWidth(scoreThousands + 29);
            }

            if ((scoreHundreds != 0) || (scoreThousands != 0)) {
                sheetB.drawFrame(graphics, scoreHundreds + 29, marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2 + sheetB.getRegionWidth(27) + offset, marginY + 1 + sheetB.getRegionHeight(27));
                offset += sheetB.getRegionWidth(scoreHundreds + 29);
            }

            if ((scoreTens != 0) || (scoreHundreds != 0) || (scoreThousands != 0)) {
                sheetB.drawFrame(graphics, scoreTens + 29, marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2 + sheetB.getRegionWidth(27) + offset, marginY + 1 + sheetB.getRegionHeight(27));
                offset += sheetB.getRegionWidth(scoreTens + 29);
            }

            sheetB.drawFrame(graphics, scoreOnes + 29, marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2 + sheetB.getRegionWidth(27) + offset, marginY + 1 + sheetB.getRegionHeight(27));
            offset += sheetB.getRegionWidth(scoreOnes + 29);
            sheetB.drawFrame(graphics, 28, marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2 + sheetB.getRegionWidth(27) + offset, marginY + 1 + sheetB.getRegionHeight(27));
            offset += sheetB.getRegionWidth(28);

            if (targetThousands != 0) {
                sheetB.drawFrame(graphics, targetThousands + 39, marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2 + sheetB.getRegionWidth(27) + offset, marginY + 1 + sheetB.getRegionHeight(27));
                offset += sheetB.getRegionWidth(targetThousands + 39);
            }

            if ((targetHundreds != 0) || (targetThousands != 0)) {
                sheetB.drawFrame(graphics, targetHundreds + 39, marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2 + sheetB.getRegionWidth(27) + offset, marginY + 1 + sheetB.getRegionHeight(27));
                offset += sheetB.getRegionWidth(targetHundreds + 39);
            }

            if ((targetTens != 0) || (targetHundreds != 0) || (targetThousands != 0)) {
                sheetB.drawFrame(graphics, targetTens + 39, marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2 + sheetB.getRegionWidth(27) + offset, marginY + 1 + sheetB.getRegionHeight(27));
                offset += sheetB.getRegionWidth(targetTens + 39);
            }

            sheetB.drawFrame(graphics, targetOnes + 39, marginX + screenWidth / 2 - sheetB.getRegionWidth(22) / 2 + sheetB.getRegionWidth(27) + offset, marginY + 1 + sheetB.getRegionHeight(27));

        }

        if (subState == -1) {
            // Countdown numeral 63 + stateTimer / 31: 120 to 93 show frame 66, 92 to 62 frame 65,
            // 61 to 31 frame 64 and 30 to 0 frame 63.
            sheetB.drawFrame(graphics, 63 + stateTimer / 31, marginX + screenWidth / 2 - sheetB.getRegionWidth(63 + stateTimer / 31) / 2, marginY + screenHeight / 2 - sheetB.getRegionHeight(63 + stateTimer / 31) / 2);
        }


        // Particles and then the menu are drawn last so they cover everything else.
        drawParticles(graphics);

        if (paused) {
            drawMenu(graphics);
        }

    }

    /**
     * Draws the text four times one pixel left, right, below and above in the shadow font, then
     * once in place, giving a one-pixel outline.
     */
    private static void drawTextWithShadow(Graphics graphics, StringBuffer text, int x, int y, int align, BitmapFont mainFont, BitmapFont shadowFont) {
        // Layer 1: shadow
        shadowFont.drawString(graphics, text, x - 1, y, align);
        shadowFont.drawString(graphics, text, x + 1, y, align);
        shadowFont.drawString(graphics, text, x, y + 1, align);
        shadowFont.drawString(graphics, text, x, y - 1, align);

        // Layer 2: main text
        mainFont.drawString(graphics, text, x, y, align);
    }

    /**
     * Same outline as drawTextWithShadow, but wrapped to screenWidth - 20 and centred by
     * wrapText.
     */
    private static void drawTextWide(Graphics graphics, StringBuffer text, int x, int y, BitmapFont mainFont, BitmapFont shadowFont) {
        // Layer 1: shadow
        int wide = screenWidth - 20;
        shadowFont.wrapText(graphics, text, x - 1, y, wide, 0, true, true);
        shadowFont.wrapText(graphics, text, x + 1, y, wide, 0, true, true);
        shadowFont.wrapText(graphics, text, x, y + 1, wide, 0, true, true);
        shadowFont.wrapText(graphics, text, x, y - 1, wide, 0, true, true);

        // Layer 2: main text
        mainFont.wrapText(graphics, text, x, y, wide, 0, true, true);
    }

    /**
     * Starts one burst of particleDefs[index] at pixel x, y in a free slot of the pool, giving
     * each particle a random velocity, lifetime and frame within the definition's ranges, plus vx
     * and vy whole pixels. A slot is free when its first count particles are inactive; slots 0 to
     * 28 are searched and the first free one is used. With none free the burst is skipped.
     */
    private void spawnParticle(int x, int y, int index, int vx, int vy) {
        byte partSpawn = -1;

        byte count = 30;
        // count is [20] capped at 30, the size of a slot.
        if (particleDefs[index][20] < 30) {
            count = (byte) particleDefs[index][20];
        }

        // Find the first slot whose first particles are all inactive
        for (int k = 0; k < 29; k++) {
            if (partSpawn == -1) {

                int free = 1;
                for (int j = 0; j < count; j++) {
                    if (particles[k][j][0] != 0) {
                        free = 0;
                    }
                }

                if (free != 0) {
                    partSpawn = (byte) k;
                }
            }
        }

        if (partSpawn != -1) {
            for (int k = 0; k < count; k++) {
                particles[partSpawn][k][0] = index; // index

                particles[partSpawn][k][1] = x << 16; // spawn x position
                particles[partSpawn][k][2] = y << 16; // spawn y position

                // Each range is the minimum plus randomInt of the span: for row 0, x velocity is
                // -196608 (-3 px) plus randomInt(393216).
                particles[partSpawn][k][3] = particleDefs[index][1] + (randomInt((particleDefs[index][0]) - particleDefs[index][1]));
                particles[partSpawn][k][4] = particleDefs[index][3] + (randomInt((particleDefs[index][2]) - particleDefs[index][3]));

                particles[partSpawn][k][3] += vx << 16;
                particles[partSpawn][k][4] += vy << 16;

                // Sprite particles store -1 in [5] and start frame [12] in [6]; coloured ones
                // store red, green and blue as base plus a random part of the range.
                if (particleDefs[index][11] == -1) {
                    particles[partSpawn][k][5] = -1;
                    particles[partSpawn][k][6] = particleDefs[index][12];
                } else {
                    particles[partSpawn][k][5] = particleDefs[index][11] + (randomInt(particleDefs[index][12]));
                    particles[partSpawn][k][6] = particleDefs[index][13] + (randomInt(particleDefs[index][14]));
                    particles[partSpawn][k][7] = particleDefs[index][15] + (randomInt(particleDefs[index][16]));
                }

                // Lifetime is the minimum plus randomInt of the span: row 0 gives 15 plus
                // randomInt(25) ticks.
                particles[partSpawn][k][8] = particleDefs[index][10] + (randomInt((particleDefs[index][9] - particleDefs[index][10])));

                particles[partSpawn][k][9] = particleDefs[index][18] + (randomInt((particleDefs[index][19] - particleDefs[index][18])));

            }
        }
    }

    /**
     * Ages, moves, damps and pulls down each live particle once per tick. Velocities are scaled by
     * [4] / [5], 40 / 41 for most rows, and gravity [6] is taken off the y velocity, which moves
     * the particle up while positive because y is decreased by it. Rows 5 and 6 have negative
     * gravity, so their particles keep rising.
     */
    private void updateParticles() {
        for (int k = 0; k < particles.length; k++) {
            for (int j = 0; j < 30; j++) {
                if (particles[k][j][0] != 0) {

                    // A particle whose lifetime reaches 0 gets type 0 and is skipped from the next
                    // tick on.
                    particles[k][j][8]--;
                    if (particles[k][j][8] <= 0) {
                        particles[k][j][0] = 0;
                    }

                    particles[k][j][1] += particles[k][j][3]; // x += vx
                    particles[k][j][2] -= particles[k][j][4]; // y -= vy

                    if (particleDefs[particles[k][j][0]][5] != 0) {

                        particles[k][j][3] = particles[k][j][3] * (particleDefs[particles[k][j][0]][4]) / (particleDefs[particles[k][j][0]][5]); // damp vx
                        particles[k][j][4] = (particles[k][j][4]) * (particleDefs[particles[k][j][0]][4]) / (particleDefs[particles[k][j][0]][5]); // damp vy

                    }

                    particles[k][j][4] -= (particleDefs[particles[k][j][0]][6]); // gravity

                    // Sprite frames advance one per tick up to [12] + [13]; rows with [13] 0 keep
                    // their first frame, while rows 9 and 10 step from 74 to 77 before the offset
                    // in [9] is added.
                    if (particles[k][j][6] < particleDefs[particles[k][j][0]][12] + particleDefs[particles[k][j][0]][13]) {
                        particles[k][j][6]++;

                    }
                }
            }
        }
    }

    /**
     * Draws live particles at their 16.16 positions: sprite particles as sheetB frame [6] + [9],
     * coloured ones as a filled circle [9] px across.
     */
    private void drawParticles(Graphics graphics) {
        for (int k = 0; k < particles.length; k++) {

            for (int j = 0; j < 30; j++) {
                if (particles[k][j][0] != 0) {
                    if (particles[k][j][5] == -1) {
                        sheetB.drawFrame(graphics, particles[k][j][6] + particles[k][j][9], marginX + (particles[k][j][1] >> 16), marginY + (particles[k][j][2] >> 16));
                    } else {
                        graphics.setColor(particles[k][j][5], particles[k][j][6], particles[k][j][7]);

                        graphics.fillArc(marginX + (particles[k][j][1] >> 16), marginY + (particles[k][j][2] >> 16), particles[k][j][9], particles[k][j][9], 0, 360);
                    }
                }
            }
        }
    }

    /**
     * Draws the pause panel: a title strip and either one row per menu item or six rows of
     * scrolling help text. The panel is 5/8 of the game width, at least 100 px, centred
     * horizontally on the whole canvas and vertically around screenHeight / 2. Example: a 10-px
     * font gives rows of 14 px, and four items make a panel 70 px tall starting 35 px above the
     * middle.
     */
    private void drawMenu(Graphics graphics) {
        // Draw pause menu panel

        int rows;
        if (inOptions) {
            rows = 6;
        } else {
            rows = menuItems.length;
        }

        int panelWidth = (screenWidth * 5) / 8;

        // Keep the panel at least 100 pixels wide
        if (panelWidth < 100) {
            panelWidth = 100;
        }

        int rowHeight = whiteText.lineHeight + 2 + 2;
        int panelX = (canvasWidth - panelWidth) / 2;
        int centerX = canvasWidth / 2;

        int panelY = screenHeight / 2 - (rowHeight * (rows + 1)) / 2;

        graphics.setColor(424109);
        graphics.drawRect(panelX - 1, panelY - 1, panelWidth + 1, (rowHeight * (rows + 1)) + 1);

        graphics.setColor(77162);
        graphics.fillRect(panelX, panelY, panelWidth, rowHeight);

        graphics.setColor(424109);
        graphics.drawLine(panelX, panelY + rowHeight, panelX + panelWidth, panelY + rowHeight);

        graphics.setColor(77162);
        graphics.fillRect(panelX, panelY + rowHeight + 1, panelWidth, (rowHeight * rows) - 1);

        int titleY = panelY + 4;
        textBuf.setLength(0);

        if (inOptions) {
            textBuf.append(texts[8]);
        } else {
            textBuf.append(texts[9]);
        }

        // Centered title text
        blackText.drawString(graphics, textBuf, centerX + 1, titleY - 2, 1);
        blackText.drawString(graphics, textBuf, centerX - 1, titleY - 2, 1);
        blackText.drawString(graphics, textBuf, centerX, titleY - 1, 1);
        blackText.drawString(graphics, textBuf, centerX, titleY - 3, 1);
        whiteText.drawString(graphics, textBuf, centerX, titleY - 2, 1);

        // Rows start one row height below the title.
        int rowY = titleY + (rowHeight - 2);

        if (inOptions) {
            graphics.setColor(14266880);
            graphics.fillRect(panelX, rowY - 1, panelWidth, (rowHeight * rows) - 1);

            graphics.setColor(77162);

            graphics.fillRect(panelX, rowY + 5, panelWidth, (rowHeight * rows) - 1 - 12);

            graphics.setColor(0x000000);
            // Up arrow while scrolled at all; down arrow until scrollOffset equals maxScroll lines
            // in pixels.
            if (scrollOffset != 0) {
                graphics.drawLine(panelX + panelWidth / 2, rowY, panelX + panelWidth / 2 + 3, rowY + 3);
                graphics.drawLine(panelX + panelWidth / 2, rowY, panelX + panelWidth / 2 - 3, rowY + 3);
            }

            if (scrollOffset != maxScroll * whiteText.lineHeight) {
                graphics.drawLine(panelX + panelWidth / 2, rowY + (rowHeight * rows) - 4, panelX + panelWidth / 2 + 3, rowY + (rowHeight * rows) - 4 - 3);
                graphics.drawLine(panelX + panelWidth / 2, rowY + (rowHeight * rows) - 4, panelX + panelWidth / 2 - 3, rowY + (rowHeight * rows) - 4 - 3);
            }

            textBuf.setLength(0);
            textBuf.append(dialogText);

            whiteText.drawWrapped(graphics, textBuf,
                    panelX + 1,
                    (rowY + 4) - scrollOffset + whiteText.lineHeight,
                    panelWidth - 2,
                    scrollOffset / whiteText.lineHeight,
                    5);

            // maxScroll is how many wrapped lines exceed the visible area; resetting the line
            // count keeps the next draw from adding to it.
            maxScroll = whiteText.lineCount - ((rowHeight * 5) - 1 - 16) / whiteText.lineHeight;
            whiteText.resetLineCount();
            return;
        }

        // Item 1 appends the value from music.getLabel() after its label.
        for (int t = 0; t < rows; t++) {
            if (menuSelection == t) {
                graphics.setColor(14266880);
                graphics.fillRect(panelX + 2, rowY, panelWidth - 4, rowHeight - 4);
            }

            int itemY = rowY + 2;

            if (t == 1) {
                textBuf.setLength(0);
                textBuf.append(menuItems[1]);
                textBuf.append(": ");
                textBuf.append(music.getLabel());
            } else {
                textBuf.setLength(0);
                textBuf.append(menuItems[t]);
            }

            // Centered menu option text
            blackText.drawString(graphics, textBuf, centerX + 1, itemY - 2, 1);
            blackText.drawString(graphics, textBuf, centerX - 1, itemY - 2, 1);
            blackText.drawString(graphics, textBuf, centerX, itemY - 1, 1);
            blackText.drawString(graphics, textBuf, centerX, itemY - 3, 1);
            whiteText.drawString(graphics, textBuf, centerX, itemY - 2, 1);

            rowY = itemY + (rowHeight - 2);
        }
    }

    /**
     * Pause menu keys. The right soft key leaves help. Up and down scroll help by 12 px, or move
     * the selection with wrap-around at both ends. Item 0 resumes; item 1 toggles music.mode
     * between 0 and 3; item 2 opens help; item 3 applies, saves and returns to the main menu.
     */
    private void handleMenuInput(boolean fire) {
        // Help scrolling polls held keys, so it moves 12 px on every tick a key is held, while
        // moving the selection uses key presses.
        boolean closePauseMenu = false;
        if ((isKeyDown(131072)) && (inOptions)) {
            inOptions = false;
        } else if ((isKeyDown(GameCanvas.UP_PRESSED)) || (isKeyDown(GameCanvas.DOWN_PRESSED))) {
            if (inOptions) {
                if (isKeyDown(GameCanvas.UP_PRESSED)) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 12;
                    }
                } else if (isKeyDown(GameCanvas.DOWN_PRESSED)) {

                    if (scrollOffset < maxScroll * whiteText.lineHeight) {
                        scrollOffset += 12;
                    }
                }
            } else if (isKeyPressed(GameCanvas.UP_PRESSED)) {
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = (menuItems.length - 1);
                }
            } else if (isKeyPressed(GameCanvas.DOWN_PRESSED)) {
                menuSelection++;
                if (menuSelection > menuItems.length - 1) {
                    menuSelection = 0;
                }
            }
        } else if (menuSelection == 1) {
            if ((isKeyPressed(GameCanvas.LEFT_PRESSED)) || (isKeyPressed(GameCanvas.RIGHT_PRESSED)) || (isKeyPressed(65536)) || (fire)) {
                // Switching off stops playback before playTrack is requested again.
                if (music.mode == 0) {
                    music.mode = 3;
                } else {
                    music.mode = 0;
                    music.stopWhen(true);
                }
                music.playTrack(0, -1);
            }
        } else if (menuSelection == 2) {
            if (!inOptions) {
                if ((fire) || (isKeyPressed(65536))) {
                    scrollOffset = 0;
                    inOptions = true;
                }
            }
        } else if ((fire) || (isKeyPressed(65536))) {
            if (menuSelection == 0) {
                closePauseMenu = true;
            } else if (menuSelection == 3) {
                // Quitting stops the music and saves the record before returning to the title.
                music.stopWhen(true);
                saveRecord();
                loop.restartTitle();
            }
        }

        if (closePauseMenu) {
            resumeGame();
        }
    }

    /**
     * Enters the pause menu during a level: records the start time for resumeGame, selects the
     * first item and stops the music. It does nothing when already paused or on a result screen.
     */
    public final void pauseGame() {
        if ((!paused) && (difficulty < 20)) {
            paused = true;
            pauseMark = lastTime;
            pauseBase = pauseMark;
            menuSelection = 0;
            music.stopWhen(true);
        }
    }

    /**
     * Leaves the menu, adds this pause to pausedTotal and requests the music again.
     */
    private void resumeGame() {
        paused = false;
        pausedTotal += lastTime - pauseBase;
        music.playTrack(0, -1);
    }

    /**
     * Builds the request opened on screen 26: statusText, "?x=" with the encoded name and points
     * followed directly by the level number, "&n=" with the trimmed high score name, and "&y="
     * with selectedItem when it is not 0. Example: name "ab", 12 points and level 3 give
     * x=~}ZNMZ3.
     */
    private String buildScoreUrl(int points, String name, int level) {

        String encoded = encodeParams(name, String.valueOf(points));
        textBuf.setLength(0);
        textBuf.append(statusText).append("?x=").append(encoded).append(level);
        textBuf.append("&n=").append(new String(playerName).trim());
        if (selectedItem != 0) {
            textBuf.append("&y=").append(selectedItem);
        }

        String url = textBuf.toString();
        return url;
    }

    // Reverses both strings, shifts each character by 28 and terminates each part with 'Z'
    private static String encodeParams(String first, String second) {
        // Example: "ab" and "12" become "~}Z" and "NMZ", since 'b' + 28 is '~', 'a' + 28 is '}',
        // '2' + 28 is 'N' and '1' + 28 is 'M'. Any exception, such as a null argument, returns
        // null.
        try {
            int shift = 28;
            char[] chars = new char[first.length() + second.length() + 2];
            int source = 0;
            for (int k = first.length() - 1; k >= 0; k--) {
                chars[k] = (char) (first.charAt(source) + shift);
                source += 1;
            }
            chars[first.length()] = 'Z';
            source = 0;
            for (int k = second.length() - 1; k >= 0; k--) {
                chars[(first.length() + k + 1)] = (char) (second.charAt(source) + shift);
                source += 1;
            }
            chars[(first.length() + second.length() + 1)] = 'Z';
            return String.valueOf(chars);
        } catch (Exception ex) {
            return null;
        }
    }
}
