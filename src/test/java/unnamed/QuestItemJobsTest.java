package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One play-through in one emulator run, each job continuing from where the previous one left the hero: the first
 * quest (kill three bandits) earns the money, potions, card and talent point the later jobs use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestItemJobsTest {
    static final int FIRE = GameDriver.FIRE, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, UP = GameDriver.UP,
            DOWN = GameDriver.DOWN, SL = GameDriver.SOFT_LEFT, SR = GameDriver.SOFT_RIGHT;

    static int stat(int i) {
        return Game.player.getStat((byte) i);
    }

    static int held(int id) {
        Item it = Game.player.getInventoryItem(id);
        return null == it ? 0 : it.count;
    }

    static void key(int k) {
        GameDriver.key(k);
        GameDriver.sleep(100);
    }

    /** Presses k until state s is on top (at most n times). */
    static void until(int k, int s, int n) {
        for (int i = 0; i < n && GameDriver.top() != s; i++) {
            key(k);
        }
        assertEquals(s, GameDriver.top());
    }

    /** The command of the focused widget on the top screen (a grid gives its cell's item id). */
    static String focused() {
        Form f = (Form) Game.panels[GameDriver.top()];
        return ((Panel) f.focusList().elementAt(f.state[12])).command();
    }

    /** Moves the focus with k until the focused command is cmd, then presses FIRE. */
    static void pick(int k, String cmd) {
        for (int i = 0; i < 40 && !cmd.equals(focused()); i++) {
            key(k);
        }
        assertEquals(cmd, focused());
        key(FIRE);
    }

    static String text(int panel, String child) {
        return Game.panels[panel].getChild(child).getText();
    }

    /** Puts the hero next to a unit (setup shortcut for a long walk). */
    static void standBy(final Player u) {
        Game.player.setStat((byte) 25, u.getStat((byte) 25) + 12);
        Game.player.setStat((byte) 26, u.getStat((byte) 26));
        GameDriver.waitFor(new GameDriver.Check() { public boolean ok() { return stat(12) == 2 && Game.instance.focusedUnit == u; } }, 2000);
    }

    static Player unit(int id) {
        for (int i = 0; i < Game.instance.activeList.size(); i++) {
            Player p = (Player) Game.instance.activeList.elementAt(i);
            if (p.getStat((byte) 0) == id) {
                return p;
            }
        }
        return null;
    }

    /** Walks by arrow keys until the hero touches the unit (its right side; stat 12 = 2). */
    static void walkTo(Player u) {
        for (int i = 0; i < 200 && stat(12) != 2; i++) {
            int dx = u.getStat((byte) 25) + 12 - stat(25), dy = u.getStat((byte) 26) - stat(26);
            if (GameDriver.top() == 4) { // a map event's talk on the way
                key(FIRE);
                continue;
            }
            int d = Math.abs(dy) > 2 ? dy : dx;
            GameDriver.key(Math.abs(dy) > 2 ? (dy < 0 ? UP : DOWN) : dx < 0 ? LEFT : RIGHT, Math.abs(d) < 8 ? 60 : Math.abs(d) < 16 ? 120 : 250);
        }
        assertEquals(2, stat(12));
    }

    /** Steps onto the exit event at tile (col, row) and waits for the new map. */
    static void takeExit(int col, int row, final String map) {
        Game.player.setStat((byte) 25, col * 16 + 8);
        Game.player.setStat((byte) 26, row * 16 + 8);
        GameDriver.waitFor(new GameDriver.Check() { public boolean ok() { return map.equals(Game.tileMap.getIndexText()); } }, 15000);
        GameDriver.waitTop(3, 10000);
        GameDriver.sleep(500);
    }

    @Test
    public void a_questTalkAcceptKillFinish() {
        GameDriver.newGame();
        // walk to the chief (quest giver, marker 6) and talk
        assertEquals(6, unit(1).getStat((byte) 12));
        walkTo(unit(1));
        key(FIRE);
        assertEquals(5, GameDriver.top());
        key(SL); // accept the listed quest, then read its pages
        until(FIRE, 3, 6);
        Quest q = Game.activeQuest;
        assertNotNull(q);
        assertTrue(q.isInProgress());
        assertEquals(0, stat(13));
        assertTrue(text(3, "L9").indexOf(q.title) >= 0);
        assertEquals(1, held(98));
        // the travel stone from the bag takes the hero to the quest's map
        key(SL);
        pick(RIGHT, Game.strings[46]);
        pick(RIGHT, "98");
        GameDriver.waitFor(new GameDriver.Check() { public boolean ok() { return "005".equals(Game.tileMap.getIndexText()); } }, 15000);
        GameDriver.waitTop(3, 10000);
        // beat the three bandits
        for (int n = 0; n < 40 && !q.isComplete(); n++) {
            for (int k = 0; k < 4 && GameDriver.top() != 3; k++) {
                key(SR); // a level-up offers the talent screen: not now
            }
            int size = Game.instance.activeList.size();
            for (int i = 0; i < size; i++) { // a different bandit first each round, from alternate sides
                Player e = (Player) Game.instance.activeList.elementAt((i + n) % size);
                if (e.getStat((byte) 19) == 1 && e.getStat((byte) 31) > 0 && e.getStat((byte) 12) != 15) {
                    for (int j = 0; j < 15 && e.getStat((byte) 31) > 0; j++) {
                        Game.player.setStat((byte) 25, e.getStat((byte) 25) + (n % 2 == 0 ? -20 : 20));
                        Game.player.setStat((byte) 26, e.getStat((byte) 26));
                        Game.player.setStat((byte) 4, n % 2 == 0 ? 3 : 2);
                        key(FIRE);
                    }
                    break;
                }
            }
            GameDriver.sleep(600);
        }
        assertEquals(3, q.count);
        assertTrue(text(3, "L10").indexOf("3/3") >= 0);
        takeExit(1, 2, "004");
        until(FIRE, 3, 4);
        // the chief finishes it: rewards and the talent offer after the level-up
        int money = stat(33), level = stat(23), potions = held(9);
        standBy(unit(1));
        assertEquals(7, unit(1).getStat((byte) 12));
        key(FIRE);
        until(FIRE, 2, 6);
        assertNull(Game.activeQuest);
        assertFalse(q.isOngoing());
        assertEquals(1, Game.instance.questStage);
        assertTrue(stat(16) > 0);
        assertEquals(0, held(80)); // the card is taken into its unlock flag
        assertEquals(-1, stat(13));
        assertEquals("", text(3, "L9"));
        assertEquals(money + 100 + 50, stat(33));
        assertEquals(potions + 5, held(9));
        assertEquals(1, Game.saveRecords[SaveStore.settingsRecord][80 - Game.itemIdBase]);
        assertEquals(level + 1, stat(23));
        key(SR);
        assertEquals(3, GameDriver.top());
        // the last quest is not free: it asks for the unlock purchase, which is never paid here
        Game.instance.questStage = 3; // setup: as after quests 0-2
        key(FIRE);
        assertEquals(5, GameDriver.top());
        key(SL);
        assertEquals(16, GameDriver.top());
        assertEquals(Game.menuTable[0][2], text(16, "H0"));
        key(SL);
        until(FIRE, 1, 3);
        assertEquals("短信发送失败，解锁未完成。", text(1, "H0"));
        assertNull(Game.activeQuest);
        assertFalse(Game.questList[3].isOngoing());
        assertEquals(0, Game.saveRecords[SaveStore.flagsRecord][0]);
        until(FIRE, 3, 3);
        Game.instance.questStage = 1;
    }

    @Test
    public void b_talentGridUnlock() {
        key(SL);
        pick(RIGHT, Game.strings[187]);
        assertEquals(30, GameDriver.top());
        int points = TalentCell.freePoints;
        assertTrue(points > 0);
        pick(RIGHT, "0"); // qi sea: level 1 writes 2 into the first element value
        assertEquals(30, GameDriver.top());
        assertEquals(points - 1, TalentCell.freePoints);
        assertEquals(2, Game.player.getStatBytes((byte) 29)[0]);
        // a skill cell whose required cell is not raised: refused with the hint, nothing spent
        pick(RIGHT, "9");
        assertEquals(1, GameDriver.top());
        assertEquals(Game.instance.talentCells[2][1].getHint(Game.instance.talentCells) + Game.strings[191], text(1, "H0"));
        assertEquals(points - 1, TalentCell.freePoints);
        assertEquals(0, Game.player.getStatBytes((byte) 29)[4]);
        key(FIRE);
        key(SR);
        key(SR);
        assertEquals(3, GameDriver.top());
    }

    @Test
    public void c_shopBuySell() {
        // setup: a manual or ore that a bandit's chest gave in the fights would change what the shop and forge count
        Game.player.removeItem((short) 16, held(16));
        Game.player.removeItem((short) 40, held(40));
        standBy(unit(2));
        key(FIRE);
        until(FIRE, 12, 4);
        pick(DOWN, Game.strings[13]);
        assertEquals(6, GameDriver.top());
        int money = stat(33);
        pick(RIGHT, "1"); // cloth armour, price 40, stacks to 1
        assertEquals(11, GameDriver.top());
        key(UP);
        key(RIGHT); // -1 and +10 are clamped to 1..1
        assertEquals("1", text(11, "T0"));
        key(FIRE);
        assertTrue(text(1, "H0").indexOf(Game.itemTypes[1].name) >= 0); // got it
        key(FIRE);
        assertEquals(6, GameDriver.top());
        assertEquals(money - 40, stat(33));
        assertEquals(1, held(1));
        pick(RIGHT, "16"); // the sword manual
        key(FIRE);
        key(FIRE);
        assertEquals(1, held(16));
        // too little money: refused with the top-up offer, nothing bought
        money = stat(33);
        Game.player.setStat((byte) 33, 5);
        pick(LEFT, "13");
        assertEquals(2, GameDriver.top());
        assertTrue(text(2, "H0").startsWith(Game.strings[28]));
        key(SR);
        assertEquals(0, held(13));
        assertEquals(5, stat(33));
        Game.player.setStat((byte) 33, money);
        key(SR);
        assertEquals(12, GameDriver.top());
        // sell two potions at a tenth of the price; the amount starts at all held
        pick(DOWN, Game.strings[14]);
        assertEquals(29, GameDriver.top());
        int potions = held(9);
        pick(RIGHT, "9");
        assertEquals("" + potions, text(11, "T0"));
        for (int i = 2; i < potions; i++) {
            key(UP);
        }
        key(FIRE);
        assertEquals(1, GameDriver.top());
        assertEquals(money + 2 * 2, stat(33));
        assertEquals(potions - 2, held(9));
        until(SR, 12, 3);
        byte[][] bag = Game.player.inventory;
        Game.player.inventory = new byte[0][]; // an empty bag opens the sell grid with a blank detail
        pick(DOWN, Game.strings[14]);
        assertEquals(29, GameDriver.top());
        assertEquals("", text(29, "L15"));
        Game.player.inventory = bag;
        until(SR, 3, 4);
    }

    @Test
    public void d_bagUseAndEquip() {
        key(SL);
        pick(RIGHT, Game.strings[46]);
        assertEquals(9, GameDriver.top());
        int potions = held(9), defence = stat(8);
        pick(RIGHT, "9"); // a potion goes to the quick slot drunk with '*'
        key(FIRE);
        assertTrue(worn(9));
        pick(RIGHT, "1"); // the cloth armour is worn
        key(FIRE);
        assertTrue(worn(1));
        assertEquals(defence + 3, stat(8));
        assertEquals(Game.instance.categoryNames[1], text(9, "L22")); // its slot is labelled with what it holds
        until(SR, 3, 3);
        Game.player.setStat((byte) 31, 40); // hurt
        key('*');
        assertEquals(90, stat(31));
        assertEquals(potions - 1, held(9));
    }

    static boolean worn(int id) {
        boolean worn = false;
        for (int i = 0; i < Game.player.equipSlots.length; i++) {
            worn |= Game.player.equipSlots[i] == id;
        }
        return worn;
    }

    @Test
    public void e_forgeFromManual() {
        key(SL);
        pick(RIGHT, Game.strings[46]);
        pick(RIGHT, "16");
        assertEquals(17, GameDriver.top());
        key(SL); // no ore yet: refused, the portable shop is offered
        assertEquals(2, GameDriver.top());
        assertEquals(0, held(17));
        key(SL);
        assertEquals(6, GameDriver.top());
        assertEquals("40", focused());
        key(FIRE);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        assertEquals(3, held(40));
        key(SR);
        assertEquals(17, GameDriver.top());
        int money = stat(33);
        key(SL);
        assertEquals(1, held(17));
        assertEquals(0, held(16));
        assertEquals(0, held(40));
        assertEquals(money - 120, stat(33));
        until(SR, 3, 5);
    }

    @Test
    public void f_cardList() {
        key(SL);
        pick(RIGHT, Game.strings[188]);
        assertEquals(31, GameDriver.top());
        assertTrue(text(31, "L15").indexOf(Game.itemTypes[80].name) >= 0);
        key(FIRE); // refused in town
        assertEquals(1, GameDriver.top());
        assertEquals(1, stat(34));
        until(SR, 3, 4);
        takeExit(28, 2, "005");
        for (int i = 0; i < 8; i++) { // let the arrival wipe end; close a message if one is up
            GameDriver.sleep(300);
            if (GameDriver.top() != 3) {
                key(FIRE);
            }
        }
        key(SL);
        pick(RIGHT, Game.strings[188]);
        pick(DOWN, "80");
        assertEquals(3, stat(34));
        assertEquals(3, Game.player.mover.animId); // the hero takes the bandit's form
        until(SR, 3, 4);
        Game.instance.keyPressed(FIRE); // he falls at the end of his swing and is revived in place: the form stays
        GameDriver.sleep(60);
        Game.player.setStat((byte) 31, 0);
        Game.instance.keyReleased(FIRE);
        assertTrue(GameDriver.waitTop(13, 5000));
        key(SR);
        assertEquals(3, GameDriver.top());
        assertEquals(3, Game.player.mover.animId);
        assertEquals(3, stat(34));
        takeExit(1, 2, "004"); // a town ends it
        assertEquals(0, Game.player.mover.animId);
        assertEquals(-1, Game.player.formCardId);
    }
}
