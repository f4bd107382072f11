/*
 * Opens the pause menu by its command and checks that choosing its fifth entry leaves the emulator
 * with a different current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu's last entry: exit ends the MIDlet. */
public class ExitTest extends Emulator {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        command("\u6682\u505c");
        assertSame(Main.getInstance(), MIDletBridge.getCurrentMIDlet());
        choose(4);
        assertNotSame(Main.getInstance(), MIDletBridge.getCurrentMIDlet());
    }
}
