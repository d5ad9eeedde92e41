import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The font of the page texts: a device font of one size whose style changes with the text it
 * draws. The style bits are those of the page stream and of the device font: 1 bold, 2 italic,
 * 4 underlined. Positions given to draw and drawText are baselines.
 */
final class PageFont
{
	/** Rows above the top and below the bottom of a line that the glyphs may reach (italics). */
	int padTop;
	int padBottom;

	/** Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE. */
	private final int size;
	private int style;
	private Font font;

	PageFont(int size)
	{
		this.size = size;
		this.style = Font.STYLE_PLAIN;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
		padTop = 1;
		padBottom = 2;
	}

	/** Sets the style of what is measured and drawn next (bits: 1 bold, 2 italic, 4 underlined). */
	final void setStyle(int style)
	{
		style &= (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED);
		if (style == this.style)
			return;
		this.style = style;
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
	}

	/** The device font of the current style. */
	final Font getFont()
	{
		return font;
	}

	/** Rows from the top of a line to its baseline. */
	final int getAscent()
	{
		return font.getBaselinePosition();
	}

	/** Offset of the baseline below the top of a line: add it to a top to draw there. */
	final int getBaseline()
	{
		return font.getBaselinePosition();
	}

	final int getHeight()
	{
		return font.getHeight();
	}

	final int charWidth(char c)
	{
		return font.charWidth(c);
	}

	final int stringWidth(String text)
	{
		return (text == null) ? 0 : font.stringWidth(text);
	}

	/** Width of a page text (UTF-8 bytes); the text ends at its first 0 byte, if any. */
	final int textWidth(byte[] data)
	{
		return stringWidth(visible(data));
	}

	/** Draws a text with its baseline at y. */
	final void draw(Graphics g, String text, int x, int y)
	{
		if (text == null || g == null)
			return;
		g.setFont(font);
		g.drawString(text, x, y, Graphics.BASELINE | Graphics.LEFT);
	}

	/** Draws a page text (UTF-8 bytes, up to its first 0 byte) with its baseline at y. */
	final void drawText(Graphics g, byte[] data, int x, int y)
	{
		draw(g, visible(data), x, y);
	}

	/** The shown part of a page text: the bytes before the first 0 (a choice text keeps its options after it). */
	private static String visible(byte[] data)
	{
		if (data == null)
			return "";
		int end = 0;
		while (end < data.length && data[end] != 0)
			end++;
		if (end == data.length)
			return TextUtil.decode(data);
		byte[] shown = new byte[end];
		System.arraycopy(data, 0, shown, 0, end);
		return TextUtil.decode(shown);
	}
}
