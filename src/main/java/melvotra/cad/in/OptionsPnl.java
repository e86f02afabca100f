package melvotra.cad.in;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.IEditor;
import melvotra.gui.guiPanel;
import melvotra.units.ConstantUnitSrc;
import melvotra.util.IPropertySet;

/**
 * The general import options: the file's length unit, with a preview of the file's bounds.
 */
public class OptionsPnl extends guiPanel implements IEditor<IPropertySet> {
    /** Computes the opened file's bounds in the file's own units; set by the importer, read by init. */
    public static final IPropertySet.Prop<Supplier<AABox>> FILE_BOUNDS = new IPropertySet.Prop<>("OptionsPnl.FILE_BOUNDS", null);

    /** Every property this panel reads or writes. */
    public static final List<IPropertySet.Prop<?>> PROPS = Arrays.asList(IGeomImportSession.SRC_LENGTH_UNIT, FILE_BOUNDS);

    /**
     * The units offered; they include all three units the IFC reader reports (m, cm, mm).
     */
    private static final List<Unit> UNITS = Arrays.asList(SI.METER, SI.CENTI(SI.METER), SI.MILLI(SI.METER), NonSI.INCH, NonSI.FOOT);

    private UnitPanel d_unitPnl;

    public OptionsPnl() {
        super(new BorderLayout());
    }

    /** Builds the unit panel anew, since the preview's display unit comes with the properties. */
    @Override
    public void init(IPropertySet props) {
        // Drops the panel of an earlier init, so a second init does not stack panels.
        if (d_unitPnl != null) {
            remove(d_unitPnl);
        }
        // The preview's display unit is the destination unit.
        d_unitPnl = new UnitPanel(true, new ConstantUnitSrc(props.get(IGeomImportSession.DST_LENGTH_UNIT)), UNITS);
        d_unitPnl.setUnit(props.get(IGeomImportSession.SRC_LENGTH_UNIT));
        // Without a bounds supplier there is no preview.
        if (props.get(FILE_BOUNDS) != null) {
            d_unitPnl.load(true, props.get(FILE_BOUNDS));
        }
        add(d_unitPnl, BorderLayout.CENTER);
        // The child changed after the panel may already be shown.
        revalidate();
    }

    @Override
    public IPropertySet commit(IPropertySet props) {
        // Needs init first; before it d_unitPnl is null.
        props.set(IGeomImportSession.SRC_LENGTH_UNIT, d_unitPnl.getUnit());
        return props;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}
