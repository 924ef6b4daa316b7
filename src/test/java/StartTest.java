import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: logo, the language menu on a fresh save, sound on or off, title, main menu. */
public class StartTest extends GameTest {
    @Test
    public void startsWithLogoThenLanguageSoundTitleAndMenu() throws Exception {
        game = Emulator.start();
        assertEquals(Emulator.LOGO, game.state());
        game.await(Emulator.LANGUAGE, 20);
        assertEquals("a fresh save opens the language menu", 11, game.intField("menuCurrent"));
        assertEquals(6, ((byte[][]) game.get("menus"))[11].length - 1);
        game.choose(3); // Deutsch
        assertEquals(1, game.option(2));
        assertEquals("Spielen", game.string(55));
        assertEquals("the sound menu follows", 12, game.intField("menuCurrent"));
        game.choose(52); // sound on
        assertEquals(0, game.option(0));
        game.await(Emulator.TITLE, 10);
        game.press(Emulator.FIRE);
        game.await(Emulator.MENU, 10);
        assertEquals(0, game.intField("menuCurrent"));
    }
}
