/*
 * Runs the game's main canvas: static state shared across the program (current map, player,
 * inventory, quests, the per-level flag table frameData and a byte state stack) plus the per-map
 * logic for moving units, detecting trigger sprites, running events, dialogs and quest rewards. A
 * unit's move or a direct call to triggerTileEvent leads to runEvent, which dispatches on the
 * sprite's type to a dialog, a command string, a map change, a camera switch or a quest notice,
 * then marks one-shot events done in frameData. Screens change through pushState and popState,
 * with battleMode as the stack depth. Most text commands use a "prefix&a,b" layout that is split
 * with indexOf.
 */
package unnamed;

import com.delphi.game.XConnection;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, Listener 
{
	public MenuRenderer soundPlayer;
	
	private long frameStartTime2 									= 0L;
	private long frameInterval 										= 60L;
	
	// FRAME_HINTS - 提示系列
	public String[] hintLines								= null;
	public String[] itemDescs				= null;
	
	// MENU - 文字系列
	public static String[] labelsC						= null;
	
	public static GameConstants 	configHelper;
	
	// 每一关通用数据集合
	public static byte[][] frameData;
	
	public static int screenWidth						= 0;
	public static int screenHeight						= 0;
	/**
	 * Set by endTurn: 0 on maps with an overlay, 1 otherwise.
	 */
	public static byte difficulty									= 0;

	// state
	public static GameState2 activeSlot;
	public static GameState2 cacheB;

	/**
	 * Nulled when a map is torn down; event type 9 changes which unit it follows.
	 */
	public Viewport viewport;
	/**
	 * Units are added to its unitLayer; hasOverlay selects route loading, the overlay screen
	 * reload and the endTurn branch.
	 */
	public static TileMap currentMap2;

	/**
	 * Trigger sprites of the current map; each sprite id is also a column of frameData's event
	 * row.
	 */
	public Sprite[] sprites;
	
	// 物品容器 40格容量
	public static byte inventorySize									= 40;
	/**
	 * Reallocated on every map load, with SceneObject.count reset to 0 at the same time.
	 */
	public static SceneObject[] items										= new SceneObject[inventorySize];

	/**
	 * Indexed by the prototype index in quest reward and accept item pairs.
	 */
	public static Item[] itemTypes;
	
	/**
	 * queueCommandString takes the steering for the player from the entry whose index follows '&'.
	 */
	public static AiScript[] itemEntries;
	
	/**
	 * Indexed by activeUnitId to fill the name label of event dialogs.
	 */
	public static String[] cityNames;
	public Movement[] buttonsA;
	public Movement[] buttonsB;
	
	public Vector activeEffects;
	public int effectCode = 0;
	public Vector pendingA;
	/**
	 * findUnitById searches activeList first and this vector second.
	 */
	public Vector activeNpcs;
	/**
	 * Also scanned when resetting quest NPCs and when switching the camera.
	 */
	public Vector activeList;

	// 主角
	public static Player player;
	
	/**
	 * Indexed by state number; pushState loads a missing screen before pushing.
	 */
	public static Panel[] panels;
	
	/**
	 * Shows "name:text" lines when a type 1 event fires with trigger type -1.
	 */
	public static Sprites messageBox;

	/**
	 * The NPC being talked to; its stat 0 is matched against quest giver and finisher ids.
	 */
	public Player selectedItem;

	/**
	 * Kept equal to stat 28 whenever a command carries a camp id other than -1.
	 */
	public int scrollOffset											= 0;

	// 任务
	public static Quest[] questList;
	/**
	 * Set to null after a reward is paid, so the accept and complete paths do nothing until it is
	 * set again.
	 */
	public static Quest activeQuest;

	/**
	 * Only raised, never lowered, by completeEvent.
	 */
	public int currentLevel							= 0;

	/**
	 * queueCommandString sets it to true; endTurn and map loading set it back to false.
	 */
	public boolean paused;
	
	// 状态栈
	public static byte[] stateStack				= new byte[16];
	/**
	 * It is also the index of the next free slot; loadGameState resets it to 0 with a fresh
	 * 16-byte stack.
	 */
	public static byte battleMode						= 0;			// 状态栈深度

	public static int gameState;
	public static int currentPlayerId		= 0;
	public int menuIndex						= 0;

	public int idleTicks								= 0;

	/**
	 * 0 after a map load; the first command string moves it to 1 and pushes state 7, and endTurn
	 * sets it to 16, so state 7 is pushed once per map.
	 */
	public static int connectionState										= 0;

	// 当前的对话内容
	public String currentEventText;
	/**
	 * Segments of the current dialog text split on '|'; dialogIndex points at the one on screen.
	 */
	public static Vector currentEventParts;
	public static byte dialogIndex		= 0;
	/**
	 * Values set by the dialog starters: 2 for a quest offer, 0 for plain unit talk, 1 for an
	 * event trigger; tryApplyEvent accepts only in mode 2.
	 */
	public static byte actionLock	= 0;		// 对话窗口的模式
	public static int activeUnitId			= 0;	// 对话人物ID
	/**
	 * Holds the player's id for quest and unit dialogs and the trigger's owner id for event
	 * dialogs.
	 */
	public static int activeUnitOwner	= 0;
	
	public byte displayMode							= -1;
	
	public int quantity=0;
	public int cursorRow							= 0;
	public int frameCounter									= 100;
	
	/**
	 * Reset to -1 each time a quest reward is paid.
	 */
	public long lastEventTime				= -1L;
	
	/**
	 * Once runEvent has shown a type 10 notice it sets this to 1, so later hits of that notice
	 * stay silent.
	 */
	public int animFrame							= 0;
	
	public int cursorCol							= 0;

	public String[][] mapData;
	
	/**
	 * Drawn with helpTexts.length as the bound each time state 35 is pushed.
	 */
	public static byte randomIndex							= 0;
	
	public static String[][] helpTexts;
	
	// 等待执行的操作
	public String pendingCommandText							= "";

	// 菜单文字颜色
	public static int[] colorPalette					= { 0xFFFFFF, 0xFDA91E, 0x00FF3C, 0xCC00CC, 0xFF0000 };							// 白、橙、绿、紫、红
	
	// 网络链接管理器
	public XConnection connection;

	// LANGUAGE
	public static String[] strings;
	
	/**
	 * Event 43 sets the state of cell [0][1] and refreshes it.
	 */
	public GridButton[][] buttonGrid;
	
	public int layoutY = 62;
	
	// 解锁类物品ID的起始值
	public static int itemIdBase = 80;
	
	
	/**
	 * Stores the text unchanged, unlike applyPendingCommand which converts cells to pixels.
	 */
	private void setPendingCommandText(String text)
	{
		pendingCommandText = text;
		pushState(35);
		idleTicks = 0;

		// 提示随机效果
		if ( null != helpTexts )
		{
			 randomIndex = ( byte )MathUtil.randomInt( helpTexts.length );
		}
	}

	/**
	 * Expects "id&col,row". With 16-pixel tiles, "7&3,5" becomes "7&64,96": each cell index is
	 * multiplied by the tile size and one extra tile is added.
	 */
	private void applyPendingCommand(String text)
	{
		String s = text.substring(0, text.indexOf('&'));
		// 格子坐标转换为像素坐标
		int cellX = MathUtil.toInt(text.substring(text.indexOf('&') + 1, text.indexOf(','))) * TileMap.tileWidth + TileMap.tileWidth;
		int cellY = MathUtil.toInt(text.substring(text.indexOf(',') + 1)) * TileMap.tileHeight + TileMap.tileHeight;

		pendingCommandText = s + "&" + cellX + "," + cellY;
		pushState( 35 );
		idleTicks = 0;

		// 提示随机效果
		if ( null != helpTexts )
		{
			randomIndex = ( byte )MathUtil.randomInt( helpTexts.length );
		}
	}

	/**
	 * Saves items, settings and the map record first, so an id of "-1" still persists progress but
	 * returns without changing map; every path returns true.
	 */
	private boolean loadGameState(String idText) {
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
		currentMap2.releaseImages( 2, 2 );
		activeSlot.clear();
		cacheB.clear();
		currentMap2 = null;

		sprites = null;
		buttonsA = null;
		activeList = null;
		buttonsB = null;
		activeEffects = null;
		pendingA = null;
		activeNpcs = null;
		items = null;
		items = new SceneObject[inventorySize];
		SceneObject.count = 0;
		
		messageBox.clear();
		selectedItem = null;
		paused = false;
		GameState.keyPressed = false;
		GameState.keyReleased = false;
		GameState.keyCode = 0;
		// A new stack plus depth 0 discards every screen state; state 0 then becomes the only
		// entry.
		stateStack = null;
		stateStack = new byte[16];
		battleMode = 0;
		System.gc();

		pushState(0);
		gameState = 0;
		
		setProgress(1);

		// The map table is parsed again before initResources and enterMap use it.
		mapData = parseTable( strings[ 140 ] );
		
		initResources();

		// The map name is built as strings[145] + id + strings[146].
		enterMap( new StringBuffer().append( strings[ 145 ] + id + strings[ 146 ] ).toString() );
		player.setStat( (byte) 12, 0 );
		
		// Routes are loaded only when no quest list exists yet and the new map has an overlay.
		if (Game.questList == null)
		{
			if (Game.currentMap2.hasOverlay)
			{
				loadRoutes();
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
	private boolean queueCommandString(String str)
	{
		// Strings without '&' return false with nothing changed. For "3&2,5", state 5 goes to
		// initState, camp 3 goes to stat 28 and scrollOffset, and itemEntries[2] supplies the
		// player's steering; a -1 in the first or last field skips that step.
		if ( str.indexOf( '&' ) < 0 )
		{
			return false;
		}
		
		String factionID = str.substring(0, str.indexOf('&'));
		String s = str.substring(str.indexOf('&') + 1, str.indexOf(','));
		String accountID = str.substring(str.indexOf(',') + 1);

		int accountIDValue;
		if ( (accountIDValue = MathUtil.toInt(accountID)) != -1 )
		{
			player.initState( accountIDValue, true, true );
		}
		
		int factionIDValue;
		if ( ( factionIDValue = MathUtil.toInt(factionID) ) != -1)
		{
			player.setStat((byte) 28, factionIDValue);
			scrollOffset = factionIDValue;
		}
		
		player.setStat((byte) 9, currentPlayerId);
		// The middle field is used directly as an index; it is not checked for -1.
		player.steering = itemEntries[MathUtil.toInt(s)].copy();
		player.steering.bind(player);

		// The player is put back into the unit layer and paused until endTurn.
		currentMap2.unitLayer.add(player);
		player.resetAction();
		paused = true;

		if ( connectionState == 0 )
		{
			connectionState = 1;
			pushState( 7 );
		}
		
		return true;
	}
	

	// 让出回合
	private void endTurn() {
		// Overlay maps reinitialise the player in place; other maps respawn it.
		if (currentMap2.hasOverlay) {
			Game.difficulty = 0;
			this.player.initState(0, true, true);
		} else {
			Game.difficulty = 1;
			this.player.respawn(true, true);
		}

		// Clearing steering returns the player to direct control; connectionState 16 keeps
		// queueCommandString from pushing state 7 again.
		this.player.steering = null;
		this.player.resetAction();
		this.paused = false;
		this.connectionState = 16;
	}

	// 接受当前任务
	private boolean tryApplyEvent() {
		// True only when a quest is active, the selected NPC is its giver and the dialog was
		// opened by startDialog (mode 2).
		boolean doSomething = false;
		
		if ( null != Game.activeQuest )
		{
			if ( null != selectedItem )
			{
				if ( this.selectedItem.getStat( (byte) 0 ) == Game.activeQuest.giverId )
				{
					if ( actionLock == 2 )
					{
						// Stat 13 holds the accept stage, which checkUnitCollisions copies to
						// redirected allies.
						this.player.setStat( (byte) 13, Game.activeQuest.acceptStage );
						this.activeQuest.accept();

						if (this.activeQuest.acceptText.indexOf("&") > -1) {
							this.queueCommandString(this.activeQuest.acceptText);

							// 物品给予提示
							if (this.activeQuest.acceptItems.length > 0) {
								// Builds one coloured "name×count" line per accept item, using the
								// item type's palette index.
								String s = "";
								for (int i = 0; i < this.activeQuest.acceptItems.length; i++) {
									s = s + MathUtil.colorize(Game.itemTypes[this.activeQuest.acceptItems[i][0]].name,
											Game.colorPalette[Game.itemTypes[this.activeQuest.acceptItems[i][0]].colorIndex])
											+ "\u00d7" + this.activeQuest.acceptItems[i][1] + "\n";
								}

								showInfo(s);
							}
						} else if (this.activeQuest.acceptText.indexOf("$$") > -1) {
							// For "text$$12,1", event flag 12 is set to 1 and saved.
							String s = this.activeQuest.acceptText;
							
							// 格式 $$格子序号,值
							this.setTileFlag(MathUtil.toInt(s.substring(s.indexOf("$$") + 2, s.indexOf(','))),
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

						if (this.currentMap2.hasOverlay) {
							loadScreen(this.currentMap2.overlayScreen);
						}

						this.savePlayer();
						doSomething = true;
					}
				}
			}
		}

		return doSomething;
	}

	// 完成任务 发放奖励
	private boolean completeEvent() {
		// Requires the selected NPC to be the finisher and the quest to report complete; otherwise
		// returns false with nothing changed.
		boolean result = false;

		if ((null != activeQuest) && (null != selectedItem)
				&& (selectedItem.getStat((byte) 0) == activeQuest.finisherId) && activeQuest.isComplete()) {
			// 装备类任务 已经拥有的装备不重复给予
			if ( activeQuest.type == 1 || activeQuest.type == 6 )
			{
				// Equipment quests (types 1 and 6) skip the reward equipment if an equip slot
				// already holds that id; when player.items is null the loop never runs and the
				// item is always added.
				boolean flagA = false;
				
				for ( int j = 0; j < this.player.equipSlots.length && null != player.items; j++ )
				{
					if ( this.player.equipSlots[j] == this.activeQuest.rewardEquipId )
					{
						flagA = true;
						break;
					}
				}
				
				if ( flagA == false )
				{
					this.player.addItemById( activeQuest.rewardEquipId, activeQuest.rewardEquipCount );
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
					int indexA = instance.id - Game.itemIdBase;
					// With itemIdBase 80, item id 83 sets column 3 of the unlock row to 1.
					Game.frameData[GameConstants.UNLOCK_ROW][indexA] = 1;
				}

				itemDetails = itemDetails + MathUtil.colorize(instance.name, colorPalette[instance.colorIndex]) + "\u00d7" + instance.count + "\n";
			}

			itemDetails = itemDetails + Game.strings[ 109 ] + activeQuest.experience + "\n";
			
			if ( activeQuest.bonus != 0 )
			{
				itemDetails = itemDetails + Game.strings[ 101 ] + activeQuest.bonus;
			}
			
			// The bonus is added even when 0, in which case stat 33 is unchanged.
			this.player.setStat( (byte) 33, this.player.getStat( (byte) 33 ) + activeQuest.bonus );
			
			gainExperience(player, activeQuest.experience);

			// 重置任务
			activeQuest.reset();

			// 任务相关的NPC重置状态
			Player NPC;
			// NPCs whose id matches the finisher or giver get stat 12 cleared; the ids are read
			// after reset() has run.
			for (int index = 0; index < this.activeList.size(); index++) {
				NPC = (Player) this.activeList.elementAt(index);

				if (NPC.getStat((byte) 0) == activeQuest.finisherId
						|| NPC.getStat((byte) 0) == activeQuest.giverId) {
					NPC.setStat((byte) 12, 0);
				}
			}

			// Stat 14 mirrors the new level and stat 13 is set to -1 when the level rises.
			if ( currentLevel < activeQuest.nextLevel )
			{
				currentLevel = activeQuest.nextLevel;

				this.player.setStat( (byte) 14, currentLevel );
				this.player.setStat( (byte) 13, -1 );
			}

			lastEventTime = -1L;

			// Only commands containing '&' are run, matching the check inside queueCommandString.
			if ( activeQuest.finishCommand.indexOf( "&" ) > -1 )
			{
				this.queueCommandString( activeQuest.finishCommand );
			}

			result = true;

			this.activeQuest = null;

			if (this.currentMap2.hasOverlay) {
				loadScreen(this.currentMap2.overlayScreen);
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
	 * Opens the dialog screen in mode 2 so tryApplyEvent can accept the quest; selectedItem must
	 * be set. Only the text before '&' or "$$" is shown, and '&' is checked first when both are
	 * present.
	 */
	private void startDialog(Quest quest) {
		pushState( 4 );

		actionLock = 2;

		this.panels[ 4 ].find( "H0" ).attrs[ 12 ] = 0;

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
		activeUnitId = selectedItem.getStat( (byte) 0 );
		activeUnitOwner = this.player.getStat( (byte) 0 );

		// 按'|'分段
		this.currentEventParts = MathUtil.split( messageText, '|' );

		// 提示第一句话
		setComponentText( this.panels[ 4 ], "H0", ( String )this.currentEventParts.elementAt( 0 ), -1 );
		dialogIndex = 0;
		setImage( this.panels[ 4 ], "L13", ( Image ) null );
		setVisible( this.panels[ 4 ], "L15", true );

		// 名字 头像
		setComponentText( this.panels[ 4 ], "L14", selectedItem.name, -1 );
		setImage( this.panels[ 4 ], "L12", selectedItem.getImage() );
		this.player.setStat( (byte) 12, 0 );
	}

	/**
	 * Mode 0 dialog: the speaker ids come from selectedItem, while the name, portrait and lines
	 * come from unit.
	 */
	private void startUnitDialog(Player unit) {
		pushState( 4 );

		actionLock = 0;

		// 对话人ID
		activeUnitId = ( short )selectedItem.getStat( (byte) 0 );
		activeUnitOwner = ( short )this.player.getStat( (byte) 0 );

		this.panels[ 4 ].find( "H0" ).attrs[ 12 ] = 0;

		currentEventText = "";

		// 按'|'分段
		this.currentEventParts = MathUtil.split( unit.description, '|' );

		// 提示第一句话
		setComponentText( this.panels[ 4 ], "H0", ( String )currentEventParts.elementAt( 0 ), -1 );
		dialogIndex = 0;
		setImage( this.panels[ 4 ], "L13", ( Image ) null );
		setVisible( this.panels[ 4 ], "L15", true );

		// 名字 头像
		setComponentText( this.panels[ 4 ], "L14", unit.name, -1 );
		setImage( this.panels[ 4 ], "L12", unit.getImage() );
		this.player.setStat( (byte) 12, 0 );
	}

	/**
	 * Mode 1 dialog: currentEventText keeps the whole trigger text, command part included, while
	 * only the part before '&' is displayed.
	 */
	private void startEventDialog(Sprite trigger) {
		pushState( 4 );

		actionLock = 1;

		this.panels[ 4 ].find( "H0" ).attrs[ 12 ] = 0;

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

		selectedItem = findNpcById( trigger.npcId );
		int selectedCampID;
		// The part of the command before '&' is read as a camp id; -1 leaves stat 28 and
		// scrollOffset unchanged.
		String stringToCheck = trigger.command;

		if ( stringToCheck.indexOf( "&" ) > -1 )
		{
			stringToCheck = stringToCheck.substring( 0, stringToCheck.indexOf( "&" ) );
		}

		if ( ( selectedCampID = MathUtil.toInt( stringToCheck ) ) != -1 )
		{
			player.setStat( (byte) 28, selectedCampID );
			scrollOffset = selectedCampID;
		}

		setComponentText( this.panels[ 4 ], "L14", Game.cityNames[activeUnitId], -1 );
		setImage( this.panels[ 4 ], "L13", ( Image ) null );
		setVisible( this.panels[ 4 ], "L15", true );

		// The portrait comes from the first unit with that id, or is cleared when none is found.
		if ( findUnitById(activeUnitId) != null )
		{
			setImage( this.panels[ 4 ], "L12", findUnitById(activeUnitId).getImage() );
			return;
		}
		setImage( this.panels[ 4 ], "L12", ( Image ) null );
	}

	// 根据ID查找主角或场景中的角色
	public final Player findUnitById(int id) {
		// Checks the player first, then activeList, then activeNpcs, and returns the first match
		// or null; both vectors must be non-null.
		if (id == player.getStat( (byte) 0 ) )
		{
			return player;
		}

		Player aPlayer;
		for (int j = 0; j < this.activeList.size(); j++) {
			aPlayer = (Player) activeList.elementAt(j);

			if (aPlayer.getStat( (byte) 0 ) == id) {
				return aPlayer;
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
		// Speed (stat 9) times sin of the heading (stat 10) is shifted right by 8; for example sin
		// 128 and speed 6 give 768 >> 8 = 3 pixels.
		boolean moveCompleted = true;
		int cellX = -1;

		boolean continueFlying = false;
		// Java division truncates toward zero, so this holds only when stat 27 is -16 or less;
		// such mirrored units skip the blocking test.
		if ( unit.getStat( (byte) 27 ) / 16 < 0 && unit.mirrored )
		{
			continueFlying = true;
		}
		
		short[] box = unit.getBox();

		// 移动值X 定点数 右移8位
		int intValue = MathUtil.sin( unit.getStat( (byte) 10 ) ) * unit.getStat( (byte) 9 ) >> 8;

		int pivotX = unit.getStat( (byte) 25 ) + box[ 0 ];
		int pivotY = unit.getStat( (byte) 26 ) + box[ 1 ];
		short boxW = box[ 2 ];
		short boxH = box[ 3 ];

		int finalX = unit.getStat( (byte) 25 );

		if ( intValue > 0 )
		{
			// 右移
			if ( !continueFlying && Player.isAreaBlocked( map, pivotX + boxW, pivotY, intValue, boxH ) )
			{
				// 贴紧格子边缘
				cellX = ( pivotX + boxW + intValue ) / TileMap.tileWidth;
				// With 16-pixel tiles, a box right edge at 30 moving 5 gives cell 35/16 = 2, so
				// the box's right edge is snapped to 32.
				finalX = ( cellX * TileMap.tileWidth ) - ( box[ 0 ] + boxW );
				moveCompleted = false;
			}
			else
			{
				finalX = unit.getStat( (byte) 25 ) + intValue;
			}
		}
		else if ( intValue < 0 )
		{
			// 左移
			if ( !continueFlying && Player.isAreaBlocked( map, pivotX + intValue, pivotY, -intValue, boxH ) )
			{
				// 贴紧格子边缘
				cellX = (pivotX + intValue) / TileMap.tileWidth + 1; 
				// A box left edge reaching 17 gives cell 17/16 + 1 = 2, so the left edge is
				// snapped to 32.
				finalX = (cellX * TileMap.tileWidth) - box[0];
				moveCompleted = false;
			}
			else
			{
				finalX = unit.getStat( (byte) 25 ) + intValue;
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
		boolean moveY = true;

		boolean continueFlying = false;
		if ( unit.getStat( (byte) 27 ) / 16 < 0 && unit.mirrored )
		{
			continueFlying = true;
		}
		
		int numCell = -1;
		
		short[] box = unit.getBox();

		// The cos term is negated, so a positive cosine moves the unit up.
		int intValue = -( MathUtil.cos( unit.getStat( (byte) 10 ) ) * unit.getStat( (byte) 9 ) >> 8 );
		int spriteX = unit.getStat( (byte) 25 ) + box[ 0 ];
		// The box top includes stat 27 / 16 as a vertical lift, but the snapped positions below
		// use box[1] alone.
		int spriteY = unit.getStat( (byte) 26 ) + box[ 1 ] + unit.getStat( (byte) 27 ) / 16;
		short spriteWidth = box[ 2 ];
		short spriteHeight = box[ 3 ];
		int finalY = unit.getStat( (byte) 26 );

		if ( intValue > 0 )
		{
			// down move
			if ( !continueFlying && Player.isAreaBlocked( map, spriteX, spriteY + spriteHeight, spriteWidth, intValue ) )
			{
				// Box bottom 46 moving 4 with 16-pixel tiles gives cell 50/16 = 3, so the bottom
				// is snapped to 48.
				numCell = ( spriteY + spriteHeight + intValue ) / TileMap.tileHeight;
				finalY = ( numCell * TileMap.tileHeight ) - ( box[ 1 ] + spriteHeight );
				moveY = false;
			}
			else
			{
				finalY = unit.getStat( (byte) 26 ) + intValue;
			}
		}
		else if ( intValue < 0 )
		{
			// up move
			if ( !continueFlying && Player.isAreaBlocked( map, spriteX, spriteY + intValue, spriteWidth, -intValue ) )
			{
				numCell = ( spriteY + intValue ) / TileMap.tileHeight + 1;
				finalY = ( numCell * TileMap.tileHeight ) - box[ 1 ];
				moveY = false;
			}
			else
			{
				finalY = unit.getStat( (byte) 26 ) + intValue;
			}
		}

		if ( finalY < 0 ) finalY = 0;

		if ( finalY > map.height ) finalY = map.height;

		unit.setStat( (byte) 26, finalY );

		return moveY;
	}

	/**
	 * Fires at most one event per call: the first active, not-yet-done sprite whose area overlaps
	 * the unit and whose conditions all pass.
	 */
	private void checkUnitCollisions(Player unit) {
		if (null == sprites) {
			return;
		}

		int Left = unit.getStat( (byte) 25 ) + unit.getBox()[0];
		int Top = unit.getStat( (byte) 26 ) + unit.getBox()[1];
		int Right = unit.getBox()[2];
		int bottom = unit.getBox()[3];

		for (int i = 0; i < sprites.length; i++) {
			// 已经触发过的事件
			if (frameData[GameConstants.EVENT_ROW][sprites[i].id] == 1) {
				continue;
			}

			if ( sprites[i].type == 6 )
			{
				// 覆盖整张地图
				sprites[i].x = 0;
				sprites[i].y = 0;
				sprites[i].width = currentMap2.width;
				sprites[i].height = currentMap2.height;

				for ( int m = 0; m < sprites[i].conditions.length; m++ )
				{
					// The first kind-0 condition names a unit in column 2; if that id is not the
					// player, the matching ally becomes the unit tested and copies the player's
					// stat 13. The overlap box is still the one taken from the original unit.
					if ( sprites[i].conditions[m][ 0 ] == 0 )
					{
						if ( sprites[i].conditions[m][ 2 ] != player.getStat( (byte) 0 ) )
						{
							for ( int n = 0; n < activeList.size( ); n++ )
							{
								if ( ( ( Player )activeList.elementAt( n ) ).getStat( (byte) 0 ) == sprites[i].conditions[m][ 2 ] )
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

			if ( MathUtil.intersects(Left, Top, Right, bottom, sprites[i].x,sprites[i].y,sprites[i].width,sprites[i].height ) )
			{
				// Stays true only if every condition passes applyEffectArray.
				boolean hasError = true;

				// 检查全部触发条件
				for (int j = 0; j < sprites[i].conditions.length; j++) {
					if (!unit.applyEffectArray(sprites[i].conditions[j])) {
						hasError = false;
						break;
					}
				}

				if (hasError && sprites[i].active) {
					// A full-map trigger carrying a command is permanently turned into a type 2
					// command event.
					if (sprites[i].type == 6 && sprites[i].command.indexOf('&') >= 0) {
						sprites[i].type = 2;
					}

					runEvent(sprites[i], 1);
					break;
				}
			} else {
				// Mode 1 sprites are re-armed only while the unit is outside them, so they fire
				// again only after the unit leaves and re-enters.
				if (sprites[i].mode == 1) {
					sprites[i].active = true;
				}
			}
		}
	}
	
	// 设置地形块
	public final void setTileFlag(int i, int tile)
	{
		// Writing 1 marks the event done, so checkUnitCollisions and triggerTileEvent(-2) then
		// skip it.
		frameData[ GameConstants.EVENT_ROW ][ i ] = ( byte )tile;
		saveExtra();
	}

	// 触发事件 direction为-2时只触发未完成且可用的事件
	public final void triggerTileEvent(int index, int direction)
	{
		// Only the first sprite with a matching id is handled; any other direction value fires it
		// without the done or active checks.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].id != index) {
				continue;
			}

			if (direction == -2) {
				if (frameData[GameConstants.EVENT_ROW][sprites[i].id] != 1) {
					if (sprites[i].active) {
						runEvent(sprites[i], direction);
					}
				}
			} else {
				runEvent(sprites[i], direction);
			}
			break;
		}
	}
	
	// 触发精灵事件
	private void runEvent(Sprite sprite, int triggerType) {
		// triggerType is 1 from collisions and the caller's value from triggerTileEvent; only type
		// 1 events look at it.
		switch (sprite.type) {
		case 1:
			if (triggerType == -1) {
				messageBox.show(new StringBuffer().append(findNpcById(sprite.npcId).name).append(":").append(sprite.text).toString());
				break;
			}
			startEventDialog(sprite);
			break;

		case 2:
			queueCommandString(sprite.command);
			break;

		case 3:
			endTurn();
			break;

		case 4:
			{
				Player target = findUnitById( MathUtil.toInt( sprite.command ) );
				if ( null != target )
				{
					engageUnit( target );
				}
				break;
			}

		case 6:
			startEventDialog(sprite);
			break;

		case 7:
			soundPlayer.stop( 0 );
			GameState.keyCode = 0;
			GameState.keyPressed = false;
			GameState.keyReleased = false;
			resetState();
			pushState( 26 );
			break;

		case 8:
			// When the text is "1", the command's cell coordinates, converted to pixels as in
			// applyPendingCommand, are also stored as header values and the player is saved.
			if ( null != sprite.text && sprite.text.equals("1") )
			{
				String s = sprite.command.substring(0, sprite.command.indexOf('&'));
				int x = MathUtil.toInt(sprite.command.substring(sprite.command.indexOf('&') + 1, sprite.command.indexOf(','))) * TileMap.tileWidth + TileMap.tileWidth;
				int y = MathUtil.toInt(sprite.command.substring(sprite.command.indexOf(',') + 1)) * TileMap.tileHeight + TileMap.tileHeight;
				setHeaderValues( ( byte )MathUtil.toInt( s ), x, y );
				savePlayer();
			}

			applyPendingCommand(sprite.command);
			break;

		case 9:
			{
				// 视角切换到指定角色
				int npcID = MathUtil.toInt( sprite.command );
				
				if ( npcID != player.getStat( (byte) 0 ) )
				{
					Player ally;
					for (int index = 0; index < this.activeList.size(); index++) {
						ally = (Player) this.activeList.elementAt(index);
						if (ally.getStat( (byte) 0 ) == npcID) {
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

				currentMap2.reset();
				currentMap2.update();
				break;
			}

		case 10:
			// A complete quest shows strings[103]; a quest whose requirement lacks "-1" shows a
			// dialog on every hit; otherwise, or with no quest, strings[105] is shown once.
			if (activeQuest != null)
			{
				if (activeQuest.isComplete()) {
					if (animFrame == 0) {
						showInfo(Game.strings[ 103 ]);
						this.animFrame = 1;
						this.sendWaitNotice();
					}
					break;
				}
				if (activeQuest.requirement.indexOf("-1") < 0) {
					showDialog(strings[104], Game.strings[ 38 ]);
					break;
				}
				if (animFrame == 0) {
					showInfo(Game.strings[ 105 ]);
					this.sendWaitNotice();
					this.animFrame = 1;
				}
				break;
			}

			if (animFrame == 0) {
				showInfo(Game.strings[ 105 ]);
				this.sendWaitNotice();
				this.animFrame = 1;
			}
			break;

		case 11:
			applyPendingCommand(sprite.command);
			break;

		default:
			break;
		}

		// Disarms the sprite; only mode 1 sprites are re-armed, by checkUnitCollisions.
		sprite.active = false;

		// 特定事件 更新主角状态与编队
		if ( sprite.id == 43 )
		{
			player.setStat( (byte) 23, 1 );
			player.applySetBonus();
			player.setStat( (byte) 31, player.getStat( (byte) 2 ) );
			player.setStat( (byte) 32, player.getStat( (byte) 3 ) );
			resetBattleState();
			GridButton.counter--;
			buttonGrid[0][ 1 ].state = 1;
			player.setStatBytes( (byte) 29, new byte[ ] { 1, 1, 1, 1, 0, 0, 0 } );
			buttonGrid[0][ 1 ].refresh( );
			saveSlots();
			loadScreen( currentMap2.overlayScreen );
			savePlayer();
			saveOrder();
			updateRouteBars();
			this.updatePlayerStats();
		}

		// Mode 0 events are one-shot: flagged done and saved.
		if ( sprite.mode == 0 )
		{
			// 一次性事件 记录已完成
			frameData[ GameConstants.EVENT_ROW ][ sprite.id ] = 1;
			saveExtra();
		}
	}
	
	private static void pushState(int gameState) {
		// Clearing input keeps the key that caused the switch from acting in the new state.
		GameState.keyCode = 0;
		GameState.keyPressed = false;
		GameState.keyReleased = false;
		
		System.gc();
		
		// 新状态 对应的画面未加载时先加载
		if ( null == Game.panels || null == Game.panels[gameState] )
		{
			loadScreen(gameState);
		}
		
		// Writes at index battleMode, then increments it; the stack holds 16 entries.
		Game.stateStack[Game.battleMode++] = (byte)gameState;
	}

	private static void popState() {
		// Clamps at 0; entries stay in the array and are overwritten by the next push.
		Game.battleMode--;

		if (Game.battleMode < 0) {
			Game.battleMode = 0;
		}
	}

	private static byte peekState()
	{
		// With an empty stack this returns entry 0.
		return Game.stateStack[Game.battleMode-1<0?0:Game.battleMode-1];
	}

	// 提示等待
	private void sendWaitNotice() {
		// Used after the type 10 notices: starts a move along the current heading (stat 10) with
		// -15, checks it against the map, then ends the action.
		this.player.startMove(this.player.getStat( (byte) 10 ), -15, false);
		canReachTile(this.currentMap2, this.player);
		this.player.resetAction();
	}

	private static boolean setComponentText( Panel toolbar, String name, String value, int selectedIndex)
	{
		Panel btn;
		if ( null != ( btn = toolbar.find( name ) ) )
		{
			// The highlight and attr 12 are always cleared, even when the text is unchanged.
			btn.highlighted = false;
			btn.attrs[12] = 0;
			
			// 字相同的时候不做处理 
			if ( null != btn.getText( ) && btn.getText( ).equals( value ) )
			{
				// Identical text returns true without applying selectedIndex; -1 also skips
				// selection.
				return true;
			}
			
			if ( selectedIndex > -1 )
			{
				btn.select( selectedIndex );
			}
			
			btn.setText(value);
			return true;
		}
		
		// False means no child with that name exists.
		return false;
	}

	private static String getComponentText(Panel toolbar, String name) {
		Panel btn;
		if ((btn = toolbar.find( name )) != null) {
			// Returns slot 2 of the child's texts, or "" when the child is missing.
			return btn.texts[2];
		}
		return "";
	}
}
