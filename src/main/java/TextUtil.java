/**
 * Text helpers: the page text travels and is kept as UTF-8 bytes (decode, encode), and the font
 * codes the server is told about (the fonts of each text size level: plain, bold, italic).
 */
final class TextUtil
{
	/** Lowest and highest text size level. */
	static final int MIN_LEVEL = 1;
	static final int MAX_LEVEL = 6;

	/** Fonts per level: plain, bold and italic. */
	static final int FONTS_PER_LEVEL = 3;

	private TextUtil()
	{
	}

	/** The text of UTF-8 bytes; a malformed sequence gives '?' for its first byte. */
	static String decode(byte[] data)
	{
		if (data == null)
			return "";
		int length = data.length;
		StringBuffer sb = new StringBuffer(length);
		int i = 0;
		while (i < length)
		{
			int b = data[i] & 0xFF;
			if (b < 0x80)
			{
				sb.append((char)b);
				i++;
			}
			else if ((b & 0xE0) == 0xC0 && i + 1 < length && (data[i + 1] & 0xC0) == 0x80)
			{
				sb.append((char)(((b & 0x1F) << 6) | (data[i + 1] & 0x3F)));
				i += 2;
			}
			else if ((b & 0xF0) == 0xE0 && i + 2 < length && (data[i + 1] & 0xC0) == 0x80 && (data[i + 2] & 0xC0) == 0x80)
			{
				sb.append((char)(((b & 0x0F) << 12) | ((data[i + 1] & 0x3F) << 6) | (data[i + 2] & 0x3F)));
				i += 3;
			}
			else if ((b & 0xF8) == 0xF0 && i + 3 < length && (data[i + 1] & 0xC0) == 0x80 && (data[i + 2] & 0xC0) == 0x80 && (data[i + 3] & 0xC0) == 0x80)
			{
				// Outside the 16-bit range: written as a surrogate pair.
				int code = ((b & 0x07) << 18) | ((data[i + 1] & 0x3F) << 12) | ((data[i + 2] & 0x3F) << 6) | (data[i + 3] & 0x3F);
				code -= 0x10000;
				sb.append((char)(0xD800 + (code >> 10)));
				sb.append((char)(0xDC00 + (code & 0x3FF)));
				i += 4;
			}
			else
			{
				sb.append('?');
				i++;
			}
		}
		return sb.toString();
	}

	/** The UTF-8 bytes of a text. */
	static byte[] encode(String text)
	{
		if (text == null)
			return new byte[0];
		int length = text.length();
		int size = 0;
		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			if (c < 0x80)
				size++;
			else if (c < 0x800)
				size += 2;
			else if (isPair(text, i))
			{
				size += 4;
				i++;
			}
			else
				size += 3;
		}
		byte[] data = new byte[size];
		int pos = 0;
		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			if (c < 0x80)
				data[pos++] = (byte)c;
			else if (c < 0x800)
			{
				data[pos++] = (byte)(0xC0 | (c >> 6));
				data[pos++] = (byte)(0x80 | (c & 0x3F));
			}
			else if (isPair(text, i))
			{
				int code = 0x10000 + ((c - 0xD800) << 10) + (text.charAt(i + 1) - 0xDC00);
				data[pos++] = (byte)(0xF0 | (code >> 18));
				data[pos++] = (byte)(0x80 | ((code >> 12) & 0x3F));
				data[pos++] = (byte)(0x80 | ((code >> 6) & 0x3F));
				data[pos++] = (byte)(0x80 | (code & 0x3F));
				i++;
			}
			else
			{
				data[pos++] = (byte)(0xE0 | (c >> 12));
				data[pos++] = (byte)(0x80 | ((c >> 6) & 0x3F));
				data[pos++] = (byte)(0x80 | (c & 0x3F));
			}
		}
		return data;
	}

	private static boolean isPair(String text, int i)
	{
		char c = text.charAt(i);
		if (c < 0xD800 || c > 0xDBFF || i + 1 >= text.length())
			return false;
		char next = text.charAt(i + 1);
		return next >= 0xDC00 && next <= 0xDFFF;
	}

	/**
	 * The code of font i (0 plain, 1 bold, 2 italic) of a text size level. Level 1 has the codes
	 * 8, 9 and 10, level 2 has 11, 12 and 13, and so on.
	 */
	static int fontCode(int level, int i)
	{
		if (level < MIN_LEVEL)
			level = MIN_LEVEL;
		else if (level > MAX_LEVEL)
			level = MAX_LEVEL;
		return 5 + FONTS_PER_LEVEL * level + i;
	}

	/**
	 * The fonts at hand, as the server is told about them: row 0 holds the codes of the built-in
	 * fonts, row i the codes of font pack i - 1 (Persistence.packs). The device fonts serve every
	 * level, so every row holds the codes of all levels.
	 */
	static int[][] fontCodes()
	{
		int packCount = (Persistence.packs == null) ? 0 : Persistence.packs.size();
		int[][] rows = new int[1 + packCount][];
		for (int r = 0; r < rows.length; r++)
		{
			int[] codes = new int[(MAX_LEVEL - MIN_LEVEL + 1) * FONTS_PER_LEVEL];
			int n = 0;
			for (int level = MIN_LEVEL; level <= MAX_LEVEL; level++)
				for (int i = 0; i < FONTS_PER_LEVEL; i++)
					codes[n++] = fontCode(level, i);
			rows[r] = codes;
		}
		return rows;
	}

	/** Makes the given level the text size of the pages and sets up the page font for it. */
	static void setFontLevel(int level)
	{
		if (level < MIN_LEVEL)
			level = MIN_LEVEL;
		else if (level > MAX_LEVEL)
			level = MAX_LEVEL;
		Settings.fontLevel = (byte)level;
		Browser.applyFontLevel();
	}
}
