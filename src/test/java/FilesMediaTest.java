import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13 (saved pages and files), 14 (media) and 15 (text message), in order on one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesMediaTest
{
	private static ProxyServer proxy;
	private static String base;
	private static File fs;
	private static File outbox;
	private static final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
	private static final byte[] FILE = bytes(3000, 7);
	private static final byte[] SEGMENT = bytes(20000, 3);
	private static final CountDownLatch segmentHeld = new CountDownLatch(1);
	private static final CountDownLatch segmentRelease = new CountDownLatch(1);
	private static final CountDownLatch bigRelease = new CountDownLatch(1);

	@BeforeClass
	public static void startAll() throws Exception
	{
		outbox = File.createTempFile("sms", ".txt");
		System.setProperty("thjava.sms.outbox", outbox.getPath());
		base = Site.create();
		Site.http.createContext("/", ex ->
		{
			String path = ex.getRequestURI().getPath();
			fetched.add(ex.getRequestMethod() + " " + path);
			byte[] b = null;
			String type = "text/html; charset=utf-8";
			if (path.equals("/a.html"))
				b = ("<html><head><title>Saved Title</title></head><body>Kept offline text. <a href=\"file.bin\">a file</a> <a href=\"big.bin\">a big file</a> <a href=\"nodot\">no dot</a>"
						+ "<form action=\"a.html\" method=\"post\"><input type=\"file\" name=\"f\"></form></body></html>").getBytes(StandardCharsets.UTF_8);
			else if (path.equals("/video.html"))
				b = "<html><head><title>Clip</title></head><body><a href=\"v/0.3gp\">the clip</a></body></html>".getBytes(StandardCharsets.UTF_8);
			else if (path.matches("/v/[0-2]\\.3gp"))
			{
				b = SEGMENT;
				type = "video/3gpp";
			}
			else if (path.equals("/file.bin") || path.equals("/big.bin") || path.equals("/nodot"))
			{
				b = path.equals("/big.bin") ? bytes(200000, 5) : FILE;
				type = "application/octet-stream";
			}
			if (b == null)
			{
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			// Segment 2 comes without a length (chunked).
			ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : path.equals("/v/2.3gp") ? 0 : b.length);
			try
			{
				if (!ex.getRequestMethod().equals("HEAD"))
				{
					boolean held = path.equals("/v/1.3gp") || path.equals("/big.bin");
					ex.getResponseBody().write(b, 0, held ? 8192 : b.length);
					ex.getResponseBody().flush();
					if (path.equals("/v/1.3gp"))
					{
						segmentHeld.countDown();
						segmentRelease.await(20, TimeUnit.SECONDS);
					}
					else if (held)
						bigRelease.await(20, TimeUnit.SECONDS);
					if (held)
						ex.getResponseBody().write(b, 8192, b.length - 8192);
				}
			}
			catch (Exception ignored)
			{
			}
			ex.close();
		});
		Site.http.setExecutor(Executors.newCachedThreadPool());
		fs = Site.tempFs();
		proxy = Site.open("a.html", fs);
		Emulator.waitPage("a.html");
	}

	@AfterClass
	public static void stopAll()
	{
		segmentRelease.countDown();
		bigRelease.countDown();
		Site.stop();
	}

	private static byte[] bytes(int n, int seed)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte)(i * seed + i / 7);
		return b;
	}

	private static String pageText(Container c)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c.children.size(); i++)
		{
			Object e = c.children.elementAt(i);
			if (e instanceof TextItem)
				sb.append(TextUtil.decode(((TextItem)e).data)).append(' ');
			else if (e instanceof Button)
				sb.append(((Button)e).getText()).append(' ');
			else if (e instanceof Container)
				sb.append(pageText((Container)e));
		}
		return sb.toString();
	}

	private static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static List<String> items(ChoiceList l) throws Exception
	{
		return Arrays.asList((String[])get(l, "items"));
	}

	/** Waits for a list on the canvas holding the item, selects it with the keys and presses fire. */
	private static void choose(String item) throws Exception
	{
		BrowserCanvas canvas = Emulator.canvas();
		Emulator.waitFor(() ->
		{
			try
			{
				return canvas.popup != null && items(canvas.popup).contains(item);
			}
			catch (Exception e)
			{
				return false;
			}
		}, 10000, "no list with " + item + " (" + (canvas.popup == null ? null : items(canvas.popup)) + ")");
		ChoiceList list = canvas.popup;
		for (int i = 0; i < 20 && !items(list).get((Integer)get(list, "selected")).equals(item); i++)
			Emulator.key(BrowserCanvas.KEY_NUM8);
		Emulator.key(BrowserCanvas.KEY_NUM5);
	}

	/** Opens the main menu and chooses the item with the keys. */
	private static void menu(String label) throws Exception
	{
		Emulator.command(1);
		Vector<?> items = (Vector<?>)get(MenuManager.openMenu, "items");
		for (int i = 0; i < items.size() && !label.equals(((Object[])items.elementAt((Integer)get(MenuManager.openMenu, "selected")))[0]); i++)
			Emulator.key(BrowserCanvas.KEY_NUM8);
		Emulator.key(BrowserCanvas.KEY_NUM5);
	}

	/** Moves the focus with the keys to the link to the address and follows it. */
	private static void follow(String name) throws Exception
	{
		String link = Request.goCommand(base + name);
		for (int i = 0; i < 8 && (BrowserCanvas.focusedItem == null || !link.equals(BrowserCanvas.focusedItem.getAction())); i++)
			Emulator.key(BrowserCanvas.KEY_NUM8);
		assertEquals(link, BrowserCanvas.focusedItem.getAction());
		Emulator.key(BrowserCanvas.KEY_NUM5);
	}

	@Test
	public void job13a_saveOpenDeletePage() throws Exception
	{
		// Menu, Page, Saved pages: the roots, then the folder c/, "this folder" picks it.
		Emulator.command(123);
		choose("c/");
		choose(Strings.get(1));
		BrowserCanvas canvas = Emulator.canvas();
		Emulator.waitFor(() -> "/c/".equals(Persistence.currentDirectory) && canvas.popup != null, 10000, "folder not picked");

		// Menu, Save page: <ST> brings the page again and it goes into the folder as a .blt file.
		Emulator.key(-7);
		int from = proxy.received.size();
		menu(Strings.get(222));
		File saved = new File(fs, "c/Saved_Title.blt");
		// The request thread writes the file to its end and lists it after Request.busy is cleared.
		Emulator.waitFor(() -> saved.length() > 20 && Emulator.requestsEnded(), 10000, "no saved page in " + Arrays.toString(new File(fs, "c").list()));
		assertTrue(proxy.received.get(from).contains("<ST>"));
		byte[] data = Files.readAllBytes(saved.toPath());
		assertEquals(21, data[0]);
		assertEquals(Settings.fontLevel, data[1]);
		assertEquals('P', data[2]);

		// Open it offline: the list of saved pages of the folder, choose it.
		Page online = Browser.currentPage;
		from = proxy.received.size();
		Emulator.command(123);
		choose("Saved_Title.blt");
		Emulator.waitFor(() -> Browser.currentPage != online, 10000, "the saved page is not shown");
		assertEquals("Saved Title", Browser.currentPage.title);
		assertTrue(pageText(Browser.currentPage.root), pageText(Browser.currentPage.root).contains("Kept offline text."));
		assertTrue(THJava.fileConnectionBusy);
		assertEquals("nothing went to the server", from, proxy.received.size());

		// Delete it from the list with the clear key.
		Emulator.command(123);
		Emulator.waitFor(() -> canvas.popup != null && canvas.popup.id == 21, 10000, "no saved pages list");
		ChoiceList before = canvas.popup;
		Emulator.key(-8);
		Emulator.waitFor(() -> !saved.exists() && canvas.popup != null && canvas.popup != before, 10000, "the file stays");
		assertFalse(Persistence.sessionFiles.contains("/c/Saved_Title.blt"));
		Emulator.key(-7);
		// Back online: the same address, a page from the server.
		Page offline = Browser.currentPage;
		Emulator.command(128);
		Emulator.waitFor(() -> Browser.currentPage != offline, 20000, "the page is not fetched again");
		Emulator.waitPage("a.html");
	}

	@Test
	public void job13b_newFolderDownloadAbort() throws Exception
	{
		// A link to a file (no page) opens the save browser: c/, this folder, "Create a folder", then into it.
		follow("file.bin");
		choose("c/");
		choose(Strings.get(1));
		choose(Strings.get(5));
		choose(Strings.get(0) + "/");
		assertTrue(new File(fs, "c/" + Strings.get(0)).isDirectory());
		choose(Strings.get(1));
		choose(Strings.get(51));
		File got = new File(fs, "c/" + Strings.get(0) + "/file.bin");
		Emulator.waitFor(() -> MessageDialog.current != null && MessageDialog.current.text.startsWith(Strings.get(220)), 10000,
				"no saved note (" + (MessageDialog.current == null ? null : MessageDialog.current.text) + ")");
		assertArrayEquals(FILE, Files.readAllBytes(got.toPath()));
		// The note comes before downloadUrl clears the flag on its thread.
		Emulator.waitFor(() -> (BrowserCanvas.fileFlags & 2) == 0, 10000, "the download goes on");
		Emulator.key(-7);
		assertNull(MessageDialog.current);

		// A long download shows its progress; the Stop softkey (145) ends it. The browser opens at the last folder.
		follow("big.bin");
		choose(Strings.get(1));
		choose(Strings.get(51));
		Emulator.waitFor(() -> MessageDialog.progress != null && MessageDialog.progress.text.contains("/"), 10000, "no progress");
		assertTrue(MessageDialog.current.text, MessageDialog.current.text.startsWith(Strings.get(219) + " big.bin"));
		Emulator.key(-7);
		assertTrue(FileBrowserTask.cancelRequested);
		bigRelease.countDown();
		File big = new File(fs, "c/" + Strings.get(0) + "/big.bin");
		Emulator.waitFor(() -> (BrowserCanvas.fileFlags & 2) == 0, 10000, "the download goes on");
		assertTrue(big.length() + " bytes", big.length() > 0 && big.length() < 200000);
		assertFalse(FileBrowserTask.cancelRequested);
		Emulator.key(-7);

		// A name without a '.' that is taken gets the next free one.
		Files.write(new File(fs, "c/" + Strings.get(0) + "/nodot").toPath(), new byte[1]);
		follow("nodot");
		choose(Strings.get(1));
		choose(Strings.get(51));
		File numbered = new File(fs, "c/" + Strings.get(0) + "/nodot-1");
		Emulator.waitFor(() -> (BrowserCanvas.fileFlags & 2) == 0 && numbered.length() == FILE.length, 10000, "not saved as nodot-1");
		Emulator.key(-7);
	}

	@Test
	public void job13c_upload() throws Exception
	{
		Files.write(new File(fs, "c/up.txt").toPath(), "hello upload".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 8 && !(BrowserCanvas.focusedItem instanceof Button); i++)
			Emulator.key(BrowserCanvas.KEY_NUM8);
		assertTrue("the file field is focused", BrowserCanvas.focusedItem instanceof Button);
		int from = proxy.received.size();
		Emulator.key(BrowserCanvas.KEY_NUM5);
		choose("c/");
		choose("up.txt");
		Emulator.waitFor(() -> pageText(Browser.currentPage.root).contains("up.txt (12 bytes)") && Emulator.requestsEnded(), 10000,
				"no upload shown: " + pageText(Browser.currentPage.root));
		String sent = proxy.received.get(from);
		assertTrue(sent, sent.contains("<FN 7 /up.txt>\r\n<FD 12 hello upload>\r\n"));
		assertTrue(sent.indexOf("<mc,") < sent.indexOf("<FN"));
		// The server's FILE message comes as a note.
		Emulator.waitFor(() -> MessageDialog.current != null, 5000, "no note");
		assertEquals("received up.txt (12 bytes)", MessageDialog.current.text);
		Emulator.key(-7);
	}

	private static List<String> segmentsFetched()
	{
		List<String> out = new ArrayList<>();
		synchronized (fetched)
		{
			for (String f : fetched)
				if (f.startsWith("GET /v/"))
					out.add(f.substring(7));
		}
		return out;
	}

	@Test
	public void job14_video() throws Exception
	{
		Emulator.command(3);
		Emulator.onEventThread(() -> TextInputField.instance.setText(base + "video.html"));
		Emulator.command(90);
		Emulator.waitPage("video.html");
		int from = proxy.received.size();
		Emulator.command(149);
		Emulator.waitFor(() -> THJava.mediaPlayer != null, 10000, "no video view");
		assertTrue(proxy.received.get(from).contains("<VW>"));
		MediaController video = THJava.mediaPlayer;
		assertEquals(1, video.loadMode);
		assertEquals(3, video.segmentCount);
		assertEquals(base + "v/", video.baseUrl);

		// Segment 0 is fetched (no decoder here: it counts as played), then segment 1, held half way.
		assertTrue(segmentHeld.await(10, TimeUnit.SECONDS));
		Emulator.waitFor(() -> "Loading: 40%".equals(video.statusText), 5000, "status " + video.statusText);
		assertEquals(List.of("0.3gp", "1.3gp"), segmentsFetched());
		Emulator.paint();

		// Fire on the video pauses it and goes on.
		for (int i = 0; i < 6 && BrowserCanvas.focusedItem != video; i++)
			Emulator.key(BrowserCanvas.KEY_NUM8);
		Emulator.key(BrowserCanvas.KEY_NUM5);
		assertSame("focused: " + BrowserCanvas.focusedItem, video, BrowserCanvas.focusedItem);
		assertTrue(video.paused);
		Emulator.key(BrowserCanvas.KEY_NUM5);
		assertFalse(video.paused);

		// The rest follows in order, to the end.
		segmentRelease.countDown();
		Emulator.waitFor(() -> video.finished, 10000, "not at the end: " + video.statusText);
		assertEquals(List.of("0.3gp", "1.3gp", "2.3gp"), segmentsFetched());
		assertEquals(3, video.played);
		// "End" comes before the playing thread, at its end, marks the video stopped.
		Emulator.waitFor(() -> "End".equals(video.statusText) && video.stopped, 5000, "status " + video.statusText);

		// Play again from the start; leaving the page stops it.
		Emulator.key(BrowserCanvas.KEY_NUM5);
		assertFalse(video.stopped);
		Emulator.command(5);
		Emulator.waitFor(() -> THJava.mediaPlayer == null && video.stopped && video.closed, 10000, "still playing");
	}

	private static void pressChoiceText(BrowserCanvas canvas) throws Exception
	{
		for (int i = 0; i < 4 && !(BrowserCanvas.focusedItem instanceof TextItem); i++)
			Emulator.key(BrowserCanvas.KEY_NUM8);
		assertTrue("the choice text is focused", BrowserCanvas.focusedItem instanceof TextItem);
		Emulator.key(BrowserCanvas.KEY_NUM5);
	}

	@Test
	public void job15_textMessage() throws Exception
	{
		// A page with a choice text (kind 4): shown text, a zero, the number.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte('P');
		out.writeUTF(base + "contact.html");
		out.writeUTF("Contact");
		out.writeByte(0);
		out.writeShort(176);
		out.writeInt(60);
		for (int i = 0; i < 4; i++)
			out.writeShort(0);
		out.writeByte('T');
		out.writeShort(2);
		out.writeInt(2);
		out.writeByte(0);
		out.writeByte(4);
		out.writeUTF("Call us\u00005551234");
		out.writeByte('E');
		Request.processStream(null, new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		BrowserCanvas canvas = Emulator.canvas();
		pressChoiceText(canvas);
		choose(Strings.get(117));
		Emulator.enterText("Hello there");
		// The sending thread gives the note its softkeys and listener after MessageDialog.current.
		Emulator.waitFor(() -> MessageDialog.current != null && BrowserCanvas.dialogListener == MessageDialog.current, 5000, "no note");
		assertEquals(Strings.get(212), MessageDialog.current.text);
		assertEquals("sms://5551234\tHello there\n", new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
		Emulator.waitFor(() -> Emulator.current(Emulator.midlet) == canvas, 5000, "not back on the canvas");
		Emulator.key(-7);

		// The SMS service fails (its outbox cannot be written): the alert 213.
		System.setProperty("thjava.sms.outbox", fs.getPath());
		assertNull(MessageDialog.current);
		pressChoiceText(canvas);
		choose(Strings.get(117));
		Emulator.enterText("Again");
		Emulator.waitFor(() -> MessageDialog.current != null, 5000, "no alert");
		assertEquals(Strings.get(213), MessageDialog.current.text);
		assertEquals(Strings.get(52), MessageDialog.current.title);
	}
}
