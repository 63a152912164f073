import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the real GameMIDlet once in MicroEmulator's Headless, stops its timed loop, then runs
 * frames one by one through Engine.tick and sends key and pointer events to its canvas.
 */
public class GameDriver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Engine canvas;

	static void boot()
	{
		if (canvas != null)
			return;
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
		Engine.stop();
		canvas = GameMIDlet.instance.engine;
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
			Engine.tick();
	}

	/** Presses and releases the key within one frame. */
	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	static void hold(int keyCode)
	{
		canvas.keyPressed(keyCode);
	}

	static void release(int keyCode)
	{
		canvas.keyReleased(keyCode);
	}

	/** The key held a frame, released gap frames, held a frame again and released. */
	static void doubleTap(int keyCode, int gap)
	{
		hold(keyCode);
		frames(1);
		release(keyCode);
		frames(gap);
		hold(keyCode);
		frames(1);
		release(keyCode);
	}

	static void tap(int x, int y)
	{
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		frames(1);
	}

	/** Paints one frame into an image the size of the canvas. */
	static Image paint()
	{
		Image image = Image.createImage(Engine.canvasWidth, Engine.canvasHeight);
		canvas.paint(image.getGraphics());
		return image;
	}

	/** Runs frames until the condition holds; false after max frames. */
	static boolean until(Condition condition, int max)
	{
		for (int i = 0; i < max; i++)
		{
			if (condition.holds())
				return true;
			Engine.tick();
		}
		return condition.holds();
	}

	/** A private field of the object, or of the class when target is a Class. */
	static Object field(Object target, String name)
	{
		return access(target, name, null);
	}

	static void set(Object target, String name, Object value)
	{
		access(target, name, value);
	}

	private static Object access(Object target, String name, Object value)
	{
		try
		{
			Class type = target instanceof Class ? (Class) target : target.getClass();
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			if (value != null)
				f.set(target instanceof Class ? null : target, value);
			return f.get(target instanceof Class ? null : target);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static GameScreen game()
	{
		return (GameScreen) field(Engine.class, "gameScreen");
	}

	static Box player()
	{
		return CollisionGroups.groups[3][0];
	}

	/** An enemy of the type dx px beside the player, facing it, with hp and no attack for a while. */
	static Box enemyBeside(int type, int dx, int hp)
	{
		Box enemy = Box.create(type, player().x + dx, player().y + 1, (byte) 2);
		if (dx > 0)
			enemy.turn(1);
		enemy.stats[0] = enemy.stats[1] = (short) hp;
		enemy.timers[2] = 100;
		CollisionGroups.add(5, enemy);
		return enemy;
	}

	/** Loads the stage as the game does after a stage is cleared. */
	static void loadStage(int stage)
	{
		Engine.saveInt(1, stage);
		Engine.saveSlot(1);
		Engine.switchScreen(6);
		frames(2);
	}

	interface Condition
	{
		boolean holds();
	}

	/** From the start: the logo, sound off, the intro, up to the main menu. */
	static void toMenu()
	{
		boot();
		Engine.keyStates = 0;
		Engine.switchScreen(0);
		frames(25);
		press(SOFT_RIGHT);
		frames(60);
	}

	/** A new game from the main menu, past the story, into stage 0 in play. */
	static void newGame()
	{
		toMenu();
		press(Canvas.KEY_NUM5);
		frames(2);
		press(Canvas.KEY_NUM0);
		until(new Condition() { public boolean holds() { return Engine.mode == 1 && CollisionGroups.groups[3].length > 0; } }, 20);
	}
}
