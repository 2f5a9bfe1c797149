package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cache: named images (tilesets, model sheets, portraits) and rectangular regions cut
 * from them. Names are registered first; an image may be added at once or, for the deferred
 * cache, decoded later into images[i] by name index. Regions are numbered across all names in
 * the order they are added, so a tileset's tiles follow each other.
 */
public final class ImageCache {

    public String[] names;
    public Image[] images;
    public int count; // registered names
    private int[] first; // first region of each name
    private short[] regions; // 5 shorts a region: owner name index, x, y, w, h
    private int regionCount;

    public void init() {
        names = new String[8];
        images = new Image[8];
        first = new int[8];
        regions = new short[5 * 64];
        count = 0;
        regionCount = 0;
    }

    // Drops every name, image and region.
    public void clear() {
        init();
        System.gc();
    }

    public int indexOf(String name) {
        for (int i = 0; i < count; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // Adds a name whose regions follow; regionCount only reserves room for them.
    public void register(String name, int regionCount) {
        if (count == names.length) {
            String[] n = new String[count * 2];
            Image[] im = new Image[count * 2];
            int[] f = new int[count * 2];
            System.arraycopy(names, 0, n, 0, count);
            System.arraycopy(images, 0, im, 0, count);
            System.arraycopy(first, 0, f, 0, count);
            names = n;
            images = im;
            first = f;
        }
        grow(regionCount);
        names[count] = name;
        first[count] = this.regionCount;
        count++;
    }

    private void grow(int more) {
        if ((regionCount + more) * 5 > regions.length) {
            short[] r = new short[(regionCount + more) * 5 + 5 * 64];
            System.arraycopy(regions, 0, r, 0, regionCount * 5);
            regions = r;
        }
    }

    // Sets the image of the last registered name.
    public void addImage(Image image) {
        images[count - 1] = image;
    }

    // Adds a region of the last registered name's image.
    public void addRegion(short x, short y, short w, short h) {
        grow(1);
        int o = regionCount * 5;
        regions[o] = (short) (count - 1);
        regions[o + 1] = x;
        regions[o + 2] = y;
        regions[o + 3] = w;
        regions[o + 4] = h;
        regionCount++;
    }

    // Adds the image and cuts it row by row into tw x th regions.
    public void addTiles(Image image, int tw, int th) {
        addImage(image);
        for (int y = 0; y + th <= image.getHeight(); y += th) {
            for (int x = 0; x + tw <= image.getWidth(); x += tw) {
                addRegion((short) x, (short) y, (short) tw, (short) th);
            }
        }
    }

    // The image registered under name index id, or null.
    public Image getImage(int id) {
        return id < 0 || id >= count ? null : images[id];
    }

    // First region of name index k and the number of its regions.
    public int firstRegion(int k) {
        return first[k];
    }

    public int regionsOf(int k) {
        return (k + 1 < count ? first[k + 1] : regionCount) - first[k];
    }

    // Draws region r with its top-left at (x, y); false when the image is not loaded.
    public boolean drawRegion(Graphics g, int r, int x, int y, int transform) {
        if (r < 0 || r >= regionCount) {
            return false;
        }
        int o = r * 5;
        Image image = images[regions[o]];
        if (null == image) {
            return false;
        }
        g.drawRegion(image, regions[o + 1], regions[o + 2], regions[o + 3], regions[o + 4], transform, x, y, Graphics.TOP | Graphics.LEFT);
        return true;
    }
}
