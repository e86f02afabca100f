package melvotra.util;

import java.util.concurrent.CancellationException;

/**
 * Progress of a running task, written by the worker and polled by the GUI; running from creation
 * until cancelled.
 */
public class TaskProgress
{
	/**
	 * Starts true, and nothing sets it back, so a cancelled progress stays cancelled.
	 */
	private volatile boolean d_running = true;
	private volatile int[] d_progress;
	private volatile String d_message;

	public boolean isRunning()
	{
		return d_running;
	}

	public void cancel()
	{
		d_running = false;
	}

	/** {value, max}, or null when indeterminate. */
	public int[] getProgress()
	{
		return d_progress;
	}

	public void setProgress(int value, int max)
	{
		// A new array on each call, so a reader never sees value and max from different calls. The
		// returned array must not be modified.
		d_progress = new int[] { value, max };
	}

	public String getMessage()
	{
		return d_message;
	}

	public void setMessage(String message)
	{
		d_message = message;
	}

	/** Throws CancellationException once cancelled. */
	public void checkCancelled()
	{
		// Lets a worker stop by unwinding; cancel itself does nothing else to the task.
		if (!d_running)
			throw new CancellationException();
	}
}
