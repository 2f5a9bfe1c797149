package unnamed;

/**
 * Text tables: the fixed equip slot names, and banks of lines that units say (AI scripts pick a
 * line by bank and index).
 */
public final class TextData {

    // Names of the eight equip slots, indexed by Item.slotIndex
    public static final String[] equipNames = {
        "\u6b66\u5668", "\u5934\u76d4", "\u8170\u5e26", "\u978b\u5b50", "\u9970\u54c1", "\u8863\u670d", "\u836f\u54c1", "\u836f\u54c1"
    };

    private String[] lines;

    public TextData(String[] lines) {
        this.lines = lines;
    }

    // Line i of the bank, "" when there is none
    public final String getText(int i) {
        return null == lines || i < 0 || i >= lines.length || null == lines[i] ? "" : lines[i];
    }
}
