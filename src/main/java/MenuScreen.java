/*
 * Shows the main menu and acts on the pick. The constructor offers continue only when Engine finds
 * a saved game store; update reacts to each frame's new key or tap; choose either resets and saves
 * the game slot and starts screen 6 at mode 4, resumes at mode 0, or exits.
 */
import javax.microedition.lcdui.Graphics;

/** The main menu: new game, continue (once a game is saved) and exit. */
public final class MenuScreen
{
	private static final int START = 0, CONTINUE = 1, EXIT = 2;
	private static final String[] labels = {"开始游戏", "继续游戏", "退出游戏"};
	private int[] items;
	private int selection;

	public MenuScreen()
	{
		// items holds label indices, so selection indexes items rather than labels; without a
		// save, index 1 is EXIT.
		items = Engine.hasSlot(1) ? new int[] {START, CONTINUE, EXIT} : new int[] {START, EXIT};
	}

	private int itemTop(int i)
	{
		return Engine.originY + (Engine.screenHeight >> 1) + i * 30;
	}

	public final void update()
	{
		// Masks: 0x2100 is '8' or down, 0x1004 '2' or up, 0x50020 '5', left soft or fire; the
		// modulo wraps, so down from the last of three items gives 0.
		if (Engine.isKeyPressed(0x2100))
			selection = (selection + 1) % items.length;
		else if (Engine.isKeyPressed(0x1004))
			selection = (selection + items.length - 1) % items.length;
		else if (Engine.isKeyPressed(0x50020))
			choose(items[selection]);
		else if (Engine.isKeyPressed(0x8000000))
			for (int i = 0; i < items.length; i++)
				if (Engine.pointerY >= itemTop(i) && Engine.pointerY < itemTop(i) + 30)
					choose(items[i]);
	}

	private void choose(int item)
	{
		switch (item)
		{
		case START:
			// slots: 0 best stage, 1 stage, 2 hp, 3 rage, 4 money, 5 max hp, 6 to 13 bonuses, 14 kills
			for (int i = 0; i < 15; i++)
				Engine.saveInt(i, 0);
			Engine.saveInt(5, 300);
			Engine.saveInt(2, 300);
			Engine.saveInt(3, 100);
			Engine.saveSlot(1);
			Engine.switchScreen(6, 4);
			break;
		case CONTINUE:
			Engine.switchScreen(6);
			break;
		case EXIT:
			GameMIDlet.instance.exit();
			break;
		}
	}

	public final void paint(Graphics g)
	{
		Engine.clearScreen(g, 0xff000000);
		if (Engine.commonImage != null)
			g.drawImage(Engine.commonImage, Engine.originX + (Engine.screenWidth >> 1), Engine.originY + (Engine.screenHeight >> 2), Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < items.length; i++)
			GameUtil.drawText(g, (i == selection ? ">> " : "") + labels[items[i]], i == selection ? 0xffffff00 : 0xffffffff,
					0xff800000, Engine.originX, itemTop(i), Engine.screenWidth, 30, 495, Graphics.HCENTER | Graphics.VCENTER);
	}
}
