package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One quest of the quest table and its progress. Types: 0 kill targetId units, 1 and 6 hold
 * targetId items, 3 talk to unit targetId; goal is the count needed.
 */
public final class Quest {

    public String title;
    public String text;
    public boolean sideline;
    public short stage;
    public boolean unlocked;
    // Can be taken without the unlock purchase
    private boolean free;
    public int giverId;
    public int finisherId;
    public byte type;
    public short targetId;
    public int goal;
    public String targetCode;
    public String acceptText;
    public String finishCommand;
    public String requirement;
    public byte[][] acceptItems;
    public byte[][] rewardItems;
    public short rewardEquipId;
    public int rewardEquipCount;
    public int experience;
    public int money;
    public int nextLevel;
    // 0 not taken, 1 accepted
    public int state = 0;
    // Kills or talks counted so far, or the held count reported for item quests
    public int count = 0;
    // Talks with the finisher while the quest runs
    public int stepCount = 0;

    public final void readFrom(DataInputStream in) throws IOException {
        title = in.readUTF();
        text = in.readUTF();
        sideline = in.readBoolean();
        stage = in.readShort();
        unlocked = in.readBoolean();
        free = in.readBoolean();
        giverId = in.readShort();
        finisherId = in.readShort();
        type = in.readByte();
        targetId = in.readShort();
        goal = in.readShort();
        targetCode = in.readUTF();
        acceptText = in.readUTF();
        finishCommand = in.readUTF();
        requirement = in.readUTF();
        acceptItems = readPairs(in);
        rewardItems = readPairs(in);
        rewardEquipId = in.readShort();
        rewardEquipCount = in.readShort();
        experience = in.readInt();
        money = in.readInt();
        nextLevel = in.readShort();
    }

    // byte n, then n {item id, count} byte pairs
    private static byte[][] readPairs(DataInputStream in) throws IOException {
        byte[][] rows = new byte[in.readByte()][2];
        for (int i = 0; i < rows.length; i++) {
            rows[i][0] = in.readByte();
            rows[i][1] = in.readByte();
        }
        return rows;
    }

    public final void accept() {
        state = 1;
        count = 0;
        stepCount = 0;
    }

    // Counts one talk with the target unit (type 3)
    public final void advance() {
        if (state == 1) {
            count++;
        }
    }

    /**
     * Reports an event of the given kind: for kills (0) value is the unit id and a match with
     * targetId counts one, up to the goal; for item quests it is the number now held. Text is not
     * used by these kinds.
     */
    public final void progress(int kind, int value, String text) {
        if (state != 1 || kind != type) {
            return;
        }
        if (type == 0) {
            if (value == targetId && count < goal) {
                count++;
            }
        } else {
            count = value;
        }
    }

    // Accepted; stays true once complete, until the quest is reset or dropped
    public final boolean isOngoing() {
        return state == 1;
    }

    // Accepted and not yet complete
    public final boolean isInProgress() {
        return state == 1 && !isComplete();
    }

    /**
     * Item quests look at what the hero holds now, so picked-up items count without a report.
     */
    public final boolean isComplete() {
        if (state != 1) {
            return false;
        }
        if (type == 1 || type == 6) {
            Item held = Game.player.getInventoryItem(targetId);
            return null != held && held.count >= goal;
        }
        return count >= goal;
    }

    public final boolean canAccept() {
        return free;
    }

    // Back to not taken; the ids stay so the giver and finisher can still be found
    public final void reset() {
        state = 0;
        count = 0;
        stepCount = 0;
    }
}
