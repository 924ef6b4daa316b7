import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: Exit asks first, then saves and ends the MIDlet. */
public class ExitTest extends GameTest {
    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        startAtMenu();
        game.choose(47);
        game.choose(41);
        game.choose(38); // Italian
        game.menu(Emulator.SOFT_RIGHT);
        game.choose(49); // Esci
        assertEquals(1, game.intField("menuCurrent"));
        game.choose(46);
        assertEquals(0, game.intField("menuCurrent"));
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.choose(49);
        game.choose(62);
        assertEquals(Emulator.EXIT, game.state());
        // The exit saves, then ends the MIDlet, in the frame that enters the state.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals("the language is saved", 4, Emulator.savedRecord()[0] >> 3 & 7);
    }
}
