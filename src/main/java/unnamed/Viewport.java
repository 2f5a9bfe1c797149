package unnamed;

/**
 * The camera: a view of width x height pixels over a map, centred on the followed unit and
 * kept inside the map. When glideSpeed is above 0 the camera glides that many pixels a
 * refresh towards its unit, so a camera switch can be watched; otherwise it keeps the unit
 * centred.
 */
public final class Viewport {

    public int width, height;
    public int glideSpeed; // glide speed in pixels per refresh, 0 = jump
    public int offsetX; // x of the followed unit inside the view
    private int mapWidth, mapHeight;
    private int x, y;
    private int shakeFrames;
    private Player target;
    private final int[] origin = new int[2];

    public Viewport(int viewW, int viewH, int mapW, int mapH) {
        width = viewW;
        height = viewH;
        mapWidth = mapW;
        mapHeight = mapH;
    }

    public void follow(Player unit) {
        target = unit;
    }

    // Wanted origin on one axis: the unit centred, clamped to the map.
    private static int aim(int pos, int view, int map) {
        int v = pos - view / 2;
        if (v > map - view) {
            v = map - view;
        }
        return v < 0 ? 0 : v;
    }

    private int aimX() {
        return null == target ? x : aim(target.getStat((byte) 25), width, mapWidth);
    }

    private int aimY() {
        return null == target ? y : aim(target.getStat((byte) 26) - target.getStat((byte) 1) / 2, height, mapHeight);
    }

    private static int step(int from, int to, int speed) {
        if (speed <= 0 || Math.abs(to - from) <= speed) {
            return to;
        }
        return from + (to > from ? speed : -speed);
    }

    /**
     * Moves towards the followed unit and recomputes the origin; a shake jitters it. A glide
     * ends on arrival, after which the camera sticks to its unit again.
     */
    public void refresh() {
        x = step(x, aimX(), glideSpeed);
        y = step(y, aimY(), glideSpeed);
        if (!isMoving()) {
            glideSpeed = 0;
        }
        origin[0] = x;
        origin[1] = y;
        if (shakeFrames > 0) {
            shakeFrames--;
            origin[0] += (shakeFrames & 1) == 0 ? 3 : -3;
            origin[1] += (shakeFrames & 2) == 0 ? 2 : -2;
        }
        if (null != target) {
            offsetX = target.getStat((byte) 25) - origin[0];
        }
    }

    // Jumps to the followed unit at once and stops a shake.
    public void reset() {
        x = aimX();
        y = aimY();
        shakeFrames = 0;
        refresh();
    }

    // Map coordinates of the view's top-left corner.
    public int[] getOrigin() {
        return origin;
    }

    public boolean isMoving() {
        return x != aimX() || y != aimY();
    }

    public void shake() {
        shakeFrames = 8;
    }
}
