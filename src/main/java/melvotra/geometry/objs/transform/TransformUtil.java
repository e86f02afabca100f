package melvotra.geometry.objs.transform;

import java.util.function.Predicate;

import javax.vecmath.Matrix3d;

import melvotra.geometry.GeomConstants;

/**
 * Transform constants and helpers.
 */
public class TransformUtil {
    public static final ITransform IDENTITY = new MatrixXform(GeomConstants.IDENTITY4d);

    /**
     * Applied to squared column lengths, not lengths.
     */
    private static final double SCALE_TOL = 1e-9;

    /** Matches a transform that changes lengths: a column of its linear part is not of unit length. */
    public static final Predicate<ITransform> SCALING_FILTER = t -> {
        Matrix3d m = new Matrix3d();
        // Only the upper-left 3x3 part is tested; translation never counts as scaling.
        t.getInfo().getRotationScale(m);
        for (int c = 0; c < 3; c++) {
            // Squared length of column c; a uniform scale of 2 gives 4.
            double len2 = m.getElement(0, c) * m.getElement(0, c) + m.getElement(1, c) * m.getElement(1, c) + m.getElement(2, c) * m.getElement(2, c);
            // Squared lengths avoid a square root; a pure rotation gives 1 within tolerance.
            if (Math.abs(len2 - 1) > SCALE_TOL) {
                return true;
            }
        }
        return false;
    };

    /**
     * The last part of the transform's chain that matches the filter, or null. A concatenated transform
     * is held as one matrix, so its chain is the transform itself.
     */
    public static ITransform findTransformLastToFirst(ITransform t, Predicate<ITransform> filter) {
        // Only t itself is tested, since it is held as one matrix.
        return filter.test(t) ? t : null;
    }
}
