/*
 * Turns the pending key in GameState (keyCode, pressed, held) into game actions, dispatching on
 * the current gameState. Most screens pass the key to the panel at that index in panels. Field
 * play (state 3) goes through handleKey, which turns codes into player moves, talking, actions,
 * skills and item use. The quantity screen (state 11) runs handleQuantityInput, which applies a
 * buy or sell to player stat 33 and the inventory. Screens are entered and left with
 * pushState/popState over the static stateStack. Almost every branch clears GameState.pressed so
 * that one press is handled only once, while held keys keep repeating.
 */
package unnamed;

import com.delphi.game.XConnection;
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, Entity {
    private long frameStartTime2 = 0L;
    private long frameInterval = 60L;
    public static byte[][] frameData;
    public int viewX;
    public int viewY;
    public static GameState2 cacheB;
    public static TileMap currentMap2;
    public static Item[] itemTypes;
    public Movement currentMap;
    public int cursor = 0;
    public static Player player;
    public static Panel[] panels;
    public static Sprites messageBox;
    public Player selectedItem;
    public int scrollOffset = 0;
    public static Quest activeQuest;
    public int currentLevel = 0;
    public boolean paused;
    /**
     * Holds up to 16 state bytes. Case 32 of handleKeyInput restores gameState from
     * stateStack[battleMode - 1], so battleMode must be at least 1 whenever that state is handled.
     */
    public static byte[] stateStack = new byte[16];
    public static byte battleMode = 0;
    public static int gameState;
    public static int currentPlayerId = 0;
    /**
     * The confirm keys in handleQuantityInput trade only when this is 0 or 1; the initial -1
     * matches neither branch, so confirming only saves and resets the quantity.
     */
    public byte displayMode = -1;  //0:买入 1:卖出
    /**
     * After every key in state 11, handleQuantityInput clamps this to at least 1 and then to at
     * most cursorRow.
     */
    public int quantity = 0;  //数量
    /**
     * Acts as the upper limit for quantity in handleQuantityInput.
     */
    public int cursorRow = 0;
    /**
     * Percentage applied to the buy price: basePrice * frameCounter / 100, so the default 100
     * leaves the price unchanged.
     */
    public int frameCounter = 100;
    /**
     * Selects a pair of entries: stat 29 values at 3 + 2 * levelIndex and 4 + 2 * levelIndex, and
     * MapCell.costs at 8 + 2 * levelIndex and 9 + 2 * levelIndex.
     */
    public byte levelIndex = 0;
    public static byte randomIndex = 0;
    public static String[][] helpTexts;
    public XConnection connection;
    public static String[] strings;
    public MenuRenderer soundPlayer;
    public int panelY = 62;
    /**
     * Index into Sprites.images that handleKey puts back on element B2 of panel 3 when item 74 is
     * missing.
     */
    public int defaultBarIndex = 66;
    public static int itemIdBase = 80;
    /**
     * Source passed to populateItemGrid and showItemDetail while state 6 is active.
     */
    public byte[][] data;
    /**
     * Turns on the row-0 skipping in state 26.
     */
    public static boolean confirmed = false;

    private void setViewPosition(int viewX, int viewY) {
        this.viewX = viewX;
        this.viewY = viewY;
    }

    /**
     * Runs on a fresh press or a repeat, and needs label T0 on panels[11]; without it the key is
     * only consumed. Codes 16, 32 and 4096 confirm the trade and 64 closes the screen.
     */
    private void handleQuantityInput() {
        if (GameState.pressed || GameState.held) {
            Label label = (Label) panels[11].get("T0");
            if (null != label) {
                switch (GameState.keyCode) {
                    case 1:
                    case 512:
                        // Steps of 1 and 10 may go below 1 or above cursorRow; the clamp after the
                        // switch corrects that.
                        quantity--;
                        break;
                    case 2:
                    case 32768:
                        quantity++;
                        break;
                    case 4:
                    case 2048:
                        quantity -= 10;
                        break;
                    case 8:
                    case 8192:
                        quantity += 10;
                        break;
                    case 16:
                    case 32:
                    case 4096:
                        Item item;
                        Form2 form;
                        // Buy: the item type comes from the selected row (indices[12]) of grid G0
                        // on panels[6], and its id is parsed with MathUtil.parseIndex.
                        if (this.displayMode == 0) {
                            form = (Form2) panels[6].get("G0");
                            item = new Item();
                            int typeIndex = MathUtil.parseIndex(form.ids[form.indices[12]]);
                            item = Item.createFrom(itemTypes[typeIndex]);
                            item.setQuantity(this.quantity);
                            // Integer division comes before the multiply by quantity. With
                            // basePrice 55, frameCounter 90 and quantity 3: 55 * 90 = 4950, / 100
                            // = 49, * 3 = 147 taken from stat 33.
                            player.setStat((byte) 33, player.getStat((byte) 33) - item.basePrice * this.frameCounter / 100 * this.quantity);
                            this.popState();
                            player.addItem(item, 1);
                        } else if (this.displayMode == 1) {
                            // Sell: the inventory index is the selected row of grid G0 on
                            // panels[29]. The name and payout are read before the inventory
                            // changes, because the entry may be gone afterwards (see the check
                            // below).
                            form = (Form2) panels[29].get("G0");
                            byte index = form.indices[12];
                            String itemName = player.getInventory()[index].name;
                            // Pays a tenth of basePrice per unit, rounded down first: basePrice 55
                            // and quantity 4 give 5 * 4 = 20.
                            int cost = player.getInventory()[index].basePrice / 10 * this.quantity;
                            int sellPrice = player.getStat((byte) 33) + cost;
                            player.setStat((byte) 33, sellPrice);
                            short itemId = (short) player.getInventory()[index].itemId;
                            // A quest of type 1 or 6 that targets this item is given the count
                            // that remains after the sale, count - quantity.
                            if (null != activeQuest && (activeQuest.type == 1 || activeQuest.type == 6) && itemId == activeQuest.targetId) {
                                activeQuest.update(activeQuest.type, player.getInventory()[index].count - this.quantity, "");
                                refreshQuestPanels();
                            }
                            player.addItemById(itemId, this.quantity);
                            // Once no item of this type is left, the grid rows from the selection
                            // to indices[11] are blanked so the removed entry is no longer shown.
                            if (null == Player.findItemByType(player.getInventory(), itemId)) {
                                for (int row = form.indices[12]; row < form.indices[11]; row++) {
                                    form.setRow(row, "", "", null, null, 0);
                                }
                            }
                            // Moves the selection up when it was on the last row and not row 0.
                            // With indices[11] = 5 and the selection at 4, it becomes 3.
                            if (form.indices[12] >= form.indices[11] - 1 && form.indices[12] > 0) {
                                form.indices[12]--;
                            }
                            this.popState();
                            // The result message joins strings[54], the item name, the quantity,
                            // strings[55], a line break, strings[111] and the payout.
                            showInfo(new StringBuffer().append(strings[54]).append(itemName).append(this.quantity).append(strings[55]).append("\n").append(strings[111]).append(cost).toString());
                            populateHeroGrid(player);
                        }
                        // Both trade branches and the mode -1 case save the player and the items.
                        savePlayer();
                        saveItems();
                        // Setting -1 makes the clamp below reset the quantity shown to 1 after a
                        // trade, or to cursorRow when that is below 1.
                        this.quantity = -1;
                        break;
                    case 64:
                        this.popState();
                        break;
                    default:
                        break;
                }
                // The lower bound is applied first, so the cursorRow limit wins: with cursorRow 0
                // the quantity ends at 0.
                if (this.quantity <= 0) {
                    this.quantity = 1;
                }
                if (this.quantity > this.cursorRow) {
                    this.quantity = this.cursorRow;
                }
                label.setText(new StringBuffer().append("").append(this.quantity).toString());
            }
            // Only pressed is cleared; a held key keeps repeating the step on later calls.
            GameState.pressed = false;
        }
    }

    /**
     * Each case either forwards the key to panels[gameState] or handles it directly. Several
     * states remap the confirm code: 16 and 4096 become 32 in states 4, 5, 6, 12 and others, 32
     * becomes 16 in states 9, 18, 26 and 31, and states 2, 10, 13, 16 and 17 map only 16 to 32.
     */
    private void handleKeyInput() {
        Form2 form;

        switch (gameState) {
            case 1:
                if (GameState.pressed || GameState.held) {
                    panels[gameState].handleKey(GameState.keyCode);
                }
                GameState.pressed = false;
                return;
            case 2:
            case 10:
            case 13:
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode == 16) {
                        panels[gameState].handleKey(32);
                    } else {
                        panels[gameState].handleKey(GameState.keyCode);
                    }
                }
                GameState.pressed = false;
                return;
            case 3:
                // Field input is handled only when the game is not paused and player stat 31 is
                // above 0. Otherwise nothing happens and pressed stays set.
                if (!paused && player.getStat((byte) 31) > 0) {
                    handleKey(GameState.keyCode);
                    return;
                }
                break;
            case 4:
                // Dialog state: only fresh presses count, not held keys, so a held key cannot race
                // through the text. The listed codes also advance the dialog.
                if (GameState.pressed) {
                    if (GameState.keyCode != 16 && GameState.keyCode != 4096) {
                        panels[gameState].handleKey(GameState.keyCode);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                    switch (GameState.keyCode) {
                        case 1:
                        case 2:
                        case 16:
                        case 32:
                        case 512:
                        case 4096:
                        case 32768:
                            advanceDialog();
                            break;
                        default:
                            break;
                    }
                }
                // keyCode is zeroed here as well as pressed, so the same code is not handled
                // again.
                GameState.keyCode = 0;
                GameState.pressed = false;
                return;
            case 5:
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode != 16 && GameState.keyCode != 4096) {
                        panels[gameState].handleKey(GameState.keyCode);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                    // The route list is refreshed after each key, but only while panels[5] is
                    // still present.
                    if (null != panels[5]) {
                        refreshRouteList();
                    }
                }
                GameState.pressed = false;
                return;
            case 6:
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode != 16 && GameState.keyCode != 4096) {
                        panels[gameState].handleKey(GameState.keyCode);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                    if (null != panels[gameState]) {
                        form = (Form2) panels[6].get("G0");
                        // A grid marked needsRefresh is rebuilt from data and the flag is cleared.
                        // Otherwise only the detail view for the new selection is updated.
                        if (form.needsRefresh) {
                            populateItemGrid(data);
                            form.needsRefresh = false;
                        } else {
                            showItemDetail(data, 6);
                        }
                    }
                }
                GameState.pressed = false;
                return;
            case 7:
                // While paused, only code 128 is handled. It activates player.activeItem only on
                // currentLevel 0.
                if (paused && GameState.keyCode == 128 && GameState.pressed) {
                    if (player.activeItem != null && currentLevel == 0) {
                        player.activeItem.activate();
                    }
                    GameState.keyCode = 0;
                    GameState.pressed = false;
                    return;
                }
                break;
            case 8:
                if (GameState.pressed || GameState.held) {
                    panels[gameState].handleKey(GameState.keyCode);
                }
                GameState.keyCode = 0;
                GameState.pressed = false;
                return;
            case 9:
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode == 32) {
                        panels[gameState].handleKey(16);
                    } else {
                        panels[gameState].handleKey(GameState.keyCode);
                    }
                    // The grid or its detail view is refreshed only for the listed movement codes,
                    // not for confirm or back.
                    switch (GameState.keyCode) {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        case 512:
                        case 2048:
                        case 8192:
                        case 32768:
                            if (null != panels[gameState]) {
                                form = (Form2) panels[9].get("G0");
                                if (form.needsRefresh) {
                                    populateGrid(9, player, 0);
                                    form.needsRefresh = false;
                                } else {
                                    showGridDetail(gameState, player, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                GameState.pressed = false;
                return;
            case 11:
                handleQuantityInput();
                return;
            case 12:
            case 14:
            case 19:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:
            case 30:
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode != 16 && GameState.keyCode != 4096) {
                        panels[gameState].handleKey(GameState.keyCode);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                }
                GameState.keyCode = 0;
                GameState.pressed = false;
                return;
            case 15:
                if (GameState.pressed || GameState.held) {
                    panels[gameState].handleKey(GameState.keyCode);
                }
                GameState.pressed = false;
                return;
            case 16:
            case 17:
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode == 16) {
                        panels[gameState].handleKey(32);
                    } else {
                        panels[gameState].handleKey(GameState.keyCode);
                    }
                }
                GameState.pressed = false;
                return;
            case 18:
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode == 32) {
                        panels[gameState].handleKey(16);
                    } else {
                        panels[gameState].handleKey(GameState.keyCode);
                    }
                }
                GameState.pressed = false;
                return;
            case 25:
                // Code 64 leaves this state: it drops currentMap, clears cacheB, pops the state,
                // resets soundPlayer, shows the strings[179] menu and pushes state 26. gameState
                // is then re-read from the top of the stack.
                if (GameState.pressed && GameState.keyCode == 64) {
                    currentMap = null;
                    cacheB.clear();
                    popState();
                    soundPlayer.setIndex(0);
                    soundPlayer.showMenu(strings[179], -1, 0);
                    soundPlayer.setMode(0);
                    pushState(26);
                    gameState = peekState();
                    GameState.pressed = false;
                }
                return;
            case 26: {
                // The selection is read before the key is applied, so the code below can tell
                // which way it moved.
                byte index = panels[gameState].get("C0").indices[12];
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode == 32) {
                        panels[gameState].handleKey(16);
                    } else {
                        panels[gameState].handleKey(GameState.keyCode);
                    }
                    GameState.keyCode = 0;
                    GameState.pressed = false;
                }
                // skip row 0 when moving through the list
                if (null != panels[gameState] && confirmed && panels[gameState].get("C0").indices[12] == 0) {
                    // Coming up from row 1 onto row 0 wraps to the last row. Reaching row 0 any
                    // other way lands on row 1. With 6 rows, moving up from 1 gives 0 and then 5.
                    if (index == 1) {
                        panels[gameState].get("C0").indices[12] = (byte) (panels[gameState].get("C0").indices[11] - 1);
                        return;
                    }
                    panels[gameState].get("C0").indices[12] = 1;
                    return;
                }
                break;
            }
            case 29:
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode != 16 && GameState.keyCode != 4096) {
                        panels[gameState].handleKey(GameState.keyCode);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                    if (null != panels[gameState]) {
                        form = (Form2) panels[29].get("G0");
                        // Same refresh pattern as state 6, here for the hero grid of panels[29].
                        if (form.needsRefresh) {
                            populateHeroGrid(player);
                            form.needsRefresh = false;
                        } else {
                            showListDetail(player, 29);
                        }
                    }
                }
                GameState.pressed = false;
                return;
            case 31:
                if (GameState.pressed || GameState.held) {
                    if (GameState.keyCode == 32) {
                        panels[gameState].handleKey(16);
                    } else {
                        panels[gameState].handleKey(GameState.keyCode);
                    }
                    GameState.keyCode = 0;
                    GameState.pressed = false;
                    return;
                }
                // With no key pending, state 31 does nothing and leaves keyCode untouched.
                break;
            case 32:
                if (GameState.pressed) {
                    // Any press returns to the state stored at stateStack[battleMode - 1], and
                    // sound mode is reset to 0 if soundPlayer is active.
                    gameState = stateStack[battleMode - 1];
                    if (soundPlayer.active) {
                        soundPlayer.setMode(0);
                    }
                    GameState.pressed = false;
                    return;
                }
                return;
            default:
                break;
        }
    }

    /**
     * The help check uses the stat 0 of target, but the dialog always uses the selectedItem field.
     * With stat 0 at 97 or 98 and helpTexts loaded, a random entry's column 1 becomes the
     * description, and its index is kept in randomIndex. Stat 30 values 1–3 and 5–8 open a dialog;
     * 4 stops the trigger items, removes the nearby NPC and resets player stat 12 to 0.
     */
    private void handleSelectedItem(Player target) {
        if (null != helpTexts && (target.getStat((byte) 0) == 97 || target.getStat((byte) 0) == 98)) {
            randomIndex = (byte) MathUtil.randomInt(helpTexts.length);
            selectedItem.description = helpTexts[randomIndex][1];
        }
        switch (selectedItem.getStat((byte) 30)) {
            case 1:
                startUnitDialog(selectedItem);
                return;
            case 2:
                startUnitDialog(selectedItem);
                return;
            case 3:
                startUnitDialog(selectedItem);
                return;
            case 4:
                stopItems(selectedItem.triggerItems);
                removeNearbyNpc(selectedItem);
                player.setStat((byte) 12, 0);
                return;
            case 5:
                startUnitDialog(selectedItem);
                return;
            case 6:
                startUnitDialog(selectedItem);
                return;
            case 7:
                startUnitDialog(selectedItem);
                return;
            case 8:
                startUnitDialog(selectedItem);
                break;
            default:
                break;
        }
    }

    /**
     * balance is read once per call and used for the skill costs below. Direction codes become
     * move angles at the speed from Balance.getRate(currentPlayerId). Combined codes give
     * diagonals: 5 = 1 + 4 moves at 135, between the 90 of code 1 and the 180 of code 4.
     */
    private void handleKey(int key) {
        int balance = Balance.getBalance();

        switch (key) {
            case 1:
            case 512:
            case 1001:
                player.startMove(90, Balance.getRate(currentPlayerId), true);
                return;
            case 2:
            case 1002:
            case 32768:
                player.startMove(270, Balance.getRate(currentPlayerId), true);
                return;
            case 4:
            case 2048:
                player.startMove(180, Balance.getRate(currentPlayerId), true);
                return;
            case 5:
            case 516:
            case 2049:
            case 2560:
                player.startMove(135, Balance.getRate(currentPlayerId), true);
                return;
            case 6:
            case 2050:
            case 32772:
            case 34816:
                player.startMove(225, Balance.getRate(currentPlayerId), true);
                return;
            case 8:
            case 1004:
            case 8192:
                player.startMove(0, Balance.getRate(currentPlayerId), true);
                return;
            case 9:
            case 520:
            case 8193:
            case 8704:
                player.startMove(45, Balance.getRate(currentPlayerId), true);
                return;
            case 10:
            case 8194:
            case 32776:
            case 40960:
                player.startMove(315, Balance.getRate(currentPlayerId), true);
                return;
            case 16:
            case 1005:
            case 4096:
                // Player stat 12 equal to 2 means interacting with selectedItem, whose own stat 12
                // picks the branch.
                if (player.getStat((byte) 12) == 2) {
                    if (selectedItem.getStat((byte) 12) == 7) {
                        // The normal dialog is used unless a quest is active and either complete,
                        // or in progress with type 3.
                        if (null == activeQuest || !(activeQuest.isComplete() || (activeQuest.isInProgress() && activeQuest.type == 3))) {
                            if (GameState.pressed) {
                                handleSelectedItem(selectedItem);
                                showInfo(strings[57]);
                                GameState.pressed = false;
                            }
                        } else {
                            // The quest dialog shows the quest text up to the first "&": "abc&def"
                            // gives "abc". The original description is put back after
                            // startUnitDialog, so the swap lasts for this dialog only.
                            if (activeQuest.type == 3) {
                                activeQuest.stepCount++;
                                refreshQuestPanels();
                            }
                            String savedText = selectedItem.description;
                            if (activeQuest.text.indexOf("&") > -1) {
                                selectedItem.description = activeQuest.text.substring(0, activeQuest.text.indexOf("&"));
                            } else {
                                selectedItem.description = activeQuest.text;
                            }
                            startUnitDialog(selectedItem);
                            selectedItem.description = savedText;
                            GameState.pressed = false;
                        }
                    } else if (selectedItem.getStat((byte) 12) == 6) {
                        if (GameState.pressed) {
                            if (null == activeQuest) {
                                showQuestInfo(selectedItem);
                            } else {
                                handleSelectedItem(selectedItem);
                                showInfo(new StringBuffer().append(strings[58]).append(activeQuest.title).append(strings[59]).toString());
                            }
                            GameState.pressed = false;
                        }
                    } else if (GameState.pressed) {
                        handleSelectedItem(selectedItem);
                    }
                    // pressed is cleared for every interaction branch, even when nothing ran.
                    GameState.pressed = false;
                    return;
                }
                if (GameState.pressed) {
                    // The action is chosen by stat 18 mod 17, and the action id is offset by stat
                    // 4 * 17. With stat 4 at 2 and a remainder below 4, action 4 + 34 = 38 starts
                    // and stat 12 becomes 3. Remainders 4 and 5 cancel actions 39 and 40.
                    if (player.getStat((byte) 18) % 17 < 4) {
                        if (!currentMap2.muted) {
                            soundPlayer.setMode(1);
                        }
                        player.setStat((byte) 9, 0);
                        player.setStat((byte) 12, 3);
                        player.performAction(4 + player.getStat((byte) 4) * 17);
                    } else if (player.getStat((byte) 18) % 17 == 4) {
                        player.setStat((byte) 9, 0);
                        player.cancelAction(5 + player.getStat((byte) 4) * 17);
                    } else if (player.getStat((byte) 18) % 17 == 5) {
                        player.setStat((byte) 9, 0);
                        player.cancelAction(6 + player.getStat((byte) 4) * 17);
                    }
                    GameState.keyCode = 0;
                    GameState.pressed = false;
                    return;
                }
                return;
            case 32:
                if (GameState.pressed) {
                    soundPlayer.setIndex(0);
                    // Code 32 opens state 8 and resets its panel, 64 opens state 15, and 128 shows
                    // the active quest.
                    pushState(8);
                    panels[gameState].reset();
                    GameState.pressed = false;
                    return;
                }
                return;
            case 64:
                if (GameState.pressed) {
                    soundPlayer.setIndex(0);
                    pushState(15);
                    GameState.pressed = false;
                    return;
                }
                return;
            case 128:
                if (GameState.pressed) {
                    showQuestInfo(activeQuest);
                    GameState.pressed = false;
                    return;
                }
                return;
            case 256:
                if (GameState.pressed) {
                    // The skill needs the unlock flag at stat 29 values [3 + 2 * levelIndex] to be
                    // 1. Its cost, balance * (30 + 15 * levelIndex) / 100, is deducted from stat
                    // 32 only after performAction succeeds. With balance 200 and levelIndex 1: 200
                    // * 45 / 100 = 90.
                    if (player.getStatValues((byte) 29)[3 + 2 * levelIndex] == 1) {
                        if (player.getStat((byte) 32) >= balance * (30 + 15 * levelIndex) / 100) {
                            if (player.getStat((byte) 18) % 17 < 4 && player.performAction(7 + player.getStat((byte) 4) * 17)) {
                                if (!currentMap2.muted) {
                                    soundPlayer.setMode(1);
                                }
                                player.setStat((byte) 32, player.getStat((byte) 32) - balance * (30 + 15 * levelIndex) / 100);
                                refreshSkills();
                                player.setStat((byte) 9, 0);
                            }
                        } else if (!currentMap2.muted) {
                            // In this branch, the not-enough message is shown only when the map is
                            // not muted.
                            messageBox.showMessage(strings[60]);
                        }
                    } else {
                        // A locked skill shows the formatted MapCell.costs entry followed by
                        // strings[203].
                        messageBox.showMessage(new StringBuffer().append(MathUtil.format(MapCell.costs[8 + 2 * levelIndex], 13369548)).append(strings[203]).toString());
                    }
                    GameState.keyCode = 0;
                    GameState.pressed = false;
                    return;
                }
                return;
            case 1024:
                if (GameState.pressed) {
                    // levelIndex is forced to 0, so this reads unlock flag index 4 and
                    // MapCell.costs[9]; the cost is the whole balance.
                    levelIndex = (byte) 0;
                    if (player.getStatValues((byte) 29)[4 + 2 * levelIndex] == 1) {
                        if (player.getStat((byte) 32) >= balance * 100 / 100) {
                            if (player.getStat((byte) 18) % 17 < 4 && player.performAction(8 + player.getStat((byte) 4) * 17)) {
                                if (!currentMap2.muted) {
                                    soundPlayer.setMode(1);
                                }
                                player.setStat((byte) 32, player.getStat((byte) 32) - balance * 100 / 100);
                                refreshSkills();
                                player.setStat((byte) 9, 0);
                            }
                        } else {
                            messageBox.showMessage(strings[60]);
                        }
                    } else {
                        messageBox.showMessage(new StringBuffer().append(MathUtil.format(MapCell.costs[9 + 2 * levelIndex], 13369548)).append(strings[203]).toString());
                    }
                    GameState.keyCode = 0;
                    GameState.pressed = false;
                    return;
                }
                return;
            case 16384:
                if (GameState.pressed) {
                    startLevel(tileCodes);
                    GameState.keyCode = 0;
                    GameState.pressed = false;
                    return;
                }
                return;
            case 65536:
                if (GameState.pressed) {
                    // Needs item type 74. After performAction succeeds, the item is used and then
                    // passed to addItemById with 1.
                    Item item2 = player.getInventoryItem(74);
                    if (null != item2) {
                        if (player.getStat((byte) 18) % 17 < 4 && player.performAction(10 + player.getStat((byte) 4) * 17)) {
                            player.useItem(item2.itemId, false);
                            player.addItemById((short) 74, 1);
                        }
                    } else {
                        // When item 74 is missing, B2 on panels[3] is reset to the defaultBarIndex
                        // image, and a dialog asks whether to open the portable shop to buy it,
                        // with strings[223].
                        setText(panels[3], "B2", Sprites.images[defaultBarIndex]);
                        setAltImage(panels[3], "B2", Sprites.images[defaultBarIndex]);
                        showDialog(new StringBuffer().append("缺少").append(MathUtil.format(itemTypes[74].name, 13369548)).append("！是否进入随身商店购买?").toString(), strings[223]);
                    }
                    GameState.keyCode = 0;
                    GameState.pressed = false;
                    return;
                }
                return;
            case 131072:
                if (GameState.pressed) {
                    // Equip slots 7 and 6 hold -1 when empty. The skills or equipment view is
                    // refreshed in either case.
                    if (player.equipSlots[7] != -1) {
                        player.consumeItem(player.equipSlots[7]);
                    } else {
                        messageBox.showMessage(strings[208]);
                    }
                    refreshSkills();
                    GameState.pressed = false;
                    return;
                }
                return;
            case 262144:
                if (GameState.pressed) {
                    if (player.equipSlots[6] != -1) {
                        player.consumeItem(player.equipSlots[6]);
                    } else {
                        messageBox.showMessage(strings[208]);
                    }
                    refreshEquipment();
                    GameState.pressed = false;
                    return;
                }
                return;
            default:
                // Any code not listed, including 0 after a key is released, resets the player's
                // action while not paused and stat 18 mod 17 is 1.
                if (!paused) {
                    if (player.getStat((byte) 18) % 17 == 1) {
                        player.resetAction();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
