/*
 * Calls MainCanvas's own methods directly to check the rules the playing tests depend on: input
 * latching, text wrapping, combos, spawn entry states, clear conditions, level advance, saving,
 * the cheat, number drawing and resource loading. The loop is stopped once for the class so calls
 * never race a frame, and level 1 is reloaded before each test because static state carries from
 * one test into the next.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the game's own code with its loop stopped. */
public class RulesTest {
    private static MainCanvas canvas;

    @BeforeClass
    public static void launchThenStopTheLoop() throws Exception {
        Game.launch();
        canvas = GameMidlet.gameCanvas;
        MainCanvas.stopGame();
        GameMidlet.gameThread.join(60000L);
    }

    @Before
    public void levelOneLoaded() throws Exception {
        MainCanvas.currentLevel = 1;
        MainCanvas.loadLevelMap(1);
        GameConfig.setupActorTypes(1);
        GameConfig.setupLevelMask(1);
        MainCanvas.initSpriteQueue();
        MainCanvas.startLevel(1);
    }

    private static void latch() throws Exception {
        // latchInput is private; it turns the key events since the last frame into action and the
        // held bits, so reflection calls it as a frame would.
        Method latch = MainCanvas.class.getDeclaredMethod("latchInput");
        latch.setAccessible(true);
        latch.invoke(canvas);
    }

    @Test
    public void aTapBetweenTwoFramesIsSeenForOneFrame() throws Exception {
        MainCanvas.resetInput();
        canvas.keyPressed(Game.RIGHT);
        canvas.keyReleased(Game.RIGHT);
        latch();
        assertEquals(4, MainCanvas.action);
        // RIGHT is action 4 with held bit 0x08 for one latch only; the next latch finds nothing.
        assertEquals(0x08, MainCanvas.takeKeyState());
        latch();
        assertEquals(0, MainCanvas.action);
        assertEquals(0, MainCanvas.takeKeyState());
    }

    @Test
    public void eachKeyGivesOneAction() throws Exception {
        // Each row: key code, expected action, expected held bits; the device's LEFT and FIRE
        // codes map like Game.LEFT and Game.FIRE, and the soft keys give actions 10 and 11 with no
        // held bits.
        int[][] keyActionBits = {
            { Game.SPECIAL, 0, 0x20 }, { Game.UP, 1, 0x01 }, { Game.FIRE, 5, 0x10 },
            { canvas.getKeyCode(Canvas.LEFT), 3, 0x04 }, { canvas.getKeyCode(Canvas.FIRE), 5, 0x10 },
            { Game.CONFIRM, 10, 0 }, { Game.BACK, 11, 0 } };
        for (int[] k : keyActionBits) {
            MainCanvas.resetInput();
            canvas.keyPressed(k[0]);
            latch();
            assertEquals("action of key " + k[0], k[1], MainCanvas.action);
            assertEquals("held bits of key " + k[0], k[2], MainCanvas.takeKeyState());
            assertEquals(k[0], MainCanvas.pressedKey);
        }
    }

    @Test
    public void wrapTextBreaksAtBarsAndOverflow() {
        int w = MainCanvas.menuFont.charWidth('a');
        // With room for 100 characters only the bar breaks the line, and the bar itself is
        // dropped.
        MainCanvas.wrapText("ab|cd", MainCanvas.menuFont, 100 * w);
        assertArrayEquals(new String[] { "ab", "cd" }, MainCanvas.textLines);
        // The test expects seven letters to split 3, 3, 1 at three 'a' widths.
        MainCanvas.wrapText("abcdefg", MainCanvas.menuFont, 3 * w);
        assertArrayEquals(new String[] { "abc", "def", "g" }, MainCanvas.textLines);
        // A trailing bar gives an empty last line, and empty text gives one empty line, never
        // none.
        MainCanvas.wrapText("ab|", MainCanvas.menuFont, 100 * w);
        assertArrayEquals(new String[] { "ab", "" }, MainCanvas.textLines);
        MainCanvas.wrapText("", MainCanvas.menuFont, 100 * w);
        assertArrayEquals(new String[] { "" }, MainCanvas.textLines);
    }

    @Test
    public void comboExtendsWithinTheWindowAndBanksOnlyRunsOfTwoOrMore() throws Exception {
        int[] scores = (int[]) Game.get("scores");
        MainCanvas.registerHit();
        MainCanvas.registerHit();
        MainCanvas.registerHit();
        // Three hits in the window make combo 2; it counts extra hits after the first.
        assertEquals(2, Game.get("combo"));
        for (int i = 0; i < 5; i++) MainCanvas.tickTimers();
        // Five ticks close the window; by the time this hit registers, the run of three is banked
        // into scores[1] and combo starts over at 0.
        MainCanvas.registerHit();
        assertEquals(3, scores[1]);
        assertEquals(0, Game.get("combo"));
        for (int i = 0; i < 5; i++) MainCanvas.tickTimers();
        MainCanvas.registerHit();
        // The hit before these ticks stood alone, so after the window closes again scores[1] stays
        // 3.
        assertEquals("a single hit banks nothing", 3, scores[1]);
    }

    @Test
    public void spawnEntriesSpawnOnceReturnWhenLeftBehindAndNeverWhenKilled() throws Exception {
        // Spawn rows hold three-byte entries; entry 9's state byte is row[11], 1 when spawned, 0
        // when free to spawn, -1 once killed.
        byte[] row = MainCanvas.spawnTable[1];
        assertEquals("in view at the start", 1, row[11]);
        assertEquals("out of view", 0, row[8]);
        EnemyUnit actor = actorOfEntry(1, 9);
        int active = activeActors();
        MainCanvas.spawnAroundView(true);
        assertEquals("spawned only once", active, activeActors());

        // Moving the actor 6000 past the camera makes update drop it and free its entry, so the
        // next check spawns it afresh.
        actor.posX = MainCanvas.cameraX + 6000;
        actor.update();
        assertFalse(actor.active);
        assertEquals(0, row[11]);
        MainCanvas.spawnAroundView(true);
        actor = actorOfEntry(1, 9);

        // Flag 4 marks a kill: onActorRemoved then sets the state to -1, and the entry never
        // returns.
        actor.flags |= 4;
        MainCanvas.onActorRemoved(actor);
        assertEquals(-1, row[11]);
        MainCanvas.spawnAroundView(true);
        assertEquals(active - 1, activeActors());
    }

    @Test
    public void killTargetsClearOddLevelsAndTheBossClearsEvenOnes() throws Exception {
        // Kill targets indexed by level - 1: 14, 7, 17 and 6 for levels 1, 3, 5 and 7; even levels
        // are not checked here.
        int[] targets = { 14, 0, 7, 0, 17, 0, 6 };
        for (int level = 1; level <= 7; level += 2) {
            MainCanvas.currentLevel = level;
            // Starting two short: the first kill leaves one to go, the second reaches the target
            // and clears.
            Game.set("killCount", targets[level - 1] - 2);
            kill(0);
            assertFalse("level " + level, MainCanvas.levelCleared);
            kill(0);
            assertTrue("level " + level, MainCanvas.levelCleared);
            MainCanvas.levelCleared = false;
        }
        MainCanvas.currentLevel = 2;
        Game.set("killCount", 100);
        kill(0);
        assertFalse(MainCanvas.levelCleared);
        int[] scores = (int[]) Game.get("scores");
        scores[1] = 0;
        Game.set("combo", 3);
        kill(1);
        assertTrue(MainCanvas.levelCleared);
        // combo 3 means four hits, so the boss kill banks 4.
        assertEquals("the clear banks the combo", 4, scores[1]);
    }

    @Test
    public void advanceLevelKeepsBestScoresUnlocksPastTheHighestAndWrapsAfterEight() throws Exception {
        int[] scores = (int[]) Game.get("scores");
        int[] best = (int[]) Game.get("levelScores");
        Arrays.fill(best, 0);
        // Level 1's best, 7, shows that scores[0] is the sum of all best scores: 7 + 60 = 67.
        best[0] = 7;
        MainCanvas.unlockedLevels = 3;
        MainCanvas.currentLevel = 2;
        scores[1] = 10;
        MainCanvas.player.health = 512;
        MainCanvas.advanceLevel();
        // The expected 60 fits 10 banked plus 50 for 512 of 1024 health, as ClearTest's 101 fits 1
        // plus 100 at full health.
        assertEquals(60, best[1]);
        assertEquals(67, scores[0]);
        assertEquals(3, MainCanvas.currentLevel);
        // Advancing from level 2 opens level 3, which was open already, so the count stays.
        assertEquals("level 3 was open already", 3, MainCanvas.unlockedLevels);

        MainCanvas.currentLevel = 2;
        scores[1] = 0;
        MainCanvas.player.health = 0;
        MainCanvas.advanceLevel();
        assertEquals("the better score stays", 60, best[1]);

        MainCanvas.currentLevel = 3;
        MainCanvas.advanceLevel();
        // Clearing the highest unlocked level, 3, opens level 4.
        assertEquals(4, MainCanvas.unlockedLevels);

        MainCanvas.currentLevel = 8;
        MainCanvas.advanceLevel();
        // After level 8 the current level wraps to 1, every level is open and the results are
        // still due.
        assertEquals(1, MainCanvas.currentLevel);
        assertEquals(8, MainCanvas.unlockedLevels);
        assertTrue(MainCanvas.allLevelsCleared);
        assertTrue(MainCanvas.resultsPending);
    }

    /** Job 14: the progress saved by one run comes back when the next one loads it on start. */
    @Test
    public void savedProgressComesBack() throws Exception {
        int[] best = (int[]) Game.get("levelScores");
        int[] scores = (int[]) Game.get("scores");
        // Best scores 0, 10, up to 70, and a total of 280, their sum.
        for (int i = 0; i < 8; i++) best[i] = 10 * i;
        scores[0] = 280;
        MainCanvas.unlockedLevels = 6;
        MainCanvas.saveGame();
        Arrays.fill(best, 0);
        scores[0] = 0;
        MainCanvas.unlockedLevels = 1;

        assertTrue(MainCanvas.loadGame());
        assertEquals(6, MainCanvas.unlockedLevels);
        assertEquals(280, scores[0]);
        assertArrayEquals(new int[] { 0, 10, 20, 30, 40, 50, 60, 70 }, best);
    }

    @Test
    public void missingOrShortRecordsFallBack() throws Exception {
        MainCanvas.unlockedLevels = 6;
        MainCanvas.saveGame();
        RecordStore store = RecordStore.openRecordStore("TommyGame", false);
        // A record one byte short of the 40 its layout takes at four bytes each: count, total and
        // eight level scores.
        store.setRecord(1, new byte[39], 0, 39);
        store.closeRecordStore();
        assertFalse(MainCanvas.loadGame());
        assertEquals(1, MainCanvas.unlockedLevels);

        MainCanvas.unlockedLevels = 6;
        MainCanvas.deleteStore("TommyGame");
        assertFalse(MainCanvas.loadGame());
        assertEquals(1, MainCanvas.unlockedLevels);

        MainCanvas.soundEnabled = false;
        MainCanvas.saveOptions();
        MainCanvas.soundEnabled = true;
        assertTrue(MainCanvas.loadOptions());
        assertFalse(MainCanvas.soundEnabled);
        MainCanvas.deleteStore("OPTIONRMS");
        assertFalse(MainCanvas.loadOptions());
        assertTrue(MainCanvas.soundEnabled);
    }

    @Test
    public void aWrongKeyResetsTheCheatButIdleFramesDoNot() {
        // Past the intro, updateMenu on the main menu counts cheat progress in scrollOffset.
        MainCanvas.introActive = false;
        MainCanvas.cheatUnlocked = false;
        MainCanvas.scrollOffset = 0;
        menuKey(Game.UP, 1);
        menuKey(Game.UP, 1);
        menuKey(0, 0);
        assertEquals(2, MainCanvas.scrollOffset);
        // LEFT with action 3 is not the next step, so progress resets to 0.
        menuKey(Game.LEFT, 3);
        assertEquals(0, MainCanvas.scrollOffset);
        int[] keys = { Game.UP, Game.UP, Game.DOWN, Game.DOWN, Game.LEFT, Game.RIGHT, Game.LEFT, Game.RIGHT };
        // Each key goes in with the action the sequence expects at the current progress.
        for (int key : keys) menuKey(key, MainCanvas.cheatSequence[MainCanvas.scrollOffset]);
        assertTrue(MainCanvas.cheatUnlocked);
        MainCanvas.cheatUnlocked = false;
    }

    @Test
    public void numbersAreCentredWhateverTheirDigits() {
        Image digits = Image.createImage(120, 40);
        Graphics dg = digits.getGraphics();
        dg.setColor(0);
        dg.fillRect(0, 0, 120, 40);
        MainCanvas.images[9] = Image.createImage(digits);
        // One digit spans 82 to 93, 12 pixels, and two span 76 to 99, 24 pixels; both are centred
        // on 87.5.
        assertArrayEquals(new int[] { 82, 93 }, drawnSpan(7));
        assertArrayEquals(new int[] { 76, 99 }, drawnSpan(42));
    }

    @Test
    public void readResourceReadsTheProfileAndThrowsOnAMissingFile() throws Exception {
        byte[] midi = ResourceLoader.readResource("1.mid");
        // A standard MIDI file begins with MThd, so the whole file came back from the profile
        // folder.
        assertEquals("MThd", new String(midi, 0, 4, "US-ASCII"));
        try {
            ResourceLoader.readResource("nothing.pnp");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void paletteOffsetRotatesThePaletteAndKeepsItsCrc() throws Exception {
        byte[] png = ResourceLoader.readResource("s1.pnp");
        // The PNG signature's 8 bytes plus the IHDR chunk's 25 (length, type, 13 data bytes, CRC)
        // put PLTE at 33; its 24 data bytes are 8 entries.
        int plte = 8 + 25;
        byte[] before = Arrays.copyOfRange(png, plte + 8, plte + 8 + 24);
        // loadImage rewrites the palette in the array it is given, so a clone keeps png unchanged
        // for the copy below.
        assertEquals(0xFF000000, pixel(ResourceLoader.loadImage(png.clone(), 0, 0)));

        byte[] shifted = new byte[png.length + 3];
        System.arraycopy(png, 0, shifted, 3, png.length);
        Image image = ResourceLoader.loadImage(shifted, 3, 4);
        for (int i = 0; i < 8; i++)
            for (int c = 0; c < 3; c++)
                assertEquals(before[(i + 4) % 8 * 3 + c], shifted[3 + plte + 8 + i * 3 + c]);
        CRC32 crc = new CRC32();
        crc.update(shifted, 3 + plte + 4, 4 + 24);
        // The rewritten CRC must match java.util.zip.CRC32 over type and data, 4 + 24 bytes.
        assertEquals((int) crc.getValue(), MainCanvas.readInt(shifted, 3 + plte + 8 + 24));
        // The top-left pixel now takes old entry 4, whose red byte at palette offset 12 is
        // expected in all three channels.
        assertEquals(0xFF000000 | (before[12] & 255) * 0x010101, pixel(image));
    }

    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    private static int[] drawnSpan(int value) {
        Image screen = Image.createImage(GameConfig.screenWidth, 12);
        MainCanvas.drawNumber(screen.getGraphics(), 0, 0, value, 1);
        int[] row = new int[GameConfig.screenWidth];
        screen.getRGB(row, 0, row.length, 0, 0, row.length, 1);
        int first = -1, last = -1;
        for (int x = 0; x < row.length; x++) {
            if ((row[x] & 0xFFFFFF) == 0) {
                if (first < 0) first = x;
                last = x;
            }
        }
        return new int[] { first, last };
    }

    private static void menuKey(int key, int action) {
        MainCanvas.pressedKey = key;
        MainCanvas.action = action;
        MainCanvas.updateMenu();
    }

    private static EnemyUnit actorOfEntry(int row, int entry) {
        // spawnTableEntry is the entry's byte offset in its row, as kill passes i.
        for (EnemyUnit actor : MainCanvas.actors)
            if (actor.active && actor.spawnTableRow == row && actor.spawnTableEntry == entry) return actor;
        throw new AssertionError("no actor of entry " + row + "/" + entry);
    }

    private static int activeActors() {
        int count = 0;
        for (EnemyUnit actor : MainCanvas.actors)
            if (actor.active) count++;
        return count;
    }

    /** Kills an enemy of the given type spawned from the first free entry of the spawn table. */
    private static void kill(int type) {
        for (int row = 0; row < MainCanvas.spawnTable.length; row++) {
            for (int i = 0; i < MainCanvas.spawnTable[row].length; i += 3) {
                if (MainCanvas.spawnTable[row][i + 2] == 0) {
                    EnemyUnit actor = MainCanvas.spawnActor(type, 1, 1, 0, row, i, true);
                    MainCanvas.spawnTable[row][i + 2] = 1;
                    actor.flags |= 4;
                    MainCanvas.onActorRemoved(actor);
                    return;
                }
            }
        }
        throw new AssertionError("no free spawn entry");
    }
}
