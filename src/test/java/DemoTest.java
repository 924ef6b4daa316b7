/*
 * Runs the demo distribution, set by ms-demoMode and ms-demoUrl in the JAD, and checks its main
 * menu, the two ways its Full version item behaves, a played demo level that saves nothing, and
 * the pause menu's Main menu and Buy paths. Opened URLs are read from the list that the emulator's
 * platformRequest fills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** Job 13: the demo distribution's menu, its one level, its end and its pause menu. */
public class DemoTest extends GameTest {
    private static final String URL = "http://localhost/buy";

    @Test
    public void fullVersionOpensTheUrlAndEnds() throws Exception {
        startAtMenu("ms-demoMode: 2", "ms-demoUrl: " + URL);
        assertEquals("[44, 41, 42, 2, 3, 4]", Arrays.toString(((byte[][]) game.get("menus"))[0]));
        // Label 12 is Full version; in mode 2 it requests the URL and the game exits.
        game.choose(12);
        assertEquals(Emulator.EXIT, game.state());
        assertEquals(Arrays.asList(URL), game.urls);
    }

    @Test
    public void demoModeOneShowsTheBuyText() throws Exception {
        startAtMenu("ms-demoMode: 1", "ms-demoUrl: " + URL);
        // Mode 1 shows a text screen instead and requests nothing.
        game.choose(12);
        game.await(Emulator.TEXT, 5);
        assertEquals("Full version", Emulator.text((byte[]) game.get("textTitle")));
        assertEquals("[]", game.urls.toString());
    }

    @Test
    public void demoPlaysLevelOneOnEasySavesNothingAndOffersToBuy() throws Exception {
        startAtMenu("ms-demoMode: 2", "ms-demoUrl: " + URL, "special: debug");
        // Label 19 starts the demo level straight from the main menu, through a story screen.
        game.choose(19);
        game.await(Emulator.STORY, 10);
        assertEquals("Demo", Emulator.text((byte[]) game.get("textTitle")));
        game.press(Emulator.SOFT_LEFT);
        game.awaitPlay();
        // Options 4 and 3 hold the level index and the difficulty; both zero means level 1 on
        // Easy.
        assertEquals(0, game.option(4));
        assertEquals(0, game.option(3));
        game.press('*');
        game.awaitTally();
        assertNull("no progress saved", Emulator.savedRecord());
        game.press(Emulator.SOFT_LEFT);
        game.await(Emulator.STORY, 10);
        assertEquals("Demo over", Emulator.text((byte[]) game.get("textTitle")));
        game.frames(6);
        game.press(Emulator.SOFT_LEFT); // Full version
        game.await(Emulator.EXIT, 10);
        assertEquals(Arrays.asList(URL), game.urls);
    }

    @Test
    public void demoPauseMenuQuitsToTheDemoEndOrBuys() throws Exception {
        startAtMenu("ms-demoMode: 2", "ms-demoUrl: " + URL);
        pausedDemo();
        // Each pause item opens a menu of its own (14 or 15), and label 62 in it leads to a
        // different story page, 8 or 9.
        game.choose(44); // Main menu
        assertEquals(14, game.intField("menuCurrent"));
        game.choose(62);
        game.await(Emulator.STORY, 10);
        assertEquals(8, game.option(5));
        game.frames(6);
        game.press(Emulator.SOFT_RIGHT); // Main menu
        game.await(Emulator.MENU, 10);
        // The menu ring opens before it takes input, so it must settle before the second run
        // chooses.
        game.settle();
        pausedDemo();
        game.choose(18); // Buy
        assertEquals(15, game.intField("menuCurrent"));
        game.choose(62);
        game.await(Emulator.STORY, 10);
        assertEquals(9, game.option(5));
        game.frames(6);
        game.press(Emulator.SOFT_LEFT);
        game.await(Emulator.EXIT, 10);
        assertEquals(Arrays.asList(URL), game.urls);
    }

    private void pausedDemo() throws Exception {
        game.choose(19);
        game.await(Emulator.STORY, 10);
        game.press(Emulator.SOFT_LEFT);
        game.awaitPlay();
        game.press(Emulator.SOFT_RIGHT);
        game.await(Emulator.PAUSE, 5);
    }
}
