import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts of the user interface, read from the string table resource (/strings.txt, or
 * /strings_CODE.txt for another language). Each line of the table is "index=text"; the text
 * runs to the end of the line, \n stands for a line break, and lines starting with # are skipped.
 */
final class Strings
{
	/** Code of the language of the texts, sent to the server in the <LN> tag. 1 is English. */
	static int languageCode = 1;

	/** The table: Integer index to text. */
	private static Hashtable table;

	private Strings()
	{
	}

	/**
	 * Reads the table of the current language; without one, the English table. A missing or
	 * unreadable table leaves an empty one, so get gives "" for every index.
	 */
	static synchronized void load()
	{
		Hashtable loaded = new Hashtable();
		byte[] data = readResource("/strings_" + languageCode + ".txt");
		if (data == null)
			data = readResource("/strings.txt");
		if (data != null)
			parse(TextUtil.decode(data), loaded);
		table = loaded;
	}

	/** The text of the given index, or "" when the table has none. */
	static String get(int index)
	{
		if (table == null)
			load();
		String text = (String)table.get(new Integer(index));
		return (text == null) ? "" : text;
	}

	private static void parse(String content, Hashtable into)
	{
		int pos = 0;
		int length = content.length();
		while (pos < length)
		{
			int end = content.indexOf('\n', pos);
			if (end < 0)
				end = length;
			String line = content.substring(pos, end);
			pos = end + 1;
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			int equals = line.indexOf('=');
			if (equals <= 0)
				continue;
			int index;
			try
			{
				index = Integer.parseInt(line.substring(0, equals).trim());
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			into.put(new Integer(index), unescape(line.substring(equals + 1)));
		}
	}

	/** Turns the escapes \n and \\ of the table into their characters. */
	private static String unescape(String text)
	{
		if (text.indexOf('\\') < 0)
			return text;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length())
			{
				char next = text.charAt(++i);
				if (next == 'n')
					sb.append('\n');
				else
					sb.append(next);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** All bytes of a resource of the MIDlet's jar, or null when it does not exist. */
	static byte[] readResource(String name)
	{
		InputStream in = null;
		try
		{
			in = Strings.class.getResourceAsStream(name);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}
}
