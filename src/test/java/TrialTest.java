/*
 * Runs GameMidlet in a headless host with a zero-launch trial, then checks that its canvas was
 * built and that the host no longer holds it as the current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.brabetix.billing.midp.MasUrl;

/** Job 1: a launch past the trial's launches ends the MIDlet. */
public class TrialTest {
    @Test
    public void launchPastTheTrialEndsTheMidlet() throws Exception {
        // The first launch counts as 1, and 1 <= 0 fails, so the launch check answers unpaid.
        MasUrl.MAS_EXPIRATION_LAUNCHES = 0;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
        assertNotNull(GameMidlet.gameCanvas);
        assertFalse("the host no longer runs the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
