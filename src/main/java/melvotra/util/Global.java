package melvotra.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Project-wide formatting helpers.
 */
public class Global
{
	/** The number with at most 8 significant digits and no trailing zeros. */
	public static String format(double v)
	{
		// NaN and infinities cannot become a BigDecimal; the constructor would throw
		// NumberFormatException.
		if (!Double.isFinite(v))
			return Double.toString(v);
		// new BigDecimal(v) is the exact binary value, and rounding to 8 digits hides its tail.
		// For example, 1/3 gives "0.33333333" and 1e20 gives "100000000000000000000".
		return new BigDecimal(v).round(new MathContext(8)).stripTrailingZeros().toPlainString();
	}
}
