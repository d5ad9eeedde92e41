import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A button. On a local form (EditorForm) it shows a label and reports a press to its listener.
 * On a page it is a file-upload control: a press remembers it as FileBrowserTask.uploadButton,
 * together with the view it was pressed in, and opens the file browser in "select file to
 * upload" mode; when a file was chosen the browser writes the file name into the element shown
 * by fileNameButton (this button by default) and sends the file with the click on this element
 * (<mc,...><FN ...><FD ...>).
 */
final class Button extends Element
{
	/**
	 * The view a page element was pressed in: the scroll offsets of the canvas, its header
	 * (split view) mode, and the id the server gave the element.
	 */
	static final class View
	{
		int offsetX;
		int offsetY;
		int headerMode;
		int elementId;
	}

	/** The text shown (button label, or the name of the chosen file). */
	byte[] label;

	/** The element that shows the chosen file name; this button unless the page links another. */
	Button fileNameButton;

	/** Where a page element was pressed; filled at the press. */
	View view;

	/** Id of the element in its page (sent back with an upload). */
	int id;

	Font font;

	/** Receives event 0 when the button is pressed, or null (then it is an upload control). */
	ItemListener listener;

	/** Width and height given at construction (the least size of the button). */
	private int minWidth;
	private int minHeight;

	Button(int x, int y, int width, int height, byte[] label, Container parent)
	{
		reset();
		this.parent = parent;
		this.label = (label == null) ? new byte[0] : label;
		this.fileNameButton = this;
		this.view = new View();
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.minWidth = width;
		this.minHeight = height;
		focusMode = 1;
		setBounds(x, y, width > 0 ? width : 1, height > 0 ? height : 1);
		measure();
	}

	/** The label text (the bytes as EditorForm made them with String.getBytes()). */
	String getText()
	{
		return new String(label);
	}

	/** Sizes the button to its text (at least the size it was made with). */
	private void measure()
	{
		if (font == null)
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (label == null)
			label = new byte[0];
		int width = Math.max(minWidth, font.stringWidth(getText()) + 6);
		int height = Math.max(minHeight, font.getHeight() + 4);
		setBounds(left, top, width, height);
		size = label.length;
	}

	/** Brings the size up to date with the text and repaints the button. */
	void reload()
	{
		measure();
		if (parent != null && Browser.offscreenGraphics != null)
		{
			parent.beginUpdate();
			invalidate();
			parent.endUpdate();
		}
	}

	void paint()
	{
		Graphics g = Browser.offscreenGraphics;
		if (g == null || parent == null)
			return;
		if (font == null)
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int x = left - parent.getX();
		int y = top - parent.getY();
		int w = getWidth();
		int h = getHeight();
		int saved = g.getColor();
		boolean focused = focusMode == 1 && BrowserCanvas.focusedItem == this;
		g.setColor(focused ? 0xB5D5FF : 0xE0E0E0);
		g.fillRoundRect(x, y, w, h, 6, 6);
		g.setColor(focused ? 0x0000FF : (focusMode == 0 ? 0xA0A0A0 : 0x404040));
		g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
		g.setFont(font);
		g.setColor(focusMode == 0 ? 0x808080 : 0x000000);
		String text = getText();
		g.drawString(text, x + ((w - font.stringWidth(text)) >> 1), y + ((h - font.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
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
		// A page upload control: remember where it was pressed and let the user pick a file.
		if (!THJava.hasFileConnection || Request.busy)
			return true;
		BrowserCanvas canvas = THJava.instance.getCanvas();
		view.offsetX = canvas.scrollX;
		view.offsetY = canvas.scrollY;
		view.headerMode = canvas.viewMode;
		view.elementId = id;
		FileBrowserTask.uploadButton = this;
		FileBrowserTask.setCurrentPath("/");
		FileBrowserTask.startTask((byte)1);
		return true;
	}
}
