/*
 * Breaks a string into lines that fit a width and records inline colour, shadow and style changes
 * as runs. It then draws a clipped window of those lines, with a scroll bar when the text was too
 * tall. setText must be called before paint, because paint reads lines. update moves scrollPos
 * according to the mode and returns true when the text is finished or empty. reachedEnd is static
 * and shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollText
{
	
	/**
	 * The four masks are used in this order by update: line up, line down, page up, page down.
	 */
	private static int[] keyMasks =
	{
		4100, 8448, 16400,
				327712
	};
	private int[] keyCodes;
	public static boolean reachedEnd;
	private int mode; // 0 = scroll with keys, 1 = page by page, 2 = auto-scroll
	private boolean truncated; // text does not fit and gets a scroll bar
	private int textWidth;
	private int viewHeight;
	private int maxWidth;
	private int boxHeight;
	private String[] lines;
	private int pageStep;
	private int lineSpacing;
	private int contentHeight; // = (lines.length * lineSpacing)
	private int currentWidth; // width available for a line of text
	private int fillMode;
	private int textColor;
	private int shadowColor;
	private int borderColor;
	private int thumbColor;
	private int formatFlags; // 1 = fit width to text, 2 = fit height to text, 4 = no height limit
	private int reserved;
	public int anchor;
	private int scrollStep;
	private int holdCount;
	private int scrollPos;
	private int[][] styleRuns; // 0 = line index, 1 = char offset in line,
								// 2 = style flag, 3 = color, 4 = shadow
	public int fontId;
	private int savedScrollPos;
	private int dragAnchor;

	/**
	 * The last two parameters are not used. Because formatFlags starts at 0, the width defaults to
	 * maxWidth and the view height to boxHeight.
	 */
	public ScrollText(int mode, int maxWidth, int boxHeight, int textColor,
			int shadowColor, int unusedA, int unusedB)
	{
		keyCodes = keyMasks;
		borderColor = -10066330;
		thumbColor = -5592406;
		reserved = 0;
		anchor = 20;
		scrollStep = 1;
		holdCount = 0;
		fontId = 8;

		this.mode = mode;
		this.maxWidth = maxWidth;
		this.boxHeight = boxHeight;
		this.textColor = textColor;
		this.shadowColor = shadowColor;
		this.fillMode = 0;
		this.formatFlags = 0;
		this.styleRuns = new int[0][];
	}

	public final void setText(String text)
	{
		// The current font size is saved here and restored at the end, so the caller's font does
		// not change.
		int savedSize = GameUtil.font.getSize();
		GameUtil.setFont(fontId);
		clear();

		this.lineSpacing = GameUtil.fontHeight + 2;
		Vector<String> linesVector = new Vector<String>();
		this.currentWidth = this.maxWidth;
		this.truncated = false;

		int flag = 0;
		int color = this.textColor;
		int shadow = this.shadowColor;
		StringBuffer linesBuffer = new StringBuffer();
		int runIndex = -1;
		for (int i = 0, length = text.length(); i < length;)
			{
				// Both '\n' and '|' end a line; the break character itself is not stored.
				if ((text.charAt(i) == '\n')
						|| (text.charAt(i) == '|'))
					{
						linesVector.addElement(linesBuffer.toString());
						linesBuffer.setLength(0);
					} else if (text.charAt(i) == '`')
					{
						// style marker: `cRRGGBB color, `bRRGGBB shadow, `sX style
						runIndex = styleRuns.length;
						int[][] oldStyleRuns = styleRuns;
						styleRuns = new int[runIndex + 1][];
						System.arraycopy(oldStyleRuns, 0, styleRuns, 0,
								runIndex);
						styleRuns[runIndex] = new int[5];
						styleRuns[runIndex][0] = linesVector.size();
						styleRuns[runIndex][1] = linesBuffer.length();

						// The c and b markers use 8 characters (the backtick, the letter and six
						// hex digits), and the s marker uses 3. The -1 makes up for the i++ at the
						// end of the loop. For example, a `cFF0000 marker at i 10 leaves i at 17,
						// so reading goes on at 18. With any other letter, i is not moved, so that
						// letter is read next as text.
						char arg = text.charAt(i + 1);
						switch (arg)
							{
							case 'c':
								// The alpha byte is forced to full, so the six hex digits give an
								// opaque colour.
								color = 0xff000000
										| Integer.valueOf(
												text.substring(i + 2,
														i + 8), 16).intValue();
								i = i + 8 - 1;
								break;
							case 'b':
								shadow = 0xff000000
										| Integer.valueOf(
												text.substring(i + 2,
														i + 8), 16).intValue();
								i = i + 8 - 1;
								break;
							case 's':
								arg = text.charAt(i + 2);
								switch (arg)
									{
									case 'S':
										// An unknown letter after s leaves the flag unchanged, but
										// the marker still uses 3 characters.
										flag = 256;
										break;
									case 'C':
										flag = 170;
										break;
									case 'A':
										flag = 495;
										break;
									case 'N':
										flag = 0;
										break;
									}
								i = i + 3 - 1;
								break;
							}
						
						// Each run stores the full current style, so paint can start from any
						// single run.
						this.styleRuns[runIndex][2] = flag;
						this.styleRuns[runIndex][3] = color;
						this.styleRuns[runIndex][4] = shadow;
					} else
					{
						linesBuffer.append(text.charAt(i));
						// Wrapping is done one character at a time, with no word breaks. The
						// character that overflows is taken back out and i is stepped back, so
						// that character starts the next line.
						if (GameUtil.stringWidth(linesBuffer.toString()) > this.currentWidth)
							{
								linesBuffer.setLength(linesBuffer.length() - 1);
								i--;
								linesVector.addElement(linesBuffer.toString());
								linesBuffer.setLength(0);
							}
					}
				// The last character adds whatever is still in the buffer as the final line. Empty
				// text produces no lines at all.
				if (i == length - 1)
					linesVector.addElement(linesBuffer.toString());
				int totalHeight;
				// text too tall: restart with room for the scroll bar
				if ((this.mode == 0) && (!this.truncated)
						&& ((this.formatFlags & 4) == 0)
						&& (((totalHeight = linesVector.size() * this.lineSpacing) > this.boxHeight)
								|| ((totalHeight == this.boxHeight) && (i < length - 1))))
					{
						// Only one restart happens. The width loses 5 px for the bar, and i = -1
						// becomes 0 after the increment below. The style runs are parsed again.
						this.truncated = true;
						this.styleRuns = new int[0][];
						flag = 0;
						color = this.textColor;
						shadow = this.shadowColor;
						ScrollText.reachedEnd = false;
						i = -1;
						this.currentWidth = (this.maxWidth - 5);
						linesVector.removeAllElements();
						linesBuffer.setLength(0);
					}
				i++;
		}
		this.lines = new String[linesVector.size()];
		linesVector.copyInto(this.lines);

		// contentHeight is the total scrollable height; update and the scroll bar measure
		// scrollPos against it.
		this.contentHeight = (this.lines.length * this.lineSpacing);

		// Flag 1 shrinks the box to the widest line, plus 5 px when a scroll bar is needed.
		if ((this.formatFlags & 1) != 0)
			{
				this.currentWidth = 0;
				for (int i = 0; i < this.lines.length; i++)
					{
						int lineWidth;
						if ((lineWidth = GameUtil.stringWidth(this.lines[i])) > this.currentWidth)
							this.currentWidth = lineWidth;
					}
				this.textWidth = this.currentWidth;
				if (this.truncated)
					this.textWidth += 5;
			} else
			this.textWidth = this.maxWidth;
		if ((this.formatFlags & 4) != 0)
			{
				this.viewHeight = this.contentHeight;
				this.pageStep = this.contentHeight;
			} else
			{
				// pageStep rounds boxHeight down to whole lines; for example, 60 / 14 * 14 = 56.
				this.pageStep = (this.boxHeight / this.lineSpacing * this.lineSpacing);
				if ((this.formatFlags & 2) != 0)
					this.viewHeight = (this.contentHeight <= this.boxHeight ? this.contentHeight
							: this.pageStep);
				else
					this.viewHeight = this.boxHeight;
			}
		// In mode 2, scrolling starts one view below the box, so the text rises into view from the
		// bottom.
		this.scrollPos = (this.mode == 2 ? -this.viewHeight : 0);

		GameUtil.setFont(savedSize);
	}

	public final void clear()
	{
		if (this.lines != null)
			{
				this.styleRuns = new int[0][];
				this.lines = null;
			}
	}

	public final void paint(Graphics g, int x, int y)
	{
		// The background covers textWidth, which includes the bar area, but the clip uses
		// currentWidth, so text stops short of the bar.
		GameUtil.fillRect(g, x, y, textWidth, viewHeight, fillMode);

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, this.currentWidth, this.viewHeight);

		int style;
		int firstLine;
		int lineY;
		if ((this.mode != 2) || (this.scrollPos >= 0))
			{
				firstLine = this.scrollPos / this.lineSpacing;
				lineY = -this.scrollPos % this.lineSpacing;
			} else
			{
				firstLine = 0;
				lineY = -this.scrollPos;
			}

		// Mode 1 draws only pageStep pixels, so a partly visible line at the bottom of the box is
		// left out.
		int visibleHeight = this.mode != 1 ? this.viewHeight : this.pageStep;

		int savedSize = GameUtil.font.getSize();
		GameUtil.setFont(this.fontId);
		style = 0;
		int color = this.textColor;
		int shadow = this.shadowColor;

		// find the style in effect before the first visible line
		int run;
		// Takes the style of the last run that starts on an earlier line. Runs on firstLine itself
		// are applied in the drawing loop. If there is none, run ends at -1 and the increment
		// makes it 0.
		for (run = this.styleRuns.length - 1; run >= 0; run--)
			if (this.styleRuns[run][0] < firstLine)
				{
					style = this.styleRuns[run][2];
					color = this.styleRuns[run][3];
					shadow = this.styleRuns[run][4];
					break;
				}

		run++;

		for (int line = firstLine; (line < this.lines.length) && (lineY < visibleHeight); lineY += this.lineSpacing)
			{
				int charPos = 0;
				int drawX = x;
				// For every run on this line, the text up to the run's offset is drawn in the old
				// style, then the new style is taken and drawX moves past the drawn width.
				for (int next = run; next < this.styleRuns.length; next++)
					if (this.styleRuns[next][0] == line)
						{
							String str = this.lines[line].substring(charPos,
									this.styleRuns[next][1]);
							charPos = this.styleRuns[next][1];
							run = next;
							GameUtil.drawText(g, str, color, shadow, drawX, y + lineY,
									this.currentWidth, GameUtil.fontHeight, style,
									this.anchor);
							drawX += GameUtil.stringWidth(str);
							style = this.styleRuns[next][2];
							color = this.styleRuns[next][3];
							shadow = this.styleRuns[next][4];
						}

				// The rest of the line, after its last run, is drawn in whichever style is then in
				// effect.
				GameUtil
						.drawText(g, this.lines[line].substring(charPos,
								this.lines[line].length()), color, shadow, drawX, y + lineY,
								this.currentWidth, GameUtil.fontHeight, style, this.anchor);
				line++;
			}
		GameUtil.setFont(savedSize);
		// The caller's clip is restored before the scroll bar is drawn, because the bar lies
		// outside the text clip.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (this.truncated)
			{
				// scroll bar with arrows and thumb
				int barX = x + this.textWidth - 5;
				int barY = y + 5 - 1;
				int barHeight = this.viewHeight - 8;
				GameUtil.drawRect(g, barX, y, 5, 5, 1, this.borderColor);
				GameUtil.drawRect(g, barX, y + this.viewHeight - 5, 5, 5, 1,
						this.borderColor);
				GameUtil.drawRect(g, barX, barY, 5, barHeight, 1, this.borderColor);
				int thumbHeight;
				// The thumb height is the track height scaled by view/content, with a minimum of
				// 1. For example, a bar of 52 px, view 60 and content 120 give 50 * 60 / 120 = 25.
				if ((thumbHeight = (barHeight - 2) * this.viewHeight / this.contentHeight) < 1)
					thumbHeight = 1;
				// The thumb position follows scrollPos as a share of the maximum scroll.
				// Continuing the example, scrollPos 30 of 60 gives (50 - 25) * 30 / 60 + 1 = 13.
				int thumbY = (barHeight - 2 - thumbHeight) * this.scrollPos
						/ (this.contentHeight - this.viewHeight) + 1;

				// These single pixels draw the small arrow marks inside the top and bottom boxes.
				GameUtil.fillRect(g, barX + 2, y + 1, 1, 1, this.thumbColor);
				GameUtil.fillRect(g, barX + 1, y + 2, 1, 1, this.thumbColor);
				GameUtil.fillRect(g, barX + 3, y + 2, 1, 1, this.thumbColor);
				GameUtil.fillRect(g, barX + 2, y + this.viewHeight - 2, 1, 1,
						this.thumbColor);
				GameUtil.fillRect(g, barX + 1, y + this.viewHeight - 3, 1, 1,
						this.thumbColor);
				GameUtil.fillRect(g, barX + 3, y + this.viewHeight - 3, 1, 1,
						this.thumbColor);
				GameUtil.fillRect(g, barX + 1, barY + thumbY, 3, thumbHeight, this.thumbColor);
			}
	}

	public final void paintAligned(Graphics g, int x,
			int y, int width, int height, int ignored)
	{
		// The last parameter is ignored; the position is aligned using textWidth and viewHeight.
		paint(
				g,
				GameUtil.alignX(this.textWidth, x, width, 3),
				GameUtil.alignY(this.viewHeight, y, height, 3));
	}

	public final boolean update()
	{
		// Returns true when there is no text, so a caller can treat it as already finished.
		if ((this.lines == null) || (this.lines.length == 0))
			return true;
		switch (this.mode)
			{
			case 0:
				// On a press of mask 134217728, the pointer y and scrollPos are recorded. While it
				// is held, the text follows the pointer: dragging up by 20 px scrolls down by 20.
				if (Engine.isKeyPressed(134217728))
					{
						this.dragAnchor = Engine.pointerY;
						this.savedScrollPos = this.scrollPos;
					} else if (Engine.isKeyHeld(134217728))
					{
						this.scrollPos = (-Engine.pointerY + this.dragAnchor + this.savedScrollPos); 
					}
				// A press always moves once. A held key repeats only after more than 5 updates of
				// holding. Only the first matching key acts in each update.
				if (((this.holdCount > 5) && (Engine.isKeyHeld(this.keyCodes[0])))
						|| (Engine.isKeyPressed(this.keyCodes[0])))
					this.scrollPos -= this.lineSpacing;
				else if (((this.holdCount > 5)
						&& (Engine.isKeyHeld(this.keyCodes[1])) || (Engine
						.isKeyPressed(this.keyCodes[1]))))
					this.scrollPos += this.lineSpacing;
				else if (((this.holdCount > 5)
						&& (Engine.isKeyHeld(this.keyCodes[2])) || (Engine
						.isKeyPressed(this.keyCodes[2]))))
					this.scrollPos -= this.pageStep;
				else if (((this.holdCount > 5)
						&& (Engine.isKeyHeld(this.keyCodes[3])) || (Engine
						.isKeyPressed(this.keyCodes[3]))))
					{
						// Page-down at the bottom returns true instead of scrolling.
						if (this.scrollPos >= this.contentHeight
								- this.viewHeight)
							return true;
						this.scrollPos += this.pageStep;
					}
				if (Engine.isKeyHeld(this.keyCodes[0] | this.keyCodes[1]
						| this.keyCodes[2] | this.keyCodes[3]))
					this.holdCount++;
				else
					this.holdCount = 0;
				// Clamps scrollPos to the bottom and sets reachedEnd, unless the content already
				// fits at position 0. The top clamp comes next.
				if (this.scrollPos + this.viewHeight >= this.contentHeight)
					{
						if (this.scrollPos != 0)
							ScrollText.reachedEnd = true;
						this.scrollPos = (this.contentHeight - this.viewHeight);
					}
				if (this.scrollPos < 0)
					this.scrollPos = 0;
				break;
			case 1:
				// Mode 1 advances a page on a pointer press or page-down. It returns true once the
				// next page would start at or past contentHeight.
				if (Engine.isKeyPressed(0x8000000 | this.keyCodes[3]))
					{
						if (this.scrollPos + this.pageStep < this.contentHeight)
							this.scrollPos += this.pageStep;
						else
							return true;
					}
				break;

			case 2:
				// Mode 2 auto-scrolls scrollStep pixels per update, four times that while
				// keyCodes[1] is held, and pauses while keyCodes[0] or the pointer is held. After
				// passing the end it restarts below the view and returns true.
				if (!Engine.isKeyHeld(this.keyCodes[0] | 0x8000000))
					if (Engine.isKeyHeld(this.keyCodes[1]))
						this.scrollPos += this.scrollStep << 2;
					else
						this.scrollPos += this.scrollStep;
				if (this.scrollPos >= this.contentHeight)
					{
						this.scrollPos = -this.viewHeight;
						return true;
					}

			}
		return false;
	}
}
