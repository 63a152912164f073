import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas, the frame loop and the state every screen shares. Key bits: '0' to '9' are bits 0
 * to 9, '*' 10, '#' 11, up 12, down 13, left 14, right 15, left soft 16, right soft 17, fire 18,
 * pointer 27.
 */
public final class Engine extends Canvas implements Runnable
{
	public static final int screenWidth = 240;
	public static final int screenHeight = 320;
	public static int canvasWidth, canvasHeight;
	public static int originX, originY;
	public static int dialogX, dialogY, dialogWidth, dialogHeight;
	public static int frameDelay = 100;
	public static int keyStates;
	public static int pointerX, pointerY;
	public static int mode;
	public static boolean waitForKey;
	public static String[] dialog;
	public static Image commonImage;
	public static Image[][] spriteImages = new Image[AssetNames.spriteNames.length][];

	private static final int SOFT_ROW = 24;
	private static final Object lock = new Object();
	private static Thread thread;
	private static volatile boolean running;
	// keys that went down since the last frame, and those of the current frame
	private static int keysDown, keysPressed;
	private static int nextMode = -1;
	private static int nextScreen = -1, startMode;
	private static int screen = -1;
	private static LogoScreen logoScreen;
	private static MenuScreen menuScreen;
	private static GameScreen gameScreen;
	private static int dialogChoice, dialogTop;
	// slot 0 the options, slot 1 the game; read from the record store on first use
	private static int[][] slots = new int[2][];

	public Engine()
	{
		setFullScreenMode(true);
		layout(getWidth(), getHeight());
		GameUtil.setFont(Font.SIZE_MEDIUM);
	}

	private static void layout(int width, int height)
	{
		canvasWidth = width;
		canvasHeight = height;
		originX = (width - screenWidth) / 2;
		originY = (height - screenHeight) / 2;
		dialogX = originX;
		dialogY = originY;
		dialogWidth = screenWidth;
		dialogHeight = screenHeight - SOFT_ROW;
	}

	protected void sizeChanged(int width, int height)
	{
		layout(width, height);
	}

	/** Starts the loop with the logo. */
	public final void start()
	{
		switchScreen(0);
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/** Ends the loop; from another thread, waits for its last frame. */
	public static void stop()
	{
		running = false;
		if (thread != null && thread != Thread.currentThread())
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
			}
	}

	public final void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			long wait = frameDelay - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One frame: the key edges, a pending screen or mode, then the screen's update. */
	static void tick()
	{
		synchronized (lock)
		{
			keysPressed = keysDown;
			keysDown = 0;
			GameUtil.frameCounter++;
			if (nextScreen >= 0)
				startScreen();
			else if (nextMode >= 0)
			{
				// each mode shows the banners it adds itself
				mode = nextMode;
				nextMode = -1;
				clearBanners();
				gameScreen.enterState();
			}
			switch (screen)
			{
			case 0:
				logoScreen.update();
				break;
			case 2:
				menuScreen.update();
				break;
			case 6:
				gameScreen.update();
				break;
			}
		}
	}

	private static void startScreen()
	{
		screen = nextScreen;
		nextScreen = -1;
		nextMode = -1;
		logoScreen = null;
		menuScreen = null;
		gameScreen = null;
		switch (screen)
		{
		case 0:
			logoScreen = new LogoScreen();
			logoScreen.init();
			break;
		case 2:
			menuScreen = new MenuScreen();
			break;
		case 6:
			mode = startMode;
			gameScreen = new GameScreen();
			break;
		}
	}

	protected void paint(Graphics g)
	{
		synchronized (lock)
		{
			switch (screen)
			{
			case 0:
				logoScreen.paint(g);
				break;
			case 2:
				menuScreen.paint(g);
				break;
			case 6:
				gameScreen.paint(g);
				break;
			}
			paintOverlay(g);
		}
	}

	/**
	 * From the next frame on, screen id shows: 0 logo, 2 main menu, 6 the game at mode 0. The
	 * banners and the dialog of the old screen go.
	 */
	public static void switchScreen(int id)
	{
		switchScreen(id, 0);
	}

	/** Screen 6 starts the game at the given mode. */
	public static void switchScreen(int id, int gameMode)
	{
		nextScreen = id;
		startMode = gameMode;
		dialog = null;
		clearBanners();
	}

	/**
	 * From the next frame, mode is m and the game screen's enterState runs once; the banners of
	 * the old mode go.
	 */
	public static void changeMode(int m)
	{
		nextMode = m;
	}

	/** The phone took the screen away: the game waits for a key, the music stops. */
	public static void interrupt()
	{
		waitForKey = true;
		Sound.stop();
	}

	protected void hideNotify()
	{
		interrupt();
	}

	// input

	private int keyBit(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (keyCode - KEY_NUM0);
		if (keyCode == KEY_STAR)
			return 1 << 10;
		if (keyCode == KEY_POUND)
			return 1 << 11;
		if (keyCode == -6)
			return 1 << 16;
		if (keyCode == -7)
			return 1 << 17;
		int action;
		try
		{
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
		switch (action)
		{
		case UP:
			return 1 << 12;
		case DOWN:
			return 1 << 13;
		case LEFT:
			return 1 << 14;
		case RIGHT:
			return 1 << 15;
		case FIRE:
			return 1 << 18;
		}
		return 0;
	}

	protected void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		keyStates |= bit;
		keysDown |= bit;
	}

	protected void keyReleased(int keyCode)
	{
		keyStates &= ~keyBit(keyCode);
	}

	protected void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		keyStates |= 0x8000000;
		keysDown |= 0x8000000;
	}

	protected void pointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
	}

	protected void pointerReleased(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		keyStates &= ~0x8000000;
	}

	/** One of mask's keys went down since the last frame; -1 asks for any key. */
	public static boolean isKeyPressed(int mask)
	{
		return (keysPressed & mask) != 0;
	}

	/** One of mask's keys is down, or went down this frame (a tap shorter than a frame counts). */
	public static boolean isKeyHeld(int mask)
	{
		return ((keyStates | keysPressed) & mask) != 0;
	}

	public static void resetInput()
	{
		keysPressed = 0;
		keysDown = 0;
	}

	// banners

	/** Places b's w x h image by the anchor inside the area; LEFT fills primary, RIGHT secondary. */
	public static void addBanner(Banner b, int w, int h, int x, int y, int areaWidth, int areaHeight, int anchor)
	{
		b.x = GameUtil.alignX(w, x, areaWidth, anchor);
		b.y = GameUtil.alignY(h, y, areaHeight, anchor);
		b.width = w;
		b.height = h;
		if ((anchor & Graphics.LEFT) != 0)
			Banner.primary = b;
		else if ((anchor & Graphics.RIGHT) != 0)
			Banner.secondary = b;
	}

	public static void setSoftKeys(SpriteSheet sheet, int confirm, int cancel)
	{
		addBanner(new Banner(Banner.CONFIRM, sheet.images[confirm]), sheet.width(confirm), sheet.height(confirm), 1, 1, canvasWidth - 2, canvasHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		addBanner(new Banner(Banner.CANCEL, sheet.images[cancel]), sheet.width(cancel), sheet.height(cancel), 1, 1, canvasWidth - 2, canvasHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private static void clearBanners()
	{
		Banner.primary = null;
		Banner.secondary = null;
	}

	public static void prepare(Banner b)
	{
		if (Banner.primary == b)
			Banner.primary = null;
		if (Banner.secondary == b)
			Banner.secondary = null;
	}

	public static void paintOverlay(Graphics g)
	{
		Banner[] shown = {Banner.primary, Banner.secondary};
		for (int i = 0; i < shown.length; i++)
			if (shown[i] != null)
				g.drawImage(shown[i].image, shown[i].x, shown[i].y, Graphics.TOP | Graphics.LEFT);
	}

	/** The pointer went down inside a shown banner with this id this frame. */
	public static boolean isBannerPressed(int id)
	{
		if (!isKeyPressed(0x8000000))
			return false;
		Banner[] shown = {Banner.primary, Banner.secondary};
		for (int i = 0; i < shown.length; i++)
		{
			Banner b = shown[i];
			if (b != null && b.id == id && pointerX >= b.x && pointerX < b.x + b.width
					&& pointerY >= b.y && pointerY < b.y + b.height)
				return true;
		}
		return false;
	}

	// the pause dialog

	/** Kind 2 is the in-game menu; choice is the item marked first, top moves the box down. */
	public static void openDialog(int kind, int choice, int top)
	{
		if (kind == 2)
			dialog = new String[] {"继续游戏", "返回主菜单", "游戏商城"};
		dialogChoice = choice;
		dialogTop = dialogY + 40 + top;
		clearBanners();
	}

	public static void closeDialog()
	{
		dialog = null;
	}

	/** The item chosen this frame, -2 for the right soft key, -1 while nothing is chosen. */
	public static int dialogResult()
	{
		if (isKeyPressed(0x2100))
			dialogChoice = (dialogChoice + 1) % dialog.length;
		else if (isKeyPressed(0x1004))
			dialogChoice = (dialogChoice + dialog.length - 1) % dialog.length;
		else if (isKeyPressed(0x50020))
			return dialogChoice;
		else if (isKeyPressed(0x20000))
			return -2;
		else if (isKeyPressed(0x8000000) && pointerY >= dialogTop + 8
				&& pointerY < dialogTop + 8 + dialog.length * 24)
			return (pointerY - dialogTop - 8) / 24;
		return -1;
	}

	public static void paintDialog(Graphics g)
	{
		int width = 160;
		int x = originX + (screenWidth - width) / 2;
		GameUtil.fillRect(g, x, dialogTop, width, dialog.length * 24 + 16, 0xff202040);
		GameUtil.drawRect(g, x, dialogTop, width, dialog.length * 24 + 16, 2, 0xffffcc00);
		for (int i = 0; i < dialog.length; i++)
			GameUtil.drawText(g, dialog[i], i == dialogChoice ? 0xffffff00 : 0xffffffff, 0xff000000,
					x, dialogTop + 8 + i * 24, width, 24, 495, Graphics.HCENTER | Graphics.VCENTER);
		GameUtil.drawText(g, "确定", 0xffffffff, 0xff000000, dialogX + 5, dialogY + dialogHeight, dialogWidth - 10, SOFT_ROW, 0, Graphics.LEFT | Graphics.VCENTER);
		GameUtil.drawText(g, "返回", 0xffffffff, 0xff000000, dialogX + 5, dialogY + dialogHeight, dialogWidth - 10, SOFT_ROW, 0, Graphics.RIGHT | Graphics.VCENTER);
	}

	public static void clearScreen(Graphics g, int argb)
	{
		GameUtil.fillRect(g, 0, 0, canvasWidth, canvasHeight, argb);
	}

	// saved data: each slot a record store of one record with 15 ints

	private static int[] slot(int n)
	{
		if (slots[n] == null)
		{
			slots[n] = new int[15];
			try
			{
				RecordStore store = RecordStore.openRecordStore("slot" + n, false);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < slots[n].length; i++)
					slots[n][i] = in.readInt();
				store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		return slots[n];
	}

	public static boolean hasSlot(int n)
	{
		try
		{
			RecordStore.openRecordStore("slot" + n, false).closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static void initSlot(int n)
	{
		slots[n] = new int[15];
		saveSlot(n);
	}

	public static void setOption(int i, int value)
	{
		slot(0)[i] = value;
	}

	public static int loadInt(int i)
	{
		return slot(1)[i];
	}

	public static void saveInt(int i, int value)
	{
		slot(1)[i] = value;
	}

	/** Writes slot n to its record store. */
	public static void saveSlot(int n)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			int[] values = slot(n);
			for (int i = 0; i < values.length; i++)
				out.writeInt(values[i]);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("slot" + n, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Drops the loaded game slot: the next loadInt reads the store again. */
	public static void closeRecord()
	{
		slots[1] = null;
	}
}
