import java.io.IOException;

import javax.microedition.io.HttpConnection;

/*
 * Stand-in for the outside try-and-buy SDK (not part of this program). It always answers as for
 * an unpaid (trial) copy: it hands the start to the MIDlet's startPoint() once the MIDlet runs,
 * gives addresses back unchanged and performs HTTP requests plainly.
 */
public class HandlerUI implements Runnable
{
	/** Time given to the emulator to call startApp after the MIDlet is made, in ms. */
	private static final long START_DELAY = 500L;

	private HandlerUIIFace midlet;

	/** Made while the MIDlet is constructed; starts the thread that hands the start on. */
	public HandlerUI(HandlerUIIFace midlet)
	{
		this.midlet = midlet;
		new Thread(this, "HandlerUI").start();
	}

	public void run()
	{
		try
		{
			Thread.sleep(START_DELAY);
		}
		catch (InterruptedException ignored)
		{
		}
		try
		{
			midlet.startPoint();
		}
		catch (Exception e)
		{
			// The MIDlet refused to start (its start check failed); nothing more to do here.
			System.out.println("HandlerUI: startPoint ended with " + e);
		}
	}

	/** Trial: the address is used as it is. */
	public static String QueryTheUrl(String url)
	{
		return url;
	}

	/** Trial: the address is used as it is, whatever the flag. */
	public static String QueryTheUrl(String url, boolean external)
	{
		return url;
	}

	/** Sends the request of the connection as a plain GET with the standard headers. */
	public static void Request(HttpConnection connection) throws IOException
	{
		connection.setRequestMethod(HttpConnection.GET);
		if (connection.getRequestProperty("User-Agent") == null)
		{
			String platform = System.getProperty("microedition.platform");
			connection.setRequestProperty("User-Agent", ((platform != null) ? platform + " " : "") + "Profile/MIDP-2.0 Configuration/CLDC-1.1");
		}
		if (connection.getRequestProperty("Accept") == null)
			connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Connection", "close");
		// Asking for the response code sends the request.
		connection.getResponseCode();
	}
}
