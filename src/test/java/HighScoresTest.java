/*
 * Seeds a save holding three campaign totals, opens the high-score screen and checks that it reads
 * one total per difficulty, then leaves back to the menu it came from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 9: High scores shows the campaign totals per difficulty. */
public class HighScoresTest extends GameTest {
    @Test
    public void highScoresShowTheSavedCampaignTotals() throws Exception {
        game = Emulator.start();
        // The seed comes after start and before toMainMenu, so the save is in place before the
        // menu is reached.
        Emulator.seed(0, 0, 0, 15, 0, 1, 1200, 34000, 560000);
        game.toMainMenu();
        game.choose(55);
        game.choose(32);
        game.await(Emulator.TEXT, 5);
        assertNull(game.get("textPages"));
        assertEquals("campaign totals", -1, game.intField("stateCounter"));
        assertEquals(1200, game.call("highScoreGet", -1, 0));
        assertEquals(34000, game.call("highScoreGet", -1, 1));
        assertEquals(560000, game.call("highScoreGet", -1, 2));
        game.frames(30);
        game.press(Emulator.SOFT_RIGHT);
        game.await(Emulator.MENU, 10);
        game.settle();
        assertEquals(13, game.intField("menuCurrent"));
    }
}
