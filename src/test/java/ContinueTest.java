/*
 * Clears a Hard level with five lives set, stops the emulator and starts a fresh one without the
 * debug property, whose new class loader leaves only the record store to carry the save; Continue
 * must then bring back level 2, Hard, the lives and the total.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: Continue resumes the saved level, difficulty, lives and score, after a restart too. */
public class ContinueTest extends GameTest {
    @Test
    public void continueSurvivesRestartingTheEmulator() throws Exception {
        startAtMenu("special: debug");
        game.newGame(27); // Hard
        game.set("lives", 5);
        game.press('*');
        game.awaitTally();
        int total = game.intField("totalScore");
        game.stop();
        game = Emulator.start();
        game.await(Emulator.LANGUAGE, 20);
        // A saved language skips the language menu (11), so the first menu is the sound menu.
        assertEquals("the language was saved: the sound menu comes first", 12, game.intField("menuCurrent"));
        game.choose(51);
        game.await(Emulator.TITLE, 10);
        game.press(Emulator.FIRE);
        game.await(Emulator.MENU, 10);
        game.choose(55);
        assertEquals(6, game.intField("menuCurrent"));
        assertEquals("Level 2 on Hard", Emulator.text((short[]) game.call("menuItemGetHelp", 22)));
        game.choose(23);
        game.await(Emulator.INTRO, 10);
        assertEquals(1, game.option(4));
        assertEquals(2, game.option(3));
        assertEquals(5, game.intField("lives"));
        assertEquals(total, game.intField("totalScore"));
    }
}
