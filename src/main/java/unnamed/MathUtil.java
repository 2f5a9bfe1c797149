package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers: integer maths and trigonometry (angles in degrees, 0 right, 90 up; sin and cos
 * scaled by 256), random numbers, text parsing, byte packing and the resource archive reader.
 */
public final class MathUtil {

    private static final Random rnd = new Random();

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    // Integer square root, 0 for values below 1
    public static int sqrt(int v) {
        return v < 1 ? 0 : (int) Math.sqrt(v);
    }

    // An int is already whole, so rounding up leaves it as it is
    public static int ceil(int v) {
        return v;
    }

    public static int length(int dx, int dy) {
        return sqrt(dx * dx + dy * dy);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return length(x2 - x1, y2 - y1);
    }

    // sin of an angle in degrees, times 256: sin(90) = 256
    public static int sin(int deg) {
        double r = Math.toRadians(deg);
        return (int) Math.floor(Math.sin(r) * 256 + 0.5);
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    /**
     * Direction in degrees (0..359) from (fx,fy) to (tx,ty), with screen y pointing down so 90 is
     * up; -1 when the points are the same.
     */
    public static int angle(int tx, int ty, int fx, int fy) {
        int dx = tx - fx;
        int dy = fy - ty;
        if (dx == 0 && dy == 0) {
            return -1;
        }
        int ax = abs(dx);
        int ay = abs(dy);
        // Largest a in 0..90 whose tangent is at most ay/ax
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (ax * sin(mid) <= ay * cos(mid)) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // Round to the nearer of lo and lo + 1
        if (lo < 90 && abs(ay * cos(lo + 1) - ax * sin(lo + 1)) < abs(ay * cos(lo) - ax * sin(lo))) {
            lo++;
        }
        int a = lo;
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        return a % 360;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Random number in 0..n-1
    public static int random(int n) {
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    // Random number in lo..hi, both included
    public static int randomRange(int lo, int hi) {
        return hi <= lo ? lo : lo + random(hi - lo + 1);
    }

    // Decimal value of s, -1 when it is not a number
    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static Vector split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = s.indexOf(sep, start)) > -1) {
            parts.addElement(s.substring(start, at));
            start = at + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    // Value of a key in a table of {key, value} rows, null when absent
    public static String findValue(String[][] table, String key) {
        for (int i = 0; null != table && i < table.length; i++) {
            if (table[i].length > 1 && table[i][0].equals(key)) {
                return table[i][1];
            }
        }
        return null;
    }

    // Index of the first row whose column col holds v, -1 when none
    public static int indexOf(int v, byte[][] rows, int col) {
        for (int i = 0; null != rows && i < rows.length; i++) {
            if (rows[i][col] == v) {
                return i;
            }
        }
        return -1;
    }

    // True when an item category is one of the categories a slot takes
    public static boolean fitsSlot(int category, byte[] categories) {
        for (int i = 0; null != categories && i < categories.length; i++) {
            if (categories[i] == category) {
                return true;
            }
        }
        return false;
    }

    // Stable insertion sort of rows by one column; order 1 ascending, otherwise descending
    public static void sort(int[][] rows, int col, int order) {
        for (int i = 1; i < rows.length; i++) {
            int[] row = rows[i];
            int j = i - 1;
            while (j >= 0 && (order == 1 ? rows[j][col] > row[col] : rows[j][col] < row[col])) {
                rows[j + 1] = rows[j];
                j--;
            }
            rows[j + 1] = row;
        }
    }

    // Big-endian packing into save rows
    public static void putInt(int v, byte[] b, int off) {
        putLong(v, b, off, 4);
    }

    public static void putShort(int v, byte[] b, int off) {
        putLong(v, b, off, 2);
    }

    public static void putLong(long v, byte[] b, int off) {
        putLong(v, b, off, 8);
    }

    private static void putLong(long v, byte[] b, int off, int n) {
        for (int i = n - 1; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>= 8;
        }
    }

    public static int getInt(byte[] b, int off) {
        return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
    }

    // Three-digit id: 4 gives "004"
    public static String padNumber(int n) {
        String s = "000" + n;
        return s.substring(s.length() - 3);
    }

    // Colour markup "^<length><RRGGBB><text>" read by the text drawing
    public static String colorText(String text, int rgb) {
        String hex = Integer.toHexString(rgb & 0xffffff | 0x1000000).toUpperCase();
        return "^" + text.length() + hex.substring(1) + text;
    }

    /**
     * Reads the named entries of an archive resource (short n; n x (UTF name; int length;
     * bytes)). The result follows the order of names; a missing entry is null.
     */
    public static byte[][] readEntries(String archive, String[] names) {
        byte[][] data = new byte[names.length][];
        DataInputStream in = null;
        try {
            InputStream is = MathUtil.class.getResourceAsStream(archive);
            if (null == is) {
                return data;
            }
            in = new DataInputStream(is);
            int n = in.readShort();
            for (int e = 0; e < n; e++) {
                String name = in.readUTF();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                for (int i = 0; i < names.length; i++) {
                    if (null == data[i] && name.equals(names[i])) {
                        data[i] = bytes;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }
}
