package melvotra.gui;

import javax.swing.AbstractAction;

/**
 * An action with a selected state, kept under Action.SELECTED_KEY so that check and radio items follow it.
 */
public abstract class SelectableAction extends AbstractAction
{
	public SelectableAction(String name, boolean selected)
	{
		super(name);
		// Stored as Boolean under SELECTED_KEY; what the action does is left to subclasses.
		putValue(SELECTED_KEY, selected);
	}
}
