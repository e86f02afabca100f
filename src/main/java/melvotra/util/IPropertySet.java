package melvotra.util;

import java.util.stream.Stream;

/**
 * A set of typed options, each read with its default when not stored.
 */
public interface IPropertySet
{
	/** A typed key with a default value; keys are equal only to themselves. */
	static class Prop<T>
	{
		private final String d_name;
		private final T d_default;

		/**
		 * Two Props with the same name are still different keys, so each option needs one shared
		 * instance.
		 */
		public Prop(String name, T def)
		{
			d_name = name;
			// The default is returned as it is, so a mutable default is shared by every set that
			// stores no value for it.
			d_default = def;
		}

		public String getName()
		{
			return d_name;
		}

		public T getDefault()
		{
			return d_default;
		}
	}

	/** The stored value (a stored null stays null), or the default when none is stored. */
	<T> T get(Prop<T> p);

	<T> void set(Prop<T> p, T value);

	/** Stores the value, or removes the entry when the value equals the default. */
	<T> void setIfNotDefault(Prop<T> p, T value);

	/** Copies the values that src stores for the given props. */
	void merge(IPropertySet src, Stream<? extends Prop<?>> props);

	/** Whether both sets give equal values for all the given props. */
	boolean compare(IPropertySet other, Stream<? extends Prop<?>> props);
}
