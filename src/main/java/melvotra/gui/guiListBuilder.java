package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects list items and separators, e.g. for a menu.
 */
public class guiListBuilder<T>
{
	/** The items; null stands for a separator. */
	private final List<T> d_items = new ArrayList<>();

	public void add(T item)
	{
		d_items.add(item);
	}

	public void addSeparator()
	{
		d_items.add(null);
	}

	/**
	 * The items in order, with null for each separator; leading, trailing and repeated separators are
	 * dropped.
	 */
	public List<T> finalizeList()
	{
		List<T> list = new ArrayList<>();
		for (T item : d_items)
		{
			// A separator is kept only right after an item, so leading and repeated ones drop:
			// [sep, a, sep, sep, b, sep] becomes [a, sep, b, sep].
			if (item != null || (!list.isEmpty() && list.get(list.size() - 1) != null))
				list.add(item);
		}
		// Drops the trailing separator, giving [a, sep, b].
		if (!list.isEmpty() && list.get(list.size() - 1) == null)
			list.remove(list.size() - 1);
		return list;
	}
}
