package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set comparing its elements by identity, iterating in insertion order. Serialization keeps that
 * order.
 */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private transient LinkedIdentityHashMap<E, Boolean> d_map = new LinkedIdentityHashMap<>();

	public LinkedIdentityHashSet()
	{
	}

	@Override
	public boolean add(E e)
	{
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

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(d_map.size());
		for (E e : this)
			out.writeObject(e);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		d_map = new LinkedIdentityHashMap<>();
		for (int n = in.readInt(); n > 0; n--)
			d_map.put((E) in.readObject(), Boolean.TRUE);
	}
}
