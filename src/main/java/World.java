import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage: its tiles, the objects its map places, and the view. A map file holds cols rows
 * tileWidth tileHeight, rows x cols tile indices (-1 none), a count, then that many objects as
 * name x y direction param.
 */
public final class World
{
	/** An object of the map, spawned when the view nears it. */
	public static final class MapObject
	{
		public String name;
		public int x, y;
		public byte direction, param;
	}

	public static MapObject[] mapObjects = new MapObject[0];
	public static int viewX, viewY;
	public static int viewWidth = Engine.screenWidth;
	public static int viewHeight = Engine.screenHeight;
	private static int maxViewX, maxViewY;

	public Image[] tiles;
	public int mapWidth, mapHeight;
	public boolean canScroll = true;
	public boolean canAdvance = true;
	/** What is left of the horizontal advance under way. */
	public int pendingScroll;
	public boolean sceneryVisible = true;
	private int cols, rows, tileWidth, tileHeight;
	private short[] cells;
	private int focusX, focusY, focusWidth, focusHeight;
	private int step;
	private boolean shakeX, shakeY;
	private int shakeAmplitude, shakeFrames;
	private int offsetX, offsetY;

	public World(int stage)
	{
		String[] words = GameUtil.readWords(new StringBuffer("/map/").append(MapTable.mapNames[stage]).toString());
		cols = Integer.parseInt(words[0]);
		rows = Integer.parseInt(words[1]);
		tileWidth = Integer.parseInt(words[2]);
		tileHeight = Integer.parseInt(words[3]);
		cells = new short[cols * rows];
		for (int i = 0; i < cells.length; i++)
			cells[i] = (short) Integer.parseInt(words[4 + i]);
		int at = 4 + cells.length;
		mapObjects = new MapObject[Integer.parseInt(words[at++])];
		for (int i = 0; i < mapObjects.length; i++)
		{
			MapObject object = new MapObject();
			object.name = words[at++];
			object.x = Integer.parseInt(words[at++]);
			object.y = Integer.parseInt(words[at++]);
			object.direction = (byte) Integer.parseInt(words[at++]);
			object.param = (byte) Integer.parseInt(words[at++]);
			mapObjects[i] = object;
		}
		mapWidth = cols * tileWidth;
		mapHeight = rows * tileHeight;
		maxViewX = Math.max(0, mapWidth - viewWidth);
		maxViewY = Math.max(0, mapHeight - viewHeight);
		setView(0, 0);
	}

	/** Inserts delta empty slots at index, or removes -delta slots there. */
	public static MapObject[] removeObject(MapObject[] array, int index, int delta)
	{
		MapObject[] result = new MapObject[array.length + delta];
		GameUtil.copyResized(array, array.length, result, index, delta);
		return result;
	}

	/** Moves the view, kept inside the map. */
	public static void setView(int x, int y)
	{
		viewX = Math.max(0, Math.min(x, maxViewX));
		viewY = Math.max(0, Math.min(y, maxViewY));
	}

	/** The area of the screen, by its centre and size, that the followed target stays in. */
	public final void setFocusArea(int x, int y, int w, int h)
	{
		focusX = x;
		focusY = y;
		focusWidth = w;
		focusHeight = h;
	}

	/** How far p lies outside the range centre - size / 2 to centre + size / 2. */
	private static int outside(int p, int centre, int size)
	{
		if (p > centre + (size >> 1))
			return p - centre - (size >> 1);
		if (p < centre - (size >> 1))
			return p - centre + (size >> 1);
		return 0;
	}

	/**
	 * Moves the view toward keeping (x, y) in the focus area, at most step px a frame. A new
	 * horizontal advance starts only while canScroll; update carries it out.
	 */
	public final void follow(int x, int y, int stepX, int stepY)
	{
		step = stepX;
		if (canScroll && pendingScroll == 0)
			pendingScroll = outside(x - viewX, focusX, focusWidth);
		int dy = outside(y - viewY, focusY, focusHeight);
		setView(viewX, viewY + Math.max(-stepY, Math.min(stepY, dy)));
	}

	/** Carries the advance on while canAdvance, and the shake. */
	public final void update()
	{
		if (canAdvance && pendingScroll != 0)
		{
			int move = Math.max(-step, Math.min(step, pendingScroll));
			int before = viewX;
			setView(viewX + move, viewY);
			pendingScroll = viewX == before ? 0 : pendingScroll - move;
		}
		if (shakeFrames > 0)
		{
			shakeFrames--;
			int offset = (shakeFrames & 1) == 0 ? shakeAmplitude : -shakeAmplitude;
			offsetX = shakeX ? offset : 0;
			offsetY = shakeY ? offset : 0;
		}
		else
		{
			offsetX = 0;
			offsetY = 0;
		}
	}

	/** Shakes the view along the chosen axes for frames frames. */
	public final void shake(boolean x, boolean y, int amplitude, int frames)
	{
		shakeX = x;
		shakeY = y;
		shakeAmplitude = amplitude;
		shakeFrames = frames;
	}

	/** Moves the box by its speed, kept inside the map. */
	public final void moveEntity(Box box)
	{
		box.x = Math.max(0, Math.min(box.x + box.vx, mapWidth));
		box.y = Math.max(0, Math.min(box.y + box.vy, mapHeight));
	}

	/** The tiles, then the visible boxes of groups 2 to 9 by layer and y. */
	public final void paint(Graphics g)
	{
		int left = Engine.originX - viewX + offsetX;
		int top = Engine.originY - viewY + offsetY;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(Engine.originX, Engine.originY, viewWidth, viewHeight);
		for (int i = 0; tiles != null && i < cells.length; i++)
			if (cells[i] >= 0 && cells[i] < tiles.length)
				g.drawImage(tiles[cells[i]], left + i % cols * tileWidth, top + i / cols * tileHeight, Graphics.TOP | Graphics.LEFT);
		int count = 0;
		for (int group = 2; group <= 9; group++)
			count += CollisionGroups.groups[group].length;
		Box[] order = new Box[count];
		count = 0;
		for (int group = 2; group <= 9; group++)
			for (int j = 0; j < CollisionGroups.groups[group].length; j++)
			{
				Box box = CollisionGroups.groups[group][j];
				if (!box.visible)
					continue;
				int i = count++;
				for (; i > 0 && (order[i - 1].layer > box.layer
						|| order[i - 1].layer == box.layer && order[i - 1].y > box.y); i--)
					order[i] = order[i - 1];
				order[i] = box;
			}
		for (int i = 0; i < count; i++)
			order[i].paint(g, left, top);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
