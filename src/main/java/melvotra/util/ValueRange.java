package melvotra.util;

/**
 * The range of values an entry accepts.
 */
public interface ValueRange
{
	boolean checksMin();

	boolean checksMax();

	/**
	 * Tests the bounds only; checksMin and checksMax tell which bounds are enforced.
	 */
	boolean checkValue(double value);

	/** A sentence for the user that describes the allowed range. */
	String describeRange();
}
