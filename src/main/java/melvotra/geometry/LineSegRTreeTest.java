package melvotra.geometry;

import javax.vecmath.Point3d;

import melvotra.geometry.search.ITest;

/**
 * Positive for boxes that the segment p0-p1 meets, each box grown by a small margin so that
 * touching boxes count.
 */
public class LineSegRTreeTest implements ITest<AABox> {

    private static final double MARGIN = 1e-6;

    private final Point3d d_p0;
    private final Point3d d_p1;

    public LineSegRTreeTest(Point3d p0, Point3d p1) {
        d_p0 = new Point3d(p0);
        d_p1 = new Point3d(p1);
    }

    @Override
    public Result test(AABox b) {
        double[] t = Inter3D.rayAABoxIsect(d_p0, Util3D.vector(d_p0, d_p1), b.getMin(), b.getMax(), MARGIN);
        // The direction is p1 - p0, so t ≤ 1 keeps boxes entered before p1. rayAABoxIsect already
        // drops boxes behind p0.
        return Result.of(t != null && t[0] <= 1);
    }
}
