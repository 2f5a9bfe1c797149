package unnamed;

import java.io.DataInputStream;

public final class AiScript implements GameConstants
{

    static
    {
        String[ ][ ] commandNames =
        {
            { "巡逻", "搜查", "移动到", "等待", "进攻", "防守", "召唤", "使用物品", "侧翼包围", "启动事件", "逃跑", "事件完成", "切换精灵", "移除NPC", "切换AI", "", "" },
            { "巡逻", "搜查", "移动到", "等待", "进攻", "防守", "召唤", "使用物品", "侧翼包围", "启动事件", "逃跑", "事件完成", "切换精灵", "移除NPC", "切换AI", "", "" },
            { "守卫", "掩护", "进攻", "搜查", "移动到房间" },
            { "尾随", "掩护尾部", "检查门", "等待", "编队" }
        };
    }

    public Player unit;
    
    public String title;
    
    public byte version;

    public int cycle = 5;
  
    public int waitTimer = 0;

    public int modelTimer = 0;
    
    public int frame;
    
    public byte mode;
    
    public byte actionFlag;

    public short currentStep = 0;
    //指令序列
    public short[ ][ ] commands;
    
    public byte[ ] completed;
    
    public short[ ][ ][ ] preconditions;
    
    public short[ ][ ][ ] playerConditions;

    public int homeX;
    
    public int homeY;
    
    public int targetX;
    
    public int targetY;
    
    public int wanderRangeX;
   
    public int wanderRangeY;
    
    public boolean stepPending = true;
    
    public int stepIndex = 0;
    
    public boolean finished = false;

    public AiScript( )
    {
        stepIndex = 0;
        finished = false;
    }

    /**
     * creates an independent copy of this macro
     */
    public final AiScript copy( )
    {
        AiScript res;
        (res = new AiScript( )).title = title;
        res.version = version;
        res.cycle = cycle;
        res.frame = frame;
        res.mode = mode;
        res.actionFlag = actionFlag;
        // Timers, home point and unit are not copied; attach must be called on the copy.
        res.commands = new short[commands.length][ ];
        res.completed = new byte[commands.length];
        for( int i = 0; i < res.completed.length; i++ ) res.completed[i] = 0;
        
        for( int i = 0; i < res.commands.length; i++ )
        {
            res.commands[i] = new short[commands[i].length];
            for( int j = 0; j < res.commands[i].length; j++ )
            {
                res.commands[i][j] = commands[i][j];
            }
        }
        res.preconditions = new short[preconditions.length][ ][ ];
        for( int i = 0; i < res.preconditions.length; i++ )
        {
            res.preconditions[i] = new short[preconditions[i].length][ ];
            for( int j = 0; j < res.preconditions[i].length; j++ )
            {
                res.preconditions[i][j] = new short[preconditions[i][j].length];
                for( int k = 0; k < res.preconditions[i][j].length; k++ )
                {
                    res.preconditions[i][j][k] = preconditions[i][j][k];
                }
            }
        }
        res.playerConditions = new short[playerConditions.length][ ][ ];
        for( int i = 0; i < res.playerConditions.length; i++ )
        {
            res.playerConditions[i] = new short[playerConditions[i].length][ ];
            for( int j = 0; j < res.playerConditions[i].length; j++ )
            {
                res.playerConditions[i][j] = new short[playerConditions[i][j].length];
                for( int k = 0; k < res.playerConditions[i][j].length; k++ )
                {
                    res.playerConditions[i][j][k] = playerConditions[i][j][k];
                }
            }
        }
        return res;
    }

    private void clearPending( )
    {
        stepPending = false;
    }

    /**
     * updates current state to perform the next command
     */
    public final void advance( int reason )
    {
    	 String reasons[ ] =
             {
                 "collide with map",
                 "move end",
                 "attack end",
                 "normal or chat",
                 "move -1",
                 "wait for end",
                 "搜索结束",
                 "camera stop.",
                 "keyend",
                 "end event",
                 ""
             };
         stepPending = true;
         stepIndex++;
         // Passing the end either restarts the sequence with fresh completion marks in mode 1 or
         // marks the script finished in other modes; finished stops findNextStep from choosing
         // anything.
         if( stepIndex >= commands.length )
         {
        	 if( mode == 1 )
             {
                 stepIndex = 0;
                 completed = new byte[commands.length];
                 for( int i = 0; i < completed.length; i++ ) completed[i] = 0;
             }
        	 else { 
        		 this.finished  = true;
        	 }
         }
         // Setting frame to 1 keeps mode 0 from reselecting until frame cycles back to 0 in tick.
         frame = 1;
         syncDistance( );
         // Only reason 0 forces an immediate return home and reselection; every other reason
         // leaves selection to the next tick.
         if( reason == 0 )
         {
             resetToHome( );
             selectStep( );
         }
    }
    
    /**
     * Called when the unit cannot reach its tile; reason 0 (collide with map) ends the current
     * command, sends the unit home and selects again at once.
     */
    public final void abandonStep( int reason )
    {
        advance( reason );
    }

    /**
     * Drops the move aim while the unit stands idle: the target becomes its own position.
     */
    public final void stop( )
    {
        if( null != unit )
        {
            targetX = unit.getStat( (byte) 25 );
            targetY = unit.getStat( (byte) 26 );
        }
    }

    /**
     * Forces the unit to return to its home point
     */
    public final void resetToHome( )
    {
        targetX = homeX;
        targetY = homeY;
        unit.setStat( (byte) 12, 0 );
        // Only mode 0 resets the current step; sequential modes keep their place.
        if( mode == 0 ) currentStep = 0;
        syncDistance( );
    }

    /**
     * stores the distance to the hero in stats 11 and 20
     */
    private void syncDistance( )
    { 
    	// Stats 11 and 20 are overwritten with the distance to the hero, while attach reads the
    	// same stats as the wander range, so attach must run before the first sync.
    	unit.setStat( (byte) 11, MathUtil.abs( Game.player.getStat( (byte) 25 ) - unit.getStat( (byte) 25 ) ) ); 
        unit.setStat( (byte) 20, MathUtil.abs( Game.player.getStat( (byte) 26 ) - unit.getStat( (byte) 26 ) ) );
    }

    /**
     * initializes this macro for a given unit
     */
    public final void attach( Player unit )
    {
        this.unit = unit;
        // The spawn position becomes the fixed home point for wander and resetToHome.
        homeX = unit.getStat( (byte) 25 );
        homeY = unit.getStat( (byte) 26 );
        wanderRangeX = unit.getStat( (byte) 11 );
        wanderRangeY = unit.getStat( (byte) 20 );
        targetX = homeX;
        targetY = homeY;
        unit.setStat( (byte) 9, 0 );
    }

    /**
     * checks whether to end some pending command and/or begin performing the next one
     */
    public final void tick( )
    {
		// check if a timed model change has run out
		if (this.modelTimer > 0) {
			this.modelTimer--;
			// The model changes back on the tick the counter reaches zero, so a duration of n ends
			// n ticks after changeModel.
			if (this.modelTimer == 0) {
				// change back to the own model and end the pending command
				changeModel(this.unit.spriteId, -1);
				clearPending();
			}
		}
		// perform the hold position action while waiting
		if (this.waitTimer > 0) {
			this.waitTimer--;
			// if no more wait-time, end the pending command and select the
			// next available one
			if (this.waitTimer == 0) {
				advance(5);
			}
			this.unit.setStat((byte) 12, 0);
			this.unit.performAction(
					this.unit.getStat((byte) 4) * 17 + 0);
			return;
		}

		// update distance-related variables
		syncDistance();

		// not busy, wait for some action end
		if (!stepPending) {
			
			// find out what action is currently being performed
			if (this.commands[currentStep][0] == 7) {
				if (!Game.getInstance().viewport.isMoving()) {
					advance(7);
				}
				// if this is a switch, no normal tick logic is necessary
				return;
			}
			switch (this.unit.getStat((byte) 12)) {
			// standing still, or in a normal action
			case 0 :
			case 2 :
				// only normal and chat actions can be interrupted by another
				// command
				if (this.commands[currentStep][0] == 4) {
					Player actor;
					if (this.commands[currentStep][3] < 0) {
						actor = Game.getInstance().findUnitById(-this.commands[currentStep][3] - 1);
						//默认是自己的
					} else {
						actor = this.unit;
					}
					// Both checks test the same condition, so this is just actor state not equal
					// to 0.
					if ((actor.getStat((byte) 12) != 0) && (actor.getStat((byte) 12) != 0)) {
						if (actor.getStat((byte) 12) == 3) {
							if (!actor.mover.actionHandled) {
								// activate attack damage and terminate the
								// command pending
								actor.mover.actionHandled = true;
								advance(2);
							}
						}
					} else {
						// action finished, DROP the command
						advance(2);
					}
					// not attacking, so action finished as well
				} else {
					advance(3);
				}
				break;
			// moving
			case 1 :
				// if this command moves the unit to a point
				if( actionFlag == 0 && commands[currentStep][0] == 2 )
				{
					// With both parameters -1 the move target is recomputed every tick, either
					// ahead of the unit along its heading or onto the hero.
					if( commands[currentStep][2] == -1 && commands[currentStep][3] == -1 )
					{
						if( unit.getStat( (byte) 19 ) != 1 )
						{
							// Trig values are scaled by 256, so the shift by 8 turns them back
							// into pixels; for a cosine of 256 and a range of 40 the offset is 40.
							targetX = unit.getStat( (byte) 25 ) + ( MathUtil.cos( unit.getStat( (byte) 10 ) ) * unit.getStat( (byte) 11 ) >> 8 );
							targetY = unit.getStat( (byte) 26 ) - ( MathUtil.sin( unit.getStat( (byte) 10 ) ) * unit.getStat( (byte) 20 ) >> 8 );
							moveTo( targetX, targetY );
						}
						else
						{
							moveTo( Game.player.getStat( (byte) 25 ), Game.player.getStat( (byte) 26 ) );
						}
					}
					else
					{
						// Tile coordinates become the pixel center of the tile; with 16-pixel
						// tiles, tile 3 becomes 56.
						moveTo( commands[currentStep][2] * TileMap.tileWidth + TileMap.tileWidth / 2, commands[currentStep][3] * TileMap.tileHeight + TileMap.tileHeight / 2 );
					}
				}

				// distance to the target point
				int dist = MathUtil.distance( unit.getStat( (byte) 25 ), unit.getStat( (byte) 26 ), targetX, targetY );
				// The height stat is scaled down by 16 and folded into the distance, so a unit
				// still in the air does not count as arrived.
				int height = MathUtil.abs( unit.getStat( (byte) 27 ) >> 4 );
				
				dist = MathUtil.sqrt( dist * dist + height * height );
				// Stat 9 is the arrival tolerance; attach and startWait set it to 0, which demands
				// an exact hit.
				if( dist <= unit.getStat( (byte) 9 ))
				{
					// target reached
					unit.setStat( (byte) 25, targetX );
					unit.setStat( (byte) 26, targetY );
					advance( 1 );
				}
				else
				{
					// keep moving toward the target
					moveTo( targetX, targetY );
				}

				// flanking: stop once inside the area around the hero
				if (this.commands[currentStep][0] == 8) {
					// The box around the hero spans twice each flank parameter, centered on the
					// hero; the unit itself is tested as a 2 by 2 box.
					if( MathUtil.intersects( unit.getStat( (byte) 25 ) - 1, unit.getStat( (byte) 26 ) - 1, 2, 2, Game.player.getStat( (byte) 25 ) - commands[currentStep][2], Game.player.getStat( (byte) 26 ) - commands[currentStep][3], commands[currentStep][2] * 2, commands[currentStep][3] * 2 ) )
					{
						if (dist > MathUtil.length(commands[currentStep][2], commands[currentStep][3] ))
						{	
							// The unit turns to face the hero.
							int angle = MathUtil.angle( Game.player.getStat( (byte) 25 ), Game.player.getStat( (byte) 26 ), unit.getStat( (byte) 25 ), unit.getStat( (byte) 26 ) );
							unit.setFacingFromAngle( angle );
							unit.setStat( (byte) 12, 0 );
							advance( 1 );
						}
					}
				}
				break;

			case 3 :
				Player actor;
				// find the acting unit
				if (this.commands[currentStep][3] < 0) {
					actor = Game.getInstance().findUnitById(-this.commands[currentStep][3] - 1);
				} else {
					actor = this.unit;
				}
				if (!actor.mover.actionHandled) {
						// activate attack damage and terminate the
						// command pending
						actor.mover.actionHandled = true;
						advance(2);
					} 
				break;
			default :
				break;
			}
		} 
		// the previous state already received another command which must be selected and executed
		if( stepPending || ( !stepPending && commands.length > 0 && commands[currentStep][0] == 0 )   )
		{
			switch( mode )
			{
				case 0:
					if( frame == 0 || ( commands.length > 0 && commands[currentStep][0] == 0  )  )
					{
						// Returning home before selection happens for every step except wander.
						if( commands.length <= 0 || commands[currentStep][0] != 0 )
						{
							// choose next command to be performed
							resetToHome( );
						}
						// verify which of the following commands can currently be
						// performed
						selectStep( );
					}
					break;
				// Modes 1 and 2 share the sequential selection.
				case 1:

				case 2:
					findNextStep( );
					break;
			}
			// cycle must be nonzero; it comes from the stream and defaults to 5.
			frame = ( frame + 1 ) % cycle;
		}
	}

    /**
     * jumps to the last command and performs it
     */
    public final void jumpToLast( )
    {
        advance( 9 );
        // advance with reason 9 only moves the index; the last command is then executed directly
        // unless it is already current.
        if( currentStep != commands.length - 1 )
        {
            currentStep =(short) ( commands.length - 1 );
            executeStep( currentStep );
            stepPending = false;
        }
    }

    /**
     * select a step to be performed after advance
     */
    private void findNextStep( )
    {
        //如果 完成 则不进入循环 等待下一条命令
        if( !finished )
        {
            boolean okay;
            int tries = 0;
            // The search starts from the index left by advance, not from the current step.
            currentStep = (short) stepIndex;
            do
            {
                okay = true;
                // check for prerequisite to be finished
                if( commands[currentStep][1] - 1 != -1 && completed[commands[currentStep][1] - 1] != 1 )
                {
                    okay = false;
                }
                // check unit prerequisites
                for( int i = 0; i < preconditions[currentStep].length && null != unit && okay == true; i++ )
                {
                    if( unit.applyEffectArray( preconditions[currentStep][i] ) == false )
                    {
                        okay = false;
                        break;
                    }
                }
                // check player prerequisites
                for( int i = 0; i < playerConditions[currentStep].length && null != Game.player && okay == true; i++ )
                {
                    if( Game.player.applyEffectArray( playerConditions[currentStep][i] ) == false )
                    {
                        okay = false;
                        break;
                    }
                }
                // skip going on, to ensure order on the same group
                if( !okay )
                {
                    stepIndex++;
                    currentStep++;
                }
                // Running past the end wraps to step 0 and clears all completion marks. If no step
                // is eligible within two rounds, the step stays pending until a later tick.
                if( currentStep >= commands.length )
                {
                    stepIndex = 0;
                    currentStep = 0;
                    completed = new byte[commands.length];
                    for( int i = 0; i < completed.length; i++ ) completed[i] = 0;
                }
            }
            while( !okay && ++tries < 2 * commands.length );
            if( !okay ) return;
            executeStep( currentStep );
            stepPending = false;
        }
    }

    /**
     * finds a step to activate
     */
    private void selectStep( )
    {
        // Searching from the last command down means that, among eligible steps, the lowest index
        // checked last wins when groups tie.
        int min = 0;
        // if can skip to another group
        if( !stepPending )
        {
            // When nothing is pending, step 0 is left out of the search, so the first command is
            // only chosen while a new step is still pending.
            min = 1;
        }
        for( int i = commands.length - 1; i >= min; i-- )
        {
            boolean okay = true;
            // check unit prerequisites
            for( int j = 0; j < preconditions[i].length && null != unit; j++ )
            {
                if( unit.applyEffectArray( preconditions[i][j] ) == false )
                {
                    okay = false;
                    break;
                }
            }
            // check player prerequisites
            for( int j = 0; j < playerConditions[i].length && null != Game.player && okay == true; j++ )
            {
                if( Game.player.applyEffectArray( playerConditions[i][j] ) == false )
                {
                    okay = false;
                    break;
                }
            }
            // if matched, activate. check to give priority to the foremost steps
            if( okay && commands[i][1] >= commands[currentStep][1] )
            {
                currentStep =(short) i;
                executeStep( currentStep );
            }
        }
    }

    /**
     * executes the given step
     */
    private void executeStep( int currentStep )
    {
        {
            // Types 12 and 13 fall through to default and do nothing; type 4 counts as completed
            // only when the attack action succeeds.
            switch( commands[currentStep][0] )
            {
                // wander around.
                case 0: 
                    wander( );
                    completed[currentStep] = 1;
                    break;
                case 1:
                    changeModel( commands[currentStep][2], commands[currentStep][3] );
                    completed[currentStep] = 1;
                    break;
                case 2:
                    // if no target was defined, use the unit's heading or the hero
                    if( commands[currentStep][2] == -1 && commands[currentStep][3] == -1 )
                    {
                        if( unit.getStat( (byte) 19 ) != 1 )
                        {
                            targetX = unit.getStat( (byte) 25 ) + ( MathUtil.cos( unit.getStat( (byte) 10 ) ) * unit.getStat( (byte) 11 ) >> 8 );
                            targetY = unit.getStat( (byte) 26 ) - ( MathUtil.sin( unit.getStat( (byte) 10 ) ) * unit.getStat( (byte) 20 ) >> 8 );
                            moveTo( targetX, targetY );
                        }
                        else
                        {
                            moveTo( Game.player.getStat( (byte) 25 ), Game.player.getStat( (byte) 26 ) );
                        }
                    }
                    else
                    {
                        moveTo( commands[currentStep][2] * TileMap.tileWidth + TileMap.tileWidth / 2, commands[currentStep][3] * TileMap.tileHeight + TileMap.tileHeight / 2 );
                    }
                    completed[currentStep] = 1;
                    break;
                case 3:
                    startWait( commands[currentStep][2] );
                    completed[currentStep] = 1;
                    break;
                case 4:
                    boolean done = tryAttack( commands[currentStep][2], commands[currentStep][3] );
                    if( done )
                    {
                        completed[currentStep] = 1;
                    }
                    break;
                case 5: 
                	resetUnit( commands[currentStep][2], commands[currentStep][3] );
                    completed[currentStep] = 1;
                    break;
                case 6:
                    completed[currentStep] = 1;
                    break;
                case 7:
                    switchToUnit( commands[currentStep][2], commands[currentStep][3] );
                    completed[currentStep] = 1;
                    break;
                case 8:
                    flankPlayer( commands[currentStep][2], commands[currentStep][3] );
                    completed[currentStep] = 1;
                    break;
                case 9:
                    dispatchEvent( commands[currentStep][2], commands[currentStep][3] );
                    completed[currentStep] = 1;
                    break;
                case 10:
                    scatter( commands[currentStep][2], commands[currentStep][3] );
                    completed[currentStep] = 1;
                    break;
                case 11:
                	Game.getInstance().setEventFlag( commands[currentStep][2], commands[currentStep][3] );
                    completed[currentStep] = 1;
                    break;
                case 14:
                    switchScript( commands[currentStep][2], commands[currentStep][3] );
                    completed[currentStep] = 1;
                    break;
                default:
                    break;
            }
        }
        clearPending( );
    }

    private static void dispatchEvent( int eventId, int param )
    {
        Game.getInstance( ).triggerEvent( eventId, param );
    }

    /**
     * gives the unit a fresh copy of another AI script
     */
    private static boolean switchScript( int scriptId, int uid )
    {
    	Player unit;
        unit = Game.getInstance( ).findUnitById( uid );
    
        // The script is copied so that each unit owns its own timers and completion marks.
        unit.steering = Game.aiScripts[scriptId].copy();
        unit.steering.attach( unit );
        unit.steering.resetToHome( );
        unit.resetAction( );
        // The result is always false and is ignored by executeStep.
        return false;
    }

    private static void switchToUnit( int id, int nextChar )
    {
        // Stat 0 is compared with id, so ids here are unit ids, not list positions.
        if( id != Game.player.getStat( (byte) 0 ) )
        {
            for( int i = 0; i < Game.getInstance( ).activeList.size( ); i++ )
            {
                Player p = (Player) Game.getInstance( ).activeList.elementAt( i );
                if( p.getStat( (byte) 0 ) == id )
                {
                    Game.tileMap.control.glideSpeed = nextChar;
                    Game.getInstance( ).viewport.follow( p );
                    break;
                }
            }
        }
        else
        {
            Game.tileMap.control.glideSpeed = nextChar;
            Game.getInstance( ).viewport.follow( Game.player );
        }
        Game.tileMap.reset( );
        Game.tileMap.update( );
    }

    /**
     * moves the unit to a diagonal point beside the hero
     */
    private void flankPlayer( int x, int y )
    {
        int angle = MathUtil.angle( Game.player.getStat( (byte) 25 ), Game.player.getStat( (byte) 26 ), unit.getStat( (byte) 25 ), unit.getStat( (byte) 26 ) );
        // Adding 45 before dividing by 90 rounds the angle to the nearest quarter; for example 100
        // becomes 145 and picks entry 1.
        angle += 45;
        angle %= 360;
        int quarter = angle / 90;
        int[][] dir = { { -1, -1 }, {  1, -1 }, {  1,  1 }, { -1,  1 } };
        int distanceX = x * dir[quarter][0];
        int distanceY = y * dir[quarter][1];
        targetX = distanceX + Game.player.getStat( (byte) 25 );
        targetY = distanceY + Game.player.getStat( (byte) 26 );
        moveTo( targetX, targetY );  
    }

    /**
     * move the npc to a random location near its home point
     */
    private void wander( )
    {
        int direction;
        if( Game.viewMode == 1 )
        {
        	//返回 180 角度
            direction = MathUtil.randomRange( 0, 2 ) * 180;
        }
        else if( unit.getStat( (byte) 30 ) == 8 )
        {
            direction = MathUtil.randomRange( 0, 2 ) * 180;
        }
        else
        {
            // all directions
        	//返回 90 角度
            direction = MathUtil.randomRange( 0, 4 ) * 90;
        }
        // Dividing by 256 undoes the trig scale, so wanderRangeX is the full offset from home.
        moveTo( homeX + MathUtil.cos( direction ) * wanderRangeX / 256,
                 homeY - MathUtil.sin( direction ) * wanderRangeY / 256 );
    }

    /**
     * performs the hold position action
     */
    private void startWait( int value )
    {
        unit.setStat( (byte) 9, 0 );
        unit.setStat( (byte) 12, 0 );
        unit.performAction( unit.getStat( (byte) 4 ) * 17 + 0 );
        // save the wait-timer between the current state
        waitTimer = value;
    }

    /**
     * sets a new model (stat 34) for the unit, optionally changing back after a duration
     */
    private void changeModel( int modelId, int duration )
    {
        Player u;
            // get the correct unit to change
        if( duration < -1 )
        {
            // Durations below -1 encode a unit to act on: -2 selects unit 0, -3 unit 1, and the
            // duration itself becomes -1.
            int unitId = -duration - 1;
            duration = -1;
            u = Game.getInstance( ).findUnitById( unitId );
        }
        else
        {
            u = unit;
        }
        // Changing back to the own model (-1) is skipped if the unit already has it.
        if( modelId == -1 && u.getStat( (byte) 34 ) == u.spriteId )
        {
            // already showing its own model
            return;
        }
        // if the model differs from the current one
        if( modelId != u.getStat( (byte) 34 ) )
        {
            // tick changes the model back once modelTimer runs out
            modelTimer = duration;
            u.setStat( (byte) 18, u.getStat( (byte) 4 ) * 17 + 0 );
            u.resetAction( );
            if( modelId != -1 )
            {
                u.setStat( (byte) 34, modelId );
            }
            else
            {
                u.setStat( (byte) 34, u.spriteId );
            }
            // allows for the movement toward the target
            u.mover.actionHandled = false;
            u.reloadModel( false, true );
            u.performAction( u.getStat( (byte) 4 ) * 17 + 0 );
            u.mover.counter = 0;
            u.mover.timer = 0; 
        }
    }

    /**
     * moves the npc directly to a given point
     */
    private void moveTo( int x, int y )
    {
        // Targets are clamped inside the stage so the unit never heads off the map.
        if( x < 0 ) x = 0;
        if( x > Game.tileMap.width - 1 ) x = Game.tileMap.width - 1;
        if( y < 0 ) y = 0;
        if( y > Game.tileMap.height - 1 ) y = Game.tileMap.height - 1;
        targetX = x;
        targetY = y;
        int angle = MathUtil.angle( targetX, targetY, unit.getStat( (byte) 25 ), unit.getStat( (byte) 26 ) );
        unit.setFacingFromAngle( angle );      	
        // An angle of -1 means the unit is already on the target, so the move ends at once.
        if( angle == -1 )
        {
            advance( 4 );
            return;
        }
        unit.startMove(angle, unit.speed,false);
    }

    /**
     * sets the spawn delay of the given unit and resets it to its home point
     */
    private static void resetUnit( int unitId, int spawnDelay )
    {
    	Player unit;
        unit = Game.getInstance( ).findUnitById( unitId );
        unit.spawnDelay = spawnDelay;
        Game.resetNpc( unit );
    }

    /**
     * performs the given action option, with the given chance in percent
     */
    private boolean tryAttack( int option, int chance )
    {
        Player actor;
        if( chance < 0 )
        {
            // A negative chance picks another unit in the same way and makes the action certain.
            actor = Game.getInstance( ).findUnitById( -chance - 1 );
            chance = 100;
        }
        else
        {
            actor = unit;
        }
        // verify if it will be performed
        boolean done = MathUtil.random( 100 ) < chance;
        // not yet activated
        if( !done )
        {
            return false;
        }
        // Stat 18 modulo 17 gives the action offset; offsets 4 to 10 are the option actions, which
        // are only replayed in mode 2.
        if( actor.getStat( (byte) 18 ) % 17 >= 4 && actor.getStat( (byte) 18 ) % 17 <= 10 )
        {
            done = false;
            // if passive action, activate it
            if( mode == 2 )
            {
                done = actor.performAction( actor.getStat( (byte) 4 ) * 17 + ( 4 + option ) );
                if( done )
                {
                    actor.setFacingFromAngle( MathUtil.angle( Game.player.getStat( (byte) 25 ), Game.player.getStat( (byte) 26 ), actor.getStat( (byte) 25 ), actor.getStat( (byte) 26 ) ) );
                    actor.setStat( (byte) 12, 3 );
                    actor.setStat( (byte) 9, 0 );
                }
            }
            return done;
        }

        // combat action
        done = actor.performAction( actor.getStat( (byte) 4 ) * 17 + ( 4 + option ) );
        // activate command slots
        actor.setStat( (byte) 12, 3 );
        actor.setFacingFromAngle( MathUtil.angle( Game.player.getStat( (byte) 25 ), Game.player.getStat( (byte) 26 ), actor.getStat( (byte) 25 ), actor.getStat( (byte) 26 ) ) );
        actor.setStat( (byte) 9, 0 );
        // unit 123 shows a message for option 2, otherwise hides it
        if( done && actor.getStat( (byte) 0 ) == 123 )
        {
            if( option == 2 ) Game.tileMap.showMessage( new int[ ] { 0 }, Game.textBanks[actor.mover.bankIndex].getText( actor.mover.textIndex ) );
            else Game.tileMap.messageVisible = false;
        }
        return done;
    }

    /**
     * moves the unit to a random point around the player
     */
    private void scatter( int x, int y )
    {
        // A value of -1 means a default spread of 128 pixels.
        if( x == -1 ) x = 128;
        if( y == -1 ) y = 128;
        int dir = MathUtil.random( 4 );
        int distanceX;
        int distanceY;
        int[][] dirs = { {  1,  1 }, { -1,  1 }, { -1, -1 }, {  1, -1 } };
        // Only the horizontal offset is halved; with the defaults the point lands 64 pixels across
        // and 128 pixels up or down from the hero.
        distanceX = x * dirs[dir][0] / 2;
        distanceY = y * dirs[dir][1];
        distanceX += Game.player.getStat( (byte) 25 );
        distanceY += Game.player.getStat( (byte) 26 );
        moveTo( distanceX, distanceY );
    }

    /**
     * loads this macro definition from the stream
     */
    public final void load( DataInputStream stream )
    {
        try
        {
            version = stream.readByte( );
            title = stream.readUTF( );
            cycle = stream.readByte( );
            mode = stream.readByte( );
            actionFlag = stream.readByte( );
            // A count byte is signed, so a value above 127 reads as negative and the array
            // allocation throws; that exception, like a truncated stream, is only printed, leaving
            // the script partly loaded with some arrays still null.
            byte commandCount = stream.readByte( );
            // Each command row always holds four shorts: type, prerequisite, and two parameters
            // whose meaning depends on the type.
            commands = new short[commandCount][4];
            completed = new byte [commandCount];
            for( int i = 0; i < completed.length; i++ ) completed[i] = 0;
            preconditions = new short[commandCount][ ][ ];
            playerConditions = new short[commandCount][ ][ ];
            // read each command structure
            for( int i = 0; i < commandCount; i++ )
            {
                // command type
                commands[i][0] = stream.readShort( );
                // enabling prerequisite
                commands[i][1] = stream.readShort( );
                // parameter
                commands[i][2] = stream.readShort( );
                // parameter
                commands[i][3] = stream.readShort( );

                byte length = stream.readByte( );
                // Each condition row holds three shorts and is handed as a whole to
                // applyEffectArray when the step is checked.
                preconditions[i] = new short[length][3];
                for( int j = 0; j < length; j++ )
                {
                    preconditions[i][j][0] = stream.readShort( );
                    preconditions[i][j][1] = stream.readShort( );
                    preconditions[i][j][2] = stream.readShort( );
                }
                length = stream.readByte( );
                playerConditions[i] = new short[length][3];
                for( int j = 0; j < length; j++ )
                {
                    playerConditions[i][j][0] = stream.readShort( );
                    playerConditions[i][j][1] = stream.readShort( );
                    playerConditions[i][j][2] = stream.readShort( );
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace( );
        }
    }

}
