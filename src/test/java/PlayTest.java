/*
 * Plays levels in the running game to check movement, spawning, combat, items, snow, the pause and
 * game-over menus and sound. Raw keyPressed and keyReleased hold keys where timing matters,
 * changes to the player or actors happen inside Game.paused so no frame sees them half made, and
 * sound is observed by swapping MainCanvas.players for recording proxies.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 9, 10, 11 and 16: playing a level, the pause menu, game over and sound. */
public class PlayTest {
    @Test
    public void playerWalksEnemiesSpawnAsTheCameraMovesChaseStrikeAndAreHit() throws Exception {
        Game.playLevel(1);
        PlayerCharacter player = MainCanvas.player;
        assertEquals(20, MainCanvas.mapWidth);
        assertNotNull(MainCanvas.images[12]);
        int spawnedAtStart = spawnedEntries();
        // UP stays held so the camera keeps moving until spawnedEntries grows.
        GameMidlet.gameCanvas.keyPressed(Game.UP);
        Game.await("new enemies as the camera moves up", () -> spawnedEntries() > spawnedAtStart);
        GameMidlet.gameCanvas.keyReleased(Game.UP);
        // Full health is 1024; any strike lowers it.
        Game.await("an enemy strike", () -> player.health < 1024);
        Game.await("a hit on an enemy", () -> {
            // FIRE only while standing (state 0), so each tap starts a fresh attack; magic rising
            // shows a hit landed.
            if (player.state == 0) Game.press(Game.FIRE);
            return player.magic > 0;
        });
    }

    @Test
    public void doubleTapRunsAndTheSpecialMoveNeedsMagic() throws Exception {
        Game.playLevel(1);
        PlayerCharacter player = MainCanvas.player;
        Game.press(Game.LEFT);
        // Waits for keyPressCount to fall back to 0 so the next LEFT counts as a first tap rather
        // than the second of a pair.
        Game.await("a step", () -> player.state == 0 && MainCanvas.keyPressCount == 0);
        GameMidlet.gameCanvas.keyPressed(Game.LEFT);
        GameMidlet.gameCanvas.keyReleased(Game.LEFT);
        // A second press soon after the first makes a run, state 5, that lasts while the key is
        // held.
        GameMidlet.gameCanvas.keyPressed(Game.LEFT);
        Game.await("a run", () -> player.state == 5);
        GameMidlet.gameCanvas.keyReleased(Game.LEFT);
        Game.await("standing", () -> player.state == 0);
        // 31 magic is one short: the special move, state 6, needs at least 32.
        player.magic = 31;
        Game.press(Game.SPECIAL);
        Game.frames(2);
        assertEquals(0, player.state);
        player.magic = 32;
        Game.press(Game.SPECIAL);
        Game.await("the special move", () -> player.state == 6);
    }

    @Test
    public void itemsHealAndFillMagic() throws Exception {
        Game.playLevel(1);
        PlayerCharacter player = MainCanvas.player;
        Game.paused(() -> {
            player.health = 100;
            player.magic = 0;
            // Types 2 and 3 are items placed on the player, with -1 for the spawn table row and
            // entry since they come from no table entry.
            MainCanvas.spawnActor(2, player.posX, player.posY, 0, -1, -1, false);
            MainCanvas.spawnActor(3, player.posX, player.posY, 0, -1, -1, false);
        });
        // Together they refill health from 100 and magic from 0 to the full 1024.
        Game.await("both items taken", () -> player.health == 1024 && player.magic == 1024);
    }

    @Test
    public void snowFallsOnLevelFive() throws Exception {
        Game.playLevel(5);
        PlayerCharacter player = MainCanvas.player;
        int[] flakes = (int[]) Game.get("flakeY");
        // flakes is the game's live array, so comparing it with this copy shows the snow moved.
        int[] before = flakes.clone();
        Game.frames(3);
        assertFalse(java.util.Arrays.equals(before, flakes));
    }

    @Test
    public void pauseMenuResumesShowsHelpSavesOptionsAndQuits() throws Exception {
        Game.playLevel(1);
        PlayerCharacter player = MainCanvas.player;
        MainCanvas.soundEnabled = true;
        Game.press(Game.CONFIRM);
        assertEquals(1, Game.subState());
        // Pause menu items by position: resume 0, help 1, options 2, quit 3; subState 1 is the
        // menu, 2 help, 3 options.
        Game.press(Game.DOWN, Game.CONFIRM);
        assertEquals(2, Game.subState());
        assertEquals(GameConfig.menuTexts[6].replace("|", ""), String.join("", MainCanvas.textLines));
        // The two DOWNs reach options from the top, so BACK from help leaves the cursor on the
        // first item.
        Game.press(Game.BACK, Game.DOWN, Game.DOWN, Game.CONFIRM);
        assertEquals(3, Game.subState());
        Game.press(Game.LEFT, Game.CONFIRM);
        assertEquals(1, Game.subState());
        assertFalse(MainCanvas.soundEnabled);
        Game.press(Game.CONFIRM);
        assertEquals(0, Game.subState());

        // Losing the display pauses the level into the pause menu.
        GameMidlet.gameCanvas.hideNotify();
        assertEquals(1, Game.subState());
        GameMidlet.gameCanvas.showNotify();
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.CONFIRM);
        Game.screen("the menu", 2);
    }

    @Test
    public void gameOverOpensOnRetryWhichRebuildsTheLevel() throws Exception {
        Game.playLevel(1);
        PlayerCharacter player = MainCanvas.player;
        Game.press(Game.CONFIRM, Game.DOWN, Game.BACK);
        assertEquals(0, Game.subState());
        player.health = 0;
        Game.await("the game-over menu", () -> Game.subState() == 5);
        assertEquals(0, MainCanvas.cursor);
        // The background buffer is kept to check that retry redraws it instead of reusing it.
        Image buffer = (Image) Game.get("mapBuffer");
        Game.paused(() -> {
            Graphics stale = buffer.getGraphics();
            stale.setColor(0xFFFFFF);
            stale.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            // White pixels and -1 cells are stale values that the rebuild on retry has to replace.
            for (byte[] row : MainCanvas.collisionMap) java.util.Arrays.fill(row, (byte) -1);
        });
        Game.press(Game.CONFIRM);
        assertEquals(0, Game.subState());
        assertFalse(MainCanvas.gameOver);
        assertEquals(1024, player.health);
        Game.await("the background rebuilt", () -> !(Boolean) Game.get("mapDirty"));
        int[] pixel = new int[1];
        buffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The top-left pixel comes out black only if the buffer was redrawn.
        assertEquals("an empty cell is cleared", 0, pixel[0] & 0xFFFFFF);

        Game.await("the level shown again", () -> MainCanvas.fadeTimer == 0);
        player.health = 0;
        Game.await("the game-over menu", () -> Game.subState() == 5);
        Game.press(Game.DOWN, Game.CONFIRM);
        Game.screen("the menu", 2);
    }

    @Test
    public void soundPlaysOnTheSpecialTheFourthHitAndHurtOnlyWhenOn() throws Exception {
        List<String> played = new ArrayList<>();
        Game.playLevel(1);
        PlayerCharacter player = MainCanvas.player;
        MainCanvas.soundEnabled = true;
        Game.paused(() -> {
            // Slot 0 plays 1.mid and slot 1 plays 2.wav; the proxies only record which one starts.
            MainCanvas.players[0] = recorder("1.mid", played);
            MainCanvas.players[1] = recorder("2.wav", played);
            player.magic = 1024;
        });
        Game.press(Game.SPECIAL);
        Game.await("the special move", () -> player.state == 6);
        // Takes damage directly so the hurt sound comes right after the special's.
        player.takeDamage(-32);
        assertEquals(java.util.Arrays.asList("1.mid", "2.wav"), played);

        played.clear();
        Game.await("standing", () -> player.state == 0);
        Game.paused(() -> {
            EnemyUnit enemy = MainCanvas.spawnActor(0, player.posX - 256, player.posY, 2, -1, -1, false);
            // Enough health to survive the whole combo, so strikes keep landing until the fourth
            // hit's sound.
            enemy.health = 1 << 20;
            enemy.cooldown = 1000;
        });
        GameMidlet.gameCanvas.keyPressed(Game.FIRE);
        Game.await("the fourth hit of a combo", () -> played.contains("1.mid"));
        GameMidlet.gameCanvas.keyReleased(Game.FIRE);
        // combo starts at 0 on the first hit, so 2 means three hits came before the fourth started
        // 1.mid.
        assertEquals("three hits before the fourth", 2, Game.get("combo"));

        MainCanvas.soundEnabled = false;
        played.clear();
        Game.await("standing", () -> player.state == 0);
        player.magic = 1024;
        Game.press(Game.SPECIAL);
        Game.await("the special move", () -> player.state == 6);
        player.takeDamage(-32);
        assertEquals(new ArrayList<String>(), played);
    }

    /** Stands in for the device's media player, which this machine has no sound line for. */
    private static Player recorder(String name, List<String> played) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
            (proxy, method, args) -> {
                if (method.getName().equals("start")) played.add(name);
                if (method.getName().equals("getState")) return Player.UNREALIZED;
                return method.getReturnType() == long.class ? 0L : null;
            });
    }

    private static int spawnedEntries() {
        int count = 0;
        // Entries are three bytes, the third their state: 0 not spawned yet, 1 spawned, -1 killed,
        // so any non-zero counts.
        for (byte[] row : MainCanvas.spawnTable)
            for (int i = 0; i < row.length; i += 3)
                if (row[i + 2] != 0) count++;
        return count;
    }
}
