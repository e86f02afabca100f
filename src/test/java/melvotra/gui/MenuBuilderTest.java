/*
 * Fills one MenuBuilder with separators, text, actions, a menu item, a selectable action and a
 * radio pair. It then builds a menu and a popup from the same contents. The seven items in each
 * show which entries are dropped, and the clicks show that check and radio items write their
 * selection back to the actions.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import org.junit.jupiter.api.Test;

class MenuBuilderTest
{
	private static SelectableAction selectable(String name, boolean selected)
	{
		// An anonymous subclass with a no-op actionPerformed, so only the selection state matters.
		return new SelectableAction(name, selected)
		{
			public void actionPerformed(ActionEvent e)
			{
			}
		};
	}

	@Test
	void buildsMenusFromEveryKindOfItem()
	{
		MenuBuilder mb = new MenuBuilder();
		// With nothing added, both build methods return null rather than an empty menu.
		assertNull(mb.buildMenu("Empty"));
		assertNull(mb.buildPopupMenu());

		Action act = new AbstractAction("Act")
		{
			public void actionPerformed(ActionEvent e)
			{
			}
		};
		Action off = selectable("Off", false);
		off.setEnabled(false);
		SelectableAction check = selectable("Check", false);
		SelectableAction one = selectable("One", true);
		SelectableAction two = selectable("Two", false);
		mb.addSeparator();
		mb.add("Text");
		mb.add(act);
		mb.add(off);
		mb.addSeparator();
		mb.addSeparator();
		mb.add(new JMenuItem("Item"));
		mb.add(check);
		mb.addMutuallyExclusive(List.of(one, two));
		mb.addSeparator();

		JMenu menu = mb.buildMenu("Menu");
		// Of the eleven entries added, seven remain. The leading separator, the disabled action,
		// one of the two adjacent separators and the trailing separator are gone. That leaves
		// Text, Act, a separator, Item, Check, One and Two.
		assertEquals(7, menu.getMenuComponentCount());
		assertEquals(List.of("Text", "Act"), List.of(menu.getItem(0).getText(), menu.getItem(1).getText()));
		assertTrue(menu.getMenuComponent(2) instanceof JSeparator);
		assertEquals("Item", menu.getItem(3).getText());
		JCheckBoxMenuItem checkItem = (JCheckBoxMenuItem) menu.getItem(4);
		checkItem.doClick();
		assertEquals(true, check.getValue(Action.SELECTED_KEY));
		JRadioButtonMenuItem oneItem = (JRadioButtonMenuItem) menu.getItem(5);
		JRadioButtonMenuItem twoItem = (JRadioButtonMenuItem) menu.getItem(6);
		assertTrue(oneItem.isSelected());
		twoItem.doClick();
		// The pair is mutually exclusive: clicking Two clears One both in its item and in its
		// action.
		assertFalse(oneItem.isSelected());
		assertEquals(List.of(false, true), List.of(one.getValue(Action.SELECTED_KEY), two.getValue(Action.SELECTED_KEY)));

		JPopupMenu popup = mb.buildPopupMenu();
		assertEquals(7, popup.getComponentCount());
		// The popup built afterwards shows the selection the actions now hold.
		assertTrue(((JCheckBoxMenuItem) popup.getComponent(4)).isSelected());
		assertTrue(((JRadioButtonMenuItem) popup.getComponent(6)).isSelected());
	}
}
