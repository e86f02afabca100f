package melvotra.gui;

public class guiDialog extends javax.swing.JDialog
{
}
