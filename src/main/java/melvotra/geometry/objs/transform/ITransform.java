package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/**
 * A transform from local to parent coordinates.
 */
public interface ITransform {
    /** The transform's matrix (a copy), for column vectors: p' = m p. */
    Matrix4d getInfo();

    /** This transform after the other: other is applied first. A new transform; neither is changed. */
    ITransform concatenate(ITransform other);
}
