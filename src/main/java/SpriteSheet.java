/*
 * Holds an ordered list of images that callers grow one at a time with add, then measure or draw
 * by index; release empties the list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A list of images drawn by index. */
public final class SpriteSheet
{
	public Image[] images = new Image[0];

	public final void add(Image image)
	{
		Image[] grown = new Image[images.length + 1];
		System.arraycopy(images, 0, grown, 0, images.length);
		grown[images.length] = image;
		images = grown;
	}

	public final int width(int i)
	{
		return images[i].getWidth();
	}

	public final int height(int i)
	{
		return images[i].getHeight();
	}

	public final void draw(Graphics g, int i, int x, int y)
	{
		g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Image i aligned by anchor inside the box, drawn with the Sprite.TRANS_* transform. */
	public final void drawAligned(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor)
	{
		// Transforms 4 to 7 turn the image by 90 degrees, so width and height swap before
		// aligning; a 10 x 20 image aligns as 20 x 10.
		int imageWidth = transform < 4 ? width(i) : height(i);
		int imageHeight = transform < 4 ? height(i) : width(i);
		GameUtil.drawImage(g, images[i], GameUtil.alignX(imageWidth, x, w, anchor),
				GameUtil.alignY(imageHeight, y, h, anchor), transform);
	}

	public final void release()
	{
		images = new Image[0];
	}
}
