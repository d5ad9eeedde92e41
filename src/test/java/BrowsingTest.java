/*
 * Tests the browser's address, link, back, forward, refresh and stop handling by driving the
 * MIDlet in the emulator against a local site behind a proxy. JUnit runs the tests in name order
 * on one shared session, so each test starts on the page the one before it left. c.html counts its
 * renders in cHits, so a visit number shows whether the server was asked again. slow.html signals
 * slowAsked and then holds its answer on slowRelease, so a load is still in flight while job4d
 * stops it. The helpers read the page tree, and the proxy's request log from a position taken
 * before an action.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2-4 (address, link, back/forward/refresh/stop) and the rules they rest on, in order on one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowsingTest
{
	/**
	 * Its received list logs each request text the browser sent; sent() reads it under the list's
	 * lock.
	 */
	private static ProxyServer proxy;
	private static String base;
	/**
	 * Goes 1 in job3, 2 in job4b and 3 in job4c; job4a must not change it, because that page comes
	 * from the cache.
	 */
	private static final AtomicInteger cHits = new AtomicInteger();
	private static final CountDownLatch slowAsked = new CountDownLatch(1);
	private static final CountDownLatch slowRelease = new CountDownLatch(1);

	@BeforeClass
	public static void startAll() throws Exception
	{
		base = Site.create();
		Site.page("/a.html", () -> html("Page A", "Alpha text here. <a href=\"b.html\">to Bravo</a>"));
		Site.page("/b.html", () -> html("Page B", "Bravo text here.<br><a href=\"c.html\">to Charlie</a>"
				+ "<form action=\"c.html\">Name <input name=\"q\" value=\"x\"><input type=\"submit\" value=\"Send\"></form>"));
		Site.page("/c.html", () -> html("Page C", "Charlie visit " + cHits.incrementAndGet() + ". <a href=\"a.html\">to Alpha</a> <a href=\"slow.html\">to Slow</a>"));
		Site.page("/slow.html", () ->
		{
			slowAsked.countDown();
			// The timeout keeps the server thread from being held forever if the test fails before
			// it releases the latch.
			slowRelease.await(20, TimeUnit.SECONDS);
			return html("Slow", "Slow text");
		});
		// Opens the browser on a.html, which becomes history index 0.
		proxy = Site.open("a.html");
		Emulator.waitPage("a.html");
	}

	@AfterClass
	public static void stopAll()
	{
		// Releases the slow page in case job4d failed before its own countDown.
		slowRelease.countDown();
		Site.stop();
	}

	private static String html(String title, String body)
	{
		return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	/** The texts of the page tree, in order. */
	private static List<String> texts(Container c, List<String> out)
	{
		// Walks depth first, so the texts come in the order of the page.
		for (int i = 0; i < c.children.size(); i++)
		{
			Object e = c.children.elementAt(i);
			if (e instanceof TextItem)
				out.add(TextUtil.decode(((TextItem)e).data));
			else if (e instanceof Container)
				texts((Container)e, out);
		}
		return out;
	}

	/** The link actions (blocks with a request) of the page tree. */
	private static List<String> links(Container c, List<String> out)
	{
		for (int i = 0; i < c.children.size(); i++)
		{
			Object e = c.children.elementAt(i);
			if (e instanceof Container)
			{
				// A container with an action is a link; it is added before any links nested in it.
				if (((Container)e).action != null)
					out.add(((Container)e).action);
				links((Container)e, out);
			}
		}
		return out;
	}

	private static String pageText()
	{
		return String.join(" ", texts(Browser.currentPage.root, new ArrayList<>()));
	}

	/** Requests the proxy received from the given position on that contain the tag. */
	private static List<String> sent(int from, String tag)
	{
		List<String> out = new ArrayList<>();
		// The proxy thread appends while the test reads, so the sublist is taken under the same
		// lock.
		synchronized (proxy.received)
		{
			for (String r : proxy.received.subList(from, proxy.received.size()))
				if (r.contains(tag))
					out.add(r);
		}
		return out;
	}

	/** Menu "go to", the address typed in the URL editor, Go. */
	private static void goTo(String address) throws Exception
	{
		// The editor must be open in mode 0 before its text is set on the event thread; command 90
		// then submits it.
		Emulator.command(3);
		assertNotNull("the URL editor opened", TextInputField.instance);
		assertEquals(0, TextInputField.instance.mode);
		Emulator.onEventThread(() -> TextInputField.instance.setText(address));
		Emulator.command(90);
	}

	@Test
	public void job2_goToAddress() throws Exception
	{
		// Typed as a user types it, without the scheme.
		String typed = base.substring("http://".length()) + "b.html";
		// Taken before the action, so sent() sees only the requests that this step caused.
		int from = proxy.received.size();
		goTo(typed);
		Emulator.waitPage("b.html");
		// The request carries the address as typed, exactly once, while the shown page has the
		// full URL with its scheme.
		assertEquals(1, sent(from, "<url," + typed + ">").size());
		assertEquals(base + "b.html", Browser.currentPage.url);
		assertTrue(pageText(), pageText().contains("Bravo text here."));
		assertTrue(links(Browser.currentPage.root, new ArrayList<>()).contains("<url," + base + "c.html>\r\n"));
		assertEquals("Page B", Browser.currentPage.title);
		assertEquals(1, THJava.currentPageIndex);
		// The title bar (its dark blue) is painted with the title's white text on it.
		BufferedImage f = Emulator.paint();
		// A row counts as title bar when more than half its pixels have the bar colour; on a
		// 240-pixel-wide frame that is over 120.
		int rows = 0, white = 0;
		for (int y = 0; y < f.getHeight(); y++)
		{
			int bar = 0, w = 0;
			for (int x = 0; x < f.getWidth(); x++)
			{
				int rgb = f.getRGB(x, y) & 0xFFFFFF;
				bar += rgb == 0x203C78 ? 1 : 0;
				w += rgb == 0xFFFFFF ? 1 : 0;
			}
			if (bar > f.getWidth() / 2)
			{
				rows++;
				white += w;
			}
		}
		// Two rows of slack are allowed under TitleBar.height, and more than 20 white pixels show
		// that the title text was drawn.
		assertTrue("title bar rows " + rows + " / text pixels " + white, rows >= TitleBar.height - 2 && white > 20);
	}

	/** Moves the focus down with the keys to the link with the action. */
	private static void focus(String link) throws Exception
	{
		// Presses down at most 6 times and stops early once the focused item's action is the link;
		// the assert after the loop fails if it was never reached.
		for (int i = 0; i < 6 && (BrowserCanvas.focusedItem == null || !link.equals(BrowserCanvas.focusedItem.getAction())); i++)
			Emulator.key(BrowserCanvas.KEY_NUM8);
		assertEquals("the link is focused", link, BrowserCanvas.focusedItem.getAction());
	}

	@Test
	public void job3_followLink() throws Exception
	{
		focus("<url," + base + "c.html>\r\n");
		Emulator.key(BrowserCanvas.KEY_NUM5);
		Emulator.waitPage("c.html");
		assertTrue(pageText(), pageText().contains("Charlie visit 1."));
		assertEquals(2, THJava.currentPageIndex);
	}

	@Test
	public void job4a_backForwardFromCache() throws Exception
	{
		// The 300 ms sleep gives a stray request time to reach the proxy before the count is
		// compared.
		int from = proxy.received.size();
		Page c = Browser.currentPage;
		Emulator.command(5);
		Emulator.waitPage("b.html");
		assertTrue(pageText().contains("Bravo text here."));
		Emulator.command(4);
		Emulator.waitPage("c.html");
		assertSame("the cached page", c, Browser.currentPage);
		Thread.sleep(300);
		assertEquals("nothing reached the server", from, proxy.received.size());
	}

	@Test
	public void job4b_backForwardFromServer() throws Exception
	{
		int from = proxy.received.size();
		// Emptying the cache forces back to ask the server with <GB> instead of showing a kept
		// page.
		PageCache.trim(-1);
		Emulator.command(5);
		Emulator.waitPage("b.html");
		assertEquals(1, sent(from, "<GB>").size());
		assertEquals(1, THJava.currentPageIndex);
		PageCache.trim(-1);
		Emulator.command(4);
		Emulator.waitPage("c.html");
		assertEquals(1, sent(from, "<GF>").size());
		// Visit 2 proves the page was fetched again and not restored.
		assertTrue(pageText(), pageText().contains("Charlie visit 2."));
		assertEquals(2, THJava.currentPageIndex);
	}

	@Test
	public void job4c_refresh() throws Exception
	{
		int from = proxy.received.size();
		Page before = Browser.currentPage;
		Emulator.command(7);
		// The URL stays c.html, so waitPage cannot tell the reload apart; the test waits for a new
		// Page object with no request still running.
		Emulator.waitFor(() -> Browser.currentPage != before && Emulator.requestsEnded(), 20000, "no reload");
		assertEquals(1, sent(from, "<RF>").size());
		assertTrue(pageText(), pageText().contains("Charlie visit 3."));
		assertEquals(2, THJava.currentPageIndex);
	}

	@Test
	public void job4d_stop() throws Exception
	{
		Page before = Browser.currentPage;
		focus("<url," + base + "slow.html>\r\n");
		Emulator.key(BrowserCanvas.KEY_NUM5);
		// Once the server holds the request, the load is surely in flight when Stop is given.
		assertTrue("the server fetches the slow page", slowAsked.await(20, TimeUnit.SECONDS));
		assertTrue(Browser.loading);
		// The second softkey offers Stop (6) while loading and goes back to Back (5) once it is
		// stopped.
		assertEquals("Stop is offered while it loads", 6, MenuManager.softkeys.commands[1]);
		Emulator.command(6);
		assertFalse(Browser.loading);
		assertEquals("Back again", 5, MenuManager.softkeys.commands[1]);
		// The late answer now arrives; after 1.5 s the browser must still not be loading and must
		// keep the old page.
		slowRelease.countDown();
		Thread.sleep(1500);
		assertFalse(Browser.loading);
		assertSame("the page stays", before, Browser.currentPage);
	}

	@Test
	public void job4e_forwardTellsNewSizeOnce() throws Exception
	{
		// Goes back to B and empties the cache, so the following forward is a server request that
		// can carry the size.
		Emulator.command(5);
		Emulator.waitPage("b.html");
		PageCache.trim(-1);
		// Turned, the view has a new size to tell the server with the next request.
		Emulator.command(153);
		int from = proxy.received.size();
		Emulator.command(4);
		Emulator.waitPage("c.html");
		Emulator.command(153);
		String forward = sent(from, "<GF>").get(0);
		// indexOf equal to lastIndexOf means <SZ appears exactly once in the forward request.
		assertTrue(forward, forward.contains("<SZ ") && forward.indexOf("<SZ ") == forward.lastIndexOf("<SZ "));
	}

	private static List<Thread> timerThreads()
	{
		// java.util.Timer runs its tasks on threads of this class, so counting them counts live
		// timers.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("java.util.TimerThread")).toList();
	}

	@Test
	public void job4f_editorClosedKeepsOneUiTimer() throws Exception
	{
		List<Thread> before = timerThreads();
		// The URL editor opened and closed, twice: the UI timers of the past are stopped.
		for (int i = 0; i < 2; i++)
		{
			Emulator.command(3);
			Emulator.command(92);
		}
		// At most one timer thread may remain beyond those that existed before the editor was
		// opened twice.
		Emulator.waitFor(() -> timerThreads().stream().filter(t -> !before.contains(t)).count() <= 1, 5000, "UI timers left running");
	}

	@Test
	public void rules1_fbAndLnHeaders() throws Exception
	{
		String ln = "<LN 1 0 " + Strings.languageCode + ">\r\n";
		List<String> all = sent(0, "");
		// The first request, the home load, carries <HP> and ends with the language header; in
		// every request indexOf and lastIndexOf match, so <LN 1 appears at most once.
		assertTrue(all.get(0), all.get(0).contains("<HP>\r\n") && all.get(0).endsWith(ln));
		for (String r : all)
			assertEquals(r, r.indexOf("<LN 1"), r.lastIndexOf("<LN 1"));
		// Once pages are cached every request tells the history position first: on page C
		// (index 2 of 0..2) going back from the server.
		String back = sent(0, "<GB>").get(0);
		assertTrue(back, back.startsWith("<FB 2 2>\r\n") && back.endsWith("<GB>\r\n" + ln));
		String link = sent(0, "<url," + base + "c.html>").get(0);
		// The link was followed from page B, index 1 of 0..1.
		assertTrue(link, link.startsWith("<FB 1 1>\r\n") && link.endsWith(ln));
	}

	@Test
	public void rules2_truncatedStream() throws Exception
	{
		// Builds a page stream by hand: a page header, a text, a link block and a second text
		// inside it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte('P');
		out.writeUTF("http://saved/page.html");
		out.writeUTF("Saved");
		out.writeByte(0);
		out.writeShort(176);
		out.writeInt(60);
		for (int i = 0; i < 4; i++)
			out.writeShort(0);
		out.writeByte('T');
		out.writeShort(2);
		out.writeInt(2);
		out.writeByte(0);
		out.writeByte(0);
		out.writeUTF("first line arrived");
		out.writeByte('[');
		out.writeShort(2);
		out.writeInt(20);
		out.writeShort(60);
		out.writeInt(15);
		out.writeUTF("<url,http://saved/next.html>\r\n");
		out.writeByte('T');
		out.writeShort(2);
		out.writeInt(20);
		out.writeByte(4);
		out.writeByte(0);
		out.writeUTF("a link that is cut short");
		byte[] all = bytes.toByteArray();
		// Dropping the last 10 bytes cuts inside the final string, which takes 26 bytes with its
		// length, so that text never completes.
		byte[] cut = java.util.Arrays.copyOf(all, all.length - 10);
		Page before = Browser.currentPage;
		// processStream must still report success and show what arrived: the first text and the
		// link's action, without the cut text.
		assertTrue(Request.processStream(null, new DataInputStream(new ByteArrayInputStream(cut))));
		assertNotSame(before, Browser.currentPage);
		assertEquals("http://saved/page.html", Browser.currentPage.url);
		assertEquals("[first line arrived]", texts(Browser.currentPage.root, new ArrayList<>()).toString());
		assertEquals("[<url,http://saved/next.html>\r\n]", links(Browser.currentPage.root, new ArrayList<>()).toString());
		// The partly received tree must also paint, with a frame arriving within 5 s.
		Emulator.paint();
	}
}
