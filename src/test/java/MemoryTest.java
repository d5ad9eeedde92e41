import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17, low memory: pruning the cache and the page, and the recovery dialog's choices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryTest
{
	private static ProxyServer proxy;
	private static String base;
	private static ServerSocket tooBig;

	@BeforeClass
	public static void startAll() throws Exception
	{
		base = Site.create();
		Site.http.createContext("/", ex ->
		{
			StringBuilder body = new StringBuilder("<html><head><title>" + ex.getRequestURI().getPath() + "</title></head><body>");
			for (int i = 0; i < 30; i++)
				body.append("Line ").append(i).append(" <a href=\"p").append(i).append(".html\">link ").append(i).append("</a><br>");
			Site.html(ex, body.append("</body></html>").toString());
		});
		proxy = Site.open("a.html");
		Emulator.waitPage("a.html");
		// A server of the test: its answer is a page whose image declares 0x7fffffff bytes, more than can be allocated.
		byte[] page = {'P', 0, 3, 'b', 'i', 'g', 0, 0, 0, 0, (byte)176, 0, 0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 'I', 0, 2, 0, 0, 0, 2, 0, 10, 0, 10, 127, -1, -1, -1};
		tooBig = new ServerSocket(0);
		Thread answers = new Thread(() ->
		{
			while (true)
				try (Socket c = tooBig.accept())
				{
					DataInputStream in = new DataInputStream(c.getInputStream());
					DataOutputStream out = new DataOutputStream(c.getOutputStream());
					out.writeInt(in.readInt());
					in.skipNBytes((in.readInt() + 7) & ~7);
					out.writeInt(page.length);
					out.write(ProxyServer.tea(page, true));
				}
				catch (Exception e)
				{
					return;
				}
		});
		answers.setDaemon(true);
		answers.start();
	}

	@AfterClass
	public static void stopAll()
	{
		Site.stop();
	}

	private static void goTo(String name) throws Exception
	{
		Emulator.command(3);
		Emulator.onEventThread(() -> TextInputField.instance.setText(base + name));
		Emulator.command(90);
		Emulator.waitPage(name);
	}

	@Test
	public void job17a_releaseMemory() throws Exception
	{
		goTo("b.html");
		goTo("c.html");
		assertEquals(3, PageCache.count());
		Page page = Browser.currentPage;
		int before = page.root.children.size();
		assertTrue(before > 30);

		// Free memory far below the threshold: the cached pages go first, then the page's elements.
		THJava.releaseMemory(Integer.MAX_VALUE, (Container)null);
		assertEquals(1, PageCache.count());
		assertNotNull(PageCache.get(THJava.currentPageIndex));
		assertSame(page, Browser.currentPage);
		assertEquals(0, page.root.children.size());
		assertEquals(0, page.root.size);

		// Back goes to the server now; the answer is a whole page again.
		int from = proxy.received.size();
		Emulator.command(5);
		Emulator.waitPage("b.html");
		assertTrue(proxy.received.get(from).contains("<GB>"));
		assertTrue(Browser.currentPage.root.children.size() > 30);

		// Under the threshold nothing is dropped.
		THJava.releaseMemory(0, (Container)null);
		assertTrue(Browser.currentPage.root.children.size() > 30);
		THJava.recoverFromLowMemory();
		Emulator.paint();
	}

	/** Refresh (7) gets the answer of the test's server: the image of the page does not fit, the recovery dialog shows. */
	private static void recoveryDialog() throws Exception
	{
		String server = Settings.serverHost;
		Settings.serverHost = "127.0.0.1:" + tooBig.getLocalPort();
		Emulator.command(7);
		// The request thread sets the dialog's softkeys and listener after MessageDialog.current.
		Emulator.waitFor(() -> MessageDialog.current != null && RecoveryScreen.errorKind == 2 && Emulator.requestsEnded(), 10000, "no recovery dialog");
		Settings.serverHost = server;
	}

	@Test
	public void job17b_recoveryDialog() throws Exception
	{
		BrowserCanvas canvas = Emulator.canvas();
		goTo("d.html");
		assertTrue(PageCache.count() > 1);

		// Menu (118) opens the recovery menu; its first item (119) frees and retries: <RF>.
		recoveryDialog();
		Emulator.key(-6);
		assertNotNull(MenuManager.openMenu);
		assertNotNull(MessageDialog.current);
		int from = proxy.received.size();
		Page before = Browser.currentPage;
		Emulator.key(BrowserCanvas.KEY_NUM5);
		assertNull(MessageDialog.current);
		assertEquals(0, RecoveryScreen.errorKind);
		assertTrue(PageCache.count() <= 1);
		Emulator.waitFor(() -> Browser.currentPage != before && Emulator.requestsEnded(), 10000, "no retry");
		assertTrue(proxy.received.get(from).contains("<RF>"));

		// Cancel (120) only retries.
		recoveryDialog();
		int sent = proxy.received.size();
		Emulator.key(-7);
		assertNull(MessageDialog.current);
		Emulator.waitFor(() -> proxy.received.size() > sent && Emulator.requestsEnded(), 10000, "no retry");
		assertTrue(proxy.received.get(sent).contains("<RF>"));

		// More options (121) shows the list of choices.
		recoveryDialog();
		Emulator.key(-6);
		Emulator.key(BrowserCanvas.KEY_NUM8);
		Emulator.key(BrowserCanvas.KEY_NUM5);
		Emulator.waitFor(() -> Emulator.current(Emulator.midlet) instanceof List, 5000, "no recovery screen");
		List list = (List)Emulator.current(Emulator.midlet);
		assertEquals(Strings.get(128), list.getString(0));
		assertEquals(Strings.get(107), list.getString(1));
		// Its "free memory" (122) frees without a retry and closes the dialog.
		assertEquals(Strings.get(129), list.getString(2));
		list.setSelectedIndex(2, true);
		Emulator.commandAction(list, List.SELECT_COMMAND);
		assertNull(MessageDialog.current);
		assertEquals(0, RecoveryScreen.errorKind);
		Emulator.waitFor(() -> Emulator.current(Emulator.midlet) == canvas, 5000, "the canvas is not shown again");
	}
}
