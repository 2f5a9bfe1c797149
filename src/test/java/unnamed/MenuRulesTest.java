package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Main menu guard and the trade quantity, driven by keys in one run (order matters). */
public class MenuRulesTest {
    @Test
    public void guardRefusesOnListedClassThenTradeQuantityIsClamped() {
        Game g = GameDriver.toMainMenu();
        String list = Game.strings[68];
        Game.strings[68] = "no.such.Emulator,unnamed.Game"; // a listed class that loads
        GameDriver.key(GameDriver.FIRE);
        GameDriver.sleep(1500);
        assertNull(Game.player);
        assertTrue(GameDriver.top() != 3);
        Game.strings[68] = list;
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.waitTop(26, 3000);
        GameDriver.newGame(); // the real list does not load under MicroEmulator
        assertNotNull(Game.player);

        for (int i = 0; i < 12 && GameDriver.top() != 6; i++) {
            GameDriver.key(GameDriver.top() == 3 ? '7' : GameDriver.SOFT_RIGHT); // closes the opening talk, then the portable shop
            GameDriver.sleep(300);
        }
        assertEquals(6, GameDriver.top());
        GameDriver.key(GameDriver.FIRE); // buy the first row, item 9: 20 each, 100 in money
        assertTrue(GameDriver.waitTop(11, 3000));
        assertEquals(5, g.maxQuantity);
        GameDriver.key(GameDriver.UP); // -1 below 1
        assertEquals(1, g.quantity);
        GameDriver.key(GameDriver.RIGHT); // +10 above the most affordable
        assertEquals(5, g.quantity);
        GameDriver.key(GameDriver.LEFT);
        assertEquals(1, g.quantity);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.sleep(500);
        assertEquals(0, Game.player.getStat((byte) 33));
        assertEquals(5, Game.player.getInventoryItem(9).count);
    }
}
