package melvotra.util;

import java.util.function.Predicate;

/**
 * Predicate helpers.
 */
public class Predicates
{
	/**
	 * One shared instance, so alwaysTrue(Predicate) can recognise it by identity.
	 */
	private static final Predicate<Object> ALWAYS_TRUE = o -> true;

	/** The one always-true predicate, recognised by {@link #alwaysTrue(Predicate)}. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue()
	{
		return (Predicate<T>) ALWAYS_TRUE;
	}

	/** Whether p is the always-true predicate of {@link #alwaysTrue()}. */
	public static boolean alwaysTrue(Predicate<?> p)
	{
		// Identity only: any other always-true lambda, or and() of two alwaysTrue() results, is
		// not recognised.
		return p == ALWAYS_TRUE;
	}

	/** Both a and b. */
	public static <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b)
	{
		// Short-circuits, so b is not tested when a fails.
		return t -> a.test(t) && b.test(t);
	}
}
