/*
 * Checks that IfcPropEditor lists exactly four properties in a fixed order, and that init followed
 * by commit copies each non-default input into the target set, which commit returns.
 */
package melvotra.cad.in.ifc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.jscience.physics.units.NonSI;
import org.junit.jupiter.api.Test;

import melvotra.cad.in.IGeomImportSession;
import melvotra.cad.in.OptionsPnl;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

class IfcPropEditorTest {
    @Test
    void initCommitRoundTripOfAllProps() {
        assertEquals(Arrays.asList(IGeomImportSession.SRC_LENGTH_UNIT, OptionsPnl.FILE_BOUNDS, IGeomImportSession.REPLACE_IDENTICAL_MATERIALS,
                IfcPropEditor.IFC_GROUPING), IfcPropEditor.PROPS);
        IPropertySet in = new PropertySet();
        in.set(IGeomImportSession.SRC_LENGTH_UNIT, NonSI.FOOT);
        in.set(IGeomImportSession.REPLACE_IDENTICAL_MATERIALS, true);
        in.set(IfcPropEditor.IFC_GROUPING, IfcPropEditor.IfcGrouping.TYPE);

        IfcPropEditor ed = new IfcPropEditor();
        ed.init(in);
        IPropertySet out = new PropertySet();
        // commit fills the set it is given and hands back that same instance.
        assertSame(out, ed.commit(out));
        for (IPropertySet.Prop<?> p : IfcPropEditor.PROPS) {
            if (p == OptionsPnl.FILE_BOUNDS) {
                continue; // read by init only
            }
            // Each input differs from its default, so the equality below cannot pass just because
            // both sides hold defaults.
            assertNotEquals(p.getDefault(), in.get(p), p.getName());
            assertEquals(in.get(p), out.get(p), p.getName());
        }
    }
}
