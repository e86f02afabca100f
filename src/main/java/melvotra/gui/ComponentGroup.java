package melvotra.gui;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

/**
 * Components that are shown, hidden, enabled or disabled together. It is not a Component itself;
 * its members are laid out one by one.
 */
public class ComponentGroup
{
	private final List<Component> d_members;

	public ComponentGroup(Component... members)
	{
		// Arrays.asList wraps the array: fixed size, and the list and array share entries.
		d_members = Arrays.asList(members);
	}

	public List<Component> getComponents()
	{
		return d_members;
	}

	public void setVisible(boolean visible)
	{
		// Members are shown or hidden one by one; the group holds no state of its own.
		for (Component c : d_members)
			c.setVisible(visible);
	}
}
