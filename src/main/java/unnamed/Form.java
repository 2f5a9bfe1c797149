package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A screen: holds the widgets of one .uid file and moves the focus between its buttons, lists
 * and grids (state[12] is the focused one, in file order; state[11] how many take part).
 * Confirm fires the focused command, the right soft key the right soft command.
 */
public class Form extends Panel {
    /** False: the right soft key does nothing (the screen is closed by its own code). */
    public boolean closable = true;
    /** Left soft text, left command, right soft text, right command. */
    String[] soft = new String[4];

    /** Mode 1 puts the first state[11] buttons in a row, mode 2 in a column; the rest are hidden. */
    public void setLayoutMode(int mode) {
        Panel first = null;
        for (int i = 0, k = 0; i < children.size(); i++) {
            Panel c = (Panel) children.elementAt(i);
            if (c instanceof TextButton) {
                if (null == first) {
                    first = c;
                }
                c.hidden = k >= state[11];
                c.bounds[0] = first.bounds[0] + (mode == 1 ? k * (first.bounds[2] + 2) : 0);
                c.bounds[1] = first.bounds[1] + (mode == 2 ? k * (first.bounds[3] + 2) : 0);
                k++;
            }
        }
    }

    /** The buttons, lists and grids in file order; state[12] indexes this list. */
    Vector focusList() {
        Vector v = new Vector();
        for (int i = 0; i < children.size(); i++) {
            Object c = children.elementAt(i);
            if (c instanceof TextButton || c instanceof ListPanel || c instanceof ItemGrid) {
                v.addElement(c);
            }
        }
        return v;
    }

    /** Hidden children and those marked focus=0 are skipped by the focus. */
    private static boolean canFocus(Object p) {
        return ((Panel) p).focusable && !((Panel) p).hidden;
    }

    public void handleKey(int key) {
        Vector list = focusList();
        int n = state[11] > 0 && state[11] < list.size() ? state[11] : list.size();
        int sel = state[12];
        Panel cur = sel >= 0 && sel < n && canFocus(list.elementAt(sel)) ? (Panel) list.elementAt(sel) : null;
        int d = direction(key);
        if (d == 64) {
            if (closable) {
                fire(null != soft[3] ? soft[3] : "R");
            }
        } else if (d == 16) {
            String c = null != cur ? cur.command() : null;
            fire(null != c ? c : soft[1]);
        } else if (d == 1 || d == 2 || d == 4 || d == 8) {
            if (null != cur && cur.move(d)) {
                return;
            }
            int next = nearest(list, n, cur, d);
            if (next >= 0) {
                state[12] = (byte) next;
                return;
            }
            // Nothing to focus: scroll the text boxes.
            for (int i = 0; i < children.size(); i++) {
                ((Panel) children.elementAt(i)).move(d);
            }
        }
    }

    /** The closest child in direction d; without one, the previous or next in file order; -1 if none. */
    private int nearest(Vector list, int n, Panel cur, int d) {
        int sel = state[12] < 0 || state[12] >= n ? 0 : state[12];
        int best = -1, bestDist = Integer.MAX_VALUE;
        for (int i = 0; null != cur && i < n; i++) {
            int[] b = ((Panel) list.elementAt(i)).bounds;
            int dx = b[0] + b[2] / 2 - cur.bounds[0] - cur.bounds[2] / 2;
            int dy = b[1] + b[3] / 2 - cur.bounds[1] - cur.bounds[3] / 2;
            int along = d == 1 ? -dy : d == 2 ? dy : d == 4 ? -dx : dx;
            int across = Math.abs(d < 4 ? dx : dy);
            // Children in line with the current one (overlapping across) come first.
            int dist = along + across + (across * 2 < (d < 4 ? b[2] + cur.bounds[2] : b[3] + cur.bounds[3]) ? 0 : 1000);
            if (along > 0 && dist < bestDist && canFocus(list.elementAt(i))) {
                best = i;
                bestDist = dist;
            }
        }
        for (int k = 1; best < 0 && k < n; k++) {
            int i = (d == 1 || d == 4 ? sel + n - k : sel + k) % n;
            best = canFocus(list.elementAt(i)) && i != sel ? i : -1;
        }
        return best;
    }

    void paint(Graphics g, int bx, int by, int x, int y) {
        Vector list = focusList();
        for (int i = 0; i < list.size(); i++) {
            ((Panel) list.elementAt(i)).focus = i == state[12];
        }
        super.paint(g, bx, by, x, y);
        int fh = ListPanel.font.getHeight();
        if (null != soft[0]) {
            drawLine(g, soft[0], bx + 4, by + bounds[3] - fh - 2, bounds[2], 0, 0xFFFFFF);
        }
        if (null != soft[2]) {
            drawLine(g, soft[2], bx, by + bounds[3] - fh - 2, bounds[2] - 4, 2, 0xFFFFFF);
        }
    }
}
