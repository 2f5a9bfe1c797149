package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One loaded model: its image cut-outs, its actions (each a list of frames) and its boxes.
 * Game.models holds the models of the current map, count of them; Movement.load fills it and
 * every Movement of the same model shares the entry. A cut scene plays its actions in order.
 */
public final class Model {

    public static int count;

    public int id;
    public boolean flip;
    public short[] actions; // action id of each slot
    public short[][] frames; // per slot: {region, dx, dy, ticks} for each frame
    public byte[] modes; // per slot: bit 0 loops, bit 1 mirrored
    public short[] regions; // {image, x, y, w, h} for each region
    public String[] names; // image entry names
    public int[] images; // Game.modelCache index of each image, see bind
    public short[] boxes = new short[12]; // box, bounds, hit box: {offX, offY, w, h} each
    public int type, bankIndex, textIndex;

    public Model(int id, boolean flip) {
        this.id = id;
        this.flip = flip;
        actions = new short[0];
        frames = new short[0][];
        modes = new byte[0];
        regions = new short[0];
        names = new String[0];
        images = new int[0];
    }

    // Looks the images up in Game.modelCache, registering the missing names.
    public void bind() {
        ImageCache cache = Game.modelCache;
        for (int i = 0; i < names.length; i++) {
            if ((images[i] = cache.indexOf(names[i])) < 0) {
                cache.register(names[i], 0);
                images[i] = cache.count - 1;
            }
        }
    }

    /**
     * Reads the model record. With flip, each side
     * action lacking its other-side twin gets a mirrored one.
     */
    public void read(DataInputStream in) throws IOException {
        names = new String[in.readByte()];
        images = new int[names.length];
        short[] r = new short[0];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.readUTF();
            int n = in.readByte();
            short[] t = new short[r.length + n * 5];
            System.arraycopy(r, 0, t, 0, r.length);
            for (int j = r.length; j < t.length; j += 5) {
                t[j] = (short) i;
                for (int k = 1; k < 5; k++) {
                    t[j + k] = in.readShort();
                }
            }
            r = t;
        }
        regions = r;
        int n = in.readByte();
        short[] ids = new short[n * 2];
        short[][] f = new short[n * 2][];
        byte[] m = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            ids[i] = in.readShort();
            m[i] = (byte) (in.readByte() | in.readByte() << 1);
            f[i] = new short[in.readByte() * 4];
            for (int j = 0; j < f[i].length; j++) {
                f[i][j] = (j & 3) == 3 ? in.readByte() : in.readShort();
            }
        }
        int total = n;
        for (int i = 0; flip && i < n; i++) {
            int twin = ids[i] >= 51 && ids[i] <= 67 ? ids[i] - 17 : ids[i] >= 34 && ids[i] <= 50 ? ids[i] + 17 : -1;
            if (twin >= 0 && slotOf(ids, n, twin) < 0) {
                ids[total] = (short) twin;
                m[total] = (byte) (m[i] ^ 2);
                f[total++] = f[i];
            }
        }
        actions = new short[total];
        frames = new short[total][];
        modes = new byte[total];
        System.arraycopy(ids, 0, actions, 0, total);
        System.arraycopy(f, 0, frames, 0, total);
        System.arraycopy(m, 0, modes, 0, total);
        for (int i = 0; i < 12; i++) {
            boxes[i] = in.readShort();
        }
        type = in.readShort();
        bankIndex = in.readByte();
        textIndex = in.readShort();
    }

    private static int slotOf(short[] ids, int n, int action) {
        for (int i = 0; i < n; i++) {
            if (ids[i] == action) {
                return i;
            }
        }
        return -1;
    }

    // Slot of an action id, or -1.
    public int slotOf(int action) {
        return slotOf(actions, actions.length, action);
    }
}
