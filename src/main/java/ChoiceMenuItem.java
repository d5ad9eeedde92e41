import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A toggle of a local form: a check box followed by its label. The key (given as bytes) names
 * the toggle for the listener (getText), the label is what the user reads. A press flips the
 * box and, while the toggle takes presses (enabled), reports event 0 to the listener.
 */
final class ChoiceMenuItem extends Element
{
	/** The key the listener tells the toggles apart by ("https", "split", ...). */
	byte[] key;

	/** The label drawn right of the box. */
	String label;

	/** State of the box. */
	boolean checked;

	/** True while the toggle takes presses and reports them. */
	boolean enabled;

	/** Size of the box. */
	private int boxWidth;
	private int boxHeight;

	Font font;

	/** Receives event 0 for every press, or null. */
	ItemListener listener;

	ChoiceMenuItem(int x, int y, int boxWidth, int boxHeight, byte[] key, boolean checked, Container parent, boolean enabled, String label, byte focusable)
	{
		reset();
		this.key = key;
		this.checked = checked;
		this.parent = parent;
		this.enabled = enabled;
		this.label = (label == null) ? "" : label;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		focusMode = (byte)(focusable != 0 ? 1 : 0);
		int width = boxWidth + 4 + font.stringWidth(this.label);
		int height = Math.max(boxHeight, font.getHeight());
		setBounds(x, y, width, height);
		size = (key == null ? 0 : key.length) + this.label.length();
	}

	/** The key of the toggle. */
	String getText()
	{
		return (key == null) ? "" : new String(key);
	}

	/** Flips the box and reports the press. */
	void toggle()
	{
		if (!enabled)
			return;
		checked = !checked;
		if (parent != null)
		{
			parent.beginUpdate();
			invalidate();
			parent.endUpdate();
		}
		if (listener != null)
			listener.itemEvent(this, 0);
	}

	void paint()
	{
		Graphics g = Browser.offscreenGraphics;
		if (g == null || parent == null)
			return;
		int x = left - parent.getX();
		int y = top - parent.getY();
		int saved = g.getColor();
		int boxY = y + ((getHeight() - boxHeight) >> 1);
		boolean focused = focusMode == 1 && BrowserCanvas.focusedItem == this;
		g.setColor(0xFFFFFF);
		g.fillRect(x, boxY, boxWidth, boxHeight);
		g.setColor(focused ? 0x0000FF : (focusMode == 0 ? 0x808080 : 0x000000));
		g.drawRect(x, boxY, boxWidth - 1, boxHeight - 1);
		if (focused)
			g.drawRect(x + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
		if (checked)
		{
			// A tick: down from the left third, then up to the right edge.
			int x1 = x + 3;
			int y1 = boxY + boxHeight / 2;
			int x2 = x + boxWidth / 2 - 1;
			int y2 = boxY + boxHeight - 4;
			int x3 = x + boxWidth - 4;
			int y3 = boxY + 3;
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x2, y2, x3, y3);
			g.drawLine(x1, y1 - 1, x2, y2 - 1);
			g.drawLine(x2, y2 - 1, x3, y3 - 1);
		}
		g.setFont(font);
		g.setColor(focusMode == 0 ? 0x808080 : 0x000000);
		g.drawString(label, x + boxWidth + 4, y + ((getHeight() - font.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
		g.setColor(saved);
	}

	boolean handleClick(int x, int y)
	{
		if (!contains(x, y) || focusMode == 0)
			return false;
		toggle();
		return true;
	}
}
