/*
 * Starts with a build line in the JAD and pages through Help with right and left. It then opens
 * About and checks that its text carries the game's name, version and the build given here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: Help in pages, About with the JAD's name, version and build. */
public class InfoTest extends GameTest {
    @Test
    public void helpPagesAndAboutFromTheJad() throws Exception {
        startAtMenu("MIDlet-Build: 77");
        game.choose(31);
        game.choose(33);
        game.await(Emulator.TEXT, 5);
        short[] pages = (short[]) game.get("textPages");
        assertTrue("help has pages", pages[0] >= 2);
        // The message is the whole help text, so a failing check shows what was actually read.
        assertTrue(Emulator.text(pages), Emulator.text(pages).startsWith("You hop one row forward on every beat."));
        game.frames(30);
        game.press(Emulator.RIGHT);
        // stateCounter holds the page shown: right moves it to 1, and left moves it back to 0.
        assertEquals(1, game.intField("stateCounter"));
        game.press(Emulator.LEFT);
        assertEquals(0, game.intField("stateCounter"));
        game.press(Emulator.SOFT_RIGHT);
        game.await(Emulator.MENU, 10);
        game.choose(20);
        game.await(Emulator.TEXT, 5);
        String about = Emulator.text((short[]) game.get("textPages"));
        assertTrue(about, about.startsWith("Rhythm Hop Version 1.0.0 Build 77 Hop to the beat"));
    }
}
