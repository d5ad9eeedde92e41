/**
 * Passes a fixed message to the loading screen when run.
 */
final class CallbackRunner implements Runnable {

	private final MediaController notifier;
	private final String text;

	CallbackRunner(MediaController handlerUI2,
			String string) {
		notifier = handlerUI2;
		text = string;

	}

	public final void run() {
		notifier.showMessage(text);
	}
}
