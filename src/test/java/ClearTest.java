/*
 * Clears a level in the running game by striking an enemy placed beside the player, then checks
 * the results, the saved record and the screen that follows, using Game's key taps and state waits
 * to keep each step in order.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 12 and 13: clearing a level, and finishing the game on level 8. */
public class ClearTest {
    @Test
    public void clearingLevelOneSavesProgressCountsTheResultsAndOpensLevelTwo() throws Exception {
        MainCanvas.unlockedLevels = 1;
        Game.playLevel(1);
        // Level one clears at 14 kills, so 13 leaves exactly the one kill made below.
        Game.set("killCount", 13);
        killAnEnemyOfTheSpawnTable(0, 0, 0, 0);
        Game.screen("the results", 10);
        int[] scores = (int[]) Game.get("scores");
        int[] levelScores = (int[]) Game.get("levelScores");
        assertEquals(1, scores[1]);
        assertEquals(100, scores[2]);
        // The level score 101 is the banked 1 plus the 100 in scores[2].
        assertEquals(101, levelScores[0]);
        RecordStore store = RecordStore.openRecordStore("TommyGame", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // The record holds the unlocked count at byte 0, the total at 4 and level one's score at
        // 8.
        assertEquals(2, MainCanvas.readInt(saved, 0));
        assertEquals(scores[0], MainCanvas.readInt(saved, 4));
        assertEquals(101, MainCanvas.readInt(saved, 8));

        skipTheResults();
        Game.screen("stage select", 7);
        // Cursor 1 is level two, since stage select shows level cursor + 1.
        assertEquals(1, MainCanvas.cursor);
        assertEquals(2, MainCanvas.unlockedLevels);
    }

    @Test
    public void killingTheLastBossUnlocksAllLevelsAndRollsTheCredits() throws Exception {
        Game.playLevel(8);
        // Type 1 is the kind whose kill clears even levels, and level 8 is even.
        killAnEnemyOfTheSpawnTable(1, 27, 3, 0);
        Game.screen("the results", 10);
        assertEquals(8, MainCanvas.unlockedLevels);
        // Clearing level 8 wraps the current level back to 1.
        assertEquals(1, MainCanvas.currentLevel);
        skipTheResults();
        Game.screen("the credits", 11);
        assertEquals(GameConfig.menuTexts[25].replace("|", ""), String.join("", MainCanvas.textLines));
        Game.screen("the menu", 2);
    }

    /** Puts the spawn table's entry next to the player with one hit left, and strikes it. */
    private static void killAnEnemyOfTheSpawnTable(int type, int column, int row, int entry) throws Exception {
        PlayerCharacter player = MainCanvas.player;
        Game.paused(() -> {
            EnemyUnit enemy = MainCanvas.spawnActor(type, column, 0, 0, row, entry, true);
            enemy.posX = player.posX - 256;
            enemy.posY = player.posY;
            enemy.health = 1;
            enemy.cooldown = 1000;
        });
        Game.await("the level cleared", () -> {
            // FIRE goes in only while the player stands (state 0), so each tap starts a fresh
            // attack until the clear.
            if (player.state == 0) Game.press(Game.FIRE);
            return MainCanvas.levelCleared;
        });
    }

    private static void skipTheResults() throws Exception {
        while (MainCanvas.cursor <= 5) Game.press(Game.FIRE);
        Game.press(Game.CONFIRM);
    }
}
