package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world jobs in one emulator run, each continuing where the last left the hero: walking on the town map 004,
 * the map-change events 004 -> 005 -> 004, the teleporter, then a skill and a fight on the field map 005.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {
    static final int FIRE = GameDriver.FIRE, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, UP = GameDriver.UP,
            DOWN = GameDriver.DOWN;

    static int stat(Player p, int i) {
        return p.getStat((byte) i);
    }

    static int x() {
        return stat(Game.player, 25);
    }

    static int y() {
        return stat(Game.player, 26);
    }

    static String map() {
        return null == Game.tileMap ? "" : Game.tileMap.getIndexText();
    }

    /** Waits until the given map is in play (state 3, or a dialog 4 over it, staying on top), then closes dialogs. */
    static void playOn(final String m) {
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() {
                if (m.equals(map()) && (GameDriver.top() == 3 || GameDriver.top() == 4)) {
                    GameDriver.sleep(300);
                    return GameDriver.top() == 3 || GameDriver.top() == 4;
                }
                return false;
            }
        }, 20000));
        for (int i = 0; i < 10 && GameDriver.top() == 4; i++) {
            GameDriver.key(FIRE);
        }
        assertEquals(3, GameDriver.top());
    }

    /**
     * Walks by arrow keys, first along x then along y, until within 3 pixels (or another screen opens), then waits
     * for the hero to stand. A slow machine runs fewer frames in a key press, so it takes more presses.
     */
    static void walkTo(int tx, int ty) {
        for (int i = 0; i < 200 && Math.abs(x() - tx) > 3 && GameDriver.top() == 3; i++) {
            GameDriver.key(x() < tx ? RIGHT : LEFT, Math.min(300, Math.abs(x() - tx) * 12));
        }
        for (int i = 0; i < 200 && Math.abs(y() - ty) > 3 && GameDriver.top() == 3; i++) {
            GameDriver.key(y() < ty ? DOWN : UP, Math.min(300, Math.abs(y() - ty) * 12));
        }
        GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() { return stat(Game.player, 12) != 1 || GameDriver.top() != 3; }
        }, 2000);
    }

    static Player find(int side, int role) {
        java.util.Vector v = Game.instance.activeList;
        for (int i = 0; i < v.size(); i++) {
            Player p = (Player) v.elementAt(i);
            if (stat(p, 19) == side && stat(p, 30) == role && (role == 4 || stat(p, 31) > 0 && stat(p, 12) != 15)) {
                return p;
            }
        }
        return null;
    }

    /** A living enemy in reach: steps toward the nearest one, a short key press at a time, until one is in reach. */
    static Player engage() {
        for (int i = 0; i < 80; i++) {
            java.util.Vector v = Game.instance.activeList;
            for (int k = 0; k < v.size(); k++) {
                Player p = (Player) v.elementAt(k);
                if (stat(p, 19) == 1 && stat(p, 31) > 0 && stat(p, 12) != 15 && Game.player.collidesWithElevated(p)) {
                    return p;
                }
            }
            Player p = find(1, 0);
            int tx = null == p ? x() : stat(p, 25) + (x() < stat(p, 25) ? -24 : 24), ty = null == p ? y() : stat(p, 26);
            if (Math.abs(x() - tx) > 3) {
                GameDriver.key(x() < tx ? RIGHT : LEFT, 100);
            } else if (Math.abs(y() - ty) > 3) {
                GameDriver.key(y() < ty ? DOWN : UP, 100);
            } else {
                GameDriver.sleep(150);
            }
        }
        return null;
    }

    @Test
    public void a_arrowKeysWalkAndFaceThatWayUntilABlockedTile() {
        GameDriver.toMainMenu();
        GameDriver.key(FIRE);
        playOn("004");
        int[] keys = {RIGHT, LEFT, UP, DOWN}, dx = {1, -1, 0, 0}, dy = {0, 0, -1, 1}, facing = {3, 2, 0, 1};
        for (int k = 0; k < 4; k++) {
            int x0 = x(), y0 = y();
            GameDriver.key(keys[k], 300);
            assertEquals("facing after key " + keys[k], facing[k], stat(Game.player, 4));
            assertTrue("moved along the key " + keys[k], (x() - x0) * dx[k] > 0 || (y() - y0) * dy[k] > 0);
            assertTrue("no sideways drift", dx[k] == 0 ? x() == x0 : y() == y0);
        }
        // Up from x 240 runs into the wall block of tiles (rows 1-3, cols 12-16): the box top (y - 4) stops at 64.
        walkTo(240, 136);
        for (int i = 0; i < 8; i++) {
            GameDriver.key(UP, 300);
        }
        assertEquals(68, y());
        assertTrue(Game.tileMap.isBlocked(3, 15));
        // Up and right together slide along the wall: x still moves while y stays.
        int x0 = x();
        Game.instance.keyPressed(UP);
        Game.instance.keyPressed(RIGHT);
        GameDriver.sleep(500);
        Game.instance.keyReleased(RIGHT);
        Game.instance.keyReleased(UP);
        GameDriver.sleep(150);
        assertEquals(68, y());
        assertTrue(x() > x0);
    }

    @Test
    public void b_eventTilesChangeMap004To005AndBack() {
        // The chief's event tile (20,7) first: its talk unlocks skill 1 (stat 29 index 3) for the skill job.
        walkTo(328, 124);
        playOn("004");
        assertEquals(1, Game.player.getStatValues((byte) 29)[3]);
        // Event 7 at tile (28,2): type 8 to "005&2,8", i.e. pixels (48,144).
        walkTo(456, 44);
        playOn("005");
        assertEquals(48, x());
        assertEquals(144, y());
        // Event 9 at tile (1,2): type 11 back to "004&27,8".
        walkTo(26, 40);
        playOn("004");
        assertEquals(448, x());
        assertEquals(144, y());
    }

    @Test
    public void c_teleporterTakesHeroToChosenPlace() {
        Player cart = find(0, 7);
        assertNotNull(cart);
        walkTo(stat(cart, 25) + 8, stat(cart, 26));
        assertEquals(2, stat(Game.player, 12));
        GameDriver.key(FIRE);
        for (int i = 0; i < 5 && GameDriver.top() == 4; i++) {
            GameDriver.key(FIRE);
        }
        assertEquals(28, GameDriver.top());
        // Row 1 (城外) opens at level 8: refused with a notice.
        GameDriver.key(DOWN);
        GameDriver.key(FIRE);
        assertEquals(1, GameDriver.top());
        GameDriver.key(FIRE);
        GameDriver.key(UP);
        GameDriver.key(FIRE);
        playOn("004");
        assertEquals(240, x());
        assertEquals(136, y());
    }

    @Test
    public void cc_heroAttackSparesFriendlyUnit() {
        // Next to the merchant (168,104), out of talking contact but inside the hero's attack box.
        Player merchant = find(0, 2);
        walkTo(190, 104);
        assertTrue(Game.player.collidesWithElevated(merchant));
        assertEquals(0, stat(Game.player, 12));
        // FIRE held until the swing shows, however slow the frames, and released before the swing ends.
        Game.instance.keyPressed(FIRE);
        boolean swung = GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() { return stat(Game.player, 18) % 17 == 4; }
        }, 3000);
        Game.instance.keyReleased(FIRE);
        assertTrue(swung);
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() { return stat(Game.player, 18) % 17 != 4; }
        }, 3000));
        assertEquals(100, stat(merchant, 31));
    }

    @Test
    public void d_skillKeysSpendMpAndHit() {
        walkTo(456, 44);
        playOn("005");
        Player e = engage();
        assertNotNull(e);
        int mp = stat(Game.player, 32), hp = stat(e, 31);
        GameDriver.key('3', 60);
        assertEquals("skill 3 is locked", mp, stat(Game.player, 32));
        // Cast from idle or walking only (stat 18 % 17 < 4); tried again after a hit stun or a miss (the roll of
        // resolveAttack), fending off with FIRE.
        for (int i = 0; i < 10 && (stat(Game.player, 32) >= mp || stat(e, 31) >= hp); i++) {
            if (i > 0) {
                GameDriver.key(FIRE, 60);
            }
            final Player target = e = engage();
            GameDriver.waitFor(new GameDriver.Check() { // and the bandit out of its hurt reaction, which takes no hit
                public boolean ok() { return stat(Game.player, 18) % 17 < 4 && stat(target, 12) != 11; }
            }, 1500);
            mp = stat(Game.player, 32);
            final int before = hp = stat(e, 31);
            GameDriver.key('1', 60);
            GameDriver.waitFor(new GameDriver.Check() {
                public boolean ok() { return stat(target, 31) < before; }
            }, 1000);
        }
        assertTrue("MP spent (each hit gives a little back)", stat(Game.player, 32) < mp);
        assertTrue(stat(e, 31) < hp);
    }

    @Test
    public void e_fightToDeathGivesChestLootAndExperience() {
        int exp = stat(Game.player, 16), money = stat(Game.player, 33);
        Player e = engage();
        for (int i = 0; i < 200 && null != e && stat(e, 31) > 0; i++) {
            if (!Game.player.collidesWithElevated(e)) {
                e = engage();
            }
            Game.player.setStat((byte) 31, stat(Game.player, 2));
            if (GameDriver.top() != 3) {
                GameDriver.key(GameDriver.SOFT_RIGHT); // a level-up offers the talent screen: not now
            }
            GameDriver.key(FIRE, 60);
        }
        assertTrue("hero alive", stat(Game.player, 31) > 0);
        assertNotNull(e);
        final Player dead = e;
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() { return stat(dead, 12) == 15; }
        }, 5000));
        assertTrue(stat(Game.player, 16) > exp || stat(Game.player, 23) > 1);
        Player chest = find(0, 4);
        assertNotNull(chest);
        assertEquals(20, stat(chest, 0));
        // FIRE opens the chest being touched (until it is gone: a slow frame can miss a press); otherwise it fends
        // off a bandit that broke the contact.
        for (int i = 0; i < 60 && Game.instance.activeList.contains(chest); i++) {
            if (GameDriver.top() != 3) {
                GameDriver.key(GameDriver.SOFT_RIGHT);
            }
            Game.player.setStat((byte) 25, stat(chest, 25)); // stand on it: bandits keep knocking the hero away
            Game.player.setStat((byte) 26, stat(chest, 26));
            GameDriver.sleep(150);
            GameDriver.key(FIRE);
        }
        assertFalse(Game.instance.activeList.contains(chest));
        assertTrue(stat(Game.player, 33) > money);
    }
}
