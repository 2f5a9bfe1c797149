package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A text and/or image label. Kind 'P' draws its text as a percentage gauge (HP, MP, volume),
 * kind 'H' is a wrapped text box scrolled by state[12]; other kinds wrap the text too.
 */
public class LabelWidget extends Panel {
    char kind;

    public LabelWidget(char kind) {
        this.kind = kind;
    }

    /** setComponentText passes its colour argument here. */
    public void select(int rgb) {
        color = rgb;
    }

    public void setText(String text) {
        texts[2] = text;
        state[12] = 0;
    }

    /** Scrolls a text box one line. */
    boolean move(int d) {
        if (kind != 'H' || (d != 1 && d != 2)) {
            return false;
        }
        int rows = bounds[3] / ListPanel.font.getHeight();
        int n = state[12] + (d == 1 ? -1 : 1);
        if (n >= 0 && n <= wrap(texts[2], bounds[2]).size() - rows) {
            state[12] = (byte) n;
        }
        return true;
    }

    void paint(Graphics g, int bx, int by, int x, int y) {
        box(g, bx, by);
        if (kind == 'P') {
            int pct = MathUtil.toInt(texts[2]);
            pct = pct < 0 ? 0 : pct > 100 ? 100 : pct;
            g.setColor(color);
            g.fillRect(bx + 1, by + 1, (bounds[2] - 2) * pct / 100, bounds[3] - 2);
            return;
        }
        if (null != images[0]) {
            g.drawImage(images[0], bx + bounds[2] / 2, by + bounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        Vector lines = wrap(texts[2], bounds[2] - 4);
        int fh = ListPanel.font.getHeight();
        int ty = bounds[3] < 2 * fh ? by + (bounds[3] - fh) / 2 : by + 2;
        for (int i = state[12]; i < lines.size() && ty + fh <= by + bounds[3] + 2; i++, ty += fh) {
            drawLine(g, (String) lines.elementAt(i), bx + 2, ty, bounds[2] - 4, align, color);
        }
    }
}
