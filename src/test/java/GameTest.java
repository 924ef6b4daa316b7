import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;

/** Each test starts from a player with no save, and ends its MIDlet. */
public abstract class GameTest {
    protected Emulator game;

    @Before
    public void freshSaves() {
        Emulator.eraseSaves();
    }

    @After
    public void stopGame() throws InterruptedException {
        if (game != null) {
            // The game ends before the check, so that a failed check leaves nothing running.
            String errors = game.errors.toString();
            game.stop();
            assertEquals("exceptions in the emulator's output", "[]", errors);
        }
    }

    /** Starts the game with the JAD lines given and goes to the main menu, English, sound off. */
    protected void startAtMenu(String... properties) throws Exception {
        game = Emulator.start(properties);
        game.toMainMenu();
    }
}
