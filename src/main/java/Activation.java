/**
 * Activation of the service: the user reads the terms of use (the server's last message, or the
 * standard text) and accepts them; accepting runs command 135, which sets the terms bit of
 * Settings.flags and sends the request that was held back.
 */
final class Activation
{
	/** activationState: not asked, terms shown, terms accepted. */
	static final int NONE = 0;
	static final int SHOWN = 1;
	static final int ACCEPTED = 2;

	private Activation()
	{
	}

	/** Shows the terms with an accept button (command 135). */
	static void start()
	{
		String terms = Settings.message;
		// A server message starts with its 5-byte code ("TERM "), which handleMessage left out.
		if (terms == null || terms.trim().length() == 0)
			terms = Strings.get(198);
		if ((Settings.flags & 1) == 1)
			Settings.activationState = ACCEPTED;
		else
			Settings.activationState = SHOWN;
		Settings.save();
		MessageDialog dialog = MessageDialog.show(Strings.get(195), terms, 3, 135, 0);
		dialog.leftLabel = Strings.get(196);
	}
}
