import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Time and text helpers: the clock, short sleeps, sizes and times as text, and texts cut or
 * broken to a width.
 */
final class Clock
{
	private static final String ELLIPSIS = "...";

	private Clock()
	{
	}

	/** Milliseconds since 1970 (UTC). */
	static long now()
	{
		return System.currentTimeMillis();
	}

	/** Sleeps the given milliseconds; an interrupt ends the sleep early. */
	static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ignored)
		{
		}
	}

	/** A byte count as text: "512 B", "1.5 KB", "2.3 MB". */
	static String formatSize(long bytes)
	{
		if (bytes < 0)
			bytes = 0;
		if (bytes < 1024L)
			return bytes + " B";
		if (bytes < 1024L * 1024L)
			return tenths(bytes * 10L / 1024L) + " KB";
		return tenths(bytes * 10L / (1024L * 1024L)) + " MB";
	}

	private static String tenths(long value)
	{
		return (value / 10L) + "." + (value % 10L);
	}

	/**
	 * A time as text. Mode 1: the date and time of the moment ("2024-03-05 14:07"); mode 2: the
	 * date only; mode 3: the time passed since the moment ("12 min", "3 h", "2 days").
	 */
	static String format(long time, int mode)
	{
		if (mode == 3)
		{
			long seconds = (now() - time) / 1000L;
			if (seconds < 0)
				seconds = 0;
			if (seconds < 60L)
				return seconds + " s";
			if (seconds < 3600L)
				return (seconds / 60L) + " min";
			if (seconds < 86400L)
				return (seconds / 3600L) + " h";
			long days = seconds / 86400L;
			return days + ((days == 1) ? " day" : " days");
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		StringBuffer sb = new StringBuffer(16);
		sb.append(calendar.get(Calendar.YEAR)).append('-');
		appendTwoDigits(sb, calendar.get(Calendar.MONTH) + 1);
		sb.append('-');
		appendTwoDigits(sb, calendar.get(Calendar.DAY_OF_MONTH));
		if (mode != 2)
		{
			sb.append(' ');
			appendTwoDigits(sb, calendar.get(Calendar.HOUR_OF_DAY));
			sb.append(':');
			appendTwoDigits(sb, calendar.get(Calendar.MINUTE));
		}
		return sb.toString();
	}

	private static void appendTwoDigits(StringBuffer sb, int value)
	{
		if (value < 10)
			sb.append('0');
		sb.append(value);
	}

	/**
	 * Cuts a text to the given width in the page font. mode < 0 keeps the start and ends the text
	 * with "...", mode > 0 keeps the end and starts it with "...", mode 0 just cuts the end.
	 */
	static String truncate(String text, int width, PageFont font, int mode)
	{
		return (font == null) ? text : truncate(text, width, font.getFont(), mode);
	}

	/** As truncate, in a device font. */
	static String truncate(String text, int width, Font font, int mode)
	{
		if (text == null || font == null || font.stringWidth(text) <= width)
			return text;
		String mark = (mode == 0) ? "" : ELLIPSIS;
		int markWidth = font.stringWidth(mark);
		int keep = text.length();
		while (keep > 0 && font.stringWidth(cut(text, keep, mode)) + markWidth > width)
			keep--;
		return join(cut(text, keep, mode), mark, mode);
	}

	private static String cut(String text, int keep, int mode)
	{
		return (mode > 0) ? text.substring(text.length() - keep) : text.substring(0, keep);
	}

	private static String join(String part, String mark, int mode)
	{
		return (mode > 0) ? mark + part : part + mark;
	}

	/**
	 * Breaks a text into lines no wider than width in the given font, at spaces where it can
	 * (a word wider than a line is cut), and at line breaks. The lines are added to the given
	 * vector, or to a new one when it is null; the vector is returned.
	 */
	static Vector wrap(String text, int width, Font font, Vector lines)
	{
		if (lines == null)
			lines = new Vector();
		if (text == null)
			return lines;
		if (font == null)
			font = Font.getDefaultFont();
		int start = 0;
		int length = text.length();
		while (start <= length)
		{
			int newline = text.indexOf('\n', start);
			int end = (newline < 0) ? length : newline;
			String part = text.substring(start, end);
			while (part.length() > 1 && font.stringWidth(part) > width)
			{
				int fit = part.length() - 1;
				while (fit > 1 && font.stringWidth(part.substring(0, fit)) > width)
					fit--;
				int space = part.lastIndexOf(' ', fit);
				int cutAt = (space > 0) ? space : fit;
				lines.addElement(part.substring(0, cutAt));
				part = part.substring(cutAt).trim();
			}
			lines.addElement(part);
			if (newline < 0)
				break;
			start = newline + 1;
		}
		return lines;
	}
}
