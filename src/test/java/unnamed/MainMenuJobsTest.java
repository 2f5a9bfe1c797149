package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs of the main menu (state 26): sound options, help, about; exit last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuJobsTest {
    static final int F = GameDriver.FIRE, BACK = GameDriver.SOFT_RIGHT;

    /** Moves the menu list to a row and confirms it; rows 0..5: continue, new game, sound, help, about, exit. */
    static void choose(int row) {
        GameDriver.toMainMenu();
        for (int i = 0; i < 6 && Game.panels[26].getChild("C0").state[12] != row; i++) {
            GameDriver.key(GameDriver.DOWN);
        }
        GameDriver.key(F);
    }

    @Test
    public void a_soundOptionsAreSavedOnLeavingAndShownAgain() {
        choose(2);
        assertTrue(GameDriver.waitTop(14, 2000));
        GameDriver.key(F); // B0 music -10
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(F); // B5 vibration off
        byte[] row = Game.saveRecords[SaveStore.playerRecord];
        assertEquals(50, row[16]); // saved only on leaving
        GameDriver.key(BACK);
        assertTrue(GameDriver.waitTop(26, 2000));
        assertEquals(40, row[16]);
        assertEquals(0, row[17]);
        assertEquals(50, row[18]);
        GameDriver.key(F);
        assertTrue(GameDriver.waitTop(14, 2000));
        assertEquals("40", Game.panels[14].getChild("P0").getText());
        assertEquals(Game.strings[139], Game.panels[14].getChild("L14").getText());
        GameDriver.key(BACK);
        assertTrue(GameDriver.waitTop(26, 2000));
    }

    @Test
    public void b_helpAndAboutShowTheirTextsAndCloseWithBack() {
        choose(3);
        assertTrue(GameDriver.waitTop(19, 2000));
        assertEquals(Game.strings[67], Game.panels[19].getChild("H0").getText());
        GameDriver.key(BACK);
        assertTrue(GameDriver.waitTop(26, 2000));
        choose(4);
        assertTrue(GameDriver.waitTop(27, 2000));
        assertEquals(Game.strings[6], Game.panels[27].getChild("H0").getText());
        GameDriver.key(BACK);
        assertTrue(GameDriver.waitTop(26, 2000));
    }

    @Test
    public void c_portraitHintCoversTheMenuUntilTurnedBack() {
        final Game g = GameDriver.toMainMenu();
        g.sizeChanged(240, 320);
        assertTrue(GameDriver.waitFor(new GameDriver.Check() { public boolean ok() { return Game.gameState == 33; } }, 2000));
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(320, 240);
        g.paint(shot.getGraphics());
        int[] px = new int[320 * 240];
        shot.getRGB(px, 0, 320, 0, 0, 320, 240);
        int red = 0; // the hint's red text
        for (int i = 0; i < px.length; i++) {
            red += (px[i] & 0xffff) == 0 && (px[i] >> 16 & 0xff) > 128 ? 1 : 0;
        }
        assertTrue(red > 0);
        g.sizeChanged(320, 240);
        assertTrue(GameDriver.waitTop(26, 2000));
    }

    /**
     * MicroEmulator (run without --quit) answers notifyDestroyed by calling destroyApp and then starting its own launcher
     * MIDlet; it calls System.exit only with --quit, so the test JVM lives on.
     */
    @Test
    public void z_exitDestroysTheMidlet() {
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        choose(5);
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() { return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet); }
        }, 3000));
    }
}
