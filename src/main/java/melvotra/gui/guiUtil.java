package melvotra.gui;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

/**
 * Static helpers for building user interfaces.
 */
public class guiUtil
{
	/** An unregistered group of the components. */
	public static ComponentGroup2<Component> group(List<Component> members)
	{
		// Each call makes a new group; its membership is fixed by the list given.
		return new ComponentGroup2<>(members);
	}

	/**
	 * Add a check item bound to the action to a JMenu or JPopupMenu; its check follows the action's
	 * selected state both ways.
	 */
	public static void addSelectableMenuItem(JComponent menu, SelectableAction action)
	{
		// Swing binds the item to the action, including its SELECTED_KEY value, so setting either
		// one updates the other.
		menu.add(new JCheckBoxMenuItem(action));
	}

	/**
	 * Add one radio item per action (SelectableActions) to a JMenu or JPopupMenu, so that selecting one
	 * deselects the others.
	 */
	public static void addMEMenuItems(JComponent menu, List<?> actions)
	{
		// One group per call, so radio items added by separate calls do not exclude each other.
		ButtonGroup group = new ButtonGroup();
		for (Object action : actions)
		{
			// Every element must be an Action; any other element throws ClassCastException after
			// the earlier items were already added.
			JRadioButtonMenuItem item = new JRadioButtonMenuItem((Action) action);
			group.add(item);
			menu.add(item);
		}
	}

	/**
	 * A combo box of values given as (value, label, tooltip) triples; each value is shown with its label
	 * and tooltip.
	 */
	@SuppressWarnings("unchecked")
	public static <T> guiComboBox<T> newCombo(Object... valueLabelTooltip)
	{
		Vector<Object> values = new Vector<>();
		Map<Object, String[]> texts = new HashMap<>();
		// Arguments come in threes; a length not divisible by 3 throws
		// ArrayIndexOutOfBoundsException on the last partial triple.
		for (int i = 0; i < valueLabelTooltip.length; i += 3)
		{
			values.add(valueLabelTooltip[i]);
			// A value given twice is listed twice, but both entries show the texts of its last
			// triple.
			texts.put(valueLabelTooltip[i], new String[] { (String) valueLabelTooltip[i + 1], (String) valueLabelTooltip[i + 2] });
		}
		guiComboBox<T> combo = new guiComboBox<T>(values);
		combo.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
			{
				// A value with no triple shows through its own toString and has no tooltip.
				String[] text = texts.get(value);
				super.getListCellRendererComponent(list, text == null ? value : text[0], index, selected, focus);
				setToolTipText(text == null ? null : text[1]);
				return this;
			}
		});
		return combo;
	}

	/** An error box with the message and the error's details. */
	public static void showError(Component parent, String title, String message, Throwable error)
	{
		// The throwable is shown by its toString, which gives the class and message but no stack
		// trace.
		JOptionPane.showMessageDialog(parent, message + "\n\n" + error, title, JOptionPane.ERROR_MESSAGE);
	}
}
