/**
 * Tells whether something covers the text editor (menu, dialog or list), so that it draws no
 * caret and its worker does not repaint.
 */
final class InputState
{
	static boolean isCovered()
	{
		return MenuManager.openMenu != null || MessageDialog.current != null
				|| (THJava.instance != null && THJava.instance.getCanvas() != null && THJava.instance.getCanvas().popup != null);
	}
}
