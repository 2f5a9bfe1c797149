package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One cell of the talent grid (panel 30). Raising a cell spends a free point and writes the value
 * of its new level into one entry of the hero's stat 29 (element values, skill flags).
 */
public final class TalentCell {

    // Grid shape, set by the loader: ROWS outer, COLS inner
    public static int COLS;
    public static int ROWS;
    // Points gained (one per level) and points not yet spent
    public static byte totalPoints;
    public static byte freePoints;
    // Cell names by flat index (row * COLS + col)
    public static String[] cellNames = new String[16];

    public String name;
    public String ownerName;
    public String description;
    // Invested level
    public byte state;
    public int shownLevel;
    public int maxLevel;
    private int index;
    // Stat 29 entry written by refresh, -1 none
    private byte statEntry;
    private byte[] values;
    // {flat cell index, level needed}
    private byte[][] requires;

    public final void load(DataInputStream in) throws IOException {
        index = in.readByte();
        name = in.readUTF();
        ownerName = in.readUTF();
        description = in.readUTF();
        statEntry = in.readByte();
        values = new byte[in.readByte()];
        in.readFully(values);
        maxLevel = values.length - 1;
        requires = new byte[in.readByte()][2];
        for (int i = 0; i < requires.length; i++) {
            requires[i][0] = in.readByte();
            requires[i][1] = in.readByte();
        }
        if (index >= cellNames.length) {
            String[] grown = new String[index + 1];
            System.arraycopy(cellNames, 0, grown, 0, cellNames.length);
            cellNames = grown;
        }
        cellNames[index] = name;
    }

    /**
     * Shows the invested level and writes the level's value into the hero's stat 29.
     */
    public final void refresh() {
        shownLevel = state;
        if (statEntry >= 0 && null != Game.player && values.length > 0) {
            byte[] bytes = Game.player.getStatBytes((byte) 29);
            if (statEntry < bytes.length) {
                bytes[statEntry] = values[state < values.length ? state : values.length - 1];
                Game.player.setStatBytes((byte) 29, bytes);
            }
        }
    }

    public final String getName() {
        return name;
    }

    // Level of the cell at a flat index, 0 for an empty cell
    private static int levelAt(TalentCell[][] grid, int k) {
        TalentCell cell = grid[k / COLS][k % COLS];
        return null == cell ? 0 : cell.state;
    }

    /**
     * True when there is nothing left to hint: the cell is at its top level or every
     * requirement is met.
     */
    public final boolean isFull(TalentCell[][] grid) {
        return state >= maxLevel || getHint(grid).length() == 0;
    }

    // The unmet requirements, as "需要<name><level>级" joined by commas; empty when all are met
    public final String getHint(TalentCell[][] grid) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < requires.length; i++) {
            if (levelAt(grid, requires[i][0]) < requires[i][1]) {
                if (sb.length() > 0) {
                    sb.append('\uff0c');
                }
                sb.append("\u9700\u8981").append(cellNames[requires[i][0]]).append(requires[i][1]).append('\u7ea7');
            }
        }
        return sb.toString();
    }

    /**
     * Raises the cell one level: 1 done, 2 already at the top, -2 no free point, -1 a
     * requirement is unmet.
     */
    public final byte tryUnlock(TalentCell[][] grid) {
        if (state >= maxLevel) {
            return 2;
        }
        if (freePoints <= 0) {
            return -2;
        }
        if (getHint(grid).length() > 0) {
            return -1;
        }
        state++;
        freePoints--;
        refresh();
        return 1;
    }
}
