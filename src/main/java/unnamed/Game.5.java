/*
 * Drives a MIDP canvas game. A thread calls run, which each frame updates the state on top of a
 * byte stack of screen states, repaints, and sleeps to keep a frame near 60 ms. In the play states
 * the update ticks the player and every unit in activeList, resolves hits both ways, turns
 * defeated enemies into loot chests and experience, and advances the map, effects and messages.
 * Combat, levelling and drops all read and write unit stats by numeric id through getStat and
 * setStat, so these ids link resolveAttack, gainExperience and queueEnemyTurn. paint and
 * drawOverlays read the same gameState and stack to choose what to draw.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主画布，负责游戏逻辑的更新与画面绘制。
 */
public final class Game extends Canvas implements Runnable, Entity {
    private long frameStart = 0L;
    private long frameTime = 0L;
    /**
     * Target length of one frame in milliseconds; run sleeps for whatever part of it the update
     * and repaint left over.
     */
    private long frameInterval = 60L;
    private boolean paused = false;
    public String[] hintLines = null;
    public static GameConstants configHelper;
    public static byte[][] frameData;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static byte stateFlag = 0;
    public int viewX;
    public int viewY;
    public static Cache cacheA;
    public static Cache cacheB;
    public Viewport viewport;
    public static TileMap currentMap2;
    public Sprite[] sprites;
    /**
     * Scene entries looked up by a cut scene's sceneIndex; state 25 ends once the cut scene's
     * frame counter reaches the length of that entry's frames.
     */
    public static SceneObject[] items = new SceneObject[Entity.inventorySize];
    public static Item[] itemTypes;
    public Movement[] buttonsB;
    public Movement currentMap;
    /**
     * Effects copied from buttonsB templates and placed in screen space; resolveAttack and
     * gainExperience append to it and removeFinishedEffects prunes it each play frame.
     */
    public Vector activeEffects;
    public int stepCount = 0;
    /**
     * Units ticked every play frame; queueEnemyTurn appends defeated enemies' loot chests here.
     */
    public Vector activeList;
    public static Player player;
    public static Panel[] panels;
    public static MessageBox messageBox;
    public Player selectedItem;
    public int pendingCount = 0;
    public static Quest activeQuest;
    public int currentLevel = 0;
    public boolean suspended;
    /**
     * Stack of screen state ids. battleMode is used as its depth, so the top is
     * stateStack[battleMode - 1], and both updateGame and drawOverlays walk entries 0 to
     * battleMode - 1.
     */
    public static byte[] stateStack = new byte[16];
    public static byte battleMode = 0;
    public static int gameState;
    public static int currentPlayerId = 0;
    /**
     * Frame counter that updateGame keeps in 1..640; showHint keys its hints off it, and
     * drawOverlays draws nothing while it is still 0.
     */
    public static int animTick = 0;
    /**
     * Slide counter for states 34 and 35, advanced by 8 each frame until it passes 112.
     */
    public int slideOffset = 0;
    /**
     * Transition counter from 0 to 16. State 7 raises it while suspended and lowers it otherwise,
     * and paint draws bands whenever it lies in 1..16.
     */
    public static int connectionState = 0;
    /**
     * Frames without a hit after which updateGame clears the player's hit count in delayTicks.
     */
    public int repeatDelay = 20;
    /**
     * Frames since the last landed hit; resolveAttack zeroes it and updateGame counts it up
     * against repeatDelay.
     */
    public int currentTurn = 0;
    public int currentStage = 0;
    public int animFrame = 0;
    public Item craftTarget;
    public Item currentItem;
    public int x = 0;
    public String[][] mapData;
    public static String[][] menuTable;
    public String pendingCommandText = "";
    public static String[] strings;
    public MenuRenderer soundPlayer;
    private boolean altLabelEnabled = true;
    public MapCell[][] buttonGrid;
    public int y = 62;
    public int baseHeight = 66;
    /**
     * Subtracted from a quest item's id to index its flag in frameData's quest row, so an item
     * with id 85 reads flag 5.
     */
    public static int questItemOffset = 80;
    /**
     * Frames left in the player's hurt reaction. It is set to the hurt animation length plus 10
     * and counted down once per play frame.
     */
    public int hurtTimer = 0;
    public Player activeTarget = null;

    /**
     * Applies one attack. It picks the attack kind from the attacker's current action and returns
     * early for defenders that cannot be hit. It then rolls for a hit and a critical, moves stat
     * 31 and related counters, shows floating numbers, plays the defender's reaction and queues a
     * hit effect. Action ids pack a direction and an action as stat 4 * 17 + action, so % 17
     * recovers the action.
     */
    private void resolveAttack(Player attacker, Player defender) {
        int skillId = 0;
        int attackType;

        // 动作数据为两个元素时，第二个为攻击动作，第一个为实际攻击者的 ID
        if (attacker.getStatValues((byte) 29).length == 2) {
            // Example: an action id of 41 gives 41 % 17 = 7, so attackType is 3, the first
            // elemental kind.
            attackType = attacker.getStatValues((byte) 29)[1] % 17 - 4;
            // From here on, attacker is the unit found by id, so its stats, not the caller's, feed
            // damage and gains.
            attacker = findUnitById(attacker.getStatValues((byte) 29)[0]);
        } else {
            attackType = attacker.getStat((byte) 18) % 17 - 4;
        }

        // 防守方正处于受击或倒下动作时不处理
        if (defender.getStat((byte) 18) % 17 >= 11 && defender.getStat((byte) 18) % 17 <= 12) {
            return;
        }
        // 防守方体力已耗尽
        if (defender.getStat((byte) 31) <= 0) {
            return;
        }
        // Airborne defenders are skipped as well, so an attack reaching a unit in the air does
        // nothing.
        if (defender.airborne) {
            return;
        }

        // 攻击的等级差
        int attackerLevelBonus = attacker.getStat((byte) 23) - defender.getStat((byte) 23);
        int attackerHitBase = attacker.getStat((byte) 5);
        int defenderHitBase = Formula.defenseOf(defender.getStat((byte) 8));

        boolean isCriticalHit = false;
        // 伤害计算
        int damage = Formula.damage(attackerHitBase, defenderHitBase, attackerLevelBonus, attackType, attacker.getStat((byte) 19));
        // attackType 3, 4 and 5 map to element slots 0, 1 and 2, and each reads the matching value
        // of the attacker's stat 29 array.
        if (attackType >= 3 && attackType <= 5) {
            // 属性攻击时伤害添加属性补正
            damage = Formula.elementDamage(attackType - 3, damage, attacker.getStatValues((byte) 29)[attackType - 3], attacker.getStat((byte) 19));
        }
        // 命中判定
        int rand = Util.abs(Util.random(100));
        // A roll above hitChance misses, unless the defender's stat 19 is 2, which is always hit.
        // Example: with hitChance 85, a roll of 90 misses and a roll of 85 hits.
        if (rand > Formula.hitChance(attacker.getStat((byte) 6), attackerLevelBonus) &&
            defender.getStat((byte) 19) != 2) {
            // 未命中
            defender.setStat((byte) 12, 11);
            // A miss still plays the defender's action 11 in its facing. A defender whose stat 19
            // is 0 also gets hurtTimer set to that animation's length plus 10.
            defender.performAction(defender.getStat((byte) 4) * 17 + 11);
            if (defender.getStat((byte) 19) == 0) {
                hurtTimer = player.mover.actionLength(defender.getStat((byte) 4) * 17 + 11) + 10;
            }
            // 未命中显示信息动画
            messageBox.addFloatingText("", 16776960 /*黄色*/, 4, -viewport.getOrigin()[0] + viewX +
                defender.getStat((byte) 25), -viewport.getOrigin()[1] + viewY +
                defender.getStat((byte) 26) - defender.getStat((byte) 1) / 2,
                -viewport.getOrigin()[0] + viewX +
                defender.getStat((byte) 25), -viewport.getOrigin()[1] + viewY +
                defender.getStat((byte) 26) - defender.getStat((byte) 1) / 2 - 40, 12);
            // Returning here skips damage, critical and effects on a miss. The yellow text queued
            // above rises 40 pixels from the defender's middle; the viewport origin is subtracted
            // and viewX and viewY are added to turn map coordinates into screen coordinates.
            return;
        } else {
            // A hit cancels the defender's current movement and zeroes stat 9, which the knockback
            // below may set again.
            defender.mover.reset();
            defender.setStat((byte) 9, 0);
        }
        rand = Util.abs(Util.random(100));
        // A second roll at or below stat 7 doubles damage. Against a defender whose stat 19 is 0,
        // the doubled value goes through critDamageOnPlayer.
        if (rand <= attacker.getStat((byte) 7)) {
            // 暴击
            isCriticalHit = true;
            damage *= 2;
            if (defender.getStat((byte) 19) == 0) {
                damage = Formula.critDamageOnPlayer(damage);
            }
            // 白色闪屏
            currentMap2.flash(new int[]{16777215}, 1);
            vibrate(50);
            currentMap2.focus.shake();
        }

        // The branch depends on the defender's stat 19. In the 0 case, the defender's delayTicks
        // is zeroed and the attacker's stat 31 drops by damage times Formula.bonuses[skillIndex].
        if (defender.getStat((byte) 19) == 0) {
            defender.delayTicks = 0;
            attacker.setStat(
                (byte) 31, attacker.getStat((byte) 31) - damage * Formula.bonuses[Formula.skillIndex]);
        } else {
            // 攻击方体力不足35%时的伤害补正
            if (attacker.getStat((byte) 31) <= attacker.getStat((byte) 2) * 35 / 100) {
                // Example: a bonuses[burnIndex] of 20 turns 50 damage into 60 while the attacker's
                // stat 31 is at most 35% of stat 2.
                damage += damage * Formula.bonuses[Formula.burnIndex] / 100;
            }
            // delayTicks counts consecutive hits. updateGame clears the player's count once
            // currentTurn passes repeatDelay, and the red text shows the player's count near the
            // focus.
            attacker.delayTicks++;
            messageBox.addFloatingText(player.delayTicks + "", 16711680, 2,
                viewX + currentMap2.focus.offsetX - 24, 40 + viewY, viewX + currentMap2.focus.offsetX - 24,
                40 + viewY, 8);
            // bonusTicks is bonusRemainder as a percentage of stat 2, so 30 against 150 gives 20.
            attacker.bonusRemainder = Formula.bonusFromDamage(damage);
            attacker.bonusTicks = (attacker.bonusRemainder * 100) / attacker.getStat((byte) 2);
            // Stat 32 grows by manaGain of stat 3 and is capped at stat 3 right after.
            attacker.setStat(
                (byte) 32,
                attacker.getStat((byte) 32) + Formula.manaGain(attacker.getStat((byte) 3)));
            if (attacker.getStat((byte) 32) > attacker.getStat((byte) 3)) {
                attacker.setStat(
                    (byte) 32, attacker.getStat((byte) 3));
            }
            // Both refreshes run only in this branch, after the attacker's counters have changed.
            updateUnitInfo();
            updateStatusLabels();
        }
        // Zeroing currentTurn restarts the repeatDelay window, so hits within it keep adding to
        // delayTicks.
        currentTurn = 0;
        // Damage is subtracted after any critical or low-stat boost, and stat 31 may go below
        // zero; the check further down treats zero or less as defeat.
        defender.setStat(
            (byte) 31, defender.getStat((byte) 31) - damage);

        // Panel 3 shows stat 31 as a percentage of stat 2: for a defender with stat 19 of 1 it
        // reads selectedItem, otherwise the player plus 1. Example: 45 of 150 gives 30, shown as
        // 31 for the player.
        if (defender.getStat((byte) 19) == 1) {
            setComponentText(
                panels[3], "P3",
                (selectedItem.getStat((byte) 31) * 100 / selectedItem.getStat((byte) 2)) + "",
                -1);
        } else {
            hurtTimer = player.mover.actionLength(defender.getStat((byte) 4) * 17 + 11) + 10;
            setComponentText(
                panels[3], "P0",
                (1 + player.getStat((byte) 31) * 100 / player.getStat((byte) 2)) + "",
                -1);
        }

        // 显示伤害数值
        messageBox.addFloatingText("" + damage,
            255,
            isCriticalHit ? 1 : 0, -viewport.getOrigin()[0] + viewX +
            defender.getStat((byte) 25),
            -viewport.getOrigin()[1] + viewY +
            defender.getStat((byte) 26),
            -viewport.getOrigin()[0] + viewX +
            defender.getStat((byte) 25),
            -viewport.getOrigin()[1] + viewY +
            defender.getStat((byte) 26) - defender.getStat((byte) 1) /
            2 - 64, 8);

        // A defender at zero or below sets stat 12 to 12 and plays action 16 in its facing instead
        // of the hurt reaction.
        if (defender.getStat((byte) 31) <= 0) {
            defender.setStat((byte) 12, 12);
            defender.performAction(defender.getStat((byte) 4) * 17 + 16);
        } else if (attacker.getStat((byte) 19) == 0 && attackType == 2) {
            // Attack kind 2 from an attacker whose stat 19 is 0 knocks back harder. Stat 9 becomes
            // -10 instead of -2, and it adds a vibration and a camera shake.
            defender.setStat((byte) 12, 11);
            // Stat 10 is set to the angle opposite the attacker's facing, so the knockback points
            // away from the attacker.
            defender.setStat(
                (byte) 10,
                Player.directionToAngle(attacker.getStat((byte) 4)) + 180);
            defender.performAction(defender.getStat((byte) 4) * 17 + 11);
            // A unit with speed 0, or one playing animation 141, keeps stat 9 at the zero set on
            // the hit.
            if (defender.speed != 0 && defender.mover.animId != 141) {
                defender.setStat((byte) 9, -10);
            }
            vibrate(50);
            currentMap2.focus.shake();
        } else {
            defender.setStat((byte) 12, 11);
            defender.setStat(
                (byte) 10,
                Player.directionToAngle(attacker.getStat((byte) 4)) + 180);
            defender.performAction(defender.getStat((byte) 4) * 17 + 11);
            if (defender.speed != 0 && defender.mover.animId != 141) {
                defender.setStat((byte) 9, -2);
            }
        }

        // The hit effect copies buttonsB[1], or buttonsB[2] on a critical. It is centred on the
        // defender and lowered by a sixteenth of stat 27, and its frame is 0 when the attacker's
        // stat 4 is 3 and 1 otherwise.
        Movement m2;
        (m2 = buttonsB[1 +
            (isCriticalHit ? 1 : 0)].copy()).posX = -viewport.getOrigin()[0] +
            viewX + defender.getStat((byte) 25);
        m2.posY = -viewport.getOrigin()[1] +
            viewY + defender.getStat((byte) 26) -
            defender.getStat((byte) 1) / 2 +
            defender.getStat((byte) 27) / 16;
        m2.frame = attacker.getStat((byte) 4) == 3 ? 0 : 1;
        activeEffects.addElement(m2);
    }

    /**
     * Settles a defeated target. It queues the target's loot chest, counts progress for a kind 0
     * quest by the target's stat 0, resets the target through resetNpc and awards experience.
     * updateGame calls it when the target's stat 12 reads 5.
     */
    private void applyMove(Player attacker, Player target) {
        queueEnemyTurn(target);
        if (null != activeQuest && activeQuest.kind == 0) {
            activeQuest.progress((byte) 0, target.getStat((byte) 0), "");
            refreshQuestPanels();
        }
        resetNpc(target);
        // 类型为8的对象不给予经验值
        if (target.getStat((byte) 30) != 8) {
            // Experience is baseExp of the target's stats 16, 23 and 30, scaled by the level gap
            // and then multiplied by frameData[expRow][1]. Example: 12 scaled to 10 with a
            // multiplier of 2 gives 20.
            int delta = attacker.getStat((byte) 23) - target.getStat((byte) 23);
            gainExperience(attacker, Formula.scaleExp(Formula.baseExp(target.getStat((byte) 16), target.getStat((byte) 23), target.getStat((byte) 30)), delta) *
                frameData[GameConstants.expRow][1]);
        }
    }

    /**
     * Collects flat bonuses from an item's effects into six slots: effect 3 goes to slot 0, 2 to
     * slot 1, 5 to slot 2, 7 to slot 3 and 8 to slot 4, and slot 5 is never written. A null item
     * gives all zeros, and a later effect of the same kind overwrites an earlier one.
     */
    private static int[] readSkillBonuses(Item item) {
        int[] result = new int[6];

        for (int i = 0; i < result.length; i++) {
            result[i] = 0;
        }

        for (int i = 0; null != item && i < item.effects.length; i++) {
            // 效果值为9时按角色属性的百分比计算
            switch (item.effects[i][0]) {
                case 2:
                    if (item.effects[i][1] == 9) {
                        result[1] = player.getStat(
                            (byte) 2) *
                            item.effects[i][2] / 100;
                    } else {
                        result[1] = item.effects[i][2];
                    }
                    break;
                case 3:
                    if (item.effects[i][1] == 9) {
                        result[0] = player.getStat(
                            (byte) 3) *
                            item.effects[i][2] / 100;
                    } else {
                        result[0] = item.effects[i][2];
                    }
                    break;
                case 5:
                    if (item.effects[i][1] == 9) {
                        result[2] = player.getStat(
                            (byte) 5) *
                            item.effects[i][2] / 100;
                    } else {
                        result[2] = item.effects[i][2];
                    }
                    break;
                case 7:
                    if (item.effects[i][1] == 9) {
                        result[3] = player.getStat(
                            (byte) 7) *
                            item.effects[i][2] / 100;
                    } else {
                        result[3] = item.effects[i][2];
                    }
                    break;
                case 8:
                    if (item.effects[i][1] == 9) {
                        result[4] = player.getStat(
                            (byte) 8) *
                            item.effects[i][2] / 100;
                    } else {
                        result[4] = item.effects[i][2];
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 增加经验值
     *
     * @param unit 增加经验值目标角色
     * @param exp  增加经验值量
     * @return 是否升级
     */
    private boolean gainExperience(Player unit, int exp) {
        // expNeeded is the threshold for the unit's current level and is recomputed after every
        // level gained.
        long expNeeded = Formula.expForLevel(unit.getStat((byte) 23));
        long currentExp = unit.getStat(
            (byte) 16) + exp;

        // 等级40以下才累计经验值
        if (unit.getStat(
            (byte) 23) < 40) {
            // The gain is announced and stored only below level 40. At 40 or above, stat 16 is
            // pinned to 1; currentExp still holds the old total plus exp, but the loop below
            // cannot run.
            messageBox.addMessage(createButton(
                strings[209] + exp,
                16777215, 0, null, null), 20);
            unit.setStat(
                (byte) 16, (int) currentExp);
        } else {
            unit.setStat(
                (byte) 16, 1);
        }

        boolean levelUp = false;
        // Each pass spends expNeeded, so one large gain can raise several levels. Example: level 3
        // with 90 stored, a gain of 30 and a threshold of 100 leaves level 4 with 20. Reaching 40
        // stops the loop and keeps the surplus in stat 16.
        while (currentExp > expNeeded && unit.getStat(
            (byte) 23) < 40) {
            levelUp = true;
            // 等级上升一级
            unit.setStat(
                (byte) 23, unit.getStat(
                (byte) 23) + 1);
            currentExp -= expNeeded;
            unit.setStat(
                (byte) 16, (int) currentExp);
            expNeeded = Formula.expForLevel(
                unit.getStat((byte) 23));
            // Every level also adds one point to both MapCell counters.
            MapCell.totalPoints++;
            MapCell.freePoints++;

            // The level-up effect is placed at the global player, not at unit.
            Movement m2;
            (m2 = buttonsB[3].copy()).posX = -viewport.getOrigin()[0] +
                viewX + player.getStat((byte) 25);
            m2.posY = -viewport.getOrigin()[1] +
                viewY + player.getStat((byte) 26);
            m2.frame = 0;
            activeEffects.addElement(m2);
        }

        // The prompt appears for levels below 5 and for every fifth level. Any level-up then calls
        // applySetBonus and afterwards refills stat 31 to stat 2 and stat 32 to stat 3.
        if (levelUp) {
            if (unit.getStat(
                (byte) 23) < 5 ||
                unit.getStat(
                    (byte) 23) % 5 == 0) {
                showDialog(
                    "获得经脉点数，是否立即配置经脉心法？",
                    strings[225]);
            }
            unit.applySetBonus();
            unit.setStat((byte) 31, unit.getStat((byte) 2));
            unit.setStat((byte) 32, unit.getStat((byte) 3));
        }
        // Player info is refreshed on every call, whether or not a level was gained.
        refreshPlayerInfo();
        return levelUp;
    }

    /**
     * 敌方被击败时生成装有掉落道具的宝箱
     *
     * @param player 被击败的角色
     */
    private void queueEnemyTurn(Player player) {
        // Only a unit whose stat 19 is 1 leaves a chest. The chest is a copy of that unit, renamed
        // strings[74], with an empty inventory, the buttonsB[0] mover and the box id from
        // mapData's boxid entry.
        if (player.getStat((byte) 19) == 1) {
            // One roll is shared by every drop check for this chest, so each item's rollDrop
            // compares against the same number.
            int roll = Util.randomRange(0, 1000);
            Player copy;
            (copy = player.copy()).name = strings[74];
            copy.inventory = (byte[][]) null;
            copy.mover = buttonsB[0].copy();
            copy.setStat(
                (byte) 0, Util.parseInt(Util.lookup(mapData, "boxid")));
            copy.setStat((byte) 1, 27);
            copy.setStat((byte) 30, 4);
            copy.setStat((byte) 9, 0);
            copy.setStat((byte) 12, 0);
            copy.resetAction();
            if (null != player.inventory) {
                for (int i = 0; i < player.inventory.length; i++) {
                    // Entries whose item index falls outside itemTypes are skipped. In the switch,
                    // break leads to the addItem below and continue skips the entry.
                    if (0 <= player.inventory[i][0] &&
                        player.inventory[i][0] < itemTypes.length) {
                        switch (itemTypes[player.inventory[i][0]].type) {
                            // Type 11 drops only while a kind 1 quest targets exactly this item
                            // and is not complete, and the roll passes.
                            case 11:
                                if (null != activeQuest &&
                                    activeQuest.kind == 1 &&
                                    activeQuest.targetItem == player.inventory[i][0] &&
                                    !activeQuest.isComplete() &&
                                    itemTypes[player.inventory[i][0]].rollDrop(
                                        roll, currentStage)) {
                                    break;
                                }
                                continue;
                            case 14:
                                {
                                    // Type 14 drops only while its quest flag is still 0 and the
                                    // roll passes.
                                    int flagIndex = itemTypes[player.inventory[i][0]].id - questItemOffset;
                                    if (frameData[GameConstants.questRow][flagIndex] == 0 &&
                                        itemTypes[player.inventory[i][0]].rollDrop(roll, currentStage)) {
                                        break;
                                    }
                                    continue;
                                }
                            // Other items must pass the roll. Unless they are item 111 or type 9,
                            // their level must also lie within two of the map's minLevel to
                            // maxLevel range; example: with a range of 10 to 15, levels 8 through
                            // 17 qualify.
                            default:
                                // 宝箱等特殊道具以外，只掉落等级在地图范围内的道具
                                if (player.inventory[i][0] != 111 &&
                                    itemTypes[player.inventory[i][0]].type != 9 &&
                                    (itemTypes[player.inventory[i][0]].level() <
                                        currentMap2.minLevel - 2 ||
                                        itemTypes[player.inventory[i][0]].level() >
                                            currentMap2.maxLevel + 2) ||
                                    !itemTypes[player.inventory[i][0]].rollDrop(
                                        roll, currentStage)) {
                                    continue;
                                }
                                // Item 111 is added with a count from randomRange(4, 6), and
                                // continue keeps it from being added a second time.
                                if (itemTypes[player.inventory[i][0]].id == 111) {
                                    copy.addItem(
                                        Item.withCount(
                                            itemTypes[player.inventory[i][0]],
                                            (short) Util.randomRange(4, 6)), 2);
                                    continue;
                                }
                                break;
                        }
                        copy.addItem(itemTypes[player.inventory[i][0]], 2);
                    }
                }
            }
            // With stat 19 at 0, the chest can never spawn another chest through this method. It
            // is queued only if at least one item was added.
            copy.setStat((byte) 19, 0);
            if (null != copy.inventory && copy.inventory.length != 0) {
                activeList.addElement(copy);
            }
        }
    }

    /**
     * Runs one logic frame for the state on top of the stack, then updates every stacked panel and
     * advances animTick. Any exception is printed and the rest of the frame is dropped, so run
     * keeps looping.
     */
    private void updateGame() {
        try {
            // gameState is reread from the stack top each frame, so push and pop calls take effect
            // on the next update. Key input is handled before the state logic.
            gameState = peekState();
            handleKeyInput();

            switch (gameState) {
                // State 7 first ends the turn once the player's steering finishes. It then moves
                // connectionState toward 16 while suspended and toward 0 otherwise, and pops
                // itself at 0.
                case 7:
                    if (player.steering != null && player.steering.finished) {
                        endTurn();
                    }
                    if (suspended) {
                        if (connectionState < 16) {
                            connectionState++;
                        }
                    } else {
                        if (connectionState > 0) {
                            connectionState--;
                        }
                        if (connectionState == 0) {
                            popState();
                        }
                    }
                    // While the transition is between 1 and 15, the frame ends here and skips
                    // panels and animTick. At 0 or 16 it falls through into the play logic of
                    // state 3.
                    if (connectionState > 0 &&
                        connectionState < 16) {
                        return;
                    }
                    // 过渡结束后继续执行游戏更新
                case 3:
                    {
                        showHint();
                        // updateTurn gets false in state 7 and true in state 3.
                        player.updateTurn(gameState != 7);
                        // The player's tile check runs when the player is not threatened, or when
                        // suspended.
                        if (!isThreatened(
                            player) || suspended) {
                            canReachTile(
                                currentMap2, player);
                        }
                        if (hurtTimer > 0) {
                            hurtTimer--;
                        }
                        currentTurn++;
                        // After more than repeatDelay frames without a hit, the hit count resets;
                        // with 20, the 21st idle frame clears it.
                        if (currentTurn > repeatDelay) {
                            animFrame = 0;
                            currentTurn = 0;
                            player.delayTicks = 0;
                        }
                        // The size is read once, so chests that applyMove appends during the loop
                        // are first processed on the next frame.
                        int size = activeList.size();
                        for (int i = 0; i < size; i++) {
                            activeTarget = (Player) activeList.elementAt(
                                i);
                            // AI 处理
                            activeTarget.tick();

                            // Each unit is commanded against the player and hits are tested both
                            // ways. The player's attack is tested only when its stat 12 is 3.
                            commandUnit(player, activeTarget);
                            if (player.getStat((byte) 12) == 3) {
                                resolveAttack2(player, activeTarget);
                            }
                            resolveAttack2(activeTarget, player);

                            // A unit whose stat 12 reads 5 is settled by applyMove; otherwise a
                            // failed tile check resets its steering to state 0.
                            if (activeTarget.getStat((byte) 12) == 5) {
                                applyMove(
                                    player, activeTarget);
                            } else if (!canReachTile(
                                currentMap2, activeTarget)) {
                                activeTarget.steering.setState(0);
                            }
                        }

                        checkUnitCollisions(
                            player);
                        updateActiveNpcs();
                        // A player stat 12 of 5 requests the action stored in menuTable row 1.
                        if (player.getStat((byte) 12) == 5) {
                            requestAction(
                                menuTable[1][1], (byte) 1,
                                (byte) Util.parseInt(
                                    menuTable[1][3]),
                                (byte) Util.parseInt(menuTable[1][4]));
                        }

                        currentMap2.update();
                        updateTurnPanels();
                        removeFinishedEffects();
                        updateSprites();
                        messageBox.update();
                        break;
                    }
                case 8:
                    refreshMessage();
                    break;
                case 15:
                    if (null != panels[15]) {
                        updateBonusLabel();
                    }
                    break;
                case 17:
                    if (null != panels[17]) {
                        showItemDetails(currentItem);
                    }
                    break;
                case 23:
                    // States 23 and 24 chain on animTick: 23 becomes 24 once it exceeds 20, and 24
                    // becomes 22 once it exceeds 50.
                    if (animTick > 20) {
                        popState();
                        pushState(24);
                    }
                    break;
                case 24:
                    if (animTick > 50) {
                        popState();
                        pushState(22);
                    }
                    break;
                case 25:
                    // 播放过场动画，播完后进入下一状态
                    if (!currentMap.isBusy()) {
                        // The cut scene steps one frame only when the current one is not busy.
                        currentMap.frame++;
                        // After the last frame of its scene, the cut scene is dropped, cacheB is
                        // cleared, music on channel 0 switches to strings[179] and the state is
                        // swapped for 26. gameState is set at once so paint sees 26.
                        if (currentMap.frame >= items[currentMap.sceneIndex].frames.length) {
                            currentMap = null;
                            cacheB.clear();
                            soundPlayer.stop(0);
                            soundPlayer.load(strings[179], -1, 0);
                            soundPlayer.play(0);
                            popState();
                            pushState(26);
                            gameState = peekState();
                            return;
                        }
                    }
                    // State 25 returns before the panels update and before animTick advances.
                    return;
                case 30:
                    if (null != panels[30]) {
                        refreshCellInfo();
                    }
                    break;
                case 31:
                    if (null != panels[31]) {
                        updatePlayerStats();
                    }
                    break;
                case 34:
                    // Starting from 0, adding 8 per frame passes 112 on the 15th frame.
                    slideOffset += 8;
                    if (slideOffset > 112) {
                        popState();
                    }
                    break;
                case 35:
                    slideOffset += 8;
                    if (slideOffset > 112) {
                        popState();
                        // State 35 then loads pendingCommandText through loadGameState.
                        loadGameState(pendingCommandText);
                    }
                    break;
                default:
                    break;
            }

            // Every stacked panel updates, not only the top one.
            for (int i = 0; i < battleMode; i++) {
                panels[stateStack[i]].update();
            }

            // Example: 640 wraps to 1, so animTick cycles from 1 to 640.
            animTick = (animTick % 640) + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the opening cut scene. It reads volume settings, loads sounds and the map table,
     * builds a Movement for the cg id and starts music, then replaces the top state with 25.
     */
    private void startCgScene() {
        byte soundVolume = 0;
        byte bgmVolume;

        // A frameData with a single row uses music volume 50 and sound volume 0 and leaves the
        // settings row alone. Otherwise, settings row entries 16, 18 and 17 give music volume,
        // sound volume and altLabelEnabled.
        if (frameData.length == 1) {
            bgmVolume = 50;
        } else {
            bgmVolume = frameData[GameConstants.settingsRow][16];
            soundVolume = frameData[GameConstants.settingsRow][18];
            soundPlayer.setVolume(1, soundVolume);
            altLabelEnabled = frameData[GameConstants.settingsRow][17] != 0;
        }

        soundPlayer.load(strings[179], bgmVolume, 0);
        soundPlayer.load("/sound/attack.wav", soundVolume, 1);
        // mapData must be read before the cgid lookup below.
        mapData = readTable(strings[140]);
        soundPlayer.load("/sound/cg.mid", bgmVolume, 0);
        currentMap = new Movement();
        int cgId = Util.parseInt(Util.lookup(mapData, "cgid"));
        currentMap.animId = cgId;
        currentMap.frame = 0;
        currentMap.load(cgId, false, true);
        soundPlayer.play(0);
        popState();
        pushState(25);
        gameState = 25;
    }

    /**
     * Clears the state of every cell in buttonGrid and sets both MapCell counters to the player's
     * stat 23, cast to byte. It also resets stat 29 to its starting bytes.
     */
    private void resetBattleState() {
        int maxSize = MapCell.columns * MapCell.rows;
        for (int i = 0; i < maxSize; i++) {
            // The flat index splits into row i / columns and column i % columns; example: with 5
            // columns, i = 7 is row 1, column 2. Null cells are skipped.
            if (null != buttonGrid[i / MapCell.columns][i % MapCell.columns]) {
                buttonGrid[i / MapCell.columns][i % MapCell.columns].state = 0;
                buttonGrid[i / MapCell.columns][i % MapCell.columns].refresh();
            }
        }
        MapCell.totalPoints = (byte) player.getStat(
            (byte) 23);
        MapCell.freePoints = (byte) player.getStat(
            (byte) 23);
        player.setStatBytes(
            (byte) 29, new byte[]{1, 1, 1, 0, 0, 0, 0});
    }

    /**
     * Checks one hint at each of ticks 320, 400, 480 and 560 in the 640-frame cycle, and shows it
     * only when its condition holds. At the 60 ms frame target, a cycle lasts at least about 38
     * seconds.
     */
    private static void showHint() {
        if (gameState != 3) {
            // 仅在游戏进行中显示提示
            return;
        }
        switch (animTick % 640) {
            case 80 * 4:
                if (player.canUpgradeEquipment()) {
                    messageBox.show(strings[76]);
                    return;
                }
                break;
            case 80 * 5:
                // HP低时的提示
                if (player.getStat((byte) 31) <
                    player.getStat((byte) 2) * 3 / 10) {
                    // Example: stat 2 of 200 gives a threshold of 60.
                    messageBox.show(
                        strings[77]);
                    return;
                }
                break;
            case 80 * 6:
                // MP低时的提示
                if (player.getStat((byte) 32) <
                    player.getStat((byte) 3) * 3 / 10) {
                    messageBox.show(strings[60]);
                    return;
                }
                break;
            case 80 * 7:
                // 有未分配的经脉点数时的提示
                if (MapCell.freePoints > 0) {
                    messageBox.show(strings[23]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs until stop sets paused. State 32 only handles keys, and every other state runs
     * updateGame. repaint followed by serviceRepaints paints synchronously before the frame is
     * timed.
     */
    public final void run() {
        try {
            while (!paused) {
                frameStart = System.currentTimeMillis();
                if (gameState != 32) {
                    updateGame();
                } else {
                    handleKeyInput();
                }
                repaint();
                serviceRepaints();
                frameTime = (System.currentTimeMillis() - frameStart);
                // 根据本帧耗时调整休眠时间，最少休眠十毫秒
                long sleepTime;
                // Example: a 25 ms frame sleeps 35 ms, and a 55 ms frame still sleeps 10.
                if ((sleepTime = (frameInterval - frameTime)) < 10L) {
                    sleepTime = 10L;
                }
                Thread.sleep(sleepTime);
            }
        } catch (Throwable e) {
            // Any Throwable ends the loop after being printed.
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new thread running run.
     */
    public final void startLoop() {
        new Thread(this).start();
    }

    /**
     * The loop stops after its current sleep, since paused is checked only at the top of each
     * pass.
     */
    public final void stop() {
        paused = true;
        configHelper.release();
    }

    private void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws by gameState: fixed screens for states 0, 22, 25, 32, 33 and 35, otherwise the map
     * view. It then draws overlays from the state stack and, for state 34, a progress bar over
     * everything.
     */
    public final void paint(Graphics g) {
        g.setFont(Entity.font);
        switch (gameState) {
            case 0:
                drawStartScreen(g);
                break;
            case 22:
                clearScreen(g);
                break;
            case 25:
                // 过场动画
                clearScreen(g);
                // For the first three frames, the cut scene is clipped to a centred 240 by 161 box
                // shifted 7 pixels down.
                if (currentMap.frame < 3) {
                    g.setClip((screenWidth - 240) / 2, (screenHeight - 161) / 2 + 7, 240, 161);
                }
                currentMap.draw(g, (screenWidth >> 1) - 1, (screenHeight >> 1) + 7, 0, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16711680);
                // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the red label sits in the
                // bottom-right corner.
                g.drawString("跳过", screenWidth, screenHeight, 40);
                return;
            case 32:
                drawLoading(g);
                // State 32 returns before drawOverlays, as state 25 does above.
                return;
            case 33:
                drawHorizontalHint(g);
                break;
            case 35:
                paintProgressBar(g, 1);
                break;
            default:
                clearScreen(g);
                if (null != viewport) {
                    // Lower terrain, effect sprites and units are drawn before terrain layer 2, so
                    // that layer covers them; effects and messages go on top, all clipped to the
                    // viewport.
                    g.setClip(viewX, viewY, viewport.width, viewport.height);
                    // 地形（下层）
                    currentMap2.drawLayers(g, new byte[]{0, 1}, viewX, viewY, true);
                    drawEffectSprites(g, viewX, viewY);
                    drawUnits(g);
                    // 地形（上层）
                    currentMap2.drawLayers(g, new byte[]{2}, viewX, viewY, false);
                    drawEffects(g);
                    messageBox.draw(g);
                    // The clip is restored so overlays can use the whole screen.
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                if (connectionState > 0 &&
                    connectionState <= 16) {
                    paintBands(g);
                }
                break;
        }
        drawOverlays(g);

        if (gameState == 34) {
            paintProgressBar(g, 2);
        }
    }

    /**
     * Draws nothing in state 32 or before the first update. Walking the stack, it draws panel 3
     * and its labels unless state 7, 34 or 35 is stacked or a transition is running, and draws
     * panels 7 and 26 where they sit. Any other panel is drawn only when it is on top.
     */
    private void drawOverlays(Graphics g) {
        if (gameState != 32 && animTick > 0) {
            for (int i = 0; i < battleMode; i++) {
                if (stateStack[i] == 3) {
                    boolean flag = false;
                    for (int j = 0; j < battleMode; j++) {
                        if (stateStack[j] == 7 || stateStack[j] == 34 ||
                            stateStack[j] == 35) {
                            flag = true;
                        }
                    }
                    if (connectionState > 0 &&
                        connectionState <= 16) {
                        flag = true;
                    }
                    if (flag) {
                        continue;
                    }
                    panels[stateStack[i]].draw(g, 0, 0);
                    drawPlayerLabels(g);
                } else if (stateStack[i] == 7 || stateStack[i] == 26) {
                    panels[stateStack[i]].draw(g, 0, 0);
                }
            }
        } else {
            return;
        }

        // 绘制栈顶的界面
        if (battleMode > 0) {
            // The top panel is skipped when it is 7, 3 or 26, since the loop above already drew
            // it. States 30, 9, 29, 6 and 17 add their own text after their panel.
            if (stateStack[battleMode - 1] != 7 &&
                stateStack[battleMode - 1] != 3 &&
                stateStack[battleMode - 1] != 26) {
                panels[stateStack[battleMode - 1]].draw(g, 0, 0);
                if (stateStack[battleMode - 1] == 30) {
                    drawCellLabels(g);
                } else if (stateStack[battleMode - 1] == 9 || stateStack[battleMode - 1] == 29 || stateStack[battleMode - 1] == 6) {
                    drawUnitStats(g, stateStack[battleMode - 1], 0);
                } else if (stateStack[battleMode - 1] == 17) {
                    drawStatComparison(g, 17, craftTarget, currentItem);
                }
            }
        }
    }

    /**
     * Key events are only forwarded to GameState; nothing else happens here.
     */
    public final void keyPressed(int keyCode) {
        GameState.pressed(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        GameState.repeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        GameState.released(keyCode);
    }
}
