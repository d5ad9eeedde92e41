/**
 * Passes a fixed message to a video's status line (MediaController.showMessage) when run.
 */
final class CallbackRunner implements Runnable {

	private final MediaController controller;
	private final String text;

	CallbackRunner(MediaController controller,
			String text) {
		this.controller = controller;
		this.text = text;

	}

	public final void run() {
		controller.showMessage(text);
	}
}
