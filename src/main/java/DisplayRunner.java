/*
 * Switches the application's display to its main canvas when run.
 */
import javax.microedition.lcdui.Display;

final class DisplayRunner implements Runnable {
	public final void run() {
		Display.getDisplay(THJava.instance)
				.setCurrent(THJava.instance.getCanvas());
	}
}
