/*
 * Presents a map's keys as a set, storing Boolean.TRUE for every element; the map decides how
 * elements compare and iterate, IdentityHashMap by default.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set comparing its elements by identity.
 */
public class IdentityHashSet<E> extends AbstractSet<E>
{
	/**
	 * Package-visible and not final so LinkedIdentityHashSet can supply another map and replace it
	 * on deserialization.
	 */
	transient Map<E, Boolean> d_map;

	public IdentityHashSet()
	{
		this(new IdentityHashMap<>());
	}

	IdentityHashSet(Map<E, Boolean> map)
	{
		d_map = map;
	}

	@Override
	public boolean add(E e)
	{
		// put returns null only for a new key, so add reports whether the set changed.
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o)
	{
		return d_map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o)
	{
		return d_map.containsKey(o);
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}

	@Override
	public Iterator<E> iterator()
	{
		return d_map.keySet().iterator();
	}

	@Override
	public int size()
	{
		return d_map.size();
	}
}
