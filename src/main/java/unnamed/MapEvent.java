package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A map event trigger read from "<id>.eve": an area of the map that runs its event (type) when
 * the player's box enters it and every condition holds. Mode 0 fires once for good, mode 1 again
 * after the unit has left the area, other modes once per map load.
 */
public final class MapEvent {

    public int id; // column in the event-flag row
    public int type, mode;
    public boolean active = true;
    public int x, y, width, height;
    public short[][] conditions; // {stat, op, value} rows tested on the player
    public String text, command;
    public int npcId, ownerId;

    public void load(DataInputStream in) throws IOException {
        id = in.readShort();
        type = in.readByte();
        mode = in.readByte();
        width = in.readShort();
        height = in.readShort();
        npcId = in.readShort();
        ownerId = in.readShort();
        conditions = new short[in.readByte()][3];
        for (int i = 0; i < conditions.length; i++) {
            for (int j = 0; j < 3; j++) {
                conditions[i][j] = in.readShort();
            }
        }
        text = in.readUTF();
        command = in.readUTF();
    }

    // Puts the area's top-left at (x, y); its size in tiles (at least one) is clipped to the map.
    public void place(int x, int y, int mapW, int mapH) {
        this.x = x;
        this.y = y;
        width = Math.min(Math.max(1, width) * TileMap.tileWidth, mapW - x);
        height = Math.min(Math.max(1, height) * TileMap.tileHeight, mapH - y);
    }
}
