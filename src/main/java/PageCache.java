import java.util.Vector;

/**
 * The pages of the session history kept on the client, so back and forward can be served
 * without the server. Each entry holds a page, its history index, its images and form fields
 * and the view (scroll and cursor) it was left with.
 */
final class PageCache
{
	/** Most pages kept. */
	static int capacity = 5;

	/** The entries, in no particular order. */
	private static Vector entries = new Vector();

	/**
	 * Index of the entry on screen (or of the page a list covers); while an entry is pending it
	 * packs pageState (high 16 bits) and pageSubState (low 16 bits); -2 after a pending switch.
	 */
	static int currentIndex = -1;

	/** A page that arrived while a list or form covered the view: shown on the next switch. */
	static PageCache pending;

	/** True while the cache is in use: every request tells the server the history position. */
	static boolean active;

	/** Images and form fields of the page (the canvas's pageImages / pageForms). */
	Vector images;
	Vector forms;

	private Page page;
	private int index;
	private int scrollX;
	private int scrollY;
	private int cursorX;
	private int cursorY;

	PageCache()
	{
		index = -1;
	}

	PageCache(Page page, int index)
	{
		this.page = page;
		this.index = index;
	}

	/** The entry of the given history index, or null. */
	static PageCache get(int index)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			PageCache entry = (PageCache)entries.elementAt(i);
			if (entry.index == index)
				return entry;
		}
		return null;
	}

	/**
	 * Keeps a page that the server sent for the given history index. A new page (not from back
	 * or forward) ends the history there, so the entries after it go.
	 */
	static void put(PageCache entry, boolean newPage)
	{
		for (int i = entries.size() - 1; i >= 0; i--)
		{
			PageCache old = (PageCache)entries.elementAt(i);
			if (old.index == entry.index || (newPage && old.index > entry.index) || old == entry)
				entries.removeElementAt(i);
		}
		entries.addElement(entry);
		truncate(entry.index);
		active = true;
	}

	/** Keeps at most capacity entries, dropping the ones farthest from the given index. */
	static void truncate(int index)
	{
		while (entries.size() > capacity)
		{
			int far = 0;
			int farDistance = -1;
			for (int i = 0; i < entries.size(); i++)
			{
				int distance = Math.abs(((PageCache)entries.elementAt(i)).index - index);
				if (distance > farDistance)
				{
					far = i;
					farDistance = distance;
				}
			}
			entries.removeElementAt(far);
		}
	}

	/** Drops entries under low memory: -1 keeps only the page on screen, n keeps n entries. */
	static void trim(int keep)
	{
		if (keep < 0)
		{
			for (int i = entries.size() - 1; i >= 0; i--)
			{
				PageCache entry = (PageCache)entries.elementAt(i);
				if (entry.page != Browser.currentPage)
					entries.removeElementAt(i);
			}
		}
		else
		{
			int saved = capacity;
			capacity = keep;
			truncate(THJava.currentPageIndex);
			capacity = saved;
		}
		if (entries.size() == 0)
			active = false;
	}

	/** Empties the cache (a new session). */
	static void clear()
	{
		entries.removeAllElements();
		pending = null;
		active = false;
		currentIndex = -1;
	}

	/** True when a list covers a page that Back can show from here: the current entry or the pending one. */
	static boolean hasCoveredPage()
	{
		return (currentIndex >= 0 && get(currentIndex) != null) || (pending != null);
	}

	/** The entry waiting to be shown, or null. */
	static PageCache peek()
	{
		return pending;
	}

	static void clearPending()
	{
		pending = null;
	}

	/** Number of entries. */
	static int count()
	{
		return entries.size();
	}

	Page getPage()
	{
		return page;
	}

	void setPage(Page page, int index)
	{
		this.page = page;
		this.index = index;
		scrollX = 0;
		scrollY = 0;
		cursorX = 0;
		cursorY = 0;
	}

	int getIndex()
	{
		return index;
	}

	void setScroll(int x, int y)
	{
		scrollX = x;
		scrollY = y;
	}

	void setCursor(int x, int y)
	{
		cursorX = x;
		cursorY = y;
	}

	int getScrollX()
	{
		return scrollX;
	}

	int getScrollY()
	{
		return scrollY;
	}

	int getCursorX()
	{
		return cursorX;
	}

	int getCursorY()
	{
		return cursorY;
	}
}
