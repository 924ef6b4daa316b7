/*
 * Checks that the JAD property "special: debug" turns on three keys in play, holding '0' to climb,
 * '#' to empty lives and energy and '*' to clear, and that without it they leave play and lives
 * alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: the debug distribution's keys, and their absence without it. */
public class DebugTest extends GameTest {
    @Test
    public void debugKeysClimbEmptyAndClear() throws Exception {
        startAtMenu("special: debug");
        game.newGame(25);
        int row = game.intField("playerTargetRow");
        // The key is sent straight to the display to hold it for six frames, which press cannot
        // do; the check asks for at least five rows.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('0');
        game.frames(6);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('0');
        assertTrue("holding 0 climbs a row a frame", row - game.intField("playerTargetRow") >= 5);
        game.press('#');
        assertEquals(0, game.intField("lives"));
        assertEquals(0, game.intField("energy"));
        game.press('*');
        game.await(Emulator.CLEAR, 5);
    }

    @Test
    public void withoutTheJadPropertyTheKeysDoNothing() throws Exception {
        startAtMenu();
        game.newGame(25);
        game.press('#');
        game.press('*');
        game.frames(5);
        assertEquals(Emulator.GAME, game.state());
        assertEquals(4, game.intField("lives"));
    }
}
