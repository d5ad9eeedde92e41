import java.io.ByteArrayInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The video of a video view page (the answer to <VW>): an element of the page that plays the
 * segments baseUrl + "N.3gp" one after the other. A MediaLoader fetches them in order (loadMode
 * 0: the base address is played as one stream; 1: each segment is downloaded into memory and
 * played from there; 2: each segment's address is handed to the player); while a segment is
 * fetched the status line shows the progress. The segments known to exist are the loader's
 * knownIndices: all of them when the page gave their number, else this controller asks the
 * server for each next one (HEAD) until there is none. THJava.mediaPlayer is the one playing;
 * THJava pauses and resumes it around menus and stops and closes it when the page is left.
 */
final class MediaController extends Element implements PlayerListener, Runnable
{
	/** While set, the loader does not repaint the canvas (a menu or dialog covers the video). */
	static boolean suppressRepaint = false;

	/** 0 stream, 1 download each segment, 2 hand each segment's address to the player. */
	int loadMode;

	/** True while a segment is being downloaded. */
	boolean loading;

	/** The status line drawn over the video ("Connecting...", "Loading: 40%"). */
	String statusText = "";

	/** True when no status line is drawn. */
	boolean statusHidden = false;

	/** Address the segment numbers are appended to ("http://host/v/" gives "http://host/v/0.3gp"). */
	String baseUrl;

	/** Number of segments, or -1 while unknown. */
	int segmentCount;

	/** The loader of the segments, or null before start. */
	MediaLoader loader;

	/** The player of the current segment, or null. */
	Player player;

	/** Index of the segment playing (or last played), -1 before the first. */
	int segment = -1;

	/** Segments handed to the player so far (in order). */
	int played = 0;

	boolean paused = false;
	boolean stopped = true;
	boolean finished = false;
	boolean closed = false;

	/** The last player event ("" before the first; the PlayerListener constants). */
	private String event = "";

	/** The data of the last segment taken from the loader (a failed fetch leaves it there). */
	private byte[] lastData;

	/** Next segment index to ask the server about, and when it was last asked. */
	private int probeIndex = 0;
	private long lastProbe = 0L;

	private Thread thread;

	MediaController(int x, int y, int width, int height, Container parent, String baseUrl, int loadMode, int segmentCount)
	{
		reset();
		this.parent = parent;
		this.baseUrl = (baseUrl == null) ? "" : baseUrl;
		this.loadMode = loadMode;
		this.segmentCount = segmentCount;
		focusMode = 1;
		setBounds(x, y, width, height);
	}

	/**
	 * Makes the video of a video view page and starts it: the controller is added to parent (when
	 * given), becomes THJava.mediaPlayer (the one before is closed) and starts fetching and
	 * playing. segmentCount -1 when the page does not say how many segments there are.
	 */
	static MediaController play(String baseUrl, int loadMode, int segmentCount, Container parent, int x, int y, int width, int height)
	{
		if (THJava.mediaPlayer != null)
		{
			THJava.mediaPlayer.control("stop");
			THJava.mediaPlayer.close();
			THJava.mediaPlayer = null;
		}
		MediaController controller = new MediaController(x, y, width, height, parent, baseUrl, loadMode, segmentCount);
		if (parent != null)
			parent.add(controller);
		THJava.mediaPlayer = controller;
		controller.start();
		return controller;
	}

	/** The last player event of a controller: "" before any, else a PlayerListener constant. */
	static String lastEvent(MediaController controller)
	{
		if (controller == null)
			return "";
		return controller.event;
	}

	/** Starts (or restarts from the first segment) fetching and playing. */
	synchronized void start()
	{
		if (closed || !stopped)
			return;
		stopped = false;
		finished = false;
		paused = false;
		segment = -1;
		played = 0;
		event = "";
		lastData = null;
		probeIndex = 0;
		statusText = "Connecting...";
		loader = new MediaLoader(this);
		loader.baseUrl = baseUrl;
		if (loadMode == 0)
		{
			loader.knownIndices = "0,";
			loader.state = "finished";
		}
		else if (segmentCount >= 0)
		{
			StringBuffer known = new StringBuffer();
			for (int i = 0; i < segmentCount; i++)
				known.append(i).append(',');
			loader.knownIndices = known.toString();
			loader.state = "finished";
		}
		else
			loader.state = "started";
		loader.start();
		thread = new Thread(this);
		thread.start();
	}

	/** A short pause of the loader while it waits for the next segment to exist. */
	void sleepBriefly()
	{
		try
		{
			Thread.sleep(250L);
		}
		catch (InterruptedException ignored)
		{
		}
	}

	/** Shows a message in the status line (run on the UI thread by CallbackRunner). */
	void showMessage(String text)
	{
		statusText = (text == null) ? "" : text;
		repaintView();
	}

	/** Hands a message to the UI thread. */
	private void postMessage(String text)
	{
		try
		{
			Display.getDisplay(THJava.instance).callSerially(new CallbackRunner(this, text));
		}
		catch (Exception e)
		{
			showMessage(text);
		}
	}

	/** "stop" ends playing and fetching, "pause"/"play" pause and go on, "start" starts again. */
	void control(String command)
	{
		if ("stop".equals(command))
		{
			stopped = true;
			paused = false;
			closePlayer();
			if (loader != null)
			{
				loader.cancelled = true;
				loader.waiting = true;
			}
			statusText = "Stopped";
			repaintView();
		}
		else if ("pause".equals(command))
			pause();
		else if ("play".equals(command) || "resume".equals(command))
		{
			if (stopped)
				start();
			else
				resume();
		}
		else if ("start".equals(command))
		{
			control("stop");
			waitForEnd();
			start();
		}
	}

	/** Pauses the segment playing (menus and dialogs over the video); fetching goes on. */
	void pause()
	{
		if (stopped || paused)
			return;
		paused = true;
		suppressRepaint = true;
		try
		{
			if (player != null && player.getState() == Player.STARTED)
				player.stop();
		}
		catch (Exception ignored)
		{
		}
	}

	/** Goes on playing after pause. */
	void resume()
	{
		suppressRepaint = false;
		if (stopped || !paused)
			return;
		paused = false;
		try
		{
			if (player != null && event != PlayerListener.END_OF_MEDIA)
				player.start();
		}
		catch (Exception ignored)
		{
		}
		repaintView();
	}

	/** Ends everything; the controller cannot be started again. */
	void close()
	{
		if (!stopped)
			control("stop");
		closed = true;
		suppressRepaint = false;
	}

	/** Waits for the playing thread to end (after stop). */
	private void waitForEnd()
	{
		Thread t = thread;
		if (t == null || t == Thread.currentThread())
			return;
		try
		{
			t.join();
		}
		catch (InterruptedException ignored)
		{
		}
	}

	private void closePlayer()
	{
		Player p = player;
		player = null;
		if (p == null)
			return;
		try
		{
			p.removePlayerListener(this);
			p.stop();
		}
		catch (Exception ignored)
		{
		}
		try
		{
			p.close();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * The playing thread: takes each segment from the loader as it becomes ready, plays it, and
	 * takes the next when the player reports the end of the media.
	 */
	public void run()
	{
		MediaLoader current = loader;
		try
		{
			while (!stopped && !closed && current == loader)
			{
				boolean idle = player == null || event == PlayerListener.END_OF_MEDIA;
				if (idle && !paused && current.dataReady)
				{
					playNext(current);
					continue;
				}
				if (idle && current.stage == 2 && !current.dataReady)
				{
					// The loader found no further segment: everything was played.
					finished = true;
					closePlayer();
					postMessage(played > 0 ? "End" : "No video");
					break;
				}
				if (current.stage <= 0 && !current.dataReady && segmentCount < 0 && loadMode != 0)
					probe(current);
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException ignored)
				{
				}
			}
		}
		finally
		{
			// Wake the loader wherever it waits, so that its thread ends too.
			if (stopped || closed || finished)
			{
				current.cancelled = true;
				current.waiting = true;
				current.markConsumed();
				current.resumeLoading();
			}
			if (current == loader)
				stopped = true;
		}
	}

	/** Takes the ready segment from the loader, lets it fetch the next one, and plays this one. */
	private void playNext(MediaLoader current)
	{
		byte[] data;
		int index;
		synchronized (current)
		{
			if (!current.dataReady)
				return;
			data = current.data;
			index = current.index - 1;
		}
		// Consumed: the loader goes on with the next segment while this one plays.
		current.markConsumed();
		closePlayer();
		String locator = null;
		boolean failed = false;
		if (loadMode == 0)
		{
			locator = baseUrl;
			index = 0;
		}
		else if (data == null || data == lastData || data.length == 0)
			failed = true;
		else if (loadMode == 2)
			locator = new String(data);
		lastData = data;
		segment = index;
		if (failed)
		{
			event = PlayerListener.END_OF_MEDIA;
			postMessage("Segment " + index + " not loaded");
			return;
		}
		played++;
		try
		{
			Player p;
			if (locator != null)
				p = Manager.createPlayer(locator);
			else
				p = Manager.createPlayer(new ByteArrayInputStream(data), "video/3gpp");
			event = "";
			p.addPlayerListener(this);
			player = p;
			p.realize();
			p.prefetch();
			if (paused || stopped)
				return;
			p.start();
			statusText = "";
			repaintView();
		}
		catch (Throwable e)
		{
			// No decoder for the segment here: it counts as played, and the next one follows.
			closePlayer();
			event = PlayerListener.END_OF_MEDIA;
			postMessage("Segment " + index + ": cannot play");
		}
	}

	/**
	 * Asks the server whether the segment the loader waits for exists: it is added to the
	 * loader's known segments, or, when there is none, the loader is told that all are known.
	 */
	private void probe(MediaLoader current)
	{
		int wanted = Math.max(current.index, 0);
		if (wanted < probeIndex)
			return;
		long now = System.currentTimeMillis();
		if (now - lastProbe < 500L)
			return;
		lastProbe = now;
		String url = baseUrl + wanted + ".3gp";
		HttpConnection connection = null;
		int code = -1;
		try
		{
			connection = (HttpConnection)Connector.open(url);
			connection.setRequestMethod(HttpConnection.HEAD);
			code = connection.getResponseCode();
		}
		catch (ClassCastException e)
		{
			// Not an HTTP address: take the segment as there; the loader finds out.
			code = HttpConnection.HTTP_OK;
		}
		catch (Exception e)
		{
			code = -1;
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (Exception ignored)
			{
			}
		}
		if (code == HttpConnection.HTTP_OK)
		{
			current.knownIndices = current.knownIndices + wanted + ",";
			probeIndex = wanted + 1;
		}
		else if (code == HttpConnection.HTTP_NOT_FOUND || code == HttpConnection.HTTP_GONE || code < 0 && wanted > 0)
		{
			segmentCount = wanted;
			current.state = "finished";
		}
	}

	public void playerUpdate(Player p, String playerEvent, Object eventData)
	{
		if (p != player)
			return;
		if (PlayerListener.END_OF_MEDIA.equals(playerEvent))
			event = PlayerListener.END_OF_MEDIA;
		else if (PlayerListener.STARTED.equals(playerEvent))
			event = PlayerListener.STARTED;
		else if (PlayerListener.STOPPED.equals(playerEvent))
			event = PlayerListener.STOPPED;
		else if (PlayerListener.ERROR.equals(playerEvent))
		{
			event = PlayerListener.END_OF_MEDIA;
			postMessage("Error: " + eventData);
		}
		repaintView();
	}

	private void repaintView()
	{
		if (suppressRepaint)
			return;
		try
		{
			THJava.repaintCanvas();
		}
		catch (Exception ignored)
		{
		}
	}

	void paint()
	{
		Graphics g = Browser.offscreenGraphics;
		if (g == null || parent == null)
			return;
		int x = left - parent.getX();
		int y = top - parent.getY();
		int w = getWidth();
		int h = getHeight();
		int saved = g.getColor();
		g.setColor(0x000000);
		g.fillRect(x, y, w, h);
		if (BrowserCanvas.focusedItem == this)
		{
			g.setColor(0x0000FF);
			g.drawRect(x, y, w - 1, h - 1);
		}
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		String state;
		if (closed || stopped && !finished)
			state = "Stopped";
		else if (finished)
			state = "End";
		else if (paused)
			state = "Paused";
		else if (player != null && event == PlayerListener.STARTED)
			state = "Playing " + (segment + 1) + (segmentCount > 0 ? "/" + segmentCount : "");
		else
			state = "";
		// Play / pause sign in the middle.
		int cx = x + w / 2;
		int cy = y + h / 2;
		int r = Math.max(4, Math.min(w, h) / 8);
		if (paused || stopped || finished)
			g.fillTriangle(cx - r, cy - r, cx - r, cy + r, cx + r, cy);
		else if (player != null && event == PlayerListener.STARTED)
		{
			g.fillRect(cx - r, cy - r, r * 2 / 3, r * 2);
			g.fillRect(cx + r / 3, cy - r, r * 2 / 3, r * 2);
		}
		if (state.length() > 0)
			g.drawString(state, x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
		if (!statusHidden && statusText != null && statusText.length() > 0)
			g.drawString(statusText, x + (w - font.stringWidth(statusText)) / 2, y + h - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(saved);
	}

	/** Fire on the video: pause / go on, or play again once stopped or ended. */
	boolean handleClick(int x, int y)
	{
		if (!contains(x, y))
			return false;
		if (closed)
			return true;
		if (stopped || finished)
		{
			stopped = true;
			start();
		}
		else if (paused)
			resume();
		else
			pause();
		return true;
	}
}
