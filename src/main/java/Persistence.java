import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * What the browser keeps between runs, and the record stores it is kept in:
 * "Settings" (Settings.save), "Bookmarks" (bookmarks and folders), "History" (history, most
 * visited, typed addresses, remembered requests) and "Files" (saved pages and folders).
 * The lists themselves live in Browser.store; the save methods turn the changed ones into
 * records, which the store writes when it is flushed.
 */
final class Persistence
{
	/** Set when a list or the settings changed since they were last saved. */
	static boolean bookmarksChanged;
	static boolean historyChanged;
	static boolean settingsChanged;

	/** Saved pages of the folder last indexed: pairs of display name and full path. */
	static Vector sessionFiles = new Vector();

	/** Folder whose saved pages were indexed last ("/" for the list of roots). */
	static String currentDirectory = "/";

	/** Folder the last download was saved to. */
	static String savePath = "/";

	/** Folder chosen on the bookmark form; "" or Strings.get(159) for none. */
	static String selectedFolder = "";

	/** Search providers of a search field (Bookmark: title, id), and the one chosen. */
	static Vector contextItems = new Vector();
	static int contextSelection = 0;

	/** Font packs the phone holds (PackInfo). */
	static Vector packs = new Vector();

	/** Presets of the settings form (Option: profile level) and the languages of the texts. */
	static Vector presetOptions = new Vector();
	static Vector localeOptions = new Vector();

	static final String SETTINGS_STORE = "Settings";
	static final String BOOKMARKS_STORE = "Bookmarks";
	static final String HISTORY_STORE = "History";
	static final String FILES_STORE = "Files";

	/** Record version of the lists. */
	private static final int VERSION = 1;

	static
	{
		initOptions();
	}

	private Persistence()
	{
	}

	/** The presets (text size profiles, as THJava.changeFontLevel takes them), languages and search providers. */
	static void initOptions()
	{
		presetOptions.removeAllElements();
		int[] labels = {12, 95, 16, 13, 14, 15, 17};
		for (int i = 0; i < labels.length; i++)
			presetOptions.addElement(new Option(i, Strings.get(labels[i])));
		localeOptions.removeAllElements();
		localeOptions.addElement(new Option(1, "English"));
		if (contextItems.size() == 0)
		{
			Bookmark web = new Bookmark("Web", "", "", Bookmark.LOCKED);
			web.id = 0;
			contextItems.addElement(web);
		}
	}

	/** Reads the files kept at the last exit (called by Settings.load). */
	static void loadFiles()
	{
		sessionFiles.removeAllElements();
		currentDirectory = "/";
		savePath = "/";
		byte[] data = read(FILES_STORE);
		if (data == null)
			return;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readInt();
			currentDirectory = in.readUTF();
			savePath = in.readUTF();
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				sessionFiles.addElement(in.readUTF());
				sessionFiles.addElement(in.readUTF());
			}
			int packCount = in.readInt();
			packs.removeAllElements();
			for (int i = 0; i < packCount; i++)
				packs.addElement(new PackInfo(in.readInt(), in.readUTF()));
		}
		catch (IOException e)
		{
			// A damaged record: what was read stays, the rest has its defaults.
		}
		if (currentDirectory == null || currentDirectory.length() == 0)
			currentDirectory = "/";
	}

	/** Writes the saved pages, the folders and the packs. */
	static void saveFiles()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(VERSION);
			out.writeUTF((currentDirectory == null) ? "/" : currentDirectory);
			out.writeUTF((savePath == null) ? "/" : savePath);
			int count = sessionFiles.size() >> 1;
			out.writeInt(count);
			for (int i = 0; i < count; i++)
			{
				out.writeUTF((String)sessionFiles.elementAt(i << 1));
				out.writeUTF((String)sessionFiles.elementAt((i << 1) + 1));
			}
			out.writeInt(packs.size());
			for (int i = 0; i < packs.size(); i++)
			{
				PackInfo pack = (PackInfo)packs.elementAt(i);
				out.writeInt(pack.id);
				out.writeUTF(pack.name);
			}
			out.flush();
			write(FILES_STORE, bytes.toByteArray());
		}
		catch (IOException ignored)
		{
		}
	}

	/** Hands the bookmarks and folders to the store when they changed. */
	static void saveBookmarks()
	{
		Store store = Browser.store;
		if (store == null || !bookmarksChanged)
			return;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(VERSION);
			writeList(out, store.bookmarks);
			out.writeInt(store.folders.size());
			for (int i = 0; i < store.folders.size(); i++)
				out.writeUTF(store.folders.elementAt(i).toString());
			out.flush();
			store.bookmarkRecord = bytes.toByteArray();
			bookmarksChanged = false;
		}
		catch (IOException ignored)
		{
		}
	}

	/** Hands the history, the most visited pages, the typed addresses and the requests to the store when they changed. */
	static void saveHistory()
	{
		Store store = Browser.store;
		if (store == null || !historyChanged)
			return;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(VERSION);
			writeList(out, store.history);
			writeList(out, store.frequent);
			out.writeInt(store.typedCount);
			for (int i = 0; i < store.typedCount; i++)
				out.writeUTF(store.typedUrls[i]);
			writeList(out, store.requests);
			out.flush();
			store.historyRecord = bytes.toByteArray();
			historyChanged = false;
		}
		catch (IOException ignored)
		{
		}
	}

	/** Writes the settings when they changed. */
	static void saveSettings()
	{
		if (!settingsChanged)
			return;
		Settings.save();
		settingsChanged = false;
	}

	/** Fills the store's bookmark lists from the kept record. */
	static void loadBookmarks(Store store, byte[] data)
	{
		if (data == null)
			return;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readInt();
			readList(in, store.bookmarks);
			int count = in.readInt();
			for (int i = 0; i < count; i++)
				store.folders.addElement(in.readUTF());
		}
		catch (IOException ignored)
		{
		}
	}

	/** Fills the store's history lists from the kept record. */
	static void loadHistory(Store store, byte[] data)
	{
		if (data == null)
			return;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readInt();
			readList(in, store.history);
			readList(in, store.frequent);
			int count = in.readInt();
			for (int i = 0; i < count; i++)
				store.addTypedAt(store.typedCount, in.readUTF());
			readList(in, store.requests);
		}
		catch (IOException ignored)
		{
		}
	}

	private static void writeList(DataOutputStream out, Vector list) throws IOException
	{
		out.writeInt(list.size());
		for (int i = 0; i < list.size(); i++)
			((Bookmark)list.elementAt(i)).write(out);
	}

	private static void readList(DataInputStream in, Vector into) throws IOException
	{
		int count = in.readInt();
		for (int i = 0; i < count; i++)
			into.addElement(Bookmark.read(in));
	}

	/** Record 1 of the named record store, or null when there is none. */
	static byte[] read(String name)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, false);
			return readRecord(rs);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			close(rs);
		}
	}

	/** Writes the data as record 1 of the named record store, creating it when needed. */
	static void write(String name, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, true);
			writeRecord(rs, data);
		}
		catch (Exception ignored)
		{
		}
		finally
		{
			close(rs);
		}
	}

	static byte[] readRecord(RecordStore rs) throws Exception
	{
		if (rs == null || rs.getNumRecords() == 0)
			return null;
		return rs.getRecord(firstRecord(rs));
	}

	static void writeRecord(RecordStore rs, byte[] data) throws Exception
	{
		if (rs.getNumRecords() == 0)
			rs.addRecord(data, 0, data.length);
		else
			rs.setRecord(firstRecord(rs), data, 0, data.length);
	}

	/** Id of the first record (1 unless records were deleted). */
	private static int firstRecord(RecordStore rs) throws Exception
	{
		int id = 1;
		int next = rs.getNextRecordID();
		while (id < next)
		{
			try
			{
				rs.getRecordSize(id);
				return id;
			}
			catch (Exception missing)
			{
				id++;
			}
		}
		return 1;
	}

	static void close(RecordStore rs)
	{
		try
		{
			if (rs != null)
				rs.closeRecordStore();
		}
		catch (Exception ignored)
		{
		}
	}
}
