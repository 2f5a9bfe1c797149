package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every widget and screen. A screen read from a .uid file is a Form holding its
 * children; all bounds are screen coordinates {x, y, w, h}, and draw(g, x, y) shifts them.
 */
public class Panel {
    /** [0] id, [1] command, [2] text (getText), [3] caption a button shows instead of [2]. */
    public String[] texts = new String[4];
    /** [8] page or first shown row, [11] item count, [12] selected index (first line for labels). */
    public byte[] state = new byte[16];
    public int[] bounds = new int[4];
    /**
     * True hides the widget: callers set it when there is nothing to show and
     * the text and image setters clear it when new content arrives.
     */
    public boolean hidden;
    public Vector children = new Vector();
    Image[] images = new Image[2];
    int color = 0xFFFFFF, bg = -1, border = -1, align;
    boolean focusable, focus;
    int tick;

    public Panel getChild(String id) {
        for (int i = 0; i < children.size(); i++) {
            Panel p = (Panel) children.elementAt(i);
            if (id.equals(p.texts[0])) {
                return p;
            }
            if (null != (p = p.getChild(id))) {
                return p;
            }
        }
        return null;
    }

    public String getText() {
        return texts[2];
    }

    public void setText(String text) {
        texts[2] = text;
    }

    /** 0 the normal image, 1 the image shown while focused. */
    public Image getImage(int i) {
        return images[i];
    }

    public void setImage(Image image) {
        images[0] = image;
    }

    public void setActiveImage(Image image) {
        images[1] = image;
    }

    public void select(int index) {
        state[12] = (byte) index;
    }

    public void reset() {
        state[8] = 0;
        state[12] = 0;
    }

    /** Runs every frame for each stacked screen; the tick drives the focus blink. */
    public void update() {
        tick++;
        for (int i = 0; i < children.size(); i++) {
            ((Panel) children.elementAt(i)).update();
        }
    }

    /** A single widget only moves inside itself; Form moves the focus between widgets. */
    public void handleKey(int key) {
        move(direction(key));
    }

    /** Moves inside the widget for direction d (1 up, 2 down, 4 left, 8 right); false if not used. */
    boolean move(int d) {
        return false;
    }

    /** The command this widget gives on confirm. */
    String command() {
        return texts[1];
    }

    public void draw(Graphics g, int x, int y) {
        if (!hidden) {
            paint(g, bounds[0] + x, bounds[1] + y, x, y);
        }
    }

    /** Draws at (bx, by); (x, y) is the shift passed on to children. */
    void paint(Graphics g, int bx, int by, int x, int y) {
        box(g, bx, by);
        if (null != images[0]) {
            g.drawImage(images[0], bx + bounds[2] / 2, by + bounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        for (int i = 0; i < children.size(); i++) {
            ((Panel) children.elementAt(i)).draw(g, x, y);
        }
    }

    void box(Graphics g, int bx, int by) {
        if (bg != -1) {
            g.setColor(bg);
            g.fillRect(bx, by, bounds[2], bounds[3]);
        }
        if (border != -1) {
            g.setColor(border);
            g.drawRect(bx, by, bounds[2] - 1, bounds[3] - 1);
        }
    }

    /** Maps a key bit to 1 up, 2 down, 4 left, 8 right, 16 confirm, 64 back; digits 2/8/4/6/5 too. */
    static int direction(int key) {
        switch (key) {
            case 512:
                return 1;
            case 32768:
                return 2;
            case 2048:
                return 4;
            case 8192:
                return 8;
            case 32:
            case 4096:
                return 16;
            default:
                return key;
        }
    }

    /** Hands a command to the game; null is ignored. */
    static void fire(String command) {
        if (null != command && null != ImageLoader.game) {
            ImageLoader.game.handleCommand(command);
        }
    }

    /** Draws one line of colour-markup text in the widget font, aligned inside width w. */
    static void drawLine(Graphics g, String text, int x, int y, int w, int align, int rgb) {
        Font f = ListPanel.font;
        g.setFont(f);
        g.setColor(rgb);
        if (align != 0) {
            x += (w - Hud.textWidth(f, text)) / (align == 1 ? 2 : 1);
        }
        Hud.drawMarkup(g, text, x, y);
    }

    /** Splits markup text at '\n' and where a line would exceed width w; colour runs stay whole. */
    static Vector wrap(String text, int w) {
        Vector lines = new Vector();
        for (int i = 0, start = 0; null != text; ) {
            if (i >= text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i < text.length() ? i : text.length()));
                if (i >= text.length()) {
                    break;
                }
                start = ++i;
                continue;
            }
            int e = i + 1;
            // A run "^<len><RRGGBB>text" ends where plainText first shortens it.
            for (int k = i + 9; text.charAt(i) == '^' && k <= text.length() && k < i + 110; k++) {
                if (Hud.plainText(text.substring(i, k)).length() < k - i) {
                    e = k;
                    break;
                }
            }
            if (i > start && Hud.textWidth(ListPanel.font, text.substring(start, e)) > w) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
            i = e;
        }
        return lines;
    }
}
