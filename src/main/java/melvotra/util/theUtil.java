package melvotra.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;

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

	/** x > tol. */
	public static boolean gt0(double x, double tol)
	{
		// Strictly greater: gt0(0.001, 0.001) is false.
		return x > tol;
	}

	/** |x| <= tol. */
	public static boolean eq0(double x, double tol)
	{
		// Inclusive: an |x| equal to tol counts as zero. NaN gives false.
		return Math.abs(x) <= tol;
	}

	/** |a - b| <= tol. */
	public static boolean eq(double a, double b, double tol)
	{
		// The same inclusive rule. Two infinities of the same sign give NaN here, and so false.
		return Math.abs(a - b) <= tol;
	}

	public static int[] toIntArray(Collection<Integer> c)
	{
		// A null element throws NullPointerException on unboxing.
		return c.stream().mapToInt(Integer::intValue).toArray();
	}

	/** A new collection of the elements that pass. */
	public static <T> Collection<T> filter(Collection<T> c, Predicate<? super T> p)
	{
		Collection<T> out = new ArrayList<>();
		for (T t : c)
			if (p.test(t))
				out.add(t);
		return out;
	}

	/** Whether both hold the same elements, ignoring order and duplicates. */
	public static boolean setsEqual(Collection<?> a, Collection<?> b)
	{
		// Elements are compared by equals and hashCode, so [a, a, b] counts as equal to [b, a].
		return new HashSet<>(a).equals(new HashSet<>(b));
	}

	/** A new array of class cls holding the collection's elements. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> c, Class<T> cls)
	{
		// The array is sized to the collection, so toArray fills it and returns it. cls sets its
		// runtime type, so the result really is a T[].
		return c.toArray((T[]) Array.newInstance(cls, c.size()));
	}
}
