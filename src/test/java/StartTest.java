import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameDriver
{
	@Test
	public void newGameReachesStageZero()
	{
		newGame();
		assertEquals(1, Engine.mode);
		assertEquals(0, Engine.loadInt(1));
		paint();
	}
}
