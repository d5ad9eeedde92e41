/**
 * Tells the server session that settings which change how pages are rendered were changed (image
 * quality, agent, profile, orientation): the page on screen has to be rendered again. A negative
 * code means "the current page". The refresh (<RF>) is queued behind the settings commands of an
 * open settings form, so the server gets the new settings first; without a form it is sent at once.
 */
final class Notifier
{
	private Notifier()
	{
	}

	static void signal(int code)
	{
		String refresh = "<RF>\r\n";
		try
		{
			// A settings form collects its commands in deferredInput ("" while it is open) and sends
			// them when it closes: the refresh goes last, after the new settings.
			if (EditorForm.deferredInput != null)
			{
				if (EditorForm.deferredInput.indexOf(refresh) < 0)
					EditorForm.deferredInput = EditorForm.deferredInput + refresh;
			}
			else
				THJava.sendText(refresh);
		}
		catch (Exception ignored)
		{
		}
	}
}
