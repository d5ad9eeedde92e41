import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The browser state shared by all classes: the page on screen, the fonts, the drawing surface,
 * the stored lists and the state saved while a list or form covers the page.
 */
final class Browser
{
	/** The page on screen. */
	static Page currentPage;

	/** Font of the page text and of the small texts (status, hints). */
	static PageFont textFont;
	static PageFont smallFont;

	/** Where the elements paint (set by the canvas for each paint). */
	static Graphics offscreenGraphics;

	/** Bookmarks, history, typed addresses and folders. */
	static Store store;

	/** Commands that ride on the next request (font and pack requests). */
	static StringBuffer pendingCommands = new StringBuffer();

	/** The page and view kept while a list or form is shown. */
	static Page savedPage;
	static Vector savedImages;
	static Vector savedForms;
	static int savedScrollX;
	static int savedScrollY;
	static int savedCursorX;
	static int savedCursorY;
	static byte savedViewMode;

	/** The list shown in bookmark mode: 0 history, 1 frequent, 2 bookmarks. */
	static int listMode = 2;

	/** True while a request is loading. */
	static boolean loading;

	/** Set by stop (command 6); the next request tells the server the page state. */
	static boolean stopRequested;

	/** Requests go without page state. */
	static boolean directMode;

	/** 1 while a video view waits for its prefix to be sent. */
	static int videoState;
	static String videoUrl = "";

	/** Address for platformRequest (commands 109/110). */
	static String externalUrl;

	/** Address and raw headers of the file to download. */
	static String downloadAddress;
	static String downloadHeaders;

	/** The page last parsed from a stream (its size for the statistics). */
	static Page pageInfo;

	/** Stamp of the last stream parse started. */
	static long requestStamp;

	/** Screen size last told to the server. */
	static int sentWidth;
	static int sentHeight;
	static int sentLineHeight;
	static int sentCharWidth;

	/** Saved clip rectangles (x, y, width, height per entry). */
	private static int[] clipStack = new int[64];
	private static int clipDepth;

	Browser()
	{
		store = new Store();
		applyFontLevel();
		smallFont = new PageFont(Font.SIZE_SMALL);
		pendingCommands = new StringBuffer();
		currentPage = null;
	}

	/**
	 * Tags that tell the server about the client before a request: the view size and the page
	 * font's line height and mean character width, when they changed since the server last heard
	 * them ("<SZ width height lineHeight charWidth>\r\n"); else empty.
	 */
	static String sessionPrefix()
	{
		int width = 176;
		int height = 208;
		if (THJava.instance != null && THJava.instance.getCanvas() != null)
		{
			width = THJava.instance.getCanvas().getViewWidth();
			height = THJava.instance.getCanvas().getViewHeight();
		}
		int lineHeight = 0;
		int charWidth = 0;
		if (textFont != null)
		{
			String sample = "The quick brown fox jumps over the lazy dog 0123456789";
			lineHeight = textFont.getHeight();
			charWidth = (textFont.stringWidth(sample) + sample.length() - 1) / sample.length();
		}
		if (width == sentWidth && height == sentHeight && lineHeight == sentLineHeight && charWidth == sentCharWidth)
			return "";
		return "<SZ " + width + " " + height + " " + lineHeight + " " + charWidth + ">\r\n";
	}

	/** Makes the page font follow Settings.fontLevel (1 small, 2 medium, 3 and above large). */
	static void applyFontLevel()
	{
		int level = Settings.fontLevel;
		int size;
		if (level <= 1)
			size = Font.SIZE_SMALL;
		else if (level == 2)
			size = Font.SIZE_MEDIUM;
		else
			size = Font.SIZE_LARGE;
		textFont = new PageFont(size);
	}

	/** Keeps the page on screen and its view while a list or form covers it. */
	static void saveState()
	{
		if (THJava.bookmarkMode || THJava.formMode || currentPage == null || currentPage.type != 0)
			return;
		BrowserCanvas canvas = THJava.instance.getCanvas();
		savedPage = currentPage;
		savedImages = BrowserCanvas.pageImages;
		savedForms = BrowserCanvas.pageForms;
		int rootX = 0;
		int rootY = 0;
		if (currentPage.root != null)
		{
			rootX = currentPage.root.getX();
			rootY = currentPage.root.getY();
		}
		savedScrollX = rootX + canvas.scrollX;
		savedScrollY = rootY + canvas.scrollY;
		savedCursorX = canvas.cursorX - canvas.originX;
		savedCursorY = canvas.cursorY - canvas.originY;
		savedViewMode = (byte)canvas.viewMode;
		THJava.savedPageState = THJava.pageState;
		THJava.savedPageSubState = THJava.pageSubState;
		// With the cache the page comes back from its entry: keep the view there too.
		PageCache entry = PageCache.get(THJava.currentPageIndex);
		if (entry != null && entry.getPage() == currentPage)
		{
			entry.images = BrowserCanvas.pageImages;
			entry.forms = BrowserCanvas.pageForms;
			entry.setScroll(rootX + canvas.scrollX, rootY + canvas.scrollY);
			entry.setCursor(canvas.cursorX, canvas.cursorY);
			PageCache.currentIndex = THJava.currentPageIndex;
		}
	}

	/** Stops the page load (command 6). */
	static void stop()
	{
		loading = false;
		if (THJava.instance != null && THJava.instance.loadProgress != null)
		{
			THJava.instance.loadProgress.base = 0;
			THJava.instance.loadProgress.set(0);
		}
		if (THJava.instance != null && THJava.instance.getCanvas() != null)
			THJava.instance.getCanvas().repaint();
	}

	/** Decodes again the images dropped under low memory. */
	final void reloadImages()
	{
		Vector images = BrowserCanvas.pageImages;
		if (images == null)
			return;
		for (int i = 0; i < images.size(); i++)
		{
			Object item = images.elementAt(i);
			if (item instanceof ImageItem && ((ImageItem)item).source != null)
				((ImageItem)item).source.getImage();
		}
	}

	/** Height of the content of the page on screen. */
	static int computeContentHeight()
	{
		if (currentPage == null || currentPage.root == null)
			return 0;
		int bottom = -1;
		Vector children = currentPage.root.children;
		for (int i = 0; i < children.size(); i++)
		{
			Element e = (Element)children.elementAt(i);
			if (e.bottom > bottom)
				bottom = e.bottom;
		}
		return bottom + 1;
	}

	/** Saves the clip of the drawing surface. */
	static void saveClip()
	{
		Graphics g = offscreenGraphics;
		if (g == null)
			return;
		if (clipDepth + 4 > clipStack.length)
		{
			int[] larger = new int[clipStack.length * 2];
			System.arraycopy(clipStack, 0, larger, 0, clipStack.length);
			clipStack = larger;
		}
		clipStack[clipDepth++] = g.getClipX();
		clipStack[clipDepth++] = g.getClipY();
		clipStack[clipDepth++] = g.getClipWidth();
		clipStack[clipDepth++] = g.getClipHeight();
	}

	/** Puts back the clip last saved. */
	static void restoreClip()
	{
		Graphics g = offscreenGraphics;
		if (g == null || clipDepth < 4)
			return;
		clipDepth -= 4;
		g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
	}
}
