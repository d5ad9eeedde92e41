import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A background job started by THJava and TextInputField.
 * <ul>
 *   <li>new Worker(): edits the text of the open editor (TextInputField.instance) in the phone's
 *   own text editor (command 91, the menu key of the inline editor, and every editor when inline
 *   editing is off). OK hands the text to the editor and finishes it as its own OK would (go to
 *   the address, find, commit or submit the field); Cancel closes the editor.</li>
 *   <li>new Worker(2): lists the saved pages of the folder FileBrowserTask is at (commands 123
 *   and 141: the file browser's "open entry" task for saved pages).</li>
 *   <li>new Worker(3): opens the saved page FileBrowserTask's path names (command 142: its
 *   "open file" task).</li>
 * </ul>
 */
final class Worker extends Thread implements CommandListener
{
	/** The native editor. */
	static final int EDIT_TEXT = 0;

	/** FileBrowserTask jobs for saved pages: its task number is this code minus one. */
	static final int LIST_SAVED_PAGES = 2;
	static final int OPEN_SAVED_PAGE = 3;

	private final int task;

	/** The editor being edited natively, its mode, and the text box shown. */
	private TextInputField field;
	private int mode;
	private TextBox box;
	private Command okCommand;
	private Command cancelCommand;

	Worker()
	{
		this.task = EDIT_TEXT;
	}

	Worker(int task)
	{
		this.task = task;
	}

	public void run()
	{
		try
		{
			if (task == LIST_SAVED_PAGES || task == OPEN_SAVED_PAGE)
			{
				// FileBrowserTask's TASK_OPEN_ENTRY (1) / TASK_OPEN_FILE (2) for FILE_BROWSER_OPEN (0).
				new FileBrowserTask(task - 1, (byte)0).run();
			}
			else if (task == EDIT_TEXT)
				showEditor();
		}
		catch (Exception ignored)
		{
		}
	}

	/** Shows the text of the open editor in a TextBox. */
	private void showEditor()
	{
		field = TextInputField.instance;
		if (field == null || THJava.instance == null)
			return;
		mode = field.mode;
		String text = field.getText();
		int maxSize = 2048;
		if ((mode == 4 || mode == 5) && InputField.focused != null)
		{
			// A page field: its own value (the editor shows an address here when not inline).
			text = TextUtil.decode(InputField.focused.text);
			if (InputField.focused.maxLength > 0)
				maxSize = InputField.focused.maxLength;
		}
		if (text == null)
			text = "";
		if (text.length() > maxSize)
			text = text.substring(0, maxSize);
		int constraints = TextField.ANY;
		if (mode == 0)
			constraints = TextField.URL;
		else if (mode == 5 || field.masked)
			constraints = TextField.ANY | TextField.PASSWORD;
		String title = (mode == 0) ? "Go to" : (mode == 2 ? "Find" : "Edit");
		try
		{
			box = new TextBox(title, text, maxSize, constraints);
		}
		catch (IllegalArgumentException e)
		{
			box = new TextBox(title, "", maxSize, TextField.ANY);
			box.setString(text);
		}
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command(Strings.get(20), Command.CANCEL, 2);
		box.addCommand(okCommand);
		box.addCommand(cancelCommand);
		box.setCommandListener(this);
		Display.getDisplay(THJava.instance).setCurrent(box);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (d != box)
			return;
		String value = box.getString();
		box = null;
		// Back to the canvas before the editor finishes, so its repaints land there.
		new DisplayRunner().run();
		if (TextInputField.instance != field || field == null)
			return;
		if (c != okCommand)
		{
			THJava.closeEditor(mode);
			return;
		}
		field.setText(value);
		if (mode == 2)
		{
			// The find text: search from the start with it.
			THJava.searchText = value;
			THJava.instance.searchQuery = value;
			THJava.instance.handleCommand(96);
		}
		else if ((mode == 4 || mode == 5) && Settings.editMode != 1)
		{
			// Without inline editing a page field only takes the value; the form sends it.
			if (InputField.focused != null)
			{
				InputField.focused.text = TextUtil.encode(value);
				InputField.focused.update();
			}
			THJava.closeEditor(mode);
		}
		else if (mode == 3)
			field.commit(true);
		else
			THJava.instance.handleCommand(90);
		THJava.repaintCanvas();
	}
}
