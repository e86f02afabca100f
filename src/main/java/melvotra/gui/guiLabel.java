/*
 * A JLabel subclass that adds only an empty constructor and one that takes the label text.
 */
package melvotra.gui;

/**
 * A label.
 */
public class guiLabel extends javax.swing.JLabel
{
	public guiLabel()
	{
	}

	public guiLabel(String text)
	{
		super(text);
	}
}
