import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of a page or of a local form (the bookmark picture and the info icon of EditorForm).
 * It paints itself into Browser.offscreenGraphics; a focusable one reports a press to its
 * listener, or sends the request of its link container.
 */
final class ImageItem extends Element
{
	/** The picture shown. */
	ImageSource source;

	/** Receives event 0 when the (focusable) image is pressed, or null. */
	ItemListener listener;

	ImageItem(int x, int y, ImageSource source, Container parent)
	{
		reset();
		this.source = source;
		this.parent = parent;
		int w = 0;
		int h = 0;
		if (source != null)
		{
			w = source.getWidth();
			h = source.getHeight();
			size = source.size();
		}
		setBounds(x, y, w, h);
	}

	/** Decodes an encoded image; null when the data is empty or cannot be decoded. */
	static Image decode(byte[] data)
	{
		if (data == null || data.length == 0)
			return null;
		try
		{
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception e)
		{
			return null;
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
	}

	/**
	 * Draws the feedback frame of a pressed item (screen coordinates of the graphics), shown
	 * until the next repaint.
	 */
	static void drawSelection(Graphics g, int x, int y, int w, int h)
	{
		if (g == null || w <= 0 || h <= 0)
			return;
		try
		{
			int color = g.getColor();
			g.setColor(0x0000FF);
			g.drawRect(x, y, w - 1, h - 1);
			if (w > 2 && h > 2)
				g.drawRect(x + 1, y + 1, w - 3, h - 3);
			g.setColor(color);
		}
		catch (Exception ignored)
		{
		}
	}

	int freeData()
	{
		if (source == null)
			return 0;
		return source.release();
	}

	void paint()
	{
		Graphics g = Browser.offscreenGraphics;
		if (g == null || parent == null || source == null)
			return;
		Image image = source.getImage();
		int x = left - parent.getX();
		int y = top - parent.getY();
		if (image != null)
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		if (focusMode == 1 && BrowserCanvas.focusedItem == this)
			drawSelection(g, x - 1, y - 1, getWidth() + 2, getHeight() + 2);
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
		String action = getAction();
		if (action == null || Request.busy)
			return action != null;
		Request.busy = true;
		THJava.sendText(action);
		return true;
	}
}
