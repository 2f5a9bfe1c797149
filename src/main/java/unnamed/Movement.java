package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The animated model of a unit, an effect, a map mover or the cut scene. It plays one action
 * slot of its Model at a time: counter is the frame inside the slot and timer the ticks
 * spent on it. Time only passes in update; a slot that does not loop ends on its last frame and
 * clears busy.
 */
public final class Movement {

    public int animId; // model id
    public int sceneIndex = -1, animationSet = -1; // index of the model in Game.models
    public int type, bankIndex, textIndex;
    public int posX, posY;
    public int slot; // slot being played; setting it restarts that slot on the next update
    public int counter, timer;
    public boolean busy;
    public boolean actionHandled; // the hit of the current attack was already dealt
    private int shown = -1; // slot that counter and timer belong to
    private int next = -1; // slot queued to follow the current one

    /**
     * Loads model id once per map into Game.models (models missing from the archive stay empty).
     * With cache the model's images are decoded now, otherwise by Game.loadImages later.
     */
    public void load(int id, boolean flip, boolean cache) {
        animId = id;
        sceneIndex = -1;
        // The cut scene loads before any map has made the caches.
        if (null == Game.modelCache) {
            (Game.modelCache = new ImageCache()).init();
        }
        for (int i = 0; i < Model.count; i++) {
            if (null != Game.models[i] && Game.models[i].id == id && Game.models[i].flip == flip) {
                sceneIndex = i;
            }
        }
        Model set;
        if (sceneIndex < 0) {
            set = new Model(id, flip);
            try {
                byte[] data = MathUtil.readEntries(Game.strings[156], new String[] { MathUtil.padNumber(id) + ".mov" })[0];
                if (null == data) {
                    System.out.println("no model " + id);
                } else {
                    set.read(new DataInputStream(new ByteArrayInputStream(data)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Model.count == Game.models.length) {
                Model[] a = new Model[Model.count * 2];
                System.arraycopy(Game.models, 0, a, 0, Model.count);
                Game.models = a;
            }
            Game.models[sceneIndex = Model.count++] = set;
        }
        set = Game.models[sceneIndex];
        set.bind();
        animationSet = sceneIndex;
        type = set.type;
        bankIndex = set.bankIndex;
        textIndex = set.textIndex;
        if (cache) {
            decode(set);
        }
        reset();
        shown = -1;
    }

    // Decodes the model's images that Game.modelCache does not hold yet.
    private static void decode(Model set) {
        try {
            ImageCache c = Game.modelCache;
            for (int i = 0; i < set.images.length; i++) {
                int k = set.images[i];
                if (null == c.images[k]) {
                    byte[] b = MathUtil.readEntries(Game.strings[154], new String[] { c.names[k] })[0];
                    c.images[k] = Image.createImage(b, 0, b.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Model set() {
        return sceneIndex < 0 || sceneIndex >= Model.count ? null : Game.models[sceneIndex];
    }

    public Movement copy() {
        Movement m = new Movement();
        m.animId = animId;
        m.sceneIndex = sceneIndex;
        m.animationSet = animationSet;
        m.type = type;
        m.bankIndex = bankIndex;
        m.textIndex = textIndex;
        m.posX = posX;
        m.posY = posY;
        m.slot = slot;
        return m;
    }

    // Starts slot i from its first frame.
    public void play(int i) {
        slot = shown = i;
        counter = timer = 0;
        busy = true;
        actionHandled = false;
        next = -1;
    }

    // Queues slot i to follow the current action (combo follow-ups).
    public void queue(int i) {
        next = i;
    }

    // Stops the current action where it is.
    public void reset() {
        shown = slot;
        counter = timer = 0;
        busy = false;
        actionHandled = false;
        next = -1;
    }

    /**
     * Advances one tick when animate is set. Returns whether the action still runs: false once
     * a slot that does not loop has shown its last frame and no slot is queued after it.
     */
    public boolean update(boolean animate) {
        Model s = set();
        if (null == s || slot < 0 || slot >= s.frames.length || s.frames[slot].length == 0) {
            busy = false;
            return false;
        }
        if (slot != shown) {
            play(slot);
        }
        if (busy && animate && ++timer >= s.frames[slot][counter * 4 + 3]) {
            timer = 0;
            if (++counter >= s.frames[slot].length / 4) {
                if (next >= 0) {
                    play(next);
                } else if ((s.modes[slot] & 1) != 0) {
                    counter = 0;
                } else {
                    counter--;
                    busy = false;
                }
            }
        }
        return busy;
    }

    // Action id being played, or -1.
    public int currentAction() {
        Model s = set();
        return null == s || slot < 0 || slot >= s.actions.length ? -1 : s.actions[slot];
    }

    // Ticks from the start of an action to the start of its frame k (all of it when k is past the end).
    public int rangeOf(int action, int k) {
        Model s = set();
        int i = null == s ? -1 : s.slotOf(action);
        int t = 0;
        for (int j = 0; i >= 0 && j < k && j * 4 < s.frames[i].length; j++) {
            t += s.frames[i][j * 4 + 3];
        }
        return t;
    }

    public int actionLength(int action) {
        return rangeOf(action, Integer.MAX_VALUE / 4);
    }

    private short[] box(int k, boolean mirror) {
        Model s = set();
        if (null == s) {
            return new short[4];
        }
        short[] b = new short[4];
        System.arraycopy(s.boxes, k * 4, b, 0, 4);
        if (mirror && slot >= 0 && slot < s.modes.length && (s.modes[slot] & 2) != 0) {
            b[0] = (short) -(b[0] + b[2]);
        }
        return b;
    }

    // Feet box {offX, offY, w, h}: tile collision and touching.
    public short[] box() {
        return box(0, false);
    }

    // Body box: what attacks hit.
    public short[] bounds() {
        return box(1, false);
    }

    // Attack box, facing the way the current action is drawn.
    public short[] attackBox() {
        return box(2, true);
    }

    /**
     * Draws the current frame with the anchor point at (x, y) lifted by z; an airborne unit
     * also gets a shadow on the ground at (x, y).
     */
    public void draw(Graphics g, int x, int y, int z, boolean air) {
        Model s = set();
        if (air) {
            g.setColor(0x202020);
            g.fillArc(x - 8, y - 3, 16, 6, 0, 360);
        }
        if (null == s || slot < 0 || slot >= s.frames.length || counter * 4 >= s.frames[slot].length) {
            return;
        }
        short[] f = s.frames[slot];
        int r = f[counter * 4] * 5;
        if (r < 0 || r >= s.regions.length) {
            return;
        }
        Image image = Game.modelCache.getImage(s.images[s.regions[r]]);
        if (null == image) {
            return;
        }
        int w = s.regions[r + 3];
        if ((s.modes[slot] & 2) != 0) {
            g.drawRegion(image, s.regions[r + 1], s.regions[r + 2], w, s.regions[r + 4], 2, x - f[counter * 4 + 1] - w, y + z + f[counter * 4 + 2], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, s.regions[r + 1], s.regions[r + 2], w, s.regions[r + 4], 0, x + f[counter * 4 + 1], y + z + f[counter * 4 + 2], Graphics.TOP | Graphics.LEFT);
        }
    }
}
