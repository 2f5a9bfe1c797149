/*
 * Routes a menu or soft-key command string to the action for the screen now on top of a J2ME
 * canvas game, using the static gameState as the screen id. Most branches pop or push screen
 * states, change the shared static player, activeQuest, panels and frameData, and then persist
 * through the save helpers. Confirmations take two steps: state 2 compares pendingCommand against
 * entries of the static strings table and runs the matching follow-up, so a tag added elsewhere
 * needs a matching branch there. Each call that ends through the switch clears the KeyInput held,
 * repeat and code flags.
 */
package unnamed;

import com.delphi.game.XConnection;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * Much of the state is static, so the player, panels, quests and screen id are shared program-wide
 * rather than per instance.
 */
public final class Game extends Canvas implements Runnable, Entity {
    private long lastTime = 0L;
    private long frameDelay = 60L;
    public String[] itemDescs = null;
    public String[] hintLines = null;
    public static String[] labelTexts = null;
    public static GameConstants configHelper;
    public static byte[][] frameData;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static byte difficulty = 0;
    public int viewX;
    public int viewY;
    public static GameState2 activeSlot;
    public static GameState2 standbySlot;
    public static TileMap currentMap2;
    public static byte inventorySize = 40;
    /**
     * Sized when the class initialises, after inventorySize is set just above, so it always holds
     * 40 slots; changing inventorySize later does not resize it.
     */
    public static SceneObject[] items = new SceneObject[inventorySize];
    public static Item[] itemTypes;
    public Movement currentMap;
    public int cursor = 0;
    public static Player player;
    public static Panel[] panels;
    public Player selectedItem;
    public int stepCounter = 0;
    public static Quest[] questList;
    public static short[] stageCodes;
    public static Quest activeQuest;
    public int currentLevel = 0;
    public static byte battleMode = 0;
    public static int gameState;
    public static String pendingCommand;
    public static int animTick = 0;
    public static Vector currentEventParts;
    public static byte actionLock = 0;
    /**
     * Set to 1 before state 29 is opened from state 12.
     */
    public byte displayMode = -1;
    /**
     * Uses -1 as a sentinel: state 13 restores the player only while it is still -1, and quest
     * completion outside a safe zone sets it to the current time.
     */
    public long lastEventTime = -1L;
    public Item craftTarget;
    public Item currentItem;
    public int cursorCol = 0;
    public static String[][] menuTable;
    /**
     * Format is map code, '&', then tile x and tile y; for "004&25,8" the map part before '&' is
     * "004". It is rewritten from the player's position when the strings[38] dialog is confirmed.
     */
    public String defaultLayoutCode = "004&25,8";
    public String footerText = "";
    /**
     * Indexed by an item's quality to colour its name through MathUtil.colored, so quality must
     * stay within 0..4.
     */
    public static int[] colorPalette = {16777215, 16623902, 65340, 13369548, 16711680};
    public XConnection connection;
    public static String[] strings;
    public MenuRenderer soundPlayer;
    /**
     * Toggled by the strings[138] and strings[139] options in state 14.
     */
    private boolean altLabelEnabled = true;
    public MapCell[][] buttonGrid;
    public int menuY = 62;
    public int menuHeight = 66;
    /**
     * Subtracted from a skill's item index to find its flag in the frameData skill row; with the
     * base of 80, skill item 83 reads slot 3.
     */
    public static int itemIdBase = 80;
    /**
     * Holds the index of a missing material within tileCodes, set in state 17. It is reset to 0
     * when state 6 is cancelled and when the strings[223] dialog is cancelled.
     */
    public byte actionType = 0;
    /**
     * Dropped to null when state 6 is cancelled.
     */
    public byte[][] data;

    // Dispatches a menu or dialog command according to the current screen state.
    public final void handleCommand(String command) {
        // Each case is a screen id; a command ending in "R" is treated as cancel or back on nearly
        // every screen.
        switch (gameState) {
            case 1:
                if (command.endsWith("R")) {
                    popState();
                    break;
                }
                break;
            case 2:
                // Cancel path of a confirmation dialog. For several tags this sends a wait notice
                // instead of acting, and strings[39] drops the offered quest and sets stat 13 to
                // -1. The popState after the chain runs for every tag, so the strings[226] tag
                // closes two states.
                if (command.endsWith("R")) {
                    if (pendingCommand.equals(strings[38])) {
                        sendWaitNotice();
                    } else if (pendingCommand.equals(strings[39])) {
                        activeQuest.state = 0;
                        activeQuest = null;
                        player.setStat((byte) 13, -1);
                        pendingCommand = "";
                    } else if (pendingCommand.equals(strings[40])) {
                        sendWaitNotice();
                    } else if (pendingCommand.equals(strings[41])) {
                        sendWaitNotice();
                    } else if (pendingCommand.equals("\u66f4\u591a\u6e38\u620f")) {
                        connection.exit();
                    } else if (pendingCommand.equals(strings[226])) {
                        popState();
                    } else if (pendingCommand.equals(strings[223]))
                        actionType = 0;
                    popState();
                } else if (pendingCommand.equals(strings[42])) {
                    popState();
                    activeQuest.state = 0;
                    // sameMap becomes 1 when the current map code equals the map part of
                    // defaultLayoutCode; with "004&25,8", indexOf('&') is 3 and the compared
                    // prefix is "004".
                    int sameMap = 0;
                    String mapCode;
                    if ((mapCode = currentMap2.getCode()).equals(defaultLayoutCode.substring(0, defaultLayoutCode.indexOf('&'))))
                        sameMap = 1;
                    if (activeQuest.rewards.length > 0) {
                        // Each reward row is {item id, count}. If the id is in an equip slot and
                        // the held count is at most the reward count, one fewer is granted.
                        // Example: reward {7,3} with item 7 equipped and 2 held adds 2.
                        for (int ix = 0; ix < activeQuest.rewards.length; ++ix) {
                            int equipped = 0;
                            // The null check on player.inventory is in the loop condition, so with
                            // no inventory the scan stops and the full reward count is granted.
                            for (int i4 = 0; i4 < player.equipSlots.length && null != player.inventory; ++i4) {
                                if (player.equipSlots[i4] == activeQuest.rewards[ix][0]) {
                                    equipped = 1;
                                    break;
                                }
                            }
                            if (equipped != 0 && player.getInventoryItem(activeQuest.rewards[ix][0]).count <= activeQuest.rewards[ix][1])
                                player.addItemById((short) activeQuest.rewards[ix][0], activeQuest.rewards[ix][1] - 1);
                            else
                                player.addItemById((short) activeQuest.rewards[ix][0], (int) activeQuest.rewards[ix][1]);
                        }
                    }
                    activeQuest = null;
                    player.setStat((byte) 13, -1);
                    // Blanks the four quest tracker labels on panel 3 now that no quest is active.
                    setComponentText(panels[3], "L9", "", -1);
                    setComponentText(panels[3], "L10", "", -1);
                    setComponentText(panels[3], "L11", "", -1);
                    setComponentText(panels[3], "L12", "", -1);
                    popState();
                    pendingCommand = "";
                    // Only away from a safe zone and away from the stored return map does this
                    // close one more state in battle mode 3 and stamp lastEventTime.
                    if (!currentMap2.isSafeZone && sameMap == 0) {
                        if (battleMode == 3)
                            popState();
                        lastEventTime = System.currentTimeMillis();
                    }
                } else if (pendingCommand.equals(strings[37])) {
                    // Swaps the equipped item. The cost in cursorCol comes off stat 33, and the
                    // old item in equip slot 0 goes back to the inventory before the slot is
                    // overwritten; the reverse order would lose the old id.
                    popState();
                    player.setStat((byte) 33, player.getStat((byte) 33) - cursorCol);
                    Item item = this.currentItem;
                    player.addItemById((short) player.equipSlots[0], 1);
                    player.equipSlots[0] = item.id;
                    player.addItem(item, 2);
                    showItem(item);
                    player.useItem(item.id, true);
                    saveItems();
                    savePlayer();
                } else if (pendingCommand.equals(strings[38])) {
                    sendWaitNotice();
                    // Stores the return point as map code plus tile coordinates: pixel stats 25
                    // and 26 are divided by the tile size before concatenation. For example, x 400
                    // with a tileWidth of 16 gives tile 25.
                    defaultLayoutCode = currentMap2.getCode() + "&" + player.getStat((byte) 25) / TileMap.tileWidth + ","
                            + player.getStat((byte) 26) / TileMap.tileHeight;
                    applyPendingCommand(activeQuest.targetCode);
                } else if (pendingCommand.equals(strings[39])) {
                    popState();
                    // Accepting sets stat 13 to the quest level. The follow-up command is queued
                    // only when it has the map&position form with an '&'.
                    player.setStat((byte) 13, activeQuest.level);
                    activeQuest.accept();
                    if (activeQuest.nextCommand.indexOf("&") > -1)
                        queueCommandString(activeQuest.nextCommand);
                } else if (pendingCommand.equals(strings[40])) {
                    applyPendingCommand(getDefaultCode());
                } else if (pendingCommand.equals(strings[41])) {
                    applyPendingCommand(footerText);
                } else if (pendingCommand.equals(strings[126])) {
                    soundPlayer.stop(0);
                    loadGame(true);
                } else if (pendingCommand.equals("\u66f4\u591a\u6e38\u620f")) {
                    connection.exit();
                } else if (pendingCommand.equals("buy")) {
                    popState();
                    prepareBulkPurchase();
                } else if (pendingCommand.equals("sale")) {
                    popState();
                    prepareSellAll();
                } else if (pendingCommand.equals(strings[222])) {
                    popState();
                    // Opens state 15 preselected: state 15 adds 2 to values[12] to pick a
                    // menuTable row, so 4 selects row 6, 5 row 7 and 7 row 9.
                    pushState(15);
                    panels[15].values[12] = 4;
                } else if (pendingCommand.equals(strings[221])) {
                    popState();
                    pushState(15);
                    panels[15].values[12] = 5;
                } else if (pendingCommand.equals(strings[220])) {
                    popState();
                    pushState(15);
                    panels[15].values[12] = 7;
                } else if (pendingCommand.equals(strings[63])) {
                    popState();
                    pushState(15);
                    panels[15].values[12] = 7;
                } else if (pendingCommand.equals(strings[225])) {
                    popState();
                    pushState(30);
                    panels[30].values[12] = 1;
                } else if (pendingCommand.equals(strings[223])) {
                    popState();
                    startLevel(tileCodes);
                } else if (pendingCommand.equals(strings[224])) {
                    // Looks up item 98 in the inventory. If it is held, one is consumed and the
                    // quest target is applied; otherwise a dialog tagged strings[63] leads into
                    // state 15 with row 9.
                    Item stone = Player.findItem(player.getInventory(), 98);
                    if (null == stone) {
                        showDialog("\u6ca1\u6709^3FF0000\u4f20\u9001\u77f3\uff0c\u662f\u5426\u73b0\u5728\u8fdb\u5165\u70b9\u64ad\u79d8\u7c4d\u754c\u9762\uff1f", strings[63]);
                    } else {
                        player.consumeItem((int) stone.id);
                        applyPendingCommand(activeQuest.targetCode);
                    }
                } else if (pendingCommand.equals(strings[227])) {
                    popState();
                    // Reopens crafting on the inventory copy of whatever item occupies equip slot
                    // 0.
                    craftTarget = Player.findItem(player.getInventory(), player.equipSlots[0]);
                    pushState(17);
                    showItem(craftTarget);
                } else if (pendingCommand.equals(strings[226])) {
                    popState();
                    showPrompt(strings[216], strings[217], false);
                    saveFlags();
                } else if (pendingCommand.equals("mm")) {
                    // Closes three states, restarts the strings[179] track on channel 0 and opens
                    // state 26.
                    popState();
                    popState();
                    popState();
                    soundPlayer.close(0);
                    soundPlayer.load(strings[179], -1, 0);
                    soundPlayer.play(0);
                    pushState(26);
                } else if (pendingCommand.indexOf("duanzao,") > -1) {
                    popState();
                    int itemIndex = MathUtil.parseInt(pendingCommand.substring(pendingCommand.indexOf(",") + 1));
                    pushState(17);
                    craftTarget = Item.copyOf(itemTypes[itemIndex]);
                    showItem(craftTarget);
                } else if (pendingCommand.indexOf("bianshen,") > -1) {
                    // "bianshen,N" opens the state 31 skill list built from index N.
                    popState();
                    int skillIndex = MathUtil.parseInt(pendingCommand.substring(pendingCommand.indexOf(",") + 1));
                    pushState(31);
                    buildSkillList(skillIndex);
                }
                break;
            case 3:
                // Soft keys open state 8 (L) or state 15 (R); digit, '*' and '#' commands are
                // forwarded to handleKey as distinct bit values, e.g. "1" as 256 and "0" as 128.
                if (command.endsWith("L")) {
                    pushState(8);
                    break;
                }
                if (command.endsWith("R")) {
                    pushState(15);
                    break;
                }
                if (command.endsWith("1")) {
                    handleKey(256);
                    break;
                }
                if (command.endsWith("3")) {
                    handleKey(1024);
                    break;
                }
                if (command.endsWith("5")) {
                    handleKey(4096);
                    break;
                }
                if (command.endsWith("7")) {
                    handleKey(16384);
                    break;
                }
                if (command.endsWith("9")) {
                    handleKey(65536);
                    break;
                }
                if (command.endsWith("0")) {
                    handleKey(128);
                    break;
                }
                if (command.endsWith("*")) {
                    handleKey(0x40000);
                    break;
                }
                if (command.endsWith("#")) {
                    handleKey(0x20000);
                }
                break;
            case 4:
                // Closing a dialog applies any pending event. A type-3 quest advances when the
                // selected unit's stat 0 equals its targetId. If no event completes, nothing holds
                // actionLock and a unit is selected, that unit's stat 30 picks the next screen: 2
                // or 6 opens 12, 5 opens 18, and 7 opens 28 with an item list.
                if (command.endsWith("R")) {
                    popState();
                    tryApplyEvent();
                    if (null != activeQuest && activeQuest.type == 3 && activeQuest.isOngoing() && selectedItem != null && selectedItem.getStat((byte) 0) == activeQuest.targetId)
                        activeQuest.advance();
                    if (!completeEvent() && actionLock == 0 && null != selectedItem)
                        if (selectedItem.getStat((byte) 30) == 2)
                            pushState(12);
                        else if (selectedItem.getStat((byte) 30) == 5)
                            pushState(18);
                        else if (selectedItem.getStat((byte) 30) == 6)
                            pushState(12);
                        else if (selectedItem.getStat((byte) 30) == 7) {
                            pushState(28);
                            buildItemList();
                        }
                    // Replaced on every close so parts from this dialog never carry into the next
                    // one.
                    currentEventParts = new Vector();
                    break;
                }
                // Any other command selects child 2 of panel 4 and moves the dialog forward one
                // step.
                panels[4].select(2);
                advanceDialog();
                break;
            case 5: {
                if (command.endsWith("R")) {
                    // With stage codes loaded, back also hands the selected unit to
                    // handleSelectedItem after closing.
                    if (null != stageCodes) {
                        popState();
                        handleSelectedItem(selectedItem);
                        break;
                    }
                    popState();
                    break;
                }
                panels[5].findChild("E0");
                Quest quest;
                // The quest comes from stageCodes at the list's selected index. It is refused when
                // its level differs from currentLevel and it is either above currentLevel or still
                // locked. With currentLevel 3: level 3 passes, level 2 passes only if unlocked,
                // and level 5 is refused.
                if ((quest = questList[stageCodes[panels[5].findChild("E0").values[12]]]).level != currentLevel
                        && (quest.level >= currentLevel || !quest.unlocked)) {
                    showInfo("\u4efb\u52a1\u6ca1\u6709\u5f00\u542f\uff01");
                    break;
                }
                // When the first value of the state row in frameData is 1, the quest starts
                // straight away and stat 13 takes its level. Otherwise canAccept decides, and if
                // that fails the row-0 menuTable action is requested.
                if (frameData[GameConstants.stateRow][0] == 1) {
                    popState();
                    activeQuest = quest;
                    player.setStat((byte) 13, activeQuest.level);
                    startDialog(quest);
                    break;
                }
                if (quest.canAccept()) {
                    popState();
                    activeQuest = quest;
                    startDialog(quest);
                    break;
                }
                requestAction(menuTable[0][2], (byte) 0, (byte) MathUtil.parseInt(menuTable[0][3]), (byte) MathUtil.parseInt(menuTable[0][4]));
                break;
            }
            case 6:
                if (command.endsWith("R")) {
                    // Cancel clears the form and resets actionType and data, so a later purchase
                    // starts from nothing.
                    clearForm((Form) panels[6]);
                    popState();
                    updateHeaderBar();
                    actionType = 0;
                    data = (byte[][]) null;
                } else
                    prepareBulkPurchase();
                break;
            case 8:
                // Labels are matched by equality in order. Any command containing 'R' that matched
                // no earlier entry closes the menu, so the entries after it are reached only by
                // labels without an 'R'.
                if (command.equals(strings[46])) {
                    showResultScreen();
                } else if (command.equals(strings[47])) {
                    showQuestInfo(activeQuest);
                } else if (command.equals(strings[49])) {
                    pushState(14);
                    updateStatLabels();
                } else if (command.equals(strings[50])) {
                    showDialog("\u662f\u5426\u8fd4\u56de\u6e38\u620f\u4e3b\u83dc\u5355\uff1f", "mm");
                } else if (command.equals(strings[51])) {
                    pushState(19);
                } else if (command.indexOf("R") > -1) {
                    soundPlayer.play(0);
                    popState();
                } else if (command.equals(strings[187])) {
                    pushState(30);
                    panels[30].values[12] = 1;
                } else if (command.equals(strings[188])) {
                    pushState(31);
                    buildSkillList(0);
                } else if (command.equals(strings[207]))
                    startLevel(tileCodes);
                break;
            case 9: {
                if (command.endsWith("R")) {
                    savePlayer();
                    popState();
                    updateSelection();
                    updateStatusLabels();
                    updateUnitInfo();
                    break;
                }
                int itemIndex;
                // A command that does not parse (-1) is ignored.
                if ((itemIndex = MathUtil.parseInt(command)) == -1)
                    break;
                // Items of kind 12 move the player: params rows 0 and 1 hold the target x and y,
                // and row 2 the map number. A map number of -1 means the active quest's target,
                // allowed only while the quest is in progress and after the item is consumed.
                if (itemTypes[itemIndex].kind == 12) {
                    short targetX = itemTypes[itemIndex].params[0][2];
                    short targetY = itemTypes[itemIndex].params[1][2];
                    short mapNumber;
                    if ((mapNumber = itemTypes[itemIndex].params[2][2]) == -1) {
                        if (null == activeQuest) {
                            showInfo("\u6ca1\u6709\u4efb\u52a1\uff0c\u65e0\u6cd5\u4f7f\u7528" + MathUtil.colored(itemTypes[itemIndex].name, colorPalette[itemTypes[itemIndex].quality]));
                            break;
                        }
                        if (!activeQuest.isInProgress()) {
                            showInfo("\u4efb\u52a1\u5b8c\u6210\uff0c\u65e0\u6cd5\u4f7f\u7528" + MathUtil.colored(itemTypes[itemIndex].name, colorPalette[itemTypes[itemIndex].quality]));
                            break;
                        }
                        if (player.consumeItem(itemIndex) >= 0)
                            applyPendingCommand(activeQuest.targetCode);
                        else
                            showInfo("\u6761\u4ef6\u4e0d\u6ee1\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528");
                    }
                    else if (player.consumeItem(itemIndex) >= 0) {
                        popState();
                        String padded;
                        // the map code is the last three characters of the padded number
                        String mapCode = (padded = strings[148] + mapNumber).substring(padded.length() - 3);
                        // Builds the same map&x,y form as defaultLayoutCode. Only the last three
                        // characters are kept, so a map number of 123 yields "123&x,y".
                        applyPendingCommand(mapCode + "&" + targetX + "," + targetY);
                    } else
                        showInfo("\u6761\u4ef6\u4e0d\u6ee1\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528");
                } else if (itemTypes[itemIndex].kind == 16) {
                    // Kind 16 items open crafting on a copy of the item type.
                    craftTarget = Item.copyOf(itemTypes[itemIndex]);
                    if (null != craftTarget) {
                        pushState(17);
                        showItem(craftTarget);
                    }
                } else {
                    int result;
                    // Any other item is used directly: a positive result redraws the state 9 grid,
                    // zero shows the item's detail, and a negative result changes nothing.
                    if ((result = player.useItem(itemIndex, true)) > 0) {
                        populateGrid(9, player, 0);
                    } else if (result == 0) {
                        showItemDetail(9, player, 0);
                    }
                }
                break;
            }
            case 10:
                if (command.endsWith("R")) {
                    popState();
                } else if (null != activeQuest)
                    showDialog(strings[45], strings[42]);
                break;
            case 11:
                if (command.endsWith("R")) {
                    popState();
                    break;
                }
                if (command.endsWith("L")) {
                    // Simulates a held key with code 32 so handleQuantityInput treats the left
                    // soft key like that key.
                    KeyInput.keyHeld = true;
                    KeyInput.keyCode = 32;
                    handleQuantityInput();
                }
                break;
            case 12:
                if (command.equals(strings[13])) {
                    // Starts a level with the selected unit's inventory codes.
                    startLevel(selectedItem.inventory);
                } else if (command.equals(strings[14])) {
                    displayMode = 1;
                    pushState(29);
                    // Shows the icon of item type 111 in slot L16 of panel 29 before filling the
                    // hero grid.
                    setImage(panels[29], "L16", ImageCache.images[itemTypes[111].iconIndex]);
                    populateHeroGrid(player);
                } else if (command.endsWith("R"))
                    popState();
                break;
            case 13:
                if (command.endsWith("R")) {
                    popState();
                    // Only while lastEventTime is still -1: stat 31 is refilled to stat 2, the
                    // bars are redrawn, stat 12 is zeroed and an action keyed on stat 4 times 17
                    // is performed.
                    if (lastEventTime == -1L) {
                        player.setStat((byte) 31, player.getStat((byte) 2));
                        // Bar text is 1 + current*100/max, so 50 of 200 shows 26 and a full bar
                        // shows 101; stats 2 and 3 must be nonzero.
                        setComponentText(panels[3], "P0", 1 + player.getStat((byte) 31) * 100 / player.getStat((byte) 2) + "",
                                -1);
                        setComponentText(panels[3], "P1", 1 + player.getStat((byte) 32) * 100 / player.getStat((byte) 3) + "",
                                -1);
                        player.setStat((byte) 12, 0);
                        player.performAction(0 + player.getStat((byte) 4) * 17);
                        activeQuest = null;
                        refreshScene();
                    }
                } else {
                    popState();
                    requestAction("", (byte) 1, (byte) MathUtil.parseInt(menuTable[1][3]), (byte) MathUtil.parseInt(menuTable[1][4]));
                }
                break;
            case 14:
                // Options are saved only on leaving; each other option redraws the labels.
                if (command.endsWith("R")) {
                    saveOptions();
                    popState();
                    break;
                } else if (command.equals(strings[133])) {
                    // Volume moves in steps of 10. At or below 0 the channel is disabled, and
                    // channel 0 is also paused; above 0 it is enabled and played.
                    int volume = soundPlayer.getVolume(0) + 10;
                    soundPlayer.setVolume(0, volume);
                    if (volume <= 0) {
                        soundPlayer.pause(0);
                        soundPlayer.setEnabled(0, false);
                    } else {
                        soundPlayer.setEnabled(0, true);
                        soundPlayer.play(0);
                    }
                } else if (command.equals(strings[132])) {
                    int volume = soundPlayer.getVolume(0) - 10;
                    soundPlayer.setVolume(0, volume);
                    if (volume <= 0) {
                        soundPlayer.pause(0);
                        soundPlayer.setEnabled(0, false);
                    } else {
                        soundPlayer.setEnabled(0, true);
                        soundPlayer.play(0);
                    }
                } else if (command.equals(strings[137])) {
                    int volume = soundPlayer.getVolume(1) + 10;
                    soundPlayer.setVolume(1, volume);
                    if (volume <= 0) {
                        // Channel 1 is only disabled, never paused, when its volume reaches 0.
                        soundPlayer.setEnabled(1, false);
                    } else {
                        soundPlayer.setEnabled(1, true);
                        soundPlayer.play(1);
                    }
                } else if (command.equals(strings[136])) {
                    int volume = soundPlayer.getVolume(1) - 10;
                    soundPlayer.setVolume(1, volume);
                    if (volume <= 0) {
                        soundPlayer.setEnabled(1, false);
                    } else {
                        soundPlayer.setEnabled(1, true);
                        soundPlayer.play(1);
                    }
                } else if (command.equals(strings[138]))
                    altLabelEnabled = true;
                else if (command.equals(strings[139]))
                    altLabelEnabled = false;
                updateStatLabels();
                break;
            case 15: {
                if (command.endsWith("R")) {
                    popState();
                    soundPlayer.play(0);
                    break;
                }
                byte row;
                // The list position plus 2 selects the menuTable row, whose columns 3 and 4 are
                // parsed into the two byte arguments of requestAction.
                if ((row = (byte) (panels[15].values[12] + 2)) >= 0 && row < menuTable.length) {
                    byte b11 = (byte) MathUtil.parseInt(menuTable[row][3]);
                    byte b12 = (byte) MathUtil.parseInt(menuTable[row][4]);
                    switch (row) {
                        case 2:
                            // Row 2 is refused once the state row's second value reaches 64.
                            // Otherwise twice that value is prefixed to the command, so 5 gives
                            // "10" followed by the row's text.
                            if (frameData[GameConstants.stateRow][1] >= 64)
                                showInfo(strings[52]);
                            else
                                requestAction((frameData[GameConstants.stateRow][1] * 2) + menuTable[row][2], row, b11, b12);
                            break;
                        case 3:
                        case 4:
                            // Rows 3 and 4 are refused once stat 23 reaches 40.
                            if (player.getStat((byte) 23) >= 40)
                                showInfo(strings[53]);
                            else
                                requestAction(menuTable[row][2], row, b11, b12);
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                            requestAction(menuTable[row][2], row, b11, b12);
                            break;
                        case 8:
                            // only offered while a skill slot is still free
                            for (int slot = 0; slot < frameData[GameConstants.skillRow].length; ++slot) {
                                if (frameData[GameConstants.skillRow][slot] == 0) {
                                    // The break leaves only the slot loop, so the action is
                                    // requested once, for the first free slot.
                                    requestAction(menuTable[row][2], row, b11, b12);
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Cleared here as well as at the end of the method.
                KeyInput.keyCode = 0;
                break;
            }
            case 16:
                if (command.endsWith("R")) {
                    popState();
                    break;
                }
                // Confirm closes two states and requests the row-0 menuTable action.
                popState();
                popState();
                requestAction(menuTable[0][2], (byte) 0, (byte) MathUtil.parseInt(menuTable[0][3]), (byte) MathUtil.parseInt(menuTable[0][4]));
                break;
            case 17: {
                if (command.endsWith("R")) {
                    this.currentItem = null;
                    craftTarget = null;
                    popState();
                    break;
                }
                int missing;
                // checkCraft returns -1 when the level requirement in requirements[0][2] is unmet,
                // 1-based material index N when material N is short, and 0 on success.
                if ((missing = checkCraft(player, this.currentItem)) == -1) {
                    showInfo(this.currentItem.requirements[0][2] + "\u7ea7\u624d\u53ef\u4ee5\u953b\u9020\u3002");
                    break;
                }
                if (missing > 0) {
                    String materialName = itemTypes[this.currentItem.materials[missing - 1][0]].name;
                    // A missing material with id 111 offers the strings[221] path, which opens
                    // state 15 with row 7.
                    if (itemTypes[this.currentItem.materials[missing - 1][0]].id == 111) {
                        showDialog(MathUtil.colored(materialName, colorPalette[itemTypes[this.currentItem.materials[missing - 1][0]].quality]) + "\u4e0d\u8db3\uff0c\u73b0\u5728\u8fdb\u5165\u70b9\u64ad\u79d8\u7c4d\u754c\u9762\uff1f", strings[221]);
                        break;
                    }
                    // Otherwise the material's position in tileCodes is stored. When it is found,
                    // confirming the strings[223] dialog starts a level with tileCodes.
                    actionType = (byte) MathUtil.indexOf(this.currentItem.materials[missing - 1][0], tileCodes, 0);
                    if (actionType > -1)
                        showDialog(MathUtil.colored(materialName, colorPalette[itemTypes[this.currentItem.materials[missing - 1][0]].quality]) + "\u4e0d\u8db3\uff0c\u73b0\u5728\u8fdb\u5165\u968f\u8eab\u5546\u5e97\u754c\u9762\uff1f", strings[223]);
                    else
                        showInfo(MathUtil.colored(materialName, colorPalette[itemTypes[this.currentItem.materials[missing - 1][0]].quality]) + "\u4e0d\u8db3!");
                    break;
                }
                // The success message names craftTarget; the result is then saved.
                showInfo(MathUtil.colored(craftTarget.name, colorPalette[craftTarget.quality]) + "\u5408\u6210\u5e76\u88c5\u5907\u6210\u529f\uff01");
                saveItems();
                savePlayer();
                break;
            }
            case 19:
                if (command.endsWith("R"))
                    popState();
                break;
            case 22:
                if (command.endsWith("R"))
                    soundPlayer.setSoundOn(false);
                else if (command.endsWith("L")) {
                    soundPlayer.setSoundOn(true);
                    soundPlayer.setVolume(0, 50);
                    soundPlayer.setVolume(1, 50);
                }
                saveOptions();
                animTick = 0;
                continueStartup();
                break;
            case 25:
                // Any command on this screen replaces it with state 26.
                popState();
                pushState(26);
                break;
            case 26:
                if (command.equals(strings[126])) {
                    // return, not break, so the key flags at the end of the method are left as
                    // they are.
                    if (hasRequiredClasses()) {
                        showInfo(strings[103]);
                        return;
                    }
                    // A value of -1 in the save row starts a new game straight away; otherwise a
                    // dialog tagged strings[126] asks first, and its confirm path stops the music
                    // and calls loadGame(true).
                    if (frameData[GameConstants.saveRow][0] == -1) {
                        soundPlayer.stop(0);
                        loadGame(true);
                    } else
                        showDialog(strings[202], strings[126]);
                } else if (command.equals(strings[127])) {
                    if (hasRequiredClasses()) {
                        showInfo(strings[103]);
                        return;
                    }
                    soundPlayer.stop(0);
                    // With no map loaded the game is loaded. Otherwise the menu closes and play
                    // resumes on the map's music, with backslashes in its path turned into
                    // slashes.
                    if (currentMap2 == null) {
                        loadGame(false);
                    } else {
                        popState();
                        soundPlayer.load(currentMap2.musicPath.replace('\\', '/'), -1, 0);
                        soundPlayer.play(0);
                        pushState(3);
                    }
                } else if (command.equals(strings[49])) {
                    pushState(14);
                    updateStatLabels();
                } else if (command.equals(strings[51]))
                    pushState(19);
                else if (command.equals(strings[128]))
                    pushState(27);
                else if (command.equals(strings[129]))
                    connection.exit();
                break;
            case 27:
                if (command.endsWith("R"))
                    popState();
                break;
            case 28: {
                if (command.endsWith("R")) {
                    popState();
                    break;
                }
                int colon;
                // Keeps only the text after the first ':' (character 58), so "x:3" parses as hint
                // 3.
                if ((colon = command.indexOf(58)) > -1)
                    command = command.substring(colon + 1);
                int hintIndex;
                if ((hintIndex = MathUtil.parseInt(command)) > -1) {
                    setPendingCommandText(hintLines[hintIndex]);
                    break;
                }
                showInfo(strings[203]);
                break;
            }
            case 29:
                if (command.endsWith("R")) {
                    clearForm((Form) panels[29]);
                    popState();
                    break;
                }
                prepareSellAll();
                break;
            case 30: {
                if (command.endsWith("R")) {
                    // Slots and order are saved before the bars and selection are refreshed.
                    saveSlots();
                    saveOrder();
                    popState();
                    setComponentText(panels[3], "P0", 1 + player.getStat((byte) 31) * 100 / player.getStat((byte) 2) + "",
                            -1);
                    setComponentText(panels[3], "P1", 1 + player.getStat((byte) 32) * 100 / player.getStat((byte) 3) + "",
                            -1);
                    updateSelection();
                    break;
                }
                int cellIndex = MathUtil.parseInt(command);
                byte unlockResult;
                // The flat index maps to row index / columns and column index % columns; with 4
                // columns, index 9 is [2][1].
                if ((unlockResult = buttonGrid[cellIndex / MapCell.columns][cellIndex % MapCell.columns].tryUnlock(buttonGrid)) == 1)
                    break;
                if (unlockResult == 2) {
                    showInfo(buttonGrid[cellIndex / MapCell.columns][cellIndex % MapCell.columns].name + strings[189]);
                    break;
                }
                if (unlockResult == -2) {
                    showInfo(strings[190] + strings[191]);
                    break;
                }
                showInfo(buttonGrid[cellIndex / MapCell.columns][cellIndex % MapCell.columns].requirementText(buttonGrid) + strings[191]);
                break;
            }
            case 31: {
                if (command.endsWith("R")) {
                    popState();
                    break;
                }
                // Skills are refused on safe-zone maps.
                if (currentMap2.isSafeZone) {
                    showInfo("\u975e\u6218\u6597\u573a\u666f\uff0c\u4f7f\u7528\u5931\u8d25\uff01");
                    break;
                }
                int colon;
                if ((colon = command.indexOf(58)) > -1)
                    command = command.substring(colon + 1);
                int skillIndex;
                // The skill is usable only when its flag in the skill row of frameData is 1, and
                // that slot is found by subtracting itemIdBase.
                if ((skillIndex = MathUtil.parseInt(command)) != -1 && frameData[GameConstants.skillRow][skillIndex - itemIdBase] == 1) {
                    String skillName = itemTypes[skillIndex].name;
                    player.recalculate();
                    int result;
                    // Stats are recalculated before use. A use result of 0 or more gives 1 +
                    // result > 0 and the strings[112] message; a negative result gives
                    // strings[113].
                    showInfo((result = 1 + itemTypes[skillIndex].use(player)) > 0
                            ? MathUtil.colored(skillName, 16711680) + strings[112]
                            : MathUtil.colored(skillName, 16711680) + strings[113]);
                    break;
                }
                showInfo(MathUtil.colored(itemTypes[skillIndex].name, 16711680) + strings[204]);
                break;
            }
            default:
                break;
        }

        // Clears the key flags so the key that produced this command is not handled again.
        KeyInput.keyHeld = false;
        KeyInput.keyRepeat = false;
        KeyInput.keyCode = 0;
    }
}
