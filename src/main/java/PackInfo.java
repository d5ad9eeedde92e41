/**
 * A font pack the phone holds: extra fonts the server may use for the pages. Its id goes into
 * the <LP> request with the codes of its fonts (THJava.buildPackCommand).
 */
final class PackInfo
{
	/** Number of the pack at the server. */
	int id;

	/** Name of the pack. */
	String name;

	PackInfo(int id, String name)
	{
		this.id = id;
		this.name = (name == null) ? "" : name;
	}
}
