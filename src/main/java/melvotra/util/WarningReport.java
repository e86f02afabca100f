/*
 * Gathers warnings under a lock; getWarnings returns a copy, so callers can iterate while others
 * still add.
 */
package melvotra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects warnings for the caller to show.
 */
public class WarningReport<W extends Warning>
{
	private final List<W> d_warnings = new ArrayList<>();

	public synchronized void addWarning(W w)
	{
		d_warnings.add(w);
	}

	public synchronized List<W> getWarnings()
	{
		return new ArrayList<>(d_warnings);
	}
}
