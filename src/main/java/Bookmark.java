import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry of the stored lists: a bookmark, a folder header, a history or most-visited page, a
 * remembered request, or a search provider of the context menu.
 */
final class Bookmark
{
	/** type: a bookmark. */
	static final byte BOOKMARK = 0;
	/** type: the header entry of a folder (title and folder hold the folder's name). */
	static final byte FOLDER = 1;
	/** type: a bookmark that cannot be changed or moved. */
	static final byte LOCKED = 2;

	String title;
	String url;

	/** Name of the folder holding the entry, "" for none. */
	String folder = "";

	byte type;

	/** Number given by the server (search provider of the <GS> request). */
	int id;

	/** Second address of the entry (the site's start page), or null. */
	String homeUrl;

	/** Picture of the entry (image file bytes), or null. */
	byte[] avatar;

	/** When the entry was added or last visited (ms). */
	long lastSeen;

	/** Visits of the page (most visited list). */
	int visits;

	Bookmark()
	{
	}

	Bookmark(String title, String url, String folder, byte type)
	{
		this.title = title;
		this.url = url;
		this.folder = (folder == null) ? "" : folder;
		this.type = type;
		this.lastSeen = Clock.now();
	}

	/** A copy with the same fields (the picture bytes are shared). */
	final Bookmark copy()
	{
		Bookmark b = new Bookmark();
		b.title = title;
		b.url = url;
		b.folder = folder;
		b.type = type;
		b.id = id;
		b.homeUrl = homeUrl;
		b.avatar = avatar;
		b.lastSeen = lastSeen;
		b.visits = visits;
		return b;
	}

	/** True for an entry of the given folder ("" and null both meaning none). */
	final boolean inFolder(String name)
	{
		String own = (folder == null) ? "" : folder;
		return own.equals((name == null) ? "" : name);
	}

	final void write(DataOutputStream out) throws IOException
	{
		out.writeUTF((title == null) ? "" : title);
		out.writeUTF((url == null) ? "" : url);
		out.writeUTF((folder == null) ? "" : folder);
		out.writeByte(type);
		out.writeInt(id);
		out.writeUTF((homeUrl == null) ? "" : homeUrl);
		out.writeLong(lastSeen);
		out.writeInt(visits);
		if (avatar == null)
			out.writeInt(0);
		else
		{
			out.writeInt(avatar.length);
			out.write(avatar);
		}
	}

	static Bookmark read(DataInputStream in) throws IOException
	{
		Bookmark b = new Bookmark();
		b.title = in.readUTF();
		b.url = in.readUTF();
		b.folder = in.readUTF();
		b.type = in.readByte();
		b.id = in.readInt();
		b.homeUrl = in.readUTF();
		if (b.homeUrl.length() == 0)
			b.homeUrl = null;
		b.lastSeen = in.readLong();
		b.visits = in.readInt();
		int length = in.readInt();
		if (length > 0)
		{
			b.avatar = new byte[length];
			in.readFully(b.avatar);
		}
		return b;
	}

	public String toString()
	{
		return (title == null) ? "" : title;
	}
}
