import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6 (bookmarks, folders, kept across a restart) and 7 (history, most visited, typed addresses), on one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarksTest
{
	private static String base;

	@BeforeClass
	public static void startAll() throws Exception
	{
		base = Site.create();
		for (String n : new String[] {"a", "b", "c"})
			Site.page("/" + n + ".html", () -> "<html><head><title>Page " + n.toUpperCase() + "</title></head><body>Text " + n + "</body></html>");
		Site.open("a.html");
		waitPage("a.html");
	}

	@AfterClass
	public static void stopAll()
	{
		Site.stop();
	}

	private static void waitPage(String name) throws Exception
	{
		Emulator.waitFor(() -> Browser.currentPage != null && Browser.currentPage.url.endsWith(name) && Emulator.requestsEnded()
				&& !THJava.bookmarkMode, 20000, "no page " + name);
	}

	private static void key(int code) throws Exception
	{
		Emulator.key(code);
		Emulator.paint();
	}

	private static void goTo(String address) throws Exception
	{
		Emulator.command(3);
		Emulator.onEventThread(() -> TextInputField.instance.setText(address));
		Emulator.command(90);
		waitPage(address.substring(address.lastIndexOf('/') + 1));
	}

	/** Types into the form's name field through the editor and its OK. */
	private static void type(String text) throws Exception
	{
		for (Object o : Browser.currentPage.root.children)
			if (o instanceof InputField && !((InputField)o).isAddress)
			{
				Emulator.onEventThread(() ->
				{
					((InputField)o).edit();
					TextInputField.instance.setText(text);
					THJava.instance.handleCommand(90);
				});
				return;
			}
		throw new AssertionError("no field");
	}

	/** The labels of the rows of the list on screen. */
	private static List<String> rows()
	{
		List<String> out = new ArrayList<>();
		for (Object o : BookmarkView.current.view.items)
			if (o instanceof ListItem)
				out.add(((ListItem)o).label);
		return out;
	}

	/** Moves the focus with the keys to the row with the label. */
	private static void select(String label) throws Exception
	{
		Emulator.paint();
		for (int i = 0; i < 40 && (ListItem.selected == null || !label.equals(ListItem.selected.label)); i++)
			key(i < 20 ? BrowserCanvas.KEY_NUM8 : BrowserCanvas.KEY_NUM2);
		assertEquals(label, ListItem.selected.label);
	}

	/** Opens the main menu and chooses the items with these labels with the keys (submenus on the way). */
	private static void menu(String... labels) throws Exception
	{
		Emulator.command(1);
		Object menu = MenuManager.openMenu;
		for (String label : labels)
		{
			Vector<?> items = (Vector<?>)field(menu, "items");
			for (int i = 0; i < items.size() && !label.equals(((Object[])items.elementAt((Integer)field(menu, "selected")))[0]); i++)
				key(BrowserCanvas.KEY_NUM8);
			Object[] item = (Object[])items.elementAt((Integer)field(menu, "selected"));
			assertEquals(label, item[0]);
			key(BrowserCanvas.KEY_NUM5);
			menu = item[3];
		}
	}

	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The bookmark list as "title|url|folder|type" lines, folders after "/". */
	private static String dump(Store s)
	{
		StringBuilder b = new StringBuilder();
		for (Object o : s.bookmarks)
		{
			Bookmark k = (Bookmark)o;
			b.append(k.title).append('|').append(k.url.replace(base, "")).append('|').append(k.folder).append('|').append(k.type).append(';');
		}
		return b.append('/').append(s.folders).toString();
	}

	/** The program saves as when the phone pauses it, and the lists are read again from RMS as at a start. */
	private static Store restart()
	{
		Emulator.midlet.pauseApp();
		return new Store();
	}

	private static String alert()
	{
		assertNotNull("an alert", MessageDialog.current);
		return MessageDialog.current.text;
	}

	@Test
	public void job6a_addBookmarkAndDuplicate() throws Exception
	{
		Emulator.command(98);
		assertEquals(1, EditorForm.mode);
		type("Alpha");
		key(-6);
		assertNull("the form closed", EditorForm.active);
		assertEquals(base + "a.html", Browser.currentPage.url);
		assertEquals("Alpha|a.html||0;/[]", dump(Browser.store));
		// The same page again: the duplicate alert; OK there puts the new one in its place.
		Emulator.command(98);
		type("Alpha 2");
		key(-6);
		assertEquals(Strings.get(194), alert());
		key(-6);
		assertNull(EditorForm.active);
		assertEquals("Alpha 2|a.html||0;/[]", dump(Browser.store));
	}

	@Test
	public void job6b_listMoveDelete() throws Exception
	{
		goTo(base + "b.html");
		Emulator.command(98);
		key(-6);
		goTo(base + "c.html");
		Emulator.command(98);
		key(-6);
		Emulator.command(8);
		assertEquals(2, BookmarkView.current.mode);
		assertEquals("[Alpha 2, Page B, Page C]", rows().toString());
		// Edit from the list: the stored one is replaced after the alert.
		select("Page C");
		Emulator.command(98);
		assertEquals(1, EditorForm.mode);
		type("Charlie");
		key(-6);
		assertEquals(Strings.get(194), alert());
		key(-6);
		Emulator.paint();
		assertEquals("[Alpha 2, Page B, Charlie]", rows().toString());
		// Move Charlie to the place of Alpha 2.
		select("Charlie");
		Emulator.command(136);
		select("Alpha 2");
		key(BrowserCanvas.KEY_NUM5);
		assertFalse(THJava.moveMode);
		assertEquals("Charlie|c.html||0;Alpha 2|a.html||0;Page B|b.html||0;/[]", dump(Browser.store));
		// A move cancelled changes nothing.
		select("Page B");
		Emulator.command(136);
		assertTrue(THJava.moveMode);
		Emulator.command(137);
		assertFalse(THJava.moveMode);
		// Delete, confirmed on the dialog.
		select("Charlie");
		Emulator.command(105);
		assertEquals(Strings.get(233), alert());
		key(-6);
		Emulator.paint();
		assertEquals("[Alpha 2, Page B]", rows().toString());
		assertEquals("Alpha 2|a.html||0;Page B|b.html||0;/[]", dump(restart()));
	}

	@Test
	public void job6c_folders() throws Exception
	{
		// New folder from the bookmark's menu: the bookmark goes into it.
		select("Alpha 2");
		menu(Strings.get(123), Strings.get(0));
		assertEquals(4, EditorForm.mode);
		type("Work");
		key(-6);
		assertNull(EditorForm.active);
		Emulator.paint();
		assertEquals("[Page B, Work]", rows().toString());
		// Move to folder from the menu's folder list.
		select("Page B");
		menu(Strings.get(123), "Work");
		Emulator.paint();
		assertEquals("[Work]", rows().toString());
		// Rename the folder.
		select("Work");
		Emulator.command(132);
		assertEquals(5, EditorForm.mode);
		type("Jobs");
		key(-6);
		assertNull(EditorForm.active);
		String kept = "Jobs||Jobs|1;Alpha 2|a.html|Jobs|0;Page B|b.html|Jobs|0;/[Jobs]";
		assertEquals(kept, dump(Browser.store));
		assertEquals(kept, dump(restart()));
	}

	@Test
	public void job6d_folderAlerts() throws Exception
	{
		// From a folder's row the new folder's name starts as that folder's: it exists already.
		select("Jobs");
		Emulator.command(130);
		key(-6);
		assertEquals(Strings.get(160), alert());
		key(-7);
		assertNull(MessageDialog.current);
		assertNotNull("the form stays", EditorForm.active);
		Emulator.command(97);
		// With no row selected (the address field in focus) the name starts empty.
		for (int i = 0; i < 5 && ListItem.selected != null; i++)
			key(BrowserCanvas.KEY_NUM2);
		menu(Strings.get(0));
		key(-6);
		assertEquals(Strings.get(161), alert());
		key(-7);
		Emulator.command(97);
		assertNull(EditorForm.active);
		assertEquals("[Jobs]", Browser.store.folders.toString());
	}

	@Test
	public void job7a_historyAndMostVisited() throws Exception
	{
		// With bookmarks saved, the lists open after the UI timer's 2 s too: from inside a list and on an idle page.
		Emulator.command(102);
		Thread.sleep(2500);
		Emulator.command(24);
		assertEquals(0, BookmarkView.current.mode);
		assertEquals("[Page C, Page B, Page A]", rows().toString());
		select("Page A");
		key(BrowserCanvas.KEY_NUM5);
		waitPage("a.html");
		Thread.sleep(2500);
		assertEquals("no Stop on an idle page", 5, MenuManager.softkeys.commands[1]);
		Emulator.command(102);
		assertEquals(1, BookmarkView.current.mode);
		assertEquals("[Page A, Page C, Page B]", rows().toString());
		select("Page B");
		key(BrowserCanvas.KEY_NUM5);
		waitPage("b.html");
		Store s = restart();
		assertEquals(base + "b.html", ((Bookmark)s.history.elementAt(0)).url);
		assertEquals("Page B", ((Bookmark)s.frequent.elementAt(0)).title);
	}

	@Test
	public void job7b_historyMenuAndTypedList() throws Exception
	{
		// Key 1 opens the history menu; choosing an entry opens the page.
		key(BrowserCanvas.KEY_NUM1);
		assertTrue(THJava.historyMenuShown);
		Vector<?> items = (Vector<?>)field(MenuManager.openMenu, "items");
		assertEquals("Page B", ((Object[])items.elementAt(0))[0]);
		assertEquals("Page A", ((Object[])items.elementAt(1))[0]);
		key(BrowserCanvas.KEY_NUM8);
		key(BrowserCanvas.KEY_NUM5);
		waitPage("a.html");
		// The typed addresses, the latest first, kept across a restart; choosing one opens it.
		assertEquals(base + "b.html", restart().typedUrls[1]);
		menu(Strings.get(24), Strings.get(166));
		assertNotNull(Emulator.canvas().popup);
		key(BrowserCanvas.KEY_NUM8);
		key(BrowserCanvas.KEY_NUM5);
		waitPage("b.html");
	}

	@Test
	public void rules1_deleteFolderAndClearLists() throws Exception
	{
		// A folder is deleted with its bookmarks; "delete all" empties the history and the typed addresses.
		Emulator.command(8);
		select("Jobs");
		Emulator.command(105);
		assertEquals(Strings.get(232), alert());
		key(-6);
		assertEquals("/[]", dump(Browser.store));
		Emulator.command(24);
		Emulator.command(106);
		assertEquals(Strings.get(143), alert());
		key(-6);
		Emulator.paint();
		assertEquals("[" + Strings.get(214) + "]", rows().toString());
		Store s = restart();
		assertEquals(0, s.history.size());
		assertEquals(0, s.typedCount);
		assertEquals("/[]", dump(s));
	}

	@Test
	public void rules2_backFromListAfterSevenPages() throws Exception
	{
		// From the sixth page on the cache no longer holds the first page; a list still offers Back.
		for (int i = 0; i < 7; i++)
			goTo(base + "abc".charAt(i % 3) + ".html");
		int from = Site.proxy.received.size();
		Emulator.command(8);
		assertTrue(THJava.bookmarkMode);
		assertEquals(5, MenuManager.softkeys.commands[1]);
		key(-7);
		waitPage("a.html");
		assertEquals(from, Site.proxy.received.size());
	}
}
