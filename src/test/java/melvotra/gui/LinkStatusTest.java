/*
 * Checks that LinkStatus keeps linked components, and the children of linked containers, enabled
 * in step with a toggle button for each overload. It also checks that when links are chained, a
 * component linked to two buttons follows both of them.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.function.BiConsumer;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class LinkStatusTest
{
	/** Links a box to a panel (with a nested label) and a label, then checks both box states. */
	private static void check(BiConsumer<JCheckBox, Component[]> link, boolean enabled)
	{
		JCheckBox box = new JCheckBox();
		JPanel panel = new JPanel();
		JLabel nested = new JLabel();
		panel.add(nested);
		JLabel label = new JLabel();
		link.accept(box, new Component[] { panel, label });
		// Ending on false checks that the components disable again after being enabled, not just
		// their starting state.
		for (boolean selected : new boolean[] { false, true, false })
		{
			box.setSelected(selected);
			// With the false overloads the components are on while the box is cleared, so on is
			// true exactly when the selection equals the flag.
			boolean on = selected == enabled;
			assertEquals(on, panel.isEnabled());
			assertEquals(on, nested.isEnabled());
			assertEquals(on, label.isEnabled());
		}
	}

	@Test
	void linkedComponentsAndTheirChildrenFollowTheButton()
	{
		check((b, c) -> LinkStatus.link(b, c), true);
		check((b, c) -> LinkStatus.link(b, false, c), false);
		check((b, c) -> LinkStatus.link(b, new ComponentGroup(c)), true);
		check((b, c) -> LinkStatus.link(b, false, new ComponentGroup(c)), false);
		check((b, c) -> LinkStatus.link2(b, c), true);
		check((b, c) -> LinkStatus.link2(b, false, c), false);
	}

	@Test
	void chainedLinksKeepTheInnerButtonsState()
	{
		JCheckBox outer = new JCheckBox();
		JCheckBox inner = new JCheckBox();
		JLabel color = new JLabel();
		LinkStatus.link(outer, inner, color);
		LinkStatus.link(inner, color);
		assertFalse(inner.isEnabled() || color.isEnabled());
		outer.setSelected(true);
		assertTrue(inner.isEnabled());
		// The inner box is enabled but not selected, so the color label, which is linked to both
		// boxes, stays off.
		assertFalse(color.isEnabled());
		inner.setSelected(true);
		assertTrue(color.isEnabled());
		outer.setSelected(false);
		// Clearing the outer box disables the label even though the inner box is still selected.
		assertFalse(inner.isEnabled() || color.isEnabled());
	}
}
