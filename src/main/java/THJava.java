/*
 * Runs a browser client MIDlet. startPoint checks two application properties, builds the canvas
 * and starts run on its own thread; run loads settings, strings and the Browser, then opens a
 * bookmark list or starts the session and opens the first request. User actions arrive as integer
 * codes in handleCommand, which changes a set of shared static mode flags (bookmarkMode, findMode,
 * urlInputMode, textInputMode, formMode, moveMode) and then calls refreshMenu, which sets the
 * softkeys from those flags. Server text goes through sendRequest, which adds tags and starts a
 * Request thread, unless back or forward can be served from PageCache by switchToPage. Low-memory
 * helpers prune page elements, and in-page find walks matching TextItems in screen order.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet of the browser client.
 * Coordinates the session lifecycle, server requests, softkeys, menus and in-page find.
 */
public final class THJava extends MIDlet implements Runnable, HandlerUIIFace
{

	/**
	 * True when the javax.wireless.messaging.MessageConnection class can be loaded; computed once
	 * when the class is loaded, before the static block runs.
	 */
	public static final boolean wmaSupported = checkMessagingSupport();
	public static boolean sessionFlag = false;

	/** Set when a video view request is pending. */
	public static boolean videoViewPending = false;

	public static boolean auxFlag = false;

	/** The title bar is also painted over the URL editor in bookmark mode. */
	public static boolean overlayInTextMode;

	/** After a saved page is opened, its file size is kept as the page's content length. */
	public static boolean storeFileSize;

	/**
	 * True when the FileConnection version property exists; it gates saving files, the file
	 * browser entries and the font level restore.
	 */
	public static final boolean hasFileConnection;

	public static int lastPageIndex;

	/**
	 * While set, sendRequest starts no request and shows a choice dialog instead, and the Options
	 * submenu offers a single item; restoreFontLevel and destroyApp clear it.
	 */
	public static boolean fileConnectionBusy;

	/** Font level read from the settings at startup. */
	public static byte initialFontLevel;

	/**
	 * Holds the same value as hasFileConnection; only command 145 reads it.
	 */
	public static final boolean hasFileConnectionCopy;

	/**
	 * Free-memory floor in bytes, (total memory - 140000) / 10, so 2,000,000 bytes of total memory
	 * give 186,000; turning rotation on adds 50000 and turning it off removes it.
	 */
	public static int lowMemoryThreshold;

	/**
	 * Case-sensitive test of the platform string for "P910".
	 */
	public static boolean isP910Platform;

	/**
	 * 1 when the bundled /jtest.jpg resource decodes and the platform string lacks "j2me",
	 * otherwise 0.
	 */
	public static final int imageLoadSupported;

	/**
	 * True when the net.rim.device.api.system.DeviceInfo class loads; it also makes isP9xxPlatform
	 * true.
	 */
	public static final boolean isBlackberry;

	/**
	 * Set only when the lower-cased platform string contains "intent jte" and matched neither of
	 * the Windows CE patterns.
	 */
	public static boolean isIntentPlatform;

	/**
	 * True when the lower-cased platform string contains "windows ce" or "moto_q".
	 */
	public static final boolean isWindowsCe;

	/**
	 * Case-sensitive test of the platform string for "Sony".
	 */
	public static final boolean isSonyPlatform;

	/**
	 * True for isBlackberry or for a platform string containing P910, P900 or P990.
	 */
	public static final boolean isP9xxPlatform;

	/**
	 * When set and cachedContainer is non-null, the copy command 36 copies from cachedContainer
	 * instead of the page root; clearCachedContainer resets both on a page switch and when the
	 * goto form opens.
	 */
	public static boolean useCachedContainer;

	public static Container cachedContainer;

	public static boolean optionFlag;

	public static final boolean isNokiaSeries;

	public static boolean enabledFlag;

	/**
	 * In find mode with text in the editor, it lets refreshMenu put delete-character (116) on the
	 * right softkey; when false, a find with no match puts the search command 96 back on slot 0.
	 */
	public static boolean findClearEnabled;

	public static boolean stateFlag;

	/**
	 * True while the bookmark, history or frequent list is shown instead of a page; it changes the
	 * menu contents, the tags sendRequest adds and what back (113) does.
	 */
	public static boolean bookmarkMode;

	/**
	 * Set by openEditor(2) and command 103, and cleared only by closeEditor(2).
	 */
	public static boolean findMode;

	/**
	 * Set by openEditor(0) and cleared by closeEditor(0).
	 */
	public static boolean urlInputMode;

	/**
	 * Set by openEditor for any mode other than 0 and 2.
	 */
	public static boolean textInputMode;

	/**
	 * While true, refreshMenu gives slot 0 the select command 100 and slot 1 command 97, and the
	 * softkey restore at the end of handleCommand is skipped.
	 */
	public static boolean formMode;

	/**
	 * True when the media Manager lists video/mpeg4 or video/mp4 for the rtsp protocol; it is sent
	 * as mpeg4= in buildVideoPrefix.
	 */
	public static final boolean hasMpeg4Support;
	/**
	 * True only when rtsp is a supported protocol and that protocol reports both a 3gp and an
	 * MPEG-4 content type.
	 */
	private static boolean rtspAvailable;

	/**
	 * Cleared by commands 97 and 112.
	 */
	public static boolean formFlag;
	/**
	 * When true outside bookmark mode, the help list (command 17) has a seventh entry.
	 */
	public static boolean showExtraHelpItem;

	/** Singleton instance of the MIDlet. */
	public static THJava instance;

	/**
	 * Created by startSession.
	 */
	public static MenuManager screenManager;

	/** Main drawing canvas. */
	private BrowserCanvas canvas;

	/** True once startSession has run. */
	public static boolean sessionStarted;

	/**
	 * Set by handleMessage from the decoded whole message buffer.
	 */
	public String statusText;

	/**
	 * Created at the end of startPoint, after the run thread has been started; onTimer and
	 * updateProgress read it.
	 */
	public LoadProgress loadProgress;

	/**
	 * Stays null until the first pass of run; handleCommand ignores every command while it is
	 * null, and run uses it to detect the first pass.
	 */
	public static Browser browser;

	/**
	 * PageCache index of the shown page, -1 for none; refreshMenu offers back when it is at least
	 * 0, and command 113 sends <GB> only when it is above 0.
	 */
	public static int currentPageIndex;
	/**
	 * Sent in every <FB> tag; the forward item is offered while currentPageIndex differs from it.
	 */
	public static int historyCount;

	/**
	 * pageState and pageSubState are copied back from these when bookmark mode is left without the
	 * page cache.
	 */
	public static int savedPageState;

	public static int savedPageSubState;

	/**
	 * Chooses the continuation items of the history submenu and the stop softkey: 1 offers
	 * commands 30 and 27 (and 29 when pageSubState > 1), 2 offers 29; a pending cache entry sets
	 * it from the high 16 bits of PageCache.currentIndex.
	 */
	public static int pageState;

	public static int pageSubState;

	/**
	 * Set while the history popup of command 34 is open; commands 2 and 35 clear it.
	 */
	public static boolean historyMenuShown;

	/**
	 * Softkey commands that refreshCommands removes from the canvas and creates again, so repeated
	 * calls do not stack duplicates.
	 */
	public static Command cmdBack;
	private static Command cmdBackAlt;
	public static Command cmdGo;
	public static Command cmdHome;
	private static Command cmdSelect;
	private static Command cmdSearchNext;
	public static Command cmdSearchPrev;
	public static Command cmdOptions;
	public static Command cmdExit;
	/**
	 * Stopped and closed on a page switch, paused while a menu is open and resumed when the normal
	 * softkeys return.
	 */
	public static MediaController mediaPlayer;
	/**
	 * Rebuilt for the screen width whenever the font level changes.
	 */
	public static TitleBar titleBar;
	/**
	 * uiTimer runs a single job 2 s after startTimers; memoryTimer repeats its job every 30 s
	 * after a 2 s delay, from startSession on.
	 */
	private static Timer uiTimer;
	private static Timer memoryTimer;
	private static TimerJob uiTask;
	private static TimerJob memoryTask;
	public static TextItem currentPageObject;
	/**
	 * Starts as true; it chooses between PageCache navigation and the savedPage path when leaving
	 * bookmark mode.
	 */
	public static boolean pageCacheEnabled;
	/**
	 * Set to -1 by startPoint.
	 */
	public int lastIndex;
	/** True while a bookmark is being moved to a new position. */
	public static boolean moveMode;
	/** Bookmark being moved. */
	public static ListItem movingItem;

	/** The last request text held back until the terms are accepted. */
	public static String lastTextSent;

	public static String urlText;

	/**
	 * Set when a find has no query or no match; paintFindHint draws the hint bar only while it is
	 * set.
	 */
	public static boolean findPending;

	/**
	 * Becomes true once a match is highlighted; command 96 rebuilds the result list only while it
	 * is false.
	 */
	public static boolean findStarted;

	/**
	 * Character offset of the current match inside the current TextItem, -1 before the first match
	 * in that item.
	 */
	public static int findMatchIndex;

	/**
	 * Last query text; resetSearchState copies it into searchQuery and replaces null with "".
	 */
	public static String searchText;

	/**
	 * TextItems holding at least one match, ordered by top and then left; searchResultIndex points
	 * at the current one, -1 after a reset.
	 */
	public Vector searchResults;
	public int searchResultIndex;

	/**
	 * Lower-cased in place by searchTree and findNext before comparing.
	 */
	String searchQuery;

	/**
	 * HandlerUI bound to this MIDlet.
	 */
	HandlerUI H1 = new HandlerUI(this);

	public static TextBoxHandler TBH;

	/**
	 * destroyApp calls its SaveRms when it is set.
	 */
	public static TBHandlerTmplt TBHT;

	/**
	 * Runs once at class load: probes platform properties and optional APIs for the final
	 * capability flags, which can be assigned only here, and sets every mutable static to its
	 * start value.
	 */
	static
	{
		// The property is null when the optional FileConnection API is absent, which decides
		// hasFileConnection.
		String fileConnectionVersion = System.getProperty("microedition.io.file.FileConnection.version");
		hasFileConnection = fileConnectionVersion != null;
		lastPageIndex = -1;
		fileConnectionBusy = false;
		initialFontLevel = 1;
		hasFileConnectionCopy = hasFileConnection;
		// Integer arithmetic: 1,540,000 bytes of total memory give (1,540,000 - 140,000) / 10 =
		// 140,000. Below 140,000 bytes of total memory the result is negative, so the free-memory
		// checks that use it never trigger.
		lowMemoryThreshold = (int)((Runtime.getRuntime().totalMemory() - 140000L) / 10L);
		String platform;
		// The assignment inside the condition fetches the platform string for this test; later
		// tests fetch it again.
		isP910Platform = (platform = System.getProperty("microedition.platform")) != null && platform.indexOf("P910") != -1;
		imageLoadSupported = checkImageLoad();
		isBlackberry = checkBlackberry();
		boolean windowsCe = false;
		isIntentPlatform = false;
		// Only this test works on a lower-cased copy; the Sony and P9xx tests re-read the
		// property, so they stay case-sensitive.
		if ((platform = System.getProperty("microedition.platform")) != null)
		{
			platform = platform.toLowerCase();
			if (platform.indexOf("windows ce") >= 0 || platform.indexOf("moto_q") >= 0)
			{
				windowsCe = true;
			}
			else if (platform.indexOf("intent jte") >= 0)
				isIntentPlatform = true;
		}
		isWindowsCe = windowsCe;
		isSonyPlatform = (platform = System.getProperty("microedition.platform")) != null && platform.indexOf("Sony") != -1;
		isP9xxPlatform = isBlackberry || ((platform = System.getProperty("microedition.platform")) != null && (platform.indexOf("P910") != -1 || platform.indexOf("P900") != -1 || platform.indexOf("P990") != -1));
		useCachedContainer = false;
		cachedContainer = null;
		optionFlag = false;
		// Plain substring matches against the platform string; the first hit ends the loop.
		String[] nokiaDevices = new String[3];
		nokiaDevices[0] = "Nokia6101";
		nokiaDevices[1] = "Nokia6020";
		nokiaDevices[2] = "Nokia6070";
		boolean nokiaSeries = false;

		String platformName;
		if ((platformName = System.getProperty("microedition.platform")) != null)
		{
			for (int i = 0; i < nokiaDevices.length; i++)
			{
				if (platformName.indexOf(nokiaDevices[i]) != -1)
				{
					nokiaSeries = true;
					break;
				}
			}
		}
		isNokiaSeries = nokiaSeries;
		enabledFlag = true;
		findClearEnabled = true;
		stateFlag = true;
		bookmarkMode = false;
		findMode = false;
		urlInputMode = false;
		textInputMode = false;
		formMode = false;
		// hasMpeg4Support must be ready before checkRtspSupport, which repeats the same MPEG-4
		// probe for rtsp.
		hasMpeg4Support = checkMp4ContentType("rtsp");
		rtspAvailable = checkRtspSupport();
		supports3gp(null);
		formFlag = false;
		showExtraHelpItem = true;
		sessionStarted = false;
		browser = null;
		currentPageIndex = -1;
		historyCount = 0;
		savedPageState = 0;
		savedPageSubState = 0;
		pageState = 0;
		pageSubState = 0;
		historyMenuShown = false;
		cmdBack = null;
		cmdBackAlt = null;
		cmdGo = null;
		cmdHome = null;
		cmdSelect = null;
		cmdSearchNext = null;
		cmdSearchPrev = null;
		cmdOptions = null;
		cmdExit = null;
		mediaPlayer = null;
		titleBar = null;
		uiTimer = null;
		memoryTimer = null;
		uiTask = null;
		memoryTask = null;
		currentPageObject = null;
		pageCacheEnabled = true;
		moveMode = false;
		movingItem = null;
		lastTextSent = null;
		urlText = null;
	}

	/**
	 * Returns the text held in the canvas clipboard.
	 */
	static String getClipboard()
	{
		// Returns the clipboard text kept on BrowserCanvas.
		return BrowserCanvas.clipboard;
	}

	/**
	 * Removes the existing commands, creates them anew and checks the server URL setting.
	 */
	public final void refreshCommands()
	{
		// canvas is still null until startPoint creates it; in that case only the new commands are
		// created.
		if (canvas != null)
		{
			if (cmdBack != null)
				canvas.removeCommand(cmdBack);
			if (cmdBackAlt != null)
				canvas.removeCommand(cmdBackAlt);
			if (cmdGo != null)
				canvas.removeCommand(cmdGo);
			if (cmdHome != null)
				canvas.removeCommand(cmdHome);
			if (cmdSelect != null)
				canvas.removeCommand(cmdSelect);
			if (cmdSearchNext != null)
				canvas.removeCommand(cmdSearchNext);
			if (cmdSearchPrev != null)
				canvas.removeCommand(cmdSearchPrev);
			if (cmdOptions != null)
				canvas.removeCommand(cmdOptions);
			canvas.clearCommands();
		}
		// The last argument is the priority, with lower values placed first.
		cmdBack = new Command(Strings.get(48), Command.OK, 1);
		cmdBackAlt = new Command(Strings.get(48), Command.OK, 1);
		cmdGo = new Command(Strings.get(26), Command.BACK, 2);
		cmdHome = new Command(Strings.get(20), Command.BACK, 3);
		cmdSelect = new Command(Strings.get(51), Command.OK, 1);
		// The search labels join two strings with a space.
		cmdSearchNext = new Command(Strings.get(58) + " " + Strings.get(21), Command.OK, 5);
		cmdSearchPrev = new Command(Strings.get(58) + " " + Strings.get(22), Command.OK, 6);
		cmdOptions = new Command(Strings.get(99), Command.OK, 4);
		// After this uaProfileUrl is always Strings.get(104) or Strings.get(105). Only the first 11
		// characters are compared, case-sensitively.
		if ((Settings.uaProfileUrl != null) && (Settings.uaProfileUrl.length() != 0))
		{
			// regionMatches returns false when 11 characters run past the end of either string, so
			// a stored value shorter than 11 characters always becomes Strings.get(105).
			if (Settings.uaProfileUrl.regionMatches(false, 0, Strings.get(104), 0, 11))
				Settings.uaProfileUrl = Strings.get(104);
			else
				Settings.uaProfileUrl = Strings.get(105);
		}
		else
			Settings.uaProfileUrl = Strings.get(104);
		// An exception from openList or cleanup also skips refreshMenu and startTimers.
		try
		{
			// A list page (type 1) is reopened in the current list mode, and an editor page (type
			// 2) closes the active form.
			if (Browser.currentPage != null)
			{
				if (Browser.currentPage.type == 1)
					Request.openList(Browser.listMode, true);
				else if ((Browser.currentPage.type == 2) && (EditorForm.active != null))
					EditorForm.active.cleanup();
			}
			refreshMenu();
			startTimers();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Creates the menu manager, sets the initial softkeys and starts the timers.
	 */
	public static synchronized void startSession()
	{
		// Needs instance and its canvas from startPoint; run calls this once, when sessionStarted
		// is still false.
		screenManager = new MenuManager();
		instance.canvas.setListener(instance);
		// Slot 1 is cleared with command 0 and slot 0 gets the menu command 1.
		MenuManager.softkeys.set("", 0, 1);
		MenuManager.softkeys.set(Strings.get(19), 1, 0);
		sessionStarted = true;
		try
		{
			startTimers();
			// The memory job is TimerJob code 1, while the UI timer uses code 0.
			memoryTimer = new Timer();
			memoryTask = new TimerJob(1);
			memoryTimer.schedule(memoryTask, 2000L, 30000L);
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Stores a received status message.
	 *
	 * @param buffer Message byte array.
	 */
	public final void handleMessage(byte[] buffer)
	{
		// The whole buffer is decoded for statusText, and the bytes after the first five are
		// copied raw, in the platform default charset, into Settings.message; an 8-byte buffer
		// gives a 3-character message, and 5 bytes or fewer leave it unchanged.
		statusText = TextUtil.decode(buffer);
		if (buffer.length > 5)
			Settings.message = new String(buffer, 5, buffer.length - 5);
	}

	/**
	 * Switches from the current page to the cached page at the given index.
	 */
	private static void switchToPage(int newIndex)
	{
		// The cached container belongs to the page being left, so it is dropped before anything
		// else.
		clearCachedContainer();
		PageCache fromEntry = PageCache.get(currentPageIndex);
		PageCache toEntry = PageCache.get(newIndex);
		BrowserCanvas cvs = THJava.instance.canvas;
		// A pending cache entry takes precedence over the indexed ones
		boolean isFromPending = false;
		if (PageCache.pending != null)
		{
			fromEntry = null;
			toEntry = PageCache.pending;
			isFromPending = true;
			pageState = 1;
		}
		// With neither an indexed entry nor a pending one nothing more changes, although the
		// cached container is already gone.
		if (toEntry == null)
			return;
		// Save the state of the page being left
		if (fromEntry != null)
		{
			// The page being left keeps its images, forms, absolute scroll position (root offset
			// plus canvas scroll) and cursor, so that returning to it restores the view.
			fromEntry.images = BrowserCanvas.pageImages;
			fromEntry.forms = BrowserCanvas.pageForms;
			if (Browser.currentPage != null)
			{
				Container root;
				if ((root = Browser.currentPage.root) != null)
				{
					fromEntry.setScroll(root.getX() + cvs.scrollX, root.getY() + cvs.scrollY);
					fromEntry.setCursor(cvs.cursorX, cvs.cursorY);
				}
				Browser.currentPage.release();
			}
		}
		// The target page is fetched from its entry only after the old page has been released.
		Browser.currentPage = toEntry.getPage();
		instance.canvas.pageChanged();
		// Scaled width = root width * numerator / denominator; 240 * 3 / 4 gives 180.
		BrowserCanvas.scaledWidth = Browser.currentPage.root.width * BrowserCanvas.scaleNumerator / BrowserCanvas.scaleDenominator;
		// Stop media of the previous page
		if (mediaPlayer != null)
		{
			mediaPlayer.control("stop");
			mediaPlayer.close();
			mediaPlayer = null;
		}
		// Indexed navigation truncates the cache at the target index; a pending entry leaves the
		// indexed entries as they are.
		if (!isFromPending)
			PageCache.truncate(toEntry.getIndex());
		currentPageIndex = toEntry.getIndex();
		pageState = 0;
		pageSubState = 0;
		if (isFromPending)
		{
			// Both states are packed in PageCache.currentIndex: 0x00010003 gives pageState 1 and
			// pageSubState 3.
			pageState = (PageCache.currentIndex >> 16) & 0xFFFF;
			pageSubState = (PageCache.currentIndex) & 0xFFFF;
		}
		BrowserCanvas.pageForms = toEntry.forms;
		BrowserCanvas.pageImages = toEntry.images;
		Browser.store.pageChanged();
		BrowserCanvas.focusedItem = null;
		refreshMenu();
		// Cursor and scroll are restored only after layoutPage, because layoutPage resets the
		// view.
		layoutPage(cvs);
		cvs.cursorX = toEntry.getCursorX();
		cvs.cursorY = toEntry.getCursorY();
		cvs.scrollTo(toEntry.getScrollX(), toEntry.getScrollY());
		if (isFromPending)
		{
			// -2 means that no indexed entry is current after a pending entry has been shown.
			PageCache.currentIndex = -2;
			PageCache.clearPending();
		}
		else
			PageCache.currentIndex = currentPageIndex;
		repaintCanvas();
		System.gc();
	}

	/**
	 * Lays out the page that has just become current.
	 */
	static void layoutPage(BrowserCanvas cvs)
	{
		// Lay out the new page
		cvs.setLocked(false);
		// The view is reset while unlocked; layout then runs with the canvas locked and layoutPass
		// set, and both are released afterwards.
		cvs.resetView();
		BrowserCanvas.layoutPass = true;
		cvs.setLocked(true);
		cvs.layout();
		cvs.setLocked(false);
		BrowserCanvas.layoutPass = false;
		// Any non-zero view mode ends as mode 2: viewMode 1 is set to 0 first and then
		// setViewMode(2) runs.
		if (cvs.viewMode != 0)
		{
			cvs.viewMode = 0;
			cvs.setViewMode(2);
		}
		else
			cvs.setViewMode(0);
	}

	/**
	 * Builds the final request text and starts a request thread for it.
	 * Back/forward requests with bit 3 set are served from the page cache when possible.
	 *
	 * @param text The request text.
	 * @param flags Request option bits.
	 */
	private static void sendRequest(String text, int flags)
	{
		try
		{
			// Flag bits: 1 no progress shown, 2 no yield, 4 keep the view, 8 serve back/forward from
			// the cache, 16 silent, 32 set Request.busy, 64 attach a cache entry. For example, 40
			// is 8|32 and 112 is 16|32|64.
			boolean localNavigation = (flags & 8) != 0;
			// "<GB" aims at the index before the current page and "<GF" at the one after; other
			// text, or a target missing from the cache, falls through to a server request.
			if (localNavigation)
			{
				int newIndex = -1;
				if (text.indexOf("<GB") >= 0)
					newIndex = currentPageIndex - 1;
				else if (text.indexOf("<GF") >= 0)
					newIndex = currentPageIndex + 1;
				else
					localNavigation = false;
				if (newIndex >= 0 && PageCache.get(newIndex) == null)
					localNavigation = false;
				if (localNavigation)
				{
					switchToPage(newIndex);
					return;
				}
			}
			// The page state tag is added in bookmark mode with a current cache index and no
			// pending entry, after a stop, when PageCache.peek has an entry, or whenever PageCache
			// is active.
			boolean sendPageState = (bookmarkMode && (PageCache.currentIndex >= 0) && (PageCache.pending == null))
					|| Browser.stopRequested || (PageCache.peek() != null);
			if (PageCache.active)
				sendPageState = true;
			// Direct mode and <DR requests never carry the page state tag.
			if (Browser.directMode || (text.indexOf("<DR") >= 0))
				sendPageState = false;
			if (videoViewPending)
			{
				// With video view pending, videoState 0 and no <VW or <GV tag, videoVersion
				// becomes 1; a <VW request records the current page URL as the video URL.
				if ((Browser.videoState == 0) && (text.indexOf("<VW") < 0) && (text.indexOf("<GV") < 0))
					Settings.videoVersion = 1;
				else if ((text.indexOf("<VW") >= 0) && (Browser.currentPage != null))
				{
					Browser.videoUrl = Browser.currentPage.url;
				}
				text = buildVideoPrefix() + text;
			}
			else
			{
				// Outside a pending video view, a videoState of 1 still sends the capability tag
				// once and then resets to 0.
				if ((Browser.videoState == 1))
				{
					text = buildVideoPrefix() + text;
					Browser.videoState = 0;
				}
				Browser.videoUrl = "";
			}
			// A bookmark-mode request without <mc or <url gets an <HP> header (unless in direct
			// mode) and no page state tag.
			if (bookmarkMode && (text.indexOf("<mc") < 0) && (text.indexOf("<url") < 0))
			{
				sendPageState = false;
				if (!Browser.directMode)
					text = "<HP>\r\n" + text;
			}
			// Until flags bit 1 is set, any text without <QT> or <EU> (in any case) is parked in
			// lastTextSent and replaced by <EU>; command 135 sets the bit and resends it. This
			// branch also skips the <FB> tag.
			if (((Settings.flags & 1) != 1) && (text.toUpperCase().indexOf("<QT>") == -1) && ((text.toUpperCase()).indexOf("<EU>") == -1))
			{
				lastTextSent = text;
				text = "<EU>\r\n";
			}
			else if (sendPageState && pageCacheEnabled)
			{
				String formData = "";
				if ((Browser.currentPage != null) && (Browser.currentPage.root != null) && (text.indexOf("<mc") >= 0))
					formData = Browser.currentPage.root.formData();
				if (bookmarkMode)
					text = "<FB " + PageCache.currentIndex + " " + historyCount + ">\r\n" + formData + text;
				else
					text = "<FB " + currentPageIndex + " " + historyCount + ">\r\n" + formData + text;
			}
			else if (Browser.stopRequested && !pageCacheEnabled && text.indexOf("<HP") < 0)
				text = "<FB " + currentPageIndex + " " + historyCount + ">\r\n" + text;
			// The language tag goes last unless flags bit 4 is set or the text already has "<LN
			// 1".
			if (((Settings.flags & 4) != 4) && (text.indexOf("<LN 1") == -1))
				text = text + "<LN 1 0 " + Strings.languageCode + ">\r\n";
			// Queued commands ride along with this request and the buffer is emptied, so each is
			// sent once.
			if (Browser.pendingCommands.length() > 0)
			{
				text = text + Browser.pendingCommands.toString();
				Browser.pendingCommands.delete(0, Browser.pendingCommands.length());
			}
			Request request = new Request(text);
			// The Request is built, but no thread is started: the dialog offers command 128, which
			// reloads after clearing the busy flag, and command 0.
			if (hasFileConnection && fileConnectionBusy)
			{
				Request.busy = false;
				MessageDialog.showChoice(Strings.get(58), Strings.get(8), Strings.get(48), 128, Strings.get(20), 0);
				return;
			}
			request.showProgress = (flags & 1) == 0;
			request.yieldOnStart = (flags & 2) == 0;
			request.keepView = (flags & 4) == 4;
			request.silent = (flags & 16) == 16;
			if ((flags & 32) == 32)
				Request.busy = true;
			// Flag 64 reuses the cache entry of the last request when it has one, otherwise a
			// fresh PageCache.
			if ((flags & 64) != 0)
			{
				if ((Request.last != null) && (Request.last.cacheEntry != null))
					request.cacheEntry = Request.last.cacheEntry;
				else
					request.cacheEntry = new PageCache();
			}
			// The request runs on its own thread; without flag 2 the caller yields so that it can
			// start.
			new Thread(request).start();
			if (request.yieldOnStart)
				Thread.yield();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Sends a request with the session prefix prepended.
	 */
	public static void sendWithPrefix(String text, int flags)
	{
		// Puts Browser.sessionPrefix() in front of the text, with the given flags.
		sendRequest(Browser.sessionPrefix() + text, flags);
	}

	/**
	 * Sends a request; NT requests reuse the page cache entry when caching is enabled.
	 */
	public static void sendText(String text)
	{
		// Only requests containing "<NT" get flag 64, and only while the page cache is on.
		int flags = 0;
		if (text.indexOf("<NT") >= 0 && pageCacheEnabled)
			flags = 64;
		sendRequest(text, flags);
	}

	/**
	 * Sends a request without yielding after starting it.
	 */
	public static void sendRaw(String text)
	{
		// Flag 2 alone: progress shown, no yield after starting.
		sendRequest(text, 2);
	}

	/**
	 * Return the main canvas.
	 *
	 * @return The canvas.
	 */
	public final BrowserCanvas getCanvas()
	{
		return this.canvas;
	}

	/**
	 * Frees memory after an out-of-memory condition and redraws the screen.
	 */
	public static void recoverFromLowMemory()
	{
		// Asks the page to free 45000 bytes, prunes elements down to lowMemoryThreshold, then lays
		// out again with the canvas locked.
		Browser.currentPage.freeMemory(45000);
		releaseMemory(lowMemoryThreshold, null);
		instance.canvas.setLocked(true);
		instance.canvas.layout();
		instance.canvas.setLocked(false);
		instance.canvas.repaint();
		System.gc();
	}

	/**
	 * Does nothing; the canvas and the startup thread are created by startPoint.
	 */
	protected final void startApp()
	{
	}

	/**
	 * Loads the settings on first run and opens the initial connection.
	 */
	public final void run()
	{
		try
		{
			// The first pass needs this order: settings first, so the font level can be copied,
			// then canvas init, strings, the file path and the Browser.
			if (browser == null)
			{
				Settings.load();
				if (hasFileConnection)
					initialFontLevel = Settings.fontLevel;
				instance.canvas.init();
				Strings.load();
				if (hasFileConnection)
					FileBrowserTask.setCurrentPath(Persistence.currentDirectory);
				browser = new Browser();
				// An empty UA profile URL or server host gets its default before any request is
				// built.
				if ((Settings.uaProfileUrl == null) || (Settings.uaProfileUrl.length() == 0))
					Settings.uaProfileUrl = Strings.get(104);
				if ((Settings.serverHost == null) || (Settings.serverHost.length() <= 0))
					Settings.serverHost = "us.browser.example";
			}
			// Before the first request, with flags bit 4 set, a list is opened when it is the
			// start screen or bookmarks exist, and the session waits.
			if (!Request.started && (Settings.startInList || Browser.store.bookmarks.size() != 0) && (Settings.flags & 4) != 0)
			{
				Request.openList(Browser.listMode, true);
				return;
			}
			if (!sessionStarted)
				startSession();
			// A new Request opens the connection.
			new Request().open(true);
		}
		catch (Exception ignored)
		{
		}
		catch (OutOfMemoryError ome)
		{
			// An out-of-memory error during startup prunes memory and relays out the page.
			recoverFromLowMemory();
		}
	}

	/**
	 * Saves the persistent data.
	 */
	private static void pauseTasks()
	{
		// Saves history, bookmarks and settings, flushes the store and closes it; the file data is
		// saved only when FileConnection exists.
		Persistence.saveHistory();
		Persistence.saveBookmarks();
		Persistence.saveSettings();

		Browser.store.flushBookmarks();
		Browser.store.flushHistory();

		if (hasFileConnection)
			Persistence.saveFiles();

		Browser.store.close();
	}

	protected final void pauseApp()
	{
		pauseTasks();
	}

	/**
	 * Logs out if connected, saves the state and the text box data.
	 */
	protected final void destroyApp(boolean unconditional)
	{
		// The busy flag is cleared first so that sendRequest starts the <QT> logout; <QT> also
		// passes the terms check, and flag 2 skips the yield.
		if (Request.connected)
		{
			if (hasFileConnection)
				fileConnectionBusy = false;
			sendRequest("<QT>\r\n", 2);
		}

		// Exit mode 4 keeps the change flags as they are; any other mode marks history, settings
		// and bookmarks for saving.
		if (Settings.exitMode != 4)
		{
			Persistence.historyChanged = true;
			Persistence.settingsChanged = true;
			Persistence.bookmarksChanged = true;
		}

		Settings.save();
		pauseTasks();
		Request.started = false;

		if (TBHT != null)
			TBHT.SaveRms();
	}

	public final void onTimer()
	{
		// Only the first tick after LoadProgress.timedOut is cleared does anything; command 6
		// clears it again.
		if (!LoadProgress.timedOut)
		{
			LoadProgress.timedOut = true;
			// Progress above 20 restarts from base 0 and repaints.
			if (loadProgress.percent > 20)
			{
				loadProgress.base = 0;
				updateProgress(0);
			}
			// When the fonts of the current level are loaded and a list is the start screen or
			// bookmarks exist, slot 1 becomes stop (6) and the timers are cancelled.
			if (fontsLoaded(Settings.fontLevel) && (Settings.startInList || Browser.store.bookmarks.size() > 0))
			{
				MenuManager.softkeys.set(Strings.get(27), 6, 1);
				cancelTimers();
			}
		}
	}

	/**
	 * Updates the progress bar and repaints the canvas when the change is large enough.
	 */
	public final void updateProgress(int increment)
	{
		// The new value is base plus increment.
		loadProgress.set(increment + loadProgress.base);
		if (canvas.isShown())
		{
			// A visible canvas skips the repaint when the increment is non-zero, progress is below
			// 90 and less than 2 points ahead of the last painted value: painted 40 and percent 41
			// skip, 42 repaints.
			if (increment != 0 && loadProgress.percent < 90 &&
					loadProgress.percent - loadProgress.painted < 2)
				return;
			else
				canvas.repaint();
		}
		else if (loadProgress.percent - loadProgress.painted < 15)
		{
			return;
		}
		else
			canvas.repaint();
	}

	/**
	 * Moves an entry to the position of the last bookmark in the selected folder.
	 */
	public static void reorderEntry(Vector hotlist, Bookmark entry)
	{
		Bookmark folderEntry = null;
		int folderIndex = -1;
		int listSize = hotlist.size();
		// The loop keeps the last matching bookmark, so the entry lands after the last bookmark of
		// the selected folder.
		for (int i = 0; i < listSize; i++)
		{
			Bookmark candidate = (Bookmark) hotlist.elementAt(i);
			if (candidate.folder != null && Bookmark.BOOKMARK == candidate.type &&
					!"".equals(candidate.folder) && Persistence.selectedFolder.equals(candidate.folder))
			{
				folderEntry = candidate;
				folderIndex = i;
			}
		}
		// With no bookmark in the folder, the folder entry itself is the anchor.
		if (null == folderEntry)
			folderIndex = hotlist.indexOf(BookmarkView.findEntry(Persistence.selectedFolder, hotlist, Bookmark.FOLDER));
		// The index is read before removal: an entry at 2 with the anchor at 5 shifts the anchor
		// to 4, so inserting at 5 lands right after it; an entry at 7 goes to 6. When indexOf
		// gives -1 for the anchor, the entry goes to 0.
		int entryIndex = hotlist.indexOf(entry);
		hotlist.removeElement(entry);
		if (entryIndex < folderIndex)
			hotlist.insertElementAt(entry, folderIndex);
		else
			hotlist.insertElementAt(entry, folderIndex + 1);
	}

	/**
	 * Marks the bookmark list as changed.
	 */
	private static void afterBookmarksChanged()
	{
		// Marks the list for sorting and redrawing, marks the bookmarks for saving and collapses
		// any expanded item.
		refreshMenu();
		BookmarkView.needsSort = true;
		BookmarkView.dirty = true;
		Persistence.bookmarksChanged = true;
		BookmarkView.expandedKey = "";
	}

	/**
	 * Splits a string into trimmed parts at each occurrence of the given separator.
	 */
	public static Vector splitString(String str, String separator)
	{
		// Splitting "a, b,,c," at "," gives "a", "b", "" and "c": empty parts between separators
		// are kept, a trailing separator adds none, and "" gives an empty Vector. The separator
		// must be non-empty, since an empty one matches at pos each time and pos never advances.
		Vector v = new Vector();
		int pos = 0;
		int separatorLength = separator.length();
		int length = str.length();
		int i;
		while ((i = str.indexOf(separator, pos)) != -1)
		{
			v.addElement(str.substring(pos, i).trim());
			pos = i + separatorLength;
		}
		if (pos < length)
			v.addElement(str.substring(pos).trim());
		return v;
	}

	/**
	 * Moves the selected bookmark into the selected folder.
	 */
	public static void moveBookmarkToFolder()
	{
		// Mode 2 of the current view is the bookmark list, the only one whose entries can be
		// moved.
		if ((BookmarkView.current != null) && (BookmarkView.current.mode == 2) && (ListItem.selected != null))
		{
			Bookmark source = BookmarkView.find(Browser.store.bookmarks, ListItem.selected.url, ListItem.selected.folder);
			// A selected folder equal to Strings.get(159) maps to the empty folder name when
			// looking for the same URL in the target.
			Bookmark target = BookmarkView.find(Browser.store.bookmarks, ListItem.selected.url, Persistence.selectedFolder.equals(Strings.get(159)) ? "" : Persistence.selectedFolder);
			if (source != null && target != null)
			{
				if (source != target)
				{
					// A duplicate in the target that is LOCKED only gets a message; otherwise a
					// confirmation with action 143 replaces the target with the source.
					if (target.type == Bookmark.LOCKED)
						MessageDialog.show(Strings.get(58), Strings.get(230), 2, 0, 0);
					else
						MessageDialog.show(Strings.get(58), Strings.get(179) + target.title + Strings.get(180), 3, 143, 0);
				}
				else
					refreshMenu();
			}
			else
			{
				// With no duplicate in the target, the source moves; if it is not found either,
				// only the change flags are set.
				Vector bookmarks = Browser.store.bookmarks;
				if (source != null)
				{
					if (Persistence.selectedFolder.equals(Strings.get(159)))
					{
						bookmarks.removeElement(source);
						int count = bookmarks.size();
						int j;
						// Insert after the leading locked entries
						for (j = 0; j < count; j++)
						{
							if (((Bookmark) bookmarks.elementAt(j)).type != Bookmark.LOCKED)
								break;
						}
						// Insertion stops at the first non-locked entry, so locked entries stay at
						// the front.
						bookmarks.insertElementAt(source, j);
					}
					else
						reorderEntry(bookmarks, source);
					if (Persistence.selectedFolder.equals(Strings.get(159)))
						source.folder = "";
					else
						source.folder = Persistence.selectedFolder;
				}
				afterBookmarksChanged();
			}
		}
	}

	/**
	 * Leaves the bookmark move mode.
	 */
	public static void cancelMove()
	{
		// Clears the move state and its status label, resets the softkeys and redraws the list.
		moveMode = false;
		movingItem = null;
		BookmarkView.statusLabel = "";
		refreshMenu();
		BookmarkView.dirty = true;
		instance.canvas.repaint();
	}

	/**
	 * Creates and shows the context menu for the given element.
	 */
	final void showItemMenu(Element element)
	{
		int menuCount = Persistence.contextItems.size();
		// The menu opens at the bottom-right corner of the element, turned into screen coordinates
		// by removing the parent offset and the scroll and adding the canvas origin.
		int menuX = element.right - element.parent.getX() - canvas.scrollX + canvas.originX;
		int menuY = element.bottom - element.parent.getY() - canvas.scrollY + canvas.originY;
		cancelTimers();
		MenuManager.softkeys.set(Strings.get(45), 101, 0);
		MenuManager.softkeys.set(Strings.get(20), 2, 1);
		Menu mainMenu;
		mainMenu = new Menu(menuCount, menuX, menuY, Browser.textFont);
		// Width is two fifths of the view: 240 pixels give 96.
		mainMenu.setWidth(((canvas.getViewWidth()) << 1) / 5);
		mainMenu.setPopup();
		mainMenu.setCompact();
		for (int i = 0; i < menuCount; i++)
		{
			Bookmark contextItem = (Bookmark)Persistence.contextItems.elementAt(i);
			// Untitled entries are skipped but keep index i, so indices match positions in
			// contextItems.
			if (contextItem.title != null)
				mainMenu.addBookmark(147, contextItem, i);
		}
		mainMenu.select(Persistence.contextSelection);
		MenuManager.showMenu(mainMenu);
		canvas.repaint();
	}

	/**
	 * Performs the action of the given command code.
	 */
	public final void handleCommand(int command)
	{
		// Commands are ignored until run has created the Browser.
		if (browser == null)
			return;
		boolean restoreSoftkeys = true;

		// Any open dialog sees every command first, before the switch below.
		if (BrowserCanvas.dialogListener != null)
			BrowserCanvas.dialogListener.onCommand(command);

		// The UI timer is stopped for the command and restarted at the end only when the normal
		// softkeys are restored.
		stopTimers();

		// Most commands end the bookmark move mode
		if (moveMode && command != 1 && command != 2 && command != 136 && command != 143 && command != 101)
		{
			cancelMove();
		}

		switch (command)
		{
		case 0:
			restoreSoftkeys = false;
			break;
		case 1:
		{
			// The main menu opens only when no popup is shown.
			if (THJava.instance.canvas.popup == null)
			{
				cancelTimers();
				if (mediaPlayer != null)
					mediaPlayer.pause();

				MenuManager.softkeys.set(Strings.get(45), 101, 0);
				int idx = 0;
				Menu mainMenu = null;

				// While a page loads, slot 1 keeps what it had instead of the close command.
				if (browser == null || !Browser.loading)
					MenuManager.softkeys.set(Strings.get(20), 2, 1);

				if (!urlInputMode && !textInputMode)
				{
					mainMenu = new Menu(-1, 0, ScreenMetrics.menuTop, false);
					if (bookmarkMode)
					{
						// In bookmark mode the list gets the address item first, then items for
						// the selected entry in modes 1 and 2.
						mainMenu.addShortcutItem(3, Strings.get(59), '3', idx++, null);
						if ((ListItem.selected != null) && ((BookmarkView.current.mode == 2) || (BookmarkView.current.mode == 1)))
						{
							if ((ListItem.selected.kind == ListItem.BOOKMARK) && (BookmarkView.current.mode == 2))
								mainMenu.addItem(98, Strings.get(124), idx++, null);
							else if (ListItem.selected.kind == ListItem.FOLDER)
								mainMenu.addItem(132, Strings.get(151), idx++, null);
							else
								mainMenu.addItem(98, Strings.get(125), idx++, null);

							if (BookmarkView.current.mode == 2)
							{
								if (ListItem.selected.kind == ListItem.BOOKMARK)
								{
									int folderCount = Browser.store.folders.size();
									Bookmark bkmrk = null;
									boolean inFolder = false;
									if (((bkmrk = BookmarkView.find(Browser.store.bookmarks, ListItem.selected.url, ListItem.selected.folder)) != null) && (bkmrk.folder != null) && !"".equals(bkmrk.folder))
										inFolder = true;
									// The folder submenu lists each folder; a title equal to
									// Strings.get(0) uses command 130 and the others move the
									// bookmark with 131.
									Menu folderMenu = new Menu(-1, 0, 0, true);
									mainMenu.addItem(-1, Strings.get(123), idx++, folderMenu);
									int folderIdx;
									for (folderIdx = 0; folderIdx < folderCount; folderIdx++)
									{
										String title = Browser.store.folders.elementAt(folderIdx).toString();
										folderMenu.addItem((title.equals(Strings.get(0)) ? 130 : 131), title, folderIdx, null);
									}
									if (inFolder)
										folderMenu.addItem(131, Strings.get(159), folderIdx, null);
									// The "new" item goes last: 0 with no folders, after the extra
									// item when it was added, otherwise at folderIdx.
									folderMenu.addItem(130, Strings.get(0), ((folderIdx == 0) ? 0 : ((inFolder) ? folderIdx + 1 : folderIdx)), null);
								}
								else if (ListItem.selected.kind == ListItem.EMPTY)
									mainMenu.addItem(130, Strings.get(0), idx++, null);
							}

							if ((ListItem.selected.kind == ListItem.BOOKMARK) || (ListItem.selected.kind == ListItem.FOLDER))
							{
								mainMenu.addItem(136, Strings.get(165), idx++, null);
								mainMenu.addItem(105, Strings.get(46), idx++, null);
							}
						}
						else
						{
							if ((BrowserCanvas.focusedItem != null) && (BrowserCanvas.clipboard.length() > 0) && (BrowserCanvas.focusedItem instanceof InputField))
								mainMenu.addItem(37, Strings.get(22), idx++, null);
							mainMenu.addItem(98, Strings.get(125), idx++, null);
							if (BookmarkView.current.mode == 2)
								mainMenu.addItem(130, Strings.get(0), idx++, null);
						}
						// The clear item is hidden in mode 2 when the list is empty or its last
						// entry is locked.
						if (BookmarkView.current.mode != 2 || (Browser.store.bookmarks.size() > 0 && ((Bookmark)Browser.store.bookmarks.elementAt(Browser.store.bookmarks.size() - 1)).type != Bookmark.LOCKED))
							mainMenu.addItem(106, Strings.get(47), idx++, null);
					}
					else
					{
						// The history submenu appears only when pageState is above 0 or typed URLs
						// exist; otherwise a plain address item is shown.
						if ((pageState <= 0) && (Browser.store.typedCount <= 0))
							mainMenu.addShortcutItem(28, Strings.get(59), '3', idx++, null);
						else
						{
							Menu historyMenu = new Menu(-1, 0, 0, true);
							mainMenu.addItem(-1, Strings.get(24), idx++, historyMenu);
							int historyIdx = 0;
							historyMenu.addShortcutItem(28, Strings.get(59), '3', historyIdx++, null);
							if (pageState == 2)
							{
								historyMenu.addItem(29, Strings.get(91), historyIdx++, null);
							}
							else if (pageState == 1)
							{
								historyMenu.addItem(30, Strings.get(90), historyIdx++, null);
								if (pageSubState > 1)
									historyMenu.addItem(29, Strings.get(91), historyIdx++, null);
							}
							if (Browser.store.typedCount > 0)
								historyMenu.addListItem(Strings.get(166), historyIdx, THJava.instance.canvas.typedSelection);
						}
						if ((BrowserCanvas.focusedItem != null) && (BrowserCanvas.clipboard.length() > 0) && (BrowserCanvas.focusedItem instanceof InputField))
						{
							mainMenu.addItem(37, Strings.get(22), idx++, null);
						}
						if (!Browser.loading)
							mainMenu.addItem(98, Strings.get(125), idx++, null);

						// The lists submenu opens the three lists with the shortcuts '*', '0' and
						// '#'.
						Menu listsMenu;
						(listsMenu = new Menu(-1, 0, ScreenMetrics.menuTop, true)).addShortcutItem(24, Strings.get(80), '*', 0, null);
						listsMenu.addShortcutItem(8, Strings.get(30), '0', 1, null);
						listsMenu.addShortcutItem(102, Strings.get(110), '#', 2, null);
						mainMenu.addShortcutItem(-1, Strings.get(149), '1', idx++, listsMenu);
						Menu subMenu = new Menu(-1, 0, 0, true);
						mainMenu.addItem(-1, Strings.get(36), idx++, subMenu);
						int subIdx = 0;
						if (!LoadProgress.timedOut && this.canvas.viewMode != 2)
							subMenu.addShortcutItem(103, Strings.get(136), '7', subIdx++, null);
						if (!BrowserCanvas.overlayShown && !THJava.instance.canvas.inputActive && !THJava.instance.canvas.menuActive && THJava.instance.canvas.viewMode == 0)
							subMenu.addItem(156, Strings.get(23), subIdx++, null);

						// While the file connection is busy the submenu offers only item 5.
						if (fileConnectionBusy)
						{
							subMenu.addItem(5, Strings.get(26), subIdx, null);
						}
						else
						{
							subMenu.addItem(7, Strings.get(28), subIdx++, null);
							// Forward is offered while the page index differs from historyCount.
							if (currentPageIndex != historyCount)
							{
								subMenu.addShortcutItem(4, Strings.get(25), '9', subIdx++, null);
							}
							if (pageState == 1)
							{
								subMenu.addItem(27, Strings.get(29), subIdx++, null);
							}
							else if (currentPageIndex >= 0)
							{
								subMenu.addItem(5, Strings.get(26), subIdx++, null);
							}
							if (hasFileConnection)
								subMenu.addItem(123, Strings.get(4), subIdx++, null);
							if ((Settings.statsEnabled != 0))
								subMenu.addItem(18, Strings.get(42), subIdx, null);
						}
					}
					// MenuExtension returns how many items it added, so the last three items
					// follow them.
					int lastIdx = idx + MenuExtension.addItems(mainMenu, idx);
					mainMenu.addItem(191, Strings.get(31), lastIdx++, null);
					mainMenu.addItem(17, Strings.get(39), lastIdx++, null);
					mainMenu.addItem(104, Strings.get(18), lastIdx, null);
				}
				else if (Settings.editMode == 1)
				{
					mainMenu = new Menu(-1, 0, ScreenMetrics.menuTop, false);
					// The editor menu exists only in edit mode 1; the first label is "OK" for a
					// text field and "Go" for a URL.
					mainMenu.addItem(90, (textInputMode ? "OK" : "Go"), idx++, null);
					mainMenu.addItem(91, Strings.get(62), idx++, null);

					if (TextInputField.instance != null && TextInputField.instance.masked)
						mainMenu.addItem(198, Strings.get(64), idx++, null);
					else
						mainMenu.addItem(198, Strings.get(63), idx++, null);

					// Copy (command 155: the Copy softkey, command 36) takes the editor's text.
					if (TextInputField.instance != null && TextInputField.instance.getText().length() > 0)
						mainMenu.addItem(155, Strings.get(21), idx++, null);
					if (BrowserCanvas.clipboard.length() > 0)
						mainMenu.addItem(37, Strings.get(22), idx++, null);

					mainMenu.addItem(94, Strings.get(79), idx++, null);
					mainMenu.addItem(92, (textInputMode ? Strings.get(122) : Strings.get(121)), idx, null);
				}
				mainMenu.finish();
				MenuManager.showMenu(mainMenu);
				restoreSoftkeys = false;
			}
			break;
		}
		case 2:
		{
			// Closes menus and overlays, clears the focus highlights and repaints.
			BrowserCanvas.overlayShown = false;
			THJava.instance.canvas.focusLink = null;
			THJava.instance.canvas.focusArea = null;
			THJava.instance.canvas.repaint();
			if (!textInputMode && !urlInputMode)
			{
				// An open dialog gets its own softkeys back unless dialogFlags has bits 4 and 8
				// both set, or bits 2 and 8 both set; the listener is detached while the softkeys
				// are set and attached again afterwards.
				if (MessageDialog.current != null && (BrowserCanvas.dialogFlags & 0xc) != 12 && (BrowserCanvas.dialogFlags & 0xa) != 10)
				{
					BrowserCanvas.dialogListener = null;
					MenuManager.softkeys.set(MessageDialog.current.leftLabel, 9001, 0);
					MenuManager.softkeys.set(MessageDialog.current.rightLabel, 9002, 1);
					BrowserCanvas.dialogListener = MessageDialog.current;
				}
				else
					startTimers();
			}
			else if (TextInputField.instance != null)
				openEditor(TextInputField.instance.mode);
			historyMenuShown = false;
			MenuManager.showMenu(null);
			refreshMenu();
			restoreSoftkeys = false;
			break;
		}
		case 3:
		case 28:
			// In bookmark mode, outside a form, the address field is focused first, so openEditor
			// places the URL editor over it.
			if (bookmarkMode && !formMode)
				InputField.focused = BookmarkView.addressField;
			THJava.instance.canvas.cursorHidden = true;
			openEditor(0);
			restoreSoftkeys = false;
			break;
		// With the cache on, flags 40 (8 | 32) let a cached next page show without a server
		// request.
		case 4:
		{
			String forward = Browser.sessionPrefix() + "<GF>\r\n";
			if (pageCacheEnabled)
			{
				sendRequest(forward, 40);
				break;
			}
			sendText(forward);
			break;
		}
		case 5:
			BrowserCanvas.overlayShown = false;
			THJava.instance.canvas.focusLink = null;
			THJava.instance.canvas.focusArea = null;
			// Back closes the editor form; on a page it posts canvas action 13 with backPending
			// set; in bookmark mode or when isBlackberry it becomes command 113.
			if (formMode)
			{
				if (EditorForm.active != null)
					EditorForm.active.cleanup();
			}
			else if (!bookmarkMode && !THJava.isBlackberry)
			{
				BrowserCanvas.backPending = true;
				this.canvas.handleAction(13);
			}
			else
			{
				THJava.instance.handleCommand(113);
			}
			break;
		case 6:
		{
			// Stop cancels every request, leaves direct mode, clears the busy and timed-out flags
			// and resets the request state.
			Browser.stopRequested = true;
			Request.cancelAll();
			Browser.stop();
			if (Browser.directMode)
				Browser.directMode = false;
			Request.busy = false;
			LoadProgress.timedOut = false;
			Request.reset();
			refreshMenu();
			restoreSoftkeys = false;
			// The UI timer restarts only when no menu is open.
			if (MenuManager.openMenu == null)
				startTimers();
			break;
		}
		case 7:
			sendText("<RF>\r\n");
			break;
		case 8:
			// Commands 24, 102 and 8 open lists 0, 1 and 2, and only while LoadProgress.timedOut
			// is false.
			if (!LoadProgress.timedOut)
				Request.openList(2, true);
			break;
		case 14:
			this.canvas.scrollToEnd();
			break;
		// Commands 15 and 16 act like the 5 key.
		case 15:
		case 16:
			this.canvas.keyPressed(Canvas.KEY_NUM5);
			break;
		case 17:
		{
			if (!bookmarkMode && showExtraHelpItem)
			{
				String helpItems[] = {Strings.get(152), Strings.get(153), Strings.get(154), Strings.get(155), Strings.get(156), Strings.get(157), Strings.get(172)};
				new ChoiceList(helpItems, Strings.get(39), 0, 19).show();
			}
			else
			{
				String helpItems[] = {Strings.get(152), Strings.get(153), Strings.get(154), Strings.get(155), Strings.get(156), Strings.get(157)};
				new ChoiceList(helpItems, Strings.get(39), 0, 19).show();
			}
			break;
		}
		case 18:
			if ((Request.connected))
				this.canvas.showStats();
			break;
		// Commands 20 and 104 exit: state is saved by destroyApp and the MIDlet is then reported
		// destroyed.
		case 20:
		case 104:
			destroyApp(true);
			notifyDestroyed();
			break;
		case 24:
			if (!LoadProgress.timedOut)
			{
				Request.openList(0, true);
			}
			BookmarkView.expandedKey = "";
			break;
		case 27:
		{
			// Interrupt the loading of a page.
			if ((pageState == 1) && !Request.busy)
			{
				String interruptLoad = "";
				if (videoViewPending)
				{
					if ((Browser.videoState == 0))
						Settings.videoVersion = 1;
					videoViewPending = false;
					interruptLoad = interruptLoad + buildVideoPrefix();
					if (!"".equals(Browser.videoUrl))
						interruptLoad = interruptLoad + "<url," + Browser.videoUrl + ">\r\n";
				}
				if ((Browser.videoState == 1))
				{
					interruptLoad = interruptLoad + buildVideoPrefix();
					Browser.videoState = 0;
					if (!"".equals(Browser.videoUrl))
						interruptLoad = interruptLoad + "<url," + Browser.videoUrl + ">\r\n";
				}
				Browser.videoUrl = "";
				// Without a url tag the text becomes just "<CN 0>", dropping any video prefix; a
				// pending video view with an empty video URL therefore sends "<CN 0>".
				if (interruptLoad.indexOf("<url") < 0)
					interruptLoad = "<CN 0>\r\n";
				// Request.busy is set before the request is sent, so a second press is ignored
				// until it is cleared.
				Request.busy = true;
				sendText(interruptLoad);
			}
			break;
		}
		case 29:
		{
			// pageState 2 sends "<CN 1>", and pageState 1 with a sub state above 0 sends "<CN 3>";
			// both are ignored while a request is busy.
			if (pageState > 0 && !Request.busy)
			{
				if (pageState == 2)
				{
					Request.busy = true;
					sendText("<CN 1>\r\n");
				}
				else if (pageState == 1 && pageSubState > 0)
				{
					Request.busy = true;
					sendText("<CN 3>\r\n");
				}
			}
			break;
		}
		case 30:
		{
			// Ignored while a request is busy or when pageState is 0 or below.
			if (pageState > 0 && !Request.busy)
			{
				Request.busy = true;
				sendText("<CN 2>\r\n");
			}
			break;
		}
		case 31:
		{
			new EditorForm(3).open();
			break;
		}
		case 34:
		{
			cancelTimers();
			if (mediaPlayer != null)
				mediaPlayer.pause();

			MenuManager.softkeys.set(Strings.get(45), 101, 0);
			MenuManager.softkeys.set(Strings.get(20), 2, 1);
			int entryCount = Browser.store.history.size();
			int entryIdx = 0;
			Menu historyMenu;
			(historyMenu = new Menu(entryCount + 1, (this.canvas.screenWidth / 3), ScreenMetrics.menuTop, false)).setWidth((this.canvas.screenWidth << 1) / 3);
			for (; entryIdx < entryCount; entryIdx++)
			{
				Bookmark historyEntry;
				if ((historyEntry = (Bookmark)Browser.store.history.elementAt(entryIdx)).title != null)
					historyMenu.addBookmark(35, historyEntry, entryIdx);
			}
			Bookmark lastEntry;
			(lastEntry = new Bookmark()).title = Strings.get(148);
			lastEntry.url = null;
			historyMenu.addBookmark(24, lastEntry, entryIdx);
			MenuManager.showMenu(historyMenu);
			restoreSoftkeys = false;
			historyMenuShown = true;
			this.canvas.repaint();
			break;
		}
		case 35:
			historyMenuShown = false;
			break;
		case 36:
			if (!urlInputMode && !textInputMode)
			{
				// On a page the text is copied from the container and the menu is closed through
				// command 2; in an editor the editor text becomes the clipboard when non-empty.
				if (useCachedContainer && cachedContainer != null)
					cachedContainer.copy((byte)0);
				else
					Browser.currentPage.root.copy((byte)0);
				handleCommand(2);
			}
			else if (urlInputMode || textInputMode)
			{
				if ((TextInputField.instance != null) && (TextInputField.instance.getText().length() > 0))
					BrowserCanvas.clipboard = TextInputField.instance.getText();
				refreshMenu();
			}
			THJava.instance.canvas.repaint();
			break;
		case 37:
			if (BrowserCanvas.clipboard.length() > 0)
			{
				if (TextInputField.instance != null)
				{
					String origText = TextInputField.instance.getText();
					int caret = TextInputField.instance.getCaretPos();
					// The head ends at the selection start when there is a selection, otherwise at
					// the caret; the tail starts at the caret. "abcdef" with caret 4 and clipboard
					// "XY" gives "abcdXYef"; with a selection starting at 1 it gives "aXYef".
					String head = (TextInputField.instance.hasSelection && TextInputField.instance.selectionStart > -1 ?
							origText.substring(0, TextInputField.instance.selectionStart) :
							((caret > 0) ? origText.substring(0, caret) : ""));
					String newText = head + BrowserCanvas.clipboard + origText.substring(caret);
					// In find mode the pasted text becomes the new query and the old results are
					// dropped.
					if (findMode)
					{
						// The match of the old text loses its highlight (else it stays on the page).
						if (searchResults.size() > 0 && searchResultIndex > -1)
							((TextItem)searchResults.elementAt(searchResultIndex)).highlight = 0;
						resetSearchState();
						searchQuery = newText;
						searchText = newText;
					}
					TextInputField.instance.setText(newText);
					THJava.instance.canvas.repaint();
					break;
				}
				if (BrowserCanvas.focusedItem != null && (BrowserCanvas.focusedItem instanceof InputField))
				{
					InputField field = (InputField)BrowserCanvas.focusedItem;
					// A focused field without an editor gets the clipboard appended to its decoded
					// text; the result is encoded back, and types 4 and 5 also get it as their
					// value.
					String value = TextUtil.decode(field.text) + BrowserCanvas.clipboard;
					field.text = TextUtil.encode(value);
					if (field.type == 4 || field.type == 5)
						field.setValue(value);
					// The invalidate runs between beginUpdate and endUpdate on the parent.
					field.parent.beginUpdate();
					field.invalidate();
					field.parent.endUpdate();
					if (EditorForm.active != null)
					{
						// Form modes 1 to 3 store the value in the address or the title according to
						// the field. Modes 4 and 5 always use the title.
						if (1 != EditorForm.mode && 2 != EditorForm.mode && 3 != EditorForm.mode)
						{
							if (4 == EditorForm.mode || 5 == EditorForm.mode)
								EditorForm.active.form.model.title = value;
						}
						else if (field.isAddress)
						{
							EditorForm.active.form.model.url = value;
						}
						else
						{
							EditorForm.active.form.model.title = value;
						}
					}
					THJava.instance.canvas.repaint();
				}
			}
			break;
		case 90:
			if (TextInputField.instance != null)
			{
				// A URL editor submits; any other editor commits with true.
				if (!urlInputMode)
				{
					TextInputField.instance.commit(true);
				}
				else
				{
					TextInputField.instance.submit();
				}
			}
			break;
		case 91:
		{
			Worker worker = new Worker();
			THJava.instance.canvas.cursorHidden = true;
			worker.start();
			refreshMenu();
			restoreSoftkeys = false;
			break;
		}
		case 92:
			THJava.instance.canvas.cursorHidden = true;
			if (TextInputField.instance != null)
				closeEditor(TextInputField.instance.mode);
			break;
		case 93:
			if (Settings.editMode == 1 && TextInputField.instance != null)
			{
				try
				{
					// Both paths send key code 8 (delete a character): through the canvas unless
					// ScreenMetrics.keyMode is 8, in which case the editor handles the key.
					if (ScreenMetrics.keyMode != 8)
						THJava.instance.canvas.keyPressed(8);
					else
						TextInputField.instance.handleKey(8);
				}
				catch (Exception ignored)
				{
				}
				refreshMenu();
				restoreSoftkeys = false;
			}
			break;
		case 94:
			if (TextInputField.instance != null)
			{
				THJava.instance.canvas.cursorHidden = true;
				TextInputField.instance.setText("");
			}
			break;
		case 96:
			if ((textInputMode || findMode) && TextInputField.instance != null)
			{
				// An editor of mode 3 commits; mode 2 runs the in-page search.
				if (TextInputField.instance.mode == 3)
				{
					TextInputField.instance.commit(true);
				}
				else if (TextInputField.instance.mode == 2)
				{
					// Results are rebuilt only before the first highlight; later presses move to
					// the next match.
					if (!findStarted)
					{
						searchTree(Browser.currentPage.root);
						searchResultIndex = 0;
						findMatchIndex = -1;
					}
					if (searchResults.size() > 0)
					{
						findNext(true);
						MenuManager.softkeys.set(Strings.get(20), 97, 1);
					}
					else
					{
						// No match raises the hint bar, and with findClearEnabled false slot 0
						// keeps the search command.
						findPending = true;
						if (!findClearEnabled)
						{
							MenuManager.softkeys.set(Strings.get(40), 96, 0);
						}
					}
				}
			}
			// Independently of the editor, a selected bookmark in bookmark mode opens edit form 1.
			if (bookmarkMode && ListItem.selected != null && ListItem.selected.kind == ListItem.BOOKMARK)
			{
				EditorForm form;
				(form = new EditorForm(1)).editing = true;
				form.open();
			}
			break;
		case 97:
			// A second press on the same entry collapses it; any other entry becomes the expanded
			// one.
			if (ListItem.selected != null && !BookmarkView.expandedKey.equals(ListItem.selected.key))
			{
				BookmarkView.expandedKey = ListItem.selected.key;
			}
			else
			{
				BookmarkView.expandedKey = "";
			}
			// Without an editor, the active form gets item event 2; its close leaves the stop
			// softkey when a load is running or has timed out.
			if ((!textInputMode && !findMode) || TextInputField.instance == null)
			{
				if (formMode && EditorForm.active != null)
				{
					formFlag = false;
					EditorForm.active.itemEvent(null, 2);
					if (EditorForm.active != null)
						restoreSoftkeys = true;
					if (!Browser.loading && !LoadProgress.timedOut)
						break;
					MenuManager.softkeys.set(Strings.get(27), 6, 1);
					cancelTimers();
				}
				break;
			}
			// With an editor of either kind open, the command closes it.
			closeEditor(TextInputField.instance.mode);
			break;
		case 98:
		{
			if (THJava.instance.canvas.popup == null)
			{
				if (mediaPlayer != null)
				{
					mediaPlayer.close();
					mediaPlayer = null;
				}
				// Media is closed and the view state saved before editor form 1 opens.
				Browser.saveState();
				new EditorForm(1).open();
				restoreSoftkeys = false;
			}
			break;
		}
		case 99:
		{
			EditorForm settings = new EditorForm(3);
			settings.open();
			break;
		}
		case 100:
			if (formMode && EditorForm.active != null)
			{
				if (ListItem.selected != null && !BookmarkView.expandedKey.equals(ListItem.selected.key))
				{
					BookmarkView.expandedKey = ListItem.selected.key;
				}
				else
				{
					BookmarkView.expandedKey = "";
				}
				// Select in a form toggles the expanded entry and sends item event 1.
				EditorForm.active.itemEvent(null, 1);
			}
			break;
		case 101:
			// The menu receives the FIRE action for its selected item.
			MenuManager.dispatchAction(Canvas.FIRE, this.canvas);
			restoreSoftkeys = false;
			break;
		case 102:
			if (!LoadProgress.timedOut)
				Request.openList(1, true);
			BookmarkView.expandedKey = "";
			break;
		case 103:
			if (!Browser.loading)
			{
				findMode = true;
				MenuManager.showMenu(null);
				openEditor(2);
				// The previous query is preselected in the new find editor.
				if (searchText != null && searchText.length() > 0)
					TextInputField.instance.setSelection(0, searchText.length());
				restoreSoftkeys = false;
			}
			break;
		case 105:
		{
			String msg = "";
			// The confirmation text depends on the list (2 folder or bookmark, 1 its own) and
			// confirms through action 151.
			if (2 == Browser.listMode)
			{
				if (ListItem.selected.kind == ListItem.FOLDER)
					msg = Strings.get(232);
				else
					msg = Strings.get(233);
			}
			else if (1 == Browser.listMode)
			{
				msg = Strings.get(234);
			}
			MessageDialog dlg = MessageDialog.showFor(Strings.get(58), msg, 3, 151, 0, ListItem.selected);
			dlg.leftLabel = Strings.get(46);
			break;
		}
		case 106:
			if (BookmarkView.current != null)
			{
				String msg = "";
				if (2 == Browser.listMode)
					msg = Strings.get(142);
				else if (0 == Browser.listMode)
					msg = Strings.get(143);
				else if (1 == Browser.listMode)
					msg = Strings.get(144);
				// An empty history (mode 0) or empty frequent list (mode 1) shows a notice instead
				// of the clear confirmation with action 152.
				if ((BookmarkView.current.mode == 0 && (Browser.store.history == null || Browser.store.history.size() <= 0)) ||
						(BookmarkView.current.mode == 1 && (Browser.store.bookmarks == null || Browser.store.frequent.size() <= 0)))
				{
					MessageDialog.show(Strings.get(58), Strings.get(214), 1, 0, 0);
					break;
				}
				MessageDialog dlg = MessageDialog.show(Strings.get(58), msg, 3, 152, 0);
				dlg.leftLabel = Strings.get(47);
			}
			break;
		case 107:
			// Request.last is cleared, so flag 64 makes a fresh PageCache entry: 112 is 16 | 32 |
			// 64 and 48 is 16 | 32.
			Request.last = null;
			if (pageCacheEnabled)
			{
				sendRequest("<SR 1>\r\n", 112);
				break;
			}
			sendRequest("<SR 1>\r\n", 48);
			break;
		case 108:
			sendText("<SR 0>\r\n");
			break;
		case 110:
			// Command 110 resets the timestamp, saves and falls through to 109.
			Settings.timestamp = 0L;
			Settings.save();
		case 109:
			try
			{
				boolean success = THJava.instance.platformRequest(HandlerUI.QueryTheUrl(Browser.externalUrl, true));
				// MIDP platformRequest returns true when the MIDlet must exit before the request
				// can be served; 109 exits only then, while 110 exits always.
				if (success || command == 110)
				{
					THJava.instance.destroyApp(true);
					THJava.instance.notifyDestroyed();
				}
				Browser.externalUrl = null;
			}
			catch (Exception ignored)
			{
			}
			break;
		case 111:
			Settings.timestamp = Clock.now();
			Settings.save();
			break;
		case 112:
			if ((Request.connected))
			{
				// "<KD>" goes out only while connected; an editor form in mode 0 is closed either
				// way.
				if (formMode && EditorForm.active != null && EditorForm.mode == 0)
				{
					sendRequest("<KD>\r\n", 2);
					EditorForm.active.cleanup();
				}
				else
				{
					sendRequest("<KD>\r\n", 2);
				}
			}
			else if (formMode && EditorForm.active != null && EditorForm.mode == 0)
				EditorForm.active.cleanup();
			formFlag = false;
			break;
		case 113:
		{
			if (bookmarkMode)
			{
				// With the cache on, the list state is cleared here and the page comes back from
				// PageCache further down.
				if (pageCacheEnabled)
				{
					bookmarkMode = false;
					BookmarkView.current = null;
					BookmarkView.addressField = null;
					InputField.focused = null;
					ListItem.selected = null;
					BrowserCanvas.focusedItem = null;
				}
				// Without the cache the page saved on entering the list is restored directly, with
				// its images, forms, states and view.
				if (Browser.savedPage != null && this.canvas != null && !pageCacheEnabled)
				{
					// Return to the page shown before the bookmark list
					bookmarkMode = false;
					BrowserCanvas cvs = THJava.instance.canvas;
					Browser.currentPage = Browser.savedPage;
					BrowserCanvas.pageImages = Browser.savedImages;
					BrowserCanvas.pageForms = Browser.savedForms;
					BookmarkView.current = null;
					BookmarkView.addressField = null;
					InputField.focused = null;
					ListItem.selected = null;
					BrowserCanvas.focusedItem = null;
					Browser.savedPage = null;
					Browser.savedImages = null;
					Browser.savedForms = null;
					pageState = savedPageState;
					pageSubState = savedPageSubState;
					refreshMenu();
					cvs.setLocked(false);
					cvs.scrollTo(Browser.savedScrollX, Browser.savedScrollY);
					// In a non-zero view mode a saved scroll past the last screen is clamped to
					// the page height plus the origin.
					if ((Browser.savedViewMode != 0) &&
							(Browser.savedScrollY > (Browser.currentPage.height - cvs.visibleHeight)))
						cvs.scrollY = Math.min(Browser.currentPage.height, Browser.savedScrollY) + cvs.originY;
					// The saved cursor was relative to the saved scroll, so it is turned back into
					// screen coordinates with the current scroll and origin.
					cvs.cursorX = (Browser.savedScrollX + Browser.savedCursorX) - cvs.scrollX + cvs.originX;
					cvs.cursorY = (Browser.savedScrollY + Browser.savedCursorY) - cvs.scrollY + cvs.originY;
					if ((Browser.savedViewMode != 0))
					{
						cvs.animate = false;
						cvs.setViewMode(Browser.savedViewMode);
						Browser.savedViewMode = 0;
					}
					else
						cvs.setViewMode(Browser.savedViewMode);
					repaintCanvas();
					break;
				}
				// With the cache on, the page under the list is shown again from PageCache in its
				// saved view mode.
				if (pageCacheEnabled && PageCache.hasCoveredPage())
				{
					THJava.instance.canvas.viewMode = Browser.savedViewMode;
					Browser.savedViewMode = 0;
					switchToPage(PageCache.currentIndex);
					break;
				}
				// With no covered page the current URL is fetched from the server again.
				sendText(Request.goCommand(Browser.currentPage.url));
				break;
			}
			// On a page, back sends <GB> (flags 32, or 40 to try the cache) unless a request is
			// busy; on the first page it opens the list instead.
			if (currentPageIndex > 0)
			{
				if (!Request.busy)
				{
					int flags = 32;
					if (pageCacheEnabled)
						flags = 40;
					sendWithPrefix("<GB>\r\n", flags);
				}
				break;
			}
			Request.openList(Browser.listMode, true);
			break;
		}
		case 114:
			sendText("<DR 1>\r\n");
			break;
		case 115:
			sendText("<DR 0>\r\n");
			break;
		case 116:
			if (TextInputField.instance != null)
			{
				try
				{
					if (ScreenMetrics.keyMode != 8)
						THJava.instance.canvas.keyPressed(8);
					else
						TextInputField.instance.handleKey(8);
				}
				catch (Exception ignored)
				{
				}
				restoreSoftkeys = false;
			}
			break;
		case 118:
			if (MessageDialog.current != null)
			{
				// The recovery menu offers retry (119) or the recovery screen (121), with first
				// labels chosen by errorKind; return skips the softkey restore.
				Menu recoveryMenu = null;
				if (RecoveryScreen.errorKind == 2)
				{
					(recoveryMenu = new Menu(2, 0, ScreenMetrics.menuTop, false)).addItem(119, Strings.get(128), 0, null);
					recoveryMenu.addItem(121, Strings.get(127), 1, null);
				}
				else if (RecoveryScreen.errorKind == 1)
				{
					(recoveryMenu = new Menu(2, 0, ScreenMetrics.menuTop, false)).addItem(119, Strings.get(107), 0, null);
					recoveryMenu.addItem(121, Strings.get(127), 1, null);
				}
				BrowserCanvas.dialogListener = null;
				MenuManager.softkeys.set(Strings.get(45), 101, 0);
				MenuManager.softkeys.set(Strings.get(20), 2, 1);
				BrowserCanvas.dialogListener = MessageDialog.current;
				MenuManager.showMenu(recoveryMenu);
			}
			return;
		case 119:
			MessageDialog.dismiss();
			// 119 frees resources before retrying, 120 only retries, and 122 frees without
			// retrying.
			RecoveryScreen.freeResources();
			RecoveryScreen.retry();
			break;
		case 120:
			MessageDialog.dismiss();
			RecoveryScreen.retry();
			break;
		case 121:
			handleCommand(2);
			BrowserCanvas.show(new RecoveryScreen(0, null, null).getScreen());
			break;
		case 122:
			MessageDialog.dismiss();
			RecoveryScreen.freeResources();
			break;
		case 123:
			// Ignored while BrowserCanvas.fileFlags bit 2 is set; the root directory starts the
			// file browser task, other directories list saved pages unless a request is busy.
			if (hasFileConnection && (BrowserCanvas.fileFlags & 2) != 2)
			{
				FileBrowserTask.setCurrentPath(Persistence.currentDirectory);
				if (Persistence.currentDirectory.equals("/"))
				{
					FileBrowserTask.listingFlag = false;
					FileBrowserTask.startTask((byte)0);
				}
				else if (!Request.busy)
					(new Worker(Worker.LIST_SAVED_PAGES)).start();
			}
			break;
		case 128:
			if (hasFileConnection)
			{
				// Reached from the busy-file dialog: restoreFontLevel clears the busy flag, so the
				// reload can start.
				if (fileConnectionBusy)
					restoreFontLevel();
				sendWithPrefix(Request.goCommand(Browser.currentPage.url), 0);
			}
			break;
		case 130:
		case 132:
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.close();
				mediaPlayer = null;
			}
			Browser.saveState();
			// Command 130 opens editor form 4, command 132 form 5.
			EditorForm save = (command == 130 ? new EditorForm(4) : new EditorForm(5));
			save.open();
			break;
		}
		case 131:
			moveBookmarkToFolder();
			break;
		case 133:
			// Resets the activation state, sets flags bit 2 and starts activation again.
			Settings.activationState = 0;
			Settings.flags |= 2;
			Activation.start();
			break;
		case 135:
			// Resend the request held back until the terms were accepted
			Settings.flags |= 1;
			Settings.save();
			sendText(lastTextSent);
			break;
		case 136:
			moveMode = true;
			movingItem = ListItem.selected;
			refreshMenu();
			BookmarkView.dirty = true;
			break;
		case 137:
			if (moveMode)
				cancelMove();
			break;
		case 138:
		{
			// The typed URLs are copied into an array of exactly typedCount entries for the choice
			// list.
			String[] typedUrls = new String[Browser.store.typedCount];
			for (int j = 0; j < Browser.store.typedCount; j++)
				typedUrls[j] = Browser.store.typedUrls[j];
			new ChoiceList(typedUrls, Strings.get(166), 0, 24).show();
			break;
		}
		case 140:
			// Resets the counter before refreshing the page.
			Settings.counter = 0;
			sendText("<RF>\r\n");
			break;
		case 141:
			new Worker(Worker.LIST_SAVED_PAGES).start();
			break;
		case 142:
			new Worker(Worker.OPEN_SAVED_PAGE).start();
			break;
		case 143:
			// Move a bookmark to the position of another one
			if ((BookmarkView.current != null) && (BookmarkView.current.mode == 2) && (ListItem.selected != null))
			{
				Vector bookmarks = Browser.store.bookmarks;
				Bookmark source = (moveMode && BookmarkView.moveSource != null ? BookmarkView.moveSource : BookmarkView.find(Browser.store.bookmarks, ListItem.selected.url, ListItem.selected.folder));
				Bookmark target = (moveMode && BookmarkView.moveTarget != null ? BookmarkView.moveTarget : BookmarkView.find(Browser.store.bookmarks, ListItem.selected.url, Persistence.selectedFolder.equals(Strings.get(159)) ? "" : Persistence.selectedFolder));
				if ((source != null) && (target != null))
				{
					bookmarks.removeElement(source);
					// The target index is taken after the source is removed, and the source takes
					// the target's folder.
					int entryIndex = bookmarks.indexOf(target);
					source.folder = target.folder;
					if (entryIndex != -1)
					{
						// A move puts the bookmark before the target; only a replace drops it.
						if (!moveMode)
							bookmarks.removeElement(target);
						bookmarks.insertElementAt(source, entryIndex);
					}

					if (moveMode)
					{
						moveMode = false;
						movingItem = null;
					}

					afterBookmarksChanged();
				}
			}
			break;
		case 145:
			if (hasFileConnectionCopy)
				FileBrowserTask.cancelRequested = true;
			break;
		case 146:
			FileBrowserTask.stopTransfer();
			break;
		case 149:
			videoViewPending = true;
			sendText("<VW>\r\n");
			break;
		case 150:
		case 151:
		case 152:
			// Maps 151 to action 0, 152 to 1 and 150 to 2.
			BookmarkView.applyAction(((command == 151) ? 0 : ((command == 152) ? 1 : 2)));
			if (EditorForm.active != null)
				EditorForm.active.cleanup();
			BookmarkView.expandedKey = "";
			refreshMenu();
			break;
		case 153:
			// Toggle the rotated display
			try
			{
				// Rotation needs at least 32768 bytes free; otherwise an alert is shown.
				if (Runtime.getRuntime().freeMemory() >= 32768L)
				{
					if (THJava.instance.canvas.rotation == 0)
					{
						THJava.instance.canvas.prepareRotation();
					}
					// The back buffer is dropped and collected before the rotated image is
					// allocated.
					THJava.instance.canvas.backBuffer = null;
					System.gc();
					if ((Settings.rotated))
					{
						// lowMemoryThreshold drops by 50000 when rotation is turned off and rises
						// by the same amount when it is turned on, while the rotated image and
						// sprite exist.
						lowMemoryThreshold -= 50000;
						Settings.rotated = false;
						THJava.instance.canvas.rotatedImage = null;
						THJava.instance.canvas.rotatedSprite = null;
					}
					else
					{
						// Turning rotation on builds the rotated image and a sprite over it.
						lowMemoryThreshold += 50000;
						Settings.rotated = true;
						// The height is halved when rotation is 2 or 3: a view height of 320 gives
						// 160.
						int rotatedHeight = THJava.instance.canvas.getViewHeight() >> (THJava.instance.canvas.rotation >> 1);
						THJava.instance.canvas.rotatedImage = Image.createImage(THJava.instance.canvas.getViewWidth(), rotatedHeight);
						THJava.instance.canvas.rotatedSprite = new Sprite(THJava.instance.canvas.rotatedImage, THJava.instance.canvas.getViewWidth(), rotatedHeight);
						// TRANS_ROT90 turns the sprite 90 degrees when drawn.
						THJava.instance.canvas.rotatedSprite.setTransform(Sprite.TRANS_ROT90);
					}
					// The canvas is resized to its own screen size so the layout follows the new
					// orientation.
					THJava.instance.canvas.resize(THJava.instance.canvas.screenWidth, THJava.instance.canvas.screenHeight, true);
				}
				else
					Request.alert(Strings.get(52), Strings.get(57));
			}
			catch (OutOfMemoryError oome)
			{
				// On out-of-memory the memory is pruned, the threshold raise is undone and
				// rotation stays off.
				releaseMemory(lowMemoryThreshold, null);
				if (Settings.rotated)
					lowMemoryThreshold -= 50000;
				Settings.rotated = false;
				Request.alert(Strings.get(52), Strings.get(57));
			}
			break;
		case 155:
			cancelTimers();
			// The copy softkey (36) and close (2) replace the normal softkeys; the timers stay
			// off.
			MenuManager.softkeys.set(Strings.get(21), 36, 0);
			MenuManager.softkeys.set(Strings.get(20), 2, 1);
			restoreSoftkeys = false;
			this.canvas.repaint();
			break;
		case 156:
			// return skips the softkey restore after the full screen toggle.
			THJava.instance.canvas.toggleFullScreen(-1, -1);
			return;
		case 191:
		{
			if (THJava.instance.canvas.popup == null)
			{
				if (mediaPlayer != null)
				{
					mediaPlayer.close();
					mediaPlayer = null;
				}
				Browser.saveState();
				// Media is closed and the cached container dropped before the goto form (0) opens.
				clearCachedContainer();
				EditorForm gotoPage = new EditorForm(0);
				gotoPage.open();
			}
			break;
		}
		case 198:
			THJava.instance.canvas.cursorHidden = true;
			if (TextInputField.instance != null)
			{
				// Toggles masking of the editor text, then refreshes the softkeys.
				TextInputField.instance.masked = !TextInputField.instance.masked;
			}
			refreshMenu();
			restoreSoftkeys = false;
			break;
		default:
			break;
		}
		// Normal softkeys, media and the UI timer come back only when no editor, find, dialog or
		// form is active.
		if (restoreSoftkeys && !findMode && !textInputMode && (BrowserCanvas.dialogListener == null) && !formMode)
		{
			MenuManager.softkeys.set(Strings.get(19), 1, 0);
			if (mediaPlayer != null)
				mediaPlayer.resume();
			startTimers();
		}
	}

	/**
	 * Restores the font level read at startup and clears the busy flag of the file connection.
	 */
	final void restoreFontLevel()
	{
		// Only a differing level changes fonts, the title bar and contentTop; the busy flag is
		// cleared in any case.
		if (initialFontLevel != Settings.fontLevel)
		{
			Settings.fontLevel = initialFontLevel;
			Browser.applyFontLevel();
			titleBar = new TitleBar(instance.canvas.screenWidth);
			// contentTop = title bar height - (scrollY - originY): height 20 with scrollY 30 and
			// originY 0 gives -10.
			BrowserCanvas.contentTop = TitleBar.height - ((-canvas.originY) + canvas.scrollY);
			LoadProgress.offset = 0;
		}
		fileConnectionBusy = false;
	}

	private static int checkImageLoad()
	{
		try
		{
			// Any failure to decode the bundled resource gives 0.
			Image.createImage("/jtest.jpg");
		}
		catch (Exception e)
		{
			return 0;
		}
		String platform;
		if ((platform = System.getProperty("microedition.platform")) != null && platform.indexOf("j2me") != -1)
			return 0;
		return 1;
	}

	private static boolean checkBlackberry()
	{
		try
		{
			// Only the class lookup is tested; ClassNotFoundException means false.
			Class.forName("net.rim.device.api.system.DeviceInfo");
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Deletes the named record store and returns the size it had.
	 */
	private static int removeRecordStore(String storeName)
	{
		RecordStore store;
		int size = 0;
		try
		{
			// The size is read before deleting; openRecordStore with createIfNecessary false
			// throws for a missing store, so it returns 0.
			size = (store = RecordStore.openRecordStore(storeName, false)).getSize();
			store.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
		}
		catch (Exception e)
		{
			return size;
		}
		return size;
	}

	/**
	 * Deletes the "History" record store; if it held fewer bytes than the given size,
	 * resets the font level to 1.
	 */
	public static final void checkHistorySize(int minSize)
	{
		// The History store is deleted whenever it exists; when it held less than minSize bytes (a
		// 3000-byte store with minSize 5000, or a missing store with any positive minSize), the
		// font level is reset to 1 and an FZ request is sent at once.
		if (minSize > removeRecordStore(Persistence.HISTORY_STORE))
		{
			TextUtil.setFontLevel(1);
			Settings.fontLevel = 1;
			Request.sendNow("<FZ,1,1,8,9,10>\r\n");
		}
	}

	/**
	 * Frees memory by dropping page elements, last first, while the free memory is below the given threshold.
	 */
	public static final void releaseMemory(int threshold, Container anchor)
	{
		if (Browser.currentPage == null)
			return;
		// Cheapest first: collect garbage, trim the page cache, free page memory, then drop
		// elements.
		System.gc();
		if (pageCacheEnabled && Runtime.getRuntime().freeMemory() < threshold)
		{
			PageCache.trim(-1);
			System.gc();
		}
		Element child;
		if (Runtime.getRuntime().freeMemory() < threshold)
		{
			if (anchor == null)
			{
				Page page;
				// An active editor form prunes its own layout instead of the page.
				if (Browser.currentPage.type == 2 && EditorForm.active != null)
					page = EditorForm.active.form.layout;
				else
					page = Browser.currentPage;
				anchor = page.root;
				page.freeMemory(threshold);
			}
			if (anchor != null)
			{
				try
				{
					// Children are removed from the end, recursing into containers and removing
					// those left empty, until free memory reaches the threshold.
					int pos = anchor.children.size();
					while (Runtime.getRuntime().freeMemory() < threshold && pos > 0)
					{
						// Garbage is collected every 20 positions to update the free-memory
						// reading.
						if (pos % 20 == 0)
							System.gc();
						child = (Element)anchor.children.elementAt(--pos);
						if (child instanceof Container)
						{
							releaseMemory(threshold, (Container)child);
							if (((Container)child).children.size() == 0)
								anchor.children.removeElementAt(pos);
						}
						else
						{
							anchor.children.removeElementAt(pos);
							// Only elements with a positive size are reported to the container
							// through removed.
							if (child.size > 0)
								anchor.removed(child);
						}
					}
				}
				catch (Exception ignored)
				{
					// A failure while pruning marks error kind 1 and shows a dialog that cannot be
					// cancelled, offering 118 (recovery menu) or 120 (retry).
					RecoveryScreen.errorKind = 1;
					MessageDialog.showChoice(Strings.get(126), Strings.get(134), Strings.get(19), 118, Strings.get(20), 120).cancellable = false;
				}
			}
			System.gc();
		}
	}

	/**
	 * Checks for RTSP streaming with 3GP and MPEG-4 content.
	 */
	private static boolean checkRtspSupport()
	{
		try
		{
			String protocolList[] = Manager.getSupportedProtocols(null);
			for (int i = 0; i < protocolList.length; i++)
			{
				// Protocol names are compared case-insensitively.
				if (protocolList[i].toLowerCase().equals("rtsp"))
				{
					return supports3gp("rtsp") && checkMp4ContentType("rtsp");
				}
			}
		}
		catch (Exception ignored)
		{
			return false;
		}
		return false;
	}

	/**
	 * Checks for 3GP content types.
	 */
	private static boolean supports3gp(String protocol)
	{
		try
		{
			String contentList[] = Manager.getSupportedContentTypes(protocol);
			for (int i = 0; i < contentList.length; i++)
			{
				// Any content type containing "3gp" in any case counts.
				if (contentList[i].toLowerCase().indexOf("3gp") >= 0)
				{
					return true;
				}
			}
		}
		catch (Exception ignored)
		{
			return false;
		}
		return false;
	}

	/**
	 * Checks for MPEG-4 content types.
	 */
	private static boolean checkMp4ContentType(String protocol)
	{
		try
		{
			String contentList[] = Manager.getSupportedContentTypes(protocol);
			for (int i = 0; i < contentList.length; i++)
			{
				// Exact, case-insensitive match on either MPEG-4 type.
				if (contentList[i].toLowerCase().equals("video/mpeg4") ||
						contentList[i].toLowerCase().equals("video/mp4"))
				{
					return true;
				}
			}
		}
		catch (Exception ignored)
		{
			return false;
		}
		return false;
	}

	public static final void tryFreeMemory()
	{
		if (Browser.currentPage == null)
			return;
		try
		{
			System.gc();
			// Asks the page to free 25000 bytes, and reloads images only when free memory is above
			// lowMemoryThreshold.
			Browser.currentPage.freeMemory(25000);
			System.gc();
			if (lowMemoryThreshold < Runtime.getRuntime().freeMemory())
			{
				browser.reloadImages();
				System.gc();
			}
		}
		catch (OutOfMemoryError ome)
		{
			// If the reload runs out of memory, the page frees 25000 bytes again.
			Browser.currentPage.freeMemory(25000);
			System.gc();
		}
		catch (NullPointerException ignored)
		{
		}
	}

	/**
	 * Checks whether the fonts of the given font level are all loaded.
	 */
	public static boolean fontsLoaded(int level)
	{
		// The codes of the regular, bold and third font variants of the level are looked up.
		int[] codes = {
				TextUtil.fontCode(level, 0),
				TextUtil.fontCode(level, 1),
				TextUtil.fontCode(level, 2)
		};
		int count = 0;
		int[][] array = TextUtil.fontCodes();
		// Each row ends at its first 0; with two rows and FONTS_PER_LEVEL 3, six matches are
		// needed for true.
		for (int i = 0; i < array.length; i++)
		{
			for (int j = 0; j < array[i].length; j++)
			{
				if (array[i][j] == 0)
					break;
				if (array[i][j] == codes[0] || array[i][j] == codes[1] ||
						array[i][j] == codes[2])
				{
					count++;
				}
			}
		}
		return count == TextUtil.FONTS_PER_LEVEL * array.length;
	}

	/**
	 * Creates the video capability tag sent to the server.
	 */
	public static String buildVideoPrefix()
	{
		// The body length goes into the tag: rtsp 1, mpeg4 0, level 2 and version 1 give a
		// 41-character body, so the result is "<VP 41 rtsp=1 -P mpeg4=0 -P level=2 -P version=1>".
		String body = "rtsp=" + (rtspAvailable ? "1" : "0") + " -P mpeg4=" + (hasMpeg4Support ? "1" : "0") + " -P level=" + Settings.videoLevel + " -P version=" + Settings.videoVersion;
		return "<VP " + body.length() + " " + body + ">\r\n";
	}

	public static String buildFontCommand(int level, int[] fontCodes)
	{
		// Level 2, custom font on and codes {8, 9, 0, 5} give "<FZ,2,1,8,9>"; the codes stop at
		// the first 0.
		String command = "<FZ," + level + "," + (Settings.customFont ? 1 : 0);
		for (int i = 0; i < fontCodes.length; i++)
		{
			if (fontCodes[i] == 0)
				break;

			command += "," + fontCodes[i];
		}
		command += ">\r\n";

		// Request.removeQueued is called with the "<FZ," prefix before the new command is
		// returned.
		Request.removeQueued("<FZ,");

		return command;
	}

	public static String buildPackCommand(int[][] codeList)
	{
		String packCommands = "";
		String codes = "";
		int codeCount = 0;
		// Row i goes with pack i - 1, and rows past the known packs are ignored. codes and
		// codeCount carry over, so pack ids A and B with rows {3, 0} and {4, 5} give "<LP 1 A 1
		// 3>" followed by "<LP 1 B 3 3 4 5>".
		for (int i = 1; i < codeList.length; i++)
		{
			if (i - 1 >= Persistence.packs.size())
				break;
			String packString = packCommands + "<LP 1 " + ((PackInfo)Persistence.packs.elementAt(i - 1)).id;
			for (int j = 0; j < codeList[i].length; j++)
			{
				if (codeList[i][j] == 0)
					break;
				codes += " " + codeList[i][j];
				codeCount++;
			}
			packCommands = packString + " " + codeCount + codes + ">\r\n";
		}
		// Request.removeQueued is called with the "<LP " prefix.
		Request.removeQueued("<LP ");
		return packCommands;
	}

	/**
	 * Changes the font level and sends or queues the matching font requests.
	 */
	public final void changeFontLevel(String prefix, int level)
	{
		// Ignored while the canvas is busy or no page is shown.
		if (this.canvas.isBusy())
			return;
		if (Browser.currentPage == null)
			return;

		switch (level)
		{
			// Choices 0 to 5 become levels 1 to 6, and 6 picks 3 above 176 pixels of width, else
			// 1; both set a custom font, while other values pass through unchanged.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				Settings.customFont = true;
				level += 1;
				break;
			case 6:
				if (THJava.instance.canvas.screenWidth > 176)
					level = 3;
				else
					level = 1;
				Settings.customFont = true;
				break;
			default:
				break;
		}

		if (bookmarkMode)
		{
			// Without a custom font, bookmark mode always uses level 1.
			if (!Settings.customFont)
				level = 1;
			int[][] codeList = TextUtil.fontCodes();
			String fontCommand = buildFontCommand(level, codeList[0]);
			String packCommand = buildPackCommand(codeList);
			String request = prefix + fontCommand + packCommand;

			// Missing fonts defer the request to EditorForm.deferredInput, followed by <FO,null>.
			if (!fontsLoaded(level))
			{
				EditorForm.deferredInput = EditorForm.deferredInput + request + "<FO,null>\r\n";
			}
			else
			{
				// With the fonts loaded, the level is applied and sent at once; a form reloads,
				// otherwise the title bar and content top are rebuilt.
				Settings.fontLevel = (byte)level;
				Browser.applyFontLevel();
				Request.sendNow(request);
				if (formMode)
					EditorForm.active.reload = true;
				else
				{
					titleBar = new TitleBar(instance.canvas.screenWidth);
					BrowserCanvas.contentTop = TitleBar.height - ((-canvas.originY) + canvas.scrollY);
					LoadProgress.offset = 0;
				}
				if (formMode && EditorForm.active != null && EditorForm.mode == 0)
					EditorForm.active.reload = true;
			}
			// Without the page cache, the page saved under the list is discarded, since it was
			// laid out with the old fonts.
			if (!pageCacheEnabled)
			{
				Browser.savedPage = null;
				Browser.savedImages = null;
				Browser.savedForms = null;
			}
			return;
		}

		int[][] codeList = TextUtil.fontCodes();
		String fontCommand = buildFontCommand(level, codeList[0]);
		String packCommand = buildPackCommand(codeList);
		// Outside bookmark mode the change waits in EditorForm.deferredInput, followed by a reload
		// of the current page.
		EditorForm.deferredInput = EditorForm.deferredInput + prefix + fontCommand +
				packCommand + Request.goCommand(Browser.currentPage.url);
	}

	/**
	 * Copies a region of the image, taking three quarters of each coordinate,
	 * and stretches it by 4/3 in both directions.
	 */
	static Image scaleImage(Image image, int left, int top, int width, int height)
	{
		// left 100 becomes 75: each coordinate and size keeps three quarters of itself.
		if (image == null)
			return image;
		int x = left - (left >> 2);
		int y = top - (top >> 2);
		int w = width - (width >> 2);
		int h = height - (height >> 2);
		// An overrun of up to 2 pixels past the image edge is trimmed; anything larger returns the
		// image unscaled.
		if (x + w > image.getWidth() || y + h > image.getHeight())
		{
			if ((x + w - image.getWidth()) > 2)
				return image;
			if ((y + h - image.getHeight()) > 2)
				return image;
			w -= (x + w - image.getWidth());
			h -= (y + h - image.getHeight());
		}
		// Output size is 4/3 plus the remainder: w 10 gives 13 + 1 = 14 columns, and h 9 gives
		// exactly 12 rows.
		int scaledW = (w << 2) / 3;
		int scaledH = (h << 2) / 3;
		int row = y;
		int newWidth = scaledW + w % 3;
		int newHeight = scaledH + h % 3;
		int[] rgbLine = new int[w];
		int[] rgbBuffer;
		int out;
		int line;
		try
		{
			rgbBuffer = new int[newWidth * newHeight];
			out = 0;
			line = 0;
		}
		catch (OutOfMemoryError ignored)
		{
			// When the output buffer cannot be allocated, memory is pruned and the original image
			// is returned.
			releaseMemory(lowMemoryThreshold, null);
			return image;
		}
		for (; line < newHeight; line++)
		{
			// Every fourth output row repeats the previous source row
			if (row + 1 == y + h)
			{
				// The last source row is read again for every remaining output row.
				image.getRGB(rgbLine, 0, w, x, row, w, 1);
			}
			else if ((line & 3) != 2)
			{
				image.getRGB(rgbLine, 0, w, x, row, w, 1);
				row++;
			}
			int lineStart = out;
			int col = 0;
			while (col < w)
			{
				if (w - col >= 3)
				{
					// Three source pixels become four, the middle one doubled
					rgbBuffer[out] = rgbLine[col];
					int middle = rgbLine[col + 1];
					rgbBuffer[out + 1] = middle;
					rgbBuffer[out + 2] = middle;
					rgbBuffer[out + 3] = rgbLine[col + 2];
					out += 4;
					col += 3;
					continue;
				}
				// A tail of 1 or 2 pixels is copied as is and the row is padded by repeating its
				// last pixel: w 10 gives 12 pixels from three groups, 1 from the tail and 1 pad.
				for (int rest = col; rest < w; rest++)
					rgbBuffer[out++] = rgbLine[rest];
				if ((out - lineStart) < newWidth)
				{
					while ((out - lineStart) < newWidth)
					{
						rgbBuffer[out] = rgbBuffer[out - 1];
						out++;
					}
				}
				break;
			}
		}
		// The RGB image is created with alpha processing on.
		return Image.createRGBImage(rgbBuffer, newWidth, newHeight, true);
	}

	/**
	 * Moves the text editor to the horizontal position of the focused input field.
	 */
	static void updateEditorPosition()
	{
		if (textInputMode && InputField.focused != null)
		{
			int type;
			// Only fields of type 4 and 5 move the editor.
			if ((type = InputField.focused.type) != 4 && type != 5)
				return;
			int editorX = InputField.focused.left;
			if (InputField.focused.parent != null)
				editorX -= InputField.focused.parent.getX();
			if (InputField.editor != null)
			{
				// Repaints are suppressed while the editor's left edge changes.
				BrowserCanvas.suppressRepaint = true;
				InputField.editor.left = editorX;
				BrowserCanvas.suppressRepaint = false;
			}
		}
	}

	/**
	 * Opens a text editor: 0 for URL entry, 2 for find, others for the focused input field.
	 */
	static void openEditor(int mode)
	{
		try
		{
			// Opening an editor stops the UI timer and sets menuTop to the screen height.
			cancelTimers();

			if (mode == 0)
			{
				if (bookmarkMode)
				{
					instance.canvas.resetView();
					BrowserCanvas.focusedItem = null;
					BrowserCanvas.focusIndex = 0;
					BookmarkView.dirty = true;
				}
				urlInputMode = true;
			}
			else if (mode == 2)
			{
				findMode = true;
				// Find mode sets Request.busy until closeEditor(2) clears it, so busy-guarded
				// commands and requests wait.
				Request.busy = true;
			}
			else
				textInputMode = true;

			// A new editor is built only when none exists.
			if (TextInputField.instance == null)
			{
				if (InputField.focused != null)
				{
					int width = InputField.focused.getWidth();
					// A URL editor is the view height minus 60 pixels tall; other editors take the
					// field height.
					int height = (mode == 0) ? (instance.canvas.getViewHeight() - 60) : InputField.focused.getHeight();
					int x = InputField.focused.left;
					int y = InputField.focused.top;
					if (InputField.focused.parent != null)
					{
						x -= InputField.focused.parent.getX();
						y -= InputField.focused.parent.getY();
					}
					// In edit mode 1 a field of type 4 or 5 starting left of the view scrolls it
					// into view with up to 20 pixels of margin, and the position is computed
					// again.
					if (x < 0 && ((mode == 4) || (mode == 5)) && (Settings.editMode == 1))
					{
						int viewY = -instance.canvas.originY + instance.canvas.scrollY;
						instance.canvas.scrollTo(InputField.focused.left - Math.min(InputField.focused.left, 20), viewY);
						x = InputField.focused.left;
						y = InputField.focused.top;
						if (InputField.focused.parent != null)
						{
							x -= InputField.focused.parent.getX();
							y -= InputField.focused.parent.getY();
						}
					}
					int editorY = y - instance.canvas.scrollY;
					// In view mode 2 these editors move down by the canvas header offset.
					if (Settings.editMode == 1 && (mode == 4 || mode == 5) && instance.canvas.viewMode == 2)
						editorY += instance.canvas.headerOffset;
					if (urlInputMode && mode == 0)
					{
						InputField.editor = new TextInputField(x, editorY, instance.canvas.getViewWidth() - 8, height, mode);
					}
					else if (mode == 6)
					{
						// A mode 6 editor starts 4 pixels from the left and ends 3 pixels before
						// the field's right edge.
						InputField.editor = new TextInputField(4, editorY, InputField.focused.right - 3, height, mode);
					}
					else
					{
						InputField.editor = new TextInputField(x, editorY, width, height, mode);
					}
				}
				else if (mode == 0)
				{
					// Without a focused field the URL editor sits just below the title bar, 14
					// pixels lower in bookmark mode.
					new TextInputField(2, TitleBar.height + (bookmarkMode ? 14 : 0), instance.canvas.getViewWidth() - 5, instance.canvas.getViewHeight() - 60, mode);
				}
				else if (mode == 2)
					new TextInputField(5, ScreenMetrics.screenHeight - Browser.smallFont.getHeight() - 10, instance.canvas.getViewWidth(), 10, mode);
			}
			MenuManager.softkeys.set(Strings.get(19), 1, 0);
			refreshMenu();
		}
		catch (Exception ignored)
		{
		}
		catch (OutOfMemoryError ome)
		{
			releaseMemory(THJava.lowMemoryThreshold, null);
		}
	}

	/**
	 * Closes the text editor of the given mode and restores the normal softkeys.
	 */
	static void closeEditor(int mode)
	{
		try
		{
			if (mode == 0)
			{
				urlInputMode = false;
			}
			else if (mode == 2)
			{
				findStarted = false;
				findPending = false;
				findMode = false;
				Request.busy = false;
			}
			else
				textInputMode = false;

			if (TextInputField.instance != null)
			{
				// Closing find removes the highlight from the current match, refreshes the page
				// and drops the results.
				if (mode == 2 && instance.searchResults.size() > 0 && instance.searchResultIndex > -1)
				{
					// Remove the find highlight
					TextItem pageObject;
					(pageObject = (TextItem)instance.searchResults.elementAt(instance.searchResultIndex)).highlight = 0;
					pageObject.invalidate();
					Browser.currentPage.refresh();
					repaintCanvas();
					instance.searchResults.removeAllElements();
					findMatchIndex = -1;
				}

				TextInputField.instance.stop();
			}
			MenuManager.softkeys.set(Strings.get(19), 1, 0);
			refreshMenu();
			startTimers();
			// The canvas goes back to input mode 0 and repaints.
			instance.canvas.setInputMode(0);
			instance.canvas.repaint();
		}
		catch (Exception ignored)
		{
		}
		catch (OutOfMemoryError ome)
		{
			releaseMemory(THJava.lowMemoryThreshold, null);
		}
	}

	/**
	 * Drops the cached container.
	 */
	static void clearCachedContainer()
	{
		if (useCachedContainer)
		{
			useCachedContainer = false;
			cachedContainer = null;
		}
	}

	/**
	 * Sets the softkeys for the current state.
	 */
	static void refreshMenu()
	{
		// Slot 0 always returns to the menu command first; only slot 1 varies below.
		MenuManager.softkeys.set(Strings.get(19), 1, 0);
		int editorMode = (TextInputField.instance != null) ? TextInputField.instance.mode : -1;
		if (findMode && editorMode == 2)
		{
			String content = (TextInputField.instance == null) ? "" : TextInputField.instance.getText();
			MenuManager.softkeys.set(Strings.get(115), 96, 0);
			// In find mode slot 0 searches (96); slot 1 deletes a character (116) when text exists
			// in edit mode 1 and not isBlackberry, otherwise it closes (97).
			if ((findClearEnabled) && Settings.editMode == 1 && content != null && content.length() > 0 &&
					!THJava.isBlackberry)
				MenuManager.softkeys.set(Strings.get(99), 116, 1);
			else
				MenuManager.softkeys.set(Strings.get(20), 97, 1);
		}
		else if (urlInputMode || textInputMode)
		{
			String content;
			content = ((TextInputField.instance == null) ? "" : TextInputField.instance.getText());
			// In the URL or text editor slot 1 deletes a character (93) under the same conditions,
			// otherwise it is blank.
			if ((content != null) && (content.length() > 0) && !THJava.isBlackberry &&
					(Settings.editMode == 1))
				MenuManager.softkeys.set(Strings.get(46), 93, 1);
			else
				MenuManager.softkeys.set("", 0, 1);
		}
		else
		{
			if ((formMode) || bookmarkMode)
			{
				if ((formMode))
				{
					MenuManager.softkeys.set(Strings.get(51), 100, 0);
					MenuManager.softkeys.set(Strings.get(20), 97, 1);
				}
				else
				{
					// The back softkey needs a covered page (savedPage without the cache, the cached
					// one that Back shows with it) and a non-zero history count.
					boolean hasPrevious = Browser.savedPage != null;
					if (pageCacheEnabled)
						hasPrevious = PageCache.hasCoveredPage();
					if (hasPrevious && (historyCount > 0))
						MenuManager.softkeys.set(Strings.get(26), 5, 1);
					else if (moveMode)
						MenuManager.softkeys.set(Strings.get(20), 137, 1);
					else
						MenuManager.softkeys.set("", 0, 1);
				}
			}
			else if (Browser.loading || LoadProgress.timedOut)
			{
				MenuManager.softkeys.set(Strings.get(27), 6, 1);
				cancelTimers();
			}
			else if (pageState == 1)
				MenuManager.softkeys.set(Strings.get(29), 27, 1);
			else if (currentPageIndex >= 0)
				MenuManager.softkeys.set(Strings.get(26), 5, 1);
			else
				MenuManager.softkeys.set(Strings.get(40), 0, 1);
		}

		// Any open menu is closed.
		MenuManager.showMenu(null);

		// When isBlackberry, the native menu is rebuilt as well.
		if (THJava.isBlackberry)
			instance.canvas.refreshNativeMenu();
	}

	public static boolean checkMessagingSupport()
	{
		try
		{
			// Only the class lookup is tested; any exception means false.
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Shows a choice list of two operations for the given contents.
	 */
	static void showChoiceDialog(byte[] contents)
	{
		ChoiceList widget;
		(widget = new ChoiceList(new String[]{Strings.get(118), Strings.get(117)}, "Please select an operation:", 0, 30)).payload = TextUtil.decode(contents);
		widget.show();
	}

	public static void cancelTimers()
	{
		stopTimers();
		// Also resets ScreenMetrics.menuTop to the screen height.
		ScreenMetrics.menuTop = ScreenMetrics.screenHeight;
	}

	/**
	 * Starts the one-shot UI timer, in place of the one started before.
	 */
	public static synchronized void startTimers()
	{
		// The old timer is cancelled first, so only one UI job is pending; TimerJob.flags bit 1
		// stays set while it is armed, and the job runs once after 2000 ms.
		stopTimers();
		TimerJob.flags |= 1;
		uiTimer = new Timer();
		uiTask = new TimerJob(0);
		uiTimer.schedule(uiTask, 2000L);
	}

	/**
	 * Stops the UI timer.
	 */
	public static synchronized void stopTimers()
	{
		// Only the UI timer is cancelled; the memory timer keeps running.
		TimerJob.flags &= ~1;
		if (uiTimer != null && uiTask != null)
			uiTimer.cancel();
	}

	/**
	 * Repaints the canvas; except on BlackBerry the repaint is served at once.
	 */
	static void repaintCanvas()
	{
		instance.canvas.repaint();
		if (!isBlackberry)
		{
			// serviceRepaints makes the paint finish before this returns, except when
			// isBlackberry.
			instance.canvas.serviceRepaints();
		}
	}

	/**
	 * Collects the text items containing the search query, sorted by position.
	 */
	private synchronized void searchTree(Container parent)
	{
		// An empty or null query only raises the hint bar.
		if (searchQuery != null && !searchQuery.equals(""))
		{
			searchQuery = searchQuery.toLowerCase();
			for (int i = 0; i < parent.children.size(); i++)
			{
				Element child;
				if ((child = (Element)parent.children.elementAt(i)) instanceof Container)
					searchTree((Container)child);
				else if (child instanceof TextItem)
				{
					TextItem text = (TextItem)child;
					int top = 0;
					int cursor = -1;
					// Each item is added once, however many matches its text holds.
					int matchIndex = TextUtil.decode(text.data).toLowerCase().indexOf(searchQuery);
					if (matchIndex > -1)
					{
						if (searchResults.isEmpty())
						{
							searchResults.addElement(text);
						}
						else
						{
							if (searchResults.size() != 1)
							{
								// Binary search for the insert position
								int bottom = searchResults.size() - 1;
								// Binary search on (top, left). Results at tops 10, 20, 30 and a
								// new top of 25 trace cursor 1, then 2, then settle on 1,
								// inserting at 2; a new top of 5 ends at cursor -1 and inserts at
								// 0. Equal positions go after existing ones.
								while (top != bottom)
								{
									cursor = top + (bottom - top + 1) / 2;
									TextItem p = (TextItem)searchResults.elementAt(cursor);
									if (text.top >= p.top && (text.top != p.top || text.left >= p.left))
									{
										top = cursor;
										continue;
									}
									if (top + 1 != bottom)
									{
										bottom = cursor;
										continue;
									}
									if (cursor == bottom)
									{
										cursor = top;
										TextItem q = (TextItem)searchResults.elementAt(cursor);
										if (text.top < q.top || text.top == q.top && text.left < q.left)
											cursor--;
									}
									else
										cursor = bottom;
									break;
								}
								searchResults.insertElementAt(text, cursor + 1);
								continue;
							}
							// With one result, the new item goes before or after it by the same
							// ordering.
							TextItem first = (TextItem)searchResults.firstElement();
							if (text.top >= first.top && (text.top != first.top || text.left >= first.left))
								searchResults.insertElementAt(text, 1);
							else
								searchResults.insertElementAt(text, 0);
						}
					}
				}
			}
			return;
		}
		findPending = true;
	}

	/**
	 * Moves to the next or previous match and scrolls it into view.
	 */
	final void findNext(boolean forward)
	{
		instance.searchQuery = instance.searchQuery.toLowerCase();
		TextItem text = (TextItem)searchResults.elementAt(searchResultIndex);
		String itemText = TextUtil.decode(text.data).toLowerCase();
		if (forward)
		{
			if (findMatchIndex < 0)
			{
				// Forward moves to the next occurrence after the current offset inside the same
				// item.
				findMatchIndex = itemText.indexOf(searchQuery);
			}
			else
			{
				int nextMatch = itemText.substring(findMatchIndex + 1).indexOf(searchQuery);
				if (nextMatch > -1)
				{
					findMatchIndex += nextMatch + 1;
				}
				else
					findMatchIndex = -1;
			}
			if (findMatchIndex < 0)
			{
				// With no more matches in the item, the next item (wrapping to the first) is tried
				// by a recursive call after the old highlight is cleared.
				searchResultIndex++;
				if (searchResultIndex >= searchResults.size())
				{
					searchResultIndex = 0;
				}
				text.highlight = 0;
				text.invalidate();
				findNext(true);
				instance.canvas.repaint();
			}
			else
			{
				text.highlight = 1;
			}
		}
		else
		{
			if (findMatchIndex < 0)
			{
				// Backward takes the last occurrence before the current offset, or the last in the
				// item.
				findMatchIndex = lastMatchIndex(itemText);
			}
			else
			{
				findMatchIndex = lastMatchIndex(itemText.substring(0, findMatchIndex));
			}
			if (findMatchIndex < 0)
			{
				// With no earlier match, the previous item (wrapping to the last) is tried by
				// recursion.
				searchResultIndex--;
				if (searchResultIndex < 0)
				{
					searchResultIndex = searchResults.size() - 1;
				}
				text.highlight = 0;
				text.invalidate();
				findNext(false);
				instance.canvas.repaint();
			}
			else
			{
				text.highlight = 1;
			}
		}
		if (text.highlight == 1)
		{
			text.invalidate();
			instance.canvas.repaint();
			findStarted = true;
			// The match is scrolled to with a margin: an item at (180, 400) scrolls to (130, 325),
			// and coordinates of 100 or less scroll to 0.
			int x = text.left;
			int y = text.top;
			if (x > 100)
			{
				x -= 50;
			}
			else
			{
				x = 0;
			}
			if (y > 100)
			{
				y -= 75;
			}
			else
			{
				y = 0;
			}
			instance.canvas.scrollTo(x, y);
		}
	}

	/**
	 * Returns the index of the last occurrence of the search query, or -1.
	 */
	private static int lastMatchIndex(String input)
	{
		// Overlapping matches count, as each step moves on by one character: "abab" with query
		// "ab" returns 2, and no match returns -1.
		int matchPosition = 0;
		input = input.toLowerCase();
		int matchIndex = input.indexOf(instance.searchQuery);
		while (matchIndex > -1)
		{
			matchIndex++;
			matchPosition += matchIndex;
			input = input.substring(matchIndex);
			matchIndex = input.indexOf(instance.searchQuery);
		}
		return matchPosition - 1;
	}

	/**
	 * Renders the find hint bar at the bottom of the screen.
	 */
	final void paintFindHint(Graphics graphics)
	{
		if (findPending)
		{
			// The bar sits at the bottom, small font height plus 10 pixels tall, with the hint
			// text at x 65.
			int y = ScreenMetrics.screenHeight - Browser.smallFont.getHeight() - 10;
			int savedColor = Browser.offscreenGraphics.getColor();
			graphics.setColor(0xFFF9CC);
			graphics.fillRect(0, y, canvas.getViewWidth(), canvas.getViewHeight() - y);
			graphics.setColor(0xFF0000);
			Browser.textFont.draw(graphics, Strings.get(164), 65, y + 2 + Browser.textFont.getBaseline());
			Browser.offscreenGraphics.setColor(savedColor);
		}
	}

	static void resetSearchState()
	{
		// The list is replaced by a new Vector and the index reset to -1, so old matches are
		// dropped.
		instance.searchQuery = searchText;
		findPending = false;
		findStarted = false;
		instance.searchResults = new Vector();
		instance.searchResultIndex = -1;
		if (searchText == null)
			searchText = "";
	}

	public void startPoint()
	{
		// Both byte arrays are decoded by RecoveryScreen.Handler1: one into an expected value and
		// one into an application property name.
		byte[] prop = new byte[]{(byte) 66, (byte) 66, (byte) 68, (byte) 65, (byte) 49, (byte) 35, (byte) 28, (byte) 55, (byte) 73, (byte) 110, (byte) 87, (byte) 100, (byte) 101, (byte) 101, (byte) 77, (byte) 54};
		byte[] sProp = new byte[]{(byte) 77, (byte) 60, (byte) 60, (byte) 89, (byte) 101, (byte) 98, (byte) 25, (byte) 61, (byte) 73, (byte) 109, (byte) 88};

		String expected = RecoveryScreen.Handler1(prop);
		String propertyName = RecoveryScreen.Handler1(sProp);
		String appProperty = getAppProperty(propertyName);
		// A second property name comes from a decoded literal plus "-1", and only the first 16
		// characters of its value, the length of prop, are compared.
		String prefixedProperty = getAppProperty(RecoveryScreen.Handler1("M<<Yeb".getBytes()) + "-1").substring(0, prop.length);

		// Initialization runs only when both property values equal the expected one; otherwise
		// only a decoded message is printed and no canvas is created.
		if (expected.equals(appProperty) && expected.equals(prefixedProperty))
		{
			canvas = null;
			lastIndex = -1;
			browser = null;
			// instance is set before the canvas and the thread, because run and startSession read
			// instance.canvas.
			instance = this;
			canvas = new BrowserCanvas();
			BrowserCanvas.show(canvas);
			repaintCanvas();

			try
			{
				// run executes on its own thread and performs the first-pass initialization.
				new Thread(instance).start();
			}
			catch (Exception ignored)
			{
			}
			this.loadProgress = new LoadProgress();
		}
		else
			System.out.println(RecoveryScreen.Handler1("P\\jNcg".getBytes()));
	}
}
