/*
 * From the main menu, UP then FIRE must leave some other MIDlet current in the emulator.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver
{
	@Test
	public void exitEndsTheMidlet()
	{
		toMenu();
		press(UP);
		press(FIRE);
		assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
