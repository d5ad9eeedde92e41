import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The screen of the browser: paints the page (scrolled, with the focus frame), the title bar,
 * the loading progress, the softkeys, the open menu, list, dialog and text editor, and turns keys
 * into commands, menu and dialog choices, editor input, scrolling and focus moves.
 *
 * Page (content) coordinates map to the view as x - scrollX + originX, y + contentTop, where
 * contentTop = headerOffset + originY - scrollY and headerOffset is the title bar height (0 in
 * full screen view mode 2). The title bar lies above the page's first row and scrolls with it.
 */
final class BrowserCanvas extends Canvas implements CommandListener
{
	static String clipboard = "";
	static int contentTop;
	/** Bit 2: a download is running. */
	static int fileFlags;
	/** The focused element of the page, or null. */
	static Element focusedItem;
	static int focusIndex = -1;
	/** Text items draw their part of the focus while set. */
	static boolean focusEnabled = true;
	/** Where the focus (and the last pointer press) was: kept by a local form while it is shown. */
	static Holder focusHolder;
	static Holder pressHolder;
	static Element pressedItem;
	static int pressState;
	/** Sees every command first (the dialog on screen). */
	static MessageDialog dialogListener;
	static int dialogFlags;
	static Vector pageImages;
	static Vector pageForms;
	static boolean layoutPass;
	static boolean backPending;
	static boolean suppressRepaint;
	/** Set while a list covers the page (overlay is the list); text items skip painting. */
	static boolean overlayShown;
	static Object overlay;
	/** A background job of the canvas, stopped before a file transfer. */
	static TimerJob activeTask;
	static boolean taskRunning;
	static int scaleNumerator = 1;
	static int scaleDenominator = 1;
	static int scaledWidth;

	int screenWidth;
	int screenHeight;
	int scrollX;
	int scrollY;
	int originX;
	int originY;
	/** View position of the focus point. */
	int cursorX;
	int cursorY;
	boolean cursorHidden;
	/** Height of the page area (view without the softkey bar). */
	int visibleHeight;
	int headerOffset;
	/** 0 normal, 2 full screen (no title bar). */
	int viewMode;
	boolean animate = true;
	int rotation;
	/** Non-zero: text items call drawFocus. */
	int focusMode = 1;
	int softKeyboardState;
	boolean suppressFire;
	boolean inputActive;
	boolean menuActive;
	int typedSelection;
	Element focusLink;
	Rect focusArea;
	/** The list on screen, or null. */
	ChoiceList popup;
	Image backBuffer;
	Image rotatedImage;
	Sprite rotatedSprite;
	Image infoIcon;
	Image defaultAvatar;

	private THJava listener;
	private boolean locked;
	private final Vector focusList = new Vector();
	private int pageWidth;
	private int pageHeight;
	/** The page the sizes and the focus list were taken from. */
	private Page measured;

	/** Page keys that run a command: key, command. */
	private static final int[] SHORTCUTS = {KEY_NUM1, 34, KEY_NUM3, 28, KEY_NUM7, 103, KEY_NUM9, 4, KEY_STAR, 24, KEY_NUM0, 8, KEY_POUND, 102};

	BrowserCanvas()
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/** Makes the screen current; going back to the canvas from another screen goes through callSerially. */
	static void show(Displayable screen)
	{
		Display display = Display.getDisplay(THJava.instance);
		Displayable shown = display.getCurrent();
		if (screen == THJava.instance.getCanvas() && shown != null && shown != screen)
			display.callSerially(new DisplayRunner());
		else
			display.setCurrent(screen);
	}

	final void init()
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		THJava.titleBar = new TitleBar(getViewWidth());
		infoIcon = makeIcon(0x3060C0, "i");
		defaultAvatar = makeIcon(0xA0A0A0, "?");
		layout();
	}

	private static Image makeIcon(int color, String mark)
	{
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int size = font.getHeight();
		Image image = Image.createImage(size, size);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, size, size);
		g.setColor(color);
		g.fillArc(0, 0, size - 1, size - 1, 0, 360);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		g.drawString(mark, size >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		return image;
	}

	final void setListener(THJava listener)
	{
		this.listener = listener;
	}

	final int getViewWidth()
	{
		return Settings.rotated ? screenHeight : screenWidth;
	}

	final int getViewHeight()
	{
		return Settings.rotated ? screenWidth : screenHeight;
	}

	/** The drawing surface of the view. */
	final Image getBuffer()
	{
		if (Settings.rotated && rotatedImage != null)
			return rotatedImage;
		if (backBuffer == null || backBuffer.getWidth() != getViewWidth() || backBuffer.getHeight() != getViewHeight())
			backBuffer = Image.createImage(getViewWidth(), getViewHeight());
		return backBuffer;
	}

	/** Brings the view sizes and the scroll limits up to date (measuring a page put on screen since). */
	private void updateView()
	{
		if (Browser.currentPage != measured)
			measure();
		headerOffset = (viewMode == 0 && THJava.titleBar != null) ? TitleBar.height : 0;
		visibleHeight = getViewHeight() - SoftKeys.height();
		int maxY = Math.max(0, headerOffset + pageHeight - visibleHeight);
		int maxX = Math.max(0, pageWidth - getViewWidth());
		scrollY = Math.max(0, Math.min(scrollY, maxY));
		scrollX = Math.max(0, Math.min(scrollX, maxX));
		contentTop = headerOffset + originY - scrollY;
	}

	/** Measures the page and collects its focusable elements. */
	final void layout()
	{
		measure();
		updateView();
		if (!locked)
			repaint();
	}

	private void measure()
	{
		focusList.removeAllElements();
		pageWidth = 0;
		pageHeight = 0;
		Page page = Browser.currentPage;
		measured = page;
		if (page != null && page.root != null)
		{
			collect(page.root);
			pageHeight = Math.max(page.height, page.root.bottom + 1);
			pageWidth = Math.max(page.root.width, page.root.right + 1);
		}
		// The focus comes back to the element held before a local form covered the page.
		if (focusedItem == null && focusHolder != null && focusHolder.owner == null)
			focusedItem = focusHolder.item;
		focusIndex = focusList.indexOf(focusedItem);
		if (focusIndex < 0)
			focusedItem = null;
	}

	/** Adds the focusable elements of the container in order of position. */
	private void collect(Container container)
	{
		for (int i = 0; i < container.children.size(); i++)
		{
			Element e = (Element)container.children.elementAt(i);
			if (e instanceof Container && ((Container)e).action == null)
			{
				collect((Container)e);
				continue;
			}
			boolean focusable;
			if (e instanceof Container || e instanceof InputField)
				focusable = true;
			else if (e instanceof TextItem)
				focusable = e.type == 3 || e.type == 4 || e.getAction() != null;
			else
				focusable = e.focusMode == 1 || e.getAction() != null;
			if (!focusable)
				continue;
			int at = focusList.size();
			while (at > 0)
			{
				Element before = (Element)focusList.elementAt(at - 1);
				if (before.top < e.top || (before.top == e.top && before.left <= e.left))
					break;
				at--;
			}
			focusList.insertElementAt(e, at);
		}
	}

	final void beginLayout()
	{
		layoutPass = true;
		setLocked(true);
	}

	final void endLayout()
	{
		layoutPass = false;
		setLocked(false);
		repaint();
	}

	final void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	final boolean isBusy()
	{
		return locked || Browser.loading;
	}

	/** A new page is on screen: its focus starts empty. */
	final void pageChanged()
	{
		focusedItem = null;
		focusIndex = -1;
		focusLink = null;
		focusArea = null;
		pressedItem = null;
		cursorHidden = false;
		if (THJava.titleBar == null)
			THJava.titleBar = new TitleBar(getViewWidth());
	}

	final void resetView()
	{
		scrollX = 0;
		scrollY = 0;
		cursorX = 0;
		cursorY = 0;
		clearFocus();
		updateView();
	}

	final void clearFocus()
	{
		focusedItem = null;
		focusIndex = -1;
		focusLink = null;
		focusArea = null;
	}

	final void scrollTo(int x, int y)
	{
		scrollX = x;
		scrollY = y;
		updateView();
		repaint();
	}

	final void scrollToEnd()
	{
		scrollTo(scrollX, headerOffset + pageHeight);
		pickVisible();
	}

	final void setViewMode(int mode)
	{
		viewMode = mode;
		animate = true;
		updateView();
		repaint();
	}

	/** Switches between the normal view and the full screen view without title bar. */
	final void toggleFullScreen(int x, int y)
	{
		setViewMode((viewMode == 0) ? 2 : 0);
	}

	final void prepareRotation()
	{
		rotation = 1;
		backBuffer = null;
	}

	final void resize(int width, int height, boolean relayout)
	{
		screenWidth = width;
		screenHeight = height;
		backBuffer = null;
		THJava.titleBar = new TitleBar(getViewWidth());
		if (relayout)
			layout();
		repaint();
	}

	protected final void sizeChanged(int width, int height)
	{
		if (width != screenWidth || height != screenHeight)
			resize(width, height, true);
	}

	final void setInputMode(int mode)
	{
		softKeyboardState = mode;
		inputActive = (mode != 0);
	}

	/** Focuses the element with the focus point at (x, y) inside it and scrolls it into view. */
	final void showItem(int mode, Element item, int x, int y)
	{
		if (item == null)
			return;
		if (focusList.indexOf(item) < 0 && mode == 2)
			layout();
		focus(item);
		cursorX += x - (item.getWidth() >> 1);
		cursorY += y - (item.getHeight() >> 1);
	}

	final void showStats()
	{
		Page page = Browser.currentPage;
		Runtime runtime = Runtime.getRuntime();
		StringBuffer text = new StringBuffer();
		if (page != null)
		{
			text.append(page.url).append('\n');
			if (page.root != null)
				text.append(page.root.size).append(" B\n");
			text.append(pageWidth).append('x').append(pageHeight).append('\n');
		}
		text.append(PageCache.count()).append(" / ").append(THJava.historyCount).append('\n');
		text.append(runtime.freeMemory() / 1024).append(" / ").append(runtime.totalMemory() / 1024).append(" KB");
		MessageDialog.show(Strings.get(42), text.toString(), 1, 0, 0);
	}

	/** Fills a rectangle in the given graphics. */
	static void fillRect(int x, int y, int width, int height, Graphics g)
	{
		g.fillRect(x, y, width, height);
	}

	private static int offsetX(Element e)
	{
		return (e.parent != null) ? e.parent.getX() : 0;
	}

	private static int offsetY(Element e)
	{
		return (e.parent != null) ? e.parent.getY() : 0;
	}

	/**
	 * Draws the focus of the element: mode 0 (text items, inside their clip) underlines it and the
	 * text of a focused link, mode 1 frames the focused element.
	 */
	final void drawFocus(Element item, int mode, Graphics g)
	{
		if (item == null || cursorHidden || focusedItem == null || (item != focusedItem && item.parent != focusedItem))
			return;
		if (g == null)
			g = Browser.offscreenGraphics;
		if (g == null)
			return;
		int x = item.left - offsetX(item);
		int y = item.top - offsetY(item);
		int color = g.getColor();
		g.setColor(0x2050E0);
		if (mode == 0)
			g.fillRect(x, y + item.getHeight() - 1, item.getWidth(), 1);
		else
		{
			g.drawRect(x - 2, y - 1, item.getWidth() + 3, item.getHeight() + 1);
			g.drawRect(x - 1, y, item.getWidth() + 1, item.getHeight() - 1);
		}
		g.setColor(color);
	}

	protected final void paint(Graphics g)
	{
		try
		{
			if ((locked || suppressRepaint) && backBuffer != null && !Settings.rotated)
			{
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				return;
			}
			Image buffer = getBuffer();
			paintView(buffer, buffer.getWidth(), buffer.getHeight());
			if (buffer == rotatedImage && rotatedSprite != null)
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				rotatedSprite.setPosition(0, 0);
				rotatedSprite.paint(g);
			}
			else
				g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		catch (OutOfMemoryError oome)
		{
			backBuffer = null;
			THJava.releaseMemory(THJava.lowMemoryThreshold, null);
		}
		catch (Exception ignored)
		{
		}
	}

	/** Paints the whole view into the image. */
	private void paintView(Image buffer, int width, int height)
	{
		updateView();
		Graphics g = buffer.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		int bottom = height - SoftKeys.height();
		Page page = Browser.currentPage;
		THJava main = THJava.instance;
		try
		{
			if (popup == null && page != null && page.root != null)
			{
				// The page paints through Browser.offscreenGraphics, moved to content coordinates.
				Graphics pageGraphics = buffer.getGraphics();
				pageGraphics.setClip(0, 0, width, bottom);
				pageGraphics.translate(originX - scrollX, contentTop);
				pageGraphics.setColor(0x000000);
				Browser.offscreenGraphics = pageGraphics;
				page.root.paint();
				drawFocus(focusedItem, 1, pageGraphics);
			}
			if (headerOffset > 0 && popup == null)
				THJava.titleBar.paint(g);
			if (main != null && main.loadProgress != null && main.loadProgress.isShown())
				main.loadProgress.paint(g, width, bottom);
			TextInputField editor = TextInputField.instance;
			if (editor != null && popup == null)
			{
				// An editor on a field was placed at the field's page position without the title bar.
				if (editor == InputField.editor)
					g.translate(originX - scrollX, headerOffset + originY);
				editor.paint(g);
			}
			// The find editor paints its own hint bar.
			else if (main != null && Browser.offscreenGraphics != null)
				main.paintFindHint(g);
		}
		catch (Exception ignored)
		{
		}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, width, height);
		SoftKeys keys = MenuManager.softkeys;
		MessageDialog dialog = MessageDialog.current;
		if (dialog != null && MenuManager.openMenu == null)
		{
			keys = new SoftKeys();
			keys.labels[0] = dialog.leftLabel;
			keys.labels[1] = dialog.rightLabel;
		}
		keys.paint(g, width, height);
		if (popup != null)
			popup.paint(g, width, height);
		if (MenuManager.openMenu != null)
			MenuManager.openMenu.paint(g, width, bottom);
		if (dialog != null)
			dialog.paint(g, width, bottom);
	}

	/** 0 for the left softkey, 1 for the right one, else -1. */
	private static int softkeySide(int keyCode)
	{
		if (keyCode == -6 || keyCode == -21)
			return 0;
		if (keyCode == -7 || keyCode == -22)
			return 1;
		return -1;
	}

	/** The game action of the key in view directions (digits 2, 4, 5, 6, 8 included), or 0. */
	private int actionOf(int keyCode)
	{
		int action = 0;
		switch (keyCode)
		{
		case KEY_NUM2:
			action = UP;
			break;
		case KEY_NUM8:
			action = DOWN;
			break;
		case KEY_NUM4:
			action = LEFT;
			break;
		case KEY_NUM6:
			action = RIGHT;
			break;
		case KEY_NUM5:
			action = FIRE;
			break;
		default:
			if (keyCode < 0)
			{
				try
				{
					action = getGameAction(keyCode);
				}
				catch (IllegalArgumentException ignored)
				{
				}
			}
		}
		// Turned a quarter clockwise, the view's up is the screen's right.
		if (Settings.rotated && keyCode < 0)
		{
			if (action == RIGHT)
				action = UP;
			else if (action == LEFT)
				action = DOWN;
			else if (action == UP)
				action = LEFT;
			else if (action == DOWN)
				action = RIGHT;
		}
		return action;
	}

	protected final void keyPressed(int keyCode)
	{
		try
		{
			handleKey(keyCode);
		}
		catch (Exception ignored)
		{
		}
		repaint();
	}

	protected final void keyRepeated(int keyCode)
	{
		int action = actionOf(keyCode);
		if ((action == UP || action == DOWN) && TextInputField.instance == null && MenuManager.openMenu == null
				&& MessageDialog.current == null && popup == null)
			keyPressed(keyCode);
	}

	private void handleKey(int keyCode)
	{
		THJava main = THJava.instance;
		if (main == null)
			return;
		int side = softkeySide(keyCode);
		int action = (side < 0) ? actionOf(keyCode) : 0;
		boolean clear = (keyCode == -8 || keyCode == 8);
		if (action == FIRE && suppressFire)
			return;
		if (MenuManager.openMenu != null)
		{
			if (side >= 0)
				runSoftkey(side);
			else if (clear)
				main.handleCommand(2);
			else
				MenuManager.openMenu.handleKey(action, keyCode);
			return;
		}
		MessageDialog dialog = MessageDialog.current;
		if (dialog != null)
		{
			if (side == 0 || (action == FIRE && dialog.leftLabel != null && dialog.leftLabel.length() > 0))
				dialog.onCommand(9001);
			else if (side == 1 || action == FIRE || (clear && dialog.cancellable))
				dialog.onCommand(9002);
			return;
		}
		if (popup != null)
		{
			if (side == 0)
				action = FIRE;
			else if (side == 1)
				action = ChoiceList.CLOSE;
			else if (clear)
				action = ChoiceList.DELETE;
			popup.handleKey(action, keyCode);
			return;
		}
		if (listener == null)
			return;
		if (side >= 0)
		{
			runSoftkey(side);
			return;
		}
		if (TextInputField.instance != null)
		{
			TextInputField.instance.processKey(keyCode);
			return;
		}
		if (clear)
		{
			listener.handleCommand(5);
			return;
		}
		for (int i = 0; i < SHORTCUTS.length; i += 2)
		{
			if (SHORTCUTS[i] == keyCode)
			{
				listener.handleCommand(SHORTCUTS[i + 1]);
				return;
			}
		}
		if (action != 0)
			handleAction(action);
	}

	private void runSoftkey(int side)
	{
		SoftKeys keys = MenuManager.softkeys;
		if (keys.commands[side] == 0 && (keys.labels[side] == null || keys.labels[side].length() == 0))
			return;
		THJava.instance.handleCommand(keys.commands[side]);
	}

	/** Runs a view action: a game action on the page, or 13 to go back. */
	final void handleAction(int action)
	{
		if (action == 13)
		{
			backPending = false;
			THJava.instance.handleCommand(113);
			return;
		}
		if (Browser.currentPage == null)
			return;
		cursorHidden = false;
		int viewWidth = getViewWidth();
		switch (action)
		{
		case UP:
			moveFocus(-1);
			break;
		case DOWN:
			moveFocus(1);
			break;
		case LEFT:
		case RIGHT:
			// Wide pages scroll sideways; others go a screen up or down.
			int dir = (action == LEFT) ? -1 : 1;
			if (pageWidth > viewWidth)
				scrollTo(scrollX + dir * (viewWidth >> 1), scrollY);
			else
				scrollTo(scrollX, scrollY + dir * (visibleHeight - 20));
			if (focusedItem == null || !inView(focusedItem))
				pickVisible();
			break;
		case FIRE:
			fire();
			break;
		default:
			break;
		}
	}

	private boolean inView(Element e)
	{
		int top = e.top - offsetY(e) + contentTop;
		int bottom = e.bottom - offsetY(e) + contentTop;
		return bottom >= 0 && top < visibleHeight;
	}

	/** Moves the focus to the next focusable element up (-1) or down (1), scrolling on the way. */
	private void moveFocus(int dir)
	{
		int step = Math.max(16, visibleHeight / 3);
		int count = focusList.size();
		int index = focusList.indexOf(focusedItem);
		Element next = null;
		if (index >= 0 && inView(focusedItem))
		{
			if (index + dir >= 0 && index + dir < count)
				next = (Element)focusList.elementAt(index + dir);
		}
		else
		{
			for (int k = 0; k < count && next == null; k++)
			{
				Element e = (Element)focusList.elementAt((dir > 0) ? k : count - 1 - k);
				if (inView(e))
					next = e;
			}
		}
		if (next != null)
		{
			int top = next.top - offsetY(next) + contentTop;
			int bottom = next.bottom - offsetY(next) + contentTop;
			if ((dir > 0) ? top < visibleHeight + step : bottom >= -step)
			{
				focus(next);
				return;
			}
		}
		int before = scrollY;
		scrollTo(scrollX, scrollY + dir * step);
		if (focusedItem == null || !inView(focusedItem) || before == scrollY)
			pickVisible();
	}

	/** Focuses the element and scrolls it into view. */
	private void focus(Element e)
	{
		focusedItem = e;
		focusIndex = focusList.indexOf(e);
		focusLink = (e.getAction() != null) ? e : null;
		int x = e.left - offsetX(e);
		int y = e.top - offsetY(e);
		focusArea = new Rect(x, y, e.getWidth(), e.getHeight());
		focusHolder = new Holder(e, e.getWidth() >> 1, e.getHeight() >> 1);
		// Content y is in view from scrollY - headerOffset - originY for visibleHeight rows.
		int newY = scrollY;
		if (y + e.getHeight() > scrollY - headerOffset - originY + visibleHeight)
			newY = y + e.getHeight() - visibleHeight + headerOffset + originY + 2;
		if (y < newY - headerOffset - originY || e.getHeight() > visibleHeight)
			newY = y + headerOffset + originY - 2;
		int newX = scrollX;
		int viewWidth = getViewWidth();
		if (x + e.getWidth() > scrollX + viewWidth)
			newX = x + e.getWidth() - viewWidth;
		if (x < newX)
			newX = x;
		scrollTo(newX, newY);
		cursorX = x + (e.getWidth() >> 1) - scrollX + originX;
		cursorY = y + (e.getHeight() >> 1) + contentTop;
	}

	/** Gives the focus to the focusable element most in view, or to none. */
	private void pickVisible()
	{
		Rect view = new Rect(scrollX, scrollY - headerOffset - originY, getViewWidth(), visibleHeight);
		Element best = null;
		int bestArea = 0;
		for (int i = 0; i < focusList.size(); i++)
		{
			Element e = (Element)focusList.elementAt(i);
			int area = view.intersectArea(e);
			if (area > bestArea)
			{
				bestArea = area;
				best = e;
			}
		}
		if (best == null)
		{
			clearFocus();
			return;
		}
		int keepX = scrollX;
		int keepY = scrollY;
		focus(best);
		if (inView(best) && best.getHeight() > visibleHeight)
			scrollTo(keepX, keepY);
	}

	/** A press on the softkey bar is a softkey; on the page it focuses and presses the element there. */
	protected final void pointerPressed(int x, int y)
	{
		try
		{
			if (listener == null || Settings.rotated)
				return;
			if (y >= getViewHeight() - SoftKeys.height())
				handleKey((x < (getViewWidth() >> 1)) ? -6 : -7);
			else if (TextInputField.instance != null)
				TextInputField.instance.onPointerPressed(x, y);
			else if (MenuManager.openMenu == null && MessageDialog.current == null && popup == null)
			{
				int pageX = x - originX + scrollX;
				int pageY = y - contentTop;
				for (int i = 0; i < focusList.size(); i++)
				{
					Element e = (Element)focusList.elementAt(i);
					if (e.contains(pageX + offsetX(e), pageY + offsetY(e)))
					{
						pressHolder = new Holder(e, x, y);
						focus(e);
						fire();
						break;
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}
		repaint();
	}

	/** Presses the focused element: its own click, else its link request. */
	private void fire()
	{
		Element e = focusedItem;
		if (e == null)
			return;
		pressedItem = e;
		pressState = 1;
		if (!(e instanceof Container) && e.handleClick((e.left + e.right) >> 1, (e.top + e.bottom) >> 1))
			return;
		String action = e.getAction();
		if (action != null && !Request.busy)
		{
			Request.busy = true;
			THJava.sendText(action);
		}
	}

	final void clearCommands()
	{
		setCommandListener(null);
	}

	/** Puts the options and back commands on the native menu (BlackBerry). */
	final void refreshNativeMenu()
	{
		if (THJava.cmdOptions == null)
			return;
		removeCommand(THJava.cmdOptions);
		removeCommand(THJava.cmdBack);
		addCommand(THJava.cmdOptions);
		addCommand(THJava.cmdBack);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (THJava.instance != null)
			THJava.instance.handleCommand((command == THJava.cmdBack) ? 5 : 1);
	}
}
