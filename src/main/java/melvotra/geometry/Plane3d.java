package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * An immutable plane: the points x with n.x + d = 0, n of unit length.
 */
public class Plane3d implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Vector3d d_normal;
    private final double d_offset;

    /** The plane through point with the given normal (normalised here; it must not be zero). */
    public Plane3d(Point3d point, Vector3d normal) {
        d_normal = new Vector3d(normal);
        d_normal.normalize();
        // d = -n.point, so signedDistance(point) is 0.
        d_offset = -(d_normal.x * point.x + d_normal.y * point.y + d_normal.z * point.z);
    }

    /** A copy of the unit normal. */
    public Vector3d getNormal() {
        return new Vector3d(d_normal);
    }

    /** The plane point nearest the origin. */
    Point3d origin() {
        // -d n lies on the plane because n is a unit vector.
        return new Point3d(-d_offset * d_normal.x, -d_offset * d_normal.y, -d_offset * d_normal.z);
    }

    /** Distance along the normal, positive on the side the normal points to. */
    double signedDistance(Point3d p) {
        return d_normal.x * p.x + d_normal.y * p.y + d_normal.z * p.z + d_offset;
    }

    /** The unsigned distance of p from the plane. */
    public double distance(Point3d p) {
        return Math.abs(signedDistance(p));
    }

    /** A new point: p projected onto the plane. */
    public Point3d projectOntoPlane(Point3d p) {
        Point3d out = new Point3d(p);
        // Moves p along the unit normal by minus its signed distance.
        out.scaleAdd(-signedDistance(p), d_normal, out);
        return out;
    }

    /**
     * The plane moved by m. The normal is the cross product of two transformed in-plane axes, so it
     * stays normal under any scaling and keeps the sense of a loop that runs counter-clockwise about it.
     */
    public Plane3d transformBy(Matrix4d m) {
        Vector3d[] axes = Util.inPlaneAxes(d_normal);
        // transform() on a Vector3d ignores the translation, as a direction should.
        m.transform(axes[0]);
        m.transform(axes[1]);
        Vector3d n = new Vector3d();
        n.cross(axes[0], axes[1]);
        // The origin is moved as a point, translation included, and the new plane passes through
        // it.
        return new Plane3d(Util3D.xform(m, origin()), n);
    }
}
