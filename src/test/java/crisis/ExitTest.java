/*
 * Starts the shared game, plays past the logo to the menu, chooses the option labelled 4 and
 * checks that the emulator drops the MIDlet's context.
 */
package crisis;

import static crisis.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        start();
        play(7000);
        assertNotNull(MIDletBridge.getMIDletContext(Crisis.getInstance()));
        choose(4);
        assertNull(MIDletBridge.getMIDletContext(Crisis.getInstance()));
    }
}
