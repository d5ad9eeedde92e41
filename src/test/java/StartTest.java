import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** Job 1, start: the check refuses on the emulator; behind it the MIDlet loads and sends its first request. */
public class StartTest
{
	@Test
	public void startsBehindTheCheck() throws Exception
	{
		File fs = Files.createTempDirectory("thjava-fs").toFile();
		THJava m = Emulator.start(fs);

		// The try-and-buy stand-in has called startPoint(); its check refused, so nothing began.
		assertNull("the start check must refuse on the emulator", THJava.instance);
		assertNull(THJava.browser);
		assertEquals("1.0", System.getProperty("microedition.io.file.FileConnection.version"));

		// Behind the check. The server setting points at a port that takes the connection but
		// never answers: no server runs there.
		try (ServerSocket port = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			String server = "127.0.0.1:" + port.getLocalPort();
			Emulator.setServer(server);
			Emulator.begin(m);
			assertSame(m, THJava.instance);
			BrowserCanvas canvas = Emulator.canvas();
			Emulator.waitFor(() -> Emulator.current(m) == canvas, 5000, "the canvas is not current");

			// run() loads the settings and strings, then opens the first request.
			port.setSoTimeout(20000);
			try (Socket first = port.accept())
			{
				DataInputStream in = new DataInputStream(first.getInputStream());
				assertEquals("a new session", 0, in.readInt());
				assertTrue("the request has a body", in.readInt() > 0);
				assertNotNull(THJava.browser);
				assertTrue(THJava.sessionStarted);
				assertTrue(Request.started);
				assertEquals("settings loaded from the store", server, Settings.serverHost);

				// While it loads, the canvas paints the loading progress: the bar follows the
				// percentage (once the UI timer, which may reset it, has run).
				Emulator.waitFor(() -> LoadProgress.timedOut || (TimerJob.flags & 1) == 0, 10000, "the UI timer still pending");
				LoadProgress progress = m.loadProgress;
				assertTrue(Browser.loading);
				assertTrue(progress.isShown());
				progress.set(0);
				BufferedImage empty = Emulator.paint();
				progress.set(80);
				BufferedImage filled = Emulator.paint();
				assertEquals(80, progress.painted);
				assertTrue("the progress bar fills (" + changed(empty, filled) + " pixels changed)", changed(empty, filled) > 300);
				assertNull(MessageDialog.current);
			}
		}

		// The connection ends without an answer: the connection alert.
		Emulator.waitFor(() -> MessageDialog.current != null, 20000, "no alert after the first request");
		String alert = Strings.get(Request.CONNECTION_ALERT);
		assertTrue("strings loaded", alert != null && alert.length() > 0);
		assertEquals("the connection alert", alert, MessageDialog.current.text);
	}

	private static int changed(BufferedImage a, BufferedImage b)
	{
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					n++;
		return n;
	}
}
