/*
 * Checks the numbers fights run on by setting private game fields through reflection, placing
 * enemies with enemyBeside, and reading stats, view offsets and painted pixels after a frame or a
 * few. Each test starts with newGame, so the player begins on stage 0 with 300 hp, the value the
 * damage checks assume.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the fights rest on: damage and defence, pickups, combo input, hit boxes. */
public class RulesTest extends GameDriver
{
	@Test
	public void defenceCutsTenPercentAPointAndAttackAddsAQuarter()
	{
		newGame();
		Box player = player();
		set(game(), "defence", 3);
		// Enemy type 3 at frame 2 of animation 9 lands its hit in one frame; with defence 3 the
		// player loses 10 - 3 = 7 of 300 and is in state 3.
		Box enemy = enemyBeside(3, 30, 1000);
		enemy.setAnimation(9, 2);
		frames(1);
		assertEquals(300 - (10 - 3), player.stats[0]);
		assertEquals(3, player.state);
		set(game(), "defence", 10);
		player.timers[0] = 0;
		player.setAnimation(0, 0);
		enemy.setAnimation(9, 2);
		frames(1);
		assertEquals(293, player.stats[0]);
		set(game(), "attack", 8);
		player.timers[0] = 0;
		player.timers[1] = 127;
		player.setAnimation(7, 1);
		enemy.setAnimation(0, 0);
		frames(1);
		assertEquals(1000 - (15 + 15 * 2), enemy.stats[0]);
		assertEquals(2, enemy.state);
	}

	@Test
	public void eachPickupGivesItsBonusCappedAtTheMaximum()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		// Each row starts at 100 hp, 10 rage and 0 money; for example, type 24 adds 33 rage, and
		// type 26 brings hp to 300 and rage to 100.
		int[][] expected = {
			// type, hp, rage, money
			{21, 130, 10, 0}, {22, 160, 10, 0}, {23, 100, 10, 200}, {24, 100, 43, 0},
			{25, 250, 10, 0}, {26, 300, 100, 0}, {27, 100, 10, 50}, {28, 100, 10, 400}};
		for (int i = 0; i < expected.length; i++)
		{
			player.stats[0] = 100;
			player.stats[1] = 10;
			set(game(), "money", 0);
			Box drop = Box.create(expected[i][0], player.x, player.y, (byte) 2);
			drop.timers = new byte[] {75};
			CollisionGroups.add(2, drop);
			frames(1);
			assertEquals(0, CollisionGroups.groups[2].length);
			assertEquals(expected[i][1], player.stats[0]);
			assertEquals(expected[i][2], player.stats[1]);
			assertEquals(expected[i][3], field(game(), "money"));
		}
		// Placed 100 px away, this drop is not picked up; after 60 frames its timer is 20 or less,
		// its visibility then flips each frame, and it is gone 20 frames later.
		Box drop = Box.create(21, player.x + 100, player.y, (byte) 2);
		drop.timers = new byte[] {75};
		CollisionGroups.add(2, drop);
		frames(60);
		assertTrue(drop.timers[0] <= 20);
		boolean shown = drop.visible;
		frames(1);
		assertTrue(drop.visible != shown);
		frames(20);
		assertEquals(0, CollisionGroups.groups[2].length);
	}

	@Test
	public void aDashNeedsTheSecondTapWithinThreeFramesFromIdleOrWalking()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		// Taps four frames apart give state 1; on UP a one-frame gap gives state 2 and a 4 px move
		// up the next frame; from animation 7 the same double tap leaves state 7.
		frames(5);
		doubleTap(RIGHT, 4);
		assertEquals(1, player.state);
		frames(5);
		doubleTap(UP, 1);
		assertEquals(2, player.state);
		int y = player.y;
		frames(1);
		assertEquals(y - 4, player.y);
		frames(5);
		player.setAnimation(7, 0);
		doubleTap(RIGHT, 1);
		assertEquals(7, player.state);
	}

	@Test
	public void attacksHitOnTheFacedSideAndWithinTenPixelsOfDepth()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		player.turn(1);
		// With facing 1, the enemy at -30 is ahead; the one 30 px right and the one 10 px lower
		// must both keep 1000 hp.
		Box ahead = enemyBeside(2, -30, 1000);
		Box behind = enemyBeside(2, 30, 1000);
		Box below = enemyBeside(2, -30, 1000);
		below.y = player.y + 10;
		player.setAnimation(7, 1);
		frames(1);
		assertTrue(ahead.stats[0] < 1000);
		assertEquals(1000, behind.stats[0]);
		assertEquals(1000, below.stats[0]);
		// boxX(2) plus its width is at most 0, so that box lies wholly on the negative side.
		assertTrue(player.boxX(2) < 0);
		assertTrue(player.boxX(2) + player.boxWidth(2) <= 0);
	}

	@Test
	public void theViewFinishesAnAdvanceButStartsNoneWhileMoreThanTwoEnemiesLive()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		// With enemies and map objects cleared and the player at 300, three enemies are added; the
		// view settles at 120, stays there when the player moves to 500, and only moves on once
		// one enemy is removed.
		CollisionGroups.groups[5] = new Box[0];
		World.mapObjects = new World.MapObject[0];
		player.x = 300;
		frames(2);
		for (int i = 0; i < 3; i++)
			enemyBeside(2, -100, 1000);
		frames(20);
		assertEquals(120, World.viewX);
		player.x = 500;
		frames(10);
		assertEquals(120, World.viewX);
		CollisionGroups.removeAt(5, 0);
		frames(10);
		assertTrue(World.viewX > 120);
	}

	@Test
	public void aKnockdownShakesTheView()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		enemyBeside(2, 30, 1000);
		World world = (World) field(game(), "world");
		// Animation 9 knocks the enemy down within two frames; offsetY is then 5 either way while
		// offsetX is 0, and offsetY must return to 0 within 20 frames.
		player.setAnimation(9, 1);
		frames(2);
		assertEquals(5, Math.abs(((Integer) field(world, "offsetY")).intValue()));
		assertEquals(0, field(world, "offsetX"));
		final World shaken = world;
		assertTrue(until(new Condition() { public boolean holds() { return ((Integer) field(shaken, "offsetY")).intValue() == 0; } }, 20));
	}

	static int colour(int type)
	{
		// The top-left pixel of the type's first sprite image, compared with the pixel that
		// paint() draws.
		return StageTest.pixel(Engine.spriteImages[type][0], 0, 0);
	}

	@Test
	public void theWorldDrawsByLayerThenDepth()
	{
		newGame();
		CollisionGroups.groups[5] = new Box[0];
		Box player = player();
		Box front = enemyBeside(2, 100, 10);
		Box back = enemyBeside(3, 100, 10);
		// The point 20 px above the front enemy's y shows whichever box draws last there: the
		// front one while the other is 5 px higher, the other once it is 5 px lower, and the
		// group-9 box created with 4 over both.
		back.y = front.y - 5;
		int x = Engine.originX + front.x - World.viewX, y = Engine.originY + front.y - World.viewY - 20;
		assertEquals(colour(2), StageTest.pixel(paint(), x, y));
		back.y = front.y + 5;
		assertEquals(colour(3), StageTest.pixel(paint(), x, y));
		CollisionGroups.add(9, Box.create(18, front.x, front.y - 10, (byte) 4));
		assertEquals(colour(18), StageTest.pixel(paint(), x, y));
	}
}
