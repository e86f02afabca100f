package melvotra.util;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Predicate factories.
 */
public class Filters
{
	/** True for values equal to value. */
	public static <T> Predicate<T> accept(T value)
	{
		// accept(null) passes only null.
		return o -> Objects.equals(o, value);
	}

	/** True for every value of the class (the shared always-true predicate). */
	public static <T> Predicate<T> acceptAll(Class<T> cls)
	{
		// cls only fixes T. The result is the shared instance, so Predicates.alwaysTrue(p)
		// recognises it.
		return Predicates.alwaysTrue();
	}
}
