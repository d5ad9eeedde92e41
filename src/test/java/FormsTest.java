import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 (settings form) and 9 (page forms), in order on one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsTest
{
	private static ProxyServer proxy, first;
	private static String base;

	@BeforeClass
	public static void startAll() throws Exception
	{
		base = Site.create();
		Site.page("/form.html", () -> "<html><head><title>Form</title></head><body>Ask<form action=\"echo.html\">"
				+ "Name <input name=\"q\" value=\"x\"><br>Colour <select name=\"c\"><option>red</option><option>blue</option></select>"
				+ "<br><input type=\"submit\" value=\"Send\"></form></body></html>");
		Site.http.createContext("/echo.html", ex ->
				Site.send(ex, "<html><head><title>Echo</title></head><body>Got " + ex.getRequestURI().getRawQuery() + "</body></html>"));
		first = proxy = Site.open("form.html");
		waitPage("form.html");
	}

	@AfterClass
	public static void stopAll()
	{
		first.stop();
		if (proxy != first)
			proxy.stop();
		Site.http.stop(0);
	}

	private static void waitPage(String name) throws Exception
	{
		Emulator.waitFor(() -> Browser.currentPage != null && Browser.currentPage.url.startsWith(base + name) && !THJava.instance.getCanvas().isBusy() && Emulator.requestsEnded(),
				20000, "no page " + name + " (on " + (Browser.currentPage == null ? null : Browser.currentPage.url) + ")");
	}

	/** The elements of the tree of the given class, in order. */
	private static <T> List<T> all(Container c, Class<T> type, List<T> out)
	{
		for (int i = 0; i < c.children.size(); i++)
		{
			Object e = c.children.elementAt(i);
			if (type.isInstance(e))
				out.add(type.cast(e));
			if (e instanceof Container)
				all((Container)e, type, out);
		}
		return out;
	}

	private static <T> List<T> all(Class<T> type)
	{
		return all(Browser.currentPage.root, type, new ArrayList<>());
	}

	private static String pageText()
	{
		StringBuilder b = new StringBuilder();
		for (TextItem t : all(TextItem.class))
			b.append(TextUtil.decode(t.data)).append(' ');
		return b.toString();
	}

	/** Requests the proxy received from the given position on that contain the tag. */
	private static List<String> sent(ProxyServer p, int from, String tag)
	{
		List<String> out = new ArrayList<>();
		synchronized (p.received)
		{
			for (String r : p.received.subList(from, p.received.size()))
				if (r.contains(tag))
					out.add(r);
		}
		return out;
	}

	/** Moves the focus with key 8 onto the element (wrapping up with key 2 if needed) and presses fire. */
	private static void press(Object e) throws Exception
	{
		for (int i = 0; i < 40 && BrowserCanvas.focusedItem != e; i++)
			Emulator.key(i < 20 ? BrowserCanvas.KEY_NUM8 : BrowserCanvas.KEY_NUM2);
		assertSame("focused", e, BrowserCanvas.focusedItem);
		Emulator.key(BrowserCanvas.KEY_NUM5);
	}

	/** Fire on a choice opens its option list on the screen; the option is chosen there. */
	private static void choose(ChoiceItem c, int index) throws Exception
	{
		Object canvas = Emulator.canvas();
		Emulator.waitFor(() -> Emulator.current(Emulator.midlet) == canvas, 5000, "the canvas is not shown");
		press(c);
		Emulator.waitFor(() -> Emulator.current(Emulator.midlet) instanceof javax.microedition.lcdui.List, 5000, "no option list");
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)Emulator.current(Emulator.midlet);
		list.setSelectedIndex(index, true);
		Emulator.onEventThread(() -> c.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list));
		Emulator.waitFor(() -> Emulator.current(Emulator.midlet) == canvas, 5000, "the canvas is not shown again");
	}

	private static ChoiceItem choice(int id)
	{
		for (ChoiceItem c : all(ChoiceItem.class))
			if (c.id == id)
				return c;
		throw new AssertionError("no choice " + id);
	}

	private static ChoiceMenuItem toggle(String key)
	{
		for (ChoiceMenuItem c : all(ChoiceMenuItem.class))
			if (c.getText().equals(key))
				return c;
		throw new AssertionError("no toggle " + key);
	}

	private static Button button(int label)
	{
		for (Button b : all(Button.class))
			if (b.getText().equals(Strings.get(label)))
				return b;
		throw new AssertionError("no button " + Strings.get(label));
	}

	@Test
	public void job8_settingsForm() throws Exception
	{
		ProxyServer second = new ProxyServer(0, null);
		int port = second.start();
		Page shown = Browser.currentPage;
		Emulator.command(191);
		assertNotNull("the settings form", EditorForm.active);
		assertEquals(0, EditorForm.mode);
		assertEquals(Strings.get(31), Browser.currentPage.title);
		byte edit = Settings.editMode, https = Settings.useHttps;
		String agent = Strings.get(104).equals(Settings.uaProfileUrl) ? Strings.get(105) : Strings.get(104);
		choose(choice(0), 2);
		choose(choice(1), 2);
		press(toggle("mdlayout"));
		press(toggle("iedit"));
		press(toggle("https"));
		InputField server = all(InputField.class).get(0);
		assertEquals(Settings.serverHost, server.getValue());
		press(server);
		assertEquals(3, TextInputField.instance.mode);
		Emulator.onEventThread(() -> TextInputField.instance.setText("http://127.0.0.1:" + port + "/"));
		Emulator.command(90);
		assertNull(TextInputField.instance);
		int before = first.received.size();
		Emulator.key(-6);
		assertNull("the form closed", EditorForm.active);
		// The page shown again until the new server's answer replaces it.
		Emulator.waitFor(() -> Browser.currentPage != shown, 20000, "no answer from the new server");
		waitPage("form.html");
		proxy = second;
		// One request, to the new server in a new session: the settings, the font, the page again.
		assertEquals(before, first.received.size());
		String r = second.received.get(0);
		assertTrue(r, r.startsWith("<SZ ") && r.contains("<IQ 3>\r\n")
				&& r.contains("<UA " + Integer.toHexString(agent.length()) + " " + agent + ">\r\n")
				&& r.contains("<FZ,3,1") && r.contains("<url," + base + "form.html>"));
		assertEquals(3, Settings.fontLevel);
		assertEquals("127.0.0.1:" + port, Settings.serverHost);
		// Kept across a restart: the store is read again.
		Settings.defaults();
		Settings.load();
		assertEquals("127.0.0.1:" + port, Settings.serverHost);
		assertEquals(3, Settings.imageQuality);
		assertEquals(agent, Settings.uaProfileUrl);
		assertEquals(1 - edit, Settings.editMode);
		assertEquals(1 - https, Settings.useHttps);
	}

	/** Waits for a request to the proxy, from the given position on, that contains the tag. */
	private static String await(int from, String tag) throws Exception
	{
		Emulator.waitFor(() -> sent(proxy, from, tag).size() > 0 && Emulator.requestsEnded(), 20000, "no request with " + tag);
		return sent(proxy, from, tag).get(0);
	}

	@Test
	public void job8b_settingsButtonsAndLists() throws Exception
	{
		BrowserCanvas canvas = Emulator.canvas();
		// Clear data asks first; OK sends <KD> and closes the form.
		int from = proxy.received.size();
		Emulator.command(191);
		press(button(33));
		assertNotNull(MessageDialog.current);
		Emulator.key(-6);
		await(from, "<KD>\r\n");
		assertNull(EditorForm.active);
		// Presets: the list closes the form; a preset opens it again, closing it sends its font.
		from = proxy.received.size();
		Emulator.command(191);
		press(button(169));
		assertEquals(25, canvas.popup.id);
		assertNull(EditorForm.active);
		Emulator.key(BrowserCanvas.KEY_NUM8);
		Emulator.key(-6);
		assertNotNull("the form again", EditorForm.active);
		Emulator.key(-7);
		assertTrue(await(from, "<FZ,2,").contains("<url," + base + "form.html>"));
		assertEquals(2, Settings.fontLevel);
		// Video view.
		from = proxy.received.size();
		Emulator.command(191);
		press(button(237));
		await(from, "<VW>\r\n");
		assertNull(EditorForm.active);
		// Languages (a phone with a second table): the list sets the code the requests carry.
		Persistence.localeOptions.addElement(new Option(2, "Second"));
		Emulator.command(191);
		press(button(181));
		assertEquals(27, canvas.popup.id);
		Emulator.key(BrowserCanvas.KEY_NUM8);
		Emulator.key(-6);
		assertEquals(2, Strings.languageCode);
		Emulator.key(-6);
		from = proxy.received.size();
		Emulator.command(7);
		assertTrue(await(from, "<RF>").contains("<LN 1 0 2>"));
		Strings.languageCode = 1;
		Settings.load();
		assertEquals(2, Strings.languageCode);
		Strings.languageCode = 1;
		Persistence.localeOptions.removeElementAt(1);
	}

	/** Waits for the page laid out again with the field's value. */
	private static void awaitField(String value) throws Exception
	{
		Emulator.waitFor(() -> Emulator.requestsEnded() && !all(InputField.class).isEmpty() && value.equals(all(InputField.class).get(0).getValue()),
				20000, "the field does not show " + value);
	}

	/** Presses the page's submit button (the block whose request is a <mc press). */
	private static void submit() throws Exception
	{
		for (int i = 0; i < 20 && (BrowserCanvas.focusedItem == null || BrowserCanvas.focusedItem.getAction() == null
				|| !BrowserCanvas.focusedItem.getAction().startsWith("<mc,")); i++)
			Emulator.key(BrowserCanvas.KEY_NUM8);
		Emulator.key(BrowserCanvas.KEY_NUM5);
	}

	@Test
	public void job9_pageForm() throws Exception
	{
		Settings.editMode = 1;
		InputField q = all(InputField.class).get(0);
		int from = proxy.received.size();
		press(q);
		assertEquals(4, TextInputField.instance.mode);
		// Multi-tap: 4 once is g, 6 three times is o; the first key replaces the value.
		Emulator.key(BrowserCanvas.KEY_NUM4);
		for (int i = 0; i < 3; i++)
			Emulator.key(BrowserCanvas.KEY_NUM6);
		assertEquals("go", TextInputField.instance.getText());
		Emulator.command(90);
		assertNull(TextInputField.instance);
		assertTrue(await(from, "<tf,2,go>").contains("<fi," + q.id + ">\r\n<tf,2,go>\r\n"));
		awaitField("go");
		choose(all(ChoiceItem.class).get(0), 1);
		from = proxy.received.size();
		submit();
		waitPage("echo.html");
		assertTrue(pageText(), pageText().contains("Got q=go&c=blue"));
		String mc = sent(proxy, from, "<mc,").get(0);
		assertTrue(mc, mc.contains("<tf,2,go>\r\n") && mc.contains("<sc,1>\r\n"));
	}

	@Test
	public void job9b_nativeEditor() throws Exception
	{
		Emulator.command(5);
		waitPage("form.html");
		// Command 91 from the inline editor: the phone's editor; OK sends the field at once.
		int from = proxy.received.size();
		press(all(InputField.class).get(0));
		Emulator.command(91);
		Emulator.enterText("one");
		assertTrue(await(from, "<tf,3,one>").contains("<fi,"));
		awaitField("one");
		Object canvas = Emulator.canvas();
		Emulator.waitFor(() -> Emulator.current(Emulator.midlet) == canvas, 5000, "the canvas is not shown again");
		// Without inline editing the phone's editor opens at once; the value goes with the submit.
		Settings.editMode = 0;
		press(all(InputField.class).get(0));
		Emulator.enterText("two");
		assertNull(TextInputField.instance);
		assertEquals("two", all(InputField.class).get(0).getValue());
		submit();
		waitPage("echo.html");
		assertTrue(pageText(), pageText().contains("Got q=two&c="));
	}
}
