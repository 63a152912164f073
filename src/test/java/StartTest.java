/*
 * Boots the game and checks the sound question, the menu, the story before stage 0, walking,
 * attacking and dashing in stage 0, the pause dialog, interruptions and continuing a saved stage.
 * savedOption and atMenu read the record store and engine state directly. askSound runs the
 * boot-to-menu path that both sound tests share.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the menu, the story of stage 0, the first stage, the pause dialog. */
public class StartTest extends GameDriver
{
	/**
	 * Opening with false does not create the store; the option is the first int of record 1.
	 */
	static int savedOption() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("slot0", false);
		int value = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		store.closeRecordStore();
		return value;
	}

	static boolean atMenu()
	{
		return field(Engine.class, "menuScreen") != null;
	}

	/** Up to the sound question; the intro leads to the menu. */
	static void askSound(int key)
	{
		boot();
		Engine.switchScreen(0);
		assertTrue(until(new Condition() { public boolean holds() { return Banner.primary != null; } }, 30));
		int progress = GameUtil.loadProgress;
		press(key);
		// Only the left soft key adds 20 to loadProgress. The sound tests expect 3 saved for on
		// and 0 for off.
		assertEquals(key == SOFT_LEFT ? progress + 20 : progress, GameUtil.loadProgress);
		assertNull(Banner.primary);
		assertFalse(atMenu());
		assertTrue(until(new Condition() { public boolean holds() { return atMenu(); } }, 60));
	}

	@Test
	public void leftSoftTurnsSoundOnAndSavesIt() throws Exception
	{
		askSound(SOFT_LEFT);
		assertEquals(3, savedOption());
	}

	@Test
	public void rightSoftTurnsSoundOffAndSavesIt() throws Exception
	{
		askSound(SOFT_RIGHT);
		assertEquals(0, savedOption());
	}

	@Test
	public void storyScrollsThenSkipsIntoStageZero()
	{
		toMenu();
		press(Canvas.KEY_NUM5);
		frames(1);
		assertEquals(4, Engine.mode);
		ScrollText text = (ScrollText) field(game(), "textPanel");
		int start = (Integer) field(text, "scrollPos");
		frames(5);
		// Left alone the story moves one step a frame. Holding down for 5 frames adds 20 more, so
		// 4 a frame. Holding up leaves the position unchanged.
		assertEquals(start + 5, field(text, "scrollPos"));
		hold(DOWN);
		frames(5);
		release(DOWN);
		assertEquals(start + 25, field(text, "scrollPos"));
		hold(UP);
		frames(5);
		release(UP);
		assertEquals(start + 25, field(text, "scrollPos"));
		// Key 0 skips into stage 0, with one box in group 3.
		press(Canvas.KEY_NUM0);
		frames(2);
		assertEquals(1, Engine.mode);
		assertEquals(0, field(game(), "stage"));
		assertEquals(1, CollisionGroups.groups[3].length);
	}

	@Test
	public void fireFiveAndTapAlsoSkipTheStory()
	{
		newGame();
		int[] keys = {Canvas.KEY_NUM5, FIRE, 0};
		for (int i = 0; i < keys.length; i++)
		{
			// Reopens the story before each round. Key 5, fire and a tap (marked by 0 in keys)
			// each lead to mode 0.
			Engine.switchScreen(6, 4);
			frames(2);
			assertEquals(4, Engine.mode);
			if (keys[i] == 0)
				tap(120, 100);
			else
				press(keys[i]);
			frames(1);
			assertEquals(0, Engine.mode);
		}
	}

	@Test
	public void playerWalksInsideTheFloorBandAndTheViewFollows()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		int x = player.x, y = player.y;
		hold(UP);
		hold(RIGHT);
		frames(3);
		assertTrue(player.x > x && player.y < y);
		frames(40);
		release(UP);
		// The floor band clamps y to 56..60 going up and 236..240 going down.
		assertTrue(player.y >= 56 && player.y <= 60);
		hold(DOWN);
		frames(60);
		release(DOWN);
		assertTrue(player.y >= 236 && player.y <= 240);
		release(RIGHT);
		// Walking right has scrolled the view, yet the player stays inside the screen.
		assertTrue(World.viewX > 0);
		int screenX = player.x - World.viewX;
		assertTrue(screenX > 0 && screenX < Engine.screenWidth);
		x = player.x;
		hold(LEFT);
		hold(UP);
		frames(3);
		release(LEFT);
		release(UP);
		assertTrue(player.x < x && player.y < 236);
	}

	@Test
	public void heldFireChainsThreeAttacksOnAnEnemy()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		// Each frame the enemy is put back 30 pixels ahead with timers[2] at 100, so every attack
		// can connect. states logs each new player state, and the chain must start 7, 8, 9.
		Box enemy = Box.create(2, player.x + 30, player.y, (byte) 2);
		enemy.stats[0] = enemy.stats[1] = 1000;
		CollisionGroups.add(5, enemy);
		String states = "";
		hold(FIRE);
		for (int i = 0; i < 30; i++)
		{
			enemy.timers[2] = 100;
			enemy.setPosition(player.x + 30, player.y);
			frames(1);
			if (!states.endsWith("," + player.state))
				states += "," + player.state;
		}
		release(FIRE);
		assertTrue(states, states.startsWith(",7,8,9"));
		assertTrue(enemy.stats[0] < 1000);
	}

	@Test
	public void doubleTapForwardDashes()
	{
		newGame();
		Box player = player();
		player.timers[1] = 127;
		frames(5);
		hold(RIGHT);
		frames(1);
		release(RIGHT);
		frames(1);
		// A single short press leaves state 0. A second press one frame later starts dash state 2,
		// which moves 10 pixels in the next frame.
		assertEquals(0, player.state);
		hold(RIGHT);
		frames(1);
		release(RIGHT);
		assertEquals(2, player.state);
		int x = player.x;
		frames(1);
		assertEquals(10, player.x - x);
	}

	@Test
	public void enemiesOfStageZeroComeAndFight()
	{
		newGame();
		final Box player = player();
		int mapEnemies = 0;
		for (int i = 0; i < World.mapObjects.length; i++)
			if (World.mapObjects[i].name.startsWith("enemy"))
				mapEnemies++;
		// Enemies are either live already or still map objects that appear as the player walks
		// right; one must then hurt him below 300 within 1500 frames.
		assertTrue(CollisionGroups.groups[5].length > 0 || mapEnemies > 0);
		hold(RIGHT);
		until(new Condition() { public boolean holds() { return CollisionGroups.groups[5].length > 0; } }, 100);
		release(RIGHT);
		assertTrue(CollisionGroups.groups[5].length > 0);
		assertTrue(until(new Condition() { public boolean holds() { return player.stats[0] < 300; } }, 1500));
	}

	@Test
	public void pauseDialogResumesOrAsksBeforeTheMenu()
	{
		newGame();
		press(SOFT_LEFT);
		assertNotNull(Engine.dialog);
		Box player = player();
		int x = player.x;
		hold(RIGHT);
		frames(3);
		release(RIGHT);
		// While the dialog is open, held input does not move the player. Fire closes it and shows
		// the menu banner, and tapping the banner reopens it.
		assertEquals(x, player.x);
		press(FIRE);
		assertNull(Engine.dialog);
		assertEquals(Banner.MENU, Banner.primary.id);
		tap(Banner.primary.x + 2, Banner.primary.y + 2);
		assertNotNull(Engine.dialog);
		press(SOFT_RIGHT);
		assertNull(Engine.dialog);
		press(SOFT_LEFT);
		press(DOWN);
		press(FIRE);
		// Down then fire asks to leave, setting paused. Right soft backs out to the dialog, and
		// left soft on the question goes to the menu.
		assertEquals(Boolean.TRUE, field(game(), "paused"));
		press(SOFT_RIGHT);
		assertEquals(Boolean.FALSE, field(game(), "paused"));
		assertNotNull(Engine.dialog);
		press(FIRE);
		assertEquals(Boolean.TRUE, field(game(), "paused"));
		press(SOFT_LEFT);
		frames(1);
		assertTrue(atMenu());
	}

	@Test
	public void interruptionWaitsForAnyKey()
	{
		newGame();
		GameMIDlet.instance.pauseApp();
		// pauseApp sets waitForKey. Any key clears it and still moves the player, and hideNotify
		// sets it again.
		assertTrue(Engine.waitForKey);
		Box player = player();
		int x = player.x;
		canvas.keyPressed(RIGHT);
		frames(1);
		assertFalse(Engine.waitForKey);
		frames(2);
		canvas.keyReleased(RIGHT);
		assertTrue(player.x > x);
		canvas.hideNotify();
		assertTrue(Engine.waitForKey);
		press(Canvas.KEY_STAR);
		assertFalse(Engine.waitForKey);
	}

	@Test
	public void continueLoadsTheSavedStage()
	{
		newGame();
		// Stage 4 is saved to slot 1 before the menu, so down then fire (continue) loads stage 4
		// in play mode.
		Engine.saveInt(1, 4);
		Engine.saveSlot(1);
		Engine.switchScreen(2);
		frames(1);
		press(DOWN);
		press(FIRE);
		frames(2);
		assertEquals(1, Engine.mode);
		assertEquals(4, field(game(), "stage"));
	}
}
