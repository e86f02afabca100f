package melvotra.scene3d.geom;

import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;

/**
 * Geometry to display: a geometry node and the display properties of its primitives.
 */
public class DisplayGeom {
    /** No geometry: an empty node. */
    public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.newNode(), null);

    public final IGeomNode node;
    /**
     * Null in EMPTY, so code that reads props must allow for null.
     */
    public final IPrimProps props;

    public DisplayGeom(IGeomNode node, IPrimProps props) {
        this.node = node;
        this.props = props;
    }
}
