/*
 * Lets the user choose the length unit of a model, either from the given units or as a custom
 * multiple of a length, and previews the model's width, depth and height converted into a display
 * unit. The constructor wires the unit combo box and the custom-unit field so that any change
 * refreshes the preview through updateBoundsLbl. load either takes the bounds at once or waits
 * until the user clicks a Calculate link, and only then shows the dimension labels.
 * getSourceLengthUnit turns the selection into a Unit, building a scaled unit for the custom
 * choice. It returns null when nothing is selected or the custom value fails validation, which the
 * preview shows as "?".
 */
package melvotra.cad.in;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.geometry.AABox;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLLabel;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.theUtil;

/**
 * The length unit importing panel to use in file importing.
 */
public class UnitPanel extends guiPanel
{
    /** Option that Users can pick to define their own unit. */
    private static final Unit CUSTOM_UNIT = Unit.ONE.alternate(Intl.intl("Custom"));
    
    private final guiComboBox<Unit> d_unitsCB;
    private final guiLabel d_widthLbl, d_heightLbl, d_depthLbl;
    private final ValueField<UnitDouble> d_customUnitFld;
    private final HTMLLabel d_calcBoundsLbl;
    /**
     * Set to true once bounds have been obtained, either directly in load or through the Calculate
     * link. updateBoundsLbl hides the preview for an invalid box only when this is true.
     */
    private boolean d_boundsCalculated;
    /**
     * Starts as a fresh box, so updates that run before load still have non-null bounds. Its
     * validity is not checked until a calculation has happened.
     */
    private AABox d_modelBounds;
    private final IUnitSrc d_displayLengthUnit;
    /**
     * The unit last passed to setUnit. The list renderer draws this unit in bold.
     */
    private Unit d_defUnit;
    
    /** Model Bounds Preview panel */
    private final guiPanel d_boundsPnl;
    
    /**
     * Creates a {@code UnitPanel}.
     *
     * @param fileImport Whether a file is being imported
     * @param displayLengthUnit The current unit to use to display preview model bounds (m, in, etc.)
     * @param availableUnits The units that are available, in addition to the custom unit
     */
    public UnitPanel(boolean fileImport, IUnitSrc displayLengthUnit, 
                     Collection<? extends Unit> availableUnits)
    {
        super(new GridBagLayout());
        d_displayLengthUnit = displayLengthUnit;
        d_boundsCalculated = false;
        d_modelBounds = new AABox();
        
        // Copies the caller's units so the custom option can be appended last without changing the
        // collection that was passed in.
        final List<Unit> units = new ArrayList<>(availableUnits);
        units.add(CUSTOM_UNIT);
        
        // The custom field starts at 1.0 in meters, is limited by DoubleVR.above(0, false), and
        // displays its value in the display unit.
        d_customUnitFld = ValueFields.udFld(1.0, DoubleVR.above(0, false), SI.METER, 
                                             displayLengthUnit);
        final guiLabel customLbl = new guiLabel(Intl.intl("1 model unit = "));
        d_widthLbl = new guiLabel();
        d_heightLbl = new guiLabel();
        d_depthLbl = new guiLabel();
        d_calcBoundsLbl = new HTMLLabel("<a href='calc'>" + Intl.intl("Calculate") + "</a>");
        // Clicks on the "calc" link are handled by the listener added in load instead of being
        // opened as a page.
        d_calcBoundsLbl.setOpenLinksAsWebpages(false);
        d_calcBoundsLbl.setToolTipText(Intl.intl("[May be a long operation] This is useful "
                + "for determining the length unit if <unknown>."));
        d_unitsCB = new guiComboBox<>(units);
        d_unitsCB.setRenderer(new DefaultListCellRenderer() {
            // For rendering the selected default option
            final Font plain = getFont();
            // Both fonts are taken once from the renderer's own font, so the bold row differs only
            // in weight.
            final Font bold = getFont().deriveFont(Font.BOLD);
            
            @Override public Component getListCellRendererComponent(
                    JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // The super call sets the selection colours and focus state; the text and font are
                // then overridden below.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Unit unit = (Unit)value;
                Font font = plain;
                final String txt;
                if (unit != null) {
                    txt = unit.toString();
                    // Highlights the default unit; for example, after setUnit(SI.METER) the meter
                    // row is drawn bold.
                    if (theUtil.equal(d_defUnit, unit)) {
                        font = bold;
                    }
                } else {
                    // A null item is shown as "<unknown>". validateData rejects such a selection.
                    txt = Intl.intl("<unknown>");
                }
                setText(txt);
                setFont(font);
                return this; // from super
            }
        });
        d_unitsCB.addItemListener(new ItemListener() {
            @Override public void itemStateChanged(ItemEvent ie) {
                // Item events also fire for deselection. Switching from Custom to another unit
                // therefore hides the field on the DESELECTED event, and it stays hidden on the
                // SELECTED event. Switching to Custom shows the field only on the SELECTED event
                // for CUSTOM_UNIT.
                boolean customUnitVisible =   ie.getStateChange() == ItemEvent.SELECTED && 
                                                ie.getItem() == CUSTOM_UNIT;
                customLbl.setVisible(customUnitVisible);
                d_customUnitFld.setVisible(customUnitVisible);
                // A new unit changes every converted dimension, so the preview is rebuilt.
                updateBoundsLbl(d_boundsCalculated, d_modelBounds);
                if (customUnitVisible) {
                    // The window is repacked only when the custom field appears, because it needs
                    // room.
                    repack();
                }
            }
        });
        // Editing the custom length changes the unit's scale, so the preview is recalculated with
        // each value change.
        d_customUnitFld.addValueChangeListener(event
                -> updateBoundsLbl(d_boundsCalculated, d_modelBounds));
        
        d_boundsPnl = new guiPanel();
        {
            final GridBagHelper h = new GridBagHelper(d_boundsPnl);
            h.addRow(Intl.intl("[Model Bounds Preview]"));
            h.indent();
            h.addRow(d_calcBoundsLbl, 0);
            h.addRow(d_widthLbl, 0);
            h.addRow(d_depthLbl, 0);
            h.addRow(d_heightLbl, 0);
            h.unindent();
            h.finalizeRows();
        }
        
        // Layout
        {
            final GridBagHelper h = new GridBagHelper(this);
            final String promptTxt = fileImport ? 
                        Intl.intl("What is the file's length unit?") :
                        Intl.intl("Length Unit:");
            h.addRow(promptTxt, 0);
            h.addIdentRow(d_unitsCB, customLbl, d_customUnitFld, 1.0, 0);
            h.addFilledRow(d_boundsPnl);
            h.finalizeRows();
        }
        // The custom label and field stay hidden until Custom is picked.
        setCustomVisible(false, customLbl, d_customUnitFld);
    }
    
    /**
     * Load up the panel so that model bounds can be displayed.
     * @param bounds Bounds of the model
     */
    public void load(final AABox bounds)
    {
        // Wraps fixed bounds in a supplier so they are used at once, with no Calculate link.
        load(false, () -> bounds);
    }
    
    /**
     * Load up the panel so that model bounds can be calculated and displayed.
     * @param allowCalc Allow user calculation of model bounds
     * @param boundsCalc Function to calculate model bounds
     */
    public void load(boolean allowCalc, final Supplier<AABox> boundsCalc)
    {
        if (allowCalc) {
            d_calcBoundsLbl.setVisible(true);
            d_calcBoundsLbl.addHyperlinkListener(new HyperlinkListener() {
                @Override public void hyperlinkUpdate(HyperlinkEvent he) {
                    // Ignores hover events; only an actual click on the link starts the
                    // calculation.
                    if (he.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                        return;
                    }
                    
                    beginWaitCursor();
                    {
                        // The supplier runs on the event thread between the wait-cursor calls, so
                        // the UI blocks for as long as it takes.
                        d_modelBounds = boundsCalc.get();
                        d_boundsCalculated = true;
                    }
                    endWaitCursor();
                    
                    // Calculation done
                    updateBoundsLbl(d_boundsCalculated, d_modelBounds);
                    // Once the bounds are known, the link is replaced by the three dimension
                    // labels.
                    d_calcBoundsLbl.setVisible(false);
                    d_widthLbl.setVisible(true);
                    d_depthLbl.setVisible(true);
                    d_heightLbl.setVisible(true);
                    
                    repack();
                }
            });
            // The dimension labels stay hidden until the user asks for the calculation.
            d_widthLbl.setVisible(false);
            d_depthLbl.setVisible(false);
            d_heightLbl.setVisible(false);
        } else {
            d_calcBoundsLbl.setVisible(false);
            // Without the calculate option, the supplier is called right away and its result is
            // treated as calculated.
            d_modelBounds = boundsCalc.get();
            d_boundsCalculated = true;
        }
        // In the calculate case the labels are filled in here even though they are still hidden.
        updateBoundsLbl(d_boundsCalculated, d_modelBounds);
    }
    
    /**
     * Repacks the parent {@code Window}, if any.
     */
    private void repack()
    {
        // The panel may not be inside a window yet, for example during construction, so a missing
        // ancestor is skipped.
        final Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.pack();
        }
    }
    
    /**
     * Sets components that are part of the custom unit to {@code visible}.
     * @param visible Make components visible
     * @param cs Components to change state
     */
    private void setCustomVisible(boolean visible, Component... cs)
    {
        for (Component c : cs) {
            c.setVisible(visible);
        }
    }
    
    @Override
    public boolean validateData(boolean showMessage, boolean force)
    {
        // The base class checks run first; any failure there ends validation.
        if (!super.validateData(showMessage, force)) {
            return false;
        }
        
        // Only an empty selection is rejected here. An invalid custom value is enforced by the
        // custom field itself.
        if (d_unitsCB.getSelectedItem() == null) {
            if (showMessage) {
                guiDialog.showInvalidEntryMessage(
                        SwingUtilities.getWindowAncestor(this),
                        Intl.intl("Select a unit from the list."));
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Sets the currently-selected unit.
     * @param unit Selected unit
     */
    public void setUnit(Unit unit)
    {
        d_defUnit = unit;
        // d_defUnit is assigned first so the renderer already bolds this unit when the selection
        // changes.
        d_unitsCB.setSelectedItem(unit);
        updateBoundsLbl(d_boundsCalculated, d_modelBounds);
    }
    
    /**
     * Returns the currently-selected unit or {@code null} if none selected.
     * @return The unit (m, in, etc.)
     */
    public Unit getUnit()
    {
        // For the custom choice this returns the scaled, aliased unit, never CUSTOM_UNIT itself.
        return getSourceLengthUnit();
    }
    
    private static String toString(double dist, Unit srcUnit, Unit destUnit)
    {
        // Converts the distance from the source unit into the destination unit, formats it with
        // Global.format, and appends the destination unit's name. For example, 2 in shown in
        // meters gives the formatted 0.0508 followed by " m".
        return Global.format(UnitDouble.convert(dist, srcUnit, destUnit)) + " " +
                destUnit.toString();
    }
    
    private void updateBoundsLbl(boolean calculated, AABox bounds)
    {
        // Null bounds leave the labels unchanged.
        if (bounds == null) {
            return;
        }
        
        // A calculated but invalid box hides the whole preview instead of showing meaningless
        // sizes.
        if (calculated && !bounds.isValid()) {
            d_boundsPnl.setVisible(false);
            return;
        }
        
        d_boundsPnl.setVisible(true);
        final Unit srcUnits = getSourceLengthUnit();
        final Unit dispUnits = d_displayLengthUnit.getUnit();
        String widthTxt, depthTxt, heightTxt;
        if (srcUnits == null) {
            // With no usable source unit, every dimension reads "?" followed by the display unit,
            // e.g. "? m".
            final String unknownTxt = "? " + dispUnits.toString();
            widthTxt = unknownTxt;
            depthTxt = unknownTxt;
            heightTxt = unknownTxt;
        } else {
            final Point3d min = bounds.getMin();
            final Point3d max = bounds.getMax();
            // The extents along x, y and z are reported as width, depth and height respectively.
            widthTxt = toString(max.x - min.x, srcUnits, dispUnits);
            depthTxt = toString(max.y - min.y, srcUnits, dispUnits);
            heightTxt = toString(max.z - min.z, srcUnits, dispUnits);
        }
        d_widthLbl.setText(String.format(Intl.intl("Model Width:  %s"), widthTxt));
        d_depthLbl.setText(String.format(Intl.intl("Model Depth:  %s"), depthTxt));
        d_heightLbl.setText(String.format(Intl.intl("Model Height: %s"), heightTxt));
        repack();
    }
    
    // returns the selected unit, or null if custom and the custom unit is invalid
    private Unit getSourceLengthUnit()
    {
        final Unit srcUnit = d_unitsCB.getSelectedItem();
        // The check is by identity, so any real unit, or null for no selection, is returned
        // unchanged.
        if (srcUnit != CUSTOM_UNIT) {
            return srcUnit;
        }
        
        // The custom value is checked silently. An invalid entry yields null, which the preview
        // shows as unknown.
        if (!d_customUnitFld.validateData(false, false)) {
            return null;
        }
        final UnitDouble unit = d_customUnitFld.getValue();
        // Scales the field's unit by its numeric value. If the field holds 0.3 m, the result is
        // METER times 0.3, named "Custom", so a 10-unit model shows as 3 m.
        return unit.getUnit().multiply(unit.getValueNoUnit()).alias(Intl.intl("Custom"));
    }
}
