package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Static point and vector helpers. They return new objects unless their name ends in Eq.
 */
public final class Util3D {

    private Util3D() {
    }

    /**
     * Drops each point within tol of the point kept before it and, for a closed loop, a last point
     * within tol of the first. Returns pts itself when nothing was dropped.
     */
    public static Point3d[] deleteDupPoints(double tol, boolean closed, Point3d... pts) {
        List<Point3d> out = new ArrayList<>(pts.length);
        for (Point3d p : pts) {
            // Compares with the last kept point, not the previous input: with tol 1, points at 0,
            // 0.6 and 1.2 on a line keep 0 and 1.2.
            if (out.isEmpty() || out.get(out.size() - 1).distance(p) > tol) {
                out.add(p);
            }
        }
        if (closed && out.size() > 1 && out.get(out.size() - 1).distance(out.get(0)) <= tol) {
            out.remove(out.size() - 1);
        }
        // Empty input, or input with nothing dropped, comes back as the same array, so callers
        // must not write into the result expecting a copy.
        return out.size() == pts.length ? pts : out.toArray(new Point3d[out.size()]);
    }

    /** to - from. */
    public static Vector3d vector(Point3d from, Point3d to) {
        return new Vector3d(to.x - from.x, to.y - from.y, to.z - from.z);
    }

    /**
     * Whether the closed polygon is simple and convex: no corner turns against the polygon's own
     * sense by more than tol, and the turns add up to one full turn (so a star that winds twice fails).
     */
    public static boolean isConvex(double tol, Point3d... pts) {
        int n = pts.length;
        Vector3d normal = new Vector3d();
        Vector3d c = new Vector3d();
        // The fan sum gives the polygon's own normal, so the sense is taken from the points and no
        // plane is needed.
        for (int i = 1; i + 1 < n; i++) {
            c.cross(vector(pts[0], pts[i]), vector(pts[0], pts[i + 1]));
            normal.add(c);
        }
        // Fewer than three points, or a polygon without area, is never convex.
        if (n < 3 || normal.length() == 0) {
            return false;
        }
        normal.normalize();
        double turn = 0;
        for (int i = 0; i < n; i++) {
            Vector3d e1 = vector(pts[(i + n - 1) % n], pts[i]);
            Vector3d e2 = vector(pts[i], pts[(i + 1) % n]);
            c.cross(e1, e2);
            double sin = c.dot(normal);
            // c.dot(normal) is |e1||e2| times the sine of the turn; dividing by the longer edge
            // leaves how far the shorter edge reaches across the longer one's line, so tol acts as
            // a distance.
            if (sin < -tol * Math.max(e1.length(), e2.length())) {
                return false;
            }
            turn += Math.atan2(sin, e1.dot(e2));
        }
        // A simple convex loop turns 2pi in total and a twice-winding star 4pi; the pi margin
        // absorbs rounding without letting 4pi through.
        return Math.abs(turn - 2 * Math.PI) < Math.PI;
    }

    /** A new point: m p. */
    public static Point3d xform(Matrix4d m, Point3d p) {
        Point3d out = new Point3d();
        m.transform(p, out);
        return out;
    }

    /** Transforms p in place and returns it. */
    public static Point3d xformEq(Matrix4d m, Point3d p) {
        m.transform(p);
        return p;
    }

    public static Point3d getMidPoint(Point3d a, Point3d b) {
        Point3d out = new Point3d();
        out.interpolate(a, b, 0.5);
        return out;
    }

    /**
     * The angle in [0, 2pi) that turns from onto to counter-clockwise about normal (right-hand rule),
     * both seen in the plane normal to normal.
     */
    public static double angle0To2PI(Vector3d from, Vector3d to, Vector3d normal) {
        Vector3d n = new Vector3d(normal);
        n.normalize();
        Vector3d c = new Vector3d();
        c.cross(from, to);
        // Removing the normal parts from the dot product compares only the in-plane parts; for
        // from = x, to = y the result is pi/2 about +z and 3pi/2 about -z.
        double angle = Math.atan2(c.dot(n), from.dot(to) - from.dot(n) * to.dot(n));
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        // A tiny negative angle plus 2pi can round to exactly 2pi, which is folded to 0 to keep
        // the range half-open.
        return angle >= 2 * Math.PI ? 0 : angle;
    }

    /** The parameter t of p's projection on the line a + t (b - a), not clamped. */
    public static double tOnLineSeg(Point3d a, Point3d b, Point3d p) {
        Vector3d d = vector(a, b);
        // When a equals b this divides zero by zero and gives NaN.
        return vector(a, p).dot(d) / d.lengthSquared();
    }

    /** o + t d. */
    public static Point3d linePoint(Point3d o, Vector3d d, double t) {
        Point3d out = new Point3d(o);
        out.scaleAdd(t, d, o);
        return out;
    }

    /** p + v. */
    public static Point3d add(Point3d p, Tuple3d v) {
        Point3d out = new Point3d(p);
        out.add(v);
        return out;
    }
}
