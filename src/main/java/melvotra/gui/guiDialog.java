package melvotra.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import melvotra.Intl;

/**
 * A modeless dialog that is disposed when closed.
 */
public class guiDialog extends JDialog
{
	/**
	 * @param options option flags; none is defined yet, so it is not read.
	 */
	public guiDialog(guiDialog owner, String title, int options)
	{
		// options is not read.
		super(owner, title);
		// Closing disposes the dialog, so it is not reused.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Size the dialog to its content twice, so that content whose height follows its width (wrapped
	 * text) gets the height for the width it was given.
	 */
	@Override
	public void pack()
	{
		super.pack();
		super.pack();
	}

	/** The area that holds the dialog's content. */
	public Container getDialogPane()
	{
		return getContentPane();
	}

	/** A warning box titled "Invalid Entry". */
	public static void showInvalidEntryMessage(Component parent, String message)
	{
		// The message box is modal; this returns once the user closes it.
		JOptionPane.showMessageDialog(parent, message, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
	}
}
