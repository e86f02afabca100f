/*
 * Drives a UnitPanel through its Swing components rather than its API. It walks the component tree
 * to find the unit combo box, the calculate link, the preview labels and the custom value field.
 * It then checks the listed units plus a trailing Custom entry, the converted model-size preview,
 * live rescaling by a typed custom unit, and validation with and without a unit. The last step
 * shows the error dialog on the event thread and polls the open windows to read and close it.
 */
package melvotra.cad.in;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.gui.HTMLLabel;
import melvotra.gui.ValueField;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.units.ConstantUnitSrc;

class UnitPanelTest {
    /**
     * Depth-first, pre-order walk that collects every descendant that is an instance of cls,
     * including matching containers, so get(0) is the first match in tree order.
     */
    static <T> List<T> find(Container c, Class<T> cls) {
        List<T> found = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (cls.isInstance(x))
                found.add(cls.cast(x));
            if (x instanceof Container)
                found.addAll(find((Container) x, cls));
        }
        return found;
    }

    /**
     * Returns the first guiLabel whose text starts with prefix; get() throws when none matches,
     * which fails the test.
     */
    private static guiLabel label(UnitPanel p, String prefix) {
        return find(p, guiLabel.class).stream().filter(l -> l.getText().startsWith(prefix)).findFirst().get();
    }

    @Test
    void unitsPreviewCustomUnitAndValidation() throws Exception {
        List<Unit> units = Arrays.asList(SI.METER, NonSI.INCH);
        UnitPanel p = new UnitPanel(true, new ConstantUnitSrc(SI.METER), units);
        p.load(true, () -> new AABox(new Point3d(0, 0, 0), new Point3d(120, 24, 12)));
        // The 120 × 24 × 12 box is read in inches, so the preview expects 120 × 0.0254 = 3.048, 24
        // × 0.0254 = 0.6096 and 12 × 0.0254 = 0.3048 metres.
        p.setUnit(NonSI.INCH);

        guiComboBox<?> cb = find(p, guiComboBox.class).get(0);
        assertEquals(Arrays.asList(SI.METER, NonSI.INCH), cb.getAllItems().subList(0, 2));
        assertEquals("Custom", cb.getItemAt(2).toString());
        assertEquals(3, cb.getItemCount());

        // "Calculate" fills the preview, converted from inches to the display unit (metres)
        assertFalse(label(p, "Model Width").isVisible());
        HTMLLabel calc = find(p, HTMLLabel.class).get(0);
        // The panel's link is triggered by an ACTIVATED event whose description is "calc"; no URL
        // is needed.
        calc.fireHyperlinkUpdate(new HyperlinkEvent(calc, HyperlinkEvent.EventType.ACTIVATED, null, "calc"));
        assertTrue(label(p, "Model Width").isVisible());
        assertEquals("Model Width:  3.048 m", label(p, "Model Width").getText());
        assertEquals("Model Depth:  0.6096 m", label(p, "Model Depth").getText());
        assertEquals("Model Height: 0.3048 m", label(p, "Model Height").getText());

        // choosing Custom shows its field at the default of 1 m, which scales the preview
        cb.setSelectedIndex(2);
        assertTrue(find(p, ValueField.class).get(0).isVisible());
        // A custom unit of 1 m makes each raw box unit one metre, so the width reads 120 m.
        assertEquals("Model Width:  120 m", label(p, "Model Width").getText());

        // a custom unit of 2 m scales the preview while typing
        find(p, ValueField.class).get(0).setText("2 m");
        // 120 raw units × 2 m = 240 m, and getUnit now reports a unit worth 2 m.
        assertEquals("Model Width:  240 m", label(p, "Model Width").getText());
        assertEquals(2, p.getUnit().getConverterTo(SI.METER).convert(1), 1e-9);
        assertTrue(p.validateData(false, false));

        // no unit selected: invalid, with the message
        p.setUnit(null);
        assertNull(p.getUnit());
        assertFalse(p.validateData(false, false));
        // With its first flag true, validateData opens a modal dialog that blocks, so it is queued
        // on the event thread while this thread looks for the dialog.
        SwingUtilities.invokeLater(() -> p.validateData(true, false));
        JOptionPane pane = null;
        // Polls up to 200 × 50 ms, about 10 s; if no dialog shows, pane stays null and the message
        // check throws.
        for (int i = 0; i < 200 && pane == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !find(w, JOptionPane.class).isEmpty()) {
                    pane = find(w, JOptionPane.class).get(0);
                    // Disposing the window on the event thread closes the modal dialog, so the
                    // queued validateData call can return.
                    SwingUtilities.invokeAndWait(w::dispose);
                }
            }
        }
        assertEquals("Select a unit from the list.", pane.getMessage());
    }
}
