/*
 * An identity set backed by LinkedIdentityHashMap; writeObject stores the count and then the
 * elements in iteration order, and readObject refills a new linked map in that order.
 */
package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A set comparing its elements by identity, iterating in insertion order. Serialization keeps that
 * order.
 */
public class LinkedIdentityHashSet<E> extends IdentityHashSet<E> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public LinkedIdentityHashSet()
	{
		super(new LinkedIdentityHashMap<>());
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// The map field is transient, so the elements are written by hand: first their count, then
		// each in iteration order.
		out.writeInt(d_map.size());
		for (E e : this)
			out.writeObject(e);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// During deserialization the non-serializable superclass's constructor leaves an
		// IdentityHashMap here, which would lose the order, so a linked map replaces it before the
		// elements are added.
		d_map = new LinkedIdentityHashMap<>();
		for (int n = in.readInt(); n > 0; n--)
			d_map.put((E) in.readObject(), Boolean.TRUE);
	}
}
