package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;

/**
 * Static helpers of the model kernel. A loop has the outer sense (1) when it runs
 * counter-clockwise about the plane normal, and the hole sense (2) when clockwise.
 */
public final class NmtUtil {

    private NmtUtil() {
    }

    /** The closed polygon as segments p[i] to p[i+1], one per point, zero-length ones too. */
    static List<IParametric3D> toCurves(Point3d[] loop) {
        List<IParametric3D> out = new ArrayList<>(loop.length);
        for (int i = 0; i < loop.length; ++i) {
            // Three points give three segments, the last from p[2] back to p[0]; equal neighbours
            // give zero-length segments.
            out.add(new LineSeg3D(loop[i], loop[(i + 1) % loop.length]));
        }
        return out;
    }

    static boolean findGroup(int[] groups, int id) {
        for (int g : groups) {
            if (g == id) {
                return true;
            }
        }
        return false;
    }

    /** 1 for the outer sense about the plane normal, 2 for the hole sense, 0 when without area. */
    static int getFaceOrient(List<EdgeUse> loop, Plane3d plane) {
        List<Point3d> pts = loopPoints(loop, Model.DIST_TOL);
        double area2 = plane.getNormal().dot(areaVector(pts));
        double perimeter = 0;
        for (int i = 0; i < pts.size(); ++i) {
            perimeter += pts.get(i).distance(pts.get((i + 1) % pts.size()));
        }
        // area2 is twice the area: a long L by w rectangle gives 2Lw against about 2L times
        // DIST_TOL, so loops thinner than about DIST_TOL count as without area.
        if (Math.abs(area2) <= Model.DIST_TOL * perimeter) {
            return 0;
        }
        return area2 > 0 ? 1 : 2;
    }

    static Predicate<Model.FaceClassify> acceptPointsOnFace() {
        return fc -> fc.on;
    }

    /** a's ids followed by b's ids not in a; a itself when b adds nothing. */
    static int[] mergeGroupIds(int[] a, int[] b) {
        int[] out = a;
        for (int id : b) {
            if (!findGroup(out, id)) {
                // a is never written; the first new id copies it. Duplicates inside b are added
                // once: a = {1, 2}, b = {2, 3, 3} gives {1, 2, 3}.
                out = Arrays.copyOf(out, out.length + 1);
                out[out.length - 1] = id;
            }
        }
        return out;
    }

    static boolean equal(int[] a, int[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Points from the start of c up to, not including, its end, such that the chords stay within
     * tol of the curve. A line segment gives its start only.
     */
    static List<Point3d> chordPoints(IParametric3D c, double tol) {
        int n = 1;
        if (!(c instanceof LineSeg3D)) {
            n = 2;
            // Doubles the chord count until each chord's midpoint lies within tol of the curve's
            // midpoint over it, stopping at 256 chords whether or not tol is met.
            while (n < 256 && !chordsFit(c, n, tol)) {
                n *= 2;
            }
        }
        List<Point3d> out = new ArrayList<>(n + 1);
        for (int i = 0; i < n; ++i) {
            // For n = 4 this yields the points at 0, 0.25, 0.5 and 0.75.
            out.add(c.get((double) i / n));
        }
        return out;
    }

    private static boolean chordsFit(IParametric3D c, int n, double tol) {
        for (int i = 0; i < n; ++i) {
            Point3d mid = Util3D.getMidPoint(c.get((double) i / n), c.get((double) (i + 1) / n));
            if (mid.distance(c.get((i + 0.5) / n)) > tol) {
                return false;
            }
        }
        return true;
    }

    /** The points of a use in its direction, from its start vertex up to, not including, its end. */
    static List<Point3d> usePoints(EdgeUse u, double tol) {
        List<Point3d> pts = chordPoints(u.edge.curve, tol);
        // Start and end are taken from the vertices so uses meeting at a vertex give identical
        // coordinates.
        pts.set(0, new Point3d(u.edge.v1.loc));
        pts.add(new Point3d(u.edge.v2.loc));
        if (!u.orient) {
            Collections.reverse(pts);
        }
        // The end is dropped after any reversal, so joined uses give each point once: a forward
        // segment yields [v1], a reversed one [v2].
        pts.remove(pts.size() - 1);
        return pts;
    }

    static List<Point3d> loopPoints(List<EdgeUse> loop, double tol) {
        List<Point3d> pts = new ArrayList<>();
        for (EdgeUse u : loop) {
            pts.addAll(usePoints(u, tol));
        }
        return pts;
    }

    /** Twice the vector area of the closed polygon (Newell): along it the polygon runs counter-clockwise. */
    static Vector3d areaVector(List<Point3d> pts) {
        Vector3d sum = new Vector3d();
        Vector3d cross = new Vector3d();
        // A fan from pts[0]; under three points the sum is zero. The unit square in the x-y plane,
        // run counter-clockwise, gives (0, 0, 2).
        for (int i = 1; i + 1 < pts.size(); ++i) {
            cross.cross(Util3D.vector(pts.get(0), pts.get(i)), Util3D.vector(pts.get(0), pts.get(i + 1)));
            sum.add(cross);
        }
        return sum;
    }
}
