/*
 * Pauses play in three ways and checks what follows. The right soft key then Continue resumes on
 * the beat and row where play stopped. A host pause of the MIDlet shows a Game Paused alert, whose
 * OK leads to the pause menu. In the pause menu, the main-menu and Exit items both ask first, and
 * No or back returns to the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 6: pause by the right soft key or by the host, the pause menu, resuming on the paused beat. */
public class PauseTest extends GameTest {
    @Test
    public void continueCountsDownAndResumesOnThePausedBeat() throws Exception {
        startAtMenu();
        game.newGame(25);
        game.frames(37);
        game.press(Emulator.SOFT_RIGHT);
        game.await(Emulator.PAUSE, 5);
        int paused = game.intField("pausedBeat");
        int row = game.intField("playerTargetRow");
        game.choose(23); // Continue
        game.await(Emulator.GAME, 5);
        // The loop polls every 3 ms instead of stepping frames, so the beat is read as close as
        // possible to the moment the countdown ends.
        while (game.intField("stateFlag_b") == 0) {
            Thread.sleep(3);
        }
        int late = game.intField("beatElapsed") - paused; // read at once, or a frame on
        assertTrue("play resumes on the beat it paused at", late == 0 || late == 1);
        assertEquals(row, game.intField("playerTargetRow"));
    }

    @Test
    public void hostHidingTheGameShowsTheAlertThenThePauseMenu() throws Exception {
        startAtMenu();
        game.newGame(25);
        MIDletBridge.getMIDletAccess().pauseApp(); // what the emulator does when its window is minimised
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        long end = System.currentTimeMillis() + 5000;
        while (!(display.getCurrent() instanceof Alert) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(1000); // the emulator hides the canvas too, as the alert shows
        Alert alert = (Alert) display.getCurrent();
        assertEquals("Game Paused", alert.getString());
        // OK goes to the display as the alert's own command, as a key press on the alert would
        // send it.
        display.commandAction((Command) game.get("m_oCommandOk"), alert);
        game.await(Emulator.PAUSE, 5);
        assertTrue(display.getCurrent() != alert);
        game.settle();
        assertEquals("the pause menu", 8, game.intField("menuCurrent"));
    }

    @Test
    public void mainMenuAndExitAskFirst() throws Exception {
        startAtMenu();
        game.newGame(25);
        game.press(Emulator.SOFT_RIGHT);
        game.await(Emulator.PAUSE, 5);
        // The first confirmation opens menu 9 and Exit opens menu 1; No and back both return to
        // the pause menu, 8.
        game.choose(44);
        assertEquals(9, game.intField("menuCurrent"));
        game.choose(46); // No
        assertEquals(8, game.intField("menuCurrent"));
        game.choose(49); // Exit
        assertEquals(1, game.intField("menuCurrent"));
        game.menu(Emulator.SOFT_RIGHT); // back
        assertEquals(8, game.intField("menuCurrent"));
        game.choose(44);
        game.choose(62); // Yes
        game.await(Emulator.MENU, 10);
        assertEquals("the level is dropped", null, game.get("objects"));
    }
}
