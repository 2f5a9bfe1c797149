package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs run from a game in play: an unpaid purchase, pause and resume, continue after a save (last: it leaves the map). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenuJobsTest {
    static final int D = GameDriver.DOWN, F = GameDriver.FIRE;

    /** A new game once, its opening talk clicked away; returns with the map in play. */
    static void inPlay() {
        if (Game.tileMap == null) {
            GameDriver.newGame();
        }
        for (int i = 0; i < 8 && GameDriver.top() != 3; i++) {
            GameDriver.key(F);
        }
        assertEquals(3, GameDriver.top());
    }

    static byte[] row(int record) {
        return Game.saveRecords[record];
    }

    @Test
    public void a_purchaseThatIsNeverPaidGrantsNothing() {
        inPlay();
        int money = Game.player.getStat((byte) 33), level = Game.player.getStat((byte) 23);
        int bought = row(SaveStore.flagsRecord)[5 + 7];
        GameDriver.key(GameDriver.SOFT_RIGHT); // the shop, state 15
        assertTrue(GameDriver.waitTop(15, 2000));
        for (int i = 0; i < 5; i++) {
            GameDriver.key(D); // row 7: money
        }
        assertEquals("金钱", Game.panels[15].getChild("B5").texts[3]);
        GameDriver.key(F);
        assertTrue(GameDriver.waitTop(2, 2000)); // confirm the offer
        GameDriver.key(F); // sendSms: MicroEmulator has no SMS, so onAction(false)
        assertTrue(GameDriver.waitTop(1, 3000));
        assertTrue(Game.panels[1].getChild("H0").getText().startsWith("短信发送失败"));
        assertEquals(money, Game.player.getStat((byte) 33));
        assertEquals(level, Game.player.getStat((byte) 23));
        assertEquals(bought, row(SaveStore.flagsRecord)[5 + 7]);
        GameDriver.key(F);
        assertTrue(GameDriver.waitTop(15, 2000));
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitTop(3, 2000));
    }

    @Test
    public void a_shopCancelClosesOfferAndRefusesLevelsAtForty() {
        inPlay();
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitTop(15, 2000));
        for (int i = 0; i < 10 && Game.panels[15].state[12] != 1; i++) {
            GameDriver.key(GameDriver.UP); // row 3: one level
        }
        GameDriver.key(F);
        assertTrue(GameDriver.waitTop(2, 2000));
        GameDriver.key(GameDriver.SOFT_RIGHT); // cancel closes the offer and the tip under it
        assertTrue(GameDriver.waitTop(15, 2000));
        assertEquals(2, Game.stateDepth);
        int level = Game.player.getStat((byte) 23);
        Game.player.setStat((byte) 23, 40); // setup
        GameDriver.key(F);
        assertTrue(GameDriver.waitTop(1, 2000));
        assertEquals(Game.strings[53], Game.panels[1].getChild("H0").getText());
        Game.player.setStat((byte) 23, level);
        GameDriver.key(F);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitTop(3, 2000));
    }

    @Test
    public void b_pauseShowsPauseScreenAndAnyKeyResumes() throws Exception {
        inPlay();
        GameDriver.key(GameDriver.SOFT_LEFT); // pause over the game menu
        assertTrue(GameDriver.waitTop(8, 2000));
        org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertEquals(32, Game.gameState);
        GameDriver.sleep(300);
        assertEquals(32, Game.gameState); // the loop does not reread the stack while paused
        GameDriver.key(GameDriver.RIGHT);
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() { return Game.gameState == 8; }
        }, 2000));
        assertEquals(2, Game.stateDepth); // the stack was left as it was
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitTop(3, 2000));
    }

    @Test
    public void c_continueAfterSaveRestoresMapLevelMoneyPosition() {
        inPlay();
        // setup: a level and money to tell the save from a new game's defaults
        Game.player.setStat((byte) 23, 5);
        Game.player.setStat((byte) 33, 1234);
        GameDriver.key(GameDriver.RIGHT, 1000); // to the east wall, then north onto
        GameDriver.key(GameDriver.UP, 2500); // the save point (event type 8) that leads to map 005
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() { return "005".equals(Game.tileMap.getIndexText()) && GameDriver.top() == 3; }
        }, 10000));
        byte[] r = row(SaveStore.playerRecord);
        assertEquals(5, r[11]);
        assertEquals(5, r[0]);
        GameDriver.key(GameDriver.RIGHT, 400); // a step the save does not know
        int x = Game.player.getStat((byte) 25);
        assertTrue(x > 48);
        toMainMenuAndContinue();
        assertEquals("005", Game.tileMap.getIndexText()); // resumed as left
        assertEquals(x, Game.player.getStat((byte) 25));
        // A restart of the program finds no map loaded: continue then reads the save.
        GameDriver.key(GameDriver.SOFT_LEFT);
        toMainMenuAndContinueAfterRestart();
        assertEquals("005", Game.tileMap.getIndexText());
        assertEquals(48, Game.player.getStat((byte) 25)); // tile (2,8) of the save point
        assertEquals(144, Game.player.getStat((byte) 26));
        assertEquals(5, Game.player.getStat((byte) 23));
        assertEquals(1234, Game.player.getStat((byte) 33));
    }

    /** Game menu (from play) → its last button, strings[50] → confirm → main menu → continue (row 0). */
    private static void toMainMenuAndContinue() {
        GameDriver.key(GameDriver.SOFT_LEFT);
        toMainMenu();
        continueGame();
    }

    private static void toMainMenuAndContinueAfterRestart() {
        toMainMenu();
        Game.tileMap = null;
        continueGame();
    }

    private static void toMainMenu() {
        assertTrue(GameDriver.waitTop(8, 2000));
        for (int i = 0; i < 10 && Game.panels[8].state[12] != 7; i++) {
            GameDriver.key(D); // to B7, strings[50]
        }
        GameDriver.key(F);
        assertTrue(GameDriver.waitTop(2, 2000));
        GameDriver.key(F);
        assertTrue(GameDriver.waitTop(26, 2000));
    }

    private static void continueGame() {
        for (int i = 0; i < 6 && Game.panels[26].getChild("C0").state[12] != 0; i++) {
            GameDriver.key(GameDriver.UP);
        }
        GameDriver.key(F);
        assertTrue(GameDriver.waitTop(3, 30000));
    }
}

