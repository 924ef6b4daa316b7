/*
 * Seeds a save with two levels open, picks level 2 on Normal in level select, and clears it at
 * once. It checks that the score is kept as that level's own high score and not the campaign's. It
 * then browses the per-level high scores, which wrap from the first page to the last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 8: level select plays an unlocked level, keeps its own high scores and browses them. */
public class LevelSelectTest extends GameTest {
    @Test
    public void startPlaysTheChosenLevelAndRecordsItsOwnHighScore() throws Exception {
        game = Emulator.start("special: debug");
        Emulator.seed(0, 0, 0, 15, 0, 2);
        game.toMainMenu();
        game.choose(30);
        assertEquals(10, game.intField("menuCurrent"));
        game.choose(53); // Level: 1 -> 2
        assertEquals(1, game.option(4));
        assertEquals("Level 3 opens when you clear the level before it on Normal or Hard.",
                Emulator.text((short[]) game.call("menuItemGetHelp", 32)));
        // Stepping past the last open level wraps to the first, so option 4 goes 1, then 0, then
        // back to 1 with the step after.
        game.choose(53);
        assertEquals("only two levels are open", 0, game.option(4));
        game.choose(53);
        game.choose(24); // Difficulty: Easy -> Normal
        assertEquals(1, game.option(3));
        game.choose(54); // Start
        game.awaitPlay();
        assertEquals(1, game.option(4));
        assertEquals(5, game.option(5));
        int[] objects = (int[]) game.get("objects");
        // The objects array holds three ints per object; the loop sets the top bit of the first
        // int of each one before '*' leads to the tally.
        for (int k = 0; k < objects.length; k += 3) {
            objects[k] |= 0x80000000;
        }
        game.press('*');
        game.awaitTally();
        int total = game.intField("totalScore");
        assertEquals(true, total >= 5000);
        // highScoreGet takes a level and a difficulty; level -1 reads the campaign total, which
        // stays 0 here.
        assertEquals("its own high score", total, game.call("highScoreGet", 1, 1));
        assertEquals("not the campaign's", 0, game.call("highScoreGet", -1, 1));
        game.press(Emulator.SOFT_LEFT);
        game.await(Emulator.MENU, 10);
        assertEquals("back in level select", 10, game.intField("menuCurrent"));
        game.choose(32);
        game.await(Emulator.TEXT, 5);
        assertNull(game.get("textPages"));
        assertEquals(0, game.intField("stateCounter"));
        game.frames(30);
        game.press(Emulator.RIGHT);
        assertEquals(1, game.intField("stateCounter"));
        game.press(Emulator.LEFT);
        // Two lefts from page 1 go to 0 and then wrap to page 9.
        game.press(Emulator.LEFT);
        assertEquals("browsing wraps", 9, game.intField("stateCounter"));
    }
}
