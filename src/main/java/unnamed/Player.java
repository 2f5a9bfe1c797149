/*
 * Models one game character as a table of integer stats, a byte inventory of (item id, amount)
 * pairs, eight equipment slots and a Movement that plays and draws animations. readFrom fills the
 * stats and inventory from a stream; restoreFull and recalculateStats rebuild derived stats from
 * formulas and then reapply every equipped item. updateTurn is the per-tick state machine: it
 * reads the state in stat 12, heals, advances the animation, lets the AiScript steer, picks the
 * next action through performAction and applies gravity. draw renders the sprite plus an overhead
 * icon chosen by state. All item, model, string and image lookups go through static tables on
 * Game, so those must be loaded before any of these methods run.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stat 19 equal to 0 selects the hero branches in updateBaseStats, recalculateStats and the
 * inventory methods. Action codes are built as facing (stat 4) times 17 plus an action kind, so
 * code % 17 recovers the kind: for example facing 2 with kind 1 gives 35, and 35 % 17 = 1.
 */
public final class Player implements GameConstants {

    public String name;
    public String description;
    /**
     * Each row is {item id, amount}; the id indexes Game.itemTypes and the amount is narrowed to a
     * byte. The array starts empty rather than null, and addToInventory and removeFromInventory
     * replace it with a new array whenever a row is added or dropped.
     */
    public byte[][] inventory = new byte[0][2]; // [][ item id, amount ]
    public Item activeItem;
    /**
     * Each stat id owns an int array. getStat and setStat use only element 0, while entries such
     * as 21, 29 and 35 hold lists. readFrom replaces the whole table with as many rows as the
     * stream declares.
     */
    public int[][] stats = new int[36][1];
    /**
     * Item ids per slot, with -1 meaning empty. The slot index comes from the item category in
     * equipToSlot, and slot 5 is skipped when recalculateStats counts set pieces.
     */
    public int[] equipSlots = new int[8];
    /**
     * Must be non-null before copy, performAction, updateTurn or draw run, since those use it
     * without a check. loadModel replaces it with a new instance.
     */
    public Movement mover;
    /**
     * -1 means no sprite, and loadSprite then returns at once. readFrom takes the value from stat
     * 5.
     */
    public byte iconIndex = -1;
    public AiScript steering;
    public short scriptId;
    public short comboCount = 0;
    /**
     * Action code that reloadModel plays after loading. readFrom builds it as stat 18 plus facing
     * times 17.
     */
    public int resumeAction;
    /**
     * Values of stats 9, 15 and 24 captured by readFrom. spawnDelay restarts the stat 24 countdown
     * when the loaded state is 15.
     */
    public int speed, verticalSpeed, spawnDelay;
    /**
     * Set by updateTurn when stat 27 goes negative and cleared on landing. While it is true,
     * gravity runs and the AiScript is not ticked.
     */
    public boolean airborne = false;
    public short imageId = -1;
    public int spriteId;
    /**
     * bonusTicks below 0 means no healing is in progress; bonusRemainder is the HP still to be
     * handed out by applyHealing.
     */
    public int bonusTicks = -1, bonusRemainder = 0;
    public int targetId = -1;
    public int penalty = 0;
    public boolean subNpc = false;
    /**
     * These five arrays are frame sequences of indices into Hud.icons. draw picks element
     * Game.animTick / 5 modulo the array length, so each frame shows for five animation ticks.
     */
    public byte[] talkIcons = {4, 0, 1, 2, 3, 3, 3};
    public byte[] questGiverIcons = {4, 0, 5, 5, 5};
    public byte[] questDoneIcons = {4, 0, 7, 7, 7};
    public byte[] questOpenIcons = {4, 0, 8, 8, 8};
    public byte[] deathFrames = {11, 11, 12};
    /**
     * -1 means none; otherwise the item type at this index is applied last in recalculateStats,
     * after the set bonus and the critical formula.
     */
    public short formCardId = -1;

    /**
     * Starts with every slot set to -1, because useItem, canUpgradeEquipment and recalculateStats
     * treat -1 as empty.
     */
    public Player() {
        for (int i = 0; i < this.equipSlots.length; i++) {
            equipSlots[i] = -1;
        }
    }

    /**
     * Builds a separate player: stat rows, inventory rows, equipment slots and the active item are
     * copied element by element, so changing the copy leaves this player untouched. subNpc,
     * spriteId, formCardId and the icon arrays keep their defaults in the copy.
     */
    public final Player copy() {
        Player result = new Player();
        result.name = this.name;
        result.description = this.description;
        result.scriptId = this.scriptId;
        result.mover = this.mover.copy();
        if (null != this.steering) {
            result.steering = this.steering.copy();
            // The copied script is attached to result, not to this, so it steers the new player.
            result.steering.attach(result);
        }

        // The outer array is allocated with one-element rows and each row is then reallocated to
        // the source row's length, because list stats such as 35 hold several values.
        result.stats = new int[this.stats.length][1];

        int i;
        for (i = 0; i < this.stats.length; ++i) {
            result.stats[i] = new int[this.stats[i].length];

            for (int j = 0; j < this.stats[i].length; ++j) {
                result.stats[i][j] = this.stats[i][j];
            }
        }

        // A null inventory leaves result with the empty array from its field initializer.
        if (null != this.inventory) {
            result.inventory = new byte[this.inventory.length][2];

            for (i = 0; i < this.inventory.length; ++i) {
                result.inventory[i][0] = this.inventory[i][0];
                result.inventory[i][1] = this.inventory[i][1];
            }
        }

        if (null != this.activeItem) {
            result.activeItem = Item.copy(this.activeItem);
        }

        for (i = 0; i < this.equipSlots.length; ++i) {
            result.equipSlots[i] = this.equipSlots[i];
        }

        result.comboCount = this.comboCount;
        result.resumeAction = this.resumeAction;
        result.speed = this.speed;
        result.verticalSpeed = this.verticalSpeed;
        result.spawnDelay = this.spawnDelay;
        result.airborne = this.airborne;
        result.iconIndex = this.iconIndex;
        result.imageId = this.imageId;
        result.bonusTicks = this.bonusTicks;
        result.bonusRemainder = this.bonusRemainder;
        result.targetId = this.targetId;
        result.penalty = this.penalty;
        return result;
    }

    // Restores HP in steps of 1% of max HP while bonus ticks remain
    private void applyHealing() {
        // A step is stat 2 / 100, taken from the remaining pool on each tick. With stat 2 = 500
        // (step 5), a remainder of 12 and 3 ticks, the ticks give +5, +5 and then the final 2,
        // which zeroes the pool and leaves bonusTicks at -1. If stat 2 is below 100 the step is 0,
        // so nothing is added until the last tick releases the whole pool.
        if (this.bonusTicks >= 0) {
            if (this.bonusRemainder < this.getStat((byte) 2) / 100) {
                this.setStat((byte) 31, this.getStat((byte) 31) + this.bonusRemainder);
                this.bonusRemainder = 0;
                this.bonusTicks = 0;
            } else {
                this.setStat((byte) 31, this.getStat((byte) 31) + this.getStat((byte) 2) / 100);
                this.bonusRemainder -= this.getStat((byte) 2) / 100;
            }

            --this.bonusTicks;
            // When the ticks run out with HP still in the pool, the rest is added at once: a
            // remainder of 20 with 1 tick and step 5 adds 5 and then 15.
            if (this.bonusTicks == 0 && this.bonusRemainder != 0) {
                this.setStat((byte) 31, this.getStat((byte) 31) + this.bonusRemainder);
                this.bonusRemainder = 0;
            }
        }

        // Runs on every call, even with no healing active: it caps stat 31 at stat 2 and ends any
        // healing once the cap is reached.
        if (this.getStat((byte) 31) >= this.getStat((byte) 2)) {
            this.setStat((byte) 31, this.getStat((byte) 2));
            this.bonusTicks = -1;
        }

    }

    /**
     * Overwrites stats 2, 3, 5, 6, 7 and 8 from level (stat 23), so any values left by earlier
     * item applications are lost. recalculateStats calls it first for that reason. Heroes use the
     * hero formulas; other characters use the monster formulas driven by stats 17, 19 and 30 and
     * subNpc.
     */
    private void updateBaseStats() {
        int level = this.getStat((byte) 23);
        if (this.getStat((byte) 19) == 0) {
            this.setStat((byte) 2, Formula.heroMaxHp(level));
            this.setStat((byte) 3, Formula.heroMaxMp());
            this.setStat((byte) 8, Formula.heroDefense(level));
            this.setStat((byte) 5, Formula.heroAttack(level));
            this.setStat((byte) 6, 95);
            this.setStat((byte) 7, 5);
        } else {
            int monsterType = this.getStat((byte) 17);
            this.setStat((byte) 2, Formula.monsterMaxHp(level, monsterType, this.subNpc, this.getStat((byte) 19)));
            this.setStat((byte) 3, 0);
            this.setStat((byte) 8, Formula.defenseForRank(Formula.monsterRank(monsterType)));
            this.setStat((byte) 5, Formula.monsterAttack(level, monsterType, this.getStat((byte) 30)));
            this.setStat((byte) 6, 90);
            this.setStat((byte) 7, 5);
        }

    }

    /**
     * The order matters: base stats, then every equipped item through useItem without messages,
     * then the set bonus, then the hero critical formula on the item-adjusted stat 7, then the
     * form card. Each step builds on the values left by the previous one.
     */
    public final void recalculateStats() {
        this.updateBaseStats();
        byte setId = -1;
        int setCount = 0;

        int slot;
        int j;
        // Set pieces are counted over slots in index order, skipping slot 5. A piece from a
        // different set restarts the count at 1, so the bonus needs five consecutive counted slots
        // from one set: slots 0 to 4 all in set 7 qualify, but 0, 1, 3, 4, 6 in set 7 with slot 2
        // from another set end with a count of 2.
        for (slot = 0; slot < this.equipSlots.length; ++slot) {
            if (this.equipSlots[slot] != -1) {
                // An equipped id takes effect only if a matching inventory row exists; the inner
                // loop applies it once for each matching row.
                for (j = 0; j < this.inventory.length; ++j) {
                    if (this.inventory[j][0] == this.equipSlots[slot]) {
                        if (slot != 5) {
                            if (Game.itemTypes[this.inventory[j][0]].setId != setId) {
                                setId = Game.itemTypes[this.inventory[j][0]].setId;
                                setCount = 1;
                            } else {
                                ++setCount;
                            }
                        }

                        this.useItem(this.inventory[j][0], false);
                    }
                }
            }
        }

        // Five equipped pieces of one set apply that set's bonus entry
        if (setId != -1 && setCount == 5) {
            // The set id is used directly as an index into Game.itemTypes. activeItem holds that
            // entry only while it is applied and is cleared afterwards.
            this.activeItem = Item.copy(Game.itemTypes[setId]);
            this.activeItem.setCount(1);
            this.activeItem.apply(this);
            this.activeItem = null;
        }

        if (this.getStat((byte) 19) == 0) {
            this.setStat((byte) 7, Formula.heroCritical(this.getStat((byte) 7)));
        }

        if (this.formCardId != -1) {
            Game.itemTypes[this.formCardId].apply(this);
        }

    }

    /**
     * Points the AiScript target at the current position (stats 25 and 26), then sets state 12 and
     * speed stat 9 to 0. It needs steering to be non-null; updateTurn checks this before calling.
     */
    public final void resetSteering() {
        this.steering.targetX = this.getStat((byte) 25);
        this.steering.targetY = this.getStat((byte) 26);
        this.setStat((byte) 12, 0);
        this.setStat((byte) 9, 0);
    }

    /**
     * Returns 0 when the id is not in the inventory. Categories 1 to 8 and id 74 yield -1 if the
     * level gate fails, otherwise 1 plus Item.apply's result. Categories 9 and 10 yield 1. Other
     * categories yield 0 with notify and -1 without it.
     */
    public final int useItem(int itemId, boolean notify) {
        int result = -1;
        int index = -1;

        for (int i = 0; i < this.inventory.length; ++i) {
            if (this.inventory[i][0] == itemId) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            byte storedId = this.inventory[index][0];

            if (storedId != -1) {
                Item item = Item.create(Game.itemTypes[this.inventory[index][0]], this.inventory[index][1]);

                if (item.category > 0 && item.category < 9 || item.id == 74) {
                    // The gate compares the item level with Game.player's stat 23, not this
                    // player's, and id 74 always passes it.
                    if (Game.player.getStat((byte) 23) < item.level && item.id != 74) {
                        if (notify) {
                            Game.showInfo(Game.strings[114]);
                        }
                    } else {
                        this.equipToSlot(this.inventory[index][0]);
                        // If apply returns 0, result is 1 and string 112 is shown; if apply
                        // returns -1, result is 0 and string 113 is shown.
                        result = 1 + item.apply(this);
                        if (notify) {
                            String message;
                            if (result > 0) {
                                message = item.name + Game.strings[112];
                            } else {
                                message = item.name + Game.strings[113];
                            }
                            Game.showInfo(message);
                        }
                    }
                } else if (item.category >= 9 && item.category <= 10) {
                    this.equipToSlot(this.inventory[index][0]);
                    result = 1;
                    if (notify) {
                        Game.showInfo(item.name + Game.strings[112]);
                    }
                } else if (notify) {
                    Game.showInfo(Game.strings[117]);
                    result = 0;
                }

                return result;
            }
        }

        return 0;
    }

    /**
     * Returns apply's result, or -1 when the id is missing or its amount is 0 or less. Stats are
     * rebuilt from base plus equipment first, so the item applies on top of fresh values. The
     * stored amount is not reduced here; removeItem handles that.
     */
    public final int consumeItem(int itemId) {
        int result = -1;

        for (int i = 0; null != this.inventory && i < this.inventory.length; ++i) {
            if (this.inventory[i][0] == itemId) {
                if (this.inventory[i][1] > 0) {
                    this.recalculateStats();
                    Item item = Item.create(Game.itemTypes[this.inventory[i][0]], this.inventory[i][1]);
                    result = item.apply(this);
                }
                break;
            }
        }

        return result;
    }

    public final void addItem(Item item, int notifyMode) {
        this.inventory = this.addToInventory(this.inventory, item, notifyMode);
    }

    public final void removeItem(short itemId, int amount) {
        this.inventory = this.removeFromInventory(this.inventory, itemId, amount);
    }

    /**
     * Returns true as soon as any slot could take something better. For an empty slot, that is any
     * inventory item whose category fits the slot and whose level is at most stat 23. For a filled
     * slot, the same item must also have a higher level than the equipped item. A null inventory
     * gives false.
     */
    public final boolean canUpgradeEquipment() {
        if (null != this.inventory) {
            for (int slot = 0; slot < this.equipSlots.length; ++slot) {
                boolean found = false;
                int i;
                if (this.equipSlots[slot] < 0) {
                    for (i = 0; i < this.inventory.length; ++i) {
                        if (MathUtil.fitsSlot(Game.itemTypes[this.inventory[i][0]].category, Game.slotCategories[slot]) && Game.itemTypes[this.inventory[i][0]].level <= this.getStat((byte) 23)) {
                            found = true;
                            break;
                        }
                    }
                } else {
                    for (i = 0; i < this.inventory.length; ++i) {
                        if (MathUtil.fitsSlot(Game.itemTypes[this.inventory[i][0]].category, Game.slotCategories[slot]) && Game.itemTypes[this.inventory[i][0]].level <= this.getStat((byte) 23)) {
                            if (Game.itemTypes[this.inventory[i][0]].level > Game.itemTypes[this.equipSlots[slot]].level) {
                                found = true;
                                break;
                            }
                        }
                    }
                }

                if (found) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The category comes from the first inventory row holding this id. If the id is not held, the
     * category stays -1, no case matches and the slots are left unchanged.
     */
    private void equipToSlot(int itemId) {
        byte category = -1;

        for (int i = 0; null != this.inventory && i < this.inventory.length; ++i) {
            if (this.inventory[i][0] == itemId) {
                category = Game.itemTypes[this.inventory[i][0]].category;
                break;
            }
        }

        switch (category) {
            // Mapping: category 1 goes to slot 5, 2 to 1, 3 to 3, 4 to 2, 5 to 4, 6 to 8 share
            // slot 0, 9 goes to 6 and 10 to 7. This is why slot 5, the one excluded from set
            // counting, holds category 1.
            case 1:
                this.equipSlots[5] = itemId;
                break;
            case 2:
                this.equipSlots[1] = itemId;
                break;
            case 3:
                this.equipSlots[3] = itemId;
                break;
            case 4:
                this.equipSlots[2] = itemId;
                break;
            case 5:
                this.equipSlots[4] = itemId;
                break;
            case 6:
            case 7:
            case 8:
                this.equipSlots[0] = itemId;
                break;
            case 9:
                this.equipSlots[6] = itemId;
                break;
            case 10:
                this.equipSlots[7] = itemId;
        }

    }

    /**
     * Returns null rather than an empty array when there are no rows, so callers must check. Each
     * call builds new Item objects from the rows.
     */
    public final Item[] getInventory() {
        if (null != this.inventory && this.inventory.length != 0) {
            Item[] items = new Item[this.inventory.length];

            for (int i = 0; i < this.inventory.length; ++i) {
                items[i] = Item.create(Game.itemTypes[this.inventory[i][0]], this.inventory[i][1]);
            }

            return items;
        } else {
            return null;
        }
    }

    /**
     * Returns a new Item for the first row whose id matches, or null. Later duplicate rows are
     * ignored.
     */
    public static Item findItem(byte[][] entries, int itemId) {
        if (null == entries) {
            return null;
        } else {
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i][0] == itemId) {
                    return Item.create(Game.itemTypes[entries[i][0]], entries[i][1]);
                }
            }

            return null;
        }
    }

    /**
     * Same lookup as findItem, applied to this player's inventory.
     */
    public final Item getInventoryItem(int itemId) {
        if (null == this.inventory) {
            return null;
        } else {
            for (int i = 0; i < this.inventory.length; ++i) {
                if (this.inventory[i][0] == itemId) {
                    return Item.create(Game.itemTypes[this.inventory[i][0]], this.inventory[i][1]);
                }
            }

            return null;
        }
    }

    /**
     * Returns the array element itself, not a new Item. Every element must be non-null, because
     * the loop reads each id without a check.
     */
    public static Item findItemByType(Item[] items, int itemId) {
        if (null == items) {
            return null;
        } else {
            for (int i = 0; i < items.length; ++i) {
                if (items[i].id == itemId) {
                    return items[i];
                }
            }

            return null;
        }
    }

    /**
     * Returns the array the caller must store; it may be the same array or a new one. For heroes,
     * id 111 is added to stat 33 and never enters the inventory. id 74 refreshes the header bar
     * before the item is added.
     */
    private byte[][] addToInventory(byte[][] inv, Item item, int notifyMode) {
        if (this.getStat((byte) 19) == 0) {
            if (item.id == 111) {
                this.setStat((byte) 33, this.getStat((byte) 33) + item.count);
                return inv;
            }

            if (item.id == 74) {
                Game.getInstance().updateHeaderBar();
            }
        }

        if (null == inv) {
            inv = new byte[1][2];
        } else {
            for (int i = 0; i < inv.length; ++i) {
                // Only the first row with the same id is topped up. The maxStack cap and its
                // messages apply only when maxStack is above 0; otherwise the sum is kept with no
                // message.
                if (inv[i][0] == item.id) {
                    inv[i][1] += item.count;
                    if (Game.itemTypes[inv[i][0]].maxStack > 0) {
                        if (inv[i][1] > Game.itemTypes[inv[i][0]].maxStack) {
                            inv[i][1] = (byte) Game.itemTypes[inv[i][0]].maxStack;
                            // notifyMode 0 writes a formatted line to the message box, 1 shows a
                            // plain info popup, and any other value stays silent.
                            if (notifyMode == 0) {
                                Game.messageBox.addMessage(Game.strings[118] + "^" + Game.itemTypes[inv[i][0]].name.length() + Game.qualityTags[item.quality] + Game.itemTypes[inv[i][0]].name + Game.strings[119]);
                            } else if (notifyMode == 1) {
                                Game.showInfo(Game.strings[118] + Game.itemTypes[inv[i][0]].name + Game.strings[119]);
                            }
                        } else if (notifyMode == 0) {
                            Game.messageBox.addMessage(Game.strings[120] + "^" + Game.itemTypes[inv[i][0]].name.length() + Game.qualityTags[item.quality] + Game.itemTypes[inv[i][0]].name + "]×" + item.count);
                        } else if (notifyMode == 1) {
                            Game.showInfo(Game.strings[120] + Game.itemTypes[inv[i][0]].name + "]×" + item.count);
                        }
                    }

                    return inv;
                }
            }

            // Growing by one row needs a new array. Rows are copied into previous and then into
            // the larger array, and the new item fills the last row.
            byte[][] previous = new byte[inv.length][2];

            int j;
            for (j = 0; j < previous.length; ++j) {
                previous[j][0] = inv[j][0];
                previous[j][1] = inv[j][1];
            }

            inv = new byte[previous.length + 1][2];

            for (j = 0; j < previous.length; ++j) {
                inv[j][0] = previous[j][0];
                inv[j][1] = previous[j][1];
            }
        }

        // When inv was null, this fills the single row allocated above; otherwise it fills the
        // extra row. The count is narrowed to a byte.
        inv[inv.length - 1][0] = item.id;
        inv[inv.length - 1][1] = (byte) item.count;
        if (notifyMode == 0) {
            Game.messageBox.addMessage(Game.strings[120] + "^" + item.name.length() + Game.qualityTags[item.quality] + item.name + "]×" + item.count);
        } else if (notifyMode == 1) {
            Game.showInfo(Game.strings[120] + item.name + "]×" + item.count);
        }

        return inv;
    }

    /**
     * id 111 is taken from stat 33 without checking stat 19, unlike addToInventory. Otherwise the
     * first matching row is reduced; at 0 or below, later rows shift left and a one-shorter copy
     * is returned. For example, removing 1 of id 5 from [[3,2],[5,1],[9,4]] gives [[3,2],[9,4]].
     * Removing more than is held also drops the row.
     */
    private byte[][] removeFromInventory(byte[][] inv, short itemId, int amount) {
        if (itemId == 111) {
            this.setStat((byte) 33, this.getStat((byte) 33) - amount);
            return inv;
        } else {
            int index = -1;
            if (null != inv) {
                for (int i = 0; i < inv.length; ++i) {
                    if (inv[i][0] == itemId) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    inv[index][1] -= amount;
                    if (inv[index][1] <= 0) {
                        int j;
                        for (j = index; j < inv.length - 1; ++j) {
                            inv[j][0] = inv[j + 1][0];
                            inv[j][1] = inv[j + 1][1];
                        }

                        byte[][] shrunk = new byte[inv.length - 1][2];

                        for (j = 0; j < shrunk.length; ++j) {
                            shrunk[j][0] = inv[j][0];
                            shrunk[j][1] = inv[j][1];
                        }

                        return shrunk;
                    }
                }
            }

            // Reached when the id is absent or its row still has a positive amount; a dropped row
            // has already returned above.
            if (this.getStat((byte) 19) == 0 && itemId == 74) {
                Game.getInstance().updateHeaderBar();
            }

            return inv;
        }
    }

    public final boolean performAction(int action) {
        // Repeating the current action while the mover is busy is refused, so a running animation
        // is not restarted.
        if (this.getStat((byte) 18) == action && this.mover.busy) {
            return false;
        } else {
            // Finds the model's animation index for this action code and plays it. Returns false
            // when the model entry is null or lacks the code.
            for (byte i = 0; null != Game.models[this.mover.animationSet] && i < Game.models[this.mover.animationSet].actions.length; ++i) {
                if (Game.models[this.mover.animationSet].actions[i] == action) {
                    this.mover.play(i);
                    this.setStat((byte) 18, action);
                    if (!Game.getInstance().suspended || this.getStat((byte) 19) != 0) {
                        // Stat 35 holds groups of six: action, then event arguments
                        int[] events;
                        // Events match on the action kind (action % 17). Stat 35 = {4, 12, 1, 2,
                        // 3, 0} with action 38 (facing 2, kind 4) calls spawnSubNpc(this, 12, 1,
                        // 2, 3, 0). Heroes skip events while the game is suspended; other
                        // characters fire them regardless.
                        if ((events = this.getStatValues((byte) 35)).length > 5) {
                            for (int j = 0; j < events.length; j += 6) {
                                if (events[j] == action % 17) {
                                    Game.getInstance().spawnSubNpc(this, events[j + 1], events[j + 2], events[j + 3], events[j + 4], events[j + 5]);
                                }
                            }
                        }
                    }

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Unlike performAction, this queues every matching index and assumes the model entry is
     * non-null.
     */
    public final void cancelAction(int action) {
        for (byte i = 0; i < Game.models[this.mover.animationSet].actions.length; ++i) {
            if (Game.models[this.mover.animationSet].actions[i] == action) {
                this.mover.queue(i);
            }
        }

    }

    /**
     * Used by startMove to check that the model has a walk animation for a facing before turning
     * to it.
     */
    private boolean hasAction(int action) {
        for (byte i = 0; i < Game.models[this.mover.animationSet].actions.length; ++i) {
            if (Game.models[this.mover.animationSet].actions[i] == action) {
                return true;
            }
        }

        return false;
    }

    /**
     * The array layout is {stat, op, value}; stat and op are narrowed to bytes.
     */
    public final boolean applyEffectArray(short[] effect) {
        return this.applyEffect((byte) effect[0], (byte) effect[1], effect[2]);
    }

    // op: 0-5 compare, 6 add, 7 subtract, 9 set, 10/11 add/subtract a percentage
    public final boolean applyEffect(byte stat, byte op, short value) {
        // Ops 0 to 5 only test and change nothing, returning whether the comparison held. For
        // stats 31 and 32 the value is read as a percentage of stat 2 or 3: with stat 2 = 400 and
        // value 25, op 0 is true when stat 31 < 100.
        boolean applied = false;
        switch (op) {
            case 0:
                if (stat == 31) {
                    value = (short) (this.getStat((byte) 2) * value / 100);
                } else if (stat == 32) {
                    value = (short) (this.getStat((byte) 3) * value / 100);
                }

                if (this.getStat(stat) < value) {
                    applied = true;
                }
                break;
            case 1:
                if (stat == 31) {
                    value = (short) (this.getStat((byte) 2) * value / 100);
                } else if (stat == 32) {
                    value = (short) (this.getStat((byte) 3) * value / 100);
                }

                if (this.getStat(stat) <= value) {
                    applied = true;
                }
                break;
            case 2:
                if (stat == 31) {
                    value = (short) (this.getStat((byte) 2) * value / 100);
                } else if (stat == 32) {
                    value = (short) (this.getStat((byte) 3) * value / 100);
                }

                if (this.getStat(stat) == value) {
                    applied = true;
                }
                break;
            case 3:
                if (stat == 31) {
                    value = (short) (this.getStat((byte) 2) * value / 100);
                } else if (stat == 32) {
                    value = (short) (this.getStat((byte) 3) * value / 100);
                }

                if (this.getStat(stat) > value) {
                    applied = true;
                }
                break;
            case 4:
                if (stat == 31) {
                    value = (short) (this.getStat((byte) 2) * value / 100);
                } else if (stat == 32) {
                    value = (short) (this.getStat((byte) 3) * value / 100);
                }

                if (this.getStat(stat) >= value) {
                    applied = true;
                }
                break;
            case 5:
                if (stat == 31) {
                    value = (short) (this.getStat((byte) 2) * value / 100);
                } else if (stat == 32) {
                    value = (short) (this.getStat((byte) 3) * value / 100);
                }

                if (this.getStat(stat) != value) {
                    applied = true;
                }
                break;
            // For stats 31 and 32 this refuses with a message and returns false when the stat is
            // already at its maximum (stat 2 or 3). Otherwise it adds the value and caps at that
            // maximum. Other stats get a plain add with no cap.
            case 6:
                if (stat == 31) {
                    if (this.getStat((byte) 31) >= this.getStat((byte) 2)) {
                        Game.messageBox.addMessage(Game.strings[122] + Game.strings[116]);
                        return false;
                    }

                    if (op == 6) {
                        Game.messageBox.addMessage(Game.strings[69] + value);
                        this.setStat(stat, this.getStat(stat) + value);
                    } else {
                        Game.messageBox.addMessage(Game.strings[69] + this.getStat((byte) 2) * value / 100);
                        this.setStat(stat, this.getStat(stat) + this.getStat((byte) 2) * value / 100);
                    }

                    if (this.getStat((byte) 31) >= this.getStat((byte) 2)) {
                        this.setStat(stat, this.getStat((byte) 2));
                    }

                    applied = true;
                }

                if (stat == 32) {
                    if (this.getStat((byte) 32) >= this.getStat((byte) 3)) {
                        Game.messageBox.addMessage(Game.strings[123] + Game.strings[116]);
                        return false;
                    }

                    if (op == 6) {
                        Game.messageBox.addMessage(Game.strings[64] + value);
                        this.setStat(stat, this.getStat(stat) + value);
                    } else {
                        Game.messageBox.addMessage(Game.strings[64] + this.getStat((byte) 3) * value / 100);
                        this.setStat(stat, this.getStat(stat) + this.getStat((byte) 3) * value / 100);
                    }

                    if (this.getStat((byte) 32) >= this.getStat((byte) 3)) {
                        this.setStat(stat, this.getStat((byte) 3));
                    }

                    applied = true;
                }

                if (stat != 32 && stat != 31) {
                    if (op == 6) {
                        this.setStat(stat, this.getStat(stat) + value);
                    } else {
                        this.setStat(stat, this.getStat(stat) + this.getStat(stat) * value / 100);
                    }

                    applied = true;
                }
                break;
            case 7:
                // Subtracts with no lower bound and no check.
                this.setStat(stat, this.getStat(stat) - value);
                applied = true;
                break;
            case 8:
            // Op 8 and unknown ops change nothing and return false.
            default:
                break;
            case 9:
                this.setStat(stat, value);
                applied = true;
                break;
            case 10:
                // For stats 31 and 32 this adds a percentage of the maximum and caps at it: stat 2
                // = 400 and value 10 add 40. For other stats it adds a percentage of the stat's
                // own value: 50 with value 20 becomes 60.
                if (stat == 31) {
                    if (this.getStat((byte) 31) >= this.getStat((byte) 2)) {
                        return false;
                    }

                    this.setStat(stat, this.getStat(stat) + this.getStat((byte) 2) * value / 100);
                    if (this.getStat((byte) 31) >= this.getStat((byte) 2)) {
                        this.setStat(stat, this.getStat((byte) 2));
                    }

                    applied = true;
                } else if (stat == 32) {
                    if (this.getStat((byte) 32) >= this.getStat((byte) 3)) {
                        return false;
                    }

                    this.setStat(stat, this.getStat(stat) + this.getStat((byte) 3) * value / 100);
                    if (this.getStat((byte) 32) >= this.getStat((byte) 3)) {
                        this.setStat(stat, this.getStat((byte) 3));
                    }

                    applied = true;
                } else {
                    this.setStat(stat, this.getStat(stat) + this.getStat(stat) * value / 100);
                    applied = true;
                }
                break;
            case 11:
                // For stats 31 and 32 this refuses only when the stat is already 0 or below. There
                // is no floor, so stat 31 = 30 with stat 2 = 400 and value 10 ends at -10;
                // updateTurn treats stat 31 at or below 0 as dead.
                if (stat == 31) {
                    if (this.getStat((byte) 31) <= 0) {
                        return false;
                    }

                    this.setStat(stat, this.getStat(stat) - this.getStat((byte) 2) * value / 100);
                    applied = true;
                } else if (stat == 32) {
                    if (this.getStat((byte) 32) <= 0) {
                        return false;
                    }

                    this.setStat(stat, this.getStat(stat) - this.getStat((byte) 3) * value / 100);
                    applied = true;
                } else {
                    this.setStat(stat, this.getStat(stat) - this.getStat(stat) * value / 100);
                    applied = true;
                }
        }

        return applied;
    }

    /**
     * The stat id indexes the table directly, so an id at or beyond the table length throws.
     */
    public final int getStat(byte stat) {
        return this.stats[stat][0];
    }

    /**
     * Returns the live row, so writes through it change this player.
     */
    public final int[] getStatValues(byte stat) {
        return this.stats[stat];
    }

    public final byte[] getStatBytes(byte stat) {
        byte[] values = new byte[this.stats[stat].length];

        for (int i = 0; i < values.length; ++i) {
            values[i] = (byte) this.stats[stat][i];
        }

        return values;
    }

    /**
     * Copies into a fresh row so the caller's array is not shared with this player.
     */
    public final void setStatValues(byte stat, int[] values) {
        this.stats[stat] = new int[values.length];
        System.arraycopy(values, 0, this.stats[stat], 0, values.length);
    }

    /**
     * Null is ignored and leaves the old row in place. Byte values are sign-extended into ints.
     */
    public final void setStatBytes(byte stat, byte[] values) {
        if (null == values) {
            return;
        }

        this.stats[stat] = new int[values.length];

        for (int i = 0; i < values.length; ++i) {
            this.stats[stat][i] = values[i];
        }

    }

    /**
     * Writes only element 0; the rest of a list row is left as it was.
     */
    public final void setStat(byte stat, int value) {
        this.stats[stat][0] = value;
    }

    /**
     * Gives the sign of cos(stat 10) times speed stat 9 as 1, -1 or 0. Zero speed or a zero cosine
     * gives 0.
     */
    public final byte getHorizontalStep() {
        if (MathUtil.cos(this.getStat((byte) 10)) * this.getStat((byte) 9) > 0) {
            return 1;
        } else {
            return (byte) (MathUtil.cos(this.getStat((byte) 10)) * this.getStat((byte) 9) < 0 ? -1 : 0);

        }
    }

    /**
     * The sign is inverted compared with getHorizontalStep: a positive sine-times-speed product
     * gives -1.
     */
    public final byte getVerticalStep() {
        if (MathUtil.sin(this.getStat((byte) 10)) * this.getStat((byte) 9) > 0) {
            return -1;
        } else {
            return (byte) (MathUtil.sin(this.getStat((byte) 10)) * this.getStat((byte) 9) < 0 ? 1 : 0);
        }
    }

    /**
     * In view mode 0, the four directions map to 90, 270, 180 and 0. In other modes only 2 and 3
     * map, to 180 and 0, and everything else gives -1.
     */
    public static int directionToAngle(int direction) {
        int angle = -1;
        if (Game.viewMode == 0) {
            switch (direction) {
                case 0:
                    angle = 90;
                    break;
                case 1:
                    angle = 270;
                    break;
                case 2:
                    angle = 180;
                    break;
                case 3:
                    angle = 0;
            }
        } else {
            switch (direction) {
                case 2:
                    angle = 180;
                    break;
                case 3:
                    angle = 0;
                    break;
                default:
                    break;
            }
        }

        return angle;
    }

    /**
     * In view mode 0 facing is four-way: 45 to 135 gives 0, 136 to 224 gives 2, 225 to 315 gives 1
     * and the rest gives 3. In other modes only facings 2 and 3 are used: for example 100 and 200
     * give 2, while 60 and 300 give 3. This matches directionToAngle, where facing 3 is angle 0
     * and facing 2 is angle 180.
     */
    public final void setFacingFromAngle(int angle) {
        if (angle >= 45 && angle <= 135) {
            if (Game.viewMode == 0) {
                this.setStat((byte) 4, 0);
                return;
            }

            if (angle < 45 || angle > 90) {
                if (angle > 90 && angle <= 135) {
                    this.setStat((byte) 4, 2);
                    return;
                }

                return;
            }
        } else {
            if (angle > 135 && angle < 225) {
                this.setStat((byte) 4, 2);
                return;
            }

            if (angle >= 225 && angle <= 315) {
                if (Game.viewMode == 0) {
                    this.setStat((byte) 4, 1);
                    return;
                }

                if (angle > 225 && angle <= 270) {
                    this.setStat((byte) 4, 2);
                    return;
                }

                if (angle <= 270 || angle > 315) {
                    return;
                }
            }
        }

        this.setStat((byte) 4, 3);
    }

    public final void startMove(int angle, int moveSpeed, boolean turn) {
        // Starts only while the current action kind (stat 18 % 17) is 0 or 1, so a running attack
        // or jump is not interrupted. It sets state 1, speed and angle.
        if (this.getStat((byte) 18) % 17 < 2) {
            this.setStat((byte) 12, 1);
            this.setStat((byte) 9, moveSpeed);
            this.setStat((byte) 10, angle);
            if (turn) {
                if (angle >= 45 && angle <= 135) {
                    // Facings 0 and 1 are taken only when the model has the walk code for that
                    // facing (0*17+1 = 1 and 1*17+1 = 18). Otherwise, and in other view modes, the
                    // facing is left as it was for angles in those ranges.
                    if (Game.viewMode == 0 && this.hasAction(1)) {
                        this.setStat((byte) 4, 0);
                    }
                } else {
                    if (angle > 135 && angle < 225) {
                        this.setStat((byte) 4, 2);
                        return;
                    }

                    if (angle >= 225 && angle <= 315) {
                        if (Game.viewMode == 0 && this.hasAction(18)) {
                            this.setStat((byte) 4, 1);
                            return;
                        }
                    } else {
                        this.setStat((byte) 4, 3);
                    }
                }
            }
        }

    }

    /**
     * After the reset, the idle index is played directly even if performAction declined, and then
     * the state and speed are cleared.
     */
    public final void resetAction() {
        if (null != this.mover) {
            this.mover.reset();
        }
        this.performAction(this.getStat((byte) 4) * 17 + 0);

        for (byte i = 0; null != Game.models[this.mover.animationSet] && i < Game.models[this.mover.animationSet].actions.length; ++i) {
            if (Game.models[this.mover.animationSet].actions[i] == this.getStat((byte) 4) * 17 + 0) {
                this.mover.play(i);
                break;
            }
        }

        this.setStat((byte) 12, 0);
        this.setStat((byte) 9, 0);
    }

    public final void tick() {
        this.updateTurn(true);
    }

    /**
     * facing is read once at the start, so nextAction uses the facing the call began with, while
     * the direct performAction calls below read stat 4 again.
     */
    public final void updateTurn(boolean animate) {
        byte nextAction = -1;
        int facing = this.getStat((byte) 4);
        // State 15 counts stat 24 down, then restores full HP
        if (this.getStat((byte) 12) == 15) {
            // Every call decrements stat 24 and forces the idle animation, returning early until
            // the count reaches 0; a count of 30 therefore holds for 30 calls. At 0 the HP refill
            // happens, and resetSteering moves the state out of 15 by setting stat 12 to 0.
            this.setStat((byte) 24, this.getStat((byte) 24) - 1);
            byte idleAction = (byte) (facing * 17 + 0);

            for (byte i = 0; i < Game.models[this.mover.animationSet].actions.length; ++i) {
                if (Game.models[this.mover.animationSet].actions[i] == idleAction) {
                    this.mover.play(i);
                    this.setStat((byte) 18, idleAction);
                }
            }

            if (this.getStat((byte) 24) != 0) {
                return;
            }

            this.setStat((byte) 31, this.getStat((byte) 2));
            if (null != this.steering) {
                this.resetSteering();
            }
        }

        this.applyHealing();
        // update reports whether the animation is still running, and current is its action kind.
        boolean running = this.mover.update(animate);
        int current = this.mover.currentAction() % 17;
        // When an animation finishes, its kind decides the state: 4 to 9 and 11 to 12 return to
        // idle, 16 becomes state 5, 15 becomes 0, and 2 or 3 become 0 with the speed cleared.
        if (!running) {
            if (current >= 11 && current <= 12) {
                this.setStat((byte) 12, 0);
                this.setStat((byte) 18, facing * 17 + 0);
            } else if (current >= 4 && current <= 9) {
                this.setStat((byte) 12, 0);
                this.setStat((byte) 18, facing * 17 + 0);
            } else if (current == 16) {
                this.setStat((byte) 12, 5);
                this.setStat((byte) 9, 0);
            } else if (current == 15) {
                this.setStat((byte) 12, 0);
            } else if (current == 2 || current == 3) {
                this.setStat((byte) 12, 0);
                this.setStat((byte) 9, 0);
            }

            // A character at 0 HP or below that is not already in state 12 or 5 enters state 12
            // and plays kind 16. When that animation ends, the branch above moves it to state 5,
            // where it stays.
            if (this.getStat((byte) 31) <= 0 && this.getStat((byte) 12) != 12 && this.getStat((byte) 12) != 5) {
                this.setStat((byte) 12, 12);
                this.performAction(this.getStat((byte) 4) * 17 + 16);
                this.setStat((byte) 9, 0);
            }
        } else if (current >= 4 && current <= 10) {
            this.setStat((byte) 12, 3);
            this.setStat((byte) 18, this.mover.currentAction());
        }

        // Steering runs only on the ground, with HP above 0, outside the landing kind 15 and when
        // an AiScript exists.
        if (!this.airborne && this.getStat((byte) 31) > 0 && this.mover.currentAction() % 17 != 15 && null != this.steering) {
            this.steering.tick();
        }

        switch (this.getStat((byte) 12)) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
                if (null != this.steering && this.steering.mode == 0) {
                    // Height stat 27 is scaled down by 16 (>> 4) and combined with the planar
                    // distance. With planar 3, vertical 4 and speed 6, the distance is 5, which is
                    // below the speed, so the character snaps to the target and enters state 8;
                    // otherwise it re-aims stat 10 at the target.
                    int planar = MathUtil.distance(this.getStat((byte) 25), this.getStat((byte) 26), this.steering.targetX, this.steering.targetY);
                    int vertical = MathUtil.abs(this.getStat((byte) 27) >> 4);
                    int distance;
                    if ((distance = MathUtil.sqrt(planar * planar + vertical * vertical)) < this.getStat((byte) 9)) {
                        this.setStat((byte) 25, this.steering.targetX);
                        this.setStat((byte) 26, this.steering.targetY);
                        this.setStat((byte) 12, 8);
                    } else {
                        this.setStat((byte) 10, MathUtil.angle(this.steering.targetX, this.steering.targetY, this.getStat((byte) 25), this.getStat((byte) 26)));
                    }
                }

                // A positive speed picks the walk kind 1; otherwise the idle kind 0 is picked.
                if (this.getStat((byte) 9) > 0) {
                    nextAction = (byte) (facing * 17 + 1);
                } else {
                    nextAction = (byte) (facing * 17 + 0);
                }
                break;
            case 0:
                if (null != this.steering) {
                    this.steering.stop();
                }

                this.setStat((byte) 9, 0);
                nextAction = (byte) (facing * 17 + 0);
                break;
            // States 5 and 12 only hold the speed at 0; nextAction stays -1.
            case 5:
                this.setStat((byte) 9, 0);
                break;
            case 12:
                this.setStat((byte) 9, 0);
                break;
            case 13:
                // States 13 and 14 play kinds 2 and 3 with speeds of 15 and -15 respectively.
                this.performAction(this.getStat((byte) 4) * 17 + 2);
                this.setStat((byte) 9, 15);
                break;
            case 14:
                this.performAction(this.getStat((byte) 4) * 17 + 3);
                this.setStat((byte) 9, -15);
        }

        // nextAction is played while an idle or walk kind is current, or once the mover is no
        // longer busy. In states that set no nextAction it passes -1.
        if (this.getStat((byte) 18) % 17 < 2) {
            this.performAction(nextAction);
        } else if (!this.mover.busy) {
            this.performAction(nextAction);
        }

        // Stat 27 is height with negative values above the ground, so any negative height starts
        // the falling logic.
        if (this.getStat((byte) 27) < 0) {
            this.airborne = true;
        }

        // Gravity: vertical speed (stat 15) drops by 24 per tick down to -144
        if (this.airborne) {
            this.setStat((byte) 15, this.getStat((byte) 15) - 24);
            if (this.getStat((byte) 15) < -144) {
                this.setStat((byte) 15, -144);
            }

            // Kind 13 plays while rising (positive stat 15) and kind 14 while falling.
            if (this.getStat((byte) 15) > 0) {
                this.performAction(this.getStat((byte) 4) * 17 + 13);
            } else {
                this.performAction(this.getStat((byte) 4) * 17 + 14);
            }

            // The height moves by the negative of the vertical speed. Starting from stat 15 = 48
            // and height 0, the ticks give speed 24 and height -24, then 0 and -24, then -24 and
            // 0, then -48 and 48. That last height is above 0, so the character lands: height,
            // speeds and state are zeroed and kind 15 plays.
            if (this.getStat((byte) 27) <= 0) {
                this.setStat((byte) 27, this.getStat((byte) 27) - this.getStat((byte) 15));
                if (this.getStat((byte) 27) > 0) {
                    this.setStat((byte) 27, 0);
                    this.setStat((byte) 15, 0);
                    this.setStat((byte) 9, 0);
                    this.setStat((byte) 12, 0);
                    this.performAction(this.getStat((byte) 4) * 17 + 15);
                    this.airborne = false;
                }
            }
        }

    }

    private short[] getCollisionBox() {
        return this.mover.attackBox();
    }

    private short[] getBounds() {
        return this.mover.bounds();
    }

    public final short[] getBox() {
        return this.mover.box();
    }

    /**
     * Compares this player's box with the other's bounds at ground positions, ignoring height.
     * Elements 0 and 1 are added to the position and elements 2 and 3 are passed unchanged.
     */
    public final boolean collidesWith(Player other) {
        short[] box = this.getBox();
        short[] otherBounds = other.getBounds();
        int selfX = this.getStat((byte) 25);
        int selfY = this.getStat((byte) 26);
        int otherX = other.getStat((byte) 25);
        int otherY = other.getStat((byte) 26);
        return MathUtil.intersects(box[0] + selfX, box[1] + selfY, box[2], box[3], otherBounds[0] + otherX, otherBounds[1] + otherY, otherBounds[2], otherBounds[3]);
    }

    /**
     * Uses the attack box and shifts each y by height / 16, so a height of -32 moves the box 2
     * pixels up.
     */
    public final boolean collidesWithElevated(Player other) {
        short[] box = this.getCollisionBox();
        short[] otherBounds = other.getBounds();
        int selfX = this.getStat((byte) 25);
        int selfY = this.getStat((byte) 26) + this.getStat((byte) 27) / 16;
        int otherX = other.getStat((byte) 25);
        int otherY = other.getStat((byte) 26) + other.getStat((byte) 27) / 16;
        return MathUtil.intersects(box[0] + selfX, box[1] + selfY, box[2], box[3], otherBounds[0] + otherX, otherBounds[1] + otherY, otherBounds[2], otherBounds[3]);
    }

    public static boolean isAreaBlocked(TileMap map, int x, int y, int width, int height) {
        if (null == map) {
            return false;
        }

        // The pixel rectangle is turned into a tile range that includes partly covered tiles. With
        // tileWidth 16, x = 20 and width 10 give column 1 only, while x = 28 and width 10 give
        // columns 1 and 2. The loops stop at the map edges, and a negative start row or column
        // checks nothing.
        int startRow = y / TileMap.tileHeight;
        int startCol = x / TileMap.tileWidth;
        int colCount = (x % TileMap.tileWidth + width + TileMap.tileWidth - 1) / TileMap.tileWidth;
        int rowCount = (y % TileMap.tileHeight + height + TileMap.tileHeight - 1) / TileMap.tileHeight;

        for (int row = startRow; row < startRow + rowCount && row < TileMap.rows && row >= 0; ++row) {
            for (int col = startCol; col < startCol + colCount && col < TileMap.columns && col >= 0; ++col) {
                if (map.isBlocked(row, col)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void draw(Graphics g, int offsetX, int offsetY, int layer) {
        // While counting down in state 15 the sprite blinks
        if (this.getStat((byte) 12) == 15) {
            // During the countdown a sub NPC is not drawn at all. Others are drawn only while stat
            // 24 is from 0 to 29 and its last digit is 5 or more: 27 is drawn and 23 is not.
            if (this.subNpc) {
                return;
            }

            if (this.getStat((byte) 24) < 0 || this.getStat((byte) 24) >= 30) {
                return;
            }

            if (this.getStat((byte) 24) % 10 < 5) {
                return;
            }
        }

        // The mover draws at the map position offset by the view, with height / 16 as the lift.
        this.mover.draw(g, offsetX + this.getStat((byte) 25), offsetY + this.getStat((byte) 26), this.getStat((byte) 27) / 16, this.airborne);
        switch (this.getStat((byte) 12)) {
            case 0:
                // Every overhead icon is placed 8 pixels left of x and stat 1 plus 16 pixels above
                // y. In state 0 the icon depends on stat 30.
                switch (this.getStat((byte) 30)) {
                    case 2:
                        g.drawImage(Hud.icons[9], offsetX + this.getStat((byte) 25) - 8, offsetY + this.getStat((byte) 26) - this.getStat((byte) 1) - 16, 0);
                        break;
                    case 3:
                        g.drawImage(Hud.icons[5], offsetX + this.getStat((byte) 25) - 8, offsetY + this.getStat((byte) 26) - this.getStat((byte) 1) - 16, 0);
                    case 4:
                    default:
                        break;
                    case 5:
                        g.drawImage(Hud.icons[13], offsetX + this.getStat((byte) 25) - 8, offsetY + this.getStat((byte) 26) - this.getStat((byte) 1) - 16, 0);
                        break;
                    case 6:
                        g.drawImage(Hud.icons[10], offsetX + this.getStat((byte) 25) - 8, offsetY + this.getStat((byte) 26) - this.getStat((byte) 1) - 16, 0);
                }
                break;
            default:
                break;
            case 10:
                // Animated icons pick a frame as animTick / 5 modulo the sequence length: for
                // talkIcons (length 7) with animTick 23, index 4 is used.
                g.drawImage(Hud.icons[this.deathFrames[Game.animTick / 5 % this.deathFrames.length]], offsetX + this.getStat((byte) 25) - 8, offsetY + this.getStat((byte) 26) - this.getStat((byte) 1) - 16, 0);
                break;
            case 6:
                g.drawImage(Hud.icons[this.questGiverIcons[Game.animTick / 5 % this.questGiverIcons.length]], offsetX + this.getStat((byte) 25) - 8, offsetY + this.getStat((byte) 26) - this.getStat((byte) 1) - 16, 0);
                break;
            case 7:
                // Nothing is drawn in state 7 while no quest is active; otherwise the sequence
                // depends on whether the active quest is complete.
                if (null != Game.activeQuest) {
                    if (Game.activeQuest.isComplete()) {
                        g.drawImage(Hud.icons[this.questDoneIcons[Game.animTick / 5 % this.questDoneIcons.length]], offsetX + this.getStat((byte) 25) - 8, offsetY + this.getStat((byte) 26) - this.getStat((byte) 1) - 16, 0);
                    } else {
                        g.drawImage(Hud.icons[this.questOpenIcons[Game.animTick / 5 % this.questOpenIcons.length]], offsetX + this.getStat((byte) 25) - 8, offsetY + this.getStat((byte) 26) - this.getStat((byte) 1) - 16, 0);
                    }
                }
                break;
            case 2:
                g.drawImage(Hud.icons[this.talkIcons[Game.animTick / 5 % this.talkIcons.length]], offsetX + this.getStat((byte) 25) - 8, offsetY + this.getStat((byte) 26) - this.getStat((byte) 1) - 16, 0);
        }

    }

    /**
     * Reloads the model id in stat 34 and then replays resumeAction.
     */
    public final void reloadModel(boolean flip, boolean cache) {
        this.loadModel(this.getStat((byte) 34), flip, cache);
        this.performAction(this.resumeAction);
    }

    /**
     * Replaces the mover with a fresh one, so any animation state is lost. The sprite is loaded
     * afterwards.
     */
    public final void loadModel(int modelId, boolean flip, boolean cache) {
        this.mover = new Movement();
        this.mover.animId = modelId;
        String path = Game.strings[148] + modelId;
        path.substring(path.length() - 3);
        this.mover.load(modelId, flip, cache);
        this.loadSprite();
    }

    public final void restoreFull() {
        // Stat 21 holds equipped ids at even positions; after equipping it is set to null, so it
        // is read only once and later calls skip it.
        if (null != this.stats[21] && this.stats[21].length > 1) {
            // Only ids already in the inventory can be equipped, because equipToSlot looks up the
            // category from the inventory.
            for (int i = 0; i < this.stats[21].length; i += 2) {
                this.equipToSlot(this.stats[21][i]);
            }

            this.stats[21] = null;
        }

        // HP and stat 32 are filled to their new maximums after the recalculation, and stat 29 is
        // reset to seven ones.
        this.recalculateStats();
        this.setStat((byte) 31, this.getStat((byte) 2));
        this.setStat((byte) 32, this.getStat((byte) 3));
        this.setStatValues((byte) 29, new int[]{1, 1, 1, 1, 1, 1, 1});
    }

    private void loadSprite() {
        try {
            // The cache key combines two strings and iconIndex. A cached key reuses its index;
            // otherwise imageId is set to the cache count before registering, so it equals the
            // index the new image will get.
            if (this.iconIndex <= -1) {
                return;
            }

            String key = Game.strings[182] + this.iconIndex + Game.strings[161];
            int cached;
            if ((cached = Game.imageCache.indexOf(key)) >= 0) {
                this.imageId = (short) cached;
                return;
            }

            this.imageId = (short) Game.imageCache.count;
            Game.imageCache.register(key, 1);
            // The bytes are read for the key, decoded with Image.createImage and added as one
            // full-size region. Any exception is printed and swallowed.
            byte[] data = MathUtil.readEntries(Game.strings[183], new String[]{key})[0];
            Image image = Image.createImage(data, 0, data.length);
            Game.imageCache.addImage(image);
            Game.imageCache.addRegion((short) 0, (short) 0, (short) image.getWidth(), (short) image.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final Image getImage() {
        // Returns null while no sprite has been loaded (imageId -1).
        if (this.imageId > -1) {
            return Game.imageCache.getImage(this.imageId);
        } else {
            return null;
        }
    }

    /**
     * The stream order is: short script id, UTF name, UTF description, a byte stat count, and then
     * for each stat a byte length followed by that many shorts. Any exception returns false and
     * leaves the fields already read in place.
     */
    public final boolean readFrom(DataInputStream in) {
        try {
            int i = 0;
            this.scriptId = in.readShort();
            // scriptId indexes Game.aiScripts, and each player gets its own copy of the script.
            this.steering = Game.aiScripts[this.scriptId].copy();

            int j;
            byte count;
            for (this.name = in.readUTF(), this.description = in.readUTF(), count = in.readByte(), this.stats = new int[count][1]; i < count; ++i) {
                if (i != 22) {
                    this.stats[i] = new int[in.readByte()];

                    for (j = 0; j < this.stats[i].length; ++j) {
                        this.stats[i][j] = in.readShort();
                    }
                } else {
                    // Entry 22 carries the inventory as (id, amount) pairs
                    this.stats[i] = new int[1];
                    // A length byte L gives L / 2 rows of short pairs narrowed to bytes. L = 1
                    // consumes one short and leaves the inventory empty.
                    this.stats[i][0] = 0;
                    byte length = in.readByte();
                    this.inventory = new byte[length / 2][2];
                    switch (length) {
                        case 0:
                            break;
                        case 1:
                            in.readShort();
                            break;
                        default:
                            for (j = 0; j < this.inventory.length; ++j) {
                                this.inventory[j][0] = (byte) in.readShort();
                                this.inventory[j][1] = (byte) in.readShort();
                            }
                    }
                }
            }

            this.spriteId = this.getStat((byte) 34);
            this.speed = this.getStat((byte) 9);
            this.verticalSpeed = this.getStat((byte) 15);
            // Read before any recalculation, which overwrites stat 5 with an attack value.
            this.iconIndex = (byte) this.getStat((byte) 5);
            this.spawnDelay = this.getStat((byte) 24);
            // Stat 18 from the stream holds an action kind, and facing times 17 turns it into a
            // code. It is then set to -1 so the first performAction never matches the busy check.
            this.resumeAction = this.getStat((byte) 18) + this.getStat((byte) 4) * 17;
            // Tile coordinates become pixel centres: with a tile width of 16, column 3 becomes
            // 3*16 + 8 = 56.
            this.setStat((byte) 25, this.getStat((byte) 25) * TileMap.tileWidth + TileMap.tileWidth / 2);
            this.setStat((byte) 26, this.getStat((byte) 26) * TileMap.tileHeight + TileMap.tileHeight / 2);
            this.setStat((byte) 18, -1);
            if (this.getStat((byte) 12) == 15) {
                this.setStat((byte) 24, this.spawnDelay);
            }

            int[] events;
            // Each six-value event group names a spawn id in its second value, and each one is
            // registered with Game.
            if ((events = this.getStatValues((byte) 35)).length > 5) {
                for (i = 0; i < events.length; i += 6) {
                    Game.getInstance().addNpcId(events[i + 1]);
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The rows are reordered in place, and the same array is stored back.
     */
    public final void sortInventory() {
        this.inventory = sortByCategory(this.inventory);
    }

    public static byte[][] sortByCategory(byte[][] entries) {
        if (entries == null) {
            return null;
        } else {
            // Rows carry id, amount and category, and MathUtil.sort is called with 2 and 1. The
            // reordered id and amount pairs are written back into entries, and that same array is
            // returned.
            int[][] rows = new int[entries.length][3];

            for (int i = 0; i < rows.length; ++i) {
                rows[i][0] = entries[i][0];
                rows[i][1] = entries[i][1];
                rows[i][2] = Game.itemTypes[entries[i][0]].category;
            }

            MathUtil.sort(rows, 2, 1);

            for (int i = 0; i < rows.length; ++i) {
                entries[i][0] = (byte) rows[i][0];
                entries[i][1] = (byte) rows[i][1];
            }

            return entries;
        }
    }
}
