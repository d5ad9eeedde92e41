import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A dialog drawn over the canvas: a title, a text and two softkey buttons. The left button
 * (command 9001) runs the dialog's command, the right one (9002) its second command or closes it.
 * Type 1 and 2 are notes with one button, type 3 asks to confirm.
 */
final class MessageDialog
{
	static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/** The dialog on screen, or null. */
	static MessageDialog current;

	/** The progress dialog of a file transfer while it exists. */
	static MessageDialog progress;

	String title;
	String text;
	int type;
	String leftLabel = "";
	String rightLabel = "";
	int leftCommand;
	int rightCommand;
	/** False when the clear key may not close the dialog. */
	boolean cancellable = true;
	/** The object the dialog asks about (the list item of a delete). */
	Object payload;

	private MessageDialog(String title, String text, int type)
	{
		this.title = (title == null) ? "" : title;
		this.text = (text == null) ? "" : text;
		this.type = type;
	}

	/** Shows a note (type 1, 2) or a confirmation (type 3) whose left button runs command. */
	static MessageDialog show(String title, String text, int type, int command, int unused)
	{
		MessageDialog dialog = new MessageDialog(title, text, type);
		if (type == 3)
		{
			dialog.leftLabel = Strings.get(51);
			dialog.leftCommand = command;
			dialog.rightLabel = Strings.get(20);
		}
		else
		{
			dialog.rightLabel = Strings.get(92);
			dialog.rightCommand = command;
		}
		dialog.open();
		return dialog;
	}

	/** As show, for the given object (kept as payload). */
	static MessageDialog showFor(String title, String text, int type, int command, int unused, Object payload)
	{
		MessageDialog dialog = show(title, text, type, command, unused);
		dialog.payload = payload;
		return dialog;
	}

	/** Shows a dialog with two buttons, each running its command (0 just closes). */
	static MessageDialog showChoice(String title, String text, String left, int leftCommand, String right, int rightCommand)
	{
		MessageDialog dialog = new MessageDialog(title, text, 3);
		dialog.leftLabel = left;
		dialog.leftCommand = leftCommand;
		dialog.rightLabel = right;
		dialog.rightCommand = rightCommand;
		dialog.open();
		return dialog;
	}

	/** Shows the progress of a transfer; the right button aborts it (command 145). */
	static MessageDialog showProgress(String title, String text, String left, String right)
	{
		progress = showChoice(title, text, left, 0, right, 145);
		return progress;
	}

	/** Replaces the text; a finished transfer leaves the dialog as a note. */
	final void updateText(String text, boolean finished)
	{
		this.text = text;
		if (finished)
		{
			type = 1;
			progress = null;
		}
		if (current != this)
			open();
		repaint();
	}

	/** Sets the button labels; from then on the buttons close the dialog. */
	final void setCommands(String left, String right)
	{
		leftLabel = left;
		rightLabel = right;
		leftCommand = 0;
		rightCommand = 0;
		if (current == this)
			setSoftkeys();
		repaint();
	}

	private void open()
	{
		current = this;
		BrowserCanvas.dialogFlags = 0;
		setSoftkeys();
		THJava.cancelTimers();
		repaint();
	}

	private void setSoftkeys()
	{
		BrowserCanvas.dialogListener = null;
		MenuManager.softkeys.set(leftLabel, 9001, 0);
		MenuManager.softkeys.set(rightLabel, 9002, 1);
		BrowserCanvas.dialogListener = this;
	}

	/** Closes the dialog on screen. */
	static void dismiss()
	{
		if (current == null)
			return;
		current = null;
		BrowserCanvas.dialogListener = null;
		THJava.refreshMenu();
		THJava.startTimers();
		repaint();
	}

	/** Sees every command: 9001 and 9002 are the buttons. */
	final void onCommand(int command)
	{
		if (command != 9001 && command != 9002)
			return;
		String label = (command == 9001) ? leftLabel : rightLabel;
		if (label == null || label.length() == 0)
			return;
		int run = (command == 9001) ? leftCommand : rightCommand;
		// The recovery menu (118) works on the open dialog, and abort (145) lets the transfer
		// finish its dialog.
		if (run != 118 && run != 145)
			dismiss();
		if (run != 0)
			THJava.instance.handleCommand(run);
	}

	private static void repaint()
	{
		if (THJava.instance != null && THJava.instance.getCanvas() != null)
			THJava.instance.getCanvas().repaint();
	}

	/** Breaks the text into lines of the given width. */
	static Vector wrap(String text, Font font, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		int length = text.length();
		while (start <= length)
		{
			int newline = text.indexOf('\n', start);
			int end = (newline < 0) ? length : newline;
			String part = text.substring(start, end);
			while (font.stringWidth(part) > width && part.length() > 1)
			{
				int cut = part.length();
				while (cut > 1 && font.stringWidth(part.substring(0, cut)) > width)
					cut--;
				int space = part.lastIndexOf(' ', cut);
				if (space > 0)
					cut = space;
				lines.addElement(part.substring(0, cut));
				part = part.substring(cut).trim();
			}
			lines.addElement(part);
			if (newline < 0)
				break;
			start = newline + 1;
		}
		return lines;
	}

	/** Draws the dialog in the middle of a view of the given width and bottom. */
	final void paint(Graphics g, int width, int bottom)
	{
		int w = width - 16;
		Vector lines = wrap(text, font, w - 8);
		int lineHeight = font.getHeight();
		int titleHeight = titleFont.getHeight() + 4;
		int rows = Math.min(lines.size(), Math.max(1, (bottom - titleHeight - 12) / lineHeight));
		int h = titleHeight + rows * lineHeight + 8;
		int x = 8;
		int y = Math.max(0, (bottom - h) / 2);
		g.setColor(0x000000);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		g.setColor(0xFFFFF0);
		g.fillRect(x, y, w, h);
		g.setColor(0x203C78);
		g.fillRect(x, y, w, titleHeight);
		g.setColor(0xFFFFFF);
		g.setFont(titleFont);
		g.drawString(title, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		g.setFont(font);
		for (int i = 0; i < rows; i++)
			g.drawString((String)lines.elementAt(i), x + 4, y + titleHeight + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
	}
}
