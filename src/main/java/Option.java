/**
 * An entry of a choice of the settings form (a preset or a language): the value it stands for
 * and the text shown for it.
 */
final class Option
{
	/** The value: the profile level of a preset, the code of a language. */
	int id;

	String label;

	Option(int id, String label)
	{
		this.id = id;
		this.label = (label == null) ? "" : label;
	}

	public String toString()
	{
		return label;
	}
}
