/*
 * Follows the music through a game with sound turned on at start. The menu tune plays on the title
 * and the level tune after the intro. Pausing silences it and resuming brings it back, the clear
 * jingle follows the '*' key, and the game-over jingle follows '#'. The second test keeps sound
 * off and checks that no tune loads. It then turns vibration off from the pause menu and checks
 * that an off-beat press no longer vibrates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job 16: which tune plays where, sound off silencing them, vibration. With no sound device the
 * emulator's MIDI player stays silent but keeps its state, which is what the game reads.
 */
public class SoundTest extends GameTest {
    @Test
    public void menuLevelClearAndGameOverMusic() throws Exception {
        game = Emulator.start("special: debug");
        game.await(Emulator.LANGUAGE, 20);
        game.choose(2);
        game.choose(52); // sound on
        game.await(Emulator.TITLE, 10);
        assertEquals('n', game.get("soundLoadedName"));
        assertEquals(0, game.intField("soundPlayingId"));
        game.press(Emulator.FIRE);
        game.await(Emulator.MENU, 10);
        game.newGame(25);
        assertEquals("the level's tune", '0', game.get("soundLoadedName"));
        game.frames(50);
        assertEquals("it plays once the intro's 3 s are over", 0, game.intField("soundPlayingId"));
        game.press(Emulator.SOFT_RIGHT);
        game.await(Emulator.PAUSE, 5);
        assertNull("pause stops it", game.get("soundPlayer"));
        game.choose(23);
        game.await(Emulator.GAME, 5);
        game.frames(50);
        assertEquals("the level's tune is back", '0', game.get("soundLoadedName"));
        assertEquals(0, game.intField("soundPlayingId"));
        game.press('*');
        game.await(Emulator.CLEAR, 5);
        assertEquals('m', game.get("soundLoadedName"));
        assertEquals(1, game.intField("soundPlayingId"));
        game.awaitTally();
        game.press(Emulator.SOFT_LEFT);
        game.awaitPlay();
        game.press('#');
        // After '#' the field turns to water with no logs, so hits end the game.
        game.plainField(3);
        game.await(Emulator.GAME_OVER, 15);
        assertEquals('l', game.get("soundLoadedName"));
        assertEquals(1, game.intField("soundPlayingId"));
    }

    @Test
    public void soundOffSilencesAndVibrationOffStopsVibrating() throws Exception {
        startAtMenu();
        game.newGame(25);
        game.frames(60);
        assertNull("sound off loads no tune", game.get("soundPlayer"));
        assertEquals(-1, game.intField("soundPlayingId"));
        game.press(Emulator.SOFT_RIGHT);
        game.await(Emulator.PAUSE, 5);
        game.choose(57); // vibration off
        assertEquals(1, game.option(1));
        game.choose(23);
        game.awaitPlay();
        long vibrated = (Long) game.get("lastVibrateTime");
        // A press 8 frames after the beat is off the beat, the case that vibrates in PlayTest, so
        // an unchanged time shows that vibration is off.
        game.pressAt(8, Emulator.FIRE);
        assertEquals(0, game.intField("inputOnBeat_b"));
        assertEquals("no vibration when it is off", vibrated, game.get("lastVibrateTime"));
    }
}
