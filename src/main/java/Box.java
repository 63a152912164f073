import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite in the world. Its animations come from /sprite/<name>.ani, one a line: frames image
 * bodyX bodyY bodyW bodyH atkX atkY atkW atkH atkFirst atkLast. Boxes are for facing right, y
 * upward from the feet; the attack box exists on frames atkFirst to atkLast only.
 */
public final class Box
{
	private static int[][][] animations = new int[AssetNames.spriteNames.length][][];
	private static int[][][] frameImages = new int[AssetNames.spriteNames.length][][];

	public int x, y, vx, vy;
	public int type, state, frame;
	/** The image of each frame of the current animation. */
	public int[] frames;
	/** 0 moves +x, 1 moves -x. */
	public byte facing;
	public byte[] timers = new byte[3];
	public short[] stats = new short[3];
	public Box link;
	public byte variant;
	public boolean visible = true;
	/** Drawing order: 0 ground to 4 sparks; the same layer draws by y. */
	public byte layer;
	private int[] animation;

	public static Box create(int type, int x, int y, byte layer)
	{
		if (animations[type] == null)
		{
			String[] words = GameUtil.readWords(new StringBuffer("/sprite/").append(AssetNames.spriteNames[type]).append(".ani").toString());
			int[][] lines = new int[words.length / 12][12];
			int[][] images = new int[lines.length][];
			for (int i = 0; i < words.length; i++)
				lines[i / 12][i % 12] = Integer.parseInt(words[i]);
			for (int i = 0; i < lines.length; i++)
			{
				images[i] = new int[lines[i][0]];
				for (int j = 0; j < images[i].length; j++)
					images[i][j] = lines[i][1];
			}
			animations[type] = lines;
			frameImages[type] = images;
		}
		Box box = new Box();
		box.type = type;
		box.x = x;
		box.y = y;
		box.layer = layer;
		box.setAnimation(0, 0);
		return box;
	}

	public final void setAnimation(int anim, int frame)
	{
		this.state = anim;
		this.frame = frame;
		this.animation = animations[type][anim];
		this.frames = frameImages[type][anim];
	}

	/** Flips the facing n times. */
	public final void turn(int n)
	{
		for (int i = 0; i < n; i++)
			facing ^= 1;
	}

	/** Steps toward the last frame; true when already there. */
	public final boolean playOnce()
	{
		if (frame >= frames.length - 1)
			return true;
		frame++;
		return false;
	}

	public final void loop()
	{
		frame = (frame + 1) % frames.length;
	}

	public final void move()
	{
		x += vx;
		y += vy;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** Box k (1 body, 2 attack) of the current frame: its first word in the animation line. */
	private int boxStart(int k)
	{
		if (k == 2 && (frame < animation[10] || frame > animation[11]))
			return -1;
		return k == 1 ? 2 : 6;
	}

	/** Box k's left edge relative to x, mirrored when facing 1. */
	public final int boxX(int k)
	{
		int start = boxStart(k);
		if (start < 0)
			return 0;
		return facing == 0 ? animation[start] : -(animation[start] + animation[start + 2]);
	}

	/** Box k's top edge relative to y. */
	public final int boxY(int k)
	{
		int start = boxStart(k);
		return start < 0 ? 0 : -(animation[start + 1] + animation[start + 3]);
	}

	public final int boxWidth(int k)
	{
		int start = boxStart(k);
		return start < 0 ? 0 : animation[start + 2];
	}

	public final int boxHeight(int k)
	{
		int start = boxStart(k);
		return start < 0 ? 0 : animation[start + 3];
	}

	/** Draws the frame's image with its bottom centre at (x, y), offset by (left, top). */
	public final void paint(Graphics g, int left, int top)
	{
		Image[] images = Engine.spriteImages[type];
		if (images == null || frames[frame] >= images.length)
			return;
		Image image = images[frames[frame]];
		GameUtil.drawImage(g, image, left + x - (image.getWidth() >> 1), top + y - image.getHeight(),
				facing == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
	}

	/** Inserts delta empty slots at index, or removes -delta slots there. */
	public static Box[] resize(Box[] array, int index, int delta)
	{
		Box[] result = new Box[array.length + delta];
		GameUtil.copyResized(array, array.length, result, index, delta);
		return result;
	}
}
