package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list of TextButton rows: state[11] is the row count, state[12] the selected row
 * and state[8] the first row shown. clear() keeps the selection, since lists are rebuilt on
 * every key.
 */
public class ListPanel extends Panel {
    public static Font font = GameConstants.font;

    public ListPanel() {
        focusable = true;
    }

    public void clear() {
        children.removeAllElements();
        state[11] = 0;
    }

    public void add(TextButton row) {
        children.addElement(row);
        state[11] = (byte) children.size();
    }

    boolean move(int d) {
        int n = children.size();
        if ((d != 1 && d != 2) || n == 0) {
            return false;
        }
        state[12] = (byte) ((state[12] + (d == 1 ? n - 1 : 1)) % n);
        return true;
    }

    String command() {
        return state[12] < children.size() ? ((Panel) children.elementAt(state[12])).command() : null;
    }

    void paint(Graphics g, int bx, int by, int x, int y) {
        int n = children.size();
        if (n == 0) {
            return;
        }
        box(g, bx, by);
        int sel = state[12] < n ? state[12] : n - 1;
        // Scrolls so the selected row is inside the box.
        int top = state[8] > sel ? sel : state[8];
        while (top < sel && height(top, sel + 1) > bounds[3]) {
            top++;
        }
        state[8] = (byte) top;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(bx, by, bounds[2], bounds[3]);
        for (int i = top, ry = by; i < n && ry < by + bounds[3]; i++) {
            Panel row = (Panel) children.elementAt(i);
            row.focus = focus && i == sel;
            row.tick = tick;
            row.draw(g, bx, ry);
            ry += row.bounds[3];
        }
        g.setClip(cx, cy, cw, ch);
    }

    private int height(int from, int to) {
        int h = 0;
        for (int i = from; i < to; i++) {
            h += ((Panel) children.elementAt(i)).bounds[3];
        }
        return h;
    }
}
