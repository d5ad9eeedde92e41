/**
 * Keeps the open menu and the softkeys of the canvas.
 */
final class MenuManager
{
	/** The menu on screen, or null. */
	static Menu openMenu;

	/** The softkey labels and their commands. */
	static SoftKeys softkeys = new SoftKeys();

	/** Shows the menu over the page; null closes it. */
	static void showMenu(Menu menu)
	{
		openMenu = menu;
		if (THJava.instance != null && THJava.instance.getCanvas() != null)
		{
			THJava.instance.getCanvas().menuActive = (menu != null);
			THJava.instance.getCanvas().repaint();
		}
	}

	/** Passes a game action (Canvas.FIRE for the select softkey) to the open menu or list. */
	static void dispatchAction(int action, BrowserCanvas canvas)
	{
		if (canvas.popup != null)
			canvas.popup.handleKey(action, 0);
		else if (openMenu != null)
			openMenu.handleKey(action, 0);
		canvas.repaint();
	}
}
