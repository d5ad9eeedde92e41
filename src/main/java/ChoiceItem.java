import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * A pop-up choice of a local form: it shows the selected option with an arrow. A press opens the
 * options as a list; choosing one selects it (select) and reports event 0 to the listener, which
 * reads selectedIndex and, by id, knows which setting the choice edits.
 */
final class ChoiceItem extends Element implements CommandListener
{
	/** The options (Strings), in the order shown. */
	Vector options;

	/** Index of the selected option. */
	int selectedIndex;

	/** Tells the listener which choice this is. */
	byte id;

	/** For a choice of a web page: the field number the server gave it. */
	int fieldId;

	/** False when the choice only shows its value. */
	boolean enabled;

	Font font;

	/** Receives event 0 after a selection, or null. */
	ItemListener listener;

	/** The list shown while the user chooses, or null. */
	private List popup;
	private Command backCommand;

	ChoiceItem(int x, int y, int width, int height, Vector options, int selectedIndex, Container parent, boolean enabled)
	{
		reset();
		this.options = (options == null) ? new Vector() : options;
		this.selectedIndex = selectedIndex;
		this.parent = parent;
		this.enabled = enabled;
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		focusMode = 1;
		if (height <= 0)
			height = font.getHeight() + 2;
		if (width <= 0)
			width = height * 3;
		setBounds(x, y, width, height);
	}

	/** The selected option, or "" when there is none. */
	String getText()
	{
		if (selectedIndex < 0 || selectedIndex >= options.size())
			return "";
		return (String)options.elementAt(selectedIndex);
	}

	/** Selects an option, repaints and reports it. */
	void select(int index)
	{
		if (index < 0 || index >= options.size())
			return;
		selectedIndex = index;
		if (parent != null)
		{
			parent.beginUpdate();
			invalidate();
			parent.endUpdate();
		}
		if (listener != null)
			listener.itemEvent(this, 0);
	}

	/** Shows the options as a list over the canvas. */
	void open()
	{
		if (options.size() == 0 || THJava.instance == null)
			return;
		String[] items = new String[options.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = (String)options.elementAt(i);
		popup = new List("", List.IMPLICIT, items, null);
		if (selectedIndex >= 0 && selectedIndex < items.length)
			popup.setSelectedIndex(selectedIndex, true);
		backCommand = new Command(Strings.get(20), Command.BACK, 1);
		popup.addCommand(backCommand);
		popup.setCommandListener(this);
		Display.getDisplay(THJava.instance).setCurrent(popup);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (d != popup)
			return;
		int index = (c == List.SELECT_COMMAND) ? popup.getSelectedIndex() : -1;
		popup = null;
		// Back to the canvas first, so the repaint of the selection shows there.
		new DisplayRunner().run();
		if (index >= 0)
			select(index);
		THJava.repaintCanvas();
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
		int saved = g.getColor();
		boolean focused = focusMode == 1 && BrowserCanvas.focusedItem == this;
		boolean active = focusMode == 1 && enabled;
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(focused ? 0x0000FF : (active ? 0x404040 : 0xA0A0A0));
		g.drawRect(x, y, w - 1, h - 1);
		if (focused)
			g.drawRect(x + 1, y + 1, w - 3, h - 3);
		// The arrow box at the right end, as wide as the item is high.
		int arrow = h;
		g.setColor(active ? 0xD0D0D0 : 0xE8E8E8);
		g.fillRect(x + w - arrow, y + 1, arrow - 1, h - 2);
		g.setColor(active ? 0x000000 : 0x808080);
		int cx = x + w - arrow / 2 - 1;
		int cy = y + h / 2 - 1;
		int r = Math.max(2, arrow / 4);
		g.fillTriangle(cx - r, cy - r / 2, cx + r, cy - r / 2, cx, cy + r / 2 + 1);
		g.setFont(font);
		Browser.saveClip();
		g.clipRect(x + 1, y + 1, w - arrow - 2, h - 2);
		g.drawString(getText(), x + 3, y + ((h - font.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
		Browser.restoreClip();
		g.setColor(saved);
	}

	boolean handleClick(int x, int y)
	{
		if (!contains(x, y) || focusMode == 0)
			return false;
		if (enabled)
			open();
		return true;
	}
}
