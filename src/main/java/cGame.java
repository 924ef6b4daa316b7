/*
 * Runs a rhythm game on one MIDP canvas. Each paint call advances a frame counter and a beat
 * clock, then steps a numbered state machine; its enter, update and exit handlers load resources,
 * draw the frame and read the keys latched by keyPressed and keyReleased. paint queues run()
 * through callSerially, and run() asks for the next repaint once about 62 ms have passed since the
 * previous frame, so drawing, beat timing and game logic all run on one thread. All state is
 * static and shared between handlers. setState only records the wanted state, and the switch
 * happens at the start of the next stateUpdate. Sprites, strings, level maps and tunes come from
 * jar resources, and options, progress and high scores live in one record of the FBnB record
 * store.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game canvas: a J2ME game-loop canvas that runs the state machine,
 * the rhythm timing, the menus and the level, and repaints itself through
 * {@link #run()}.
 */
public final class cGame extends Canvas implements Runnable {

    // ----- Core state -----
    public static int screenWidth = 176; // switched between 176 (in game) and 208
    /**
     * Gives access to application properties, platformRequest and notifyDestroyed.
     */
    private static MIDlet midlet;
    /**
     * Set to the canvas Graphics in each paint before the state handlers run. Every draw helper
     * writes through it, so they are only called from within paint.
     */
    private static Graphics graphics;
    /**
     * Set by the constructor from the ms-demoMode property. It makes the constructor swap menus 0
     * and 8 for their demo variants.
     */
    private static boolean demoMode;
    /**
     * Kept only when ms-demoMode is 2. It is opened with platformRequest from the menu text or
     * story states, and cleared when the player declines on the demo end screen.
     */
    private static String demoUrl;
    /**
     * Kept only when ms-upSell is 2. It is opened from the menu text state when options[6] is 5.
     */
    private static String partnerUrl; // up-sell URL
    /**
     * Time of the last vibrate call. Further vibration is skipped until 275 ms have passed, so one
     * 250 ms buzz ends before the next starts.
     */
    private static long lastVibrateTime;
    /**
     * Counts paint calls. It drives free-running animation, the menu backdrop scroll, HUD shaking
     * and the pacing test in inputHandle.
     */
    private static int gameFrame;
    private static long lastFrameTime; // time of the last frame, used for frame pacing
    private static Image m_imgOffscreen; // offscreen bitmap
    /**
     * Graphics of m_imgOffscreen, 208 by OFFSCREEN_HEIGHT pixels. The menu backdrop tiles a
     * pattern into it, and the level reuses the same buffer as a wrapping cache of tile rows, so
     * the two uses never run at the same time.
     */
    private static Graphics m_oOffscreenGC;
    /**
     * Created lazily by getPauseAlert and shown by hideNotify. Its Ok command puts the game canvas
     * back on the display.
     */
    public static Alert m_oAlertPause;
    public static Command m_oCommandOk;
    /**
     * Set just before the demo URL is opened from the menu text screen, so the hideNotify that
     * follows does not show the pause alert.
     */
    public static boolean skipPauseAlert_b = false;
    private static boolean special; // debug mode from the "special" app property

    // ----- Input -----
    private static int inputState;
    /**
     * inputState holds the keys held right now, set and cleared through maskOfKey. This complement
     * is taken in inputUpdate, and inputOFF copies it into inputPressed so the next frame can tell
     * which keys were up.
     */
    private static int inputStateNOT;
    /**
     * Keys that went down since the previous frame. The value is only meaningful while stateUpdate
     * runs the handlers.
     */
    private static int inputPressed;
    private static int inputReleased;

    private static final short[] sine;

    // ----- Sound -----
    private static Player soundPlayer;
    /**
     * Id and one-character resource name of the tune last created by soundInitialize. soundPlay
     * uses them to rebuild the player after soundStop has closed it.
     */
    private static int soundLoadedId;
    private static char soundLoadedName;
    /**
     * Set when the canvas is hidden or when paint restarts stopped music. The next soundPlay then
     * waits 200 ms once before starting.
     */
    private static boolean soundResumeDelay_b;
    private static final Player[] soundPlayers;
    /**
     * Id given to the last successful soundPlay, or -1 when stopped or muted. stateMenuEnter reads
     * it so running menu music is not restarted.
     */
    private static int soundPlayingId;

    // ----- Sprites and strings -----
    private static final Image[] spriteImages;
    /**
     * Both arrays are indexed by sprite slot. As used below, the slots hold: 0 logo, 1 font, 2
     * menu backdrop, 3 menu wheel and softkeys, 4 HUD, 5 player with splash and effects, 6 stage
     * intro, 7 fade patterns, and 8 the current level's objects.
     */
    private static final short[][] spriteFrames; // 7 shorts per frame: x, y, w, h, transform, offset x, offset y
    /**
     * The 88 strings of the chosen language, each a run of glyph codes. In them 255 is a breakable
     * space, 254 a fixed blank and 253 a line break; 252 also ends a line and forces a page break
     * in stringWrap.
     */
    private static byte[][] strings;
    /**
     * 0 means no fade and 4 a black screen. fadeIn counts it down and fadeOut counts it up.
     */
    private static int fadeStep;

    // ----- Beat timing -----
    private static final int[] beatTolerance; // beat tolerance per difficulty
    /**
     * Beats per 960 frames as set by setFrameRate, clamped to 1..960.
     */
    private static int beatRate;
    /**
     * Frames per beat, 960 / beatRate, so the rate of 60 used everywhere gives 16.
     */
    private static int beatPeriod;
    /**
     * Frames since the current beat. It is 0 on the beat frame, which is when scroll, objects and
     * jumps take their step.
     */
    private static int beatElapsed;
    /**
     * Frames left until the next beat. It reaches 0 on the frame before beatElapsed returns to 0.
     */
    private static int beatRemaining;
    private static int beatTick; // 1 on the beat frame, used for blinking graphics
    /**
     * True while a key press counts as on the beat; see beatUpdate.
     */
    private static boolean beatWindowOpen_b;
    /**
     * Frames after a beat that still count as on it. playerUpdate also starts the jump when
     * beatElapsed equals this value.
     */
    private static int beatAfterWindow;
    /**
     * Frames before a beat that already count as on it.
     */
    private static int beatBeforeWindow;

    // ----- Save data -----
    private static byte[] saveData;
    /**
     * saveData is 106 bytes. Byte 0 holds packed options and byte 1 lives and level. Bytes 2..5
     * hold the total score and byte 6 the unlocked level count. Then come 3-byte high scores for
     * levels -1..9 times three difficulties, 11 * 3 * 3 = 99 bytes. A savedLevel of 10 or more,
     * such as the default 15, means there is no game to continue.
     */
    private static int savedDifficulty;
    private static int savedLives;
    private static int savedLevel;
    private static int savedScore;

    // ----- State machine -----
    private static int previousState;
    /**
     * State numbers follow the handlers in stateUpdate: 0 logo, 1 language, 2 title, 3 menu, 4
     * menu text, 5 stage intro, 6 game, 7 pause, 8 stage clear, 9 game over, 10 story, 11 ending,
     * 12 exit.
     */
    private static int currentState;
    private static int nextState;
    /**
     * Per-state step, page or level counter, set by each enter handler that uses it.
     */
    private static int stateCounter;
    /**
     * Per-state switch. In play it means the countdown is over, and in the intro whether to go on
     * to play rather than pause. On the story and ending screens it means the screen is still
     * showing, and on the menu text screen that the panel is closing.
     */
    private static boolean stateFlag_b;
    /**
     * Title and wrapped pages for the menu text, story and stage clear screens. They are cleared
     * on exit, and a null textPages makes the menu text screen show high scores.
     */
    private static byte[] textTitle;
    private static short[] textPages;

    /**
     * The 208 screen rows plus one extra 16-pixel tile row, so the tile cache can hold every row
     * that is partly on screen.
     */
    private static final int OFFSCREEN_HEIGHT;
    // 0 sound off, 1 vibration off, 2 language, 3 difficulty, 4 level, 5 game mode, 6 text screen
    private static final byte[] options;
    // 4 bytes per item: label, icon, flags and value count, option index or assignment
    private static final byte[] menuItems;
    // per menu: title string id, then item ids
    private static final byte[][] menus;

    // ----- Menu -----
    private static int menuY;
    /**
     * Title logo y that menuY slides toward: 26 in the menu state and 78 elsewhere.
     */
    private static int menuTargetY;
    /**
     * Centre y of the item wheel.
     */
    private static int menuCenterY;
    private static int menuCurrent;
    /**
     * Stack of earlier menu indices, 4 bits each, with the top in the low nibble. Root menus start
     * with the stack's low nibble equal to the current menu, which is the test for offering back.
     */
    private static int menuStack;
    /**
     * Flags byte of the chosen item, run once the wheel has closed; 0 when nothing is pending.
     */
    private static int menuAction;
    private static int menuSelection;
    /**
     * Wheel angle in 256ths of a turn, adjusted each frame until the selected item sits at the
     * top.
     */
    private static int menuRotation;
    /**
     * Drives the open and close animation: 0..256 while opening, 256 when open, and 256..512 while
     * closing before menuAction runs.
     */
    private static int menuRadius;
    /**
     * Wrapped help for the selected item. It is built lazily and dropped whenever the wheel is not
     * idle or an option value changes.
     */
    private static short[] menuHelpText;

    // ----- Panel -----
    private static int panelMinHeight;
    /**
     * The heights and y centres are animated by panelOpen and panelClose, with panelY moving
     * between panelBaseY and panelTargetY.
     */
    private static int panelMaxHeight;
    private static int panelHeight;
    private static int panelBaseY;
    private static int panelTargetY;
    private static int panelY;

    // ----- Level -----
    private static final int PLAYFIELD_OFFSET_X;
    /**
     * Head node of each draw layer's list in drawList, -1 when the layer is empty.
     */
    private static final short[] layerHeads;
    /**
     * Hint box corner, (176 - 168) / 2 = 4 for both x and y, computed with the in-game width.
     */
    private static final int HINT_X;
    private static final int HINT_Y;
    private static int lives;
    /**
     * 0..6 segments. A hit at 0 costs a life and refills the energy.
     */
    private static int energy;
    /**
     * Sum of finished levels' scores. The stage clear screen moves the current level's score into
     * it.
     */
    private static int totalScore;
    private static int score;
    /**
     * Next score that grants a life, raised by 20000 each time it is passed.
     */
    private static int nextLifeScore;
    private static short[] drawList; // nodes of 3 shorts: bottom, next node, object index
    /**
     * Wrapped hint pages, set only on the first level. inputHandle shows them after an off-beat
     * press.
     */
    private static short[] tutorialText;
    /**
     * Frames the hint stays up, 48 after each triggering press.
     */
    private static int tutorialTimer;
    private static int tutorialPage;

    // ----- Background -----
    private static int backgroundRows;
    /**
     * backgroundRows counts 16-pixel tile rows of 11 tiles each. The two thresholds are tile
     * indices: a tile at or above one hurts, the first applying while landed and the second in the
     * air.
     */
    private static int tileHazardLanded;
    private static int tileHazardAir;
    private static Image tilesImage;
    private static byte[] tileTransforms;
    private static byte[] tileIndices;
    /**
     * Row range [start, end) last rendered into the offscreen buffer. backgroundDraw compares it
     * with the view each frame.
     */
    private static int drawnRowStart;
    private static int drawnRowEnd;
    /**
     * Scroll position in 32-pixel rows, which is two tile rows. It drops by one each beat.
     */
    private static int scrollRowStart;
    private static int scrollRow;
    /**
     * Pixel y of the top of the view in map space.
     */
    private static int scrollY;

    // ----- Foreground objects -----
    private static byte[] objectTypes;
    /**
     * objectTypes holds 3 bytes per type: base sprite frame, animation (frame count in the low
     * nibble, frames per step in the high nibble) and flags. The swap values are type ids already
     * shifted to bits 26..30.
     */
    private static int objectSwapFrom;
    private static int objectSwapTo;
    /**
     * The first int of each object packs these fields: bit 31 collected, bits 26..30 type, 16..25
     * row, 13..15 column, 9..12 animation frame, bit 8 animation stopped, 4..7 motion kind and
     * 0..3 motion phase. x and y are in 1/256 pixels.
     */
    private static int[] objects; // 3 ints per object: flags, x, y
    /**
     * Active window [objectsFirst, objectsEnd) of int offsets. It starts empty at the array end
     * and slides toward index 0 as the view scrolls up.
     */
    private static int objectsFirst;
    private static int objectsEnd;

    // ----- Player -----
    private static final int[] startingLives; // starting lives per difficulty
    /**
     * Consecutive on-beat presses made on beat tick frames. Once it reaches 5, hudDraw turns on
     * comboBonus_b.
     */
    private static int beatCombo;
    /**
     * Doubles every scoreAdd award and absorbs the next hit in place of energy. It is lost on an
     * off-beat press or a hit.
     */
    private static boolean comboBonus_b;
    /**
     * gameFrame of the last gameplay press, used by the pacing test and the combo display.
     */
    private static int lastInputFrame;
    /**
     * Whether the last press was on the beat; it chooses between the HUD bar's pulse and its
     * shake.
     */
    private static boolean inputOnBeat_b;
    /**
     * Frames of invulnerability left after a hit, starting at 48.
     */
    private static int invincibleTimer;
    private static int playerTargetColumn;
    private static int playerTargetRow;
    /**
     * Position in 1/256 pixels; x >> 12 and y >> 12 give the 16-pixel tile under it.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Set by an action key on the beat. It lets the player touch pickups and some hazard kinds
     * until the jump frames finish.
     */
    private static boolean playerAction_b;
    /**
     * Frames since the last jump frame change; the jump frame advances every second frame.
     */
    private static int jumpFrameCounter;
    private static int playerFrame; // 3 when landed

    // ----- HUD and effects -----
    private static final int HUD_LIVES_ICON_X;
    private static final int HUD_LIVES_TEXT_X;
    private static final int HUD_ENERGY_X;
    private static final short[] effects; // 4 entries of frame, x, y
    /**
     * 4 means no splash. Otherwise it is frame 0..3 of the pickup splash, drawn at splashX,
     * splashY in screen coordinates.
     */
    private static int splashFrame;
    private static int splashX;
    private static int splashY;
    /**
     * Ring indices for effects. effectWrite is -1 when the ring is empty, else the next slot to
     * fill; effectRead is the oldest live slot.
     */
    private static int effectWrite;
    private static int effectRead;

    /**
     * RGB the logo box fades to from white over the first 8 logo frames.
     */
    private static final byte[] LOGO_COLOR;
    /**
     * x, y pairs of the three clouds in the stage intro scene.
     */
    private static final int[] CLOUD_POSITIONS;
    /**
     * Earliest time the stage intro may start its fade out, 2.5 s after the intro was entered.
     */
    private static long levelIntroEndTime;
    /**
     * While set, paint holds back the music until 3 s after musicRestartTime. The intro and pause
     * keep pushing that time forward.
     */
    public static boolean musicRestartPending;
    private static long musicRestartTime;
    /**
     * beatElapsed when play stopped. After a resume the countdown ends on this beat, so the beat
     * phase matches the one before the pause.
     */
    private static int pausedBeat;
    // 0..2 object type, 3..5 total, 6..8 collected, 9..11 counted
    private static final byte[] levelResults;
    /**
     * 176 - 20 = 156 pixels of story text width.
     */
    private static final int STORY_TEXT_WIDTH;
    /**
     * Top y of the story title, chosen so the title and the text are centred together.
     */
    private static int storyTextY;
    private static Image endingImage;

    static {
        // One full period in 256 entries: 0..127 rise to 256 at entry 64 and fall back to 0, and
        // 128..255 repeat them negated.
        sine = new short[]{0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126,
                132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220,
                223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
                256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239, 237, 234, 231, 229, 226,
                223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157, 152, 147, 142, 137,
                132, 126, 121, 115, 109, 104, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0, -6, -13,
                -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121, -126,
                -132, -137, -142, -147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206,
                -209, -213, -216, -220, -223, -226, -229, -231, -234, -237, -239, -241, -243, -245, -247, -248, -250,
                -251, -252, -253, -254, -255, -255, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -251,
                -250, -248, -247, -245, -243, -241, -239, -237, -234, -231, -229, -226, -223, -220, -216, -213, -209,
                -206, -202, -198, -194, -190, -185, -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132,
                -126, -121, -115, -109, -104, -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13,
                -6};
        soundPlayer = null;
        soundLoadedId = -1;
        soundResumeDelay_b = false;
        soundPlayers = new Player[3];
        soundPlayingId = -1;
        spriteImages = new Image[9];
        spriteFrames = new short[9][];
        // Frames per beat that count as on the beat: 8, 6 and 4 for difficulty 0, 1 and 2.
        beatTolerance = new int[]{8, 6, 4};
        // -1 makes the first stateUpdate see a change and run the enter handler of state 0.
        previousState = -1;
        currentState = -1;
        nextState = -1;
        OFFSCREEN_HEIGHT = 224;
        options = new byte[7];
        menuItems = new byte[]{55, 14, 86, 5, 30, 15, 90, 85, 47, 16, 66, 0, 31, 17, 69, 0, 49, 18, 65, 0, 46, 39, 96, 0, 62,
                23, -84, 0, 50, 12, 2, 0, 57, 32, 2, 1, 41, 31, 68, 0, 29, 38, 67, 0, 22, 21, 96, 0, 62, 23, -76, 54,
                35, 7, 112, 2, 36, 6, 112, 18, 37, 8, 112, 34, 40, 9, 112, 50, 38, 10, 112, 66, 39, 11, 112, 82, 33, 37,
                52, 22, 20, 36, 52, 38, 45, 19, -41, 5, 23, 20, -75, 21, 32, 22, 52, 6, 25, 28, 58, 3, 26, 29, 58, 19,
                27, 30, 58, 35, 23, 15, 96, 0, 44, 51, 73, 0, 62, 23, -93, 0, 54, 15, 37, 0, 24, 28, 3, 3, 53, 40, -127,
                4, 52, 12, 50, 0, 51, 13, 50, 16, 2, 7, 92, 2, 3, 6, 92, 18, 4, 8, 92, 34, 7, 9, 92, 50, 5, 10, 92, 66,
                6, 11, 92, 82, 12, 35, 52, 70, 19, 15, 58, 101, 44, 51, 78, 0, 62, 23, -70, -123, 18, 18, 79, 0, 62, 23,
                -70, -107, 10, 34, 52, 86};
        menus = new byte[][]{{44, 0, 1, 2, 3, 4}, {49, 5, 6}, {47, 7, 8, 9, 10, 11}, {29, 5, 12},
                {41, 13, 14, 15, 16, 17, 18}, {31, 19, 20, 11}, {55, 22, 21, 23, 11}, {45, 24, 25, 26, 11},
                {48, 27, 7, 8, 28, 4}, {44, 5, 29}, {30, 32, 30, 23, 11, 31}, {-1, 35, 36, 37, 38, 39, 40},
                {-1, 33, 34}, {55, 21, 23, 11}, {44, 5, 44}, {18, 5, 46}, {44, 41, 42, 2, 3, 4},
                {44, 0, 1, 47, 2, 3, 4}, {44, 41, 42, 47, 2, 3, 4}, {48, 27, 7, 8, 43, 45}};
        // These constants are computed while screenWidth is still 176, so they keep the in-game
        // width even when paint later switches screenWidth to 208. The play field offset is (176 -
        // 128) << 7 = 6144, that is 24 pixels in the 1/256-pixel position units.
        PLAYFIELD_OFFSET_X = screenWidth - 128 << 7;
        layerHeads = new short[3];
        HINT_X = (screenWidth - 168) / 2;
        HINT_Y = HINT_X;
        // Lives at the start of a campaign for difficulty 0, 1 and 2.
        startingLives = new int[]{4, 2, 0};
        // HUD x positions: 145 for the lives icon, 165 for the lives number and 171 for the energy
        // bar.
        HUD_LIVES_ICON_X = screenWidth - 5 - 12 - 5 - 9;
        HUD_LIVES_TEXT_X = screenWidth - 5 - 6;
        HUD_ENERGY_X = screenWidth - 5;
        effects = new short[12];
        LOGO_COLOR = new byte[]{-100, 0, 16};
        CLOUD_POSITIONS = new int[]{20, 45, 130, 60, 40, 125};
        musicRestartPending = false;
        levelResults = new byte[12];
        STORY_TEXT_WIDTH = screenWidth - 20;
    }

    /**
     * Builds the alert and its Ok command once and reuses them. The alert stays up until Ok is
     * pressed, which puts the game canvas held by AppContext back on the display.
     */
    private static Alert getPauseAlert() {
        if (m_oAlertPause == null) {
            m_oAlertPause = new Alert(null, "Game Paused", null, AlertType.ALARM);
            if (m_oCommandOk == null) {
                m_oCommandOk = new Command("Ok", Command.OK, 1);
            }
            m_oAlertPause.addCommand(m_oCommandOk);
            m_oAlertPause.setCommandListener(new CommandListener() {
                public final void commandAction(Command command, Displayable displayable) {
                    // Both checks tie the listener to this alert's own command.
                    if (command == cGame.m_oCommandOk && displayable == cGame.m_oAlertPause) {
                        AppContext.s_oDisplay.setCurrent(AppContext.s_oGame);
                    }
                }
            });
            m_oAlertPause.setTimeout(Alert.FOREVER);
        }
        return m_oAlertPause;
    }

    /**
     * Reads the demo and up-sell properties, picks the menu variants they need, resets input and
     * the beat clock, and queues the logo state. Nothing is drawn until the first paint.
     */
    public cGame(MIDlet m) {
        midlet = m;
        checkDebugMode();

        // Mode 2 keeps the URL and mode 1 sets the flag but drops the URL. A missing URL, any
        // other number or an unparsable value leaves the flag off.
        String demoModeString = midlet.getAppProperty("ms-demoMode");
        if (demoModeString != null) {
            demoUrl = midlet.getAppProperty("ms-demoUrl");
            if (demoUrl != null) {
                try {
                    int mode = Integer.parseInt(demoModeString);
                    if (mode == 2) {
                        demoMode = true;
                    } else if (mode == 1) {
                        demoMode = true;
                        demoUrl = null;
                    }
                } catch (Throwable e) {
                    System.err.println("Exception in the cGame constructor: " + e);
                }
            }
        }

        boolean upSell = false;
        String upSellString = midlet.getAppProperty("ms-upSell");
        if (upSellString != null) {
            partnerUrl = midlet.getAppProperty("ms-upSellUrl");
            if (partnerUrl != null) {
                try {
                    int mode = Integer.parseInt(upSellString);
                    if (mode == 2) {
                        upSell = true;
                    } else if (mode == 1) {
                        upSell = true;
                        partnerUrl = null;
                    }
                } catch (Throwable e) {
                    System.err.println("Exception in the cGame constructor: " + e);
                }
            }
        }

        // Menu 0 is replaced by 18, 16 or 17, and the pause menu 8 by 19. Since menus is static,
        // the change lasts as long as the class.
        if (demoMode) {
            if (upSell) {
                menus[0] = menus[18];
            } else {
                menus[0] = menus[16];
            }
            menus[8] = menus[19];
        } else if (upSell) {
            menus[0] = menus[17];
        }

        inputReset();
        // options[3] is still 0 here, so the first beat window uses the widest tolerance.
        setFrameRate(60);
        setFullScreenMode(true);
        // Only records the state; the logo is entered on the first paint.
        setState(0);
    }

    private static final void checkDebugMode() {
        // Enables the debug keys in stateGameUpdate only when the special property is exactly
        // debug.
        special = "debug".equals(midlet.getAppProperty("special"));
    }

    // ------------------------------------------------------------------------
    // LOW LEVEL INPUT ROUTINES
    // ------------------------------------------------------------------------
    private static final void inputReset() {
        // No key counts as held, pressed or released afterwards.
        inputState = 0;
        inputStateNOT = ~inputState;
        inputPressed = 0;
        inputReleased = 0;
    }

    private static final void inputUpdate() {
        // Runs at the start of stateUpdate. inputOFF left inputPressed holding the keys that were
        // up and inputReleased those that were down, so masking with the current keys keeps only
        // keys that went down or came up since then. For example, bit 16 up last frame and held
        // now survives in inputPressed. A press and release that both fall between two frames is
        // never seen.
        inputStateNOT = ~inputState;
        inputPressed &= inputState;
        inputReleased &= inputStateNOT;
    }

    private static final void inputOFF() {
        // Runs after the state handlers and arms the edge detection for the next inputUpdate.
        inputPressed = inputStateNOT;
        inputReleased = inputState;
    }

    // Maps a key code to its bit in the input mask.
    private static int maskOfKey(int key) {
        // Negative codes -1..-11 map to bits 1..256, leaving out codes the switch does not list.
        // Digits 0..9 map to 512..262144, # to 524288 and * to 1048576, and other codes give 0 and
        // are ignored. The masks used elsewhere combine these: 0x140 is -7 and -11, 0x112404 is
        // -3, 1, 4, 7 and *, 0xc9008 is -4, 3, 6, 9 and #, and 0x24a30 is -5, -6, 0, 2, 5 and 8.
        switch (key) {
            case -11:
                return 256;
            case -8:
                return 128;
            case -7:
                return 64;
            case -6:
                return 32;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 1048576;
            case KEY_NUM0:
                return 512;
            case KEY_NUM1:
                return 1024;
            case KEY_NUM2:
                return 2048;
            case KEY_NUM3:
                return 4096;
            case KEY_NUM4:
                return 8192;
            case KEY_NUM5:
                return 16384;
            case KEY_NUM6:
                return 32768;
            case KEY_NUM7:
                return 65536;
            case KEY_NUM8:
                return 131072;
            case KEY_NUM9:
                return 262144;
            default:
                return 0;
        }
    }

    public final void keyPressed(int key) {
        inputState |= maskOfKey(key);
    }

    public final void keyReleased(int key) {
        inputState &= ~maskOfKey(key);
    }

    private static final int max(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    private static final int sine(int angle) {
        // Masking with 0xff wraps any angle, negative ones too, into one turn; sine(-64) reads
        // entry 192, which is -256.
        return sine[angle & 0xff];
    }

    private static final int cosine(int angle) {
        // A quarter turn ahead of sine; cosine(0) reads entry 64, which is 256.
        return sine[angle + 64 & 0xff];
    }

    // ------------------------------------------------------------------------
    // SOUND
    // ------------------------------------------------------------------------
    private static final void soundInitialize(int id, char name) {
        // With sound off no player is created, and soundPlay returns before it would use one.
        if (options[0] != 0) {
            return;
        }
        // Only one player exists at a time. The old one is stopped, freed and closed before the
        // new tune is loaded.
        if (soundPlayer != null) {
            if (soundPlayer.getState() == Player.STARTED) {
                try {
                    soundPlayer.stop();
                } catch (MediaException e) {
                    System.err.println("Exception in cGame.sSoundInitialize: " + e);
                }
            }
            soundPlayer.deallocate();
            soundPlayer.close();
            soundPlayer = null;
        }
        try {
            // Loads /<name>.mid, where name is one character. The menu passes 'n', stage clear
            // 'm', game over 'l', and the level the digit of its number.
            soundPlayer = Manager.createPlayer(AppContext.s_oGame.getClass().getResourceAsStream("/" + name + ".mid"),
                    "audio/midi");
            // prefetch is repeated until the player reports PREFETCHED, so a later start needs no
            // loading.
            while (soundPlayer.getState() != Player.PREFETCHED) {
                soundPlayer.prefetch();
            }
            // Recorded only after a successful load.
            soundLoadedId = id;
            soundLoadedName = name;
        } catch (MediaException e) {
            System.err.println("Exception in cGame.sSoundInitialize: " + e);
        } catch (IOException e) {
            System.err.println("Exception in cGame.sSoundInitialize: " + e);
        }
    }

    private static final void soundPlay(int id, int loops) {
        if (id != soundLoadedId) {
            System.out.println("jakies nieporozumienie");
        }
        // With sound off nothing starts, and the id is cleared so callers read the music as
        // stopped.
        if (options[0] != 0) {
            soundPlayingId = -1;
            return;
        }
        // soundStop closes the player, so the last loaded id and name are used to rebuild it.
        if (soundPlayer == null) {
            soundInitialize(soundLoadedId, soundLoadedName);
        }
        // One 200 ms wait after the canvas came back or paint restarted the music.
        if (soundResumeDelay_b) {
            try {
                Thread.sleep(200L);
                soundResumeDelay_b = false;
            } catch (Exception e) {
            }
        }
        // Calls while the tune runs are ignored, so paint may request music every frame.
        if (soundPlayer.getState() == Player.STARTED) {
            return;
        }
        try {
            // loops -1 repeats without end and 1 plays once; the tune always restarts from the
            // beginning.
            soundPlayer.setLoopCount(loops);
            soundPlayer.prefetch();
            soundPlayer.setMediaTime(0L);
            soundPlayer.start();
            soundPlayingId = id;
        } catch (Exception e) {
            System.err.println("Exception in cGame.sSoundPlay: " + e);
            System.err.println("Exception in cGame.sSoundPlay: " + e.getClass());
            System.err.println("Exception in cGame.sSoundPlay: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Frees the player completely instead of pausing it, so the next soundPlay rebuilds it and
     * starts from the beginning. All exceptions here are swallowed.
     */
    private static final void soundStop() {
        try {
            if (soundPlayer != null) {
                if (soundPlayer.getState() == Player.STARTED) {
                    try {
                        soundPlayer.stop();
                    } catch (Exception e) {
                    }
                }
                soundPlayer.deallocate();
                soundPlayer.close();
                soundPlayer = null;
                soundPlayingId = -1;
            }
        } catch (Exception e) {
        }
    }

    private static final int soundGetPlaying() {
        return soundPlayingId;
    }

    /**
     * Stops whatever tune is loaded regardless of id, then clears that slot of soundPlayers.
     */
    private static final void soundRelease(int id) {
        soundStop();
        soundPlayers[id] = null;
    }

    // ------------------------------------------------------------------------
    // RMS
    // ------------------------------------------------------------------------
    private static final byte[] rmsDataLoad() {
        // Returns record 1, or null when the store has no record or cannot be opened; saveLoad
        // turns null into defaults.
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("FBnB", true);
            if (store.getNumRecords() != 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.err.println("Exception in cGame.sRMSDataLoad: " + e);
        }
        return data;
    }

    private static final void rmsDataSave(byte[] data) {
        // Overwrites record 1 when any record exists, else adds one, so the store keeps a single
        // record.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("FBnB", true);
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            System.err.println("Exception in cGame.sRMSDataSave: " + e);
        } finally {
            // Closed after a failed write too (storage full): a store left open cannot be deleted
            // by rmsDataErase.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                System.err.println("Exception in cGame.sRMSDataSave: " + e);
            }
        }
    }

    private static final void rmsDataErase() {
        // Removes the whole store; the next rmsDataSave creates it again.
        try {
            RecordStore.deleteRecordStore("FBnB");
        } catch (RecordStoreException e) {
            System.err.println("Exception in cGame.sRMSDataErase: " + e);
        }
    }

    // ------------------------------------------------------------------------
    // SPRITES
    // ------------------------------------------------------------------------
    // Returns false when the sprite was already loaded.
    private static final boolean spriteInitialize(int id) {
        // Loaded slots are kept, so several states can request the same sprite without reloading
        // it.
        if (spriteImages[id] != null && spriteFrames[id] != null) {
            return false;
        }
        try {
            int base;
            int index;
            // Slot 8 depends on the level: its file is named by the digit '0' + options[4]. Other
            // slots use the character with code 100 + id.
            if (id == 8) {
                base = 48;
                index = options[4];
            } else {
                base = 100;
                index = id;
            }
            InputStream in = AppContext.s_oGame.getClass()
                    .getResourceAsStream("/" + (char) (base + index) + ".spr");
            // File layout: a 2-byte big-endian count of shorts, then those shorts as 7-value frame
            // records, then the image data that createImage reads from the same stream.
            int count = (in.read() & 0xff) << 8 | in.read() & 0xff;
            short[] frames = new short[count];
            spriteFrames[id] = frames;
            for (int k = 0; k < count; k++) {
                frames[k] = (short) ((in.read() & 0xff) << 8 | in.read() & 0xff);
            }
            spriteImages[id] = Image.createImage(in);
            in.close();
        } catch (IOException e) {
            System.err.println("Exception in cGame.sSpriteInitialize: " + e);
        }
        // true whenever a load was attempted, false only for a slot that was already loaded.
        return true;
    }

    private static final short spriteGetWidth(int sprite, int frame) {
        // An unloaded sprite measures 0. Transforms with bit 4 set are the quarter-turn values of
        // the MIDP Sprite constants, so the source width and height swap on screen.
        if (spriteImages[sprite] == null) {
            return 0;
        }
        int k = frame * 7;
        short[] frames = spriteFrames[sprite];
        if ((frames[k + 4] & 4) != 0) {
            return frames[k + 3];
        }
        return frames[k + 2];
    }

    private static final short spriteGetHeight(int sprite, int frame) {
        if (spriteImages[sprite] == null) {
            return 0;
        }
        int k = frame * 7;
        short[] frames = spriteFrames[sprite];
        if ((frames[k + 4] & 4) != 0) {
            return frames[k + 2];
        }
        return frames[k + 3];
    }

    private static final short spriteGetOffsetX(int sprite, int frame) {
        if (spriteImages[sprite] == null) {
            return 0;
        }
        return spriteFrames[sprite][frame * 7 + 5];
    }

    private static final short spriteGetOffsetY(int sprite, int frame) {
        if (spriteImages[sprite] == null) {
            return 0;
        }
        return spriteFrames[sprite][frame * 7 + 6];
    }

    private static final void spriteDraw(int sprite, int frame, int x, int y) {
        // Does nothing for an unloaded slot, so drawing before a load shows nothing.
        Image image;
        if ((image = spriteImages[sprite]) != null) {
            int k = frame * 7;
            short[] frames = spriteFrames[sprite];
            // The offsets are subtracted, so (x, y) is the frame's hotspot.
            graphics.drawRegion(image, frames[k + 0], frames[k + 1], frames[k + 2], frames[k + 3], frames[k + 4],
                    x - frames[k + 5], y - frames[k + 6], Graphics.TOP | Graphics.LEFT);
        }
    }

    private static final void spriteRelease(int sprite) {
        // Dropping both references lets the image be collected and makes the next spriteInitialize
        // reload it.
        spriteImages[sprite] = null;
        spriteFrames[sprite] = null;
    }

    // ------------------------------------------------------------------------
    // STRINGS
    // ------------------------------------------------------------------------
    private static final void stringInitialize() {
        // The font is loaded first because every string draw measures glyphs with it.
        spriteInitialize(1);
        try {
            // One file per language, named by the character whose code is 122 minus the language
            // index.
            char c = (char) (122 - options[2]);
            InputStream in = AppContext.s_oGame.getClass().getResourceAsStream("/" + c + ".txt");
            // Exactly 88 strings are read, each a 2-byte big-endian length followed by that many
            // glyph codes.
            strings = new byte[88][];
            for (int k = 0; k < 88; k++) {
                int length = (in.read() & 0xff) << 8 | in.read() & 0xff;
                byte[] text = new byte[length];
                strings[k] = text;
                for (int j = 0; j < length; j++) {
                    text[j] = (byte) (in.read() & 0xff);
                }
            }
            in.close();
        } catch (IOException e) {
            System.err.println("Exception in cGame.sStringInitialize: " + e);
        }
    }

    // Converts a Java string into the game's font encoding.
    private static final byte[] encodeText(String s) {
        // Digits map to codes 0..9, capitals to 10..35 and lower case to 36..61, so "Ab1" gives
        // 10, 37, 1. A full stop becomes 113, an apostrophe 128, and any other character 255,
        // which stringDraw treats as a breakable space.
        int length = s.length();
        byte[] text = new byte[length];
        for (int k = 0; k < length; k++) {
            char ch = s.charAt(k);
            byte code;
            if (ch >= '0' && ch <= '9') {
                code = (byte) (ch - '0');
            } else if (ch >= 'A' && ch <= 'Z') {
                code = (byte) (ch - 'A' + 10);
            } else if (ch >= 'a' && ch <= 'z') {
                code = (byte) (ch - 'a' + 36);
            } else if (ch == '.') {
                code = 113;
            } else if (ch == '\'') {
                code = -128;
            } else {
                code = -1;
            }
            text[k] = code;
        }
        return text;
    }

    private static final byte[] stringConcat(byte[] first, byte[] second, byte separator) {
        // Callers pass -1 (255, a space) or -3 (253, a line break) as the separator. The result is
        // one byte longer than both inputs together.
        int firstLength = first.length;
        int secondLength = second.length;
        byte[] result = new byte[firstLength + 1 + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        result[firstLength] = separator;
        System.arraycopy(second, 0, result, firstLength + 1, secondLength);
        return result;
    }

    private static final byte[] stringConcat(byte[] first, int second, byte separator) {
        return stringConcat(first, strings[second], separator);
    }

    private static final byte[] stringConcat(int first, byte[] second, byte separator) {
        return stringConcat(strings[first], second, separator);
    }

    private static final byte[] stringConcat(int first, int second, byte separator) {
        return stringConcat(strings[first], strings[second], separator);
    }

    private static final byte[] stringAppendNumber(byte[] text, int value, byte separator) {
        // Digits are written right to left into a 10-byte buffer, which fits any non-negative int,
        // and the do loop writes one digit even for 0. Example: text T, value 1234 and separator
        // -1 give T, 255, 1, 2, 3, 4.
        byte[] digits = new byte[10];
        int start = 10;
        do {
            start--;
            digits[start] = (byte) (value % 10);
        } while ((value /= 10) != 0);
        int count = 10 - start;
        int length = text.length;
        byte[] result = new byte[length + 1 + count];
        System.arraycopy(text, 0, result, 0, length);
        result[length] = separator;
        System.arraycopy(digits, start, result, length + 1, count);
        return result;
    }

    private static final byte[] stringAppendNumber(int id, int value, byte separator) {
        return stringAppendNumber(strings[id], value, separator);
    }

    // Builds "first separator second" out of two numbers.
    private static final byte[] numberPair(int first, int second, byte separator) {
        // Builds both numbers right to left in a 21-byte buffer, room for two 10-digit values and
        // the separator. Example: 3, 12 and separator 120 give 3, 120, 1, 2, as used for page
        // counters.
        byte[] digits = new byte[21];
        int start = 21;
        do {
            start--;
            digits[start] = (byte) (second % 10);
        } while ((second /= 10) != 0);
        start--;
        digits[start] = separator;
        do {
            start--;
            digits[start] = (byte) (first % 10);
        } while ((first /= 10) != 0);
        int count = 21 - start;
        byte[] result = new byte[count];
        System.arraycopy(digits, start, result, 0, count);
        return result;
    }

    private static final void stringDraw(byte[] text, int x, int y, int maxWidth, int anchor, boolean small) {
        // Small text uses the glyph block starting at frame 264. Large text switches between the
        // blocks at 0 and 132 on beat ticks so it pulses, and drops every other glyph one pixel to
        // make a wave.
        int fontBase;
        int spaceWidth;
        int wave;
        if (small) {
            fontBase = 264;
            spaceWidth = 4;
            wave = 0;
        } else {
            fontBase = beatTick != 0 ? 132 : 0;
            spaceWidth = 8;
            wave = 1;
        }
        int length = text.length;
        // pairs of (advance, frame); frame -1 is a space, -2 ends a line
        short[] glyphs = new short[length << 1];
        // Starts at one 12-pixel line and gains 12 for each explicit or automatic line break.
        int height = 12;
        // Widths start at 1, and x is moved back by 1 before drawing to cancel that pixel.
        short lineWidth = 1;
        // The Wide widths always measure with the 132 block, even when the 0 block is drawn, so
        // wrap points stay put as the font alternates on the beat.
        short lineWidthWide = 1;
        short wordWidth = 1;
        short wordWidthWide = 1;
        int count = 0;
        int lastSpace = -1;
        for (int k = 0; k < length; k++) {
            short ch = (short) (text[k] & 0xff);
            // Codes 252 and 253 both end the line here.
            if (ch != 253 && ch != 252) {
                // A breakable space remembers where to wrap and starts a new word.
                if (ch == 255) {
                    lastSpace = count;
                    glyphs[count++] = (short) spaceWidth;
                    glyphs[count++] = -1;
                    lineWidth += spaceWidth;
                    lineWidthWide += spaceWidth;
                    wordWidth = 1;
                    wordWidthWide = 1;
                    continue;
                }
                short frame;
                short advance;
                short advanceWide;
                // 254 is a blank of space width that never becomes a wrap point.
                if (ch == 254) {
                    frame = -1;
                    advance = (short) spaceWidth;
                    advanceWide = (short) spaceWidth;
                } else {
                    frame = (short) (ch + fontBase);
                    // Each glyph advances by its frame width minus 1, so neighbours share a column
                    // of pixels.
                    advance = (short) (spriteGetWidth(1, frame) - 1);
                    advanceWide = fontBase != 0 ? advance : (short) (spriteGetWidth(1, frame + 132) - 1);
                }
                glyphs[count++] = advance;
                glyphs[count++] = frame;
                lineWidth += advance;
                lineWidthWide += advanceWide;
                wordWidth += advance;
                wordWidthWide += advanceWide;
                // Wraps only when the line is too wide and it holds a space, so a single word
                // wider than maxWidth stays on one line.
                if (lineWidthWide <= maxWidth || lastSpace == -1) {
                    continue;
                }
                // wrap at the last space
                glyphs[lastSpace] = (short) (lineWidth - spaceWidth - wordWidth + 1);
                glyphs[lastSpace + 1] = -2;
                // The space entry now holds the finished line's width: the width so far, less the
                // space and the word carried over, plus 1. For example, 80 with a space of 8 and a
                // word of 30 gives 43. The carried word starts the new line.
                lineWidth = wordWidth;
                lineWidthWide = wordWidthWide;
            } else {
                // An explicit break stores the width of the line it ends, in the same form.
                glyphs[count++] = lineWidth;
                glyphs[count++] = -2;
                lineWidth = 1;
                lineWidthWide = 1;
                wordWidth = 1;
                wordWidthWide = 1;
            }
            // A new line has no wrap point yet.
            lastSpace = -1;
            height += 12;
        }
        // anchor bits use the Graphics values. 2 centres the block on y, 16 puts its top at y, and
        // otherwise y is its bottom. y is turned into the bottom edge because the lines are drawn
        // from the last one up.
        if ((anchor & 2) != 0) {
            y += height >> 1;
        } else if ((anchor & 0x10) != 0) {
            y += height;
        }
        x--;
        // lines are drawn backwards, from the last glyph
        while (count != 0) {
            int drawX = x;
            // Bit 1 centres each line on x and bit 4 puts its left edge at x; otherwise x is its
            // right edge. The first line drawn uses the lineWidth left over from the measuring
            // loop, which is the last line's width.
            if ((anchor & 1) != 0) {
                drawX += lineWidth >> 1;
            } else if ((anchor & 4) != 0) {
                drawX += lineWidth;
            }
            y -= 12;
            int glyphIndex = 0;
            // Glyphs are taken from the end, each moving drawX left by its advance. A line-end
            // marker supplies the width of the line above it, which is drawn 12 pixels higher.
            while (count != 0) {
                count--;
                short frame = glyphs[count];
                if (frame == -2) {
                    count--;
                    lineWidth = glyphs[count];
                    break;
                }
                count--;
                drawX -= glyphs[count];
                glyphIndex++;
                if (frame != -1) {
                    // Spaces (frame -1) still advance but draw nothing.
                    spriteDraw(1, frame, drawX, y + (glyphIndex & wave));
                }
            }
        }
    }

    private static final void stringDraw(int id, int x, int y, int maxWidth, int anchor, boolean small) {
        stringDraw(strings[id], x, y, maxWidth, anchor, small);
    }

    /**
     * Draws a non-negative integer with the same fonts as stringDraw, but forward from the left
     * edge.
     */
    private static final void numberDraw(int value, int x, int y, int anchor, boolean small) {
        int fontBase;
        int wave;
        if (small) {
            fontBase = 264;
            wave = 0;
        } else {
            fontBase = beatTick != 0 ? 132 : 0;
            wave = 1;
        }
        short[] glyphs = new short[20];
        int width = 1;
        int count = 0;
        // Digits are collected least significant first and popped from the end, so 305 is stored
        // 5, 0, 3 and drawn 3, 0, 5.
        do {
            int frame = value % 10 + fontBase;
            value /= 10;
            short advance = (short) (spriteGetWidth(1, frame) - 1);
            glyphs[count++] = advance;
            glyphs[count++] = (short) frame;
            width += advance;
        } while (value != 0);
        // Unlike stringDraw, y is the top unless bit 2 (moves up 6) or bit 32 (moves up 12) is
        // set. x is the left edge unless bit 1 or bit 8 shifts it left by half or all of the
        // width.
        if ((anchor & 2) != 0) {
            y -= 6;
        } else if ((anchor & 0x20) != 0) {
            y -= 12;
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        int digit = 0;
        while (count != 0) {
            count--;
            spriteDraw(1, glyphs[count], x, y + (digit & wave));
            count--;
            x += glyphs[count];
            digit++;
        }
    }

    // Lays out a text into pages of lines; [0] holds the last page index.
    private static final short[] stringWrap(byte[] text, int maxWidth, int linesPerPage) {
        // Index 0 of the result holds the last page index, and each page starts with an entry
        // holding -(3 + index of that page's end entry). Glyphs follow as (advance, frame) pairs,
        // with frame -1 for a blank. Each line ends with a pair (width | line << 10, marker):
        // marker -2 ends a line and -3 ends a page, the width uses bits 0..9, and bits 10..15 hold
        // the line number within the page.
        int length = text.length;
        // Each character adds at most one pair, plus the leading and final pairs, so (length + 2)
        // * 2 entries suffice.
        short[] layout = new short[length + 2 << 1];
        layout[0] = 0;
        layout[1] = -3;
        int line = 1;
        short lineWidth = 1;
        short wordWidth = 1;
        int pageStart = 1;
        int count = 2;
        int lastSpace = -1;
        for (int k = 0; k < length; k++) {
            short ch = (short) (text[k] & 0xff);
            if (ch != 253 && ch != 252) {
                if (ch == 255) {
                    lastSpace = count;
                    layout[count++] = 4;
                    layout[count++] = -1;
                    lineWidth += 4;
                    wordWidth = 1;
                    continue;
                }
                short frame;
                short advance;
                if (ch == 254) {
                    frame = -1;
                    advance = 4;
                } else {
                    frame = (short) (ch + 264);
                    advance = (short) (spriteGetWidth(1, frame) - 1);
                }
                layout[count++] = advance;
                layout[count++] = frame;
                lineWidth += advance;
                wordWidth += advance;
                if (lineWidth <= maxWidth || lastSpace == -1) {
                    continue;
                }
                // Wrapping at a space writes the finished line's width and number into the space
                // pair. If the page is full, the pair becomes a page end, and the current page's
                // start entry is patched to point to it.
                layout[lastSpace++] = (short) (lineWidth - (4 + wordWidth - 1) | line << 10);
                if (line < linesPerPage) {
                    layout[lastSpace] = -2;
                    line++;
                } else {
                    layout[0]++;
                    layout[lastSpace] = -3;
                    // The start entry held -3 and now holds -3 - lastSpace, the link that
                    // wrapGetLineCount and wrapDraw follow.
                    layout[pageStart] -= lastSpace;
                    pageStart = lastSpace;
                    line = 1;
                }
                lineWidth = wordWidth;
            } else {
                layout[count++] = (short) (lineWidth | line << 10);
                // 253 moves to the next line while the page has room; 252, or a full page, ends
                // the page.
                if (line < linesPerPage && ch == 253) {
                    layout[count] = -2;
                    line++;
                } else {
                    layout[0]++;
                    layout[count] = -3;
                    layout[pageStart] -= count;
                    pageStart = count;
                    line = 1;
                }
                count++;
                lineWidth = 1;
                wordWidth = 1;
            }
            lastSpace = -1;
        }
        // The last line always ends its page, which links the final page's start to the end of the
        // text.
        layout[count++] = (short) (lineWidth | line << 10);
        layout[count] = -3;
        layout[pageStart] -= count;
        return layout;
    }

    private static final short[] stringWrap(int id, int maxWidth, int linesPerPage) {
        return stringWrap(strings[id], maxWidth, linesPerPage);
    }

    private static final int wrapGetLineCount(short[] layout, int page) {
        // Follows page links from entry 1. The first jump lands on the end entry of page 0, and
        // each further jump on the end of the next page, since a page's end entry is also the next
        // page's start. The entry before it is the last line's header, whose line number is the
        // page's line count; a header of 40 | 3 << 10 gives 3.
        int k = 1;
        do {
            k = -layout[k] - 3;
        } while (page-- > 0);
        k--;
        return layout[k] >> 10 & 0x3f;
    }

    private static final void wrapDraw(short[] layout, int x, int y, int page, int anchor) {
        // Finds the page end the same way, then draws the page bottom-up. It starts with the last
        // line's width and takes each earlier line's width from the entry before its -2 marker.
        int k = 1;
        do {
            k = -layout[k] - 3;
        } while (page-- > 0);
        k--;
        short header = layout[k];
        int lines = header >> 10 & 0x3f;
        int lineWidth = header & 0x3ff;
        // Same anchor bits as stringDraw: 2 centres the page on y, 16 puts its top at y, otherwise
        // y is its bottom.
        if ((anchor & 2) != 0) {
            y += lines * 12 >> 1;
        } else if ((anchor & 0x10) != 0) {
            y += lines * 12;
        }
        x--;
        while (true) {
            int drawX = x;
            if ((anchor & 1) != 0) {
                drawX += lineWidth >> 1;
            } else if ((anchor & 4) != 0) {
                drawX += lineWidth;
            }
            y -= 12;
            while (true) {
                k--;
                short frame = layout[k];
                if (frame == -2) {
                    k--;
                    lineWidth = layout[k] & 0x3ff;
                    break;
                }
                // The page's start entry is always -3 or lower, so reaching it ends the page.
                if (frame <= -3) {
                    return;
                }
                k--;
                drawX -= layout[k];
                if (frame != -1) {
                    spriteDraw(1, frame, drawX, y);
                }
            }
        }
    }

    private static final void stringRelease() {
        // Only called from stateExitEnter, after which nothing more is drawn.
        spriteRelease(1);
        strings = null;
    }

    // ------------------------------------------------------------------------
    // FADE
    // ------------------------------------------------------------------------
    private static final void fadeInitialize() {
        spriteInitialize(7);
    }

    private static final void fadeDraw(int step) {
        // Step 4 and above fill the screen black. Steps 0..3 repeat a 2-pixel-wide frame of the
        // fade sprite across the width, one frame per step.
        if (step > 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 208);
            return;
        }
        for (int x = 0; x < screenWidth; x += 2) {
            spriteDraw(7, step, x, 0);
        }
    }

    private static final boolean fadeIn() {
        // Draws the current step and counts down. From 4 it draws 4, 3, 2 and 1, then returns true
        // on the fifth call.
        if (fadeStep == 0) {
            return true;
        }
        fadeDraw(fadeStep);
        fadeStep--;
        return false;
    }

    private static final boolean fadeOut() {
        // Counts up, and step 0 draws nothing. From 0 it draws 1, 2 and 3; the fifth call draws
        // black and returns true without advancing, so the screen stays black and a later fadeIn
        // starts from 4.
        if (fadeStep != 0) {
            fadeDraw(fadeStep);
            if (fadeStep == 4) {
                return true;
            }
        }
        fadeStep++;
        return false;
    }

    private static final void fadeRelease() {
        spriteRelease(7);
    }

    // ------------------------------------------------------------------------
    // BEAT TIMING
    // ------------------------------------------------------------------------
    private static final void setFrameRate(int rate) {
        // Clamped so the period is at least one frame: 60 gives a 16-frame beat and 960 a 1-frame
        // beat.
        beatRate = rate <= 0 ? 1 : rate > 960 ? 960 : rate;
        beatPeriod = 960 / beatRate;
        // Restarts the beat so the current frame counts as one. The countdown in stateGameUpdate
        // relies on this phase.
        beatElapsed = 0;
        beatRemaining = beatPeriod - 1;
        beatTick = 1;
        beatWindowOpen_b = true;
        // Splits the tolerance around the beat: 8 gives 3 frames after and 3 before, 6 gives 2 and
        // 2, and 4 gives 1 and 1. The window changes only when this is called again.
        int tolerance = beatTolerance[options[3]];
        beatAfterWindow = tolerance - 1 >> 1;
        beatBeforeWindow = (tolerance >> 1) - 1;
    }

    private static final void beatUpdate() {
        // Frozen in the pause state, so the beat phase and beatTick stay as they were.
        if (currentState == 7) {
            return;
        }
        // With a 16-frame period, beatElapsed runs 0..15 while beatRemaining runs 15..0. The frame
        // after beatRemaining reaches 0 resets them to 0 and 15.
        if (beatRemaining > 0) {
            beatElapsed++;
        } else {
            beatElapsed = 0;
            beatRemaining = beatPeriod;
        }
        beatRemaining--;
        boolean open;
        // beatTick is 1 on two neighbouring frames, the last of one beat and the first of the
        // next. The window also opens beatAfterWindow frames after the beat and beatBeforeWindow
        // frames before it. With 3 and 3 that is elapsed 0..3 and 12..15, 8 of 16 frames, matching
        // the tolerance.
        if (beatElapsed > 0 && beatRemaining > 0) {
            beatTick = 0;
            open = beatElapsed <= beatAfterWindow || beatRemaining <= beatBeforeWindow;
        } else {
            beatTick = 1;
            open = true;
        }
        beatWindowOpen_b = open;
    }

    // ------------------------------------------------------------------------
    // SAVE DATA
    // ------------------------------------------------------------------------
    private static final void saveLoad() {
        // Without a record a default is built. Byte 0 is 56, whose bits 3..5 give language 7. Byte
        // 1 is -16, whose high nibble gives level 15, meaning no saved game. Byte 6 unlocks one
        // level.
        saveData = rmsDataLoad();
        if (saveData == null) {
            saveData = new byte[106];
            saveData[0] = 56;
            saveData[1] = -16;
            saveData[6] = 1;
        }
        // Byte 0 packs vibration off in bit 0, difficulty in bits 1..2, language in bits 3..5 and
        // the saved game's difficulty in bits 6..7.
        options[1] = (byte) (saveData[0] & 1);
        options[3] = (byte) (saveData[0] >> 1 & 3);
        options[2] = (byte) (saveData[0] >> 3 & 7);
        savedDifficulty = saveData[0] >> 6 & 3;
        savedLives = saveData[1] & 0xf;
        savedLevel = saveData[1] >> 4 & 0xf;
        savedScore = (saveData[2] & 0xff) << 24;
        savedScore |= (saveData[3] & 0xff) << 16;
        savedScore |= (saveData[4] & 0xff) << 8;
        savedScore |= saveData[5] & 0xff;
        // The unlocked level count lives in the value count of menu item 32, which limits how far
        // the level option cycles.
        menuItemSetValueCount(32, saveData[6]);
    }

    private static final void saveStore() {
        // Packs the fields back in the layout saveLoad reads, then writes all 106 bytes. Lives and
        // level keep 4 bits each.
        saveData[0] = (byte) (options[1] & 1);
        saveData[0] |= (options[3] & 3) << 1;
        saveData[0] |= (options[2] & 7) << 3;
        saveData[0] |= (savedDifficulty & 3) << 6;
        saveData[1] = (byte) (savedLives & 0xf | (savedLevel & 0xf) << 4);
        saveData[2] = (byte) (savedScore >> 24);
        saveData[3] = (byte) (savedScore >> 16);
        saveData[4] = (byte) (savedScore >> 8);
        saveData[5] = (byte) savedScore;
        saveData[6] = (byte) menuItemGetValueCount(32);
        rmsDataSave(saveData);
    }

    private static final void saveErase() {
        // Deletes the store and resets the in-memory copy: no saved game, one unlocked level and
        // zeroed high scores. Item 0's low nibble is set to menu 13, which lacks item 22 of menu
        // 6, the item whose help names the saved level. The store is only written again by a later
        // saveStore.
        rmsDataErase();
        savedLevel = 15;
        menuItemSetValueCount(32, 1);
        for (int k = 7; k < 106; k++) {
            saveData[k] = 0;
        }
        menuItemSetValueCount(0, 13);
        options[4] = 0;
    }

    // Level -1 holds the whole-game scores.
    private static final int highScoreGet(int level, int difficulty) {
        // Three bytes per score and 3 difficulties per level, starting at byte 7 with level -1.
        // Level 2 at difficulty 1 starts at 7 + (3 * 3 + 1) * 3 = 37.
        int k = 7 + ((level + 1) * 3 + difficulty) * 3;
        return (saveData[k] & 0xff) << 16 | (saveData[k + 1] & 0xff) << 8 | saveData[k + 2] & 0xff;
    }

    private static final void highScoreSet(int level, int difficulty, int value) {
        // Only the low 24 bits of the value are kept.
        int k = 7 + ((level + 1) * 3 + difficulty) * 3;
        saveData[k] = (byte) (value >> 16);
        saveData[k + 1] = (byte) (value >> 8);
        saveData[k + 2] = (byte) value;
    }

    // ------------------------------------------------------------------------
    // STATE MACHINE
    // ------------------------------------------------------------------------
    private static final void setState(int state) {
        // Only records the request, so a later call in the same frame overrides an earlier one.
        nextState = state;
    }

    private static final void stateUpdate() {
        // Latches this frame's key edges before any handler reads inputPressed.
        inputUpdate();
        // At most one transition per frame: the old state's exit runs, then the new state's enter,
        // then the new state's update in that same frame. A setState inside an enter handler is
        // acted on next frame.
        if (nextState != currentState) {
            switch (currentState) {
                case 0:
                    stateLogoExit();
                    break;
                case 3:
                    stateMenuExit();
                    break;
                case 4:
                    stateMenuTextExit();
                    break;
                case 5:
                    stateStageIntroExit();
                    break;
                case 6:
                    stateGameExit();
                    break;
                case 7:
                    statePauseExit();
                    break;
                case 8:
                    stateStageClearExit();
                    break;
                case 9:
                    stateGameOverExit();
                    break;
                case 10:
                    stateStageStoryExit();
                    break;
                case 11:
                    stateStageEndExit();
                    break;
                default:
                    break;
            }
            // Enter handlers read previousState; for example, the menu skips its reload when
            // returning from the text screen.
            previousState = currentState;
            currentState = nextState;
            switch (currentState) {
                case 0:
                    stateLogoEnter();
                    break;
                case 1:
                    stateLanguageEnter();
                    break;
                case 2:
                    stateTitleEnter();
                    break;
                case 3:
                    stateMenuEnter();
                    break;
                case 4:
                    stateMenuTextEnter();
                    break;
                case 5:
                    stateStageIntroEnter();
                    break;
                case 6:
                    stateGameEnter();
                    break;
                case 7:
                    statePauseEnter();
                    break;
                case 8:
                    stateStageClearEnter();
                    break;
                case 9:
                    stateGameOverEnter();
                    break;
                case 10:
                    stateStageStoryEnter();
                    break;
                case 11:
                    stateStageEndEnter();
                    break;
                case 12:
                    stateExitEnter();
                    break;
                default:
                    break;
            }
        }
        switch (currentState) {
            case 0:
                stateLogoUpdate();
                break;
            case 1:
                stateLanguageUpdate();
                break;
            case 2:
                stateTitleUpdate();
                break;
            case 3:
                stateMenuUpdate();
                break;
            case 4:
                stateMenuTextUpdate();
                break;
            case 5:
                stateStageIntroUpdate();
                break;
            case 6:
                stateGameUpdate();
                break;
            case 7:
                statePauseUpdate();
                break;
            case 8:
                stateStageClearUpdate();
                break;
            case 9:
                stateGameOverUpdate();
                break;
            case 10:
                stateStageStoryUpdate();
                break;
            case 11:
                stateStageEndUpdate();
                break;
            default:
                break;
        }
        // Must stay after the handlers; see inputOFF.
        inputOFF();
    }

    // ------------------------------------------------------------------------
    // MENU BACKGROUND
    // ------------------------------------------------------------------------
    private static final void menuBackgroundInitialize() {
        // The pattern is drawn into the offscreen buffer only when sprite 2 was freshly loaded.
        // Leaving the menu for play frees sprite 2 while the level overwrites the buffer, so a
        // return to the menu redraws it.
        if (spriteInitialize(2)) {
            Image image = spriteImages[2];
            short[] frames = spriteFrames[2];
            // Frame 2 of the sprite, whose record starts at 2 * 7, is tiled in 16 by 32 blocks
            // over the whole 208 by 224 buffer.
            short srcX = frames[14];
            short srcY = frames[15];
            for (int y = 0; y < OFFSCREEN_HEIGHT; y += 32) {
                for (int x = 0; x < 208; x += 16) {
                    m_oOffscreenGC.drawRegion(image, srcX, srcY, 16, 32, Sprite.TRANS_NONE, x, y,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // menuY keeps its value when coming from the title, so the logo slides from 78 up to 26;
        // from anywhere else it starts at its target.
        menuTargetY = currentState != 3 ? 78 : 26;
        if (previousState != 2) {
            menuY = menuTargetY;
        }
    }

    private static final void menuTitleDraw() {
        // Moves 4 pixels a frame and snaps once within 4, so menuY always reaches menuTargetY
        // exactly, which stateMenuUpdate waits for.
        menuY = menuY < menuTargetY - 4 ? menuY + 4 : menuY > menuTargetY + 4 ? menuY - 4 : menuTargetY;
        // Alternates frames 1 and 0 with the beat.
        spriteDraw(2, 1 - beatTick, screenWidth / 2, menuY);
        if (demoMode) {
            stringDraw(16, screenWidth, 0, screenWidth, 24, true);
        }
    }

    // Draws the offscreen pattern scrolled diagonally, wrapping in both directions.
    private static final void menuBackgroundDraw() {
        // x swings across 0..207 with the sine of gameFrame, since (256 + sine) / 2 spans 0..256
        // before the modulo. y scrolls down one pixel a frame and wraps at 224.
        int x = (256 + sine(gameFrame) >> 1) % 208;
        int y = gameFrame % OFFSCREEN_HEIGHT;
        int shift = -1;
        if (screenWidth - x + 1 > 208) {
            shift = 0;
        }
        // The buffer is drawn in four pieces around (x, y) so it wraps in both directions; pieces
        // whose width or height would be negative are skipped.
        int leftWidth = screenWidth - x - shift;
        int bottomHeight = 208 - y;
        int srcX = 208 - x;
        int srcY = OFFSCREEN_HEIGHT - y;
        if (bottomHeight >= 0) {
            if (leftWidth >= 0) {
                graphics.drawRegion(m_imgOffscreen, 0, 0, leftWidth, bottomHeight, Sprite.TRANS_NONE, x + shift, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawRegion(m_imgOffscreen, srcX, 0, x, bottomHeight, Sprite.TRANS_NONE, x + shift, y,
                    Graphics.TOP | Graphics.RIGHT);
        }
        if (leftWidth >= 0) {
            graphics.drawRegion(m_imgOffscreen, 0, srcY, leftWidth, y, Sprite.TRANS_NONE, x + shift, y,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.drawRegion(m_imgOffscreen, srcX, srcY, x, y, Sprite.TRANS_NONE, x + shift, y,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static final void menuForegroundDraw() {
        // offset is 0 when menuY is 78 and -20 when it is 26, so as the title rises the bottom
        // pieces slide 20 pixels down and the top strip 20 pixels up.
        int offset = 20 * (menuY - 78) / 52;
        spriteDraw(2, 3, screenWidth / 2, 208 - offset + 0);
        spriteDraw(2, 4, screenWidth / 2, 208 - offset + 0);
        spriteDraw(2, 5, 0, 208);
        spriteDraw(2, 6, screenWidth, 208);
        for (int x = 0; x < screenWidth; x += 48) {
            spriteDraw(2, 7, x, offset);
        }
    }

    private static final void bannerDraw(int y, int height) {
        // Draws a full-width band centred on y: a dark line at the bottom edge, an outline and a
        // fill. Heights of 8 and more also get two inner bands; height 12 gives half 6, a fill 5
        // pixels each side of y, and inner bands 3 pixels tall.
        int half = height >> 1;
        graphics.setColor(0x222A06);
        graphics.fillRect(0, y + half, screenWidth, 1);
        graphics.setColor(0x447411);
        graphics.drawRect(-1, y - half, screenWidth + 1, (half << 1) - 1);
        if (--half > 0) {
            graphics.setColor(0x55A518);
            graphics.fillRect(0, y - half, screenWidth, half << 1);
            half -= 2;
            if (half > 0) {
                graphics.setColor(0xEAF536);
                graphics.fillRect(0, y - half, screenWidth, half);
                graphics.setColor(0x96CB1E);
                graphics.fillRect(0, y, screenWidth, half);
            }
        }
    }

    private static final void menuBackgroundRelease() {
        spriteRelease(2);
    }

    // ------------------------------------------------------------------------
    // MENU
    // ------------------------------------------------------------------------
    private static final void menuInitialize() {
        // Resets the wheel and picks the menu, stack and centre from currentState. stateUpdate has
        // already set that to the new state before enter handlers run.
        spriteInitialize(3);
        menuAction = 0;
        menuSelection = 0;
        menuRotation = 0;
        menuRadius = 0;
        // Pause opens menu 8 with an empty stack, so back is offered and resumes play.
        if (currentState == 7) {
            menuCenterY = 133;
            menuStack = 0;
            menuCurrent = 8;
            return;
        }
        if (currentState == 3) {
            // The main menu is 6 when a saved game exists (level below 10), else 13. Item 0 is
            // pointed at it through its low nibble.
            int mainMenu = savedLevel < 10 ? 6 : 13;
            menuItemSetValueCount(0, mainMenu);
            // A selected level beyond the unlocked count goes back to the first level.
            if (options[4] >= menuItemGetValueCount(32)) {
                options[4] = 0;
            }
            menuCenterY = 148;
            menuStack = 0;
            // Coming back from stage clear or game over lands directly in menu 10 for single-level
            // play (mode 5), otherwise in the main menu; any other entry starts at root menu 0.
            menuCurrent = previousState != 8 && previousState != 9 ? 0 : options[5] == 5 ? 10 : mainMenu;
            return;
        }
        // A language index below 6 shows menu 12. Anything else, such as the default 7 from
        // saveLoad, shows menu 11 and resets the index to 0 before stringInitialize reads it.
        if (options[2] < 6) {
            menuCenterY = 121;
            menuStack = 12;
            menuCurrent = 12;
            return;
        }
        menuCenterY = 121;
        menuStack = 11;
        menuCurrent = 11;
        options[2] = 0;
    }

    private static final int menuItemGetValueCount(int item) {
        // Low nibble of the flags byte. For option items it is the number of values; for action
        // items it is the target state or menu.
        return menuItems[item * 4 + 2] & 0xf;
    }

    private static final void menuItemSetValueCount(int item, int count) {
        int k = item * 4 + 2;
        // Only the low nibble changes, so counts wrap at 16.
        menuItems[k] = (byte) (menuItems[k] & ~0xf | count & 0xf);
    }

    private static final short[] menuItemGetHelp(int item) {
        // Returns null for items without help in the current situation; items 6 and 46 have help
        // only in the pause menu.
        byte[] text;
        switch (item) {
            case 6:
            case 46:
                if (currentState != 7) {
                    return null;
                }
                text = strings[60];
                break;
            case 12:
                text = strings[59];
                break;
            case 21:
                if (savedLevel >= 10) {
                    return null;
                }
                text = strings[61];
                break;
            case 22:
                // Joins string 53 with the saved level number, string 8 and the difficulty string
                // 25 + savedDifficulty, separated by spaces.
                text = stringConcat(stringConcat(stringAppendNumber(53, savedLevel + 1, (byte) -1), 8, (byte) -1),
                        25 + savedDifficulty, (byte) -1);
                break;
            case 29:
            case 44:
                text = strings[58];
                break;
            case 32: {
                int count;
                // Shown only while fewer than 10 levels are unlocked and the selected level is the
                // last unlocked one; it names the next level's number.
                if ((count = menuItemGetValueCount(32)) < 10 && options[4] + 1 >= count) {
                    text = stringConcat(stringAppendNumber(42, count + 1, (byte) -1), 43, (byte) -1);
                    break;
                }
                return null;
            }
            default:
                return null;
        }
        // 144 pixels wide with 100 lines per page, so any help fits on one page.
        return stringWrap(text, 144, 100);
    }

    // Updates and draws the rotating menu; returns true while it accepts input.
    private static final boolean menuUpdate() {
        boolean active;
        // After an item is chosen the wheel closes, radius going from 256 to 512 in steps of 16.
        // The action runs when it reaches 512, and the wheel then reopens from 0.
        if (menuAction != 0) {
            active = false;
            if (menuRadius >= 512) {
                switch (menuAction & 0x60) {
                    case 32:
                        setState(menuAction & 0xf);
                        break;
                    case 64:
                        // Push example: in menu 0 with stack 0, opening 5 leaves stack 0 and
                        // current 5. Opening 7 from there makes the stack 5 and current 7, and
                        // back pops to 5 with stack 0.
                        menuStack = menuStack << 4 | menuCurrent;
                        menuCurrent = menuAction & 0xf;
                        break;
                    case 96:
                        // Back from the pause menu resumes the game instead of popping.
                        if (menuCurrent == 8) {
                            setState(6);
                            break;
                        }
                        menuCurrent = menuStack & 0xf;
                        menuStack >>>= 4;
                        break;
                    default:
                        break;
                }
                menuRadius = 0;
                menuSelection = 0;
                menuRotation = 0;
                menuAction = 0;
            } else {
                menuRadius += 16;
            }
        } else {
            // Opening takes 16 frames, from 0 to 256, and keys are ignored meanwhile.
            if (menuRadius < 256) {
                active = false;
                menuRadius += 16;
            } else {
                active = true;
                menuRadius = 256;
            }
        }
        byte[] menu = menus[menuCurrent];
        int itemCount = menu.length - 1;
        int itemAngle = 256 / itemCount;
        // Radius grows with the item count, 10 plus 5 per item: 5 items give 35 pixels once open,
        // since sine(256 >> 2) is 256. While closing, sine(64..128) shrinks it back to 0.
        int radius = (10 + 5 * itemCount) * sine(menuRadius >> 2) >> 8;
        byte titleId = menu[0];
        int titleY;
        // The title sits 46 pixels above the top item. When the menu has a title, it is kept no
        // higher than y 68 outside pause.
        if ((titleY = menuCenterY - radius - 22 - 24) < 68 && titleId >= 0 && currentState != 7) {
            titleY = 68;
        }
        if (active) {
            // rotate until the selected item is at the top
            int step = itemAngle / 8;
            int angle = menuRotation + itemAngle * menuSelection;
            boolean cosineNotPositive = cosine(angle) <= 0;
            // Turns an eighth of the item spacing a frame, the shorter way round, and snaps the
            // angle to 0 once within one step. active is cleared on turning frames, so keys are
            // read only on a snapped frame.
            if (cosineNotPositive && sine(angle) < 0 || !cosineNotPositive && sine(angle + step) < 0) {
                active = false;
                menuRotation = menuRotation + step;
            } else if (!cosineNotPositive && sine(angle - step) <= 0) {
                menuRotation = menuRotation - angle;
            } else {
                active = false;
                menuRotation = menuRotation - step;
            }
        }
        if (titleId >= 0) {
            bannerDraw(titleY - 6, 20);
            stringDraw(titleId, screenWidth / 2, titleY, screenWidth, 33, false);
        }
        int frame = active ? beatTick : 0;
        // menuRadius is added to every angle, so the items spin a full turn while the wheel opens.
        int angle = menuRotation + menuRadius;
        // Discs are drawn first and icons in a second pass, so no disc covers a neighbouring icon.
        for (int k = 0; k < itemCount; k++) {
            int itemX = screenWidth / 2 + (radius * sine(angle) >> 8);
            int itemY = menuCenterY - (radius * cosine(angle) >> 8);
            // Six-item menus titled 44 or 41 are shifted 3 pixels down or 5 up; the icons and
            // arrows use the same shift.
            if (itemCount == 6 && titleId == 44) {
                itemY += 3;
            } else if (itemCount == 6 && titleId == 41) {
                itemY -= 5;
            }
            spriteDraw(3, frame, itemX, itemY);
            angle += itemAngle;
        }
        angle = menuRotation + menuRadius;
        for (int k = 0; k < itemCount; k++) {
            int itemX = screenWidth / 2 + (radius * sine(angle) >> 8);
            int itemY = menuCenterY - (radius * cosine(angle) >> 8);
            int item = menu[1 + k] * 4;
            int icon = menuItems[item + 1] & 0xff;
            // Option items add the option's current value to the icon, so each value has its own
            // icon.
            if ((menuItems[item + 2] & 0x60) == 0) {
                icon += options[menuItems[item + 3] & 0xf];
            }
            if (itemCount == 6 && titleId == 44) {
                itemY += 3;
            } else if (itemCount == 6 && titleId == 41) {
                itemY -= 5;
            }
            spriteDraw(3, icon, itemX, itemY);
            angle += itemAngle;
        }
        if (!active) {
            menuHelpText = null;
            return false;
        }
        byte itemId = menus[menuCurrent][1 + menuSelection];
        int item = itemId * 4;
        byte itemFlags = menuItems[item + 2];
        // Help is built once per selection and only for items with flag 0x80.
        if (menuHelpText == null && (itemFlags & 0x80) != 0) {
            menuHelpText = menuItemGetHelp(itemId);
        }
        // The item label goes 12 pixels below the title line: at least at y 48, at most at 75 for
        // six-item menus, and 5 pixels higher for five-item menus outside pause.
        if (titleY + 12 < 48) {
            titleY += 48 - titleY - 12;
        }
        if (titleY + 12 > 75 && itemCount == 6) {
            titleY += 75 - titleY - 12;
        }
        if (itemCount == 5 && currentState != 7) {
            titleY -= 5;
        }
        stringDraw(menuItems[item + 0] & 0xff, screenWidth / 2, titleY + 12, screenWidth, 17, true);
        int arrowsY;
        if (itemCount == 6 && titleId == 44) {
            arrowsY = menuCenterY - radius + 3;
        } else if (itemCount == 6 && titleId == 41) {
            arrowsY = menuCenterY - radius - 5;
        } else {
            arrowsY = menuCenterY - radius;
        }
        spriteDraw(3, 2 + (frame << 1), screenWidth / 2 - 22, arrowsY);
        spriteDraw(3, 3 + (frame << 1), screenWidth / 2 + 22, arrowsY);
        // Keys -7 and -11 go back, unless this is a root menu.
        if ((inputPressed & 0x140) != 0) {
            if (menuCurrent != (menuStack & 0xf)) {
                menuAction = 96;
            }
        } else if ((inputPressed & 0x24a30) != 0) {
            if ((itemFlags & 0x60) == 0) {
                // cycle the option value
                int option = menuItems[item + 3] & 0xf;
                byte value = (byte) (options[option] + 1);
                // Wraps at the value count: with 3 values, 2 goes back to 0.
                if (value == (itemFlags & 0xf)) {
                    value = 0;
                }
                if (value != options[option]) {
                    options[option] = value;
                    menuHelpText = null;
                }
            } else {
                // Action items queue their flags. With flag 0x10 they also store the high nibble
                // of byte 3 into the option its low nibble names: byte 54 sets options[6] to 3,
                // and byte 5 sets options[5] to 0.
                menuAction = itemFlags;
                if ((itemFlags & 0x10) != 0) {
                    int assignment = menuItems[item + 3] & 0xff;
                    options[assignment & 0xf] = (byte) (assignment >>> 4);
                }
            }
        } else if ((inputPressed & 0x112404) != 0) {
            // The left group steps the selection back with wraparound; the rotation code then
            // turns the wheel to it.
            if (menuSelection == 0) {
                menuSelection = itemCount;
            }
            menuSelection--;
        } else if ((inputPressed & 0xc9008) != 0) {
            menuSelection++;
            if (menuSelection == itemCount) {
                menuSelection = 0;
            }
            // With two items the target sits exactly opposite, where the rotation rule always
            // turns the decreasing way. Nudging the angle by 1 makes a step right turn the other
            // way.
            if (itemCount == 2) {
                menuRotation++;
            }
        }
        // Returns true on every idle frame, including one that queued an action.
        return true;
    }

    private static final void menuSoftkeysDraw() {
        // The left softkey icon is always shown. The right one shows only when back is possible,
        // by the same test as menuUpdate.
        spriteDraw(3, 24 + beatTick, 10, 198);
        if (menuCurrent != (menuStack & 0xf)) {
            spriteDraw(3, 26 + beatTick, screenWidth - 10, 198);
        }
    }

    private static final void menuHelpDraw() {
        if (menuHelpText == null) {
            return;
        }
        // The box is one line taller than the help text and ends at y 183. It is shaded with fade
        // frame 4 every 2 pixels, outlined 169 wide from x 19, and the text is centred inside.
        int height = (wrapGetLineCount(menuHelpText, 0) + 1) * 12;
        for (int y = 183 - height; y < 183; y += 2) {
            spriteDraw(7, 4, 20, y);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(19, 183 - height - 1, 169, height + 1);
        wrapDraw(menuHelpText, screenWidth / 2, 183 - (height >> 1), 0, 3);
    }

    private static final void menuRelease() {
        spriteRelease(3);
        menuHelpText = null;
    }

    // ------------------------------------------------------------------------
    // PANEL
    // ------------------------------------------------------------------------
    private static final void panelInitialize(int lines, int startY, int targetY, boolean collapsed) {
        // A collapsed panel starts at height -20, which places the footer banner above the title
        // banner, so they slide apart as it opens. The full height leaves two extra 12-pixel lines
        // around the text.
        panelMinHeight = collapsed ? -20 : 0;
        panelMaxHeight = (lines + 2) * 12;
        panelHeight = panelMinHeight;
        panelBaseY = startY;
        panelTargetY = targetY;
        panelY = startY;
    }

    // Returns the y of the first text line inside the panel.
    private static final int panelDraw(byte[] title, byte[] footer, boolean leftArrow, boolean rightArrow) {
        // Draws the body around panelY, the footer banner below, the title banner above, and
        // beat-pulsed arrows beside the title when asked. The clip is left set to the body so text
        // drawn next is cut at its edges, and callers reset it to the full screen afterwards.
        int top = panelY - (panelHeight >> 1);
        graphics.setColor(0xEEFFDD);
        graphics.fillRect(0, top, screenWidth, panelHeight);
        if (footer == null) {
            bannerDraw(top + panelHeight + 6, 12);
        } else {
            int footerY = top + panelHeight + 10;
            bannerDraw(footerY, 20);
            stringDraw(footer, screenWidth / 2, footerY, screenWidth, 3, false);
        }
        int titleY;
        if (title == null) {
            titleY = top - 6;
            bannerDraw(titleY, 12);
        } else {
            titleY = top - 10;
            bannerDraw(titleY, 20);
            stringDraw(title, screenWidth / 2, titleY, screenWidth, 3, false);
        }
        if (leftArrow) {
            spriteDraw(3, 2 + (beatTick << 1), 10, titleY);
        }
        if (rightArrow) {
            spriteDraw(3, 3 + (beatTick << 1), screenWidth - 10, titleY);
        }
        graphics.setClip(0, top, screenWidth, panelHeight);
        return top + 18;
    }

    private static final int panelDraw(int title, byte[] footer, boolean leftArrow, boolean rightArrow) {
        return panelDraw(strings[title], footer, leftArrow, rightArrow);
    }

    private static final boolean panelOpen() {
        boolean sized = false;
        // Grows 8 pixels and moves 4 pixels a frame. It returns true only on a call that finds
        // both height and position already at their targets, so one settled frame passes before
        // callers act.
        if (panelHeight + 8 < panelMaxHeight) {
            panelHeight += 8;
        } else if (panelHeight != panelMaxHeight) {
            panelHeight = panelMaxHeight;
        } else {
            sized = true;
        }
        boolean positioned = false;
        if (panelY + 4 < panelTargetY) {
            panelY += 4;
        } else if (panelY - 4 > panelTargetY) {
            panelY -= 4;
        } else if (panelY != panelTargetY) {
            panelY = panelTargetY;
        } else {
            positioned = true;
        }
        return sized & positioned;
    }

    private static final boolean panelClose() {
        boolean sized = false;
        if (panelHeight - 8 > panelMinHeight) {
            panelHeight -= 8;
        } else if (panelHeight != panelMinHeight) {
            panelHeight = panelMinHeight;
        } else {
            sized = true;
        }
        boolean positioned = false;
        if (panelY + 4 < panelBaseY) {
            panelY += 4;
        } else if (panelY - 4 > panelBaseY) {
            panelY -= 4;
        } else if (panelY != panelBaseY) {
            panelY = panelBaseY;
        } else {
            positioned = true;
        }
        return sized & positioned;
    }

    // ------------------------------------------------------------------------
    // LEVEL
    // ------------------------------------------------------------------------
    private static final void levelInitialize() {
        // The order matters. The background sets backgroundRows and scrollRow, which
        // foregroundActivate and playerInitialize use, and drawListBuild needs the player's sprite
        // and position.
        backgroundInitialize();
        foregroundInitialize();
        foregroundActivate();
        playerInitialize();
        drawListBuild();
        hudInitialize();
        effectsReset();
        // Loads the level's tune by its digit without starting it; the delayed restart in paint or
        // stateGameEnter plays it.
        soundInitialize(0, (char) (48 + options[4]));
        score = 0;
        nextLifeScore = 20000;
        energy = 6;
    }

    private static final void scoreAdd(int points) {
        // With the combo bonus every award counts double.
        if (comboBonus_b) {
            score = score + (points << 1);
        } else {
            score = score + points;
        }
        // One life per 20000 points, up to 9 lives, with an effect at the lives number. 19950 +
        // 100 reaches 20050, grants a life and moves the threshold to 40000. An award that crosses
        // two thresholds grants only one life.
        if (score >= nextLifeScore) {
            nextLifeScore += 20000;
            if (lives < 9) {
                lives++;
                effectAdd(HUD_LIVES_TEXT_X, 12);
            }
        }
    }

    // Sorts the player and the visible objects by their bottom edge, per layer.
    private static final void drawListBuild() {
        // Rebuilt every game frame; the array only ever grows.
        int size = (objectsEnd - objectsFirst + 1) * 3;
        if (drawList == null || drawList.length < size) {
            drawList = new short[size + 10];
        }
        // Node 0 is the player, alone in layer 1 at first, keyed by the bottom of its current
        // frame in map pixels.
        int playerBottom = (playerY >> 8) - spriteGetOffsetY(5, playerFrame) + spriteGetHeight(5, playerFrame);
        layerHeads[1] = 0;
        drawList[0] = (short) playerBottom;
        drawList[1] = -1;
        short next = 3;
        drawList[2] = -1;
        layerHeads[0] = -1;
        layerHeads[2] = -1;
        int index = objectsEnd;
        // Objects are visited from the end of the active window back, and collected ones are left
        // out.
        while (index > objectsFirst) {
            index -= 3;
            int object;
            if (((object = objects[index + 0]) & 0x80000000) != 0) {
                continue;
            }
            int type = ((object & 0x7c000000) >> 26) * 3;
            int layerFlags = objectTypes[type + 2] & 0x18;
            int frame = (objectTypes[type + 0] & 0xff) + ((object & 0x1e00) >> 9);
            int bottom = (objects[index + 2] >> 8) - spriteGetOffsetY(8, frame) + spriteGetHeight(8, frame);
            // Flag bits 3..4 choose the layer: 0 gives layer 0, 16 layer 1 with the player,
            // anything else layer 2.
            int layer = layerFlags == 0 ? 0 : layerFlags == 16 ? 1 : 2;
            short current;
            short[] linkArray;
            int linkIndex;
            // Keeps each list in ascending bottom order. A node goes before the first node whose
            // bottom is equal or greater, so on a tie with the player an object is drawn first,
            // under the player.
            if ((current = layerHeads[layer]) != -1 && bottom > drawList[current]) {
                short previous;
                do {
                    previous = current;
                } while ((current = drawList[previous + 1]) != -1 && bottom > drawList[current]);
                linkArray = drawList;
                linkIndex = previous + 1;
            } else {
                linkArray = layerHeads;
                linkIndex = layer;
            }
            // The new node is linked from either a layer head or the previous node's next field;
            // linkArray selects which array to patch.
            linkArray[linkIndex] = next;
            drawList[next++] = (short) bottom;
            drawList[next++] = current;
            drawList[next++] = (short) index;
        }
    }

    private static final void levelDraw() {
        // Layers are drawn 0, 1, 2, each in ascending bottom order, so objects lower on screen
        // cover those above them. The splash is drawn last, on top.
        backgroundDraw();
        for (int layer = 0; layer < 3; layer++) {
            short[] links = layerHeads;
            int link = layer;
            short node;
            for (; (node = links[link]) != -1; links = drawList, link = node + 1) {
                short objectIndex;
                if ((objectIndex = drawList[node + 2]) == -1) {
                    playerDraw();
                } else {
                    objectDraw(objectIndex);
                }
            }
        }
        splashDraw();
    }

    private static final void tutorialDraw() {
        // Counts the hint timer down while drawing, so a hint lasts 48 frames after it was
        // triggered. The page comes from inputHandle.
        if (tutorialText != null && tutorialTimer > 0) {
            tutorialTimer--;
            int height = (wrapGetLineCount(tutorialText, tutorialPage) + 1) * 12;
            for (int y = HINT_Y; y < HINT_Y + height; y += 2) {
                spriteDraw(7, 4, HINT_X, y);
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(HINT_X - 1, HINT_Y - 1, 169, height + 1);
            wrapDraw(tutorialText, screenWidth / 2, HINT_Y + (height >> 1), tutorialPage, 3);
        }
    }

    // Returns bit 1 for a collected item, 2 for a platform under the player, 4 for a hazard.
    private static final int playerCollide() {
        // Works in pixels. Pickups are tested at a point 27 pixels above the player's y, while
        // platforms and hazards are tested at y itself.
        int px = playerX >> 8;
        int playerPixelY = playerY >> 8;
        int reachY = playerPixelY - 27;
        int hits = 0;
        for (int index = objectsFirst; index < objectsEnd; index += 3) {
            int object;
            if (((object = objects[index + 0]) & 0x80000000) == 0) {
                int type = ((object & 0x7c000000) >> 26) * 3;
                byte flags = objectTypes[type + 2];
                int kind;
                // Kind is flag bits 5..7. Kind 128 counts only while landed (frame 3) and kind 160
                // always. Every other nonzero kind, pickups included, counts only while
                // playerAction_b is set.
                if ((kind = flags & 0xe0) != 0 && (kind == 128 ? playerFrame == 3 : kind == 160 || playerAction_b)) {
                    int frame = (objectTypes[type + 0] & 0xff) + ((object & 0x1e00) >> 9);
                    int objectX = objects[index + 1] >> 8;
                    int left = objectX - spriteGetOffsetX(8, frame);
                    int right = left + spriteGetWidth(8, frame);
                    // Only objects whose horizontal span contains the player's x, edges included,
                    // can touch it.
                    if (px >= left && px <= right) {
                        int objectY = objects[index + 2] >> 8;
                        int top = objectY - spriteGetOffsetY(8, frame);
                        int bottom = top + spriteGetHeight(8, frame);
                        // Objects in layer 16 use only their bottom 16 pixels.
                        if ((flags & 0x18) == 16) {
                            top = max(top, bottom - 16);
                        }
                        // Kinds 32, 64 and 96 are pickups, marked collected when touched. They are
                        // worth 100 points, 500 points plus one energy up to 6, or 2500 points
                        // plus full energy. The splash starts at the object in screen coordinates.
                        if (kind <= 96) {
                            if (reachY >= top && reachY <= bottom) {
                                hits |= 1;
                                objects[index + 0] |= 0x80000000;
                                if (kind == 32) {
                                    scoreAdd(100);
                                } else if (kind == 64) {
                                    scoreAdd(500);
                                    if (energy < 6) {
                                        energy = energy + 1;
                                    }
                                } else {
                                    scoreAdd(2500);
                                    energy = 6;
                                }
                                splashStart(objectX, objectY - scrollY);
                            }
                        } else if (playerPixelY >= top && playerPixelY <= bottom) {
                            // 128 reports a platform under the player; any other kind above 96
                            // reports a hazard.
                            if (kind == 128) {
                                hits = hits | 2;
                            } else {
                                hits = hits | 4;
                            }
                        }
                    }
                }
            }
        }
        return hits;
    }

    private static final void playerCheckHit() {
        // A negative y means the player has passed the top of the map, which clears the stage.
        if (playerY < 0) {
            setState(8);
            return;
        }
        // Collisions run even while invincible, so pickups are still collected.
        int hits = playerCollide();
        if (invincibleTimer > 0) {
            invincibleTimer--;
            return;
        }
        // A hazard object always hits. Without one, a platform keeps the player safe. Otherwise
        // the map tile under the player hurts only if its index reaches the landed or airborne
        // threshold.
        if ((hits & 4) == 0) {
            if ((hits & 2) != 0) {
                return;
            }
            int column = playerX >> 12;
            int row = playerY >> 12;
            if ((tileIndices[column + row * 11] & 0xff) < (playerFrame == 3 ? tileHazardLanded : tileHazardAir)) {
                return;
            }
        }
        // A hit grants 48 invincible frames and ends the combo. It then costs the first of these:
        // the combo bonus, one energy, or a life with energy refilled; with none left the game is
        // over. Energy 0 with 1 life leaves 0 lives and 6 energy.
        invincibleTimer = 48;
        beatCombo = 0;
        if (comboBonus_b) {
            comboBonus_b = false;
            return;
        }
        if (energy > 0) {
            energy--;
            return;
        }
        if (lives > 0) {
            lives--;
            energy = 6;
            return;
        }
        setState(9);
    }

    private static final void inputHandle() {
        // A press is paced when at least beatPeriod minus the tolerance frames have passed since
        // the previous one, 16 - 8 = 8 frames on difficulty 0, so rapid repeated presses fail even
        // inside the window.
        boolean paced = gameFrame - lastInputFrame >= beatPeriod - beatTolerance[options[3]];
        // Without a gameplay key, the on-beat state recovers once enough frames have passed. Mask
        // 0x1ffe1c covers every digit, # and *, and codes -3, -4 and -5.
        if ((inputPressed & 0x1ffe1c) == 0) {
            inputOnBeat_b |= paced;
            return;
        }
        lastInputFrame = gameFrame;
        inputOnBeat_b = paced & beatWindowOpen_b;
        // An off-beat press ends the combo and bonus and buzzes unless vibration is off. On the
        // first level within 30 rows of the start it also shows the hint, turning to the next page
        // only if the previous hint had expired.
        if (!inputOnBeat_b) {
            beatCombo = 0;
            comboBonus_b = false;
            if (options[1] == 0 && System.currentTimeMillis() - lastVibrateTime > 275L) {
                AppContext.s_oDisplay.vibrate(250);
                lastVibrateTime = System.currentTimeMillis();
            }
            if (tutorialText != null && scrollRow >= scrollRowStart - 30) {
                if (tutorialTimer <= 0) {
                    // tutorialText[0] holds the last page index, so pages cycle back to 0.
                    tutorialPage = tutorialPage < tutorialText[0] ? tutorialPage + 1 : 0;
                }
                tutorialTimer = 48;
            }
            return;
        }
        // Only presses on a beat tick frame raise the combo; other presses in the window are
        // accepted but not counted.
        if (beatTick != 0) {
            beatCombo++;
        }
        // Action keys (-5, 0, 2, 5 and 8) set the action flag. The left group moves the target
        // column one to the left, any other gameplay key one to the right, and playerUpdate checks
        // the move.
        if ((inputPressed & 0x24a10) != 0) {
            playerAction_b = true;
            return;
        }
        playerTargetColumn = (inputPressed & 0x112404) != 0 ? playerTargetColumn - 1 : playerTargetColumn + 1;
    }

    private static final void levelRelease(boolean keepPlayer) {
        // keepPlayer keeps the player and HUD sprites for the next stage's intro.
        backgroundRelease();
        foregroundRelease();
        if (!keepPlayer) {
            playerRelease();
            hudRelease();
        }
        soundRelease(0);
        drawList = null;
    }

    // ------------------------------------------------------------------------
    // BACKGROUND
    // ------------------------------------------------------------------------
    private static final void backgroundInitialize() {
        // File layout: a 2-byte row count and the two hazard thresholds. Then, for each tile, 11
        // per row, a transform byte (low 3 bits kept) and an index byte. Last comes the tile strip
        // image, in which tile n is 16 pixels wide at x = 16 * n.
        try {
            char c = (char) (48 + options[4]);
            InputStream in = AppContext.s_oGame.getClass().getResourceAsStream("/" + c + ".bkg");
            backgroundRows = (in.read() & 0xff) << 8;
            backgroundRows |= in.read() & 0xff;
            tileHazardLanded = in.read() & 0xff;
            tileHazardAir = in.read() & 0xff;
            int size = 11 * backgroundRows;
            tileTransforms = new byte[size];
            tileIndices = new byte[size];
            for (int k = 0; k < size; k++) {
                tileTransforms[k] = (byte) (in.read() & 7);
                tileIndices[k] = (byte) (in.read() & 0xff);
            }
            tilesImage = Image.createImage(in);
            in.close();
        } catch (IOException e) {
            System.err.println("Exception in cGame.sBackgroundInitialize: " + e);
        }
        // A zero range differs from any view, so the first backgroundDraw renders every visible
        // row.
        drawnRowStart = 0;
        drawnRowEnd = 0;
        // The map is backgroundRows * 16 pixels tall, so this places the view top 256 pixels above
        // the map's bottom edge.
        scrollRowStart = (backgroundRows >> 1) - 8;
        scrollRow = scrollRowStart;
        scrollY = scrollRowStart << 5;
    }

    private static final void backgroundScroll() {
        // Steps up one 32-pixel row on each beat until scrollRow is -1, and eases between rows
        // with row * 32 + remaining * 32 / period. Row 100 with 8 of 16 frames left gives 3216.
        // The result never goes below 0.
        if (beatElapsed == 0 && scrollRow >= 0) {
            scrollRow--;
        }
        scrollY = max(0, (scrollRow << 5) + (beatRemaining << 5) / beatPeriod);
    }

    // Renders new tile rows into the wrapping offscreen buffer, then blits it.
    private static final void backgroundDraw() {
        // Rows touching the view run from scrollY / 16 to (scrollY + 223) / 16, exclusive: at most
        // 14 rows, the 224-pixel height of the cache. scrollY 100 gives rows 6..19.
        int firstRow = scrollY >> 4;
        int lastRow = scrollY + 208 + 16 - 1 >> 4;
        if (firstRow != drawnRowStart || lastRow != drawnRowEnd) {
            // When the new range overlaps the recorded one, drawing is limited to the rows before
            // the recorded start if the view moved up, and otherwise starts at the recorded end.
            if (firstRow < drawnRowEnd && lastRow > drawnRowStart) {
                if (firstRow < drawnRowStart) {
                    lastRow = drawnRowStart;
                } else {
                    firstRow = drawnRowEnd;
                }
            }
            // Map row r is stored at y = 16 * r mod 224, so rows wrap around the buffer instead of
            // being shifted.
            int y = (firstRow << 4) % OFFSCREEN_HEIGHT;
            int tile = firstRow * 11;
            for (int row = firstRow; row < lastRow; row++) {
                // Always 11 tiles, 176 pixels, whatever screenWidth is.
                for (int x = 0; x < 176; x += 16) {
                    m_oOffscreenGC.drawRegion(tilesImage, (tileIndices[tile] & 0xff) << 4, 0, 16, 16,
                            tileTransforms[tile], x, y, Graphics.TOP | Graphics.LEFT);
                    tile++;
                }
                y += 16;
                if (y >= OFFSCREEN_HEIGHT) {
                    y -= OFFSCREEN_HEIGHT;
                }
            }
            drawnRowStart = firstRow;
            drawnRowEnd = lastRow;
        }
        // offset is the screen y where the cache's top row lands. The cache from its top is drawn
        // from there down, and its end fills the screen above, both one pixel higher.
        int offset;
        if ((offset = -scrollY % OFFSCREEN_HEIGHT) < 0) {
            offset += OFFSCREEN_HEIGHT;
        }
        if (offset <= 208) {
            graphics.drawRegion(m_imgOffscreen, 0, 0, screenWidth, 208 - offset + 1, Sprite.TRANS_NONE, 0, offset - 1,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawRegion(m_imgOffscreen, 0, OFFSCREEN_HEIGHT - offset, screenWidth, offset, Sprite.TRANS_NONE, 0,
                offset - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    private static final void backgroundRelease() {
        tileTransforms = null;
        tileIndices = null;
        tilesImage = null;
    }

    // ------------------------------------------------------------------------
    // FOREGROUND
    // ------------------------------------------------------------------------
    private static final void foregroundInitialize() {
        spriteInitialize(8);
        // File layout: a type count, 3 bytes per type and the two swap types. Then comes one block
        // per difficulty, each a 2-byte count followed by 4 bytes per object, and blocks before
        // options[3] are skipped.
        try {
            char c = (char) (48 + options[4]);
            InputStream in = AppContext.s_oGame.getClass().getResourceAsStream("/" + c + ".frg");
            int size = (in.read() & 0xff) * 3;
            objectTypes = new byte[size];
            for (int k = 0; k < size; k++) {
                objectTypes[k] = (byte) (in.read() & 0xff);
            }
            objectSwapFrom = (in.read() & 0xff) << 26;
            objectSwapTo = (in.read() & 0xff) << 26;
            // one block of objects per difficulty
            int skip = options[3];
            while (true) {
                int count = (in.read() & 0xff) << 8 | in.read() & 0xff;
                if (skip == 0) {
                    int length = count * 3;
                    objects = new int[length];
                    for (int k = 0; k < length; k += 3) {
                        // Only the packed int is read; x and y are filled in when the object
                        // becomes active.
                        int object = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16
                                | (in.read() & 0xff) << 8 | in.read() & 0xff;
                        objects[k + 0] = object;
                    }
                    // The active window starts empty at the end of the array.
                    objectsFirst = length;
                    objectsEnd = length;
                    in.close();
                    return;
                }
                skip--;
                in.skip(count << 2);
            }
        } catch (IOException e) {
            System.err.println("Exception in cGame.sForegroundInitialize: " + e);
        }
    }

    private static final void foregroundActivate() {
        int object;
        int row;
        // Grows the window toward index 0 while the object below it is no more than one row above
        // the view (row >= scrollRow - 1). Each new object starts at column * 32 pixels plus the
        // offset, and at row * 32 + 8 pixels; row 5, column 2 gives x 88 and y 168. Each loop
        // stops at the first object that fails, so the window only stays right when objects are
        // stored in ascending row order.
        while (objectsFirst > 0 && (row = ((object = objects[objectsFirst - 3 + 0]) & 0x3ff0000) >> 16) >= scrollRow - 1) {
            objectsFirst -= 3;
            int x = ((object & 0xe000) >> 13 << 13) + PLAYFIELD_OFFSET_X;
            int y = (row << 13) + 2048;
            objects[objectsFirst + 1] = x;
            objects[objectsFirst + 2] = y;
        }
        // Shrinks the window from the end while the last object's row is scrollRow + 9 or more,
        // below the view.
        while (objectsEnd > 0) {
            if (((objects[objectsEnd - 3 + 0] & 0x3ff0000) >> 16) < scrollRow + 1 + 8) {
                return;
            }
            objectsEnd -= 3;
        }
    }

    private static final void objectAnimate(int index) {
        int object;
        // Collected objects and those with the stopped bit 8 set keep their frame.
        if (((object = objects[index + 0]) & 0x80000100) != 0) {
            return;
        }
        int type = ((object & 0x7c000000) >> 26) * 3;
        byte flags = objectTypes[type + 2];
        int animation = objectTypes[type + 1] & 0xff;
        int frames = animation & 0xf;
        int speed = animation >> 4;
        // Flag 1 plays forward and back: 4 frames give a cycle of 6, shown as 0, 1, 2, 3, 2, 1.
        int cycle = (flags & 1) != 0 && frames > 2 ? frames - 1 << 1 : frames;
        int frame;
        // Flag 4 ties the frame to the beat as beatElapsed / speed, holding frame 0 past the
        // cycle; otherwise the frame follows gameFrame.
        if ((flags & 4) == 0) {
            frame = gameFrame / speed % cycle;
        } else if ((frame = beatElapsed / speed) >= cycle) {
            frame = 0;
        }
        int result;
        // Without flag 2 the animation plays once. When it comes back to frame 0 after having
        // moved, the stopped bit is set, and a back-and-forth animation is also reset to frame 0.
        if ((flags & 2) == 0 && frame == 0 && (object & 0x1e00) != 0) {
            result = object | 0x100;
            if ((flags & 1) != 0) {
                result = result & ~0x1e00;
            }
        } else {
            // Steps past the last frame fold back: cycle 6 at step 4 shows frame 2.
            result = (object & ~0x1e00) | (frame < frames ? frame : cycle - frame) << 9;
        }
        objects[index + 0] = result;
    }

    private static final void foregroundUpdate() {
        for (int index = objectsFirst; index < objectsEnd; index += 3) {
            int object;
            if (((object = objects[index + 0]) & 0x80000000) == 0) {
                int row;
                // On beat frames each object takes one step of its motion kind (bits 4..7) using
                // its phase (bits 0..3). Each constant changes row (65536), column (8192) and
                // phase (1) at once.
                if (beatElapsed == 0) {
                    // move the object one step on the beat
                    switch (object & 0xf0) {
                        // Kind 16 toggles between two columns. Phase 0 adds 8193, one column right
                        // and phase 1; phase 1 subtracts it again.
                        case 16:
                            if ((object & 0xf) != 0) {
                                object -= 8193;
                            } else {
                                object += 8193;
                            }
                            break;
                        // Kind 32 toggles between two rows in the same way.
                        case 32:
                            if ((object & 0xf) != 0) {
                                object -= 65537;
                            } else {
                                object += 65537;
                            }
                            break;
                        // Kind 48 moves down one row every beat.
                        case 48:
                            object += 65536;
                            break;
                        // Kind 64 zigzags down. From phase 0 it adds 73729 (row + 1, column + 1,
                        // phase 1); from phase 1 it adds 57343, which is 65536 - 8192 - 1 (row +
                        // 1, column - 1, phase 0).
                        case 64:
                            object = (object & 0xf) != 0 ? object + 57343 : object + 73729;
                            break;
                        case 80:
                            // Kind 80 loops through four steps: 73729 down-right, 57345 = 65536 -
                            // 8192 + 1 down-left, -73727 up-left, and -57347 = -65536 + 8192 - 3
                            // up-right, which also returns the phase from 3 to 0.
                            switch (object & 0xf) {
                                case 0:
                                    object += 73729;
                                    break;
                                case 1:
                                    object += 57345;
                                    break;
                                case 2:
                                    object -= 73727;
                                    break;
                                default:
                                    object -= 57347;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    row = (object & 0x3ff0000) >> 16;
                    // An object of the swap type becomes the other type once the player's target
                    // row is at most 2 rows below it. Bit 31 and every bit below the type field
                    // are kept.
                    if ((object & 0x7c000000) == objectSwapFrom && playerTargetRow - row <= 2) {
                        object = object & 0x83ffffff | objectSwapTo;
                    }
                    objects[index + 0] = object;
                } else {
                    row = (object & 0x3ff0000) >> 16;
                }
                int targetX = ((object & 0xe000) >> 13 << 13) + PLAYFIELD_OFFSET_X;
                int x;
                if ((x = objects[index + 1]) + 1024 < targetX) {
                    x += 1024;
                } else if (x - 1024 > targetX) {
                    x -= 1024;
                } else {
                    x = targetX;
                }
                objects[index + 1] = x;
                int targetY = (row << 13) + 2048;
                int y;
                if ((y = objects[index + 2]) + 1024 < targetY) {
                    y += 1024;
                } else if (y - 1024 > targetY) {
                    y -= 1024;
                } else {
                    y = targetY;
                }
                objects[index + 2] = y;
                objectAnimate(index);
            }
        }
    }

    private static final void objectDraw(int index) {
        int object;
        if (((object = objects[index + 0]) & 0x80000000) != 0) {
            return;
        }
        spriteDraw(8, (objectTypes[((object & 0x7c000000) >> 26) * 3 + 0] & 0xff) + ((object & 0x1e00) >> 9),
                objects[index + 1] >> 8, (objects[index + 2] >> 8) - scrollY);
    }

    private static final void foregroundRelease() {
        spriteRelease(8);
        objectTypes = null;
        objects = null;
    }

    // ------------------------------------------------------------------------
    // PLAYER
    // ------------------------------------------------------------------------
    private static final void playerInitialize() {
        beatCombo = 0;
        comboBonus_b = false;
        inputOnBeat_b = true;
        invincibleTimer = 0;
        spriteInitialize(5);
        playerAction_b = false;
        jumpFrameCounter = 0;
        playerFrame = 3;
        playerTargetColumn = 2;
        playerTargetRow = (backgroundRows >> 1) - 1 - 2;
        playerX = (playerTargetColumn << 13) + PLAYFIELD_OFFSET_X;
        playerY = (playerTargetRow << 13) + 2048;
    }

    private static final void playerUpdate() {
        if (beatElapsed == beatAfterWindow) {
            playerFrame = 0;
            playerTargetRow--;
            scoreAdd(10);
        } else if (playerFrame != 3 && ++jumpFrameCounter == 2) {
            jumpFrameCounter = 0;
            if (++playerFrame == 3) {
                playerFrame = 3;
                playerAction_b = false;
            }
        }
        int targetY = (playerTargetRow << 13) + 2048;
        if (playerY - 1365 >= targetY) {
            playerY -= 1365;
            int targetX = (playerTargetColumn << 13) + PLAYFIELD_OFFSET_X;
            if (playerX + 1365 < targetX) {
                int column = playerX + 1365 >> 12;
                int row = playerY >> 12;
                if (column >= 11 || row < 0
                        || invincibleTimer <= 0 && (tileIndices[column + row * 11] & 0xff) >= tileHazardAir) {
                    playerTargetColumn--;
                    return;
                }
                playerX += 1365;
            } else if (playerX - 1365 > targetX) {
                int column = playerX - 1365 >> 12;
                int row = playerY >> 12;
                if (column < 0 || row < 0
                        || invincibleTimer <= 0 && (tileIndices[column + row * 11] & 0xff) >= tileHazardAir) {
                    playerTargetColumn++;
                    return;
                }
                playerX -= 1365;
            } else {
                playerX = targetX;
            }
            return;
        }
        playerY = targetY;
    }

    private static final void playerDraw() {
        int frame;
        if (stateFlag_b && (invincibleTimer & 1) != 0) {
            if (invincibleTimer < 48 - beatPeriod) {
                return;
            }
            frame = 4;
        } else {
            frame = playerFrame;
            if (playerAction_b) {
                spriteDraw(5, 5, playerX >> 8, (playerY >> 8) - scrollY);
            }
        }
        spriteDraw(5, frame, playerX >> 8, (playerY >> 8) - scrollY);
    }

    private static final void playerRelease() {
        spriteRelease(5);
    }

    // ------------------------------------------------------------------------
    // HUD
    // ------------------------------------------------------------------------
    private static final void hudInitialize() {
        spriteInitialize(4);
    }

    private static final void hudDraw() {
        int frame;
        int offsetY;
        if (inputOnBeat_b) {
            frame = 2 - beatTick;
            offsetY = 0;
        } else if (currentState != 7) {
            frame = 0;
            offsetY = -(gameFrame & 1) << 1;
        } else {
            frame = 0;
            offsetY = 0;
        }
        int k = 6;
        while (k-- > 0) {
            spriteDraw(4, frame, 8 + (k << 5), offsetY);
        }
        stringDraw(83, 5, 12, screenWidth, 6, false);
        numberDraw(score, 5, 29, 6, false);
        if (beatTick != 0) {
            spriteDraw(4, 4, HUD_ENERGY_X, 25);
        }
        spriteDraw(4, 3, HUD_ENERGY_X, 25);
        // resize the energy bar frame
        short emptyHeight = (short) (48 * (6 - energy) / 6);
        spriteFrames[4][37] = emptyHeight;
        spriteFrames[4][40] = (short) (emptyHeight + 2);
        spriteDraw(4, 5, HUD_ENERGY_X, 25);
        spriteDraw(4, 6 + beatTick, HUD_LIVES_ICON_X, 12);
        numberDraw(lives, HUD_LIVES_TEXT_X, 12, 3, false);
        if (!comboBonus_b && (beatCombo < 5 || gameFrame - lastInputFrame <= beatPeriod >> 1)) {
            int x = (screenWidth - 56) / 2;
            for (int dot = 0; dot < 5; dot++) {
                int base;
                if (dot >= beatCombo) {
                    base = 8;
                } else {
                    base = 10;
                }
                spriteDraw(4, base + beatTick, x, 195);
                x += 14;
            }
        } else {
            comboBonus_b = true;
            int x = screenWidth / 2;
            if (currentState != 7) {
                x += gameFrame & 1;
            }
            spriteDraw(4, 12 + beatTick, x, 195);
        }
        spriteDraw(4, 14 + beatTick, screenWidth, 208);
        effectsDraw();
    }

    private static final void hudRelease() {
        spriteRelease(4);
    }

    // ------------------------------------------------------------------------
    // EFFECTS
    // ------------------------------------------------------------------------
    private static final void effectsReset() {
        splashFrame = 4;
        effectWrite = -1;
    }

    private static final void splashStart(int x, int y) {
        splashFrame = 0;
        splashX = x;
        splashY = y;
    }

    private static final void splashUpdate() {
        if (splashFrame < 4) {
            splashFrame++;
        }
    }

    private static final void splashDraw() {
        if (splashFrame < 4) {
            spriteDraw(5, splashFrame + 6, splashX, splashY);
        }
    }

    private static final void effectAdd(int x, int y) {
        if (effectWrite == -1) {
            effectWrite = effectRead;
        } else if (effectWrite == effectRead) {
            effectRead = effectRead + 1 & 3;
        }
        int k = effectWrite * 3;
        effects[k + 0] = 0;
        effects[k + 1] = (short) x;
        effects[k + 2] = (short) y;
        effectWrite = effectWrite + 1 & 3;
    }

    private static final void effectsDraw() {
        if (effectWrite == -1) {
            return;
        }
        int read = effectRead;
        do {
            int k = read * 3;
            read = read + 1 & 3;
            short frame;
            if ((frame = effects[k + 0]) < 7) {
                spriteDraw(5, frame < 4 ? 10 + frame : 16 - frame, effects[k + 1], effects[k + 2]);
                effects[k + 0] = (short) (frame + 1);
            } else {
                if (read == effectWrite) {
                    effectWrite = -1;
                    return;
                }
                effectRead = read;
            }
        } while (read != effectWrite);
    }

    // ------------------------------------------------------------------------
    // STATES
    // ------------------------------------------------------------------------
    private static final void stateLogoEnter() {
        spriteInitialize(0);
        stateCounter = 0;
    }

    private static final void stateLogoUpdate() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, 208);
        int frame;
        if (stateCounter < 8) {
            int red = 255 - ((255 - (LOGO_COLOR[0] & 0xff)) * stateCounter >> 3);
            int green = 255 - ((255 - (LOGO_COLOR[1] & 0xff)) * stateCounter >> 3);
            int blue = 255 - ((255 - (LOGO_COLOR[2] & 0xff)) * stateCounter >> 3);
            graphics.setColor(red << 16 | green << 8 | blue);
            graphics.fillRect(58, 93, 100, 21);
            frame = 0;
        } else {
            frame = beatTick + 1;
        }
        spriteDraw(0, frame, 108, 104);
        if (++stateCounter > 56) {
            setState(1);
        }
    }

    private static final void stateLogoExit() {
        spriteRelease(0);
    }

    private static final void stateLanguageEnter() {
        saveLoad();
        m_imgOffscreen = Image.createImage(208, OFFSCREEN_HEIGHT);
        m_oOffscreenGC = m_imgOffscreen.getGraphics();
        fadeInitialize();
        menuBackgroundInitialize();
        menuInitialize();
        stringInitialize();
        soundInitialize(0, 'n');
    }

    private static final void stateLanguageUpdate() {
        byte language = options[2];
        menuBackgroundDraw();
        boolean active = menuUpdate();
        menuForegroundDraw();
        if (active) {
            menuSoftkeysDraw();
            menuHelpDraw();
        }
        if (language != options[2]) {
            stringInitialize();
        }
    }

    private static final void stateTitleEnter() {
        soundInitialize(0, 'n');
        soundPlay(0, -1);
    }

    private static final void stateTitleUpdate() {
        menuBackgroundDraw();
        menuForegroundDraw();
        menuTitleDraw();
        stringDraw(63, screenWidth / 2, 128, screenWidth, 17, false);
        stringDraw(1, screenWidth / 2, 202, screenWidth - 24, 33, true);
        if (inputPressed != 0) {
            setState(3);
        }
    }

    private static final void stateMenuEnter() {
        if (previousState == 4) {
            return;
        }
        menuBackgroundInitialize();
        menuInitialize();
        if (soundGetPlaying() < 0) {
            soundInitialize(0, 'n');
            soundPlay(0, -1);
        }
    }

    private static final void stateMenuUpdate() {
        menuBackgroundDraw();
        boolean active;
        if (menuY != menuTargetY) {
            active = false;
        } else {
            byte language = options[2];
            byte soundOff = options[0];
            byte vibrationOff = options[1];
            active = menuUpdate();
            if (language != options[2]) {
                stringInitialize();
            }
            if (soundOff != 0 && options[0] == 0) {
                soundInitialize(0, 'n');
                soundPlay(0, -1);
            } else if (soundOff == 0 && options[0] != 0) {
                soundStop();
            }
            if (vibrationOff != 0 && options[1] == 0 && System.currentTimeMillis() - lastVibrateTime > 275L) {
                AppContext.s_oDisplay.vibrate(250);
                lastVibrateTime = System.currentTimeMillis();
            }
        }
        menuForegroundDraw();
        if (active) {
            menuSoftkeysDraw();
            menuHelpDraw();
        }
        menuTitleDraw();
        fadeIn();
    }

    private static final void stateMenuExit() {
        if (nextState == 4) {
            return;
        }
        menuBackgroundRelease();
        soundRelease(0);
    }

    private static final void stateMenuTextEnter() {
        stateCounter = 0;
        int lines;
        switch (options[6]) {
            case 1:
                textTitle = strings[33];
                textPages = stringWrap(34, 188, 6);
                lines = 6;
                break;
            case 2: {
                textTitle = strings[20];
                byte[] version = stringConcat(56, encodeText(midlet.getAppProperty("MIDlet-Version")), (byte) -1);
                String build;
                if ((build = midlet.getAppProperty("MIDlet-Build")) != null) {
                    version = stringConcat(stringConcat(version, 0, (byte) -1), encodeText(build), (byte) -1);
                }
                textPages = stringWrap(stringConcat(stringConcat(encodeText(midlet.getAppProperty("MIDlet-Name")),
                        version, (byte) -3), 21, (byte) -3), 188, 6);
                lines = 6;
                break;
            }
            case 3:
                saveErase();
                textTitle = strings[29];
                textPages = stringWrap(28, 188, 6);
                lines = wrapGetLineCount(textPages, 0);
                menuCurrent = menuStack & 0xf;
                menuStack >>>= 4;
                break;
            case 4:
                if (demoUrl != null) {
                    menuBackgroundRelease();
                    soundRelease(0);
                    try {
                        skipPauseAlert_b = true;
                        midlet.platformRequest(demoUrl);
                    } catch (Throwable e) {
                        System.err.println("Exception in cGame.sStateMenuTextEnter: " + e);
                    }
                    currentState = 12;
                    nextState = 12;
                    stateExitEnter();
                    return;
                }
                textTitle = strings[12];
                textPages = stringWrap(13, 188, 6);
                lines = wrapGetLineCount(textPages, 0);
                break;
            case 5:
                if (partnerUrl != null) {
                    menuBackgroundRelease();
                    soundRelease(0);
                    try {
                        midlet.platformRequest(partnerUrl);
                    } catch (Throwable e) {
                        System.err.println("Exception in cGame.sStateMenuTextEnter: " + e);
                    }
                    try {
                        currentState = 12;
                        nextState = 12;
                        stateExitEnter();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                textTitle = strings[10];
                textPages = stringWrap(11, 188, 6);
                lines = wrapGetLineCount(textPages, 0);
                break;
            default:
                // high scores
                lines = 5;
                if (options[5] != 5) {
                    stateCounter = -1;
                }
                break;
        }
        panelInitialize(lines, 97, 130, true);
        stateFlag_b = false;
    }

    private static final void stateMenuTextUpdate() {
        menuBackgroundDraw();
        if (textPages == null) {
            boolean browse = options[5] == 5;
            int y = panelDraw(32, null, browse, browse);
            int icon = browse ? 40 + stateCounter : 14;
            spriteDraw(3, 0, 20, y + 24);
            spriteDraw(3, icon, 20, y + 24);
            for (int difficulty = 0; difficulty < 3; difficulty++) {
                stringDraw(25 + difficulty, 50, y, screenWidth, 6, true);
                numberDraw(highScoreGet(stateCounter, difficulty), screenWidth - 10, y, 10, true);
                y += 24;
            }
        } else {
            byte[] pageNumber = textPages[0] == 0 ? null : numberPair(stateCounter + 1, textPages[0] + 1, (byte) 120);
            int y = panelDraw(textTitle, pageNumber, stateCounter != 0, stateCounter < textPages[0]) - 6;
            wrapDraw(textPages, 10, y - 3, stateCounter, 20);
        }
        graphics.setClip(0, 0, screenWidth, 208);
        menuForegroundDraw();
        menuTitleDraw();
        if (stateFlag_b) {
            if (panelClose()) {
                setState(3);
            }
            return;
        }
        if (!panelOpen()) {
            return;
        }
        spriteDraw(3, 26 + beatTick, screenWidth - 10, 198);
        if ((inputPressed & 0x140) != 0) {
            stateFlag_b = true;
            return;
        }
        int page;
        if (textPages != null) {
            if ((inputPressed & 0x112404) != 0) {
                if (stateCounter <= 0) {
                    return;
                }
                page = stateCounter - 1;
            } else {
                if ((inputPressed & 0xc9008) == 0 || stateCounter >= textPages[0]) {
                    return;
                }
                page = stateCounter + 1;
            }
        } else {
            if (options[5] != 5) {
                return;
            }
            if ((inputPressed & 0x112404) != 0) {
                if (stateCounter == 0) {
                    stateCounter = 10;
                }
                page = stateCounter - 1;
            } else {
                if ((inputPressed & 0xc9008) == 0) {
                    return;
                }
                stateCounter++;
                if (stateCounter != 10) {
                    return;
                }
                page = 0;
            }
        }
        stateCounter = page;
    }

    private static final void stateMenuTextExit() {
        textTitle = null;
        textPages = null;
    }

    private static final void stateStageIntroEnter() {
        switch (options[5]) {
            case 0:
                options[4] = 0;
                lives = startingLives[options[3]];
                totalScore = 0;
                savedLevel = 15;
                saveStore();
                break;
            case 1:
                options[4] = (byte) savedLevel;
                options[3] = (byte) savedDifficulty;
                lives = savedLives;
                totalScore = savedScore;
                break;
            case 3:
                textTitle = stringAppendNumber(86, options[4] + 1, (byte) -1);
                textTitle = stringConcat(textTitle, 87, (byte) -1);
                break;
            case 5:
                lives = startingLives[options[3]];
                totalScore = 0;
                break;
            case 6:
                options[4] = 0;
                options[3] = 0;
                lives = startingLives[0];
                totalScore = 0;
                break;
            default:
                break;
        }
        spriteInitialize(6);
        stateCounter = 0;
        levelIntroEndTime = System.currentTimeMillis() + 2500L;
        stateFlag_b = true;
    }

    private static final void stateStageIntroUpdate() {
        graphics.setColor(0x88CCFF);
        graphics.fillRect(0, 40, screenWidth, 128);
        int k = CLOUD_POSITIONS.length;
        while (k != 0) {
            int y = CLOUD_POSITIONS[--k];
            int x = CLOUD_POSITIONS[--k];
            int frame;
            if ((k & 2) == 0) {
                frame = 9;
            } else {
                spriteDraw(6, 10, x, y);
                frame = 11;
            }
            spriteDraw(6, frame, x, y);
        }
        for (int x = 0; x < screenWidth; x += 16) {
            spriteDraw(6, 8, x, 168);
        }
        for (int frame = 0; frame < 8; frame++) {
            spriteDraw(6, frame, 104, 84);
        }
        stringDraw(stringAppendNumber(53, options[4] + 1, (byte) -1), 104, 96, 120, 3, true);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 40);
        graphics.fillRect(0, 168, screenWidth, 40);
        stringDraw(71 + options[4], screenWidth / 2, 20, screenWidth, 3, false);
        if (textTitle != null) {
            stringDraw(textTitle, screenWidth / 2, 188, screenWidth, 3, true);
        }
        switch (stateCounter) {
            case 0:
                if (fadeIn()) {
                    stateCounter++;
                    return;
                }
                break;
            case 1:
                levelInitialize();
                System.gc();
                stateCounter++;
                musicRestartPending = true;
                musicRestartTime = System.currentTimeMillis();
                return;
            case 2:
                musicRestartTime = System.currentTimeMillis();
                if (System.currentTimeMillis() >= levelIntroEndTime) {
                    stateCounter++;
                    return;
                }
                break;
            default:
                if (fadeOut()) {
                    int state;
                    if (stateFlag_b) {
                        state = 6;
                    } else {
                        fadeStep = 0;
                        state = 7;
                    }
                    setState(state);
                }
                break;
        }
    }

    private static final void stateStageIntroExit() {
        spriteRelease(6);
        textTitle = null;
        pausedBeat = 0;
    }

    private static final void stateGameEnter() {
        setFrameRate(60);
        stateCounter = 4;
        stateFlag_b = false;
        soundInitialize(0, (char) (48 + options[4]));
        if (!musicRestartPending) {
            soundPlay(0, -1);
        }
        if (options[4] == 0) {
            tutorialText = stringWrap(85, 144, 100);
            tutorialTimer = 0;
        }
    }

    private static final void stateGameUpdate() {
        // the countdown ends on the beat the game was paused at
        if (stateCounter == 1 && beatElapsed == pausedBeat) {
            stateFlag_b = true;
        }
        if (stateFlag_b) {
            inputHandle();
            backgroundScroll();
            foregroundActivate();
            foregroundUpdate();
            playerUpdate();
            splashUpdate();
            playerCheckHit();
            drawListBuild();
        }
        levelDraw();
        hudDraw();
        tutorialDraw();
        if (stateCounter > 0) {
            spriteDraw(3, stateCounter == 1 ? 50 : 38 + stateCounter, screenWidth / 2, 104);
            if (beatRemaining == 0) {
                stateCounter--;
            }
        }
        fadeIn();
        if ((inputPressed & 0x140) != 0) {
            setState(7);
        }
        if (special) {
            if ((inputPressed & 0x100000) != 0) {
                setState(8);
                return;
            }
            if ((inputPressed & 0x80000) != 0) {
                lives = 0;
                energy = 0;
                return;
            }
            if (stateFlag_b && (inputState & 0x200) != 0) {
                scrollRow--;
                playerTargetRow--;
                invincibleTimer = 48;
                playerY -= 8192;
            }
        }
    }

    private static final void stateGameExit() {
        soundStop();
        if (stateFlag_b) {
            pausedBeat = beatElapsed;
        }
        setFrameRate(60);
        tutorialText = null;
    }

    private static final void statePauseEnter() {
        menuInitialize();
    }

    private static final void statePauseUpdate() {
        musicRestartPending = true;
        musicRestartTime = System.currentTimeMillis();
        fadeDraw(4);
        if (menuUpdate()) {
            menuSoftkeysDraw();
            menuHelpDraw();
        }
    }

    private static final void statePauseExit() {
        if (nextState != 6) {
            levelRelease(false);
        }
    }

    private static final void stateStageClearEnter() {
        for (int slot = 0; slot < 3; slot++) {
            levelResults[slot + 0] = -1;
            levelResults[slot + 3] = 0;
            levelResults[slot + 6] = 0;
            levelResults[slot + 9] = 0;
        }
        int k = objects.length;
        while (k != 0) {
            k -= 3;
            int object;
            int type = (((object = objects[k + 0]) & 0x7c000000) >> 26) * 3;
            int kind;
            int slot;
            if ((kind = objectTypes[type + 2] & 0xe0) == 32) {
                slot = 0;
            } else if (kind == 64) {
                slot = 1;
            } else {
                if (kind != 96) {
                    continue;
                }
                slot = 2;
            }
            levelResults[slot + 0] = (byte) type;
            levelResults[slot + 3]++;
            if ((object & 0x80000000) != 0) {
                levelResults[slot + 6]++;
            }
        }
        panelInitialize(7, 104, 104, false);
        stateCounter = options[5] != 6 ? 0 : 2;
        soundInitialize(1, 'm');
        soundPlay(1, 1);
    }

    private static final void stateStageClearUpdate() {
        fadeDraw(4);
        if (stateCounter < 2) {
            beatTick = 0;
        }
        int y = panelDraw(64, stringAppendNumber(84, totalScore, (byte) -1), false, false);
        boolean step = panelOpen();
        int complete = 0;
        int slot = 0;
        while (slot < 3) {
            byte type;
            if ((type = levelResults[slot + 0]) != -1) {
                int frame = objectTypes[type + 0] & 0xff;
                byte total = levelResults[slot + 3];
                byte counted;
                byte[] text;
                if ((counted = levelResults[slot + 9]) == total) {
                    text = strings[82];
                    complete++;
                } else {
                    text = numberPair(counted, total, (byte) 120);
                    if (step && counted < levelResults[slot + 6]) {
                        byte next = (byte) (counted + 1);
                        levelResults[slot + 9] = next;
                        step = false;
                        if (next == total) {
                            effectAdd(screenWidth / 2 + 25, y);
                            if (complete == 2) {
                                if (options[5] == 5) {
                                    totalScore += 5000;
                                    effectAdd(screenWidth / 2 + 25, y + 24);
                                } else if (lives < 9) {
                                    lives++;
                                    effectAdd(HUD_LIVES_TEXT_X, y + 24);
                                }
                            }
                        }
                    }
                }
                spriteDraw(8, frame, screenWidth / 2 - 25, y);
                stringDraw(text, screenWidth / 2 + 25, y, screenWidth / 2, 3, true);
            }
            slot++;
            y += 24;
        }
        stringDraw(stringAppendNumber(83, score, (byte) -1), 5, y, screenWidth, 6, true);
        if (options[5] != 5) {
            spriteDraw(4, 6, HUD_LIVES_ICON_X, y);
            numberDraw(lives, HUD_LIVES_TEXT_X, y, 3, true);
        } else if (complete == 3) {
            stringDraw(9, screenWidth / 2 + 25, y, screenWidth, 3, true);
        }
        // transfer the level score to the total in steps
        if (step && score > 0) {
            step = false;
            if (score > 511) {
                totalScore += 511;
                score = score - 511;
            } else {
                totalScore += score;
                score = 0;
            }
        }
        graphics.setClip(0, 0, screenWidth, 208);
        effectsDraw();
        if (!step) {
            return;
        }
        if (stateCounter == 0) {
            byte level;
            if (options[5] == 5) {
                level = options[4];
            } else {
                level = -1;
                savedDifficulty = options[3];
                savedLives = lives;
                savedLevel = options[4];
                savedScore = totalScore;
                if (++savedLevel < 10) {
                    options[4] = (byte) savedLevel;
                    if (savedDifficulty > 0 && savedLevel >= menuItemGetValueCount(32)) {
                        menuItemSetValueCount(32, savedLevel + 1);
                        options[5] = 3;
                    } else {
                        options[5] = 2;
                    }
                } else {
                    options[5] = 4;
                }
            }
            int counter;
            if (totalScore > highScoreGet(level, options[3])) {
                highScoreSet(level, options[3], totalScore);
                textTitle = stringConcat(81, 65, (byte) -3);
                counter = 1;
            } else if (level == -1) {
                textTitle = strings[65];
                counter = 1;
            } else {
                counter = 2;
            }
            stateCounter = counter;
            return;
        }
        if (stateCounter == 1) {
            saveStore();
            stateCounter = 2;
        }
        if (textTitle != null) {
            stringDraw(textTitle, screenWidth / 2, 208 + y + 18 + 20 >> 1, screenWidth, 3, true);
        }
        if (stateCounter == 2) {
            spriteDraw(3, 24 + beatTick, 10, 198);
            if ((inputPressed & 0x20) == 0) {
                return;
            }
            stateCounter = 3;
        }
        if (fadeOut()) {
            int state;
            if (options[5] == 5) {
                state = 3;
            } else if (options[5] == 6) {
                options[5] = 7;
                state = 10;
            } else {
                state = options[5] == 4 ? 10 : 5;
            }
            setState(state);
        }
    }

    private static final void stateStageClearExit() {
        soundRelease(1);
        levelRelease(nextState == 5);
        textTitle = null;
    }

    private static final void stateGameOverEnter() {
        stateCounter = 0;
        soundInitialize(1, 'l');
        soundPlay(1, 1);
    }

    private static final void stateGameOverUpdate() {
        if (stateCounter == 0) {
            if (fadeOut()) {
                stateCounter++;
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, 208);
            stringDraw(69, screenWidth / 2, 104, screenWidth, 3, false);
            switch (stateCounter) {
                case 1:
                    if (fadeIn()) {
                        stateCounter++;
                    }
                    break;
                case 2:
                    spriteDraw(3, 24 + beatTick, 10, 198);
                    if ((inputPressed & 0x20) != 0) {
                        stateCounter++;
                    }
                    break;
                default:
                    if (fadeOut()) {
                        int state;
                        if (options[5] != 6) {
                            state = 3;
                        } else {
                            options[5] = 7;
                            state = 10;
                        }
                        setState(state);
                    }
                    break;
            }
        }
    }

    private static final void stateGameOverExit() {
        soundRelease(1);
        levelRelease(false);
    }

    private static final void stateStageStoryEnter() {
        int textId;
        if (options[5] == 0) {
            textId = 70;
        } else if (options[5] == 4) {
            textTitle = strings[67];
            textId = 68;
        } else if (options[5] == 6) {
            textTitle = strings[16];
            textId = 15;
        } else {
            textTitle = strings[17];
            textId = demoUrl == null ? 13 : 14;
        }
        textPages = stringWrap(textId, STORY_TEXT_WIDTH, 10);
        storyTextY = 208 - (wrapGetLineCount(textPages, 0) + 4) * 12 >> 1;
        stateCounter = 0;
        stateFlag_b = true;
    }

    private static final void stateStageStoryUpdate() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 208);
        if (textTitle != null) {
            stringDraw(textTitle, screenWidth / 2, storyTextY, STORY_TEXT_WIDTH, 3, false);
        }
        wrapDraw(textPages, screenWidth / 2, storyTextY + 24, stateCounter, 17);
        if (textPages[0] != 0) {
            stringDraw(numberPair(stateCounter + 1, textPages[0] + 1, (byte) 120), screenWidth / 2, 188, screenWidth, 3,
                    true);
            if (stateCounter > 0) {
                spriteDraw(3, 2 + (beatTick << 1), screenWidth / 2 - 20, 188);
            }
            if (stateCounter < textPages[0]) {
                spriteDraw(3, 3 + (beatTick << 1), screenWidth / 2 + 20, 188);
            }
        }
        if (stateFlag_b) {
            if (fadeIn()) {
                if (demoUrl != null && options[5] > 6) {
                    // demo end: offer to buy the full game
                    int icon;
                    int label;
                    if (options[5] == 9) {
                        icon = 18;
                        label = 49;
                        if ((inputPressed & 0x60) != 0) {
                            stateFlag_b = false;
                            if ((inputPressed & 0x40) != 0) {
                                demoUrl = null;
                            }
                        }
                    } else {
                        icon = 51;
                        label = 44;
                        if ((inputPressed & 0x60) != 0) {
                            stateFlag_b = false;
                            if ((inputPressed & 0x20) != 0) {
                                options[5] = 9;
                            }
                        }
                    }
                    spriteDraw(3, 35, 16, 192);
                    stringDraw(12, 4, 164, (screenWidth - 12) / 2, 36, true);
                    spriteDraw(3, icon, screenWidth - 16, 192);
                    stringDraw(label, screenWidth - 4, 164, (screenWidth - 12) / 2, 40, true);
                } else {
                    spriteDraw(3, 24 + beatTick, 10, 198);
                    if ((inputPressed & 0x20) != 0) {
                        stateFlag_b = false;
                    }
                }
                if ((inputPressed & 0x112404) != 0) {
                    if (stateCounter > 0) {
                        stateCounter--;
                        return;
                    }
                } else if ((inputPressed & 0xc9008) != 0 && stateCounter < textPages[0]) {
                    stateCounter++;
                    return;
                }
            }
        } else if (fadeOut()) {
            setState(options[5] == 4 ? 11 : options[5] == 9 ? 12 : options[5] > 6 ? 3 : 5);
        }
    }

    private static final void stateStageStoryExit() {
        textTitle = null;
        textPages = null;
        if (demoUrl != null && options[5] == 9) {
            try {
                midlet.platformRequest(demoUrl);
            } catch (Throwable e) {
                System.err.println("Exception in cGame.sStateStageStoryExit: " + e);
            }
        }
    }

    private static final void stateStageEndEnter() {
        try {
            endingImage = Image.createImage("/o.png");
        } catch (IOException e) {
            System.err.println("Exception in cGame.sStateStageEndEnter: " + e);
        }
        stateFlag_b = true;
    }

    private static final void stateStageEndUpdate() {
        graphics.drawImage(endingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        stringDraw(66, screenWidth / 2, 69, screenWidth, 3, false);
        if (stateFlag_b) {
            if (fadeIn()) {
                spriteDraw(3, 24 + beatTick, 10, 198);
                if ((inputPressed & 0x20) != 0) {
                    stateFlag_b = false;
                }
            }
        } else if (fadeOut()) {
            setState(3);
        }
    }

    private static final void stateStageEndExit() {
        endingImage = null;
    }

    private static final void stateExitEnter() {
        saveStore();
        m_imgOffscreen = null;
        m_oOffscreenGC = null;
        menuRelease();
        fadeRelease();
        stringRelease();
        midlet.notifyDestroyed();
    }

    // ------------------------------------------------------------------------
    // CANVAS
    // ------------------------------------------------------------------------
    public final void paint(Graphics g) {
        if (currentState != 6 && currentState != 11 && (currentState != 7 || nextState == currentState)) {
            screenWidth = 208;
        } else {
            // in-game screens are 176 wide with green side borders
            screenWidth = 176;
            g.setColor(0, 181, 0);
            g.fillRect(0, 0, 16, 208);
            g.fillRect(192, 0, 16, 208);
            g.translate(16, 0);
            g.setClip(0, 0, screenWidth, 208);
        }
        if (soundPlayer != null
                && (currentState > 1 && currentState < 5 || currentState == 6 || currentState > 7 && currentState < 10)
                && soundPlayer.getState() != Player.STARTED && options[0] == 0 && currentState != 8) {
            soundResumeDelay_b = true;
            soundPlay(0, -1);
        }
        graphics = g;
        gameFrame++;
        beatUpdate();
        stateUpdate();
        AppContext.s_oDisplay.callSerially(this);
        g.setColor(255, 0, 0);
        if (musicRestartPending) {
            if (System.currentTimeMillis() - musicRestartTime > 3000L) {
                musicRestartPending = false;
                if (currentState != 10) {
                    soundPlay(0, -1);
                }
            }
        }
    }

    public final void showNotify() {
        if (currentState == 2 || currentState == 3 || currentState == 4) {
            soundInitialize(0, 'n');
            soundInitialize(0, 'n');
            soundPlay(0, -1);
        }
    }

    public final void hideNotify() {
        soundStop();
        soundResumeDelay_b = true;
        if (currentState == 6) {
            setState(7);
        } else if (currentState == 5) {
            stateFlag_b = false;
        }
        if (!skipPauseAlert_b) {
            AppContext.s_oDisplay.setCurrent(getPauseAlert());
        }
    }

    public final void run() {
        repaint();
        long frameEnd = lastFrameTime + 62L;
        do {
            Thread.yield();
            lastFrameTime = System.currentTimeMillis();
        } while (lastFrameTime < frameEnd);
    }
}
