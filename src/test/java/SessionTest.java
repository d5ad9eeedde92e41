import static org.junit.Assert.assertEquals;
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
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 16: terms and activation, help, statistics, external link, exit; in order on one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest
{
	private static ProxyServer proxy;
	private static String base;
	private static final List<String> shown = new ArrayList<>();

	@BeforeClass
	public static void startAll() throws Exception
	{
		base = Site.create();
		Site.http.createContext("/home.html", ex -> Site.send(ex, "<html><head><title>Home</title></head><body>Home text</body></html>"));
		proxy = Site.serve("home.html");
		THJava m = Emulator.start(Site.tempFs());
		Message.addListener((level, title, text, t) -> shown.add(text));
		// Terms not accepted yet (a first run).
		Emulator.setServer("127.0.0.1:" + proxy.getPort());
		Emulator.begin(m);
	}

	@AfterClass
	public static void stopAll()
	{
		Site.stop();
	}

	private static List<String> sent(String tag)
	{
		List<String> out = new ArrayList<>();
		synchronized (proxy.received)
		{
			for (String r : proxy.received)
				if (r.contains(tag))
					out.add(r);
		}
		return out;
	}

	@Test
	public void job16a_termsHeldRequestResent() throws Exception
	{
		Emulator.waitFor(() -> sent("<EU>").size() > 0 && Emulator.requestsEnded() && Settings.message.length() > 0, 20000, "no terms request");
		assertEquals("no page before the terms", 0, sent("<HP>").size());
		assertTrue(Browser.currentPage == null || Browser.currentPage.url.length() == 0);
		// Activation shows the server's terms; Accept (left softkey) is command 135.
		Emulator.command(133);
		assertEquals(Strings.get(195), MessageDialog.current.title);
		assertEquals("accept the terms of use to browse", MessageDialog.current.text);
		Emulator.key(-6);
		Emulator.waitFor(() -> Browser.currentPage != null && (base + "home.html").equals(Browser.currentPage.url) && Emulator.requestsEnded(),
				20000, "the held request was not sent");
		String held = sent("<HP>").get(0);
		assertTrue(held, held.startsWith("<SZ ") && !held.contains("<EU>"));
		Settings.load();
		assertEquals("accepted and kept", 1, Settings.flags & 1);
	}

	@Test
	public void job16b_help() throws Exception
	{
		BrowserCanvas canvas = Emulator.canvas();
		Emulator.command(17);
		assertEquals(19, canvas.popup.id);
		Emulator.key(BrowserCanvas.KEY_NUM8);
		Emulator.key(-6);
		assertNull(canvas.popup);
		assertEquals(Strings.get(153), MessageDialog.current.title);
		assertEquals(Strings.get(241), MessageDialog.current.text);
		Emulator.key(-7);
		assertNull(MessageDialog.current);
	}

	@Test
	public void job16c_stats() throws Exception
	{
		Emulator.command(18);
		assertEquals(Strings.get(42), MessageDialog.current.title);
		assertTrue(MessageDialog.current.text, MessageDialog.current.text.startsWith(base + "home.html\n"));
		Emulator.key(-7);
		assertNull(MessageDialog.current);
	}

	@Test
	public void job16d_externalLink() throws Exception
	{
		Browser.externalUrl = "tel:5550100";
		Emulator.command(109);
		Emulator.waitFor(() -> shown.stream().anyMatch(s -> s.endsWith("tel:5550100")), 5000, "the phone got no request: " + shown);
		assertNull(Browser.externalUrl);
		// The emulator's platformRequest answers false: the MIDlet runs on.
		assertSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void job16z_exit() throws Exception
	{
		Bookmark mark = new Bookmark("Kept", base + "kept.html", "", Bookmark.BOOKMARK);
		Browser.store.bookmarks.addElement(mark);
		Settings.imageQuality = 1;
		Emulator.command(104);
		Emulator.waitFor(() -> sent("<QT>").size() > 0, 20000, "no <QT>");
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet, 10000, "the MIDlet was not destroyed");
		// What the next start reads.
		Settings.load();
		assertEquals(1, Settings.imageQuality);
		Store kept = new Store();
		assertEquals(base + "home.html", ((Bookmark)kept.history.elementAt(0)).url);
		assertEquals(base + "kept.html", ((Bookmark)kept.bookmarks.lastElement()).url);
	}
}
