package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A curve on the parameter range [0, 1]. Implementations are immutable.
 */
public interface IParametric3D extends Serializable {

    /** A new point at t; get(0) is the start, get(1) the end. */
    Point3d get(double t);

    double length();

    /** The part on [s0, s1], re-parameterised to [0, 1]. */
    IParametric3D trim(double s0, double s1);

    /** The parameter in [0, 1] of the curve point nearest p. */
    double getClosestT(Point3d p);

    /** A new vector in the direction of increasing t (not normalised). */
    Vector3d getTangent(double t);

    /** The parameters where the curve crosses the plane; an end within tol of it counts. */
    double[] getIsects(Plane3d plane, double tol);

    /** A new curve transformed by m. */
    IParametric3D transform(Matrix4d m);
}
