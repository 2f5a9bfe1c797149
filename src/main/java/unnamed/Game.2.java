/*
 * Game loads its item, script, text, map-cell, sprite and hero tables from resources into mostly
 * static arrays, reporting load progress as it goes, and then keeps the UI panels filled from that
 * data. Panels are built lazily by screen index in loadScreens and held in the shared panels
 * array, which the fill methods index directly, so a panel must be loaded before its fill method
 * runs. gameState also serves as the index of the panel for the current modal message. frameData
 * rows, picked through GameConstants, hold per-sprite flags, counters and a card-ownership row
 * that applyItems, buildSkillList and updateBonusLabel all read or write.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Main game canvas: loads game data from resources and fills the UI panels.
public final class Game extends Canvas implements Runnable, Entity {
    private long frameInterval = 60L;
    public String[] hintLines = null;
    public String[] itemDescs = null;
    /**
     * Rows are selected by GameConstants indices; the sprite flag row is grown in loadSprites
     * whenever a sprite's flagIndex falls past its end.
     */
    public static byte[][] frameData;
    public static int screenHeight = 0;
    public static TileMap currentMap2;
    public Sprite[] sprites;
    public static Item[] itemTypes;
    /**
     * Filled by loadSkills with one AiScript per record of the resource at strings[184].
     */
    public static AiScript[] itemEntries;
    public static String[] cityNames;
    public Vector activeList;
    public static Player player;
    /**
     * One slot per entry of the path list in loadScreens, filled lazily by screen index; gameState
     * is also used as an index here.
     */
    public static Panel[] panels;
    public static Sprites messageBox;
    public int scrollOffset = 0;
    public static Quest activeQuest;
    /**
     * Set by showInfo and showDialog to the index of the panel they fill (1 or 2), so
     * refreshMessage reads panels[gameState].
     */
    public static int gameState;
    /**
     * Holds only the command of the most recent showDialog call; a later call replaces it.
     */
    public static String pendingCommand;
    public int menuIndex = 0;
    public byte displayMode = -1;
    public int quantity = 0;
    public int cursorRow = 0;
    public int lastMouseY = 0;
    /**
     * Rows from index 2 onward become menu buttons B0, B1 and so on in setupMenuItems; column 1 is
     * the button label and column 2 the bonus text.
     */
    public static String[][] menuTable;
    public String[] categoryNames = null;
    /**
     * Indexed by item quality to colour item names and descriptions, so quality values must stay
     * within 0 to 4.
     */
    public static int[] colorPalette = {16777215, 16623902, 65340, 13369548, 16711680};
    public byte playerLevel = 0;
    /**
     * Set by updateBonusLabel to the selected menuTable row; updateHeader uses it to pick a
     * counter.
     */
    public byte actionType = -2;
    public static String[] strings;
    public static Game instance;
    public MenuRenderer soundPlayer;
    private boolean altLabelEnabled = true;
    public MapCell[][] buttonGrid;
    public int panelY = 62;
    /**
     * Icon index shown in the B4 slot of panels[3] when equip slot 7 holds nothing.
     */
    public int defaultBarIndex = 66;
    /**
     * Subtracted from an item id to get its slot in the card row; for example, id 83 maps to slot
     * 3.
     */
    public static int itemIdBase = 80;
    public boolean busy = false;
    public int blinkTimer = 0;
    public int readPos = 0;

    /**
     * Shows the slot-7 icon only while the item is still in the inventory, because an equipped id
     * with no matching inventory entry falls back to the default icon. The P1 figure is 1 + stat32
     * * 100 / stat3 in integer math; for example, 45 and 90 give 1 + 50 = 51.
     */
    private void updateUnitInfo() {
        updateRouteBars();
        if (player.equipSlots[7] != -1 && null != Player.findItemByType(player.getInventory(), player.equipSlots[7])) {
            setImage(panels[3], "B4", Sprites.icons[itemTypes[player.equipSlots[7]].iconIndex]);
            setAltImage(panels[3], "B4", Sprites.icons[itemTypes[player.equipSlots[7]].iconIndex]);
        } else {
            setImage(panels[3], "B4", Sprites.icons[defaultBarIndex]);
            setAltImage(panels[3], "B4", Sprites.icons[defaultBarIndex]);
        }
        setComponentText(panels[3], "P1", new StringBuffer().append(1 + player.getStat((byte) 32) * 100 / player.getStat((byte) 3)).append("").toString(), -1);
    }

    /**
     * The resource starts with a short record count and is followed by that many Item records read
     * in order. Progress moves from 6 to 8 and is reported only on every 20th record; for example,
     * with count 100, i = 40 reports 120 / 100 + 6 = 7.
     */
    private void loadItems() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(strings[158]));
            int count = dis.readShort();
            itemTypes = new Item[count];
            for (int i = 0; i < count; i++) {
                itemTypes[i] = new Item();
                itemTypes[i].load(dis);
                if (i % 20 == 0) {
                    setProgress((3 * i) / count + 3 + 3);
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same layout as loadItems, a short count followed by records, but reports no
     * progress.
     */
    private void loadSkills() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(strings[184]));
            int count = dis.readShort();
            itemEntries = new AiScript[count];
            for (int i = 0; i < count; i++) {
                itemEntries[i] = new AiScript();
                itemEntries[i].load(dis);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each named entry is parsed as a Sprite and placed at the matching row of positions, so
     * positions needs at least as many rows as names. Progress runs from 60 up to 79.
     */
    private void loadSprites(String[] names, int[][] positions) {
        try {
            if (names.length < 1) {
                return;
            }
            sprites = new Sprite[names.length];
            ByteArrayInputStream stream = null;
            DataInputStream dis = null;
            byte[][] data = MathUtil.loadEntries(strings[199], names);
            for (int i = 0; i < data.length; i++) {
                stream = new ByteArrayInputStream(data[i]);
                dis = new DataInputStream(stream);
                sprites[i] = new Sprite();
                sprites[i].load(dis);
                sprites[i].place(positions[i][0], positions[i][1], TileMap.width, TileMap.height);
                // Grow the flag row so it can hold this sprite's index.
                if (sprites[i].flagIndex >= frameData[GameConstants.spriteFlagRow].length) {
                    // For example, if the row has length 5 and flagIndex is 7, a new array of 8 is
                    // made, the first 5 bytes are copied, and indices 5 to 7 are zero.
                    byte[] newFrames = new byte[sprites[i].flagIndex + 1];
                    System.arraycopy(frameData[GameConstants.spriteFlagRow], 0, newFrames, 0, frameData[GameConstants.spriteFlagRow].length);
                    for (int j = frameData[GameConstants.spriteFlagRow].length; j < newFrames.length; j++) {
                        newFrames[j] = 0;
                    }
                    frameData[GameConstants.spriteFlagRow] = new byte[newFrames.length];
                    System.arraycopy(newFrames, 0, frameData[GameConstants.spriteFlagRow], 0, frameData[GameConstants.spriteFlagRow].length);
                }
                // Uses (i * 20) / data.length + 60, so with 4 sprites the values are 60, 65, 70
                // and 75.
                setProgress(((i * 20) / data.length) + 60);
            }
            dis.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * activeList is replaced before the empty check, so an empty names array still leaves an empty
     * list. When extra is given, its row i becomes hero i's inventory; otherwise the hero is
     * refilled with restoreFull. Progress runs from 41 up to 59.
     */
    private void loadHeroes(String[] names, int[][] positions, byte[][][] extra) {
        try {
            activeList = new Vector();
            if (names.length < 1) {
                return;
            }
            ByteArrayInputStream stream = null;
            DataInputStream dis = null;
            short neededId = -1;
            // Only quests of type 6 or 1 supply a target id; otherwise it stays -1 and matches an
            // inventory entry only if that entry's id is -1.
            if (null != activeQuest && (activeQuest.type == 6 || activeQuest.type == 1)) {
                neededId = activeQuest.targetId;
            }
            byte[][] data = MathUtil.loadEntries(strings[194], names);
            for (int i = 0; i < data.length; i++) {
                stream = new ByteArrayInputStream(data[i]);
                dis = new DataInputStream(stream);
                Player hero = new Player();
                hero.readFrom(dis);
                // Drops the raw bytes once the hero has been parsed, because only the Player
                // object is kept.
                data[i] = null;
                hero.setStat((byte) 25, positions[i][0]);
                hero.setStat((byte) 26, positions[i][1]);
                if (extra != null) {
                    hero.inventory = extra[i];
                } else {
                    hero.restoreFull();
                }
                hero.respawn(false, busy);
                hero.steering.attach(hero);
                // Stat 23 is drawn between the current map's minLevel and maxLevel, so currentMap2
                // must be set before heroes are loaded.
                hero.setStat((byte) 23, MathUtil.randomRange(currentMap2.minLevel, currentMap2.maxLevel));
                hero.applySetBonus();
                // Copies stat 2 into stat 31 after applySetBonus, so the copied value already
                // includes set bonuses.
                hero.setStat((byte) 31, hero.getStat((byte) 2));
                // For heroes whose stat 30 is 4, stat 24 becomes 1 in two cases: the hero carries
                // the quest target id, or the hero carries no item of category 11. Both branches
                // add the hero to activeList.
                if (hero.getStat((byte) 30) == 4) {
                    resetNpc(hero);
                    boolean found = false;
                    for (int j = 0; j < hero.inventory.length; j++) {
                        if (hero.inventory[j][0] == neededId) {
                            hero.setStat((byte) 24, 1);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        boolean hasWeapon = false;
                        for (int j = 0; j < hero.inventory.length; j++) {
                            if (itemTypes[hero.inventory[j][0]].category == 11) {
                                hasWeapon = true;
                            }
                        }
                        if (!hasWeapon) {
                            hero.setStat((byte) 24, 1);
                        }
                    }
                    activeList.addElement(hero);
                } else {
                    activeList.addElement(hero);
                }
                setProgress(((i * 19) / data.length) + 41);
            }
            dis.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a short count and then that many UTF strings into cityNames, in file order.
     */
    private void loadTextTable() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(strings[160]));
            int count = dis.readShort();
            cityNames = new String[count];
            for (int i = 0; i < count; i++) {
                cityNames[i] = dis.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadScreen(int index) {
        loadScreens(new int[]{index});
    }

    /**
     * Each index selects a path from the fixed list, and the panel is loaded from "/ui" plus that
     * path; for example, index 3 loads "/ui/main.uid". Only empty slots are loaded, but the
     * per-index setup below runs on every call, so repeating a call re-applies labels and flags to
     * a panel that is already loaded.
     */
    private static void loadScreens(int[] panelIndices) {
        String[] paths = {"/loading.uid", "/messagebox.uid", "/yesnomsg.uid", "/main.uid", "/dialog.uid", "/selmission.uid",
            "/buygrid.uid", "/auto.uid", "/gamemenu.uid", "/info.uid", "/mission.uid", "/input.uid", "/selbuysale.uid",
            "/dead.uid", "/soundset1.uid", "/msgbuy.uid", "/sms.uid", "/wqsj.uid", "/selweapon.uid", "/help.uid", "/smstip.uid",
            "/loading.uid", "/soundtip.uid", "/sp.uid", "/cp.uid", "/splash.uid", "/mainmenu.uid", "/about.uid", "/loading.uid",
            "/salegrid.uid", "/tianfu.uid", "/selcard.uid", "/loading.uid", "/loading.uid", "/auto.uid", "/auto.uid"
        };
        // The array is sized once to the path count, so indices are valid only from 0 to 35.
        if (null == panels) {
            panels = new Panel[paths.length];
        }
        String[] selected = new String[panelIndices.length];
        for (int i = 0; i < panelIndices.length; i++) {
            selected[i] = paths[panelIndices[i]];
        }
        for (int i = 0; i < panelIndices.length; i++) {
            if (null == panels[panelIndices[i]]) {
                panels[panelIndices[i]] = ImageLoader.getInstance(instance).loadPanel(new StringBuffer().append("/ui").append(selected[i]).toString());
            }
            if (panelIndices[i] == 15) {
                // Panel 15 needs its buttons labelled from menuTable before its layout mode is
                // set.
                setupMenuItems();
                ((Form) panels[panelIndices[i]]).setLayoutMode(2);
            } else if (panelIndices[i] == 3) {
                ((Panel) panels[3].getChild("E0")).visible = false;
                // On the main panel, child E0 is hidden and wrapped as the shared messageBox that
                // applyItems posts item notices to.
                messageBox = new Sprites(panels[3].getChild("E0"));
                ((Form) panels[panelIndices[i]]).closable = false;
                setVisible(panels[3], "B5", true);
                setVisible(panels[3], "B6", true);
            } else if (panelIndices[i] == 27) {
                setComponentText(panels[27], "H0", strings[6], -1);
            } else if (panelIndices[i] == 19) {
                setComponentText(panels[19], "H0", strings[67], -1);
            } else {
                if (panelIndices[i] != 34 && panelIndices[i] != 35) {
                    if (panelIndices[i] == 11) {
                        ((Form) panels[panelIndices[i]]).closable = false;
                    }
                } else {
                    panels[panelIndices[i]].setIcon((Image) null);
                    panels[panelIndices[i]].setFocusIcon((Image) null);
                }
            }
        }
    }

    /**
     * The resource starts with two bytes, the column count and then the row count. Each cell is
     * preceded by a marker byte, and a marker of -1 leaves that cell null with no record to read.
     */
    private void loadMapCells() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(strings[200]));
            int cols = dis.readByte();
            int rows = dis.readByte();
            MapCell.innerSize = rows;
            MapCell.outerSize = cols;
            buttonGrid = new MapCell[cols][rows];
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    if (dis.readByte() != -1) {
                        buttonGrid[i][j] = new MapCell();
                        buttonGrid[i][j].load(dis);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row i of menuTable becomes button B(i-2), labelled with column 1, and its text is set to i
     * so the row can be recovered. State[11] gets the button count; for example, 10 rows give
     * buttons B0 to B7 and a count of 8.
     */
    private static void setupMenuItems() {
        for (int i = 2; i < menuTable.length; i++) {
            for (int j = 0; j < menuTable[i].length; j++) {
                setComponentText(panels[15], new StringBuffer().append("B").append(i - 2).toString(), menuTable[i][1], -1);
                setText(panels[15], new StringBuffer().append("B").append(i - 2).toString(), new StringBuffer().append(i).append("").toString());
            }
        }
        panels[15].state[11] = (byte) (menuTable.length - 2);
    }

    private void updateBonusLabel() {
        if (null == panels[15]) {
            return;
        }
        // Adding 2 undoes the offset used in setupMenuItems, so the selected button maps back to
        // its menuTable row.
        int index = panels[15].state[12] + 2;
        actionType = (byte) index;
        String suffix = "";
        switch (index) {
            default:
                break;
            case 2:
                // Unless the counter equals 64, the label shows twice the counter followed by the
                // row text; for example, a counter of 10 gives "20" plus that text. A counter of
                // 64 shows strings[8] instead.
                if (frameData[GameConstants.counterRow][1] == 64) {
                    setComponentText(panels[15], "L13", strings[8], -1);
                    return;
                }
                setComponentText(panels[15], "L13", new StringBuffer().append(frameData[GameConstants.counterRow][1] * 2).append(menuTable[index][2]).append(suffix).toString(), -1);
                return;
            case 5:
                setComponentText(panels[15], "L13", new StringBuffer().append(menuTable[index][2]).append(suffix).toString(), -1);
                return;
            case 6:
                setComponentText(panels[15], "L13", new StringBuffer().append(menuTable[index][2]).append(suffix).toString(), -1);
                return;
            case 7:
                setComponentText(panels[15], "L13", new StringBuffer().append(menuTable[index][2]).append(suffix).toString(), -1);
                return;
            case 9:
                setComponentText(panels[15], "L13", new StringBuffer().append(menuTable[index][2]).append(suffix).toString(), -1);
                return;
            case 8:
                // Any zero in the card row means some card is still unowned, so the normal text is
                // shown; only a full row shows the fixed message.
                for (int i = 0; i < frameData[GameConstants.cardRow].length; i++) {
                    if (frameData[GameConstants.cardRow][i] == 0) {
                        setComponentText(panels[15], "L13", new StringBuffer().append(menuTable[index][2]).append(suffix).toString(), -1);
                        return;
                    }
                }
                setComponentText(panels[15], "L13", "已经获得所有变身卡", -1);
                return;
            case 3:
                // Row 3 switches to strings[9] once stat 23 is above 37, while row 4 switches only
                // when the stat equals exactly 40.
                if (player.getStat((byte) 23) > 37) {
                    setComponentText(panels[15], "L13", strings[9], -1);
                    return;
                }
                setComponentText(panels[15], "L13", new StringBuffer().append(menuTable[index][2]).append(suffix).toString(), -1);
                return;
            case 4:
                if (player.getStat((byte) 23) == 40) {
                    setComponentText(panels[15], "L13", strings[9], -1);
                    return;
                }
                setComponentText(panels[15], "L13", new StringBuffer().append(menuTable[index][2]).append(suffix).toString(), -1);
                return;
        }
    }

    /**
     * Lists every item of category 14 and shows its name only when its card-row slot, id -
     * itemIdBase, is 1; other items show question marks. The command is the item id either way.
     * The slot argument is saved in the dialog's state[12] before showEquippedItemInfo runs.
     */
    private void buildSkillList(int slot) {
        DialogPanel dialog = (DialogPanel) panels[31].getChild("E0");
        dialog.clear();
        for (int i = 0; i < itemTypes.length; i++) {
            Item item = itemTypes[i];
            if (item.category == 14) {
                int slotIndex = item.id - itemIdBase;
                TextButton button;
                if (frameData[GameConstants.cardRow][slotIndex] == 1) {
                    button = new TextButton(item.name, 0, 0, dialog.bounds[2], 24);
                    button.setCommand(new StringBuffer().append(item.id).append("").toString());
                } else {
                    button = new TextButton("？？？", 0, 0, dialog.bounds[2], 24);
                    button.setCommand(new StringBuffer().append(item.id).append("").toString());
                }
                button.framed = false;
                button.setAlign(0);
                button.setIconMode(2);
                button.setIcon(Sprites.icons[item.iconIndex]);
                button.setFocusIcon(Sprites.icons[item.iconIndex]);
                button.setTextColor(10027008);
                button.setSelectable(true);
                dialog.add(button);
            }
        }
        dialog.state[12] = (byte) slot;
        showEquippedItemInfo();
    }

    private void buildItemList() {
        DialogPanel dialog = (DialogPanel) panels[28].getChild("E0");
        dialog.clear();
        for (int i = 0; i < hintLines.length; i++) {
            String text = hintLines[i];
            // Entry i unlocks once stat 23 reaches 8 * i; for example, a value of 17 gives 17 / 8
            // = 2, so entries 0 to 2 are selectable and entry 3 shows 24 in brackets. Locked
            // entries get command "-1" and grey text.
            if (player.getStat((byte) 23) / 8 < i) {
                text = new StringBuffer().append(text).append("[").append(i * 8).append(strings[201]).toString();
            }
            TextButton button = new TextButton(text, 0, 0, dialog.bounds[2], 24);
            if (player.getStat((byte) 23) / 8 < i) {
                button.setTextColor(7829367);
                button.setCommand("-1");
            } else {
                button.setTextColor(16776960);
                button.setCommand(new StringBuffer().append(i).append("").toString());
            }
            dialog.add(button);
        }
    }

    private void updateStatLabels() {
        LabelWidget musicLabel = (LabelWidget) panels[14].getChild("P0");
        // P0 and P1 show sound settings 0 and 1, and L14 shows strings[138] or strings[139]
        // depending on altLabelEnabled.
        musicLabel.setText(new StringBuffer().append("").append(soundPlayer.getSetting(0)).toString());
        LabelWidget volumeLabel = (LabelWidget) panels[14].getChild("P1");
        volumeLabel.setText(new StringBuffer().append("").append(soundPlayer.getSetting(1)).toString());
        setComponentText(panels[14], "L14", altLabelEnabled ? strings[138] : strings[139], -1);
    }

    private void updateHeader() {
        // The counter is read from column 5 + actionType, so updateBonusLabel must set actionType
        // first; for example, actionType 3 reads column 8 and shows that value plus 1.
        setComponentText(panels[20], "H0", new StringBuffer().append(strings[10]).append(playerLevel).append(strings[11]).append(frameData[GameConstants.counterRow][5 + actionType] + 1).append(strings[12]).append("\n").append(strings[110]).toString(), -1);
    }

    /**
     * Each row is an item id followed by a count. Category 16 items raise a "duanzao" dialog only
     * the first time they are held, then are added to the inventory. Item 111 adds its count to
     * stat 33 instead of the inventory. Category 14 items mark their card slot and raise a
     * "bianshen" dialog only when the slot was 0. Every entry also posts a notice to messageBox.
     */
    private static void applyItems(byte[][] items) {
        for (int i = 0; i < items.length; i++) {
            Item newItem = Item.copyWithCount(itemTypes[items[i][0]], (short) items[i][1]);
            if (newItem.category == 16) {
                if (player.getInventoryItem(newItem.id) == null) {
                    showDialog(new StringBuffer().append(strings[120]).append(MathUtil.colorize(newItem.name, colorPalette[newItem.quality])).append(strings[18]).toString(), new StringBuffer().append("duanzao,").append(newItem.id).toString());
                }
                player.addItem(newItem, 2);
            } else if (newItem.category != 14) {
                if (newItem.id == 111) {
                    player.setStat((byte) 33, player.getStat((byte) 33) + newItem.count);
                } else {
                    player.addItem(newItem, 2);
                }
            } else {
                int slot = newItem.id - itemIdBase;
                if (frameData[GameConstants.cardRow][slot] == 0) {
                    frameData[GameConstants.cardRow][slot] = 1;
                    showDialog(new StringBuffer().append(strings[120]).append(MathUtil.colorize(newItem.name, colorPalette[newItem.quality])).append(strings[25]).toString(), new StringBuffer().append("bianshen,").append(slot).toString());
                }
            }
            messageBox.show(createButton(new StringBuffer().append(newItem.count).append("×").append(newItem.name).append("").toString(), colorPalette[newItem.quality], 2, Sprites.icons[newItem.iconIndex], Sprites.icons[newItem.iconIndex]), 35);
        }
        // Runs once after all items are applied, not once per item.
        refreshQuestPanels();
    }

    public static void showInfo(String text) {
        // The state is pushed before gameState changes, so the previous state is saved; panel 1
        // must already be loaded.
        pushState(1);
        gameState = 1;
        setComponentText(panels[1], "H0", text, -1);
    }

    public static void showDialog(String text, String command) {
        pushState(2);
        gameState = 2;
        pendingCommand = command;
        setComponentText(panels[2], "H0", text, -1);
    }

    /**
     * Resets the selection and blanks cells up to the largest multiple of 10 that fits; for
     * example, 25 cells means 20 are cleared.
     */
    private static void clearForm(Form form) {
        form.state[12] = 0;
        Form2 grid = (Form2) form.getChild("G0");
        if (null != grid) {
            for (int i = 0; i < (grid.cells.length / 10) * 10; i++) {
                grid.setCell(i, "", "", (Image) null, (Image) null, 0);
            }
        }
    }

    private void refreshMessage() {
        if (null != panels[gameState]) {
            // Copies the text of the button selected in panels[8] into L2 of the panel for the
            // current gameState.
            setComponentText(panels[gameState], "L2", getComponentText(panels[gameState], new StringBuffer().append("B").append(panels[8].state[12]).toString()), -1);
        }
    }

    /**
     * Only the visible page is filled: from pageSize * page up to that start plus visibleCount,
     * capped at items.length. For example, with pageSize 10, page 2, visibleCount 10 and 25 items,
     * rows 20 to 24 are filled. Items matching an equip slot get the highlight colour.
     */
    private void populateItemGrid(byte[][] items) {
        Form2 grid = (Form2) panels[6].getChild("G0");
        byte slot = grid.state[12];
        grid.clear();
        grid.setCount((byte) items.length);
        if (null != items) {
            for (int i = grid.pageSize * grid.state[8]; i < (items.length >= grid.pageSize * grid.state[8] + grid.visibleCount ? grid.pageSize * grid.state[8] + grid.visibleCount : items.length); i++) {
                boolean equipped = false;
                for (int j = 0; j < player.equipSlots.length && null != player.inventory; j++) {
                    if (player.equipSlots[j] == items[i][0]) {
                        equipped = true;
                        break;
                    }
                }
                grid.addCell(new StringBuffer().append(items[i][0]).append("").toString(), "", Sprites.icons[itemTypes[items[i][0]].iconIndex], Sprites.icons[itemTypes[items[i][0]].iconIndex], equipped ? 65280 : -1);
            }
            // The selection is saved before clear() and restored, but clamped to the new count
            // minus one, so a shorter list cannot leave it past the end.
            grid.state[12] = (byte) (slot < grid.state[11] ? slot : grid.state[11] - 1);
            showItemDetail(items, 6);
            return;
        }
        setComponentText(panels[6], "L15", "", -1);
    }

    private void populateHeroGrid(Player hero) {
        Form2 grid = (Form2) panels[29].getChild("G0");
        byte slot = grid.state[12];
        grid.clear();
        grid.setCount((byte) hero.inventory.length);
        if (null != hero.inventory) {
            for (int i = grid.pageSize * grid.state[8]; i < (hero.inventory.length >= grid.pageSize * grid.state[8] + grid.visibleCount ? grid.pageSize * grid.state[8] + grid.visibleCount : hero.inventory.length); i++) {
                boolean equipped = false;
                for (int j = 0; j < player.equipSlots.length && null != player.inventory; j++) {
                    if (player.equipSlots[j] == hero.inventory[i][0]) {
                        equipped = true;
                        break;
                    }
                }
                grid.addCell(new StringBuffer().append(hero.inventory[i][0]).append("").toString(), "", Sprites.icons[itemTypes[hero.inventory[i][0]].iconIndex], Sprites.icons[itemTypes[hero.inventory[i][0]].iconIndex], equipped ? 65280 : -1);
            }
            grid.state[12] = (byte) (slot < grid.state[11] ? slot : grid.state[11] - 1);
            showListDetail(hero, 29);
            return;
        }
        setComponentText(panels[29], "L15", "", -1);
    }

    /**
     * The absolute row is pageSize * page + selection. The label reads as category:name, then
     * ×count unless displayMode is 0, then the value in brackets, then the description on a new
     * line, coloured by quality.
     */
    private void showItemDetail(byte[][] items, int panelIndex) {
        if (null == items || null == panels[panelIndex]) {
            return;
        }
        Form2 grid = (Form2) panels[panelIndex].getChild("G0");
        if (items.length > grid.state[12]) {
            int index = grid.pageSize * grid.state[8] + grid.state[12];
            String description = new StringBuffer().append(categoryNames[itemTypes[items[index][0]].category]).append(":").append(itemTypes[items[index][0]].name).append(displayMode == 0 ? "" : new StringBuffer().append("×").append(items[index][1]).toString()).append("[").append(itemTypes[items[index][0]].getValue()).append(strings[16]).toString();
            setComponentText(panels[panelIndex], "L15", new StringBuffer().append(description).append("\n").append(itemTypes[items[index][0]].description).toString(), colorPalette[itemTypes[items[index][0]].quality]);
        } else {
            setComponentText(panels[panelIndex], "L15", "", -1);
        }
    }

    private void showListDetail(Player hero, int panelIndex) {
        showItemDetail(hero.inventory, panelIndex);
    }

    /**
     * applySetBonus runs before anything else. The grid child is found by name as "G" plus gridId.
     * The equip icons L17 onward on panels[9] are cleared for all but the last two equip slots and
     * then set again for equipped items found on the visible page.
     */
    private void populateGrid(int panelIndex, Player hero, int gridId) {
        hero.applySetBonus();
        if (null == hero.inventory) {
            return;
        }
        Form form;
        Form2 grid = (Form2) (form = (Form) panels[panelIndex]).getChild(new StringBuffer().append("G").append(gridId).toString());
        byte slot = grid.state[12];
        grid.clear();
        grid.setCount((byte) hero.inventory.length);
        for (int i = 0; i < player.equipSlots.length - 2; i++) {
            setImage(panels[9], new StringBuffer().append("L").append(17 + i).toString(), (Image) null);
        }
        if (null != hero.inventory) {
            for (int i = grid.pageSize * grid.state[8]; i < (hero.inventory.length >= grid.pageSize * grid.state[8] + grid.visibleCount ? grid.pageSize * grid.state[8] + grid.visibleCount : hero.inventory.length); i++) {
                boolean equipped = false;
                for (int j = 0; j < player.equipSlots.length && null != player.inventory; j++) {
                    if (player.equipSlots[j] == hero.inventory[i][0]) {
                        equipped = true;
                        if (j < player.equipSlots.length - 2) {
                            setImage(panels[9], new StringBuffer().append("L").append(17 + j).toString(), Sprites.icons[itemTypes[player.equipSlots[j]].iconIndex]);
                        }
                        break;
                    }
                }
                // Item 74 is always highlighted as equipped, whatever the equip slots hold.
                if (hero.inventory[i][0] == 74) {
                    equipped = true;
                }
                grid.addCell(new StringBuffer().append(hero.inventory[i][0]).append("").toString(), "", Sprites.icons[itemTypes[hero.inventory[i][0]].iconIndex], Sprites.icons[itemTypes[hero.inventory[i][0]].iconIndex], equipped ? 65280 : -1);
            }
            grid.state[12] = (byte) (slot < grid.state[11] ? slot : grid.state[11] - 1);
            // The detail label is refreshed through showGridDetail with the shared player and the
            // same grid id.
            showGridDetail(panelIndex, player, gridId);
            return;
        }
        setComponentText(form, "L15", "", -1);
    }
}
