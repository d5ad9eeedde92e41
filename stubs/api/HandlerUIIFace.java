/*
 * Stand-in for the outside try-and-buy SDK (not part of this program): the interface a MIDlet
 * implements so that HandlerUI can hand the start to it.
 */
public interface HandlerUIIFace
{
	/** Called by HandlerUI once the MIDlet runs; the MIDlet begins its work here. */
	public void startPoint();
}
