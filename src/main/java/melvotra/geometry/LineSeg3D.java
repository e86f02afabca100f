/*
 * Models a straight segment whose parameter runs linearly from p1 to p2. get interpolates between
 * the ends, and trim and transform build new segments from two mapped end points. getTangent is
 * the constant vector p2 - p1, whose length equals length().
 */
package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A straight segment from p1 (t = 0) to p2 (t = 1).
 */
public class LineSeg3D implements IParametric3D {

    private static final long serialVersionUID = 1L;

    public final Point3d p1, p2;

    /** Copies the points. */
    public LineSeg3D(Point3d p1, Point3d p2) {
        this.p1 = new Point3d(p1);
        this.p2 = new Point3d(p2);
    }

    @Override
    public Point3d get(double t) {
        Point3d out = new Point3d();
        out.interpolate(p1, p2, t);
        return out;
    }

    @Override
    public double length() {
        return p1.distance(p2);
    }

    @Override
    public IParametric3D trim(double s0, double s1) {
        return new LineSeg3D(get(s0), get(s1));
    }

    @Override
    public double getClosestT(Point3d p) {
        double t = Util3D.tOnLineSeg(p1, p2, p);
        // A NaN result maps to 0, and other values are clamped to [0, 1], so 1.3 gives 1.
        return Double.isNaN(t) ? 0 : Math.max(0, Math.min(1, t));
    }

    @Override
    public Vector3d getTangent(double t) {
        return Util3D.vector(p1, p2);
    }

    /** One parameter, or none when the segment misses the plane or lies in it. */
    @Override
    public double[] getIsects(Plane3d plane, double tol) {
        double d1 = plane.signedDistance(p1);
        double d2 = plane.signedDistance(p2);
        boolean on1 = Math.abs(d1) <= tol, on2 = Math.abs(d2) <= tol;
        // When both ends lie within tol, the segment counts as lying in the plane and no
        // parameters are returned.
        if (on1 && on2) {
            return new double[0];
        } else if (on1) {
            return new double[]{0};
        } else if (on2) {
            return new double[]{1};
        } else if ((d1 < 0) != (d2 < 0)) {
            // The signed distances are interpolated linearly: with d1 = 2 and d2 = -6 the crossing
            // is at 2 / 8 = 0.25.
            return new double[]{d1 / (d1 - d2)};
        }
        return new double[0];
    }

    @Override
    public IParametric3D transform(Matrix4d m) {
        return new LineSeg3D(Util3D.xform(m, p1), Util3D.xform(m, p2));
    }
}
