package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuestTest {
    @BeforeClass
    public static void load() {
        GameDriver.newGame();
    }

    // A fresh copy of quest i read from the quest table
    private static Quest quest(int i) throws Exception {
        DataInputStream in = new DataInputStream(QuestTest.class.getResourceAsStream(Game.strings[155]));
        in.readShort();
        Quest q = null;
        for (int k = 0; k <= i; k++) {
            (q = new Quest()).readFrom(in);
        }
        return q;
    }

    @Test
    public void progressCountsOnlyAcceptedMatchingReports() throws Exception {
        Quest kill = quest(0); // kill 3 of unit 10
        kill.progress(0, 10, "");
        kill.accept();
        assertEquals(0, kill.count);
        kill.progress(0, 11, "");
        kill.progress(1, 10, "");
        kill.progress(0, 10, "");
        kill.progress(0, 10, "");
        assertFalse(kill.isComplete());
        kill.progress(0, 10, "");
        assertTrue(kill.isComplete());
        // item quests look at what the hero holds, not at the reports
        Quest hold = quest(1); // hold 2 of item 11
        hold.accept();
        hold.progress(1, 5, "");
        assertFalse(hold.isComplete());
        Game.player.addItem(Item.create(Game.itemTypes[11], (short) 2), 2);
        assertTrue(hold.isComplete());
        Game.player.removeItem((short) 11, 2);
    }

    private static void pressUntil(int key, GameDriver.Check c) {
        for (int i = 0; i < 8 && !c.ok(); i++) {
            GameDriver.key(key);
            GameDriver.sleep(400);
        }
        assertTrue(c.ok());
    }

    @Test
    public void finishingAQuestPaysItsRewards() {
        final Game g = Game.instance;
        pressUntil(GameDriver.SOFT_RIGHT, new GameDriver.Check() { public boolean ok() { return GameDriver.top() == 3; } });
        Game.player.setStat((byte) 25, 344); // beside the village chief, who gives and takes quest 0
        Game.player.setStat((byte) 26, 104);
        GameDriver.key(GameDriver.LEFT);
        pressUntil(GameDriver.FIRE, new GameDriver.Check() {
            public boolean ok() { return null != Game.activeQuest && Game.activeQuest.isOngoing(); } });
        pressUntil(GameDriver.SOFT_RIGHT, new GameDriver.Check() { public boolean ok() { return GameDriver.top() == 3; } });
        for (int i = 0; i < 3; i++) {
            Game.activeQuest.progress(0, 10, ""); // three bandits killed
        }
        int money = Game.player.getStat((byte) 33);
        final Quest q = Game.activeQuest;
        pressUntil(GameDriver.FIRE, new GameDriver.Check() { public boolean ok() { return null == Game.activeQuest; } });
        // rewards: card 80 sets unlock flag 0, five of item 9, 100 in money items plus the 50 bonus
        assertEquals(1, Game.frameData[GameConstants.settingsRecord][0]);
        assertEquals(5, Game.player.getInventoryItem(9).count);
        assertNull(Game.player.getInventoryItem(80));
        assertEquals(money + 150, Game.player.getStat((byte) 33));
        assertEquals(1, g.currentLevel);
        assertFalse(q.isOngoing());
        assertTrue(Game.player.getStat((byte) 16) > 0);
    }
}
