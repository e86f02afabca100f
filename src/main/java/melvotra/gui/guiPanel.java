package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

/**
 * A panel that validates and tracks changes of the entries it holds.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable
{
	/** Named component groups, see group(). */
	private final Map<Object, ComponentGroup2<Component>> d_groups = new HashMap<>();
	/**
	 * Copy-on-write, so an observer may remove itself during update without a
	 * ConcurrentModificationException.
	 */
	private final List<Observer> d_observers = new CopyOnWriteArrayList<>();
	private boolean d_modified;
	/** The component whose cursor beginWaitCursor set. */
	private Component d_waitCursorOwner;

	public guiPanel()
	{
	}

	public guiPanel(LayoutManager layout)
	{
		super(layout);
	}

	/**
	 * Make a group of the members and register it on this panel under the name.
	 */
	public ComponentGroup2<Component> group(Object name, List<Component> members)
	{
		ComponentGroup2<Component> group = new ComponentGroup2<>(members);
		// A second group under the same name replaces the first.
		d_groups.put(name, group);
		return group;
	}

	/**
	 * Validate every visible and enabled Validateable descendant, stopping at the first failure.
	 */
	@Override
	public boolean validateData(boolean showMessage, boolean requestsFocus)
	{
		return validateChildren(this, showMessage, requestsFocus);
	}

	private static boolean validateChildren(Container c, boolean showMessage, boolean requestsFocus)
	{
		for (Component child : c.getComponents())
		{
			// Hidden or disabled children are skipped with their whole subtree.
			if (!child.isVisible() || !child.isEnabled())
				continue;
			if (child instanceof Validateable)
			{
				// A Validateable child checks its own content; its descendants are not searched
				// again here.
				if (!((Validateable) child).validateData(showMessage, requestsFocus))
					return false;
			}
			else if (child instanceof Container && !validateChildren((Container) child, showMessage, requestsFocus))
				return false;
		}
		return true;
	}

	/**
	 * Whether this panel or any Modifiable descendant is modified.
	 */
	@Override
	public boolean isModified()
	{
		return d_modified || anyModified(this);
	}

	private static boolean anyModified(Container c)
	{
		for (Component child : c.getComponents())
		{
			// A Modifiable child answers for its subtree; the search goes deeper only through
			// other containers.
			if (child instanceof Modifiable ? ((Modifiable) child).isModified()
					: child instanceof Container && anyModified((Container) child))
				return true;
		}
		return false;
	}

	/**
	 * Set this panel's flag; false also clears the Modifiable descendants. The observers are told.
	 */
	@Override
	public void setModified(boolean flag)
	{
		d_modified = flag;
		// True leaves descendants as they are; only false clears them.
		if (!flag)
			clearModified(this);
		for (Observer o : d_observers)
			o.update(null, this);
	}

	private static void clearModified(Container c)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof Modifiable)
				((Modifiable) child).setModified(false);
			else if (child instanceof Container)
				clearModified((Container) child);
		}
	}

	/** The observer is told of each setModified, with this panel as argument. */
	public void addObserver(Observer o)
	{
		d_observers.add(o);
	}

	public void removeObserver(Observer o)
	{
		d_observers.remove(o);
	}

	/**
	 * Show the wait cursor on this panel's window, or on the panel when it has none.
	 */
	public void beginWaitCursor()
	{
		// Uses the window when the panel is in one, else the panel; the owner is kept so
		// endWaitCursor resets that component.
		d_waitCursorOwner = getTopLevelAncestor() != null ? getTopLevelAncestor() : this;
		d_waitCursorOwner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void endWaitCursor()
	{
		// Does nothing when no wait cursor was begun; a null cursor makes the component inherit
		// its parent's cursor again.
		if (d_waitCursorOwner != null)
			d_waitCursorOwner.setCursor(null);
		d_waitCursorOwner = null;
	}
}
