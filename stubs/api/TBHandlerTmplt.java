/*
 * Stand-in for the outside try-and-buy SDK (not part of this program): the SDK's text box
 * template, which keeps its own data in RMS.
 */
public class TBHandlerTmplt
{
	/** Trial: the SDK keeps no purchase data, so there is nothing to save. */
	public void SaveRms()
	{
	}
}
