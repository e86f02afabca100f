package melvotra.cad.in;

import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.util.Pair;

/**
 * Splits display geometry into its faces and its lines.
 */
public class CadSplitter {
    /** The faces and the lines of dg, each null when there are none. */
    public Pair<DisplayGeom,DisplayGeom> splitDisplay(DisplayGeom dg) {
        // The mask ~FACE keeps every primitive with any type bit other than FACE.
        return new Pair<>(part(dg, IPrimitive.FACE), part(dg, ~IPrimitive.FACE));
    }

    private static DisplayGeom part(DisplayGeom dg, int typeMask) {
        IPrimitive[] prims = dg.node.getLocalGeom().stream().filter(p -> (p.getType() & typeMask) != 0).toArray(IPrimitive[]::new);
        // Both parts share dg.props.
        return prims.length == 0 ? null : new DisplayGeom(GeomNodeUtil.newNode(prims), dg.props);
    }
}
