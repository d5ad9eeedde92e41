/**
 * The page of a local form (EditorForm): while the form is shown, its layout is the current page
 * and its items are children of the layout's root (the panel). The page it replaced and the
 * canvas holders of that page are kept here until the form closes. model holds the bookmark the
 * form edits (name and address fields write into it).
 */
final class Form
{
	/** The form's own page (type 2). */
	Page layout;

	/** What the form edits: a bookmark, a folder (title) or the request of a command text. */
	Bookmark model;

	/** The page on screen when the form was opened. */
	Page previousScreen;

	/** The canvas's focus and pointer holders of the previous page, parked while the form is shown. */
	Holder savedFocusHolder;
	Holder savedPressHolder;

	Form(int width, int height)
	{
		previousScreen = Browser.currentPage;
		layout = new Page(previousScreen != null && previousScreen.url != null ? previousScreen.url : "", (byte)2, width, height);
		if (EditorForm.mode == 0)
			layout.title = Strings.get(31);
		savedFocusHolder = BrowserCanvas.focusHolder;
		savedPressHolder = BrowserCanvas.pressHolder;
		if (savedFocusHolder != null)
			savedFocusHolder.owner = this;
		if (savedPressHolder != null)
			savedPressHolder.owner = this;
		BrowserCanvas.focusHolder = null;
		BrowserCanvas.pressHolder = null;
		model = createModel();
	}

	/**
	 * The bookmark the form starts with. Folder forms (4, 5) start with an empty name; in
	 * bookmark mode the selected entry is edited; otherwise the page on screen is the one to
	 * bookmark (or, for a command text, the one it belongs to).
	 */
	private Bookmark createModel()
	{
		Bookmark bookmark = new Bookmark();
		bookmark.type = Bookmark.BOOKMARK;
		bookmark.folder = "";
		bookmark.lastSeen = Clock.now();
		int mode = EditorForm.mode;
		if (mode == 4 || mode == 5)
		{
			bookmark.title = "";
			bookmark.url = "";
			return bookmark;
		}
		if (THJava.bookmarkMode && ListItem.selected != null)
		{
			Bookmark stored = null;
			if (Browser.store != null && Browser.store.bookmarks != null)
				stored = BookmarkView.find(Browser.store.bookmarks, ListItem.selected.url, ListItem.selected.folder);
			if (stored != null && stored.type != Bookmark.FOLDER)
			{
				bookmark = stored.copy();
			}
			else
			{
				bookmark.url = ListItem.selected.url;
				bookmark.title = ListItem.selected.label;
				bookmark.folder = ListItem.selected.folder;
			}
		}
		else if (previousScreen != null)
		{
			bookmark.url = previousScreen.url;
			bookmark.title = previousScreen.title;
			if (bookmark.title == null || bookmark.title.length() == 0)
				bookmark.title = previousScreen.url;
		}
		if (mode == 3 && THJava.currentPageObject != null && THJava.currentPageObject.data != null)
		{
			// A command text names what it asks for; it becomes the name of the entry.
			String text = TextUtil.decode(THJava.currentPageObject.data);
			if (text.length() > 0)
				bookmark.title = text;
		}
		if (bookmark.url == null)
			bookmark.url = "";
		if (bookmark.title == null)
			bookmark.title = "";
		return bookmark;
	}

	/** The container the form's items go into. */
	Container getPanel()
	{
		return (layout == null) ? null : layout.root;
	}

	/** Adds an item to the panel; the page grows to hold it. */
	void add(Element item)
	{
		Container panel = getPanel();
		if (panel == null || item == null)
			return;
		panel.add(item);
		if (item.bottom + 1 > layout.height)
			layout.setHeight(item.bottom + 1);
	}
}
