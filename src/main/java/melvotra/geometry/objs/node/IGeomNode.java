package melvotra.geometry.objs.node;

import java.util.List;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IPrimitive;

/**
 * A node of display geometry: its own primitives and child nodes.
 */
public interface IGeomNode {
    /** Adds the bounds of the node and its subtree to box. */
    void getBoundingBox(AABox box);

    /** The number of primitives in the subtree whose type has a bit in typeMask (1 = faces, -2 = all but faces). */
    int getNumPrims(int typeMask);

    /** The node's own primitives. */
    List<IPrimitive> getLocalGeom();

    /**
     * Child nodes, whose bounds and counts belong to this node's subtree.
     */
    List<? extends IGeomNode> getChildren();
}
