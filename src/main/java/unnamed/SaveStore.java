package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The save store (an RMS record store) and the layout of its rows. Row r of save slot s is
 * record s * recordsPerSlot + r + 1, since record ids start at 1. The last mapSlotCount rows hold
 * the saved units of maps 1..mapSlotCount.
 */
public final class SaveStore {

    // Rows of a save (the defaults are in Game.createDefaultSave)
    public static final int playerRecord = 0;
    // Card flags, [item id - 80] = 1 when owned
    public static final int settingsRecord = 1;
    // Talent points and grid states
    public static final int talentRecord = 2;
    public static final int itemsRecord = 3;
    public static final int flagsRecord = 4;
    // Hero stat 29 bytes
    public static final int talentValuesRecord = 5;
    // One-shot event flags by sprite id
    public static final int eventFlagsRecord = 6;
    // Offsets in the slots row: total points, free points, then one byte per grid cell
    public static final int totalPointsOffset = 0;
    public static final int freePointsOffset = 1;
    public static final int talentGridOffset = 2;

    public static final int mapSlotCount = 10;
    // Rows 7 and 8 are kept from the defaults; the map rows follow them
    public static final int mapRecordBase = 9;
    public static final int recordCount = mapRecordBase + mapSlotCount;
    public static final int recordsPerSlot = recordCount;
    public static int saveSlot = 0;

    private RecordStore store;

    public SaveStore(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All rows of the current save slot; a row never written is a single 0 byte, so an empty
     * store gives a player row of length 1.
     */
    public final byte[][] readAll() {
        byte[][] rows = new byte[recordCount][];
        for (int i = 0; i < recordCount; i++) {
            int id = saveSlot * recordsPerSlot + i + 1;
            try {
                if (id < store.getNextRecordID()) {
                    rows[i] = store.getRecord(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null == rows[i] || rows[i].length == 0) {
                rows[i] = new byte[1];
            }
        }
        return rows;
    }

    public final void writeAll(byte[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            writeRecord(saveSlot * recordsPerSlot + i + 1, rows[i]);
        }
    }

    // Writes one record, first adding placeholder records up to its id
    public final void writeRecord(int id, byte[] data) {
        if (null == data) {
            data = new byte[1];
        }
        try {
            while (store.getNextRecordID() <= id) {
                store.addRecord(new byte[1], 0, 1);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void release() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
