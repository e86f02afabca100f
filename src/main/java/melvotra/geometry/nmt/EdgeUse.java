package melvotra.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

/**
 * An edge travelled by a face loop: from v1 to v2 when orient is true, else from v2 to v1.
 * Everything is derived from the edge on each call, since edges get split in place.
 */
public final class EdgeUse implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Edge edge;
    public final boolean orient;

    public EdgeUse(Edge edge, boolean orient) {
        this.edge = edge;
        this.orient = orient;
    }

    Vertex v1() {
        // v1 and v2 are read from the edge on each call, so a use stays right after the edge's
        // vertices change.
        return orient ? edge.v1 : edge.v2;
    }

    Vertex v2() {
        return orient ? edge.v2 : edge.v1;
    }

    /** The curve in the direction of travel. */
    IParametric3D curve() {
        return orient ? edge.curve : edge.curve.trim(1, 0);
    }

    Vector3d getTangent(double s) {
        // s runs along the direction of travel: for a reversed use s = 0.25 reads the curve at
        // 0.75, and the tangent is negated to point the way of travel.
        Vector3d t = edge.curve.getTangent(orient ? s : 1 - s);
        if (!orient) {
            t.negate();
        }
        return t;
    }

    EdgeUse reverse() {
        return new EdgeUse(edge, !orient);
    }
}
