/*
 * Checks the player's skills, the combo and hit stop, the HUD bars, stage clearing and saving, and
 * death with continue, all on a game started through the GameDriver helpers. Each test sets player
 * stats and timers directly, then acts through key, pointer or frame input. It reads private game
 * state by name through field() and number(). clearStage strips a loaded stage down to its marker
 * and walks the player onto it; the stage loop and the save test both use it. Numeric states and
 * modes are asserted as the game reports them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The player's skills, the HUD, clearing stages, game over and the ending. */
public class StageTest extends GameDriver
{
	/**
	 * Unboxes the named game field as an Integer, so it fits only int-valued fields.
	 */
	static int number(String name)
	{
		return ((Integer) field(game(), name)).intValue();
	}

	@Test
	public void keyOneSpecialCostsRageOnAHit()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		Box enemy = enemyBeside(2, 30, 1000);
		press(Canvas.KEY_NUM1);
		assertEquals(12, player.state);
		assertTrue(until(new Condition() { public boolean holds() { return enemy.state == 4; } }, 6));
		// Worked number: rage starts at 100, the special costs 25 and the landed hit gives back 2,
		// so 77 is expected.
		assertEquals(100 - 25 + 2, player.stats[1]);
	}

	@Test
	public void keyThreeWaveCostsRageAndKnocksEnemiesBack()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		final Box enemy = enemyBeside(2, 120, 1000);
		press(Canvas.KEY_NUM3);
		assertEquals(13, player.state);
		frames(1);
		// After one frame the wave has taken 25 rage, 100 to 75, and added one box to collision
		// group 4.
		assertEquals(75, player.stats[1]);
		assertEquals(1, CollisionGroups.groups[4].length);
		// Enemy HP falling from 1000 to 960 shows a 40 point hit, and state 5 is the knocked-back
		// state checked next.
		assertTrue(until(new Condition() { public boolean holds() { return enemy.stats[0] == 960; } }, 10));
		assertEquals(5, enemy.state);
		// At 20 rage, below the 25 the wave costs, pressing 3 leaves the player in state 0.
		player.stats[1] = 20;
		frames(10);
		press(Canvas.KEY_NUM3);
		assertEquals(0, player.state);
	}

	@Test
	public void musouAtFullRageStrikesEveryEnemyInView()
	{
		newGame();
		final Box player = player();
		player.timers[1] = 127;
		Box near = enemyBeside(2, 40, 1000);
		Box far = enemyBeside(3, 200, 1000);
		// Enemies 40 and 200 pixels away lie in view and the one at 400 does not, so only the
		// first two may be struck.
		Box outside = enemyBeside(3, 400, 1000);
		press(Canvas.KEY_NUM0);
		assertEquals(10, player.state);
		assertTrue(until(new Condition() { public boolean holds() { return player.state == 11; } }, 40));
		frames(10);
		assertEquals(2, near.state);
		assertEquals(2, far.state);
		assertTrue(player.stats[1] < 100);
		assertTrue(until(new Condition() { public boolean holds() { return player.state != 11; } }, 60));
		// Both enemies in view end 127 below their 1000 HP, while the one outside keeps all 1000.
		assertEquals(1000 - 127, near.stats[0]);
		assertEquals(1000 - 127, far.stats[0]);
		assertEquals(1000, outside.stats[0]);
		// At 99 rage, one short of full, the move must not start.
		player.stats[1] = 99;
		frames(10);
		press(Canvas.KEY_NUM0);
		assertEquals(0, player.state);
	}

	@Test
	public void hitsStopTheFightersAndCountTheCombo()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		Box enemy = enemyBeside(2, 30, 1000);
		hold(FIRE);
		assertTrue(until(new Condition() { public boolean holds() { return number("comboCount") == 1; } }, 5));
		// The first counted hit sets comboTimer to 8.
		assertEquals(8, number("comboTimer"));
		assertTrue(until(new Condition() { public boolean holds() { return player().state == 9 && player().timers[0] > 0; } }, 30));
		release(FIRE);
		int frame = player.frame;
		// Hit stop: the player's timers[0] holds 2 and the enemy's holds 1, and for the next two
		// frames the player's animation frame stays unchanged.
		assertEquals(2, player.timers[0]);
		assertEquals(1, enemy.timers[0]);
		frames(2);
		assertEquals(frame, player.frame);
		assertTrue(number("comboCount") >= 3);
		// With fire released no new hits land, so the count falls back to 0 within 30 frames.
		assertTrue(until(new Condition() { public boolean holds() { return number("comboCount") == 0; } }, 30));
	}

	@Test
	public void pointerAttacksInTheUpperHalfOnly()
	{
		newGame();
		Box player = player();
		// A tap 250 below originY, in the lower half, leaves the player idle; one at 100 starts
		// attack state 7.
		tap(120, Engine.originY + 250);
		assertEquals(0, player.state);
		frames(1);
		tap(120, Engine.originY + 100);
		assertEquals(7, player.state);
	}

	/** The colour of the painted pixel. */
	static int pixel(Image image, int x, int y)
	{
		// Masks off the alpha byte so colours compare as 24-bit RGB.
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void hudBarsFollowHpAndRage()
	{
		newGame();
		Box player = player();
		SpriteSheet bars = (SpriteSheet) field(game(), "playerBars");
		// The bars sit directly above the icon strip at the screen bottom, so their top is the
		// bottom minus both sprite heights.
		int top = Engine.originY + Engine.screenHeight - bars.height(0) - ((SpriteSheet) field(game(), "gameIcons")).height(0);
		int hpColour = pixel(bars.images[1], 0, 0);
		int rageColour = pixel(bars.images[2], 0, 0);
		player.stats[0] = 300;
		player.stats[1] = 50;
		frames(1);
		Image shot = paint();
		// Half values (150 of 300 HP, 50 of 100 rage) fill past 40 pixels but not 60, which puts
		// each full bar between 80 and 120 pixels wide.
		assertEquals(hpColour, pixel(shot, Engine.originX + 75 + 90, top + 47));
		assertEquals(rageColour, pixel(shot, Engine.originX + 80 + 40, top + 58));
		assertNotEquals(rageColour, pixel(shot, Engine.originX + 80 + 60, top + 58));
		player.stats[0] = 150;
		shot = paint();
		assertEquals(hpColour, pixel(shot, Engine.originX + 75 + 40, top + 47));
		assertNotEquals(hpColour, pixel(shot, Engine.originX + 75 + 60, top + 47));
	}

	/** Kills what is left and walks the player onto the stage's marker. */
	static void clearStage()
	{
		// Emptying group 5 removes live enemies. The loop runs backwards so that removing an
		// object does not shift the indices still to visit. It keeps only the stage or misson
		// marker.
		CollisionGroups.groups[5] = new Box[0];
		World.MapObject marker = null;
		for (int i = World.mapObjects.length - 1; i >= 0; i--)
		{
			String name = World.mapObjects[i].name;
			if (name.equals("stage") || name.equals("misson"))
				marker = World.mapObjects[i];
			else
				World.mapObjects = World.removeObject(World.mapObjects, i, -1);
		}
		final Box player = player();
		player.timers[1] = 127;
		// Starts 60 left of the marker and holds right for up to 200 frames, until the mode leaves
		// 1, the in-play mode.
		player.setPosition(marker.x - 60, marker.y);
		hold(RIGHT);
		until(new Condition() { public boolean holds() { return Engine.mode != 1; } }, 200);
		release(RIGHT);
	}

	@Test
	public void everyStageClearsIntoTheNextThenTheEnding()
	{
		newGame();
		for (int stage = 0; stage <= 26; stage++)
		{
			loadStage(stage);
			assertEquals(1, Engine.mode);
			assertEquals(stage, number("stage"));
			clearStage();
			int next = stage + 1;
			// Worked cases: clearing stage 2 gives 3, a multiple of 3, so mode 4. Clearing stage 3
			// gives 4, so mode 3. Clearing stage 26 gives 27, past the last stage, so mode 6. Slot
			// 1 saves the next stage, capped at 26.
			assertEquals(next > 26 ? 6 : next % 3 == 0 ? 4 : 3, Engine.mode);
			assertEquals(Math.min(next, 26), Engine.loadInt(1));
		}
		ScrollText ending = (ScrollText) field(game(), "textPanel");
		int position = (Integer) field(ending, "scrollPos");
		int pulse = number("pulseIndex");
		frames(3);
		// During the ending, the scroll position and pulseIndex each advance one step per frame.
		assertEquals(position + 3, field(ending, "scrollPos"));
		assertEquals(pulse + 3, number("pulseIndex"));
		assertNull(Banner.primary);
		assertTrue(until(new Condition() { public boolean holds() { return field(Engine.class, "menuScreen") != null; } }, 800));
	}

	@Test
	public void clearingAStageSavesTheProgress()
	{
		newGame();
		// Slot 0 is preset to 9. Clearing stage 4 leaves it at 9 and saves stage 5, HP 120 and
		// rage 40 in slots 1 to 3. Clearing stage 12 later raises it to 13.
		Engine.saveInt(0, 9);
		loadStage(4);
		Box player = player();
		player.stats[0] = 120;
		player.stats[1] = 40;
		clearStage();
		assertEquals(5, Engine.loadInt(1));
		assertEquals(9, Engine.loadInt(0));
		assertEquals(120, Engine.loadInt(2));
		assertEquals(40, Engine.loadInt(3));
		frames(3);
		assertEquals(5, number("stage"));
		loadStage(12);
		clearStage();
		assertEquals(13, Engine.loadInt(0));
	}

	@Test
	public void deathCountsDownThenContinueOrMenu()
	{
		newGame();
		final Box player = player();
		player.stats[0] = 1;
		Box enemy = enemyBeside(3, 30, 1000);
		// With the player at 1 HP and the enemy set to animation 9 beside him, mode 2 comes within
		// 60 frames and group 3 is empty.
		enemy.setAnimation(9, 2);
		assertTrue(until(new Condition() { public boolean holds() { return Engine.mode == 2; } }, 60));
		assertEquals(0, CollisionGroups.groups[3].length);
		assertEquals(9, number("deadCountdown"));
		// The right soft key cuts the countdown from 9 to 8, and key 5 continues.
		press(SOFT_RIGHT);
		assertEquals(8, number("deadCountdown"));
		press(Canvas.KEY_NUM5);
		frames(1);
		assertEquals(1, Engine.mode);
		Box again = player();
		assertEquals(player.x, again.x);
		// Continue revives the player where he fell, at 300 HP with timers[1] above 50.
		assertEquals(300, again.stats[0]);
		assertTrue(again.timers[1] > 50);
		again.stats[0] = 1;
		enemy.setAnimation(9, 2);
		enemy.setPosition(again.x + 30, again.y + 1);
		// A second death with timers[1] zeroed is left alone until the countdown ends at the menu.
		again.timers[1] = 0;
		assertTrue(until(new Condition() { public boolean holds() { return Engine.mode == 2; } }, 60));
		assertTrue(until(new Condition() { public boolean holds() { return field(Engine.class, "menuScreen") != null; } }, 250));
	}
}
