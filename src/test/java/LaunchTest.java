import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: a launch within the trial goes through splash and loading to the title, then the menu. */
public class LaunchTest {
    @Test
    public void launchWithinTheTrialReachesTheTitleThenTheMenu() throws Exception {
        Game.launch();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        assertTrue(MainCanvas.introActive);
        for (int slot = 0; slot <= 11; slot++) assertNotNull("menu image " + slot, MainCanvas.images[slot]);
        Game.toMenu();
        assertTrue(MainCanvas.running);
    }
}
