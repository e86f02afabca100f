/*
 * Wraps each key in IdKey, whose equals and hashCode use reference identity, and keeps the
 * wrappers in a LinkedHashMap, which supplies insertion order and in-place replacement. Each
 * lookup builds a fresh wrapper, so callers never see IdKey, and entrySet unwraps the keys while
 * iterating.
 */
package melvotra.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map comparing its keys by identity, iterating in insertion order. Putting a key already present
 * replaces its value in place: the key keeps its position and iterators stay valid.
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V>
{
	/** A key compared by identity. */
	private static final class IdKey<K>
	{
		final K d_key;

		IdKey(K key)
		{
			d_key = key;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof IdKey && ((IdKey<?>) o).d_key == d_key;
		}

		@Override
		public int hashCode()
		{
			// identityHashCode agrees with the == test in equals, so two distinct objects that are
			// equal by equals still stay separate keys.
			return System.identityHashCode(d_key);
		}
	}

	private final LinkedHashMap<IdKey<K>, V> d_map;

	public LinkedIdentityHashMap()
	{
		d_map = new LinkedHashMap<>();
	}

	public LinkedIdentityHashMap(int capacity)
	{
		d_map = new LinkedHashMap<>(capacity);
	}

	@Override
	public V put(K key, V value)
	{
		// A new IdKey for a key already present equals the stored one, so LinkedHashMap replaces
		// the value without moving the entry.
		return d_map.put(new IdKey<>(key), value);
	}

	@Override
	public V get(Object key)
	{
		return d_map.get(new IdKey<>(key));
	}

	@Override
	public boolean containsKey(Object key)
	{
		return d_map.containsKey(new IdKey<>(key));
	}

	@Override
	public V remove(Object key)
	{
		return d_map.remove(new IdKey<>(key));
	}

	@Override
	public int size()
	{
		return d_map.size();
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				// next hands out an immutable copy holding the bare key, so setValue on an entry
				// throws UnsupportedOperationException; remove goes straight to the backing map.
				Iterator<Map.Entry<IdKey<K>, V>> it = d_map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>()
				{
					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next()
					{
						Map.Entry<IdKey<K>, V> e = it.next();
						return new AbstractMap.SimpleImmutableEntry<>(e.getKey().d_key, e.getValue());
					}

					@Override
					public void remove()
					{
						it.remove();
					}
				};
			}

			@Override
			public int size()
			{
				return d_map.size();
			}
		};
	}
}
