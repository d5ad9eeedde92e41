import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A list covering the canvas with a title; choosing an entry acts by the list's id:
 * 19 help, 24 typed addresses, 30 the operations of a choice text, 20/29 folders (saved pages /
 * download target), 21 saved pages, 22 file to upload, 28 download target choices,
 * 25 presets and 27 languages of the settings form.
 */
final class ChoiceList implements CommandListener
{
	static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Action of the right softkey: close the list. */
	static final int CLOSE = -1;

	/** Action of the clear key: delete the entry (saved pages). */
	static final int DELETE = -2;

	private final String[] items;
	private final String title;
	private int selected;
	private int first;
	final int id;

	/** The text the list acts on (the options of a choice text). */
	String payload;

	ChoiceList(String[] items, String title, int selected, int id)
	{
		this.items = (items == null) ? new String[0] : items;
		this.title = (title == null) ? "" : title;
		this.selected = (selected >= 0 && selected < this.items.length) ? selected : 0;
		this.id = id;
	}

	/** Puts the list on the canvas. */
	final void show()
	{
		BrowserCanvas canvas = THJava.instance.getCanvas();
		THJava.cancelTimers();
		MenuManager.showMenu(null);
		canvas.popup = this;
		BrowserCanvas.overlay = this;
		BrowserCanvas.overlayShown = true;
		canvas.repaint();
	}

	/** Shows the list in place of the one with the same id, keeping its selection. */
	final void refresh()
	{
		ChoiceList shown = THJava.instance.getCanvas().popup;
		if (shown != null && shown.id == id)
			selected = Math.max(0, Math.min(shown.selected, items.length - 1));
		show();
	}

	/** Takes the list off the canvas. */
	final void close()
	{
		BrowserCanvas canvas = THJava.instance.getCanvas();
		if (canvas.popup != this)
			return;
		canvas.popup = null;
		BrowserCanvas.overlay = null;
		BrowserCanvas.overlayShown = false;
		THJava.refreshMenu();
		THJava.startTimers();
		canvas.repaint();
	}

	/** Handles a game action (or CLOSE / DELETE); true when used. */
	final boolean handleKey(int action, int keyCode)
	{
		int count = items.length;
		if (action == CLOSE)
		{
			close();
			// The lists of the settings form go back to it.
			if (id == 25 || id == 27)
				THJava.instance.handleCommand(191);
		}
		else if (count == 0)
			return false;
		else if (action == Canvas.UP)
			selected = (selected + count - 1) % count;
		else if (action == Canvas.DOWN)
			selected = (selected + 1) % count;
		else if (action == Canvas.FIRE)
			choose();
		else if (action == DELETE && id == 21)
		{
			close();
			FileBrowserTask.selectedIndex = selected;
			FileBrowserTask.setCurrentPath((String)Persistence.sessionFiles.elementAt((selected << 1) + 1));
			new FileBrowserTask(4, (byte)0).start();
		}
		else
			return false;
		return true;
	}

	private void choose()
	{
		close();
		int index = selected;
		String item = items[index];
		switch (id)
		{
		case 19:
			MessageDialog.show(item, Strings.get(HELP_TEXTS[index]), 1, 0, 0);
			break;
		case 24:
			THJava.instance.getCanvas().typedSelection = index;
			if (THJava.hasFileConnection && THJava.fileConnectionBusy)
				THJava.instance.restoreFontLevel();
			THJava.sendWithPrefix(Request.goCommand(item), 0);
			break;
		case 30:
			choiceOperation(index);
			break;
		case 20:
		case 29:
			// The folder entries: the "this folder" entry opens its saved pages (or the download
			// choices), the title row lists the folder again, the others move.
			FileBrowserTask.selectedIndex = index;
			if (item.equals(Strings.get(1)))
				new FileBrowserTask(1, (byte)(id == 20 ? 0 : 2)).start();
			else if (index == 0 && item.startsWith(Strings.get(2)) && !item.equals(".."))
				refresh();
			else
				FileBrowserTask.openEntry();
			break;
		case 21:
			FileBrowserTask.selectedIndex = index;
			FileBrowserTask.setCurrentPath((String)Persistence.sessionFiles.elementAt((index << 1) + 1));
			new FileBrowserTask(2, (byte)0).start();
			break;
		case 22:
			FileBrowserTask.selectedIndex = index;
			FileBrowserTask.openEntry();
			break;
		case 28:
			if (index == 0)
				new FileBrowserTask(6, (byte)2).start();
			else if (index == 1)
				FileBrowserTask.startTask((byte)2);
			else
			{
				FileBrowserTask task = new FileBrowserTask(3, (byte)2);
				task.folderName = Strings.get(0);
				task.start();
			}
			break;
		case 25:
			applyPreset((Option)Persistence.presetOptions.elementAt(index));
			break;
		case 27:
			applyLanguage((Option)Persistence.localeOptions.elementAt(index));
			break;
		default:
			break;
		}
	}

	/** Help topics: the string of each topic's text, in the order of the help list. */
	private static final int[] HELP_TEXTS = {240, 241, 242, 243, 244, 245, 246};

	/** The operations of a choice text on its hidden text (a number): 0 call it, 1 send it a message. */
	private void choiceOperation(int index)
	{
		if (payload == null || payload.length() == 0)
			return;
		if (index == 0)
		{
			Browser.externalUrl = "tel:" + payload;
			THJava.instance.handleCommand(109);
		}
		else if (THJava.wmaSupported)
		{
			TextBox box = new TextBox(payload, "", 160, TextField.ANY);
			box.addCommand(new Command(Strings.get(51), Command.OK, 1));
			box.addCommand(new Command(Strings.get(20), Command.CANCEL, 2));
			box.setCommandListener(this);
			BrowserCanvas.show(box);
		}
	}

	/** The message text box: OK sends the text to the number, both go back to the canvas. */
	public final void commandAction(Command command, Displayable screen)
	{
		if (command.getCommandType() == Command.OK)
			new Thread(new SmsSender(payload, ((TextBox)screen).getString())).start();
		BrowserCanvas.show(THJava.instance.getCanvas());
	}

	/** A preset is a profile (text size) of the settings form, which opens again. */
	private static void applyPreset(Option option)
	{
		THJava.instance.handleCommand(191);
		THJava.instance.changeFontLevel("", option.id);
		Persistence.settingsChanged = true;
	}

	/** The language of the texts: the server is told with every request, the form opens again. */
	private static void applyLanguage(Option option)
	{
		Strings.languageCode = option.id;
		Persistence.settingsChanged = true;
		Strings.load();
		THJava.instance.refreshCommands();
		THJava.instance.handleCommand(191);
	}

	/** Draws the list over a view of the given size (the softkey bar included). */
	final void paint(Graphics g, int width, int height)
	{
		int rowHeight = font.getHeight() + 4;
		int titleHeight = TitleBar.font.getHeight() + 6;
		int bar = SoftKeys.height();
		int rows = Math.max(1, (height - titleHeight - bar) / rowHeight);
		if (selected < first)
			first = selected;
		if (selected >= first + rows)
			first = selected - rows + 1;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0x203C78);
		g.fillRect(0, 0, width, titleHeight);
		g.setColor(0xFFFFFF);
		g.setFont(TitleBar.font);
		g.drawString(title, 3, 3, Graphics.TOP | Graphics.LEFT);
		g.setFont(font);
		for (int i = first; i < items.length && i < first + rows; i++)
		{
			int y = titleHeight + (i - first) * rowHeight;
			if (i == selected)
			{
				g.setColor(0x3060C0);
				g.fillRect(0, y, width, rowHeight);
				g.setColor(0xFFFFFF);
			}
			else
				g.setColor(0x000000);
			g.drawString((items[i] == null) ? "" : items[i], 4, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		SoftKeys keys = new SoftKeys();
		keys.labels[0] = Strings.get(45);
		keys.labels[1] = Strings.get(20);
		keys.paint(g, width, height);
	}
}
