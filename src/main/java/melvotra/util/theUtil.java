package melvotra.util;

/**
 * Small static helpers shared across the project.
 */
public class theUtil
{
	/** Null-safe equals: two nulls are equal. */
	public static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
