/*
 * Keeps values in a HashMap keyed by the Prop objects, each access locking the set; a key with no
 * entry reads as its default.
 */
package melvotra.util;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A thread-safe, map-backed property set.
 */
public class PropertySet implements IPropertySet
{
	private final Map<Prop<?>, Object> d_values = new HashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> T get(Prop<T> p)
	{
		// containsKey rather than a null test, so a stored null is returned as null instead of the
		// default.
		return d_values.containsKey(p) ? (T) d_values.get(p) : p.getDefault();
	}

	@Override
	public synchronized <T> void set(Prop<T> p, T value)
	{
		d_values.put(p, value);
	}

	@Override
	public synchronized <T> void setIfNotDefault(Prop<T> p, T value)
	{
		// Storing the default removes the entry, so get still gives that value but has() and merge
		// treat it as not stored.
		if (theUtil.equal(value, p.getDefault()))
			d_values.remove(p);
		else
			d_values.put(p, value);
	}

	private synchronized boolean has(Prop<?> p)
	{
		return d_values.containsKey(p);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void merge(IPropertySet src, Stream<? extends Prop<?>> props)
	{
		props.forEach(p ->
		{
			// From another PropertySet only stored values are copied, so its defaults never
			// overwrite; any other IPropertySet is read with get for every prop.
			if (!(src instanceof PropertySet) || ((PropertySet) src).has(p))
				set((Prop<Object>) p, src.get(p));
		});
	}

	@Override
	public boolean compare(IPropertySet other, Stream<? extends Prop<?>> props)
	{
		return props.allMatch(p -> theUtil.equal(get(p), other.get(p)));
	}
}
