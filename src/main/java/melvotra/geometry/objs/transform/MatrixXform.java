/*
 * Copies the matrix on construction and hands out only copies, so callers cannot change a
 * transform once it is made.
 */
package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/**
 * A transform given by a 4x4 matrix, for column vectors.
 */
public class MatrixXform implements ITransform {
    private final Matrix4d d_matrix;

    public MatrixXform(Matrix4d m) {
        d_matrix = new Matrix4d(m);
    }

    @Override
    public Matrix4d getInfo() {
        return new Matrix4d(d_matrix);
    }

    @Override
    public ITransform concatenate(ITransform other) {
        Matrix4d m = getInfo();
        // Post-multiplying gives this·other, so for column vectors other acts on a point first.
        m.mul(other.getInfo());
        return new MatrixXform(m);
    }
}
