/*
 * A combo box with typed item access, a modified flag that any item-state change sets, and
 * optional integer range checking of the selected item's text. Items are replaced as a whole by
 * installing a new DefaultComboBoxModel in setItems, and add rebuilds the full list through
 * getAllItems before doing so. The range starts unbounded, so validateData accepts anything until
 * setRange supplies a range that checks a bound.
 */
package melvotra.gui;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.util.IntVR;
import melvotra.util.ValueRange;
import melvotra.util.theUtil;

public class guiComboBox<T> extends JComboBox implements Modifiable, Validateable {

  private ValueRange d_range;
  private boolean d_modified;

  public guiComboBox() {
    // start unbounded
    d_range = IntVR.unbounded();
    d_modified = false;
    init(null);
  }


  public guiComboBox(Object... items) {
    // note: this is the Object constructor, not the type T one!
    super(items);
    d_range = IntVR.unbounded();
    d_modified = false;
    init(null);
  }


  public guiComboBox(Vector items) {
    super(items);
    d_range = IntVR.unbounded();
    d_modified = false;
    init(null);
  }


  public guiComboBox(Collection<? extends T> items) {
    // Any collection is copied into a Vector here, so the Vector-based superclass constructor can
    // take it.
    super(new Vector(items));
    d_range = IntVR.unbounded();
    d_modified = false;
    init(null);
  }


  public guiComboBox(ComboBoxModel aModel) {
    super(aModel);
    d_range = IntVR.unbounded();
    d_modified = false;
    init(null);
  }


  private void init(ValueRange range) {

    // use defaults
    setControls();
  }


  public Vector<T> getAllItems() {
    // Each element is cast to T without a check by getItemAt.
    Vector<T> v = new Vector<>(getModel().getSize());
    for (int i = 0; i < getModel().getSize(); i++) {
      v.add(getItemAt(i));
    }
    return v;
  }


  /**
   * An item that is equal to an existing one is not added again, but the model is replaced either
   * way, so the selection moves to the first item of the new model.
   */
  public void add(T item) {
    Vector<T> items = getAllItems();
    if (!items.contains(item)) {
      items.add(item);
    }
    setItems(items);
  }


  public boolean contains(T item) {
    // Reads the model directly rather than through getAllItems, so no copy of the items is built.
    for (int i = 0; i < getModel().getSize(); i++) {
      if (theUtil.equal(item, getModel().getElementAt(i))) {
        return true;
      }
    }
    return false;
  }


  public void setRange(ValueRange nvr) {
    d_range = nvr;
  }


  /**
   * Every selection or deselection the superclass fires sets the flag, whether it comes from the
   * user or from code; only setModified(false) clears it.
   */
  @Override
  protected void fireItemStateChanged(ItemEvent e) {
    d_modified = true;
    super.fireItemStateChanged(e);
  }


  public boolean isModified() {
    return d_modified;
  }


  public void setModified(boolean flag) {
    d_modified = flag;
  }


  public void setItems(T... items) {
    setModel(new DefaultComboBoxModel(items));
  }


  public void setItems(Vector<? extends T> v) {
    setModel(new DefaultComboBoxModel(v));
  }


  public void setItems(Collection<? extends T> c) {
    if (c instanceof Vector) {
      setItems((Vector) c);
    } else {
      setItems(new Vector<T>(c));
    }
  }


  @Override
  public T getItemAt(int index) {
    return (T) super.getItemAt(index);
  }


  @Override
  public T getSelectedItem() {
    return (T) super.getSelectedItem();
  }


  public Collection<T> getSelectedItems() {
    // JComboBox returns an empty array when nothing is selected and a single element otherwise, so
    // the result holds at most one item.
    Object[] objects = super.getSelectedObjects();
    Collection<T> objs = new ArrayList<>(objects.length);
    for (Object obj : objects) {
      objs.add((T) obj);
    }
    return objs;
  }


  private void setControls() {
  }


  @Override
  public Dimension getPreferredSize() {
    // The height is fixed at 24 pixels while the width still comes from the look and feel.
    Dimension size = super.getPreferredSize();
    return new Dimension(size.width, 24);
  }


  public boolean validateData(boolean runMessageBox, boolean requestsFocus) {
    // A range that checks neither its minimum nor its maximum accepts every entry, including no
    // selection.
    if (!(d_range.checksMax() || d_range.checksMin())) {
      // And ignore the ones that do not care about value
      return true;
    }

    // When bounds are set, the selected item's text must parse as an int. Text that does not
    // parse, or no selection, fails with the same message as a value out of range.
    String entry = Objects.toString(getSelectedItem(), "");
    try {
      int value = Integer.parseInt(entry);
      // A value that parses but falls outside the range takes the same path as unparsable text: an
      // optional warning and optional refocus, then false.
      if (!d_range.checkValue(value)) {
        if (runMessageBox) {
          showMessageBox(String.format(Intl.intl("The entry \"%1$s\" is invalid.\n%2$s"),
                                       entry, d_range.describeRange()));
          if (requestsFocus) {
            requestFocusHack();
          }
        }
        return false;
      }

    } catch (NumberFormatException ex) {
      if (runMessageBox) {
        showMessageBox(String.format(Intl.intl("The entry \"%1$s\" is invalid.\n%2$s"),
                                     entry, d_range.describeRange()));
        if (requestsFocus) {
          requestFocusHack();
        }
      }
      return false;
    }

    return true;
  }


  public boolean validateData() {
    // By default a failure shows the warning and returns focus to the box.
    return validateData(true, true);
  }


  protected void showMessageBox(String message) {

    JOptionPane.
        showMessageDialog(null, message,
                          Intl.intl("Invalid Entry"),
                          JOptionPane.WARNING_MESSAGE);
  }


  protected void requestFocusHack() {
    // The focus request is queued on the event dispatch thread, so it runs only after the events
    // already pending there.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        requestFocus();
      }
    });
  }

}
