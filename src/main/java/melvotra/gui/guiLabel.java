package melvotra.gui;

public class guiLabel extends javax.swing.JLabel
{
}
