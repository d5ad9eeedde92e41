import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text of a local form: a label, or a link when it has a target. The text is wrapped into
 * lines (wrapText), measured (measure), and painted into Browser.offscreenGraphics. A focusable
 * one reports a press to its listener (EditorForm sends the link then); without a listener a
 * link sends its own request.
 */
final class LinkItem extends Element
{
	/** The target address, or null / "" for a plain label. */
	String link;

	/** The whole text. */
	String text;

	/** The text broken into lines by wrapText. */
	Vector lines;

	Font font;
	Image icon;
	boolean underline;
	boolean bold;

	/** Text colour (0xRRGGBB). */
	int color;

	/** Width the text is wrapped to; 0 = the rest of the screen. */
	private int wrapWidth;

	/** Height given at construction; 0 = as high as the lines. */
	private int minHeight;

	/** Receives event 0 when the (focusable) item is pressed, or null. */
	ItemListener listener;

	LinkItem(int x, int y, int width, int height, Font font, Container parent, String link, String text, Image icon, boolean underline, boolean bold)
	{
		reset();
		this.parent = parent;
		this.link = link;
		this.text = (text == null) ? "" : text;
		this.icon = icon;
		this.bold = bold;
		this.font = (font != null) ? font : Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.underline = underline || (link != null && link.length() > 0);
		this.color = (link != null && link.length() > 0) ? 0x0000FF : 0x000000;
		this.wrapWidth = width;
		this.minHeight = height;
		this.lines = new Vector();
		this.lines.addElement(this.text);
		focusMode = 0;
		setBounds(x, y, width > 0 ? width : 1, height > 0 ? height : this.font.getHeight());
		size = this.text.length();
	}

	void setColor(int color)
	{
		this.color = color;
	}

	String getText()
	{
		return text;
	}

	/** Breaks the text into lines that fit the wrap width (at spaces, else inside a word). */
	void wrapText()
	{
		int iconWidth = (icon != null) ? icon.getWidth() + 2 : 0;
		int max = wrapWidth;
		if (max <= 0)
		{
			int screenWidth = 176;
			try
			{
				screenWidth = THJava.instance.getCanvas().screenWidth;
			}
			catch (Exception ignored)
			{
			}
			max = screenWidth - left - 4;
		}
		max -= iconWidth;
		if (max < font.charWidth('W'))
			max = font.charWidth('W');
		lines = new Vector();
		int start = 0;
		int length = text.length();
		while (start < length)
		{
			int newline = text.indexOf('\n', start);
			int end = (newline < 0) ? length : newline;
			// The longest part of start..end that fits, cut at the last space when there is one.
			int cut = end;
			while (cut > start && font.substringWidth(text, start, cut - start) > max)
				cut--;
			if (cut < end)
			{
				int space = text.lastIndexOf(' ', cut);
				if (space > start)
					cut = space;
				else if (cut == start)
					cut = start + 1;
			}
			lines.addElement(text.substring(start, cut));
			start = cut;
			if (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n'))
				start++;
		}
		if (lines.size() == 0)
			lines.addElement("");
	}

	/** Sets the bounds to the wrapped lines: as wide as the widest line, one font line each. */
	void measure()
	{
		int width = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			int w = font.stringWidth((String)lines.elementAt(i));
			if (w > width)
				width = w;
		}
		int height = lines.size() * font.getHeight();
		if (icon != null)
		{
			width += icon.getWidth() + 2;
			if (icon.getHeight() > height)
				height = icon.getHeight();
		}
		if (minHeight > height)
			height = minHeight;
		setBounds(left, top, width > 0 ? width : 1, height);
	}

	void paint()
	{
		Graphics g = Browser.offscreenGraphics;
		if (g == null || parent == null)
			return;
		int x = left - parent.getX();
		int y = top - parent.getY();
		int saved = g.getColor();
		if (icon != null)
		{
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
			x += icon.getWidth() + 2;
		}
		boolean focused = focusMode == 1 && BrowserCanvas.focusedItem == this;
		if (focused)
		{
			g.setColor(0xB5D5FF);
			g.fillRect(left - parent.getX(), y, getWidth(), getHeight());
		}
		g.setFont(font);
		g.setColor(color);
		int lineHeight = font.getHeight();
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String)lines.elementAt(i);
			g.drawString(line, x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			if (underline)
			{
				int w = font.stringWidth(line);
				g.drawLine(x, y + (i + 1) * lineHeight - 1, x + w - 1, y + (i + 1) * lineHeight - 1);
			}
		}
		g.setColor(saved);
	}

	boolean handleClick(int x, int y)
	{
		if (!contains(x, y) || focusMode == 0)
			return false;
		if (listener != null)
		{
			listener.itemEvent(this, 0);
			return true;
		}
		if (link != null && link.length() > 0 && !Request.busy)
		{
			ImageItem.drawSelection(Browser.offscreenGraphics, left - parent.getX() - 1, top - parent.getY() - 1, getWidth() + 2, getHeight() + 2);
			Request.busy = true;
			THJava.sendWithPrefix(Request.goCommand(link), 0);
		}
		return true;
	}
}
