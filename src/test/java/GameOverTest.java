/*
 * Drops the player into a level with water everywhere and no logs, so hits keep coming, and
 * records each change to the combo bonus, energy and lives as one string. The recorded sequence
 * shows the order of losses: bonus first, then energy, then a life with energy back at 6, then the
 * game. The game-over screen then returns to the menu on the left soft key.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 5 and the hit rule: a hit takes the combo bonus, then energy, then a life, then ends the game. */
public class GameOverTest extends GameTest {
    @Test
    public void hitsTakeBonusThenEnergyThenLifeThenTheGame() throws Exception {
        startAtMenu();
        game.newGame(25);
        game.plainField(3); // water everywhere and no logs
        game.set("comboBonus_b", true);
        game.set("energy", 1);
        game.set("lives", 1);
        List<String> seen = new ArrayList<>();
        String last = "";
        // The triple is recorded only when it differs from the last one, so the list holds each
        // distinct step once, in order.
        while (game.state() == Emulator.GAME) {
            String now = game.intField("comboBonus_b") + " " + game.intField("energy") + " " + game.intField("lives");
            if (!now.equals(last)) {
                seen.add(now);
                last = now;
                // Once the last life is gone and energy reads 6 again, energy is forced to 0 so
                // that the next hit ends the game rather than taking six more.
                if (now.equals("0 6 0")) {
                    game.set("energy", 0);
                }
            }
            game.frames(1);
        }
        assertEquals("[1 1 1, 0 1 1, 0 0 1, 0 6 0, 0 0 0]", seen.toString());
        game.await(Emulator.GAME_OVER, 5);
        while (game.intField("stateCounter") != 2) {
            game.frames(1);
        }
        assertEquals("Game over", game.string(69));
        game.press(Emulator.SOFT_LEFT);
        game.await(Emulator.MENU, 10);
    }
}
