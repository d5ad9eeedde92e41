import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The user's settings, kept in the record store "Settings" (load at start, save after a change).
 */
final class Settings
{
	/** Proxy server address, "host" or "host:port". */
	static String serverHost;

	/** The layout profile the server is told with <UA> (Strings.get(104) mobile or 105 desktop). */
	static String uaProfileUrl;

	/** Text size level 1..6. */
	static byte fontLevel;

	/** True when the text size was chosen by the user (custom fonts). */
	static boolean customFont;

	/** 1: text is edited in the page (multi-tap), 0: with the phone's own editor. */
	static byte editMode;

	/** Image quality: 1 low, 2 medium, 3 high, 0 no images. */
	static byte imageQuality;

	/** Video quality 1..3 and the video protocol version. */
	static byte videoLevel;
	static int videoVersion;

	/** 1 for a secure connection to the server. */
	static byte useHttps;

	/** 0 fit to screen, 1 original layout. */
	static byte renderMode;

	/** True while the view is turned by 90 degrees. */
	static boolean rotated;

	/** Bits: 1 terms accepted, 2 activation asked, 4 no language tag and start in the list. */
	static int flags;

	/** Activation: 0 not asked, 1 asked, 2 done. */
	static int activationState;

	/** Counter of the session statistics; command 140 resets it before a refresh. */
	static int counter;

	/** Non-zero when the statistics can be shown. */
	static int statsEnabled;

	/** 4 leaves the change flags as they are at exit; other values save everything. */
	static int exitMode;

	/** Show the bookmark list at start instead of the start page. */
	static boolean startInList;

	/** A moment kept for the external link (commands 110, 111). */
	static long timestamp;

	/** The last message of the server (its text after the 5-byte code). */
	static String message;

	/** The choices of the folder list of the bookmark form: the folders and "no folder". */
	static String[] folderChoices = new String[0];

	/** Version of the settings record. */
	private static final int VERSION = 1;

	static
	{
		defaults();
	}

	private Settings()
	{
	}

	/** Sets every setting to its value for a first run. */
	static void defaults()
	{
		serverHost = "";
		uaProfileUrl = "";
		fontLevel = 1;
		customFont = false;
		editMode = 1;
		imageQuality = 2;
		videoLevel = 2;
		videoVersion = 1;
		useHttps = 0;
		renderMode = 0;
		rotated = false;
		flags = 0;
		activationState = 0;
		counter = 0;
		statsEnabled = 1;
		exitMode = 0;
		startInList = false;
		timestamp = 0L;
		message = "";
	}

	/** Reads the kept settings (defaults for a first run), then the kept files. */
	static void load()
	{
		defaults();
		byte[] data = Persistence.read(Persistence.SETTINGS_STORE);
		if (data != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				in.readInt();
				serverHost = in.readUTF();
				uaProfileUrl = in.readUTF();
				fontLevel = in.readByte();
				customFont = in.readBoolean();
				editMode = in.readByte();
				imageQuality = in.readByte();
				videoLevel = in.readByte();
				videoVersion = in.readInt();
				useHttps = in.readByte();
				renderMode = in.readByte();
				rotated = in.readBoolean();
				flags = in.readInt();
				activationState = in.readInt();
				counter = in.readInt();
				statsEnabled = in.readInt();
				exitMode = in.readInt();
				startInList = in.readBoolean();
				timestamp = in.readLong();
				message = in.readUTF();
				Strings.languageCode = in.readInt();
				Persistence.selectedFolder = in.readUTF();
				Persistence.contextSelection = in.readInt();
			}
			catch (IOException e)
			{
				// A damaged or older record: what was read stays, the rest keeps its default.
			}
		}
		if (fontLevel < TextUtil.MIN_LEVEL || fontLevel > TextUtil.MAX_LEVEL)
			fontLevel = 1;
		if (videoLevel < 1 || videoLevel > 3)
			videoLevel = 2;
		// The view is never turned at start: the canvas is made upright.
		rotated = false;
		Persistence.loadFiles();
	}

	/** Writes the settings to the record store. */
	static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(VERSION);
			out.writeUTF((serverHost == null) ? "" : serverHost);
			out.writeUTF((uaProfileUrl == null) ? "" : uaProfileUrl);
			out.writeByte(fontLevel);
			out.writeBoolean(customFont);
			out.writeByte(editMode);
			out.writeByte(imageQuality);
			out.writeByte(videoLevel);
			out.writeInt(videoVersion);
			out.writeByte(useHttps);
			out.writeByte(renderMode);
			out.writeBoolean(rotated);
			out.writeInt(flags);
			out.writeInt(activationState);
			out.writeInt(counter);
			out.writeInt(statsEnabled);
			out.writeInt(exitMode);
			out.writeBoolean(startInList);
			out.writeLong(timestamp);
			out.writeUTF((message == null) ? "" : message);
			out.writeInt(Strings.languageCode);
			out.writeUTF((Persistence.selectedFolder == null) ? "" : Persistence.selectedFolder);
			out.writeInt(Persistence.contextSelection);
			out.flush();
			Persistence.write(Persistence.SETTINGS_STORE, bytes.toByteArray());
		}
		catch (IOException ignored)
		{
		}
	}
}
