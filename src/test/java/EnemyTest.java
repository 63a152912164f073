/*
 * Drives the game frame by frame to check how enemies spawn, move, shoot, guard, counter and die,
 * and how the traps act, by reading box states, positions and stats afterwards. Each test starts
 * from clearStage or reset, which empty collision groups 2, 5, 6 and 7, so only the boxes the test
 * places with put take part. Before adding an enemy to group 5, put links it to a shadow box in
 * group 8. Shots are read back from group 6 by shots, so one expected string fixes each shot's
 * offset, facing and order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Enemies: spawning, the AI, ranged and boss attacks, guard and counter, death, and the traps. */
public class EnemyTest extends GameDriver
{
	/** The player back to idle and immune, with no enemies, shots, traps or pickups about. */
	static Box reset()
	{
		// Emptying these four groups is what leaves no enemies, shots, traps or pickups behind;
		// group 3, where player() reads the player, is kept.
		int[] groups = {2, 5, 6, 7};
		for (int i = 0; i < groups.length; i++)
			CollisionGroups.groups[groups[i]] = new Box[0];
		Box player = player();
		// Tests that need the player to take damage set timers[1] back to 0 after this call.
		player.setAnimation(0, 0);
		player.timers[0] = 0;
		player.timers[1] = 127;
		return player;
	}

	/** The stage in play with nothing left for the map to spawn. */
	static Box clearStage(int stage)
	{
		newGame();
		if (stage > 0)
			loadStage(stage);
		// Cleared after newGame and loadStage have run, so the stage they load cannot add enemies
		// while later frames run.
		World.mapObjects = new World.MapObject[0];
		return reset();
	}

	/** A box dx px right of the player on its row; an enemy gets 1000 hp and its shadow as the game links it. */
	static Box put(int group, int type, int dx, int facing)
	{
		// The box goes on the player's own y, so depth matches; with dx 40 it starts at player.x +
		// 40 until a frame moves it.
		Box box = Box.create(type, player().x + dx, player().y, (byte) 2);
		box.turn(facing);
		if (group == 5)
		{
			// The shadow is a type-1 box on the same spot; the two point at each other through
			// link, and the shadow goes into group 8 while the box goes into the given group
			// below.
			Box shadow = Box.create(1, box.x, box.y, (byte) 1);
			shadow.link = box;
			box.link = shadow;
			CollisionGroups.add(8, shadow);
			// 1000 hp keeps test hits from killing the enemy, so its state after a hit can be
			// read; timers[2] at 100 matches enemyBeside.
			box.stats[0] = box.stats[1] = 1000;
			box.timers[2] = 100;
		}
		CollisionGroups.add(group, box);
		return box;
	}

	static boolean inGroup(int group, Box box)
	{
		// Compares by identity, so only that very object counts; tests use removal from a group to
		// detect a death or a spent shot.
		for (int i = 0; i < CollisionGroups.groups[group].length; i++)
			if (CollisionGroups.groups[group][i] == box)
				return true;
		return false;
	}

	/** "dx/facing " from the box for each shot of the type in group 6. */
	static String shots(int type, Box from)
	{
		// Shots of other types are skipped, so "" means none of that type exist; for a boss at x
		// 500 with shots at 440, 380 and 320 facing 1 the result is "-60/1 -120/1 -180/1 ".
		String s = "";
		for (int i = 0; i < CollisionGroups.groups[6].length; i++)
		{
			Box shot = CollisionGroups.groups[6][i];
			if (shot.type == type)
				s += (shot.x - from.x) + "/" + shot.facing + " ";
		}
		return s;
	}

	static boolean isPickup(Box box)
	{
		// Types 21 to 28 inclusive, the eight drop types whose bonuses RulesTest checks.
		return box.type >= 21 && box.type <= 28;
	}

	@Test
	public void mapEnemiesSpawnOnlyWhenTheViewNearsThem()
	{
		newGame();
		player().timers[1] = 127;
		// The last enemy object lying more than 20 px past the view's right edge is kept; stage 0
		// must have at least one.
		World.MapObject far = null;
		for (int i = 0; i < World.mapObjects.length; i++)
			if (World.mapObjects[i].name.startsWith("enemy") && World.mapObjects[i].x > World.viewX + World.viewWidth + 20)
				far = World.mapObjects[i];
		assertNotNull(far);
		hold(RIGHT);
		boolean waiting = true;
		// Each frame first asserts that no enemy is within 5 px of the object and that it is still
		// outside the 20 px margin, then ends the loop once the object has left mapObjects.
		for (int i = 0; i < 300 && waiting; i++)
		{
			for (int j = 0; j < CollisionGroups.groups[5].length; j++)
				assertFalse(Math.abs(CollisionGroups.groups[5][j].x - far.x) < 5);
			assertTrue(far.x > World.viewX + World.viewWidth + 20);
			frames(1);
			waiting = false;
			for (int j = 0; j < World.mapObjects.length; j++)
				waiting |= World.mapObjects[j] == far;
		}
		release(RIGHT);
		assertFalse(waiting);
		// Once it has left the list, the object must lie inside the margin and a live enemy must
		// stand within 4 px of it on both axes.
		assertTrue(far.x <= World.viewX + World.viewWidth + 20);
		boolean spawned = false;
		for (int j = 0; j < CollisionGroups.groups[5].length; j++)
		{
			Box enemy = CollisionGroups.groups[5][j];
			spawned |= Math.abs(enemy.x - far.x) <= 4 && Math.abs(enemy.y - far.y) <= 4;
		}
		assertTrue(spawned);
	}

	@Test
	public void enemyTurnsWalksUpAndHurtsThePlayer()
	{
		// timers[1] at 0 lets the enemy's hits count; the enemy starts 150 px right and 41 px
		// lower, and timers[2] at 0 clears the wait that put sets.
		Box player = clearStage(0);
		player.timers[1] = 0;
		int max = (Integer) field(game(), "maxHp");
		assertEquals(max, player.stats[0]);
		Box enemy = put(5, 3, 150, 0);
		enemy.y += 41;
		enemy.timers[2] = 0;
		frames(1);
		// put gave it facing 0; one frame later it faces 1, the side the gunner test shows its
		// shots flying, toward lower x.
		assertEquals(1, enemy.facing);
		// States go into a comma-wrapped set such as ",0,1,9,", so contains(",9,") matches 9 and
		// never 19.
		String states = ",";
		for (int i = 0; i < 1500 && player.stats[0] >= max; i++)
		{
			frames(1);
			if (states.indexOf("," + enemy.state + ",") < 0)
				states += enemy.state + ",";
		}
		assertTrue(player.stats[0] < max);
		assertTrue(Math.abs(enemy.x - player.x) < 60 && Math.abs(enemy.y - player.y) < 10);
		assertTrue(states, states.contains(",0,") && states.contains(",1,") && (states.contains(",9,") || states.contains(",11,")));
	}

	@Test
	public void gunnerFiresABulletThatFliesAndKnocksThePlayerDown()
	{
		// Stage 1 is loaded here; the gunner starts 120 px right, facing 1, in animation 9, and up
		// to 10 frames are allowed for a type-29 shot.
		Box player = clearStage(1);
		player.timers[1] = 0;
		int hp = player.stats[0];
		Box gunner = put(5, 6, 120, 1);
		gunner.setAnimation(9, 0);
		for (int i = 0; i < 10 && shots(29, gunner).length() == 0; i++)
			frames(1);
		assertEquals(1, CollisionGroups.groups[6].length);
		final Box bullet = CollisionGroups.groups[6][0];
		assertEquals(29, bullet.type);
		assertEquals(1, bullet.facing);
		int x = bullet.x;
		frames(1);
		assertTrue(bullet.x < x);
		// The bullet must leave group 6 within 30 frames, ending within 20 px of the player, who
		// is then in state 4 with less hp.
		assertTrue(until(new Condition() { public boolean holds() { return !inGroup(6, bullet); } }, 30));
		assertTrue(Math.abs(bullet.x - player.x) < 20);
		assertEquals(4, player.state);
		assertTrue(player.stats[0] < hp);
	}

	@Test
	public void bossesPlaceShocksBurstsAndBullets()
	{
		clearStage(0);
		Box boss = put(5, 4, 100, 1);
		boss.setAnimation(11, 0);
		String counts = "";
		// Animation 11 is stepped one frame at a time and the shot count is appended after each;
		// "0000000011223" means shots first appear at frames 9, 11 and 13.
		for (int i = 1; i <= 13; i++)
		{
			frames(1);
			assertEquals(i, boss.frame);
			counts += CollisionGroups.groups[6].length;
		}
		assertEquals("0000000011223", counts);
		// Each shock lies 60 px further left of the boss than the one before, and all face 1.
		assertEquals("-60/1 -120/1 -180/1 ", shots(5, boss));

		reset();
		boss = put(5, 9, 100, 1);
		boss.setAnimation(11, 0);
		// Type 9 places both type-31 shots in frame 10, one 60 px to each side, each facing away
		// from the boss.
		frames(9);
		assertEquals("", shots(31, boss));
		frames(1);
		assertEquals("60/0 -60/1 ", shots(31, boss));

		reset();
		boss = put(5, 8, 100, 1);
		boss.setAnimation(10, 0);
		// Type 8 in animation 10 places its type-30 shot on the second frame, 2 px to the faced
		// side and at the boss's y plus 1.
		frames(1);
		assertEquals("", shots(30, boss));
		frames(1);
		assertEquals("-2/1 ", shots(30, boss));
		assertEquals(boss.y + 1, CollisionGroups.groups[6][0].y);
	}

	@Test
	public void bossesSometimesGuardAndSometimesCounterFromStagger()
	{
		Box player = clearStage(0);
		Box boss = put(5, 9, 30, 1);
		// Every round the boss goes back 30 px right of the player with 1000 hp and timers[0] at
		// 0, and the player alternates animations 7 and 8; the outcome varies, so up to 200 rounds
		// are tried until both cases occur.
		boolean guarded = false, staggered = false;
		for (int i = 0; i < 200 && !(guarded && staggered); i++)
		{
			boss.setAnimation(0, 0);
			boss.setPosition(player.x + 30, player.y);
			boss.stats[0] = 1000;
			boss.timers[0] = 0;
			player.timers[1] = 127;
			player.setAnimation(i % 2 == 0 ? 7 : 8, 0);
			frames(1);
			// State 12 must leave hp at 1000; any other outcome must be state 2 or 10 and cost hp.
			if (boss.state == 12)
			{
				guarded = true;
				assertEquals(1000, boss.stats[0]);
			}
			else
			{
				staggered = true;
				assertTrue(boss.state == 2 || boss.state == 10);
				assertTrue(boss.stats[0] < 1000);
			}
		}
		assertTrue(guarded && staggered);
		// Types 8 and 9 are each restarted in animation 2 every round; state 10 counts as the
		// counter, and any state other than 2 or 10 fails.
		for (int type = 8; type <= 9; type++)
		{
			reset();
			boss = put(5, type, 100, 1);
			boolean countered = false;
			for (int i = 0; i < 200 && !countered; i++)
			{
				boss.setAnimation(2, 0);
				boss.timers[0] = 0;
				player.timers[1] = 127;
				frames(1);
				countered = boss.state == 10;
				assertTrue(countered || boss.state == 2);
			}
			assertTrue("type " + type, countered);
		}
	}

	@Test
	public void hitsStaggerTheThirdKnocksDownAndTheDeadBlinkAway()
	{
		Box player = clearStage(0);
		// A hit from animation 7 puts the enemy in state 2, and animation 9 then puts it in state
		// 5 within two frames.
		Box enemy = put(5, 2, 30, 1);
		player.setAnimation(7, 0);
		frames(1);
		assertEquals(2, enemy.state);
		assertTrue(enemy.stats[0] < 1000);
		player.setAnimation(9, 0);
		frames(2);
		assertEquals(5, enemy.state);
		// Rage is read before each tick, so it holds the value just before removal; the death must
		// add 5 to it and 1 to killCount.
		enemy.stats[0] = 0;
		player.stats[1] = 50;
		int kills = (Integer) field(game(), "killCount");
		int rage = 0;
		boolean blinked = false;
		for (int i = 0; i < 60 && inGroup(5, enemy); i++)
		{
			rage = player.stats[1];
			frames(1);
			blinked |= !enemy.visible;
		}
		assertFalse(inGroup(5, enemy));
		assertEquals(8, enemy.state);
		assertTrue(blinked);
		assertEquals(kills + 1, field(game(), "killCount"));
		assertEquals(rage + 5, player.stats[1]);
		// Dead type-2 enemies are placed one at a time, each of which must leave group 5 within 10
		// frames, until one drop appears in group 2; that drop must be a pickup type.
		for (int i = 0; i < 200 && CollisionGroups.groups[2].length == 0; i++)
		{
			final Box dead = put(5, 2, 120, 1);
			dead.stats[0] = 0;
			dead.setAnimation(8, 0);
			assertTrue(until(new Condition() { public boolean holds() { return !inGroup(5, dead); } }, 10));
		}
		assertEquals(1, CollisionGroups.groups[2].length);
		assertTrue(isPickup(CollisionGroups.groups[2][0]));
	}

	@Test
	public void barrelAndRockRollHurtAndBreak()
	{
		Box player = clearStage(1);
		// Type 33 needs its sprite image, which is loaded on stage 1.
		assertNotNull(Engine.spriteImages[33]);
		Box barrel = put(7, 33, 40, 0);
		player.setAnimation(7, 0);
		frames(1);
		// Struck from 40 px, the barrel ends the frame 46 px right of the player in state 2, and
		// it is gone within 10 frames.
		assertEquals(player.x + 46, barrel.x);
		assertEquals(2, barrel.state);
		assertTrue(until(new Condition() { public boolean holds() { return CollisionGroups.groups[7].length == 0; } }, 10));

		reset().timers[1] = 0;
		int hp = player.stats[0];
		// Facing 1 from 100 px, a trap moves to 94 px on the first frame; the barrel must put the
		// player in state 4 within 20 frames for 15 hp, the rock for 20.
		barrel = put(7, 33, 100, 1);
		frames(1);
		assertEquals(player.x + 94, barrel.x);
		assertTrue(until(new Condition() { public boolean holds() { return player().state == 4; } }, 20));
		assertEquals(hp - 15, player.stats[0]);
		assertEquals(2, barrel.state);

		reset().timers[1] = 0;
		hp = player.stats[0];
		Box rock = put(7, 34, 100, 1);
		frames(1);
		assertEquals(player.x + 94, rock.x);
		assertTrue(until(new Condition() { public boolean holds() { return player().state == 4; } }, 20));
		assertEquals(hp - 20, player.stats[0]);
		// a rolling trap knocks a walking enemy down while the player does not blink
		reset().timers[1] = 0;
		// The enemy's timers[1] is set to 1, and the rock is placed 10 px beyond it; one frame
		// later the enemy is in state 5.
		Box enemy = put(5, 2, 150, 1);
		enemy.timers[1] = 1;
		put(7, 34, 160, 1);
		frames(1);
		assertEquals(5, enemy.state);
	}

	@Test
	public void stickAndClampWaitTheirTimeThenStrike()
	{
		Box player = clearStage(0);
		player.timers[1] = 0;
		int hp = player.stats[0];
		// The stick sits on the player's x with timers[0] at 5, so five frames pass with no
		// change; the sixth brings state 1, player state 4 and 10 hp lost.
		Box stick = put(7, 35, 0, 0);
		stick.timers[0] = 5;
		frames(5);
		assertEquals(0, stick.state);
		assertEquals(hp, player.stats[0]);
		frames(1);
		assertEquals(1, stick.state);
		assertEquals(4, player.state);
		assertEquals(hp - 10, player.stats[0]);
		// A state is appended only when it changes, so "1230" means it goes 1, 2, 3 and back to 0
		// within 20 frames, leaving timers[0] at 9 or more.
		String states = "1";
		for (int i = 0; i < 20 && stick.state != 0; i++)
		{
			frames(1);
			if (!states.endsWith("" + stick.state))
				states += stick.state;
		}
		assertEquals("1230", states);
		assertTrue(stick.timers[0] >= 9);

		reset().timers[1] = 0;
		hp = player.stats[0];
		// The clamp, with timers[0] at 3, strikes on the fourth frame for 5 hp, puts the player in
		// state 3 and leaves the two 2 px apart.
		Box clamp = put(7, 36, 0, 0);
		clamp.timers[0] = 3;
		frames(3);
		assertEquals(0, clamp.state);
		assertEquals(hp, player.stats[0]);
		frames(1);
		assertEquals(1, clamp.state);
		assertEquals(3, player.state);
		assertEquals(hp - 5, player.stats[0]);
		assertEquals(2, Math.abs(player.x - clamp.x));
	}

	@Test
	public void thiefStruckOnceDropsOnePickup()
	{
		Box player = clearStage(0);
		// The first hit moves the thief to 45 px in state 1 with one pickup dropped.
		Box thief = put(7, 37, 40, 0);
		player.setAnimation(7, 0);
		frames(1);
		assertEquals(player.x + 45, thief.x);
		assertEquals(1, thief.state);
		assertEquals(1, CollisionGroups.groups[2].length);
		assertTrue(isPickup(CollisionGroups.groups[2][0]));
		// Eight more hits from 40 px, one per frame, must bring it to state 0 while group 2 still
		// holds just the one pickup.
		for (int i = 0; i < 8; i++)
		{
			thief.setPosition(player.x + 40, player.y);
			player.setAnimation(7, 0);
			frames(1);
		}
		assertEquals(0, thief.state);
		assertEquals(1, CollisionGroups.groups[2].length);
	}
}
