import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An element holding other elements: the root of a page, a block of it, or a link whose
 * children are its text and images (action holds the link's request).
 */
class Container extends Element
{
	/** The child elements, in page order. */
	Vector children;

	/** Layout width of the content (the page width for a root). */
	int width;

	/** Request text of a link container, else null. */
	String action;

	/** The container's own scroll offset (0 for plain containers). */
	int scrollX;
	int scrollY;

	/** Nesting depth of beginUpdate. */
	private int updating;

	Container()
	{
		reset();
		children = new Vector();
	}

	Container(int x, int y, int width, int height, Container parent)
	{
		reset();
		children = new Vector();
		setBounds(x, y, width, height);
		this.width = width;
		this.parent = parent;
	}

	/** Adds a child, sets its parent and widens the bounds to hold it. */
	void add(Element e)
	{
		e.parent = this;
		children.addElement(e);
		size += e.size;
		if (right < left || bottom < top)
		{
			left = e.left;
			top = e.top;
			right = e.right;
			bottom = e.bottom;
		}
		else
		{
			if (e.left < left)
				left = e.left;
			if (e.top < top)
				top = e.top;
			if (e.right > right)
				right = e.right;
			if (e.bottom > bottom)
				bottom = e.bottom;
		}
		if (e.size > 0 && parent != null)
			parent.grown(e.size);
	}

	/** Size bookkeeping of a grown subtree. */
	private void grown(int bytes)
	{
		size += bytes;
		if (parent != null)
			parent.grown(bytes);
	}

	/** Size bookkeeping after the element was taken out of the children. */
	void removed(Element e)
	{
		size -= e.size;
		if (size < 0)
			size = 0;
		if (parent != null)
			parent.removed(e);
		if (BrowserCanvas.focusedItem == e)
			BrowserCanvas.focusedItem = null;
	}

	int getX()
	{
		return scrollX;
	}

	int getY()
	{
		return scrollY;
	}

	String getAction()
	{
		if (action != null)
			return action;
		return super.getAction();
	}

	/** Copies all text of the subtree into the clipboard, one line per row of items. */
	void copy(byte mode)
	{
		StringBuffer buffer = new StringBuffer();
		int[] lastBottom = new int[1];
		lastBottom[0] = Integer.MIN_VALUE;
		collectText(this, buffer, lastBottom);
		if (mode != 0 && BrowserCanvas.clipboard != null)
			BrowserCanvas.clipboard = BrowserCanvas.clipboard + buffer.toString();
		else
			BrowserCanvas.clipboard = buffer.toString();
	}

	private static void collectText(Container c, StringBuffer buffer, int[] lastBottom)
	{
		for (int i = 0; i < c.children.size(); i++)
		{
			Element e = (Element)c.children.elementAt(i);
			if (e instanceof Container)
			{
				collectText((Container)e, buffer, lastBottom);
				continue;
			}
			String text;
			if (e instanceof TextItem)
				text = TextUtil.decode(((TextItem)e).data);
			else
				text = e.getText();
			if (text == null || text.length() == 0)
				continue;
			if (buffer.length() > 0)
			{
				// A new row starts when the item lies below the previous one.
				if (e.top > lastBottom[0])
					buffer.append('\n');
				else
					buffer.append(' ');
			}
			buffer.append(text);
			lastBottom[0] = e.bottom;
		}
	}

	/** The values of the page's input fields as request text, one field after the other. */
	String formData()
	{
		StringBuffer buffer = new StringBuffer();
		collectForm(this, buffer);
		return buffer.toString();
	}

	private static void collectForm(Container c, StringBuffer buffer)
	{
		for (int i = 0; i < c.children.size(); i++)
		{
			Element e = (Element)c.children.elementAt(i);
			if (e instanceof Container)
				collectForm((Container)e, buffer);
			else if (e instanceof InputField)
				buffer.append(((InputField)e).formValue());
			else if (e instanceof ChoiceItem && ((ChoiceItem)e).fieldId > 0)
				buffer.append(Request.choiceValue((ChoiceItem)e));
		}
	}

	/** Starts a batch of child repaints: the clip is saved. */
	void beginUpdate()
	{
		if (updating++ == 0)
			Browser.saveClip();
	}

	/** Ends a batch of child repaints: the clip comes back and the canvas is repainted. */
	void endUpdate()
	{
		if (updating > 0 && --updating == 0)
		{
			Browser.restoreClip();
			if (THJava.instance != null && THJava.instance.getCanvas() != null)
				THJava.instance.getCanvas().repaint();
		}
	}

	/** Paints the children lying in the clip. */
	void paint()
	{
		Graphics g = Browser.offscreenGraphics;
		if (g == null)
			return;
		int clipTop = g.getClipY() + getY();
		int clipBottom = clipTop + g.getClipHeight();
		int clipLeft = g.getClipX() + getX();
		int clipRight = clipLeft + g.getClipWidth();
		for (int i = 0; i < children.size(); i++)
		{
			Element e = (Element)children.elementAt(i);
			if (e.bottom < clipTop || e.top > clipBottom || e.right < clipLeft || e.left > clipRight)
			{
				if (!(e instanceof Container))
					continue;
			}
			try
			{
				e.paint();
			}
			catch (Exception ignored)
			{
			}
		}
	}
}
