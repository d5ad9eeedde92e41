import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The list pages of bookmark mode: the bookmarks with their folders (mode 2), the history
 * (mode 0) and the most visited pages (mode 1). A list page is a Page of type 1 whose root (view)
 * holds the address field and one ListItem per row; the canvas shows and focuses it like any
 * page. The view is built again when dirty is set or another folder is opened.
 */
final class BookmarkView
{
	/** The list on screen in bookmark mode, or null. */
	static BookmarkView current;

	/** Set when the lists changed: the list on screen is built again before it is painted. */
	static boolean dirty;

	/** Set when the most visited list has to be put in order again. */
	static boolean needsSort;

	/** Key of the open folder (ListItem.key), "" for none. */
	static String expandedKey = "";

	/** In move mode: the bookmark moved and the one whose place it takes (command 143). */
	static Bookmark moveSource;
	static Bookmark moveTarget;

	/** The address field at the top of the list (the address editor writes into it). */
	static InputField addressField;

	/** Line shown above the list (the bookmark being moved), "" for none. */
	static String statusLabel = "";

	/** 0 history, 1 most visited, 2 bookmarks. */
	int mode;

	/** The root of the list page. */
	ListRoot view;

	/** The list page. */
	Page page;

	/** The folder open when the view was built. */
	private String builtExpandedKey = "";

	/** The root of a list page: items are its elements in order (address field, then the rows). */
	static final class ListRoot extends Container
	{
		Vector items = new Vector();

		ListRoot(int width, int height)
		{
			super(0, 0, width, height, null);
		}

		void paint()
		{
			BookmarkView view = current;
			if (view != null && view.view == this)
			{
				// The row in focus is the selected one.
				Element focused = BrowserCanvas.focusedItem;
				if (focused instanceof ListItem && focused.parent == this)
					ListItem.selected = (ListItem)focused;
				else if (focused != null)
					ListItem.selected = null;
				if (dirty || needsSort || !expandedKey.equals(view.builtExpandedKey))
					view.rebuild();
			}
			super.paint();
		}
	}

	private BookmarkView(int mode)
	{
		this.mode = mode;
	}

	/** The font of the rows. */
	static PageFont font()
	{
		if (Browser.textFont == null)
			Browser.textFont = new PageFont(Font.SIZE_SMALL);
		return Browser.textFont;
	}

	/** Shows the list of the given mode (0 history, 1 most visited, 2 bookmarks) as the page on screen. */
	static void open(int mode)
	{
		BookmarkView view = new BookmarkView(mode);
		String keep = (ListItem.selected != null && current != null && current.mode == mode) ? ListItem.selected.key : null;
		current = view;
		Browser.listMode = mode;
		BrowserCanvas canvas = (THJava.instance != null) ? THJava.instance.getCanvas() : null;
		int width = (canvas != null) ? canvas.getViewWidth() : ScreenMetrics.screenWidth;
		view.view = new ListRoot(width, 1);
		view.page = new Page("", (byte)1, width, 1);
		view.page.root = view.view;
		view.page.title = Strings.get((mode == 0) ? 80 : ((mode == 1) ? 110 : 30));
		view.build();
		Browser.currentPage = view.page;
		BrowserCanvas.pageImages = new Vector();
		BrowserCanvas.pageForms = new Vector();
		InputField.focused = null;
		ListItem.selected = null;
		if (canvas != null)
		{
			canvas.pageChanged();
			canvas.resetView();
			canvas.layout();
		}
		view.focusRow(keep);
		if (canvas != null)
			canvas.repaint();
	}

	/** Builds the list again in place (after a change), keeping the selected row in focus. */
	final void rebuild()
	{
		String keep = (ListItem.selected != null) ? ListItem.selected.key : null;
		build();
		BrowserCanvas canvas = (THJava.instance != null) ? THJava.instance.getCanvas() : null;
		if (canvas != null)
			canvas.layout();
		ListItem.selected = null;
		focusRow(keep);
	}

	/** Focuses the row with the given key, else the first row. */
	private void focusRow(String key)
	{
		ListItem row = null;
		for (int i = 0; i < view.items.size(); i++)
		{
			Object item = view.items.elementAt(i);
			if (!(item instanceof ListItem))
				continue;
			if (row == null || (key != null && key.equals(((ListItem)item).key)))
				row = (ListItem)item;
			if (key != null && key.equals(((ListItem)item).key))
				break;
		}
		ListItem.selected = row;
		BrowserCanvas canvas = (THJava.instance != null) ? THJava.instance.getCanvas() : null;
		if (row != null && canvas != null)
			canvas.showItem(0, row, row.getWidth() >> 1, row.getHeight() >> 1);
	}

	/** Makes the rows of the list. */
	private void build()
	{
		dirty = false;
		builtExpandedKey = expandedKey;
		Store store = Browser.store;
		if (needsSort && store != null)
			store.sortFrequent();
		needsSort = false;
		Container root = view;
		root.children.removeAllElements();
		view.items.removeAllElements();
		root.size = 0;
		int width = root.width;
		PageFont font = font();
		int rowHeight = font.getHeight() + 6;
		int y = 2;
		// While a bookmark is moved, the line above the list names it.
		if (THJava.moveMode && THJava.movingItem != null)
			statusLabel = Strings.get(165) + ": " + THJava.movingItem.label;
		else
			statusLabel = "";
		if (statusLabel != null && statusLabel.length() > 0)
		{
			TextItem status = new TextItem(4, y + font.getAscent() - 1, TextUtil.encode(statusLabel), root, Font.STYLE_BOLD);
			root.add(status);
			y += font.getHeight() + 4;
		}
		addressField = new InputField(2, y, width - 4, 0, 0, 0, new byte[0], root, true, 0);
		root.add(addressField);
		view.items.addElement(addressField);
		y += addressField.getHeight() + 4;
		if (store != null)
		{
			if (mode == 2)
				y = addBookmarks(store.bookmarks, y, width, rowHeight);
			else
				y = addPages((mode == 0) ? store.history : store.frequent, (mode == 0) ? ListItem.HISTORY : ListItem.FREQUENT, y, width, rowHeight);
		}
		if (view.items.size() == 1)
			y = addRow(new ListItem(2, y, width - 4, rowHeight, ListItem.EMPTY, null, root), y);
		page.setHeight(y + 2);
	}

	private int addRow(ListItem row, int y)
	{
		view.add(row);
		view.items.addElement(row);
		return y + row.getHeight();
	}

	private int addPages(Vector list, int kind, int y, int width, int rowHeight)
	{
		for (int i = 0; i < list.size(); i++)
		{
			Bookmark b = (Bookmark)list.elementAt(i);
			if (b.url == null || b.url.length() == 0)
				continue;
			y = addRow(new ListItem(2, y, width - 4, rowHeight, kind, b, view), y);
		}
		return y;
	}

	/**
	 * The bookmarks in their order: folders as rows (the open one followed by its bookmarks),
	 * bookmarks of no folder, or of a folder that no longer exists, as rows of their own.
	 */
	private int addBookmarks(Vector list, int y, int width, int rowHeight)
	{
		Vector folders = Browser.store.folders;
		for (int i = 0; i < list.size(); i++)
		{
			Bookmark b = (Bookmark)list.elementAt(i);
			if (b.type == Bookmark.FOLDER)
			{
				ListItem row = new ListItem(2, y, width - 4, rowHeight, ListItem.FOLDER, b, view);
				y = addRow(row, y);
				if (row.key.equals(expandedKey))
				{
					for (int j = 0; j < list.size(); j++)
					{
						Bookmark member = (Bookmark)list.elementAt(j);
						if (member.type != Bookmark.FOLDER && member.inFolder(row.label))
						{
							ListItem inner = new ListItem(2, y, width - 4, rowHeight, ListItem.BOOKMARK, member, view);
							inner.indent = 12;
							y = addRow(inner, y);
						}
					}
				}
			}
			else if (b.folder == null || b.folder.length() == 0 || !folders.contains(b.folder))
				y = addRow(new ListItem(2, y, width - 4, rowHeight, ListItem.BOOKMARK, b, view), y);
		}
		return y;
	}

	/** A row was pressed: it takes the moved bookmark's place, opens its folder or its page. */
	static void activate(ListItem row)
	{
		THJava main = THJava.instance;
		if (main == null)
			return;
		if (THJava.moveMode && THJava.movingItem != null)
		{
			if (row.kind == ListItem.BOOKMARK || row.kind == ListItem.FOLDER)
			{
				ListItem moving = THJava.movingItem;
				moveSource = find(Browser.store.bookmarks, moving.url, moving.folder);
				moveTarget = find(Browser.store.bookmarks, row.url, row.folder);
				if (moveSource != null && moveTarget != null && moveSource != moveTarget)
					main.handleCommand(143);
				else
					main.handleCommand(137);
				moveSource = null;
				moveTarget = null;
			}
			return;
		}
		if (row.kind == ListItem.FOLDER)
		{
			expandedKey = row.key.equals(expandedKey) ? "" : row.key;
			dirty = true;
			if (main.getCanvas() != null)
				main.getCanvas().repaint();
			return;
		}
		if (row.url == null || row.url.length() == 0 || Request.busy)
			return;
		if (THJava.hasFileConnection && THJava.fileConnectionBusy)
			main.restoreFontLevel();
		THJava.sendWithPrefix(Request.goCommand(row.url), 0);
	}

	/**
	 * Does what a list dialog confirmed, then shows the list again: 0 deletes the selected row
	 * (command 151), 1 empties the list on screen (152), 2 puts the bookmark of the open bookmark
	 * form in place of the one with the same address (150).
	 */
	static void applyAction(int action)
	{
		Store store = Browser.store;
		if (store == null)
			return;
		int mode = (current != null) ? current.mode : Browser.listMode;
		if (action == 0)
			deleteSelected(store, mode);
		else if (action == 1)
			clearList(store, mode);
		else if (action == 2)
			replaceWithForm(store);
		ListItem.selected = null;
		dirty = true;
		if (THJava.bookmarkMode && current != null && Browser.currentPage == current.page)
		{
			current.rebuild();
			if (THJava.instance != null && THJava.instance.getCanvas() != null)
				THJava.instance.getCanvas().repaint();
		}
	}

	private static void deleteSelected(Store store, int mode)
	{
		ListItem row = ListItem.selected;
		if (row == null)
			return;
		if (mode == 2)
		{
			if (row.kind == ListItem.FOLDER)
			{
				String name = row.label;
				for (int i = store.bookmarks.size() - 1; i >= 0; i--)
				{
					Bookmark b = (Bookmark)store.bookmarks.elementAt(i);
					if (b.inFolder(name) && b.type != Bookmark.LOCKED)
						store.bookmarks.removeElementAt(i);
				}
				store.folders.removeElement(name);
				if (row.key.equals(expandedKey))
					expandedKey = "";
			}
			else
			{
				Bookmark b = find(store.bookmarks, row.url, row.folder);
				if (b != null && b.type == Bookmark.LOCKED)
				{
					MessageDialog.show(Strings.get(58), Strings.get(230), 2, 0, 0);
					return;
				}
				if (b != null)
					store.bookmarks.removeElement(b);
			}
			Persistence.bookmarksChanged = true;
		}
		else
		{
			Vector list = (mode == 0) ? store.history : store.frequent;
			Bookmark b = Store.findUrl(list, row.url);
			if (b != null)
				list.removeElement(b);
			Persistence.historyChanged = true;
		}
	}

	private static void clearList(Store store, int mode)
	{
		if (mode == 2)
		{
			// Locked bookmarks stay, with the folders they are in.
			Vector keptFolders = new Vector();
			for (int i = store.bookmarks.size() - 1; i >= 0; i--)
			{
				Bookmark b = (Bookmark)store.bookmarks.elementAt(i);
				if (b.type != Bookmark.LOCKED)
					store.bookmarks.removeElementAt(i);
				else if (b.folder != null && b.folder.length() > 0 && !keptFolders.contains(b.folder))
					keptFolders.addElement(b.folder);
			}
			store.folders.removeAllElements();
			for (int i = 0; i < keptFolders.size(); i++)
			{
				String name = (String)keptFolders.elementAt(i);
				store.folders.addElement(name);
				store.bookmarks.insertElementAt(new Bookmark(name, "", name, Bookmark.FOLDER), 0);
			}
			expandedKey = "";
			Persistence.bookmarksChanged = true;
		}
		else
		{
			if (mode == 0)
			{
				store.history.removeAllElements();
				store.clearTyped();
			}
			else
				store.frequent.removeAllElements();
			Persistence.historyChanged = true;
		}
	}

	private static void replaceWithForm(Store store)
	{
		EditorForm form = EditorForm.active;
		if (form == null || form.form == null || form.form.model == null)
			return;
		Bookmark model = form.form.model.copy();
		String folder = folderName(Persistence.selectedFolder);
		model.folder = folder;
		model.type = Bookmark.BOOKMARK;
		Bookmark existing = find(store.bookmarks, model.url, folder);
		if (existing != null && existing.type == Bookmark.LOCKED)
			return;
		if (existing != null)
			store.bookmarks.setElementAt(model, store.bookmarks.indexOf(existing));
		else
			insert(store, model);
		Persistence.bookmarksChanged = true;
	}

	/** The stored folder name for a choice of the form: "" for none. */
	static String folderName(String choice)
	{
		if (choice == null || choice.equals(Strings.get(159)))
			return "";
		return choice;
	}

	/** Adds a bookmark: after the last one of its folder, or at the end. */
	private static void insert(Store store, Bookmark b)
	{
		Vector list = store.bookmarks;
		if (b.folder != null && b.folder.length() > 0)
		{
			if (!store.folders.contains(b.folder))
			{
				store.folders.addElement(b.folder);
				list.addElement(new Bookmark(b.folder, "", b.folder, Bookmark.FOLDER));
			}
			int at = -1;
			for (int i = 0; i < list.size(); i++)
			{
				Bookmark other = (Bookmark)list.elementAt(i);
				if (other.inFolder(b.folder))
					at = i;
			}
			if (at >= 0)
			{
				list.insertElementAt(b, at + 1);
				return;
			}
		}
		list.addElement(b);
	}

	/**
	 * Stores what the open form (EditorForm.active) gives: 2 updates the bookmark with its
	 * address, 3 adds it as a new bookmark in the chosen folder, 4 marks the request of a command
	 * text seen again, 5 remembers a request not seen before.
	 */
	static void storeFormResult(int code)
	{
		Store store = Browser.store;
		EditorForm form = EditorForm.active;
		if (store == null || form == null || form.form == null || form.form.model == null)
			return;
		Bookmark model = form.form.model;
		long now = Clock.now();
		switch (code)
		{
		case 2:
		{
			Bookmark existing = findEntry(model.url, store.bookmarks, 0);
			if (existing != null && existing.type != Bookmark.LOCKED)
			{
				if (model.title != null && model.title.length() > 0)
					existing.title = model.title;
				existing.lastSeen = now;
				Persistence.bookmarksChanged = true;
			}
			break;
		}
		case 3:
		{
			Bookmark b = model.copy();
			b.type = Bookmark.BOOKMARK;
			b.folder = folderName(Persistence.selectedFolder);
			b.lastSeen = now;
			insert(store, b);
			Persistence.bookmarksChanged = true;
			break;
		}
		case 4:
		{
			Bookmark request = findEntry(model.url, store.requests, 0);
			if (request != null)
			{
				request.lastSeen = now;
				if (model.title != null && model.title.length() > 0)
					request.title = model.title;
				Persistence.historyChanged = true;
			}
			break;
		}
		case 5:
		{
			Bookmark request = model.copy();
			request.lastSeen = now;
			store.requests.insertElementAt(request, 0);
			while (store.requests.size() > Store.HISTORY_SIZE)
				store.requests.removeElementAt(store.requests.size() - 1);
			Persistence.historyChanged = true;
			break;
		}
		default:
			return;
		}
		needsSort = true;
		dirty = true;
	}

	/** The entry of the list with the given address in the given folder ("" or null for none), or null. */
	static Bookmark find(Vector list, String url, String folder)
	{
		if (list == null)
			return null;
		if (url == null)
			url = "";
		for (int i = 0; i < list.size(); i++)
		{
			Bookmark b = (Bookmark)list.elementAt(i);
			String own = (b.url == null) ? "" : b.url;
			if (own.equals(url) && b.inFolder(folder))
				return b;
		}
		return null;
	}

	/**
	 * The first entry of the given type found by key: type 1 finds the header of the folder
	 * named key, other types the entry of that type (a bookmark, also a locked one) with the
	 * address key.
	 */
	static Bookmark findEntry(String key, Vector list, int type)
	{
		if (list == null || key == null)
			return null;
		for (int i = 0; i < list.size(); i++)
		{
			Bookmark b = (Bookmark)list.elementAt(i);
			if (type == Bookmark.FOLDER)
			{
				if (b.type == Bookmark.FOLDER && (key.equals(b.folder) || key.equals(b.title)))
					return b;
			}
			else if (b.type != Bookmark.FOLDER && key.equals(b.url))
				return b;
		}
		return null;
	}
}
