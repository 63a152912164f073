import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Packs, text, drawing with ARGB colours (alpha 0 draws nothing), random numbers and the combo
 * input buffer. A pack is a folder name.pak of entries 0, 1, 2, ...
 */
public final class GameUtil
{
	public static byte[][] packEntries;
	public static int loadProgress;
	public static int frameCounter;
	public static Font font = Font.getDefaultFont();
	public static int fontHeight = font.getHeight();

	private static Random random = new Random();
	private static byte[] inputBuffer = new byte[0];
	private static int lastInput;
	private static int idleFrames;

	// packs

	private static byte[] readAll(String path)
	{
		InputStream in = GameUtil.class.getResourceAsStream(path);
		if (in == null)
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Reads every entry of the pack, counting them until one is missing. */
	public static void openPack(String path)
	{
		packEntries = new byte[0][];
		for (byte[] data; (data = readEntry(path, packEntries.length)) != null;)
		{
			byte[][] grown = new byte[packEntries.length + 1][];
			System.arraycopy(packEntries, 0, grown, 0, packEntries.length);
			grown[packEntries.length] = data;
			packEntries = grown;
		}
	}

	public static void closePack()
	{
		packEntries = null;
	}

	public static byte[] readEntry(String path, int i)
	{
		return readAll(new StringBuffer(path).append('/').append(i).toString());
	}

	public static byte[] loadData(int i)
	{
		return packEntries[i];
	}

	public static Image loadImage(int i)
	{
		return createImage(packEntries[i]);
	}

	public static Image createImage(byte[] data)
	{
		return Image.createImage(data, 0, data.length);
	}

	public static String decodeText(byte[] data)
	{
		try
		{
			return new String(data, "UTF-8");
		}
		catch (IOException e)
		{
			return new String(data);
		}
	}

	/** The whitespace-separated words of a text resource (the maps and animations). */
	public static String[] readWords(String path)
	{
		String text = decodeText(readAll(path));
		String[] words = new String[0];
		for (int i = 0, start = -1; i <= text.length(); i++)
		{
			boolean blank = i == text.length() || text.charAt(i) <= ' ';
			if (blank && start >= 0)
			{
				String[] grown = new String[words.length + 1];
				System.arraycopy(words, 0, grown, 0, words.length);
				grown[words.length] = text.substring(start, i);
				words = grown;
				start = -1;
			}
			else if (!blank && start < 0)
				start = i;
		}
		return words;
	}

	public static void finishLoading()
	{
		loadProgress = 0;
	}

	// text

	/** size is a MIDP font size: 8 small, 0 medium, 16 large. */
	public static void setFont(int size)
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fontHeight = font.getHeight();
	}

	public static int stringWidth(String s)
	{
		return font.stringWidth(s);
	}

	/**
	 * Draws s aligned by anchor in the box. style is a 3 x 3 mask: bit i draws the shadow at
	 * offset (i % 3 - 1, i / 3 - 1) before the text. The graphics keeps its colour.
	 */
	public static void drawText(Graphics g, String s, int color, int shadow, int x, int y, int w,
			int h, int style, int anchor)
	{
		int saved = g.getColor();
		g.setFont(font);
		int left = alignX(stringWidth(s), x, w, anchor);
		int top = alignY(fontHeight, y, h, anchor);
		if (shadow >>> 24 != 0)
		{
			g.setColor(shadow);
			for (int i = 0; i < 9; i++)
				if (hasFlag(style, 1 << i))
					g.drawString(s, left + i % 3 - 1, top + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
		}
		if (color >>> 24 != 0)
		{
			g.setColor(color);
			g.drawString(s, left, top, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(saved);
	}

	// drawing

	public static int alignX(int w, int x, int areaWidth, int anchor)
	{
		if (hasFlag(anchor, Graphics.HCENTER))
			return x + (areaWidth - w) / 2;
		if (hasFlag(anchor, Graphics.RIGHT))
			return x + areaWidth - w;
		return x;
	}

	public static int alignY(int h, int y, int areaHeight, int anchor)
	{
		if (hasFlag(anchor, Graphics.VCENTER))
			return y + (areaHeight - h) / 2;
		if (hasFlag(anchor, Graphics.BOTTOM))
			return y + areaHeight - h;
		return y;
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb)
	{
		if (argb >>> 24 == 0)
			return;
		g.setColor(argb);
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, int thickness, int argb)
	{
		if (argb >>> 24 == 0)
			return;
		g.setColor(argb);
		for (int i = 0; i < thickness; i++)
			g.drawRect(x + i, y + i, w - 1 - (i << 1), h - 1 - (i << 1));
	}

	public static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc, int argb)
	{
		if (argb >>> 24 == 0)
			return;
		g.setColor(argb);
		g.fillArc(x, y, w, h, start, arc);
	}

	public static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc, int argb)
	{
		if (argb >>> 24 == 0)
			return;
		g.setColor(argb);
		g.drawArc(x, y, w, h, start, arc);
	}

	/** transform is a Sprite.TRANS_* value. */
	public static void drawImage(Graphics g, Image img, int x, int y, int transform)
	{
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws at most w x h of the image's top-left part: the bars. */
	public static void drawImageClipped(Graphics g, Image img, int x, int y, int w, int h, int transform)
	{
		w = Math.min(w, img.getWidth());
		h = Math.min(h, img.getHeight());
		if (w > 0 && h > 0)
			g.drawRegion(img, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Fills the box with copies of the transformed image. */
	public static void tileImage(Graphics g, Image img, int x, int y, int w, int h, int transform)
	{
		// transforms 4 to 7 turn the image by 90 degrees
		int tileWidth = transform < 4 ? img.getWidth() : img.getHeight();
		int tileHeight = transform < 4 ? img.getHeight() : img.getWidth();
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int top = y; top < y + h; top += tileHeight)
			for (int left = x; left < x + w; left += tileWidth)
				drawImage(g, img, left, top, transform);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Draws the digits with the sheet's images (image 0 is the character zero). */
	public static void drawNumber(Graphics g, SpriteSheet sheet, char zero, int spacing, String digits,
			int x, int y, int w, int h, int anchor)
	{
		int width = 0;
		for (int i = 0; i < digits.length(); i++)
			width += sheet.width(digits.charAt(i) - zero) + (i > 0 ? spacing : 0);
		int left = alignX(width, x, w, anchor);
		int top = alignY(sheet.height(0), y, h, anchor);
		for (int i = 0; i < digits.length(); i++)
		{
			int image = digits.charAt(i) - zero;
			sheet.draw(g, image, left, top);
			left += sheet.width(image) + spacing;
		}
	}

	// numbers and flags

	/** A random number from a to b, both included. */
	public static int random(int a, int b)
	{
		return a + random.nextInt(b - a + 1);
	}

	public static boolean hasFlag(int flags, int bit)
	{
		return (flags & bit) != 0;
	}

	/** Inserts delta empty slots at index, or removes -delta slots there. */
	public static byte[] resize(byte[] array, int index, int delta)
	{
		byte[] result = new byte[array.length + delta];
		copyResized(array, array.length, result, index, delta);
		return result;
	}

	/**
	 * Copies the array of the given length into result, which is delta longer: delta empty slots
	 * inserted at index, or -delta slots removed there. Box.resize and World.removeObject use it.
	 */
	static void copyResized(Object array, int length, Object result, int index, int delta)
	{
		System.arraycopy(array, 0, result, 0, index);
		if (delta > 0)
			System.arraycopy(array, index, result, index + delta, length - index);
		else
			System.arraycopy(array, index - delta, result, index, length + delta - index);
	}

	// combo input

	/**
	 * Called every frame with the collapsed key code (0 none). A new code joins the buffer when
	 * it differs from the last frame's; window frames without one empty the buffer.
	 */
	public static void pushInput(int code, int window)
	{
		if (code != 0 && code != lastInput)
		{
			inputBuffer = resize(inputBuffer, inputBuffer.length, 1);
			inputBuffer[inputBuffer.length - 1] = (byte) code;
			idleFrames = 0;
		}
		else if (++idleFrames > window)
			inputBuffer = new byte[0];
		lastInput = code;
	}

	/** The buffer ends with pattern; a match empties it. */
	public static boolean matchInput(byte[] pattern)
	{
		int offset = inputBuffer.length - pattern.length;
		if (offset < 0)
			return false;
		for (int i = 0; i < pattern.length; i++)
			if (inputBuffer[offset + i] != pattern[i])
				return false;
		inputBuffer = new byte[0];
		return true;
	}
}
