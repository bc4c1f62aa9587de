import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: the menu's exit item ends the game loop, closes the sound and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheGame() throws Exception {
        Game.toMenu();
        Game.press(Game.UP);
        GameMidlet.gameCanvas.keyPressed(Game.CONFIRM);
        GameMidlet.gameThread.join(60000L);
        assertFalse(MainCanvas.running);
        assertNull(MainCanvas.players[0]);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
