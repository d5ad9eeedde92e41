/*
 * Compile-time stand-in for java.lang.StringBuilder, which CLDC 1.1 lacks. javac of JDK 17 turns
 * every "a" + b of the CLDC sources into StringBuilder calls (it has no target older than 7), so
 * this class is on the main code's boot class path only; it is not packaged, and at run time the
 * emulator's JDK gives the real StringBuilder. The sources themselves use StringBuffer.
 */
package java.lang;

public final class StringBuilder
{
	private final StringBuffer buffer;

	public StringBuilder()
	{
		buffer = new StringBuffer();
	}

	public StringBuilder(String s)
	{
		buffer = new StringBuffer(s);
	}

	public StringBuilder append(Object o)
	{
		buffer.append(o);
		return this;
	}

	public StringBuilder append(String s)
	{
		buffer.append(s);
		return this;
	}

	public StringBuilder append(char[] c)
	{
		buffer.append(c);
		return this;
	}

	public StringBuilder append(boolean b)
	{
		buffer.append(b);
		return this;
	}

	public StringBuilder append(char c)
	{
		buffer.append(c);
		return this;
	}

	public StringBuilder append(int i)
	{
		buffer.append(i);
		return this;
	}

	public StringBuilder append(long l)
	{
		buffer.append(l);
		return this;
	}

	public StringBuilder append(float f)
	{
		buffer.append(f);
		return this;
	}

	public StringBuilder append(double d)
	{
		buffer.append(d);
		return this;
	}

	public String toString()
	{
		return buffer.toString();
	}
}
