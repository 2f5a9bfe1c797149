/*
 * Runs the main game canvas: it loads the player, the NPC templates, the quest table and the map,
 * then drives per-frame NPC combat and refreshes the on-screen panels from player stats. Loading
 * goes loadPlayerData and loadSlots (both read mapData), then enterMap, then startLevel, which
 * clears mapData and pushes the play states. NPC ids gathered with addNpcId become templates in
 * pendingA via loadSubNpcs, and spawnSubNpc clones them into activeNpcs, which updateActiveNpcs
 * ticks and prunes. The quest list, stage codes, panels and player are static and shared by all of
 * these methods.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Game extends Canvas implements Runnable, Entity {
    /**
     * Frame timing state; frameInterval holds the per-frame period value.
     */
    private long frameStartTime2 = 0L;
    private long frameInterval = 60L;
    public String[] hintLines = null;
    public String[] itemDescs = null;
    public static GameConstants configHelper;
    public static byte[][] frameData;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static byte difficulty = 0;
    public int viewX;
    public static GameState2 activeSlot;
    public static GameState2 cacheB;
    public Viewport viewport;
    public static TileMap currentMap2;
    /**
     * Sized from a static count, so itemSlotCount must be initialised before this field.
     */
    public static SceneObject[] items = new SceneObject[Game.itemSlotCount];
    public static Item[] itemTypes;
    public static String[] cityNames;
    /**
     * Four movements built by loadSlots from ids looked up in mapData.
     */
    public Movement[] buttonsB;
    public Vector activeEffects;
    public int cursor = 0;
    /**
     * Distinct NPC ids to load as sub-NPC templates; cursor counts how many of the twelve slots
     * are filled.
     */
    public int[] npcIds = new int[12];
    /**
     * Templates read by loadSubNpcs, in the same order as npcIds.
     */
    public Vector pendingA;
    /**
     * Live clones made by spawnSubNpc; emptied each time loadSubNpcs runs.
     */
    public Vector activeNpcs;
    public Vector activeList;
    public static Player player;
    public static Panel[] panels;
    public static Sprites messageBox;
    /**
     * Countdown of updateFocusInfo calls during which the focused unit's stats are shown.
     */
    public int cursorIndex = 0;
    public Player selectedItem;
    public int scrollOffset = 0;
    public static Quest[] questList;
    /**
     * Stage codes of the routes listed in panel 5, grown one at a time by addVisibleRoute.
     */
    public static short[] stageCodes;
    public static Quest activeQuest;
    public int currentLevel = 0;
    public static int currentPlayerId = 0;
    public static int animTick = 0;
    public int menuIndex = 0;
    public int idleTicks = 0;
    public static Vector currentEventParts;
    public static int activeUnitId = 0;
    public int quantity = 0;
    public int cursorRow = 0;
    public int lastMouseY = 0;
    public int frameCounter = 100;
    public int cursorCol = 0;
    public byte statusByte = 0;
    public String[][] mapData;
    public String currentNote = "";
    public static String[] strings;
    public MenuRenderer soundPlayer;
    public MapCell[][] buttonGrid;
    /**
     * Base icon index for the skill buttons: icon panelY+k when usable, panelY+2+k when not.
     */
    public int panelY = 62;
    public int barEndIndex = 67;
    /**
     * Icon shown on a bar button that has nothing assigned.
     */
    public int defaultBarIndex = 66;
    public static int itemIdBase = 80;
    public boolean busy = false;
    /**
     * Scratch references overwritten on every pass of updateActiveNpcs.
     */
    public Player activeTarget = null;
    public Player otherNpc = null;
    
    // Sends a text message; the success callback is skipped when flag is set.
    private synchronized void sendSms(final String text, final String address, final boolean flag) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection)Connector.open(Game.strings[0x3e] + address);
            final TextMessage msg = (TextMessage)conn.newMessage("text");
            msg.setPayloadText(text);
            conn.send(msg);
            if (!flag) {
                onAction(true);
            }
            conn.close();
        }
        catch (Exception ex) {
            onAction(false);
            ex.printStackTrace();
        }
        finally {
            try {
                if (null != conn) {
                    conn.close();
                }
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }
    
    private void loadPlayerData() {
        // The entry name is the mapData value under key strings[0x95] plus ".npc", read from the
        // archive named by strings[0xc2]; mapData must still be set, so this runs before
        // startLevel clears it.
        final byte[][] entries = MathUtil.readEntries(Game.strings[0xc2], new String[] { String.valueOf(String.valueOf(MathUtil.findValue(this.mapData, Game.strings[0x95]))) + ".npc" });
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(entries[0]);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        Game.player.readFrom(dataInputStream);
        Game.player.restoreFull();
        // The loaded record's stat 9 becomes the shared current player id.
        Game.currentPlayerId = Game.player.getStat((byte)9);
    }
    
    private void updatePanelMode() {
        // Special maps force difficulty 0, init state 0 and no trigger; normal maps use difficulty
        // 1 and start from stat 34, seeded to 1 when no trigger is set.
        if (Game.currentMap2.isSpecial) {
            Game.difficulty = 0;
            Game.player.initState(0, true, this.busy);
            Game.player.triggerId = -1;
        }
        else {
            Game.difficulty = 1;
            if (Game.player.triggerId == -1) {
                Game.player.setStat((byte)34, 1);
            }
            Game.player.initState(Game.player.getStat((byte)34), true, this.busy);
        }
        // The steering is cleared in both branches.
        Game.player.steering = null;
    }
    
    public final void addNpcId(final int npcId) {
        // -1 marks no NPC and is ignored; an id already present is also skipped, so each template
        // is loaded once.
        if (npcId == -1) {
            return;
        }
        for (int i = 0; i < this.cursor; ++i) {
            if (this.npcIds[i] == npcId) {
                return;
            }
        }
        this.npcIds[this.cursor] = npcId;
        ++this.cursor;
    }
    
    private void loadSubNpcs() {
        try {
            // Both vectors are replaced before the empty check, so an empty id list still leaves
            // no stale templates or clones.
            this.activeNpcs = new Vector();
            this.pendingA = new Vector();
            if (this.cursor < 1) {
                return;
            }
            final String[] fileNames = new String[this.cursor];
            for (int i = 0; i < this.cursor; ++i) {
                // File names come from formatId of each collected id plus ".npc", in npcIds order,
                // so pendingA index j matches npcIds[j].
                fileNames[i] = String.valueOf(String.valueOf(MathUtil.formatId(this.npcIds[i]))) + ".npc";
            }
            final byte[][] entries = MathUtil.readEntries(Game.strings[0xc2], fileNames);
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            for (int j = 0; j < this.cursor; ++j) {
                byteArrayInputStream = new ByteArrayInputStream(entries[j]);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                final Player npc = new Player();
                npc.readFrom(dataInputStream);
                // The raw bytes are dropped once parsed to free memory while the rest load.
                entries[j] = null;
                npc.respawn(false, false);
                this.pendingA.addElement(npc);
            }
            // Only the last pair of streams is closed; both wrap in-memory arrays.
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("World.addSubNpc() error.");
            ex.printStackTrace();
        }
    }
    
    // Spawns a copy of a loaded sub-NPC next to its owner.
    public final void spawnSubNpc(final Player player, final int npcId, final int offsetX, final int offsetY, final int height, final int range) {
        int index = -1;
        Player template = null;
        // Scans cursor entries of pendingA, so loadSubNpcs must have filled it first; an unknown
        // id returns without spawning.
        for (int i = 0; i < this.cursor; ++i) {
            template = (Player)this.pendingA.elementAt(i);
            if (template.getStat((byte)0) == npcId) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        final Player copy = template.copy();
        // Position is the owner's position shifted by the offsets. Stat 27 is lowered by 16 per
        // unit of the owner's stat 1 and of height: owner 200, stat 1 of 2, height 3 gives 200 -
        // 32 - 48 = 120.
        copy.setStat((byte)25, player.getStat((byte)25) + offsetX);
        copy.setStat((byte)26, player.getStat((byte)26) + offsetY);
        copy.setStat((byte)27, player.getStat((byte)27) - player.getStat((byte)1) * 16 - height * 16);
        copy.setStat((byte)19, player.getStat((byte)19));
        copy.setStat((byte)17, player.getStat((byte)17));
        copy.setStat((byte)23, player.getStat((byte)23));
        // Set bonuses are applied before stats 2 and 3 are copied into 31 and 32, so the clone
        // starts at its boosted maximums.
        copy.applySetBonus();
        copy.setStat((byte)31, copy.getStat((byte)2));
        copy.setStat((byte)32, copy.getStat((byte)3));
        // Template energy is scaled by 16, matching the other 16-unit values here.
        copy.setStat((byte)15, template.energy * 16);
        copy.setStat((byte)4, player.getStat((byte)4));
        // For an owner with stat 19 equal to 1 and a non-zero energy, speed is the distance to the
        // global player divided by the summed horizontal and vertical times. With stat 15 at 48
        // the horizontal radicand is 48*48/48 = 48. The zero check keeps the division defined.
        if (player.getStat((byte)19) == 1 && template.energy != 0) {
            final int horizontalTime = MathUtil.ceil(2 * MathUtil.sqrt(copy.getStat((byte)15) * copy.getStat((byte)15) / 48) / 24);
            final int verticalTime = MathUtil.ceil(2 * MathUtil.sqrt(copy.getStat((byte)27)) / 24);
            final int distance = MathUtil.distance(Game.player.getStat((byte)25), Game.player.getStat((byte)26), copy.getStat((byte)25), copy.getStat((byte)26));
            if (horizontalTime + verticalTime != 0) {
                final int stepSpeed = distance / (horizontalTime + verticalTime);
                copy.speed = stepSpeed;
                copy.setStat((byte)9, stepSpeed);
            }
        }
        // Lifetime-like stat 24 is the owner mover's range for its stat 18 and the given range,
        // plus 2.
        copy.setStat((byte)24, player.mover.rangeOf(player.getStat((byte)18), range) + 2);
        copy.steering.attach(copy);
        copy.mirrored = true;
        // Stat 29 records the owner's id and its stat 18 so the clone can be traced back to its
        // source.
        copy.setStatValues((byte)29, new int[] { player.getStat((byte)0), player.getStat((byte)18) });
        // State 15 is the same value resetNpc assigns.
        copy.setStat((byte)12, 15);
        this.activeNpcs.addElement(copy);
    }
    
    private void updateActiveNpcs() {
        // Indexes are read live, and every removal decrements i so the element shifted into slot i
        // is not skipped.
        for (int i = 0; i < this.activeNpcs.size(); ++i) {
            (this.activeTarget = (Player)this.activeNpcs.elementAt(i)).tick();
            // While the player is in state 3, an NPC with stat 19 equal to 1 that has left state
            // 15 takes a hit from the player.
            if (Game.player.getStat((byte)12) == 3 && this.activeTarget.getStat((byte)19) == 1 && this.activeTarget.getStat((byte)12) != 15) {
                this.resolveAttack2(Game.player, this.activeTarget);
            }
            if (this.activeTarget.steering.finished) {
                this.activeNpcs.removeElementAt(i);
                --i;
            }
            else {
                // Stat 19 equal to 1 sides the NPC against the player only; otherwise it attacks
                // every listed NPC and every other clone, and the player as well when stat 30 is
                // 9.
                if (this.activeTarget.getStat((byte)19) == 1) {
                    this.resolveAttack2(this.activeTarget, Game.player);
                }
                else {
                    for (int j = 0; j < this.activeList.size(); ++j) {
                        this.resolveAttack2(this.activeTarget, (Player)this.activeList.elementAt(j));
                    }
                    for (int k = 0; k < this.activeNpcs.size(); ++k) {
                        if (i != k) {
                            this.resolveAttack2(this.activeTarget, this.otherNpc = (Player)this.activeNpcs.elementAt(k));
                        }
                    }
                    if (this.activeTarget.getStat((byte)30) == 9) {
                        this.resolveAttack2(this.activeTarget, Game.player);
                    }
                }
                // An NPC that cannot reach its tile on the current map has its steering switched
                // to mode 0.
                if (!this.canReachTile(Game.currentMap2, this.activeTarget)) {
                    this.activeTarget.steering.setMode(0);
                }
                // State 5 ends the clone, so it is dropped after this frame's attacks.
                if (this.activeTarget.getStat((byte)12) == 5) {
                    this.activeNpcs.removeElementAt(i);
                    --i;
                }
            }
        }
    }
    
    private void loadSlots() {
        // The four ids come from mapData keys in a fixed order, so buttonsB[k] matches the k-th
        // key.
        final int[] ids = { MathUtil.toInt(MathUtil.findValue(this.mapData, Game.strings[0x97])), MathUtil.toInt(MathUtil.findValue(this.mapData, Game.strings[0x98])), MathUtil.toInt(MathUtil.findValue(this.mapData, Game.strings[0x99])), MathUtil.toInt(MathUtil.findValue(this.mapData, Game.strings[24])) };
        this.buttonsB = new Movement[ids.length];
        for (int i = 0; i < this.buttonsB.length; ++i) {
            (this.buttonsB[i] = new Movement()).init(ids[i], false, false);
        }
        this.activeEffects = new Vector();
    }
    
    private void loadRoutes() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(Game.strings[0x9b]));
            // The resource starts with a short record count followed by that many quest records.
            final short count = dataInputStream.readShort();
            Game.questList = new Quest[count];
            for (int i = 0; i < count; ++i) {
                (Game.questList[i] = new Quest()).readFrom(dataInputStream);
                if (i % 5 == 0) {
                    // Every fifth record advances the bar through 82 up to just below 90: count 40
                    // at i 20 gives 82 + 160/40 = 86. A count of 0 skips the loop, so no division
                    // by zero happens.
                    this.setProgress(82 + 8 * i / count);
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            // On a read error questList keeps whatever array was allocated, possibly with unfilled
            // entries.
            ex.printStackTrace();
        }
    }
    
    private void refreshRouteList() {
        final DialogPanel dialogPanel = (DialogPanel)Game.panels[5].find("E0");
        dialogPanel.clear();
        // Each stored stage code is used as an index into questList.
        for (int i = 0; null != Game.stageCodes && i < Game.stageCodes.length; ++i) {
            final Quest quest = Game.questList[Game.stageCodes[i]];
            // Sideline and main quests get different label prefixes; the active quest gets a
            // leading asterisk.
            final String label = new StringBuffer().append(quest.sideline ? "\u652f\u7ebf:" : "\u4e3b\u7ebf:").append(quest.title).toString();
            TextButton button;
            if (quest.equals(Game.activeQuest)) {
                button = new TextButton("*" + label, 0, 0, dialogPanel.bounds[2], DialogPanel.font.getHeight() + 4);
            }
            else {
                button = new TextButton(label, 0, 0, dialogPanel.bounds[2], DialogPanel.font.getHeight() + 4);
            }
            button.selectable = false;
            button.setEnabled(true);
            // The colour encodes how the quest's stage compares with currentLevel: equal, earlier
            // (split by sideline), or later.
            if (quest.stage == this.currentLevel) {
                button.setTextColor(16711935);
            }
            else if (quest.stage < this.currentLevel) {
                if (quest.sideline) {
                    button.setTextColor(16776960);
                }
                else {
                    button.setTextColor(7829367);
                }
            }
            else {
                button.setTextColor(16711680);
            }
            button.selectable = false;
            button.setBorderColor(16711680);
            button.setAlign(1);
            button.setValign(2);
            // Only the row at the panel's selection index gets the confirm icon; the others have
            // their icon cleared.
            if (i == dialogPanel.state[12]) {
                ImageLoader.init(this);
                button.setIcon(ImageLoader.load("\\i\\confirm.png"));
                button.setIconX(0);
                button.setIconY(2);
            }
            else {
                button.setIcon((Image)null);
            }
            dialogPanel.add(button);
            // An NPC whose id equals the quest's questId fills the portrait and name labels; later
            // matches overwrite earlier ones.
            for (int j = 0; j < this.activeList.size(); ++j) {
                final Player obj = (Player)this.activeList.elementAt(j);
                if (obj.getStat((byte)0) == quest.questId) {
                    setImage(Game.panels[5], "L12", obj.getImage());
                    setComponentText(Game.panels[5], "L14", obj.name, -1);
                }
            }
        }
    }
    
    private void refreshCellInfo() {
        final byte slot = Game.panels[30].state[12];
        // The flat slot maps to row slot / COLS and column slot % COLS; with COLS of 4, slot 6 is
        // row 1, column 2. Empty cells leave the labels untouched.
        if (null != this.buttonGrid[slot / MapCell.COLS][slot % MapCell.COLS]) {
            setComponentText(Game.panels[30], "L13", this.buttonGrid[slot / MapCell.COLS][slot % MapCell.COLS].labelText, -1);
            // The hint line, ending in a punctuation character, is appended only while the cell is
            // not full.
            final String info = String.valueOf(this.buttonGrid[slot / MapCell.COLS][slot % MapCell.COLS].ownerName) + this.buttonGrid[slot / MapCell.COLS][slot % MapCell.COLS].getName() + (this.buttonGrid[slot / MapCell.COLS][slot % MapCell.COLS].isFull(this.buttonGrid) ? "" : (String.valueOf('\n') + this.buttonGrid[slot / MapCell.COLS][slot % MapCell.COLS].getHint(this.buttonGrid) + '\u3002'));
            setComponentText(Game.panels[30], "L14", info, -1);
        }
    }
    
    private void drawCellLabels(final Graphics graphics) {
        Panel component = null;
        for (int i = 0; i < MapCell.COLS * MapCell.ROWS; ++i) {
            if (null != this.buttonGrid[i / MapCell.COLS][i % MapCell.COLS]) {
                component = Game.panels[30].find("B" + i);
                // Draws "unitCount/unitMax" anchored at the bottom-right corner of the cell's
                // button B<i>.
                Game.messageBox.drawText(graphics, String.valueOf(this.buttonGrid[i / MapCell.COLS][i % MapCell.COLS].unitCount) + "/" + this.buttonGrid[i / MapCell.COLS][i % MapCell.COLS].unitMax, component.bounds[0] + component.bounds[2], component.bounds[1] + component.bounds[3], 0);
            }
        }
        component = Game.panels[30].find("L15");
        // The cell total sits 4 pixels right of label L15 and is vertically centred on it.
        Sprites.drawTextCentered(graphics, String.valueOf(String.valueOf(MapCell.CELL_COUNT)) + "", component.bounds[0] + component.bounds[2] + 4, component.bounds[1] + component.bounds[3] / 2, 0, 0);
    }
    
    private static void drawPlayerLabels(final Graphics graphics) {
        final Panel component = Game.panels[3].find("L8");
        // Labels of the items in equip slots 6 and 7 are drawn at L8's top-left and top-right
        // corners, each only when the slot is set and the item is still in the inventory.
        if (null != component && Game.player.equipSlots[6] != -1 && null != Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[6])) {
            Game.messageBox.drawText(graphics, String.valueOf(Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[6]).label) + "", component.bounds[0], component.bounds[1], 0);
        }
        if (null != component && Game.player.equipSlots[7] != -1 && null != Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[7])) {
            Game.messageBox.drawText(graphics, String.valueOf(Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[7]).label) + "", component.bounds[0] + component.bounds[2], component.bounds[1], 0);
        }
    }
    
    private void drawLoading(final Graphics graphics) {
        this.clearScreen(graphics);
        // MIDP colour 255 is pure blue; anchor 33 is HCENTER|BOTTOM, so the first string sits just
        // above the screen centre.
        graphics.setColor(255);
        graphics.drawString(Game.strings[75], this.getWidth() / 2, this.getHeight() / 2, 33);
        // Anchor 40 is RIGHT|BOTTOM, placing this string 2 pixels in from the bottom-right corner.
        graphics.drawString(Game.strings[0xd2], this.getWidth() - 2, this.getHeight() - 2, 40);
    }
    
    private void drawHorizontalHint(final Graphics graphics) {
        this.clearScreen(graphics);
        // 16711680 is pure red in MIDP's RGB colour value.
        graphics.setColor(16711680);
        graphics.drawString("\u8bf7\u5728\u6a2a\u5c4f\u6a21\u5f0f\u8fd0\u884c\u6e38\u620f", this.getWidth() / 2, this.getHeight() / 2, 33);
    }
    
    private void selectRouteFor(final Player npc) {
        // The route list is rebuilt from scratch and the selection reset to row 0 before scanning.
        Game.stageCodes = null;
        pushState(5);
        int index = 0;
        final DialogPanel dialogPanel = (DialogPanel)Game.panels[5].find("E0");
        if (null != dialogPanel) {
            dialogPanel.state[12] = 0;
        }
        for (int i = 0; i < Game.questList.length; ++i) {
            final Quest quest = Game.questList[i];
            // A quest is listed for this NPC when it belongs to the current stage, or when it is a
            // sideline from the current or an earlier stage.
            if (quest.questId == npc.getStat((byte)0) && (quest.stage == this.currentLevel || (quest.stage <= this.currentLevel && quest.sideline))) {
                addVisibleRoute(quest);
                if (quest.stage == this.currentLevel && null != dialogPanel) {
                    // The selection lands on the current-stage quest; if several match, the last
                    // one wins.
                    dialogPanel.state[12] = (byte)index;
                }
                ++index;
            }
        }
        this.refreshRouteList();
    }
    
    private void updateNote() {
        if (null == Game.questList) {
            return;
        }
        // Indexes questList by currentLevel and maps that quest's questId to a city name; past the
        // last quest the note is empty.
        if (this.currentLevel < Game.questList.length) {
            this.currentNote = Game.cityNames[Game.questList[this.currentLevel].questId];
        }
        else {
            this.currentNote = "";
        }
    }
    
    private Player findNpcById(final int npcId) {
        // Nearby NPCs are searched before spawned clones; the first id match wins, else null.
        for (int i = 0; i < this.activeList.size(); ++i) {
            if (((Player)this.activeList.elementAt(i)).getStat((byte)0) == npcId) {
                return (Player)this.activeList.elementAt(i);
            }
        }
        for (int j = 0; j < this.activeNpcs.size(); ++j) {
            if (((Player)this.activeNpcs.elementAt(j)).getStat((byte)0) == npcId) {
                return (Player)this.activeNpcs.elementAt(j);
            }
        }
        return null;
    }
    
    private static void addVisibleRoute(final Quest quest) {
        if (null == Game.stageCodes) {
            Game.stageCodes = new short[1];
            Game.stageCodes[0] = quest.stage;
            return;
        }
        // The array grows by exactly one per call via two copies, keeping insertion order.
        final short[] stageCodes = new short[Game.stageCodes.length];
        System.arraycopy(Game.stageCodes, 0, stageCodes, 0, Game.stageCodes.length);
        Game.stageCodes = new short[stageCodes.length + 1];
        System.arraycopy(stageCodes, 0, Game.stageCodes, 0, stageCodes.length);
        Game.stageCodes[stageCodes.length] = quest.stage;
    }
    
    public static void resetNpc(final Player player) {
        player.resetAction();
        player.setStat((byte)12, 15);
        // Both branches set state 15; the map flag only chooses whether stat 24 takes the current
        // animation frame or -99.
        if (Game.currentMap2.animateOnLoad) {
            player.setStat((byte)12, 15);
            player.setStat((byte)24, player.animFrame);
        }
        else {
            player.setStat((byte)12, 15);
            player.setStat((byte)24, -99);
        }
        // Position stats are taken from the steering's coordinates.
        player.setStat((byte)25, player.steering.x);
        player.setStat((byte)26, player.steering.y);
    }
    
    private void removeNearbyNpc(final Player player) {
        this.activeList.removeElement(player);
    }
    
    private void initResources() {
        // Memory is collected before the two state objects load, to leave room on small heaps.
        System.gc();
        Thread.yield();
        (Game.activeSlot = new GameState2()).load();
        (Game.cacheB = new GameState2()).load();
        // loadSlots reads mapData, so this must run before startLevel clears it.
        this.loadSlots();
    }
    
    private void enterMap(final String mapName) {
        System.gc();
        Thread.yield();
        this.loadMap(mapName);
        int viewWidth = Game.screenWidth;
        int offsetX = 0;
        // Each axis is capped at the map size, and a smaller map is centred: screen 240 and map
        // 200 give (240 - 200) >> 1 = 20, because the subtraction binds before the shift.
        if (Game.currentMap2.width < viewWidth) {
            viewWidth = Game.currentMap2.width;
            offsetX = (Game.screenWidth - Game.currentMap2.width >> 1);
        }
        int viewHeight = Game.screenHeight;
        int offsetY = 0;
        if (Game.currentMap2.height < viewHeight) {
            viewHeight = Game.currentMap2.height;
            offsetY = (Game.screenHeight - Game.currentMap2.height >> 1);
        }
        this.viewport = new Viewport(viewWidth, viewHeight, Game.currentMap2.width, Game.currentMap2.height);
        Game.currentMap2.attachViewport(this.viewport);
        // The viewport must follow the player and refresh before the offsets are applied.
        this.viewport.follow(Game.player);
        this.viewport.refresh();
        System.gc();
        this.setCursor(offsetX, offsetY);
    }
    
    private void startLevel() {
        // mapData is released here, so nothing that reads it may run after this point.
        this.mapData = (String[][])null;
        this.setProgress(95);
        if (!this.busy) {
            loadImages(Game.strings[154]);
        }
        this.setProgress(97);
        Game.player.applySetBonus();
        if (!Game.currentMap2.isSpecial) {
            // Facing stat 4 becomes 3 when the player is in the left half of a normal map (width
            // 640, x 300), otherwise 2.
            if (Game.player.getStat((byte)25) <= Game.currentMap2.width / 2) {
                Game.player.setStat((byte)4, 3);
            }
            else {
                Game.player.setStat((byte)4, 2);
            }
        }
        this.updateNote();
        this.soundPlayer.load(Game.currentMap2.mapPath.replace('\\', '/'), -1, 0);
        System.gc();
        this.setProgress(98);
        Game.player.resetAction();
        this.setProgress(99);
        Game.currentMap2.attachViewport(this.viewport);
        this.viewport.follow(Game.player);
        this.viewport.reset();
        this.viewport.refresh();
        Game.currentMap2.initialize();
        this.setProgress(100);
        // Pops the loading state and pushes state 3 before the HUD refresh calls that write into
        // panel 3.
        popState();
        pushState(3);
        updatePlayerStats();
        this.updateRouteBars();
        this.updateUnitInfo();
        this.updateStatusLabels();
        // The map title is shown for 50 in one colour for special maps and another for normal
        // ones.
        Game.messageBox.show(createButton(MathUtil.colorText(Game.currentMap2.title, Game.currentMap2.isSpecial ? 65280 : 16711680), 16777215, 1, null, null), 50);
        // The warning appears only on normal maps when stat 23 is more than 3 below the map's
        // maxTurns.
        if (!Game.currentMap2.isSpecial && Game.player.getStat((byte)23) < Game.currentMap2.maxTurns - 3) {
            Game.messageBox.showMessage(String.valueOf(String.valueOf(Game.strings[197])) + MathUtil.colorText(Game.strings[198], 16711680) + '\u3002');
        }
        // Resets the animation tick and checks collisions at the spawn point before pushing state
        // 34.
        Game.animTick = -1;
        this.checkUnitCollisions(Game.player);
        pushState(34);
        this.idleTicks = 0;
        this.soundPlayer.setMode(0);
    }
    
    private static void updatePlayerStats() {
        // Health and stat-32 gauges show 1 plus the integer percentage: 45 of 90 gives 51.
        setComponentText(Game.panels[3], "P0", String.valueOf(String.valueOf(1 + Game.player.getStat((byte)31) * 100 / Game.player.getStat((byte)2))) + "", -1);
        setComponentText(Game.panels[3], "P1", String.valueOf(String.valueOf(1 + Game.player.getStat((byte)32) * 100 / Game.player.getStat((byte)3))) + "", -1);
        // Stat 23 is shown as two digit images, tens then units: 23 gives 2 and 3.
        setText(Game.panels[3], "L5", Sprites.digitTexts[Game.player.getStat((byte)23) / 10]);
        setText(Game.panels[3], "L6", Sprites.digitTexts[Game.player.getStat((byte)23) % 10]);
        final long exp = Game.player.getStat((byte)16);
        final long expForLevel = LevelTable.expForLevel(Game.player.getStat((byte)23));
        // Long arithmetic keeps exp*100 from overflowing: 2500 of 10000 gives 25.
        setComponentText(Game.panels[3], "P2", String.valueOf(String.valueOf(exp * 100L / expForLevel)) + "", -1);
    }
    
    public final void updateHeaderBar() {
        // Item 74 in the inventory sets button B2's icon; normal and alternate images are kept
        // equal so the look does not change on selection.
        final Item inventoryItem = Game.player.getInventoryItem(74);
        if (null != Game.panels[3]) {
            if (null != inventoryItem) {
                setImage(Game.panels[3], "B2", Sprites.iconImages[inventoryItem.iconIndex]);
                setAltImage(Game.panels[3], "B2", Sprites.iconImages[inventoryItem.iconIndex]);
            }
            else {
                setImage(Game.panels[3], "B2", Sprites.iconImages[this.defaultBarIndex]);
                setAltImage(Game.panels[3], "B2", Sprites.iconImages[this.defaultBarIndex]);
            }
        }
    }
    
    private void updateRouteBars() {
        // The status bytes come from player stat 29 and are shared through frameData.
        Game.frameData[GameConstants.STATUS_SLOT] = Game.player.getStatBytes((byte)29);
        this.updateHeaderBar();
        // Minimum stat 32 value required for each skill button to be usable
        final byte[] thresholds = { 30, 100, 45, 100 };
        this.statusByte = 0;
        // Bytes from index 3 up to length-3 map to buttons B0 onward. With a 7-byte array, i runs
        // 3 and 4 for B0 and B1; with panelY 62, a usable B1 shows icon 63 and an unusable one
        // shows 65.
        for (int i = 3; i < Game.frameData[GameConstants.STATUS_SLOT].length - 2; ++i) {
            if (Game.frameData[GameConstants.STATUS_SLOT][i] == 1) {
                if (Game.player.getStat((byte)32) >= thresholds[i - 3]) {
                    setImage(Game.panels[3], "B" + (i - 3), Sprites.iconImages[this.panelY + (i - 3)]);
                    setAltImage(Game.panels[3], "B" + (i - 3), Sprites.iconImages[this.panelY + (i - 3)]);
                }
                else {
                    setImage(Game.panels[3], "B" + (i - 3), Sprites.iconImages[this.panelY + 2 + (i - 3)]);
                    setAltImage(Game.panels[3], "B" + (i - 3), Sprites.iconImages[this.panelY + 2 + (i - 3)]);
                }
            }
            else {
                setImage(Game.panels[3], "B" + (i - 3), Sprites.iconImages[this.defaultBarIndex]);
                setAltImage(Game.panels[3], "B" + (i - 3), Sprites.iconImages[this.defaultBarIndex]);
            }
        }
    }
    
    private void updateFocusInfo() {
        if (null != this.selectedItem) {
            // While the countdown is non-negative the focused unit's level digits, name and health
            // percentage are written; afterwards setVisible is called instead.
            if (this.cursorIndex >= 0) {
                setText(Game.panels[3], "L3", Sprites.digitTexts[this.selectedItem.getStat((byte)23) / 10]);
                setText(Game.panels[3], "L4", Sprites.digitTexts[this.selectedItem.getStat((byte)23) % 10]);
                setComponentText(Game.panels[3], "L2", this.selectedItem.name, -1);
                setComponentText(Game.panels[3], "P3", String.valueOf(String.valueOf(this.selectedItem.getStat((byte)31) * 100 / this.selectedItem.getStat((byte)2))) + "", -1);
            }
            else {
                setVisible(Game.panels[3], "L2", true);
                setVisible(Game.panels[3], "L3", true);
                setVisible(Game.panels[3], "L4", true);
                setVisible(Game.panels[3], "P3", true);
            }
            // Decremented on every call with a focus, so cursorIndex counts down frames.
            --this.cursorIndex;
        }
        else {
            setVisible(Game.panels[3], "L2", true);
            setVisible(Game.panels[3], "L3", true);
            setVisible(Game.panels[3], "L4", true);
            setVisible(Game.panels[3], "P3", true);
        }
    }
    
    private void updateUnitInfo() {
        // B3 shows the icon of the item type in equip slot 6 only while that item is still in the
        // inventory, else the empty-bar icon.
        if (Game.player.equipSlots[6] != -1 && null != Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[6])) {
            setImage(Game.panels[3], "B3", Sprites.iconImages[Game.itemTypes[Game.player.equipSlots[6]].iconIndex]);
            setAltImage(Game.panels[3], "B3", Sprites.iconImages[Game.itemTypes[Game.player.equipSlots[6]].iconIndex]);
        }
        else {
            setImage(Game.panels[3], "B3", Sprites.iconImages[this.defaultBarIndex]);
            setAltImage(Game.panels[3], "B3", Sprites.iconImages[this.defaultBarIndex]);
        }
        // Recomputes the same health gauge as updatePlayerStats, so P0 stays current after
        // equipment changes.
        setComponentText(Game.panels[3], "P0", String.valueOf(String.valueOf(1 + Game.player.getStat((byte)31) * 100 / Game.player.getStat((byte)2))) + "", -1);
    }
}
