import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The bar above the page with its title (or address). It lies in the page's first rows and
 * scrolls away with the page: it is drawn to end at BrowserCanvas.contentTop.
 */
final class TitleBar
{
	static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/** Height of the bar in pixels. */
	static int height = font.getHeight() + 6;

	private final int width;

	TitleBar(int width)
	{
		this.width = width;
	}

	final void paint(Graphics g)
	{
		int y = BrowserCanvas.contentTop - height;
		if (y + height <= 0)
			return;
		g.setColor(0x203C78);
		g.fillRect(0, y, width, height);
		g.setColor(0x6080C0);
		g.drawLine(0, y + height - 1, width, y + height - 1);
		String text = "";
		Page page = Browser.currentPage;
		if (page != null)
			text = (page.title != null && page.title.length() > 0) ? page.title : page.url;
		if (text == null)
			text = "";
		// Cut to the width, ending in "..".
		if (font.stringWidth(text) > width - 6)
		{
			while (text.length() > 0 && font.stringWidth(text + "..") > width - 6)
				text = text.substring(0, text.length() - 1);
			text = text + "..";
		}
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(text, 3, y + 3, Graphics.TOP | Graphics.LEFT);
	}
}
