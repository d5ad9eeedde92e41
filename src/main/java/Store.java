import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The stored lists of the browser (Browser.store): bookmarks with their folders, the history,
 * the most visited pages, the typed addresses and the remembered requests of command texts.
 * It reads them from their record stores when made, keeps the stores open, writes the records
 * Persistence prepared when flushed, and closes the stores at exit.
 */
final class Store
{
	/** Most entries of the history and of the most visited list. */
	static final int HISTORY_SIZE = 30;
	static final int FREQUENT_SIZE = 20;
	static final int TYPED_SIZE = 10;

	/** Bookmarks (Bookmark; type 1 entries are the folder headers), in the order shown. */
	Vector bookmarks = new Vector();

	/** Names of the folders (String), in the order shown. */
	Vector folders = new Vector();

	/** Pages visited, the latest first. */
	Vector history = new Vector();

	/** Pages by number of visits, the most visited first. */
	Vector frequent = new Vector();

	/** Addresses typed into the address editor, the latest first. */
	String[] typedUrls = new String[TYPED_SIZE];
	int typedCount;

	/** Requests of command texts answered on the confirm form, with when they were last seen. */
	Vector requests = new Vector();

	/** True while a request of a command text waits for its confirm form. */
	boolean requestsPending;

	/** Records prepared by Persistence.saveBookmarks/saveHistory, written by the flushes. */
	byte[] bookmarkRecord;
	byte[] historyRecord;

	private RecordStore bookmarkStore;
	private RecordStore historyStore;

	Store()
	{
		try
		{
			bookmarkStore = RecordStore.openRecordStore(Persistence.BOOKMARKS_STORE, true);
			Persistence.loadBookmarks(this, Persistence.readRecord(bookmarkStore));
		}
		catch (Exception ignored)
		{
		}
		try
		{
			historyStore = RecordStore.openRecordStore(Persistence.HISTORY_STORE, true);
			Persistence.loadHistory(this, Persistence.readRecord(historyStore));
		}
		catch (Exception ignored)
		{
		}
		// Folder headers without a name in the folder list (an older record) are listed again.
		for (int i = 0; i < bookmarks.size(); i++)
		{
			Bookmark b = (Bookmark)bookmarks.elementAt(i);
			if (b.type == Bookmark.FOLDER && b.folder != null && b.folder.length() > 0 && !folders.contains(b.folder))
				folders.addElement(b.folder);
		}
	}

	/** A new page is on screen: a web page goes into the history and the most visited list. */
	final void pageChanged()
	{
		Page page = Browser.currentPage;
		if (page == null || page.type != 0 || page.url == null || page.url.length() == 0)
			return;
		String url = page.url;
		String title = (page.title != null && page.title.length() > 0) ? page.title : url;
		long now = Clock.now();
		// The same page again (a part, a refresh) is no new visit.
		if (history.size() > 0 && url.equals(((Bookmark)history.elementAt(0)).url))
		{
			Bookmark head = (Bookmark)history.elementAt(0);
			head.title = title;
			head.lastSeen = now;
			Persistence.historyChanged = true;
			return;
		}
		Bookmark visit = findUrl(history, url);
		if (visit != null)
			history.removeElement(visit);
		else
			visit = new Bookmark(title, url, "", Bookmark.BOOKMARK);
		visit.title = title;
		visit.lastSeen = now;
		history.insertElementAt(visit, 0);
		while (history.size() > HISTORY_SIZE)
			history.removeElementAt(history.size() - 1);

		Bookmark often = findUrl(frequent, url);
		if (often == null)
		{
			often = new Bookmark(title, url, "", Bookmark.BOOKMARK);
			// A full list gives the place of its least visited page.
			if (frequent.size() >= FREQUENT_SIZE)
				frequent.removeElementAt(frequent.size() - 1);
			frequent.addElement(often);
		}
		often.title = title;
		often.visits++;
		often.lastSeen = now;
		sortFrequent();

		Persistence.historyChanged = true;
		BookmarkView.dirty = true;
	}

	/** Keeps the most visited list in order of visits (the latest visit first on a tie). */
	final void sortFrequent()
	{
		int count = frequent.size();
		for (int i = 1; i < count; i++)
		{
			Bookmark b = (Bookmark)frequent.elementAt(i);
			int j = i;
			while (j > 0)
			{
				Bookmark before = (Bookmark)frequent.elementAt(j - 1);
				if (before.visits > b.visits || (before.visits == b.visits && before.lastSeen >= b.lastSeen))
					break;
				j--;
			}
			if (j != i)
			{
				frequent.removeElementAt(i);
				frequent.insertElementAt(b, j);
			}
		}
	}

	/** An address typed into the address editor: it goes first in the typed list. */
	final void addTyped(String url)
	{
		if (url == null)
			return;
		url = url.trim();
		if (url.length() == 0)
			return;
		for (int i = 0; i < typedCount; i++)
		{
			if (url.equals(typedUrls[i]))
			{
				removeTyped(i);
				break;
			}
		}
		addTypedAt(0, url);
		Persistence.historyChanged = true;
	}

	/** Puts an address at the given place of the typed list; the oldest falls off a full list. */
	final void addTypedAt(int index, String url)
	{
		if (index > typedCount)
			index = typedCount;
		if (index >= TYPED_SIZE)
			return;
		int last = Math.min(typedCount, TYPED_SIZE - 1);
		for (int i = last; i > index; i--)
			typedUrls[i] = typedUrls[i - 1];
		typedUrls[index] = url;
		if (typedCount < TYPED_SIZE)
			typedCount++;
	}

	private void removeTyped(int index)
	{
		for (int i = index; i < typedCount - 1; i++)
			typedUrls[i] = typedUrls[i + 1];
		typedCount--;
		typedUrls[typedCount] = null;
	}

	/** Empties the typed list. */
	final void clearTyped()
	{
		for (int i = 0; i < typedUrls.length; i++)
			typedUrls[i] = null;
		typedCount = 0;
		Persistence.historyChanged = true;
	}

	/** The first entry of the list with the given address, or null. */
	static Bookmark findUrl(Vector list, String url)
	{
		if (list == null || url == null)
			return null;
		for (int i = 0; i < list.size(); i++)
		{
			Bookmark b = (Bookmark)list.elementAt(i);
			if (url.equals(b.url))
				return b;
		}
		return null;
	}

	/** Writes the bookmark record prepared by Persistence.saveBookmarks. */
	final void flushBookmarks()
	{
		if (bookmarkRecord == null)
			return;
		bookmarkStore = flush(bookmarkStore, Persistence.BOOKMARKS_STORE, bookmarkRecord);
		bookmarkRecord = null;
	}

	/** Writes the history record prepared by Persistence.saveHistory. */
	final void flushHistory()
	{
		if (historyRecord == null)
			return;
		historyStore = flush(historyStore, Persistence.HISTORY_STORE, historyRecord);
		historyRecord = null;
	}

	/** Writes the record into the open store, opening it again when it was closed. */
	private static RecordStore flush(RecordStore rs, String name, byte[] data)
	{
		try
		{
			if (rs == null)
				rs = RecordStore.openRecordStore(name, true);
			Persistence.writeRecord(rs, data);
		}
		catch (Exception e)
		{
			// The store was closed under us: write it through a new handle.
			Persistence.close(rs);
			Persistence.write(name, data);
			return null;
		}
		return rs;
	}

	/** Closes the record stores; a later flush opens them again. */
	final void close()
	{
		Persistence.close(bookmarkStore);
		Persistence.close(historyStore);
		bookmarkStore = null;
		historyStore = null;
	}
}
