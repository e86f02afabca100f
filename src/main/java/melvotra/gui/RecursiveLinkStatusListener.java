package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * Enables the linked components and all their descendants while the button's selected state equals
 * the enabled flag and the button itself is enabled; disables them otherwise. Buttons among them pass
 * their new state on to their own linked components.
 */
public class RecursiveLinkStatusListener implements ItemListener
{
	private final AbstractButton d_button;
	private final boolean d_enabled;
	private final List<Component> d_components;

	public RecursiveLinkStatusListener(AbstractButton button, boolean enabled, Component... components)
	{
		d_button = button;
		d_enabled = enabled;
		d_components = Arrays.asList(components);
		// Sets the components at once; the constructor never registers on the button, so the
		// caller adds this as an item listener.
		update();
	}

	public RecursiveLinkStatusListener(AbstractButton button, Component... components)
	{
		this(button, true, components);
	}

	public RecursiveLinkStatusListener(AbstractButton button, ComponentGroup group, boolean enabled)
	{
		this(button, enabled, group.getComponents().toArray(new Component[0]));
	}

	public RecursiveLinkStatusListener(AbstractButton button, ComponentGroup group)
	{
		this(button, group, true);
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		update();
	}

	private void update()
	{
		// With enabled false, the components are on while the button is unselected and enabled.
		boolean on = d_button.isSelected() == d_enabled && d_button.isEnabled();
		// Buttons are collected first, so their listeners run only after the whole tree is set.
		List<AbstractButton> buttons = new ArrayList<>();
		for (Component c : d_components)
			setEnabled(c, on, buttons);
		for (AbstractButton b : buttons)
		{
			// A nested button's enabled state changed without an item event, so its own listeners
			// must be run here to pass it on.
			for (ItemListener l : b.getItemListeners())
			{
				if (l instanceof RecursiveLinkStatusListener)
					((RecursiveLinkStatusListener) l).update();
			}
		}
	}

	private static void setEnabled(Component c, boolean on, List<AbstractButton> buttons)
	{
		c.setEnabled(on);
		if (c instanceof AbstractButton)
			buttons.add((AbstractButton) c);
		// Recurses, so every descendant of a container takes the same state.
		if (c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
				setEnabled(child, on, buttons);
		}
	}
}
