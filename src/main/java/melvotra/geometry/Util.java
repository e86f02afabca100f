package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Matrix helpers. Matrices act on column vectors: p' = m p.
 */
public final class Util {

    private Util() {
    }

    /** A translation by (x, y, z). */
    public static Matrix4d translateMat(double x, double y, double z) {
        Matrix4d m = new Matrix4d();
        m.set(new Vector3d(x, y, z));
        return m;
    }

    /**
     * The plane's local frame to world: the origin is the plane point nearest the world origin, local
     * x and y lie in the plane and local z is the plane normal (a right-handed frame).
     */
    public static Matrix4d getLocalToWorldXform(Plane3d p) {
        Vector3d[] axes = inPlaneAxes(p.getNormal());
        Vector3d n = p.getNormal();
        Point3d o = p.origin();
        // Matrix4d takes its values row by row, so each column here is one local axis and the last
        // column is the local origin; a local point (x, y, 0) lands in the plane.
        return new Matrix4d(
                axes[0].x, axes[1].x, n.x, o.x,
                axes[0].y, axes[1].y, n.y, o.y,
                axes[0].z, axes[1].z, n.z, o.z,
                0, 0, 0, 1);
    }

    /** The inverse of {@link #getLocalToWorldXform(Plane3d)}. */
    public static Matrix4d getWorldToLocalXform(Plane3d p) {
        Matrix4d m = getLocalToWorldXform(p);
        // The frame is orthonormal when the normal is a unit vector, so the inverse always exists.
        m.invert();
        return m;
    }

    /** Two unit vectors u, v normal to the unit vector n, with u x v = n (x, y for n = +z). */
    public static Vector3d[] inPlaneAxes(Vector3d n) {
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        // Crossing with the world axis least aligned with n keeps the cross product far from zero;
        // for n = +z this picks x, giving v = y and then u = x.
        Vector3d axis = ax <= ay && ax <= az ? new Vector3d(1, 0, 0) : ay <= az ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
        Vector3d v = new Vector3d();
        v.cross(n, axis);
        v.normalize();
        Vector3d u = new Vector3d();
        // v and n are orthogonal unit vectors, so u is already unit length and needs no normalize.
        u.cross(v, n);
        return new Vector3d[]{u, v};
    }
}
