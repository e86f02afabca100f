package melvotra.gui;

import javax.swing.JFileChooser;

/**
 * The project's file chooser.
 */
public class guiFileChooser extends JFileChooser
{
}
