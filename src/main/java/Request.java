import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One request to the layout server, run on its own thread: it sends the request text to
 * Settings.serverHost over a socket, reads the answer and parses the page stream into a Page,
 * which it puts on screen and into the page cache. The same parser replays saved pages.
 *
 * Wire format, both ways: int session id, int length of the body, then the body encrypted with
 * TeaCipher in 8-byte blocks (zero padded to a multiple of 8). The request body is the request
 * text (UTF-8), the answer body is the page stream (see readPage).
 */
final class Request implements Runnable
{
	/** True after the server answered; false after a failed connection. */
	static boolean connected;

	/** True once the session was opened (open). */
	static boolean started;

	/** True while a request started by the user runs; new presses wait for it. */
	static boolean busy;

	/** The request started last. */
	static Request last;

	/** False after the server address changed, until the new server answers. */
	static boolean serverConfirmed;

	/** Session id the server gave, 0 before the first answer. */
	static int sessionId;

	/** Bumped by touch and cancelAll: answers of older requests are not shown. */
	private static long stamp;

	/** Requests whose connection is open. */
	private static Vector running = new Vector();

	/** Show the loading progress while the request runs. */
	boolean showProgress = true;

	/** The starter yields to the request thread. */
	boolean yieldOnStart = true;

	/** The answer updates the page on screen: the view stays where it is. */
	boolean keepView;

	/** No alert when the connection fails. */
	boolean silent;

	/** Entry the answer page goes into (flag 64). */
	PageCache cacheEntry;

	/** The answer is written to a saved-page file instead of being shown. */
	boolean storeToFile;

	/** Tell the user when the answer came (upload). */
	boolean notifyUser;

	/** The request text, or the ready body bytes. */
	private String text;
	private byte[] body;

	private long myStamp;
	private boolean cancelled;
	private boolean fromList;
	private StreamConnection connection;

	Request()
	{
		this("");
	}

	Request(String text)
	{
		this.text = text;
		fromList = THJava.bookmarkMode;
	}

	/** A request whose body is given as bytes (file upload). */
	Request(byte[] body)
	{
		this.body = body;
		this.text = "";
		fromList = THJava.bookmarkMode;
	}

	/** The tag that loads the given address. */
	static String goCommand(String url)
	{
		return "<url," + url + ">\r\n";
	}

	/** Shows an alert with the given title and text. */
	static void alert(String title, String text)
	{
		MessageDialog.show(title, text, 1, 0, 0);
	}

	/** Starts the session: the first request goes to the server with the screen size. */
	final void open(boolean first)
	{
		if (first)
		{
			started = true;
			sessionId = 0;
			Browser.sentWidth = 0;
			Browser.sentHeight = 0;
			Browser.sentLineHeight = 0;
			PageCache.clear();
		}
		String request = Browser.sessionPrefix() + "<HP>\r\n";
		if ((Settings.flags & 1) != 1)
		{
			// Held back until the terms are accepted, as sendRequest does.
			THJava.lastTextSent = request;
			request = "<EU>\r\n" + Browser.sessionPrefix();
		}
		if ((Settings.flags & 4) != 4)
			request = request + "<LN 1 0 " + Strings.languageCode + ">\r\n";
		if (Browser.pendingCommands.length() > 0)
		{
			request = request + Browser.pendingCommands.toString();
			Browser.pendingCommands.delete(0, Browser.pendingCommands.length());
		}
		text = request;
		busy = true;
		run();
	}

	/**
	 * Shows a list (0 history, 1 frequent, 2 bookmarks) in place of the page; the page is kept
	 * to come back to.
	 */
	static void openList(int mode, boolean rebuild)
	{
		if (!THJava.bookmarkMode)
		{
			Browser.saveState();
			if (THJava.pageCacheEnabled && PageCache.get(THJava.currentPageIndex) != null)
			{
				// The list is no history page: leaving it switches back to the cached entry.
				PageCache.currentIndex = THJava.currentPageIndex;
				THJava.currentPageIndex = -1;
			}
			THJava.bookmarkMode = true;
		}
		Browser.listMode = mode;
		if (rebuild || BookmarkView.current == null || BookmarkView.current.mode != mode)
			BookmarkView.open(mode);
		THJava.refreshMenu();
		if (THJava.instance != null && THJava.instance.getCanvas() != null)
			THJava.instance.getCanvas().repaint();
	}

	/** Closes the connections of all running requests; their answers are dropped. */
	static void cancelAll()
	{
		stamp++;
		Vector list = running;
		running = new Vector();
		for (int i = 0; i < list.size(); i++)
		{
			Request r = (Request)list.elementAt(i);
			r.cancelled = true;
			r.close();
		}
	}

	/** Clears the load state after a stop. */
	static void reset()
	{
		busy = false;
		Browser.loading = false;
		if (THJava.instance != null && THJava.instance.loadProgress != null)
		{
			THJava.instance.loadProgress.base = 0;
			THJava.instance.loadProgress.set(0);
		}
	}

	/** Drops the queued commands that start with the given tag. */
	static void removeQueued(String tag)
	{
		StringBuffer queue = Browser.pendingCommands;
		String all = queue.toString();
		StringBuffer kept = new StringBuffer();
		int pos = 0;
		while (pos < all.length())
		{
			int end = all.indexOf(">\r\n", pos);
			end = (end < 0) ? all.length() : end + 3;
			String command = all.substring(pos, end);
			if (!command.startsWith(tag))
				kept.append(command);
			pos = end;
		}
		queue.delete(0, queue.length());
		queue.append(kept.toString());
	}

	/** Sends the commands at once when connected, else queues them for the next request. */
	static void sendNow(String commands)
	{
		if (commands == null || commands.length() == 0)
			return;
		if (connected)
		{
			Request request = new Request(commands);
			request.showProgress = false;
			request.silent = true;
			new Thread(request).start();
		}
		else
			Browser.pendingCommands.append(commands);
	}

	/** Points the client at another server; the next request starts a new session there. */
	static void setServer(String address)
	{
		if (address == null)
			address = "";
		address = address.trim();
		int scheme = address.indexOf("://");
		if (scheme >= 0)
			address = address.substring(scheme + 3);
		if (address.endsWith("/"))
			address = address.substring(0, address.length() - 1);
		Settings.serverHost = address;
		cancelAll();
		connected = false;
		sessionId = 0;
		Browser.sentWidth = 0;
		Browser.sentHeight = 0;
		Browser.sentLineHeight = 0;
		PageCache.clear();
	}

	/** Starts a new parse generation (an offline page replaces what is loading) and returns its stamp. */
	static long touch()
	{
		return ++stamp;
	}

	private void close()
	{
		try
		{
			if (connection != null)
				connection.close();
		}
		catch (Exception ignored)
		{
		}
		connection = null;
	}

	/** Sends the request and handles the answer. */
	public final void run()
	{
		last = this;
		myStamp = stamp;
		DataInputStream in = null;
		DataOutputStream out = null;
		byte[] answer = null;
		try
		{
			if (showProgress)
			{
				Browser.loading = true;
				if (THJava.instance != null && THJava.instance.loadProgress != null)
					THJava.instance.updateProgress(0);
				// The softkeys offer Stop while the page loads, unless an open menu or dialog holds them.
				if (THJava.instance != null && MenuManager.openMenu == null && BrowserCanvas.dialogListener == null)
					THJava.refreshMenu();
			}
			if (body == null)
			{
				applyFontRequest(text);
				// The server always lays out for the current view and font.
				String prefix = Browser.sessionPrefix();
				if (prefix.length() > 0 && text.indexOf("<SZ ") < 0)
					text = prefix + text;
			}
			byte[] plain = (body != null) ? body : text.getBytes("UTF-8");
			String host = Settings.serverHost;
			if (host == null || host.length() == 0)
				throw new IOException("no server");
			if (host.indexOf(':') < 0)
				host = host + ":80";
			running.addElement(this);
			connection = (StreamConnection)Connector.open("socket://" + host, Connector.READ_WRITE, true);
			out = connection.openDataOutputStream();
			out.writeInt(sessionId);
			out.writeInt(plain.length);
			out.write(crypt(plain, true));
			out.flush();
			if (text.indexOf("<SZ ") >= 0)
				noteSize(text);
			in = connection.openDataInputStream();
			int session = in.readInt();
			int length = in.readInt();
			byte[] data = new byte[(length + 7) & ~7];
			int read = 0;
			while (read < data.length)
			{
				int n = in.read(data, read, Math.min(1024, data.length - read));
				if (n < 0)
					break;
				read += n;
				if (showProgress && THJava.instance != null && THJava.instance.loadProgress != null && data.length > 0)
					THJava.instance.updateProgress(read * 80 / data.length);
			}
			if (cancelled || myStamp != stamp)
				return;
			sessionId = session;
			connected = true;
			serverConfirmed = true;
			answer = crypt(data, false);
			if (read < data.length)
			{
				// A cut answer is parsed as far as it goes.
				length = Math.min(length, read & ~7);
			}
			if (length < answer.length)
			{
				byte[] exact = new byte[length];
				System.arraycopy(answer, 0, exact, 0, length);
				answer = exact;
			}
		}
		catch (Exception e)
		{
			if (!cancelled && myStamp == stamp)
			{
				connected = false;
				if (!silent)
					alert(Strings.get(52), Strings.get(CONNECTION_ALERT));
			}
		}
		finally
		{
			running.removeElement(this);
			try
			{
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			}
			catch (Exception ignored)
			{
			}
			close();
			if (last == this || showProgress)
			{
				busy = false;
				Browser.loading = false;
				// The load is over, so the long-load state of the UI timer ends with it.
				LoadProgress.timedOut = false;
			}
		}
		if (answer == null)
		{
			finish();
			return;
		}
		try
		{
			if (text.indexOf("<KD>") >= 0)
				PageCache.clear();
			if (storeToFile || text.indexOf("<ST>") >= 0)
				saveAnswer(answer);
			else
				processStream(this, new DataInputStream(new ByteArrayInputStream(answer)));
			if (text.indexOf("<QT>") >= 0)
				connected = false;
		}
		catch (OutOfMemoryError oome)
		{
			// The first page has nothing shown to free yet.
			if (Browser.currentPage != null)
				THJava.recoverFromLowMemory();
			// A page or image did not fit: the recovery dialog offers to free memory and retry. It
			// comes after the canvas is put to rest, which would close the dialog's menu.
			RecoveryScreen.errorKind = 2;
			finish();
			MessageDialog.showChoice(Strings.get(126), Strings.get(134), Strings.get(19), 118, Strings.get(20), 120).cancellable = false;
			return;
		}
		catch (Exception ignored)
		{
		}
		finish();
	}

	/** Index in the string table of the text of the connection alert (title: 52). */
	static final int CONNECTION_ALERT = 53;

	/** Puts the canvas back to rest after a request. */
	private void finish()
	{
		if (!showProgress || THJava.instance == null)
			return;
		try
		{
			if (THJava.instance.loadProgress != null)
			{
				THJava.instance.loadProgress.base = 0;
				THJava.instance.loadProgress.set(100);
			}
			THJava.refreshMenu();
			if (THJava.instance.getCanvas() != null)
				THJava.instance.getCanvas().repaint();
		}
		catch (Exception ignored)
		{
		}
	}

	/** Remembers the screen size and font metrics the server was told. */
	private static void noteSize(String text)
	{
		try
		{
			int pos = text.indexOf("<SZ ") + 4;
			int end = text.indexOf('>', pos);
			String values = text.substring(pos, end).trim() + " ";
			int[] numbers = new int[4];
			int n = 0;
			int start = 0;
			int space;
			while (n < 4 && (space = values.indexOf(' ', start)) > start)
			{
				numbers[n++] = Integer.parseInt(values.substring(start, space));
				start = space + 1;
			}
			Browser.sentWidth = numbers[0];
			Browser.sentHeight = numbers[1];
			Browser.sentLineHeight = numbers[2];
			Browser.sentCharWidth = numbers[3];
		}
		catch (Exception ignored)
		{
		}
	}

	/** A font request ("<FZ,level,...>") puts the page font at its level before the server lays out. */
	private static void applyFontRequest(String text)
	{
		int pos = text.indexOf("<FZ,");
		if (pos < 0)
			return;
		try
		{
			int end = text.indexOf(',', pos + 4);
			int level = Integer.parseInt(text.substring(pos + 4, end));
			if (level != Settings.fontLevel)
			{
				Settings.fontLevel = (byte)level;
				Browser.applyFontLevel();
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/** TEA over the data, zero-padded to whole 8-byte blocks. */
	static byte[] crypt(byte[] data, boolean encrypt)
	{
		byte[] padded = new byte[(data.length + 7) & ~7];
		System.arraycopy(data, 0, padded, 0, data.length);
		byte[] result = new byte[padded.length];
		new TeaCipher(encrypt).transform(padded, 0, padded.length, result, 0);
		return result;
	}

	/** Writes the answer of <ST> to a saved-page file in the current folder. */
	private void saveAnswer(byte[] answer)
	{
		if (!THJava.hasFileConnection)
			return;
		String name = FileBrowserTask.savedFileName;
		if (name == null || name.length() == 0)
		{
			String title = (Browser.currentPage != null) ? Browser.currentPage.title : null;
			if (title == null || title.length() == 0)
				title = "page";
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < title.length() && sb.length() < 24; i++)
			{
				char c = title.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')
					sb.append(c);
				else if (c == ' ')
					sb.append('_');
			}
			if (sb.length() == 0)
				sb.append("page");
			name = sb.toString() + ".blt";
			FileBrowserTask.savedFileName = name;
		}
		String folder = Persistence.currentDirectory;
		if (folder == null || folder.length() == 0 || folder.equals("/"))
			folder = FileBrowserTask.getCurrentPath();
		FileBrowserTask.setCurrentPath(folder);
		FileBrowserTask.writeFile((byte)0, new ByteArrayInputStream(answer), folder + name, answer.length);
		FileBrowserTask.savedFileName = null;
		storeToFile = false;
	}

	// ------------------------------------------------------------------------------------------
	// The page stream
	// ------------------------------------------------------------------------------------------

	/** Record tags of the page stream. */
	static final int TAG_PAGE = 'P';
	static final int TAG_BLOCK = '[';
	static final int TAG_END_BLOCK = ']';
	static final int TAG_TEXT = 'T';
	static final int TAG_FIELD = 'F';
	static final int TAG_CHOICE = 'C';
	static final int TAG_IMAGE = 'I';
	static final int TAG_MESSAGE = 'M';
	static final int TAG_VIDEO = 'V';
	static final int TAG_END = 'E';

	/** Parse state of one stream. */
	private Page page;
	private int pageIndex;
	private int pageLast;
	private int pageState;
	private int pageSubState;
	private Vector images;
	private Vector forms;

	/**
	 * The video of a video view page (record V), played when the page is shown: the segments'
	 * base address, its container, and x, y, width, height, load mode, segment count.
	 */
	private String videoUrl;
	private Container videoParent;
	private int[] video;

	/**
	 * Reads a page stream and shows what it carries: status messages, and the page if there is
	 * one. request is null when a saved page is replayed from a file. A stream cut short shows
	 * the part that arrived.
	 */
	static boolean processStream(Request request, DataInputStream in) throws IOException
	{
		Request parse = (request != null) ? request : new Request();
		boolean offline = (request == null);
		long start = offline ? stamp : parse.myStamp;
		parse.page = null;
		parse.images = new Vector();
		parse.forms = new Vector();
		parse.videoUrl = null;
		int bytes = 0;
		try
		{
			bytes = parse.readStream(in);
		}
		catch (IOException cut)
		{
			// Keep what arrived.
		}
		if (parse.page == null)
			return false;
		if (start != stamp)
			return false;
		parse.page.contentLength = bytes;
		Browser.pageInfo = parse.page;
		parse.page.refresh();
		parse.show(offline);
		return true;
	}

	/** Reads the records; returns the number of bytes read. */
	private int readStream(DataInputStream in) throws IOException
	{
		Vector stack = new Vector();
		Container current = null;
		int count = 0;
		PageFont font = Browser.textFont;
		while (true)
		{
			int tag = in.read();
			if (tag < 0)
				break;
			count++;
			if (tag == TAG_END)
				break;
			switch (tag)
			{
			case TAG_PAGE:
			{
				String url = in.readUTF();
				String title = in.readUTF();
				byte type = in.readByte();
				int width = in.readShort();
				int height = in.readInt();
				pageIndex = in.readShort();
				pageLast = in.readShort();
				pageState = in.readShort();
				pageSubState = in.readShort();
				page = new Page(url, type, width, height);
				page.title = title;
				page.root.width = width;
				current = page.root;
				stack.removeAllElements();
				count += 19;
				break;
			}
			case TAG_BLOCK:
			{
				int x = in.readShort();
				int y = in.readInt();
				int w = in.readShort();
				int h = in.readInt();
				String action = in.readUTF();
				Container block = new Container(x, y, w, h, current);
				if (action.length() > 0)
				{
					block.action = action;
					block.focusMode = 1;
				}
				if (current != null)
				{
					current.add(block);
					stack.addElement(current);
				}
				current = block;
				count += 12 + action.length();
				break;
			}
			case TAG_END_BLOCK:
				if (stack.size() > 0)
				{
					current = (Container)stack.lastElement();
					stack.removeElementAt(stack.size() - 1);
				}
				break;
			case TAG_TEXT:
			{
				int x = in.readShort();
				int y = in.readInt();
				int style = in.readByte();
				int kind = in.readByte();
				String value = in.readUTF();
				if (current == null)
					break;
				// The stream gives the top of the line; TextItem takes the baseline row.
				font.setStyle(style);
				int baseline = y + font.getAscent() - 1;
				font.setStyle(Font.STYLE_PLAIN);
				TextItem item = new TextItem(x, baseline, TextUtil.encode(value), current, style);
				item.type = (byte)kind;
				item.size = value.length();
				if (current.action != null || kind == 3 || kind == 4)
					item.focusMode = 1;
				current.add(item);
				count += 8 + value.length();
				break;
			}
			case TAG_FIELD:
			{
				int x = in.readShort();
				int y = in.readInt();
				int w = in.readShort();
				int h = in.readShort();
				int type = in.readByte();
				int id = in.readShort();
				int maxLength = in.readShort();
				String value = in.readUTF();
				if (current == null)
					break;
				if (type == 7)
				{
					// A file field: pressing it picks a file to upload (FileBrowserTask.uploadButton).
					Button file = new Button(x, y, w, h, TextUtil.encode(value), current);
					file.id = id;
					current.add(file);
					count += 16 + value.length();
					break;
				}
				InputField field = new InputField(x, y, w, h, type, id, TextUtil.encode(value), current, false, maxLength);
				current.add(field);
				forms.addElement(field);
				count += 16 + value.length();
				break;
			}
			case TAG_CHOICE:
			{
				int x = in.readShort();
				int y = in.readInt();
				int w = in.readShort();
				int h = in.readShort();
				int id = in.readShort();
				int selected = in.readShort();
				int n = in.readShort();
				String[] options = new String[n];
				for (int i = 0; i < n; i++)
				{
					options[i] = in.readUTF();
					count += options[i].length() + 2;
				}
				if (current == null)
					break;
				Element choice = newChoice(x, y, w, h, id, selected, options, current);
				current.add(choice);
				forms.addElement(choice);
				count += 18;
				break;
			}
			case TAG_IMAGE:
			{
				int x = in.readShort();
				int y = in.readInt();
				int w = in.readShort();
				int h = in.readShort();
				int length = in.readInt();
				byte[] data = new byte[length];
				in.readFully(data);
				if (current == null)
					break;
				Element image = newImage(x, y, w, h, data, current);
				current.add(image);
				images.addElement(image);
				count += 14 + length;
				break;
			}
			case TAG_VIDEO:
			{
				video = new int[6];
				video[0] = in.readShort();
				video[1] = in.readInt();
				video[2] = in.readShort();
				video[3] = in.readShort();
				video[4] = in.readByte();
				video[5] = in.readShort();
				videoUrl = in.readUTF();
				videoParent = current;
				count += 14 + videoUrl.length();
				break;
			}
			case TAG_MESSAGE:
			{
				int length = in.readShort();
				byte[] message = new byte[length];
				in.readFully(message);
				if (THJava.instance != null)
					THJava.instance.handleMessage(message);
				if (new String(message).startsWith("DOWN "))
					download(new String(message, 5, message.length - 5));
				if (notifyUser && message.length > 5)
					alert(Strings.get(58), new String(message, 5, message.length - 5));
				count += 2 + length;
				break;
			}
			default:
				// An unknown record: the rest cannot be read.
				return count;
			}
		}
		return count;
	}

	/**
	 * A DOWN message: what the user opened is a file, not a page. Its address (and the request
	 * headers after the first line break) go to the download task; the save browser picks the folder.
	 */
	private static void download(String text)
	{
		int end = text.indexOf('\n');
		Browser.downloadAddress = (end < 0) ? text : text.substring(0, end);
		Browser.downloadHeaders = (end < 0) ? null : text.substring(end + 1);
		if (THJava.hasFileConnectionCopy)
		{
			FileBrowserTask.setCurrentPath(Persistence.savePath);
			FileBrowserTask.startTask((byte)2);
		}
	}

	/** A choice item of a page with its options. */
	static Element newChoice(int x, int y, int w, int h, int id, int selected, String[] options, Container parent)
	{
		ChoiceItem choice = new ChoiceItem(x, y, w, h, null, selected, parent, true);
		for (int i = 0; i < options.length; i++)
			choice.options.addElement(options[i]);
		choice.fieldId = id;
		choice.focusMode = 1;
		return choice;
	}

	/** The value of a page choice as request text: "<fi,id>\r\n<sc,index>\r\n". */
	static String choiceValue(ChoiceItem choice)
	{
		return "<fi," + choice.fieldId + ">\r\n<sc," + choice.selectedIndex + ">\r\n";
	}

	/** An image item of a page; its bytes are kept to decode it again after low memory. */
	static Element newImage(int x, int y, int w, int h, byte[] data, Container parent)
	{
		ImageSource source;
		if (data.length > 0 && ImageItem.decode(data) != null)
			source = new ImageSource(data, 0L);
		else
			source = new ImageSource(Image.createImage(Math.max(1, w), Math.max(1, h)), 0L);
		ImageItem item = new ImageItem(x, y, source, parent);
		// The server's size holds while the image is dropped.
		item.setBounds(x, y, w, h);
		return item;
	}

	/** Puts the parsed page on screen and into the cache. */
	private void show(boolean offline)
	{
		BrowserCanvas canvas = THJava.instance.getCanvas();
		THJava.clearCachedContainer();
		if (offline)
		{
			pageIndex = THJava.currentPageIndex;
			pageLast = THJava.historyCount;
			pageState = 0;
			pageSubState = 0;
		}
		// A page that arrives after the user went to a list waits until the list is left.
		if (!offline && THJava.bookmarkMode && !fromList && THJava.pageCacheEnabled)
		{
			PageCache entry = (cacheEntry != null) ? cacheEntry : new PageCache();
			entry.setPage(page, pageIndex);
			entry.images = images;
			entry.forms = forms;
			PageCache.pending = entry;
			PageCache.currentIndex = (pageState << 16) | (pageSubState & 0xFFFF);
			THJava.historyCount = pageLast;
			return;
		}
		// The view of the page being left goes into its cache entry.
		PageCache from = PageCache.get(THJava.currentPageIndex);
		if (from != null && Browser.currentPage != null && from.getPage() == Browser.currentPage)
		{
			from.images = BrowserCanvas.pageImages;
			from.forms = BrowserCanvas.pageForms;
			Container root = Browser.currentPage.root;
			if (root != null)
			{
				from.setScroll(root.getX() + canvas.scrollX, root.getY() + canvas.scrollY);
				from.setCursor(canvas.cursorX, canvas.cursorY);
			}
			Browser.currentPage.release();
		}
		boolean samePage = keepView && Browser.currentPage != null && page.url.equals(Browser.currentPage.url);
		int keepX = canvas.scrollX;
		int keepY = canvas.scrollY;
		if (THJava.bookmarkMode)
		{
			THJava.bookmarkMode = false;
			BookmarkView.current = null;
			BookmarkView.addressField = null;
			ListItem.selected = null;
			Browser.savedPage = null;
			Browser.savedImages = null;
			Browser.savedForms = null;
		}
		InputField.focused = null;
		Browser.currentPage = page;
		BrowserCanvas.pageImages = images;
		BrowserCanvas.pageForms = forms;
		BrowserCanvas.focusedItem = null;
		THJava.currentPageIndex = pageIndex;
		THJava.historyCount = pageLast;
		THJava.pageState = pageState;
		THJava.pageSubState = pageSubState;
		if (!offline && THJava.pageCacheEnabled)
		{
			PageCache entry = (cacheEntry != null) ? cacheEntry : new PageCache();
			entry.setPage(page, pageIndex);
			entry.images = images;
			entry.forms = forms;
			PageCache.put(entry, pageIndex == pageLast);
			PageCache.currentIndex = pageIndex;
		}
		if (THJava.mediaPlayer != null)
		{
			THJava.mediaPlayer.control("stop");
			THJava.mediaPlayer.close();
			THJava.mediaPlayer = null;
		}
		if (videoUrl != null && videoParent != null)
			MediaController.play(videoUrl, video[4], video[5], videoParent, video[0], video[1], video[2], video[3]);
		if (Browser.store != null)
			Browser.store.pageChanged();
		canvas.pageChanged();
		BrowserCanvas.scaledWidth = page.root.width * BrowserCanvas.scaleNumerator / BrowserCanvas.scaleDenominator;
		THJava.layoutPage(canvas);
		if (samePage)
			canvas.scrollTo(keepX, keepY);
		Browser.stopRequested = false;
		THJava.refreshMenu();
		THJava.repaintCanvas();
	}
}
