/*
 * Implements a one-line text editor drawn on the browser canvas and fed raw key codes and pointer
 * events. It handles multi-tap character entry, a blinking caret, a highlighted selection and
 * optional masking, and in mode 0 it adds an address suggestion list built from the typed text,
 * bookmarks and history. The constructor picks a font, sizes the field, loads the starting text
 * and selects all of it. processKey passes editing keys to handleKey and then handles navigation
 * and FIRE, which end in submit or commit; paint reads the same state, and both are synchronized
 * on the instance. The run loop toggles the caret and ends multi-tap composition after a timeout
 * until stop sets stopped.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The Runnable side is the caret and key-timeout loop in run, which the constructor starts as a
 * thread only in edit mode 1.
 */
public final class TextInputField implements Runnable {
	/**
	 * Horizontal position of the field; paint can reduce it to zero when the not-found message
	 * does not fit the view.
	 */
	int left;

	// Field vertical position
	private int top;

	// Field size
	private int width, areaHeight;

	// Input field types
	int mode;

	/**
	 * Set at the end of the constructor and cleared by stop, so it is non-null only while an
	 * editor is open.
	 */
	static TextInputField instance = null;
	/**
	 * Starting text read by the constructor for every mode except 2.
	 */
	static String initialText;
	/**
	 * Written by navigateForward when the user moves past the last suggestion; the constructor
	 * uses it in address mode when no current page URL applies.
	 */
	static String pendingText = null;

	// Properties of URL suggestion list
	private int listWidth, listHeight, visibleSpace, baseWidth;
	/**
	 * Slot 0 always holds the typed text, slots 1 to suggestionCount hold the rows, and the last
	 * row is the "Search" entry added by buildSuggestions.
	 */
	private String[] suggestions;
	int suggestionCount;
	/**
	 * 0 means the typed text is selected; no visible row matches 0 because rows start at index 1.
	 */
	private int selectedIndex;
	/**
	 * Inclusive indices into suggestions of the first and last rows on screen; both start at 1
	 * because slot 0 is never drawn as a row.
	 */
	int windowStart, windowEnd;
	private boolean scrollable;
	/**
	 * Pixel height of one list row; rows are laid out rowHeight + 1 apart to leave a one-pixel
	 * gap.
	 */
	int rowHeight = 0;
	private int scrollBarWidth = 5;
	private int scrollThumbHeight = 20;
	/**
	 * Pixels the scroll thumb moves per step, computed in buildSuggestions.
	 */
	private int thumbStep = 0;
	/**
	 * Number of rows the window has scrolled down from the first row; it stays equal to
	 * windowStart - 1.
	 */
	int scrollOffset = 0;
	private int rowsPerThumbStep = 0;

	// Multi-tap key definitions
	private static char[] key1Chars = {'.', '/', '_', '-', ':', '?', '1', '@',
		'%', '$', '&', '*', '(', ')', '+', '=', '!', '\\', '#', '"' };

	/**
	 * Each digit array is indexed by keyRepeatCount, which wraps, so repeated presses cycle
	 * letters, then the digit, then back to the first letter.
	 */
	private static char[] key2Chars = {'a', 'b', 'c', '2'};
	private static char[] key3Chars = {'d', 'e', 'f', '3'};
	private static char[] key4Chars = {'g', 'h', 'i', '4'};
	private static char[] key5Chars = {'j', 'k', 'l', '5'};
	private static char[] key6Chars = {'m', 'n', 'o', '6'};
	private static char[] key7Chars = {'p', 'q', 'r', 's', '7'};
	private static char[] key8Chars = {'t', 'u', 'v', '8'};
	private static char[] key9Chars = {'w', 'x', 'y', 'z', '9'};
	private static char[] zeroChars = {' ', '0'};
	private static char[] hashChars = {' ', '#'};

	/**
	 * The text being edited; every path that fills it keeps it at 2048 characters or fewer.
	 */
	private StringBuffer text = new StringBuffer();
	/**
	 * String copy of text refreshed after each change; updateCaret measures a prefix of it, so it
	 * must be updated before updateCaret runs.
	 */
	private String cachedText = "";
	/**
	 * Starts at a value no key produces, so the first key press always starts a new character.
	 */
	private int lastKey = Integer.MIN_VALUE;
	private int keyRepeatCount = 0;

	/**
	 * setRenderer stores the chosen font in exactly one of renderer and font, by its class; both
	 * stay null if it is neither.
	 */
	private PageFont renderer = null;
	private Font font = null;

	// Text input field vertical position and height
	private int fieldTop = 0;
	/**
	 * Height of the text box itself, font height plus 5 outside modes 4 and 5.
	 */
	private int fieldHeight = 0;

	/**
	 * X offset of the text inside the box; updateCaret makes it negative to scroll long text left
	 * so the caret stays visible.
	 */
	private int textPadding = 1;
	private long lastKeyTime = 0L;
	/**
	 * A multi-tap character is committed once this long has passed since the last key press.
	 */
	private long keyTimeout = 1000L; // 1 second
	/**
	 * Character index of the caret in text, from 0 to text.length().
	 */
	private int caretPos = 0;
	/**
	 * Pixel width of the (possibly masked) text before the caret, as measured by updateCaret.
	 */
	private int caretOffsetX = 0;
	/**
	 * Set to -1 whenever the selection is cleared, so deleteSelection does nothing until
	 * setSelection sets a new start.
	 */
	int selectionStart = 0;
	private int selectionLength = 0;
	boolean hasSelection = false;
	private boolean caretVisible = true;
	private long blinkPeriod = 500L; // .5 second
	private long lastBlinkTime = 0L;
	/**
	 * True when the next key starts a new character; false while a multi-tap character is still
	 * being composed and may be replaced.
	 */
	private boolean startNewChar = true;

	private Canvas canvas = null;
	/**
	 * Read by run on each pass; once true the loop ends.
	 */
	private boolean stopped = false;
	/**
	 * While true, run keeps ticking but stops requesting repaints.
	 */
	private boolean paused = false;
	boolean menuRequested = false;
	/**
	 * When set, a lowercase letter from the key tables is inserted 32 code points lower, that is
	 * as its uppercase form.
	 */
	boolean upperCase = false;
	// Text drawn masked (command 198 toggles it); password fields (mode 5) start masked
	public boolean masked = false;

	/**Creates a new text input field at the specified position and size
	 * @param left     the left corner
	 * @param top      the top corner
	 * @param width    the width of text input field
	 * @param areaHeight   the height defined
	 * @param mode     input style*/
	public TextInputField(int left, int top, int width, int areaHeight, int mode) {
		// Done before anything else so the editor starts from a cleared search state.
		THJava.resetSearchState();

		// Set to passed parameters values
		this.left = left;
		this.top = top;
		this.width = width;
		this.mode = mode;
		// The focused field's page font is preferred, then its system font, and the browser text
		// font is the fallback; it is passed as Object so setRenderer can sort it by class.
		Object inputFont;
		if (InputField.focused != null) {
			if (InputField.focused.pageFont != null) {
				inputFont = InputField.focused.pageFont;
			} else {
				inputFont = InputField.focused.font;
			}
		} else {
			inputFont = Browser.textFont;
		}

		// Stored first so that modes 2 and 3 can replace it with the computed fieldHeight just
		// below.
		this.areaHeight = areaHeight;

		// Get associated font and height
		if (Settings.editMode == 1) {
			// Modes 4 and 5 use the whole given area as the field height; for the other modes
			// setRenderer ignores the passed 10 and derives the height from the font.
			if (mode == 4 || mode == 5) {
				setRenderer(top, areaHeight, inputFont);
			} else {
				setRenderer(top, 10, inputFont);
			}
			// mode is read after setRenderer, which may have replaced it with the focused field's
			// type.
			if (mode == 2 || mode == 3) {
				this.areaHeight = fieldHeight;
			}
		}
		masked = (this.mode == 5);

		String text = "";
		if (mode == 2) { // Find text mode
			text = THJava.searchText;
		} else if (mode == 3 || mode == 6) {
			// An empty initialText is ignored here, so the field starts empty.
			if (initialText != null && !initialText.equals("")) {
				text = initialText;
			}
		} else if (Settings.editMode == 1 && (mode == 4 || mode == 5)) {
			text = initialText;
		} else {
			// Save the initial address text
			if (initialText != null && initialText.length() > 0) {
				text = initialText;
			} else {
				text = "www.";
			}
			if (Browser.currentPage != null && Browser.currentPage.url != null &&
					!THJava.bookmarkMode)
			{
				// Show address from the known state
				text = Browser.currentPage.url;
			} else if (pendingText != null &&
					!pendingText.equals("") &&
					!THJava.bookmarkMode)
			{
				text = pendingText;
			}
			// An address longer than 2048 characters is cut to the editor's capacity.
			if (text.length() > 2048) {
				text = text.substring(0, 2048);
			}
		}

		// Initialize suggestion list
		scrollable = false;
		// The visible window starts at row 1 because slot 0 holds the typed text.
		windowEnd = 1;
		windowStart = 1;
		suggestionCount = 0;
		selectedIndex = 0;

		// Puts the caret at the end and clears any selection, so the full-text selection must be
		// applied after it.
		setTextInternal(text);

		if (Settings.editMode == 1) {
			stopped = false;
			// Select full text
			if (text != null && text.length() > 0) {
				// The whole starting text is selected, so the first typed character replaces it
				// (handleKey deletes the selection before inserting).
				setSelection(0, text.length());
			}

			// In address mode top moves below the text box so the list hangs under it, and
			// visibleSpace is the height left for list rows.
			if (mode == 0) {
				this.top += fieldHeight;
				baseWidth = width;
				visibleSpace = this.areaHeight - fieldHeight;
			}
			if (renderer != null) {
				rowHeight = renderer.getHeight();
			} else if (font != null) {
				rowHeight = font.getHeight();
			}
		}

		// Save an instance
		instance = this;
		// The same condition paint uses to skip drawing the box; in that case a Worker is started
		// instead and the caret thread is never created.
		if (!THJava.findClearEnabled && THJava.findMode ||
			Settings.editMode != 1 && (THJava.findClearEnabled || !THJava.findMode))
		{
			new Worker().start();
			return;
		}
		// Launch worker thread for the caret and key timeouts
		if (Settings.editMode == 1) {
			// run blinks the caret and times out multi-tap input; it loops until stop sets
			// stopped.
			new Thread(instance).start();
		}
	} // TextInputField

	// Actual text field drawing
	final synchronized void paint(Graphics g) {
		// When the editor runs outside this canvas, only the find hint may be drawn here.
		if (!THJava.findClearEnabled && THJava.findMode ||
			 Settings.editMode != 1 && (THJava.findClearEnabled || !THJava.findMode))
		{
			if (THJava.findMode && instance != null) { // Find text mode
				THJava.instance.paintFindHint(g);
			}
			return;
		}

		// Clear text input field background
		g.setColor(((mode == 3) ? 0xffffff : 0xfff9cc));
		// In find mode a band from 7 pixels above top to near the bottom of the screen is cleared
		// and topped with a one-pixel black line.
		if (THJava.findMode) {
			g.fillRect(0, top - 7,
							THJava.instance.getCanvas().screenWidth,
							THJava.instance.getCanvas().screenHeight - top + 5);
			// Draw separation line
			g.setColor(0x000000);
			g.fillRect(0, top - 7,
							THJava.instance.getCanvas().screenWidth, 1);
		}

		if (THJava.titleBar != null &&
			THJava.urlInputMode && (!THJava.bookmarkMode || THJava.overlayInTextMode))
		{
			// contentTop is swapped only while the title bar paints, then restored.
			int savedContentTop = BrowserCanvas.contentTop;
			BrowserCanvas.contentTop = TitleBar.height;
			THJava.titleBar.paint(g);
			BrowserCanvas.contentTop = savedContentTop;
		}

		// The text box is drawn only when find-clear is enabled or find mode is off.
		if (THJava.findClearEnabled || !THJava.findMode) {

			// Modes 4 and 5 in edit mode 1 get a plain box; the others add two grey shadow lines
			// along the right edge.
			if (Settings.editMode == 1 && (mode == 4 || mode == 5)) {
				g.setColor(0xffffff);
				g.fillRect(left - 1, fieldTop,
							width, fieldHeight);
				g.setColor(0x000000);
				g.drawRect(left - 1, fieldTop,
							width, fieldHeight);
			} else {
				g.setColor(0xc0c0c0);
				g.drawLine(left + width + 1, fieldTop + 2,
							left + width + 1, fieldTop + 2 + fieldHeight);
				g.setColor(0x808080);
				g.drawLine(left + width, fieldTop + 1,
							left + width, fieldTop + 1 + fieldHeight);
				g.setColor(0xffffff);
				g.fillRect(left - 1, fieldTop,
							width, fieldHeight);
				g.setColor(0x000000);
				g.drawRect(left - 1, fieldTop,
							width, fieldHeight);
			}

			// In find mode a message row is drawn just above the text box, one text height tall.
			if (THJava.findMode) {
				int textHeight = 0;
				if (renderer != null) {
					textHeight = renderer.getHeight();
				} else if (font != null) {
					textHeight = font.getHeight();
				}

				// The offscreen color is saved here and restored after the find messages are
				// drawn.
				int fontColor = Browser.offscreenGraphics.getColor();
				// A pending find shows the red message from Strings.get(164) centred in that row.
				if (THJava.findPending) {
					// Draw separation line
					g.setColor(0x000000);
					g.fillRect(0, fieldTop - textHeight - 1,
							   THJava.instance.getCanvas().getViewWidth(), 1);
					g.setColor(0x7F7F7F);
					g.fillRect(0, fieldTop - textHeight,
							   THJava.instance.getCanvas().getViewWidth(), 2);
					g.setColor(0xfff9cc);
					g.fillRect(0, fieldTop - textHeight,
							   THJava.instance.getCanvas().getViewWidth(), textHeight);
					g.setColor(0xff0000);
					if (renderer != null) {
						int width = THJava.instance.getCanvas().getViewWidth();
						String text = Strings.get(164);
						int textWidth;
						// Check if it fits
						if ((textWidth = Browser.textFont.stringWidth(text)) + left > width) {
							while (left > 0) left /= 2;
							while (textWidth > width) {
								text = text.substring(0,
										text.length() - 1);
								textWidth = Browser.textFont.stringWidth(text);
							}
							if (text.length() > 3) {
								text = text.substring(0, text.length() - 3) +
										"...";
								textWidth = Browser.textFont.stringWidth(text);
							}
						}

						// Center the message
						int textLeft = left + Math.abs((width - textWidth) / 2);
						int textTop = fieldTop - textHeight + renderer.getBaseline();
						// Display the message
						renderer.draw(g, text, textLeft, textTop);
					} else if (font != null) { // Use system fonts
						g.setFont(font);
						g.drawString("No results found",
								left - 2 + 80,
								fieldTop - textHeight,
								Graphics.TOP | Graphics.LEFT);
					}
				} else if (THJava.findStarted &&
							THJava.instance.searchResults.size() > 1)
				{
					g.setColor(0xff);
					if (renderer != null) {
						int top = fieldTop;
						int height = THJava.instance.getCanvas().getViewHeight();

						// The local top moves a quarter of the way from the box down to the view
						// bottom; with fieldTop 200 and view height 240 it becomes 210.
						top += (height - top) / 4;

						renderer.draw(g, "2 prev", width +
									  (width / 12),
										top - 1);

						renderer.draw(g, "8 next", width +
									  (width / 12),
										top +
										renderer.getBaseline() - 2);

					} else {
						g.setFont(font);
						g.drawString("2 prev",
								width + (width / 5),
									fieldTop - 4,
								Graphics.TOP | Graphics.LEFT);

						g.drawString("8 next",
								width + (width / 5),
									fieldTop + textHeight - 4,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				Browser.offscreenGraphics.setColor(fontColor);
			}

			// Saving original text
			String text = this.text.toString();

			// Saving parameter values before clipping
			boolean newChar = startNewChar;
			boolean caretOn = caretVisible;
			boolean selecting = hasSelection;
			int caretX = caretOffsetX;
			int caret = caretPos;
			int padding = textPadding;
			int start = selectionStart;
			int len = selectionLength;

			// Save the current clip settings
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			try {
				// While a character is still being composed it stays visible and only the earlier
				// characters are masked.
				if (Settings.editMode == 1 && masked) {
					int textLength = text.length();
					if (textLength > 0) {
						if (newChar) { // Mask the whole text
							text = InputField.mask(textLength);
						} else { // Mask all except the last character
							char lastChar = text.charAt(textLength - 1);
							text = InputField.mask(textLength - 1);
							text += lastChar;
						}
					}
				}

				int offset = 0;

				// Values required to clip the text input field
				g.setColor(0x000000);
				// Clipping to the box hides the parts of long text that textPadding has shifted
				// out of view.
				g.setClip(left, fieldTop, width, fieldHeight);

				// A shown selection uses a fixed 1-pixel offset; otherwise textPadding applies,
				// and it may be negative.
				offset = (selecting ? 1 : padding);

				if (renderer != null) {
					renderer.draw(g, text,
								left + offset,
								fieldTop + ((fieldHeight -
								renderer.getHeight()) >> 1) +
								renderer.getBaseline());

				}
				if (font != null) {
					g.setFont(font);
					g.drawString(text,
							left + offset,
							fieldTop + ((fieldHeight -
							font.getHeight()) >> 1),
							Graphics.TOP | Graphics.LEFT);
				}

				// Caret and highlight are drawn only when nothing covers the editor.
				if (!InputState.isCovered()) {
					// Cursor mode
					if (newChar && !selecting) {
						if (caretOn && !(THJava.findMode && THJava.findStarted)) {
							g.drawLine(caretX + left + offset, fieldTop,
										caretX + left + offset, fieldTop + fieldHeight);
						}
					} else {
						// Text selection mode
						if (selecting) {
							if (renderer != null) {
								caretX = renderer.textWidth(TextUtil.encode(text));
							} else if (font != null) {
								caretX = font.stringWidth(text);
							}
						} else if (!newChar) {
							// Highlight the character being composed
							start = caret - 1;
							len = 1;
						}

						// The fragment is drawn only when it lies inside the text.
						if (start + len <= text.length()) {
							String fragString = text.substring(start, start + len);
							int strWidth = 0;
							if (renderer != null) {
								strWidth = renderer.textWidth(TextUtil.encode(fragString));
							} else if (font != null) {
								strWidth = font.stringWidth(fragString);
							}

							// The highlight is right-aligned at caretX: a blue box strWidth wide,
							// then the fragment redrawn in white on top of it.
							g.setColor(0x316ac5);
							g.fillRect(caretX - strWidth +
									left + offset,
									1 + fieldTop, strWidth,
									fieldHeight - 2);

							g.setColor(0xffffff);
							if (renderer != null) {
								renderer.draw(g, fragString,
											caretX - strWidth +
											left + offset,
											fieldTop + ((fieldHeight -
											renderer.getHeight()) >> 1) +
											renderer.getBaseline());
							} else if (font != null) {
								g.drawString(fragString,
										caretX - strWidth +
										left + offset,
										fieldTop + ((fieldHeight -
										font.getHeight()) >> 1),
										Graphics.TOP | Graphics.LEFT);
							}

							g.setColor(0x000000);
						}
					}
				}
			} finally {
				// Restore the clip settings
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		} // Drawing text field background

		// Only address mode has a suggestion list.
		if (mode != 0)
			return;

		// The list state is copied into locals first so the drawing below uses one consistent
		// snapshot.
		int selected = 0, windowStart = 0, windowEnd = 0;
		boolean scrollable = false;

		String[] suggestions = null;
		int suggestionCount = 0;
		int scrollOffset = 0;
		int rowsPerThumbStep = 0;
		int listWidth = 0;
		int listHeight = 0;

		if (this.suggestionCount > 0) {
			suggestionCount = this.suggestionCount;
			listWidth = this.listWidth;
			listHeight = this.listHeight;
			selected = selectedIndex;
			windowStart = this.windowStart;
			windowEnd = this.windowEnd;
			scrollable = this.scrollable;
			scrollOffset = this.scrollOffset;
			rowsPerThumbStep = this.rowsPerThumbStep;
			try {
				// Only the visible rows are copied; a window of 3 to 7 gives an array of 5 holding
				// suggestions[3..7].
				suggestions = new String[windowEnd - windowStart + 1];
			} catch (OutOfMemoryError e) {
				// Memory is released and the list is skipped for this frame.
				THJava.releaseMemory(THJava.lowMemoryThreshold, null);
				return;
			}
			for (int i = 0; i < suggestions.length; i++) {
				suggestions[i] = this.suggestions[windowStart + i];
			}
		}

		// Cache renderer and font values
		PageFont renderer = this.renderer;
		Font font = this.font;

		// Save the current clip settings
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		try {
			if (suggestionCount > 0) { // Draw suggestions list background
				g.setColor(0xffffff);
				g.fillRect(left, top + 2,
							listWidth, listHeight);
				g.setColor(0x000000);
				g.drawRect(left, top + 2,
							listWidth, listHeight);

				g.setClip(left, top + 2,
							listWidth, listHeight);

				// Row k of the window is drawn at top + 2 + k * (rowHeight + 1).
				for (int index = windowStart, lineTop = top + 2;
						index <= windowEnd; index++, lineTop += rowHeight + 1) {
					String text = suggestions[index - windowStart];
					if (this.renderer != null) {
						// Each row is cut to fit listWidth before it is drawn.
						text = Clock.truncate(
								text, listWidth, renderer, -1);
					} else if (this.font != null) {
						text = Clock.truncate(
								text, listWidth, this.font, -1);
					}
					// The selected row gets a blue bar and white text; selection 0 matches no row,
					// so no row is highlighted then.
					if (index == selected) {
						g.setColor(0x316ac5);
						g.fillRect(left, lineTop, listWidth, rowHeight);
						g.setColor(0xffffff);
						if (renderer != null) {
							renderer.draw(g, text,
									left + 2,
									lineTop + this.renderer.getBaseline());
						} else if (font != null) {
							g.setFont(font);
							g.drawString(text,
									left + 2,
									lineTop,
									Graphics.TOP | Graphics.LEFT);
						}
						g.setColor(0x000000);
					} else {
						if (renderer != null) {
							renderer.draw(g, text,
									left + 2,
									lineTop + this.renderer.getBaseline());
						} else {
							g.setFont(font);
							g.drawString(text,
									left + 2,
									lineTop,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				// The scroll bar is a column scrollBarWidth wide immediately to the right of the
				// list.
				if (scrollable) {
					g.setClip(left + listWidth, top + 2,
							  scrollBarWidth, listHeight + 1);

					g.setColor(0x000000);
					g.drawRect(left + listWidth, top + 2,
							   scrollBarWidth - 1, listHeight);

					g.setColor(0xffffff);
					g.fillRect(left + listWidth + 1, top + 2,
							   scrollBarWidth - 2, listHeight);

					// The thumb moves once per rowsPerThumbStep rows, and the division happens
					// before the multiplication. Example: offset 5, steps 2, step 3 gives top + 2*3.
					// The guard avoids dividing by zero before any list has been built.
					int thumbTop = top + scrollOffset /
							((rowsPerThumbStep <= 0) ? 1 : rowsPerThumbStep) * thumbStep;

					g.setColor(0x000000);
					g.drawRect(left + listWidth, thumbTop,
							   scrollBarWidth - 1, scrollThumbHeight);

					g.setColor(0x808080);
					g.fillRect(left + listWidth + 1, thumbTop,
							   scrollBarWidth - 2, scrollThumbHeight);
				}
			}

		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			THJava.releaseMemory(THJava.lowMemoryThreshold, null);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Key process handling
	final synchronized boolean processKey(int keyCode) {
		try {
			boolean handled = false;
			// Kept to detect whether the key changed the text, which is when address mode rebuilds
			// its suggestions.
			String oldText = text.toString();

			// Any key press dismisses the not-found message.
			if (THJava.findPending) {
				THJava.findPending = false;
			}

			if (!THJava.findStarted) {
				// In edit mode 0, keys reach handleKey only when another displayable is current
				// rather than the browser canvas.
				if (Settings.editMode != 0 || Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getCanvas()) {
					handled = handleKey(keyCode);
				}
			} else {
				// While find results are shown, FIRE leaves them and 2 and 8 step back and
				// forward; every key is consumed.
				int action;
				if (keyCode < 0) {
					action = THJava.instance.getCanvas().getGameAction(keyCode);
				} else {
					action = keyCode;
				}
				// Leave the find results
				if (Canvas.FIRE == action && keyCode != Canvas.KEY_NUM5) {
					THJava.findStarted = false;
					THJava.findPending = false;
					if (THJava.instance.searchResults.size() > 0) {
						// Restore selected item to its original state
						TextItem item = (TextItem) THJava.instance.searchResults.elementAt(THJava.instance.searchResultIndex);
						item.highlight = 0;
						item.paint();
						Browser.currentPage.refresh();
						THJava.repaintCanvas();
						THJava.instance.searchResults.removeAllElements();
						THJava.findMatchIndex = -1;
					}
					THJava.instance.searchResultIndex = -1;
					THJava.refreshMenu();
				} else if (Canvas.KEY_NUM2 == keyCode && !THJava.findPending) {
					THJava.instance.findNext(false);
				} else if (Canvas.KEY_NUM8 == keyCode && !THJava.findPending) {
					THJava.instance.findNext(true);
				}
				handled = true;
			}
			String newText = text.toString();

			// Sync search string
			THJava.instance.searchQuery = newText;
			if (mode == 2) {
				THJava.searchText = THJava.instance.searchQuery;
			}

			int action = -1;
			// getGameAction may throw IllegalArgumentException for a code it does not know; action
			// then stays -1.
			try {
				if (keyCode < 0) {
					action = THJava.instance.getCanvas().getGameAction(keyCode);
				} else {
					action = keyCode;
				}
			} catch (IllegalArgumentException e) {
			}
			// These platform key codes are treated as FIRE in addition to the canvas game action.
			if ((THJava.isBlackberry || THJava.isIntentPlatform) &&
					keyCode == 10)
			{
				action = Canvas.FIRE;
			}
			if (THJava.isWindowsCe && keyCode == -5) {
				action = Canvas.FIRE;
			}
			if (THJava.isBlackberry && keyCode == -8) {
				action = Canvas.FIRE;
			}

			// Web address input mode ?
			if (mode == 0) {
				// A key that handleKey consumed only rebuilds the list when the text changed.
				if (handled) {
					if (oldText != null && newText != null &&
							!oldText.equals(newText))
					{
						buildSuggestions(newText);
					}
					return true;
				}

				// UP moves up the list; DOWN builds the list first when it is empty, so the first
				// DOWN opens it.
				if (action == Canvas.UP) {
					navigateBack(1);
					return true;
				} else if (action == Canvas.DOWN) {
					// Automatically open suggestions list
					if (suggestionCount <= 0) {
						buildSuggestions(newText);
					}
					navigateForward(1);
					return true;
				} else if (action == Canvas.FIRE) {
					// suppressFire is raised only while submit runs with a soft keyboard state
					// set, and is cleared afterwards.
					if (THJava.instance.getCanvas().softKeyboardState != 0) {
						THJava.instance.getCanvas().suppressFire = true;
					}
					submit();
					THJava.startTimers();
					THJava.instance.getCanvas().suppressFire = false;
				}
				// FIRE and unhandled keys return false so the caller may still act on them.
				return false;
			}

			// In modes 3, 4 and 5 UP and DOWN leave the editor through command 90 instead of
			// moving the caret.
			if ((mode == 3 || mode == 4 ||
					mode == 5) &&
					(action == Canvas.UP || action == Canvas.DOWN))
			{
				THJava.instance.handleCommand(90);
				return true;
			} else if (mode == 6 && action == Canvas.DOWN &&
							Persistence.contextItems.size() > 1)
			{
				if (InputField.focused != null) {
					THJava.instance.showItemMenu(InputField.focused);
				}
				return false;
			}
			if (handled) {
				return true;
			} else if (action == Canvas.FIRE) {
				// FIRE in the other modes writes the text back and closes the editor.
				commit(true);
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	// Stop worker thread execution
	final void stop() {
		// run checks stopped once per pass of about 50 ms.
		if (Settings.editMode == 1) {
			stopped = true;
			Clock.sleep(10);
		}
		// Address mode and edit-mode-1 fields 4 and 5 refresh the focused field before the static
		// references are dropped.
		if (mode == 0 ||
			(Settings.editMode == 1 && (mode == 4 || mode == 5)))
		{
			if (InputField.focused != null)
				InputField.focused.update();
		}
		InputField.focused = null;
		InputField.editor = null;
		instance = null;
	}

	// Tells whether the caret left the visible area
	final int getEdgeState() {
		// Returns 1 when the caret is past the right screen edge (3-pixel margin) but still within
		// the field width plus 3, 2 when it is within 3 pixels of the left screen edge, and 0
		// otherwise, always 0 outside modes 4 and 5. Example: screen 240, left 10, caretOffsetX
		// 230, padding 1, width 240 give 244 > 240 and 231 < 243, so 1.
		if (mode != 4 && mode != 5)
			return 0;

		int offset = caretOffsetX + textPadding;
		if (offset + left + 3 >
				THJava.instance.getCanvas().screenWidth &&
				offset < width + 3)
		{
			return 1;
		} else if (left + offset < 3) {
			return 2;
		}
		return 0;
	}

	// Set an item label text
	final void commit(boolean close) {
		// The focused field's listener is told first, with event code 0.
		if (InputField.focused != null && InputField.focused.listener != null) {
			InputField.focused.listener.itemEvent(
					InputField.focused, 0);
		}

		// Empty text is written back only in modes 4 and 5, so only those can clear the field this
		// way.
		if (InputField.focused != null &&
				(text.toString().length() > 0 ||
				(mode == 4 || mode == 5)))
		{
			InputField.focused.text = TextUtil.encode(text.toString());
			InputField.focused.update();
		}

		// Modes 4, 5 and 6 also submit, and submit closes the editor itself.
		if (InputField.focused != null && (mode == 4 || mode == 5 ||
				mode == 6))
		{
			submit();
		}

		if (close) {
			// Close an associated menu
			THJava.closeEditor(this.mode);
		}
	}

	/**
	 * Delete always counts; arrow keys count only in modes 0, 2, 4 and 5.
	 */
	final boolean isNavigationKey(int keyCode) {
		if (isDeleteKey(keyCode)) {
			return true;
		}

		if (mode == 0 || mode == 2 ||
				mode == 4 || mode == 5)
		{
			// -1000 matches no game action, so a code getGameAction rejects is not treated as an
			// arrow.
			int action = -1000;
			try {
				if (keyCode < 0) {
					action = THJava.instance.getCanvas().getGameAction(keyCode);
				} else {
					action = keyCode;
				}
			} catch (IllegalArgumentException e) {
			}
			if (action == Canvas.DOWN || action == Canvas.UP ||
					action == Canvas.LEFT || action == Canvas.RIGHT)
			{
				return true;
			}
		}
		return false;
	}

	public final void layout() {
		// Places the field above the bottom by the small font height plus 10.
		top = ScreenMetrics.screenHeight - Browser.smallFont.getHeight() - 10;
		// fieldTop follows top so the box is drawn on the same row.
		fieldTop = top;
	}

	/**
	 * where is 0 when the last row (the Search entry) is selected, 2 for edit-mode-1 fields 4 and
	 * 5, and 1 otherwise.
	 */
	final void submit() {
		int where;
		if (selectedIndex == suggestionCount && suggestionCount > 0 &&
				suggestions != null)
		{
			// Original text of the suggestion list
			where = 0;
		} else {
			where = 1;
		}

		if (Settings.editMode == 1 && (mode == 4 || mode == 5)) {
			where = 2;
		}

		String url = null;
		// For the Search entry the typed text in slot 0 is sent, not the row label.
		if (where == 0 && suggestions != null) {
			url = suggestions[0];
		} else {
			url = text.toString();
		}

		if (url != null) {
			// The value is trimmed, so a blank value counts as empty and nothing is sent.
			url = url.trim();

			// Mode 6 always writes the value back, even when it is empty.
			if (InputField.focused != null && mode == 6) {
				InputField.focused.text = TextUtil.encode(url);
				InputField.focused.update();
			}

			if (url.length() > 0) {

				if (mode != 6 && InputField.focused != null &&
						where != 0)
				{
					InputField.focused.text = TextUtil.encode(url);
					InputField.focused.update();
				}

				Request.busy = true;
				// A search or mode 6 sends a GS line with the selected context item's id (0 if
				// none) and a decimal length; "abc" gives "<GS 0 3 abc>\r\n".
				if (where == 0 || mode == 6) {
					int id = 0;
					if (Persistence.contextSelection != -1 &&
							Persistence.contextSelection < Persistence.contextItems.size())
					{
						Bookmark provider = (Bookmark) Persistence.contextItems.elementAt(Persistence.contextSelection);
						id = provider.id;
					}
					THJava.sendWithPrefix(
							"<GS " + id +
							" " + url.length() + " " +
									url + ">\r\n", 4);
				} else if (Settings.editMode == 1 && where == 2) {
					// Form fields send a tf line after the field prefix, with the length in hex; a
					// 26-character value gives length "1a".
					THJava.sendWithPrefix(new StringBuffer().append(InputField.focused.getPrefix())
								.append("<tf,")
								.append(Integer.toHexString(url.length()))
								.append(",").append(url).append(
										">\r\n").toString(),
									6);
				} else {
					if (THJava.hasFileConnection && THJava.fileConnectionBusy) {
						THJava.instance.restoreFontLevel();
					}
					// Plain address navigation records the typed address in the store before the
					// go command is sent.
					if (mode == 0 && Browser.store != null)
						Browser.store.addTyped(url);
					THJava.sendWithPrefix(Request.goCommand(url), 0);
				}
			}
		}

		// Every path ends by closing the editor for this mode.
		THJava.closeEditor(this.mode);
	}

	private static void openMenu() {
		// In bookmark mode item 6 of the current view is shown, or item 4 when it is null, before
		// command 92 is issued.
		if (THJava.bookmarkMode) {
			Element item = (Element)
					BookmarkView.current.view.items.elementAt(6);
			if (item == null) {
				item = (Element)
					BookmarkView.current.view.items.elementAt(4);
			}
			THJava.instance.getCanvas().showItem(
					2, item, 0, 0);
		}
		THJava.instance.handleCommand(92);
	}

	// Move selected suggested URL
	private void navigateForward(int step) {
		// With no list, moving forward opens the menu instead.
		if (suggestionCount <= 0) {
			openMenu();
			return;
		}

		// Three cases. Inside the window only the selection moves. Past the last row the typed
		// text is kept and the menu opens. Otherwise the window scrolls. Example: window 1..5, 8
		// rows, selection 5 and step 1 give window 2..6, selection 6 and offset 1; with windowEnd
		// 8 the step leads to the menu.
		if (selectedIndex + step <= windowEnd) {
			selectedIndex += step;
		} else if (windowEnd + step > suggestionCount) {
			// Keep the original text
			if (InputField.focused != null) {
				InputField.focused.text = TextUtil.encode(suggestions[0]);
			}
			// Saved so the next address editor can start from the text the user typed.
			pendingText = suggestions[0];

			openMenu();
		} else {
			// Scroll down
			selectedIndex += step;
			windowStart += step;
			windowEnd += step;
			scrollOffset += step;
		}
		// Shows the text of the current row, which has not changed in the menu case.
		refreshSuggestion();
	}

	// Move back
	private void navigateBack(int step) {
		if (suggestionCount <= 0)
			return;

		// Reaching 0 returns to the typed text with the window back at row 1 and no scroll.
		if (selectedIndex - step == 0) {
			selectedIndex = 0;
			scrollOffset = 0;
			windowStart = 1;
			windowEnd = windowStart + (windowEnd - windowStart);
		} else if (selectedIndex - step < 0) {
			// Wrap to the last suggestion
			selectedIndex = suggestionCount;
			scrollOffset = suggestionCount - ((windowEnd - windowStart) + step);
			int length = windowEnd - windowStart;
			windowEnd = selectedIndex;
			windowStart = windowEnd - length;
		} else {
			if (selectedIndex - step >= windowStart) {
				// Go back normally
				selectedIndex -= step;
			} else {
				// Scroll up
				selectedIndex -= step;
				windowStart -= step;
				windowEnd -= step;
				scrollOffset -= step;
			}
		}
		refreshSuggestion();
	}

	private void refreshSuggestion() {
		// On the Search row the edited text is left untouched.
		if (selectedIndex != suggestionCount) {
			if (selectedIndex == 0) {
				// Restore original text
				setTextInternal(suggestions[0]);
			} else {
				setTextInternal(suggestions[selectedIndex]);
				int index = suggestions[selectedIndex].indexOf(suggestions[0]);
				if (index >= 0) {
					index += suggestions[0].length();
				}
				// Select rest of URL
				if (index >= 0) {
					setSelection(index, suggestions[selectedIndex].length() - index);
				}
			}
		}
	}

	final String getText() {
		return text.toString();
	}

	/**
	 * Sets text from outside the key path, rebuilding suggestions in URL input mode.
	 */
	final synchronized void setText(String value) {
		setTextInternal(value);
		if (THJava.urlInputMode) {
			buildSuggestions(value);
		}
		THJava.refreshMenu();
	}

	private void buildSuggestions(String text) {
		if (Settings.editMode == 0)
			return;

		// Each call starts a new array, so old rows never survive a rebuild. Empty text returns
		// with a count of 0, which hides the list.
		int index = 1;
		suggestionCount = 0;
		suggestions = new String[20];
		suggestions[0] = text;
		windowStart = 1;
		selectedIndex = 0;
		listHeight = 0;

		String[] protocols = {"http://", "https://", "ftp://", "smtp://" };
		String protocol = "";

		if (text.length() <= 0)
			return;

		// Convert to lowercase
		String lower = text.toLowerCase();

		// Copy protocols
		for (int i = 0; i < protocols.length; i++) {
			if (protocols[i].startsWith(lower) && !protocols[i].equals(lower)) {
				suggestions[index++] = protocols[i];
			}
			if (lower.startsWith(protocols[i])) {
				protocol = protocols[i];
			}
		}

		// Get protocol position index
		String url;
		int protocolIndex = text.indexOf("://");
		if ((url = text.substring(protocolIndex >= 0 ?
									  protocolIndex + 3 : 0)).length() > 0)
		{
			if (url.endsWith(".") && !url.equals("www.") && url.length() > 1) {
				suggestions[index++] = text + "com";
				suggestions[index++] = text + "net";
				suggestions[index++] = text + "org";
			}
		}
		else {
			return;
		}

		// Copy favorites
		index = addSuggestions(
				protocol, url, Browser.store.bookmarks, index, 0);

		// Copy history
		if (Browser.store.history != null &&
			Browser.store.history.size() > 0)
		{
			// History entries are added after favorites, so favorites come first in the list.
			index = addSuggestions(
					protocol,	url, Browser.store.history, index, 1);
		}

		// Add search option
		suggestions[index++] = "Search \"" + text + "\"";

		// No suggestions
		if (index == 1)
			return;
		// The rows that fit are (visibleSpace + 1) / (rowHeight + 1); visibleSpace 100 and
		// rowHeight 11 give 8 rows and listHeight 8 * 12 - 1 = 95.
		suggestionCount = index - 1;
		rowsPerThumbStep = 0;
		windowEnd = (visibleSpace + 1) / (rowHeight + 1);
		if (windowEnd >= suggestionCount) {
			windowEnd = suggestionCount;
		}
		listHeight = windowEnd * (rowHeight + 1) - 1;
		scrollable = windowEnd < suggestionCount;
		if (scrollable) {
			// The list width is narrowed here to leave room for the scroll bar drawn at
			// left+listWidth.
			listWidth = baseWidth - scrollBarWidth + 2;
			scrollThumbHeight = rowHeight + 1;
			// Raises rowsPerThumbStep until the integer step is positive. Example: listHeight 54,
			// thumb 11 and 7 hidden rows give (54-11)/7 = 6 on the first pass. With 50 hidden
			// rows, 43/50 = 0, so a second pass gives 43/25 = 1.
			do {
				rowsPerThumbStep++;
				thumbStep = (listHeight - scrollThumbHeight) /
						((suggestionCount - windowEnd) / rowsPerThumbStep);
			} while (thumbStep <= 0);
			// If the last step leaves a gap at the bottom, the thumb grows by that gap so it ends
			// flush with the list. With listHeight 54, thumb 11, 7 hidden rows and step 6, 7 * 6 +
			// 11 = 53 makes the thumb 12.
			if (((suggestionCount - windowEnd) / rowsPerThumbStep) *
					thumbStep + scrollThumbHeight < listHeight)
			{
				scrollThumbHeight += listHeight -
						(((suggestionCount - windowEnd) / rowsPerThumbStep) *
						thumbStep + scrollThumbHeight);
			}
		} else {
			listWidth = baseWidth;
		}
	}

	/**
	 * Appends matching addresses from list at index and returns the next free index. Origin 0
	 * reads both addresses of each entry; any other origin reads only url.
	 */
	private int addSuggestions(String protocol, String url, Vector list,
							   int index, int origin)
	{

		if (list == null)
			return index;

		String lowerUrl = null, entryUrl = null;
		String path;
		int protocolIndex;
		String[] protocols = {"http://", "https://", "ftp://", "smtp://" };

		int size = list.size();
		// Favorites are visited twice per entry. Even j reads url and odd j reads homeUrl.
		// Example: 3 entries give j 0..5 with elementAt(j>>1).
		if (origin == 0) {
			// Each entry holds two addresses
			size = size << 1;
		}
		for (int j = 0; j < size; j++) {
			Bookmark entry =  (Bookmark) list.elementAt(
					origin == 0 ? (j >> 1) : j);
			if (origin == 0 &&
					(j & 1) != 0)
			{
				entryUrl = entry.homeUrl;
			} else {
				entryUrl = entry.url;
			}

			// lowerUrl is the lowercased form used for matching. entryUrl is added as stored.
			if (entryUrl == null || (lowerUrl = entryUrl.toLowerCase()).equals("."))
				continue;

			String entryProtocol = "";
			for (int i = 0; i < protocols.length; i++) {
				if (lowerUrl.startsWith(protocols[i])) {
					entryProtocol = protocols[i];
				}
			}

			// Get protocol position index
			protocolIndex = lowerUrl.indexOf("://");
			if ((path = lowerUrl.substring(
					protocolIndex >= 0 ? protocolIndex + 3 : 0)).startsWith(url)
					|| path.startsWith("www." + url))
			{
				// The array grows by 20 before it would fill, keeping at least one free slot after
				// each add.
				if (index + 1 >= suggestions.length) {
					String[] oldSuggestions = suggestions;
					suggestions = new String[index + 20];
					System.arraycopy(oldSuggestions, 0, suggestions, 0, index);
				}

				// An entry passes when either side has no protocol or both protocols are the same.
				if (protocol.length() <= 0 || entryProtocol.length() <= 0 ||
						entryProtocol.equals(protocol))
				{
					// Paths equal to the typed host plus com, net or org, with or without a
					// trailing slash, are skipped.
					if (!path.equals(url + "com") &&
							!path.equals(url + "com/") &&
							!path.equals(url + "net") &&
							!path.equals(url + "net/") &&
							!path.equals(url + "org") &&
							!path.equals(url + "org/"))
					{
						// Every earlier row, the typed text included, is checked with isSameUrl so
						// duplicates are not added twice.
						int idx = 0;
						for (; idx < index; idx++) {
							if (suggestions[idx] == null)
								continue;
							if (isSameUrl(suggestions[idx], entryUrl))
								break;
						}
						// Add only URLs not listed yet
						if (idx >= index) {
							suggestions[index++] = entryUrl;
						}
					}
				}
			}
		}
		return index;
	}

	/**
	 * Always false outside edit mode 1.
	 */
	final boolean isMenuRequested() {
		if (Settings.editMode == 1) {
			return menuRequested;
		}
		return false;
	}

	// Get caret position
	final int getCaretPos() {
		return caretPos;
	}

	// Pointer operations
	public final boolean onPointerPressed(int x, int y) {
		String text = null;
		// Check if pointer have been clicked over the text field
		if (x > left && x < left + width && y > fieldTop
				&& y < fieldTop + fieldHeight)
		{
			text = this.text.toString();
			// Calculate caret position index from the actual x pointer position
			int totalWidth = 0;
			int position = -1;
			if (renderer != null) {
				for (int i = 0; i < text.length(); i++) {
					totalWidth += renderer.charWidth(text.charAt(i));
					if (totalWidth > (x - left)) {
						position = i + 1;
						break;
					}
				}
			} else if (font != null) {
				for (int i = 0; i < text.length(); i++) {
					totalWidth += font.charWidth(text.charAt(i));
					if (totalWidth > (x - left)) {
						position = i + 1;
						break;
					}
				}
			}
			if (position == -1) {
				position = text.length();
			}

			// A tap while text is selected only clears the selection and moves the caret to the
			// end.
			if (hasSelection) {
				hasSelection = false;
				// Place caret at the end of text
				caretPos = this.text.length();
			} else {
				caretPos = position;
			}
			updateCaret();
			return true;
		}
		return false;
	}

	// Suggestion selection processing
	public final void onPointerReleased(int x, int y) {
		if (THJava.urlInputMode && x > left &&
				x < left + listWidth && y > top &&
				y < top + listHeight)
		{
			// Row = (y - top - 2) / rowHeight + scrollOffset + 1; with top 50, y 80, rowHeight 11
			// and no scroll this is row 3. Moving by the difference reuses the keyboard
			// navigation.
			int targetIndex = ((y - top - 2) / rowHeight +
					scrollOffset) + 1;
			if (targetIndex >= selectedIndex) {
				navigateForward(targetIndex - selectedIndex);
			} else {
				navigateBack(selectedIndex - targetIndex);
			}
			return;
		}
		// A release outside the list issues command 92.
		THJava.instance.handleCommand(92);
	}

	final void pause() {
		// Stops the repaints from run; the 20 ms sleep gives the loop time to pass.
		paused = true;
		Clock.sleep(20);
	}
	final void resume() {
		paused = false;
	}

	public static boolean isSameUrl(String url1, String url2) {
		if (url1 == null || url2 == null ||
			url1.length() <= 0 || url2.length() <= 0)
			return false;

		int index = 0;
		url1 = url1.toLowerCase();
		url2 = url2.toLowerCase();

		int protocolIndex = url1.indexOf("://");
		url1 = url1.substring(protocolIndex >= 0 ? protocolIndex + 3 : 0);
		protocolIndex = url2.indexOf("://");
		url2 = url2.substring(protocolIndex >= 0 ? protocolIndex + 3 : 0);

		if (url1.startsWith("www.")) {
			url1 = url1.substring(4);
		}
		if (url2.startsWith("www.")) {
			url2 = url2.substring(4);
		}

		if (url1.endsWith("/")) {
			url1 = url1.substring(0, url1.length() - 1);
		}
		if (url2.endsWith("/")) {
			url2 = url2.substring(0, url2.length() - 1);
		}

		return url1.equals(url2);
	}

	private void setRenderer(int top, int height, Object font) {
		// Save the associated canvas
		canvas = THJava.instance.getCanvas();

		// Save the associated font
		if (font instanceof PageFont) {
			renderer = (PageFont) font;
		} else if (font instanceof Font) {
			this.font = (Font) font;
		}

		// With neither font type the sizes stay zero.
		if (renderer == null && this.font == null) {
			// Font cannot be specified at this moment
			return;
		}

		// Measure text width
		if (renderer != null) {
			renderer.charWidth('w');
		} else if (this.font != null) {
			this.font.charWidth('w');
		}

		// Calculate text input field size and position
		fieldTop = top;

		if (InputField.focused != null) {
			// The focused field's type overrides the mode passed to the constructor.
			mode = InputField.focused.type;
		}

		if (Settings.editMode == 1 && (mode == 4 || mode == 5)) {
			fieldHeight = height;
			return;
		} else {
			if (THJava.findMode) { // Find text mode
				// Find mode shrinks the box to two thirds, leaving room for the prev/next hints:
				// 176 becomes 58 << 1 = 116.
				width = ((width / 3) << 1);
			}

			// Calculate text input height
			if (renderer != null) {
				fieldHeight = renderer.getHeight() + 5;
			} else if (this.font != null) {
				fieldHeight = this.font.getHeight() + 5;
			}
		}
	}

	private static boolean isDeleteKey(int keyCode) {
		// On Windows CE code 27 deletes; on BlackBerry -8 does not, since processKey maps it to
		// FIRE there.
		if (THJava.isWindowsCe && keyCode == 27) {
			return true;
		}

		if (THJava.isBlackberry && keyCode == -8) {
			return false;
		}

		return keyCode == -8 || keyCode == 8;
	}

	/**
	 * Measures the caret on the text as painted (masked while masked is set), so it lines up with paint().
	 */
	private void updateCaret() {
		// Masking here matches paint, so the caret lines up with the masked characters.
		String text = cachedText.substring(0, caretPos);
		if (Settings.editMode == 1 && masked) {
			int len = text.length();
			if (len > 0) {
				if (startNewChar) { // Mask the whole text
					text = InputField.mask(len);
				} else { // Mask all except the last character
					char lastChar = text.charAt(len - 1);
					text = InputField.mask(len - 1);
					text += lastChar;
				}
			}
		}

		if (renderer != null) {
			caretOffsetX = renderer.textWidth(TextUtil.encode(text));
		} else if (font != null) {
			caretOffsetX = font.stringWidth(text);
		}

		// Update text horizontal padding
		textPadding = 1;
		// When the caret nears the right edge the text shifts left. Width 100 and caret offset 120
		// give padding 1 + 100 - 120 - 3 = -22, so the caret is drawn 98 pixels in from left.
		if (caretOffsetX >= width - 3) {
			textPadding += width - caretOffsetX - 3;
		}

		int len;
		// The menu is refreshed when the text is empty or one character long, where it can become
		// or stop being empty.
		if ((len = this.text.length()) == 0 || len == 1) {
			// Initiate menu refresh
			THJava.refreshMenu();
			if (THJava.isWindowsCe || THJava.isBlackberry) {
				THJava.instance.getCanvas().refreshNativeMenu();
			}
		}
	}

	public final boolean handleKey(int keyCode) {
		boolean handled = false;
		int action = -1;
		try {
			if (keyCode < 0) {
				action = canvas.getGameAction(keyCode);
			} else {
				action = keyCode;
			}
		} catch (IllegalArgumentException e) {
		}
		menuRequested = false;

		// Delete removes the selection when there is one, otherwise the character before the
		// caret, and always ends any composition.
		if (isDeleteKey(keyCode)) { // Handle delete key
			lastKey = keyCode;
			if (hasSelection) { // Delete selected text
				deleteSelection();
			} else {
				// Remove the character to the left of the caret
				if (text.length() > 0 && caretPos > 0) {
					caretPos--;
					text.deleteCharAt(caretPos);
					cachedText = text.toString();
				}
				updateCaret();
			}
			startNewChar = true;
			handled = true;
		} // Handle delete key
		else if (((THJava.isBlackberry || THJava.isIntentPlatform) &&
						keyCode == 128) ||
				(!(THJava.isBlackberry || THJava.isIntentPlatform) && keyCode == Canvas.KEY_STAR))
		{
			// Menu key: handled by the worker
			menuRequested = true;
			new Worker().start();
			handled = true;
		} else if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 &&
								!THJava.isIntentPlatform) ||
					(!THJava.isBlackberry && THJava.isIntentPlatform &&
					 keyCode >= 32) ||
					(THJava.isBlackberry && keyCode >= 32) ||
					(THJava.isSonyPlatform && keyCode == Canvas.KEY_POUND))
		{
			// Typed text replaces the selection
			if (hasSelection) {
				deleteSelection();
			}

			int keyCodeLocal = keyCode;

			// Check capacity
			if (text.length() + 1 <= 2048) {
				// Same key as last pressed? Then cycle the chars
				if (!startNewChar && keyCodeLocal == lastKey) {
					keyRepeatCount++;
				} else { // Start a new character
					startNewChar = true;
					lastKey = keyCodeLocal;
					keyRepeatCount = 0;
				}

				char[] availableKeys;
				if (THJava.isBlackberry && THJava.urlInputMode &&
						keyCodeLocal == 32)
				{
					availableKeys = new char[] {'.'};
				} else if (THJava.isIntentPlatform) {
					// Intent platforms insert the key code itself as the character.
					availableKeys = new char[] { (char) keyCodeLocal };
				} else if (THJava.isBlackberry) {
					if (keyCodeLocal >= 65 && keyCodeLocal <= 90) {
						// Uppercase letter codes 65 to 90 are turned into lowercase before the
						// table lookup.
						keyCodeLocal |= 0x20;
					}
					switch (keyCodeLocal) {
						case 49:
							availableKeys = new char[] {'e', 'r'};
							break;
						case 50:
							availableKeys = new char[] {'t', 'y'};
							break;
						case 51:
							availableKeys = new char[] {'u', 'i'};
							break;
						case 52:
							availableKeys = new char[] {'d', 'f'};
							break;
						case 53:
							availableKeys = new char[] {'g', 'h'};
							break;
						case 54:
							availableKeys = new char[] {'j', 'k'};
							break;
						case 55:
							availableKeys = new char[] {'c', 'v'};
							break;
						case 56:
							availableKeys = new char[] {'b', 'n'};
							break;
						case 57:
							availableKeys = new char[] {'m'};
							break;
						case 97:
						case 115:
							availableKeys = new char[] {'a', 's'};
							break;
						case 98:
						case 110:
							availableKeys = new char[] {'8'};
							break;
						case 99:
						case 118:
							availableKeys = new char[] {'7'};
							break;
						case 100:
						case 102:
							availableKeys = new char[] {'4'};
							break;
						case 101:
						case 114:
							availableKeys = new char[] {'1'};
							break;
						case 103:
						case 104:
							availableKeys = new char[] {'5'};
							break;
						case 105:
						case 117:
							availableKeys = new char[] {'3'};
							break;
						case 106:
						case 107:
							availableKeys = new char[] {'6'};
							break;
						case 109:
							availableKeys = new char[] {'9'};
							break;
						case 111:
						case 112:
							availableKeys = new char[] {'o', 'p'};
							break;
						case 113:
						case 119:
							availableKeys = new char[] {'q', 'w'};
							break;
						case 116:
						case 121:
							availableKeys = new char[] {'2'};
							break;
						case 120:
						case 122:
							availableKeys = new char[] {'z', 'x'};
							break;
						default:
							availableKeys = new char[] { (char) keyCodeLocal };
							break;
					}
				} else {
					switch (keyCodeLocal) {
						case Canvas.KEY_POUND:
							availableKeys = hashChars;
							break;
						case Canvas.KEY_NUM0:
							availableKeys = zeroChars;
							break;
						case Canvas.KEY_NUM1:
							availableKeys = key1Chars;
							break;
						case Canvas.KEY_NUM2:
							availableKeys = key2Chars;
							break;
						case Canvas.KEY_NUM3:
							availableKeys = key3Chars;
							break;
						case Canvas.KEY_NUM4:
							availableKeys = key4Chars;
							break;
						case Canvas.KEY_NUM5:
							availableKeys = key5Chars;
							break;
						case Canvas.KEY_NUM6:
							availableKeys = key6Chars;
							break;
						case Canvas.KEY_NUM7:
							availableKeys = key7Chars;
							break;
						case Canvas.KEY_NUM8:
							availableKeys = key8Chars;
							break;
						case Canvas.KEY_NUM9:
							availableKeys = key9Chars;
							break;
						default:
							availableKeys = null;
							break;
					}
				}

				if (availableKeys != null) {
					// Wraps the count. With the four characters of key 2, a fifth press (count 4)
					// goes back to 'a'.
					if (keyRepeatCount >= availableKeys.length)
						keyRepeatCount -= availableKeys.length;

					// New character
					if (startNewChar) {
						if (upperCase && availableKeys[keyRepeatCount] >= 'a' &&
								availableKeys[keyRepeatCount] <= 'z')
						{
							text.insert(caretPos, (char)
									(availableKeys[keyRepeatCount] - 32));
						} else {
							text.insert(caretPos, availableKeys[keyRepeatCount]);
						}
						caretPos++;
					} // Replace the character being composed
					else {
						if (upperCase && availableKeys[keyRepeatCount] >= 'a' &&
								availableKeys[keyRepeatCount] <= 'z')
						{
							text.setCharAt(caretPos - 1, (char)
									(availableKeys[keyRepeatCount] - 32));
						} else {
							text.setCharAt(
								caretPos - 1, availableKeys[keyRepeatCount]);
						}
					}
					cachedText = text.toString();

					lastKeyTime = Clock.now();

					// A key with a single character needs no cycling
					startNewChar = availableKeys.length <= 1;
					updateCaret();
				}
			}
			handled = true;
		} else if (action == Canvas.LEFT) { // Handle left arrow
			if (caretPos > 0 || hasSelection) {
				// With a selection the caret jumps to the selection start instead of moving one
				// step.
				caretPos = (hasSelection ? selectionStart : caretPos - 1);
				updateCaret();
			}
			startNewChar = true;
			handled = true;
		} else if (action == Canvas.RIGHT) { // Handle right arrow
			if (caretPos < text.length() || hasSelection) {
				// With a selection the caret jumps to its end. While composing, the caret is
				// already after the character, so RIGHT only ends the composition.
				caretPos = (hasSelection ? selectionStart + selectionLength : (
										startNewChar ? caretPos + 1 : caretPos));
				updateCaret();
			}
			startNewChar = true;
			handled = true;
		}
		if (handled) {
			// Any handled key drops the selection.
			hasSelection = false;
		}
		return handled;
	}

	// Worker thread execution
	public final void run() {
		// No other code can reach this lock, so wait only acts as a 50 ms pause between passes.
		Object lock = new Object();
		while (!stopped) {
			// Get the current time
			long now = Clock.now();
			// Handling flashing cursor
			if (lastBlinkTime + blinkPeriod < now) {
				// Blink the cursor
				caretVisible = !caretVisible;
				lastBlinkTime = now;
			}
			// Handling time out of last input
			if (!startNewChar && lastKeyTime + keyTimeout < now) {
				startNewChar = true;
			}
			// Repaints are requested only when the canvas is shown, uncovered, not paused and a
			// find, URL or text input mode is active.
			if (!InputState.isCovered() && THJava.instance.getCanvas().isShown() &&
					(THJava.findMode ||
					THJava.urlInputMode ||
					THJava.textInputMode) &&
					!paused)
			{
				THJava.repaintCanvas();
			}

			synchronized (lock) {
				try {
					lock.wait(50L);
				} catch (Exception ex) {
				}
			}
		}
	}

	// Set text and place the caret at its end
	private void setTextInternal(String value) {
		// Longer values are cut to the 2048-character capacity.
		if (value.length() > 2048) {
			value = value.substring(0, 2048);
		}
		text.delete(0, text.length());
		text.append(value);
		cachedText = text.toString();
		caretPos = cachedText.length(); // Position last
		updateCaret();
		hasSelection = false;
		selectionStart = -1;
	}

	// Select a part of the text
	final void setSelection(int start, int length) {
		// A range that starts below 0 or runs past the text is ignored and the old selection
		// stays.
		if (start < 0 || start + length > text.length())
			return;
		selectionStart = start;
		selectionLength = length;
		hasSelection = true;
	}

	private void deleteSelection() {
		// Remove the selected text
		if (selectionStart >= 0 && (selectionStart + selectionLength) <=
				text.length())
		{
			text.delete(
					selectionStart, selectionStart + selectionLength);
			cachedText = text.toString();
			caretPos = cachedText.length(); // Position last
			updateCaret();
			hasSelection = false;
			selectionStart = -1;
		}
	}
}
