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
        kill.progress(0, 10, ""); // a kill past the goal is not counted
        assertEquals(3, kill.count);
        // item quests look at what the hero holds, not at the reports
        Quest hold = quest(1); // hold 2 of item 11
        hold.accept();
        hold.progress(1, 5, "");
        assertFalse(hold.isComplete());
        Game.player.addItem(Item.create(Game.itemTypes[11], (short) 2), 2);
        assertTrue(hold.isComplete());
        Game.player.removeItem((short) 11, 2);
    }
}
