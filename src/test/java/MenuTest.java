/*
 * Checks the main menu and each screen it opens by tapping keys into the running game and waiting
 * on its states; every test starts at the main menu through the @Before hook, and static fields
 * such as unlockedLevels and cheatUnlocked persist across tests in the one JVM, so tests set what
 * they need and reset the cheat flag.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 6, 8 and 15: the main menu and the screens it opens. */
public class MenuTest {
    @Before
    public void atTheMenu() throws Exception {
        Game.toMenu();
    }

    @Test
    public void mainMenuWrapsAndOpensEachScreen() throws Exception {
        // UP from item 0 wraps to the last of six items, 5, and DOWN wraps back.
        Game.press(Game.UP);
        assertEquals(5, MainCanvas.cursor);
        Game.press(Game.DOWN);
        assertEquals(0, MainCanvas.cursor);
        // States the items open in order: stage select, options, help, best scores, about.
        int[] screens = { 7, 4, 3, 6, 5 };
        for (int item = 0; item < screens.length; item++) {
            // Back on the menu the cursor is at 0 again, so item DOWN taps reach each item.
            for (int i = 0; i < item; i++) Game.press(Game.DOWN);
            Game.press(item % 2 == 0 ? Game.CONFIRM : Game.FIRE);
            Game.screen("screen " + screens[item], screens[item]);
            Game.press(Game.BACK);
            Game.screen("the menu", 2);
        }
    }

    @Test
    public void optionsConfirmSavesTheSoundAndBackDiscards() throws Exception {
        MainCanvas.soundEnabled = true;
        Game.press(Game.DOWN, Game.CONFIRM);
        Game.screen("options", 4);
        // LEFT changes only the pending optionSound; soundEnabled changes on CONFIRM.
        Game.press(Game.LEFT);
        assertFalse(MainCanvas.optionSound);
        Game.press(Game.CONFIRM);
        Game.screen("the menu", 2);
        assertFalse(MainCanvas.soundEnabled);
        RecordStore store = RecordStore.openRecordStore("OPTIONRMS", false);
        // The options record is one byte, 0 for sound off.
        assertArrayEquals(new byte[] { 0 }, store.getRecord(1));
        store.closeRecordStore();

        Game.press(Game.DOWN, Game.CONFIRM);
        Game.screen("options", 4);
        // RIGHT would turn sound on, but BACK drops the change.
        Game.press(Game.RIGHT, Game.BACK);
        Game.screen("the menu", 2);
        assertFalse(MainCanvas.soundEnabled);
    }

    @Test
    public void helpPageWrapsAndScrolls() throws Exception {
        Game.press(Game.DOWN, Game.DOWN, Game.CONFIRM);
        Game.screen("help", 3);
        assertEquals(GameConfig.menuTexts[6].replace("|", ""), String.join("", MainCanvas.textLines));
        Game.press(Game.DOWN);
        assertEquals(1, MainCanvas.scrollOffset);
        Game.press(Game.UP);
        assertEquals(0, MainCanvas.scrollOffset);
        Game.press(Game.BACK);
        Game.screen("the menu", 2);
        // Leaving help releases the wrapped lines.
        assertNull(MainCanvas.textLines);
    }

    @Test
    public void bestScoresBrowseTheEightLevels() throws Exception {
        Game.press(Game.UP, Game.UP, Game.UP, Game.CONFIRM);
        Game.screen("best scores", 6);
        // Unlike the main menu, this list stops at 0 and 7 instead of wrapping.
        Game.press(Game.LEFT);
        assertEquals(0, MainCanvas.cursor);
        for (int i = 0; i < 8; i++) Game.press(Game.RIGHT);
        assertEquals(7, MainCanvas.cursor);
        Game.press(Game.LEFT);
        assertEquals(6, MainCanvas.cursor);
        Game.press(Game.BACK);
        Game.screen("the menu", 2);
    }

    @Test
    public void aboutPageShowsTheMessage() throws Exception {
        Game.press(Game.UP, Game.UP, Game.CONFIRM);
        Game.screen("about", 5);
        String text = (MainCanvas.cmccLogoOk ? GameConfig.menuTexts[8] : "") + GameConfig.menuTexts[7];
        assertEquals(text.replace("|", ""), String.join("", MainCanvas.textLines));
        Game.press(Game.BACK);
        Game.screen("the menu", 2);
    }

    @Test
    public void stageSelectBrowsesUnlockedLevelsAndLoadsOne() throws Exception {
        MainCanvas.unlockedLevels = 3;
        Game.press(Game.CONFIRM);
        Game.screen("stage select", 7);
        // Stage select opens on the highest unlocked level: 3 unlocked gives cursor 2, and RIGHT
        // cannot pass it.
        assertEquals(2, MainCanvas.cursor);
        assertEquals(briefing(3), String.join("", MainCanvas.textLines));
        Game.press(Game.RIGHT);
        assertEquals(2, MainCanvas.cursor);
        Game.press(Game.LEFT);
        assertEquals(1, MainCanvas.cursor);
        assertEquals(briefing(2), String.join("", MainCanvas.textLines));
        Game.press(Game.DOWN);
        assertEquals(1, MainCanvas.slideOffset);
        Game.press(Game.CONFIRM);
        Game.screen("level 2", 9);
        assertEquals(2, MainCanvas.currentLevel);
    }

    @Test
    public void cheatCodeUnlocksAllLevels() throws Exception {
        MainCanvas.unlockedLevels = 1;
        // Up, up, down, down, left, right, left, right: the cheat lifts unlockedLevels to all 8.
        Game.press(Game.UP, Game.UP, Game.DOWN, Game.DOWN, Game.LEFT, Game.RIGHT, Game.LEFT, Game.RIGHT);
        assertTrue(MainCanvas.cheatUnlocked);
        assertEquals(8, MainCanvas.unlockedLevels);
        MainCanvas.cheatUnlocked = false;
    }

    private static String briefing(int level) {
        // A level's briefing is the shared text 16 followed by that level's text, with the bar
        // line breaks dropped.
        return (GameConfig.menuTexts[16] + GameConfig.menuTexts[16 + level]).replace("|", "");
    }
}
