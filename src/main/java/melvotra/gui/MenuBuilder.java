/*
 * Collects menu entries in a guiListBuilder and turns them into a JMenu or a JPopupMenu. Strings,
 * actions, menu items, lists of selectable actions and separators are queued in call order. Each
 * build method walks the finalized list and handles every entry by its type. It returns null when
 * the menu ends up with no components.
 */
package melvotra.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MenuBuilder {

	private final guiListBuilder<Object> d_listBuilder = new guiListBuilder<Object>();


	public MenuBuilder() {}


	/**
	 * Add menu item.
	 */
	public void add(String item)
	{
		d_listBuilder.add(item);
	}

	/**
	 * Add menu item.
	 */
	public void add(Action item)
	{
		// Null or disabled actions are dropped here, so they never appear in a built menu.
		if(item != null && item.isEnabled())
			d_listBuilder.add(item);
	}

	/**
	 * Add menu item.
	 */
	public void add(JMenuItem item)
	{
		d_listBuilder.add(item);
	}

	/**
	 * Add group of mutually exclusive checkboxes.
	 */
	public void addMutuallyExclusive(SelectableAction... items)
	{
		d_listBuilder.add(Arrays.asList(items));
	}

	/**
	 * Add group of mutually exclusive checkboxes.
	 */
	public void addMutuallyExclusive(Collection<? extends SelectableAction> items)
	{
		d_listBuilder.add(new ArrayList<Object>(items));
	}

	/**
	 * Add separator.
	 */
	public void addSeparator()
	{
		d_listBuilder.addSeparator();
	}

	/**
	 * Build a menu from the collection of items.
	 * @param name The name of the menu.
	 */
	public JMenu buildMenu(String name)
	{
		JMenu menu = new JMenu(name);
		for(Object item: d_listBuilder.finalizeList())
		{
			// Null entries become separators, and List entries, which addMutuallyExclusive adds,
			// go to addMEMenuItems.
			if(item == null)
				menu.addSeparator();
			else if(item instanceof String)
				menu.add((String)item);
			else if(item instanceof SelectableAction)
				guiUtil.addSelectableMenuItem(menu, (SelectableAction)item);
			else if(item instanceof Action)
				menu.add((Action)item);
			else if(item instanceof JMenuItem)
				menu.add((JMenuItem)item);
			else if(item instanceof List)
				guiUtil.addMEMenuItems(menu, (List<?>)item);
		}
		
		// A JMenu keeps its items in its popup, so this counts menu components; an empty menu
		// gives null instead of a menu with no items.
		if(menu.getMenuComponentCount() == 0)
			return null;
		
		return menu;
	}
	
	
	/**
	 * Build a popup menu from the collection of items.
	 */
	public JPopupMenu buildPopupMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		for(Object item: d_listBuilder.finalizeList())
		{
			if(item == null)
				menu.addSeparator();
			else if(item instanceof String)
				menu.add((String)item);
			else if(item instanceof SelectableAction)
				guiUtil.addSelectableMenuItem(menu, (SelectableAction)item);
			else if(item instanceof Action)
				menu.add((Action)item);
			else if(item instanceof JMenuItem)
				menu.add((JMenuItem)item);
			else if(item instanceof List)
				guiUtil.addMEMenuItems(menu, (List<?>)item);
		}
		
		// A popup that gets no components, for example because every added action was disabled,
		// yields null.
		if(menu.getComponentCount() == 0)
			return null;
		
		return menu;
	}
}
