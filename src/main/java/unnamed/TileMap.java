package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The current map: tile layers filled by Game.loadMap, the map's properties and the attached
 * camera. Layers 0 and 1 are drawn under the units and layer 2 over them; layer 3 is the
 * collision layer, where a value above 0 blocks the tile. A tile value v above 0 in a drawn
 * layer is tile v-1 of the map's tilesets taken in order, each cut row by row into cells.
 */
public final class TileMap {

    public static int tileWidth, tileHeight, rows, columns;

    public String path; // map resource, ends with the 3-digit map number
    public String title;
    public byte layerCount;
    public byte[] layerAlpha;
    public short[][][] tiles; // [layer][row][col]
    public String[] tilesetNames;
    public int width, height; // pixels
    public boolean isTown; // town map: top-down, overlay screen, no combat
    public boolean respawns; // dead units come back after their delay
    public int overlayScreen;
    public String musicPath;
    public int minLevel, maxLevel;
    // The attached viewport: camera for shaking and drawing, control for the glide speed of camera switches.
    public Viewport camera, control;
    public boolean messageVisible;
    private String message;
    private int[] messageColors;
    private int[] flashColors;
    private int flashFrames;
    private int[] tileRegion; // tile value - 1 -> region in Game.imageCache

    // The 3 characters after the last '/' of the path, e.g. "004" for "/map/004.map".
    public String getIndexText() {
        int i = path.lastIndexOf('/') + 1;
        return path.substring(i, i + 3);
    }

    public void attachViewport(Viewport viewport) {
        camera = viewport;
        control = viewport;
    }

    // Builds the tile lookup from the tilesets registered in Game.imageCache.
    public void initialize() {
        ImageCache cache = Game.imageCache;
        int n = 0;
        for (int i = 0; i < tilesetNames.length; i++) {
            int k = cache.indexOf(tilesetNames[i]);
            n += k < 0 ? 0 : cache.regionsOf(k);
        }
        tileRegion = new int[n];
        n = 0;
        for (int i = 0; i < tilesetNames.length; i++) {
            int k = cache.indexOf(tilesetNames[i]);
            for (int j = 0; k >= 0 && j < cache.regionsOf(k); j++) {
                tileRegion[n++] = cache.firstRegion(k) + j;
            }
        }
        flashFrames = 0;
        messageVisible = false;
    }

    // Per frame: the camera follows its unit.
    public void update() {
        if (null != camera) {
            camera.refresh();
        }
    }

    // After a camera switch: the flash stops and the camera jumps unless it glides.
    public void reset() {
        flashFrames = 0;
        if (null != control && control.glideSpeed <= 0) {
            control.reset();
        }
    }

    /**
     * Draws the listed layers over the view at (viewX, viewY). The lower pass fills empty tiles
     * with black first; the upper pass also draws the map message and the flash.
     */
    public void drawLayers(Graphics g, byte[] layers, int viewX, int viewY, boolean lower) {
        if (null == camera) {
            return;
        }
        int ox = camera.getOrigin()[0], oy = camera.getOrigin()[1];
        if (lower) {
            g.setColor(0);
            g.fillRect(viewX, viewY, camera.width, camera.height);
        }
        int c0 = Math.max(0, ox / tileWidth), r0 = Math.max(0, oy / tileHeight);
        int c1 = Math.min(columns - 1, (ox + camera.width) / tileWidth);
        int r1 = Math.min(rows - 1, (oy + camera.height) / tileHeight);
        for (int l = 0; l < layers.length; l++) {
            if (layers[l] >= layerCount || null == tiles[layers[l]] || null == tileRegion) {
                continue;
            }
            short[][] layer = tiles[layers[l]];
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    int v = layer[r][c] - 1;
                    if (v >= 0 && v < tileRegion.length) {
                        Game.imageCache.drawRegion(g, tileRegion[v], viewX + c * tileWidth - ox, viewY + r * tileHeight - oy, 0);
                    }
                }
            }
        }
        if (!lower) {
            if (messageVisible && null != message) {
                int h = g.getFont().getHeight() + 6;
                int y = viewY + camera.height - h;
                g.setColor(messageColors[0]);
                g.fillRect(viewX, y, camera.width, h);
                Hud.drawText(g, message, viewX + camera.width / 2, y + 3, Graphics.TOP | Graphics.HCENTER, 0xffffff);
            }
            if (flashFrames > 0) {
                flashFrames--;
                g.setColor(flashColors[flashFrames % flashColors.length]);
                g.fillRect(viewX, viewY, camera.width, camera.height);
            }
        }
    }

    // Fills the view with the colours in turn, one a frame, for the given frames.
    public void flash(int[] rgb, int frames) {
        flashColors = rgb;
        flashFrames = frames;
    }

    // Shows a text box at the bottom of the view until messageVisible is cleared.
    public void showMessage(int[] colors, String text) {
        messageColors = colors;
        message = text;
        messageVisible = true;
    }

    // Drops the tile data of count layers from first, and the tile lookup.
    public void releaseTiles(int first, int count) {
        for (int l = first; l < first + count && l < layerCount; l++) {
            tiles[l] = null;
        }
        tileRegion = null;
    }

    // Layer 3 is the collision layer; a value above 0 blocks the tile.
    public boolean isBlocked(int row, int col) {
        return layerCount > 3 && null != tiles[3] && tiles[3][row][col] > 0;
    }
}
