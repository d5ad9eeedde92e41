/**
 * Items of the main menu that depend on the state of the session: the terms of use while they
 * are not accepted (command 133), opening the pending external link (command 109), copying
 * the text of the page on screen (command 155: the Copy softkey, command 36), and saving the web
 * page on screen into the folder of the saved pages (command 146: FileBrowserTask.stopTransfer).
 */
final class MenuExtension
{
	private MenuExtension()
	{
	}

	/** Adds the items from index on; returns how many it added. */
	static int addItems(Menu menu, int index)
	{
		int count = 0;
		if ((Settings.flags & 1) != 1)
			menu.addItem(133, Strings.get(195), index + count++, null);
		if (Browser.externalUrl != null && Browser.externalUrl.length() > 0)
			menu.addItem(109, Strings.get(197), index + count++, null);
		if (Browser.currentPage != null && Browser.currentPage.root != null)
			menu.addItem(155, Strings.get(21), index + count++, null);
		if (THJava.hasFileConnection && !THJava.bookmarkMode && !THJava.fileConnectionBusy && Browser.currentPage != null && Browser.currentPage.type == 0)
			menu.addItem(146, Strings.get(222), index + count++, null);
		return count;
	}
}
