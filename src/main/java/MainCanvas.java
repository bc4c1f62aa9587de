/*
 * Runs the whole game on one full-screen canvas: run is a frame loop that latches input, calls
 * updateFrame and then sleeps until at least 100 ms have passed since the frame began. updateFrame
 * applies any state change requested through setState (leaveState, then enterState), calls the
 * current state's update method, and repaints synchronously so paint draws exactly the state just
 * updated. States are bytes 0 to 11 covering splash, loading, menu, text pages, options, scores,
 * stage select, level loading, play, results and credits, and play has its own subState for pause,
 * help, options and game over. Almost every member is static and shared, and cursor and
 * scrollOffset mean different things in each state. Play draws a tile map through a wrap-around
 * buffer, sorts sprites in a linked draw list, spawns pooled actors from per-level tables, and
 * keeps options and progress in record stores.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in instance and nearly every member is static, so the static
 * helpers read and write the same data that run and paint use. run is the frame loop and ends when
 * running goes false.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Set by entering cheatSequence on the menu; while true, choosing the first menu item sets
     * unlockedLevels to every level before opening stage select. saveGame does not write it.
     */
    public static boolean cheatUnlocked  = false;
    /**
     * Cleared when the first splash image fails to load; loadLogo then starts the splash countdown
     * at 9 instead of 45, and initMessage leaves out the menuTexts[8] prefix.
     */
    public static boolean cmccLogoOk     = true;
    /**
     * The loop in run continues while this is true; stopGame clears it, after which run releases
     * the sound players and exits the midlet.
     */
    public static boolean running        = true;
    /**
     * System time taken at the top of each frame; run uses it for the per-second fps count and to
     * hold each frame to at least 100 ms.
     */
    public static long    frameStartMillis = 0L;
    /**
     * Whole second in which the last counted frame began; a frame starting in a later second
     * restarts fps at 1.
     */
    public static long    currentSecond  = 0L;
    /**
     * Number of frames begun in the current wall-clock second.
     */
    public static int     fps            = 1;
    /**
     * Incremented once per frame in run. Its low bits drive blinking: (frameCount & 1) swaps
     * sprite rows every frame, and (frameCount & 3) < 2 shows an item on two frames out of every
     * four.
     */
    public static int     frameCount     = 0;
    /**
     * Set by hideNotify and cleared by showNotify; updateFrame returns at once while it is true,
     * so no state updates or repaints happen although run keeps looping.
     */
    public static boolean paused         = false;
    /**
     * Small monospace font for every menu and text page; fontHeight, wideCharWidth and lineHeight
     * are measured from it once when the class loads.
     */
    public static final Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Shared image slots. Slots 0 to 11 hold menu art loaded by updateLoading, and slots from 12
     * up hold tiles, sprites and HUD art loaded by updateLoadLevel; unloadAll and unloadGameAssets
     * clear all 80, so each set is reloaded after the other's loader runs.
     */
    public static Image[] images      = new Image[80];
    /**
     * Soft-key marker strip drawn by drawScrollArrows; loaded once, and neither unloadAll nor
     * unloadGameAssets clears it.
     */
    public static Image softKeyImage  = null;
    /**
     * Frame strip for drawBreakout, which draws nothing while this is null; updateLoadLevel
     * reloads it for each level.
     */
    public static Image breakoutImage = null;
    /**
     * Piece strip for drawBloodSplat; unloadAll clears it together with breakoutImage.
     */
    public static Image bloodImage    = null;
    /**
     * Shared generator. nextInt() can be negative, so randomInt takes the absolute value of its
     * remainder, while initSnow and drawSnow use the signed remainder and get values on both sides
     * of zero.
     */
    public static final Random random  = new Random();

    /**
     * Current state. It starts at -1 so the first updateFrame sees nextState 0 differ from it and
     * runs the transition into the splash, which calls loadLogo.
     */
    private static byte state     = -1;
    /**
     * Requested state written by setState; updateFrame applies it at the start of the next frame,
     * so a request made during an update does not stop the rest of that update from running.
     */
    private static byte nextState = 0;
    /**
     * Starts true so paint draws nothing before the first state is entered, and is raised again
     * around every transition while leaveState and enterState rebuild the data paint reads.
     */
    private static boolean paintSuppressed = true;
    /**
     * Sub-state of state 9: 0 active play, 1 pause menu, 2 help text, 3 options, 5 game-over menu.
     * setSubState assigns it after preparing the new sub-state.
     */
    private static byte subState = 0;

    /**
     * Level to be played, counted from 1; stage select and advanceLevel set it, and level-specific
     * branches test it directly, such as snow on 5 and 6 and kill goals on odd levels.
     */
    public static int currentLevel   = 1;
    /**
     * Number of levels the player may pick on stage select, saved by saveGame; advanceLevel raises
     * it by one when the new currentLevel passes it.
     */
    public static int unlockedLevels = 1;
    /**
     * Per-state counter: splash countdown, loading progress from 7 to 50, selected menu row, arrow
     * bob phase on text pages, selected level, result reveal step, and the credits' y position.
     * Every state that uses it sets it on entry.
     */
    public static int cursor         = 0;
    /**
     * Also reused per state: progress through cheatSequence on the menu, first shown line on text
     * pages, and an animation counter on the options and score pages.
     */
    public static int scrollOffset   = 0;
    /**
     * Menu: how far the item column has slid in from the right edge, up to 56 pixels. Stage
     * select: first description line shown.
     */
    public static int slideOffset    = 0;
    /**
     * Menu: how far the selected item is pushed left, rising to 8 and reset to 0 whenever the
     * selection moves so the new item slides out again.
     */
    public static int bounceOffset   = 0;
    /**
     * Menu: x of images[4], started one image width left of the screen by initMenu and raised 4
     * pixels per update until it reaches 0.
     */
    public static int slideX         = 0;
    /**
     * Working copy of soundEnabled while an options screen is open; left and right flip it, and
     * only a confirm copies it into soundEnabled and saves it.
     */
    public static boolean optionSound = false;
    /**
     * Border-effect timer during play. A positive value counts down from 20 toward the game-over
     * or level-clear action; a negative value counts up from -20 while the view opens. The world
     * is frozen while it is nonzero.
     */
    public static int fadeTimer  = 0;
    /**
     * When true, the next time fadeTimer reaches 0 updateGameplay opens the game-over menu.
     */
    public static boolean gameOver            = false;
    /**
     * Set by onActorRemoved when a level goal is met; it shows the cleared banner and makes the
     * end of the fade call advanceLevel. startLevel clears it.
     */
    public static boolean levelCleared        = false;
    /**
     * Set by advanceLevel after the last level; updateResults consumes it to go to the credits
     * instead of stage select.
     */
    public static boolean allLevelsCleared    = false;

    /**
     * Pixel height of menuFont, used to place the scroll arrows on text pages.
     */
    public static final int fontHeight    = menuFont.getHeight();
    /**
     * Width of one wide glyph in menuFont; every wrapText call leaves this much margin on each
     * side of the screen.
     */
    public static final int wideCharWidth = menuFont.stringWidth("测");
    /**
     * Vertical step between text lines: the font height plus 4 pixels of spacing.
     */
    public static final int lineHeight    = fontHeight + 4;
    /**
     * Computed by the text-page draw methods and read by the next update, so scrolling follows
     * what was actually drawn last frame.
     */
    public static boolean canScrollUp   = false;
    /**
     * True when the last draw stopped early because the next line would start below screenHeight -
     * 20.
     */
    public static boolean canScrollDown = false;
    /**
     * Copy of player.isChargingSpecial taken each active update. While true, actors and combo
     * timers stop, the map is blacked out, foreground tiles are not re-queued over sprites, and
     * the breakout effect is drawn at the player.
     */
    private static boolean chargingSpecial      = false;
    /**
     * Kills of state-0 actors in the current level; onActorRemoved compares it with the level's
     * target on levels 1, 3, 5 and 7.
     */
    private static int killCount        = 0;
    // [0]: sum of best level scores, [1]: combo bonus, [2]: health bonus
    private static int[]  scores        = new int[3];
    /**
     * Best combo-plus-health score per level, indexed by level - 1; advanceLevel only raises an
     * entry, and saveGame and loadGame store all of them.
     */
    private static int[]  levelScores   = new int[GameConfig.levelCount];
    /**
     * Owning midlet; run calls its exit method once the loop ends.
     */
    public static GameMidlet  midlet    = null;
    private static MainCanvas instance  = null;

    /**
     * Incremented each time a direction key is released; keyPressed records a direction into
     * keysPressed only while this is below 2.
     */
    public static int   keyPressCount = 0;
    /**
     * Bit values (1 up, 2 down, 4 left, 8 right) of the first two direction presses, stored at
     * index keyPressCount.
     */
    public static int[] keysPressed   = new int[2];

    // Input system
    private static int  pendingKey;
    /**
     * Action code of the latest press not yet taken: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 to 9
     * game keys A to D, 0x0A and 0x0B the soft keys. latchInput moves it to action once per frame,
     * so only the last press between two frames is seen.
     */
    private static int  pendingAction;
    /**
     * Bits gathered since the last snapshot: keyPressed ORs the held bits in, so a key pressed and
     * released between two snapshots still shows once.
     */
    private static int  keyState;
    /**
     * Bits of keys currently held: 0x01 up, 0x02 down, 0x04 left, 0x08 right, 0x10 fire, and 0x20,
     * 0x80, 0x40, 0x100 for keys 1, 3, 7 and 9. keyReleased clears them.
     */
    private static int  keyBits;
    /**
     * False until takeKeyState runs in the current frame; latchInput clears it at the start of
     * each frame.
     */
    private static boolean snapshotValid;
    /**
     * Key bits returned by takeKeyState for the rest of the frame.
     */
    private static int  snapshotKeys;
    /**
     * Raw key code latched for this frame, 0 if none; menus and the results screen treat any
     * nonzero value as a key press.
     */
    public  static int  pressedKey;
    /**
     * Action code latched for this frame, with the same codes as pendingAction, 0 if none; each
     * state's update reads it.
     */
    public  static int  action;

    // Text page data
    public static String[] textLines    = null;

    // Engine timing
    public static int animTick        = 0;
    /**
     * Extra hits in the current combo; the HUD shows combo + 1, and banking adds combo + 1 to
     * scores[1].
     */
    private static int combo           = 0;
    /**
     * Updates left during which the combo counter stays on the HUD; registerHit sets it to 20.
     */
    private static int comboTimer      = 0;
    /**
     * Updates left in which another hit still extends the combo; registerHit sets it to 5.
     */
    private static int comboWindow     = 0;
    /**
     * Sideways push added to every flake, re-rolled between -9 and 9 whenever windTimer runs out.
     */
    private static int windSpeed       = 0;
    /**
     * Snow draws left before the next wind change.
     */
    private static int windTimer      = 0;

    // Snow particle system
    private static final int FLAKE_COUNT = 60;
    /**
     * Flake positions in screen pixels; initSnow may start them off screen on either side, and
     * drawSnow wraps them back.
     */
    private static final int[]  flakeX     = new int[FLAKE_COUNT];
    private static final int[]  flakeY     = new int[FLAKE_COUNT];
    /**
     * Fall per draw, 1 to 11 pixels as set by initSnow.
     */
    private static final byte[] flakeSpeed = new byte[FLAKE_COUNT];
    /**
     * Sideways drift per draw; initSnow sets -1 to 7, and drawSnow nudges it and keeps it within 0
     * to 5.
     */
    private static final byte[] flakeDrift = new byte[FLAKE_COUNT];
    /**
     * Rectangle size passed to drawRect, set from nextInt() % 2 and so -1, 0 or 1.
     */
    private static final int[]  flakeSize  = new int[FLAKE_COUNT];

    // Rotating 3D star field used as menu background
    public static int particleCount;
    /**
     * Star-field model points centered on the origin; initParticles spreads them over half the
     * screen size either side in x and y.
     */
    public static int[] particleX      = new int[60];
    public static int[] particleY      = new int[60];
    /**
     * Third model coordinate of each star, -50 to 49; drawParticles adds 6 per draw and wraps it
     * to -50, so stars travel through the field.
     */
    public static int[] particleSpin   = new int[60];
    /**
     * Rotated and projected outputs written by drawParticles; particleDepth also carries the depth
     * from one rotation step into the next.
     */
    public static int[] particleScreenX= new int[60];
    public static int[] particleScreenY= new int[60];
    public static int[] particleDepth  = new int[60];
    /**
     * Angles used as indexes into the GameConfig sine table for the three rotations in
     * drawParticles.
     */
    public static int angleA;
    public static int angleB;
    public static int angleC;

    // Init
    public static boolean resultsPending = false;
    /**
     * Set once the profile and actor pool have been created in updateLoading, so later passes
     * through loading skip that work.
     */
    public static boolean profileReady = false;
    /**
     * True while the menu shows its title screen; the first key press on the menu clears it and
     * reveals the items. loadLogo sets it again.
     */
    public static boolean introActive = true;

    // Cheat code: UP UP DOWN DOWN LEFT RIGHT LEFT RIGHT
    public static final int[] cheatSequence = {1,1,2,2,3,4,3,4};

    // Game objects
    public static PlayerCharacter player          = new PlayerCharacter();
    /**
     * Background layer, one byte per tile, row-major [y][x], where -1 means empty. It is painted
     * into mapBuffer and also answers tileAt when the foreground has no matching tile.
     */
    public static byte[][] collisionMap            = null;
    /**
     * Foreground layer drawn straight to the screen each frame; tiles whose levelMask has bit 0x40
     * can be queued again to cover sprites.
     */
    public static byte[][] tileMap                 = null;
    /**
     * Map width in tiles, read from the first two bytes of the level's map resource.
     */
    public static int mapWidth             = 0;
    public static int mapHeight            = 0;
    /**
     * mapWidth * mapHeight, the byte count of each layer in the resource.
     */
    public static int mapCells             = 0;

    // Enemy spawn data
    private static byte[]   spawnData  = null;
    /**
     * One row per header pair in spawnData, each a run of (tile y, actor type, spawn state)
     * triples. Spawn state 0 means waiting, 1 currently spawned, -1 killed.
     */
    public static byte[][]  spawnTable = null;

    // Enemy actors
    public static EnemyUnit[] actors;

    // Tile/Map rendering
    private static Image mapBuffer = Image.createImage(GameConfig.tileWidthPx, GameConfig.tileHeightPx);
    /**
     * Graphics for mapBuffer; the full repaint and the row and column painters draw tiles into it,
     * and its current color fills empty cells.
     */
    private static Graphics mapBufferGraphics = mapBuffer.getGraphics();

    /**
     * Top-left tile of the view when mapBuffer was last brought up to date; startLevel sets -1 so
     * no old position can match.
     */
    private static int lastTileX = 0;
    private static int lastTileY = 0;
    /**
     * Wrap origin in mapBuffer: the buffer pixel that shows the view's top-left tile. It moves 16
     * pixels each time the view crosses a tile and wraps within the buffer size.
     */
    private static int scrollX   = 0;
    private static int scrollY   = 0;
    /**
     * Set by startLevel so the next draw repaints the whole buffer from the current view instead
     * of scrolling it.
     */
    private static boolean mapDirty = false;

    // Sprite entity queue
    private static short[]  entityX;
    /**
     * Parallel arrays of the per-frame sprite queue, 64 slots each, filled in insertion order;
     * entityNext links the slots into draw order starting at entityHead.
     */
    private static short[]  entityY;
    private static int[]    entitySortKey;      // draw priority / y-sort
    private static byte[]   entityImage;
    private static short[]  entitySrcX;
    private static short[]  entitySrcY;
    private static byte[]   entityWidth;
    private static byte[]   entityHeight;
    /**
     * Kind bits: 4 player, 1 actor, 2 map tile. Bit 16 keeps a sprite from pulling foreground
     * tiles over itself.
     */
    private static byte[]   entityFlags;
    /**
     * Slot index of the next sprite in draw order; drawSprites stops after entityCount steps, so
     * the last link is never followed.
     */
    private static byte[]   entityNext;
    /**
     * Index into actors for actor sprites, so drawSprites can let that actor paint over its frame.
     */
    private static short[]  entityActorIndex;
    /**
     * Slots used this frame; reset to 0 before queuing and capped at 64.
     */
    private static byte     entityCount;
    /**
     * Slot drawn first, which holds the smallest sort key when entries were inserted by key.
     */
    private static byte     entityHead;

    // Camera
    public static int cameraX    = 0;
    /**
     * Camera top-left in world units, 8.8 fixed point: 256 units per tile, 16 pixels per tile.
     */
    public static int cameraY    = 0;
    /**
     * When set, the next updateCamera jumps straight to its target and clears this; otherwise the
     * camera eases toward the player.
     */
    public static boolean cameraSnap = false;

    /**
     * Reveal progress of the six scorecard lines, allocated when results are entered and dropped
     * when they are left.
     */
    private static int[] resultValues = null;

    // Audio
    public static boolean soundEnabled = true;
    /**
     * Two sound slots: a level load puts a MIDI player in slot 0 and a WAV player in slot 1;
     * releasePlayers closes and clears both.
     */
    public static Player[] players = new Player[2];

    /**
     * Stores the midlet for exit, marks the loop as running and reads saved progress, falling back
     * to level 1 with zero scores when none can be read.
     */
    public MainCanvas(GameMidlet midlet) {
        MainCanvas.midlet = midlet;
        running = true;
        instance = this;
        loadGame();
    }

    //  MIDlet lifecycle
    public final void showNotify() {
        // Resuming clears all input gathered before hiding, so a key held or released while hidden
        // is not acted on.
        paused = false;
        resetInput();
    }

    /**
     * When hidden during active play the game switches to the pause menu, so on return the player
     * sees the pause menu instead of live action; sounds stop in every state.
     */
    public final void hideNotify() {
        paused = true;
        resetInput();
        if (state == 9 && subState == 0) {
            setSubState((byte) 1);
        }
        stopAllSounds();
    }

    //  Key input
    public final void keyPressed(int key) {
        // Every press is kept as pendingKey and, when recognised, as pendingAction, so the last
        // press before a frame's latch wins. Number keys are mapped first and other codes fall
        // back to the platform game action, so keypad digits and arrow keys both steer. Bits go to
        // keyBits for holding and to keyState for the snapshot.
        pendingKey = key;
        boolean handled = true;
        switch (key) {
            case -6: pendingAction = 0x0A; break; // left soft key
            case -7: pendingAction = 0x0B; break; // right soft key
            case Canvas.KEY_NUM2:
                keyBits |= 0x01;
                pendingAction = 0x01;
                // Only the first two direction presses are recorded; keyPressCount advances on
                // release, not here.
                if (keyPressCount < 2) keysPressed[keyPressCount] = 0x01;
                break;
            case Canvas.KEY_NUM4:
                keyBits |= 0x04;
                pendingAction = 0x03;
                if (keyPressCount < 2) keysPressed[keyPressCount] = 0x04;
                break;
            case Canvas.KEY_NUM6:
                keyBits |= 0x08;
                pendingAction = 0x04;
                if (keyPressCount < 2) keysPressed[keyPressCount] = 0x08;
                break;
            case Canvas.KEY_NUM8:
                keyBits |= 0x02;
                pendingAction = 0x02;
                if (keyPressCount < 2) keysPressed[keyPressCount] = 0x02;
                break;
            case Canvas.KEY_NUM5: pendingAction = 0x05; keyBits |= 0x10; break; // fire
            // Keys 1, 3, 7 and 9 set hold bits only and give no action code.
            case Canvas.KEY_NUM1: keyBits |= 0x20; break;
            case Canvas.KEY_NUM3: keyBits |= 0x80; break;
            case Canvas.KEY_NUM7: keyBits |= 0x40; break;
            case Canvas.KEY_NUM9: keyBits |= 0x100;break;
            default: handled = false; break;
        }
        // Reached only for codes not mapped above.
        if (!handled) {
            switch (getGameAction(key)) {
                case Canvas.UP:
                    pendingAction = 0x01; keyBits |= 0x01;
                    if (keyPressCount < 2) keysPressed[keyPressCount] = 0x01;
                    break;
                case Canvas.DOWN:
                    pendingAction = 0x02; keyBits |= 0x02;
                    if (keyPressCount < 2) keysPressed[keyPressCount] = 0x02;
                    break;
                case Canvas.LEFT:
                    pendingAction = 0x03; keyBits |= 0x04;
                    if (keyPressCount < 2) keysPressed[keyPressCount] = 0x04;
                    break;
                case Canvas.RIGHT:
                    pendingAction = 0x04; keyBits |= 0x08;
                    if (keyPressCount < 2) keysPressed[keyPressCount] = 0x08;
                    break;
                case Canvas.FIRE:
                    // Key code -10 reports FIRE here but sets neither an action nor a bit.
                    if (key != -10) {
                        pendingAction = 0x05; keyBits |= 0x10;
                    }
                    break;
                case Canvas.GAME_A:
                    pendingAction = 0x06; break;
                case Canvas.GAME_B:
                    pendingAction = 0x07; break;
                case Canvas.GAME_C:
                    pendingAction = 0x08; break;
                case Canvas.GAME_D:
                    pendingAction = 0x09; break;
                default: break;
            }
        }
        // ORs every held bit into keyState so the snapshot still shows a key even if it is
        // released before the next snapshot.
        keyState |= keyBits;
    }

    /**
     * Clears the hold bit for the released key, trying the number key first and the game action
     * second as keyPressed does. Releasing any direction by either route advances keyPressCount.
     * keyState is left alone, so the press stays visible until the next snapshot.
     */
    public final void keyReleased(int key) {
        boolean handled = true;
        switch (key) {
            case Canvas.KEY_NUM1: keyBits &= ~0x20; break;
            case Canvas.KEY_NUM2: keyBits &= ~0x01; keyPressCount++; break;
            case Canvas.KEY_NUM3: keyBits &= ~0x80; break;
            case Canvas.KEY_NUM4: keyBits &= ~0x04; keyPressCount++; break;
            case Canvas.KEY_NUM5: keyBits &= ~0x10; break;
            case Canvas.KEY_NUM6: keyBits &= ~0x08; keyPressCount++; break;
            case Canvas.KEY_NUM7: keyBits &= ~0x40; break;
            case Canvas.KEY_NUM8: keyBits &= ~0x02; keyPressCount++; break;
            case Canvas.KEY_NUM9: keyBits &= ~0x100;break;
            default: handled = false; break;
        }
        if (!handled) {
            switch (getGameAction(key)) {
                case Canvas.UP:    keyBits &= ~0x01; keyPressCount++; break;
                case Canvas.DOWN:  keyBits &= ~0x02; keyPressCount++; break;
                case Canvas.LEFT:  keyBits &= ~0x04; keyPressCount++; break;
                case Canvas.RIGHT: keyBits &= ~0x08; keyPressCount++; break;
                case Canvas.FIRE:  keyBits &= ~0x10; break;
                default: break;
            }
        }
    }

    // Input latch: capture keyPressed data
    private final void latchInput() {
        // Runs at the start of each frame: the press gathered since the previous frame becomes
        // pressedKey and action for this frame's update, and the pending values are cleared so
        // each press is acted on once.
        pressedKey = pendingKey; pendingKey = 0;
        action = pendingAction; pendingAction = 0;
        // Makes takeKeyState take a new snapshot in this frame.
        snapshotValid = false;
    }

    // Advance the key-state snapshot
    private final void updateInput() {
        // Runs after the update so keyState is rolled into a new snapshot every frame, even when
        // nothing read input, and presses do not pile up across frames.
        takeKeyState();
    }

    /**
     * Drops every latched, pending and held input. Transitions and many menu choices call it so
     * the key that caused them is not read again by the next screen.
     */
    public static final void resetInput() {
        pressedKey = 0; action = 0;
        keyState = 0; pendingKey = 0; pendingAction = 0;
        keyBits = 0; snapshotValid = false; snapshotKeys = 0;
    }

    public static final int takeKeyState() {
        // The first call in a frame returns every bit pressed since the previous snapshot and
        // restarts gathering from the keys still held; later calls in the same frame return that
        // same value. Example: fire tapped between frames leaves keyBits 0 but keyState 0x10, so
        // this frame sees 0x10 and the next sees 0.
        if (!snapshotValid) {
            snapshotKeys = keyState;
            keyState = keyBits;
            snapshotValid = true;
        }
        return snapshotKeys;
    }

    /**
     * Auto-repeat produces nothing, so holding a direction gives a single action.
     */
    public final void keyRepeated(int key) {}

    /**
     * Splits text into textLines by pixel width: '|' forces a break and is dropped, and a
     * character that pushes the running width past maxWidth starts the next line. Example with
     * 8-pixel characters and maxWidth 20: 'a' gives 8, 'b' 16, 'c' 24, so 'ab' is stored and 'c'
     * opens the next line at width 8. The remainder after the loop is always stored, so empty text
     * yields one empty line.
     */
    public static final void wrapText(String text, Font font, int maxWidth) {
        int lineStart = 0, lineWidth = 0;
        int i = 0;
        int len = text.length();
        Vector lines = new Vector();
        while (i < len) {
            char c = text.charAt(i);
            if (c == '|') {
                lines.addElement(text.substring(lineStart, i));
                lineWidth = 0;
                lineStart = ++i;
                continue;
            }
            if ((lineWidth += font.charWidth(c)) > maxWidth) {
                lines.addElement(text.substring(lineStart, i));
                lineWidth = font.charWidth(c);
                // The overflowing character is already counted in lineWidth, so it becomes the
                // first character of the new line and the index moves past it.
                lineStart = i++;
                continue;
            }
            i++;
        }
        lines.addElement(text.substring(lineStart, i));
        textLines = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++)
            textLines[j] = (String) lines.elementAt(j);
        lines.removeAllElements();
    }

    /**
     * Draws s with shadowColor copies under the text: style 0 puts one copy 1 pixel down and
     * right, any other style puts four copies 1 pixel left, right, up and down to form an outline.
     * The text goes last in textColor, and the graphics color is left at textColor.
     */
    public static final void drawOutlinedString(Graphics g, String s, int x, int y, int anchor,
                                                int shadowColor, int textColor, int style) {
        g.setColor(shadowColor);
        if (style == 0) {
            g.drawString(s, x + 1, y + 1, anchor);
        } else {
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws a filled arrowhead 6 lines deep with its tip at (cx, cy), pointing up, down, left or
     * right for dir 0 to 3. When color and bg differ, a 4-line triangle in bg is drawn one pixel
     * inside it, leaving an outline. Example for dir 0: the line at cy + 5 runs from cx - 5 to cx
     * + 5. Any other dir draws nothing.
     */
    public static final void drawArrow(Graphics g, int cx, int cy, int dir, int color, int bg) {
        int i;
        g.setColor(color);
        switch (dir) {
            case 0: // up
                for (i = 0; i < 6; i++)
                    g.drawLine(cx - i, cy + i, cx + i, cy + i);
                if (color != bg) {
                    g.setColor(bg);
                    for (i = 0; i < 4; i++)
                        g.drawLine(cx - i, cy + 1 + i, cx + i, cy + 1 + i);
                }
                break;
            case 1: // down
                for (i = 0; i < 6; i++)
                    g.drawLine(cx - i, cy - i, cx + i, cy - i);
                if (color != bg) {
                    g.setColor(bg);
                    for (i = 0; i < 4; i++)
                        g.drawLine(cx - i, cy - 1 - i, cx + i, cy - 1 - i);
                }
                break;
            case 2: // left
                for (i = 0; i < 6; i++)
                    g.drawLine(cx + i, cy - i, cx + i, cy + i);
                if (color != bg) {
                    g.setColor(bg);
                    for (i = 0; i < 4; i++)
                        g.drawLine(cx + 1 + i, cy - i, cx + 1 + i, cy + i);
                }
                break;
            case 3: // right
                for (i = 0; i < 6; i++)
                    g.drawLine(cx - i, cy - i, cx - i, cy + i);
                if (color != bg) {
                    g.setColor(bg);
                    for (i = 0; i < 4; i++)
                        g.drawLine(cx - 1 - i, cy - i, cx - 1 - i, cy + i);
                }
                break;
        }
    }

    /**
     * Draws one of four effect frames from the breakoutImage strip around (cx, cy): each case
     * clips a window of that frame's size and shifts the strip so the frame's part lands in the
     * window. For example frame 1 shifts left by 127 pixels, the width of frame 0. Other frame
     * values draw nothing, and the clip is left set.
     */
    public static final void drawBreakout(Graphics g, int cx, int cy, int frame) {
        if (breakoutImage == null) return;
        if (frame == 0) {
            g.setClip(cx - 73, cy - 62, 127, 135);
            g.drawImage(breakoutImage, cx - 73, cy - 62, Graphics.TOP | Graphics.LEFT);
        } else if (frame == 1) {
            g.setClip(cx - 65, cy - 66, 104, 135);
            g.drawImage(breakoutImage, (cx - 65) - 127, cy - 66, Graphics.TOP | Graphics.LEFT);
        } else if (frame == 2) {
            g.setClip(cx - 31, cy - 33, 64, 66);
            g.drawImage(breakoutImage, (cx - 31) - 231, cy - 33, Graphics.TOP | Graphics.LEFT);
        } else if (frame == 3) {
            g.setClip(cx - 24, cy - 33, 65, 69);
            g.drawImage(breakoutImage, (cx - 24) - 230, (cy - 33) - 66, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws blood pieces from bloodImage relative to (x, y) through clip windows, as drawBreakout
     * does. dir 0 and 1 draw one piece and dir 2 three 8x7 drops; style 6 places them left of x
     * and other styles right of it. Other dir values draw nothing.
     */
    public static final void drawBloodSplat(Graphics g, int x, int y, int dir, int style) {
        if (bloodImage == null) return;
        if (dir == 0) {
            if (style == 6) {
                g.setClip(x - 13, y - 14, 13, 14);
                g.drawImage(bloodImage, x - 13, y - 14, Graphics.TOP | Graphics.LEFT);
                return;
            }
            g.setClip(x, y - 14, 13, 14);
            g.drawImage(bloodImage, x - 32, y - 14, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (dir == 1) {
            if (style == 6) {
                g.setClip(x - 23, y - 26, 23, 26);
                g.drawImage(bloodImage, x - 23, (y - 26) - 14, Graphics.TOP | Graphics.LEFT);
                return;
            }
            g.setClip(x, y - 26, 23, 26);
            g.drawImage(bloodImage, x - 23, (y - 26) - 14, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (dir == 2) {
            if (style == 6) {
                g.setClip(x - 10, y - 20, 8, 7);
                g.drawImage(bloodImage, (x - 10) - 14, y - 20, Graphics.TOP | Graphics.LEFT);
                g.setClip(x - 25, y - 14, 8, 7);
                g.drawImage(bloodImage, (x - 25) - 14, y - 14, Graphics.TOP | Graphics.LEFT);
                g.setClip(x - 20, y - 7, 8, 7);
                g.drawImage(bloodImage, (x - 20) - 14, y - 7, Graphics.TOP | Graphics.LEFT);
                return;
            }
            g.setClip(x + 10 - 6, y - 20, 8, 7);
            g.drawImage(bloodImage, (x + 10 - 6) - 24, y - 20, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + 25 - 6, y - 14, 8, 7);
            g.drawImage(bloodImage, (x + 25 - 6) - 24, y - 14, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + 20 - 6, y - 7, 8, 7);
            g.drawImage(bloodImage, (x + 20 - 6) - 24, y - 7, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Combo hit counter in the HUD
    public static final void drawAttackCounter(Graphics g) {
        // Nothing is drawn for a single hit, since combo counts only the hits after the first.
        if (combo == 0) return;
        int y = GameConfig.centerYOffset;
        g.drawImage(images[73], 10, y, Graphics.TOP | Graphics.LEFT);
        // images[74] is a strip of 11-pixel digits in two 14-pixel rows, and the row alternates
        // with frame parity. Example: combo 11 gives 12 hits, drawn as digit 1 at x 60 and digit 2
        // at x 73.
        int hits = combo + 1;
        y += 4;
        if (hits < 10) {
            g.setClip(60, y, 11, 14);
            g.drawImage(images[74], 60 - hits * 11, y - (frameCount & 1) * 14, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setClip(60, y, 11, 14);
        g.drawImage(images[74], 60 - hits / 10 * 11, y - (frameCount & 1) * 14, Graphics.TOP | Graphics.LEFT);
        g.setClip(73, y, 11, 14);
        g.drawImage(images[74], 73 - hits % 10 * 11, y - (frameCount & 1) * 14, Graphics.TOP | Graphics.LEFT);
    }

    public static final void tickTimers() {
        // Called once per active update, except while a special is charging; both timers stop at
        // 0.
        if (comboWindow > 0) comboWindow--;
        if (comboTimer > 0) comboTimer--;
    }

    // A hit inside the combo window extends the combo, otherwise the old combo is banked
    public static final void registerHit() {
        // Example: with combo 3 (four hits) and the window run out, this hit adds 4 to scores[1]
        // and restarts combo at 0; a hit within 5 updates of the previous one raises combo
        // instead. Every hit reopens the window and shows the counter for 20 updates.
        if (comboWindow > 0) {
            combo++;
        } else {
            if (combo > 0) scores[1] += combo + 1;
            combo = 0;
        }
        comboWindow = 5;
        comboTimer = 20;
    }

    /**
     * Draws value in 12-pixel digits from images[9], using the strip's row 20 pixels down; divisor
     * ends up as the digit count, and digits are drawn right to left. With align 0, x is the left
     * edge: for 345 at x 100, x becomes 124 and 5, 4, 3 land at 124, 112, 100. Any other align
     * centers the number on screen and ignores x. 0 draws a single 0.
     */
    public static final void drawNumber(Graphics g, int x, int y, int value, int align) {
        int i = 0;
        int divisor = 1;
        if (value >= 10) {
            if (value < 100)        { divisor = 2; x += 12; }
            else if (value < 1000)  { divisor = 3; x += 24; }
            else if (value < 10000) { divisor = 4; x += 36; }
            else                    { divisor = 5; x += 48; }
        }
        int cx = x;
        if (align != 0) {
            cx = (GameConfig.screenWidth - 12 + (divisor - 1) * 12) >> 1;
        }
        do {
            i = value % 10;
            g.setClip(cx, y, 12, 12);
            g.drawImage(images[9], cx - i * 12, y - 20, Graphics.TOP | Graphics.LEFT);
            cx -= 12;
        } while ((value /= 10) != 0);
    }

    /**
     * Each coordinate is the signed nextInt() % 100 as a percentage of the display size, so flakes
     * can start up to one display size either side of 0.
     */
    private static void initSnow() {
        for (int i = 0; i < FLAKE_COUNT; i++) {
            flakeX[i]     = random.nextInt() % 100 * GameConfig.displayWidth / 100;
            flakeY[i]     = random.nextInt() % 100 * GameConfig.displayHeight / 100;
            flakeSpeed[i] = (byte)(6 + random.nextInt() % 100 * 6 / 100);
            flakeDrift[i] = (byte)(3 + random.nextInt() % 100 * 5 / 100);
            flakeSize[i]  = (byte)(random.nextInt() % 2);
        }
    }

    /**
     * Moves and draws every flake in one pass, so snow moves only on frames that paint. A flake
     * falling past the bottom returns to the top offset, and one drifting past the right edge
     * returns to x 0.
     */
    private static void drawSnow(Graphics g) {
        int r = 0;
        g.setColor(255, 255, 255);

        // Update wind
        if (windTimer > 1) windTimer--;
        else {
            // The next wind change comes after 121 to 279 draws, and windSpeed falls between -9
            // and 9.
            windTimer = 200 + random.nextInt() % 100 * 80 / 100;
            windSpeed  = random.nextInt() % 100 * 10 / 100;
        }

        for (int i = 0; i < FLAKE_COUNT; i++) {
            // One random int supplies a decimal digit to each of nine flakes in turn, r losing a
            // digit per flake.
            if (i % 9 == 0) r = random.nextInt();
            flakeY[i] += flakeSpeed[i];
            if (flakeY[i] > GameConfig.displayHeight) flakeY[i] = GameConfig.verticalOffset;
            flakeX[i] += flakeDrift[i] + windSpeed;
            if (flakeX[i] > GameConfig.displayWidth) flakeX[i] = 0;
            if (flakeX[i] < GameConfig.horizontalOffset) flakeX[i] += GameConfig.displayWidth;
            int digit = r % 10;
            r /= 10;
            // A digit of 9 raises the drift by one and a digit below 2 lowers it by one; drift is
            // then kept between 0 and 5, with values over 5 brought back to 4.
            if (digit > 8) flakeDrift[i]++;
            if (digit < 2) flakeDrift[i]--;
            if (flakeDrift[i] < 0) flakeDrift[i] = 0;
            if (flakeDrift[i] > 5) flakeDrift[i] = 4;
            // windSpeed also shifts the drawn y.
            g.drawRect(flakeX[i], flakeY[i] + windSpeed, flakeSize[i], flakeSize[i]);
        }
    }

    /**
     * Draws 11x6 soft-key markers in the bottom corners, bobbing one pixel with frame parity. The
     * left marker uses the strip's second 6-pixel row, the right marker its first row.
     */
    public static final void drawScrollArrows(Graphics g, boolean left, boolean right) {
        if (left) {
            g.setClip(0, GameConfig.screenHeight - 6 + (frameCount & 1), 11, 6);
            g.drawImage(softKeyImage, 0, GameConfig.screenHeight - 6 + (frameCount & 1) - 6, Graphics.TOP | Graphics.LEFT);
        }
        if (right) {
            g.setClip(GameConfig.screenWidth - 11, GameConfig.screenHeight - 6 + (frameCount & 1), 11, 6);
            g.drawImage(softKeyImage, GameConfig.screenWidth - 11,
                        GameConfig.screenHeight - 6 + (frameCount & 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns a value from a to b - 1: the signed remainder ranges from -(b - a - 1) to b - a - 1
     * and its absolute value is added to a. Example randomInt(0, 100): remainder -99..99, result
     * 0..99. b must differ from a, or the remainder divides by zero.
     */
    public static final int randomInt(int a, int b) {
        int r = random.nextInt() % (b - a);
        if (r < 0) r = -r;
        return a + r;
    }

    /**
     * Only ends the loop; run finishes the current frame before releasing sound and exiting.
     */
    public static final void stopGame() { running = false; }

    /**
     * Rotates (x, y) by angle, writing the first result to outArr[idx] and the second to
     * tmpArr[idx]. GameConfig.sine(angle) and sineTable[angle] are the two coefficients of the
     * rotation, both scaled by 2^15, so each sum is shifted back down by 15.
     */
    public static final void rotatePoint(int[] outArr, int[] tmpArr, int idx, int angle, int x, int y) {
        outArr[idx] = (GameConfig.sine(angle) * x + GameConfig.sineTable[angle] * y) >> 15;
        tmpArr[idx] = (-GameConfig.sineTable[angle] * x + GameConfig.sine(angle) * y) >> 15;
    }

    /**
     * Fills all 60 slots: x and y spread over the screen around the origin, spin over -50 to 49.
     */
    public static final void initParticles() {
        particleCount = 60;
        for (int i = 0; i < 60; i++) {
            particleX[i]    = randomInt(0, GameConfig.screenWidth) - GameConfig.screenWidth / 2;
            particleY[i]    = randomInt(0, GameConfig.screenHeight) - GameConfig.screenHeight / 2;
            particleSpin[i] = randomInt(0, 100) - 50;
        }
    }

    /**
     * Rotates each star about three axes, advances it along its spin coordinate, and projects it
     * with perspective to a single pixel whose brightness follows depth. Stars move on every call,
     * so their speed follows the paint rate.
     */
    public static final void drawParticles(Graphics g) {
        for (int i = 0; i < particleCount; i++) {
            // Rotate around 3 axes
            int px = particleX[i], py = particleY[i], sp = particleSpin[i];
            // The first rotation turns (y, spin) into particleScreenY and a depth, and the second
            // reads that depth at once, so the order of these calls matters.
            rotatePoint(particleScreenY, particleDepth, i, angleA, py, sp);
            rotatePoint(particleScreenX, particleDepth, i, angleB, px, particleDepth[i]);
            // The third rotation turns the point within the screen plane.
            rotatePoint(particleScreenX, particleScreenY, i, angleC, particleScreenX[i], particleScreenY[i]);

            // Advance spin
            sp += 6;
            // Spin of 44 or more wraps to -50 once 6 is added.
            if (sp >= 50) particleSpin[i] = -50;
            else particleSpin[i] = sp;

            // Perspective projection
            int depth = particleDepth[i];
            // Scale is (100 << 16) / (100 - depth): depth 0 leaves a point unchanged, depth 50
            // doubles its distance from the center, depth -100 halves it. Depth exactly 100 would
            // divide by zero and is skipped.
            int denom = 100 - depth;
            if (denom != 0) {
                int scale = 6553600 / denom;
                int screenX = (scale * particleScreenX[i] >> 16) + (GameConfig.screenWidth >> 1);
                int screenY = (scale * particleScreenY[i] >> 16) + (GameConfig.screenHeight >> 1)
                              - (g.getFont().getHeight() >> 1);
                // Brightness is (depth + 50) * 256 / 100 clamped to 0..255, so depth -50 is black
                // and 50 or more is white.
                int bright = (depth + 50 << 8) / 100;
                if (bright > 255) bright = 255;
                else if (bright < 0) bright = 0;
                g.setColor(bright, bright, bright);
                g.fillRect(screenX, screenY, 1, 1);
            }
        }
    }

    /**
     * Each pass stamps the time, latches input, updates and synchronously repaints, rolls the key
     * snapshot, counts fps, then sleeps in 1 ms steps until 100 ms have passed since the stamp.
     * Frames are therefore at least 100 ms apart, and a slow frame simply runs long. When running
     * goes false the sound players are released and the midlet exits.
     */
    public final void run() {
        while (running) {
            frameStartMillis = System.currentTimeMillis();
            frameCount++;

            // Latch input
            latchInput();

            // Update + repaint
            updateFrame();

            // Advance key-state snapshot
            updateInput();

            // FPS counter
            if (currentSecond < frameStartMillis / 1000L) {
                // A frame in a new second restarts the count at 1; otherwise it adds one.
                currentSecond = frameStartMillis / 1000L;
                fps = 1;
            } else {
                fps++;
            }

            // Frame rate cap (100 ms per frame)
            do {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {}
            } while (System.currentTimeMillis() - frameStartMillis < 100L);
        }

        releasePlayers();
        midlet.exit();
    }

    // State transition
    public static final void setState(byte newState) { nextState = newState; }

    // State enter/leave
    public final void enterState() {
        // Runs after state holds the new value and before its first update, so each state's data
        // is ready for that update and draw. States 1 and 8 begin with an unload that sets cursor
        // to 7, the start value of their progress counters.
        switch (state) {
            case 0:  loadLogo(); break;
            case 1:  unloadAll(); break;
            case 2:  initMenu(); break;
            case 3:  initTextPage(); break;
            case 4:  initOptions(); break;
            case 5:  initMessage(); break;
            case 6:  initLevelScores(); break;
            case 7:  initStageSelect(); break;
            case 8:  unloadGameAssets(); break;
            case 9:  initGameplay(); break;
            case 10: initResults(); break;
            case 11: initCredits(); break;
            default: break;
        }
    }

    /**
     * Runs while state still holds the old value; it frees the text lines, result data or splash
     * image the next state does not use.
     */
    public final void leaveState() {
        switch (state) {
            case 0:  unloadLogo(); break;
            case 3:  clearTextPage(); break;
            case 5:  clearMessage(); break;
            case 7:  clearStageSelect(); break;
            case 10: clearResults(); break;
            case 11: clearCredits(); break;
            default: break;
        }
    }

    // Frame update + state transition
    public final void updateFrame() {
        // While paused nothing updates and nothing is repainted.
        if (paused) return;

        // State transition
        if (nextState != state) {
            // nextState holds the last setState request, so several requests in one update
            // collapse to the last, and it is applied here before this frame's update.
            paintSuppressed = true;
            leaveState();
            state = nextState;
            enterState();
            // Input from the old screen is dropped so the key that caused the change does not act
            // on the new one.
            resetInput();
            paintSuppressed = false;
        }

        // State update logic
        switch (state) {
            // Each update reads the action and pressedKey latched for this frame.
            case 0:  updateSplash(); break;
            case 1:  updateLoading(); break;
            case 2:  updateMenu(); break;
            case 3:  updateTextPage(); break;
            case 4:  updateOptions(); break;
            case 5:  updateMessagePage(); break;
            case 6:  updateLevelScores(); break;
            case 7:  updateStageSelect(); break;
            case 8:  updateLoadLevel(); break;
            case 9:  updateGameplay(); break;
            case 10: updateResults(); break;
            case 11: updateCredits(); break;
            default: break;
        }

        // serviceRepaints waits for paint, so drawing happens inside this frame and sees exactly
        // what this update left.
        repaint();
        serviceRepaints();
    }

    // Paint dispatch
    public final void paint(Graphics g) {
        // Draws nothing during a transition; otherwise dispatches on the state, adding soft-key
        // markers on the screens that read soft keys.
        if (paintSuppressed) return;
        DirectUtils.getDirectGraphics(g);
        switch (state) {
            case 0:  drawSplash(g); break;
            case 1:  drawLoading(g); break;
            case 2:  drawMenu(g); drawScrollArrows(g, true, false); break;
            case 3:  drawTextPage(g, true); break;
            case 4:  drawOptions(g, true); break;
            case 5:  drawMessage(g); drawScrollArrows(g, false, true); break;
            case 6:  drawLevelScores(g); break;
            case 7:  drawStageSelect(g); drawScrollArrows(g, true, true); break;
            case 8:  drawLoadLevel(g); break;
            case 9:  drawGameplay(g); break;
            case 10: drawResults(g); break;
            case 11: drawCredits(g); break;
            default: break;
        }
    }

    //  STATE 0: SPLASH  --  load logo, display splash

    public static final void loadLogo() {
        // Starts the splash. With the first image present the countdown begins at 45 and shows
        // three images, switching at 27 and 9; without it the fallback image shows and the
        // countdown begins at 9, so only the last stretch runs.
        try {
            images[0] = Image.createImage("/cmcc.png");
        } catch (Exception e) { cmccLogoOk = false; }
        if (!cmccLogoOk) {
            try {
                images[0] = Image.createImage("/in.png");
            } catch (Exception e) {}
        }
        cursor = cmccLogoOk ? 45 : 9;
        resultsPending = false;
        introActive = true;
    }

    /**
     * Leaving the splash drops its image; entering loading clears every slot anyway.
     */
    public static final void unloadLogo() {
        images[0] = null;
    }

    public static final void updateSplash() {
        // Counts down once per frame and swaps the image at 27 and 9, releasing the old one first;
        // at 0 the game moves to loading. With the full splash that is about 18 frames for each of
        // the first two images and 9 for the third.
        if (cursor > 0) {
            cursor--;
            if (cursor == 27) {
                try {
                    images[0] = null;
                    images[0] = Image.createImage("/sp.png");
                } catch (Exception e) {}
            } else if (cursor == 9) {
                try {
                    images[0] = null;
                    images[0] = Image.createImage("/in.png");
                } catch (Exception e) {}
            }
        } else {
            setState((byte) 1);
        }
    }

    /**
     * Centers images[0] on a white screen; only white shows if no image loaded.
     */
    public static final void drawSplash(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (images[0] != null) {
            g.drawImage(images[0], (GameConfig.screenWidth - images[0].getWidth()) >> 1,
                        (GameConfig.screenHeight - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    //  STATE 1: LOADING  --  load assets progressively

    public static final void unloadAll() {
        // Entering loading frees every image slot and the sound players, since menu and level art
        // are both reloaded from here; cursor 7 is the progress start.
        cursor = 7;
        releasePlayers();
        for (int i = 0; i < 80; i++) images[i] = null;
        breakoutImage = null;
        bloodImage = null;
    }

    /**
     * cursor rises one per frame and each stage adds 9 more, so stages run at 10, 20, 30, 40 and
     * 50. From 7: 8, 9, then 10 loads profile and options and jumps to 19; 20 jumps to 29; 30
     * loads the menu images; 40 jumps to 49; 50 picks the next state. The drawn bar follows
     * cursor.
     */
    public static final void updateLoading() {
        cursor++;
        switch (cursor) {
            case 10: // Profile, actor pool and options
                if (!profileReady) {
                    // The profile and actor pool are created only on the first pass; options are
                    // read again every time.
                    ResourceLoader.loadProfile("tommy");
                    initActors();
                    profileReady = true;
                }
                loadOptions();
                cursor += 9;
                break;
            case 20:
                cursor += 9;
                break;
            case 30: // Load UI images
                // A failing image ends this group, and the slots after it stay null.
                try {
                    if (softKeyImage == null)
                        softKeyImage = ResourceLoader.loadImage(ResourceLoader.readResource("softkey.pnp"), 0, 0);
                    images[0]  = ResourceLoader.loadImage(ResourceLoader.readResource("menu.pnp"), 0, 0);
                    images[2]  = ResourceLoader.loadImage(ResourceLoader.readResource("title.pnp"), 0, 0);
                    images[1]  = ResourceLoader.loadImage(ResourceLoader.readResource("menu1.pnp"), 0, 0);
                    images[4]  = ResourceLoader.loadImage(ResourceLoader.readResource("temp.pnp"), 0, 0);
                    images[3]  = ResourceLoader.loadImage(ResourceLoader.readResource("logo.pnp"), 0, 0);
                    images[6]  = ResourceLoader.loadImage(ResourceLoader.readResource("pressanykey.pnp"), 0, 0);
                    images[7]  = ResourceLoader.loadImage(ResourceLoader.readResource("levels.pnp"), 0, 0);
                    images[8]  = ResourceLoader.loadImage(ResourceLoader.readResource("line.pnp"), 0, 0);
                    images[5]  = ResourceLoader.loadImage(ResourceLoader.readResource("bg.pnp"), 0, 0);
                    images[9]  = ResourceLoader.loadImage(ResourceLoader.readResource("c1.pnp"), 0, 0);
                    images[10] = ResourceLoader.loadImage(ResourceLoader.readResource("c2.pnp"), 0, 0);
                    images[11] = ResourceLoader.loadImage(ResourceLoader.readResource("c3.pnp"), 0, 0);
                } catch (Exception e) {}
                cursor += 9;
                break;
            case 40:
                cursor += 9;
                break;
            case 50: // transition
                // resultsPending is set by advanceLevel, so after a level clear loading continues
                // into results. Quitting or finishing the credits returns to the menu.
                if (resultsPending) setState((byte) 10);
                else setState((byte) 2);
                break;
        }
    }

    /**
     * Draws the loading caption and a two-line bar. Each cursor unit is (screenWidth - 20) / 50
     * pixels and the bar is centered by half the remainder. Example screenWidth 176: 3 pixels per
     * unit, barX 13, full length 150, reached at cursor 50.
     */
    public static final void drawLoading(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(menuFont);
        g.drawString(GameConfig.menuTexts[14], GameConfig.screenWidth >> 1,
                     (GameConfig.screenHeight >> 1) - lineHeight, Graphics.TOP | Graphics.HCENTER);
        int barStep = (GameConfig.screenWidth - 20) / 50;
        int barW = cursor * barStep;
        int barX = 10 + ((GameConfig.screenWidth - 20) % 50 >> 1);
        g.drawLine(barX, GameConfig.screenHeight >> 1, barX + barStep * 50, GameConfig.screenHeight >> 1);
        g.drawLine(barX, (GameConfig.screenHeight >> 1) + 2, barX + barStep * 50,
                   (GameConfig.screenHeight >> 1) + 2);
        g.fillRect(barX, GameConfig.screenHeight >> 1, barW, 2);
    }

    //  STATE 2: MENU  --  main menu

    public static final void initMenu() {
        // images[4] starts one image width left of the screen so updateMenu can slide it in.
        cursor = 0;
        scrollOffset = 0;
        slideOffset = 0;
        bounceOffset = 0;
        slideX = -images[4].getWidth();
    }

    /**
     * Before the title is dismissed, any key or action only clears introActive. After that each
     * update advances the slide-in, up and down move the selection with wrap-around over six
     * items, and the left soft key or fire opens: 0 stage select, 1 options, 2 help text, 3 level
     * scores, 4 message page, 5 exit.
     */
    public static final void updateMenu() {
        if (!introActive) {
            // Slide entrance
            if ((slideX += 4) > 0) slideX = 0;
            if ((slideOffset += 2) > 56) slideOffset = 56;
            if (++bounceOffset > 8) bounceOffset = 8;
            if (action == 1) {
                if (--cursor < 0) cursor = 5;
                bounceOffset = 0;
            } else if (action == 2) {
                if (++cursor > 5) cursor = 0;
                bounceOffset = 0;
            } else if (action == 10 || action == 5) {
                if (cursor == 0) {
                    // With the cheat active every level is unlocked, and stage select opens on the
                    // highest unlocked level.
                    if (cheatUnlocked) unlockedLevels = GameConfig.levelCount;
                    currentLevel = unlockedLevels;
                    setState((byte) 7);
                } else if (cursor == 1) {
                    setState((byte) 4);
                } else if (cursor == 2) {
                    setState((byte) 3);
                } else if (cursor == 3) {
                    setState((byte) 6);
                } else if (cursor == 4) {
                    setState((byte) 5);
                } else if (cursor == 5) {
                    stopGame();
                }
            }
            // scrollOffset tracks progress through the cheat sequence
            if (action == cheatSequence[scrollOffset]) {
                // A matching action advances the sequence; any other key press resets it, while
                // frames with no press keep progress. A press can both move the selection and
                // count toward the sequence: up, up, down, down, left, right, left, right sets
                // cheatUnlocked.
                if (++scrollOffset == cheatSequence.length) {
                    System.out.println("cheat");
                    cheatUnlocked = true;
                    if (cheatUnlocked) unlockedLevels = GameConfig.levelCount;
                    scrollOffset = 0;
                }
            } else if (pressedKey != 0) {
                scrollOffset = 0;
            }
        } else if (pressedKey != 0 || action != 0) {
            // The key that dismisses the title is consumed so it does not also act on the items.
            introActive = false;
            resetInput();
        }
    }

    /**
     * Draws the menu backdrop and images[4]; after the title is dismissed it lays out six items,
     * otherwise the logo and a blinking prompt image.
     */
    public static final void drawMenu(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(images[0], (GameConfig.screenWidth - images[0].getWidth()) >> 1,
                    (GameConfig.screenHeight - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[4], slideX, GameConfig.screenHeight - images[4].getHeight(), Graphics.TOP | Graphics.LEFT);

        // Item pitch is a seventh of the screen height on screens taller than 156 pixels, else a
        // sixth; the six items start three pitches above the center. Example height 208: pitch 29,
        // first item at y 17.
        int itemH = GameConfig.screenHeight / (156 < GameConfig.screenHeight ? 7 : 6);
        int itemY = (GameConfig.screenHeight >> 1) - itemH * 3;

        if (!introActive) {
            for (int i = 0; i < 6; i++) {
                // Items slide in from the right edge by slideOffset; the selected one moves a
                // further bounceOffset left.
                int itemX = GameConfig.screenWidth - slideOffset;
                if (cursor == i) itemX -= bounceOffset;
                g.setClip(itemX, itemY, 64, 26);
                g.drawImage(images[1], itemX, itemY, Graphics.TOP | Graphics.LEFT);
                g.setClip(itemX + 8, itemY + 8, 47, 10);
                // images[2] holds 47x10 labels in 10-pixel rows, one row per menu item; the left
                // column is the normal label and the column 47 pixels right is the selected one.
                g.drawImage(images[2], (itemX + 8) - (cursor == i ? 47 : 0), itemY + 8 - i * 10, Graphics.TOP | Graphics.LEFT);
                itemY += itemH;
            }
        } else {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawImage(images[3], (GameConfig.screenWidth - images[3].getWidth()) >> 1,
                        (GameConfig.screenHeight - images[3].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[4], GameConfig.screenWidth - images[4].getWidth(),
                        GameConfig.screenHeight - images[4].getHeight(), Graphics.TOP | Graphics.LEFT);
            // The prompt shows on two frames of every four.
            if ((frameCount & 3) < 2) {
                g.drawImage(images[6], (GameConfig.screenWidth - images[6].getWidth()) >> 1,
                            GameConfig.screenHeight - 20, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    //  STATE 3: TEXT  --  scrolling help text

    public static final void initTextPage() {
        // Shared by the help state and the in-game help sub-state; wraps the help text to the
        // screen width minus a wide-glyph margin on each side.
        int wrapW = GameConfig.screenWidth - wideCharWidth * 2;
        wrapText(GameConfig.menuTexts[6], menuFont, wrapW);
        cursor = 0;
        scrollOffset = 0;
        canScrollUp = false;
        canScrollDown = false;
    }

    public static final void clearTextPage() {
        // textLines is shared by every text page, and each one clears it when left.
        textLines = null;
    }

    public static final void updateTextPage() {
        // cursor cycles 0 to 2 to bob the scroll arrows. Up and down scroll only when the last
        // draw allowed it, and the right soft key returns to the menu.
        if (++cursor > 2) cursor = 0;
        if (action == 1) {
            if (canScrollUp) {
                if (--scrollOffset < 0) { scrollOffset = 0; return; }
            }
        } else if (action == 2) {
            if (canScrollDown) scrollOffset++;
        } else if (action == 11 || action == 12) {
            setState((byte) 2);
        }
    }

    /**
     * Draws the help page: standalone uses the menu backdrop, tiled images[5] and the help label;
     * otherwise (in-game help) the star field and an outlined title. Lines are drawn from
     * scrollOffset down until the next would start below screenHeight - 20, and that stop sets
     * canScrollDown for the next update.
     */
    public static final void drawTextPage(Graphics g, boolean standalone) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.setFont(menuFont);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        if (standalone) {
            g.drawImage(images[0], (GameConfig.screenWidth - images[0].getWidth()) >> 1,
                        (GameConfig.screenHeight - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[4], GameConfig.screenWidth - images[4].getWidth(),
                        GameConfig.screenHeight - images[4].getHeight(), Graphics.TOP | Graphics.LEFT);
            for (int row = 0; row < (GameConfig.screenHeight >> 5) + 1; row++)
                for (int col = 0; col < (GameConfig.screenWidth >> 5) + 1; col++)
                    g.drawImage(images[5], col << 5, row << 5, Graphics.TOP | Graphics.LEFT);
        } else {
            drawParticles(g);
        }

        int itemX = (GameConfig.screenWidth - 64) >> 1;
        int itemY = 0;
        if (standalone) {
            g.setClip(itemX, itemY + 2, 64, 26);
            g.drawImage(images[1], itemX, itemY + 2, Graphics.TOP | Graphics.LEFT);
            itemX = (GameConfig.screenWidth - 47) >> 1;
            g.setClip(itemX, itemY + 10, 47, 10);
            // The clip at itemY + 10 with the strip drawn at itemY - 10 shows the selected label
            // of row 2, the help item on the menu.
            g.drawImage(images[2], itemX - 47, itemY - 10, Graphics.TOP | Graphics.LEFT);
        } else {
            drawOutlinedString(g, GameConfig.menuTexts[2], GameConfig.screenWidth >> 1,
                               itemY + 7, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0, 1);
        }

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0xFFFFFF);
        itemY = itemY + 30 + lineHeight;
        int bottomY = GameConfig.screenHeight - 20;
        canScrollDown = false;

        int i;
        for (i = scrollOffset; i < textLines.length; i++) {
            int lineY = itemY + lineHeight * (i - scrollOffset);
            if (lineY > bottomY) { canScrollDown = true; break; }
            g.drawString(textLines[i], GameConfig.screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
        }
        canScrollUp = scrollOffset > 0;

        if (canScrollUp) {
            g.setColor(0xFF0000);
            // The arrows sit above the first line and below the last and move with cursor so they
            // bob.
            drawArrow(g, GameConfig.screenWidth >> 1, itemY - fontHeight - cursor, 0, 0xFFFFFF, 0);
        }
        if (canScrollDown) {
            g.setColor(0xFF0000);
            drawArrow(g, GameConfig.screenWidth >> 1, bottomY + fontHeight + 3 + cursor, 1, 0xFFFFFF, 0);
        }
        drawScrollArrows(g, false, true);
    }

    //  STATE 4: OPTIONS

    public static final void initOptions() {
        // The options screen edits a copy of soundEnabled; scrollOffset counts frames for the
        // arrow animation.
        optionSound = soundEnabled;
        scrollOffset = 0;
    }

    public static final void updateOptions() {
        // Left and right both flip the setting; confirm keeps and saves it, and back discards it.
        scrollOffset++;
        if (action == 1 || action == 2) {
            // no-op
        } else if (action == 3) {
            optionSound = !optionSound;
        } else if (action == 4) {
            optionSound = !optionSound;
        } else if (action == 10 || action == 5) {
            soundEnabled = optionSound;
            saveOptions();
            setState((byte) 2);
        } else if (action == 11 || action == 12) {
            setState((byte) 2);
        }
    }

    /**
     * Same backdrop choices as drawTextPage; shows menuTexts[9] or [10] for on or off, between
     * left and right arrows that move outward by scrollOffset & 3.
     */
    public static final void drawOptions(Graphics g, boolean standalone) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.setFont(menuFont);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        if (standalone) {
            g.drawImage(images[0], (GameConfig.screenWidth - images[0].getWidth()) >> 1,
                        (GameConfig.screenHeight - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[4], GameConfig.screenWidth - images[4].getWidth(),
                        GameConfig.screenHeight - images[4].getHeight(), Graphics.TOP | Graphics.LEFT);
            for (int row = 0; row < (GameConfig.screenHeight >> 5) + 1; row++)
                for (int col = 0; col < (GameConfig.screenWidth >> 5) + 1; col++)
                    g.drawImage(images[5], col << 5, row << 5, Graphics.TOP | Graphics.LEFT);
        } else {
            drawParticles(g);
        }

        int itemX = (GameConfig.screenWidth - 64) >> 1;
        if (standalone) {
            g.setClip(itemX, 2, 64, 26);
            g.drawImage(images[1], itemX, 2, Graphics.TOP | Graphics.LEFT);
            itemX = (GameConfig.screenWidth - 47) >> 1;
            g.setClip(itemX, 10, 47, 10);
            // The strip drawn at y 0 under a clip at y 10 shows the selected label of row 1, the
            // options item.
            g.drawImage(images[2], itemX - 47, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawOutlinedString(g, GameConfig.menuTexts[3], GameConfig.screenWidth >> 1, 7, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0, 1);
        }

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        int txtIdx = optionSound ? 9 : 10;
        g.drawString(GameConfig.menuTexts[txtIdx], GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);

        drawArrow(g, (GameConfig.screenWidth >> 1) - 36 - (scrollOffset & 3),
                  (GameConfig.screenHeight >> 1) + (menuFont.getHeight() >> 1) - 1, 2, 0xFFFFFF, 0);
        drawArrow(g, (GameConfig.screenWidth >> 1) + 35 + (scrollOffset & 3),
                  (GameConfig.screenHeight >> 1) + (menuFont.getHeight() >> 1) - 1, 3, 0xFFFFFF, 0);
        drawScrollArrows(g, true, true);
    }

    //  STATE 5: MESSAGE

    public static final void initMessage() {
        // The message page is menuTexts[7], prefixed with menuTexts[8] only when the first splash
        // image loaded.
        String intro = GameConfig.menuTexts[7];
        if (cmccLogoOk) intro = GameConfig.menuTexts[8] + intro;
        int wrapW = GameConfig.screenWidth - wideCharWidth * 2;
        wrapText(intro, menuFont, wrapW);
        cursor = 0;
        scrollOffset = 0;
        canScrollUp = false;
        canScrollDown = false;
    }

    public static final void clearMessage() {
        textLines = null;
    }

    /**
     * Same scrolling rules as updateTextPage, returning to the menu on the right soft key.
     */
    public static final void updateMessagePage() {
        if (++cursor > 2) cursor = 0;
        if (action == 1) {
            if (canScrollUp) {
                if (--scrollOffset < 0) { scrollOffset = 0; return; }
            }
        } else if (action == 2) {
            if (canScrollDown) scrollOffset++;
        } else if (action == 11 || action == 12) {
            setState((byte) 2);
        }
    }

    /**
     * Laid out like the standalone help page; paint adds the right soft-key marker.
     */
    public static final void drawMessage(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(images[0], (GameConfig.screenWidth - images[0].getWidth()) >> 1,
                    (GameConfig.screenHeight - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[4], GameConfig.screenWidth - images[4].getWidth(),
                    GameConfig.screenHeight - images[4].getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int row = 0; row < (GameConfig.screenHeight >> 5) + 1; row++)
            for (int col = 0; col < (GameConfig.screenWidth >> 5) + 1; col++)
                g.drawImage(images[5], col << 5, row << 5, Graphics.TOP | Graphics.LEFT);

        int itemX = (GameConfig.screenWidth - 64) >> 1;
        int itemY = 0;
        g.setClip(itemX, itemY + 2, 64, 26);
        g.drawImage(images[1], itemX, itemY + 2, Graphics.TOP | Graphics.LEFT);
        itemX = (GameConfig.screenWidth - 47) >> 1;
        g.setClip(itemX, itemY + 10, 47, 10);
        // Drawn at itemY - 30 under a clip at itemY + 10, the strip shows the selected label of
        // row 4, the message item.
        g.drawImage(images[2], itemX - 47, itemY - 30, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        itemY = itemY + 30 + lineHeight;
        int bottomY = GameConfig.screenHeight - 20;
        canScrollDown = false;

        int i;
        for (i = scrollOffset; i < textLines.length; i++) {
            int lineY = itemY + lineHeight * (i - scrollOffset);
            if (lineY > bottomY) { canScrollDown = true; break; }
            g.drawString(textLines[i], GameConfig.screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
        }
        canScrollUp = scrollOffset > 0;

        if (canScrollUp) {
            g.setColor(0xFF0000);
            drawArrow(g, GameConfig.screenWidth >> 1, itemY - fontHeight - cursor, 0, 0xFFFFFF, 0);
        }
        if (canScrollDown) {
            g.setColor(0xFF0000);
            drawArrow(g, GameConfig.screenWidth >> 1, bottomY + fontHeight + 3 + cursor, 1, 0xFFFFFF, 0);
        }
    }

    //  STATE 6: LEVEL SCORES  --  best score per level and total

    public static final void initLevelScores() {
        // cursor is the level whose best score is shown; scrollOffset bobs the arrows.
        cursor = 0;
        scrollOffset = 0;
    }

    /**
     * Left and right move between levels 0 and levelCount - 1, whether unlocked or not; the right
     * soft key returns to the menu.
     */
    public static final void updateLevelScores() {
        if (++scrollOffset > 2) scrollOffset = 0;
        if (action == 3) {
            if (--cursor < 0) { cursor = 0; return; }
        } else if (action == 4) {
            // This is bounded by the level count, since levelScores has GameConfig.levelCount
            // slots.
            if (++cursor + 1 > GameConfig.levelCount) { cursor--; return; }
        } else if (action == 11 || action == 12) {
            setState((byte) 2);
        }
    }

    /**
     * Draws the level box, a divider, the selected level's best score and the total of all best
     * scores.
     */
    public static final void drawLevelScores(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(images[0], (GameConfig.screenWidth - images[0].getWidth()) >> 1,
                    (GameConfig.screenHeight - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[4], GameConfig.screenWidth - images[4].getWidth(),
                    GameConfig.screenHeight - images[4].getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int row = 0; row < (GameConfig.screenHeight >> 5) + 1; row++)
            for (int col = 0; col < (GameConfig.screenWidth >> 5) + 1; col++)
                g.drawImage(images[5], col << 5, row << 5, Graphics.TOP | Graphics.LEFT);

        int itemX = (GameConfig.screenWidth - 64) >> 1;
        g.setClip(itemX, 2, 64, 26);
        g.drawImage(images[1], itemX, 2, Graphics.TOP | Graphics.LEFT);
        itemX = (GameConfig.screenWidth - 47) >> 1;
        g.setClip(itemX, 10, 47, 10);
        // y -20 under a clip at y 10 shows the selected label of row 3, the scores item.
        g.drawImage(images[2], itemX - 47, -20, Graphics.TOP | Graphics.LEFT);

        itemX = (GameConfig.screenWidth >> 1) - 32 - 16;
        int rowStep = GameConfig.rowHeight;
        int itemY = 10 + rowStep;

        // Level number boxes
        g.setClip(itemX, itemY, 27, 27);
        // The level box is three pieces of images[7]: a 27-pixel left cap, a 30-pixel number
        // picked by cursor from x 56 onward, and a 29-pixel right piece; the row flips each frame
        // so the box flashes. Example cursor 2: the number piece comes from x 116.
        g.drawImage(images[7], itemX, itemY - (27 * (frameCount & 1)), Graphics.TOP | Graphics.LEFT);
        itemX += 32;
        g.setClip(itemX, itemY, 30, 27);
        g.drawImage(images[7], itemX - 56 - cursor * 30, itemY - (27 * (frameCount & 1)), Graphics.TOP | Graphics.LEFT);
        itemX += 32;
        g.setClip(itemX, itemY, 29, 26);
        g.drawImage(images[7], itemX - 27, itemY - (27 * (frameCount & 1)), Graphics.TOP | Graphics.LEFT);

        // Divider
        itemY += rowStep;
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(images[8], GameConfig.screenWidth >> 1, itemY, Graphics.TOP | Graphics.HCENTER);
        itemY += rowStep;

        // Level score
        drawNumber(g, GameConfig.screenWidth >> 1, itemY, levelScores[cursor], 1);
        itemY += rowStep;

        // Total score
        itemX = (GameConfig.screenWidth - 48) >> 1;
        // The total label comes from images[11], with scores[0] centered under it.
        g.setClip(itemX, itemY, 48, 21);
        g.drawImage(images[11], itemX, itemY, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, GameConfig.screenWidth >> 1, itemY + (rowStep + 8), scores[0], 1);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Arrows show only where another level exists in that direction.
        if (cursor != 0)
            drawArrow(g, 10 - scrollOffset, GameConfig.screenHeight >> 1, 2, 0xFFFFFF, 0xFF0000);
        if (cursor < GameConfig.levelCount - 1)
            drawArrow(g, (GameConfig.screenWidth - 10 - 1) + scrollOffset, GameConfig.screenHeight >> 1,
                      3, 0xFFFFFF, 0xFF0000);

        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        drawScrollArrows(g, false, true);
    }

    //  STATE 7: STAGE SELECT  --  level detail info

    public static final void initStageSelect() {
        // Opens on the level to be played and wraps its description, menuTexts[16] followed by
        // menuTexts[17 + level index], so menuTexts needs one description per level from index 17.
        cursor = currentLevel - 1;
        scrollOffset = 0;
        slideOffset = 0;
        canScrollUp = false;
        canScrollDown = false;
        int wrapW = GameConfig.screenWidth - wideCharWidth * 2;
        wrapText(GameConfig.menuTexts[16]
                 + GameConfig.menuTexts[17 + cursor], menuFont, wrapW);
    }

    public static final void clearStageSelect() {
        textLines = null;
    }

    /**
     * Left and right move between unlocked levels, resetting the description scroll and rewrapping
     * the text; up and down scroll the description; confirm loads the selected level through state
     * 8; the right soft key returns to the menu.
     */
    public static final void updateStageSelect() {
        if (++scrollOffset > 2) scrollOffset = 0;
        if (action == 4) {
            // Stepping right past the last unlocked level undoes the step.
            if (++cursor + 1 > unlockedLevels) --cursor;
            else {
                slideOffset = 0;
                int wrapW = GameConfig.screenWidth - wideCharWidth * 2;
                wrapText(GameConfig.menuTexts[16]
                         + GameConfig.menuTexts[17 + cursor], menuFont, wrapW);
            }
        } else if (action == 3) {
            if (--cursor < 0) cursor = 0;
            else {
                slideOffset = 0;
                int wrapW = GameConfig.screenWidth - wideCharWidth * 2;
                wrapText(GameConfig.menuTexts[16]
                         + GameConfig.menuTexts[17 + cursor], menuFont, wrapW);
            }
        }
        if (action == 1) {
            if (canScrollUp) {
                if (--slideOffset < 0) { slideOffset = 0; return; }
            }
        } else if (action == 2) {
            if (canScrollDown) slideOffset++;
        } else if (action == 10 || action == 5) {
            // Selecting starts level cursor + 1 through the level loader.
            if (cursor + 1 <= unlockedLevels) {
                currentLevel = cursor + 1;
                setState((byte) 8);
            }
        } else if (action == 11 || action == 12) {
            setState((byte) 2);
        }
    }

    /**
     * Draws the level box as on the scores page at y 10, switch arrows beside it, a divider at y
     * 42 and the description from y 52, scrolled by slideOffset with the same stop rule as the
     * text pages.
     */
    public static final void drawStageSelect(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(images[0], (GameConfig.screenWidth - images[0].getWidth()) >> 1,
                    (GameConfig.screenHeight - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        for (int row = 0; row < (GameConfig.screenHeight >> 5) + 1; row++)
            for (int col = 0; col < (GameConfig.screenWidth >> 5) + 1; col++)
                g.drawImage(images[5], col << 5, row << 5, Graphics.TOP | Graphics.LEFT);

        int itemX = (GameConfig.screenWidth >> 1) - 32 - 16;
        int itemY = 0;
        int yOff = 10;
        g.setClip(itemX, yOff, 27, 27);
        g.drawImage(images[7], itemX, yOff - (27 * (frameCount & 1)), Graphics.TOP | Graphics.LEFT);
        itemX += 32;
        g.setClip(itemX, yOff, 30, 27);
        g.drawImage(images[7], itemX - 56 - cursor * 30, yOff - (27 * (frameCount & 1)), Graphics.TOP | Graphics.LEFT);
        itemX += 32;
        g.setClip(itemX, yOff, 29, 26);
        g.drawImage(images[7], itemX - 27, yOff - (27 * (frameCount & 1)), Graphics.TOP | Graphics.LEFT);

        // Level switch arrows
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (cursor != 0)
            drawArrow(g, 10 - scrollOffset, 10 + yOff, 2, 0xFFFFFF, 0xFF0000);
        if (cursor < unlockedLevels - 1)
            drawArrow(g, (GameConfig.screenWidth - 10 - 1) + scrollOffset, 10 + yOff, 3, 0xFFFFFF, 0xFF0000);

        // Divider line
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(images[8], GameConfig.screenWidth >> 1, 42, Graphics.TOP | Graphics.HCENTER);

        // Level description text
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        itemY = 52;
        int bottomY = GameConfig.screenHeight - 20;
        canScrollDown = false;

        int i;
        for (i = slideOffset; i < textLines.length; i++) {
            int lineY = itemY + lineHeight * (i - slideOffset);
            if (lineY > bottomY) { canScrollDown = true; break; }
            g.drawString(textLines[i], GameConfig.screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
        }
        canScrollUp = slideOffset > 0;

        if (canScrollUp) {
            g.setColor(0xFF0000);
            drawArrow(g, GameConfig.screenWidth >> 1, itemY - fontHeight - scrollOffset, 0, 0xFFFFFF, 0);
        }
        if (canScrollDown) {
            g.setColor(0xFF0000);
            drawArrow(g, GameConfig.screenWidth >> 1, bottomY + fontHeight + 3 + scrollOffset, 1, 0xFFFFFF, 0);
        }
    }

    //  STATE 10: RESULTS  --  level completion scorecard

    // resultValues holds the reveal progress of each scorecard line

    public static final void initResults() {
        // resultValues: [0] x of the sliding picture, [1] title card phase 1 to 3, [2] combo bonus
        // shown, [3] health bonus shown, [4] subtotal shown, [5] total shown flag. Each line stays
        // hidden while its value is 0.
        cursor = 0;
        scrollOffset = 0;
        resultValues = new int[6];
    }

    public static final void clearResults() {
        resultValues = null;
    }

    /**
     * cursor picks the line being revealed. Each step counts its value up by one per update (20
     * pixels for the picture) until it reaches its target, or jumps to the target on any key,
     * which is then consumed so it does not also skip the next line. Example scores[1] 7: the
     * combo line counts 1 to 7 over seven updates. A target of 0 is set back to 0 after one
     * update, so that line stays hidden.
     */
    public static final void updateResults() {
        // Step through each score line; any key skips the current animation
        if (cursor == 0) {
            resultValues[0] += 20;
            if (resultValues[0] >= GameConfig.screenWidth || action != 0 || pressedKey != 0) {
                resetInput();
                resultValues[0] = GameConfig.screenWidth;
                cursor++;
                scrollOffset = 0;
            }
        } else if (cursor == 1) {
            resultValues[1]++;
            if (resultValues[1] >= 3 || action != 0 || pressedKey != 0) {
                resetInput();
                resultValues[1] = 3;
                cursor++;
                scrollOffset = 0;
            }
        } else if (cursor == 2) {
            resultValues[2]++;
            if (resultValues[2] >= scores[1] || action != 0 || pressedKey != 0) {
                resetInput();
                resultValues[2] = scores[1];
                cursor++;
                scrollOffset = 0;
            }
        } else if (cursor == 3) {
            resultValues[3]++;
            if (resultValues[3] >= scores[2] || action != 0 || pressedKey != 0) {
                resetInput();
                resultValues[3] = scores[2];
                cursor++;
                scrollOffset = 0;
            }
        } else if (cursor == 4) {
            resultValues[4]++;
            if (resultValues[4] >= scores[1] + scores[2] || action != 0 || pressedKey != 0) {
                resetInput();
                resultValues[4] = scores[1] + scores[2];
                cursor++;
                scrollOffset = 0;
            }
        } else if (cursor == 5) {
            resultValues[5]++;
            if (resultValues[5] >= 1 || action != 0 || pressedKey != 0) {
                resetInput();
                resultValues[5] = 1;
                cursor++;
                scrollOffset = 0;
            }
        }

        // After total shown, advance
        if ((action == 10 || action == 5) && cursor > 5) {
            // After all six lines, confirm leaves to the credits once every level is cleared, else
            // to stage select; cursor -1 stops the reveal steps until the state changes.
            cursor = -1;
            if (allLevelsCleared) {
                allLevelsCleared = false;
                setState((byte) 11);   // credits
                return;
            }
            setState((byte) 7);        // stage select
        }
    }

    /**
     * Draws the scorecard from resultValues, so each part appears as updateResults reveals it.
     */
    public static final void drawResults(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(images[0], (GameConfig.screenWidth - images[0].getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);

        int itemX = 0, baseY = 10;

        // Sliding character image
        g.drawImage(images[4], resultValues[0] - images[4].getWidth(),
                    GameConfig.screenHeight - images[4].getHeight(), Graphics.TOP | Graphics.LEFT);

        // The tiled backdrop appears once the title card phase starts.
        if (resultValues[1] != 0) {
            for (int row = 0; row < (GameConfig.screenHeight >> 5) + 1; row++)
                for (int col = 0; col < (GameConfig.screenWidth >> 5) + 1; col++)
                    g.drawImage(images[5], col << 5, row << 5, Graphics.TOP | Graphics.LEFT);
        }

        // Score title card
        if (resultValues[1] == 1) {
            // The title card shows three cuts of images[9] as resultValues[1] goes 1, 2, 3; the
            // last is the full 97x20 card.
            itemX = (GameConfig.screenWidth - 76) >> 1;
            g.setClip(itemX, 13, 76, 13);
            g.drawImage(images[9], itemX - 109, 13, Graphics.TOP | Graphics.LEFT);
        } else if (resultValues[1] == 2) {
            itemX = (GameConfig.screenWidth - 56) >> 1;
            g.setClip(itemX, 13, 56, 13);
            g.drawImage(images[9], itemX - 119, 0, Graphics.TOP | Graphics.LEFT);
        } else if (resultValues[1] == 3) {
            itemX = (GameConfig.screenWidth - 97) >> 1;
            g.setClip(itemX, 10, 97, 20);
            g.drawImage(images[9], itemX, 10, Graphics.TOP | Graphics.LEFT);
        }

        int lineH = GameConfig.rowHeight;

        // Combo bonus
        if (resultValues[2] != 0) {
            // Each bonus label is a 38x16 cut of images[10], rows 0, 1 and 2 for combo, health and
            // subtotal, and each shown line moves baseY down one rowHeight.
            baseY = 10 + lineH;
            itemX = (GameConfig.screenWidth >> 2) - 19;
            g.setClip(itemX, baseY, 38, 16);
            g.drawImage(images[10], itemX, baseY, Graphics.TOP | Graphics.LEFT);
        }
        // Numbers start at the screen center, left aligned.
        if (resultValues[2] > 0)
            drawNumber(g, GameConfig.screenWidth >> 1, baseY + 2, resultValues[2], 0);

        // Health bonus
        if (resultValues[3] != 0) {
            baseY += lineH;
            itemX = (GameConfig.screenWidth >> 2) - 19;
            g.setClip(itemX, baseY, 38, 16);
            g.drawImage(images[10], itemX, baseY - 16, Graphics.TOP | Graphics.LEFT);
        }
        if (resultValues[3] > 0)
            drawNumber(g, GameConfig.screenWidth >> 1, baseY + 2, resultValues[3], 0);

        // Sub-total
        if (resultValues[4] != 0) {
            baseY += lineH;
            itemX = (GameConfig.screenWidth >> 2) - 19;
            g.setClip(itemX, baseY, 38, 16);
            g.drawImage(images[10], itemX, baseY - 16 - 16, Graphics.TOP | Graphics.LEFT);
        }
        if (resultValues[4] > 0)
            drawNumber(g, GameConfig.screenWidth >> 1, baseY + 2, resultValues[4], 0);

        // Total card
        if (resultValues[5] != 0) {
            baseY += lineH;
            itemX = (GameConfig.screenWidth - 48) >> 1;
            g.setClip(itemX, baseY, 48, 21);
            g.drawImage(images[11], itemX, baseY, Graphics.TOP | Graphics.LEFT);
        }
        // The total is scores[0], the sum of every level's best, blinking two frames in four.
        if (resultValues[5] > 0) {
            int totalY = baseY + (lineH + 2);
            if ((frameCount & 3) < 2)
                drawNumber(g, GameConfig.screenWidth >> 1, totalY, scores[0], 1);
        }

        drawScrollArrows(g, true, false);
    }

    //  STATE 11: CREDITS  --  scrolling credits

    public static final void initCredits() {
        // Wraps the credits text, restarts the star field and places the first line at the bottom
        // edge.
        wrapText(GameConfig.menuTexts[25], menuFont, GameConfig.screenWidth - wideCharWidth * 2);
        initParticles();
        cursor = GameConfig.screenHeight;
    }

    public static final void clearCredits() {
        textLines = null;
    }

    /**
     * Scrolls 2 pixels per update; once the whole block, textLines.length * lineHeight tall, is
     * above the top, loading runs with resultsPending false and so ends on the menu.
     */
    public static final void updateCredits() {
        cursor -= 2;
        if (cursor < -(textLines.length * lineHeight)) {
            resultsPending = false;
            setState((byte) 1);
        }
    }

    /**
     * Draws every line at cursor + i * lineHeight over the star field; lines off screen are
     * clipped.
     */
    public static final void drawCredits(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        drawParticles(g);

        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < textLines.length; i++)
            g.drawString(textLines[i], GameConfig.screenWidth >> 1,
                         cursor + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    //  STATE 9: GAME  --  active gameplay

    public static final void initGameplay() {
        // Starts in active play; snow is seeded only on levels 5 and 6, matching the draw check.
        subState = 0; // gameplay
        if (currentLevel == 5 || currentLevel == 6) initSnow();
        cursor = 0;
        optionSound = false;
    }

    //  Active gameplay update

    public static final void updateGameplay() {
        // Active play: while fadeTimer is nonzero only the border effect runs. When a fade-out
        // ends it opens the game-over menu if gameOver is set, or calls advanceLevel if
        // levelCleared is set, and then starts a 20-update fade-in.
        if (subState == 0) { // active gameplay

            // Fade timer: positive fades out, negative fades in
            if (fadeTimer > 0) {
                if (--fadeTimer == 0) {
                    if (gameOver) {
                        System.out.println("game_over");
                        setSubState((byte) 5);
                    } else if (levelCleared) {
                        advanceLevel();
                    }
                    fadeTimer = -20;
                }
            } else if (fadeTimer < 0) {
                fadeTimer++;
            }

            // No world update runs during either fade, so the player and enemies stand still while
            // the borders move.
            if (fadeTimer != 0) return;

            // Track player
            updateCamera(player.posX, player.posY);
            // Spawning runs after the camera move so the spawn edges follow this frame's view.
            spawnAroundView(false);

            // A charging special freezes actors and combo timers while the player still updates.
            chargingSpecial = player.isChargingSpecial();
            if (!chargingSpecial) {
                tickActors();
                tickTimers();
            }
            player.update();

            // The left soft key pauses after this update's world step has run.
            if (action == 10) {
                setSubState((byte) 1); // pause
                return;
            }

        } else if (subState == 1) { // paused menu
            // Pause menu: up and down clamp to rows 0 to 3 (resume, help, options, quit); confirm
            // acts on the row and the right soft key resumes.
            if (action == 1) {
                if (--cursor < 0) cursor = 0;
            } else if (action == 2) {
                if (++cursor > 3) cursor = 3;
            } else if (action == 10 || action == 5) {
                if (cursor == 0) setSubState((byte) 0);       // resume
                else if (cursor == 1) setSubState((byte) 2);  // help
                else if (cursor == 2) setSubState((byte) 3);  // options
                else if (cursor == 3) {                       // quit
                    // Quitting goes back through loading to reload the menu images. resultsPending
                    // false sends loading on to the menu.
                    resultsPending = false;
                    setState((byte) 1);
                }
                resetInput();
            } else if (action == 11 || action == 12) {
                setSubState((byte) 0);
                resetInput();
            }

        } else if (subState == 2) { // help text (in-game)
            // In-game help scrolls like the help state but returns to the pause menu.
            if (++cursor > 2) cursor = 0;
            if (action == 1) {
                if (canScrollUp) {
                    if (--scrollOffset < 0) { scrollOffset = 0; return; }
                }
            } else if (action == 2) {
                if (canScrollDown) scrollOffset++;
            } else if (action == 11 || action == 12) {
                setSubState((byte) 1);
            }

        } else if (subState == 3) { // in-game options
            // In-game options offer the same choices as the options state and return to the pause
            // menu.
            if (++scrollOffset > 2) scrollOffset = 0;
            if (action == 1 || action == 2) {
                // no-op
            } else if (action == 3) {
                optionSound = !optionSound;
            } else if (action == 4) {
                optionSound = !optionSound;
            } else if (action == 10 || action == 5) {
                soundEnabled = optionSound;
                saveOptions();
                setSubState((byte) 1);
            } else if (action == 11 || action == 12) {
                setSubState((byte) 1);
            }

        } else if (subState == 5) { // game over menu
            // Game over: row 0 restarts the current level with the map and images already loaded,
            // row 1 quits through loading to the menu.
            if (action == 1) {
                if (--cursor < 0) cursor = 0;
            } else if (action == 2) {
                if (++cursor > 1) cursor = 1;
            } else if (action == 10 || action == 5) {
                if (cursor == 0) {
                    startLevel(currentLevel);
                    setSubState((byte) 0);
                } else if (cursor == 1) {
                    resultsPending = false;
                    setState((byte) 1);
                }
                resetInput();
            }
        }
    }

    // Transition sub-state, initialize effects
    public static final void setSubState(byte sub) {
        // Prepares the sub-state before switching: resuming seeds snow again on levels 5 and 6,
        // the pause and game-over menus reset their cursor and star field, and help and options
        // set up their pages.
        switch (sub) {
            case 0:
                if (currentLevel == 5 || currentLevel == 6) initSnow();
                break;
            case 1:
                cursor = 0;
                initParticles();
                break;
            case 2:
                initTextPage();
                break;
            case 3:
                initOptions();
                break;
            case 4:
                optionSound = false;
                break;
            case 5:
                cursor = 0;
                initParticles();
                break;
            default:
                break;
        }
        subState = sub;
    }

    //  DRAWING

    // Active gameplay render

    public static final void drawGameplay(Graphics g) {
        // Active play draws, in order: a white field, the background buffer, foreground tiles, a
        // blackout while charging, the sorted sprites with foreground tiles queued over them, the
        // special effect, snow, the fade borders and the HUD.
        if (subState == 0) { // active gameplay
            g.setColor(0xFFFFFF);
            g.fillRect(GameConfig.horizontalOffset, GameConfig.verticalOffset, GameConfig.displayWidth, GameConfig.displayHeight);

            // Camera and world coordinates are 8.8 fixed point: one tile is 256 units and 16
            // pixels. Example: cameraX 0x0380 gives tile 3, and its fraction 0x80 gives 128*16>>8
            // = 8 pixels, so renderX is horizontalOffset - 8.
            int startTileX = cameraX >> 8;
            int startTileY = cameraY >> 8;
            // The far tile is found from the camera plus the view size in world units, and both
            // ranges are then clamped to the map.
            int endTileX = (cameraX + GameConfig.scaledWidth) >> 8;
            int endTileY = (cameraY + GameConfig.scaledHeight) >> 8;
            if (startTileX < 0) startTileX = 0;
            if (startTileY < 0) startTileY = 0;
            if (endTileX > mapWidth - 1) endTileX = mapWidth - 1;
            if (endTileY > mapHeight - 1) endTileY = mapHeight - 1;

            int renderX = GameConfig.horizontalOffset - ((cameraX & 255) * 16 >> 8);
            int renderY = GameConfig.verticalOffset - ((cameraY & 255) * 16 >> 8);

            // dx and dy record which new column and row must be painted: -1 none, 1 the right or
            // bottom edge, 0 the left or top edge.
            int dy = -1, dx = -1;

            if (mapDirty) {
                // Redraw the whole background buffer
                mapDirty = false;
                // A full repaint lays the view's tiles into the buffer from its top-left, so the
                // wrap origin restarts at 0.
                lastTileX = startTileX;
                lastTileY = startTileY;
                scrollY = 0;
                scrollX = 0;

                int mbX = 0, mbY = 0;
                for (int ty = startTileY; ty <= endTileY; ty++) {
                    for (int tx = startTileX; tx <= endTileX; tx++) {
                        // Tile numbers index images[12] with four 16-pixel tiles per row: column
                        // tile & 3, row tile >> 2. Example: tile 9 comes from (16, 32). Empty
                        // cells are filled with the buffer's current color.
                        if (collisionMap[ty][tx] != -1) {
                            int tile = collisionMap[ty][tx] & 255;
                            int tileRow = tile >> 2;
                            mapBufferGraphics.setClip(mbX, mbY, 16, 16);
                            mapBufferGraphics.drawImage(images[12], mbX - (tile & 3) * 16, mbY - tileRow * 16, Graphics.TOP | Graphics.LEFT);
                        } else {
                            mapBufferGraphics.setClip(mbX, mbY, 16, 16);
                            mapBufferGraphics.fillRect(mbX, mbY, 16, 16);
                        }
                        mbX += 16;
                    }
                    mbX = 0;
                    mbY += 16;
                }
                g.setClip(GameConfig.horizontalOffset, GameConfig.verticalOffset, GameConfig.displayWidth, GameConfig.displayHeight);
                g.drawImage(mapBuffer, renderX, renderY, Graphics.TOP | Graphics.LEFT);

            } else if (startTileX != lastTileX || startTileY != lastTileY) {
                // Scroll buffer
                if (lastTileX < startTileX) {
                    // Crossing a tile boundary moves the wrap origin one tile and repaints only
                    // the newly exposed column or row. updateCamera limits each step to half a
                    // tile, so the view moves at most one tile per frame except when it snaps,
                    // which startLevel pairs with a full repaint.
                    scrollX += 16;
                    if (scrollX >= GameConfig.tileWidthPx) scrollX -= GameConfig.tileWidthPx;
                    dx = 1;
                } else if (lastTileX > startTileX) {
                    scrollX -= 16;
                    if (scrollX < 0) scrollX += GameConfig.tileWidthPx;
                    dx = 0;
                }
                if (lastTileY < startTileY) {
                    scrollY += 16;
                    if (scrollY >= GameConfig.tileHeightPx) scrollY -= GameConfig.tileHeightPx;
                    dy = 1;
                } else if (lastTileY > startTileY) {
                    scrollY -= 16;
                    if (scrollY < 0) scrollY += GameConfig.tileHeightPx;
                    dy = 0;
                }
                lastTileX = startTileX;
                lastTileY = startTileY;
                // Moving down paints the new bottom row into the slot just before the new origin
                // (scrollY + tileHeightPx - 16, wrapped); moving up paints the new top row at the
                // origin. Example with a 160-pixel buffer: scrollY 16 after moving down puts the
                // row at 160, wrapped to 0, the slot the old top row left.
                if (dy > -1)
                    drawMapRow(startTileX, startTileY + (GameConfig.rowCount - 1) * dy,
                               scrollX, scrollY + (GameConfig.tileHeightPx - 16) * dy);
                // Columns follow the same rule horizontally.
                if (dx > -1)
                    drawMapColumn(startTileX + (GameConfig.columnCount - 1) * dx, startTileY,
                                  scrollX + (GameConfig.tileWidthPx - 16) * dx, scrollY);
            }

            // Draw the wrapped background buffer in four quadrants
            int endPixX = GameConfig.tileWidthPx - scrollX;
            // The buffer is drawn in four pieces so the part from the wrap origin to its edges
            // lands at the view's top-left and the wrapped part follows. Example: with scrollX 32,
            // buffer columns 32 to the end are drawn first and columns 0 to 31 after them.
            int endPixY = GameConfig.tileHeightPx - scrollY;

            g.setClip(renderX, renderY, endPixX, endPixY);
            g.drawImage(mapBuffer, renderX - scrollX, renderY - scrollY, Graphics.TOP | Graphics.LEFT);
            g.setClip(endPixX + renderX, renderY, scrollX, endPixY);
            g.drawImage(mapBuffer, endPixX + renderX, renderY - scrollY, Graphics.TOP | Graphics.LEFT);
            g.setClip(renderX, endPixY + renderY, endPixX, scrollY);
            g.drawImage(mapBuffer, renderX - scrollX, endPixY + renderY, Graphics.TOP | Graphics.LEFT);
            g.setClip(endPixX + renderX, endPixY + renderY, scrollX, scrollY);
            g.drawImage(mapBuffer, endPixX + renderX, endPixY + renderY, Graphics.TOP | Graphics.LEFT);

            // Render foreground tiles

            int offsetX = renderX - ((cameraX & ~255) * 16 >> 8);
            // offsetX and offsetY are where world pixel 0 lands on screen: renderX minus the
            // camera's whole-tile part in pixels. Example: cameraX 0x0380 gives 48 pixels, so
            // offsetX is renderX - 48.
            int offsetY = renderY - ((cameraY & ~255) * 16 >> 8);
            int cursorX = renderX, cursorY = renderY;

            // Foreground tiles go straight to the screen every frame, indexed the same way as in
            // the buffer.
            for (int ty = startTileY; ty <= endTileY; ty++) {
                for (int tx = startTileX; tx <= endTileX; tx++) {
                    if (tileMap[ty][tx] != -1) {
                        int tile = tileMap[ty][tx] & 255;
                        int tileRow = tile >> 2;
                        g.setClip(cursorX, cursorY, 16, 16);
                        g.drawImage(images[12], cursorX - (tile & 3) * 16, cursorY - tileRow * 16, Graphics.TOP | Graphics.LEFT);
                    }
                    cursorX += 16;
                }
                cursorX = renderX;
                cursorY += 16;
            }
            g.setClip(GameConfig.horizontalOffset, GameConfig.verticalOffset, GameConfig.displayWidth, GameConfig.displayHeight);

            if (chargingSpecial) {
                g.setColor(0);
                g.fillRect(GameConfig.horizontalOffset, GameConfig.verticalOffset, GameConfig.displayWidth, GameConfig.displayHeight);
            }

            // The queue is rebuilt from scratch each frame.
            entityCount = 0;
            entityHead = 0;

            // Enqueue entities
            player.drawSprite(offsetX, offsetY);
            // Only active actors are queued, and the index lets drawSprites call back into the
            // right actor.
            for (int i = 0; i < 20; i++)
                if (actors[i].active) actors[i].queueSprite(offsetX, offsetY, (short) i);

            // Re-queue tall foreground tiles that should cover the sprites behind them
            if (!chargingSpecial) {
                // entityCount grows as tiles are added in this loop, but added tiles carry only
                // bit 2 and are skipped.
                for (int i = 0; i < entityCount; i++) {
                    if (((entityFlags[i] & 4) != 0 || (entityFlags[i] & 1) != 0) && (entityFlags[i] & 16) == 0) {
                        // gridX and gridY are the world tile under the sprite's top-left, and
                        // gridMaxX and gridMaxY the tiles its box spans. Example: a 20-pixel-wide
                        // sprite starting 10 pixels into tile 4 ends in tile 5, so gridMaxX is 2.
                        int gridX = (entityX[i] - offsetX) / 16;
                        int gridY = (entityY[i] - offsetY) / 16;
                        int gridMaxX = (entityX[i] - offsetX + entityWidth[i]) / 16 - gridX + 1;
                        int gridMaxY = (entityY[i] - offsetY + entityHeight[i]) / 16 - gridY + 1;
                        // A box starting left of or above the map is cut at tile 0.
                        if (gridX < 0) { gridMaxX += gridX; gridX = 0; }
                        if (gridY < 0) { gridMaxY += gridY; gridY = 0; }

                        for (int y = 0; y < gridMaxY; y++) {
                            for (int x = 0; x < gridMaxX; x++) {
                                // Only the upper map bounds are checked here because the box was
                                // already cut at 0.
                                if (gridX < mapWidth && gridY < mapHeight && tileMap[gridY][gridX] != -1) {
                                    int tile = tileMap[gridY][gridX] & 255;
                                    // A tile qualifies when its levelMask has bit 0x40 and its
                                    // base, (mask & 3) tiles below its top, lies below the
                                    // sprite's sort key; it is then queued with that base as its
                                    // key so it draws after the sprite.
                                    if ((GameConfig.levelMask[tile] & 0x40) != 0
                                        && (gridY + (GameConfig.levelMask[tile] & 3)) * 16 + offsetY > entitySortKey[i]) {
                                        int tileRow = tile >> 2;
                                        int tileCol = tile & 3;
                                        int tileWX = gridX * 16 + offsetX;
                                        int tileWY = gridY * 16 + offsetY;
                                        addSprite((short) tileWX, (short) tileWY,
                                                  tileWY + (GameConfig.levelMask[tile] & 3) * 16,
                                                  (byte) 12, (short)(tileCol * 16),
                                                  (short)(tileRow * 16), (byte) 16, (byte) 16, -1,
                                                  (byte) 2, (short) 0);
                                    }
                                }
                                gridX++;
                            }
                            // Back to the first column for the next row.
                            gridX -= gridMaxX;
                            gridY++;
                        }
                    }
                }
            }

            // Render all entities z-sorted
            drawSprites(g);

            // Special-attack effect around the player
            if (chargingSpecial) {
                // The effect is centered on the player's screen position, nudged by fixed offsets
                // that depend on the player's state and direction.
                int px = (player.posX * 16 >> 8) + offsetX;
                int py = (player.posY * 16 >> 8) + offsetY;
                if (player.state == 2) {
                    if (player.direction == 6) { px += 10; py -= 13; }
                    else if (player.direction == 2) { px -= 7; py -= 13; }
                    else if (player.direction == 0) { px++; py -= 10; }
                    else if (player.direction == 4) { px += 2; py -= 23; }
                } else if (player.state == 6) {
                    if (player.direction == 6) { py -= 10; }
                    else if (player.direction == 2) { px += 2; py -= 10; }
                    else if (player.direction == 0) { px++; py -= 10; }
                    else if (player.direction == 4) { px += 2; py -= 10; }
                }
                // animTick advances on each such draw, cycling frames 0 to 3.
                drawBreakout(g, px, py, animTick++ & 3);
            }

            // Clip to frame
            g.setClip(GameConfig.horizontalOffset, GameConfig.verticalOffset, GameConfig.displayWidth, GameConfig.displayHeight);
            if (currentLevel == 5 || currentLevel == 6) drawSnow(g);

            // Black borders closing in on (or opening from) the player
            if (fadeTimer != 0) {
                // The border bars close on a box around the player. progress runs 0 to 19 as a
                // fade-out counts down and 20 to 1 as a fade-in counts up; each bar covers that
                // many twentieths of the distance from its screen edge to 16 pixels short of the
                // box. Example: box at x 80 with progress 10 covers (80 - 16) * 10 / 20 = 32
                // pixels on the left.
                int fx = (player.posX * 16 >> 8) + offsetX - 6;
                int fy = (player.posY * 16 >> 8) + offsetY - 24;
                int progress = fadeTimer > 0 ? 20 - fadeTimer : -fadeTimer;
                g.setColor(0);
                int left = (fx - 16) * progress / 20;
                if (left > 0) g.fillRect(0, 0, left, GameConfig.screenHeight);
                int top = (fy - 16) * progress / 20;
                if (top > 0) g.fillRect(0, 0, GameConfig.screenWidth, top);
                int right = (GameConfig.screenWidth - fx - 12 - 16) * progress / 20;
                if (right > 0) g.fillRect(GameConfig.screenWidth - right, 0, right, GameConfig.screenHeight);
                int bottom = (GameConfig.screenHeight - fy - 24 - 16) * progress / 20;
                if (bottom > 0) g.fillRect(0, GameConfig.screenHeight - bottom, GameConfig.screenWidth, bottom);
            }

            // Health bar
            g.drawImage(images[14], -5, GameConfig.verticalOffset + GameConfig.displayHeight - 15, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFF0000);
            // Health 1024 fills the 64-pixel bar, 16 health per pixel.
            g.fillRect(0, GameConfig.verticalOffset + GameConfig.displayHeight - 12, player.health * 64 >> 10, 8);

            // Magic bar
            g.drawImage(images[14], GameConfig.horizontalOffset + GameConfig.displayWidth - 69,
                        GameConfig.verticalOffset + GameConfig.displayHeight - 15, Graphics.TOP | Graphics.LEFT);
            g.setColor(40, 168, 224);
            // Magic uses the same scale but fills from the bar's right end, hence the 64 - magicW
            // shift.
            int magicW = player.magic * 64 >> 10;
            g.fillRect(GameConfig.horizontalOffset + GameConfig.displayWidth - 69 + 5 + (64 - magicW),
                       GameConfig.verticalOffset + GameConfig.displayHeight - 15 + 3, magicW, 8);

            // Attack combo counter
            if (comboTimer > 0) drawAttackCounter(g);

            // Level cleared banner
            if (levelCleared) {
                // The cleared banner stays over the field through the fade-out.
                g.setClip((GameConfig.screenWidth - 79) >> 1, 20, 79, 26);
                g.drawImage(images[72], (GameConfig.screenWidth - 79) >> 1, 20, Graphics.TOP | Graphics.LEFT);
            }

        } else if (subState == 1) { // paused menu

            // Pause menu: entries from menuTexts 1, 2, 3 and 11, centered vertically, with the
            // selected entry drawn in red with a white outline.
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setFont(menuFont);
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            drawParticles(g);

            int spacing = lineHeight;
            int[] menuKeys = {1, 2, 3, 11};
            int count = menuKeys.length;
            int startY = (GameConfig.screenHeight - count * lineHeight) >> 1;

            for (int i = 0; i < count; i++) {
                if (cursor == i) {
                    g.setColor(0xFFFF00);
                    g.drawString(GameConfig.menuTexts[menuKeys[i]], GameConfig.screenWidth >> 1,
                                 startY + spacing * i, Graphics.TOP | Graphics.HCENTER);
                    drawOutlinedString(g, GameConfig.menuTexts[menuKeys[i]], GameConfig.screenWidth >> 1,
                                       startY + spacing * i, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFF0000, 1);
                } else {
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.drawString(GameConfig.menuTexts[menuKeys[i]], GameConfig.screenWidth >> 1,
                                 startY + spacing * i, Graphics.TOP | Graphics.HCENTER);
                }
            }
            drawScrollArrows(g, true, true);

        } else if (subState == 2) { // help text
            drawTextPage(g, false);

        } else if (subState == 3) { // in-game options
            drawOptions(g, false);

        } else if (subState == 5) { // game over menu
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(0);
            g.setFont(menuFont);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            drawParticles(g);

            int spacing = lineHeight;
            int startY = (GameConfig.screenHeight >> 1) + 30;
            // Game-over entries come from menuTexts 13 and 11 below the center, under a 79x30 cut
            // of images[72] taken from its rows 26 to 55.
            int[] gameOverKeys = {13, 11};

            for (int i = 0; i < 2; i++) {
                if (cursor == i) {
                    g.setColor(0xFFFF00);
                    g.drawString(GameConfig.menuTexts[gameOverKeys[i]], GameConfig.screenWidth >> 1,
                                 startY + spacing * i, Graphics.TOP | Graphics.HCENTER);
                    drawOutlinedString(g, GameConfig.menuTexts[gameOverKeys[i]],
                                       GameConfig.screenWidth >> 1, startY + spacing * i, Graphics.TOP | Graphics.HCENTER,
                                       0xFFFFFF, 0xFF0000, 1);
                } else {
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.drawString(GameConfig.menuTexts[gameOverKeys[i]], GameConfig.screenWidth >> 1,
                                 startY + spacing * i, Graphics.TOP | Graphics.HCENTER);
                }
            }
            int hudX = (GameConfig.screenWidth - 79) >> 1;
            g.setClip(hudX, 10, 79, 30);
            g.drawImage(images[72], (GameConfig.screenWidth - 79) >> 1, -16, Graphics.TOP | Graphics.LEFT);
            drawScrollArrows(g, true, false);
        }
    }

    // Sprite queue initialization
    public static final void initSpriteQueue() {
        // Allocates the 64-slot queue arrays; 64 fits in a byte, so byte links and counts suffice.
        entityCount = 0;
        entityHead = 0;
        entityX = new short[64];
        entityY = new short[64];
        entitySortKey = new int[64];
        entityImage = new byte[64];
        entitySrcX = new short[64];
        entitySrcY = new short[64];
        entityWidth = new byte[64];
        entityHeight = new byte[64];
        entityFlags = new byte[64];
        entityNext = new byte[64];
        entityActorIndex = new short[64];
    }

    // Add entity to the draw list, returns its position in the list

    public static final int addSprite(short x, short y, int sortKey, byte imageIdx,
                                      short srcX, short srcY, byte w, byte h, int sortIdx, byte flags, short actorIdx) {
        // Returns -1 and queues nothing when the queue is full or the sprite lies wholly outside
        // 0..displayWidth by 0..displayHeight.
        if (entityCount == 64) return -1;
        if (x >= GameConfig.displayWidth || x + w < 0) return -1;
        if (y >= GameConfig.displayHeight || y + h < 0) return -1;

        entityX[entityCount] = x;
        entityY[entityCount] = y;
        entitySortKey[entityCount] = sortKey;
        entityImage[entityCount] = imageIdx;
        entitySrcX[entityCount] = srcX;
        entitySrcY[entityCount] = srcY;
        entityWidth[entityCount] = w;
        entityHeight[entityCount] = h;
        entityFlags[entityCount] = flags;
        entityActorIndex[entityCount] = actorIdx;

        byte current = entityHead;
        byte prev = -1;
        int pos = 0;

        // With sortIdx -1 the entry goes before the first entry with a larger key, so equal keys
        // keep queuing order. Example: with keys 10 and 30 queued, a new 20 walks past 10, stops
        // at 30, is linked between them and returns 1. Otherwise it is linked at list position
        // sortIdx.
        if (sortIdx == -1) {
            // Insert sorted by sortKey
            while (pos < entityCount && sortKey >= entitySortKey[current]) {
                prev = current;
                current = entityNext[current];
                pos++;
            }
            entityNext[entityCount] = current;
            if (prev != -1) entityNext[prev] = entityCount;
            else entityHead = entityCount;
            entityCount++;
            return pos;
        }

        // Insert at specific index
        while (pos < sortIdx) {
            prev = current;
            current = entityNext[current];
            pos++;
        }
        if (prev == -1) {
            entityNext[entityCount] = entityHead;
            entityHead = entityCount;
        } else {
            entityNext[entityCount] = current;
            entityNext[prev] = entityCount;
        }
        entityCount++;
        return pos;
    }

    // Render all entities z-sorted
    public static final void drawSprites(Graphics g) {
        // Walks the draw list from entityHead for entityCount steps. Each entry blits its source
        // rectangle through a clip of its own size; player entries then let the player paint over
        // it, actor entries let their actor paint, and actors without an image get a green box.
        byte entry = entityHead;
        for (int i = 0; i < entityCount; i++) {
            if ((entityFlags[entry] & 4) != 0) {
                // Player sprite
                g.setClip(entityX[entry], entityY[entry],
                          entityWidth[entry], entityHeight[entry]);
                g.drawImage(images[entityImage[entry]],
                            entityX[entry] - entitySrcX[entry],
                            entityY[entry] - entitySrcY[entry], Graphics.TOP | Graphics.LEFT);
                player.paint(g, entityX[entry], entityY[entry], entityWidth[entry]);
            } else if ((entityFlags[entry] & 1) != 0) {
                // Actor sprite
                if (entityImage[entry] == -1) {
                    // No image: solid green box
                    g.setColor(0x00FF00);
                    g.setClip(entityX[entry], entityY[entry],
                              entityWidth[entry], entityHeight[entry]);
                    g.fillRect(entityX[entry] - entitySrcX[entry],
                               entityY[entry] - entitySrcY[entry],
                               entityWidth[entry], entityHeight[entry]);
                } else {
                    g.setClip(entityX[entry], entityY[entry],
                              entityWidth[entry], entityHeight[entry]);
                    g.drawImage(images[entityImage[entry]],
                                entityX[entry] - entitySrcX[entry],
                                entityY[entry] - entitySrcY[entry], Graphics.TOP | Graphics.LEFT);
                    actors[entityActorIndex[entry]].render(g, entityX[entry],
                                                             entityY[entry], entityWidth[entry]);
                }
            } else if ((entityFlags[entry] & 2) != 0) {
                // Map tile sprite
                g.setClip(entityX[entry], entityY[entry],
                          entityWidth[entry], entityHeight[entry]);
                g.drawImage(images[entityImage[entry]],
                            entityX[entry] - entitySrcX[entry],
                            entityY[entry] - entitySrcY[entry], Graphics.TOP | Graphics.LEFT);
            }
            entry = entityNext[entry];
        }
    }

    // Collision queries
    public static final int tileNearPlayer(int dx, int dy, int mask) {
        // Looks up the tile at an offset from the player, in world units.
        return tileAt(player.posX + dx, player.posY + dy, mask);
    }

    // Returns the foreground tile matching the mask, else the background tile, else -1; 255 outside the map
    public static final int tileAt(int worldX, int worldY, int mask) {
        // Positions are 8.8 world units, so worldX 0x0A80 is tile 10. The foreground tile wins if
        // its levelMask shares a bit with mask, else the background tile under the same rule, else
        // -1. Row 0 counts as outside, like every cell past the map edge, and returns 255.
        int tileY = worldY >> 8;
        int tileX = worldX >> 8;
        if (tileX >= 0 && tileY >= 1 && tileX < mapWidth && tileY < mapHeight) {
            byte tile = tileMap[tileY][tileX];
            if (tile != -1 && (GameConfig.levelMask[tile] & mask) == 0) tile = -1;
            if (tile == -1 && (tile = collisionMap[tileY][tileX]) != -1
                && (GameConfig.levelMask[tile] & mask) == 0) tile = -1;
            return tile;
        }
        return 255;
    }

    // Camera tracking
    public static final void updateCamera(int px, int py) {
        // Targets the camera so the player sits at the view's center, clamped to the map, with the
        // bottom limit one unit short.
        int x = px - (GameConfig.scaledWidth >> 1);
        int y = py - (GameConfig.scaledHeight >> 1);
        int maxX = (mapWidth << 8) - GameConfig.scaledWidth;
        int maxY = (mapHeight << 8) - GameConfig.scaledHeight - 1;

        if (x < 0) x = 0;
        else if (x > maxX) x = maxX;
        if (y < 0) y = 0;
        else if (y > maxY) y = maxY;

        // A snap jumps straight to the target and is used once.
        if (cameraSnap) {
            cameraX = x;
            cameraY = y;
            cameraSnap = false;
            return;
        }

        // Otherwise the camera covers half the remaining distance per update, capped at 128 units,
        // half a tile or 8 pixels. Example: 1000 units behind moves 128, 100 behind moves 50, and
        // a gap of 1 unit gives a step of 0.
        int dx = (x - cameraX) >> 1;
        if (dx > 128) dx = 128;
        else if (dx < -128) dx = -128;
        cameraX += dx;

        int dy = (y - cameraY) >> 1;
        if (dy > 128) dy = 128;
        else if (dy < -128) dy = -128;
        cameraY += dy;
    }

    // Map buffer drawing
    public static final void drawMapColumn(int tileX, int tileY, int screenX, int screenY) {
        // Paints rowCount background tiles down the map from (tileX, tileY) into one buffer column
        // at screenX, starting at buffer row screenY and wrapping to the buffer top. screenX may
        // be one buffer width too large and is wrapped first. Empty cells are filled with the
        // current color.
        if (screenX >= GameConfig.tileWidthPx) screenX -= GameConfig.tileWidthPx;
        int col = 0, row = 0, dx = 0, dy = 0;
        for (int i = 0; i < GameConfig.rowCount; i++) {
            if (collisionMap[tileY][tileX] != -1) {
                row = collisionMap[tileY][tileX] & 255;
                col = row >> 2;
                dx = screenX - (row & 3) * 16;
                dy = screenY - col * 16;
                mapBufferGraphics.setClip(screenX, screenY, 16, 16);
                mapBufferGraphics.drawImage(images[12], dx, dy, Graphics.TOP | Graphics.LEFT);
            } else {
                mapBufferGraphics.setClip(0, 0, GameConfig.tileWidthPx, GameConfig.tileHeightPx);
                mapBufferGraphics.fillRect(screenX, screenY, 16, 16);
            }
            screenY += 16;
            if (screenY >= GameConfig.tileHeightPx) screenY -= GameConfig.tileHeightPx;
            tileY++;
        }
    }

    /**
     * Paints columnCount background tiles along a map row into the buffer at row screenY, wrapping
     * x the same way.
     */
    public static final void drawMapRow(int tileX, int tileY, int screenX, int screenY) {
        if (screenY >= GameConfig.tileHeightPx) screenY -= GameConfig.tileHeightPx;
        int col = 0, row = 0;
        for (int i = 0; i < GameConfig.columnCount; i++) {
            if (collisionMap[tileY][tileX] != -1) {
                row = collisionMap[tileY][tileX] & 255;
                col = row >> 2;
                int sx = screenX - (row & 3) * 16;
                int sy = screenY - col * 16;
                mapBufferGraphics.setClip(screenX, screenY, 16, 16);
                mapBufferGraphics.drawImage(images[12], sx, sy, Graphics.TOP | Graphics.LEFT);
            } else {
                mapBufferGraphics.setClip(0, 0, GameConfig.tileWidthPx, GameConfig.tileHeightPx);
                mapBufferGraphics.fillRect(screenX, screenY, 16, 16);
            }
            screenX += 16;
            if (screenX >= GameConfig.tileWidthPx) screenX -= GameConfig.tileWidthPx;
            tileX++;
        }
    }

    // Spawn actors from the spawn tables around the camera
    public static final void spawnAroundView(boolean forceAll) {
        // Spawns actors around the view widened by one tile on each side and clamped to the map.
        // spawnData holds (column, count) pairs in ascending column order, and pair k matches
        // spawnTable[k]. Incremental mode handles edges: columns on the left or right edge spawn
        // entries from startY up to endY - 1, columns between spawn only entries on row startY or
        // endY. forceAll spawns every entry in range for every column in range. Both stop at the
        // first column past endX.
        int startX = cameraX >> 8;
        int startY = cameraY >> 8;
        int endX = startX + GameConfig.columnCount + 1;
        int endY = startY + (GameConfig.rowCount + 1);

        if (startX != 0) startX--;
        if (startY != 0) startY--;
        if (endX >= mapWidth) endX = mapWidth - 1;
        if (endY >= mapHeight) endY = mapHeight - 1;

        if (!forceAll) {
            for (int i = 0; i < spawnData.length; i += 2) {
                int idx = i >> 1;
                if (spawnData[i] == startX
                    || spawnData[i] == endX) {
                    spawnRow(idx, startY, endY, spawnData[i]);
                }
                if (spawnData[i] > startX
                    && spawnData[i] < endX) {
                    spawnColumn(idx, startY, endY, spawnData[i]);
                }
                if (spawnData[i] > endX) return;
            }
        } else {
            for (int i = 0; i < spawnData.length; i += 2) {
                int idx = i >> 1;
                if (spawnData[i] >= startX
                    && spawnData[i] <= endX) {
                    spawnRow(idx, startY, endY, spawnData[i]);
                } else if (spawnData[i] > endX) return;
            }
        }
    }

    /**
     * Walks one triple row: skips triples above minY, then spawns each waiting one until y reaches
     * maxY, marking it 1 once an actor is placed. When every remaining y is below maxY the index
     * runs past the row's end, and the caught exception ends the scan.
     */
    private static void spawnRow(int tableRow, int minY, int maxY, int tileX) {
        int i = 0;
        try {
            while (spawnTable[tableRow][i] < minY) i += 3;
            while (spawnTable[tableRow][i] < maxY) {
                if (spawnTable[tableRow][i + 2] == 0) {
                    if (spawnActor(spawnTable[tableRow][i + 1], tileX,
                                   spawnTable[tableRow][i], 0, tableRow, i, true) != null) {
                        spawnTable[tableRow][i + 2] = 1;
                    }
                }
                i += 3;
            }
        } catch (Exception e) {}
    }

    /**
     * Walks the triples with y up to maxY and spawns waiting ones exactly on row minY or maxY, so
     * an interior column fills in only as the view's top or bottom edge reaches an entry.
     */
    private static void spawnColumn(int tableRow, int minY, int maxY, int tileX) {
        int i = 0;
        while (i < spawnTable[tableRow].length) {
            if (spawnTable[tableRow][i] <= maxY) {
                if (spawnTable[tableRow][i] == minY || spawnTable[tableRow][i] == maxY) {
                    if (spawnTable[tableRow][i + 2] == 0) {
                        if (spawnActor(spawnTable[tableRow][i + 1], tileX,
                                       spawnTable[tableRow][i], 0, tableRow, i, true) != null) {
                            spawnTable[tableRow][i + 2] = 1;
                        }
                    }
                }
                i += 3;
            } else return;
        }
    }

    /**
     * Takes the first inactive actor of the 20 and fills it from the type's actorTypes entry.
     * Table spawns get tile coordinates, placed at the tile center (+128 units), and keep their
     * table position; other spawns take world-unit coordinates and the given direction. Returns
     * null after logging when every actor is active, and a table entry that fails stays waiting
     * and is tried again.
     */
    public static final EnemyUnit spawnActor(int typeId, int tileX, int tileY,
                                              int direction, int tableIdx, int entryIdx, boolean fromTable) {
        // typeId is masked to 0..255 so a negative byte type still gives a positive index.
        int type = 255 & typeId;
        EnemyUnit actor = null;
        for (int i = 0; i < 20; i++) {
            if (!actors[i].active) {
                actor = actors[i];
                // actorTypes holds 5 bytes per type: [0] state, [2] direction, [3] flags, [4]
                // itemKind.
                int base = type * 5;
                actor.active = true;
                actor.flags = GameConfig.actorTypes[base + 3];
                actor.itemKind = GameConfig.actorTypes[base + 4];
                actor.state = GameConfig.actorTypes[base + 0];
                if (fromTable) {
                    actor.direction = GameConfig.actorTypes[base + 2];
                    actor.posX = (tileX << 8) + 128;
                    actor.posY = (tileY << 8) + 128;
                    // For table spawns, spawnTableRow, spawnTableEntry and spawnType hold the
                    // spawnTable row, the triple's index and the type. onActorRemoved needs them
                    // to update that entry. Other spawns set all three to -1.
                    actor.spawnTableRow = (byte) tableIdx;
                    actor.spawnTableEntry = (byte) entryIdx;
                    actor.spawnType = (byte) type;
                } else {
                    actor.direction = (byte) direction;
                    actor.posX = tileX;
                    actor.posY = tileY;
                    actor.spawnTableRow = -1;
                    actor.spawnTableEntry = -1;
                    actor.spawnType = -1;
                }
                return actor;
            }
        }
        System.out.println("can't insert a object into the list:" + type);
        return actor;
    }

    // Handle actor removal (spawn table bookkeeping, level goals)
    public static final void onActorRemoved(EnemyUnit actor) {
        // Actors with flag 2 return without table changes or reset.
        if ((actor.flags & 2) != 0) return;

        // Only table-spawned actors touch spawnTable: flag 4 marks a kill, which retires the entry
        // as -1 and may finish the level; any other removal puts the entry back to waiting.
        if (actor.spawnTableRow != -1) {
            if ((actor.flags & 4) != 0) {
                // Actor killed: never respawn it
                spawnTable[actor.spawnTableRow & 255][(actor.spawnTableEntry & 255) + 2] = -1;
                if (actor.state == 0) killCount++;

                // Kill-goal levels need 14, 7, 17 and 6 kills on levels 1, 3, 5 and 7. Reaching
                // the goal starts a 20-update fade-out, banks the running combo into scores[1] and
                // hides the counter. Example: the seventh kill on level 3 clears it.
                if (currentLevel == 1 || currentLevel == 3 || currentLevel == 5 || currentLevel == 7) {
                    int target = 0;
                    if (currentLevel == 1) target = 14;
                    else if (currentLevel == 3) target = 7;
                    else if (currentLevel == 5) target = 17;
                    else target = 6;
                    if (killCount >= target) {
                        levelCleared = true;
                        fadeTimer = 20;
                        scores[1] += combo + 1;
                        comboTimer = 0;
                    }
                } else if ((currentLevel == 2 || currentLevel == 4 || currentLevel == 6 || currentLevel == 8)
                           && actor.state == 1) {
                    // On levels 2, 4, 6 and 8, killing a state-1 actor clears the level the same
                    // way.
                    levelCleared = true;
                    fadeTimer = 20;
                    scores[1] += combo + 1;
                    comboTimer = 0;
                }
            } else {
                // Actor left the view: allow it to spawn again
                spawnTable[actor.spawnTableRow & 255][(actor.spawnTableEntry & 255) + 2] = 0;
            }
            // This writes spawnType back into the entry's type slot. An actor that left the view
            // sets its entry back to 0 just above, so it can spawn again as it re-enters.
            spawnTable[actor.spawnTableRow & 255][(actor.spawnTableEntry & 255) + 1] = actor.spawnType;
        }
        // The actor goes back to the pool.
        actor.reset();
    }

    // Actor management
    public static final void tickActors() {
        // Updates every active actor once per active frame, in slot order.
        for (int i = 0; i < 20; i++) {
            if (actors[i].active) actors[i].update();
        }
    }

    /**
     * Creates the fixed pool of 20 actors; spawnActor and the sprite queue index into it.
     */
    public static final void initActors() {
        actors = new EnemyUnit[20];
        for (int i = 0; i < 20; i++)
            actors[i] = new EnemyUnit();
    }

    /**
     * Resets every pooled actor so a level starts with none active.
     */
    public static final void resetActors() {
        for (int i = 0; i < 20; i++)
            actors[i].reset();
    }

    // Start level: configure spawn tables, actors, and player
    public static final void startLevel(int level) {
        // Clears per-level flags, combo and kill counts and the bonus scores, and forces a full
        // map repaint; then builds fresh spawn tables, places the player and opens the view.
        // Because the tables are rebuilt, retrying a level brings back every enemy.
        gameOver = false;
        levelCleared = false;
        combo = 0;
        comboTimer = 0;
        comboWindow = 0;
        killCount = 0;
        scores[1] = 0;
        scores[2] = 0;
        lastTileX = -1;
        lastTileY = -1;
        scrollX = 0;
        scrollY = 0;
        mapDirty = true;

        // Per-level spawn tables: header holds (column, row count) pairs,
        // each row holds (y, type, spawn state) triples
        if (level == 1) {
            player.start(2688, 13312, 6);
            // In each header pair the second value is the number of triples in the matching row.
            // Columns must ascend, and each row's y values must ascend, for spawnAroundView and the
            // spawn scans to stop correctly.
            byte[] spawnHeader = {1, 1, 4, 4, 9, 4, 14, 4, 17, 2};
            byte[][] spawnRows = new byte[5][];
            spawnRows[0] = new byte[]{15, 0, 0};
            spawnRows[1] = new byte[]{10, 0, 0, 24, 0, 0, 39, 0, 0, 43, 0, 0};
            spawnRows[2] = new byte[]{3, 0, 0, 16, 0, 0, 19, 2, 0, 34, 0, 0};
            spawnRows[3] = new byte[]{10, 0, 0, 21, 0, 0, 26, 0, 0, 43, 0, 0};
            spawnRows[4] = new byte[]{15, 0, 0, 36, 0, 0};
            spawnData = spawnHeader;
            spawnTable = spawnRows;
        } else if (level == 2) {
            player.start(2432, 1280, 6);
            byte[] spawnHeader = {3, 4, 6, 1, 9, 2, 10, 3, 16, 4};
            byte[][] spawnRows = new byte[5][];
            spawnRows[0] = new byte[]{9, 0, 0, 31, 0, 0, 43, 0, 0, 58, 0, 0};
            spawnRows[1] = new byte[]{21, 0, 0};
            spawnRows[2] = new byte[]{49, 3, 0, 76, 1, 0};
            spawnRows[3] = new byte[]{3, 0, 0, 14, 0, 0, 49, 0, 0};
            spawnRows[4] = new byte[]{9, 0, 0, 25, 0, 0, 37, 0, 0, 57, 0, 0};
            spawnData = spawnHeader;
            spawnTable = spawnRows;
        } else if (level == 3) {
            player.start(4736, 8704, 6);
            byte[] spawnHeader = {1, 1, 8, 2, 21, 2, 29, 1, 32, 1, 37, 2};
            byte[][] spawnRows = new byte[6][];
            spawnRows[0] = new byte[]{31, 2, 0};
            spawnRows[1] = new byte[]{11, 0, 0, 29, 0, 0};
            spawnRows[2] = new byte[]{5, 0, 0, 26, 0, 0};
            spawnRows[3] = new byte[]{15, 0, 0};
            spawnRows[4] = new byte[]{31, 0, 0};
            spawnRows[5] = new byte[]{6, 0, 0, 34, 3, 0};
            spawnData = spawnHeader;
            spawnTable = spawnRows;
        } else if (level == 4) {
            player.start(2432, 2816, 6);
            byte[] spawnHeader = {2, 1, 4, 1, 19, 1, 21, 1, 27, 2, 31, 1, 36, 1,
                                  40, 1, 43, 1, 45, 1, 49, 1, 54, 2, 61, 1, 65, 1, 66, 1, 75, 1};
            byte[][] spawnRows = new byte[16][];
            spawnRows[0] = new byte[]{5, 3, 0};
            spawnRows[1] = new byte[]{2, 0, 0};
            spawnRows[2] = new byte[]{7, 0, 0};
            spawnRows[3] = new byte[]{17, 0, 0};
            spawnRows[4] = new byte[]{2, 0, 0, 11, 0, 0};
            spawnRows[5] = new byte[]{8, 0, 0};
            spawnRows[6] = new byte[]{17, 0, 0};
            spawnRows[7] = new byte[]{2, 0, 0};
            spawnRows[8] = new byte[]{13, 0, 0};
            spawnRows[9] = new byte[]{7, 0, 0};
            spawnRows[10] = new byte[]{17, 0, 0};
            spawnRows[11] = new byte[]{2, 0, 0, 11, 0, 0};
            spawnRows[12] = new byte[]{16, 0, 0};
            spawnRows[13] = new byte[]{2, 0, 0};
            spawnRows[14] = new byte[]{11, 0, 0};
            spawnRows[15] = new byte[]{7, 1, 0};
            spawnData = spawnHeader;
            spawnTable = spawnRows;
        } else if (level == 5) {
            player.start(8320, 8704, 6);
            byte[] spawnHeader = {2, 2, 6, 2, 8, 1, 10, 1, 11, 1, 12, 1, 13, 1,
                                  16, 1, 19, 1, 20, 1, 23, 2, 30, 1, 33, 2, 36, 1};
            byte[][] spawnRows = new byte[14][];
            spawnRows[0] = new byte[]{2, 3, 0, 16, 0, 0};
            spawnRows[1] = new byte[]{9, 0, 0, 28, 0, 0};
            spawnRows[2] = new byte[]{18, 0, 0};
            spawnRows[3] = new byte[]{4, 0, 0};
            spawnRows[4] = new byte[]{36, 0, 0};
            spawnRows[5] = new byte[]{12, 0, 0};
            spawnRows[6] = new byte[]{21, 0, 0};
            spawnRows[7] = new byte[]{6, 0, 0};
            spawnRows[8] = new byte[]{28, 0, 0};
            spawnRows[9] = new byte[]{34, 0, 0};
            spawnRows[10] = new byte[]{8, 0, 0, 18, 0, 0};
            spawnRows[11] = new byte[]{3, 0, 0};
            spawnRows[12] = new byte[]{14, 0, 0, 23, 0, 0};
            spawnRows[13] = new byte[]{7, 0, 0};
            spawnData = spawnHeader;
            spawnTable = spawnRows;
        } else if (level == 6) {
            player.start(13696, 1792, 6);
            byte[] spawnHeader = {2, 2, 3, 1, 5, 2, 12, 4, 16, 2, 22, 4, 31, 2,
                                  33, 4, 35, 1, 39, 2, 43, 3, 51, 2, 53, 3, 55, 1};
            byte[][] spawnRows = new byte[14][];
            spawnRows[0] = new byte[]{2, 2, 0, 54, 2, 0};
            spawnRows[1] = new byte[]{15, 0, 0};
            spawnRows[2] = new byte[]{8, 0, 0, 38, 0, 0};
            spawnRows[3] = new byte[]{19, 0, 0, 34, 0, 0, 41, 0, 0, 52, 1, 0};
            spawnRows[4] = new byte[]{5, 0, 0, 47, 0, 0};
            spawnRows[5] = new byte[]{8, 0, 0, 16, 0, 0, 37, 0, 0, 56, 0, 0};
            spawnRows[6] = new byte[]{14, 0, 0, 39, 0, 0};
            spawnRows[7] = new byte[]{8, 0, 0, 23, 0, 0, 31, 0, 0, 53, 0, 0};
            spawnRows[8] = new byte[]{47, 0, 0};
            spawnRows[9] = new byte[]{16, 0, 0, 36, 0, 0};
            spawnRows[10] = new byte[]{21, 0, 0, 45, 0, 0, 56, 0, 0};
            spawnRows[11] = new byte[]{19, 0, 0, 57, 0, 0};
            spawnRows[12] = new byte[]{30, 0, 0, 45, 0, 0, 57, 0, 0};
            spawnRows[13] = new byte[]{37, 0, 0};
            spawnData = spawnHeader;
            spawnTable = spawnRows;
        } else if (level == 7) {
            player.start(12928, 8192, 6);
            byte[] spawnHeader = {12, 2, 17, 1, 27, 1, 33, 2, 48, 1};
            byte[][] spawnRows = new byte[5][];
            spawnRows[0] = new byte[]{14, 0, 0, 26, 0, 0};
            spawnRows[1] = new byte[]{36, 0, 0};
            spawnRows[2] = new byte[]{19, 2, 0};
            spawnRows[3] = new byte[]{12, 0, 0, 34, 0, 0};
            spawnRows[4] = new byte[]{12, 0, 0};
            spawnData = spawnHeader;
            spawnTable = spawnRows;
        } else if (level == 8) {
            player.start(7808, 13568, 6);
            byte[] spawnHeader = {16, 1, 21, 1, 25, 1, 27, 1, 31, 1, 43, 1};
            byte[][] spawnRows = new byte[6][];
            spawnRows[0] = new byte[]{51, 0, 0};
            spawnRows[1] = new byte[]{9, 0, 0};
            spawnRows[2] = new byte[]{44, 0, 0};
            spawnRows[3] = new byte[]{30, 1, 0};
            spawnRows[4] = new byte[]{36, 0, 0};
            spawnRows[5] = new byte[]{9, 0, 0};
            spawnData = spawnHeader;
            spawnTable = spawnRows;
        }

        // Reset game state
        fadeTimer = -20;
        // The level opens with the border effect because fadeTimer was just set to -20. The
        // camera snaps onto the player, and every actor in the first view is spawned at once.
        resetActors();
        // Full health is 1024, which fills the HUD bar; magic starts empty.
        player.health = 1024;
        player.magic = 0;
        // Snapping the camera and then force-spawning fills the first view at once; later frames
        // spawn only at the edges.
        cameraSnap = true;
        updateCamera(player.posX, player.posY);
        spawnAroundView(true);
    }

    // Load level map data from resources

    public static final void loadLevelMap(int level) {
        // The map resource holds a big-endian 16-bit width and height, then width*height
        // background bytes and as many foreground bytes, both row-major. Example: a header 00 3C
        // 00 14 gives a 60 by 20 map with 1200 bytes per layer. An error is only logged.
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(
                ResourceLoader.readResource("level" + level + ".map"));
            // Width and height come first because both layer arrays are sized from them.
            mapWidth = is.read() << 8 | (is.read() & 255);
            mapHeight = is.read() << 8 | (is.read() & 255);
            collisionMap = null;
            tileMap = null;
            mapCells = mapWidth * mapHeight;
            byte[] raw = new byte[mapCells];
            collisionMap = new byte[mapHeight][mapWidth];
            is.read(raw);
            for (int y = 0; y < mapHeight; y++)
                for (int x = 0; x < mapWidth; x++)
                    collisionMap[y][x] = raw[y * mapWidth + x];
            tileMap = new byte[mapHeight][mapWidth];
            is.read(raw);
            for (int y = 0; y < mapHeight; y++)
                for (int x = 0; x < mapWidth; x++)
                    tileMap[y][x] = raw[y * mapWidth + x];
            is.close();
            System.out.println("LoadGameWorldMap() OK");
        } catch (Exception e) {
            System.out.println("LoadGameWorldMap() error " + e.getMessage());
        }
    }

    // Level complete: save score, advance level
    public static final void advanceLevel() {
        // Health bonus is 100 at full health 1024 and 50 at 512. The level's best is raised only
        // when combo plus health bonus beats it, and scores[0] is summed again over all levels.
        scores[2] = player.health * 100 >> 10;
        if (levelScores[currentLevel - 1] < scores[1] + scores[2]) {
            levelScores[currentLevel - 1] = scores[1] + scores[2];
        }
        int total = 0;
        for (int i = 0; i < levelScores.length; i++)
            total += levelScores[i];
        scores[0] = total;
        // Both branches go through loading with resultsPending set, which then continues into
        // results.
        currentLevel++;
        // Finishing the last level wraps currentLevel to 1, unlocks every level, and flags the
        // credits. resultsPending makes the loading state continue into the results screen
        // instead of the menu.
        if (currentLevel > GameConfig.levelCount) {
            currentLevel = 1;
            unlockedLevels = GameConfig.levelCount;
            allLevelsCleared = true;
            resultsPending = true;
            setState((byte) 1);
        } else {
            resultsPending = true;
            setState((byte) 1);
        }
        // A new level unlocks only when currentLevel passes the count; after the last level
        // currentLevel is 1, so the count stays at levelCount. Progress is saved at once.
        if (currentLevel > unlockedLevels) unlockedLevels++;
        saveGame();
    }

    //  STATE 8: LOADLEVEL

    public static final void updateLoadLevel() {
        // Same stage timing as updateLoading: sounds at 10, images at 20, map and level setup at
        // 40, play at 50; the bar follows cursor.
        cursor++;
        switch (cursor) {
            case 10: // Load sound assets
                loadSound(0, "1.mid");
                loadSound(1, "2.wav");
                cursor += 9;
                break;
            case 20: { // Load level-specific images
                try {
                    // Tilesets pair up levels 1-2, 3-4, 5-6 and 7-8; offset, 0, 4, 2 and 0 in that
                    // order, is passed to loadImage for the s1 and boss images only.
                    int offset = 0;
                    if (currentLevel < 3)
                        images[12] = ResourceLoader.loadImage(ResourceLoader.readResource("1.pnp"), 0, 0);
                    else if (currentLevel < 5) {
                        offset = 4;
                        images[12] = ResourceLoader.loadImage(ResourceLoader.readResource("2.pnp"), 0, 0);
                    } else if (currentLevel < 7) {
                        offset = 2;
                        images[12] = ResourceLoader.loadImage(ResourceLoader.readResource("3.pnp"), 0, 0);
                    } else if (currentLevel < 9)
                        images[12] = ResourceLoader.loadImage(ResourceLoader.readResource("4.pnp"), 0, 0);

                    images[15] = ResourceLoader.loadImage(ResourceLoader.readResource("ANIM_Stand.pnp"), 0, 0);
                    images[18] = ResourceLoader.loadImage(ResourceLoader.readResource("ANIM_Walk.pnp"), 0, 0);
                    images[38] = ResourceLoader.loadImage(ResourceLoader.readResource("s1.pnp"), 0, offset);
                    images[19] = ResourceLoader.loadImage(ResourceLoader.readResource("ANIM_Attack.pnp"), 0, 0);
                    images[20] = ResourceLoader.loadImage(ResourceLoader.readResource("ANIM_Attack2.pnp"), 0, 0);
                    breakoutImage = ResourceLoader.loadImage(ResourceLoader.readResource("breakOut.pnp"), 0, 0);
                    bloodImage = ResourceLoader.loadImage(ResourceLoader.readResource("blood.pnp"), 0, 0);
                    images[41] = ResourceLoader.loadImage(ResourceLoader.readResource("boom.pnp"), 0, 0);
                    images[14] = ResourceLoader.loadImage(ResourceLoader.readResource("hp.pnp"), 0, 0);
                    images[21] = ResourceLoader.loadImage(ResourceLoader.readResource("ANIM_Hurt.pnp"), 0, 0);
                    images[22] = ResourceLoader.loadImage(ResourceLoader.readResource("ANIM_Run.pnp"), 0, 0);
                    images[23] = ResourceLoader.loadImage(ResourceLoader.readResource("ANIM_Break.pnp"), 0, 0);
                    images[72] = ResourceLoader.loadImage(ResourceLoader.readResource("wl.pnp"), 0, 0);
                    images[73] = ResourceLoader.loadImage(ResourceLoader.readResource("attackCounter.pnp"), 0, 0);
                    images[74] = ResourceLoader.loadImage(ResourceLoader.readResource("number.pnp"), 0, 0);
                    images[42] = ResourceLoader.loadImage(ResourceLoader.readResource("boss0_0.pnp"), 0, offset);
                    images[43] = ResourceLoader.loadImage(ResourceLoader.readResource("boss0_1.pnp"), 0, offset);
                    images[44] = ResourceLoader.loadImage(ResourceLoader.readResource("boss0_2.pnp"), 0, offset);
                    images[45] = ResourceLoader.loadImage(ResourceLoader.readResource("boss0_3.pnp"), 0, offset);
                    images[46] = ResourceLoader.loadImage(ResourceLoader.readResource("boss0_4.pnp"), 0, offset);
                    images[47] = ResourceLoader.loadImage(ResourceLoader.readResource("boss0_5.pnp"), 0, offset);
                    images[48] = ResourceLoader.loadImage(ResourceLoader.readResource("boss0_6.pnp"), 0, offset);
                    images[49] = ResourceLoader.loadImage(ResourceLoader.readResource("item.pnp"), 0, 0);
                } catch (Exception e) {}
                cursor += 9;
                break;
            }
            case 30:
                cursor += 9;
                break;
            case 40: // Load map and start the level
                // The map must be loaded and the tables set up before startLevel. updateCamera
                // clamps against mapWidth and mapHeight, and spawnAroundView(true) spawns actors
                // from actorTypes.
                loadLevelMap(currentLevel);
                GameConfig.setupActorTypes(currentLevel);
                GameConfig.setupLevelMask(currentLevel);
                // Fresh queue arrays are made for each level load.
                initSpriteQueue();
                startLevel(currentLevel);
                cursor += 9;
                break;
            case 50:
                setState((byte) 9); // gameplay
                break;
        }
    }

    /**
     * Same caption and progress bar as drawLoading.
     */
    public static final void drawLoadLevel(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(menuFont);
        g.drawString(GameConfig.menuTexts[14], GameConfig.screenWidth >> 1,
                     (GameConfig.screenHeight >> 1) - lineHeight, Graphics.TOP | Graphics.HCENTER);
        int barStep = (GameConfig.screenWidth - 20) / 50;
        int barW = cursor * barStep;
        int barX = 10 + ((GameConfig.screenWidth - 20) % 50 >> 1);
        g.drawLine(barX, GameConfig.screenHeight >> 1, barX + barStep * 50, GameConfig.screenHeight >> 1);
        g.drawLine(barX, (GameConfig.screenHeight >> 1) + 2, barX + barStep * 50,
                   (GameConfig.screenHeight >> 1) + 2);
        g.fillRect(barX, GameConfig.screenHeight >> 1, barW, 2);
    }

    //  Cleanup

    public static final void unloadGameAssets() {
        // Entering the level loader drops every image, menu art included, and the sound players;
        // cursor 7 starts the progress count.
        cursor = 7;
        releasePlayers();
        for (int i = 0; i < 80; i++) images[i] = null;
        System.gc();
    }

    // Audio system

    public static final void loadSound(int slot, String resName) {
        // Creates a player from a resource, choosing the content type from the file extension:
        // "mid" gives MIDI and anything else WAV. Any failure leaves the slot as it was.
        try {
            String ext = resName.substring(resName.indexOf(".") + 1);
            System.out.println("sound type = " + ext);
            players[slot] = Manager.createPlayer(
                new ByteArrayInputStream(ResourceLoader.readResource(resName)),
                ext.equals("mid") ? "audio/midi" : "audio/x-wav");
            // A player that came back prefetched releases its resources until it is played.
            if (players[slot].getState() == Player.PREFETCHED) {
                players[slot].deallocate();
            }
        } catch (Exception e) {}
    }

    /**
     * Plays a slot only while sound is enabled, starting from media time 1; any failure is
     * ignored.
     */
    public static final void playSound(int slot, boolean loop) {
        if (!soundEnabled) return;
        try {
            // The missing breaks are deliberate: an unrealized player is realized, prefetched and
            // started, and a realized one is prefetched and started. A started player is left
            // alone, so a sound that is still playing is not restarted.
            switch (players[slot].getState()) {
                case Player.UNREALIZED:
                    players[slot].realize();
                case Player.REALIZED:
                    players[slot].prefetch();
                case Player.PREFETCHED:
                    players[slot].setMediaTime(1L);
                    players[slot].start();
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Stops a slot if it holds a player; a failing stop is ignored.
     */
    public static final void stopSound(int slot) {
        if (players[slot] != null) {
            try {
                players[slot].stop();
            } catch (Exception e) {}
        }
    }

    /**
     * Stops both slots.
     */
    public static final void stopAllSounds() {
        for (int i = 0; i < 2; i++) stopSound(i);
    }

    /**
     * Stops and closes both players and empties the slots so the next level load creates new ones.
     */
    public static final void releasePlayers() {
        stopAllSounds();
        for (int i = 0; i < 2; i++) {
            if (players[i] != null) {
                try { players[i].close(); } catch (Exception e) {}
            }
            players[i] = null;
        }
        System.gc();
    }

    // RecordStore persistence
    public static final boolean saveOptions() {
        // The store is deleted first, so opening recreates it empty and the single one-byte record
        // is added fresh: 1 for sound on, 0 for off. Returns false on any store error.
        deleteStore("OPTIONRMS");
        byte[] data = new byte[1];
        data[0] = (byte)(soundEnabled ? 1 : 0);
        try {
            RecordStore store = RecordStore.openRecordStore("OPTIONRMS", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the one-byte options record; a missing store, a missing record or empty data turns
     * sound on and returns false.
     */
    public static final boolean loadOptions() {
        boolean fallback = false;
        try {
            RecordStore store = RecordStore.openRecordStore("OPTIONRMS", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            if (data.length >= 1) {
                soundEnabled = data[0] == 1;
            } else {
                fallback = true;
            }
        } catch (Exception e) {
            fallback = true;
        }
        if (fallback) {
            soundEnabled = true;
            return false;
        }
        return true;
    }

    /**
     * Writes unlockedLevels, the total score and each level's best as 4-byte big-endian values, 8
     * + 4 * levelCount bytes in all (40 with 8 levels), after deleting the old store so the record
     * is added fresh.
     */
    public static final boolean saveGame() {
        // Save unlocked levels and scores
        deleteStore("TommyGame");
        byte[] data = new byte[8 + GameConfig.levelCount * 4];
        int offset = 0;
        writeInt(unlockedLevels, data, offset); offset += 4;
        writeInt(scores[0], data, offset); offset += 4;
        for (int i = 0; i < GameConfig.levelCount; i++) {
            writeInt(levelScores[i], data, offset);
            offset += 4;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("TommyGame", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the record written by saveGame. A record shorter than that layout, or any store error,
     * resets progress to level 1 with zero scores and returns false.
     */
    public static final boolean loadGame() {
        boolean fallback = false;
        try {
            RecordStore store = RecordStore.openRecordStore("TommyGame", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            if (data.length >= 8 + GameConfig.levelCount * 4) {
                int offset = 0;
                unlockedLevels = readInt(data, offset); offset += 4;
                scores[0] = readInt(data, offset); offset += 4;
                for (int i = 0; i < GameConfig.levelCount; i++) {
                    levelScores[i] = readInt(data, offset);
                    offset += 4;
                }
            } else {
                fallback = true;
            }
        } catch (Exception e) {
            fallback = true;
        }
        if (fallback) {
            currentLevel = 1;
            unlockedLevels = 1;
            scores[0] = 0;
            for (int i = 0; i < GameConfig.levelCount; i++)
                levelScores[i] = 0;
            return false;
        }
        return true;
    }

    /**
     * Returns false when the store cannot be deleted, such as when it does not exist yet.
     */
    public static final boolean deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Big-endian: 0x01020304 becomes bytes 01 02 03 04. Each byte cast keeps only the low 8 bits,
     * so the sign extension of the top shift has no effect.
     */
    public static final void writeInt(int value, byte[] buf, int offset)
    {
        buf[offset]     = (byte)((value & 0xFF000000) >> 24);
        buf[offset + 1] = (byte)((value & 0x00FF0000) >> 16);
        buf[offset + 2] = (byte)((value & 0x0000FF00) >> 8);
        buf[offset + 3] = (byte)(value & 0xFF);
    }

    /**
     * Inverse of writeInt: each byte is masked with 255 to undo sign extension before shifting.
     * Example: FF FF FF FE reads back as -2.
     */
    public static final int readInt(byte[] buf, int offset)
    {
        return (buf[offset + 3] & 255) |
               (buf[offset + 2] & 255) << 8 |
               (buf[offset + 1] & 255) << 16 |
               (buf[offset] & 255) << 24;
    }
}
