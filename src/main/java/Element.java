/**
 * A positioned item of a page: text, link, image, input field or a container of them.
 * Coordinates are page (content) coordinates; the geometry is kept as in Rect.
 */
abstract class Element
{
	short left;
	int top;
	short right;
	int bottom;

	/** The container holding this element, or null for a page root. */
	Container parent;

	/** Item type as the page stream gives it (TextItem: 3 command text, 4 choice text). */
	byte type;

	/** 0 not focusable, 1 focusable. */
	byte focusMode;

	/** Bytes of page data this element holds (for the memory bookkeeping). */
	int size;

	/** Clears the geometry and the state. */
	void reset()
	{
		left = 0;
		top = 0;
		right = -1;
		bottom = -1;
		parent = null;
		type = 0;
		focusMode = 0;
		size = 0;
	}

	/** Sets the bounds from position and size. */
	void setBounds(int x, int y, int width, int height)
	{
		left = (short)x;
		top = y;
		right = (short)(left + width - 1);
		bottom = top + height - 1;
	}

	/** Sets the width, keeping the left edge. */
	void setWidth(int width)
	{
		right = (short)(left + width - 1);
	}

	/** Sets the height, keeping the top edge. */
	void setHeight(int height)
	{
		bottom = top + height - 1;
	}

	int getWidth()
	{
		return right - left + 1;
	}

	int getHeight()
	{
		return bottom - top + 1;
	}

	/** Hit test in page coordinates. */
	boolean contains(int x, int y)
	{
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	/** The request text this element sends when pressed, or null; by default the one of its link container. */
	String getAction()
	{
		if (parent != null)
			return parent.getAction();
		return null;
	}

	/** The text this element shows (for copy), or null. */
	String getText()
	{
		return null;
	}

	/** Drops data that can be rebuilt (decoded images); returns the bytes freed. */
	int freeData()
	{
		return 0;
	}

	/** Repaints this element into the current drawing surface. */
	void invalidate()
	{
		if (Browser.offscreenGraphics == null || parent == null)
			return;
		try
		{
			paint();
		}
		catch (Exception ignored)
		{
		}
	}

	/** Draws into Browser.offscreenGraphics at (left - parent.getX(), top - parent.getY()). */
	abstract void paint();

	/** Handles a press at the given page coordinates; true when it was consumed. */
	boolean handleClick(int x, int y)
	{
		return false;
	}
}
