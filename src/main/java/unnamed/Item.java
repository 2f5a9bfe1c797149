package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An item type from the item table, or a held stack of one (a copy with a count). Effects are
 * rows {stat, op, value} applied through Player.applyEffectArray.
 */
public final class Item {

    // Equip slot of each category 0..10, the same map as Player.equipToSlot
    private static final byte[] SLOT_OF_CATEGORY = {-1, 5, 1, 3, 2, 4, 0, 0, 0, 6, 7};

    public byte id;
    public String name;
    public String description;
    public byte category;
    public int quality;
    public int iconIndex;
    public int level;
    public int basePrice;
    public int maxStack;
    public byte setId = -1;
    public byte nextId = -1;
    public int slotIndex = -1;
    public short count = 1;
    public short[][] effects = new short[0][3];
    public short[][] materials = new short[0][2];
    public short[][] requirements = new short[0][3];
    // Drop chance per mille, by stage
    private short[] dropRates = new short[0];

    public final void load(DataInputStream in) throws IOException {
        id = (byte) in.readShort();
        name = in.readUTF();
        description = in.readUTF();
        category = in.readByte();
        quality = in.readByte();
        iconIndex = in.readShort();
        level = in.readShort();
        basePrice = in.readShort();
        maxStack = in.readShort();
        setId = in.readByte();
        nextId = in.readByte();
        effects = readRows(in, 3);
        materials = readRows(in, 2);
        requirements = readRows(in, 3);
        dropRates = new short[in.readByte()];
        for (int i = 0; i < dropRates.length; i++) {
            dropRates[i] = in.readShort();
        }
        if (category >= 0 && category < SLOT_OF_CATEGORY.length) {
            slotIndex = SLOT_OF_CATEGORY[category];
        }
    }

    // byte n, then n rows of width shorts
    private static short[][] readRows(DataInputStream in, int width) throws IOException {
        short[][] rows = new short[in.readByte()][width];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < width; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    /**
     * A new item with the same fields; the row arrays are shared since they are never changed.
     */
    public static Item copy(Item src) {
        Item item = new Item();
        item.id = src.id;
        item.name = src.name;
        item.description = src.description;
        item.category = src.category;
        item.quality = src.quality;
        item.iconIndex = src.iconIndex;
        item.level = src.level;
        item.basePrice = src.basePrice;
        item.maxStack = src.maxStack;
        item.setId = src.setId;
        item.nextId = src.nextId;
        item.slotIndex = src.slotIndex;
        item.count = src.count;
        item.effects = src.effects;
        item.materials = src.materials;
        item.requirements = src.requirements;
        item.dropRates = src.dropRates;
        return item;
    }

    // A copy holding count pieces
    public static Item create(Item src, short count) {
        Item item = copy(src);
        item.count = count;
        return item;
    }

    public final void setCount(int n) {
        count = (short) n;
    }

    public final int getLevel() {
        return level;
    }

    /**
     * True when the chest roll (0..999) falls below this item's chance for the stage; the last
     * rate serves every later stage, and an item without rates never drops.
     */
    public final boolean rollDrop(int roll, int stage) {
        if (dropRates.length == 0) {
            return false;
        }
        return roll < dropRates[stage < dropRates.length ? stage : dropRates.length - 1];
    }

    /**
     * Applies the effect rows to p. Compare rows (ops 0-5) must all hold and at least one change
     * row must take effect, else -1 and nothing is used up. Op 8 rows only carry data (travel
     * targets). Potions and travel items (categories 9, 10, 12) lose one piece from p's
     * inventory on success. Returns the number of changes made.
     */
    public final int apply(Player p) {
        int changes = 0;
        int changed = 0;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][1] <= 5 && !p.applyEffectArray(effects[i])) {
                return -1;
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][1] > 5 && effects[i][1] != 8) {
                changes++;
                if (p.applyEffectArray(effects[i])) {
                    changed++;
                }
            }
        }
        if (changes > 0 && changed == 0) {
            return -1;
        }
        if (category == 9 || category == 10 || category == 12) {
            p.removeItem(id, 1);
            count--;
        }
        return changed;
    }

    // Uses the item on the hero
    public final int activate() {
        return apply(Game.player);
    }

    /**
     * 0 when p meets every requirement row (compare ops, e.g. {23, 4, 5} for level 5 or more),
     * else -1.
     */
    public final int checkUpgrade(Player p) {
        for (int i = 0; i < requirements.length; i++) {
            if (requirements[i][1] <= 5 && !p.applyEffectArray(requirements[i])) {
                return -1;
            }
        }
        return 0;
    }
}
