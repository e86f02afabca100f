/*
 * Builds a form on a guiPanel through one GridBagHelper and reads back the GridBagLayout
 * constraints each call assigned. The calls share a running row counter, so the text row lands on
 * grid row 0, the title on 1, the indented group row on 2 and the spaced row on 3. Indent, group
 * and spacing calls wrap the rows they affect and are undone in reverse order before the rows are
 * finalized and laid out.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class GridBagHelperTest
{
	@Test
	void laysOutRowsWithOptionsTitlesSeparatorsAndGroups()
	{
		guiPanel p = new guiPanel();
		GridBagHelper h = new GridBagHelper(p, true);
		GridBagLayout layout = (GridBagLayout) p.getLayout();
		JTextField field = new JTextField(10);
		// addRow replaces the string in slot 0 of this array with the label it makes for it, and
		// the trailing 2 becomes the field's gridwidth.
		Object[] row = { "Name:", field, 2, 1.0 };
		h.addRow(row);
		assertTrue(row[0] instanceof guiLabel);
		GridBagConstraints c = layout.getConstraints(field);
		assertEquals(List.of(1, 0, 2, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST),
				List.of(c.gridx, c.gridy, c.gridwidth, c.fill, c.anchor));
		assertEquals(new Insets(0, 6, 0, 0), c.insets);

		TitleSeparator title = h.addTitle("Section");
		c = layout.getConstraints(title);
		assertEquals(List.of(1, GridBagConstraints.REMAINDER, 1.0), List.of(c.gridy, c.gridwidth, c.weightx));

		h.indent();
		h.beginGroup("named");
		JCheckBox box = new JCheckBox();
		JLabel right = new JLabel("r");
		h.addRow(box, GridBagHelper.Anchor.RIGHT, new int[] { 1, 2 }, right, new double[] { 0, 1 });
		assertEquals(List.of(box, right), h.endGroup().getComponents());
		c = layout.getConstraints(box);
		assertEquals(List.of(2, GridBagConstraints.EAST, 2), List.of(c.gridy, c.anchor, c.gridheight));
		// The left inset of 18, against 6 on the first row, comes from indent(); the top inset of
		// 6 is the gap above a row that follows others.
		assertEquals(new Insets(6, 18, 0, 0), c.insets);
		assertEquals(GridBagConstraints.VERTICAL, layout.getConstraints(right).fill);
		h.unindent();

		h.beginGroup(null);
		h.pushSpacing(20, 30);
		JLabel after = new JLabel("after gap");
		// A null first cell leaves column 0 empty, so the label starts at gridx 1.
		h.addRow(null, after, GridBagHelper.Fill.BOTH);
		h.popSpacing();
		assertEquals(List.of(after), h.endGroup().getComponents());
		c = layout.getConstraints(after);
		assertEquals(List.of(1, 3, GridBagConstraints.BOTH), List.of(c.gridx, c.gridy, c.fill));
		// The pushed pair sets left 20 and top 30 in place of the usual gaps until popSpacing.
		assertEquals(new Insets(30, 20, 0, 0), c.insets);
		h.addSeparator();
		Component sep = p.getComponent(p.getComponentCount() - 1);
		assertTrue(sep instanceof JSeparator);
		assertEquals(6, layout.getConstraints(sep).insets.top);

		h.finalizeRows();
		p.setSize(1000, 800);
		p.doLayout();
		// The glue takes the spare room, so the first row stays at the top left inside the border.
		assertEquals(12, field.getY());
		assertEquals(12, ((Component) row[0]).getX());
		assertTrue(box.getY() + box.getHeight() < 400);
	}
}
