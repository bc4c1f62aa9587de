import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless device inside this JVM, as the host
 * does, sends keys to its canvas and reads what the game leaves in its fields.
 */
final class Game {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SPECIAL = 49;
    static final int CONFIRM = -6, BACK = -7;
    private static final long TIMEOUT = 60000L;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Step {
        void run() throws Exception;
    }

    private Game() {}

    /** Launches the MIDlet once per JVM and waits for the title screen. */
    static void launch() throws Exception {
        if (GameMidlet.gameCanvas == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
            screen("the title screen", 2);
        }
    }

    /** Launches, leaves the title screen, and comes back to the main menu through loading. */
    static void toMenu() throws Exception {
        launch();
        if (MainCanvas.introActive) {
            press(FIRE);
        } else if (state() != 2) {
            MainCanvas.resultsPending = false;
            MainCanvas.setState((byte) 1);
        }
        screen("the main menu", 2);
        await("the main menu", () -> !MainCanvas.introActive);
    }

    /** From the main menu, opens stage select on the given level and plays it. */
    static void playLevel(int level) throws Exception {
        toMenu();
        MainCanvas.unlockedLevels = Math.max(MainCanvas.unlockedLevels, level);
        press(CONFIRM);
        screen("stage select", 7);
        while (MainCanvas.cursor + 1 > level) press(LEFT);
        press(CONFIRM);
        await("level " + level, () -> state() == 9 && MainCanvas.fadeTimer == 0);
    }

    /** Runs the change with the game loop held between frames. */
    static void paused(Step change) throws Exception {
        MainCanvas.paused = true;
        try {
            frames(2);
            change.run();
        } finally {
            MainCanvas.paused = false;
        }
    }

    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    /** Waits until the game has run n more frames. */
    static void frames(int n) throws Exception {
        int target = MainCanvas.frameCount + n;
        await(n + " frames", () -> MainCanvas.frameCount >= target);
    }

    /** A tap: pressed and released, then frames for the game to act on it and finish any switch. */
    static void press(int key) throws Exception {
        GameMidlet.gameCanvas.keyPressed(key);
        GameMidlet.gameCanvas.keyReleased(key);
        frames(3);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) press(key);
    }

    /** Waits until the game has entered the given state and set it up. */
    static void screen(String what, int target) throws Exception {
        await(what, () -> state() == target && !(Boolean) get("paintSuppressed") && (Byte) get("nextState") == target);
    }

    static int state() throws Exception {
        return ((Number) get("state")).intValue();
    }

    static int subState() throws Exception {
        return ((Number) get("subState")).intValue();
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
