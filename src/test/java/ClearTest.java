/*
 * Clears a Normal level with every item taken and checks the tally, the extra life, the total, the
 * save and the next intro; then seeds a save on level 10 and follows its clear through the ending
 * to the menu. Both runs set the debug property, whose '*' key clears a level at once.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the level clear tally, its rewards and save, the next intro, and the ending after level 10. */
public class ClearTest extends GameTest {
    @Test
    public void clearTalliesItemsSavesAndUnlocksTheNextLevel() throws Exception {
        startAtMenu("special: debug");
        game.newGame(26); // Normal
        int[] objects = (int[]) game.get("objects");
        byte[] types = (byte[]) game.get("objectTypes");
        boolean[] kinds = new boolean[8];
        // Objects take three ints each; bits 26 to 30 of the first pick the type, and byte 2 of
        // the type's three-byte entry holds the kind in its top three bits, so kind >> 5 indexes 0
        // to 7.
        for (int k = 0; k < objects.length; k += 3) {
            int kind = types[(objects[k] >> 26 & 31) * 3 + 2] & 0xe0;
            kinds[kind >> 5] = true;
            // Kinds 32, 64 and 96 are the items; setting the sign bit takes each one, so the tally
            // should count all of them.
            if (kind >= 32 && kind <= 96) {
                objects[k] |= 0x80000000; // taken
            }
        }
        int lives = game.intField("lives");
        game.frames(20);
        int score = game.intField("score");
        game.press('*');
        game.awaitTally();
        byte[] results = (byte[]) game.get("levelResults");
        for (int slot = 0; slot < 3; slot++) {
            assertEquals("every item counted", results[slot + 3], results[slot + 9]);
        }
        // The extra life is expected only when the level holds items of all three kinds.
        boolean allKinds = kinds[1] && kinds[2] && kinds[3];
        assertEquals("a life for all three kinds", lives + (allKinds ? 1 : 0), game.intField("lives"));
        assertEquals(0, game.intField("score"));
        int total = game.intField("totalScore");
        assertEquals(true, total >= score);
        assertEquals("campaign high score on Normal", total, game.call("highScoreGet", -1, 1));
        byte[] saved = Emulator.savedRecord();
        // Byte 1 packs the level index in its high nibble and the lives in its low one, as
        // Emulator.seed writes them; index 1 is level 2.
        assertEquals("level 2 saved to continue", 1, saved[1] >> 4 & 15);
        assertEquals(game.intField("lives"), saved[1] & 15);
        assertEquals("level 2 unlocked", 2, saved[6]);
        assertEquals("New high score!|Progress saved", Emulator.text((byte[]) game.get("textTitle")));
        game.press(Emulator.SOFT_LEFT);
        game.await(Emulator.INTRO, 10);
        assertEquals(1, game.option(4));
        assertEquals("Level 2 unlocked!", Emulator.text((byte[]) game.get("textTitle")));
        assertEquals(total, game.intField("totalScore"));
    }

    @Test
    public void clearingLevelTenTellsTheEndingThenShowsTheEndScreen() throws Exception {
        // The save must be seeded while the logo shows, before the game loads it, so this test
        // starts the emulator itself instead of going straight to the menu.
        game = Emulator.start("special: debug");
        Emulator.seed(0, 0, 3, 9, 12345, 1);
        game.toMainMenu();
        game.choose(55);
        game.choose(23); // Continue
        game.awaitPlay();
        assertEquals(9, game.option(4));
        game.press('*');
        game.awaitTally();
        game.press(Emulator.SOFT_LEFT);
        game.await(Emulator.STORY, 10);
        assertEquals(4, game.option(5));
        assertEquals("Well done!", Emulator.text((byte[]) game.get("textTitle")));
        game.frames(6);
        game.press(Emulator.SOFT_LEFT);
        game.await(Emulator.END, 10);
        game.frames(6);
        game.press(Emulator.SOFT_LEFT);
        game.await(Emulator.MENU, 10);
        assertEquals("the campaign is done: Play has no Continue", 13, game.call("menuItemGetValueCount", 0));
    }
}
