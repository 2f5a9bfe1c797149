package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item grid. Only one page of cells exists: page state[8] shows items pageSize * page onward,
 * state[12] is the selected cell on the page and state[11] the item count of all pages. Moving
 * past the page edge turns the page and sets needsRefresh, so the caller refills the cells.
 */
public class ItemGrid extends Panel {
    public TextButton[] cells;
    /** The id (command) of each cell, "" when empty. */
    public String[] entries;
    public int pageSize, visibleCount;
    public boolean needsRefresh;
    int cols, added;

    public ItemGrid(int x, int y, int w, int h, int cols, int rows) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
        this.cols = cols;
        pageSize = visibleCount = cols * rows;
        cells = new TextButton[pageSize];
        entries = new String[pageSize];
        for (int i = 0; i < pageSize; i++) {
            cells[i] = new TextButton("", x + i % cols * (w / cols), y + i / cols * (h / rows), w / cols, h / rows);
            cells[i].setIconMode(1);
            cells[i].setAlign(2);
            cells[i].setValign(1);
            entries[i] = "";
        }
        focusable = true;
    }

    /** rgb -1 gives the plain frame; other values colour the frame (65280 marks equipped items). */
    public void setCell(int i, String id, String text, Image image, Image activeImage, int rgb) {
        entries[i] = id;
        cells[i].texts[1] = id;
        cells[i].texts[2] = text;
        cells[i].images[0] = image;
        cells[i].images[1] = activeImage;
        cells[i].border = rgb == -1 ? 0x6070A0 : rgb;
    }

    public void addCell(String id, String text, Image image, Image activeImage, int rgb) {
        if (added < cells.length) {
            setCell(added++, id, text, image, activeImage, rgb);
        }
    }

    /** Empties every cell; the page and the selection stay. */
    public void clear() {
        for (int i = 0; i < cells.length; i++) {
            setCell(i, "", "", null, null, -1);
        }
        added = 0;
    }

    public void setCount(byte count) {
        state[11] = count;
    }

    public String getCellId(int i) {
        return entries[i];
    }

    public Image getCellImage(int i) {
        return cells[i].images[0];
    }

    public Image getCellActiveImage(int i) {
        return cells[i].images[1];
    }

    boolean move(int d) {
        int step = d == 1 ? -cols : d == 2 ? cols : d == 4 ? -1 : d == 8 ? 1 : 0;
        if (step == 0) {
            return false;
        }
        int at = pageSize * state[8] + state[12] + step;
        at = at >= state[11] ? state[11] - 1 : at;
        if (at >= 0) {
            if (at / pageSize != state[8]) {
                state[8] = (byte) (at / pageSize);
                needsRefresh = true;
            }
            state[12] = (byte) (at % pageSize);
        }
        return true;
    }

    String command() {
        return entries[state[12] < 0 ? 0 : state[12]];
    }

    void paint(Graphics g, int bx, int by, int x, int y) {
        box(g, bx, by);
        for (int i = 0; i < cells.length; i++) {
            cells[i].focus = focus && i == state[12];
            cells[i].tick = tick;
            cells[i].draw(g, x, y);
        }
    }
}
