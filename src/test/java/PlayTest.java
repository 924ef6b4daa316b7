/*
 * Checks the rules of play in four tests. An autopilot clears level 1, crossing water on logs
 * without losing energy or lives. Presses count only inside the beat window, and a late press
 * resets the combo, moves nothing and vibrates. Five on-beat presses turn on the combo bonus,
 * which doubles hop points until an off-beat press. Items placed by hand while the game is paused
 * score and restore energy, and each 20,000 points gives a life, up to nine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: playing a level, and the beat, combo, item and life rules it rests on. */
public class PlayTest extends GameTest {
    @Test
    public void playerWhoKeepsTheBeatClearsLevelOne() throws Exception {
        startAtMenu();
        game.newGame(25);
        byte[] tiles = (byte[]) game.get("tileIndices");
        int waterRows = 0;
        // tileIndices holds 22 tiles a row, so k walks the row starts and k + 5 picks one column;
        // a row counts as water when that tile is at least tileHazardLanded.
        for (int k = 0; k < tiles.length; k += 22) {
            waterRows += (tiles[k + 5] & 0xff) >= game.intField("tileHazardLanded") ? 1 : 0;
        }
        assertTrue("level 1 has water to cross on logs", waterRows > 0);
        int rows = game.intField("playerTargetRow") + 1;
        int grabbed = game.autopilot();
        game.await(Emulator.CLEAR, 5);
        assertEquals("logs carried the player over the water unhurt", 6, game.intField("energy"));
        assertEquals(4, game.intField("lives"));
        assertTrue("items were grabbed", grabbed > 0);
        // Each row climbed is worth 10, so a total above 10 per row shows that items added to it.
        assertTrue("10 a row, plus the items", game.intField("totalScore") + game.intField("score") > 10 * rows);
    }

    @Test
    public void onlyPressesInTheBeatWindowCount() throws Exception {
        startAtMenu();
        game.newGame(25);
        game.plainField(0);
        int row = game.intField("playerTargetRow");
        // 48 frames are three beats of 16 frames, so about three hops; the range allows for where
        // the beat falls when counting starts.
        game.frames(48);
        int hops = row - game.intField("playerTargetRow");
        assertTrue("one row a beat, " + hops + " in three beats", hops >= 2 && hops <= 4);
        // Easy's window stays open 3 frames after the beat: a press there counts, one 2 frames later does not.
        game.pressAt(2, Emulator.FIRE);
        assertEquals(1, game.intField("inputOnBeat_b"));
        game.frames(16);
        long vibrated = ((Long) game.get("lastVibrateTime"));
        int column = game.intField("playerTargetColumn");
        game.pressAt(4, Emulator.LEFT);
        assertEquals("late press is off the beat", 0, game.intField("inputOnBeat_b"));
        assertEquals(0, game.intField("beatCombo"));
        assertEquals(column, game.intField("playerTargetColumn"));
        assertTrue("it vibrates", ((Long) game.get("lastVibrateTime")) > vibrated);
        assertTrue("level 1 shows a hint", game.intField("tutorialTimer") > 40);
        assertEquals(1, game.intField("tutorialPage"));
        game.frames(16);
        game.onBeat(Emulator.LEFT);
        game.frames(10);
        assertEquals(1, game.intField("inputOnBeat_b"));
        assertEquals(column - 1, game.intField("playerTargetColumn"));
        // playerX carries 8 fraction bits; columns are 32 px wide with an offset of 24, so column
        // 2 gives 88.
        assertEquals((column - 1) * 32 + 24, game.intField("playerX") >> 8);
    }

    @Test
    public void fiveBeatsInARowDoublePointsUntilAnOffBeatPress() throws Exception {
        startAtMenu();
        game.newGame(25);
        game.plainField(0);
        for (int k = 0; k < 5; k++) {
            assertEquals(0, game.intField("comboBonus_b"));
            game.onBeat(Emulator.FIRE);
        }
        game.frames(10);
        assertEquals(5, game.intField("beatCombo"));
        assertEquals(1, game.intField("comboBonus_b"));
        int score = game.intField("score");
        game.frames(32);
        // Two beats of 16 frames give two hops at 10 points each, doubled by the bonus to 40.
        assertEquals("each hop scores 20", 40, game.intField("score") - score);
        game.pressAt(8, Emulator.FIRE);
        assertEquals(0, game.intField("comboBonus_b"));
    }

    @Test
    public void itemsScoreAndRestoreEnergyAndPointsGiveLives() throws Exception {
        startAtMenu();
        game.newGame(26);
        game.press(Emulator.SOFT_RIGHT);
        game.await(Emulator.PAUSE, 5); // the level rests while paused
        // With the bonus cleared, item points come through undoubled: +100, then +500 (600 in
        // all), then +2500 (3100).
        game.set("comboBonus_b", false);
        game.set("energy", 2);
        int score = game.intField("score");
        assertEquals(1, grab(32, true));
        assertEquals(score + 100, game.intField("score"));
        assertEquals(2, game.intField("energy"));
        grab(64, true);
        assertEquals(score + 600, game.intField("score"));
        assertEquals("a gem gives one energy", 3, game.intField("energy"));
        grab(96, true);
        assertEquals(score + 3100, game.intField("score"));
        assertEquals("a star fills the energy", 6, game.intField("energy"));
        assertEquals("items need the action key", 0, grab(32, false));

        game.set("score", 19990);
        game.set("nextLifeScore", 20000);
        game.set("lives", 2);
        // From 19,990, adding 10 reaches nextLifeScore: a life is added and the threshold moves up
        // by 20,000 to 40,000.
        game.call("scoreAdd", 10);
        assertEquals(3, game.intField("lives"));
        assertEquals(40000, game.intField("nextLifeScore"));
        game.set("comboBonus_b", true);
        // With the bonus on, 5000 counts double: 20,000 + 10,000 = 30,000.
        game.call("scoreAdd", 5000);
        assertEquals("the bonus doubles", 30000, game.intField("score"));
        game.set("lives", 9);
        game.set("score", 39990);
        game.call("scoreAdd", 10);
        assertEquals("nine lives at most", 9, game.intField("lives"));
    }

    // Puts one item of the kind right ahead of the player, mid-hop with the action key, and collides.
    private int grab(int kind, boolean action) throws Exception {
        byte[] types = (byte[]) game.get("objectTypes");
        int type = 0;
        // Each type takes three bytes in objectTypes, and the top three bits of the third byte
        // give its kind; the loop stops at the first type whose kind matches.
        while ((types[type * 3 + 2] & 0xe0) != kind) {
            type++;
        }
        int row = game.intField("playerTargetRow") - 1;
        int column = game.intField("playerTargetColumn");
        // Positions carry 8 fraction bits, so 8192 units are 32 px: the item sits 24 px into its
        // column and 8 px into the row ahead.
        int x = (column << 13) + 6144, y = (row << 13) + 2048;
        // The object's first int packs the type at bit 26, the row at bit 16 and the column at bit
        // 13.
        game.set("objects", new int[]{type << 26 | row << 16 | column << 13, x, y});
        game.set("objectsFirst", 0);
        game.set("objectsEnd", 3);
        game.set("playerX", x);
        // The player stands 27 px below the item.
        game.set("playerY", y + 27 * 256);
        game.set("playerAction_b", action);
        return (Integer) game.call("playerCollide");
    }
}
