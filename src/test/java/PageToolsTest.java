/*
 * Runs in method-name order on one emulated browser session, against a local site whose page
 * f.html is fetched through a recording proxy, so each test starts from the state the previous one
 * left: the find text from job05 is preselected again, job11 leaves the font at level 3, and
 * rules1 sorts after every job test. Each test drives the emulator with keys and command numbers,
 * then checks browser fields, the requests the proxy recorded and colours counted in painted
 * frames. Menus are walked by reading the private items vector of Menu through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 10, 11, 12 (find, copy/paste, text size, rotate/full screen), in order on one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageToolsTest
{
	/**
	 * The proxy records each request it forwards; tests take its size before an action and read
	 * only what came after, so earlier traffic is skipped.
	 */
	private static ProxyServer proxy;

	@BeforeClass
	public static void startAll() throws Exception
	{
		Site.create();
		// "dog" appears twice in the first line and once in upper case in the third; the form's
		// one field starts as "ab", which copy and paste rely on.
		Site.page("/f.html", () -> "<html><head><title>Find</title></head><body>A dog and a dog<br>nothing here<br>hot DOG"
				+ "<form action=\"f.html\"><input name=\"q\" value=\"ab\"></form></body></html>");
		proxy = Site.open("f.html");
		Emulator.waitPage("f.html");
	}

	@AfterClass
	public static void stopAll()
	{
		Site.stop();
	}

	/**
	 * Depth-first in child order; because of the else, an element that is a TextItem is never
	 * descended into.
	 */
	private static List<TextItem> items(Container c, List<TextItem> out)
	{
		for (int i = 0; i < c.children.size(); i++)
		{
			Object e = c.children.elementAt(i);
			if (e instanceof TextItem)
				out.add((TextItem)e);
			else if (e instanceof Container)
				items((Container)e, out);
		}
		return out;
	}

	private static TextItem item(String text)
	{
		for (TextItem t : items(Browser.currentPage.root, new ArrayList<>()))
			if (TextUtil.decode(t.data).equals(text))
				return t;
		throw new AssertionError("no text item " + text);
	}

	private static void keys(int... codes) throws Exception
	{
		for (int k : codes)
			Emulator.key(k);
	}

	/**
	 * Counts pixels in the half-open rectangle x0..x1-1, y0..y1-1 whose colour, with alpha masked
	 * off, equals rgb.
	 */
	private static int count(BufferedImage f, int rgb, int x0, int y0, int x1, int y1)
	{
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				n += (f.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
		return n;
	}

	/** The highlighted item and the match index in it, as "text@index". */
	private static String match()
	{
		// Null when no item is highlighted; the assertion fails if a second item carries highlight
		// 1.
		String at = null;
		for (TextItem t : items(Browser.currentPage.root, new ArrayList<>()))
			if (t.highlight == 1)
			{
				assertNull("one highlight", at);
				at = TextUtil.decode(t.data) + "@" + THJava.findMatchIndex;
			}
		return at;
	}

	@Test
	public void job05_findInPage() throws Exception
	{
		Emulator.command(103);
		assertTrue(THJava.findMode);
		assertEquals(2, TextInputField.instance.mode);
		// d, o (third press of 6), g
		keys(BrowserCanvas.KEY_NUM3, BrowserCanvas.KEY_NUM6, BrowserCanvas.KEY_NUM6, BrowserCanvas.KEY_NUM6, BrowserCanvas.KEY_NUM4);
		assertEquals("dog", TextInputField.instance.getText());
		Emulator.command(96);
		// The first match starts after "A ", at index 2.
		assertEquals("A dog and a dog@2", match());
		BufferedImage f = Emulator.paint();
		assertTrue("the match painted orange", count(f, 0xFF9900, 0, 0, f.getWidth(), f.getHeight()) > 20);
		keys(BrowserCanvas.KEY_NUM8);
		// Key 8 moves to the next match in the same item: "A dog and a " is 12 characters, so
		// index 12.
		assertEquals("A dog and a dog@12", match());
		keys(BrowserCanvas.KEY_NUM2);
		assertEquals("A dog and a dog@2", match());
		keys(BrowserCanvas.KEY_NUM8);
		// Command 96 also advances, here to the next item; "DOG" matches "dog", so the search
		// ignores case.
		Emulator.command(96);
		assertEquals("hot DOG@4", match());
		keys(BrowserCanvas.KEY_NUM8);
		assertEquals("wraps to the first", "A dog and a dog@2", match());
		keys(BrowserCanvas.KEY_NUM2);
		assertEquals("back wraps to the last", "hot DOG@4", match());
		Emulator.command(97);
		assertFalse(THJava.findMode);
		assertNull(TextInputField.instance);
		assertNull("highlight removed", match());

		// No match: the hint bar with Strings 164 in red at the bottom.
		Emulator.command(103);
		assertEquals("the last text preselected", "dog", TextInputField.instance.getText());
		// Four presses of 9 cycle to z, and the first key replaces the preselected "dog".
		keys(BrowserCanvas.KEY_NUM9, BrowserCanvas.KEY_NUM9, BrowserCanvas.KEY_NUM9, BrowserCanvas.KEY_NUM9);
		assertEquals("z", TextInputField.instance.getText());
		Emulator.command(96);
		assertNull(match());
		assertTrue(THJava.findPending);
		assertEquals("No match found", Strings.get(164));
		f = Emulator.paint();
		// Red is sought only in the lower half of the frame, where the hint bar is drawn.
		assertTrue("red hint text", count(f, 0xFF0000, 0, f.getHeight() / 2, f.getWidth(), f.getHeight()) > 20);
		assertTrue("the find field stays in view", count(f, 0x000000, 0, f.getHeight() * 3 / 4, f.getWidth(), f.getHeight()) > 100);
		Emulator.command(97);
		assertFalse(THJava.findPending);
	}

	/** Opens the menu (softkey) and chooses the item of the command (top level or in a submenu) with keys 8 and 5. */
	private static void menu(int command) throws Exception
	{
		// Command 1 is the softkey that opens the menu; choose then drives it with keys.
		Emulator.command(1);
		assertTrue("menu item " + command, choose(MenuManager.openMenu, command));
		assertNull(MenuManager.openMenu);
	}

	/**
	 * Pass 0 looks for the command among this menu's own items; pass 1 looks for a submenu that
	 * holds it directly, so only one level of nesting is searched. Each item array holds the
	 * command as an Integer at index 1 and its submenu or null at index 3. Focus is taken to start
	 * on the first item: i presses of 8 reach item i, then 5 fires it.
	 */
	private static boolean choose(Menu m, int command) throws Exception
	{
		java.lang.reflect.Field f = Menu.class.getDeclaredField("items");
		f.setAccessible(true);
		java.util.Vector<?> items = (java.util.Vector<?>)f.get(m);
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < items.size(); i++)
			{
				Object[] item = (Object[])items.get(i);
				Menu sub = (Menu)item[3];
				if (pass == 0 ? ((Integer)item[1]).intValue() != command : sub == null || !contains(sub, command, f))
					continue;
				for (int k = 0; k < i; k++)
					keys(BrowserCanvas.KEY_NUM8);
				keys(BrowserCanvas.KEY_NUM5);
				// A found command ends the search; a submenu was opened instead, so it is searched
				// in turn.
				return pass == 0 || choose(sub, command);
			}
		return false;
	}

	private static boolean contains(Menu m, int command, java.lang.reflect.Field f) throws Exception
	{
		for (Object o : (java.util.Vector<?>)f.get(m))
			if (((Integer)((Object[])o)[1]).intValue() == command)
				return true;
		return false;
	}

	@Test
	public void job10_copyPaste() throws Exception
	{
		// Menu Copy, then the Copy softkey: the page text, a line per row.
		menu(155);
		assertEquals(Strings.get(21), MenuManager.softkeys.labels[0]);
		keys(-6);
		// Each text row becomes one line and the field's value "ab" comes last.
		assertEquals("A dog and a dog\nnothing here\nhot DOG\nab", BrowserCanvas.clipboard);
		assertEquals("softkeys back", Strings.get(19), MenuManager.softkeys.labels[0]);

		// The same in the URL editor takes its text.
		String url = Browser.currentPage.url;
		Emulator.command(3);
		assertEquals(url, TextInputField.instance.getText());
		menu(155);
		keys(-6);
		assertEquals(url, BrowserCanvas.clipboard);
		assertEquals(0, TextInputField.instance.mode);
		// Typed "ad" replaces the selected address; the caret one left; Paste goes in there.
		keys(BrowserCanvas.KEY_NUM2, BrowserCanvas.KEY_NUM3, -3);
		assertEquals(1, TextInputField.instance.getCaretPos());
		menu(37);
		assertEquals("a" + url + "d", TextInputField.instance.getText());
		Emulator.command(92);
		assertNull(TextInputField.instance);

		// Paste onto a focused page field appends to its value.
		BrowserCanvas.clipboard = "xy";
		// At most eight presses of 8 to reach the page's input field.
		for (int i = 0; i < 8 && !(BrowserCanvas.focusedItem instanceof InputField); i++)
			keys(BrowserCanvas.KEY_NUM8);
		InputField field = (InputField)BrowserCanvas.focusedItem;
		assertNotNull("the field is focused", field);
		menu(37);
		assertEquals("abxy", TextUtil.decode(field.text));
		assertTrue(field.formValue(), field.formValue().contains("<tf,4,abxy>"));
	}

	/** The first element of the tree the test accepts. */
	private static Object find(Container c, java.util.function.Predicate<Object> test)
	{
		for (int i = 0; i < c.children.size(); i++)
		{
			Object e = c.children.elementAt(i), in = e instanceof Container ? find((Container)e, test) : null;
			if (test.test(e) || in != null)
				return in != null ? in : e;
		}
		return null;
	}

	@Test
	public void job11_textSize() throws Exception
	{
		assertEquals(1, Settings.fontLevel);
		int small = Browser.textFont.getHeight();
		// Line spacing is measured as the distance between the tops of two consecutive text rows.
		int line = item("nothing here").top - item("A dog and a dog").top;
		Page before = Browser.currentPage;
		int from = proxy.received.size();
		// Settings form: the profile choice to its third option (level 3), confirm.
		Emulator.command(191);
		ChoiceItem profile = (ChoiceItem)find(EditorForm.active.form.getPanel(), e -> e instanceof ChoiceItem && ((ChoiceItem)e).id == 0);
		assertEquals(0, profile.selectedIndex);
		profile.select(2);
		Emulator.command(100);
		assertNull("the form closed", EditorForm.active);
		Emulator.waitFor(() -> Browser.currentPage != before && Emulator.requestsEnded(), 20000, "no page laid out again");
		String sent = String.join("", proxy.received.subList(from, proxy.received.size()));
		// With (?s) the wildcards span the CRLF pairs; the font request must come with its line
		// ending, followed later by the reloaded page's URL, which is used unescaped as regex
		// text.
		assertTrue(sent, sent.matches("(?s).*<FZ,3,1[,0-9]*>\r\n.*<url," + Browser.currentPage.url + ">.*"));
		assertEquals(3, Settings.fontLevel);
		int large = Browser.textFont.getHeight();
		assertTrue(small + " < " + large, large > small);
		assertEquals(large, item("hot DOG").getHeight());
		int newLine = item("nothing here").top - item("A dog and a dog").top;
		// Spacing must grow and be at least one line of the larger font.
		assertTrue("lines spaced for the larger font: " + line + " -> " + newLine, newLine > line && newLine >= large);
	}

	/** Settings form: press the toggle, confirm. */
	private static void settingsToggle(String key) throws Exception
	{
		Emulator.command(191);
		((ChoiceMenuItem)find(EditorForm.active.form.getPanel(), e -> e instanceof ChoiceMenuItem && ((ChoiceMenuItem)e).getText().equals(key))).toggle();
		Emulator.command(100);
		assertNull("the form closed", EditorForm.active);
	}

	/** Rows (or, across, columns) where the title bar's blue fills more than half the line. */
	private static int titleLines(BufferedImage f, boolean columns)
	{
		int n = 0;
		for (int a = 0; a < (columns ? f.getWidth() : f.getHeight()); a++)
		{
			int blue = columns ? count(f, 0x203C78, a, 0, a + 1, f.getHeight()) : count(f, 0x203C78, 0, a, f.getWidth(), a + 1);
			n += blue > (columns ? f.getHeight() : f.getWidth()) / 2 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void job12_rotateFullScreen() throws Exception
	{
		BufferedImage f = Emulator.paint();
		int w = f.getWidth(), h = f.getHeight();
		// Upright, the title bar fills whole rows, within two rows of its height, and no column.
		assertTrue(titleLines(f, false) >= TitleBar.height - 2);
		assertEquals(0, titleLines(f, true));

		// Settings, landscape toggle (command 153): the title bar runs down the right edge.
		settingsToggle("lsorient");
		assertTrue(Settings.rotated);
		f = Emulator.paint();
		assertEquals(0, titleLines(f, false));
		assertTrue(titleLines(f, true) >= TitleBar.height - 2);
		// Two pixels in from the right edge at mid height lies inside the rotated title bar.
		assertEquals(0x203C78, f.getRGB(w - 2, h / 2) & 0xFFFFFF);
		int from = proxy.received.size();
		settingsToggle("lsorient");
		assertFalse(Settings.rotated);
		// Back upright, the page is asked for again (<RF>) on a request thread.
		Emulator.waitFor(() -> proxy.received.size() > from && Emulator.requestsEnded(), 20000, "no page again");
		f = Emulator.paint();
		assertTrue(titleLines(f, false) >= TitleBar.height - 2);
		assertEquals(0, titleLines(f, true));

		// Menu, Page, Full screen (command 156): no title bar; back with the settings toggle.
		menu(156);
		// View mode 2 is the full screen state; the split toggle below returns it to 0.
		assertEquals(2, Emulator.canvas().viewMode);
		f = Emulator.paint();
		assertEquals(0, titleLines(f, false));
		// Black text pixels within the band the title bar used show the page drawn there.
		assertTrue("the page moves up", count(f, 0x000000, 0, 0, w, TitleBar.height) > 20);
		settingsToggle("split");
		assertEquals(0, Emulator.canvas().viewMode);
		f = Emulator.paint();
		assertTrue(titleLines(f, false) >= TitleBar.height - 2);
	}

	@Test
	public void rules1_pasteIntoFindRestartsSearch() throws Exception
	{
		Emulator.waitPage("f.html");
		// A focused field is needed so the menu offers Paste.
		for (int i = 0; i < 8 && !(BrowserCanvas.focusedItem instanceof InputField); i++)
			keys(BrowserCanvas.KEY_NUM8);
		Emulator.command(103);
		// Two presses of 4 give "h"; the first match is at index 3 of "nothing here".
		keys(BrowserCanvas.KEY_NUM4, BrowserCanvas.KEY_NUM4);
		Emulator.command(96);
		assertEquals("nothing here@3", match());
		// Paste (offered for the focused field) goes into the find text and searches anew.
		BrowserCanvas.clipboard = "ot";
		menu(37);
		assertEquals("hot", TextInputField.instance.getText());
		assertNull("the old match is no longer highlighted", match());
		Emulator.command(96);
		// The restarted search for "hot" matches at the start of "hot DOG".
		assertEquals("hot DOG@0", match());
		Emulator.command(97);
		assertNull(match());
	}
}
