package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The HUD message box drawn inside child E0 of the main screen: message lines that stay for a
 * number of frames and floating numbers over the units. Also holds the icon table and the
 * drawing of text with "^<len><RRGGBB>text" colour markup.
 */
public final class Hud {

    public static Image[] icons;
    public static Image[] digitImages; // HUD digits 0 to 9

    private Panel box;
    private Vector lines = new Vector(); // {String or TextButton, int[]{frames left}}
    private Vector floats = new Vector(); // {String, int[]{rgb, style, x0, y0, x1, y1, frames, age}}

    public Hud(Panel box) {
        this.box = box;
        if (null == icons) {
            loadIcons();
        }
    }

    /**
     * Cuts the icon sheet strings[157] into 16 x 16 icons row by row, and the digit strip
     * strings[162] into 10 equal cells. Missing art gives blank images, so drawing never fails.
     */
    private static void loadIcons() {
        icons = cut(Game.strings[157], 16, 128);
        digitImages = cut(Game.strings[162], 0, 10);
    }

    // Cells of size x size (size 0: the sheet split into n across), at least n of them.
    private static Image[] cut(String path, int size, int n) {
        Image sheet = null;
        try {
            sheet = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int w = size > 0 ? size : null == sheet ? 1 : Math.max(1, sheet.getWidth() / n);
        int h = size > 0 ? size : null == sheet ? 1 : sheet.getHeight();
        int cols = null == sheet ? 0 : sheet.getWidth() / w;
        int k = null == sheet ? 0 : cols * (sheet.getHeight() / h);
        Image[] a = new Image[Math.max(k, n)];
        Image blank = Image.createImage(w, h);
        for (int i = 0; i < a.length; i++) {
            a[i] = i < k ? Image.createImage(sheet, i % cols * w, i / cols * h, w, h, 0) : blank;
        }
        return a;
    }

    // Adds a line shown for 40 frames.
    public void addMessage(String text) {
        add(text, 40);
    }

    // Adds a prepared button shown for the given frames.
    public void addMessage(TextButton button, int frames) {
        add(button, frames);
    }

    private void add(Object line, int frames) {
        lines.addElement(new Object[] { line, new int[] { frames } });
        if (lines.size() > 4) {
            lines.removeElementAt(0);
        }
    }

    /**
     * Text moving from (x0, y0) to (x1, y1) over the frames, in screen coordinates. Style 0 is
     * normal damage, 1 critical and 2 the hit counter (both large), 4 a miss (empty text shows
     * strings[159]).
     */
    public void addFloatingText(String text, int rgb, int style, int x0, int y0, int x1, int y1, int frames) {
        if (style == 4 && text.length() == 0) {
            text = Game.strings[159];
        }
        floats.addElement(new Object[] { text, new int[] { rgb, style, x0, y0, x1, y1, frames, 0 } });
    }

    // Counts every line and floating text down and drops the finished ones.
    public void update() {
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (--((int[]) ((Object[]) lines.elementAt(i))[1])[0] <= 0) {
                lines.removeElementAt(i);
            }
        }
        for (int i = floats.size() - 1; i >= 0; i--) {
            int[] f = (int[]) ((Object[]) floats.elementAt(i))[1];
            if (++f[7] > f[6]) {
                floats.removeElementAt(i);
            }
        }
    }

    public void clear() {
        lines.removeAllElements();
        floats.removeAllElements();
    }

    // Lines from the bottom of E0 upwards, newest last; then the floating texts.
    public void draw(Graphics g) {
        int[] e = null == box ? new int[4] : box.bounds;
        int y = e[1] + e[3];
        for (int i = lines.size() - 1; i >= 0 && y > e[1]; i--) {
            Object line = ((Object[]) lines.elementAt(i))[0];
            if (line instanceof TextButton) {
                TextButton b = (TextButton) line;
                y -= b.bounds[3];
                b.draw(g, e[0] + (e[2] - b.bounds[2]) / 2 - b.bounds[0], y - b.bounds[1]);
            } else {
                y -= g.getFont().getHeight() + 2;
                drawText(g, (String) line, e[0] + e[2] / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        Font font = g.getFont();
        for (int i = 0; i < floats.size(); i++) {
            Object[] o = (Object[]) floats.elementAt(i);
            int[] f = (int[]) o[1];
            int t = f[6] <= 0 ? 1 : f[6];
            g.setFont(f[1] == 1 || f[1] == 2 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) : font);
            int x = f[2] + (f[4] - f[2]) * f[7] / t, fy = f[3] + (f[5] - f[3]) * f[7] / t;
            outline(g, (String) o[0], x, fy, Graphics.BOTTOM | Graphics.HCENTER, f[0], 0);
        }
        g.setFont(font);
    }

    // White HUD text with a dark outline.
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        outline(g, text, x, y, anchor, 0xffffff, 0);
    }

    private static void outline(Graphics g, String text, int x, int y, int anchor, int rgb, int edge) {
        String plain = plainText(text);
        for (int i = 0; i < 4; i++) {
            drawText(g, plain, x + (i == 0 ? -1 : i == 1 ? 1 : 0), y + (i == 2 ? -1 : i == 3 ? 1 : 0), anchor, edge);
        }
        drawText(g, text, x, y, anchor, rgb);
    }

    // White text outlined in rgb whose vertical centre is y; align 0 left, 1 centre, 2 right of x.
    public static void drawTextCentered(Graphics g, String text, int x, int y, int rgb, int align) {
        outline(g, text, x, y - g.getFont().getHeight() / 2, align == 1 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT, 0xffffff, rgb);
    }

    /**
     * One line of markup text at an anchor (Graphics LEFT/HCENTER/RIGHT with TOP/BOTTOM/BASELINE,
     * 0 = top left); plain parts in rgb. Returns the width drawn.
     */
    public static int drawText(Graphics g, String text, int x, int y, int anchor, int rgb) {
        Font f = g.getFont();
        int w = textWidth(f, text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        g.setColor(rgb);
        drawMarkup(g, text, x, y);
        return w;
    }

    /**
     * Draws markup text with its top-left at (x, y); plain parts in the current colour, which is
     * kept. Returns the width drawn.
     */
    public static int drawMarkup(Graphics g, String text, int x, int y) {
        Font f = g.getFont();
        int rgb = g.getColor(), x0 = x, i = 0;
        while (i < text.length()) {
            int[] m = markup(text, i);
            int end = null == m ? text.indexOf('^', i + 1) : m[1] + m[2];
            if (end < 0) {
                end = text.length();
            }
            String s = text.substring(null == m ? i : m[1], end);
            g.setColor(null == m ? rgb : m[0]);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            x += f.stringWidth(s);
            i = end;
        }
        g.setColor(rgb);
        return x - x0;
    }

    public static int textWidth(Font font, String text) {
        return font.stringWidth(plainText(text));
    }

    // The text with the markup taken out.
    public static String plainText(String text) {
        StringBuffer b = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            int[] m = markup(text, i);
            if (null == m) {
                b.append(text.charAt(i++));
            } else {
                b.append(text.substring(m[1], m[1] + m[2]));
                i = m[1] + m[2];
            }
        }
        return b.toString();
    }

    /**
     * The markup starting at i as {rgb, text start, text length}, or null when it is not a
     * whole run. One or two length digits: two only when they leave a valid colour and fit.
     */
    private static int[] markup(String s, int i) {
        if (s.charAt(i) != '^') {
            return null;
        }
        for (int d = 2; d >= 1; d--) {
            int start = i + 1 + d + 6;
            if (start > s.length()) {
                continue;
            }
            int len = digits(s, i + 1, d), rgb = hex(s, i + 1 + d);
            if (len >= 0 && rgb >= 0 && start + len <= s.length()) {
                return new int[] { rgb, start, len };
            }
        }
        return null;
    }

    private static int digits(String s, int i, int n) {
        int v = 0;
        for (int k = i; k < i + n; k++) {
            char c = s.charAt(k);
            if (c < '0' || c > '9') {
                return -1;
            }
            v = v * 10 + c - '0';
        }
        return v;
    }

    private static int hex(String s, int i) {
        int v = 0;
        for (int k = i; k < i + 6; k++) {
            int c = Character.digit(s.charAt(k), 16);
            if (c < 0) {
                return -1;
            }
            v = v * 16 + c;
        }
        return v;
    }
}
