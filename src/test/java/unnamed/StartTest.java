/*
 * Starts the game to the main menu (screen 26), then checks a new game reaches screen 3 on map 004
 * with a living hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMainMenuThenNewGameOnMap004() {
        GameDriver.toMainMenu();
        assertEquals(26, GameDriver.top());
        GameDriver.newGame();
        assertEquals(3, GameDriver.top());
        assertEquals("004", Game.tileMap.getIndexText());
        assertTrue(Game.player.getStat((byte) 31) > 0);
    }
}
