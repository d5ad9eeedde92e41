import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The two softkey labels at the bottom of the canvas and the command each one runs.
 * Side 0 is the left key, side 1 the right key.
 */
final class SoftKeys
{
	static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	String[] labels = {"", ""};
	int[] commands = new int[2];

	/** Puts a label and its command on one side and repaints. */
	final void set(String label, int command, int side)
	{
		if (side < 0 || side > 1)
			return;
		labels[side] = (label == null) ? "" : label;
		commands[side] = command;
		if (THJava.instance != null && THJava.instance.getCanvas() != null)
			THJava.instance.getCanvas().repaint();
	}

	/** Height of the softkey bar. */
	static int height()
	{
		return font.getHeight() + 4;
	}

	/** Draws the bar at the bottom of a view of the given size. */
	final void paint(Graphics g, int width, int viewHeight)
	{
		int h = height();
		int y = viewHeight - h;
		g.setClip(0, y, width, h);
		g.setColor(0x303850);
		g.fillRect(0, y, width, h);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		if (labels[0] != null)
			g.drawString(labels[0], 3, y + 2, Graphics.TOP | Graphics.LEFT);
		if (labels[1] != null)
			g.drawString(labels[1], width - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
		g.setClip(0, 0, width, viewHeight);
	}
}
