package melvotra.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/**
 * Utility class for linking the item of an AbstractButton (such as the checkbox of a JCheckBox)
 * to the enabled/disabled state of other components (such as labels and text fields).
 */
public class LinkStatus
{
	/**
	 * Link an AbstractButton's item to the enabled state of a set of components.
	 */
	public static void link(AbstractButton button, boolean enabled, Component... components)
	{
		// Recursive listener, so nested children of the components follow the button too.
		button.addItemListener(new RecursiveLinkStatusListener(button, enabled, components));
	}
	
	
	/**
	 * Link an AbstractButton's item to the enabled state of a set of components.
	 */
	public static void link(AbstractButton button, boolean enabled, ComponentGroup group)
	{
		// The boolean tells which button state enables the components.
		button.addItemListener(new RecursiveLinkStatusListener(button, group, enabled));
	}
	
	
	/**
	 * Link an AbstractButton's item to the enabled state of a set of components.
	 */
	public static void link(AbstractButton button, Component... components)
	{
		button.addItemListener(new RecursiveLinkStatusListener(button, components));
	}
	
	
	/**
	 * Link an AbstractButton's item to the enabled state of a set of components.
	 */
	public static void link(AbstractButton button, ComponentGroup group)
	{
		button.addItemListener(new RecursiveLinkStatusListener(button, group));
	}
	
	public static void link2(AbstractButton button, Component... components)
	{
		// Wraps the components in a ComponentGroup2 rather than linking them one by one.
		button.addItemListener(new RecursiveLinkStatusListener(button, new ComponentGroup2<>(components)));
	}

	public static void link2(AbstractButton button, boolean enabled, Component... components)
	{
		button.addItemListener(new RecursiveLinkStatusListener(button, new ComponentGroup2<>(components), enabled));
	}
}
