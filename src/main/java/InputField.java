import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An editable field of a page or of a local form. type 3 is a form text field, 4 a page text
 * field, 5 a password field, 6 a search field; the type is the mode of the editor that edits it.
 */
final class InputField extends Element
{
	/** The field being edited, or null. */
	static InputField focused;

	/** The editor open on the focused field, or null. */
	static TextInputField editor;

	/** Current value, encoded as TextUtil.encode gives it. */
	byte[] text;

	/** Field number given by the page stream (the server's name of the field). */
	int id;

	/** Most characters the field takes, 0 for no limit. */
	int maxLength;

	/** True for an address field of a local form (bookmark address). */
	boolean isAddress;

	/** True for a field of a local form (EditorForm), which sends nothing to the server. */
	boolean local;

	/** True once the value differs from the one the page came with. */
	boolean changed;

	/** Receives event 0 when the editor commits. */
	ItemListener listener;

	/** Font of the field: pageFont when set, else font. */
	PageFont pageFont;
	Font font;

	InputField(int x, int y, int width, int height, int type, int id, byte[] text, Container parent, boolean local, int maxLength)
	{
		reset();
		this.type = (byte)type;
		this.id = id;
		this.text = (text == null) ? new byte[0] : text;
		this.local = local;
		this.maxLength = maxLength;
		this.parent = parent;
		focusMode = 1;
		pageFont = Browser.textFont;
		if (height <= 0)
			height = (pageFont != null) ? pageFont.getHeight() + 4 : 16;
		setBounds(x, y, width, height);
		size = this.text.length;
	}

	/** A string of n mask characters, shown in place of a password. */
	static String mask(int n)
	{
		StringBuffer sb = new StringBuffer(n);
		for (int i = 0; i < n; i++)
			sb.append('*');
		return sb.toString();
	}

	/** Sets the value typed for the field. */
	void setValue(String value)
	{
		if (maxLength > 0 && value.length() > maxLength)
			value = value.substring(0, maxLength);
		text = TextUtil.encode(value);
		changed = true;
	}

	String getValue()
	{
		return TextUtil.decode(text);
	}

	String getText()
	{
		if (type == 5)
			return null;
		return getValue();
	}

	/** After the editor changed text: keep the value and repaint the field. */
	void update()
	{
		if (type == 4 || type == 5 || type == 6)
			setValue(TextUtil.decode(text));
		else
			changed = true;
		if (parent != null)
		{
			parent.beginUpdate();
			invalidate();
			parent.endUpdate();
		}
	}

	/** The tag naming this field in a request: "<fi,id>\r\n". */
	String getPrefix()
	{
		return "<fi," + id + ">\r\n";
	}

	/** The field as request text: "<fi,id>\r\n<tf,hexlength,value>\r\n"; empty for local fields. */
	String formValue()
	{
		if (local)
			return "";
		String value = getValue();
		return getPrefix() + "<tf," + Integer.toHexString(value.length()) + "," + value + ">\r\n";
	}

	/** Focuses the field and opens the editor on it (editor mode = field type). */
	void edit()
	{
		focused = this;
		BrowserCanvas.focusedItem = this;
		TextInputField.initialText = getValue();
		THJava.openEditor(type);
	}

	boolean handleClick(int x, int y)
	{
		if (!contains(x, y))
			return false;
		edit();
		return true;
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
		int color = g.getColor();
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(focused == this ? 0x0000FF : 0x808080);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x000000);
		String value = getValue();
		if (type == 5)
			value = mask(value.length());
		Browser.saveClip();
		g.clipRect(x + 1, y + 1, w - 2, h - 2);
		if (pageFont != null)
			pageFont.draw(g, value, x + 2, y + 2 + pageFont.getBaseline());
		else if (font != null)
		{
			g.setFont(font);
			g.drawString(value, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		Browser.restoreClip();
		g.setColor(color);
	}
}
