import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Progress of the page being loaded (0 to 100), painted by the canvas as a bar above the
 * softkeys while a page loads.
 */
final class LoadProgress
{
	/** Set by the UI timer when a page loads for long (THJava.onTimer); the end of the load or stop (command 6) clears it. */
	static boolean timedOut;

	/** Phase of the moving stripes of the bar; reset when the title bar is made again. */
	static int offset;

	/** Value added to the increments of THJava.updateProgress. */
	int base;

	/** Current percentage. */
	int percent;

	/** Percentage last painted. */
	int painted;

	final void set(int value)
	{
		percent = (value < 0) ? 0 : ((value > 100) ? 100 : value);
	}

	/** True while the bar is to be shown. */
	final boolean isShown()
	{
		return Browser.loading || (Browser.currentPage == null && percent < 100);
	}

	/** Draws the bar at the bottom of the page area (bottom = top of the softkey bar). */
	final void paint(Graphics g, int width, int bottom)
	{
		Font font = SoftKeys.font;
		int h = font.getHeight() + 6;
		int y = bottom - h;
		int barWidth = width - 8;
		g.setColor(0xE8E8E8);
		g.fillRect(0, y, width, h);
		g.setColor(0x808080);
		g.drawRect(3, y + 2, barWidth + 1, h - 5);
		g.setColor(0x80A0E0);
		int filled = barWidth * percent / 100;
		g.fillRect(4, y + 3, filled, h - 6);
		// Stripes move across the filled part at each paint.
		g.setColor(0x4060B0);
		for (int x = 4 + (offset % 12); x < 4 + filled; x += 12)
			g.fillRect(x, y + 3, 4, h - 6);
		offset += 3;
		g.setColor(0x000000);
		g.setFont(font);
		g.drawString(percent + "%", width >> 1, y + 3, Graphics.TOP | Graphics.HCENTER);
		painted = percent;
	}
}
