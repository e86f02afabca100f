/*
 * A read-only, word-wrapping text area made to look like a label: the constructor turns on
 * wrapping at word boundaries and drops editing and the highlighter, updateUI reinstalls the label
 * border, colors and font on every look-and-feel change, and setPreferredWidth turns a pixel width
 * into a column count.
 */
package melvotra.gui;

import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.LookAndFeel;

public class MultiLineLabel extends JTextArea {

  public MultiLineLabel(String text) {
    super(text);
    this.setLineWrap(true);
    this.setWrapStyleWord(true);
    this.setHighlighter(null);
    this.setEditable(false);
  }

  @Override
  public void setColumns(int columns) {
    super.setColumns(columns);
  }

  public void setPreferredWidth(int width) {
    int columnWidth = getColumnWidth();
    Insets insets = getInsets();
    // Pixel width minus the left and right insets, divided by the column width and floored at
    // zero; for example, width 200 with insets of 5 and 5 and a column width of 10 gives 19
    // columns.
    setColumns(Math.max(0, (width - insets.left - insets.right) / columnWidth));
  }


  /**
   * Installs the label border, colors and font, as JLabel does.
   */
  @Override
  public void updateUI() {
    super.updateUI();
    LookAndFeel.installBorder(this, "Label.border");
    LookAndFeel.installColorsAndFont(this, "Label.background",
                                     "Label.foreground", "Label.font");
  }


  public static void main(String args[]) {
    guiDialog dialog = new guiDialog((guiDialog) null, "Message", 16);
    dialog.getDialogPane().add(new MultiLineLabel("Now is the time for all good men to come to the aid of their party.  " +
                                                  "Now is the time for all good men to come to the aid of their party.  " +
                                                  "Now is the time for all good men to come to the aid of their party.  "));
    dialog.pack();
    dialog.setVisible(true);
  }
}
