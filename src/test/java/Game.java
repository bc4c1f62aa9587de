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

    private Game() {}

    /** Launches the MIDlet once per JVM and waits for the title screen. */
    static void launch() throws Exception {
        if (GameMidlet.gameCanvas == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
        }
        await("the title screen", () -> state() == 2);
    }

    /** Launches, then leaves the title screen for the main menu. */
    static void toMenu() throws Exception {
        launch();
        if (MainCanvas.introActive) {
            press(FIRE);
        }
        await("the main menu", () -> state() == 2 && !MainCanvas.introActive);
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

    /** A tap: pressed and released, then two frames for the game to see it. */
    static void press(int key) throws Exception {
        GameMidlet.gameCanvas.keyPressed(key);
        GameMidlet.gameCanvas.keyReleased(key);
        frames(2);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) press(key);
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
