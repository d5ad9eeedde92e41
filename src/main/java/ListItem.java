import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A row of a list page (BookmarkView): a bookmark, a folder, a history or most-visited page.
 * Pressing it opens its page, or opens and closes a folder; in move mode it is the place the
 * moved bookmark goes to.
 */
final class ListItem extends Element
{
	/** kind: a bookmark, a folder, a history page, a most visited page, the empty-list row. */
	static final int BOOKMARK = 0;
	static final int FOLDER = 1;
	static final int HISTORY = 2;
	static final int FREQUENT = 3;
	static final int EMPTY = 5;

	/** The row in focus on the list on screen, or null. */
	static ListItem selected;

	int kind;

	/** Text shown: the title, or the folder's name. */
	String label;

	/** Address of the page ("" for a folder). */
	String url;

	/** Folder of the bookmark, or the folder's own name for a folder row. */
	String folder;

	/** Names the row across rebuilds of the list (folders open by it, see BookmarkView.expandedKey). */
	String key;

	/** The stored entry the row shows, or null. */
	Bookmark entry;

	/** Space before the text (bookmarks of an open folder). */
	int indent;

	ListItem(int x, int y, int width, int height, int kind, Bookmark entry, Container parent)
	{
		reset();
		this.kind = kind;
		this.entry = entry;
		if (entry != null)
		{
			url = (entry.url == null) ? "" : entry.url;
			folder = (entry.folder == null) ? "" : entry.folder;
			if (kind == FOLDER)
				label = (entry.folder != null && entry.folder.length() > 0) ? entry.folder : entry.title;
			else
				label = (entry.title != null && entry.title.length() > 0) ? entry.title : url;
		}
		else
		{
			url = "";
			folder = "";
			label = Strings.get(214);
		}
		if (label == null)
			label = "";
		key = (kind == FOLDER) ? "F:" + label : kind + ":" + folder + "|" + url;
		this.parent = parent;
		focusMode = 1;
		setBounds(x, y, width, height);
	}

	String getText()
	{
		return label;
	}

	/** Opens the row (fire or a press on it). */
	boolean handleClick(int x, int y)
	{
		if (!contains(x, y))
			return false;
		selected = this;
		BookmarkView.activate(this);
		return true;
	}

	void paint()
	{
		Graphics g = Browser.offscreenGraphics;
		if (g == null || parent == null)
			return;
		int x = left - parent.getX();
		int y = top - parent.getY();
		int w = getWidth();
		int h = getHeight();
		int color = g.getColor();
		boolean moving = THJava.moveMode && THJava.movingItem != null && key.equals(THJava.movingItem.key);
		if (moving)
		{
			g.setColor(0xFFE8A0);
			g.fillRect(x, y, w, h);
		}
		else if (selected == this)
		{
			g.setColor(0xDDE6F8);
			g.fillRect(x, y, w, h);
		}
		PageFont font = BookmarkView.font();
		int textX = x + 4 + indent;
		if (kind == FOLDER)
		{
			// A folder: a small box with + (closed) or - (open).
			int box = Math.min(h - 4, 9);
			int boxY = y + ((h - box) >> 1);
			g.setColor(0xC08020);
			g.fillRect(textX, boxY, box, box);
			g.setColor(0xFFFFFF);
			int mid = box >> 1;
			g.drawLine(textX + 2, boxY + mid, textX + box - 3, boxY + mid);
			if (!key.equals(BookmarkView.expandedKey))
				g.drawLine(textX + mid, boxY + 2, textX + mid, boxY + box - 3);
			textX += box + 4;
		}
		font.setStyle((kind == FOLDER) ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
		String text = Clock.truncate(label, w - (textX - x) - 2, font, -1);
		g.setColor((kind == EMPTY) ? 0x808080 : ((kind == FOLDER) ? 0x000000 : 0x0000C0));
		font.draw(g, text, textX, y + ((h - font.getHeight()) >> 1) + font.getBaseline());
		font.setStyle(Font.STYLE_PLAIN);
		g.setColor(0xE0E0E0);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.setColor(color);
	}
}
