/*
 * Covers the Options menu in two tests. The first toggles sound, vibration and language, and
 * checks that each option cycles, that the menu music starts and stops with sound, that a new
 * language renames the menus at once, and that back climbs to the root and stops there. The second
 * seeds a save with progress and scores, declines Reset once, then confirms it and checks that
 * progress, open levels, high scores and the record store are all gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 10: sound, vibration, language and Reset; the option cycle and menu back they rest on. */
public class OptionsTest extends GameTest {
    @Test
    public void soundVibrationAndLanguageSwitch() throws Exception {
        startAtMenu();
        game.choose(47);
        assertEquals(2, game.intField("menuCurrent"));
        assertEquals("sound is off", -1, game.intField("soundPlayingId"));
        game.choose(50);
        assertEquals(0, game.option(0));
        // soundLoadedName is compared as a char, the one-letter name of the loaded tune.
        assertEquals("the menu music starts", 'n', game.get("soundLoadedName"));
        assertEquals(0, game.intField("soundPlayingId"));
        game.choose(50);
        assertEquals("the option cycles back", 1, game.option(0));
        assertNull("the music stops", game.get("soundPlayer"));
        game.choose(57);
        assertEquals(1, game.option(1));
        game.choose(57);
        assertEquals(0, game.option(1));
        game.choose(41);
        assertEquals(4, game.intField("menuCurrent"));
        game.choose(39); // Spanish, named in English
        assertEquals(5, game.option(2));
        assertEquals("selecting a language goes back to Options", 2, game.intField("menuCurrent"));
        assertEquals("Jugar", game.string(55));
        assertEquals("Opciones", game.string(47));
        game.menu(Emulator.SOFT_RIGHT);
        assertEquals(0, game.intField("menuCurrent"));
        game.menu(Emulator.SOFT_RIGHT);
        assertEquals("back does nothing at the root", 0, game.intField("menuCurrent"));
    }

    @Test
    public void resetErasesProgressUnlockedLevelsAndHighScores() throws Exception {
        game = Emulator.start();
        // The seed leaves five levels open, as the value count of 5 below confirms, and nonzero
        // high scores.
        Emulator.seed(0, 1, 3, 4, 50000, 5, 9000, 8000, 7000);
        game.toMainMenu();
        game.choose(47);
        game.choose(29);
        assertEquals(3, game.intField("menuCurrent"));
        game.choose(46); // No
        assertEquals(2, game.intField("menuCurrent"));
        assertEquals(5, game.call("menuItemGetValueCount", 32));
        game.choose(29);
        game.choose(62); // Yes
        game.await(Emulator.TEXT, 5);
        assertEquals("All progress, unlocked levels and high scores have been erased.",
                Emulator.text((short[]) game.get("textPages")));
        // After the reset the saved level reads 15, the value the other tests seed in that place
        // for a fresh campaign, and level select offers only one level.
        assertEquals(15, game.intField("savedLevel"));
        assertEquals(1, game.call("menuItemGetValueCount", 32));
        assertEquals(0, game.call("highScoreGet", -1, 0));
        assertNull("the record store is gone", javax.microedition.rms.RecordStore.listRecordStores());
        game.frames(30);
        game.press(Emulator.SOFT_RIGHT);
        game.await(Emulator.MENU, 10);
        game.settle();
        assertEquals("back in Options", 2, game.intField("menuCurrent"));
        assertEquals(13, game.call("menuItemGetValueCount", 0));
    }
}
