import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: the Engine canvas, its loop from the logo on. */
public final class GameMIDlet extends MIDlet
{
	static GameMIDlet instance;
	Engine engine;

	protected void startApp()
	{
		if (engine == null)
		{
			instance = this;
			engine = new Engine();
			Display.getDisplay(this).setCurrent(engine);
			engine.start();
		}
		else
			Display.getDisplay(this).setCurrent(engine);
	}

	protected void pauseApp()
	{
		Engine.interrupt();
	}

	protected void destroyApp(boolean unconditional)
	{
		Engine.stop();
	}

	/** The main menu's exit. */
	final void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
