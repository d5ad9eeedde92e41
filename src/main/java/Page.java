/**
 * A page as the server laid it out: its address, type, height and the tree of its elements.
 */
final class Page
{
	/** Address of the page. */
	String url;

	/** Title of the page (shown by the title bar). */
	String title;

	/** 0 web page, 1 list, 2 form. */
	byte type;

	/** Height of the content in pixels. */
	int height;

	/** The elements of the page. */
	Container root;

	/** Bytes of the stream the page came in. */
	long contentLength;

	Page()
	{
		url = "";
		title = "";
		root = new Container();
	}

	Page(String url, byte type, int width, int height)
	{
		this.url = url;
		this.title = "";
		this.type = type;
		this.height = height;
		root = new Container(0, 0, width, height, null);
	}

	void setHeight(int height)
	{
		this.height = height;
		if (root != null)
			root.setHeight(height);
	}

	/** Frees at least the given number of bytes by dropping data that can be rebuilt (images first). */
	void freeMemory(int bytes)
	{
		if (root != null)
			freeFrom(root, bytes);
	}

	private static int freeFrom(Container c, int bytes)
	{
		int freed = 0;
		// From the end, where the least seen elements are.
		for (int i = c.children.size() - 1; i >= 0 && freed < bytes; i--)
		{
			Element e = (Element)c.children.elementAt(i);
			if (e instanceof Container)
				freed += freeFrom((Container)e, bytes - freed);
			else
				freed += e.freeData();
		}
		return freed;
	}

	/** Called when the page is left: it stays in the cache, so only the view state goes. */
	void release()
	{
		InputField.focused = null;
		if (root != null)
		{
			root.scrollX = 0;
			root.scrollY = 0;
		}
	}

	/** Brings the height up to date with the elements (after changes of the tree). */
	void refresh()
	{
		if (root == null)
			return;
		int bottom = height - 1;
		for (int i = 0; i < root.children.size(); i++)
		{
			Element e = (Element)root.children.elementAt(i);
			if (e.bottom > bottom)
				bottom = e.bottom;
		}
		if (bottom + 1 != height)
			setHeight(bottom + 1);
	}
}
