/*
 * Starts with the up-sell JAD lines and picks the menu item they add. In mode 2 the item opens the
 * given URL and the game exits. In mode 1 it shows its own text screen and opens no URL.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 14: the up-sell distribution's More games. */
public class UpsellTest extends GameTest {
    @Test
    public void moreGamesOpensThePartnerUrlAndEnds() throws Exception {
        startAtMenu("ms-upSell: 2", "ms-upSellUrl: http://localhost/more");
        game.choose(10);
        assertEquals(Emulator.EXIT, game.state());
        assertEquals(Arrays.asList("http://localhost/more"), game.urls);
    }

    @Test
    public void modeOneShowsItsText() throws Exception {
        startAtMenu("ms-upSell: 1", "ms-upSellUrl: http://localhost/more");
        game.choose(10);
        game.await(Emulator.TEXT, 5);
        assertEquals("More games", Emulator.text((byte[]) game.get("textTitle")));
        assertEquals("[]", game.urls.toString());
    }
}
