/*
 * Follows a first game from the main menu with no save. Play opens the menu without Continue, a
 * difficulty starts the opening story, the left soft key moves on to the level intro, and play
 * begins after the countdown with zero score and full energy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 2: Play, New game, a difficulty, the opening story, the level intro, countdown, play. */
public class NewGameTest extends GameTest {
    @Test
    public void newGameTellsTheStoryThenIntroducesLevelOne() throws Exception {
        startAtMenu();
        game.choose(55);
        assertEquals("no save: Play opens the menu without Continue", 13, game.intField("menuCurrent"));
        game.choose(45);
        game.choose(26); // Normal
        game.await(Emulator.STORY, 10);
        assertEquals("The music of the meadows", Emulator.text((short[]) game.get("textPages")).substring(0, 24));
        game.press(Emulator.SOFT_LEFT);
        game.await(Emulator.INTRO, 10);
        assertEquals(0, game.option(4));
        assertEquals(1, game.option(3));
        assertEquals("Normal starts with two lives", 2, game.intField("lives"));
        assertNull("no unlock line on a new game", game.get("textTitle"));
        assertEquals("Green Start", game.string(71));
        game.await(Emulator.GAME, 15);
        // Reaching GAME is not yet play: stateFlag_b stays 0 while the countdown runs, and
        // awaitPlay waits past it.
        assertEquals("the countdown runs first", 0, game.intField("stateFlag_b"));
        game.awaitPlay();
        assertEquals(0, game.intField("score"));
        assertEquals(6, game.intField("energy"));
    }
}
