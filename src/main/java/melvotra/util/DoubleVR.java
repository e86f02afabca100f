package melvotra.util;

import melvotra.Intl;

/**
 * A range of double values with a lower bound.
 */
public class DoubleVR implements ValueRange
{
	private final double d_min;
	private final boolean d_inclusive;

	private DoubleVR(double min, boolean inclusive)
	{
		d_min = min;
		d_inclusive = inclusive;
	}

	/** The values above min, min itself included only when inclusive. */
	public static DoubleVR above(double min, boolean inclusive)
	{
		return new DoubleVR(min, inclusive);
	}

	@Override
	public boolean checksMin()
	{
		return true;
	}

	@Override
	public boolean checksMax()
	{
		return false;
	}

	@Override
	public boolean checkValue(double value)
	{
		// Any comparison with NaN is false, so NaN is never in range.
		return d_inclusive ? value >= d_min : value > d_min;
	}

	@Override
	public String describeRange()
	{
		// The bound is printed through Global.format, so 0.1 appears as "0.1" rather than its
		// exact binary expansion.
		return String.format(d_inclusive ? Intl.intl("The value must be at least %s.") :
				Intl.intl("The value must be greater than %s."), Global.format(d_min));
	}
}
