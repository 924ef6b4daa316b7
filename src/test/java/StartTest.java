import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 1: the emulator starts the MIDlet; logo, language, sound, title, menu. */
public class StartTest {
    private Emulator game;

    @Before
    public void fresh() {
        Emulator.eraseSaves();
    }

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    @Test
    public void startsWithLogoThenLanguageSoundTitleAndMenu() throws Exception {
        game = Emulator.start();
        assertEquals(Emulator.LOGO, game.state());
        game.await(Emulator.LANGUAGE, 20);
        assertEquals("first run opens the language menu", 11, game.intField("menuCurrent"));
        game.choose(3); // Deutsch
        assertEquals(1, game.option(2));
        assertEquals(12, game.intField("menuCurrent"));
        game.choose(52); // sound on
        game.await(Emulator.TITLE, 10);
        game.press(Emulator.FIRE);
        game.await(Emulator.MENU, 10);
        assertTrue(game.errors.toString(), game.errors.isEmpty());
    }
}
