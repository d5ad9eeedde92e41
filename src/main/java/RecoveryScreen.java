import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Recovery from low memory: frees what can be rebuilt and tries again. The recovery dialog's
 * menu (commands 118 to 122) calls freeResources and retry; "more options" (121) shows this
 * screen, a list of those choices and "free memory" (122) with the memory figures.
 */
final class RecoveryScreen implements CommandListener
{
	/** What went wrong: 0 nothing, 1 pruning the page failed, 2 a page or image did not fit. */
	static int errorKind;

	private final int kind;
	private final String title;
	private final String text;
	private List list;
	private Command backCommand;

	/** A screen for the given error kind (0 for the current one) with an optional title and text. */
	RecoveryScreen(int kind, String title, String text)
	{
		this.kind = (kind != 0) ? kind : errorKind;
		this.title = (title != null) ? title : Strings.get(126);
		this.text = text;
	}

	/** Gives the bytes back as text, as they are. */
	static String Handler1(byte[] data)
	{
		return new String(data);
	}

	/** The list of choices: free memory and retry, retry, free memory (commands 119, 120, 122). */
	final Displayable getScreen()
	{
		Runtime runtime = Runtime.getRuntime();
		String heading = title + " (" + (runtime.freeMemory() / 1024) + "/" + (runtime.totalMemory() / 1024) + " KB)";
		list = new List(heading, Choice.IMPLICIT);
		// The choice that fits the error comes first.
		if (kind == 2)
		{
			list.append(Strings.get(128), null);
			list.append(Strings.get(107), null);
		}
		else
		{
			list.append(Strings.get(107), null);
			list.append(Strings.get(128), null);
		}
		list.append(Strings.get(129), null);
		if (text != null && text.length() > 0)
			list.append(text, null);
		backCommand = new Command(Strings.get(48), Command.BACK, 1);
		list.addCommand(backCommand);
		list.setCommandListener(this);
		return list;
	}

	public final void commandAction(Command command, Displayable screen)
	{
		if (THJava.instance == null)
			return;
		BrowserCanvas.show(THJava.instance.getCanvas());
		if (command == List.SELECT_COMMAND)
		{
			// A choice runs the dialog's command, which closes the dialog too.
			String chosen = list.getString(list.getSelectedIndex());
			if (chosen.equals(Strings.get(128)))
				THJava.instance.handleCommand(119);
			else if (chosen.equals(Strings.get(107)))
				THJava.instance.handleCommand(120);
			else if (chosen.equals(Strings.get(129)))
				THJava.instance.handleCommand(122);
		}
	}

	/** Drops what can be rebuilt: cached pages, the kept page of a list, decoded images, the back buffer. */
	static void freeResources()
	{
		PageCache.trim(-1);
		if (!THJava.bookmarkMode && !THJava.formMode)
		{
			Browser.savedPage = null;
			Browser.savedImages = null;
			Browser.savedForms = null;
		}
		if (Browser.currentPage != null)
			Browser.currentPage.freeMemory(THJava.lowMemoryThreshold > 0 ? THJava.lowMemoryThreshold : 45000);
		if (THJava.instance != null && THJava.instance.getCanvas() != null)
			THJava.instance.getCanvas().backBuffer = null;
		System.gc();
		errorKind = 0;
	}

	/**
	 * Tries again: a web page comes again from the server (part of it may have been dropped);
	 * other pages are laid out and painted again.
	 */
	static void retry()
	{
		System.gc();
		Page page = Browser.currentPage;
		if (page != null && page.type == 0 && Request.connected && !THJava.bookmarkMode && !THJava.formMode)
		{
			THJava.sendText("<RF>\r\n");
			return;
		}
		THJava main = THJava.instance;
		if (main == null || main.getCanvas() == null)
			return;
		BrowserCanvas canvas = main.getCanvas();
		canvas.setLocked(false);
		canvas.layout();
		canvas.repaint();
	}
}
