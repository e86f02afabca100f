package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Static intersection tests.
 */
public final class Inter3D {

    /** Two directions count as parallel below this squared sine of their angle. */
    private static final double PARALLEL_SIN_SQ = 1e-18;

    private Inter3D() {
    }

    /** The squared distance from p to the infinite line linePt + t dir. */
    public static double distSqToNearestPtOnLine(Point3d linePt, Vector3d dir, Point3d p) {
        // The cross product's length is the distance times |dir|, so dividing its square by |dir|²
        // leaves the squared distance; a zero dir gives NaN.
        Vector3d c = new Vector3d();
        c.cross(Util3D.vector(linePt, p), dir);
        return c.lengthSquared() / dir.lengthSquared();
    }

    /**
     * The parameters {s, t} of the closest points of the lines p + s d and q + t e, or null when
     * the lines are parallel.
     */
    private static double[] closestParams(Point3d p, Vector3d d, Point3d q, Vector3d e) {
        Vector3d w = Util3D.vector(q, p);
        double a = d.dot(d), b = d.dot(e), c = e.dot(e), dw = d.dot(w), ew = e.dot(w);
        // den = |d|²|e|² sin²θ, so this tests sin²θ without normalising. A zero-length d or e
        // gives 0 and counts as parallel.
        double den = a * c - b * b;
        if (den <= PARALLEL_SIN_SQ * a * c) {
            return null;
        }
        // With w = p - q, these solve the two conditions that the connecting vector is
        // perpendicular to d and to e.
        return new double[]{(b * ew - c * dw) / den, (a * ew - b * dw) / den};
    }

    /**
     * Intersects the line linePt + t0 dir with the segment a + t1 (b - a) lying in the same plane.
     * On a hit (t1 within [-paramTol, 1 + paramTol], the two lines within distTol of each other)
     * writes t[0] = t0, t[1] = t1 and returns true; false when they miss or are parallel.
     */
    public static boolean copLineLineSeg(Point3d linePt, Vector3d dir, Point3d a, Point3d b, double[] t, double distTol, double paramTol) {
        Vector3d e = Util3D.vector(a, b);
        double[] st = closestParams(linePt, dir, a, e);
        // t0 is unbounded because the line is infinite; the distance check rejects skew lines.
        if (st == null || st[1] < -paramTol || st[1] > 1 + paramTol
                || Util3D.linePoint(linePt, dir, st[0]).distance(Util3D.linePoint(a, e, st[1])) > distTol) {
            return false;
        }
        t[0] = st[0];
        t[1] = st[1];
        return true;
    }

    /**
     * Slab test of the ray o + t d against the box min-max grown by tol: {tEnter, tExit}, or null
     * when the ray misses it or the box lies behind the ray's origin.
     */
    public static double[] rayAABoxIsect(Point3d o, Vector3d d, Point3d min, Point3d max, double tol) {
        double tEnter = Double.NEGATIVE_INFINITY, tExit = Double.POSITIVE_INFINITY;
        double[] os = {o.x, o.y, o.z}, ds = {d.x, d.y, d.z}, lo = {min.x, min.y, min.z}, hi = {max.x, max.y, max.z};
        for (int i = 0; i < 3; i++) {
            double l = lo[i] - tol, h = hi[i] + tol;
            // A ray parallel to a slab, or a slab inverted by a negative tol, hits only if the
            // origin lies inside it. The negated test also rejects a NaN origin.
            if (ds[i] == 0 || l > h) {
                if (!(os[i] >= l && os[i] <= h)) {
                    return null;
                }
                continue;
            }
            // A negative direction swaps the slab's ends, hence min and max.
            double t1 = (l - os[i]) / ds[i], t2 = (h - os[i]) / ds[i];
            tEnter = Math.max(tEnter, Math.min(t1, t2));
            tExit = Math.min(tExit, Math.max(t1, t2));
        }
        // tExit < 0 means the box is wholly behind; tEnter is negative when the origin lies
        // inside.
        return tEnter > tExit || tExit < 0 ? null : new double[]{tEnter, tExit};
    }

    /**
     * The parameters {tA, tB} where segments a0-a1 and b0-b1 come within sqrt(distTolSq) of each
     * other, each within [-paramTol, 1 + paramTol] (then clamped to [0, 1]); null when they do not
     * or are parallel.
     */
    public static double[] getLineSegLineSegIntersection(Point3d a0, Point3d a1, Point3d b0, Point3d b1, double paramTol, double distTolSq) {
        Vector3d d = Util3D.vector(a0, a1), e = Util3D.vector(b0, b1);
        double[] st = closestParams(a0, d, b0, e);
        if (st == null) {
            return null;
        }
        for (int i = 0; i < 2; i++) {
            if (st[i] < -paramTol || st[i] > 1 + paramTol) {
                return null;
            }
            // Clamping after the range check measures the distance at the real segment ends.
            st[i] = Math.max(0, Math.min(1, st[i]));
        }
        return Util3D.linePoint(a0, d, st[0]).distanceSquared(Util3D.linePoint(b0, e, st[1])) <= distTolSq ? st : null;
    }

    /**
     * The line where the planes meet: {Point3d point, Vector3d unit direction}, or null when they
     * are parallel (the sine of their angle at most tol, or rounding noise).
     */
    public static Tuple3d[] planePlaneIsect(Plane3d a, Plane3d b, double tol) {
        Vector3d n1 = a.getNormal(), n2 = b.getNormal();
        Vector3d u = new Vector3d();
        u.cross(n1, n2);
        double len2 = u.lengthSquared();
        // With unit normals len2 is the squared sine. The floor still rejects near-parallel planes
        // when tol is 0.
        if (len2 <= Math.max(tol * tol, PARALLEL_SIN_SQ)) {
            return null;
        }
        // The point on both planes nearest the origin: n1.p = h1, n2.p = h2.
        double h1 = n1.dot(new Vector3d(a.origin())), h2 = n2.dot(new Vector3d(b.origin()));
        Vector3d c1 = new Vector3d(), c2 = new Vector3d();
        // This is the three-plane formula with third plane u.p = 0: p = (h1 (n2 × u) + h2 (u ×
        // n1)) / |u|².
        c1.cross(n2, u);
        c2.cross(u, n1);
        c1.scale(h1 / len2);
        c1.scaleAdd(h2 / len2, c2, c1);
        // Normalised only now, because len2 above is the unnormalised length.
        u.normalize();
        return new Tuple3d[]{new Point3d(c1), u};
    }
}
