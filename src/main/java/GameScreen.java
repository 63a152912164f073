/*
 * Runs the game's play, game-over, two scrolling-text modes and the purchase screen: enterState
 * loads what the current Engine.mode needs, update advances that mode one tick and paint draws it.
 * Every actor is a Box kept in a numbered CollisionGroups group (2 pickups, 3 player, 4 waves, 5
 * enemies, 6 bullets, 7 traps, 8 map objects and linked boxes, 9 short effects), and update walks
 * each group from its end so a removal during a pass does not shift an entry still to be visited.
 * State changes go through applyStateAction, which restarts the animation and sets speed from
 * actionTable, while applyStateTransition advances or loops states from stateTable. applyHit
 * resolves overlaps between an attack box and target bodies and applies damage, rage, combo and
 * hit-stop, and the fields it writes feed the HUD that paint draws. Stage, money, stats and
 * upgrade flags are read from and written back to Engine's saved ints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements MapTable, ImageBank, AssetNames
{
	/**
	 * Tile map and camera for the current stage, rebuilt on each mode 0 entry; update also toggles
	 * its sceneryVisible, canScroll and canAdvance flags.
	 */
	private World world;
	/**
	 * Used only for remove-by-object calls; adding boxes and removing by index go through the
	 * static CollisionGroups methods.
	 */
	private CollisionGroups entities;
	/**
	 * The current player box, replaced by each spawnPlayer call; it is still read after its box
	 * leaves group 3 on death, which is how a continue respawns at the old position.
	 */
	private Box player;
	private SpriteSheet titleSprites;
	private ScrollText textPanel;
	private SpriteSheet hudSprites;
	/**
	 * The three digit sheets each hold ten images in order and are passed to GameUtil.drawNumber
	 * with '0' as the first character.
	 */
	private SpriteSheet comboNumbers;
	private SpriteSheet killNumbers;
	private SpriteSheet moneyNumbers;
	private SpriteSheet playerBars;
	private SpriteSheet gameIcons;
	private SpriteSheet enemyBars;
	/**
	 * Thirteen game-over images: 0 to 9 are chosen by deadCountdown, 10 is drawn above them, and
	 * 11 and 12 back the confirm and cancel banners.
	 */
	private SpriteSheet deadImages;
	/**
	 * Counts ticks in mode 2; every 22nd tick lowers deadCountdown by one.
	 */
	private int tickCounter;
	/**
	 * Starts at 10 when mode 2 is entered; at 0 update leaves for screen 2, and paint shows its
	 * digit image once it is 9 or less.
	 */
	private int deadCountdown;
	/**
	 * While true, each mode 0 entry builds a new purchase screen, which case 7 of enterState and
	 * update then use.
	 */
	private static boolean firstEntry = true;
	private SmsPurchaseScreen shop;
	/**
	 * Current stage, 0 to 26, kept in save slot 1; it selects the resources, the music track and
	 * which text mode follows a clear.
	 */
	private int stage;
	/**
	 * Highest stage reached, save slot 0; saveProgress raises it whenever stage is equal or
	 * higher.
	 */
	private int bestStage;
	/**
	 * Counts every update call; blinking, regeneration, enemy AI and boss timing all test it by
	 * remainder (2, 6, 10, 15, 60).
	 */
	private int frameCount;
	/**
	 * Set when the open dialog returns 1; while set, confirm leaves the game and cancel clears it.
	 */
	private boolean paused;
	/**
	 * Read only by applyStateAction; see the constructor for its layout.
	 */
	private int[][][] actionTable;
	/**
	 * Read only by applyStateTransition; each row is {flags} or {flags, next state}.
	 */
	private int[][][] stateTable;
	/**
	 * Input code pairs that GameUtil.matchInput compares against recent input to start a dash.
	 */
	private byte[][] dashInputs;
	/**
	 * Money, save slot 4; pickups 23, 27 and 28 add to it and paint draws it clamped at 0.
	 */
	private int money;
	/**
	 * Enemies removed at the end of their state 8, saved to slot 14 and drawn capped at 99.
	 */
	private int killCount;
	/**
	 * Hits counted since the combo display was last reset; a dodge into state 12 is not counted.
	 */
	private int comboCount;
	/**
	 * Set to 8 by each counted hit and lowered each unfrozen player tick; at -1 the count resets.
	 */
	private int comboTimer;
	/**
	 * Screen x of the sliding combo display; it starts at the screen width and loses 18 px per
	 * tick.
	 */
	private int comboX;
	/**
	 * Player hp cap from save slot 5; it also scales pickups and the hp bar and must not be 0
	 * because paint divides by it.
	 */
	private int maxHp;
	/**
	 * Attack level from slot 6; each 4 points add one more multiple of power to player hits.
	 */
	private int attack;
	/**
	 * Defence level from slot 7; each point removes 10% of the power of enemy melee hits.
	 */
	private int defence;
	/**
	 * The six regen flags come from slots 8 to 13 and act only when equal to 1; the names give the
	 * amount and the code adds it every 15 ticks.
	 */
	private int rageRegen1;
	private int rageRegen5;
	private int hpRegen1;
	private int hpRegen5;
	private int rageRegen10;
	private int hpRegen10;
	/**
	 * The facing the player had when its death finished, given back to the respawned player on
	 * continue.
	 */
	private int spawnFacing;
	/**
	 * Last non-zero horizontal and vertical input; a dash moves by these, and moveDirY also gates
	 * the floor and ceiling stops.
	 */
	private int moveDirX;
	private int moveDirY;
	/**
	 * Set by any player hit not made from state 9 and cleared when the held attack key advances
	 * the swing chain.
	 */
	private boolean swingLanded;
	/**
	 * A quarter of the screen width, computed once when the class loads; the skill touch area is
	 * the rightmost quarter.
	 */
	private static int quarterWidth = (Engine.screenWidth >> 2);
	/**
	 * Animation frames of player state 11 on which a skill strike lands, walked in order by
	 * skillStrikeIndex.
	 */
	private final int[] skillStrikeFrames;
	private int skillStrikeIndex;
	/**
	 * Set when item 12 finishes playing; the item 14 boxes then switch the player from state 10 to
	 * 11.
	 */
	private boolean skillIntroDone;
	/**
	 * Capped at 5; raised while player.stats[2] is at 100, cleared when a streak ends, and at 5 it
	 * multiplies player damage.
	 */
	private int hitStreak;
	/**
	 * Set by every player hit to enemies; with streakTimer it ends the streak after five ticks
	 * without a hit.
	 */
	private boolean streakActive;
	private int streakTimer;
	/**
	 * Raised every player tick and cycles 5, 6, 7 once it reaches 7, e.g. 7 returns to 5.
	 */
	private int skillCount;
	/**
	 * Static; set when the player touches a stage marker with no enemies left, and read by update
	 * to advance the stage.
	 */
	public static boolean levelCleared;
	public static boolean trialLocked;
	/**
	 * Ticks of the circle flash drawn when a boss dodges into state 12 on being hit; it runs from
	 * 0 to 8.
	 */
	private int flashTimer;
	/**
	 * The flash circle's on flag, its screen-space top-left corner and its current colour.
	 */
	private boolean effectActive;
	private int effectX;
	private int effectY;
	private int effectColor;
	/**
	 * The enemy whose info bar paint shows; lastHitTimer counts paint calls down from 70 before
	 * the bar is hidden.
	 */
	private Box lastHit;
	private int lastHitTimer;
	/**
	 * Background fill drawn under the world while shakeTimer is positive; update flips it between
	 * black and white every tick.
	 */
	private int flashColor;
	/**
	 * Set by setShakeTimer, which also hides scenery; it is lowered only in the player loop when
	 * the player is not in state 10.
	 */
	private int shakeTimer;
	/**
	 * Sixteen border colours for mode 6, listed forward then backward, stepped through by
	 * pulseIndex.
	 */
	private int[] pulseColors;
	private int pulseIndex;
	
	/**
	 * actionTable and stateTable are indexed by Box.type, then Box.state. Row 0 serves the player
	 * (states 0 to 13), rows 2, 3, 4 and 6 to 10 serve enemies, and the six short rows after the
	 * 21 nulls sit at types 32 to 37 for traps; types 1, 5 and all others are null, so they must
	 * never reach applyStateAction or applyStateTransition. In stateTable, {3, n} plays once and
	 * moves to state n on the last frame, {4} loops and {2} plays once and stays, e.g. player
	 * state 4 goes on to 5.
	 */
	public GameScreen() 
	{
		// per sprite type and state: {flags, speed x, speed y}
		actionTable = new int[][][] 
		{ 
			{			
				new int[] {13, 0, 0},
				new int[] {13, 6, 4},
				new int[] {13, 10, 4},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0}
			},
			null,
			{
				new int[] {13, 0, 0},
				new int[] {13, 3, 2},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				null,
				null,
				null
			},
			{
				new int[] {13, 0, 0},
				new int[] {13, 3, 2},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0}
			},
			{
				new int[] {13, 0, 0},
				new int[] {13, 3, 2},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				null
			},
			null,
			{
				new int[] {13, 0, 0},
				new int[] {13, 3, 2},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				null,
				null,
				null
			},
			{
				new int[] {13, 0, 0},
				new int[] {13, 2, 1},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				null,
				new int[] {13, 0, 0},
				null
			},
			{
				new int[] {13, 0, 0},
				new int[] {13, 4, 2},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0}
			},
			{
				new int[] {13, 0, 0},
				new int[] {13, 4, 2},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0}
			},
			{
				new int[] {13, 0, 0},
				new int[] {13, 4, 2},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0},
				new int[] {13, 0, 0}
			},
			null, null, null, null, null, null, null,
			null, null, null, null, null, null, null,
			null, null, null, null, null, null, null,
			{
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0}
			},
			{
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0}
			},
			{
				new int[] {12, 0, 0},
				new int[] {12, 0, 0}
			},
			{
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0}
			},
			{
				new int[] {12, 0, 0},
				new int[] {12, 0, 0},
				new int[] {12, 0, 0}
			},
			{
				new int[] {12, 0, 0},
				new int[] {12, 0, 0}
			},
			null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null
	    };
		
		// per sprite type and state: {flags, next state}
		stateTable = new int[][][] 
		{ 
			{			
				new int[] {4},
				new int[] {4},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 5},
				new int[] {3, 0},
				new int[] {2},
				new int[] {3, 0},
				new int[] {3, 0},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 0},
				new int[] {3, 0}
			},
			null,
			{
				new int[] {4},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 6},
				new int[] {3, 7},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				null,
				null,
				null
			},
			{
				new int[] {4},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 6},
				new int[] {3, 7},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 0}
			},
			{
				new int[] {4},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 6},
				new int[] {3, 7},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				null
			},
			null,
			{
				new int[] {4},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 6},
				new int[] {3, 7},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				null,
				null,
				null
			},
			{
				new int[] {4},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 6},
				new int[] {3, 7},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				null,
				new int[] {3, 0},
				null
			},
			{
				new int[] {4},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 6},
				new int[] {3, 7},
				new int[] {3, 10},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 0},
				new int[] {3, 0},
				new int[] {3, 0}
			},
			{
				new int[] {4},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 6},
				new int[] {3, 7},
				new int[] {3, 10},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 0},
				new int[] {3, 0},
				new int[] {3, 0}
			},
			{
				new int[] {4},
				new int[] {4},
				new int[] {3, 0},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 6},
				new int[] {3, 7},
				new int[] {3, 10},
				new int[] {4},
				new int[] {3, 0},
				new int[] {3, 0},
				new int[] {3, 0},
				new int[] {3, 0}
			},
			null, null, null, null, null, null, null,
			null, null, null, null, null, null, null,
			null, null, null, null, null, null, null,
			{
				new int[] {4},
				new int[] {3, 2},
				new int[] {3, 3},
				new int[] {3, 0},
				new int[] {4}
			},
			{
				new int[] {3, 1},
				new int[] {4},
				new int[] {4}
			},
			{
				new int[] {3, 1},
				new int[] {4}
			},
			{
				new int[] {4},
				new int[] {3, 2},
				new int[] {3, 3},
				new int[] {3, 0}
			},
			{
				new int[] {4},
				new int[] {3, 2},
				new int[] {3, 0}
			},
			{
				new int[] {4},
				new int[] {3, 0}
			},
			null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null
	    };

		// Compared with the codes update pushes: {3,3} is the key toward facing twice, {1,1} the
		// dy = -1 keys twice and {2,2} the dy = +1 keys twice.
		dashInputs = new byte[][] {
			{3,3},
			{1,1},
			{2,2}
		};
		// The ten strike frames for state 11; index 0 is checked first after each wrap.
		skillStrikeFrames = new int[] { 2, 5, 9, 14, 16, 19, 22, 26, 30, 32 };
		skillIntroDone = false;
		// Colours are packed ARGB ints stored as negative numbers because their alpha byte has the
		// top bit set.
		pulseColors = new int[] {
				-12047573,
				-10341838,
				-9489870,
				-8310993,
				-7393489,
				-6608342,
				-3464927,
				-1238502,
				-1238502,
				-3464927,
				-6608342,
				-7393489,
				-8310993,
				-9489870,
				-10341838,
				-12047573 };
		// The constructor ends by entering the current Engine.mode, so whatever that mode loads is
		// ready before the first update.
		enterState();
	}
	
	/**
	 * Spawns map objects lying within 20 px of the current view and deletes each handled entry
	 * from World.mapObjects, so an object is created once however long it stays on screen; entries
	 * with unknown names are deleted as well. The loop runs from the end so a deletion never
	 * shifts an index still to visit. A direction of 8 maps to facing 0 and any other value to 1,
	 * which the spawn helpers treat as one turn.
	 */
	private void spawnMapEntities() {
		for (int j = World.mapObjects.length - 1; j >= 0; j--) {
			if (World.mapObjects[j].x >= World.viewX - 20
					&& World.mapObjects[j].x <= World.viewX + World.viewWidth + 20
					&& World.mapObjects[j].y >= World.viewY - 20
					&& World.mapObjects[j].y <= World.viewY + World.viewHeight + 20) {
				// Enemy names map to type ids: enemy7 to 2, enemy8 to 3, boss0 to 4, enemy3 to 6,
				// enemy5 to 7, boss1 to 8, boss2 to 9 and boss3 to 10; param becomes hpScale, so
				// starting hp is param * 10.
				if (World.mapObjects[j].name.equals("enemy3"))
					spawnEnemy(6, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("enemy5"))
					spawnEnemy(7, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("enemy7"))
					spawnEnemy(2, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("enemy8"))
					spawnEnemy(3, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("boss0"))
					spawnEnemy(4, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("boss1"))
					spawnEnemy(8, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("boss2"))
					spawnEnemy(9, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("boss3"))
					spawnEnemy(10, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, World.mapObjects[j].param);
				// The stage and misson entries become markers of types 39 and 40, which the map
				// object loop turns into levelCleared.
				if (World.mapObjects[j].name.equals("stage"))
					spawnMarker(39, World.mapObjects[j].x, World.mapObjects[j].y,
							 World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("misson"))
					spawnMarker(40, World.mapObjects[j].x, World.mapObjects[j].y,
							 World.mapObjects[j].param);
				// Type 41 is built directly here, with param choosing both its variant and the
				// animation it loops.
				if (World.mapObjects[j].name.equals("arrowhead")) {
					final Box simple = Box.create(41, World.mapObjects[j].x,
							World.mapObjects[j].y, (byte) 2);
					simple.variant = World.mapObjects[j].param;
					simple.setAnimation(simple.variant, 0);
					CollisionGroups.add(8, simple);
				}
				// Only the barrel passes param on as its starting vx; the trap loop then sets a
				// fixed vx every tick.
				if (World.mapObjects[j].name.equals("trap_barrel"))
					spawnTrap(33, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, World.mapObjects[j].param, 0);
				if (World.mapObjects[j].name.equals("trap_clamp"))
					spawnTrap(36, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, 0, 0);
				if (World.mapObjects[j].name.equals("trap_rock"))
					spawnTrap(34, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, 0, 0);
				if (World.mapObjects[j].name.equals("trap_stick"))
					spawnTrap(35, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, 0, 0);
				if (World.mapObjects[j].name.equals("trap_thief"))
					spawnTrap(37, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1,
							(byte) 2, 0, 0);
				// Static scenery objects: spawnMapObject picks the drawing layer by id, and the
				// map object loop hides these while scenery is hidden.
				if (World.mapObjects[j].name.equals("qizi"))
					spawnMapObject(42, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1);
				if (World.mapObjects[j].name.equals("shiti"))
					spawnMapObject(43, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1);
				if (World.mapObjects[j].name.equals("shengzi"))
					spawnMapObject(46, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1);
				if (World.mapObjects[j].name.equals("huo"))
					spawnMapObject(47, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1);
				if (World.mapObjects[j].name.equals("xiaohuo"))
					spawnMapObject(48, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1);
				if (World.mapObjects[j].name.equals("xsd"))
					spawnMapObject(49, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1);
				if (World.mapObjects[j].name.equals("yanzi"))
					spawnMapObject(50, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1);
				if (World.mapObjects[j].name.equals("shui"))
					spawnMapObject(53, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1);
				if (World.mapObjects[j].name.equals("xiaocao"))
					spawnMapObject(56, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1);
				// These objects also carry param as a variant that selects their animation.
				if (World.mapObjects[j].name.equals("xuekuai"))
					spawnAnimatedObject(44, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("shadai"))
					spawnAnimatedObject(45, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("muqiao"))
					spawnAnimatedObject(51, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("gongjian"))
					spawnAnimatedObject(52, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("mxiangzi"))
					spawnAnimatedObject(54, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1, World.mapObjects[j].param);
				if (World.mapObjects[j].name.equals("shu"))
					spawnAnimatedObject(55, World.mapObjects[j].x, World.mapObjects[j].y,
							World.mapObjects[j].direction == 8 ? 0 : 1, World.mapObjects[j].param);
				World.mapObjects = World.removeObject(World.mapObjects, j, -1);
			}
		}
	}
	
	/**
	 * Prepares the screen for the current Engine.mode after clearing input and any wait-for-key
	 * prompt.
	 */
	public final void enterState() 
	{
		Engine.resetInput();
		Engine.waitForKey = false;
		switch (Engine.mode) 
		{
			// Mode 7 needs the purchase screen built in mode 0, because open is called on it
			// without a null check.
			case 7:
				shop.open();
				break;

			case 0:
				if (firstEntry) 
				{
					shop = new SmsPurchaseScreen();
				}
				// A clear flag left over from a previous stage is dropped before the new one
				// loads.
				levelCleared = false;
				// Save slots read here: 1 stage, 0 best stage, 4 money, 5 maxHp, 6 attack, 7
				// defence, 8 to 13 the regen flags.
				stage = Engine.loadInt(1);
				bestStage = Engine.loadInt(0);
				money = Engine.loadInt(4);
				maxHp = Engine.loadInt(5);
				attack = Engine.loadInt(6);
				defence = Engine.loadInt(7);
				rageRegen1 = Engine.loadInt(8);
				hpRegen1 = Engine.loadInt(9);
				hpRegen5 = Engine.loadInt(10);
				rageRegen5 = Engine.loadInt(11);
				rageRegen10 = Engine.loadInt(12);
				hpRegen10 = Engine.loadInt(13);
				Engine.closeRecord();
				// HUD sheets load from gameImage.pak only while hudSprites is null: images 0-3
				// HUD, 4-13 combo digits, 14-23 kill digits, 24-33 money digits, 34-37 player
				// bars, 38-42 icons and 43-50 enemy bars, so the pack must hold at least 51
				// images.
				if (hudSprites == null) 
				{
					GameUtil.openPack("/gameImage.pak");
                                        
					hudSprites = new SpriteSheet();
					for (int i = 0; i <= 3; i++) 
					{
						hudSprites.add(GameUtil.loadImage(0 + i));
					}
                                        
					comboNumbers = new SpriteSheet();
					for (int i = 0; i <= 9; i++) 
					{
						comboNumbers.add(GameUtil.loadImage(4 + i));
					}
                                        
					killNumbers = new SpriteSheet();
					for (int i = 0; i <= 9; i++) 
					{
						killNumbers.add(GameUtil.loadImage(14 + i));
					}
                                        
					moneyNumbers = new SpriteSheet();
					for (int i = 0; i <= 9; i++) 
					{
						moneyNumbers.add(GameUtil.loadImage(24 + i));
					}
					playerBars = new SpriteSheet();
					for (int i = 0; i <= 3; i++) 
					{
						playerBars.add(GameUtil.loadImage(34 + i));
					}
					gameIcons = new SpriteSheet();
					for (int i = 0; i <= 4; i++) 
					{
						gameIcons.add(GameUtil.loadImage(38 + i));
					}
					enemyBars = new SpriteSheet();
					for (int i = 0; i <= 7; i++) 
					{
						enemyBars.add(GameUtil.loadImage(43 + i));
					}
					GameUtil.closePack();
				}
				if (world != null) 
				{
					world = null;
				}
				try 
				{
					world = new World(stage);
					world.setFocusArea(Engine.screenWidth >> 1, Engine.screenHeight >> 1, Engine.screenWidth >> 1, Engine.screenHeight >> 1);
				} 
				catch (Exception ex3) 
				{
				}
				entities = new CollisionGroups();
				// Loads the sprite packs listed for this stage and its tile images before any box
				// for the stage is spawned.
				loadSceneResources(stage);
				// The player spawns at the map object named player, and the view is centred on it
				// with each coordinate clamped at 0; e.g. x 100 on a 240 px wide screen gives view
				// x 0, not -20.
				for (int j = World.mapObjects.length - 1; j >= 0; j--) 
				{
					if (World.mapObjects[j].name.equals("player")) 
					{
						spawnPlayer(0, World.mapObjects[j].x, World.mapObjects[j].y, (byte) 2);
						World.setView(
								((player.x - (Engine.screenWidth >> 1)) <= 0 ? 0
										: (player.x - (Engine.screenWidth >> 1))),
								((player.y - (Engine.screenHeight >> 1)) <= 0 ? 0
										: (player.y - (Engine.screenHeight >> 1))));
					}
				}
				GameUtil.finishLoading();
				showMenuBanner();
				// spawnMapEntities runs only after the view was placed on the player, since it
				// spawns objects near the view; the rest appear from update as the view moves.
				Engine.changeMode(1);
				spawnMapEntities();
				playStageMusic();
				break;

			case 1:
				showMenuBanner();
				break;

			// Game over: loads the 13 images of gameOver.pak and adds the confirm and cancel
			// banners that update tests in mode 2.
			case 2:
				tickCounter = 0;
				deadCountdown = 10;
				GameUtil.openPack("/gameOver.pak");
                        
				deadImages = new SpriteSheet();
				for (int i = 0; i < 13; i++) 
				{
					deadImages.add(GameUtil.loadImage(0 + i));
				}
				GameUtil.closePack();
				Engine.addBanner((new Banner(Banner.CONFIRM, deadImages.images[11])), 
						deadImages.width(11),  deadImages.height(11),
						1, 1, 
						Engine.canvasWidth - 2, Engine.canvasHeight - 2, 
						36);
				Engine.addBanner((new Banner(Banner.CANCEL, deadImages.images[12])), 
						deadImages.width(12),  deadImages.height(12),
						1, 1, 
						Engine.canvasWidth - 2, Engine.canvasHeight - 2, 
						40);
				break;

			// Between stages the HUD sheets are freed and control goes to Engine.switchScreen(6).
			case 3:
				releaseHudSprites();
				Engine.switchScreen(6);
				break;

			// The text panel is narrower than the canvas by an eighth of the screen width and
			// filled from title.pak entry 10; paint offsets it by half that eighth.
			case 6:
				releaseHudSprites();
				releaseTitleSprites();
				GameUtil.openPack("/title.pak");
				textPanel = new ScrollText(2, 
						Engine.canvasWidth - (Engine.screenWidth >> 3), Engine.screenHeight, 0xffff0000, 0xff000000, 0, 0);
				textPanel.fontId = 0;
				textPanel.setText(GameUtil.decodeText(GameUtil.readEntry("/title.pak", 10)));
				GameUtil.closePack();
				break;

			// Reads the stage saved in slot 1 and shows title image 0 over the text of entry 1 +
			// stage / 3; update enters this mode only for a new stage that is a multiple of 3
			// below 26, so stages 3 to 24 give entries 2 to 9.
			case 4:
				Sound.stop();
				releaseHudSprites();
				releaseTitleSprites();
				stage = Engine.loadInt(1);
				GameUtil.openPack("/title.pak");
				titleSprites = new SpriteSheet();
				titleSprites.add(GameUtil.loadImage(0));
				textPanel = new ScrollText(2, Engine.canvasWidth, Engine.canvasHeight - titleSprites.height(0) - 20, 0xFFFF0000, 0xFF000000, 0, 0);
				textPanel.fontId = 0;
				textPanel.setText(GameUtil.decodeText(GameUtil.readEntry("/title.pak", 1 + stage / 3)));
				GameUtil.closePack();
				break;
		}
	}
	
	/**
	 * Frees the title sheet and clears textPanel; the guard tests only titleSprites because mode 4
	 * creates the sheet and the panel together.
	 */
	private final void releaseTitleSprites()
	 {
		if (titleSprites != null) 
		{
			titleSprites.release();
			textPanel.clear();
		}
	}
	
	/**
	 * Replaces every per-type image array in Engine.spriteImages: all entries are cleared, then
	 * each type id listed in indexTable[i] gets every image of /sprite/<spriteNames[id]>.pak.
	 * Tiles come from /scene/<mapFiles[i]>. A failure is printed and stops further loading, and
	 * loadProgress is set to 100 in either case.
	 */
	private final void loadSceneResources(int i)
	 {
		try 
		{
			for (int j = (Engine.spriteImages.length - 1); j >= 0; j--) 
			{
				Engine.spriteImages[j] = null;
			}
			
			for (int j = 0; j < indexTable[i].length; j++) 
			{
				GameUtil.openPack(new StringBuffer("/sprite/").append(spriteNames[indexTable[i][j]]).append(".pak")
						.toString());
				
				Engine.spriteImages[indexTable[i][j]] = new Image[GameUtil.packEntries.length];
				for (int k = 0; k < (GameUtil.packEntries.length); k++) {
					Engine.spriteImages[indexTable[i][j]][k] = GameUtil.loadImage(k);
				}
				GameUtil.closePack();
			}
			
			GameUtil.openPack( new StringBuffer("/scene/").append(mapFiles[i]).toString());
			world.tiles = new Image[GameUtil.packEntries.length];
			for (int j = 0; j < world.tiles.length; j++) 
			{
				world.tiles[j] = GameUtil.loadImage(j);
			}
			GameUtil.closePack();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		// Asks the VM to collect the images just dropped before play starts.
		System.gc();
		GameUtil.loadProgress = 100;
	}
	
	/**
	 * Frees all seven HUD sheets together; the guard tests only hudSprites because enterState
	 * creates the seven as one block.
	 */
	private final void releaseHudSprites()
	 {
		if (hudSprites != null) {
			hudSprites.release();
			comboNumbers.release();
			killNumbers.release();
			moneyNumbers.release();
			playerBars.release();
			gameIcons.release();
			enemyBars.release();
		}
	}
	
	/**
	 * Advances one tick. An open dialog or a wait-for-key prompt takes the whole tick; otherwise
	 * the branch for Engine.mode runs. In mode 1 the order is purchases, menu check, world scroll
	 * and spawning, stage clear, player, enemies, bullets, traps, effect items, circle flash,
	 * waves, pickups, map objects and flash colour.
	 */
	public final void update()
	 {
		// Counts every call, including those spent on a dialog or prompt, so paint's blinking
		// keeps running while they are up.
		frameCount++;
		// Dialog result -2 resumes music, 0 closes the dialog, 1 turns it into the yes/no pause,
		// 2 opens the shop. While paused, confirm leaves to screen 2 and cancel returns.
		if (Engine.dialog != null) 
		{
			if (!paused) {
				switch (Engine.dialogResult()) 
				{
				case -2:
					playStageMusic();
					Engine.closeDialog();
					showMenuBanner();
					return;

				case 0:
					Engine.closeDialog();
					showMenuBanner();
					return;

				case 1:
					paused = true;
					return;

				case 2:
					SmsPurchaseScreen.choosing = true;
					Engine.closeDialog();
					Engine.changeMode(7);
					return;
				}
				// Any other result keeps the dialog open and the game frozen.
				return;
			}
			// Confirm while paused stops the music, plays track 0 and leaves with switchScreen(2);
			// cancel only clears paused, so the dialog stays open and its result is read again on
			// the next tick.
			if (Engine.isKeyPressed(65536) || Engine.isBannerPressed(Banner.CONFIRM)) 
			{
				paused = false;
				Sound.stop();
				Sound.play(0);
				Engine.switchScreen(2);
			} 
			if (Engine.isKeyPressed(131072) || Engine.isBannerPressed(Banner.CANCEL)) 
			{
				paused = false;
			}
		} 
		else if (Engine.waitForKey) 
		{
			// A mask of -1 has every bit set, so any pressed key resumes, as does the resume
			// banner.
			if (Engine.isKeyPressed(-1) || Engine.isBannerPressed(Banner.RESUME)) 
			{
				Engine.waitForKey = false;
				// The menu banner is added back only outside modes 4, 6 and 7, which have no menu.
				if (Engine.mode != 4 && Engine.mode != 6 && Engine.mode != 7) 
				{
					showMenuBanner();
				}
				playStageMusic();
				return;
			}
		} 
		else 
		{
		switch (Engine.mode) 
		{
			case 7:
				shop.update();
				return;

			case 6:
				// When the panel reports that it has finished, control goes to screen 2;
				// pulseIndex walks 0 to 15 and wraps, e.g. 15 becomes 0.
				if (textPanel.update()) Engine.switchScreen(2);
				if (this.pulseIndex++ >= pulseColors.length - 1)
					pulseIndex = 0;
				break;

			case 4:
				// The text ends early on either of two key masks; both ways lead to
				// switchScreen(6).
				if (!textPanel.update() && !Engine.isKeyPressed(262177)
						&& !Engine.isKeyPressed(134217728))
					break;
				Engine.switchScreen(6);
				return;

			case 2:
				// The first tick already lowers the count (tickCounter 0 % 22 is 0), so 10 becomes
				// 9 at once and 0 comes after nine more steps of 22 ticks; each cancel press also
				// takes one step, and the count never goes below 0.
				if (this.tickCounter++ % 22 == 0 || Engine.isKeyPressed(131072) || Engine.isBannerPressed(Banner.CANCEL)) {
					if (this.deadCountdown-- <= 0)
						deadCountdown = 0;
				}
				// At 0 the game-over screen times out to screen 2 with track 0, the same exit as
				// confirming the pause dialog.
				if (this.deadCountdown == 0) {
					Engine.switchScreen(2);
					Sound.stop();
					Sound.play(0);
				}
				if (Engine.isKeyPressed(327712) || Engine.isBannerPressed(Banner.CONFIRM))
				{
					if (stage == 0) {
						Engine.changeMode(1);
						// Respawns a full-health player at the old player's position, turns it to
						// the facing saved at death and gives it 60 ticks of blinking during which
						// enemy and trap hits are refused.
						this.spawnPlayer(0, player.x, player.y, (byte) 2);
						player.setAnimation(0, 0);
						if (player.facing != this.spawnFacing)
							player.turn(1);
						player.timers[1] = 60;
						return;
					} else {
						Engine.changeMode(1);
						spawnPlayer(0, player.x, player.y, (byte) 2);
						player.setAnimation(0, 0);
						if (player.facing != this.spawnFacing)
							player.turn(1);
						player.timers[1] = 60;
						return;
					}
				}
				break;
   
			case 1:
			{
				// Purchase 1 keeps rage at 100 every tick.
				if (SmsPurchaseScreen.purchased[1]) this.player.stats[1] = 100;
				// Purchase 3 skips the stage through the same advance as a normal clear, then
				// clears its flag so it acts once.
				if (SmsPurchaseScreen.purchased[3])
				{
					// stage++ compares the old value: from 26 or more the stage stays 26 and mode
					// 6 follows; otherwise a new stage that is a multiple of 3 gives mode 4 (e.g.
					// 5 becomes 6) and any other gives mode 3 (e.g. 6 becomes 7).
					if (stage++ >= 26)
					{
						Engine.changeMode(6);
						stage = 26;
						levelCleared = false;
						Sound.stop();
					}
					else if (stage % 3 == 0) {
						Engine.changeMode(4);
						levelCleared = false;
						Sound.stop();
					} else {
						Engine.changeMode(3);
						levelCleared = false;
						Sound.stop();
					}
					// The new stage is saved here and again by saveProgress, which also stores hp,
					// rage, money and kills and may raise the best stage.
					Engine.saveInt(1, stage);
					saveProgress();
					levelCleared = false;
					SmsPurchaseScreen.purchased[3] = false;
				}
				// The menu key or banner opens dialog 2 instead of running the tick; its result is
				// handled at the top of update.
				if (!Engine.isKeyPressed(65536) && !Engine.isBannerPressed(Banner.MENU))
				{
					world.update();
					if (player != null) {
						world.follow(player.x, player.y, 15, 15);
						// Within the status bar height of the map bottom, vertical speed and the
						// remembered vertical direction are cleared, so the player cannot walk
						// under the HUD.
						if (this.player.y >= this.world.mapHeight - this.playerBars.height(0) - this.hudSprites.height(0)) {
							player.vy = 0;
							moveDirY = 0;
						}
						// Spawns any map objects the scroll has just brought near the view.
						spawnMapEntities();
					}
					// The stage ends only when levelCleared is set and group 5 holds no enemies.
					if (CollisionGroups.groups[5].length <= 0 && levelCleared)
					{
						if (stage++ >= 26)
						{
							Engine.changeMode(6);
							stage = 26;
							levelCleared = false;
							Sound.stop();
						}
						else if (stage % 3 == 0) {
							Engine.changeMode(4);
							levelCleared = false;
							Sound.stop();
						} else {
							Engine.changeMode(3);
							levelCleared = false;
							Sound.stop();
						}
						Engine.saveInt(1, stage);
						saveProgress();
						levelCleared = false;
					}

					// Group 3 holds the player box; the loop works on hero, while a few checks
					// read the player field.
					for (int j = CollisionGroups.groups[3].length - 1; j >= 0; j--)
					{
						final Box hero = CollisionGroups.groups[3][j];
						int keys = Engine.keyStates;
						boolean facingRight = hero.facing == 0;
						int input = 0;
						// Keys become input codes for GameUtil.pushInput: 1 for the mask that
						// gives dy = -1, 2 for dy = +1, 3 for the key toward the facing and 4 for
						// the key away from it, 5 for the attack mask. The horizontal codes swap
						// with facing because facing 0 moves toward +x.
						if ((keys & 0x1004) != 0)
							input = 1;
						else if ((keys & 0x2100) != 0)
							input = 2;
						else if ((keys & 0x4010) != 0)
							input = facingRight ? 4 : 3;
						else if ((keys & 0x8040) != 0)
							input = facingRight ? 3 : 4;
						else if ((keys & 0x40020) != 0)
							input = 5;
						GameUtil.pushInput(input, 3);
						// When stats[2] reaches 100 it is kept at 100 only if hitStreak is already
						// 4 or more, otherwise emptied; hitStreak then rises by one, e.g. 4
						// becomes 5, and from 5 it stays 5 and every sixth frame spawns item 20 on
						// the player unless it is in state 5 or 6.
						if (hero.stats[2] >= 100) 
						{
							hero.stats[2] = this.hitStreak >= 4 ? (short) 100 : (short) 0;
							if (hitStreak++ >= 5) 
							{
								hitStreak = 5;
								if (this.player != null
										&& this.player.state != 5
										&& this.player.state != 6
										&& this.frameCount % 6 == 0) {
									spawnItem(20,
											this.player.x,
											this.player.y,
											this.player.facing, (byte) 4);
								}
							}
							if (hitStreak == 1)
								skillCount = 5;
						}
						boolean streakEnded;
						// Each hit resets streakTimer to 0, so with no further hit the timer reads
						// 0, 1, 2, 3, 4 and the streak ends on the fifth tick.
						if (streakActive && streakTimer++ >= 4) 
						{
							streakTimer = 0; 
							streakEnded = true;
						} 
						else
						{
							streakEnded = false;
						}
						if (streakEnded)
						{
							streakActive = false;
							hitStreak = 0;
						}
						// Post-increment: 7 passes the test and is set back to 5, so the value
						// cycles 5, 6, 7.
						if (this.skillCount++ >= 7) {
							this.skillCount = 5;
						}
						// While timers[0] counts down the hero is frozen: no input, state,
						// movement or blink below runs. This is the hit-stop that applyHit sets on
						// both boxes.
						if (hero.timers[0] > 0) 
						{
							hero.timers[0]--;
						} else {
							// timers[1] blinks the hero every other frame while it counts down; at
							// 0 it is pinned to -1 and the hero is shown.
							if (hero.timers[1] > 0) 
							{
								hero.timers[1]--;
								hero.visible = frameCount % 2 == 0;
							} 
							else
							{
								hero.timers[1] = -1;
								hero.visible = true;
							}
							// After a hit comboTimer goes 8, 7, ... 0, -1 while comboX slides in;
							// the count resets on the tenth tick with no new hit.
							if (this.comboTimer-- < 0) 
							{
								comboCount = 0;
								comboTimer = -1;
							}
							else 
							{
								comboX -= 18;
							} 
							// Opposite keys held together cancel to 0 on that axis.
							final int dx = (Engine.isKeyHeld(16400) ? -1 : 0) + (Engine.isKeyHeld(32832) ? 1 : 0);
							final int dy = (Engine.isKeyHeld(4100) ? -1 : 0) + (Engine.isKeyHeld(8448) ? 1 : 0);
							// Reversing vertical direction first drops the hero to idle; the state
							// 0 case below then restarts walking in the new direction.
							if (moveDirY == -1 && dy == 1
									|| moveDirY == 1 && dy == -1) 
							{
								applyStateAction(hero, 0, dx, dy);
							}
							if (dx != 0)
								moveDirX = dx;
							if (dy != 0)
								moveDirY = dy;
							// Scenery comes back once shakeTimer has counted down, but not while
							// the player is in state 10.
							if (player.state != 10 && --shakeTimer <= 0)
							{
								world.sceneryVisible = true;
							}
							final int stateBit = 1 << hero.state;
							// a matched key combo starts a dash
							if (GameUtil.matchInput(dashInputs[0])
									|| GameUtil.matchInput(dashInputs[1])
									|| GameUtil.matchInput(dashInputs[2]))
							{
								// A dash starts only from states 0, 1 or 11 (mask 0x803); a
								// matched combo in any other state is dropped, and the attack
								// checks in the else branch are skipped for that tick.
								if ((stateBit & 0x803) != 0)
									applyStateAction(hero, 2, dx, dy);
							} 
							else 
							{
								// The attack key mask alone is enough; because && binds tighter
								// than ||, the pointer range applies only to the touch mask and
								// limits it to the upper half of the screen.
								if (Engine.isKeyHeld(262176)
										|| Engine.isKeyHeld(134217728)
										&& Engine.pointerY >= Engine.originY
										&& Engine.pointerY <= Engine.originY + (Engine.screenHeight >> 1)) 
								{
									// From idle or walking a swing starts in state 7, and a dash
									// turns into the state 9 attack.
									switch (hero.state) 
									{
										case 0: 
										case 1: 
											applyStateAction(hero, 7, dx, dy);
											break;
										case 2: 
											applyStateAction(hero, 9, dx, dy);
											break;
										case 7: 
											// Chained swings advance only on the last frame of the
											// current one, and only if the last swing landed
											// (swingLanded).
											if (this.swingLanded && hero.frame == hero.frames.length - 1) 
											{
												applyStateAction(hero, 8, dx, dy);
												swingLanded = false;
											}
											break;
										case 8: 
											if (this.swingLanded && hero.frame == hero.frames.length - 1) {
												applyStateAction(hero, 9, dx, dy);
												swingLanded = false;
											}
											break;
									}
								}
								// From idle with at least 25 rage, key 2 starts state 12 and key 8
								// starts state 13; state 12 spends its rage when it hits, state 13
								// on its frame 1.
								if (Engine.isKeyPressed(2) && hero.state == 0 && this.player.stats[1] >= 25) 
								{
									applyStateAction(hero, 12, dx, dy);
								}
								if (Engine.isKeyPressed(8) && hero.state == 0
										&& this.player.stats[1] >= 25) 
								{
									applyStateAction(hero, 13, dx, dy);
								}
								// key 1 or a touch on the skill button area
								if (Engine.isKeyPressed(1)
										|| Engine.isKeyHeld(134217728)
										&& Engine.pointerX >= Engine.originX + quarterWidth * 3
										&& Engine.pointerX <= Engine.originX + (quarterWidth << 2)
										&& Engine.pointerY >= Engine.originY + Engine.screenHeight
												- playerBars.height(0) - gameIcons.width(0) - 15
										&& Engine.pointerY <= Engine.originY + Engine.screenHeight
												- playerBars.height(0) - gameIcons.width(0) - 15 + 30) 
								{
									// The touch area is the rightmost quarter of the screen in a
									// 30 px tall band above the status bar; as with the attack
									// key, the pointer limits apply only to the touch mask, not to
									// key 1.
									final int skillBit = 1 << hero.state;
									// Needs full rage and a state outside 4, 5, 6, 10 and 11 (mask
									// 0xc70), so the skill cannot restart itself or start during a
									// knockdown.
									if (hero.stats[1] >= 100
											&& (skillBit & 0xc70) == 0) 
									{
										// Starts the skill sequence: state 10 while item 12 plays.
										// When item 12 ends, skillIntroDone is set and each item 14 removes
										// itself and moves the player to state 11.
										skillIntroDone = false;
										world.sceneryVisible = false;
										// Rage is not spent here; while the player is in state 11
										// each enemy in the enemy loop drains one point per tick
										// unless purchase 1 is active.
										applyStateAction(hero, 10, dx, dy);
										// The two item 14 boxes start at the view's left and right
										// edges, item 11 20 px above the player and item 12 at the
										// view origin; the item loop keeps 14 and 12 pinned to the
										// view.
										spawnItem(14, World.viewX,
												World.viewY, 0, (byte) 3);
										spawnItem(14, World.viewX
												+ World.viewWidth, World.viewY,
												0, (byte) 3);
										spawnItem(11, hero.x,
												hero.y - 20,
												hero.facing, (byte) 3);
										spawnItem(12, World.viewX,
												World.viewY, 0, (byte) 3);
									}
								}
							}
							// Runs after input so a state chosen this tick is advanced or looped
							// by its stateTable row before the speeds below are set.
							applyStateTransition(hero, dx, dy);
							// Every 15 ticks hp gains 5 and is capped; e.g. with maxHp 200, hp 198
							// becomes 203 and then 200.
							if (hpRegen5 == 1 && frameCount % 15 == 0
									&& (hero.stats[0] += 5) >= (short) maxHp) 
							{
								hero.stats[0] = (short) maxHp;
							}
							// Rage gains 5 every 15 ticks except during the skill states 10 and
							// 11, capped at 100.
							if (rageRegen5 == 1
									&& hero.state != 10
									&& hero.state != 11
									&& frameCount % 15 == 0
									&& (hero.stats[1] += 5) >= 100)
								hero.stats[1] = 100;
							switch (hero.state) {
							// Idle stops all motion and clears the remembered direction, and any
							// direction key starts walking; the 1-point and 10-point regen flags
							// act only here.
							case 0:
								hero.vx = 0;
								hero.vy = 0;
								moveDirX = 0;
								moveDirY = 0;
								if (dx != 0 || dy != 0)
									applyStateAction(hero, 1, dx, dy);
								if (rageRegen1 == 1 && frameCount % 15 == 0 && ++hero.stats[1] >= 100) 
								{
									hero.stats[1] = 100;
								}
								if (rageRegen10 == 1 && frameCount % 15 == 0 && (hero.stats[1] += 10) >= 100) 
								{
									hero.stats[1] = 100;
								}
								// This test reads hp before the increment, so at 200 of 200 it
								// becomes 201 and is set back to 200, while 199 simply becomes
								// 200.
								if (hpRegen1 == 1 && frameCount % 15 == 0 && hero.stats[0]++ >= (short) maxHp) 
								{
									hero.stats[0] = (short) maxHp;
								}
								if (hpRegen10 == 1 && frameCount % 15 == 0 && (hero.stats[0] += 10) >= (short) maxHp)
								{
									hero.stats[0] = (short) maxHp;
								}
								break;

							// Walking speed is 6 px across and 4 px vertically per tick, e.g. dx 1
							// and dy -1 give vx 6, vy -4; releasing all keys returns to idle.
							case 1:
								hero.vx = dx * 6;
								hero.vy = dy << 2;
								moveDirX = 0;
								moveDirY = 0;
								if (dx == 0 && dy == 0)
									applyStateAction(hero, 0, dx, dy);
								break;

							// A dash moves by the remembered direction, 10 px across and 4 px
							// vertically, even after the keys are released.
							case 2:
								hero.vx = moveDirX * 10;
								hero.vy = moveDirY << 2;
								break;

							// State 3 gains 1 px per tick of speed against the facing; states 4
							// and 5 slide a steady 2 px against it.
							case 3:
								hero.vx += (hero.facing == 0) ? -1 : 1;
								break;

							case 4:
								hero.vx = (hero.facing == 0) ? (-2) : 2;
								break;

							case 5:
								hero.vx = (hero.facing == 0) ? (-2) : 2;
								// The death state starts on the second-to-last frame of state 5,
								// and only when hp is 0 or less.
								if (hero.stats[0] <= 0 && hero.frame == hero.frames.length - 2)
									applyStateAction(hero, 6, dx, dy);
								break;

							// On the last death frame the game-over mode starts, the facing is
							// kept for the continue, and both links to the type 1 box are cleared
							// so the map object loop removes it.
							case 6:
								hero.visible = frameCount % 2 == 0;
								if (hero.frame == hero.frames.length - 1) {
									Engine.changeMode(2);
									spawnFacing = hero.facing;
									hero.link.link = null;
									hero.link = null;
									CollisionGroups.removeAt(3, j);
								}
								break;

							// States 7, 8, 9 and 12 stand still and test attack box 2 against
							// enemies every tick; state 9 uses hit-stop 2 and power 20, the others
							// hit-stop 0 and power 15.
							case 7:
								hero.vx = 0;
								hero.vy = 0;
								applyHit(hero, 2, 5, 1, false, (byte) 0,
										(short) 15);
								break;

							case 8: 
								hero.vx = 0;
								hero.vy = 0;
								applyHit(hero, 2, 5, 1, false, (byte) 0,
										(short) 15);
								break;

							case 9:
								hero.vx = 0;
								hero.vy = 0;
								applyHit(hero, 2, 5, 1, false, (byte) 2,
										(short) 20);
								break;

							case 10:
								hero.vx = 0;
								hero.vy = 0;
								break;

							case 11:
								hero.vy = 0;
								// State 11 strikes on the animation frames listed in skillStrikeFrames. On each
								// one the player lunges 8 px and every enemy in state 2 gets
								// sparks and a camera shake.
								if (hero.frame == this.skillStrikeFrames[this.skillStrikeIndex]) {
									hero.vx = (hero.facing == 0) ? 8 : (-8);
									setShakeTimer(2);
									for (int i4 = CollisionGroups.groups[5].length - 1; i4 >= 0; i4--) 
									{
										Box target;
										if ((target = CollisionGroups.groups[5][i4]).state == 2) 
										{
											spawnItem(
													GameUtil.random(0, 1) == 0 ? 16 : 17,
													target.x,
													target.y
															- (target.boxHeight(1) >> 1),
													target.facing,
													(byte) 3);
											spawnItem(18,
													target.x,
													target.y - 30,
													target.facing,
													(byte) 3);
											spawnItem(19,
													target.x,
													target.y - 20,
													target.facing,
													(byte) 3);
											int roll = GameUtil.random(0, 1);
											shakeCamera(
													roll == 0 ? (byte) 5
															: (byte) 8,
													roll == 0 ? (byte) 4
															: (byte) 8);
										}
									}
									// skillStrikeIndex wraps to 0 on reaching 9, and the wrap spawns item 15
									// ahead of the player.
									if (++skillStrikeIndex == this.skillStrikeFrames.length - 1) {
										skillStrikeIndex = 0;
										spawnItem(
												15,
												hero.x
														+ hero.boxX(1)
														+ hero.boxWidth(1),
												hero.y,
												hero.facing, (byte) 3);
									}
								} 
								else if (hero.frame >= 36 && hero.frame <= 41)
									hero.vx += (hero.facing == 0) ? 1 : -1;
								else
									hero.vx = 0;
								break;

							case 12:
								hero.vx = 0;
								hero.vy = 0;
								applyHit(hero, 2, 5, 1, false, (byte) 0,
										(short) 15);
								break;

							case 13:
								// On frame 1 state 13 spends 25 rage, clamped at 0 (or leaves 100
								// with purchase 1), and launches a wave one attack-box width ahead
								// of the player.
								if (hero.frame == 1) {
									this.player.stats[1] = SmsPurchaseScreen.purchased[1] ? (short) 100
											: (this.player.stats[1] - 25 <= 0 ? (short) 0
													: (short) (this.player.stats[1] - 25));

									spawnEffect(57, hero.x
											+ ((hero.facing == 0) ? hero.boxWidth(2) : (-hero
													.boxWidth(2))), hero.y, (byte) 20,
											(byte) 0, hero.facing, (byte) 2);
								}
								hero.vx = 0;
								hero.vy = 0;
								applyHit(hero, 2, 5, 1, false, (byte) 0,
										(short) 15);
								break;
							}
							// In idle, walking or dash (mask 7) the hero turns toward the key held
							// against its facing, and a turn during a dash (bit 4) ends the dash.
							final int endBit = 1 << hero.state;
							if ((endBit & 7) != 0 && turnToward(hero, dx) && (endBit & 4) != 0)
								applyStateAction(hero, 0, dx, dy);
							// Movement is blocked on the side the hero faces: facing 1 within 10
							// px of the view's left edge, facing 0 past 10 px short of its right
							// edge.
							boolean atEdgeX = false;
							if (hero.facing == 1 && hero.x - 10 <= World.viewX)
								atEdgeX = true;
							else if (hero.facing == 0 && hero.x + 10 > World.viewX + World.viewWidth)
								atEdgeX = true;
							boolean atEdgeY;
							// Vertical limits: the bottom status bar height (playerBars 0 plus
							// hudSprites 0) and 36 px below the top bar, which is enemyBars image 2
							// tall in paint.
							if (dy > 0
									&& hero.y >= World.viewY
											+ World.viewHeight
											- (playerBars.height(0) + hudSprites
													.height(0)))
								atEdgeY = true;
							else if (dy < 0
									&& hero.y <= World.viewY
											+ enemyBars.height(2) + 36)
								atEdgeY = true;
							else
								atEdgeY = false;
							// Any edge block skips moveEntity for both axes this tick.
							if (!atEdgeX && !atEdgeY)
								world.moveEntity(hero);
							// Vertical speed is cleared at the floor when moving down and below
							// the top bar when moving up, after the move, so the next tick starts
							// still on that axis.
							final int floorY = world.mapHeight - (playerBars.height(0) + hudSprites.height(0));
							if (player.y >= floorY && moveDirY > 0)
								hero.vy = 0;
							if (player.y <= World.viewY + enemyBars.height(2) + 36 && moveDirY < 0)
								hero.vy = 0;
						}
					}
					// Enemies frozen by hit-stop skip their whole tick, including the skill hold
					// and the AI.
					for (int k = CollisionGroups.groups[5].length - 1; k >= 0; k--) 
					{
						Box enemy = CollisionGroups.groups[5][k];
						if (enemy.timers[0] > 0) 
						{
							enemy.timers[0]--;
						} 
						else 
						{
							// The table step runs before the switch, so the switch sees the state
							// and frame it leaves behind.
							applyStateTransition(enemy, 0, 0);
							// While the player is in state 11, every on-screen enemy outside
							// states 5 to 8 is held in stagger state 2, and on the player's last
							// skill frame it is knocked into state 5 and loses 127 hp.
							if (player.state == 11) 
							{
								// Each such enemy tick drains one rage point, e.g. 40 becomes 39,
								// and 0 stays 0; purchase 1 holds rage at 100.
								this.player.stats[1] = SmsPurchaseScreen.purchased[1] ? (short) 100
										: (this.player.stats[1]-- <= 0 ? (short) 0 : this.player.stats[1]);
								int stateBit = 1 << enemy.state;
								if (enemy.x >= World.viewX && enemy.x <= World.viewX + World.viewWidth && enemy.y >= World.viewY
										&& enemy.y <= World.viewY + World.viewHeight
										&& (stateBit & (1 << 5 | 1 << 6 | 1 << 7 | 1 << 8)) == 0)
								{
									if (this.player.frame == this.player.frames.length - 1)
									{
										applyStateAction(enemy, 5, 0, 0);
										enemy.stats[0] -= 127;
									}
									else
									{
										applyStateAction(enemy, 2, 0, 0);
									}
								}
							}
							switch (enemy.state) {
								// Idle and walking enemies reroll their AI and may start an
								// attack.
								case 0: 
									this.updateAi(enemy);
									this.updateAttack(enemy);
									break;

								case 1: 
									this.updateAi(enemy);
									this.updateAttack(enemy);
									break;

								case 2: 
									// A staggered boss of type 8 or 9 counters into state 10 when
									// GameUtil.random(0, 8) returns 1, but not during the player's
									// skill.
									if (enemy.type == 8 || enemy.type == 9) {
										if (player.state == 11) {
											break;
										}
										if (GameUtil.random(0, 8) == 1) {
											applyStateAction(enemy, 10, 0, 0);
										}
									}
									break;

								case 3: 
									// At the end of a stagger the enemy picks state 4 for random
									// values 1 to 3 and state 6 for 0, with a camera shake.
									if (enemy.frame == enemy.frames.length - 2) {
										applyStateAction(enemy, GameUtil.random(0, 3) > 0 ? 4 : 6, 0, 0);
										shakeCamera((byte) 5, (byte) 4);
									}
									break;

								case 4:
									// Every third frame of state 4 spawns item 13 at the enemy's
									// attack box.
									if (enemy.frame % 3 == 0) {
										spawnItem(
												13,
												enemy.x
														+ enemy.boxX(2),
												enemy.y
														+ enemy.boxY(2),
												enemy.facing,
												(byte) 3);
									}
									break;

								case 5: 
									// Knocked-back enemies slide 5 px per tick away from their
									// facing between the first and last two frames.
									if (enemy.frame > 1 && enemy.frame < enemy.frames.length - 2)
										enemy.vx = (enemy.facing == 1) ? 5 : -5;
									// A boss of type 8 or 9 with no hp left shakes the screen for
									// 20 ticks and knocks down every other enemy with no hp.
									if ((enemy.type == 8 || enemy.type == 9) && enemy.stats[0] <= 0) 
									{
										setShakeTimer(20);
										if (enemy.type == 8 || enemy.type == 9) 
										{
											for (int minion = CollisionGroups.groups[5].length - 1; minion >= 0; minion--)
											{
												if (CollisionGroups.groups[5][minion].type != 8 && CollisionGroups.groups[5][minion].type != 9) 
												{
													// Minions get hp -1 and state 5; the table moves
													// them on to 6, case 6 sends them to 8, and case 8
													// removes them.
													CollisionGroups.groups[5][minion].stats[0] = -1;
													if (CollisionGroups.groups[5][minion].state != 5) 
													{
														applyStateAction(
																CollisionGroups.groups[5][minion],
																5,
																0, 0);
													}
												}
											}
										}
									}
									break;

								case 6: 
									// The recovery state shakes on frame 0, slides from frame 2
									// on, and leads to dying state 8 if hp is gone on its last
									// frame.
									if (enemy.frame == 0) 
									{
										shakeCamera((byte) 5, (byte) 4);
									}
									if (enemy.frame > 1) 
									{
										enemy.vx = (enemy.facing == 1) ? 5 : -5;
									}
									if (enemy.stats[0] <= 0 && enemy.frame == enemy.frames.length - 1) 
									{
										applyStateAction(enemy, 8, 0, 0);
									}
									break;

								case 8:
									// A dying enemy blinks; on its second-to-last frame it is
									// unlinked and removed, may drop a pickup, is counted as a
									// kill and gives the player 5 rage.
									enemy.visible = frameCount % 2 == 0;
									if (enemy.frame == enemy.frames.length - 2) 
									{
										enemy.link.link = null;
										enemy.link = null;
										entities.remove(5, enemy);
										// Half the deaths roll for a drop, and spawnRandomDrop
										// itself gives nothing when its roll is 0.
										if (GameUtil.random(0, 1) == 1) {
											spawnRandomDrop(enemy);
										}
										killCount++;
										addRage(player, (short) 5);
									}
									break;

								case 9:
									// Melee attacks hit the player group with power 10, types 4,
									// 8, 9 and 10 with hit-stop 5 and type 10 with power 25; type
									// 6 fires bullet 29 from the front of its attack box on its
									// second-to-last frame.
									switch (enemy.type)
									{ 
									case 2: 
										applyHit(enemy, 2, 3, 1, false, (byte) 2, (short) 10);
										break;
									case 3:
										applyHit(enemy, 2, 3, 1, false, (byte) 2, (short) 10);
										break;
									case 4:
										applyHit(enemy, 2, 3, 1, false, (byte) 5, (short) 10);
										break;
									case 6:
										if (enemy.frame == enemy.frames.length - 2) {
											spawnBullet(
													29,
													enemy.x + enemy.boxX(2) + enemy.boxWidth(2), enemy.y, enemy.facing, (byte) 2);
										}
										break;
									case 7:
										applyHit(enemy, 2, 3, 1, false, (byte) 2, (short) 10);
										break;
									case 8:
										applyHit(enemy, 2, 3, 1, false, (byte) 5, (short) 10);
										break;
									case 9: 
										applyHit(enemy, 2, 3, 1, false, (byte) 5, (short) 10);
										break;
									case 10:
										applyHit(enemy, 2, 3, 1, false, (byte) 5, (short) 25);
										break;
									}
									break;

								case 10: 
									// Counterattack: boss 8 fires bullet 30 on frame 2 and boss 9
									// hits in melee.
									if (enemy.type == 8 && enemy.frame == 2) {
										spawnBullet(30, enemy.x, enemy.y + 1, enemy.facing, (byte) 2);
									}
									if (enemy.type == 9) {
										applyHit(enemy, 2, 3, 1, false, (byte) 5, (short) 10);
									}
									break;

								case 11:
									// Both boss types use state 11 as a melee hit each tick, plus
									// their extra effects below.
									applyHit(enemy, 2, 3, 1, false, (byte) 5,
											(short) 10);
									if (enemy.type == 4) {
										if (enemy.frame == 9) {
											shakeCamera((byte) 8,
													(byte) 8);
										}

										// Boss 4 drops type 5 shockwaves ahead of itself at 60,
										// 120 and 180 px on frames 9, 11 and 13, each facing 1.
										if (enemy.frame == 9) {
											spawnBullet(
												5,
												enemy.x
													- (enemy.facing == 1 ? 60
														: -60),
												enemy.y, 1,
												(byte) 2);
										}

										if (enemy.frame == 11) {
											spawnBullet(
												5,
												enemy.x
													- (enemy.facing == 1 ? 120
														: -120),
												enemy.y, 1,
												(byte) 2);
										}

										if (enemy.frame == 13) {
											spawnBullet(
												5,
												enemy.x
													- (enemy.facing == 1 ? 180
														: -180),
												enemy.y, 1,
												(byte) 2);
										}
									}

									if (enemy.type == 9) {
										if (enemy.frame == 8) {
											shakeCamera(
												(byte) 8,
												(byte) 8);
										}

										// Boss 9 fires two type 31 bullets on frame 10, 60 px to
										// each side and facing outward.
										if (enemy.frame == 10) {
											spawnBullet(
												31,
												enemy.x + 60, enemy.y, 0,
												(byte) 2);
											spawnBullet(
												31,
												enemy.x - 60, enemy.y, 1,
												(byte) 2);
										}
									}
									break;

								case 12:
									// State 12 is the dodge: after frame 0 the enemy moves 10 px
									// per tick against its facing.
									if (enemy.frame > 0) {
										enemy.vx = enemy.facing == 0 ? -10
											: 10;
									}
									break;
							}
							// Idle and walking enemies turn to face the player, e.g. facing 0 with
							// the player at smaller x turns once.
							int stateBit = 1 << enemy.state;
							if ((stateBit & (1 << 0 | 1 << 1)) != 0)
							{
								if (player.x < enemy.x && enemy.facing == 0
										|| player.x > enemy.x && enemy.facing == 1)
								{
									enemy.turn(1);
								}
							}
							world.moveEntity(enemy);
						}
					}
					// More than two enemies lock scrolling and advancing; a pending scroll still
					// lets the world advance.
					if (CollisionGroups.groups[5].length > 2)
					{
						world.canScroll = false;
						world.canAdvance = false;
					}
					else
					{
						world.canScroll = true;
						world.canAdvance = true;
					}
					if (world.pendingScroll > 0)
					{
						world.canAdvance = true;
					}
					// Bullets 5 and 31 play once and hit the player group each tick until they
					// end; bullets 29 and 30 speed up by 2 px per tick toward their facing and are
					// removed 40 px outside the view.
					for (int k1 = CollisionGroups.groups[6].length - 1; k1 >= 0; k1--) 
					{
						final Box bullet = CollisionGroups.groups[6][k1];
						switch (bullet.type) {
							case 5: 
								if (bullet.playOnce()) {
									CollisionGroups.removeAt(6, k1);
								}
								else
								{
									applyHit(bullet, 2, 3, 1, false, (byte) 2,
										(short) 15);
								}
								break;

							case 29: 
							case 30: 
								if (bullet.x > World.viewX - 40 && bullet.x < World.viewX + World.viewWidth + 40)
								{
									bullet.vx += bullet.facing == 0 ? 2 : -2;
									int typeBit;
									// The type bit selects the power: 1 << 30 is type 30 with
									// power 20, 1 << 29 is type 29 with power 15.
									if (((typeBit = 1 << bullet.type) & 0x40000000) != 0) {
										applyHit(bullet, 2, 3, 1, false, (byte) 2,
											(short) 20);
									}
									if ((typeBit & 0x20000000) != 0) {
										applyHit(bullet, 2, 3, 1, false, (byte) 2, (short) 15);
									}

									bullet.move();
									bullet.loop();
								}
								else
								{
									CollisionGroups.removeAt(6, k1);
								}
								break;

							case 31: 
								if (bullet.playOnce()) {
									CollisionGroups.removeAt(6, k1);
								}
								else
								{
									applyHit(bullet, 2, 3, 1, false, (byte) 2,
										(short) 15);
								}
								break;
						}
					}

					for (int trapIndex = CollisionGroups.groups[7].length - 1; trapIndex >= 0; trapIndex--)
					{
						final Box trap = CollisionGroups.groups[7][trapIndex];
						applyStateTransition(trap, 0, 0);
						int stateBit = 1 << trap.state;
						switch (trap.type)
						{
							// The barrel rolls 6 px per tick until broken (state 2); it breaks
							// when it hits the player or when the player's attack box touches it,
							// and only the attack touch can roll a drop.
							case 33:
								trap.vx = trap.facing == 0 ? 6 : -6;
								if (trap.state != 2)
								{
									trap.move();
								}
								if (applyHit(trap, 2, 3, 1, true, (byte) 3, (short) 15))
								{
									applyStateAction(trap, 2, 0, 0);
								}
								if (CollisionGroups.collides(trap, 1, player, 2))
								{
									applyStateAction(trap, 2, 0, 0);
									if ((GameUtil.random(0, 3) == 1))
									{
										spawnRandomDrop(trap);
									}
								}

								if (trap.state == 2)
								{
									trap.visible = frameCount % 2 == 0;
								}

								// Removed 40 px past the view in its travel direction, or when its
								// break animation reaches the second-to-last frame.
								if ((trap.facing == 0 && trap.x > World.viewX + World.viewWidth + 40)
									|| (trap.facing == 1 && trap.x < World.viewX - 40)
									|| (trap.state == 2 && trap.frame == trap.frames.length - 2))
								{
									CollisionGroups.removeAt(7, trapIndex);
								}
								break;

							// The rock rolls at 6 px per tick and hits the player and enemies
							// alike with power 20 until it leaves the view.
							case 34: 
								trap.vx = trap.facing == 0 ? 6 : -6;
								trap.move();
								applyHit(trap, 2, 3, 1, true, (byte) 0, (short) 20);
								applyHit(trap, 2, 5, 1, true, (byte) 0, (short) 20);

								if ((trap.facing == 0 && trap.x > World.viewX + World.viewWidth + 40)
									|| (trap.facing == 1 && trap.x < World.viewX - 40))
								{
									CollisionGroups.removeAt(7, trapIndex);
								}
								break;

							// The stick waits in state 0 until its timer runs out, then starts
							// state 1; in state 3 it rearms a 10 to 30 tick wait. It hits both
							// groups with power 10 and is removed once 40 px behind the view's
							// left edge.
							case 35: 
								if ((stateBit & (1 << 0)) != 0)
								{
									if (trap.timers[0]-- <= 0)
									{
										applyStateAction(trap, 1, 0, 0);
									}
								}
								if ((stateBit & (1 << 3)) != 0)
								{
									trap.timers[0] = (byte) GameUtil.random(10, 30);
								}
								applyHit(trap, 2, 3, 1, true, (byte) 0, (short) 10);
								applyHit(trap, 2, 5, 1, true, (byte) 0, (short) 10);

								if (trap.x + 40 < World.viewX)
								{
									CollisionGroups.removeAt(7, trapIndex);
								}
								break;

							// The clamp closes (state 1) only when its timer has run out and it
							// overlaps the player; the timer is rearmed to 10 to 30 ticks whenever
							// it is not in state 0.
							case 36: 
								if (trap.timers[0]-- <= 0)
								{
									if (applyHit(trap, 2, 3, 1, true, (byte) 0, (short) 5))
									{
										applyStateAction(trap, 1, 0, 0);
									}
								}

								if ((stateBit & (1 << 0)) == 0)
								{
									trap.timers[0] = (byte) GameUtil.random(10, 30);
								}
								break;

							// The thief walks at 5 px per tick until state 1; the first touch of
							// the player's attack box stops it and drops a random pickup 21 to 28,
							// and timers[0] = 1 marks it as spent.
							case 37: 
								trap.vx = trap.facing == 0 ? 5 : -5;
								if ((stateBit & (1 << 1)) == 0)
								{
									trap.move();
								}

								if ((trap.facing == 0 && trap.x > World.viewX + World.viewWidth + 40)
									|| (trap.facing == 1 && trap.x < World.viewX - 40))
								{
									CollisionGroups.removeAt(7, trapIndex);
								}
								else
								{
									if ((trap.timers[0] != 1) && CollisionGroups.collides(trap, 1, player, 2))
									{
										applyStateAction(trap, 1, 0, 0);
										trap.timers[0] = 1;
										spawnPickup(GameUtil.random(21, 28), trap.x, trap.y, trap.facing);
									}
								}
								break;
						}
					}

					// One-shot effect items are removed on their last frame; item 20 is moved onto
					// the player after each step.
					for (int k2 = CollisionGroups.groups[9].length - 1; k2 >= 0; k2--) 
					{
						final Box item = CollisionGroups.groups[9][k2];
						switch (item.type) {
						case 11: 
						case 13: 
						case 15: 
						case 16: 
						case 17: 
						case 18: 
						case 19: 
						case 20: 
							if (item.frame == item.frames.length - 1) {
								CollisionGroups.removeAt(9, k2);
							} else {
								item.playOnce();
								item.move();
								if (item.type == 20 && player != null)
									item.setPosition(player.x, player.y);
							}
							break;

						case 14: 
							item.loop();
							// Both item 14 copies do this in the same tick after item 12 sets
							// skillIntroDone.
							if (skillIntroDone) {
								entities.remove(9, item);
								applyStateAction(player, 11, 0, 0);
							}
							// Each item 14 is then pinned to the top middle of the view.
							item.setPosition(World.viewX + (Engine.screenWidth >> 1), World.viewY);
							break;

						case 12: 
							// When item 12 ends, skillIntroDone is set and scenery is shown again.
							if (item.playOnce()) {
								skillIntroDone = true;
								entities.remove(9, item);
								world.sceneryVisible = true;
							} else {
								// Until it finishes, item 12 stays at the view origin.
								item.setPosition(World.viewX, World.viewY);
							}
							break;
						}
					}

					// The circle flash alternates two colours each tick and ends after 8 ticks.
					if (effectActive) 
					{
						flashTimer++;
						if (flashTimer >= 8) 
						{
							flashTimer = 0;
							effectActive = false;
						} else 
						{
							effectColor = (frameCount % 2 == 0) ? -14464080 : -1;
						}
					}

					for (int k3 = CollisionGroups.groups[4].length - 1; k3 >= 0; k3--) 
					{
						final Box particle = CollisionGroups.groups[4][k3];
						// A wave starts with timers[0] at 0, so it waits one tick before it moves;
						// it hits enemies with power 40 and is removed 40 px outside the view.
						if (particle.timers[0]-- < 0) 
						{
							switch (particle.type) {
							case 57: 
								if (particle.x >= World.viewX - 40
										&& particle.x < World.viewX
												+ World.viewWidth + 40) {
									particle.loop();
									particle.move();
									applyHit(particle, 2, 5, 1, false,
											(byte) 1, (short) 40);
								} else {
									CollisionGroups.removeAt(4, k3);
								}
								break;
							}
						}
					}

					// Pickups live 75 ticks and blink during their last 20; the player's body
					// touching one applies its bonus in applyHit, then it is removed with a spark
					// on the player.
					for (int l3 = CollisionGroups.groups[2].length - 1; l3 >= 0; l3--) 
					{
						final Box drop = CollisionGroups.groups[2][l3];
						switch (drop.type) {
						case 21: 
						case 22: 
						case 23: 
						case 24: 
						case 25: 
						case 26: 
						case 27: 
						case 28: 
							if (drop != null) {
								if (drop.timers[0] <= 20) {
									drop.visible = frameCount % 2 != 0;
								}
								if (drop.timers[0]-- <= 0) {
									entities.remove(2, drop);
								} else {
									drop.loop();
									if (applyHit(drop, 1, 3, 1, true, (byte) 0,
											(short) 0)) {
										spawnItem(20, player.x,
												player.y, player.facing, (byte) 2);
										entities.remove(2, drop);
										// Bonuses can overshoot, so hp and rage are clamped right
										// after collection, e.g. 190 of 200 plus 40 becomes 200.
										if (player.stats[0] >= (short) maxHp) {
											player.stats[0] = (short) maxHp;
										}
										if (player.stats[1] >= 100) {
											player.stats[1] = 100;
										}
									}
								}
							}
							break; 
						}
					}

					for (int i4 = CollisionGroups.groups[8].length - 1; i4 >= 0; i4--)
					{
						final Box mapObject = CollisionGroups.groups[8][i4];
						switch (mapObject.type) { 
						// A type 1 box follows the box it is linked to and is removed once that
						// link is cleared.
						case 1:
							if (mapObject.link != null) {
								mapObject.setPosition(mapObject.link.x, mapObject.link.y);
							} else
								entities.remove(8, mapObject);
							break;

						// Touching a marker with no enemies left sets levelCleared; the stage then
						// advances at the start of the next mode 1 tick.
						case 39: 
							if (player != null && CollisionGroups.groups[5].length <= 0
									&& CollisionGroups.collides(mapObject, 1, player, 1))
							{
								levelCleared = true;
							}
							break;

						case 40: 
							if (player != null && CollisionGroups.groups[5].length <= 0
									&& CollisionGroups.collides(mapObject, 1, player, 1))
							{
								levelCleared = true;
							}
							break;

						case 41:
							mapObject.loop();
							break;

						// Scenery loops its animation and is hidden while world.sceneryVisible is
						// false, during a shake or the skill intro.
						case 42: 
						case 43:
						case 44:
						case 45:
						case 46:
						case 47:
						case 48:
						case 49:
						case 50:
						case 51:
						case 52:
						case 53:
						case 54:
						case 55:
						case 56:
							mapObject.loop();
							mapObject.visible = world.sceneryVisible;
							break;
						}
					}
					// While a shake runs the background under the world alternates black and white
					// each tick.
					if (shakeTimer > 0) 
					{
						if (frameCount % 2 == 0) {
							flashColor = 0xff000000;
						} 
						else {
							flashColor = 0xffffffff;
						}
					}
				}
				else
				{
					Engine.openDialog(2, 0, 0);
					return;
				}
				break;
			}
		}
		}
	}
	
	/**
	 * Stages 6 to 14 and 21 and up play track 2, all others track 1, e.g. stage 5 gives 1, 6 gives
	 * 2 and 15 gives 1.
	 */
	private final void playStageMusic() 
	{
		Sound.stop();
		if (stage > 5
				&& (stage < 15
				|| stage > 20))
		{
			Sound.play(2);
		} else {
			Sound.play(1);
		}
	}
	
	/**
	 * Restarts the sprite in a new state and sets its speed from
	 * actionTable[sprite.type][state] = {flags, speed, speed}. Every state passed here must
	 * have a non-null row for that type, or the lookup throws. Rows marked null (for example
	 * states 10 to 12 of type 2) must never be requested. Always returns true.
	 */
	private final boolean applyStateAction(Box sprite, int state, int dx, int dy)
	{
		sprite.frame = 0;
		sprite.setAnimation(state, 0);

		int[] row = actionTable[sprite.type][state];
		int flags = row[0];
		int index = 1;
		if (GameUtil.hasFlag(flags, 1))
		{
			turnToward(sprite, dx);
		}

		// Flags 2 and 4 both read row[1] and move the vertical speed to row[2]. Without
		// either, the vertical speed stays in row[1]. Example: 13 is 1+4+8, so player row {13,
		// 6, 4} with dx = -1 and dy = 1 turns the player left and gives vx = -6, vy = 4.
		if (GameUtil.hasFlag(flags, 2))
		{
			int sign = (sprite.facing == 0) ? 1 : -1;
			index++;
			sprite.vx = sign * row[1];
		}
		else if (GameUtil.hasFlag(flags, 4))
		{
			index++;
			sprite.vx = dx * row[1];
		}

		if (GameUtil.hasFlag(flags, 8))
		{
			sprite.vy = dy * row[index];
		}

		return true;
	}

	/**
	 * Runs a sprite's stateTable row: flag 1 moves to the next state once the last frame is shown,
	 * flag 16 moves at frame 0, then flag 2 plays the animation once and flag 4 loops it. The
	 * last-frame test comes before this tick's playOnce, so the next state begins one tick after
	 * the last frame first appears. Example: an enemy of type 2 in state 5 has {3, 6}.
	 */
	private final void applyStateTransition(Box sprite, int dx, int dy)
	 {
		int[] row = stateTable[sprite.type][sprite.state];
		int flags = row[0];

		if (GameUtil.hasFlag(flags, 1))
		{
			if (sprite.frame == sprite.frames.length - 1)
			{
				applyStateAction(sprite, row[1], dx, dy);
			}
		}
		else if (GameUtil.hasFlag(flags, 16) && sprite.frame == 0)
		{
			applyStateAction(sprite, row[1], dx, dy);
		}
		if (GameUtil.hasFlag(flags, 2))
		{
			sprite.playOnce();
		}

		if (GameUtil.hasFlag(flags, 4))
		{
			sprite.loop();
		}
	}
	
	/**
	 * Player hp starts at maxHp and stats[1] at 100. The shadow sprite is linked both
	 * ways, so removing either side needs both links cleared.
	 */
	private final void spawnPlayer(int stateType, int x, int y, byte direction) 
	{
		final Box player = Box.create(0, x, y, (byte) 2);
		player.type = 0;
		// timers[0] is the hit-stop and timers[1] the blink; stats hold hp, rage and the streak
		// bar.
		player.timers = new byte[2];
		player.stats = new short[3];
		this.player = player;
		player.stats[0] = (short) maxHp;
		player.stats[1] = 100; 
		player.stats[2] = 0; 
		linkSprite(player, 1, player.x, player.y, player.facing,
				(byte) 1);
		CollisionGroups.add(3, player);
	}
	
	/**
	 * Adds rage and caps it at 100, e.g. 98 plus 5 gives 100.
	 */
	private static void addRage(final Box box, final short rage) {
		box.stats[1] = (short) ((box.stats[1] += rage) >= 100 ? 100
				: box.stats[1]);
	}
	
	/**
	 * Turns the box once when dx points against its facing and reports whether it turned; dx of 0
	 * never turns.
	 */
	private static boolean turnToward(final Box box, final int dx) 
	{
		if (dx != 0 && (box.facing == 0 && dx < 0 || box.facing == 1 && dx > 0)) 
		{
			box.turn(1);
			return true;
		}
		return false;
	}
	
	private final void shakeCamera(final byte amplitude, final byte frames) {
		world.shake(false, true, amplitude, frames);
	}
	
	/**
	 * Save slots written: 2 hp, 3 rage, 4 money, 14 kills, 1 stage and 0 best stage, then slot 1
	 * is stored.
	 */
	private final void saveProgress() {
		Engine.saveInt(2, this.player.stats[0]);
		Engine.saveInt(3, this.player.stats[1]);
		Engine.saveInt(4, this.money);
		Engine.saveInt(14, this.killCount);
		Engine.saveInt(1, this.stage);
		if (this.stage >= this.bestStage) {
			this.bestStage = this.stage;
			Engine.saveInt(0, this.bestStage);
		}
		Engine.saveSlot(1);
	}
	
	/**
	 * Builds a type 57 wave at (x, y), turned when facing is 1, moving 20 px per tick toward its
	 * facing, with a one-entry timer for the wave loop, and adds it to group 4.
	 */
	private final void spawnEffect(final int id, final int x, final int y,
			final byte speed, final byte direction, final int facing,
			final byte layer)
	{
		try {
			Box wave = Box.create(57, x, y, (byte) 2);
			if (facing == 1)
				wave.turn(1);
			wave.vx = (wave.facing == 0) ? 20 : -20;
			wave.vy = 0;
			wave.timers = new byte[1];
			CollisionGroups.add(4, wave);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Hp and the bar maximum both start at hpScale * 10, e.g. 12 gives 120; timers hold hit-stop,
	 * the AI roll and the attack cooldown.
	 */
	private final void spawnEnemy(final int id, final int x, final int y,
			final int direction, final byte layer, final short hpScale) 
	{
		Box enemy = Box.create(id, x, y, (byte) 2);
		if (direction == 1)
			enemy.turn(1);
		enemy.timers = new byte[3];
		enemy.stats = new short[3];
		enemy.stats[0] = (short) (hpScale * 10);
		enemy.stats[1] = (short) (hpScale * 10);
		linkSprite(enemy, 1, enemy.x, enemy.y,
				enemy.facing, (byte) 1);
		CollisionGroups.add(5, enemy);
		enemy.stats[2] = 0;
	}

	/**
	 * Every 10th frame rerolls timers[1] to 0 to 3: 0 and 3 idle, 1 and 2 walk. While walking,
	 * roll 1 heads for 45 px on the player's -x side and roll 2 for 53 px on its +x side, at a
	 * per-type speed, and the enemy stops to idle on arrival.
	 */
	private final void updateAi(final Box enemy)
	 {
		boolean flag;
		if (frameCount % 10 == 0) 
		{
			enemy.timers[1] = (byte) GameUtil.random(0, 3);
			switch (enemy.timers[1])
			 {
			case 0:
				applyStateAction(enemy, 0, 0, 0);
				break;

			case 1:
				applyStateAction(enemy, 1, 0, 0);
				break;

			case 2:
				applyStateAction(enemy, 1, 0, 0);
				break;

			case 3:
				applyStateAction(enemy, 0, 0, 0);
				break;
			}
		}
		// Speeds per type: 2, 3 and 6 move 3 across and 2 vertically, 4, 8, 9 and 10 move 4 and 2,
		// and 7 moves 2 and 1.
		switch (enemy.type) 
		{
		case 2:
			if (enemy.state != 0)
				if (enemy.timers[1] == 1) {
					flag = moveToward(enemy, -45, 3, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
				else if (enemy.timers[1] == 2)
				{
					flag = moveToward(enemy, 45 + 8, 3, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
			break;

		case 3:
			if (enemy.state != 0)
				if (enemy.timers[1] == 1) {
					flag = moveToward(enemy, -45, 3, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
				else if (enemy.timers[1] == 2)
				{
					flag = moveToward(enemy, 45 + 8, 3, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
			break;

		case 4:
			if (enemy.state != 0)
				if (enemy.timers[1] == 1) {
					flag = moveToward(enemy, -45, 4, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
				else if (enemy.timers[1] == 2)
				{
					flag = moveToward(enemy, 45 + 8, 4, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
			break;

		case 6:
			if (enemy.state != 0)
				if (enemy.timers[1] == 1) {
					flag = moveToward(enemy, -45, 3, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
				else if (enemy.timers[1] == 2)
				{
					flag = moveToward(enemy, 45 + 8, 3, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
			break;

		case 7:
			if (enemy.state != 0)
				if (enemy.timers[1] == 1) {
					flag = moveToward(enemy, -45, 2, 1);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
				else if (enemy.timers[1] == 2)
				{
					flag = moveToward(enemy, 45 + 8, 2, 1);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
			break;

		case 8:
			if (enemy.state != 0)
				if (enemy.timers[1] == 1) {
					flag = moveToward(enemy, -45, 4, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
				else if (enemy.timers[1] == 2)
				{
					flag = moveToward(enemy, 45 + 8, 4, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
			break;

		case 9:
			if (enemy.state != 0)
				if (enemy.timers[1] == 1) {
					flag = moveToward(enemy, -45, 4, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
				else if (enemy.timers[1] == 2)
				{
					flag = moveToward(enemy, 45 + 8, 4, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
			break;

		case 10:
			if (enemy.state != 0)
				if (enemy.timers[1] == 1) {
					flag = moveToward(enemy, -45, 4, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
				else if (enemy.timers[1] == 2)
				{
					flag = moveToward(enemy, 45 + 8, 4, 2);
					if (flag) {
						applyStateAction(enemy, 0, 0, 0);
					}
				}
			break;
		}
	}

    /**
     * Runs from idle and walking only. timers[2] is the cooldown and drops by one each call; an
     * attack starts only at 0 or below and sets a new cooldown through setCooldown.
     */
    private final void updateAttack(Box box)
    {
        box.timers[2]--;
        switch (box.type)
        {
        case 2:
            // Types 2 and 6 shoot when on screen and within 10 px of the player's y, then wait 120
            // ticks.
            if (box.timers[2] <= 0 && Math.abs(player.y - box.y) <= 10 && box.x >= World.viewX && box.x <= World.viewX + World.viewWidth)
            {
                applyStateAction(box, 9, 0, 0);
                setCooldown(box, 60);
            }
            break;

        case 3:
            // The overlap test deals no damage because the attacker is in state 0 or 1, which
            // applyHit's damage rule skips; it is false while the player blinks or uses the skill.
            if (box.timers[2] <= 0 && applyHit(box, 2, 3, 1, false, (byte) 0, (short) 0))
            {
                applyStateAction(box, GameUtil.random(0, 1) == 0 ? 9 : 11, 0, 0);
                setCooldown(box, 15);
            }
            break;

        case 4:
            if (box.timers[2] <= 0 && applyHit(box, 2, 3, 1, false, (byte) 5, (short) 10))
            {
                applyStateAction(box, 11, 0, 0);
                setCooldown(box, 10);
            }
            // Bosses 4 and 9 also start state 11 every 60th frame when within 20 px of the
            // player's y, ignoring the cooldown.
            if (frameCount % 60 == 0 && Math.abs(player.y - box.y) <= 20)
            {
                applyStateAction(box, 11, 0, 0);
            }
            break;

        case 6:
            if (box.timers[2] <= 0 && Math.abs(player.y - box.y) <= 10 && box.x >= World.viewX && box.x <= World.viewX + World.viewWidth)
            {
                applyStateAction(box, 9, 0, 0);
                setCooldown(box, 60);
            }
            break;

        case 7:
            if (box.timers[2] <= 0 && applyHit(box, 2, 3, 1, false, (byte) 0, (short) 0))
            {
                applyStateAction(box, GameUtil.random(0, 1) == 0 ? 9 : 11,
                        0, 0);
                setCooldown(box, 15);
            }
            break;

        case 8:
            if (box.timers[2] <= 0 && applyHit(box, 2, 3, 1, false, (byte) 5, (short) 10))
            {
                applyStateAction(box, GameUtil.random(0, 1) == 0 ? 9 : 11, 0, 0);
                setCooldown(box, 7);
            }
            break;

        case 9:
            if (box.timers[2] <= 0 && applyHit(box, 2, 3, 1, false, (byte) 5, (short) 10))
            {
                applyStateAction(box, 9, 0, 0);
                setCooldown(box, 10);
            }
            if (frameCount % 60 == 0 && Math.abs(player.y - box.y) <= 20)
            {
                applyStateAction(box, 11, 0, 0);
            }
            break;

        case 10:
            if (box.timers[2] <= 0 && applyHit(box, 2, 3, 1, false, (byte) 5, (short) 25))
            {
                applyStateAction(box, 9, 0, 0);
                setCooldown(box, 15);
            }
            break;
        }
    }

    /**
     * Cooldown ticks for updateAttack, stored in timers[2]. Types in use are 2 to 10, so bit 256 is
     * clear and the stored value is time * 2. Example: 60 becomes 120.
     */
    private static void setCooldown(Box box, int time)
    {
        if ((box.type & 1 << 8) != 0)
        {
            box.timers[2] = (byte) time;
        }
        else
        {
            box.timers[2] = (byte) (time << 1);
        }
    }
	
	/**
	 * Steers toward the point d px to the side of the player: vx is set when more than 2 px away
	 * across and vy when more than 10 px away vertically. Returns true once within both limits.
	 */
	private final boolean moveToward(Box follower, int d, int speedX, int speedY)
	{
		int tox = player.x - follower.x + d;
		int toy = player.y - follower.y;

		if (Math.abs(tox) > 2)
		{
			follower.vx = (tox > 0) ? speedX : -speedX;
		}

		if (Math.abs(toy) > 10)
		{
			follower.vy = (toy > 0) ? speedY : -speedY;
		}

		if (Math.abs(tox) <= 2 && Math.abs(toy) <= 10) 
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds a bullet to group 6 at layer 2, turned when direction is 1.
	 */
	private final void spawnBullet(final int id, final int x, final int y,
			final int direction, final byte layer) 
	{
		try 
		{
			Box sprite = Box.create(id, x, y, (byte) 2);
			if (direction == 1)
				sprite.turn(1);
			CollisionGroups.add(6, sprite);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Traps get a one-entry timer: the stick and clamp start with a random 10 to 30 tick wait, the
	 * thief with 0 (not yet spent).
	 */
	private final void spawnTrap(final int id, final int x, final int y, final int direction, final byte layer,
			final int velocity, final int duration) 
	{
		try 
		{
			final Box trap = Box.create(id, x, y, (byte) 2);
			trap.vx = velocity;
			trap.vy = 0;
			if (direction == 1)
				trap.turn(1);
			trap.timers = new byte[1];
			switch (trap.type) {
			case 35: 
				trap.timers[0] = (byte) GameUtil.random(10, 30);
				break;
			case 36: 
				trap.timers[0] = (byte) GameUtil.random(10, 30);
				break;
			case 37: 
				trap.timers[0] = 0;
				break;
			}
			CollisionGroups.add(7, trap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
        
	/**
	 * Effect items use the given layer and go to group 9.
	 */
	private final void spawnItem(final int id, final int x, final int y,
			final int direction, final byte layer) 
	{
		try 
		{
			final Box sprite = Box.create(id, x, y, layer);
			if (direction == 1)
				sprite.turn(1);
			CollisionGroups.add(9, sprite);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * A roll of 1 to 8 drops pickups 21 to 28 in order; 0 drops nothing.
	 */
	private final void spawnRandomDrop(Box box) 
	{
		switch (GameUtil.random(0, 8)) {
		case 1:
			spawnPickup(21, box.x, box.y,
					box.facing);
			break;

		case 2: 
			spawnPickup(22, box.x, box.y,
					box.facing);
			break;

		case 3: 
			spawnPickup(23, box.x, box.y,
					box.facing);
			break;

		case 4:
			spawnPickup(24, box.x, box.y,
					box.facing);
			break;

		case 5: 
			spawnPickup(25, box.x, box.y,
					box.facing);
			break;

		case 6:
			spawnPickup(26, box.x, box.y,
					box.facing);
			break;

		case 7:
			spawnPickup(27, box.x, box.y,
					box.facing);
			break;

		case 8:
			spawnPickup(28, box.x, box.y,
					box.facing);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Pickups start with 75 ticks to live.
	 */
	private final void spawnPickup(final int id, final int x,
			final int y, final int direction) 
	{
		try 
		{
			final Box sprite = Box.create(id, x, y, (byte) 2);
			if (direction == 1)
				sprite.turn(1);
			sprite.timers = new byte[1];
			sprite.timers[0] = 75;
			CollisionGroups.add(2, sprite);
		} catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Always builds a type 1 box at layer 1 whatever id is passed, and links it with target both
	 * ways, so removing either side needs both links cleared.
	 */
	private final void linkSprite(Box target, final int id, final int x,
			final int y, final int direction, final byte layer) 
	{
		final Box sprite = Box.create(1, x, y, (byte) 1);
		if (direction == 1)
			sprite.turn(1);
		sprite.link = target;
		sprite.link.link = sprite;
		CollisionGroups.add(8, sprite);
	}
	
	/**
	 * Markers sit at layer 1 in group 8; the variant comes from the map entry.
	 */
	private final void spawnMarker(final int id, final int x,
			final int y, final byte variant) 
	{
		final Box marker = Box.create(id, x, y, (byte) 1); 
		marker.variant = variant; 
		CollisionGroups.add(8, marker); 
	}
        
	/**
	 * Ids 46 and 49 go to layer 0, id 43 to layer 1 and all others to layer 2.
	 */
	private final void spawnMapObject(final int id, final int x,
			final int y, final int direction)
	{
		Box object = null;
		if (id == 46 || id == 49)
		{
			object = Box.create(id, x, y, (byte) 0);
		}
		else if (id == 43)
		{
			object = Box.create(id, x, y, (byte) 1);
		}
		else
		{
			object = Box.create(id, x, y, (byte) 2);
		}

		if (direction == 1)
        { 
			object.turn(1);
		}
        
		CollisionGroups.add(8, object);
	}
	
	/**
	 * Ids 44 and 51 go to layer 0, 54 and 45 to layer 1, the rest to layer 2; the variant also
	 * picks the animation.
	 */
	private final void spawnAnimatedObject(final int id, final int x,
			final int y, final int direction, final byte variant) 
	{
		Box object = null; 
		if (id == 44 || id == 51) 
		{
			object = Box.create(id, x, y, (byte) 0); 
		} 
		else if (id == 54 || id == 45) 
		{
			object = Box.create(id, x, y, (byte) 1); 
		} 
		else
		{
			object = Box.create(id, x, y, (byte) 2); 
		}
		if (direction == 1) 
		{
			object.turn(1); 
		}
		object.variant = variant; 
		object.setAnimation(object.variant, 0); 
		CollisionGroups.add(8, object); 
	}
	
	/**
	 * Tests box attackBox of sprite against box 1 of every member of group targetGroup, then applies the
	 * damage rule for that attacker/target type pair. The result is true once any overlap was
	 * found, even if no damage was done. Some branches return false at once, which ends the loop
	 * over the remaining overlaps.
	 */
	private final boolean applyHit(Box sprite, int attackBox, int targetGroup, int targetBox, boolean firstOnly, byte hitStop, short power)
	{
		// Overlaps are visited from the last index back; an early false return drops the rest of
		// them.
		byte[] hits = CollisionGroups.collidingIndices(sprite, attackBox, CollisionGroups.groups[targetGroup], 1, firstOnly);
		boolean overlapped = false;
		if (hits.length > 0)
		{
			for (int h = hits.length - 1; h >= 0; h--)
			{
				final Box target = CollisionGroups.groups[targetGroup][hits[h]];

				overlapped = true;

				int attackerTypeBit = 1 << sprite.type;
				int attackerStateBit = 1 << sprite.state;
				int targetStateBit = 1 << target.state;

				switch (target.type)
				{ 
				case 0: 
					switch (sprite.type) {
					case 2:
					case 3:
					case 4:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
						// Enemy hits on the player are refused while it blinks or uses the skill,
						// and that refusal returns false, which also fails the overlap probe in
						// updateAttack.
						if (target.timers[1] <= 0 && player.state != 10 && player.state != 11)
						{
							// Damage lands only when the player is outside states 3 to 6 and the
							// attacker is in an attack state 9, 10 or 11; a same-facing hit turns
							// the player to face it.
							if ((targetStateBit & (1 << 3 | 1 << 4 | 1 << 5 | 1 << 6)) == 0
									&& (attackerStateBit & (1 << 9 | 1 << 10 | 1 << 11)) != 0)
							{
								if (sprite.facing == target.facing) 
								{
									target.turn(1);
								}

								addRage(player, (short) 2);

								// Each point of defence removes 10% of power, using integer
								// division. Example: power 15 and defence 3 give 15 - 450/100 =
								// 11 damage. Defence 10 cancels the hit.
								target.stats[0] -= power - power * defence * 10 / 100; 

								if (target.stats[0] < 0) { 
									// Hp below 0 knocks the player down; state 4 leads on to 5,
									// where update starts death once hp is gone.
									applyStateAction(target, 4, 0, 0);
								} 
								else if ((attackerTypeBit & (1 << 7 | 1 << 8 | 1 << 9 | 1 << 10)) != 0) 
								{ 
									applyStateAction(target, 4, 0, 0);
									shakeCamera((byte) 8, (byte) 8);
								} 
								else 
								{
									applyStateAction(target, 3, 0, 0); 
								}
								spawnHitEffect(18, sprite, target, (byte) 4); 
								// The hit-stop: both boxes skip their whole update
								// while timers[0] counts down.
								sprite.timers[0] = hitStop;
								target.timers[0] = hitStop; 
							}
						}
						else
						{
							return false;
						}
						break;

					case 21:
						// Pickup bonuses: 21 adds maxHp / 10, 22 maxHp / 5, 25 maxHp / 2, 26 full
						// hp and 100 rage, 24 adds 33 rage, and 23, 27, 28 add 200, 50 and 400
						// money; e.g. with maxHp 200, 22 adds 40.
						this.player.stats[0] += (short) (this.maxHp / 10);
						break;

					case 22: 
						this.player.stats[0] += (short) (this.maxHp / 5);
						break;

					case 23: 
						this.money += 200;
						break;

					case 24: 
						this.player.stats[1] += 33; 
						break;

					case 25:
						this.player.stats[0] += (short) (this.maxHp / 2);
						break;

					case 26: 
						this.player.stats[0] += this.maxHp;
						this.player.stats[1] += 100;
						break;

					case 27: 
						this.money += 50;
						break;

					case 28: 
						this.money += 400;
						break;

					case 29: 
					case 30:
					case 31:
						// A bullet hit removes the bullet, shakes the camera and knocks the player
						// down at any hp; power comes off hp with no defence reduction, and only
						// the player gets the hit-stop.
						if (player.timers[1] <= 0 && player.state != 10 && player.state != 11) {
							if (player.state == 10 || player.state == 11) {
								break;
							}

							spawnItem(
									18,
									GameUtil.random(-10, 10)
											+ player.x,
									GameUtil.random(-30, -15)
											+ player.y,
									player.facing, (byte) 4);
							entities.remove(6, sprite);
							shakeCamera((byte) 8, (byte) 8);

							if (sprite.facing == player.facing) {
								player.turn(1);
							}

							addRage(player, (short) 2);

							player.stats[0] -= power;

							if (player.stats[0] < 0) {
								applyStateAction(player, 4,
										0, 0);
							} else {
								applyStateAction(player, 4,
										0, 0);
							}

							player.timers[0] = hitStop;
						}
						else
						{
							return false;
						}
						break;

					case 33:
					case 34:
					case 35:
						// Traps hit the player unless it blinks or is in states 4, 5, 6, 10 or 11.
						// power is taken from hp with no defence reduction.
						if (player.timers[1] <= 0 && (targetStateBit & (1 << 4 | 1 << 5 | 1 << 6 | 1 << 10 | 1 << 11)) == 0)
						{
							spawnHitEffect(19, sprite, target, (byte) 4); 
							sprite.timers[0] = hitStop;
							target.timers[0] = hitStop; 
							applyStateAction(target, 4, 0, 0);
							player.stats[0] -= power;
							if (player.stats[0] < 0)
								applyStateAction(player, 4, 0, 0);
						}
						else
						{
							return false;
						}
						break;

					case 36: 
						if (player.timers[1] <= 0 && player.state != 10 && player.state != 11) 
						{
							spawnHitEffect(18, sprite, target, (byte) 4);

							// The clamp holds the player on itself, shifting it 2 px left or right
							// each frame, and staggers it while dealing power.
							target.setPosition(sprite.x + ((frameCount % 2 == 0) ? 2 : -2), sprite.y);

							applyStateAction(target, 3, 0, 0);

							player.stats[0] -= power;

							if (player.stats[0] < 0) 
							{
								applyStateAction(player, 4, 0, 0);
							}
						}
						else
						{
							return false;
						}
						break;
					}
					break;

				case 2: 
				case 3: 
				case 4: 
				case 6: 
				case 7: 
				case 8: 
				case 9:
				case 10:
					switch (sprite.type) 
					{
					case 0:
						// Enemies in states 6, 7, 8, 10 or 12 cannot be hit at all; the state 12
						// tests further down only matter when the target enters 12 during this
						// call.
						if ((targetStateBit & (1 << 6 | 1 << 7 | 1 << 8 | 1 << 10 | 1 << 12)) == 0) 
						{
							// Targets with hp below -1 go straight to state 5; others react by the
							// attacking state.
							if (target.stats[0] >= -1)
							{
								// Swings 7 and 8 stagger ordinary enemies and attacking bosses; a
								// boss of type 8 or 9 outside state 9 dodges into 12 one time in
								// four when no streak is running, else it staggers.
								if (target.state != 5 && target.state != 3
										&& (attackerStateBit & (1 << 7 | 1 << 8)) != 0) 
								{
									if (target.type != 9 && target.type != 8 || target.state == 9)
									{
										if (target.state != 5 && target.state != 3 && target.state != 4)
											applyStateAction(target, 2, 0, 0);
									}
									else if (target.state != 4)
									{
										applyStateAction(target, this.hitStreak < 1 && GameUtil.random(0, 3) == 0 ? 12 : 2, 0, 0);
									}
								}
								else if ((attackerStateBit & 1 << 9) != 0) 
								{
									if (target.type == 9 && target.state != 9)
									{
										if (target.state != 4)
											applyStateAction(target, this.hitStreak < 1 && GameUtil.random(0, 3) == 0 ? 12 : 2, 0, 0);
									}
									else
									{
										shakeCamera((byte) 5, (byte) 4); 
										applyStateAction(target, 5, 0, 0);
									}
								}
								else if ((attackerStateBit & 1 << 12) != 0) 
								{
									this.player.stats[1] = this.player.stats[1] - 25 <= 0 ? (short) 0
											: (short) (this.player.stats[1] - 25);

									if (target.type == 9 && target.state != 9)
									{
										if (target.state != 4)
											applyStateAction(target, hitStreak < 1 && GameUtil.random(0, 3) == 0 ? 12 : 2, 0, 0);
									}
									else
									{
										shakeCamera((byte) 5, (byte) 4); 
										applyStateAction(target, 4, 0, 0);
									}
								}
							}
							else
							{
								applyStateAction(target, 5, 0, 0);
							}
							addRage(player, (short) 2);
							// A type 9 boss that has just dodged takes no damage.
							if (target.type != 9 || target.state != 12)
							{
								// Each 4 points of attack add one more power. A streak of 5
								// multiplies by hitStreak + 1, which is 6 because hitStreak is
								// capped at 5. Example: power 15 and attack 8 give 15 + 15*2 = 45,
								// or 270 at streak 5.
								short damage = (short) (power + power * (attack >> 2));
								target.stats[0] -= hitStreak >= 5 ? damage * hitStreak + damage : damage;
							}
							// The enemy info bar shows the last enemy hit for 70 paint calls.
							lastHit = target;
							lastHitTimer = 70;
							if (target.stats[0] <= 0) { 
								shakeCamera((byte) 5, (byte) 4); 
							}

							// Normal hits scatter three sparks; a boss that just dodged shows the
							// circle flash instead, at a random screen point up to 10 px to its
							// left and 20 to 40 px above it.
							if (target.type != 8 && target.type != 9 || target.state != 12)
							{
								spawnHitEffect(GameUtil.random(0, 1) == 0 ? 16 : 17, sprite, target, (byte) 4);
								spawnHitEffect(18, sprite, target, (byte) 4); 
								spawnHitEffect(19, sprite, target, (byte) 4); 
							}
							else
							{
								int hitX = GameUtil.random(target.x - 10, target.x) - World.viewX;
								int hitY = GameUtil.random(target.y - 40, target.y - 20) - World.viewY;
								effectActive = true;
								effectX = hitX;
								effectY = hitY;
								flashTimer = 0;
							}

							sprite.timers[0] = hitStop;
							target.timers[0] = hitStop;

							// A dodged hit does not count toward the combo.
							if (target.state != 12) {
								comboCount++;
								comboTimer = 8;
								comboX = Engine.screenWidth; 
							}

							// Every hit keeps the streak alive; with a streak running it adds a
							// one-tick flash, without one it empties the streak bar.
							if (hitStreak > 0)
							{
								streakActive = true;
								streakTimer = 0;
								setShakeTimer(1);
							}
							else
							{
								streakActive = true;
								streakTimer = 0;
								player.stats[2] = 0;
							}

							// Any hit that was not from state 9 sets swingLanded. This lets the held
							// attack key chain 7 to 8 to 9 on the last frame of each swing.
							if ((attackerStateBit & 1 << 9) == 0) 
							{
								swingLanded = true;
							}
						}
						break;

					// Traps knock enemies in states 0, 1, 9, 10 or 11 into state 5 without taking
					// hp, and are refused while the player blinks or uses the skill.
					case 33:
					case 34:
					case 35:
						if (player.timers[1] <= 0 && player.state != 10 && player.state != 11) {
							if ((targetStateBit & (1 << 0 | 1 << 1 | 1 << 9 | 1 << 10 | 1 << 11)) != 0) 
							{
								applyStateAction(target, 5, 0, 0); 
								spawnHitEffect(19, sprite, target, (byte) 4); 
								sprite.timers[0] = hitStop;
								target.timers[0] = hitStop;
							}
						}
						else
						{
							return false;
						}
						break;

					// Waves take power straight from hp with no attack bonus or streak, and knock
					// the enemy into state 5.
					case 57: 
						if ((targetStateBit & (1 << 0 | 1 << 1 | 1 << 9
								| 1 << 10 | 1 << 11)) != 0) {
							shakeCamera((byte) 5, (byte) 4);

							target.stats[0] -= power;

							applyStateAction(target, 5, 0, 0);
							spawnHitEffect(19, sprite, target, (byte) 4);
							spawnHitEffect(18, sprite, target, (byte) 4); 

							sprite.timers[0] = hitStop;
							target.timers[0] = hitStop;
						}
						break;
					}
					break;

				default:
					break;
				}
			}
		}
		return overlapped;
	}
	
	/**
	 * Spawns an effect at a random point in the overlap of box1's attack box and box2's body; the
	 * min and max calls keep the range ordered when the overlap is empty, e.g. left 10 and right
	 * 20 give x from 10 to 19.
	 */
	private final void spawnHitEffect(final int id, final Box box1, final Box box2, final byte endurance)
	{
		final int left = Math.max(box1.x + box1.boxX(2), box2.x + box2.boxX(1));
		final int right = Math.min(box1.x + box1.boxX(2) + box1.boxWidth(2), box2.x + box2.boxX(1) + box2.boxWidth(1));
		final int top = Math.max(box1.y + box1.boxY(2), box2.y + box2.boxY(1));
		final int bottom = Math.min(box1.y + box1.boxY(2) + box1.boxHeight(2), box2.y + box2.boxY(1) + box2.boxHeight(1));
		spawnItem(id, GameUtil.random(Math.min(left, right - 1), Math.max(left, right - 1)),
				GameUtil.random(Math.min(top, bottom - 1), Math.max(top, bottom - 1)),
				box2.facing,
				(byte) 4);
	}
	
	/**
	 * Starts a flash of the given length and hides scenery until the player loop counts it down.
	 */
	private final void setShakeTimer(int length)
	 {
		world.sceneryVisible = false;
		shakeTimer = length;
	}
	
	/**
	 * Draws the current mode; the dialog and the wait-for-key prompt are drawn last, over any
	 * mode.
	 */
	public final void paint(final Graphics graphics) 
	{
		switch (Engine.mode) 
		{
		case 1:
		case 2:
			Engine.clearScreen(graphics, 0xff000000);

			// While a shake runs the screen is filled with flashColor before the world is drawn
			// over it.
			if (shakeTimer > 0) {
				GameUtil.fillRect(graphics, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 
						flashColor);
			}
			world.paint(graphics);	
			// The HUD is hidden during the skill intro (player state 10).
			if (this.player.state != 10) {
				// lastHitTimer counts paint calls, not ticks; below 0 the enemy bar is dropped.
				if (--this.lastHitTimer < 0) {
					this.lastHit = null;
					this.lastHitTimer = 0;
				}

				GameUtil.fillRect(graphics, Engine.originX, Engine.originY, Engine.screenWidth, enemyBars.height(2), 0xFF000000);

				// info bar of the last enemy hit
				if (this.lastHit != null)
				{
					// The portrait image depends on the enemy type: 2 uses 2, 3 uses 3, 6 uses 4,
					// 7 uses 5, 4, 8 and 9 use 6, and 10 uses 7.
					switch (this.lastHit.type)
					{
					case 2:
						this.enemyBars.drawAligned(graphics, 2, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 20);
						break;
					case 3:
						this.enemyBars.drawAligned(graphics, 3, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 20);
						break;
					case 4:
						this.enemyBars.drawAligned(graphics, 6, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 20);
						break;
					case 6:
						this.enemyBars.drawAligned(graphics, 4, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 20);
						break;
					case 7:
						this.enemyBars.drawAligned(graphics, 5, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 20);
						break;
					case 8:
						this.enemyBars.drawAligned(graphics, 6, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 20);
						break;
					case 9:
						this.enemyBars.drawAligned(graphics, 6, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 20);
						break;
					case 10:
						this.enemyBars.drawAligned(graphics, 7, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 20);
						break;
					default:
						break;
					}
					this.enemyBars.draw(graphics, 0, Engine.originX + this.enemyBars.width(2) + this.enemyBars.width(0), Engine.originY + (this.enemyBars.height(2) >> 1) - (this.enemyBars.height(0) >> 1));
					GameUtil.drawImage(graphics, this.enemyBars.images[0], Engine.originX + this.enemyBars.width(2) + (this.enemyBars.width(0) << 1) + 80, Engine.originY + (this.enemyBars.height(2) >> 1) - (this.enemyBars.height(0) >> 1), 2);
					// Enemy hp as an 80 px bar of current over starting hp, e.g. 60 of 120 gives
					// 40 px.
					GameUtil.drawImageClipped(graphics, this.enemyBars.images[1], Engine.originX + this.enemyBars.width(2) + (this.enemyBars.width(0) << 1), Engine.originY + (this.enemyBars.height(2) >> 1) - (this.enemyBars.height(0) >> 1) + 2, (this.lastHit.stats[0] * 80) / this.lastHit.stats[1], this.enemyBars.height(1), 0);
					// Icon 3 blinks over the portrait once the enemy has no hp and its bar has 35
					// or fewer paint calls left.
					if (this.lastHit.stats[0] <= 0 && this.lastHitTimer <= 35 && this.frameCount % 2 == 0)
					{
						this.gameIcons.draw(graphics, 3, Engine.originX + 6, Engine.originY + 5);
					}
				}
				this.gameIcons.drawAligned(graphics, 1, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 24);

				// The kill count is clamped to the range 0 to 99 before drawing.
				GameUtil.drawNumber(graphics, this.killNumbers, '0', 1, String.valueOf(Math.max(this.killCount, 0) > 99 ? 99 : Math.max(this.killCount, 0)), Engine.originX - 25, Engine.originY + 3, Engine.screenWidth, Engine.screenHeight, 24);
				// The combo icon and count follow comboX but stop at the icon's width from the
				// right edge.
				if (this.comboTimer > 0) {
					this.gameIcons.draw(graphics, 2, Engine.originX + Math.max(this.comboX, Engine.screenWidth - this.gameIcons.width(2)), Engine.originY + this.enemyBars.height(2) + (this.enemyBars.height(2) >> 1));
					GameUtil.drawNumber(graphics, this.comboNumbers, '0', 1, String.valueOf(this.comboCount), Engine.originX, Engine.originY + this.enemyBars.height(2) + 5 + (this.enemyBars.height(2) >> 1), Math.max(this.comboX, Engine.screenWidth - this.gameIcons.width(2)), Engine.screenHeight, 24);
				}

				// bottom status bar
				GameUtil.fillRect(graphics, Engine.originX, Engine.originY + Engine.screenHeight - this.playerBars.height(0) - this.gameIcons.height(0), Engine.screenWidth, this.playerBars.height(0) + this.gameIcons.height(0), 0xFF000000);
				GameUtil.drawImageClipped(graphics, this.playerBars.images[3], Engine.originX, Engine.originY + Engine.screenHeight - this.playerBars.height(0) - this.gameIcons.height(0) - this.playerBars.height(3), Engine.screenWidth, this.playerBars.height(3), 0);

				// The bars and money are drawn only while no dialog is open.
				if (Engine.dialog == null) {
					// The streak bar is stats[2] scaled to 78 px, e.g. 50 gives 39.
					GameUtil.fillRect(graphics,
							Engine.originX + 75, Engine.originY + Engine.screenHeight - this.playerBars.height(0) - this.gameIcons.height(0) + 27, 
							this.player.stats[2] * 78 / 100, 3, -3815097);
					this.playerBars.drawAligned(graphics, 0, Engine.originX, Engine.originY, Engine.screenWidth, 
							Engine.screenHeight - this.gameIcons.height(0), 0, 36);
					// Player hp as 96 px of bar. It blinks at 19 px or less; example: 40 of 200
					// gives 19. maxHp must not be 0.
					GameUtil.drawImageClipped(graphics, this.playerBars.images[1], Engine.originX + 75, Engine.originY + Engine.screenHeight - this.playerBars.height(0) - this.gameIcons.height(0) + 46, this.player.stats[0] * 96 / this.maxHp, this.playerBars.height(1), 0);
					if (this.player.stats[0] * 96 / this.maxHp <= 19 && this.frameCount % 2 == 0)
					{
						GameUtil.fillRect(graphics, Engine.originX + 75, Engine.originY + Engine.screenHeight - this.playerBars.height(0) - this.gameIcons.height(0) + 46, this.player.stats[0] * 96 / this.maxHp, this.playerBars.height(1), 0xFF000000);
					}

					// The rage bar is stats[1] scaled to 96 px, e.g. 50 gives 48; at 100 it
					// flashes white every other frame.
					GameUtil.drawImageClipped(graphics, this.playerBars.images[2], Engine.originX + 80, Engine.originY + Engine.screenHeight - this.playerBars.height(0) - this.gameIcons.height(0) + 57, this.player.stats[1] * 96 / 100, this.playerBars.height(2), 0);

					if (this.player.stats[1] >= 100 && this.frameCount % 2 == 0)
					{
						GameUtil.fillRect(graphics, Engine.originX + 80, Engine.originY + Engine.screenHeight - this.playerBars.height(0) - this.gameIcons.height(0) + 57, this.player.stats[1] * 96 / 100, this.playerBars.height(2), 0xFFFFFFFF);
					}
					this.gameIcons.drawAligned(graphics, 0, Engine.originX, Engine.originY, Engine.screenWidth - (this.gameIcons.width(0) << 1), Engine.screenHeight, 0, 33);
					GameUtil.drawNumber(graphics, this.moneyNumbers, '0', 1, String.valueOf(Math.max(this.money, 0)), Engine.originX + (this.gameIcons.width(0) >> 1), Engine.originY, Engine.screenWidth, Engine.screenHeight, 33);
				}
			}

			Engine.paintOverlay(graphics);
			// The circle is filled for flash ticks 0 to 5 and outlined in a random colour for 6
			// and 7.
			if (this.effectActive) {
				if (this.flashTimer < 6) {
					GameUtil.fillArc(graphics, this.effectX, this.effectY, 30, 30, 0, 360, this.effectColor);
				} else {
					GameUtil.drawArc(graphics, this.effectX, this.effectY,
							30, 30, 0, 360,
							GameUtil.random(0, 1) == 0 ? -1 : -14464080);
				}
			}
			// The game-over title is drawn above the centre with the countdown digit below it; the
			// digit appears only from 9 down.
			if (Engine.mode == 2) {
				deadImages.drawAligned(graphics, 10, Engine.originX,
						Engine.originY - (deadImages.height(10) << 1),
						Engine.screenWidth, Engine.screenHeight,
						0, 3);
				if (deadCountdown <= 9) {
					deadImages.drawAligned(graphics, deadCountdown, Engine.originX,
							Engine.originY + deadImages.height(10),
							Engine.screenWidth, Engine.screenHeight, 0,
							3);
				}
			}
			// The pause prompt string is drawn over a 20 px black band at the middle of the
			// screen.
			if (paused) 
			{
				GameUtil.fillRect(graphics, Engine.originX, Engine.originY + (Engine.screenHeight >> 1) - 10, Engine.screenWidth, 20, 0xff000000);
				GameUtil.drawText(graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 0xffffffff, 0xff000000, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 3);
			}
			break;

		case 6:
			Engine.clearScreen(graphics, 0xff000000);
			// A one-pixel border around the screen takes the current pulse colour.
			GameUtil.drawRect(graphics, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 1, this.pulseColors[this.pulseIndex]);
			this.textPanel.paint(graphics, Engine.originX + ((Engine.screenWidth >> 3) >> 1), Engine.originY);
			break;

		case 7:
			this.shop.paint(graphics);
			break;

		case 4:
			Engine.clearScreen(graphics, 0xff000000);
			// Title image, scrolling text below it, and a fixed hint string.
			this.titleSprites.drawAligned(graphics, 0, Engine.originX, Engine.originY,
					Engine.screenWidth, Engine.screenHeight, 0,
					17);
			this.textPanel.paint(graphics, Engine.originX, Engine.originY + this.titleSprites.height(0));
			GameUtil.drawText(graphics, "\u63090\u6216\u4e2d\u5fc3\u952e\u8df3\u8fc7", 0xffff0000, 0xff000000, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 33);
			break;

		default:
			break;
		}
		if (Engine.dialog != null) {
			Engine.paintDialog(graphics);
		}
		if (Engine.waitForKey) {
			GameUtil.fillRect(graphics, Engine.originX, Engine.originY + (Engine.screenHeight >> 1) - 10, Engine.screenWidth, 20, 0xff000000);
			GameUtil.drawText(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 0xffffffff, 0xff000000, Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight, 0, 3);
		}
	}
	
	/**
	 * Adds the menu banner from HUD image 0; update checks Banner.MENU to open the menu dialog.
	 */
	private final void showMenuBanner() 
	{
		Engine.addBanner((new Banner(Banner.MENU, this.hudSprites.images[0])), this.hudSprites.width(0),
				this.hudSprites.height(0), 1, 1, Engine.canvasWidth - 2, Engine.canvasHeight - 2, 36);
	}
}
