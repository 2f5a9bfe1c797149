/*
 * Keeps the game's save data, loads tile maps and runs the item-upgrade screen, all on static
 * state shared across the class. Save data lives in frameData, one byte row per record, and each
 * row is written through configHelper at record number saveSlot * recordsPerSlot + row + 1; the
 * last mapSlotCount rows hold per-map sprite records, mirrored in mapData2. openSaveStore must run
 * before loadSaveData, and loadSaveData before applySaveData. loadMap reads a binary map resource
 * into currentMap2 and rebuilds sprites from mapData2 when a saved record exists. showItem,
 * showItemDetails and tryUpgrade drive panel 17 while the player upgrades items.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, Entity {

    private long g_gametime = 60L;
    public static GameConstants configHelper;
    /**
     * The rows are indexed by the GameConstants record constants; only the save methods below copy
     * them into the store.
     */
    public static byte[][] frameData; // save data buffer
    public static int screenWidth = 0;
    public static GameState2 state0;
    public static GameState2 cacheB;
    public static TileMap currentMap2;
    public static Item[] itemTypes;
    public static AiScript[] itemEntries;
    public Movement[] buttonsA;
    public Movement currentMap;
    public Vector activeEffects;
    public Vector activeList; // sprites of the current map
    public static Player player;
    public static Panel[] panels;
    public int scrollOffset = 0;
    public int currentLevel = 0;
    public int layerIndex = 0;
    public static int activeUnitId = 0;
    public int menuIndex = 0;
    public Item craftTarget;
    public Item currentItem;
    public int cursorCol = 0;
    public static String[][] menuTable;
    public String[] categoryNames = null;
    /**
     * Indexed by item and material rarity in showItemDetails, so a rarity must lie between 0 and
     * 4.
     */
    public static int[] colorPalette = {16777215, 16623902, 65340, 13369548, 16711680};
    public static String[] strings;
    public SoundPlayer soundPlayer;
    private boolean altLabelEnabled = true;
    public MapCell[][] buttonGrid;
    public int panelY = 62;
    public boolean m_mutexInstanceFlag = false;
    /**
     * The index is the map's index text minus one. A null row, or one whose first byte is 0, makes
     * loadMap take NPCs from the map file instead.
     */
    public static byte[][] mapData2 = new byte[GameConstants.mapSlotCount][]; // saved dynamic NPC data per map

    /**
     * Returns false when the panel has no child with this id, so callers can tell a missing
     * component from a set one.
     */
    private static boolean setText(Panel panel, String id, String text) {
        Panel child = panel.findChild(id);
        if (null != child) {
            child.setText(text);
            return true;
        }
        return false;
    }

    /**
     * The child is hidden and attributes[12] reset before the comparison, so both happen even when
     * the image is unchanged; setImage runs only when the image differs.
     */
    private static boolean setImage(Panel panel, String id, Image image) {
        Panel child = panel.findChild(id);
        if (null != child) {
            child.visible = false;
            child.attributes[12] = 0;
            if (null != child.getImage(0) && child.getImage(0).equals(image)) {
                return true;
            }
            child.setImage(image);
            return true;
        }
        return false;
    }

    private static boolean setVisible(Panel panel, String id, boolean visible) {
        Panel child = panel.findChild(id);
        if (null != child) {
            child.visible = visible;
            return true;
        }
        return false;
    }

    /**
     * Unlike setImage, attributes[12] is reset only when the second image actually changes.
     */
    private static boolean setAltImage(Panel panel, String id, Image image) {
        Panel child = panel.findChild(id);
        if (null != child) {
            child.visible = false;
            if (null != child.getImage(1) && child.getImage(1).equals(image)) {
                return true;
            }
            child.attributes[12] = 0;
            child.setActiveImage(image);
            return true;
        }
        return false;
    }

    /**
     * Every save and load method goes through configHelper, so this must run first.
     */
    private static void openSaveStore() {
        configHelper = new GameConstants("xyj2");
    }

    /**
     * Row layout: byte 0 stat 23, int at 1 stat 33, int at 5 stat 16, byte 9 level of the item in
     * equipSlots[0] (1 if not held), byte 10 currentLevel, bytes 16-18 forced to 1, int at 27
     * scrollOffset, bytes from 31 equipped ids minus 100. Because bytes 16-18 are overwritten
     * here, calling this after saveOptions resets those option bytes in the buffer.
     */
    private void savePlayer() {
        setSaveByte(GameConstants.playerRecord, 0, (byte) player.getStat((byte) 23));
        MathUtil.putInt(player.getStat((byte) 33), frameData[GameConstants.playerRecord], 1);
        MathUtil.putInt(player.getStat((byte) 16), frameData[GameConstants.playerRecord], 5);
        for (int i = 0; i < player.equipSlots.length; i++) {
            // Ids are shifted by 100 to fit a signed byte: id 105 is stored as 5, an empty slot of
            // -1 as -101, and applySaveData adds 100 back. Only ids from -28 to 227 round-trip.
            setSaveByte(GameConstants.playerRecord, 31 + i, (byte) (player.equipSlots[i] - 100)); // equipped items
        }
        Item item = Player.findItemByType(player.getInventory(), player.equipSlots[0]);
        byte b1 = 1;
        if (null != item) {
            b1 = (byte) item.getLevel();
        }
        setSaveByte(GameConstants.playerRecord, 9, b1);
        setSaveByte(GameConstants.playerRecord, 10, (byte) currentLevel);
        setSaveByte(GameConstants.playerRecord, 16, (byte) 1);
        setSaveByte(GameConstants.playerRecord, 17, (byte) 1);
        setSaveByte(GameConstants.playerRecord, 18, (byte) 1);
        // applySaveData reads this int back and also mirrors it into stat 28.
        MathUtil.putInt(scrollOffset, frameData[GameConstants.playerRecord], 27);
        configHelper.writeRecord(GameConstants.saveSlot * GameConstants.recordsPerSlot + GameConstants.playerRecord + 1, frameData[GameConstants.playerRecord]);
    }

    /**
     * Writes the settings row exactly as it stands in frameData.
     */
    private static void saveSettings() {
        configHelper.writeRecord(GameConstants.saveSlot * GameConstants.recordsPerSlot + GameConstants.settingsRecord + 1, frameData[GameConstants.settingsRecord]);
    }

    /**
     * The grid is flattened row-major from slotGridOffset: with 3 columns, cell (1,2) lands at
     * offset +5. Empty cells are stored as -1, which applySlots skips. With no grid, only the
     * existing row is rewritten.
     */
    private void saveSlots() {
        if (buttonGrid != null) {
            frameData[GameConstants.slotsRecord][GameConstants.slotRowOffset] = MapCell.selectedRow;
            frameData[GameConstants.slotsRecord][GameConstants.slotColOffset] = MapCell.selectedCol;
            for (int i = 0; i < buttonGrid.length; i++) {
                for (int j = 0; j < buttonGrid[i].length; j++) {
                    if (null != buttonGrid[i][j]) {
                        frameData[GameConstants.slotsRecord][GameConstants.slotGridOffset + i * buttonGrid[i].length + j] = buttonGrid[i][j].state;
                    } else {
                        frameData[GameConstants.slotsRecord][GameConstants.slotGridOffset + i * buttonGrid[i].length + j] = -1;
                    }
                }
            }
        }

        configHelper.writeRecord(GameConstants.saveSlot * GameConstants.recordsPerSlot + GameConstants.slotsRecord + 1, frameData[GameConstants.slotsRecord]);
    }

    private void saveItems() {
        // The row is replaced by a fresh encoding, so its length follows the current inventory
        // size.
        frameData[GameConstants.itemsRecord] = encodeItems(player.getInventory());
        configHelper.writeRecord(GameConstants.saveSlot * GameConstants.recordsPerSlot + GameConstants.itemsRecord + 1, frameData[GameConstants.itemsRecord]);
    }

    private static void saveFlags() {
        configHelper.writeRecord(GameConstants.saveSlot * GameConstants.recordsPerSlot + GameConstants.flagsRecord + 1, frameData[GameConstants.flagsRecord]);
    }

    private static void saveOrder() {
        // The row is replaced by stat 29's bytes; applySaveData passes this row back through
        // setStatBytes.
        frameData[GameConstants.orderRecord] = player.getStatBytes((byte) 29);
        configHelper.writeRecord(GameConstants.saveSlot * GameConstants.recordsPerSlot + GameConstants.orderRecord + 1, frameData[GameConstants.orderRecord]);
    }

    private static void saveExtra() {
        configHelper.writeRecord(GameConstants.saveSlot * GameConstants.recordsPerSlot + GameConstants.extraRecord + 1, frameData[GameConstants.extraRecord]);
    }

    /**
     * Stores the two sound settings and the alternate-label flag in bytes 16-18 of the player row,
     * then writes the whole row.
     */
    private void saveOptions() {
        setSaveByte(GameConstants.playerRecord, 16, (byte) soundPlayer.getSetting(0));
        setSaveByte(GameConstants.playerRecord, 17, altLabelEnabled ? (byte) 1 : (byte) 0);
        setSaveByte(GameConstants.playerRecord, 18, (byte) soundPlayer.getSetting(1));
        configHelper.writeRecord(GameConstants.saveSlot * GameConstants.recordsPerSlot + GameConstants.playerRecord + 1, frameData[GameConstants.playerRecord]);
    }

    // Layout: count - 100, then (id - 100, count) per item
    private static byte[] encodeItems(Item[] inventory) {
        // Storing the count minus 100 lets an empty or null inventory encode as -100; two items
        // encode as -98. applySaveData adds 100 back. Each stack count must fit a signed byte.
        int c = 0;
        byte[] dataA;
        if (null != inventory) {
            dataA = new byte[(c = inventory.length) * 2 + 1];
            for (int i = 0; i < c; i++) {
                dataA[i * 2 + 1] = (byte) (player.getInventory()[i].id - 100);
                dataA[i * 2 + 2] = (byte) player.getInventory()[i].count;
            }
        } else {
            dataA = new byte[1];
        }
        dataA[0] = (byte) (c - 100);
        return dataA;
    }

    /**
     * Fills bytes 11, 12-13 and 14-15 of the player row, the same fields setMapInfo fills from the
     * current map and position.
     */
    private void setHeaderValues(byte b1, int qty0, int qty1) {
        setSaveByte(GameConstants.playerRecord, 11, b1);
        MathUtil.putShort(qty0, frameData[GameConstants.playerRecord], 12);
        MathUtil.putShort(qty1, frameData[GameConstants.playerRecord], 14);
    }

    private void setMapInfo(String areaName) {
        // three digits after the last '/' of the map path
        String areaShort = areaName.substring(areaName.lastIndexOf(47) + 1, areaName.lastIndexOf(47) + 1 + 3);
        setSaveByte(GameConstants.playerRecord, 11, (byte) MathUtil.parseInt(areaShort));
        // Stats 25 and 26 are stored as shorts, so values outside the short range do not
        // round-trip.
        MathUtil.putShort(player.getStat((byte) 25), frameData[GameConstants.playerRecord], 12);
        MathUtil.putShort(player.getStat((byte) 26), frameData[GameConstants.playerRecord], 14);
    }

    // Builds the save data of the current map's sprites
    private byte[] buildMapRecord() {
        int count = activeList.size();
        int mapFullIndex = MathUtil.parseInt(currentMap2.getIndexText()) - 1;
        byte[] buffer = new byte[1024];
        int bytePos = 0;
        buffer[bytePos++] = (byte) count;
        for (int n = 0; n < count; n++) {
            // Every element of activeList must be a Player, or the cast throws.
            Player mover = (Player) activeList.elementAt(n);
            buffer[bytePos++] = (byte) mover.getStat((byte) 0);
            buffer[bytePos++] = (byte) mover.getStat((byte) 12);
            if (mover.getStat((byte) 30) == 4) {
            }
            // Positions are saved as whole tiles, so on reload they snap to tile centres: x 100
            // with 16-pixel tiles is saved as tile 6 and restored as 6 * 16 + 8 = 104.
            buffer[bytePos++] = (byte) (mover.getStat((byte) 25) / TileMap.tileWidth); // tile X
            buffer[bytePos++] = (byte) (mover.getStat((byte) 26) / TileMap.tileHeight); // tile Y
            buffer[bytePos++] = (byte) mover.inventory.length;
            for (int h = 0; h < mover.inventory.length; h++) {
                // The first value of each pair is shifted down by 127, and loadMap adds 127 back.
                buffer[bytePos++] = (byte) (mover.inventory[h][0] - 127);
                buffer[bytePos++] = mover.inventory[h][1];
            }
        }
        if (mapFullIndex < mapData2.length) {
            mapData2[mapFullIndex] = new byte[bytePos];
            System.arraycopy(buffer, 0, mapData2[mapFullIndex], 0, mapData2[mapFullIndex].length);
            return mapData2[mapFullIndex];
        }
        return null;
    }

    /**
     * Uses the same bound as buildMapRecord, so the record passed to writeRecord is never null.
     * Record number = saveSlot * recordsPerSlot + mapRecordBase + map index + 1.
     */
    private void saveMapRecord() {
        int number0;
        if ((number0 = MathUtil.parseInt(currentMap2.getIndexText()) - 1) < mapData2.length) {
            configHelper.writeRecord(GameConstants.saveSlot * GameConstants.recordsPerSlot + GameConstants.mapRecordBase + number0 + 1, buildMapRecord());
        }
    }

    // Default records for a new game
    public static byte[][] createDefaultSave() {
        long timestamp = System.currentTimeMillis();
        byte[][] save = {{-1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, -1, 0, 0, 0, 0, 50, 1, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                -101, -101, -101, -101, -101, -68, -101, -101}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {-99, -100, 1}, {0, 1, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1},
                {1, 1}, {1, 1}, {1, 1}};
        // The creation time fills bytes 19-26 of the player row as a long, just below the int at
        // 27.
        MathUtil.putLong(timestamp, save[0], 19);
        frameData = null;
        frameData = new byte[GameConstants.recordCount][];
        for (int i = 0; i < save.length; i++) {
            frameData[i] = new byte[save[i].length];
            // Each default row is copied into its own array, so later writes through setSaveByte
            // never touch the literal table.
            System.arraycopy(save[i], 0, frameData[i], 0, frameData[i].length);
        }
        frameData[GameConstants.flagsRecord] = new byte[5 + menuTable.length];
        for (int i = 0; i < GameConstants.flagsRecord; i++) {
            frameData[GameConstants.flagsRecord][i] = 0;
        }
        frameData[GameConstants.flagsRecord][1] = 1;
        // The extra record is 200 zero bytes.
        frameData[GameConstants.extraRecord] = new byte[200];
        for (int i = 0; i < 200; i++) {
            frameData[GameConstants.extraRecord][i] = 0;
        }
        mapData2 = new byte[GameConstants.mapSlotCount][];
        // Every map row starts as one 0 byte, the "no saved sprites" marker.
        for (int i = GameConstants.recordCount - GameConstants.mapSlotCount; i < GameConstants.recordCount; i++) {
            frameData[i] = new byte[1];
            frameData[i][0] = 0;
        }
        return frameData;
    }

    /**
     * A player row of length 1 is taken to mean an empty store: defaults are built and all rows
     * written at once, and mapData2 stays all null. Otherwise the map rows are copied into
     * mapData2.
     */
    private static void loadSaveData() {
        frameData = configHelper.readAll();
        if (frameData[GameConstants.playerRecord].length == 1) {
            createDefaultSave();
            configHelper.writeAll(frameData);
            return;
        }
        for (int i = 0; i < GameConstants.mapSlotCount; i++) {
            mapData2[i] = new byte[frameData[i + GameConstants.recordCount - GameConstants.mapSlotCount].length];
            System.arraycopy(frameData[i + GameConstants.recordCount - GameConstants.mapSlotCount], 0, mapData2[i], 0, mapData2[i].length);
        }
    }

    /**
     * Reverses savePlayer: the equip ids and item count get the 100 offset back, and stat 14
     * receives currentLevel while stat 13 is set to -1. buttonGrid must exist, because applySlots
     * dereferences it.
     */
    private void applySaveData() {
        player.setStat((byte) 23, frameData[GameConstants.playerRecord][0]);
        player.setStat((byte) 33, MathUtil.getInt(frameData[GameConstants.playerRecord], 1));
        player.setStat((byte) 16, MathUtil.getInt(frameData[GameConstants.playerRecord], 5));
        scrollOffset = MathUtil.getInt(frameData[GameConstants.playerRecord], 27);
        player.setStat((byte) 28, scrollOffset);
        for (int i = 0; i < player.equipSlots.length; i++) {
            player.equipSlots[i] = frameData[GameConstants.playerRecord][31 + i] + 100;
        }
        currentLevel = frameData[GameConstants.playerRecord][10];
        player.setStat((byte) 13, -1);
        player.setStat((byte) 14, currentLevel);
        // A stored count of -98 gives 2 items; each pair is the itemTypes index minus 100 and the
        // stack count.
        int count = frameData[GameConstants.itemsRecord][0] + 100;
        // The inventory is cleared first, so addItem rebuilds it from the saved pairs alone.
        player.inventory = null;
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                Item bagItem = Item.withCount(itemTypes[frameData[GameConstants.itemsRecord][0 + i * 2 + 1] + 100], (short) frameData[GameConstants.itemsRecord][0 + i * 2 + 2]);
                player.addItem(bagItem, 2);
            }
        }
        applySlots();
        player.setStatBytes((byte) 29, frameData[GameConstants.orderRecord]);
        for (int i = 0; i < GameConstants.mapSlotCount; i++) {
            mapData2[i] = new byte[frameData[i + GameConstants.recordCount - GameConstants.mapSlotCount].length];
            System.arraycopy(frameData[i + GameConstants.recordCount - GameConstants.mapSlotCount], 0, mapData2[i], 0, mapData2[i].length);
        }
    }

    /**
     * The offsets follow the current grid shape, so a grid whose size differs from the one that
     * was saved reads other cells. Each restored cell is refreshed after its state changes.
     */
    private void applySlots() {
        MapCell.selectedRow = frameData[GameConstants.slotsRecord][GameConstants.slotRowOffset];
        MapCell.selectedCol = frameData[GameConstants.slotsRecord][GameConstants.slotColOffset];
        for (int j = 0; j < buttonGrid.length; j++) {
            for (int k = 0; k < buttonGrid[j].length; k++) {
                if (frameData[GameConstants.slotsRecord][GameConstants.slotGridOffset + j * buttonGrid[j].length + k] != -1
                        && buttonGrid[j][k] != null) {
                    buttonGrid[j][k].state = frameData[GameConstants.slotsRecord][GameConstants.slotGridOffset + j * buttonGrid[j].length + k];
                    buttonGrid[j][k].refresh();
                }
            }
        }
    }

    /**
     * Changes the buffer only; nothing is persisted until the matching save method calls
     * writeRecord.
     */
    private static void setSaveByte(int row, int column, byte value) {
        frameData[row][column] = value;
    }

    // Shows the item that the given one upgrades to
    private void showItem(Item itemD) {
        // A nextId of -1 means the item has no upgrade: the details are cleared and strings[107]
        // is shown. A null item shows strings[108].
        if (null != itemD) {
            byte itemId;
            if ((itemId = itemD.nextId) == -1) {
                currentItem = null;
                showItemDetails(currentItem);
                showInfo(strings[107]);
                return;
            }
            currentItem = Item.copyOf(itemTypes[itemId]);
            showItemDetails(currentItem);
            // The preview image name is strings[174] + the item category + strings[161], read from
            // the pack named by strings[173].
            byte[][] imageData = MathUtil.loadPackedFiles(strings[173],
                    new String[] { new StringBuffer().append(strings[174]).append(currentItem.category).append(strings[161]).toString() });
            setImage((Form) panels[17], "L13",
                    Image.createImage(imageData[0], 0, imageData[0].length));
        } else {
            showInfo(strings[108]);
        }
    }

    // Shows the item's name, level and the materials its upgrade needs
    private void showItemDetails(Item item) {
        // The material list is cleared and rebuilt on each call, so old rows never remain.
        cursorCol = 0;
        Form panel = (Form) panels[17];
        if (null != item) {
            setComponentText(panel, "L15",
                    new StringBuffer().append(categoryNames[item.category]).append(":").append(item.getLevel()).append("级 ").append(item.name)
                    .toString(), colorPalette[item.rarity]);
            DialogPanel dialog = (DialogPanel) panel.findChild("E0");
            dialog.clearItems();
            for (int i = 0; i < item.materials.length; i++) {
                Item material = itemTypes[item.materials[i][0]];
                Item owned = Player.findItemByType(player.getInventory(), material.id);
                TextButton textButton;
                // Money rows show only the amount required; other rows show owned/required, e.g.
                // owning 3 of 5 gives the name followed by "3/5".
                if (material.id == 111) { // money
                    textButton = new TextButton(new StringBuffer().append(material.name).append("").append(item.materials[i][1]).toString(), 0, 0,
                            dialog.bounds[2], 22);
                } else {
                    textButton = new TextButton(new StringBuffer().append(material.name).append(null == owned ? 0 : (int) owned.count).append("/")
                            .append(item.materials[i][1]).toString(), 0, 0, dialog.bounds[2], 22);
                }
                textButton.focused = false;
                textButton.setOffsetX(0);
                textButton.setShape(2);
                textButton.setImage(Sprites.icons[material.iconIndex]);
                textButton.setActiveImage(Sprites.icons[material.iconIndex]);
                textButton.setEnabled(true);
                textButton.setTextColor(colorPalette[material.rarity]);
                dialog.addItem(textButton);
            }
        } else {
            setComponentText(panel, "L15", "", -1);
            cursorCol = 0;
        }
        // The money icon is set even when no item is shown.
        setImage(panels[17], "L19", Sprites.icons[itemTypes[111].iconIndex]);
    }

    /**
     * Each image is decoded and its raw bytes dropped before the next, so only one decoded buffer
     * is freed at a time after gc.
     */
    private static void loadImages(String from) {
        String[] names = new String[cacheB.count];
        for (int i = 0; i < names.length; i++) {
            names[i] = cacheB.names[i];
        }
        byte[][] data = MathUtil.loadPackedFiles(from, names);
        for (int i = 0; i < names.length; i++) {
            Image image = Image.createImage(data[i], 0, data[i].length);
            data[i] = null;
            System.gc();
            cacheB.images[i] = image;
        }
    }

    /**
     * The stream is read strictly in order: header, tilesets, layers, NPCs, movers, events, tail.
     * Any exception is printed and leaves currentMap2 partly built. Progress runs from 13 up to
     * 41.
     */
    private void loadMap(String mapPath) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(mapPath));
            currentMap2 = new TileMap();
            currentMap2.path = mapPath;
            activeList = null;
            in.readByte(); // format id
            in.readByte(); // version
            currentMap2.name = in.readUTF();
            currentMap2.layerCount = in.readByte();
            currentMap2.layerAlpha = new byte[currentMap2.layerCount];
            TileMap.rows = in.readShort();
            TileMap.columns = in.readShort();
            TileMap.tileWidth = in.readByte();
            TileMap.tileHeight = in.readByte();
            currentMap2.tiles = new short[currentMap2.layerCount][TileMap.rows][TileMap.columns];
            // Map pixel size comes from the static tile sizes, e.g. 40 columns of 16-pixel tiles
            // give 640.
            currentMap2.pixelWidth = TileMap.columns * TileMap.tileWidth;
            currentMap2.pixelHeight = TileMap.rows * TileMap.tileHeight;
            currentMap2.clampCamera = in.readBoolean();
            currentMap2.allowExit = in.readBoolean();
            setProgress(13);

            // tilesets
            in.readShort();
            short tilesetCount = in.readShort();
            currentMap2.tilesetNames = new String[tilesetCount];
            for (int i = 0; i < tilesetCount; i++) {
                currentMap2.tilesetNames[i] = in.readUTF();
            }
            byte[][] tileData = MathUtil.loadPackedFiles(strings[177], currentMap2.tilesetNames);
            for (int i = 0; i < tilesetCount; i++) {
                // Tilesets already registered in state0 are not decoded again. The tile count is
                // (width / tileWidth) * (height / tileHeight): a 256 by 128 image with 16-pixel
                // tiles gives 16 * 8 = 128.
                if (state0.indexOf(currentMap2.tilesetNames[i]) < 0) {
                    Image image = Image.createImage(tileData[i], 0, tileData[i].length);
                    tileData[i] = null;
                    state0.register(currentMap2.tilesetNames[i], image.getWidth() / TileMap.tileWidth * (image.getHeight() / TileMap.tileHeight));
                    state0.addTiles(image, TileMap.tileWidth, TileMap.tileHeight);
                } else {
                    tileData[i] = null;
                }
                // Progress is interpolated over the loop: with 4 tilesets, i = 2 gives 13 + 6 =
                // 19.
                setProgress(13 + 12 * i / tilesetCount);
            }
            setProgress(25);

            // layers
            for (int i = 0; i < currentMap2.layerCount; i++) {
                in.readShort();
                currentMap2.layerAlpha[i] = in.readByte();
                for (int j = 0; j < TileMap.rows; j++) {
                    for (int k = 0; k < TileMap.columns; k++) {
                        currentMap2.tiles[i][j][k] = in.readShort();
                    }
                }
                setProgress(25 + 5 * i / currentMap2.layerCount);
            }
            setProgress(30);

            // NPCs: taken from the saved map record if there is one, else from the map file
            short npcCount;
            String[] eveStrings = new String[npcCount = in.readShort()];
            int[][] mapEvents = new int[npcCount][2];
            int mapFullIndex = MathUtil.parseInt(currentMap2.getIndexText()) - 1;
            byte[][][] dNpcState;
            // A saved record wins over the file, but the file's NPC entries (three shorts each)
            // are still read so the stream stays aligned for the movers.
            if (null != mapData2[mapFullIndex] && mapData2[mapFullIndex][0] != 0) {
                for (int m3 = 0; m3 < npcCount; m3++) {
                    in.readShort();
                    in.readShort();
                    in.readShort();
                }
                eveStrings = new String[mapData2[mapFullIndex][0]];
                mapEvents = new int[mapData2[mapFullIndex][0]][2];
                byte[] bytes = new byte[mapData2[mapFullIndex][0]];
                dNpcState = new byte[mapData2[mapFullIndex][0]][][];
                // o walks the record: after the four fixed bytes it sits on the pair count n, then
                // skips 2n + 1. Starting at 1 with n = 2, the next entry starts at 5 + 5 = 10.
                int o = 1;
                for (int k3 = 0; k3 < mapData2[mapFullIndex][0]; k3++) {
                    eveStrings[k3] = new StringBuffer().append(MathUtil.padNumber(mapData2[mapFullIndex][o])).append(".npc").toString();
                    bytes[k3] = mapData2[mapFullIndex][o + 1];
                    // NPCs are placed at tile centres: tile 6 with 16-pixel tiles gives 104.
                    mapEvents[k3][0] = mapData2[mapFullIndex][o + 2] * TileMap.tileWidth + TileMap.tileWidth / 2;
                    mapEvents[k3][1] = mapData2[mapFullIndex][o + 3] * TileMap.tileHeight + TileMap.tileHeight / 2;
                    o += 4;
                    dNpcState[k3] = new byte[mapData2[mapFullIndex][o]][2];
                    for (int l = 0; l < mapData2[mapFullIndex][o]; l++) {
                        dNpcState[k3][l][0] = (byte) (mapData2[mapFullIndex][o + 1 + l * 2] + 127);
                        dNpcState[k3][l][1] = mapData2[mapFullIndex][o + 2 + l * 2];
                    }
                    o = o + mapData2[mapFullIndex][o] * 2 + 1;
                    setProgress(30 + 5 * k3 / npcCount);
                }
            } else {
                // Passed to loadHeroes as null when there is no saved state.
                dNpcState = null;
                for (int k3 = 0; k3 < npcCount; k3++) {
                    eveStrings[k3] = new StringBuffer().append(MathUtil.padNumber(in.readShort())).append(".npc").toString();
                    mapEvents[k3][0] = in.readShort() * TileMap.tileWidth + TileMap.tileWidth / 2;
                    mapEvents[k3][1] = in.readShort() * TileMap.tileHeight + TileMap.tileHeight / 2;
                    setProgress(30 + 5 * k3 / npcCount);
                }
            }
            setProgress(35);

            // movers; a mover whose id was already loaded is copied
            short moverCount = in.readShort();
            buttonsA = new Movement[moverCount];
            for (int k3 = 0; k3 < moverCount; k3++) {
                short moverId = in.readShort();
                int csid = -1;
                // A linear search over earlier movers: a repeated id is copied from the first
                // match instead of loaded again.
                for (int l = 0; l < k3; l++) {
                    if (buttonsA[l].id == moverId) {
                        csid = l;
                        break;
                    }
                }
                if (csid != -1) {
                    buttonsA[k3] = buttonsA[csid].copy();
                } else {
                    buttonsA[k3] = new Movement();
                    buttonsA[k3].load(moverId, false, m_mutexInstanceFlag);
                    buttonsA[k3].id = moverId;
                }
                // Movers are offset differently from NPCs: tile 2 with 16-pixel tiles gives x 48
                // and y 56.
                buttonsA[k3].x = in.readShort() * TileMap.tileWidth + TileMap.tileWidth;
                buttonsA[k3].y = in.readShort() * TileMap.tileHeight + TileMap.tileHeight + TileMap.tileHeight / 2;
                setProgress(36 + 4 * k3 / moverCount);
            }
            setProgress(40);

            // events
            short eventCount;
            String[] eventNames = new String[eventCount = in.readShort()];
            int[][] eventCoords = new int[eventCount][2];
            for (int k3 = 0; k3 < eventCount; k3++) {
                eventNames[k3] = new StringBuffer().append(MathUtil.padNumber(in.readShort())).append(".eve").toString();
                // Events sit at the top-left corner of their tile, not its centre.
                eventCoords[k3][0] = in.readShort() * TileMap.tileWidth;
                eventCoords[k3][1] = in.readShort() * TileMap.tileHeight;
                setProgress(40 + 1 * k3 / eventCount);
            }
            currentMap2.tailText = in.readUTF();
            currentMap2.tailFlag = in.readByte();
            currentMap2.tailMode = in.readByte();

            in.close();

            // Runs only after the stream is closed; heroes, sub-NPCs and event sprites are then
            // built in this order.
            updatePanelMode();
            loadHeroes(eveStrings, mapEvents, dNpcState);
            loadSubNpcs();
            loadSprites(eventNames, eventCoords);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Buttons are half the screen wide and 20 high, so screenWidth must be set first or the width
     * is 0.
     */
    private static TextButton createButton(String label, int color, int shape, Image defaultImage, Image activeImage) {
        TextButton button = new TextButton(label, 0, 0, screenWidth / 2, 20);
        button.focused = false;
        button.setTextColor(color);
        button.setEnabled(true);
        button.setPaddingX(0);
        button.setPaddingY(1);
        button.setImage(defaultImage);
        button.setActiveImage(activeImage);
        button.setShape(shape);
        return button;
    }

    /**
     * Returns false for an empty list. activeList is set to null at the start of loadMap, and
     * calling this while it is null throws.
     */
    public final boolean hasPetOfType(int type) {
        for (int i = 0; i < activeList.size(); i++) {
            Player p = (Player) activeList.elementAt(i);
            if (p.mover.type == type) {
                return true;
            }
        }
        return false;
    }

    // Returns 0 on success, 1 + index of the first missing material, or -1 if the item cannot be upgraded
    private int tryUpgrade(Player player2, Item aitem) {
        // All materials are checked before any is removed, so a shortfall leaves the inventory
        // untouched. Example: materials {111, 500} and {120, 3} with stat 33 at 400 return 1;
        // enough money but only 2 of type 120 returns 2.
        int inner = 0;
        if (aitem.checkUpgrade(player2) == 0) {
            int length;
            Item[] required = new Item[length = aitem.materials.length];
            for (int i = 0; i < length; i++) {
                Item owned = Player.findItemByType(player2.inventory, aitem.materials[i][0]);
                if (aitem.materials[i][0] == 111) { // money
                    // Money is checked against the field player's stat 33, not player2.
                    if (player.getStat((byte) 33) < aitem.materials[i][1]) {
                        return 1 + i;
                    }
                    required[i] = Item.withCount(itemTypes[0], aitem.materials[i][1]);
                } else {
                    if (null == owned) {
                        return 1 + i;
                    }
                    if (owned.count < aitem.materials[i][1]) {
                        return 1 + i;
                    }
                    required[i] = Item.withCount(owned, aitem.materials[i][1]);
                }
            }
            for (int i = 0; i < length; i++) {
                player2.removeItem((short) required[i].id, (int) required[i].count);
            }
            // Slots whose item no longer exists in player2's inventory after removal are cleared
            // to -1.
            for (int i = 0; i < player.equipSlots.length; i++) {
                if (Player.findItemByType(player2.getInventory(), player.equipSlots[i]) == null) {
                    player.equipSlots[i] = -1;
                }
            }
            player2.addItem(aitem, 2);
            player.applyItem(aitem.id, false);
            // With a category-16 target, the target itself is consumed unless the result has
            // category 9, and grid 9 is repopulated. Otherwise the screen closes at the top level
            // or keeps upgrading the new item.
            if (craftTarget.category == 16) {
                if (aitem.category != 9) {
                    player2.removeItem((short) craftTarget.id, 1);
                }
                popState();
                populateGrid(9, player, 0);
            } else if (aitem.nextId == -1) {
                popState();
                showInfo("已经最高级无法升级！");
            } else {
                craftTarget = aitem;
                showItem(aitem);
            }
        } else {
            inner = -1;
        }
        return inner;
    }
}
