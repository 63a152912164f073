import javax.microedition.lcdui.Image;

/** A touch button; Engine shows at most two, one a slot. */
public final class Banner
{
	public static final int CONFIRM = 0;
	public static final int CANCEL = 1;
	public static final int MENU = 2;
	public static final int RESUME = 3;
	/** The banners shown at the left and at the right. */
	public static Banner primary, secondary;

	public final int id;
	public final Image image;
	public int x, y, width, height;

	public Banner(int id, Image image)
	{
		this.id = id;
		this.image = image;
	}
}
