/*
 * Checks that the hero's stats, equipment and bag, and the units of the current map, survive a
 * write to the save records and a read back. Each test sets known values, calls a private save
 * method, changes the live state, then calls loadSaveData before applySaveData or loadMap and
 * compares. Both tests share the one game started in load and the same hero.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Save rows written to the record store and read back. The save members are private and no key path reaches
 * applySaveData in one run (Continue resumes a loaded map), so they are called by reflection, with the loop stopped.
 */
public class SaveTest {
    @BeforeClass
    public static void load() throws Exception {
        GameDriver.newGame();
        // Pausing the game loop keeps frames from moving the hero or units between the reflective
        // calls; the sleep gives the loop time to stop.
        Field paused = Game.class.getDeclaredField("paused");
        paused.setAccessible(true);
        paused.setBoolean(Game.instance, true);
        GameDriver.sleep(500);
    }

    private static void call(String name) throws Exception {
        Method m = Game.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(Game.instance);
    }

    /**
     * Returns the first active unit whose stat 0 equals id, or null when none has it.
     */
    private static Player unit(int id) {
        for (int i = 0; i < Game.instance.activeList.size(); i++) {
            Player p = (Player) Game.instance.activeList.elementAt(i);
            if (p.getStat((byte) 0) == id) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void playerAndItemsRoundTripThroughTheStore() throws Exception {
        Player h = Game.player;
        h.setStat((byte) 23, 3);
        h.setStat((byte) 33, 1234);
        h.setStat((byte) 16, 77);
        // An empty bag and no equipment, so only the two items added below are saved.
        h.inventory = new byte[0][2];
        for (int i = 0; i < h.equipSlots.length; i++) {
            h.equipSlots[i] = -1;
        }
        h.addItem(Item.create(Game.itemTypes[9], (short) 7), 2);
        h.addItem(Item.create(Game.itemTypes[6], (short) 1), 2);
        // Using item 6 puts it in equip slot 0, which the saved record then holds.
        h.useItem(6, false);
        call("savePlayer");
        call("saveItems");
        assertEquals(1, Game.saveRecords[SaveStore.playerRecord][9]); // level of the weapon
        // Changed values that only a working load can put back.
        h.setStat((byte) 23, 1);
        h.setStat((byte) 33, 0);
        h.setStat((byte) 16, 0);
        h.inventory = null;
        h.equipSlots[0] = -1;
        call("loadSaveData");
        call("applySaveData");
        assertEquals(3, h.getStat((byte) 23));
        assertEquals(1234, h.getStat((byte) 33));
        assertEquals(77, h.getStat((byte) 16));
        assertEquals(6, h.equipSlots[0]);
        assertEquals(-1, h.equipSlots[1]);
        assertArrayEquals(new byte[][] {{9, 7}, {6, 1}}, h.inventory);
        // an empty bag is stored as a count of -100 and read back as no inventory
        h.inventory = new byte[0][2];
        call("saveItems");
        assertArrayEquals(new byte[] {-100}, Game.saveRecords[SaveStore.itemsRecord]);
        // An item added after the empty save must be dropped again by the reload.
        h.addItem(Item.create(Game.itemTypes[40], (short) 1), 2);
        call("loadSaveData");
        call("applySaveData");
        assertNull(h.inventory);
    }

    @Test
    public void savedMapRecordReplacesTheMapFilesUnits() throws Exception {
        Player merchant = unit(2);
        // 5*16+3 = 83 is saved as tile 5 and read back as 88, the centre of that tile; likewise
        // 113 becomes 120.
        merchant.setStat((byte) 25, 5 * 16 + 3);
        merchant.setStat((byte) 26, 7 * 16 + 1);
        merchant.inventory = new byte[][] {{9, 3}, {40, 1}};
        call("saveMapRecord");
        Game.savedNpcData[3] = null;
        call("loadSaveData");
        Method loadMap = Game.class.getDeclaredMethod("loadMap", String.class);
        loadMap.setAccessible(true);
        loadMap.invoke(Game.instance, Game.tileMap.path);
        assertEquals(3, Game.instance.activeList.size());
        merchant = unit(2);
        assertNotNull(merchant);
        // positions come back as tile centres
        assertEquals(5 * 16 + 8, merchant.getStat((byte) 25));
        assertEquals(7 * 16 + 8, merchant.getStat((byte) 26));
        assertArrayEquals(new byte[][] {{9, 3}, {40, 1}}, merchant.inventory);
        // Unit 1, not changed here, still stands at x 328 after the reload.
        assertEquals(328, unit(1).getStat((byte) 25));
    }
}
