import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sizes of the screen and of the menu and form texts. The screen size is measured once at
 * start; the canvas gives the new one with setScreen when it changes (rotation, full screen).
 */
final class ScreenMetrics
{
	/** Font of the local texts (form labels, wrapped notes). */
	static Font defaultFont;

	/** Height of a line of defaultFont with its gap. */
	static int lineHeight;

	static int screenWidth;
	static int screenHeight;

	/** Top of the menus opened from the softkeys; moved below the screen while none may open. */
	static int menuTop;

	/**
	 * How the clear key reaches the text editor: 8 when the platform delivers it as key code 8
	 * to the editor directly, else 0 (it goes through the canvas key handler).
	 */
	static int keyMode;

	static
	{
		defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = defaultFont.getHeight() + 2;
		int width = 176;
		int height = 208;
		try
		{
			Canvas probe = new Canvas()
			{
				protected void paint(Graphics g)
				{
				}
			};
			width = probe.getWidth();
			height = probe.getHeight();
		}
		catch (Throwable ignored)
		{
		}
		screenWidth = width;
		screenHeight = height;
		menuTop = height;
		String platform = System.getProperty("microedition.platform");
		keyMode = (platform != null && platform.toLowerCase().indexOf("blackberry") >= 0) ? 8 : 0;
	}

	private ScreenMetrics()
	{
	}

	/** The canvas changed size. */
	static void setScreen(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		if (menuTop > height)
			menuTop = height;
	}
}
