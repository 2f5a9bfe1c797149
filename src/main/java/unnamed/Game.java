/*
 * Runs the main game canvas: it loads the player, the NPC templates, the quest table and the map,
 * then drives per-frame NPC combat and refreshes the on-screen panels from player stats. Loading
 * goes loadPlayerData and loadEffectModels (both read mapData), then enterMap, then startLevel, which
 * pushes the play states. NPC ids gathered with addNpcId become templates in
 * npcTemplates via loadSubNpcs, and spawnSubNpc clones them into activeNpcs, which updateActiveNpcs
 * ticks and prunes. The quest list, listed quests, panels and player are static and shared by all of
 * these methods.
 */
/*
 * Game loads its item, script, text, talent-cell, event and hero tables from resources into mostly
 * static arrays, reporting load progress as it goes, and then keeps the UI panels filled from that
 * data. Panels are built lazily by screen index in loadScreens and held in the shared panels
 * array, which the fill methods index directly, so a panel must be loaded before its fill method
 * runs. gameState also serves as the index of the panel for the current modal message. saveRecords
 * rows, picked through SaveStore, hold per-event flags, counters and a card-ownership row
 * that applyItems, buildCardList and updateBonusLabel all read or write.
 */
/*
 * Drives the shop and inventory screens of a game canvas: it fills an item's info label, works out
 * how many of an item can be bought or sold, and opens the amount panel. Panels, item templates
 * and the player are static and shared by all methods. Each method reads the selected grid entry
 * through state[12] and resolves it to an item type id. It then writes its results into named
 * labels of a panel. Buy and sell set maxQuantity and quantity before panel 11 opens and shows
 * them. A final helper reports whether any class named in a text entry can be loaded.
 */
/*
 * Routes a menu or soft-key command string to the action for the screen now on top of a J2ME
 * canvas game, using the static gameState as the screen id. Most branches pop or push screen
 * states, change the shared static player, activeQuest, panels and saveRecords, and then persist
 * through the save helpers. Confirmations take two steps: state 2 compares pendingCommand against
 * entries of the static strings table and runs the matching follow-up, so a tag added elsewhere
 * needs a matching branch there. Each call that ends through the switch clears the KeyInputTracker
 * press, repeat and key flags.
 */
/*
 * Drives a MIDP canvas game. A thread calls run, which each frame updates the state on top of a
 * byte stack of screen states, repaints, and sleeps to keep a frame near 60 ms. In the play states
 * the update ticks the player and every unit in activeList, resolves hits both ways, turns
 * defeated enemies into loot chests and experience, and advances the map, effects and messages.
 * Combat, levelling and drops all read and write unit stats by numeric id through getStat and
 * setStat, so these ids link resolveAttack, gainExperience and dropLootChest. paint and
 * drawOverlays read the same gameState and stack to choose what to draw.
 */
/*
 * Runs the game's main canvas: static state shared across the program (current map, player,
 * inventory, quests, the per-level flag table saveRecords and a byte state stack) plus the per-map
 * logic for moving units, detecting trigger events, running events, dialogs and quest rewards. A
 * unit's move or a direct call to triggerEvent leads to runEvent, which dispatches on the
 * event's type to a dialog, a command string, a map change, a camera switch or a quest notice,
 * then marks one-shot events done in saveRecords. Screens change through pushState and popState,
 * with stateDepth as the stack depth. Most text commands use a "prefix&a,b" layout that is split
 * with indexOf.
 */
/*
 * Keeps the game's save data, loads tile maps and runs the item-upgrade screen, all on static
 * state shared across the class. Save data lives in saveRecords, one byte row per record, and each
 * row is written through saveStore at record number saveSlot * recordsPerSlot + row + 1; the
 * last mapSlotCount rows hold per-map unit records, mirrored in savedNpcData. openSaveStore must run
 * before loadSaveData, and loadSaveData before applySaveData. loadMap reads a binary map resource
 * into tileMap and rebuilds units from savedNpcData when a saved record exists. showUpgrade,
 * showItemDetails and tryUpgrade drive panel 17 while the player upgrades items.
 */
/*
 * Turns the pending key in KeyInputTracker (keyMask, newPress, repeatPress) into game actions,
 * dispatching on the current gameState. Most screens pass the key to the panel at that index in panels. Field
 * play (state 3) goes through handleKey, which turns codes into player moves, talking, actions,
 * skills and item use. The quantity screen (state 11) runs handleQuantityInput, which applies a
 * buy or sell to player stat 33 and the inventory. Screens are entered and left with
 * pushState/popState over the static stateStack. Almost every branch clears KeyInputTracker.newPress so
 * that one press is handled only once, while held keys keep repeating.
 */
package unnamed;

import com.delphi.game.XConnection;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Main game canvas: loads game data from resources and fills the UI panels.
/**
 * Much of the state is static, so the player, panels, quests and screen id are shared program-wide
 * rather than per instance.
 */
/**
 * 游戏主画布，负责游戏逻辑的更新与画面绘制。
 */
public final class Game extends Canvas implements Runnable, GameConstants {
    /**
     * Frame timing state; frameInterval holds the per-frame period value.
     */
    private long frameStart = 0L;

    /**
     * Target length of one frame in milliseconds; run sleeps for whatever part of it the update
     * and repaint left over.
     */
    private long frameInterval = 60L;

	
	// FRAME_HINTS - 提示系列
	public String[] teleportLabels								= null;

    public String[] teleportTargets = null;

    public static SaveStore saveStore;

    /**
     * Rows are selected by SaveStore indices; the event flag row is grown in loadMapEvents
     * whenever an event's id falls past its end.
     */
	
	// 每一关通用数据集合

    /**
     * The rows are indexed by the SaveStore record constants; only the save methods below copy
     * them into the store.
     */
    public static byte[][] saveRecords;

    public static int screenWidth = 0;

    public static int screenHeight = 0;

	/**
	 * Set by endScript: 0 on maps with an overlay, 1 otherwise.
	 */
	public static byte viewMode									= 0;

    public int viewX;


	// state
	public static ImageCache imageCache;

    public static ImageCache modelCache;


	/**
	 * Nulled when a map is torn down; event type 9 changes which unit it follows.
	 */
	public Viewport viewport;

	/**
	 * Its isTown selects quest loading, the overlay screen
	 * reload and the endScript branch.
	 */
	public static TileMap tileMap;

    /**
     * Sized when the class initialises, after modelSlots is set just above, so it always holds
     * 40 slots; changing modelSlots later does not resize it.
     *
     * Sized from a static count, so modelSlots must be initialised before this field.
     *
     * Models looked up by a cut scene's sceneIndex; state 25 ends once the cut scene's
     * frame counter reaches the length of that entry's frames.
     *
	 * Reallocated on every map load, with Model.count reset to 0 at the same time.
	 */
    public static Model[] models = new Model[modelSlots];


	/**
	 * Indexed by the prototype index in quest reward and accept item pairs.
	 */
	public static Item[] itemTypes;

	
	/**
	 * Indexed by activeUnitId to fill the name label of event dialogs.
	 */
	public static String[] unitNames;

    /**
     * Four movements built by loadEffectModels from ids looked up in mapData.
     */
    public Movement[] effectTemplates;

    /**
     * Effects copied from effectTemplates templates and placed in screen space; resolveAttack and
     * gainExperience append to it and removeFinishedEffects prunes it each play frame.
     */
    public Vector activeEffects;

    public int npcIdCount = 0;

    /**
     * Distinct NPC ids to load as sub-NPC templates; npcIdCount counts how many of the twelve slots
     * are filled.
     */
    public int[] npcIds = new int[12];

    /**
     * Templates read by loadSubNpcs, in the same order as npcIds.
     */
    public Vector npcTemplates;

    /**
     * Live clones made by spawnSubNpc; emptied each time loadSubNpcs runs.
     *
	 * findUnitById searches activeList first and this vector second.
	 */
    public Vector activeNpcs;

    /**
     * Units ticked every play frame; dropLootChest appends defeated enemies' loot chests here.
     *
	 * Also scanned when resetting quest NPCs and when switching the camera.
	 */
    public Vector activeList;


	// 主角
	public static Player player;

    /**
     * One slot per entry of the path list in loadScreens, filled lazily by screen index; gameState
     * is also used as an index here.
     *
	 * Indexed by state number; pushState loads a missing screen before pushing.
	 */
    public static Panel[] panels;

	
	/**
	 * Shows "name:text" lines when a type 1 event fires with trigger type -1.
	 */
	public static Hud messageBox;

    /**
     * Countdown of updateFocusInfo calls during which the focused unit's stats are shown.
     */
    public int focusInfoTimer = 0;


	/**
	 * The NPC being talked to; its stat 0 is matched against quest giver and finisher ids.
	 */
	public Player focusedUnit;


	/**
	 * Kept equal to stat 28 whenever a command carries a camp id other than -1.
	 */
	public int playerCamp											= 0;


	// 任务
	public static Quest[] questList;

    /**
     * Indexes in questList of the quests listed in panel 5, grown one at a time by addListedQuest.
     */
    public static short[] listedQuests;

	/**
	 * Set to null after a reward is paid, so the accept and complete paths do nothing until it is
	 * set again.
	 */
	public static Quest activeQuest;


	/**
	 * Only raised, never lowered, by tryCompleteQuest.
	 */
	public int questStage							= 0;

    public static int baseSpeed = 0;

    /**
     * Frame counter that updateGame keeps in 1..640; showHint keys its hints off it, and
     * drawOverlays draws nothing while it is still 0.
     */
    public static int animTick = 0;

    public int menuIndex = 0;

    /**
     * Slide counter for states 34 and 35, advanced by 8 each frame until it passes 112.
     */
    public int slideOffset = 0;

	/**
	 * Segments of the current dialog text split on '|'; dialogIndex points at the one on screen.
	 */
	public static Vector currentEventParts;

	public static int activeUnitId			= 0;	// 对话人物ID

    /**
     * After every key in state 11, handleQuantityInput clamps this to at least 1 and then to at
     * most maxQuantity.
     */
    public int quantity = 0;  //数量

    /**
     * Acts as the upper limit for quantity in handleQuantityInput.
     */
    public int maxQuantity = 0;

    public int lastMouseY = 0;

    /**
     * Percentage applied to the buy price: basePrice * pricePercent / 100, so the default 100
     * leaves the price unchanged.
     */
    public int pricePercent = 100;

    public int swapCost = 0;

    public byte statusByte = 0;

    public String[][] mapData;

    public String currentNote = "";


	// LANGUAGE
	public static String[] strings;

    public SoundPlayer soundPlayer;

	
	/**
	 * Event 43 sets the state of cell [0][1] and refreshes it.
	 */
	public TalentCell[][] talentCells;

    /**
     * Base icon index for the skill buttons: icon skillIconBase+k when usable, skillIconBase+2+k when not.
     */
    public int skillIconBase = 62;

    public int barEndIndex = 67;

    /**
     * Index into Hud.images that handleKey puts back on element B2 of panel 3 when item 74 is
     * missing.
     *
     * Icon shown on a bar button that has nothing assigned.
     *
     * Icon index shown in the B4 slot of panels[3] when equip slot 7 holds nothing.
     */
    public int defaultBarIndex = 66;

    /**
     * Subtracted from a skill's item index to find its flag in the saveRecords skill row; with the
     * base of 80, skill item 83 reads slot 3.
     *
     * Subtracted from an item id to get its slot in the card row; for example, id 83 maps to slot
     * 3.
     *
     * Subtracted from a quest item's id to index its flag in saveRecords's quest row, so an item
     * with id 85 reads flag 5.
     */

	
	// 解锁类物品ID的起始值
    public static int itemIdBase = 80;

    public boolean busy = false;

    /**
     * Scratch references overwritten on every pass of updateActiveNpcs.
     */
    public Player currentUnit = null;

    public Player otherNpc = null;


	/**
	 * Trigger events of the current map; each event id is also a column of saveRecords's event
	 * row.
	 */
	public MapEvent[] mapEvents;

	
	/**
	 * startScript takes the steering for the player from the entry whose index follows '&'.
	 *
     * Filled by loadAiScripts with one AiScript per record of the resource at strings[184].
     */
	public static AiScript[] aiScripts;

    /**
     * Set by showInfo and showDialog to the index of the panel they fill (1 or 2), so
     * refreshMessage reads panels[gameState].
     */
    public static int gameState;

    /**
     * Holds only the command of the most recent showDialog call; a later call replaces it.
     */
    public static String pendingCommand;

    /**
     * The confirm keys in handleQuantityInput trade only when this is 0 or 1; the initial -1
     * matches neither branch, so confirming only saves and resets the quantity.
     *
     * Set to 1 before state 29 is opened from state 12.
     */
    public byte tradeMode = -1;  //0:买入 1:卖出

    /**
     * Rows from index 2 onward become menu buttons B0, B1 and so on in setupMenuItems; column 1 is
     * the button label and column 2 the bonus text.
     */
    public static String[][] menuTable;

    public String[] categoryNames = null;

    /**
     * Indexed by an item's quality to colour its name through MathUtil.colored, so quality must
     * stay within 0..4.
     *
     * Indexed by item quality to colour item names and descriptions, so quality values must stay
     * within 0 to 4.
     *
     * Text colours indexed by Item.quality, so a quality must lie between 0 and 4.
     */


	// 菜单文字颜色

    /**
     * Indexed by item and material rarity in showItemDetails, so a rarity must lie between 0 and
     * 4.
     */
    public static int[] colorPalette = {16777215, 16623902, 65340, 13369548, 16711680};

    public byte playerLevel = 0;

    /**
     * Set by updateBonusLabel to the selected menuTable row; updateHeader uses it to pick a
     * counter.
     */
    public byte actionType = -2;

    public static Game instance;

    /**
     * Toggled by the strings[138] and strings[139] options in state 14.
     */
    private boolean vibrationEnabled = true;

    public int blinkTimer = 0;

    public int readPos = 0;

    public static int globalIndex = 0;

	
	// 网络链接管理器
	public XConnection connection;

    /**
     * Source passed to populateItemGrid and showItemDetail while state 6 is active.
     *
     * Dropped to null when state 6 is cancelled.
     */
    public byte[][] shopGoods;

	
	// MENU - 文字系列
	public static String[] labelTexts						= null;

    public int viewY;

    public Movement cutScene;

	/**
	 * It is also the index of the next free slot; changeMap resets it to 0 with a fresh
	 * 16-byte stack.
	 */
	public static byte stateDepth						= 0;			// 状态栈深度

	/**
	 * Values set by the dialog starters: 2 for a quest offer, 0 for plain unit talk, 1 for an
	 * event trigger; tryAcceptQuest accepts only in mode 2.
	 */
	public static byte dialogMode	= 0;		// 对话窗口的模式

    /**
     * Uses -1 as a sentinel: state 13 restores the player only while it is still -1, and quest
     * completion outside a safe zone sets it to the current time.
     *
	 * Reset to -1 each time a quest reward is paid.
	 */
    public long lastEventTime = -1L;

    public Item craftTarget;

    public Item currentItem;

    /**
     * Format is map code, '&', then tile x and tile y; for "004&25,8" the map part before '&' is
     * "004". It is rewritten from the player's position when the strings[38] dialog is confirmed.
     */
    public String returnCode = "004&25,8";

    public String footerText = "";

    /**
     * Holds the index of a missing material within shopStock, set in state 17. It is reset to 0
     * when state 6 is cancelled and when the strings[223] dialog is cancelled.
     */
    public byte missingMaterialIndex = 0;

    private long frameTime = 0L;

    private boolean paused = false;


	/**
	 * startScript sets it to true; endScript and map loading set it back to false.
	 */
	public boolean suspended;

    /**
     * Stack of screen state ids. stateDepth is used as its depth, so the top is
     * stateStack[stateDepth - 1], and both updateGame and drawOverlays walk entries 0 to
     * stateDepth - 1.
     */
	
	// 状态栈

    /**
     * Holds up to 16 state bytes. Case 32 of handleKeyInput restores gameState from
     * stateStack[stateDepth - 1], so stateDepth must be at least 1 whenever that state is handled.
     */
    public static byte[] stateStack = new byte[16];

    /**
     * Transition counter from 0 to 16. State 7 raises it while suspended and lowers it otherwise,
     * and paint draws bands whenever it lies in 1..16.
     *
	 * 0 after a map load; the first command string moves it to 1 and pushes state 7, and endScript
	 * sets it to 16, so state 7 is pushed once per map.
	 */
    public static int connectionState = 0;

    /**
     * Frames without a hit after which updateGame clears the player's hit count in comboCount.
     */
    public int hitResetDelay = 20;

    /**
     * Frames since the last landed hit; resolveAttack zeroes it and updateGame counts it up
     * against hitResetDelay.
     */
    public int framesSinceHit = 0;

    public int currentStage = 0;

	
	/**
	 * Once runEvent has shown a type 10 notice it sets this to 1, so later hits of that notice
	 * stay silent.
	 */
	public int noticeShown							= 0;

	
	// 等待执行的操作
	public String pendingCommandText							= "";

    /**
     * Frames left in the player's hurt reaction. It is set to the hurt animation length plus 10
     * and counted down once per play frame.
     */
    public int hurtTimer = 0;

	public Movement[] mapMovers;


	// 当前的对话内容
	public String currentEventText;

	public static byte dialogIndex		= 0;

	/**
	 * Holds the player's id for quest and unit dialogs and the trigger's owner id for event
	 * dialogs.
	 */
	public static int activeUnitOwner	= 0;

	
	/**
	 * Drawn with helpTexts.length as the bound each time state 35 is pushed.
	 */
	public static byte randomIndex							= 0;

	
	public static String[][] helpTexts;

    public int layerIndex = 0;

    /**
     * The index is the map's index text minus one. A null row, or one whose first byte is 0, makes
     * loadMap take NPCs from the map file instead.
     */
    public static byte[][] savedNpcData = new byte[SaveStore.mapSlotCount][]; // saved dynamic NPC data per map

    /**
     * Selects a pair of entries: stat 29 values at 3 + 2 * levelIndex and 4 + 2 * levelIndex, and
     * TalentCell.cellNames at 8 + 2 * levelIndex and 9 + 2 * levelIndex.
     */
    public byte levelIndex = 0;

    /**
     * Turns on the row-0 skipping in state 26.
     */
    public static boolean noSavedGame = false;

    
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
        final byte[][] entries = MathUtil.readEntries(Game.strings[0xc2], new String[] { MathUtil.findValue(this.mapData, Game.strings[0x95]) + ".npc" });
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(entries[0]);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        Game.player.readFrom(dataInputStream);
        Game.player.restoreFull();
        // The loaded record's stat 9 becomes the shared current player id.
        Game.baseSpeed = Game.player.getStat((byte)9);
    }

    
    private void initPlayerForMap() {
        // Special maps force viewMode 0, model 0 and no card form; normal maps use viewMode
        // 1 and start from stat 34, seeded to 1 when no card form is set.
        if (Game.tileMap.isTown) {
            Game.viewMode = 0;
            Game.player.loadModel(0, true, this.busy);
            Game.player.formCardId = -1;
        }
        else {
            Game.viewMode = 1;
            if (Game.player.formCardId == -1) {
                Game.player.setStat((byte)34, 1);
            }
            Game.player.loadModel(Game.player.getStat((byte)34), true, this.busy);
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
        for (int i = 0; i < this.npcIdCount; ++i) {
            if (this.npcIds[i] == npcId) {
                return;
            }
        }
        this.npcIds[this.npcIdCount] = npcId;
        ++this.npcIdCount;
    }

    
    private void loadSubNpcs() {
        try {
            // Both vectors are replaced before the empty check, so an empty id list still leaves
            // no stale templates or clones.
            this.activeNpcs = new Vector();
            this.npcTemplates = new Vector();
            if (this.npcIdCount < 1) {
                return;
            }
            final String[] fileNames = new String[this.npcIdCount];
            for (int i = 0; i < this.npcIdCount; ++i) {
                // File names come from padNumber of each collected id plus ".npc", in npcIds order,
                // so npcTemplates index j matches npcIds[j].
                fileNames[i] = MathUtil.padNumber(this.npcIds[i]) + ".npc";
            }
            final byte[][] entries = MathUtil.readEntries(Game.strings[0xc2], fileNames);
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            for (int j = 0; j < this.npcIdCount; ++j) {
                byteArrayInputStream = new ByteArrayInputStream(entries[j]);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                final Player npc = new Player();
                npc.readFrom(dataInputStream);
                // The raw bytes are dropped once parsed to free memory while the rest load.
                entries[j] = null;
                npc.reloadModel(false, false);
                this.npcTemplates.addElement(npc);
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
    public final void spawnSubNpc(final Player owner, final int npcId, final int offsetX, final int offsetY, final int height, final int range) {
        int index = -1;
        Player template = null;
        // Scans npcIdCount entries of npcTemplates, so loadSubNpcs must have filled it first; an unknown
        // id returns without spawning.
        for (int i = 0; i < this.npcIdCount; ++i) {
            template = (Player)this.npcTemplates.elementAt(i);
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
        copy.setStat((byte)25, owner.getStat((byte)25) + offsetX);
        copy.setStat((byte)26, owner.getStat((byte)26) + offsetY);
        copy.setStat((byte)27, owner.getStat((byte)27) - owner.getStat((byte)1) * 16 - height * 16);
        copy.setStat((byte)19, owner.getStat((byte)19));
        copy.setStat((byte)17, owner.getStat((byte)17));
        copy.setStat((byte)23, owner.getStat((byte)23));
        // Set bonuses are applied before stats 2 and 3 are copied into 31 and 32, so the clone
        // starts at its boosted maximums.
        copy.recalculateStats();
        copy.setStat((byte)31, copy.getStat((byte)2));
        copy.setStat((byte)32, copy.getStat((byte)3));
        // Template verticalSpeed is scaled by 16, matching the other 16-unit values here.
        copy.setStat((byte)15, template.verticalSpeed * 16);
        copy.setStat((byte)4, owner.getStat((byte)4));
        // For an owner with stat 19 equal to 1 and a non-zero verticalSpeed, speed is the distance to the
        // global player divided by the summed horizontal and vertical times. With stat 15 at 48
        // the horizontal radicand is 48*48/48 = 48. The zero check keeps the division defined.
        if (owner.getStat((byte)19) == 1 && template.verticalSpeed != 0) {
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
        copy.setStat((byte)24, owner.mover.rangeOf(owner.getStat((byte)18), range) + 2);
        copy.steering.attach(copy);
        copy.subNpc = true;
        // Stat 29 records the owner's id and its stat 18 so the clone can be traced back to its
        // source.
        copy.setStatValues((byte)29, new int[] { owner.getStat((byte)0), owner.getStat((byte)18) });
        // State 15 is the same value resetNpc assigns.
        copy.setStat((byte)12, 15);
        this.activeNpcs.addElement(copy);
    }

    
    private void updateActiveNpcs() {
        // Indexes are read live, and every removal decrements i so the element shifted into slot i
        // is not skipped.
        for (int i = 0; i < this.activeNpcs.size(); ++i) {
            (this.currentUnit = (Player)this.activeNpcs.elementAt(i)).tick();
            // While the player is in state 3, an NPC with stat 19 equal to 1 that has left state
            // 15 takes a hit from the player.
            if (Game.player.getStat((byte)12) == 3 && this.currentUnit.getStat((byte)19) == 1 && this.currentUnit.getStat((byte)12) != 15) {
                this.checkAttackHit(Game.player, this.currentUnit);
            }
            if (this.currentUnit.steering.finished) {
                this.activeNpcs.removeElementAt(i);
                --i;
            }
            else {
                // Stat 19 equal to 1 sides the NPC against the player only; otherwise it attacks
                // every listed NPC and every other clone, and the player as well when stat 30 is
                // 9.
                if (this.currentUnit.getStat((byte)19) == 1) {
                    this.checkAttackHit(this.currentUnit, Game.player);
                }
                else {
                    for (int j = 0; j < this.activeList.size(); ++j) {
                        this.checkAttackHit(this.currentUnit, (Player)this.activeList.elementAt(j));
                    }
                    for (int k = 0; k < this.activeNpcs.size(); ++k) {
                        if (i != k) {
                            this.checkAttackHit(this.currentUnit, this.otherNpc = (Player)this.activeNpcs.elementAt(k));
                        }
                    }
                    if (this.currentUnit.getStat((byte)30) == 9) {
                        this.checkAttackHit(this.currentUnit, Game.player);
                    }
                }
                // An NPC that cannot reach its tile on the current map abandons the step of its
                // steering.
                if (!this.moveUnit(Game.tileMap, this.currentUnit)) {
                    this.currentUnit.steering.abandonStep(0);
                }
                // State 5 ends the clone, so it is dropped after this frame's attacks.
                if (this.currentUnit.getStat((byte)12) == 5) {
                    this.activeNpcs.removeElementAt(i);
                    --i;
                }
            }
        }
    }

    
    private void loadEffectModels() {
        // The four ids come from mapData keys in a fixed order, so effectTemplates[k] matches the k-th
        // key.
        final int[] ids = { MathUtil.toInt(MathUtil.findValue(this.mapData, Game.strings[0x97])), MathUtil.toInt(MathUtil.findValue(this.mapData, Game.strings[0x98])), MathUtil.toInt(MathUtil.findValue(this.mapData, Game.strings[0x99])), MathUtil.toInt(MathUtil.findValue(this.mapData, Game.strings[24])) };
        this.effectTemplates = new Movement[ids.length];
        for (int i = 0; i < this.effectTemplates.length; ++i) {
            (this.effectTemplates[i] = new Movement()).load(ids[i], false, false);
        }
        this.activeEffects = new Vector();
    }

    
    private void loadQuests() {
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

    
    private void refreshQuestList() {
        final ListPanel dialogPanel = (ListPanel)Game.panels[5].getChild("E0");
        dialogPanel.clear();
        // Each stored code is the quest's index into questList.
        for (int i = 0; null != Game.listedQuests && i < Game.listedQuests.length; ++i) {
            final Quest quest = Game.questList[Game.listedQuests[i]];
            // Sideline and main quests get different label prefixes; the active quest gets a
            // leading asterisk.
            final String label = (quest.sideline ? "\u652f\u7ebf:" : "\u4e3b\u7ebf:") + quest.title;
            TextButton button;
            if (quest.equals(Game.activeQuest)) {
                button = new TextButton("*" + label, 0, 0, dialogPanel.bounds[2], ListPanel.font.getHeight() + 4);
            }
            else {
                button = new TextButton(label, 0, 0, dialogPanel.bounds[2], ListPanel.font.getHeight() + 4);
            }
            button.selectable = false;
            button.setEnabled(true);
            // The colour encodes how the quest's stage compares with questStage: equal, earlier
            // (split by sideline), or later.
            if (quest.stage == this.questStage) {
                button.setTextColor(16711935);
            }
            else if (quest.stage < this.questStage) {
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
                button.setImage(ImageLoader.load("\\i\\confirm.png"));
                button.setIconX(0);
                button.setIconY(2);
            }
            else {
                button.setImage(null);
            }
            dialogPanel.add(button);
            // An NPC whose id equals the quest's giverId fills the portrait and name labels; later
            // matches overwrite earlier ones.
            for (int j = 0; j < this.activeList.size(); ++j) {
                final Player npc = (Player)this.activeList.elementAt(j);
                if (npc.getStat((byte)0) == quest.giverId) {
                    setImage(Game.panels[5], "L12", npc.getImage());
                    setComponentText(Game.panels[5], "L14", npc.name, -1);
                }
            }
        }
    }

    
    private void refreshCellInfo() {
        final byte slot = Game.panels[30].state[12];
        // The flat slot maps to row slot / COLS and column slot % COLS; with COLS of 4, slot 6 is
        // row 1, column 2. Empty cells leave the labels untouched.
        if (null != this.talentCells[slot / TalentCell.COLS][slot % TalentCell.COLS]) {
            setComponentText(Game.panels[30], "L13", this.talentCells[slot / TalentCell.COLS][slot % TalentCell.COLS].description, -1);
            // The hint line, ending in a punctuation character, is appended only while the cell is
            // not full.
            final String info = this.talentCells[slot / TalentCell.COLS][slot % TalentCell.COLS].ownerName + this.talentCells[slot / TalentCell.COLS][slot % TalentCell.COLS].getName() + (this.talentCells[slot / TalentCell.COLS][slot % TalentCell.COLS].isFull(this.talentCells) ? "" : ("\n" + this.talentCells[slot / TalentCell.COLS][slot % TalentCell.COLS].getHint(this.talentCells) + '\u3002'));
            setComponentText(Game.panels[30], "L14", info, -1);
        }
    }

    
    private void drawCellLabels(final Graphics graphics) {
        Panel component = null;
        for (int i = 0; i < TalentCell.COLS * TalentCell.ROWS; ++i) {
            if (null != this.talentCells[i / TalentCell.COLS][i % TalentCell.COLS]) {
                component = Game.panels[30].getChild("B" + i);
                // Draws "shownLevel/maxLevel" anchored at the bottom-right corner of the cell's
                // button B<i>.
                Game.messageBox.drawText(graphics, String.valueOf(this.talentCells[i / TalentCell.COLS][i % TalentCell.COLS].shownLevel) + "/" + this.talentCells[i / TalentCell.COLS][i % TalentCell.COLS].maxLevel, component.bounds[0] + component.bounds[2], component.bounds[1] + component.bounds[3], 0);
            }
        }
        component = Game.panels[30].getChild("L15");
        // The cell total sits 4 pixels right of label L15 and is vertically centred on it.
        Hud.drawTextCentered(graphics, String.valueOf(TalentCell.freePoints), component.bounds[0] + component.bounds[2] + 4, component.bounds[1] + component.bounds[3] / 2, 0, 0);
    }

    
    private static void drawPlayerLabels(final Graphics graphics) {
        final Panel component = Game.panels[3].getChild("L8");
        // Labels of the items in equip slots 6 and 7 are drawn at L8's top-left and top-right
        // corners, each only when the slot is set and the item is still in the inventory.
        if (null != component && Game.player.equipSlots[6] != -1 && null != Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[6])) {
            Game.messageBox.drawText(graphics, String.valueOf(Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[6]).count), component.bounds[0], component.bounds[1], 0);
        }
        if (null != component && Game.player.equipSlots[7] != -1 && null != Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[7])) {
            Game.messageBox.drawText(graphics, String.valueOf(Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[7]).count), component.bounds[0] + component.bounds[2], component.bounds[1], 0);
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

    
    private void listQuestsFor(final Player npc) {
        // The quest list is rebuilt from scratch and the selection reset to row 0 before scanning.
        Game.listedQuests = null;
        pushState(5);
        int index = 0;
        final ListPanel dialogPanel = (ListPanel)Game.panels[5].getChild("E0");
        if (null != dialogPanel) {
            dialogPanel.state[12] = 0;
        }
        for (int i = 0; i < Game.questList.length; ++i) {
            final Quest quest = Game.questList[i];
            // A quest is listed for this NPC when it belongs to the current stage, or when it is a
            // sideline from the current or an earlier stage.
            if (quest.giverId == npc.getStat((byte)0) && (quest.stage == this.questStage || (quest.stage <= this.questStage && quest.sideline))) {
                addListedQuest((short) i);
                if (quest.stage == this.questStage && null != dialogPanel) {
                    // The selection lands on the current-stage quest; if several match, the last
                    // one wins.
                    dialogPanel.state[12] = (byte)index;
                }
                ++index;
            }
        }
        this.refreshQuestList();
    }

    
    private void updateNote() {
        if (null == Game.questList) {
            return;
        }
        // Indexes questList by questStage and maps that quest's giverId to a city name; past the
        // last quest the note is empty.
        if (this.questStage < Game.questList.length) {
            this.currentNote = Game.unitNames[Game.questList[this.questStage].giverId];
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

    
    private static void addListedQuest(final short questIndex) {
        if (null == Game.listedQuests) {
            Game.listedQuests = new short[1];
            Game.listedQuests[0] = questIndex;
            return;
        }
        // The array grows by exactly one per call via two copies, keeping insertion order.
        final short[] previous = new short[Game.listedQuests.length];
        System.arraycopy(Game.listedQuests, 0, previous, 0, Game.listedQuests.length);
        Game.listedQuests = new short[previous.length + 1];
        System.arraycopy(previous, 0, Game.listedQuests, 0, previous.length);
        Game.listedQuests[previous.length] = questIndex;
    }

    
    public static void resetNpc(final Player npc) {
        npc.resetAction();
        npc.setStat((byte)12, 15);
        // Both branches set state 15; the map flag only chooses whether stat 24 takes the current
        // animation frame or -99.
        if (Game.tileMap.respawns) {
            npc.setStat((byte)12, 15);
            npc.setStat((byte)24, npc.spawnDelay);
        }
        else {
            npc.setStat((byte)12, 15);
            npc.setStat((byte)24, -99);
        }
        // Position stats are taken from the steering's coordinates.
        npc.setStat((byte)25, npc.steering.homeX);
        npc.setStat((byte)26, npc.steering.homeY);
    }

    
    private void removeNearbyNpc(final Player npc) {
        this.activeList.removeElement(npc);
    }

    
    private void initResources() {
        // Memory is collected before the two state objects load, to leave room on small heaps.
        System.gc();
        Thread.yield();
        (Game.imageCache = new ImageCache()).init();
        (Game.modelCache = new ImageCache()).init();
        // loadEffectModels reads mapData.
        this.loadEffectModels();
    }

    
    private void enterMap(final String mapName) {
        System.gc();
        Thread.yield();
        this.loadMap(mapName);
        int viewWidth = Game.screenWidth;
        int offsetX = 0;
        // Each axis is capped at the map size, and a smaller map is centred: screen 240 and map
        // 200 give (240 - 200) >> 1 = 20, because the subtraction binds before the shift.
        if (Game.tileMap.width < viewWidth) {
            viewWidth = Game.tileMap.width;
            offsetX = (Game.screenWidth - Game.tileMap.width >> 1);
        }
        int viewHeight = Game.screenHeight;
        int offsetY = 0;
        if (Game.tileMap.height < viewHeight) {
            viewHeight = Game.tileMap.height;
            offsetY = (Game.screenHeight - Game.tileMap.height >> 1);
        }
        this.viewport = new Viewport(viewWidth, viewHeight, Game.tileMap.width, Game.tileMap.height);
        Game.tileMap.attachViewport(this.viewport);
        // The viewport must follow the player and refresh before the offsets are applied.
        this.viewport.follow(Game.player);
        this.viewport.refresh();
        System.gc();
        this.setViewPosition(offsetX, offsetY);
    }

    
    private void startLevel() {
        // mapData stays loaded: a defeated enemy's loot chest reads "boxid" from it during play.
        this.setProgress(95);
        if (!this.busy) {
            loadImages(Game.strings[154]);
        }
        this.setProgress(97);
        Game.player.recalculateStats();
        if (!Game.tileMap.isTown) {
            // Facing stat 4 becomes 3 when the player is in the left half of a normal map (width
            // 640, x 300), otherwise 2.
            if (Game.player.getStat((byte)25) <= Game.tileMap.width / 2) {
                Game.player.setStat((byte)4, 3);
            }
            else {
                Game.player.setStat((byte)4, 2);
            }
        }
        this.updateNote();
        this.soundPlayer.load(Game.tileMap.musicPath.replace('\\', '/'), -1, 0);
        System.gc();
        this.setProgress(98);
        Game.player.resetAction();
        this.setProgress(99);
        Game.tileMap.attachViewport(this.viewport);
        this.viewport.follow(Game.player);
        this.viewport.reset();
        this.viewport.refresh();
        Game.tileMap.initialize();
        this.setProgress(100);
        // Pops the loading state and pushes state 3 before the HUD refresh calls that write into
        // panel 3.
        popState();
        pushState(3);
        updatePlayerStats();
        this.updateSkillButtons();
        this.refreshHealthQuickItem();
        this.refreshSkills();
        // The map title is shown for 50 in one colour for special maps and another for normal
        // ones.
        Game.messageBox.addMessage(createButton(MathUtil.colorText(Game.tileMap.title, Game.tileMap.isTown ? 65280 : 16711680), 16777215, 1, null, null), 50);
        // The warning appears only on normal maps when stat 23 is more than 3 below the map's
        // maxLevel.
        if (!Game.tileMap.isTown && Game.player.getStat((byte)23) < Game.tileMap.maxLevel - 3) {
            Game.messageBox.addMessage(Game.strings[197] + MathUtil.colorText(Game.strings[198], 16711680) + '\u3002');
        }
        // Resets the animation tick and checks collisions at the spawn point before pushing state
        // 34.
        Game.animTick = -1;
        this.checkEventTriggers(Game.player);
        pushState(34);
        this.slideOffset = 0;
        this.soundPlayer.play(0);
    }

    
    private static void updatePlayerStats() {
        // Health and stat-32 gauges show 1 plus the integer percentage: 45 of 90 gives 51.
        setComponentText(Game.panels[3], "P0", String.valueOf(1 + Game.player.getStat((byte)31) * 100 / Game.player.getStat((byte)2)), -1);
        setComponentText(Game.panels[3], "P1", String.valueOf(1 + Game.player.getStat((byte)32) * 100 / Game.player.getStat((byte)3)), -1);
        // Stat 23 is shown as two digit images, tens then units: 23 gives 2 and 3.
        setImage(Game.panels[3], "L5", Hud.digitImages[Game.player.getStat((byte)23) / 10]);
        setImage(Game.panels[3], "L6", Hud.digitImages[Game.player.getStat((byte)23) % 10]);
        final long exp = Game.player.getStat((byte)16);
        final long expForLevel = Formula.expForLevel(Game.player.getStat((byte)23));
        // Long arithmetic keeps exp*100 from overflowing: 2500 of 10000 gives 25.
        setComponentText(Game.panels[3], "P2", String.valueOf(exp * 100L / expForLevel), -1);
    }

    
    public final void updateHeaderBar() {
        // Item 74 in the inventory sets button B2's icon; normal and alternate images are kept
        // equal so the look does not change on selection.
        final Item inventoryItem = Game.player.getInventoryItem(74);
        if (null != Game.panels[3]) {
            if (null != inventoryItem) {
                setImage(Game.panels[3], "B2", Hud.icons[inventoryItem.iconIndex]);
                setAltImage(Game.panels[3], "B2", Hud.icons[inventoryItem.iconIndex]);
            }
            else {
                setImage(Game.panels[3], "B2", Hud.icons[this.defaultBarIndex]);
                setAltImage(Game.panels[3], "B2", Hud.icons[this.defaultBarIndex]);
            }
        }
    }

    
    private void updateSkillButtons() {
        // The status bytes come from player stat 29 and are shared through saveRecords.
        Game.saveRecords[SaveStore.talentValuesRecord] = Game.player.getStatBytes((byte)29);
        this.updateHeaderBar();
        // Minimum stat 32 value required for each skill button to be usable
        final byte[] thresholds = { 30, 100, 45, 100 };
        this.statusByte = 0;
        // Bytes from index 3 up to length-3 map to buttons B0 onward. With a 7-byte array, i runs
        // 3 and 4 for B0 and B1; with skillIconBase 62, a usable B1 shows icon 63 and an unusable one
        // shows 65.
        for (int i = 3; i < Game.saveRecords[SaveStore.talentValuesRecord].length - 2; ++i) {
            if (Game.saveRecords[SaveStore.talentValuesRecord][i] == 1) {
                if (Game.player.getStat((byte)32) >= thresholds[i - 3]) {
                    setImage(Game.panels[3], "B" + (i - 3), Hud.icons[this.skillIconBase + (i - 3)]);
                    setAltImage(Game.panels[3], "B" + (i - 3), Hud.icons[this.skillIconBase + (i - 3)]);
                }
                else {
                    setImage(Game.panels[3], "B" + (i - 3), Hud.icons[this.skillIconBase + 2 + (i - 3)]);
                    setAltImage(Game.panels[3], "B" + (i - 3), Hud.icons[this.skillIconBase + 2 + (i - 3)]);
                }
            }
            else {
                setImage(Game.panels[3], "B" + (i - 3), Hud.icons[this.defaultBarIndex]);
                setAltImage(Game.panels[3], "B" + (i - 3), Hud.icons[this.defaultBarIndex]);
            }
        }
    }

    
    private void updateFocusInfo() {
        if (null != this.focusedUnit) {
            // While the countdown is non-negative the focused unit's level digits, name and health
            // percentage are written; afterwards setHidden is called instead.
            if (this.focusInfoTimer >= 0) {
                setImage(Game.panels[3], "L3", Hud.digitImages[this.focusedUnit.getStat((byte)23) / 10]);
                setImage(Game.panels[3], "L4", Hud.digitImages[this.focusedUnit.getStat((byte)23) % 10]);
                setComponentText(Game.panels[3], "L2", this.focusedUnit.name, -1);
                setComponentText(Game.panels[3], "P3", String.valueOf(this.focusedUnit.getStat((byte)31) * 100 / this.focusedUnit.getStat((byte)2)), -1);
            }
            else {
                setHidden(Game.panels[3], "L2", true);
                setHidden(Game.panels[3], "L3", true);
                setHidden(Game.panels[3], "L4", true);
                setHidden(Game.panels[3], "P3", true);
            }
            // Decremented on every call with a focus, so focusInfoTimer counts down frames.
            --this.focusInfoTimer;
        }
        else {
            setHidden(Game.panels[3], "L2", true);
            setHidden(Game.panels[3], "L3", true);
            setHidden(Game.panels[3], "L4", true);
            setHidden(Game.panels[3], "P3", true);
        }
    }

    
    private void refreshHealthQuickItem() {
        // B3 shows the icon of the item type in equip slot 6 only while that item is still in the
        // inventory, else the empty-bar icon.
        if (Game.player.equipSlots[6] != -1 && null != Player.findItemByType(Game.player.getInventory(), Game.player.equipSlots[6])) {
            setImage(Game.panels[3], "B3", Hud.icons[Game.itemTypes[Game.player.equipSlots[6]].iconIndex]);
            setAltImage(Game.panels[3], "B3", Hud.icons[Game.itemTypes[Game.player.equipSlots[6]].iconIndex]);
        }
        else {
            setImage(Game.panels[3], "B3", Hud.icons[this.defaultBarIndex]);
            setAltImage(Game.panels[3], "B3", Hud.icons[this.defaultBarIndex]);
        }
        // Recomputes the same health gauge as updatePlayerStats, so P0 stays current after
        // equipment changes.
        setComponentText(Game.panels[3], "P0", String.valueOf(1 + Game.player.getStat((byte)31) * 100 / Game.player.getStat((byte)2)), -1);
    }


    /**
     * Shows the slot-7 icon only while the item is still in the inventory, because an equipped id
     * with no matching inventory entry falls back to the default icon. The P1 figure is 1 + stat32
     * * 100 / stat3 in integer math; for example, 45 and 90 give 1 + 50 = 51.
     */
    private void refreshSkills() {
        updateSkillButtons();
        if (player.equipSlots[7] != -1 && null != Player.findItemByType(player.getInventory(), player.equipSlots[7])) {
            setImage(panels[3], "B4", Hud.icons[itemTypes[player.equipSlots[7]].iconIndex]);
            setAltImage(panels[3], "B4", Hud.icons[itemTypes[player.equipSlots[7]].iconIndex]);
        } else {
            setImage(panels[3], "B4", Hud.icons[defaultBarIndex]);
            setAltImage(panels[3], "B4", Hud.icons[defaultBarIndex]);
        }
        setComponentText(panels[3], "P1", String.valueOf(1 + player.getStat((byte) 32) * 100 / player.getStat((byte) 3)), -1);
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
                    setProgress((3 * i) / count + 6);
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
    private void loadAiScripts() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(strings[184]));
            int count = dis.readShort();
            aiScripts = new AiScript[count];
            for (int i = 0; i < count; i++) {
                aiScripts[i] = new AiScript();
                aiScripts[i].load(dis);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each named entry is parsed as a MapEvent and placed at the matching row of positions, so
     * positions needs at least as many rows as names. Progress runs from 60 up to 79.
     */
    private void loadMapEvents(String[] names, int[][] positions) {
        try {
            if (names.length < 1) {
                return;
            }
            mapEvents = new MapEvent[names.length];
            ByteArrayInputStream stream = null;
            DataInputStream dis = null;
            byte[][] data = MathUtil.readEntries(strings[199], names);
            for (int i = 0; i < data.length; i++) {
                stream = new ByteArrayInputStream(data[i]);
                dis = new DataInputStream(stream);
                mapEvents[i] = new MapEvent();
                mapEvents[i].load(dis);
                mapEvents[i].place(positions[i][0], positions[i][1], tileMap.width, tileMap.height);
                // Grow the flag row so it can hold this event's index.
                if (mapEvents[i].id >= saveRecords[SaveStore.eventFlagsRecord].length) {
                    // For example, if the row has length 5 and the event's id is 7, a new array of
                    // 8 is made, the first 5 bytes are copied, and indices 5 to 7 are zero.
                    byte[] newFrames = new byte[mapEvents[i].id + 1];
                    System.arraycopy(saveRecords[SaveStore.eventFlagsRecord], 0, newFrames, 0, saveRecords[SaveStore.eventFlagsRecord].length);
                    for (int j = saveRecords[SaveStore.eventFlagsRecord].length; j < newFrames.length; j++) {
                        newFrames[j] = 0;
                    }
                    saveRecords[SaveStore.eventFlagsRecord] = new byte[newFrames.length];
                    System.arraycopy(newFrames, 0, saveRecords[SaveStore.eventFlagsRecord], 0, saveRecords[SaveStore.eventFlagsRecord].length);
                }
                // Uses (i * 20) / data.length + 60, so with 4 events the values are 60, 65, 70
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
            byte[][] data = MathUtil.readEntries(strings[194], names);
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
                hero.reloadModel(false, busy);
                hero.steering.attach(hero);
                // Stat 23 is drawn between the current map's minLevel and maxLevel, so tileMap
                // must be set before heroes are loaded.
                hero.setStat((byte) 23, MathUtil.randomRange(tileMap.minLevel, tileMap.maxLevel));
                hero.recalculateStats();
                // Copies stat 2 into stat 31 after recalculateStats, so the copied value already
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
                        boolean hasCategory11Item = false;
                        for (int j = 0; j < hero.inventory.length; j++) {
                            if (itemTypes[hero.inventory[j][0]].category == 11) {
                                hasCategory11Item = true;
                            }
                        }
                        if (!hasCategory11Item) {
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
     * Reads a short count and then that many UTF strings into unitNames, in file order.
     */
    private void loadUnitNames() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(strings[160]));
            int count = dis.readShort();
            unitNames = new String[count];
            for (int i = 0; i < count; i++) {
                unitNames[i] = dis.readUTF();
            }
            dis.close();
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
                panels[panelIndices[i]] = ImageLoader.getInstance(instance).loadPanel("/ui" + selected[i]);
            }
            if (panelIndices[i] == 15) {
                // Panel 15 needs its buttons labelled from menuTable before its layout mode is
                // set.
                setupMenuItems();
                ((Form) panels[panelIndices[i]]).setLayoutMode(2);
            } else if (panelIndices[i] == 3) {
                panels[3].getChild("E0").hidden = false;
                // On the main panel, child E0 is hidden and wrapped as the shared messageBox that
                // applyItems posts item notices to.
                messageBox = new Hud(panels[3].getChild("E0"));
                ((Form) panels[panelIndices[i]]).closable = false;
                setHidden(panels[3], "B5", true);
                setHidden(panels[3], "B6", true);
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
                    panels[panelIndices[i]].setImage(null);
                    panels[panelIndices[i]].setActiveImage(null);
                }
            }
        }
    }


    /**
     * The resource starts with two bytes, the row count and then the column count. Each cell is
     * preceded by a marker byte, and a marker of -1 leaves that cell null with no record to read.
     */
    private void loadTalentCells() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(strings[200]));
            int rows = dis.readByte();
            int cols = dis.readByte();
            TalentCell.COLS = cols;
            TalentCell.ROWS = rows;
            talentCells = new TalentCell[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (dis.readByte() != -1) {
                        talentCells[i][j] = new TalentCell();
                        talentCells[i][j].load(dis);
                    }
                }
            }
            dis.close();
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
                setComponentText(panels[15], "B" + (i - 2), menuTable[i][1], -1);
                setText(panels[15], "B" + (i - 2), i + "");
                // the button shows column 1 as its caption over the row number
                panels[15].getChild("B" + (i - 2)).texts[3] = menuTable[i][1];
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
                if (saveRecords[SaveStore.flagsRecord][1] == 64) {
                    setComponentText(panels[15], "L13", strings[8], -1);
                    return;
                }
                setComponentText(panels[15], "L13", saveRecords[SaveStore.flagsRecord][1] * 2 + menuTable[index][2] + suffix, -1);
                return;
            case 5:
                setComponentText(panels[15], "L13", menuTable[index][2] + suffix, -1);
                return;
            case 6:
                setComponentText(panels[15], "L13", menuTable[index][2] + suffix, -1);
                return;
            case 7:
                setComponentText(panels[15], "L13", menuTable[index][2] + suffix, -1);
                return;
            case 9:
                setComponentText(panels[15], "L13", menuTable[index][2] + suffix, -1);
                return;
            case 8:
                // Any zero in the card row means some card is still unowned, so the normal text is
                // shown; only a full row shows the fixed message.
                for (int i = 0; i < saveRecords[SaveStore.settingsRecord].length; i++) {
                    if (saveRecords[SaveStore.settingsRecord][i] == 0) {
                        setComponentText(panels[15], "L13", menuTable[index][2] + suffix, -1);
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
                setComponentText(panels[15], "L13", menuTable[index][2] + suffix, -1);
                return;
            case 4:
                if (player.getStat((byte) 23) == 40) {
                    setComponentText(panels[15], "L13", strings[9], -1);
                    return;
                }
                setComponentText(panels[15], "L13", menuTable[index][2] + suffix, -1);
                return;
        }
    }


    /**
     * Lists every item of category 14 and shows its name only when its card-row slot, id -
     * itemIdBase, is 1; other items show question marks. The command is the item id either way.
     * The slot argument is saved in the dialog's state[12] before showCardInfo runs.
     */
    private void buildCardList(int selection) {
        ListPanel dialog = (ListPanel) panels[31].getChild("E0");
        dialog.clear();
        for (int i = 0; i < itemTypes.length; i++) {
            Item item = itemTypes[i];
            if (item.category == 14) {
                int slotIndex = item.id - itemIdBase;
                TextButton button;
                if (saveRecords[SaveStore.settingsRecord][slotIndex] == 1) {
                    button = new TextButton(item.name, 0, 0, dialog.bounds[2], 24);
                    button.setCommand(String.valueOf(item.id));
                } else {
                    button = new TextButton("？？？", 0, 0, dialog.bounds[2], 24);
                    button.setCommand(String.valueOf(item.id));
                }
                button.framed = false;
                button.setAlign(0);
                button.setIconMode(2);
                button.setImage(Hud.icons[item.iconIndex]);
                button.setActiveImage(Hud.icons[item.iconIndex]);
                button.setTextColor(10027008);
                button.setSelectable(true);
                dialog.add(button);
            }
        }
        dialog.state[12] = (byte) selection;
        showCardInfo();
    }


    private void buildItemList() {
        ListPanel dialog = (ListPanel) panels[28].getChild("E0");
        dialog.clear();
        for (int i = 0; i < teleportLabels.length; i++) {
            String text = teleportLabels[i];
            // Entry i unlocks once stat 23 reaches 8 * i; for example, a value of 17 gives 17 / 8
            // = 2, so entries 0 to 2 are selectable and entry 3 shows 24 in brackets. Locked
            // entries get command "-1" and grey text.
            if (player.getStat((byte) 23) / 8 < i) {
                text = text + "[" + i * 8 + strings[201];
            }
            TextButton button = new TextButton(text, 0, 0, dialog.bounds[2], 24);
            if (player.getStat((byte) 23) / 8 < i) {
                button.setTextColor(7829367);
                button.setCommand("-1");
            } else {
                button.setTextColor(16776960);
                button.setCommand(String.valueOf(i));
            }
            dialog.add(button);
        }
    }


    private void updateSoundLabels() {
        LabelWidget musicLabel = (LabelWidget) panels[14].getChild("P0");
        // P0 and P1 show sound settings 0 and 1, and L14 shows strings[138] or strings[139]
        // depending on vibrationEnabled.
        musicLabel.setText(String.valueOf(soundPlayer.getVolume(0)));
        LabelWidget volumeLabel = (LabelWidget) panels[14].getChild("P1");
        volumeLabel.setText(String.valueOf(soundPlayer.getVolume(1)));
        setComponentText(panels[14], "L14", vibrationEnabled ? strings[138] : strings[139], -1);
    }


    private void updateHeader() {
        // The counter is read from column 5 + actionType, so updateBonusLabel must set actionType
        // first; for example, actionType 3 reads column 8 and shows that value plus 1.
        setComponentText(panels[20], "H0", strings[10] + playerLevel + strings[11] + (saveRecords[SaveStore.flagsRecord][5 + actionType] + 1) + strings[12] + "\n" + strings[110], -1);
    }


    /**
     * Each row is an item id followed by a count. Category 16 items raise a "duanzao" dialog only
     * the first time they are held, then are added to the inventory. Item 111 adds its count to
     * stat 33 instead of the inventory. Category 14 items mark their card slot and raise a
     * "bianshen" dialog only when the slot was 0. Every entry also posts a notice to messageBox.
     */
    private static void applyItems(byte[][] items) {
        for (int i = 0; i < items.length; i++) {
            Item newItem = Item.create(itemTypes[items[i][0]], (short) items[i][1]);
            if (newItem.category == 16) {
                if (player.getInventoryItem(newItem.id) == null) {
                    showDialog(strings[120] + MathUtil.colorText(newItem.name, colorPalette[newItem.quality]) + strings[18], "duanzao," + newItem.id);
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
                if (saveRecords[SaveStore.settingsRecord][slot] == 0) {
                    saveRecords[SaveStore.settingsRecord][slot] = 1;
                    showDialog(strings[120] + MathUtil.colorText(newItem.name, colorPalette[newItem.quality]) + strings[25], "bianshen," + slot);
                }
            }
            messageBox.addMessage(createButton(newItem.count + "×" + newItem.name, colorPalette[newItem.quality], 2, Hud.icons[newItem.iconIndex], Hud.icons[newItem.iconIndex]), 35);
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
        ItemGrid grid = (ItemGrid) form.getChild("G0");
        if (null != grid) {
            for (int i = 0; i < (grid.cells.length / 10) * 10; i++) {
                grid.setCell(i, "", "", null, null, 0);
            }
        }
    }


    private void refreshMessage() {
        if (null != panels[gameState]) {
            // Copies the text of the button selected in panels[8] into L2 of the panel for the
            // current gameState.
            setComponentText(panels[gameState], "L2", getComponentText(panels[gameState], "B" + panels[8].state[12]), -1);
        }
    }


    /**
     * Only the visible page is filled: from pageSize * page up to that start plus visibleCount,
     * capped at items.length. For example, with pageSize 10, page 2, visibleCount 10 and 25 items,
     * rows 20 to 24 are filled. Items matching an equip slot get the highlight colour.
     */
    private void populateItemGrid(byte[][] items) {
        ItemGrid grid = (ItemGrid) panels[6].getChild("G0");
        byte slot = grid.state[12];
        grid.clear();
        grid.setCount((byte) (null == items ? 0 : items.length));
        if (null != items) {
            for (int i = grid.pageSize * grid.state[8]; i < (items.length >= grid.pageSize * grid.state[8] + grid.visibleCount ? grid.pageSize * grid.state[8] + grid.visibleCount : items.length); i++) {
                boolean equipped = false;
                for (int j = 0; j < player.equipSlots.length && null != player.inventory; j++) {
                    if (player.equipSlots[j] == items[i][0]) {
                        equipped = true;
                        break;
                    }
                }
                grid.addCell(String.valueOf(items[i][0]), "", Hud.icons[itemTypes[items[i][0]].iconIndex], Hud.icons[itemTypes[items[i][0]].iconIndex], equipped ? 65280 : -1);
            }
            // The selection is saved before clear() and restored, but clamped to the new count
            // minus one, so a shorter list cannot leave it past the end.
            grid.state[12] = (byte) (slot < grid.state[11] ? slot : grid.state[11] - 1);
            showItemDetail(items, 6);
            return;
        }
        setComponentText(panels[6], "L15", "", -1);
    }


    private void populateSaleGrid(Player hero) {
        ItemGrid grid = (ItemGrid) panels[29].getChild("G0");
        byte slot = grid.state[12];
        grid.clear();
        grid.setCount((byte) (null == hero.inventory ? 0 : hero.inventory.length));
        if (null != hero.inventory) {
            for (int i = grid.pageSize * grid.state[8]; i < (hero.inventory.length >= grid.pageSize * grid.state[8] + grid.visibleCount ? grid.pageSize * grid.state[8] + grid.visibleCount : hero.inventory.length); i++) {
                boolean equipped = false;
                for (int j = 0; j < player.equipSlots.length && null != player.inventory; j++) {
                    if (player.equipSlots[j] == hero.inventory[i][0]) {
                        equipped = true;
                        break;
                    }
                }
                grid.addCell(String.valueOf(hero.inventory[i][0]), "", Hud.icons[itemTypes[hero.inventory[i][0]].iconIndex], Hud.icons[itemTypes[hero.inventory[i][0]].iconIndex], equipped ? 65280 : -1);
            }
            grid.state[12] = (byte) (slot < grid.state[11] ? slot : grid.state[11] - 1);
            showListDetail(hero, 29);
            return;
        }
        setComponentText(panels[29], "L15", "", -1);
    }


    /**
     * The absolute row is pageSize * page + selection. The label reads as category:name, then
     * ×count unless tradeMode is 0, then the value in brackets, then the description on a new
     * line, coloured by quality.
     */
    private void showItemDetail(byte[][] items, int panelIndex) {
        if (null == items || null == panels[panelIndex]) {
            return;
        }
        ItemGrid grid = (ItemGrid) panels[panelIndex].getChild("G0");
        int index = grid.pageSize * grid.state[8] + grid.state[12];
        if (grid.state[12] >= 0 && items.length > index) {
            String description = categoryNames[itemTypes[items[index][0]].category] + ":" + itemTypes[items[index][0]].name + (tradeMode == 0 ? "" : "×" + items[index][1]) + "[" + itemTypes[items[index][0]].getLevel() + strings[16];
            setComponentText(panels[panelIndex], "L15", description + "\n" + itemTypes[items[index][0]].description, colorPalette[itemTypes[items[index][0]].quality]);
        } else {
            setComponentText(panels[panelIndex], "L15", "", -1);
        }
    }


    private void showListDetail(Player hero, int panelIndex) {
        showItemDetail(hero.inventory, panelIndex);
    }


    /**
     * recalculateStats runs before anything else. The grid child is found by name as "G" plus
     * gridId. The equip icons L17 onward on panels[9] are cleared for all but the last two equip
     * slots and then set again for equipped items found on the visible page.
     */
    private void populateGrid(int panelIndex, Player hero, int gridId) {
        hero.recalculateStats();
        if (null == hero.inventory) {
            return;
        }
        Form form;
        ItemGrid grid = (ItemGrid) (form = (Form) panels[panelIndex]).getChild("G" + gridId);
        byte slot = grid.state[12];
        grid.clear();
        grid.setCount((byte) hero.inventory.length);
        for (int i = 0; i < player.equipSlots.length - 2; i++) {
            setImage(panels[9], "L" + (17 + i), null);
        }
        if (null != hero.inventory) {
            for (int i = grid.pageSize * grid.state[8]; i < (hero.inventory.length >= grid.pageSize * grid.state[8] + grid.visibleCount ? grid.pageSize * grid.state[8] + grid.visibleCount : hero.inventory.length); i++) {
                boolean equipped = false;
                for (int j = 0; j < player.equipSlots.length && null != player.inventory; j++) {
                    if (player.equipSlots[j] == hero.inventory[i][0]) {
                        equipped = true;
                        if (j < player.equipSlots.length - 2) {
                            setImage(panels[9], "L" + (17 + j), Hud.icons[itemTypes[player.equipSlots[j]].iconIndex]);
                        }
                        break;
                    }
                }
                // Item 74 is always highlighted as equipped, whatever the equip slots hold.
                if (hero.inventory[i][0] == 74) {
                    equipped = true;
                }
                grid.addCell(String.valueOf(hero.inventory[i][0]), "", Hud.icons[itemTypes[hero.inventory[i][0]].iconIndex], Hud.icons[itemTypes[hero.inventory[i][0]].iconIndex], equipped ? 65280 : -1);
            }
            grid.state[12] = (byte) (slot < grid.state[11] ? slot : grid.state[11] - 1);
            // The detail label is refreshed through showInventoryItemInfo with the shared player and the
            // same grid id.
            showInventoryItemInfo(panelIndex, player, gridId);
            return;
        }
        setComponentText(form, "L15", "", -1);
    }


    //绘制装备信息

    private void showInventoryItemInfo(int panelIndex, Player owner, int gridIndex) {

        // Grid children are named "G" plus the grid index, so gridIndex 2 looks up "G2".
        ItemGrid grid = (ItemGrid)panels[panelIndex].getChild("G" + gridIndex);

        Item item = null;

        if (null == owner.inventory)return;
        // Returns when state[11] is zero or below; otherwise state[12] indexes the entry that
        // holds the item type id.
        if(grid.state[11] <= 0)return;
        int typeId = MathUtil.toInt(grid.entries[grid.state[12]]);


        item = Player.findItemByType(owner.getInventory(),typeId);

        boolean isEquipped = false;
        for(int j=0;j<player.equipSlots.length; j++){
            if(null == player.inventory)break;
            if(player.equipSlots[j] == item.id){
                isEquipped = true;
                // Only on panel 9, and only for slots other than the last two, slot j also writes
                // label L(17+j); slot 0 writes L17.
                if(j < player.equipSlots.length-2 && player.equipSlots[j] != -1 && panelIndex == 9){

                    setText(panels[9],"L"+(17+j),TextData.equipNames[(Game.itemTypes[player.equipSlots[j]]).slotIndex]);
                }
                // Redraws the selected entry with its own icon, value and tag, but with empty text
                // and colour 65280.
                grid.setCell(grid.state[12],grid.getCellId(grid.state[12]),"",grid.getCellImage(grid.state[12]),grid.getCellActiveImage(grid.state[12]),65280);
                break;
            }
        }
        if(item.id == 74){//类型 74 的物品同样标记为已装备
            isEquipped = true;

            grid.setCell(grid.state[12],grid.getCellId(grid.state[12]),"",grid.getCellImage(grid.state[12]),grid.getCellActiveImage(grid.state[12]),65280);

        }
        // Builds the text as category:name×count[grade followed by strings[16] and the equipped
        // mark, then a newline and the description.
        String info = categoryNames[item.category]
               + ":" + item.name
               + "×" + item.count
               + "[" + item.getLevel()
               + strings[16]
               + ((isEquipped)?"已装备":"")
               + "\n"
               + item.description;
        setComponentText(panels[panelIndex],"L15",info,colorPalette[item.quality]);
    }

/**
 * 设置购买指定物品的数量
 */
    private void prepareBuyAmount() {
        if (shopGoods == null) {
            showInfo(strings[26]);
            return;
        }
        Item template = null;
        ItemGrid shopListForm = (ItemGrid) panels[6].getChild("G0");
        int typeId = MathUtil.toInt(shopListForm.entries[shopListForm.state[12]]);
        // The template copy supplies maxStack and price, and typeId indexes the template array
        // directly.
        template = Item.copy(itemTypes[typeId]);
        maxQuantity = template.maxStack;
        if (maxQuantity <= 0) {
            showInfo("已是最大数量！");
            return;
        }
        // Whatever the player already holds of this type comes off the cap: maxStack 99 with 40
        // held leaves 59.
        if (null != player.getInventory() && null != Player.findItemByType(player.getInventory(), typeId)) {
            short itemId = Player.findItemByType(player.getInventory(), typeId).id;
            Item held = Player.findItemByType(player.getInventory(), itemId);
            maxQuantity -= held.count;
            if (maxQuantity <= 0) {
                showInfo("已是最大数量！");
                return;
            }
        }

        int price =template.basePrice;

        // Caps the amount by what stat 0x21 can pay at pricePercent of the price: a price of 50 at
        // 100 percent with a stat of 230 allows 230/50 = 4.
        maxQuantity = maxQuantity > player.getStat((byte) 0x21) / (price * pricePercent / 100) ? player.getStat((byte) 0x21) / (price * pricePercent / 100) : maxQuantity;

        if (maxQuantity <= 0) {
            // When nothing is affordable, a confirm prompt replaces the amount panel.
            showDialog(strings[28] + "现在进入点播秘籍界面？", strings[221]);
            return;
        }

        // Buying starts at one unit.
        quantity = 1;

        if (maxQuantity != 0) {
            pushState(11);
            setComponentText(panels[11], "T0", String.valueOf(quantity), -1);
            setComponentText(panels[11], "L12", strings[31] + maxQuantity + "]", -1);
        }else {
            showInfo(strings[32]);
        }

    }

    private void prepareSellAmount() {

        Item held = null;
        if(null == player.getInventory()){
            showInfo(strings[29]);
            return;
        }
        ItemGrid saleGrid = (ItemGrid) panels[29].getChild("G0");
        int typeId = MathUtil.toInt(saleGrid.entries[saleGrid.state[12]]);
        held = Player.findItemByType(player.getInventory(), typeId);
        if(null == held){
            return;
        }
        // A zero price marks an item that cannot be sold.
        if (held.basePrice == 0) {
            showInfo(strings[215]);
            return;
        }

        boolean worn = false;
        // If the type sits in any equip slot, one unit must stay, so a single worn item is refused
        // and a larger stack holds one back.
        for(int j=0;j<player.equipSlots.length; j++){
            if(null == player.inventory)break;
            if(player.equipSlots[j] == held.id){
                if(held.count <= 1){
                    showInfo(strings[30]);
                    return ;
                }else{
                    worn = true;
                }

            }
        }
        // For example, 5 held with one worn gives a maximum of 4.
        maxQuantity = held.count + ((worn)?-1:0);

        // Selling starts at the whole allowed amount.
        quantity = maxQuantity;

        if (maxQuantity != 0) {
            pushState(11);
            setComponentText(panels[11], "T0", String.valueOf(quantity), -1);
            setComponentText(panels[11], "L12", strings[31] + maxQuantity + "]", -1);
        }else {
            showInfo(strings[32]);
        }

    }

        /**
 * 检查关键类是否存在，或运行时总内存是否为 8000000
 * @return boolean
 */
    private static boolean hasRequiredClasses(){
        // texts[68] holds comma-separated class names, and the first one that loads makes the
        // later ones skip the lookup.
        Vector cla = MathUtil.split(strings[68],',');
        boolean cl = false;
        for(int i=0;i<cla.size();i++){
            try{
                if(!cl){
                    if(Class.forName((String)cla.elementAt(i)) != null){
                        cl = true;

                    }
                }

            }catch(ClassNotFoundException cf){

            }
        }
        // When no class loads, a total runtime memory of exactly 8000000 bytes also counts as a
        // pass.
        if(!cl && Runtime.getRuntime().totalMemory() == 8000000L){
            cl = true;
        }

        return cl;
    }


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
                        stepBack();
                    } else if (pendingCommand.equals(strings[39])) {
                        activeQuest.state = 0;
                        activeQuest = null;
                        player.setStat((byte) 13, -1);
                        pendingCommand = "";
                    } else if (pendingCommand.equals(strings[40])) {
                        stepBack();
                    } else if (pendingCommand.equals(strings[41])) {
                        stepBack();
                    } else if (pendingCommand.equals("\u66f4\u591a\u6e38\u620f")) {
                        connection.exit();
                    } else if (pendingCommand.equals(strings[226])) {
                        popState();
                    } else if (pendingCommand.equals(strings[223]))
                        missingMaterialIndex = 0;
                    popState();
                } else if (pendingCommand.equals(strings[42])) {
                    popState();
                    activeQuest.state = 0;
                    // sameMap becomes 1 when the current map code equals the map part of
                    // returnCode; with "004&25,8", indexOf('&') is 3 and the compared
                    // prefix is "004".
                    int sameMap = 0;
                    String mapCode;
                    if ((mapCode = tileMap.getIndexText()).equals(returnCode.substring(0, returnCode.indexOf('&'))))
                        sameMap = 1;
                    if (activeQuest.acceptItems.length > 0) {
                        // Each reward row is {item id, count}. If the id is in an equip slot and
                        // the held count is at most the reward count, one fewer is granted.
                        // Example: reward {7,3} with item 7 equipped and 2 held adds 2.
                        for (int row = 0; row < activeQuest.acceptItems.length; ++row) {
                            int equipped = 0;
                            // The null check on player.inventory is in the loop condition, so with
                            // no inventory the scan stops and the full reward count is granted.
                            for (int slot = 0; slot < player.equipSlots.length && null != player.inventory; ++slot) {
                                if (player.equipSlots[slot] == activeQuest.acceptItems[row][0]) {
                                    equipped = 1;
                                    break;
                                }
                            }
                            if (equipped != 0 && player.getInventoryItem(activeQuest.acceptItems[row][0]).count <= activeQuest.acceptItems[row][1])
                                player.removeItem(activeQuest.acceptItems[row][0], activeQuest.acceptItems[row][1] - 1);
                            else
                                player.removeItem(activeQuest.acceptItems[row][0], activeQuest.acceptItems[row][1]);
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
                    if (!tileMap.isTown && sameMap == 0) {
                        if (stateDepth == 3)
                            popState();
                        lastEventTime = System.currentTimeMillis();
                    }
                } else if (pendingCommand.equals(strings[37])) {
                    // Swaps the equipped item. The cost in swapCost comes off stat 33, and the
                    // old item in equip slot 0 goes back to the inventory before the slot is
                    // overwritten; the reverse order would lose the old id.
                    popState();
                    player.setStat((byte) 33, player.getStat((byte) 33) - swapCost);
                    Item item = this.currentItem;
                    player.removeItem((short) player.equipSlots[0], 1);
                    player.equipSlots[0] = item.id;
                    player.addItem(item, 2);
                    showUpgrade(item);
                    player.useItem(item.id, true);
                    saveItems();
                    savePlayer();
                } else if (pendingCommand.equals(strings[38])) {
                    stepBack();
                    // Stores the return point as map code plus tile coordinates: pixel stats 25
                    // and 26 are divided by the tile size before concatenation. For example, x 400
                    // with a tileWidth of 16 gives tile 25.
                    returnCode = tileMap.getIndexText() + "&" + player.getStat((byte) 25) / TileMap.tileWidth + ","
                            + player.getStat((byte) 26) / TileMap.tileHeight;
                    travelToCell(activeQuest.targetCode);
                } else if (pendingCommand.equals(strings[39])) {
                    popState();
                    // Accepting sets stat 13 to the quest level. The follow-up command is queued
                    // only when it has the map&position form with an '&'.
                    player.setStat((byte) 13, activeQuest.stage);
                    activeQuest.accept();
                    if (activeQuest.acceptText.indexOf("&") > -1)
                        startScript(activeQuest.acceptText);
                } else if (pendingCommand.equals(strings[40])) {
                    travelToCell(getDefaultCode());
                } else if (pendingCommand.equals(strings[41])) {
                    travelToCell(footerText);
                } else if (pendingCommand.equals(strings[126])) {
                    soundPlayer.stop(0);
                    loadGame(true);
                } else if (pendingCommand.equals("\u66f4\u591a\u6e38\u620f")) {
                    connection.exit();
                } else if (pendingCommand.equals("buy")) {
                    popState();
                    prepareBuyAmount();
                } else if (pendingCommand.equals("sale")) {
                    popState();
                    prepareSellAmount();
                } else if (pendingCommand.equals(strings[222])) {
                    popState();
                    // Opens state 15 preselected: state 15 adds 2 to values[12] to pick a
                    // menuTable row, so 4 selects row 6, 5 row 7 and 7 row 9.
                    pushState(15);
                    panels[15].state[12] = 4;
                } else if (pendingCommand.equals(strings[221])) {
                    popState();
                    pushState(15);
                    panels[15].state[12] = 5;
                } else if (pendingCommand.equals(strings[220])) {
                    popState();
                    pushState(15);
                    panels[15].state[12] = 7;
                } else if (pendingCommand.equals(strings[63])) {
                    popState();
                    pushState(15);
                    panels[15].state[12] = 7;
                } else if (pendingCommand.equals(strings[225])) {
                    popState();
                    pushState(30);
                    panels[30].state[12] = 1;
                } else if (pendingCommand.equals(strings[223])) {
                    popState();
                    openShop(shopStock);
                } else if (pendingCommand.equals(strings[224])) {
                    // Looks up item 98 in the inventory. If it is held, one is consumed and the
                    // quest target is applied; otherwise a dialog tagged strings[63] leads into
                    // state 15 with row 9.
                    Item stone = Player.findItemByType(player.getInventory(), 98);
                    if (null == stone) {
                        showDialog("\u6ca1\u6709^3FF0000\u4f20\u9001\u77f3\uff0c\u662f\u5426\u73b0\u5728\u8fdb\u5165\u70b9\u64ad\u79d8\u7c4d\u754c\u9762\uff1f", strings[63]);
                    } else {
                        player.consumeItem(stone.id);
                        travelToCell(activeQuest.targetCode);
                    }
                } else if (pendingCommand.equals(strings[227])) {
                    popState();
                    // Reopens crafting on the inventory copy of whatever item occupies equip slot
                    // 0.
                    craftTarget = Player.findItemByType(player.getInventory(), player.equipSlots[0]);
                    pushState(17);
                    showUpgrade(craftTarget);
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
                    int itemIndex = MathUtil.toInt(pendingCommand.substring(pendingCommand.indexOf(",") + 1));
                    pushState(17);
                    craftTarget = Item.copy(itemTypes[itemIndex]);
                    showUpgrade(craftTarget);
                } else if (pendingCommand.indexOf("bianshen,") > -1) {
                    // "bianshen,N" opens the state 31 card list built from index N.
                    popState();
                    int selection = MathUtil.toInt(pendingCommand.substring(pendingCommand.indexOf(",") + 1));
                    pushState(31);
                    buildCardList(selection);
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
                // dialogMode and a unit is selected, that unit's stat 30 picks the next screen: 2
                // or 6 opens 12, 5 opens 18, and 7 opens 28 with an item list.
                if (command.endsWith("R")) {
                    popState();
                    tryAcceptQuest();
                    if (null != activeQuest && activeQuest.type == 3 && activeQuest.isOngoing() && focusedUnit != null && focusedUnit.getStat((byte) 0) == activeQuest.targetId)
                        activeQuest.advance();
                    if (!tryCompleteQuest() && dialogMode == 0 && null != focusedUnit)
                        if (focusedUnit.getStat((byte) 30) == 2)
                            pushState(12);
                        else if (focusedUnit.getStat((byte) 30) == 5)
                            pushState(18);
                        else if (focusedUnit.getStat((byte) 30) == 6)
                            pushState(12);
                        else if (focusedUnit.getStat((byte) 30) == 7) {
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
                    // With quests listed, back also hands the selected unit to
                    // interactWith after closing.
                    if (null != listedQuests) {
                        popState();
                        interactWith(focusedUnit);
                        break;
                    }
                    popState();
                    break;
                }
                Quest quest;
                // The quest comes from listedQuests at the list's selected index. It is refused when
                // its level differs from questStage and it is either above questStage or still
                // locked. With questStage 3: level 3 passes, level 2 passes only if unlocked,
                // and level 5 is refused.
                if ((quest = questList[listedQuests[panels[5].getChild("E0").state[12]]]).stage != questStage
                        && (quest.stage >= questStage || !quest.unlocked)) {
                    showInfo("\u4efb\u52a1\u6ca1\u6709\u5f00\u542f\uff01");
                    break;
                }
                // When the first value of the state row in saveRecords is 1, the quest starts
                // straight away and stat 13 takes its level. Otherwise canAccept decides, and if
                // that fails the row-0 menuTable action is requested.
                if (saveRecords[SaveStore.flagsRecord][0] == 1) {
                    popState();
                    activeQuest = quest;
                    player.setStat((byte) 13, activeQuest.stage);
                    startDialog(quest);
                    break;
                }
                if (quest.canAccept()) {
                    popState();
                    activeQuest = quest;
                    startDialog(quest);
                    break;
                }
                requestAction(menuTable[0][2], (byte) 0, (byte) MathUtil.toInt(menuTable[0][3]), (byte) MathUtil.toInt(menuTable[0][4]));
                break;
            }
            case 6:
                if (command.endsWith("R")) {
                    // Cancel clears the form and resets actionType and shopGoods, so a later purchase
                    // starts from nothing.
                    clearForm((Form) panels[6]);
                    popState();
                    updateHeaderBar();
                    missingMaterialIndex = 0;
                    shopGoods = null;
                } else
                    prepareBuyAmount();
                break;
            case 8:
                // Labels are matched by equality in order. Any command containing 'R' that matched
                // no earlier entry closes the menu, so the entries after it are reached only by
                // labels without an 'R'.
                if (command.equals(strings[46])) {
                    openBag();
                } else if (command.equals(strings[47])) {
                    showQuestInfo(activeQuest);
                } else if (command.equals(strings[49])) {
                    pushState(14);
                    updateSoundLabels();
                } else if (command.equals(strings[50])) {
                    showDialog("\u662f\u5426\u8fd4\u56de\u6e38\u620f\u4e3b\u83dc\u5355\uff1f", "mm");
                } else if (command.equals(strings[51])) {
                    pushState(19);
                } else if (command.indexOf("R") > -1) {
                    soundPlayer.play(0);
                    popState();
                } else if (command.equals(strings[187])) {
                    pushState(30);
                    panels[30].state[12] = 1;
                } else if (command.equals(strings[188])) {
                    pushState(31);
                    buildCardList(0);
                } else if (command.equals(strings[207]))
                    openShop(shopStock);
                break;
            case 9: {
                if (command.endsWith("R")) {
                    savePlayer();
                    popState();
                    updateSkillButtons();
                    refreshSkills();
                    refreshHealthQuickItem();
                    break;
                }
                int itemIndex;
                // A command that does not parse (-1) is ignored.
                if ((itemIndex = MathUtil.toInt(command)) == -1)
                    break;
                // Items of kind 12 move the player: params rows 0 and 1 hold the target x and y,
                // and row 2 the map number. A map number of -1 means the active quest's target,
                // allowed only while the quest is in progress and after the item is consumed.
                if (itemTypes[itemIndex].category == 12) {
                    short targetX = itemTypes[itemIndex].effects[0][2];
                    short targetY = itemTypes[itemIndex].effects[1][2];
                    short mapNumber;
                    if ((mapNumber = itemTypes[itemIndex].effects[2][2]) == -1) {
                        if (null == activeQuest) {
                            showInfo("\u6ca1\u6709\u4efb\u52a1\uff0c\u65e0\u6cd5\u4f7f\u7528" + MathUtil.colorText(itemTypes[itemIndex].name, colorPalette[itemTypes[itemIndex].quality]));
                            break;
                        }
                        if (!activeQuest.isInProgress()) {
                            showInfo("\u4efb\u52a1\u5b8c\u6210\uff0c\u65e0\u6cd5\u4f7f\u7528" + MathUtil.colorText(itemTypes[itemIndex].name, colorPalette[itemTypes[itemIndex].quality]));
                            break;
                        }
                        if (player.consumeItem(itemIndex) >= 0)
                            travelToCell(activeQuest.targetCode);
                        else
                            showInfo("\u6761\u4ef6\u4e0d\u6ee1\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528");
                    }
                    else if (player.consumeItem(itemIndex) >= 0) {
                        popState();
                        String padded;
                        // the map code is the last three characters of the padded number
                        String mapCode = (padded = strings[148] + mapNumber).substring(padded.length() - 3);
                        // Builds the same map&x,y form as returnCode. Only the last three
                        // characters are kept, so a map number of 123 yields "123&x,y".
                        travelToCell(mapCode + "&" + targetX + "," + targetY);
                    } else
                        showInfo("\u6761\u4ef6\u4e0d\u6ee1\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528");
                } else if (itemTypes[itemIndex].category == 16) {
                    // Kind 16 items open crafting on a copy of the item type.
                    craftTarget = Item.copy(itemTypes[itemIndex]);
                    if (null != craftTarget) {
                        pushState(17);
                        showUpgrade(craftTarget);
                    }
                } else {
                    int result;
                    // Any other item is used directly: a positive result redraws the state 9 grid,
                    // zero shows the item's detail, and a negative result changes nothing.
                    if ((result = player.useItem(itemIndex, true)) > 0) {
                        populateGrid(9, player, 0);
                    } else if (result == 0) {
                        showInventoryItemInfo(9, player, 0);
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
                    KeyInputTracker.newPress = true;
                    KeyInputTracker.keyMask = 32;
                    handleQuantityInput();
                }
                break;
            case 12:
                if (command.equals(strings[13])) {
                    // Starts a level with the selected unit's inventory codes.
                    openShop(focusedUnit.inventory);
                } else if (command.equals(strings[14])) {
                    tradeMode = 1;
                    pushState(29);
                    // Shows the icon of item type 111 in slot L16 of panel 29 before filling the
                    // hero grid.
                    setImage(panels[29], "L16", Hud.icons[itemTypes[111].iconIndex]);
                    populateSaleGrid(player);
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
                        refreshQuestPanels();
                    }
                } else {
                    popState();
                    requestAction("", (byte) 1, (byte) MathUtil.toInt(menuTable[1][3]), (byte) MathUtil.toInt(menuTable[1][4]));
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
                    vibrationEnabled = true;
                else if (command.equals(strings[139]))
                    vibrationEnabled = false;
                updateSoundLabels();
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
                if ((row = (byte) (panels[15].state[12] + 2)) >= 0 && row < menuTable.length) {
                    byte b11 = (byte) MathUtil.toInt(menuTable[row][3]);
                    byte b12 = (byte) MathUtil.toInt(menuTable[row][4]);
                    switch (row) {
                        case 2:
                            // Row 2 is refused once the state row's second value reaches 64.
                            // Otherwise twice that value is prefixed to the command, so 5 gives
                            // "10" followed by the row's text.
                            if (saveRecords[SaveStore.flagsRecord][1] >= 64)
                                showInfo(strings[52]);
                            else
                                requestAction((saveRecords[SaveStore.flagsRecord][1] * 2) + menuTable[row][2], row, b11, b12);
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
                            for (int slot = 0; slot < saveRecords[SaveStore.settingsRecord].length; ++slot) {
                                if (saveRecords[SaveStore.settingsRecord][slot] == 0) {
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
                KeyInputTracker.keyMask = 0;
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
                requestAction(menuTable[0][2], (byte) 0, (byte) MathUtil.toInt(menuTable[0][3]), (byte) MathUtil.toInt(menuTable[0][4]));
                break;
            case 17: {
                if (command.endsWith("R")) {
                    this.currentItem = null;
                    craftTarget = null;
                    popState();
                    break;
                }
                int missing;
                // tryUpgrade returns -1 when the level requirement in requirements[0][2] is unmet,
                // 1-based material index N when material N is short, and 0 on success.
                if ((missing = tryUpgrade(player, this.currentItem)) == -1) {
                    showInfo(this.currentItem.requirements[0][2] + "\u7ea7\u624d\u53ef\u4ee5\u953b\u9020\u3002");
                    break;
                }
                if (missing > 0) {
                    String materialName = itemTypes[this.currentItem.materials[missing - 1][0]].name;
                    // A missing material with id 111 offers the strings[221] path, which opens
                    // state 15 with row 7.
                    if (itemTypes[this.currentItem.materials[missing - 1][0]].id == 111) {
                        showDialog(MathUtil.colorText(materialName, colorPalette[itemTypes[this.currentItem.materials[missing - 1][0]].quality]) + "\u4e0d\u8db3\uff0c\u73b0\u5728\u8fdb\u5165\u70b9\u64ad\u79d8\u7c4d\u754c\u9762\uff1f", strings[221]);
                        break;
                    }
                    // Otherwise the material's position in shopStock is stored. When it is found,
                    // confirming the strings[223] dialog starts a level with shopStock.
                    missingMaterialIndex = (byte) MathUtil.indexOf(this.currentItem.materials[missing - 1][0], shopStock, 0);
                    if (missingMaterialIndex > -1)
                        showDialog(MathUtil.colorText(materialName, colorPalette[itemTypes[this.currentItem.materials[missing - 1][0]].quality]) + "\u4e0d\u8db3\uff0c\u73b0\u5728\u8fdb\u5165\u968f\u8eab\u5546\u5e97\u754c\u9762\uff1f", strings[223]);
                    else
                        showInfo(MathUtil.colorText(materialName, colorPalette[itemTypes[this.currentItem.materials[missing - 1][0]].quality]) + "\u4e0d\u8db3!");
                    break;
                }
                // The success message names craftTarget; the result is then saved.
                showInfo(MathUtil.colorText(craftTarget.name, colorPalette[craftTarget.quality]) + "\u5408\u6210\u5e76\u88c5\u5907\u6210\u529f\uff01");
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
                startCgScene();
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
                    if (saveRecords[SaveStore.playerRecord][0] == -1) {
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
                    if (tileMap == null) {
                        loadGame(false);
                    } else {
                        popState();
                        soundPlayer.load(tileMap.musicPath.replace('\\', '/'), -1, 0);
                        soundPlayer.play(0);
                        pushState(3);
                    }
                } else if (command.equals(strings[49])) {
                    pushState(14);
                    updateSoundLabels();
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
                if ((hintIndex = MathUtil.toInt(command)) > -1) {
                    setPendingCommandText(teleportTargets[hintIndex]);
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
                prepareSellAmount();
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
                    updateSkillButtons();
                    break;
                }
                int cellIndex = MathUtil.toInt(command);
                byte unlockResult;
                // The flat index maps to row index / columns and column index % columns; with 4
                // columns, index 9 is [2][1].
                if ((unlockResult = talentCells[cellIndex / TalentCell.COLS][cellIndex % TalentCell.COLS].tryUnlock(talentCells)) == 1)
                    break;
                if (unlockResult == 2) {
                    showInfo(talentCells[cellIndex / TalentCell.COLS][cellIndex % TalentCell.COLS].name + strings[189]);
                    break;
                }
                if (unlockResult == -2) {
                    showInfo(strings[190] + strings[191]);
                    break;
                }
                showInfo(talentCells[cellIndex / TalentCell.COLS][cellIndex % TalentCell.COLS].getHint(talentCells) + strings[191]);
                break;
            }
            case 31: {
                if (command.endsWith("R")) {
                    popState();
                    break;
                }
                // Skills are refused on safe-zone maps.
                if (tileMap.isTown) {
                    showInfo("\u975e\u6218\u6597\u573a\u666f\uff0c\u4f7f\u7528\u5931\u8d25\uff01");
                    break;
                }
                int colon;
                if ((colon = command.indexOf(58)) > -1)
                    command = command.substring(colon + 1);
                int cardId;
                // The card is usable only when its flag in the card row of saveRecords is 1, and
                // that slot is found by subtracting itemIdBase.
                if ((cardId = MathUtil.toInt(command)) != -1 && saveRecords[SaveStore.settingsRecord][cardId - itemIdBase] == 1) {
                    String cardName = itemTypes[cardId].name;
                    player.recalculateStats();
                    int result;
                    // Stats are recalculated before use. A use result of 0 or more gives 1 +
                    // result > 0 and the strings[112] message; a negative result gives
                    // strings[113].
                    showInfo((result = 1 + itemTypes[cardId].apply(player)) > 0
                            ? MathUtil.colorText(cardName, 16711680) + strings[112]
                            : MathUtil.colorText(cardName, 16711680) + strings[113]);
                    // The hero takes the card's form (rebuilt from stat 34, as endScript does):
                    // recalculateStats keeps applying it, and initPlayerForMap keeps it on field maps.
                    if (result > 0) {
                        player.formCardId = (short) cardId;
                        player.reloadModel(true, true);
                    }
                    break;
                }
                if (cardId != -1)
                    showInfo(MathUtil.colorText(itemTypes[cardId].name, 16711680) + strings[204]);
                break;
            }
            default:
                break;
        }

        // Clears the key flags so the key that produced this command is not handled again.
        KeyInputTracker.newPress = false;
        KeyInputTracker.repeatPress = false;
        KeyInputTracker.keyMask = 0;
    }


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
        int levelDiff = attacker.getStat((byte) 23) - defender.getStat((byte) 23);
        int attack = attacker.getStat((byte) 5);
        int defense = Formula.defenseOf(defender.getStat((byte) 8));

        boolean isCriticalHit = false;
        // 伤害计算
        int damage = Formula.damage(attack, defense, levelDiff, attackType, attacker.getStat((byte) 19));
        // attackType 3, 4 and 5 map to element slots 0, 1 and 2, and each reads the matching value
        // of the attacker's stat 29 array.
        if (attackType >= 3 && attackType <= 5) {
            // 属性攻击时伤害添加属性补正
            damage = Formula.elementDamage(attackType - 3, damage, attacker.getStatValues((byte) 29)[attackType - 3], attacker.getStat((byte) 19));
        }
        // 命中判定
        int rand = MathUtil.abs(MathUtil.random(100));
        // A roll above hitChance misses, unless the defender's stat 19 is 2, which is always hit.
        // Example: with hitChance 85, a roll of 90 misses and a roll of 85 hits.
        if (rand > Formula.hitChance(attacker.getStat((byte) 6), levelDiff) &&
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
        rand = MathUtil.abs(MathUtil.random(100));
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
            tileMap.flash(new int[]{16777215}, 1);
            vibrate(50);
            tileMap.camera.shake();
        }

        // The branch depends on the defender's stat 19. In the 0 case, the defender's comboCount
        // is zeroed and the attacker's stat 31 drops by Formula.bonuses[reflectIndex] percent of damage.
        if (defender.getStat((byte) 19) == 0) {
            defender.comboCount = 0;
            attacker.setStat(
                (byte) 31, attacker.getStat((byte) 31) - damage * Formula.bonuses[Formula.reflectIndex] / 100);
        } else {
            // 攻击方体力不足35%时的伤害补正
            if (attacker.getStat((byte) 31) <= attacker.getStat((byte) 2) * 35 / 100) {
                // Example: a bonuses[lowHpIndex] of 20 turns 50 damage into 60 while the attacker's
                // stat 31 is at most 35% of stat 2.
                damage += damage * Formula.bonuses[Formula.lowHpIndex] / 100;
            }
            // comboCount counts consecutive hits. updateGame clears the player's count once
            // framesSinceHit passes hitResetDelay, and the red text shows the player's count near the
            // camera.
            attacker.comboCount++;
            messageBox.addFloatingText(player.comboCount + "", 16711680, 2,
                viewX + tileMap.camera.offsetX - 24, 40 + viewY, viewX + tileMap.camera.offsetX - 24,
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
            refreshHealthQuickItem();
            refreshSkills();
        }
        // Zeroing framesSinceHit restarts the hitResetDelay window, so hits within it keep adding to
        // comboCount.
        framesSinceHit = 0;
        // Damage is subtracted after any critical or low-stat boost, and stat 31 may go below
        // zero; the check further down treats zero or less as defeat.
        defender.setStat(
            (byte) 31, defender.getStat((byte) 31) - damage);

        // Panel 3 shows stat 31 as a percentage of stat 2: for a defender with stat 19 of 1 it
        // reads focusedUnit, otherwise the player plus 1. Example: 45 of 150 gives 30, shown as
        // 31 for the player.
        if (defender.getStat((byte) 19) == 1) {
            setComponentText(
                panels[3], "P3",
                (focusedUnit.getStat((byte) 31) * 100 / focusedUnit.getStat((byte) 2)) + "",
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
            tileMap.camera.shake();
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

        // The hit effect copies effectTemplates[1], or effectTemplates[2] on a critical. It is centred on the
        // defender and lowered by a sixteenth of stat 27, and its slot is 0 when the attacker's
        // stat 4 is 3 and 1 otherwise.
        Movement effect;
        (effect = effectTemplates[1 +
            (isCriticalHit ? 1 : 0)].copy()).posX = -viewport.getOrigin()[0] +
            viewX + defender.getStat((byte) 25);
        effect.posY = -viewport.getOrigin()[1] +
            viewY + defender.getStat((byte) 26) -
            defender.getStat((byte) 1) / 2 +
            defender.getStat((byte) 27) / 16;
        effect.slot = attacker.getStat((byte) 4) == 3 ? 0 : 1;
        activeEffects.addElement(effect);
    }


    /**
     * Settles a defeated target. It queues the target's loot chest, counts progress for a kind 0
     * quest by the target's stat 0, resets the target through resetNpc and awards experience.
     * updateGame calls it when the target's stat 12 reads 5.
     */
    private void settleDefeat(Player attacker, Player target) {
        dropLootChest(target);
        if (null != activeQuest && activeQuest.type == 0) {
            activeQuest.progress((byte) 0, target.getStat((byte) 0), "");
            refreshQuestPanels();
        }
        resetNpc(target);
        // 类型为8的对象不给予经验值
        if (target.getStat((byte) 30) != 8) {
            // Experience is baseExp of the target's stats 16, 23 and 30, scaled by the level gap
            // and then multiplied by saveRecords[SaveStore.flagsRecord][1]. Example: 12 scaled to 10 with a
            // multiplier of 2 gives 20.
            int delta = attacker.getStat((byte) 23) - target.getStat((byte) 23);
            gainExperience(attacker, Formula.scaleExp(Formula.baseExp(target.getStat((byte) 16), target.getStat((byte) 23), target.getStat((byte) 30)), delta) *
                saveRecords[SaveStore.flagsRecord][1]);
        }
    }


    /**
     * Collects flat bonuses from an item's effects into six slots: effect 3 goes to slot 0, 2 to
     * slot 1, 5 to slot 2, 7 to slot 3 and 8 to slot 4, and slot 5 is never written. A null item
     * gives all zeros, and a later effect of the same kind overwrites an earlier one.
     */
    private static int[] readItemBonuses(Item item) {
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
            // Every level also adds one point to both TalentCell counters.
            TalentCell.totalPoints++;
            TalentCell.freePoints++;

            // The level-up effect is placed at the global player, not at unit.
            Movement effect;
            (effect = effectTemplates[3].copy()).posX = -viewport.getOrigin()[0] +
                viewX + player.getStat((byte) 25);
            effect.posY = -viewport.getOrigin()[1] +
                viewY + player.getStat((byte) 26);
            effect.slot = 0;
            activeEffects.addElement(effect);
        }

        // The prompt appears for levels below 5 and for every fifth level. Any level-up then calls
        // recalculateStats and afterwards refills stat 31 to stat 2 and stat 32 to stat 3.
        if (levelUp) {
            if (unit.getStat(
                (byte) 23) < 5 ||
                unit.getStat(
                    (byte) 23) % 5 == 0) {
                showDialog(
                    "获得经脉点数，是否立即配置经脉心法？",
                    strings[225]);
            }
            unit.recalculateStats();
            unit.setStat((byte) 31, unit.getStat((byte) 2));
            unit.setStat((byte) 32, unit.getStat((byte) 3));
        }
        // Player info is refreshed on every call, whether or not a level was gained.
        updatePlayerStats();
        return levelUp;
    }


    /**
     * 敌方被击败时生成装有掉落道具的宝箱
     *
     * @param defeated 被击败的角色
     */
    private void dropLootChest(Player defeated) {
        // Only a unit whose stat 19 is 1 leaves a chest. The chest is a copy of that unit, renamed
        // strings[74], with an empty inventory, the effectTemplates[0] mover and the box id from
        // mapData's boxid entry.
        if (defeated.getStat((byte) 19) == 1) {
            // One roll is shared by every drop check for this chest, so each item's rollDrop
            // compares against the same number.
            int roll = MathUtil.randomRange(0, 1000);
            Player copy;
            (copy = defeated.copy()).name = strings[74];
            copy.inventory = null;
            copy.mover = effectTemplates[0].copy();
            copy.setStat(
                (byte) 0, MathUtil.toInt(MathUtil.findValue(mapData, "boxid")));
            copy.setStat((byte) 1, 27);
            copy.setStat((byte) 30, 4);
            copy.setStat((byte) 9, 0);
            copy.setStat((byte) 12, 0);
            copy.resetAction();
            if (null != defeated.inventory) {
                for (int i = 0; i < defeated.inventory.length; i++) {
                    // Entries whose item index falls outside itemTypes are skipped. In the switch,
                    // break leads to the addItem below and continue skips the entry.
                    if (0 <= defeated.inventory[i][0] &&
                        defeated.inventory[i][0] < itemTypes.length) {
                        switch (itemTypes[defeated.inventory[i][0]].category) {
                            // Type 11 drops only while a kind 1 quest targets exactly this item
                            // and is not complete, and the roll passes.
                            case 11:
                                if (null != activeQuest &&
                                    activeQuest.type == 1 &&
                                    activeQuest.targetId == defeated.inventory[i][0] &&
                                    !activeQuest.isComplete() &&
                                    itemTypes[defeated.inventory[i][0]].rollDrop(
                                        roll, currentStage)) {
                                    break;
                                }
                                continue;
                            case 14:
                                {
                                    // Type 14 drops only while its quest flag is still 0 and the
                                    // roll passes.
                                    int flagIndex = itemTypes[defeated.inventory[i][0]].id - itemIdBase;
                                    if (saveRecords[SaveStore.settingsRecord][flagIndex] == 0 &&
                                        itemTypes[defeated.inventory[i][0]].rollDrop(roll, currentStage)) {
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
                                if (defeated.inventory[i][0] != 111 &&
                                    itemTypes[defeated.inventory[i][0]].category != 9 &&
                                    (itemTypes[defeated.inventory[i][0]].getLevel() <
                                        tileMap.minLevel - 2 ||
                                        itemTypes[defeated.inventory[i][0]].getLevel() >
                                            tileMap.maxLevel + 2) ||
                                    !itemTypes[defeated.inventory[i][0]].rollDrop(
                                        roll, currentStage)) {
                                    continue;
                                }
                                // Item 111 is added with a count from randomRange(4, 6), and
                                // continue keeps it from being added a second time.
                                if (itemTypes[defeated.inventory[i][0]].id == 111) {
                                    copy.addItem(
                                        Item.create(
                                            itemTypes[defeated.inventory[i][0]],
                                            (short) MathUtil.randomRange(4, 6)), 2);
                                    continue;
                                }
                                break;
                        }
                        copy.addItem(itemTypes[defeated.inventory[i][0]], 2);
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
                        endScript();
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
                        if (!isHitStunned(
                            player) || suspended) {
                            moveUnit(
                                tileMap, player);
                        }
                        if (hurtTimer > 0) {
                            hurtTimer--;
                        }
                        framesSinceHit++;
                        // After more than hitResetDelay frames without a hit, the hit count resets;
                        // with 20, the 21st idle frame clears it.
                        if (framesSinceHit > hitResetDelay) {
                            noticeShown = 0;
                            framesSinceHit = 0;
                            player.comboCount = 0;
                        }
                        // The size is read once, so chests that settleDefeat appends during the loop
                        // are first processed on the next frame.
                        int size = activeList.size();
                        for (int i = 0; i < size; i++) {
                            currentUnit = (Player) activeList.elementAt(
                                i);
                            // AI 处理
                            currentUnit.tick();

                            // Each unit is commanded against the player and hits are tested both
                            // ways. The player's attack is tested only when its stat 12 is 3.
                            updateUnitContact(player, currentUnit);
                            if (player.getStat((byte) 12) == 3) {
                                checkAttackHit(player, currentUnit);
                            }
                            checkAttackHit(currentUnit, player);

                            // A unit whose stat 12 reads 5 is settled by settleDefeat; otherwise a
                            // failed tile check resets its steering to state 0.
                            if (currentUnit.getStat((byte) 12) == 5) {
                                settleDefeat(
                                    player, currentUnit);
                            } else if (!moveUnit(
                                tileMap, currentUnit)) {
                                currentUnit.steering.abandonStep(0);
                            }
                        }

                        checkEventTriggers(
                            player);
                        updateActiveNpcs();
                        // A player stat 12 of 5 requests the action stored in menuTable row 1.
                        if (player.getStat((byte) 12) == 5) {
                            requestAction(
                                menuTable[1][1], (byte) 1,
                                (byte) MathUtil.toInt(
                                    menuTable[1][3]),
                                (byte) MathUtil.toInt(menuTable[1][4]));
                        }

                        tileMap.update();
                        updateFocusInfo();
                        removeFinishedEffects();
                        updateMovers();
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
                    // Time of the cut scene advances here, once per frame.
                    cutScene.update(true);
                    if (!cutScene.busy) {
                        // The cut scene steps one frame only when the current one is not busy.
                        cutScene.slot++;
                        // After the last frame of its scene, the cut scene is dropped, modelCache is
                        // cleared, music on channel 0 switches to strings[179] and the state is
                        // swapped for 26. gameState is set at once so paint sees 26.
                        if (cutScene.slot >= models[cutScene.sceneIndex].frames.length) {
                            cutScene = null;
                            modelCache.clear();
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
                        showCardInfo();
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
                        // State 35 then loads pendingCommandText through changeMap.
                        changeMap(pendingCommandText);
                    }
                    break;
                default:
                    break;
            }

            // Every stacked panel updates, not only the top one.
            for (int i = 0; i < stateDepth; i++) {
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

        // A saveRecords with a single row uses music volume 50 and sound volume 0 and leaves the
        // settings row alone. Otherwise, settings row entries 16, 18 and 17 give music volume,
        // sound volume and vibrationEnabled.
        if (saveRecords.length == 1) {
            bgmVolume = 50;
        } else {
            bgmVolume = saveRecords[SaveStore.playerRecord][16];
            soundVolume = saveRecords[SaveStore.playerRecord][18];
            soundPlayer.setVolume(1, soundVolume);
            vibrationEnabled = saveRecords[SaveStore.playerRecord][17] != 0;
        }

        soundPlayer.load(strings[179], bgmVolume, 0);
        soundPlayer.load("/sound/attack.wav", soundVolume, 1);
        // mapData must be read before the cgid lookup below.
        mapData = readTable(strings[140]);
        soundPlayer.load("/sound/cg.mid", bgmVolume, 0);
        cutScene = new Movement();
        int cgId = MathUtil.toInt(MathUtil.findValue(mapData, "cgid"));
        cutScene.animId = cgId;
        cutScene.slot = 0;
        cutScene.load(cgId, false, true);
        soundPlayer.play(0);
        popState();
        pushState(25);
        gameState = 25;
    }


    /**
     * Clears the state of every cell in talentCells and sets both TalentCell counters to the player's
     * stat 23, cast to byte. It also resets stat 29 to its starting bytes.
     */
    private void resetTalentCells() {
        int maxSize = TalentCell.COLS * TalentCell.ROWS;
        for (int i = 0; i < maxSize; i++) {
            // The flat index splits into row i / columns and column i % columns; example: with 5
            // columns, i = 7 is row 1, column 2. Null cells are skipped.
            if (null != talentCells[i / TalentCell.COLS][i % TalentCell.COLS]) {
                talentCells[i / TalentCell.COLS][i % TalentCell.COLS].state = 0;
                talentCells[i / TalentCell.COLS][i % TalentCell.COLS].refresh();
            }
        }
        TalentCell.totalPoints = (byte) player.getStat(
            (byte) 23);
        TalentCell.freePoints = (byte) player.getStat(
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
                    messageBox.addMessage(strings[76]);
                    return;
                }
                break;
            case 80 * 5:
                // HP低时的提示
                if (player.getStat((byte) 31) <
                    player.getStat((byte) 2) * 3 / 10) {
                    // Example: stat 2 of 200 gives a threshold of 60.
                    messageBox.addMessage(
                        strings[77]);
                    return;
                }
                break;
            case 80 * 6:
                // MP低时的提示
                if (player.getStat((byte) 32) <
                    player.getStat((byte) 3) * 3 / 10) {
                    messageBox.addMessage(strings[60]);
                    return;
                }
                break;
            case 80 * 7:
                // 有未分配的经脉点数时的提示
                if (TalentCell.freePoints > 0) {
                    messageBox.addMessage(strings[23]);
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
        saveStore.release();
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
        g.setFont(GameConstants.font);
        switch (gameState) {
            case 0:
                drawLoadingScreen(g);
                break;
            case 22:
                clearScreen(g);
                break;
            case 25:
                // 过场动画
                clearScreen(g);
                // For the first three frames, the cut scene is clipped to a centred 240 by 161 box
                // shifted 7 pixels down.
                if (cutScene.slot < 3) {
                    g.setClip((screenWidth - 240) / 2, (screenHeight - 161) / 2 + 7, 240, 161);
                }
                cutScene.draw(g, (screenWidth >> 1) - 1, (screenHeight >> 1) + 7, 0, false);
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
                return;
            case 35:
                paintWipe(g, 1);
                break;
            default:
                clearScreen(g);
                if (null != viewport) {
                    // Lower terrain, effect sprites and units are drawn before terrain layer 2, so
                    // that layer covers them; effects and messages go on top, all clipped to the
                    // viewport.
                    g.setClip(viewX, viewY, viewport.width, viewport.height);
                    // 地形（下层）
                    tileMap.drawLayers(g, new byte[]{0, 1}, viewX, viewY, true);
                    drawMovers(g, viewX, viewY);
                    drawUnits(g);
                    // 地形（上层）
                    tileMap.drawLayers(g, new byte[]{2}, viewX, viewY, false);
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
            paintWipe(g, 2);
        }
    }


    /**
     * Draws nothing in state 32 or before the first update. Walking the stack, it draws panel 3
     * and its labels unless state 7, 34 or 35 is stacked or a transition is running, and draws
     * panels 7 and 26 where they sit. Any other panel is drawn only when it is on top.
     */
    private void drawOverlays(Graphics g) {
        if (gameState != 32 && animTick > 0) {
            for (int i = 0; i < stateDepth; i++) {
                if (stateStack[i] == 3) {
                    boolean hidden = false;
                    for (int j = 0; j < stateDepth; j++) {
                        if (stateStack[j] == 7 || stateStack[j] == 34 ||
                            stateStack[j] == 35) {
                            hidden = true;
                        }
                    }
                    if (connectionState > 0 &&
                        connectionState <= 16) {
                        hidden = true;
                    }
                    if (hidden) {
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
        if (stateDepth > 0) {
            // The top panel is skipped when it is 7, 3 or 26, since the loop above already drew
            // it. States 30, 9, 29, 6 and 17 add their own text after their panel.
            if (stateStack[stateDepth - 1] != 7 &&
                stateStack[stateDepth - 1] != 3 &&
                stateStack[stateDepth - 1] != 26) {
                panels[stateStack[stateDepth - 1]].draw(g, 0, 0);
                if (stateStack[stateDepth - 1] == 30) {
                    drawCellLabels(g);
                } else if (stateStack[stateDepth - 1] == 9 || stateStack[stateDepth - 1] == 29 || stateStack[stateDepth - 1] == 6) {
                    drawGridOverlay(g, stateStack[stateDepth - 1], 0);
                } else if (stateStack[stateDepth - 1] == 17) {
                    drawStatComparison(g, 17, craftTarget, currentItem);
                }
            }
        }
    }


    /**
     * Key events are only forwarded to KeyInputTracker; nothing else happens here.
     */
    public final void keyPressed(int keyCode) {
        KeyInputTracker.pressKey(keyCode);
    }


    public final void keyRepeated(int keyCode) {
        KeyInputTracker.pressKeyLatched(keyCode);
    }


    public final void keyReleased(int keyCode) {
        KeyInputTracker.releaseKey(keyCode);
    }

	
	
	/**
	 * Stores the text unchanged, unlike travelToCell which converts cells to pixels.
	 */
	private void setPendingCommandText(String text)
	{
		pendingCommandText = text;
		pushState(35);
		slideOffset = 0;

		// 提示随机效果
		if ( null != helpTexts )
		{
			 randomIndex = ( byte )MathUtil.random( helpTexts.length );
		}
	}


	/**
	 * Expects "id&col,row". With 16-pixel tiles, "7&3,5" becomes "7&64,96": each cell index is
	 * multiplied by the tile size and one extra tile is added.
	 */
	private void travelToCell(String text)
	{
		String s = text.substring(0, text.indexOf('&'));
		// 格子坐标转换为像素坐标
		int cellX = MathUtil.toInt(text.substring(text.indexOf('&') + 1, text.indexOf(','))) * TileMap.tileWidth + TileMap.tileWidth;
		int cellY = MathUtil.toInt(text.substring(text.indexOf(',') + 1)) * TileMap.tileHeight + TileMap.tileHeight;

		pendingCommandText = s + "&" + cellX + "," + cellY;
		pushState( 35 );
		slideOffset = 0;

		// 提示随机效果
		if ( null != helpTexts )
		{
			randomIndex = ( byte )MathUtil.random( helpTexts.length );
		}
	}


	/**
	 * Saves items, settings and the map record first, so an id of "-1" still persists progress but
	 * returns without changing map; every path returns true.
	 */
	private boolean changeMap(String idText) {
		saveItems();
		saveSettings();
		saveMapRecord();
		System.gc();

		String id;
		if (( id = idText.substring(0, idText.indexOf('&')) ).equals("-1")) {
			return true;
		}

		// Taken as-is, with no cell-to-pixel conversion.
		int playerX = MathUtil.toInt( idText.substring( idText.indexOf( '&' ) + 1, idText.indexOf( ',' ) ) );
		int playerY = MathUtil.toInt( idText.substring( idText.indexOf( ',' ) + 1 ) );

		popState();
		connectionState = 0;

		soundPlayer.stop(0);

		// Dropping these references before System.gc lets the old map's objects be reclaimed
		// before the new map loads.
		viewport = null;
		// 回收上一张地图的资源
		tileMap.releaseTiles( 2, 2 );
		imageCache.clear();
		modelCache.clear();
		tileMap = null;

		mapEvents = null;
		mapMovers = null;
		activeList = null;
		effectTemplates = null;
		activeEffects = null;
		npcTemplates = null;
		activeNpcs = null;
		models = null;
		models = new Model[modelSlots];
		Model.count = 0;
		
		messageBox.clear();
		focusedUnit = null;
		suspended = false;
		KeyInputTracker.newPress = false;
		KeyInputTracker.repeatPress = false;
		KeyInputTracker.keyMask = 0;
		// A new stack plus depth 0 discards every screen state; state 0 then becomes the only
		// entry.
		stateStack = null;
		stateStack = new byte[16];
		stateDepth = 0;
		System.gc();

		pushState(0);
		gameState = 0;
		
		setProgress(1);

		// The map table is parsed again before initResources and enterMap use it.
		mapData = readTable( strings[ 140 ] );
		
		initResources();

		// The map name is built as strings[145] + id + strings[146].
		enterMap( strings[ 145 ] + id + strings[ 146 ] );
		player.setStat( (byte) 12, 0 );
		
		// Quests are loaded only when no quest list exists yet and the new map has an overlay.
		if (Game.questList == null)
		{
			if (Game.tileMap.isTown)
			{
				loadQuests();
			}
		}

		setProgress(85);

		// The player position is written after enterMap and before startLevel.
		player.setStat( (byte) 25, playerX );
		player.setStat( (byte) 26, playerY );

		startLevel();
		return true;
	}

	
	/**
	 * Fixed command string in the same "prefix&a,b" layout that the loaders parse.
	 */
	private static String getDefaultCode() {
		return "004&25,8";
	}


	// 格式: 阵营ID&AI序号,初始状态
	private boolean startScript(String str)
	{
		// Strings without '&' return false with nothing changed. For "3&2,5", state 5 goes to
		// loadModel, camp 3 goes to stat 28 and playerCamp, and aiScripts[2] supplies the
		// player's steering; a -1 in the first or last field skips that step.
		if ( str.indexOf( '&' ) < 0 )
		{
			return false;
		}
		
		String campText = str.substring(0, str.indexOf('&'));
		String aiText = str.substring(str.indexOf('&') + 1, str.indexOf(','));
		String stateText = str.substring(str.indexOf(',') + 1);

		int state;
		if ( (state = MathUtil.toInt(stateText)) != -1 )
		{
			player.loadModel( state, true, true );
		}
		
		int camp;
		if ( ( camp = MathUtil.toInt(campText) ) != -1)
		{
			player.setStat((byte) 28, camp);
			playerCamp = camp;
		}
		
		player.setStat((byte) 9, baseSpeed);
		// The middle field is used directly as an index; it is not checked for -1.
		player.steering = aiScripts[MathUtil.toInt(aiText)].copy();
		player.steering.attach(player);

		// The player is put back into the unit layer and paused until endScript.
		viewport.follow(player);
		player.resetAction();
		suspended = true;

		if ( connectionState == 0 )
		{
			connectionState = 1;
			pushState( 7 );
		}
		
		return true;
	}

	

	// 让出回合
	private void endScript() {
		// Overlay maps reinitialise the player in place; other maps reload its model.
		if (tileMap.isTown) {
			Game.viewMode = 0;
			this.player.loadModel(0, true, true);
		} else {
			Game.viewMode = 1;
			this.player.reloadModel(true, true);
		}

		// Clearing steering returns the player to direct control; connectionState 16 keeps
		// startScript from pushing state 7 again.
		this.player.steering = null;
		this.player.resetAction();
		this.suspended = false;
		this.connectionState = 16;
	}


	// 接受当前任务
	private boolean tryAcceptQuest() {
		// True only when a quest is active, the selected NPC is its giver and the dialog was
		// opened by startDialog (mode 2).
		boolean accepted = false;
		
		if ( null != Game.activeQuest )
		{
			if ( null != focusedUnit )
			{
				if ( this.focusedUnit.getStat( (byte) 0 ) == Game.activeQuest.giverId )
				{
					if ( dialogMode == 2 )
					{
						// Stat 13 holds the accept stage, which checkEventTriggers copies to
						// redirected allies.
						this.player.setStat( (byte) 13, Game.activeQuest.stage );
						this.activeQuest.accept();

						if (this.activeQuest.acceptText.indexOf("&") > -1) {
							this.startScript(this.activeQuest.acceptText);

							// 物品给予提示
							if (this.activeQuest.acceptItems.length > 0) {
								// Builds one coloured "name×count" line per accept item, using the
								// item type's palette index.
								String s = "";
								for (int i = 0; i < this.activeQuest.acceptItems.length; i++) {
									s = s + MathUtil.colorText(Game.itemTypes[this.activeQuest.acceptItems[i][0]].name,
											Game.colorPalette[Game.itemTypes[this.activeQuest.acceptItems[i][0]].quality])
											+ "\u00d7" + this.activeQuest.acceptItems[i][1] + "\n";
								}

								showInfo(s);
							}
						} else if (this.activeQuest.acceptText.indexOf("$$") > -1) {
							// For "text$$12,1", event flag 12 is set to 1 and saved.
							String s = this.activeQuest.acceptText;
							
							// 格式 $$格子序号,值
							this.setEventFlag(MathUtil.toInt(s.substring(s.indexOf("$$") + 2, s.indexOf(','))),
									MathUtil.toInt(s.substring(s.indexOf(',') + 1)));
						}
						
						// Either applies the accept items or refreshes the quest panels; both are
						// not done.
						if ( activeQuest.acceptItems.length > 0 )
						{
							this.applyItems(this.activeQuest.acceptItems);
						}
						else
						{
							refreshQuestPanels();
						}

						if (this.tileMap.isTown) {
							loadScreen(this.tileMap.overlayScreen);
						}

						this.savePlayer();
						accepted = true;
					}
				}
			}
		}

		return accepted;
	}


	// 完成任务 发放奖励
	private boolean tryCompleteQuest() {
		// Requires the selected NPC to be the finisher and the quest to report complete; otherwise
		// returns false with nothing changed.
		boolean result = false;

		if ((null != activeQuest) && (null != focusedUnit)
				&& (focusedUnit.getStat((byte) 0) == activeQuest.finisherId) && activeQuest.isComplete()) {
			// 装备类任务 已经拥有的装备不重复给予
			if ( activeQuest.type == 1 || activeQuest.type == 6 )
			{
				// Equipment quests (types 1 and 6) skip the reward equipment if an equip slot
				// already holds that id; when player.inventory is null the loop never runs and the
				// item is always added.
				boolean equipped = false;
				
				for ( int j = 0; j < this.player.equipSlots.length && null != player.inventory; j++ )
				{
					if ( this.player.equipSlots[j] == this.activeQuest.rewardEquipId )
					{
						equipped = true;
						break;
					}
				}
				
				if ( equipped == false )
				{
					this.player.removeItem( activeQuest.rewardEquipId, activeQuest.rewardEquipCount );
				}
			}

			// strings[214] heads the reward summary shown at the end.
			String itemDetails = Game.strings[ 214 ];
			
			for ( int i = 0; i < activeQuest.rewardItems.length; i++ )
			{
				int protoIndex = activeQuest.rewardItems[i][0];
				int itemCount = activeQuest.rewardItems[i][1];

				Item instance = Item.create( Game.itemTypes[protoIndex], ( short )itemCount );

				// Category 14 items only set an unlock flag; id 111 adds its count to stat 33
				// instead of entering the inventory.
				if ( instance.category != 14 )
				{
					if ( instance.id == 111 )
					{
						this.player.setStat( (byte) 33, this.player.getStat( (byte) 33 ) + instance.count );
					}
					else
					{
						this.player.addItem( instance, 2 );
					}
				}
				else
				{
					// 解锁类物品 记录解锁标志
					int flagIndex = instance.id - Game.itemIdBase;
					// With itemIdBase 80, item id 83 sets column 3 of the unlock row to 1.
					Game.saveRecords[SaveStore.settingsRecord][flagIndex] = 1;
				}

				itemDetails = itemDetails + MathUtil.colorText(instance.name, colorPalette[instance.quality]) + "\u00d7" + instance.count + "\n";
			}

			itemDetails = itemDetails + Game.strings[ 109 ] + activeQuest.experience + "\n";
			
			if ( activeQuest.money != 0 )
			{
				itemDetails = itemDetails + Game.strings[ 101 ] + activeQuest.money;
			}
			
			// The bonus is added even when 0, in which case stat 33 is unchanged.
			this.player.setStat( (byte) 33, this.player.getStat( (byte) 33 ) + activeQuest.money );
			
			gainExperience(player, activeQuest.experience);

			// 重置任务
			activeQuest.reset();

			// 任务相关的NPC重置状态
			Player unit;
			// NPCs whose id matches the finisher or giver get stat 12 cleared; the ids are read
			// after reset() has run.
			for (int index = 0; index < this.activeList.size(); index++) {
				unit = (Player) this.activeList.elementAt(index);

				if (unit.getStat((byte) 0) == activeQuest.finisherId
						|| unit.getStat((byte) 0) == activeQuest.giverId) {
					unit.setStat((byte) 12, 0);
				}
			}

			// Stat 14 mirrors the new level and stat 13 is set to -1 when the level rises.
			if ( questStage < activeQuest.nextLevel )
			{
				questStage = activeQuest.nextLevel;

				this.player.setStat( (byte) 14, questStage );
				this.player.setStat( (byte) 13, -1 );
			}

			lastEventTime = -1L;

			// Only commands containing '&' are run, matching the check inside startScript.
			if ( activeQuest.finishCommand.indexOf( "&" ) > -1 )
			{
				this.startScript( activeQuest.finishCommand );
			}

			result = true;

			this.activeQuest = null;

			if (this.tileMap.isTown) {
				loadScreen(this.tileMap.overlayScreen);
			}

			// Clears the four quest labels on panel 3.
			setComponentText( panels[ 3 ], "L9", "", -1 );
			setComponentText( panels[ 3 ], "L10", "", -1 );
			setComponentText( panels[ 3 ], "L11", "", -1 );
			setComponentText( panels[ 3 ], "L12", "", -1 );

			savePlayer();
			saveItems();
			saveSettings();

			updateNote();

			showInfo(itemDetails);
		}

		return result;
	}


	/**
	 * Opens the dialog screen in mode 2 so tryAcceptQuest can accept the quest; focusedUnit must
	 * be set. Only the text before '&' or "$$" is shown, and '&' is checked first when both are
	 * present.
	 */
	private void startDialog(Quest quest) {
		pushState( 4 );

		dialogMode = 2;

		this.panels[ 4 ].getChild( "H0" ).state[ 12 ] = 0;

		this.currentEventText = "";

		String messageText;

		if ( ( messageText = quest.acceptText ).indexOf( "&" ) > -1 )
		{
			messageText = quest.acceptText.substring( 0, quest.acceptText.indexOf( "&" ) );
		}
		else if ( messageText.indexOf( "$$" ) > -1 )
		{
			messageText = quest.acceptText.substring( 0, quest.acceptText.indexOf( "$$" ) );
		}

		// 对话人ID
		activeUnitId = focusedUnit.getStat( (byte) 0 );
		activeUnitOwner = this.player.getStat( (byte) 0 );

		// 按'|'分段
		this.currentEventParts = MathUtil.split( messageText, '|' );

		// 提示第一句话
		setComponentText( this.panels[ 4 ], "H0", ( String )this.currentEventParts.elementAt( 0 ), -1 );
		dialogIndex = 0;
		setImage( this.panels[ 4 ], "L13", null );
		setHidden( this.panels[ 4 ], "L15", true );

		// 名字 头像
		setComponentText( this.panels[ 4 ], "L14", focusedUnit.name, -1 );
		setImage( this.panels[ 4 ], "L12", focusedUnit.getImage() );
		this.player.setStat( (byte) 12, 0 );
	}


	/**
	 * Mode 0 dialog: the speaker ids come from focusedUnit, while the name, portrait and lines
	 * come from unit.
	 */
	private void startUnitDialog(Player unit) {
		pushState( 4 );

		dialogMode = 0;

		// 对话人ID
		activeUnitId = ( short )focusedUnit.getStat( (byte) 0 );
		activeUnitOwner = ( short )this.player.getStat( (byte) 0 );

		this.panels[ 4 ].getChild( "H0" ).state[ 12 ] = 0;

		currentEventText = "";

		// 按'|'分段
		this.currentEventParts = MathUtil.split( unit.description, '|' );

		// 提示第一句话
		setComponentText( this.panels[ 4 ], "H0", ( String )currentEventParts.elementAt( 0 ), -1 );
		dialogIndex = 0;
		setImage( this.panels[ 4 ], "L13", null );
		setHidden( this.panels[ 4 ], "L15", true );

		// 名字 头像
		setComponentText( this.panels[ 4 ], "L14", unit.name, -1 );
		setImage( this.panels[ 4 ], "L12", unit.getImage() );
		this.player.setStat( (byte) 12, 0 );
	}


	/**
	 * Mode 1 dialog: currentEventText keeps the whole trigger text, command part included, while
	 * only the part before '&' is displayed.
	 */
	private void startEventDialog(MapEvent trigger) {
		pushState( 4 );

		dialogMode = 1;

		this.panels[ 4 ].getChild( "H0" ).state[ 12 ] = 0;

		this.currentEventText = trigger.text;

		String dialogText = trigger.text;
		if ( dialogText.indexOf( "&" ) > -1 )
		{
			dialogText = trigger.text.substring( 0, trigger.text.indexOf( "&" ) );
		}

		// 按'|'分段
		this.currentEventParts = MathUtil.split( dialogText, '|' );

		// 提示第一句话
		setComponentText( this.panels[ 4 ], "H0", ( String )this.currentEventParts.elementAt( 0 ), -1 );
		dialogIndex = 0;

		// 对话人ID
		activeUnitId = ( short )trigger.npcId;
		activeUnitOwner = ( short )trigger.ownerId;

		focusedUnit = findNpcById( trigger.npcId );
		int campId;
		// The part of the command before '&' is read as a camp id; -1 leaves stat 28 and
		// playerCamp unchanged.
		String campText = trigger.command;

		if ( campText.indexOf( "&" ) > -1 )
		{
			campText = campText.substring( 0, campText.indexOf( "&" ) );
		}

		if ( ( campId = MathUtil.toInt( campText ) ) != -1 )
		{
			player.setStat( (byte) 28, campId );
			playerCamp = campId;
		}

		setComponentText( this.panels[ 4 ], "L14", Game.unitNames[activeUnitId], -1 );
		setImage( this.panels[ 4 ], "L13", null );
		setHidden( this.panels[ 4 ], "L15", true );

		// The portrait comes from the first unit with that id, or is cleared when none is found.
		if ( findUnitById(activeUnitId) != null )
		{
			setImage( this.panels[ 4 ], "L12", findUnitById(activeUnitId).getImage() );
			return;
		}
		setImage( this.panels[ 4 ], "L12", null );
	}


	// 根据ID查找主角或场景中的角色
	public final Player findUnitById(int id) {
		// Checks the player first, then activeList, then activeNpcs, and returns the first match
		// or null; both vectors must be non-null.
		if (id == player.getStat( (byte) 0 ) )
		{
			return player;
		}

		Player unit;
		for (int j = 0; j < this.activeList.size(); j++) {
			unit = (Player) activeList.elementAt(j);

			if (unit.getStat( (byte) 0 ) == id) {
				return unit;
			}
		}

		for (int j = 0; j < this.activeNpcs.size(); j++) {
			if (((Player) this.activeNpcs.elementAt(j)).getStat( (byte) 0 ) == id) {
				return (Player) this.activeNpcs.elementAt(j);
			}
		}

		return null;
	}


	// X轴移动 被阻挡时返回false
	private static boolean moveUnitX(TileMap map, Player unit) {
		// Speed (stat 9) times cos of the heading (stat 10) is shifted right by 8; for example cos
		// 128 and speed 6 give 768 >> 8 = 3 pixels.
		boolean moveCompleted = true;
		int cellX = -1;

		boolean skipBlocking = false;
		// Java division truncates toward zero, so this holds only when stat 27 is -16 or less;
		// such sub-NPCs skip the blocking test.
		if ( unit.getStat( (byte) 27 ) / 16 < 0 && unit.subNpc )
		{
			skipBlocking = true;
		}
		
		short[] box = unit.getBox();

		// 移动值X 定点数 右移8位
		int dx = MathUtil.cos( unit.getStat( (byte) 10 ) ) * unit.getStat( (byte) 9 ) >> 8;

		int boxX = unit.getStat( (byte) 25 ) + box[ 0 ];
		int boxY = unit.getStat( (byte) 26 ) + box[ 1 ];
		short boxW = box[ 2 ];
		short boxH = box[ 3 ];

		int finalX = unit.getStat( (byte) 25 );

		if ( dx > 0 )
		{
			// 右移
			if ( !skipBlocking && Player.isAreaBlocked( map, boxX + boxW, boxY, dx, boxH ) )
			{
				// 贴紧格子边缘
				cellX = ( boxX + boxW + dx ) / TileMap.tileWidth;
				// With 16-pixel tiles, a box right edge at 30 moving 5 gives cell 35/16 = 2, so
				// the box's right edge is snapped to 32.
				finalX = ( cellX * TileMap.tileWidth ) - ( box[ 0 ] + boxW );
				moveCompleted = false;
			}
			else
			{
				finalX = unit.getStat( (byte) 25 ) + dx;
			}
		}
		else if ( dx < 0 )
		{
			// 左移
			if ( !skipBlocking && Player.isAreaBlocked( map, boxX + dx, boxY, -dx, boxH ) )
			{
				// 贴紧格子边缘
				cellX = (boxX + dx) / TileMap.tileWidth + 1; 
				// A box left edge reaching 17 gives cell 17/16 + 1 = 2, so the left edge is
				// snapped to 32.
				finalX = (cellX * TileMap.tileWidth) - box[0];
				moveCompleted = false;
			}
			else
			{
				finalX = unit.getStat( (byte) 25 ) + dx;
			}
		}

		// 限制在地图范围内
		if ( finalX < 0 ) finalX = 0;
		// The clamp applies to the unit's x, not to its box edges.
		if ( finalX > map.width ) finalX = map.width;
		
		unit.setStat( (byte) 25, finalX );

		return moveCompleted;
	}


	// Y轴移动 被阻挡时返回false
	private static boolean moveUnitY(TileMap map, Player unit) {
		boolean moveCompleted = true;

		boolean skipBlocking = false;
		if ( unit.getStat( (byte) 27 ) / 16 < 0 && unit.subNpc )
		{
			skipBlocking = true;
		}
		
		int cellY = -1;
		
		short[] box = unit.getBox();

		// The sin term is negated, so a positive sine moves the unit up.
		int dy = -( MathUtil.sin( unit.getStat( (byte) 10 ) ) * unit.getStat( (byte) 9 ) >> 8 );
		int boxX = unit.getStat( (byte) 25 ) + box[ 0 ];
		// The box top includes stat 27 / 16 as a vertical lift, but the snapped positions below
		// use box[1] alone.
		int boxY = unit.getStat( (byte) 26 ) + box[ 1 ] + unit.getStat( (byte) 27 ) / 16;
		short boxW = box[ 2 ];
		short boxH = box[ 3 ];
		int finalY = unit.getStat( (byte) 26 );

		if ( dy > 0 )
		{
			// down move
			if ( !skipBlocking && Player.isAreaBlocked( map, boxX, boxY + boxH, boxW, dy ) )
			{
				// Box bottom 46 moving 4 with 16-pixel tiles gives cell 50/16 = 3, so the bottom
				// is snapped to 48.
				cellY = ( boxY + boxH + dy ) / TileMap.tileHeight;
				finalY = ( cellY * TileMap.tileHeight ) - ( box[ 1 ] + boxH );
				moveCompleted = false;
			}
			else
			{
				finalY = unit.getStat( (byte) 26 ) + dy;
			}
		}
		else if ( dy < 0 )
		{
			// up move
			if ( !skipBlocking && Player.isAreaBlocked( map, boxX, boxY + dy, boxW, -dy ) )
			{
				cellY = ( boxY + dy ) / TileMap.tileHeight + 1;
				finalY = ( cellY * TileMap.tileHeight ) - box[ 1 ];
				moveCompleted = false;
			}
			else
			{
				finalY = unit.getStat( (byte) 26 ) + dy;
			}
		}

		if ( finalY < 0 ) finalY = 0;

		if ( finalY > map.height ) finalY = map.height;

		unit.setStat( (byte) 26, finalY );

		return moveCompleted;
	}


	/**
	 * Fires at most one event per call: the first active, not-yet-done event whose area overlaps
	 * the unit and whose conditions all pass.
	 */
	private void checkEventTriggers(Player unit) {
		if (null == mapEvents) {
			return;
		}

		int boxX = unit.getStat( (byte) 25 ) + unit.getBox()[0];
		int boxY = unit.getStat( (byte) 26 ) + unit.getBox()[1];
		int boxW = unit.getBox()[2];
		int boxH = unit.getBox()[3];

		for (int i = 0; i < mapEvents.length; i++) {
			// 已经触发过的事件
			if (saveRecords[SaveStore.eventFlagsRecord][mapEvents[i].id] == 1) {
				continue;
			}

			if ( mapEvents[i].type == 6 )
			{
				// 覆盖整张地图
				mapEvents[i].x = 0;
				mapEvents[i].y = 0;
				mapEvents[i].width = tileMap.width;
				mapEvents[i].height = tileMap.height;

				for ( int m = 0; m < mapEvents[i].conditions.length; m++ )
				{
					// The first kind-0 condition names a unit in column 2; if that id is not the
					// player, the matching ally becomes the unit tested and copies the player's
					// stat 13. The overlap box is still the one taken from the original unit.
					if ( mapEvents[i].conditions[m][ 0 ] == 0 )
					{
						if ( mapEvents[i].conditions[m][ 2 ] != player.getStat( (byte) 0 ) )
						{
							for ( int n = 0; n < activeList.size( ); n++ )
							{
								if ( ( ( Player )activeList.elementAt( n ) ).getStat( (byte) 0 ) == mapEvents[i].conditions[m][ 2 ] )
								{
									unit = ( Player ) activeList.elementAt( n );

									unit.setStat( (byte) 13, player.getStat( (byte) 13 ) );
									break;
								}
							}
						}

						break;
					}
				}
			}

			if ( MathUtil.intersects(boxX, boxY, boxW, boxH, mapEvents[i].x,mapEvents[i].y,mapEvents[i].width,mapEvents[i].height ) )
			{
				// Stays true only if every condition passes applyEffectArray.
				boolean allPassed = true;

				// 检查全部触发条件
				for (int j = 0; j < mapEvents[i].conditions.length; j++) {
					if (!unit.applyEffectArray(mapEvents[i].conditions[j])) {
						allPassed = false;
						break;
					}
				}

				if (allPassed && mapEvents[i].active) {
					// A full-map trigger carrying a command is permanently turned into a type 2
					// command event.
					if (mapEvents[i].type == 6 && mapEvents[i].command.indexOf('&') >= 0) {
						mapEvents[i].type = 2;
					}

					runEvent(mapEvents[i], 1);
					break;
				}
			} else {
				// Mode 1 events are re-armed only while the unit is outside them, so they fire
				// again only after the unit leaves and re-enters.
				if (mapEvents[i].mode == 1) {
					mapEvents[i].active = true;
				}
			}
		}
	}

	
	// 设置地形块
	public final void setEventFlag(int eventId, int value)
	{
		// Writing 1 marks the event done, so checkEventTriggers and triggerEvent(-2) then
		// skip it.
		saveRecords[ SaveStore.eventFlagsRecord ][ eventId ] = ( byte )value;
		saveExtra();
	}


	// 触发事件 triggerType为-2时只触发未完成且可用的事件
	public final void triggerEvent(int eventId, int triggerType)
	{
		// Only the first event with a matching id is handled; any other triggerType value fires it
		// without the done or active checks.
		for (int i = 0; i < mapEvents.length; i++) {
			if (mapEvents[i].id != eventId) {
				continue;
			}

			if (triggerType == -2) {
				if (saveRecords[SaveStore.eventFlagsRecord][mapEvents[i].id] != 1) {
					if (mapEvents[i].active) {
						runEvent(mapEvents[i], triggerType);
					}
				}
			} else {
				runEvent(mapEvents[i], triggerType);
			}
			break;
		}
	}

	
	// 触发精灵事件
	private void runEvent(MapEvent event, int triggerType) {
		// triggerType is 1 from collisions and the caller's value from triggerEvent; only type
		// 1 events look at it.
		switch (event.type) {
		case 1:
			if (triggerType == -1) {
				messageBox.addMessage(findNpcById(event.npcId).name + ":" + event.text);
				break;
			}
			startEventDialog(event);
			break;

		case 2:
			startScript(event.command);
			break;

		case 3:
			endScript();
			break;

		case 4:
			{
				Player target = findUnitById( MathUtil.toInt( event.command ) );
				if ( null != target )
				{
					engageUnit( target );
				}
				break;
			}

		case 6:
			startEventDialog(event);
			break;

		case 7:
			soundPlayer.stop( 0 );
			KeyInputTracker.keyMask = 0;
			KeyInputTracker.newPress = false;
			KeyInputTracker.repeatPress = false;
			resetState();
			pushState( 26 );
			break;

		case 8:
			// When the text is "1", the command's cell coordinates, converted to pixels as in
			// travelToCell, are also stored as header values and the player is saved.
			if ( null != event.text && event.text.equals("1") )
			{
				String map = event.command.substring(0, event.command.indexOf('&'));
				int x = MathUtil.toInt(event.command.substring(event.command.indexOf('&') + 1, event.command.indexOf(','))) * TileMap.tileWidth + TileMap.tileWidth;
				int y = MathUtil.toInt(event.command.substring(event.command.indexOf(',') + 1)) * TileMap.tileHeight + TileMap.tileHeight;
				setSavedPosition( ( byte )MathUtil.toInt( map ), x, y );
				savePlayer();
			}

			travelToCell(event.command);
			break;

		case 9:
			{
				// 视角切换到指定角色
				int unitId = MathUtil.toInt( event.command );
				
				if ( unitId != player.getStat( (byte) 0 ) )
				{
					Player ally;
					for (int index = 0; index < this.activeList.size(); index++) {
						ally = (Player) this.activeList.elementAt(index);
						if (ally.getStat( (byte) 0 ) == unitId) {
							// If no ally has the id, the camera keeps its current target.
							viewport.follow(ally);
							break;
						}
					}
				}
				else
				{
					viewport.follow( player );
				}

				tileMap.reset();
				tileMap.update();
				break;
			}

		case 10:
			// A complete quest shows strings[103]; a quest whose requirement lacks "-1" shows a
			// dialog on every hit; otherwise, or with no quest, strings[105] is shown once.
			if (activeQuest != null)
			{
				if (activeQuest.isComplete()) {
					if (noticeShown == 0) {
						showInfo(Game.strings[ 103 ]);
						this.noticeShown = 1;
						this.stepBack();
					}
					break;
				}
				if (activeQuest.requirement.indexOf("-1") < 0) {
					showDialog(strings[104], Game.strings[ 38 ]);
					break;
				}
				if (noticeShown == 0) {
					showInfo(Game.strings[ 105 ]);
					this.stepBack();
					this.noticeShown = 1;
				}
				break;
			}

			if (noticeShown == 0) {
				showInfo(Game.strings[ 105 ]);
				this.stepBack();
				this.noticeShown = 1;
			}
			break;

		case 11:
			travelToCell(event.command);
			break;

		default:
			break;
		}

		// Disarms the event; only mode 1 events are re-armed, by checkEventTriggers.
		event.active = false;

		// 特定事件 更新主角状态与编队
		if ( event.id == 43 )
		{
			player.setStat( (byte) 23, 1 );
			player.recalculateStats();
			player.setStat( (byte) 31, player.getStat( (byte) 2 ) );
			player.setStat( (byte) 32, player.getStat( (byte) 3 ) );
			resetTalentCells();
			TalentCell.freePoints--;
			talentCells[0][ 1 ].state = 1;
			player.setStatBytes( (byte) 29, new byte[ ] { 1, 1, 1, 1, 0, 0, 0 } );
			talentCells[0][ 1 ].refresh( );
			saveSlots();
			loadScreen( tileMap.overlayScreen );
			savePlayer();
			saveOrder();
			updateSkillButtons();
			this.updatePlayerStats();
		}

		// Mode 0 events are one-shot: flagged done and saved.
		if ( event.mode == 0 )
		{
			// 一次性事件 记录已完成
			saveRecords[ SaveStore.eventFlagsRecord ][ event.id ] = 1;
			saveExtra();
		}
	}

	
	private static void pushState(int gameState) {
		// Clearing input keeps the key that caused the switch from acting in the new state.
		KeyInputTracker.keyMask = 0;
		KeyInputTracker.newPress = false;
		KeyInputTracker.repeatPress = false;
		
		System.gc();
		
		// 新状态 对应的画面未加载时先加载
		if ( null == Game.panels || null == Game.panels[gameState] )
		{
			loadScreen(gameState);
		}
		
		// Writes at index stateDepth, then increments it; the stack holds 16 entries.
		Game.stateStack[Game.stateDepth++] = (byte)gameState;
	}


	private static void popState() {
		// Clamps at 0; entries stay in the array and are overwritten by the next push.
		Game.stateDepth--;

		if (Game.stateDepth < 0) {
			Game.stateDepth = 0;
		}
	}


	private static byte peekState()
	{
		// With an empty stack this returns entry 0.
		return Game.stateStack[Game.stateDepth-1<0?0:Game.stateDepth-1];
	}


	// 提示等待
	private void stepBack() {
		// Used after the type 10 notices: starts a move along the current heading (stat 10) with
		// -15, checks it against the map, then ends the action.
		this.player.startMove(this.player.getStat( (byte) 10 ), -15, false);
		moveUnit(this.tileMap, this.player);
		this.player.resetAction();
	}


	private static boolean setComponentText( Panel panel, String name, String value, int selectedIndex)
	{
		Panel child;
		if ( null != ( child = panel.getChild( name ) ) )
		{
			// The highlight and attr 12 are always cleared, even when the text is unchanged.
			child.hidden = false;
			child.state[12] = 0;
			
			// 字相同的时候不做处理 
			if ( null != child.getText( ) && child.getText( ).equals( value ) )
			{
				// Identical text returns true without applying selectedIndex; -1 also skips
				// selection.
				return true;
			}
			
			if ( selectedIndex > -1 )
			{
				child.select( selectedIndex );
			}
			
			child.setText(value);
			return true;
		}
		
		// False means no child with that name exists.
		return false;
	}


	private static String getComponentText(Panel panel, String name) {
		Panel child;
		if ((child = panel.getChild( name )) != null) {
			// Returns slot 2 of the child's texts, or "" when the child is missing.
			return child.texts[2];
		}
		return "";
	}


    /**
     * Returns false when the panel has no child with this id, so callers can tell a missing
     * component from a set one.
     */
    private static boolean setText(Panel panel, String id, String text) {
        Panel child = panel.getChild(id);
        if (null != child) {
            child.setText(text);
            return true;
        }
        return false;
    }


    /**
     * The child is hidden and state[12] reset before the comparison, so both happen even when
     * the image is unchanged; setImage runs only when the image differs.
     */
    private static boolean setImage(Panel panel, String id, Image image) {
        Panel child = panel.getChild(id);
        if (null != child) {
            child.hidden = false;
            child.state[12] = 0;
            if (null != child.getImage(0) && child.getImage(0).equals(image)) {
                return true;
            }
            child.setImage(image);
            return true;
        }
        return false;
    }


    private static boolean setHidden(Panel panel, String id, boolean hidden) {
        Panel child = panel.getChild(id);
        if (null != child) {
            child.hidden = hidden;
            return true;
        }
        return false;
    }


    /**
     * Unlike setImage, state[12] is reset only when the second image actually changes.
     */
    private static boolean setAltImage(Panel panel, String id, Image image) {
        Panel child = panel.getChild(id);
        if (null != child) {
            child.hidden = false;
            if (null != child.getImage(1) && child.getImage(1).equals(image)) {
                return true;
            }
            child.state[12] = 0;
            child.setActiveImage(image);
            return true;
        }
        return false;
    }


    /**
     * Every save and load method goes through saveStore, so this must run first.
     */
    private static void openSaveStore() {
        saveStore = new SaveStore("xyj2");
    }


    /**
     * Row layout: byte 0 stat 23, int at 1 stat 33, int at 5 stat 16, byte 9 level of the item in
     * equipSlots[0] (1 if not held), byte 10 questStage, bytes 16-18 the options as saveOptions
     * stores them, int at 27 playerCamp, bytes from 31 equipped ids minus 100.
     */
    private void savePlayer() {
        setSaveByte(SaveStore.playerRecord, 0, (byte) player.getStat((byte) 23));
        MathUtil.putInt(player.getStat((byte) 33), saveRecords[SaveStore.playerRecord], 1);
        MathUtil.putInt(player.getStat((byte) 16), saveRecords[SaveStore.playerRecord], 5);
        for (int i = 0; i < player.equipSlots.length; i++) {
            // Ids are shifted by 100 to fit a signed byte: id 105 is stored as 5, an empty slot of
            // -1 as -101, and applySaveData adds 100 back. Only ids from -28 to 227 round-trip.
            setSaveByte(SaveStore.playerRecord, 31 + i, (byte) (player.equipSlots[i] - 100)); // equipped items
        }
        Item item = Player.findItemByType(player.getInventory(), player.equipSlots[0]);
        byte level = 1;
        if (null != item) {
            level = (byte) item.getLevel();
        }
        setSaveByte(SaveStore.playerRecord, 9, level);
        setSaveByte(SaveStore.playerRecord, 10, (byte) questStage);
        setSaveByte(SaveStore.playerRecord, 16, (byte) soundPlayer.getVolume(0));
        setSaveByte(SaveStore.playerRecord, 17, vibrationEnabled ? (byte) 1 : (byte) 0);
        setSaveByte(SaveStore.playerRecord, 18, (byte) soundPlayer.getVolume(1));
        // applySaveData reads this int back and also mirrors it into stat 28.
        MathUtil.putInt(playerCamp, saveRecords[SaveStore.playerRecord], 27);
        saveStore.writeRecord(SaveStore.saveSlot * SaveStore.recordsPerSlot + SaveStore.playerRecord + 1, saveRecords[SaveStore.playerRecord]);
    }


    /**
     * Writes the settings row exactly as it stands in saveRecords.
     */
    private static void saveSettings() {
        saveStore.writeRecord(SaveStore.saveSlot * SaveStore.recordsPerSlot + SaveStore.settingsRecord + 1, saveRecords[SaveStore.settingsRecord]);
    }


    /**
     * The grid is flattened row-major from talentGridOffset: with 3 columns, cell (1,2) lands at
     * offset +5. Empty cells are stored as -1, which applySlots skips. With no grid, only the
     * existing row is rewritten.
     */
    private void saveSlots() {
        if (talentCells != null) {
            saveRecords[SaveStore.talentRecord][SaveStore.totalPointsOffset] = TalentCell.totalPoints;
            saveRecords[SaveStore.talentRecord][SaveStore.freePointsOffset] = TalentCell.freePoints;
            for (int i = 0; i < talentCells.length; i++) {
                for (int j = 0; j < talentCells[i].length; j++) {
                    if (null != talentCells[i][j]) {
                        saveRecords[SaveStore.talentRecord][SaveStore.talentGridOffset + i * talentCells[i].length + j] = talentCells[i][j].state;
                    } else {
                        saveRecords[SaveStore.talentRecord][SaveStore.talentGridOffset + i * talentCells[i].length + j] = -1;
                    }
                }
            }
        }

        saveStore.writeRecord(SaveStore.saveSlot * SaveStore.recordsPerSlot + SaveStore.talentRecord + 1, saveRecords[SaveStore.talentRecord]);
    }


    private void saveItems() {
        // The row is replaced by a fresh encoding, so its length follows the current inventory
        // size.
        saveRecords[SaveStore.itemsRecord] = encodeItems(player.getInventory());
        saveStore.writeRecord(SaveStore.saveSlot * SaveStore.recordsPerSlot + SaveStore.itemsRecord + 1, saveRecords[SaveStore.itemsRecord]);
    }


    private static void saveFlags() {
        saveStore.writeRecord(SaveStore.saveSlot * SaveStore.recordsPerSlot + SaveStore.flagsRecord + 1, saveRecords[SaveStore.flagsRecord]);
    }


    private static void saveOrder() {
        // The row is replaced by stat 29's bytes; applySaveData passes this row back through
        // setStatBytes.
        saveRecords[SaveStore.talentValuesRecord] = player.getStatBytes((byte) 29);
        saveStore.writeRecord(SaveStore.saveSlot * SaveStore.recordsPerSlot + SaveStore.talentValuesRecord + 1, saveRecords[SaveStore.talentValuesRecord]);
    }


    private static void saveExtra() {
        saveStore.writeRecord(SaveStore.saveSlot * SaveStore.recordsPerSlot + SaveStore.eventFlagsRecord + 1, saveRecords[SaveStore.eventFlagsRecord]);
    }


    /**
     * Stores the two sound settings and the alternate-label flag in bytes 16-18 of the player row,
     * then writes the whole row.
     */
    private void saveOptions() {
        setSaveByte(SaveStore.playerRecord, 16, (byte) soundPlayer.getVolume(0));
        setSaveByte(SaveStore.playerRecord, 17, vibrationEnabled ? (byte) 1 : (byte) 0);
        setSaveByte(SaveStore.playerRecord, 18, (byte) soundPlayer.getVolume(1));
        saveStore.writeRecord(SaveStore.saveSlot * SaveStore.recordsPerSlot + SaveStore.playerRecord + 1, saveRecords[SaveStore.playerRecord]);
    }


    // Layout: count - 100, then (id - 100, count) per item
    private static byte[] encodeItems(Item[] inventory) {
        // Storing the count minus 100 lets an empty or null inventory encode as -100; two items
        // encode as -98. applySaveData adds 100 back. Each stack count must fit a signed byte.
        int count = 0;
        byte[] record;
        if (null != inventory) {
            record = new byte[(count = inventory.length) * 2 + 1];
            for (int i = 0; i < count; i++) {
                record[i * 2 + 1] = (byte) (player.getInventory()[i].id - 100);
                record[i * 2 + 2] = (byte) player.getInventory()[i].count;
            }
        } else {
            record = new byte[1];
        }
        record[0] = (byte) (count - 100);
        return record;
    }


    /**
     * Fills bytes 11, 12-13 and 14-15 of the player row, the same fields setMapInfo fills from the
     * current map and position.
     */
    private void setSavedPosition(byte map, int x, int y) {
        setSaveByte(SaveStore.playerRecord, 11, map);
        MathUtil.putShort(x, saveRecords[SaveStore.playerRecord], 12);
        MathUtil.putShort(y, saveRecords[SaveStore.playerRecord], 14);
    }


    private void setMapInfo(String mapPath) {
        // three digits after the last '/' of the map path
        String mapNumber = mapPath.substring(mapPath.lastIndexOf(47) + 1, mapPath.lastIndexOf(47) + 1 + 3);
        setSaveByte(SaveStore.playerRecord, 11, (byte) MathUtil.toInt(mapNumber));
        // Stats 25 and 26 are stored as shorts, so values outside the short range do not
        // round-trip.
        MathUtil.putShort(player.getStat((byte) 25), saveRecords[SaveStore.playerRecord], 12);
        MathUtil.putShort(player.getStat((byte) 26), saveRecords[SaveStore.playerRecord], 14);
    }


    // Builds the save data of the current map's units
    private byte[] buildMapRecord() {
        int count = activeList.size();
        int mapIndex = MathUtil.toInt(tileMap.getIndexText()) - 1;
        byte[] buffer = new byte[1024];
        int bytePos = 0;
        buffer[bytePos++] = (byte) count;
        for (int n = 0; n < count; n++) {
            // Every element of activeList must be a Player, or the cast throws.
            Player unit = (Player) activeList.elementAt(n);
            buffer[bytePos++] = (byte) unit.getStat((byte) 0);
            buffer[bytePos++] = (byte) unit.getStat((byte) 12);
            if (unit.getStat((byte) 30) == 4) {
            }
            // Positions are saved as whole tiles, so on reload they snap to tile centres: x 100
            // with 16-pixel tiles is saved as tile 6 and restored as 6 * 16 + 8 = 104.
            buffer[bytePos++] = (byte) (unit.getStat((byte) 25) / TileMap.tileWidth); // tile X
            buffer[bytePos++] = (byte) (unit.getStat((byte) 26) / TileMap.tileHeight); // tile Y
            buffer[bytePos++] = (byte) unit.inventory.length;
            for (int j = 0; j < unit.inventory.length; j++) {
                // The first value of each pair is shifted down by 127, and loadMap adds 127 back.
                buffer[bytePos++] = (byte) (unit.inventory[j][0] - 127);
                buffer[bytePos++] = unit.inventory[j][1];
            }
        }
        if (mapIndex < savedNpcData.length) {
            savedNpcData[mapIndex] = new byte[bytePos];
            System.arraycopy(buffer, 0, savedNpcData[mapIndex], 0, savedNpcData[mapIndex].length);
            return savedNpcData[mapIndex];
        }
        return null;
    }


    /**
     * Uses the same bound as buildMapRecord, so the record passed to writeRecord is never null.
     * Record number = saveSlot * recordsPerSlot + mapRecordBase + map index + 1.
     */
    private void saveMapRecord() {
        int mapIndex;
        if ((mapIndex = MathUtil.toInt(tileMap.getIndexText()) - 1) < savedNpcData.length) {
            saveStore.writeRecord(SaveStore.saveSlot * SaveStore.recordsPerSlot + SaveStore.mapRecordBase + mapIndex + 1, buildMapRecord());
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
        MathUtil.putLong(timestamp, save[SaveStore.playerRecord], 19);
        saveRecords = null;
        saveRecords = new byte[SaveStore.recordCount][];
        for (int i = 0; i < save.length; i++) {
            saveRecords[i] = new byte[save[i].length];
            // Each default row is copied into its own array, so later writes through setSaveByte
            // never touch the literal table.
            System.arraycopy(save[i], 0, saveRecords[i], 0, saveRecords[i].length);
        }
        saveRecords[SaveStore.flagsRecord] = new byte[5 + menuTable.length];
        for (int i = 0; i < SaveStore.flagsRecord; i++) {
            saveRecords[SaveStore.flagsRecord][i] = 0;
        }
        saveRecords[SaveStore.flagsRecord][1] = 1;
        // The extra record is 200 zero bytes.
        saveRecords[SaveStore.eventFlagsRecord] = new byte[200];
        for (int i = 0; i < 200; i++) {
            saveRecords[SaveStore.eventFlagsRecord][i] = 0;
        }
        savedNpcData = new byte[SaveStore.mapSlotCount][];
        // Every map row starts as one 0 byte, the "no saved sprites" marker.
        for (int i = SaveStore.recordCount - SaveStore.mapSlotCount; i < SaveStore.recordCount; i++) {
            saveRecords[i] = new byte[1];
            saveRecords[i][0] = 0;
        }
        return saveRecords;
    }


    /**
     * A player row of length 1 is taken to mean an empty store: defaults are built and all rows
     * written at once, and savedNpcData stays all null. Otherwise the map rows are copied into
     * savedNpcData.
     */
    private static void loadSaveData() {
        saveRecords = saveStore.readAll();
        if (saveRecords[SaveStore.playerRecord].length == 1) {
            createDefaultSave();
            saveStore.writeAll(saveRecords);
            return;
        }
        for (int i = 0; i < SaveStore.mapSlotCount; i++) {
            savedNpcData[i] = new byte[saveRecords[i + SaveStore.recordCount - SaveStore.mapSlotCount].length];
            System.arraycopy(saveRecords[i + SaveStore.recordCount - SaveStore.mapSlotCount], 0, savedNpcData[i], 0, savedNpcData[i].length);
        }
    }


    /**
     * Reverses savePlayer: the equip ids and item count get the 100 offset back, and stat 14
     * receives questStage while stat 13 is set to -1. talentCells must exist, because applySlots
     * dereferences it.
     */
    private void applySaveData() {
        player.setStat((byte) 23, saveRecords[SaveStore.playerRecord][0]);
        player.setStat((byte) 33, MathUtil.getInt(saveRecords[SaveStore.playerRecord], 1));
        player.setStat((byte) 16, MathUtil.getInt(saveRecords[SaveStore.playerRecord], 5));
        playerCamp = MathUtil.getInt(saveRecords[SaveStore.playerRecord], 27);
        player.setStat((byte) 28, playerCamp);
        for (int i = 0; i < player.equipSlots.length; i++) {
            player.equipSlots[i] = saveRecords[SaveStore.playerRecord][31 + i] + 100;
        }
        questStage = saveRecords[SaveStore.playerRecord][10];
        player.setStat((byte) 13, -1);
        player.setStat((byte) 14, questStage);
        // A stored count of -98 gives 2 items; each pair is the itemTypes index minus 100 and the
        // stack count.
        int count = saveRecords[SaveStore.itemsRecord][0] + 100;
        // The inventory is cleared first, so addItem rebuilds it from the saved pairs alone.
        player.inventory = null;
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                Item bagItem = Item.create(itemTypes[saveRecords[SaveStore.itemsRecord][0 + i * 2 + 1] + 100], (short) saveRecords[SaveStore.itemsRecord][0 + i * 2 + 2]);
                player.addItem(bagItem, 2);
            }
        }
        applySlots();
        player.setStatBytes((byte) 29, saveRecords[SaveStore.talentValuesRecord]);
        for (int i = 0; i < SaveStore.mapSlotCount; i++) {
            savedNpcData[i] = new byte[saveRecords[i + SaveStore.recordCount - SaveStore.mapSlotCount].length];
            System.arraycopy(saveRecords[i + SaveStore.recordCount - SaveStore.mapSlotCount], 0, savedNpcData[i], 0, savedNpcData[i].length);
        }
    }


    /**
     * The offsets follow the current grid shape, so a grid whose size differs from the one that
     * was saved reads other cells. Each restored cell is refreshed after its state changes.
     */
    private void applySlots() {
        TalentCell.totalPoints = saveRecords[SaveStore.talentRecord][SaveStore.totalPointsOffset];
        TalentCell.freePoints = saveRecords[SaveStore.talentRecord][SaveStore.freePointsOffset];
        for (int j = 0; j < talentCells.length; j++) {
            for (int k = 0; k < talentCells[j].length; k++) {
                if (saveRecords[SaveStore.talentRecord][SaveStore.talentGridOffset + j * talentCells[j].length + k] != -1
                        && talentCells[j][k] != null) {
                    talentCells[j][k].state = saveRecords[SaveStore.talentRecord][SaveStore.talentGridOffset + j * talentCells[j].length + k];
                    talentCells[j][k].refresh();
                }
            }
        }
    }


    /**
     * Changes the buffer only; nothing is persisted until the matching save method calls
     * writeRecord.
     */
    private static void setSaveByte(int row, int column, byte value) {
        saveRecords[row][column] = value;
    }


    // Shows the item that the given one upgrades to
    private void showUpgrade(Item item) {
        // A nextId of -1 means the item has no upgrade: the details are cleared and strings[107]
        // is shown. A null item shows strings[108].
        if (null != item) {
            byte nextId;
            if ((nextId = item.nextId) == -1) {
                currentItem = null;
                showItemDetails(currentItem);
                showInfo(strings[107]);
                return;
            }
            currentItem = Item.copy(itemTypes[nextId]);
            showItemDetails(currentItem);
            // The preview image name is strings[174] + the item category + strings[161], read from
            // the pack named by strings[173].
            byte[][] imageData = MathUtil.readEntries(strings[173],
                    new String[] { strings[174] + currentItem.category + strings[161] });
            setImage((Form) panels[17], "L13",
                    Image.createImage(imageData[0], 0, imageData[0].length));
        } else {
            showInfo(strings[108]);
        }
    }


    // Shows the item's name, level and the materials its upgrade needs
    private void showItemDetails(Item item) {
        // The material list is cleared and rebuilt on each call, so old rows never remain.
        swapCost = 0;
        Form panel = (Form) panels[17];
        if (null != item) {
            setComponentText(panel, "L15",
                    categoryNames[item.category] + ":" + item.getLevel() + "级 " + item.name, colorPalette[item.quality]);
            ListPanel dialog = (ListPanel) panel.getChild("E0");
            dialog.clear();
            for (int i = 0; i < item.materials.length; i++) {
                Item material = itemTypes[item.materials[i][0]];
                Item owned = Player.findItemByType(player.getInventory(), material.id);
                TextButton textButton;
                // Money rows show only the amount required; other rows show owned/required, e.g.
                // owning 3 of 5 gives the name followed by "3/5".
                if (material.id == 111) { // money
                    textButton = new TextButton(material.name + item.materials[i][1], 0, 0,
                            dialog.bounds[2], 22);
                } else {
                    textButton = new TextButton(material.name + (null == owned ? 0 : owned.count) + "/"
                            + item.materials[i][1], 0, 0, dialog.bounds[2], 22);
                }
                textButton.framed = false;
                textButton.setAlign(0);
                textButton.setIconMode(2);
                textButton.setImage(Hud.icons[material.iconIndex]);
                textButton.setActiveImage(Hud.icons[material.iconIndex]);
                textButton.setEnabled(true);
                textButton.setTextColor(colorPalette[material.quality]);
                dialog.add(textButton);
            }
        } else {
            setComponentText(panel, "L15", "", -1);
            swapCost = 0;
        }
        // The money icon is set even when no item is shown.
        setImage(panels[17], "L19", Hud.icons[itemTypes[111].iconIndex]);
    }


    /**
     * Each image is decoded and its raw bytes dropped before the next, so only one decoded buffer
     * is freed at a time after gc.
     */
    private static void loadImages(String from) {
        String[] names = new String[modelCache.count];
        for (int i = 0; i < names.length; i++) {
            names[i] = modelCache.names[i];
        }
        byte[][] data = MathUtil.readEntries(from, names);
        for (int i = 0; i < names.length; i++) {
            Image image = Image.createImage(data[i], 0, data[i].length);
            data[i] = null;
            System.gc();
            modelCache.images[i] = image;
        }
    }


    /**
     * The stream is read strictly in order: header, tilesets, layers, NPCs, movers, events, tail.
     * Any exception is printed and leaves tileMap partly built. Progress runs from 13 up to
     * 41.
     */
    private void loadMap(String mapPath) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(mapPath));
            tileMap = new TileMap();
            tileMap.path = mapPath;
            activeList = null;
            in.readByte(); // format id
            in.readByte(); // version
            tileMap.title = in.readUTF();
            tileMap.layerCount = in.readByte();
            tileMap.layerAlpha = new byte[tileMap.layerCount];
            TileMap.rows = in.readShort();
            TileMap.columns = in.readShort();
            TileMap.tileWidth = in.readByte();
            TileMap.tileHeight = in.readByte();
            tileMap.tiles = new short[tileMap.layerCount][TileMap.rows][TileMap.columns];
            // Map pixel size comes from the static tile sizes, e.g. 40 columns of 16-pixel tiles
            // give 640.
            tileMap.width = TileMap.columns * TileMap.tileWidth;
            tileMap.height = TileMap.rows * TileMap.tileHeight;
            tileMap.respawns = in.readBoolean();
            tileMap.isTown = in.readBoolean();
            setProgress(13);

            // tilesets
            tileMap.overlayScreen = in.readShort();
            short tilesetCount = in.readShort();
            tileMap.tilesetNames = new String[tilesetCount];
            for (int i = 0; i < tilesetCount; i++) {
                tileMap.tilesetNames[i] = in.readUTF();
            }
            byte[][] tileData = MathUtil.readEntries(strings[177], tileMap.tilesetNames);
            for (int i = 0; i < tilesetCount; i++) {
                // Tilesets already registered in state0 are not decoded again. The tile count is
                // (width / tileWidth) * (height / tileHeight): a 256 by 128 image with 16-pixel
                // tiles gives 16 * 8 = 128.
                if (imageCache.indexOf(tileMap.tilesetNames[i]) < 0) {
                    Image image = Image.createImage(tileData[i], 0, tileData[i].length);
                    tileData[i] = null;
                    imageCache.register(tileMap.tilesetNames[i], image.getWidth() / TileMap.tileWidth * (image.getHeight() / TileMap.tileHeight));
                    imageCache.addTiles(image, TileMap.tileWidth, TileMap.tileHeight);
                } else {
                    tileData[i] = null;
                }
                // Progress is interpolated over the loop: with 4 tilesets, i = 2 gives 13 + 6 =
                // 19.
                setProgress(13 + 12 * i / tilesetCount);
            }
            setProgress(25);

            // layers
            for (int i = 0; i < tileMap.layerCount; i++) {
                in.readShort();
                tileMap.layerAlpha[i] = in.readByte();
                for (int j = 0; j < TileMap.rows; j++) {
                    for (int k = 0; k < TileMap.columns; k++) {
                        tileMap.tiles[i][j][k] = in.readShort();
                    }
                }
                setProgress(25 + 5 * i / tileMap.layerCount);
            }
            setProgress(30);

            // NPCs: taken from the saved map record if there is one, else from the map file
            short npcCount;
            String[] npcNames = new String[npcCount = in.readShort()];
            int[][] npcCoords = new int[npcCount][2];
            int mapIndex = MathUtil.toInt(tileMap.getIndexText()) - 1;
            byte[][][] npcInventories;
            // A saved record wins over the file, but the file's NPC entries (three shorts each)
            // are still read so the stream stays aligned for the movers.
            if (mapIndex < savedNpcData.length && null != savedNpcData[mapIndex] && savedNpcData[mapIndex][0] != 0) {
                for (int i = 0; i < npcCount; i++) {
                    in.readShort();
                    in.readShort();
                    in.readShort();
                }
                npcNames = new String[savedNpcData[mapIndex][0]];
                npcCoords = new int[savedNpcData[mapIndex][0]][2];
                byte[] npcStates = new byte[savedNpcData[mapIndex][0]];
                npcInventories = new byte[savedNpcData[mapIndex][0]][][];
                // pos walks the record: after the four fixed bytes it sits on the pair count n, then
                // skips 2n + 1. Starting at 1 with n = 2, the next entry starts at 5 + 5 = 10.
                int pos = 1;
                for (int i = 0; i < savedNpcData[mapIndex][0]; i++) {
                    npcNames[i] = MathUtil.padNumber(savedNpcData[mapIndex][pos]) + ".npc";
                    npcStates[i] = savedNpcData[mapIndex][pos + 1];
                    // NPCs are placed at tile centres: tile 6 with 16-pixel tiles gives 104.
                    npcCoords[i][0] = savedNpcData[mapIndex][pos + 2] * TileMap.tileWidth + TileMap.tileWidth / 2;
                    npcCoords[i][1] = savedNpcData[mapIndex][pos + 3] * TileMap.tileHeight + TileMap.tileHeight / 2;
                    pos += 4;
                    npcInventories[i] = new byte[savedNpcData[mapIndex][pos]][2];
                    for (int l = 0; l < savedNpcData[mapIndex][pos]; l++) {
                        npcInventories[i][l][0] = (byte) (savedNpcData[mapIndex][pos + 1 + l * 2] + 127);
                        npcInventories[i][l][1] = savedNpcData[mapIndex][pos + 2 + l * 2];
                    }
                    pos = pos + savedNpcData[mapIndex][pos] * 2 + 1;
                    setProgress(30 + 5 * i / savedNpcData[mapIndex][0]);
                }
            } else {
                // Passed to loadHeroes as null when there is no saved state.
                npcInventories = null;
                for (int i = 0; i < npcCount; i++) {
                    npcNames[i] = MathUtil.padNumber(in.readShort()) + ".npc";
                    npcCoords[i][0] = in.readShort() * TileMap.tileWidth + TileMap.tileWidth / 2;
                    npcCoords[i][1] = in.readShort() * TileMap.tileHeight + TileMap.tileHeight / 2;
                    setProgress(30 + 5 * i / npcCount);
                }
            }
            setProgress(35);

            // movers; a mover whose id was already loaded is copied
            short moverCount = in.readShort();
            mapMovers = new Movement[moverCount];
            for (int i = 0; i < moverCount; i++) {
                short moverId = in.readShort();
                int copyIndex = -1;
                // A linear search over earlier movers: a repeated id is copied from the first
                // match instead of loaded again.
                for (int l = 0; l < i; l++) {
                    if (mapMovers[l].animId == moverId) {
                        copyIndex = l;
                        break;
                    }
                }
                if (copyIndex != -1) {
                    mapMovers[i] = mapMovers[copyIndex].copy();
                } else {
                    mapMovers[i] = new Movement();
                    mapMovers[i].load(moverId, false, busy);
                    mapMovers[i].animId = moverId;
                }
                // Movers are offset differently from NPCs: tile 2 with 16-pixel tiles gives x 48
                // and y 56.
                mapMovers[i].posX = in.readShort() * TileMap.tileWidth + TileMap.tileWidth;
                mapMovers[i].posY = in.readShort() * TileMap.tileHeight + TileMap.tileHeight + TileMap.tileHeight / 2;
                setProgress(36 + 4 * i / moverCount);
            }
            setProgress(40);

            // events
            short eventCount;
            String[] eventNames = new String[eventCount = in.readShort()];
            int[][] eventCoords = new int[eventCount][2];
            for (int i = 0; i < eventCount; i++) {
                eventNames[i] = MathUtil.padNumber(in.readShort()) + ".eve";
                // Events sit at the top-left corner of their tile, not its centre.
                eventCoords[i][0] = in.readShort() * TileMap.tileWidth;
                eventCoords[i][1] = in.readShort() * TileMap.tileHeight;
                setProgress(40 + 1 * i / eventCount);
            }
            tileMap.musicPath = in.readUTF();
            tileMap.minLevel = in.readByte();
            tileMap.maxLevel = in.readByte();

            in.close();

            // Runs only after the stream is closed; heroes, sub-NPCs and map events are then
            // built in this order.
            initPlayerForMap();
            loadHeroes(npcNames, npcCoords, npcInventories);
            loadSubNpcs();
            loadMapEvents(eventNames, eventCoords);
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
        button.framed = false;
        button.setTextColor(color);
        button.setEnabled(true);
        button.setPaddingX(0);
        button.setPaddingY(1);
        button.setImage(defaultImage);
        button.setActiveImage(activeImage);
        button.setIconMode(shape);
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
    private int tryUpgrade(Player owner, Item upgrade) {
        // All materials are checked before any is removed, so a shortfall leaves the inventory
        // untouched. Example: materials {111, 500} and {120, 3} with stat 33 at 400 return 1;
        // enough money but only 2 of type 120 returns 2.
        int result = 0;
        if (upgrade.checkUpgrade(owner) == 0) {
            int length;
            Item[] required = new Item[length = upgrade.materials.length];
            for (int i = 0; i < length; i++) {
                Item owned = Player.findItem(owner.inventory, upgrade.materials[i][0]);
                if (upgrade.materials[i][0] == 111) { // money
                    // Money is checked against the field player's stat 33, not owner.
                    if (player.getStat((byte) 33) < upgrade.materials[i][1]) {
                        return 1 + i;
                    }
                    required[i] = Item.create(itemTypes[111], upgrade.materials[i][1]);
                } else {
                    if (null == owned) {
                        return 1 + i;
                    }
                    if (owned.count < upgrade.materials[i][1]) {
                        return 1 + i;
                    }
                    required[i] = Item.create(owned, upgrade.materials[i][1]);
                }
            }
            for (int i = 0; i < length; i++) {
                owner.removeItem(required[i].id, required[i].count);
            }
            // Slots whose item no longer exists in owner's inventory after removal are cleared
            // to -1.
            for (int i = 0; i < player.equipSlots.length; i++) {
                if (Player.findItemByType(owner.getInventory(), player.equipSlots[i]) == null) {
                    player.equipSlots[i] = -1;
                }
            }
            owner.addItem(upgrade, 2);
            player.useItem(upgrade.id, false);
            // With a category-16 target, the target itself is consumed unless the result has
            // category 9, and grid 9 is repopulated. Otherwise the screen closes at the top level
            // or keeps upgrading the new item.
            if (craftTarget.category == 16) {
                if (upgrade.category != 9) {
                    owner.removeItem(craftTarget.id, 1);
                }
                popState();
                populateGrid(9, player, 0);
            } else if (upgrade.nextId == -1) {
                popState();
                showInfo("已经最高级无法升级！");
            } else {
                craftTarget = upgrade;
                showUpgrade(upgrade);
            }
        } else {
            result = -1;
        }
        return result;
    }


    private void setViewPosition(int viewX, int viewY) {
        this.viewX = viewX;
        this.viewY = viewY;
    }


    /**
     * Runs on a fresh press or a repeat, and needs label T0 on panels[11]; without it the key is
     * only consumed. Codes 16, 32 and 4096 confirm the trade and 64 closes the screen.
     */
    private void handleQuantityInput() {
        if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
            LabelWidget label = (LabelWidget) panels[11].getChild("T0");
            if (null != label) {
                switch (KeyInputTracker.keyMask) {
                    case 1:
                    case 512:
                        // Steps of 1 and 10 may go below 1 or above maxQuantity; the clamp after the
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
                        ItemGrid form;
                        // Buy: the item type comes from the selected row (state[12]) of grid G0
                        // on panels[6], and its id is parsed with MathUtil.toInt.
                        if (this.tradeMode == 0) {
                            form = (ItemGrid) panels[6].getChild("G0");
                            item = new Item();
                            int typeIndex = MathUtil.toInt(form.entries[form.state[12]]);
                            item = Item.copy(itemTypes[typeIndex]);
                            item.setCount(this.quantity);
                            // Integer division comes before the multiply by quantity. With
                            // basePrice 55, pricePercent 90 and quantity 3: 55 * 90 = 4950, / 100
                            // = 49, * 3 = 147 taken from stat 33.
                            player.setStat((byte) 33, player.getStat((byte) 33) - item.basePrice * this.pricePercent / 100 * this.quantity);
                            this.popState();
                            player.addItem(item, 1);
                        } else if (this.tradeMode == 1) {
                            // Sell: the inventory index is the selected row of grid G0 on
                            // panels[29]. The name and payout are read before the inventory
                            // changes, because the entry may be gone afterwards (see the check
                            // below).
                            form = (ItemGrid) panels[29].getChild("G0");
                            byte index = form.state[12];
                            String itemName = player.getInventory()[index].name;
                            // Pays a tenth of basePrice per unit, rounded down first: basePrice 55
                            // and quantity 4 give 5 * 4 = 20.
                            int payout = player.getInventory()[index].basePrice / 10 * this.quantity;
                            int money = player.getStat((byte) 33) + payout;
                            player.setStat((byte) 33, money);
                            short itemId = player.getInventory()[index].id;
                            // A quest of type 1 or 6 that targets this item is given the count
                            // that remains after the sale, count - quantity.
                            if (null != activeQuest && (activeQuest.type == 1 || activeQuest.type == 6) && itemId == activeQuest.targetId) {
                                activeQuest.progress(activeQuest.type, player.getInventory()[index].count - this.quantity, "");
                                refreshQuestPanels();
                            }
                            player.removeItem(itemId, this.quantity);
                            // Once no item of this type is left, the grid rows from the selection
                            // to state[11] are blanked so the removed entry is no longer shown.
                            if (null == Player.findItemByType(player.getInventory(), itemId)) {
                                for (int row = form.state[12]; row < form.state[11]; row++) {
                                    form.setCell(row, "", "", null, null, 0);
                                }
                            }
                            // Moves the selection up when it was on the last row and not row 0.
                            // With state[11] = 5 and the selection at 4, it becomes 3.
                            if (form.state[12] >= form.state[11] - 1 && form.state[12] > 0) {
                                form.state[12]--;
                            }
                            this.popState();
                            // The result message joins strings[54], the item name, the quantity,
                            // strings[55], a line break, strings[111] and the payout.
                            showInfo(strings[54] + itemName + this.quantity + strings[55] + "\n" + strings[111] + payout);
                            populateSaleGrid(player);
                        }
                        // Both trade branches and the mode -1 case save the player and the items.
                        savePlayer();
                        saveItems();
                        // Setting -1 makes the clamp below reset the quantity shown to 1 after a
                        // trade, or to maxQuantity when that is below 1.
                        this.quantity = -1;
                        break;
                    case 64:
                        this.popState();
                        break;
                    default:
                        break;
                }
                // The lower bound is applied first, so the maxQuantity limit wins: with maxQuantity 0
                // the quantity ends at 0.
                if (this.quantity <= 0) {
                    this.quantity = 1;
                }
                if (this.quantity > this.maxQuantity) {
                    this.quantity = this.maxQuantity;
                }
                label.setText("" + this.quantity);
            }
            // Only newPress is cleared; a held key keeps repeating the step on later calls.
            KeyInputTracker.newPress = false;
        }
    }


    /**
     * Each case either forwards the key to panels[gameState] or handles it directly. Several
     * states remap the confirm code: 16 and 4096 become 32 in states 4, 5, 6, 12 and others, 32
     * becomes 16 in states 9, 18, 26 and 31, and states 2, 10, 13, 16 and 17 map only 16 to 32.
     */
    private void handleKeyInput() {
        ItemGrid form;

        switch (gameState) {
            case 1:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    panels[gameState].handleKey(KeyInputTracker.keyMask);
                }
                KeyInputTracker.newPress = false;
                return;
            case 2:
            case 10:
            case 13:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask == 16) {
                        panels[gameState].handleKey(32);
                    } else {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    }
                }
                KeyInputTracker.newPress = false;
                return;
            case 3:
                // Field input is handled only when the game is not paused and player stat 31 is
                // above 0. Otherwise nothing happens and newPress stays set.
                if (!suspended && player.getStat((byte) 31) > 0) {
                    handleKey(KeyInputTracker.keyMask);
                    return;
                }
                break;
            case 4:
                // Dialog state: only fresh presses count, not held keys, so a held key cannot race
                // through the text. The listed codes also advance the dialog.
                if (KeyInputTracker.newPress) {
                    if (KeyInputTracker.keyMask != 16 && KeyInputTracker.keyMask != 4096) {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                    switch (KeyInputTracker.keyMask) {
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
                // keyMask is zeroed here as well as newPress, so the same code is not handled
                // again.
                KeyInputTracker.keyMask = 0;
                KeyInputTracker.newPress = false;
                return;
            case 5:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask != 16 && KeyInputTracker.keyMask != 4096) {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                    // The quest list is refreshed after each key, but only while panels[5] is
                    // still present.
                    if (null != panels[5]) {
                        refreshQuestList();
                    }
                }
                KeyInputTracker.newPress = false;
                return;
            case 6:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask != 16 && KeyInputTracker.keyMask != 4096) {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                    if (null != panels[gameState]) {
                        form = (ItemGrid) panels[6].getChild("G0");
                        // A grid marked needsRefresh is rebuilt from shopGoods and the flag is cleared.
                        // Otherwise only the detail view for the new selection is updated.
                        if (form.needsRefresh) {
                            populateItemGrid(shopGoods);
                            form.needsRefresh = false;
                        } else {
                            showItemDetail(shopGoods, 6);
                        }
                    }
                }
                KeyInputTracker.newPress = false;
                return;
            case 7:
                // While paused, only code 128 is handled. It activates player.activeItem only on
                // questStage 0.
                if (suspended && KeyInputTracker.keyMask == 128 && KeyInputTracker.newPress) {
                    if (player.activeItem != null && questStage == 0) {
                        player.activeItem.activate();
                    }
                    KeyInputTracker.keyMask = 0;
                    KeyInputTracker.newPress = false;
                    return;
                }
                break;
            case 8:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    panels[gameState].handleKey(KeyInputTracker.keyMask);
                }
                KeyInputTracker.keyMask = 0;
                KeyInputTracker.newPress = false;
                return;
            case 9:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask == 32) {
                        panels[gameState].handleKey(16);
                    } else {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    }
                    // The grid or its detail view is refreshed only for the listed movement codes,
                    // not for confirm or back.
                    switch (KeyInputTracker.keyMask) {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        case 512:
                        case 2048:
                        case 8192:
                        case 32768:
                            if (null != panels[gameState]) {
                                form = (ItemGrid) panels[9].getChild("G0");
                                if (form.needsRefresh) {
                                    populateGrid(9, player, 0);
                                    form.needsRefresh = false;
                                } else {
                                    showInventoryItemInfo(gameState, player, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                KeyInputTracker.newPress = false;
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
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask != 16 && KeyInputTracker.keyMask != 4096) {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                }
                KeyInputTracker.keyMask = 0;
                KeyInputTracker.newPress = false;
                return;
            case 15:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    panels[gameState].handleKey(KeyInputTracker.keyMask);
                }
                KeyInputTracker.newPress = false;
                return;
            case 16:
            case 17:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask == 16) {
                        panels[gameState].handleKey(32);
                    } else {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    }
                }
                KeyInputTracker.newPress = false;
                return;
            case 18:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask == 32) {
                        panels[gameState].handleKey(16);
                    } else {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    }
                }
                KeyInputTracker.newPress = false;
                return;
            case 25:
                // Code 64 leaves this state: it drops cutScene, clears modelCache, pops the state,
                // resets soundPlayer, shows the strings[179] menu and pushes state 26. gameState
                // is then re-read from the top of the stack.
                if (KeyInputTracker.newPress && KeyInputTracker.keyMask == 64) {
                    cutScene = null;
                    modelCache.clear();
                    popState();
                    soundPlayer.stop(0);
                    soundPlayer.load(strings[179], -1, 0);
                    soundPlayer.play(0);
                    pushState(26);
                    gameState = peekState();
                    KeyInputTracker.newPress = false;
                }
                return;
            case 26: {
                // The selection is read before the key is applied, so the code below can tell
                // which way it moved.
                byte index = panels[gameState].getChild("C0").state[12];
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask == 32) {
                        panels[gameState].handleKey(16);
                    } else {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    }
                    KeyInputTracker.keyMask = 0;
                    KeyInputTracker.newPress = false;
                }
                // skip row 0 when moving through the list
                if (null != panels[gameState] && noSavedGame && panels[gameState].getChild("C0").state[12] == 0) {
                    // Coming up from row 1 onto row 0 wraps to the last row. Reaching row 0 any
                    // other way lands on row 1. With 6 rows, moving up from 1 gives 0 and then 5.
                    if (index == 1) {
                        panels[gameState].getChild("C0").state[12] = (byte) (panels[gameState].getChild("C0").state[11] - 1);
                        return;
                    }
                    panels[gameState].getChild("C0").state[12] = 1;
                    return;
                }
                break;
            }
            case 29:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask != 16 && KeyInputTracker.keyMask != 4096) {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    } else {
                        panels[gameState].handleKey(32);
                    }
                    if (null != panels[gameState]) {
                        form = (ItemGrid) panels[29].getChild("G0");
                        // Same refresh pattern as state 6, here for the hero grid of panels[29].
                        if (form.needsRefresh) {
                            populateSaleGrid(player);
                            form.needsRefresh = false;
                        } else {
                            showListDetail(player, 29);
                        }
                    }
                }
                KeyInputTracker.newPress = false;
                return;
            case 31:
                if (KeyInputTracker.newPress || KeyInputTracker.repeatPress) {
                    if (KeyInputTracker.keyMask == 32) {
                        panels[gameState].handleKey(16);
                    } else {
                        panels[gameState].handleKey(KeyInputTracker.keyMask);
                    }
                    KeyInputTracker.keyMask = 0;
                    KeyInputTracker.newPress = false;
                    return;
                }
                // With no key pending, state 31 does nothing and leaves keyMask untouched.
                break;
            case 32:
                if (KeyInputTracker.newPress) {
                    // Any press returns to the state stored at stateStack[stateDepth - 1], and
                    // sound mode is reset to 0 if soundPlayer is active.
                    gameState = stateStack[stateDepth - 1];
                    if (soundPlayer.active) {
                        soundPlayer.play(0);
                    }
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            default:
                break;
        }
    }


    /**
     * The help check uses the stat 0 of target, but the dialog always uses the focusedUnit field.
     * With stat 0 at 97 or 98 and helpTexts loaded, a random entry's column 1 becomes the
     * description, and its index is kept in randomIndex. Stat 30 values 1–3 and 5–8 open a dialog;
     * 4 stops the trigger items, removes the nearby NPC and resets player stat 12 to 0.
     */
    private void interactWith(Player target) {
        if (null != helpTexts && (target.getStat((byte) 0) == 97 || target.getStat((byte) 0) == 98)) {
            randomIndex = (byte) MathUtil.random(helpTexts.length);
            focusedUnit.description = helpTexts[randomIndex][1];
        }
        switch (focusedUnit.getStat((byte) 30)) {
            case 1:
                startUnitDialog(focusedUnit);
                return;
            case 2:
                startUnitDialog(focusedUnit);
                return;
            case 3:
                startUnitDialog(focusedUnit);
                return;
            case 4:
                applyItems(focusedUnit.inventory);
                removeNearbyNpc(focusedUnit);
                player.setStat((byte) 12, 0);
                return;
            case 5:
                startUnitDialog(focusedUnit);
                return;
            case 6:
                startUnitDialog(focusedUnit);
                return;
            case 7:
                startUnitDialog(focusedUnit);
                return;
            case 8:
                startUnitDialog(focusedUnit);
                break;
            default:
                break;
        }
    }


    /**
     * balance is read once per call and used for the skill costs below. Direction codes become
     * move angles at the speed from Balance.walkSpeed(baseSpeed). Combined codes give
     * diagonals: 5 = 1 + 4 moves at 135, between the 90 of code 1 and the 180 of code 4.
     */
    private void handleKey(int key) {
        int balance = Balance.skillCostBase();

        switch (key) {
            case 1:
            case 512:
            case 1001:
                player.startMove(90, Balance.walkSpeed(baseSpeed), true);
                return;
            case 2:
            case 1002:
            case 32768:
                player.startMove(270, Balance.walkSpeed(baseSpeed), true);
                return;
            case 4:
            case 2048:
                player.startMove(180, Balance.walkSpeed(baseSpeed), true);
                return;
            case 5:
            case 516:
            case 2049:
            case 2560:
                player.startMove(135, Balance.walkSpeed(baseSpeed), true);
                return;
            case 6:
            case 2050:
            case 32772:
            case 34816:
                player.startMove(225, Balance.walkSpeed(baseSpeed), true);
                return;
            case 8:
            case 1004:
            case 8192:
                player.startMove(0, Balance.walkSpeed(baseSpeed), true);
                return;
            case 9:
            case 520:
            case 8193:
            case 8704:
                player.startMove(45, Balance.walkSpeed(baseSpeed), true);
                return;
            case 10:
            case 8194:
            case 32776:
            case 40960:
                player.startMove(315, Balance.walkSpeed(baseSpeed), true);
                return;
            case 16:
            case 1005:
            case 4096:
                // Player stat 12 equal to 2 means interacting with focusedUnit, whose own stat 12
                // picks the branch.
                if (player.getStat((byte) 12) == 2) {
                    if (focusedUnit.getStat((byte) 12) == 7) {
                        // The normal dialog is used unless a quest is active and either complete,
                        // or in progress with type 3.
                        if (null == activeQuest || !(activeQuest.isComplete() || (activeQuest.isInProgress() && activeQuest.type == 3))) {
                            if (KeyInputTracker.newPress) {
                                interactWith(focusedUnit);
                                showInfo(strings[57]);
                                KeyInputTracker.newPress = false;
                            }
                        } else {
                            // The quest dialog shows the quest text up to the first "&": "abc&def"
                            // gives "abc". The original description is put back after
                            // startUnitDialog, so the swap lasts for this dialog only.
                            if (activeQuest.type == 3) {
                                activeQuest.stepCount++;
                                refreshQuestPanels();
                            }
                            String savedText = focusedUnit.description;
                            if (activeQuest.text.indexOf("&") > -1) {
                                focusedUnit.description = activeQuest.text.substring(0, activeQuest.text.indexOf("&"));
                            } else {
                                focusedUnit.description = activeQuest.text;
                            }
                            startUnitDialog(focusedUnit);
                            focusedUnit.description = savedText;
                            KeyInputTracker.newPress = false;
                        }
                    } else if (focusedUnit.getStat((byte) 12) == 6) {
                        if (KeyInputTracker.newPress) {
                            if (null == activeQuest) {
                                listQuestsFor(focusedUnit);
                            } else {
                                interactWith(focusedUnit);
                                showInfo(strings[58] + activeQuest.title + strings[59]);
                            }
                            KeyInputTracker.newPress = false;
                        }
                    } else if (KeyInputTracker.newPress) {
                        interactWith(focusedUnit);
                    }
                    // newPress is cleared for every interaction branch, even when nothing ran.
                    KeyInputTracker.newPress = false;
                    return;
                }
                if (KeyInputTracker.newPress) {
                    // The action is chosen by stat 18 mod 17, and the action id is offset by stat
                    // 4 * 17. With stat 4 at 2 and a remainder below 4, action 4 + 34 = 38 starts
                    // and stat 12 becomes 3. Remainders 4 and 5 cancel actions 39 and 40.
                    if (player.getStat((byte) 18) % 17 < 4) {
                        if (!tileMap.isTown) {
                            soundPlayer.play(1);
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
                    KeyInputTracker.keyMask = 0;
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            case 32:
                if (KeyInputTracker.newPress) {
                    soundPlayer.stop(0);
                    // Code 32 opens state 8 and resets its panel, 64 opens state 15, and 128 shows
                    // the active quest.
                    pushState(8);
                    panels[gameState].reset();
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            case 64:
                if (KeyInputTracker.newPress) {
                    soundPlayer.stop(0);
                    pushState(15);
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            case 128:
                if (KeyInputTracker.newPress) {
                    showQuestInfo(activeQuest);
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            case 256:
                if (KeyInputTracker.newPress) {
                    // The skill needs the unlock flag at stat 29 values [3 + 2 * levelIndex] to be
                    // 1. Its cost, balance * (30 + 15 * levelIndex) / 100, is deducted from stat
                    // 32 only after performAction succeeds. With balance 200 and levelIndex 1: 200
                    // * 45 / 100 = 90.
                    if (player.getStatValues((byte) 29)[3 + 2 * levelIndex] == 1) {
                        if (player.getStat((byte) 32) >= balance * (30 + 15 * levelIndex) / 100) {
                            if (player.getStat((byte) 18) % 17 < 4 && player.performAction(7 + player.getStat((byte) 4) * 17)) {
                                if (!tileMap.isTown) {
                                    soundPlayer.play(1);
                                }
                                player.setStat((byte) 32, player.getStat((byte) 32) - balance * (30 + 15 * levelIndex) / 100);
                                refreshSkills();
                                player.setStat((byte) 9, 0);
                            }
                        } else if (!tileMap.isTown) {
                            // In this branch, the not-enough message is shown only when the map is
                            // not muted.
                            messageBox.addMessage(strings[60]);
                        }
                    } else {
                        // A locked skill shows the formatted TalentCell.cellNames entry followed by
                        // strings[203].
                        messageBox.addMessage(MathUtil.colorText(TalentCell.cellNames[8 + 2 * levelIndex], 13369548) + strings[203]);
                    }
                    KeyInputTracker.keyMask = 0;
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            case 1024:
                if (KeyInputTracker.newPress) {
                    // levelIndex is forced to 0, so this reads unlock flag index 4 and
                    // TalentCell.cellNames[9]; the cost is the whole balance.
                    levelIndex = 0;
                    if (player.getStatValues((byte) 29)[4 + 2 * levelIndex] == 1) {
                        if (player.getStat((byte) 32) >= balance * 100 / 100) {
                            if (player.getStat((byte) 18) % 17 < 4 && player.performAction(8 + player.getStat((byte) 4) * 17)) {
                                if (!tileMap.isTown) {
                                    soundPlayer.play(1);
                                }
                                player.setStat((byte) 32, player.getStat((byte) 32) - balance * 100 / 100);
                                refreshSkills();
                                player.setStat((byte) 9, 0);
                            }
                        } else {
                            messageBox.addMessage(strings[60]);
                        }
                    } else {
                        messageBox.addMessage(MathUtil.colorText(TalentCell.cellNames[9 + 2 * levelIndex], 13369548) + strings[203]);
                    }
                    KeyInputTracker.keyMask = 0;
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            case 16384:
                if (KeyInputTracker.newPress) {
                    openShop(shopStock);
                    KeyInputTracker.keyMask = 0;
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            case 65536:
                if (KeyInputTracker.newPress) {
                    // Needs item type 74. After performAction succeeds, the item is used and then
                    // one item 74 is removed.
                    Item item = player.getInventoryItem(74);
                    if (null != item) {
                        if (player.getStat((byte) 18) % 17 < 4 && player.performAction(10 + player.getStat((byte) 4) * 17)) {
                            player.useItem(item.id, false);
                            player.removeItem((short) 74, 1);
                        }
                    } else {
                        // When item 74 is missing, B2 on panels[3] is reset to the defaultBarIndex
                        // image, and a dialog asks whether to open the portable shop to buy it,
                        // with strings[223].
                        setImage(panels[3], "B2", Hud.icons[defaultBarIndex]);
                        setAltImage(panels[3], "B2", Hud.icons[defaultBarIndex]);
                        showDialog("缺少" + MathUtil.colorText(itemTypes[74].name, 13369548) + "！是否进入随身商店购买?", strings[223]);
                    }
                    KeyInputTracker.keyMask = 0;
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            case 131072:
                if (KeyInputTracker.newPress) {
                    // Equip slots 7 and 6 hold -1 when empty. The skills or equipment view is
                    // refreshed in either case.
                    if (player.equipSlots[7] != -1) {
                        player.consumeItem(player.equipSlots[7]);
                    } else {
                        messageBox.addMessage(strings[208]);
                    }
                    refreshSkills();
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            case 262144:
                if (KeyInputTracker.newPress) {
                    if (player.equipSlots[6] != -1) {
                        player.consumeItem(player.equipSlots[6]);
                    } else {
                        messageBox.addMessage(strings[208]);
                    }
                    refreshHealthQuickItem();
                    KeyInputTracker.newPress = false;
                    return;
                }
                return;
            default:
                // Any code not listed, including 0 after a key is released, resets the player's
                // action while not paused and stat 18 mod 17 is 1.
                if (!suspended) {
                    if (player.getStat((byte) 18) % 17 == 1) {
                        player.resetAction();
                        return;
                    }
                    return;
                }
                return;
        }
    }


    /**
     * Stock of the portable shop: rows {item id, count}, read from strings[150].
     */
    public static byte[][] shopStock;
    /**
     * Item categories each equip slot 0..7 accepts, as equipToSlot sorts them.
     */
    public static byte[][] slotCategories = {{6, 7, 8}, {2}, {4}, {3}, {5}, {1}, {9}, {10}};
    /**
     * colorPalette as hex text, the colour part of the "^" + length + colour message mark-up.
     */
    public static String[] qualityTags = {"FFFFFF", "FDA91E", "00FF3C", "CC00CC", "FF0000"};
    /**
     * Load percentage stored by setProgress and drawn by the loading screen (state 0).
     */
    public int loadProgress = 0;
    public Display display;
    /**
     * menuTable columns 3 and 4 of the purchase in progress: messages to send, and the reward
     * amount (levels, item count or money in hundreds).
     */
    public byte smsCount = 1;
    public byte rewardAmount = 0;

    public Game(XConnection connection, Display display) {
        // instance must be set before the first pushState, which loads panels through it.
        instance = this;
        this.connection = connection;
        this.display = display;
        setFullScreenMode(true);
        // The game is laid out for a landscape screen (320x240).
        screenWidth = Math.max(getWidth(), getHeight());
        screenHeight = Math.min(getWidth(), getHeight());
        // Every other resource path is an entry of the string table.
        strings = readStrings("/data/strings.dat");
        // Text bank 0 of the AI unit lines is the string table.
        textBanks = new TextData[] {new TextData(strings)};
        menuTable = readTable(strings[141]);
        helpTexts = readTable(strings[142]);
        teleportLabels = readStrings(strings[143]);
        teleportTargets = readStrings(strings[144]);
        categoryNames = readStrings(strings[147]);
        String[][] codes = readTable(strings[150]);
        shopStock = new byte[codes.length][];
        for (int i = 0; i < codes.length; i++) {
            shopStock[i] = new byte[codes[i].length];
            for (int j = 0; j < codes[i].length; j++) {
                shopStock[i][j] = (byte) MathUtil.toInt(codes[i][j]);
            }
        }
        soundPlayer = new SoundPlayer();
        // The save store must be open before the sound question (state 22) saves the options.
        openSaveStore();
        loadSaveData();
        // Without a saved game the main menu skips its row 0 (continue).
        noSavedGame = saveRecords[SaveStore.playerRecord][0] == -1;
        pushState(23);
        if (getHeight() > getWidth()) {
            pushState(33);
        }
        // paint may come before the first frame rereads the stack
        gameState = peekState();
    }

    public static Game getInstance() {
        return instance;
    }

    // Loading runs in the loop thread, so the loading screen is painted here at once.
    private void setProgress(int percent) {
        loadProgress = percent;
        repaint();
        serviceRepaints();
    }

    // Reads a text table: short count, then that many UTF strings.
    private String[] readStrings(String path) {
        String[] texts = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            texts = new String[dis.readShort()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return texts;
    }

    // Reads a table: short row count; per row a byte column count and that many UTF strings.
    private String[][] readTable(String path) {
        String[][] table = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            table = new String[dis.readShort()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new String[dis.readByte()];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = dis.readUTF();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Called by the MIDlet and when the canvas is hidden. run only handles keys in state 32, and
     * any key returns to the state on top of the stack, which is left untouched.
     */
    public final void pause() {
        if (gameState != 32 && stateDepth > 0) {
            gameState = 32;
            soundPlayer.pause(0);
        }
    }

    protected void hideNotify() {
        pause();
    }

    // The portrait hint (33) stays on top while the screen stands upright.
    protected void sizeChanged(int w, int h) {
        if (stateDepth < 1) {
            return;
        }
        if (h > w && peekState() != 33) {
            pushState(33);
        } else if (h <= w && peekState() == 33) {
            popState();
        }
    }

    /**
     * First load of a game from the main menu, in the loop thread behind the loading screen. A new
     * game writes the default save and starts at getDefaultCode ("map&tileX,tileY"); continue
     * applies the save and resumes at the map and pixel position of player-row bytes 11-15.
     */
    private void loadGame(boolean newGame) {
        stateStack = new byte[16];
        stateDepth = 0;
        pushState(0);
        gameState = 0;
        setProgress(1);
        // A map left open by the main menu is released first, as in changeMap.
        if (null != tileMap) {
            tileMap.releaseTiles(2, 2);
            imageCache.clear();
            modelCache.clear();
            tileMap = null;
            viewport = null;
            messageBox.clear();
        }
        models = new Model[modelSlots];
        Model.count = 0;
        connectionState = 0;
        suspended = false;
        focusedUnit = null;
        activeQuest = null;
        questList = null;
        lastEventTime = -1L;
        if (null == itemTypes) {
            loadItems();
            loadAiScripts();
            loadUnitNames();
            loadTalentCells();
        }
        setProgress(10);
        // loadPlayerData reads mapData, itemTypes and aiScripts.
        mapData = readTable(strings[140]);
        player = new Player();
        loadPlayerData();
        // Continue without a saved game starts a new one.
        boolean fresh = newGame || saveRecords[SaveStore.playerRecord][0] == -1;
        if (fresh) {
            createDefaultSave();
            saveStore.writeAll(saveRecords);
            questStage = 0;
            playerCamp = player.getStat((byte) 28);
            resetTalentCells();
        } else {
            // After loadPlayerData, since readFrom and restoreFull replace the stats.
            applySaveData();
        }
        noSavedGame = false;
        setProgress(12);
        initResources();
        byte[] row = saveRecords[SaveStore.playerRecord];
        String code = getDefaultCode();
        int map = row[11];
        if (map < 0) {
            map = MathUtil.toInt(code.substring(0, code.indexOf('&')));
        }
        enterMap(strings[145] + MathUtil.padNumber(map) + strings[146]);
        player.setStat((byte) 12, 0);
        loadQuests();
        setProgress(85);
        // Tile cells become pixels as in travelToCell; the saved shorts are pixels.
        if (row[11] < 0) {
            player.setStat((byte) 25, MathUtil.toInt(code.substring(code.indexOf('&') + 1, code.indexOf(','))) * TileMap.tileWidth + TileMap.tileWidth);
            player.setStat((byte) 26, MathUtil.toInt(code.substring(code.indexOf(',') + 1)) * TileMap.tileHeight + TileMap.tileHeight);
        } else {
            player.setStat((byte) 25, (short) ((row[12] << 8) | (row[13] & 0xFF)));
            player.setStat((byte) 26, (short) ((row[14] << 8) | (row[15] & 0xFF)));
        }
        startLevel();
        // A new game is saved at once, so continue finds it.
        if (fresh) {
            savePosition();
            saveItems();
            saveOrder();
            saveSlots();
        }
    }

    private void savePosition() {
        setMapInfo(tileMap.path);
        savePlayer();
    }

    /**
     * Starts the purchase of menuTable row `row`; count and amount are its columns 3 and 4. Row 1
     * from play opens the dead screen (13) and row 0 the sms screen (16) first; their confirm
     * requests again. A text is then confirmed in a dialog tagged strings[226] over the tip (20),
     * which shows the level and how often the row was bought; an empty text sends at once.
     */
    private void requestAction(String text, byte row, byte count, byte amount) {
        actionType = row;
        playerLevel = (byte) player.getStat((byte) 23);
        smsCount = count;
        rewardAmount = amount;
        if (row == 1 && text.length() > 0) {
            pushState(13);
            setComponentText(panels[13], "H0", text, -1);
            return;
        }
        if (row == 0 && gameState != 16) {
            pushState(16);
            setComponentText(panels[16], "H0", text, -1);
            return;
        }
        pushState(20);
        updateHeader();
        if (text.length() > 0) {
            showDialog(text, strings[226]);
        } else {
            showPrompt(strings[216], strings[217], false);
        }
    }

    /**
     * Shows the tip (20) and sends the smsCount messages of the purchase. Only the last one may
     * report success; a failure reported by sendSms (actionType cleared) stops the rest.
     */
    private void showPrompt(String text, String address, boolean silent) {
        repaint();
        serviceRepaints();
        for (int i = 1; i < smsCount && actionType >= 0; i++) {
            sendSms(text, address, true);
        }
        if (actionType >= 0) {
            sendSms(text, address, silent);
        }
    }

    /**
     * Result of the purchase message: closes the tip, then pays the reward of row actionType and
     * counts it, or tells the player the purchase failed.
     */
    private void onAction(boolean ok) {
        byte row = actionType;
        if (row < 0) {
            return;
        }
        actionType = -2;
        if (peekState() == 20) {
            popState();
        }
        if (!ok) {
            showInfo("短信发送失败，" + menuTable[row][1] + "未完成。");
            return;
        }
        switch (row) {
            case 0:
                // activated: quests start without canAccept
                saveRecords[SaveStore.flagsRecord][0] = 1;
                break;
            case 1:
                // revived in place with full HP and MP
                player.setStat((byte) 31, player.getStat((byte) 2));
                player.setStat((byte) 32, player.getStat((byte) 3));
                player.setStat((byte) 12, 0);
                player.performAction(player.getStat((byte) 4) * 17);
                updatePlayerStats();
                break;
            case 2:
                // experience multiplier doubles, up to 64
                saveRecords[SaveStore.flagsRecord][1] = (byte) Math.min(64, saveRecords[SaveStore.flagsRecord][1] * 2);
                break;
            case 3:
            case 4: {
                // just enough experience for rewardAmount levels, capped at 40 by gainExperience
                int level = player.getStat((byte) 23);
                long exp = 1 - player.getStat((byte) 16);
                for (int i = level; i < level + rewardAmount && i < 40; i++) {
                    exp += Formula.expForLevel(i);
                }
                gainExperience(player, (int) exp);
                savePosition();
                break;
            }
            case 7:
                // money, column 4 in hundreds
                player.setStat((byte) 33, player.getStat((byte) 33) + rewardAmount * 100);
                savePosition();
                break;
            case 8:
                // the first card not owned yet; applyItems sets its flag and offers it
                for (int i = 0; i < saveRecords[SaveStore.settingsRecord].length; i++) {
                    if (saveRecords[SaveStore.settingsRecord][i] == 0) {
                        applyItems(new byte[][] {{(byte) (itemIdBase + i), 1}});
                        saveSettings();
                        break;
                    }
                }
                break;
            default:
                // rows 5, 6 and 9 sell the item whose id is in column 0
                applyItems(new byte[][] {{(byte) MathUtil.toInt(menuTable[row][0]), rewardAmount}});
                saveItems();
                break;
        }
        saveRecords[SaveStore.flagsRecord][5 + row]++;
        saveFlags();
        showInfo(menuTable[row][1] + "成功！");
    }


    /**
     * Text tables that AI lines read by a model's bankIndex and textIndex (unit 123); bank 0 is
     * strings, set right after strings is read.
     */
    public static TextData[] textBanks;

    /**
     * Hit test of one attacker/defender pair, run every frame. resolveAttack runs only while the
     * attacker plays an attack action (stat 18 % 17 in 4..10), its attack box meets the defender
     * and the two are on different sides (stat 19); a side-2 defender, or an attacker of role 9,
     * hits its own side too. resolveAttack then skips defenders already in their hurt reaction,
     * so one swing lands once. A hit on an enemy (side 1) focuses it, since resolveAttack writes
     * the P3 gauge from focusedUnit; while the player talks (stat 12 = 2) the focus stays.
     */
    private void checkAttackHit(Player attacker, Player defender) {
        int action = attacker.getStat((byte) 18) % 17;
        if (attacker == defender || attacker.getStat((byte) 12) != 3 || action < 4 || action > 10
            || defender.getStat((byte) 12) == 15) {
            return;
        }
        if (attacker.getStat((byte) 19) == defender.getStat((byte) 19) && defender.getStat((byte) 19) != 2
            && attacker.getStat((byte) 30) != 9) {
            return;
        }
        if (!attacker.collidesWithElevated(defender)) {
            return;
        }
        if (defender.getStat((byte) 19) == 1 && player.getStat((byte) 12) != 2) {
            // About three seconds of focus at 60 ms a frame; updateFocusInfo counts it down.
            focusedUnit = defender;
            focusInfoTimer = 50;
        }
        resolveAttack(attacker, defender);
    }

    /**
     * Moves a unit one frame along its heading (stat 10) at its speed (stat 9), x then y. False
     * when a tile blocked either axis; the unit then stands flush against it.
     */
    private boolean moveUnit(TileMap map, Player unit) {
        boolean x = moveUnitX(map, unit);
        boolean y = moveUnitY(map, unit);
        return x && y;
    }

    /**
     * True while the player is in hit stun: hurtTimer runs for the hurt animation plus 10 frames
     * after a hit or miss on the player, and the player's map move waits until it has run out.
     */
    private boolean isHitStunned(Player unit) {
        return unit == player && hurtTimer > 0;
    }

    /**
     * Per-frame link between the player and one listed unit. A friendly unit (stat 19 not 1) that
     * stands idle shows its quest marker in stat 12: 7 for the active quest's finisher or talk
     * target, 6 for a giver with a quest listed for this chapter, else 0. Touching it makes it
     * focusedUnit with player stat 12 at 2, the talk state that the fire key reads; walking
     * away drops the player back to 0. Scripted play (suspended) never starts a talk.
     */
    private void updateUnitContact(Player player, Player unit) {
        int state = unit.getStat((byte) 12);
        if (unit.getStat((byte) 19) == 1 || state == 15 || state == 12 || state == 5) {
            return;
        }
        if (state == 0 || state == 6 || state == 7) {
            unit.setStat((byte) 12, questMarker(unit.getStat((byte) 0)));
        }
        boolean touching = !suspended && player.collidesWith(unit);
        if (touching && player.getStat((byte) 12) <= 2) {
            player.setStat((byte) 12, 2);
            focusedUnit = unit;
        } else if (!touching && player.getStat((byte) 12) == 2 && focusedUnit == unit) {
            player.setStat((byte) 12, 0);
        }
    }

    // Quest marker of unit id; the giver test is the one listQuestsFor lists quests by.
    private int questMarker(int id) {
        if (null != activeQuest && (id == activeQuest.finisherId || (activeQuest.type == 3 && id == activeQuest.targetId))) {
            return 7;
        }
        for (int i = 0; null != questList && i < questList.length; i++) {
            Quest q = questList[i];
            if (q != activeQuest && q.giverId == id && (q.stage == questStage || (q.stage <= questStage && q.sideline))) {
                return 6;
            }
        }
        return 0;
    }

    /**
     * Advances every hit and level-up effect one tick and drops those whose action has ended.
     */
    private void removeFinishedEffects() {
        for (int i = activeEffects.size() - 1; i >= 0; i--) {
            if (!((Movement) activeEffects.elementAt(i)).update(true)) {
                activeEffects.removeElementAt(i);
            }
        }
    }

    // Advances the map's animated movers one tick; they loop, so none is dropped.
    private void updateMovers() {
        for (int i = 0; null != mapMovers && i < mapMovers.length; i++) {
            mapMovers[i].update(true);
        }
    }

    /**
     * Event type 4: the player interacts with the unit as if the fire key were pressed next to it.
     */
    private void engageUnit(Player target) {
        focusedUnit = target;
        interactWith(target);
    }

    /**
     * Event type 7, before the main menu is pushed: ends a running script, empties the state
     * stack and starts the menu music. The map stays loaded, so "continue" resumes it.
     */
    private void resetState() {
        if (suspended) {
            endScript();
        }
        connectionState = 0;
        stateDepth = 0;
        soundPlayer.load(strings[179], -1, 0);
        soundPlayer.play(0);
    }

    /**
     * Shows the next '|' part of the dialog in H0 of panel 4. After the last part the dialog
     * closes as its back key does, and an event dialog (dialogMode 1) then queues the command
     * after the first '&' of its trigger text.
     */
    private void advanceDialog() {
        if (peekState() != 4) {
            return;
        }
        if (null != currentEventParts && dialogIndex + 1 < currentEventParts.size()) {
            dialogIndex++;
            panels[4].getChild("H0").state[12] = 0;
            setComponentText(panels[4], "H0", (String) currentEventParts.elementAt(dialogIndex), -1);
            return;
        }
        int lock = dialogMode;
        String text = currentEventText;
        handleCommand("R");
        if (lock == 1 && null != text && text.indexOf('&') > -1) {
            startScript(text.substring(text.indexOf('&') + 1));
        }
    }

    /**
     * Quest tracker on panel 3: L9 title, L10 target and progress, L11 who finishes it, L12 the
     * state; all blank without an active quest.
     */
    private static void refreshQuestPanels() {
        if (null == panels || null == panels[3]) {
            return;
        }
        String[] lines = questLines(activeQuest);
        for (int i = 0; i < lines.length; i++) {
            setComponentText(panels[3], "L" + (9 + i), lines[i], -1);
        }
    }

    // The four tracker lines of a quest, empty for null.
    private static String[] questLines(Quest q) {
        String[] lines = {"", "", "", ""};
        if (null != q) {
            lines[0] = (q.sideline ? "支线:" : "主线:") + q.title;
            // Item quests count what the player holds now, as Quest.isComplete does.
            boolean items = q.type == 1 || q.type == 6;
            Item held = items ? player.getInventoryItem(q.targetId) : null;
            lines[1] = (items ? itemTypes[q.targetId].name : unitName(q.targetId)) + " "
                + (items ? (null == held ? 0 : held.count) : q.count) + "/" + q.goal;
            lines[2] = "交付:" + unitName(q.finisherId);
            lines[3] = q.isComplete() ? MathUtil.colorText("已完成", 65340) : "进行中";
        }
        return lines;
    }

    // Name of unit id from the name table, "" when it has none.
    private static String unitName(int id) {
        return null != unitNames && id >= 0 && id < unitNames.length ? unitNames[id] : "";
    }

    /**
     * Opens the quest screen (state 10): L14 the quest's title, H0 its tracker lines and the
     * giver's briefing (the accept text before its command), or a note when no quest is active.
     */
    private void showQuestInfo(Quest q) {
        pushState(10);
        String text = "当前没有任务";
        if (null != q) {
            String[] lines = questLines(q);
            String brief = q.acceptText;
            if (brief.indexOf('&') > -1) {
                brief = brief.substring(0, brief.indexOf('&'));
            } else if (brief.indexOf("$$") > -1) {
                brief = brief.substring(0, brief.indexOf("$$"));
            }
            text = lines[1] + "\n" + lines[2] + "\n" + lines[3] + "\n" + brief.replace('|', '\n');
            setComponentText(panels[10], "L14", lines[0], -1);
        } else {
            setComponentText(panels[10], "L14", "", -1);
        }
        setComponentText(panels[10], "H0", text, -1);
    }

    /**
     * Opens the bag (state 9): the inventory grid with the equip icons, money next to L16.
     */
    private void openBag() {
        pushState(9);
        setImage(panels[9], "L16", Hud.icons[itemTypes[111].iconIndex]);
        populateGrid(9, player, 0);
    }

    /**
     * Panel 31 detail in L15 for the selected card row. The rows are the category-14 items in
     * itemTypes order (buildCardList); a card not yet owned shows only question marks.
     */
    private void showCardInfo() {
        Panel list = panels[31].getChild("E0");
        int row = null == list ? 0 : list.state[12];
        for (int i = 0; i < itemTypes.length; i++) {
            Item card = itemTypes[i];
            if (card.category == 14 && row-- == 0) {
                setComponentText(panels[31], "L15", saveRecords[SaveStore.settingsRecord][card.id - itemIdBase] == 1
                    ? MathUtil.colorText(card.name, colorPalette[card.quality]) + "\n" + card.description : "？？？", -1);
                return;
            }
        }
        setComponentText(panels[31], "L15", "", -1);
    }

    /**
     * Opens the buy grid (state 6) on goods, rows {item id, count}; an empty list leaves shopGoods
     * null, which the buy confirm reports as an empty shop. The portable shop (shopStock) opens
     * on the material whose shortage led here (missingMaterialIndex), any other shop on row 0.
     */
    private void openShop(byte[][] goods) {
        tradeMode = 0;
        shopGoods = null == goods || goods.length == 0 ? null : goods;
        pushState(6);
        setImage(panels[6], "L16", Hud.icons[itemTypes[111].iconIndex]);
        ItemGrid grid = (ItemGrid) panels[6].getChild("G0");
        int row = goods == shopStock ? missingMaterialIndex : 0;
        if (grid.pageSize > 0) {
            grid.state[8] = (byte) (row / grid.pageSize);
            grid.state[12] = (byte) (row % grid.pageSize);
        }
        if (null != shopGoods) {
            populateItemGrid(shopGoods);
        }
    }

    // Vibrates for ms milliseconds while vibration is on (sound screen option, vibrationEnabled).
    private void vibrate(int ms) {
        if (vibrationEnabled && null != display) {
            display.vibrate(ms);
        }
    }

    /**
     * State 0: the loading bar filled to loadProgress percent, and a tip above it.
     */
    private void drawLoadingScreen(Graphics g) {
        clearScreen(g);
        int w = screenWidth * 2 / 3;
        int x = (screenWidth - w) / 2;
        int y = screenHeight * 3 / 4;
        g.setColor(0x6070A0);
        g.drawRect(x - 2, y - 2, w + 3, 9);
        g.setColor(0xFDA91E);
        g.fillRect(x, y, w * loadProgress / 100, 6);
        Hud.drawText(g, loadProgress + "%", screenWidth / 2, y - 4, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF);
        drawTip(g, screenHeight / 3);
    }

    // Draws the tip helpTexts[randomIndex][1] from y down on a black strip, centred and wrapped to the screen.
    private void drawTip(Graphics g, int y) {
        if (null == helpTexts || randomIndex < 0 || randomIndex >= helpTexts.length || helpTexts[randomIndex].length < 2) {
            return;
        }
        String text = helpTexts[randomIndex][1];
        Font f = g.getFont();
        Vector lines = new Vector();
        while (text.length() > 0) {
            int n = text.length();
            while (n > 1 && Hud.textWidth(f, text.substring(0, n)) > screenWidth - 16) {
                n--;
            }
            lines.addElement(text.substring(0, n));
            text = text.substring(n);
        }
        g.setColor(0);
        g.fillRect(0, y - 4, screenWidth, lines.size() * f.getHeight() + 8);
        for (int i = 0; i < lines.size(); i++) {
            Hud.drawText(g, (String) lines.elementAt(i), screenWidth / 2, y + i * f.getHeight(), Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
        }
    }

    /**
     * The map-change wipe, driven by slideOffset (0 to 112 in steps of 8). Mode 1 (state 35)
     * closes black bands from the top and bottom over the last picture and shows the tip picked
     * for this change; mode 2 (state 34) opens them again over the new map.
     */
    private void paintWipe(Graphics g, int mode) {
        int p = slideOffset > 112 ? 112 : slideOffset;
        int h = (screenHeight / 2 + 1) * (mode == 1 ? p : 112 - p) / 112;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, h);
        g.fillRect(0, screenHeight - h, screenWidth, h);
        if (mode == 1) {
            drawTip(g, screenHeight / 2);
        }
    }

    // Letterbox bands of a scripted scene, up to an eighth of the screen each at connectionState 16.
    private void paintBands(Graphics g) {
        int h = screenHeight / 8 * connectionState / 16;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, h);
        g.fillRect(0, screenHeight - h, screenWidth, h);
    }

    /**
     * Draws the player, the listed units and the spawned clones in map order by y (stat 26), so
     * nearer units cover farther ones; map coordinates are shifted by the viewport origin.
     */
    private void drawUnits(Graphics g) {
        int ox = viewX - viewport.getOrigin()[0];
        int oy = viewY - viewport.getOrigin()[1];
        int n = activeList.size();
        Player[] units = new Player[1 + n + (null == activeNpcs ? 0 : activeNpcs.size())];
        for (int i = 0; i < units.length; i++) {
            Player u = i == 0 ? player : (Player) (i <= n ? activeList.elementAt(i - 1) : activeNpcs.elementAt(i - 1 - n));
            int j = i;
            for (; j > 0 && units[j - 1].getStat((byte) 26) > u.getStat((byte) 26); j--) {
                units[j] = units[j - 1];
            }
            units[j] = u;
        }
        for (int i = 0; i < units.length; i++) {
            units[i].draw(g, ox, oy, 0);
        }
    }

    // Hit and level-up effects; their posX/posY are already screen coordinates.
    private void drawEffects(Graphics g) {
        for (int i = 0; null != activeEffects && i < activeEffects.size(); i++) {
            Movement m = (Movement) activeEffects.elementAt(i);
            m.draw(g, m.posX, m.posY, 0, false);
        }
    }

    // The map's animated movers at their map positions, shifted by the viewport origin.
    private void drawMovers(Graphics g, int x, int y) {
        int ox = x - viewport.getOrigin()[0];
        int oy = y - viewport.getOrigin()[1];
        for (int i = 0; null != mapMovers && i < mapMovers.length; i++) {
            mapMovers[i].draw(g, ox + mapMovers[i].posX, oy + mapMovers[i].posY, 0, false);
        }
    }

    /**
     * Text over the grid screens 6 (shop), 9 (bag) and 29 (sell): on each filled cell the stack
     * size (more than 1) or, in the shop, the price; the player's money right of the L16 icon; on
     * panel 9 the player's attributes inside L14.
     */
    private void drawGridOverlay(Graphics g, int panel, int grid) {
        ItemGrid f = (ItemGrid) panels[panel].getChild("G" + grid);
        byte[][] rows = panel == 6 ? shopGoods : player.inventory;
        for (int i = 0; null != f && null != rows && i < f.cells.length; i++) {
            int k = f.pageSize * f.state[8] + i;
            if (k < rows.length && !"".equals(f.entries[i]) && (panel == 6 || rows[k][1] > 1)) {
                int[] b = f.cells[i].bounds;
                Hud.drawText(g, "" + (panel == 6 ? itemTypes[rows[k][0]].basePrice * pricePercent / 100 : rows[k][1]),
                    b[0] + b[2] - 2, b[1] + b[3] - 1, Graphics.RIGHT | Graphics.BOTTOM, panel == 6 ? 0xFDA91E : 0xFFFFFF);
            }
        }
        drawMoney(g, panels[panel].getChild("L16"));
        if (panel == 9) {
            drawLines(g, panels[9].getChild("L14"), new String[] {"攻击" + player.getStat((byte) 5), "防御" + player.getStat((byte) 8),
                "命中" + player.getStat((byte) 6), "暴击" + player.getStat((byte) 7) + "%",
                "生命" + player.getStat((byte) 31) + "/" + player.getStat((byte) 2),
                "法力" + player.getStat((byte) 32) + "/" + player.getStat((byte) 3)}, 6);
        }
    }

    /**
     * Panel 17 (upgrade): the player's money right of the L19 icon, and in L14 one line per bonus
     * (readItemBonuses) that the item or its upgrade gives, the new value green when it is not
     * lower and red when it is.
     */
    private void drawStatComparison(Graphics g, int panel, Item from, Item to) {
        drawMoney(g, panels[panel].getChild("L19"));
        if (null == to) {
            return;
        }
        int[] a = readItemBonuses(from);
        int[] b = readItemBonuses(to);
        String[] names = {"法力", "生命", "攻击", "暴击", "防御"};
        String[] lines = new String[names.length];
        int n = 0;
        for (int i = 0; i < names.length; i++) {
            if (a[i] != 0 || b[i] != 0) {
                lines[n++] = names[i] + a[i] + "→" + MathUtil.colorText("" + b[i], b[i] >= a[i] ? 65340 : 16711680);
            }
        }
        drawLines(g, panels[panel].getChild("L14"), lines, n);
    }

    // The player's money (stat 33) right of the money icon label, when the screen has one.
    private static void drawMoney(Graphics g, Panel icon) {
        if (null != icon) {
            Hud.drawTextCentered(g, "" + player.getStat((byte) 33), icon.bounds[0] + icon.bounds[2] + 2, icon.bounds[1] + icon.bounds[3] / 2, 0, 0);
        }
    }

    // The first n lines in columns of about 100 pixels inside area's bounds; lines that do not fit are left out.
    private static void drawLines(Graphics g, Panel area, String[] lines, int n) {
        if (null == area) {
            return;
        }
        int cols = area.bounds[2] < 200 ? 1 : area.bounds[2] / 100;
        int lh = g.getFont().getHeight();
        for (int i = 0; i < n && (i / cols + 1) * lh <= area.bounds[3]; i++) {
            Hud.drawText(g, lines[i], area.bounds[0] + i % cols * (area.bounds[2] / cols), area.bounds[1] + i / cols * lh, 0, 0xFFFFFF);
        }
    }
}
