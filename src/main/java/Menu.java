import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu drawn over the canvas: items with a command code, an optional shortcut key, an
 * optional submenu, or a bookmark. Keys move the selection; choosing an item closes the menu and
 * runs its command through THJava.handleCommand.
 */
final class Menu
{
	static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Items: {label, Integer command, Character shortcut or null, Menu submenu, Bookmark, Integer index}. */
	private final Vector items;
	private int x, y, width;
	private boolean popup, compact;
	private int selected, first;
	/** The submenu opened from this menu, or null. */
	private Menu child;
	/** Where the menu was last drawn. */
	private int drawX, drawY, rowHeight;

	Menu(int count, int x, int y, boolean submenu)
	{
		items = new Vector((count > 0) ? count : 8);
		this.x = x;
		this.y = y;
	}

	/** A pop-up menu anchored at an element (the page font is the one the page uses). */
	Menu(int count, int x, int y, PageFont pageFont)
	{
		this(count, x, y, false);
	}

	final void addItem(int command, String label, int index, Menu submenu)
	{
		add(index, new Object[] {label, new Integer(command), null, submenu, null, null});
	}

	final void addShortcutItem(int command, String label, char key, int index, Menu submenu)
	{
		add(index, new Object[] {label, new Integer(command), new Character(key), submenu, null, null});
	}

	/** An item opening the list of typed addresses (command 138); selection is the one last chosen. */
	final void addListItem(String label, int index, int selection)
	{
		addItem(138, label, index, null);
	}

	/** An item for a bookmark: choosing it opens its address (or picks the entry for command 147). */
	final void addBookmark(int command, Bookmark bookmark, int index)
	{
		add(items.size(), new Object[] {bookmark.title, new Integer(command), null, null, bookmark, new Integer(index)});
	}

	private void add(int index, Object[] item)
	{
		if (item[0] == null)
			item[0] = "";
		if (index < 0 || index > items.size())
			index = items.size();
		items.insertElementAt(item, index);
	}

	final void setWidth(int width)
	{
		this.width = width;
	}

	final void setPopup()
	{
		popup = true;
	}

	final void setCompact()
	{
		compact = true;
	}

	final void select(int index)
	{
		if (index >= 0 && index < items.size())
			selected = index;
	}

	/** Fits the width to the labels when none was set. */
	final void finish()
	{
		if (width > 0)
			return;
		for (int i = 0; i < items.size(); i++)
		{
			Object[] item = (Object[])items.elementAt(i);
			width = Math.max(width, font.stringWidth((String)item[0]) + 30);
		}
	}

	/** Handles a game action or a key code; true when used. */
	final boolean handleKey(int action, int keyCode)
	{
		if (child != null)
		{
			if (action == Canvas.LEFT)
				child = null;
			else
				child.handleKey(action, keyCode);
			return true;
		}
		int count = items.size();
		if (count == 0)
			return false;
		if (keyCode > 0)
		{
			for (int i = 0; i < count; i++)
			{
				Character key = (Character)((Object[])items.elementAt(i))[2];
				if (key != null && key.charValue() == (char)keyCode)
				{
					selected = i;
					choose();
					return true;
				}
			}
		}
		if (action == Canvas.UP)
			selected = (selected + count - 1) % count;
		else if (action == Canvas.DOWN)
			selected = (selected + 1) % count;
		else if (action == Canvas.FIRE || (action == Canvas.RIGHT && ((Object[])items.elementAt(selected))[3] != null))
			choose();
		else
			return false;
		return true;
	}

	private void choose()
	{
		Object[] item = (Object[])items.elementAt(selected);
		if (item[3] != null)
		{
			child = (Menu)item[3];
			child.finish();
			child.x = drawX + 12;
			child.y = drawY + (selected - first) * rowHeight + rowHeight / 2;
			return;
		}
		int command = ((Integer)item[1]).intValue();
		Bookmark bookmark = (Bookmark)item[4];
		THJava main = THJava.instance;
		// Closes the menu the way the close softkey does, then runs the item.
		main.handleCommand(2);
		if (bookmark != null)
		{
			if (command == 147)
				Persistence.contextSelection = ((Integer)item[5]).intValue();
			else if (bookmark.url != null)
				THJava.sendWithPrefix(Request.goCommand(bookmark.url), 0);
		}
		// A folder item of "move to folder" names the folder the bookmark goes to.
		if (command == 131)
			Persistence.selectedFolder = (String)item[0];
		if (command >= 0)
			main.handleCommand(command);
	}

	/** Draws the menu (and its open submenu) inside a view of the given width and bottom. */
	final void paint(Graphics g, int viewWidth, int bottom)
	{
		int count = items.size();
		rowHeight = font.getHeight() + (compact ? 2 : 6);
		int w = Math.min((width > 0) ? width : viewWidth / 2, viewWidth);
		int rows = Math.min(count, Math.max(1, (bottom - 4) / rowHeight));
		int h = rows * rowHeight + 4;
		if (selected < first)
			first = selected;
		if (selected >= first + rows)
			first = selected - rows + 1;
		drawX = Math.max(0, Math.min(x, viewWidth - w));
		drawY = y;
		if (popup && drawY + h > bottom)
			drawY = y - h - 2;
		if (drawY + h > bottom)
			drawY = bottom - h;
		if (drawY < 0)
			drawY = 0;
		g.setColor(0x000000);
		g.drawRect(drawX, drawY, w - 1, h - 1);
		g.setColor(0xF4F4F4);
		g.fillRect(drawX + 1, drawY + 1, w - 2, h - 2);
		g.setFont(font);
		for (int i = first; i < first + rows; i++)
		{
			Object[] item = (Object[])items.elementAt(i);
			int rowY = drawY + 2 + (i - first) * rowHeight;
			if (i == selected)
			{
				g.setColor(0x3060C0);
				g.fillRect(drawX + 2, rowY, w - 4, rowHeight);
				g.setColor(0xFFFFFF);
			}
			else
				g.setColor(0x000000);
			int textY = rowY + (rowHeight - font.getHeight()) / 2;
			g.drawString((String)item[0], drawX + 5, textY, Graphics.TOP | Graphics.LEFT);
			if (item[3] != null)
				g.drawString(">", drawX + w - 5, textY, Graphics.TOP | Graphics.RIGHT);
			else if (item[2] != null)
				g.drawString(item[2].toString(), drawX + w - 5, textY, Graphics.TOP | Graphics.RIGHT);
		}
		if (child != null)
			child.paint(g, viewWidth, bottom);
	}
}
