/*
 * Checks a double against optional whole-number bounds and phrases the matching hint for the user;
 * a null bound leaves that side open.
 */
package melvotra.util;

import melvotra.Intl;

/**
 * A range of whole numbers; a null bound is not checked.
 */
public class IntVR implements ValueRange
{
	private final Integer d_min;
	private final Integer d_max;

	public IntVR(Integer min, Integer max)
	{
		d_min = min;
		d_max = max;
	}

	public static IntVR unbounded()
	{
		return new IntVR(null, null);
	}

	@Override
	public boolean checksMin()
	{
		return d_min != null;
	}

	@Override
	public boolean checksMax()
	{
		return d_max != null;
	}

	@Override
	public boolean checkValue(double value)
	{
		// Only the bounds are tested, so with min 1 and max 3 the value 2.5 passes.
		return (d_min == null || value >= d_min) && (d_max == null || value <= d_max);
	}

	@Override
	public String describeRange()
	{
		// The message is chosen by which bounds exist: min 1 and max 3 give the from-to sentence
		// with 1 and 3, a lone bound gives the at-least or at-most one.
		if (d_min != null && d_max != null)
			return String.format(Intl.intl("Enter a whole number from %1$d to %2$d."), d_min, d_max);
		if (d_min != null)
			return String.format(Intl.intl("Enter a whole number of at least %d."), d_min);
		if (d_max != null)
			return String.format(Intl.intl("Enter a whole number of at most %d."), d_max);
		return Intl.intl("Enter a whole number.");
	}
}
