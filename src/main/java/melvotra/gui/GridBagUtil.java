package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Static helpers for containers with a GridBagLayout.
 */
public class GridBagUtil
{
	/**
	 * Add a filler below and right of the used cells, so that spare space goes there and the rows keep
	 * their preferred sizes at the top left.
	 */
	public static void addGlue(Container panel)
	{
		// Throws ClassCastException when the panel's layout is not a GridBagLayout.
		GridBagLayout layout = (GridBagLayout) panel.getLayout();
		int rows = 0;
		int cols = 0;
		for (Component c : panel.getComponents())
		{
			GridBagConstraints gc = layout.getConstraints(c);
			// Spans below 1, such as REMAINDER (0) or RELATIVE (-1), count as 1; gridy 2 with
			// height 3 gives row 5.
			rows = Math.max(rows, gc.gridy + Math.max(gc.gridheight, 1));
			cols = Math.max(cols, gc.gridx + Math.max(gc.gridwidth, 1));
		}
		// Weights of 1 in both directions let the glue take all spare space.
		panel.add(Box.createGlue(), new GridBagConstraints(cols, rows, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
}
