import java.util.TimerTask;

/**
 * A timer task: kind 0 is the UI timer (THJava.onTimer), kind 1 the memory job.
 */
final class TimerJob extends TimerTask
{
	/** Bit 1: the UI timer is running (startTimers sets it, stopTimers clears it). */
	static int flags;

	private final int kind;

	TimerJob(int kind)
	{
		this.kind = kind;
	}

	public final void run()
	{
		try
		{
			if (THJava.instance == null)
				return;
			if (kind == 0)
			{
				// The timeout of the UI timer counts only while a page loads.
				if ((flags & 1) != 0 && Browser.loading)
					THJava.instance.onTimer();
			}
			else if (kind == 1)
			{
				// Below the threshold the page gives back what it can rebuild, then its elements.
				if (Runtime.getRuntime().freeMemory() < THJava.lowMemoryThreshold)
				{
					THJava.tryFreeMemory();
					if (Runtime.getRuntime().freeMemory() < THJava.lowMemoryThreshold)
						THJava.releaseMemory(THJava.lowMemoryThreshold, null);
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/** Ends the job. */
	final void stop()
	{
		cancel();
	}
}
