import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper (tests only): runs THJava in MicroEmulator without a display and begins it behind
 * the start check. The emulator makes the MIDlet as on a phone; the try-and-buy stand-in hands the
 * start to THJava.startPoint(), whose check refuses here. begin() then does, for that same MIDlet,
 * exactly what startPoint does once its check has passed. Nothing here passes the check itself.
 * One emulator per JVM (surefire forks a JVM per test class).
 */
final class Emulator
{
	/** The MIDlet the emulator made. */
	static THJava midlet;

	private static NoUiDisplayComponent display;

	/** The last frame the emulator painted. */
	private static volatile BufferedImage frame;

	private Emulator()
	{
	}

	/**
	 * Maps the JSR-75 file system to fsRoot (its sub-folders are the roots; "c/" is made) and sets
	 * microedition.io.file.FileConnection.version. Must run before the MIDlet class is loaded.
	 */
	static void registerFileSystem(File fsRoot)
	{
		new File(fsRoot, "c").mkdirs();
		Map<String, String> config = new HashMap<>();
		config.put(FileSystem.fsRootConfigProperty, fsRoot.getAbsolutePath());
		new FileSystem().registerImplementation(config);
	}

	/** Starts the emulator headless with THJava (memory RMS) and waits for its start to be handed on. */
	static THJava start(File fsRoot) throws Exception
	{
		registerFileSystem(fsRoot);
		Headless headless = new Headless();
		Common common = (Common) field(Headless.class, "emulator").get(headless);
		Object context = field(Headless.class, "context").get(headless);
		display = (NoUiDisplayComponent) ((org.microemu.EmulatorContext) context).getDisplayComponent();
		display.addDisplayRepaintListener(image -> frame = copy(((J2SEMutableImage) image).getImage()));
		List<String> args = new ArrayList<>(List.of("--rms", "memory", "--appclassloader", "system", "THJava"));
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		midlet = awaitMidlet();
		return midlet;
	}

	/** Waits for the THJava the emulator made and for HandlerUI to have called its startPoint(). */
	static THJava awaitMidlet() throws Exception
	{
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof THJava, 20000, "the emulator made no THJava");
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if ("HandlerUI".equals(t.getName()))
				t.join(10000);
		}
		return (THJava) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Points the server setting at hostPort and saves the settings (kept ones are loaded first), as
	 * the settings form does; for a run before begin(), so the first request goes there.
	 */
	static void setServer(String hostPort)
	{
		Settings.load();
		Settings.serverHost = hostPort;
		Settings.save();
	}

	/** What THJava.startPoint() does once its check has passed, for the given MIDlet. */
	static void begin(THJava m) throws Exception
	{
		Field canvas = field(THJava.class, "canvas");
		canvas.set(m, null);
		m.lastIndex = -1;
		THJava.browser = null;
		THJava.instance = m;
		canvas.set(m, new BrowserCanvas());
		BrowserCanvas.show((BrowserCanvas) canvas.get(m));
		THJava.repaintCanvas();
		try
		{
			new Thread(THJava.instance).start();
		}
		catch (Exception ignored)
		{
		}
		m.loadProgress = new LoadProgress();
	}

	/** Waits (20 s) for the page whose address ends with name to be shown, loaded and laid out, its request ended. */
	static void waitPage(String name) throws Exception
	{
		waitFor(() -> Browser.currentPage != null && Browser.currentPage.url.endsWith(name) && !midlet.getCanvas().isBusy() && requestsEnded(),
				20000, "no page " + name + " (on " + (Browser.currentPage == null ? null : Browser.currentPage.url) + ")");
	}

	/**
	 * True when no thread runs Request.run: the answers are shown and the softkeys set again.
	 * Browser.loading is cleared before that, while the request thread still shows the page.
	 */
	static boolean requestsEnded()
	{
		return Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.stream(s)
				.anyMatch(f -> f.getClassName().equals("Request") && f.getMethodName().equals("run")));
	}

	/** What a test does as the phone's user. */
	interface Action
	{
		void run() throws Exception;
	}

	/**
	 * Runs the action on the emulator's event thread and waits for its end. There the phone hands
	 * the MIDlet its keys and commands, one at a time with the paints; from another thread a key
	 * would change the screen while it is painted.
	 */
	static void onEventThread(Action action) throws Exception
	{
		Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() ->
		{
			try
			{
				action.run();
			}
			catch (Throwable t)
			{
				thrown[0] = t;
			}
			done.countDown();
		});
		if (!done.await(20, TimeUnit.SECONDS))
			throw new AssertionError("the event thread is held");
		if (thrown[0] instanceof Error)
			throw (Error)thrown[0];
		if (thrown[0] != null)
			throw (Exception)thrown[0];
	}

	/** Presses the key on the event thread. */
	static void key(int code) throws Exception
	{
		onEventThread(() -> canvas().keyPressed(code));
	}

	/** Gives the command (a softkey's or a menu item's) on the event thread. */
	static void command(int code) throws Exception
	{
		onEventThread(() -> THJava.instance.handleCommand(code));
	}

	/** Gives the screen's command to its listener on the event thread, as the phone does. */
	static void commandAction(Displayable screen, Command command) throws Exception
	{
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		onEventThread(() -> ((CommandListener)listener.invoke(screen)).commandAction(command, screen));
	}

	/** The phone's text box on screen: its text is replaced and its OK command given. */
	static void enterText(String text) throws Exception
	{
		waitFor(() -> current(midlet) instanceof TextBox, 5000, "no text box");
		TextBox box = (TextBox)current(midlet);
		box.setString(text);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>)commands.invoke(box))
			if (((Command)c).getCommandType() == Command.OK)
				commandAction(box, (Command)c);
	}

	/** The MIDlet's canvas (its private field). */
	static BrowserCanvas canvas() throws Exception
	{
		return (BrowserCanvas) field(THJava.class, "canvas").get(midlet);
	}

	/** The screen's current displayable. */
	static Object current(MIDlet m)
	{
		return Display.getDisplay(m).getCurrent();
	}

	/** Repaints the canvas and returns the frame the emulator painted. */
	static BufferedImage paint() throws Exception
	{
		frame = null;
		BrowserCanvas c = canvas();
		c.repaint();
		c.serviceRepaints();
		waitFor(() -> frame != null, 5000, "no frame painted");
		return frame;
	}

	/** A port of 127.0.0.1 where nothing listens. */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static void waitFor(BooleanSupplier condition, long millis, String message) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError(message);
			Thread.sleep(20);
		}
	}

	private static BufferedImage copy(java.awt.Image image)
	{
		BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(image, 0, 0, null);
		return b;
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
