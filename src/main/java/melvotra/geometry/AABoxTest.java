package melvotra.geometry;

import melvotra.geometry.search.ITest;

/**
 * Positive for boxes that overlap a given box grown by a tolerance on every side.
 */
public class AABoxTest implements ITest<AABox> {

    private final AABox d_box;
    private final double d_tol;

    public AABoxTest(AABox box, double tol) {
        // A copy, so later changes to the caller's box do not move the test.
        d_box = (AABox) box.clone();
        d_tol = tol;
    }

    @Override
    public Result test(AABox b) {
        // Per axis the intervals overlap when each min is at most the other's max; touching
        // counts. An empty b always fails.
        return Result.of(b.getMinX() <= d_box.getMaxX() + d_tol && b.getMaxX() >= d_box.getMinX() - d_tol
                && b.getMinY() <= d_box.getMaxY() + d_tol && b.getMaxY() >= d_box.getMinY() - d_tol
                && b.getMinZ() <= d_box.getMaxZ() + d_tol && b.getMaxZ() >= d_box.getMinZ() - d_tol);
    }
}
