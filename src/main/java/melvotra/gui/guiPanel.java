package melvotra.gui;

public class guiPanel extends javax.swing.JPanel
{
}
