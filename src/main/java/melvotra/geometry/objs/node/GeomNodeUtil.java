/*
 * Builds a childless leaf node from a fixed list of primitives; bounds, counts and local geometry
 * are all answered from that one list.
 */
package melvotra.geometry.objs.node;

import java.util.Collections;
import java.util.List;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IPrimitive;

/**
 * Geometry node helpers.
 */
public class GeomNodeUtil {
    /** A leaf node holding the primitives. */
    public static IGeomNode newNode(IPrimitive... prims) {
        // List.of gives an unmodifiable list and throws NullPointerException if any primitive is
        // null.
        List<IPrimitive> geom = List.of(prims);
        return new IGeomNode() {
            @Override
            public void getBoundingBox(AABox box) {
                for (IPrimitive p : geom) {
                    p.getBoundingBox(box);
                }
            }

            @Override
            public int getNumPrims(int typeMask) {
                // A primitive counts when its type shares a bit with the mask: FACE is 1 and LINE
                // is 2, so mask 1 counts faces, 3 counts both and -2 counts lines.
                return (int) geom.stream().filter(p -> (p.getType() & typeMask) != 0).count();
            }

            @Override
            public List<IPrimitive> getLocalGeom() {
                return geom;
            }

            @Override
            public List<IGeomNode> getChildren() {
                return Collections.emptyList();
            }
        };
    }
}
