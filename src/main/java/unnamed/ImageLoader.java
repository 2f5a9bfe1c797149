package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * Loads images (cached by path) and builds screens from the /ui/*.uid text files.
 *
 * A .uid file is UTF-8 text, one widget per line, '#' starts a comment line:
 *   id x y w h key=value ...
 * The first line is the screen itself (a Form). The first letter of the id picks the class:
 * B TextButton; L, T, H, P LabelWidget (H a scrolling text box, P a percentage gauge);
 * G ItemGrid grid; E, C ListPanel list. A line "+ key=value ..." adds a row to the last list.
 * Keys: text, cap (caption), cmd (command), img, color, bg, border
 * (RRGGBB), align (0 left, 1 centre, 2 right), hide=1, focus=0, icon (button icon mode), rowh
 * (list row height), cols and rows (grid), and for the screen ltext, lcmd, rtext, rcmd (soft
 * keys). A value "@N" is Game.strings[N]; bounds are screen coordinates.
 */
public class ImageLoader {
    static Game game;
    private static ImageLoader loader;
    private static Hashtable cache = new Hashtable();

    /** The game receives the commands the screens fire. */
    public static void init(Game g) {
        game = g;
    }

    public static ImageLoader getInstance(Game g) {
        init(g);
        if (null == loader) {
            loader = new ImageLoader();
        }
        return loader;
    }

    /** Backslash paths such as "\\i\\confirm.png" become resource paths "/i/confirm.png"; null if missing. */
    public static Image load(String path) {
        path = path.replace('\\', '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        Image image = (Image) cache.get(path);
        if (null == image) {
            try {
                image = Image.createImage(path);
                cache.put(path, image);
            } catch (Exception e) {
                System.out.println("no image " + path);
            }
        }
        return image;
    }

    public Panel loadPanel(String path) {
        Form form = null;
        ListPanel list = null;
        String text = read(path);
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            String[] t = split(text.substring(start, end).trim());
            if (t.length == 0 || t[0].startsWith("#")) {
                continue;
            }
            Hashtable a = new Hashtable();
            for (int i = 1; i < t.length; i++) {
                int eq = t[i].indexOf('=');
                if (eq > 0) {
                    a.put(t[i].substring(0, eq), t[i].substring(eq + 1));
                }
            }
            Panel p;
            if (t[0].equals("+")) {
                p = new TextButton(null, 0, 0, list.bounds[2], num(a, "rowh", ListPanel.font.getHeight() + 6));
                p.border = -1;
                apply(p, a);
                list.add((TextButton) p);
                continue;
            }
            int x = Integer.parseInt(t[1]), y = Integer.parseInt(t[2]), w = Integer.parseInt(t[3]), h = Integer.parseInt(t[4]);
            char c = t[0].charAt(0);
            if (null == form) {
                p = form = new Form();
                form.soft[0] = value(a, "ltext");
                form.soft[1] = value(a, "lcmd");
                form.soft[2] = value(a, "rtext");
                form.soft[3] = value(a, "rcmd");
            } else if (c == 'B') {
                p = new TextButton(null, x, y, w, h);
            } else if (c == 'G') {
                p = new ItemGrid(x, y, w, h, num(a, "cols", 1), num(a, "rows", 1));
            } else if (c == 'E' || c == 'C') {
                p = list = new ListPanel();
            } else {
                p = new LabelWidget(c);
            }
            p.bounds[0] = x;
            p.bounds[1] = y;
            p.bounds[2] = w;
            p.bounds[3] = h;
            p.texts[0] = t[0];
            apply(p, a);
            if (p != form) {
                form.children.addElement(p);
            }
        }
        form.state[11] = (byte) form.focusList().size();
        return form;
    }

    private static void apply(Panel p, Hashtable a) {
        p.texts[1] = value(a, "cmd");
        p.texts[3] = value(a, "cap");
        if (null != a.get("text")) {
            p.texts[2] = value(a, "text");
        }
        if (null != a.get("img")) {
            p.images[0] = load((String) a.get("img"));
        }
        p.color = hex(a, "color", p.color);
        p.bg = hex(a, "bg", p.bg);
        p.border = hex(a, "border", p.border);
        p.align = num(a, "align", p.align);
        p.hidden = null != a.get("hide");
        p.focusable = p.focusable && null == a.get("focus");
        if (p instanceof TextButton) {
            ((TextButton) p).iconMode = num(a, "icon", 2);
        }
    }

    /** The value of key k, with "@N" replaced by Game.strings[N]. */
    private static String value(Hashtable a, String k) {
        String s = (String) a.get(k);
        if (null != s && s.startsWith("@") && null != Game.strings) {
            s = Game.strings[Integer.parseInt(s.substring(1))];
        }
        return s;
    }

    private static int num(Hashtable a, String k, int def) {
        return null == a.get(k) ? def : Integer.parseInt((String) a.get(k));
    }

    private static int hex(Hashtable a, String k, int def) {
        return null == a.get(k) ? def : Integer.parseInt((String) a.get(k), 16);
    }

    private static String[] split(String line) {
        java.util.Vector v = new java.util.Vector();
        for (int i = 0; i < line.length(); ) {
            int j = line.indexOf(' ', i);
            j = j < 0 ? line.length() : j;
            if (j > i) {
                v.addElement(line.substring(i, j));
            }
            i = j + 1;
        }
        String[] t = new String[v.size()];
        v.copyInto(t);
        return t;
    }

    private String read(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println("no screen " + path);
            return "form 0 0 320 240";
        }
    }
}
