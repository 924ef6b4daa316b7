import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, in this JVM: the emulator's own parts
 * as its Headless class joins them, a display component with no window, the file record store
 * (under target/home, see the pom), and a class loader of the emulator's own for each start, so
 * every start gets the game's statics fresh. Keys go in through the emulator's display; tests wait
 * on the game's own frame counter and read its state by reflection.
 */
public final class Emulator {
    // Soft keys and the select key as MicroEmulator sends them, and the digits as characters.
    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    // cGame's states, as its stateUpdate numbers them.
    public static final int LOGO = 0, LANGUAGE = 1, TITLE = 2, MENU = 3, TEXT = 4, INTRO = 5, GAME = 6, PAUSE = 7,
            CLEAR = 8, GAME_OVER = 9, STORY = 10, END = 11, EXIT = 12;

    public final List<String> urls = new CopyOnWriteArrayList<>();
    public final List<String> errors = new CopyOnWriteArrayList<>();
    private final DisplayComponent screen = new NoUiDisplayComponent();
    private Class<?> game;
    // The game's own MIDlet, and the thread of its display that runs its frames.
    private MIDletAccess access;
    private volatile Thread frameThread;

    /** Starts the game with the JAD's properties plus the given "Name: value" lines. */
    public static Emulator start(String... properties) throws Exception {
        Emulator emulator = new Emulator();
        emulator.boot(properties);
        return emulator;
    }

    /** Erases every saved record store, for a fresh player. */
    public static void eraseSaves() {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private void boot(String[] properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        // the JAD that the build wrote, with the pom's values filled in
        List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(new File("target/rhythmhop.jad").toPath()));
        lines.addAll(Arrays.asList(properties));
        try (FileWriter out = new FileWriter(jad)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                String message = event.getMessage() + (event.getThrowable() == null ? "" : " " + event.getThrowable());
                if (message.contains("Exception") && !message.contains("MidiUnavailable") && !message.contains("line")) {
                    errors.add(message);
                }
            }
        });
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }

            public InputMethod getDeviceInputMethod() { return inputMethod; }

            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }

            public FontManager getDeviceFontManager() { return fontManager; }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                urls.add(url);
                return false;
            }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "file", "--resizableDevice", "208", "208",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "--propertiesjad", jad.getPath(),
                "AppContext"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        long end = System.currentTimeMillis() + 20000;
        while (game == null || intField("gameFrame") < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (game == null && midlet != null && midlet.getClass().getName().equals("AppContext")) {
                game = midlet.getClass().getClassLoader().loadClass("cGame");
                access = MIDletBridge.getMIDletAccess();
            }
        }
        access.getDisplayAccess().getDisplay().callSerially(() -> frameThread = Thread.currentThread());
        taken();
    }

    /**
     * Ends the MIDlet as the emulator ends a destroyed one, through its own MIDlet access (once the
     * game has exited, the bridge's current MIDlet is the emulator's launcher), so that its display
     * takes no more events. Then waits for the frame in flight to end: its save, or its exit that
     * starts the launcher, would otherwise land in the next test.
     */
    public void stop() throws InterruptedException {
        try {
            access.destroyApp(true);
        } catch (Exception e) {
            // The MIDlet API lets destroyApp refuse; AppContext never does, and a game that ended
            // itself is already destroyed, which the access skips. The join below still checks.
        }
        frameThread.join(10000);
        if (frameThread.isAlive()) {
            throw new AssertionError("the game's frames did not stop");
        }
    }

    // ------------------------------------------------------------------ game state

    public Object get(String name) {
        try {
            Field field = game.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public int intField(String name) {
        Object value = get(name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    public void set(String name, Object value) {
        try {
            Field field = game.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public byte option(int index) {
        return ((byte[]) get("options"))[index];
    }

    public int state() {
        return intField("currentState");
    }

    /** Calls one of the game's static methods, on the game's own frame so no frame runs beside it. */
    public Object call(String name, Object... args) throws Exception {
        for (Method method : game.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    // ------------------------------------------------------------------ time and keys

    public void frames(int count) throws InterruptedException {
        int target = intField("gameFrame") + count;
        long end = System.currentTimeMillis() + 200L * count + 5000;
        while (intField("gameFrame") < target && state() != EXIT) { // an ended game draws no frames
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game's frames stopped in state " + state() + ": " + errors);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the game reaches the state, failing after the given seconds. */
    public void await(int state, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state + "; errors " + errors);
            }
            Thread.sleep(10);
        }
        frames(1); // the state's enter runs within the frame that switches to it
    }

    /** Presses and releases a key as a player does, held for two frames. */
    public void press(int key) throws InterruptedException {
        hold(key);
        frames(1);
    }

    private void hold(int key) throws InterruptedException {
        access.getDisplayAccess().keyPressed(key);
        taken();
        frames(2);
        access.getDisplayAccess().keyReleased(key);
        taken();
    }

    /**
     * Waits until the game's display has handed on every event queued so far, such as a key just
     * sent. The display queues a key behind a frame it may have queued already, so frames counted
     * from before then can all still see the key as it was, and a release and the next press would
     * reach the game between the same two frames.
     */
    private void taken() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        access.getDisplayAccess().getDisplay().callSerially(done::countDown);
        long end = System.currentTimeMillis() + 5000;
        while (!done.await(5, TimeUnit.MILLISECONDS) && state() != EXIT) { // an ended game takes no events
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game's display stopped in state " + state() + ": " + errors);
            }
        }
    }

    /** Presses the key so that the game reads it on the frame this many frames after the beat. */
    public void pressAt(int elapsed, int key) throws InterruptedException {
        while (intField("beatElapsed") != elapsed - 1) {
            Thread.sleep(2);
        }
        press(key);
    }

    /** Presses the keys one after another, waiting for the menu ring to settle before each. */
    public void menu(int... keys) throws InterruptedException {
        for (int key : keys) {
            settle();
            press(key);
        }
        settle();
    }

    /** Waits until the rotating menu accepts input again (it opens, turns or closes meanwhile). */
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        int steady = 0;
        int rotation = intField("menuRotation");
        while (steady < 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the menu did not settle in state " + state());
            }
            boolean still = intField("menuAction") == 0 && intField("menuRadius") == 256
                    && intField("menuY") == intField("menuTargetY") && intField("nextState") == state()
                    && intField("menuRotation") == rotation;
            steady = still ? steady + 1 : 0;
            rotation = intField("menuRotation");
            frames(1);
        }
    }

    /**
     * Presses the key on the next beat, as a player who keeps the beat does: a frame ahead, since
     * the emulator queues the key behind the frame it may have queued already.
     */
    public void onBeat(int key) throws InterruptedException {
        while (intField("beatRemaining") != 1) {
            frames(1);
        }
        hold(key);
    }

    /** The menu item now selected: its label's text id. */
    public int selectedLabel() {
        byte[] menu = ((byte[][]) get("menus"))[intField("menuCurrent")];
        int item = menu[1 + intField("menuSelection")];
        return ((byte[]) get("menuItems"))[item * 4] & 0xff;
    }

    /** Turns the ring to the item with the given label text id and selects it. */
    public void choose(int label) throws InterruptedException {
        settle();
        for (int k = 0; k < 8 && selectedLabel() != label; k++) {
            menu(RIGHT);
        }
        if (selectedLabel() != label) {
            throw new AssertionError("no item " + label + " in menu " + intField("menuCurrent"));
        }
        settle();
        press(FIRE);
        // the ring closes, then the item's action runs
        while (intField("menuAction") != 0) {
            frames(1);
        }
        frames(2);
    }

    // ------------------------------------------------------------------ screen and saves

    public java.awt.image.BufferedImage screen() {
        return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) screen.getDisplayImage()).getImage();
    }

    /** The saved record, as the game's store holds it now, or null when nothing is saved. */
    public static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("FBnB", true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** From the first menus (English on a fresh save), sound off, title, then the main menu. */
    public void toMainMenu() throws InterruptedException {
        await(LANGUAGE, 20);
        if (intField("menuCurrent") == 11) {
            choose(2);
        }
        choose(51);
        await(TITLE, 10);
        press(FIRE);
        await(MENU, 10);
        settle();
    }

    // ------------------------------------------------------------------ a player who keeps the beat

    /**
     * Plays the level running now as a player who keeps the beat: on each beat it steps toward a
     * column from which the top can still be reached, landing on grass or a log, never on a red
     * block, and grabs an item straight ahead. Returns the number of items it reached for.
     */
    public int autopilot() throws InterruptedException {
        int grabbed = 0;
        while (state() == GAME) {
            while (state() == GAME && intField("beatRemaining") != 1) {
                frames(1);
            }
            if (state() != GAME || intField("stateFlag_b") == 0) {
                frames(1);
                continue;
            }
            int row = intField("playerTargetRow") - 1;
            int column = intField("playerTargetColumn");
            int key = 0;
            if (row >= 0) {
                boolean[][] reach = new boolean[row + 1][5];
                for (int r = 0; r <= row; r++) {
                    for (int c = 0; c < 5; c++) {
                        boolean above = r == 0;
                        for (int d = -1; d <= 1 && !above; d++) {
                            above = c + d >= 0 && c + d < 5 && reach[r - 1][c + d];
                        }
                        reach[r][c] = above && safe(r, c, r != row);
                    }
                }
                int best = -1;
                for (int d : new int[]{0, -1, 1}) {
                    int c = column + d;
                    if (best < 0 && c >= 0 && c < 5 && reach[row][c]) {
                        best = c;
                    }
                }
                if (best < 0) {
                    throw new AssertionError("no safe column on row " + row + " from column " + column);
                }
                key = best < column ? LEFT : best > column ? RIGHT : itemAt(row, column) ? FIRE : 0;
                grabbed += key == FIRE ? 1 : 0;
            }
            if (key != 0) {
                hold(key);
            }
            frames(2);
        }
        return grabbed;
    }

    // Whether the player may land on column c of row r: grass, or water with a log there after this
    // beat's moves, and no red block there now or after it moves. Far rows count a log's either place.
    private boolean safe(int r, int c, boolean far) {
        byte[] tiles = (byte[]) get("tileIndices");
        int tile = tiles[2 * c + 1 + 2 * r * 11] & 0xff;
        if (tile >= intField("tileHazardAir")) {
            return false;
        }
        boolean dry = tile < intField("tileHazardLanded");
        int[] objects = (int[]) get("objects");
        byte[] types = (byte[]) get("objectTypes");
        for (int k = 0; k < objects.length; k += 3) {
            int object = objects[k];
            int kind = types[((object >> 26) & 31) * 3 + 2] & 0xe0;
            if (object < 0 || (object >> 16 & 0x3ff) != r || kind < 128) {
                continue;
            }
            int now = object >> 13 & 7;
            int next = (object >> 4 & 15) == 1 ? now + ((object & 15) == 0 ? 1 : -1) : now;
            if (kind == 128 && (next == c || far && now == c)) {
                dry = true;
            } else if (kind == 160 && (now == c || next == c)) {
                return false;
            }
        }
        return dry;
    }

    private boolean itemAt(int r, int c) {
        int[] objects = (int[]) get("objects");
        byte[] types = (byte[]) get("objectTypes");
        for (int k = 0; k < objects.length; k += 3) {
            int object = objects[k];
            int type = (object >> 26) & 31;
            int kind = types[type * 3 + 2] & 0xe0;
            if (object >= 0 && (object >> 16 & 0x3ff) == r && (object >> 13 & 7) == c
                    && (kind >= 32 && kind <= 96 || type << 26 == intField("objectSwapFrom"))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ saves and texts

    /** Writes a save as the game's saveLoad reads it; call it during the logo, before the load. */
    public static void seed(int language, int difficulty, int lives, int level, int score, int unlocked,
            int... campaignHighScores) throws Exception {
        byte[] data = new byte[106];
        data[0] = (byte) (language << 3 | difficulty << 6 | difficulty << 1);
        data[1] = (byte) (lives | level << 4);
        data[2] = (byte) (score >> 24);
        data[3] = (byte) (score >> 16);
        data[4] = (byte) (score >> 8);
        data[5] = (byte) score;
        data[6] = (byte) unlocked;
        for (int d = 0; d < campaignHighScores.length; d++) {
            data[7 + 3 * d] = (byte) (campaignHighScores[d] >> 16);
            data[8 + 3 * d] = (byte) (campaignHighScores[d] >> 8);
            data[9 + 3 * d] = (byte) campaignHighScores[d];
        }
        RecordStore store = RecordStore.openRecordStore("FBnB", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** A text in the game's glyph codes, as plain characters ('|' a line break, '#' a page break). */
    public static String text(byte[] codes) {
        StringBuilder out = new StringBuilder();
        for (byte code : codes) {
            out.append(glyph(code & 0xff));
        }
        return out.toString();
    }

    /** The text of a laid-out page set from stringWrap; line ends read as spaces, page ends as '#'. */
    public static String text(short[] layout) {
        StringBuilder out = new StringBuilder();
        for (int k = 3; k < layout.length; k += 2) {
            out.append(layout[k] >= 0 ? glyph(layout[k] - 264) : layout[k] >= -2 ? ' ' : '#');
        }
        return out.substring(0, out.length() - 1); // the closing marker
    }

    private static char glyph(int code) {
        return code < 10 ? (char) ('0' + code) : code < 36 ? (char) ('A' + code - 10) : code < 62
                ? (char) ('a' + code - 36) : code < 75 ? ",!?:;-()\"+%&*".charAt(code - 62) : code == 113 ? '.'
                : code >= 254 ? ' ' : code == 253 ? '|' : '?';
    }

    public String string(int id) {
        return text(((byte[][]) get("strings"))[id]);
    }

    // ------------------------------------------------------------------ level set-ups

    /** Every tile becomes the given tile and every object is taken away, for rules that need a plain field. */
    public void plainField(int tile) {
        java.util.Arrays.fill((byte[]) get("tileIndices"), (byte) tile);
        int[] objects = (int[]) get("objects");
        for (int k = 0; k < objects.length; k += 3) {
            objects[k] |= 0x80000000;
        }
    }

    /** Waits on the level clear panel until everything is counted and it waits for the soft key. */
    public void awaitTally() throws InterruptedException {
        await(CLEAR, 5);
        while (intField("stateCounter") != 2 || intField("score") != 0
                || intField("panelHeight") != intField("panelMaxHeight")) {
            frames(1);
        }
        frames(3);
    }

    /** Waits for the countdown to end and play to start. */
    public void awaitPlay() throws InterruptedException {
        await(GAME, 15);
        long end = System.currentTimeMillis() + 10000;
        while (intField("stateFlag_b") == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("play did not start");
            }
            frames(1);
        }
    }

    /** From the main menu: Play, New game, the difficulty (label 25..27), the story, then play. */
    public void newGame(int difficultyLabel) throws InterruptedException {
        choose(55);
        choose(45);
        choose(difficultyLabel);
        await(STORY, 10);
        press(SOFT_LEFT);
        awaitPlay();
    }
}
