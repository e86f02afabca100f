package melvotra.gui;

import javax.swing.JCheckBox;

/**
 * The project's check box.
 */
public class guiCheckBox extends JCheckBox
{
	public guiCheckBox(String text)
	{
		// Behaves as a JCheckBox with this text.
		super(text);
	}
}
