import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13's last entry: exit ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        final GameCanvas game = Emulator.play();
        Emulator.command("\u6682\u505c");
        assertSame(Main.getInstance(), MIDletBridge.getCurrentMIDlet());
        Emulator.choose(4);
        assertNotSame(Main.getInstance(), MIDletBridge.getCurrentMIDlet());
    }
}
