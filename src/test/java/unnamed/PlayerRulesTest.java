package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Player rules on fresh units, with the item table loaded by a real new game. */
public class PlayerRulesTest {
    @BeforeClass
    public static void load() {
        GameDriver.newGame();
    }

    private static Player hero() {
        Player p = new Player();
        p.setStat((byte) 23, 1);
        return p;
    }

    private static boolean fx(Player p, int stat, int op, int value) {
        return p.applyEffect((byte) stat, (byte) op, (short) value);
    }

    private static Item item(int id, int count) {
        return Item.create(Game.itemTypes[id], (short) count);
    }

    @Test
    public void effectOpsCompareAndChangeStats() {
        Player p = hero();
        p.setStat((byte) 2, 200);
        p.setStat((byte) 31, 60);
        // HP compares take percents of max HP: 30 against 200 means 60
        boolean[] hp = {false, true, true, false, true, false};
        for (int op = 0; op <= 5; op++) {
            assertEquals("op " + op, hp[op], fx(p, 31, op, 30));
        }
        p.setStat((byte) 5, 30);
        assertTrue(fx(p, 5, 2, 30));
        assertFalse(fx(p, 5, 0, 30));
        // 6 heals up to max HP and refuses at full
        assertTrue(fx(p, 31, 6, 500));
        assertEquals(200, p.getStat((byte) 31));
        assertFalse(fx(p, 31, 6, 10));
        p.setStat((byte) 3, 100);
        p.setStat((byte) 32, 90);
        assertTrue(fx(p, 32, 6, 30));
        assertEquals(100, p.getStat((byte) 32));
        // 6 add, 7 subtract, 8 data only, 9 set on other stats
        assertTrue(fx(p, 5, 6, 5));
        assertTrue(fx(p, 5, 7, 10));
        assertEquals(25, p.getStat((byte) 5));
        assertFalse(fx(p, 5, 8, 99));
        assertTrue(fx(p, 5, 9, 40));
        assertEquals(40, p.getStat((byte) 5));
        // 10: percent of max HP, clamped and refused at full; of the stat itself elsewhere
        p.setStat((byte) 31, 100);
        assertTrue(fx(p, 31, 10, 30));
        assertEquals(160, p.getStat((byte) 31));
        assertTrue(fx(p, 31, 10, 30));
        assertEquals(200, p.getStat((byte) 31));
        assertFalse(fx(p, 31, 10, 30));
        assertTrue(fx(p, 5, 10, 50));
        assertEquals(60, p.getStat((byte) 5));
        // 11: drains a percent of max HP, not clamped, refused once at zero
        p.setStat((byte) 31, 10);
        assertTrue(fx(p, 31, 11, 10));
        assertEquals(-10, p.getStat((byte) 31));
        assertFalse(fx(p, 31, 11, 10));
        assertTrue(fx(p, 5, 11, 50));
        assertEquals(30, p.getStat((byte) 5));
    }

    @Test
    public void aFullRestoreCanRepeat() {
        Player p = hero();
        p.addItem(item(1, 1), 2);
        p.stats[21] = new int[] {1, 0}; // a record's worn ids
        p.restoreFull();
        p.setStat((byte) 31, 1);
        p.restoreFull();
        assertEquals(1, p.equipSlots[5]);
        assertEquals(p.getStat((byte) 2), p.getStat((byte) 31));
    }

    @Test
    public void inventoryStacksCapsAndMoney() {
        Player p = hero();
        p.addItem(item(9, 15), 2);
        p.addItem(item(40, 3), 2);
        p.addItem(item(9, 10), 2); // merges, capped at maxStack 20
        assertArrayEquals(new byte[][] {{9, 20}, {40, 3}}, p.inventory);
        p.addItem(item(111, 50), 2); // money goes to stat 33
        assertEquals(50, p.getStat((byte) 33));
        assertEquals(2, p.inventory.length);
        p.removeItem((short) 9, 5);
        assertArrayEquals(new byte[][] {{9, 15}, {40, 3}}, p.inventory);
        p.removeItem((short) 9, 15);
        assertArrayEquals(new byte[][] {{40, 3}}, p.inventory);
        p.removeItem((short) 12, 1);
        assertArrayEquals(new byte[][] {{40, 3}}, p.inventory);
        p.removeItem((short) 111, 80);
        assertEquals(-30, p.getStat((byte) 33));
        // units other than the hero keep money as an item
        Player npc = new Player();
        npc.setStat((byte) 19, 1);
        npc.addItem(item(111, 5), 2);
        assertArrayEquals(new byte[][] {{111, 5}}, npc.inventory);
    }

    @Test
    public void equipSlotsAndFivePieceSetBonus() {
        Player p = hero();
        for (int id = 1; id <= 6; id++) {
            p.addItem(item(id, 1), 2);
            assertTrue(p.useItem(id, false) > 0);
        }
        p.recalculateStats();
        // level 1: 100 HP, belt (4) +20, the set of items 2-6 adds item 15's +30
        assertEquals(150, p.getStat((byte) 2));
        assertEquals(4 + 3 + 2 + 1, p.getStat((byte) 8));
        // a weapon outside the set breaks it
        p.addItem(item(8, 1), 2);
        p.useItem(8, false);
        p.recalculateStats();
        assertEquals(120, p.getStat((byte) 2));
        assertEquals(14 + 10, p.getStat((byte) 5));
        // level 2 sword refused at level 1
        p.addItem(item(7, 1), 2);
        assertEquals(-1, p.useItem(7, false));
        p.addItem(item(9, 2), 2);
        p.addItem(item(10, 2), 2);
        assertEquals(1, p.useItem(9, false));
        p.useItem(10, false);
        // categories 7, 2, 4, 3, 5, 1, 9, 10 -> slots 0..7
        assertArrayEquals(new int[] {8, 2, 4, 3, 5, 1, 9, 10}, p.equipSlots);
    }
}
